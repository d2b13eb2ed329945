/*
 * Drives the game's front end. It turns commands into screens, routes key presses, touches and
 * paint calls to a handler chosen by a three-valued state, and queues resource loads and releases
 * through GameCanvas. State 1 shows the splash, state 3 hands play to Sound, and state 2 shows menu
 * screens: through the MenuKeyHandler list while its soft keys are active, otherwise through the
 * draw and key methods picked by screen id. runCommand takes commands, openScreen builds each
 * screen, keyPressed takes key presses, keyReleased takes the release side, paint draws and
 * pointerPressed maps touches onto the same key codes. The level choice lives in selectedRow and
 * selectedColumn, which loadLevel and unloadLevel both read, so those two fields must not change
 * between the two calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController implements Callback {

    /**
     * X centre of the character portrait drawn near the top right of the level, score, option and
     * result screens, 44 pixels in from the right edge.
     */
    public static final int menuIconX = GameCanvas.getScreenWidth() - 44;
    /**
     * Index into optionValues chosen with up and down on the options screen; handleOptionKey sets
     * it back to 0 at the start of every call.
     */
    public static byte selectedOption = 0;
    /**
     * Two on/off flags kept at 0 or 1: index 0 follows Sound.musicEnabled and index 1 follows
     * Sound.sfxEnabled.
     */
    public static byte[] optionValues = new byte[] { 0, 0 };
    /**
     * Per-level number of white bars filled over the ten-cell gauge on the level screen, indexed
     * by selectedRow * columnCount + selectedColumn; every value is at most 10, so the bars fit
     * inside the gauge.
     */
    private static byte[] slotCounts = new byte[] { 4, 6, 10, 3, 5, 10, 3, 6, 9, 2, 4, 8, 5, 6, 10, 3, 4, 9, 4, 6, 8, 3, 4, 7, };
    /**
     * The one shared MIDI player. Code that wants music creates it on demand, and code that stops
     * it also closes it and sets it to null, so null always means no player is held.
     */
    public static MidiPlayer bgMusic = null;
    /**
     * Set by GameCanvas when the app is hidden while a level is closing, so the pause time is not
     * recorded for a level that has already ended; Sound.initLevel clears it.
     */
    public static boolean levelEndedOnHide = false;
    /**
     * Row of the chosen level, kept in 0..rowCount-1 by wrap-around in handleLevelKey; it also
     * indexes rowMap, iconIds and bulletIconIds.
     */
    public static byte selectedRow = 0;
    /**
     * Column of the chosen level, kept in 0..columnCount-1 by handleLevelKey; it also picks the
     * portrait in characterIconIds.
     */
    public static byte selectedColumn = 0;

    /**
     * Maps the flat level index selectedRow * columnCount + selectedColumn to the id that
     * loadLevel and unloadLevel pass with 393216. For example row 2, column 1 gives index 7 and id
     * 7, and row 0, column 2 gives index 2 and id 14.
     */
    public static int[] levelIds = new int[] { 12, 13, 14, 21, 22, 23, 6, 7, 8, 18, 19, 20, 0, 1, 2, 9, 10, 11, 3, 4, 5, 15, 16, 17 };

    /**
     * Per-row id passed with 196608 to enqueueLoad and enqueueRelease, and to
     * GameCanvas.releaseSound when a level is quit; row 0 gives 4.
     */
    public static int[] rowMap = new int[] { 4, 7, 2, 6, 0, 3, 1, 5 };
    /**
     * Row images for the level screen. The alt set is used only for the centre slot, which is the
     * selected row. Each array has eight entries, matching rowCount.
     */
    private static byte[] altIconIds = new byte[] { 33, 34, 37, 38, 32, 36, 35, 31 };
    private static byte[] iconIds = new byte[] { 25, 26, 29, 30, 24, 28, 27, 23 };
    /**
     * Icons for result rows 0 to 4 on the results screen; the total row uses its own image
     * instead.
     */
    private static byte[] smallIconIds = new byte[] { 67, 68, 69, 72, 70, 71 };
    /**
     * Per-row icon drawn in the header of the results screen, indexed by selectedRow.
     */
    private static int[] bulletIconIds = new int[] { 45, 46, 41, 42, 44, 39, 40, 43 };
    /**
     * Rank images indexed by Sound.getRank(), so that method must return a value from 0 to 5.
     */
    private static final byte[] rankIconIds = new byte[] { 77, 0, 2, 7, 9, 13 };
    /**
     * Frame index into the ten-frame strip of image 66 for each scoreboard row; the length of this
     * array sets how many rows the scoreboard draws.
     */
    private static final byte[] barLevels = new byte[] { 3, 4, 6, 8, 2, 0, 5, 9, };
    /**
     * Portrait per column; its length defines columnCount, and so how the flat level index splits
     * into rows and columns.
     */
    public static int[] characterIconIds = new int[] { 14, 74, 47 };

    /**
     * Three portraits give three columns.
     */
    public static final byte columnCount = (byte) characterIconIds.length;
    /**
     * With 24 level ids and 3 columns this gives 8 rows. levelIds.length must stay a multiple of
     * columnCount, or a partial last row could never be reached.
     */
    public static final byte rowCount = (byte) (levelIds.length / columnCount);

    // Menu definitions
    private static int[] menuIconIds = new int[] { 83, 85, 86, 87, 88, 91, 89 };
    /**
     * The command each main menu entry sends, as its fourth LayerItem argument; the length also
     * sizes buttonYs. The values are screen ids that openScreen and drawCurrentScreen handle, such
     * as 10, 17 and 18.
     */
    private static int[] menuCommands = new int[] { 10, 17, 18, 7, 8, 27, 9 };

    /**
     * One entry per main menu button; pointerPressed hit-tests a 238 by 47 box at each buttonYs[i].
     */
    public static int[] buttonYs = new int[menuCommands.length];
    /**
     * Set when play should leave for the in-game menu, either by handlePlayKey on key 1 or by
     * handleEvent(3) in state 3. While it is set, keyReleased skips handleListRelease and goes to
     * handlePlayRelease, which clears it.
     */
    public static boolean backPressed;
    public static boolean gameStarted = false;
    public static boolean paused = false;
    /**
     * Last command given to runCommand; keyReleased copies it to savedCommand before showing pause
     * screen 29.
     */
    public static int lastCommand = -1;
    /**
     * Command re-enqueued when pause screen 29 is left, so the screen that was showing comes back.
     * It never holds 29 itself.
     */
    public static int savedCommand = -1;
    /**
     * 1 splash, 2 menu screens, 3 gameplay; set only through setState.
     */
    private int state;
    private Image cachedImage = null;
    private int lastScreen = -1;
    private MenuKeyHandler screenManager = new MenuKeyHandler();
    /**
     * Remembered menu selection per screen, keyed by the screen id as a string, with the selected
     * index as a string value.
     */
    private static Hashtable savedSelections = new Hashtable();
    private static boolean initialized = false;
    private static String pendingUrl = null;
    private static SplashScreen currentScreen = null;
    /**
     * Horizontal offset of the tiled background, shared by both background painters. Every call
     * moves it one pixel left, and it wraps to 0 once past one image width.
     */
    private static int backgroundScrollX = 0;
    /**
     * X of the cloth strip on the level screen; it moves 2 pixels right per frame and wraps to 0
     * past the screen width.
     */
    private static int clothX = 0;
    /**
     * Scratch buffer holding the five row indices shown on the level screen, centred on
     * selectedRow.
     */
    private int[] visibleRowIds = new int[5];
    /**
     * Button positions shared by the drawing code and by the touch boxes in pointerPressed, so that
     * taps line up with what is drawn.
     */
    private static final int topRightX = GameCanvas.getScreenWidth() - 25;
    private static final int topLeftX = GameCanvas.getScreenWidth() - 65;
    private static final int bottomY = GameCanvas.getScreenHeight() - 50;
    /**
     * Column shown on the scoreboard, cycled by handleScoreKey independently of selectedColumn.
     */
    private static int selectedCharacter = 0;
    /**
     * Best score per level, using the same flat index as levelIds. drawResults raises entries,
     * saveBestScores writes them and loadBestScores overwrites them from the record store.
     */
    public static int[] bestScoreTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static FrameAnimator titleText = null;
    private static FrameAnimator nameText = null;
    /**
     * Frame counter that spaces out the slide steps of the result rows, so a row moves on every
     * third frame.
     */
    private static int tickCounter = 0;
    /**
     * Start offset of each result row, 80 pixels left of its resting place.
     */
    private static int offscreenX = -80;
    /**
     * Current horizontal offset of each of the six result rows; 0 means the row has reached its
     * place.
     */
    private static int[] rowSlideOffsets = new int[] { offscreenX, offscreenX, offscreenX, offscreenX, offscreenX, offscreenX };
    /**
     * Number of result rows drawn so far, from 1 to 6; the last of them is the one still sliding.
     */
    private static int visibleRows = 1;
    /**
     * X of the rank image; it slides in from the right edge once every result row is in place.
     */
    private static int titleX = GameCanvas.getScreenWidth();
    /**
     * Set when this result beat the stored best; it switches the total row to the highlight font
     * and the animation, and is cleared when the results are left.
     */
    private static boolean newBestScore = false;
    public static FrameAnimator splashScreen = null;
    private static Image cachedBackground = null;
    /**
     * Touch-pressed flags for the four arrow buttons: 0 up, 1 down, 2 top-left, 3 top-right. They
     * make the pushed image draw until clearButtonPressed resets them.
     */
    private static boolean[] buttonPressed = new boolean[4];

    /**
     * Forgets every remembered menu selection; handlePlayRelease calls it, so screens reopened
     * after a level start at their first entry.
     */
    public void clearSavedSelections() {
        if (null != savedSelections) {
            savedSelections.clear();
        }
    }

    /**
     * Stores the selected index of the current list under the current screen id. openScreen calls
     * it before switching, so it records the screen being left. Nothing is stored when there is no
     * list or no selection (-1).
     */
    public void saveSelection() {
        int i;
        if (screenManager == null || screenManager.getMenu() == null)
            return;
        i = screenManager.getMenu().getSelectedIndex();
        if (i == -1)
            return;
        savedSelections.put(String.valueOf(screenManager.getScreenId()), String.valueOf(i));
    }

    /**
     * Returns the remembered index for the current screen id. If nothing is stored, the lookup
     * gives null, Integer.parseInt throws, and the result is 0, so new screens select their first
     * entry.
     */
    public int getSavedSelection() {
        if (screenManager == null || screenManager.getMenu() == null)
            return 0;
        String str = (String) savedSelections.get(String.valueOf(screenManager.getScreenId()));
        int i;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    /**
     * Builds screen screenId: it remembers the old selection, clears the handler, sets the new
     * screen id, fills the list and soft keys per screen, then restores that screen's remembered
     * selection. Screens 10, 17, 18, 20 and 24 instead switch to state 2 with soft keys off, so
     * paint and keyPressed route them to the custom draw and key methods. It always returns 0.
     */
    private int openScreen(int screenId) {
        // saveSelection must run before setScreenId, while the id still names the screen being
        // left.
        saveSelection();
        screenManager.reset();
        screenManager.setScreenId(screenId);
        LayerList list = screenManager.getMenu();
        switch (screenId) {

        // Main menu: one entry per icon, stacked from y 55 with a step equal to the height of
        // image 99.
        case 0: {
            Sound.hudVisible = false;
            list.setIntAttr(6, 1);
            list.setIntAttr(14, 1);

            int itemOffset = GameCanvas.getScreenHeight();

            list.setExtAttr(12, 1);
            list.setExtAttr(13, 1);

            int startY = 55;
            // Image 99 must already be loaded; loadResources queues it.
            int gap = GameCanvas.getImage(99).getHeight();

            list.setIntAttr(2, startY);
            list.setIntAttr(4, itemOffset);

            // Entry i sits at 55 + i * gap; with a 40-pixel image, entry 3 sits at y 175.
            for (int i = 0; i < menuIconIds.length; i++) {
                LayerItem item = new LayerItem(list, -1, menuIconIds[i], menuCommands[i]);
                item.setOwnAttr(7, startY + i * gap);
                list.addItem(item);
            }

            screenManager.setSlot(0, 0, -1, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        // Scrolling text screens. The region runs from 20 pixels above the bottom of the top frame
        // image 61 down to 20 pixels below the top of the bottom frame image 62. For example, with
        // 60 and 50 pixel images on a 320-pixel screen the region starts at 40 and is 250 tall.
        case 7:
        case 8:
        case 19: {
            Sound.hudVisible = false;

            list.setIntAttr(6, 1);

            int topHeight = GameCanvas.getImage(61).getHeight() - 20;
            int bottomHeight = GameCanvas.getImage(62).getHeight() - 20;

            int scrollHeight = GameCanvas.getScreenHeight() - topHeight - bottomHeight;

            list.setIntAttr(2, topHeight);
            list.setIntAttr(4, scrollHeight);

            list.setIntAttr(1, 0);
            list.setIntAttr(3, GameCanvas.getScreenWidth());

            list.setExtAttr(0, 1);
            list.setExtAttr(14, 1);

            list.setIntAttr(13, 1);

            // Screen 8 shows item kind 1, and its slot leads to screen 0. Screens 7 and 19 show
            // kind 0, and their slot leads to 0 from screen 7 or to 11 from screen 19.
            if (8 == screenId) {
                list.addItem(new LayerItem(list, 1, -1, -1));
                screenManager.setSlot(1, 0, 0, false);
            } else {
                int pos = (screenId == 7 ? 0 : 11);

                list.addItem(new LayerItem(list, 0, -1, -1));
                screenManager.setSlot(1, 0, pos, false);
            }

            screenManager.setSoftKeyActive(true);

            break;
        }
        // Dialog screens 9, 16, 21, 25, 27 and 28 share one pattern: a single item of a kind
        // specific to the screen, and two soft key slots whose third argument is the screen or
        // command taken on that side.
        case 9: {

            Sound.hudVisible = true;

            list.setExtAttr(5, 0);
            LayerItem item = new LayerItem(list, 2, -1, -1);

            list.addItem(item);

            screenManager.setSlot(1, 4, 0, false);
            screenManager.setSlot(0, 3, 28, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        // Screen 10 is drawn by drawLevelScreen and driven by handleLevelKey, which only happens
        // with soft keys off.
        case 10: {
            Sound.hudVisible = false;

            setState(2);

            screenManager.setSoftKeyActive(false);
            break;
        }
        // In-game menu: four icon entries. The first carries 1005, the command that runCommand uses
        // to resume play.
        case 11: {

            // The dark strip is built once and kept while Sound.blankImage is non-null;
            // releaseInGameMenuIcons drops it, so it is rebuilt the next time this screen opens.
            if (null == Sound.blankImage) {
                Sound.blankImage = Image.createImage(GameCanvas.getScreenWidth(), 10);
                Graphics g = Sound.blankImage.getGraphics();
                g.setColor(0);
                g.setClip(0, 0, Sound.blankImage.getWidth(), Sound.blankImage.getHeight());
                g.fillRect(0, 0, Sound.blankImage.getWidth(), Sound.blankImage.getHeight());
                Sound.blankImage = Sound.tintImage(0xBB000000, Sound.blankImage);
            }

            Sound.hudVisible = false;

            LayerItem item = new LayerItem(list, -1, 90, 1005);

            list.addItem(item);
            item = new LayerItem(list, -1, 92, 22);

            list.addItem(item);
            item = new LayerItem(list, -1, 87, 19);
            list.addItem(item);

            item = new LayerItem(list, -1, 84, 21);

            list.addItem(item);
            // The right soft key sends 1005 as well, so it resumes like the first entry.
            screenManager.setSlot(1, 0, 1005, false);
            screenManager.setSlot(0, 0, -1, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        case 16: {

            Sound.hudVisible = true;
            list.setExtAttr(5, 0);

            LayerItem item = new LayerItem(list, 5, -1, -1);

            list.addItem(item);

            screenManager.setSlot(1, 4, 25, false);
            screenManager.setSlot(0, 3, 25, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        case 17: {
            Sound.hudVisible = false;

            setState(2);

            screenManager.setSoftKeyActive(false);
            break;
        }
        case 18:
        case 20: {
            Sound.hudVisible = false;

            setState(2);

            screenManager.setSoftKeyActive(false);
            break;
        }
        case 21: {

            Sound.hudVisible = true;

            list.setExtAttr(5, 0);
            LayerItem item;
            item = new LayerItem(list, 6, -1, -1);
            list.addItem(item);
            screenManager.setSlot(1, 4, 11, false);
            screenManager.setSlot(0, 3, 0, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        // Screen 22 adds no entries; it clears the level state and returns straight to play.
        case 22: {
            Sound.clearLevelState();
            setState(3);
            resetMenu();

            break;
        }
        case 23: {

            Sound.hudVisible = false;

            list.setExtAttr(5, 0);
            LayerItem item;
            item = new LayerItem(list, 7, -1, -1);

            list.addItem(item);
            screenManager.setSoftKeyActive(true);
            break;
        }
        // Results screen: it also queues the images drawResults needs, and resetResults releases
        // the same set when the results are left.
        case 24: {
            Sound.hudVisible = false;

            setState(2);

            preloadImages();

            screenManager.setSoftKeyActive(false);
            break;
        }
        case 25: {

            Sound.hudVisible = true;

            list.setExtAttr(5, 0);

            LayerItem item = new LayerItem(list, 8, -1, -1);

            list.addItem(item);
            screenManager.setSlot(1, 4, 0, false);
            screenManager.setSlot(0, 3, 0, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        case 27: {

            Sound.hudVisible = true;

            list.setExtAttr(5, 0);
            LayerItem item;
            item = new LayerItem(list, 9, -1, -1);
            list.addItem(item);
            screenManager.setSlot(1, 4, 0, false);
            screenManager.setSlot(0, 3, 1003, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        case 28: {

            Sound.hudVisible = true;

            list.setExtAttr(5, 0);
            LayerItem item;
            item = new LayerItem(list, 10, -1, -1);
            list.addItem(item);
            // Both commands go through runCommand: 1002 releases resources and exits, and 1003
            // releases resources, opens the web page and exits.
            screenManager.setSlot(1, 12, 1002, false);
            screenManager.setSlot(0, 11, 1003, false);
            screenManager.setSoftKeyActive(true);

            break;
        }
        case 29: {
            Sound.hudVisible = true;
            screenManager.setSoftKeyActive(true);

            break;
        }
        default:
            break;
        }

        // Runs for every screen, including the custom ones, so the slots and the selection match
        // the newly set screen id.
        screenManager.refreshSlots();
        screenManager.getMenu().selectIndex(getSavedSelection());
        return 0;
    }

    /**
     * Hands input back to the game: soft keys off, pending strings cleared and input state reset.
     * Called whenever state 3 is entered.
     */
    private void resetMenu() {

        screenManager.setSoftKeyActive(false);

        GameCanvas.clearPendingStrings();

        GameCanvas.resetInput();
    }

    /**
     * Per-screen side effects of a key press while the soft key list is active. These run before
     * the key reaches screenManager.keyPressed, so resources and flags are in place before the
     * list acts on the key.
     */
    private void handleListKey(int key) {
        // The screen id as reported by GameCanvas.getGameScreen().
        switch (GameCanvas.getGameScreen().getScreenId()) {
        // Leaving the main menu on key 1, 2 or 4 drops the splash and background animations and
        // resets the level and scoreboard choice to their first column.
        case 0: {
            if ((key != 1) && (key != 2) && (key != 4))
                break;

            cachedBackground = null;
            selectedCharacter = 0;
            selectedColumn = 0;
            GameCanvas.enqueueRelease(65536, 2);
            Sound.bgImage = null;
            Sound.fgImage = null;
            GameCanvas.enqueueRelease(65536, 4);
            splashScreen = null;
            break;
        }
        // Key 1 on the in-game menu is its confirm path; the icons and the dark strip are released
        // here and reloaded by openInGameMenu the next time.
        case 11:
            if ((key == 1))
                releaseInGameMenuIcons();

            break;
        case 19:
            if (key == 2) {
                GameCanvas.enqueueRelease(327680, 64);
                GameCanvas.enqueueRelease(327680, 100);
                GameCanvas.enqueueRelease(327680, 101);
                GameCanvas.enqueueRelease(327680, 93);
                GameCanvas.enqueueRelease(327680, 104);
            }

            break;
        // Key 1 quits the level: it stops and releases the row's sound, tears down the level,
        // reloads the menu assets, restarts menu music and opens the main menu. unloadLevel runs
        // while selectedRow and selectedColumn still name the level that was loaded.
        case 21: {

            if (key == 1) {

                if (Sound.musicEnabled) {
                    try {
                        GameCanvas.stopAudio();
                        GameCanvas.releaseSound(rowMap[selectedRow]);
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Sound.clearLevelState();

                releaseInGameMenuIcons();
                unloadLevel();
                loadResources();

                if (Sound.musicEnabled) {
                    if (null == bgMusic)
                        bgMusic = new MidiPlayer("/break.mid");

                    if (null != bgMusic)
                        bgMusic.playLooped(-1);
                }
                setState(2);

                GameCanvas.enqueueAction(0);
            } else if (key == 2)
                GameCanvas.enqueueRelease(327680, 64);

            break;
        }
        // Bring optionValues[0] in line with the music flag and start music when it is on; key 1
        // then turns sound effects on and key 2 turns them off.
        case 25: {
            if (Sound.musicEnabled) {
                optionValues[0] = 1;

                if (null == bgMusic)
                    bgMusic = new MidiPlayer("/break.mid");

                if (true == Sound.musicEnabled)
                    if (null != bgMusic)
                        bgMusic.playLooped(-1);
            } else
                optionValues[0] = 0;

            if (key == 1) {
                Sound.sfxEnabled = true;
                optionValues[1] = 1;
            } else if (key == 2) {
                Sound.sfxEnabled = false;
                optionValues[1] = 0;
            }

            break;
        }
        case 27:
        case 28: {
            Sound.overlayImage = null;
            break;
        }
        // Leaving the pause screen reopens the screen recorded in keyReleased and restarts the
        // music that keyReleased closed.
        case 29: {
            GameCanvas.enqueueAction(savedCommand);
            if (Sound.musicEnabled) {
                if (null == bgMusic)
                    bgMusic = new MidiPlayer("/break.mid");

                if (null != bgMusic)
                    bgMusic.playLooped(-1);
            }
            break;
        }
        default:
            break;
        }

        // Every key still reaches the list, whatever the screen.
        screenManager.keyPressed(key);
    }

    /**
     * Key handling during play. Key 1 marks a pause request and records the pause time, which
     * resumeGame later uses to shift the level timers; every other key goes to
     * Sound.dispatchCommand.
     */
    private void handlePlayKey(int key) {

        switch (key) {
        case 1:
            gameStarted = true;
            backPressed = true;
            Sound.pauseTime = System.currentTimeMillis();
            break;
        default:
            Sound.dispatchCommand(key);
            break;
        }

    }

    /**
     * Release side while the soft key list is active; a pending resume request from Sound is
     * carried out after the list has seen the release.
     */
    private void handleListRelease() {
        screenManager.refreshSlots();
        screenManager.keyReleased();

        if (Sound.resumeRequested)
            resumeGame();

    }

    /**
     * Release side during play. After a pause request it opens in-game menu 11, forgets remembered
     * selections and pauses audio, then clears the flag so the next release goes to
     * Sound.handleKey again. It returns 0 in that case, otherwise whatever Sound returns.
     */
    private int handlePlayRelease(int key) {

        if (backPressed) {

            clearSavedSelections();
            GameCanvas.enqueueAction(11);
            GameCanvas.resetInput();
            GameCanvas.pauseAudio();
            backPressed = false;
            return 0;
        }
        return Sound.handleKey(key);
    }

    /**
     * Queues every asset the menus need and loads the saved best scores first, so the scoreboard
     * and results see stored values. The music player is created here but not started.
     */
    private void loadResources() {
        loadBestScores();
        GameCanvas.enqueueLoad(327680, 25);
        GameCanvas.enqueueLoad(327680, 26);
        GameCanvas.enqueueLoad(327680, 29);
        GameCanvas.enqueueLoad(327680, 65);
        GameCanvas.enqueueLoad(327680, 63);

        GameCanvas.enqueueLoad(65536, 2);
        GameCanvas.enqueueLoad(65536, 4);

        GameCanvas.enqueueLoad(327680, 83);
        GameCanvas.enqueueLoad(327680, 85);
        GameCanvas.enqueueLoad(327680, 86);
        GameCanvas.enqueueLoad(327680, 87);
        GameCanvas.enqueueLoad(327680, 88);
        GameCanvas.enqueueLoad(327680, 89);

        GameCanvas.enqueueLoad(327680, 91);
        GameCanvas.enqueueLoad(327680, 99);

        GameCanvas.enqueueLoad(327680, 47);
        GameCanvas.enqueueLoad(327680, 74);
        GameCanvas.enqueueLoad(327680, 14);

        GameCanvas.enqueueLoad(327680, 75);

        GameCanvas.enqueueLoad(327680, 49);
        GameCanvas.enqueueLoad(327680, 50);
        GameCanvas.enqueueLoad(327680, 51);

        GameCanvas.enqueueLoad(327680, 98);

        GameCanvas.enqueueLoad(327680, 48);
        GameCanvas.enqueueLoad(327680, 1);
        GameCanvas.enqueueLoad(327680, 96);
        GameCanvas.enqueueLoad(327680, 97);
        GameCanvas.enqueueLoad(327680, 94);
        GameCanvas.enqueueLoad(327680, 95);
        GameCanvas.enqueueLoad(327680, 55);
        GameCanvas.enqueueLoad(327680, 16);

        GameCanvas.enqueueLoad(327680, 61);

        GameCanvas.enqueueLoad(327680, 62);

        GameCanvas.enqueueLoad(327680, 64);

        // side buttons
        GameCanvas.enqueueLoad(327680, 100);
        GameCanvas.enqueueLoad(327680, 101);

        GameCanvas.enqueueLoad(327680, 102);
        GameCanvas.enqueueLoad(327680, 103);

        GameCanvas.enqueueLoad(327680, 104);
        GameCanvas.enqueueLoad(327680, 93);

        GameCanvas.enqueueLoad(327680, 66);

        GameCanvas.enqueueLoad(327680, 56);

        // Only created when absent, so a player that already exists keeps its state.
        if (null == bgMusic) {
            bgMusic = new MidiPlayer("/break.mid");
        }
    }

    /**
     * Queues the release of the menu assets, drops the images and animations held in fields, and
     * stops, closes and nulls the music player. It is called before exiting and before loading a
     * level.
     */
    private void releaseResources() {
        GameCanvas.enqueueRelease(65536, 2);
        Sound.bgImage = null;
        Sound.fgImage = null;
        GameCanvas.enqueueRelease(65536, 4);
        splashScreen = null;
        GameCanvas.enqueueRelease(327680, 25);
        GameCanvas.enqueueRelease(327680, 26);
        GameCanvas.enqueueRelease(327680, 29);

        GameCanvas.enqueueRelease(327680, 63);
        GameCanvas.enqueueRelease(327680, 65);

        GameCanvas.enqueueRelease(327680, 83);
        GameCanvas.enqueueRelease(327680, 85);
        GameCanvas.enqueueRelease(327680, 86);
        GameCanvas.enqueueRelease(327680, 87);
        GameCanvas.enqueueRelease(327680, 88);

        GameCanvas.enqueueRelease(327680, 89);

        GameCanvas.enqueueRelease(327680, 91);
        GameCanvas.enqueueRelease(327680, 99);

        GameCanvas.enqueueRelease(327680, 38);
        GameCanvas.enqueueRelease(327680, 30);
        GameCanvas.enqueueRelease(327680, 23);
        GameCanvas.enqueueRelease(327680, 24);

        GameCanvas.enqueueRelease(327680, 27);
        GameCanvas.enqueueRelease(327680, 28);
        GameCanvas.enqueueRelease(327680, 32);
        GameCanvas.enqueueRelease(327680, 35);

        GameCanvas.enqueueRelease(327680, 36);

        GameCanvas.enqueueRelease(327680, 31);
        GameCanvas.enqueueRelease(327680, 47);

        GameCanvas.enqueueRelease(327680, 74);
        GameCanvas.enqueueRelease(327680, 14);
        GameCanvas.enqueueRelease(327680, 75);

        GameCanvas.enqueueRelease(327680, 49);
        GameCanvas.enqueueRelease(327680, 50);
        GameCanvas.enqueueRelease(327680, 51);

        GameCanvas.enqueueRelease(327680, 98);

        GameCanvas.enqueueRelease(327680, 48);
        GameCanvas.enqueueRelease(327680, 1);
        GameCanvas.enqueueRelease(327680, 65);
        GameCanvas.enqueueRelease(327680, 63);

        GameCanvas.enqueueRelease(327680, 96);
        GameCanvas.enqueueRelease(327680, 97);
        GameCanvas.enqueueRelease(327680, 94);
        GameCanvas.enqueueRelease(327680, 95);
        GameCanvas.enqueueRelease(327680, 55);
        GameCanvas.enqueueRelease(327680, 16);

        GameCanvas.enqueueRelease(327680, 33);
        GameCanvas.enqueueRelease(327680, 34);
        GameCanvas.enqueueRelease(327680, 37);

        GameCanvas.enqueueRelease(327680, 61);

        GameCanvas.enqueueRelease(327680, 62);

        GameCanvas.enqueueRelease(327680, 64);

        // side buttons
        GameCanvas.enqueueRelease(327680, 100);
        GameCanvas.enqueueRelease(327680, 101);

        GameCanvas.enqueueRelease(327680, 102);
        GameCanvas.enqueueRelease(327680, 103);

        GameCanvas.enqueueRelease(327680, 104);
        GameCanvas.enqueueRelease(327680, 93);

        GameCanvas.enqueueRelease(327680, 66);
        GameCanvas.enqueueRelease(327680, 82);

        GameCanvas.enqueueRelease(327680, 56);

        cachedBackground = null;

        // The player is closed as well as stopped, so later code must create a new one instead of
        // reusing it.
        if (null != bgMusic) {
            bgMusic.stopPlaying();
            bgMusic.close();
            bgMusic = null;
            System.gc();
        }
    }

    /**
     * Command 1004: opens in-game menu 11 in state 2 and queues the four icons its entries use,
     * the same ones releaseInGameMenuIcons releases.
     */
    private void openInGameMenu() {
        setState(2);
        GameCanvas.enqueueAction(11);
        GameCanvas.enqueueLoad(327680, 90);
        GameCanvas.enqueueLoad(327680, 87);
        GameCanvas.enqueueLoad(327680, 92);
        GameCanvas.enqueueLoad(327680, 84);
    }

    /**
     * Queues the release of the in-game menu icons and drops the dark strip, so openScreen
     * rebuilds it next time.
     */
    private void releaseInGameMenuIcons() {
        GameCanvas.enqueueRelease(327680, 92);
        GameCanvas.enqueueRelease(327680, 84);
        GameCanvas.enqueueRelease(327680, 90);
        GameCanvas.enqueueRelease(327680, 87);
        Sound.blankImage = null;
    }

    // Loads resources for a level
    private void loadLevel() {
        // Entering state 3 first means that later key presses and paints go to gameplay. The level
        // id and the row id come from selectedRow and selectedColumn, and Sound.initLevel runs
        // after all loads are queued.
        setState(3);
        resetMenu();
        GameCanvas.enqueueLoad(65536, 3);

        GameCanvas.enqueueLoad(65536, 0);
        GameCanvas.enqueueLoad(65536, 1);
        GameCanvas.enqueueLoad(327680, 58);
        GameCanvas.enqueueLoad(327680, 17);
        GameCanvas.enqueueLoad(327680, 18);
        GameCanvas.enqueueLoad(327680, 19);
        GameCanvas.enqueueLoad(327680, 21);

        GameCanvas.enqueueLoad(327680, 22);
        GameCanvas.enqueueLoad(327680, 20);

        GameCanvas.enqueueLoad(327680, 53);

        GameCanvas.enqueueLoad(327680, 52);
        GameCanvas.enqueueLoad(327680, 15);

        GameCanvas.enqueueLoad(327680, 76);
        GameCanvas.enqueueLoad(327680, 57);
        GameCanvas.enqueueLoad(327680, 80);
        // Flat index row * 3 + column; row 1, column 2 gives index 5 and id 23.
        GameCanvas.enqueueLoad(393216, levelIds[selectedRow * columnCount + selectedColumn]);

        GameCanvas.enqueueLoad(196608, rowMap[selectedRow]);
        Sound.initLevel(); // Initialize level
    }

    // Releases the resources loaded for a level
    private void unloadLevel() {
        // Mirrors loadLevel. The level and row ids are recomputed from selectedRow and
        // selectedColumn, so the choice must not have changed since the load, or the release would
        // hit a different id.
        GameCanvas.enqueueRelease(65536, 3);
        Sound.tiledBackground = null;
        GameCanvas.enqueueRelease(327680, 58);
        GameCanvas.enqueueRelease(327680, 17);
        GameCanvas.enqueueRelease(327680, 18);
        GameCanvas.enqueueRelease(327680, 19);
        GameCanvas.enqueueRelease(327680, 21);
        GameCanvas.enqueueRelease(327680, 22);
        GameCanvas.enqueueRelease(327680, 20);
        GameCanvas.enqueueRelease(327680, 53);
        GameCanvas.enqueueRelease(327680, 52);
        GameCanvas.enqueueRelease(327680, 15);
        GameCanvas.enqueueRelease(327680, 76);
        GameCanvas.enqueueRelease(327680, 57);
        GameCanvas.enqueueRelease(327680, 80);
        // Also releases whatever images Sound listed for this level, beyond the fixed set.
        for (int i = 0; i < Sound.levelImageIds.length; i++) {
            GameCanvas.enqueueRelease(327680, Sound.levelImageIds[i]);
        }
        GameCanvas.enqueueRelease(65536, 0);
        for (int i = 0; i < Sound.imageCache.length; i++) {
            Sound.imageCache[i] = null;
        }
        GameCanvas.enqueueRelease(65536, 1);
        if (null != Sound.spriteCache)
            for (int i = 0; i < Sound.spriteCache.length; i++) {
                Sound.spriteCache[i] = null;
            }
        GameCanvas.enqueueRelease(393216, levelIds[selectedRow * columnCount + selectedColumn]);
        GameCanvas.enqueueRelease(196608, rowMap[selectedRow]);
        Sound.releaseLevel();
        // Timers go back to zero so the next level starts fresh.
        Sound.elapsedTime = 0L;
        Sound.bonusTime = 0L;
    }

    /**
     * Releases part of the level images and empties Sound's image and sprite caches, without
     * touching the level and row ids or the timers.
     */
    public static void releaseImages() {
        Sound.resultImage = null;

        GameCanvas.enqueueRelease(327680, 18);
        GameCanvas.enqueueRelease(327680, 19);

        GameCanvas.enqueueRelease(327680, 22);
        GameCanvas.enqueueRelease(327680, 21);

        GameCanvas.enqueueRelease(327680, 20);
        GameCanvas.enqueueRelease(327680, 80);

        GameCanvas.enqueueRelease(327680, 57);

        GameCanvas.enqueueRelease(65536, 0);

        for (int i = 0; i < Sound.imageCache.length; i++) {
            Sound.imageCache[i] = null;
        }
        GameCanvas.enqueueRelease(65536, 1);

        if (null != Sound.spriteCache)
            for (int i = 0; i < Sound.spriteCache.length; i++) {
                Sound.spriteCache[i] = null;
            }
    }

    /**
     * Returns the current state value (1, 2 or 3) and changes nothing.
     */
    public int getState() {

        return state;
    }

    private void setState(int state) {
        this.state = state;

    }

    /**
     * Handles event 1 by queueing command 1000 (splash state). Event 3 depends on the state: in
     * play it requests the in-game menu through backPressed, and on menu screens it sets paused,
     * so the next keyReleased shows pause screen 29.
     */
    public void handleEvent(int event) {
        System.out.println("m_state ======== " + state);
        switch (event) {

        case 1:
            GameCanvas.enqueueAction(1000);
            break;
        case 3:
            // Events other than 1 and 3, and event 3 in state 1, do nothing.
            if (this.state == 3) {
                backPressed = true;
            } else if (state == 2) {
                this.paused = true;
                System.out.println("555555555555555555555555555555555555555555555555555555555555");

            }
            break;

        }

    }

    /**
     * Release entry point. A pending pause is handled first: the current command is remembered,
     * pause screen 29 is queued, and music is stopped and released. Then the release goes to the
     * list when soft keys are on and no back request is pending, or to handlePlayRelease during
     * play. It returns 0 except when handlePlayRelease returns otherwise.
     */
    public int keyReleased(int key) {
        if (this.paused) {
            this.paused = false;
            // Skipping 29 keeps savedCommand on the real screen when a pause arrives while the
            // pause screen is already up.
            if (29 != lastCommand)
                savedCommand = lastCommand;
            GameCanvas.enqueueAction(29);
            if (Sound.musicEnabled) {
                if (null != bgMusic) {
                    bgMusic.stopPlaying();
                    bgMusic.close();
                    bgMusic = null;
                    System.gc();
                }
            }
        }

        // backPressed takes priority over the list, so a pause request during play always reaches
        // handlePlayRelease.
        if (screenManager.isSoftKeyActive() && !backPressed) {
            handleListRelease();
        } else if (this.state == 3) {
            return handlePlayRelease(key);

        }
        return 0;
    }

    /**
     * Press entry point: the soft key list takes the key when active, otherwise the state picks the
     * splash, the custom menu screen or gameplay. pointerPressed also calls this to turn taps into
     * key codes.
     */
    public void keyPressed(int key) {
        if (screenManager.isSoftKeyActive()) {
            handleListKey(key);
        } else {
            switch (this.state) {

            case 1:
                currentScreen.setMusicState(key);
                break;
            case 2:
                handleMenuKey(key);
                break;
            case 3:
                handlePlayKey(key);
                break;
            }
        }
    }

    /**
     * Paint entry point. With type 1 it draws by state and then overlays the soft key list when
     * active; with type 2 it lets Sound paint. A non-zero result from Sound.updateScreen is
     * returned at once, skipping the overlay.
     */
    public int paint(int step, int phase) {

        Graphics g = GameCanvas.getGraphics();

        if (phase == 1) {

            switch (this.state) {

            case 1:
                if (null == currentScreen)
                    currentScreen = new SplashScreen();

                currentScreen.render(g);
                break;
            case 2:
                // The splash is dropped on entering the menu state, so a later state 1 builds a
                // new one.
                currentScreen = null;
                if (!screenManager.isSoftKeyActive())
                    drawCurrentScreen(g);
                break;
            case 3: {

                int ret = Sound.updateScreen(step);

                if (ret != 0)
                    return ret;

                break;
            }

            }

            if (screenManager.isSoftKeyActive()) {
                screenManager.paint(g);
            }
        } else if (phase == 2) {
            Sound.paintScreen(g);
        }

        return 0;
    }

    /**
     * Command entry point; lastCommand is recorded first for keyReleased. Commands below 999 are
     * screen ids for openScreen. 1000 to 1006 are actions, and any other value does nothing and
     * returns 0.
     */
    public int runCommand(int command, int progress) {
        lastCommand = command;
        if (command < 999) {
            return openScreen(command);
        }

        switch (command) {
        case 1000:
            setState(1);
            return 0;

        case 1001:
            // Command 1001 runs in two calls: index 0 initialises GameCanvas and queues the menu
            // assets, returning 1. A later index enters the menu state, starts music if enabled
            // and opens the main menu.
            if (progress == 0) {
                GameCanvas.initResources();
                loadResources();
                return 1;
            } else {

                setState(2);
                if (Sound.musicEnabled) {
                    optionValues[0] = 1;

                    if (null == bgMusic)
                        bgMusic = new MidiPlayer("/break.mid");

                    if (true == Sound.musicEnabled)
                        if (null != bgMusic)
                            bgMusic.playLooped(-1);
                } else
                    optionValues[0] = 0;

                GameCanvas.enqueueAction(0);

                return 0;
            }
        // 1002 exits after releasing resources; 1003 does the same and first opens the web page.
        case 1002:
            releaseResources();
            GameCanvas.requestExit();
            return 0;
        case 1003:
            releaseResources();
            openWebsiteAndExit();
            return 0;
        case 1004:
            openInGameMenu();
            return 0;
        // Resumes play from the in-game menu: it records the new start time, releases the menu
        // icons and opens screen 26.
        case 1005:
            gameStarted = false;
            Sound.levelStarted = true;
            Sound.startTime = System.currentTimeMillis();
            releaseInGameMenuIcons();
            GameCanvas.enqueueAction(26);
            return 0;
        // Starts the chosen level. Menu assets are released before the level's are queued, and
        // elapsedTime is set to the current time rather than 0.
        case 1006:
            releaseResources();
            loadLevel();
            Sound.elapsedTime = System.currentTimeMillis();
            Sound.bonusTime = 0l;
            return 0;
        }

        return 0;
    }

    /**
     * Asks the platform to open the web page and then destroys the MIDlet. A failure from
     * platformRequest is only printed, so the exit still happens.
     */
    public static void openWebsiteAndExit() {
        GameCanvas.requestExit();
        try {
            GameCanvas.midlet.platformRequest("http://games.example/go");
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.midlet.notifyDestroyed();
    }

    /**
     * Returns to play after a pause. Both timers are pushed forward by the time spent paused, so
     * paused time does not count; bonusTime is moved only when non-zero. For example, paused at
     * 10000 ms and resumed at 13000 ms adds 3000 to elapsedTime.
     */
    public void resumeGame() {
        Sound.resumeRequested = false;
        setState(3);
        resetMenu();
        Sound.resumeTime = System.currentTimeMillis();
        Sound.elapsedTime += (Sound.resumeTime - Sound.pauseTime);
        if (0l != Sound.bonusTime)
            Sound.bonusTime += (Sound.resumeTime - Sound.pauseTime);
        try {
            if (Sound.musicEnabled)

                GameCanvas.resumeAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Current screen id as held by the handler; the custom draw and key methods switch on it.
     */
    public int getScreenId() {
        return screenManager.getScreenId();
    }

    /**
     * Tiles image 64 across the screen, centred vertically, and scrolls it one pixel left per call
     * through the shared backgroundScrollX.
     */
    public static void drawMenuBackground(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        g.setClip(0, 0, width, height);
        Image image = GameCanvas.getImage(64);
        backgroundScrollX--;
        if (backgroundScrollX < -image.getWidth())
            backgroundScrollX = 0;

        // width / imageWidth + 2 tiles cover the screen at any offset; with a 240-pixel screen and
        // 100-pixel tiles, four tiles are drawn from x = offset.
        for (int i = 0; i < (width / image.getWidth()) + 2; i++)
            g.drawImage(image, i * image.getWidth() + backgroundScrollX, (height / 2), Graphics.VCENTER | Graphics.LEFT);

    }

    /**
     * Same drawing as drawMenuBackground and the same shared offset, so each call in a frame adds
     * one more pixel of scrolling.
     */
    public static void drawScrollingBackground(Graphics g) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        Image backgroundImage = GameCanvas.getImage(64); // Background image

        backgroundScrollX--;

        if (backgroundScrollX < -backgroundImage.getWidth())
            backgroundScrollX = 0;

        for (int i = 0; i < (screenWidth / backgroundImage.getWidth()) + 2; i++)
            g.drawImage(backgroundImage, i * backgroundImage.getWidth() + backgroundScrollX, (screenHeight / 2), Graphics.VCENTER | Graphics.LEFT);

    }

    /**
     * Key dispatch for the custom menu screens in state 2; other screen ids ignore the key.
     */
    private void handleMenuKey(int key) {
        int menuOption = getScreenId();
        switch (menuOption) {
        case 10:
            handleLevelKey(key);
            break;
        case 17:
            handleScoreKey(key);
            break;
        case 18:
        case 20:
            handleOptionKey(key);
            break;
        case 24:
            handleResultsKey(key);
            break;

        }
    }

    /**
     * Level select: it draws the scrolling background, the sliding cloth, the gauge panel with the
     * bar count of the chosen level, the frame images, the arrow buttons, the portrait of the
     * chosen column and five rows centred on the chosen one.
     */
    private void drawLevelScreen(Graphics g) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        drawScrollingBackground(g); // Scrolling background

        Image cloth = GameCanvas.getImage(63);

        // The cloth is anchored by its right edge at clothX, so it appears to enter from the
        // left.
        clothX += 2;
        if (clothX > GameCanvas.getScreenWidth())
            clothX = 0;

        g.drawImage(cloth, clothX, (screenHeight / 2), Graphics.RIGHT | Graphics.VCENTER);

        Image panel = GameCanvas.getImage(65);
        // The panel is centred 8 pixels plus half its width from the right edge; the gauge cells
        // are centred on the same x.
        int panelX = screenWidth - 8 - (panel.getWidth() / 2);

        g.drawImage(panel, panelX, (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);

        Image topFrame = GameCanvas.getImage(61);
        g.drawImage(topFrame, 0, 0, 0);

        Image bottomFrame = GameCanvas.getImage(62);

        g.drawImage(bottomFrame, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

        Image character = GameCanvas.getImage(characterIconIds[selectedColumn]);

        g.drawImage(character, menuIconX, 17, Graphics.VCENTER | Graphics.HCENTER);

        Image progress = GameCanvas.getImage(73);
        int progressY = (screenHeight / 2);

        progressY -= 10;

        // The ten cells stack upward from a base 5 cells below the point 10 pixels above centre,
        // so the stack sits roughly centred.
        progressY += 5 * (progress.getHeight() + 1);
        for (int i = 0; i < 10; i++) {
            g.drawImage(progress, panelX, progressY - (i * (progress.getHeight() + 1)), Graphics.HCENTER | Graphics.TOP);
        }

        // Bars start 2 pixels inside the left edge of a cell.
        int progressX = panelX - (progress.getWidth() / 2) + 2;

        // Bars are filled from the bottom cell up; level index 0 fills 4 of the 10 cells and index
        // 2 fills all 10.
        for (int i = 0; i < slotCounts[(selectedRow * columnCount + selectedColumn)]; i++) {
            int progressCurrentY = progressY - (i * (progress.getHeight() + 1)) + 2;

            g.setColor(0xFFFFFF);
            g.fillRect(progressX, progressCurrentY, 15, 6);
        }

        drawTopButtons(g);

        drawSideButtons(g);

        int columnOffset = 2;

        // Indices of the rows shown around the selected one, wrapping around
        for (int i = 0; i < visibleRowIds.length; i++) {

            // With selectedRow 0 the five slots show rows 6, 7, 0, 1 and 2: negative indices wrap
            // by adding 8 and indices above 7 wrap by subtracting 8.
            int idx = selectedRow - columnOffset + i;
            if (idx < 0)
                idx += iconIds.length;
            else if (idx >= iconIds.length)
                idx -= iconIds.length;

            visibleRowIds[i] = idx;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int y = 85;
        for (int i = 0; i < visibleRowIds.length; i++) {
            Image rowImage = GameCanvas.getImage(iconIds[visibleRowIds[i]]);
            // The spacing uses the height of the normal image before the centre slot swaps in its
            // alt image, so the highlight never shifts the rows.
            int rowImageHeight = rowImage.getHeight();
            if (i == visibleRowIds.length / 2)
                rowImage = GameCanvas.getImage(altIconIds[visibleRowIds[i]]);

            g.drawImage(rowImage, 2, y + (i * (rowImageHeight + 8)), Graphics.VCENTER | Graphics.LEFT);
        }

        drawNavButtons(g, true, true);

    }

    /**
     * Draws the two top arrow buttons, using the pushed image while the matching key (32 or 16) is
     * held or a tap has set the flag.
     */
    private static void drawTopButtons(Graphics g) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        Image normalImage = GameCanvas.getImage(103);
        Image pushedImage = GameCanvas.getImage(102);

        if (!GameCanvas.isKeyDown(32) && !buttonPressed[3]) {

            DrawUtil.drawRegionAligned(topRightX, 38, normalImage.getWidth(), normalImage.getHeight(), 0, 0, normalImage, g, 1, 20);

        } else
            DrawUtil.drawRegionAligned(topRightX, 38, pushedImage.getWidth(), pushedImage.getHeight(), 0, 0, pushedImage, g, 1, 20);

        g.setClip(0, 0, screenWidth, screenHeight);
        if (!GameCanvas.isKeyDown(16) && !buttonPressed[2]) {
            g.drawImage(normalImage, topLeftX, 38, Graphics.RIGHT | Graphics.TOP);

        } else
            g.drawImage(pushedImage, topLeftX, 38, Graphics.RIGHT | Graphics.TOP);

    }

    /**
     * Draws the up and down side buttons, pushed while key 64 or 128 is held or a tap flag is set.
     */
    public static void drawSideButtons(Graphics g) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();

        Image sidebtn = GameCanvas.getImage(100);
        Image btn = GameCanvas.getImage(101);

        if (!GameCanvas.isKeyDown(64) && !buttonPressed[0]) {
            g.drawImage(sidebtn, 35, 37, Graphics.BOTTOM | Graphics.HCENTER);
        } else
            g.drawImage(btn, 35, 37, Graphics.BOTTOM | Graphics.HCENTER);

        if (!GameCanvas.isKeyDown(128) && !buttonPressed[1]) {
            DrawUtil.drawRegionAligned(35, bottomY, sidebtn.getWidth(), sidebtn.getHeight(), 0, 0, sidebtn, g, 2, 17);
        } else
            DrawUtil.drawRegionAligned(35, bottomY, btn.getWidth(), btn.getHeight(), 0, 0, btn, g, 2, 17);

    }

    /**
     * Level select keys: 1, 4 and 8192 start the level through command 1006; 2 goes to the main
     * menu; 16/4096 and 32/16384 move the column; 64/1024 and 128/65536 move the row, all with
     * wrap-around.
     */
    private void handleLevelKey(int key) {
        switch (key) {
        case 1:
        case 4:
        case 8192:
            GameCanvas.enqueueAction(1006);
            break;
        case 2:
            GameCanvas.enqueueAction(0);
            break;
        case 16:
        case 4096:
            // Column 0 wraps to 2, and 2 wraps back to 0 on the way right.
            selectedColumn--;
            if (selectedColumn < 0)
                selectedColumn = (byte) (columnCount - 1);
            break;
        case 32:
        case 16384:
            selectedColumn++;
            if (selectedColumn > columnCount - 1)
                selectedColumn = 0;
            break;
        case 64:
        case 1024:
            selectedRow--;
            if (selectedRow < 0)
                selectedRow = (byte) (rowCount - 1);
            break;
        case 128:
        case 65536:
            selectedRow++;
            if (selectedRow > rowCount - 1)
                selectedRow = 0;
            break;
        }

    }

    /**
     * Draws the best-score board for one column: a row per barLevels entry with an icon frame and
     * the stored score at index row * columnCount + selectedCharacter. For example row 2 of column
     * 1 reads entry 7.
     */
    private static void drawScoreboard(Graphics g) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        g.setClip(0, 0, screenWidth, screenHeight);

        drawScrollingBackground(g); // Scrolling background

        Image panelLeft = GameCanvas.getImage(50);
        Image panelRight = GameCanvas.getImage(51);
        int positionX = 3;
        int positionY = 45;
        int bottomY = screenHeight - 50;

        g.drawImage(panelLeft, positionX, positionY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(panelRight, positionX, positionY, Graphics.TOP | Graphics.LEFT);

        g.drawImage(panelLeft, positionX, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(panelRight, positionX, bottomY, Graphics.BOTTOM | Graphics.LEFT);

        Image topFrame = GameCanvas.getImage(61);
        g.drawImage(topFrame, 0, 0, 0);

        Image bottomFrame = GameCanvas.getImage(62);

        g.drawImage(bottomFrame, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

        Image character = GameCanvas.getImage(characterIconIds[selectedCharacter]);

        g.drawImage(character, menuIconX, 17, Graphics.VCENTER | Graphics.HCENTER);

        drawTopButtons(g);

        positionY += panelLeft.getHeight() + 4;

        Image alanIcon = GameCanvas.getImage(66);
        positionX = 3;
        Image mcIcon = GameCanvas.getImage(49);
        // Image 66 holds ten frames stacked vertically, so each frame is one tenth of its height
        // and frame k starts at k times that height.
        int alanIconFrames = alanIcon.getHeight() / 10;
        Image imageNum = GameCanvas.getImage(82);
        int y = positionY;
        for (int i = 0; i < barLevels.length; i++) {

            g.setClip(0, 0, screenWidth, screenHeight);

            y = positionY + i * (mcIcon.getHeight() + 3);

            g.drawImage(mcIcon, positionX, y, Graphics.TOP | Graphics.LEFT);

            DrawUtil.drawRegionAligned(3, y + 1, alanIcon.getWidth(), alanIconFrames, 0, barLevels[i] * alanIconFrames, alanIcon, g, 0, 20);

            // Eight rows over three columns read entries 0 to 23, which covers the whole table.
            Sound.drawNumber(g, imageNum, bestScoreTable[i * columnCount + selectedCharacter], mcIcon.getWidth(), y);

        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawNavButtons(g, false, true);
    }

    /**
     * Scoreboard keys: 2 releases two of its images and returns to the main menu; 16 and 32 cycle
     * the column with wrap-around.
     */
    private void handleScoreKey(int key) {
        switch (key) {
        case 2:
            GameCanvas.enqueueRelease(327680, 51);
            GameCanvas.enqueueRelease(327680, 66);
            GameCanvas.enqueueAction(0);

            break;
        case 16:
            selectedCharacter--;
            selectedCharacter = selectedCharacter < 0 ? columnCount - 1 : selectedCharacter;
            break;
        case 32:
            selectedCharacter++;
            selectedCharacter = selectedCharacter > columnCount - 1 ? 0 : selectedCharacter;
            break;
        }
    }

    /**
     * Options screen: it draws the frame with only the right navigation button, the portrait, the
     * side buttons and a music switch whose knob sits at the left of the base image when music is
     * on and right-aligned to its right edge when off.
     */
    private static void drawOptionsScreen(Graphics g) {

        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();

        drawFrame(g, false, true);

        g.setClip(0, 0, screenWidth, screenHeight);

        Image characterImage = GameCanvas.getImage(75);

        g.drawImage(characterImage, menuIconX, 17, Graphics.VCENTER | Graphics.HCENTER);

        drawSideButtons(g);

        g.setClip(0, 0, screenWidth, screenHeight);

        GameCanvas.getImage(94);
        GameCanvas.getImage(96);

        Image radioOffImage = GameCanvas.getImage(16);
        Image radioOnImage = GameCanvas.getImage(55);

        int x = 10;
        int y = screenHeight / 2;

        Image labelImage = GameCanvas.getImage(95);

        g.drawImage(labelImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameCanvas.getImage(56), (screenWidth / 2), (screenHeight / 2) + 10, Graphics.TOP | Graphics.LEFT);

        if (Sound.musicEnabled)
            g.drawImage(radioOnImage, (screenWidth / 2), (screenHeight / 2) + 10, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(radioOffImage, (screenWidth / 2) + GameCanvas.getImage(56).getWidth(), (screenHeight / 2) + 10, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Options keys. Because selectedOption is set to 0 at the start, 16 and 32 always flip
     * optionValues[0], while 64 and 128 leave it at 1 for the flag sync below. Key 2 releases the
     * option images and leaves. Afterwards music is started or released to match
     * Sound.musicEnabled.
     */
    private void handleOptionKey(int key) {
        selectedOption = 0;
        int screenId = GameCanvas.getGameScreen().getScreenId();
        switch (key) {
        case 2:

            GameCanvas.enqueueRelease(327680, 94);
            GameCanvas.enqueueRelease(327680, 95);
            GameCanvas.enqueueRelease(327680, 96);
            GameCanvas.enqueueRelease(327680, 97);
            GameCanvas.enqueueRelease(327680, 55);
            GameCanvas.enqueueRelease(327680, 16);

            GameCanvas.enqueueRelease(327680, 56);
            GameCanvas.enqueueRelease(327680, 75);

            // Screen 18 returns to the main menu. Screen 20 goes back to state 3 and opens in-game
            // menu 11.
            if (screenId != 18)
                setState(3);
            GameCanvas.enqueueAction(screenId == 18 ? 0 : 11);

            break;
        // Values wrap between 0 and 1, so both directions toggle.
        case 16:
            optionValues[selectedOption]--;
            if (optionValues[selectedOption] < 0)
                optionValues[selectedOption] = 1;
            break;
        case 32:
            optionValues[selectedOption]++;
            if (optionValues[selectedOption] > 1)
                optionValues[selectedOption] = 0;
            break;
        case 64:
            selectedOption--;
            if (selectedOption < 0)
                selectedOption = 1;
            break;
        case 128:
            selectedOption++;
            if (selectedOption > 1)
                selectedOption = 0;
            break;
        }

        // Only navigation keys copy the option value into Sound's flags; key 2 leaves them as they
        // are.
        if (key == 16 || key == 32 || key == 64 || key == (128)) {
            if (selectedOption == 0 && optionValues[selectedOption] == 0)
                Sound.musicEnabled = false;
            else if (selectedOption == 0 && optionValues[selectedOption] == 1)
                Sound.musicEnabled = true;
            else if (selectedOption == 1 && optionValues[selectedOption] == 0)
                Sound.sfxEnabled = false;
            else if (selectedOption == 1 && optionValues[selectedOption] == 1)
                Sound.sfxEnabled = true;
        }

        // Music restarts only on screen 18, but when it is off the player is released on either
        // screen.
        if (true == Sound.musicEnabled) {
            if (null == bgMusic)
                bgMusic = new MidiPlayer("/break.mid");

            if ((screenId == 18) && (null != bgMusic))
                bgMusic.playLooped(-1);
        } else {
            if (null != bgMusic) {
                bgMusic.stopPlaying();
                bgMusic.close();
                bgMusic = null;
                System.gc();
            }
        }
    }

    /**
     * Queues the images and animations the results screen uses; resetResults releases them.
     */
    private static void preloadImages() {
        GameCanvas.enqueueLoad(327680, 61);
        GameCanvas.enqueueLoad(327680, 62);
        GameCanvas.enqueueLoad(327680, 63);
        GameCanvas.enqueueLoad(327680, 64);
        GameCanvas.enqueueLoad(327680, 67);
        GameCanvas.enqueueLoad(327680, 69);
        GameCanvas.enqueueLoad(327680, 70);
        GameCanvas.enqueueLoad(327680, 71);
        GameCanvas.enqueueLoad(327680, 72);
        GameCanvas.enqueueLoad(327680, 77);

        GameCanvas.enqueueLoad(327680, 0);
        GameCanvas.enqueueLoad(327680, 2);

        GameCanvas.enqueueLoad(327680, 7);

        GameCanvas.enqueueLoad(327680, 9);
        GameCanvas.enqueueLoad(327680, 13);

        GameCanvas.enqueueLoad(327680, 39);
        GameCanvas.enqueueLoad(327680, 43);

        GameCanvas.enqueueLoad(327680, 44);

        GameCanvas.enqueueLoad(327680, 40);

        GameCanvas.enqueueLoad(327680, 10);
        GameCanvas.enqueueLoad(327680, 11);
        GameCanvas.enqueueLoad(327680, 12);
        GameCanvas.enqueueLoad(327680, 8);

        GameCanvas.enqueueLoad(327680, 42);
        GameCanvas.enqueueLoad(327680, 41);
        GameCanvas.enqueueLoad(327680, 45);
        GameCanvas.enqueueLoad(327680, 46);

        GameCanvas.enqueueLoad(65536, 5);
        GameCanvas.enqueueLoad(65536, 6);
    }

    /**
     * Releases the results assets, drops the two result animations and the result image, and puts
     * the slide animation back to its start: all rows off-screen, one row visible and the title at
     * the right edge.
     */
    private static void resetResults() {
        GameCanvas.enqueueRelease(327680, 61);
        GameCanvas.enqueueRelease(327680, 62);

        GameCanvas.enqueueRelease(327680, 64);
        GameCanvas.enqueueRelease(327680, 67);
        GameCanvas.enqueueRelease(327680, 68);
        GameCanvas.enqueueRelease(327680, 69);
        GameCanvas.enqueueRelease(327680, 70);
        GameCanvas.enqueueRelease(327680, 71);
        GameCanvas.enqueueRelease(327680, 72);

        GameCanvas.enqueueRelease(327680, 77);

        GameCanvas.enqueueRelease(327680, 0);
        GameCanvas.enqueueRelease(327680, 2);

        GameCanvas.enqueueRelease(327680, 7);

        GameCanvas.enqueueRelease(327680, 9);
        GameCanvas.enqueueRelease(327680, 13);

        GameCanvas.enqueueRelease(327680, 39);
        GameCanvas.enqueueRelease(327680, 43);

        GameCanvas.enqueueRelease(327680, 44);
        GameCanvas.enqueueRelease(327680, 40);

        GameCanvas.enqueueRelease(327680, 10);
        GameCanvas.enqueueRelease(327680, 11);
        GameCanvas.enqueueRelease(327680, 12);
        GameCanvas.enqueueRelease(327680, 8);

        GameCanvas.enqueueRelease(327680, 42);
        GameCanvas.enqueueRelease(327680, 41);
        GameCanvas.enqueueRelease(327680, 45);
        GameCanvas.enqueueRelease(327680, 46);

        GameCanvas.enqueueRelease(65536, 5);
        titleText = null;
        GameCanvas.enqueueRelease(65536, 6);
        nameText = null;
        Sound.resultImage = null;

        // Reset positions
        for (int i = 0; i < rowSlideOffsets.length; i++)

            rowSlideOffsets[i] = offscreenX;

        visibleRows = 1;

        titleX = GameCanvas.getScreenWidth();
    }

    /**
     * Results screen. Each frame advances the slide-in of the current row, updates the stored best
     * for the level when beaten, draws the visible rows (five part scores and a total), and once
     * the last row has settled slides in the rank image with its animation.
     */
    private static void drawResults(Graphics g) {

        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();

        drawFrame(g, true, false);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Character image
        Image characterImage = GameCanvas.getImage(characterIconIds[selectedColumn]);

        g.drawImage(characterImage, menuIconX, 17, Graphics.VCENTER | Graphics.HCENTER);

        g.setClip(0, 0, screenWidth, screenHeight);

        int positionY = GameCanvas.getImage(61).getHeight() - 20;

        int scoreSectionX = 3;
        Image scoreSection = GameCanvas.getImage(10);

        g.drawImage(scoreSection, scoreSectionX, positionY, Graphics.TOP | Graphics.LEFT);

        g.drawImage(GameCanvas.getImage(bulletIconIds[selectedRow]), scoreSectionX, positionY + 3, Graphics.TOP | Graphics.LEFT);

        // Row order: base score, four bonus scores, then the total from Sound.getScore().
        int[] scores = new int[] { Sound.baseScore, Sound.bonusScores[0], Sound.bonusScores[1], Sound.bonusScores[2], Sound.bonusScores[3], Sound.getScore() };

        // Rows slide in one after another
        if (rowSlideOffsets[visibleRows - 1] >= 0) {
            // A row that has reached or passed 0 is snapped to 0 and the next row starts; the
            // count stops at 6.
            rowSlideOffsets[visibleRows - 1] = 0;
            visibleRows = visibleRows + 1;
            if (visibleRows >= 6)
                visibleRows = 6;
        } else {
            // A row moves 30 pixels every third frame: from -80 it goes to -50, -20 and 10, then
            // is snapped to 0, about ten frames per row.
            if (tickCounter > 1) {
                rowSlideOffsets[visibleRows - 1] += 30;
                tickCounter = 0;
            } else
                tickCounter++;
        }

        Image scoreBoxImage1 = GameCanvas.getImage(78);

        // The table changes here in memory only; handleResultsKey writes it out when the results
        // are left.
        if (Sound.getScore() > bestScoreTable[selectedRow * columnCount + selectedColumn]) {
            bestScoreTable[selectedRow * columnCount + selectedColumn] = Sound.getScore();
            newBestScore = true;
        }

        Image imgBg = GameCanvas.getImage(12);
        Image imgFont = GameCanvas.getImage(81);
        Image newBestScoreImageFont = GameCanvas.getImage(79);

        positionY += scoreSection.getHeight() + 5;

        for (int i = 0; i < visibleRows; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Row 5 is the total: it has its own background and icon, and the number drawn below
            // them uses the highlight font and the name animation only when this result set a new
            // best.
            if (i == 5) {
                g.drawImage(GameCanvas.getImage(11), scoreSectionX - 1 + rowSlideOffsets[i], positionY + (i * (imgBg.getHeight() + 5)), Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.getImage(71), scoreSectionX + 2 + rowSlideOffsets[i], positionY + 3 + (i * (imgBg.getHeight() + 5)), Graphics.TOP | Graphics.LEFT);
                if (newBestScore) {
                    Sound.drawNumber(g, newBestScoreImageFont, scores[i], screenWidth / 2 + rowSlideOffsets[i], positionY + 3 + 2 + (i * (imgBg.getHeight() + 5)) + GameCanvas.getImage(11).getHeight() + 2);

                    if (null == nameText) {
                        nameText = new FrameAnimator(GameCanvas.getAnim(6));

                        nameText.setSequence(0, true);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    nameText.draw(g, scoreSectionX - 1 + GameCanvas.getImage(11).getWidth() - 7, positionY + (i * (imgBg.getHeight() + 5)) + GameCanvas.getImage(11).getHeight() / 2);
                } else {
                    Sound.drawNumber(g, scoreBoxImage1, scores[i], screenWidth / 2 + rowSlideOffsets[i] + 0, positionY + 3 + 2 + (i * (imgBg.getHeight() + 5)) + GameCanvas.getImage(11).getHeight() + 2);

                }
            } else {
                g.drawImage(imgBg, scoreSectionX - 1 + rowSlideOffsets[i], positionY + (i * (imgBg.getHeight() + 5)), Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.getImage(smallIconIds[i]), scoreSectionX + 2 + rowSlideOffsets[i], positionY + 3 + (i * (imgBg.getHeight() + 5)), Graphics.TOP | Graphics.LEFT);

                Sound.drawNumber(g, imgFont, scores[i], screenWidth / 2 + rowSlideOffsets[i], positionY + 3 + 2 + (i * (imgBg.getHeight() + 5)));
            }
        }

        // Display title
        if (rowSlideOffsets[rowSlideOffsets.length - 1] == 0) {
            // The title moves 10 pixels left per frame and stops at three quarters of the screen
            // width; on a 240-pixel screen it stops at 180 after six frames.
            titleX -= 10;
            if (titleX <= screenWidth - screenWidth / 4)
                titleX = screenWidth - screenWidth / 4;

            int ratingImage = Sound.getRank();
            Image scoreImage = GameCanvas.getImage(rankIconIds[ratingImage]);
            g.setClip(0, 0, screenWidth, screenHeight);

            g.drawImage(scoreImage, titleX, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

            if (null == titleText) {
                titleText = new FrameAnimator(GameCanvas.getAnim(5));
                titleText.setSequence(0, true);
            }
            titleText.draw(g, titleX, screenHeight / 2);
        }
    }

    /**
     * Only key 1 leaves the results. It saves the best scores, tears down the level while the row
     * and column still name it, resets the results, reloads the menu assets, opens level select
     * and restarts music.
     */
    private void handleResultsKey(int key) {
        switch (key) {
        case 1:
            saveBestScores();
            newBestScore = false;
            Sound.clearLevelState();
            // unloadLevel must come before anything that changes selectedRow or selectedColumn.
            unloadLevel();
            resetResults();
            loadResources();
            GameCanvas.enqueueAction(10);
            if (Sound.musicEnabled) {
                if (null == bgMusic)
                    bgMusic = new MidiPlayer("/break.mid");

                if (null != bgMusic)
                    bgMusic.playLooped(-1);
            }
            break;
        }

    }

    // Writes the best score table to the record store
    private static void saveBestScores() {
        try {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            DataOutputStream streamWrite = new DataOutputStream(ostream);

            // Writes the 24 entries as 4-byte big-endian ints, 96 bytes in all, in table order.
            for (int i = 0; i < bestScoreTable.length; i++) {
                streamWrite.writeInt(bestScoreTable[i]);
            }

            byte[] data = ostream.toByteArray();
            // The whole table replaces the stored record; loadBestScores reads it back in the same
            // order.
            ImageLoader.saveRecord("My_fileName", data);
            streamWrite.close();
            ostream.close();
            data = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Reads the best score table from the record store, if present
    private static void loadBestScores() {
        // Without a stored record the table keeps its current values. A record shorter than 96
        // bytes makes readInt throw EOFException, an IOException, which is printed; the entries
        // read before the end stay overwritten.
        try {
            byte[] data = ImageLoader.loadRecord("My_fileName");
            if (null == data)
                return;

            ByteArrayInputStream istream = new ByteArrayInputStream(data);
            DataInputStream streamRead = new DataInputStream(istream);

            for (int i = 0; i < bestScoreTable.length; i++) {
                bestScoreTable[i] = streamRead.readInt();
            }

            streamRead.close();
            istream.close();
            data = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the screen to black and plays animation 4 at the first anchor Sound provides,
     * creating the animator on first use; releaseResources and the main menu exit path drop it.
     */
    public static void drawSplash(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (null == splashScreen) {
            splashScreen = new FrameAnimator(GameCanvas.getAnim(4));
            splashScreen.setSequence(0, true);
        }
        if (null != splashScreen)
            splashScreen.draw(g, Sound.anchors[0].getX(), Sound.anchors[0].getY());

    }

    /**
     * Common frame for the custom screens: a solid fill, the scrolling background, the top and
     * bottom frame images, then the chosen bottom-corner buttons.
     */
    public static void drawFrame(Graphics g, boolean leftBtnLine, boolean rightBtnLine) {

        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        g.setColor(0x24273B);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        g.setClip(0, 0, width, height);

        drawScrollingBackground(g);

        g.drawImage(GameCanvas.getImage(61), 0, 0, 0);

        g.drawImage(GameCanvas.getImage(62), 0, height, Graphics.LEFT | Graphics.BOTTOM);

        drawNavButtons(g, leftBtnLine, rightBtnLine);
    }

    /**
     * Left button at the bottom-left corner and right button at the bottom-right, each 2 pixels in
     * from the edge.
     */
    public static void drawNavButtons(Graphics g, boolean left, boolean right) {
        if (left)
            g.drawImage(GameCanvas.getImage(104), 2, GameCanvas.getScreenHeight(), Graphics.BOTTOM | Graphics.LEFT);
        if (right)
            g.drawImage(GameCanvas.getImage(93), GameCanvas.getScreenWidth() - 2, GameCanvas.getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Paint dispatch for the custom menu screens, by the same screen ids as handleMenuKey.
     */
    private void drawCurrentScreen(Graphics g) {
        int screenId = getScreenId();
        switch (screenId) {
        case 10:
            drawLevelScreen(g);
            break;
        case 17:
            drawScoreboard(g);
            break;
        case 18:
        case 20:
            drawOptionsScreen(g);
            break;
        case 24:
            drawResults(g);
            break;

        }

    }

    /**
     * Touch entry point. A tap is turned into the key code that screen already handles and is fed
     * through keyPressed. On arrow screens it also sets the pushed flag for drawing. Option screens
     * set the music flag directly, the pause screen resumes on any tap, and other screens hit-test
     * the main menu buttons.
     */
    public void pointerPressed(int x, int y, int screenId) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        int w = 100, h = 60;
        switch (screenId) {
        case 7:
        case 8:
        case 10:
        case 17:
            // Boxes are tested in order up, down, top-left, top-right, each 100 by 60, and the
            // first hit wins; the keys sent are 64, 128, 16 and 32, the same codes the arrow keys
            // use.
            if (GameCanvas.inRect(x, y, -15, -23, w, h))
            {
                buttonPressed[0] = true;
                keyPressed(64);

            } else if (GameCanvas.inRect(x, y, -15, bottomY, w, h)) {
                buttonPressed[1] = true;
                keyPressed(128);

            } else if (GameCanvas.inRect(x, y, topLeftX - 100, 38, w, h)) {
                buttonPressed[2] = true;
                keyPressed(16);

            } else if (GameCanvas.inRect(x, y, topRightX - 30, 38, w, h)) {
                buttonPressed[3] = true;
                keyPressed(32);

            }
            break;

        case 18:
        case 20:

            int w1 = GameCanvas.getImage(95).getWidth();
            int h1 = GameCanvas.getImage(95).getHeight();
            int w2 = GameCanvas.getImage(55).getWidth();
            int h2 = GameCanvas.getImage(55).getHeight();

            // A tap on the left part of the switch turns music on; a tap on its right end, one
            // knob width wide, turns it off.
            if (GameCanvas.inRect(x, y, width / 2, (height / 2) + 10, w2, h2)) {
                Sound.musicEnabled = true;

            } else if (GameCanvas.inRect(x, y, (width / 2) + GameCanvas.getImage(56).getWidth() - w2, (height / 2) + 10, w2, h2)) {
                Sound.musicEnabled = false;
            }

            if (true == Sound.musicEnabled) {
                if (null == bgMusic)
                    bgMusic = new MidiPlayer("/break.mid");

                if ((screenId == 18) && (null != bgMusic))
                    bgMusic.playLooped(-1);
            } else {
                if (null != bgMusic) {
                    bgMusic.stopPlaying();
                    bgMusic.close();
                    bgMusic = null;
                    System.gc();
                }
            }

            break;
        // Any tap on the pause screen sends key 4.
        case 29:
            keyPressed(4);
            break;
        default:

            // Buttons are 238 by 47 and centred horizontally. The first tap on a button selects
            // it, and a tap on the already selected button sends key 1 to confirm.
            int w3 = 238, h3 = 47;
            LayerList list = screenManager.getMenu();
            if (null != buttonYs)
                for (int i = 0; i < buttonYs.length; i++) {
                    if (GameCanvas.inRect(x, y, (width - w3) / 2, buttonYs[i], w3, h3)) {
                        if (list.isSelected(i)) {
                            keyPressed(1);
                        } else {
                            list.selectIndex(i);
                        }
                    }
                }
        }
    }

    /**
     * Clears all four tap flags so the arrow buttons draw unpushed again; the touch coordinates
     * are not used.
     */
    public static void clearButtonPressed(int x, int y) {
        for (int i = 0; i < buttonPressed.length; i++)
            buttonPressed[i] = false;
    }

}
