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
     * Queues are created before setCurrent because setCurrent can trigger showNotify, and that
     * reaches input and state code.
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
        checkResize();
        font = Font.getFont(64, 0, 8);
        fontHeight = font.getHeight();
        loadQueue = new Vector();
        releaseQueue = new Vector();
        gameScreen = new GameController();
        enqueueEvent(1);
        resetInput();
    }

    public GameCanvas()
    {
    }

    public static void initResources()
    {
        hudRenderer = new Sound();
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
        return fontHeight + 2;
    }

    /**
     * 1 starts the main thread, 2 pauses (hide) and 3 resumes (show). States 2 and 3 are ignored
     * until a main thread exists. Input is reset on every change so keys held across a transition
     * do not stick.
     */
    public static void setAppState(int i)
    {
        synchronized(pauseLock)
        {
            resetInput();
            if(i == 1)
            {
                gameThread = new GameCanvas();
                (new Thread(gameThread)).start();
            } else
            if(gameThread == null)
                return;
            if(i == 2)
            {
                if(!paused)
                {
                    paused = true;
                    pauseRequested = true;
                    if(gameScreen.getState() == 2 && Sound.musicEnabled)
                    {
                        System.out.println((new StringBuffer()).append("CFrameMain.m_midPlay = ").append(GameController.bgMusic).toString());
                        if(GameController.bgMusic != null)
                        {
                            GameController.bgMusic.stopPlaying();
                            GameController.bgMusic.close();
                            GameController.bgMusic = null;
                            System.gc();
                        }
                    }
                    if(Sound.midPlayPending)
                    {
                        GameController.midPlayClosed = true;
                        Sound.endMidPlay();
                    }
                    if(false == GameController.midPlayClosed)
                        Sound.pauseTime = System.currentTimeMillis();
                    pauseAudio();
                    // The current sound is remembered so it can be identified once the game
                    // resumes.
                    pendingSoundId = SoundPlayer.getCurrentSound();
                }
            } else
            if(i == 3 && paused)
            {
                paused = false;
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Two roles: the first call sets started and runs the main loop, and every later call (started
     * by flushPendingLoads) only repaints the loading screen until loading becomes false.
     */
    public void run()
    {
        if(started)
        {
            synchronized(sleepLock)
            {
                try
                {
                    // The 500 ms wait before the first loading frame means short loads never show
                    // a loading screen.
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
                frameStartTime = System.currentTimeMillis();
                checkResize();
                if(eventCount > 0)
                {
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
                // Shown HUD strings are cleared before a load so the loading frames do not draw
                // stale text.
                if(hasPendingLoads())
                {
                    for(int j = 0; j < requestedStrings.length; j++)
                        shownStrings[j] = null;

                    flushPendingLoads();
                }
                // Pause is checked before rendering, after rendering and after input so a hide
                // request is answered within the same frame.
                if(pauseRequested)
                {
                    waitForResume();
                    continue;
                }
                // Strings are compared by content as well as identity. When a new request equals
                // the shown string, the shown instance is kept, so nothing changes and drawing is
                // not disturbed.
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
                    // Frames are paced to 50 ms each: the sleep is whatever remains of 50 ms after
                    // the frame's work. Example: a frame started at 1000 and now at 1032 sleeps 18
                    // ms; if the frame took 50 ms or longer, it does not sleep.
                    int i1 = (int)((50L + frameStartTime) - System.currentTimeMillis());
                    if(i1 > 0)
                        Thread.sleep(i1);
                    continue;
                }
            }
            catch(Throwable throwable)
            {
                DebugLog.logAt(3, "\u4E3B\u7EBF\u7A0B", throwable);
                continue;
            }
            break;
        }
        // Shutdown order: audio is stopped first, then every loaded id is queued for release and
        // released, and only then is the MIDlet destroyed.
        gameScreen = null;
        hudRenderer = null;
        stopAudio();
        releaseAllLoaded();
        flushReleaseQueue();
        midlet.notifyDestroyed();
    }

    /**
     * The queue holds at most 20 events; when it is full, new events are logged and dropped.
     */
    private static void enqueueEvent(int i)
    {
        if(eventCount == 20)
        {
            DebugLog.log((new StringBuffer()).append("\u589E\u52A0\u4E8B\u4EF6[ ").append(i).append("]\u8D8A\u754C\uFF01\u89E3\u51B3\u65B9\u6848\uFF1A\u589E\u52A0\u4E8B\u4EF6\u6C60\u5927\u5C0F\u3002").toString());
            return;
        } else
        {
            eventQueue[eventCount] = i;
            eventCount++;
            return;
        }
    }

    /**
     * Actions are capped at 60 per load flush; when the queue is full, extra actions are logged
     * and dropped.
     */
    public static void enqueueAction(int i)
    {
        if(actionCount == 60)
        {
            DebugLog.log((new StringBuffer()).append("\u589E\u52A0\u52A8\u4F5C[ ").append(i).append(" ]\u8D8A\u754C\uFF01\u89E3\u51B3\u65B9\u6848\uFF1A\u589E\u52A0\u52A8\u4F5C\u6C60\u5927\u5C0F\u3002").toString());
            return;
        } else
        {
            actionQueue[actionCount] = i;
            actionCount++;
            return;
        }
    }

    /**
     * Soft keys map to 1 and 2, and -8 maps to 8. Digits, * and # map to single bits. Any other
     * key goes through the game action (UP, DOWN, LEFT, RIGHT, FIRE) to the same bits as 2, 8, 4,
     * 6 and 5. Unknown keys give 0, which updateKeyState does not set as a bit.
     */
    private int mapKeyCode(int i)
    {
        if(i == -6 || i == -21 || i == 21)
            return leftSoftKeyCode();
        if(i == -7 || i == -22 || i == 22)
            return rightSoftKeyCode();
        if(i == -8)
            return 8;
        switch(i)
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
        int j;
        try
        {
            j = getGameAction(i);
        }
        catch(IllegalArgumentException _ex)
        {
            return 0;
        }
        switch(j)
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
     * Bit 1 of j marks a press and bit 2 a release. A press is latched in keyPressedBits as well,
     * so a tap that is released before the next frame still counts as down for one frame. Presses
     * are queued only up to 20 per frame; extra ones are dropped.
     */
    private void updateKeyState(int i, int j)
    {
        if(keyInputBlocked)
            return;
        // The game thread takes the queue and the bits under the same lock in updateInputState.
        synchronized(keyEvents)
        {
            if((j & 1) == 1)
            {
                if(keyEventCount < 20)
                {
                    keyEvents[keyEventCount] = i;
                    keyEventCount++;
                }
                if(i != 0)
                {
                    keyDownBits |= i;
                    keyPressedBits |= i;
                }
            } else
            if((j & 2) == 2 && i != 0)
                keyDownBits &= i ^ 0xffffffff;
        }
    }

    /**
     * Input stays blocked until the next updateInputState, so keys pressed during loads or
     * transitions are dropped.
     */
    public static void resetInput()
    {
        keyDownBits = 0;
        keyState = 0;
        keyPressedBits = 0;
        keyEventCount = 0;
        keyInputBlocked = true;
    }

    public static boolean isKeyDown(int i)
    {
        return (keyState & i) != 0;
    }

    public void keyPressed(int i)
    {
        updateKeyState(mapKeyCode(i), 1);
    }

    public void keyReleased(int i)
    {
        updateKeyState(mapKeyCode(i), 2);
    }

    /**
     * The point is tested against a rectangle at (k, l) of size i1 by j1. The far edges count as
     * inside.
     */
    public static boolean inRect(int i, int j, int k, int l, int i1, int j1)
    {
        return i >= k && j >= l && i <= i1 + k && j <= j1 + l;
    }

    /**
     * The bottom corners, 90 by 50 pixels, act as the soft keys. Otherwise, in the states that
     * take raw touch, the point goes to the screen. If not, an 84 by 84 square centred on each
     * hotspot acts as a direction key.
     */
    public void pointerPressed(int i, int j)
    {
        if(inRect(i, j, 0, getScreenHeight() - 50, 90, 50))
            keyPressed(-6);
        else
        if(inRect(i, j, getScreenWidth() - 90, getScreenHeight() - 50, 90, 50))
            keyPressed(-7);
        if(gameScreen.getState() == 2 || getGameScreen().getScreenId() == 11)
        {
            gameScreen.pointerPressed(i, j, getGameScreen().getScreenId());
        } else
        {
            if(inRect(i, j, Sound.hotspots[1].getX() - 42, Sound.hotspots[1].getY() - 42, 84, 84))
            {
                updateKeyState(64, 1);
                return;
            }
            if(inRect(i, j, Sound.hotspots[3].getX() - 42, Sound.hotspots[3].getY() - 42, 84, 84))
            {
                updateKeyState(128, 1);
                return;
            }
            if(inRect(i, j, Sound.hotspots[2].getX() - 42, Sound.hotspots[2].getY() - 42, 84, 84))
            {
                updateKeyState(16, 1);
                return;
            }
            if(inRect(i, j, Sound.hotspots[4].getX() - 42, Sound.hotspots[4].getY() - 42, 84, 84))
                updateKeyState(32, 1);
            return;
        }
    }

    public void pointerReleased(int i, int j)
    {
        if(inRect(i, j, 0, getScreenHeight() - 50, 90, 50))
            keyReleased(-6);
        else
        if(inRect(i, j, getScreenWidth() - 90, getScreenHeight() - 50, 90, 50))
            keyReleased(-7);
        if(gameScreen.getState() == 2 || getGameScreen().getScreenId() == 11)
            GameController.clearButtonPressed(i, j);
        else
        if(inRect(i, j, Sound.hotspots[1].getX() - 42, Sound.hotspots[1].getY() - 42, 84, 84))
            updateKeyState(64, 2);
        else
        if(inRect(i, j, Sound.hotspots[3].getX() - 42, Sound.hotspots[3].getY() - 42, 84, 84))
            updateKeyState(128, 2);
        else
        if(inRect(i, j, Sound.hotspots[2].getX() - 42, Sound.hotspots[2].getY() - 42, 84, 84))
            updateKeyState(16, 2);
        else
        if(inRect(i, j, Sound.hotspots[4].getX() - 42, Sound.hotspots[4].getY() - 42, 84, 84))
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

    /**
     * Painting only happens inside renderFrame. Calls with a phase of 0, such as system repaints,
     * are ignored. The Graphics object is exposed through getGraphics only while painting.
     */
    public void paint(Graphics g)
    {
        if(renderPhase == 0)
            return;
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

    private void renderFrame(int i)
    {
        renderPhase = i;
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

    public static Painter getHudRenderer()
    {
        return hudRenderer;
    }

    public static void requestExit()
    {
        stopped = true;
    }

    private static boolean hasPendingLoads()
    {
        return loadQueue.size() > 0 || releaseQueue.size() > 0 || actionCount > 0;
    }

    /**
     * Resource changes and queued actions run on this thread while a second run() call on the same
     * object paints loading frames. Because started is already true, that second call only loops
     * on the loading flag and then returns.
     */
    private void flushPendingLoads()
    {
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
                progress = gameScreen.runCommand(actionQueue[i], progress);
                if(progress == 0)
                    i++;
            }
        }

        // loading is cleared and notified under sleepLock so the loading-screen thread, which
        // waits on that lock, wakes and leaves its loop at once.
        synchronized(sleepLock)
        {
            loading = false;
            sleepLock.notify();
        }
        actionCount = 0;
        resetInput();
    }

    /**
     * Queued key events are handed over in order. Then keyState becomes held keys plus keys tapped
     * since the last frame, and the tap latch is cleared.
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
        for(int j = gameScreen.keyReleased(0); j != 0; j = gameScreen.keyReleased(j));
    }

    /**
     * The pause flag is cleared and event 3 queued only when no loads are pending, so a pending
     * load is flushed first and the pause is retried on the next frame. The thread then blocks
     * until setAppState(3) calls notifyAll.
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

    /**
     * A size change queues event 2 only once a screen exists; the first check inside init happens
     * before gameScreen is created.
     */
    private void checkResize()
    {
        int i = getWidth();
        int j = getHeight();
        if(screenWidth != i || screenHeight != j)
        {
            screenWidth = i;
            screenHeight = j;
            if(gameScreen != null)
                enqueueEvent(2);
            sizeChanged = !sizeChanged;
        }
    }

    public static void setString(int i, String s)
    {
        requestedStrings[i] = s;
    }

    public static void clearPendingStrings()
    {
        setString(0, null);
        setString(1, null);
    }

    private final void drawHud(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(Sound.hudVisible)
        {
            g.setColor(0);
            g.fillRect(0, getScreenHeight() - 18, getScreenWidth(), 18);
        }
        for(int i = 0; i < 2; i++)
        {
            String s = shownStrings[i];
            if(s != null)
                hudRenderer.drawText(g, i, s);
        }

    }

    /**
     * The id is the type in the high 16 bits ORed with the index in the low 16. A negative index
     * is ignored. Loading and releasing the same id cancel each other, so an id sits in at most
     * one queue, and duplicates are skipped.
     */
    public static void enqueueLoad(int i, int j)
    {
        if(j < 0)
            return;
        Integer integer = new Integer(i | j);
        if(!loadQueue.contains(integer))
            loadQueue.addElement(integer);
        releaseQueue.removeElement(integer);
    }

    /**
     * This mirrors enqueueLoad: the id is taken out of the load queue so a later flush does not
     * load it again.
     */
    public static void enqueueRelease(int i, int j)
    {
        if(j < 0)
            return;
        Integer integer = new Integer(i | j);
        if(!releaseQueue.contains(integer))
            releaseQueue.addElement(integer);
        loadQueue.removeElement(integer);
    }

    public static void releaseAllLoaded()
    {
        for(int i = 0; i < loadedIds.size(); i++)
            releaseQueue.addElement(loadedIds.elementAt(i));

    }

    /**
     * An id is marked loaded even when its load throws, so a failing resource is not retried each
     * flush; a later release will still call the unload for it.
     */
    private void flushLoadQueue()
    {
        for(int i = 0; i < loadQueue.size(); i++)
        {
            Integer integer = (Integer)loadQueue.elementAt(i);
            if(!loadedIds.contains(integer))
            {
                int j = integer.intValue();
                try
                {
                    loadResource(j);
                }
                catch(Exception exception)
                {
                    DebugLog.logError(exception, (new StringBuffer()).append("flushLoadQueue has error: ").append(j).toString());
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
            if(loadedIds.contains(integer))
            {
                int j = integer.intValue();
                try
                {
                    unloadResource(j);
                }
                catch(Exception exception)
                {
                    DebugLog.logError(exception, (new StringBuffer()).append("flushReleaseQueue has error: ").append(j).toString());
                }
                loadedIds.removeElement(integer);
            }
        }

        releaseQueue.removeAllElements();
    }

    /**
     * The type is the high half of the id and the index the low half. For example, 0x50003 is
     * image 3, and 0x40000 is strings set 0. Unknown types do nothing.
     */
    private void loadResource(int i) throws Exception
    {
        int j = i & 0xffff0000;
        int k = i & 0xffff;
        switch(j)
        {
        case 65536:
            loadAnim(k);
            break;

        case 327680:
            loadImage(k);
            break;

        case 196608:
            loadSound(k);
            break;

        case 393216:
            loadMapData(k);
            break;

        case 131072:
            loadPlaceholder(k);
            break;

        case 262144:
            loadStrings(k);
            break;

        default:
            break;
        }
    }

    private void unloadResource(int i) throws Exception
    {
        int j = i & 0xffff0000;
        int k = i & 0xffff;
        switch(j)
        {
        case 65536:
            unloadAnim(k);
            break;

        case 327680:
            releaseImage(k);
            break;

        case 196608:
            releaseSound(k);
            break;

        case 393216:
            unloadMapData(k);
            break;

        case 131072:
            unloadPlaceholder(k);
            break;

        case 262144:
            unloadStrings(k);
            break;

        default:
            break;
        }
    }

    /**
     * Indices outside 0 to 12 give an empty string rather than an exception.
     */
    public static String getString(int i)
    {
        if(i >= 0 && i < 13)
            return strings[i];
        else
            return "";
    }

    private void loadStrings(int i) throws Exception
    {
        DataInputStream datainputstream = new DataInputStream(openResource("str", i, true));
        for(int j = 0; j < 13; j++)
            strings[j] = datainputstream.readUTF();
        closeResource(datainputstream);
    }

    private void unloadStrings(int i) throws Exception
    {
        for(int j = 0; j < 13; j++)
            strings[j] = null;

    }

    private static void loadSound(int i) throws Exception
    {
        // The whole entry is read into memory, and the stream is closed before the data is handed
        // to the player.
        InputStream inputstream = openResource("sound", i, false);
        byte abyte0[] = new byte[resourceSize(i, false)];
        ImageLoader.readBytes(inputstream, abyte0, 0, abyte0.length);
        closeResource(inputstream);
        SoundPlayer.loadSound(i, abyte0);
    }

    public static void releaseSound(int i) throws Exception
    {
        SoundPlayer.unloadSound(i);
    }

    /**
     * While a pause is pending nothing plays. Only a looping request (j == -1) is remembered in
     * pendingSoundId; a one-shot request clears it. A sound not yet loaded is loaded on first play.
     */
    public static void playSound(int i, int j) throws Exception
    {
        synchronized(pauseLock)
        {
            if(pauseRequested)
            {
                if(j == -1)
                    pendingSoundId = i;
                else
                    pendingSoundId = -1;
                return;
            }
            pendingSoundId = -1;
            if(SoundPlayer.isSlotEmpty(i))
                loadSound(i);
            SoundPlayer.play(i, j);
        }
    }

    public static void stopAudio()
    {
        synchronized(pauseLock)
        {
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

    public static void vibrate(int i)
    {
        Display.getDisplay(midlet).vibrate(i);
    }

    /**
     * A lazy load records the id in loadedIds so shutdown or a later release frees it. Load errors
     * are swallowed, so this can return null.
     */
    public static FrameSet getAnim(int i)
    {
        if(anims[i] == null)
            try
            {
                loadAnim(i);
                Integer integer = new Integer(0x10000 | i);
                if(!loadedIds.contains(integer))
                    loadedIds.addElement(integer);
            }
            catch(Exception _ex) { }
        return anims[i];
    }

    private static void loadAnim(int i) throws Exception
    {
        System.out.println((new StringBuffer()).append("animId == ").append(i).toString());
        if(anims[i] != null)
        {
            return;
        } else
        {
            InputStream inputstream = openResource("anim", i, false);
            anims[i] = new FrameSet();
            System.out.println((new StringBuffer()).append("m_anims[animId] == ").append(anims[i]).toString());
            anims[i].load(inputstream);
            closeResource(inputstream);
            return;
        }
    }

    private void unloadAnim(int i) throws Exception
    {
        anims[i].release();
        anims[i] = null;
    }

    private static void loadMapData(int i) throws Exception
    {
        InputStream inputstream = openResource("mdata", i, false);
        byte abyte0[] = new byte[resourceSize(i, false)];
        ImageLoader.readBytes(inputstream, abyte0, 0, abyte0.length);
        closeResource(inputstream);
        MusicData.loadBinary(abyte0);
    }

    private static void unloadMapData(int i) throws Exception
    {
        MusicData.clear();
    }

    private static void loadPlaceholder(int i) throws Exception
    {
    }

    private static void unloadPlaceholder(int i) throws Exception
    {
    }

    private static void loadImage(int i)
    {
        if(images[i] != null)
        {
            return;
        } else
        {
            String s = (new StringBuffer()).append("i").append(i).append(".i").toString();
            images[i] = ImageLoader.loadPngResource(s);
            return;
        }
    }

    /**
     * Like getAnim, a lazily loaded image is registered so a release can find it.
     */
    public static Image getImage(int i)
    {
        if(images[i] == null)
        {
            loadImage(i);
            Integer integer = new Integer(0x50000 | i);
            if(!loadedIds.contains(integer))
                loadedIds.addElement(integer);
        }
        return images[i];
    }

    public static int getImageWidth(int i)
    {
        return getImage(i).getWidth();
    }

    public static int getImageHeight(int i)
    {
        return getImage(i).getHeight();
    }

    /**
     * Out-of-range indices are ignored; the image stays registered in loadedIds.
     */
    public static void releaseImage(int i)
    {
        if(i >= images.length)
            return;
        if(images[i] != null)
            images[i] = null;
    }

    // A resource file starts with an entry count and a table of 4-byte end offsets;
    // the returned stream is positioned at the start of the requested entry.
    private static InputStream openResource(String s, int i, boolean flag)
        throws IOException
    {
        int j = 0;
        String s1;
        if(flag)
            s1 = (new StringBuffer()).append("/").append(s).append(".bin").toString();
        else
        {
            s1 = (new StringBuffer()).append("/").append(s).append(i).append(".bin").toString();
            i = 0;
        }
        System.out.println((new StringBuffer()).append("fn ==== ").append(s1).toString());
        InputStream inputstream = s1.getClass().getResourceAsStream(s1);
        entryCount = ImageLoader.readShort(inputstream);
        offsetTable = new byte[entryCount * 4];
        ImageLoader.readBytes(inputstream, offsetTable, 0, entryCount * 4);
        if(i > 0)
            j = ImageLoader.readIntAt(offsetTable, (i - 1) * 4);
        ImageLoader.skipBytes(inputstream, j);
        return inputstream;
    }

    /**
     * The size is this entry's end offset minus the previous one's. For example, with offsets 100,
     * 250, entry 1 is 150 bytes. This reads the table left by the last openResource, so it must be
     * called before closeResource clears it.
     */
    private static int resourceSize(int i, boolean flag)
    {
        int j = 0;
        if(!flag)
            i = 0;
        if(i > 0)
            j = ImageLoader.readIntAt(offsetTable, (i - 1) * 4);
        return ImageLoader.readIntAt(offsetTable, i * 4) - j;
    }

    private static void closeResource(InputStream inputstream)
        throws Exception
    {
        inputstream.close();
        offsetTable = null;
    }

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static Graphics graphics = null;
    private static int renderPhase = 0;
    private static boolean started = false;
    private static boolean stopped = false;
    private static boolean loading = false;
    private static int pendingSoundId = -1;
    private static int eventQueue[];
    private static int eventCount;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    private static Object sleepLock = new Object();
    private static Object pauseLock = new Object();
    private static int actionQueue[];
    private static int actionCount;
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
    private static Painter hudRenderer;
    public static MIDlet midlet;
    private static GameCanvas gameThread = null;
    private static boolean sizeChanged = true;
    private static String requestedStrings[];
    private static String shownStrings[];
    private static Vector loadedIds = new Vector();
    private static long idSeed = 1L;
    private static byte offsetTable[];
    private static int entryCount = 0;
    private static AppServerStore auxHandler = null;
    private static Constants extraHandler = null;

}
