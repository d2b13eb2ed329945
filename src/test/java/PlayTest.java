/*
 * Drives the game's play state through the running emulator and checks hit timing, scoring, ranks,
 * chart loading, the path to results and the saved best score. Most tests build a binary chart
 * with chart(), restart the running level on it with load(), then move the song clock with
 * setSongTime() and send keys straight to Sound.dispatchCommand, so they need not wait in real
 * time. The @Before hook first returns the game to play, so a test may leave it on results. Each
 * chart group is five ints: a time in milliseconds, then four lane flags.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a level, through the running game. Rule tests load their own chart into the running
 * level through MusicData and set the song time through Sound.elapsedTime.
 */
public class PlayTest extends RunningGame {
    static final int UP_KEY = 64, LEFT_KEY = 16;

    @BeforeClass
    public static void startMusicOn() throws Exception {
        start(true);
    }

    @Before
    public void playing() throws Exception {
        ensurePlaying();
    }

    /** Leaves the results if they are up and starts the level chosen on level select. */
    static void ensurePlaying() throws Exception {
        // A test may end in play, on results or on the main menu; each branch moves one step
        // nearer level select, and startLevel asserts that it got there.
        if (state() == 3)
            return;
        if (screen() == 24)
            press(LEFT_SOFT);
        if (screen() == 0)
            open(0);
        startLevel();
    }

    /** From level select, the easiest level: row 3, column 0. */
    static void startLevel() throws Exception {
        assertEquals(10, screen());
        // Row and column are moved one key at a time and read again after each press, so each loop
        // stops as soon as the selection matches.
        while (number("GameController", "selectedRow") != 3)
            press(DOWN);
        while (number("GameController", "selectedColumn") != 0)
            press(LEFT);
        press(LEFT_SOFT);
        // Waits up to 10 s for both play state and a started song, so song-time reads made right
        // after this refer to a running song.
        waitFor(() -> state() == 3 && !(Boolean) get("Sound", "songStartPending"), 10000);
    }

    static int songTime() throws Exception {
        // Sound.elapsedTime holds the wall-clock time at which the song began, so song time is now
        // minus that; a start 10250 ms ago reads as 10250.
        return (int) (System.currentTimeMillis() - (Long) get("Sound", "elapsedTime"));
    }

    /**
     * Moves the song start back instead of waiting: t = 10000 stores now - 10000, so songTime()
     * then reads about 10000.
     */
    static void setSongTime(int t) throws Exception {
        set("Sound", "elapsedTime", System.currentTimeMillis() - t);
    }

    /**
     * As the assertions use it: [0] 20 per perfect, [1] the combo bonus, [2] the bonus-time bonus,
     * [3] the full-combo bonus.
     */
    static int[] bonus() throws Exception {
        return (int[]) get("Sound", "bonusScores");
    }

