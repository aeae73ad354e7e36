/**
 * The sprite set: frames of SPRT or BMP banks, read from /<name>.set. Each frame is 8 bytes of
 * frameData: run index (u16), x and y offset (s8), bank (u8), width and height (u8), flags (u8).
 */
final class SpriteSet {

	public int frameCount;
	public byte[] frameData;
	public Sprite[] banks;

	public SpriteSet(String name, boolean keepBanks) {
		throw new UnsupportedOperationException("sprite sets: not written yet");
	}

	public int frameOffset(int frame) {
		return frame << 3;
	}

	public int frameX(int frame) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int frameY(int frame) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int frameWidth(int frame) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int frameHeight(int frame) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void draw(Screen screen, int frame, int x, int y, boolean skip) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reload() {
		throw new UnsupportedOperationException("not written yet");
	}
}
