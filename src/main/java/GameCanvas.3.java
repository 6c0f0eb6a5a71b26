/*
 * Runs a game's loading sequence, menus, confirmation prompts and in-game screens, with all state
 * held in static fields. Step routines such as loadPhase and tickScene each switch on phase and do
 * one piece of work per call. Resource packs are read into row 0 of packedOffsets and packedData,
 * and sprites are stored in the shared sprites table. Paint routines either build a frame on
 * backBuffer through screenGraphics and copy it to the screen, or draw straight onto the given
 * Graphics. Bits in redrawFlags and a nonzero frameCounter decide when a frame is rebuilt.
 * updateEvents checks the completion rule of activeEvent against kills and the state of the
 * tracked objects.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Zero-length array whose length becomes dataLength, the loop bound isSpriteEnabled uses when it
     * compares sprite slots against emptyBytes.
     */
    public static final byte[] emptyBytes = new byte[0];
    public static final int dataLength = emptyBytes.length;
    public static int centerX = 120;
    /**
     * Bit set read by the paint routines. Bit 0x40 triggers the full in-game redraw in paintFrame,
     * and assigning -65 (~0x40) clears only that bit. -1 sets every bit to force a repaint, and
     * paintSelection writes 0 once it has drawn.
     */
    public static int redrawFlags;
    /**
     * When nonzero, or when phase is 0, the menu branch of paintFrame rebuilds backBuffer, then
     * sets this back to 0.
     */
    public static int frameCounter;
    /**
     * Sized to 47 in loadPhase case 4 and shared with GameObject.spriteTable. Slot 8 supplies the
     * scroll arrows, 40 and 41 the text renderers, 42 the background, 45 is filled in tickScene
     * case 3, and 7 to 11 are filled in tickScene case 7.
     */
    public static Sprite sprites[] = null;
    public static Sprite textRenderer = null;
    public static Sprite secondFont;
    public static int counter;
    public static boolean wasPlaying;
    public static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    public static int lastState = -1;
    public static int frameDelta = 0;
    private static long startTime = -1L;
    /**
     * Created at 242x308 in loadPhase case 2. screenGraphics draws on it with a 240x300 clip, and
     * paint routines copy it to the screen with anchor 20 (TOP|LEFT).
     */
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int animTick;
    /**
     * Step number within the current screen; loadPhase and tickScene switch on it. paintFrame
     * turns -1 into 0, and the phase-- lines in tickScene step it back by one.
     */
    public static int phase;
    /**
     * Action codes compared by reference against activeCodes in tickMenu. tickScene case 1 sets
     * bit 0x20000 on every entry equal to 61 when no DialogBox is open, and case 15 passes the
     * array to applyCodes.
     */
    public static int[] mainMenu = {
        60, 1, 0x20002, 77, 61, 3, 59, 15, 4, 5, 
        60, 54
    };
    public static int pauseMenu[] = {
        60, 30, 40, 7, 15, 0, 5, 53, 54
    };
    public static int activeCodes[];
    /**
     * Highlighted option in the two-row prompt, kept in 0..1 by the wrap-around in
     * handleConfirmInput. paintSelection multiplies it by 16 to place the highlight band.
     */
    public static int cursorIndex;
    public static byte extraLines[];
    /**
     * paintFrame draws the scroll arrows only when visibleEntries is greater than this row count.
     */
    public static int maxVisibleRows;
    public static int visibleEntries;
    public static int selectableEntries;
    public static int highlightCount;
    public static int stackTop;
    public static boolean inGame;
    public static int animTick2;
    public static int selectedItem;
    public static int bonus2;
    /**
     * Read together with dirty in tickMenu: sound 22 plays only when finished is set and dirty is
     * clear, and the same call then clears both flags.
     */
    public static boolean finished;
    public static int cursor;
    /**
     * confirmYes and confirmNo hold the packed-text ids of the two prompt options. They are drawn on
     * rows 0 and 1 and passed to executeCommand on confirm, while cursor holds the id of the
     * prompt text itself.
     */
    public static int confirmYes;
    public static int confirmNo;
    public static Image splashImage;
    public static boolean dirty;
    /**
     * Running count of bytes consumed, increased by readByte and readFully.
     */
    private static int bytesRead;
    /**
     * Progress value for drawProgressBar. A negative value hides the bar, and -2 also makes
     * paintSplash blink text 69.
     */
    public static int loadingProgress;
    /**
     * Sprite slot cursor used by tickScene cases 6 to 8, which walk slots 7 through 11.
     */
    public static int loadIndex;
    public static int kills;
    public static GameObject actorList[];
    public static int numEntries;
    public static int activeGroupLength;
    public static int stepCounter;
    public static int gridY;
    /**
     * Set when the splash is drawn into backBuffer. The default case of loadPhase waits until more
     * than 3000 ms have passed since then, or the clock reads earlier than this value.
     */
    public static long loadStartMillis;
    public static GameObject activeEvent;
    public static GameObject bonusTarget;
    public static GameObject hudSprite;
    /**
     * Set to 3000 each time updateEvents completes an event without running a script.
     */
    public static long delayMillis;
    public static GameObject activeStage;
    public static GameObject cameraPos;
    public static int bgColor;
    public static int fadeTimer;
    public static int animIndex;
    public static int offsetY;
    public static int viewHeight;
    public static boolean abilityReady;
    public static GameObject enemyObjects[];
    public static GameObject bulletObjects[];
    public static GameObject itemObjects[];
    public static GameObject bossObject;
    public static GameObject coinObjects[];
    public static GameObject bossEntity;
    public static GameObject doorObject;
    public static GameObject exitObject;
    public static GameObject ambientObjects[];
    public static int ambientObjectCount;
    /**
     * 181 signed 16-bit entries decoded in loadPhase case 7.
     */
    public static short angleTable[];
    public static boolean soundEnabled;
    /**
     * Input bitmask tested by the menu, prompt and scene routines.
     */
    public static int keyState;
    /**
     * Row 0 of packedData and packedOffsets is filled by readResourceTable. Slot 0 of the offsets
     * row stays 0, and its last slot holds the total data length.
     */
    public static byte packedData[][];
    public static short packedOffsets[][];
    public static String currentResource;

    /**
     * Sprite 42 is painted at (120,150), the centre of the 240x300 screen. If that sprite is not
     * loaded yet, the area is filled with colour 0 instead.
     */
    private static void drawBackground()
    {
        screenGraphics.setClip(0, 0, 240, 300);
        if(sprites[42] != null)
        {
            sprites[42].setFrame(0);
            sprites[42].paint(screenGraphics, 0, 120, 150, 0);
        } else
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
        }
    }

    private static void tickMenu()
    {
        // Sound 22 plays only while the first phase shows the mainMenu menu. Clearing both
        // flags means it plays at most once until finished is set again.
        if(phase == 1 && activeCodes == mainMenu)
        {
            if(!dirty && finished)
                playSfx(22);
            dirty = false;
            finished = false;
        }
        handleMenuKeys();
    }

    private static void tickIdle()
    {
        handleMenuKeys();
    }

    /**
     * Has two modes. In game, the whole scene is drawn straight onto graphics, but only when bit
     * 0x40 of redrawFlags is set. Otherwise backBuffer is rebuilt when needed and then copied to
     * the screen. The cursor and any scroll arrows are drawn on top in both modes.
     */
    private static void paintFrame(Graphics graphics)
    {
        if(phase == -1)
        {
            phase = 0;
        }
        if(inGame)
        {
            graphics.setClip(0, 0, 240, 300);
            if((redrawFlags & 0x40) != 0)
            {
                // Map, layers, objects, view update, then overlay. The overlay and menu are
                // painted after the scene so they stay on top.
                drawMap(graphics);
                paintLayers(graphics);
                paintObjects(graphics);
                updateView();
                paintOverlay(graphics);
                // Clears only bit 0x40, so the scene is not redrawn until something sets that bit
                // again.
                redrawFlags &= -65;
                graphics.setClip(0, 0, 240, 300);
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 240, 0);
                graphics.fillRect(0, 300, 240, 0);
                int pad = 0;
                // Centres the 126-pixel menu band in the view. For example, offsetY 0 and
                // viewHeight 300 give y1 = 87, so the 31-pixel title band starts at 55 and the
                // title text sits at 71.
                int y1 = offsetY + (viewHeight - 126) / 2;
                drawBandLines(graphics, y1 - 32, 31, -3004672, -181746, 16777215);
                drawBandLines(graphics, y1, 126, -847151431, -843467302, 16777215);
                textRenderer.setFrame(0);
                textRenderer.drawPacked(getPackedBlob(55), 120, y1 - 16, 3);
                drawMenuItems(graphics);
                drawScreenContent(graphics);
            }
        } else
        {
            if(frameCounter != 0 || phase == 0)
            {
                drawBackground();
                drawMenuItems(screenGraphics);
                drawScreenContent(screenGraphics);
                frameCounter = 0;
            }
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        graphics.setClip(0, 0, 240, 300);
        drawCursor(graphics);
        // Scroll arrows when the list holds more rows than fit
        if(visibleEntries > maxVisibleRows)
        {
            // Example: 5 visible rows give listHeight 64 and, off-game, y1 = 173 - 32 - 16 = 125.
            // The up arrow is drawn at 138 and the down arrow at 208.
            int listHeight = (maxVisibleRows - 1) * 16;
            int y1 = 173 - listHeight / 2 - 16;
            if(inGame)
            {
                y1 = offsetY + viewHeight / 2 - listHeight / 2 - 16;
            }
            // Three ticks per arrow frame: the value from getCycleLength(2) is tripled, and
            // animTick modulo that, divided by 3, picks the frame.
            int cycle = sprites[8].getCycleLength(2) * 3;
            if(inGame)
            {
                // In game there is no backBuffer copy under the arrows, so small boxes are filled
                // behind them first.
                graphics.setColor(-847151431);
                graphics.fillRect(115, (y1 + 16) - 3 - 6, 10, 10);
                graphics.fillRect(115, y1 + 16 + listHeight + 3 + 10, 10, 8);
                sprites[8].paintPart(graphics, 4, (animTick % cycle) / 3, 120, (y1 + 16) - 3, 0);
                sprites[8].paintPart(graphics, 5, (animTick % cycle) / 3, 120, y1 + 16 + listHeight + 3 + 10, 0);
            } else
            {
                sprites[8].paintPart(graphics, 4, (animTick % cycle) / 3, 120, (y1 + 16) - 3, 0);
                sprites[8].paintPart(graphics, 5, (animTick % cycle) / 3, 120, y1 + 16 + listHeight + 3, 0);
            }
        }
    }

    /**
     * Opens the yes/no prompt: titleId goes to cursor, noId to confirmNo
     * (the row 1 option) and yesId to confirmYes (the row 0 option). The current screen is saved
     * with pushState before moving to screen 5, and every redraw flag is set.
     */
    private static void openConfirm(int titleId, int noId, int yesId)
    {
        confirmYes = yesId;
        confirmNo = noId;
        cursor = titleId;
        pushState();
        setScreen(5);
        redrawFlags = -1;
        frameCounter = -1;
    }

    /**
     * Draws the prompt and its two options, only while redrawFlags is nonzero, and then clears the
     * flags. With abilityReady set, the box overlays the existing backBuffer image centred at y
     * 95. Otherwise the screen is cleared first and the box is centred at y 75.
     */
    private static void paintSelection(Graphics graphics)
    {
        if(abilityReady)
        {
            if(redrawFlags != 0)
            {
                graphics.setClip(0, 0, 240, 300);
                graphics.drawImage(backBuffer, 0, 0, 0);
                Sprite.paintAll(graphics);
                graphics.setClip(0, 0, 240, 300);
                int lineSpacing = textRenderer.getLineSpacing();
                fillGradientArgb(graphics, 1, 95, 238, 92, -847151431, -843467302);
                byte textData[] = getPackedBlob(cursor);
                textRenderer.setFrame(0);
                // lineCount is reset to 1 before layoutText, and the value read after the call
                // feeds boxHeight.
                textRenderer.lineCount = 1;
                short lineOffsets[] = textRenderer.layoutText(textData, 240);
                // Example: lineOffsets[0] = 2, lineCount 1 and lineSpacing 15 give (2+2)*16 = 64,
                // so the box spans y 63 to 127.
                int boxHeight = (lineOffsets[0] + 2) * (textRenderer.lineCount + lineSpacing);
                fillGradientArgb(graphics, 1, 95 - (boxHeight >> 1), 238, boxHeight, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 95 - (boxHeight >> 1), 238, 95 - (boxHeight >> 1));
                graphics.drawLine(1, 95 + (boxHeight >> 1), 238, 95 + (boxHeight >> 1));
                textRenderer.drawText(textData, lineOffsets, 120, 95, 0, -1, 3);
                // Row i covers y 140+16i to 156+16i. The option texts are centred at 148 and 164,
                // inside rows 0 and 1.
                fillGradientArgb(graphics, 1, 140 + cursorIndex * 16, 238, 16, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 140 + cursorIndex * 16, 238, 140 + cursorIndex * 16);
                graphics.drawLine(1, 140 + (cursorIndex + 1) * 16, 238, 140 + (cursorIndex + 1) * 16);
                graphics.drawLine(0, 95 - (boxHeight >> 1), 0, 187);
                graphics.drawLine(239, 95 - (boxHeight >> 1), 239, 187);
                graphics.drawLine(0, 187, 239, 187);
                secondFont.drawPacked(getPackedBlob(confirmYes), 120, 148, 3);
                secondFont.drawPacked(getPackedBlob(confirmNo), 120, 164, 3);
                drawSoftKeys(graphics, 60, 54);
                redrawFlags = 0;
            }
        } else
        if(redrawFlags != 0)
        {
            Sprite.paintAll(graphics);
            graphics.setClip(0, 0, 240, 300);
            int lineSpacing = textRenderer.getLineSpacing();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 300);
            byte textData[] = getPackedBlob(cursor);
            textRenderer.setFrame(0);
            textRenderer.lineCount = 1;
            short lineOffsets[] = textRenderer.layoutText(textData, 240);
            // Uses +3 instead of +2, so this layout gets one extra unit of height. Rows start at y
            // 150, with text at 158 and 174.
            int boxHeight = (lineOffsets[0] + 3) * (textRenderer.lineCount + lineSpacing);
            fillGradientArgb(graphics, 0, 75 - (boxHeight >> 1), 240, boxHeight, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 75 - (boxHeight >> 1), 240, 75 - (boxHeight >> 1));
            graphics.drawLine(0, 75 + (boxHeight >> 1), 240, 75 + (boxHeight >> 1));
            textRenderer.drawText(textData, lineOffsets, 120, 76, 0, -1, 3);
            fillGradientArgb(graphics, 0, 150 + cursorIndex * 16, 240, 16, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 150 + cursorIndex * 16, 240, 150 + cursorIndex * 16);
            graphics.drawLine(0, 150 + (cursorIndex + 1) * 16, 240, 150 + (cursorIndex + 1) * 16);
            secondFont.drawPacked(getPackedBlob(confirmYes), 120, 158, 3);
            secondFont.drawPacked(getPackedBlob(confirmNo), 120, 174, 3);
            drawSoftKeys(graphics, 60, 54);
            redrawFlags = 0;
        }
    }

    /**
     * Moves between the two prompt options and wraps at both ends. Mask 0x900 steps forward and
     * 0x404 steps back, each with sound 13. Either confirm mask plays sound 3 and runs the option
     * under the cursor.
     */
    private static void handleConfirmInput()
    {
        if((keyState & 0x900) != 0)
        {
            playSfx(13);
            cursorIndex++;
            if(cursorIndex > 1)
            {
                cursorIndex = 0;
            }
            redrawFlags = -1;
            frameCounter = -1;
        } else
        if((keyState & 0x404) != 0)
        {
            playSfx(13);
            cursorIndex--;
            if(cursorIndex < 0)
            {
                cursorIndex = 1;
            }
            redrawFlags = -1;
            frameCounter = -1;
        } else
        if((keyState & 0x810000) != 0 || (keyState & 0x4020) != 0)
        {
            playSfx(3);
            executeCommand(cursorIndex == 0 ? confirmYes : confirmNo);
        }
    }

    // One loading step per call, selected by phase
    private static void loadPhase()
    {
        switch(phase)
        {


        // Last step: waits out the splash timer, then loads resource "/s", builds the shared glyph
        // lookup and switches to screen 101. Until then, each call leaves everything unchanged.
        default:
            long now;
            // The now < loadStartMillis test ends the wait if the system clock has moved
            // backwards.
            if((now = System.currentTimeMillis()) < loadStartMillis || now - loadStartMillis > 3000L)
            {
                loadingProgress = -1;
                loadResource("/s");
                resetResources();
                // Both text renderers share the same lookup array.
                textRenderer.charMap = buildLookup();
                secondFont.charMap = textRenderer.charMap;
                setScreen(101);
            }
            break;

        case 0:
            Sprite.reset();
            break;

        case 4:
            sprites = new Sprite[47];
            // GameObject reads sprites through this same array reference, so later slot
            // assignments are visible to it.
            GameObject.spriteTable = sprites;
            // Starts the progress count used by paintLoading. Cases 5 to 8 raise it to 1 through
            // 4, which against a maximum of 4 fills the bar.
            loadingProgress = 0;
            syncRecords(false);
            break;

        case 5:
            loadingProgress++;
            loadPack("/d12", false);
            resetResources();
            break;

        case 6:
            loadingProgress++;
            loadPack("/d1", true);
            sprites[40] = new Sprite();
            textRenderer = sprites[40];
            // Slots 40 and 41 are fixed as the two text renderers, loaded from entries 0 and 1 of
            // the pack just loaded.
            textRenderer.load(getResourceData(0), 0);
            sprites[41] = new Sprite();
            secondFont = sprites[41];
            secondFont.load(getResourceData(1), 0);
            break;

        case 7:
            loadingProgress++;
            angleTable = new short[181];
            int idx = 0;
            // Read before resetResources and the next loadPack are called. 181 entries consume 362
            // bytes; for example, bytes 0x34 and 0x12 give 0x1234.
            byte angleData[] = getResourceData(5);
            // Little-endian 16-bit entries
            for(int i = 0; i < 181; i++)
            {
                angleTable[i] = (short)((angleData[idx++] & 0xff) + ((angleData[idx++] & 0xff) << 8));
            }

            resetResources();
            loadPack("/d2", true);
            break;

        case 8:
            loadingProgress++;
            sprites[42] = new Sprite();
            sprites[42].load(getResourceData(0), 0);
            // setBounds is applied to frame 0 of the background only when isSpriteEnabled(42) returns
            // true.
            if(isSpriteEnabled(42))
            {
                sprites[42].setBounds(0, 0, -1, -1);
            }
            resetResources();
            break;

        case 1:
            try
            {
                splashImage = Image.createImage("/g");
            }
            catch(Exception e)
            {
            }
            break;

        case 2:
            try
            {
                backBuffer = Image.createImage(242, 308);
                screenGraphics = backBuffer.getGraphics();
                screenGraphics.setClip(0, 0, 240, 300);
            }
            catch(Exception e)
            {
            }
            break;

        case 3:
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 240, 300);
            screenGraphics.drawImage(splashImage, 120, 150, 3);
            // The splash is dropped once it is drawn into backBuffer, and collectGarbage follows
            // so its memory can be reclaimed.
            splashImage = null;
            collectGarbage();
            loadStartMillis = System.currentTimeMillis();
            break;
        }
    }

    // Maps each byte value to its index in the glyph table, -1 where absent
    private static byte[] buildLookup()
    {
        byte newVal = (byte) -1;
        byte lookup[] = new byte[256];
        byte glyphs[];
        int len = (glyphs = getPackedBlob(436)).length;
        for(int i = 0; i < 256; i++)
        {
            lookup[i] = newVal;
        }

        for(int j = 0; j < len; j++)
        {
            lookup[glyphs[j] & 0xff] = (byte) j;
        }

        return lookup;
    }

    /**
     * Clears the current resources, records the name, and reads the table from the stream. Any
     * exception, including a missing resource that yields no stream, makes it return false. The
     * caller in loadPhase ignores the result.
     */
    private static boolean loadResource(String resourceName)
    {
        resetResources();
        currentResource = resourceName;
        try
        {
            collectGarbage();
            InputStream s = "a".getClass().getResourceAsStream(resourceName);
            collectGarbage();
            readResourceTable(s);
            s.close();
            collectGarbage();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads the pack format: a little-endian int count, then count little-endian ints of
     * cumulative end offsets, then the data bytes. Each offset is stored as a short. Example:
     * count 3 with offsets 10, 25, 40 gives {0,10,25,40} and 40 data bytes, and returns 40 + 16 =
     * 56, the size of header plus data. A read error ends the read silently.
     */
    private static int readResourceTable(InputStream stream)
    {
    	int count;
		count = 0;
        try
        {
            count = readInt(stream);
            packedOffsets[0] = new short[count + 1];
            for(int j = 1; j < count + 1; j++)
                packedOffsets[0][j] = (short)readInt(stream);

            packedData[0] = new byte[packedOffsets[0][count]];
            readFully(stream, packedData[0], 0, packedData[0].length);
        }
        catch(Exception e)
        {
        }
        return packedData[0].length + ((count + 1) << 2);
    }

    private static int readInt(InputStream stream) throws Exception
    {
        // Java evaluates the operands left to right, so the first byte read is the lowest. Bytes
        // 1,0,0,0 give 1.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8 | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    private static int readByte(InputStream stream) throws Exception
    {
        int read;
		// Only bytes actually read are counted; the end-of-stream value -1 is returned as it is.
		if((read = stream.read()) >= 0)
        {
            bytesRead++;
        }
        return read;
    }

    /**
     * Keeps calling read until length bytes are requested in total. It always adds length to
     * bytesRead and returns length, whatever was actually read.
     */
    private static int readFully(InputStream stream, byte[] buf, int offset, int length)
    {
        int pos = offset;
        int remaining = length;
        try
        {
            while(remaining > 0)
            {
                int read;
				remaining -= (read = stream.read(buf, pos, remaining));
                pos += read;
            }
        }
        catch(Exception e)
        {
        }
        bytesRead += length;
        return length;
    }

    private static void paintLoading(Graphics graphics)
    {
        // Up to phase 2 the back buffer may not exist yet, so the splash is drawn straight to the
        // screen. After that the progress bar is drawn into backBuffer and copied.
        if(phase <= 2)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 300);
            if(splashImage != null)
            {
                graphics.drawImage(splashImage, 120, 150, 3);
            }
        } else
        {
            drawProgressBar(screenGraphics, 280, loadingProgress, 4);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Advances loadingProgress once per call before the phase step, so each step moves the progress bar
     * by one. Steps that set loadingProgress to -3 or -2 hide the bar for the frames they show.
     */
    private static void tickScene()
    {
        loadingProgress++;
        switch(phase)
        {
            case 0:
                Sprite.reset();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 300);
            break;

            case 1:
                version = ((MIDlet) GloftCHUK.getMidlet()).getAppProperty(versionKey);
                DialogBox.init(GloftCHUK.getMidlet(), getInstance(), 240, 300);
                for(int i = 0; i < mainMenu.length; i++)
                {
                    // Only entries equal to 61 are changed. Entries that already carry 0x20000 no
                    // longer match 61, so repeating this loop has no further effect.
                    if(mainMenu[i] == 61 && !DialogBox.isOpen())
                    {
                        mainMenu[i] |= 0x20000;
                    }
                }

                loadSounds();
            break;

            case 5:
            break;

            case 12:
            case 13:
            case 14:
                // A negative value makes drawProgressBar return early, hiding the bar while this
                // screen shows.
                loadingProgress = -3;
                sprites[42].setFrame(0);
                sprites[42].paint(screenGraphics, 0, 120, 150, 0);
                textRenderer.setFrame(0);
                textRenderer.drawPackedOn(screenGraphics, getPackedBlob(75), 120, 284, 33);
            break;

            case 2:
                secondFont.init();
                secondFont.setBounds(0, 0, -1, -1);
                secondFont.setBounds(4, 0, -1, -1);
            break;

            case 6:
                resetResources();
                loadPack("/d4", true);
                // Prepares case 7, which loads sprite slots 7 to 11 from resource entries 0 to 4.
                loadIndex = 7;
            break;

            case 15:
                loadingProgress = -3;
                // dirty set here stops tickMenu from playing sound 22 on its first pass on the new
                // screen.
                dirty = true;
                applyCodes(mainMenu, 1);
                setScreen(2);
            break;

            case 8:
                GameObject.eventObject = new GameObject((byte) 1, new int[] { 0 }, 9, 0, 0, -1);
                // Releases slots 7 to 11 one per call, setting bounds on every frame of each
                // first. phase-- repeats the step until loadIndex reaches 12.
                if(loadIndex < 12)
                {
                    Sprite sprite;
                    if((sprite = sprites[loadIndex]) != null && isSpriteEnabled(loadIndex))
                    {
                        for(int i2 = 0; i2 < sprite.frameCount; i2++)
                        {
                            sprite.setBounds(i2, 0, -1, -1);
                        }

                        sprite.release();
                    }
                    loadIndex++;
                    phase--;
                }
                hudSprite = new GameObject((byte) 1, new int[] { 0 }, 10, 0, 0, -1);
            break;

            case 7:
                if(loadIndex < 12)
                {
                    sprites[loadIndex] = new Sprite();
                    // Slot loadIndex takes resource entry loadIndex-7, so slot 7 gets entry 0 and
                    // slot 11 gets entry 4. phase-- repeats this case once per slot.
                    sprites[loadIndex].load(getResourceData(loadIndex - 7), 0);
                    loadIndex++;
                    phase--;
                    break;
                }
                // After the last slot, the pack is freed and loadIndex goes back to 7 for case 8.
                resetResources();
                loadIndex = 7;
                break;

            case 4:
                loadPack("/d3", true);
            break;

            case 9:
                cameraPos = new GameObject();
                GameObject.cameraObject = cameraPos;
                sprites[42].setFrame(0);
                sprites[42].paint(screenGraphics, 1, 120, 150, 0);
                textRenderer.setFrame(0);
                textRenderer.drawPackedOn(screenGraphics, getPackedBlob(75), 120, 284, 33);
                loadingProgress = -3;
            break;

            case 10:
                loadingProgress = -3;
                playSfx(22);
            break;

            case 11:
                // Value -2 makes paintSplash blink text 69. The step is held while keyState is 0
                // or includes 0x100000; any other key lets it move on.
                loadingProgress = -2;
                if(keyState != 0 && (keyState & 0x100000) == 0)
                    break;
                phase--;
                break;

            case 3:
                loadPack("/a", true);
                sprites[45] = new Sprite();
                sprites[45].load(getResourceData(0), 0);
                resetResources();
            break;
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int value, int max)
    {
        // Values above max are drawn as full, and negative values draw nothing. Fill width is
        // 160*value/max: with max 21, value 2 gives 15 pixels and value 21 gives 160.
        if(value > max)
        {
            value = max;
        }
        if(value < 0)
        {
            return;
        }
        graphics.setColor(0xff000000);
        graphics.fillRect(39, y - 1, 162, 6);
        graphics.setColor(-3004672);
        graphics.drawRect(38, y - 2, 163, 7);
        int h;
		if((h = 160 * value / max) > 160)
        {
            h = 160;
        }
        graphics.setColor(-1);
        graphics.fillRect(40, y, h, 4);
    }

    private static void paintSplash(Graphics graphics)
    {
        if(phase < 0)
        {
            return;
        }
        // Fills with whatever colour is current on graphics before copying backBuffer over it.
        graphics.fillRect(0, 0, 240, 300);
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawProgressBar(graphics, 280, loadingProgress, 21);
        // Text 69 is visible for 5 of every 10 animTick ticks while the key-wait step is active.
        if(loadingProgress == -2 && animTick % 10 < 5)
        {
            textRenderer.setFrame(0);
            drawTextId(textRenderer, graphics, 69, 120, 160, 3);
        }
    }

    private static void paintBuffer(Graphics graphics)
    {
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static void openSoundPrompt()
    {
        // Sets cursor to 37, confirmYes (row 0) to 38 and confirmNo (row 1) to 39, then shows the
        // prompt screen.
        openConfirm(37, 39, 38);
        soundEnabled = false;
    }

    /**
     * Returns false when slot equals one of the first dataLength entries of emptyBytes, and true
     * otherwise.
     */
    private static boolean isSpriteEnabled(int slot)
    {
        if(dataLength < 0)
        {
            return false;
        }
        for(int i = 0; i < dataLength; i++)
        {
            if(slot == emptyBytes[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the completion rule of activeEvent, chosen by params[2], and does nothing when there
     * is no event. Kill-count types compare kills with params[3]. Object types wait until their
     * object is null, in state 0, or has flag 0x40000. Most completions clear activeEvent, set the
     * 3000 ms delay and start hud animation 36. Values of params[2] not handled below do nothing.
     */
    public static void updateEvents()
    {
        if(activeEvent != null)
        {
            if(activeEvent.params[2] == 0)
            {
                // Type 0 waits while any ambient object in state 102 with flag 0x1000 overlaps the
                // event's box, while hasBlockingSprite is true, or while any bullet in state 6 has
                // a nonzero params[0].
                for(int i = 0; i < ambientObjectCount; i++)
                {
                    GameObject item;
					if( (item = ambientObjects[i]) != null && item.state == 102 && (
                        item.flags & 0x1000) != 0 && GameObject.overlaps(activeEvent.getBox(), item.getBox()))
                    {
                        return;
                    }
                }

                if(hasBlockingSprite())
                {
                    return;
                }
                for(int i = 0; i < bulletObjects.length; i++)
                {
                    GameObject obj;
					if( (obj = bulletObjects[i]) != null &&
                        obj.state == 6 &&
                        obj.params[0] != 0)
                    {
                        return;
                    }
                }

                updatePlayerActions();
                // The script id is read before activeEvent is cleared. A value of -1 means no
                // script, and the standard delay and hud animation are used instead.
                int scriptId = activeEvent.params[5];
                activeEvent = null;
                if(scriptId != -1)
                {
                    runScriptById(scriptId);
                } else
                {
                    delayMillis = 3000L;
                    hudSprite.setAnim(36);
                }
            } else
            if(activeEvent.params[2] == 1)
            {
                // Type 1 only calls updatePlayerActions and resetEffects once the kill count is
                // reached; activeEvent is not cleared here.
                if(kills >= activeEvent.params[3])
                {
                    updatePlayerActions();
                    resetEffects();
                }
            } else
            if(activeEvent.params[2] == 2)
            {
                if(kills >= activeEvent.params[3])
                {
                    bonusTarget = null;
                    delayMillis = 3000L;
                    hudSprite.setAnim(36);
                    updatePlayerActions();
                    activeEvent = null;
                }
            } else
            if(activeEvent.params[2] == 3 || activeEvent.params[2] == 6)
            {
                if(kills >= activeEvent.params[3])
                {
                    // Types 3 and 6 return items in state 16 to state 0 and unlock them, then set
                    // activeStage to state 0.
                    for(int i = 0; i < itemObjects.length; i++)
                    {
                        GameObject obj;
						if( (obj = itemObjects[i]) != null &&
                            obj.state == 16)
                        {
                            obj.state = 0;
                            obj.locked = false;
                        }
                    }

                    updatePlayerActions();
                    activeEvent = null;
                    delayMillis = 3000L;
                    hudSprite.setAnim(36);
                    bonusTarget = null;
                    activeStage.setState(0);
                }
            } else
            if(activeEvent.params[2] == 5)
            {
                if(kills >= activeEvent.params[3])
                {
                    updatePlayerActions();
                    activeEvent = null;
                    delayMillis = 3000L;
                    hudSprite.setAnim(36);
                    bonusTarget = null;
                    activeStage.setState(0);
                    // Type 5 returns coins in state 23 to state 0 after completing.
                    for(int i = 0; i < coinObjects.length; i++)
                    {
                        GameObject obj;
						if( (obj = coinObjects[i]) != null &&
                            obj.state == 23)
                        {
                            obj.state = 0;
                        }
                    }

                }
            } else
            if(activeEvent.params[2] == 4)
            {
                // Type 4 completes at once, with no kill check, delay or hud animation.
                updatePlayerActions();
                bonusTarget = null;
                activeEvent = null;
            } else if(activeEvent.params[2] == 7)
            {
                if(bossEntity != null && bossEntity.state != 0 && (bossEntity.flags & 0x40000) == 0)
                {
                    return;
                }
                updatePlayerActions();
                activeEvent = null;
                delayMillis = 3000L;
                hudSprite.setAnim(36);
            } else if(activeEvent.params[2] == 8)
            {
                if(doorObject != null && doorObject.state != 0 && (doorObject.flags & 0x40000) == 0)
                {
                    return;
                }
                updatePlayerActions();
                int scriptId = activeEvent.params[5];
                activeEvent = null;
                // Type 8 returns enemies in state 3 to state 0, then runs its script or falls back
                // to the standard delay.
                for(int i = 0; i < enemyObjects.length; i++)
                {
                    GameObject obj;
					if( (obj = enemyObjects[i]) != null &&
                        obj.state == 3)
                    {
                        obj.state = 0;
                    }
                }

                if(scriptId != -1)
                {
                    runScriptById(scriptId);
                } else
                {
                    delayMillis = 3000L;
                    hudSprite.setAnim(36);
                }
            } else if(activeEvent.params[2] == 9)
            {
                if(bossObject != null && bossObject.state != 0 && (bossObject.flags & 0x40000) == 0)
                {
                    return;
                }
                updatePlayerActions();
                activeEvent = null;
                delayMillis = 3000L;
                hudSprite.setAnim(36);
            } else if(activeEvent.params[2] == 10)
            {
                if(exitObject != null && exitObject.state != 0 && (exitObject.flags & 0x40000) == 0)
                {
                    return;
                }
                updatePlayerActions();
                activeEvent = null;
                delayMillis = 3000L;
                hudSprite.setAnim(36);
            }
        }
    }



}
