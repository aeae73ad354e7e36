import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program as the host does: CGame in MicroEmulator, headless, in this JVM.
 */
public class StartTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		TestGame.start();
		TestGame.frames(4);
	}

	@Test
	public void framesRunAndArePresented() throws Exception {
		int frames = Controls.frameCount;
		Thread.sleep(500L);
		assertTrue("frames run", Controls.frameCount > frames);
		assertTrue("no crash", CGame.running);
		assertEquals(CGame.canvas, CGame.display.getCurrent());
		Screen screen = Controls.screen;
		assertEquals(Engine.screenWidth, screen.width);
		// The clear colour of a fresh game, presented by paint
		assertEquals(0xffffff, screen.pixels[0]);
		assertEquals(0xffffff, screen.pixels[screen.pixels.length - 1]);
	}

	@Test
	public void keySetsItsCodeAndItsGameAction() throws Exception {
		Controls canvas = CGame.canvas;
		int upCode = canvas.getKeyCode(Canvas.UP);
		canvas.keyPressed(Canvas.KEY_NUM1);
		canvas.keyPressed(upCode);
		assertEquals(1, Controls.keys[Canvas.KEY_NUM1]);
		assertEquals(1, Controls.triggers[Canvas.KEY_NUM1]);
		assertEquals(1, Controls.keys[upCode & 127]);
		assertEquals(1, Controls.keys[Canvas.UP]);
		canvas.keyReleased(upCode);
		assertEquals(0, Controls.keys[Canvas.UP]);
		assertEquals(1, Controls.triggers[Canvas.UP]);
		Controls.resetInput(false);
		assertEquals(0, Controls.triggers[Canvas.UP]);
		assertEquals(1, Controls.keys[Canvas.KEY_NUM1]);

		// Presses before the input delay are dropped
		Controls.inputDelay = System.currentTimeMillis() + 60000L;
		canvas.keyPressed(Canvas.KEY_NUM2);
		Controls.inputDelay = 0;
		assertEquals(0, Controls.keys[Canvas.KEY_NUM2]);
		Controls.resetInput(true);
		assertEquals(0, Controls.keys[Canvas.KEY_NUM1]);
	}
}
