import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map and the camera: a stage load with a map, its tile sheets and a background, collision,
 * tile and sector queries, lines of sight, map data from the script, and the camera.
 */
public class MapTest {

	private static final int GREEN = 0x00ff00, BLUE = 0x0000ff, RED = 0xff0000, YELLOW = 0xffff00, MAGENTA = 0xff00ff;
	private static final int GREY = 0x808080;

	/** Two 8 x 8 tiles side by side: tile 0 in the first colour, tile 1 left half and right half. */
	private static byte[] sheet(int first, int left, int right) {
		int[] pixels = new int[16 * 8];
		for (int n = 0; n < pixels.length; n++) {
			int x = n % 16;
			pixels[n] = x < 8 ? 0 : x < 12 ? 1 : 2;
		}
		return TestGame.bmp(16, 8, new int[] { first, left, right }, pixels);
	}

	/** A sprite set "sp" of one red frame at x, y of the object, width x height. */
	private static void sprites(int x, int y, int width, int height) throws Exception {
		int[][] red = new int[height][width];
		for (int[] row : red) {
			java.util.Arrays.fill(row, 1);
		}
		TestGame.file("sp.sprt", TestGame.sprt(new int[] { 0, RED }, red));
		TestGame.file("sp.set", TestGame.set(-1, new String[] { "sp.sprt" }, new int[] { 0, x, y, 0, width, height, 0 }));
	}

	/**
	 * Script 0: the sprite set, the stage sheet, the tile set sheet, the background sheet and map,
	 * then the stage load of script 1. "*" names none.
	 */
	private static byte[] loader(String stage, String front, String background) {
		return TestGame.code(63, 16, "sp", 51, stage, 63, 0, front, 54, background, 55, background, 63, 11, 1);
	}

	private static void map(String name, int width, int height, int tileSize, int[] tiles, int[] types) throws Exception {
		int[] none = new int[width * height];
		TestGame.file(name + ".map", TestGame.map(width, height, tileSize, tileSize, tiles == null ? none : tiles,
				types == null ? none : types, none));
	}

	@Test
	public void stageLoadDrawsTheBackgroundAndTheMapBehindASpriteAndTheFrontTilesOverIt() throws Exception {
		sprites(0, 0, 4, 4);
		TestGame.file("stage.bmp", sheet(MAGENTA, BLUE, BLUE));
		TestGame.file("front.bmp", sheet(MAGENTA, YELLOW, MAGENTA));
		TestGame.file("bg.bmp", sheet(GREEN, GREEN, GREEN));
		int[] tiles = new int[30 * 30];
		tiles[2 * 30 + 2] = 1;
		map("stage", 30, 30, 8, tiles, null);
		map("bg", 30, 30, 8, null, null);
		TestGame.run(loader("stage", "front", "bg"),
				TestGame.code(TestGame.move(18, 18), 63, 62, 0, 0, 22, 25, 0, 17, 13));
		int[] screen = TestGame.screen();
		assertEquals(GREEN, TestGame.pixel(screen, 0, 0));
		assertEquals(BLUE, TestGame.pixel(screen, 22, 23));
		assertEquals(RED, TestGame.pixel(screen, 21, 18));
		assertEquals(YELLOW, TestGame.pixel(screen, 18, 18));
		assertEquals(YELLOW, TestGame.pixel(screen, 16, 23));
	}

	@Test
	public void objectFallsOntoTheGroundAndWalksUpASlopeToAWall() throws Exception {
		sprites(-4, -8, 8, 8);
		int[] types = new int[12 * 10];
		for (int x = 0; x < 12; x++) {
			types[8 * 12 + x] = x == 6 || x == 7 ? 0 : 64;
		}
		types[7 * 12 + 6] = 3;
		types[7 * 12 + 7] = 4;
		types[7 * 12 + 8] = 64;
		map("slope", 12, 10, 16, null, types);
		TestGame.run(loader("slope", "*", "*"), TestGame.code(34, TestGame.s16(2), TestGame.s16(2), 63, 62, 0, 0,
				// Fall 4 pixels a frame while nothing is below
				63, 98, 0, 16, 17, 1, 0, -7,
				// Stand on the ground
				63, 25, 63, 26, 0, 21, 11, 63, 29, 12,
				// Walk right 4 pixels a frame and keep to the slope
				63, 99, 0, 16, 21, 15, 63, 25, 63, 28, 13, 63, 29, 14, 44, 0, 4, -1, 5, 21, 16, 17, 68, 23));
		TestGame.frames(70);
		assertEquals(1, TestGame.var(11));
		// The bottom row of tile row 7, in 1/64 tiles
		assertEquals(127 * 4, TestGame.var(12));
		// Blocked by the wall at tile 8, up the slope
		assertEquals(120 * 4, TestGame.var(13));
		assertEquals(116 * 4, TestGame.var(14));
		assertEquals(64, TestGame.var(15));
		assertEquals(4, TestGame.var(16));
	}

