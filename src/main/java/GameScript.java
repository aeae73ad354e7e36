/*
 * Interprets a per-object bytecode language that drives every game object, and runs it once per
 * frame together with drawing, stage loading and saving. Each instance is one live object with its
 * own program counter, position, bounds, animation state and 60 local variables. Static fields
 * hold what all objects share: the script buffer, the sprite table, the draw order, static
 * effects, global variables and save data. runScripts walks the draw order each frame, runs each
 * object's script until an opcode ends its frame, draws the effects, re-sorts the order when
 * asked, and swaps screen targets. init must run before runScripts, and stage-load opcode 63/11
 * replaces the script buffer and the whole sprite table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one script object whose index in sprites equals its id. Opcodes reach other
 * objects only through targetObject, parentObject or an explicit operand.
 */
final class GameScript extends Engine {

	// Images
	public static BitmapImage images[] = null;
	/**
	 * Slot in images that the image opcodes (136 to 151) load into, draw, create, clear or
	 * measure. Set by opcode 63/139.
	 */
	private static int currentImage;

	// Internal variables
	private int cachedNumber = -1;

	// Image options (origin, anchor, clip) and draw flags
	private int originX, originY, anchorX, anchorY, clipX, clipY, flags = -1;
	/**
	 * opcode holds the last decoded opcode, and the crash handler prints it. argMode is a bit mask
	 * of operand kinds: the read helpers test bit 0 and then shift it right, so the first operand
	 * uses bit 0, the second bit 1, and so on.
	 */
	private static int opcode, argMode;
	/**
	 * One buffer for all objects' code and their data tables. Addresses from opcodes are absolute
	 * offsets into it, and opcodes 38, 39, 110 to 112, 159, 169 and 224 write into it, so tables
	 * are mutable at run time.
	 */
	public static byte[] scriptData;

	// Sprites
	private static int spriteCount;
	/**
	 * Indexed by object id. Slot 0 is the main object, which starts at script position 0. A null
	 * slot is free for spawnSprite to reuse.
	 */
	private static GameScript sprites[];
	/**
	 * Number of used entries at the front of order. Only those entries are run, drawn and sorted.
	 */
	private static int activeCount;
	/**
	 * Draw and run order. An entry of 0 or more is a sprite index, and a negative entry e is
	 * effect ~e (entry -1 is effect 0). -9999 marks a reserved slot that runScripts skips.
	 */
	private static int order[];
	/**
	 * Sort keys kept parallel to order. Each key is layer plus Y, where layer is stored shifted
	 * left by 16 so that a layer step outweighs smaller Y differences.
	 */
	private static int orderValue[];
	/**
	 * Non-zero means the draw order is rebuilt and sorted at the end of this frame. runScripts
	 * clears it at the start of each frame.
	 */
	private static int sortRequest;
	/**
	 * Index into order of the entry that runScripts is processing. registerSprite lowers it when
	 * it removes an earlier entry, so the loop neither skips nor repeats an entry.
	 */
	private static int orderIndex;
	/**
	 * Active sprite set. setFrame reads frame offsets and sizes from it, and presentScreen renders
	 * with it.
	 */
	public static SpriteSet spriteSet;
	/**
	 * Sprite set used only while a stage loads. It is built from loadingSetName in opcode 63/11
	 * and dropped when loading finishes.
	 */
	public static SpriteSet loadingSet;
	/**
	 * Static effects placed by opcode 63/125. The array grows by one slot at a time, and a null
	 * slot is reused first.
	 */
	private static Effect effects[];
	/**
	 * Number of slots in effects. Together with spriteCount it is limited to 49, because both
	 * share the 50-entry order array.
	 */
	private static int effectCount;
	/**
	 * When set, the next camera-follow opcode (63/15 or 63/179) jumps the scroll position straight
	 * to the target instead of moving gradually. Stage loading sets it, and a full redraw in
	 * runScripts clears it.
	 */
	private static boolean snapCamera;

	// Files
	private static String textFileName = "text.txt";
	/**
	 * Map image name for the next stage load. "*" or null means no map, and opcode 63/11 clears it
	 * after loading.
	 */
	private static String stageName;
	/**
	 * Tile set image name, read by opcode 63/11. "*" or null gives tileCount 0.
	 */
	private static String tilesetName;
	/**
	 * Sprite set name. It is reloaded only when its hash or the text file hash differs from
	 * loadedHashes.
	 */
	private static String spriteSetName;
	/**
	 * Set by opcode 63/187. Opcode 63/11 consumes it to build loadingSet and then clears it.
	 */
	private static String loadingSetName;
	/**
	 * Optional map data file. When it is set and not "*", it overrides stageName as the map file
	 * passed to loadMap.
	 */
	private static String nextMapName;
	/**
	 * Map file loaded as layer 1 whenever a background image is active.
	 */
	private static String backgroundMapName;
	/**
	 * Background image name. Opcode 54 with "*" clears the background.
	 */
	private static String backgroundName;
	/**
	 * Optional mask name. It only takes part in the cache hash here: "*" or null counts as hash
	 * -1.
	 */
	private static String backgroundMaskName;
	/**
	 * Hash cache of loaded assets, sized 10 and filled with -1 by init and by the restart path of
	 * opcode 63/24.
	 */
	private static int loadedHashes[];
	/**
	 * View rectangle values that only the restart path of opcode 63/24 resets to 0.
	 */
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;

	// Screen stack
	private static int drawTarget;
	/**
	 * drawTarget, showTarget and spareTarget always hold 0, 1 and 2 in some order, because they
	 * are set once in init and afterwards only swapped in pairs by runScripts and presentScreen.
	 */
	private static int showTarget;
	private static int spareTarget;
	/**
	 * Repaint thread that shows progress during loading. showProgress(0) starts it and
	 * showProgress(100) asks it to stop.
	 */
	private static RepaintThread loadingThread;

	// Global Variables
	private static int variables[] = new int[60];
	/**
	 * Persistent game data. Opcodes 63/2 and 63/3 read and write 16-bit little-endian values at
	 * operand index times 2, so indexes 0 to 539 cover the 1080 bytes. saveGame and loadGame copy
	 * all of it as the start of the record.
	 */
	private static byte[] saveData = new byte[1080];
	/**
	 * Shared generator for opcodes 63/9 and 63/10.
	 */
	private static Random random = new Random();
	/**
	 * Set by opcodes that change map tiles or jump the camera. runScripts clears it at the start
	 * of each frame and calls Engine.redrawAll at the end when it is set and a map exists.
	 */
	public static boolean redrawNeeded;

	// Saved strings
	private static int firstSavedString = 0;
	/**
	 * Range of string slots stored after saveData, set by opcode 63/50/0. firstSavedString is
	 * already converted with the minus-2 step that string operands use.
	 */
	private static int savedStringCount = 0;

	// Internal Variables
	private boolean savePending;
	/**
	 * Set by delete opcode 63/27. runScripts nulls the slot the next time it reaches this object,
	 * and collision searches skip objects marked this way.
	 */
	private boolean removed;
	/**
	 * pos is the program counter. markedPos is a resume point set by opcode 22 and used by opcode
	 * 13. flag is the result register that compare, collision and query opcodes set and the
	 * conditional jumps test. clipSize sets visibility culling: -1 never culls, -2 uses the ext
	 * bounds, and 0 or more adds that many tiles of margin.
	 */
	private int pos, markedPos, flag, cycleFrame, animOffset, animDelay, visible, screenMode, clipSize;
	/**
	 * jumpPos records the target of the last jump and is the address that callScript sends the
	 * callee to. animStart remembers the first frame of the current animation, so a change
	 * restarts it.
	 */
	private int animStart, jumpPos;
	private int imIndex;
	private int posX, posY, layer;
	private int boundLeft, boundRight, boundTop, boundBottom;
	private int scrX, scrY;
	/**
	 * Position in fixed point with 7 fraction bits: posX equals fixedX >> 7. Sub-pixel moves
	 * accumulate here between frames.
	 */
	private int fixedX, fixedY;
	/**
	 * alignedY caches the Y that alignToTile last snapped to, so repeated calls do nothing.
	 * groundTile and ownTile are collision values set by updateGroundTile.
	 */
	private int alignedY, groundTile, ownTile;
	/**
	 * Cached tile cell and pixel offset inside it. adjustPosition keeps subTileX in the range 0 to
	 * tileW-1 and subTileY in 0 to tileH-1 by carrying into tileX and tileY.
	 */
	private int subTileX, subTileY, tileX, tileY;
	/**
	 * Variables 60 to 119 of this object. Other objects reach them as variables 128 and up while
	 * targetObject points here. Opcodes 92 and 93 read slot 0 as a kind marker.
	 */
	private int[] localVars = new int[60];
	/**
	 * targetObject is -1 when unset, a sprite index, or ~effectIndex for an effect. parentObject
	 * is the spawner's id, which opcode 63/65 tests for collision.
	 */
	private int targetObject, parentObject, id;
	/**
	 * Bounds used for culling in runScripts. They are copied from the frame bounds each frame
	 * unless clipSize is -2, in which case the values from opcode 63/74 stay.
	 */
	private int extLeft, extRight, extTop, extBottom;
	/**
	 * reverseMode is the current direction of a bouncing animation. lastReverse is the direction
	 * used on the previous animate call, so a change restarts the animation.
	 */
	private boolean reverseMode, lastReverse;
	/**
	 * offsetX and offsetY shift screen-relative positions to centre the cell grid (see opcode
	 * 63/1). searchIndex survives between collision searches.
	 */
	private int offsetX, offsetY, searchIndex;
	/**
	 * Cell size for this object. It is the map tile size in screen mode 0 and is taken from the
	 * screen size in the other modes, so every conversion to 1/64-tile units depends on the mode.
	 */
	private int tileW, tileH;

	/**
	 * A one-slot table is built so that slot 0 exists while script 0 loads. resetSprites then
	 * replaces it with the 50-slot table, again with a main object at position 0. Screen targets
	 * start as 0, 1 and 2. The method returns true on every path.
	 */
	public static boolean init() {
		// Init main sprite
		sprites = new GameScript[1];
		sprites[0] = new GameScript(0, 0);

		// Load first script
		loadScript(0);

		scrollX = 0;
		scrollY = 0;
		resetSprites();

		loadedHashes = new int[10];
		for (int a0 = 0; a0 < 10; a0++) {
			loadedHashes[a0] = -1;
		}

		Engine.initEngine();

		// Set Screen targets
		drawTarget = 0;
		showTarget = 1;
		spareTarget = 2;

		Controls.started = true;
		initScreen();
		return true;
	}

	/**
	 * Resource layout: two header bytes, then 3-byte little-endian offsets per script id, each
	 * counted from just after the header. Example: for id 2 with offset 100, the stream is at byte
	 * 11 after the offset is read, and skipping 91 lands on byte 102, which is offset plus 2.
	 * There, a length, one skipped byte and the script bytes follow.
	 */
	private static boolean loadScript(int id) {
		// Open file
		InputStream inst = Engine.openResource("/allscripts1.bin");
		try {
			// Jump to entry
			inst.read();
			inst.read();
			inst.skip(id * 3);

			// Get offset
			int loc = inst.read() & 255;
			loc |= (inst.read() & 255) << 8;
			loc |= (inst.read() & 255) << 16;
			inst.skip(loc - 3 - id * 3);

			// Get Data
			showProgress(10);
			int length = Engine.readLength(inst);
			inst.skip(1L);
			scriptData = new byte[length];
			Engine.readBytes(inst, scriptData, 0, length);

			inst.close();
			return true;
		} catch (IOException e) {
			try {
				inst.close();
			} catch (IOException e1) {
			}
			// On an IOException the stream is closed and false is returned, and callers such as
			// opcode 63/11 then skip the rest of the stage setup.
			return false;
		}
	}

	/**
	 * Capacity is 50 objects and effects in all. Only the main object remains, at script position
	 * 0, and the two engine hooks are cleared to -1.
	 */
	private static void resetSprites() {
		// Remove all sprites except the main sprite
		effectCount = 0;
		effects = new Effect[0];
		order = new int[50];
		orderValue = new int[order.length];
		activeCount = 1;
		spriteCount = 1;
		sprites = new GameScript[50];
		sprites[0] = new GameScript(0, 0);
		order[0] = 0;
		Engine.secondaryHook = -1;
		Engine.primaryHook = -1;
	}

