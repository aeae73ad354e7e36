import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound: each track is played by an MMAPI Player on a thread of its own.
 */
final class Music implements IndexedAction {

	// A track's resource: /<track>.mid, else /<track>.wav
	private static final String[] TYPES = { ".mid", "audio/midi", ".wav", "audio/x-wav" };

	// What plays; one track at a time, a new one replaces it
	static Player player;
	// The volume level (0..100) of what plays and of later players
	static int volume = 100;

	public void play(int track) {
		new CallRunner(track, this).start();
	}

	/** Plays the track once. Where there is no sound device the player fails and the game goes on. */
	public void execute(int track) {
		for (int n = 0; n < TYPES.length; n += 2) {
			InputStream in = Engine.openResource("/" + track + TYPES[n]);
			if (in != null) {
				try {
					Player next = Manager.createPlayer(in, TYPES[n + 1]);
					synchronized (Music.class) {
						stop();
						player = next;
						// Sound was turned off while the player was made
						if (!CGame.soundEnabled) {
							stop();
							return;
						}
						setLevel();
						next.start();
					}
				} catch (Exception e) {
					System.err.println("Track " + track + ": " + e);
				}
				return;
			}
		}
	}

	public void stop() {
		synchronized (Music.class) {
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
					// A player that never started (no sound device) can't be stopped
				}
				player.close();
				player = null;
			}
		}
	}

	/** Steps the volume up (1) or down (-1) by a tenth. */
	public static void stepVolume(int step) {
		synchronized (Music.class) {
			volume = Math.max(0, Math.min(100, volume + step * 10));
			setLevel();
		}
	}

	private static void setLevel() {
		VolumeControl control = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}
}
