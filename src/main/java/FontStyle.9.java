/*
 * Runs the game's per-frame world logic on an LCDUI canvas, keeping all state in static fields:
 * sprite lists, typed pools, a 400-slot sprite registry and per-layer tile lists built from a cell
 * grid. updateSprites advances every sprite and drives the player through a numbered state
 * machine, then compacts the active list and replays sprites queued during the pass.
 * collectTileRegion fills layerTiles and channelVolumes, which renderSprites reads to interleave
 * layer-0 tiles with depth-sorted sprites, and renderEffects draws overlays on top. While hasSave
 * is true, addSortedSprite queues sprites instead of inserting them, so the update loop never sees
 * its list shift.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FontStyle extends Canvas implements Runnable {
    static int lastCmd;
    private static int selection;
    public static TextRenderer renderer;
    private static int auxCounter;
    private static String versionText = "x.x.x";
    private static long startTime;
    /**
     * Elapsed-time step for the frame: subtracted from hurtTimer and powerTime and added to
     * idleTime in updateSprites.
     */
    static int frameDelta = 0;
    private static long lastFrameTime = 0L;
    private static Graphics bufferGraphics;
    /**
     * Stays true for the whole of player state 3 and is cleared on the frame its animation ends.
     */
    public static boolean actionPending;
    private static int[] lookupTable;
    private static int[] secondTable;
    private static boolean stateFlag;
    /**
     * While null, idle time builds up in player states 0 and 22 and can trigger the banner.
     */
    static Sprite primaryScene;
    static Sprite bannerActor;
    /**
     * Set to 3000 when the banner starts; idleTime only accumulates while this is zero or less.
     */
    static long bannerTimer;
    /**
     * The three camera fields are reset at the end of every player update and set again only for
     * certain states or attachments.
     */
    static boolean cameraEnabled;
    static int cameraLimit;
    static int cursorY;
    static int menuChoice;
    private static int currentScreen;
    private static int menuTop;
    static int gameScreen;
    private static Sprite player;
    static boolean gameOver;
    static boolean goldRedraw;
    static boolean bossActive;
    /**
     * Indexed by gameScreen; a value of 2 gives cameraLimit 20 in the camera states.
     */
    static final int[] screenTypes;
    private static int loadState;
    /**
     * Pools filled through addToPool, where a slot holding a type-0 sprite counts as free.
     */
    static Sprite[] projectiles;
    static Sprite[] bulletSprites;
    static Sprite[] debris;
    static Sprite[] coins;
    static Sprite[] itemSprites;
    static Sprite[] projectileSprites;
    static Sprite[] doors;
    static Sprite[] platformSprites;
    static Sprite[] decorSprites;
    static Sprite focusedSprite;
    /**
     * Kept in ascending layer order over its first activeCount2 entries; addSortedSprite refuses
     * entries past 250.
     */
    static Sprite[] activeSprites;
    static int activeCount2;
    /**
     * Appended by addOverlaySprite in arrival order, at most 150 entries.
     */
    static Sprite[] extraSprites;
    static int extraSpriteCount;
    private static int deferredCount;
    /**
     * Queue of sprites added while an update runs, at most 62, replayed at the end of
     * updateSprites.
     */
    private static Sprite[] decorations;
    private static int decorationCount;
    private static Sprite[] eventSprites;
    /**
     * Sprites take the first null slot; findRegistrySlot and the removal loop search it linearly.
     */
    static Sprite[] spriteRegistry;
    /**
     * True only while updateSprites runs; it routes addSortedSprite into the deferred queue.
     */
    private static boolean hasSave;
    /**
     * Permutation of indices into renderSprites' sorted array, reordered by the matching keys in
     * keyPressTimes.
     */
    private static int[] keyHoldTimes;
    private static int[] keyPressTimes;
    private static int drawCount;
    private static int extraCount;
    /**
     * Per tile id: animFlags gives its layer, offsetX/offsetY its position, animDone marks it as
     * already collected.
     */
    private static byte[] animFlags;
    private static short[] offsetX;
    private static short[] offsetY;
    private static boolean[] animDone;
    private static Sprite[] animSprites;
    /**
     * Bucket index of the grid: the ids for cell c sit in cellItems from cellStarts[c] up to
     * cellStarts[c + 1].
     */
    private static short[] cellItems;
    private static short[] cellStarts;
    /**
     * Per-layer count of valid ids at the front of the matching layerTiles row.
     */
    private static int[] channelVolumes;
    private static short[][] layerTiles;
    private static int gridCols;
    private static int gridRows;
    /**
     * Packed sprite records from snapshotSprites, with nextScreen holding the screen they came
     * from.
     */
    private static byte[] extraData;
    private static byte nextScreen;
    static int remainingLives;
    static int heldKeys;
    static int releasedKeys;
    static boolean inputPending;
    static short bonus;
    static short combo;
    /**
     * checkpoint and logoY hold bonus and combo as they were at the last snapshot.
     */
    private static short checkpoint;
    private static short logoY;

    // Serializes every active and extra sprite into extraData.
    static void snapshotSprites() {
        // The first pass writes each sprite into a throwaway 256-byte buffer only to sum the
        // returned lengths, so the real buffer is sized exactly. The second pass writes the
        // records back to back in the same order, active then extra. Example: records of 10, 12
        // and 8 bytes give a 30-byte buffer with offsets 0, 10 and 22.
        nextScreen = (byte) gameScreen;
        int total = 0;
        byte[] probe = new byte[256];
        for (int i = 0; i < activeCount2; i++) total += activeSprites[i].writeState(probe, 0);
        for (int i = 0; i < extraSpriteCount; i++) total += extraSprites[i].writeState(probe, 0);
        byte[] buf = new byte[total];
        int pos = 0;
        for (int i = 0; i < activeCount2; i++) pos += activeSprites[i].writeState(buf, pos);
        for (int i = 0; i < extraSpriteCount; i++) pos += extraSprites[i].writeState(buf, pos);
        extraData = buf;
        checkpoint = bonus;
        logoY = combo;
    }

    private static void clearTileGrid() { cellStarts = null; cellItems = null; }

    static void resetGame(int nextMode) {
        loadState = 42;
        // Reached from player state 2 once its animation has finished.
        setState(4);
        currentScreen = -1;
        queueCommand(11);
        menuTop = 0;
        selection = -1;
        lastCmd = -1;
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
        if (hasSave) {
            // With the queue full the sprite is dropped silently.
            if (deferredCount == 62) return;
            decorations[deferredCount++] = sprite;
        } else {
            if (activeCount2 == 250) return;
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
            int slot = activeCount2;
            while (slot > 0 && activeSprites[slot - 1].layer > layer) {
                activeSprites[slot] = activeSprites[slot - 1];
                slot--;
            }
            activeSprites[slot] = sprite;
            activeCount2++;
        }
    }

    /**
     * Unlike addSortedSprite this ignores hasSave and appends at once, without layer ordering.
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
        // Sprites spawned during this pass, including projectiles and trails below, are queued
        // until the flag is cleared.
        hasSave = true;

        for (i = 0; i < activeCount2; i++) {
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

        for (i = 0; i < extraCount; i++) {
            animSprites[i].update();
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
            if (Sprite.state != 2 && !p.canMoveTo(p.posX, p.posY, false)) {
                p.posX = oldWorldX;
                p.posY = oldWorldY;
            }

            if ((Sprite.state == 0 || Sprite.state == 1 || Sprite.state == 3) && inputPending && (releasedKeys & 0x4020) != 0) {
                inputPending = false;
                Sprite.queuedAction = 1;
            }

            switch (Sprite.state) {
                case 2:
                    if (animDones != 0) resetGame(42);
                    break;
                // Attacks once per new animation frame; when the animation ends it chains into
                // state 3 again only if a combo was queued and a power is active.
                case 3:
                    if (p.frame != p.lastFrame) {
                        p.markFrame();
                        p.triggerAttack(true);
                    }
                    if ((remainingLives & 0x4020) != 0) Sprite.comboQueued = true;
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
                        playSong(8, 1);
                        if (Sprite.heldItem.params[3] == 0) {
                            gameOver = true;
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
                        resetRun();
                        Sprite.pickupCount = 0;
                        bossActive = true;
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
                    } else if ((remainingLives & 0x4020) != 0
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
                                Sprite.typeAnimations[Sprite.projectileTypes[Sprite.heldItem.params[1]]][0],
                                p.facing == 1 ? targetArea[0] : targetArea[2],
                                p.posY >> 8, ++Sprite.nextId);
                            addToPool(projectile, debris);
                            projectile.owner = p;
                            addSortedSprite(projectile, (byte) 6);

                            // A count of -1 is never decremented. Example: count 1 drops to 0,
                            // sets goldRedraw and forces animDones, so the state ends in 28 with
                            // gameOver set.
                            if (Sprite.heldItem.params[3] != -1) {
                                Sprite.heldItem.params[3]--;
                                goldRedraw = true;
                            }
                            if (Sprite.heldItem.params[3] == 0) animDones = 1;
                        }
                    }
                    if (animDones != 0) {
                        if (Sprite.heldItem.params[3] == 0) {
                            gameOver = true;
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
                        gameOver = true;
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
                            transitionTo(Sprite.exitTarget, 0, 0, 0);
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
                    if ((Sprite.state == 0 || Sprite.state == 22) && primaryScene == null) {
                        if (Sprite.idleTime > 5000) {
                            bannerTimer = 3000L;
                            bannerActor.setAnimation(36);
                            Sprite.idleTime = 0;
                        }
                        if (bannerTimer <= 0L) Sprite.idleTime += frameDelta;
                    }
                    if (Sprite.state == 22 || Sprite.state == 23) {
                        p.handleMovement(22, 23);
                    } else {
                        p.handleMovement(0, 1);
                    }
                    break;
            }
            cameraEnabled = false;
            cameraLimit = 0;
            cursorY = 0;
            switch (Sprite.state) {
                case 1:
                case 11:
                case 20:
                case 23:
                case 29:
                case 31:
                case 39:
                    cameraEnabled = true;
                    if (screenTypes[gameScreen] == 2) {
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
        for (i = 0; i < projectiles.length; i++) {
            if (projectiles[i] == null || projectiles[i].type != 3
                || (projectiles[i].animation != projectiles[i].facing + 16 && projectiles[i].animation != projectiles[i].facing + 18
                    && projectiles[i].animation != projectiles[i].facing + 30)) continue;
            int[] area = projectiles[i].getAttackBox();
            if (!Sprite.checkArea(area) || projectiles[i].frame == projectiles[i].lastFrame) continue;
            Sprite trail = new Sprite((byte) 13,
                new int[]{3, (projectiles[i].posY >> 8) - area[1], 0},
                23, projectiles[i].facing == 1 ? area[0] : area[2],
                (projectiles[i].posY >> 8) + 1, ++Sprite.nextId);
            // hasSave is still true here, so the trail is queued and inserted after compaction.
            addSortedSprite(trail, (byte) 6);
        }

        // close the gaps left by removed sprites
        if (freed > 0) {
            // j scans ahead for the next non-null entry and moves it into the gap at i, keeping
            // relative order and so the layer sorting. Example: [A,-,-,B,C] with freed 2 moves B
            // to 1 and C to 2, then breaks when j reaches 5, leaving a count of 3.
            for (i = 0, j = 0; i < activeCount2; i++) {
                if (activeSprites[i] != null) continue;
                if (j <= i) j = i + 1;
                for (; j < activeCount2 && activeSprites[j] == null; j++);
                if (j == activeCount2) break;
                activeSprites[i] = activeSprites[j];
                activeSprites[j] = null;
            }
            activeCount2 -= freed;
        }
        for (i = 0; i < extraSpriteCount; i++) extraSprites[i].update();
        // Cleared before the replay so each queued sprite is inserted now rather than queued
        // again.
        hasSave = false;
        for (k = 0; k < deferredCount; k++) addSortedSprite(decorations[k], decorations[k].layer);
        deferredCount = 0;
    }

    /**
     * Hoare-style quicksort of keyHoldTimes by keyPressTimes; only the index array is reordered,
     * the keys stay in place.
     */
    private static void sortSpriteIndices(int lo, int hi) {
        int l = lo, r = hi;
        int pivot = keyPressTimes[keyHoldTimes[(lo + hi) / 2]];
        do {
            while (l < hi && keyPressTimes[keyHoldTimes[l]] < pivot) l++;
            while (r > lo && pivot < keyPressTimes[keyHoldTimes[r]]) r--;
            if (l <= r) {
                int tmp = keyHoldTimes[l]; keyHoldTimes[l] = keyHoldTimes[r]; keyHoldTimes[r] = tmp;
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
        for (int i = 0; i < activeCount2; i++) {
            Sprite s = activeSprites[i];
            if (s.isVisible()) sorted[count++] = s;
        }
        for (int j = 0; j < count; j++) {
            // Packed key: layer in the top bits, pixel y next, negated pixel x below that and the
            // low id byte last, giving order by layer, then y ascending, then x descending.
            // Example: layer 6, y 100, x 50, id 7 gives (6<<28)+(100<<18)+(-50<<8)+7.
            keyPressTimes[j] = (sorted[j].layer << 28) + ((sorted[j].posY >> 8) << 18)
                + ((-sorted[j].posX >> 8) << 8) + (sorted[j].id & 0xFF);
            keyHoldTimes[j] = j;
        }
        sortSpriteIndices(0, count - 1);
        // Layer-0 tile ids, already ordered by y then x by collectTileRegion.
        short[] order = layerTiles[0];
        int limit = channelVolumes[0];

        for (int i = 0; i < count; i++) {
            Sprite s = sorted[keyHoldTimes[i]];
            while (k < limit && offsetY[order[k]] << 8 <= s.posY && s.layer >= 6) drawSprite(g, order[k++]);
            while (k < limit && s.layer >= 7) drawSprite(g, order[k++]);
            s.draw(g);
        }
        while (k < limit) drawSprite(g, order[k++]);
    }

    private static void renderEffects(Graphics g) {
        // A menuChoice of 0 turns all overlay effects off.
        if (menuChoice == 0) return;
        renderer.letterSpacing = 2;
        for (int i = 0; i < activeCount2; i++) {
            Sprite s = activeSprites[i];
            if (s == null) continue;
            // Each sprite type keeps its effect kind and coordinates in different params slots.
            if (s.type == 3 && s.params[16] > 0) s.drawEffect(g, s.params[15], s.params[17], s.params[18]);
            if (s.type == 17 && s.params[3] > 0) s.drawEffect(g, s.params[0], s.params[1], s.params[2]);
            if (s.type == 27 && s.params[15] > 0) s.drawEffect(g, s.params[2], s.params[3], s.params[4]);
        }
        if (Sprite.flashTimer > 0) player.drawEffect(g, Sprite.effectKind, Sprite.effectX, Sprite.effectY);
    }

    private static void clearAllSprites() {
        for (int i = 0; i < projectiles.length; i++) projectiles[i] = null;
        for (int i = 0; i < bulletSprites.length; i++) bulletSprites[i] = null;
        for (int i = 0; i < debris.length; i++) debris[i] = null;
        for (int i = 0; i < coins.length; i++) coins[i] = null;
        for (int i = 0; i < itemSprites.length; i++) itemSprites[i] = null;
        for (int i = 0; i < eventSprites.length; i++) eventSprites[i] = null;
        for (int i = 0; i < projectileSprites.length; i++) projectileSprites[i] = null;
        for (int i = 0; i < doors.length; i++) doors[i] = null;
        for (int i = 0; i < platformSprites.length; i++) platformSprites[i] = null;
        for (int i = 0; i < decorSprites.length; i++) decorSprites[i] = null;
        focusedSprite = null;
        // These loops use the old counts, so they must run before the counts are zeroed below.
        for (int i = 0; i < activeCount2; i++) activeSprites[i] = null;
        for (int i = 0; i < extraSpriteCount; i++) extraSprites[i] = null;
        for (int i = 0; i < 400; i++) spriteRegistry[i] = null;
        for (int i = 0; i < extraCount; i++) animSprites[i] = null;
        for (int i = 0; i < deferredCount; i++) decorations[i] = null;
        deferredCount = 0; activeCount2 = 0; extraSpriteCount = 0; decorationCount = 0; drawCount = 0; extraCount = 0;
        // Zeroed tile counts mean no tiles are drawn until collectTileRegion runs again.
        for (int i = 0; i < 3; i++) channelVolumes[i] = 0;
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
        for (int k = 0; k < channelVolumes[layer]; k++) animDone[out[k]] = false;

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
                    if (animFlags[animId] != layer || animDone[animId]) continue;
                    animDone[animId] = true;
                    out[count++] = animId;
                }
                cell++;
            }
        }
        channelVolumes[layer] = count;
        // The ordered list is what renderSprites interleaves with sprites; an empty region sorts
        // nothing and leaves a count of 0.
        sortTileIndices(0, channelVolumes[layer] - 1, out, offsetY, offsetX);
    }
}
