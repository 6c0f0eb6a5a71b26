/*
 * Keeps the game world as static state and drives each frame's update and drawing. updateAll
 * advances the active objects, drops kind-0 objects and packs the list, then passes queued objects
 * to insertActor. paintLayers sorts the visible objects by a packed key and mixes them, by y, with
 * the static map entries collected for list 0. addEntry and addSprite fill a table of at most 368
 * map entries; buildGrid buckets that table into 88-pixel cells, and collectCells gathers one
 * type's entries from a range of cells. Little-endian helpers read and write shorts, ints and byte
 * arrays, and clearAll empties every pool before new content is loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all callers share one world state through this class.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static Sprite[] sprites;
    public static Sprite secondFont;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int[] mainMenu = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static byte screenState;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int pointerX;
    public static int pointerY;
    public static GameObject player;
    public static GameObject cameraPos;
    public static int frameCounter;
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static GameObject[] enemyObjects;
    public static GameObject[] bulletObjects;
    public static GameObject[] effects;
    public static GameObject[] doors;
    public static GameObject[] bossObjects;
    public static GameObject[] doorObjects;
    public static GameObject[] traps;
    public static GameObject[] itemObjects;
    public static GameObject[] bulletSprites;
    public static GameObject[] triggerObjects;
    public static GameObject bossObject;
    public static GameObject[] bridgeObjects;
    public static GameObject[] coinObjects;
    public static GameObject bossEntity;
    public static GameObject doorObject;
    public static GameObject exitObject;
    /**
     * The first enemyCount slots are the objects updated and drawn each tick; updateAll keeps them
     * packed with no gaps.
     */
    public static GameObject[] activeObjects;
    public static int enemyCount;
    public static GameObject[] ambientObjects;
    public static int ambientObjectCount;
    /**
     * Objects queued in pendingInserts are passed to insertActor with their own layer once the
     * update pass ends, and then this count returns to 0.
     */
    public static int pendingInsertCount;
    public static GameObject[] pendingInserts;
    public static int extraCount;
    public static GameObject[] extraObjects;
    public static GameObject[] allActors;
    /**
     * Set for the whole of updateAll's pass over the lists and cleared just before the queued
     * inserts run.
     */
    public static boolean inputLocked;
    public static int[] order;
    /**
     * paintLayers fills sortIndex with 0..n-1 and sortByKey reorders it, so sortKeys itself never
     * moves.
     */
    public static int[] sortIndex;
    public static int[] sortKeys;
    /**
     * Number of used rows in the parallel entry arrays below, capped at 368 by addEntry and
     * addSprite.
     */
    public static int entryCount;
    public static int entryObjectCount;
    /**
     * A value of 0 or more picks a sprite in sprites and a frame in entrySpriteIndex; a negative
     * value means entrySpriteIndex is an index into entryObjects.
     */
    public static byte[] entryLayer;
    public static short[] entrySpriteIndex;
    /**
     * collectCells compares this value with its layer argument, so it decides which layerIndices
     * list an entry can join.
     */
    public static byte[] entryType;
    public static short[] entryX;
    public static short[] entryY;
    public static boolean[] visited;
    public static GameObject[] entryObjects;
    /**
     * Entries of grid cell c are cellItems[cellStart[c]] up to, but not including,
     * cellItems[cellStart[c + 1]].
     */
    public static short[] cellItems;
    public static short[] cellStart;
    public static int[] layerSizes;
    public static short[][] layerIndices;
    public static int lastCellX;
    public static int lastCellY;
    public static int gridWidth;
    public static int gridHeight;

    /**
     * Runs one update tick; the player moves only after every other active object has updated.
     */
    private static void updateAll() {
        int offScreen = 0;
        inputLocked = true;
        for (int i = 0; i < enemyCount; i++) {
            GameObject obj = activeObjects[i];
            // The player is skipped here because it is moved separately below, once its previous
            // position has been saved.
            if (obj == player || obj == null) {
                continue;
            }
            // A kind-0 object is removed: its first match among the 706 allActors slots is cleared
            // and its active slot is nulled, then counted for the packing step.
            if (obj.kind == 0) {
                for (int i1 = 0; i1 < 706; i1++) {
                    if (allActors[i1] == obj) {
                        allActors[i1] = null;
                        break;
                    }
                }
                activeObjects[i] = null;
                offScreen++;
            } else {
                obj.update();
            }
        }
        for (int i = 0; i < entryObjectCount; i++) {
            entryObjects[i].update();
        }
        // The position is saved before applyMovement, so prevX and prevY still hold the last
        // tick's place after the move.
        player.prevX = player.x;
        player.prevY = player.y;
        player.applyMovement();
        // A visible kind-3 enemy whose animation is one of five bases plus its direction spawns a
        // kind-13 object at the front edge of its hit box; direction 1 uses ints[0] and any other
        // value uses ints[2].
        for (int i = 0; i < enemyObjects.length; i++) {
            if (enemyObjects[i] != null && enemyObjects[i].kind == 3 && enemyObjects[i].visible
                    && (enemyObjects[i].currentAnim == 16 + enemyObjects[i].direction
                            || enemyObjects[i].currentAnim == 18 + enemyObjects[i].direction
                            || enemyObjects[i].currentAnim == 22 + enemyObjects[i].direction
                            || enemyObjects[i].currentAnim == 30 + enemyObjects[i].direction
                            || enemyObjects[i].currentAnim == 48 + enemyObjects[i].direction)) {
                int[] ints = enemyObjects[i].getHitBox();
                // The check that the frame has changed means one object is spawned per new
                // animation frame, not one on every tick the frame is shown.
                if (GameObject.isBoxValid(ints) && enemyObjects[i].currentFrame != enemyObjects[i].previousFrame) {
                    // The >> 8 turns the position into whole pixels, so the second parameter is
                    // the pixel distance from ints[1] down to the enemy's y.
                    GameObject obj = new GameObject((byte) 13, new int[]{3, (enemyObjects[i].y >> 8) - ints[1], 0},
                            22, enemyObjects[i].direction == 1 ? ints[0] : ints[2], (enemyObjects[i].y >> 8) + 1,
                            ++GameObject.nextId);
                    addActor(obj);
                }
            }
        }
        if (offScreen > 0) {
            // Compact the active list over the removed slots.
            int i1 = 0;
            for (int i = 0; i < enemyCount; i++) {
                if (activeObjects[i] == null) {
                    if (i1 <= i) {
                        i1 = i + 1;
                    }
                    for (; i1 < enemyCount; i1++) {
                        if (activeObjects[i1] != null) {
                            break;
                        }
                    }
                    if (i1 == enemyCount) {
                        break;
                    }
                    activeObjects[i] = activeObjects[i1];
                    activeObjects[i1] = null;
                }
            }
            enemyCount -= offScreen;
            // Slot numbers shifted, so order is reset to the identity over the new count.
            for (int i = 0; i < enemyCount; i++) {
                order[i] = i;
            }
        }
        for (int i = 0; i < ambientObjectCount; i++) {
            ambientObjects[i].update();
        }
        // Cleared before the queue is flushed, so those inserts run outside the locked pass.
        inputLocked = false;
        for (int i = 0; i < pendingInsertCount; i++) {
            insertActor(pendingInserts[i], pendingInserts[i].layer);
        }
        pendingInsertCount = 0;
    }

    // Quicksort of sortIndex[left..right] by the keys in sortKeys.
    private static void sortByKey(int left, int right) {
        int i = left;
        int j = right;
        // The pivot is the key in the middle. Equal keys stop both scans, so runs of duplicates
        // are still split and the recursion ends.
        int i1 = sortKeys[sortIndex[(right + left) / 2]];
        while (true) {
            while (i < right && sortKeys[sortIndex[i]] < i1) {
                i++;
            }
            while (j > left && i1 < sortKeys[sortIndex[j]]) {
                j--;
            }
            if (i <= j) {
                int j1 = sortIndex[i];
                sortIndex[i] = sortIndex[j];
                sortIndex[j] = j1;
                i++;
                j--;
            }
            if (i > j) {
                break;
            }
        }
        if (left < j) {
            sortByKey(left, j);
        }
        // Each call works on its own part of sortIndex, and the depth grows with the number of
        // visible objects.
        if (i < right) {
            sortByKey(i, right);
        }
    }

    /**
     * Draws the world objects and static entries in depth order, then the overlay effects on top.
     */
    private static void paintLayers(Graphics graphics) {
        int i = 0;
        // At most 100 visible active objects are gathered for one frame.
        GameObject[] objects = new GameObject[100];
        for (int j = 0; j < enemyCount; j++) {
            if (activeObjects[j] != null && activeObjects[j].visible && i < 100) {
                objects[i] = activeObjects[j];
                i++;
            }
        }
        // Sort key: layer, then y, then reversed x, then z-order.
        for (int j = 0; j < i; j++) {
            // Example: layer 2, y at 40 pixels, x at 10 pixels and zOrder 5 give 536870912 +
            // 10485760 - 2560 + 5 = 547354117; a larger x gives a smaller key, so among equal y
            // values the object further right is drawn first.
            sortKeys[j] =
                    (objects[j].layer << 28) + ((objects[j].y >> 8) << 18) + (((-objects[j].x) >> 8) << 8)
                            + (objects[j].zOrder & 255);
            sortIndex[j] = j;
        }
        sortByKey(0, i - 1);
        // Only list 0 from collectCells is mixed with the objects; its entries are already sorted
        // by y.
        short[] b1 = layerIndices[0];
        int i1 = layerSizes[0];
        int entry = 0;
        for (int j = 0; j < i; j++) {
            GameObject object = objects[sortIndex[j]];
            // Before an object on layer 6 or above, every pending entry whose y (moved into the
            // object's units by << 8) is at or above the object's y is drawn first, so the object
            // covers the entries behind it; lower-layer objects come first in the sort and never
            // hold entries back.
            while (entry < i1 && entryY[b1[entry]] << 8 <= object.y && object.layer >= 1 + 1 + 4) {
                paintEntry(graphics, b1[entry]);
                entry++;
            }
            object.paint(graphics);
        }
        // Entries below the last object are drawn after all objects.
        while (entry < i1) {
            paintEntry(graphics, b1[entry]);
            entry++;
        }
        paintOverlay(graphics);
    }

    private static void paintOverlay(Graphics graphics) {
        // The shared sprite's drawMode is set to 2 before any overlay effect is drawn.
        secondFont.drawMode = 2;
        for (int i = 0; i < enemyCount; i++) {
            GameObject object = activeObjects[i];
            // Objects with status 0 draw no overlay.
            if (object == null || object.status == 0) {
                continue;
            }
            // Each kind keeps its effect sprite and position in different params slots, and draws
            // the effect only while its counter slot is positive.
            if (object.kind == 3 && object.params[16] > 0) {
                object.paintEffect(graphics, object.params[15], object.params[17], object.params[18]);
            }
            if (object.kind == 17 && object.params[3] > 0) {
                object.paintEffect(graphics, object.params[0], object.params[1], object.params[2]);
            }
            if (object.kind == 27 && object.params[15] > 0) {
                object.paintEffect(graphics, object.params[2], object.params[3], object.params[4]);
            }
        }
        // The flash is drawn at its own coordinates through the player while flashTime is
        // positive; sprite 192 is excluded.
        if (GameObject.flashTime > 0 && GameObject.flashSprite != 192) {
            player.paintEffect(graphics, GameObject.flashSprite, GameObject.flashX, GameObject.flashY);
        }
    }

    /**
     * Nulls every pool and list so new content can be loaded; the loops bounded by enemyCount,
     * ambientObjectCount, entryObjectCount and pendingInsertCount must run before those counts are zeroed at
     * the end.
     */
    private static void clearAll() {
        for (int i = 0; i < enemyObjects.length; i++) {
            enemyObjects[i] = null;
        }
        for (int i = 0; i < bulletObjects.length; i++) {
            bulletObjects[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < doors.length; i++) {
            doors[i] = null;
        }
        for (int i = 0; i < bossObjects.length; i++) {
            bossObjects[i] = null;
        }
        for (int i = 0; i < extraObjects.length; i++) {
            extraObjects[i] = null;
        }
        for (int i = 0; i < doorObjects.length; i++) {
            doorObjects[i] = null;
        }
        for (int i = 0; i < traps.length; i++) {
            traps[i] = null;
        }
        for (int i = 0; i < itemObjects.length; i++) {
            itemObjects[i] = null;
        }
        for (int i = 0; i < bulletSprites.length; i++) {
            bulletSprites[i] = null;
        }
        for (int i = 0; i < triggerObjects.length; i++) {
            triggerObjects[i] = null;
        }
        bossObject = null;
        for (int i = 0; i < bridgeObjects.length; i++) {
            bridgeObjects[i] = null;
        }
        for (int i = 0; i < coinObjects.length; i++) {
            coinObjects[i] = null;
        }
        bossEntity = null;
        doorObject = null;
        exitObject = null;
        for (int i = 0; i < enemyCount; i++) {
            activeObjects[i] = null;
        }
        // order is reset across all 450 slots, not just the used count.
        for (int i = 0; i < 450; i++) {
            order[i] = i;
        }
        for (int i = 0; i < ambientObjectCount; i++) {
            ambientObjects[i] = null;
        }
        for (int i = 0; i < 706; i++) {
            allActors[i] = null;
        }
        for (int i = 0; i < entryObjectCount; i++) {
            entryObjects[i] = null;
        }
        for (int i = 0; i < pendingInsertCount; i++) {
            pendingInserts[i] = null;
        }
        pendingInsertCount = 0;
        enemyCount = 0;
        ambientObjectCount = 0;
        extraCount = 0;
        entryCount = 0;
        entryObjectCount = 0;
        for (int i = 0; i < 1 + 1 + 1; i++) {
            layerSizes[i] = 0;
        }
    }

    /**
     * Calls past 368 entries are dropped without notice; coordinates and index are cast to short,
     * so values outside the 16-bit range wrap.
     */
    private static void addEntry(int type, int layer, int spriteIndex, int x, int y) {
        if (entryCount == 368) {
            return;
        }
        entryLayer[entryCount] = (byte) layer;
        entrySpriteIndex[entryCount] = (short) spriteIndex;
        entryX[entryCount] = (short) x;
        entryY[entryCount] = (short) y;
        entryType[entryCount] = (byte) type;
        entryCount++;
    }

    /**
     * Creates a kind-1 object in entryObjects and adds a map entry that points to it. args[0] picks
     * the mode, args[1] goes to the constructor, args[2] is its only parameter, args[3] its
     * starting state, and args[4] equal to 0 sets a second flag. It returns at once if either the
     * 368-entry table or the 50-object pool is full.
     */
    private static void addSprite(int x, int y, int id, int[] args) {
        if (entryCount == 368 || entryObjectCount == 50) {
            return;
        }
        entryObjects[entryObjectCount] =
                new GameObject((byte) 1, new int[]{args[2]}, args[1], x, y, id);
        entryObjects[entryObjectCount].flags |= 65536;
        entryObjects[entryObjectCount].setState(args[3]);
        if (args[4] == 0) {
            entryObjects[entryObjectCount].flags |= 262144;
        }
        // A negative layer marks an entry backed by an object instead of a sprite frame.
        entryLayer[entryCount] = -1;
        entrySpriteIndex[entryCount] = (short) entryObjectCount;
        entryX[entryCount] = (short) x;
        entryY[entryCount] = (short) y;
        // Mode 0 gives layer 6 and type 0, mode 1 layer 7 and type 1, and mode 2 layer 2 and type
        // 0. paintEntry only draws objects above layer 2, so mode-2 objects are never drawn there.
        switch (args[0]) {
            case 0:
                entryObjects[entryObjectCount].layer = 6;
                entryType[entryCount] = (byte) 0;
                break;

            case 1:
                entryObjects[entryObjectCount].layer = 7;
                entryType[entryCount] = (byte) 1;
                break;

            case 2:
                entryObjects[entryObjectCount].layer = 2;
                entryType[entryCount] = (byte) 0;
                break;

            default:
                break;
        }
        entryObjectCount++;
        entryCount++;
    }

    // Quicksort of indices[low..high] by keyHigh, then keyLow.
    private static void sortIndices(int low, int high, short[] indices, short[] keyHigh, short[] keyLow) {
        int i = low;
        int j = high;
        // The high key fills the top 16 bits and the low key is added as unsigned; for y 5 and x
        // -1 the key is (5 << 16) + 65535 = 393215, so a negative x sorts after every non-negative
        // x in the same row.
        int i1 = (keyHigh[indices[(high + low) / 2]] << 16) +
                (keyLow[indices[(high + low) / 2]] & '\uffff');
        while (true) {
            while (i < high &&
                    ((keyHigh[indices[i]] << 16) + (keyLow[indices[i]] & '\uffff')) < i1) {
                i++;
            }
            while (j > low &&
                    i1 < (keyHigh[indices[j]] << 16) + (keyLow[indices[j]] & '\uffff')) {
                j--;
            }
            if (i <= j) {
                short sh = indices[i];
                indices[i] = indices[j];
                indices[j] = sh;
                i++;
                j--;
            }
            if (i > j) {
                break;
            }
        }
        if (low < j) {
            sortIndices(low, j, indices, keyHigh, keyLow);
        }
        if (i < high) {
            sortIndices(i, high, indices, keyHigh, keyLow);
        }
    }

    // Buckets every map entry into the 88-pixel grid cells it overlaps and sorts each cell's entries.
    private static void buildGrid() {
        lastCellX = -1;
        lastCellY = -1;
        // The map size is counted in 22-pixel tiles, and the count is rounded up to 88-pixel
        // cells; mapWidth 30 is 660 pixels and gives (660 + 87) / 88 = 8 columns.
        gridWidth = (mapWidth * 22 + 88 - 1) / 88;
        gridHeight = (mapHeight * 22 + 88 - 1) / 88;
        // The extra slot holds the end of the last cell. An empty table leaves every range as 0 to
        // 0, so collectCells finds nothing.
        cellStart = new short[gridWidth * gridHeight + 1];
        if (entryCount == 0) {
            return;
        }
        // A head of 0 means an empty list, which is why link numbers start at 1 below.
        short[] heads = new short[gridWidth * gridHeight];
        int[] bounds = new int[4];
        // The first pass only counts how many cell links are needed, so that links can be sized
        // before it is filled.
        int linkCount = 0;
        for (short i = 0; i < entryCount; i++) {
            if (entryLayer[i] >= 0) {
                sprites[entryLayer[i]].getFrameBounds(bounds, entrySpriteIndex[i], entryX[i], entryY[i], 0);
            } else {
                // Object bounds are shifted by 8 into pixels, as in the second pass.
                int[] box = entryObjects[entrySpriteIndex[i]].getBounds();
                for (int b = 0; b < 4; b++) {
                    bounds[b] = box[b] >> 8;
                }
            }
            int left = bounds[0] / 88;
            int top = bounds[1] / 88;
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            int right = bounds[2] / 88;
            int bottom = bounds[3] / 88;
            if (right >= gridWidth) {
                right = gridWidth - 1;
            }
            if (bottom >= gridHeight) {
                bottom = gridHeight - 1;
            }
            // If clamping leaves right below left, the entry lies wholly outside the grid on that
            // axis and gets no links.
            if (right >= left) {
                linkCount += (right - left + 1) * (bottom - top + 1);
            }
        }
        // Linked lists per cell: links[n] is the entry, links[n + 1] the next link.
        short[] links = new short[2 * linkCount + 300];
        short next = 1;
        System.currentTimeMillis();
        int total = 0;
        for (short i = 0; i < entryCount; i++) {
            int left;
            int top;
            int right;
            int bottom;
            if (entryLayer[i] >= 0) {
                sprites[entryLayer[i]].getFrameBounds(bounds, entrySpriteIndex[i], entryX[i], entryY[i], 0);
                left = bounds[0] / 88;
                top = bounds[1] / 88;
                right = bounds[2] / 88;
                bottom = bounds[3] / 88;
            } else {
                int[] box = entryObjects[entrySpriteIndex[i]].getBounds();
                // Object bounds are shifted by 8 into pixels before dividing by the cell size,
                // while sprite frame bounds are used as they are.
                left = (box[0] >> 8) / 88;
                top = (box[1] >> 8) / 88;
                right = (box[2] >> 8) / 88;
                bottom = (box[3] >> 8) / 88;
            }
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right >= gridWidth) {
                right = gridWidth - 1;
            }
            if (bottom >= gridHeight) {
                bottom = gridHeight - 1;
            }
            if (right >= left) {
                // Each covered cell gets a new link pushed on the front of its list; slot moves
                // along the row together with col.
                for (int row = top; row <= bottom; row++) {
                    short slot = (short) (left + row * gridWidth);
                    for (int col = left; col <= right; col++) {
                        links[next] = i;
                        links[next + 1] = heads[slot];
                        heads[slot] = next;
                        next += 2;
                        total++;
                        slot++;
                    }
                }
            }
        }
        System.currentTimeMillis();
        short pos = 0;
        short cell = 0;
        cellItems = new short[total];
        // The lists are copied into cellItems in cell order. Pushing on the front left them
        // reversed, so each cell is then sorted by y and then x.
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                cellStart[cell] = pos;
                for (short link = heads[cell]; link != 0; link = links[link + 1]) {
                    cellItems[pos++] = links[link];
                }
                sortIndices(cellStart[cell], pos - 1, cellItems, entryY, entryX);
                cell++;
            }
        }
        System.currentTimeMillis();
        // The closing sentinel lets the last cell use the same start/end lookup as the others.
        cellStart[cell] = pos;
        // Old lists and visited flags refer to the previous table, so they are reset.
        for (int j4 = 0; j4 < 1 + 1 + 1; j4++) {
            layerSizes[j4] = 0;
        }
        for (int k4 = 0; k4 < 368; k4++) {
            visited[k4] = false;
        }
    }

    /**
     * width and height count extra cells past x and y, so height h covers h + 1 rows. Clamping
     * keeps the range inside the grid: x 2 and width 3 with gridWidth 5 becomes width 1, which
     * covers cells 2 to 3.
     */
    private static void collectCells(int layer, int x, int y, int width, int height) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x + width >= gridWidth) {
            width = gridWidth - x - 1;
        }
        if (y + height >= gridHeight) {
            height = gridHeight - y - 1;
        }
        // Only the flags of the previous list are cleared, which is enough because only those were
        // set.
        short[] array = layerIndices[layer];
        for (int i = 0; i < layerSizes[layer]; i++) {
            visited[array[i]] = false;
        }
        int n = 0;
        for (int i = 0; i <= height; i++) {
            int cell = x + (y + i) * gridWidth;
            for (int j = 0; j <= width; j++) {
                for (int k = cellStart[cell]; k < cellStart[cell + 1]; k++) {
                    int entry = cellItems[k];
                    // visited stops an entry that spans several cells from being added more than
                    // once.
                    if (entryType[entry] == layer && !visited[entry]) {
                        visited[entry] = true;
                        array[n++] = (short) entry;
                    }
                }
                cell++;
            }
        }
        layerSizes[layer] = n;
        // The list is sorted by y and then x, the order paintLayers needs when it mixes entries
        // with objects.
        sortIndices(0, layerSizes[layer] - 1, array, entryY, entryX);
    }

    /**
     * The screen position is the camera pixel position plus the entry position plus the shared
     * offsets.
     */
    private static void paintEntry(Graphics graphics, int entry) {
        int cameraX = cameraPos.x >> 8;
        int cameraY = cameraPos.y >> 8;
        int x = cameraX + entryX[entry] + offsetX;
        int y = cameraY + entryY[entry] + offsetY;
        if (entryLayer[entry] >= 0) {
            sprites[entryLayer[entry]].drawFrame(graphics, entrySpriteIndex[entry], x, y, 0);
        } else {
            GameObject object = entryObjects[entrySpriteIndex[entry]];
            if (object.layer > 2) {
                object.paint(graphics);
            }
        }
    }

    /**
     * Writes the value low byte first and returns the offset after it; 0x1234 becomes 0x34 then
     * 0x12.
     */
    public static int writeShort(byte[] buf, int offset, short value) {
        buf[offset++] = (byte) (value & 255);
        buf[offset++] = (byte) ((value >>> 8) & 255);
        return offset;
    }

    /**
     * Writes four bytes from least to most significant and returns the next free offset.
     */
    public static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 255);
        buf[offset++] = (byte) ((value >>> 8) & 255);
        buf[offset++] = (byte) ((value >>> 16) & 255);
        buf[offset++] = (byte) ((value >>> 24) & 255);
        return offset;
    }

    // Writes a length-prefixed byte array; null is written as length 0.
    private static int writeBytes(byte[] buf, int offset, byte[] value) {
        if (value == null) {
            return writeShort(buf, offset, (short) 0);
        }
        int n = value.length;
        offset = writeShort(buf, offset, (short) n);
        System.arraycopy(value, 0, buf, offset, n);
        return offset + n;
    }

    /**
     * The result is signed, so the bytes 0xFF 0xFF read as -1.
     */
    public static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset++] & 255) | ((buf[offset] & 255) << 8));
    }

    public static int readInt(byte[] buf, int offset) {
        return (buf[offset++] & 255) | ((buf[offset++] & 255) << 8) |
                ((buf[offset++] & 255) << 16) | ((buf[offset] & 255) << 24);
    }

    /**
     * Returns only the array, so the caller must add 2 + length to its own offset. A stored length
     * of 0 gives null, so an empty array and null both read back as null.
     */
    private static byte[] readBytes(byte[] buf, int offset) {
        short num = readShort(buf, offset);
        offset += 2;
        if (num == 0) {
            return null;
        }
        byte[] buf2 = new byte[num];
        System.arraycopy(buf, offset, buf2, 0, num);
        return buf2;
    }

    /**
     * Passes the flag straight to syncRecords.
     */
    private static void applySetting(boolean enabled) {
        syncRecords(enabled);
    }

}
