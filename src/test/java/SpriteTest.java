import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Sprite set frames from SPRT and BMP banks, animations, shapes, pictures and the loading
 * animation, each drawn by a game's script and checked on the screen.
 */
public class SpriteTest {

	private static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00,
			MAGENTA = 0xff00ff;

	/**
	 * Set "sp": bank 0 a SPRT of one 4 x 2 run (red, red, green, green), bank 1 an 8 x 2 BMP of two
	 * 4 x 2 cells, the second blue, blue, magenta, yellow. Frame 0 is the run at offset (1, 2), frame
	 * 1 the run mirrored by its flag, frame 2 the BMP's cell 1.
	 */
	private static void sprites() throws Exception {
		int[] row = { 1, 1, 2, 2 };
		TestGame.file("a.sprt", TestGame.sprt(new int[] { 0, RED, GREEN }, new int[][] { row, row }));
		int[] cells = { 0, 0, 0, 0, 1, 1, 2, 3, 0, 0, 0, 0, 1, 1, 2, 3 };
		TestGame.file("b.bmp", TestGame.bmp(8, 2, new int[] { WHITE, BLUE, MAGENTA, YELLOW }, cells));
		TestGame.file("sp.set", TestGame.set(-1, new String[] { "a.sprt", "b.bmp" }, new int[] { 0, 1, 2, 0, 4, 2, 0 },
				new int[] { 0, 1, 2, 0, 4, 2, 1 }, new int[] { 1, 0, 0, 1, 4, 2, 0 }));
	}

	/** Script 0 names the sprite set and loads stage script 1, which starts with the camera at the top left; 2 idles. */
	private static void stage(Object... script) throws Exception {
		TestGame.run(TestGame.code(63, 16, "sp", 63, 11, 1), TestGame.code(63, 62, 0, 0, TestGame.code(script)),
				TestGame.code(22, 17, 13));
	}

	@Test
	public void framesOfBothBanksLandMirroredAndBlended() throws Exception {
		sprites();
		stage(22, TestGame.move(20, 30), 25, 0, TestGame.move(20, 0), 25, 1, TestGame.move(20, 0), 25, 2,
				TestGame.move(20, 0), 63, 105, 1, 25, 2, 63, 105, 0, TestGame.move(20, 0), 36, 50, 50, 25, 0,
				TestGame.move(20, 0), 25, 2, 36, 100, 0, TestGame.move(-120, -30), 17, 13);
		int[] screen = TestGame.screen();
		assertEquals(RED, TestGame.pixel(screen, 21, 32));
		assertEquals(RED, TestGame.pixel(screen, 22, 33));
		assertEquals(GREEN, TestGame.pixel(screen, 24, 33));
		assertEquals(WHITE, TestGame.pixel(screen, 25, 33));
		assertEquals(WHITE, TestGame.pixel(screen, 21, 34));
		// The frame's flag mirrors it in its box
		assertEquals(GREEN, TestGame.pixel(screen, 41, 32));
		assertEquals(RED, TestGame.pixel(screen, 44, 33));
		// The BMP cell, magenta transparent, then mirrored by the object's draw flags
		assertEquals(BLUE, TestGame.pixel(screen, 60, 30));
		assertEquals(WHITE, TestGame.pixel(screen, 62, 31));
		assertEquals(YELLOW, TestGame.pixel(screen, 63, 31));
		assertEquals(YELLOW, TestGame.pixel(screen, 80, 30));
		assertEquals(BLUE, TestGame.pixel(screen, 83, 31));
		// Half the frame over half the white behind it
		assertEquals(0xff7f7f, TestGame.pixel(screen, 101, 32));
		assertEquals(0x7f7fff, TestGame.pixel(screen, 120, 30));
	}

	@Test
	public void animationStepsThroughItsFrames() throws Exception {
		sprites();
		// Frames 0..2 from frame 0, one a game frame; opcode 43 ends the frame
		stage(TestGame.move(20, 30), 22, 43, 0, 3, 1, 1, 1, 13);
		Set<Integer> seen = new HashSet<Integer>();
		for (int n = 0; n < 60 && seen.size() < 3; n++) {
			TestGame.frames(1);
			synchronized (CGame.canvas) {
				seen.add(TestGame.pixel(Controls.screen.pixels, 21, 32) << 1 | (TestGame.pixel(Controls.screen.pixels, 20,
						30) == BLUE ? 1 : 0));
			}
		}
		assertTrue(seen.contains(RED << 1));
		assertTrue(seen.contains(GREEN << 1));
		assertTrue(seen.contains(WHITE << 1 | 1));
	}