    /**
     * Writes the layout MusicData.loadBinary reads: three UTF strings, a duration in milliseconds,
     * a fixed int, a short group count, then the raw ints. The count is written as given, so it
     * can disagree with the ints that follow, as the cut-chart and empty-chart tests need.
     */
    static byte[] chart(int duration, int groupCount, int... groups) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("test");
        out.writeUTF("test");
        out.writeUTF("test");
        out.writeInt(duration);
        out.writeInt(120);
        out.writeShort(groupCount);
        for (int value : groups)
            out.writeInt(value);
        return bytes.toByteArray();
    }

    /** The running level restarted on the given chart bytes. */
    static void load(byte[] chart) throws Exception {
        call("MusicData", "loadBinary", (Object) chart);
        // The chart is loaded before the level state is cleared, so the restart begins on the new
        // chart; the wait then covers the song start that the restart makes pending.
        call("Sound", "clearLevelState");
        waitFor(() -> !(Boolean) get("Sound", "songStartPending"), 5000);
    }

    /** Up notes every 500 ms from 10 s on. */
    static void upNotes(int count) throws Exception {
        // Only the time and the first lane flag of each group are set, so count = 3 gives notes at
        // 10000, 10500 and 11000 with the other lanes 0.
        int[] groups = new int[count * 5];
        for (int i = 0; i < count; i++) {
            groups[i * 5] = 10000 + i * 500;
            groups[i * 5 + 1] = 1;
        }
        // The 60 s duration leaves the song running well past the last note for every count used
        // here; 25 notes end at 22000.
        load(chart(60000, count, groups));
    }

    /**
     * Sets the clock to the exact hit time, then gives the key straight to Sound, so the hit is
     * judged against t with no canvas delay.
     */
    static void hitAt(int t, int key) throws Exception {
        setSongTime(t);
        call("Sound", "dispatchCommand", key);
    }

    static void waitFrames() throws Exception {
        // Gives the game loop time to run frames that act on a changed clock, such as counting a
        // missed note or ending bonus time.
        Thread.sleep(150);
    }

    /** Waits for the results screen. */
    static void endLevel() throws Exception {
        // Waits up to 10 s for results, then for the game to settle so the next key press is
        // taken.
        waitFor(() -> screen() == 24, 10000);
        idle();
    }

    @Test
    public void aLevelPlayedOnTimeEndsAllPerfectAndItsBestScoreIsKept() throws Exception {
        // Earlier tests may have loaded their own charts, so the level is left and started again
        // on its real chart.
        quitToLevelSelect();
        startLevel();
        int[] notes = (int[]) get("Sound", "chart");
        int[] keys = { UP, LEFT, DOWN, RIGHT };
        int count = 0;
        for (int group = 0; group < notes.length / 5; group++) {
            // Keys go 30 ms before each group time, inside the early margin that
            // hitWindowsWrongLaneAndMisses shows still counts as perfect (55 ms).
            while (songTime() < notes[group * 5] - 30)
                Thread.sleep(1);
            for (int lane = 0; lane < 4; lane++)
                if (notes[group * 5 + 1 + lane] == 1) {
                    call(canvas, "keyPressed", keys[lane]);
                    count++;
                }
            // The keys are held 70 ms and all four are released, so no key is still down when the
            // next group comes.
            Thread.sleep(70);
            for (int lane = 0; lane < 4; lane++)
                call(canvas, "keyReleased", keys[lane]);
        }
        endLevel();
        assertEquals(count, number("Sound", "perfects"));
        assertEquals(100 * count, number("Sound", "baseScore"));
        assertEquals(20 * count, bonus()[0]);
        // Combo bonus is 10 per hit from the tenth on; 25 hits give 10 × 16 = 160.
        assertEquals(10 * (count - 9), bonus()[1]);
        assertEquals(1000, bonus()[3]);
        // bonus time starts at each 20th hit and doubles the hits in the next 5 s
        int doubled = 0;
        // Indices 19, 39, 59 … are the 20th, 40th, 60th hits; with notes every 500 ms, the nine
        // notes after index 19 lie within 5 s of it, giving 900.
        for (int hit = 19; hit < count; hit += 20)
            for (int later = hit + 1; later < count && notes[later * 5] - notes[hit * 5] < 5000; later++)
                doubled += 100;
        assertEquals(doubled, bonus()[2]);
        assertEquals(5, call("Sound", "getRank"));
        int score = (Integer) call("Sound", "getScore");
        press(LEFT_SOFT);
        assertEquals(10, screen());
        // The store opens with create false, so the test fails if nothing was saved; the record's
        // tenth int is the score kept for this level.
        RecordStore store = RecordStore.openRecordStore("My_fileName", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skip(9 * 4);
        assertEquals(score, in.readInt());
        // Back to the main menu and through entry 1 to a table whose index 9 must hold the same
        // score.
        press(RIGHT_SOFT);
        open(1);
        assertEquals(17, screen());
        assertEquals(score, ((int[]) get("GameController", "bestScoreTable"))[9]);
        press(RIGHT_SOFT);
    }

    /** Through the in-game menu's quit, back to level select. */
    static void quitToLevelSelect() throws Exception {
        // Starts in play: LEFT_SOFT opens the in-game menu (11), index 3 is chosen, and two more
        // LEFT_SOFT presses pass screen 21 to the main menu before entry 0 opens level select.
        press(LEFT_SOFT);
        assertEquals(11, screen());
        while ((Integer) call(menu(), "getSelectedIndex") != 3)
            press(DOWN);
        press(LEFT_SOFT);
        assertEquals(21, screen());
        press(LEFT_SOFT);
        assertEquals(0, screen());
        open(0);
    }

    @Test
    public void tapsOnTheReceptorsHitLikeKeys() throws Exception {
        int[] groups = new int[4 * 5];
        for (int lane = 0; lane < 4; lane++) {
            // One note per lane, a second apart, so each tap can reach only the note in its own
            // lane.
            groups[lane * 5] = 10000 + lane * 1000;
            groups[lane * 5 + 1 + lane] = 1;
        }
        load(chart(60000, 4, groups));
        Object[] hotspots = (Object[]) get("Sound", "hotspots");
        for (int lane = 0; lane < 4; lane++) {
            setSongTime(10000 + lane * 1000 - 20);
            // Lane hotspots start at index 1 of the hotspots array.
            Object spot = hotspots[lane + 1];
            tap((Integer) call(spot, "getX"), (Integer) call(spot, "getY"));
            // Either judgement is accepted, since the tap's delivery time adds to the 20 ms early
            // offset.
            assertEquals(lane + 1, number("Sound", "perfects") + number("Sound", "goods"));
        }
        assertEquals(0, number("Sound", "misses"));
    }

    @Test
    public void hitWindowsWrongLaneAndMisses() throws Exception {
        upNotes(4);
        // 55 ms early still counts as perfect and 65 ms late only as good; a perfect adds 100 and
        // a good 50 to the base score, hence 150, and only the perfect adds 20 to bonus[0].
        hitAt(10000 - 55, UP_KEY);
        assertEquals(1, number("Sound", "perfects"));
        hitAt(10500 + 65, UP_KEY);
        assertEquals(1, number("Sound", "goods"));
        assertEquals(150, number("Sound", "baseScore"));
        assertEquals(20, bonus()[0]);
        // 155 ms early is out of reach of the 11000 note, and a key in a lane with no note there
        // costs nothing either; both leave the combo at 2. Then 140 ms late still counts as good.
        hitAt(11000 - 155, UP_KEY);
        hitAt(11000, LEFT_KEY);
        assertEquals("no note in reach, no penalty", 2, number("Sound", "combo"));
        hitAt(11000 + 140, UP_KEY);
        assertEquals(2, number("Sound", "goods"));
        // 200 ms past the last note with no hit, the frame loop counts a miss, resets the combo
        // and adds nothing to the base score (100 + 50 + 50).
        setSongTime(11500 + 200);
        waitFrames();
        assertEquals(1, number("Sound", "misses"));
        assertEquals(0, number("Sound", "combo"));
        assertEquals(200, number("Sound", "baseScore"));
    }

    @Test
    public void comboBonusAndBonusTime() throws Exception {
        upNotes(25);
        for (int i = 0; i < 25; i++) {
            // Notes are every 500 ms from 10000, so hit i lands exactly on note i.
            hitAt(10000 + i * 500, UP_KEY);
            // Bonus time has not begun after the 19th hit; it starts on the 20th.
            if (i == 18)
                assertEquals(0L, get("Sound", "bonusTime"));
        }
        // 25 hits earn combo bonus for hits 10 to 25, and the five hits after the 20th fall within
        // 5 s of it, 100 each.
        assertEquals(10 * 16, bonus()[1]);
        assertEquals("hits 21 to 25 in bonus time", 500, bonus()[2]);
        set("Sound", "bonusTime", System.currentTimeMillis() - 5001);
        // bonusTime was moved 5001 ms into the past, just beyond the 5 s span, so the next frames
        // must clear it to 0.
        waitFrames();
        assertEquals(0L, get("Sound", "bonusTime"));
    }

    @Test
    public void theClosingPhaseEndsOnResultsWithTheFullComboBonus() throws Exception {
        // Duration 12000 and two notes, 10000 in the first lane and 10500 in the fourth; both are
        // hit.
        load(chart(12000, 2, 10000, 1, 0, 0, 0, 10500, 0, 0, 0, 1));
        hitAt(10000, UP_KEY);
        hitAt(10500, 32);
        // 10 ms past the duration the level enters its closing phase while the state is still play
        // (3), and only then moves to results.
        setSongTime(12010);
        waitFor(() -> (Boolean) get("Sound", "levelClosing"), 2000);
        assertEquals(3, state());
        endLevel();
        assertEquals(1000, bonus()[3]);
        assertEquals(5, call("Sound", "getRank"));
    }

    @Test
    public void aMissCostsTheFullComboBonus() throws Exception {
        // Only the first note is hit; 12900 is well past the 10500 note and the 11000 duration, so
        // the second note is missed and the level ends.
        load(chart(11000, 2, 10000, 1, 0, 0, 0, 10500, 0, 0, 0, 1));
        hitAt(10000, UP_KEY);
        setSongTime(12900);
        endLevel();
        assertEquals(0, bonus()[3]);
        assertEquals(1, number("Sound", "misses"));
        assertEquals(2, call("Sound", "getRank"));
    }

    @Test
    public void rankThresholds() throws Exception {
        upNotes(20);
        // Forced goods counts with the rank expected, taken on both sides of each boundary: 38
        // gives 5, 37 gives 4, down to 11 giving 0.
        int[][] goodsToRank = { { 38, 5 }, { 37, 4 }, { 34, 4 }, { 33, 3 }, { 28, 3 }, { 27, 2 }, { 20, 2 }, { 19, 1 }, { 12, 1 },
                { 11, 0 } };
        for (int[] row : goodsToRank) {
            set("Sound", "goods", row[0]);
            assertEquals("goods " + row[0], row[1], call("Sound", "getRank"));
        }
        set("Sound", "goods", 0);
    }

    @Test
    public void aChartCutShortKeepsItsWholeNotes() throws Exception {
        byte[] whole = chart(60000, 3, 10000, 1, 0, 0, 0, 10500, 1, 0, 0, 0, 11000, 1, 0, 0, 0);
        // Dropping the last 16 bytes removes the third group's four lane flags but keeps its time;
        // only the two whole groups load, and the second note can still be hit.
        byte[] cut = new byte[whole.length - 4 * 4];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        load(cut);
        assertEquals(2, number("Sound", "noteCount"));
        hitAt(10500, UP_KEY);
        assertEquals(1, number("Sound", "perfects"));
    }

    @Test
    public void aChartWithoutGroupsEndsOnResultsWithRankZero() throws Exception {
        // A group count of -1 with no group ints gives a level with no notes, which ends by itself
        // on results with rank and score 0.
        load(chart(1000, -1));
        assertEquals(0, number("Sound", "noteCount"));
        endLevel();
        assertEquals(0, call("Sound", "getRank"));
        assertEquals(0, call("Sound", "getScore"));
    }
}
