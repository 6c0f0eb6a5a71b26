/*
 * Draws every screen of the program onto a 128x160 MIDP Canvas, picking what to show from the
 * state number in gameState and, for state 4, the sub-mode in menuChoice. paint acts only when its
 * gate flag is set and clears it, so each request yields at most one frame, and it exposes the
 * live Graphics through screenGraphics only for the duration of that call. Several screens are
 * composed once into an off-screen image when a redraw flag is raised and are then copied to the
 * display on later calls, while play and dialog screens draw straight to the display. Text goes
 * through two BitmapFont sheets, with strings fetched by number through decodeString. The Dialog
 * screen takes all its geometry, images and content from Dialog's static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields shared with the rest of the program, so the instance only
 * supplies the Canvas surface that paint draws on.
 */
public final class FontStyle extends Canvas implements Runnable
{
    /**
     * Ten byte arrays whose inner arrays start null and have to be assigned before use.
     */
    private static byte frameData[][] = new byte[10][];
    static int dirtyFlags2;
    // Non-zero when the off-screen buffer has to be redrawn.
    private static int redrawPending;
    static BitmapFont sprites[];
    private static BitmapFont activeSheet;
    public static BitmapFont companionSprite;
    private static int scrollOffset;
    private static boolean paused2;
    /**
     * Static handle to the single Canvas instance.
     */
    private static FontStyle instance;
    private static boolean initialized = false;
    private static int activeIndex = -1;
    private static boolean active = false;
    private static boolean ready = false;
    /**
     * Gate for paint: the method returns at once unless this is true and resets it to false on
     * entry, so each frame has to be requested again by setting it.
     */
    private static boolean paused3;
    private static long frameStart;
    static int frameDelta = 0;
    private static long elapsed = 0L;
    private static boolean active2;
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
    private static int animTick;
    /**
     * Shared step counter that several states read: state 0 uses it to choose a branch, states 2
     * and 6 use 0 to force a full redraw, state 10 tests it against 14 and state 24 against 5.
     */
    private static int stepCounter;
    /**
     * Selects the outer branch of paint; values with no case draw nothing.
     */
    private static int gameState;
    private static int keyCodeTable[] = {
        40, 1, 0x20002, 50, 41, 3, 9, 4, 5, 40, 
        35
    };
    private static int keyCodeList[] = {
        40, 51, 52, 53, 54, 55, 56, 34, 35
    };
    private static int menuYsA[] = {
        3, 6, 8, 34, 35
    };
    private static int gameKeyCodes[] = {
        40, 20, 30, 6, 9, 0, 5, 34, 35
    };
    private static int activeKeyCodes[];
    /**
     * Highlighted row on the two-option screen (state 5); row n covers y = 80 + 16n to 80 + 16(n +
     * 1).
     */
    private static int menuIndex;
    private static byte gameState2 = 0;
    private static int stageFlag;
    private static int scrollLimit;
    private static int frameCounter = 0;
    private static int pendingIds[] = new int[8];
    private static int pendingCounts[] = new int[8];
    private static int queueSize = -1;
    private static boolean soundOn;
    private static int lineCounter;
    private static boolean vibrate;
    private static int focusX;
    private static int lastKey;
    private static boolean assetsLoaded;
    /**
     * String number of the title shown in state 5, passed to decodeString.
     */
    private static int pendingWave;
    /**
     * String numbers of the two option labels drawn in state 5.
     */
    private static int optionOne;
    private static int optionTwo;
    private static Image overlayImage;
    private static boolean introDone = false;
    private static int stageIndex = -1;
    private static int loadIndex;
    private static int prevStage = -1;
    private static int pendingSelect = -1;
    private static byte levelData[];
    private static int cursor;
    private static byte levelSizes[];
    private static byte code[];
    static boolean dirtyFlags[];
    private static int slotIndices[];
    private static int lastPos[];
    private static int nextPos[];
    private static int endPos[];
    private static boolean busy;
    private static Sprite dialog;
    static Sprite targetEntity;
    static long targetTimer;
    static Sprite bannerActor;
    static long bannerTimer;
    static Sprite cameraFocus;
    /**
     * Sub-mode of state 4: 0 is the full play view, 11 a text screen, 110 and 111 banded views.
     */
    static int menuChoice;
    /**
     * Scroll amount for state 100: its message is drawn at y = 150 - menuTop, and the prompt
     * appears once this reaches 80.
     */
    private static int menuTop;
    private static Sprite player;
    private static Sprite camera;
    private static int bgColor;
    private static int flashTimer;
    private static boolean resetFlag;
    /**
     * Height of the band filled with bgColor across the top of the banded views (110 and 111); the
     * visible middle band is midBarHeight tall below it.
     */
    static int hudSpacing;
    static int midBarHeight;
    private static int comboTimer;
    static final int ammoCapacities[];
    /**
     * Number of frames the state-4 notice stays on screen; each paint of menuChoice 0 decrements
     * it.
     */
    public static int flashCountdown;
    private static String dialogText;
    /**
     * Index of the heading suffix for state 10; -1 means there is no heading and the body text
     * moves up to y 53.
     */
    private static int dialogLines;
    /**
     * String number drawn on the menuChoice 11 screen.
     */
    private static int loadState;
    private static boolean bonusUsed;
    /**
     * Time in milliseconds, shown as m:ss in state 25.
     */
    private static int elapsedMs;
    /**
     * Running total that every paint of state 25 increases by bonus*10 + combo*50.
     */
    private static int bonusPoints;
    /**
     * Weighted by 10 in state 25; combo is weighted by 50.
     */
    static short bonus;
    static short combo;
    /**
     * Used by state 25 as a running y cursor, restarting at 40 on every paint.
     */
    private static int clockTick;

