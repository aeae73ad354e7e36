import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: runs the game loop, shows each frame and records key and pointer input for
 * the scripts.
 */
final class Controls extends Canvas implements Runnable {

	private static final long FRAME_TIME = 50L;

	public static Screen screen;
	// Indexed by key (see setKey); 129 entries so that -(-128) is a valid index
	public static int[] keys = new int[129];
	public static int[] triggers = new int[129];
	public static int[] timers = new int[129];
	// The code of the key held last, 0 when it was released
	public static int keyValue;
	// The code of the key pressed last
	public static int status;
	public static int touchState;
	public static int frameCount;
	public static long startTime;
	public static boolean started;
	// Presses before this time are dropped
	public static long inputDelay;

	private boolean frameMade;
	// Paints of the loading screen since the loading began
	private int loadingPaints;

	public Controls() {
		setFullScreenMode(true);
	}

	public static void resetInput(boolean held) {
		for (int n = 0; n < triggers.length; n++) {
			triggers[n] = 0;
			timers[n] = 0;
			if (held) {
				keys[n] = 0;
			}
		}
	}

	// Sets the key state that opcode 63/84 reads (ScriptRunner's setState beside its keyState)
	public static void setKeyValue(int option) {
		keyValue = option;
	}

	/** Restarts the game: the loop runs GameScript.init() again before the next frame. */
	public void reset() {
		resetInput(true);
		started = false;
	}

	public void run() {
		startTime = System.currentTimeMillis();
		while (CGame.running) {
			long next = System.currentTimeMillis() + FRAME_TIME;
			// A hidden canvas (an Alert over it) runs no frames
			if (!CGame.paused && isShown()) {
				synchronized (this) {
					if (!started) {
						GameScript.init();
					}
					GameScript.runScripts();
					frameMade = true;
				}
				repaint();
				serviceRepaints();
			}
			try {
				while (System.currentTimeMillis() < next) {
					Thread.sleep(5L);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (Engine.loading) {
			drawLoading(g);
			return;
		}
		loadingPaints = 0;
		synchronized (this) {
			if (screen == null) {
				return;
			}
			GameScript.presentScreen(screen, !frameMade);
			frameMade = false;
			g.drawRGB(screen.pixels, 0, screen.width, 0, 0, screen.width, screen.height, false);
		}
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		SpriteSet set = GameScript.loadingSet;
		if (Engine.effectLoading && set != null && screen != null) {
			// Frames effectStyle on, effectLength of them, effectSpeed paints each; without effectLoop the last one stays
			int step = loadingPaints++ / Math.max(1, Engine.effectSpeed);
			int length = Math.max(1, Engine.effectLength);
			int frame = Engine.effectStyle + (Engine.effectLoop ? step % length : Math.min(step, length - 1));
			for (int n = screen.pixels.length - 1; n >= 0; n--) {
				screen.pixels[n] = 0;
			}
			set.draw(screen, frame, Engine.effectX, Engine.effectY, false);
			g.drawRGB(screen.pixels, 0, screen.width, 0, 0, screen.width, screen.height, false);
		}
		if (Engine.progressEnabled) {
			int width = getWidth() * 3 / 4;
			int x = getWidth() - width >> 1;
			int y = getHeight() >> 1;
			g.setColor(0xffffff);
			g.drawRect(x, y, width, 6);
			g.fillRect(x + 2, y + 2, (width - 3) * Engine.progress / 100, 3);
		}
	}

	/** The index of a key code; a key with a game action also stands at the action's index. */
	private void setKey(int keyCode, int state) {
		setIndex(keyCode & 127, state);
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action != 0) {
			setIndex(action, state);
		}
	}

	private static void setIndex(int index, int state) {
		keys[index] = state;
		if (state != 0) {
			triggers[index] = 1;
			timers[index] = frameCount;
		}
	}

	protected void keyPressed(int keyCode) {
		if (System.currentTimeMillis() < inputDelay) {
			return;
		}
		setKey(keyCode, 1);
		keyValue = keyCode;
		status = keyCode;
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, 0);
		keyValue = 0;
	}

	protected void pointerPressed(int x, int y) {
		Engine.pointerX = x;
		Engine.pointerY = y;
		touchState = 1;
	}

	protected void pointerDragged(int x, int y) {
		Engine.pointerX = x;
		Engine.pointerY = y;
	}

	protected void pointerReleased(int x, int y) {
		Engine.pointerX = x;
		Engine.pointerY = y;
		touchState = 0;
	}
}
