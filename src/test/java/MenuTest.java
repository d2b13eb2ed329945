/*
 * Runs all menu tests in one emulator. Before the first screen is shown, a score record of 24 ints
 * is stored, entry i holding i x 100. Tests drive the game with keys and taps, read GameController
 * and Sound fields by reflection, and render the game screen's draw methods into off-screen 240 x
 * 320 images to check pixels. Each test starts on the main menu; after a failure,
 * backToTheMainMenu returns there.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu screens, one emulator for the class; each test starts and ends on the main menu.
 */
public class MenuTest extends RunningGame {

    @BeforeClass
    public static void startWithStoredScores() throws Exception {
        launch();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24 ints make the 96-byte record, so best[23] reads 2300.
        for (int i = 0; i < 24; i++)
            out.writeInt(i * 100);
        RecordStore store = RecordStore.openRecordStore("My_fileName", true);
        store.addRecord(bytes.toByteArray(), 0, 96);
        store.closeRecordStore();
        // The left soft key at start answers yes to music, as startAnswersMusicOn checks.
        press(LEFT_SOFT);
        waitFor(() -> state() == 2 && screen() == 0, 20000);
        idle();
    }

    /** A failed test leaves its screen: go back so the next one starts on the main menu. */
    @After
    public void backToTheMainMenu() throws Exception {
        for (int i = 0; i < 3 && screen() != 0; i++)
            press(RIGHT_SOFT);
    }

    static Image render(String method) throws Exception {
        Image image = Image.createImage(240, 320);
        // Calls the named draw method of the game screen on an off-screen image, so its pixels can
        // be read.
        call(get("GameCanvas", "gameScreen"), method, image.getGraphics());
        return image;
    }

    @Test
    public void startAnswersMusicOnAndEndsOnTheMainMenu() throws Exception {
        assertTrue((Boolean) get("Sound", "musicEnabled"));
        assertEquals(1, ((byte[]) get("GameController", "optionValues"))[0]);
        assertNull(get("SplashScreen", "images"));
        assertEquals(0, screen());
    }

    @Test
    public void mainMenuMovesTheSelectionAndOpensTheFocusedEntry() throws Exception {
        open(0);
        assertEquals(10, screen());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
        press(DOWN);
        assertEquals(1, selected());
        press(UP);
        press(UP);
        assertEquals("up from the first entry wraps to the last", 6, selected());
        press(RIGHT_SOFT);
        assertEquals("the right soft key does nothing on the main menu", 0, screen());
        press(DOWN);
        assertEquals(0, selected());
    }

