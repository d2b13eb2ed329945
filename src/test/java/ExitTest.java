/*
 * Starts with music off, opens main-menu entry 6 (screen 9) and moves to screen 28 with the left
 * soft key; the right soft key then ends the MIDlet and sets GameCanvas.stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends RunningGame {

    @Test
    public void musicOffThenExitConfirmedEndsTheMidlet() throws Exception {
        start(false);
        assertFalse((Boolean) get("Sound", "musicEnabled"));
        open(6);
        assertEquals(9, screen());
        press(LEFT_SOFT);
        assertEquals(28, screen());
        call(canvas, "keyPressed", RIGHT_SOFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertTrue((Boolean) get("GameCanvas", "stopped"));
    }
}
