/**
 * A pixel buffer in 0xRRGGBB form with a clip rectangle. The game screen is one, and so is the
 * buffer the map tiles are drawn into.
 */
final class Screen {

	public int[] pixels;
	public int width;
	public int height;

	// Clip bounds: minX/minY inclusive, maxX/maxY exclusive
	public int minX, minY, maxX, maxY;

	public int mode;
	public int transparentColor;

	// The map tile buffer, dropped on a stage load
	public Screen buffer;

	public Screen(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		setClip(0, 0, width, height);
	}

	public void setTransparent(int color) {
		transparentColor = color;
	}

	public void setClip(int x, int y, int width, int height) {
		minX = x;
		minY = y;
		maxX = x + width;
		maxY = y + height;
	}
}
