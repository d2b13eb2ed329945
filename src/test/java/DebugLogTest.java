/*
 * Checks the debug log's form end to end by reflection on a running game. It logs two lines and
 * builds a DebugLog, which puts its form on the display. It then shows the log, applies the filter
 * text -X and checks that only the line beginning with X disappears. Finally it clears the log and
 * goes back to the game canvas.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class DebugLogTest extends RunningGame {

    static String command(Object log, String name) throws Exception {
        Object source = Display.getDisplay(midlet).getCurrent();
        // Fires the form's command listener with the Command held in the named field, as the
        // display would.
        call(log, "commandAction", (Command) get(log, name), source);
        Form form = (Form) get(log, "logForm");
        // An empty form reads as "", so callers can test contains() without a null check.
        return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
    }

    @Test
    public void theLogFormShowsFiltersClearsAndGoesBack() throws Exception {
        start(false);
        call("DebugLog", "log", "Xdropped line");
        call("DebugLog", "log", "kept line");
        Object log = type("DebugLog").getConstructor().newInstance();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == get(log, "logForm"), 5000);
        String shown = command(log, "showLogCommand");
        assertTrue(shown.contains("Xdropped line") && shown.contains("kept line"));
        command(log, "filterCommand");
        // The filter command swaps in a text box, and the test types the filter into it directly.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof TextBox, 5000);
        ((TextBox) Display.getDisplay(midlet).getCurrent()).setString("-X");
        command(log, "applyFilterCommand");
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == get(log, "logForm"), 5000);
        shown = command(log, "showLogCommand");
        assertFalse(shown.contains("Xdropped line"));
        assertTrue(shown.contains("kept line"));
        command(log, "clearLogCommand");
        assertFalse(command(log, "showLogCommand").contains("kept line"));
        command(log, "backCommand");
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas, 5000);
    }
}