	@Test
	public void eachShapeKindIsDrawnInTheClearColourItWasDrawnWith() throws Exception {
		stage(22, 32, 255, 0, 0,
				// 6 and 7: opcode 33 filled and not, 10 x 10 (40/64 tiles)
				TestGame.move(10, 10), 33, TestGame.s16(1), TestGame.s16(40), TestGame.s16(40), TestGame.s16(0),
				TestGame.s16(0), TestGame.move(20, 0), 33, TestGame.s16(0), TestGame.s16(40), TestGame.s16(40),
				TestGame.s16(0), TestGame.s16(0),
				// 12: 10 x 10 pixels centred on the object
				TestGame.move(20, 0), 63, 100, 2, TestGame.s16(10), TestGame.s16(10), TestGame.s16(1),
				TestGame.s16(1),
				// 13: 10 x 10 in tiles, blended at 50/50 by the shapes' pair
				TestGame.move(20, 0), 63, 153, 1, 50, 50, 63, 176, TestGame.s16(40), TestGame.s16(40),
				TestGame.s16(0), TestGame.s16(0), 63, 153, 1, 100, 0,
				// 14: the bounding box, moved on from the last shape's
				TestGame.move(20, 0), 63, 37,
				// 15: a pixel, then 10 x 2
				TestGame.move(20, 0), 63, 100, 1, TestGame.s16(5), TestGame.s16(5), TestGame.move(20, 0), 63, 251,
				TestGame.s16(40), TestGame.s16(8), TestGame.move(-130, -10), 32, 255, 255, 255, 17, 13);
		int[] screen = TestGame.screen();
		assertEquals(RED, TestGame.pixel(screen, 15, 15));
		assertEquals(RED, TestGame.pixel(screen, 30, 10));
		assertEquals(RED, TestGame.pixel(screen, 39, 19));
		assertEquals(WHITE, TestGame.pixel(screen, 35, 15));
		assertEquals(RED, TestGame.pixel(screen, 45, 5));
		assertEquals(RED, TestGame.pixel(screen, 54, 14));
		assertEquals(WHITE, TestGame.pixel(screen, 55, 15));
		assertEquals(0xff7f7f, TestGame.pixel(screen, 75, 15));
		assertEquals(RED, TestGame.pixel(screen, 90, 10));
		assertEquals(RED, TestGame.pixel(screen, 99, 19));
		assertEquals(WHITE, TestGame.pixel(screen, 100, 19));
		assertEquals(WHITE, TestGame.pixel(screen, 95, 15));
		assertEquals(RED, TestGame.pixel(screen, 110, 10));
		assertEquals(WHITE, TestGame.pixel(screen, 111, 10));
		assertEquals(WHITE, TestGame.pixel(screen, 110, 11));
		assertEquals(RED, TestGame.pixel(screen, 139, 11));
		assertEquals(WHITE, TestGame.pixel(screen, 139, 12));
	}

	@Test
	public void loadedAndCreatedPicturesAreDrawnAtTheObject() throws Exception {
		TestGame.file("pic.bmp", TestGame.bmp(3, 1, new int[] { RED, MAGENTA, BLUE }, new int[] { 0, 1, 2 }));
		BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		png.setRGB(0, 0, 0xff000000 | YELLOW);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(png, "png", data);
		TestGame.file("pic.png", data.toByteArray());
		stage(63, 134, 3, 63, 139, 0, 63, 136, 0, "pic.bmp", 63, 139, 2, 63, 136, 0,
				"pic.png", 63, 139, 1, 63, 140, 2, 2, 32, 0, 255, 0, 63, 141, 0, 0, 63, 141, 1, 1, 32, 255, 255, 255,
				22, TestGame.move(10, 50), 63, 139, 0, 63, 138, 0, 0, TestGame.move(20, 0), 63, 139, 1, 63, 138, 0, 0,
				TestGame.move(20, 0), 63, 139, 2, 63, 138, 0, 0, TestGame.move(-50, -50), 17, 13);
		int[] screen = TestGame.screen();
		assertEquals(RED, TestGame.pixel(screen, 10, 50));
		assertEquals(WHITE, TestGame.pixel(screen, 11, 50));
		assertEquals(BLUE, TestGame.pixel(screen, 12, 50));
		assertEquals(GREEN, TestGame.pixel(screen, 30, 50));
		assertEquals(GREEN, TestGame.pixel(screen, 31, 51));
		assertEquals(WHITE, TestGame.pixel(screen, 31, 50));
		assertEquals(YELLOW, TestGame.pixel(screen, 50, 50));
		assertEquals(WHITE, TestGame.pixel(screen, 51, 50));
	}

	@Test
	public void loadingAnimationShowsDuringAStageLoad() throws Exception {
		// Set "ld": two 2 x 2 frames at offset (-1, -1), green then blue
		int[][] green = { { 1, 1 }, { 1, 1 } };
		int[][] blue = { { 2, 2 }, { 2, 2 } };
		TestGame.file("ld.sprt", TestGame.sprt(new int[] { 0, GREEN, BLUE }, green, blue));
		TestGame.file("ld.set", TestGame.set(-1, new String[] { "ld.sprt" }, new int[] { 0, 255, 255, 0, 2, 2, 0 },
				new int[] { 1, 255, 255, 0, 2, 2, 0 }));
		final Set<Integer> seen = new HashSet<Integer>();
		Thread watcher = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 10000L;
				while (seen.isEmpty() && System.currentTimeMillis() < end) {
					Screen screen = Controls.screen;
					int color = screen == null ? 0 : TestGame.pixel(screen.pixels, 29, 39);
					if (Engine.loading && (color == GREEN || color == BLUE)) {
						seen.add(color);
					}
					Thread.yield();
				}
			}
		};
		watcher.start();
		// At (30, 40) the stage names the animation, style 0, speed 1, length 2, looping, then loads stage 2
		stage(TestGame.move(30, 40), 63, 187, 1, "ld", 0, 1, 2, 1, 63, 11, 2);
		watcher.join();
		assertEquals(1, seen.size());
		assertNull(GameScript.loadingSet);
		assertEquals(WHITE, TestGame.pixel(TestGame.screen(), 29, 39));
	}
}
