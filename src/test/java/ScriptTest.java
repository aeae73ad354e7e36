import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bytecode itself: variables, arithmetic, jumps, calls and tables; objects that create, find,
 * change and remove each other; the time.
 */
public class ScriptTest {

	private static final int RED = 0xff0000, WHITE = 0xffffff;

	/** Set "sp": frame 0 a red 4 x 4 box. */
	private static void redBox() throws Exception {
		int[] row = { 1, 1, 1, 1 };
		TestGame.file("sp.sprt", TestGame.sprt(new int[] { 0, RED }, new int[][] { row, row, row, row }));
		TestGame.file("sp.set", TestGame.set(-1, new String[] { "sp.sprt" }, new int[] { 0, 0, 0, 0, 4, 4, 0 }));
	}

	@Test
	public void variablesArithmeticJumpsCallsAndTablesLeaveTheirValues() throws Exception {
		// 0: jump over the subroutine (3: var 7 + 1, return) and the table (6: 1, 0, 0, 0, -204)
		TestGame.run(TestGame.code(5, TestGame.s16(12), 11, 7, 15, 1, 0, 0, 0, 0x34, 0xff,
				// A global, a local copied into a global, and 120 for global 39
				0, 1, 5, 0, 60, 7, 0x40, 2, 60, 0, 120, 9,
				// ((5 + 3) * 3) / 4, then divided by 0, which is skipped
				10, 1, 3, 23, 1, 3, 24, 1, 4, 24, 1, 0,
				// var 1 is 6: the jump over var 4 = 99 is taken; var 1 is not 7: the one over var 5 = 1 is not
				0, 4, 0, 6, 1, 6, 1, 1, 4, 0, 4, 99, 6, 1, 7, 1, 1, 4, 0, 5, 1,
				// The call, and the return to the read of table entry 2
				0, 7, 0, 7, TestGame.s16(3), 28, 11, TestGame.s16(6), 2,
				// Entry 1 written from var 8 and read back; byte 0 written and read back
				3, 8, TestGame.s16(0x1234), 0x80 | 39, 1, 8, TestGame.s16(6), 1, 28, 9, TestGame.s16(6), 1,
				38, -3, TestGame.s16(6), 0, 29, 10, TestGame.s16(6), 0,
				// Global 50; entry 1 of a 16-bit and of a 32-bit table filled and read back, in the spare bytes at 124
				0, 50, 8, 63, 111, TestGame.s16(124), 1, 1, 40, 28, 12, TestGame.s16(124), 1,
				63, 112, TestGame.s16(124), 1, 1, 9, 63, 66, 13, TestGame.s16(124), 1, 22, 17, 13, new byte[8]));
		assertEquals(6, TestGame.var(1));
		assertEquals(7, TestGame.var(2));
		assertEquals(9, TestGame.var(39));
		assertEquals(0, TestGame.var(4));
		assertEquals(1, TestGame.var(5));
		assertEquals(1, TestGame.var(7));
		assertEquals(-204, TestGame.var(11));
		assertEquals(0x1234, TestGame.var(9));
		assertEquals(-3, TestGame.var(10));
		assertEquals(8, TestGame.var(50));
		assertEquals(40, TestGame.var(12));
		assertEquals(9, TestGame.var(13));
	}

	@Test
	public void objectsFindEachOtherByCollisionWriteALocalAndRemoveAnother() throws Exception {
		redBox();
		// A waits a frame, finds B over it (frame 0 at 22, 22), writes B's local 0 and removes C (id 3)
		byte[] a = TestGame.code(TestGame.move(23, 22), 17, 63, 12, 0, 21, 31, 0, 128, 77, 0, 30, 3, 45, 30, 63, 27,
				22, 17, 13);
		// B at 20, 20 copies its local 0 into var 32 each frame; C at 60, 20 counts its frames in var 33
		byte[] b = TestGame.code(TestGame.move(21, 20), 22, 25, 0, 0x40, 32, 60, 17, 13);
		byte[] c = TestGame.code(TestGame.move(61, 20), 0, 33, 0, 22, 25, 0, 11, 33, 17, 13);
		int start = 4 + 9 + 3;
		TestGame.run(TestGame.code(63, 16, "sp", 63, 11, 1), TestGame.code(63, 62, 0, 0, 53, TestGame.s16(start), 53,
				TestGame.s16(start + a.length), 53, TestGame.s16(start + a.length + b.length), 22, 17, 13, a, b, c));
		TestGame.frames(3);
		assertEquals(1, TestGame.var(31));
		assertEquals(77, TestGame.var(32));
		assertEquals(1, TestGame.var(33));
		int[] screen = TestGame.screen();
		assertEquals(RED, TestGame.pixel(screen, 21, 21));
		assertEquals(WHITE, TestGame.pixel(screen, 61, 21));
	}

	@Test
	public void calleeThatEndsItselfIsRemovedAndAnEffectStaysWhereItWasPlaced() throws Exception {
		redBox();
		// A at 20, 20 calls the subroutine of B (id 3) at 70, which ends B; E places an effect at 60, 20
		// and stands at 80, 20
		byte[] a = TestGame.code(TestGame.move(21, 21), 63, 85, 3, TestGame.s16(70), 22, 25, 0, 17, 13);
		byte[] e = TestGame.code(TestGame.move(61, 21), 25, 0, 63, 125, 0, 0, TestGame.move(20, 0), 22, 25, 0, 17, 13);
		byte[] b = TestGame.code(TestGame.move(41, 21), 22, 25, 0, 17, 13, 50);
		TestGame.run(TestGame.code(63, 16, "sp", 63, 11, 1), TestGame.code(63, 62, 0, 0, 53, TestGame.s16(16), 53,
				TestGame.s16(16 + a.length), 53, TestGame.s16(16 + a.length + e.length), 22, 17, 13, a, e, b));
		TestGame.frames(3);
		assertTrue(CGame.running);
		int[] screen = TestGame.screen();
		assertEquals(RED, TestGame.pixel(screen, 21, 21));
		assertEquals(WHITE, TestGame.pixel(screen, 41, 21));
		assertEquals(RED, TestGame.pixel(screen, 61, 21));
		assertEquals(RED, TestGame.pixel(screen, 81, 21));
	}

	@Test
	public void timeSinceTheStartGrowsBetweenFrames() throws Exception {
		TestGame.run(TestGame.code(22, 63, 120, 0, 21, 40, 17, 13));
		int time = TestGame.var(40);
		Thread.sleep(100L);
		TestGame.frames(2);
		assertTrue(TestGame.var(40) >= time + 100);
	}
}
