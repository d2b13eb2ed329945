/*
 * Keeps one level's play state in static fields and also implements the Painter callbacks for the
 * soft-key lists. refresh copies MusicData's chart and sizes noteStates to match, so it must run
 * before play: the frame code and the key code index both arrays by the same group and lane.
 * updateScreen runs once per frame. It judges notes that were not hit in time, ends the level, and
 * paints through drawLevel. dispatchCommand judges key presses against the same song clock,
 * elapsedTime. Play counts as paused while pauseTime is greater than resumeTime, and the countdown
 * runs while levelStarted is true. drawBack resets buttonCount, and each drawItemBox call then
 * records a button's top in GameController.buttonYs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a level and paints the soft-key lists. GameCanvas creates the one instance as the Painter
 * that LayerList draws through; the level (chart, judgement, scores, timers) is static, driven by
 * GameController in state 3. A chart is groups of five ints: the time in ms from the song's start,
 * then 1 for an arrow in the up, left, down and right lanes.
 */
public class Sound implements Painter {

    /**
     * When false, the first play frame does not start the song, but song time still runs from the
     * clock.
     */
    public static boolean musicEnabled = false;
    /**
     * Turns the 100 ms vibration on each missed note on or off.
     */
    public static boolean sfxEnabled = true;
    /**
     * Draws the black soft-key bar and the dialog panels; GameController sets it per screen.
     */
    public static boolean hudVisible = false;

    /**
     * Main-menu background animations over animation 2, sequences 0 and 1.
     */
    public static FrameAnimator bgImage = null;
    /**
     * Sequence 1 of the same animation, drawn at (20, 30) inside the list's clip.
     */
    public static FrameAnimator fgImage = null;
    /**
     * Image 54, loaded on first use and drawn centred in the item area on screens 27 and 28.
     */
    public static Image overlayImage = null;
    /**
     * Dark strip tiled over play while the in-game menu is up.
     */
    public static Image blankImage = null;

    /**
     * Built once, on the first play frame, by tiling image 58 to the screen size, and reused after
     * that.
     */
    public static Image tiledBackground = null;
    /**
     * Image 80, which holds three stacked frames; judgement picks the frame.
     */
    public static Image resultImage = null;
    /**
     * Arrow images per lane: up, left, down, right.
     */
    public static Image[] imageCache = new Image[4];
    /**
     * Hit effects per lane (0-3), the dancer (4) and the stage animation (5).
     */
    public static FrameAnimator[] spriteCache = new FrameAnimator[6];
    /**
     * Image ids that initLevel queues for the level; releaseLevel empties the array.
     */
    public static int[] levelImageIds = new int[0];

    /**
     * Wall-clock ms at which song time is zero. Song time is now minus this value, or pauseTime
     * minus this value while paused.
     */
    public static long elapsedTime = 0L;
    /**
     * Wall-clock ms at which the current bonus period began, or 0 when there is none; every
     * twentieth hit in a combo sets it.
     */
    public static long bonusTime = 0L;
    /**
     * Play counts as paused only while pauseTime is greater than resumeTime, so both at 0 after a
     * reset means not paused.
     */
    public static long pauseTime = 0L;
    public static long resumeTime = 0L;
    /**
     * Start of the resume countdown; levelStarted stays true until 3000 ms after this.
     */
    public static long startTime = 0L;
    /**
     * True while the resume countdown runs; no notes are judged and lane presses are ignored.
     */
    public static boolean levelStarted = false;
    /**
     * Set when the countdown finishes; this class does not read it back.
     */
    public static boolean resumeRequested = false;
    /**
     * Set once song time passes songDuration; the level ends closingLength ms later.
     */
    public static boolean levelClosing = false;

    /**
     * 100 per Perfect and 50 per Good; the bonuses are kept apart in bonusScores.
     */
    public static int baseScore = 0;
    /**
     * Perfect bonus, combo bonus, bonus-time points, full-combo bonus and one spare.
     */
    public static int[] bonusScores = new int[5];

