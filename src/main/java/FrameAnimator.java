import javax.microedition.lcdui.Graphics;

/**
 * Plays frame sequences from a FrameSet and moves one tick per draw call.
 */
public class FrameAnimator {

	// The frame control data
	private FrameSet frames = null;
	// The state of the current frame
	private int currentSprite, sequence, nextSequence, frameNo;
	private byte frameTicks;

	/**
	 * If true, the animation will progress. If false, the current frame of animation will
	 * remain fixed.
	 */
	private boolean playing = false;
	public static int instances = 0;

	/**
	 * Creates an animator over the given frame set.
	 * 
	 * @param frames
	 *            The frame data to animate
	 */
	public FrameAnimator(FrameSet frames) {
		this.frames = frames;
	}

	/**
	 * Starts the specified sequence from its first frame, unless it is already the
	 * current sequence and no restart is forced. It also resumes playing the animation
	 * if it is currently stopped.
	 * 
	 * @param newSequence
	 *            The index of the sequence to play
	 * @return true if the sequence is already playing
	 */
	public boolean setSequence(int newSequence, boolean forceRestart) {
		// A stopped animator always restarts the requested sequence from frame 0, even if it
		// matches.
		if (!playing) {
			playing = true;
			forceRestart = true;
		}
		if (newSequence == sequence && !forceRestart)
			return true;
		sequence = newSequence;
		frameNo = 0;
		frameTicks = 0;
		currentSprite = frames.getFrameSprite(sequence, frameNo);
		// each sequence takes 7 entries; entry 4 is the sequence that follows
		nextSequence = frames.sequenceData[sequence * 7 + 4];
		return false;
	}

	/**
	 * Advances the animation to the next frame once the current frame's duration
	 * has passed.
	 */
	private void advanceFrame() {
		if (!playing)
			return;
		frameTicks++;
		if (sequence < 0 || frameNo < 0)
			return;
		// Each frame takes two entries in sequenceFrames; the second is its duration in ticks.
		if (frameTicks < frames.sequenceFrames[sequence][(frameNo << 1) + 1])
			return;
		frameNo++;
		if (frameNo > frames.frameCounts[sequence] - 1) {
			// A next sequence equal to the sequence count marks the end: the animation stops on
			// the last frame.
			if (nextSequence == frames.sequenceFrames.length) {
				playing = false;
				return;
			}
			setSequence(nextSequence, false);
			frameNo = 0;
		}
		currentSprite = frames.getFrameSprite(sequence, frameNo);
		frameTicks = 0;
	}

	/**
	 * Draws the current frame of animation.
	 * 
	 * @param g
	 *            The graphics object to draw with
	 * @param x
	 *            The x coordinate to draw the animation at
	 * @param y
	 *            The y coordinate to draw the animation at
	 */
	public void draw(Graphics g, int x, int y) {
		if (playing) {
			frames.paint(g, x, y, false, false, currentSprite);
			// Advances after drawing, so the first frame is shown before any tick counts.
			advanceFrame();
		}
	}

	/**
	 * Checks if the animation is currently playing or is stopped.
	 * 
	 * @return True if the animation is still playing
	 */
	public boolean isPlaying() {
		return playing;
	}
}
