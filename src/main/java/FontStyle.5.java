/*
 * Runs per-level timed scripts that move the camera, existing sprites or newly created sprites,
 * and drives the cycle of entering, playing and leaving a stage around them. Each level owns a
 * contiguous run of slots in the script tables. enterStage binds those slots through setupSlot.
 * tick then calls updateAll every frame, which steps each slot with runSlot, and exitStage
 * releases the slots once every one reports its script ended. Script blocks carry a frame number
 * and opcodes that set positions, animations and attribute bits or forward events; between blocks
 * runSlot can glide the target toward the next block's position. Positions are fixed point with 8
 * fractional bits, and camera coordinates are stored negated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontStyle extends Canvas implements Runnable {
    /**
     * Per slot, true while its script is running; setupSlot sets it, releaseSlot clears it, and
     * updateSlots only steps slots where it is true.
     */
    static boolean[] dirtyFlags;
    /**
     * Stage id of each level, searched linearly by enterStage, resetStage and event 35 to turn a
     * stage id into a level index.
     */
    private static short[] frameIndexTable;
    /**
     * Number of script slots owned by each level; a level's first slot is the sum of the counts of
     * the levels before it.
     */
    private static byte[] archive;
    /**
     * Start offset of each slot's script in code; the next entry is where that script ends, so
     * there is one more entry than there are slots.
     */
    private static short[] codeOffsets;
    private static byte[] code;
    /**
     * First slot and slot count of the level now playing, used by updateAll, exitStage and event
     * 35.
     */
    private static int activeBase;
    private static int activeCount;
    /**
     * Per-slot frame counter, reset to -1 so the first runSlot call brings it to 0.
     */
    private static int[] slotIndices;
    /**
     * Per-slot target kind: 1 moves the camera, 2 drives a sprite bound into enemyList, 3 drives a
     * sprite created into bulletList.
     */
    private static byte[] byteScratch;
    /**
     * Per-slot bits: value 1 enables per-frame gliding between blocks, value 2 makes updateSlots
     * restart the script when it ends.
     */
    private static byte[] slotFlags;
    private static int[] lastPos;
    /**
     * Offset of the slot's next command block, or -1 once its script has ended.
     */
    private static int[] nextPos;
    /**
     * Offset where the slot's script stops, taken from the following slot's start offset.
     */
    private static int[] endPos;
    /**
     * Per-frame step added to the target while gliding, in the same fixed point as positions.
     */
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Sprite bound to each kind 2 slot.
     */
    private static Sprite[] enemyList;
    /**
     * Sprite created for each kind 3 slot; paintSlots draws these.
     */
    private static Sprite[] bulletList;
    /**
     * Used as the slot count by updateSlots and paintSlots.
     */
    static int pendingKey;
    private static int bulletTimer;
    /**
     * Grows by 2 per tick up to 8 while the stage opening narrows the play area.
     */
    private static int zoomStep;
    /**
     * Top of the play area: 14 at stage start, 14 + zoomStep during the opening.
     */
    static int hudY;

    /**
     * Height of the play area: 146 at stage start, less twice zoomStep during the opening; opcode
     * 12 uses half of it to centre the camera.
     */
    static int midBarHeight;
    static Sprite cameraFocus;
    /**
     * Holds cameraFocus across a stage so restart can restore it.
     */
    private static Sprite bossSprite;
    private static Sprite dialog;
    /**
     * Set by enterStage; together with gameFlags bit value 1 it makes tick run the stage's scripts
     * to their end in one call.
     */
    private static boolean needsRedraw;

    private static int[] pendingIds = new int[8];
    private static int menuPos;
    private static int menuSize;
    private static int cameraX;

    static int dirtyFlags2;
    static boolean paused;



    private static Image offscreenImage;
    static int screenCenterX;


    private static int[] keyCodeList = new int[]{40, 51, 52, 53, 54, 55, 56, 34, 35};

    private static int counter;



    private static boolean stateFlag;
    static int subState;
    private static int lastCmd;
    private static int levelCount;
    static int detailLevel;
	private static long frameStart;
	private static long elapsed = 0L;

    private static boolean initialized = false;
    private static Sprite player;
    private static Sprite camera;
    static Sprite[] activeSprites;
    static int activeCount2;
    static Sprite[] extraSprites;
    static int extraSpriteCount;
    private static Sprite[] animSprites;
    private static int fadeMode;
    private static int fadeRate;
    private static int fadeLimit;
    private static short[] flags = new short[128];
    static int gameFlags;
    private static FontStyle instance;

    private static int extraCount;
    private static int camX;
    private static int camY;
    private static int fadeX;
    private static int fadeY;
    private static int messageTimer;
    private static String message;

    private static int dragIndex;

    static BitmapFont sprites[];

    private static String VERSION_KEY = "MIDlet-Version";


    /**
     * Rebinds a slot to the start of its script. It releases any earlier binding and resets the
     * frame counter, end offset and glide steps. For kinds 2 and 3 it reads a 16-bit operand after
     * the two-byte header. The flag sets or clears the restart bit that updateSlots checks.
     */
    private static void setupSlot(int slot, boolean flag) {
        // Release first so a sprite bound earlier gets its end event 23 before being replaced.
        releaseSlot(slot);

        dirtyFlags[slot] = true;
        slotIndices[slot] = -1;
        lastPos[slot] = -1;
        endPos[slot] = codeOffsets[slot + 1];
        deltaY[slot] = 0;
        deltaX[slot] = 0;
        int j1 = codeOffsets[slot] + 2;

        switch (byteScratch[slot]) {

            case 1: // '\001'
            default:
                break;

            case 2: // '\002'
                // Kind 2 binds the sprite with this id. Every match in activeSprites and then
                // animSprites gets event 22, and the last match found stays bound.
                int k1 = readShort(code, j1);
                j1 += 2;
                for (int l = 0; l < activeCount2; l++)
                    if (activeSprites[l] != null && activeSprites[l].id == k1) {
                        enemyList[slot] = activeSprites[l];
                        activeSprites[l].sendEvent(22, -1, -1);
                    }

                for (int i = 0; i < extraCount; i++) {
                    if (animSprites[i] != null && animSprites[i].id == k1) {
                        enemyList[slot] = animSprites[i];
                        animSprites[i].sendEvent(22, -1, -1);
                    }
                }

                break;

            case 3: // '\003'
                int i2 = readShort(code, j1);
                j1 += 2;
                // Kind 3 creates a fresh sprite whose type byte is the operand and gives it
                // attribute bit 0x10000.
                bulletList[slot] = new Sprite((byte) 1, new int[]{0}, (byte) i2, 0, 0, -1);
                bulletList[slot].attributes |= 0x10000;
                break;
        }
        // Skip one more 16-bit field so nextPos points at the first command block.
        j1 += 2;
        nextPos[slot] = j1;
        if (flag) {
            slotFlags[slot] |= 2;
            return;
        } else {
            // -3 is ~2, so only the restart bit is cleared.
            slotFlags[slot] &= -3;
            return;
        }
    }

    /**
     * Stops a slot: marks it idle, sends event 23 to its bound sprite, returns a bound sprite in
     * state 2 to mode 0, and drops both sprite references. An unbound slot only has its flag and
     * references cleared.
     */
    static void releaseSlot(int slot) {
        dirtyFlags[slot] = false;
        Sprite lc = enemyList[slot];
        if (lc != null) {
            lc.sendEvent(23, -1, -1);
            if (lc.state == 2)
                lc.setMode(0);
        }
        enemyList[slot] = null;
        bulletList[slot] = null;
    }

    /**
     * Starts the scripts of the level whose stage id matches; returns false and changes nothing if
     * no level has that id.
     */
    static boolean enterStage(int stageId) {
        int levelIndex = -1;
        for (int i = 0; i < levelCount; i++) {
            if (frameIndexTable[i] == stageId) {
                levelIndex = i;
                break;
            }
        }
        if (levelIndex < 0)
            return false;
        queueCommand(110);
        lastCmd = -1;
        Sprite.holdTimer = -1;
        needsRedraw = true;
        int key1 = (detailLevel << 8) + levelIndex + 1;
        for (int k = 0; k < 128 && flags[k] != 0 && !needsRedraw; k++)
            if (key1 == flags[k])
                needsRedraw = true;

        if (!needsRedraw) {
            int l;
            for (l = 0; l < 128 && flags[l] != 0; l++) ;
            if (l < 128)
                flags[l] = (short) key1;
        }
        bulletTimer = 0;
        zoomStep = 0;
        // The play area starts at full size; tick narrows it during the opening.
        hudY = 14;
        midBarHeight = 146;
        // cameraFocus is parked in bossSprite, and restart restores it after the stage.
        bossSprite = cameraFocus;
        cameraFocus = null;
        dialog = null;
        Sprite.scrollX = 0;
        Sprite.scrollY = 0;
        int j2 = 0;
        // Slots are laid out level by level: with archive = {3, 2, 4} and level index 2, the base
        // is 3 + 2 = 5 and the level runs slots 5 to 8.
        for (int i1 = 0; i1 < levelIndex; i1++)
            j2 += archive[i1];

        activeBase = j2;
        activeCount = archive[levelIndex];
        int i = 0;
        for (i = 0; i < activeCount; i++)
            setupSlot(activeBase + i, false);

        // If the player has attribute bit 0x80000, the carried sprite is set to state 0 and let go
        // before the stage starts.
        if ((player.attributes & 0x80000) != 0 && Sprite.carried != null) {
            Sprite.carried.state = 0;
            Sprite.carried = null;
        }
        return true;
    }

    /**
     * Restarts every slot of the matching level from the top without changing the active range,
     * the camera or the play area; an unknown id does nothing.
     */
    static void resetStage(int stageId, boolean flag) {
        int j = -1;
        for (int i = 0; i < levelCount; i++) {
            if (frameIndexTable[i] == stageId) {
                j = i;
                break;
            }
        }

        if (j < 0)
            return;
        int k = 0;
        for (int l = 0; l < j; l++)
            k += archive[l];

        for (int i1 = 0; i1 < archive[j]; i1++)
            setupSlot(k + i1, false);

    }

    /**
     * Ends the current stage: sends event 23 to the player, releases every active slot, then
     * queues command 111.
     */
    static void exitStage() {
        player.sendEvent(23, -1, -1);
        for (int i = 0; i < activeCount; i++)
            releaseSlot(activeBase + i);

        queueCommand(111);
    }

    // Advances one script slot by a frame; returns true once its script has ended.
    private static boolean runSlot(int slot) {
        // The bound sprite updates every frame, even after its script has ended. Some per-state
        // counters also tick down: params[16] in state 3, params[3] in state 17, and the shared
        // holdTimer in state 2.
        if (enemyList[slot] != null) {
            enemyList[slot].update();
            if (enemyList[slot].state == 3 && enemyList[slot].params[16] > 0)
                enemyList[slot].params[16]--;
            if (enemyList[slot].state == 17 && enemyList[slot].params[3] > 0)
                enemyList[slot].params[3]--;
            if (enemyList[slot].state == 2 && Sprite.holdTimer > 0)
                Sprite.holdTimer--;
        }
        if (bulletList[slot] != null)
            bulletList[slot].update();
        if (nextPos[slot] == -1)
            return true;
        // A block fires when the frame counter reaches the 16-bit frame number at the head of the
        // next block.
        slotIndices[slot]++;
        short short1 = readShort(code, nextPos[slot]);
        if (slotIndices[slot] == short1) {
            int j1 = nextPos[slot] + 2;
            // Block layout: 16-bit frame number, one count byte, then that many opcodes, each
            // followed by its own operands.
            int j2 = code[j1++] & 0xff;

            for (int l1 = 0; l1 < j2; l1++) {
                int i2;
                switch (i2 = code[j1++] & 0xff) {

                    case 11: // '\013'
                        int k2 = readShort(code, j1);
                        j1 += 2;
                        int len = readShort(code, j1);
                        j1 += 2;
                        // Script camera moves only apply in sub-state 110; the operands are read
                        // either way so the stream stays aligned.
                        if (subState == 110) {
                            camera.x = -(k2 << 8);
                            camera.y = -(len << 8);
                            dialog = null;
                            continue;
                        }
                        break;

                    case 12: // '\f'
                        int l2 = readShort(code, j1);
                        j1 += 2;
                        int k3 = readShort(code, j1);
                        j1 += 2;
                        if (subState == 110) {
                            // Opcode 12 treats the point as the screen centre: with screenCenterX
                            // 240 and midBarHeight 146, the point (300, 200) puts the camera's
                            // corner at (180, 127).
                            l2 -= screenCenterX / 2;
                            k3 -= midBarHeight / 2;
                            camera.x = -(l2 << 8);
                            camera.y = -(k3 << 8);
                            dialog = null;
                            continue;
                        }
                        break;

                    case 13: // '\r'
                        // the first byte is skipped
                        j1++;
                        // camX and camY are stored; nothing else uses them here.
                        camX = readShort(code, j1);
                        j1 += 2;
                        camY = readShort(code, j1);
                        j1 += 2;
                        if (subState == 110)
                            ;
                        continue;

                    case 21: // '\025'
                        int j3 = readShort(code, j1);
                        j1 += 2;
                        int l3 = readShort(code, j1);
                        j1 += 2;
                        // Opcode 21 places the bound sprite and marks it not grounded.
                        enemyList[slot].x = j3 << 8;
                        enemyList[slot].y = l3 << 8;
                        enemyList[slot].grounded = false;
                        continue;

                    case 22: // '\026'
                        int i4 = code[j1++] & 0xff;
                        // For the player with a companion, animation codes 0 to 7 map in pairs
                        // onto columns 0, 2, 3 and 4 of the companion's animTable row; code 5, for
                        // example, gives column 3's value plus 1. Other codes and other sprites
                        // use the code directly.
                        if (enemyList[slot] == player && Sprite.companion != null) {
                            if (i4 >= 0 && i4 <= 1) {
                                player.setAnimation(Sprite.animTable[Sprite.companion.params[1]][0] + i4);
                                continue;
                            }
                            if (i4 >= 2 && i4 <= 3) {
                                player.setAnimation(Sprite.animTable[Sprite.companion.params[1]][2] + (i4 - 2));
                                continue;
                            }
                            if (i4 >= 4 && i4 <= 5) {
                                player.setAnimation(Sprite.animTable[Sprite.companion.params[1]][3] + (i4 - 4));
                                continue;
                            }
                            if (i4 >= 6 && i4 <= 7) {
                                player.setAnimation(Sprite.animTable[Sprite.companion.params[1]][4] + (i4 - 6));
                                continue;
                            }
                        }
                        enemyList[slot].setAnimation(i4);
                        continue;

                    case 23: // '\027'
                        int k4 = readInt(code, j1);
                        j1 += 4;
                        // Bit 0x800000 in the operand means only attribute bit 0x40000 is set
                        // instead of the operand's bits.
                        if ((k4 & 0x800000) != 0)
                            enemyList[slot].attributes |= 0x40000;
                        else
                            enemyList[slot].attributes |= k4;
                        continue;

                    case 24: // '\030'
                        int l4 = readInt(code, j1);
                        j1 += 4;
                        // -262145 is ~0x40000, matching the special case in opcode 23.
                        if ((l4 & 0x800000) != 0)
                            enemyList[slot].attributes &= -262145;
                        else
                            enemyList[slot].attributes &= ~l4;
                        continue;

                    case 34: // '"'
                        int i5 = readShort(code, j1);
                        j1 += 2;
                        int j4 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 34 to 36 forward an event to the sprite with the given id,
                        // filling zero, one or two arguments and passing -1 for the rest.
                        sendToSlots(i5, j4, -1, -1);
                        continue;

                    case 35: // '#'
                        int j5 = readShort(code, j1);
                        j1 += 2;
                        int k5 = readShort(code, j1);
                        j1 += 2;
                        int k6 = readShort(code, j1);
                        j1 += 2;
                        sendToSlots(j5, k5, k6, -1);
                        continue;

                    case 36: // '$'
                        int l5 = readShort(code, j1);
                        j1 += 2;
                        int l7 = readShort(code, j1);
                        j1 += 2;
                        int j8 = readShort(code, j1);
                        j1 += 2;
                        int i12 = readShort(code, j1);
                        j1 += 2;
                        sendToSlots(l5, l7, j8, i12);
                        continue;

                    case 37: // '%'
                        int j6 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 37 to 39 pass an event with up to two arguments to
                        // dispatchEvent.
                        dispatchEvent(j6, -1, -1);
                        continue;

                    case 38: // '&'
                        int l6 = readShort(code, j1);
                        j1 += 2;
                        int i8 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(l6, i8, -1);
                        continue;

                    case 39: // '\''
                        int j7 = readShort(code, j1);
                        j1 += 2;
                        int k8 = readShort(code, j1);
                        j1 += 2;
                        int j12 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(j7, k8, j12);
                        continue;

                    case 41: // ')'
                        int l7x = readShort(code, j1);
                        j1 += 2;
                        int k9 = readShort(code, j1);
                        j1 += 2;
                        // Opcodes 41 to 44 do for the slot's created sprite what 21 to 24 do for
                        // the bound one, without the animation remapping or the grounded flag.
                        bulletList[slot].x = l7x << 8;
                        bulletList[slot].y = k9 << 8;
                        continue;

                    case 42: // '*'
                        int l9 = code[j1++] & 0xff;
                        bulletList[slot].setAnimation(l9);
                        continue;

                    case 43: // '+'
                        int i10 = readInt(code, j1);
                        j1 += 4;
                        if ((i10 & 0x800000) != 0)
                            bulletList[slot].attributes |= 0x40000;
                        else
                            bulletList[slot].attributes |= i10;
                        continue;

                    case 44: // ','
                        int j10 = readInt(code, j1);
                        j1 += 4;
                        if ((j10 & 0x800000) != 0)
                            bulletList[slot].attributes &= -262145;
                        else
                            bulletList[slot].attributes &= ~j10;
                        continue;

                    // Any other opcode uses up only its own byte.
                    default:
                        break;

                    case 31: // '\037'
                        // Opcodes 31 and 32 are skipped along with their four and two operand
                        // bytes.
                        j1 += 2;
                        j1 += 2;
                        continue;

                    case 32: // ' '
                        j1 += 2;
                        continue;

                    case 100: // 'd'
                        int l8 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(2, l8, -1);
                        continue;

                    case 101: // 'e'
                        int j9 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(0, j9, -1);
                        continue;

                    case 102: // 'f'
                        int k7 = readShort(code, j1);
                        j1 += 2;
                        // The last operand is a single byte, sign-extended by the cast.
                        dispatchEvent(31, k7, (short) code[j1++]);
                        continue;

                    case 103: // 'g'
                        int i11 = readShort(code, j1);
                        j1 += 2;
                        int k11 = readShort(code, j1);
                        j1 += 2;
                        int l12 = readShort(code, j1);
                        j1 += 2;
                        // Opcode 103 sends event 40, with two arguments, to the sprite with the
                        // given id.
                        sendToSlots(i11, 40, k11, l12);
                        continue;

                    case 104: // 'h'
                        int i13 = readShort(code, j1);
                        j1 += 2;
                        int l13 = readShort(code, j1);
                        j1 += 2;
                        dispatchEvent(160, i13, l13);
                        continue;
                }
            }

            // Glide steps are cleared and recomputed only if the next block starts with a matching
            // position opcode.
            deltaX[slot] = 0;
            deltaY[slot] = 0;
            lastPos[slot] = nextPos[slot];
            // Running past the end marks the script ended but returns false this frame, so callers
            // see the end one frame later.
            if (j1 >= endPos[slot]) {
                nextPos[slot] = -1;
                return false;
            }
            nextPos[slot] = j1;
            int k1 = slotIndices[slot];
            // k13 is the next block's frame number; its first opcode sits at offset 3 and its two
            // coordinates at offsets 4 and 6.
            int k13 = readShort(code, j1);
            // step per frame towards the position given by the next command
            switch (byteScratch[slot]) {

                case 1: // '\001'
                    if (code[j1 + 3] == 11) {
                        int i14 = readShort(code, j1 + 4) << 8;
                        int l14 = readShort(code, j1 + 6) << 8;
                        // Step = (target - current) / frames left; the camera target is negated. A
                        // camera x of -2560 with target 20 px (-5120) and 10 frames left gives
                        // -256, one pixel per frame. Integer division drops any remainder.
                        deltaX[slot] = (-i14 - camera.x) / (k13 - k1);
                        deltaY[slot] = (-l14 - camera.y) / (k13 - k1);
                    } else if (code[j1 + 3] == 12) {
                        int j14 = readShort(code, j1 + 4) - screenCenterX / 2 << 8;
                        int i15 = readShort(code, j1 + 6) - midBarHeight / 2 << 8;
                        deltaX[slot] = (-j14 - camera.x) / (k13 - k1);
                        deltaY[slot] = (-i15 - camera.y) / (k13 - k1);
                    }
                    break;

                case 2: // '\002'
                    if (code[j1 + 3] == 21) {
                        int k14 = readShort(code, j1 + 4) << 8;
                        int j15 = readShort(code, j1 + 6) << 8;
                        deltaX[slot] = (k14 - enemyList[slot].x) / (k13 - k1);
                        deltaY[slot] = (j15 - enemyList[slot].y) / (k13 - k1);
                    }
                    break;

                case 3: // '\003'
                    if (code[j1 + 3] == 41) {
                        int l14 = readShort(code, j1 + 4) << 8;
                        int k15 = readShort(code, j1 + 6) << 8;
                        deltaX[slot] = (l14 - bulletList[slot].x) / (k13 - k1);
                        deltaY[slot] = (k15 - bulletList[slot].y) / (k13 - k1);
                    }


                default:
                    break;
            }
        } else if ((slotFlags[slot] & 1) != 0)
            switch (byteScratch[slot]) {

                case 1: // '\001'
                    camera.x += deltaX[slot];
                    camera.y += deltaY[slot];
                    break;

                case 2: // '\002'
                    enemyList[slot].x += deltaX[slot];
                    enemyList[slot].y += deltaY[slot];
                    enemyList[slot].grounded = false;
                    break;

                case 3: // '\003'
                    bulletList[slot].x += deltaX[slot];
                    bulletList[slot].y += deltaY[slot];
                    break;

                default:
                    break;
            }
        return false;
    }

    /**
     * Advances sprites unless paused, then steps every active slot, and returns true only when all
     * of them report their script ended. &= does not short-circuit, so every slot steps each
     * frame.
     */
    private static boolean updateAll() {
        if (!paused)
            updateSprites();
        boolean flag = true;
        for (int i = 0; i < activeCount; i++)
            flag &= runSlot(activeBase + i);

        return flag;
    }

    /**
     * Steps every running slot from 0 to pendingKey - 1, whatever the active level. A slot whose
     * script ended is restarted if its restart bit is set and released otherwise.
     */
    private static void updateSlots() {
        for (int i = 0; i < pendingKey; i++) {
            if (dirtyFlags[i]) {
                boolean flag = runSlot(i);
                if (flag)
                    if ((slotFlags[i] & 2) != 0)
                        setupSlot(i, true);
                    else
                        releaseSlot(i);
            }
        }

    }

    /**
     * Draws the created sprite of every slot that has one.
     */
    private static void paintSlots(Graphics g) {
        for (int i = 0; i < pendingKey; i++) {
            Sprite lc = bulletList[i];
            if (lc != null)
                lc.draw(g);
        }

    }

    private static void tick() {
        paused = false;
        // With gameFlags bit value 1 and needsRedraw set, the whole stage runs at once with sprite
        // updates skipped. Then the stage ends, restart runs, and input is locked with 5.
        if (needsRedraw && (gameFlags & 1) != 0) {
            paused = true;
            while (!updateAll())
                ;
            exitStage();
            restart();
            paused = false;
            setInputLock(5);
            return;
        }
        // Opening: four ticks of +2 take hudY from 14 to 22 and midBarHeight from 146 to 130,
        // while each tick adds 12 to bulletTimer and lowers camera.y by 512 (2 px).
        if (zoomStep < 8) {
            zoomStep += 2;
            bulletTimer += 12;
            hudY = 14 + zoomStep;
            if (hudY < 14)
                hudY = 14;
            midBarHeight = 146 - 2 * zoomStep;
            camera.y -= 512;
        }
        // The stage ends on the frame when every active script reports done.
        if (updateAll())
            exitStage();
    }


    /**
     * Handles global events raised by scripts; codes with no case do nothing.
     */
    private static void dispatchEvent(int event, int arg1, int arg2) {
        switch (event) {
            case 10: // '\n'
                break;

            case 15: // '\017'
                break;

            case 16: // '\020'
                break;


            case -1:
                refreshView(false, false, 0, true);
                break;

            case 120: // 'x'
                break;

            case 110: // 'n'
                // Events 110, 111 and 113 start fade mode 0 with the same rate but different
                // limits. 113 also takes a fade origin from its arguments in 8-bit fixed point,
                // and 112 zeroes the fade and sets its origin to -1.
                fadeMode = 0;
                fadeRate = 4194304;
                fadeLimit = 262144;
                break;

            case 111: // 'o'
                fadeMode = 0;
                fadeRate = 4194304;
                fadeLimit = 524288;
                break;

            case 112: // 'p'
                fadeMode = 0;
                fadeRate = 0;
                fadeLimit = 0;
                fadeX = -1;
                fadeY = -1;
                break;

            case 113: // 'q'
                fadeMode = 0;
                fadeRate = 4194304;
                fadeLimit = 262144;
                fadeX = arg1 << 8;
                fadeY = arg2 << 8;
                break;

            case 35: // '#'
                // Event 35 releases the current slots, then makes the level whose stage id is arg1
                // active. If none matches, the old range stays set with its slots released.
                for (int i = 0; i < activeCount; i++)
                    releaseSlot(activeBase + i);

                for (int j = 0; j < levelCount; j++) {
                    if (frameIndexTable[j] == arg1) {
                        int k = 0;
                        for (int l = 0; l < j; l++)
                            k += archive[l];

                        activeBase = k;
                        activeCount = archive[j];
                        for (k = 0; k < activeCount; k++)
                            setupSlot(activeBase + k, false);

                    }
                }

                break;

            case 121: // 'y'
                dirtyFlags2 |= 4;
                break;

            case 122: // 'z'
                dirtyFlags2 |= 4;
                break;

            case -6:
                break;

            case 152: // '\230'
                if (!paused)
                    return;
                break;

            case 200: // '\310'
                // Event 200 calls packLevelData, shows string 46 for 20 ticks and sets dirtyFlags2
                // bit value 2.
                packLevelData();
                message = decodeString(46);
                messageTimer = 20;
                dirtyFlags2 |= 2;
                break;
        }
    }

    /**
     * Returns to play after a stage. It updates sprites once, restores the full play area and
     * lowers camera.y by 2048 (8 px). It sets every dirtyFlags2 bit, gives camera focus back to
     * the sprite saved by enterStage and centres on it, queues command 0 and sets counter to 10.
     */
    private static void restart() {
        updateSprites();
        bulletTimer = 0;
        zoomStep = 0;
        hudY = 14;
        midBarHeight = 146;
        camera.y -= 2048;
        dirtyFlags2 = -1;
        cameraFocus = bossSprite;
        centerCameraOn(bossSprite);
        queueCommand(0);
        counter = 10;
    }

    /**
     * Delivers event j with arguments k and l to the first sprite whose id is i. It searches
     * activeSprites, then extraSprites, then animSprites, and only one sprite receives the event.
     */
    private static void sendToSlots(int i, int j, int k, int l) {
        int i1;
        for (i1 = 0; i1 < activeCount2; i1++) {
            if (activeSprites[i1] != null && activeSprites[i1].id == i) {
                activeSprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < extraSpriteCount; i1++) {
            if (extraSprites[i1].id == i) {
                extraSprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < extraCount; i1++) {
            if (animSprites[i1] != null && animSprites[i1].id == i) {
                animSprites[i1].sendEvent(j, k, l);
                return;
            }
        }

        for (i1 = 0; i1 < Sprite.markedCount; i1++) {
            if (Sprite.markedIds[i1] == i) {
                return;
            }
        }

    }

    /**
     * Prepares the screen, sets every dirtyFlags2 bit and opens screen 23 with its cursor at 0; j
     * is the item count, forced to 3 when i is 1.
     */
    private static void startLevel(int i, int j, int k) {
        prepareScreen();
        dirtyFlags2 = -1;
        dragIndex = -1;
        setScreen(23);
        menuPos = 0;
        menuSize = j;
        cameraX = i;
        if (cameraX == 1)
            menuSize = 3;
    }
}
