/*
 * Runs a Java ME game screen whose state lives in static fields shared by loading, level parsing,
 * drawing and input handling. updatePhase performs one load or teardown step per call, chosen by
 * phase. loadLevel decodes the packed level stream into game objects, adds them to the actor lists
 * and per-kind arrays, optionally restores saved objects, initialises every actor, builds the grid
 * and places the camera. The draw routines rebuild the back buffer only when frameCounter is
 * nonzero and copy it to the screen every frame. The update routines count frames in waitFrames and
 * react once keyState is nonzero; setting frameCounter to -1 forces the next full redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

public static final int dataLength = GameCanvas.emptyBytes.length;
/**
 * Half of the 240-pixel width that the drawing code uses; 120 is the x at which text is centred.
 */
public static int centerX = 120;
public static int redrawFlags;
/**
 * A nonzero value makes the draw routines rebuild the back buffer; showMoonIntro sets it back to 0
 * after drawing, and -1 is written to request a redraw.
 */
public static int frameCounter;
public static Sprite[] sprites;
public static Sprite textRenderer;
public static Sprite secondFont;
public static int loadedScreen;
public static String versionString = "x.x.x";
public static GameCanvas instance;
public static int lastState = -1;
public static boolean exitRequested = false;
public static int frameDelta = 0;
private static long lastFrameTime = 0L;
public static Image backBuffer;
public static Graphics screenGraphics;
public static Graphics bufferGraphics;
public static int animTick;
/**
 * Chooses which step updatePhase performs; values outside 0 to 6 do nothing.
 */
public static int phase;
public static int currentScreen;
/**
 * Handed to loadKeyCodes together with 1 when the menu moves on from the moon menu.
 */
public static int[] mainMenu = { 60, 1, 0x20002, 77, 61, 3, 59, 15, 4, 5, 60, 54 }; 
public static int[] optionsMenu = { 3, 7, 11, 14, 53, 54 }; 
public static int[] pauseMenu = { 60, 30, 40, 7, 15, 0, 5, 53, 54 };
public static int[] skillMenu;
public static byte[] extraLines;
public static int[] screenStack;
public static int[] cursorStack;
/**
 * Phase 6 calls popState while this is zero or more, so popState must bring it below zero for that
 * loop to end.
 */
public static int stackTop;
public static boolean hasSave;
public static boolean finished;
public static int cursor;
public static int confirmNo;
public static boolean dirty;
public static int loadingProgress;
public static byte[] stageData;
public static byte[] groupLengths;
/**
 * This and the other per-level caches below are set to null by clearCaches so that the next level
 * starts from empty.
 */
public static byte[] mapData;
public static int[] entryStepCounters;
public static byte[] entryTypes;
public static byte[] entryFlags;
public static int[] entryLastPc;
public static int[] entryNextPc;
public static int[] entryEndPc;
public static int[] entryStepX;
public static int[] entryStepY;
public static GameObject actorList[];
public static int currentEntryBase;
public static boolean scriptSeen;
public static long timer;
public static GameObject cameraFocus;
public static byte cameraMode;
public static int cameraOffsetX;
public static int cameraOffsetY;
public static int boundsTop;
public static int gridY;
public static int skillLevel;
public static int flashCount;
public static int languageOffset;
public static int frameIndex;
public static int gameMode;
public static int lastPick;
/**
 * Used as a frame counter by updateRestart and updateMoonMenu; setStage and the moon menu reset it
 * to 0.
 */
public static int waitFrames;
public static int levelIndex;
public static int stage;
public static GameObject activeStage;
public static int bgColor;
public static int animIndex;
public static int animStep2;
public static int animTimer;
/**
 * Indexed by levelIndex; when the player start entry is read, values 0, 1 and 2 choose how it is
 * set up, and only 2 creates a companion.
 */
public static final int levelTypes[];
/**
 * Packed entry stream read by loadLevel from start to end; each entry begins with a length byte
 * followed by 16-bit little-endian words.
 */