	@Test
	public void tilesSectorsAndTypesAreReadAndEdited() throws Exception {
		sprites(0, 0, 4, 4);
		TestGame.file("stage.bmp", sheet(GREEN, BLUE, BLUE));
		int[] tiles = new int[30 * 30];
		tiles[2 * 30 + 3] = 1;
		map("stage", 30, 30, 8, tiles, null);
		TestGame.run(loader("stage", "*", "*"), TestGame.code(34, TestGame.s16(3), TestGame.s16(2), 63, 62, 0, 0,
				63, 77, 20, 34, TestGame.s16(1), TestGame.s16(1), 63, 78, 1, 63, 77, 21,
				63, 180, 4, 5, 9, 63, 181, 4, 5, 21, 22, 63, 181, 5, 4, 21, 23,
				63, 88, 6, 7, 64, 63, 211, 6, 7, 24, 63, 211, 7, 6, 25, 22, 17, 13));
		assertEquals(1, TestGame.var(20));
		assertEquals(1, TestGame.var(21));
		assertEquals(9, TestGame.var(22));
		assertEquals(0, TestGame.var(23));
		assertEquals(64, TestGame.var(24));
		assertEquals(0, TestGame.var(25));
		// The edited tile is drawn
		assertEquals(BLUE, TestGame.pixel(TestGame.screen(), 9, 9));
	}

	@Test
	public void linesOfSightAreClearUntilAWallStandsBetween() throws Exception {
		sprites(0, 0, 16, 16);
		map("room", 12, 10, 16, null, null);
		// Object 1, spawned at the end of script 1, stands at tile 6, 2 and can be shot (local 0 is 7)
		byte[] target = TestGame.code(34, TestGame.s16(6), TestGame.s16(2), 0, 60, 7, 25, 0, 22, 17, 13);
		byte[] shooter = TestGame.code(34, TestGame.s16(1), TestGame.s16(2), 63, 62, 0, 0, 3, 10, TestGame.s16(20 * 64),
				53, TestGame.s16(59), 17,
				63, 155, 1, 0, 0, -1, 21, 30, 191, 8, 92, 0, 0, 1, 10, 21, 31,
				63, 88, 3, 2, 64,
				63, 155, 1, 0, 0, -1, 21, 32, 191, 8, 92, 0, 0, 1, 10, 21, 33, 22, 17, 13);
		TestGame.run(loader("room", "*", "*"), TestGame.code(shooter, target));
		assertEquals(1, TestGame.var(30));
		assertEquals(1, TestGame.var(31));
		assertEquals(0, TestGame.var(32));
		assertEquals(-1, TestGame.var(33));
	}

	@Test
	public void mapDataFromTheScriptReplacesTheStageTiles() throws Exception {
		sprites(0, 0, 4, 4);
		TestGame.file("stage.bmp", sheet(GREEN, BLUE, BLUE));
		map("stage", 30, 30, 8, null, null);
		// Rows of 4 tiles from the script, the off colour grey outside them
		byte[] grey = TestGame.code(32, 128, 128, 128, 63, 160, 32, 255, 255, 255);
		TestGame.run(loader("stage", "*", "*"),
				TestGame.code(grey, 63, 228, 4, TestGame.s16(22), 63, 62, 0, 0, 22, 17, 13, 1, 0, 0, 0, 0, 1));
		int[] screen = TestGame.screen();
		assertEquals(BLUE, TestGame.pixel(screen, 0, 0));
		assertEquals(GREEN, TestGame.pixel(screen, 8, 0));
		assertEquals(BLUE, TestGame.pixel(screen, 8, 8));
		assertEquals(GREY, TestGame.pixel(screen, 40, 0));
		// Columns of 2 tiles
		TestGame.run(loader("stage", "*", "*"),
				TestGame.code(grey, 63, 227, 2, TestGame.s16(22), 63, 62, 0, 0, 22, 17, 13, 0, 1));
		screen = TestGame.screen();
		assertEquals(GREEN, TestGame.pixel(screen, 0, 0));
		assertEquals(BLUE, TestGame.pixel(screen, 0, 8));
		assertEquals(GREY, TestGame.pixel(screen, 0, 16));
	}

	@Test
	public void cameraFollowsAnObjectAndStopsAtTheMapEdgeAndAtASection() throws Exception {
		sprites(0, 0, 4, 4);
		map("wide", 60, 30, 8, null, null);
		byte[] follow = TestGame.code(63, 15, 22, TestGame.move(16, 0), 63, 15, 17, 13);
		TestGame.run(loader("wide", "*", "*"), follow);
		int first = Engine.scrollX;
		TestGame.frames(40);
		assertTrue("followed", first < Engine.scrollX);
		assertEquals(480 - 176, Engine.scrollX);
		assertEquals(0, Engine.scrollY);
		TestGame.run(loader("wide", "*", "*"), TestGame.code(63, 158, 0, 0, 30, 30, follow));
		TestGame.frames(40);
		assertEquals(240 - 176, Engine.scrollX);
	}

	@Test
	public void objectMovesOnTheEmptyMapOfAGameThatLoadedNoStage() throws Exception {
		TestGame.run(TestGame.code(TestGame.move(5, 5), 63, 62, 0, 0, 0, 41, 9, 22, 17, 13));
		assertEquals(9, TestGame.var(41));
		assertTrue(CGame.running);
	}

	@Test
	public void stageWithoutItsMapFileGoesOn() throws Exception {
		sprites(0, 0, 4, 4);
		TestGame.run(loader("missing", "*", "*"), TestGame.code(0, 40, 77, 22, 17, 13));
		assertEquals(77, TestGame.var(40));
		assertTrue(CGame.running);
	}
}
