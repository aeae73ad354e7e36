/**
 * Bitmap font: maps ASCII code points to glyph tiles of a tile map
 * via a {@code baseIndex} and tracks horizontal advance per glyph.
 */
final class Font
{
	/** ASCII-indexed advance widths in pixels (0..223 maps to 32..255). */
	byte[] advances;
	/** Tile index of glyph 0 within the active tile map. */
	private int		baseIndex;

	/**
	 * @param spriteSet sprite set that holds the glyphs.
	 * @param baseIndex tile index of glyph 0.
	 */
	Font(SpriteSet spriteSet, int baseIndex)
	{
		this.baseIndex = baseIndex;
		this.advances = new byte[224];

		for (int i = 1; i < 224; i++)
		{
			int idx = i + baseIndex;

			int lofs = spriteSet.frameX(idx);
			int hofs = spriteSet.frameX(idx + 224);
			int lmax = lofs + spriteSet.frameWidth(idx);
			int hmax = hofs + spriteSet.frameWidth(idx + 224);

			if (hofs != hmax)
			{
				int left = (lofs < hofs ? lofs : hofs);
				int right = (lmax > hmax ? lmax : hmax);
				this.advances[i] = (byte)(right - left - 1);
			}
			else
			{
				this.advances[i] = (byte)(lmax - lofs - 1);
			}
		}
		this.advances[0x80] = this.advances[0] = (byte)((this.advances[33] << 1) / 3 - 1);
	}

	/** ASCII → glyph index within {@link #advances}; maps control characters and space to 0. */
	static int glyphIndex(int cp)
	{
		int code = cp & 0xFF;
		return code < 32 ? 0 : code - 32;
	}


	/**
	 * Renders {@code text[offset..offset+length]} to {@code dst} starting at
	 * {@code (x, y)}, advancing by the glyph advances. The left offset of the
	 * first glyph shifts the whole string horizontally.
	 * @return the X position after the last glyph (advance applied).
	 */
	final int drawText(Screen dst, byte[] text, int offset, int length, int x, int y, boolean fixed)
	{
		int shift = 0;
		byte spacing = Engine.charSpacing;
		int firstGlyph;
		int firstLeft;
		if ((firstGlyph = Font.glyphIndex(text[offset] & 0xFF)) == 0)
			shift = -GameScript.spriteSet.frameX(this.baseIndex + Font.glyphIndex(65));
		else
		{
			firstLeft = GameScript.spriteSet.frameX(this.baseIndex + firstGlyph);
			int secondLeft = GameScript.spriteSet.frameX(this.baseIndex + firstGlyph + 224);
			shift = -(secondLeft < firstLeft ? secondLeft : firstLeft);
		}
		int end = length + offset;

		for (int i = offset; i < end && text[i] != '\000'; i++)
		{
			int glyph;
			if ((glyph = Font.glyphIndex(text[i])) != 124)
			{
				if (GameScript.spriteSet.frameWidth(glyph += this.baseIndex) != 0)
				{
					GameScript.spriteSet.draw(dst, glyph, x + shift, y, false);
					GameScript.spriteSet.draw(dst, glyph + 224, x + shift, y, false);
				}
				x += (fixed ? this.advances[16] : this.advances[glyph - this.baseIndex]) + spacing;
			}
		}
		return x;
	}

	/** Returns the advance width for {@code cp} including the global {@link Engine#charSpacing} gap. */
	final int charAdvance(int cp)
	{
		return this.advances[Font.glyphIndex(cp)] + Engine.charSpacing;
	}


	/** Returns the line height in pixels derived from 'A's tile span. */
	final int getLineHeight()
	{
		return GameScript.spriteSet.frameHeight(this.baseIndex + 65 - 32) * 10 >> 3;
	}
}
