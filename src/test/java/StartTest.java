import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
