/*
 * Checks main-menu entry 6: after confirming to screen 28, a soft-key press makes the current
 * MIDlet change and the emulator reports a message naming the site; the listener is added before
 * start.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class VisitTest extends RunningGame {

    @Test
    public void visitAsksThePlatformForTheSiteThenEnds() throws Exception {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, thrown) -> messages.add(title + " " + text));
        start(true);
        open(6);
        press(LEFT_SOFT);
        assertEquals(28, screen());
        call(canvas, "keyPressed", LEFT_SOFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        waitFor(() -> messages.toString().contains("http://games.example/go"), 5000);
    }
}