public static byte[] compressedLevel;
public static int mapWidth;
public static int mapHeight;
/**
 * Number of 22-tile segments that wrapped copies are shifted back by; -1 after clearCaches.
 */
public static int tileShift;
public static boolean needRedraw;
/**
 * cameraPx, cameraPy and savedDir are put back onto the player when needRedraw is set during
 * loadLevel.
 */
public static int cameraPx;
public static int cameraPy;
public static int savedDir;
/**
 * Makes loadLevel rebuild objects from extraData and call restoreState; loadLevel clears it again
 * once the grid is built.
 */
public static boolean needReload;
public static boolean needSave;
public static int highlightIndex;
/**
 * Counted up while loading: one for each type 3 entry, plus params[18] of each type 7 object.
 */
public static int pendingCount;
/**
 * Highest row seen so far; baseRow copies it before parsing so rows in an added pass follow on
 * from earlier ones.
 */
public static int maxRow;
public static int baseRow;
/**
 * Chooses the text blob shown by showMoonIntro; 64 also adds a title and moves the text.
 */
public static int stateId;
/**
 * When set, the moon menu shows blob 357 instead of the image, header and blob 72.
 */
public static boolean exitFlag;
public static GameObject enemyObjects[];
public static GameObject bulletObjects[];
public static GameObject doors[];
public static GameObject bossObjects[];
public static GameObject doorObjects[];
public static GameObject itemObjects[];
public static GameObject bulletSprites[];
public static GameObject triggerObjects[];
public static GameObject bridgeObjects[];
public static GameObject coinObjects[];
public static GameObject bossEntity;
public static GameObject doorObject;
public static GameObject exitObject;
/**
 * loadLevel scans slots 0 to 705 of this array and calls init on every non-null entry.
 */
public static GameObject allActors[];
public static short cellItems[];
public static short cellStart[];
/**
 * Objects serialised by saveCheckpoint; loadLevel passes them to loadObjects when needReload is set.
 */
public static byte extraData[];
public static byte savedLevel;
/**
 * Nonzero when a key is down; the update routines act only after their frame delay has passed.
 */
public static int keyState;
public static short retryCount;

/**
 * Each call performs only the step chosen by phase, so the caller must move phase on. Phase 0 runs
 * the screen manager, 1 clears sprites, 2 does nothing, 3 drops level caches and tile lists, 4
 * loads a resource table, 5 builds sprite 42 from resource 0, and 6 frees memory, unwinds states
 * and sets finished.
 */
private static void updatePhase() {
      switch(phase)
      {
      default:
          return;

      case 1:
          clearSprites();
          return;

      case 0:
          Sprite.ScreenManager();
          return;

      case 2:
          return;

      case 3:
          clearCaches();
          clearTiles();
          return;

      case 4:
          loadResourceTable("/d2", true);
          return;

      case 5:
          loadingProgress++;
          sprites[42] = new Sprite();
          sprites[42].load(loadResource(0), 0);
          // The region is set and the sprite built only when isSpriteEnabled reports slot 42 as
          // active; otherwise the sprite stays loaded but not built.
          if(isSpriteEnabled(42))
          {
              sprites[42].setRegion(0, 0, -1, -1);
              sprites[42].build();
          }
          resetResources();
          return;

      case 6:
          collectGarbage();
          while(stackTop >= 0) 
              popState();
          finished = true;
          break;
      }
}

/**
 * Drops the references to all per-level buffers and marks the map size and tileShift as -1 so that
 * no level is loaded.
 */
private static void clearCaches() {
      entryTypes = null;
      entryFlags = null;
      mapData = null;
      entryStepCounters = null;
      entryStepX = null;
      entryStepY = null;
      entryLastPc = null;
      entryNextPc = null;
      entryEndPc = null;
      stageData = null;
      groupLengths = null;
      compressedLevel = null;
      mapWidth = -1;
      tileShift = -1;
      mapHeight = -1;
}

