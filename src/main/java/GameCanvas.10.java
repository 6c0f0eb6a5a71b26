/*
 * Holds the game's shared static state and the services around it: a single RMS save record, a
 * byte blob of level objects, a rain and thunder overlay drawn into the off-screen buffer, sound
 * playback through one MMAPI Player chosen by priority, and key input. Key callbacks only collect
 * pending bit masks, and updateInput folds them into per-frame masks once per frame. updateEffects
 * also runs per frame and calls drawEffects, which draws into bufferGraphics. syncRecords(true)
 * writes every persistent field, and syncRecords(false) reads them back in the same order. Packed
 * text is handled through textOffsets and textData: entries i and i+1 of the offset table mark the
 * start and end of a slice.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int mode;
    public static int subMode;
    public static int lastMode;
    private static String recordStoreName = "Chuk";
    public static boolean running;
    public static int frameTime = 0;
    private static long lastFrameTime = -1L;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int[] mainMenu = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int[] pauseMenu = {60, 30, 40, 7, 15, 0, 5, 53, 54};
    public static int[] tableValues;
    public static int[] tableIndices;
    public static byte[] byteData;
    public static byte selection;
    public static int[][] tables;
    public static boolean optionFlag;
    public static boolean settingEnabled;
    public static short[] shortTable;
    public static boolean[] unlocked;
    public static GameObject[] actors;
    public static GameObject hero;
    /**
     * 128 values; each is written as two bytes in the save record, so they take 256 bytes there.
     */
    public static short[] progress;
    public static int stage;
    public static int level;
    public static int area;
    public static int posX;
    public static int posY;
    public static int limitX;
    public static int limitY;
    public static int offsetX;
    public static int offsetY;
    public static int originX;
    public static int originY;
    public static int stepX;
    public static int stepY;
    public static int margin;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] areaTypes;
    public static final int[][] areaLayouts;
    /**
     * One byte per entry of areaLayouts, stored at the end of the save record.
     */
    public static byte[] areaStates;
    public static GameObject[] activeObjects;
    public static int activeCount;
    public static GameObject[] staticObjects;
    public static int staticCount;
    /**
     * Must cover every record byte beyond the 256 bytes of progress and the one savedSlot byte,
     * which is 30 plus areaLayouts.length; otherwise writing overruns the buffer and the catch in
     * syncRecords drops the save.
     */
    public static int extraSaveSize;
    /**
     * After a read, false only when a record existed but reading it threw part way through.
     */
    public static boolean saveLoaded;
    public static byte[] savedBlob;
    /**
     * -1 means the record carries no object blob after this byte.
     */
    public static byte savedSlot;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudType;
    public static int[] rainX;
    public static int[] rainY;
    public static int effectLevel;
    public static int effectTarget;
    /**
     * Milliseconds summed from frameTime; it is divided by 1000 before it is compared with
     * thunderInterval.
     */
    public static int effectTimer;
    /**
     * Counts down frames once the interval has passed; the thunder sound plays when it reaches 5.
     */
    public static int thunderCountdown;
    public static int effectThreshold;
    public static int thunderInterval;
    public static Random random;
    /**
     * Packed (high, low) 16-bit pairs, with -1 marking a free slot; markSeen fills the slots from
     * the front.
     */
    public static int[] seenKeys;
    public static boolean soundEnabled;
    public static int currentSound;
    public static byte[][] soundData;
    public static int[] soundTypes;
    public static Player soundPlayer;
    /**
     * Lower values win: a playing sound blocks any new sound whose value is equal or higher.
     */
    public static byte[] soundPriority;
    public static String[] mimeTypes;
    public static final byte[] soundSignatures;
    public static boolean noSound;
    public static long lastSoundTime;
    /**
     * Frames left during which presses and repeats are ignored; releases are still recorded.
     */
    public static int inputDelay;
    public static int keysHeld;
    public static int keysPressed;
    public static int prevKeysHeld;
    public static int holdFrames;
    /**
     * Frames left in the double-press window, or -1 when no window is open.
     */
    public static int repeatTimer;
    public static int repeatKey;
    public static boolean doublePress;
    /**
     * Bits gathered by key callbacks between frames; updateInput applies them and then clears
     * them.
     */
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * Ring buffer of 32 press masks, indexed with keyQueueHead & 0x1f; once full, new presses
     * overwrite the oldest ones.
     */
    public static int[] keyQueue;
    public static int keyQueueHead;
    public static int keyQueueSize;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static long sessionStart;
    /**
     * Set back from sessionStart by the saved play time, so elapsed time carries on from the
     * stored total.
     */
    public static long playStart;
    public static int savedPlayTime;
    public static int playTime;
    public static boolean extraMode;
    public static int savedScore;
    public static int score;
    public static short hits;
    public static short misses;
    public static short shots;
    public static short kills;
    public static short losses;
    public static short bestCombo;
    public static short bonuses;
    public static short totalHits;
    public static short totalMisses;
    public static short totalShots;
    public static short totalKills;
    public static short totalLosses;
    public static short totalBonuses;

    // Writes (flag == true) or reads the single save record.
    private static void syncRecords(boolean flag) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            int i;

            if (flag) {
                // Fixed part of the record: 256 bytes for progress plus extraSaveSize; the extra
                // increment is the savedSlot byte, and a blob adds a 2-byte length prefix plus its
                // data.
                int j = 256 + extraSaveSize;

                j++;
                if (savedSlot != -1) {
                    j += 2;
                    if (savedBlob != null) {
                        j += savedBlob.length;
                    }
                }

                byte abyte0[] = new byte[j];
                int k = 0;

                // The version byte must match the check on the read path, and the following zero
                // byte is skipped when reading.
                abyte0[k++] = 2;
                abyte0[k++] = 0;
                abyte0[k++] = (byte) level;
                abyte0[k++] = (byte) stage;
                abyte0[k++] = (byte) GameObject.lives;
                abyte0[k++] = (byte) GameObject.continues;
                if (settingEnabled) {
                    abyte0[k++] = 1;
                } else {
                    abyte0[k++] = 0;
                }

                // Progress is written as 128 shorts in index order, so reading back must use the
                // same order.
                for (int l = 0; l < 128; l++) {
                    k = writeShort(abyte0, k, progress[l]);
                }

                // The blob is written only when a slot is set, and the reader uses the same test
                // to decide whether to read it.
                abyte0[k++] = savedSlot;
                if (savedSlot != -1) {
                    k = writeBytes(abyte0, k, savedBlob);
                }

                abyte0[k++] = extraMode ? (byte) 1 : (byte) 0;
                k = writeInt(abyte0, k, score);
                k = writeInt(abyte0, k, playTime);
                // The totals are written here, but the read path loads these positions into hits,
                // misses and the other per-session fields.
                k = writeShort(abyte0, k, totalHits);
                k = writeShort(abyte0, k, totalMisses);
                k = writeShort(abyte0, k, totalShots);
                k = writeShort(abyte0, k, totalKills);
                k = writeShort(abyte0, k, totalLosses);
                k = writeShort(abyte0, k, bestCombo);
                k = writeShort(abyte0, k, totalBonuses);

                for (i = 0; i < areaLayouts.length; i++) {
                    abyte0[k++] = areaStates[i];
                }

                // Only the first record is ever used: it is overwritten if it exists, otherwise it
                // is created.
                if (recordenumeration.hasNextElement()) {
                    recordstore.setRecord(recordenumeration.nextRecordId(), abyte0, 0, abyte0.length);
                } else {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                }
            } else {
                // No record means a fresh start, which counts as loaded; an existing record sets
                // the flag to false until reading finishes.
                saveLoaded = true;
                if (recordenumeration.hasNextElement()) {
                    saveLoaded = false;
                    byte abyte1[] = recordstore.getRecord(recordenumeration.nextRecordId());
                    int i1 = 0;

                    // first byte is the record version
                    if (abyte1[i1++] == 2) {
                        // Skips the zero byte that follows the version.
                        i1++;
                        level = abyte1[i1++];
                        stage = abyte1[i1++];
                        GameObject.lives = abyte1[i1++];
                        GameObject.continues = abyte1[i1++];
                        settingEnabled = abyte1[i1++] == 1;
                        for (int j1 = 0; j1 < 128; j1++) {
                            progress[j1] = readShort(abyte1, i1);
                            i1 += 2;
                        }

                        savedSlot = abyte1[i1++];
                        if (savedSlot != -1) {
                            // readBytes consumes a 2-byte length prefix plus the data, so the
                            // position moves by 2 and by the blob length.
                            savedBlob = readBytes(abyte1, i1);
                            i1 += 2;
                            if (savedBlob != null) {
                                i1 += savedBlob.length;
                            }
                        }

                        extraMode = abyte1[i1++] == 1;
                        savedScore = readInt(abyte1, i1);
                        i1 += 4;
                        savedPlayTime = readInt(abyte1, i1);
                        i1 += 4;
                        hits = readShort(abyte1, i1);
                        i1 += 2;
                        misses = readShort(abyte1, i1);
                        i1 += 2;
                        shots = readShort(abyte1, i1);
                        i1 += 2;
                        kills = readShort(abyte1, i1);
                        i1 += 2;
                        losses = readShort(abyte1, i1);
                        i1 += 2;
                        bestCombo = readShort(abyte1, i1);
                        i1 += 2;
                        bonuses = readShort(abyte1, i1);
                        i1 += 2;
                        saveState();
                        sessionStart = System.currentTimeMillis();
                        // Example: a saved time of 90000 makes playStart 90 seconds before now.
                        playStart = sessionStart - savedPlayTime;
                        for (int k1 = 0; k1 < areaLayouts.length; k1++) {
                            areaStates[k1] = abyte1[i1++];
                        }

                    }
                    // Also reached when the version byte does not match; in that case every field
                    // keeps its previous value.
                    saveLoaded = true;
                }
            }
            recordenumeration.destroy();
        } catch (Exception exception) {
        }
        // Closing runs outside the first try, so the store is closed even when reading or writing
        // threw.
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception1) {
        }
    }

    /**
     * Clears only the per-session counters that a load fills in; score and the totals are left
     * unchanged.
     */
    private static void resetStats() {
        savedPlayTime = 0;
        hits = 0;
        misses = 0;
        shots = 0;
        kills = 0;
        losses = 0;
        bestCombo = 0;
        bonuses = 0;
    }

    // Bundles the state of all level objects into one blob.
    private static byte[] serializeObjects() {
        int i1 = 0;
        // First pass only measures: each object is serialized at offset 0 of a 256-byte scratch
        // buffer, so one object's record must fit in 256 bytes.
        byte abyte0[] = new byte[256];

        for (int j1 = 0; j1 < activeCount; j1++) {
            i1 += activeObjects[j1].serialize(abyte0, 0);
        }

        for (int k1 = 0; k1 < staticCount; k1++) {
            i1 += staticObjects[k1].serialize(abyte0, 0);
        }

        // Second pass writes every record back to back into an array of exactly the measured size;
        // serialize must return the same length both times.
        byte abyte1[] = new byte[i1];
        int l1 = 0;

        for (int i2 = 0; i2 < activeCount; i2++) {
            l1 += activeObjects[i2].serialize(abyte1, l1);
        }

        for (int j2 = 0; j2 < staticCount; j2++) {
            l1 += staticObjects[j2].serialize(abyte1, l1);
        }

        return abyte1;
    }

    // Restores objects from a blob; active objects not found in it end up with state 0.
    private static void loadObjects(byte abyte0[]) {
        if (abyte0 == null) {
            return;
        }
        int i1 = 0;

        // Negating marks each object except the two main actors as not yet found; a state of 0
        // stays 0.
        for (int j1 = 0; j1 < activeCount; j1++) {
            if (activeObjects[j1] != GameObject.mainActor && activeObjects[j1] != GameObject.sideActor) {
                activeObjects[j1].state = (byte) (-activeObjects[j1].state);
            }
        }

        // Each record is a 2-byte id and a type byte, followed by the object's own bytes, whose
        // count deserialize returns.
        for (; i1 < abyte0.length; ) {
            short word0 = readShort(abyte0, i1);
            i1 += 2;
            byte byte0 = abyte0[i1++];
            boolean flag = false;

            for (int k1 = 0; k1 < activeCount; k1++) {
                if (activeObjects[k1].id != word0) {
                    continue;
                }
                // Negating again turns the found object's state positive. Example: state 3 became
                // -3 in the marking pass and is 3 again here.
                activeObjects[k1].state = (byte) (-activeObjects[k1].state);
                i1 += activeObjects[k1].deserialize(abyte0, i1);
                flag = true;
                break;
            }

            if (!flag) {
                for (int l1 = 0; l1 < staticCount; l1++) {
                    if (staticObjects[l1].id != word0) {
                        continue;
                    }
                    i1 += staticObjects[l1].deserialize(abyte0, i1);
                    flag = true;
                    break;
                }

            }
            // An id that matches no object still has to be consumed to stay aligned with the next
            // record. A GameObject is built from the stored type byte to read it; areas of type 2
            // pass 4 instead of 0 as the third argument.
            if (!flag) {
                GameObject gameobject;
                if (areaTypes[area] == 2) {
                    gameobject = new GameObject(byte0, new int[22], 4, 0, 0, -1);
                } else {
                    gameobject = new GameObject(byte0, new int[22], 0, 0, 0, -1);
                }
                i1 += gameobject.deserialize(abyte0, i1);
            }
        }

        // Objects that are still negative were not in the blob. Example: -3 becomes 0.
        for (int i2 = 0; i2 < activeCount; i2++) {
            if (activeObjects[i2].state < 0 && activeObjects[i2] != GameObject.mainActor && activeObjects[i2] != GameObject.sideActor) {
                activeObjects[i2].state = 0;
            }
        }

    }

    /**
     * Clouds start at (-viewWidth, -viewHeight) with type 0 or 1. Drops are spread over twice the
     * view width to the right of viewX because they drift left as they fall.
     */
    private static void initSnow() {
        cloudX = new int[10];
        cloudY = new int[10];
        cloudType = new int[10];
        rainX = new int[50];
        rainY = new int[50];
        effectTarget = 64;

        for (int i1 = 0; i1 < 10; i1++) {
            cloudX[i1] = -viewWidth;
            cloudY[i1] = -viewHeight;
            cloudType[i1] = randomInt(2);
        }

        for (int j1 = 0; j1 < 50; j1++) {
            rainX[j1] = viewX + randomInt(viewWidth * 2);
            rainY[j1] = viewY + randomInt(viewHeight);
        }

        effectTimer = 0;
        // The first countdown is 6, so the thunder sound plays on the very first frame after the
        // interval passes.
        thunderCountdown = 6;
    }

    /**
     * With false, only the target drops to 0, and updateEffects fades the level out by 4 per
     * frame. Example: from 64 that takes 16 frames, after which clearEffects(true) frees the
     * arrays.
     */
    private static void clearEffects(boolean flag) {
        effectTarget = 0;
        if (flag) {

            effectLevel = 0;
            cloudX = null;
            cloudY = null;
            cloudType = null;
            rainX = null;
            rainY = null;
        }
    }

    private static void updateEffects() {
        // While the effect is active, the target, the draw threshold and the thunder interval are
        // re-chosen every frame from GameObject.intenseWeather.
        if (effectLevel != 0 && effectTarget != 0) {
            if (GameObject.intenseWeather) {
                effectTarget = 128;
                effectThreshold = 96;
                thunderInterval = 6;
            } else {
                effectTarget = 64;
                effectThreshold = 48;
                thunderInterval = 10;
            }
        }

        effectTimer += frameTime;

        // fade the effect level towards its target
        if (effectLevel < effectTarget) {
            effectLevel += 4;
            if (effectLevel > effectTarget) {
                effectLevel = effectTarget;
            }
        }

        if (effectLevel > effectTarget) {
            effectLevel -= 4;
            if (effectLevel < effectTarget) {
                effectLevel = effectTarget;
            }

            if (effectLevel == 0) {
                clearEffects(true);
            }
        }

        if (effectLevel == 0) {
            return;
        }

        // Integer division means an interval of 10 needs at least 11000 ms. Later cycles restart
        // the countdown at 8, so the sound comes 3 frames after the interval and the timer resets
        // 5 frames after that.
        if (effectTimer / 1000 > thunderInterval) {
            thunderCountdown--;
            if (thunderCountdown == 5) {
                playSfx(4);
            }

            if (thunderCountdown == 0) {
                effectTimer = 0;
                thunderCountdown = 8;
            }
        }

        drawEffects();
    }

    private static void drawEffects() {
        int i1 = 0;
        int j1 = 0;

        int k1;
        int l1;

        // These are the per-segment slant offsets of the streaks; intense weather gives longer,
        // flatter streaks.
        if (GameObject.intenseWeather) {
            k1 = 9;
            l1 = 7;
        } else {
            k1 = 7;
            l1 = 5;
        }

        // Nothing is drawn while the effect fades in. Example: rising by 4 from 0 toward a
        // threshold of 48, drawing starts on the twelfth frame.
        if (effectLevel < effectThreshold) {
            return;
        }

        bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);

        bufferGraphics.setColor(0x8f8f8f);
        // The first 25 drops are drawn as short two-segment streaks; drops 25 to 49 are drawn as
        // longer two-segment streaks in lighter shades.
        for (i1 = 0; i1 < 25; i1++) {
            bufferGraphics.drawLine(rainX[i1], rainY[i1], rainX[i1] - 1, rainY[i1] + 3);
        }

        bufferGraphics.setColor(0x727272);
        for (i1 = 0; i1 < 25; i1++) {
            bufferGraphics.drawLine(rainX[i1] - 1, rainY[i1] + 3, rainX[i1] - k1, rainY[i1] + l1);
        }

        bufferGraphics.setColor(0xa9a9a9);
        for (i1 = 25; i1 < 50; i1++) {
            bufferGraphics.drawLine(rainX[i1], rainY[i1], rainX[i1] - k1, rainY[i1] + l1);
        }

        bufferGraphics.setColor(0x969696);
        for (i1 = 25; i1 < 50; i1++) {
            bufferGraphics.drawLine(rainX[i1] - k1, rainY[i1] + l1, rainX[i1] - k1 * 2, rainY[i1] + l1 * 2);
        }

        // Each drop moves 5 left and 18 down per frame. A drop that leaves the left edge or the
        // bottom of the view is placed again up to 16 pixels above the view's top.
        for (i1 = 0; i1 < 50; i1++) {
            rainX[i1] -= 5;
            rainY[i1] += 18;

            if (rainX[i1] < 0 || rainY[i1] > viewY + viewHeight) {
                rainX[i1] = viewX + randomInt(viewWidth * 2);
                rainY[i1] = viewY + randomInt(16) - 16;
            }
        }

        // Resets the clip to the fixed 240 by 300 area.
        bufferGraphics.setClip(0, 0, 240, 300);
    }

    /**
     * Returns a value from 0 to n-1 for positive n; an argument of 0 is treated as 1 and gives 0.
     */
    public static final int randomInt(int i1) {
        return Math.abs(random.nextInt()) % ((i1 == 0 ? 1 : i1));
    }

    // Integer square root; returns 1 instead of 0.
    public static long isqrt(long l2) {
        long l1 = 0L;
        long l3 = 32768L;
        long l4 = 15L;

        // Bitwise square root: for each bit from 2^15 down, it tests whether (2r + b) * b, the
        // growth from r squared to (r+b) squared, still fits in the remainder. Example: 10 gives
        // 3. Inputs of 2^32 or more give 65535.
        do {
            long l5;
            if (l2 >= (l5 = (l1 << 1) + l3 << (int) l4--)) {
                l1 += l3;
                l2 -= l5;
            }
        } while ((l3 >>= 1) != 0L);

        if (l1 == 0L) {
            return 1L;
        }
        return l1;
    }

    private static void initSeenKeys() {
        // All slots start at -1, which is the free marker.
        seenKeys = new int[100];
        for (int i1 = 0; i1 < seenKeys.length; i1++) {
            seenKeys[i1] = -1;
        }
    }

    // Stores the pair as one key (high 16 bits i1, low 16 bits j1) unless already present.
    private static void markSeen(int i1, int j1) {
        // The scan stops at an existing equal key or at the first free slot, so the keys stay
        // packed at the front; when all 100 are used, a new key is not stored. Example: (2, 5) is
        // stored as 0x00020005.
        for (int k1 = 0; k1 < seenKeys.length; k1++) {
            if (seenKeys[k1] == (j1 & 0xffff | i1 << 16 & 0xffff0000)) {
                break;
            }
            if (seenKeys[k1] == -1) {
                seenKeys[k1] = j1 & 0xffff | i1 << 16 & 0xffff0000;
                break;
            }
        }

    }

    private static void loadSounds() {
        if (noSound) {
            return;
        }

        // Slots not listed in the priority pairs keep priority 0; if a slot is listed twice, the
        // last pair wins.
        soundPriority = new byte[32];
        loadResourceTable("/snd", true);
        soundData = new byte[32][];
        soundTypes = new int[32];

        for (int i1 = 0; i1 < 32; i1++) {
            // the table holds pairs of (sound index, priority)
            for (int j1 = 0; j1 < soundPriorityTable.length; j1 += 2) {
                if (soundPriorityTable[j1] == i1) {
                    soundPriority[i1] = soundPriorityTable[j1 + 1];
                }
            }

            // If loading throws, the slot keeps null data and playTrack skips it.
            try {
                byte[] abyte0 = loadResource(i1);
                int k1 = detectSoundType(abyte0);
                soundData[i1] = abyte0;
                soundTypes[i1] = k1;
            } catch (Exception exception) {
            }
            // Collecting after each sound keeps only one raw resource pending at a time.
            System.gc();
        }

        finishResourceLoading();
    }

    // Index into the MIME type table, chosen by the first byte of the data.
    private static int detectSoundType(byte abyte0[]) {
        if (abyte0 == null || abyte0.length < 4) {
            return -1;
        }

        int i1 = -1;

        // The last signature matching the first byte wins, and its index selects the entry in
        // mimeTypes.
        for (int k1 = 0; k1 < soundSignatures.length; k1++) {
            if (abyte0[0] == soundSignatures[k1]) {
                i1 = k1;
            }
        }

        return i1;
    }

    private static Player createPlayer(byte abyte0[], int i1) {
        if (i1 == -1) {
            return null;
        }

        try {
            Player player;
            if ((player = Manager.createPlayer(new ByteArrayInputStream(abyte0), mimeTypes[i1])) == null) {
                return null;
            }
            // Realizing and prefetching here means start() does not have to acquire resources
            // first; any failure returns null.
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception exception) {
        }
        return null;
    }

    private static boolean isPlaying() {
        if (soundPlayer != null) {
            try {
                // 400 is Player.STARTED, so a paused or finished player counts as not playing.
                if (soundPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    private static void loadTrack(int i1) {
        soundPlayer = createPlayer(soundData[i1], soundTypes[i1]);
    }

    public static void playSfx(int i1) {
        playTrack(i1, 1);
    }

    /**
     * The second argument is the loop count passed to setLoopCount; playSfx passes 1.
     */
    public static void playTrack(int i1, int j1) {
        if (i1 == -2) {
            return;
        }

        if (soundEnabled && i1 >= 0 && i1 < 32) {
            if (isPlaying() && i1 == currentSound) {
                return;
            }

            // A new sound interrupts the playing one only if its priority value is lower. Example:
            // with 3 playing, a sound of priority 1 plays but another 3 is ignored.
            if (currentSound != -1 && isPlaying() && soundPriority[currentSound] <= soundPriority[i1]) {
                return;
            }

            if (System.currentTimeMillis() - lastSoundTime < 800L && lastSoundTime - System.currentTimeMillis() > 0L) {
                return;
            }

            if (soundData[i1] == null || soundTypes[i1] == -1) {
                return;
            }

            // Only one Player exists at a time, so the previous one is closed before the next is
            // created.
            stopCurrent();
            loadTrack(i1);

            try {
                soundPlayer.setLoopCount(j1);
                soundPlayer.start();
                currentSound = i1;
                lastSoundTime = System.currentTimeMillis();
                return;
            } catch (Exception exception) {
            }
            // Reached when createPlayer returned null or start failed, so no sound is recorded as
            // current.
            currentSound = -1;
        }
    }

    public static void stopPlayback() {
        stopCurrent();
    }

    public static void stopTrackIfCurrent(int i1) {
        // Stops playback only if the given index is the sound now playing, so a caller cannot cut
        // off some other sound.
        if (i1 == currentSound) {
            stopCurrent();
        }
    }

    private static void stopCurrent() {
        closePlayer();
    }

    private static void closePlayer() {
        if (soundPlayer == null) {
            return;
        }

        try {
            soundPlayer.stop();
            soundPlayer.close();
        } catch (Exception exception) {
        }
        // The player is dropped and currentSound reset even if stop or close threw.
        currentSound = -1;
        soundPlayer = null;
        System.gc();
    }

    public static void resetInput(int i1) {
        // The argument is the number of frames to ignore presses. A repeatTimer of -1 closes any
        // open double-press window.
        inputDelay = i1;
        keysHeld = 0;
        keysPressed = 0;
        prevKeysHeld = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        keyQueueHead = 0;
        keyQueueSize = 0;
        repeatTimer = -1;
        doublePress = false;
    }

    public final void keyPressed(int i1) {
        if (inputDelay > 0) {
            return;
        }

        // Unmapped keys give 0, which is still put in the queue.
        int j1 = keyToMask(i1);
        pendingPressed |= j1;
        keyQueue[keyQueueHead] = j1;
        keyQueueHead = keyQueueHead + 1 & 0x1f;
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    public final void keyRepeated(int i1) {
        if (inputDelay > 0) {
            return;
        }
        // Repeats set held bits but are not put in the press queue.
        pendingPressed |= keyToMask(i1);
    }

    public final void keyReleased(int i1) {
        // Releases are not gated by inputDelay, so keys let go during the delay do not stay held.
        pendingReleased |= keyToMask(i1);
        holdFrames = 0;
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int i1) {
        // The sign is removed first, except from -8 and -11, so other negative key codes map
        // through the positive cases.
        if (i1 < 0 && i1 != -8 && i1 != -11) {
            i1 = -i1;
        }
        switch (i1) {
            case -11:
                return 0x400000;

            case -8:
                return 0x800000;

            case 1:
                return 1024;

            case 2:
                return 4096;

            case 5:
                return 8192;

            case 6:
                return 2048;

            case 10:
                return 0x100000;

            case 11:
                return 0x200000;

            case 20:
                return 0x4000;

            case 21:
                return 0x10000;

            case 22:
                return 0x8000;

            case 35:
                return 0x80000;

            case 42:
                return 0x40000;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;

            case 255:
                return 0x20000;

            default:
                return 0;
        }
    }

    private static void updateInput() {
        if (inputDelay > 0) {
            inputDelay--;
        }

        // Releases are cleared before presses are added, so a key tapped between two frames still
        // shows as held in this frame.
        keysHeld &= ~pendingReleased;
        keysHeld |= pendingPressed;
        // A release that came with a press in the same frame is kept, so the key is cleared on the
        // next frame instead of never.
        pendingReleased &= pendingPressed;
        pendingPressed = 0;
        // Holds only the bits that went down this frame.
        keysPressed = keysHeld & ~prevKeysHeld;
        prevKeysHeld = keysHeld;
        if (keysHeld != 0) {
            holdFrames++;
        }

        // same key pressed again within a few frames
        if (repeatTimer >= 0) {
            repeatTimer--;
            if (keysPressed == repeatKey) {
                doublePress = true;
            }

        } else {
            doublePress = false;
            if (keysPressed != 0) {
                // The window opens on a press while no window is open. The next five frames then
                // check for the same mask, and doublePress stays true until the window closes.
                repeatTimer = 4;
                repeatKey = keysPressed;
            }
        }
    }

    /**
     * A null input counts as empty; the result is always a new array, possibly of length 0.
     */
    private static byte[] concatBytes(byte abyte0[], byte abyte1[]) {
        int i1 = 0;
        if (abyte0 != null) {
            i1 = abyte0.length;
        }
        int j1 = 0;
        if (abyte1 != null) {
            j1 = abyte1.length;
        }
        byte abyte2[] = new byte[i1 + j1];
        if (abyte0 != null) {
            System.arraycopy(abyte0, 0, abyte2, 0, i1);
        }
        if (abyte1 != null) {
            System.arraycopy(abyte1, 0, abyte2, i1, j1);
        }
        return abyte2;
    }

    private static byte[] concatString(byte abyte0[], String s1) {
        // Uses the platform's default character encoding.
        return concatBytes(abyte0, s1.getBytes());
    }

    public static byte[] getPackedBlob(int i1) {
        // An invalid index or missing text gives a one-byte array holding 32, while an empty slice
        // gives null. Example: offsets {0, 5, 5} give 5 bytes from index 0 and null from index 1.
        if (textData[0] == null || i1 < 0 || i1 >= textOffsets[0].length) {
            byte abyte0[] = new byte[1];
            abyte0[0] = 32;
            return abyte0;
        }

        short word0 = textOffsets[0][i1];
        int j1;
        if ((j1 = textOffsets[0][i1 + 1] - textOffsets[0][i1]) == 0) {
            return null;
        }

        byte abyte1[] = new byte[j1];
        System.arraycopy(textData[0], word0, abyte1, 0, j1);
        return abyte1;
    }

    private static String bytesToString(byte abyte0[], int i1, int j1) {
        StringBuffer stringbuffer = new StringBuffer(j1);
        int k1 = i1 + j1;
        for (int l1 = i1; l1 < k1; l1++) {
            // Each byte becomes an unsigned char from 0 to 255, so no multi-byte decoding takes
            // place.
            stringbuffer.append((char) (abyte0[l1] & 0xff));
        }

        return stringbuffer.toString();
    }

    private static void drawPacked(Sprite sprite, Graphics g1, int i1, int j1, int k1, int l1) {
        if (textData[0] == null || i1 < 0 || i1 >= textOffsets[0].length) {
            return;
        }
        short word0 = textOffsets[0][i1];
        int i2;
        if ((i2 = textOffsets[0][i1 + 1] - textOffsets[0][i1]) == 0) {
            return;
        }
        // Sprite.screenManager and Sprite.endIndex are set to the slice bounds for the drawText
        // call and restored to -1 afterwards.
        Sprite.screenManager = word0;
        Sprite.endIndex = word0 + i2;
        sprite.drawText(g1, textData[0], j1, k1, l1);
        Sprite.screenManager = -1;
        Sprite.endIndex = -1;
    }
}
