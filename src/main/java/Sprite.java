import java.io.InputStream;

/**
 * Palette-based sprite decoder, plus a handful of blend/blit helpers.
 *
 * <p><b>Format</b> (loaded via {@link #load}): the file begins with the magic
 * bytes {@code "SPRT"}, a one-byte flag selecting 24-bit or 16-bit row
 * offsets, a short with the number of palette entries, three bytes per colour
 * in RGB order, a short run count, per run a (first row, palette base) short
 * pair and a width byte, the row offset table, and finally a 24-bit length
 * followed by the run-length encoded pixel data. 8-bit {@code "BM"} bitmaps
 * are read as well.
 *
 * <p>{@link #setScale(int,int)} takes percentages and stores them as 7-bit
 * fixed-point values (128 = 100%).
 */
public final class Sprite
{
	/** Sprite dimensions, populated by {@link #load(String)}. */
	public int				width;
	/** Sprite dimensions, populated by {@link #load(String)}. */
	public int				height;

	/** Number of palette colours. */
	private int				paletteSize;
	/** Number of runs; the run tables hold one extra terminating entry. */
	private int				offsetCount;

	/** Decoded palette in {@code 0xRRGGBB} form. */
	public int[]			palette;
	/** Indexed pixel data (BMP) or run-length encoded pixel data (SPRT). */
	public byte[]			pixels;
	/** 16-bit row offsets into {@link #pixels}. */
	private short[]			shortRowOffsets;
	/** 24-bit row offsets into {@link #pixels}. */
	private int[]			wideRowOffsets;
	/** First row-offset entry of each run. */
	private short[]			columnStart;
	/** Palette offset added to the colour indices of each run. */
	private short[]			paletteBase;
	/** Width in pixels of each run. */
	private byte[]			columnLength;
	/** 7-bit fixed-point scale factor applied to source colours. */
	private static int		sourceScale	= 100;
	/** 7-bit fixed-point scale factor applied to destination colours. */
	private static int		destScale	= 0;
	/** True if {@link #setScale} set non-identity values; selects the blending render path. */
	public static boolean	scaled		= false;

	private Sprite()
	{
	}


	/**
	 * Sets the global colour scale. {@code x} controls how much of the
	 * source contributes (0-100); {@code y} controls how much of the
	 * destination is blended in (0-100).
	 */
	public static void setScale(int x, int y)
	{
		sourceScale = (x << 7) / 100;
		destScale = (y << 7) / 100;
		scaled = (x != 100 || y != 0);
	}