    /**
     * Row of the receptors, and also where a note is drawn at exactly its own time.
     */
    private static final int receptorY = 70;
    /**
     * anchors[0]: where animation 4 plays on the main menu.
     */
    public static Anchor[] anchors = new Anchor[] { new Anchor(GameCanvas.getScreenWidth() / 2, 60) };
    /**
     * Receptor centres: [1] up, [2] left, [3] down, [4] right.
     */
    public static Anchor[] hotspots = new Anchor[] { new Anchor(GameCanvas.getScreenWidth() / 2, receptorY), new Anchor(145, receptorY),
            new Anchor(45, receptorY), new Anchor(95, receptorY), new Anchor(195, receptorY) };

    /**
     * Key bits of the lanes, in chart order.
     */
    private static final int[] laneKeys = new int[] { 64, 16, 128, 32 };
    /**
     * A press within 150 ms of a note's time can hit it. An open note more than 150 ms in the past
     * counts as missed.
     */
    private static final int hitWindow = 150;
    /**
     * A hit within 60 ms is a Perfect; any other hit inside hitWindow is a Good.
     */
    private static final int perfectWindow = 60;
    private static final int bonusLength = 5000;
    /**
     * Time after songDuration before endLevel is called.
     */
    private static final int closingLength = 2000;

    /**
     * Holds only whole groups of five ints.
     */
    private static int[] chart = new int[0];
    private static int songDuration = 0;
    /**
     * Scroll speed used by drawLevel; refresh falls back to 120 when MusicData gives 0 or less.
     */
    private static int songTempo = 120;
    /**
     * Per group and lane: 0 open, else the judgement plus one (1 Perfect, 2 Good, 3 Miss).
     */
    private static byte[] noteStates = new byte[0];
    /**
     * Count of lane flags equal to 1 in the chart. When it is 0, getRank returns 0 and no
     * full-combo bonus is given.
     */
    private static int noteCount = 0;
    private static int perfects = 0;
    private static int goods = 0;
    private static int misses = 0;
    private static int combo = 0;
    /**
     * -1 when nothing is shown, else 0 Perfect, 1 Good or 2 Miss; it doubles as the frame index
     * into resultImage.
     */
    private static int judgement = -1;
    private static long judgementTime = 0L;
    /**
     * Set by clearLevelState; the next updateScreen clears it, resets elapsedTime and starts the
     * song.
     */
    private static boolean songStartPending = false;
    /**
     * Set by endLevel; it stops judging in updateScreen and presses in dispatchCommand.
     */
    private static boolean levelEnded = false;
    /**
     * Set by a judged press in that lane and cleared by handleKey once the key is up; a set lane
     * draws its lit arrow.
     */
    private static boolean[] lanePressed = new boolean[4];
    /**
     * Cycles from 0 to 20, one step per loading paint.
     */
    private static int loadingFrame = 0;
    /**
     * Buttons drawn so far in this paint of the list; each one's top goes to buttonYs.
     */
    private static int buttonCount = 0;

    /**
     * Copies the chart MusicData has just parsed; MusicData drops its groups afterwards.
     */
    public static void refresh() {
        MusicData data = MusicData.getInstance();
        int[] groups = data.getGroups();
        // Drops a trailing partial group: 12 ints become 10, which is two groups. A null array
        // gives an empty chart.
        chart = new int[groups == null ? 0 : groups.length - groups.length % 5];
        if (groups != null)
            System.arraycopy(groups, 0, chart, 0, chart.length);
        songDuration = data.getDuration();
        songTempo = data.getTempo() > 0 ? data.getTempo() : 120;
        // Four states per group, one per lane: 3 groups give 12 bytes.
        noteStates = new byte[chart.length / 5 * 4];
        noteCount = 0;
        // State index i maps to group i / 4 and lane i % 4, so its flag is chart[group * 5 + 1 +
        // lane]. For example, i = 6 is group 1, lane 2, which is chart[8].
        for (int i = 0; i < noteStates.length; i++)
            if (chart[i / 4 * 5 + 1 + i % 4] == 1)
                noteCount++;
    }

