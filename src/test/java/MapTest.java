import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The map and the camera: a stage load with a map, its tile sheets and a background, collision,
 * tile and sector queries, lines of sight, map data from the script, and the camera.
 */
public class MapTest {

	private static final int GREEN = 0x00ff00, BLUE = 0x0000ff, RED = 0xff0000, YELLOW = 0xffff00, MAGENTA = 0xff00ff;

	/** Two 8 x 8 tiles side by side: tile 0 in colour 0, tile 1 left half colour 1 and right half colour 2. */
	private static byte[] sheet(int first, int left, int right) {
		int[] pixels = new int[16 * 8];
		for (int n = 0; n < pixels.length; n++) {
			int x = n % 16;
			pixels[n] = x < 8 ? 0 : x < 12 ? 1 : 2;
		}
		return TestGame.bmp(16, 8, new int[] { first, left, right }, pixels);
	}

	/** A sprite set "sp" of one 4 x 4 red frame. */
	private static void sprites() throws Exception {
		int[][] red = new int[4][4];
		for (int[] row : red) {
			java.util.Arrays.fill(row, 1);
		}
		TestGame.file("sp.sprt", TestGame.sprt(new int[] { 0, RED }, red));
		TestGame.file("sp.set", TestGame.set(-1, new String[] { "sp.sprt" }, new int[] { 0, 0, 0, 0, 4, 4, 0 }));
	}

	/** Script 0 names the sprite set, the stage sheet, the tile set sheet, then loads stage script 1. */
	private static byte[] loader(Object... names) {
		Object[] parts = new Object[names.length + 6];
		parts[0] = 63;
		parts[1] = 16;
		parts[2] = "sp";
		System.arraycopy(names, 0, parts, 3, names.length);
		parts[names.length + 3] = 63;
		parts[names.length + 4] = 11;
		parts[names.length + 5] = 1;
		return TestGame.code(parts);
	}

	@Test
	public void stageMapIsDrawnBehindASpriteWithAFrontTileOverIt() throws Exception {
		sprites();
		TestGame.file("stage.bmp", sheet(GREEN, BLUE, BLUE));
		TestGame.file("front.bmp", sheet(MAGENTA, YELLOW, MAGENTA));
		int[] tiles = new int[30 * 30];
		tiles[2 * 30 + 2] = 1;
		TestGame.file("stage.map", TestGame.map(30, 30, 8, 8, tiles, new int[900], new int[900]));
		TestGame.run(loader(51, "stage", 63, 0, "front"),
				TestGame.code(63, 100, 0, TestGame.s16(18), TestGame.s16(18), 63, 62, 0, 0, 22, 25, 0, 17, 13));
		int[] screen = TestGame.screen();
		assertEquals(GREEN, TestGame.pixel(screen, 0, 0));
		assertEquals(BLUE, TestGame.pixel(screen, 22, 23));
		assertEquals(RED, TestGame.pixel(screen, 21, 18));
		assertEquals(YELLOW, TestGame.pixel(screen, 18, 18));
		assertEquals(YELLOW, TestGame.pixel(screen, 16, 23));
	}
}