    /**
     * synchronized, so paint cannot overlap any other synchronized method of this instance that
     * touches the same static state.
     */
    public final synchronized void paint(Graphics g)
    {
        if(!paused3)
            return;
        // Clearing the gate before drawing means a frame that throws is not repeated until someone
        // requests another paint.
        paused3 = false;
        screenGraphics = g;
        try
        {
            switch(gameState)
            {
            // Splash state: once stepCounter passes 2 the header goes into the buffer and the
            // buffer is shown; before that the screen is white with the optional overlay centred
            // (anchor 3 is HCENTER|VCENTER).
            case 0: // '\0'
                if(stepCounter > 2)
                {
                    drawHeader(offscreenGraphics, 140, stageIndex, 4);
                    g.drawImage(offscreenImage, 0, 0, 20);
                } else
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    if(overlayImage != null)
                        g.drawImage(overlayImage, 64, 80, 3);
                }
                break;

            default:
                break;

            // Negative stepCounter leaves the previous screen untouched; otherwise the buffer is
            // shown with the header drawn on top directly.
            case 1: // '\001'
                if(stepCounter >= 0)
                {
                    g.fillRect(0, 0, 128, 160);
                    g.drawImage(offscreenImage, 0, 0, 20);
                    drawHeader(g, 140, stageIndex, 21);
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
                        companionSprite.selectPalette(0);
                        // This line draws into offscreenGraphics, not g, so it appears on screen
                        // on a later paint that copies the buffer.
                        companionSprite.drawString(offscreenGraphics, decodeString(48), 64, 148, 3);
                    }
                }
                break;

            case 2: // '\002'
            case 6: // '\006'
                // Turning the initial -1 into 0 makes the stepCounter == 0 test below true on this
                // first paint, so the cached buffer is built before it is copied.
                if(stepCounter == -1)
                    stepCounter = 0;
                // When soundOn is true the backdrop and bottom bar are redrawn directly every
                // frame; otherwise they are drawn into the buffer only on a pending redraw or at
                // step 0, and copied on every paint.
                if(soundOn)
                {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawBackdrop(g);
                    drawBottomBar(g);
                } else
                {
                    if(redrawPending != 0 || stepCounter == 0)
                    {
                        offscreenGraphics.setClip(0, 0, 128, 160);
                        clearScreen(offscreenGraphics, 0);
                        // Sprite sheet 44 tile 0 is drawn at 64,94 before the backdrop, so the
                        // backdrop paints over it.
                        sprites[44].drawTile(offscreenGraphics, 0, 64, 94, 0);
                        drawBackdrop(offscreenGraphics);
                        drawBottomBar(offscreenGraphics);
                        redrawPending = 0;
                    }
                    g.drawImage(offscreenImage, 0, 0, 20);
                }
                // The clip is reset to the full screen so the top bar is drawn over either path at
                // full size.
                g.setClip(0, 0, 128, 160);
                drawTopBar(g);
                break;

            case 4: // '\004'
                // Resets the shared BitmapFont.renderMode before any state-4 drawing.
                BitmapFont.renderMode = 0;
                // A pending redraw also raises dirtyFlags2 and resetFlag, which code outside this
                // method reads.
                if(redrawPending != 0)
                    dirtyFlags2 = -1;
                if(redrawPending != 0)
                    resetFlag = true;
                switch(menuChoice)
                {
                default:
                    break;

                // Draw order matters: map, then sprites, slots, effects and HUD, each layer
                // covering the ones before it.
                case 0: // '\0'
                    renderMap(g);
                    renderSprites(g);
                    paintSlots(g);
                    renderEffects(g);
                    paintHud(g);
                    if(flashCountdown > 0)
                    {
                        flashCountdown--;
                        activeSheet.selectPalette(1);
                        String notice = decodeString(281);
                        short noticeLines[] = activeSheet.wrapText(notice, 118);
                        // Anchor 33 here is passed to BitmapFont, so its meaning is whatever
                        // drawLinesAt gives it.
                        activeSheet.drawLinesAt(notice, noticeLines, 64, 150, 0, -1, 33);
                    }
                    break;

                case 11: // '\013'
                {
                    paintHud(g);
                    active = false;
                    g.setClip(0, 0, 128, 160);
                    // On a pending redraw, the message for loadState is rendered into the buffer;
                    // the static BitmapFont.graphics is pointed at the buffer first because
                    // drawLinesAt takes no Graphics argument.
                    if(redrawPending != 0)
                    {
                        redrawPending = 0;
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
                    short promptLines[] = companionSprite.wrapText(prompt, 118);
                    int blink = animTick % 8;
                    companionSprite.selectPalette(0);
                    companionSprite.drawLinesAt(prompt, promptLines, 64, 100, 0, -1, 3);
                    break;
                }

                // Banded view: the map is drawn over the whole screen, then the top hudSpacing
                // rows and everything below hudSpacing + midBarHeight are filled with bgColor. For
                // example, with hudSpacing 20 and midBarHeight 120 the lower fill starts at 140
                // and is 20 tall; sprites are then clipped to rows 20 to 139.
                case 111: // 'o'
                    renderMap(g);
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, hudSpacing);
                    g.fillRect(0, hudSpacing + midBarHeight, 128, 160 - hudSpacing - midBarHeight);
                    g.setClip(0, hudSpacing, 128, midBarHeight);
                    renderSprites(g);
                    break;

                case 110: // 'n'
                    renderMap(g);
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, hudSpacing);
                    g.fillRect(0, hudSpacing + midBarHeight, 128, 160 - hudSpacing - midBarHeight);
                    g.setClip(0, hudSpacing, 128, midBarHeight);
                    renderSprites(g);
                    // The clip is widened again so the text at y 154 and the effects are not cut
                    // off by the middle band.
                    g.setClip(0, 0, 128, 160);
                    // The extra line appears only while busy is set and flashTimer has run out.
                    if(busy && flashTimer <= 0)
                    {
                        g.setClip(0, 0, 128, 160);
                        companionSprite.selectPalette(0);
                        companionSprite.drawString(g, decodeString(49), 64, 154, 17);
                    }
                    renderEffects(g);
                    break;
                }
                // Every menuChoice path ends with the redraw request consumed.
                redrawPending = 0;
                break;

