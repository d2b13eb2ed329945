/*
 * Runs the game loop on its own thread and acts as the full-screen canvas. Each 50 ms tick checks
 * for a size change, hands queued events to the game screen, drains pending resource loads,
 * releases and actions, paints, then takes a snapshot of key input and sleeps for the rest of the
 * frame. Most state is static and shared between the UI callback thread (keys, pointer, show and
 * hide) and the game thread, guarded by keyEvents, pauseLock and sleepLock. A resource id puts a
 * type in the high 16 bits and an index in the low 16 bits. setAppState(1) starts the loop, and
 * midlet must be set before that because init uses it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable
{

    /**
     * Runs once on the game thread before the loop starts. It sizes the fixed queues (20 events,
     * 60 actions, 20 key presses), makes this object the displayed canvas and creates the game
     * controller. Queueing event 1 makes that event the first one handleEvent receives on the
     * first tick.
     */
    private void init()
    {
        eventQueue = new int[20];
        eventCount = 0;
        actionQueue = new int[60];
        actionCount = 0;
        keyEvents = new int[20];
        keyEventCount = 0;
        requestedStrings = new String[2];
        shownStrings = new String[2];
        Display.getDisplay(midlet).setCurrent(this);
        setFullScreenMode(true);
        // On a first run gameScreen is still null here, so the size is only recorded and no resize
        // event is queued.
        checkResize();
        // In MIDP constants this is a proportional, plain, small font.
        font = Font.getFont(64, 0, 8);
        fontHeight = font.getHeight();
        loadQueue = new Vector();
        releaseQueue = new Vector();
        gameScreen = new GameController();
        enqueueEvent(1);
        // Leaves key input blocked until the first updateInputState, so keys pressed during
        // start-up are ignored.
        resetInput();
    }

    public GameCanvas()
    {
    }

    /**
     * Sizes the tables for 7 animations, 105 images and 13 strings, then queues entry 0 of the
     * string table (type 0x40000). It uses loadQueue, which init creates, so init must already
     * have run.
     */
    public static void initResources()
    {
        painter = new Sound();
        anims = new FrameSet[7];
        images = new Image[105];
        strings = new String[13];
        enqueueLoad(0x40000, 0);
    }

    public static Font getFont()
    {
        return font;
    }

    public static int textWidth(String s)
    {
        return font.stringWidth(s);
    }

    public static int getLineSpacing()
    {
        // Adds two pixels of gap between text lines.
        return fontHeight + 2;
    }

    /**
     * State 1 starts the game thread, 2 pauses (from hideNotify) and 3 resumes (from showNotify).
     * States 2 and 3 are ignored until a thread exists. A second hide while already paused does
     * nothing, and a resume only acts when paused is set.
     */
    public static void setAppState(int state)
    {
        synchronized(pauseLock)
        {
            // Drops held and queued keys and blocks new ones until the game thread next collects
            // input.
            resetInput();
            if(state == 1)
            {
                // The new object, not the caller, becomes the displayed canvas when its init runs.
                gameThread = new GameCanvas();
                (new Thread(gameThread)).start();
            } else
            if(gameThread == null)
                return;
            if(state == 2)
            {
                if(!paused)
                {
                    paused = true;
                    pauseRequested = true;
                    // Background music is closed, not only paused, when the controller is in state
                    // 2 and music is enabled. The gc call then frees the player.
                    if(gameScreen.getState() == 2 && Sound.musicEnabled)
                    {
                        System.out.println("CFrameMain.m_midPlay = " + GameController.bgMusic);
                        if(GameController.bgMusic != null)
                        {
                            GameController.bgMusic.stopPlaying();
                            GameController.bgMusic.close();
                            GameController.bgMusic = null;
                            System.gc();
                        }
                    }
                    if(Sound.levelClosing)
                    {
                        GameController.levelEndedOnHide = true;
                        Sound.endLevel();
                    }
                    // The pause time is recorded only when levelEndedOnHide is not set, for
                    // example when this hide has just ended a closing level.
                    if(false == GameController.levelEndedOnHide)
                        Sound.pauseTime = System.currentTimeMillis();
                    pauseAudio();
                    // The sound playing at pause time is remembered. playSound calls made while
                    // paused overwrite it.
                    pendingSoundId = SoundPlayer.getCurrentSound();
                }
            } else
            if(state == 3 && paused)
            {
                paused = false;
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Has two roles, chosen by started. The first call runs the main loop. Later calls come from
     * the helper thread that flushPendingLoads starts on gameThread: they draw phase-2 loading
     * frames every 50 ms while loading is set. The first wait of up to 500 ms ends early on the
     * notify from flushPendingLoads, so a short load can finish without any loading frame being
     * drawn.
     */
    public void run()
    {
        if(started)
        {
            synchronized(sleepLock)
            {
                try
                {
                    sleepLock.wait(500L);
                    while(loading) 
                    {
                        checkResize();
                        renderFrame(2);
                        sleepLock.wait(50L);
                    }
                }
                catch(InterruptedException _ex) { }
            }
            return;
        }
        started = true;
        init();
        while(!stopped)
        {
            try
            {
                // The frame start time is the basis for the 50 ms frame budget below.
                frameStartTime = System.currentTimeMillis();
                checkResize();
                if(eventCount > 0)
                {
                    // Events are handed over in queue order, and then the queue is emptied.
                    synchronized(eventQueue)
                    {
                        for(int i = 0; i < eventCount; i++)
                        {
                            gameScreen.handleEvent(eventQueue[i]);
                            eventQueue[i] = 0;
                        }

                        eventCount = 0;
                    }
                }
                if(hasPendingLoads())
                {
                    // Clears the shown HUD strings, so the loading frames drawn during the flush
                    // show no text. The copy step below restores them afterwards.
                    for(int j = 0; j < requestedStrings.length; j++)
                        shownStrings[j] = null;

                    flushPendingLoads();
                }
                // Pauses are checked at three points in the loop. continue restarts the tick after
                // resuming, so no half-finished frame carries on.
                if(pauseRequested)
                {
                    waitForResume();
                    continue;
                }
                // Brings each HUD slot up to date with its requested string. When the two differ
                // by reference but are equal in content, requested takes the shown reference, so
                // later ticks match by reference alone. Otherwise shown takes the new request.
                for(int k = 0; k < requestedStrings.length; k++)
                    if(shownStrings[k] != requestedStrings[k])
                        if(shownStrings[k] != null && shownStrings[k].equals(requestedStrings[k]))
                            requestedStrings[k] = shownStrings[k];
                        else
                            shownStrings[k] = requestedStrings[k];

                renderFrame(1);
                if(pauseRequested)
                {
                    waitForResume();
                    continue;
                }
                updateInputState();
                if(!stopped)
                {
                    if(pauseRequested)
                    {
                        waitForResume();
                        continue;
                    }
                    // Fills the rest of a 50 ms frame. Example: a frame that started at 1000 ms
                    // and reaches this line at 1030 ms sleeps for 20 ms. A frame longer than 50 ms
                    // gives a zero or negative value and does not sleep.
                    int sleepTime = (int)((50L + frameStartTime) - System.currentTimeMillis());
                    if(sleepTime > 0)
                        Thread.sleep(sleepTime);
                    continue;
                }
            }
            catch(Throwable throwable)
            {
                // Any error in a tick is logged and the loop goes on with the next tick.
                DebugLog.logAt(3, "\u4E3B\u7EBF\u7A0B", throwable);
                continue;
            }
            // The loop is left only when stopped is set by the time input has been processed.
            break;
        }
        // Shutdown order: stop audio, queue every loaded id for release, then unload them all
        // before telling the MIDlet it is destroyed.
        gameScreen = null;
        painter = null;
        stopAudio();
        // This only queues the ids. The flushReleaseQueue call that follows does the unloading.
        releaseAllLoaded();
        flushReleaseQueue();
        midlet.notifyDestroyed();
    }

    /**
     * The queue has a fixed 20 slots. An event arriving when it is full is logged and dropped.
     */
    private static void enqueueEvent(int event)
    {
        if(eventCount == 20)
        {
            DebugLog.log("\u589E\u52A0\u4E8B\u4EF6[ " + event + "]\u8D8A\u754C\uFF01\u89E3\u51B3\u65B9\u6848\uFF1A\u589E\u52A0\u4E8B\u4EF6\u6C60\u5927\u5C0F\u3002");
            return;
        } else
        {
            eventQueue[eventCount] = event;
            eventCount++;
            return;
        }
    }

    /**
     * Actions wait in 60 fixed slots until flushPendingLoads runs them. When full, the new action
     * is logged and dropped.
     */
    public static void enqueueAction(int action)
    {
        if(actionCount == 60)
        {
            DebugLog.log("\u589E\u52A0\u52A8\u4F5C[ " + action + " ]\u8D8A\u754C\uFF01\u89E3\u51B3\u65B9\u6848\uFF1A\u589E\u52A0\u52A8\u4F5C\u6C60\u5927\u5C0F\u3002");
            return;
        } else
        {
            actionQueue[actionCount] = action;
            actionCount++;
            return;
        }
    }

    /**
     * Maps a device key code to one bit of the game's key mask. Codes -6, -21 and 21 become bit 1
     * and codes -7, -22 and 22 become bit 2. Digits, * and # each get their own bit. Any other
     * code goes through the MIDP game action, so UP, LEFT, RIGHT, DOWN and FIRE give the same bits
     * as 2, 4, 6, 8 and 5. A code with no mapping gives 0.
     */
    private int mapKeyCode(int keyCode)
    {
        if(keyCode == -6 || keyCode == -21 || keyCode == 21)
            return leftSoftKeyCode();
        if(keyCode == -7 || keyCode == -22 || keyCode == 22)
            return rightSoftKeyCode();
        if(keyCode == -8)
            return 8;
        switch(keyCode)
        {
        case 49: // '1'
            return 512;

        case 50: // '2'
            return 64;

        case 51: // '3'
            return 2048;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 4;

        case 54: // '6'
            return 32;

        case 55: // '7'
            return 32768;

        case 56: // '8'
            return 128;

        case 57: // '9'
            return 131072;

        case 48: // '0'
            return 256;

        case 42: // '*'
            return 262144;

        case 35: // '#'
            return 0x80000;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key. That
        // code is treated as unmapped (0).
        int gameAction;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException _ex)
        {
            return 0;
        }
        switch(gameAction)
        {
        default:
            return 0;

        case 5:
            return 32;

        case 8:
            return 4;

        case 2:
            return 16;

        case 6:
            return 128;

        case 1:
            return 64;
        }
    }

    private static final int leftSoftKeyCode()
    {
        return 1;
    }

    private static final int rightSoftKeyCode()
    {
        return 2;
    }

    /**
     * Bit 1 of flags marks a press and bit 2 a release. A press is latched in keyPressedBits as
     * well, so a tap that is released before the next frame still counts as down for one frame.
     * Presses are queued only up to 20 per frame; extra ones are dropped.
     */
    private void updateKeyState(int key, int flags)
    {
        // Input stays blocked from resetInput until updateInputState clears the flag, so keys held
        // through a pause or a load are dropped.
        if(keyInputBlocked)
            return;
        // The game thread takes the queue and the bits under the same lock in updateInputState.
        synchronized(keyEvents)
        {
            if((flags & 1) == 1)
            {
                if(keyEventCount < 20)
                {
                    keyEvents[keyEventCount] = key;
                    keyEventCount++;
                }
                // An unmapped key (0) is still queued as a press event but sets no bits.
                if(key != 0)
                {
                    keyDownBits |= key;
                    keyPressedBits |= key;
                }
            } else
            if((flags & 2) == 2 && key != 0)
                keyDownBits &= ~key;
        }
    }

    /**
     * Also discards press events not yet delivered. Input then stays blocked until the next
     * frame's updateInputState.
     */
    public static void resetInput()
    {
        keyDownBits = 0;
        keyState = 0;
        keyPressedBits = 0;
        keyEventCount = 0;
        keyInputBlocked = true;
    }

    public static boolean isKeyDown(int key)
    {
        // Reads the once-per-frame snapshot, so the answer stays the same for the whole frame. A
        // mask with several bits is true if any of them is down.
        return (keyState & key) != 0;
    }

    public void keyPressed(int keyCode)
    {
        updateKeyState(mapKeyCode(keyCode), 1);
    }

    public void keyReleased(int keyCode)
    {
        updateKeyState(mapKeyCode(keyCode), 2);
    }

    /**
     * The point is tested against a rectangle at (left, top) of size width by height. The far edges
     * count as inside.
     */
    public static boolean inRect(int x, int y, int left, int top, int width, int height)
    {
        return x >= left && y >= top && x <= width + left && y <= height + top;
    }

    public void pointerPressed(int x, int y)
    {
        // The bottom-left and bottom-right 90 by 50 pixel corners act as the left and right soft
        // keys. The game screen can also receive the same touch below.
        if(inRect(x, y, 0, getScreenHeight() - 50, 90, 50))
            keyPressed(-6);
        else
        if(inRect(x, y, getScreenWidth() - 90, getScreenHeight() - 50, 90, 50))
            keyPressed(-7);
        // In controller state 2 or on screen 11 the touch goes to the game screen. Otherwise four
        // 84 by 84 hotspots centred on hotspots 1 to 4 act as the key bits 64, 128, 16 and 32, and
        // only the first hit counts. Example: a hotspot at (100, 200) covers x 58 to 142 and y 158
        // to 242.
        if(gameScreen.getState() == 2 || getGameScreen().getScreenId() == 11)
        {
            gameScreen.pointerPressed(x, y, getGameScreen().getScreenId());
        } else
        {
            if(inRect(x, y, Sound.hotspots[1].getX() - 42, Sound.hotspots[1].getY() - 42, 84, 84))
            {
                updateKeyState(64, 1);
                return;
            }
            if(inRect(x, y, Sound.hotspots[3].getX() - 42, Sound.hotspots[3].getY() - 42, 84, 84))
            {
                updateKeyState(128, 1);
                return;
            }
            if(inRect(x, y, Sound.hotspots[2].getX() - 42, Sound.hotspots[2].getY() - 42, 84, 84))
            {
                updateKeyState(16, 1);
                return;
            }
            if(inRect(x, y, Sound.hotspots[4].getX() - 42, Sound.hotspots[4].getY() - 42, 84, 84))
                updateKeyState(32, 1);
            return;
        }
    }

    public void pointerReleased(int x, int y)
    {
        if(inRect(x, y, 0, getScreenHeight() - 50, 90, 50))
            keyReleased(-6);
        else
        if(inRect(x, y, getScreenWidth() - 90, getScreenHeight() - 50, 90, 50))
            keyReleased(-7);
        // Release mirrors the press: the same corners and hotspots clear the same bits. In
        // controller state 2 or on screen 11, clearButtonPressed receives the point instead.
        if(gameScreen.getState() == 2 || getGameScreen().getScreenId() == 11)
            GameController.clearButtonPressed(x, y);
        else
        if(inRect(x, y, Sound.hotspots[1].getX() - 42, Sound.hotspots[1].getY() - 42, 84, 84))
            updateKeyState(64, 2);
        else
        if(inRect(x, y, Sound.hotspots[3].getX() - 42, Sound.hotspots[3].getY() - 42, 84, 84))
            updateKeyState(128, 2);
        else
        if(inRect(x, y, Sound.hotspots[2].getX() - 42, Sound.hotspots[2].getY() - 42, 84, 84))
            updateKeyState(16, 2);
        else
        if(inRect(x, y, Sound.hotspots[4].getX() - 42, Sound.hotspots[4].getY() - 42, 84, 84))
            updateKeyState(32, 2);
    }

    public void showNotify()
    {
        setAppState(3);
    }

    public void hideNotify()
    {
        setAppState(2);
    }

    public void paint(Graphics g)
    {
        // Only paints requested by renderFrame draw anything. Any other system paint sees phase 0
        // and returns at once.
        if(renderPhase == 0)
            return;
        // The Graphics object is published for the length of this call only, so getGraphics
        // returns null outside a paint.
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(gameScreen == null)
        {
            DrawUtil.fillColorRect(g, 0, 0, screenWidth, screenHeight, 0xffffff);
        } else
        {
            // The screen is painted in steps: each paint call returns the next step, and 0 ends
            // the loop.
            for(int i = gameScreen.paint(0, renderPhase); i != 0; i = gameScreen.paint(i, renderPhase));
        }
        drawHud(g);
        graphics = null;
    }

    /**
     * serviceRepaints blocks until paint has run, so the phase is set during that paint and back
     * to 0 afterwards. Phase 1 is a normal frame and phase 2 a loading frame.
     */
    private void renderFrame(int phase)
    {
        renderPhase = phase;
        repaint();
        serviceRepaints();
        renderPhase = 0;
    }

    public static Graphics getGraphics()
    {
        return graphics;
    }

    public static Callback getGameScreen()
    {
        return gameScreen;
    }

    public static Painter getPainter()
    {
        return painter;
    }

    public static void requestExit()
    {
        stopped = true;
    }

    private static boolean hasPendingLoads()
    {
        // Queued actions count as pending work too, so they also trigger a flush and its loading
        // view.
        return loadQueue.size() > 0 || releaseQueue.size() > 0 || actionCount > 0;
    }

    /**
     * Runs on the game thread and blocks the tick until all queued releases, loads and actions are
     * done. Meanwhile a helper thread draws loading frames.
     */
    private void flushPendingLoads()
    {
        // loading is set before the helper starts, so the helper's loop sees it true.
        loading = true;
        (new Thread(gameThread)).start();
        int i = 0;
        int progress = 0;
        // Each pass frees released resources before loading new ones, so memory is reclaimed
        // before new allocations. An action stays at index i until runCommand returns 0, and the
        // progress value it returns is passed back in on the next pass.
        while(i < actionCount || !loadQueue.isEmpty() || !releaseQueue.isEmpty())
        {
            if(!releaseQueue.isEmpty())
            {
                flushReleaseQueue();
                System.gc();
            }
            if(!loadQueue.isEmpty())
            {
                flushLoadQueue();
                System.gc();
            }
            if(i < actionCount)
            {
                // Example: a command that returns 5 runs again with 5 as its progress. When it
                // returns 0, the next action starts with 0.
                progress = gameScreen.runCommand(actionQueue[i], progress);
                if(progress == 0)
                    i++;
            }
        }

        // Clearing the flag and notifying under sleepLock means the helper is either waiting and
        // gets woken, or sees loading as false when it next checks.
        synchronized(sleepLock)
        {
            loading = false;
            sleepLock.notify();
        }
        // Actions are discarded only after all of them have run. resetInput then drops any keys
        // pressed during the load.
        actionCount = 0;
        resetInput();
    }

    /**
     * Unblocks input, then under the keyEvents lock delivers each queued press to the game screen
     * in order. It takes a snapshot of keys held or pressed since the last frame into keyState.
     * Example: a tap of bit 64 pressed and released between two frames leaves keyDownBits 0 and
     * keyPressedBits 64, so keyState is 64 for one frame and 0 on the next.
     */
    private void updateInputState()
    {
        keyInputBlocked = false;
        synchronized(keyEvents)
        {
            for(int i = 0; i < keyEventCount; i++)
            {
                gameScreen.keyPressed(keyEvents[i]);
                keyEvents[i] = 0;
            }

            keyEventCount = 0;
            keyState = keyDownBits | keyPressedBits;
            keyPressedBits = 0;
        }
        // Same step protocol as paint: start at 0, pass each returned value back in, and stop at
        // 0.
        for(int j = gameScreen.keyReleased(0); j != 0; j = gameScreen.keyReleased(j));
    }

    /**
     * Pending loads keep pauseRequested set, so after resuming the loop flushes them and comes
     * back here. Only then is the flag cleared and event 3 queued. If the resume came before this
     * point, paused is already false and there is no wait.
     */
    private static void waitForResume()
    {
        synchronized(pauseLock)
        {
            if(!hasPendingLoads())
            {
                pauseRequested = false;
                enqueueEvent(3);
            }
            if(paused)
                try
                {
                    pauseLock.wait();
                }
                catch(InterruptedException _ex) { }
        }
        resetInput();
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    private void checkResize()
    {
        // The canvas size is compared with the last recorded size on every tick.
        int width = getWidth();
        int height = getHeight();
        if(screenWidth != width || screenHeight != height)
        {
            screenWidth = width;
            screenHeight = height;
            // The resize event is only queued once a game screen exists to handle it. sizeChanged
            // flips on every change.
            if(gameScreen != null)
                enqueueEvent(2);
            sizeChanged = !sizeChanged;
        }
    }

    /**
     * Only slots 0 and 1 exist. The text appears from the next frame, after run copies it into
     * shownStrings.
     */
    public static void setString(int slot, String text)
    {
        requestedStrings[slot] = text;
    }

    public static void clearPendingStrings()
    {
        setString(0, null);
        setString(1, null);
    }

    private final void drawHud(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // When hudVisible is set, an 18 pixel black bar is drawn along the bottom before the text.
        if(Sound.hudVisible)
        {
            g.setColor(0);
            g.fillRect(0, getScreenHeight() - 18, getScreenWidth(), 18);
        }
        for(int i = 0; i < 2; i++)
        {
            String s = shownStrings[i];
            if(s != null)
                painter.drawText(g, i, s);
        }

    }

    /**
     * Builds the id as type | index, so index must fit in the low 16 bits. Example: type 0x50000
     * and index 3 give 0x50003, image 3. Negative indexes are ignored. Adding a load cancels a
     * pending release of the same id, and a duplicate is not queued twice.
     */
    public static void enqueueLoad(int type, int index)
    {
        if(index < 0)
            return;
        Integer id = new Integer(type | index);
        if(!loadQueue.contains(id))
            loadQueue.addElement(id);
        releaseQueue.removeElement(id);
    }

    /**
     * Mirror of enqueueLoad: it queues a release and cancels a pending load of the same id.
     */
    public static void enqueueRelease(int type, int index)
    {
        if(index < 0)
            return;
        Integer id = new Integer(type | index);
        if(!releaseQueue.contains(id))
            releaseQueue.addElement(id);
        loadQueue.removeElement(id);
    }

    public static void releaseAllLoaded()
    {
        // Queues ids with no duplicate check. This is harmless because flushReleaseQueue skips an
        // id once it has left loadedIds.
        for(int i = 0; i < loadedIds.size(); i++)
            releaseQueue.addElement(loadedIds.elementAt(i));

    }

    private void flushLoadQueue()
    {
        for(int i = 0; i < loadQueue.size(); i++)
        {
            Integer integer = (Integer)loadQueue.elementAt(i);
            // Ids already loaded are skipped. A load that throws is logged, yet the id is still
            // recorded as loaded, so it is not retried until released.
            if(!loadedIds.contains(integer))
            {
                int j = integer.intValue();
                try
                {
                    loadResource(j);
                }
                catch(Exception exception)
                {
                    DebugLog.logError(exception, "flushLoadQueue has error: " + j);
                }
                loadedIds.addElement(integer);
            }
        }

        loadQueue.removeAllElements();
    }

    private void flushReleaseQueue()
    {
        for(int i = 0; i < releaseQueue.size(); i++)
        {
            Integer integer = (Integer)releaseQueue.elementAt(i);
            // Only ids currently recorded as loaded are unloaded. An unload that throws still
            // removes the id.
            if(loadedIds.contains(integer))
            {
                int j = integer.intValue();
                try
                {
                    unloadResource(j);
                }
                catch(Exception exception)
                {
                    DebugLog.logError(exception, "flushReleaseQueue has error: " + j);
                }
                loadedIds.removeElement(integer);
            }
        }

        releaseQueue.removeAllElements();
    }

    private void loadResource(int id) throws Exception
    {
        // The high 16 bits choose the kind: 0x10000 animation, 0x20000 none, 0x30000 sound,
        // 0x40000 strings, 0x50000 image, 0x60000 map data. Example: 0x30002 loads sound 2. An
        // unknown type is ignored.
        int type = id & 0xffff0000;
        int index = id & 0xffff;
        switch(type)
        {
        case 65536:
            loadAnim(index);
            break;

        case 327680:
            loadImage(index);
            break;

        case 196608:
            loadSound(index);
            break;

        case 393216:
            loadMapData(index);
            break;

        case 131072:
            loadPlaceholder(index);
            break;

        case 262144:
            loadStrings(index);
            break;

        default:
            break;
        }
    }

    private void unloadResource(int id) throws Exception
    {
        // Uses the same type split as loadResource to pick the matching release.
        int type = id & 0xffff0000;
        int index = id & 0xffff;
        switch(type)
        {
        case 65536:
            unloadAnim(index);
            break;

        case 327680:
            releaseImage(index);
            break;

        case 196608:
            releaseSound(index);
            break;

        case 393216:
            unloadMapData(index);
            break;

        case 131072:
            unloadPlaceholder(index);
            break;

        case 262144:
            unloadStrings(index);
            break;

        default:
            break;
        }
    }

    public static String getString(int index)
    {
        // An index outside 0 to 12 gives an empty string. Entries are null until the string table
        // is loaded.
        if(index >= 0 && index < 13)
            return strings[index];
        else
            return "";
    }

    private void loadStrings(int index) throws Exception
    {
        // Reads entry index of the shared file /str.bin, which holds 13 UTF strings in order.
        DataInputStream in = new DataInputStream(openResource("str", index, true));
        for(int j = 0; j < 13; j++)
            strings[j] = in.readUTF();
        closeResource(in);
    }

    private void unloadStrings(int index) throws Exception
    {
        // Clears all 13 strings whatever the index.
        for(int j = 0; j < 13; j++)
            strings[j] = null;

    }

    private static void loadSound(int id) throws Exception
    {
        // Each sound has its own file, /sound<id>.bin, and uses its entry 0. resourceSize must be
        // read before closeResource, because closing drops the offset table it reads.
        InputStream in = openResource("sound", id, false);
        byte data[] = new byte[resourceSize(id, false)];
        ImageLoader.readBytes(in, data, 0, data.length);
        closeResource(in);
        SoundPlayer.loadSound(id, data);
    }

    public static void releaseSound(int id) throws Exception
    {
        SoundPlayer.unloadSound(id);
    }

    /**
     * While a pause is pending nothing plays. Only a looping request (loops == -1) is remembered in
     * pendingSoundId; a one-shot request clears it. A sound not yet loaded is loaded on first play.
     */
    public static void playSound(int id, int loops) throws Exception
    {
        // Holding pauseLock keeps playback from overlapping with setAppState's pause steps.
        synchronized(pauseLock)
        {
            if(pauseRequested)
            {
                if(loops == -1)
                    pendingSoundId = id;
                else
                    pendingSoundId = -1;
                return;
            }
            pendingSoundId = -1;
            // A sound not yet in its player slot is read from its file here.
            if(SoundPlayer.isSlotEmpty(id))
                loadSound(id);
            SoundPlayer.play(id, loops);
        }
    }

    public static void stopAudio()
    {
        synchronized(pauseLock)
        {
            // Clearing the remembered sound stops a later resume from restarting it.
            pendingSoundId = -1;
            SoundPlayer.stop();
        }
    }

    public static void resumeAudio() throws Exception
    {
        SoundPlayer.resume();
    }

    public static void pauseAudio()
    {
        SoundPlayer.pause();
    }

    public static void vibrate(int duration)
    {
        Display.getDisplay(midlet).vibrate(duration);
    }

    public static FrameSet getAnim(int id)
    {
        // Loads on first use and records id 0x10000 | id, so a later release can find it. A load
        // error is swallowed and leaves the entry null. An id outside 0 to 6 throws.
        if(anims[id] == null)
            try
            {
                loadAnim(id);
                Integer loadedId = new Integer(0x10000 | id);
                if(!loadedIds.contains(loadedId))
                    loadedIds.addElement(loadedId);
            }
            catch(Exception _ex) { }
        return anims[id];
    }

    private static void loadAnim(int id) throws Exception
    {
        System.out.println("animId == " + id);
        if(anims[id] != null)
        {
            return;
        } else
        {
            // Each animation has its own file, /anim<id>.bin, and uses entry 0.
            InputStream in = openResource("anim", id, false);
            anims[id] = new FrameSet();
            System.out.println("m_anims[animId] == " + anims[id]);
            anims[id].load(in);
            closeResource(in);
            return;
        }
    }

    private void unloadAnim(int id) throws Exception
    {
        // Expects the animation to be loaded, since flushReleaseQueue calls this only for ids in
        // loadedIds.
        anims[id].release();
        anims[id] = null;
    }

    private static void loadMapData(int id) throws Exception
    {
        // Reads the whole entry 0 of /mdata<id>.bin into memory and passes the bytes to MusicData.
        InputStream in = openResource("mdata", id, false);
        byte data[] = new byte[resourceSize(id, false)];
        ImageLoader.readBytes(in, data, 0, data.length);
        closeResource(in);
        MusicData.loadBinary(data);
    }

    private static void unloadMapData(int id) throws Exception
    {
        MusicData.clear();
    }

    private static void loadPlaceholder(int id) throws Exception
    {
    }

    private static void unloadPlaceholder(int id) throws Exception
    {
    }

    private static void loadImage(int id)
    {
        if(images[id] != null)
        {
            return;
        } else
        {
            // The name is built as "i", the id, then ".i". Example: id 7 reads "i7.i".
            String name = "i" + id + ".i";
            images[id] = ImageLoader.loadPngResource(name);
            return;
        }
    }

    public static Image getImage(int id)
    {
        // Loads on first use and records id 0x50000 | id for a later release.
        if(images[id] == null)
        {
            loadImage(id);
            Integer loadedId = new Integer(0x50000 | id);
            if(!loadedIds.contains(loadedId))
                loadedIds.addElement(loadedId);
        }
        return images[id];
    }

    public static int getImageWidth(int id)
    {
        return getImage(id).getWidth();
    }

    public static int getImageHeight(int id)
    {
        return getImage(id).getHeight();
    }

    public static void releaseImage(int id)
    {
        // Ids past the table are ignored. Releasing only drops the reference.
        if(id >= images.length)
            return;
        if(images[id] != null)
            images[id] = null;
    }

    // A resource file starts with an entry count and a table of 4-byte end offsets;
    // the returned stream is positioned at the start of the requested entry.
    private static InputStream openResource(String name, int index, boolean shared)
        throws IOException
    {
        // Shared files hold many entries and are opened at the requested index. Any other name
        // includes the index and uses entry 0. The table holds end offsets, so entry k starts
        // where entry k-1 ends and entry 0 starts right after the table. Example: offsets 120 and
        // 300 make entry 1 start 120 bytes in. The table stays in offsetTable for resourceSize.
        int offset = 0;
        String path;
        if(shared)
            path = "/" + name + ".bin";
        else
        {
            path = "/" + name + index + ".bin";
            index = 0;
        }
        System.out.println("fn ==== " + path);
        InputStream in = path.getClass().getResourceAsStream(path);
        entryCount = ImageLoader.readShort(in);
        offsetTable = new byte[entryCount * 4];
        ImageLoader.readBytes(in, offsetTable, 0, entryCount * 4);
        if(index > 0)
            offset = ImageLoader.readIntAt(offsetTable, (index - 1) * 4);
        ImageLoader.skipBytes(in, offset);
        return in;
    }

    private static int resourceSize(int index, boolean shared)
    {
        // Sizes come from the table of the last opened file. A non-shared file always uses entry
        // 0. Example: offsets 120 and 300 give 120 bytes for entry 0 and 180 for entry 1.
        int start = 0;
        if(!shared)
            index = 0;
        if(index > 0)
            start = ImageLoader.readIntAt(offsetTable, (index - 1) * 4);
        return ImageLoader.readIntAt(offsetTable, index * 4) - start;
    }

    private static void closeResource(InputStream in)
        throws Exception
    {
        in.close();
        // After this, resourceSize has no table to read until the next openResource.
        offsetTable = null;
    }

    /**
     * Defaults until checkResize reads the real canvas size on the first tick.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static Graphics graphics = null;
    /**
     * 0 means no frame was requested, 1 a game frame and 2 a loading frame.
     */
    private static int renderPhase = 0;
    /**
     * Set by the first run call, so later calls on the same object act as the loading helper.
     */
    private static boolean started = false;
    private static boolean stopped = false;
    private static boolean loading = false;
    /**
     * -1 means there is no sound to resume.
     */
    private static int pendingSoundId = -1;
    private static int eventQueue[];
    private static int eventCount;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    /**
     * Used for the handshake between flushPendingLoads and the loading helper.
     */
    private static Object sleepLock = new Object();
    /**
     * Guards pausing, resuming and sound playback.
     */
    private static Object pauseLock = new Object();
    private static int actionQueue[];
    private static int actionCount;
    /**
     * Bits held right now. Bits pressed since the last snapshot go in keyPressedBits, and keyState
     * is the per-frame snapshot of both.
     */
    private static int keyDownBits = 0;
    private static int keyPressedBits = 0;
    private static int keyState = 0;
    private static int keyEvents[];
    private static int keyEventCount;
    private static boolean keyInputBlocked;
    private static Font font;
    private static int fontHeight;
    private static Vector loadQueue;
    private static Vector releaseQueue;
    private static FrameSet anims[] = null;
    private static Image images[] = null;
    private static String strings[] = null;
    private static long frameStartTime;
    private static Callback gameScreen;
    private static Painter painter;
    public static MIDlet midlet;
    private static GameCanvas gameThread = null;
    private static boolean sizeChanged = true;
    private static String requestedStrings[];
    private static String shownStrings[];
    /**
     * Every resource id currently loaded. The load and release queues check against it.
     */
    private static Vector loadedIds = new Vector();
    private static long idSeed = 1L;
    private static byte offsetTable[];
    private static int entryCount = 0;
    private static AppServerStore auxHandler = null;
    private static Constants extraHandler = null;

}