    /**
     * Queues the level's own images after the fixed level loads and resets the level.
     */
    public static void initLevel() {
        // Resets first, so the new level starts with no score, open notes and a pending song
        // start.
        clearLevelState();
        levelImageIds = new int[] { GameController.characterIconIds[GameController.selectedColumn] };
        for (int i = 0; i < levelImageIds.length; i++)
            GameCanvas.enqueueLoad(327680, levelImageIds[i]);
        GameController.levelEndedOnHide = false;
    }

    /**
     * Puts the level back to its start; the song starts again on the next play frame.
     */
    public static void clearLevelState() {
        baseScore = 0;
        for (int i = 0; i < bonusScores.length; i++)
            bonusScores[i] = 0;
        // Only clears the states; their count stays as refresh set it.
        for (int i = 0; i < noteStates.length; i++)
            noteStates[i] = 0;
        for (int i = 0; i < lanePressed.length; i++)
            lanePressed[i] = false;
        perfects = 0;
        goods = 0;
        misses = 0;
        combo = 0;
        judgement = -1;
        elapsedTime = System.currentTimeMillis();
        pauseTime = 0L;
        resumeTime = 0L;
        bonusTime = 0L;
        startTime = 0L;
        levelStarted = false;
        resumeRequested = false;
        levelClosing = false;
        levelEnded = false;
        // The song clock is set again on the first play frame, so time spent loading after this
        // reset does not count as song time.
        songStartPending = true;
    }

    /**
     * One play frame: starts the song on the first frame, judges late notes, runs the resume
     * countdown and the closing phase, then paints the level.
     */
    public static int updateScreen(int step) {
        // Read once, so judging, ending and painting in this frame all use the same time.
        long now = System.currentTimeMillis();
        if (songStartPending) {
            songStartPending = false;
            elapsedTime = now;
            if (musicEnabled) {
                try {
                    // The song comes from rowMap for the chosen row. A failure is only logged, and
                    // play goes on without audio.
                    GameCanvas.playSound(GameController.rowMap[GameController.selectedRow], 1);
                } catch (Exception e) {
                    DebugLog.logError(e, "song");
                }
            }
        }
        boolean paused = pauseTime > resumeTime;
        // While paused, t stays at the pause point. For example, elapsedTime 1000 and pauseTime
        // 10900 give t = 9900 whatever the current time is.
        int t = (int) ((paused ? pauseTime : now) - elapsedTime);
        if (levelStarted) {
            // Once 3000 ms of countdown have passed, play resumes on the next frame; no notes are
            // judged during the countdown frames.
            if (now - startTime >= 3000) {
                levelStarted = false;
                resumeRequested = true;
            }
        } else if (!paused && !levelEnded) {
            for (int i = 0; i < noteStates.length; i++) {
                // A note at 10000 ms that is still open becomes a Miss at t = 10151; at t = 10150
                // it can still be hit.
                if (noteStates[i] == 0 && chart[i / 4 * 5 + 1 + i % 4] == 1 && t - chart[i / 4 * 5] > hitWindow) {
                    noteStates[i] = 3;
                    misses++;
                    combo = 0;
                    judge(2, now);
                    if (sfxEnabled)
                        GameCanvas.vibrate(100);
                }
            }
            // A bonus period lasts 5000 ms from its start and is then cleared.
            if (bonusTime != 0L && now - bonusTime >= bonusLength)
                bonusTime = 0L;
            if (t > songDuration)
                levelClosing = true;
            // Ends 2000 ms after songDuration and returns without painting this frame.
            if (levelClosing && t >= songDuration + closingLength) {
                endLevel();
                return 0;
            }
        }
        drawLevel(GameCanvas.getGraphics(), t, now);
        return 0;
    }

