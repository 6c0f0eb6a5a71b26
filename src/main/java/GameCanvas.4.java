/*
 * Runs a keyframed level script that is stored in one byte array. loadScript reads a header of
 * groups, each an id plus an entry count, and walks every entry's tracks to record where each
 * entry starts. startEntry binds an entry to an existing object (type 2), to a new drawable (type
 * 3) or to the camera (type 1). updateEntry advances one entry per tick: it runs a keyframe's
 * commands when the step counter reaches that keyframe's tick, and between keyframes it adds
 * per-tick deltas. All per-entry state lives in static parallel arrays indexed by entry number, so
 * loadScript must run before any other script method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: loads the level script and starts, stops and steps its entries.
public final class GameCanvas extends Canvas implements Runnable {
    public static int redrawFlags;
    public static int frameCounter;
    public static String version = "x.x.x";
    public static boolean frameReady;
    public static Graphics screenGraphics;
    public static int animTick;
    public static int phase;
    public static int currentScreen;
    public static int[] mainMenu = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int[] pauseMenu = {60, 30, 40, 7, 15, 0, 5, 53, 54};
    public static int lastAction;
    public static boolean inGame;
    public static int bonus2;
    public static int cursor;
    public static int confirmYes;
    public static int itemCount;
    public static int numGroups;
    /**
     * Id of each group, indexed by group number and matched by runScriptById and setScriptActive.
     */
    public static short[] groupIds;
    /**
     * Entry count of each group; summing the counts of earlier groups gives a group's first entry
     * index.
     */
    public static byte[] groupLengths;
    /**
     * Total entry count across all groups; it sizes every per-entry array below.
     */
    public static int numEntries;
    /**
     * Byte offset of each entry in mapData, plus one extra final slot holding the script's end
     * offset, so entryOffsets[e + 1] always bounds entry e.
     */
    public static short[] entryOffsets;
    public static byte[] mapData;
    public static boolean[] entryActive;
    /**
     * Ticks since the entry started; it begins at -1 so the first updateEntry makes it 0 and a
     * keyframe at tick 0 fires at once.
     */
    public static int[] entryStepCounters;
    public static byte[] entryTypes;
    /**
     * Flags byte copied from the script; bit 2 is set or cleared by startEntry, and bit 1 enables
     * movement between keyframes in updateEntry.
     */
    public static byte[] entryFlags;
    /**
     * Offset of the keyframe that last ran, or -1 before any has run.
     */
    public static int[] entryLastPc;
    /**
     * Offset of the next keyframe's tick field, or -1 once the entry has no keyframes left.
     */
    public static int[] entryNextPc;
    public static int[] entryEndPc;
    /**
     * Per-tick X and Y deltas in the same shifted-by-8 units as positions, recomputed after each
     * keyframe.
     */
    public static int[] entryStepX;
    public static int[] entryStepY;
    /**
     * Existing object bound to a type 2 entry; null when unbound or when no object matched.
     */
    public static GameObject[] actorList;
    /**
     * Object created for a type 3 entry and dropped again by stopEntry.
     */
    public static GameObject[] drawables;
    /**
     * Number of entries in the group entered by enterLevel; leaveLevel stops this many entries,
     * starting at currentEntryBase.
     */
    public static int activeGroupLength;
    public static int currentEntryBase;
    public static boolean scriptSeen;
    public static GameObject focusObject;
    public static int followOffsetX;
    public static int combo;
    /**
     * History with 128 slots in which zero marks a free slot.
     */
    public static short[] seenScripts;
    public static GameObject previousSprite;
    public static int stepCounter;
    public static GameObject activeEvent;
    public static GameObject bonusTarget;
    public static GameObject hudSprite;
    public static long delayMillis;
    public static GameObject cameraFocus;
    public static int gameMode;
    public static int levelIndex;
    public static GameObject activeStage;
    /**
     * Camera position kept negated and shifted left by 8, so a script X of 100 becomes posX
     * -25600.
     */
    public static GameObject cameraPos;
    public static int fadeAccum;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static GameObject[] enemyObjects;
    public static GameObject[] bulletObjects;
    public static GameObject[] bulletSprites;
    public static GameObject[] activeObjects;
    public static int enemyCount;
    public static GameObject[] ambientObjects;
    public static int ambientObjectCount;
    public static int entryObjectCount;
    public static GameObject[] entryObjects;

    /**
     * Clears the active event and the bonus target, sets a 3000 ms delay and HUD animation 36, and
     * sets kind to 0 on every kind-6 bullet object whose vars[0] is nonzero; null slots are
     * skipped.
     */
    private static void resetEffects() {
        activeEvent = null;
        delayMillis = 3000L;
        hudSprite.setAnim(36);
        bonusTarget = null;
        for (int i = 0; i < bulletObjects.length; i++) {
            GameObject go;
            if ((go = bulletObjects[i]) == null || go.kind != 6 || go.vars[0] == 0) continue;
            go.kind = 0;
        }
    }

    /**
     * Returns true at the first enemy of kind 3 that has neither flag bit 0x40000 nor 0x80000 and
     * whose vars[0] is not 3, 4, 19, 20 or 21; returns false when none matches or the array is
     * empty.
     */
    public static boolean hasBlockingSprite() {
        for (int i = 0; i < enemyObjects.length; i++) {
            GameObject go;
            if ((go = enemyObjects[i]) != null && (go.flags & 0x40000) == 0 && (go.flags & 0x80000) == 0 && go.kind == 3 && go.vars[0] != 19 && go.vars[0] != 20 && go.vars[0] != 3 && go.vars[0] != 21 && go.vars[0] != 4)
                return true;
        }
        return false;
    }

    /**
     * Needs activeEvent and cameraPos to be non-null. It spawns activeEvent.vars[4] objects at
     * random positions, retrying through i-- whenever a candidate position is rejected.
     */
    private static void updatePlayerActions() {
        if (activeEvent.vars[4] != 0) {
            int[] spawnArgs = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < activeEvent.vars[4]; i++) {
                // spatial distribution
                int posX = -(cameraPos.posX >> 8) + randomInt(240);
                int posY = 240 + randomInt(60);
                // Accepts a candidate only when its raw random X is above 120 and posY lies above
                // viewHeight.
                if (posX + (cameraPos.posX >> 8) > 120 && posY - viewHeight < 0) {
                    // A point within reach of a kind-103 ambient object with flag 0x1000 is
                    // rejected like any other, and i-- tries again.
                    boolean blocked = false;
                    for (int j = 0; j < ambientObjectCount; j++) {
                        GameObject go;
                        if ((go = ambientObjects[j]) != null && go.kind == 103 && (go.flags & 0x1000) != 0 && GameObject.withinReach(posX, posY, go.getRange())) {
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        i--;
                        continue;
                    }
                    GameObject go;
                    // nextId is pre-incremented, so each spawn gets a new id; the same spawnArgs
                    // array is passed to every spawn.
                    addActor(go = new GameObject((byte) 4, spawnArgs, 11, posX, posY, ++GameObject.nextId));
                    addToArray(go, bulletSprites);
                } else {
                    // A rejected position does not count, so the loop tries again.
                    i--;
                }
            }
        }
        stopTrackIfCurrent(21);
        // When vars[6] is 1, itemCount is set to 80 and sound 17 plays.
        if (activeEvent.vars[6] == 1) {
            itemCount = 80;
            playSfx(17);
        }
    }

    /**
     * The layout read here: byte 0 holds the group count; each group has a short id and a byte
     * entry count; each entry then has a type byte, a flags byte, an object-id short for types 2
     * and 3 only, and a keyframe-count short; each keyframe has a tick short, a command-count
     * byte, and commands made of an opcode plus its operands.
     */
    private static void loadScript(byte[] data) {
        numEntries = 0;
        // p is a short, so every offset, including the final end offset, must stay at or below
        // 32767.
        short p = 1;
        // data[0] is a signed byte, so the group count must lie between 0 and 127.
        numGroups = data[0];
        groupIds = new short[numGroups];
        groupLengths = new byte[numGroups];
        for (int i = 0; i < numGroups; i++) {
            groupIds[i] = readShort(data, p);
            p += 2;
            groupLengths[i] = data[p++];
            numEntries += groupLengths[i];
        }
        // One slot more than the entry count, for the end offset.
        entryOffsets = new short[numEntries + 1];
        entryActive = new boolean[numEntries];
        entryStepCounters = new int[numEntries];
        entryTypes = new byte[numEntries];
        entryFlags = new byte[numEntries];
        entryLastPc = new int[numEntries];
        entryNextPc = new int[numEntries];
        entryEndPc = new int[numEntries];
        entryStepX = new int[numEntries];
        entryStepY = new int[numEntries];
        actorList = new GameObject[numEntries];
        drawables = new GameObject[numEntries];
        mapData = data;
        // j keeps counting across groups, so entries are numbered in file order and a group's
        // entries are contiguous.
        for (int j, i = j = 0; i < numGroups; i++)
            for (int k = 0; k < groupLengths[i]; k++, j++) {
                entryOffsets[j] = p;
                byte type = data[p];
                entryTypes[j] = type;
                entryFlags[j] = data[p + 1];
                short tmp = (short) (p + 2);
                // Types 2 and 3 carry a 2-byte object id after the flags byte; startEntry reads it
                // at entry offset + 2.
                if (type == 2 || type == 3)
                    p = (short) (tmp + 2);
                else
                    p = tmp;
                short tracks = readShort(data, p);
                p += 2;
                for (int t = 0; t < tracks; t++) {
                    // Skips the keyframe's tick short.
                    p += 2;
                    byte steps = data[p++];
                    // skip each command's operands
                    for (int a = 0; a < steps; a++) {
                        // Operand sizes must match what updateEntry consumes; for example, 13
                        // skips 5 (one byte and two shorts) and 102 skips 3 (a short and a byte).
                        // Opcodes not listed are taken to have no operands.
                        switch (data[p++]) {
                            case 11:
                                p += 4;
                                break;
                            case 12:
                                p += 4;
                                break;
                            case 13:
                                p += 5;
                                break;
                            case 21:
                                p += 4;
                                break;
                            case 22:
                                p++;
                                break;
                            case 23:
                                p += 4;
                                break;
                            case 24:
                                p += 4;
                                break;
                            case 31:
                                p += 4;
                                break;
                            case 32:
                                p += 2;
                                break;
                            case 34:
                                p += 4;
                                break;
                            case 35:
                                p += 6;
                                break;
                            case 36:
                                p += 8;
                                break;
                            case 37:
                                p += 2;
                                break;
                            case 38:
                                p += 4;
                                break;
                            case 39:
                                p += 6;
                                break;
                            case 41:
                                p += 4;
                                break;
                            case 42:
                                p++;
                                break;
                            case 43:
                                p += 4;
                                break;
                            case 44:
                                p += 4;
                                break;
                            case 100:
                                p += 2;
                                break;
                            case 101:
                                p += 2;
                                break;
                            case 102:
                                p += 3;
                                break;
                            case 103:
                                p += 6;
                                break;
                            case 104:
                                p += 4;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        // End offset, which becomes the end bound of the last entry.
        entryOffsets[numEntries] = p;
    }

    /**
     * Stopping first releases any earlier binding. The end bound comes from the next entry's
     * offset, and entryNextPc is left on the first keyframe's tick field.
     */
    private static void startEntry(int entry, boolean start) {
        stopEntry(entry);
        entryActive[entry] = true;
        entryStepCounters[entry] = -1;
        entryLastPc[entry] = -1;
        entryEndPc[entry] = entryOffsets[entry + 1];
        entryStepX[entry] = 0;
        entryStepY[entry] = 0;
        // Skips the type and flags bytes.
        int p = entryOffsets[entry] + 2;
        switch (entryTypes[entry]) {
            case 2: {
                short id = readShort(mapData, p);
                p += 2;
                // Searches activeObjects up to enemyCount, then entryObjects up to entryObjectCount. The
                // last match wins, so a match in entryObjects overrides one in activeObjects, yet
                // every match receives command 22; with no match, actorList stays null from
                // stopEntry.
                for (int i = 0; i < enemyCount; i++)
                    if (activeObjects[i] != null && activeObjects[i].code == id) {
                        actorList[entry] = activeObjects[i];
                        activeObjects[i].applyCommand(22, -1, -1);
                    }
                for (int i = 0; i < entryObjectCount; i++)
                    if (entryObjects[i] != null && entryObjects[i].code == id) {
                        actorList[entry] = entryObjects[i];
                        entryObjects[i].applyCommand(22, -1, -1);
                    }
            }
            break;
            case 3: {
                short id = readShort(mapData, p);
                p += 2;
                // The id is cast to a byte for the new object, and the object gets flag 0x10000.
                drawables[entry] = new GameObject((byte) 1, new int[]{0}, (byte) id, 0, 0, -1);
                drawables[entry].flags |= 0x10000;
            }
            break;
            default:
                break;
        }
        // Skips the keyframe-count short; type 1 entries reach it straight from the flags byte.
        p += 2;
        entryNextPc[entry] = p;
        // start only toggles flag bit 2; the entry is active either way.
        if (start)
            entryFlags[entry] |= 2;
        else
            entryFlags[entry] &= ~2;
    }

    /**
     * Sends command 23 to a bound actor and resets kind-2 actors to state 0; drawables are dropped
     * without a command. Calling it on an unbound or already stopped entry only clears the arrays
     * again.
     */
    private static void stopEntry(int entry) {
        entryActive[entry] = false;
        GameObject go;
        if ((go = actorList[entry]) != null) {
            go.applyCommand(23, -1, -1);
            if (go.kind == 2) go.setState(0);
        }
        actorList[entry] = null;
        drawables[entry] = null;
    }

    /**
     * When a group is running (mode 110), leaveLevel runs first so the stage gets command 23 and
     * the mode changes; then every entry is stopped, including those leaveLevel already stopped.
     */
    public static void stopAllEntries() {
        if (gameMode == 110)
            leaveLevel();
        for (int i = 0; i < numEntries; i++)
            stopEntry(i);
    }

    /**
     * Plays sound 30 on every call, even when no id matches. Only the first group with the id is
     * entered, and false is returned when none matches.
     */
    public static boolean runScriptById(int id) {
        playSfx(30);
        int i;
        for (i = 0; i < numGroups; i++) {
            if (groupIds[i] == id) {
                enterLevel(i);
                if ((activeStage.flags & 0x80000) != 0 && GameObject.listener != null)
                    GameObject.listener.onEvent(5);
                return true;
            }
        }
        return false;
    }

    /**
     * entry is a group index. Camera, focus and hold state is reset, and the previous cameraFocus
     * is kept in previousSprite. For example, with groupLengths {3, 2, 4} and entry 2, the base is 5 and
     * entries 5 to 8 start with start set to false.
     */
    private static void enterLevel(int entry) {
        setMode2(110);
        setLevelIndex(-1);
        GameObject.globalTimer = -1;
        if (GameObject.mode == 20) {
            GameObject.scrollX = 0;
        }
        itemCount = 0;
        scriptSeen = false;
        // record this script in the first free history slot unless it is already there
        int tmp = (levelIndex << 8) + entry + 1;
        int j = 0;
        for (; j < 128 && seenScripts[j] != 0 && !scriptSeen; j++)
            if (tmp == seenScripts[j])
                scriptSeen = true;
        if (!scriptSeen) {
            for (j = 0; j < 128 && seenScripts[j] != 0; j++) ;
            if (j < 128)
                seenScripts[j] = (short) tmp;
        }
        fadeAccum = 0;
        stepCounter = 0;
        offsetY = 0;
        // Fixed height used for camera centring (opcode 12) and for the spawn check in
        // updatePlayerActions.
        viewHeight = 300;
        previousSprite = cameraFocus;
        cameraFocus = null;
        focusObject = null;
        GameObject.holdA = 0;
        GameObject.holdB = 0;
        int s = 0;
        for (int i = 0; i < entry; i++) {
            s += groupLengths[i];
        }
        currentEntryBase = s;
        activeGroupLength = groupLengths[entry];
        for (int i = 0; i < activeGroupLength; i++) {
            startEntry(currentEntryBase + i, false);
        }
    }

    /**
     * Restarts every entry of the first group with a matching id, which resets step counters and
     * bindings as well as setting or clearing bit 2; an unknown id does nothing.
     */
    public static void setScriptActive(int id, boolean active) {
        for (int p = 0; p < numGroups; p++) {
            if (groupIds[p] == id) {
                setEntriesActive(p, active);
                return;
            }
        }
    }

    private static void setEntriesActive(int entry, boolean active) {
        int s = 0;
        for (int i = 0; i < entry; i++)
            s += groupLengths[i];
        for (int i = 0; i < groupLengths[entry]; i++) {
            startEntry(s + i, active);
        }
    }

    /**
     * Depends on activeGroupLength and currentEntryBase as set by enterLevel, so it only stops the entries
     * of the group entered last. The stage receives command 23 before those entries stop.
     */
    private static void leaveLevel() {
        stopTrackIfCurrent(30);
        activeStage.applyCommand(23, -1, -1);
        for (int i = 0; i < activeGroupLength; i++) {
            stopEntry(currentEntryBase + i);
        }
        setMode2(111);
    }

    /**
     * Returns true once the entry has no keyframes left, and false otherwise. Bound objects are
     * updated and animated, and their countdown fields decremented, on every tick, even after the
     * script finishes.
     */
    private static boolean updateEntry(int entry) {
        if (actorList[entry] != null) {
            actorList[entry].update();
            actorList[entry].animate();
            if (actorList[entry].kind == 3 && actorList[entry].vars[16] > 0)
                actorList[entry].vars[16]--;
            if (actorList[entry].kind == 17 && actorList[entry].vars[3] > 0) {
                actorList[entry].vars[3]--;
            }
            if (actorList[entry].kind == 2 && GameObject.globalTimer > 0) GameObject.globalTimer--;
        }
        if (drawables[entry] != null) {
            drawables[entry].update();
            drawables[entry].animate();
        }
        if (entryNextPc[entry] == -1)
            return true;

        entryStepCounters[entry]++;
        // The tick is compared by equality, so keyframe ticks in a track must increase for each
        // keyframe to fire.
        short counter = readShort(mapData, entryNextPc[entry]);
        if (entryStepCounters[entry] == counter) {
            // keyframe reached: run its commands
            int p = entryNextPc[entry] + 2;
            // Counts and opcodes are masked to read 0 to 255 rather than as negative bytes.
            int steps = mapData[p++] & 0xff;
            for (int i = 0; i < steps; i++) {
                int opcode = mapData[p++] & 0xff;
                switch (opcode) {
                    // Operands are consumed even outside mode 110, which keeps p aligned with the
                    // next command.
                    case 11: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        if (gameMode == 110) {
                            cameraPos.posX = -(x << 8);
                            cameraPos.posY = -(y << 8);
                            focusObject = null;
                        }
                        break;
                    }
                    // Centres the view on the point; for example, x 200 with viewWidth 240 gives
                    // centerX 80 and a posX of -20480.
                    case 12: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        if (gameMode == 110) {
                            int centerX = x - viewWidth / 2;
                            int centerY = y - viewHeight / 2;
                            cameraPos.posX = -(centerX << 8);
                            cameraPos.posY = -(centerY << 8);
                            focusObject = null;
                        }
                        break;
                    }
                    case 13:
                        // Skips one byte before the two shorts, which matches the 5 bytes
                        // loadScript skips.
                        p++;
                        followOffsetX = readShort(mapData, p);
                        p += 2;
                        combo = readShort(mapData, p);
                        p += 2;
                        if (gameMode == 110) {}
                        break;
                    // Needs an actor to be bound to this entry; clearing onGround follows the
                    // direct placement.
                    case 21: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        actorList[entry].posX = x << 8;
                        actorList[entry].posY = y << 8;
                        actorList[entry].onGround = false;
                        break;
                    }
                    case 22: {
                        int anim = mapData[p++] & 0xff;
                        // For the stage actor while a player exists, anim values 0 to 7 map in
                        // pairs onto columns 0, 2, 3 and 4 of the player's frameTable row; for
                        // example, anim 5 gives frameTable[row][3] + 1.
                        if (actorList[entry] == activeStage && GameObject.player != null) {
                            if (anim >= 0 && anim <= 1) {
                                activeStage.setAnim(GameObject.frameTable[GameObject.player.vars[1]][0] + anim - 0);
                                break;
                            }
                            if (anim >= 2 && anim <= 3) {
                                activeStage.setAnim(GameObject.frameTable[GameObject.player.vars[1]][2] + anim - 2);
                                break;
                            }
                            if (anim >= 4 && anim <= 5) {
                                activeStage.setAnim(GameObject.frameTable[GameObject.player.vars[1]][3] + anim - 4);
                                break;
                            }
                            if (anim >= 6 && anim <= 7) {
                                activeStage.setAnim(GameObject.frameTable[GameObject.player.vars[1]][4] + anim - 6);
                                break;
                            }
                            actorList[entry].setAnim(anim);
                            break;
                        }
                        actorList[entry].setAnim(anim);
                        break;
                    }
                    case 23: {
                        int mask = readInt(mapData, p);
                        p += 4;
                        // When the mask contains 0x800000, only bit 0x40000 is set and the other
                        // mask bits are ignored.
                        if ((mask & 0x800000) != 0) {
                            actorList[entry].flags |= 0x40000;
                            break;
                        }
                        actorList[entry].flags |= mask;
                        break;
                    }
                    case 24: {
                        int mask = readInt(mapData, p);
                        p += 4;
                        // Mirrors opcode 23: 0x800000 in the mask clears only bit 0x40000.
                        if ((mask & 0x800000) != 0) {
                            actorList[entry].flags &= ~0x40000;
                            break;
                        }
                        actorList[entry].flags &= ~mask;
                        break;
                    }
                    // Opcodes 31 and 32 only consume their operands here.
                    case 31:
                        p += 2;
                        p += 2;
                        break;
                    case 32:
                        p += 2;
                        break;
                    case 34: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        // Missing code arguments are passed as -1 in opcodes 34 to 36.
                        sendToActor(x, y, -1, -1);
                        break;
                    }
                    case 35: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        short code = readShort(mapData, p);
                        p += 2;
                        sendToActor(x, y, code, -1);
                        break;
                    }
                    case 36: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        short code = readShort(mapData, p);
                        p += 2;
                        short code2 = readShort(mapData, p);
                        p += 2;
                        sendToActor(x, y, code, code2);
                        break;
                    }
                    case 37: {
                        short x = readShort(mapData, p);
                        p += 2;
                        runCommand(x, -1, -1);
                        break;
                    }
                    case 38: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        runCommand(x, y, -1);
                        break;
                    }
                    case 39: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        short z = readShort(mapData, p);
                        p += 2;
                        runCommand(x, y, z);
                        break;
                    }
                    case 41: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        // Needs a drawable, which only type 3 entries create.
                        drawables[entry].posX = x << 8;
                        drawables[entry].posY = y << 8;
                        break;
                    }
                    case 42: {
                        int newAnim = mapData[p++] & 0xff;
                        drawables[entry].setAnim(newAnim);
                        drawables[entry].refresh();
                        break;
                    }
                    case 43: {
                        int mask = readInt(mapData, p);
                        p += 4;
                        if ((mask & 0x800000) != 0) {
                            drawables[entry].flags |= 0x40000;
                            break;
                        }
                        drawables[entry].flags |= mask;
                        break;
                    }
                    case 44: {
                        int mask = readInt(mapData, p);
                        p += 4;
                        if ((mask & 0x800000) != 0) {
                            drawables[entry].flags &= ~0x40000;
                            break;
                        }
                        drawables[entry].flags &= ~mask;
                        break;
                    }
                    // Opcodes 100, 101, 102 and 104 are shorthands that call runCommand with a
                    // fixed first argument.
                    case 100: {
                        short x = readShort(mapData, p);
                        p += 2;
                        runCommand(2, x, -1);
                        break;
                    }
                    case 101: {
                        short x = readShort(mapData, p);
                        p += 2;
                        runCommand(0, x, -1);
                        break;
                    }
                    case 102: {
                        short x = readShort(mapData, p);
                        p += 2;
                        // Casting the byte to short keeps its sign, so operand bytes from 128 to
                        // 255 arrive as negative values.
                        runCommand(31, x, (short) mapData[p++]);
                        break;
                    }
                    case 103: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        short z = readShort(mapData, p);
                        p += 2;
                        // Always passes 40 as the second argument.
                        sendToActor(x, 40, y, z);
                        break;
                    }
                    case 104: {
                        short x = readShort(mapData, p);
                        p += 2;
                        short y = readShort(mapData, p);
                        p += 2;
                        runCommand(160, x, y);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Deltas are reset, so an entry whose next keyframe has no matching move command stays
            // still.
            entryStepX[entry] = 0;
            entryStepY[entry] = 0;
            entryLastPc[entry] = entryNextPc[entry];
            // The entry is finished when p reaches the start of the next entry.
            if (p >= entryEndPc[entry]) {
                entryNextPc[entry] = -1;
            } else {
                // prepare per-tick steps toward the next keyframe's position
                entryNextPc[entry] = p;
                // The divisor is the number of ticks to the next keyframe. For example, a camera
                // moving from posX 0 to -25600 between ticks 10 and 20 moves -2560 per tick.
                // Integer division may leave a remainder, which the next keyframe's own placement
                // command covers.
                int oldMax = entryStepCounters[entry];
                counter = readShort(mapData, p);
                switch (entryTypes[entry]) {
                    case 1:
                        // Camera interpolation is skipped while a focus object is set.
                        if (focusObject != null)
                            break;
                        // p + 2 is the next keyframe's command count and p + 3 its first opcode,
                        // with operands at p + 4 and p + 6; only the first command is examined.
                        if (mapData[p + 3] == 11) {
                            int cy = readShort(mapData, p + 6) << 8;
                            int cx = readShort(mapData, p + 4) << 8;
                            entryStepX[entry] = (-cx - cameraPos.posX) / (counter - oldMax);
                            entryStepY[entry] = (-cy - cameraPos.posY) / (counter - oldMax);
                            break;
                        }
                        if (mapData[p + 3] == 12) {
                            // The subtraction binds tighter than the shift, so centring is done in
                            // pixels before shifting, as in opcode 12.
                            int cy = readShort(mapData, p + 6) - viewHeight / 2 << 8;
                            int cx = readShort(mapData, p + 4) - viewWidth / 2 << 8;
                            entryStepX[entry] = (-cx - cameraPos.posX) / (counter - oldMax);
                            entryStepY[entry] = (-cy - cameraPos.posY) / (counter - oldMax);
                        }
                        break;
                    case 2:
                        // Moves the bound actor toward opcode 21's target.
                        if (mapData[p + 3] == 21) {
                            int cy = readShort(mapData, p + 6) << 8;
                            int cx = readShort(mapData, p + 4) << 8;
                            entryStepX[entry] = (cx - actorList[entry].posX) / (counter - oldMax);
                            entryStepY[entry] = (cy - actorList[entry].posY) / (counter - oldMax);
                        }
                        break;
                    case 3:
                        // Moves the drawable toward opcode 41's target.
                        if (mapData[p + 3] == 41) {
                            int cx = readShort(mapData, p + 4) << 8;
                            int cy = readShort(mapData, p + 6) << 8;
                            entryStepX[entry] = (cx - drawables[entry].posX) / (counter - oldMax);
                            entryStepY[entry] = (cy - drawables[entry].posY) / (counter - oldMax);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((entryFlags[entry] & 1) != 0) {
            // between keyframes: move by the prepared steps
            switch (entryTypes[entry]) {
                // Moves happen only on ticks that are not keyframe ticks, and only when flag bit 1
                // is set in the entry's script flags.
                case 1:
                    cameraPos.posX = cameraPos.posX + entryStepX[entry];
                    cameraPos.posY = cameraPos.posY + entryStepY[entry];
                    break;
                case 2:
                    actorList[entry].posX = actorList[entry].posX + entryStepX[entry];
                    actorList[entry].posY = actorList[entry].posY + entryStepY[entry];
                    // onGround is cleared on every interpolated step, as in opcode 21.
                    actorList[entry].onGround = false;
                    break;
                case 3:
                    drawables[entry].posX = drawables[entry].posX + entryStepX[entry];
                    drawables[entry].posY = drawables[entry].posY + entryStepY[entry];
                    break;
                default:
                    break;
            }
        }
        // The entry still has keyframes to run.
        return false;
    }

}
