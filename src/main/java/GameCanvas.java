/*
 * Drives a MIDP game: the canvas makes itself current, starts its own thread, and that thread's
 * run loop paces frames, reads input, calls updateStep and repaints until exitRequested is set.
 * updateStep dispatches on currentScreen to the handler for the current state. showNotify and
 * hideNotify flip the shared paused flag, which the loop checks each frame. Almost all state lives
 * in static fields shared by the loop, the lifecycle callbacks and the per-state handlers. A timer
 * in the loop measures time spent in state 4 and leaves out the time spent in any other state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Serves as the only display and the game thread at once; run() is the thread body started from
 * the constructor.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Returns the static reference set by the constructor, which is null until a GameCanvas has been
   * built.
   */
  private static GameCanvas getInstance()
  {
    return instance;
  }

  /**
   * Order matters: the canvas goes full screen and becomes current before the thread starts, so
   * the loop never paints a canvas that is not on screen.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);

    Display.getDisplay(GloftCHUK.getMidlet()).setCurrent(this);

    // Set before the thread starts, so code on that thread can reach this instance through the
    // static field.
    instance = this;

    // The thread runs run(), which sets screen 0 and initializes Sprite itself, so that setup
    // happens on the game thread rather than in the constructor.
    new Thread(this).start();
  }

  /**
   * Called by the platform when the canvas becomes visible again.
   */
  public final void showNotify() {
    resume();
  }

  private static void resume() {
    Thread.yield();

    paused = false;

    // Every bit of redrawFlags is set, so whatever those bits select is drawn again after the
    // pause.
    redrawFlags = -1;

    resetInput(5);

    // stackTop of -1 turns this check off; any other value indexes screenStack, so it must be below
    // screenStack's length of 8.
    if ((stackTop >= 0) && (screenStack != null) && (screenStack[stackTop] == 6)) {
      frameCounter = -1;
    }
    if (getScreen() == 5) {
      cursorIndex = 1;
    }

    // If the flag latched in pause() is set and the screen is in one of these two waiting
    // conditions, the current tick is stored. Twenty update ticks later updateStep stops playback
    // and plays effect 22. activeCodes is compared by reference, so the test only passes when it
    // holds the mainMenu array itself.
    if ((wasPlaying) && (((getScreen() == 2) && (activeCodes == mainMenu) && (highlightCount == 0)) || ((getScreen() == 1) && (loadingProgress == -2))))
    {
      lastEventTick = animTick;
    }
  }

  /**
   * Called by the platform when the canvas is hidden; it yields and then pauses the game.
   */
  public final void hideNotify() {
    Thread.yield();

    pause();
  }

  /**
   * Makes this canvas current again, for use after another displayable has taken the screen.
   */
  public final void refreshDisplay() {
    Display.getDisplay(GloftCHUK.getMidlet()).setCurrent(this);
  }

  private static void pause() {
    paused = true;

    redrawFlags = -1;

    // Latched: it is only sampled while false, so once isPlaying() has returned true here the flag
    // stays true through later pauses until something else clears it.
    if (!wasPlaying)
    {
      wasPlaying = isPlaying();
    }

    // The isPlaying() state is read before stopPlayback(), so the latched value reflects whether
    // something was playing at the moment of the pause.
    stopPlayback();

    resetInput(3);

    highlightCount = 0;

    switch (getScreen()) {
    case 2:
    case 6:
      break;
    // On screen 4 the state to return to is set to 2, but only when canStart() allows it; screens
    // 2 and 6 leave lastState unchanged.
    case 4:
      if (canStart()) {
        lastState = 2;
      }
      break;
    }
  }

  /**
   * Stops playback; applySetting(true) runs only when a record has been loaded and resuming is
   * still allowed.
   */
  public static void stopAndSave()
  {
    stopPlayback();

    if ((recordLoaded) && (resumeAllowed))
    {
      applySetting(true);
    }
  }

  /**
   * Game thread body, which runs until exitRequested is true and then destroys the MIDlet.
   */
  public final void run()
  {
    setScreen(0);

    Sprite.initialize();

    // Each pass is one frame: pace, measure, skip if paused, read input, update, repaint, then
    // update the state-4 timer and the key sequence.
    while (!exitRequested)
    {
      frameStartTime = System.currentTimeMillis();

      // No sleep for states 21 and 10, for state 0 unless phase is 1, and for state 1 unless loadingProgress
      // is -2. These states run back to back without a frame delay.
      int sleepFlag = 1;
      if ((currentScreen == 21) || (currentScreen == 10) || ((currentScreen == 0) && (phase != 1)) || ((currentScreen == 1) && (loadingProgress != -2)))
      {
        sleepFlag = 0;
      }

      // startTime starts at -1, so the very first frame never sleeps.
      if (startTime < 0L)
      {
        sleepFlag = 0;
      }

      if (sleepFlag != 0)
        try {
          long elapsed;
          // Paces frames to about 62 ms. If 20 ms have passed since the last frame start it sleeps
          // 42 ms; if 62 ms or more have passed it still sleeps 10 ms so other threads get time.
          if ((elapsed = frameStartTime - startTime) < 62L)
            Thread.sleep(62L - elapsed);
          else
            Thread.sleep(10L);
        }
        catch (Exception ex)
        {
        }
      // Time is read again after the sleep, so startTime and frameDelta measure from the real
      // start of this frame's work.
      frameStartTime = System.currentTimeMillis();

      startTime = frameStartTime;

      // Milliseconds between consecutive frame starts, measured after sleeping and before the
      // pause check, so paused frames are also timed.
      frameDelta = (int)(frameStartTime - lastFrameTime);

      lastFrameTime = frameStartTime;

      Thread.yield();

      // While paused the loop keeps pacing but skips input, update, painting, the timer and the
      // key sequence; timerReset is set so the paused time is not counted.
      if (paused) {
        timerReset = true;
        continue;
      }
      updateInput();

      // frameReady is false only while updateStep runs and true during painting and the rest of
      // the frame.
      frameReady = false;

      updateStep();

      frameReady = true;

      repaint();

      serviceRepaints();

      // Net condition is currentScreen == 4 and canStart() true; the timer only advances then.
      if ((currentScreen == 4) && ((currentScreen != 4) || (canStart())))
      {
        // On first entry the base is set 1 ms in the past, so elapsedMillis becomes at least 1 and
        // no longer reads as unstarted.
        if (elapsedMillis == 0)
        {
          elapsedTime = System.currentTimeMillis() - 1L;
        }

        // timerReset is set on every frame spent outside the timed state. On return, the base is
        // moved forward by the time spent away.
        if (timerReset)
        {
          if (elapsedMillis != 0)
          {
            // Example: base 1000, last timed frame at 5000, return at 8000; the base becomes 4000
            // and elapsedMillis is 8000 - 4000 = 4000, the same 4000 ms counted before leaving.
            elapsedTime += System.currentTimeMillis() - levelStartTime;
          }
          timerReset = false;
        }

        levelStartTime = System.currentTimeMillis();
        // Cast to int, so the count is held in milliseconds within the int range.
        elapsedMillis = (int)(System.currentTimeMillis() - elapsedTime);
      }
      else
      {
        timerReset = true;
      }

      // Frames with no keys down neither advance nor reset the sequence, and once counter reaches
      // 5 the sequence is no longer checked.
      if ((counter >= 5) || (keyState == 0)) {
        continue;
      }
      // the long packs one key bit index per byte; each matching key advances the sequence
      if ((keyState & 1 << (int)(77326780163L >> (5 - counter - 1 << 3) & 0xFF)) != 0)
        counter += 1;
      else {
        // Any key state with no bit at the expected index restarts the sequence from the first
        // byte.
        counter = 0;
      }

    }

    GloftCHUK.getMidlet().destroyApp(true);
  }

  /**
   * Runs one update step: advances the tick counters, fires the delayed effect set up in resume(),
   * then calls the handler for state currentScreen.
   */
  private static void updateStep()
  {
    // Any exception thrown by a handler is caught and dropped, so a failing frame does not end the
    // game loop.
    try
    {
      animTick += 1;
      phase += 1;

      // Fires once, exactly 20 ticks after lastEventTick was stored, and only if the waiting
      // condition from resume() still holds then; resetting the tick to -1 keeps it from firing
      // again.
      if ((lastEventTick != -1L) && (animTick == lastEventTick + 20L) && ((getScreen() == 2 && (activeCodes == mainMenu) && (highlightCount == 0)) || ((getScreen() == 1) && (loadingProgress == -2))))
      {
        stopPlayback();

        playSfx(22);

        lastEventTick = -1L;
      }

      // States 25 and unknown values return early, while the others break; nothing follows the
      // switch, so both end the update the same way.
      switch (currentScreen) {
      case 10:
        processLoadState();
        break;
      case 21:
        Sprite.tick();

        int actionCode = 0;

        // The first matching key group wins. Bits 0x10000 and 0x4020 both give 25, and no match
        // leaves action 0.
        if ((keyState & 0x8000) != 0)
          actionCode = 26;
        else if ((keyState & 0x10000) != 0)
          actionCode = 25;
        else if ((keyState & 0x4020) != 0)
          actionCode = 25;
        else if ((keyState & 0x404) != 0)
          actionCode = 21;
        else if ((keyState & 0x900) != 0)
          actionCode = 32;
        else if ((keyState & 0x1010) != 0)
          actionCode = 23;
        else if ((keyState & 0x2040) != 0) {
          actionCode = 24;
        }

        // If checkAction returns true, a null sprites[43] sends the game to state 11 and pushes
        // the state, otherwise the state is popped. If it returns false, nothing changes this
        // frame.
        if (DialogBox.checkAction(actionCode))
          if (sprites[43] == null)
          {
            setScreen(11);
            pushState();
          }
          else
          {
            popState();
          }
        else
          return;
        break;
      case 25:
        processKeys();
        return;
      case 1:
        tickScene();
        break;
      case 4:
        updateGame();
        break;
      case 101:
        openSoundPrompt();
        break;
      case 0:
        loadPhase();
        break;
      case 11:
        updatePhase();
        break;
      case 13:
        updateScreen();
        break;
      case 23:
        updateInfo();
        break;
      case 24:
        updateMessageScreen();
        break;
      case 14:
        handleMenuKeys();
        break;
      case 100:
        updateMoonMenu();
        break;
      case 12:
        loadStage();
        break;
      case 5:
        handleConfirmInput();
        break;
      case 2:
        tickMenu();
        break;
      case 6:
        tickIdle();
        break;
      default:
        return;
      }
    } catch (Exception ex) {
    }
  }

  public static final byte[] emptyBytes = new byte[0];

  /**
   * Laid out as 32 pairs whose first element counts 0 to 31 in order; the second element of each
   * pair is the value kept for that position.
   */
  public static final byte[] pairTable = { 0, 1, 
    1, 2, 
    2, 1, 
    3, 2, 
    4, 4, 
    5, 3, 
    6, 3, 
    7, 3, 
    8, 4, 
    9, 3, 
    10, 3, 
    11, 3, 
    12, 3, 
    13, 2, 
    14, 3, 
    15, 3, 
    16, 3, 
    17, 2, 
    18, 1, 
    19, 1, 
    20, 1, 
    21, 1, 
    22, 1, 
    23, 1, 
    24, 1, 
    25, 1, 
    26, 1, 
    27, 1, 
    28, 2, 
    29, 1, 
    30, 1, 
    31, 1 };
  public static final int dataLength = emptyBytes.length;

  public static int centerX = 120;

  public static int panelY = 150;

  public static int redrawFlags;

  public static int frameCounter;

  public static Sprite[] sprites;

  public static Sprite textRenderer;

  public static Sprite secondFont;

  public static int counter;

  public static boolean wasPlaying;

  public static String version = "x.x.x";

  private static String versionKey = "MIDlet-Version";

  private static String appTitle = "Chuk";

  /**
   * Set by the constructor and read by getInstance().
   */
  public static GameCanvas instance;

  public static boolean paused = false;

  /**
   * -1 until pause() on screen 4 sets it to 2.
   */
  public static int lastState = -1;

  /**
   * -1 means no delayed effect is pending; otherwise it holds the animTick value that resume()
   * stored.
   */
  public static long lastEventTick = -1L;

  public static boolean exitRequested = false;

  public static boolean frameReady;

  public static long frameStartTime;

  public static int frameDelta = 0;

  private static long lastFrameTime = 0L;

  /**
   * -1 is a sentinel that makes the loop's first frame skip its sleep.
   */
  private static long startTime = -1L;

  public static Image backBuffer;

  public static Graphics screenGraphics;

  public static Graphics offscreenGraphics;

  public static int animTick;

  public static int phase;

  public static int currentScreen;

  /**
   * Compared by identity against activeCodes in resume() and updateStep, not by contents.
   */
  public static int[] mainMenu = { 60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54 };

  public static int[] levelMenu = { 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54 };

  public static int[] optionsMenu = { 3, 7, 11, 14, 53, 54 };

  public static int[] pauseMenu = { 60, 30, 40, 7, 15, 0, 5, 53, 54 };

  public static int selectedItem;

  public static int[] skillMenu = { 16, 17, 18, 19, 53, 54 };

  /**
   * Points to one of the code arrays above; the identity tests need it to hold the array object
   * itself.
   */
  public static int[] activeCodes;

  public static int cursorIndex;

  public static byte[] codeBuffer = new byte[40];

  public static byte codeCount = 0;

  public static int firstVisibleRow;

  public static int maxVisibleRows;

  public static int pageNum;

  public static int selectableEntries;

  public static int highlightCount = 0;

  public static int[] screenStack = new int[8];

  public static int[][] menuStack = new int[8][];

  public static int[] cursorStack = new int[8];

  /**
   * -1 disables the screenStack check in resume(); other values must be valid indexes into screenStack.
   */
  public static int stackTop = -1;

  public static boolean doubleSpeed;

  public static int animTick2;

  public static boolean bossActive;

  public static int bossTimer;

  public static int menuTimer;

  public static boolean finished = true;

  public static int scrollOffset;

  public static int scrollTarget;

  public static int selectionTimer;

  public static long loadStartMillis;

  public static Image splashImage;

  public static boolean dirty = false;

  private static int bytesRead = 0;

  public static int loadingProgress = -1;

  public static int confirmNo;

  public static int aimPower;

  public static int targetIndex = -1;

  public static int targetSlot = -1;

  public static byte[] stageData;

  public static int stageSize;

  public static short[] groupIds;

  public static byte[] mapData;

  public static int mapSize;

  public static short[] mapOffsets;

  public static byte[] scriptData;

  public static boolean[] entryActive;

  public static int[] entryPc;

  public static byte[] entryFlags;

  public static byte[] entryStates;

  public static int[] entryNextPc;

  public static int[] entryEndPc;

  public static int[] entryWait;

  public static int[] entryStepX;

  public static int[] entryStepY;

  public static GameObject[] actorList;

  public static GameObject[] drawables;

  public static int actorCount;

  public static int drawableCount;

  public static boolean actorsSorted;

  public static GameObject mainActor;

  public static int combo;

  public static int comboTimer;

  public static short[] seenScripts = new short[128];

  public static GameObject previousSprite;

  public static int itemCount2;

  public static boolean inTransition;

  public static int bonus;

  public static int labelY;

  public static int soundFlags;

  public static final int[] effectSpriteIds = { 334, 339, 347, 350, 353, 355 };

  public static boolean showLabels;

  public static int eventCount;

  public static GameObject activeEvent;

  public static long timer;

  public static GameObject timerTarget;

  public static long slowTimer;

  public static long delayMillis;

  public static GameObject slowTarget;

  public static long boostTimer;

  public static long boostDuration;

  public static GameObject focusObject;

  public static byte cameraMode;

  public static int cameraOffsetX;

  public static int cameraOffsetY;

  public static boolean cameraLocked = false;

  public static int boundsLeft = 0;

  public static int boundsTop = 0;

  public static int gridX = -1;

  public static int gridY = -1;

  public static boolean mapDirty = false;

  public static GameObject rewardEntity = null;

  public static int skillLevel = 0;

  public static int flashCount = 0;

  public static int languageOffset = 0;

  public static final int[] pointsA = { 10, 15, 20 };

  public static final int[] pointsB = { 20, 25, 30 };

  public static final int[] pointsC = { 30, 35, 40 };

  public static final int[] pointsD = { 40, 45, 50 };

  public static final int[] pointsE = { 50, 75, 100 };

  /**
   * Three rows of six values each.
   */
  public static final int[][] bonusTable = { { 500, 250, 100, 0, 0, 0 }, { 500, 500, 400, 200, 0, 0 }, { 500, 500, 500, 400, 200, 0 } };

  public static int frameIndex = 0;

  public static int gameMode;

  public static int lastPick = -1;

  public static int waitFrames;

  public static int unlockedLevels = 1;

  public static int levelIndex = -1;

  public static int stage = -1;

  public static GameObject stageBoss;

  public static GameObject stageExit;

  public static int bgColor = 0;

  public static int borderColor;

  public static int fadeMax;

  public static int fadeStep;

  public static int shakeX;

  public static int heroX;

  public static byte[] messageData;

  public static int fadeTimer;

  public static int messageIcon;

  public static int messageLength;

  public static int soundPriority;

  /**
   * Mirrored by reverseDirectionKeys, which holds the same six entries in reverse order, with the
   * same value at both ends.
   */
  public static final int[] directionKeys = { 262144, 128, 512, 8, 2, 262144 };

  public static int directionIndex = 0;

  public static int directionTimer = 0;

  public static final int[] reverseDirectionKeys = { 262144, 2, 8, 512, 128, 262144 };

  public static int inputStep = 0;

  public static int inputTimer = 0;

  public static int lastKey = -1;

  public static int keyRepeat;

  public static byte[] inputSequence;

  public static int sequenceIndex;

  public static int sequenceLength;

  public static byte sequenceMode;

  public static byte sequenceResult;

  public static int popupX;

  public static int popupY;

  public static int clipX = 0;

  public static int clipY = 0;

  public static int clipWidth = 240;

  public static int clipHeight = 300;

  public static int popupTimer;

  public static boolean popupVisible;

  public static int popupType;

  public static final int[][] iconFrames = { { 306, 307, 308 }, { 309, 310 }, { 311, 312 }, { 313, 314 }, { 315, 316 }, { 319, 320 }, { 323, 324 }, { 327, 328 }, { 331, 332 } };

  public static final int[] iconColumns = { 0, 0, 0, 1, 1, 2, 2, 0, 1 };

  public static final int[] iconRows = { 2, 2, 2, 1, 1, 0, 0, 2, 1 };

  public static final int[] textColors = { 8640241, 16777215, 9891071 };

  public static final int[] slotIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

  public static int slotCount;

  /**
   * Sixteen entries, all -1 except index 12, which holds 60.
   */
  public static final int[] keyMapping = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1 };

  public static final int[] levelOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

  public static int loadedStage = -1;

  public static byte[] compressedLevel;

  public static int mapWidth;

  public static int mapHeight;

  public static int tileShift;

  public static boolean needRedraw = false;

  public static int cameraPx;

  public static int cameraPy;

  public static int savedDir;

  public static boolean needReload = false;

  public static boolean needSave = false;

  public static int tileCount;

  public static byte[] titleImage;

  public static byte[] tileData;

  public static long stageStartMs;

  public static int stageTime;

  public static boolean[] levelUnlocked = new boolean[40];

  public static boolean resumeFlag = false;

  public static boolean skipFlag = false;

  public static boolean restartFlag;

  public static int pendingCount;

  public static int maxRow = 0;

  public static int baseRow = 0;

  public static int stateId;

  public static boolean exitFlag;

  public static boolean abilityReady = false;

  public static boolean confirmMode = false;

  public static int selectedLevel = 0;

  /**
   * Nine rows of 17 ints each; powerUpLevels is sized from this table's row count, so the two stay
   * the same length.
   */
  public static final int[][] powerUpTable = { { 398, 412, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2 }, { 407, 421, 171, 0, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2 }, { 411, 425, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 85, 2 }, { 405, 419, 31, 1, 20, 20, 0, 5, 0, 2, 1500, -1, -1, -1, -1, 120, 0 }, { 399, 413, 0, 2, 30, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2 }, { 405, 419, 201, 3, 20, 20, 0, 5, 0, 2, 2000, -1, -1, -1, -1, 120, 1 }, { 403, 417, 55, 5, 60, 20, 0, 83, 0, 8, 2500, 56, 57, 56, 57, 85, 1 }, { 402, 416, 53, 7, 35, 20, 0, 83, 0, 4, 3000, 52, 53, 54, 55, 85, 1 }, { 408, 422, 171, 6, 10, -1, -1, -1, -1, -1, 2500, -1, -1, -1, -1, 120, 2 } };

  public static int powerUpCount = 0;

  /**
   * One byte per row of powerUpTable, so index i belongs to row i.
   */
  public static byte[] powerUpLevels = new byte[powerUpTable.length];

  public static int powerUpIndex;

  public static int powerUpTimer;

  public static GameObject powerUpIcon;

  public static GameObject powerUpEffect;

  public static GameObject powerUpTarget;

  public static GameObject powerUpSource;

  public static int hudX = 120;

  public static int hudY = 235;

  public static boolean hudVisible = false;

  public static int hudItem = -1;

  public static GameObject[] enemies = new GameObject[100];

  public static GameObject[] bullets = new GameObject[50];

  public static GameObject[] enemyShots = new GameObject[50];

  public static GameObject[] staticObjects = new GameObject[200];

  public static GameObject[] backgroundObjects = new GameObject[200];

  public static GameObject[] pickups = new GameObject[50];

  public static GameObject[] bosses = new GameObject[10];

  public static GameObject[] particles = new GameObject[50];

  public static GameObject[] decorations = new GameObject[100];

  public static GameObject[] triggers = new GameObject[15];

  public static GameObject cursorObject = null;

  public static GameObject[] doors = new GameObject[10];

  public static GameObject[] explosions = new GameObject[50];

  public static GameObject playerObject = null;

  public static GameObject shadowObject = null;

  public static GameObject goalObject = null;

  /**
   * Same length, 450, as objectKeys, so the two can be indexed in parallel.
   */
  public static GameObject[] allObjects = new GameObject[450];

  public static int objectCount = 0;

  public static GameObject[] visibleObjects = new GameObject[256];

  public static int visibleCount = 0;

  public static int pendingInsertCount = 0;

  public static GameObject[] pendingInserts = new GameObject[112];

  public static int overlayCount = 0;

  public static GameObject[] overlays = new GameObject[20];

  public static GameObject[] allActors = new GameObject[706];

  public static boolean inputLocked;

  public static int[] objectKeys = new int[450];

  public static int[] sortIndex = new int[100];

  public static int[] sortKeys = new int[100];

  public static int entryCount;

  public static int entryLimit;

  /**
   * entryLayer, entrySpriteIndex, entryType, entryX, entryY and visited all hold 368 elements and
   * are indexed in parallel.
   */
  public static byte[] entryLayer = new byte[368];

  public static short[] entrySpriteIndex = new short[368];

  public static byte[] entryType = new byte[368];

  public static short[] entryX = new short[368];

  public static short[] entryY = new short[368];

  public static boolean[] visited = new boolean[368];

  public static GameObject[] effects = new GameObject[50];

  public static short[] cellItems;

  public static short[] cellStart;

  public static int[] layerSizes = new int[3];

  public static short[][] layerLists = new short[3][100];

  /**
   * Refers to the same array as layerLists[2], so a write through either name is visible through
   * the other.
   */
  public static short[] visitList = layerLists[2];

  public static int lastCellX;

  public static int lastCellY;

  public static int gridWidth;

  public static int gridHeight;

  public static int saveBase = 236;

  public static boolean recordLoaded = false;

  public static boolean resumeAllowed = true;

  public static byte[] extraData;

  public static byte savedLevel = -1;

  public static int[] snowX;

  public static int[] snowY;

  public static int[] snowSpeed;

  public static int[] particleX;

  public static int[] particleY;

  public static int effectLevel = 0;

  public static int effectTarget = 0;

  public static int effectTimer = 0;

  public static int effectStep = 8;

  public static int effectThreshold = 48;

  public static int effectLimit = 10;

  public static Random random = new Random();

  public static short[] angleTable;

  public static int[] hashSlots;

  public static boolean soundEnabled = true;

  public static int currentTrack = -2;

  public static byte[][] trackBytes;

  public static int[] trackTypes;

  public static Player currentPlayer;

  public static byte[] trackPriority;

  /**
   * Three MIME type strings, addressable by index 0 to 2.
   */
  public static String[] trackMimeTypes = { "audio/x-wav", "audio/midi", "audio/amr" };

  public static final byte[] headerMagic = { 82, 77, 35 };

  public static boolean soundDisabled = false;

  public static long lastPlayTime = 0L;

  public static int inputBlock;

  public static int keysHeld;

  /**
   * Bit set tested by the state handlers and by the key sequence in run(); zero means no key is
   * down.
   */
  public static int keyState;

  public static int keysPrevious;

  public static int idleTicks = 0;

  public static int repeatTicks = -1;

  public static int repeatKey;

  public static boolean repeating = false;

  private static int pendingDown;

  private static int pendingUp;

  public static int[] keyBuffer = new int[32];

  public static int keyHead = 0;

  public static int keyCount = 0;

  public static byte[][] packedData = new byte[2][];

  public static short[][] packedOffsets = new short[2][];

  public static String currentResource;

  public static int[] resourceOffsets;

  public static int resourceCount;

  public static byte[][] resourceCache;

  /**
   * true whenever the last frame was outside the timed state, so the next timed frame shifts the
   * base instead of counting the gap.
   */
  public static boolean timerReset = true;

  public static long levelStartTime = 0L;

  public static long elapsedTime = 0L;

  /**
   * Zero means the state-4 timer has not started; once started it holds the milliseconds counted
   * from elapsedTime.
   */
  public static int elapsedMillis = 0;

  public static int bonusPoints = 0;

  public static boolean completed;

  public static int roundScore = 0;

  public static boolean scoreSaved = false;

  public static int gold = 0;

  public static int money = 0;

  public static short retryCount;

  public static short savedCountA;

  public static short savedCountB;

  public static short savedCountC;

  public static short savedCountD;

  public static short savedCountE;

  public static short savedCountF;

  public static short bonusTimer;

  public static short resultsStep;

  public static short savedCountG;

  public static short savedCountH;

  public static short savedCountI;

  public static short savedCountJ;

  public static short savedCountK;

  public static short savedCountL;

  public static int textY;

  public static int lineOffset;

  public static int textHeight;

  public static boolean textScrolling = false;

  public static int bottomY;

  static {
    // tables built at class load but never stored
    int[] optionTable = { 6, 45, 46, 47, 53, 54 };
    int[] offsetTableX = { 0, -7680, 7680, 0, -7680, 7680, -20480, -15360, -15360, 20480, 15360, 15360 };
    int[] offsetTableY = { -25600, -19200, -19200, 25600, 19200, 19200, 0, -9472, 9472, 0, -9472, 9472 };
    int[] directionTable = { 262144, 2, 8, 512, 128, 262144 };
  }
}