    /**
     * Keeps the shown result and its time so that drawLevel displays it for 600 ms.
     */
    private static void judge(int result, long now) {
        judgement = result;
        judgementTime = now;
    }

    /**
     * A press in play: the nearest open note in that lane within 150 ms is hit.
     */
    public static void dispatchCommand(int key) {
        // Maps the key bit to a lane; any other key leaves the lane at -1.
        int lane = -1;
        for (int i = 0; i < laneKeys.length; i++)
            if (laneKeys[i] == key)
                lane = i;
        // Ignored without lighting the lane when the key is not a lane key, or when play is
        // paused, counting down, closing or ended.
        if (lane == -1 || pauseTime > resumeTime || levelStarted || levelClosing || levelEnded)
            return;
        lanePressed[lane] = true;
        long now = System.currentTimeMillis();
        int t = (int) (now - elapsedTime);
        int best = -1;
        // Starts at 151, so only notes within 150 ms can be chosen.
        int bestDistance = hitWindow + 1;
        // Scans every group. The strict comparison keeps the earlier group on a tie. For example,
        // at t = 10040, notes at 10000 and 10100 are 40 and 60 ms away, so 10000 is chosen and
        // judged Perfect.
        for (int group = 0; group < chart.length / 5; group++) {
            int distance = Math.abs(chart[group * 5] - t);
            if (chart[group * 5 + 1 + lane] == 1 && noteStates[group * 4 + lane] == 0 && distance < bestDistance) {
                best = group;
                bestDistance = distance;
            }
        }
        // With no open note in reach, the press only lights the lane: no judgement is made and the
        // combo is kept.
        if (best == -1)
            return;
        int points;
        if (bestDistance <= perfectWindow) {
            noteStates[best * 4 + lane] = 1;
            perfects++;
            points = 100;
            // Each Perfect adds 20 to the perfect bonus on top of its 100.
            bonusScores[0] += 20;
            judge(0, now);
        } else {
            noteStates[best * 4 + lane] = 2;
            goods++;
            points = 50;
            judge(1, now);
        }
        baseScore += points;
        // During a bonus period, a hit's points are counted a second time in bonus slot 2.
        if (bonusTime != 0L && now - bonusTime < bonusLength)
            bonusScores[2] += points;
        combo++;
        // From the tenth hit in a row onward, each hit adds 10 to the combo bonus.
        if (combo >= 10)
            bonusScores[1] += 10;
        // Hits 20, 40, 60 and so on in a combo start a new bonus period, or restart the current
        // one.
        if (combo % 20 == 0)
            bonusTime = now;
        // The lane's hit effect is made from animation 0 on first use and restarted at every hit.
        if (spriteCache[lane] == null)
            spriteCache[lane] = new FrameAnimator(GameCanvas.getAnim(0));
        spriteCache[lane].setSequence(0, true);
    }

    /**
     * Release side: a lane whose key is up loses its pressed look.
     */
    public static int handleKey(int key) {
        // Ignores its argument and checks every lit lane against the current key state.
        for (int i = 0; i < laneKeys.length; i++)
            if (lanePressed[i] && !GameCanvas.isKeyDown(laneKeys[i]))
                lanePressed[i] = false;
        return 0;
    }

    public static int getScore() {
        // Base score plus all five bonus slots.
        int score = baseScore;
        for (int i = 0; i < bonusScores.length; i++)
            score += bonusScores[i];
        return score;
    }

    /**
     * 0 to 5 by accuracy (2 x perfects + goods) / (2 x notes).
     */
    public static int getRank() {
        if (noteCount == 0)
            return 0;
        // Scaled by 100 so it can be compared with whole percentages of total without division.
        // For example, 10 notes with 8 Perfects and 2 Goods give 1800 against 85 x 20 = 1700, so
        // the rank is 4.
        int hits = (2 * perfects + goods) * 100;
        int total = 2 * noteCount;
        if (hits >= 95 * total)
            return 5;
        if (hits >= 85 * total)
            return 4;
        if (hits >= 70 * total)
            return 3;
        if (hits >= 50 * total)
            return 2;
        if (hits >= 30 * total)
            return 1;
        return 0;
    }

