/*
 * Holds the game's shared state in static fields and implements the screens around a stage. These
 * are a title screen drawn once into the back buffer, a paged text screen driven by keys, a
 * message box and banner, and a stage loader that works step by step. processLoadState performs
 * one load step per call, chosen by phase. It clears sprites, reads the level header and object
 * records to decide which sprite slots are needed, loads those slots table by table, applies
 * palettes, and finally waits for a key before entering the stage. changeStage, resetGame and
 * loadStage set levelIndex and the progress fields, then choose the next screen through setScreen.
 * All drawing assumes a 240 by 300 screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int dataLength = ((GameCanvas) null).emptyBytes.length;

    public static int centerX = 120;
    public static int redrawFlags;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static Sprite textRenderer;
    public static Sprite secondFont;
    public static int counter;
    public static String version = "x.x.x";
    public static GameCanvas instance;
    public static boolean paused = false;
    public static int lastState = -1;
    public static boolean frameReady;
    private static long savedTime = 0L;

    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;

    public static int animTick;

    public static int phase;

    public static int currentScreen;

    public static int[] pauseMenu = new int[]
    {
        60, 30, 40, 7, 15, 0, 5, 53, 54
    };

    public static int lastAction;

    public static byte[] extraLines;

    public static int stackTop;

    public static int animTick2;

    public static int selectedItem;

    public static int bonus2;
    public static int cursor;
    public static int confirmYes;

    public static int confirmNo;
    public static int loadingProgress;

    public static int itemCount;
    public static int bossTimer;

    public static byte[] stageData;
    public static GameObject[] actorList;
    public static int stepCounter;

    public static int pageNum;
    public static int itemCount2;
    public static int bonus;

    public static int labelY;

    public static GameObject activeEvent;
    public static GameObject bonusTarget;
    public static GameObject cameraFocus;

    public static byte cameraMode;

    public static int cameraOffsetX;
    public static int cameraOffsetY;

    public static int viewOffset;

    public static int boundsTop;

    public static int gridX;
    public static int gridY;

    public static int skillLevel;
    public static int languageOffset;

    public static int frameIndex;
    public static int gameMode;

    public static int unlockedLevels;
    public static int levelIndex;

    public static int stage;
    public static int borderColor;

    public static GameObject activeStage;
    public static int heroX;

    public static int fadeTimer;
    public static int animIndex;
    public static int accumY;

    public static int comboIndex;
    public static int animTimer;

    public static int fadeAccum;
    public static int cooldown;

    public static byte mode;
    public static byte shakeCountY;

    public static int moveX;
    public static int moveY;

    public static int offsetY;
    public static int viewHeight;

    public static int messageTextId;
    public static boolean pendingSave;
    public static int stepIndex;
    /**
     * Per-level lists of text ids: entry 0 is the heading drawn on every page, and entries from 1
     * onward are the pages that stepIndex walks through.
     */
    public static final int[][] stepLists;

    /**
     * Indexed by levelIndex in load step 1, where the matching entry is copied into frameIndex.
     */
    public static final int[] frameTable;

    /**
     * Per-level type, 0, 1 or 2. It chooses the base sprite slots enabled in load step 1, the
     * sound played in enterStage, and the background resource loaded in load step 4.
     */
    public static final int[] levelTypes;

    public static int animStep;

    /**
     * Stage ids that count as listed; a stage found at position i raises unlockedLevels to at least i
     * + 1 and can select title text 78 + i.
     */
    public static final int[] menuCommandMap;

    /**
     * Level type whose background was last loaded; load step 4 reloads the background when this
     * differs from the current type or slot 46 is empty.
     */
    public static int loadedStage;

    public static byte[] compressedLevel;

    public static int mapWidth;
    public static int mapHeight;
    public static boolean needRedraw;

    public static int cameraPx;
    public static int cameraPy;
    public static boolean needReload;
    public static boolean needSave;
    public static byte[] titleImage;
    public static byte[] subtitleData;

    public static long stageStartMs;

    public static int highlightIndex;
    /**
     * One flag per sprite slot 0 to 39. The loader sets these flags, and slots left false are
     * released and not loaded.
     */
    public static boolean[] stageEnabled;
    public static boolean restartFlag;
    public static boolean exitFlag;
    public static byte[] levelLocked;
    public static boolean inputLocked;
    public static byte savedLevel;
    /**
     * Entries equal to -1 are skipped in load step 12.
     */
    public static int[] hashSlots;

    public static int keyState;
    public static boolean bossActive;
    public static int money;

    public static short bonusTimer;
    public static short resultsStep;
    public static int stateTimer;
    public static int lineOffset;
    public static boolean doubleSpeed;
    public static int bottomY;

    /**
     * Repaints only when frameCounter is non-zero and then sets it to 0, so later frames just copy
     * backBuffer to g; setting frameCounter to -1, as updateMessageScreen does, forces one more repaint.
     */
    private static void drawMessageScreen(Graphics g)
    {
        if (frameCounter != 0) {
            frameCounter = 0;

            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);

            drawBandLines(screenGraphics, 115, 70, -847151431, -843467302, 16777215);

            byte[] content = getPackedBlob(messageTextId);

            // The first element of the returned spans is the line count, as the other wrapText
            // callers read it; 236 leaves a 2-pixel margin on each side of the 240-pixel width.
            short[] spans = textRenderer.wrapText(content, 236);

            textRenderer.setStyle(0);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(screenGraphics, getPackedBlob(messageTextId), spans, 120, 150, 0, -1, 3);

            // The prompt appears from phase 5, the same point from which updateMessageScreen starts
            // accepting keys.
            if (phase >= 5) {
                secondFont.setStyle(0);
                drawPacked(secondFont, screenGraphics, 69, 120, 160, 3);
            }
        }

        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Runs the message screen logic. At phase 1 a set pendingSave is used once through
     * applySetting(true), and before phase 5 nothing else happens. At phase 5 a repaint is forced
     * so the prompt shows, and from then on any key, or phase passing 60, forces a repaint and
     * pops the state.
     */
    private static void updateMessageScreen()
    {
        if ((phase == 1) && pendingSave) {
            pendingSave = false;

            applySetting(true);
        }

        if (phase < 5) return;

        if (phase == 5) {
            frameCounter = -1;
        }

        if ((keyState != 0) || (phase > 60)) {
            frameCounter = -1;

            popState();
        }
    }

    private static void drawMessageBox(Graphics g)
    {
        // Property 1 of bonusTarget holds the text id; a negative value means there is nothing to
        // show.
        if (bonusTarget.properties[1] < 0) return;

        byte[] messageBytes = getPackedBlob(bonusTarget.properties[1]);

        // Wrap width is 120 * 3 / 2 - 10 = 170 pixels, inside the 190-pixel box.
        short[] spans = secondFont.wrapText(messageBytes, 120 * 3 / 2 - 10);

        int gap = 6;
        int lineCount = spans[0];

        // at least two lines of box height
        if (lineCount < 2) lineCount = 2;

        // Each line takes its line height plus a 6-pixel gap; with a line height of 14 the
        // two-line minimum gives a 40-pixel box.
        int boxHeight = lineCount * (secondFont.getLineHeight() + gap);

        secondFont.lineSpacing = 3;

        secondFont.setStyle(4);

        g.setColor(16777215);
        g.fillRoundRect(35, 45, 190, boxHeight, 20, 20);
        g.setColor(16711680);
        g.drawRoundRect(35, 45, 190, boxHeight, 20, 20);
        // The sprite frame sits on the box's left edge at x 35, centred on the box's height.
        sprites[10].drawFrame(g, 75, 35, 45 + boxHeight / 2, 0);

        // x 130 is the horizontal centre of the box, 35 + 190 / 2.
        secondFont.drawWrappedOnTarget(messageBytes, spans, 130, 45 + boxHeight / 2 - 2, 0, -1, 3);

        // This runs on every drawn frame, so the main object's action is set to 1 for as long as
        // the box is visible.
        GameObject.mainObject.setAction(1);
    }

    /**
     * Fills a 50-pixel band from row 100 with the start colour, adds a sprite frame at the left,
     * centres the label at (140, 125) and finishes with one-pixel lines on rows 100 and 150.
     */
    private static void drawBanner(Graphics g, int labelIndex)
    {
        fillGradientRect(g, 0, 100, 240, 50, 16711680, 15967766);
        sprites[9].drawFrameOnTarget(5, 10, 142, 0);
        textRenderer.setStyle(0);
        textRenderer.drawText(getPackedBlob(labelIndex), 140, 125, 3);
        g.setColor(16777215);
        g.fillRect(0, 100, 240, 1);
        g.fillRect(0, 150, 240, 1);
    }

    // The blend step is fixed at 0, so the rectangle is filled with the start colour.
    private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor)
    {
        int startR = startColor >> 16;
        int startG = startColor >> 8 & 0xff;
        int startB = startColor & 0xff;
        int endR = endColor >> 16;
        int endG = endColor >> 8 & 0xff;
        int endB = endColor & 0xff;

        // Clips the band to the 300-pixel screen height: y 280 with height 50 becomes height 20.
        if (y + height > 300) {
            height = 300 - y;
        }

        // The same clip for the 240-pixel width.
        if (x + width > 240) {
            width = 240 - x;
        }

        int blend = 0;
        int maxBlend = 150;

        graphics.setColor(startR + (endR - startR) * blend / maxBlend, startG + (endG - startG) * blend / maxBlend, startB + (endB - startB) * blend / maxBlend);
        graphics.fillRect(x, y, width, height);
    }

    // The blend step is fixed at 0, so the rectangle is filled with the start colour.
    private static void fillGradientArgb(Graphics g, int x, int y, int w, int h, int startColor, int endColor)
    {
        int sA = startColor >> 24;
        int sR = startColor >> 16;
        int sG = startColor >> 8 & 0xff;
        int sB = startColor & 0xff;
        int eA = endColor >> 24;
        int eR = endColor >> 16;
        int eG = endColor >> 8 & 0xff;
        int eB = endColor & 0xff;

        if (y + h > 300) {
            h = 300 - y;
        }

        if (x + w > 240) {
            w = 240 - x;
        }

        int step = 0;

        int total = 120;

        // Addition binds tighter than shift, and shift tighter than OR, so each blended channel is
        // computed first and then shifted into its byte of the colour.
        g.setColor(sA + (eA - sA) * step / total << 24 | sR + (eR - sR) * step / total << 16
                | sG + (eG - sG) * step / total << 8 | sB + (eB - sB) * step / total);
        g.fillRect(x, y, w, h);
    }

    /**
     * The band covers rows y to y + height - 1, with one-pixel border lines just above and just
     * below it; for y 17 and height 20 the band fills rows 17 to 36 and the lines fall on rows 16
     * and 37.
     */
    private static void drawBandLines(Graphics g, int y, int height, int startColor, int endColor, int borderColor)
    {
        fillGradientArgb(g, 0, y, 240, height, startColor, endColor);
        g.setColor(borderColor);
        g.fillRect(0, y - 1, 240, 1);
        g.fillRect(0, y + height, 240, 1);
    }

    private static void enterStage()
    {
        setMode2(0);
        stopPlayback();

        // The stage's target check comes first; only when it fails does the level type pick the
        // sound, with type 2 giving 18, type 1 giving 20 and any other type giving 23.
        if ((activeStage.target != null) && (activeStage.target.typeId == 15) && (activeStage.target.actionId == 33)) {
            playSfx(24);
        } else if (levelTypes[levelIndex] == 2)
            playSfx(18);
        else if (levelTypes[levelIndex] == 1)
            playSfx(20);
        else {
            playSfx(23);
        }

        updateAll();

        // In game mode 110 the loop exits only once updateFrame has raised stepCounter to 22.
        if (gameMode == 110) {
            while (stepCounter < 22) {
                updateFrame();
            }
        } else {
            activateTriggers();
        }
    }

    private static void advanceStep()
    {
        // Either key mask moves forward one page.
        if (((keyState & 0x408000) != 0) || ((keyState & 0x4020) != 0)) {
            stepIndex += 1;
        }

        // The stage starts after the page index passes the last page. Keys in 0x810000 skip
        // straight to it from any page except the last; on the last page only the advance keys
        // leave. With four entries, stepping from page 3 to 4 enters the stage.
        if ((stepIndex > stepLists[levelIndex].length - 1) || (((keyState & 0x810000) != 0) && (stepIndex != stepLists[levelIndex].length - 1))) {
            enterStage();
        }
    }

    private static void drawPagedText(Graphics g)
    {
        // A list holding only its heading has no pages, so nothing is drawn.
        if (stepLists[levelIndex].length <= 1) return;
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);

        if (stepIndex == stepLists[levelIndex].length - 1) {
            // The last page shows soft key label 60 instead of 58.
            drawSoftKeys(g, 57, 60);
        } else {
            drawSoftKeys(g, 57, 58);
        }

        textRenderer.setStyle(0);

        drawBandLines(g, 17, 20, -3004672, -181746, 16777215);

        textRenderer.drawText(getPackedBlob(stepLists[levelIndex][0]), 120, 27, 3);

        byte[] content = getPackedBlob(stepLists[levelIndex][stepIndex]);

        short[] spans = textRenderer.wrapText(content, 230);

        textRenderer.lineSpacing = 5;
        int lines = spans[0];
        // Height is lines times line height plus spacing between lines: 3 lines at height 14 with
        // spacing 5 give 42 + 10 = 52.
        int textHeight = textRenderer.getLineHeight() * lines + textRenderer.lineSpacing * (lines - 1);
        // Centres the box vertically with a 10-pixel pad: a text height of 52 gives a top of (300
        // - 62) >> 1 = 119.
        int boxTop = 0 + (300 - textHeight - 10 >> 1);
        int boxHeight = textHeight + 10;
        drawBandLines(g, boxTop, boxHeight, -847151431, -843467302, 16777215);
        textRenderer.drawWrapped(g, getPackedBlob(stepLists[levelIndex][stepIndex]), spans, 120, 150, 0, -1, 3);
    }

    private static void loadHeaderData()
    {
        // Resources 9, 18 and 27 onward, offset by levelIndex, hold the header, the object records
        // and the script for each level.
        byte[] data = loadResource(9 + levelIndex);

        // Bytes are read as little-endian 16-bit values, since two shifts of 4 make a shift of 8;
        // bytes 0x2C and 0x01 give 300. The short cast makes values above 32767 negative.
        mapWidth = (short) ((data[0] & 0xFF) + ((data[1] & 0xFF) << 4 << 4));
        mapHeight = (short) ((data[2] & 0xFF) + ((data[3] & 0xFF) << 4 << 4));

        collectGarbage();


        compressedLevel = loadResource(18 + levelIndex);
        stageData = loadResource(27 + levelIndex);
    }

    /**
     * Clears the per-stage counters, runs the level script from stageData, then loads the level
     * and sends command 112. stageData must already hold the current level's script, which load
     * step 2 reads before step 14 calls this method.
     */
    private static void resetState()
    {
        animIndex = 0;
        accumY = 0;
        itemCount = 0;
        bossTimer = -1;
        animStep = 0;
        mode = 0;
        shakeCountY = 0;
        moveX = 0;
        moveY = 0;
        cooldown = 0;

        loadScript(stageData);

        resetInput(4);
        offsetY = 0;
        viewHeight = 300;
        activeEvent = null;
        bonusTarget = null;
        fadeAccum = 0;
        inputLocked = false;
        loadLevel(false, false, 0, true);

        runCommand(112, -1, -1);
    }

    public static void changeStage(int stageId, int tileX, int tileY, int facing)
    {
        stage = levelIndex;
        boolean listed = false;
        boolean found = false;
        highlightIndex = -1;


        // Only the first match counts. listed and found are always set together, and unlockedLevels
        // only increases: with unlockedLevels 1, a stage at position 2 raises it to 3 and sets
        // highlightIndex to 2, which drawStageInfo uses for its heading.
        for (int i = 0; i < menuCommandMap.length; i++) {
            if (menuCommandMap[i] == stageId) {
                listed = true;
                found = true;

                if (unlockedLevels < i + 1) {
                    unlockedLevels = i + 1;
                    highlightIndex = i;
                }
                break;
            }
        }

        // This check runs before a listed stage resets power, so bonusTimer reflects the power the
        // player finished with.
        if (GameObject.power == GameObject.basePower) {

            bonusTimer = 500;
        } else {

            bonusTimer = 0;
        }

        if (found) {

            GameObject.power = GameObject.basePower;

            GameObject.powerExp = 0;
            animTimer = GameObject.power;
        }

        applySetting(true);

        // Stage id 1000 clears the state stack and goes to screen 100 instead of loading a level;
        // levelIndex stays unchanged.
        if (stageId == 1000) {

            savedLevel = -1;

            clearStack();
            setScreen(100);
            exitFlag = false;
            redrawFlags = -1;
            frameCounter = -1;
            return;
        }
        levelIndex = stageId;
        // snap to the 22-pixel tile grid, stored in 8.8 fixed point
        cameraPx = tileX / 22 * 22 << 8;
        // For example, tileY 100 snaps to 88 and is stored as 22528.
        cameraPy = tileY / 22 * 22 << 8;

        activeStage.setState(0);
        activeStage.setFacing(facing);

        loadTitleImage();


        // Listed stages go to screen 25 with phase -1 and fresh intro timing fields; any other
        // stage goes straight to screen 10.
        if (listed) {
            phase = -1;
            bossActive = false;
            initStageProgress();

            setScreen(25);
            resultsStep = -1;
            stateTimer = 120;
            lineOffset = 0;
            doubleSpeed = false;
            bottomY = 120;
        } else {
            setScreen(10);
        }

        needSave = true;
        needReload = false;

        redrawFlags = -1;
    }

    /**
     * Starts a new game. Setting stage to -1 guarantees it differs from levelIndex at the end of
     * loading, and the loop relocks every level before the stats and screen are reset.
     */
    private static void resetGame()
    {
        stage = -1;
        levelIndex = 0;

        GameObject.power = GameObject.basePower;

        GameObject.powerExp = 0;
        GameObject.gold = 0;
        GameObject.score = 0;
        animTimer = GameObject.power;
        money = 0;

        for (int i = 0; i < levelLocked.length; i++) {
            levelLocked[i] = 0;
        }
        needSave = true;
        needReload = false;

        resetStats();
        beginLoading();
    }

    /**
     * Shared tail of resetGame and loadStage. It points the camera at activeStage with no offset,
     * picks a new title text, switches to screen 10 and forces a full redraw.
     */
    private static void beginLoading()
    {
        redrawFlags = -1;
        frameCounter = -1;

        cameraFocus = activeStage;
        cameraMode = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        fadeTimer = 0;
        loadTitleImage();
        highlightIndex = -1;
        setScreen(10);

        needRedraw = false;
        mode = 0;
        shakeCountY = 0;
        moveX = 0;
        moveY = 0;
        cooldown = 0;
    }

    public static void setMode(int mode)
    {
        // The byte cast wraps values outside -128 to 127.
        GameCanvas.mode = (byte) mode;
    }

    public static void setSlot(int slot)
    {
        shakeCountY = (byte) slot;
    }

    private static void loadStage(int levelIndex)
    {
        // This loop ends only when popState has brought stackTop below 1, and then exactly one
        // state is pushed.
        while (stackTop >= 1) {
            popState();
        }

        pushState();

        stage = -1;
        GameCanvas.levelIndex = levelIndex;
        needSave = true;
        needReload = false;
        GameObject.power = GameObject.basePower;
        GameObject.powerExp = 0;
        animTimer = GameObject.power;

        beginLoading();
    }

    private static void loadTitleImage()
    {
        // Chooses a random title text id starting at 93; drawStageInfo shows it as the body text.
        titleImage = getPackedBlob(93 + randomInt(41));
    }

    private static void drawStageInfo(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, 240, 300);
        g.fillRect(0, 0, 240, 300);
        secondFont.setStyle(0);
        secondFont.lineSpacing = 3;

        int startY = 100;

        // With a highlighted stage, a heading built from text 91 and text 78 + highlightIndex
        // fills a band at the top, and the body moves down from y 100 to y 150.
        if (highlightIndex != -1) {
            byte[] title = concatBytes(getPackedBlob(91), getPackedBlob(78 + highlightIndex));

            textRenderer.setStyle(0);
            textRenderer.lineSpacing = 3;

            short[] titleSpans = textRenderer.wrapText(title, 232);
            drawBandLines(g, 5, 34, -3004672, -181746, 16777215);

            textRenderer.drawWrapped(g, title, titleSpans, 120, 10, 0, -1, 17);
            startY = 150;
        }

        short[] spans = secondFont.wrapText(titleImage, 232);
        // Body height is the line count times line height plus spacing, and it places the subtitle
        // just below the body's middle.
        int imgHeight = spans[0] * (secondFont.getLineHeight() + secondFont.lineSpacing);

        secondFont.drawWrapped(g, titleImage, spans, 120, startY, 0, -1, 3);

        if (subtitleData != null) {
            short[] subSpans = secondFont.wrapText(subtitleData, 232);
            secondFont.drawWrapped(g, subtitleData, subSpans, 236, startY + imgHeight / 2 + 22, 0, -1, 24);
        }

        secondFont.setStyle(0);

        // animTick % 14 < 7 keeps style 0 for 7 ticks and style 1 for the next 7, so the prompt
        // blinks.
        if (phase == 14) {
            // blinking prompt
            secondFont.setStyle(animTick % 14 < 7 ? 0 : 1);
            secondFont.drawText(getPackedBlob(69), 120, 256, 3);
        } else {
            drawPacked(secondFont, g, 70, 120, 256, 3);
            // Otherwise a loading label is shown with a 12-step progress bar driven by phase.
            drawProgressBar(g, 278, phase, 12);
        }
    }

    private static void drawStageSelect(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, 240, 300);
        g.fillRect(0, 0, 240, 300);
        drawPacked(secondFont, g, 70, 120, 150, 3);
        drawProgressBar(g, 200, phase, 6);
    }

    /**
     * Performs one loading step for the current phase value and returns; phase 0 does nothing, and
     * step 15 holds until a key is pressed.
     */
    private static void processLoadState()
    {
        switch (phase) {
            case 0:
                return;
            // Releases the stage sprites, sets the base slots for the level type, and always
            // enables slots 7 to 11, 21, 22 and 25 along with slot 8.
            case 1:
                Sprite.clearShared();
                frameIndex = frameTable[levelIndex];
                stageStartMs = System.currentTimeMillis();
                stopPlayback();
                clearSprites();
                clearCaches();
                clearTiles();
                for (int i = 0; i < 40; i++) {
                    stageEnabled[i] = false;
                }
                stageEnabled[8] = true;

                if (levelTypes[levelIndex] == 1) {
                    stageEnabled[0] = true;
                    stageEnabled[1] = true;
                    stageEnabled[6] = true;
                }
                if (levelTypes[levelIndex] == 2) {
                    stageEnabled[4] = true;
                    stageEnabled[6] = true;
                }
                if (levelTypes[levelIndex] == 0) {
                    stageEnabled[6] = true;

                    stageEnabled[0] = true;
                    stageEnabled[1] = true;
                }
                stageEnabled[10] = true;
                stageEnabled[11] = true;
                stageEnabled[7] = true;
                stageEnabled[9] = true;
                stageEnabled[21] = true;
                stageEnabled[22] = true;
                stageEnabled[25] = true;
                collectGarbage();
                return;
            case 2:
                loadResourceTable("/d13", false);
                loadHeaderData();
                resetResources();
                collectGarbage();
                return;
            case 3:
                initSeenKeys();
                // params holds at most 22 values, so a record can have at most 26 fields; a field
                // count of 7 gives 3 parameters.
                int[] params = new int[22];
                // Each record: field count, object type, 6 skipped bytes, parameters,
                // then a count of 6-byte behaviour entries that are skipped.
                for (int i = 0; i < compressedLevel.length; ) {
                    int objType = compressedLevel[(i++)] & 0xFF;
                    short objIndex = (short) ((compressedLevel[(i++)] & 0xFF) + ((compressedLevel[(i++)] & 0xFF) << 8));
                    i += 6;

                    for (int j = 0; j < objType - 4; j++) {
                        params[j] = ((short) ((compressedLevel[(i++)] & 0xFF) + ((compressedLevel[(i++)] & 0xFF) << 8)));
                    }

                    int behaviorLen = (short) ((compressedLevel[(i++)] & 0xFF) + ((compressedLevel[(i++)] & 0xFF) << 8));

                    i += behaviorLen * 6;


                    // Each object type enables the sprite slot it uses: types 0 and 1 read the
                    // slot from params[1], most others from params[0], and types 22, 23, 26 and 27
                    // enable fixed slots.
                    switch (objIndex) {
                        case 1:
                            stageEnabled[params[1]] = true;
                            break;
                        case 10:
                            stageEnabled[params[0]] = true;
                            markSeen(params[0], params[3]);
                            break;
                        case 12:
                        case 21:
                        case 14:
                        case 28:
                        case 9:
                        case 15:
                        case 29:
                            stageEnabled[params[0]] = true;
                            break;

                        case 22:
                            stageEnabled[35] = true;
                            break;
                        case 23:
                            stageEnabled[36] = true;
                            break;
                        case 26:
                        case 27:
                            stageEnabled[39] = true;
                            break;

                        case 0:
                            stageEnabled[params[1]] = true;
                            break;
                        case 16:
                        case 17:
                            stageEnabled[params[0]] = true;
                            break;
                    }
                }


                // Slots still disabled are dropped here, so the later steps create only the
                // sprites this level needs.
                for (int cc = 0; cc < 40; cc++) {
                    if (!stageEnabled[cc])
                        sprites[cc] = null;
                }
                collectGarbage();
                return;
            case 4:
                // The background is reloaded only when the level type changed or slot 46 is empty,
                // and slot 46 is released again at the end of this step.
                if ((levelTypes[levelIndex] != loadedStage) || (sprites[46] == null)) {
                    loadResourceTable("/d10", true);
                    sprites[46] = new Sprite();
                    sprites[46].load(loadResource(levelTypes[levelIndex]), 0);
                    resetResources();
                }
                Sprite.setTarget(screenGraphics);
                screenGraphics.setClip(0, 0, 240 + 2, 300 + 8);
                // Moves the background so the map's bottom row meets the bottom of the 308-pixel
                // clip: mapHeight 20 gives 440 - 308 = 132, so moveSprite gets -132.
                moveSprite(0, -(mapHeight * 22 - (300 + 8)));
                // Drawing goes back to bufferGraphics once the background has been rendered
                // through screenGraphics.
                Sprite.setTarget(bufferGraphics);
                Sprite.clearShared();
                sprites[46] = null;
                collectGarbage();
                return;
            case 5:
                loadResourceTable("/d3", false);

                for (int i = 0; i < 7; i++) {
                    // Only enabled and empty slots are loaded, so slots that survived clearSprites
                    // keep their sprites.
                    if ((stageEnabled[(0 + i)]) && (sprites[(0 + i)] == null)) {
                        sprites[(0 + i)] = new Sprite();
                        sprites[(0 + i)].load(loadResource(i), 0);

                        for (int j = 0; j < sprites[(0 + i)].imageCount; j++) {
                            sprites[(0 + i)].prepareImage(j, 0, -1, -1);
                        }
                        // All of slots 0 to 6 except slots 2, 3 and 4 also share with 42 and 46.
                        if ((0 + i != 2) && (0 + i != 3) && (0 + i != 4)) {
                            sprites[(0 + i)].shareWith(42);
                            sprites[(0 + i)].shareWith(46);
                        }

                        sprites[(0 + i)].finishLoad();
                    }
                }
                resetResources();
                collectGarbage();
                return;
            case 6:
                // Steps 6 to 11 load the ranges 7 to 11, 12 to 21, 22 to 26, 27 to 33, 34 to 38
                // and 39, each from its own table, with i as the index within that table.
                loadResourceTable("/d4", false);

                for (int i = 0; i < 5; i++) {
                    if ((stageEnabled[(7 + i)]) && (sprites[(7 + i)] == null)) {
                        sprites[(7 + i)] = new Sprite();
                        sprites[(7 + i)].load(loadResource(i), 0);
                    }
                }
                resetResources();
                collectGarbage();
                return;
            case 7:
                loadResourceTable("/d5", false);

                for (int i = 0; i < 10; i++) {
                    if ((stageEnabled[(12 + i)]) && (sprites[(12 + i)] == null)) {
                        sprites[(12 + i)] = new Sprite();
                        sprites[(12 + i)].load(loadResource(i), 0);
                    }
                }
                resetResources();
                collectGarbage();
                return;
            case 8:
                loadResourceTable("/d6", false);


                for (int i = 0; i < 5; i++) {
                    if ((stageEnabled[(22 + i)]) && (sprites[(22 + i)] == null)) {
                        sprites[(22 + i)] = new Sprite();
                        sprites[(22 + i)].load(loadResource(i), 0);
                    }
                }
                resetResources();
                collectGarbage();
                return;
            case 9:
                loadResourceTable("/d7", false);

                for (int i = 0; i < 7; i++) {
                    if ((stageEnabled[(27 + i)]) && (sprites[(27 + i)] == null)) {
                        sprites[(27 + i)] = new Sprite();
                        sprites[(27 + i)].load(loadResource(i), 0);
                    }
                }
                resetResources();
                collectGarbage();
                return;
            case 10:
                loadResourceTable("/d8", false);

                for (int i = 0; i < 5; ) {
                    if ((stageEnabled[(34 + i)]) && (sprites[(34 + i)] == null)) {
                        sprites[(34 + i)] = new Sprite();
                        sprites[(34 + i)].load(loadResource(i), 0);
                    }
                    i++;
                }
                resetResources();
                collectGarbage();
                return;
            case 11:
                loadResourceTable("/d9", false);

                for (int i = 0; i < 1; ) {
                    if ((stageEnabled[(39 + i)]) && (sprites[(39 + i)] == null)) {
                        sprites[(39 + i)] = new Sprite();
                        sprites[(39 + i)].load(loadResource(i), 0);
                    }
                    i++;
                }
                resetResources();
                collectGarbage();
                return;
            case 12:
                for (int i = 0; i < stageEnabled.length; i++) {
                    if (!stageEnabled[i]) continue;


                    // high 16 bits: sprite index, low 16 bits: palette slot
                    for (int j = 0; j < hashSlots.length; j++) {
                        if ((hashSlots[j] != -1) && ((hashSlots[j] & 0xFFFF0000) >> 16 == i)) {
                            sprites[i].applyPalette(hashSlots[j] & 0xFFFF);
                        }
                    }
                }
                // Palettes are applied before this pass re-prepares images for reloadable slots 1
                // to 39, always skipping slot 9.
                for (int i = 1; i < 40; i++) {
                    if ((sprites[i] == null) || (sprites[i].images == null) || (!isReloadable(i))) continue;
                    if (i == 9) continue;
                    for (int j = 0; j < sprites[i].imageCount; j++) {
                        sprites[i].prepareImage(j, 0, -1, -1);
                    }
                    sprites[i].finishLoad();
                }

                collectGarbage();
                return;
            case 13:
                loadedStage = levelTypes[levelIndex];
                collectGarbage();
                return;
            case 14:

                // restartFlag is true when no reload was requested, and it picks the path taken in
                // step 15.
                restartFlag = !needReload;
                resetState();
                collectGarbage();
                return;
            case 15:
                System.currentTimeMillis();
                long waitTime = 0L;
                // stay on this step until a key other than 0x100000 is pressed
                if ((keyState == 0) || ((keyState & 0x100000) != 0)) {
                    // Moving phase back one step keeps the loader on this wait step if phase is
                    // advanced after each call.
                    phase -= 1;
                    return;
                }


                GameObject.hitCount = 0;
                resetInput(4);
                setScreen(4);

                if (levelIndex != stage) {
                    stage = levelIndex;
                }
                // A restart switches to mode 1; otherwise the stage is entered directly.
                if (restartFlag) {
                    setMode2(1);
                } else {
                    enterStage();
                }
                // Starts the paged text at its first page, after the heading.
                stepIndex = 1;
                collectGarbage();
                return;
        }
    }

    private static void collectGarbage()
    {
        // System.gc is only a request, so the runtime may delay or skip the collection.
        System.gc();
    }

    /**
     * Drops stage sprites so the next load starts almost empty. Slots 7 to 11 are kept across
     * stages, slot 46 is always released, and slot 42 is released only when it is reloadable.
     */
    private static void clearSprites()
    {
        Sprite.clearShared();
        for (int i = 0; i < 40; i++) {
            if ((i >= 7) && (i < 12)) continue;
            sprites[i] = null;
        }
        sprites[46] = null;
        if (isReloadable(42)) {
            sprites[42] = null;
        }
        collectGarbage();
    }

}