	/**
	 * Loads a sprite from a {@code "SPRT"} or {@code "BM"} resource. Produces
	 * a {@code Sprite} with decoded palette and pixel data; with other magic
	 * bytes the sprite stays empty.
	 *
	 * @param path resource path passed to {@link Engine#openResource(String)}.
	 * @return the loaded sprite, or {@code null} if the resource could not be
	 *         read.
	 */
	static Sprite load(String path)
	{
		Sprite sprite = new Sprite();
		InputStream inputStream = null;

		try
		{
			int magic0 = (inputStream = Engine.openResource(path)).read();
			int magic1 = inputStream.read();
			int magic2 = inputStream.read();
			int magic3 = inputStream.read();

			if (magic0 == 'S' && magic1 == 'P' && magic2 == 'R' && magic3 == 'T')
			{
				int wideOffsets = inputStream.read();
				sprite.paletteSize = Engine.readShort(inputStream);
				sprite.palette = new int[sprite.paletteSize];

				for (int i = 0; i < sprite.paletteSize; i++)
				{
					int r = inputStream.read() & 0xFF;
					int g = inputStream.read() & 0xFF;
					int b = inputStream.read() & 0xFF;

					sprite.palette[i] = ((r << 16) + (g << 8) + b);
				}
				sprite.offsetCount = Engine.readShort(inputStream);
				sprite.columnStart = new short[sprite.offsetCount + 1];
				sprite.paletteBase = new short[sprite.offsetCount + 1];
				sprite.columnLength = new byte[sprite.offsetCount + 1];

				for (int i = 0; i <= sprite.offsetCount; i++)
				{
					sprite.columnStart[i] = (short)Engine.readShort(inputStream);
					sprite.paletteBase[i] = (short)Engine.readShort(inputStream);
					sprite.columnLength[i] = (byte)inputStream.read();
				}
				short total = sprite.columnStart[sprite.offsetCount];

				if (wideOffsets == 1)
				{
					sprite.wideRowOffsets = new int[total];

					for (int i = 0; i < total; i++)
					{
						sprite.wideRowOffsets[i] = inputStream.read() & 0xFF;
						sprite.wideRowOffsets[i] += (inputStream.read() & 0xFF) << 8;
						sprite.wideRowOffsets[i] += (inputStream.read() & 0xFF) << 16;
					}
				}
				else
				{
					sprite.shortRowOffsets = new short[total];

					for (int i = 0; i < total; i++)
					{
						sprite.shortRowOffsets[i] = (short)(inputStream.read() & 0xFF);
						sprite.shortRowOffsets[i] += (inputStream.read() & 0xFF) << 8;
					}
				}
				sprite.height = inputStream.read() & 0xFF;
				sprite.height += (inputStream.read() & 0xFF) << 8;
				sprite.height += (inputStream.read() & 0xFF) << 16;
				sprite.width = 1;
				sprite.pixels = new byte[sprite.width * sprite.height];

				for (int i = 0; i < sprite.width * sprite.height; i++)
					sprite.pixels[i] = (byte)inputStream.read();
			}
			else if (magic0 == 'B' && magic1 == 'M')
			{
				for (int i = 0; i < 14; i++)
					inputStream.read();
				sprite.width = Engine.readShort(inputStream);
				inputStream.read();
				inputStream.read();
				sprite.height = Engine.readShort(inputStream);

				for (int i = 0; i < 4; i++)
					inputStream.read();
				Engine.readShort(inputStream);

				for (int i = 0; i < 16; i++)
					inputStream.read();
				sprite.paletteSize = Engine.readShort(inputStream);

				if (sprite.paletteSize == 0) sprite.paletteSize = 256;

				for (int i = 0; i < 6; i++)
					inputStream.read();
				sprite.palette = new int[sprite.paletteSize];

				for (int i = 0; i < sprite.paletteSize; i++)
				{
					int b = inputStream.read() & 0xFF;
					int g = inputStream.read() & 0xFF;
					int r = inputStream.read() & 0xFF;

					inputStream.read();
					sprite.palette[i] = ((r << 16) + (g << 8) + b);
				}
				sprite.pixels = new byte[sprite.width * sprite.height];

				for (int i = 0; i < sprite.height; i++)
				{
					int pointer = (sprite.height - i - 1) * sprite.width;

					int k = 0;

					for (; k < sprite.width; k++)
						sprite.pixels[pointer++] = (byte)inputStream.read();

					for (; k < (sprite.width + 3 & 0xFFFFFFFC); k++)
						inputStream.read();
				}

			}
			inputStream.close();
		}
		catch(Exception e)
		{
			try
			{
				if (inputStream != null) inputStream.close();
			}
			catch(Exception e1)
			{
			}
			return null;
		}
		return sprite;
	}


	/** Returns the number of {@code Engine.tileWidth} × {@code Engine.tileHeight} frames per row × row count. */
	final int getFrameCount()
	{
		return this.width * this.height / (Engine.tileWidth * Engine.tileHeight);
	}