    /**
     * Ends the level: stops the song, gives the full-combo bonus and opens the results.
     */
    public static void endLevel() {
        levelClosing = false;
        levelEnded = true;
        GameCanvas.stopAudio();
        // Assigned rather than added, so ending twice still gives 1000.
        if (misses == 0 && noteCount > 0)
            bonusScores[3] = 1000;
        GameController.releaseImages();
        // Action 24 opens the results screen.
        GameCanvas.enqueueAction(24);
    }

    public static void releaseLevel() {
        // With an empty chart, later frames draw no notes and judge nothing.
        chart = new int[0];
        noteStates = new byte[0];
        noteCount = 0;
        songDuration = 0;
        levelImageIds = new int[0];
    }

    private static void drawLevel(Graphics g, int t, long now) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        g.setClip(0, 0, width, height);
        if (null == tiledBackground) {
            Image tile = GameCanvas.getImage(58);
            tiledBackground = Image.createImage(width, height);
            Graphics tg = tiledBackground.getGraphics();
            // Tiles from the top-left corner; tiles in the last row and column may run past the
            // image edge.
            for (int x = 0; x < width; x += tile.getWidth())
                for (int y = 0; y < height; y += tile.getHeight())
                    tg.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(tiledBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Stage animation in slot 5 from animation 3, and the dancer in slot 4 from animation 1.
        drawAnimation(g, 5, 3, width / 2, height / 2);
        drawAnimation(g, 4, 1, width / 2, height - 60);
        // Clip set back to the full screen after the animations have drawn.
        g.setClip(0, 0, width, height);
        g.drawImage(GameCanvas.getImage(GameController.characterIconIds[GameController.selectedColumn]), GameController.menuIconX, 17,
                Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(GameCanvas.getImage(17), width / 2, receptorY, Graphics.VCENTER | Graphics.HCENTER);
        for (int lane = 0; lane < 4; lane++) {
            if (null == imageCache[lane])
                imageCache[lane] = GameCanvas.getImage(18 + lane);
            int x = hotspots[lane + 1].getX();
            // Every lane draws receptor image 22, and a lit lane draws its arrow on top.
            g.drawImage(GameCanvas.getImage(22), x, receptorY, Graphics.VCENTER | Graphics.HCENTER);
            if (lanePressed[lane])
                g.drawImage(imageCache[lane], x, receptorY, Graphics.VCENTER | Graphics.HCENTER);
        }
        // A beat, 60000 / tempo ms, spans 60 pixels.
        for (int group = 0; group < chart.length / 5; group++) {
            // For example, at tempo 120 a note 500 ms ahead is drawn at 70 + 500 x 120 / 1000 =
            // 130, so notes rise toward the receptors as t grows.
            int y = receptorY + (chart[group * 5] - t) * songTempo / 1000;
            // Stops at the first group drawn more than 30 px below the screen.
            if (y > height + 30)
                break;
            for (int lane = 0; lane < 4; lane++)
                if (y > -30 && chart[group * 5 + 1 + lane] == 1 && noteStates[group * 4 + lane] == 0)
                    g.drawImage(imageCache[lane], hotspots[lane + 1].getX(), y, Graphics.VCENTER | Graphics.HCENTER);
        }
        for (int lane = 0; lane < 4; lane++) {
            if (null != spriteCache[lane]) {
                spriteCache[lane].draw(g, hotspots[lane + 1].getX(), receptorY);
                g.setClip(0, 0, width, height);
            }
        }
        if (judgement >= 0 && now - judgementTime < 600) {
            if (null == resultImage)
                resultImage = GameCanvas.getImage(80);
            // Each of the three stacked frames is one third of the image height; judgement x frame
            // selects the row.
            int frame = resultImage.getHeight() / 3;
            DrawUtil.drawRegionAligned(width / 2, 150, resultImage.getWidth(), frame, 0, judgement * frame, resultImage, g, 0, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, width, height);
        }
        Image panel = GameCanvas.getImage(15);
        g.drawImage(panel, 2, 2, Graphics.TOP | Graphics.LEFT);
        Image scoreFont = GameCanvas.getImage(52);
        // Right-aligned 4 px inside the panel's right edge and centred vertically in it.
        drawNumber(g, scoreFont, getScore(), panel.getWidth() - 4, 2 + (panel.getHeight() - scoreFont.getHeight()) / 2);
        Image bigFont = GameCanvas.getImage(53);
        if (combo > 1)
            drawNumber(g, bigFont, combo, width / 2 + digits(combo) * bigFont.getWidth() / 20, 180);
        if (bonusTime != 0L)
            g.drawImage(GameCanvas.getImage(57), width / 2, 120, Graphics.VCENTER | Graphics.HCENTER);
        Image progress = GameCanvas.getImage(76);
        int progressX = (width - progress.getWidth()) / 2;
        // Bar width follows song progress. For example, t = 30000 of 60000 on a 100 px bar shows
        // 50 px. The width is clamped to 0..100 and is 0 when there is no duration.
        int shown = songDuration > 0 ? Math.min(progress.getWidth(), Math.max(0, t) * progress.getWidth() / songDuration) : 0;
        g.setClip(progressX, height - 12, shown, progress.getHeight());
        g.drawImage(progress, progressX, height - 12, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
        if (levelStarted) {
            // Shows 3, 2 and then 1 across the 3000 ms. The lower bound of 1 keeps 0 from ever
            // being drawn.
            int count = 3 - (int) ((now - startTime) / 1000);
            drawNumber(g, bigFont, Math.max(1, count), width / 2 + bigFont.getWidth() / 20, height / 2);
        }
    }

    private static void drawAnimation(Graphics g, int slot, int anim, int x, int y) {
        // The slot's animator is made on first use and set to sequence 0; later frames only draw
        // it.
        if (null == spriteCache[slot]) {
            spriteCache[slot] = new FrameAnimator(GameCanvas.getAnim(anim));
            spriteCache[slot].setSequence(0, true);
        }
        spriteCache[slot].draw(g, x, y);
    }

    private static int digits(int value) {
        // Counts decimal digits, with 0 giving 1; for example, 120 gives 3.
        int count = 1;
        while (value >= 10) {
            value /= 10;
            count++;
        }
        return count;
    }

    /**
     * Draws value with a font image of ten equal glyphs 0-9; the digits end at x, top at y.
     */
    public static void drawNumber(Graphics g, Image font, int value, int x, int y) {
        int glyphWidth = font.getWidth() / 10;
        // The caller's clip is saved and restored after the glyphs are drawn.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // Draws right to left, and the do-while draws 0 as one glyph. For example, 2200 ending at
        // x = 40 with 8 px glyphs puts 0, 0, 2, 2 at x 32, 24, 16 and 8.
        do {
            x -= glyphWidth;
            DrawUtil.drawTransformedRegion(x, y, glyphWidth, font.getHeight(), (value % 10) * glyphWidth, 0, font, g, 0);
            value /= 10;
        } while (value > 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The loading frame, painted by a second thread while resources load.
     */
    public static void paintScreen(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        // Each paint moves the bar on one step; after frame 20 it wraps to an empty bar.
        loadingFrame = (loadingFrame + 1) % 21;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(20, height / 2 - 5, width - 41, 10);
        // Fill width is proportional to the frame: on a 240 px screen, frame 10 fills 196 x 10 /
        // 20 = 98 px.
        g.fillRect(22, height / 2 - 3, (width - 44) * loadingFrame / 20, 7);
    }

    /**
     * A new image of src's pixels with the alpha of argb.
     */
    public static Image tintImage(int argb, Image src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (argb & 0xFF000000);
        return Image.createRGBImage(pixels, width, height, true);
    }

    public void drawBack(Graphics g, int x, int y, int w, int h, int style) {
        // Reset at each list paint, so drawItemBox numbers this paint's buttons from 0.
        buttonCount = 0;
        int screen = GameCanvas.getGameScreen().getScreenId();
        // Screen 0 is the main menu: splash, menu background and its two animations.
        if (screen == 0) {
            GameController.drawSplash(g);
            GameController.drawMenuBackground(g);
            if (null == bgImage) {
                bgImage = new FrameAnimator(GameCanvas.getAnim(2));
                bgImage.setSequence(0, true);
            }
            if (null == fgImage) {
                fgImage = new FrameAnimator(GameCanvas.getAnim(2));
                fgImage.setSequence(1, true);
            }
            bgImage.draw(g, GameCanvas.getScreenWidth() / 2, 30);
            // The foreground animation is limited to the list's area.
            g.setClip(x, y, w, h);
            fgImage.draw(g, 20, 30);
        } else if (null != blankImage) {
            for (int row = y; row < y + h; row += blankImage.getHeight())
                g.drawImage(blankImage, x, row, Graphics.TOP | Graphics.LEFT);
        } else if (screen != 26) {
            // the resume countdown shows play, not a frame
            GameController.drawFrame(g, false, false);
        }
    }

    public void drawHeader(Graphics g, int x, int y, int w, int h, int style) {
        // The header is drawn the same way as the body.
        drawBody(g, x, y, w, h, style);
    }

    public void drawBody(Graphics g, int x, int y, int w, int h, int style) {
        if (!hudVisible)
            return;
        // A panel inset 4 px. The outline's w - 9 by h - 9 size covers the same pixels as the
        // fill's edges.
        g.setColor(0x1C2A4C);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 4, y + 4, w - 9, h - 9);
    }

    public void drawItemArea(Graphics g, int x, int y, int w, int h, int style) {
        int screen = GameCanvas.getGameScreen().getScreenId();
        if (screen == 27 || screen == 28) {
            if (null == overlayImage)
                overlayImage = GameCanvas.getImage(54);
            g.drawImage(overlayImage, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void drawScrollIndicator(Graphics g, int x, int y, int slot, int style) {
        int centre = GameCanvas.getScreenWidth() / 2;
        g.setColor(0xFFFFFF);
        // Slot 4 draws an up triangle and slot 5 a down triangle, both centred on the screen;
        // other slots draw nothing.
        if (slot == 4)
            g.fillTriangle(centre, y, centre - 6, y + 7, centre + 6, y + 7);
        else if (slot == 5)
            g.fillTriangle(centre, y + 7, centre - 6, y, centre + 6, y);
    }

    public void drawItemBox(Graphics g, int x, int y, int w, int h, boolean selected, int style) {
        Image button = GameCanvas.getImage(99);
        int buttonX = x + (w - button.getWidth()) / 2;
        int buttonY = y + (h - button.getHeight()) / 2;
        g.drawImage(button, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
        // Records the tops of as many buttons as buttonYs can hold; any further buttons are drawn
        // but not recorded.
        if (buttonCount < GameController.buttonYs.length)
            GameController.buttonYs[buttonCount++] = buttonY;
        if (selected)
            g.drawImage(GameCanvas.getImage(98), buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return 8;
    }

    public int getHeight() {
        return 18;
    }

    /**
     * Soft-key label slot (0 left, 1 right): the text's first line, in its bottom corner.
     */
    public void drawText(Graphics g, int slot, String text) {
        // Only the part before the first '|' is drawn.
        int end = text.indexOf('|');
        if (end >= 0)
            text = text.substring(0, end);
        g.setFont(GameCanvas.getFont());
        g.setColor(0xFFFFFF);
        int y = GameCanvas.getScreenHeight() - 1;
        if (slot == 0)
            g.drawString(text, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        else
            g.drawString(text, GameCanvas.getScreenWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
