/*
 * Runs a bytecode script for each game object. init loads script 0 from a packed resource and
 * builds the object table, and updateObjects is then called once per frame to give each active
 * object a turn in depth order. Each ScriptRunner instance is one object with its own program
 * counter, position, bounds, animation state and local variables; the script bytes, the 60 global
 * variables, the object table and the save buffer are static and shared. runScript decodes opcodes
 * until one ends the turn, removes the object or passes control to another object through the
 * shared call stack. Drawing, text, map, sound and loading work goes to inherited engine routines,
 * and the scene-load and save/load opcodes rebuild or persist the shared state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Interpreter for the compiled object scripts stored in /allscripts1.bin.
 */
final class ScriptRunner
  extends GameEngine
{
  /**
   * Image slots: extended opcode 134 allocates them, 136 fills them and 138 draws them, always at
   * the index held in imageSlot.
   */
  public static BitmapImage[] images = null;
  private static int imageSlot;
  /**
   * Setting value parsed by extended 194 sub-code 0; -1 means it has not been read yet for this
   * object.
   */
  private int cachedValue = -1;
  /**
   * View position passed to setViewPosition at the start of every turn; opcode 36 changes it.
   */
  private short viewPosX;
  private short viewPosY;
  /**
   * Opcode being executed, kept static so the crash report in runScript can print it.
   */
  private static short currentOpcode;
  /**
   * Bit mask telling which of the remaining operands are variable codes. Each readByte, readShort
   * or readInt consumes the lowest bit. The value -1 marks every operand as a variable, because an
   * arithmetic shift keeps it at -1.
   */
  private static int operandMode;
  /**
   * Whole script of the current scene; opcodes, operands and data tables share it, and opcodes 38
   * and 39 write into it.
   */
  public static byte[] scriptData;
  private static int objectCount;
  /**
   * Object table of up to 50 slots indexed by object id; a null slot is free for spawnObject.
   */
  private static ScriptRunner[] objects;
  private static int activeCount;
  /**
   * Update order: object ids in the order updateObjects runs them, with activeKeys as the parallel
   * sort keys.
   */
  private static short[] activeIds;
  private static int[] activeKeys;
  /**
   * Any positive value at the end of a frame makes updateObjects recompute the depth keys and
   * re-sort; it is cleared at the start of each frame.
   */
  private static short pauseTimer;
  /**
   * Position in activeIds currently being updated; spawnObject moves it back when it removes
   * earlier entries.
   */
  private static int updateIndex;
  public static TileMap tileMap;
  public static TileMap music;
  /**
   * Set after a scene load so the next camera-follow command snaps the scroll straight to its
   * target.
   */
  private static boolean pendingScroll;
  private static String textFileName = "text.txt";
  private static String nextScene;
  private static String menuName;
  private static String mapName;
  private static String pendingMap;
  private static String overlayName;
  private static String popupName;
  private static String bmpName;
  /**
   * Hashes or ids of loaded resources, which the scene-load command compares to skip reloading; -1
   * means nothing loaded.
   */
  private static int[] cacheKeys;
  public static int scrollX;
  public static int cameraY;
  public static int cameraW;
  public static int cameraH;
  private short tileW;
  private short tileH;
  /**
   * Three buffer indices that trade roles: updateObjects swaps active and spare, and enterScene
   * swaps current and active.
   */
  private static int activeSlot;
  private static int spareSlot;
  private static int currentSlot;
  private static RepaintThread loadThread;
  /**
   * 60 global variables, addressed by codes 0-59; codes 120-127 reach entries 39-46 again.
   */
  private static int[] variables = new int[60];
  /**
   * 1080-byte save area, read and written as 16-bit words by extended 2 and 3 and persisted by
   * saveRecords.
   */
  private static byte[] recordBuffer = new byte[1080];
  private static Random random = new Random();
  public static boolean sceneChanged;
  /**
   * Range of text slots stored with the save, set by extended 50 sub-code 0.
   */
  private static int textFirstIndex = 0;
  private static int textCount = 0;
  /**
   * Set by extended 27; updateObjects clears the slot when it next reaches the object.
   */
  private boolean removed;
  /**
   * Offset into scriptData of the next byte to execute.
   */
  private int pc;
  /**
   * Loop start recorded by opcode 22 for opcode 13.
   */
  private int jumpTarget;
  /**
   * Condition register, written by comparisons, arithmetic, probes and queries and tested by the
   * branch opcodes.
   */
  private int flag;
  /**
   * Animation offset and remaining calls before the next step, both kept by runMovement.
   */
  private short animCounter;
  private byte animRepeat;
  /**
   * 1 if the last isOnScreen test passed.
   */
  private byte visible;
  /**
   * 0 places the object in world pixels; other values use a screen grid set by extended 1.
   */
  private byte cameraMode;
  /**
   * -1 turns culling off; a positive value widens the culling margin by that many tiles.
   */
  private byte rangeMode;
  /**
   * Start frame of the previous runMovement call, used to detect a change of animation.
   */
  private short lastStep;
  /**
   * Target address of the last branch or call; pushCall sends the object there.
   */
  private int returnPc;
  /**
   * -1 means no frame, which keeps the object out of culling in updateObjects.
   */
  private short frame;
  private short posX;
  private short posY;
  /**
   * Layer in the upper 16 bits; the sort key adds posY.
   */
  private int depth;
  /**
   * Pixel bounding box used for culling, collision tests, map probes and visibility.
   */
  private short boundLeft;
  private short boundRight;
  private short boundTop;
  private short boundBottom;
  private short screenX;
  private short screenY;
  /**
   * Position in 1/128-pixel fixed point; posX and posY are these shifted right by 7.
   */
  private int posFixedX;
  private int posFixedY;
  /**
   * Pixel offset inside the current tile cell; tileX and tileY count whole cells.
   */
  private short subX;
  private short subY;
  private short tileX;
  private short tileY;
  /**
   * 60 local variables, codes 60-119 for this object and codes 128 and up for the target's.
   */
  private int[] localVars = new int[60];
  /**
   * Object reached by variable codes 128 and up, by removal and by position queries; -1 means
   * none.
   */
  private short targetId;
  /**
   * Object used by the extended 65 overlap test; spawnObject sets it to the spawner.
   */
  private short hitId;
  /**
   * Own slot index in objects; also the caller id stored on the call stack.
   */
  private short selfId;
  private boolean reverse;
  /**
   * Pixel offset that centres the screen grid in non-zero camera modes.
   */
  private short offsetX;
  private short offsetY;
  /**
   * Round-robin cursor for the extended 12 overlap scan.
   */
  private short scanIndex;
  
  /**
   * Prepares the interpreter before the first frame. It loads script 0, builds a fresh 50-slot
   * table whose root object 0 runs from address 0, marks every cache key as empty, then starts the
   * engine and screen and assigns the initial buffer roles. Returns true even when the script
   * resource could not be read.
   */
  public static boolean init()
  {
    (ScriptRunner.objects = new ScriptRunner[1])[0] = new ScriptRunner(0, (short)0);
    loadScript(0);
    scrollLeft = 0;
    scrollTop = 0;
    resetObjects();
    // All ten keys start at -1, so the first scene load treats every resource as not yet loaded.
    cacheKeys = new int[10];
    for (int i1 = 0; i1 < 10; i1++) {
      cacheKeys[i1] = -1;
    }
    initEngine();
    // Buffer indices 0, 1 and 2 start as active, spare and current.
    ScriptRunner.activeSlot = 0;
    ScriptRunner.spareSlot = 1;
    ScriptRunner.currentSlot = 2;
    GameCanvas.initialized = true;
    initScreen();
    
    return true;
  }
  
  /**
   * Reads one script from /allscripts1.bin. The file starts with a 2-byte header, then a table of
   * 3-byte little-endian offsets counted from the end of that header. At each offset comes a
   * length read by readLength, one skipped byte, then the script bytes. Returns false on an I/O
   * error after closing the stream.
   */
  private static boolean loadScript(int id)
  {
    InputStream stream = openResource("/allscripts1.bin");
    try
    {
      stream.read();
      stream.read();
      stream.skip(id * 3);
      byte b = (byte)stream.read();
      byte b1 = (byte)stream.read();
      byte b2 = (byte)stream.read();
      int lo;
      int combined;
      // The skip subtracts the 3 * id + 3 table bytes already consumed, so the stream lands at
      // offset + 2. Example: for id 1 with offset 256, the entry is read at bytes 5 to 7, the
      // stream is at 8, the skip is 250 and reading resumes at 258.
      stream.skip(((combined = ((lo = b & 0xFF) | (b1 & 0xFF) << 8)) | (b2 & 0xFF) << 16) - 3 - id * 3);
      setValue(10);
      int size = readLength(stream);
      stream.skip(1L);
      ScriptRunner.scriptData = new byte[size];
      readFully(stream, ScriptRunner.scriptData, 0, size);
      stream.close();
      
      return true;
    }
    catch (IOException e)
    {
      try
      {
        stream.close();
      }
      catch (IOException e1) {}
    }
    return false;
  }
  
  /**
   * Resets the object table to 50 slots holding only the root object 0, which starts again at
   * script address 0 and is the single entry in the update order. Both handler addresses are
   * cleared to -1.
   */
  private static void resetObjects()
  {
    ScriptRunner.activeKeys = new int[(ScriptRunner.activeIds = new short[50]).length];
    ScriptRunner.activeCount = 1;
    ScriptRunner.objectCount = 1;
    ScriptRunner.objects = new ScriptRunner[50];
    ScriptRunner.objects[0] = new ScriptRunner(0, (short)0);
    ScriptRunner.activeIds[0] = 0;
    secondHandler = (firstHandler = -1);
  }
  
  /**
   * Reports loading progress from 0 to 100 and does nothing unless the progress bar or the loading
   * animation is enabled. Step 0 starts a RepaintThread at top priority to draw while loading.
   * Step 100 asks that thread to stop and turns off both display flags and loadingActive. Every
   * call then yields and sleeps in 5 ms slices for about 10 ms, so the thread gets time to
   * repaint.
   */
  public static void setValue(int step)
  {
    if ((!showLoadingAnim) && (!showProgress)) {
      return;
    }
    progress = (byte)step;
    if (step == 0)
    {
      loadThread = new RepaintThread();
      loadThread.setPriority(10);
      loadThread.start();
    }
    else if (step == 100)
    {
      if (loadThread != null)
      {
        RepaintThread loader;
        (loader = loadThread).stopRequested = true;
        loadThread = null;
      }
      showProgress = false;
      showLoadingAnim = false;
      loadingActive = false;
    }
    try
    {
      long deadline = System.currentTimeMillis() + 10L;
      while (System.currentTimeMillis() <= deadline)
      {
        Thread.yield();
        Thread.sleep(5L);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Creates the full-screen canvas only the first time; later calls keep the existing one, and the
   * sprite setup runs only along with that first creation.
   */
  private static void initScreen()
  {
    if (GameCanvas.screen == null)
    {
      Canvas2 canvas = new Canvas2(screenWidth, screenHeight);
      GameCanvas.screen = canvas;
      int zero = 0;
      Canvas2 canvas1 = canvas;
      canvas.offset = zero;
      Sprite.setup(100, 0);
      GameCanvas.screen.setBounds(0, 0, screenWidth, screenHeight);
    }
  }
  
  /**
   * Builds an object whose script starts at address pc. Its unit scale is the map tile size, it
   * has no target object, and its view position is 100, 0.
   */
  private ScriptRunner(int pc, short id)
  {
    this.pc = pc;
    this.tileW = ((short)tileWidth);
    this.tileH = ((short)tileHeight);
    this.targetId = -1;
    this.selfId = id;
    this.viewPosX = 100;
    this.viewPosY = 0;
  }
  
  /**
   * Quicksorts activeKeys[lo..hi] into ascending order around the middle element, swapping
   * activeIds in step so each id keeps its key. Pairs with equal keys are stepped over without a
   * swap. updateObjects calls it over 0..activeCount - 1.
   */
  private static void sortObjects(int lo, int hi)
  {
    int left = lo;
    int right = hi;
    int pivot = ScriptRunner.activeKeys[((lo + hi) / 2)];
    while (left <= right)
    {
      for (; ScriptRunner.activeKeys[left] < pivot; left++) {}
      for (; ScriptRunner.activeKeys[right] > pivot; right--) {}
      if (left <= right)
      {
        if (ScriptRunner.activeKeys[left] != ScriptRunner.activeKeys[right])
        {
          short tmp = ScriptRunner.activeIds[left];
          ScriptRunner.activeIds[left] = ScriptRunner.activeIds[right];
          ScriptRunner.activeIds[right] = tmp;
          int tmpKey = ScriptRunner.activeKeys[left];
          ScriptRunner.activeKeys[left] = ScriptRunner.activeKeys[right];
          ScriptRunner.activeKeys[right] = tmpKey;
        }
        left++;right--;
      }
    }
    if (lo < right) {
      sortObjects(lo, right);
    }
    if (left < hi) {
      sortObjects(left, hi);
    }
  }
  
  /**
   * Runs one frame. Each object in activeIds gets a turn in order, except -9999 entries, objects
   * other than focusObject while singleObjectMode is on, and culled objects whose bounds lie
   * outside the view plus their range margin. Objects flagged removed are dropped when reached.
   * Afterwards the order is re-sorted if pauseTimer was raised, the background is refreshed after
   * a camera jump, and the active and spare buffers are swapped. Spawned objects are appended to
   * activeIds and still run this frame, because activeCount is checked again on every pass.
   */
  public static void updateObjects()
  {
    beginFrame();
    ScriptRunner.pauseTimer = 0;
    sceneChanged = false;
    GameCanvas.frameCount += 1;
    ScriptRunner.updateIndex = 0;
    while (ScriptRunner.updateIndex < ScriptRunner.activeCount)
    {
      check:
      {
        short slot;
        if (((slot = ScriptRunner.activeIds[ScriptRunner.updateIndex]) != -9999) && ((!singleObjectMode) || (slot == focusObject)))
        {
          // Returns at once when the game has stopped, leaving the rest of the frame undone.
          if (!CGame.running) {
            return;
          }
          if (ScriptRunner.objects[slot] != null)
          {
            if (ScriptRunner.objects[slot].removed)
            {
              ScriptRunner.objects[slot] = null;
            }
            else
            {
              byte range;
              // Culling applies only when rangeMode is not -1 and the object has a position and a
              // frame. Spawned objects start with posX -1, and placement opcodes 34 and 35 set
              // frame to -1, so such objects run regardless until they show a frame.
              if (((range = ScriptRunner.objects[slot].rangeMode) != -1) && (ScriptRunner.objects[slot].posX != -1) && (ScriptRunner.objects[slot].frame != -1))
              {
                int extraY = 0;
                int extraX = 0;
                if (ScriptRunner.objects[slot].rangeMode > 0)
                {
                  // Example: rangeMode 2 with 16-pixel tiles keeps objects running up to 32 pixels
                  // outside the view.
                  extraX = range * tileWidth;
                  extraY = range * tileHeight;
                }
                int cx = scrollLeft;
                // Objects far outside the visible area are not updated this frame
                if ((ScriptRunner.objects[slot].boundRight < cx - extraX) || (ScriptRunner.objects[slot].boundLeft > cx + screenWidth + extraX) || (ScriptRunner.objects[slot].boundTop > scrollTop + screenHeight + extraY) || (ScriptRunner.objects[slot].boundBottom < scrollTop - extraY)) {
                  break check;
                }
              }
              // runIndex names the object to run next. runScript resets it to -1 and sets it only
              // when a call or return passes control to another object, so this loop keeps
              // switching objects within one turn until none is named.
              runIndex = slot;
              do
              {
                int running = runIndex;
                boolean stop = ScriptRunner.objects[running].runScript(running);
                if (!CGame.running) {
                  return;
                }
                // A true result removes the object, and pauseTimer is raised so the draw order is
                // rebuilt.
                if (stop)
                {
                  ScriptRunner.objects[running] = null;
                  ScriptRunner.pauseTimer = 100;
                }
              } while (runIndex != -1);
              // Call frames still on the shared stack are discarded at the end of each turn.
              stackTop = 0;
            }
          }
        }
      }
      ScriptRunner.updateIndex += 1;
    }
    // The key is depth plus posY. depth carries the layer in its upper 16 bits, so the layer
    // decides first, and within a layer a smaller y runs, and so draws, first. Negative entries,
    // empty slots and objects with selfId -1 get Integer.MAX_VALUE and sink to the end.
    if (ScriptRunner.pauseTimer > 0)
    {
      for (int i1 = 0; i1 < ScriptRunner.activeCount; i1++)
      {
        int key = Integer.MAX_VALUE;
        short slot;
        if (((slot = ScriptRunner.activeIds[i1]) >= 0) && (ScriptRunner.objects[slot] != null) && (ScriptRunner.objects[slot].selfId != -1)) {
          key = ScriptRunner.objects[slot].depth + ScriptRunner.objects[slot].posY;
        }
        ScriptRunner.activeKeys[i1] = key;
      }
      sortObjects(0, ScriptRunner.activeCount - 1);
    }
    // A camera jump (sceneChanged) refreshes the background, except in the default-map mode set by
    // a scene without a backdrop.
    if ((!mapLoading) && (sceneChanged))
    {
      pendingScroll = false;
      refreshBackground();
    }
    // The spare and active buffers trade places, the layers are updated and the spare buffer is
    // selected for drawing.
    int aj = ScriptRunner.activeSlot;
    ScriptRunner.activeSlot = ScriptRunner.spareSlot;
    ScriptRunner.spareSlot = aj;
    updateLayers(0, 31);
    updateLayers(0, 31);
    selectBuffer(ScriptRunner.spareSlot);
  }
  
  /**
   * Reads a zero-terminated string at pc, one byte per char, and leaves pc just past the
   * terminator.
   */
  private String readString()
  {
    StringBuffer buffer = new StringBuffer();
    while (ScriptRunner.scriptData[this.pc] != 0) {
      buffer.append((char)ScriptRunner.scriptData[(this.pc++)]);
    }
    this.pc += 1;
    return buffer.toString();
  }
  
  /**
   * Reads a signed 8-bit operand. When the lowest bit of operandMode is set, the byte is a
   * variable code and the variable's value is returned instead. The bit is then shifted out, so
   * the next operand tests the following bit.
   */
  private int readByte()
  {
    int value = ScriptRunner.scriptData[(this.pc++)];
    if ((operandMode & 0x1) != 0) {
      value = readValue(value);
    }
    operandMode >>= 1;
    return value;
  }
  
  /**
   * Reads a 16-bit little-endian operand with a signed high byte: bytes 0x34, 0xFF give -204, so
   * callers mask with 0xFFFF for addresses. As a variable code only its low byte counts.
   */
  private int readShort()
  {
    byte hi;
    int value = (hi = ScriptRunner.scriptData[(this.pc + 1)]) << 8 | ScriptRunner.scriptData[(this.pc++)] & 0xFF;
    this.pc += 1;
    if ((operandMode & 0x1) != 0) {
      value = readValue(value);
    }
    operandMode >>= 1;
    return value;
  }
  
  /**
   * Reads a 32-bit little-endian operand. As with the smaller readers, a set mode bit turns it
   * into a variable code, of which only the low byte counts.
   */
  private int readInt()
  {
    byte hi;
    int b1;
    int b2;
    int value = (b2 = (b1 = (hi = ScriptRunner.scriptData[(this.pc + 3)]) << 8 | ScriptRunner.scriptData[(this.pc + 2)] & 0xFF) << 8 | ScriptRunner.scriptData[(this.pc + 1)] & 0xFF) << 8 | ScriptRunner.scriptData[(this.pc++)] & 0xFF;
    this.pc += 3;
    if ((operandMode & 0x1) != 0) {
      value = readValue(value);
    }
    operandMode >>= 1;
    return value;
  }
  
  /**
   * Resolves a variable code by its low byte. 0-59 are globals, 60-119 this object's locals,
   * 120-127 map to globals 39-46, and 128 and above read local (code - 128) of the target object.
   * A missing target or a local index past 59 yields 0. Example: code 125 reads variables[44].
   */
  private int readValue(int code)
  {
    int low;
    if ((low = code & 0xFF) < 60) {
      return variables[low];
    }
    if (low < 120) {
      return this.localVars[(low - 60)];
    }
    if (low < 128) {
      return variables[(low - 120 + 39)];
    }
    try
    {
      return ScriptRunner.objects[this.targetId].localVars[(low - 128)];
    }
    catch (Exception e) {}
    return 0;
  }
  
  /**
   * Stores into the variable chosen by the same code ranges as readValue. A write to a missing
   * target object or to a local index of 60 or more is dropped.
   */
  private void writeVar(int code, int value)
  {
    int index;
    if ((index = code & 0xFF) < 60)
    {
      variables[index] = value;
      return;
    }
    if (index < 120)
    {
      this.localVars[(index - 60)] = value;
      return;
    }
    if (index < 128)
    {
      variables[(index - 120 + 39)] = value;
      return;
    }
    try
    {
      ScriptRunner.objects[this.targetId].localVars[(index - 128)] = value;
      return;
    }
    catch (Exception e) {}
  }
  
  /**
   * Converts script units, 1/64 of a tile, to 1/128-pixel fixed point. With 16-pixel tiles, 64
   * units give 64 * 16 * 2 = 2048, which is 16 pixels after >> 7.
   */
  private int toFixedX(int v)
  {
    return v * this.tileW << 1;
  }
  
  private int toFixedY(int v)
  {
    return v * this.tileH << 1;
  }
  
  /**
   * Inverse of toFixedY, truncating: 2048 with 16-pixel tiles gives 1024 / 16 = 64 units.
   */
  private int fromFixedY(int v)
  {
    return (v >> 1) / this.tileH;
  }
  
  private int fromFixedX(int v)
  {
    return (v >> 1) / this.tileW;
  }
  
  /**
   * Selects a frame and recomputes the bounding box from the position plus that frame's offset and
   * size in tileMap. Movement by opcode 9 shifts these bounds directly instead of calling this
   * again.
   */
  private void setFrame(short frame)
  {
    this.frame = frame;
    this.boundLeft = ((short)(this.posX + tileMap.frameX(this.frame)));
    this.boundTop = ((short)(this.posY + tileMap.frameY(this.frame)));
    this.boundRight = ((short)(this.boundLeft + tileMap.frameWidth(this.frame)));
    this.boundBottom = ((short)(this.boundTop + tileMap.frameHeight(this.frame)));
  }
  
  /**
   * Decides whether the object is drawn and sets visible, screenX and screenY. Nothing counts as
   * visible until moved is set by the camera commands extended 15, 62 or 178. In world mode the
   * screen position is the position minus the scroll, and bounds that lie fully outside the view
   * are rejected. Screen-grid modes add the grid offset and always pass.
   */
  private boolean isOnScreen()
  {
    this.visible = 0;
    if (!moved) {
      return false;
    }
    if (this.cameraMode == 0)
    {
      short posX = this.posX;short boundLeft = this.boundLeft;
      this.screenX = ((short)(posX - scrollLeft));
      this.screenY = ((short)(this.posY - scrollTop));
      if (boundLeft > scrollLeft + screenWidth) {
        return false;
      }
      if (this.boundTop > scrollTop + screenHeight) {
        return false;
      }
      // An object is rejected on the left only when both of its edges are left of the view, so one
      // that straddles the edge is still drawn.
      if ((boundLeft < scrollLeft) && (this.boundRight < scrollLeft)) {
        return false;
      }
      if ((this.boundTop < scrollTop) && (this.boundBottom < scrollTop)) {
        return false;
      }
    }
    else
    {
      this.screenX = ((short)(this.posX + this.offsetX));
      this.screenY = ((short)(this.posY + this.offsetY));
    }
    this.visible = 1;
    
    return true;
  }
  
  /**
   * Draws the current frame when isOnScreen passes and marks the screen dirty.
   */
  private void drawObject()
  {
    if (!isOnScreen()) {
      return;
    }
    drawFrame(this.cameraMode != 0, this.frame, this.screenX, this.screenY);
    dirty = true;
  }
  
  /**
   * Draws a text or sprite item anchored at the position. For text types 3 and 4 the bounds are
   * sized from the text: alignment 1 centres the box on the point, and 2 places it left of or
   * above the point. Other types get a zero-size box at the position.
   */
  private void drawSprite(int type, int alignX, int alignY, int textId, int param)
  {
    this.boundLeft = (this.boundRight = this.posX);
    this.boundTop = (this.boundBottom = this.posY);
    if ((type == 4) || (type == 3))
    {
      int width = textWidth(textId);
      switch (alignX)
      {
      case 0: 
        this.boundRight += width;
      case 1: 
        this.boundLeft -= (width >> 1);
        this.boundRight += (width >> 1);
        break;
      case 2: 
        this.boundLeft -= width;
        break;
      default: 
        break;
      }
      int height = textHeight(textId);
      switch (alignY)
      {
      case 0: 
        this.boundBottom += height;
        this.boundTop -= (height >> 1);
        this.boundBottom += (height >> 1);
        break;
      case 1: 
        this.boundTop -= (height >> 1);
        this.boundBottom += (height >> 1);
        break;
      case 2: 
        this.boundTop -= height;
        break;
      default: 
        break;
      }
    }
    if (!isOnScreen()) {
      return;
    }
    drawItem(this.cameraMode != 0, type, this.screenX, this.screenY, alignX, alignY, textId, param);
    dirty = true;
  }
  
  /**
   * Draws a w by h box aligned to the position: 1 centres it and 2 ends it at the position. For
   * the visibility test the position is moved to the box's top-left corner, so screenX and screenY
   * point there, and then restored. Example: posX 100, w 30 and alignX 1 give bounds 85 to 115.
   */
  private void drawRect(short type, short w, short h, short alignX, short alignY)
  {
    short savedX = this.posX;short savedY = this.posY;
    this.boundLeft = (this.boundRight = this.posX);
    this.boundTop = (this.boundBottom = this.posY);
    if (alignX == 1) {
      this.boundLeft -= (w >> 1);
    } else if (alignX == 2) {
      this.boundLeft -= w;
    }
    this.boundRight = ((short)(this.boundLeft + w));
    if (alignY == 1) {
      this.boundTop -= (h >> 1);
    } else if (alignY == 2) {
      this.boundTop -= h;
    }
    this.boundBottom = ((short)(this.boundTop + h));
    this.posX = this.boundLeft;
    this.posY = this.boundTop;
    boolean onScreen = isOnScreen();
    this.posX = savedX;
    this.posY = savedY;
    if (!onScreen) {
      return;
    }
    drawBox(this.cameraMode != 0, type, this.screenX, this.screenY, w, h);
    dirty = true;
  }
  
  /**
   * Shows and renders a buffer. Unless z is set, it first swaps the current and active buffer
   * indices, so the buffer most recently made active is the one shown.
   */
  public static void enterScene(Canvas2 canvas, boolean z)
  {
    if (!z)
    {
      int tmp = ScriptRunner.currentSlot;
      ScriptRunner.currentSlot = ScriptRunner.activeSlot;
      ScriptRunner.activeSlot = tmp;
    }
    showBuffer(ScriptRunner.currentSlot);
    render(canvas, tileMap);
  }
  
  /**
   * Restores a save from record 1 of an existing record store. The first 1080 bytes go into
   * recordBuffer, then come textCount slots of 10 bytes: up to 9 characters, with the length in
   * the slot's last byte. For example, slot 1 spans bytes 1090 to 1099 with its length at 1099.
   * Returns false, with loading cleared, when the store is absent, empty or unreadable. The
   * progress display is driven throughout.
   */
  private static boolean loadRecords()
  {
    loading = true;
    setValue(0);
    setValue(5);
    setValue(10);
    setValue(15);
    RecordStore store;
    int numRecords;
    try
    {
      numRecords = (store = RecordStore.openRecordStore("Elocom", false)).getNumRecords();
    }
    catch (Exception e)
    {
      loading = false;
      return false;
    }
    if (numRecords == 0)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e) {}
      loading = false;
      return false;
    }
    try
    {
      byte[] record = store.getRecord(1);
      // Progress is reported every 217 bytes, rising from 15 towards 30.
      for (int i = 0; i < 1080; i++)
      {
        ScriptRunner.recordBuffer[i] = record[i];
        if (i % 217 == 0) {
          setValue(15 + i * 15 / 1080);
        }
      }
      for (int i = 0; i < textCount; i++)
      {
        int length = record[(1080 + i * 10 + 10 - 1)] & 0xFF;
        StringBuffer buffer;
        (buffer = new StringBuffer()).setLength(length);
        for (int j = 0; j < length; j++) {
          buffer.setCharAt(j, (char)record[(1080 + i * 10 + j)]);
        }
        setText(textFirstIndex + i, buffer.toString());
        if (i % (textCount / 5 + 1) == 0) {
          setValue(50 + i * 0 / textCount);
        }
      }
      setValue(80);
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e1) {}
      loading = false;
      return false;
    }
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      loading = false;
      return false;
    }
    setValue(85);
    setValue(90);
    setValue(95);
    loading = false;
    showProgress = false;
    showLoadingAnim = false;
    
    return true;
  }
  
  /**
   * Writes recordBuffer and the textCount text slots starting at textFirstIndex into record 1, in
   * the layout loadRecords reads. The store is deleted and recreated first, so the new record
   * replaces any old data. Returns whether the write succeeded; a store that was opened is closed
   * in both cases.
   */
  private static boolean saveRecords()
  {
    RecordStore store = null;
    loading = true;
    setValue(0);
    setValue(5);
    setValue(10);
    setValue(15);
    boolean z;
    try
    {
      try
      {
        RecordStore.deleteRecordStore("Elocom");
      }
      catch (Exception e) {}
      int numRecords = (store = RecordStore.openRecordStore("Elocom", true)).getNumRecords();
      byte[] bs = new byte[1080 + textCount * 10];
      for (int i = 0; i < 1080; i++)
      {
        bs[i] = ScriptRunner.recordBuffer[i];
        if (i % 217 == 0) {
          setValue(15 + i * 15 / 1080);
        }
      }
      for (int i = 0; i < textCount; i++)
      {
        int len;
        // Lengths of 10 or more become 9, so the text never reaches the length byte in the slot's
        // tenth position.
        if ((len = textLength(textFirstIndex + i)) >= 10) {
          len = 9;
        }
        for (int j = 0; j < len; j++) {
          bs[(1080 + i * 10 + j)] = textData[(textOffsets[(textFirstIndex + i)] + j)];
        }
        bs[(1080 + i * 10 + 10 - 1)] = ((byte)len);
        if (i % (textCount / 5 + 1) == 0) {
          setValue(50 + i * 0 / textCount);
        }
      }
      if (numRecords > 0) {
        store.setRecord(1, bs, 0, bs.length);
      } else {
        store.addRecord(bs, 0, bs.length);
      }
      z = true;
      setValue(80);
    }
    catch (Exception e)
    {
      z = false;
    }
    if (store != null) {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e) {}
    }
    setValue(85);
    setValue(90);
    setValue(95);
    loading = false;
    showProgress = false;
    showLoadingAnim = false;
    
    return z;
  }
  
  /**
   * Pushes a 3-byte frame on the shared callStack: the caller id, then the target's current pc as
   * high and low bytes. It then sends the target to returnPc; opcode 15 pops the frame in reverse
   * order. Returns false when the target is the caller, which simply continues at its new pc.
   * Otherwise it names the target in runIndex and returns true.
   */
  private boolean pushCall(int target)
  {
    callStack[(stackTop++)] = ((byte)this.selfId);
    int savedPc = ScriptRunner.objects[target].pc;
    callStack[(stackTop++)] = ((byte)(savedPc >> 8));
    callStack[(stackTop++)] = ((byte)savedPc);
    ScriptRunner.objects[target].pc = this.returnPc;
    if (target == this.selfId) {
      return false;
    }
    ScriptRunner.runIndex = target;
    
    return true;
  }
  
  /**
   * Creates an object that runs the script at address type with the given depth. It uses the
   * highest free slot below objectCount, or a new slot when none is free; when objectCount has
   * reached 49 it creates nothing and targetId stays -1. The spawner's targetId then names the new
   * object, and the new object's hitId names the spawner. activeIds is compacted, dropping any
   * entry for the reused id or for emptied slots, and the new id is appended at the end.
   */
  private void spawnObject(int type, int depth)
  {
    this.targetId = -1;
    for (int i = 0; i < ScriptRunner.objectCount; i++) {
      if (ScriptRunner.objects[i] == null) {
        this.targetId = ((short)i);
      }
    }
    if (this.targetId == -1)
    {
      if (ScriptRunner.objectCount >= 49) {
        return;
      }
      this.targetId = ((short)ScriptRunner.objectCount);
      ScriptRunner.activeIds[this.targetId] = this.targetId;
      ScriptRunner.objectCount += 1;
    }
    ScriptRunner.objects[this.targetId] = new ScriptRunner(type, this.targetId);
    // posX -1 keeps the new object out of culling until it sets a position.
    ScriptRunner.objects[this.targetId].posX = -1;
    ScriptRunner.objects[this.targetId].hitId = this.selfId;
    ScriptRunner.objects[this.targetId].depth = depth;
    short targetId = this.targetId;
    for (int i = 0; i < ScriptRunner.activeCount; i++)
    {
      short slot;
      if (((slot = ScriptRunner.activeIds[i]) == targetId) || ((slot >= 0) && (ScriptRunner.objects[slot] == null)))
      {
        int count = ScriptRunner.activeCount - i - 1;
        System.arraycopy(ScriptRunner.activeIds, i + 1, ScriptRunner.activeIds, i, count);
        ScriptRunner.activeIds[(--ScriptRunner.activeCount)] = 0;
        // Each entry removed before the running update position moves that position back by one,
        // so updateObjects does not skip the entry now shifted into its place.
        if (ScriptRunner.updateIndex > i) {
          ScriptRunner.updateIndex -= 1;
        }
        i--;
      }
    }
    ScriptRunner.activeIds[(ScriptRunner.activeCount++)] = ((short)targetId);
  }
  
  /**
   * Plays a frame animation from five operands: start frame, frame count, frames per step, repeat
   * count (negative plays backwards) and a frame mask. The offset restarts when the start frame or
   * direction changes, and advances by frameStep once every repeat calls, wrapping at frameCount *
   * frameStep. Each call draws up to frameStep consecutive frames whose mask bits are set and
   * leaves the bounds as their union, or all 0 when none is drawn. Example: start 10, count 3,
   * step 2 and repeat 4 show frames 10-11, 12-13, 14-15 for four calls each.
   */
  private void runMovement()
  {
    short minX = 0;
    short maxX = 0;
    short minY = 0;
    short maxY = 0;
    short startFrame = (short)readByte();
    short frameCount = (short)readByte();
    short frameStep = (short)readByte();
    int hasBounds = 0;
    boolean reverse = false;
    int repeat;
    if ((repeat = readByte()) < 0)
    {
      reverse = true;
      repeat = -repeat;
    }
    if ((startFrame != this.lastStep) || (this.reverse != reverse) || (this.animRepeat <= 0))
    {
      this.animRepeat = ((byte)repeat);
      if ((startFrame != this.lastStep) || (this.reverse != reverse)) {
        this.animCounter = (reverse ? (short)((frameCount - 1) * frameStep) : 0);
      }
    }
    this.reverse = reverse;
    int frameMask = readByte();
    this.lastStep = startFrame;
    short frame = (short)(this.animCounter + startFrame);
    this.animRepeat -= 1;
    if (this.animRepeat == 0) {
      if (reverse) {
        this.animCounter -= frameStep;
      } else {
        this.animCounter += frameStep;
      }
    }
    if (this.animCounter >= frameCount * frameStep) {
      this.animCounter = 0;
    }
    if (this.animCounter < 0) {
      this.animCounter = ((short)((frameCount - 1) * frameStep));
    }
    for (int i = 0; i < frameStep; i++)
    {
      if ((frameMask & 0x1) == 1)
      {
        setFrame(frame);
        drawObject();
        if (hasBounds == 0)
        {
          minX = this.boundLeft;
          maxX = this.boundRight;
          minY = this.boundTop;
          maxY = this.boundBottom;
          hasBounds = 1;
        }
        else
        {
          if (minX > this.boundLeft) {
            minX = this.boundLeft;
          }
          if (maxX < this.boundRight) {
            maxX = this.boundRight;
          }
          if (minY > this.boundTop) {
            minY = this.boundTop;
          }
          if (maxY < this.boundBottom) {
            maxY = this.boundBottom;
          }
        }
      }
      frame += 1;frameMask >>>= 1;
    }
    this.boundLeft = minX;this.boundRight = maxX;
    this.boundTop = minY;this.boundBottom = maxY;
  }
  
  /**
   * Executes this object's script from pc until an opcode ends the turn. Returns false to yield:
   * the object resumes at pc next frame, or the object named in runIndex runs at once. Returns
   * true to have updateObjects remove the object. Any exception prints the pc and opcode, stops
   * the game and also returns true.
   */
  private boolean runScript(int objectId)
  {
    try
    {
      // Local copies of the unit scale used by several opcodes; extended 1 refreshes them when the
      // camera mode changes.
      short tileW = this.tileW;short tileH = this.tileH;
      ScriptRunner.runIndex = -1;
      setViewPosition(this.viewPosX, this.viewPosY);
      for (;;)
      {
        // The top two bits of an opcode tell which operands are variable references
        ScriptRunner.currentOpcode = ((short)ScriptRunner.scriptData[(this.pc++)]);
        // Mode 0 means literal operands; 1 becomes -1 (every operand is a variable); 2 reads an
        // extra byte whose bits mark each operand in turn; 3 marks the first two.
        operandMode = (ScriptRunner.currentOpcode & 0xC0) >> 6;
        ScriptRunner.currentOpcode = ((short)(ScriptRunner.currentOpcode & 0x3F));
        if (operandMode == 1) {
          operandMode = -1;
        } else if (operandMode == 2) {
          operandMode = ScriptRunner.scriptData[(this.pc++)] & 0xFF;
        }
        switch (ScriptRunner.currentOpcode)
        {
        case 0: 
          // Assignment: the destination is a variable code, and the source is a signed byte
          // literal, or a variable when any mode bit is set. Operands read inline like this do not
          // consume mode bits.
          writeVar(scriptData[this.pc++], operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
          continue;
        // Branch if flag equals the operand. The offset byte is signed and counted from its own
        // address, and a taken branch also stores the new pc in returnPc; otherwise the offset
        // byte is skipped.
        case 1: 
        {
          int value = scriptData[this.pc++];
          if (operandMode != 0) {
            value = readValue(value);
          }
          byte offset = scriptData[this.pc];
          if (this.flag == value)
          {
            this.pc += offset;
            this.returnPc = this.pc;
            continue;
          }
          this.pc++;
          continue;
        }
        // Same as opcode 1, but branches when flag differs.
        case 2: 
        {
          int value = scriptData[this.pc++];
          if (operandMode != 0) {
            value = readValue(value);
          }
          byte offset = scriptData[this.pc];
          if (this.flag != value)
          {
            this.pc += offset;
            this.returnPc = this.pc;
            continue;
          }
          this.pc++;
          continue;
        }
        case 3: 
          // Assign a 16-bit value.
          writeVar(scriptData[this.pc++], readShort());
          continue;
        // Relative jump by an unsigned byte counted from the offset byte, backwards when any mode
        // bit is set. Example: offset 5 at address 100 goes to 105, or to 95 backwards.
        case 4: 
        {
          int offset = scriptData[this.pc] & 0xFF;
          if (operandMode != 0) {
            offset = -offset;
          }
          this.pc += offset;
          this.returnPc = this.pc;
          continue;
        }
        // Absolute jump; the operand is masked to an unsigned 16-bit address.
        case 5: 
          this.returnPc = (readShort() & 0xFFFF);
          this.pc = this.returnPc;
          continue;
        // Equality test setting flag to 1 or 0; opcodes 14 and 16 do the same for less-than and
        // greater-than.
        case 6: 
          if (readValue(scriptData[this.pc++]) == (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]))
          {
            this.flag = 1;
            continue;
          }
          this.flag = 0;
          continue;
        // Call: pushCall saves the pc that follows the operand and jumps to the address; opcode 15
        // returns.
        case 7: 
          this.returnPc = (readShort() & 0xFFFF);
          pushCall(this.selfId);
          continue;
        // Set flag to a literal or a variable.
        case 8: 
          this.flag = scriptData[this.pc++];
          if (operandMode != 0) {
            this.flag = readValue(this.flag);
          }
          continue;
        // Move by dx, dy in script units. The pixel position is recomputed from the fixed-point
        // one, and the bounds and tile coordinates follow the same pixel change, carrying sub-tile
        // overflow into tileX and tileY. Example: with 16-pixel tiles, subX 15 and a 2-pixel move
        // right give subX 1 and tileX + 1.
        case 9: 
        {
          int dx = readByte();
          int dy = readByte();
          if (dx != 0) {
            this.posFixedX += toFixedX(dx);
          }
          if (dy != 0) {
            this.posFixedY += toFixedY(dy);
          }
          short oldX = this.posX;
          this.posX = ((short)(this.posFixedX >> 7));
          short deltaX = (short)(oldX - this.posX);
          short oldY = this.posY;
          this.posY = ((short)(this.posFixedY >> 7));
          short deltaY = (short)(oldY - this.posY);
          this.boundLeft -= deltaX;
          this.boundRight -= deltaX;
          this.boundTop -= deltaY;
          this.boundBottom -= deltaY;
          this.subX -= deltaX;
          while (this.subX < 0)
          {
            this.subX += this.tileW;
            this.tileX--;
          }
          while (this.subX >= this.tileW)
          {
            this.subX -= this.tileW;
            this.tileX++;
          }
          this.subY -= deltaY;
          while (this.subY < 0)
          {
            this.subY += this.tileH;
            this.tileY--;
          }
          while (this.subY >= this.tileH)
          {
            this.subY -= this.tileH;
            this.tileY++;
          }
          continue;
        }
        // Add to a variable, with the sum also in flag; 11 increments, 12 subtracts and 20
        // decrements the same way.
        case 10: 
        {
          byte b = scriptData[this.pc++];
          this.flag = readValue(b) + (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
          writeVar(b, this.flag);
          continue;
        }
        case 11: 
        {
          byte b = scriptData[this.pc++];
          this.flag = readValue(b) + 1;
          writeVar(b, this.flag);
          continue;
        }
        case 12: 
        {
          byte b = scriptData[this.pc++];
          this.flag = readValue(b) - (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
          writeVar(b, this.flag);
          continue;
        }
        // Jump back to the address recorded by the last opcode 22.
        case 13: 
          this.pc = this.jumpTarget;
          continue;
        case 14: 
          if (readValue(scriptData[this.pc++]) < (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]))
          {
            this.flag = 1;
            continue;
          }
          this.flag = 0;
          continue;
        case 15: 
        {
          // Return from a call pushed by pushCall
          stackTop--;
          // The frame is popped low byte first, then high byte, which leaves stackTop on the
          // caller byte, the freed slot. The popped pc is restored to this object. If another
          // object made the call, runIndex names it and this turn ends, so updateObjects resumes
          // the caller.
          int address = (callStack[stackTop--] & 0xFF) | (callStack[stackTop--] & 0xFF) << 8;
          int caller = callStack[stackTop] & 0xFF;
          ScriptRunner.objects[this.selfId].pc = address & 0xFFFF;
          int switched;
          if (caller == this.selfId)
          {
            switched = 0;
          }
          else
          {
            ScriptRunner.runIndex = caller;
            switched = 1;
          }
          if (switched != 0) {
            return false;
          }
          continue;
        }
        case 16: 
          if (readValue(scriptData[this.pc++]) > (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]))
          {
            this.flag = 1;
            continue;
          }
          this.flag = 0;
          continue;
        // Yield until the next frame; pc already points past the opcode.
        case 17: 
          return false;
        // Place the object at a point relative to the screen. Anchor bits 0-1 select left, centre
        // (1) or right (2 or 3); bits 2-3 select top, middle (4) or bottom (8 or 12). World-mode
        // objects add the scroll, and the grid offset is subtracted because isOnScreen adds it
        // back. Example: screen width 176, anchor 1 and x 10 give 98.
        case 18: 
        {
          int px = readByte();
          int py = readByte();
          int anchor = readByte() & 0xFF;
          switch (anchor & 0x3)
          {
          case 1: 
            px += screenWidth >> 1;
            break;
          case 2: 
          case 3: 
            px += screenWidth;
            break;
          default: 
            break;
          }
          switch (anchor & 0xC)
          {
          case 4: 
            py += screenHeight >> 1;
            break;
          case 8: 
          case 12: 
            py += screenHeight;
            break;
          default: 
            break;
          }
          if (this.cameraMode == 0)
          {
            px += scrollLeft;
            py += scrollTop;
          }
          this.posX = ((short)(px - this.offsetX));
          this.posY = ((short)(py - this.offsetY));
          this.posFixedX = (this.posX << 7);
          this.posFixedY = (this.posY << 7);
          // Tile coordinates keep their old values when the unit size is zero.
          if ((this.tileW > 0) && (this.tileH > 0))
          {
            this.tileX = ((short)(this.posX / this.tileW));
            this.tileY = ((short)(this.posY / this.tileH));
            this.subX = ((short)(this.posX % this.tileW));
            this.subY = ((short)(this.posY % this.tileH));
          }
          continue;
        }
        // Branch on a key press. A positive key branches when pressed and consumes the press; a
        // negative key branches when that key is not pressed and leaves the state alone.
        case 19: 
        {
          int key = readByte();
          this.returnPc = (readShort() & 0xFFFF);
          if (key < 0)
          {
            if (GameCanvas.keyPressed[(-key)] == 0) {
              this.pc = this.returnPc;
            }
            continue;
          }
          if (GameCanvas.keyPressed[key] != 0)
          {
            this.pc = this.returnPc;
            GameCanvas.keyPressed[key] = 0;
          }
          continue;
        }
        case 20: 
        {
          byte b = scriptData[this.pc++];
          this.flag = readValue(b) - 1;
          writeVar(b, this.flag);
          continue;
        }
        // Store flag into a variable.
        case 21: 
          writeVar(scriptData[this.pc++], this.flag);
          continue;
        // Mark the next instruction as the loop start for opcode 13.
        case 22: 
          this.jumpTarget = this.pc;
          continue;
        // Multiply; 30 and 31 shift left and arithmetic-shift right in the same way.
        case 23: 
        {
          byte b = scriptData[this.pc++];
          writeVar(b, readValue(b) * (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
          continue;
        }
        // Divide; a zero divisor leaves the variable unchanged.
        case 24: 
        {
          byte b = scriptData[this.pc++];
          int divisor = scriptData[this.pc++];
          if (operandMode != 0) {
            divisor = readValue(divisor);
          }
          if (divisor != 0) {
            writeVar(b, readValue(b) / divisor);
          }
          continue;
        }
        // Show a frame and continue; 26 does the same and then ends the turn.
        case 25: 
          setFrame((short)(operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
          drawObject();
          continue;
        case 26: 
          setFrame((short)(operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
          drawObject();
          return false;
        // Text ids in the script are 2 higher than the ids passed to the engine, so 2 is
        // subtracted here and in every other text command.
        case 27: 
        {
          int textId = readByte() - 2;
          drawSprite(3, readByte(), readByte(), textId, -32768);
          continue;
        }
        // Read entry index of a table of 16-bit little-endian words in scriptData, high byte
        // signed. 29 reads a signed byte table; 38 and 39 write bytes and words; extended 66 reads
        // 32-bit entries.
        case 28: 
        {
          byte b = scriptData[this.pc++];
          int table = readShort() & 0xFFFF;
          int index = readByte() << 1;
          writeVar(b, (scriptData[(table + index)] & 0xFF) + (scriptData[(table + index + 1)] << 8));
          continue;
        }
        case 29: 
        {
          byte b = scriptData[this.pc++];
          int table = readShort() & 0xFFFF;
          int index = readByte();
          writeVar(b, scriptData[(table + index)]);
          continue;
        }
        case 30: 
        {
          byte b = scriptData[this.pc++];
          writeVar(b, readValue(b) << (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
          continue;
        }
        case 31: 
        {
          byte b = scriptData[this.pc++];
          writeVar(b, readValue(b) >> (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
          continue;
        }
        // Set the drawing colour from three unsigned components.
        case 32: 
          colorRed = ((short)(readByte() & 0xFF));
          colorGreen = ((short)(readByte() & 0xFF));
          colorBlue = ((short)(readByte() & 0xFF));
          continue;
        // Draw a rectangle sized in script units; a positive size that rounds to 0 pixels becomes
        // 1. With 16-pixel tiles a width of 2 units is 64 in fixed point, 0 pixels, so 1 is used.
        // A zero filled operand selects type 7, otherwise 6, and nothing is drawn unless both
        // sides are positive.
        case 33: 
        {
          int filled = readShort();
          int rawW = readShort();
          int scaled;
          int w = ((scaled = toFixedX(rawW) >> 7) == 0) && (rawW > 0) ? 1 : scaled;
          int rawH = readShort();
          int h = ((scaled = toFixedY(rawH) >> 7) == 0) && (rawH > 0) ? 1 : scaled;
          int alignX = readShort();
          int alignY = readShort();
          int type;
          if (filled == 0) {
            type = 7;
          } else {
            type = 6;
          }
          if ((h > 0) && (w > 0)) {
            drawRect((short)type, (short)w, (short)h, (short)alignX, (short)alignY);
          }
          continue;
        }
        // Place the object at the centre of a tile: with 16-pixel tiles, tile 3 gives x 3 * 16 + 8
        // = 56. The frame is cleared, so culling ignores the object until it shows a frame.
        case 34: 
          this.tileX = ((short)readShort());
          this.tileY = ((short)readShort());
          this.frame = -1;
          this.subX = ((short)(this.tileW >> 1));
          this.posX = ((short)(this.tileX * this.tileW + this.subX));
          this.posFixedX = (this.posX << 7);
          this.frame = -1;
          this.subY = ((short)(this.tileH >> 1));
          this.posY = ((short)(this.tileY * this.tileH + this.subY));
          this.posFixedY = (this.posY << 7);
          continue;
        // Place the object at a position in script units, deriving tile and sub-tile coordinates
        // with the local tile size.
        case 35: 
          this.frame = -1;
          this.posFixedX = toFixedX(readShort());
          this.posFixedY = toFixedY(readShort());
          this.posX = ((short)(this.posFixedX >> 7));
          this.posY = ((short)(this.posFixedY >> 7));
          this.tileX = ((short)(this.posX / tileW));
          this.tileY = ((short)(this.posY / tileH));
          this.subX = ((short)(this.posX - this.tileX * tileW));
          this.subY = ((short)(this.posY - this.tileY * tileH));
          continue;
        // Store and apply a new view position, which runScript applies again at the start of every
        // turn.
        case 36: 
          this.viewPosX = ((short)readByte());
          this.viewPosY = ((short)readByte());
          setViewPosition(this.viewPosX, this.viewPosY);
          continue;
        // Range switch: after value, low and high comes a table of 16-bit offsets relative to the
        // table start, the default first, then one per value from low to high. With low 3, value 5
        // reads the offset at table + 6; a value outside the range uses the default. returnPc is
        // set only on a hit.
        case 37: 
        {
          int value = readByte();
          int low = readShort();
          int high = readShort();
          int base = this.pc;
          if ((value >= low) && (value <= high))
          {
            this.pc += (value - low << 1) + 2;
            this.pc = (base + readShort());
            this.returnPc = this.pc;
            continue;
          }
          this.pc = (base + readShort());
          continue;
        }
        // Write a byte into a scriptData table; the change lasts until the script is loaded again.
        case 38: 
        {
          int value = readByte();
          int table = readShort() & 0xFFFF;
          int index = readByte();
          scriptData[(table + index)] = ((byte)value);
          continue;
        }
        case 39: 
        {
          int value = readByte();
          int table = readShort() & 0xFFFF;
          int index = readByte() << 1;
          scriptData[(table + index)] = ((byte)value);
          scriptData[(table + index + 1)] = ((byte)(value >> 8));
          continue;
        }
        // Convert pixels to script units: with 16-pixel tiles, 8 pixels give 8 * 64 / 16 = 32.
        // Opcode 41 does the same horizontally.
        case 40: 
          writeVar(scriptData[this.pc++], (readByte() << 6) / this.tileH);
          continue;
        case 41: 
          writeVar(scriptData[this.pc++], (readByte() << 6) / this.tileW);
          continue;
        // Store an absolute address: a 32-bit little-endian offset plus the address of the
        // operand's last byte.
        case 42: 
          writeVar(scriptData[this.pc++], ((scriptData[this.pc++] & 0xFF) | (scriptData[this.pc++] & 0xFF) << 8 | (scriptData[this.pc++] & 0xFF) << 16 | (scriptData[this.pc++] & 0xFF) << 24) + (this.pc - 1));
          continue;
        // Animate and end the turn; extended 123 animates without ending it.
        case 43: 
          runMovement();
          return false;
        // Probe the map tile under a point of the object. The offset is in script units, and the
        // anchor selects the box centre (0), bottom-left (1), bottom-right (2), top-centre (3),
        // bottom-centre (4) or the position (5, which also skips the frame change). Screen-grid
        // objects add the scroll and grid offset to reach map coordinates. flag receives the tile
        // byte, or 64 outside the map.
        case 44: 
        {
          short dx = (short)(toFixedX(readByte()) >> 7);
          short dy = (short)(toFixedY(readByte()) >> 7);
          int frameId = readByte();
          int anchor = readByte();
          if ((frameId != -1) && (anchor != 5)) {
            setFrame((short)frameId);
          }
          short tx;
          short ty;
          switch (anchor)
          {
          case 0: 
            tx = (short)((this.boundLeft + this.boundRight >> 1) + dx);
            ty = (short)((this.boundTop + this.boundBottom >> 1) + dy);
            break;
          case 1: 
            tx = (short)(dx + this.boundLeft);
            ty = (short)(dy + this.boundBottom);
            break;
          case 2: 
            tx = (short)(dx + this.boundRight);
            ty = (short)(dy + this.boundBottom);
            break;
          case 3: 
            tx = (short)((this.boundLeft + this.boundRight >> 1) + dx);
            ty = (short)(dy + this.boundTop);
            break;
          case 4: 
            tx = (short)((this.boundLeft + this.boundRight >> 1) + dx);
            ty = (short)(dy + this.boundBottom);
            break;
          case 5: 
            tx = (short)(dx + this.posX);
            ty = (short)(dy + this.posY);
            break;
          default: 
            tx = this.posX;
            ty = this.posY;
            break;
          }
          if (this.cameraMode != 0)
          {
            tx += scrollLeft + this.offsetX;
            ty += scrollTop + this.offsetY;
          }
          int cell;
          if (((cell = (short)(tx / tileW) + (short)(ty / tileH) * mapColumns) < mapCellCount) && (cell >= 0) && (cell < mapTiles.length))
          {
            this.flag = mapTiles[cell];
            continue;
          }
          this.flag = 64;
          continue;
        }
        // Choose the target object from a variable.
        case 45: 
          this.targetId = ((short)readValue(scriptData[this.pc++]));
          continue;
        // Branch on per-key frame stamps. A positive key branches when its stamp is set and clears
        // the stamp. A negative key falls through only when the stamp is set and not later than
        // the current frameCount, and branches otherwise.
        case 46: 
        {
          int key = readByte();
          this.returnPc = (readShort() & 0xFFFF);
          if (key < 0)
          {
            if ((GameCanvas.keyFrames[(-key)] != 0) && (GameCanvas.keyFrames[(-key)] <= GameCanvas.frameCount)) {
              continue;
            }
            this.pc = this.returnPc;
            continue;
          }
          if ((key < GameCanvas.keyFrames.length) && (GameCanvas.keyFrames[key] != 0))
          {
            this.pc = this.returnPc;
            GameCanvas.keyFrames[key] = 0;
          }
          continue;
        }
        // Branch on held state: a positive key branches while held, a negative one while not held.
        case 47: 
        {
          int key = readByte();
          this.returnPc = (readShort() & 0xFFFF);
          int state = 1;
          if (key < 0)
          {
            state = 0;
            key = -key;
          }
          if (GameCanvas.keyHeld[key] == state) {
            this.pc = this.returnPc;
          }
          continue;
        }
        // Name the layer used by the next scene load in place of the backdrop name.
        case 48: 
          overlayName = readString();
          continue;
        // Spawn on a layer. The layer goes into the upper 16 bits of depth, and pauseTimer forces
        // a re-sort at the end of the frame.
        case 49: 
        {
          int layer = readByte();
          spawnObject(readShort() & 0xFFFF, layer << 16);
          ScriptRunner.pauseTimer = 1000;
          continue;
        }
        // End this object; updateObjects clears its slot.
        case 50: 
          return true;
        // Name the backdrop for the next scene load; "*" selects the default-map mode.
        case 51: 
          nextScene = readString();
          redrawAll = true;
          continue;
        case 52: 
          GameCanvas.resetInput(false);
          continue;
        case 53: 
          spawnObject(readShort() & 0xFFFF, 0);
          continue;
        // Name the overlay bitmap for the next scene load; "*" drops the current overlay and turns
        // it off.
        case 54: 
          if ((bmpName = readString()).equals("*"))
          {
            cMap = null;
            hasOverlay = false;
            continue;
          }
          redrawAll = true;
          hasOverlay = true;
          continue;
        case 55: 
          popupName = readString();
          continue;
        case 63: 
          // Extended opcodes: the next byte selects the command
          switch (ScriptRunner.currentOpcode = ((short)(scriptData[this.pc++] & 0xFF)))
          {
          // Name the menu sprite sheet for the next scene load.
          case 0: 
            menuName = readString();
            redrawAll = true;
            continue;
          // Set the coordinate mode. Mode 0 uses world pixels and map tiles; modes 1, 2 and 3
          // divide the screen into 8, 16 and 15 cells per side and centre the leftover pixels;
          // modes 4 to 6 keep map tiles with screen-relative offsets. Any non-zero mode turns
          // culling off. Example: mode 1 on a 180-pixel-wide screen gives 22-pixel cells and
          // offsetX (180 - 176) / 2 = 2.
          case 1: 
            this.cameraMode = ((byte)readByte());
            if (this.cameraMode != 0) {
              this.rangeMode = -1;
            }
            switch (this.cameraMode)
            {
            case 0: 
              this.tileW = ((short)tileWidth);
              this.tileH = ((short)tileHeight);
              this.offsetX = 0;
              this.offsetY = 0;
              break;
            case 1: 
              this.tileW = ((short)(screenWidth >> 3));
              this.tileH = ((short)(screenHeight >> 3));
              this.offsetX = ((short)(screenWidth - (this.tileW << 3) >> 1));
              this.offsetY = ((short)(screenHeight - (this.tileH << 3) >> 1));
              break;
            case 2: 
              this.tileW = ((short)(screenWidth >> 4));
              this.tileH = ((short)(screenHeight >> 4));
              this.offsetX = ((short)(screenWidth - (this.tileW << 4) >> 1));
              this.offsetY = ((short)(screenHeight - (this.tileH << 4) >> 1));
              break;
            case 3: 
              this.tileW = ((short)(screenWidth / 15));
              this.tileH = ((short)(screenHeight / 15));
              this.offsetX = ((short)(screenWidth - this.tileW * 15 >> 1));
              this.offsetY = ((short)(screenHeight - this.tileH * 15 >> 1));
              break;
            case 4: 
              this.tileW = ((short)tileWidth);
              this.tileH = ((short)tileHeight);
              this.offsetX = ((short)(screenWidth - tileWidth >> 1));
              this.offsetY = ((short)(-tileHeight >> 1));
              break;
            case 5: 
              this.tileW = ((short)tileWidth);
              this.tileH = ((short)tileHeight);
              this.offsetX = ((short)(screenWidth - tileWidth >> 1));
              this.offsetY = ((short)(screenHeight - tileHeight >> 1));
              break;
            case 6: 
              this.tileW = ((short)tileWidth);
              this.tileH = ((short)tileHeight);
              this.offsetX = ((short)(screenWidth - tileWidth >> 1));
              this.offsetY = ((short)(screenHeight - (tileHeight >> 1)));
              break;
            default: 
              break;
            }
            tileW = this.tileW;
            tileH = this.tileH;
            continue;
          // Store a 16-bit word at word index n of the save buffer; extended 3 reads it back with
          // a signed high byte.
          case 2: 
          {
            int value = readByte();
            int index = readByte() << 1;
            recordBuffer[(index++)] = ((byte)value);
            recordBuffer[index] = ((byte)(value >> 8));
            continue;
          }
          case 3: 
          {
            byte b = scriptData[this.pc++];
            int index = readByte() << 1;
            writeVar(b, (recordBuffer[index] & 0xFF) + (recordBuffer[(index + 1)] << 8));
            continue;
          }
          // Set the culling range in tiles; -1 turns culling off.
          case 4: 
            this.rangeMode = ((byte)readByte());
            continue;
          // Play a sound, creating the player on first use; -3 discards the player instead, and
          // nothing plays while sound is disabled.
          case 5: 
          {
            int sound;
            if ((sound = readByte()) == -3)
            {
              CGame.soundPlayer = null;
              continue;
            }
            if (CGame.soundEnabled)
            {
              if (CGame.soundPlayer == null) {
                CGame.createSoundPlayer();
              }
              CGame.soundPlayer.play(sound);
            }
            continue;
          }
          // Logical OR of a variable and an operand as 0 or 1, stored in both the variable and
          // flag; 7 is logical NOT and 8 logical AND.
          case 6: 
          {
            byte b = scriptData[this.pc++];
            this.flag = ((operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]) == 0) && (readValue(b) == 0) ? 0 : 1;
            writeVar(b, this.flag);
            continue;
          }
          case 7: 
          {
            byte b = scriptData[this.pc++];
            this.flag = readValue(b) == 0 ? 1 : 0;
            writeVar(b, this.flag);
            continue;
          }
          case 8: 
          {
            byte b = scriptData[this.pc++];
            this.flag = ((operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]) != 0) && (readValue(b) != 0) ? 1 : 0;
            writeVar(b, this.flag);
            continue;
          }
          // Random number from 0 to n - 1; masking the sign bit keeps the remainder from being
          // negative.
          case 9: 
            writeVar(scriptData[this.pc++], (random.nextInt() & 0x7FFFFFFF) % readByte());
            continue;
          case 11: 
          {
            // Load another scene script together with its graphics
            int scriptId = readByte();
            mapLoading = false;
            loading = true;
            // A loading map named by extended 187 sub-code 1 is loaded first; the loading flags
            // are saved around the TileMap constructor and restored after it.
            if (pendingMap != null)
            {
              music = null;
              boolean savedProgress = showProgress;
              boolean savedAnim = showLoadingAnim;
              boolean savedActive = loadingActive;
              music = new TileMap(pendingMap, true);
              showProgress = savedProgress;
              showLoadingAnim = savedAnim;
              loadingActive = savedActive;
              pendingMap = null;
            }
            setValue(0);
            setValue(5);
            // Everything below runs only if the script loads; either way this object's turn ends
            // here.
            if (loadScript(scriptId))
            {
              cacheKeys[7] = scriptId;
              setValue(20);
              objectCount = 0;
              (objects = new ScriptRunner[1])[0] = new ScriptRunner(0, (short)0);
              activeIds = null;
              layerBuffer = null;
              // The map is rebuilt only when its name or the text file has changed; otherwise the
              // loaded map is reloaded. The texts are reloaded along with a rebuilt map when any
              // exist.
              if (mapName != null)
              {
                int mapHash = mapName.hashCode();
                int textHash = textFileName.hashCode();
                if ((mapHash == cacheKeys[2]) && (textHash == cacheKeys[9]))
                {
                  tileMap.reload();
                }
                else
                {
                  tileMap = null;
                  tileMap = new TileMap(mapName, mapHash == cacheKeys[2]);
                  setValue(40);
                  if ((texts != null) && (texts.length > 0)) {
                    loadTexts(textFileName);
                  }
                  cacheKeys[2] = mapHash;
                  cacheKeys[9] = textHash;
                }
              }
              setValue(80);
              pendingScroll = true;
              // cacheKeys slots track what is loaded: 2 and 9 the map and text file, 5 and 6 the
              // overlay, 0 and 8 the backdrop, 1 the menu, 7 the script id. A resource is loaded
              // again only when its hash differs.
              if (hasOverlay)
              {
                int overlayHash = bmpName.hashCode();
                if ((overlayHash != cacheKeys[5]) || (-1 != cacheKeys[6])) {
                  cMap = Sprite.load("/" + bmpName + ".bmp");
                }
                cacheKeys[5] = overlayHash;
                cacheKeys[6] = -1;
                loadLayer(popupName, 1);
              }
              else
              {
                cMap = null;
                cacheKeys[5] = -1;
                cacheKeys[6] = -1;
              }
              setValue(85);
              int sceneHash = -1;
              int menuHash = -1;
              String layerName;
              if ((overlayName != null) && (!overlayName.equals("*"))) {
                layerName = overlayName;
              } else {
                layerName = nextScene;
              }
              // A null or "*" backdrop switches to the default-map mode, a 100 by 100 grid of
              // 16-pixel tiles with no map caches.
              if ((nextScene != null) && (!nextScene.equals("*")))
              {
                sceneHash = nextScene.hashCode();
                mapLoading = false;
              }
              else
              {
                mapLoading = true;
              }
              if (menuName != null) {
                menuHash = menuName.hashCode();
              }
              if (layerName != null) {
                layerName.hashCode();
              }
              int reloaded = 0;
              if ((sceneHash != cacheKeys[0]) || (-1 != cacheKeys[8]))
              {
                backdrop = null;
                if (!mapLoading) {
                  backdrop = Sprite.load("/" + nextScene + ".bmp");
                }
                cacheKeys[0] = sceneHash;
                cacheKeys[8] = -1;
                reloaded = 1;
              }
              setValue(90);
              if (!mapLoading)
              {
                if (loadLayer(layerName, 0)) {
                  drawAll();
                }
              }
              else
              {
                tileWidth = 16;
                tileHeight = 16;
                mapColumns = 100;
                mapRows = 100;
                levelWidth = 100;
                levelHeight = 100;
                drawAll();
              }
              // The menu sheet is loaded again when its name changed or the backdrop was reloaded.
              if ((menuName != null) && (!menuName.equals("*")))
              {
                if ((menuHash != cacheKeys[1]) || (reloaded != 0)) {
                  menuFrames = (menuSprite = Sprite.load("/" + menuName + ".bmp")).getFrameCount();
                }
              }
              else
              {
                menuFrames = 0;
              }
              cacheKeys[1] = menuHash;
              if ((backdrop != null) && (backdrop.getFrameCount() == 0)) {
                backdrop = null;
              }
              setValue(95);
              if (!mapLoading)
              {
                prepareMap();
              }
              else
              {
                layerCache = null;
                tileCache = null;
                layerBuffer = null;
              }
              setValue(97);
              // The table is rebuilt with only the root object, which starts the new script at
              // address 0 with culling off. Drawing stays off until a camera command sets moved
              // again.
              resetObjects();
              objects[0].rangeMode = -1;
              moved = false;
              dirty = false;
              initScreen();
              clearColor = 65535;
              setValue(100);
              if (music != null) {
                music = null;
              }
              nextScene = null;
              loading = false;
              showProgress = false;
              // Input is cleared, and delayed by 200 ms, after the load.
              GameCanvas.inputDelayUntil = System.currentTimeMillis() + 200L;
              GameCanvas.resetInput(false);
            }
            return false;
          }
          // Overlap test against every other live object. The scan starts after the last match and
          // wraps round, so repeated calls step through the overlapping objects; touching edges
          // count as overlap. flag and targetId report the first hit, or 0 and -1.
          case 12: 
          {
            int frameId;
            if ((frameId = readByte()) != -1) {
              setFrame((short)frameId);
            }
            this.flag = 0;
            this.targetId = -1;
            for (int i = 0; i < ScriptRunner.objectCount; i++)
            {
              this.scanIndex = ((short)(this.scanIndex + 1));
              if (this.scanIndex >= ScriptRunner.objectCount) {
                this.scanIndex = 0;
              }
              if ((ScriptRunner.objects[this.scanIndex] != null) && (ScriptRunner.objects[this.scanIndex] != this) && (!ScriptRunner.objects[this.scanIndex].removed) && (ScriptRunner.objects[this.scanIndex].boundLeft <= this.boundRight) && (ScriptRunner.objects[this.scanIndex].boundRight >= this.boundLeft) && (ScriptRunner.objects[this.scanIndex].boundTop <= this.boundBottom) && (ScriptRunner.objects[this.scanIndex].boundBottom >= this.boundTop))
              {
                this.flag = 1;
                this.targetId = this.scanIndex;
                break;
              }
            }
            continue;
          }
          // Append the source text to the target, adding "|" after it unless the source is exactly
          // "|".
          case 13: 
          {
            int target = readByte() - 2;
            int source = readByte() - 2;
            StringBuffer buffer = new StringBuffer(getText(target));
            String s;
            if (!(s = new String(getText(source))).equals("|")) {
              s = s + "|";
            }
            buffer.append(s);
            setText(target, buffer.toString());
            continue;
          }
          // Set the text style.
          case 14: 
            textStyle = ((byte)(operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]));
            continue;
          // Point the camera at the object, 12 pixels above its position. In follow modes 1 and 5,
          // a move past the jump threshold forces a full redraw, and the first call after a scene
          // load snaps the scroll straight to the target. Sets moved, which lets objects draw.
          case 15: 
            targetX = (this.posX << 7);
            targetY = (this.posY - 12 << 7);
            updateCamera();
            if ((followMode == 1) || (followMode == 5))
            {
              if ((Math.abs(cameraPosX - targetX) > jumpThresholdX << 7) || (Math.abs(cameraPosY - targetY) > jumpThresholdY << 7) || (redrawAll)) {
                redrawAll = true;
              }
              if (pendingScroll)
              {
                scrollLeft = (targetX - cameraOffsetX >> 7);
                scrollTop = (targetY - cameraOffsetY >> 7);
                sceneChanged = true;
                pendingScroll = false;
              }
              cameraPosX = targetX;
              cameraPosY = targetY;
            }
            moved = true;
            continue;
          // Name the map for the next scene load.
          case 16: 
            mapName = readString();
            continue;
          // Text width and height in script units.
          case 17: 
          {
            int textId = readByte() - 2;
            byte bx = scriptData[this.pc++];
            byte by = scriptData[this.pc++];
            writeVar(bx, fromFixedX(textWidth(textId) << 7));
            writeVar(by, fromFixedY(textHeight(textId) << 7));
            continue;
          }
          // Absolute branch if flag equals the operand; 19 branches if it differs.
          case 18: 
          {
            int value = readByte();
            int target = readShort() & 0xFFFF;
            if (this.flag == value)
            {
              this.pc = target;
              this.returnPc = this.pc;
            }
            continue;
          }
          case 19: 
          {
            int value = readByte();
            int target = readShort() & 0xFFFF;
            if (this.flag != value)
            {
              this.pc = target;
              this.returnPc = this.pc;
            }
            continue;
          }
          // Lookup switch: count pairs of (value, offset) follow, with offsets relative to the
          // table start. A match jumps there, and no match continues after the table. With count
          // 2, a match on the second pair reads its offset at table + 6.
          case 20: 
          {
            int value = readByte();
            int count = readShort();
            int base = this.pc;
            for (int i = 0; i < count; i++)
            {
              if (value == readShort())
              {
                this.pc = (base + readShort());
                this.returnPc = this.pc;
                break;
              }
              this.pc += 2;
            }
            continue;
          }
          // Assign a 32-bit value.
          case 21: 
            writeVar(scriptData[this.pc++], readInt());
            continue;
          // Relative jump by a signed 16-bit offset counted from the offset's high byte.
          case 22: 
          {
            int offset = (scriptData[this.pc++] & 0xFF) | scriptData[this.pc] << 8;
            this.pc += offset;
            this.returnPc = this.pc;
            continue;
          }
          // Quit: stop the game loop and end the object.
          case 24: 
            changeState(0);
            CGame.running = false;
            return true;
          // Mark the target for removal; updateObjects clears its slot when it next reaches it.
          case 27: 
            if ((this.targetId >= 0) && (this.targetId < ScriptRunner.objectCount) && (ScriptRunner.objects[this.targetId] != null)) {
              ScriptRunner.objects[this.targetId].removed = true;
            }
            continue;
          // Own position in script units.
          case 28: 
            writeVar(scriptData[this.pc++], fromFixedX(this.posFixedX));
            continue;
          case 29: 
            writeVar(scriptData[this.pc++], fromFixedY(this.posFixedY));
            continue;
          // Set the follow mode tested by extended 15.
          case 30: 
            followMode = scriptData[this.pc++];
            continue;
          // Draw text type 4 with an extra parameter.
          case 31: 
          {
            int textId = readByte() - 2;
            int param = readByte();
            drawSprite(4, readByte(), readByte(), textId, param);
            continue;
          }
          // Draw type 5, with two values packed as low | next << 4 in place of a text id.
          case 32: 
          {
            int param = readByte();
            int packed = readByte() | readByte() << 4;
            drawSprite(5, readByte(), readByte(), packed, param);
            continue;
          }
          // Own tile column, into a variable and flag.
          case 33: 
            writeVar(scriptData[this.pc++], this.flag = this.tileX);
            continue;
          case 35: 
            GameCanvas.setState((byte)readByte());
            continue;
          case 36: 
            writeVar(scriptData[this.pc++], this.targetId);
            continue;
          // Save and load; flag reports success.
          case 38: 
            this.flag = (saveRecords() ? 1 : 0);
            continue;
          case 39: 
            this.flag = (loadRecords() ? 1 : 0);
            continue;
          // Sound switch: 0 stops the current sound and disables sound, any other value enables
          // it.
          case 41: 
            if (readByte() == 0)
            {
              if (CGame.soundPlayer != null) {
                CGame.soundPlayer.stop();
              }
              CGame.soundEnabled = false;
              continue;
            }
            CGame.soundEnabled = true;
            continue;
          case 42: 
            if (readByte() == 0)
            {
              CGame.vibrationEnabled = false;
              continue;
            }
            CGame.vibrationEnabled = true;
            continue;
          // Vibrate for a duration, ignoring the first operand; flag is 1 only when vibration is
          // possible and enabled and the call succeeds.
          case 43: 
          {
            readByte();
            int duration = readShort();
            if ((CGame.canVibrate) && (CGame.vibrationEnabled) && (Display.getDisplay(CGame.midlet).vibrate(duration)))
            {
              this.flag = 1;
              continue;
            }
            this.flag = 0;
            continue;
          }
          // First and last visible tile rows with a one-row margin: scroll 40, screen height 208
          // and 16-pixel tiles give 1 and 16. Extended 47 does the same for columns.
          case 46: 
          {
            byte first = scriptData[this.pc++];
            byte last = scriptData[this.pc++];
            writeVar(first, scrollTop / tileHeight - 1);
            writeVar(last, (scrollTop + screenHeight) / tileHeight + 1);
            continue;
          }
          case 47: 
          {
            byte first = scriptData[this.pc++];
            byte last = scriptData[this.pc++];
            writeVar(first, scrollLeft / tileWidth - 1);
            writeVar(last, (scrollLeft + screenWidth) / tileWidth + 1);
            continue;
          }
          case 49: 
            scriptParameter = readByte();
            continue;
          case 50: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 0: 
              textFirstIndex = (readByte() - 2);
              textCount = readByte();
              continue;
            default: 
              continue;
            }
          case 52: 
          {
            byte b = scriptData[this.pc++];
            int textId = readByte() - 2;
            int index = readByte();
            if ((textLength(textId) > index) && (index >= 0))
            {
              writeVar(b, textData[(textOffsets[textId] + index)]);
              continue;
            }
            writeVar(b, 0);
            continue;
          }
          case 53: 
          {
            char c = (char)readByte();
            setTextChar(readByte() - 2, readByte(), c);
            continue;
          }
          case 54: 
          {
            int key = readByte();
            this.returnPc = (readShort() & 0xFFFF);
            if (key < 0)
            {
              if (GameCanvas.keyPressed[(-key)] == 0) {
                pushCall(this.selfId);
              }
              continue;
            }
            if (GameCanvas.keyPressed[key] != 0)
            {
              pushCall(this.selfId);
              GameCanvas.keyPressed[key] = 0;
            }
            continue;
          }
          // Scroll limits in fixed point from a tile count and margin: 10 tiles of 16 pixels and a
          // margin of 8 give (160 + 8) << 7.
          case 57: 
            minScrollX = (readByte() * tileWidth + marginX << 7);
            continue;
          case 58: 
            maxScrollX = (readByte() * tileWidth - marginX << 7);
            continue;
          case 60: 
            maxScrollY = (readByte() * tileHeight - marginY << 7);
            continue;
          // Jump the camera to a tile, stopping any camera motion and forcing a background
          // refresh; sub-command 178 uses a shift of 1 instead of 7 for the target.
          case 62: 
          case 178: 
          {
            int tx = readByte();
            int ty = readByte();
            int shift = 7;
            if (ScriptRunner.currentOpcode == 178) {
              shift = 1;
            }
            targetX = (tx * tileWidth << shift);
            targetY = (ty * tileHeight << shift);
            updateCamera();
            cameraPosX = targetX;
            cameraPosY = targetY;
            cameraSpeedX = 0;
            cameraSpeedY = 0;
            scrollLeft = (cameraPosX - cameraOffsetX >> 7);
            scrollTop = (cameraPosY - cameraOffsetY >> 7);
            moved = true;
            sceneChanged = true;
            continue;
          }
          // Overlap test against hitId only, by default the object that spawned this one; sets
          // flag and targetId like extended 12.
          case 65: 
          {
            int frameId;
            if ((frameId = readByte()) != -1) {
              setFrame((short)frameId);
            }
            this.flag = 0;
            this.targetId = -1;
            if ((this.hitId >= 0) && (this.hitId < ScriptRunner.objects.length) && (ScriptRunner.objects[this.hitId] != null) && (!ScriptRunner.objects[this.hitId].removed) && (ScriptRunner.objects[this.hitId].boundLeft <= this.boundRight) && (ScriptRunner.objects[this.hitId].boundRight >= this.boundLeft) && (ScriptRunner.objects[this.hitId].boundTop <= this.boundBottom) && (ScriptRunner.objects[this.hitId].boundBottom >= this.boundTop))
            {
              this.flag = 1;
              this.targetId = this.hitId;
            }
            continue;
          }
          // Read a 32-bit little-endian entry from a scriptData table, with the index scaled by 4.
          case 66: 
          {
            byte b = scriptData[this.pc++];
            int table = readShort() & 0xFFFF;
            int index = readByte() << 2;
            writeVar(b, (scriptData[(table + index)] & 0xFF) + ((scriptData[(table + index + 1)] & 0xFF) << 8) + ((scriptData[(table + index + 2)] & 0xFF) << 16) + (scriptData[(table + index + 3)] << 24));
            continue;
          }
          // Bitwise AND; extended 166 is XOR. Both store the result in the variable and in flag.
          case 68: 
          {
            byte b = scriptData[this.pc++];
            this.flag = readValue(b) & (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
            writeVar(b, this.flag);
            continue;
          }
          // Set hitId from a variable.
          case 71: 
            this.hitId = ((short)readValue(scriptData[this.pc++]));
            continue;
          // Add to pauseTimer, which forces a re-sort this frame.
          case 73: 
            ScriptRunner.pauseTimer += scriptData[this.pc++] & 0xFF;
            continue;
          // Copy the result of the last visibility test into flag.
          case 75: 
            this.flag = this.visible;
            continue;
          // Absolute value.
          case 76: 
          {
            byte b = scriptData[this.pc++];
            writeVar(b, Math.abs(readValue(b)));
            continue;
          }
          // Make a text one character long (character code 124), terminating it when the slot has
          // room, and invalidate its cached entry.
          case 79: 
          {
            int textId = readByte() - 2;
            int pos = textOffsets[textId];
            textData[pos] = 124;
            pos++;
            if (pos < textOffsets[(textId + 1)]) {
              textData[pos] = 0;
            }
            textCache[textId] = -1;
            continue;
          }
          // Copy the source text into the target up to a 0 byte or the end of the source slot,
          // terminate it when the target has room, and invalidate the target's cached entry.
          case 80: 
          {
            int target = readByte() - 2;
            int source = readByte() - 2;
            short end = textOffsets[(source + 1)];
            int dest = textOffsets[target];
            for (int i = textOffsets[source]; (i < end) && (textData[i] != 0); i++)
            {
              textData[dest] = textData[i];
              dest++;
            }
            if (dest < textOffsets[(target + 1)]) {
              textData[dest] = 0;
            }
            textCache[target] = -1;
            continue;
          }
          // Call when a key's held state matches, like extended 47 but through pushCall.
          case 82: 
          {
            int key = readByte();
            this.returnPc = (readShort() & 0xFFFF);
            int state = 1;
            if (key < 0)
            {
              state = 0;
              key = -key;
            }
            if (GameCanvas.keyHeld[key] == state) {
              pushCall(this.selfId);
            }
            continue;
          }
          // Text width in script units.
          case 83: 
            writeVar(scriptData[this.pc++], fromFixedX(textWidth(readByte() - 2) << 7));
            continue;
          // Current key state into flag and a variable.
          case 84: 
            this.flag = GameCanvas.keyState;
            writeVar(scriptData[this.pc++], this.flag);
            continue;
          // Set the draw layer, kept in the upper 16 bits of depth.
          case 86: 
            this.depth = (readByte() << 16);
            continue;
          case 87: 
          {
            byte bw = scriptData[this.pc++];
            byte bh = scriptData[this.pc++];
            writeVar(bw, levelWidth);
            writeVar(bh, levelHeight);
            continue;
          }
          // Write a tile into the map; cells outside the map are ignored. For screen-grid objects
          // the cell is shifted by the scroll measured in half cells, rounded up: a scroll of 24
          // with 16-pixel cells is 3 halves, which adds 1 + 1 = 2 cells.
          case 88: 
          {
            int cx = readByte();
            int cy = readByte();
            int tile = readByte();
            if (this.cameraMode != 0)
            {
              int columns = (scrollLeft + this.offsetX << 1) / tileW;
              cx += columns >> 1;
              if ((columns & 0x1) == 1) {
                cx++;
              }
              int rows = (scrollTop + this.offsetY << 1) / tileH;
              cy += rows >> 1;
              if ((rows & 0x1) == 1) {
                cy++;
              }
            }
            int cell;
            if (((cell = cx + cy * mapColumns) < mapCellCount) && (cell >= 0)) {
              mapTiles[cell] = ((byte)tile);
            }
            continue;
          }
          // Target position in script units. The destination byte is consumed before the lookup,
          // so a missing target skips the write without upsetting pc.
          case 89: 
            try
            {
              writeVar(scriptData[this.pc++], fromFixedX(ScriptRunner.objects[this.targetId].posFixedX));
              continue;
            }
            catch (Exception e)
            {
              continue;
            }
          case 90: 
            try
            {
              writeVar(scriptData[this.pc++], fromFixedY(ScriptRunner.objects[this.targetId].posFixedY));
              continue;
            }
            catch (Exception e)
            {
              continue;
            }
          // Slot index of the object taking this turn, as passed in by updateObjects.
          case 91: 
            writeVar(scriptData[this.pc++], objectId);
            continue;
          case 95: 
          {
            byte bw = scriptData[this.pc++];
            byte bh = scriptData[this.pc++];
            writeVar(bw, screenWidth);
            writeVar(bh, screenHeight);
            continue;
          }
          // Consume and ignore one operand.
          case 96: 
            readByte();
            continue;
          // Remainder; a zero divisor leaves the variable unchanged.
          case 97: 
          {
            byte b = scriptData[this.pc++];
            int divisor;
            if ((divisor = readByte()) != 0) {
              writeVar(b, readValue(b) % divisor);
            }
            continue;
          }
          // Only overwrites currentOpcode with the next byte.
          case 100: 
            ScriptRunner.currentOpcode = ((short)(scriptData[this.pc++] & 0xFF));
            continue;
          // Set a handler address; extended 114 sets the first or the second according to its
          // first operand.
          case 113: 
            mainHandler = (readShort() & 0xFFFF);
            continue;
          case 114: 
            if (readByte() == 0)
            {
              firstHandler = (readShort() & 0xFFFF);
              continue;
            }
            secondHandler = (readShort() & 0xFFFF);
            continue;
          // Set the animation offset directly.
          case 118: 
            this.animCounter = ((short)readByte());
            continue;
          case 120: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            // Milliseconds since GameCanvas.startTime, masked to a non-negative int.
            case 0: 
              this.flag = ((int)(System.currentTimeMillis() - GameCanvas.startTime & 0x7FFFFFFFL));
              continue;
            case 1: 
            {
              // Minutes elapsed since the start of the given year
              int year;
              // Years before 1970 give 0.
              if ((year = readByte()) < 1970)
              {
                this.flag = 0;
                continue;
              }
              int years;
              // Leap years are counted with integer divisions of the years since 1970. The whole
              // years are subtracted from the epoch seconds, and the rest is turned into minutes.
              long leapYears = (years = year - 1970) / 4 - (years + 65) / 127 + years / 400;
              this.flag = ((int)((System.currentTimeMillis() / 1000L - (leapYears * 86400L * 366L + (years - leapYears) * 86400L * 365L)) / 60L));
              continue;
            }
            default: 
              continue;
            }
          case 123: 
            runMovement();
            continue;
          // Load a text file and keep its name for the scene-load cache check.
          case 124: 
            loadTexts(textFileName = readString());
            continue;
          case 131: 
            writeVar(scriptData[this.pc++], this.hitId);
            continue;
          // Image slots: 134 allocates n empty slots, 135 drops them all.
          case 134: 
            images = new BitmapImage[readByte()];
            continue;
          case 135: 
            images = null;
            continue;
          // Load an image into the current slot from a path (sub-code 0) or from a text's content
          // (1), prefixed with "/"; other sub-codes do nothing.
          case 136: 
          {
            int slot = imageSlot;
            String s = "";
            switch (ScriptRunner.currentOpcode = ((short)(scriptData[this.pc++] & 0xFF)))
            {
            case 0: 
              s = "/" + readString();
              break;
            case 1: 
              break;
            default: 
              continue;
            }
            if (ScriptRunner.currentOpcode == 1)
            {
              int textId = readByte() - 2;
              s = "/" + getText(textId);
            }
            images[slot] = null;
            images[slot] = BitmapImage.loadImage(s);
            continue;
          }
          // Empty the current slot; sub-code 137 is the only one acted on.
          case 137: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 137: 
              images[imageSlot] = null;
              continue;
            default: 
              continue;
            }
          // Draw the current slot's image aligned to the position, moving the position to the
          // top-left corner only for the visibility test, as drawRect does.
          case 138: 
          {
            int slot = imageSlot;
            int alignX = readByte();
            int alignY = readByte();
            if (images[slot] != null)
            {
              short savedX = this.posX;
              short savedY = this.posY;
              int width = images[slot].width;
              int height = images[slot].height;
              if (alignX == 1) {
                this.posX -= width >> 1;
              } else if (alignX == 2) {
                this.posX -= width;
              }
              if (alignY == 1) {
                this.posY -= height >> 1;
              } else if (alignY == 2) {
                this.posY -= height;
              }
              this.boundLeft = this.posX;
              this.boundTop = this.posY;
              this.boundRight = ((short)(this.boundLeft + width));
              this.boundBottom = ((short)(this.boundTop + height));
              boolean onScreen = isOnScreen();
              this.posX = savedX;
              this.posY = savedY;
              if (onScreen)
              {
                drawImage(this.cameraMode != 0, slot, this.screenX, this.screenY);
                dirty = true;
              }
            }
            continue;
          }
          // Select the image slot used by extended 136 to 138 and 151.
          case 139: 
            imageSlot = readByte();
            continue;
          // Lay out text with a width given in tiles; flag receives layoutText's result.
          case 147: 
            this.flag = layoutText(readByte(), readByte() - 2, readByte() - 2, readByte() * this.tileW);
            continue;
          // Size of the current image, or 0 by 0 when the slot is empty.
          case 151: 
          {
            byte bw = scriptData[this.pc++];
            byte bh = scriptData[this.pc++];
            if (images[imageSlot] != null)
            {
              writeVar(bw, images[imageSlot].width);
              writeVar(bh, images[imageSlot].height);
              continue;
            }
            writeVar(bw, 0);
            writeVar(bh, 0);
            continue;
          }
          // Set custom bounds relative to the position in script units; ignored unless right >=
          // left and bottom >= top.
          case 154: 
          {
            int left = toFixedX(readByte()) >> 7;
            int top = toFixedY(readByte()) >> 7;
            int right = toFixedX(readByte()) >> 7;
            int bottom = toFixedY(readByte()) >> 7;
            if ((right >= left) && (bottom >= top))
            {
              this.boundLeft = ((short)(this.posX + left));
              this.boundTop = ((short)(this.posY + top));
              this.boundRight = ((short)(this.posX + right));
              this.boundBottom = ((short)(this.posY + bottom));
            }
            continue;
          }
          // Clear flag.
          case 165: 
            this.flag = 0;
            continue;
          case 166: 
          {
            byte b = scriptData[this.pc++];
            this.flag = readValue(b) ^ (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
            writeVar(b, this.flag);
            continue;
          }
          // Bit test: flag becomes the masked value, so bit 3 of 12 gives 8, not 1.
          case 167: 
            this.flag = readValue(scriptData[this.pc++]) & 1 << (operandMode != 0 ? readValue(scriptData[this.pc++]) : (int)scriptData[this.pc++]);
            continue;
          // Clear bit n when value is 0; otherwise OR in value << n, so value 1 sets the bit.
          case 168: 
          {
            byte b = scriptData[this.pc++];
            int bit = readByte();
            int value;
            if ((value = readByte()) == 0) {
              this.flag = readValue(b) & ~(1 << bit);
            } else {
              this.flag = readValue(b) | value << bit;
            }
            writeVar(b, this.flag);
            continue;
          }
          // Script units to pixels: 32 units with 16-pixel tiles give 8. Extended 171 does the
          // same for height.
          case 170: 
            writeVar(scriptData[this.pc++], readByte() * this.tileW >> 6);
            continue;
          case 171: 
            writeVar(scriptData[this.pc++], readByte() * this.tileH >> 6);
            continue;
          // Volume step: passes +1 to changeVolume for operand 0 or 1 and -1 for any other value.
          case 172: 
          {
            int step;
            if ((step = readByte()) == 0) {
              step = 1;
            }
            if (step != 1) {
              step = -1;
            }
            if (CGame.soundPlayer == null) {
              CGame.createSoundPlayer();
            }
            SoundPlayer.changeVolume(step);
            continue;
          }
          // Last key code into flag.
          case 175: 
            this.flag = GameCanvas.lastKeyCode;
            continue;
          // Draw a type 13 box sized in script units and aligned like drawRect.
          case 176: 
            drawRect((short)13, (short)(toFixedX(readShort()) >> 7), (short)(toFixedY(readShort()) >> 7), (short)readShort(), (short)readShort());
            continue;
          // Text length into a variable.
          case 177: 
            writeVar(scriptData[this.pc++], textLength(readByte() - 2));
            continue;
          // Loading display setup. Sub-code 0 enables the progress bar. Sub-code 1 enables the
          // animation, names a map for the next scene load, and sets its style, colour, speed and
          // flag; it is placed at this object when on screen, otherwise at the screen centre.
          case 187: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 0: 
              showProgress = true;
              continue;
            case 1: 
              showLoadingAnim = true;
              pendingMap = readString();
              loaderStyle = readByte();
              loaderColor = readByte();
              loaderSpeed = readByte();
              loaderFlag = (readByte() != 0);
              if (isOnScreen())
              {
                loaderX = this.screenX;
                loaderY = this.screenY;
                continue;
              }
              loaderX = (screenWidth >> 1);
              loaderY = (screenHeight >> 1);
              continue;
            default: 
              continue;
            }
          // Skip one operand byte; extended 189 and 195 do the same.
          case 188: 
            this.pc++;
            continue;
          case 189: 
            this.pc++;
            continue;
          // Settings and environment queries. Sub-code 0 parses setting 9 once per object, caching
          // 0 for empty or non-numeric text.
          case 194: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 0: 
              if (this.cachedValue == -1)
              {
                String s;
                if ((s = getSetting(9)).length() == 0) {
                  this.cachedValue = 0;
                } else {
                  try
                  {
                    this.cachedValue = Integer.parseInt(s);
                  }
                  catch (Exception e)
                  {
                    this.cachedValue = 0;
                  }
                }
              }
              this.flag = this.cachedValue;
              continue;
            // flag is 1 when setting 10 is "t".
            case 1: 
              this.flag = 0;
              if (getSetting(10).equals("t")) {
                this.flag = 1;
              }
              continue;
            // When the check fails, setting 12 is shown as a message and the turn ends.
            case 6: 
              if (!verify(readByte(), readByte() - 2))
              {
                showMessage(getSetting(12));
                return false;
              }
              continue;
            // flag reports whether a resource exists; a leading "/" is added if missing.
            case 7: 
            {
              String s;
              if (!(s = readString()).startsWith("/")) {
                s = "/" + s;
              }
              this.flag = 1;
              if (CGame.midlet.getClass().getResourceAsStream(s) == null) {
                this.flag = 0;
              }
              continue;
            }
            // flag is 1 when setting 1 holds no positive time, or when the current time is before
            // it and the game is not registered.
            case 8: 
            {
              long expiry;
              if ((expiry = Long.parseLong(getSetting(1))) > 0L)
              {
                this.flag = (new Date().getTime() < expiry ? 1 : 0);
                if (registered) {
                  this.flag = 0;
                }
                continue;
              }
              this.flag = 1;
              continue;
            }
            // Request focus on this object (9) or release it (10); either ends the turn.
            case 9: 
              focusRequested = true;
              focusObject = this.selfId;
              return false;
            case 10: 
              focusReleased = true;
              focusObject = -1;
              return false;
            default: 
              continue;
            }
          case 195: 
            this.pc++;
            continue;
          // Request sequence: sub-code 0 stores a code and a value. Sub-codes 2, 4, 5 and 6 run
          // the steps, calling failRequest and ending the turn on failure; 6 ends the turn in any
          // case. Sub-codes 3 and 7 read the result and the status.
          case 196: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 0: 
            {
              int code = readByte();
              int value = readByte();
              requestCode = code;
              requestValue = value;
              continue;
            }
            case 1: 
              readByte();
              readByte();
              readByte();
              continue;
            case 2: 
              if (!startRequest())
              {
                failRequest();
                return false;
              }
              continue;
            case 3: 
              writeVar(scriptData[this.pc++], requestResult());
              continue;
            case 4: 
              if (!sendRequest(readByte() - 2, readByte()))
              {
                failRequest();
                return false;
              }
              continue;
            case 5: 
              if (!checkRequest(readByte(), readByte() - 2))
              {
                failRequest();
                return false;
              }
              continue;
            case 6: 
              changeState(3);
              if (!finishRequest(readByte()))
              {
                failRequest();
                return false;
              }
              return false;
            case 7: 
              writeVar(scriptData[this.pc++], requestStatus);
              continue;
            default: 
              continue;
            }
          // Set the clear colour from a 32-bit value.
          case 229: 
            clearColor = readInt();
            continue;
          // Reload the map, first building it from mapName if none exists.
          case 230: 
            if (tileMap == null) {
              tileMap = new TileMap(mapName, false);
            }
            tileMap.reload();
            continue;
          // flag is 1 when the device can vibrate.
          case 235: 
            this.flag = 1;
            if (!CGame.canVibrate) {
              this.flag = 0;
            }
            continue;
          // Animation offset into a variable and flag.
          case 238: 
            writeVar(readByte(), this.animCounter);
            this.flag = this.animCounter;
            continue;
          // Fill a text from the /gmg resource when present (an enable line, then the text),
          // otherwise from settings 4, 10 and 12. flag is 1 only when enabled and the text is
          // neither empty nor "Null".
          case 239: 
          {
            int textId = readByte() - 2;
            InputStream resourceAsStream;
            boolean enabled;
            String s;
            if ((resourceAsStream = getClass().getResourceAsStream("/gmg")) == null)
            {
              enabled = (getSetting(4).equals("t")) && (getSetting(10).equals("t"));
              s = getSetting(12);
            }
            else
            {
              enabled = readLine(resourceAsStream).equals("t");
              s = readLine(resourceAsStream);
            }
            this.flag = 0;
            if ((enabled) && (!s.equals("Null")) && (s.length() != 0))
            {
              setText(textId, s);
              this.flag = 1;
            }
            if (resourceAsStream != null) {
              resourceAsStream.close();
            }
            continue;
          }
          // Sub-code 126 switches state and shows a text as a message, ending the turn.
          case 240: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 126: 
              changeState(2);
              showMessage(getText(readByte() - 2));
              return false;
            default: 
              continue;
            }
          // Draw a type 15 box of the given script-unit size at the position, with the same
          // 1-pixel minimum as opcode 33.
          case 251: 
          {
            int rawW = readShort();
            int scaled;
            int w = ((scaled = toFixedX(rawW) >> 7) == 0) && (rawW > 0) ? 1 : scaled;
            int rawH = readShort();
            drawRect((short)15, (short)w, (short)(((scaled = toFixedY(rawH) >> 7) == 0) && (rawH > 0) ? 1 : scaled), (short)0, (short)0);
            continue;
          }
          // Debug output: sub-code 2 prints a string, 3 prints the object id and a value.
          case 255: 
            switch (scriptData[this.pc++] & 0xFF)
            {
            case 2: 
              System.err.println(readString());
              continue;
            case 3: 
            {
              int value = readByte();
              System.err.println("ObjID: " + this.selfId + "   Break " + value);
              continue;
            }
            default: 
              continue;
            }
          default: 
            continue;
          }
        // Unknown opcodes read no operands, so execution continues at the next byte.
        default: 
          continue;
        }
      }
    }
    catch (Exception e)
    {
      // The report gives pc and opcode in hex; clearing CGame.running makes updateObjects return.
      System.err.println("Crashed at " + Integer.toHexString(this.pc) + "\nObjID: " + this.selfId + "  - Last Command executed: " + Integer.toHexString(ScriptRunner.currentOpcode));
      e.printStackTrace();
      CGame.running = false;
    }
    return true;
  }
}
