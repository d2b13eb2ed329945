/**
 * Base class for the game's worker threads.
 */
public abstract class TimedThread extends Thread {
	public long deadline = -1;

	public boolean running = false;

	public static int instances = 0;
	private boolean paused = false;
	private static int maxRetries = 3;

	public String name = null;
}
