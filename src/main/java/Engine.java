import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Shared state and services of the interpreter: screen and view metrics, map and camera, strings,
 * draw lists and rendering, resources, settings, licence check, messages and network. Everything
 * is static; GameScript extends it to reach the members by their plain names.
 */
abstract class Engine {

	// Screen and view
	public static int screenWidth, screenHeight;
	public static int viewWidth, viewHeight;
	public static int marginLeft, marginTop, marginRight, marginBottom;
	public static int viewTilesX, viewTilesY;
	public static int bufferTilesX, bufferTilesY, bufferWidth, bufferHeight;
	public static int halfViewWidth, halfViewHeight, halfViewFixedX, halfViewFixedY;
	public static int sectionLeft, sectionTop, sectionRight, sectionBottom;
	public static boolean viewSectionsSet, viewSectionsScroll;
	// Right and bottom edges of the buffer that map tiles are drawn into
	public static int clipRight, clipBottom;

	// Map
	public static int tileWidth = 16, tileHeight = 16;
	public static int mapWidth, mapHeight, maxMapWidth, maxMapHeight, mapSize;
	public static int mapPixelWidth, mapPixelHeight;
	public static int[] tileLayer1, tileLayer2, collisionMap;
	public static byte[] sectorMap1, sectorMap2;
	public static boolean secondLayerActive, secondSectorActive;
	public static int mapSourceMode = -1, mapRowLength, mapDataAddress;
	public static boolean noMap, hasBackground, forceRedraw;
	public static Sprite mapImage, backgroundImage, tilesetImage;
	public static int tileCount;
	public static int frontLayer, frontLayer2;
	public static int redrawMask;
	// The map cell at the top left of the map buffer, and the front tiles drawn with it
	private static int bufferLeft, bufferTop;
	private static Screen frontBuffer;
	private static final int TRANSPARENT = 0xff00ff;

	// Camera
	public static int scrollX, scrollY, scrollMode;
	public static int scrollMinX, scrollMinY, scrollMaxX, scrollMaxY;
	public static int scrollLimitX, scrollLimitY, scrollSpeedX, scrollSpeedY;
	public static int cameraX, cameraY, targetX, targetY;
	public static boolean cameraReady, screenDirty;

	// Objects and calls
	public static int currentSprite;
	// Three entries a call frame
	public static int[] callStack = new int[3 * 64];
	public static int stackPointer;
	public static boolean focusMode, focusRequested, focusReleased;
	public static int focusId = -1;
	public static int frameHook = -1, primaryHook = -1, secondaryHook = -1;

	// Strings and text
	public static byte[] stringChars;
	public static int[] stringStart;
	public static int[] stringCache;
	public static byte[] bufferCells;
	public static TextBox[] textBoxes;
	public static byte charSpacing;
	// The font of the loaded sprite set, and the set it was made for
	private static Font font;
	private static SpriteSet fontSet;

	// Colours and drawing
	public static int clearRed, clearGreen, clearBlue, clearColor;
	public static int clearRectX, clearRectY, clearRectW, clearRectH;
	public static int offRed, offGreen, offBlue;
	public static boolean offColorSet;
	public static boolean lowDetail;

	// Loading screen
	public static boolean loading, progressEnabled, progressVisible, effectLoading, effectLoop;
	public static int progress, effectStyle, effectSpeed, effectLength, effectX, effectY;

	// Input, state, settings and network
	public static int pointerX, pointerY, inputMode, extraMode, nextStage;
	public static boolean restartRequested, ignoreDate;
	public static int requestId, requestMode, sessionState;

	// Draw lists, one for each screen target; a command is an int[] of the fields below
	private static final int KIND = 0, SCREEN = 1, X = 2, Y = 3, A = 4, B = 5, C = 6, D = 7, E = 8, FLAGS = 9,
			SRC = 10, DST = 11, SIZE = 12;
	private static final int SPRITE = 0, SHAPE = 1, EFFECT = 2, PICTURE = 3, LAYERS = 4;
	private static final Vector[] drawLists = { new Vector(), new Vector(), new Vector() };
	private static int recordList = 1;
	private static int renderList;
	// Blend pairs (source %, destination %): 0 for sprite frames, 1 for shapes and text, 2 for pictures
	private static final int[] imageOptions = { 100, 0, 100, 0, 100, 0 };
	private static int drawFlags;
	// Flags of the frame being drawn, read by SpriteSet.draw: bit 0 mirror, bit 1 flip
	static int spriteFlags;

