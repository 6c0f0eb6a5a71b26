/*
 * Runs the game as a full-screen canvas driven by one thread started in the constructor, whose run
 * loop advances every static game field once per frame and stops the midlet when it ends. Each
 * frame folds the keys gathered between frames into edge and held bit masks, calls updateFrame,
 * requests a repaint and waits for it, then caps the frame at about 66 ms unless the current state
 * wants full speed. Visibility callbacks pause and resume the loop through the shared gamePaused
 * flag and stop or restart music. Music comes from byte arrays in soundSlots, which are played
 * through a single MMAPI Player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FontStyle extends Canvas implements Runnable {

    /**
     * At most one player is held here, because sndSong always calls sndStop before creating a new
     * one.
     */
    private static Player musicPlayer;

    public final void run() {
        setState(0);

        while (!finished) {
            // frameDelta is the milliseconds since the previous iteration began, since elapsed
            // still holds the last frameStart; on the first pass elapsed is 0, so the delta is the
            // whole clock value cut to an int.
            FontStyle.frameDelta = (int) ((frameStart = System.currentTimeMillis()) - FontStyle.elapsed);
            FontStyle.elapsed = frameStart;
            Thread.yield();

            // counter counts down once per loop pass and stops at 0, and it keeps counting while
            // the game is paused.
            if (FontStyle.counter > 0) {
                FontStyle.counter--;
            }

            // pauseGame sets gamePaused and showNotify clears it; while it is set each pass only
            // updates timing and counter and skips input, update and drawing.
            if (FontStyle.gamePaused) {
                continue;
            }

            if (FontStyle.cooldownTimer > 0) {
                FontStyle.cooldownTimer--;
            }

            // Keys pressed since the last frame are added and keys released are removed; for
            // example, if a key goes down and up within one frame, its bit is in both masks, so it
            // still shows as held this frame.
            int keys = FontStyle.inputState = (FontStyle.inputState & (FontStyle.keysReleased ^ -1)) | FontStyle.keysDown;
            // Release bits are kept only for keys that were also pressed in this batch, so such a
            // quick tap is cleared on the next frame rather than being lost.
            FontStyle.keysReleased &= FontStyle.keysDown;
            FontStyle.keysDown = 0;
            // pressedKeys holds only the keys that went down this frame: a bit that was already set
            // in heldKeys last frame is masked out.
            FontStyle.pressedKeys = keys & (FontStyle.heldKeys ^ -1);
            FontStyle.heldKeys = keys;
            // keyHeldFrames counts the frames in which any key is held.
            if (FontStyle.inputState != 0) {
                FontStyle.keyHeldFrames++;
            }

            // Detects a repeated press: a fresh press opens a window with repeatWindow = 5, and if the
            // same press mask arrives while repeatWindow counts down from 5 to 0 (six later frames),
            // doubleTap is set; once the window has closed it is cleared again.
            if (FontStyle.repeatWindow >= 0) {
                FontStyle.repeatWindow--;
                if (FontStyle.pressedKeys == FontStyle.repeatMask) {
                    FontStyle.doubleTap = true;
                }
            } else {
                FontStyle.doubleTap = false;
                if (FontStyle.pressedKeys != 0) {
                    FontStyle.repeatWindow = 5;
                    FontStyle.repeatMask = FontStyle.pressedKeys;
                }
            }

            // frameReady is false only while updateFrame runs.
            frameReady = false;
            FontStyle.updateFrame();
            frameReady = true;
            // The loop spins until paintPending is reset to false by other code, so no further update
            // begins until that happens.
            FontStyle.paintPending = true;
            this.repaint();
            while (FontStyle.paintPending) {
                Thread.yield();
            }

            // States 21 and 10 run unthrottled, as does state 0 unless stepCounter is 1, and state
            // 1 unless stageIndex is -2.
            boolean shouldSleep = true;
            int st = FontStyle.gameState;
            if (st == 21
                    || st == 10
                    || ((st == 0) && (stepCounter != 1))
                    || ((st == 1) && (FontStyle.stageIndex != -2))) {
                shouldSleep = false;
            }

            if (shouldSleep) {
                try {
                    // Busy-waits until 66 ms have passed since frameStart; the now >= frameStart
                    // test ends the wait if the clock goes backwards.
                    for (long now = System.currentTimeMillis(); ((now - frameStart) < 66L) && (now >= frameStart); now = System.currentTimeMillis()) {
                    }
                } catch (Exception e) {
                    // ignored
                }
            }

            int gt = FontStyle.gameState;
            // The play timer runs only while the state is 4 and isIdleReady() holds; in any other
            // frame firstFrame is set so that the next timed frame can skip the gap.
            if ((gt == 4) && ((FontStyle.gameState != 4) || FontStyle.isIdleReady())) {
                // The base is set one millisecond in the past, so the first elapsedMs is at least
                // 1 and the base is not reset on later frames.
                if (FontStyle.elapsedMs == 0) {
                    FontStyle.elapsedBase = System.currentTimeMillis() - 1L;
                }
                // On the first timed frame after a break, the base moves forward by the time spent
                // away; for example, if pauseStart was 1000 and timing resumes at 3000,
                // elapsedBase grows by 2000 and elapsedMs picks up where it left off.
                if (FontStyle.firstFrame) {
                    if (FontStyle.elapsedMs != 0) {
                        FontStyle.elapsedBase += System.currentTimeMillis() - FontStyle.pauseStart;
                    }
                    FontStyle.firstFrame = false;
                }
                FontStyle.pauseStart = System.currentTimeMillis();
                FontStyle.elapsedMs = (int) (System.currentTimeMillis() - FontStyle.elapsedBase);
            } else {
                FontStyle.firstFrame = true;
            }

            // Key sequence: five key bit indices packed one per byte, first key in the highest byte
            if (FontStyle.repeatCount < 5 && FontStyle.pressedKeys != 0) {
                // Shift binds looser than subtraction, so this is (4 - repeatCount) * 8:
                // repeatCount 0 selects bits 32 to 39 and repeatCount 4 selects bits 0 to 7.
                int idx = 5 - FontStyle.repeatCount - 1 << 3;
                int mapped = (int) (77326780163L >> idx & 255L);
                // Each fresh press must include the expected key bit to advance; any other press
                // resets progress to 0, and after five matches no more checks run.
                if ((FontStyle.pressedKeys & (1 << mapped)) != 0) {
                    FontStyle.repeatCount++;
                } else {
                    FontStyle.repeatCount = 0;
                }
            }
        }

        // Reached only once finished is true, which ends the midlet.
        GloftCHUK.instance.destroyApp(true);
    }

    /**
     * Holds 49 slots, created in loading step 4 and shared with Sprite.sheets, so a slot filled
     * later is seen through both fields.
     */
    static BitmapFont[] sprites;
    private static BitmapFont activeSheet;
    public  static BitmapFont textFont;

    /**
     * Ten sound slots that sndSong plays by index; an empty slot plays nothing.
     */
    private static byte[][] soundSlots;
    static {
        soundSlots = new byte[10][];
    }
    /**
     * Set to -1 (all bits) by every branch that needs a full redraw, or to selected bits such as
     * 0x6 when a flash ends.
     */
    static int redrawMask;
    /**
     * A non-zero value requests a rebuild of the offscreen menu page.
     */
    private static int bufferStale;

    private static int repeatCount;
    private static boolean paused2;
    private static String versionString = "x.x.x";
    private static String VERSION_KEY = "MIDlet-Version";
    private static String chukTag = "Chuk";
    /**
     * Static handle to the single Canvas instance.
     */
    private static FontStyle instance;
    /**
     * Pause flag shared by the run loop, pauseGame and showNotify.
     */
    private static boolean gamePaused = false;
    private static int activeIndex = -1;
    private static boolean active    = false;
    private static boolean finished  = false;
    /**
     * Gate for paint: the method returns at once unless this is true and resets it to false on
     * entry, so each frame has to be requested again by setting it.
     */
    private static boolean frameReady    = false;
    private static long frameStart;
    /**
     * Elapsed-time step for the frame: subtracted from hurtTimer and powerTime and added to
     * idleTime in updateSprites.
     */
    static int frameDelta = 0;
    private static long elapsed = 0;
    /**
     * Set by the run loop before each repaint; the loop waits until it is false again.
     */
    private static boolean paintPending;
    private static int counter;
    /**
     * Off-screen buffer that several states compose into and then copy to the screen at 0,0 with
     * the top-left anchor.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Non-null only while paint is running; it is reset to null at the end of paint even after an
     * exception.
     */
    static Graphics screenGraphics;
    /**
     * Counts every frame and is never reset here, unlike stepCounter.
     */
    private static int animTick;

    /**
     * Counts frames within the current state and picks the loading step; some steps decrement it
     * so the same step runs again on the next frame.
     */
    private static int stepCounter;
    /**
     * Selects the outer branch of paint; values with no case draw nothing.
     */
    private static int gameState;
    /**
     * showNotify compares currentMenu with this array by reference, not by contents.
     */
    private static int[] mainMenu  = {40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35};
    /**
     * Level-select list: ids 51 to 56 map through levelScreens[id - 51], and the soft keys are 34 and
     * 35.
     */
    private static int[] levelMenu   = {40, 51, 52, 53, 54, 55, 56, 34, 35};
    /**
     * Its items are 6 (sound toggle) and 8; item 8 is greyed while fewer than two levels are
     * unlocked.
     */
    private static int[] optionsMenu        = new int[]{3, 6, 8, 34, 35};
    private static int[] pauseMenu = {40, 20, 30, 6, 9, 0, 5, 34, 35};
    private static int[] currentMenu;
    /**
     * Highlighted row on the two-option screen (state 5); row n covers y = 80 + 16n to 80 + 16(n +
     * 1).
     */
    private static int menuIndex;
    /**
     * buffer[i] is the running count of extra wrapped lines for items up to i; extraLines
     * is the final count.
     */
    private static byte[] buffer       = new byte[40];
    private static byte extraLines       = 0;
    private static int   visibleItems    = 0;
    private static int   selectableItems        = 0;
    private static int   hideTick         = 0;
    /**
     * The three stacks share menuDepth, which is -1 when empty; eight slots allow at most eight
     * nested pushes.
     */
    private static int[] savedStates      = new int[8];
    private static int[][] savedMenus   = new int[8][];
    /**
     * Selection of each saved menu, restored by popMenu.
     */
    private static int[] savedSelections   = new int[8];
    /**
     * returnToScreen pops while it is at least 1, and cleanup step 6
     * pops until it is negative.
     */
    private static int   menuDepth    = -1;
    private static boolean menuOverPlay          = false;
    private static int   promoMarkerY       = 0;
    private static boolean promoSeen;
    private static int   softKeyRight;
    private static int   softKeyLeft;
    private static boolean songPending = false;
    /**
     * String number of the title shown in state 5, passed to decodeString.
     */
    private static int   confirmTitleId          = 0;
    /**
     * String numbers of the two option labels drawn in state 5.
     */
    private static int   confirmYesId          = 0;
    private static int   confirmNoId        = 0;
    private static long  splashTime    = 0;
    private static Image   splashImage  = null;
    private static boolean introSongPlayed  = false;
    /**
     * Raised by one on many loading steps and set to -1, -2 or -3 at fixed points.
     */
    private static int   stageIndex    = -1;
    /**
     * Walks sprite slots 7 to 12 in setup steps 7 and 8 and is reset to 7 between them.
     */
    private static int   sheetLoadSlot     = 0;
    static int   lastStage      = -1;

    private static int lastSceneId = -1;
    public  static boolean actionPending = false;

    private static int   pendingSelect   = -1;

    /**
     * The raw level file read in step 3 and indexed in step 14, which also keeps it as code.
     */
    private static byte[] levelData;
    private static int   levelCount;

    /**
     * Stage id of each level, searched linearly by enterStage, resetStage and event 35 to turn a
     * stage id into a level index.
     */
    private static short[] levelStageIds;

    /**
     * Number of script slots owned by each level; a level's first slot is the sum of the counts of
     * the levels before it.
     */
    private static byte[] levelSlotCounts;
    /**
     * Used as the slot count by updateSlots and paintSlots.
     */
    static int   slotCount;

    /**
     * Start offset of each slot's script in code; the next entry is where that script ends, so
     * there is one more entry than there are slots.
     */
    private static short[] scriptOffsets;
    private static byte[] code;

    /**
     * Per slot, true while its script is running; setupSlot sets it, releaseSlot clears it, and
     * updateSlots only steps slots where it is true.
     */
    static boolean[] slotRunning;

    /**
     * Per-slot frame counter, reset to -1 so the first runSlot call brings it to 0.
     */
    private static int[] slotFrames;

    /**
     * Per-slot target kind: 1 moves the camera, 2 drives a sprite bound into boundSprites, 3 drives a
     * sprite created into createdSprites.
     */
    private static byte[] slotTargetKinds;

    /**
     * Per-slot bits: value 1 enables per-frame gliding between blocks, value 2 makes updateSlots
     * restart the script when it ends.
     */
    private static byte[] slotFlags;

    private static int[] lastPos;
    /**
     * Offset of the slot's next command block, or -1 once its script has ended.
     */
    private static int[] nextPos;
    /**
     * Offset where the slot's script stops, taken from the following slot's start offset.
     */
    private static int[] endPos;
    /**
     * Per-frame step added to the target while gliding, in the same fixed point as positions.
     */
    private static int[] deltaX;
    private static int[] deltaY;

    /**
     * Sprite bound to each kind 2 slot.
     */
    private static Sprite[]  boundSprites;
    /**
     * Sprite created for each kind 3 slot; paintSlots draws these.
     */
    private static Sprite[]  createdSprites;
    /**
     * First slot and slot count of the level now playing, used by updateAll, exitStage and event
     * 35.
     */
    private static int   levelFirstSlot;
    private static int   levelSlotCount;
    /**
     * Set by enterStage when the stage is already recorded in seenStages; together with pressedKeys
     * bit value 1 it makes tick run the stage's scripts to their end in one call.
     */
    private static boolean stageSeen;

    private static Sprite focusSprite;
    private static int   moveX;
    private static int   moveY;

    private static short[] seenStages = new short[128];

    /**
     * Holds cameraFocus across a stage so restart can restore it.
     */
    private static Sprite parkedFocus;

    /**
     * Grows by 2 per tick up to 8 while the stage opening narrows the play area.
     */
    private static int    zoomStep;
    static boolean paused;
    private static int   menuPos;
    private static int   menuSize;
    private static int   pageLayout;
    /**
     * String ids for the menu title, indexed by menuPos.
     */
    private static int[] pageTitles = {206, 206, 219};
    /**
     * When false, measureText and drawStatLines compute heights without drawing.
     */
    private static boolean drawEnabled;

    /**
     * Row widths, minus one, of the side triangles drawn in paintMenu.
     */
    private static int[] markerWidths = new int[]{0, 1, 2, 1, 0};

    /**
     * While null, idle time builds up in player states 0 and 22 and can trigger the banner.
     */
    static Sprite targetEntity;
    static long targetTimer;
    static Sprite activeEffect;
    /**
     * Milliseconds counted by tickEffect in the current effect phase.
     */
    static long effectTimerMs;
    static Sprite bannerActor;
    /**
     * Set to 3000 when the banner starts; idleTime only accumulates while this is zero or less.
     */
    static long bannerTimer;
    static long overlayTimer2;
    static Sprite cameraFocus;
    static byte cameraMode;
    /**
     * The three camera fields are reset at the end of every player update and set again only for
     * certain states or attachments.
     */
    static boolean cameraEnabled = false;

    static int cameraLimit = 0;

    static int cursorY = 0;
    private static boolean needsRedraw2 = false;
    /**
     * Sub-mode of state 4: 0 is the full play view, 11 a text screen, 110 and 111 banded views.
     */
    static int subState;

    private static int nextSubState = -1;
    /**
     * Serves as a frame counter for both sub-state 11 and state 100.
     */
    private static int screenFrames;
    /**
     * The cheat sequence raises this to 15, and menus grey or hide entries while it is below 2.
     */
    private static int level = 1;
    static int currentLevel = -1;

    private static int previousLevel = -1;

    private static Sprite player;
    private static Sprite camera;

    private static int bgColor = 0;

    /**
     * Together with pulseMax and pulseStep this forms a value that bounces between 0 and pulseMax,
     * with pulseStep's sign giving the direction.
     */
    private static int pulseValue;
    private static int pulseMax;
    private static int pulseStep;
    private static int pulseX;
    private static int pulseY;

    private static int flashTimer;

    private static int[] cheatKeys = new int[]{262144, 128, 512, 8, 2, 262144};
    private static int cheatStep = 0;
    private static int   cheatTimer = 0;

    /**
     * Key bit masks that must be matched in order against pressedKeys.
     */
    private static int[] unlockKeys = new int[]{262144, 2, 8, 512, 128, 262144};
    private static int   unlockStep = 0;
    private static int   unlockTimeout = 0;
    private static int   bulletTimer;

    private static String message;
    private static int   messageTimer;

    /**
     * Requests a full HUD redraw; enterSubState sets it and paintHud clears it at the end.
     */
    static boolean hudRedraw;
    static boolean hpRedraw;

    static boolean comboRedraw;
    static boolean itemRedraw;
    static boolean powerRedraw;
    private static int   mapViewX = 0;
    private static int   mapViewY = 0;

    /**
     * ringCol and ringRow are the first map column and row held in the ring buffer.
     */
    private static int ringCol = 0;
    private static int ringRow = 0;
    /**
     * ringColOffset and ringRowOffset are the ring offsets: the buffer column and row where ringCol and
     * ringRow are stored.
     */
    private static int ringColOffset = 0;
    private static int ringRowOffset = 0;
    /**
     * mapRebuild and forceRebuild each force a full buffer rebuild on the next renderMap; both
     * are cleared there.
     */
    private static boolean mapRebuild = false;

    static int shakeTimer;

    static int lastIndex = 0;
    /**
     * Height of the band filled with bgColor across the top of the banded views (110 and 111); the
     * visible middle band is midBarHeight tall below it.
     */
    static int hudY = 14;

    static int viewWidth = 128;
    /**
     * Height of the play area: 146 at stage start, less twice zoomStep during the opening; opcode
     * 12 uses half of it to centre the camera.
     */
    static int midBarHeight = 146;

    private static boolean forceRebuild;
    private static int   startMessageId;
    private static boolean saveOnEntry;

    /**
     * Indexed by currentLevel. The values 0, 1 and 2 choose the extra sprite sets in step 1 and the
     * song in step 15.
     */
    static final int[] levelTypes = {2, 2, 2, 0, 0, 0};
    /**
     * Searched by changeScreen. The index of a match plus one is compared with level to track
     * the furthest entry reached.
     */
    private static int[] levelScreens = new int[]{0, 1, 2, 3, 4, 5, 6};

    /**
     * One tile id per map cell, read by drawTile; 255 means empty.
     */
    static byte[] tileMap;
    /**
     * Record stream parsed by loadLevel; every multi-byte value in it is a 16-bit little-endian
     * short, low byte first.
     */
    private static byte[] objectRecords;

    /**
     * mapWidth, mapHeight and mapCells are read from the map header in step 3 and set to -1 by
     * clearLevelData.
     */
    static int mapWidth;
    static int mapHeight;

    private static int mapCells;
    private static int enemySpawnTimer;
    private static int powerupTimer;
    private static boolean hasPatches = false;
    private static int playerLevel;
    private static int xpPoints;
    private static boolean restoreOnLoad = false;
    private static boolean snapshotOnLoad = false;
    public static boolean fullscreen;
    /**
     * Number of frames the state-4 notice stays on screen; each paint of subState 0 decrements
     * it.
     */
    public static int noticeFrames;
    private static int   pendingLevel;
    private static String dialogText;
    private static long  dialogTimer;
    /**
     * Index of the heading suffix for state 10; -1 means there is no heading and the body text
     * moves up to y 53.
     */
    private static int   headingIndex;
    /**
     * One flag for each sprite set 0 to 41. Steps 1 and 4 set them, and steps 4 to 9 use them to
     * drop sets or load them.
     */
    private static boolean[] neededSheets = new boolean[42];
    /**
     * Reset per load, then incremented once per type 3 record and by values[18] of each type 7
     * sprite.
     */
    private static int   enemyTotal;
    /**
     * Largest value of rawX plus recordOffsetX seen across all records of the current load.
     */
    private static int   maxRecordX = 0;
    /**
     * Added to every record's rawX; loadLevel sets it to 0 before parsing, so within a load frameX
     * equals rawX.
     */
    static int   recordOffsetX = 0;
    /**
     * String number drawn on the subState 11 screen.
     */
    private static int   loadState;
    private static boolean bonusUsed;
    private static boolean pendingLoad = false;

    /**
     * Pools filled through addToPool, where a slot holding a type-0 sprite counts as free.
     */
    static Sprite[] enemySprites = new Sprite[30];
    static Sprite[] pickupSprites = new Sprite[20];
    static Sprite[] shotSprites = new Sprite[20];
    static Sprite[] coins = new Sprite[10];
    static Sprite[] itemSprites = new Sprite[25];
    static Sprite[] companionSprites = new Sprite[5];
    static Sprite[] doors = new Sprite[30];
    static Sprite[] platformSprites = new Sprite[3];
    static Sprite[] decorSprites = new Sprite[10];

    static Sprite spareSprite = null;

    /**
     * Kept in ascending layer order over its first sortedCount entries; addSortedSprite refuses
     * entries past 250.
     */
    static Sprite[]  activeSprites = new Sprite[250];
    static int     sortedCount = 0;
    /**
     * Appended by addOverlaySprite in arrival order, at most 150 entries.
     */
    static Sprite[] extraSprites = new Sprite[150];
    static int     extraSpriteCount = 0;

    private static int deferredCount = 0;

    /**
     * Queue of sprites added while an update runs, at most 62, replayed at the end of
     * updateSprites.
     */
    private static Sprite[] deferredSprites = new Sprite[62];
    private static int eventSpriteCount = 0;

    private static Sprite[] eventSprites = new Sprite[20];

    /**
     * Sprites take the first null slot; findRegistrySlot and the removal loop search it linearly.
     */
    static Sprite[] spriteRegistry = new Sprite[400];
    /**
     * True only while updateSprites runs; it routes addSortedSprite into the deferred queue.
     */
    private static boolean updatingSprites;
    /**
     * Permutation of indices into renderSprites' sorted array, reordered by the matching keys in
     * sortKeys.
     */
    private static int[] sortOrder = new int[40];
    private static int[] sortKeys = new int[40];
    /**
     * Number of used entries in the parallel arrays entrySheets, entryFrames, entryLayers, offsetX,
     * offsetY and entryListed, which share one index and hold at most 200 entries.
     */
    private static int entryCount;
    private static int entrySpriteCount;

    /**
     * Per draw entry: a non-negative value indexes sprites; -1 means entryFrames holds an index
     * into entrySprites instead of a frame.
     */
    private static byte[] entrySheets = new byte[200];
    private static short[] entryFrames = new short[200];
    /**
     * Per tile id: entryLayers gives its layer, offsetX/offsetY its position, entryListed marks it as
     * already collected.
     */
    private static byte[] entryLayers = new byte[200];
    private static short[] offsetX = new short[200];
    private static short[] offsetY = new short[200];

    private static boolean[] entryListed = new boolean[200];
    private static Sprite[]  entrySprites = new Sprite[50];

    /**
     * Flattened grid index: the draw entries of cell c are cellItems[cellStarts[c]] up to
     * cellItems[cellStarts[c + 1] - 1].
     */
    private static short[] cellItems;
    private static short[] cellStarts;
    /**
     * Entry 2 is the number of valid entries in visibleList.
     */
    private static int[] layerCounts = new int[3];

    private static short[][]  layerTiles = new short[3][80];

    /**
     * Shares the same array as layerTiles[2], so writes through either name are seen by both.
     */
    private static short[] visibleList = layerTiles[2];
    /**
     * The 48 px cell the camera was in at the last layer refresh.
     */
    private static int   cacheCol;
    private static int   cacheRow;
    private static int   gridCols;
    private static int   gridRows;
    private static int   baseSize = 233;

    static boolean storeReadOk = false;
    static boolean optionEnabled = true;

    /**
     * Saved sprite state applied by loadLevel only while restoreOnLoad is set; each record is a
     * 16-bit id, a kind byte, then as many bytes as readState consumes.
     */
    private static byte[] extraData;
    /**
     * A value of -1 means there is no saved game, which hides Continue.
     */
    private static byte continueLevel = -1;

    private static Random random = new Random();

    private static int[] randomTable;

    private static boolean audioEnabled = true;

    private static int cooldownTimer;
    /**
     * Key masks rebuilt each frame in run: inputState is the current key state, pressedKeys the new
     * presses and heldKeys last frame's state.
     */
    static int inputState;
    static int pressedKeys;
    static int heldKeys;
    private static int keyHeldFrames = 0;
    /**
     * Frames left in the repeated-press window; -1 means that no window is open.
     */
    private static int repeatWindow = -1;
    static int repeatMask;
    static boolean doubleTap = false;

    /**
     * Press and release bits gathered between frames; run folds them into inputState, then clears
     * keysDown.
     */
    private static int keysDown;

    private static int keysReleased;
    private static int[] keyBuffer = new int[32];
    private static int keyHead = 0;
    private static int keyCount = 0;

    private static byte[][] stringTable;
    /** File path. */
    private static String   packPath;

    private static int[] packOffsets;
    private static int packEntryCount;

    private static byte[][] packEntries;

    /**
     * Fields of the play timer kept by run: elapsedMs is measured from elapsedBase, and pauseStart
     * records the last timed frame so that time spent away can be left out.
     */
    private static boolean  firstFrame = true;
    private static long     pauseStart = 0L;
    private static long     elapsedBase = 0L;
    /**
     * Time in milliseconds, shown as m:ss in state 25.
     */
    private static int  elapsedMs = 0;
    private static boolean  timerRunning;
    /**
     * Running total that every paint of state 25 increases by bonus*10 + combo*50.
     */
    private static int   bonusPoints = 0;
    private static int   highScore = 0;

    /**
     * Weighted by 10 in state 25; combo is weighted by 50.
     */
    static short bonusTotal = 0;
    static short comboTotal = 0;
    /**
     * savedBonus and savedCombo hold bonus and combo as they were at the last snapshot.
     */
    private static short savedBonus = 0;
    private static short savedCombo = 0;
    /**
     * Used by state 25 as a running y cursor, restarting at 40 on every paint.
     */
    private static int resultsY = 0;

    /**
     * Stops, deallocates and closes the player in that order, then clears the field; if any step
     * throws, the exception is ignored and the field keeps its reference.
     */
    static final void sndStop() {
        if (FontStyle.musicPlayer != null) {
            try {
                FontStyle.musicPlayer.stop();
                FontStyle.musicPlayer.deallocate();
                FontStyle.musicPlayer.close();
                FontStyle.musicPlayer = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Starts the sound in slot index, replacing whatever was playing; slot 8 and a disabled audio
     * setting are ignored, and the loops argument is not read.
     */
    static final void sndSong(int index, int loops) {
        if (index == 8) {
            return;
        }
        if (!FontStyle.audioEnabled) {
            return;
        }
        sndStop();
        try {
            // Slot data must hold at least four bytes; a shorter array, or an index outside the
            // ten slots, throws inside the try and ends in sndStop.
            if (FontStyle.soundSlots[index] != null) {
                // Standard MIDI files start with "MThd"
                if (FontStyle.soundSlots[index][0] == 77 && FontStyle.soundSlots[index][1] == 84
                        && FontStyle.soundSlots[index][2] == 104 && FontStyle.soundSlots[index][3] == 100) {
                    FontStyle.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(FontStyle.soundSlots[index]), "audio/midi");
                } else {
                    FontStyle.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(FontStyle.soundSlots[index]), "audio/amr");
                }
            }
            // Skipped when the slot is empty, so the earlier sndStop leaves silence.
            if (FontStyle.musicPlayer != null) {
                FontStyle.musicPlayer.realize();
                FontStyle.musicPlayer.prefetch();
                FontStyle.musicPlayer.start();
            }
            return;
        } catch (Exception e) {
            // Any failure while creating or starting the player leaves no player held.
            sndStop();
            FontStyle.musicPlayer = null;
            return;
        }
    }

    /**
     * The instance is stored before the thread starts, so run and any static code that uses
     * instance see this canvas.
     */
    FontStyle() {
        this.setFullScreenMode(true);
        FontStyle.instance = this;
        new Thread(this).start();
    }

    @Override
    protected final void showNotify() {
        // Clearing gamePaused resumes full updates in run, and redrawMask = -1 sets every bit.
        FontStyle.active  = true;
        FontStyle.gamePaused = false;
        FontStyle.redrawMask = -1;
        if (FontStyle.gameState == 5) {
            FontStyle.menuIndex = 1;
        }
        FontStyle.hudRedraw = true;
        // Song 3 is restarted only in state 2 while currentMenu is mainMenu, or in state 1
        // while stageIndex is -2; songPending is cleared in those cases too.
        if ((FontStyle.gameState == 2) && (FontStyle.currentMenu == FontStyle.mainMenu)
                || (FontStyle.gameState == 1) && (FontStyle.stageIndex == -2)
        ) {
            sndSong(3, 1);
            FontStyle.songPending = false;
        }
    }

    @Override
    protected final void hideNotify() {
        // Hiding the canvas pauses the loop and stops music through the same path as an explicit
        // pause.
        FontStyle.pauseGame();
    }

    public static void pauseGame() {
        // Makes run skip input, update and drawing until showNotify clears the flag.
        FontStyle.gamePaused = true;
        sndStop();
        FontStyle.redrawMask = -1;
        if (!FontStyle.paused2) {
            FontStyle.paused2 = false;
        }
        sndStop();
        FontStyle.hideTick = 0;
        int state;
        switch (state = FontStyle.gameState) {
            case 6:
            case 2:
                return;
            // In state 4, when isIdleReady() holds, activeIndex is set to 2; the other states
            // change nothing more.
            case 4:
                if (FontStyle.isIdleReady()) {
                    FontStyle.activeIndex = 2;
                }
                break;
        }
    }

    /*
     * Runs the game one frame at a time as a Canvas: updateFrame bumps the frame counters and branches
     * on gameState, a number that selects the current screen or phase. Loading is spread over many
     * calls, one step per call, with stepCounter picking the step, so each frame does only a small
     * part of the work. Resource bundles follow a fixed order of calls: loadResources, then
     * readResource by index, then clearResources before the next bundle. Input comes in as bits in
     * pressedKeys, and menus and play test those bits against masks. State lives in static fields shared
     * with Sprite, Dialog and BitmapFont, and updateFrame is synchronized so one frame update runs at
     * a time.
     */

    /**
     * Every branch is inside one try block, so an exception from any step is printed and the frame
     * ends, and the next call carries on from the same state.
     */
    private static synchronized void updateFrame() {
        try {
            animTick++;
            stepCounter++;

            // States 0 and 1 load and set up, 2 and 6 read input, 4 is play, and the rest are
            // menus, dialogs and end screens.
            switch (gameState) {
                case 0:
                    // loading runs one step per frame
                    switch (stepCounter) {
                        // Step 0 does nothing, so the first frame of the state returns at once.
                        case 0:
                            break;
                        case 1:
                            try {
                                // If the image can't load, the error is printed and splashImage
                                // stays null for step 3.
                                splashImage = Image.createImage("/g");
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                // The image is 144 by 168 but the clip is 128 by 160, so drawing
                                // that relies on the clip stays inside the top-left area.
                                offscreenImage = Image.createImage(144, 168);
                                offscreenGraphics = offscreenImage.getGraphics();
                                offscreenGraphics.setClip(0, 0, 128, 160);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            break;
                        case 3:
                            offscreenGraphics.setColor(0xFFFFFF);
                            offscreenGraphics.fillRect(0, 0, 128, 160);
                            // Anchor 3 is Graphics.HCENTER | VCENTER, so the splash is centred at
                            // (64, 80) in the 128 by 160 area; the image is then dropped, and the
                            // time is saved so the default step can time the splash.
                            offscreenGraphics.drawImage(splashImage, 64, 80, 3);
                            splashImage = null;
                            splashTime = System.currentTimeMillis();
                            break;
                        case 4:
                            sprites = new BitmapFont[49];
                            // Both fields point to one array, so slots filled in later steps are
                            // visible to Sprite without being copied.
                            Sprite.sheets = sprites;
                            stageIndex = 0;
                            persistState(false);
                            break;
                        case 5:
                            stageIndex++;
                            break;
                        case 6:
                            stageIndex++;
                            // The sound bundle must be cleared before "/d1" is loaded, and
                            // System.gc() runs in between to free it.
                            loadResources("/snd", true);
                            byte[] soundData = null;
                            for (int s = 0; s < 10; s++) {
                                soundData = readResource(s);
                                soundSlots[s] = soundData;
                            }
                            clearResources();
                            System.gc();
                            loadResources("/d1", true);
                            sprites[42] = new BitmapFont();
                            activeSheet = sprites[42];
                            // Slots 42 and 43 are each parsed from entries 0 and 1 of "/d1", then
                            // given palettes 0 and 1. releaseTempData comes last because the
                            // palettes are built first.
                            activeSheet.parse(readResource(0), 0);
                            sprites[43] = new BitmapFont();
                            textFont = sprites[43];
                            textFont.parse(readResource(1), 0);
                            activeSheet.loadPalette(0, 0, -1, -1);
                            activeSheet.loadPalette(1, 0, -1, -1);
                            textFont.loadPalette(0, 0, -1, -1);
                            textFont.loadPalette(1, 0, -1, -1);
                            activeSheet.releaseTempData();
                            textFont.releaseTempData();
                            break;
                        case 7:
                            stageIndex++;
                            clearResources();
                            loadResources("/d2", true);
                            break;
                        case 8:
                            stageIndex++;
                            sprites[44] = new BitmapFont();
                            // Slot 44 is parsed and its palette built while "/d2" is still open,
                            // and the bundle is cleared only after that.
                            sprites[44].parse(readResource(0), 0);
                            sprites[44].loadPalette(0, 0, -1, -1);
                            sprites[44].releaseTempData();
                            clearResources();
                            break;
                        default:
                            // the splash stays up for at most three seconds
                            long now = System.currentTimeMillis();
                            // now < splashTime also ends the wait, so a clock that moved
                            // backwards can't hold the splash forever.
                            if (now < splashTime || now - splashTime > 3000L) {
                                stageIndex = -1;
                                loadResources("/s", true);
                                byte[] data = readResource(0);
                                // Entry 0 holds the string table. Entry 1 is read, but its result
                                // is not kept.
                                readResource(1);
                                byte[] src = data;
                                // The count is two bytes, low byte first: bytes 3, 0 give 3
                                // strings. If the count is 0, stringTable is left as it was.
                                int stringCount = (src[0] & 0xFF) | ((src[1] & 0xFF) << 8);
                                if (stringCount > 0) {
                                    stringTable = new byte[stringCount][];
                                }
                                int offset = 2;
                                for (int n = 0; n < stringCount; n++) {
                                    // Each string's length is two bytes, high byte first (the
                                    // opposite order to the count): bytes 0x01, 0x02 give 258, and
                                    // that many bytes are copied after them. offset then moves
                                    // past both the length and the data.
                                    int len = ((src[offset++] & 0xFF) << 8) | (src[offset++] & 0xFF);
                                    stringTable[n] = new byte[len];
                                    System.arraycopy(src, offset, stringTable[n], 0, len);
                                    offset += len;
                                }
                                clearResources();
                                // The string table is read and the bundle cleared before the string
                                // is decoded, and only then does control move to state 101.
                                BitmapFont.charTable = decodeString(280);
                                setState(101);
                            }
                            break;
                    }
                    break;
                case 1:
                    stageIndex++;
                    switch (stepCounter) {
                        case 0:
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, 128, 160);
                            break;
                        case 1:
                            // Reads the MIDlet-Version property from the application descriptor in
                            // place of the "x.posX.posX" default.
                            versionString = ((MIDlet) GloftCHUK.instance).getAppProperty(VERSION_KEY);
                            GloftCHUK midlet = GloftCHUK.instance;
                            FontStyle canvas = instance;
                            // Fixes the layout for a 128 by 160 screen: halfWidth 64, halfHeight
                            // 80, topY 160*5/100 = 8, middleY 80, bottomY 160*92/100 = 147.
                            Dialog.screenWidth = 128;
                            Dialog.screenHeight = 160;
                            Dialog.halfWidth = Dialog.screenWidth >> 1;
                            Dialog.halfHeight = Dialog.screenHeight >> 1;
                            Dialog.topY = Dialog.screenHeight * 5 / 100;
                            Dialog.middleY = Dialog.screenHeight / 2;
                            Dialog.bottomY = Dialog.screenHeight * 92 / 100;
                            // The upper limit is 64 - 128*15/100 = 64 - 19 = 45, so a
                            // softKeyOffset outside 0 to 45 switches softKeyMode to 2.
                            if (DeviceConfig.softKeyOffset < 0
                                || DeviceConfig.softKeyOffset > Dialog.screenWidth / 2 - Dialog.screenWidth * 15 / 100) {
                                Dialog.softKeyMode = 2;
                            }
                            // Dialog is set up only once, and only when both the MIDlet and this
                            // canvas exist; otherwise a message is printed and setup goes on
                            // without it.
                            if (Dialog.midlet == null) {
                                if (midlet == null) {
                                    System.out.println("MIDlet instance can't be null");
                                } else if (canvas == null) {
                                    System.out.println("Canvas instance can't be null");
                                } else {
                                    Dialog.midlet = midlet;
                                    Dialog.canvas = canvas;
                                    Dialog.init();
                                    new StringBuffer().append(Dialog.version).append("").toString();
                                }
                            }
                            // This must run after Dialog.init, because it asks Dialog whether the
                            // bonus is available.
                            for (int m = 0; m < mainMenu.length; m++) {
                                if (mainMenu[m] == 41 && !Dialog.isBonusAvailable()) {
                                    mainMenu[m] |= 0x20000;
                                }
                            }
                            break;
                        case 2:
                            // Spacing is half the first glyph height, with the byte read unsigned:
                            // a height of 12 gives 6.
                            textFont.letterSpacing = (textFont.glyphHeights[0] & 0xFF) >> 1;
                            break;
                        case 3:
                            loadResources("/a", true);
                            sprites[47] = new BitmapFont();
                            sprites[47].parse(readResource(0), 0);
                            clearResources();
                            break;
                        case 4:
                            loadResources("/d3", true);
                            break;
                        case 5:
                            break;
                        case 6:
                            clearResources();
                            loadResources("/d4", true);
                            sheetLoadSlot = 7;
                            break;
                        case 7:
                            // Builds one slot per frame from sheetLoadSlot 7 to 12, using bundle entry
                            // sheetLoadSlot - 7, and skips slots 9 and 10 (entries 2 and 3).
                            // Decrementing stepCounter repeats this step until sheetLoadSlot reaches
                            // 13; then the bundle is cleared and sheetLoadSlot is reset for step 8.
                            if (sheetLoadSlot < 13) {
                                if (sheetLoadSlot != 9 && sheetLoadSlot != 10) {
                                    sprites[sheetLoadSlot] = new BitmapFont();
                                    sprites[sheetLoadSlot].parse(readResource(sheetLoadSlot - 7), 0);
                                }
                                sheetLoadSlot++;
                                stepCounter--;
                            } else {
                                clearResources();
                                sheetLoadSlot = 7;
                            }
                            break;
                        case 8:
                            // Builds every palette of one loaded slot per frame, repeating like
                            // step 7; slots 9 and 10, and any null slot, are skipped.
                            if (sheetLoadSlot < 13) {
                                BitmapFont fnt = sprites[sheetLoadSlot];
                                if (sheetLoadSlot != 9 && sheetLoadSlot != 10 && fnt != null) {
                                    for (int k = 0; k < fnt.paletteCount; k++) {
                                        fnt.loadPalette(k, 0, -1, -1);
                                    }
                                    fnt.releaseTempData();
                                }
                                sheetLoadSlot++;
                                stepCounter--;
                            }
                            // This runs on every pass of step 8, so a new banner sprite is built
                            // each time and the last one is kept.
                            bannerActor = new Sprite((byte) 1, new int[]{0}, 11, 0, 0, -1);
                            break;
                        case 9:
                            camera = new Sprite();
                            Sprite.camera = camera;
                            // Camera setup and the first title draw happen in the same frame;
                            // steps 12 to 14 repeat the same draw.
                            fillBlack(offscreenGraphics, 0);
                            sprites[44].drawChar(offscreenGraphics, 0, 64, 94, 0);
                            stageIndex = -3;
                            break;
                        case 10:
                            stageIndex = -3;
                            // The song starts here, so songPending is cleared to stop state 2
                            // from starting it again.
                            sndSong(3, 1);
                            songPending = false;
                            break;
                        case 11:
                            stageIndex = -2;
                            // Waits here until a frame has some input bit set, by holding
                            // stepCounter at this step.
                            if (pressedKeys == 0) {
                                stepCounter--;
                            }
                            break;
                        case 12:
                        case 13:
                        case 14:
                            stageIndex = -3;
                            fillBlack(offscreenGraphics, 0);
                            sprites[44].drawChar(offscreenGraphics, 0, 64, 94, 0);
                            break;
                        case 15:
                            stageIndex = -3;
                            introSongPlayed = true;
                            // Marks that the intro just played the song, then switches to menu key
                            // codes and state 2.
                            setMenu(mainMenu, 1);
                            setState(2);
                            break;
                    }
                    break;
                case 2:
                    // Runs only on the first frame of state 2 with the menu key codes active. A
                    // song deferred through songPending starts here, unless the intro has just
                    // started it.
                    if (stepCounter == 1 && currentMenu == mainMenu) {
                        if (!introSongPlayed && songPending) {
                            sndSong(3, 1);
                            songPending = false;
                        }
                        introSongPlayed = false;
                    }
                    handleMenuInput();
                    break;
                case 4:
                    // activeIndex counts down to 0 and stays at -1 when unused; reaching 0 or
                    // having input bit 0x10000 set asks to leave play.
                    if (activeIndex >= 0) {
                        activeIndex--;
                    }
                    if ((pressedKeys & 0x10000) != 0 || activeIndex == 0) {
                        boolean handled = false;
                        // Leaves for state 6 only when isIdleReady allows it; otherwise this frame
                        // goes on with normal play.
                        if (isIdleReady()) {
                            sndStop();
                            pushMenu();
                            setMenu(pauseMenu, 1);
                            setState(6);
                            noticeFrames = 0;
                            handled = true;
                        }
                        if (handled) {
                            break;
                        }
                    }
                    // The message shows for messageTimer frames and is cleared on the frame the
                    // count reaches zero.
                    if (messageTimer > 0 && --messageTimer == 0) {
                        message = null;
                    }
                    // bannerTimer and overlayTimer2 go down by frameDelta each frame, not by one,
                    // so they can end below zero.
                    if (bannerTimer > 0L) {
                        bannerActor.tickAnimation();
                        bannerTimer -= frameDelta;
                    }
                    if (overlayTimer2 > 0L) {
                        overlayTimer2 -= frameDelta;
                    }
                    if (pulseX != -1) {
                        // pulse speed drops with the player's distance from the fade point
                        int dx = (player.posX - pulseX) >> 8;
                        int dy = (player.posY - pulseY) >> 8;
                        int distSq = dx * dx + dy * dy;
                        int speed = 8;
                        if (distSq > 230400) {
                            speed = 4;
                        } else if (distSq != 0) {
                            speed = 8 - (distSq << 2) / 230400;
                        }
                        // Only the size of the rate changes here; its sign, and so the direction
                        // of the pulse, is kept.
                        if (pulseStep < 0) {
                            pulseStep = -speed << 16;
                        } else {
                            pulseStep = speed << 16;
                        }
                    }
                    // When the value passes either end it is clamped and pulseStep flips, so it
                    // moves back and forth between 0 and pulseMax.
                    pulseValue += pulseStep;
                    if (pulseValue >= pulseMax) {
                        pulseValue = pulseMax;
                        pulseStep = -pulseStep;
                    }
                    if (pulseValue <= 0) {
                        pulseValue = 0;
                        pulseStep = -pulseStep;
                    }
                    // While a flash is counting down, sub-state logic and camera updates are
                    // skipped entirely; the frame where it ends sets redrawMask bits 0x6.
                    if (flashTimer > 0) {
                        if (--flashTimer <= 0) {
                            redrawMask |= 0x6;
                        }
                    } else {
                        switch (subState) {
                            case 0:
                                // A selection still to be entered takes priority; enterStage
                                // runs and the method returns, so the camera is not updated on
                                // that frame.
                                if (actionPending && pendingSelect != -1) {
                                    enterStage(pendingSelect);
                                    actionPending = false;
                                    pendingSelect = -1;
                                    return;
                                } else {
                                    updateSprites();
                                    updateSlots();
                                    // nextSubState passes a new sub-state in once and is then left at
                                    // 0, so later passes through this check keep subState at 0.
                                    if (nextSubState != -1) {
                                        subState = nextSubState;
                                        nextSubState = 0;
                                    }
                                    if (targetEntity != null) {
                                        // A params[1] of -1 turns the limit off. Otherwise
                                        // targetTimer is divided by 1000 before the check, so a
                                        // params[1] of 30 calls failLevel after targetTimer
                                        // reaches 30000.
                                        if (targetEntity.params[1] != -1 && targetTimer / 1000L >= targetEntity.params[1]) {
                                            failLevel(0x2A);
                                        }
                                        targetTimer += frameDelta;
                                    }
                                    tickEffect();
                                    // key sequence that toggles the sprite cheat mode
                                    if ((pressedKeys & cheatKeys[cheatStep]) != 0) {
                                        if (++cheatStep == cheatKeys.length) {
                                            Sprite.cheatMode = !Sprite.cheatMode;
                                            cheatStep = 0;
                                        }
                                        cheatTimer = 20;
                                    } else {
                                        cheatTimer--;
                                        if (cheatTimer <= 0) {
                                            cheatTimer = 20;
                                            cheatStep = 0;
                                        }
                                    }
                                }
                                break;
                            case 11:
                                // Counts frames in this sub-state: the music changes on frame 5,
                                // and from frame 7 any input moves to state 10.
                                if (++screenFrames == 5) {
                                    sndStop();
                                    sndSong(1, 1);
                                }
                                if (screenFrames > 6 && pressedKeys != 0) {
                                    restoreOnLoad = true;
                                    snapshotOnLoad = false;
                                    refreshCaption();
                                    headingIndex = -1;
                                    setState(10);
                                    // stepCounter is zeroed after setState, so state 10 starts
                                    // from step 0 whatever setState set; setting all bits of both
                                    // flag words forces a full redraw.
                                    stepCounter = 0;
                                    redrawMask = -1;
                                    bufferStale = -1;
                                }
                                // Returning here skips the camera update for this sub-state.
                                return;
                            case 110:
                                tickEffect();
                                tick();
                                break;
                            case 111:
                                restart();
                                break;
                        }
                        // This check runs again because the sub-state code above can change
                        // gameState, and then the camera is left alone.
                        if (gameState == 4) {
                            switch (cameraMode) {
                                case 0:
                                    if (cameraFocus != null && cameraEnabled) {
                                        // tx and ty measure how far the camera is from putting the
                                        // focus at a fixed point, in the same shifted units: 16384
                                        // across, and 18688 + 3072 down.
                                        int tx = 16384 - (camera.posX + cameraFocus.posX);
                                        int ty = 18688 - (camera.posY + cameraFocus.posY) + 3072;
                                        int bonus = 0;
                                        // The bonus applies only for this pairing of stage values,
                                        // and it is read from the linked sprite's params[5].
                                        if (cameraFocus.type == 2 && player.attached != null
                                            && player.attached.type == 12 && player.attached.params[0] == 2) {
                                            bonus = player.attached.params[5];
                                        }
                                        // Each frame tx moves toward cameraLimit << 8 by (8 +
                                        // bonus) << 8 from below, or (8 - bonus) << 8 from above,
                                        // without going past it. Sprite.scrollBlock values 2 and 3
                                        // each stop one direction unless bonus is non-zero. For
                                        // example, with cameraLimit 0, tx -5000 becomes -2952.
                                        if (tx < (cameraLimit << 8)) {
                                            if (Sprite.scrollBlock != 2 || bonus != 0) {
                                                tx = tx + ((8 + bonus) << 8);
                                                if (tx > (cameraLimit << 8)) {
                                                    tx = cameraLimit << 8;
                                                }
                                            }
                                        } else if (tx > (cameraLimit << 8) && (Sprite.scrollBlock != 3 || bonus != 0)) {
                                            tx = tx - ((8 - bonus) << 8);
                                            if (tx < (cameraLimit << 8)) {
                                                tx = cameraLimit << 8;
                                            }
                                        }
                                        // ty moves toward 0 by 2048 per frame and is clamped at 0;
                                        // scrollBlock 0 stops the move upward from below and
                                        // scrollBlock 1 stops the move down from above.
                                        if (ty < 0) {
                                            if (Sprite.scrollBlock != 0) {
                                                ty += 2048;
                                                if (ty > 0) {
                                                    ty = 0;
                                                }
                                            }
                                        } else if (ty > 0 && Sprite.scrollBlock != 1) {
                                            ty -= 2048;
                                            if (ty < 0) {
                                                ty = 0;
                                            }
                                        }
                                        // bx is the camera x that leaves the remaining offset tx
                                        // between the focus and the target point, so the camera
                                        // trails the focus instead of jumping to it.
                                        int bx = -cameraFocus.posX + 16384 - tx;
                                        if (cameraFocus == Sprite.lockedActor) {
                                            int idx = Sprite.zoneOwner.params[3];
                                            int[] bounds = new int[]{Sprite.zoneLeft[idx], Sprite.zoneTop[idx], Sprite.zoneRight[idx], Sprite.zoneBottom[idx]};
                                            if ((-bx < bounds[0] && bx >= camera.posX) || (-bx + 0x8000 > bounds[2] && bx <= camera.posX)) {
                                                if (-bx + 0x8000 >= bounds[2]) {
                                                    camera.posX = 0x8000 - bounds[2];
                                                }
                                            } else {
                                                camera.posX = bx;
                                            }
                                        } else if (targetEntity != null) {
                                            int[] bounds = targetEntity.getBounds();
                                            // The camera keeps its x if moving would show past the
                                            // target's left bound or right bound; -bx + 0x8000 is
                                            // the far edge of a view 0x8000 wide. When that edge
                                            // reaches bounds[2], x is pinned so the view ends at
                                            // that bound.
                                            if ((-bx < bounds[0] && bx >= camera.posX) || (-bx + 0x8000 > bounds[2] && bx <= camera.posX)) {
                                                if (-bx + 0x8000 >= bounds[2]) {
                                                    camera.posX = 0x8000 - bounds[2];
                                                }
                                            } else {
                                                camera.posX = bx;
                                            }
                                        } else if (camera.posX > bx) {
                                            camera.posX = bx;
                                        }
                                        camera.posY = -cameraFocus.posY + 18688 - ty + 3072;
                                    }
                                    break;
                            }
                            // shakeTimer only counts down here.
                            if (shakeTimer > 0) {
                                shakeTimer--;
                            }
                            // keep the camera inside the map
                            int minX = -((mapWidth * 12) - viewWidth << 8);
                            int minY = -((mapHeight * 12) - midBarHeight << 8);
                            if (camera.posX > 0) {
                                camera.posX = 0;
                            }
                            if (camera.posX < minX) {
                                camera.posX = minX;
                            }
                            if (camera.posY > 0) {
                                camera.posY = 0;
                            }
                            if (camera.posY < minY) {
                                camera.posY = minY;
                            }
                        }
                    }
                    break;
                case 5:
                    // A two-item menu: bits 0x900 move forward and bits 0x404 move back, wrapping
                    // between 0 and 1. A confirm bit picks confirmYesId or confirmNoId.
                    if ((pressedKeys & 0x900) != 0) {
                        menuIndex++;
                        if (menuIndex > 1) {
                            menuIndex = 0;
                        }
                        redrawMask = -1;
                        bufferStale = -1;
                    } else if ((pressedKeys & 0x404) != 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 1;
                        }
                        redrawMask = -1;
                        bufferStale = -1;
                    } else if ((pressedKeys & 0x810000) != 0 || (pressedKeys & 0x4020) != 0) {
                        selectItem(menuIndex == 0 ? confirmYesId : confirmNoId);
                    }
                    break;
                case 6:
                    handleMenuInput();
                    break;
                case 10:
                    runPhase();
                    break;
                case 11:
                    runPhaseCleanup();
                    break;
                case 21:
                    // Input bits become a Dialog key code, and the first match in this order wins;
                    // with both 0x404 and 0x900 set, 21 is sent. A frame with no matching bit
                    // sends 0.
                    int opt = 0;
                    if ((pressedKeys & 0x8000) != 0) {
                        opt = 26;
                    } else if ((pressedKeys & 0x10000) != 0) {
                        opt = 25;
                    } else if ((pressedKeys & 0x4020) != 0) {
                        opt = 25;
                    } else if ((pressedKeys & 0x404) != 0) {
                        opt = 21;
                    } else if ((pressedKeys & 0x900) != 0) {
                        opt = 32;
                    } else if ((pressedKeys & 0x1010) != 0) {
                        opt = 23;
                    } else if ((pressedKeys & 0x2040) != 0) {
                        opt = 24;
                    }
                    boolean done = Dialog.processKey(opt);
                    if (done) {
                        // If slot 45 was never loaded, the intro state is set up; otherwise the
                        // game starts at once.
                        if (sprites[45] == null) {
                            setState(11);
                            pushMenu();
                        } else {
                            popMenu();
                        }
                    }
                    break;
                case 23:
                    // In list modes 0 and 1, bits 0x1010 and 0x2040 move menuPos back or
                    // forward, wrapping within 0 to menuSize - 1.
                    if (pageLayout == 0 || pageLayout == 1) {
                        if ((pressedKeys & 0x1010) != 0) {
                            redrawMask = -1;
                            bufferStale = -1;
                            if (--menuPos < 0) {
                                menuPos = menuSize - 1;
                            }
                        }
                        if ((pressedKeys & 0x2040) != 0) {
                            redrawMask = -1;
                            bufferStale = -1;
                            if (++menuPos >= menuSize) {
                                menuPos = 0;
                            }
                        }
                    }
                    if ((pressedKeys & 0x408000) != 0) {
                        redrawMask = -1;
                        bufferStale = -1;
                        mapRebuild = true;
                        popMenu();
                    }
                    // List mode 0 marks the screen dirty on every frame, not only when the
                    // selection moves.
                    if (pageLayout == 0) {
                        redrawMask = -1;
                    }
                    break;
                case 24:
                    // The save with persistState(true) happens once, on the first frame, and only
                    // if saveOnEntry was set.
                    if (stepCounter == 1 && saveOnEntry) {
                        saveOnEntry = false;
                        persistState(true);
                    }
                    // After a 5-frame pause any input starts the game, and with no input it starts
                    // on frame 61; frame 5 forces a redraw.
                    if (stepCounter >= 5) {
                        if (stepCounter == 5) {
                            bufferStale = -1;
                        }
                        if (pressedKeys != 0 || stepCounter > 60) {
                            bufferStale = -1;
                            popMenu();
                        }
                    }
                    break;
                case 25:
                    // Either confirm mask ends the game and moves to state 10 in the same frame.
                    if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x810000) != 0) {
                        resetScores();
                        setState(10);
                    }
                    break;
                case 100:
                    // The screen redraws once on frame 30 and accepts input from then on. The
                    // first time the bonus is available, screenFrames is reset to 0 instead, so the
                    // screen runs another 30-frame cycle before input can move on.
                    if (++screenFrames == 30) {
                        bufferStale = -1;
                    }
                    if (screenFrames >= 30 && pressedKeys != 0) {
                        if (!bonusUsed && Dialog.isBonusAvailable()) {
                            bonusUsed = true;
                            screenFrames = 0;
                            bufferStale = -1;
                        } else {
                            setMenu(mainMenu, 1);
                            setState(2);
                            songPending = true;
                            // Both paths set the menu key codes and state 2 first; selectItem or
                            // the intro setup then runs after that.
                            if (Dialog.isBonusAvailable()) {
                                clearMenuStack();
                                selectItem(41);
                            } else {
                                pushMenu();
                                setState(11);
                            }
                        }
                    }
                    break;
                case 101:
                    // This state calls openConfirm with the same arguments on every frame it
                    // stays active, and it clears audioEnabled each time.
                    openConfirm(27, 29, 28);
                    audioEnabled = false;
                    break;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /*
     * Draws every screen of the program onto a 128x160 MIDP Canvas, picking what to show from the
     * state number in gameState and, for state 4, the sub-mode in subState. paint acts only when its
     * gate flag is set and clears it, so each request yields at most one frame, and it exposes the
     * live Graphics through screenGraphics only for the duration of that call. Several screens are
     * composed once into an off-screen image when a redraw flag is raised and are then copied to the
     * display on later calls, while play and dialog screens draw straight to the display. Text goes
     * through two BitmapFont sheets, with strings fetched by number through decodeString. The Dialog
     * screen takes all its geometry, images and content from Dialog's static fields.
     */

    /**
     * synchronized, so paint cannot overlap any other synchronized method of this instance that
     * touches the same static state.
     */
    public final synchronized void paint(Graphics g)
    {
        if(!frameReady)
            return;
        // Clearing the gate before drawing means a frame that throws is not repeated until someone
        // requests another paint.
        frameReady = false;
        screenGraphics = g;
        try
        {
            switch(gameState)
            {
            // Splash state: once stepCounter passes 2 the header goes into the buffer and the
            // buffer is shown; before that the screen is white with the optional overlay centred
            // (anchor 3 is HCENTER|VCENTER).
            case 0:
                if(stepCounter > 2)
                {
                    drawProgressBar(offscreenGraphics, 140, stageIndex, 4);
                    g.drawImage(offscreenImage, 0, 0, 20);
                } else
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    if(splashImage != null)
                        g.drawImage(splashImage, 64, 80, 3);
                }
                break;

            default:
                break;

            // Negative stepCounter leaves the previous screen untouched; otherwise the buffer is
            // shown with the header drawn on top directly.
            case 1:
                if(stepCounter >= 0)
                {
                    g.fillRect(0, 0, 128, 160);
                    g.drawImage(offscreenImage, 0, 0, 20);
                    drawProgressBar(g, 140, stageIndex, 21);
                    // Only for stageIndex -2 are the blinking prompt and the companion-font line
                    // added.
                    if(stageIndex == -2)
                    {
                        // Shows the prompt for 5 of every 10 animTick values.
                        if(animTick % 10 < 5)
                        {
                            activeSheet.selectPalette(0);
                            String prompt = decodeString(43);
                            short promptLines[] = activeSheet.wrapText(prompt, 118);
                            activeSheet.drawLinesAt(prompt, promptLines, 64, 135, 0, -1, 3);
                        }
                        textFont.selectPalette(0);
                        // This line draws into offscreenGraphics, not g, so it appears on screen
                        // on a later paint that copies the buffer.
                        textFont.drawString(offscreenGraphics, decodeString(48), 64, 148, 3);
                    }
                }
                break;

            case 2:
            case 6:
                // Turning the initial -1 into 0 makes the stepCounter == 0 test below true on this
                // first paint, so the cached buffer is built before it is copied.
                if(stepCounter == -1)
                    stepCounter = 0;
                // When menuOverPlay is true the backdrop and bottom bar are redrawn directly every
                // frame; otherwise they are drawn into the buffer only on a pending redraw or at
                // step 0, and copied on every paint.
                if(menuOverPlay)
                {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawMenuItems(g);
                    drawSoftKeyBar(g);
                } else
                {
                    if(bufferStale != 0 || stepCounter == 0)
                    {
                        offscreenGraphics.setClip(0, 0, 128, 160);
                        fillBlack(offscreenGraphics, 0);
                        // Sprite sheet 44 tile 0 is drawn at 64,94 before the backdrop, so the
                        // backdrop paints over it.
                        sprites[44].drawChar(offscreenGraphics, 0, 64, 94, 0);
                        drawMenuItems(offscreenGraphics);
                        drawSoftKeyBar(offscreenGraphics);
                        bufferStale = 0;
                    }
                    g.drawImage(offscreenImage, 0, 0, 20);
                }
                // The clip is reset to the full screen so the top bar is drawn over either path at
                // full size.
                g.setClip(0, 0, 128, 160);
                drawSelectedItem(g);
                break;

            case 4:
                // Resets the shared BitmapFont.renderMode before any state-4 drawing.
                BitmapFont.renderMode = 0;
                // A pending redraw also raises redrawMask and mapRebuild, which code outside this
                // method reads.
                if(bufferStale != 0)
                    redrawMask = -1;
                if(bufferStale != 0)
                    mapRebuild = true;
                switch(subState)
                {
                default:
                    break;

                // Draw order matters: map, then sprites, slots, effects and HUD, each layer
                // covering the ones before it.
                case 0:
                    renderMap(g);
                    renderSprites(g);
                    paintSlots(g);
                    renderEffects(g);
                    paintHud(g);
                    if(noticeFrames > 0)
                    {
                        noticeFrames--;
                        activeSheet.selectPalette(1);
                        String notice = decodeString(281);
                        short noticeLines[] = activeSheet.wrapText(notice, 118);
                        // Anchor 33 here is passed to BitmapFont, so its meaning is whatever
                        // drawLinesAt gives it.
                        activeSheet.drawLinesAt(notice, noticeLines, 64, 150, 0, -1, 33);
                    }
                    break;

                case 11:
                {
                    paintHud(g);
                    active = false;
                    g.setClip(0, 0, 128, 160);
                    // On a pending redraw, the message for loadState is rendered into the buffer;
                    // the static BitmapFont.graphics is pointed at the buffer first because
                    // drawLinesAt takes no Graphics argument.
                    if(bufferStale != 0)
                    {
                        bufferStale = 0;
                        offscreenGraphics.setClip(0, 0, 128, 160);
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.fillRect(0, 0, 128, 160);
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.fillRect(0, 55, 128, 50);
                        BitmapFont.graphics = offscreenGraphics;
                        activeSheet.selectPalette(0);
                        activeSheet.drawLinesAt(decodeString(loadState), activeSheet.wrapText(decodeString(loadState), 118), 64, 60, 0, -1, 3);
                    }
                    // active was set to false just above, so this paint takes the else branch and
                    // copies the buffer.
                    if(active)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        activeSheet.selectPalette(0);
                        activeSheet.drawLinesAt(decodeString(loadState), activeSheet.wrapText(decodeString(loadState), 118), 64, 60, 0, -1, 3);
                    } else
                    {
                        g.drawImage(offscreenImage, 0, 0, 0);
                    }
                    // Points the shared font target back at the screen so that the prompt below
                    // lands on g.
                    BitmapFont.graphics = g;
                    String prompt = decodeString(43);
                    short promptLines[] = textFont.wrapText(prompt, 118);
                    int blink = animTick % 8;
                    textFont.selectPalette(0);
                    textFont.drawLinesAt(prompt, promptLines, 64, 100, 0, -1, 3);
                    break;
                }

                // Banded view: the map is drawn over the whole screen, then the top hudY
                // rows and everything below hudY + midBarHeight are filled with bgColor. For
                // example, with hudY 20 and midBarHeight 120 the lower fill starts at 140
                // and is 20 tall; sprites are then clipped to rows 20 to 139.
                case 111:
                    renderMap(g);
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, hudY);
                    g.fillRect(0, hudY + midBarHeight, 128, 160 - hudY - midBarHeight);
                    g.setClip(0, hudY, 128, midBarHeight);
                    renderSprites(g);
                    break;

                case 110:
                    renderMap(g);
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, hudY);
                    g.fillRect(0, hudY + midBarHeight, 128, 160 - hudY - midBarHeight);
                    g.setClip(0, hudY, 128, midBarHeight);
                    renderSprites(g);
                    // The clip is widened again so the text at y 154 and the effects are not cut
                    // off by the middle band.
                    g.setClip(0, 0, 128, 160);
                    // The extra line appears only while stageSeen is set and flashTimer has run out.
                    if(stageSeen && flashTimer <= 0)
                    {
                        g.setClip(0, 0, 128, 160);
                        textFont.selectPalette(0);
                        textFont.drawString(g, decodeString(49), 64, 154, 17);
                    }
                    renderEffects(g);
                    break;
                }
                // Every subState path ends with the redraw request consumed.
                bufferStale = 0;
                break;

            case 5:
                // The two-option screen repaints only when redrawMask is non-zero and clears it
                // afterwards, so unchanged frames cost nothing.
                if(redrawMask != 0)
                {
                    BitmapFont.graphics = g;
                    g.setClip(0, 0, 128, 160);
                    int glyphHeight = activeSheet.getGlyphHeight();
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    String title = decodeString(confirmTitleId);
                    activeSheet.selectPalette(0);
                    // letterSpacing is a field of the font, so the value 4 stays in effect for
                    // later draws with activeSheet until it is set again.
                    activeSheet.letterSpacing = 4;
                    short titleLines[] = activeSheet.wrapText(title, 128);
                    int bandHeight = (titleLines[0] + 3) * (activeSheet.letterSpacing + 1 + glyphHeight);
                    g.setColor(-181746);
                    g.fillRect(0, 40 - (bandHeight >> 1), 128, bandHeight);
                    g.setColor(-1);
                    g.drawLine(0, 40 - (bandHeight >> 1), 128, 40 - (bandHeight >> 1));
                    g.drawLine(0, 40 + (bandHeight >> 1), 128, 40 + (bandHeight >> 1));
                    activeSheet.drawLinesAt(title, titleLines, 64, 40, 0, -1, 3);
                    g.setColor(-181746);
                    // The highlight bar is 16 pixels tall at 80 + menuIndex*16, and the two labels
                    // sit at the centres 88 and 104 of rows 0 and 1.
                    g.fillRect(0, 80 + (menuIndex << 4), 128, 16);
                    g.setColor(-1);
                    g.drawLine(0, 80 + (menuIndex << 4), 128, 80 + (menuIndex << 4));
                    // + binds tighter than <<, so this is (menuIndex + 1) * 16, the bottom edge of
                    // the highlighted row.
                    g.drawLine(0, 80 + (menuIndex + 1 << 4), 128, 80 + (menuIndex + 1 << 4));
                    textFont.drawText(decodeString(confirmYesId), 64, 88, 3);
                    textFont.drawText(decodeString(confirmNoId), 64, 104, 3);
                    drawSoftKeys(g, 40, 35);
                    redrawMask = 0;
                }
                break;

            // Text screen: the heading joins string 66 with string 51 + headingIndex and pushes the
            // body down from y 53 to 80. At step 14 the blinking prompt replaces the label and
            // header.
            case 10:
            {
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                textFont.selectPalette(0);
                textFont.letterSpacing = 3;
                int textY = 53;
                // headingIndex -1 skips the heading altogether.
                if(headingIndex != -1)
                {
                    String heading = decodeString(66) + decodeString(51 + headingIndex);
                    activeSheet.selectPalette(0);
                    activeSheet.letterSpacing = 3;
                    short headingLines[] = activeSheet.wrapText(heading, 120);
                    activeSheet.drawLines(g, heading, headingLines, 64, 10, 0, -1, 17);
                    textY = 80;
                }
                short textLines[] = textFont.wrapText(dialogText, 120);
                textFont.drawLines(g, dialogText, textLines, 64, textY, 0, -1, 3);
                textFont.selectPalette(0);
                if(stepCounter == 14)
                {
                    String prompt = decodeString(43);
                    short promptLines[] = textFont.wrapText(prompt, 118);
                    int blink = animTick % 14;
                    textFont.selectPalette(0);
                    textFont.drawLinesAt(prompt, promptLines, 64, 136, 0, -1, 3);
                } else
                {
                    drawText(textFont, g, 44, 64, 136, 3);
                    drawProgressBar(g, 148, stepCounter, 12);
                }
                break;
            }

            // Plain screen with the label at 80 and a header at 106, driven by stepCounter.
            case 11:
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                drawText(textFont, g, 44, 64, 80, 3);
                drawProgressBar(g, 106, stepCounter, 6);
                break;

            case 21:
                // Nothing is drawn unless Dialog.visible is set.
                if(Dialog.visible)
                {
                    // When an overlay is present and Settings.dismissOverlay is 1, the dialog is
                    // dismissed and this frame draws nothing more.
                    if(Dialog.overlay != null && Settings.dismissOverlay == 1)
                    {
                        Dialog.dismiss();
                        break;
                    }
                    Dialog.drawBox(g, 0, 0, Dialog.width, Dialog.height);
                    Dialog.drawBox(g, 0, 0, Dialog.width, Dialog.height);
                    // Dialog.mode chooses the body: 0 is a progress bar, 1 a laid-out panel, 2 a
                    // one-line text strip, 3 a panel with a footer; any other value draws only the
                    // boxes above.
                    switch(Dialog.mode)
                    {
                    case 0:
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, Dialog.width, Dialog.height);
                        int barY = Dialog.top;
                        // The bar takes three quarters of the width and is centred. For example,
                        // width 128 gives barWidth 96 and barX 16.
                        int barWidth = (Dialog.width * 3) / 4;
                        int progress = Dialog.progress;
                        int progressMax = Dialog.progressMax;
                        // Progress is clamped so the fill never grows past the frame.
                        if(progress > progressMax)
                            progress = progressMax;
                        int barX = (Dialog.width - barWidth) / 2;
                        g.setColor(0xffffff);
                        g.drawRect(barX, barY, barWidth, 6);
                        // The fill spans barWidth - 4 pixels, scaled by progress/progressMax, plus
                        // 1. For example, width 96 at 50 of 100 gives 92 * 50 / 100 + 1 = 47,
                        // drawn 2 pixels inside the outline.
                        int fillWidth = ((barWidth - 2) - 2) * progress / progressMax + 1;
                        g.setColor(0xff0000);
                        g.fillRect(barX + 1 + 1, barY + 1 + 1, fillWidth, 3);
                        // The caption is drawn above the bar, bottom-centred (anchor 33), only
                        // when it has non-blank text.
                        if(Dialog.text != null && !Dialog.text.trim().equals(""))
                        {
                            g.setColor(0xffffff);
                            g.setFont(Dialog.font);
                            g.drawString(Dialog.text, Dialog.centerX, Dialog.top - 5, 33);
                        }
                        break;
                    }

                    case 1:
                    {
                        // measureOnly is raised before each call made with a null Graphics, and
                        // the lines after such calls read Dialog.measuredWidth and measuredHeight, so the calls have
                        // to stay ahead of those reads.
                        Dialog.measureOnly = true;
                        Dialog.drawTextLine(Dialog.titleKey, null, 0, 0, 3);
                        int extraWidth = Dialog.measure(32, Dialog.boxPadX) / 2;
                        int extraHeight = Dialog.measure(32, Dialog.boxPadY) / 3;
                        Dialog.boxWidth = Dialog.measuredWidth + extraWidth;
                        Dialog.boxHeight = Dialog.measuredHeight + extraHeight;
                        // Keeps measuredHeight + boxHeight even by adding one. For example, measuredHeight 10 and
                        // boxHeight 15 become 10 + 16.
                        if((Dialog.measuredHeight + Dialog.boxHeight) % 2 != 0)
                            Dialog.boxHeight++;
                        Dialog.boxX = Dialog.centerX - Dialog.boxWidth / 2;
                        // Layouts 0, 1, 2 and 7 centre the box on topY, and 3, 6 and 8 on bottomY;
                        // any other layout keeps the boxY set before.
                        switch(Dialog.layout)
                        {
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                            Dialog.boxY = Dialog.topY - Dialog.boxHeight / 2;
                            break;

                        case 3:
                        case 6:
                        case 8:
                            Dialog.boxY = Dialog.bottomY - Dialog.boxHeight / 2;
                            break;
                        }
                        // Background gradient colours: layouts 3 and 6 change only the bottom
                        // colour, layout 7 uses 0 for both, and layout 8 gets a flat fill instead
                        // of the panel.
                        int topColor = 201756;
                        int bottomColor = 35031;
                        if(Dialog.layout == 3)
                        {
                            topColor = 201756;
                            bottomColor = 11980248;
                        }
                        if(Dialog.layout == 6)
                        {
                            topColor = 201756;
                            bottomColor = 11980248;
                        }
                        if(Dialog.layout == 7)
                        {
                            topColor = 0;
                            bottomColor = 0;
                        }
                        if(Dialog.layout == 8)
                        {
                            g.setColor(39423);
                            g.fillRect(0, 0, Dialog.width, Dialog.height);
                        } else
                        {
                            Dialog.drawPanel(g, 0, 0, Dialog.width, Dialog.height, topColor, bottomColor);
                        }
                        Dialog.drawFrame(g);
                        if(Dialog.showList)
                        {
                            int listTop = Dialog.listY;
                            // The layout icon is drawn above the list only on screens taller than
                            // 128 pixels, and the list moves down by its height.
                            if(Dialog.height > 128)
                            {
                                Dialog.drawPic(g, Dialog.icons[Dialog.layout], Dialog.centerX, Dialog.listY, 17);
                                listTop += Dialog.icons[Dialog.layout].getHeight();
                            }
                            Dialog.highlightText = 1;
                            Dialog.drawTextLine(Dialog.pageTextKey, g, Dialog.centerX, listTop, 17);
                            // Row height is the larger of twice the spacing and the height of the
                            // first item image of the current group.
                            int rowHeight = Math.max(2 * Dialog.spacing, Dialog.itemImages[Dialog.group][Dialog.itemOrder[Dialog.group][0]].getHeight());
                            Dialog.measureOnly = true;
                            Dialog.drawTextLine(Dialog.pageTextKey, null, 0, 0, 0);
                            listTop += Dialog.measuredHeight;
                            int margin = Dialog.height * 5 / 100;
                            int arrowSize = margin;
                            // halfSpace is twice the room from listTop down to mid-screen, and
                            // lowerSpace is the room down to the bottom decoration less 2.
                            int halfSpace = (Dialog.height / 2 - listTop) << 1;
                            int lowerSpace = Dialog.height - Dialog.decor[8].getHeight() - 2 - listTop;
                            int rowsTop;
                            Dialog.visibleCount = Dialog.maxVisible;
                            // If every row fits in halfSpace the list is centred there. Otherwise
                            // it is centred in lowerSpace, and if it still does not fit the count
                            // is cut to leave a margin for arrows at each end. For example,
                            // lowerSpace 100, margin 8, rowHeight 20 and maxVisible 6 give (100 -
                            // 16) / 20 = 4 rows.
                            if(halfSpace / rowHeight >= Dialog.maxVisible)
                            {
                                rowsTop = listTop + halfSpace / 2 - (Dialog.visibleCount * rowHeight) / 2;
                            } else
                            {
                                if(lowerSpace / rowHeight < Dialog.maxVisible)
                                    Dialog.visibleCount = (lowerSpace - (margin << 1)) / rowHeight;
                                rowsTop = listTop + lowerSpace / 2 - (Dialog.visibleCount * rowHeight) / 2;
                            }
                            // Scroll arrows appear only when the list is cut short: up when rows
                            // are hidden above scrollIndex, down when rows remain below the last
                            // visible one.
                            if(Dialog.visibleCount < Dialog.maxVisible)
                            {
                                if(Dialog.scrollIndex > 0)
                                    Dialog.drawArrow(g, Dialog.centerX, rowsTop - margin, arrowSize, 0xffff, true, false);
                                if(Dialog.scrollIndex + Dialog.visibleCount < Dialog.maxVisible)
                                    Dialog.drawArrow(g, Dialog.centerX, rowsTop + Dialog.visibleCount * rowHeight + margin, arrowSize, 0xffff, true, true);
                            }
                            // rowY is each row's vertical centre, matching the VCENTER|LEFT anchor
                            // (6) used for icons and labels.
                            int rowY = rowsTop + rowHeight / 2 + 1;
                            int iconX = arrowSize + Dialog.decor[5].getWidth();
                            int gap = Dialog.width / 100;
                            int labelX = iconX + Dialog.itemImages[Dialog.group][0].getWidth() + gap;
                            // Only the window from scrollIndex to scrollIndex + visibleCount is
                            // drawn, with items in the order given by itemOrder for the group.
                            for(int row = Dialog.scrollIndex; row < Dialog.scrollIndex + Dialog.visibleCount; row++)
                            {
                                int item = Dialog.itemOrder[Dialog.group][row];
                                Dialog.drawPic(g, Dialog.itemImages[Dialog.group][item], iconX, rowY, 6);
                                // highlightText is raised before the label of every row in group 2 and
                                // before the group's last item.
                                if(Dialog.group == 2 || item == Dialog.itemIds[Dialog.group].length - 1)
                                    Dialog.highlightText = 1;
                                Dialog.drawTextLine(Dialog.textFor(Dialog.itemIds[Dialog.group][item]), g, labelX, rowY, 6);
                                rowY += rowHeight;
                            }

                            // The selection rectangle is placed by the selected row's position
                            // within the visible window.
                            Dialog.relativeIndex = Dialog.selectedIndex - Dialog.scrollIndex;
                            Dialog.rowX = iconX - 2;
                            Dialog.rowY = rowsTop + rowHeight * Dialog.relativeIndex;
                            // This width makes both margins iconX - 2. For example, width 128 and
                            // iconX 20 give rowX 18, rowW 92 and a right edge at 110.
                            Dialog.rowW = Dialog.width - Dialog.rowX - iconX + 2;
                            Dialog.rowH = rowHeight;
                            g.setColor(0xffffff);
                            g.drawRect(Dialog.rowX, Dialog.rowY, Dialog.rowW, Dialog.rowH);
                        } else
                        if(Dialog.layout == 7)
                        {
                            // Layout 7 puts its picture at the bottom-right (anchor 40), 9% of the
                            // width in from the right edge and 5 pixels above the bottom
                            // decoration.
                            int rightMargin = (Dialog.width * 9) / 100;
                            int picY = (Dialog.height - Dialog.decor[8].getHeight()) - 5;
                            Dialog.drawPic(g, Dialog.cornerPic, Dialog.width - rightMargin, picY, 40);
                            Dialog.measureOnly = true;
                            Dialog.drawTextLine(Dialog.altTextKey, null, 0, 0, 0);
                            int textHeight = Dialog.measuredHeight;
                            // The gap is a third of the space left between the icon and the
                            // measured text, never less than 3; boxY is then moved below the text
                            // using that gap.
                            int gap = Math.abs(((Dialog.boxY - Dialog.icons[Dialog.layout].getHeight()) - textHeight) / 3);
                            if(gap < 3)
                                gap = 3;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.altTextKey), g, Dialog.width - ((Dialog.decor[4].getWidth() + 8) << 1), Dialog.decor[4].getWidth() + 8, Dialog.icons[Dialog.layout].getHeight() + gap, 20);
                            Dialog.boxY = Dialog.icons[Dialog.layout].getHeight() + gap + Dialog.measuredHeight + Dialog.boxHeight / 2 + gap;
                            Dialog.drawPic(g, Dialog.icons[Dialog.layout], Dialog.centerX, 2, 17);
                        } else
                        if(Dialog.layout == 3)
                        {
                            // Layout 3 adds the top decoration only on screens at least 128 pixels
                            // tall, and spreads the leftover height into thirds of at least 2
                            // pixels each.
                            boolean tall = Dialog.height >= 128;
                            boolean hasSubtitle = Dialog.subtitle != null && Dialog.subtitle.length() > 0;
                            int decorHeight = tall ? Dialog.decor[10].getHeight() : 0;
                            int usedHeight = Dialog.titleImage.getHeight() + (hasSubtitle ? Dialog.spacing * 3 : 0) + (Dialog.height - Dialog.boxY);
                            int gap = Math.max(2, Math.max(0, Dialog.height - usedHeight) / 3);
                            if(tall)
                                Dialog.drawPic(g, Dialog.decor[10], Dialog.centerX, Dialog.listY, 17);
                            int titleTop = gap + decorHeight;
                            int titleY;
                            // With a subtitle the title sits below the gap and decoration; without
                            // one it is centred vertically on the screen.
                            if(hasSubtitle)
                                titleY = titleTop + Dialog.titleImage.getHeight() / 2;
                            else
                                titleY = Dialog.height / 2;
                            Dialog.drawPic(g, Dialog.titleImage, Dialog.centerX - 1, titleY, 3);
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.pageTextKey), g, (Dialog.titleImage.getWidth() * 9) / 20, Dialog.centerX + 2, titleY, 3);
                            int titleBottom = titleY + Dialog.titleImage.getHeight() / 2;
                            if(hasSubtitle)
                            {
                                Dialog.highlightText = 1;
                                // The subtitle is centred in the space between the title's bottom
                                // and the box, less the height of decoration 8.
                                int space = Dialog.boxY - titleBottom - Dialog.decor[8].getHeight();
                                Dialog.drawWrappedText(Dialog.subtitle, g, Dialog.width, Dialog.centerX, titleBottom + space / 2, 3);
                            }
                        } else
                        if(Dialog.layout == 6)
                        {
                            boolean tall = Dialog.height >= 128;
                            if(tall)
                                Dialog.drawPic(g, Dialog.decor[10], Dialog.centerX, Dialog.listY, 17);
                            int iconY = Dialog.height / 2;
                            Dialog.drawPic(g, Dialog.icons[Dialog.layout], Dialog.centerX, iconY, 3);
                            // highlightText is saved and restored so that forcing it to 1 for this text
                            // does not carry over to later draws.
                            int savedFlag = Dialog.highlightText;
                            Dialog.highlightText = 1;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.pageTextKey), g, Dialog.icons[Dialog.layout].getWidth() / 2, Dialog.centerX, iconY, 3);
                            Dialog.highlightText = savedFlag;
                        } else
                        if(Dialog.layout == 8)
                        {
                            // Layout 8 measures both labels first, then shares the height left
                            // after header, box, labels and icon into sixths, placing the header,
                            // label A, icon with its middle label, and label B down the screen.
                            int headerHeight = Dialog.header.getHeight();
                            int iconHeight = Dialog.icons[8].getHeight();
                            Dialog.measureOnly = true;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.labelA), g, Dialog.width - 50, Dialog.centerX, 0, 17);
                            int labelAHeight = Dialog.measuredHeight;
                            Dialog.measureOnly = true;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.labelB), g, Dialog.width - 50, Dialog.centerX, 0, 17);
                            int labelBHeight = Dialog.measuredHeight;
                            int free = Dialog.height - headerHeight - Dialog.boxHeight - labelAHeight - labelBHeight - iconHeight;
                            int gap = free / 6;
                            Dialog.drawPic(g, Dialog.header, Dialog.centerX, 0, 17);
                            int y = 0 + (headerHeight + gap);
                            Dialog.highlightText = 0;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.labelA), g, (Dialog.width * 3) / 4, Dialog.centerX, y, 17);
                            y += labelAHeight + gap;
                            Dialog.drawPic(g, Dialog.icons[8], Dialog.centerX - 1, y, 17);
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.middleLabel), g, (Dialog.width * 3) / 4, Dialog.centerX, y + iconHeight / 2, 3);
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.labelB), g, (Dialog.width * 3) / 4, Dialog.centerX, y + (iconHeight + gap) - 2, 17);
                        } else
                        {
                            // Default layout: the icon sits a quarter of the spare height from the
                            // top, and the title is centred in the space below it. The text runs
                            // the full width only when alignRight is set; otherwise decor pictures 8
                            // and 9 are kept clear.
                            int iconHeight = Dialog.icons[Dialog.layout].getHeight();
                            int usedHeight = iconHeight + (Dialog.spacing << 1);
                            int gap = Math.max(0, Math.max(0, Dialog.height - usedHeight) / 4);
                            Dialog.drawPic(g, Dialog.icons[Dialog.layout], Dialog.centerX, gap, 17);
                            int textTop = gap + (iconHeight + gap);
                            int textWidth = Dialog.alignRight ? Dialog.width : Dialog.width - (Dialog.decor[9].getWidth() + Dialog.decor[8].getWidth());
                            int textSpace = Dialog.height - 2 - textTop;
                            Dialog.drawWrappedText(Dialog.textFor(Dialog.pageTextKey), g, textWidth, Dialog.centerX, textTop + textSpace / 2, 3);
                        }
                        // Side arrows are drawn only when there is more than one page.
                        if(Dialog.pageCount > 1)
                        {
                            // Side arrows bounce back and forth over time
                            int bounce = Math.abs((int)((System.currentTimeMillis() / 80L) % 8L) - 4);
                            int leftOuter = 5;
                            int rightOuter = 7;
                            int leftInner = 1;
                            int rightInner = 3;
                            // While leftArrow or rightArrow is set, decor pictures 4/0 or 6/2 replace
                            // 5/1 or 7/3. Each frame either flag is set adds to tickCount, and
                            // once tickCount exceeds 4 both flags and the count are reset.
                            if(Dialog.leftArrow)
                            {
                                leftOuter = 4;
                                leftInner = 0;
                                Dialog.tickCount++;
                            }
                            if(Dialog.rightArrow)
                            {
                                rightOuter = 6;
                                rightInner = 2;
                                Dialog.tickCount++;
                            }
                            Dialog.drawPic(g, Dialog.decor[leftOuter], 1 + bounce, Dialog.top, 6);
                            Dialog.drawPic(g, Dialog.decor[leftInner], 1 + bounce + Dialog.arrowOffset, Dialog.top, 6);
                            Dialog.drawPic(g, Dialog.decor[rightOuter], Dialog.width - 1 - bounce, Dialog.top, 10);
                            // The inner right image is shifted left by the width difference
                            // between the outer and inner images so that their right edges line
                            // up, then nudged by arrowEdge.
                            Dialog.drawPic(g, Dialog.decor[rightInner], (Dialog.width - 1 - bounce) - (Dialog.decor[rightOuter].getWidth() - Dialog.decor[rightInner].getWidth()) + Dialog.arrowEdge, Dialog.top, 10);
                            if(Dialog.tickCount > 4)
                            {
                                Dialog.leftArrow = false;
                                Dialog.rightArrow = false;
                                Dialog.tickCount = 0;
                            }
                        }
                        // The cursor box shows during the second half of each second, blinking
                        // once per second, and only while cursorOn is set.
                        if(System.currentTimeMillis() % 1000L > 500L && Dialog.cursorOn)
                        {
                            g.setColor(Dialog.cursorColor);
                            Dialog.highlightText = 0;
                            g.fillRect(Dialog.boxX, Dialog.boxY, Dialog.boxWidth, Dialog.boxHeight + 1);
                            Dialog.drawTextLine(Dialog.titleKey, g, Dialog.centerX, Dialog.boxY + (Dialog.boxHeight >> 1), 3);
                        }
                        break;
                    }

                    case 2:
                    {
                        // The strip is 2 font heights tall and starts fontHeight + 5 above top,
                        // and the text sits on its baseline at top (anchor 65 is
                        // BASELINE|HCENTER).
                        g.setFont(Dialog.font);
                        int fontHeight = Dialog.font.getHeight();
                        g.setColor(255);
                        g.fillRect(0, Dialog.top - fontHeight - 5, Dialog.width, fontHeight << 1);
                        g.setColor(0xffffff);
                        g.drawString(Dialog.text, Dialog.centerX, Dialog.top, 65);
                        break;
                    }

                    case 3:
                        Dialog.drawPanel(g, 0, 0, Dialog.width, Dialog.height, 201756, 35031);
                        Dialog.drawTextLine(Dialog.footerTextKey, g, Dialog.centerX, Dialog.top, 33);
                        Dialog.drawFrame(g);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 23:
                paintMenu(g);
                break;

            // The message and prompt are built into the buffer only on a pending redraw; every
            // paint copies the buffer. The prompt appears from step 5 on.
            case 24:
                if(bufferStale != 0)
                {
                    bufferStale = 0;
                    offscreenGraphics.setClip(0, 0, 128, 160);
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, 128, 160);
                    short messageLines[] = activeSheet.wrapText(decodeString(startMessageId), 124);
                    activeSheet.selectPalette(0);
                    activeSheet.letterSpacing = 1;
                    activeSheet.drawLines(offscreenGraphics, decodeString(startMessageId), messageLines, 64, 80, 0, -1, 3);
                    if(stepCounter >= 5)
                    {
                        textFont.selectPalette(0);
                        drawText(textFont, offscreenGraphics, 43, 64, 135, 3);
                    }
                }
                g.drawImage(offscreenImage, 0, 0, 0);
                break;

            case 25:
            {
                // y cursor trace: the heading line at 40, the time label at 54, the time at 61,
                // the bonus label at 75, the bonus line at 82, the combo label at 96, the combo
                // line at 103 and the total at 117.
                resultsY = 40;
                BitmapFont.graphics = g;
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                activeSheet.selectPalette(1);
                activeSheet.drawText(decodeString(228), 64, 7, 1);
                textFont.selectPalette(0);
                textFont.drawText(decodeString(229), 64, resultsY, 1);
                resultsY += 14;
                String timeLabel = new String(decodeString(230));
                // Formats as m:ss with the seconds zero-padded. For example, 75000 ms gives 1:15
                // and 65000 ms gives 1:05.
                int totalSeconds = elapsedMs / 1000;
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                String time = minutes + ":";
                if(seconds < 10)
                    time = time + "0";
                time = time + seconds;
                textFont.drawText(timeLabel, 64, resultsY, 1);
                resultsY += 7;
                textFont.drawText(time, 64, resultsY, 1);
                resultsY += 14;
                String bonusLabel = new String(decodeString(231));
                textFont.drawText(bonusLabel, 64, resultsY, 1);
                resultsY += 7;
                // bonusPoints grows by this amount on every paint of this state, not once per
                // screen.
                short bonusScore = (short)(bonusTotal * 10);
                bonusPoints += bonusScore;
                textFont.drawText("" + bonusTotal + " X " + 10, 64, resultsY, 1);
                resultsY += 14;
                String comboLabel = new String(decodeString(236));
                textFont.drawText(comboLabel, 64, resultsY, 1);
                resultsY += 7;
                short comboScore = (short)(comboTotal * 50);
                bonusPoints += comboScore;
                textFont.drawText("" + comboTotal + " X " + 50, 64, resultsY, 1);
                resultsY += 14;
                // The displayed total is computed again here. For example, bonus 3 and combo 2
                // give 30 + 100 = 130.
                int total = bonusTotal * 10 + comboTotal * 50;
                textFont.drawText(decodeString(241) + total, 64, resultsY, 1);
                BitmapFont.graphics = g;
                g.setClip(0, 0, 128, 160);
                drawSoftKeys(g, 40, 37);
                break;
            }

            case 100:
                // Which message is used depends on bonusUsed. It is drawn at 150 - screenFrames, so it
                // rises as screenFrames grows, and the prompt is added once screenFrames reaches 80.
                if(bufferStale != 0)
                {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, 128, 160);
                    String message;
                    if(bonusUsed)
                        message = decodeString(227);
                    else
                        message = decodeString(45);
                    short messageLines[] = activeSheet.wrapText(message, 128);
                    activeSheet.selectPalette(0);
                    activeSheet.drawLines(offscreenGraphics, message, messageLines, 64, 150 - screenFrames, 0, -1, 3);
                    if(screenFrames >= 80)
                    {
                        textFont.selectPalette(0);
                        drawText(textFont, offscreenGraphics, 43, 64, 155, 3);
                    }
                }
                g.drawImage(offscreenImage, 0, 0, 0);
                break;

            // Shows whatever the buffer already holds, with no redraw.
            case 101:
                g.drawImage(offscreenImage, 0, 0, 20);
                break;
            }
        }
        catch(Exception exception)
        {
            // Any exception while drawing is printed and abandons the rest of this frame. paintPending
            // is cleared here and again below, and screenGraphics is cleared whatever the outcome.
            paintPending = false;
            exception.printStackTrace();
        }
        screenGraphics = null;
        paintPending = false;
    }

    /*
     * Runs the game's menus and its level-completion check on a MIDP Canvas, keeping all state in
     * static fields. A menu is an int array of item ids with flag bits in the high half. setMenu
     * applies the flag rules and computes the layout. drawMenuItems, drawSelectedItem and
     * drawSoftKeyBar paint the menu from that layout. handleMenuInput moves the selection and passes
     * chosen ids to selectItem, which opens submenus, confirmation dialogs, the promotion screen or
     * level loading. Nested menus live on an eight-slot stack through pushMenu and popMenu, while
     * checkLevelComplete tests the current level goal and then spawns bonus objects and shows a
     * message.
     */

	/**
	 * Sets the new state and flags the change; counter restarts at -1, whereas menu push and pop
	 * set it to 0.
	 */
	private static void setState(int state) {
		hudRedraw = true;
		gameState = state;
		stepCounter = -1;
	}

	/**
	 * Stores state, item array and selection in the next slot and resets the selection to 1;
	 * callers install the new menu afterwards, as openMenu does. A ninth nested push throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void pushMenu() {
		menuDepth++;
		savedStates[menuDepth] = gameState;
		savedMenus[menuDepth] = currentMenu;
		savedSelections[menuDepth] = menuIndex;
		menuIndex = 1;
		stepCounter = 0;
	}

	/**
	 * Needs a prior push. setMenu runs before the depth drops, so the entry being popped still
	 * counts when menuOverPlay is computed.
	 */
	private static void popMenu() {
		gameState = savedStates[menuDepth];
		setMenu(savedMenus[menuDepth], savedSelections[menuDepth]);
		menuDepth--;
		stepCounter = 0;
	}

	private static void clearMenuStack() {
		menuDepth = -1;
		stepCounter = 0;
	}

	private static void openMenu(int[] items) {
		pushMenu();
		setMenu(items, 1);
	}

	/**
	 * Checks only item slots, between element 0 and the two soft key labels, and compares the low
	 * 16 bits so flag bits are ignored.
	 */
	private static int indexOfItem(int[] items, int id) {
		for (int i = 1; i < items.length - 2; i++) {
			if ((items[i] & 0xffff) == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setMenu(int[] items, int selected) {
		unlockStep = 0;
		unlockTimeout = 0;
		menuOverPlay = false;
		// menuOverPlay centres the menu on the panel instead of the screen whenever state 4 is on the
		// stack.
		for (int i = 0; i <= menuDepth; i++) {
			if (savedStates[i] == 4) {
				menuOverPlay = true;
				break;
			}
		}
		if (items == optionsMenu) {
			int index;
			// 0x90000 sets both the greyed bit and the unselectable bit.
			if ((index = indexOfItem(items, 8)) != -1 && level < 2) {
				items[index] |= 0x90000;
			} else {
				items[index] &= ~0x90000;
			}
		}
		if (items == mainMenu) {
			int continueIndex;
			// Continue (id 2) is hidden without a save; when it is shown it replaces item 1 as the
			// default selection.
			if ((continueIndex = indexOfItem(items, 2)) != -1) {
				if (continueLevel == -1) {
					items[continueIndex] |= 0x20000;
				} else {
					items[continueIndex] &= ~0x20000;
					if (selected == 1) {
						selected = continueIndex;
					}
				}
			}
			int levelsIndex;
			if ((levelsIndex = indexOfItem(items, 50)) != -1) {
				if (level < 2) {
					items[levelsIndex] |= 0x90000;
				} else {
					items[levelsIndex] &= ~0x90000;
				}
			}
		}
		// Neighbouring offsets differ by an item's extra lines; for example, labels of one, two
		// and one lines give 0, 1, 1 and extraLines 1.
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		extraLines = 0;
		int[] lineBuffer = new int[40];
		currentMenu = items;
		menuIndex = selected;
		visibleItems = 0;
		selectableItems = 0;
		// visibleItems counts visible rows; selectableItems counts rows that are also selectable, and it is
		// exactly what the selection loops accept, so selectableItems > 0 guarantees they end.
		for (int i = 1; i <= currentMenu.length - 3; i++) {
			if ((currentMenu[i] & 0x20000) == 0) {
				visibleItems++;
				if ((currentMenu[i] & 0x80000) == 0) {
					selectableItems++;
					String label = getItemLabel(currentMenu[i] & 0xffff);
					buffer[i] = (byte) (buffer[i - 1] + (BitmapFont.splitLines(label, 0, label.length(), lineBuffer) - 1));
					extraLines = buffer[i];
				}
			}
		}
		if (selectableItems > 0) {
			// Move the selection off hidden and unselectable items.
			while ((currentMenu[menuIndex] & 0xa0000) != 0) {
				if (++menuIndex > currentMenu.length - 3) {
					menuIndex = 1;
				}
			}
		}
		// Soft key labels are the last two elements; drawSoftKeyBar reads them again every frame.
		softKeyRight = currentMenu[currentMenu.length - 2];
		softKeyLeft = currentMenu[currentMenu.length - 1];
	}

	/**
	 * Label 40 means draw nothing. The first label argument is anchored BOTTOM|RIGHT at x 125 and
	 * the second BOTTOM|LEFT at x 3.
	 */
	private static void drawSoftKeys(Graphics graphics, int rightLabel, int leftLabel) {
		if (leftLabel != 40) {
			textFont.selectPalette(0);
			textFont.drawString(graphics, decodeString(leftLabel), 3, 157, 36);
		}
		if (rightLabel != 40) {
			textFont.selectPalette(0);
			textFont.drawString(graphics, decodeString(rightLabel), 125, 157, 40);
		}
	}

	/**
	 * Rows are 9 pixels apart plus one line height per extra wrapped line, centred on y 96 or on
	 * the panel. For example, seven one-line items give height 54 and top 96 - 27 - 9 = 60, so
	 * rows fall at y 69 to 123.
	 */
	private static void drawMenuItems(Graphics graphics) {
		activeSheet.letterSpacing = 4;
		int menuHeight = (visibleItems - 1) * 9 + extraLines * (activeSheet.letterSpacing + 1 + (activeSheet.glyphHeights[0] & 0xff));
		int top = 96 - menuHeight / 2 - 9;
		if (menuOverPlay) {
			top = hudY + midBarHeight / 2 - menuHeight / 2 - 9;
		}
		int last = currentMenu.length - 3;
		int row = 1;
		for (int i = 1; i <= last; i++) {
			int item;
			if (((item = currentMenu[i]) & 0x20000) == 0) {
				int color;
				// Palette 2 marks greyed items, 3 the promotion item and 0 the rest;
				// drawSelectedItem then repaints the selection over this.
				if ((item & 0x10000) != 0) {
					color = 2;
				} else if ((item & 0xffff) == 41) {
					color = 3;
				} else {
					color = 0;
				}
				activeSheet.selectPalette(color);
				int lines;
				// One-line items sit below all earlier extra lines; wrapped items are centred
				// across their own lines.
				if ((lines = buffer[i] - buffer[i - 1]) == 0) {
					activeSheet.drawString(graphics, getItemLabel(item & 0xffff), 64,
							top + row * 9 + buffer[i] * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff), 3);
				} else {
					activeSheet.drawMultiline(graphics, getItemLabel(item & 0xffff), 64,
							top + row * 9 + buffer[i - 1] * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff)
							+ lines * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff) / 2, 3);
				}
				// The y of the promotion item, when it has no flag bits, is kept in promoMarkerY and
				// serves as the marker position.
				if (item == 41) {
					promoMarkerY = top + row * 9 + buffer[i - 1] * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff)
							+ lines * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff) / 2;
				}
				row++;
			}
		}
	}

	/**
	 * Repeats the drawMenuItems layout for the selected item alone and repaints it in palette 1,
	 * or 2 when greyed unless it is the promotion item.
	 */
	private static void drawSelectedItem(Graphics graphics) {
		if (selectableItems <= 0) {
			return;
		}
		activeSheet.letterSpacing = 4;
		int menuHeight = (visibleItems - 1) * 9 + extraLines * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff);
		int top = 96 - menuHeight / 2 - 9;
		if (menuOverPlay) {
			top = hudY + midBarHeight / 2 - menuHeight / 2 - 9;
		}
		int item = currentMenu[menuIndex];
		// Subtracts the hidden items before the selection so the row matches the row counter in
		// drawMenuItems.
		int row = menuIndex;
		for (int i = 1; i < menuIndex; i++) {
			if ((currentMenu[i] & 0x20000) != 0) {
				row--;
			}
		}
		int lines = buffer[menuIndex] - buffer[menuIndex - 1];
		int y;
		if (lines > 0) {
			y = top + row * 9 + buffer[menuIndex - 1] * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff)
					+ lines * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff) / 2;
		} else {
			y = top + row * 9 + buffer[menuIndex] * ((activeSheet.letterSpacing + 1 + activeSheet.glyphHeights[0]) & 0xff);
		}
		String label = getItemLabel(item & 0xffff);
		activeSheet.measureLine(label);
		int color;
		if ((item & 0xffff) != 41 && (item & 0x10000) != 0) {
			color = 2;
		} else {
			color = 1;
		}
		activeSheet.selectPalette(color);
		if (lines > 0) {
			activeSheet.drawMultiline(graphics, label, 64, y, 3);
		} else {
			activeSheet.drawString(graphics, label, 64, y, 3);
		}
		// Blinking marker next to the promotion item.
		if (currentMenu == mainMenu && animTick % 8 < 4 && !promoSeen && Dialog.hasNewContent()) {
			activeSheet.measureLine(decodeString(41));
			sprites[47].drawChar(graphics, 0, 105, promoMarkerY, 0);
		}
	}

	/**
	 * Item 6 reads text 6 with sound on and 7 with sound off; item 41 uses text 41, 289 or 288 for
	 * label type 2, 1 or anything else.
	 */
	private static String getItemLabel(int id) {
		if (id == 6) {
			return decodeString(audioEnabled ? id : id + 1);
		}
		if (id == 41) {
			int labelType;
			if ((labelType = Dialog.getMenuLabelType()) == 2) {
				return decodeString(41);
			}
			if (labelType == 1) {
				return decodeString(289);
			}
			return decodeString(288);
		}
		return decodeString(id);
	}

	private static void drawSoftKeyBar(Graphics graphics) {
		softKeyRight = currentMenu[currentMenu.length - 2];
		softKeyLeft = currentMenu[currentMenu.length - 1];
		// A greyed selection turns the select label 35 into 40, so it is neither drawn nor
		// triggered by handleMenuInput.
		if ((currentMenu[menuIndex] & 0x10000) != 0) {
			if (softKeyRight == 35) {
				softKeyRight = 40;
			}
			if (softKeyLeft == 35) {
				softKeyLeft = 40;
			}
		}
		// The clip limits drawing to the 10-pixel strip starting at y 150.
		graphics.setClip(0, 150, 128, 10);
		if (menuOverPlay) {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 160, 128, 0);
		} else {
			fillBlack(graphics, 0);
			sprites[44].drawChar(graphics, 0, 64, 94, 0);
		}
		drawSoftKeys(graphics, softKeyRight, softKeyLeft);
	}

	private static void handleMenuInput() {
		// A completed key sequence unlocks all levels.
		if ((pressedKeys & unlockKeys[unlockStep]) != 0) {
			// A matching key advances the sequence and consumes the input, so it does not also
			// move the selection. Completion unlocks levels and rebuilds the menu so the greying
			// is lifted.
			if (++unlockStep == unlockKeys.length) {
				unlockTimeout = 20;
				unlockStep = 0;
				level = 15;
				setMenu(currentMenu, menuIndex);
				redrawMask = -1;
				bufferStale = -1;
			}
			unlockTimeout = 20;
			return;
		}
		// Calls without a matching key count down, and after 20 of them a partial sequence is
		// discarded.
		if (--unlockTimeout <= 0) {
			unlockTimeout = 20;
			unlockStep = 0;
		}
		if (selectableItems > 0) {
			// Up (0x404) and down (0x900) wrap at both ends and skip hidden or unselectable items.
			if ((pressedKeys & 0x404) != 0) {
				do {
					if (--menuIndex <= 0) {
						menuIndex = currentMenu.length - 3;
					}
				} while ((currentMenu[menuIndex] & 0xa0000) != 0);
			} else if ((pressedKeys & 0x900) != 0) {
				do {
					if (++menuIndex > currentMenu.length - 3) {
						menuIndex = 1;
					}
				} while ((currentMenu[menuIndex] & 0xa0000) != 0);
			}
		}
		// Soft keys pass their label ids to selectItem; fire (0x4020) selects the current item
		// unless it is greyed.
		if ((pressedKeys & 0x408000) != 0) {
			if (softKeyRight != 40) {
				selectItem(softKeyRight);
				return;
			}
		} else if ((pressedKeys & 0x810000) != 0) {
			if (softKeyLeft != 40) {
				selectItem(softKeyLeft);
				return;
			}
		} else if ((pressedKeys & 0x4020) != 0 && (currentMenu[menuIndex] & 0x10000) == 0 && selectableItems > 0) {
			selectItem(currentMenu[menuIndex]);
		}
	}

	/**
	 * Dialogs open with (title, no, yes) text ids, and the answers return here as items; for
	 * example, with 17/19/18, answer 18 starts pendingLevel and 19 pops back.
	 */
	private static void selectItem(int item) {
		if ((item & 0x10000) != 0) {
			return;
		}
		int id;
		// Level entries start at once when there is no save; otherwise the player first confirms
		// discarding it.
		if ((id = item & 0xffff) >= 51 && id <= 57) {
			pendingLevel = levelScreens[id - 51];
			if (continueLevel == -1) {
				returnToScreen(levelScreens[id - 51]);
				resetScores();
				return;
			}
			openConfirm(17, 19, 18);
			return;
		}
		switch (id) {
			case 0:
			case 36:
				openConfirm(24, 26, 25);
				return;
			case 1:
				// The overwrite prompt is skipped only when there is no save and at most one level
				// is unlocked.
				if (continueLevel == -1 && level < 2) {
					pushMenu();
					resetToStart();
					return;
				}
				openConfirm(14, 16, 15);
				return;
			case 2:
				pushMenu();
				// Loading uses continueLevel with restoreOnLoad set; headingIndex -1 and state 10 begin the
				// loading sequence.
				currentLevel = continueLevel;
				restoreOnLoad = true;
				snapshotOnLoad = false;
				refreshCaption();
				headingIndex = -1;
				setState(10);
				redrawMask = -1;
				bufferStale = -1;
				return;
			case 3:
				openMenu(optionsMenu);
				return;
			case 4:
				openPages(1, 0, 4);
				return;
			case 5:
				openConfirm(21, 23, 22);
				return;
			case 6:
				// Sound toggles in place and the menu stays open; getItemLabel switches the text.
				if (audioEnabled = !audioEnabled) {
					sndSong(7, 1);
				} else {
					sndStop();
				}
				stepCounter = 0;
				return;
			case 8:
				openConfirm(10, 12, 11);
				return;
			case 9:
				openPages(0, pageTitles.length, 9);
				return;
			case 11:
				{
					// On confirmed erase, the code wipes unlocks, save and progress, saves,
					// replaces the top stack entry, and enters state 24 with startMessageId 13 and
					// saveOnEntry set.
					level = 1;
					continueLevel = -1;
					for (int i = 0; i < seenStages.length; i++) {
						seenStages[i] = 0;
					}
					highScore = 0;
					persistState(true);
					setInputLock(10);
					popMenu();
					pushMenu();
					startMessageId = 13;
					saveOnEntry = true;
					setState(24);
					bufferStale = -1;
					return;
				}
			case 12:
			case 23:
			case 34:
				// Back and these answers pop one level; the options list saves its settings before
				// closing.
				if (currentMenu == optionsMenu) {
					persistState(true);
				}
				setInputLock(2);
				popMenu();
				redrawMask = -1;
				bufferStale = -1;
				hudRedraw = true;
				return;
			case 15:
				{
					level = 1;
					continueLevel = -1;
					for (int i = 0; i < seenStages.length; i++) {
						seenStages[i] = 0;
					}
					highScore = 0;
					persistState(true);
					resetToStart();
					return;
				}
			case 16:
			case 19:
			case 26:
			case 33:
				// The no answers of the remaining dialogs only pop back to the calling menu.
				popMenu();
				redrawMask = -1;
				bufferStale = -1;
				setInputLock(0);
				return;
			case 18:
				returnToScreen(pendingLevel);
				resetScores();
				return;
			case 20:
				setInputLock(0);
				popMenu();
				redrawMask = -1;
				bufferStale = -1;
				hudRedraw = true;
				return;
			case 22:
				finished = true;
				return;
			case 25:
				clearAllSprites();
				setState(11);
				pushMenu();
				return;
			case 28:
				audioEnabled = true;
				persistState(true);
				clearMenuStack();
				setState(1);
				return;
			case 29:
				audioEnabled = false;
				persistState(true);
				clearMenuStack();
				setState(1);
				break;
			case 30:
				openConfirm(31, 33, 32);
				return;
			case 32:
				// Two pops remove the dialog and the menu that opened it; reloading keeps the
				// existing currentLevel.
				popMenu();
				popMenu();
				restoreOnLoad = true;
				snapshotOnLoad = false;
				refreshCaption();
				headingIndex = -1;
				setState(10);
				stepCounter = 0;
				redrawMask = -1;
				bufferStale = -1;
				return;
			case 35:
				// The select soft key acts on the current item, and the recursive call checks the
				// greyed bit again.
				if (selectableItems > 0) {
					selectItem(currentMenu[menuIndex]);
					return;
				}
				break;
			case 41:
				{
					// Enters state 21 with sound stopped and sets promoSeen, which ends the
					// blinking marker, then saves.
					pushMenu();
					setState(21);
					sndStop();
					redrawMask = -1;
					bufferStale = -1;
					String title = decodeString(44);
					if (id == 41) {
						promoSeen = true;
						persistState(true);
						int page = 0;
						if (page >= 0 && page < Dialog.entries.length) {
							Dialog.currentPage = page <= Dialog.entries.length ? page : 0;
							Dialog.text = title;
							Dialog.cursorColor = 16711680;
							Dialog.selectedIndex = -1;
							Dialog.scrollIndex = 0;
							Dialog.mode = 0;
							Dialog.progress = 0;
							Dialog.tickCount = 0;
							Dialog.itemFlags = new int[10];
							Dialog.visible = true;
							Dialog.font = Font.getFont(0, 0, 8);
							if (DeviceConfig.loadMode == 2) {
								new Thread(new Dialog()).start();
							}
						}
						Dialog.progressMax = 4 + Dialog.baseItems + 1 + 1 + 1 + 1 + 1 + 1 + 1;
						// Make sure the promotion record store exists.
						RecordStore store = null;
						// Opening without create fails when the store is absent, so the second
						// attempt creates it; the store is closed at once and all failures are
						// ignored.
						try {
							store = RecordStore.openRecordStore("igp19", false);
						} catch (Exception e1) {
							try {
								store = RecordStore.openRecordStore("igp19", true);
							} catch (Exception e2) {}
						}
						try {
							if (store != null) {
								store.closeRecordStore();
							}
						} catch (Exception e1) {}
						Dialog.mode = Dialog.loadState();
						if (Dialog.usesCommands) {
							((Displayable) Dialog.canvas).setCommandListener(Dialog.commandListener);
						}
						return;
					}
					break;
				}
			case 50:
				// Shows level entries 1 to level and hides the rest; for example, with 3
				// unlocked, ids 51 to 53 appear.
				for (int i = 1; i < levelMenu.length - 2; i++) {
					if (i < level + 1) {
						levelMenu[i] &= ~0x20000;
					} else {
						levelMenu[i] |= 0x20000;
					}
				}
				openMenu(levelMenu);
				return;
			default:
				break;
		}
	}

	/**
	 * Saves the answer ids for the dialog state 5 and pushes the current menu so either answer can
	 * pop back to it.
	 */
	private static void openConfirm(int title, int no, int yes) {
		confirmYesId = yes;
		confirmNoId = no;
		confirmTitleId = title;
		pushMenu();
		setState(5);
		redrawMask = -1;
		bufferStale = -1;
	}

	/**
	 * Draws nothing for a negative value, and max must be non-zero. The fill is 110*value/max
	 * capped at 110; for example, 3 of 4 gives 82 pixels.
	 */
	private static void drawProgressBar(Graphics graphics, int y, int value, int max) {
		if (value < 0) {
			return;
		}
		graphics.setColor(-16777216);
		graphics.fillRect(8, y - 1, 112, 6);
		graphics.setColor(-3004672);
		graphics.drawRect(7, y - 2, 113, 7);
		int barWidth;
		if ((barWidth = 110 * value / max) > 110) {
			barWidth = 110;
		}
		graphics.setColor(-1);
		graphics.fillRect(9, y, barWidth, 4);
	}

	static void checkLevelComplete() {
		if (targetEntity != null) {
			// Goal type 0 completes when no flagged type-102 zone overlaps the goal, no live
			// type-3 enemy remains other than params[0] 3, 21 or 4, and no type-6 pickup has a
			// non-zero params[0].
			if (targetEntity.params[2] == 0) {
				for (int i = 0; i < extraSpriteCount; i++) {
					Sprite zone;
					if ((zone = extraSprites[i]) != null && zone.type == 102 && (zone.flags & 0x1000) != 0
							&& Sprite.intersects(targetEntity.getBounds(), zone.getBounds())) {
						return;
					}
				}
				boolean enemyLeft = false;
				for (int i = 0; i < enemySprites.length; i++) {
					Sprite enemy;
					if ((enemy = enemySprites[i]) != null && (enemy.flags & 0x40000) == 0 && (enemy.flags & 0x80000) == 0
							&& enemy.type == 3 && enemy.params[0] != 3 && enemy.params[0] != 21 && enemy.params[0] != 4) {
						enemyLeft = true;
						break;
					}
				}
				if (enemyLeft) {
					return;
				}
				for (int i = 0; i < pickupSprites.length; i++) {
					Sprite pickup;
					if ((pickup = pickupSprites[i]) != null && pickup.type == 6 && pickup.params[0] != 0) {
						return;
					}
				}
				spawnBonusObjects();
				// params[5] is read before clearing the goal, and clearing it makes completion
				// fire once. A value of -1 plays animation 36 for 3000; otherwise the text shows
				// now, or is queued while a message is up.
				int nextMessage = targetEntity.params[5];
				targetEntity = null;
				if (nextMessage != -1) {
					if (actionPending) {
						pendingSelect = nextMessage;
						return;
					}
					enterStage(nextMessage);
					return;
				}
				bannerTimer = 3000L;
				bannerActor.setAnimation(36);
				return;
			}
			// Goal type 8 waits until the boss is absent, has type 0 or has flag 0x40000, then
			// marks the remaining enemies 21 so the type-0 test would skip them.
			if (targetEntity.params[2] == 8) {
				if (spareSprite != null && spareSprite.type != 0 && (spareSprite.flags & 0x40000) == 0) {
					return;
				}
				spawnBonusObjects();
				targetEntity = null;
				bannerTimer = 3000L;
				bannerActor.setAnimation(36);
				for (int i = 0; i < enemySprites.length; i++) {
					Sprite enemy;
					if ((enemy = enemySprites[i]) != null && (enemy.flags & 0x40000) == 0 && (enemy.flags & 0x80000) == 0
							&& enemy.type == 3 && enemy.params[0] != 3 && enemy.params[0] != 21 && enemy.params[0] != 4) {
						enemy.params[0] = 21;
					}
				}
				enterStage(365);
			}
		}
	}

	/**
	 * Spawns targetEntity.params[4] objects; camera.posX carries 8 fractional bits, so left is the
	 * view's left edge in pixels.
	 */
	private static void spawnBonusObjects() {
		if (targetEntity.params[4] != 0) {
			int[] params = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			for (int n = 0; n < targetEntity.params[4]; n++) {
				int left = -(camera.posX >> 8);
				int x = left + randomInt(128);
				int y = 120 + randomInt(60);
				// x + (camera.posX >> 8) is just the random offset, so draws within 25 pixels of
				// the left edge, or with y of 180 or more, are rejected and n-- repeats them, as
				// are points inside an enabled type-103 zone (its bounds are 24.8 fixed point).
				if (x + (camera.posX >> 8) > 25 && y - 180 < 0) {
					boolean inZone = false;
					for (int i = 0; i < extraSpriteCount; i++) {
						Sprite zone;
						if ((zone = extraSprites[i]) != null && zone.type == 103 && (zone.flags & 0x1000) != 0
								&& Sprite.contains(x << 8, y << 8, zone.getBounds())) {
							inZone = true;
						}
					}
					if (inZone) {
						n--;
						continue;
					}
					// Each object gets a fresh id from Sprite.nextId and action 6, and joins
					// doors.
					Sprite bonus = new Sprite((byte) 4, params, 12, x, y, ++Sprite.nextId);
					addSortedSprite(bonus, (byte) 6);
					addToPool(bonus, doors);
				} else {
					n--;
				}
			}
		}
	}

    /*
     * Runs per-level timed scripts that move the camera, existing sprites or newly created sprites,
     * and drives the cycle of entering, playing and leaving a stage around them. Each level owns a
     * contiguous run of slots in the script tables. enterStage binds those slots through setupSlot.
     * tick then calls updateAll every frame, which steps each slot with runSlot, and exitStage
     * releases the slots once every one reports its script ended. Script blocks carry a frame number
     * and opcodes that set positions, animations and attribute bits or forward events; between blocks
     * runSlot can glide the target toward the next block's position. Positions are fixed point with 8
     * fractional bits, and camera coordinates are stored negated.
     */


    /**
     * Rebinds a slot to the start of its script. It releases any earlier binding and resets the
     * frame counter, end offset and glide steps. For kinds 2 and 3 it reads a 16-bit operand after
     * the two-byte header. The flag sets or clears the restart bit that updateSlots checks.
     */
    private static void setupSlot(int slot, boolean flag) {
        // Release first so a sprite bound earlier gets its end event 23 before being replaced.
        releaseSlot(slot);

        slotRunning[slot] = true;
        slotFrames[slot] = -1;
        lastPos[slot] = -1;
        endPos[slot] = scriptOffsets[slot + 1];
        deltaY[slot] = 0;
        deltaX[slot] = 0;
        int j1 = scriptOffsets[slot] + 2;

        switch (slotTargetKinds[slot]) {

            case 1:
            default:
                break;

            case 2:
                // Kind 2 binds the sprite with this id. Every match in activeSprites and then
                // entrySprites gets event 22, and the last match found stays bound.
                int k1 = readShort(code, j1);
                j1 += 2;
                for (int l = 0; l < sortedCount; l++)
                    if (activeSprites[l] != null && activeSprites[l].id == k1) {
                        boundSprites[slot] = activeSprites[l];
                        activeSprites[l].sendEvent(22, -1, -1);
                    }

                for (int i = 0; i < entrySpriteCount; i++) {
                    if (entrySprites[i] != null && entrySprites[i].id == k1) {
                        boundSprites[slot] = entrySprites[i];
                        entrySprites[i].sendEvent(22, -1, -1);
                    }
                }

                break;

            case 3:
                int i2 = readShort(code, j1);
                j1 += 2;
                // Kind 3 creates a fresh sprite whose type byte is the operand and gives it
                // attribute bit 0x10000.
                createdSprites[slot] = new Sprite((byte) 1, new int[]{0}, (byte) i2, 0, 0, -1);
                createdSprites[slot].flags |= 0x10000;
                break;
        }
        // Skip one more 16-bit field so nextPos points at the first command block.
        j1 += 2;
        nextPos[slot] = j1;
        if (flag) {
            slotFlags[slot] |= 2;
            return;
        } else {
            // -3 is ~2, so only the restart bit is cleared.
            slotFlags[slot] &= -3;
            return;
        }
    }

    /**
     * Stops a slot: marks it idle, sends event 23 to its bound sprite, returns a bound sprite in
     * state 2 to mode 0, and drops both sprite references. An unbound slot only has its flag and
     * references cleared.
     */
    static void releaseSlot(int slot) {
        slotRunning[slot] = false;
        Sprite lc = boundSprites[slot];
        if (lc != null) {
            lc.sendEvent(23, -1, -1);
            if (lc.type == 2)
                lc.changeState(0);
        }
        boundSprites[slot] = null;
        createdSprites[slot] = null;
    }

    /**
     * Starts the scripts of the level whose stage id matches; returns false and changes nothing if
     * no level has that id.
     */
    static boolean enterStage(int stageId) {
        int levelIndex = -1;
        for (int i = 0; i < levelCount; i++) {
            if (levelStageIds[i] == stageId) {
                levelIndex = i;
                break;
            }
        }
        if (levelIndex < 0)
            return false;
        enterSubState(110);
        nextSubState = -1;
        Sprite.holdTimer = -1;
        stageSeen = false;
        int key1 = (currentLevel << 8) + levelIndex + 1;
        for (int k = 0; k < 128 && seenStages[k] != 0 && !stageSeen; k++)
            if (key1 == seenStages[k])
                stageSeen = true;

        if (!stageSeen) {
            int l;
            for (l = 0; l < 128 && seenStages[l] != 0; l++) ;
            if (l < 128)
                seenStages[l] = (short) key1;
        }
        bulletTimer = 0;
        zoomStep = 0;
        // The play area starts at full size; tick narrows it during the opening.
        hudY = 14;
        midBarHeight = 146;
        // cameraFocus is parked in parkedFocus, and restart restores it after the stage.
        parkedFocus = cameraFocus;
        cameraFocus = null;
        focusSprite = null;
        Sprite.scrollX = 0;
        Sprite.scrollY = 0;
        int j2 = 0;
        // Slots are laid out level by level: with levelSlotCounts = {3, 2, 4} and level index 2, the base
        // is 3 + 2 = 5 and the level runs slots 5 to 8.
        for (int i1 = 0; i1 < levelIndex; i1++)
            j2 += levelSlotCounts[i1];

        levelFirstSlot = j2;
        levelSlotCount = levelSlotCounts[levelIndex];
        int i = 0;
        for (i = 0; i < levelSlotCount; i++)
            setupSlot(levelFirstSlot + i, false);

        // If the player has attribute bit 0x80000, the carried sprite is set to state 0 and let go
        // before the stage starts.
        if ((player.flags & 0x80000) != 0 && Sprite.carried != null) {
            Sprite.carried.type = 0;
            Sprite.carried = null;
        }
        return true;
    }

    /**
     * Restarts every slot of the matching level from the top without changing the active range,
     * the camera or the play area; an unknown id does nothing.
     */
    static void resetStage(int stageId, boolean flag) {
        int j = -1;
        for (int i = 0; i < levelCount; i++) {
            if (levelStageIds[i] == stageId) {
                j = i;
                break;
            }
        }

        if (j < 0)
            return;
        int k = 0;
        for (int l = 0; l < j; l++)
            k += levelSlotCounts[l];

        for (int i1 = 0; i1 < levelSlotCounts[j]; i1++)
            setupSlot(k + i1, false);

    }

    /**
     * Ends the current stage: sends event 23 to the player, releases every active slot, then
     * queues command 111.
     */
    static void exitStage() {
        player.sendEvent(23, -1, -1);
        for (int i = 0; i < levelSlotCount; i++)
            releaseSlot(levelFirstSlot + i);

        enterSubState(111);
    }

    // Advances one script slot by a frame; returns true once its script has ended.
    private static boolean runSlot(int slot) {
        // The bound sprite updates every frame, even after its script has ended. Some per-state
        // counters also tick down: params[16] in state 3, params[3] in state 17, and the shared
        // holdTimer in state 2.
        if (boundSprites[slot] != null) {
            boundSprites[slot].update();
            if (boundSprites[slot].type == 3 && boundSprites[slot].params[16] > 0)
                boundSprites[slot].params[16]--;
            if (boundSprites[slot].type == 17 && boundSprites[slot].params[3] > 0)
                boundSprites[slot].params[3]--;
            if (boundSprites[slot].type == 2 && Sprite.holdTimer > 0)
                Sprite.holdTimer--;
        }
        if (createdSprites[slot] != null)
            createdSprites[slot].update();
        if (nextPos[slot] == -1)
            return true;
        // A block fires when the frame counter reaches the 16-bit frame number at the head of the
        // next block.
        slotFrames[slot]++;
        short short1 = readShort(code, nextPos[slot]);
        if (slotFrames[slot] == short1) {
            int j1 = nextPos[slot] + 2;
            // Block layout: 16-bit frame number, one count byte, then that many opcodes, each
            // followed by its own operands.
            int j2 = code[j1++] & 0xff;

            for (int l1 = 0; l1 < j2; l1++) {
                int i2;
                switch (i2 = code[j1++] & 0xff) {

                    case 11:
                        int k2 = readShort(code, j1);
                        j1 += 2;
                        int len = readShort(code, j1);
                        j1 += 2;
                        // Script camera moves only apply in sub-state 110; the operands are read
                        // either way so the stream stays aligned.
                        if (subState == 110) {
                            camera.posX = -(k2 << 8);
                            camera.posY = -(len << 8);
                            focusSprite = null;
                            continue;
                        }
                        break;

                    case 12:
                        int l2 = readShort(code, j1);
                        j1 += 2;
                        int k3 = readShort(code, j1);
                        j1 += 2;
                        if (subState == 110) {
                            // Opcode 12 treats the point as the screen centre: with viewWidth
                            // 240 and midBarHeight 146, the point (300, 200) puts the camera's
                            // corner at (180, 127).
                            l2 -= viewWidth / 2;
                            k3 -= midBarHeight / 2;
                            camera.posX = -(l2 << 8);
                            camera.posY = -(k3 << 8);
                            focusSprite = null;
                            continue;
                        }
                        break;

                    case 13:
                        // the first byte is skipped
                        j1++;
                        // moveX and moveY are stored; nothing else uses them here.
                        moveX = readShort(code, j1);
                        j1 += 2;
                        moveY = readShort(code, j1);
                        j1 += 2;
                        if (subState == 110)
                            ;
                        continue;

                    case 21:
                        int j3 = readShort(code, j1);
                        j1 += 2;
                        int l3 = readShort(code, j1);
                        j1 += 2;
                        // Opcode 21 places the bound sprite and marks it not grounded.
                        boundSprites[slot].posX = j3 << 8;
                        boundSprites[slot].posY = l3 << 8;
                        boundSprites[slot].grounded = false;
                        continue;

                    case 22:
                        int i4 = code[j1++] & 0xff;
                        // For the player with a companion, animation codes 0 to 7 map in pairs
                        // onto columns 0, 2, 3 and 4 of the companion's animTable row; code 5, for
                        // example, gives column 3's value plus 1. Other codes and other sprites
                        // use the code directly.
                        if (boundSprites[slot] == player && Sprite.heldItem != null) {
                            if (i4 >= 0 && i4 <= 1) {
                                player.setAnimation(Sprite.animTable[Sprite.heldItem.params[1]][0] + i4);
                                continue;
                            }
                            if (i4 >= 2 && i4 <= 3) {
                                player.setAnimation(Sprite.animTable[Sprite.heldItem.params[1]][2] + (i4 - 2));
                                continue;
                            }
                            if (i4 >= 4 && i4 <= 5) {
                                player.setAnimation(Sprite.animTable[Sprite.heldItem.params[1]][3] + (i4 - 4));
                                continue;
                            }
                            if (i4 >= 6 && i4 <= 7) {
                                player.setAnimation(Sprite.animTable[Sprite.heldItem.params[1]][4] + (i4 - 6));
                                continue;
                            }
                        }
                        boundSprites[slot].setAnimation(i4);
                        continue;

                    case 23:
                        int k4 = readInt(code, j1);
                        j1 += 4;
                        // Bit 0x800000 in the operand means only attribute bit 0x40000 is set
                        // instead of the operand's bits.
                        if ((k4 & 0x800000) != 0)
                            boundSprites[slot].flags |= 0x40000;
                        else
                            boundSprites[slot].flags |= k4;
                        continue;

                    case 24:
                        int l4 = readInt(code, j1);
                        j1 += 4;
                        // -262145 is ~0x40000, matching the special case in opcode 23.
                        if ((l4 & 0x800000) != 0)
                            boundSprites[slot].flags &= -262145;
                        else
                            boundSprites[slot].flags &= ~l4;
                        continue;

                    case 34:
                        int i5 = readShort(code, j1);
                        j1 += 2;
                        int j4 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 34 to 36 forward an event to the sprite with the given id,
                        // filling zero, one or two arguments and passing -1 for the rest.
                        sendToSlots(i5, j4, -1, -1);
                        continue;

                    case 35:
                        int j5 = readShort(code, j1);
                        j1 += 2;
                        int k5 = readShort(code, j1);
                        j1 += 2;
                        int k6 = readShort(code, j1);
                        j1 += 2;
                        sendToSlots(j5, k5, k6, -1);
                        continue;

                    case 36:
                        int l5 = readShort(code, j1);
                        j1 += 2;
                        int l7 = readShort(code, j1);
                        j1 += 2;
                        int j8 = readShort(code, j1);
                        j1 += 2;
                        int i12 = readShort(code, j1);
                        j1 += 2;
                        sendToSlots(l5, l7, j8, i12);
                        continue;

                    case 37:
                        int j6 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 37 to 39 pass an event with up to two arguments to
                        // dispatchEvent.
                        dispatchEvent(j6, -1, -1);
                        continue;

                    case 38:
                        int l6 = readShort(code, j1);
                        j1 += 2;
                        int i8 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(l6, i8, -1);
                        continue;

                    case 39:
                        int j7 = readShort(code, j1);
                        j1 += 2;
                        int k8 = readShort(code, j1);
                        j1 += 2;
                        int j12 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(j7, k8, j12);
                        continue;

                    case 41:
                        int l7x = readShort(code, j1);
                        j1 += 2;
                        int k9 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 41 to 44 do for the slot's created sprite what 21 to 24 do for
                        // the bound one, without the animation remapping or the grounded flag.
                        createdSprites[slot].posX = l7x << 8;
                        createdSprites[slot].posY = k9 << 8;
                        continue;

                    case 42:
                        int l9 = code[j1++] & 0xff;
                        createdSprites[slot].setAnimation(l9);
                        continue;

                    case 43:
                        int i10 = readInt(code, j1);
                        j1 += 4;
                        if ((i10 & 0x800000) != 0)
                            createdSprites[slot].flags |= 0x40000;
                        else
                            createdSprites[slot].flags |= i10;
                        continue;

                    case 44:
                        int j10 = readInt(code, j1);
                        j1 += 4;
                        if ((j10 & 0x800000) != 0)
                            createdSprites[slot].flags &= -262145;
                        else
                            createdSprites[slot].flags &= ~j10;
                        continue;

                    // Any other opcode uses up only its own byte.
                    default:
                        break;

                    case 31:
                        // Opcodes 31 and 32 are skipped along with their four and two operand
                        // bytes.
                        j1 += 2;
                        j1 += 2;
                        continue;

                    case 32:
                        j1 += 2;
                        continue;

                    case 100:
                        int l8 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(2, l8, -1);
                        continue;

                    case 101:
                        int j9 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(0, j9, -1);
                        continue;

                    case 102:
                        int k7 = readShort(code, j1);
                        j1 += 2;
                        // The last operand is a single byte, sign-extended by the cast.
                        dispatchEvent(31, k7, (short) code[j1++]);
                        continue;

                    case 103:
                        int i11 = readShort(code, j1);
                        j1 += 2;
                        int k11 = readShort(code, j1);
                        j1 += 2;
                        int l12 = readShort(code, j1);
                        j1 += 2;
                        // Opcode 103 sends event 40, with two arguments, to the sprite with the
                        // given id.
                        sendToSlots(i11, 40, k11, l12);
                        continue;

                    case 104:
                        int i13 = readShort(code, j1);
                        j1 += 2;
                        int l13 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(160, i13, l13);
                        continue;
                }
            }

            // Glide steps are cleared and recomputed only if the next block starts with a matching
            // position opcode.
            deltaX[slot] = 0;
            deltaY[slot] = 0;
            lastPos[slot] = nextPos[slot];
            // Running past the end marks the script ended but returns false this frame, so callers
            // see the end one frame later.
            if (j1 >= endPos[slot]) {
                nextPos[slot] = -1;
                return false;
            }
            nextPos[slot] = j1;
            int k1 = slotFrames[slot];
            // k13 is the next block's frame number; its first opcode sits at offset 3 and its two
            // coordinates at offsets 4 and 6.
            int k13 = readShort(code, j1);
            // step per frame towards the position given by the next command
            switch (slotTargetKinds[slot]) {

                case 1:
                    if (code[j1 + 3] == 11) {
                        int i14 = readShort(code, j1 + 4) << 8;
                        int l14 = readShort(code, j1 + 6) << 8;
                        // Step = (target - current) / frames left; the camera target is negated. A
                        // camera x of -2560 with target 20 px (-5120) and 10 frames left gives
                        // -256, one pixel per frame. Integer division drops any remainder.
                        deltaX[slot] = (-i14 - camera.posX) / (k13 - k1);
                        deltaY[slot] = (-l14 - camera.posY) / (k13 - k1);
                    } else if (code[j1 + 3] == 12) {
                        int j14 = readShort(code, j1 + 4) - viewWidth / 2 << 8;
                        int i15 = readShort(code, j1 + 6) - midBarHeight / 2 << 8;
                        deltaX[slot] = (-j14 - camera.posX) / (k13 - k1);
                        deltaY[slot] = (-i15 - camera.posY) / (k13 - k1);
                    }
                    break;

                case 2:
                    if (code[j1 + 3] == 21) {
                        int k14 = readShort(code, j1 + 4) << 8;
                        int j15 = readShort(code, j1 + 6) << 8;
                        deltaX[slot] = (k14 - boundSprites[slot].posX) / (k13 - k1);
                        deltaY[slot] = (j15 - boundSprites[slot].posY) / (k13 - k1);
                    }
                    break;

                case 3:
                    if (code[j1 + 3] == 41) {
                        int l14 = readShort(code, j1 + 4) << 8;
                        int k15 = readShort(code, j1 + 6) << 8;
                        deltaX[slot] = (l14 - createdSprites[slot].posX) / (k13 - k1);
                        deltaY[slot] = (k15 - createdSprites[slot].posY) / (k13 - k1);
                    }


                default:
                    break;
            }
        } else if ((slotFlags[slot] & 1) != 0)
            switch (slotTargetKinds[slot]) {

                case 1:
                    camera.posX += deltaX[slot];
                    camera.posY += deltaY[slot];
                    break;

                case 2:
                    boundSprites[slot].posX += deltaX[slot];
                    boundSprites[slot].posY += deltaY[slot];
                    boundSprites[slot].grounded = false;
                    break;

                case 3:
                    createdSprites[slot].posX += deltaX[slot];
                    createdSprites[slot].posY += deltaY[slot];
                    break;

                default:
                    break;
            }
        return false;
    }

    /**
     * Advances sprites unless paused, then steps every active slot, and returns true only when all
     * of them report their script ended. &= does not short-circuit, so every slot steps each
     * frame.
     */
    private static boolean updateAll() {
        if (!paused)
            updateSprites();
        boolean flag = true;
        for (int i = 0; i < levelSlotCount; i++)
            flag &= runSlot(levelFirstSlot + i);

        return flag;
    }

    /**
     * Steps every running slot from 0 to slotCount - 1, whatever the active level. A slot whose
     * script ended is restarted if its restart bit is set and released otherwise.
     */
    private static void updateSlots() {
        for (int i = 0; i < slotCount; i++) {
            if (slotRunning[i]) {
                boolean flag = runSlot(i);
                if (flag)
                    if ((slotFlags[i] & 2) != 0)
                        setupSlot(i, true);
                    else
                        releaseSlot(i);
            }
        }

    }

    /**
     * Draws the created sprite of every slot that has one.
     */
    private static void paintSlots(Graphics g) {
        for (int i = 0; i < slotCount; i++) {
            Sprite lc = createdSprites[i];
            if (lc != null)
                lc.draw(g);
        }

    }

    private static void tick() {
        paused = false;
        // With pressedKeys bit value 1 and stageSeen set, the whole stage runs at once with sprite
        // updates skipped. Then the stage ends, restart runs, and input is locked with 5.
        if (stageSeen && (pressedKeys & 1) != 0) {
            paused = true;
            while (!updateAll())
                ;
            exitStage();
            restart();
            paused = false;
            setInputLock(5);
            return;
        }
        // Opening: four ticks of +2 take hudY from 14 to 22 and midBarHeight from 146 to 130,
        // while each tick adds 12 to bulletTimer and lowers camera.posY by 512 (2 px).
        if (zoomStep < 8) {
            zoomStep += 2;
            bulletTimer += 12;
            hudY = 14 + zoomStep;
            if (hudY < 14)
                hudY = 14;
            midBarHeight = 146 - 2 * zoomStep;
            camera.posY -= 512;
        }
        // The stage ends on the frame when every active script reports done.
        if (updateAll())
            exitStage();
    }


    /**
     * Handles global events raised by scripts; codes with no case do nothing.
     */
    private static void dispatchEvent(int event, int arg1, int arg2) {
        switch (event) {
            case 10:
                break;

            case 15:
                break;

            case 16:
                break;


            case -1:
                loadLevel(false, false, 0, true);
                break;

            case 120:
                break;

            case 110:
                // Events 110, 111 and 113 start the pulse at 0 with the same maximum but different
                // steps. 113 also takes a fade origin from its arguments in 8-bit fixed point,
                // and 112 zeroes the fade and sets its origin to -1.
                pulseValue = 0;
                pulseMax = 4194304;
                pulseStep = 262144;
                break;

            case 111:
                pulseValue = 0;
                pulseMax = 4194304;
                pulseStep = 524288;
                break;

            case 112:
                pulseValue = 0;
                pulseMax = 0;
                pulseStep = 0;
                pulseX = -1;
                pulseY = -1;
                break;

            case 113:
                pulseValue = 0;
                pulseMax = 4194304;
                pulseStep = 262144;
                pulseX = arg1 << 8;
                pulseY = arg2 << 8;
                break;

            case 35:
                // Event 35 releases the current slots, then makes the level whose stage id is arg1
                // active. If none matches, the old range stays set with its slots released.
                for (int i = 0; i < levelSlotCount; i++)
                    releaseSlot(levelFirstSlot + i);

                for (int j = 0; j < levelCount; j++) {
                    if (levelStageIds[j] == arg1) {
                        int k = 0;
                        for (int l = 0; l < j; l++)
                            k += levelSlotCounts[l];

                        levelFirstSlot = k;
                        levelSlotCount = levelSlotCounts[j];
                        for (k = 0; k < levelSlotCount; k++)
                            setupSlot(levelFirstSlot + k, false);

                    }
                }

                break;

            case 121:
                redrawMask |= 4;
                break;

            case 122:
                redrawMask |= 4;
                break;

            case -6:
                break;

            case 152:
                if (!paused)
                    return;
                break;

            case 200:
                // Event 200 calls snapshotSprites, shows string 46 for 20 ticks and sets redrawMask
                // bit value 2.
                snapshotSprites();
                message = decodeString(46);
                messageTimer = 20;
                redrawMask |= 2;
                break;
        }
    }

    /**
     * Returns to play after a stage. It updates sprites once, restores the full play area and
     * lowers camera.posY by 2048 (8 px). It sets every redrawMask bit, gives camera focus back to
     * the sprite saved by enterStage and centres on it, queues command 0 and sets counter to 10.
     */
    private static void restart() {
        updateSprites();
        bulletTimer = 0;
        zoomStep = 0;
        hudY = 14;
        midBarHeight = 146;
        camera.posY -= 2048;
        redrawMask = -1;
        cameraFocus = parkedFocus;
        centerCameraOn(parkedFocus);
        enterSubState(0);
        counter = 10;
    }

    /**
     * Delivers event j with arguments k and l to the first sprite whose id is i. It searches
     * activeSprites, then extraSprites, then entrySprites, and only one sprite receives the event.
     */
    private static void sendToSlots(int i, int j, int k, int l) {
        int i1;
        for (i1 = 0; i1 < sortedCount; i1++) {
            if (activeSprites[i1] != null && activeSprites[i1].id == i) {
                activeSprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < extraSpriteCount; i1++) {
            if (extraSprites[i1].id == i) {
                extraSprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < entrySpriteCount; i1++) {
            if (entrySprites[i1] != null && entrySprites[i1].id == i) {
                entrySprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < Sprite.markedCount; i1++) {
            if (Sprite.markedIds[i1] == i) {
                return;
            }
        }

    }

    /**
     * Prepares the screen, sets every redrawMask bit and opens screen 23 with its cursor at 0; j
     * is the item count, forced to 3 when i is 1.
     */
    private static void openPages(int i, int j, int k) {
        pushMenu();
        redrawMask = -1;
        bufferStale = -1;
        setState(23);
        menuPos = 0;
        menuSize = j;
        pageLayout = i;
        if (pageLayout == 1)
            menuSize = 3;
    }

    /*
     * Draws the game's menu and information screens, the in-game HUD and a scrolling tile map, all
     * onto a 128×160 canvas. The map path runs renderMap → drawTileRect → drawTile/drawObjects. It
     * keeps an offscreen ring buffer of 12×14 tiles of 12 px, which is patched column by column or row
     * by row as the camera moves and then copied to the screen in up to four pieces. paintHud and
     * paintMenu are driven by static dirty flags (redrawMask bits, hudRedraw, hpRedraw and others)
     * that callers set and these methods clear, so only changed parts are redrawn. All state is static
     * and shared across the class.
     */

    /**
     * Rebuilds the offscreen menu page only when bufferStale is non-zero and then clears it, so the
     * text layout is not redone every frame. The side markers are redrawn on every call, and the
     * page is blitted only when redrawMask is non-zero.
     */
    private static void paintMenu(Graphics g) {
        if (bufferStale != 0) {
            bufferStale = 0;
            offscreenGraphics.setClip(0,0,128,160);
            fillBlack(offscreenGraphics, 0);
            drawSoftKeys(offscreenGraphics, 34, 40);
            activeSheet.letterSpacing = 1;
            activeSheet.selectPalette(0);
            // pageLayout picks the page layout: 0 is a title plus stacked icon-and-text blocks chosen
            // by menuPos, and 1 is a single wrapped paragraph whose string also depends on
            // menuPos.
            switch (pageLayout) {
                case 0:
                    activeSheet.letterSpacing = 4;
                    activeSheet.selectPalette(0);
                    BitmapFont.graphics = offscreenGraphics;
                    activeSheet.drawText(decodeString(pageTitles[menuPos]), 64, 3, 17);
                    // first pass only measures the height, second pass draws it centred
                    drawEnabled = false;
                    int y9 = drawStatLines(0);
                    drawEnabled = true;
                    // Example: if the measuring pass returns a total height of 60, drawing starts
                    // at y = 90 - 30 = 60 and ends near 120, so the block is centred on y = 90.
                    drawStatLines(90 - y9 / 2);
                    break;

                case 1:
                    String s = decodeString(47);
                    if (menuPos == 0) {
                        s = new StringBuffer().append(decodeString(287)).append(decodeString(284)).append(" ").append(versionString).append(decodeString(285)).toString();
                    }
                    if (menuPos == 2) {
                        s = decodeString(286);
                    }
                    short ai3[] = textFont.wrapText(s, 120);
                    textFont.drawLines(offscreenGraphics, s, ai3, 64, 80, 0, -1, 3);
                    break;
            }
        }
        // Each of the 5 rows at y 80..84 gets a width of markerWidths[i] + 1 (1, 2, 3, 2, 1 px).
        // The left shape ends at x = 4 and grows leftwards, and the right one starts at x = 123,
        // giving two outward-pointing triangles.
        offscreenGraphics.setColor(0xffffff);
        int i = 0;
        for (int j = 5; i < j; i++) {
            offscreenGraphics.fillRect((4 - markerWidths[i]), 80 + i, markerWidths[i] + 1, 1);
            offscreenGraphics.fillRect(123, 80 + i, markerWidths[i] + 1, 1);
        }

        // redrawMask is reset here, so the back image is only pushed to g again after some
        // other code sets it non-zero.
        if (redrawMask != 0) {
            redrawMask = 0;
            g.drawImage(offscreenImage, 0, 0, 20);
            if (pageLayout == 0 && pageTitles[menuPos] == 225) {
                int k2 = sprites[11].getTileCount(19);
                int z2 = FontStyle.animTick % k2;
                sprites[11].drawTile(g, 19, z2, 64, 0, 0);
            }
        }
    }

    /**
     * Wraps string i to 118 px and draws it centred at x = 64 with its top at y = j, but only when
     * drawEnabled is set. It always returns the block height, so the same call serves both the
     * measuring and the drawing pass of drawStatLines.
     */
    private static int measureText(int i, int j) {
        activeSheet.letterSpacing = 3;
        String s = decodeString(i);
        short ai[] = activeSheet.wrapText(s, 118);
        if (drawEnabled) {
            activeSheet.drawLinesAt(s, ai, 64, j, 0, -1, 17);
        }
        // Height is lines × lineHeight plus one gap of (letterSpacing + 1) between lines. With ai[0]
        // = 2 lines and a line height of 8, that gives 16 + 1 × 4 = 20.
        return ai[0] * activeSheet.getGlyphHeight() + (ai[0] - 1) * (activeSheet.letterSpacing + 1);
    }

    /**
     * Lays out the block for menuPos starting at baseY and returns the y just below its last text.
     * Every sprite draw is guarded by drawEnabled, so a pass with drawing off returns the same
     * height without touching the screen.
     */
    private static int drawStatLines(int baseY) {
        switch (menuPos) {
            case 0:
                if (drawEnabled) {
                    sprites[11].drawChar(30, 34, baseY - 2, 0);
                    sprites[11].drawChar(31, 54, baseY - 2, 0);
                    sprites[11].drawChar(32, 74, baseY - 2, 0);
                    sprites[11].drawChar(33, 94, baseY - 2, 0);
                }
                baseY += 7;
                baseY += measureText(207, baseY);
                baseY += 8;
                baseY += measureText(211, baseY);
                break;

            case 1:
                if (drawEnabled) {
                    sprites[11].drawChar(0, 64, baseY - 23, 0);
                }
                // This text sits above baseY and its returned height is not added, so it does not
                // count toward the block height used for centring.
                measureText(214, baseY - 16);
                if (drawEnabled) {
                    sprites[11].drawChar(34, 64, baseY - 2, 0);
                }
                baseY += 7;
                baseY += measureText(209, baseY);
                baseY += 8;
                if (drawEnabled) {
                    sprites[11].drawChar(69, 64, baseY, 0);
                }
                baseY += 7;
                baseY += measureText(210, baseY);
                break;

            case 2:
                if (drawEnabled) {
                    sprites[12].drawChar(2, 64, baseY, 0);
                }
                baseY += 7;
                baseY += measureText(220, baseY);
                baseY += 24;
                if (drawEnabled) {
                    sprites[12].drawChar(0, 64, baseY, 0);
                }
                baseY += 7;
                baseY += measureText(221, baseY);
                break;
        }
        return baseY;
    }

    private static void fillBlack(Graphics g, int i) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Camera positions are 8.8 fixed point (renderMap shifts them right by 8), so 0x4000 and
     * 0x5500 place the sprite 64 px from the left and 85 px from the top of the view.
     */
    private static void centerCameraOn(Sprite sprite) {
        camera.posX = -sprite.posX + 0x4000;
        camera.posY = -sprite.posY + 0x5500;
    }

    /**
     * Setting hudRedraw makes the next paintHud redraw the whole HUD strip, not only the parts
     * flagged as changed.
     */
    private static void enterSubState(int action) {
        hudRedraw = true;
        subState = action;
    }

    /**
     * True only when gameState is 4, subState is 0 and flashTimer has run out; every other state,
     * including subState 110, 111 and 11, returns false.
     */
    private static boolean isIdleReady() {
        if (gameState != 4) {
            return false;
        }
        if (subState == 110 || subState == 111 || subState == 11) {
            return false;
        }
        if (subState == 0 && flashTimer <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs activeEffect in two timed phases keyed on whether params[1] equals params[3]. In the
     * first phase the timer counts up until params[2] seconds pass, then params[1] is set to
     * params[3], which starts the second phase. In the second phase params[4] is first spent as a
     * countdown, and only then does the timer run params[2] seconds again before the effect is
     * dropped.
     */
    private static void tickEffect() {
        if (activeEffect == null) {
            return;
        }
        // Whole seconds are compared with a strict greater-than, so for params[2] = 3 the phase
        // ends once effectTimerMs reaches 4000, not 3000.
        if (effectTimerMs / 1000L > activeEffect.params[2]) {
            if (activeEffect.params[1] != activeEffect.params[3]) {
                effectTimerMs = 0L;
                activeEffect.params[1] = activeEffect.params[3];
                // Converts params[4] from seconds to milliseconds, so the second phase can
                // subtract frameDelta from it directly.
                activeEffect.params[4] = activeEffect.params[4] * 0x3e8;
            }
            else {
                activeEffect = null;
            }
        }
        if (activeEffect != null)
        {
            // Because of short-circuit evaluation, params[4] is decremented only in the second
            // phase, and the timer then advances only after params[4] has gone below zero.
            if (activeEffect.params[1] != activeEffect.params[3] || (activeEffect.params[4] = activeEffect.params[4] - frameDelta) < 0)  effectTimerMs += frameDelta;
        }
    }

    /**
     * Blacks out a band 14 px tall at the top of the screen from startX, using width; startY and
     * height do not affect it. It then restores the full-screen clip so later HUD drawing is not
     * cut off.
     */
    /**
     * Fills the whole screen with the given colour from (x, y), when the string-259 band ends.
     */
    private static void clearScreen(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, 128, 160);
    }

    private static void clearStrip(Graphics g, int startX, int startY, int width, int height) {
        g.setClip(startX, 0, width, 14);
        g.setColor(0);
        g.fillRect(startX, 0, width, 14);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * hudRedraw here means redraw everything. Each element is fully drawn when it is set, and
     * otherwise redrawn only when its own flag (comboRedraw, itemRedraw, hpRedraw, powerRedraw) is
     * set; each flag is cleared once served.
     */
    private static void paintHud(Graphics g) {

        if (hudRedraw) {
            clearStrip(g, 0, 0, 128, 14);
        }

        // Bit 2 covers the top counters and message, bit 4 the idle marker, and bit 32 the
        // HP/power bars; bits 2 and 4 are re-armed on every call.
        redrawMask |= 6;

        g.setClip(0, 0, 128, 160);
        BitmapFont.graphics = g;
        // Paints a black band at y 65..95 with string 259 centred on its bottom edge at y = 80.
        // While lastStage is positive it counts down once per call, and the screen is cleared on
        // the call where it reaches 0; its starting value of -1 keeps this idle.
        if (Sprite.playerState == 60 || lastStage > 0) {
            g.setColor(0);
            g.fillRect(0, 65, 128, 30);
            textFont.selectPalette(0);
            textFont.drawText(decodeString(259), 64, 80, 33);
            lastSceneId--;
            if (lastStage > 0 && --lastStage == 0) {
                clearScreen(screenGraphics, 0, 0, 0);
            }
        }

        boolean xDraw = true;
        if (bannerTimer > 0L) {
            bannerActor.draw(g, 115, 85);
        }

        if ((redrawMask & 2) != 0) {
            // A full redraw also paints the icon, while comboRedraw only clears the 14 px cell
            // behind the combo number and rewrites it.
            if (hudRedraw) {
                sprites[12].drawChar(g, 0, 59, 10, 0);
                activeSheet.selectPalette(1);
                activeSheet.drawText(new StringBuffer().append(comboTotal).append("").toString(), 71, 10, 33);
            }
            else if (comboRedraw) {
                clearStrip(g, 66, 0, 14, 14);
                activeSheet.selectPalette(1);
                activeSheet.drawText(new StringBuffer().append(comboTotal).append("").toString(), 71, 10, 33);
                comboRedraw = false;
            }
            // A held item with a positive count takes the right-hand slot, so xDraw is cleared to
            // keep the power bar from drawing over it.
            if (Sprite.heldItem != null && Sprite.heldItem.params[3] > 0) {
                xDraw = false;
                powerRedraw = false;

                if (hudRedraw) {
                    // The frame index is the low byte plus bits 6–7 of the high byte moved to bits
                    // 8–9. For example, low 0x34 and high 0xC0 give 0x34 | 0x300 = 0x334.
                    sprites[26].drawChar(g, sprites[26].tileChar[sprites[26].tileStart[Sprite.itemIcons[Sprite.heldItem.params[1]][0]] + 0] & 255 | (sprites[26].tileFlags[sprites[26].tileStart[Sprite.itemIcons[Sprite.heldItem.params[1]][0]] + 0] & 192) << 2, 97, 7, 0);

                    activeSheet.selectPalette(1);
                    activeSheet.drawText(new StringBuffer().append(Sprite.heldItem.params[3]).append("").toString(), 118, 7, 33);
                }
                else if (itemRedraw ) {
                    clearStrip(g, 112, 0, 18, 14);
                    activeSheet.selectPalette(1);
                    activeSheet.drawText(new StringBuffer().append(Sprite.heldItem.params[3]).append("").toString(), 118, 7, 33);
                    itemRedraw = false;
                }
            }
            if (message != null) {
                // The message is drawn on 2 of every 4 messageTimer values, which makes it blink.
                if (messageTimer % 4 < 2) {
                    textFont.selectPalette(1);
                    textFont.drawText(message, 3, 2, 20);
                }
            } else {
                // With no message, bit 2 is dropped here, and it is set again at the start of the
                // next call.
                redrawMask &= ~2;

            }
        }

        if ((redrawMask & 4) != 0)
        { if (isIdleReady())
            {
                sprites[8].drawChar(g, 0, 3, 157, 0);
            }
            // The idle marker step hands over to the bar step by clearing bit 4 and setting bit
            // 32.
            redrawMask = redrawMask & ~4 | 32;
        }

        // HP and power bars are skipped while targetEntity's params[2] is 3 or 6.
        if (targetEntity == null || targetEntity.params[2] != 3 && targetEntity.params[2] != 6) {
            if ((redrawMask & 32) != 0 && Sprite.hp >= 0) {
                if (hudRedraw)
                { activeSheet.drawText("HP", 1, 4, 20);
                    g.setColor(0xffffff);
                    g.fillRect(13, 4, 40, 7);
                    g.setColor(0xff0000);
                    // The red fill scales to 38 px inside the 40×7 white frame; multiplying before
                    // dividing keeps precision, so hp 50 of maxHp 100 gives 19 px.
                    g.fillRect(14, 5, 38 * Sprite.hp / Sprite.maxHp, 5);
                }
                else if (hpRedraw) {
                    g.setColor(0xffffff);
                    g.fillRect(13, 4, 40, 7);
                    g.setColor(0xff0000);
                    g.fillRect(14, 5, 38 * Sprite.hp / Sprite.maxHp, 5);
                    hpRedraw = false;
                }
                if (xDraw) {
                    int type = Sprite.power;
                    Graphics localGraphics = g;

                    // power is clamped to 0..99 so the fill never overflows the 30 px frame.
                    if (type < 0) {
                        type = 0;
                    }
                    if (type >= 99) {
                        type = 99;
                    }

                    if (Sprite.powerLevel > 0 && (hudRedraw || powerRedraw)) {
                        localGraphics.setColor(16777215);
                        localGraphics.fillRect(95, 4, 30, 7);
                        localGraphics.setColor(16766976);
                        // At power 99 the fill is 30 × 99 / 99 - 2 = 28 px, exactly the inside of
                        // the frame. At 0 the width is -2, and fillRect draws nothing.
                        localGraphics.fillRect(96, 5, 30 * type /99 - 2, 5);
                        powerRedraw = false;
                    }
                    if (hudRedraw && Sprite.powerLevel > 0)
                    { Sprite.sheets[8].drawChar(localGraphics, 8, 70, 4, 0);
                    }
                }
            }
         }

        // Same condition under which tickEffect advances effectTimerMs, so the bar shows only
        // while the effect timer is running.
        if (activeEffect != null && (activeEffect.params[1] != activeEffect.params[3] || activeEffect.params[4] < 0)) {
            drawMessageBox(g);
        }
        // Cleared last so every element above sees the full-redraw request in the same call.
        hudRedraw = false;
    }

    /**
     * Redraws the map rectangle of k×l tiles at column i, row j into the ring buffer, then draws
     * objects over it. It first resets entryListed for the previous visible list and empties that
     * list (layerCounts[2]) before asking collectTileRegion for layer 2 over the matching 4-tile
     * cells.
     */
    private static void drawTileRect(int i, int j, int k, int l) {
        int i1;
        for (int k1 = 0; k1 < layerCounts[2]; k1++) {
            entryListed[visibleList[k1]] = false;
        }

        layerCounts[2] = 0;
        // Width and height are rounded up to whole 4-tile cells; k = 12 gives (12 + 3) / 4 = 3 and
        // k = 1 gives 1.
        collectTileRegion(2, i / 4, j / 4, (k + 4 - 1) / 4, (l + 4 - 1) / 4);

        i1 = i + k;
        int k2 = j + l;
        // Clamps the rectangle to the tiles currently held: columns ringCol..ringCol+12 and
        // rows ringRow..ringRow+14. It returns when nothing is left.
        if (i < ringCol) {
            i = ringCol;
        }
        if (i1 > ringCol + 12) {
            i1 = ringCol + 12;
        }
        if (j < ringRow) {
            j = ringRow;
        }
        if (k2 > ringRow + 14) {
            k2 = ringRow + 14;
        }
        if (i >= i1 || j >= k2) {
            return;
        }
        offscreenGraphics.setClip(0, 0, 144, 168);
        BitmapFont.graphics = offscreenGraphics;
        int j2 = j * mapWidth;
        // Buffer pixel position of the first column: the column's distance from ringCol, shifted
        // by the ring offset ringColOffset and taken mod 12. For example, ringCol 20, ringColOffset 5
        // and i = 22 give (22 + 5 - 20) % 12 × 12 = 84.
        int k3 = (i + (ringColOffset - ringCol)) % 12 * 12;
        int l3 = (j + (ringRowOffset - ringRow)) % 14 * 12;
        // A single column or a single row gets its own loop; otherwise a nested loop walks columns
        // and then rows. Every position wraps at the 144×168 buffer edge.
        if (k != 1) {
            if (l == 1) {
                for (int i4 = k3, l4 = i; l4 < i1; l4++) {
                    if (i4 >= 144) {
                        i4 -= 144;
                    }
                    drawTile(l4 + j2, i4, l3);
                    i4 += 12;
                }

            } else {
                for (int i4 = k3, l4 = i; l4 < i1; l4++) {
                    if (i4 >= 144) {
                        i4 -= 144;
                    }
                    for (int j4 = j2, k4 = l3, i5 = j; i5 < k2; i5++) {
                        if (k4 >= 168) {
                            k4 -= 168;
                        }
                        drawTile(l4 + j4, i4, k4);
                        j4 += mapWidth;
                        k4 += 12;
                    }

                    i4 += 12;
                }

            }
        } else {
            for (int j4 = l3, k4 = j; k4 < k2; k4++) {
                if (j4 >= 168) {
                    j4 -= 168;
                }
                drawTile(i + j2, k3, j4);
                j2 += mapWidth;
                j4 += 12;
            }

        }
        // the buffer wraps around, so the region may split into up to four rectangles
        int k4 = (i + ringColOffset - ringCol) % 12;
        // End positions use (last tile) % n + 1 so that a span ending exactly on the buffer edge
        // gives n, not 0, and can be compared with the start.
        int i5 = ((i1 - 1) + ringColOffset - ringCol) % 12 + 1;
        int j5 = (j + ringRowOffset - ringRow) % 14;
        int k5 = ((k2 - 1) + ringRowOffset - ringRow) % 14 + 1;
        // When the end is not past the start, the span crosses the wrap seam and is split. For
        // example, columns from 10 with end 2 become 10..12 and 0..2, giving up to four pieces
        // when both axes wrap.
        if (k4 < i5) {
            if (j5 < k5) {
                drawObjects(k4, j5, i5 - k4, k5 - j5);
            } else {
                drawObjects(k4, j5, i5 - k4, 14 - j5);
                drawObjects(k4, 0, i5 - k4, k5);
            }
        } else if (j5 < k5) {
            drawObjects(k4, j5, 12 - k4, k5 - j5);
            drawObjects(0, j5, i5, k5 - j5);
        } else {
            drawObjects(k4, j5, 12 - k4, 14 - j5);
            drawObjects(k4, 0, 12 - k4, k5);
            drawObjects(0, j5, i5, 14 - j5);
            drawObjects(0, 0, i5, k5);
        }
    }

    // Draws the visible objects into the buffer, clipped to the given rectangle of tiles.
    private static void drawObjects(int i, int j, int k, int l) {
        // i1 and j1 turn map tile positions into buffer tile positions. Pieces left of ringColOffset
        // or above ringRowOffset are the wrapped part, so a whole buffer width or height is
        // subtracted. For example, ringCol 20 and ringColOffset 5 give i1 = -15, or -27 in the
        // wrapped part, so map column 28 lands on buffer column 1.
        int i1 = ringColOffset - ringCol;
        if (i < ringColOffset) {
            i1 -= 12;
        }
        int j1 = ringRowOffset - ringRow;
        if (j < ringRowOffset) {
            j1 -= 14;
        }
        offscreenGraphics.setClip(i * 12, j * 12, k * 12, l * 12);
        int x0 = i1 * 12 << 8 >> 8;
        // 3584 is 14 << 8, so after the shift the -14 and +14 cancel and y0 equals j1 × 12, just
        // as x0 equals i1 × 12.
        int y0 = ((j1 * 12 << 8) - 3584 >> 8) + 14;
        int count = layerCounts[2];
        // Draws every object collected in visibleList; the clip set above limits output to the
        // rectangle being patched.
        for (int n = 0; n < count; n++) {
            short s = visibleList[n];
            sprites[entrySheets[s]].drawChar(entryFrames[s], x0 + offsetX[s], y0 + offsetY[s], 0);
        }
    }

    /**
     * i is a flat map index (row × mapWidth + column), and (j, k) is the buffer pixel of the 12 px
     * cell. Indices outside 0..mapCells are ignored.
     */
    private static void drawTile(int i, int j, int k) {
        if (i < 0 || i >= mapCells) {
            return;
        }
        int l = tileMap[i] & 255;
        // Tile id 255 marks an empty cell: it is filled white below detail level 3 and otherwise
        // left as it was.
        if (l == 255) {
            if (currentLevel < 3) {
                offscreenGraphics.setClip(j, k, 12, 12);
                offscreenGraphics.setColor(0xffffff);
                offscreenGraphics.fillRect(j, k, 12, 12);
            }
            return;
        }
        offscreenGraphics.setClip(j, k, 12, 12);
        if (i > 8 && currentLevel < 3) {
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(j, k, 12, 12);
        }
        sprites[48].drawChar(l, j, k, 0);
    }

    /**
     * Clamps the camera to the map, scrolls or rebuilds the tile ring buffer to cover the view,
     * and copies the visible part of the buffer to g. The copy is split at the buffer's wrap
     * seams.
     */
    private static void renderMap(Graphics g) {
        // Drops the 8 fractional bits of the fixed-point camera so scrolling moves in whole
        // pixels.
        camera.posX &= 0xffffff00;
        camera.posY &= 0xffffff00;
        // The lower bound is minus the scrollable distance in 8.8 form. A map 40 tiles wide (480
        // px) with viewWidth 128 allows 352 px, so posX is held within [-352 × 256, 0].
        int k = -(mapWidth * 12 - viewWidth << 8);
        int cxz = -(mapHeight * 12 - midBarHeight << 8);
        if (camera.posX > 0) {
            camera.posX = 0;
        }
        if (camera.posX < k) {
            camera.posX = k;
        }
        if (camera.posY > 0) {
            camera.posY = 0;
        }
        if (camera.posY < cxz) {
            camera.posY = cxz;
        }
        int cx = -(camera.posX >> 8);
        int cy = -(camera.posY >> 8);
        // Whenever the view enters a different 48 px (4-tile) cell, layers 0 and 1 are refreshed
        // over 3×4 cells from that cell.
        int Cx = cx / 48;
        int Cy = cy / 48;
        if (Cx != cacheCol || Cy != cacheRow) {
            cacheCol = Cx;
            cacheRow = Cy;
            collectTileRegion(0, Cx, Cy, 3, 4);
            collectTileRegion(1, Cx, Cy, 3, 4);
        }
        try {
            int tx = cx;
            int ty = cy;
            boolean flag = false;

            if (mapRebuild) {
                flag = true;
            }

            if (forceRebuild) {
                flag = true;
                forceRebuild = false;
            }

            // scroll the tile ring buffer horizontally, or rebuild it if the jump is too large
            if (!flag) {
                int i4;
                // i4 is how far the view's left edge lies from the buffer's first column in
                // pixels. A negative i4 needs ceil(-i4 / 12) new columns on the left, and a shift
                // of 12 or more means none of the buffer is reusable, so the buffer is rebuilt.
                if ((i4 = tx - ringCol * 12) < 0) {
                    int j4;
                    if ((j4 = (-i4 + 11) / 12) >= 12) {
                        flag = true;
                    } else {
                        ringCol -= j4;
                        if ((ringColOffset -= j4) < 0) {
                            ringColOffset += 12;
                        }
                        drawTileRect(ringCol, ringRow, j4, 14);
                    }
                } else if (i4 > 16) {
                    int j4;
                    if ((j4 = (i4 - 1) / 12) >= 12) {
                        flag = true;
                    } else {
                        ringCol += j4;
                        if ((ringColOffset += j4) >= 12) {
                            ringColOffset -= 12;
                        }
                        // The ring offset moves with ringCol, so only the newly exposed columns
                        // are drawn and the rest of the buffer stays valid.
                        drawTileRect(ringCol + 12 - j4, ringRow, j4, 14);
                    }
                }
            }

            // same vertically
            if (!flag) {
                int i4;
                if ((i4 = ty - ringRow * 12) < 0) {
                    int j4;
                    if ((j4 = (-i4 + 11) / 12) >= 14) {
                        flag = true;
                    } else {
                        ringRow -= j4;
                        if ((ringRowOffset -= j4) < 0) {
                            ringRowOffset += 14;
                        }
                        drawTileRect(ringCol, ringRow, 12, j4);
                    }
                } else if (i4 > 22) {
                    int j4;
                    if ((j4 = (i4 - 1) / 12) >= 14) {
                        flag = true;
                    } else {
                        ringRow += j4;
                        if ((ringRowOffset += j4) >= 14) {
                            ringRowOffset -= 14;
                        }
                        drawTileRect(ringCol, ringRow + 14 - j4, 12, j4);
                    }
                }
            }

            // A rebuild aligns the buffer to the view's tile but keeps the 12×14 window inside the
            // map. Any excess is put into the ring offset instead, and then every tile is drawn.
            if (flag) {
                ringCol = tx / 12;
                ringRow = ty / 12;
                ringColOffset = 0;
                ringRowOffset = 0;
                if (ringCol > mapWidth - 12) {
                    ringColOffset = ringCol - (mapWidth - 12);
                    ringCol = mapWidth - 12;
                }
                if (ringRow > mapHeight - 14) {
                    ringRowOffset = ringRow - (mapHeight - 14);
                    ringRow = mapHeight - 14;
                }
                offscreenGraphics.setClip(0, 0, 144, 168);
                if (currentLevel < 3) {
                    offscreenGraphics.setColor(0xffffff);
                    offscreenGraphics.fillRect(0, 0, 144, 168);
                }
                drawTileRect(ringCol, ringRow, 12, 14);
            }
            offscreenGraphics.setClip(0, 0, 144, 168);
            mapRebuild = false;
            mapViewX = tx;
            mapViewY = ty;
            int k4 = ringColOffset * 12;
            int i5 = ringRowOffset * 12;
            // j5 and l5 are the view's top-left position inside the buffer. They are folded back
            // once when they pass the buffer edge.
            int j5 = (ringColOffset - ringCol) * 12 + mapViewX;
            int l5 = (ringRowOffset - ringRow) * 12 + mapViewY;
            if (j5 > 144) {
                j5 -= 144;
            }
            if (l5 > 168) {
                l5 -= 168;
            }
            // flag5 and flag6 are true when the view does not cross the horizontal or vertical
            // seam. This picks between one, two or four copies. For example, j5 = 130 with a 128
            // px view copies 14 px from the end and then 114 px from the start.
            boolean flag5 = j5 < k4 || j5 <= 144 - viewWidth;
            boolean flag6 = l5 < i5 || l5 <= 168 - midBarHeight;
            if (flag5) {
                if (flag6) {
                    drawClipped(g, 0, hudY, viewWidth, midBarHeight, 0 - j5, hudY - l5);
                } else {
                    int i6 = 168 - l5;
                    drawClipped(g, 0, hudY, viewWidth, i6, 0 - j5, hudY - l5);
                    drawClipped(g, 0, hudY + i6, viewWidth, midBarHeight - i6, 0 - j5, hudY + i6);
                }
            } else if (flag6) {
                int i6 = 144 - j5;
                drawClipped(g, 0, hudY, i6, midBarHeight, 0 - j5, hudY - l5);
                drawClipped(g, 0 + i6, hudY, viewWidth - i6, midBarHeight, 0 + i6, hudY - l5);
            } else {
                int i6 = 144 - j5;
                int j6 = 168 - l5;
                drawClipped(g, 0, hudY, i6, j6, 0 - j5, hudY - l5);
                drawClipped(g, 0 + i6, hudY, viewWidth - i6, j6, 0 + i6, hudY - l5);
                drawClipped(g, 0, hudY + j6, i6, midBarHeight - j6, 0 - j5, hudY + j6);
                drawClipped(g, 0 + i6, hudY + j6, viewWidth - i6, midBarHeight - j6, 0 + i6, hudY + j6);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Leaves g clipped to the map view below hudY for the drawing that follows.
        g.setClip(0, hudY, viewWidth, midBarHeight);
    }

    /*
     * A Canvas game controller that keeps all of its state in static fields. It handles screen
     * changes, a staged load and unload of sprite sets and level data chosen by the phase value, and
     * the drawing of a message box. changeScreen, startScreen and returnToScreen reset navigation and
     * menu state and call setState. runPhase then does one loading step for each phase value, and
     * runPhaseCleanup does the matching teardown. The steps depend on each other: step 3 reads objectRecords
     * and levelData, which steps 4 and 14 then parse, and the neededSheets flags set in steps 1 and 4
     * decide what steps 5 to 9 load.
     */

    /**
     * Leaves the clip rectangle set after drawing, so later drawing is clipped until a caller
     * changes the clip again. An anchor of 0 places offscreenImage by its top-left corner.
     */
    private static void drawClipped(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.drawImage(offscreenImage, x, y, 0);
   }

   /**
    * Draws only when the current scene's second text id is not negative, and it needs activeEffect
    * to be non-null. A black 124x45 rectangle at (2,20) is covered by a white 122x43 one moved in
    * by 1 pixel, which leaves a 1-pixel border. The text is wrapped to 120 pixels and drawn with
    * palette 1 at (64,42), the middle of the box: x spans 2 to 126 and y spans 20 to 65.
    */
   private static void drawMessageBox(Graphics g) {
      if(activeEffect.params[1] >= 0) {
         g.setColor(0);
         g.fillRect(2, 20, 124, 45);
         g.setColor(16777215);
         g.fillRect(3, 21, 122, 43);
         String text = decodeString(activeEffect.params[1]);
         short[] lines = textFont.wrapText(text, 120);
         textFont.selectPalette(1);
         textFont.drawLines(g, text, lines, 64, 42, 0, -1, 3);
      }

   }

   /**
    * Records the screen being left, then checks whether the target is in levelScreens. For
    * example, with levelScreens {5,7,9}, level 1 and screen 9, the match is at index 2, so
    * level becomes 3 and headingIndex becomes 2. If the match does not raise level,
    * headingIndex stays -1.
    */
   static void changeScreen(int screen, int entryX, int entryY, int entryDir) {
      previousLevel = currentLevel;
      boolean found = false;
      headingIndex = -1;
      int index = 0;

      while(index < levelScreens.length) {
         if(levelScreens[index] == screen) {
            found = true;
            if(level < index + 1) {
               level = index + 1;
               headingIndex = index;
            }
            break;
         }

         ++index;
      }

      // A listed screen also restores full hp and clears the power.
      if(found) {
         Sprite.hp = Sprite.maxHp;
         Sprite.power = 0;
         Sprite.powerLevel = 0;
      }

      // Saves state before any screen field changes, so the save still shows the screen being
      // left.
      persistState(true);
      // Screen 1000 (the end of the game) leaves currentLevel unchanged. It clears continueLevel
      // and the menu stack, enters state 100 (the ending) and clears bonusUsed.
      if(screen == 1000) {
         continueLevel = -1;
         clearMenuStack();
         setState(100);
         bonusUsed = false;
         redrawMask = -1;
         bufferStale = -1;
      } else {
         currentLevel = screen;
         playerLevel = 0;
         xpPoints = 0;
         player.changeState(0);
         refreshCaption();
         // Setting phase to -1 restarts the loading sequence for the new screen.
         stepCounter = -1;
         timerRunning = false;
         bonusPoints = 0;
         if(entryX < 0) {
            bonusPoints = 0;
         }

         setState(25);
         resultsY = 40;
         snapshotOnLoad = true;
         restoreOnLoad = false;
         redrawMask = -1;
      }

   }

   /**
    * Setting previousLevel to -1 makes the currentLevel != previousLevel check in step 15 pass for screen
    * 0.
    */
   private static void resetToStart() {
      previousLevel = -1;
      currentLevel = 0;
      Sprite.hp = Sprite.maxHp;
      Sprite.power = 0;
      Sprite.powerLevel = 0;
      highScore = 0;
      snapshotOnLoad = true;
      restoreOnLoad = false;
      resetScores();
      startScreen();
   }

   /**
    * Shared by resetToStart and returnToScreen. It resets the view and the camera, marks everything
    * for redraw, picks a new caption and enters state 10, which loads currentLevel.
    */
   private static void startScreen() {
      resetView();
      redrawMask = -1;
      bufferStale = -1;
      mapRebuild = true;
      cameraFocus = player;
      cameraMode = 0;
      pulseValue = 0;
      refreshCaption();
      headingIndex = -1;
      setState(10);
      hasPatches = false;
      shakeTimer = 0;
   }

   /**
    * Pops every open menu (popMenu while menuDepth is at least 1), then starts screen afresh as
    * currentLevel: scores reset, full hp, no power, and a snapshot taken when it loads.
    */
   private static void returnToScreen(int screen) {
      while(menuDepth >= 1) {
         popMenu();
      }

      resetScores();
      previousLevel = -1;
      currentLevel = screen;
      snapshotOnLoad = true;
      restoreOnLoad = false;
      Sprite.hp = Sprite.maxHp;
      Sprite.power = 0;
      Sprite.powerLevel = 0;
      startScreen();
   }

   /**
    * Restores the full play area and the camera step before a fresh level load, since a level
    * left during a cutscene keeps the narrowed view.
    */
   private static void resetView() {
      zoomStep = 0;
      hudY = 14;
      midBarHeight = 146;
   }

   private static void refreshCaption() {
      // The string id is 68 plus randomInt(7), so for a result from 0 to 6 the id lies from 68 to
      // 74.
      dialogText = decodeString(68 + randomInt(7));
   }

   // Runs the loading step selected by phase.
   private static void runPhase() {
      switch(stepCounter) {
      case 0:
         break;
      case 1: {
         // Step 1 frees the old sprites, level data and map data before anything new is loaded, so
         // the old and new assets are not held in memory at once.
         noticeFrames = 0;
         hudRedraw = true;
         dialogTimer = System.currentTimeMillis();
         sndStop();
         clearSprites();
         clearLevelData();
         clearTileGrid();

         // All 42 flags are cleared first, so only the sets listed here and the ones found by step
         // 4 stay enabled.
         for(int index = 0; index < 42; ++index) {
            neededSheets[index] = false;
         }

         neededSheets[8] = true;
         if(levelTypes[currentLevel] == 2) {
            neededSheets[4] = true;
            neededSheets[6] = true;
         }

         if(levelTypes[currentLevel] == 0 || levelTypes[currentLevel] == 1) {
            neededSheets[6] = true;
            neededSheets[4] = true;
            neededSheets[1] = true;
         }

         neededSheets[11] = true;
         neededSheets[12] = true;
         neededSheets[22] = true;
         neededSheets[23] = true;
         neededSheets[26] = true;
         // loadResources selects the resource pack, and readResource then takes an entry from it
         // by index. Here the entry is the screen type.
         loadResources("/d10", false);
         // The old set is dropped before the new BitmapFont is allocated, so it can be collected
         // while the new one is built.
         sprites[48] = null;
         sprites[48] = new BitmapFont();
         sprites[48].parse(readResource(levelTypes[currentLevel]), 0);
         clearResources();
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
         if(currentLevel > 2) {
            tileSet = currentLevel;
         }

         // Map width and height are little-endian shorts in the header.
         byte[] header = readResource(tileSet + 6);
         // For example, header bytes 0x40 and 0x01 give 0x40 + 0x100 = 320. The short cast turns
         // values above 32767 negative.
         mapWidth = (short)((header[0] & 255) + ((header[1] & 255) << 8));
         mapHeight = (short)((header[2] & 255) + ((header[3] & 255) << 8));
         mapCells = mapWidth * mapHeight;
         System.gc();
         // For example, currentLevel 1 reads the header from entry 6, tileMap from 0, objectRecords from 13
         // and levelData from 19.
         tileMap = readResource(tileSet);
         objectRecords = readResource(currentLevel + 12);
         levelData = readResource(currentLevel + 18);
         clearResources();
         break;
      }
      case 4: {
         randomTable = new int[100];

         for(int index = 0; index < randomTable.length; ++index) {
            randomTable[index] = -1;
         }

         // Scan the object records to mark which sprite sets are needed.
         int pos = 0;
         int[] params = new int[22];

         while(pos < objectRecords.length) {
            int length = objectRecords[pos++] & 255;
            short type = (short)((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
            pos += 6;

            for(int index = 0; index < length - 4; ++index) {
               params[index] = (short)((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
            }

            int skip = (short)((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8)) * 6;
            pos += skip;
            // Types 0 and 1 enable the set named by params[1]. Types 9, 10, 12, 14 to 17 and 21
            // enable params[0], types 26 and 27 enable set 41, and every other type enables
            // nothing.
            switch(type) {
            case 0:
               neededSheets[params[1]] = true;
               break;
            case 1:
               neededSheets[params[1]] = true;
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
               neededSheets[params[0]] = true;
               break;
            case 10:
               neededSheets[params[0]] = true;
               break;
            case 26:
               neededSheets[41] = true;
               break;
            case 27:
               neededSheets[41] = true;
            }
         }

         // Sets that are no longer flagged are released here, and the gc call below can then
         // reclaim them before steps 5 to 9 load anything.
         for(int index = 0; index < 42; ++index) {
            if(!neededSheets[index]) {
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
            if(neededSheets[0 + index] && (index == 4 || index == 6 || sprites[0 + index] == null)) {
               sprites[0 + index] = null;
               sprites[0 + index] = new BitmapFont();
               sprites[0 + index].parse(readResource(index), 0);
               if(currentLevel > 2 && (index == 6 || index == 4)) {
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

         clearResources();
         break;
      }
      case 6: {
         loadResources("/d4", false);

         // Entries 0 to 5 go into sets 7 to 12, with entries 2 and 3 (sets 9 and 10) skipped.
         // clearSprites keeps sets 7 to 12, so a set loaded for an earlier screen is not parsed
         // again.
         for(int index = 0; index < 6; ++index) {
            if(neededSheets[7 + index] && sprites[7 + index] == null && index != 2 && index != 3) {
               sprites[7 + index] = new BitmapFont();
               sprites[7 + index].parse(readResource(index), 0);
            }
         }

         clearResources();
         break;
      }
      case 7: {
         loadResources("/d5", false);

         // Entries 0 to 9 go into sets 13 to 22, and only missing, enabled sets are parsed.
         for(int index = 0; index < 10; ++index) {
            if(neededSheets[13 + index] && sprites[13 + index] == null) {
               sprites[13 + index] = new BitmapFont();
               sprites[13 + index].parse(readResource(index), 0);
            }
         }

         clearResources();
         break;
      }
      case 8: {
         loadResources("/d6", false);

         // Entries 0 to 4 go into sets 23 to 27.
         for(int index = 0; index < 5; ++index) {
            if(neededSheets[23 + index] && sprites[23 + index] == null) {
               sprites[23 + index] = new BitmapFont();
               sprites[23 + index].parse(readResource(index), 0);
            }
         }

         clearResources();
         break;
      }
      case 9: {
         loadResources("/d7", false);

         // Entries 0 to 7 go into sets 28 to 35.
         for(int index = 0; index < 8; ++index) {
            if(neededSheets[28 + index] && sprites[28 + index] == null) {
               sprites[28 + index] = new BitmapFont();
               sprites[28 + index].parse(readResource(index), 0);
            }
         }

         clearResources();
         break;
      }
      case 10:
         break;
      case 11:
         // Entry 0 of /d9 is set 41, the boss that record types 26 and 27 enable.
         loadResources("/d9", false);
         if(neededSheets[41] && sprites[41] == null) {
            sprites[41] = new BitmapFont();
            sprites[41].parse(readResource(0), 0);
         }

         clearResources();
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
               } else if(currentLevel > 2) {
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
         pulseX = 0;
         pulseY = 0;
         mapRebuild = true;
         shakeTimer = 0;
         byte[] data = levelData;
         slotCount = 0;
         short offset = 1;
         // The first byte is the level count. Each level then gives a short and a size byte. For
         // example, sizes 3 and 4 give slotCount 7 and an 8-entry scriptOffsets.
         levelCount = data[0];
         levelStageIds = new short[levelCount];
         levelSlotCounts = new byte[levelCount];

         for(int level = 0; level < levelCount; ++level) {
            levelStageIds[level] = readShort(data, offset);
            offset += 2;
            levelSlotCounts[level] = data[offset++];
            slotCount += levelSlotCounts[level];
         }

         scriptOffsets = new short[slotCount + 1];
         slotRunning = new boolean[slotCount];
         slotFrames = new int[slotCount];
         slotTargetKinds = new byte[slotCount];
         slotFlags = new byte[slotCount];
         lastPos = new int[slotCount];
         nextPos = new int[slotCount];
         endPos = new int[slotCount];
         deltaX = new int[slotCount];
         deltaY = new int[slotCount];
         boundSprites = new Sprite[slotCount];
         createdSprites = new Sprite[slotCount];
         code = data;
         int slot = 0;

         // Record where each slot starts and skip over its command lists.
         for(int level = 0; level < levelCount; ++level) {
            for(int entryIndex = 0; entryIndex < levelSlotCounts[level]; ++entryIndex) {
               scriptOffsets[slot] = offset;
               byte kind = data[offset];
               slotTargetKinds[slot] = kind;
               slotFlags[slot] = data[offset + 1];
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
         scriptOffsets[slotCount] = offset;
         setInputLock(4);
         hudY = 14;
         midBarHeight = 146;
         // Both scenes are cleared before loadLevel runs, so the level opens with no scene from
         // the screen before.
         targetEntity = null;
         activeEffect = null;
         messageTimer = 0;
         updatingSprites = false;
         loadLevel(false, false, 0, true);
         dispatchEvent(112, -1, -1);
         break;
      }
      case 15:
         System.currentTimeMillis();
         // With no lives left, phase is lowered by one and nothing else is done. Otherwise the
         // song is picked by screen type: type 2 plays 0, type 1 plays 2 and any other type plays
         // 4.
         if(pressedKeys == 0) {
            --stepCounter;
         } else {
            sndStop();
            if(levelTypes[currentLevel] == 2) {
               sndSong(0, 1);
            } else if(levelTypes[currentLevel] == 1) {
               sndSong(2, 1);
            } else {
               sndSong(4, 1);
            }

            setInputLock(4);
            setState(4);
            forceRebuild = true;
            enterSubState(0);
            counter = 10;
            updateSprites();
            // For subState 110 this loops while zoomStep is below 8, so it depends on tick
            // raising zoomStep. Other sub-states run a single updateSlots.
            if(subState == 110) {
               while(zoomStep < 8) {
                  tick();
               }
            } else {
               updateSlots();
            }

            if(currentLevel != previousLevel) {
               previousLevel = currentLevel;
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
      switch(stepCounter) {
      case 0:
         sndStop();
         break;
      case 1:
         clearSprites();
         break;
      case 2:
         break;
      case 3:
         clearLevelData();
         clearTileGrid();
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
         clearResources();
         // falls through
      case 6:
         System.gc();

         // Drains the queue until it is empty, which is negative, and then marks the assets as
         // loaded.
         while(menuDepth >= 0) {
            popMenu();
         }

         songPending = true;
         break;
      default:
      }
   }

   /**
    * Drops the level arrays and map chunks and sets the map fields to -1. scriptOffsets, slotRunning,
    * levelStageIds and the Sprite arrays stay until step 14 replaces them.
    */
   private static void clearLevelData() {
      slotTargetKinds = null;
      slotFlags = null;
      code = null;
      slotFrames = null;
      deltaX = null;
      deltaY = null;
      lastPos = null;
      nextPos = null;
      endPos = null;
      levelData = null;
      levelSlotCounts = null;
      tileMap = null;
      objectRecords = null;
      mapWidth = -1;
      enemySpawnTimer = -1;
      mapHeight = -1;
      powerupTimer = -1;
      mapCells = -1;
   }

    /*
     * Defines a Canvas that also implements Runnable and keeps all of its game state in static fields,
     * so the single instance and the static methods share one world. loadLevel rebuilds that world
     * from the record bytes in objectRecords. It turns each record into a sprite, a draw entry or a
     * rectangle slot, and may then overlay state saved in extraData. A second pass resolves references
     * between sprites, which needs every record loaded first. Finally it buckets the draw entries into
     * a grid of 48-pixel cells, stored in cellStarts and cellItems.
     */

	/**
	 * Expects objectRecords, mapWidth, mapHeight and the pool arrays to be set up before the call. It
	 * clears all sprites and counters, then parses records. Cross-references are resolved only
	 * after every record exists, because an id can point to a later record, and the grid is built
	 * last from the finished draw entries.
	 */
	private static void loadLevel(boolean keepCamera, boolean keepFocus, int levelIndex, boolean keepState) {
		int pos = 0;
		enemyTotal = 0;
		int[] values = new int[22];
		int[] params = new int[60];
		clearAllSprites();
		maxRecordX = 0;
		recordOffsetX = 0;
		Sprite.zoneCount = 0;
		// Generated sprites (the player's companion and helper too) take ids past every record
		// id, so no two sprites share one, and each load gives them the same ids.
		Sprite.nextId = 0;
		for (int p = 0; p < objectRecords.length;) {
			int words = objectRecords[p] & 255;
			short id = (short) ((objectRecords[p + 3] & 255) + ((objectRecords[p + 4] & 255) << 8));
			if (Sprite.nextId < id) {
				Sprite.nextId = id;
			}
			// The count byte, the words, the point count, then three words a point.
			p += 3 + 2 * words + 6 * (short) ((objectRecords[p + 1 + 2 * words] & 255) + ((objectRecords[p + 2 + 2 * words] & 255) << 8));
		}
		// Each record: field count, type, id, x, y, fields, then a count of parameter triples
		while (pos < objectRecords.length) {
			// Counts 16-bit words after itself, excluding the parameter block: type, rawX, srcX
			// and srcY take four, so a count of 7 leaves 3 field values. A count above 26 would
			// overrun values.
			int count = objectRecords[pos++] & 255;
			// Little-endian read: bytes 0x34 then 0x12 give 0x1234; the same pattern is used for
			// every short below.
			short type = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			short rawX;
			rawX = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			// Passed as the last constructor argument, the same position where generated sprites
			// get ++Sprite.nextId.
			short frameX = (short) (rawX + recordOffsetX);
			short srcX = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			short srcY = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			if (maxRecordX < frameX) {
				maxRecordX = frameX;
			}
			int i4;
			for (i4 = 0; i4 < count - 4; i4++) {
				values[i4] = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			}
			// values is reused for every record, so the tail is zeroed to keep fields from leaking
			// into a shorter record.
			while (i4 < 22) {
				values[i4++] = 0;
			}
			// The parameter triples must be consumed even when unused so pos stays aligned with
			// the next record; at most 20 triples fit in params.
			short paramCount = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			for (int p = 0; p < paramCount * 3; p++) {
				params[p] = (short) ((objectRecords[pos++] & 255) + ((objectRecords[pos++] & 255) << 8));
			}
			// The record type is not always the sprite kind: for example record 9 builds kind 8,
			// record 7 builds kind 6 and record 17 builds kind 18.
			switch (type) {
			case 0:
				// A plain draw entry is added only when values[2] is non-negative, and is dropped
				// silently once 200 entries exist.
				if (values[2] >= 0) {
					if (entryCount != 200) {
						entrySheets[entryCount] = (byte) values[1];
						entryFrames[entryCount] = (short) values[2];
						offsetX[entryCount] = srcX;
						offsetY[entryCount] = srcY;
						entryLayers[entryCount] = (byte) values[0];
						entryCount++;
					}
				}
				break;
			case 17:
				Sprite sprite18 = new Sprite((byte) 18, values, values[0], srcX, srcY, frameX);
				addSortedSprite(sprite18, (byte) 6);
				break;
			case 11:
				Sprite sprite11 = new Sprite((byte) 11, values, -1, srcX, srcY, frameX);
				// Beyond 20 event sprites further records of this type are dropped, though the
				// sprite was already constructed.
				if (eventSpriteCount != 20) {
					eventSprites[eventSpriteCount] = sprite11;
					eventSpriteCount++;
				}
				break;
			case 4:
				Sprite sprite4 = new Sprite((byte) 4, values, 12, srcX, srcY, frameX);
				addSortedSprite(sprite4, (byte) 6);
				addToPool(sprite4, doors);
				break;
			case 9:
				Sprite sprite8 = new Sprite((byte) 8, values, values[0], srcX, srcY, frameX);
				addSortedSprite(sprite8, (byte) 6);
				break;
			case 3:
				Sprite sprite3 = new Sprite((byte) 3, values, values[2], srcX, srcY, frameX);
				addToPool(sprite3, enemySprites);
				// Overrides whatever field 0 the record supplied; it is set after addToPool and
				// before addSortedSprite.
				sprite3.params[0] = 5;
				addSortedSprite(sprite3, (byte) 6);
				enemyTotal++;
				break;
			case 7:
				Sprite sprite6 = new Sprite((byte) 6, values, values[2], srcX, srcY, frameX);
				addToPool(sprite6, pickupSprites);
				addSortedSprite(sprite6, (byte) 6);
				// Reads values[18] from the constructed sprite, not from the record's values
				// array.
				enemyTotal += sprite6.params[18];
				break;
			case 105:
				Sprite sprite105 = new Sprite((byte) 105, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite105);
				break;
			case 100:
				Sprite sprite100 = new Sprite((byte) 100, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite100);
				break;
			case 101:
				Sprite sprite101 = new Sprite((byte) 101, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite101);
				break;
			case 102:
				Sprite sprite102 = new Sprite((byte) 102, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite102);
				break;
			case 103:
				Sprite sprite103 = new Sprite((byte) 103, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite103);
				break;
			case 104:
				Sprite sprite104 = new Sprite((byte) 104, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite104);
				break;
			case 106:
				Sprite sprite106 = new Sprite((byte) 106, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite106);
				break;
			case 19:
				Sprite sprite20 = new Sprite((byte) 20, values, 26, srcX, srcY, frameX);
				addSortedSprite(sprite20, (byte) 6);
				break;
			case 21:
				Sprite sprite22 = new Sprite((byte) 22, values, values[0], srcX, srcY, frameX);
				addSortedSprite(sprite22, (byte) 6);
				addToPool(sprite22, decorSprites);
				break;
			case 26:
				Sprite sprite27 = new Sprite((byte) 27, values, 41, srcX, srcY, frameX);
				addSortedSprite(sprite27, (byte) 6);
				spareSprite = sprite27;
				break;
			case 18:
				Sprite sprite19 = new Sprite((byte) 19, values, 26, srcX, srcY, frameX);
				addSortedSprite(sprite19, (byte) 6);
				addToPool(sprite19, platformSprites);
				break;
			case 27:
				Sprite sprite28 = new Sprite((byte) 28, values, 41, srcX, srcY, frameX);
				addSortedSprite(sprite28, (byte) 6);
				break;
			case 109:
				Sprite sprite109 = new Sprite((byte) 109, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite109);
				break;
			case 1:
				// Adds a draw entry that refers to a new sprite in entrySprites; entryFrames
				// stores the entrySprites index and entrySheets stores -1 as the marker. It needs
				// room in both the 200 draw entries and the 50 animated sprites.
				int[] fields = values;
				if (entryCount != 200) {
					if (entrySpriteCount != 50) {
						entrySprites[entrySpriteCount] = new Sprite((byte) 1, new int[] { fields[2] }, fields[1], srcX,
								srcY, frameX);
						entrySprites[entrySpriteCount].flags |= 65536;
						entrySprites[entrySpriteCount].variant = (byte) fields[3];
						// A zero in field 4 sets bit 262144 on the sprite's state.
						if (fields[4] == 0) {
							entrySprites[entrySpriteCount].flags |= 262144;
						}
						entrySheets[entryCount] = -1;
						entryFrames[entryCount] = (short) entrySpriteCount;
						offsetX[entryCount] = srcX;
						offsetY[entryCount] = srcY;
						// Field 0 picks kind and draw flag: 0 gives kind 6 with flag 0, 2 gives
						// kind 2 with flag 0, and 1 gives kind 7 with flag 1; any other value
						// keeps the constructed kind and leaves entryLayers unset.
						switch (fields[0]) {
						case 0:
							entrySprites[entrySpriteCount].layer = 6;
							entryLayers[entryCount] = 0;
							break;
						case 2:
							entrySprites[entrySpriteCount].layer = 2;
							entryLayers[entryCount] = 0;
							break;
						case 1:
							entrySprites[entrySpriteCount].layer = 7;
							entryLayers[entryCount] = 1;
							break;
						}
						entrySpriteCount++;
						entryCount++;
					}
				}
				break;
			case 8:
				Sprite sprite7 = new Sprite((byte) 7, values, -1, srcX, srcY, frameX);
				addSortedSprite(sprite7, (byte) 2);
				break;
			case 107:
				Sprite sprite107 = new Sprite((byte) 107, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite107);
				break;
			case 108:
				Sprite sprite108 = new Sprite((byte) 108, values, -1, srcX, srcY, frameX);
				addOverlaySprite(sprite108);
				break;
			case 13:
				Sprite sprite14 = new Sprite((byte) 14, values, 26, srcX, srcY, frameX);
				addSortedSprite(sprite14, (byte) 6);
				addToPool(sprite14, companionSprites);
				break;
			case 2:
				// The value of levelTypes at currentLevel decides the start setup; only the
				// value 2 also spawns the kind 14 sprite that becomes Sprite.partner and joins
				// companionSprites.
				if (levelTypes[currentLevel] == 1) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite.partner = null;
				} else if (levelTypes[currentLevel] == 2) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite boss = new Sprite((byte) 14, new int[] { 2, 0, -1, 50 }, 26,
							srcX, srcY, ++Sprite.nextId);
					Sprite.partner = boss;
					addSortedSprite(boss, (byte) 6);
					addToPool(Sprite.partner, companionSprites);
					Sprite.partner.flags |= 262144;
				} else if (levelTypes[currentLevel] == 0) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite.partner = null;
				}
				Sprite.mainSprite = player;
				Sprite.levelPartner = Sprite.partner;
				player.changeState(0);
				addSortedSprite(player, (byte) 6);
				// Rebuilds the player's shared Sprite statics (startObject, parent links, marker)
				// so nothing from the previous level stays attached.
				Sprite.startObject = player.locate(0, 0, 1);
				Sprite.comboCount = 0;
				player.parent = null;
				player.attached = null;
				Sprite.parameters = null;
				Sprite.marker = null;
				Sprite rectSprite = new Sprite((byte) 17, new int[] { 11, 37, 7, 0 }, 11, (short) 0, (short) 0,
						++Sprite.nextId);
				Sprite.helper = rectSprite;
				rectSprite.flags |= 262144;
				addSortedSprite(Sprite.helper, (byte) 7);
				// Positions are stored scaled by 256, so a spawn at x = 10 gives px = 2560.
				player.posX = srcX << 8;
				player.posY = srcY << 8;
				int layer = values[0];
				player.setLayer(layer);
				// Game mode 3 starts the player with facing 1; every other mode uses 0.
				if (Sprite.gameMode == 3) {
					player.facing = 1;
				} else {
					player.facing = 0;
				}
				centerCameraOn(player);
				break;
			case 12:
				Sprite sprite12 = new Sprite((byte) 12, values, values[0], srcX, srcY, frameX);
				addSortedSprite(sprite12, (byte) 6);
				addToPool(sprite12, itemSprites);
				break;
			// Records a rectangle slot instead of a sprite: the origin and the far corner, origin
			// plus values[0] and values[1], are all scaled by 256. For example x = 10 with width 4
			// gives zoneLeft 2560 and zoneRight 3584.
			case 5:
				Sprite.zoneIds[Sprite.zoneCount] = frameX;
				Sprite.zoneLeft[Sprite.zoneCount] = srcX << 8;
				Sprite.zoneTop[Sprite.zoneCount] = srcY << 8;
				Sprite.zoneRight[Sprite.zoneCount] = (srcX + values[0]) << 8;
				Sprite.zoneBottom[Sprite.zoneCount] = (srcY + values[1]) << 8;
				Sprite.zoneCount++;
				break;
			case 6:
				Sprite sprite5 = new Sprite((byte) 5, values, 11, srcX, srcY, frameX);
				addSortedSprite(sprite5, (byte) 7);
				break;
			case 16:
				Sprite sprite17 = new Sprite((byte) 17, values, values[0], srcX, srcY, frameX);
				// The draw layer comes from the record's field 2 rather than the fixed layer 6 or
				// 7.
				addSortedSprite(sprite17, (byte) values[2]);
			}
		}
		// Every active sprite except partner and helper is first marked by negating its type.
		// Sprites named in extraData flip back and read their saved state. Any still negative
		// afterwards are set to type 0, which removes those absent from the save.
		if (restoreOnLoad) {
			byte[] extra;
			if ((extra = extraData) != null) {
				int offset = 0;
				for (int i4 = 0; i4 < sortedCount; i4++) {
					if (activeSprites[i4] != Sprite.partner && activeSprites[i4] != Sprite.helper) {
						activeSprites[i4].type = (byte) -activeSprites[i4].type;
					}
				}
				while (offset < extra.length) {
					short id = readShort(extra, offset);
					offset += 2;
					byte kind = extra[offset++];
					int found = 0;
					for (int i5 = 0; i5 < sortedCount; i5++) {
						if (activeSprites[i5].id == id) {
							activeSprites[i5].type = (byte) -activeSprites[i5].type;
							offset += activeSprites[i5].readState(extra, offset);
							found = 1;
							// Setting i5 to sortedCount ends the search after the first matching
							// id.
							i5 = sortedCount;
						}
					}
					if (found == 0) {
						for (int i5 = 0; i5 < extraSpriteCount; i5++) {
							if (extraSprites[i5].id == id) {
								offset += extraSprites[i5].readState(extra, offset);
								found = 1;
								i5 = extraSpriteCount;
							}
						}
					}
					// An id matching no sprite still gets a throwaway sprite, so readState
					// advances offset past its bytes and the next record is read in step.
					if (found == 0) {
						int[] fields = new int[22];
						Sprite sprite;
						if (levelTypes[currentLevel] == 2) {
							sprite = new Sprite(kind, fields, 4, (short) 0, (short) 0, -1);
						} else {
							sprite = new Sprite(kind, fields, 4, (short) 0, (short) 0, -1);
						}
						offset += sprite.readState(extra, offset);
					}
				}
				for (int i4 = 0; i4 < sortedCount; i4++) {
					if (activeSprites[i4].type < 0) {
						if (activeSprites[i4] != Sprite.partner && activeSprites[i4] != Sprite.helper) {
							activeSprites[i4].type = 0;
						}
					}
				}
			}
			// The saved values in savedBonus and savedCombo become the current bonus and combo.
			hasPatches = false;
			bonusTotal = savedBonus;
			comboTotal = savedCombo;
		}
		// Runs once per sprite thanks to the ready flag. It turns stored ids into registry indices
		// with findRegistrySlot and links sprites to others found by position or by matching
		// rectangle.
		for (int i3 = 0; i3 < 400; i3++) {
			Sprite sprite;
			if ((sprite = spriteRegistry[i3]) != null) {
				Sprite sprite1 = sprite;
				if (!sprite1.ready) {
					switch (sprite1.type) {
					case 22:
						if (sprite1.params[4] != -1) {
							sprite1.params[4] = findRegistrySlot(sprite1.params[4]);
						}
						break;
					case 3:
						// Links to whatever sprite sits at the same position and copies that
						// sprite's values[12].
						sprite1.attached = Sprite.findAt(sprite1.posX, sprite1.posY);
						if (sprite1.attached != null) {
							sprite1.params[20] = sprite1.attached.params[12];
						}
						if (sprite1.params[13] != -1) {
							sprite1.params[13] = findRegistrySlot(sprite1.params[13]);
							Sprite target;
							// When the referenced sprite is of type 19, this sprite takes its
							// position and sets values[0] to 25. Its frame is then chosen from
							// Sprite.animTable by the target's values[1], offset by facing.
							if ((target = spriteRegistry[sprite1.params[13]]).type == 19) {
								target.flags |= 262144;
								sprite1.posX = target.posX;
								sprite1.posY = target.posY;
								int i4 = 25;
								sprite1.params[0] = i4;
								sprite1.setAnimation(
										Sprite.animTable[target.params[1]][0]
												+ sprite1.facing);
							}
						}
						break;
					case 4:
						sprite1.attached = Sprite.findAt(sprite1.posX, sprite1.posY);
						if (sprite1.attached != null) {
							sprite1.params[2] = sprite1.attached.params[12];
						}
						break;
					case 5:
						sprite1.setAnim(0);
						break;
					case 18:
						sprite1.setAnim(5);
						break;
					case 19:
						if (sprite1.params[3] != -1) {
							sprite1.setAnim(3);
						}
						break;
					case 6:
						sprite1.setAnim(22);
						sprite1.attached = Sprite.findAt(sprite1.posX, sprite1.posY);
						if (sprite1.attached != null) {
							sprite1.params[23] = sprite1.attached.params[12];
						}
						break;
					// Replaces the id in values[3] with that sprite's index in itemSprites, or
					// with -1 when no item sprite has that id.
					case 12: {
						int[] values2 = sprite1.params;
						int i4 = sprite1.params[3];
						int i5 = 0;
						int i6;
						for (;;) {
							if (i5 < itemSprites.length) {
								if (itemSprites[i5] == null || itemSprites[i5].id != i4) {
									i5++;
									continue;
								} else {
									i6 = i5;
									break;
								}
							} else {
								i6 = -1;
								break;
							}
						}
						values2[3] = i6;
						break;
					}
					case 100:
						sprite1.params[4] = findRegistrySlot(sprite1.params[2]);
						break;
					case 103:
					case 104:
					case 105: {
						// Bounds are scaled by 256, so shifting right by 8 gives pixels before
						// comparing with the candidates' rectangles.
						int[] bounds = sprite1.getBounds();
						int[] rect;
						(rect = new int[4])[0] = bounds[0] >> 8;
						rect[1] = bounds[1] >> 8;
						rect[2] = bounds[2] >> 8;
						rect[3] = bounds[3] >> 8;
						int i4 = 0;
						Sprite found;
						for (;;) {
							if (i4 < itemSprites.length) {
								Sprite candidate;
								int[] candRect;
								if ((candidate = itemSprites[i4]) != null && candidate.type == 12
										&& candidate.params[4] != 0
										&& Sprite.isRect(candRect = candidate.getRect())) {
									if (Sprite.intersects(rect, candRect)) {
										found = candidate;
										break;
									}
								}
								i4++;
							} else {
								found = null;
								break;
							}
						}
						// The link is the first type 12 item sprite with a nonzero values[4] whose
						// rectangle matches, or null when none does.
						sprite1.attached = found;
					}
					}
					sprite1.ready = true;
				}
			}
		}
		cacheCol = -1;
		cacheRow = -1;
		// Ceiling division of the map size in pixels, at 12 per tile, by the 48-pixel cell: a
		// mapWidth of 10 gives 120 pixels and (120 + 47) / 48 = 3 columns.
		gridCols = (mapWidth * 12 + 48 - 1) / 48;
		gridRows = (mapHeight * 12 + 48 - 1) / 48;
		// One extra entry so cellStarts[c + 1] also bounds the last cell.
		cellStarts = new short[gridCols * gridRows + 1];
		// Bucket the draw entries into a grid of 48-pixel cells as linked lists, then flatten them
		if (entryCount != 0) {
			int i3 = 0;
			short[] cellList = new short[gridCols * gridRows];
			int[] bounds = new int[4];
			int i4 = 0;
			// First pass only counts how many cell memberships the entries need, so cellNext can
			// be sized before any list is built.
			for (short s1 = 0; s1 < entryCount; s1++) {
				if (entrySheets[s1] < 0) {
					int[] rect = entrySprites[entryFrames[s1]].getBounds();
					for (int b = 0; b < 4; b++) {
						bounds[b] = rect[b] >> 8;
					}
				} else {
					sprites[entrySheets[s1]].measureBounds(bounds, entryFrames[s1], offsetX[s1], offsetY[s1], 0);
				}
				int i5 = bounds[0] / 48;
				int i6 = bounds[1] / 48;
				if (i5 < 0) {
					i5 = 0;
				}
				if (i6 < 0) {
					i6 = 0;
				}
				int i7 = bounds[2] / 48;
				int i8 = bounds[3] / 48;
				if (i7 >= gridCols) {
					i7 = gridCols - 1;
				}
				if (i8 >= gridRows) {
					i8 = gridRows - 1;
				}
				// An entry whose clamped column range is empty, such as one starting at column 5
				// on a 3-column grid, is not counted.
				if (i7 < i5) {
					if (entrySheets[s1] < 0) {
					}
				} else {
					i4 += (i7 - i5 + 1) * (i8 - i6 + 1);
				}
			}
			// Each list node takes two shorts, the entry index and the next node. Node 0 marks the
			// end of a list, so allocation starts at 1.
			short[] cellNext = new short[(i4 << 1) + 300];
			short s1 = 1;
			System.currentTimeMillis();
			int i5 = 0;
			for (short s2 = 0; s2 < entryCount; s2++) {
				int i6;
				int i7;
				int i8;
				int i9;
				if (entrySheets[s2] < 0) {
					int[] rect;
					// Animated sprite bounds are scaled by 256 and are shifted to pixels before
					// dividing by 48; frame bounds are already in pixels.
					i6 = ((rect = entrySprites[entryFrames[s2]].getBounds())[0] >> 8) / 48;
					i7 = (rect[1] >> 8) / 48;
					i8 = (rect[2] >> 8) / 48;
					i9 = (rect[3] >> 8) / 48;
				} else {
					sprites[entrySheets[s2]].measureBounds(bounds, entryFrames[s2], offsetX[s2], offsetY[s2], 0);
					i6 = bounds[0] / 48;
					i7 = bounds[1] / 48;
					i8 = bounds[2] / 48;
					i9 = bounds[3] / 48;
				}
				if (i6 < 0) {
					i6 = 0;
				}
				if (i7 < 0) {
					i7 = 0;
				}
				if (i8 >= gridCols) {
					i8 = gridCols - 1;
				}
				if (i9 >= gridRows) {
					i9 = gridRows - 1;
				}
				if (i8 >= i6) {
					for (int i10 = i7; i10 <= i9; i10++) {
						short s3 = (short) (i6 + i10 * gridCols);
						for (int i11 = i6; i11 <= i8; i11++) {
							// Pushes the node onto the front of the cell's list, so each list
							// holds its entries in reverse; the later per-cell sort decides the
							// final order.
							cellNext[s1] = s2;
							cellNext[s1 + 1] = cellList[s3];
							cellList[s3] = s1;
							s1 += 2;
							i5++;
							s3++;
						}
					}
				}
			}
			System.currentTimeMillis();
			short s2 = 0;
			short s3 = 0;
			// i5 counted every node placed, so cellItems holds exactly one slot per entry-cell
			// pair.
			cellItems = new short[i5];
			for (int i6 = 0; i6 < gridRows; i6++) {
				for (int i7 = 0; i7 < gridCols; i7++) {
					cellStarts[s3] = s2;
					for (short s4 = cellList[s3]; s4 != 0; s4 = cellNext[s4 + 1]) {
						cellItems[s2++] = cellNext[s4];
					}
					// Sorts just this cell's slice of cellItems, using offsetY and offsetX of the
					// entries as keys; an empty cell passes a range whose end is below its start.
					sortTileIndices(cellStarts[s3], s2 - 1, cellItems, offsetY, offsetX);
					s3++;
				}
			}
			System.currentTimeMillis();
			cellStarts[s3] = s2;
			// Resets the first three layerCounts and the done flag of all 200 draw entry slots
			// for the new level.
			for (int i6 = 0; i6 < 3; i6++) {
				layerCounts[i6] = 0;
			}
			for (int i6 = 0; i6 < 200; i6++) {
				entryListed[i6] = false;
			}
		}
		// Cleared so saved state in extraData is applied to this load only.
		restoreOnLoad = false;
		Sprite.paused = -1;
		Sprite.lastSprite = -1;
		Sprite.doorIndex = -1;
		// Clears bits 524288, 262144 and 1 of the player's state, whatever the records or saved
		// state set.
		player.flags &= ~(524288 | 262144 | 1);
		Sprite.targetIndex = -1;
		Sprite.exitIndex = -1;
		cameraEnabled = false;
		cameraLimit = 0;
		cursorY = 0;
		Sprite.flashDuration = 0;
		centerCameraOn(player);
		// snapshotSprites runs at most once per open, since the flag is cleared right after it.
		if (snapshotOnLoad) {
			snapshotSprites();
			snapshotOnLoad = false;
		}
		// The camera ends focused on the player in mode 0 even though centerCameraOn already
		// placed it.
		cameraFocus = player;
		cameraMode = 0;
	}

    /*
     * Runs the game's per-frame world logic on an LCDUI canvas, keeping all state in static fields:
     * sprite lists, typed pools, a 400-slot sprite registry and per-layer tile lists built from a cell
     * grid. updateSprites advances every sprite and drives the player through a numbered state
     * machine, then compacts the active list and replays sprites queued during the pass.
     * collectTileRegion fills layerTiles and layerCounts, which renderSprites reads to interleave
     * layer-0 tiles with depth-sorted sprites, and renderEffects draws overlays on top. While updatingSprites
     * is true, addSortedSprite queues sprites instead of inserting them, so the update loop never sees
     * its list shift.
     */

    // Serializes every active and extra sprite into extraData.
    static void snapshotSprites() {
        // The first pass writes each sprite into a throwaway 256-byte buffer only to sum the
        // returned lengths, so the real buffer is sized exactly. The second pass writes the
        // records back to back in the same order, active then extra. Example: records of 10, 12
        // and 8 bytes give a 30-byte buffer with offsets 0, 10 and 22.
        continueLevel = (byte) currentLevel;
        int total = 0;
        byte[] probe = new byte[256];
        for (int i = 0; i < sortedCount; i++) total += activeSprites[i].writeState(probe, 0);
        for (int i = 0; i < extraSpriteCount; i++) total += extraSprites[i].writeState(probe, 0);
        byte[] buf = new byte[total];
        int pos = 0;
        for (int i = 0; i < sortedCount; i++) pos += activeSprites[i].writeState(buf, pos);
        for (int i = 0; i < extraSpriteCount; i++) pos += extraSprites[i].writeState(buf, pos);
        extraData = buf;
        savedBonus = bonusTotal;
        savedCombo = comboTotal;
    }

    private static void clearTileGrid() { cellStarts = null; cellItems = null; }

    static void failLevel(int nextMode) {
        loadState = 42;
        // Reached from player state 2 once its animation has finished.
        setState(4);
        nextSubState = -1;
        enterSubState(11);
        screenFrames = 0;
        bufferStale = -1;
        redrawMask = -1;
    }

    /**
     * First match wins if ids repeat; -1 when no registered sprite carries the id.
     */
    static int findRegistrySlot(int spriteId) {
        for (int i = 0; i < 400; i++)
            if (spriteRegistry[i] != null && spriteRegistry[i].id == spriteId) return i;
        return -1;
    }

    // Inserts the sprite into activeSprites ordered by layer; while an update runs it is queued instead.
    static void addSortedSprite(Sprite sprite, byte layer) {
        // Stored on the sprite so a queued entry can be replayed with the same layer.
        sprite.layer = layer;
        if (updatingSprites) {
            // With the queue full the sprite is dropped silently.
            if (deferredCount == 62) return;
            deferredSprites[deferredCount++] = sprite;
        } else {
            if (sortedCount == 250) return;
            // If all 400 registry slots are taken, the sprite is still listed as active but stays
            // unregistered.
            for (int i = 0; i < 400; i++) {
                if (spriteRegistry[i] == null) {
                    spriteRegistry[i] = sprite;
                    break;
                }
            }
            // Insertion step: only strictly higher layers move right, so a new sprite goes after
            // others of the same layer. Example: layers [2,5,5,7] plus a 5 shifts the 7 and lands
            // at index 3, giving [2,5,5,5,7].
            int slot = sortedCount;
            while (slot > 0 && activeSprites[slot - 1].layer > layer) {
                activeSprites[slot] = activeSprites[slot - 1];
                slot--;
            }
            activeSprites[slot] = sprite;
            sortedCount++;
        }
    }

    /**
     * Unlike addSortedSprite this ignores updatingSprites and appends at once, without layer ordering.
     */
    private static void addOverlaySprite(Sprite sprite) {
        if (extraSpriteCount == 150) return;
        for (int i = 0; i < 400; i++) {
            if (spriteRegistry[i] == null) {
                spriteRegistry[i] = sprite;
                break;
            }
        }
        extraSprites[extraSpriteCount++] = sprite;
    }

    /**
     * When no slot is null or type 0, the sprite is simply not recorded in the pool.
     */
    static void addToPool(Sprite sprite, Sprite[] pool) {
        for (int i = 0; i < pool.length; i++)
            if (pool[i] == null || pool[i].type == 0) { pool[i] = sprite; return; }
    }

    private static void updateSprites() {
        Sprite sp;
        int i, j, k, freed = 0;
        // Sprites spawned during this pass, including shots and trails below, are queued
        // until the flag is cleared.
        updatingSprites = true;

        for (i = 0; i < sortedCount; i++) {
            // The player is skipped here because the dedicated block below drives it.
            if ((sp = activeSprites[i]) == player || sp == null) {}
            else if (sp.type == 0) {
                for (int si = 0; si < 400; si++) {
                    if (spriteRegistry[si] == sp) {
                        spriteRegistry[si] = null;
                        break;
                    }
                }
                activeSprites[i] = null;
                freed++;
            } else {
                sp.update();
            }
        }

        for (i = 0; i < entrySpriteCount; i++) {
            entrySprites[i].update();
        }

        Sprite p = player;
        // Player logic runs only while neither flag bit 0x40000 nor 0x80000 is set.
        if ((p.flags & 0x40000) == 0 && (p.flags & 0x80000) == 0) {
            // Counted per frame, not by time: cooldown only falls once flashTimer has reached
            // zero.
            if (Sprite.flashTimer > 0) {
                Sprite.flashTimer--;
            } else if (Sprite.cooldown > 0) {
                Sprite.cooldown--;
            }

            if (Sprite.hurtTimer > 0) {
                Sprite.hurtTimer -= frameDelta;
            }
            // powerType is cleared on the first frame that finds powerTime at zero or below.
            if (Sprite.powerTime > 0) {
                Sprite.powerTime -= frameDelta;
            } else {
                Sprite.powerType = 0;
            }

            // Sampled before move, so the transitions below react to the animation end seen at the
            // start of this frame; state 25 may force it to 1.
            int animDones = p.isAnimationDone() ? 1 : 0;
            int oldWorldX = p.posX;
            int oldWorldY = p.posY;
            p.move();

            // A move into a blocked position is undone, except in state 2.
            if (Sprite.playerState != 2 && !p.canMoveTo(p.posX, p.posY, false)) {
                p.posX = oldWorldX;
                p.posY = oldWorldY;
            }

            if ((Sprite.playerState == 0 || Sprite.playerState == 1 || Sprite.playerState == 3) && doubleTap && (repeatMask & 0x4020) != 0) {
                doubleTap = false;
                Sprite.queuedAction = 1;
            }

            switch (Sprite.playerState) {
                case 2:
                    if (animDones != 0) failLevel(42);
                    break;
                // Attacks once per new animation frame; when the animation ends it chains into
                // state 3 again only if a combo was queued and a power is active.
                case 3:
                    if (p.frame != p.lastFrame) {
                        p.markFrame();
                        p.triggerAttack(true);
                    }
                    if ((pressedKeys & 0x4020) != 0) Sprite.comboQueued = true;
                    actionPending = true;
                    if (animDones != 0) {
                        actionPending = false;
                        if (Sprite.comboQueued && Sprite.powerType != 0) {
                            Sprite.comboQueued = false;
                            p.changeState(3);
                        } else {
                            p.changeState(0);
                        }
                    }
                    break;
                case 4:
                    Sprite.powerTime = 0;
                    Sprite.powerType = 0;
                    if (animDones != 0) p.changeState(0);
                    break;
                case 11:
                    if (p.frame != p.lastFrame) {
                        p.markFrame();
                        p.triggerAttack(true);
                    }
                    if (animDones != 0) p.changeState(0);
                    break;
                // The held item gets flag 0x40000 for the whole state; at the end, an item whose
                // params[3] is 0 ends the run in state 28, otherwise the player goes to state 22.
                case 21:
                    Sprite.heldItem.flags |= 0x40000;
                    if (animDones != 0) {
                        sndSong(8, 1);
                        if (Sprite.heldItem.params[3] == 0) {
                            hudRedraw = true;
                            p.changeState(28);
                        } else {
                            p.changeState(22);
                        }
                    }
                    break;
                case 20:
                    if (p.frame != p.lastFrame) {
                        p.markFrame();
                        p.hitArea(p.getAttackBox(), false);
                        p.triggerAttack(false);
                    }
                    if (animDones != 0) {
                        clearPower();
                        Sprite.pickupCount = 0;
                        powerRedraw = true;
                        if (Sprite.heldItem != null) {
                            p.changeState(22);
                        } else {
                            p.changeState(0);
                        }
                    }
                    break;
                // Any entry from a state other than 25 goes straight to 25; after that, the mask
                // or a held key with fire mode 1 picks state 26 or 25, and a finished animation
                // returns to 22.
                case 24:
                    if (Sprite.lastState != 25) {
                        p.changeState(25);
                    } else if ((pressedKeys & 0x4020) != 0
                        || ((heldKeys & 0x4020) != 0 && Sprite.fireModes[Sprite.heldItem.params[1]] == 1)) {
                        if (Sprite.weaponInfo[Sprite.heldItem.params[1]][7] != -1 && p.isReady()) {
                            p.changeState(26);
                        } else {
                            p.changeState(25);
                        }
                    } else if (animDones != 0) {
                        p.changeState(22);
                    }
                    break;
                case 25:
                    // A projectile type of -1 makes the held item strike directly; otherwise a
                    // type-9 sprite is spawned on each new frame whose attack box passes
                    // checkArea.
                    if (Sprite.projectileTypes[Sprite.heldItem.params[1]] == -1) {
                        if (p.frame != p.lastFrame) {
                            p.markFrame();
                            p.triggerAttack(true);
                        }
                    } else {
                        int[] targetArea = p.getAttackBox();
                        if (p.frame != p.lastFrame && Sprite.checkArea(targetArea)) {
                            Sprite projectile = new Sprite((byte) 9,
                                new int[]{Sprite.projectileTypes[Sprite.heldItem.params[1]],
                                    Sprite.heldItem.params[4],
                                    p.facing,
                                    (p.posY >> 8) - targetArea[1], 0, -1, -1},
                                Sprite.projectileSheets[Sprite.projectileTypes[Sprite.heldItem.params[1]]][0],
                                p.facing == 1 ? targetArea[0] : targetArea[2],
                                p.posY >> 8, ++Sprite.nextId);
                            addToPool(projectile, shotSprites);
                            projectile.owner = p;
                            addSortedSprite(projectile, (byte) 6);

                            // A count of -1 is never decremented. Example: count 1 drops to 0,
                            // sets itemRedraw and forces animDones, so the state ends in 28 with
                            // hudRedraw set.
                            if (Sprite.heldItem.params[3] != -1) {
                                Sprite.heldItem.params[3]--;
                                itemRedraw = true;
                            }
                            if (Sprite.heldItem.params[3] == 0) animDones = 1;
                        }
                    }
                    if (animDones != 0) {
                        if (Sprite.heldItem.params[3] == 0) {
                            hudRedraw = true;
                            p.changeState(28);
                        } else if (Sprite.weaponInfo[Sprite.heldItem.params[1]][5] != -1) {
                            p.changeState(24);
                        } else {
                            p.changeState(22);
                        }
                    }
                    break;
                case 26:
                    if (p.frame != p.lastFrame) {
                        p.markFrame();
                        p.triggerAttack(true);
                    }
                    if (animDones != 0) p.changeState(22);
                    break;
                case 27:
                    if (animDones != 0) p.changeState(22);
                    break;
                // Once the attack box area no longer passes checkArea, the held item is released
                // at the player's position with params[0] set to 2, and defaultItem takes its
                // place.
                case 28:
                    if (Sprite.heldItem != null && !Sprite.checkArea(p.getAttackBox())) {
                        Sprite.heldItem.flags &= ~0x40000;
                        Sprite.heldItem.params[0] = 2;
                        Sprite.heldItem.facing = p.facing;
                        Sprite.heldItem.setAnimation(Sprite.itemAnimations[Sprite.heldItem.params[1]][2] + Sprite.heldItem.facing);
                        Sprite.heldItem.posX = p.posX;
                        Sprite.heldItem.posY = p.posY;
                        Sprite.heldItem = Sprite.defaultItem;
                        hudRedraw = true;
                    }
                    if (animDones != 0) p.changeState(0);
                    break;
                case 31:
                    if (animDones != 0) p.changeState(0);
                    break;
                // If the animation does not yet match facing, the target and held item are cleared
                // and the animation is reset to facing, so the next finished animation performs
                // the transition.
                case 60:
                    if (animDones != 0) {
                        if (p.animation == p.facing) {
                            changeScreen(Sprite.exitTarget, 0, 0, 0);
                        } else {
                            Sprite.targetSprite = null;
                            Sprite.heldItem = null;
                            p.setAnimation(p.facing);
                        }
                    }
                    break;
                default:
                    // Idle banner: after idleTime passes 5000 the banner plays animation 36 for a
                    // 3000 timer and idleTime restarts.
                    if ((Sprite.playerState == 0 || Sprite.playerState == 22) && targetEntity == null) {
                        if (Sprite.idleTime > 5000) {
                            bannerTimer = 3000L;
                            bannerActor.setAnimation(36);
                            Sprite.idleTime = 0;
                        }
                        if (bannerTimer <= 0L) Sprite.idleTime += frameDelta;
                    }
                    if (Sprite.playerState == 22 || Sprite.playerState == 23) {
                        p.handleMovement(22, 23);
                    } else {
                        p.handleMovement(0, 1);
                    }
                    break;
            }
            cameraEnabled = false;
            cameraLimit = 0;
            cursorY = 0;
            switch (Sprite.playerState) {
                case 1:
                case 11:
                case 20:
                case 23:
                case 29:
                case 31:
                case 39:
                    cameraEnabled = true;
                    if (levelTypes[currentLevel] == 2) {
                        cameraLimit = 20;
                        cursorY = 0;
                    } else {
                        cameraLimit = 0;
                        cursorY = 0;
                    }
                    break;
            }
            if (p.attached != null && Sprite.mainSprite.attached.type == 12 && Sprite.mainSprite.attached.params[0] == 2) {
                cameraEnabled = true;
                cameraLimit = 0;
                cursorY = 0;
            }
        }

        // Trails are spawned only for type-3 sprites in animations facing+16, facing+18 or
        // facing+30, once per new frame and only when the attack box passes checkArea.
        for (i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i] == null || enemySprites[i].type != 3
                || (enemySprites[i].animation != enemySprites[i].facing + 16 && enemySprites[i].animation != enemySprites[i].facing + 18
                    && enemySprites[i].animation != enemySprites[i].facing + 30)) continue;
            int[] area = enemySprites[i].getAttackBox();
            if (!Sprite.checkArea(area) || enemySprites[i].frame == enemySprites[i].lastFrame) continue;
            Sprite trail = new Sprite((byte) 13,
                new int[]{3, (enemySprites[i].posY >> 8) - area[1], 0},
                23, enemySprites[i].facing == 1 ? area[0] : area[2],
                (enemySprites[i].posY >> 8) + 1, ++Sprite.nextId);
            // updatingSprites is still true here, so the trail is queued and inserted after compaction.
            addSortedSprite(trail, (byte) 6);
        }

        // close the gaps left by removed sprites
        if (freed > 0) {
            // j scans ahead for the next non-null entry and moves it into the gap at i, keeping
            // relative order and so the layer sorting. Example: [A,-,-,B,C] with freed 2 moves B
            // to 1 and C to 2, then breaks when j reaches 5, leaving a count of 3.
            for (i = 0, j = 0; i < sortedCount; i++) {
                if (activeSprites[i] != null) continue;
                if (j <= i) j = i + 1;
                for (; j < sortedCount && activeSprites[j] == null; j++);
                if (j == sortedCount) break;
                activeSprites[i] = activeSprites[j];
                activeSprites[j] = null;
            }
            sortedCount -= freed;
        }
        for (i = 0; i < extraSpriteCount; i++) extraSprites[i].update();
        // Cleared before the replay so each queued sprite is inserted now rather than queued
        // again.
        updatingSprites = false;
        for (k = 0; k < deferredCount; k++) addSortedSprite(deferredSprites[k], deferredSprites[k].layer);
        deferredCount = 0;
    }

    /**
     * Hoare-style quicksort of sortOrder by sortKeys; only the index array is reordered,
     * the keys stay in place.
     */
    private static void sortSpriteIndices(int lo, int hi) {
        int l = lo, r = hi;
        int pivot = sortKeys[sortOrder[(lo + hi) / 2]];
        do {
            while (l < hi && sortKeys[sortOrder[l]] < pivot) l++;
            while (r > lo && pivot < sortKeys[sortOrder[r]]) r--;
            if (l <= r) {
                int tmp = sortOrder[l]; sortOrder[l] = sortOrder[r]; sortOrder[r] = tmp;
                l++; r--;
            }
        } while (l <= r);
        if (lo < r) sortSpriteIndices(lo, r);
        if (l < hi) sortSpriteIndices(l, hi);
    }

    // Draws visible sprites sorted by layer and depth, interleaved with the tiles of layer 0.
    private static void renderSprites(Graphics g) {
        Sprite[] sorted = new Sprite[40];
        int count = 0, k = 0;
        for (int i = 0; i < sortedCount; i++) {
            Sprite s = activeSprites[i];
            if (s.isVisible() && count < 40) sorted[count++] = s;
        }
        for (int j = 0; j < count; j++) {
            // Packed key: layer in the top bits, pixel y next, negated pixel x below that and the
            // low id byte last, giving order by layer, then y ascending, then x descending.
            // Example: layer 6, y 100, x 50, id 7 gives (6<<28)+(100<<18)+(-50<<8)+7.
            sortKeys[j] = (sorted[j].layer << 28) + ((sorted[j].posY >> 8) << 18)
                + ((-sorted[j].posX >> 8) << 8) + (sorted[j].id & 0xFF);
            sortOrder[j] = j;
        }
        sortSpriteIndices(0, count - 1);
        // Layer-0 tile ids, already ordered by y then x by collectTileRegion.
        short[] order = layerTiles[0];
        int limit = layerCounts[0];

        for (int i = 0; i < count; i++) {
            Sprite s = sorted[sortOrder[i]];
            while (k < limit && offsetY[order[k]] << 8 <= s.posY && s.layer >= 6) drawSprite(g, order[k++]);
            while (k < limit && s.layer >= 7) drawSprite(g, order[k++]);
            s.draw(g);
        }
        while (k < limit) drawSprite(g, order[k++]);
    }

    private static void renderEffects(Graphics g) {
        // A subState of 0 turns all overlay effects off.
        if (subState == 0) return;
        textFont.letterSpacing = 2;
        for (int i = 0; i < sortedCount; i++) {
            Sprite s = activeSprites[i];
            if (s == null) continue;
            // Each sprite type keeps its effect kind and coordinates in different params slots.
            if (s.type == 3 && s.params[16] > 0) s.drawEffect(g, s.params[15], s.params[17], s.params[18]);
            if (s.type == 17 && s.params[3] > 0) s.drawEffect(g, s.params[0], s.params[1], s.params[2]);
            if (s.type == 27 && s.params[15] > 0) s.drawEffect(g, s.params[2], s.params[3], s.params[4]);
        }
        if (Sprite.flashTimer > 0) player.drawEffect(g, Sprite.effectValue, Sprite.effectX, Sprite.effectY);
    }

    /**
     * Empties the power meter once the special attack of player state 20 has run.
     */
    private static void clearPower() {
        Sprite.power = 0;
    }

    private static void clearAllSprites() {
        for (int i = 0; i < enemySprites.length; i++) enemySprites[i] = null;
        for (int i = 0; i < pickupSprites.length; i++) pickupSprites[i] = null;
        for (int i = 0; i < shotSprites.length; i++) shotSprites[i] = null;
        for (int i = 0; i < coins.length; i++) coins[i] = null;
        for (int i = 0; i < itemSprites.length; i++) itemSprites[i] = null;
        for (int i = 0; i < eventSprites.length; i++) eventSprites[i] = null;
        for (int i = 0; i < companionSprites.length; i++) companionSprites[i] = null;
        for (int i = 0; i < doors.length; i++) doors[i] = null;
        for (int i = 0; i < platformSprites.length; i++) platformSprites[i] = null;
        for (int i = 0; i < decorSprites.length; i++) decorSprites[i] = null;
        spareSprite = null;
        // These loops use the old counts, so they must run before the counts are zeroed below.
        for (int i = 0; i < sortedCount; i++) activeSprites[i] = null;
        for (int i = 0; i < extraSpriteCount; i++) extraSprites[i] = null;
        for (int i = 0; i < 400; i++) spriteRegistry[i] = null;
        for (int i = 0; i < entrySpriteCount; i++) entrySprites[i] = null;
        for (int i = 0; i < deferredCount; i++) deferredSprites[i] = null;
        deferredCount = 0; sortedCount = 0; extraSpriteCount = 0; eventSpriteCount = 0; entryCount = 0; entrySpriteCount = 0;
        // Zeroed tile counts mean no tiles are drawn until collectTileRegion runs again; the listed
        // tiles are unmarked first, as collectTileRegion only unmarks what the counts still cover.
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < layerCounts[i]; k++) entryListed[layerTiles[i][k]] = false;
            layerCounts[i] = 0;
        }
    }

    private static void sortTileIndices(int lo, int hi, short[] indices, short[] keys1, short[] keys2) {
        int l = lo, r = hi;
        // Combined key: keys1 in the high half, keys2 as an unsigned low half, so ids sort by y
        // then x. Example: y 3, x 5 gives 196613.
        int pivot = (keys1[indices[(lo + hi) / 2]] << 16) + (keys2[indices[(lo + hi) / 2]] & 0xFFFF);
        do {
            while (l < hi && ((keys1[indices[l]] << 16) + (keys2[indices[l]] & 0xFFFF)) < pivot) l++;
            while (r > lo && pivot < ((keys1[indices[r]] << 16) + (keys2[indices[r]] & 0xFFFF))) r--;
            if (l <= r) { short t = indices[l]; indices[l] = indices[r]; indices[r] = t; l++; r--; }
        } while (l <= r);
        if (lo < r) sortTileIndices(lo, r, indices, keys1, keys2);
        if (l < hi) sortTileIndices(l, hi, indices, keys1, keys2);
    }

    // Gathers the distinct tiles of one layer inside a grid rectangle and sorts them by position.
    private static void collectTileRegion(int layer, int col, int row, int width, int height) {
        // width and height are inclusive spans, since the loops use <=; clamping keeps the last
        // column at gridCols - 1. Example: 20 columns, col 15 and width 10 become width 4,
        // covering columns 15 to 19.
        if (col < 0) col = 0;
        if (row < 0) row = 0;
        if (col + width >= gridCols) width = gridCols - col - 1;
        if (row + height >= gridRows) height = gridRows - row - 1;

        short[] out = layerTiles[layer];
        // Only the ids from this layer's previous list are unmarked, which avoids clearing the
        // whole array.
        for (int k = 0; k < layerCounts[layer]; k++) entryListed[out[k]] = false;

        int count = 0, idx = 0;
        for (int r = 0; r <= height; r++) {
            int cell = col + (row + r) * gridCols;
            for (int c = 0; c <= width; c++) {
                idx = cellStarts[cell];
                int end = cellStarts[cell + 1];
                for (; idx < end; idx++) {
                    short animId = cellItems[idx];
                    // A tile listed in several cells is taken once; ids belonging to other layers
                    // are ignored.
                    if (entryLayers[animId] != layer || entryListed[animId]) continue;
                    entryListed[animId] = true;
                    out[count++] = animId;
                }
                cell++;
            }
        }
        layerCounts[layer] = count;
        // The ordered list is what renderSprites interleaves with sprites; an empty region sorts
        // nothing and leaves a count of 0.
        sortTileIndices(0, layerCounts[layer] - 1, out, offsetY, offsetX);
    }

    /*
     * Holds the game's shared static state on a Canvas: key input turned into bit masks and a 32-entry
     * ring buffer, one little-endian save record in RMS, offset-indexed resource packs read from a jar
     * resource, and drawing of camera-relative entries with culling. The key callbacks only gather
     * bits, and setInputLock clears them all and starts a cooldown. persistState writes and reads
     * fields in the same order, so both branches must change together. loadResources stores the header
     * that readResource later uses, so it must be called first.
     */
	
	
	/**
	 * Adds the camera position, with its 8 fraction bits shifted out, to the entry offset and
	 * hudY, and skips the entry outside x -40..168 or y -40..200. A non-negative entrySheets value
	 * picks a font whose glyph is entryFrames[q]. A negative value makes entryFrames[q] an
	 * index into entrySprites, drawn only when its state is above 2.
	 */
	private static void drawSprite(Graphics g, int q) {
		Sprite obj;
		int drawX = (camera.posX >> 8) + offsetX[q];
		int drawY = (camera.posY >> 8) + offsetY[q] + hudY;

		if (drawX < -40 || drawX > 168 || drawY < -40 || drawY > 200) {
			return;
		}

		if (entrySheets[q] >= 0) {
			sprites[entrySheets[q]].drawChar(g, entryFrames[q], drawX, drawY, 0);
			return;
		}

		obj = entrySprites[entryFrames[q]];

		if (obj.layer > 2) {
			obj.draw(g);
		}
	}

	
	/**
	 * Stores the low byte first and returns the index after the value, so calls chain: 0x1234 at
	 * index 5 writes 0x34 then 0x12 and returns 7.
	 */
	static int writeShort(byte[] data, int index, short value) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >>> 8);
		return index;
	}

	static int writeInt(byte[] data, int index, int value) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >>> 8);
		data[index++] = (byte)(value >>> 16);
		data[index++] = (byte)(value >>> 24);
		return index;
	}

	/**
	 * Leaves the caller's index alone, so callers add 2 or 4 themselves; the short keeps its sign,
	 * so bytes FF FF read as -1.
	 */
	static short readShort(byte[] data, int index) {
		return (short)((data[index++] & 0xFF) | (data[index] & 0xFF) << 8);
	}
	static int readInt(byte[] data, int index) {
		return (data[index++] & 0xFF) | (data[index++] & 0xFF) << 8 | (data[index++] & 0xFF) << 16 | (data[index] & 0xFF) << 24;
	}

	/**
	 * Record layout: version, level, option byte, 128 flag shorts, continueLevel, and when continueLevel
	 * is not -1 a length-prefixed block, then highScore, elapsedMs, savedBonus, savedCombo and
	 * Sprite.savedValue. Any exception is swallowed, so a failed save or load leaves no sign apart
	 * from partly set fields.
	 */
	static void persistState(boolean save) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(chukTag, true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			int i;

			if (save) {
				int size = baseSize+256+1;

				if (continueLevel != -1) {
					size += 2;

					if (extraData != null) {
						size += extraData.length;
					}
				}

				byte[] data = new byte[size];

				i = 0;
				data[i++] = 2; // Set save record version. Used when loading.
				data[i++] = (byte)level;

				if (audioEnabled) {
					data[i++] = 1;
				} else {
					data[i++] = 0;
				}

				for (int m = 0; m < 128; m++) {
					i = writeShort(data, i, seenStages[m]);
				}

				data[i++] = continueLevel;

				if (continueLevel != -1) {
					// Length-prefixed extra block; a zero length means no data.
					if (extraData == null) {
						i = writeShort(data, i, (short)0);
					}
					else {
						size = extraData.length;
						i = writeShort(data, i, (short)size);
						System.arraycopy(extraData, 0, data, i, size);
						i += size;
					}
				}

				i = writeInt(data, i, highScore);
				i = writeInt(data, i, elapsedMs);
				i = writeShort(data, i, savedBonus);
				i = writeShort(data, i, savedCombo);
				writeShort(data, i, Sprite.savedValue);

				// Overwrites the first record if one exists, so the store keeps a single save.
				if (enumeration.hasNextElement()) {
					recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else {
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else {
				// With no record, storeReadOk ends true. If reading throws, the catch skips the later
				// assignment and storeReadOk stays false.
				storeReadOk = true;
				if (enumeration.hasNextElement()) {
					storeReadOk = false;
					byte[] data = recordStore.getRecord(enumeration.nextRecordId());

					i = 0;
					byte savedVersion = data[i++];

					// A record with any other version is skipped, and every field keeps its
					// current value.
					if (savedVersion == 2) {
						level = data[i++];
						audioEnabled = data[i++] == 1;

						for (int m = 0; m < 128; m++) {
							seenStages[m] = readShort(data, i);
							i += 2;
						}

						continueLevel = data[i++];

						if (continueLevel != -1) {
							short size = readShort(data, i);
							if (size == 0) {
								extraData = null;
							}
							else {
								extraData = new byte[size];
								System.arraycopy(data, i + 2, extraData, 0, size);
							}

							i += 2;

							if (extraData != null) {
								i += extraData.length;
							}
						}

						highScore = readInt(data, i);
						i += 4;

						elapsedMs = readInt(data, i);
						i += 4;

						savedBonus = readShort(data, i);
						i += 2;

						savedCombo = readShort(data, i);
						i += 2;

						Sprite.savedValue = readShort(data, i);
						// Moves the timer base back by the saved time so the clock resumes: with
						// 5000 ms saved at time T, elapsedBase becomes T-5000.
						elapsedBase = pauseStart = System.currentTimeMillis();
						elapsedBase -= elapsedMs;
					}

					storeReadOk = true;
				}
			}

			enumeration.destroy();
		}
		catch (Exception ignored) {
			
		}

		// Closes in its own try so the store is closed even when the block above threw.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ignored) {
			
		}
	}
	
	private static void resetScores() {
		elapsedMs = 0;
		bonusTotal = 0;
		comboTotal = 0;
	}
	
	/**
	 * Returns a value below max, so max must not be zero (zero throws ArithmeticException).
	 */
	public static final int randomInt(int max) {
		return Math.abs(random.nextInt())%max;
	}
	
	/**
	 * Clears every key mask, the ring buffer head and count, and the pending flag. keyPressed and
	 * keyRepeated ignore keys while cooldownTimer is positive.
	 */
	static void setInputLock(int seconds) {
		cooldownTimer = seconds;
		inputState = 0;
		pressedKeys = 0;
		heldKeys = 0;
		keysDown = 0;
		keysReleased = 0;
		repeatWindow = -1;
		keyCount = 0;
		keyHead = 0;
		doubleTap = false;
	}
	
	/**
	 * The count stops at 32, so once the buffer is full the head overwrites the oldest press; the
	 * head wraps from 31 back to 0.
	 */
	protected final void keyPressed(int keyCode) {
		if (cooldownTimer > 0) {
			return;
		}
		
		keyCode = mapKeyCode(keyCode);
		keysDown |= keyCode;
		// Ring buffer of the last 32 key presses.
		keyBuffer[keyHead] = keyCode;
		keyHead = ((keyHead+1)&31);
		if (keyCount < 32) ++keyCount;
	}
	
	protected final void keyRepeated(int keyCode) {
		if (cooldownTimer > 0) {
			return;
		}
		keyCode = mapKeyCode(keyCode);
		keysDown |= keyCode;
	}
	
	/**
	 * Not gated by the cooldown, so releases are still recorded during a lock. Each one resets
	 * keyHeldFrames.
	 */
	protected final void keyReleased(int keyCode) {
		keyCode = mapKeyCode(keyCode);
		keysReleased |= keyCode;
		keyHeldFrames = 0;
	}
	
	// Maps a key code to its bit in the key masks.
	private static int mapKeyCode(int keyCode) {
		// Negative device codes other than -8 and -11 are negated first, so -5 maps like 5 to
		// 16384. An unknown code returns 0 and sets no bit.
		if (keyCode < 0 && keyCode != -8 && keyCode != -11) {
			keyCode = -keyCode;
		}

		switch (keyCode) {
		case -11:
			return 4194304;
		case -8:
			return 8388608;
		case 1:
			return 1024;
		case 2:
			return 2048;
		case 3:
			return 4096;
		case 4:
			return 8192;
		case 5:
			return 16384;
		case 6:
			return 65536;
		case 7:
			return 32768;
		case 10:
			return 1048576;
		case 11:
			return 2097152;

			// #
		case 35:
			return 524288;

			// *
		case 42:
			return 262144;

			// 0
		case 48:
			return 1;

			// 1
		case 49:
			return 2;

			// 2
		case 50:
			return 4;

			// 3
		case 51:
			return 8;

			// 4
		case 52:
			return 16;

			// 5
		case 53:
			return 32;

			// 6
		case 54:
			return 64;
			
			// 7
		case 55:
			return 128;
			
			// 8
		case 56:
			return 256;
			
			// 9
		case 57:
			return 512;

		case 255:
			return 131072;

		default:
			return 0;
		}
	}
	
	/**
	 * Decodes a stringTable entry as UTF-8 and upper-cases it. Any exception, including a null table
	 * or a bad index, gives "XX".
	 */
	static String decodeString(int i) {
		String ret;
		try {
			ret = new String(stringTable[i], "UTF-8");
		}
		catch (Exception e) {
			ret = "XX";
		}
		
		return ret.toUpperCase();
	}
	
	/**
	 * x and w are ignored; the text is always drawn at x 64.
	 */
	private static void drawText(BitmapFont font, Graphics g, int index, int x, int y, int w) {
		font.drawString(g, decodeString(index), 64, y, 3);
	}

	/**
	 * Reads a little-endian 2-byte entry count, then that many 4-byte offsets; each entry spans
	 * from its offset to the next, so the last offset only marks the end. The old resources are
	 * cleared even when loading fails. Any exception, such as a null stream for a missing path,
	 * returns false.
	 */
	private static boolean loadResources(String path, boolean preload) {
		clearResources();
		packPath = path;

		try {
			System.gc();
			InputStream stream = "a".getClass().getResourceAsStream(path);


			System.gc();
			packEntryCount = stream.read()&0xFF;
			packEntryCount+= (stream.read()&0xFF) << 8;

			packOffsets = new int[packEntryCount];

			for (int j0 = 0; j0 < packEntryCount; j0++) {
				int r = 0;
				r = stream.read()&0xFF;
				r += (stream.read()&0xFF) << 8;
				r += (stream.read()&0xFF) << 16;
				r += (stream.read()&0xFF) << 24;
				packOffsets[j0] = r;
			}

			if (preload) {
				packEntries = new byte[packEntryCount][];

				// Offsets 0, 10, 10, 25 give entries of 10 bytes, none, and 15 bytes; empty
				// entries stay null.
				for (int j1 = 0; j1 < packEntryCount-1; j1++) {
					int o = packOffsets[j1+1] - packOffsets[j1];
					if (o > 0) {
						packEntries[j1] = new byte[o];
						new DataInputStream(stream).readFully(packEntries[j1]);
					}
				}
			}

			stream.close();
			System.gc();
			return true;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;

	}

	private static void clearResources() {
		packPath = null;
		packOffsets = null;
		packEntries = null;
		packEntryCount = 0;
		System.gc();
	}

	/**
	 * Only indices 0 to count-2 are valid, and zero-length entries return null. It reads from the
	 * preloaded cache when there is one, and otherwise reopens the file.
	 */
	private static byte[] readResource(int j) {

		if (j < 0 || j >= packEntryCount-1) {
			return null;
		}

		byte[] o = null;
		int x = packOffsets[j+1] - packOffsets[j];

		if (x == 0) {
			return null;
		}

		if (packEntries != null) {
			o = packEntries[j];
		}

		else {
			try {
				InputStream isi = null;

				// Skip the header (count and offset table) and the preceding entries.
				InputStream isstream = isi = "a".getClass().getResourceAsStream(packPath);
				// With 4 entries and offset[j] at 10, this skips 2+16+10 = 28 bytes.
				isstream.skip(2 + 4*packEntryCount + packOffsets[j]);
				o = new byte[x];
				new DataInputStream(isi).readFully(o);
				isi.close();

			}
			catch (Exception e) {

				e.printStackTrace();
			}

			System.gc();
		}

		return o;
	}


}
