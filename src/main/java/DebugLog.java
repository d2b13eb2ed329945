import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the most recent debug log lines in memory and shows them on a form, with a command to set
 * line filters.
 */
public class DebugLog implements CommandListener
{
	private static StringBuffer logBuffer = new StringBuffer();
	
	// special entries in here with startsWith("-") are treated
	// as rejection filters, entries with startsWith("?") match anywhere
	// in the line. All other entries are assumed allow filters.
	// if there are any normal filters present, logs not matching
	// are rejected.
	public static String[] logFilters = new String[0];
			
	/**
	 * Prints the line with a timestamp and stores the raw text together with its time, so the form
	 * can format it later.
	 */
	public static void log(String s) {
		System.out.println(formatTime(System.currentTimeMillis()) + "> " + s);
		logEntries.addElement(new Object[]{s, new Long(System.currentTimeMillis())});
		
		// Caps the buffer at 100 entries by dropping the oldest, so the 101st call removes the
		// first entry.
		if (logEntries.size() > 100) {
			logEntries.removeElementAt(0);
		}
	}
	
	private static Vector logEntries = new Vector();
	
	public static void logError(Throwable e, String message) {
		log(buildErrorMessage(e, message));
		e.printStackTrace();
	}
	
	private static String buildErrorMessage(Throwable e, String message) {
		String msg = "";
		if (message != null) msg += message + "\n";
		if (e.getMessage() != null) msg += e.getMessage() + "\n";
		msg += e.getClass().getName() + "\n";
		return msg;
	}	
	
	
	/**
	 * Pads the milliseconds to at least 10 digits and keeps digits 4 to 7 from the end, a dot,
	 * then the next two. For 1234567890123 this gives "7890.12", seconds modulo 10000 with
	 * hundredths.
	 */
	private static String formatTime(long current) {
		String s = String.valueOf(current);
		while (s.length() < 10) {
			s = "0" + s;
		}
		
		return s.substring(s.length() - 7, s.length() - 3) + "." + s.substring(s.length() - 3, s.length() - 1); 

	}
	
	/**
	 * Only level 3 treats e as a Throwable. Any other level appends e's text when e is not null.
	 */
	public static void logAt(int level, String s, Object e)
	{
		// level 3 carries a throwable
		if (level == 3) {
			logError((Throwable) e, s);
		} else {
			if (e != null) {
				s = s + " " + e.toString();
			}
			
			log(s);
		}
	}


	/**
	 * Reject filters are checked in array order, so an allow or "?" filter listed earlier can
	 * accept a line before a later reject filter sees it.
	 */
	private boolean matchesFilter(String line) {
		if (logFilters.length == 0)
			return true;
					
		boolean hasAllowFilters = false;
		for (int i = 0; i < logFilters.length; i++) {
			if (logFilters[i].startsWith("-")) {
				// reject filter
				if (line.startsWith(logFilters[i].substring(1))) {
					return false;
				}
			} else {
				if (logFilters[i].startsWith("?"))
				{
					// must be contained elsewhere in string
					if (line.indexOf(logFilters[i].substring(1)) >= 0) 
						return true;
				}
				else 
				{
					// allow filter
					if (line.startsWith(logFilters[i])) {
						return true;
					}
				}
				// Set only after an allow filter fails to match. Reaching the end with this set
				// means a line matched no allow filter.
				hasAllowFilters = true;
			}
		}
		
		// if there are no allow filters, everything that gets this far is ok
		return !hasAllowFilters; 
	}


    private Displayable previousDisplayable;
    private Form logForm;


	private Command applyFilterCommand;
    private Command backCommand;
    private Command showLogCommand;
    private Command clearLogCommand;
    private Command clearRmsCommand;
    private Command filterCommand;