	static final class TextBox {
		int value;
	}

	// Resources

	public static InputStream openResource(String name) {
		return Engine.class.getResourceAsStream(name);
	}

	public static Image getImage(String name, Image fallback) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return fallback;
		}
	}

	public static int readShort(InputStream in) throws IOException {
		int value = in.read() & 255;
		return value | (in.read() & 255) << 8;
	}

	public static int readLength(InputStream in) throws IOException {
		int value = in.read() & 255;
		value |= (in.read() & 255) << 8;
		return value | (in.read() & 255) << 16;
	}

	/** Reads up to length bytes (-1: to the end of the stream or buffer) and returns the count read. */
	public static int readBytes(InputStream in, byte[] data, int offset, int length) throws IOException {
		int end = length < 0 ? data.length : offset + length;
		int pos = offset;
		int read;
		while (pos < end && (read = in.read(data, pos, end - pos)) > 0) {
			pos += read;
		}
		return pos - offset;
	}

	/** Reads one ISO-8859-1 line without its line end; "" at the end of the stream. */
	public static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) (c & 255));
			}
		}
		return line.toString();
	}

	// Frame

	public static void initEngine() {
		screenWidth = CGame.canvas.getWidth();
		screenHeight = CGame.canvas.getHeight();
		clearRed = clearGreen = clearBlue = 255;
		stackPointer = 0;
		recordList = 1;
		for (int n = 0; n < drawLists.length; n++) {
			drawLists[n].removeAllElements();
		}
		// Until a stage loads its map, the map of a stage without one
		tileWidth = tileHeight = 16;
		mapWidth = mapHeight = maxMapWidth = maxMapHeight = 100;
		initMap();
	}

	public static void beginFrame() {
		if (focusRequested) {
			focusMode = true;
			focusRequested = false;
		}
		if (focusReleased) {
			focusMode = false;
			focusReleased = false;
		}
	}

	// Draw lists

	public static void setImageOption(int source, int destination, int which) {
		imageOptions[which << 1] = source;
		imageOptions[(which << 1) + 1] = destination;
	}

	public static void setOrigin(int source, int destination) {
		for (int n = 0; n < 3; n++) {
			setImageOption(source, destination, n);
		}
	}

	public static void setDrawFlags(int flags) {
		// -1, an object's initial flags, means none
		drawFlags = flags < 0 ? 0 : flags;
	}

	private static void record(int kind, int option, boolean screen, int x, int y, int a, int b, int c, int d, int e) {
		int[] command = new int[SIZE];
		command[KIND] = kind;
		command[SCREEN] = screen ? 1 : 0;
		command[X] = x;
		command[Y] = y;
		command[A] = a;
		command[B] = b;
		command[C] = c;
		command[D] = d;
		command[E] = e;
		command[FLAGS] = drawFlags;
		command[SRC] = imageOptions[option << 1];
		command[DST] = imageOptions[(option << 1) + 1];
		drawLists[recordList].addElement(command);
	}

	public static void drawSprite(boolean screen, int frame, int x, int y) {
		record(SPRITE, 0, screen, x, y, frame, 0, 0, 0, 0);
	}

	public static void drawSpriteOverlay(boolean screen, int frame, int x, int y) {
		drawSprite(screen, frame, x, y);
	}

	public static void drawShape(boolean screen, int shape, int x, int y, int width, int height) {
		// Kind 14 (opcode 63/37) passes its right and bottom edges
		if (shape == 14) {
			width -= x;
			height -= y;
		}
		// A shape keeps the clear colour that was set when it was drawn
		record(SHAPE, 1, screen, x, y, shape, width, height, clearRed << 16 | clearGreen << 8 | clearBlue, 0);
	}

	public static void drawSpecialEffect(boolean screen, int type, int x, int y, int halign, int valign, int text,
			int value) {
		record(EFFECT, 1, screen, x, y, type, halign, valign, text, value);
	}

	public static void drawPicture(boolean screen, int image, int x, int y) {
		record(PICTURE, 2, screen, x, y, image, 0, 0, 0, 0);
	}

	public static void drawLayers(int first, int last) {
		record(LAYERS, 0, true, 0, 0, first, last, 0, 0, 0);
	}

	public static void showScreen(int list) {
		recordList = list;
		drawLists[list].removeAllElements();
	}

	public static void selectScreen(int list) {
		renderList = list;
	}

	public static void redrawAll() {
		redrawMask = 65535;
	}

	/** Renders the selected draw list into img: the clear colour, the map, then the commands in order. */
	public static void render(Screen img, SpriteSet set) {
		int[] pixels = img.pixels;
		int color = clearRed << 16 | clearGreen << 8 | clearBlue;
		for (int n = img.width * img.height - 1; n >= 0; n--) {
			pixels[n] = color;
		}
		if (!noMap && tileLayer1 != null) {
			drawMap(img);
		}
		Vector list = drawLists[renderList];
		for (int n = 0; n < list.size(); n++) {
			int[] command = (int[]) list.elementAt(n);
			int x = command[X];
			int y = command[Y];
			if (command[SCREEN] != 0) {
				img.setClip(0, 0, img.width, img.height);
			} else {
				x += marginLeft;
				y += marginTop;
				img.setClip(marginLeft, marginTop, viewWidth, viewHeight);
			}
			Sprite.setScale(command[SRC], command[DST]);
			switch (command[KIND]) {
			case SPRITE:
				if (set != null) {
					spriteFlags = command[FLAGS];
					set.draw(img, command[A], x, y, false);
					spriteFlags = 0;
				}
				break;
			case SHAPE:
				drawShape(img, command[A], x, y, command[B], command[C], command[D]);
				break;
			case EFFECT:
				drawText(img, command[A], x, y, command[B], command[C], command[D], command[E]);
				break;
			case PICTURE:
				BitmapImage[] images = GameScript.images;
				if (images != null && command[A] < images.length && images[command[A]] != null) {
					images[command[A]].draw(img, x, y);
				}
				break;
			case LAYERS:
				if (!noMap && tileLayer1 != null && tilesetImage != null) {
					drawFrontLayer(img, command[A], command[B]);
				}
				break;
			default:
				break;
			}
		}
		img.setClip(0, 0, img.width, img.height);
		Sprite.setScale(100, 0);
	}

	/** Kinds 7 (opcode 33 not filled) and 14 (a bounding box) draw their outline; the others fill their region. */
	private static void drawShape(Screen img, int shape, int x, int y, int width, int height, int color) {
		if ((shape == 7 || shape == 14) && width > 2 && height > 2) {
			fillRect(img, x, y, width, 1, color);
			fillRect(img, x, y + height - 1, width, 1, color);
			fillRect(img, x, y + 1, 1, height - 2, color);
			fillRect(img, x + width - 1, y + 1, 1, height - 2, color);
		} else {
			fillRect(img, x, y, width, height, color);
		}
	}

	private static void fillRect(Screen img, int x, int y, int width, int height, int color) {
		int left = Math.max(x, img.minX);
		int right = Math.min(x + width, img.maxX);
		int top = Math.max(y, img.minY);
		int bottom = Math.min(y + height, img.maxY);
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				img.pixels[row * img.width + col] = Sprite.scaled ? Sprite.blendColors(color, img.pixels[row * img.width + col]) : color;
			}
		}
	}

	/** Draws the map buffer into the view, drawing the buffer again first where it is out of date. */
	private static void drawMap(Screen img) {
		Screen buffer = img.buffer;
		if (buffer == null || bufferCells == null) {
			return;
		}
		int left = Math.floorDiv(scrollX, tileWidth);
		int top = Math.floorDiv(scrollY, tileHeight);
		if (left != bufferLeft || top != bufferTop || redrawMask != 0 || forceRedraw) {
			bufferLeft = left;
			bufferTop = top;
			redrawMask = 0;
			forceRedraw = false;
			for (int n = 0; n < bufferCells.length; n++) {
				drawCell(buffer, n % bufferTilesX, n / bufferTilesX);
			}
		}
		copyView(buffer, img, false);
	}

	/** Draws one cell of the map buffer: the background tile, then the stage tile, and its front tile. */
	private static void drawCell(Screen buffer, int column, int row) {
		int x = column * tileWidth;
		int y = row * tileHeight;
		int index = tileIndex(bufferLeft + column, bufferTop + row);
		int color = clearRed << 16 | clearGreen << 8 | clearBlue;
		// The off colour, once set, fills the cells outside the map
		if (index < 0 && offColorSet) {
			color = offRed << 16 | offGreen << 8 | offBlue;
		}
		fillCell(buffer, x, y, color);
		fillCell(frontBuffer, x, y, TRANSPARENT);
		if (index < 0) {
			return;
		}
		if (hasBackground && backgroundImage != null && tileLayer2 != null && index < tileLayer2.length) {
			backgroundImage.draw(buffer, x, y, tileLayer2[index], 0, true);
		}
		int tile = stageTile(bufferLeft + column, bufferTop + row, index);
		if (mapImage != null) {
			mapImage.draw(buffer, x, y, tile, 0, true);
		}
		// The tile set sheet holds each stage tile's parts that stand in front of the sprites
		if (tilesetImage != null && tile < tileCount) {
			tilesetImage.draw(frontBuffer, x, y, tile, 0, true);
		}
	}

	/** The stage tile at a map cell: from the map, or from the script data that opcodes 63/226..228 named. */
	private static int stageTile(int x, int y, int index) {
		if (mapSourceMode < 0) {
			return tileLayer1[index];
		}
		// Rows (mode 2) or, in both column forms, columns of mapRowLength bytes
		int at = mapDataAddress + (mapSourceMode == 2 ? y * mapRowLength + x : x * mapRowLength + y);
		return at < GameScript.scriptData.length ? GameScript.scriptData[at] & 255 : 0;
	}

	private static void fillCell(Screen buffer, int x, int y, int color) {
		for (int row = y; row < y + tileHeight; row++) {
			for (int n = row * buffer.width + x; n < row * buffer.width + x + tileWidth; n++) {
				buffer.pixels[n] = color;
			}
		}
	}

	/** Copies the part of a map buffer that the view shows into the view, leaving out transparent pixels if asked. */
	private static void copyView(Screen buffer, Screen img, boolean transparent) {
		int offsetX = scrollX - bufferLeft * tileWidth;
		int offsetY = scrollY - bufferTop * tileHeight;
		int width = Math.min(Math.min(viewWidth, img.width - marginLeft), buffer.width - offsetX);
		int height = Math.min(Math.min(viewHeight, img.height - marginTop), buffer.height - offsetY);
		for (int row = 0; row < height; row++) {
			int source = (offsetY + row) * buffer.width + offsetX;
			int target = (marginTop + row) * img.width + marginLeft;
			for (int col = 0; col < width; col++) {
				int color = buffer.pixels[source + col];
				if (!transparent || color != TRANSPARENT) {
					img.pixels[target + col] = color;
				}
			}
		}
	}

	/** Draws the front tiles over the sprites; the map has one front layer, whatever range is asked. */
	private static void drawFrontLayer(Screen img, int first, int last) {
		if (img.buffer != null && bufferCells != null) {
			copyView(frontBuffer, img, true);
		}
	}

	/**
	 * Draws a text effect: type 3 a string, type 4 a string and then the number value, type 5 the
	 * number value alone (no caller shows a use of its packed operand). A number has fixed-width
	 * digits. Each line is placed by halign and valign: 0 from x or y, 1 centred on it, 2 ending at it.
	 */
	private static void drawText(Screen img, int type, int x, int y, int halign, int valign, int text, int value) {
		if (currentFont() == null || type < 3 || type > 5) {
			return;
		}
		String lines = type == 5 ? "" : getString(text);
		int offset = type == 5 ? 0 : stringStart[text];
		byte[] number = (type == 3 ? "" : Integer.toString(value)).getBytes();
		int height = lineCount(lines) * font.getLineHeight();
		y -= valign == 1 ? height >> 1 : valign == 2 ? height : 0;
		for (int start = 0, end; start <= lines.length(); start = end + 1, y += font.getLineHeight()) {
			end = lines.indexOf('|', start) < 0 ? lines.length() : lines.indexOf('|', start);
			boolean last = end == lines.length();
			int width = lineWidth(lines, start, end) + (last ? number.length * (font.advances[16] + charSpacing) : 0);
			int left = x - (halign == 1 ? width >> 1 : halign == 2 ? width : 0);
			if (end > start) {
				left = font.drawText(img, stringChars, offset + start, end - start, left, y, false);
			}
			if (last && number.length > 0) {
				font.drawText(img, number, 0, number.length, left, y, true);
			}
		}
	}

	// Map and camera

	/** The index of a map cell in the planes, -1 off the map. */
	public static int tileIndex(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return -1;
		}
		return y * maxMapWidth + x;
	}

	/** Reads /name.map: layer 0 is the stage map, 1 the background map (of the stage map's size). */
	public static boolean loadMap(String name, int layer) {
		InputStream in = openResource("/" + name + ".map");
		if (in == null) {
			return false;
		}
		try {
			int width = readShort(in);
			int height = readShort(in);
			int tileW = in.read() & 255;
			int tileH = in.read() & 255;
			int[] tiles = new int[width * height];
			int[] types = new int[width * height];
			byte[] sectors = new byte[width * height];
			byte[] plane = new byte[width * height];
			for (int n = 0; n < 3; n++) {
				if (readBytes(in, n == 2 ? sectors : plane, 0, plane.length) < plane.length) {
					return false;
				}
				for (int cell = 0; n < 2 && cell < plane.length; cell++) {
					(n == 0 ? tiles : types)[cell] = plane[cell] & 255;
				}
			}
			in.close();
			if (layer == 0) {
				mapWidth = maxMapWidth = width;
				mapHeight = maxMapHeight = height;
				tileWidth = tileW;
				tileHeight = tileH;
				tileLayer1 = tiles;
				collisionMap = types;
				sectorMap1 = sectors;
			} else {
				tileLayer2 = tiles;
				sectorMap2 = sectors;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Sets up what the rest reads from the map, the tiles and the view, and asks for a full redraw. */
	public static void initMap() {
		mapSize = maxMapWidth * maxMapHeight;
		// A stage without a map file gets empty planes
		if (noMap || collisionMap == null || collisionMap.length != mapSize) {
			tileLayer1 = new int[mapSize];
			collisionMap = new int[mapSize];
			sectorMap1 = new byte[mapSize];
		}
		mapPixelWidth = mapWidth * tileWidth;
		mapPixelHeight = mapHeight * tileHeight;
		viewWidth = screenWidth - marginLeft - marginRight;
		viewHeight = screenHeight - marginTop - marginBottom;
		scrollLimitX = viewWidth % tileWidth == 0 ? viewWidth : viewWidth + tileWidth;
		scrollLimitY = viewHeight % tileHeight == 0 ? viewHeight : viewHeight + tileHeight;
		viewTilesX = scrollLimitX / tileWidth;
		viewTilesY = scrollLimitY / tileHeight;
		bufferTilesX = viewTilesX + 1;
		bufferTilesY = viewTilesY + 1;
		bufferWidth = bufferTilesX * tileWidth;
		bufferHeight = bufferTilesY * tileHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		halfViewFixedX = halfViewWidth << 7;
		halfViewFixedY = halfViewHeight << 7;
		scrollMinX = viewWidth << 6;
		scrollMaxX = (mapPixelWidth << 7) - scrollMinX;
		scrollMinY = viewHeight << 6;
		scrollMaxY = (mapPixelHeight << 7) - scrollMinY;
		redrawAll();
	}

	/**
	 * Moves the camera after its target. The target is kept inside the scroll limits and the view
	 * section. In scroll modes 1 and 5 the callers place the view; the other modes close a quarter
	 * of the distance a call and jump over more than a view.
	 */
	public static void updateCamera() {
		int minX = scrollMinX;
		int maxX = scrollMaxX;
		int minY = scrollMinY;
		int maxY = scrollMaxY;
		if (viewSectionsSet) {
			minX = Math.max(minX, sectionLeft * tileWidth + halfViewWidth << 7);
			maxX = Math.min(maxX, sectionRight * tileWidth - halfViewWidth << 7);
			minY = Math.max(minY, sectionTop * tileHeight + halfViewHeight << 7);
			maxY = Math.min(maxY, sectionBottom * tileHeight - halfViewHeight << 7);
		}
		targetX = Math.max(minX, Math.min(targetX, maxX));
		targetY = Math.max(minY, Math.min(targetY, maxY));
		if (scrollMode == 1 || scrollMode == 5) {
			return;
		}
		scrollSpeedX = step(targetX - cameraX, scrollLimitX);
		scrollSpeedY = step(targetY - cameraY, scrollLimitY);
		cameraX += scrollSpeedX;
		cameraY += scrollSpeedY;
		int x = cameraX - halfViewFixedX >> 7;
		int y = cameraY - halfViewFixedY >> 7;
		if (x != scrollX || y != scrollY) {
			scrollX = x;
			scrollY = y;
			screenDirty = true;
		}
	}

	private static int step(int distance, int limit) {
		if (Math.abs(distance) > limit << 7 || Math.abs(distance) < 4 << 7) {
			return distance;
		}
		return distance / 4;
	}

	// Strings and text

	/**
	 * Reads the text file: a slot a line, the line's length its capacity. A slot's string runs to a
	 * 0 byte or the slot's end and closes with '|'; a '|' before that breaks a line.
	 */
	public static void loadText(String name) {
		// The start names "text.txt" and a restart "text": a name without an extension reads name.txt
		InputStream in = openResource("/" + (name.indexOf('.') < 0 ? name + ".txt" : name));
		if (in == null) {
			return;
		}
		byte[] file = new byte[0];
		int size = 0;
		try {
			do {
				byte[] more = new byte[size + 4096];
				System.arraycopy(file, 0, more, 0, size);
				file = more;
				size += readBytes(in, file, size, 4096);
			} while (size == file.length);
			in.close();
		} catch (IOException e) {
			return;
		}
		int lines = size > 0 && file[size - 1] != '\n' ? 1 : 0;
		for (int n = 0; n < size; n++) {
			lines += file[n] == '\n' ? 1 : 0;
		}
		stringChars = new byte[size];
		stringStart = new int[lines + 1];
		int length = 0;
		for (int n = 0, slot = 0; n < size; n++) {
			if (file[n] == '\n') {
				stringStart[++slot] = length;
			} else if (file[n] != '\r') {
				stringChars[length++] = file[n];
			}
		}
		stringStart[lines] = length;
		stringCache = new int[lines];
		// A text box a line: the stage load reads the text again while there are any
		textBoxes = new TextBox[lines];
		for (int n = 0; n < lines; n++) {
			textBoxes[n] = new TextBox();
		}
		refreshTextBoxes();
	}

	/** Builds the map tile buffer for the view; bufferCells, a byte a buffer cell, marks it built. */
	public static void createMapBuffer() {
		bufferCells = new byte[bufferTilesX * bufferTilesY];
		if (Controls.screen != null) {
			Controls.screen.buffer = new Screen(bufferWidth, bufferHeight);
		}
		frontBuffer = new Screen(bufferWidth, bufferHeight);
		clipRight = bufferWidth;
		clipBottom = bufferHeight;
		redrawAll();
	}

	/** Builds the map tile buffer again for the view as its margins now leave it. */
	public static void refreshLayout() {
		createMapBuffer();
	}

	/** Measures every string again: after a text box's value (opcode 250), the spacing or the font changed. */
	public static void refreshTextBoxes() {
		for (int n = 0; stringCache != null && n < stringCache.length; n++) {
			stringCache[n] = -1;
		}
	}

	/** The string of a slot without its closing '|'. */
	public static String getString(int id) {
		int start = stringStart[id];
		int end = start + stringLength(id);
		if (end > start && stringChars[end - 1] == '|') {
			end--;
		}
		StringBuffer text = new StringBuffer();
		for (int n = start; n < end; n++) {
			text.append((char) (stringChars[n] & 255));
		}
		return text.toString();
	}

	/** Writes a string into its slot, closed with '|' unless it ends with one, cut at the slot's capacity. */
	public static void setString(int id, String text) {
		if (!text.endsWith("|")) {
			text += "|";
		}
		int start = stringStart[id];
		int end = Math.min(stringStart[id + 1], start + text.length());
		for (int n = start; n < end; n++) {
			stringChars[n] = (byte) text.charAt(n - start);
		}
		if (end < stringStart[id + 1]) {
			stringChars[end] = 0;
		}
		stringCache[id] = -1;
	}

	/** The string's bytes up to a 0 byte or the slot's end, its closing '|' included (63/174 stops before it). */
	public static int stringLength(int id) {
		int n = stringStart[id];
		while (n < stringStart[id + 1] && stringChars[n] != 0) {
			n++;
		}
		return n - stringStart[id];
	}

	/** Sets a character inside the string, where opcode 63/52 reads them. */
	public static void setChar(int id, int index, char character) {
		if (index >= 0 && index < stringLength(id)) {
			stringChars[stringStart[id] + index] = (byte) character;
			stringCache[id] = -1;
		}
	}

	/** Deletes the characters from start up to end (not included); the rest of the string moves up. */
	public static void deleteChars(int id, int start, int end) {
		int from = stringStart[id];
		int length = stringLength(id);
		System.arraycopy(stringChars, from + end, stringChars, from + start, length - end);
		stringChars[from + length - (end - start)] = 0;
		stringCache[id] = -1;
	}

	/** The width of the string's widest line in the font (0 without one), kept in stringCache until it changes. */
	public static int textWidth(int id) {
		if (currentFont() == null) {
			return 0;
		}
		if (stringCache[id] < 0) {
			String text = getString(id);
			int width = 0;
			for (int start = 0, end; start <= text.length(); start = end + 1) {
				end = text.indexOf('|', start) < 0 ? text.length() : text.indexOf('|', start);
				width = Math.max(width, lineWidth(text, start, end));
			}
			stringCache[id] = width;
		}
		return stringCache[id];
	}

	/** The string's lines times the font's line height (0 without a font). */
	public static int textHeight(int id) {
		return currentFont() == null ? 0 : lineCount(getString(id)) * font.getLineHeight();
	}

	/**
	 * Breaks the source string into lines of at most width pixels, at the last space that fits or
	 * else before the character that doesn't, into the target; returns the number of lines.
	 */
	public static int textLines(int mode, int target, int source, int width) {
		// No caller shows what the mode picks: every mode breaks lines the same way
		String text = getString(source);
		StringBuffer lines = new StringBuffer();
		int start = 0;
		for (int n = 0; n < text.length(); n++) {
			char character = text.charAt(n);
			if (character == '|') {
				start = lines.length() + 1;
			} else if (lines.length() > start && currentFont() != null
					&& lineWidth(lines.toString(), start, lines.length()) + font.charAdvance(character) > width) {
				int space = lines.toString().lastIndexOf(' ');
				if (space >= start) {
					lines.setCharAt(space, '|');
					start = space + 1;
				} else {
					lines.append('|');
					start = lines.length();
				}
			}
			lines.append(character);
		}
		setString(target, lines.toString());
		return lineCount(lines.toString());
	}

	/** Any name sets the char spacing: the one property of the text that the program reads, and no caller names another. */
	public static void setTextProperty(String name, int value) {
		charSpacing = (byte) value;
		refreshTextBoxes();
	}

	/** The font of GameScript.spriteSet, made once for each set loaded (63/11, 230); null when it has none. */
	private static Font currentFont() {
		if (fontSet != GameScript.spriteSet) {
			fontSet = GameScript.spriteSet;
			font = fontSet == null || fontSet.fontFrame < 0 ? null : new Font(fontSet, fontSet.fontFrame);
			refreshTextBoxes();
		}
		return font;
	}

	private static int lineCount(String text) {
		int lines = 1;
		for (int n = text.indexOf('|'); n >= 0; n = text.indexOf('|', n + 1)) {
			lines++;
		}
		return lines;
	}

	/** The width of text[from..to) in the font, char spacing included. */
	private static int lineWidth(String text, int from, int to) {
		int width = 0;
		for (int n = from; n < to; n++) {
			width += font.charAdvance(text.charAt(n));
		}
		return width;
	}

	// Input

	/** The pointer's screen position: x in the lower 16 bits, y in the upper. */
	public static int pointerPosition(int button, int layer) {
		// One pointer: where it was last pressed, dragged or released, whatever the button and layer
		return pointerX & 65535 | pointerY << 16;
	}

	// Settings, licence check, messages

	/** The given line (from 0) of /settings.txt; "" where there is none. */
	public static String getSetting(int line) {
		String value = "";
		InputStream in = openResource("/settings.txt");
		if (in != null) {
			try {
				for (int n = 0; n <= line; n++) {
					value = readLine(in);
				}
				in.close();
			} catch (IOException e) {
				value = "";
			}
		}
		return value;
	}

	public static boolean validate(int kind, int text) {
		// The rule that makes a valid key isn't in this program, so every entered text is refused
		return false;
	}

	/** Shows the message in place of the game, on a screen with no way back. */
	public static void showMessage(String message) {
		Form form = new Form("");
		form.append(message);
		CGame.display.setCurrent(form);
	}

	public static void setState(int state) {
		sessionState = state;
	}

	// Network: a request goes to the server that setting line 13 names, with the request id and
	// mode in its query and the value and text that send() was given as its body.

	private static String serverAddress;
	private static boolean requestSent;
	private static ByteArrayInputStream answer;

	public static boolean connect() {
		disconnect();
		String address = getSetting(13);
		if (address.length() == 0) {
			return false;
		}
		HttpFetcher.getInstance().startLoader();
		serverAddress = address;
		return true;
	}

	public static void disconnect() {
		serverAddress = null;
		requestSent = false;
		answer = null;
	}

	/** The bytes of the answer not read yet; 0 while it is on its way, -1 when none comes. */
	public static int available() {
		if (answer() != null) {
			return answer.available();
		}
		return requestSent && HttpFetcher.getInstance().isLoading() ? 0 : -1;
	}

	/** Reads up to length bytes of the answer into the string text. */
	public static boolean receive(int text, int length) {
		if (answer() == null) {
			return false;
		}
		StringBuffer part = new StringBuffer();
		int c;
		while (part.length() < length && (c = answer.read()) != -1) {
			part.append((char) c);
		}
		setString(text, part.toString());
		return true;
	}

	/** Sends a request: the value and the string text, a line each. */
	public static boolean send(int value, int text) {
		if (serverAddress == null) {
			return false;
		}
		answer = null;
		String url = serverAddress + "?id=" + requestId + "&mode=" + requestMode;
		byte[] body = (value + "\n" + getString(text) + "\n").getBytes();
		requestSent = HttpFetcher.getInstance().startRequest(url, body) == 0;
		return requestSent;
	}

	/** Reads the next line of the answer into the string slot target (196/6 gives it without the -2). */
	public static boolean readLineInto(int target) {
		if (answer() == null) {
			return false;
		}
		try {
			setString(target, readLine(answer));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** The answer to the request sent, once it is in; null before and when the request failed. */
	private static ByteArrayInputStream answer() {
		HttpFetcher fetcher = HttpFetcher.getInstance();
		if (answer == null && requestSent && !fetcher.isLoading() && !fetcher.isFailed()) {
			Object result = fetcher.getResult();
			answer = new ByteArrayInputStream(result instanceof String ? ((String) result).getBytes()
					: result instanceof byte[] ? (byte[]) result : new byte[0]);
		}
		return answer;
	}
}
