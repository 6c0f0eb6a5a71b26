/*
 * Runs the game as a full-screen canvas driven by one thread started in the constructor, whose run
 * loop advances every static game field once per frame and stops the midlet when it ends. Each
 * frame folds the keys gathered between frames into edge and held bit masks, calls updateFrame,
 * requests a repaint and waits for it, then caps the frame at about 66 ms unless the current state
 * wants full speed. Visibility callbacks pause and resume the loop through the shared initialized
 * flag and stop or restart music. Music comes from byte arrays in frameData, which are played
 * through a single MMAPI Player.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class FontStyle extends Canvas implements Runnable {

    /**
     * At most one player is held here, because sndSong always calls sndStop before creating a new
     * one.
     */
    private static Player musicPlayer;

    public final void run() {
        setGameState(0);

        while (!finished) {
            // frameDelta is the milliseconds since the previous iteration began, since elapsed
            // still holds the last frameStart; on the first pass elapsed is 0, so the delta is the
            // whole clock value cut to an int.
            int newDelta = (int) ((frameStart = System.currentTimeMillis()) - FontStyle.elapsed);
            FontStyle.frameDelta = newDelta;
            FontStyle.elapsed = frameStart;
            Thread.yield();

            // counter counts down once per loop pass and stops at 0, and it keeps counting while
            // the game is paused.
            if (FontStyle.counter > 0) {
                FontStyle.counter--;
            }

            // pauseGame sets initialized and showNotify clears it; while it is set each pass only
            // updates timing and counter and skips input, update and drawing.
            if (FontStyle.initialized) {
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
            // gameFlags holds only the keys that went down this frame: a bit that was already set
            // in heldKeys last frame is masked out.
            FontStyle.gameFlags = keys & (FontStyle.heldKeys ^ -1);
            FontStyle.heldKeys = keys;
            // activeCount counts the frames in which any key is held.
            if (FontStyle.inputState != 0) {
                FontStyle.activeCount++;
            }

            // Detects a repeated press: a fresh press opens a window with lastKey = 5, and if the
            // same press mask arrives while lastKey counts down from 5 to 0 (six later frames),
            // inputPending is set; once the window has closed it is cleared again.
            if (FontStyle.lastKey >= 0) {
                FontStyle.lastKey--;
                if (FontStyle.gameFlags == FontStyle.releasedKeys) {
                    FontStyle.inputPending = true;
                }
            } else {
                FontStyle.inputPending = false;
                if (FontStyle.gameFlags != 0) {
                    FontStyle.lastKey = 5;
                    FontStyle.releasedKeys = FontStyle.gameFlags;
                }
            }

            // paused3 is false only while updateFrame runs.
            paused3 = false;
            FontStyle.updateFrame();
            paused3 = true;
            // The loop spins until active2 is reset to false by other code, so no further update
            // begins until that happens.
            FontStyle.active2 = true;
            this.repaint();
            while (FontStyle.active2) {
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
            if (FontStyle.repeatCount < 5 && FontStyle.gameFlags != 0) {
                // Shift binds looser than subtraction, so this is (4 - repeatCount) * 8:
                // repeatCount 0 selects bits 32 to 39 and repeatCount 4 selects bits 0 to 7.
                int idx = 5 - FontStyle.repeatCount - 1 << 3;
                int mapped = (int) (77326780163L >> idx & 255L);
                // Each fresh press must include the expected key bit to advance; any other press
                // resets progress to 0, and after five matches no more checks run.
                if ((FontStyle.gameFlags & (1 << mapped)) != 0) {
                    FontStyle.repeatCount++;
                } else {
                    FontStyle.repeatCount = 0;
                }
            }
        }

        // Reached only once finished is true, which ends the midlet.
        GloftCHUK.midlet.destroyApp(true);
    }

    static BitmapFont[] sprites;
    private static BitmapFont activeSheet;
    public  static BitmapFont companionSprite;

    /**
     * Ten sound slots that sndSong plays by index; an empty slot plays nothing.
     */
    private static byte[][] frameData;
    static {
        frameData = new byte[10][];
    }
    static int dirtyFlags2;
    private static int slowTimer;

    private static int repeatCount;
    private static boolean paused2;
    private static String versionString = "x.x.x";
    private static String VERSION_KEY = "MIDlet-Version";
    private static String chukTag = "Chuk";
    private static FontStyle instance;
    /**
     * Pause flag shared by the run loop, pauseGame and showNotify.
     */
    private static boolean initialized = false;
    private static int activeIndex = -1;
    private static boolean active    = false;
    private static boolean finished  = false;
    private static boolean paused3    = false;
    private static long frameStart;
    static int frameDelta = 0;
    private static long elapsed = 0;
    /**
     * Set by the run loop before each repaint; the loop waits until it is false again.
     */
    private static boolean active2;
    private static int counter;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    static Graphics screenGraphics;
    private static int animTick;

    private static int stepCounter;
    private static int gameState;
    /**
     * showNotify compares activeKeyCodes with this array by reference, not by contents.
     */
    private static int[] keyCodeTable  = {40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35};
    private static int[] keyCodeList   = {40, 51, 52, 53, 54, 55, 56, 34, 35};
    private static int[] menuYsA        = new int[]{3, 6, 8, 34, 35};
    private static int[] gameKeyCodes = {40, 20, 30, 6, 9, 0, 5, 34, 35};
    private static int[] activeKeyCodes;
    private static int menuIndex;
    private static byte[] buffer       = new byte[40];
    private static byte gameState2       = 0;
    private static int   pendingFlags    = 0;
    private static int   lastFlags        = 0;
    private static int   hideTick         = 0;
    private static int[] pendingIds      = new int[8];
    private static int[][] pendingArgs   = new int[8][];
    private static int[] pendingCounts   = new int[8];
    private static int   queueSize    = -1;
    private static boolean waiting          = false;
    private static int   gameTicks       = 0;
    private static boolean vibrateFlag;
    private static int   hudLeft;
    private static int   hudRight;
    private static boolean assetsLoaded = false;
    private static int   lastX          = 0;
    private static int   lastY          = 0;
    private static int   wipeX        = 0;
    private static long  lastInputTime    = 0;
    private static Image   overlayImage  = null;
    private static boolean needsReload  = false;
    private static int   stageIndex    = -1;
    private static int   stageLoad     = 0;
    static int   lastStage      = -1;

    private static int lastSceneId = -1;
    public  static boolean actionPending = false;

    private static int   pendingSelect   = -1;

    private static byte[] levelData;
    private static int   levelCount;

    private static short[] frameIndexTable;

    private static byte[] archive;
    static int   pendingKey;

    private static short[] codeOffsets;
    private static byte[] code;

    static boolean[] dirtyFlags;

    private static int[] slotIndices;

    private static byte[] byteScratch;

    private static byte[] slotFlags;

    private static int[] lastPos;
    private static int[] nextPos;
    private static int[] endPos;
    private static int[] deltaX;
    private static int[] deltaY;

    private static Sprite[]  enemyList;
    private static Sprite[]  bulletList;
    private static int   spawnCount;
    private static int   spawnLimit;
    private static boolean needsRedraw;

    private static Sprite focusSprite;
    private static int   moveX;
    private static int   moveY;

    private static short[] tileBuffer = new short[128];

    private static Sprite bossSprite;

    private static int    zoomStep;
    static boolean paused;
    private static int   menuPos;
    private static int   menuSize;
    private static int   cameraX;
    private static int[] colorTable = {206, 206, 219};
    private static boolean drawEnabled;

    private static int[] animSequence = new int[]{0, 1, 2, 1, 0};

    static Sprite targetEntity;
    static long targetTimer;
    static Sprite activeEffect;
    static long effectTimerMs;
    static Sprite bannerActor;
    static long bannerTimer;
    static long overlayTimer2;
    static Sprite cameraFocus;
    static byte cameraMode;
    static boolean cameraEnabled = false;

    static int cameraLimit = 0;

    static int cursorY = 0;
    private static boolean needsRedraw2 = false;
    static int subState;

    private static int lastCmd = -1;
    private static int menuTop;
    private static int level = 1;
    static int detailLevel = -1;

    private static int pendingCommand = -1;

    private static Sprite player;
    private static Sprite camera;

    private static int bgColor = 0;

    private static int fadeMode;
    private static int fadeRate;
    private static int fadeLimit;
    private static int fadeX;
    private static int fadeY;

    private static int flashTimer;

    private static int[] animFrames2 = new int[]{262144, 128, 512, 8, 2, 262144};
    private static int animIndex = 0;
    private static int   animHold = 0;

    private static int[] weaponRange = new int[]{262144, 2, 8, 512, 128, 262144};
    private static int   bulletSpeed = 0;
    private static int   bulletCount = 0;
    private static int   bulletTimer;

    private static String message;
    private static int   messageTimer;

    static boolean gameOver;
    static boolean hpRedraw;

    static boolean gameOver2;
    static boolean goldRedraw;
    static boolean bossActive;
    private static int   hudAlpha = 0;
    private static int   cameraZoom = 0;

    private static int shakeTime = 0;
    private static int shakeAmount = 0;
    private static int flashTime = 0;
    private static int flashAlpha = 0;
    private static boolean musicOn = false;

    static int shakeTimer;

    static int lastIndex = 0;
    static int hudY = 14;

    static int screenCenterX = 128;
    static int midBarHeight = 146;

    private static boolean forceRebuild;
    private static int   comboTimer;
    private static boolean fireHeld;

    static final int[] ammoCapacities = {2, 2, 2, 0, 0, 0};
    private static int[] weaponIndices = new int[]{0, 1, 2, 3, 4, 5, 6};

    private static byte[] rawSpriteBytes;
    private static byte[] levelData2;

    static int mapWidth;
    static int mapHeight;

    private static int bossPhase;
    private static int enemySpawnTimer;
    private static int powerupTimer;
    private static boolean hasPatches = false;
    private static int playerLevel;
    private static int xpPoints;
    private static boolean cheatEnabled = false;
    private static boolean inventoryOpen = false;
    public static boolean fullscreen;
    public static int score;
    private static int   dialogIndex;
    private static String dialogText;
    private static long  dialogTimer;
    private static int   dialogLines;
    private static boolean[] unlockedFlags = new boolean[42];
    private static int   inputBuffer;
    private static int   inputLength = 0;
    static int   offsetX2 = 0;
    private static int   loadState;
    private static boolean bonusUsed;
    private static boolean pendingLoad = false;

    static Sprite[] projectiles = new Sprite[30];
    static Sprite[] bulletSprites = new Sprite[20];
    static Sprite[] debris = new Sprite[20];
    static Sprite[] coins = new Sprite[10];
    static Sprite[] itemSprites = new Sprite[25];
    static Sprite[] projectileSprites = new Sprite[5];
    static Sprite[] doors = new Sprite[30];
    static Sprite[] platformSprites = new Sprite[3];
    static Sprite[] decorSprites = new Sprite[10];

    static Sprite spareSprite = null;

    static Sprite[]  activeSprites = new Sprite[250];
    static int     activeCount2 = 0;
    static Sprite[] extraSprites = new Sprite[150];
    static int     extraSpriteCount = 0;

    private static int deferredCount = 0;

    private static Sprite[] decorations = new Sprite[62];
    private static int decorationCount = 0;

    private static Sprite[] eventSprites = new Sprite[20];

    static Sprite[] spriteRegistry = new Sprite[400];
    private static boolean hasSave;
    private static int[] keyHoldTimes = new int[40];
    private static int[] keyPressTimes = new int[40];
    private static int drawCount;
    private static int extraCount;

    private static byte[] animFrames = new byte[200];
    private static short[] animDurations = new short[200];
    private static byte[] animFlags = new byte[200];
    private static short[] offsetX = new short[200];
    private static short[] offsetY = new short[200];

    private static boolean[] animDone = new boolean[200];
    private static Sprite[]  animSprites = new Sprite[50];

    private static short[] cellItems;
    private static short[] cellStarts;
    private static int[] channelVolumes = new int[3];

    private static short[][]  layerTiles = new short[3][80];

    /**
     * Shares the same array as layerTiles[2], so writes through either name are seen by both.
     */
    private static short[] visibleList = layerTiles[2];
    private static int   cacheCol;
    private static int   cacheRow;
    private static int   gridCols;
    private static int   gridRows;
    private static int   baseSize = 233;

    static boolean soundOn = false;
    static boolean optionEnabled = true;

    private static byte[] extraData;
    private static byte extraMarker = -1;

    private static Random random = new Random();

    private static int[] randomTable;

    private static boolean audioEnabled = true;

    private static int cooldownTimer;
    /**
     * Key masks rebuilt each frame in run: inputState is the current key state, gameFlags the new
     * presses and heldKeys last frame's state.
     */
    static int inputState;
    static int gameFlags;
    static int heldKeys;
    private static int activeCount = 0;
    /**
     * Frames left in the repeated-press window; -1 means that no window is open.
     */
    private static int lastKey = -1;
    static int releasedKeys;
    static boolean inputPending = false;

    /**
     * Press and release bits gathered between frames; run folds them into inputState, then clears
     * keysDown.
     */
    private static int keysDown;

    private static int keysReleased;
    private static int[] keyBuffer = new int[32];
    private static int keyHead = 0;
    private static int hintIndex = 0;

    private static byte[][] levelRows;
    private static String   menuTitle;

    private static int[] menuOrder;
    private static int menuFocus;

    private static byte[][] resourceCache;

    /**
     * Fields of the play timer kept by run: elapsedMs is measured from elapsedBase, and pauseStart
     * records the last timed frame so that time spent away can be left out.
     */
    private static boolean  firstFrame = true;
    private static long     pauseStart = 0L;
    private static long     elapsedBase = 0L;
    private static int  elapsedMs = 0;
    private static boolean  timerRunning;
    private static int   bonusPoints = 0;
    private static int   highScore = 0;

    static short shortA = 0;
    static short shortB = 0;
    private static short checkpoint = 0;
    private static short logoY = 0;
    private static int clockTick = 0;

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
            if (FontStyle.frameData[index] != null) {
                // Standard MIDI files start with "MThd"
                if (FontStyle.frameData[index][0] == 77 && FontStyle.frameData[index][1] == 84
                        && FontStyle.frameData[index][2] == 104 && FontStyle.frameData[index][3] == 100) {
                    FontStyle.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(FontStyle.frameData[index]), "audio/midi");
                } else {
                    FontStyle.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(FontStyle.frameData[index]), "audio/amr");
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
        Display.getDisplay(GloftCHUK.midlet).setCurrent(this);
        new Thread(this).start();
    }

    @Override
    protected final void showNotify() {
        // Clearing initialized resumes full updates in run, and dirtyFlags2 = -1 sets every bit.
        FontStyle.active  = true;
        FontStyle.initialized = false;
        FontStyle.dirtyFlags2 = -1;
        if (FontStyle.gameState == 5) {
            FontStyle.menuIndex = 1;
        }
        FontStyle.gameOver = true;
        // Song 3 is restarted only in state 2 while activeKeyCodes is keyCodeTable, or in state 1
        // while stageIndex is -2; assetsLoaded is cleared in those cases too.
        if ((FontStyle.gameState == 2) && (FontStyle.activeKeyCodes == FontStyle.keyCodeTable)
                || (FontStyle.gameState == 1) && (FontStyle.stageIndex == -2)
        ) {
            sndSong(3, 1);
            FontStyle.assetsLoaded = false;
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
        FontStyle.initialized = true;
        sndStop();
        FontStyle.dirtyFlags2 = -1;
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


}
