/*
 * A Canvas game controller that keeps all of its state in static fields. It handles screen
 * changes, a staged load and unload of sprite sets and level data chosen by the phase value, and
 * the drawing of a message box. changeScreen, startScreen and returnToScreen reset navigation and
 * menu state and call initSlots. runPhase then does one loading step for each phase value, and
 * runPhaseCleanup does the matching teardown. The steps depend on each other: step 3 reads chunkB
 * and levelData, which steps 4 and 14 then parse, and the enabledTable flags set in steps 1 and 4
 * decide what steps 5 to 9 load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontStyle extends Canvas implements Runnable {
    /**
     * Set to -1 by changeScreen and startScreen, so each new screen starts with no menu choice.
     */
    static int menuChoice;
    private static int menuCursor;
    static BitmapFont[] sprites;
    public static BitmapFont renderer;
    private static boolean paused;
    private static int pendingState = -1;
    private static boolean initialized = false;
    private static boolean fading;
    private static long frameStart;
    private static long frameDelay = 0;
    private static boolean dirty;
    private static int timer;
    private static Image backImage;
    static Graphics graphics;
    /**
     * Selects the step that runPhase and runPhaseCleanup perform. changeScreen sets it to -1 for a
     * normal screen, and step 15 lowers it by one when no lives remain.
     */
    private static int phase;
    private static int[] commandTable = {
        0x28, 0x01, 0x20002, 0x32, 0x29, 0x03, 0x09, 0x04, 0x05, 0x28, 0x23
    };
    private static int[] keyCodes = {
        0x28, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x22, 0x23
    };
    private static int[] slotIds = new int[8];
    private static int[] slotCounts = new int[8];
    /**
     * returnToScreen pops while it is at least 1 and then calls clearQueue, while cleanup step 6
     * pops until it is negative.
     */
    private static int queueSize = -1;
    private static boolean soundOn;
    private static boolean vibrate;
    private static boolean assetsLoaded;
    private static boolean needsReload = false;
    private static int stageIndex = -1;
    static int lastStage = -1;
    /**
     * The raw level file read in step 3 and indexed in step 14, which also keeps it as rawData.
     */
    private static byte[] levelData;
    private static int levelCount;
    /**
     * Holds, for each level, the short read by readShort in step 14, stored in the same order as
     * levelSizes.
     */
    private static short[] levelStartIds;
    private static byte[] levelSizes;
    /**
     * The sum of all levelSizes entries. It sets the length of every per-slot array built in step
     * 14.
     */
    static int totalSlots;
    /**
     * Has totalSlots + 1 entries, and the last one is the end offset, so slot i covers bytes
     * slotOffsets[i] up to slotOffsets[i + 1].
     */
    private static short[] slotOffsets;
    private static byte[] rawData;
    static boolean[] slotActive;
    private static int[] slotFlags;
    private static byte[] slotKinds;
    private static byte[] slotSubtypes;
    private static int[] slotParamA;
    private static int[] slotParamB;
    private static int[] slotParamC;
    private static int[] slotParamD;
    private static int[] slotParamE;
    private static Sprite[] slotTargets;
    private static Sprite[] slotSources;
    private static boolean busy;
    private static int counter;
    static Sprite primaryScene;
    static Sprite currentScene;
    static Sprite pendingScene;
    static byte mode;
    static int stageType;
    private static int maxVisited;
    static int gameScreen;
    private static int lastScreen;
    private static Sprite defaultScene;
    private static int stepCount;
    private static int scrollX;
    private static int scrollY;
    private static int frameCounter;
    static boolean loading;
    private static boolean resetFlag;
    static int tick;
    static int hudSpacing;
    static int hudX;
    private static boolean needRedraw;
    /**
     * Indexed by gameScreen. The values 0, 1 and 2 choose the extra sprite sets in step 1 and the
     * song in step 15.
     */
    static final int[] screenTypes;
    /**
     * Searched by changeScreen. The index of a match plus one is compared with maxVisited to track
     * the furthest entry reached.
     */
    private static int[] visitedScreens;
    private static byte[] chunkA;
    private static byte[] chunkB;
    /**
     * mapWidth, mapHeight and mapSize are read from the map header in step 3 and set to -1 by
     * clearLevelData.
     */
    static int mapWidth;
    static int mapHeight;
    private static int mapSize;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static boolean flagX;
    private static int scrollX2;
    private static int scrollY2;
    private static boolean flagY3;
    private static boolean firstFrame2;
    public static int score;
    private static String caption;
    private static long startTime;
    private static int newestSlot;
    /**
     * One flag for each sprite set 0 to 41. Steps 1 and 4 set them, and steps 4 to 9 use them to
     * drop sets or load them.
     */
    private static boolean[] enabledTable;
    private static boolean pauseFlag;
    private static boolean bonusFlag;
    private static byte pendingState2;
    private static int[] slotIds2;
    static int remainingLives;
    private static boolean hudVisible;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTimer;

    /**
     * Leaves the clip rectangle set after drawing, so later drawing is clipped until a caller
     * changes the clip again. An anchor of 0 places backImage by its top-left corner.
     */
    private static void drawClipped(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.drawImage(backImage, x, y, 0);
   }

   /**
    * Draws only when the current scene's second text id is not negative, and it needs currentScene
    * to be non-null. A black 124x45 rectangle at (2,20) is covered by a white 122x43 one moved in
    * by 1 pixel, which leaves a 1-pixel border. The text is wrapped to 120 pixels and drawn with
    * palette 1 at (64,42), the middle of the box: x spans 2 to 126 and y spans 20 to 65.
    */
   private static void drawMessageBox(Graphics g) {
      if(currentScene.textIds[1] >= 0) {
         g.setColor(0);
         g.fillRect(2, 20, 124, 45);
         g.setColor(16777215);
         g.fillRect(3, 21, 122, 43);
         String text = decodeString(currentScene.textIds[1]);
         short[] lines = renderer.wrapText(text, 120);
         renderer.selectPalette(1);
         renderer.drawLines(g, text, lines, 64, 42, 0, -1, 3);
      }

   }

   /**
    * Records the screen being left, then checks whether the target is in visitedScreens. For
    * example, with visitedScreens {5,7,9}, maxVisited 1 and screen 9, the match is at index 2, so
    * maxVisited becomes 3 and newestSlot becomes 2. If the match does not raise maxVisited,
    * newestSlot stays -1.
    */
   static void changeScreen(int screen, int entryX, int entryY, int entryDir) {
      lastScreen = gameScreen;
      boolean found = false;
      newestSlot = -1;
      int index = 0;

      while(index < visitedScreens.length) {
         if(visitedScreens[index] == screen) {
            found = true;
            if(maxVisited < index + 1) {
               maxVisited = index + 1;
               newestSlot = index;
            }
            break;
         }

         ++index;
      }

      // A listed screen also resets the shared Sprite animation to idle, frame 0.
      if(found) {
         Sprite.state = Sprite.idleState;
         Sprite.frame = 0;
         Sprite.subFrame = 0;
      }

      // Saves state before any screen field changes, so the save still shows the screen being
      // left.
      persistState(true);
      // Screen 1000 leaves gameScreen unchanged. It clears the slots, reinitialises them with 100
      // and clears the pause flag and the menu state.
      if(screen == 1000) {
         pendingState2 = -1;
         resetSlots();
         initSlots(100);
         pauseFlag = false;
         menuChoice = -1;
         menuCursor = -1;
      } else {
         gameScreen = screen;
         scrollX2 = 0;
         scrollY2 = 0;
         defaultScene.setState(0);
         refreshCaption();
         // Setting phase to -1 restarts the loading sequence for the new screen.
         phase = -1;
         hudVisible = false;
         cameraX = 0;
         if(entryX < 0) {
            cameraX = 0;
         }

         initSlots(25);
         cameraTimer = 40;
         firstFrame2 = true;
         flagY3 = false;
         menuChoice = -1;
      }

   }

   /**
    * Setting lastScreen to -1 makes the gameScreen != lastScreen check in step 15 pass for screen
    * 0.
    */
   private static void resetToStart() {
      lastScreen = -1;
      gameScreen = 0;
      Sprite.state = Sprite.idleState;
      Sprite.frame = 0;
      Sprite.subFrame = 0;
      cameraY = 0;
      firstFrame2 = true;
      flagY3 = false;
      resetView();
      startScreen();
   }

   /**
    * Shared by resetToStart and returnToScreen. It puts defaultScene in pendingScene, sets mode
    * and step count to zero and reinitialises the slots with 10.
    */
   private static void startScreen() {
      resetView();
      menuChoice = -1;
      menuCursor = -1;
      resetFlag = true;
      pendingScene = defaultScene;
      mode = 0;
      stepCount = 0;
      refreshCaption();
      newestSlot = -1;
      initSlots(10);
      flagX = false;
      tick = 0;
   }

   /**
    * Pops queued entries while the queue size is at least 1, then calls clearQueue for whatever
    * remains, before starting the given screen fresh.
    */
   private static void returnToScreen(int screen) {
      while(queueSize >= 1) {
         popQueue();
      }

      clearQueue();
      lastScreen = -1;
      gameScreen = screen;
      firstFrame2 = true;
      flagY3 = false;
      Sprite.state = Sprite.idleState;
      Sprite.frame = 0;
      Sprite.subFrame = 0;
      startScreen();
   }

   private static void refreshCaption() {
      // The string id is 68 plus randomInt(7), so for a result from 0 to 6 the id lies from 68 to
      // 74.
      caption = decodeString(68 + randomInt(7));
   }

   // Runs the loading step selected by phase.
   private static void runPhase() {
      switch(phase) {
      case 0:
         break;
      case 1: {
         // Step 1 frees the old sprites, level data and map data before anything new is loaded, so
         // the old and new assets are not held in memory at once.
         score = 0;
         loading = true;
         startTime = System.currentTimeMillis();
         stopMusic();
         clearSprites();
         clearLevelData();
         clearMapData();

         // All 42 flags are cleared first, so only the sets listed here and the ones found by step
         // 4 stay enabled.
         for(int index = 0; index < 42; ++index) {
            enabledTable[index] = false;
         }

         enabledTable[8] = true;
         if(screenTypes[gameScreen] == 2) {
            enabledTable[4] = true;
            enabledTable[6] = true;
         }

         if(screenTypes[gameScreen] == 0 || screenTypes[gameScreen] == 1) {
            enabledTable[6] = true;
            enabledTable[4] = true;
            enabledTable[1] = true;
         }

         enabledTable[11] = true;
         enabledTable[12] = true;
         enabledTable[22] = true;
         enabledTable[23] = true;
         enabledTable[26] = true;
         // loadResources selects the resource pack, and readResource then takes an entry from it
         // by index. Here the entry is the screen type.
         loadResources("/d10", false);
         // The old set is dropped before the new BitmapFont is allocated, so it can be collected
         // while the new one is built.
         sprites[48] = null;
         sprites[48] = new BitmapFont();
         sprites[48].parse(readResource(screenTypes[gameScreen]), 0);
         finishLoad();
         sprites[48].loadPalette(0, 0, -1, -1);
         sprites[48].releaseTempData();
         break;
      }
      case 2:
         break;
      case 3: {
         loadResources("/d13", false);
         // Screens 0 to 2 share tile set 0, and higher screens use their own number. The header
         // entry is tileSet + 6.
         int tileSet = 0;
         if(gameScreen > 2) {
            tileSet = gameScreen;
         }

         // Map width and height are little-endian shorts in the header.
         byte[] header = readResource(tileSet + 6);
         // For example, header bytes 0x40 and 0x01 give 0x40 + 0x100 = 320. The short cast turns
         // values above 32767 negative.
         mapWidth = (short)((header[0] & 255) + ((header[1] & 255) << 8));
         mapHeight = (short)((header[2] & 255) + ((header[3] & 255) << 8));
         mapSize = mapWidth * mapHeight;
         System.gc();
         // For example, gameScreen 1 reads the header from entry 6, chunkA from 0, chunkB from 13
         // and levelData from 19.
         chunkA = readResource(tileSet);
         chunkB = readResource(gameScreen + 12);
         levelData = readResource(gameScreen + 18);
         finishLoad();
         break;
      }
      case 4: {
         slotIds2 = new int[100];

         for(int index = 0; index < slotIds2.length; ++index) {
            slotIds2[index] = -1;
         }

         // Scan the object records to mark which sprite sets are needed.
         int pos = 0;
         int[] params = new int[22];

         while(pos < chunkB.length) {
            int length = chunkB[pos++] & 255;
            short type = (short)((chunkB[pos++] & 255) + ((chunkB[pos++] & 255) << 8));
            pos += 6;

            for(int index = 0; index < length - 4; ++index) {
               params[index] = (short)((chunkB[pos++] & 255) + ((chunkB[pos++] & 255) << 8));
            }

            int skip = (short)((chunkB[pos++] & 255) + ((chunkB[pos++] & 255) << 8)) * 6;
            pos += skip;
            // Types 0 and 1 enable the set named by params[1]. Types 9, 10, 12, 14 to 17 and 21
            // enable params[0], types 26 and 27 enable set 41, and every other type enables
            // nothing.
            switch(type) {
            case 0:
               enabledTable[params[1]] = true;
               break;
            case 1:
               enabledTable[params[1]] = true;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            default:
               break;
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
               enabledTable[params[0]] = true;
               break;
            case 10:
               enabledTable[params[0]] = true;
               break;
            case 26:
               enabledTable[41] = true;
               break;
            case 27:
               enabledTable[41] = true;
            }
         }

         // Sets that are no longer flagged are released here, and the gc call below can then
         // reclaim them before steps 5 to 9 load anything.
         for(int index = 0; index < 42; ++index) {
            if(!enabledTable[index]) {
               sprites[index] = null;
            }
         }

         System.gc();
         break;
      }
      case 5: {
         loadResources("/d3", false);

         // Pack entries 0 to 6 go into sets 0 to 6. An enabled set is loaded when it is missing,
         // and sets 4 and 6 are always reloaded. On screens above 2 those two get palette 1 and
         // select it; every other set loaded here gets palette 0.
         for(int index = 0; index < 7; ++index) {
            if(enabledTable[0 + index] && (index == 4 || index == 6 || sprites[0 + index] == null)) {
               sprites[0 + index] = null;
               sprites[0 + index] = new BitmapFont();
               sprites[0 + index].parse(readResource(index), 0);
               if(gameScreen > 2 && (index == 6 || index == 4)) {
                  sprites[0 + index].loadPalette(1, 0, -1, -1);
                  sprites[0 + index].releaseTempData();
                  sprites[0 + index].selectPalette(1);
               } else {
                  sprites[0 + index].loadPalette(0, 0, -1, -1);
                  sprites[0 + index].releaseTempData();
               }

               sprites[0 + index].releaseTempData();
            }
         }

         finishLoad();
         break;
      }
      case 6: {
         loadResources("/d4", false);

         // Entries 0 to 5 go into sets 7 to 12, with entries 2 and 3 (sets 9 and 10) skipped.
         // clearSprites keeps sets 7 to 12, so a set loaded for an earlier screen is not parsed
         // again.
         for(int index = 0; index < 6; ++index) {
            if(enabledTable[7 + index] && sprites[7 + index] == null && index != 2 && index != 3) {
               sprites[7 + index] = new BitmapFont();
               sprites[7 + index].parse(readResource(index), 0);
            }
         }

         finishLoad();
         break;
      }
      case 7: {
         loadResources("/d5", false);

         // Entries 0 to 9 go into sets 13 to 22, and only missing, enabled sets are parsed.
         for(int index = 0; index < 10; ++index) {
            if(enabledTable[13 + index] && sprites[13 + index] == null) {
               sprites[13 + index] = new BitmapFont();
               sprites[13 + index].parse(readResource(index), 0);
            }
         }

         finishLoad();
         break;
      }
      case 8: {
         loadResources("/d6", false);

         // Entries 0 to 4 go into sets 23 to 27.
         for(int index = 0; index < 5; ++index) {
            if(enabledTable[23 + index] && sprites[23 + index] == null) {
               sprites[23 + index] = new BitmapFont();
               sprites[23 + index].parse(readResource(index), 0);
            }
         }

         finishLoad();
         break;
      }
      case 9: {
         loadResources("/d7", false);

         // Entries 0 to 7 go into sets 28 to 35. No step shown loads sets 36 to 41.
         for(int index = 0; index < 8; ++index) {
            if(enabledTable[28 + index] && sprites[28 + index] == null) {
               sprites[28 + index] = new BitmapFont();
               sprites[28 + index].parse(readResource(index), 0);
            }
         }

         finishLoad();
         break;
      }
      case 10:
         break;
      case 11:
         break;
      case 12: {
         // Sets loaded in steps 6 to 9 still have their image buffers. Sets 4 and 6 get the single
         // palette chosen by screen, as in step 5, and every other set gets all of its palettes
         // before its temporary data is released.
         for(int index = 1; index < 42; ++index) {
            if(sprites[index] != null && sprites[index].imageBuffer != null) {
               if(index != 4 && index != 6) {
                  for(int palette = 0; palette < sprites[index].paletteCount; ++palette) {
                     sprites[index].loadPalette(palette, 0, -1, -1);
                  }
               } else if(gameScreen > 2) {
                  sprites[index].loadPalette(1, 0, -1, -1);
               } else {
                  sprites[index].loadPalette(0, 0, -1, -1);
               }

               sprites[index].releaseTempData();
            }
         }

         System.gc();
         break;
      }
      case 13:
         System.gc();
         break;
      case 14: {
         lastStage = -1;
         scrollX = 0;
         scrollY = 0;
         resetFlag = true;
         tick = 0;
         byte[] data = levelData;
         totalSlots = 0;
         short offset = 1;
         // The first byte is the level count. Each level then gives a short and a size byte. For
         // example, sizes 3 and 4 give totalSlots 7 and an 8-entry slotOffsets.
         levelCount = data[0];
         levelStartIds = new short[levelCount];
         levelSizes = new byte[levelCount];

         for(int level = 0; level < levelCount; ++level) {
            levelStartIds[level] = readShort(data, offset);
            offset += 2;
            levelSizes[level] = data[offset++];
            totalSlots += levelSizes[level];
         }

         slotOffsets = new short[totalSlots + 1];
         slotActive = new boolean[totalSlots];
         slotFlags = new int[totalSlots];
         slotKinds = new byte[totalSlots];
         slotSubtypes = new byte[totalSlots];
         slotParamA = new int[totalSlots];
         slotParamB = new int[totalSlots];
         slotParamC = new int[totalSlots];
         slotParamD = new int[totalSlots];
         slotParamE = new int[totalSlots];
         slotTargets = new Sprite[totalSlots];
         slotSources = new Sprite[totalSlots];
         rawData = data;
         int slot = 0;

         // Record where each slot starts and skip over its command lists.
         for(int level = 0; level < levelCount; ++level) {
            for(int entryIndex = 0; entryIndex < levelSizes[level]; ++entryIndex) {
               slotOffsets[slot] = offset;
               byte kind = data[offset];
               slotKinds[slot] = kind;
               slotSubtypes[slot] = data[offset + 1];
               short pos = (short)(offset + 2);
               if(kind == 2 || kind == 3) {
                  pos += 2;
               }

               short listCount = readShort(data, pos);
               offset = (short)(pos + 2);

               for(int list = 0; list < listCount; ++list) {
                  // Each list skips 2 bytes, then reads a command count byte, and its commands
                  // follow.
                  pos = (short)(offset + 2);
                  offset = (short)(pos + 1);
                  byte commandCount = data[pos];

                  for(int command = 0; command < commandCount; ++command) {
                     int opcodePos = offset++;
                     byte opcode = data[opcodePos];
                     // Each opcode is followed by a fixed number of argument bytes.
                     switch(opcode) {
                     case 11:
                        offset = (short)(offset + 4);
                        break;
                     case 12:
                        offset = (short)(offset + 4);
                        break;
                     case 13:
                        offset = (short)(offset + 5);
                        break;
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                     case 25:
                     case 26:
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 33:
                     case 40:
                     default:
                        break;
                     case 21:
                        offset = (short)(offset + 4);
                        break;
                     case 22:
                        offset = (short)(offset + 1);
                        break;
                     case 23:
                        offset = (short)(offset + 4);
                        break;
                     case 24:
                        offset = (short)(offset + 4);
                        break;
                     case 31:
                        offset = (short)(offset + 4);
                        break;
                     case 32:
                        offset = (short)(offset + 2);
                        break;
                     case 34:
                        offset = (short)(offset + 4);
                        break;
                     case 35:
                        offset = (short)(offset + 6);
                        break;
                     case 36:
                        offset = (short)(offset + 8);
                        break;
                     case 37:
                        offset = (short)(offset + 2);
                        break;
                     case 38:
                        offset = (short)(offset + 4);
                        break;
                     case 39:
                        offset = (short)(offset + 6);
                        break;
                     case 41:
                        offset = (short)(offset + 4);
                        break;
                     case 42:
                        offset = (short)(offset + 1);
                        break;
                     case 43:
                        offset = (short)(offset + 4);
                        break;
                     case 44:
                        offset = (short)(offset + 4);
                        break;
                     case 100:
                        offset = (short)(offset + 2);
                        break;
                     case 101:
                        offset = (short)(offset + 2);
                        break;
                     case 102:
                        offset = (short)(offset + 3);
                        break;
                     case 103:
                        offset = (short)(offset + 6);
                        break;
                     case 104:
                        offset = (short)(offset + 4);
                        break;
                     }
                  }
               }

               ++slot;
            }
         }

         // The end sentinel gives the last slot its upper bound.
         slotOffsets[totalSlots] = offset;
         setInputLock(4);
         hudSpacing = 14;
         hudX = 146;
         // Both scenes are cleared before openLevel runs, so the level opens with no scene from
         // the screen before.
         primaryScene = null;
         currentScene = null;
         frameCounter = 0;
         bonusFlag = false;
         openLevel(false, false, 0, true);
         dispatchEvent(112, -1, -1);
         break;
      }
      case 15:
         System.currentTimeMillis();
         // With no lives left, phase is lowered by one and nothing else is done. Otherwise the
         // song is picked by screen type: type 2 plays 0, type 1 plays 2 and any other type plays
         // 4.
         if(remainingLives == 0) {
            --phase;
         } else {
            stopMusic();
            if(screenTypes[gameScreen] == 2) {
               playSong(0, 1);
            } else if(screenTypes[gameScreen] == 1) {
               playSong(2, 1);
            } else {
               playSong(4, 1);
            }

            setInputLock(4);
            initSlots(4);
            needRedraw = true;
            queueCommand(0);
            timer = 10;
            updateSprites();
            // For stageType 110 this loops while counter is below 8, so it depends on advanceFrame
            // raising counter. Other stage types run a single updateSlots.
            if(stageType == 110) {
               while(counter < 8) {
                  advanceFrame();
               }
            } else {
               updateSlots();
            }

            if(gameScreen != lastScreen) {
               lastScreen = gameScreen;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Frees sets 13 to 41 and sets 1, 4, 6, 44 and 48. Sets 0, 2, 3, 5 and 7 to 12 are kept for
    * steps 5 and 6 to reuse.
    */
   private static void clearSprites() {
      for(int index = 13; index < 42; ++index) {
         sprites[index] = null;
      }

      sprites[48] = null;
      sprites[4] = null;
      sprites[6] = null;
      sprites[1] = null;
      sprites[44] = null;
      System.gc();
   }

   // Runs the unloading step selected by phase.
   private static void runPhaseCleanup() {
      // Matches the numbered loading steps in the opposite direction: music, sprites, level and
      // map data, then a reload of set 44 from the "/d2" pack opened in step 4.
      switch(phase) {
      case 0:
         stopMusic();
         break;
      case 1:
         clearSprites();
         break;
      case 2:
         break;
      case 3:
         clearLevelData();
         clearMapData();
         break;
      case 4:
         loadResources("/d2", false);
         break;
      case 5:
         // Step 5 moves to the next stage, loads entry 0 into set 44 with palette 0, and then runs
         // on into step 6.
         ++stageIndex;
         sprites[44] = new BitmapFont();
         sprites[44].parse(readResource(0), 0);
         sprites[44].loadPalette(0, 0, -1, -1);
         sprites[44].releaseTempData();
         finishLoad();
         // falls through
      case 6:
         System.gc();

         // Drains the queue until it is empty, which is negative, and then marks the assets as
         // loaded.
         while(queueSize >= 0) {
            popQueue();
         }

         assetsLoaded = true;
         break;
      default:
      }
   }

   /**
    * Drops the level arrays and map chunks and sets the map fields to -1. slotOffsets, slotActive,
    * levelStartIds and the Sprite arrays stay until step 14 replaces them.
    */
   private static void clearLevelData() {
      slotKinds = null;
      slotSubtypes = null;
      rawData = null;
      slotFlags = null;
      slotParamD = null;
      slotParamE = null;
      slotParamA = null;
      slotParamB = null;
      slotParamC = null;
      levelData = null;
      levelSizes = null;
      chunkA = null;
      chunkB = null;
      mapWidth = -1;
      mapOffsetX = -1;
      mapHeight = -1;
      mapOffsetY = -1;
      mapSize = -1;
   }

}