            case 5: // '\005'
                // The two-option screen repaints only when dirtyFlags2 is non-zero and clears it
                // afterwards, so unchanged frames cost nothing.
                if(dirtyFlags2 != 0)
                {
                    BitmapFont.graphics = g;
                    g.setClip(0, 0, 128, 160);
                    int glyphHeight = activeSheet.getGlyphHeight();
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    String title = decodeString(pendingWave);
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
                    companionSprite.drawText(decodeString(optionOne), 64, 88, 3);
                    companionSprite.drawText(decodeString(optionTwo), 64, 104, 3);
                    drawTitle(g, 40, 35);
                    dirtyFlags2 = 0;
                }
                break;

            // Text screen: the heading joins string 66 with string 51 + dialogLines and pushes the
            // body down from y 53 to 80. At step 14 the blinking prompt replaces the label and
            // header.
            case 10: // '\n'
            {
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                companionSprite.selectPalette(0);
                companionSprite.letterSpacing = 3;
                int textY = 53;
                // dialogLines -1 skips the heading altogether.
                if(dialogLines != -1)
                {
                    String heading = decodeString(66) + decodeString(51 + dialogLines);
                    activeSheet.selectPalette(0);
                    activeSheet.letterSpacing = 3;
                    short headingLines[] = activeSheet.wrapText(heading, 120);
                    activeSheet.drawLines(g, heading, headingLines, 64, 10, 0, -1, 17);
                    textY = 80;
                }
                short textLines[] = companionSprite.wrapText(dialogText, 120);
                companionSprite.drawLines(g, dialogText, textLines, 64, textY, 0, -1, 3);
                companionSprite.selectPalette(0);
                if(stepCounter == 14)
                {
                    String prompt = decodeString(43);
                    short promptLines[] = companionSprite.wrapText(prompt, 118);
                    int blink = animTick % 14;
                    companionSprite.selectPalette(0);
                    companionSprite.drawLinesAt(prompt, promptLines, 64, 136, 0, -1, 3);
                } else
                {
                    drawLabel(companionSprite, g, 44, 64, 136, 3);
                    drawHeader(g, 148, stepCounter, 12);
                }
                break;
            }

