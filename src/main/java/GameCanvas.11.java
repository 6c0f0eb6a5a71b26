/*
 * Runs the results screen of a MIDP Canvas and loads entries from packed resource files, keeping
 * all state in static fields. loadResourceTable reads a file's offset table and can cache every
 * entry; loadResource then returns one entry, either from that cache or by reopening the file and
 * seeking to it. drawResults is a per-frame state machine driven by resultsStep. Each step moves a
 * score line's x from bottomY toward its resting x, 20 pixels per frame, in backBuffer via
 * screenGraphics, adds the line to roundScore and copies the buffer to the screen. processKeys
 * reads keyState to fast-forward that sequence or leave once resultsStep reaches 15, while saveState
 * and restoreState snapshot and roll back the run counters.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method reads and writes one shared set of fields no matter which
 * instance is running.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int animTimer;
    public static Sprite[] sprites;
    public static Sprite textRenderer;
    public static String version = "x.x.x";
    public static int borderColor = -1;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte[] extraLines;
    public static GameObject[] actorList;
    public static int frameCounter;
    public static int animIndex;
    public static int skillLevel;
    /**
     * Indexed by skillLevel; drawResults multiplies each value by its counter to score a line,
     * in display order A, B, D, C, E.
     */
    public static final int[] pointsA;
    public static final int[] pointsB;
    public static final int[] pointsC;
    public static final int[] pointsD;
    public static final int[] pointsE;
    /**
     * Rows are indexed by skillLevel; columns 0 to 4 match retryCount directly and column 5
     * serves every retryCount above 4.
     */
    public static final int[][] bonusTable;
    public static int levelIndex;
    public static int stage;
    public static int comboIndex;
    public static int followOffsetX;
    public static int currentEntryBase;
    public static int animStep2;
    public static int accumY;
    public static int scrollOffset;
    /**
     * Element 0 of each row is the getPackedBlob index of its display text and element 3 the stage
     * on which the row is revealed; levelLocked needs at least as many entries as this table has
     * rows.
     */
    public static final int[][] itemTable;
    /**
     * One flag per itemTable row: 0 means not yet shown, and the results screen sets it to 1 so
     * each row is announced only once.
     */
    public static byte[] levelLocked;
    public static byte savedLevel;
    public static int keyState;
    /**
     * Path reopened by loadResource when entries are not cached; null after resetResources.
     */
    public static String currentResource;
    /**
     * Offsets are relative to the start of the data area, which follows the 2-byte count and the
     * 4-byte offsets.
     */
    public static int[] resourceOffsets;
    public static int resourceCount;
    /**
     * Non-null only when loadResourceTable was called with load true.
     */
    public static byte[][] resourceCache;
    public static int elapsedMillis;
    public static int bonusPoints;
    public static boolean bossActive;
    public static int roundScore;
    public static boolean completed;
    public static int money;
    public static int savedTotal;
    public static short countA;
    public static short countB;
    public static short countC;
    public static short countD;
    public static short countE;
    public static short retryCount;
    public static short countF;
    public static short savedCountA;
    public static short savedCountB;
    public static short savedCountC;
    public static short savedCountD;
    public static short savedCountE;
    public static short savedCountF;
    public static short bonusTimer;
    /**
     * Results step: -1 starts the screen, 0 to 14 reveal lines (11 has no case and is skipped), 15
     * commits, and from 20 on drawResults stops updating the buffer.
     */
    public static short resultsStep;
    /**
     * Current x of the sliding line; reset to bottomY when a step finishes and reduced by 20 each
     * frame.
     */
    public static int stateTimer;
    public static int textY;
    /**
     * Set to 26 when any item is announced, which pushes the rest of the results layout down.
     */
    public static int lineOffset;
    /**
     * When true, each finished case falls straight into the next, so the remaining lines are drawn
     * in a single call.
     */
    public static boolean doubleSpeed;
    /**
     * Starting x of each slide; processKeys sets it to 5 so that slides finish on their first
     * frame.
     */
    public static int bottomY;

    // Resource file layout: 16-bit entry count, then one 32-bit offset per entry, then the data.
    private static boolean loadResourceTable(String file, boolean load) {
        // Drops any previous table first, so after a failure no old table survives, and
        // resourceCount keeps whatever value was read before the error.
        resetResources();

        currentResource = file;

        try {
            System.gc();
            // getResourceAsStream returns null for a missing file; the first read then throws and
            // the method returns false.
            InputStream is = "a".getClass().getResourceAsStream(file);
            System.gc();
            // Count and offsets are little-endian, low byte first: count bytes 03 00 give 3
            // entries.
            resourceCount = (is.read() & 0xFF);
            resourceCount += ((is.read() & 0xFF) << 8);
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = (is.read() & 0xFF);
                resourceOffsets[i] += ((is.read() & 0xFF) << 8);
                resourceOffsets[i] += ((is.read() & 0xFF) << 16);
                resourceOffsets[i] += ((is.read() & 0xFF) << 24);
            }

            // Loading everything now means later loadResource calls never reopen the file.
            if (load == true) {
                // Sized resourceCount, but the last slot is never filled because the final offset
                // only marks where the data ends.
                resourceCache = new byte[resourceCount][];
                // Offsets 0, 100, 250 give entry 0 with 100 bytes and entry 1 with 150 bytes.
                // Reads are sequential, so each entry's bytes must directly follow the previous
                // entry's, in offset order.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    // Entries whose size is zero or negative get no array and no read, leaving a
                    // null slot.
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceCache[i] = new byte[size];
                        is.read(resourceCache[i]);
                    }
                }
            }

            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            // A missing file or any I/O error ends here; currentResource stays set to file.
            return false;
        }
    }

    /**
     * After this, loadResource returns null for every index, because resourceCount 0 fails its
     * bound check.
     */
    private static void resetResources() {
        currentResource = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index of the current file, or null for an index outside 0 to resourceCount - 2
     * or for an entry of size 0.
     */
    private static byte[] loadResource(int index) {
        byte[] ret = null;
        // resourceCount - 1 is the number of real entries, since the last offset is an end marker.
        if ((index < 0) || (index >= resourceCount - 1)) {
            return null;
        }

        int size;
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }

        // With a cache, the slot is returned as stored, which is null for an entry that had no
        // positive size.
        if (resourceCache != null) {
            ret = resourceCache[index];
        } else {
            try {
                InputStream is;

                // With 3 entries and an offset of 100, the stream skips 2 + 12 + 100 = 114 bytes
                // to reach the entry.
                int datOffset = 2 + (resourceCount * 4) + resourceOffsets[index];
                is = "a".getClass().getResourceAsStream(currentResource);
                is.skip(datOffset);
                ret = new byte[size];
                is.read(ret);
                is.close();
            } catch (Exception e) {
            }
            System.gc();
        }

        return ret;
    }

    /**
     * Repaints one 14-pixel row centred on textY. The clip confines the background redraw (sprite
     * 42, or black fill if it is missing) to that row, which erases the previous frame's copy of
     * the sliding text without touching the lines above it. Callers pass screenGraphics, so the
     * same clip also bounds the drawBandLines call.
     */
    private static void drawHeader(Graphics g) {
        g.setClip(0, textY - 7, 240, 14);
        g.setColor(0xff0000);
        if (sprites[42] != null) {
            sprites[42].setFrame(0);
            sprites[42].draw(g, 0, 120, 150, 0);
        } else {
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 300);
            g.setColor(0xff0000);
        }
        drawBandLines(screenGraphics, 71 + lineOffset, 200, -847151431, -843467302, 0xffffff);
    }

    // Results screen: each call reveals one more line; doubleSpeed runs through the remaining lines at once.
    private static void drawResults(Graphics g) {
        // Below 20 the back buffer is still being built; from 20 on, each call only copies the
        // finished buffer and draws the soft keys.
        if (resultsStep < 20) {
            Sprite.flush(screenGraphics);

            // There is no case 11, so a normal call moves from step 10 to 12; a doubleSpeed
            // fall-through from case 10 enters case 12 with resultsStep still at 11.
            if (resultsStep == 11) {
                resultsStep++;
            }

            // A finished case either breaks, so the increment after the switch advances one step
            // per call, or under doubleSpeed increments and falls into the next case. Sliding
            // cases that return early leave resultsStep unchanged, so the same step repeats on the
            // next frame.
            switch (resultsStep) {
                case -1: {
                    // Redraws the full background and lists the newly revealed items from the top.
                    textY = 12;
                    int i = 0;
                    textRenderer.setFrame(0);
                    screenGraphics.setClip(0, 0, 240, 300);
                    if (sprites[42] != null) {
                        sprites[42].setFrame(0);
                        sprites[42].draw(screenGraphics, 0, 120, 150, 0);
                    } else {
                        screenGraphics.setColor(0x0);
                        screenGraphics.fillRect(0, 0, 240, 300);
                    }
                    boolean first = true;

                    // Only rows still at 0 in levelLocked that belong to the current stage are
                    // listed, and each is marked 1 so it never appears again.
                    for (i = 0; i < itemTable.length; i++) {
                        if (levelLocked[i] == 0) {
                            if (itemTable[i][3] == stage) {
                                levelLocked[i] = 1;
                                // The heading and its bands are drawn once, above the first
                                // revealed item only.
                                if (first == true) {
                                    drawBandLines(screenGraphics, (textY - 12) + 1, 21, -3004672, -181746, 0xffffff);
                                    drawBandLines(screenGraphics, textY + 12, 21 + 18, -847151431, -843467302, 0xffffff);
                                    textRenderer.setFrame(1);
                                    textRenderer.draw(getPackedBlob(374), 120, textY - 0, Graphics.HCENTER | Graphics.VCENTER);
                                    textY += 20;
                                    first = false;
                                }

                                textRenderer.setFrame(0);
                                textRenderer.draw(getPackedBlob(itemTable[i][0]), 120, textY, Graphics.HCENTER);
                                textY += 13;

                                lineOffset = 26;
                            }
                        }
                    }

                    if (doubleSpeed == true) {
                        resultsStep++;
                    } else {
                        break;
                    }
                }

                case 0: {
                    // Places the first score row below the title, lower by lineOffset when items
                    // were listed.
                    textY = 79 + lineOffset;

                    screenGraphics.setClip(0, 0, 240, 300);
                    drawBandLines(screenGraphics, 47 + lineOffset + 1, 21, -3004672, -181746, 0xffffff);
                    drawBandLines(screenGraphics, 47 + lineOffset + 24, 200, -847151431, -843467302, 0xffffff);

                    textRenderer.setFrame(1);
                    textRenderer.draw(getPackedBlob(359), 120, 59 + lineOffset - 0, Graphics.HCENTER | Graphics.VCENTER);
                    stateTimer = bottomY;
                    if (doubleSpeed == true) {
                        resultsStep++;
                    } else {
                        break;
                    }
                }

                case 1: {
                    drawHeader(screenGraphics);
                    // Step 1 draws its label at x 5 immediately, with no slide and no score.
                    stateTimer -= 20;
                    textRenderer.setFrame(0);
                    textRenderer.draw(getPackedBlob(360), 5, textY, Graphics.VCENTER);
                    textY += 13;

                    stateTimer = bottomY;
                    if (doubleSpeed == true) {
                        resultsStep++;
                    } else {
                        break;
                    }
                }

                case 2: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(361);
                    // 185000 ms gives 185 s, shown as 3:05 after the seconds are padded to two
                    // digits. It scores 1000 because 185 < 240; 240 s or more scores 500.
                    int secs = elapsedMillis / 1000;
                    int min = secs / 60;
                    int sec = secs % 60;
                    String timeText = " " + min + ":";
                    if (sec < 10) {
                        timeText = timeText + "0";
                    }
                    timeText = timeText + sec;
                    int xpScore = (elapsedMillis / 1000) < 240 ? 1000 : 500;
                    // Until x reaches 5, the line is drawn at stateTimer and the frame ends early.
                    // With bottomY at 5, the first frame already gives -15, so the line lands at
                    // once.
                    if (stateTimer > 5) {
                        textRenderer.draw(concatString(str, timeText), stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        // Copies only the top 280 rows; because the early return skips
                        // drawSoftKeys, the bottom 20 rows stay as last drawn.
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(concatString(str, timeText), 5, textY, Graphics.VCENTER);
                        roundScore += xpScore;
                        // 240 / 2 + 115 places right-aligned values at x 235.
                        textRenderer.draw("" + xpScore, 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 3: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(362);
                    if (stateTimer > 5) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 5, textY, Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 4: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(363);
                    // Steps 4 to 7 stop at x 11 instead of 5, which indents their labels.
                    if (stateTimer > 11) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 11, textY, Graphics.VCENTER);
                        // The product is cast to short, so totals above 32767 wrap; countA 3 with
                        // pointsA 50 adds 150 and shows "3 X 50".
                        short xpScore = (short) (countA * pointsA[skillLevel]);
                        roundScore += xpScore;
                        textRenderer.draw(countA + " X " + pointsA[skillLevel], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 5: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(364);
                    if (stateTimer > 11) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 11, textY, Graphics.VCENTER);
                        short xpScore = (short) (countB * pointsB[skillLevel]);
                        roundScore += xpScore;
                        textRenderer.draw(countB + " X " + pointsB[skillLevel], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 6: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(365);
                    if (stateTimer > 11) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 11, textY, Graphics.VCENTER);
                        // This step pairs label 365 with countD and pointsD, and the next step
                        // pairs 366 with countC, so label indexes and counters must be changed
                        // together.
                        short xpScore = (short) (countD * pointsD[skillLevel]);
                        roundScore += xpScore;
                        textRenderer.draw(countD + " X " + pointsD[skillLevel], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 7: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(366);
                    if (stateTimer > 11) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 11, textY, Graphics.VCENTER);
                        short xpScore = (short) (countC * pointsC[skillLevel]);
                        roundScore += xpScore;
                        textRenderer.draw(countC + " X " + pointsC[skillLevel], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 8: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(367);
                    if (stateTimer > 5) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 5, textY, Graphics.VCENTER);
                        short xpScore = (short) (countE * pointsE[skillLevel]);
                        roundScore += xpScore;
                        textRenderer.draw(countE + " X " + pointsE[skillLevel], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 9: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(368);
                    if (stateTimer > 5) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 5, textY, Graphics.VCENTER);
                        // Any retryCount above 4 reads column 5; retryCount 7 reads
                        // bonusTable[skillLevel][5].
                        roundScore += bonusTable[skillLevel][retryCount > 4 ? 5 : retryCount];
                        textRenderer.draw("" + bonusTable[skillLevel][retryCount > 4 ? 5 : retryCount], 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 10: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    byte[] str = getPackedBlob(369);
                    if (stateTimer > 5) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 5, textY, Graphics.VCENTER);
                        // bonusTimer is added unscaled and shown as is.
                        roundScore += bonusTimer;
                        textRenderer.draw("" + bonusTimer, 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);
                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 12: {
                    // Shows the buffer without a slide and leaves a 6-pixel gap before the total
                    // line.
                    g.drawImage(backBuffer, 0, 0, 0);
                    textY += 6;
                    stateTimer = bottomY;
                    if (doubleSpeed == true) {
                        resultsStep++;
                    } else {
                        break;
                    }
                }

                case 13: {
                    drawHeader(screenGraphics);
                    stateTimer -= 20;
                    textRenderer.setFrame(0);
                    byte[] str = getPackedBlob(371);
                    if (stateTimer > 5) {
                        textRenderer.draw(str, stateTimer, textY, Graphics.VCENTER);
                        Sprite.flush(g);
                        g.setClip(0, 0, 240, 280);
                        g.drawImage(backBuffer, 0, 0, 0);
                        return;
                    } else {
                        textRenderer.draw(str, 5, textY, Graphics.VCENTER);
                        textRenderer.draw(roundScore + "", 240 / 2 + 115 + 0, textY, Graphics.RIGHT | Graphics.VCENTER);

                        // The round total is added to money here, so case 14 displays money with
                        // this round already included.
                        money += roundScore;

                        textY += 13;

                        stateTimer = bottomY;
                        if (doubleSpeed == true) {
                            resultsStep++;
                        } else {
                            break;
                        }
                    }
                }

                case 14: {
                    screenGraphics.setColor(12874550);
                    screenGraphics.setClip(0, 0, 240, 300);

                    textRenderer.setFrame(1);
                    textRenderer.draw(getPackedBlob(373), 5, 239 + lineOffset, Graphics.VCENTER);
                    textRenderer.draw(money + "", 240 / 2 + 115 + 0, 239 + lineOffset, Graphics.RIGHT | Graphics.VCENTER);

                    textRenderer.draw(getPackedBlob(372), 5, 252 + lineOffset, Graphics.VCENTER);

                    // Rank comes from roundScore: above 1800 is A, 1001 to 1800 is B, anything
                    // else is C; 1500 gives B.
                    if (roundScore > 1800) {
                        textRenderer.draw("A", 240 / 2 + 115 + 0, 252 + lineOffset, Graphics.RIGHT | Graphics.VCENTER);
                    } else if (roundScore > 1000) {
                        textRenderer.draw("B", 240 / 2 + 115 + 0, 252 + lineOffset, Graphics.RIGHT | Graphics.VCENTER);
                    } else {
                        textRenderer.draw("C", 240 / 2 + 115 + 0, 252 + lineOffset, Graphics.RIGHT | Graphics.VCENTER);
                    }

                    if (doubleSpeed == true) {
                        resultsStep++;
                    } else {
                        break;
                    }
                }

                case 15: {
                    // Records levelIndex, then saves and commits; having no break, this case
                    // leaves the switch after running.
                    savedLevel = (byte) levelIndex;
                    saveCheckpoint();
                    commitResults();
                    applySetting(true);
                }
            }

            // Advances one step per normal call; after case 15 the index keeps counting to 20 with
            // no matching case.
            resultsStep++;

            Sprite.flush(g);
            // completed is set by resetRoundScore; the setting is applied once on this pass and
            // the flag is cleared.
            if (completed == true) {
                applySetting(true);
                completed = false;
            }
        }

        // Runs on every call, including after resultsStep reaches 20, copying the whole buffer and
        // drawing the soft keys.
        g.setClip(0, 0, 240, 300);
        g.drawImage(backBuffer, 0, 0, 0);

        // Before step 15 both branches use the same soft keys; afterwards stage 0 and other stages
        // differ only in the first key.
        if (stage == 0) {
            if (resultsStep < 15) {
                drawSoftKeys(g, 0x3c, 0x3a);
            } else {
                drawSoftKeys(g, 0x3c, 0x3b);
            }
        } else {
            if (resultsStep < 15) {
                drawSoftKeys(g, 0x3c, 0x3a);
            } else {
                drawSoftKeys(g, 57, 0x3b);
            }
        }
    }

    private static void processKeys() {
        // Once the results are done, this key group leaves to screen 100 when bossActive and to
        // screen 10 otherwise; stage 0 never takes this path.
        if ((keyState & 0x408000) != 0 && stage != 0 && resultsStep >= 15) {
            resetStats();
            if (bossActive == true)
                setScreen(100);
            else
                setScreen(10);
        }

        // While lines are still being revealed, the other key group sets bottomY to 5 and
        // doubleSpeed, so the next drawResults call finishes every remaining slide in one frame.
        // From step 15 on, the same keys leave to screen 12.
        if (resultsStep < 15 && ((keyState & 0x4020) != 0 || (keyState & 0x810000) != 0)) {
            bottomY = 5;
            doubleSpeed = true;
        } else if ((keyState & 0x4020) != 0 || (keyState & 0x810000) != 0) {
            resetStats();
            setScreen(12);
        }
    }

    /**
     * Zeroes roundScore and sets completed, so the next drawResults pass below step 20 calls
     * applySetting(true) once.
     */
    private static void resetRoundScore() {
        roundScore = 0;
        if (roundScore < 0) {
            roundScore = 0;
        }

        completed = true;
    }

    /**
     * Copies money, elapsedMillis (into bonusPoints) and the six counters into their saved fields.
     * restoreState copies the same set back, so a field added to one method must be added to the
     * other.
     */
    private static void saveState() {
        savedTotal = money;
        bonusPoints = elapsedMillis;
        savedCountA = countA;
        savedCountB = countB;
        savedCountC = countC;
        savedCountD = countD;
        savedCountE = countE;
        savedCountF = countF;
    }

    /**
     * Rolls back to the last saveState values, or to the default zeros if saveState never ran.
     */
    private static void restoreState() {
        money = savedTotal;
        elapsedMillis = bonusPoints;
        countA = savedCountA;
        countB = savedCountB;
        countC = savedCountC;
        countD = savedCountD;
        countE = savedCountE;
        countF = savedCountF;
    }
}
