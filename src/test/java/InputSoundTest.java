import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Sound, keys, the pointer, pause and resume, each reaching the scripts through MicroEmulator.
 */
public class InputSoundTest {

	// A MIDI file of one note
	private static final byte[] MIDI = TestGame.code("MThd".getBytes(), 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			"MTrk".getBytes(), 0, 0, 0, 12, 0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xff, 0x2f, 0);

	private static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits up to five seconds for a track to get a player or lose it. */
	private static void awaitPlayer(boolean present) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000L;
		while ((Music.player != null) != present && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
	}

	@Test
	public void trackPlaysStepsStopsAndNothingPlaysWithSoundOff() throws Exception {
		TestGame.file("3.mid", MIDI);
		TestGame.run(TestGame.code(63, 5, 3, 22, 17, 13));
		// Started, or failed to start where no sound device is: the game goes on either way
		awaitPlayer(true);
		assertEquals(Player.STARTED, Music.player.getState());
		TestGame.run(TestGame.code(63, 172, 2, 22, 17, 13));
		assertEquals(90, Music.volume);
		assertNotNull(Music.player);

		TestGame.run(TestGame.code(63, 41, 0, 63, 5, 3, 22, 17, 13));
		Thread.sleep(300L);
		assertNull(Music.player);

		TestGame.run(TestGame.code(63, 41, 1, 63, 5, 3, 22, 17, 13));
		awaitPlayer(true);
		// The watchdog's sound off
		CGame.setSoundEnabled(false);
		assertNull(Music.player);
		TestGame.run(TestGame.code(63, 5, 3, 22, 17, 13));
		Thread.sleep(300L);
		assertNull(Music.player);
		assertTrue(CGame.running);
	}

	@Test
	public void keyPressAndReleaseReachKeyTriggerAndTimerTests() throws Exception {
		int key = Canvas.KEY_NUM5;
		// Each frame: var 1 = key held (47), var 2 += trigger (19), var 3 += timer (46),
		// var 4 = the held key (63/84), var 5 = the last key (63/175)
		TestGame.run(TestGame.code(22, 47, key, TestGame.s16(11), 0, 1, 0, 5, TestGame.s16(14), 0, 1, 1,
				19, key, TestGame.s16(21), 5, TestGame.s16(23), 11, 2,
				46, key, TestGame.s16(30), 5, TestGame.s16(32), 11, 3,
				63, 84, 4, 63, 175, 21, 5, 17, 13));
		host().keyPressed(key);
		TestGame.frames(3);
		assertEquals(1, TestGame.var(1));
		assertEquals(key, TestGame.var(4));
		assertEquals(key, TestGame.var(5));
		TestGame.frames(3);
		// A press sets its trigger and timer once; the scripts consume them
		assertEquals(1, TestGame.var(2));
		assertEquals(1, TestGame.var(3));

		host().keyReleased(key);
		TestGame.frames(3);
		assertEquals(0, TestGame.var(1));
		assertEquals(0, TestGame.var(4));
		assertEquals(key, TestGame.var(5));
		assertEquals(1, TestGame.var(2));

		// 63/35 sets the key state that 63/84 reads
		TestGame.run(TestGame.code(63, 35, 42, 63, 84, 1, 22, 17, 13));
		assertEquals(42, TestGame.var(1));
	}

	@Test
	public void pointerPressIsReadBackAtThePressedPoint() throws Exception {
		// Each frame: vars 1, 2 = the pointer in 1/64 tiles (63/121), var 3 = touch state (63/253)
		TestGame.run(TestGame.code(22, 63, 121, 0, 1, 2, 63, 253, 3, 17, 13));
		host().pointerPressed(40, 60);
		TestGame.frames(3);
		// 16-pixel tiles: 40 px is 40 * 64 / 16
		assertEquals(160, TestGame.var(1));
		assertEquals(240, TestGame.var(2));
		assertEquals(1, TestGame.var(3));
		host().pointerReleased(40, 60);
		TestGame.frames(3);
		assertEquals(0, TestGame.var(3));
	}

	@Test
	public void pauseAndAHiddenCanvasHaltTheGameWhichGoesOnWhereItWas() throws Exception {
		TestGame.file("3.mid", MIDI);
		CGame.setSoundEnabled(true);
		// Each frame: var 1 += 1
		TestGame.run(TestGame.code(63, 5, 3, 22, 11, 1, 17, 13));
		awaitPlayer(true);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Music.player);
		Thread.sleep(100L);
		int frames = Controls.frameCount;
		int count = TestGame.var(1);
		Thread.sleep(400L);
		assertEquals(frames, Controls.frameCount);
		assertEquals(count, TestGame.var(1));
		MIDletBridge.getMIDletAccess().startApp();
		TestGame.frames(3);
		assertTrue(Controls.frameCount > frames);
		assertTrue(TestGame.var(1) > count);

		// An Alert over the canvas halts the loop until it times out
		TestGame.run(TestGame.code(63, 5, 3, 22, 11, 1, 17, 13));
		awaitPlayer(true);
		Alert alert = new Alert("Alert", "over the game", null, null);
		alert.setTimeout(2500);
		CGame.display.setCurrent(alert, CGame.canvas);
		Thread.sleep(300L);
		frames = Controls.frameCount;
		count = TestGame.var(1);
		Thread.sleep(1500L);
		assertEquals(frames, Controls.frameCount);
		assertEquals(count, TestGame.var(1));
		// The watchdog stopped the sound
		assertNull(Music.player);
		Thread.sleep(1500L);
		assertEquals(CGame.canvas, CGame.display.getCurrent());
		TestGame.frames(3);
		assertTrue(TestGame.var(1) > count);
	}
}
