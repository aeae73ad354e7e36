import java.io.IOException;
import java.io.InputStream;

/**
 * The sprite set: frames of SPRT or BMP banks, read from /<name>.set. Each frame is 8 bytes of
 * frameData: run index (u16), x and y offset (s8), bank (u8), width and height (u8), flags (u8).
 */
final class SpriteSet {

	// The banks of the set loaded last, kept for a set that names the same files
	private static String[] lastNames = new String[0];
	private static Sprite[] lastBanks = new Sprite[0];

	public int frameCount;
	public byte[] frameData;
	public Sprite[] banks;
	// First frame of the font, -1 when the set has none
	public int fontFrame = -1;
	private String[] bankNames = new String[0];

	public SpriteSet(String name, boolean keepBanks) {
		InputStream in = Engine.openResource("/" + name + ".set");
		if (in == null) {
			frameData = new byte[0];
			banks = new Sprite[0];
			return;
		}
		try {
			frameCount = Engine.readShort(in);
			fontFrame = (short) Engine.readShort(in);
			bankNames = new String[in.read() & 255];
			for (int n = 0; n < bankNames.length; n++) {
				bankNames[n] = readName(in);
			}
			frameData = new byte[frameCount << 3];
			Engine.readBytes(in, frameData, 0, frameData.length);
			in.close();
		} catch (IOException e) {
			frameData = new byte[frameCount << 3];
		}
		banks = new Sprite[bankNames.length];
		for (int n = 0; n < banks.length; n++) {
			for (int last = 0; keepBanks && last < lastNames.length; last++) {
				if (bankNames[n].equals(lastNames[last])) {
					banks[n] = lastBanks[last];
				}
			}
			if (banks[n] == null) {
				banks[n] = Sprite.load("/" + bankNames[n]);
			}
		}
		lastNames = bankNames;
		lastBanks = banks;
	}

	private static String readName(InputStream in) throws IOException {
		StringBuffer name = new StringBuffer();
		int c;
		while ((c = in.read()) > 0) {
			name.append((char) c);
		}
		return name.toString();
	}

	public int frameOffset(int frame) {
		return frame << 3;
	}

	public int frameX(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameData[(frame << 3) + 2];
	}

	public int frameY(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameData[(frame << 3) + 3];
	}

	public int frameWidth(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameData[(frame << 3) + 5] & 255;
	}

	public int frameHeight(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameData[(frame << 3) + 6] & 255;
	}

	/** Draws a frame with its top left at x + frameX, y + frameY, mirrored and flipped in its box. */
	public void draw(Screen screen, int frame, int x, int y, boolean skip) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		int offset = frame << 3;
		int bank = frameData[offset + 4] & 255;
		if (bank >= banks.length || banks[bank] == null) {
			return;
		}
		Sprite sprite = banks[bank];
		int run = frameData[offset] & 255 | (frameData[offset + 1] & 255) << 8;
		int width = frameData[offset + 5] & 255;
		int height = frameData[offset + 6] & 255;
		int flags = (frameData[offset + 7] ^ Engine.spriteFlags) & 3;
		x += frameData[offset + 2];
		y += frameData[offset + 3];
		// A SPRT bank holds its encoded rows as one column of width 1
		if (sprite.width > 1) {
			drawCell(screen, sprite, run, x, y, width, height, flags);
			return;
		}
		sprite.drawColumn(screen, (flags & 1) != 0 ? x + width : x, (flags & 2) != 0 ? y + height : y, run, flags, skip);
	}

	/** A BMP bank has no runs: the run index is the cell of a grid of frame-sized cells, row by row. */
	private static void drawCell(Screen screen, Sprite sprite, int cell, int x, int y, int width, int height, int flags) {
		if (width <= 0 || height <= 0 || sprite.width < width) {
			return;
		}
		int perRow = sprite.width / width;
		int sourceX = cell % perRow * width;
		int sourceY = cell / perRow * height;
		for (int row = 0; row < height; row++) {
			int targetY = y + ((flags & 2) != 0 ? height - 1 - row : row);
			if (targetY < screen.minY || targetY >= screen.maxY || sourceY + row >= sprite.height) {
				continue;
			}
			for (int col = 0; col < width; col++) {
				int targetX = x + ((flags & 1) != 0 ? width - 1 - col : col);
				if (targetX < screen.minX || targetX >= screen.maxX) {
					continue;
				}
				int color = sprite.palette[sprite.pixels[(sourceY + row) * sprite.width + sourceX + col] & 255];
				// Magenta marks transparent pixels, as in the tile sheets
				if (color != 0xff00ff) {
					int index = targetY * screen.width + targetX;
					screen.pixels[index] = Sprite.scaled ? Sprite.blendColors(color, screen.pixels[index]) : color;
				}
			}
		}
	}

	/** Reads the banks' image files again. */
	public void reload() {
		for (int n = 0; n < banks.length; n++) {
			banks[n] = Sprite.load("/" + bankNames[n]);
		}
	}
}
