/*
 * Holds an image either as byte palette indices plus a palette, or as width*height ARGB pixels
 * stored in the palette field with indices null, and copies it into a Screen's pixel buffer.
 * loadImage checks the first two bytes of the resource to pick the indexed Sprite route or the
 * platform Image route, while create and fromImage build the ARGB form. draw clips to the Screen
 * bounds, then picks a copy loop by format, Sprite.scaled and the color key.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BitmapImage {
    int width;
    int height;
    
    /**
     * One byte per pixel in row-major order. Each byte is read as an unsigned palette slot from 0
     * to 255. Null means palette holds ARGB pixels instead.
     */
    private byte[] indices;
    
    /**
     * Palette colors when indices is set; otherwise width*height ARGB pixels in row-major order.
     */
    int[] palette;
    
    /**
     * Set when a palette entry equals the magenta key, so draw must test each pixel before writing
     * it.
     */
    private boolean hasColorKey;
    
    public static BitmapImage loadImage(final String path) {
        try {
            final InputStream stream;
            final int magic0 = (stream = Engine.openResource(path)).read();
            final int magic1 = stream.read();
            // The stream serves only the two-byte check and is closed before either loader is
            // handed the path.
            stream.close();
            final BitmapImage bitmapImage = new BitmapImage();
            // "BM" header: indexed bitmap
            if (magic0 == 'B' && magic1 == 'M') {
                final Sprite sprite;
                // A failed sprite load still yields a non-null image of width and height 0, which
                // draw clips to nothing. Only an exception gives null.
                if ((sprite = Sprite.load(path)) == null) {
                    return bitmapImage;
                }
                bitmapImage.width = sprite.width;
                bitmapImage.height = sprite.height;
                bitmapImage.indices = sprite.pixels;
                bitmapImage.palette = sprite.palette;
                // The scan stops at the first magenta entry. Without one, the image is drawn by
                // straight copy.
                for (int i = 0; i < bitmapImage.palette.length; ++i) {
                    // magenta marks transparent pixels
                    if (bitmapImage.palette[i] == 0xFF00FF) {
                        bitmapImage.hasColorKey = true;
                        return bitmapImage;
                    }
                }
            }
            else {
                final Image image;
                if ((image = Engine.getImage(path, null)) == null) {
                    return bitmapImage;
                }
                return fromImage(image);
            }
            return bitmapImage;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static BitmapImage create(final int width, final int height) {
        final BitmapImage bitmapImage = new BitmapImage();
        bitmapImage.width = width;
        bitmapImage.height = height;
        // The array starts all zero, so every pixel has alpha 0 and draw copies none of them until
        // the caller fills it.
        bitmapImage.palette = new int[width * height];
        return bitmapImage;
    }
    
    public static BitmapImage fromImage(final Image source) {
        if (source == null) {
            return null;
        }
        final BitmapImage bitmapImage;
        (bitmapImage = new BitmapImage()).width = source.getWidth();
        bitmapImage.height = source.getHeight();
        bitmapImage.palette = new int[bitmapImage.width * bitmapImage.height];
        source.getRGB(bitmapImage.palette, 0, bitmapImage.width, 0, 0, bitmapImage.width, bitmapImage.height);
        return bitmapImage;
    }
    
    /**
     * Clips on all four sides. For example, width 10 at x = -3 with minX 0 gives srcX 3 and x 0,
     * and when maxX is far away drawWidth is 10 - 3 = 7. Writing maxX - x columns from x makes
     * maxX exclusive.
     */
    final void draw(Screen destination, int x, int y) {
        int srcX = 0;
        int srcY = 0;
        if (x < destination.minX) {
            srcX = destination.minX - x;
            x = destination.minX;
        }
        int drawWidth;
        if ((drawWidth = destination.maxX - x) + srcX > this.width) {
            drawWidth = this.width - srcX;
        }
        // Also returns when the image lies wholly right of maxX or left of minX, so the loops
        // never see negative bounds.
        if (drawWidth <= 0) {
            return;
        }
        if (y < destination.minY) {
            srcY = destination.minY - y;
            y = destination.minY;
        }
        int drawHeight;
        if ((drawHeight = destination.maxY - y) + srcY > this.height) {
            drawHeight = this.height - srcY;
        }
        if (drawHeight <= 0) {
            return;
        }
        final int[] pixels = destination.pixels;
        if (this.indices != null) {
            // When Sprite.scaled is set, each palette color is mixed with the existing destination
            // pixel through Sprite.blendColors instead of overwriting it.
            if (Sprite.scaled) {
                if (!this.hasColorKey) {
                    for (int row = 0; row < drawHeight; ++row) {
                        int srcIndex = (row + srcY) * this.width + srcX;
                        int dstIndex = (y + row) * destination.width + x;
                        for (int col = 0; col < drawWidth; ++col) {
                            // The & 0xFF turns a signed byte such as -56 back into palette slot
                            // 200.
                            pixels[dstIndex] = Sprite.blendColors(this.palette[this.indices[srcIndex++] & 0xFF], pixels[dstIndex]);
                            ++dstIndex;
                        }
                    }
                }
                else {
                    for (int row = 0; row < drawHeight; ++row) {
                        int srcIndex = (row + srcY) * this.width + srcX;
                        int dstIndex = (y + row) * destination.width + x;
                        for (int col = 0; col < drawWidth; ++col) {
                            int color;
                            if ((color = this.palette[this.indices[srcIndex++] & 0xFF]) != 0xFF00FF) {
                                pixels[dstIndex] = Sprite.blendColors(color, pixels[dstIndex]);
                            }
                            ++dstIndex;
                        }
                    }
                }
            }
            else if (!this.hasColorKey) {
                for (int row = 0; row < drawHeight; ++row) {
                    int srcIndex = (row + srcY) * this.width + srcX;
                    int dstIndex = (y + row) * destination.width + x;
                    for (int col = 0; col < drawWidth; ++col) {
                        pixels[dstIndex] = this.palette[this.indices[srcIndex++] & 0xFF];
                        ++dstIndex;
                    }
                }
            }
            else {
                for (int row = 0; row < drawHeight; ++row) {
                    int srcIndex = (row + srcY) * this.width + srcX;
                    int dstIndex = (y + row) * destination.width + x;
                    for (int col = 0; col < drawWidth; ++col) {
                        int color;
                        if ((color = this.palette[this.indices[srcIndex++] & 0xFF]) != 0xFF00FF) {
                            pixels[dstIndex] = color;
                        }
                        ++dstIndex;
                    }
                }
            }
        }
        else {
            // direct ARGB pixels: only fully opaque ones are copied
            for (int row = 0; row < drawHeight; ++row) {
                int srcIndex = (row + srcY) * this.width + srcX;
                int dstIndex = (y + row) * destination.width + x;
                for (int col = 0; col < drawWidth; ++col) {
                    int color;
                    if (((color = this.palette[srcIndex++]) & 0xFF000000) == 0xFF000000) {
                        pixels[dstIndex] = color;
                    }
                    ++dstIndex;
                }
            }
        }
    }
}