/**
 * Appends one packed level to the scene. With continuing false it is a first load: every entry is
 * placed and the player is created. With continuing true, blocks and segments are placed only when
 * duplicateWrapped is set, and then any at worldX of tileShift*22 or more are placed a second
 * time, shifted left by that amount. segmentIndex moves every x by 22 tiles, and fullReset clears
 * everything and restarts the row numbering.
 */
private static void loadLevel(boolean continuing, boolean duplicateWrapped, int segmentIndex, boolean fullReset) {
          int pos = 0;
      pendingCount = 0;
          // Reused for every entry: up to 22 parameters, zero-filled past those the entry
          // supplies.
          int params[] = new int[22];
          int points[] = new int[60];
          if(fullReset)
              clearAll();

          // Rows start again from 0 on a full reset; otherwise this pass's rows
          // follow the highest row of the earlier pass.
          if(fullReset)
              maxRow = 0;
          baseRow = maxRow;
          GameObject.zoneCount = 0;
          clearEffects(true);

          // Entries are little-endian 16-bit values: type, row, x, y, parameters, then a point list
          while(pos < compressedLevel.length) 
          {
              // Counts the 16-bit words after this byte up to the parameters: type, row, x and y,
              // then entryLength-4 parameters. For example, 7 means 3 parameters, and params[3] to
              // params[21] are set to 0.
              int entryLength = compressedLevel[pos++] & 0xff;        //entrylength
              short entryType = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));    //type
              short rowValue;
              // The stored row is offset by baseRow. Example: a stored 2 with baseRow 5 gives row
              // 5+2=7, and maxRow rises to 7 if it was lower.
              short row       = (short)((rowValue = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8))) + baseRow);
              short tileX     = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));
              short tileY     = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));
              if(maxRow < row)
                  maxRow =  row;
              // Each segment is 22 tiles wide. Example: segmentIndex 2 and tileX 5 give 5+44=49;
              // with tileShift 2 a wrapped copy goes at 49-44=5.
              short worldX = (short)(tileX + segmentIndex * 22);
              int p;
              for(p = 0; p < entryLength - 4; p++)
              {
                  // The cast to short sign-extends, so bytes 0xFF 0xFF read as -1. This is why
                  // checks such as params[2] >= 0 can skip an entry.
                  params[p] = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));
              }
              while(p < 22) 
                  params[p++] = 0;
              // Triples of words follow; reading them moves pos past the entry, and the buffer
              // holds up to 20 triples.
              short pointCount = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));
              for(int n = 0; n < pointCount * 3; n++)
              {
                  points[n] = (short)((compressedLevel[pos++] & 0xff) + ((compressedLevel[pos++] & 0xff) << 8));
              }

              switch(entryType)
              {
              default:
                  break;

              // Type 0 places a block from the first three parameters; a negative params[2] places
              // nothing.
              case 0:
                  if(!continuing)
                  {
                      if(params[2] >= 0)
                          placeBlock(params[0], params[1], params[2], worldX, tileY);
                  } else
                  if(duplicateWrapped)
                  {
                      if(params[2] >= 0)
                          placeBlock(params[0], params[1], params[2], worldX, tileY);
                      if(worldX >= tileShift * 22 && params[2] >= 0)
                          placeBlock(params[0], params[1], params[2], worldX - tileShift * 22, tileY);
                  }
                  break;

              case 1:
                  if(!continuing)
                  {
                      addSegment(worldX, tileY, row, params);
                  } else
                  if(duplicateWrapped)
                  {
                      addSegment(worldX, tileY, row, params);
                      if(worldX >= tileShift * 22)
                          addSegment(worldX - tileShift * 22, tileY, row, params);
                  }
                  break;

              // The player start is handled only on a first load. It creates the main object,
              // resets the shared per-level references in GameObject, adds the helper object at
              // layer 7, and sets the player's position, direction and variant from the entry.
              case 2:
                  if(!continuing)
                  {
                      if(levelTypes[levelIndex] == 1)
                      {
                          activeStage = new GameObject((byte)2, new int[] {
                              0
                          }, 6, 0, 0, row);
                          GameObject.companion = null;
                      } else
                      if(levelTypes[levelIndex] == 2)
                      {
                          activeStage = new GameObject((byte)2, new int[] {
                              0
                          }, 6, 0, 0, row);
                          GameObject.companion = new GameObject((byte)14, new int[] {
                              2, 0, -1, 50
                          }, 25, worldX, tileY, ++GameObject.nextId);
                          addActor(GameObject.companion);
                          addToArray(GameObject.companion, doorObjects);
                          GameObject.companion.flags |= 0x40000;
                      } else
                      if(levelTypes[levelIndex] == 0)
                      {
                          activeStage = new GameObject((byte)2, new int[] {
                              0
                          }, 6, 0, 0, row);
                          GameObject.companion = null;
                      }
                      GameObject.mainObject = activeStage;
                      // The starting value, the companion and the first target are recorded here,
                      // along with the combo and step counters being set to 0.
                      GameObject.resetValue = GameObject.baseValue;
                      GameObject.savedCompanion = GameObject.companion;
                      activeStage.setMode(0);
                      addActor(activeStage);
                      GameObject.initialTarget = activeStage.findTarget(0, 0);
                      GameObject.comboCount = 0;
                      GameObject.stepCount = 0;
                      activeStage.carriedObject = null;
                      activeStage.linkedObject = null;
                      GameObject.targetRef = null;
                      GameObject.focusRef = null;
                      GameObject.hitRef = null;
                      GameObject.helperObject = new GameObject((byte)17, new int[] {
                          10, 37, 7, 0
                      }, 10, 0, 0, ++GameObject.nextId);
                      GameObject.helperObject.flags |= 0x40000;
                      insertActor(GameObject.helperObject, (byte)7);
                      // Positions are held shifted left by 8 bits, so tile 10 becomes 2560.
                      activeStage.x = worldX << 8;
                      activeStage.y = tileY << 8;
                      activeStage.setDirection(params[0]);
                      if(GameObject.gameType == 3)
                          activeStage.variant = 1;
                      else
                          activeStage.variant = 0;
                      centerOn(activeStage);
                  }
                  break;

              case 3:
                  GameObject gameobject;
                  // Enemies start with action 5 and each one adds 1 to pendingCount.
                  addToArray(gameobject = new GameObject((byte)3, params, params[2], worldX, tileY, row), enemyObjects);
                  gameobject.setAction(5);
                  addActor(gameobject);
                  pendingCount++;
                  break;

              case 4:
                  addActor(gameobject = new GameObject((byte)4, params, 11, worldX, tileY, row));
                  addToArray(gameobject, bulletSprites);
                  break;

              case 5:
                  // Adds a zone rectangle in shifted units. Since + binds tighter than <<, worldX
                  // + params[0] << 8 is (worldX+params[0])<<8: worldX 4 and width 3 give 1792.
                  GameObject.zoneRows[GameObject.zoneCount] = row;
                  GameObject.zoneLeft[GameObject.zoneCount] = worldX << 8;
                  GameObject.zoneTop[GameObject.zoneCount] = tileY << 8;
                  GameObject.zoneRight[GameObject.zoneCount] = worldX + params[0] << 8;
                  GameObject.zoneBottom[GameObject.zoneCount] = tileY + params[1] << 8;
                  GameObject.zoneCount++;
                  break;

              case 6:
                  insertActor(gameobject = new GameObject((byte)5, params, 10, worldX, tileY, row), (byte)7);
                  break;

              case 7:
                  addToArray(gameobject = new GameObject((byte)6, params, params[2], worldX, tileY, row), bulletObjects);
                  addActor(gameobject);
                  // pendingCount grows by the count the new object keeps in params[18], not by 1.
                  pendingCount += gameobject.params[18];
                  break;

              case 10:
                  addActor(gameobject = new GameObject((byte)10, params, params[0], worldX, tileY, row));
                  addToArray(gameobject, doors);
                  break;

              case 11:
                  // Type 11 objects go to a separate list, and only on a first load.
                  if(!continuing)
                      addToListR(new GameObject((byte)11, params, -1, worldX, tileY, row));
                  break;

              case 12:
                  addActor(gameobject = new GameObject((byte)12, params, params[0], worldX, tileY, row));
                  addToArray(gameobject, bossObjects);
                  break;

              case 13:
                  addActor(gameobject = new GameObject((byte)14, params, 25, worldX, tileY, row));
                  addToArray(gameobject, doorObjects);
                  break;

              case 15:
                  // The draw layer for insertion comes from the object's own params[9]; type 16
                  // below uses params[2] instead.
                  insertActor(gameobject = new GameObject((byte)16, params, params[0], worldX, tileY, row), (byte)gameobject.params[9]);
                  addToArray(gameobject, itemObjects);
                  break;

              case 16:
                  insertActor(gameobject = new GameObject((byte)17, params, params[0], worldX, tileY, row), (byte)params[2]);
                  break;
                  
              case 17:
                  addActor(gameobject = new GameObject((byte)18, params, params[0], worldX, tileY, row));
                  break;

              case 18:
                  addActor(gameobject = new GameObject((byte)19, params, 25, worldX, tileY, row));
                  addToArray(gameobject, triggerObjects);
                  break;

              case 19:
                  addActor(gameobject = new GameObject((byte)20, params, 25, worldX, tileY, row));
                  break;

              case 21:
                  addActor(gameobject = new GameObject((byte)22, params, params[0], worldX, tileY, row));
                  addToArray(gameobject, bridgeObjects);
                  break;

              case 22:
                  addActor(gameobject = new GameObject((byte)23, params, 35, worldX, tileY, row));
                  addToArray(gameobject, coinObjects);
                  break;

              case 23:
                  addActor(gameobject = new GameObject((byte)24, params, 36, worldX, tileY, row));
                  bossEntity = gameobject;
                  break;

              case 26:
                  addActor(gameobject = new GameObject((byte)27, params, 39, worldX, tileY, row));
                  doorObject = gameobject;
                  break;

              case 27:
                  addActor(gameobject = new GameObject((byte)28, params, 39, worldX, tileY, row));
                  break;

              case 28:
                  addActor(gameobject = new GameObject((byte)30, params, params[0], worldX, tileY, row));
                  exitObject = gameobject;
                  break;

              case 29:
                  addActor(gameobject = new GameObject((byte)31, params, params[0], worldX, tileY, row));
                  break;

              // Types 100 to 109 are queued with no sprite (-1) instead of joining the actor list.
              case 100:
                  addToPending(new GameObject((byte)100, params, -1, worldX, tileY, row));
                  break;

              case 101:
                  addToPending(new GameObject((byte)101, params, -1, worldX, tileY, row));
                  break;

              case 102:
                  addToPending(new GameObject((byte)102, params, -1, worldX, tileY, row));
                  break;

              case 103:
                  addToPending(new GameObject((byte)103, params, -1, worldX, tileY, row));
                  break;

              case 104:
                  addToPending(new GameObject((byte)104, params, -1, worldX, tileY, row));
                  break;

              case 105:
                  addToPending(new GameObject((byte)105, params, -1, worldX, tileY, row));
                  break;

              case 106:
                  addToPending(new GameObject((byte)106, params, -1, worldX, tileY, row));
                  break;

              case 107:
                  addToPending(new GameObject((byte)107, params, -1, worldX, tileY, row));
                  break;

              case 108:
                  addToPending(new GameObject((byte)108, params, -1, worldX, tileY, row));
                  break;

              case 109:
                  addToPending(new GameObject((byte)109, params, -1, worldX, tileY, row));
                  break;
              }
          }
          // When reloading, saved objects are rebuilt and restored. needRedraw is cleared first,
          // so the camera restore below runs only if restoreState leaves it set.
          if(needReload)
          {
              loadObjects(extraData);
              needRedraw = false;
              restoreState();
          }
          // Runs after the whole stream is parsed, so every actor already exists when any init
          // runs.
          for(int slot = 0; slot < 706; slot++)
          {
              GameObject obj;
              if((obj = allActors[slot]) != null)
                  obj.init();
          }
          buildGrid();
          needReload = false;
          // After a first load the player is returned to its start position and the view centred
          // on it.
          if(!continuing)
          {
              activeStage.resetPosition();
              centerOn(activeStage);
          }
          // Puts the player back at the saved position and direction, then recentres the view.
          if(needRedraw)
          {
              activeStage.x = cameraPx;
              activeStage.y = cameraPy;
              activeStage.setDirection(savedDir);
              needRedraw = false;
              centerOn(activeStage);
          }
          if(needSave)
          {
              saveCheckpoint();
              needSave = false;
          }
          // Only a first load moves the camera focus to the player and clears the camera offsets.
          if(!continuing)
          {
              cameraFocus = activeStage;
              cameraMode = 0;
              cameraOffsetX = 0;
              cameraOffsetY = 0;
          }
      }

