/**
 * Declares hooks for events, keys, painting, commands and pointer presses, plus screen and state
 * queries.
 */
public interface Callback
{
	void handleEvent(int event);
	int keyReleased(int step);
	void keyPressed(int key);
	int paint(int step,int phase);
	int runCommand(int command,int progress);
	int getScreenId();
	int getState();
	void pointerPressed(int x,int y,int screenId);
}
