/**
 * Music and sound: each track is played by an MMAPI Player on a thread of its own.
 */
final class Music implements IndexedAction {

	public void play(int track) {
		new CallRunner(track, this).start();
	}

	public void execute(int track) {
		throw new UnsupportedOperationException("sound: not written yet");
	}

	public void stop() {
		throw new UnsupportedOperationException("sound: not written yet");
	}

	public static void setDirection(int step) {
		throw new UnsupportedOperationException("sound: not written yet");
	}
}