	/**
	 * Blits a single tile from this sprite onto {@code dst}, applying axis
	 * flips and optional clipping. Pixels whose palette colour is {@code 0xFF00FF}
	 * (magenta) are treated transparent.
	 *
	 * @param dst   destination canvas.
	 * @param dstX  screen X for the top-left of the tile.
	 * @param dstY  screen Y for the top-left of the tile.
	 * @param frame tile index, laid out row by row across the sprite.
	 * @param flags {@code &1} horizontal flip, {@code &2} vertical flip; any
	 *              other bit (including {@code 4}) is ignored.
	 * @param clip  if true, clamp the tile to {@code 0..}{@link Engine#clipRight}
	 *              horizontally and {@code 0..}{@link Engine#clipBottom} vertically.
	 */
	final void draw(Screen dst, int dstX, int dstY, int frame, int flags, boolean clip)
	{
		int tw = Engine.tileWidth;
		int th = Engine.tileHeight;
		int srcX = 0;
		int srcY = 0;
		int w = tw;
		int h = th;

		if (clip)
		{
			if (dstX < 0) { srcX = -dstX; w += dstX;dstX= 0; }

			if (dstY < 0) { srcY = -dstY; h += dstY;dstY= 0; }

			if (dstX + w > Engine.clipRight) w = Engine.clipRight - dstX;

			if (dstY + h > Engine.clipBottom) h = Engine.clipBottom - dstY;
		}

		if (w <= 0 || h <= 0) return;
		int tilesPerRow = this.width / tw;
		int row = frame / tilesPerRow;
		int col = frame % tilesPerRow;
		int src = col * tw + (row * th + srcY) * this.width + srcX;
		int[] dstBuf = dst.pixels;
		int dstIdx = dstX + dst.width * dstY;
		int dstRowStep = dst.width;
		int xStep = 1;

		if (row < 0 || row * th >= this.height) return;

		if ((flags & 1) != 0) { xStep = -1; dstIdx += w - 1; src += tw - w - 2 * srcX; } //flip hor

		if ((flags & 2) != 0) { dstIdx += (h - 1) * dstRowStep; dstRowStep = -dstRowStep; src += (th - h - 2 * srcY) * this.width; } //flip vert

		for (int y = 0; y < h; y++)
		{
			int srcIdx = src + y * this.width;
			int yIdx = dstIdx + y * dstRowStep;

			for (int x = 0; x < w; x++)
			{
				int pixel;

				if ((pixel = this.palette[this.pixels[srcIdx] & 0xFF]) != 0xFF00FF) dstBuf[yIdx] = pixel;

				srcIdx++;
				yIdx += xStep;
			}
		}
	}


	/** Blends {@code c1} weighted by {@link #sourceScale} with {@code c2} weighted by {@link #destScale}, clamping each channel. */
	public static final int blendColors(int c1, int c2)
	{
		int r = (((c1 & 0xFF0000) >> 7) * Sprite.sourceScale + ((c2 & 0xFF0000) >> 7) * Sprite.destScale);
		int g = ((c1 & 0xFF00) * Sprite.sourceScale + (c2 & 0xFF00) * Sprite.destScale) >> 7;
		int b = ((c1 & 0xFF) * Sprite.sourceScale + (c2 & 0xFF) * Sprite.destScale) >> 7;
		
		if (r < 0) r = 0; else if (r > 0xFF0000) r = 0xFF0000;
		if (g < 0) g = 0; else if (g > 0xFF00) g = 0xFF00;
		if (b < 0) b = 0; else if (b > 0xFF) b = 0xFF;

		return r & 0xFF0000 | g & 0xFF00 | b & 0xFF;
	}


	/**
	 * Helper for the scaled-render path of {@link #drawColumn}. Applies a
	 * single RLE run mode (0, 64, 128 or 192) to {@code nPixels}
	 * destination pixels, stepping the destination pointer by {@code step}
	 * each pixel, looking up colours at
	 * {@code palette[paletteOffset + pixels[src]]}, and returns the
	 * advanced {@code src} cursor.
	 */
	private int decodeRun(int mode, int nPixels, int src, int[] dstBuf, int dstIdx, int step, int paletteOffset)
	{
		switch (mode)
		{
			case 0:		// 00"??????" - skip N pixels
				break;

			case 64:	// 01"??????" - next N packed pixels
				for (; nPixels-- != 0; dstIdx += step)
					dstBuf[dstIdx] = Sprite.blendColors(this.palette[paletteOffset + (this.pixels[src++] & 0xFF)], dstBuf[dstIdx]);
				break;

			case 128:	// 10"??????" - N packed pixels, index 0 is transparent
				for (; nPixels-- != 0; dstIdx += step)
				{
					int pixel;

					if ((pixel = this.pixels[src++] & 0xFF) != 0) dstBuf[dstIdx] = Sprite.blendColors(this.palette[paletteOffset + pixel], dstBuf[dstIdx]);
				}
				break;

			default:	// 11"??????" - repeat the next pixel N times
				int pixel = this.palette[paletteOffset + (this.pixels[src++] & 0xFF)];

				for (; nPixels-- != 0; dstIdx += step) dstBuf[dstIdx] = Sprite.blendColors(pixel, dstBuf[dstIdx]);
		}
		return src;
	}


