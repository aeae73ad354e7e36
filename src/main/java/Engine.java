import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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
	public static byte[] textData;
	public static TextBox[] textBoxes;
	public static byte charSpacing;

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
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		halfViewFixedX = halfViewWidth << 7;
		halfViewFixedY = halfViewHeight << 7;
		clearRed = clearGreen = clearBlue = 255;
		stackPointer = 0;
		recordList = 1;
		for (int n = 0; n < drawLists.length; n++) {
			drawLists[n].removeAllElements();
		}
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
		record(SHAPE, 1, screen, x, y, shape, width, height, 0, 0);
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
	public static void drawSpriteSet(Screen img, SpriteSet set) {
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
				img.clear(0, 0, img.width, img.height);
			} else {
				x += marginLeft;
				y += marginTop;
				img.clear(marginLeft, marginTop, viewWidth, viewHeight);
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
				drawShape(img, command[A], x, y, command[B], command[C]);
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
		img.clear(0, 0, img.width, img.height);
		Sprite.setScale(100, 0);
	}

	private static void drawShape(Screen img, int shape, int x, int y, int width, int height) {
		switch (shape) {
		case 6:
		case 7:
			// A region in the clear colour
			fillRect(img, x, y, width, height, clearRed << 16 | clearGreen << 8 | clearBlue);
			break;
		default:
			throw new UnsupportedOperationException("shape " + shape + ": not written yet");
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

	private static void drawMap(Screen img) {
		throw new UnsupportedOperationException("map rendering: not written yet");
	}

	private static void drawFrontLayer(Screen img, int first, int last) {
		throw new UnsupportedOperationException("front layer: not written yet");
	}

	private static void drawText(Screen img, int type, int x, int y, int halign, int valign, int text, int value) {
		throw new UnsupportedOperationException("text effects: not written yet");
	}

	// Map and camera

	public static int tileIndex(int x, int y) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean loadMap(String name, int layer) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void initMap() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void updateCamera() {
		throw new UnsupportedOperationException("not written yet");
	}

	// Strings and text

	public static void loadText(String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void createText() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void refreshLayout() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void refreshTextBoxes() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getString(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setString(int id, String text) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int stringLength(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setChar(int id, int index, char character) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void deleteChars(int id, int start, int end) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int textWidth(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int textHeight(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int textLines(int mode, int target, int source, int width) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setTextProperty(String name, int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	// Input

	public static int pointerPosition(int button, int layer) {
		throw new UnsupportedOperationException("not written yet");
	}

	// Settings, licence check, messages

	public static String getSetting(int line) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean validate(int kind, int text) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void showMessage(String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setState(int state) {
		throw new UnsupportedOperationException("not written yet");
	}

	// Network

	public static boolean connect() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void disconnect() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int available() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean receive(int text, int length) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean send(int value, int text) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean readLineInto(int target) {
		throw new UnsupportedOperationException("not written yet");
	}
}
