/*
 * Draws the game's menu and information screens, the in-game HUD and a scrolling tile map, all
 * onto a 128×160 canvas. The map path runs renderMap → drawTileRect → drawTile/drawObjects. It
 * keeps an offscreen ring buffer of 12×14 tiles of 12 px, which is patched column by column or row
 * by row as the camera moves and then copied to the screen in up to four pieces. paintHud and
 * paintMenu are driven by static dirty flags (currentScreen bits, gameOver, hpRedraw and others)
 * that callers set and these methods clear, so only changed parts are redrawn. All state is static
 * and shared across the class.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontStyle extends Canvas implements Runnable {

    /**
     * Rebuilds the offscreen menu page only when dragIndex is non-zero and then clears it, so the
     * text layout is not redone every frame. The side markers are redrawn on every call, and the
     * page is blitted only when currentScreen is non-zero.
     */
    private static void paintMenu(Graphics g) {
        if (dragIndex != 0) {
            dragIndex = 0;
            offscreenGraphics.setClip(0,0,128,160);
            fillBlack(offscreenGraphics, 0);
            drawBackdrop(offscreenGraphics, 34, 40);
            activeSheet.lineSpacing = 1;
            activeSheet.setStyle(0);
            // cameraX picks the page layout: 0 is a title plus stacked icon-and-text blocks chosen
            // by menuPos, and 1 is a single wrapped paragraph whose string also depends on
            // menuPos.
            switch (cameraX) {
                case 0:
                    activeSheet.lineSpacing = 4;
                    activeSheet.setStyle(0);
                    BitmapFont.drawTarget = offscreenGraphics;
                    activeSheet.drawString(decodeString(colorTable[menuPos]), 64, 3, 17);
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
                    short ai3[] = renderer.wrapText(s, 120);
                    renderer.drawWrappedText(offscreenGraphics, s, ai3, 64, 80, 0, -1, 3);
                    break;
            }
        }
        // Each of the 5 rows at y 80..84 gets a width of animSequence[i] + 1 (1, 2, 3, 2, 1 px).
        // The left shape ends at x = 4 and grows leftwards, and the right one starts at x = 123,
        // giving two outward-pointing triangles.
        offscreenGraphics.setColor(0xffffff);
        int i = 0;
        for (int j = 5; i < j; i++) {
            offscreenGraphics.fillRect((4 - animSequence[i]), 80 + i, animSequence[i] + 1, 1);
            offscreenGraphics.fillRect(123, 80 + i, animSequence[i] + 1, 1);
        }

        // currentScreen is reset here, so the back image is only pushed to g again after some
        // other code sets it non-zero.
        if (currentScreen != 0) {
            currentScreen = 0;
            g.drawImage(backImage, 0, 0, 20);
            if (cameraX == 0 && colorTable[menuPos] == 225) {
                int k2 = sprites[11].frameCount(19);
                int z2 = FontStyle.animTick % k2;
                sprites[11].drawAnimFrame(g, 19, z2, 64, 0, 0);
            }
        }
    }

    /**
     * Wraps string i to 118 px and draws it centred at x = 64 with its top at y = j, but only when
     * drawEnabled is set. It always returns the block height, so the same call serves both the
     * measuring and the drawing pass of drawStatLines.
     */
    private static int measureText(int i, int j) {
        activeSheet.lineSpacing = 3;
        String s = decodeString(i);
        short ai[] = activeSheet.wrapText(s, 118);
        if (drawEnabled) {
            activeSheet.drawWrapped(s, ai, 64, j, 0, -1, 17);
        }
        // Height is lines × lineHeight plus one gap of (lineSpacing + 1) between lines. With ai[0]
        // = 2 lines and a line height of 8, that gives 16 + 1 × 4 = 20.
        return ai[0] * activeSheet.lineHeight() + (ai[0] - 1) * (activeSheet.lineSpacing + 1);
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
                    sprites[11].drawFrame(30, 34, baseY - 2, 0);
                    sprites[11].drawFrame(31, 54, baseY - 2, 0);
                    sprites[11].drawFrame(32, 74, baseY - 2, 0);
                    sprites[11].drawFrame(33, 94, baseY - 2, 0);
                }
                baseY += 7;
                baseY += measureText(207, baseY);
                baseY += 8;
                baseY += measureText(211, baseY);
                break;

            case 1:
                if (drawEnabled) {
                    sprites[11].drawFrame(0, 64, baseY - 23, 0);
                }
                // This text sits above baseY and its returned height is not added, so it does not
                // count toward the block height used for centring.
                measureText(214, baseY - 16);
                if (drawEnabled) {
                    sprites[11].drawFrame(34, 64, baseY - 2, 0);
                }
                baseY += 7;
                baseY += measureText(209, baseY);
                baseY += 8;
                if (drawEnabled) {
                    sprites[11].drawFrame(69, 64, baseY, 0);
                }
                baseY += 7;
                baseY += measureText(210, baseY);
                break;

            case 2:
                if (drawEnabled) {
                    sprites[12].drawFrame(2, 64, baseY, 0);
                }
                baseY += 7;
                baseY += measureText(220, baseY);
                baseY += 24;
                if (drawEnabled) {
                    sprites[12].drawFrame(0, 64, baseY, 0);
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
     * Setting gameOver makes the next paintHud redraw the whole HUD strip, not only the parts
     * flagged as changed.
     */
    private static void queueCommand(int action) {
        gameOver = true;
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
    private static void clearStrip(Graphics g, int startX, int startY, int width, int height) {
        g.setClip(startX, 0, width, 14);
        g.setColor(0);
        g.fillRect(startX, 0, width, 14);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * gameOver here means redraw everything. Each element is fully drawn when it is set, and
     * otherwise redrawn only when its own flag (gameOver2, goldRedraw, hpRedraw, bossActive) is
     * set; each flag is cleared once served.
     */
    private static void paintHud(Graphics g) {

        if (gameOver) {
            clearStrip(g, 0, 0, 128, 14);
        }

        // Bit 2 covers the top counters and message, bit 4 the idle marker, and bit 32 the
        // HP/power bars; bits 2 and 4 are re-armed on every call.
        currentScreen |= 6;

        g.setClip(0, 0, 128, 160);
        BitmapFont.drawTarget = g;
        // Paints a black band at y 65..95 with string 259 centred on its bottom edge at y = 80.
        // While lastStage is positive it counts down once per call, and the screen is cleared on
        // the call where it reaches 0; its starting value of -1 keeps this idle.
        if (Sprite.phase == 60 || lastStage > 0) {
            g.setColor(0);
            g.fillRect(0, 65, 128, 30);
            renderer.setStyle(0);
            renderer.drawString(decodeString(259), 64, 80, 33);
            titleTimer--;
            if (lastStage > 0 && --lastStage == 0) {
                clearScreen(Sprite.screenGraphics, 0, 0, 0);
            }
        }

        boolean xDraw = true;
        if (bannerTimer > 0L) {
            bannerActor.draw(g, 115, 85);
        }

        if ((currentScreen & 2) != 0) {
            // A full redraw also paints the icon, while gameOver2 only clears the 14 px cell
            // behind the combo number and rewrites it.
            if (gameOver) {
                sprites[12].drawFrameTo(g, 0, 59, 10, 0);
                activeSheet.setStyle(1);
                activeSheet.drawString(new StringBuffer().append(combo).append("").toString(), 71, 10, 33);
            }
            else if (gameOver2) {
                clearStrip(g, 66, 0, 14, 14);
                activeSheet.setStyle(1);
                activeSheet.drawString(new StringBuffer().append(combo).append("").toString(), 71, 10, 33);
                gameOver2 = false;
            }
            // A held item with a positive count takes the right-hand slot, so xDraw is cleared to
            // keep the power bar from drawing over it.
            if (Sprite.heldItem != null && Sprite.heldItem.params[3] > 0) {
                xDraw = false;
                bossActive = false;

                if (gameOver) {
                    // The frame index is the low byte plus bits 6–7 of the high byte moved to bits
                    // 8–9. For example, low 0x34 and high 0xC0 give 0x34 | 0x300 = 0x334.
                    sprites[26].drawFrameTo(g, sprites[26].frameLow[sprites[26].animOffsets[Sprite.itemIcons[Sprite.heldItem.params[1]][0]] + 0] & 255 | (sprites[26].frameHigh[sprites[26].animOffsets[Sprite.itemIcons[Sprite.heldItem.params[1]][0]] + 0] & 192) << 2, 97, 7, 0);

                    activeSheet.setStyle(1);
                    activeSheet.drawString(new StringBuffer().append(Sprite.heldItem.params[3]).append("").toString(), 118, 7, 33);
                }
                else if (goldRedraw ) {
                    clearStrip(g, 112, 0, 18, 14);
                    activeSheet.setStyle(1);
                    activeSheet.drawString(new StringBuffer().append(Sprite.heldItem.params[3]).append("").toString(), 118, 7, 33);
                    goldRedraw = false;
                }
            }
            if (message != null) {
                // The message is drawn on 2 of every 4 messageTimer values, which makes it blink.
                if (messageTimer % 4 < 2) {
                    renderer.setStyle(1);
                    renderer.drawString(message, 3, 2, 20);
                }
            } else {
                // With no message, bit 2 is dropped here, and it is set again at the start of the
                // next call.
                currentScreen &= ~2;

            }
        }

        if ((currentScreen & 4) != 0)
        { if (isIdleReady())
            {
                sprites[8].drawFrameTo(g, 0, 3, 157, 0);
            }
            // The idle marker step hands over to the bar step by clearing bit 4 and setting bit
            // 32.
            currentScreen = currentScreen & ~4 | 32;
        }

        // HP and power bars are skipped while targetEntity's params[2] is 3 or 6.
        if (targetEntity == null || targetEntity.params[2] != 3 && targetEntity.params[2] != 6) {
            if ((currentScreen & 32) != 0 && Sprite.hp >= 0) {
                if (gameOver)
                { activeSheet.drawString("HP", 1, 4, 20);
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

                    if (Sprite.powerLevel > 0 && (gameOver || bossActive)) {
                        localGraphics.setColor(16777215);
                        localGraphics.fillRect(95, 4, 30, 7);
                        localGraphics.setColor(16766976);
                        // At power 99 the fill is 30 × 99 / 99 - 2 = 28 px, exactly the inside of
                        // the frame. At 0 the width is -2, and fillRect draws nothing.
                        localGraphics.fillRect(96, 5, 30 * type /99 - 2, 5);
                        bossActive = false;
                    }
                    if (gameOver && Sprite.powerLevel > 0)
                    { Sprite.sheets[8].drawFrameTo(localGraphics, 8, 70, 4, 0);
                    }
                }
            }
         }

        // Same condition under which tickEffect advances effectTimerMs, so the bar shows only
        // while the effect timer is running.
        if (activeEffect != null && (activeEffect.params[1] != activeEffect.params[3] || activeEffect.params[4] < 0)) {
            drawEffectBar(g);
        }
        // Cleared last so every element above sees the full-redraw request in the same call.
        gameOver = false;
    }

    /**
     * Redraws the map rectangle of k×l tiles at column i, row j into the ring buffer, then draws
     * objects over it. It first resets animDone for the previous visible list and empties that
     * list (channelVolumes[2]) before asking repaintRegion for layer 2 over the matching 4-tile
     * cells.
     */
    private static void drawTileRect(int i, int j, int k, int l) {
        int i1;
        for (int k1 = 0; k1 < channelVolumes[2]; k1++) {
            animDone[visibleList[k1]] = false;
        }

        channelVolumes[2] = 0;
        // Width and height are rounded up to whole 4-tile cells; k = 12 gives (12 + 3) / 4 = 3 and
        // k = 1 gives 1.
        repaintRegion(2, i / 4, j / 4, (k + 4 - 1) / 4, (l + 4 - 1) / 4);

        i1 = i + k;
        int k2 = j + l;
        // Clamps the rectangle to the tiles currently held: columns shakeTime..shakeTime+12 and
        // rows shakeAmount..shakeAmount+14. It returns when nothing is left.
        if (i < shakeTime) {
            i = shakeTime;
        }
        if (i1 > shakeTime + 12) {
            i1 = shakeTime + 12;
        }
        if (j < shakeAmount) {
            j = shakeAmount;
        }
        if (k2 > shakeAmount + 14) {
            k2 = shakeAmount + 14;
        }
        if (i >= i1 || j >= k2) {
            return;
        }
        offscreenGraphics.setClip(0, 0, 144, 168);
        BitmapFont.drawTarget = offscreenGraphics;
        int j2 = j * mapWidth;
        // Buffer pixel position of the first column: the column's distance from shakeTime, shifted
        // by the ring offset flashTime and taken mod 12. For example, shakeTime 20, flashTime 5
        // and i = 22 give (22 + 5 - 20) % 12 × 12 = 84.
        int k3 = (i + (flashTime - shakeTime)) % 12 * 12;
        int l3 = (j + (flashAlpha - shakeAmount)) % 14 * 12;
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
        int k4 = (i + flashTime - shakeTime) % 12;
        // End positions use (last tile) % n + 1 so that a span ending exactly on the buffer edge
        // gives n, not 0, and can be compared with the start.
        int i5 = ((i1 - 1) + flashTime - shakeTime) % 12 + 1;
        int j5 = (j + flashAlpha - shakeAmount) % 14;
        int k5 = ((k2 - 1) + flashAlpha - shakeAmount) % 14 + 1;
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
        // i1 and j1 turn map tile positions into buffer tile positions. Pieces left of flashTime
        // or above flashAlpha are the wrapped part, so a whole buffer width or height is
        // subtracted. For example, shakeTime 20 and flashTime 5 give i1 = -15, or -27 in the
        // wrapped part, so map column 28 lands on buffer column 1.
        int i1 = flashTime - shakeTime;
        if (i < flashTime) {
            i1 -= 12;
        }
        int j1 = flashAlpha - shakeAmount;
        if (j < flashAlpha) {
            j1 -= 14;
        }
        offscreenGraphics.setClip(i * 12, j * 12, k * 12, l * 12);
        int x0 = i1 * 12 << 8 >> 8;
        // 3584 is 14 << 8, so after the shift the -14 and +14 cancel and y0 equals j1 × 12, just
        // as x0 equals i1 × 12.
        int y0 = ((j1 * 12 << 8) - 3584 >> 8) + 14;
        int count = channelVolumes[2];
        // Draws every object collected in visibleList; the clip set above limits output to the
        // rectangle being patched.
        for (int n = 0; n < count; n++) {
            short s = visibleList[n];
            sprites[animFrames[s]].drawFrame(animDurations[s], x0 + offsetX[s], y0 + offsetY[s], 0);
        }
    }

    /**
     * i is a flat map index (row × mapWidth + column), and (j, k) is the buffer pixel of the 12 px
     * cell. Indices outside 0..mapSize are ignored.
     */
    private static void drawTile(int i, int j, int k) {
        if (i < 0 || i >= mapSize) {
            return;
        }
        int l = rawSpriteBytes[i] & 255;
        // Tile id 255 marks an empty cell: it is filled white below detail level 3 and otherwise
        // left as it was.
        if (l == 255) {
            if (detailLevel < 3) {
                offscreenGraphics.setClip(j, k, 12, 12);
                offscreenGraphics.setColor(0xffffff);
                offscreenGraphics.fillRect(j, k, 12, 12);
            }
            return;
        }
        offscreenGraphics.setClip(j, k, 12, 12);
        if (i > 8 && detailLevel < 3) {
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(j, k, 12, 12);
        }
        sprites[48].drawFrame(l, j, k, 0);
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
        // px) with screenCenterX 128 allows 352 px, so posX is held within [-352 × 256, 0].
        int k = -(mapWidth * 12 - screenCenterX << 8);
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
            repaintRegion(0, Cx, Cy, 3, 4);
            repaintRegion(1, Cx, Cy, 3, 4);
        }
        try {
            int tx = cx;
            int ty = cy;
            boolean flag = false;

            if (musicLooping) {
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
                if ((i4 = tx - shakeTime * 12) < 0) {
                    int j4;
                    if ((j4 = (-i4 + 11) / 12) >= 12) {
                        flag = true;
                    } else {
                        shakeTime -= j4;
                        if ((flashTime -= j4) < 0) {
                            flashTime += 12;
                        }
                        drawTileRect(shakeTime, shakeAmount, j4, 14);
                    }
                } else if (i4 > 16) {
                    int j4;
                    if ((j4 = (i4 - 1) / 12) >= 12) {
                        flag = true;
                    } else {
                        shakeTime += j4;
                        if ((flashTime += j4) >= 12) {
                            flashTime -= 12;
                        }
                        // The ring offset moves with shakeTime, so only the newly exposed columns
                        // are drawn and the rest of the buffer stays valid.
                        drawTileRect(shakeTime + 12 - j4, shakeAmount, j4, 14);
                    }
                }
            }

            // same vertically
            if (!flag) {
                int i4;
                if ((i4 = ty - shakeAmount * 12) < 0) {
                    int j4;
                    if ((j4 = (-i4 + 11) / 12) >= 14) {
                        flag = true;
                    } else {
                        shakeAmount -= j4;
                        if ((flashAlpha -= j4) < 0) {
                            flashAlpha += 14;
                        }
                        drawTileRect(shakeTime, shakeAmount, 12, j4);
                    }
                } else if (i4 > 22) {
                    int j4;
                    if ((j4 = (i4 - 1) / 12) >= 14) {
                        flag = true;
                    } else {
                        shakeAmount += j4;
                        if ((flashAlpha += j4) >= 14) {
                            flashAlpha -= 14;
                        }
                        drawTileRect(shakeTime, shakeAmount + 14 - j4, 12, j4);
                    }
                }
            }

            // A rebuild aligns the buffer to the view's tile but keeps the 12×14 window inside the
            // map. Any excess is put into the ring offset instead, and then every tile is drawn.
            if (flag) {
                shakeTime = tx / 12;
                shakeAmount = ty / 12;
                flashTime = 0;
                flashAlpha = 0;
                if (shakeTime > mapWidth - 12) {
                    flashTime = shakeTime - (mapWidth - 12);
                    shakeTime = mapWidth - 12;
                }
                if (shakeAmount > mapHeight - 14) {
                    flashAlpha = shakeAmount - (mapHeight - 14);
                    shakeAmount = mapHeight - 14;
                }
                offscreenGraphics.setClip(0, 0, 144, 168);
                if (detailLevel < 3) {
                    offscreenGraphics.setColor(0xffffff);
                    offscreenGraphics.fillRect(0, 0, 144, 168);
                }
                drawTileRect(shakeTime, shakeAmount, 12, 14);
            }
            offscreenGraphics.setClip(0, 0, 144, 168);
            musicLooping = false;
            hudAlpha = tx;
            cameraZoom = ty;
            int k4 = flashTime * 12;
            int i5 = flashAlpha * 12;
            // j5 and l5 are the view's top-left position inside the buffer. They are folded back
            // once when they pass the buffer edge.
            int j5 = (flashTime - shakeTime) * 12 + hudAlpha;
            int l5 = (flashAlpha - shakeAmount) * 12 + cameraZoom;
            if (j5 > 144) {
                j5 -= 144;
            }
            if (l5 > 168) {
                l5 -= 168;
            }
            // flag5 and flag6 are true when the view does not cross the horizontal or vertical
            // seam. This picks between one, two or four copies. For example, j5 = 130 with a 128
            // px view copies 14 px from the end and then 114 px from the start.
            boolean flag5 = j5 < k4 || j5 <= 144 - screenCenterX;
            boolean flag6 = l5 < i5 || l5 <= 168 - midBarHeight;
            if (flag5) {
                if (flag6) {
                    copyBuffer(g, 0, hudY, screenCenterX, midBarHeight, 0 - j5, hudY - l5);
                } else {
                    int i6 = 168 - l5;
                    copyBuffer(g, 0, hudY, screenCenterX, i6, 0 - j5, hudY - l5);
                    copyBuffer(g, 0, hudY + i6, screenCenterX, midBarHeight - i6, 0 - j5, hudY + i6);
                }
            } else if (flag6) {
                int i6 = 144 - j5;
                copyBuffer(g, 0, hudY, i6, midBarHeight, 0 - j5, hudY - l5);
                copyBuffer(g, 0 + i6, hudY, screenCenterX - i6, midBarHeight, 0 + i6, hudY - l5);
            } else {
                int i6 = 144 - j5;
                int j6 = 168 - l5;
                copyBuffer(g, 0, hudY, i6, j6, 0 - j5, hudY - l5);
                copyBuffer(g, 0 + i6, hudY, screenCenterX - i6, j6, 0 + i6, hudY - l5);
                copyBuffer(g, 0, hudY + j6, i6, midBarHeight - j6, 0 - j5, hudY + j6);
                copyBuffer(g, 0 + i6, hudY + j6, screenCenterX - i6, midBarHeight - j6, 0 + i6, hudY + j6);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Leaves g clipped to the map view below hudY for the drawing that follows.
        g.setClip(0, hudY, screenCenterX, midBarHeight);
    }

    /**
     * Dirty bits for the screen and HUD; paintMenu treats any non-zero value as a request to blit,
     * and paintHud reads bits 2, 4 and 32.
     */
    static int currentScreen;
    /**
     * A non-zero value requests a rebuild of the offscreen menu page.
     */
    private static int dragIndex;
    static BitmapFont[] sprites;
    private static BitmapFont activeSheet;
    public static BitmapFont renderer;
    private static String versionString = "x.x.x";
    private static boolean active = false;
    private static long frameStart;
    static int frameDelta = 0;
    private static long elapsed = 0L;
    private static Image backImage;
    private static Graphics offscreenGraphics;
    private static int animTick;
    private static int gameState;
    private static int pendingIds[] = new int[8];
    private static int pendingCounts[] = new int[8];
    static int lastStage = -1;
    private static int titleTimer = -1;
    private static int menuPos;
    private static int cameraX;
    /**
     * String ids for the menu title, indexed by menuPos.
     */
    private static int colorTable[] = {
            206, 206, 219
        };
    /**
     * When false, measureText and drawStatLines compute heights without drawing.
     */
    private static boolean drawEnabled;
    /**
     * Row widths, minus one, of the side triangles drawn in paintMenu.
     */
    private static int animSequence[] = {
            0, 1, 2, 1, 0
        };
    static Sprite targetEntity;
    static Sprite activeEffect;
    /**
     * Milliseconds counted by tickEffect in the current effect phase.
     */
    static long effectTimerMs;
    static Sprite bannerActor;
    static long bannerTimer;
    static int subState;
    static int detailLevel;
    private static Sprite camera;
    private static int flashTimer;
    private static String message;
    private static int messageTimer;
    /**
     * Requests a full HUD redraw; queueCommand sets it and paintHud clears it at the end.
     */
    static boolean gameOver;
    static boolean hpRedraw;
    static boolean gameOver2;
    static boolean goldRedraw;
    static boolean bossActive;
    private static int hudAlpha;
    private static int cameraZoom;
    /**
     * shakeTime and shakeAmount are the first map column and row held in the ring buffer.
     */
    private static int shakeTime;
    private static int shakeAmount;
    /**
     * flashTime and flashAlpha are the ring offsets: the buffer column and row where shakeTime and
     * shakeAmount are stored.
     */
    private static int flashTime;
    private static int flashAlpha;
    /**
     * musicLooping and forceRebuild each force a full buffer rebuild on the next renderMap; both
     * are cleared there.
     */
    private static boolean musicLooping;
    static int hudY;
    static int screenCenterX;
    static int midBarHeight;
    private static boolean forceRebuild;
    /**
     * One tile id per map cell, read by drawTile; 255 means empty.
     */
    private static byte[] rawSpriteBytes;
    static int mapWidth;
    static int mapHeight;
    private static int mapSize;
    private static byte[] animFrames;
    private static short[] animDurations;
    private static short[] offsetX;
    private static short[] offsetY;
    private static boolean[] animDone;
    /**
     * Entry 2 is the number of valid entries in visibleList.
     */
    private static int[] channelVolumes;
    private static short[] visibleList;
    /**
     * The 48 px cell the camera was in at the last layer refresh.
     */
    private static int cacheCol;
    private static int cacheRow;
    static short combo;
}
