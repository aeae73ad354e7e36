import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Test helper: writes a game's data into the root of the test class path, which stands before
 * the program's own resources, and runs it as the host does: CGame in MicroEmulator, headless, in
 * this JVM. Also builds bytecode and the data formats of the README.
 */
final class TestGame {

	static final File DIR;
	static {
		try {
			DIR = new File(TestGame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Data files of an earlier test class
		for (File file : DIR.listFiles()) {
			if (file.isFile() && !file.getName().endsWith(".class")) {
				file.delete();
			}
		}
	}

	private TestGame() {
	}

	static void file(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(data);
		out.close();
	}

	/** One ISO-8859-1 line each. */
	static void text(String name, String... lines) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		file(name, text.toString().getBytes("ISO-8859-1"));
	}

	/** Writes /allscripts1.bin, starts the game (or restarts it from script 0) and lets it run a few frames. */
	static void run(byte[]... scripts) throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(scripts.length);
		file.write(0);
		int offset = scripts.length * 3;
		for (byte[] script : scripts) {
			file.write(bytes(offset, 3));
			offset += 4 + script.length;
		}
		for (byte[] script : scripts) {
			file.write(bytes(script.length, 3));
			file.write(0);
			file.write(script);
		}
		file("allscripts1.bin", file.toByteArray());
		if (CGame.canvas == null) {
			start();
		} else {
			CGame.paused = false;
			synchronized (CGame.canvas) {
				CGame.canvas.reset();
			}
			if (!CGame.running) {
				CGame.running = true;
				new Thread(CGame.canvas).start();
			}
		}
		frames(3);
	}

	/** Starts the game with the data written so far and the program's own, and waits for its first frame. */
	static void start() throws InterruptedException {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CGame" });
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000L;
		while (Controls.frameCount < 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
	}

	/** Waits until the game loop has run count more frames. */
	static void frames(int count) throws InterruptedException {
		int target = Controls.frameCount + count;
		long end = System.currentTimeMillis() + 10000L;
		while (Controls.frameCount < target && System.currentTimeMillis() < end) {
			Thread.sleep(5L);
		}
	}

	/** Stops the game loop after the frame it is in, and its paint. */
	static void freeze() throws InterruptedException {
		CGame.paused = true;
		Thread.sleep(150L);
	}

	/** The screen as last painted. */
	static int[] screen() throws InterruptedException {
		frames(2);
		Thread.sleep(60L);
		synchronized (CGame.canvas) {
			return Controls.screen.pixels.clone();
		}
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[y * Engine.screenWidth + x] & 0xffffff;
	}

	/** A global variable (0..59) of the scripts. */
	static int var(int index) throws Exception {
		Field variables = GameScript.class.getDeclaredField("variables");
		variables.setAccessible(true);
		return ((int[]) variables.get(null))[index];
	}

	// Bytecode: an Integer is one byte, a String is written with its 0 end, a byte[] as it is

	static byte[] code(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof Integer) {
				out.write((Integer) part);
			} else if (part instanceof String) {
				byte[] text = ((String) part).getBytes();
				out.write(text, 0, text.length);
				out.write(0);
			} else {
				byte[] data = (byte[]) part;
				out.write(data, 0, data.length);
			}
		}
		return out.toByteArray();
	}

	/** A little-endian value of count bytes. */
	static byte[] bytes(int value, int count) {
		byte[] data = new byte[count];
		for (int n = 0; n < count; n++) {
			data[n] = (byte) (value >> (n << 3));
		}
		return data;
	}

	static byte[] s16(int value) {
		return bytes(value, 2);
	}

	/** Opcode 63/100/0: moves the object by pixels. */
	static byte[] move(int x, int y) {
		return code(63, 100, 0, s16(x), s16(y));
	}

	// Data formats

	/** An 8-bit BMP; indices row by row from the top. */
	static byte[] bmp(int width, int height, int[] palette, int[] indices) {
		int stride = width + 3 & ~3;
		int start = 54 + palette.length * 4;
		byte[] data = new byte[start + stride * height];
		data[0] = 'B';
		data[1] = 'M';
		System.arraycopy(bytes(data.length, 4), 0, data, 2, 4);
		System.arraycopy(bytes(start, 4), 0, data, 10, 4);
		data[14] = 40;
		System.arraycopy(bytes(width, 4), 0, data, 18, 4);
		System.arraycopy(bytes(height, 4), 0, data, 22, 4);
		data[26] = 1;
		data[28] = 8;
		System.arraycopy(bytes(palette.length, 4), 0, data, 46, 4);
		for (int n = 0; n < palette.length; n++) {
			System.arraycopy(bytes(palette[n], 3), 0, data, 54 + n * 4, 3);
		}
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				data[start + (height - 1 - row) * stride + col] = (byte) indices[row * width + col];
			}
		}
		return data;
	}

	/** A SPRT image; each run is its rows of palette indices, index 0 transparent. */
	static byte[] sprt(int[] palette, int[][]... runs) {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		int rows = 0;
		for (int[][] run : runs) {
			table.write(bytes(rows, 2), 0, 2);
			table.write(0);
			table.write(0);
			table.write(run[0].length);
			for (int[] row : run) {
				offsets.write(bytes(pixels.size(), 2), 0, 2);
				for (int col = 0; col < row.length; col += 63) {
					int length = Math.min(63, row.length - col);
					pixels.write(128 | length);
					for (int n = 0; n < length; n++) {
						pixels.write(row[col + n]);
					}
				}
				rows++;
			}
		}
		table.write(bytes(rows, 2), 0, 2);
		table.write(new byte[3], 0, 3);
		return code("SPRT".getBytes(), 0, s16(palette.length), rgb(palette), s16(runs.length), table.toByteArray(),
				offsets.toByteArray(), bytes(pixels.size(), 3), pixels.toByteArray());
	}

	private static byte[] rgb(int[] palette) {
		byte[] data = new byte[palette.length * 3];
		for (int n = 0; n < palette.length; n++) {
			data[n * 3] = (byte) (palette[n] >> 16);
			data[n * 3 + 1] = (byte) (palette[n] >> 8);
			data[n * 3 + 2] = (byte) palette[n];
		}
		return data;
	}

	/** A sprite set; each frame is run, x, y, bank, width, height, flags. */
	static byte[] set(int fontFrame, String[] banks, int[]... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes(frames.length, 2), 0, 2);
		out.write(bytes(fontFrame, 2), 0, 2);
		out.write(banks.length);
		for (String bank : banks) {
			byte[] name = code(bank);
			out.write(name, 0, name.length);
		}
		for (int[] frame : frames) {
			out.write(bytes(frame[0], 2), 0, 2);
			for (int n = 1; n < 7; n++) {
				out.write(frame[n]);
			}
		}
		return out.toByteArray();
	}

	/** A map: each plane is width × height bytes, row by row. */
	static byte[] map(int width, int height, int tileWidth, int tileHeight, int[] tiles, int[] types, int[] sectors) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes(width, 2), 0, 2);
		out.write(bytes(height, 2), 0, 2);
		out.write(tileWidth);
		out.write(tileHeight);
		for (int[] plane : new int[][] { tiles, types, sectors }) {
			for (int value : plane) {
				out.write(value);
			}
		}
		return out.toByteArray();
	}
}
