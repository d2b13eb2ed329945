import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

	/** True when sound is enabled */
	private static boolean enabled = true;

	/** The sound that is currently playing */
	private static Player player = null;

	/** Current volume setting, from 0 to 10 */
	private static int volumeLevel = 8;

	/** The index of the sound playing in an endless loop, or -1 */
	private static int currentSound = -1;
	/** The remaining loop count of the current sound; -1 loops forever */
	private static int loopCount = 0;

	/**
	 * Eight slots; unloadSound checks this bound, loadSound and isSlotEmpty do not.
	 */
	private static byte[][] soundData = new byte[8][];

	public static long savedPosition;

	private static PlayerListener endListener = new PlayerListener() {
		public void playerUpdate(Player player, String event, Object eventData) {
			try {
				// If the sound is done playing, loop it or allow it to stop based
				// on the loopCount value. A loopCount of -1 means loop forever
				if (event == PlayerListener.END_OF_MEDIA) {
					if (SoundPlayer.getLoopCount() == -1)
						player.start();
					else {
						// Counts one pass down; the sound replays while passes remain.
						consumeLoop();
						if (SoundPlayer.getLoopCount() > 0)
							player.start();
						else
							GameCanvas.stopAudio();
					}
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	};

	/**
	 * Plays a sound effect.
	 * 
	 * @param slot
	 *            The sound to play
	 * @param loop
	 *            The number of times to loop the sound. A value of -1 loops forever
	 */
	public static void play(int slot, int loop) throws Exception {

		// stop nulls the player, so a new one is always built from the slot's data below.
		stop();
		if (enabled) {
			if (loop == -1)
				currentSound = slot;
			SoundPlayer.loopCount = loop;
			String audioType = "audio/mp4";
			// Throws NullPointerException if the slot was never loaded.
			if (null == player)
				player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), audioType);

			// The listener counts the passes and restarts the player, so the player itself plays
			// each pass once.
			player.addPlayerListener(endListener);
			player.realize();
			player.prefetch();
			VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
			if (volume != null) {
				// Maps 0..10 to the 0..100 scale of VolumeControl: level 8 gives 80.
				volume.setLevel(volumeLevel * 100 / 10);
			}
			if (player.getMediaTime() != 0)
				player.setMediaTime(0);

			player.setLoopCount(1);
			player.start();
		}
	}

	public static void resume() throws Exception {
		if (player != null) {
			// savedPosition is set only by pause; without a pause it holds a stale or zero time.
			player.setMediaTime(savedPosition);
			player.start();
		}
	}

	public static void pause() {
		if (enabled && player != null) {
			try {
				savedPosition = player.getMediaTime();
				player.stop();
			} catch (Exception e) {
				DebugLog.logError(e, "stopping sound");
			}

		}

	}

	/**
	 * Stops the currently active sound from playing.
	 */
	public static void stop() {
		// When disabled the player is left running and currentSound is not reset.
		if (enabled && player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception e) {
				DebugLog.logError(e, "stopping sound");
			}
			currentSound = -1;
			System.gc();
		}
	}

	public static boolean isSlotEmpty(int slot) {
		return (soundData[slot] == null);
	}

	public static void loadSound(int slot, byte[] b) {
		soundData[slot] = b;
	}

	public static void unloadSound(int slot) {
		if (slot < 0 || slot >= 8)
			return;
		soundData[slot] = null;
		System.gc();
	}

	public static int getCurrentSound() {
		return currentSound;
	}

	public static int getLoopCount() {
		return loopCount;
	}

	public static int consumeLoop() {
		// Returns the value before decrementing.
		return loopCount--;
	}

}
