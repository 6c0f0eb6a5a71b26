/*
 * Runs the game one frame at a time as a Canvas: updateFrame bumps the frame counters and branches
 * on gameState, a number that selects the current screen or phase. Loading is spread over many
 * calls, one step per call, with stepCounter picking the step, so each frame does only a small
 * part of the work. Resource bundles follow a fixed order of calls: loadResources, then
 * readResource by index, then clearResources before the next bundle. Input comes in as bits in
 * gameFlags, and menus and play test those bits against masks. State lives in static fields shared
 * with Sprite, Dialog and BitmapFont, and updateFrame is synchronized so one frame update runs at
 * a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FontStyle extends Canvas implements Runnable {

    /**
     * Ten slots filled from the first ten entries of the "/snd" bundle during loading.
     */
    private static byte[][] frameData = new byte[10][];
    /**
     * Set to -1 (all bits) by every branch that needs a full redraw, or to selected bits such as
     * 0x6 when a flash ends.
     */
    static int dirtyFlags2;
    private static int redrawFlags;

    /**
     * Holds 49 slots, created in loading step 4 and shared with Sprite.sheets, so a slot filled
     * later is seen through both fields.
     */
    static BitmapFont[] sprites;
    private static BitmapFont activeSheet;
    public static BitmapFont companionSprite;
    private static boolean suspended;

    private static String versionString = "x.x.x";
    private static String VERSION_KEY = "MIDlet-Version";
    private static FontStyle instance;
    private static boolean started = false;
    private static int activeIndex = -1;
    private static boolean busy = false;
    private static long frameStartTime;
    static int frameDelta = 0;
    private static long lastTickTime = 0L;
    private static boolean repaintPending;
    private static int loopCounter;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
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
    private static int gameState;
    /**
     * Entries equal to 41 get 0x20000 ORed in during setup when Dialog reports no bonus; OR makes
     * this the same if setup runs again.
     */
    private static int[] keyCodeTable = {40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35};
    private static int[] keyCodeList = {40, 51, 52, 53, 54, 55, 56, 34, 35};
    private static int[] menuYsA = {3, 6, 8, 34, 35};
    private static int[] gameKeyCodes = {40, 20, 30, 6, 9, 0, 5, 34, 35};
    private static int[] activeKeyCodes;
    private static int menuIndex;
    private static byte[] buffer = new byte[40];
    private static int[] pendingIds = new int[8];
    private static int[][] pendingArgs = new int[8][];
    /**
     * Used as a countdown by the splash screen: it holds the time the splash was drawn.
     */
    private static int[] pendingCounts = new int[8];
    private static boolean waiting;
    private static boolean dirty;
    private static boolean pendingSound;
    private static int optionOne;
    private static int optionTwo;
    private static long lastInputTime;
    private static Image overlayImage;
    private static boolean introDone = false;
    /**
     * Raised by one on many loading steps and set to -1, -2 or -3 at fixed points.
     */
    private static int nextStage = -1;
    /**
     * Walks sprite slots 7 to 12 in setup steps 7 and 8 and is reset to 7 between them.
     */
    private static int loadIndex;
    static int lastKey2 = -1;
    private static int selectedSlot = -1;
    public static boolean actionPending;
    private static int pendingSelect = -1;
    private static int cursor;
    private static byte[] archive;
    private static int[] lastPos;
    private static int[] nextPos;
    private static int[] endPos;
    private static short[] commandBuffer = new short[128];
    private static int cycleIndex;
    private static int menuSize;
    private static int listMode;

    static Sprite targetEntity;
    static long targetTimer;
    static Sprite bannerActor;
    static long bannerTimer;
    static long overlayTimer2;
    static Sprite cameraFocus;
    static byte cameraMode;
    static boolean cameraEnabled;
    static int cameraLimit;
    static int subState;

    private static int lastCmd;
    /**
     * Serves as a frame counter for both sub-state 11 and state 100.
     */
    private static int menuTop;
    private static Sprite player;
    private static Sprite camera;
    /**
     * Together with fadeMax and fadeRate this forms a value that bounces between 0 and fadeMax,
     * with fadeRate's sign giving the direction.
     */
    private static int fadeLimit;
    private static int fadeMax;
    private static int fadeRate;
    private static int fadeX;
    private static int fadeY;
    private static int flashTimer;
    private static int[] animFrames2;
    private static int animIndex;
    private static int animHold;
    private static String message;
    private static int messageTimer;
    private static boolean resetFlag;
    static int shakeTimer;
    static int screenCenterX;
    static int midBarHeight;
    private static boolean fireHeld;
    static int mapWidth;
    static int mapHeight;
    private static boolean cheatEnabled;
    private static boolean inventoryOpen;
    public static int flashCountdown;
    private static int dialogLines;
    private static boolean bonusUsed;
    private static boolean audioEnabled;

    static int gameFlags;
    private static byte[][] levelData;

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
                                // If the image can't load, the error is printed and overlayImage
                                // stays null for step 3.
                                overlayImage = Image.createImage("/g");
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
                            offscreenGraphics.drawImage(overlayImage, 64, 80, 3);
                            overlayImage = null;
                            lastInputTime = System.currentTimeMillis();
                            break;
                        case 4:
                            sprites = new BitmapFont[49];
                            // Both fields point to one array, so slots filled in later steps are
                            // visible to Sprite without being copied.
                            Sprite.sheets = sprites;
                            nextStage = 0;
                            persistState(false);
                            break;
                        case 5:
                            nextStage++;
                            break;
                        case 6:
                            nextStage++;
                            // The sound bundle must be cleared before "/d1" is loaded, and
                            // System.gc() runs in between to free it.
                            loadResources("/snd", true);
                            byte[] soundData = null;
                            for (int s = 0; s < 10; s++) {
                                soundData = readResource(s);
                                frameData[s] = soundData;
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
                            companionSprite = sprites[43];
                            companionSprite.parse(readResource(1), 0);
                            activeSheet.loadPalette(0, 0, -1, -1);
                            activeSheet.loadPalette(1, 0, -1, -1);
                            companionSprite.loadPalette(0, 0, -1, -1);
                            companionSprite.loadPalette(1, 0, -1, -1);
                            activeSheet.releaseTempData();
                            companionSprite.releaseTempData();
                            break;
                        case 7:
                            nextStage++;
                            clearResources();
                            loadResources("/d2", true);
                            break;
                        case 8:
                            nextStage++;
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
                            // now < lastInputTime also ends the wait, so a clock that moved
                            // backwards can't hold the splash forever.
                            if (now < lastInputTime || now - lastInputTime > 3000L) {
                                nextStage = -1;
                                loadResources("/s", true);
                                byte[] data = readResource(0);
                                // Entry 0 holds the level table. Entry 1 is read, but its result
                                // is not kept.
                                readResource(1);
                                byte[] src = data;
                                // The count is two bytes, low byte first: bytes 3, 0 give 3
                                // levels. If the count is 0, levelData is left as it was.
                                int levelCount = (src[0] & 0xFF) | ((src[1] & 0xFF) << 8);
                                if (levelCount > 0) {
                                    levelData = new byte[levelCount][];
                                }
                                int offset = 2;
                                for (int n = 0; n < levelCount; n++) {
                                    // Each level's length is two bytes, high byte first (the
                                    // opposite order to the count): bytes 0x01, 0x02 give 258, and
                                    // that many bytes are copied after them. offset then moves
                                    // past both the length and the data.
                                    int len = ((src[offset++] & 0xFF) << 8) | (src[offset++] & 0xFF);
                                    levelData[n] = new byte[len];
                                    System.arraycopy(src, offset, levelData[n], 0, len);
                                    offset += len;
                                }
                                clearResources();
                                // The level table is read and the bundle cleared before the string
                                // is decoded, and only then does control move to state 101.
                                BitmapFont.charTable = decodeString(280);
                                goToState(101);
                            }
                            break;
                    }
                    break;
                case 1:
                    nextStage++;
                    switch (stepCounter) {
                        case 0:
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, 128, 160);
                            break;
                        case 1:
                            // Reads the MIDlet-Version property from the application descriptor in
                            // place of the "x.x.x" default.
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
                            for (int m = 0; m < keyCodeTable.length; m++) {
                                if (keyCodeTable[m] == 41 && !Dialog.isBonusAvailable()) {
                                    keyCodeTable[m] |= 0x20000;
                                }
                            }
                            break;
                        case 2:
                            // Spacing is half the first glyph height, with the byte read unsigned:
                            // a height of 12 gives 6.
                            companionSprite.letterSpacing = (companionSprite.glyphHeights[0] & 0xFF) >> 1;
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
                            loadIndex = 7;
                            break;
                        case 7:
                            // Builds one slot per frame from loadIndex 7 to 12, using bundle entry
                            // loadIndex - 7, and skips slots 9 and 10 (entries 2 and 3).
                            // Decrementing stepCounter repeats this step until loadIndex reaches
                            // 13; then the bundle is cleared and loadIndex is reset for step 8.
                            if (loadIndex < 13) {
                                if (loadIndex != 9 && loadIndex != 10) {
                                    sprites[loadIndex] = new BitmapFont();
                                    sprites[loadIndex].parse(readResource(loadIndex - 7), 0);
                                }
                                loadIndex++;
                                stepCounter--;
                            } else {
                                clearResources();
                                loadIndex = 7;
                            }
                            break;
                        case 8:
                            // Builds every palette of one loaded slot per frame, repeating like
                            // step 7; slots 9 and 10, and any null slot, are skipped.
                            if (loadIndex < 13) {
                                BitmapFont fnt = sprites[loadIndex];
                                if (loadIndex != 9 && loadIndex != 10 && fnt != null) {
                                    for (int k = 0; k < fnt.paletteCount; k++) {
                                        fnt.loadPalette(k, 0, -1, -1);
                                    }
                                    fnt.releaseTempData();
                                }
                                loadIndex++;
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
                            clearScreen(offscreenGraphics, 0);
                            sprites[44].drawChar(offscreenGraphics, 0, 64, 94, 0);
                            nextStage = -3;
                            break;
                        case 10:
                            nextStage = -3;
                            // The song starts here, so pendingSound is cleared to stop state 2
                            // from starting it again.
                            playSong(3, 1);
                            pendingSound = false;
                            break;
                        case 11:
                            nextStage = -2;
                            // Waits here until a frame has some input bit set, by holding
                            // stepCounter at this step.
                            if (gameFlags == 0) {
                                stepCounter--;
                            }
                            break;
                        case 12:
                        case 13:
                        case 14:
                            nextStage = -3;
                            clearScreen(offscreenGraphics, 0);
                            sprites[44].drawChar(offscreenGraphics, 0, 64, 94, 0);
                            break;
                        case 15:
                            nextStage = -3;
                            introDone = true;
                            // Marks that the intro just played the song, then switches to menu key
                            // codes and state 2.
                            setKeyCodes(keyCodeTable, 1);
                            goToState(2);
                            break;
                    }
                    break;
                case 2:
                    // Runs only on the first frame of state 2 with the menu key codes active. A
                    // song deferred through pendingSound starts here, unless the intro has just
                    // started it.
                    if (stepCounter == 1 && activeKeyCodes == keyCodeTable) {
                        if (!introDone && pendingSound) {
                            playSong(3, 1);
                            pendingSound = false;
                        }
                        introDone = false;
                    }
                    processInput();
                    break;
                case 4:
                    // activeIndex counts down to 0 and stays at -1 when unused; reaching 0 or
                    // having input bit 0x10000 set asks to leave play.
                    if (activeIndex >= 0) {
                        activeIndex--;
                    }
                    if ((gameFlags & 0x10000) != 0 || activeIndex == 0) {
                        boolean handled = false;
                        // Leaves for state 6 only when isIdleReady allows it; otherwise this frame
                        // goes on with normal play.
                        if (isIdleReady()) {
                            stopMusic();
                            initStage();
                            setKeyCodes(gameKeyCodes, 1);
                            goToState(6);
                            flashCountdown = 0;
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
                        bannerActor.tickEffect();
                        bannerTimer -= frameDelta;
                    }
                    if (overlayTimer2 > 0L) {
                        overlayTimer2 -= frameDelta;
                    }
                    if (fadeX != -1) {
                        // pulse speed drops with the player's distance from the fade point
                        int dx = (player.x - fadeX) >> 8;
                        int dy = (player.y - fadeY) >> 8;
                        int distSq = dx * dx + dy * dy;
                        int speed = 8;
                        if (distSq > 230400) {
                            speed = 4;
                        } else if (distSq != 0) {
                            speed = 8 - (distSq << 2) / 230400;
                        }
                        // Only the size of the rate changes here; its sign, and so the direction
                        // of the pulse, is kept.
                        if (fadeRate < 0) {
                            fadeRate = -speed << 16;
                        } else {
                            fadeRate = speed << 16;
                        }
                    }
                    // When the value passes either end it is clamped and fadeRate flips, so it
                    // moves back and forth between 0 and fadeMax.
                    fadeLimit += fadeRate;
                    if (fadeLimit >= fadeMax) {
                        fadeLimit = fadeMax;
                        fadeRate = -fadeRate;
                    }
                    if (fadeLimit <= 0) {
                        fadeLimit = 0;
                        fadeRate = -fadeRate;
                    }
                    // While a flash is counting down, sub-state logic and camera updates are
                    // skipped entirely; the frame where it ends sets dirtyFlags2 bits 0x6.
                    if (flashTimer > 0) {
                        if (--flashTimer <= 0) {
                            dirtyFlags2 |= 0x6;
                        }
                    } else {
                        switch (subState) {
                            case 0:
                                // A selection waiting to be entered takes priority; enterStage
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
                                    // lastCmd passes a new sub-state in once and is then left at
                                    // 0, so later passes through this check keep subState at 0.
                                    if (lastCmd != -1) {
                                        subState = lastCmd;
                                        lastCmd = 0;
                                    }
                                    if (targetEntity != null) {
                                        // A params[1] of -1 turns the limit off. Otherwise
                                        // targetTimer is divided by 1000 before the check, so a
                                        // params[1] of 30 calls resetGame after targetTimer
                                        // reaches 30000.
                                        if (targetEntity.params[1] != -1 && targetTimer / 1000L >= targetEntity.params[1]) {
                                            resetGame(0x2A);
                                        }
                                        targetTimer += frameDelta;
                                    }
                                    tickEffect();
                                    // key sequence that toggles the sprite cheat mode
                                    if ((gameFlags & animFrames2[animIndex]) != 0) {
                                        if (++animIndex == animFrames2.length) {
                                            Sprite.cheatMode = !Sprite.cheatMode;
                                            animIndex = 0;
                                        }
                                        animHold = 20;
                                    } else {
                                        animHold--;
                                        if (animHold <= 0) {
                                            animHold = 20;
                                            animIndex = 0;
                                        }
                                    }
                                }
                                break;
                            case 11:
                                // Counts frames in this sub-state: the music changes on frame 5,
                                // and from frame 7 any input moves to state 10.
                                if (++menuTop == 5) {
                                    stopMusic();
                                    playSong(1, 1);
                                }
                                if (menuTop > 6 && gameFlags != 0) {
                                    cheatEnabled = true;
                                    inventoryOpen = false;
                                    resetCounters();
                                    dialogLines = -1;
                                    goToState(10);
                                    // stepCounter is zeroed after goToState, so state 10 starts
                                    // from step 0 whatever goToState set; setting all bits of both
                                    // flag words forces a full redraw.
                                    stepCounter = 0;
                                    dirtyFlags2 = -1;
                                    redrawFlags = -1;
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
                                        int tx = 16384 - (camera.x + cameraFocus.x);
                                        int ty = 18688 - (camera.y + cameraFocus.y) + 3072;
                                        int bonus = 0;
                                        // The bonus applies only for this pairing of stage values,
                                        // and it is read from the linked sprite's params[5].
                                        if (cameraFocus.lastStage == 2 && player.linked != null
                                            && player.linked.lastStage == 12 && player.linked.params[0] == 2) {
                                            bonus = player.linked.params[5];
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
                                        int bx = -cameraFocus.x + 16384 - tx;
                                        if (cameraFocus == Sprite.mainActor) {
                                            int idx = ((Sprite) null).params[3];
                                            int[] bounds = new int[]{Sprite.zoneLeft[idx], Sprite.zoneTop[idx], Sprite.zoneRight[idx], Sprite.zoneBottom[idx]};
                                            if ((-bx < bounds[0] && bx >= camera.x) || (-bx + 0x8000 > bounds[2] && bx <= camera.x)) {
                                                if (-bx + 0x8000 >= bounds[2]) {
                                                    camera.x = 0x8000 - bounds[2];
                                                }
                                            } else {
                                                camera.x = bx;
                                            }
                                        } else if (targetEntity != null) {
                                            int[] bounds = targetEntity.getBounds();
                                            // The camera keeps its x if moving would show past the
                                            // target's left bound or right bound; -bx + 0x8000 is
                                            // the far edge of a view 0x8000 wide. When that edge
                                            // reaches bounds[2], x is pinned so the view ends at
                                            // that bound.
                                            if ((-bx < bounds[0] && bx >= camera.x) || (-bx + 0x8000 > bounds[2] && bx <= camera.x)) {
                                                if (-bx + 0x8000 >= bounds[2]) {
                                                    camera.x = 0x8000 - bounds[2];
                                                }
                                            } else {
                                                camera.x = bx;
                                            }
                                        } else if (camera.x > bx) {
                                            camera.x = bx;
                                        }
                                        camera.y = -cameraFocus.y + 18688 - ty + 3072;
                                    }
                                    break;
                            }
                            // shakeTimer only counts down here.
                            if (shakeTimer > 0) {
                                shakeTimer--;
                            }
                            // keep the camera inside the map
                            int minX = -((mapWidth * 12) - screenCenterX << 8);
                            int minY = -((mapHeight * 12) - midBarHeight << 8);
                            if (camera.x > 0) {
                                camera.x = 0;
                            }
                            if (camera.x < minX) {
                                camera.x = minX;
                            }
                            if (camera.y > 0) {
                                camera.y = 0;
                            }
                            if (camera.y < minY) {
                                camera.y = minY;
                            }
                        }
                    }
                    break;
                case 5:
                    // A two-item menu: bits 0x900 move forward and bits 0x404 move back, wrapping
                    // between 0 and 1. A confirm bit picks optionOne or optionTwo.
                    if ((gameFlags & 0x900) != 0) {
                        menuIndex++;
                        if (menuIndex > 1) {
                            menuIndex = 0;
                        }
                        dirtyFlags2 = -1;
                        redrawFlags = -1;
                    } else if ((gameFlags & 0x404) != 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 1;
                        }
                        dirtyFlags2 = -1;
                        redrawFlags = -1;
                    } else if ((gameFlags & 0x810000) != 0 || (gameFlags & 0x4020) != 0) {
                        chooseOption(menuIndex == 0 ? optionOne : optionTwo);
                    }
                    break;
                case 6:
                    processInput();
                    break;
                case 10:
                    updateEnding();
                    break;
                case 11:
                    updateIntro();
                    break;
                case 21:
                    // Input bits become a Dialog key code, and the first match in this order wins;
                    // with both 0x404 and 0x900 set, 21 is sent. A frame with no matching bit
                    // sends 0.
                    int opt = 0;
                    if ((gameFlags & 0x8000) != 0) {
                        opt = 26;
                    } else if ((gameFlags & 0x10000) != 0) {
                        opt = 25;
                    } else if ((gameFlags & 0x4020) != 0) {
                        opt = 25;
                    } else if ((gameFlags & 0x404) != 0) {
                        opt = 21;
                    } else if ((gameFlags & 0x900) != 0) {
                        opt = 32;
                    } else if ((gameFlags & 0x1010) != 0) {
                        opt = 23;
                    } else if ((gameFlags & 0x2040) != 0) {
                        opt = 24;
                    }
                    boolean done = Dialog.processKey(opt);
                    if (done) {
                        // If slot 45 was never loaded, the intro state is set up; otherwise the
                        // game starts at once.
                        if (sprites[45] == null) {
                            goToState(11);
                            initStage();
                        } else {
                            startGame();
                        }
                    }
                    break;
                case 23:
                    // In list modes 0 and 1, bits 0x1010 and 0x2040 move cycleIndex back or
                    // forward, wrapping within 0 to menuSize - 1.
                    if (listMode == 0 || listMode == 1) {
                        if ((gameFlags & 0x1010) != 0) {
                            dirtyFlags2 = -1;
                            redrawFlags = -1;
                            if (--cycleIndex < 0) {
                                cycleIndex = menuSize - 1;
                            }
                        }
                        if ((gameFlags & 0x2040) != 0) {
                            dirtyFlags2 = -1;
                            redrawFlags = -1;
                            if (++cycleIndex >= menuSize) {
                                cycleIndex = 0;
                            }
                        }
                    }
                    if ((gameFlags & 0x408000) != 0) {
                        dirtyFlags2 = -1;
                        redrawFlags = -1;
                        resetFlag = true;
                        startGame();
                    }
                    // List mode 0 marks the screen dirty on every frame, not only when the
                    // selection moves.
                    if (listMode == 0) {
                        dirtyFlags2 = -1;
                    }
                    break;
                case 24:
                    // The save with persistState(true) happens once, on the first frame, and only
                    // if fireHeld was set.
                    if (stepCounter == 1 && fireHeld) {
                        fireHeld = false;
                        persistState(true);
                    }
                    // After a 5-frame pause any input starts the game, and with no input it starts
                    // on frame 61; frame 5 forces a redraw.
                    if (stepCounter >= 5) {
                        if (stepCounter == 5) {
                            redrawFlags = -1;
                        }
                        if (gameFlags != 0 || stepCounter > 60) {
                            redrawFlags = -1;
                            startGame();
                        }
                    }
                    break;
                case 25:
                    // Either confirm mask ends the game and moves to state 10 in the same frame.
                    if ((gameFlags & 0x4020) != 0 || (gameFlags & 0x810000) != 0) {
                        finishGame();
                        goToState(10);
                    }
                    break;
                case 100:
                    // The screen redraws once on frame 30 and accepts input from then on. The
                    // first time the bonus is available, menuTop is reset to 0 instead, so the
                    // screen runs another 30-frame cycle before input can move on.
                    if (++menuTop == 30) {
                        redrawFlags = -1;
                    }
                    if (menuTop >= 30 && gameFlags != 0) {
                        if (!bonusUsed && Dialog.isBonusAvailable()) {
                            bonusUsed = true;
                            menuTop = 0;
                            redrawFlags = -1;
                        } else {
                            setKeyCodes(keyCodeTable, 1);
                            goToState(2);
                            pendingSound = true;
                            // Both paths set the menu key codes and state 2 first; chooseOption or
                            // the intro setup then runs after that.
                            if (Dialog.isBonusAvailable()) {
                                resetPlayer();
                                chooseOption(41);
                            } else {
                                initStage();
                                goToState(11);
                            }
                        }
                    }
                    break;
                case 101:
                    // This state calls startTransition with the same arguments on every frame it
                    // stays active, and it clears audioEnabled each time.
                    startTransition(27, 29, 28);
                    audioEnabled = false;
                    break;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