            // Plain screen with the label at 80 and a header at 106, driven by stepCounter.
            case 11: // '\013'
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                drawLabel(companionSprite, g, 44, 64, 80, 3);
                drawHeader(g, 106, stepCounter, 6);
                break;

            case 21: // '\025'
                // Nothing is drawn unless Dialog.visible is set.
                if(Dialog.visible)
                {
                    // When an overlay is present and Settings.keyCodes is 1, the dialog is
                    // dismissed and this frame draws nothing more.
                    if(Dialog.overlay != null && Settings.keyCodes == 1)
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
                    case 0: // '\0'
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

                    case 1: // '\001'
                    {
                        // needsLayout is raised before each call made with a null Graphics, and
                        // the lines after such calls read Dialog.padX and padY, so the calls have
                        // to stay ahead of those reads.
                        Dialog.needsLayout = true;
                        Dialog.drawIconText(Dialog.titleKey, null, 0, 0, 3);
                        int extraWidth = Dialog.measure(32, Dialog.labelWidth) / 2;
                        int extraHeight = Dialog.measure(32, Dialog.labelHeight) / 3;
                        Dialog.boxWidth = Dialog.padX + extraWidth;
                        Dialog.boxHeight = Dialog.padY + extraHeight;
                        // Keeps padY + boxHeight even by adding one. For example, padY 10 and
                        // boxHeight 15 become 10 + 16.
                        if((Dialog.padY + Dialog.boxHeight) % 2 != 0)
                            Dialog.boxHeight++;
                        Dialog.boxX = Dialog.centerX - Dialog.boxWidth / 2;
                        // Layouts 0, 1, 2 and 7 centre the box on topY, and 3, 6 and 8 on bottomY;
                        // any other layout keeps the boxY set before.
                        switch(Dialog.layout)
                        {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                        case 7: // '\007'
                            Dialog.boxY = Dialog.topY - Dialog.boxHeight / 2;
                            break;

                        case 3: // '\003'
                        case 6: // '\006'
                        case 8: // '\b'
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
                            Dialog.drawFlag = 1;
                            Dialog.drawIconText(Dialog.titleIcon, g, Dialog.centerX, listTop, 17);
                            // Row height is the larger of twice the spacing and the height of the
                            // first item image of the current group.
                            int rowHeight = Math.max(2 * Dialog.spacing, Dialog.itemImages[Dialog.group][Dialog.itemOrder[Dialog.group][0]].getHeight());
                            Dialog.needsLayout = true;
                            Dialog.drawIconText(Dialog.titleIcon, null, 0, 0, 0);
                            listTop += Dialog.padY;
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
                                // drawFlag is raised before the label of every row in group 2 and
                                // before the group's last item.
                                if(Dialog.group == 2 || item == Dialog.itemIds[Dialog.group].length - 1)
                                    Dialog.drawFlag = 1;
                                Dialog.drawIconText(Dialog.iconFor(Dialog.itemIds[Dialog.group][item]), g, labelX, rowY, 6);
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
                            Dialog.drawPic(g, Dialog.leftPic, Dialog.width - rightMargin, picY, 40);
                            Dialog.needsLayout = true;
                            Dialog.drawIconText(Dialog.altIcon, null, 0, 0, 0);
                            int textHeight = Dialog.padY;
                            // The gap is a third of the space left between the icon and the
                            // measured text, never less than 3; boxY is then moved below the text
                            // using that gap.
                            int gap = Math.abs(((Dialog.boxY - Dialog.icons[Dialog.layout].getHeight()) - textHeight) / 3);
                            if(gap < 3)
                                gap = 3;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.altIcon), g, Dialog.width - ((Dialog.decor[4].getWidth() + 8) << 1), Dialog.decor[4].getWidth() + 8, Dialog.icons[Dialog.layout].getHeight() + gap, 20);
                            Dialog.boxY = Dialog.icons[Dialog.layout].getHeight() + gap + Dialog.padY + Dialog.boxHeight / 2 + gap;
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
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.titleIcon), g, (Dialog.titleImage.getWidth() * 9) / 20, Dialog.centerX + 2, titleY, 3);
                            int titleBottom = titleY + Dialog.titleImage.getHeight() / 2;
                            if(hasSubtitle)
                            {
                                Dialog.drawFlag = 1;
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
                            // drawFlag is saved and restored so that forcing it to 1 for this text
                            // does not carry over to later draws.
                            int savedFlag = Dialog.drawFlag;
                            Dialog.drawFlag = 1;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.titleIcon), g, Dialog.icons[Dialog.layout].getWidth() / 2, Dialog.centerX, iconY, 3);
                            Dialog.drawFlag = savedFlag;
                        } else
                        if(Dialog.layout == 8)
                        {
                            // Layout 8 measures both labels first, then shares the height left
                            // after header, box, labels and icon into sixths, placing the header,
                            // label A, icon with its middle label, and label B down the screen.
                            int headerHeight = Dialog.header.getHeight();
                            int iconHeight = Dialog.icons[8].getHeight();
                            Dialog.needsLayout = true;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.labelA), g, Dialog.width - 50, Dialog.centerX, 0, 17);
                            int labelAHeight = Dialog.padY;
                            Dialog.needsLayout = true;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.labelB), g, Dialog.width - 50, Dialog.centerX, 0, 17);
                            int labelBHeight = Dialog.padY;
                            int free = Dialog.height - headerHeight - Dialog.boxHeight - labelAHeight - labelBHeight - iconHeight;
                            int gap = free / 6;
                            Dialog.drawPic(g, Dialog.header, Dialog.centerX, 0, 17);
                            int y = 0 + (headerHeight + gap);
                            Dialog.drawFlag = 0;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.labelA), g, (Dialog.width * 3) / 4, Dialog.centerX, y, 17);
                            y += labelAHeight + gap;
                            Dialog.drawPic(g, Dialog.icons[8], Dialog.centerX - 1, y, 17);
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.middleLabel), g, (Dialog.width * 3) / 4, Dialog.centerX, y + iconHeight / 2, 3);
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.labelB), g, (Dialog.width * 3) / 4, Dialog.centerX, y + (iconHeight + gap) - 2, 17);
                        } else
                        {
                            // Default layout: the icon sits a quarter of the spare height from the
                            // top, and the title is centred in the space below it. The text runs
                            // the full width only when alignRight is set; otherwise decorations 8
                            // and 9 are kept clear.
                            int iconHeight = Dialog.icons[Dialog.layout].getHeight();
                            int usedHeight = iconHeight + (Dialog.spacing << 1);
                            int gap = Math.max(0, Math.max(0, Dialog.height - usedHeight) / 4);
                            Dialog.drawPic(g, Dialog.icons[Dialog.layout], Dialog.centerX, gap, 17);
                            int textTop = gap + (iconHeight + gap);
                            int textWidth = Dialog.alignRight ? Dialog.width : Dialog.width - (Dialog.decor[9].getWidth() + Dialog.decor[8].getWidth());
                            int textSpace = Dialog.height - 2 - textTop;
                            Dialog.drawWrappedText(Dialog.iconFor(Dialog.titleIcon), g, textWidth, Dialog.centerX, textTop + textSpace / 2, 3);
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
                            // While leftArrow or rightArrow is set, decorations 4/0 or 6/2 replace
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
                            Dialog.drawFlag = 0;
                            g.fillRect(Dialog.boxX, Dialog.boxY, Dialog.boxWidth, Dialog.boxHeight + 1);
                            Dialog.drawIconText(Dialog.titleKey, g, Dialog.centerX, Dialog.boxY + (Dialog.boxHeight >> 1), 3);
                        }
                        break;
                    }

                    case 2: // '\002'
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

                    case 3: // '\003'
                        Dialog.drawPanel(g, 0, 0, Dialog.width, Dialog.height, 201756, 35031);
                        Dialog.drawIconText(Dialog.footerIcon, g, Dialog.centerX, Dialog.top, 33);
                        Dialog.drawFrame(g);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 23: // '\027'
                paintMenu(g);
                break;

            // The message and prompt are built into the buffer only on a pending redraw; every
            // paint copies the buffer. The prompt appears from step 5 on.
            case 24: // '\030'
                if(redrawPending != 0)
                {
                    redrawPending = 0;
                    offscreenGraphics.setClip(0, 0, 128, 160);
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, 128, 160);
                    short messageLines[] = activeSheet.wrapText(decodeString(comboTimer), 124);
                    activeSheet.selectPalette(0);
                    activeSheet.letterSpacing = 1;
                    activeSheet.drawLines(offscreenGraphics, decodeString(comboTimer), messageLines, 64, 80, 0, -1, 3);
                    if(stepCounter >= 5)
                    {
                        companionSprite.selectPalette(0);
                        drawLabel(companionSprite, offscreenGraphics, 43, 64, 135, 3);
                    }
                }
                g.drawImage(offscreenImage, 0, 0, 0);
                break;

            case 25: // '\031'
            {
                // y cursor trace: the heading line at 40, the time label at 54, the time at 61,
                // the bonus label at 75, the bonus line at 82, the combo label at 96, the combo
                // line at 103 and the total at 117.
                clockTick = 40;
                BitmapFont.graphics = g;
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                activeSheet.selectPalette(1);
                activeSheet.drawText(decodeString(228), 64, 7, 1);
                companionSprite.selectPalette(0);
                companionSprite.drawText(decodeString(229), 64, clockTick, 1);
                clockTick += 14;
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
                companionSprite.drawText(timeLabel, 64, clockTick, 1);
                clockTick += 7;
                companionSprite.drawText(time, 64, clockTick, 1);
                clockTick += 14;
                String bonusLabel = new String(decodeString(231));
                companionSprite.drawText(bonusLabel, 64, clockTick, 1);
                clockTick += 7;
                // bonusPoints grows by this amount on every paint of this state, not once per
                // screen.
                short bonusScore = (short)(bonus * 10);
                bonusPoints += bonusScore;
                companionSprite.drawText("" + bonus + " X " + 10, 64, clockTick, 1);
                clockTick += 14;
                String comboLabel = new String(decodeString(236));
                companionSprite.drawText(comboLabel, 64, clockTick, 1);
                clockTick += 7;
                short comboScore = (short)(combo * 50);
                bonusPoints += comboScore;
                companionSprite.drawText("" + combo + " X " + 50, 64, clockTick, 1);
                clockTick += 14;
                // The displayed total is computed again here. For example, bonus 3 and combo 2
                // give 30 + 100 = 130.
                int total = bonus * 10 + combo * 50;
                companionSprite.drawText(decodeString(241) + total, 64, clockTick, 1);
                BitmapFont.graphics = g;
                g.setClip(0, 0, 128, 160);
                drawTitle(g, 40, 37);
                break;
            }

            case 100: // 'd'
                // Which message is used depends on bonusUsed. It is drawn at 150 - menuTop, so it
                // rises as menuTop grows, and the prompt is added once menuTop reaches 80.
                if(redrawPending != 0)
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
                    activeSheet.drawLines(offscreenGraphics, message, messageLines, 64, 150 - menuTop, 0, -1, 3);
                    if(menuTop >= 80)
                    {
                        companionSprite.selectPalette(0);
                        drawLabel(companionSprite, offscreenGraphics, 43, 64, 155, 3);
                    }
                }
                g.drawImage(offscreenImage, 0, 0, 0);
                break;

            // Shows whatever the buffer already holds, with no redraw.
            case 101: // 'e'
                g.drawImage(offscreenImage, 0, 0, 20);
                break;
            }
        }
        catch(Exception exception)
        {
            // Any exception while drawing is printed and abandons the rest of this frame. active2
            // is cleared here and again below, and screenGraphics is cleared whatever the outcome.
            active2 = false;
            exception.printStackTrace();
        }
        screenGraphics = null;
        active2 = false;
    }

}
