import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The text: the text file's strings changed and measured by the opcodes, lines broken to a width,
 * and strings drawn in the sprite set's font.
 */
public class TextTest {

	private static final int RED = 0xff0000, GREEN = 0x00ff00, WHITE = 0xffffff;
	private static final String EMPTY16 = "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

	/** A sprite set "fnt" whose font (from frame 0) has two 4 x 4 glyphs: '0' green and 'A' red. */
	private static void font() throws Exception {
		int[] cells = new int[8 * 4];
		for (int n = 0; n < cells.length; n++) {
			cells[n] = n % 8 < 4 ? 0 : 1;
		}
		TestGame.file("fnt.bmp", TestGame.bmp(8, 4, new int[] { RED, GREEN }, cells));
		int[][] frames = new int[34][7];
		frames[16] = new int[] { 1, 0, 0, 0, 4, 4, 0 };
		frames[33] = new int[] { 0, 0, 0, 0, 4, 4, 0 };
		TestGame.file("fnt.set", TestGame.set(0, new String[] { "fnt.bmp" }, frames));
	}

	@Test
	public void stringsAreAppendedCopiedComparedFormattedCutAndMeasured() throws Exception {
		TestGame.text("text.txt", "Hello|", "World|", EMPTY16, "<%0>|", EMPTY16, "|\0\0\0");
		TestGame.run(TestGame.code(63, 124, "text.txt", 63, 80, 4, 2, 63, 13, 4, 3, 63, 177, 10, 4,
				63, 127, 4, 2, 21, 11, 63, 174, 4, 0, 5, 63, 52, 12, 4, 0, 63, 53, (int) 'w', 4, 0,
				63, 119, 4, 5, 42, 1, 63, 164, 6, 5, 4, 0, 0, 63, 142, 0, 7, 7,
				63, 79, 3, 63, 177, 13, 3, 63, 13, 7, 3, 22, 17, 13));
		assertEquals(11, TestGame.var(10));
		assertEquals("HelloWorld".compareTo("Hello"), TestGame.var(11));
		assertEquals('W', TestGame.var(12));
		assertEquals("world42", Engine.getString(2));
		assertEquals("<world42>", Engine.getString(4));
		// The cleared string is '|' alone, and appending it adds nothing
		assertEquals(1, TestGame.var(13));
		assertEquals("", Engine.getString(1));
		assertEquals("7", Engine.getString(5));
	}

	@Test
	public void aStringLongerThanItsSlotIsCutAtTheCapacity() throws Exception {
		TestGame.text("text.txt", "Hello|", "|\0\0", "Next|");
		TestGame.run(TestGame.code(63, 124, "text", 63, 13, 3, 2, 63, 177, 10, 3, 22, 17, 13));
		assertEquals("Hel", Engine.getString(1));
		assertEquals(3, TestGame.var(10));
		assertEquals("Next", Engine.getString(2));
	}

	@Test
	public void textLinesBreaksAtTheLastSpaceThatFitsOrInsideAWord() throws Exception {
		font();
		TestGame.text("text.txt", "AAA AAA AAAAAAAA|", EMPTY16 + "\0\0\0\0");
		// One tile is 16 pixels: five glyphs of advance 3
		TestGame.run(TestGame.code(63, 16, "fnt", 63, 230, 63, 124, "text.txt", 63, 147, 0, 3, 2, 1, 21, 10,
				63, 17, 3, 11, 12, 22, 17, 13));
		assertEquals("AAA|AAA|AAAAA|AAA", Engine.getString(1));
		assertEquals(4, TestGame.var(10));
		// Width 15 and 4 lines of 5 pixels, in 1/64 tiles
		assertEquals((15 << 6) / 16, TestGame.var(11));
		assertEquals((20 << 6) / 16, TestGame.var(12));
	}

	@Test
	public void stringsAreDrawnInTheFontAtTheirAdvanceAndAlignment() throws Exception {
		font();
		TestGame.text("text.txt", "0A|", "A|", "|");
		// Screen mode 1 (tiles of 176 / 8 pixels, 2 pixels down) at (10, 20): "0A" from there, "A" and
		// the number 0 ending there, the empty string
		TestGame.run(TestGame.code(63, 16, "fnt", 63, 230, 63, 124, "text.txt", 63, 1, 1,
				TestGame.move(10, 18), 63, 62, 0, 0, 63, 83, 10, 2,
				22, 27, 2, 0, 0, 63, 31, 3, 0, 2, 2, 27, 4, 1, 1, 17, 13));
		assertEquals((6 << 6) / 22, TestGame.var(10));
		int[] screen = TestGame.screen();
		assertEquals(GREEN, TestGame.pixel(screen, 10, 20));
		assertEquals(GREEN, TestGame.pixel(screen, 12, 23));
		assertEquals(RED, TestGame.pixel(screen, 13, 20));
		assertEquals(RED, TestGame.pixel(screen, 16, 23));
		assertEquals(WHITE, TestGame.pixel(screen, 17, 20));
		assertEquals(WHITE, TestGame.pixel(screen, 10, 24));
		// Right and bottom aligned: a line of 5 pixels, the fixed-width digit after the glyph
		assertEquals(WHITE, TestGame.pixel(screen, 3, 15));
		assertEquals(RED, TestGame.pixel(screen, 4, 15));
		assertEquals(RED, TestGame.pixel(screen, 6, 18));
		assertEquals(GREEN, TestGame.pixel(screen, 7, 15));
		assertEquals(GREEN, TestGame.pixel(screen, 10, 18));
		assertEquals(WHITE, TestGame.pixel(screen, 4, 19));
	}
}