    @Test
    public void helpScrollsAndReturns() throws Exception {
        open(3);
        assertEquals(7, screen());
        assertEquals(0, number(menu(), "scrollOffset"));
        press(DOWN);
        press(DOWN);
        assertEquals(28, number(menu(), "scrollOffset"));
        press(UP);
        assertEquals(14, number(menu(), "scrollOffset"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
        open(4);
        assertEquals(8, screen());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void levelSelectWrapsRowsAndColumnsAndTheGaugeFollows() throws Exception {
        open(0);
        assertEquals(10, screen());
        press(UP);
        assertEquals(7, number("GameController", "selectedRow"));
        press(DOWN);
        press(DOWN);
        assertEquals(1, number("GameController", "selectedRow"));
        press(LEFT);
        assertEquals(2, number("GameController", "selectedColumn"));
        assertEquals(10, gaugeBars(render("drawLevelScreen")));
        press(RIGHT);
        assertEquals(0, number("GameController", "selectedColumn"));
        assertEquals(3, gaugeBars(render("drawLevelScreen")));
        press(UP);
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    /** White bars in the gauge column, counted from the bottom cell up. */
    static int gaugeBars(Image screen) {
        int[] column = new int[320];
        // Reads one pixel column at x = 240 - 8 - 15 - 9 + 2 + 7 = 217, from top to bottom.
        screen.getRGB(column, 0, 1, 240 - 8 - 15 - 9 + 2 + 7, 0, 1, 320);
        int bars = 0;
        for (int y = 1; y < 320; y++)
            if ((column[y] & 0xFFFFFF) == 0xFFFFFF && (column[y - 1] & 0xFFFFFF) != 0xFFFFFF)
                bars++;
        return bars;
    }

    @Test
    public void scoreboardShowsStoredBestScoresAndCyclesColumns() throws Exception {
        open(1);
        assertEquals(17, screen());
        int[] best = (int[]) get("GameController", "bestScoreTable");
        assertEquals(2300, best[23]);
        press(LEFT);
        assertEquals(2, number("GameController", "selectedCharacter"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, number("GameController", "selectedCharacter"));
        // row 7 of column 1 is entry 22: its digits stand left of the row icon's right edge
        Image shown = render("drawScoreboard");
        Image expected = Image.createImage(40, 14);
        expected.getGraphics().fillRect(0, 0, 40, 14);
        // Draws 2200, the score of entry 22, ending at x = 40 on a white image, in the same font
        // the scoreboard uses.
        call("Sound", "drawNumber", expected.getGraphics(), call("GameCanvas", "getImage", 82), 2200, 40, 0);
        // 45 + 20 + 4 + 7 x 25 = 244.
        int rowY = 45 + 20 + 4 + 7 * (22 + 3);
        assertTrue(sameRgb(shown, 150 - 32, rowY, expected, 8, 0, 32, 14));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    static boolean sameRgb(Image a, int ax, int ay, Image b, int bx, int by, int w, int h) {
        int[] left = new int[w * h];
        int[] right = new int[w * h];
        a.getRGB(left, 0, w, ax, ay, w, h);
        b.getRGB(right, 0, w, bx, by, w, h);
        for (int i = 0; i < left.length; i++)
            if ((right[i] & 0xFFFFFF) == 0xFFFFFF && (left[i] & 0xFFFFFF) != 0xFFFFFF)
                return false;
        return true;
    }

    @Test
    public void optionsToggleMusicByKeysAndByTaps() throws Exception {
        open(2);
        assertEquals(18, screen());
        press(RIGHT);
        assertFalse((Boolean) get("Sound", "musicEnabled"));
        assertNull(get("GameController", "bgMusic"));
        press(LEFT);
        assertTrue((Boolean) get("Sound", "musicEnabled"));
        // Taps at x = 168 and then x = 130 on row 175 switch music off and back on.
        tap(120 + 60 - 12, 175);
        assertFalse((Boolean) get("Sound", "musicEnabled"));
        tap(130, 175);
        assertTrue((Boolean) get("Sound", "musicEnabled"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void exitAndMoreGamesDialogsReturnOnTheRightSoftKey() throws Exception {
        open(6);
        assertEquals(9, screen());
        assertTrue((Boolean) get("Sound", "hudVisible"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
        open(5);
        assertEquals(27, screen());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void hiddenInAMenuShowsThePauseScreenUntilAKeyOrTap() throws Exception {
        open(3);
        call(canvas, "hideNotify");
        Thread.sleep(200);
        call(canvas, "showNotify");
        waitFor(() -> screen() == 29, 5000);
        idle();
        press(FIRE);
        assertEquals(7, screen());
        call(midlet, "pauseApp");
        Thread.sleep(200);
        call(midlet, "startApp");
        waitFor(() -> screen() == 29, 5000);
        idle();
        tap(120, 160);
        assertEquals(7, screen());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void tapsOnAMainMenuButtonSelectThenOpenIt() throws Exception {
        int[] tops = (int[]) get("GameController", "buttonYs");
        select(0);
        for (int entry : new int[] { 2, 6 }) {
            // A tap 14 px below a button's top lands inside the 29 px button. The first tap
            // selects the entry, and a second tap on the selected button opens it.
            tap(120, tops[entry] + 14);
            assertEquals(entry, selected());
            tap(120, tops[entry] + 14);
            assertEquals(entry == 2 ? 18 : 9, screen());
            press(RIGHT_SOFT);
        }
        assertEquals(0, screen());
    }

    @Test
    public void loadingFrameAdvancesItsBar() throws Exception {
        Image frame = Image.createImage(240, 320);
        Graphics g = frame.getGraphics();
        int[] first = new int[200];
        int[] second = new int[200];
        call("Sound", "paintScreen", g);
        // Samples 200 px of row 160, from x = 22, inside the loading bar.
        frame.getRGB(first, 0, 200, 22, 160, 200, 1);
        call("Sound", "paintScreen", g);
        frame.getRGB(second, 0, 200, 22, 160, 200, 1);
        // Each paint moves the frame on one step, so the lit count changes.
        assertNotEquals(lit(first), lit(second));
    }

    static int lit(int[] row) {
        int count = 0;
        for (int pixel : row)
            if ((pixel & 0xFFFFFF) != 0)
                count++;
        return count;
    }

    @Test
    public void resourceContainersDecode() throws Exception {
        for (int i = 0; i < 13; i++)
            assertTrue(((String) call("GameCanvas", "getString", i)).length() > 0);
        assertEquals("是", call("GameCanvas", "getString", 3));
        assertEquals("", call("GameCanvas", "getString", 13));
        Image button = (Image) call("GameCanvas", "getImage", 99);
        assertEquals(220, button.getWidth());
        assertEquals(29, button.getHeight());
        // The two bytes read as one big-endian unsigned value, 0x80 then 0x01, giving 0x8001.
        assertEquals(0x8001, call("ImageLoader", "readShort", new ByteArrayInputStream(new byte[] { (byte) 0x80, 1 })));
    }

    @Test
    public void aSpritePieceWithImageMinusOneIsSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("a6.png");
        out.writeShort(1);
        out.write(new byte[] { 0, 0, 0, 0, 0, 4, 0, 4 });
        out.writeShort(1);
        out.writeByte(2);
        for (int value : new int[] { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0 })
            out.writeShort(value);
        out.write(new byte[16]);
        out.writeShort(0);
        Object frames = type("FrameSet").newInstance();
        call(frames, "load", new ByteArrayInputStream(bytes.toByteArray()));
        Image image = Image.createImage(8, 8);
        call(frames, "paint", image.getGraphics(), 2, 2, false, false, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals(0xFFE000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void richTextBreaksAtBarsAndWrapsLongLines() throws Exception {
        Object text = type("RichText").newInstance();
        call(text, "setText", "ab|cd|ef");
        // Each '|' starts a new line, so three parts give three lines at width 200.
        call(text, "layout", 200);
        assertEquals(3, number(text, "lineCount"));
        call(text, "setText", "一二三四五六七八九十一二三四五六七八九十");
        // A long run with no bars wraps to stay narrower than 100 px.
        int widest = (Integer) call(text, "layout", 100);
        assertTrue(widest < 100);
        assertTrue(number(text, "lineCount") > 1);
        call(text, "setText", "<c 0xFF0000>ab</c><c 0x00FF00>cd</c>");
        call(text, "setText", "<c 0x0000FF>ab</c>cd");
        assertEquals(0, call(text, "segmentColorIndex", 1));
        assertEquals(-1, call(text, "segmentColorIndex", 2));
    }
}
