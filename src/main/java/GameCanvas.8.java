/*
 * Runs a phased loading screen and then an entry-by-entry selection screen on a 240 by 300 canvas,
 * plus helpers that register and look up GameObject actors in shared static arrays. loadStage does
 * one loading step for each value of phase, loading sprite sheets and the map size and creating
 * player, bossActor, sideActor and doorActor, while drawLogo paints title text and a progress bar
 * for that same phase. At phase 8 a key press switches to screen 13 with selectionStep set to 1, and
 * from then on updateScreen reads keyState to advance the sub-state in selectionStep while
 * paintScreen draws what that sub-state needs. Both index itemTable by selectedLevel, and
 * updateScreen nulls the four actors when the screen is left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int redrawFlags;
    public static int subState;
    public static Sprite[] sprites;
    public static Sprite textRenderer;
    public static Sprite secondFont;
    public static int screenTimer;
    public static int pendingScreen = -1;
    public static long frameStartTime = -1L;
    public static long lastFrameTime;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int animTick;
    public static int phase;
    /**
     * Passed with cursorIndex to layoutMenu when the back key dismisses confirm mode.
     */
    public static int[] mainMenu = new int[]{60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int[] optionsMenu = new int[]{3, 7, 11, 14, 53, 54};
    public static int[] pauseMenu = new int[]{60, 30, 40, 7, 15, 0, 5, 53, 54};
    public static int cursorIndex;
    public static byte[] resourceData;
    public static int loadingProgress;
    public static int kills;
    public static int score;
    public static int bonus;
    public static int lives;
    public static GameObject[] actorList;
    public static int boundsTop;
    public static int boundsBottom;
    public static int frameIndex;
    public static int unlockedLevels;
    public static int levelProgress;
    public static int levelIndex;
    public static int stage;
    public static GameObject cameraPos;
    public static int animIndex;
    public static int offsetX;
    public static int offsetY;
    /**
     * Indexed by frameNo in loadStage; the entry becomes frameIndex, the frame set for sprite
     * sheet 6 in drawPlayer.
     */
    public static final int[] frameTable;
    /**
     * Indexed by levelIndex and frameNo; the value 2 changes which itemTable entries
     * isLevelUnlocked admits, and the value at frameNo picks the resource loaded into sprite 46.
     */
    public static final int[] levelTypes;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] titleImage;
    public static byte[] subtitleData;
    public static boolean abilityReady;
    public static boolean confirmMode;
    public static int selectedLevel;
    /**
     * One row per selectable entry. Columns used here: 0 heading blob id, 1 description blob id, 2
     * base player animation, 4 to 9 three current/max bar pairs, 10 price, 11 to 14 side actor
     * animations (11 of -1 means none), 15 player x in pixels, 16 availability rule.
     */
    public static final int[][] itemTable;
    public static int levelCount;
    /**
     * Per entry: 1 shows the price from itemTable column 10 and allows the move to sub-state 3; 0
     * and other values show fixed text instead.
     */
    public static byte[] levelLocked;
    /**
     * Frame countdown; while it is 0 or more the player keeps the animation set by the last press.
     */
    public static int hintTimer;
    /**
     * Sub-state of the selection screen: 0 browsing, 1 and 2 doorActor moving until wasPressed, 3
     * price check, 4 detail panel.
     */
    public static int selectionStep;
    public static GameObject player;
    public static GameObject bossActor;
    public static GameObject sideActor;
    public static GameObject doorActor;
    public static int spawnX;
    public static int spawnY;
    /**
     * Set by loadStage at phase 8 and consumed once by paintScreen to rebuild the static
     * background.
     */
    public static boolean pendingRedraw;
    public static int frameNo;
    public static GameObject[] bossObjects;
    public static GameObject[] activeObjects;
    public static int enemyCount;
    public static GameObject[] ambientObjects;
    public static int ambientObjectCount;
    public static int pendingInsertCount;
    /**
     * insertActor queues actors here while inputLocked is set; capacity 112.
     */
    public static GameObject[] pendingInserts;
    public static int extraCount;
    public static GameObject[] extraObjects;
    /**
     * 706 slots shared by insertActor and addAmbient, each taking the first null slot.
     */
    public static GameObject[] allActors;
    public static boolean inputLocked;
    /**
     * Reset to the identity order 0..enemyCount-1 after every insert into activeObjects.
     */
    public static int[] order;
    public static int keyState;
    public static boolean bossActive;
    public static int gold;

    private static void paintScreen(Graphics graphics) {
        // Runs once after loading: fills the frame, paints sprites with screenGraphics,
        // repositions sprite 0 by the map height, then releases sprite 46, which only this pass
        // uses.
        if (pendingRedraw) {
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.setColor(4899);
            screenGraphics.fillRect(0, 0, 240, 300);
            Sprite.paint(screenGraphics);
            // The offset is minus (mapHeight*22 - 306); for mapHeight 20 that is -(440 - 306) =
            // -134.
            moveSprite(0, -(mapHeight * 22 - 308 - -2));
            Sprite.reset();
            sprites[46] = null;
            screenGraphics.setClip(0, 0, 240, 300);
            sprites[8].setPosition(16, 120, 100, 0);
            Sprite.paint(graphics);
            pendingRedraw = false;
        }

        graphics.setClip(0, 0, 240, 300);
        // The back buffer is copied every frame and the changing parts are painted over it.
        graphics.drawImage(backBuffer, 0, 0, 0);
        // Sub-state 4 draws the heading later itself, without the arrows.
        if (selectionStep != 4) {
            drawPriceInfo(true);
        }

        if (levelLocked[selectedLevel] == 1) {
            textRenderer.drawBlob(getPackedBlob(380), 120, 75, 1);
        }

        switch (selectionStep) {
            case 0:
                drawNpc(graphics);
                drawPlayer(graphics);
                // Entries 0 and 4 show bossActor in place of the side object.
                if (selectedLevel != 0 && selectedLevel != 4) {
                    drawSideObject(graphics);
                }

                graphics.setClip(0, 0, 240, 300);
                if (selectedLevel == 0 || selectedLevel == 4) {
                    bossActor.render(graphics);
                }

                if (confirmMode) {
                    drawSoftKeys(graphics, 53, 60);
                } else {
                    drawSoftKeys(graphics, 57, 60);
                }
                break;
            case 1:
                drawNpc(graphics);
                break;

            case 2: {
                drawNpc(graphics);
                // sizes[0] is the line count, as drawLogo also uses it when computing a text
                // height.
                short[] sizes = secondFont.readShorts(getPackedBlob(392), 192);
                int textX = 0;
                int textY = 0;
                int textW;
                int textH;
                // Wrapped text gets a fixed 194 width and 8 pixels per line, so 3 lines give 194
                // by 24; a single line uses its measured width and a height of 8.
                if (sizes[0] > 1) {
                    textW = 194;
                    textH = 8 * sizes[0];
                } else {
                    textW = secondFont.measure(getPackedBlob(392));
                    textH = 8;
                }

                doorActor.drawLabel(graphics, 392, textW, textH);
                break;
            }
            case 3:
                // With too little gold a message band is drawn; with enough gold and a priced
                // entry, all redraw bits are set, abilityReady is raised and openConfirm is called
                // with three blob ids.
                if (gold < itemTable[selectedLevel][10]) {
                    fillGradientArgb(graphics, 0, 100, 240, 60, -847151431, -843467302);
                    textRenderer.setFrame(1);
                    byte[] blob = getPackedBlob(388);
                    short[] sizes = textRenderer.readShorts(blob, 210);
                    textRenderer.drawText(blob, sizes, 120, 120, 0, -1, 1);
                    drawSoftKeys(graphics, 53, 60);
                } else if (levelLocked[selectedLevel] == 1) {
                    redrawFlags = -1;
                    abilityReady = true;
                    openConfirm(382, 385, 384);
                }
                break;
            case 4: {
                textRenderer.setFrame(0);
                int current = 0;
                int max = 0;

                // Detail panel: black frame, filled inner area and a box around the stat bars.
                graphics.setColor(0);
                graphics.fillRect(7, 8, 226, 208);
                graphics.setColor(-138846);
                graphics.fillRect(9, 10, 222, 204);
                graphics.setColor(0);
                graphics.drawRect(16, 115, 208, 94);

                if (selectedLevel != 0 && selectedLevel != 4) {
                    textRenderer.drawBlob(getPackedBlob(389), 21, 121, 20);
                    textRenderer.drawBlob(getPackedBlob(390), 21, 133, 20);
                    textRenderer.drawBlob(getPackedBlob(391), 21, 145, 20);

                    // Three bars 12 pixels apart: red for the current value, then green for the
                    // maximum drawn over it, each scaled by 120/100, so a value of 50 gives a 60
                    // pixel bar; red shows only where current exceeds max.
                    for (int row = 0; row < 3; row++) {
                        graphics.setColor(0);
                        graphics.drawRect(101, 120 + row * 12, 115, 10);
                        graphics.setColor(16711680);
                        current = itemTable[selectedLevel][4 + row * 2];
                        graphics.fillRect(102, 120 + row * 12 + 1, current * 120 / 100, 9);
                        graphics.setColor(65280);
                        max = itemTable[selectedLevel][5 + row * 2];
                        graphics.fillRect(102, 120 + row * 12 + 1, max * 120 / 100, 9);
                    }
                } else {
                    // Entries 0 and 4 get a single bar with a fixed 18 pixel red fill.
                    textRenderer.drawBlob(getPackedBlob(393), 21, 133, 20);
                    graphics.setColor(0);
                    graphics.drawRect(101, 132, 115, 10);
                    graphics.setColor(16711680);
                    graphics.fillRect(102, 133, 18, 9);
                    graphics.setColor(65280);
                }

                textRenderer.setFrame(0);
                // Description text from column 1, read with 198 as the second argument and drawn
                // at y 183.
                short[] sizes = textRenderer.readShorts(getPackedBlob(itemTable[selectedLevel][1]), 198);
                textRenderer.drawText(graphics, getPackedBlob(itemTable[selectedLevel][1]), sizes, 120, 183, 0, -1, 3);
                drawPlayer(graphics);
                drawPriceInfo(false);
                if (levelLocked[selectedLevel] == 1) {
                    textRenderer.drawBlob(getPackedBlob(394), 120, 75, 1);
                }

                textRenderer.drawBlob(getPackedBlob(395), 120, 75, 1);
            }
        }

        Sprite.paint(graphics);
    }

    private static void updateScreen() {
        switch (selectionStep) {
            case 0:
                // Sampled before tick() so both flags describe the actors before this frame
                // advances them.
                boolean pressedA = player.wasPressed();
                boolean pressedB = sideActor.wasPressed();
                player.tick();
                doorActor.tick();
                if (selectedLevel != 0 && selectedLevel != 4) {
                    sideActor.tick();
                } else {
                    // Entry 0 plays boss animation 0, entry 4 animation 1.
                    if (selectedLevel == 0) {
                        bossActor.setAnim(0);
                    } else {
                        bossActor.setAnim(1);
                    }

                    bossActor.tick();
                }

                // Column 11 of -1 keeps the side actor idle. Otherwise the column is 11 + dir*2
                // while the player is not in animation 0 or 1, and the next column after that
                // while it is; with dir 1 these are 13 and 14.
                if (itemTable[selectedLevel][11] == -1) {
                    sideActor.setAnim(0);
                } else if (player.animId != 0 && player.animId != 1) {
                    if (pressedB && sideActor.animId != itemTable[selectedLevel][11 + player.dir * 2]) {
                        sideActor.setAnim(itemTable[selectedLevel][11 + player.dir * 2]);
                    }
                } else if (pressedB) {
                    sideActor.setAnim(itemTable[selectedLevel][11 + player.dir * 2 + 1]);
                }

                // back / leave the shop
                if ((keyState & 4227072) != 0) {
                    // Confirm mode returns to menu screen 2 and drops sheets 34 and 6 and all four
                    // actors; when bossActive, screen 100 is shown and the actors are kept;
                    // otherwise screen 10 is shown and the title image reloaded.
                    if (confirmMode) {
                        confirmMode = false;
                        layoutMenu(mainMenu, cursorIndex);
                        setScreen(2);
                        Sprite.reset();
                        sprites[34] = null;
                        sprites[6] = null;
                        sprites[6] = null;
                        player = null;
                        bossActor = null;
                        sideActor = null;
                        doorActor = null;
                        return;
                    }

                    if (bossActive) {
                        setScreen(100);
                        return;
                    }

                    player = null;
                    bossActor = null;
                    sideActor = null;
                    doorActor = null;
                    setScreen(10);
                    loadTitleImage();
                    return;
                }

                // previous / next entry, skipping those not available
                if ((keyState & 4112) != 0) {
                    redrawFlags = -1;
                    playSfx(13);
                    selectedLevel--;
                    if (selectedLevel < 0) {
                        selectedLevel = levelCount - 1;
                    }

                    // Keeps stepping in the same direction, wrapping from 0 to levelCount-1, until
                    // isLevelUnlocked accepts an entry.
                    while (!isLevelUnlocked(selectedLevel)) {
                        selectedLevel--;
                        if (selectedLevel < 0) {
                            selectedLevel = levelCount - 1;
                        }
                    }

                    // Each new entry resets the player: facing 1, x from column 15 in 8.8 fixed
                    // point (120 becomes 30720), and the base animation from column 2 plus dir.
                    player.dir = 1;
                    player.x = itemTable[selectedLevel][15] << 8;
                    player.setAnim(itemTable[selectedLevel][2] + player.dir);
                } else if ((keyState & 8256) != 0) {
                    redrawFlags = -1;
                    playSfx(13);
                    selectedLevel++;
                    if (selectedLevel > levelCount - 1) {
                        selectedLevel = 0;
                    }

                    while (!isLevelUnlocked(selectedLevel)) {
                        selectedLevel++;
                        if (selectedLevel > levelCount - 1) {
                            selectedLevel = 0;
                        }
                    }

                    player.dir = 1;
                    player.x = itemTable[selectedLevel][15] << 8;
                    player.setAnim(itemTable[selectedLevel][2] + player.dir);
                }

                // A confirm key on a priced entry opens the price check.
                if ((keyState & 16416) != 0 && levelLocked[selectedLevel] == 1) {
                    selectionStep = 3;
                }

                // A press while not in animation 0 or 1 flips dir and plays animation 0 or 1 for
                // the new facing; facing 0 moves the player to x 165 (42240 is 165 << 8) unless
                // column 15 is 120, facing 1 returns it to column 15.
                if (pressedA && player.animId != 0 && player.animId != 1) {
                    hintTimer = 20;
                    player.dir = 1 - player.dir;
                    if (player.dir == 0) {
                        if (itemTable[selectedLevel][15] != 120) {
                            player.x = 42240;
                        }
                    } else {
                        player.x = itemTable[selectedLevel][15] << 8;
                    }

                    player.setAnim(0 + player.dir);
                }

                // Set to 20 in the pressing frame, it drops to 19 there and reaches -1 twenty
                // updates later, after which the base animation is applied every frame.
                if (hintTimer >= 0) {
                    hintTimer--;
                }

                if (hintTimer < 0) {
                    player.setAnim(itemTable[selectedLevel][2] + player.dir);
                    return;
                }
                break;
            case 1:
                doorActor.tick();
                boolean reached;
                // The entry run ends: the flag bit set in loadStage phase 6 is cleared, the actor
                // restarts at x 40 (10240 >> 8) with animation 2, and sub-state 2 follows.
                if (reached = doorActor.wasPressed()) {
                    doorActor.flags &= -131073;
                    doorActor.setAnim(2);
                    doorActor.x = 10240;
                    selectionStep = 2;
                    return;
                }

                return;
            case 2:
                doorActor.tick();
                if (reached = doorActor.wasPressed()) {
                    doorActor.setAnim(0);
                    selectionStep = 0;
                    return;
                }

                return;
            case 3:
                // Back leaves the price check only when the entry is not priced or gold is below
                // the price; otherwise the sub-state stays 3 while paintScreen handles it.
                if ((levelLocked[selectedLevel] != 1 || gold < itemTable[selectedLevel][10]) && (keyState & 4227072) != 0) {
                    selectionStep = 0;
                    return;
                }
                break;
            case 4:
                boolean pressed = player.wasPressed();
                player.tick();
                if (pressed) {
                    hintTimer = 20;
                    player.setAnim(0 + player.dir);
                }

                if (hintTimer >= 0) {
                    hintTimer--;
                }

                if (hintTimer < 0) {
                    player.setAnim(itemTable[selectedLevel][2] + player.dir);
                }

                // Key bit 1 closes the detail panel; a confirm key on a priced entry goes straight
                // to the price check.
                if ((keyState & 1) != 0) {
                    selectionStep = 0;
                    return;
                }

                if ((keyState & 16416) != 0 && levelLocked[selectedLevel] == 1) {
                    selectionStep = 3;
                    return;
                }
                break;
        }

    }

    private static void drawLogo(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 300);
        graphics.fillRect(0, 0, 240, 300);
        secondFont.setFrame(0);
        secondFont.lineGap = 3;
        short[] sizes;
        // Text height is line count times (line height plus lineGap); for 3 lines of height 10
        // that is 39, putting the subtitle at y 100 + 19 + 22 = 141.
        int height = (sizes = secondFont.readShorts(titleImage, 232))[0] * (secondFont.getLineHeight() + secondFont.lineGap);
        secondFont.drawText(graphics, titleImage, sizes, 120, 100, 0, -1, 3);
        if (subtitleData != null) {
            short[] subSizes = secondFont.readShorts(subtitleData, 232);
            secondFont.drawText(graphics, subtitleData, subSizes, 236, 100 + height / 2 + 22, 0, -1, 24);
        }

        secondFont.setFrame(0);
        // On the final phase the prompt blinks, switching frames every 7 animTick values; earlier
        // phases show a progress bar of phase out of 8.
        if (phase == 7) {
            secondFont.setFrame(animTick % 14 < 7 ? 0 : 1);
            secondFont.drawBlob(getPackedBlob(69), 120, 256, 3);
        } else {
            drawPacked(secondFont, graphics, 70, 120, 256, 3);
            drawProgressBar(graphics, 278, phase, 8);
        }

    }

    private static void loadStage() {
        // Each call performs only the step for the current phase, so loading is spread over
        // several calls.
        switch (phase) {
            case 0: {
                stopPlayback();
                Sprite.reset();
                frameNo = levelIndex;
                frameIndex = frameTable[frameNo];
                int i = 0;

                // Nulls sheets 0 to 5 and 12 to 39, keeping 6 to 11.
                for (; i < 40; i++) {
                    if ((i < 7 || i >= 12) && i != 6 && i != 6) {
                        sprites[i] = null;
                    }
                }

                sprites[46] = null;
                cameraPos.x = 0;
                cameraPos.y = 0;
                offsetX = 0;
                offsetY = 0;
                return;
            }
            case 1:
                // Each sheet load is bracketed by loadResourceTable and resetResources, and is
                // skipped if the sheet is already present.
                if (sprites[34] == null) {
                    loadResourceTable("/d8", false);
                    sprites[34] = new Sprite();
                    sprites[34].load(loadResource(0), 0);
                    sprites[34].setBounds(0, 0, -1, -1);
                    sprites[34].init();
                    resetResources();
                }
                break;
            case 2:
                if (levelTypes[levelIndex] == 2) {
                    if (sprites[6] == null) {
                        loadResourceTable("/d3", true);
                        sprites[6] = new Sprite();
                        sprites[6].load(loadResource(6), 0);
                        sprites[6].setBounds(0, 0, -1, -1);
                        sprites[6].init();
                        resetResources();
                    }
                } else if (sprites[6] == null) {
                    loadResourceTable("/d3", true);
                    sprites[6] = new Sprite();
                    sprites[6].load(loadResource(6), 0);
                    sprites[6].setBounds(0, 0, -1, -1);
                    sprites[6].init();
                    resetResources();
                }
                break;
            case 3:
                if (levelTypes[levelIndex] == 2) {
                    // spawnX and spawnY are overwritten at once by column 15 of entry 0, the
                    // entry that phase 8 selects.
                    player = new GameObject((byte) 1, new int[]{1}, 6, spawnX, spawnY, -1);
                } else {
                    player = new GameObject((byte) 1, new int[]{1}, 6, spawnX, spawnY, -1);
                }

                player.dir = 1;
                player.x = itemTable[0][15] << 8;
                player.setAnim(0 + player.dir);
                break;
            case 4:
                loadResourceTable("/d13", false);
                byte[] sizeData;
                // little-endian 16-bit width and height
                mapWidth = (short)(((sizeData = loadResource(frameNo + 9))[0] & 255) + ((sizeData[1] & 255) << 8));
                mapHeight = (short)((sizeData[2] & 255) + ((sizeData[3] & 255) << 8));
                break;
            case 5:
                loadResourceTable("/d10", true);
                sprites[46] = new Sprite();
                // Sprite 46 is released again by the first paintScreen pass.
                sprites[46].load(loadResource(levelTypes[frameNo]), 0);
                resetResources();
                collectGarbage();
                break;
            case 6:
                bossActor = new GameObject((byte) 1, new int[]{0}, 8, 67, 55, -1);
                sideActor = new GameObject((byte) 1, new int[]{0}, 10, 85, 120, -1);
                doorActor = new GameObject((byte) 1, new int[]{1}, 34, 0, 235, -1);
                // Flag bit 131072 stays set until updateScreen sub-state 1 ends doorActor's first
                // run.
                doorActor.flags |= 131072;
                break;
            case 7:
                break;
            case 8:
                // wait for a key press before leaving the loading screen
                if (keyState != 0 && (keyState & 1048576) == 0) {
                    setScreen(13);
                    selectedLevel = 0;
                    selectionStep = 1;
                    hintTimer = 20;
                    pendingRedraw = true;
                    if (stage <= 2) {
                        levelCount = 6;
                    } else {
                        levelCount = itemTable.length;
                    }
                } else {
                    // Decrementing phase keeps the loader on this step if phase is advanced after
                    // each call.
                    phase--;
                }
            default:
                break;
        }

    }

    private static void drawLeftArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0);
        graphics.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
    }

    private static void drawRightArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0);
        graphics.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
    }

    private static void drawPriceInfo(boolean showArrows) {
        textRenderer.setFrame(0);
        textRenderer.drawBlob(getPackedBlob(itemTable[selectedLevel][0]), 120, 22, 1);
        if (showArrows) {
            // 2 * phase % 3 evaluates as (2 * phase) % 3, giving a 0 to 2 pixel sway; phase 4
            // gives 8 % 3 = 2, so arrows at x 43 and 197.
            drawLeftArrow(bufferGraphics, 45 - 2 * phase % 3, 45);
            drawRightArrow(bufferGraphics, 195 + 2 * phase % 3, 45);
        }

        // For a price of 150 this reads "150 $".
        String priceText = "" + itemTable[selectedLevel][10] + " $";
        String goldText = "" + gold + " $";
        if (levelLocked[selectedLevel] == 0) {
            textRenderer.drawBlob(getPackedBlob(386), 120, 40, 1);
        } else if (levelLocked[selectedLevel] == 1) {
            textRenderer.drawString(priceText, 120, 40, 1);
        } else {
            textRenderer.drawBlob(getPackedBlob(387), 120, 40, 1);
        }

        textRenderer.setFrame(0);
        textRenderer.drawString(goldText, 40, 110, 1);
    }

    private static void drawPlayer(Graphics graphics) {
        // Positions are 8.8 fixed point, so camera and sprite offsets are added before shifting
        // right by 8, then the screen offset is added in pixels.
        int x = (player.x + cameraPos.x - player.offX >> 8) + offsetX;
        int y = (player.y + cameraPos.y - player.offY >> 8) + offsetY;
        // The detail panel draws the player 115 pixels higher and 34 to the right.
        if (selectionStep == 4) {
            y -= 115;
            x += 34;
        }

        Object unused = null;
        if (levelTypes[levelIndex] == 2) {
        }

        Sprite playerSprite = sprites[6];
        int frameX = 0;
        int frameY = 0;
        playerSprite.setFrame(frameIndex);
        int frame = playerSprite.animFrameStart[player.animId] + player.frameIdx;
        int offX;
        // Flag bits 1 and 2 mirror the frame offsets so the shadow follows a flipped frame.
        if ((player.flags & 1) != 0) {
            offX = -playerSprite.frameOffsetX[frame];
        } else {
            offX = playerSprite.frameOffsetX[frame];
        }

        int offY;
        if ((player.flags & 2) != 0) {
            offY = -playerSprite.frameOffsetY[frame];
        } else {
            offY = playerSprite.frameOffsetY[frame];
        }

        drawShadow(graphics, x + offX, y + offY + 1);
        // Flag bit 65536 is cleared before drawing.
        playerSprite.draw(graphics, player.animId, player.frameIdx, x, y, player.flags & -65537);
    }

    private static void drawNpc(Graphics graphics) {
        int x = (doorActor.x + cameraPos.x - doorActor.offX >> 8) + offsetX;
        int y = (doorActor.y + cameraPos.y - doorActor.offY >> 8) + offsetY;
        // The shadow uses doorActor's raw position, without camera or screen offsets, 20 pixels
        // above it.
        drawShadow(graphics, doorActor.x >> 8, (doorActor.y >> 8) - 20);
        sprites[34].draw(graphics, doorActor.animId, doorActor.frameIdx, x, y, doorActor.flags & -65537);
    }

    private static void drawSideObject(Graphics graphics) {
        int x = (sideActor.x + cameraPos.x >> 8) + offsetX + 31;
        int y = (sideActor.y + cameraPos.y >> 8) + offsetY;
        sprites[10].draw(graphics, sideActor.animId, sideActor.frameIdx, x, y, sideActor.flags & -65537);
    }

    private static void drawShadow(Graphics graphics, int x, int y) {
        sprites[7].setFrame(0);
        sprites[7].drawFrame(graphics, 0, x, y, 0);
    }

    /**
     * Column 16 rule: 2 always available; 0 only when levelTypes[levelIndex] is 2; 1 only when it
     * is not 2; any other value always available.
     */
    private static boolean isLevelUnlocked(int level) {
        if (itemTable[level][16] == 2) {
            return true;
        } else if (itemTable[level][16] == 0 && levelTypes[levelIndex] != 2) {
            return false;
        } else {
            return itemTable[level][16] != 1 || levelTypes[levelIndex] != 2;
        }
    }

    public static int findInAllActors(int id) {
        // Scans all 706 slots and returns the first matching index, or -1.
        for (int index = 0; index < 706; index++) {
            if (allActors[index] != null && allActors[index].id == id) {
                return index;
            }
        }

        return -1;
    }

    public static int findInExtraObjects(int id) {
        // Only the first extraCount slots are searched.
        for (int index = 0; index < extraCount; index++) {
            if (extraObjects[index] != null && extraObjects[index].id == id) {
                return index;
            }
        }

        return -1;
    }

    public static int findInBossObjects(int id) {
        for (int index = 0; index < bossObjects.length; index++) {
            if (bossObjects[index] != null && bossObjects[index].id == id) {
                return index;
            }
        }

        return -1;
    }

    public static void addActor(GameObject actor) {
        insertActor(actor, (byte) 6);
    }

    // While the lists are locked the actor is queued; otherwise it is stored and
    // inserted into the active list sorted by priority.
    private static void insertActor(GameObject actor, byte priority) {
        actor.priority = priority;
        if (inputLocked) {
            // A full queue or a full active list drops the actor without notice.
            if (pendingInsertCount == 112) {
                return;
            }

            pendingInserts[pendingInsertCount++] = actor;
        } else {
            if (enemyCount == 450) {
                return;
            }

            // If no allActors slot is free the actor is still added to the sorted list.
            for (int index = 0; index < 706; index++) {
                if (allActors[index] == null) {
                    allActors[index] = actor;
                    break;
                }
            }

            int insertAt;
            // Walks back past strictly higher priorities, so equal priorities keep arrival order;
            // priorities 2, 6, 9 plus a new 6 give 2, 6, 6, 9.
            for (insertAt = enemyCount; insertAt > 0 && activeObjects[insertAt - 1].priority > priority; insertAt--) {
            }

            for (int shift = enemyCount; shift > insertAt; shift--) {
                activeObjects[shift] = activeObjects[shift - 1];
            }

            activeObjects[insertAt] = actor;
            enemyCount++;

            for (int order = 0; order < enemyCount; order++) {
                GameCanvas.order[order] = order;
            }
        }
    }

    private static void addToExtraObjects(GameObject actor) {
        // Capacity 20; further actors are dropped.
        if (extraCount == 20) {
            return;
        }

        extraObjects[extraCount] = actor;
        extraCount++;
    }

    private static void addAmbient(GameObject actor) {
        // Capacity 256; the actor is also stored in the first free allActors slot.
        if (ambientObjectCount == 256) {
            return;
        }

        for (int index = 0; index < 706; index++) {
            if (allActors[index] == null) {
                allActors[index] = actor;
                break;
            }
        }

        ambientObjects[ambientObjectCount] = actor;
        ambientObjectCount++;
    }

    public static void addToArray(GameObject actor, GameObject[] array) {
        for (int index = 0; index < array.length; index++) {
            // Reuses the first empty or inactive slot; a full array drops the actor.
            if (array[index] == null || array[index].active == 0) {
                array[index] = actor;
                return;
            }
        }

    }

    public static int findInArray(int id, GameObject[] array) {
        for (int index = 0; index < array.length; index++) {
            // Inactive entries are skipped even when their id matches.
            if (array[index] != null && array[index].active != 0 && array[index].id == id) {
                return index;
            }
        }

        return -1;
    }
}