	/**
	 * Blits one run (a block of run-length encoded rows) of the sprite.
	 * {@code flags} mirrors the convention of {@link #draw}: {@code &1} flips
	 * horizontally, {@code &2} flips vertically. The run is emitted to
	 * {@code dst} starting at {@code (dstX, dstY)}, clipped against the
	 * canvas bounds.
	 *
	 * <p>Two render paths share the scanner: {@link #decodeRun} handles the
	 * scaled path (when {@link #scaled} is true); the fast path indexes into
	 * {@link #palette} directly.
	 *
	 * @param dst   destination canvas.
	 * @param dstX  screen X for the start of the run.
	 * @param dstY  screen Y for the start of the run.
	 * @param run   run index in {@code [0, offsetCount)}.
	 * @param flags flip flags as described above.
	 * @param clip  if true, nothing is drawn.
	 */
	final void drawColumn(Screen dst, int dstX, int dstY, int run, int flags, boolean clip)
	{
		if (run < 0 || run >= this.offsetCount) return;
		short paletteOffset = this.paletteBase[run];
		int srcX = 0;
		int srcY = 0;
		int w;
		int dstXStep;

		if ((flags & 1) == 0)
		{
			if (dstX < dst.minX) { srcX = dst.minX - dstX;dstX= dst.minX; }
			dstXStep = 1;
			w = dst.maxX - dstX;
		}
		else
		{
			dstX--;

			if (dstX >= dst.maxX)	{ srcX = dstX - dst.maxX + 1; dstX= dst.maxX - 1; }
			dstXStep = -1;
			w = dstX - dst.minX + 1;
		}

		if (w + srcX > (this.columnLength[run] & 0xFF)) w = (this.columnLength[run] & 0xFF) - srcX;

		if (w <= 0) return;
		int dstYStep;
		int h;

		if ((flags & 2) == 0)
		{
			if (dstY < dst.minY) { srcY = dst.minY - dstY;dstY= dst.minY; }
			dstYStep = 1;
			h = dst.maxY - dstY;
		}
		else
		{
			dstY--;

			if (dstY >= dst.maxY) { srcY = dstY - dst.maxY + 1; dstY= dst.maxY - 1; }
			dstYStep = -1;
			h = dstY - dst.minY + 1;
		}

		if (h <= 0) return;
		int start = this.columnStart[run] + srcY;
		int count;

		if ((count = this.columnStart[run + 1] - start) > h) count = h;

		if (clip) return;
		int[] dstBuf = dst.pixels;
		
		for (int i = 0; i < count; i++)
		{
			int src = this.shortRowOffsets != null ? this.shortRowOffsets[start] & 0xFFFF : this.wideRowOffsets[start];
			int pixelsLeft = w;
			int xOffset = srcX;
			int dstIdx = dstX + dstY * dst.width;

			if (!Sprite.scaled)
			{
				// skip the clipped-off start of the row, drawing the rest of the code that crosses the edge
				while (xOffset > 0)
				{
					byte code = this.pixels[src++];
					int mode = code & 0xC0;
					int len = code & 0x3F;

					if (len > xOffset)
					{
						len -= xOffset;
						if (mode == 64 || mode == 128) src += xOffset;
						if (len > pixelsLeft) len = pixelsLeft;
						pixelsLeft -= len;

						switch (mode)
						{
							case 0:		// 00"??????" - skip N pixels
								dstIdx += len * dstXStep;
								break;

							case 64:	// 01"??????" - next N packed pixels
								while (len-- != 0) { dstBuf[dstIdx] = this.palette[paletteOffset + (this.pixels[src++] & 0xFF)]; dstIdx += dstXStep; }
								break;

							case 128:	// 10"??????" - N packed pixels, index 0 is transparent
								while (len-- != 0)
								{
									int index;

									if ((index = this.pixels[src++] & 0xFF) != 0) dstBuf[dstIdx] = this.palette[paletteOffset + index];
									dstIdx += dstXStep;
								}
								break;

							default:	// 11"??????" - repeat the next pixel N times
								int pixel = this.palette[paletteOffset + (this.pixels[src++] & 0xFF)];
								while (len-- != 0) { dstBuf[dstIdx] = pixel; dstIdx += dstXStep; }
						}
						xOffset = 0;
						continue;
					}
					xOffset -= len;

					if (mode == 192)
					{
						src++;
						continue;
					}
					if (mode != 0) src += len;
				}

				while (pixelsLeft > 0)
				{
					byte code = this.pixels[src++];
					int mode = code & 0xC0;
					int len = code & 0x3F;

					if (len > pixelsLeft) len = pixelsLeft;
					pixelsLeft -= len;

					switch (mode)
					{
						case 0:		// 00"??????" - skip N pixels
							dstIdx += len * dstXStep;
							break;

						case 64:	// 01"??????" - next N packed pixels
							while (len-- != 0) { dstBuf[dstIdx] = this.palette[paletteOffset + (this.pixels[src++] & 0xFF)]; dstIdx += dstXStep; }
							break;

						case 128:	// 10"??????" - N packed pixels, index 0 is transparent
							while (len-- != 0)
							{
								int index;

								if ((index = this.pixels[src++] & 0xFF) != 0) dstBuf[dstIdx] = this.palette[paletteOffset + index];
								dstIdx += dstXStep;
							}
							break;

						default:	// 11"??????" - repeat the next pixel N times
							int pixel = this.palette[paletteOffset + (this.pixels[src++] & 0xFF)];
							while (len-- != 0) { dstBuf[dstIdx] = pixel; dstIdx += dstXStep; }
					}
				}
			}
			else
			{
				// skip the clipped-off start of the row, drawing the rest of the code that crosses the edge
				while (xOffset > 0)
				{
					byte code = this.pixels[src++];
					int mode = code & 0xC0;
					int len = code & 0x3F;

					if (len > xOffset)
					{
						len -= xOffset;
						if (mode == 64 || mode == 128) src += xOffset;
						if (len > pixelsLeft) len = pixelsLeft;
						src = this.decodeRun(mode, len, src, dstBuf, dstIdx, dstXStep, paletteOffset);
						dstIdx += len * dstXStep;
						pixelsLeft -= len;
						xOffset = 0;
						continue;
					}
					xOffset -= len;

					if (mode == 192)
					{
						src++;
						continue;
					}
					if (mode != 0) src += len;
				}

				while (pixelsLeft > 0)
				{
					byte code = this.pixels[src++];
					int mode = code & 0xC0;
					int len = code & 0x3F;

					if (len > pixelsLeft) len = pixelsLeft;
					src = this.decodeRun(mode, len, src, dstBuf, dstIdx, dstXStep, paletteOffset);
					dstIdx += len * dstXStep;
					pixelsLeft -= len;
				}
			}
			dstY += dstYStep;
			start++;
		}
	}


	/** Copies {@code count} bytes of the encoded image data of run {@code index} into {@code dest} at {@code offset}. */
	final void readInto(int index, byte[] dest, int offset, int count)
	{
		int start = this.shortRowOffsets != null ? this.shortRowOffsets[this.columnStart[index]] & 0xFFFF : this.wideRowOffsets[this.columnStart[index]];
		System.arraycopy(this.pixels, start, dest, offset, count);
	}
}