	/**
	 * Does nothing unless a loading effect or progress display is enabled. Value 0 starts the
	 * repaint thread, and 100 stops it and turns off all three progress flags. Any other value
	 * only updates progress.
	 */
	public static void showProgress(int percentage) {
		if (!effectLoading && !progressEnabled) {
			return;
		}
		progress = percentage;
		if (percentage == 0) {
			loadingThread = new RepaintThread();
			loadingThread.setPriority(Thread.MAX_PRIORITY);
			loadingThread.start();
		} else if (percentage == 100) {
			if (loadingThread != null) {
				loadingThread.stopRequested = true;
				loadingThread = null;
			}
			Engine.progressEnabled = false;
			Engine.effectLoading = false;
			Engine.progressVisible = false;
		}

		// Give the loading thread some time
		try {
			// This yields and sleeps for about 10 ms so the loading thread at top priority gets a
			// chance to repaint between load steps.
			long end = System.currentTimeMillis() + 10L;
			while (System.currentTimeMillis() <= end) {
				Thread.yield();
				Thread.sleep(5L);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the background screen only once. Later calls, such as the one at the end of each
	 * stage load, keep the existing screen and its settings.
	 */
	private static void initScreen() {
		// Set background screen
		if (Controls.screen == null) {
			Screen screen = new Screen(Engine.screenWidth, Engine.screenHeight);
			Controls.screen = screen;
			screen.mode = 0;
			Sprite.setScale(100, 0);
			Controls.screen.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		}
	}

	/**
	 * Replaces %0 to %9 with values[digit] and turns %% into a single %. Example: "%0=%1" with
	 * {"a","bc"} gives "a=bc": after "a" is inserted, i stays at 0, the loop moves on to the
	 * second placeholder, and i skips past "bc". A digit without a value, or a % in the last
	 * position, is left unchanged.
	 */
	private static String formatMessage(String message, String[] values) {
		StringBuffer textNode = new StringBuffer(message);
		for (int i = 0; i < textNode.length() - 1; i++) {
			if (textNode.charAt(i) == '%') {
				if (textNode.charAt(i + 1) == '%') {
					textNode.deleteCharAt(i);
				} else {
					int digit = textNode.charAt(i + 1) - '0';
					if (digit >= 0 && digit < values.length) {
						// Cut placeholder and replace with the text
						textNode.delete(i, i + 2);
						textNode.insert(i, values[digit]);

						// Jump past replacement (-1 because the loop increases i)
						i += values[digit].length() - 1;
					}
				}
			}
		}
		return textNode.toString();
	}

	/**
	 * tileW and tileH are copied from the current map tile size when the object is created. The
	 * image options start at 100,0 and are passed to the engine at the start of every runScript
	 * call, so each object draws with its own settings.
	 */
	private GameScript(int pos, int id) {
		this.pos = pos;
		tileW = tileWidth;
		tileH = tileHeight;
		targetObject = -1;
		this.id = id;
		originX = 100;
		originY = 0;

		anchorX = 100;
		anchorY = 0;

		clipX = 100;
		clipY = 0;
	}

	/**
	 * Quicksort over orderValue that moves the order entries along with their keys. Entries with
	 * equal keys are not swapped with each other. Callers pass the inclusive range 0 to
	 * activeCount-1.
	 */
	private static void sortSprites(int low, int high) {
		int l = low, h = high, p = orderValue[(low + high) / 2];
		while (l <= h) {
			while (orderValue[l] < p)
				l++;
			while (orderValue[h] > p)
				h--;
			if (l <= h) {
				if (orderValue[l] != orderValue[h]) {
					int temp = order[l];
					order[l] = order[h];
					order[h] = temp;
					temp = orderValue[l];
					orderValue[l] = orderValue[h];
					orderValue[h] = temp;
				}
				l++;
				h--;
			}
		}
		if (low < h)
			sortSprites(low, h);
		if (l < high)
			sortSprites(l, high);
	}

	/**
	 * Runs one frame for all objects in order: culling, script execution, effect drawing, an
	 * optional re-sort, an optional map redraw, then a screen swap and layer drawing. It returns
	 * early as soon as CGame.running becomes false, even in the middle of the order.
	 */
	public static void runScripts() {
		Engine.beginFrame();
		sortRequest = 0;
		redrawNeeded = false;
		Controls.frameCount++;

		// Run all scripts if necessary
		orderIndex = 0;
		while (orderIndex < activeCount) {
			skip: {
				int entry;
				// Placeholder entries are never run. In focus mode only the entry equal to focusId
				// runs, so effects and every other object are frozen.
				if ((entry = order[orderIndex]) != -9999 && (!focusMode || entry == focusId)) {
					if (!CGame.running) {
						return;
					}
					if (entry >= 0) {
						if (sprites[entry] != null) {
							if (sprites[entry].removed) {
								sprites[entry] = null;
							} else {
								// Don't run scripts which aren't visible
								int range;
								// Culling applies only when clipSize is not -1, the object has
								// been positioned (spawnSprite sets posX to -1) and it has a frame
								// (imIndex not -1). A culled object's script does not run at all
								// this frame.
								if ((range = sprites[entry].clipSize) != -1
										&& sprites[entry].posX != -1
										&& sprites[entry].imIndex != -1) {
									if (range != -2) {
										sprites[entry].extLeft = sprites[entry].boundLeft;
										sprites[entry].extRight = sprites[entry].boundRight;
										sprites[entry].extTop = sprites[entry].boundTop;
										sprites[entry].extBottom = sprites[entry].boundBottom;
									}
									int marginY = 0;
									int marginX = 0;
									// Example: clipSize 2 with 16-pixel tiles gives a 32-pixel
									// margin around the view. clipSize 0 and -2 use no margin.
									if (sprites[entry].clipSize > 0) {
										marginX = range * tileWidth;
										marginY = range * tileHeight;
									}
									if (sprites[entry].extRight < scrollX - marginX
											|| sprites[entry].extLeft > scrollX + viewWidth + marginX
											|| sprites[entry].extTop > scrollY + viewHeight + marginY
											|| sprites[entry].extBottom < scrollY - marginY) {
										break skip;
									}
								}
								currentSprite = entry;
								// runScript sets currentSprite to -1 at its start, so this loop
								// repeats only when the script handed control to another object
								// through a call or a return. The callee runs next in the same
								// slot of the frame.
								do {
									int running = currentSprite;
									boolean ended = sprites[running].runScript(running);
									if (!CGame.running) {
										return;
									}
									if (ended) {
										// A true result means the object that ran ended itself (or
										// the script crashed). Its slot is freed, and sortRequest
										// forces a re-sort below.
										sprites[running] = null;
										sortRequest = 100;
									}
								} while (currentSprite != -1);
								// Each object's run starts with an empty call stack, so calls
								// never carry over from one object or frame to the next.
								stackPointer = 0;
							}
						}
					} else {
						// Negative entries are effects: entry -1 is effect 0 and -3 is effect 2.
						int index = ~entry;
						if (effects[index] != null) {
							screenDirty = true;
							// skipDraw is set when an effect is registered with a sort key below
							// that of the object that placed it. The effect then skips one frame
							// of drawing, until the next sort puts it in place.
							if (effects[index].skipDraw) {
								effects[index].skipDraw = false;
							} else {
								Effect effect = effects[index];
								if (Effect.cameraReady) {
									int x = effect.x;
									int left = effect.left;
									int right = effect.right;
									if (left <= Effect.scrollX + Effect.viewWidth
											&& effect.top <= Effect.scrollY + Effect.viewHeight
											&& right >= Effect.scrollX && effect.bottom >= Effect.scrollY) {
										Engine.setImageOption(effect.originX, effect.originY, 0);
										Engine.setImageOption(effect.anchorX, effect.anchorY, 1);
										Engine.setImageOption(effect.clipX, effect.clipY, 2);
										Engine.setDrawFlags(effect.flags);
										Engine.drawSprite(false, effect.frame, x - Effect.scrollX,
												effect.y - Effect.scrollY);
									}
								}
							}
						}
					}
				}
			}
			orderIndex++;
		}

		// Sort sprites if necessary
		if (sortRequest > 0) {
			// Empty slots and objects whose id is -1 get Integer.MAX_VALUE, so they sink to the
			// end of the order.
			for (int a0 = 0; a0 < activeCount; a0++) {
				int objectValue = Integer.MAX_VALUE;
				int entry;
				if ((entry = order[a0]) >= 0) {
					if (sprites[entry] != null && sprites[entry].id != -1) {
						objectValue = sprites[entry].layer + sprites[entry].posY;
					}
				} else if (effects[~entry] != null) {
					objectValue = effects[~entry].layer + effects[~entry].y;
				}
				orderValue[a0] = objectValue;
			}
			// The order is re-sorted only on frames where something set sortRequest (a spawn, a
			// removal or opcode 73). Otherwise the previous order is kept.
			sortSprites(0, activeCount - 1);
		}

		// Redraw if necessary
		if (!noMap && redrawNeeded) {
			// A full redraw already shows the current camera, so any pending snap is dropped.
			snapCamera = false;
			Engine.redrawAll();
		}

		// Swap screen stack
		int previous = drawTarget;
		// Swaps the draw and show targets, so the buffer drawn this frame becomes the one shown.
		drawTarget = showTarget;
		showTarget = previous;

		Engine.drawLayers(0, 31);
		Engine.drawLayers(0, 31);
		Engine.showScreen(showTarget);
	}

	// Script commands

	private String readString() {
		// Reads bytes up to the zero terminator, each cast to a char, and leaves pos just past the
		// terminator.
		StringBuffer ret = new StringBuffer();
		while (scriptData[pos] != 0) {
			ret.append((char) scriptData[pos++]);
		}
		pos++;
		return ret.toString();
	}

	/**
	 * Returns a signed byte from -128 to 127. When bit 0 of argMode is set, the byte is a variable
	 * index and the variable's value is returned. argMode -1 keeps all bits set through the shift,
	 * so every operand becomes a variable.
	 */
	private int readByte() {
		int ret = scriptData[pos++];
		if ((argMode & 1) != 0) {
			ret = getVar(ret);
		}
		argMode >>= 1;
		return ret;
	}

	private int readShort() {
		// Little-endian with a signed high byte, so the range is -32768 to 32767. Address operands
		// are masked with 65535 by callers to make them unsigned.
		int ret = scriptData[pos + 1] << 8 | scriptData[pos] & 255;
		pos += 2;
		if ((argMode & 1) != 0) {
			ret = getVar(ret);
		}
		argMode >>= 1;
		return ret;
	}

	private int readInt() {
		// Little-endian 32-bit value. Like the other read helpers, it consumes one argMode bit.
		int ret = scriptData[pos + 3] << 8 | scriptData[pos + 2] & 255;
		ret = ret << 8 | scriptData[pos + 1] & 255;
		ret = ret << 8 | scriptData[pos] & 255;
		pos += 4;
		if ((argMode & 1) != 0) {
			ret = getVar(ret);
		}
		argMode >>= 1;
		return ret;
	}

	// 0-59: global, 60-119: local, 120-127: global 39-46, 128+: target object's locals
	private int getVar(int var) {
		int index;
		// Only the low 8 bits select the variable, so a signed byte operand of -128 means index
		// 128, which is local 0 of the target object, and -1 means local 127.
		if ((index = var & 255) < 60) {
			return variables[index];
		}
		if (index < 120) {
			return localVars[index - 60];
		}
		if (index < 128) {
			// Indexes 120-127 alias globals 39-46.
			return variables[index - 120 + 39];
		}
		// When targetObject is -1, out of range or an empty slot, the exception is caught and the
		// read yields 0.
		try {
			return sprites[targetObject].localVars[index - 128];
		} catch (Exception e) {
			// Target object doesn't exist
			return 0;
		}
	}

	/**
	 * Uses the same index map as getVar. A write to a missing target object is dropped without
	 * error.
	 */
	private void setVar(int var, int value) {
		int index;
		if ((index = var & 255) < 60) {
			variables[index] = value;
			return;
		}
		if (index < 120) {
			localVars[index - 60] = value;
			return;
		}
		if (index < 128) {
			variables[index - 120 + 39] = value;
			return;
		}
		try {
			sprites[targetObject].localVars[index - 128] = value;
		} catch (Exception e) {
			// Target object doesn't exist
		}
	}

	/**
	 * In screen mode 0 the cached tile cell is used. In the other modes the screen position plus
	 * scroll and centring offset is converted to a map cell.
	 */
	private int currentTileIndex() {
		int tile;
		if (screenMode == 0) {
			tile = tileIndex(tileX, tileY);
		} else {
			tile = tileIndex((scrollX + posX + offsetX) / tileWidth, (scrollY + posY + offsetY) / tileHeight);
		}
		return tile;
	}

	/**
	 * Turns an operand in 1/64-tile units into fixed point. Example: with tileW 16, value 32 gives
	 * 1024, and 1024 >> 7 is 8 pixels, half a tile.
	 */
	private int tileToFixedX(int tile) {
		return tile * tileW << 1;
	}

	private int tileToFixedY(int tile) {
		return tile * tileH << 1;
	}

	/**
	 * The inverse of tileToFixedY, giving 1/64-tile units. Example: fixed 1024 with tileH 16 gives
	 * 512 / 16 = 32.
	 */
	private int fixedToTileY(int y) {
		return (y >> 1) / tileH;
	}

	private int fixedToTileX(int x) {
		return (x >> 1) / tileW;
	}

	/**
	 * Takes pixel coordinates. Outside the map it returns 64, which the collision opcodes treat as
	 * solid because they test for 64 or more.
	 */
	private int tileValueAt(int x, int y) {
		int tile;
		if ((tile = tileIndex(x / tileW, y / tileH)) < mapSize && tile >= 0) {
			return collisionMap[tile];
		}
		return 64;
	}

	// Frame functions
	private void setFrame(int frame) {
		// The bounding box comes from the frame's offset and size relative to posX and posY, so it
		// has to be recomputed after each move before any collision test.
		imIndex = frame;

		// Update bounding box
		boundLeft = posX + spriteSet.frameX(imIndex);
		boundTop = posY + spriteSet.frameY(imIndex);
		boundRight = boundLeft + spriteSet.frameWidth(imIndex);
		boundBottom = boundTop + spriteSet.frameHeight(imIndex);
	}

	/**
	 * Computes scrX and scrY for the drawing calls and sets visible, which opcode 63/75 reads. In
	 * map mode the object counts as hidden only when its box lies fully outside the view.
	 * Screen-relative objects are always visible once the camera is ready.
	 */
	private boolean isOnScreen() {
		visible = 0;

		if (!cameraReady) {
			return false;
		}
		if (screenMode == 0) {
			// Map relative position
			scrX = posX - scrollX;
			scrY = posY - scrollY;
			if (boundLeft > scrollX + viewWidth) {
				return false;
			}
			if (boundTop > scrollY + viewHeight) {
				return false;
			}
			if (boundLeft < scrollX && boundRight < scrollX) {
				return false;
			}
			if (boundTop < scrollY && boundBottom < scrollY) {
				return false;
			}
		} else {
			// Screen relative position
			scrX = posX + offsetX;
			scrY = posY + offsetY;
		}
		visible = 1;
		return true;
	}

	/**
	 * Draws nothing when the object is off screen or the camera is not ready yet.
	 */
	private void drawFrame() {
		if (!isOnScreen())
			return;
		Engine.drawSprite(screenMode != 0, imIndex, scrX, scrY);
		screenDirty = true;
	}

	/**
	 * Text effects (types 3 and 4) get a bounding box from the text's width and height and the
	 * alignment, so isOnScreen can cull them. Other types use the bare position as their box.
	 */
	private void drawEffect(int type, int halign, int valign, int text, int value) {
		boundRight = posX;
		boundLeft = posX;
		boundBottom = posY;
		boundTop = posY;
		if (type == 4 || type == 3) {
			// Calculate an approximate bounding box

			// Horizontal axis
			int size = Engine.textWidth(text);
			switch (halign) {
			case 0:
				boundRight += size;
			case 1:
				boundLeft -= size >> 1;
				boundRight += size >> 1;
				break;
			case 2:
				boundLeft -= size;
				break;
			default:
				break;
			}

			// Vertical axis
			size = Engine.textHeight(text);
			switch (valign) {
			case 0:
				boundBottom += size;
			case 1:
				boundTop -= size >> 1;
				boundBottom += size >> 1;
				break;
			case 2:
				boundTop -= size;
				break;
			default:
				break;
			}
		}

		if (!isOnScreen())
			return;
		Engine.drawSpecialEffect(screenMode != 0, type, scrX, scrY, halign, valign, text, value);
		screenDirty = true;
	}

	/**
	 * halign and valign 1 centre the region and 2 align it to its right or bottom edge. Example:
	 * posX 100, width 20, halign 1 gives left 90 and right 110. The position is moved to the box
	 * corner only for isOnScreen, so scrX and scrY point at the top-left corner, and is then
	 * restored.
	 */
	private void drawRegion(int shape, int width, int height, int halign, int valign) {
		if (shape == -1 && Engine.lowDetail)
			return;

		// Do fast clear when shape == 12 and width/height == 0
		if (shape == 12 && width == 0 && height == 0) {
			Engine.clearRectX = 0;
			Engine.clearRectY = 0;
			Engine.clearRectW = 0;
			Engine.clearRectH = 0;
			return;
		}
		int savedX = posX;
		int savedY = posY;
		boundRight = posX;
		boundLeft = posX;
		boundBottom = posY;
		boundTop = posY;
		if (halign == 1) {
			boundLeft -= width >> 1;
		} else if (halign == 2) {
			boundLeft -= width;
		}
		boundRight = boundLeft + width;
		if (valign == 1) {
			boundTop -= height >> 1;
		} else if (valign == 2) {
			boundTop -= height;
		}
		boundBottom = boundTop + height;

		// Check bounds
		posX = boundLeft;
		posY = boundTop;
		boolean onScreen = isOnScreen();
		posX = savedX;
		posY = savedY;
		if (!onScreen)
			return;
		Engine.drawShape(screenMode != 0, shape, scrX, scrY, width, height);
		screenDirty = true;
	}

	/**
	 * Unless forced, the spare target swaps with the draw target first. The image is then rendered
	 * into the spare target.
	 */
	public static void presentScreen(Screen img, boolean force) {
		if (!force) {
			// Swap screen stack
			int previous = spareTarget;
			spareTarget = drawTarget;
			drawTarget = previous;
		}
		Engine.selectScreen(spareTarget);
		Engine.render(img, spriteSet);
	}

	/**
	 * Arguments are in 1/64-tile units and are added in fixed point, so moves smaller than a pixel
	 * accumulate. Example: tileW 16 and x 4 adds 128, which is one pixel. Calling it with 0,0 only
	 * resyncs posX, posY and the tile cache with fixedX and fixedY.
	 */
	private void moveByPixels(int x, int y) {
		// Adjust position
		if (x != 0) {
			fixedX += tileToFixedX(x);
		}
		if (y != 0) {
			fixedY += tileToFixedY(y);
		}
		int svX = posX;
		posX = fixedX >> 7;
		int adjustX = svX - posX;
		int svY = posY;
		posY = fixedY >> 7;

		// Set new position
		adjustPosition(adjustX, svY - posY);
	}

	/**
	 * Arguments are old minus new position, hence the subtraction. Example: subTileX 14, tileW 16
	 * and a move of 5 pixels to the right (argument -5) gives 19, which wraps to 3 with tileX
	 * increased by one. The ground tile is refreshed at the end.
	 */
	private void adjustPosition(int adjustX, int adjustY) {
		// Update bounding
		boundLeft -= adjustX;
		boundRight -= adjustX;
		boundTop -= adjustY;
		boundBottom -= adjustY;

		// Update cached position
		subTileX -= adjustX;
		while (subTileX < 0) {
			subTileX += tileW;
			tileX--;
		}
		while (subTileX >= tileW) {
			subTileX -= tileW;
			tileX++;
		}
		subTileY -= adjustY;
		while (subTileY < 0) {
			subTileY += tileH;
			tileY--;
		}
		while (subTileY >= tileH) {
			subTileY -= tileH;
			tileY++;
		}
		updateGroundTile();
	}

	/**
	 * Does nothing for screen-relative objects or when there is no map. An index outside the map
	 * reads collision entry 0 instead.
	 */
	private void updateGroundTile() {
		// Get background tile information (tile and tile below)
		if (screenMode != 0)
			return;
		if (noMap)
			return;

		int tile;
		if ((tile = tileIndex(tileX, tileY)) >= mapSize || tile < 0)
			tile = 0;
		ownTile = groundTile = collisionMap[tile];
		// On the last pixel row of a tile, groundTile reads the tile one map row below, so a
		// sprite resting on the bottom edge sees the ground beneath it. ownTile keeps the tile it
		// is actually in.
		if (subTileY >= tileH - 1) {
			int tile2;
			if ((tile2 = tile + maxMapWidth) >= mapSize || tile2 < 0)
				tile2 = 0;
			groundTile = collisionMap[tile2];
		}
	}

	/**
	 * Record 1 holds the 1080 saveData bytes followed by 10 bytes for each saved string. A missing
	 * store, an empty store or a short record returns false. Engine.loading is cleared on every
	 * return path.
	 */
	private static boolean loadGame() {
		Engine.loading = true;
		showProgress(0);
		showProgress(5);
		showProgress(10);
		showProgress(15);

		RecordStore record;
		int count;

		// Check if records exist
		try {
			// With create set to false, opening a store that does not exist throws, and the method
			// returns false.
			count = (record = RecordStore.openRecordStore("Elocom", false)).getNumRecords();
		} catch (Exception e) {
			Engine.loading = false;
			return false;
		}

		if (count == 0) {
			try {
				record.closeRecordStore();
			} catch (Exception e) {
			}
			Engine.loading = false;
			return false;
		}

		try {
			// Get saved data
			byte[] data = record.getRecord(1);

			// Get game constants
			for (int a0 = 0; a0 < 1080; a0++) {
				saveData[a0] = data[a0];
				if (a0 % 217 == 0) {
					showProgress(15 + a0 * 15 / 1080);
				}
			}

			// Get saved strings (10 bytes each, the last one holds the length)
			for (int a0 = 0; a0 < savedStringCount; a0++) {
				// The tenth byte of each slot is the length, and the first bytes are the
				// characters. Example: slot 2 starts at byte 1100 and its length is at byte 1109.
				int length = data[1080 + a0 * 10 + 10 - 1] & 255;

				StringBuffer name = new StringBuffer();
				name.setLength(length);
				for (int n = 0; n < length; n++) {
					name.setCharAt(n, (char) data[1080 + a0 * 10 + n]);
				}

				Engine.setString(firstSavedString + a0, name.toString());
				if (a0 % (savedStringCount / 5 + 1) == 0) {
					showProgress(50 + a0 * 0 / savedStringCount);
				}
			}
			showProgress(80);
		} catch (Exception e) {
			try {
				record.closeRecordStore();
			} catch (Exception e1) {
			}
			Engine.loading = false;
			return false;
		}
		try {
			// Close record
			if (record != null) {
				record.closeRecordStore();
			}
		} catch (Exception e) {
			Engine.loading = false;
			return false;
		}
		showProgress(85);
		showProgress(90);
		showProgress(95);
		Engine.loading = false;
		Engine.progressEnabled = false;
		Engine.effectLoading = false;
		return true;
	}

	/**
	 * The old store is deleted first, so the new one is normally empty and addRecord creates
	 * record 1. setRecord is used only when the delete failed and records remain. Each string slot
	 * keeps at most 9 characters plus a length byte, so a 12-character string is saved as its
	 * first 9.
	 */
	private static boolean saveGame() {
		RecordStore record = null;
		Engine.loading = true;
		showProgress(0);
		showProgress(5);
		showProgress(10);
		showProgress(15);
		boolean saved;
		try {
			// Delete old entry
			try {
				RecordStore.deleteRecordStore("Elocom");
			} catch (Exception e) {
			}

			// Create new record
			int count = (record = RecordStore.openRecordStore("Elocom", true)).getNumRecords();

			// Create array with data to store
			byte[] data = new byte[1080 + savedStringCount * 10];

			// Set game constants
			for (int a0 = 0; a0 < 1080; a0++) {
				data[a0] = saveData[a0];
				if (a0 % 217 == 0) {
					showProgress(15 + a0 * 15 / 1080);
				}
			}

			// Set saved strings
			for (int a0 = 0; a0 < savedStringCount; a0++) {
				int length;

				// Don't save more than 9 chars
				if ((length = Engine.stringLength(firstSavedString + a0)) >= 10) {
					length = 9;
				}

				for (int n = 0; n < length; n++) {
					data[1080 + a0 * 10 + n] = Engine.stringChars[Engine.stringStart[firstSavedString + a0] + n];
				}

				// Set string length
				data[1080 + a0 * 10 + 10 - 1] = (byte) length;
				if (a0 % (savedStringCount / 5 + 1) == 0) {
					showProgress(50 + a0 * 0 / savedStringCount);
				}
			}

			// Save/overwrite record
			if (count > 0) {
				record.setRecord(1, data, 0, data.length);
			} else {
				record.addRecord(data, 0, data.length);
			}
			saved = true;
			showProgress(80);
		} catch (Exception e) {
			saved = false;
		}

		// Close record
		if (record != null) {
			try {
				record.closeRecordStore();
			} catch (Exception e) {
			}
		}
		showProgress(85);
		showProgress(90);
		showProgress(95);
		Engine.loading = false;
		Engine.progressEnabled = false;
		Engine.effectLoading = false;
		return saved;
	}

	/**
	 * Centres the object in its tile column and clears its frame. Clearing the frame also stops
	 * culling until a frame is set. Example: tileX 3 and tileW 16 gives posX 56 and fixedX 7168.
	 */
	private void centerX() {
		imIndex = -1;
		subTileX = tileW >> 1;
		posX = tileX * tileW + subTileX;
		fixedX = posX << 7;
	}

	/**
	 * The vertical counterpart of centerX. It also clears the frame.
	 */
	private void centerY() {
		imIndex = -1;
		subTileY = tileH >> 1;
		posY = tileY * tileH + subTileY;
		fixedY = posY << 7;
	}

	/**
	 * Pushes three entries: the caller's id, then the high and low bytes of the callee's current
	 * position. The callee then continues at jumpPos. Opcode 63/15 pops these entries, restores
	 * the callee's position and resumes the caller. A true result means the caller must end its
	 * run so that runScripts switches to the callee.
	 */
	private boolean callScript(int id) {
		callStack[stackPointer++] = this.id;
		int retPos = sprites[id].pos;
		callStack[stackPointer++] = retPos >> 8;
		callStack[stackPointer++] = retPos;
		sprites[id].pos = jumpPos;

		// Only switch script if this wasn't a "self call"
		if (id == this.id) {
			return false;
		}
		currentSprite = id;
		return true;
	}

	/**
	 * Reuses the highest free slot, since the scan does not stop at the first one. When no slot is
	 * free and the order is full, nothing is spawned. The new object starts unpositioned (posX
	 * -1), remembers its spawner as parent, and becomes targetObject, so the spawner can set its
	 * locals through variables 128 and up.
	 */
	private void spawnSprite(int pos, int layer) {
		// Find a free slot
		targetObject = -1;
		for (int a0 = 0; a0 < spriteCount; a0++) {
			if (sprites[a0] == null) {
				targetObject = a0;
			}
		}
		if (targetObject == -1) {
			// At most 49 objects and effects are allowed, as they share the draw order. When it is
			// full the spawn is dropped and targetObject stays -1.
			if (spriteCount + effectCount >= 49)
				return;
			targetObject = spriteCount;
			order[spriteCount + effectCount] = targetObject;
			spriteCount++;
		}
		sprites[targetObject] = new GameScript(pos, targetObject);

		sprites[targetObject].posX = -1;
		sprites[targetObject].parentObject = id;
		sprites[targetObject].layer = layer;

		registerSprite(targetObject);
	}

	/**
	 * Compacts order by removing the target's old entry and any entries whose sprite or effect
	 * slot is now null, then appends the target at the end, so it is drawn last until the next
	 * sort.
	 */
	private void registerSprite(int target) {
		// Remove this entry and all dead entries from the draw order
		for (int a0 = 0; a0 < activeCount; a0++) {
			int entry;
			if ((entry = order[a0]) == target
					|| entry >= 0 && sprites[entry] == null
					|| entry < 0 && effects[~entry] == null) {
				int length = activeCount - a0 - 1;
				System.arraycopy(order, a0 + 1, order, a0, length);
				order[--activeCount] = 0;

				// Adjust current pointer if a running entry moved
				if (orderIndex > a0) {
					// If the removed entry came before the one runScripts is processing, the
					// shared index orderIndex moves back so no entry is skipped.
					orderIndex--;
				}

				// Check this index again
				a0--;
			}
		}

		// New entries are drawn on top of all other ones
		order[activeCount++] = target;

		// Only effects get this check. The effect's key is compared with the registering object's
		// own layer plus Y, not with a key of its own slot.
		if (target < 0) {
			int objectValue = layer + posY;
			if (effects[~target].layer + effects[~target].y < objectValue) {
				effects[~target].skipDraw = true;
			}
		}
	}

	/**
	 * Tile values 1 to 4 are slope shapes whose surface moves one pixel for every two pixels of
	 * subTileX. On a slope the object is moved to the surface height and alignedY is cleared so
	 * the next call aligns again. invertGravity changes only the fallback case, where the surface
	 * is taken as the object's own row.
	 */
	private void alignToTile(int invertGravity) {
		// Standing on a slope?
		if (ownTile <= 4 && ownTile > 0 && groundTile < 64 || groundTile <= 4 && groundTile > 0) {
			int surfaceY = subTileX >> 1;
			switch (ownTile) {
			case 1:
				if (groundTile != 4 && groundTile < 64 || subTileY != tileH - 1) {
					surfaceY += tileH >> 1;
					break;
				}
				surfaceY = tileH;
				break;
			case 2:
				break;
			case 3:
				if (groundTile != 2 && groundTile < 64 || subTileY != tileH - 1) {
					surfaceY = tileH - surfaceY - 1;
					break;
				}
				surfaceY = tileH;
				break;
			case 4:
				surfaceY = (tileH >> 1) - surfaceY;
				break;
			default:
				surfaceY = subTileY + 1;
				if (groundTile == 5) {
					surfaceY = subTileY;
				}
				if (invertGravity != 0) {
					surfaceY = subTileY;
				}
				break;
			}

			// Move sprite to the correct position
			fixedY += surfaceY - subTileY << 7;
			moveByPixels(0, 0);
			alignedY = -1;
			return;
		}
		if (posY == alignedY)
			return;

		// Move sprite to the bottom of its tile
		int heightOff = posY - ((posY - (tileH >> 1)) / tileH * tileH + tileH - 1);
		fixedY -= heightOff << 7;
		moveByPixels(0, 0);
		alignedY = posY;
	}

	/**
	 * flag ends up as the number of effects removed. An effect is inside when its anchor point
	 * lies within the cell whose top-left pixel is x,y.
	 */
	private void removeEffectsIn(int x, int y) {
		// Remove all effects in a tile
		flag = 0;
		for (int a0 = 0; a0 < effectCount; a0++) {
			if (effects[a0] != null && effects[a0].x >= x && effects[a0].x < x + tileW && effects[a0].y >= y
					&& effects[a0].y < y + tileH) {
				effects[a0] = null;
				flag++;
			}
		}
	}

	/**
	 * Operands are first frame, step count, parts per step, delay (negative means backward) and
	 * part mask. Step k draws frames start+k*parts onward. Example: start 10, count 3, parts 2
	 * shows 10-11, then 12-13, then 14-15. Each step lasts delay calls, because animDelay is reset
	 * only once it reaches 0. The frame drawn is the one from before the step advances.
	 */
	private void animate(boolean reverse) {
		int minX = 0, maxX = 0, minY = 0, maxY = 0;

		// Get parameters for animation
		int start = readByte();
		int count = readByte();
		int parts = readByte();
		boolean first = true;
		boolean backward = false;
		int delay;
		if ((delay = readByte()) < 0) {
			backward = true;
			delay = -delay;
		}
		// Use stored direction in reverse mode
		if (reverse) {
			backward = reverseMode;
		}

		// Restart animation if it changed
		if (start != animStart || lastReverse != backward || animDelay <= 0) {
			animDelay = delay;
			if (start != animStart || lastReverse != backward) {
				animOffset = backward ? (int) (short) ((count - 1) * parts) : 0;
			}
		}
		lastReverse = backward;

		// partMask is read after the restart check, but it is still the fifth operand, so its mask
		// bit is consumed in order.
		int partMask = readByte();
		animStart = start;
		start = animOffset + start;
		animDelay--;

		// Continue animating
		if (animDelay == 0) {
			if (backward) {
				animOffset -= parts;
			} else {
				animOffset += parts;
			}
		}

		// Wrap around or bounce at the ends
		if (animOffset >= count * parts) {
			if (reverse) {
				reverseMode = !reverseMode;
				animOffset = (count - 1) * parts;
			} else {
				animOffset = 0;
			}
		}
		// When the offset drops below 0, looping mode wraps to the last step. Bounce mode restarts
		// at the second step (offset parts) and flips its direction.
		if (animOffset < 0) {
			if (reverse) {
				reverseMode = !reverseMode;
				animOffset = parts;
			} else {
				animOffset = (count - 1) * parts;
			}
		}

		// Draw frames and calculate full bounding box
		for (int a0 = 0; a0 < parts; a0++) {
			// Each bit of partMask, starting at bit 0, chooses whether the matching part frame is
			// drawn. Only drawn parts count toward the combined bounds.
			if ((partMask & 1) == 1) {
				setFrame(start);
				drawFrame();
				if (first) {
					minX = boundLeft;
					maxX = boundRight;
					minY = boundTop;
					maxY = boundBottom;
					first = false;
				} else {
					if (minX > boundLeft)
						minX = boundLeft;
					if (maxX < boundRight)
						maxX = boundRight;
					if (minY > boundTop)
						minY = boundTop;
					if (maxY < boundBottom)
						maxY = boundBottom;
				}
			}
			start++;
			partMask >>>= 1;
		}

		// Set new bounding box
		boundLeft = minX;
		boundRight = maxX;
		boundTop = minY;
		boundBottom = maxY;
	}

	// Run script until a command ends this frame
	private boolean runScript(int scriptId) {
		// The object's image options and draw flags go to the engine first, so its draws use its
		// own settings. currentSprite -1 tells runScripts that no other object should run after
		// this one. The method returns true only when the object ends itself or a crash stops the
		// game.
		try {
			int cellX = 0;
			int cellY = 0;
			currentSprite = -1;
			Engine.setImageOption(originX, originY, 0);
			Engine.setImageOption(anchorX, anchorY, 1);
			Engine.setImageOption(clipX, clipY, 2);
			Engine.setDrawFlags(flags);

			while (true) {
				// Upper two bits give the argument type
				argMode = ((opcode = scriptData[pos++]) & 0xc0) >> 6;
				opcode &= 0x3f;
				if (argMode == 1) {
					argMode = -1;
				} else if (argMode == 2) {
					argMode = scriptData[pos++] & 255;
				}

				switch (opcode) {
				case 0:
					// The destination is always a variable index byte. The source is a literal
					// byte, or a variable when any operand mode is set.
					setVar(scriptData[pos++], argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
					continue;
				// Branches when flag equals the operand. The signed offset byte counts from its
				// own position. Example: offset 10 read at position 200 jumps to 210. When the
				// branch is not taken, the offset byte is skipped.
				case 1: {
					int value = scriptData[pos++];
					if (argMode != 0) {
						value = getVar(value);
					}
					byte offset = scriptData[pos];
					if (flag == value) {
						pos += offset;
						jumpPos = pos;
						continue;
					}
					pos++;
					continue;
				}
				case 2: {
					int value = scriptData[pos++];
					if (argMode != 0) {
						value = getVar(value);
					}
					byte offset = scriptData[pos];
					if (flag != value) {
						pos += offset;
						jumpPos = pos;
						continue;
					}
					pos++;
					continue;
				}
				case 3:
					setVar(scriptData[pos++], readShort());
					continue;
				// The offset is unsigned, and any operand mode turns it into a backward jump.
				// Example: offset 20 at position 300 with a mode set goes to 280.
				case 4: {
					// Relative jump
					int offset = scriptData[pos] & 255;
					if (argMode != 0) {
						offset = -offset;
					}
					pos += offset;
					jumpPos = pos;
					continue;
				}
				case 5:
					jumpPos = readShort() & 65535;
					pos = jumpPos;
					continue;
				case 6:
					if (getVar(scriptData[pos++]) == (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++])) {
						flag = 1;
						continue;
					}
					flag = 0;
					continue;
				// Self call: the return address saved is this object's position just after the
				// operands, and opcode 63/15 later resumes there.
				case 7:
					jumpPos = readShort() & 65535;
					callScript(id);
					continue;
				case 8:
					flag = scriptData[pos++];
					if (argMode != 0) {
						flag = getVar(flag);
					}
					continue;
				case 9:
					// Operands are in 1/64-tile units and are read X first, since Java evaluates
					// arguments from left to right.
					moveByPixels(readByte(), readByte());
					continue;
				// Opcodes 10, 11, 12 and 20 also copy the result into flag, so a following flag
				// branch can test for zero.
				case 10: {
					byte varNum = scriptData[pos++];
					flag = getVar(varNum) + (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
					setVar(varNum, flag);
					continue;
				}
				case 11: {
					byte varNum = scriptData[pos++];
					flag = getVar(varNum) + 1;
					setVar(varNum, flag);
					continue;
				}
				case 12: {
					byte varNum = scriptData[pos++];
					flag = getVar(varNum) - (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
					setVar(varNum, flag);
					continue;
				}
				case 13:
					// Return to marked position
					pos = markedPos;
					continue;
				case 14:
					if (getVar(scriptData[pos++]) < (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++])) {
						flag = 1;
						continue;
					}
					flag = 0;
					continue;
				// stackPointer points past the top entry, so the first decrement reaches the low
				// address byte. When the caller was another object, control switches back to it
				// and this run ends.
				case 15: {
					// Return from last subroutine
					stackPointer--;
					int retPos = callStack[stackPointer--] & 255;
					retPos |= (callStack[stackPointer--] & 255) << 8;
					int retScript = callStack[stackPointer] & 255;
					sprites[this.id].pos = retPos & 65535;
					if (retScript != this.id) {
						// Switch script
						currentSprite = retScript;
						return false;
					}
					continue;
				}
				case 16:
					if (getVar(scriptData[pos++]) > (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++])) {
						flag = 1;
						continue;
					}
					flag = 0;
					continue;
				case 17:
					return false;
				// Bits 0 and 1 of the third operand place X at the view's (or, off map mode, the
				// screen's) left edge, centre or right edge. Bits 2 and 3 do the same for Y.
				// Example: viewWidth 176, X operand 10 and bits 01 give 98, then scrollX is added
				// in map mode.
				case 18: {
					// Set position relative to the screen
					int scrPosX = readByte();
					int scrPosY = readByte();
					int offset = readByte() & 255;
					switch (offset & 3) {
					case 1:
						if (screenMode == 0) {
							scrPosX += viewWidth >> 1;
							break;
						}
						scrPosX += screenWidth >> 1;
						break;
					case 2:
					case 3:
						if (screenMode == 0) {
							scrPosX += viewWidth;
							break;
						}
						scrPosX += screenWidth;
						break;
					default:
						break;
					}
					switch (offset & 12) {
					case 4:
						if (screenMode == 0) {
							scrPosY += viewHeight >> 1;
							break;
						}
						scrPosY += screenHeight >> 1;
						break;
					case 8:
					case 12:
						if (screenMode == 0) {
							scrPosY += viewHeight;
							break;
						}
						scrPosY += screenHeight;
						break;
					default:
						break;
					}
					if (screenMode == 0) {
						scrPosX += scrollX;
						scrPosY += scrollY;
					}

					// Set new position
					posX = scrPosX - offsetX;
					posY = scrPosY - offsetY;
					fixedX = posX << 7;
					fixedY = posY << 7;

					// Update cached position
					if (tileW > 0 && tileH > 0) {
						tileX = posX / tileW;
						tileY = posY / tileH;
						subTileX = posX % tileW;
						subTileY = posY % tileH;
					}
					continue;
				}
				// A negative operand n jumps while trigger -n is clear and leaves it unchanged. A
				// positive operand jumps only when the trigger is set and clears it, so each
				// trigger is handled once.
				case 19: {
					int trigger = readByte();
					jumpPos = readShort() & 65535;
					if (trigger < 0) {
						if (Controls.triggers[-trigger] == 0) {
							pos = jumpPos;
						}
						continue;
					}
					if (Controls.triggers[trigger] != 0) {
						pos = jumpPos;
						Controls.triggers[trigger] = 0;
					}
					continue;
				}
				case 20: {
					byte varNum = scriptData[pos++];
					flag = getVar(varNum) - 1;
					setVar(varNum, flag);
					continue;
				}
				case 21:
					setVar(scriptData[pos++], flag);
					continue;
				case 22:
					// Set second pos pointer
					markedPos = pos;
					continue;
				case 23: {
					byte varNum = scriptData[pos++];
					setVar(varNum, getVar(varNum) * (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]));
					continue;
				}
				// A zero divisor leaves the variable unchanged.
				case 24: {
					byte varNum = scriptData[pos++];
					int valueNum = scriptData[pos++];
					if (argMode != 0) {
						valueNum = getVar(valueNum);
					}
					if (valueNum != 0) {
						setVar(varNum, getVar(varNum) / valueNum);
					}
					continue;
				}
				case 25:
					// Set image
					setFrame(argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
					drawFrame();
					continue;
				case 26:
					setFrame(argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
					// Same as opcode 25, but also ends this object's frame.
					drawFrame();
					return false;
				case 27: {
					// Draw text effect at this position
					int text = readByte() - 2;
					drawEffect(3, readByte(), readByte(), text, -32768);
					continue;
				}
				// The table is an absolute address in scriptData, and the index is scaled by 2.
				// Example: table 1000 with index 3 reads bytes 1006 and 1007, low byte first, with
				// a signed high byte.
				case 28: {
					// Read 16 bit table value
					byte varNum = scriptData[pos++];
					int table = readShort() & 65535;
					int index = readByte() << 1;
					setVar(varNum, (scriptData[table + index] & 255) + (scriptData[table + index + 1] << 8));
					continue;
				}
				case 29: {
					// Read 8 bit table value
					byte varNum = scriptData[pos++];
					int table = readShort() & 65535;
					int index = readByte();
					setVar(varNum, scriptData[table + index]);
					continue;
				}
				case 30: {
					byte varNum = scriptData[pos++];
					setVar(varNum, getVar(varNum) << (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]));
					continue;
				}
				case 31: {
					byte varNum = scriptData[pos++];
					setVar(varNum, getVar(varNum) >> (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]));
					continue;
				}
				case 32:
					// Set clear colors
					Engine.clearRed = readByte() & 255;
					Engine.clearGreen = readByte() & 255;
					Engine.clearBlue = readByte() & 255;
					continue;
				// Width and height are in 1/64-tile units, and any positive size is rounded up to
				// at least one pixel. A first operand of 0 selects shape 7, any other value shape
				// 6. An empty region draws nothing.
				case 33: {
					// Clear a region with the clear colors
					int x = readShort();
					int width = readShort();
					int w = tileToFixedX(width) >> 7;
					if (w == 0 && width > 0) {
						w = 1;
					}
					int height = readShort();
					int h = tileToFixedY(height) >> 7;
					if (h == 0 && height > 0) {
						h = 1;
					}
					int halign = readShort();
					int valign = readShort();
					int shape;
					if (x == 0) {
						shape = 7;
					} else {
						shape = 6;
					}

					// Don't clear if w/h is 0
					if (h > 0 && w > 0) {
						drawRegion(shape, w, h, halign, valign);
					}
					continue;
				}
				case 34:
					// Go to tile position
					tileX = readShort();
					tileY = readShort();
					centerX();
					centerY();
					continue;
				case 35:
					// Set position in pixels
					imIndex = -1;
					// Operands are in 1/64-tile units. The tile cache is rebuilt by division, and
					// the frame is cleared.
					fixedX = tileToFixedX(readShort());
					fixedY = tileToFixedY(readShort());
					posX = fixedX >> 7;
					posY = fixedY >> 7;
					tileX = posX / tileW;
					tileY = posY / tileH;
					subTileX = posX - tileX * tileW;
					subTileY = posY - tileY * tileH;
					updateGroundTile();
					continue;
				case 36:
					// Set all image options at once
					clipX = anchorX = originX = readByte();
					clipY = anchorY = originY = readByte();
					Engine.setOrigin(originX, originY);
					continue;
				// Layout after the three operands: a default offset, then one 16-bit offset per
				// value from start to end, all counted from base. Example: start 5, end 7 and
				// value 6 reads the offset at base+4. A value outside the range takes the default
				// offset.
				case 37: {
					// Jump table for a value range
					int variable = readByte();
					int start = readShort();
					int end = readShort();
					int base = pos;
					if (variable >= start && variable <= end) {
						pos += (variable - start << 1) + 2;
						pos = base + readShort();
						jumpPos = pos;
						continue;
					}
					pos = base + readShort();
					continue;
				}
				case 38: {
					int value = readByte();
					int table = readShort() & 65535;
					int offset = readByte();
					scriptData[table + offset] = (byte) value;
					continue;
				}
				case 39: {
					int value = readByte();
					int table = readShort() & 65535;
					int index = readByte() << 1;
					scriptData[table + index] = (byte) value;
					scriptData[table + index + 1] = (byte) (value >> 8);
					continue;
				}
				// Converts pixels to 1/64-tile units. Example: 8 pixels with tileH 16 gives 32.
				case 40:
					setVar(scriptData[pos++], (readByte() << 6) / tileH);
					continue;
				case 41:
					setVar(scriptData[pos++], (readByte() << 6) / tileW);
					continue;
				case 42: {
					// Get address relative to PC
					byte varNum = scriptData[pos++];
					int value = scriptData[pos++] & 255;
					value |= (scriptData[pos++] & 255) << 8;
					value |= (scriptData[pos++] & 255) << 16;
					value |= (scriptData[pos++] & 255) << 24;
					// The 32-bit operand is relative to its own last byte. Example: operand bytes
					// at 500 to 503 give value + 503.
					setVar(varNum, value + (pos - 1));
					continue;
				}
				case 43:
					// Set/rewind animation
					animate(false);
					return false;
				// Operands: X and Y offsets in 1/64 tiles, a frame (-1 keeps the current bounds)
				// and a probe point. The point is 0 for the box centre, 1 and 2 for the
				// bottom-left and bottom-right corners, 3 for the top centre, 4 for the bottom
				// centre and 5 for the plain position. The cell is kept in cellX and cellY for
				// opcode 63/149, and outside the map flag becomes 64.
				case 44: {
					// Get tile type at an offset of the sprite
					int adjX = tileToFixedX(readByte()) >> 7;
					int adjY = tileToFixedY(readByte()) >> 7;
					int imageIndex = readByte();
					int which = readByte();
					if (imageIndex != -1 && which != 5) {
						setFrame(imageIndex);
					}
					int checkX;
					int checkY;
					switch (which) {
					case 0:
						checkX = (boundLeft + boundRight >> 1) + adjX;
						checkY = (boundTop + boundBottom >> 1) + adjY;
						break;
					case 1:
						checkX = adjX + boundLeft;
						checkY = adjY + boundBottom;
						break;
					case 2:
						checkX = adjX + boundRight;
						checkY = adjY + boundBottom;
						break;
					case 3:
						checkX = (boundLeft + boundRight >> 1) + adjX;
						checkY = adjY + boundTop;
						break;
					case 4:
						checkX = (boundLeft + boundRight >> 1) + adjX;
						checkY = adjY + boundBottom;
						break;
					case 5:
						checkX = adjX + posX;
						checkY = adjY + posY;
						break;
					default:
						checkX = posX;
						checkY = posY;
						break;
					}
					if (screenMode != 0) {
						checkX += scrollX + offsetX;
						checkY += scrollY + offsetY;
					}
					cellX = checkX / tileW;
					cellY = checkY / tileH;
					int tile;
					if ((tile = tileIndex(cellX, cellY)) < mapSize && tile >= 0 && tile < collisionMap.length) {
						flag = collisionMap[tile];
						continue;
					}
					flag = 64;
					continue;
				}
				case 45:
					targetObject = getVar(scriptData[pos++]);
					continue;
				case 46: {
					int timer = readByte();
					jumpPos = readShort() & 65535;
					// A negative operand n falls through once timer -n is set and due (its value
					// is at or below frameCount) and jumps otherwise. A positive operand jumps
					// when the timer is non-zero and clears it.
					if (timer < 0) {
						if (Controls.timers[-timer] != 0 && Controls.timers[-timer] <= Controls.frameCount) {
							continue;
						}
						pos = jumpPos;
						continue;
					}
					if (timer < Controls.timers.length && Controls.timers[timer] != 0) {
						pos = jumpPos;
						Controls.timers[timer] = 0;
					}
					continue;
				}
				case 47: {
					int key = readByte();
					jumpPos = readShort() & 65535;
					int state = 1;
					// A negative key operand jumps while that key's state is 0, and a positive one
					// while it is 1.
					if (key < 0) {
						state = 0;
						key = -key;
					}
					if (Controls.keys[key] == state) {
						pos = jumpPos;
					}
					continue;
				}
				case 48:
					// Get name of next map file
					nextMapName = readString();
					continue;
				case 49: {
					int newLayer = readByte();
					// The layer is shifted by 16 into the upper half of the sort key, so it
					// outranks Y.
					spawnSprite(readShort() & 65535, newLayer << 16);

					// A spawn re-sorts the draw order this frame
					sortRequest = 1000;
					continue;
				}
				// The object ends itself. runScripts frees its slot and requests a sort.
				case 50:
					return true;
				case 51:
					stageName = readString();
					forceRedraw = true;
					continue;
				case 52:
					Controls.resetInput(false);
					continue;
				case 53:
					// Spawn sprite
					spawnSprite(readShort() & 65535, 0);
					continue;
				case 54:
					// Set background image
					if ((backgroundName = readString()).equals("*")) {
						backgroundImage = null;
						hasBackground = false;
						continue;
					}
					forceRedraw = true;
					hasBackground = true;
					continue;
				case 55:
					backgroundMapName = readString();
					continue;
				// Extended opcodes: the next byte selects the operation, and it overwrites opcode
				// so the crash report shows the sub-opcode.
				case 63: {
					// Block for less used functions
					switch (opcode = scriptData[pos++] & 255) {
					case 0:
						tilesetName = readString();
						forceRedraw = true;
						continue;
					case 1:
						screenMode = readByte();

						// Cancel visibility clipping
						if (screenMode != 0) {
							clipSize = -1;
						}
						// Modes 1 to 3 divide the screen into an 8-, 16- or 15-cell grid and
						// centre the leftover pixels. Example: screen width 176 in mode 3 gives
						// tileW 11 and offsetX (176-165)/2 = 5. Modes 4 to 6 keep map tiles and
						// centre a single tile.
						switch (screenMode) {
						case 0:
							tileW = tileWidth;
							tileH = tileHeight;
							offsetX = 0;
							offsetY = 0;
							break;
						case 1:
							tileW = screenWidth >> 3;
							tileH = screenHeight >> 3;
							offsetX = screenWidth - (tileW << 3) >> 1;
							offsetY = screenHeight - (tileH << 3) >> 1;
							break;
						case 2:
							tileW = screenWidth >> 4;
							tileH = screenHeight >> 4;
							offsetX = screenWidth - (tileW << 4) >> 1;
							offsetY = screenHeight - (tileH << 4) >> 1;
							break;
						case 3:
							tileW = screenWidth / 15;
							tileH = screenHeight / 15;
							offsetX = screenWidth - tileW * 15 >> 1;
							offsetY = screenHeight - tileH * 15 >> 1;
							break;
						case 4:
							tileW = tileWidth;
							tileH = tileHeight;
							offsetX = screenWidth - tileWidth >> 1;
							offsetY = -tileHeight >> 1;
							break;
						case 5:
							tileW = tileWidth;
							tileH = tileHeight;
							offsetX = screenWidth - tileWidth >> 1;
							offsetY = screenHeight - tileHeight >> 1;
							break;
						case 6:
							tileW = tileWidth;
							tileH = tileHeight;
							offsetX = screenWidth - tileWidth >> 1;
							offsetY = screenHeight - (tileHeight >> 1);
							break;
						default:
							break;
						}
						continue;
					case 2: {
						// Store 16 bit save value
						int value = readByte();
						int index = readByte() << 1;
						// Stored low byte first at twice the operand, so index 5 writes bytes 10
						// and 11.
						saveData[index++] = (byte) value;
						saveData[index] = (byte) (value >> 8);
						continue;
					}
					case 3: {
						// Get 16 bit save value
						byte varNum = scriptData[pos++];
						int index = readByte() << 1;
						setVar(varNum, (saveData[index] & 255) + (saveData[index + 1] << 8));
						continue;
					}
					case 4:
						clipSize = readByte();
						continue;
					case 5: {
						// Play music
						int track = readByte();
						if (CGame.soundEnabled) {
							if (CGame.sound == null) {
								CGame.initSound();
							}
							CGame.sound.play(track);
						}
						continue;
					}
					// Stores 1 when either value is non-zero and 0 otherwise, in both the variable
					// and flag.
					case 6: {
						// Logical or
						byte varNum = scriptData[pos++];
						flag = (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]) == 0
								&& getVar(varNum) == 0 ? 0 : 1;
						setVar(varNum, flag);
						continue;
					}
					case 7: {
						// Logical not
						byte varNum = scriptData[pos++];
						flag = getVar(varNum) == 0 ? 1 : 0;
						setVar(varNum, flag);
						continue;
					}
					case 8: {
						// Logical and
						byte varNum = scriptData[pos++];
						flag = (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]) != 0
								&& getVar(varNum) != 0 ? 1 : 0;
						setVar(varNum, flag);
						continue;
					}
					case 9:
						// Get random number
						setVar(scriptData[pos++], (random.nextInt() & Integer.MAX_VALUE) % readByte());
						continue;
					case 10:
						// Chance 1 out of n
						if (random.nextInt() % readByte() == 0) {
							flag = 1;
							continue;
						}
						flag = 0;
						continue;
					// Saves first when opcode 63/254 asked for it, then loads the stage script and
					// rebuilds or reuses each asset by comparing name hashes. Finally it resets
					// all objects so the new script starts at position 0 in the main object. The
					// current frame ends whether the script loaded or not.
					case 11: {
						// Load a new stage
						if (savePending) {
							savePending = false;
							saveGame();
						}
						int stageScript = readByte();
						Engine.marginBottom = 0;
						Engine.marginLeft = 0;
						Engine.marginRight = 0;
						Engine.marginTop = 0;
						if (Controls.screen != null) {
							Controls.screen.buffer = null;
						}
						noMap = false;
						Engine.loading = true;

						if (loadingSetName != null) {
							loadingSet = null;
							// The three progress flags are saved around the construction of the
							// loading set and restored afterwards.
							boolean savedEnabled = Engine.progressEnabled;
							boolean savedEffectLoading = Engine.effectLoading;
							boolean savedVisible = Engine.progressVisible;
							loadingSet = new SpriteSet(loadingSetName, true);
							Engine.progressEnabled = savedEnabled;
							Engine.effectLoading = savedEffectLoading;
							Engine.progressVisible = savedVisible;
							loadingSetName = null;
						}

						showProgress(0);
						Engine.mapRowLength = 0;
						Engine.mapSourceMode = -1;
						showProgress(5);

						// Load main script
						if (loadScript(stageScript)) {
							// The object table is cut to one slot and order is dropped while
							// assets load. resetSprites rebuilds both at the end.
							loadedHashes[7] = stageScript;
							showProgress(20);
							spriteCount = 0;
							sprites = new GameScript[1];
							sprites[0] = new GameScript(0, 0);
							order = null;
							Engine.bufferCells = null;

							// Load sprite set only if it changed
							if (spriteSetName != null) {
								int setHash = spriteSetName.hashCode();
								int textHash = textFileName.hashCode();
								// loadedHashes[] caches name hashes: 0 is the map image, 1 the tile set,
								// 2 the sprite set, 5 and 6 the background and its mask, 7 the
								// script id, 8 reserved, and 9 the text file. -1 means nothing is
								// loaded. An asset is reloaded only when its hash changes.
								if (setHash == loadedHashes[2] && textHash == loadedHashes[9]) {
									spriteSet.reload();
								} else {
									spriteSet = null;
									// The second argument is true when only the text file changed,
									// not the set name. The text file is reloaded only when text
									// boxes exist.
									spriteSet = new SpriteSet(spriteSetName, setHash == loadedHashes[2]);
									showProgress(40);
									if (textBoxes != null && textBoxes.length > 0) {
										Engine.loadText(textFileName);
									}
									loadedHashes[2] = setHash;
									loadedHashes[9] = textHash;
								}
							}
							showProgress(80);
							snapCamera = true;

							// Load background image
							if (hasBackground) {
								// The background image is reloaded only when its name or mask hash
								// changed, but its layer-1 map is loaded on every stage load.
								int backgroundHash = backgroundName.hashCode();
								int maskHash = -1;
								if (backgroundMaskName != null && !backgroundMaskName.equals("*")) {
									maskHash = backgroundMaskName.hashCode();
								}
								if (backgroundHash != loadedHashes[5] || maskHash != loadedHashes[6]) {
									backgroundImage = Sprite.load("/" + backgroundName + ".bmp");
								}
								loadedHashes[5] = backgroundHash;
								loadedHashes[6] = maskHash;
								loadMap(backgroundMapName, 1);
							} else {
								backgroundImage = null;
								loadedHashes[5] = -1;
								loadedHashes[6] = -1;
							}
							showProgress(85);

							// Load map
							int stageHash = -1;
							int tilesetHash = -1;
							String mapFile;
							if (nextMapName != null && !nextMapName.equals("*")) {
								mapFile = nextMapName;
							} else {
								mapFile = stageName;
							}
							if (stageName != null && !stageName.equals("*")) {
								stageHash = stageName.hashCode();
								noMap = false;
							} else {
								noMap = true;
							}
							if (tilesetName != null) {
								tilesetHash = tilesetName.hashCode();
							}
							boolean mapChanged = false;
							// The map image reloads when the stage name hash changes. A map change
							// also forces the tile set to reload below.
							if (stageHash != loadedHashes[0] || -1 != loadedHashes[8]) {
								mapImage = null;
								if (!noMap) {
									mapImage = Sprite.load("/" + stageName + ".bmp");
								}
								loadedHashes[0] = stageHash;
								loadedHashes[8] = -1;
								mapChanged = true;
							}
							showProgress(90);
							if (!noMap) {
								if (loadMap(mapFile, 0)) {
									initMap();
								}
							} else {
								// Initialize dummy map
								tileWidth = 16;
								tileHeight = 16;
								mapWidth = 100;
								mapHeight = 100;
								maxMapWidth = 100;
								maxMapHeight = 100;
								initMap();
							}

							// Load tile set
							if (tilesetName != null && !tilesetName.equals("*")) {
								// The tile set reloads when its name changed or the map was
								// replaced. "*" or null leaves no tiles.
								if (tilesetHash != loadedHashes[1] || mapChanged) {
									tileCount = (tilesetImage = Sprite.load("/" + tilesetName + ".bmp")).getFrameCount();
								}
							} else {
								tileCount = 0;
							}
							loadedHashes[1] = tilesetHash;
							if (mapImage != null && mapImage.getFrameCount() == 0) {
								mapImage = null;
							}
							showProgress(95);
							if (Engine.bufferCells == null) {
								Engine.createMapBuffer();
							} else {
								Engine.refreshLayout();
							}
							showProgress(97);
							// Every object from the old stage is discarded. The new main object
							// never culls (clipSize -1), and the camera must be set again before
							// anything is drawn.
							resetSprites();
							sprites[0].clipSize = -1;
							cameraReady = false;
							screenDirty = false;
							initScreen();
							Engine.redrawMask = 65535;
							showProgress(100);
							if (loadingSet != null) {
								loadingSet = null;
							}
							stageName = null;
							Engine.loading = false;
							progressEnabled = false;

							// Clear keys
							Controls.inputDelay = System.currentTimeMillis() + 200L;
							// Input is blocked for 200 ms and all input is cleared, so key presses
							// made during loading do not reach the new stage.
							Controls.resetInput(false);
						}
						return false;
					}
					case 12: {
						// Collision detection with all sprites
						int frame;
						// A frame of -1 keeps the current bounds. The overlap test includes the
						// edges, so boxes that only touch count as a hit.
						if ((frame = readByte()) != -1)
							setFrame(frame);
						flag = 0;
						targetObject = -1;
						for (int a0 = 0; a0 < spriteCount; a0++) {
							// searchIndex is kept between calls, so each search starts just after
							// the last object checked. Repeated checks therefore cycle through
							// overlapping objects instead of always finding the lowest index.
							searchIndex++;
							if (searchIndex >= spriteCount) {
								searchIndex = 0;
							}
							// On a hit, flag is 1 and targetObject is the object found. Otherwise
							// flag is 0 and targetObject is -1.
							if (sprites[searchIndex] != null && sprites[searchIndex] != this
									&& !sprites[searchIndex].removed
									&& sprites[searchIndex].boundLeft <= boundRight
									&& sprites[searchIndex].boundRight >= boundLeft
									&& sprites[searchIndex].boundTop <= boundBottom
									&& sprites[searchIndex].boundBottom >= boundTop) {
								flag = 1;
								targetObject = searchIndex;
								break;
							}
						}
						continue;
					}
					case 13: {
						// Append string to string
						int target = readByte() - 2;
						int source = readByte() - 2;
						StringBuffer tempString = new StringBuffer(Engine.getString(target));
						String appendString;
						// A "|" separator is added after the source text unless the source is
						// exactly "|".
						if (!(appendString = new String(Engine.getString(source))).equals("|")) {
							appendString = appendString + "|";
						}
						tempString.append(appendString);
						Engine.setString(target, tempString.toString());
						continue;
					}
					case 14:
						// Set front layer info
						Engine.frontLayer = argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++];
						continue;
					// The camera target is 12 pixels above the object. Only scroll modes 1 and 5
					// move the camera here. A far jump or a forced redraw requests a full redraw,
					// and with 179 it also snaps the view.
					case 15:
					case 179:
						// Let the camera follow this sprite
						targetX = this.posX << 7;
						targetY = this.posY - 12 << 7;
						updateCamera();
						if (scrollMode == 1 || scrollMode == 5) {
							if (Math.abs(cameraX - targetX) > scrollLimitX << 7
									|| Math.abs(cameraY - targetY) > scrollLimitY << 7 || forceRedraw) {
								if (opcode == 179) {
									snapCamera = true;
								}
								forceRedraw = true;
							}
							if (snapCamera) {
								scrollX = targetX - halfViewFixedX >> 7;
								scrollY = targetY - halfViewFixedY >> 7;
								redrawNeeded = true;
								snapCamera = false;
							}
							cameraX = targetX;
							cameraY = targetY;
						}
						cameraReady = true;
						continue;
					case 16:
						// Get name of sprite set
						spriteSetName = readString();
						continue;
					case 17: {
						// Get text size in tiles
						int tile = readByte() - 2;
						byte varX = scriptData[pos++];
						byte varY = scriptData[pos++];
						// Both sizes are returned in 1/64-tile units.
						setVar(varX, fixedToTileX(Engine.textWidth(tile) << 7));
						setVar(varY, fixedToTileY(Engine.textHeight(tile) << 7));
						continue;
					}
					// Unlike opcodes 1 and 2, these jump to an absolute address.
					case 18: {
						// If flag == value then jump
						int value = readByte();
						int target = readShort() & 65535;
						if (flag == value) {
							pos = target;
							jumpPos = pos;
						}
						continue;
					}
					case 19: {
						// If flag != value then jump
						int value = readByte();
						int target = readShort() & 65535;
						if (flag != value) {
							pos = target;
							jumpPos = pos;
						}
						continue;
					}
					// After the value and the count come pairs of value and offset, with each
					// offset counted from the start of the list. On a match pos moves to that
					// target. Otherwise pos ends after the list.
					case 20: {
						// Jump table with value list
						int value = readByte();
						int amount = readShort();
						int jumpBase = pos;
						for (int a0 = 0; a0 < amount; a0++) {
							if (value == readShort()) {
								pos = jumpBase + readShort();
								jumpPos = pos;
								break;
							}
							pos += 2;
						}
						continue;
					}
					case 21:
						// Set 32 bit variable
						setVar(scriptData[pos++], readInt());
						continue;
					case 22: {
						// Relative 16 bit jump
						int goTo = scriptData[pos++] & 255 | scriptData[pos] << 8;
						pos += goTo;
						jumpPos = pos;
						continue;
					}
					case 23: {
						// Cycle through frames
						int firstFrame = readByte();
						int count = readByte();
						// cycleFrame counts up on each call and wraps when it reaches count, so
						// frames firstFrame to firstFrame+count-1 repeat.
						if (cycleFrame >= count) {
							cycleFrame = 0;
						}
						setFrame(cycleFrame + firstFrame);
						drawFrame();
						cycleFrame++;
						continue;
					}
					case 24:
						setState(0);
						// A restart resets names, asset hashes, view values, colours and global
						// variables (object locals are untouched), resets the canvas, clears the
						// sound object and ends the frame. Otherwise the application exits.
						if (restartRequested) {
							// Reset/restart
							CGame.soundEnabled = true;
							textFileName = "text";
							stageName = null;
							tilesetName = null;
							spriteSetName = null;
							nextMapName = null;
							backgroundMapName = null;
							for (int temp = 0; temp < 10; temp++) {
								loadedHashes[temp] = -1;
							}
							viewBottom = 0;
							viewRight = 0;
							viewTop = 0;
							viewLeft = 0;
							Engine.clearBlue = 255;
							Engine.clearGreen = 255;
							Engine.clearRed = 255;
							Engine.frontLayer2 = 0;
							Engine.frontLayer = 0;
							restartRequested = false;
							Screen screen = Controls.screen;
							screen.mode = 0;
							Sprite.setScale(100, 0);
							for (int temp = 0; temp < variables.length; temp++) {
								variables[temp] = 0;
							}
							CGame.canvas.reset();
							CGame.soundEnabled = true;
							CGame.sound = null;
							return false;
						}
						System.exit(0);
						CGame.running = false;
						return true;
					case 25:
						// Align object to its tile
						alignToTile(0);
						continue;
					case 26: {
						// Return whether the object stands on solid ground
						int tileType = argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++];
						int result;
						check: {
							if (tileType > 0) {
								result = tileType == groundTile ? 1 : 0;
							} else if (groundTile == 0 && (ownTile == 0 || ownTile >= 5)) {
								result = 0;
							} else if (groundTile >= 64) {
								result = 1;
							} else {
								slope: {
									if (groundTile <= 5 && tileType >= 0) {
										int surface = subTileX >> 1;
										int allowance = tileH >> 2;
										switch (ownTile) {
										case 1:
											surface += tileH >> 1;
											break;
										case 2:
											break;
										case 3:
											if (tileH - surface - allowance <= subTileY) {
												result = 1;
												break check;
											}
											break slope;
										case 4:
											if ((tileH >> 1) - surface - allowance <= subTileY) {
												result = 1;
												break check;
											}
											break slope;
										default:
											result = 1;
											break check;
										}
										if (surface - allowance <= subTileY) {
											result = 1;
											break check;
										}
									}
								}
								result = 0;
							}
						}
						flag = result;
						continue;
					}
					case 27:
						// Delete target object
						if (targetObject < 0) {
							int index;
							if ((index = ~targetObject) < effectCount) {
								effects[index] = null;
							}
							continue;
						}
						if (targetObject < spriteCount + effectCount && sprites[targetObject] != null) {
							sprites[targetObject].removed = true;
						}
						continue;
					case 28:
						// Reports the position in 1/64-tile units, the same units as the move
						// opcodes.
						setVar(scriptData[pos++], fixedToTileX(fixedX));
						continue;
					case 29:
						setVar(scriptData[pos++], fixedToTileY(fixedY));
						continue;
					case 30:
						scrollMode = scriptData[pos++];
						continue;
					case 31: {
						// Draw text effect at this position
						int text = readByte() - 2;
						int value = readByte();
						drawEffect(4, readByte(), readByte(), text, value);
						continue;
					}
					case 32: {
						// Draw effect with packed parameters
						int value = readByte();
						// Two operands are packed into one value, the second shifted left by 4.
						int packed = readByte() | readByte() << 4;
						drawEffect(5, readByte(), readByte(), packed, value);
						continue;
					}
					case 33:
						// Get tile x
						setVar(scriptData[pos++], flag = tileX);
						continue;
					case 34:
						// Get tile y
						setVar(scriptData[pos++], flag = tileY);
						continue;
					case 35:
						Controls.setKeyValue(readByte());
						continue;
					case 36:
						setVar(scriptData[pos++], targetObject);
						continue;
					case 37:
						// Draw a rectangle of the bounding box
						if (boundRight >= scrollX && boundBottom >= scrollY) {
							Engine.drawShape(screenMode != 0, 14, boundLeft - scrollX, boundTop - scrollY,
									boundRight - scrollX, boundBottom - scrollY);
						}
						continue;
					case 38:
						// Save settings
						flag = saveGame() ? 1 : 0;
						continue;
					case 39:
						// Load settings
						flag = loadGame() ? 1 : 0;
						continue;
					case 40:
						setFrame(readByte());
						return false;
					case 41:
						// Switch sound on/off
						if (readByte() == 0) {
							if (CGame.sound != null) {
								CGame.sound.stop();
							}
							CGame.soundEnabled = false;
							continue;
						}
						CGame.soundEnabled = true;
						continue;
					case 42:
						readByte();
						continue;
					case 43:
						readByte();
						readShort();
						continue;
					case 44:
						// Set startup text file
						textFileName = readString();
						continue;
					case 45: {
						// Get pointer position in tiles
						byte resultVarX = scriptData[pos++];
						byte resultVarY = scriptData[pos++];
						// In map mode the pointer is moved into map coordinates. It is then made
						// relative to the grid offset and returned in 1/64-tile units.
						int pointX = Engine.pointerX;
						int pointY = Engine.pointerY;
						if (screenMode == 0) {
							pointX += scrollX;
							pointY += scrollY;
						}
						int relX = pointX - offsetX;
						int relY = pointY - offsetY;
						setVar(resultVarX, fixedToTileX(relX << 7));
						setVar(resultVarY, fixedToTileY(relY << 7));
						continue;
					}
					case 46: {
						// Get visible tile rows
						byte firstRowVar = scriptData[pos++];
						byte lastRowVar = scriptData[pos++];
						// One row of padding is added on each side, so the range covers partly
						// visible rows.
						setVar(firstRowVar, scrollY / tileHeight - 1);
						if (screenMode == 0) {
							setVar(lastRowVar, (scrollY + viewHeight) / tileHeight + 1);
							continue;
						}
						setVar(lastRowVar, (scrollY + screenHeight) / tileHeight + 1);
						continue;
					}
					case 47: {
						// Get visible tile columns
						byte firstColumnVar = scriptData[pos++];
						byte lastColumnVar = scriptData[pos++];
						setVar(firstColumnVar, scrollX / tileWidth - 1);
						if (screenMode == 0) {
							setVar(lastColumnVar, (scrollX + viewWidth) / tileWidth + 1);
							continue;
						}
						setVar(lastColumnVar, (scrollX + screenWidth) / tileWidth + 1);
						continue;
					}
					case 48: {
						// Scroll distance in tiles
						byte diffVarX = scriptData[pos++];
						byte diffVarY = scriptData[pos++];
						// The distance between camera and target is rounded up to whole tiles.
						setVar(diffVarX, (Math.abs(cameraX - targetX >> 7) + tileWidth - 1) / tileWidth);
						setVar(diffVarY, (Math.abs(cameraY - targetY >> 7) + tileHeight - 1) / tileHeight);
						continue;
					}
					case 49:
						// Set clear color
						Engine.clearColor = readByte();
						continue;
					case 50:
						switch (scriptData[pos++] & 255) {
						case 0:
							// Set saved string range
							firstSavedString = readByte() - 2;
							savedStringCount = readByte();
							continue;
						default:
							continue;
						}
					case 51: {
						// Get square root with the given number of iterations
						int value = readByte();
						int steps = readByte();
						int root;
						// Newton steps starting from half the value. Example: 100 with 3 steps
						// goes 50, 26, 14, 10. Values below 2 give 1.
						if ((root = value >> 1) == 0) {
							flag = 1;
							continue;
						}
						for (int n = 0; n < steps; n++) {
							root = root + value / root >> 1;
						}
						flag = root;
						continue;
					}
					case 52: {
						// Get string character
						byte resultVar = scriptData[pos++];
						int stringID = readByte() - 2;
						int charID = readByte();
						// An index outside the string returns 0.
						if (Engine.stringLength(stringID) > charID && charID >= 0) {
							setVar(resultVar, Engine.stringChars[Engine.stringStart[stringID] + charID]);
							continue;
						}
						setVar(resultVar, 0);
						continue;
					}
					case 53: {
						// Set string character
						char character = (char) readByte();
						Engine.setChar(readByte() - 2, readByte(), character);
						continue;
					}
					case 54: {
						// Call subroutine on trigger
						int trigger = readByte();
						jumpPos = readShort() & 65535;
						if (trigger < 0) {
							if (Controls.triggers[-trigger] == 0) {
								// Call versions of opcodes 19 and 47 (63/54, 63/55, 63/82): they
								// call the subroutine at jumpPos on this object instead of
								// jumping, and follow the same negative-operand rules.
								callScript(id);
							}
							continue;
						}
						if (Controls.triggers[trigger] != 0) {
							callScript(id);
							Controls.triggers[trigger] = 0;
						}
						continue;
					}
					case 55: {
						// Call subroutine on timer
						int timer = readByte();
						jumpPos = readShort() & 65535;
						if (timer < 0) {
							if (Controls.timers[-timer] != 0 && Controls.timers[-timer] <= Controls.frameCount) {
								continue;
							}
							callScript(id);
							continue;
						}
						if (Controls.timers[timer] != 0) {
							callScript(id);
							Controls.timers[timer] = 0;
						}
						continue;
					}
					case 56:
						centerX();
						continue;
					case 57:
						// Scroll limits are camera centre positions in fixed point. Example: 2
						// tiles of 16 pixels with halfViewWidth 88 gives (32+88) << 7.
						scrollMinX = readByte() * tileWidth + halfViewWidth << 7;
						continue;
					case 58:
						scrollMaxX = readByte() * tileWidth - halfViewWidth << 7;
						continue;
					case 59:
						scrollMinY = readByte() * tileHeight + halfViewHeight << 7;
						continue;
					case 60:
						scrollMaxY = readByte() * tileHeight - halfViewHeight << 7;
						continue;
					case 61:
						backgroundMaskName = readString();
						continue;
					case 62:
					case 178: {
						// Move camera to a tile (or pixel) position
						int newTileX = readByte();
						int newTileY = readByte();
						int shift = 7;
						// Opcode 62 takes whole tiles. 178 shifts by only 1, so its operands are
						// in 1/64-tile units. Either way the camera and view jump straight to the
						// target and scrolling stops.
						if (opcode == 178) {
							shift = 1;
						}
						targetX = newTileX * tileWidth << shift;
						targetY = newTileY * tileHeight << shift;
						updateCamera();
						cameraX = targetX;
						cameraY = targetY;
						scrollSpeedX = 0;
						scrollSpeedY = 0;
						scrollX = cameraX - halfViewFixedX >> 7;
						scrollY = cameraY - halfViewFixedY >> 7;
						cameraReady = true;
						redrawNeeded = true;
						continue;
					}
					case 63:
						// Opcodes 63/63 and 63/64 only set a new target (in pixels or tiles).
						// updateCamera then moves toward it without snapping.
						targetX = readShort() << 7;
						targetY = readShort() << 7;
						updateCamera();
						cameraReady = true;
						continue;
					case 64:
						targetX = readByte() * tileWidth << 7;
						targetY = readByte() * tileHeight << 7;
						updateCamera();
						cameraReady = true;
						continue;
					case 65: {
						// Collision detection with the spawning object
						int frame;
						if ((frame = readByte()) != -1)
							setFrame(frame);
						flag = 0;
						targetObject = -1;
						// The same edge-inclusive overlap test as 63/12, applied only to the
						// spawning object.
						if (parentObject >= 0 && parentObject < sprites.length && sprites[parentObject] != null
								&& !sprites[parentObject].removed
								&& sprites[parentObject].boundLeft <= boundRight
								&& sprites[parentObject].boundRight >= boundLeft
								&& sprites[parentObject].boundTop <= boundBottom
								&& sprites[parentObject].boundBottom >= boundTop) {
							flag = 1;
							targetObject = parentObject;
						}
						continue;
					}
					case 66: {
						// Read 32 bit table value
						byte resultVar = scriptData[pos++];
						int table = readShort() & 65535;
						// The index is scaled by 4. The four bytes are little-endian.
						int index = readByte() << 2;
						setVar(resultVar, (scriptData[table + index] & 255)
								+ ((scriptData[table + index + 1] & 255) << 8)
								+ ((scriptData[table + index + 2] & 255) << 16)
								+ (scriptData[table + index + 3] << 24));
						continue;
					}
					case 67: {
						// Get current animation step
						int start = readByte();
						int count = readByte();
						int parts = readByte();
						readByte();
						if (start != animStart) {
							flag = 0;
							continue;
						}
						// Gives the step the next animate call will show. While the delay runs,
						// that is the current step. On the last tick it is the next step, or 0
						// when it would wrap. Example: count 3, parts 2, offset 4 and delay 1
						// gives 0. A different start frame gives 0.
						if (animDelay > 1) {
							flag = animOffset / parts;
							continue;
						}
						if (animOffset + parts >= count * parts) {
							flag = 0;
							continue;
						}
						flag = animOffset / parts + 1;
						continue;
					}
					case 68: {
						byte varNum = scriptData[pos++];
						flag = getVar(varNum) & (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
						setVar(varNum, flag);
						continue;
					}
					case 69: {
						byte varNum = scriptData[pos++];
						flag = getVar(varNum) | (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
						setVar(varNum, flag);
						continue;
					}
					case 70: {
						byte varNum = scriptData[pos++];
						setVar(varNum, getVar(varNum) >>> (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]));
						continue;
					}
					case 71:
						parentObject = getVar(scriptData[pos++]);
						continue;
					case 72: {
						byte varNum = scriptData[pos++];
						flag = getVar(varNum) & ~(argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
						setVar(varNum, flag);
						continue;
					}
					case 73:
						// Re-sort the draw order this frame
						sortRequest += scriptData[pos++] & 255;
						continue;
					case 74:
						// Set visibility bounds
						extLeft = readByte() * tileWidth;
						extRight = readByte() * tileWidth;
						extTop = readByte() * tileHeight;
						extBottom = readByte() * tileHeight;
						continue;
					case 75:
						flag = visible;
						continue;
					case 76: {
						byte varNum = scriptData[pos++];
						setVar(varNum, Math.abs(getVar(varNum)));
						continue;
					}
					case 77: {
						// Get map tile number
						byte resultVar = scriptData[pos++];
						int tileNum;
						// Reads layer 2 when secondLayerActive is set, else layer 1. Outside the
						// map both flag and the variable stay unchanged.
						if ((tileNum = currentTileIndex()) < mapSize && tileNum >= 0) {
							int tile;
							if (secondLayerActive) {
								tile = tileLayer2[tileNum];
							} else {
								tile = tileLayer1[tileNum];
							}
							flag = tile;
							setVar(resultVar, tile);
						}
						continue;
					}
					case 78: {
						// Set map tile number
						int newTileNum = readByte();
						int tileNum;
						if ((tileNum = currentTileIndex()) < mapSize && tileNum >= 0) {
							if (secondLayerActive) {
								tileLayer2[tileNum] = newTileNum;
							} else {
								tileLayer1[tileNum] = newTileNum;
							}
							redrawNeeded = true;
						}
						continue;
					}
					case 79: {
						// Clear string
						int varNum = readByte() - 2;
						// The string becomes just "|", followed by a terminator when the slot has
						// room, and its cache entry is reset to -1.
						int index = Engine.stringStart[varNum];
						Engine.stringChars[index] = '|';
						index++;
						if (index < Engine.stringStart[varNum + 1]) {
							Engine.stringChars[index] = '\0';
						}
						Engine.stringCache[varNum] = -1;
						continue;
					}
					case 80: {
						// Copy string
						int varNum1 = readByte() - 2;
						int varNum2 = readByte() - 2;
						int end = Engine.stringStart[varNum2 + 1];
						int destChar = Engine.stringStart[varNum1];
						// Copies up to the source terminator or the end of the source slot, then
						// terminates the destination when there is room.
						for (int start = Engine.stringStart[varNum2]; start < end && Engine.stringChars[start] != '\0'; start++) {
							Engine.stringChars[destChar] = Engine.stringChars[start];
							destChar++;
						}
						if (destChar < Engine.stringStart[varNum1 + 1]) {
							Engine.stringChars[destChar] = '\0';
						}
						Engine.stringCache[varNum1] = -1;
						continue;
					}
					case 81:
						// Drop last return address
						if (stackPointer > 0) {
							// Removes one three-entry call frame, so a later return goes one level
							// further back.
							stackPointer -= 3;
						}
						continue;
					case 82: {
						// Call subroutine on key state
						int key = readByte();
						jumpPos = readShort() & 65535;
						int state = 1;
						if (key < 0) {
							state = 0;
							key = -key;
						}
						if (Controls.keys[key] == state) {
							callScript(id);
						}
						continue;
					}
					case 83:
						// Get text width in tiles
						setVar(scriptData[pos++], fixedToTileX(Engine.textWidth(readByte() - 2) << 7));
						continue;
					case 84:
						flag = Controls.keyValue;
						setVar(scriptData[pos++], flag);
						continue;
					case 85: {
						// Call subroutine of another object
						int object = readByte();
						jumpPos = readShort() & 65535;
						// When the call switches objects, this run ends so runScripts runs the
						// callee next in the same order slot.
						if (callScript(object)) {
							return false;
						}
						continue;
					}
					case 86:
						// Change layer
						layer = readByte() << 16;
						continue;
					case 87: {
						byte varX = scriptData[pos++];
						byte varY = scriptData[pos++];
						setVar(varX, maxMapWidth);
						setVar(varY, maxMapHeight);
						continue;
					}
					case 88: {
						// Set a tile type on the map
						int mapX = readByte();
						int mapY = readByte();
						int value = readByte();
						if (screenMode != 0) {
							// Realign to the scrolled map
							int halfTiles = (scrollX + offsetX << 1) / tileW;
							mapX += halfTiles >> 1;
							if ((halfTiles & 1) == 1) {
								mapX++;
							}
							halfTiles = (scrollY + offsetY << 1) / tileH;
							mapY += halfTiles >> 1;
							if ((halfTiles & 1) == 1) {
								mapY++;
							}
						}
						int tile;
						if ((tile = tileIndex(mapX, mapY)) < mapSize && tile >= 0) {
							collisionMap[tile] = value;
						}
						continue;
					}
					case 89:
						try {
							// A missing target leaves the variable unchanged, since the exception
							// skips the write.
							setVar(scriptData[pos++], fixedToTileX(sprites[targetObject].fixedX));
							continue;
						} catch (Exception e) {
							continue;
						}
					case 90:
						try {
							setVar(scriptData[pos++], fixedToTileY(sprites[targetObject].fixedY));
							continue;
						} catch (Exception e) {
							continue;
						}
					case 91:
						// scriptId is the slot index of the running object.
						setVar(scriptData[pos++], scriptId);
						continue;
					case 92: {
						// Shoot: find the nearest shootable sprite in a line
						flag = -1;
						int spX = tileToFixedX(readByte()) >> 7;
						int spY = tileToFixedY(readByte()) >> 7;
						int direction = readByte();
						int range = tileToFixedX(readByte()) >> 7;
						spX += posX;
						spY += posY;
						if (range == 0) {
							range = 1;
						}
						// The search starts far beyond the shooter in the given direction, so the
						// nearest candidate in range replaces it.
						int nearestX = direction * 32768;
						for (int n = 0; n < 50; n++) {
							if (sprites[n] != null && sprites[n].localVars[0] == 7 && sprites[n].boundBottom > spY
									&& sprites[n].boundTop <= spY) {
								// Sprite found in current position
								if (sprites[n].boundLeft <= spX && sprites[n].boundRight >= spX) {
									flag = n;
									targetObject = n;
									nearestX = spX;
									break;
								}
								if (direction > 0) {
									if (spX <= sprites[n].posX && nearestX > sprites[n].posX && sprites[n].posX - spX < range) {
										nearestX = sprites[n].posX;
										flag = n;
									}
								} else if (spX >= sprites[n].posX && nearestX < sprites[n].posX
										&& sprites[n].posX - spX > -range) {
									nearestX = sprites[n].posX;
									flag = n;
								}
							}
						}
						trace: {
							if (flag > -1) {
								int startCell = spX / tileW;
								int row = spY / tileH;
								int endCell;
								if ((endCell = nearestX / tileW) >= 0 && endCell < mapWidth) {
									// Follow line until target is reached
									int cell = startCell;
									while (true) {
										if (cell == endCell) {
											break trace;
										}
										if (collisionMap[cell + row * mapWidth] >= 64) {
											flag = -1;
											break trace;
										}
										cell += direction;
									}
								}
								flag = -1;
								continue;
							}
						}
						targetObject = flag;
						continue;
					}
					case 93: {
						// Check for a free line of sight horizontally
						int myObject = readByte();
						int otherObject = readByte();
						int dx = sprites[myObject].tileX - tileX;
						int dy = sprites[myObject].tileY - (tileY - 1);
						int targetTileX = sprites[otherObject].tileX;
						int targetTileY = sprites[otherObject].tileY;
						if (sprites[myObject].localVars[0] == 0) {
							dy--;
						}
						if (sprites[otherObject].localVars[0] == 0) {
							targetTileY--;
						}
						flag = myObject;
						if (dx == 0 && dy == 0) {
							continue;
						}
						if (Math.abs(dx) >= Math.abs(dy)) {
							int yPos = tileY - 1;
							int step = dx < 0 ? -1 : 1;
							// slope is the Y change per X cell scaled by 128. Example: dy 1 over
							// dx 4 gives 32, so the row changes every 4 cells.
							int slope = dy * 128 / Math.abs(dx);
							int frac = 0;
							for (int xPos = tileX; xPos != sprites[myObject].tileX; xPos += step) {
								if (collisionMap[xPos + yPos * mapWidth] >= 64) {
									flag = -1;
									break;
								}
								if (xPos == targetTileX && yPos == targetTileY) {
									flag = otherObject;
									break;
								}

								// Step diagonally
								if ((frac += slope) >= 128) {
									yPos++;
									frac -= 128;
								} else if (frac <= -128) {
									yPos--;
									frac += 128;
								}
								if (yPos < 0) {
									flag = -1;
									break;
								}
								if (collisionMap[xPos + yPos * mapWidth] >= 64) {
									flag = -1;
									break;
								}
								if (xPos == targetTileX && yPos == targetTileY) {
									flag = otherObject;
									break;
								}
							}
							continue;
						}
						flag = -1;
						continue;
					}
					case 94:
						alignToTile(readByte());
						continue;
					case 95: {
						// Get screen size in pixels
						byte varX = scriptData[pos++];
						byte varY = scriptData[pos++];
						setVar(varX, screenWidth);
						setVar(varY, screenHeight);
						continue;
					}
					case 96:
						readByte();
						continue;
					case 97: {
						// Modulo
						byte varNum = scriptData[pos++];
						int divisor;
						// A zero divisor leaves the variable unchanged.
						if ((divisor = readByte()) != 0) {
							setVar(varNum, getVar(varNum) % divisor);
						}
						continue;
					}
					case 98: {
						// Vertical map collision (slopes are ignored)
						setFrame(readByte());
						int moveY = readByte();
						int pixelMove;
						int edgeY;
						if ((pixelMove = tileToFixedY(moveY) >> 7) < 0) {
							edgeY = boundTop + pixelMove;
						} else {
							edgeY = boundBottom + pixelMove;
						}
						if (pixelMove < 0 && boundTop > -pixelMove || pixelMove > 0 && boundBottom < mapPixelHeight - pixelMove) {
							int leftTile = tileValueAt(boundLeft + 3, edgeY);
							int rightTile = tileValueAt(boundRight - 3, edgeY);
							if (leftTile < 64 && rightTile < 64) {
								moveByPixels(0, moveY);
								flag = 0;
								continue;
							}
							// On a block, flag is the right probe's value when that is 0, and
							// otherwise the left probe's.
							if (rightTile == 0) {
								flag = rightTile;
								continue;
							}
							flag = leftTile;
						}
						continue;
					}
					case 99: {
						// Horizontal map collision
						setFrame(readByte());
						int moveX = readByte();
						int fixedMoveX = tileToFixedX(moveX);
						int newX = fixedX + fixedMoveX >> 7;
						int edgeX;
						if (fixedMoveX < 0) {
							edgeX = newX + (boundLeft - posX);
						} else {
							edgeX = newX + (boundRight - posX);
						}
						int tile;
						// The leading edge is probed at the box's vertical middle after the move.
						// The object moves only when that tile is not solid, and otherwise flag
						// holds the blocking value.
						if ((tile = tileValueAt(edgeX, boundTop + boundBottom >> 1)) < 64) {
							moveByPixels(moveX, 0);
							flag = 0;
							continue;
						}
						flag = tile;
						continue;
					}
					case 100:
						switch (opcode = scriptData[pos++] & 255) {
						case 0: {
							// Move by pixels
							int cx = readShort();
							int cy = readShort();
							fixedX += cx << 7;
							fixedY += cy << 7;
							posX += cx;
							posY += cy;
							adjustPosition(-cx, -cy);
							continue;
						}
						case 1: {
							int width;
							if ((width = readShort()) > 0) {
								width = 1;
							}
							int height;
							if ((height = readShort()) > 0) {
								height = 1;
							}
							drawRegion(15, width, height, 0, 0);
							continue;
						}
						case 2:
							drawRegion(12, readShort(), readShort(), readShort(), readShort());
							continue;
						case 3: {
							int mode = readShort();
							int width = readShort();
							int height = readShort();
							int halign = readShort();
							int valign = readShort();
							int shape;
							if (mode == 0) {
								shape = 7;
							} else {
								shape = 6;
							}
							drawRegion(shape, width, height, halign, valign);
							continue;
						}
						case 4:
							// Change screen layout
							marginLeft = readByte();
							marginTop = readByte();
							marginRight = readByte();
							marginBottom = readByte();
							viewWidth = screenWidth - marginLeft - marginRight;
							viewHeight = screenHeight - marginTop - marginBottom;
							// Visible areas that are not a whole number of tiles get one extra
							// tile, which rounds them up. Example: view 170 with 16-pixel tiles
							// gives 186, which is 11 tiles, with a 12-tile buffer. The scroll
							// limits are set to half the view so the camera centre stays inside
							// the map.
							if (viewWidth % tileWidth == 0) {
								scrollLimitX = viewWidth;
							} else {
								scrollLimitX = viewWidth + tileWidth;
							}
							if (viewHeight % tileHeight == 0) {
								scrollLimitY = viewHeight;
							} else {
								scrollLimitY = viewHeight + tileHeight;
							}
							scrollMinX = viewWidth << 6;
							scrollMaxX = (mapPixelWidth << 7) - scrollMinX;
							scrollMinY = viewHeight << 6;
							scrollMaxY = (mapPixelHeight << 7) - scrollMinY;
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
							scrollX = cameraX - halfViewFixedX >> 7;
							scrollY = cameraY - halfViewFixedY >> 7;
							if (scrollX < 0) {
								scrollX = 0;
							}
							if (scrollY < 0) {
								scrollY = 0;
							}
							Engine.refreshLayout();
							Engine.redrawAll();
							continue;
						case 5:
							// View sections
							sectionLeft = readByte();
							sectionTop = readByte();
							sectionRight = readByte();
							sectionBottom = readByte();
							viewSectionsSet = true;
							viewSectionsScroll = false;
							continue;
						default:
							continue;
						}
					case 101:
						// Set animation (bouncing)
						animate(true);
						continue;
					case 103:
						flag = 0;
						continue;
					case 104:
						// Set transparent color
						Controls.screen.setTransparent(readByte());
						continue;
					case 105:
						// Set draw flags
						flags = readByte();
						Engine.setDrawFlags(flags);
						continue;
					case 106:
						setFrame(readByte());
						if (isOnScreen()) {
							Engine.drawSpriteOverlay(screenMode != 0, imIndex, scrX, scrY);
							screenDirty = true;
						}
						continue;
					case 107:
						Controls.screen.transparentColor = readShort();
						continue;
					case 109:
						centerY();
						continue;
					case 110: {
						// Fill bytes of a data range
						int ofs = readShort() & 65535;
						int start = readByte();
						int len = readByte();
						int value = readByte();
						for (int a0 = ofs + start; a0 < ofs + start + len; a0++) {
							scriptData[a0] = (byte) value;
						}
						continue;
					}
					case 111: {
						// Fill 16 bit values of a data range
						int ofs = readShort() & 65535;
						int start = readByte();
						int len = readByte();
						int value = readByte();
						int value1 = value & 255;
						int value2 = value >> 8 & 255;
						int count = len << 1;
						int first = start << 1;
						for (int a0 = ofs + first; a0 < ofs + first + count; a0 += 2) {
							scriptData[a0] = (byte) value1;
							scriptData[a0 + 1] = (byte) value2;
						}
						continue;
					}
					case 112: {
						// Fill 32 bit values of a data range
						int ofs = readShort() & 65535;
						int start = readByte();
						int len = readByte();
						int value = readByte();
						int value1 = value & 255;
						int value2 = value >> 8 & 255;
						int value3 = value >> 16 & 255;
						int value4 = value >>> 24;
						int count = len << 2;
						int first = start << 2;
						for (int a0 = ofs + first; a0 < ofs + first + count; a0 += 4) {
							scriptData[a0] = (byte) value1;
							scriptData[a0 + 1] = (byte) value2;
							scriptData[a0 + 2] = (byte) value3;
							scriptData[a0 + 3] = (byte) value4;
						}
						continue;
					}
					case 113:
						// Hook addresses are stored unsigned (0 to 65535).
						Engine.frameHook = readShort() & 65535;
						continue;
					case 114:
						if (readByte() == 0) {
							Engine.primaryHook = readShort() & 65535;
							continue;
						}
						Engine.secondaryHook = readShort() & 65535;
						continue;
					case 115:
						switch (opcode = scriptData[pos++] & 255) {
						case 0:
							readByte();
							continue;
						case 1:
							flag = 1;
							continue;
						default:
							continue;
						}
					case 117:
						Engine.frontLayer2 = readByte();
						continue;
					case 118:
						animOffset = readByte();
						continue;
					case 119: {
						// Insert number into text node
						int tempVar = readByte() - 2;
						int tempPos = readByte();
						int tempValue = readByte();
						int tempIsInt = readByte();
						StringBuffer tempString = new StringBuffer(Engine.getString(tempVar));
						// A negative or too large position appends the number at the end.
						if (tempPos < 0 || tempPos > tempString.length()) {
							tempPos = tempString.length();
						}
						if (tempIsInt != 0) {
							tempString.insert(tempPos, String.valueOf(tempValue));
						} else {
							tempString.insert(tempPos, String.valueOf((long) tempValue));
						}
						Engine.setString(tempVar, tempString.toString());
						continue;
					}
					case 120:
						switch (scriptData[pos++] & 255) {
						case 0:
							// Milliseconds since start
							flag = (int) (System.currentTimeMillis() - Controls.startTime & Integer.MAX_VALUE);
							continue;
						case 1: {
							// Minutes passed since the start of the given year
							int year;
							// A literal byte can never reach 1970, so the year must come from a
							// variable operand. The seconds from 1970 to that year are estimated
							// with the leap-day count computed here, and the result is in minutes.
							if ((year = readByte()) < 1970) {
								flag = 0;
								continue;
							}
							int years;
							long leapDays = (years = year - 1970) / 4 - (years + 65) / 127 + years / 400;
							flag = (int) ((System.currentTimeMillis() / 1000L
									- (leapDays * 86400L * 366L + (years - leapDays) * 86400L * 365L)) / 60L);
							continue;
						}
						default:
							continue;
						}
					case 121: {
						// Get pointer position
						int mouseButton = readByte();
						byte variableX = scriptData[pos++];
						byte variableY = scriptData[pos++];
						// The result is packed: the low 16 bits hold X and the next 16 bits hold
						// Y, and both are converted to 1/64-tile units.
						int mousePos = Engine.pointerPosition(mouseButton, Engine.frontLayer);
						setVar(variableX, fixedToTileX((mousePos & 65535) << 7));
						setVar(variableY, fixedToTileY((mousePos >> 16 & 65535) << 7));
						continue;
					}
					case 123:
						animate(false);
						continue;
					case 124:
						Engine.loadText(textFileName = readString());
						continue;
					case 125: {
						// Place a static effect at this position
						int frame = readByte();
						int effectLayer = readByte();
						int effectIndex = -1;
						setFrame(frame);
						for (int a0 = 0; a0 < effectCount; a0++) {
							if (effects[a0] == null) {
								effectIndex = a0;
								break;
							}
						}
						if (effectIndex == -1) {
							if (spriteCount + effectCount >= 49) {
								continue;
							}
							effectIndex = effectCount;
							order[effectCount + spriteCount] = -9999;
							effectCount++;
							Effect[] grown = new Effect[effectCount];
							System.arraycopy(effects, 0, grown, 0, effectIndex);
							effects = grown;
						}
						effects[effectIndex] = new Effect(boundLeft, boundRight, boundTop, boundBottom, posX, posY,
								imIndex, effectLayer << 16);
						effects[effectIndex].originX = originX;
						effects[effectIndex].originY = originY;
						effects[effectIndex].anchorX = anchorX;
						effects[effectIndex].anchorY = anchorY;
						effects[effectIndex].clipX = clipX;
						effects[effectIndex].clipY = clipY;
						effects[effectIndex].flags = flags;
						registerSprite(~effectIndex);
						targetObject = ~effectIndex;
						continue;
					}
					case 126:
						// Operands are tile coordinates of the cell to clear.
						removeEffectsIn(readByte() * tileW, readByte() * tileH);
						continue;
					case 127: {
						int tempVar1 = readByte() - 2;
						int tempVar2 = readByte() - 2;
						// flag takes the sign of String.compareTo: negative, zero or positive.
						flag = Engine.getString(tempVar1).compareTo(Engine.getString(tempVar2));
						continue;
					}
					case 131:
						setVar(scriptData[pos++], parentObject);
						continue;
					case 134:
						// Init image list
						images = new BitmapImage[readByte()];
						continue;
					case 135:
						// Delete all image objects
						images = null;
						continue;
					case 136: {
						// Load image
						int slot = currentImage;
						String filename = "";
						// Mode 0 reads the file name inline and mode 1 takes it from a text
						// string. Other modes load nothing.
						switch (opcode = scriptData[pos++] & 255) {
						case 0:
							filename = "/" + readString();
							break;
						case 1:
							break;
						default:
							continue;
						}
						if (opcode == 1) {
							int nameText = readByte() - 2;
							filename = "/" + Engine.getString(nameText);
						}
						images[slot] = null;
						images[slot] = BitmapImage.loadImage(filename);
						continue;
					}
					case 137:
						// Delete image object
						switch (scriptData[pos++] & 255) {
						case 137:
							images[currentImage] = null;
							continue;
						default:
							continue;
						}
					case 138: {
						// Draw image with alignment
						int slot = currentImage;
						int halign = readByte();
						int valign = readByte();
						if (images[slot] != null) {
							int savedX = posX;
							int savedY = posY;
							int w = images[slot].width;
							int h = images[slot].height;
							if (halign == 1) {
								posX -= w >> 1;
							} else if (halign == 2) {
								posX -= w;
							}
							if (valign == 1) {
								posY -= h >> 1;
							} else if (valign == 2) {
								posY -= h;
							}
							boundLeft = posX;
							boundTop = posY;
							boundRight = boundLeft + w;
							boundBottom = boundTop + h;
							boolean doDraw = isOnScreen();
							posX = savedX;
							posY = savedY;
							if (doDraw) {
								Engine.drawPicture(screenMode != 0, slot, scrX, scrY);
								screenDirty = true;
							}
						}
						continue;
					}
					case 139:
						// Set current image
						currentImage = readByte();
						continue;
					case 140:
						// Create new image
						images[currentImage] = BitmapImage.create(readByte(), readByte());
						continue;
					case 141: {
						// Draw pixel in the clear color
						int xpos = readByte();
						int ypos = readByte();
						BitmapImage picture = images[currentImage];
						int red = Engine.clearRed;
						int green = Engine.clearGreen;
						int blue = Engine.clearBlue;
						// Writes an opaque ARGB pixel in the clear colour at x + y*width.
						picture.palette[xpos + ypos * picture.width] = blue | green << 8 | red << 16 | 0xff000000;
						continue;
					}
					case 142:
						switch (scriptData[pos++] & 255) {
						case 0:
							// Print number in text node
							Engine.setString(readByte() - 2, Integer.toString(readByte()));
							continue;
						default:
							continue;
						}
					case 143:
						readByte();
						continue;
					case 146:
						// Refresh string
						Engine.stringCache[readShort() - 2] = -1;
						continue;
					case 147:
						// The last operand is a width in tiles, converted to pixels.
						flag = Engine.textLines(readByte(), readByte() - 2, readByte() - 2, readByte() * tileW);
						continue;
					case 148:
						readByte();
						System.getProperty("microedition.platform");
						continue;
					case 149:
						// Remove effects in the last checked tile
						removeEffectsIn(cellX * tileW, cellY * tileH);
						continue;
					case 150:
						// Skips one raw byte and one operand.
						pos++;
						readByte();
						continue;
					case 151: {
						// Get image size
						byte widthVar = scriptData[pos++];
						byte heightVar = scriptData[pos++];
						if (images[currentImage] != null) {
							setVar(widthVar, images[currentImage].width);
							setVar(heightVar, images[currentImage].height);
							continue;
						}
						setVar(widthVar, 0);
						setVar(heightVar, 0);
						continue;
					}
					case 152:
						readString();
						continue;
					case 153: {
						// Set image options
						int which = readByte();
						int arg1 = readByte();
						int arg2 = readByte();
						// An unknown selector changes no field here but is still passed to the
						// engine.
						switch (which) {
						case 0:
							originX = arg1;
							originY = arg2;
							break;
						case 1:
							anchorX = arg1;
							anchorY = arg2;
							break;
						case 2:
							clipX = arg1;
							clipY = arg2;
							break;
						default:
							break;
						}
						Engine.setImageOption(arg1, arg2, which);
						continue;
					}
					case 154: {
						// Set bounding box
						int left = tileToFixedX(readByte()) >> 7;
						int top = tileToFixedY(readByte()) >> 7;
						int right = tileToFixedX(readByte()) >> 7;
						int bottom = tileToFixedY(readByte()) >> 7;

						// Ignore invalid boxes
						if (right >= left && bottom >= top) {
							boundLeft = this.posX + left;
							boundTop = this.posY + top;
							boundRight = this.posX + right;
							boundBottom = this.posY + bottom;
						}
						continue;
					}
					case 155: {
						// Check for a free line to another sprite
						int targetSprite = readByte();
						int x0 = tileToFixedX(readByte());
						int y0 = tileToFixedY(readByte());
						int distance = readByte();
						int distX = sprites[targetSprite].fixedX - fixedX + x0 >> 7;
						int distY = sprites[targetSprite].fixedY - fixedY + y0 >> 7;
						int x1 = (x0 >> 7) + posX;
						int y1 = (y0 >> 7) + posY;
						if (screenMode != 0) {
							x1 += scrollX + offsetX;
							y1 += scrollY + offsetY;
						}
						cellX = x1 / tileW;
						cellY = y1 / tileH;
						flag = 1;
						targetObject = targetSprite;
						if (Math.abs(distX) < tileW && Math.abs(distY) < tileH) {
							continue;
						}

						// Walk along the longer axis
						if (Math.abs(distX) >= Math.abs(distY)) {
							int xDirection = distX < 0 ? -1 : 1;
							// The cross-axis step is scaled by 128. Example: distY 16 over distX
							// 64 gives 32, so the row advances every 4 columns.
							int stepY = (distY << 7) / Math.abs(distX);
							int fraction = (y1 - cellY * tileH << 7) / tileH;
							cellX += xDirection;
							for (; cellX != sprites[targetSprite].tileX; cellX += xDirection) {
								if (distance != -1) {
									if (distance <= 0) {
										flag = 0;
										targetObject = -1;
										break;
									}
									distance--;
								}
								if ((fraction += stepY) >= 128) {
									cellY++;
									fraction -= 128;
								} else if (fraction <= -128) {
									cellY--;
									fraction += 128;
								}

								// Break on solid tile
								int tempTile = tileIndex(cellX, cellY);
								if (collisionMap[tempTile] >= 64) {
									flag = 0;
									targetObject = -1;
									break;
								}
							}
							continue;
						}
						// When Y is the longer axis, the walk starts at this object's tile row and
						// moves X with the same fraction scheme.
						int yDirection = distY < 0 ? -1 : 1;
						int stepX = (distX << 7) / Math.abs(distY);
						int fraction = (x1 - cellX * tileW << 7) / tileW;
						for (cellY = this.tileY; cellY != sprites[targetSprite].tileY; cellY += yDirection) {
							if (distance != -1) {
								if (distance <= 0) {
									flag = 0;
									targetObject = -1;
									break;
								}
								distance--;
							}
							if ((fraction += stepX) >= 128) {
								cellX++;
								fraction -= 128;
							} else if (fraction <= -128) {
								cellX--;
								fraction += 128;
							}

							// Break on solid tile
							if (collisionMap[cellX + cellY * mapWidth] >= 64) {
								flag = 0;
								targetObject = -1;
								break;
							}
						}
						continue;
					}
					case 156: {
						// Collision detection with a given box
						int leftO = tileToFixedX(readByte()) >> 7;
						int rightO = tileToFixedX(readByte()) >> 7;
						int topO = tileToFixedY(readByte()) >> 7;
						int bottomO = tileToFixedY(readByte()) >> 7;
						// The box is given as offsets from the position in 1/64 tiles. The search
						// order and results match 63/12.
						int leftM = leftO + posX;
						int rightM = rightO + posX;
						int topM = topO + posY;
						int bottomM = bottomO + posY;
						flag = 0;
						targetObject = -1;
						for (int a0 = 0; a0 < spriteCount; a0++) {
							searchIndex++;
							if (searchIndex >= spriteCount) {
								searchIndex = 0;
							}
							if (sprites[searchIndex] != null && sprites[searchIndex] != this
									&& !sprites[searchIndex].removed
									&& sprites[searchIndex].boundLeft <= rightM
									&& sprites[searchIndex].boundRight >= leftM
									&& sprites[searchIndex].boundTop <= bottomM
									&& sprites[searchIndex].boundBottom >= topM) {
								flag = 1;
								targetObject = searchIndex;
								break;
							}
						}
						continue;
					}
					case 157:
						// Set screen margins in tiles
						marginLeft = tileToFixedX(readByte()) >> 7;
						marginTop = tileToFixedY(readByte()) >> 7;
						marginRight = tileToFixedX(readByte()) >> 7;
						marginBottom = tileToFixedY(readByte()) >> 7;
						viewWidth = screenWidth - marginLeft - marginRight;
						viewHeight = screenHeight - marginTop - marginBottom;
						if (viewWidth % tileWidth == 0) {
							scrollLimitX = viewWidth;
						} else {
							scrollLimitX = viewWidth + tileWidth;
						}
						if (viewHeight % tileHeight == 0) {
							scrollLimitY = viewHeight;
						} else {
							scrollLimitY = viewHeight + tileHeight;
						}
						scrollMinX = viewWidth << 6;
						scrollMaxX = (mapPixelWidth << 7) - scrollMinX;
						scrollMinY = viewHeight << 6;
						scrollMaxY = (mapPixelHeight << 7) - scrollMinY;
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
						scrollX = cameraX - halfViewFixedX >> 7;
						scrollY = cameraY - halfViewFixedY >> 7;
						if (scrollX < 0) {
							scrollX = 0;
						}
						if (scrollY < 0) {
							scrollY = 0;
						}
						Engine.refreshLayout();
						Engine.redrawAll();
						continue;
					case 158:
						// Set view sections
						sectionLeft = readByte();
						sectionTop = readByte();
						sectionRight = readByte();
						sectionBottom = readByte();
						viewSectionsSet = true;
						viewSectionsScroll = true;
						continue;
					case 159: {
						// Copy frame data of the sprite set into the script data
						int frameNo = getVar(scriptData[pos++]);
						int table = readShort() & 65535;
						int count = readByte();
						SpriteSet set = spriteSet;
						// The frame data holds the bank in byte 4 and a 16-bit little-endian index
						// in bytes 0 and 1. count bytes from that bank entry are copied into
						// scriptData at table.
						if (frameNo <= set.frameCount) {
							int offset = set.frameOffset(frameNo);
							int bankNum = set.frameData[offset + 4] & 255;
							if (set.banks[bankNum] != null) {
								int index = set.frameData[offset] & 255 | (set.frameData[offset + 1] & 255) << 8;
								set.banks[bankNum].readInto(index, scriptData, table, count);
							}
						}
						continue;
					}
					case 160:
						offRed = Engine.clearRed;
						offGreen = Engine.clearGreen;
						offBlue = Engine.clearBlue;
						offColorSet = true;
						continue;
					case 161:
						// Load next stage
						Controls.resetInput(false);
						nextStage = readByte();
						return false;
					case 162: {
						// List key codes and their game actions
						int var = readByte() - 2;
						String target = "key code-game action:|";
						// Builds a string of "code:action" pairs for key codes from -127 to 127.
						// getGameAction throws for key codes the device does not know, and those
						// are skipped.
						for (int keycode = -127; keycode < 128; keycode++) {
							try {
								int actioncode;
								if ((actioncode = CGame.canvas.getGameAction(keycode)) != 0) {
									target = target + keycode + ":" + actioncode + " ";
								}
							} catch (Exception e) {
							}
						}
						Engine.setString(var, target);
						continue;
					}
					case 164: {
						// Format string: target, text with %0..%2, replacements
						int target = readByte() - 2;
						int node = readByte() - 2;
						int nodeText1 = readByte() - 2;
						int nodeText2 = readByte() - 2;
						int nodeText3 = readByte() - 2;
						String[] values = new String[3];
						values[0] = "";
						values[1] = "";
						values[2] = "";
						// A replacement is used only when its converted index is 2 or more.
						// Otherwise that placeholder becomes empty text.
						if (nodeText1 >= 2) {
							values[0] = Engine.getString(nodeText1);
						}
						if (nodeText2 >= 2) {
							values[1] = Engine.getString(nodeText2);
						}
						if (nodeText3 >= 2) {
							values[2] = Engine.getString(nodeText3);
						}

						// Remove | from the end of the values
						for (int a0 = 0; a0 < 3; a0++) {
							if (values[a0] != null && values[a0].length() > 0
									&& values[a0].charAt(values[a0].length() - 1) == '|') {
								values[a0] = values[a0].substring(0, values[a0].length() - 1);
							}
						}
						Engine.setString(target, formatMessage(Engine.getString(node), values));
						continue;
					}
					case 165:
						flag = 0;
						continue;
					case 166: {
						byte varNum = scriptData[pos++];
						flag = getVar(varNum) ^ (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
						setVar(varNum, flag);
						continue;
					}
					case 167:
						// Get bit
						flag = getVar(scriptData[pos++]) & 1 << (argMode != 0 ? getVar(scriptData[pos++]) : scriptData[pos++]);
						continue;
					case 168: {
						// Set bit
						byte varNum = scriptData[pos++];
						int bitNum = readByte();
						int setBit;
						if ((setBit = readByte()) == 0) {
							flag = getVar(varNum) & ~(1 << bitNum);
						} else {
							// The value operand is shifted and ORed in, so a value of 1 sets
							// exactly that bit.
							flag = getVar(varNum) | setBit << bitNum;
						}
						setVar(varNum, flag);
						continue;
					}
					case 169: {
						// Store 32 bit table value
						int data = readByte();
						int table = readShort() & 65535;
						int index = readByte() << 2;
						scriptData[table + index] = (byte) data;
						scriptData[table + index + 1] = (byte) (data >> 8);
						scriptData[table + index + 2] = (byte) (data >> 16);
						scriptData[table + index + 3] = (byte) (data >>> 24);
						continue;
					}
					case 170:
						// Converts 1/64-tile units to pixels. Example: 32 with tileW 16 gives 8.
						setVar(scriptData[pos++], readByte() * tileW >> 6);
						continue;
					case 171:
						setVar(scriptData[pos++], readByte() * tileH >> 6);
						continue;
					case 172: {
						int direction;
						// Operands 0 and 1 raise the volume by one step, and any other value
						// lowers it.
						if ((direction = readByte()) == 0) {
							direction = 1;
						}
						if (direction != 1) {
							direction = -1;
						}
						if (CGame.sound == null) {
							CGame.initSound();
						}
						Music.stepVolume(direction);
						continue;
					}
					case 173:
						Engine.inputMode = readByte();
						continue;
					case 174: {
						// Delete part of a string
						int tempIndex = readByte() - 2;
						int tempStart = readByte();
						int tempEnd = readByte();
						int tempStringMaxEnd = Engine.stringLength(tempIndex);
						// Both ends are clamped to the last index, and nothing is deleted unless
						// start is below end.
						if (tempStart >= tempStringMaxEnd - 1) {
							tempStart = tempStringMaxEnd - 1;
						}
						if (tempEnd >= tempStringMaxEnd - 1) {
							tempEnd = tempStringMaxEnd - 1;
						}
						if (tempStart < tempEnd) {
							Engine.deleteChars(tempIndex, tempStart, tempEnd);
						}
						Engine.stringCache[tempIndex] = -1;
						continue;
					}
					case 175:
						flag = Controls.status;
						continue;
					case 176:
						drawRegion(13, tileToFixedX(readShort()) >> 7, tileToFixedY(readShort()) >> 7, readShort(),
								readShort());
						continue;
					case 177:
						// Get string length
						setVar(scriptData[pos++], Engine.stringLength(readByte() - 2));
						continue;
					case 180: {
						// Set sector value
						int mapX = readByte();
						int mapY = readByte();
						int command = readByte();
						// Writes to the second sector map when secondSectorActive is set, else to
						// the first. Both are indexed like map tiles.
						int offset = tileIndex(mapX, mapY);
						if (secondSectorActive) {
							sectorMap2[offset] = (byte) command;
						} else {
							sectorMap1[offset] = (byte) command;
						}
						redrawNeeded = true;
						continue;
					}
					case 181: {
						// Get sector value
						int offset = tileIndex(readByte(), readByte());
						if (secondSectorActive) {
							flag = sectorMap2[offset];
							continue;
						}
						flag = sectorMap1[offset];
						continue;
					}
					case 187:
						switch (scriptData[pos++] & 255) {
						case 0:
							Engine.progressEnabled = true;
							continue;
						// Sets up the loading effect and the loading sprite set for the next stage
						// load. The effect is centred on this object when it is visible, else on
						// the screen centre.
						case 1:
							effectLoading = true;
							loadingSetName = readString();
							effectStyle = readByte();
							effectSpeed = readByte();
							effectLength = readByte();
							effectLoop = readByte() != 0;
							if (isOnScreen()) {
								effectX = scrX;
								effectY = scrY;
								continue;
							}
							// Use the screen center if the sprite isn't visible
							effectX = screenWidth >> 1;
							effectY = screenHeight >> 1;
							continue;
						default:
							continue;
						}
					case 188:
						pos++;
						continue;
					case 189:
						pos++;
						continue;
					case 193:
						readByte();
						continue;
					case 194:
						switch (scriptData[pos++] & 255) {
						case 0:
							// The number is parsed once per object and cached. An empty or
							// unparsable setting gives 0.
							if (cachedNumber == -1) {
								String number;
								if ((number = getSetting(9)).length() == 0) {
									cachedNumber = 0;
								} else {
									try {
										cachedNumber = Integer.parseInt(number);
									} catch (Exception e) {
										cachedNumber = 0;
									}
								}
							}
							flag = cachedNumber;
							continue;
						case 1:
							flag = 0;
							// A setting of "t" means true.
							if (getSetting(10).equals("t")) {
								flag = 1;
							}
							continue;
						case 2:
							flag = 0;
							if (getSetting(11).equals("t")) {
								flag = 1;
							}
							continue;
						case 3: {
							int key = readByte();
							int target = readByte() - 2;
							String input = getSetting(key);
							flag = input.length();
							Engine.setString(target, input);
							continue;
						}
						case 4:
							flag = 0;
							if (getSetting(4).equals("t")) {
								flag = 1;
							}
							continue;
						case 5:
							Engine.setTextProperty(readString(), readByte());
							continue;
						case 6:
							// When validation fails, the message from setting 12 is shown and the
							// frame ends.
							if (!validate(readByte(), readByte() - 2)) {
								showMessage(getSetting(12));
								return false;
							}
							continue;
						case 7: {
							// Check whether a resource exists
							String filename;
							// A leading slash is added so the name is looked up from the resource
							// root.
							if (!(filename = readString()).startsWith("/")) {
								filename = "/" + filename;
							}
							flag = 1;
							if (CGame.midlet.getClass().getResourceAsStream(filename) == null) {
								flag = 0;
							}
							continue;
						}
						case 8: {
							// Check whether the stored date hasn't passed yet
							long dateStringLong;
							// flag is 1 while the current time is before the stored millisecond
							// value, forced to 0 by ignoreDate. A stored value of 0 or less gives
							// 1.
							if ((dateStringLong = Long.parseLong(getSetting(1))) > 0L) {
								flag = new Date().getTime() < dateStringLong ? 1 : 0;
								if (Engine.ignoreDate) {
									flag = 0;
								}
								continue;
							}
							flag = 1;
							continue;
						}
						// Requests focus for this object, after which runScripts runs only the
						// focused entry. 63/194/10 releases it. Both end the frame.
						case 9:
							focusRequested = true;
							focusId = id;
							return false;
						case 10:
							focusReleased = true;
							focusId = -1;
							return false;
						default:
							continue;
						}
					case 195:
						switch (scriptData[pos++] & 255) {
						case 17:
							setVar(scriptData[pos++], (int) System.currentTimeMillis());
							continue;
						default:
							continue;
						}
					case 196:
						switch (scriptData[pos++] & 255) {
						case 0: {
							requestId = readByte();
							requestMode = readByte();
							continue;
						}
						case 1:
							readByte();
							readByte();
							readByte();
							continue;
						case 2:
							// Any failing network step disconnects and ends the frame. Step 6 also
							// ends the frame after a successful read.
							if (!connect()) {
								disconnect();
								return false;
							}
							continue;
						case 3:
							setVar(scriptData[pos++], available());
							continue;
						case 4:
							if (!receive(readByte() - 2, readByte())) {
								disconnect();
								return false;
							}
							continue;
						case 5:
							if (!send(readByte(), readByte() - 2)) {
								disconnect();
								return false;
							}
							continue;
						case 6:
							setState(3);
							if (!readLineInto(readByte())) {
								disconnect();
								return false;
							}
							return false;
						case 7:
							setVar(scriptData[pos++], sessionState);
							continue;
						default:
							continue;
						}
					case 210: {
						// Scan the map for the next tile in a type range
						byte varX = scriptData[pos++];
						byte varY = scriptData[pos++];
						byte varTile = scriptData[pos++];
						int tileMin = readByte();
						int tileMax = readByte();
						boolean horizontal = readByte() == 0;
						int x = getVar(varX);
						int y = getVar(varY);
						if (horizontal) {
							if (y < 0) {
								y = 0;
							}
							if (x < 0) {
								x = -1;
							}
						} else {
							if (x < 0) {
								x = 0;
							}
							if (y < 0) {
								y = -1;
							}
						}
						flag = 0;
						while (true) {
							if (horizontal) {
								x++;
								if (x >= mapWidth) {
									x = 0;
									y++;
									if (y >= mapHeight) {
										break;
									}
								}
							} else {
								y++;
								if (y >= mapHeight) {
									y = 0;
									x++;
									if (x >= mapWidth) {
										break;
									}
								}
							}
							int index;
							if ((index = tileIndex(x, y)) >= mapSize || index < 0) {
								break;
							}
							int tile;
							if ((tile = collisionMap[index]) >= tileMin && tile <= tileMax) {
								flag = 1;
								setVar(varTile, tile);
								break;
							}
						}
						setVar(varX, x);
						setVar(varY, y);
						continue;
					}
					case 211: {
						// Get tile type at a map position
						int x = readByte();
						int y = readByte();
						byte var = scriptData[pos++];
						// Map coordinates are adjusted for screen-relative objects the same way as
						// in 63/88.
						if (screenMode != 0) {
							// Realign to the scrolled map
							int halfTiles = (scrollX + offsetX << 1) / tileW;
							x += halfTiles >> 1;
							if ((halfTiles & 1) != 0) {
								x++;
							}
							halfTiles = (scrollY + offsetY << 1) / tileH;
							y += halfTiles >> 1;
							if ((halfTiles & 1) != 0) {
								y++;
							}
						}
						int tileNum;
						if ((tileNum = tileIndex(x, y)) < mapSize && tileNum >= 0) {
							flag = collisionMap[tileNum];
							setVar(var, flag);
						}
						continue;
					}
					case 224: {
						// Load a resource into the script data
						flag = 0;
						int table = readShort() & 65535;
						InputStream stream;
						if ((stream = Engine.openResource("/" + readString())) != null) {
							// flag takes the result of readBytes for the resource loaded at table.
							// A missing resource leaves flag 0.
							flag = readBytes(stream, scriptData, table, -1);
							stream.close();
						}
						continue;
					}
					case 226:
						// 226 and 227 break out of the inner switch into the column map code
						// below. 226 leaves -2 so that code picks mode 0, and 227 gets mode 1.
						mapSourceMode = -2;
						break;
					case 227:
						break;
					case 228: {
						// Use map data from the script (rows)
						int length = readByte();
						int address = readShort() & 65535;
						// The map becomes length cells wide, read row by row from scriptData at
						// address. redrawNeeded and forceRedraw make the new map appear.
						mapRowLength = length;
						mapDataAddress = address;
						mapSourceMode = 2;
						mapWidth = length;
						mapHeight = maxMapHeight;
						Engine.initMap();
						redrawNeeded = true;
						forceRedraw = true;
						continue;
					}
					// All 32 bits of the operand are used as the mask.
					case 229:
						Engine.redrawMask = readInt();
						continue;
					case 230:
						// Builds the sprite set from spriteSetName if none exists, then reloads
						// it.
						if (spriteSet == null) {
							spriteSet = new SpriteSet(spriteSetName, false);
						}
						spriteSet.reload();
						continue;
					case 231:
						drawRegion(12, tileToFixedX(readShort()) >> 7, tileToFixedY(readShort()) >> 7, readShort(),
								readShort());
						continue;
					case 232:
						extraMode = readByte();
						continue;
					case 233:
						readShort();
						continue;
					case 234:
						readShort();
						continue;
					case 235:
						flag = 0;
						continue;
					case 236:
						flag = 0;
						continue;
					case 237: {
						// Show an alert
						int text = readByte() - 2;
						int timeout;
						// A negative timeout keeps the alert up until the user closes it.
						if ((timeout = readByte()) < 0) {
							timeout = Alert.FOREVER;
						}
						Displayable current;
						// No alert is shown while another alert is current, so alerts never stack.
						// Alert.FOREVER waits for the user.
						if (!((current = CGame.display.getCurrent()) instanceof Alert)) {
							Alert alert = new Alert("Alert", Engine.getString(text), null, AlertType.ALARM);
							alert.setTimeout(timeout);
							CGame.display.setCurrent(alert, current);
						}
						continue;
					}
					case 238:
						// readByte is used here as the variable index, so an operand mode makes
						// the index come from a variable.
						setVar(readByte(), animOffset);
						flag = animOffset;
						continue;
					case 239: {
						int text = readByte() - 2;
						InputStream resourceAsStream;
						boolean enabled;
						String value;
						// Prefers the two lines of the bundled resource: an enable flag ("t") and
						// a value. Without the resource, settings 4, 10 and 12 are used. Text is
						// set and flag becomes 1 only when enabled and the value is neither empty
						// nor "Null".
						if ((resourceAsStream = getClass().getResourceAsStream("/gmg")) == null) {
							enabled = getSetting(4).equals("t") && getSetting(10).equals("t");
							value = getSetting(12);
						} else {
							enabled = readLine(resourceAsStream).equals("t");
							value = readLine(resourceAsStream);
						}
						flag = 0;
						if (enabled && !value.equals("Null") && value.length() != 0) {
							Engine.setString(text, value);
							flag = 1;
						}
						if (resourceAsStream != null) {
							resourceAsStream.close();
						}
						continue;
					}
					case 240:
						switch (scriptData[pos++] & 255) {
						case 125: {
							// Read application property
							String key = readString();
							int target = readByte() - 2;
							String appProperty;
							if ((appProperty = CGame.midlet.getAppProperty(key)) != null) {
								Engine.setString(target, appProperty);
								flag = 1;
								continue;
							}
							flag = 0;
							continue;
						}
						case 126:
							setState(2);
							showMessage(Engine.getString(readByte() - 2));
							return false;
						default:
							continue;
						}
					case 250: {
						int index = readByte();
						int value = readByte();
						// Out-of-range text box indexes are ignored.
						if (index >= 0 && index < Engine.textBoxes.length) {
							Engine.textBoxes[index].value = value;
							Engine.refreshTextBoxes();
						}
						continue;
					}
					case 251: {
						int width = readShort();
						int w = tileToFixedX(width) >> 7;
						// Sizes are in 1/64-tile units, and any positive size draws at least one
						// pixel.
						int pixelWidth = w == 0 && width > 0 ? 1 : w;
						int height = readShort();
						int h = tileToFixedY(height) >> 7;
						drawRegion(15, pixelWidth, h == 0 && height > 0 ? 1 : h, 0, 0);
						continue;
					}
					case 253:
						setVar(scriptData[pos++], Controls.touchState);
						continue;
					case 254:
						// Save before the next stage is loaded
						savePending = true;
						continue;
					case 255:
						switch (scriptData[pos++] & 255) {
						// Debug output: sub-opcode 2 prints a string and 3 prints the object id
						// with a break number.
						case 2:
							System.err.println(readString());
							continue;
						case 3: {
							int breakId = readByte();
							System.err.println("ObjID: " + id + "   Break " + breakId);
							continue;
						}
						default:
							continue;
						}
					default:
						continue;
					}

					// Use map data from the script (columns)
					if (mapSourceMode == -2) {
						// Reached only through the break in 63/226 or 63/227. The map becomes
						// length cells high, read column by column from scriptData at address.
						mapSourceMode = 0;
					} else {
						mapSourceMode = 1;
					}
					int length = readByte();
					int address = readShort() & 65535;
					mapRowLength = length;
					mapDataAddress = address;
					mapHeight = length;
					mapWidth = maxMapWidth;
					Engine.initMap();
					redrawNeeded = true;
					forceRedraw = true;
					continue;
				}
				default:
					continue;
				}
			}
		} catch (Exception e) {
			// Error inside the running script
			System.err.println("Crashed at " + Integer.toHexString(pos) + "\n" + "ObjID: " + id
					+ "  - Last Command executed: " + Integer.toHexString(opcode));
			e.printStackTrace();
			// Any exception stops the game. Returning true makes runScripts free this slot, then
			// return at its next running check.
			CGame.running = false;
			return true;
		}
	}

}