	/**
	 * Builds the log form and its commands, and shows it over the current screen, which back
	 * returns to.
	 */
	public DebugLog()
	{
		Display display = Display.getDisplay(GameCanvas.midlet);
		previousDisplayable = display.getCurrent();
		logForm = new Form("Debug log");
		showLogCommand = new Command("Show log", Command.SCREEN, 1);
		clearLogCommand = new Command("Clear log", Command.SCREEN, 2);
		clearRmsCommand = new Command("Clear RMS log", Command.SCREEN, 3);
		filterCommand = new Command("Filter", Command.SCREEN, 4);
		backCommand = new Command("Back", Command.BACK, 5);
		applyFilterCommand = new Command("Apply", Command.OK, 1);
		logForm.addCommand(showLogCommand);
		logForm.addCommand(clearLogCommand);
		logForm.addCommand(clearRmsCommand);
		logForm.addCommand(filterCommand);
		logForm.addCommand(backCommand);
		logForm.setCommandListener(this);
		display.setCurrent(logForm);
	}

	@Override
	public void commandAction(Command cmd, Displayable source)
	{
		if (cmd == backCommand) {
            Display.getDisplay(GameCanvas.midlet).setCurrent(previousDisplayable);
        } else {
            // Every command except back clears the form before refilling it.
            while (logForm.size() > 0) {
                logForm.delete(0);
            }

            if (cmd == showLogCommand) {
				StringBuffer sb = new StringBuffer();
				// add log entries
				
				int offset = 0;
				// The log method already keeps the size at 100, so offset stays 0 unless entries
				// were added another way.
				if (logEntries.size() > 100) {
					offset = logEntries.size() - 100;
				}
				
				Enumeration en = logEntries.elements();
				while (en.hasMoreElements()) {
					// Skips without calling nextElement, so a non-zero offset never moves forward
					// and the loop would not end.
					if (offset > 0) {
						offset--;
						continue;
					}
					
					Object[] tokens = (Object[])en.nextElement();
					
					String line = formatTime(((Long) tokens[1]).longValue()) + "> " + tokens[0].toString() + "\n";

					// Filters run on the raw text and not on the formatted line, so prefixes are
					// matched without the timestamp.
					if (matchesFilter(tokens[0].toString())) {
						sb.append(line);
					}
				}
				logForm.append(sb.toString());
            } else if (cmd == clearLogCommand) {
                logForm.append("Debug log cleared!");
			logEntries = new Vector();

            } else if (cmd == clearRmsCommand) {
                logForm.append("Debug log in RMS cleared!");
                try {
                    RecordStore.deleteRecordStore("debug");
                } catch (Exception e) {
                }
            } else if (cmd == filterCommand) {
				String defaultFilter = "";
				if (logFilters.length > 0) {
					defaultFilter = logFilters[0];
					for (int i = 1; i < logFilters.length; i++) {
						defaultFilter += ", " + logFilters[i];
					}
				}
				// show a textbox to edit the filter with preset content
				TextBox tb = new TextBox("Set log filters", defaultFilter, 100, 0);
				tb.addCommand(applyFilterCommand);
				tb.setCommandListener(this);
				Display.getDisplay(GameCanvas.midlet).setCurrent(tb);
			} else if (cmd == applyFilterCommand) {
				// build a filter list of the entered string, comma separated.
				// empty input means no filter
				
				String filter = ((TextBox)source).getString().trim();
				if (filter.length() < 1) {
					logFilters = new String[0];
				} else {
					Vector tokens = new Vector();
					
					int last = 0;
					int next = 0;
					// Splits on commas and trims each piece. Empty pieces such as "a,,b" stay as
					// empty filters, and an empty allow filter matches every line.
					while (last < filter.length()) {
						next = last;
						next = filter.indexOf(',', next);
						if (next == -1) next = filter.length();
						
						tokens.addElement(filter.substring(last, next).trim());
						last = next + 1;
					}
					logFilters = new String[tokens.size()];
					int counter = 0;
					Enumeration en = tokens.elements();
					while (en.hasMoreElements()) {
						logFilters[counter++] = (String)en.nextElement();
					}
				}
				
				Display.getDisplay(GameCanvas.midlet).setCurrent(logForm);
			}
        }
    
	}
}
