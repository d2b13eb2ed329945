/*
 * Shares one emulator started with music on. Before each test, play is running with notes from
 * PlayTest.upNotes(4). The left soft key opens the in-game menu, screen 11, whose entries 0 to 3
 * are resume, restart, help and quit. The tests read Sound's static fields by reflection:
 * frozenTime recomputes the held song time as updateScreen does, and waiting for the soft keys to
 * go off marks the return to play. Hide and show calls on the canvas check how pausing is handled
 * during play and during closing.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu, the resume countdown and the app hidden during play.
 */
public class InGameTest extends RunningGame {

    @BeforeClass
    public static void startMusicOn() throws Exception {
        start(true);
    }

    @Before
    public void playing() throws Exception {
        PlayTest.ensurePlaying();
        PlayTest.upNotes(4);
    }

    static boolean softKeys() throws Exception {
        return (Boolean) call(get(get("GameCanvas", "gameScreen"), "screenManager"), "isSoftKeyActive");
    }

    static int frozenTime() throws Exception {
        // Matches updateScreen's paused song time, pauseTime - elapsedTime.
        return (int) ((Long) get("Sound", "pauseTime") - (Long) get("Sound", "elapsedTime"));
    }

    /** Menu 11 entry i taken with the keys. */
    static void choose(int entry) throws Exception {
        assertEquals(11, screen());
        // Moves the selection down until the wanted entry is selected.
        while (selected() != entry)
            press(DOWN);
        press(LEFT_SOFT);
    }

    static void resume() throws Exception {
        choose(0);
        assertEquals(26, screen());
        // Resuming first shows screen 26 with the countdown running.
        assertTrue((Boolean) get("Sound", "levelStarted"));
        waitFor(() -> !softKeys(), 5000);
    }

    @Test
    public void theMenuFreezesPlay() throws Exception {
        PlayTest.setSongTime(9900);
        press(LEFT_SOFT);
        assertEquals(11, screen());
        assertNotNull(get("Sound", "blankImage"));
        int frozen = frozenTime();
        // Song time must not move while the menu is up.
        Thread.sleep(600);
        assertEquals(frozen, frozenTime());
        assertEquals("the note at 10 s is not missed", 0, number("Sound", "misses"));
        press(RIGHT_SOFT);
        assertEquals(26, screen());
        waitFor(() -> !softKeys(), 5000);
    }

    @Test
    public void resumeCountsDownThenGoesOnWhereItStopped() throws Exception {
        PlayTest.setSongTime(9000);
        press(LEFT_SOFT);
        int frozen = frozenTime();
        long started = System.currentTimeMillis();
        resume();
        // The countdown alone takes 3000 ms, so returning sooner would mean it was skipped.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        assertEquals(3, state());
        int now = PlayTest.songTime();
        // Play continues within 300 ms of where it was frozen.
        assertTrue(now >= frozen && now < frozen + 300);
        PlayTest.hitAt(10000, 64);
        assertEquals(1, number("Sound", "perfects"));
    }

    @Test
    public void restartPlaysTheLevelFromTheTop() throws Exception {
        PlayTest.hitAt(10000, 64);
        assertEquals(1, number("Sound", "combo"));
        press(LEFT_SOFT);
        choose(1);
        // Restart sets songStartPending again, and the first play frame clears it.
        waitFor(() -> !(Boolean) get("Sound", "songStartPending"), 5000);
        assertEquals(3, state());
        assertFalse(softKeys());
        assertEquals(0, call("Sound", "getScore"));
        assertEquals(0, number("Sound", "combo"));
        assertTrue(PlayTest.songTime() < 1000);
    }

    @Test
    public void helpReturnsToTheMenuAndQuitEndsTheLevel() throws Exception {
        press(LEFT_SOFT);
        choose(2);
        assertEquals(19, screen());
        press(RIGHT_SOFT);
        assertEquals(11, screen());
        choose(3);
        assertEquals(21, screen());
        press(RIGHT_SOFT);
        assertEquals(11, screen());
        choose(3);
        press(LEFT_SOFT);
        assertEquals(0, screen());
        assertEquals(2, state());
        assertNotNull("menu music again", get("GameController", "bgMusic"));
    }

    @Test
    public void hiddenInPlayComesBackOnTheMenuAndResumesWhereHidden() throws Exception {
        PlayTest.setSongTime(9000);
        call(canvas, "hideNotify");
        Thread.sleep(500);
        call(canvas, "showNotify");
        waitFor(() -> screen() == 11, 5000);
        idle();
        int frozen = frozenTime();
        // Hidden right after setting 9000, so the held time lies within the next 100 ms.
        assertTrue(frozen >= 9000 && frozen < 9100);
        resume();
        int now = PlayTest.songTime();
        assertTrue(now >= frozen && now < frozen + 300);
    }

    @Test
    public void hiddenWhileClosingEndsOnTheResults() throws Exception {
        // A short chart, so closing begins within the 2000 ms wait.
        PlayTest.load(PlayTest.chart(500, 0));
        waitFor(() -> (Boolean) get("Sound", "levelClosing"), 2000);
        call(canvas, "hideNotify");
        assertTrue((Boolean) get("GameController", "levelEndedOnHide"));
        Thread.sleep(200);
        call(canvas, "showNotify");
        waitFor(() -> screen() == 24, 5000);
        // the results are a menu screen, so the pause is answered there with pause screen 29
        waitFor(() -> screen() == 29, 5000);
        idle();
        press(FIRE);
        assertEquals(24, screen());
    }
}
