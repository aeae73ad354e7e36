import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and runs the game thread and the watchdog.
 */
public final class CGame extends MIDlet {

	public static CGame midlet;
	public static Display display;
	public static Controls canvas;
	public static volatile boolean running;
	public static volatile boolean paused;
	public static Music sound;
	public static boolean soundEnabled = true;

	public CGame() {
		midlet = this;
	}

	protected void startApp() {
		if (canvas != null) {
			resume();
			return;
		}
		display = Display.getDisplay(this);
		canvas = new Controls();
		display.setCurrent(canvas);
		running = true;
		new Thread(canvas).start();
		new CanvasWatchdog(canvas).start();
	}

	protected void pauseApp() {
		pause();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (sound != null) {
			sound.stop();
		}
	}

	public static void initSound() {
		sound = new Music();
	}

	/** Halts the game loop and the music until resume(). */
	public static void pause() {
		paused = true;
		if (sound != null) {
			sound.stop();
		}
	}

	public static void resume() {
		Controls.resetInput(true);
		paused = false;
	}

	/** Sound on or off. */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled && sound != null) {
			sound.stop();
		}
	}
}
