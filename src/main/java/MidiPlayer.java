import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI play management class
 */
public class MidiPlayer {
	private Player player = null;
	/**
	 * Constructor
	*/
	public MidiPlayer(String resid) {
		InputStream iStream = null;
		try {
			// Allocate MIDI sound Player
			iStream = getClass().getResourceAsStream(resid);
			player = Manager.createPlayer(iStream, "audio/midi");
			// The stream is closed only after prefetch, once the player has consumed the data.
			player.realize();
			player.prefetch();
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			if (null != vc) {
				// Volume level ranges from 0 to 100.
				vc.setLevel(40);
			}
			iStream.close();
			iStream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			// A player that failed to realize or prefetch is closed, and so is its stream.
			close();
			try {
				iStream.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Play beginning from media time zero
	 * @param loopCount amount of times to loop. Use Player.LOOP_INDEFINITELY
	 * to loop forever.
	 */
	public void playLooped(int loopCount) {
		try {
			// If we are not initialized ...
			if (null == player) {
				// Get out
				return;
			}
			// If we are playing ...
			if (player.getState() == Player.STARTED) {
				// Then let it continue
				return;
			}
			// Reposition to zero once re-starting sound
			player.prefetch();
			// Top off (i.e. if paused)
			if (player.getMediaTime() != 0) {
				player.setMediaTime(0);
			}
			// Set loop count accordingly
			player.setLoopCount(loopCount);
			// Start playing audio
			player.start();
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Stop playback.
	 */
	public void stopPlaying() {
		try {
			// If we are not initialized ...
			if (null == player) {
				// Get out
				return;
			}
			
			// If we are playing ...
			if (player.getState() == Player.STARTED) {
				// Stop now
				player.stop();
				System.out.println("StopMid--- m_nPlayMid = " + player);
				player.setMediaTime(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * If stop or close throws, player stays non-null.
	 */
	public void close()
	{
		if (null != player) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception e) {
				DebugLog.logError(e, "stopping Mid");
			}
		}
	}
}
