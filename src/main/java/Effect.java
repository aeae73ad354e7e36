/**
 * A static effect placed by opcode 125: one sprite frame drawn at a fixed map position, with the
 * image options and draw flags of the object that placed it.
 */
final class Effect extends Engine {

	public int left, right, top, bottom;
	public int x, y;
	public int frame;
	public int layer;
	public int originX, originY, anchorX, anchorY, clipX, clipY, flags;
	// Set when the effect sorts below its creator: its next draw is skipped once
	public boolean skipDraw;

	public Effect(int left, int right, int top, int bottom, int x, int y, int frame, int layer) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.layer = layer;
	}
}