/**
 * Drops the per-cell start and item lists; buildGrid fills them again.
 */
private static void clearTiles() {
      cellStart = null;
      cellItems = null;
}

/**
 * Records the current level and the serialised objects before saveState, so that a later loadLevel
 * with needReload set can rebuild them.
 */
public static void saveCheckpoint() {
      savedLevel = (byte)levelIndex;
      extraData = serializeObjects();
      saveState();
}

/**
 * Stores the text id, switches to screen 4 and mode 11, and restarts the frame count. Setting
 * frameCounter and redrawFlags to -1 forces a full redraw on the next frame.
 */
public static void setStage(int id)
{
    stateId = id;
    setScreen(4);
    lastPick = -1;
    setMode2(11);
    waitFrames = 0;
    frameCounter = -1;
    redrawFlags = -1;
}

/**
 * Call once per frame. On the fifth call the sound changes to 19. From the seventh call on, a key
 * press asks for a reload without saving, moves to screen 10 at phase 0 and forces a redraw.
 * Example: with a key held from the start, the reload happens on the seventh call.
 */
private static void updateRestart()
{
    waitFrames++;
    if(waitFrames == 5)
    {
        stopSound();
        playSound(19);
    }
    if(waitFrames > 6 && keyState != 0)
    {
        retryCount++;
        needReload = true;
        needSave = false;
        prepareReload();
        highlightIndex = -1;
        setScreen(10);
        phase = 0;
        redrawFlags = -1;
        frameCounter = -1;
    }
}

    /**
     * The back buffer is rebuilt only when frameCounter is nonzero; the buffer, the layers and the
     * blinking prompt are drawn every frame.
     */
    private static void showMoonIntro(Graphics graphics)
    {
    graphics.setClip(0, 0, 240, 300);
      if(frameCounter != 0)
      {
          frameCounter = 0;
          screenGraphics.setClip(0, 0, 240, 300);
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, 300);
          screenGraphics.setColor(0);
          // Fills the band from y 105 to 194 between the red lines at 104 and 195, where the text
          // is drawn.
          screenGraphics.fillRect(0, 105, 240, 90);
          screenGraphics.setColor(0xff0000);
          screenGraphics.drawLine(0, 104, 240, 104);
          screenGraphics.drawLine(0, 195, 240, 195);
          Sprite.drawLayers(screenGraphics);
          // Id 64 draws the title from blob 63 at y 114 and places the body at y 151; other ids
          // place it at 140.
          if(stateId == 64)
          {
              textRenderer.setStyle(1);
              textRenderer.drawTitle(getPackedBlob(63), 120, 114, 3);
          }
          textRenderer.setStyle(0);
          byte abyte0[] = getPackedBlob(stateId);
          short lines[] = textRenderer.wrapLines(abyte0, 210);
          textRenderer.drawWrapped(abyte0, lines, 120, 150 + (stateId != 64 ? -10 : 1), 0, -1, 3);
      }
      graphics.drawImage(backBuffer, 0, 0, 0);
      Sprite.drawLayers(graphics);
      // animTick % 8 < 4 keeps style 0 for four ticks and style 1 for the next four, so the prompt
      // blinks.
      secondFont.setStyle(animTick % 8 < 4 ? 0 : 1);
      // The prompt sits at y 271 for id 64 and at y 277 otherwise.
      secondFont.drawText(getPackedBlob(69), 120, 300 - (stateId != 64 ? 23 : 29), 3);
    }

    /**
     * Rebuilds the back buffer only when frameCounter is nonzero, then copies it to the screen.
     * With exitFlag set, blob 357 is shown on plain black; otherwise sprite 42 or black, a header
     * band with blob 71, and blob 72 are drawn.
     */
    private static void showMoonMenu(Graphics graphics)
{
                         if(frameCounter != 0)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 300);
                    byte[] abyte;
                    if(exitFlag)
                    {
                        abyte = getPackedBlob(357);
                    } else
                    {
                        if(sprites[42] != null)
                        {
                            sprites[42].setStyle(0);
                            sprites[42].drawFrame(screenGraphics, 0, 120, 150, 0);
                        } else
                        {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 300);
                        }
                        abyte = getPackedBlob(72);
                  drawBandLines(screenGraphics, 48, 20, -3004672, -181746, 16777215);
                  textRenderer.setStyle(0);
                  textRenderer.drawText(getPackedBlob(71), 120, 58, 3);
                    }
                    drawBandLines(screenGraphics, 70, 160, -847151431, -843467302, 16777215);
                    // Text wraps at 236 pixels, wider than the 210 used by the intro.
                    short lines[] = textRenderer.wrapLines(abyte, 236);
                    textRenderer.setStyle(0);
                    textRenderer.lineSpacing = 3;
                    textRenderer.drawWrappedTo(screenGraphics, abyte, lines, 120, 150, 0, -1, 3);
                    // The prompt appears only once waitFrames reaches 30, when updateMoonMenu asks for a
                    // redraw.
                    if(waitFrames >= 30)
                    {
                        secondFont.setStyle(0);
                        drawPacked(secondFont, screenGraphics, 69, 120, 240, 3);
                    }
                }
                graphics.drawImage(backBuffer, 0, 0, 0);
}

/**
 * Counts frames in waitFrames and, at 30, asks for a redraw so the prompt appears. A key press after
 * that moves on. With save data, the first press only switches to the exitFlag message and
 * restarts the 30-frame wait. The next press loads the key codes and opens screen 61, or without
 * save data resets the game and goes to screen 11.
 */
private static void updateMoonMenu()
{
    waitFrames++;
    if(waitFrames == 30)
        frameCounter = -1;
    if(waitFrames >= 30 && keyState != 0)
    {
        // With saved data the alternate message is shown once before continuing
        if(!exitFlag && SaveData.hasData())
        {
            exitFlag = true;
            waitFrames = 0;
            frameCounter = -1;
            return;
        }
        loadKeyCodes(mainMenu, 1);
        setScreen(2);
        if(SaveData.hasData())
        {
            clearSprites();
            startScreen(61);
            return;
        }
        resetGame();
        setScreen(11);
    }
}

/**
 * Moves frame 0 of sprite 46 to x, y.
 */
private static void setCoords(int x, int y)
{
    sprites[46].setFramePosition(0, x, y, 0);
}

    }
