/*
 * A game object: the player, enemies, items, doors, effects, tile animations, trigger zones and
 * the camera are all Sprites. Positions are world coordinates in 24.8 fixed point (pixel = >> 8);
 * the camera holds the negated view origin, so a sprite's screen x is (camera.posX + posX) >> 8.
 * Graphics come from the animations of one sheet in sheets (the BitmapFont table of FontStyle);
 * sheet -1 means the object is never drawn. A Sprite never registers itself: FontStyle puts it in
 * its lists with addSortedSprite, addOverlaySprite and addToPool. The player's control state, the
 * HUD values and the per-level references are static, like FontStyle's own state.
 *
 * Animations come in pairs, base + facing. The player's bases (sheet 6) are listed at changeState;
 * an enemy's (types 3 and 27) are 0 idle, 2 walk, 10 hurt, 12 down or dying and 16 attack (one of
 * the attacks FontStyle leaves trails behind). A frame's rect 0 is its body and rect 1 its attack
 * box; a frame without rect 1 hits nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    // ---------------------------------------------------------------------------------------
    // Instance state
    // ---------------------------------------------------------------------------------------

    /**
     * Object kind: 1 tile animation or script sprite, 2 player, 3 enemy, 4 bonus object or exit,
     * 5..28 other record kinds, 100..109 trigger zones. 0 means dead: updateSprites drops it and a
     * pool slot holding it counts as free. loadLevel negates it while restoring a snapshot.
     */
    byte type;
    /** Record id, ++nextId for generated objects, or -1. */
    int id;
    /** Per-kind data, a private copy of the constructor's array with at least 24 slots. */
    int[] params;
    /** Index into sheets, or -1 for an object without graphics. */
    int sheet;
    int posX;
    int posY;
    /**
     * Bits: 0x40000 inactive (neither updated nor drawn), 0x80000 second inactive bit checked
     * with it, 0x10000 scenery or script-made, 0x1000 zone enabled. Scripts may set or clear any
     * other bits.
     */
    int flags;
    /** Draw layer stored by addSortedSprite: 2 behind, 6 normal, 7 in front. */
    byte layer;
    /** Field 3 of a tile-animation record. */
    byte variant;
    /** 0 faces right, 1 faces left; animations come in pairs, base + facing. */
    int facing;
    /** Current animation of the sheet, or -1 for none. */
    int animation = -1;
    /** Frame within the animation. */
    int frame;
    /** Frame last handled by markFrame; frame != lastFrame means a new frame has started. */
    int lastFrame = -1;
    /** Ticks spent on the current frame. */
    private int frameTime;
    /** Set once the last frame of the animation has run out; cleared by setAnimation. */
    private boolean animDone;
    /** Object this one is attached to (a trigger at its position, a linked item). */
    Sprite attached;
    /** Object carrying this one. */
    Sprite parent;
    /** Object that fired this projectile. */
    Sprite owner;
    /** Set once loadLevel's link pass has handled the object. */
    boolean ready;
    /** Cleared when a script moves the object. */
    boolean grounded;
    /** True between script events 22 (bound) and 23 (released): the script moves the object. */
    boolean scripted;
    /** Value given by setLayer from the player record's field 0. */
    int direction;
    /** Movement per tick in 24.8 fixed point, applied by move. */
    int speedX;
    int speedY;

    // ---------------------------------------------------------------------------------------
    // Shared state
    // ---------------------------------------------------------------------------------------

    /** The 49 sheets, the same array as FontStyle.sprites. */
    static BitmapFont[] sheets;
    static Sprite camera;
    /** Last id handed to a generated object; used with pre-increment only. */
    static int nextId;
    /** Toggled by a key sequence in play (FontStyle): the player takes no damage. */
    static boolean cheatMode;

    /** The player (type 2). */
    static Sprite mainSprite;
    /** The type-14 companion built with the player, or null. */
    static Sprite partner;
    /** The partner as it was when the level was loaded. */
    static Sprite levelPartner;
    /** The type-17 helper on layer 7 built with the player. */
    static Sprite helper;
    /** Object found at the player's start position by locate(0, 0, 1). */
    static Sprite startObject;
    static Sprite parameters;
    static Sprite marker;
    /**
     * While FontStyle's cameraFocus is lockedActor, the camera x is kept inside camera zone
     * zoneOwner.params[3]. A camera-zone trigger (type 106) sets both when the player enters it
     * and clears lockedActor once no enemy is left in the zone.
     */
    static Sprite lockedActor;
    static Sprite zoneOwner;
    /** Object the player carries; it is killed when a stage starts with the player flagged 0x80000. */
    static Sprite carried;
    /** Item the player holds (null: empty-handed), the one it falls back to, and the last enemy hit. */
    static Sprite heldItem;
    static Sprite defaultItem;
    static Sprite targetSprite;
    /** Screen id the player leaves to at the end of state 60. */
    static int exitTarget;
    /** 3 starts the player facing left. */
    static int gameMode;
    /** Hits dealt in a row; reset when the player is built or hurt, shown over each hit. */
    static int comboCount;
    /** Reset at the end of every load; nothing else in the game reads them. */
    static int paused = -1;
    static int lastSprite = -1;
    static int doorIndex = -1;
    static int targetIndex = -1;
    static int exitIndex = -1;
    static int flashDuration;

    /**
     * Camera zones from level records of type 5: record id and the rectangle in 24.8 fixed
     * point, left/top inclusive, right/bottom = left/top + size. A trigger (types 100-109) names
     * its zone by index in params[3], and the zone is its extent (getBounds).
     */
    static int zoneCount;
    static int[] zoneIds = new int[32];
    static int[] zoneLeft = new int[32];
    static int[] zoneTop = new int[32];
    static int[] zoneRight = new int[32];
    static int[] zoneBottom = new int[32];
    /**
     * Stops one direction of the camera's catch-up: 0 and 1 one vertical direction each, 2 and 3
     * one horizontal direction each (see FontStyle's camera follow). Starts at -1, blocking
     * nothing, since 0 would already block one.
     */
    static int scrollBlock = -1;
    /** Script scroll offsets, zeroed when a stage starts. */
    static int scrollX;
    static int scrollY;
    /** Frames the script holds the player; -1 none. */
    static int holdTimer = -1;
    /** Ids of objects that died this level, checked by FontStyle's sendToSlots. */
    static int[] markedIds = new int[32];
    static int markedCount;

    /** Player state (see changeState) and the state before it. */
    static int playerState;
    static int lastState;
    /** Fire pressed twice quickly in states 0, 1 or 3; the next attack is the running one. */
    static int queuedAction;
    /** Fire pressed during an attack; chains another attack while a power is active. */
    static boolean comboQueued;
    /** Milliseconds without input in states 0 and 22; past 5000 the idle banner plays. */
    static int idleTime;
    /** Pickups taken since the last special attack (state 20). */
    static int pickupCount;
    /** Ticks of the hit flash, then ticks of invulnerability after it. */
    static int flashTimer;
    static int cooldown;
    /** Milliseconds left of the hurt and power-up effects; powerType is the active power. */
    static int hurtTimer;
    static int powerTime;
    static int powerType;
    /** The player's hit effect while flashTimer runs: the damage and its screen position. */
    static int effectValue;
    static int effectX;
    static int effectY;

    /**
     * HUD values: hit points, and a power gauge 0..99 shown while powerLevel > 0. Hits dealt
     * fill the gauge; a full gauge makes the next attack the special one (state 20).
     */
    static int hp = 100;
    static int maxHp = 100;
    static int power;
    static int powerLevel;
    /** Kept with the save record. */
    static short savedValue;

    /*
     * Tables indexed by item kind (heldItem.params[1]) or projectile type. Their contents are not
     * in the game code; these rows are neutral: every item is a hand weapon with unlimited uses.
     */
    /** 1: the weapon keeps firing while fire is held. */
    static int[] fireModes = new int[16];
    /**
     * [0] uses given when the item is picked up (-1 unlimited); [5] != -1: return to aiming after
     * a shot; [7] != -1: has a second attack (state 26).
     */
    static int[][] weaponInfo = table(16, 8, -1);
    /** Projectile type fired by the item, -1 for a hand weapon. */
    static int[] projectileTypes = row(16, -1);
    /** Per projectile type: [0] sheet of the projectile. */
    static int[][] projectileSheets = table(16, 1, -1);
    /** Per item kind: [2] animation base of the dropped item. */
    static int[][] itemAnimations = table(16, 3, 0);
    /** Per item kind: [0] HUD icon animation in sheet 26. */
    static int[][] itemIcons = table(16, 1, 0);
    /**
     * Per item kind: animation bases of the player holding it: [0] idle, [1] use or drop, [2]
     * walk, [3] aim and shoot, [4] second attack. The script codes 0-1, 2-3, 4-5 and 6-7 map
     * onto [0], [2], [3] and [4].
     */
    static int[][] animTable = new int[16][];
    static {
        for (int i = 0; i < 16; i++) {
            animTable[i] = new int[] {18, 20, 22, 24, 26};
        }
    }

    private static int[] row(int n, int v) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = v;
        }
        return r;
    }

    private static int[][] table(int n, int m, int v) {
        int[][] t = new int[n][];
        for (int i = 0; i < n; i++) {
            t[i] = row(m, v);
        }
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------------------------

    /** The camera: only posX and posY are used. */
    Sprite() {
        sheet = -1;
        params = new int[24];
    }

    /**
     * x and y are pixels. The params array is copied, since loadLevel reuses one buffer for
     * every record. The player is built anew by every level load, which also resets what the
     * player keeps between levels' objects: held item, zone lock, died ids, and hit points left
     * at 0 by a death (the retry path).
     */
    Sprite(byte type, int[] params, int sheet, int x, int y, int id) {
        this.type = type;
        this.params = new int[params.length < 24 ? 24 : params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
        this.sheet = sheet;
        this.posX = x << 8;
        this.posY = y << 8;
        this.id = id;
        if (type == 2) {
            heldItem = null;
            defaultItem = null;
            targetSprite = null;
            lockedActor = null;
            zoneOwner = null;
            scrollBlock = -1;
            markedCount = 0;
            flashTimer = 0;
            cooldown = 0;
            powerTime = 0;
            powerType = 0;
            comboQueued = false;
            queuedAction = 0;
            idleTime = 0;
            if (hp <= 0) {
                hp = maxHp;
                power = 0;
                FontStyle.hudRedraw = true;
            }
        }
        // A tile animation and a trail play the animation in params[0] (loadLevel needs a tile
        // animation's drawn bounds before any update), a projectile flies with its facing, and
        // other objects start on animation 0.
        if (sheet >= 0) {
            setAnimation(type == 1 || type == 13 ? this.params[0] : type == 9 ? this.params[2] : 0);
        }
        if (type == 9) {
            facing = this.params[2];
        }
    }

    // ---------------------------------------------------------------------------------------
    // Animation
    // ---------------------------------------------------------------------------------------

    /** The sheet, or null when there is none or it is not loaded. */
    private BitmapFont getSheet() {
        if (sheet < 0 || sheets == null || sheet >= sheets.length) {
            return null;
        }
        return sheets[sheet];
    }

    /** Number of animations in the sheet, 0 without one. */
    private int animationCount() {
        BitmapFont s = getSheet();
        return s == null || s.tileStart == null ? 0 : s.tileStart.length;
    }

    /** Starts animation a from its first frame. */
    void setAnimation(int a) {
        animation = a;
        frame = 0;
        lastFrame = -1;
        frameTime = 0;
        animDone = false;
    }

    /** Sets the starting animation of a linked object (loadLevel's link pass). */
    void setAnim(int a) {
        setAnimation(a);
    }

    /**
     * Advances the animation by one tick. Each frame lasts its time value from the sheet (at least
     * one tick); after the last one the animation is done and starts over.
     */
    void tickAnimation() {
        if (animation < 0 || animation >= animationCount()) {
            animDone = true;
            return;
        }
        BitmapFont s = getSheet();
        int count = s.getTileCount(animation);
        if (count == 0) {
            animDone = true;
            return;
        }
        if (++frameTime >= s.getTileTime(animation, frame)) {
            frameTime = 0;
            if (++frame >= count) {
                // Starting over is not a new frame for the frame != lastFrame test.
                frame = 0;
                lastFrame = 0;
                animDone = true;
            }
        }
    }

    boolean isAnimationDone() {
        return animDone;
    }

    void markFrame() {
        lastFrame = frame;
    }

    /** Sets the player's starting direction from its level record. */
    void setLayer(int value) {
        direction = value;
    }

    // ---------------------------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------------------------

    /** Screen position of the object, including the HUD strip above the play area. */
    private int screenX() {
        return (camera.posX >> 8) + (posX >> 8);
    }

    private int screenY() {
        return (camera.posY >> 8) + (posY >> 8) + FontStyle.hudY;
    }

    /**
     * On screen (with the same 40-pixel margin as the tiles), alive, active and drawable. A dying
     * enemy blinks.
     */
    boolean isVisible() {
        if (type == 0 || (flags & 0x40000) != 0 || animation < 0 || animation >= animationCount()) {
            return false;
        }
        if ((type == 3 || type == 27) && params[0] == 3 && (params[14] & 2) != 0) {
            return false;
        }
        int sx = screenX();
        int sy = screenY();
        return sx >= -40 && sx <= 168 && sy >= -40 && sy <= 200;
    }

    /** Draws the current frame in the world, relative to the camera. */
    void draw(Graphics g) {
        if ((flags & 0x40000) != 0) {
            return;
        }
        draw(g, screenX(), screenY());
    }

    /** Draws the current frame at screen position x, y. */
    void draw(Graphics g, int x, int y) {
        if (animation < 0 || animation >= animationCount()) {
            return;
        }
        BitmapFont s = getSheet();
        if (frame < s.getTileCount(animation)) {
            s.drawTile(g, animation, frame, x, y, 0);
        }
    }

    /**
     * Draws a timed effect: the number value, in the font renderEffects spaces out, bottom-centred
     * at screen position x, y (a hit count over an enemy, the damage over the player).
     */
    void drawEffect(Graphics g, int value, int x, int y) {
        BitmapFont font = FontStyle.textFont;
        if (font != null) {
            font.selectPalette(1);
            font.drawString(g, String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Starts an effect with this object's effect slots (renderEffects draws them). */
    private void showEffect(int value) {
        int sx = screenX();
        int sy = screenY() - 32;
        if (type == 27) {
            params[2] = value;
            params[3] = sx;
            params[4] = sy;
            params[15] = EFFECT_TICKS;
        } else {
            params[15] = value;
            params[16] = EFFECT_TICKS;
            params[17] = sx;
            params[18] = sy;
        }
    }

    /** Ticks an effect stays on screen. */
    private static final int EFFECT_TICKS = 10;

    // ---------------------------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------------------------

    /**
     * Rectangle n (0 body, 1 attack) of the current frame in world pixels {left, top, right,
     * bottom}, or null when the frame has none. The rect bytes are x, y, width, height relative
     * to the frame's origin, mirrored with the frame.
     */
    private int[] frameRect(int n) {
        if (animation < 0 || animation >= animationCount()) {
            return null;
        }
        BitmapFont s = getSheet();
        if (frame >= s.getTileCount(animation)) {
            return null;
        }
        int ti = s.tileStart[animation] + frame;
        int id = (s.tileChar[ti] & 0xff) | ((s.tileFlags[ti] & 0xc0) << 2);
        byte[] rects = n == 0 ? s.rect1 : s.rect2;
        if (rects == null || (id << 2) + 3 >= rects.length) {
            return null;
        }
        int rx = rects[id << 2];
        int ry = rects[(id << 2) + 1];
        int rw = rects[(id << 2) + 2] & 0xff;
        int rh = rects[(id << 2) + 3] & 0xff;
        if (rw == 0 || rh == 0) {
            return null;
        }
        // The frame is drawn at the animation-frame offset, mirrored about it by bit 0 of
        // the frame's transform.
        int left = (s.tileFlags[ti] & 1) != 0 ? -(rx + rw) : rx;
        int[] r = new int[4];
        r[0] = (posX >> 8) + s.tileOffsetX[ti] + left;
        r[1] = (posY >> 8) + s.tileOffsetY[ti] + ry;
        r[2] = r[0] + rw;
        r[3] = r[1] + rh;
        return r;
    }

    /**
     * Extent in 24.8 fixed point {left, top, right, bottom}: the drawn frame for an object with
     * graphics; for one without, the camera zone params[3] names (trigger zones; params[0] for
     * type 107), else its point.
     */
    int[] getBounds() {
        int[] b = new int[4];
        if (animation >= 0 && animation < animationCount()) {
            BitmapFont s = getSheet();
            if (frame < s.getTileCount(animation)) {
                int ti = s.tileStart[animation] + frame;
                int id = (s.tileChar[ti] & 0xff) | ((s.tileFlags[ti] & 0xc0) << 2);
                // Placed as drawTile places it with anchor 0.
                int ax = (posX >> 8) + s.tileOffsetX[ti];
                int ay = (posY >> 8) + s.tileOffsetY[ti];
                s.measureBounds(b, id, ax, ay, s.tileFlags[ti] & 0x0f);
                if (b[2] >= b[0]) {
                    b[0] <<= 8;
                    b[1] <<= 8;
                    b[2] <<= 8;
                    b[3] <<= 8;
                    return b;
                }
            }
        }
        // The message trigger keeps its texts in params[1] and [3], so it names its zone in [0].
        int z = type == 107 ? params[0] : params[3];
        if (sheet < 0 && z >= 0 && z < zoneCount) {
            b[0] = zoneLeft[z];
            b[1] = zoneTop[z];
            b[2] = zoneRight[z];
            b[3] = zoneBottom[z];
            return b;
        }
        b[0] = b[2] = posX;
        b[1] = b[3] = posY;
        return b;
    }

    /** Body rectangle of the current frame in pixels, or null. */
    int[] getRect() {
        return frameRect(0);
    }

    /** Attack rectangle of the current frame in pixels {left, top, right, bottom}, or null. */
    int[] getAttackBox() {
        return frameRect(1);
    }

    /** A real rectangle: present and not empty. */
    static boolean isRect(int[] r) {
        return r != null && r[2] > r[0] && r[3] > r[1];
    }

    /** The box (pixels) is a real rectangle that reaches into the tile map. */
    static boolean checkArea(int[] box) {
        return isRect(box) && box[0] < FontStyle.mapWidth * 12 && box[2] > 0
                && box[1] < FontStyle.mapHeight * 12 && box[3] > 0;
    }

    /** Rectangles {left, top, right, bottom} in the same units overlap. */
    static boolean intersects(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Point x, y lies in rect {left, top, right, bottom}, in the rect's units. */
    static boolean contains(int x, int y, int[] rect) {
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /** The trigger object (types 100-109) standing exactly at x, y (24.8), or null. */
    static Sprite findAt(int x, int y) {
        for (int i = 0; i < FontStyle.extraSpriteCount; i++) {
            Sprite s = FontStyle.extraSprites[i];
            if (s != null && s.posX == x && s.posY == y) {
                return s;
            }
        }
        return null;
    }

    /** The trigger object at this object's position moved by dx, dy pixels, or null. */
    Sprite locate(int dx, int dy, int mode) {
        return findAt(posX + (dx << 8), posY + (dy << 8));
    }

    /** The map cell under pixel x, y is a tile (255 is an empty cell, where no one can stand). */
    private static boolean isGround(int x, int y) {
        if (x < 0 || y < 0 || x >= FontStyle.mapWidth * 12 || y >= FontStyle.mapHeight * 12) {
            return false;
        }
        byte[] map = FontStyle.tileMap;
        int i = y / 12 * FontStyle.mapWidth + x / 12;
        return map == null || i >= map.length || (map[i] & 0xff) != 255;
    }

    /**
     * The object may stand at x, y (24.8): both ends of its body's bottom edge (its feet point
     * without a body) are on ground of the tile map and, unless free, inside the view, which
     * the player cannot leave.
     */
    boolean canMoveTo(int x, int y, boolean free) {
        int px = x >> 8;
        int py = y >> 8;
        int l = px;
        int r = px;
        int[] body = getRect();
        if (body != null) {
            l = px + body[0] - (posX >> 8);
            r = px + body[2] - 1 - (posX >> 8);
        }
        if (!free && camera != null) {
            int view = -camera.posX >> 8;
            if (l < view || r >= view + FontStyle.viewWidth) {
                return false;
            }
        }
        return isGround(l, py) && isGround(r, py);
    }

    /** Moves by dx, dy (24.8) along each axis that stays on open ground; true if it moved. */
    private boolean step(int dx, int dy, boolean free) {
        boolean moved = false;
        if (dx != 0 && canMoveTo(posX + dx, posY, free)) {
            posX += dx;
            moved = true;
        }
        if (dy != 0 && canMoveTo(posX, posY + dy, free)) {
            posY += dy;
            moved = true;
        }
        return moved;
    }

    /** Inside the view horizontally. */
    private boolean onView() {
        int sx = screenX();
        return sx >= 0 && sx < FontStyle.viewWidth;
    }

    // ---------------------------------------------------------------------------------------
    // Events and saved state
    // ---------------------------------------------------------------------------------------

    /**
     * Script events: 22 binds the object to a script slot and 23 releases it (the script moves
     * it meanwhile). Event 40 (opcode 103) writes value b into params[a]; other forwarded events
     * carry arguments no object uses.
     */
    void sendEvent(int event, int a, int b) {
        if (event == 22) {
            scripted = true;
        } else if (event == 23) {
            scripted = false;
        } else if (event == 40 && a >= 0 && a < params.length) {
            params[a] = b;
        }
    }

    /** Bytes after the 3-byte header: position, flags, facing, animation, 24 params. */
    private static final int BODY = 4 + 4 + 4 + 1 + 2 + 24 * 4;

    /**
     * Writes id (short, low byte first), type, then the body; returns the bytes written.
     */
    int writeState(byte[] buf, int off) {
        buf[off] = (byte) id;
        buf[off + 1] = (byte) (id >> 8);
        buf[off + 2] = type;
        int p = off + 3;
        p = putInt(buf, p, posX);
        p = putInt(buf, p, posY);
        p = putInt(buf, p, flags);
        buf[p++] = (byte) facing;
        buf[p++] = (byte) animation;
        buf[p++] = (byte) (animation >> 8);
        for (int i = 0; i < 24; i++) {
            p = putInt(buf, p, params[i]);
        }
        return p - off;
    }

    /**
     * Reads the body written by writeState; the caller has already read the header. Returns the
     * bytes read, which depends on nothing but the layout, so an unknown id can be skipped with a
     * throwaway object.
     */
    int readState(byte[] buf, int off) {
        int p = off;
        posX = getInt(buf, p);
        posY = getInt(buf, p + 4);
        flags = getInt(buf, p + 8);
        p += 12;
        facing = buf[p++];
        int a = (short) ((buf[p] & 0xff) | (buf[p + 1] << 8));
        p += 2;
        for (int i = 0; i < 24; i++) {
            params[i] = getInt(buf, p);
            p += 4;
        }
        setAnimation(a);
        return BODY;
    }

    private static int putInt(byte[] buf, int p, int v) {
        buf[p] = (byte) v;
        buf[p + 1] = (byte) (v >> 8);
        buf[p + 2] = (byte) (v >> 16);
        buf[p + 3] = (byte) (v >> 24);
        return p + 4;
    }

    private static int getInt(byte[] buf, int p) {
        return (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff) << 16 | buf[p + 3] << 24;
    }

    // ---------------------------------------------------------------------------------------
    // Behaviour of the objects
    // ---------------------------------------------------------------------------------------

    /** Walking speeds in 24.8 per tick, horizontal and vertical. */
    private static final int WALK_X = 2 << 8;
    private static final int WALK_Y = 1 << 8;
    private static final int ENEMY_X = 1 << 8;
    private static final int ENEMY_Y = 1 << 7;
    private static final int SHOT_X = 4 << 8;
    /** Damage of one enemy hit on the player. */
    private static final int ENEMY_DAMAGE = 10;
    /** Power one hit adds to the gauge. */
    private static final int HIT_POWER = 10;

    /**
     * One tick of an object other than the player (and of the player while a script holds it).
     * Objects bound to a script only animate: the script places them.
     */
    void update() {
        if (type == 101 && FontStyle.targetEntity == this) {
            // The goal runs until checkLevelComplete clears it.
            FontStyle.checkLevelComplete();
        }
        if (type == 106 && zoneOwner == this && lockedActor != null) {
            releaseZone();
        }
        if ((flags & 0x40000) != 0 || type == 0) {
            return;
        }
        if (scripted || type == 2) {
            // The script's slot runs the effect timers of the objects it holds.
            tickAnimation();
            return;
        }
        // Effect timers run down whatever the object does.
        if (type == 3 && params[16] > 0) {
            params[16]--;
        } else if (type == 17 && params[3] > 0) {
            params[3]--;
        } else if (type == 27 && params[15] > 0) {
            params[15]--;
        }
        if (type == 3 || type == 27) {
            // The frame shown last tick is marked only now, so FontStyle's trail check after
            // this update still sees an attack frame that has just started.
            markFrame();
        }
        tickAnimation();
        Sprite p = mainSprite;
        switch (type) {
            case 3:
            case 27:
                updateEnemy(p);
                break;
            case 4:
                // Bonus objects (params[0] 1) are taken and exits (params[0] 2, target screen in
                // params[1]) are used by touching them; an exit waits for the level goal.
                if (touches(p)) {
                    if (params[0] == 1) {
                        FontStyle.bonusTotal++;
                        die();
                    } else if (params[0] == 2 && FontStyle.targetEntity == null) {
                        exitTarget = params[1];
                        p.changeState(60);
                    }
                }
                break;
            case 6:
                // A pickup refills the hit points; params[0] != 0 marks one the goal waits for.
                if (touches(p)) {
                    hp = maxHp;
                    FontStyle.hpRedraw = true;
                    pickupCount++;
                    params[0] = 0;
                    die();
                    FontStyle.checkLevelComplete();
                }
                break;
            case 9:
                updateShot();
                break;
            case 13:
                // A trail plays its animation once.
                if (animDone) {
                    type = 0;
                }
                break;
            case 14:
                // The companion, once a script has activated it, keeps beside the player.
                if (p != null) {
                    int tx = p.posX + (p.facing == 1 ? 24 << 8 : -24 << 8);
                    walkTo(tx, p.posY, false);
                }
                break;
            case 100:
                // Holds the object of registry slot params[4] (record id params[2]) asleep until
                // the player enters the zone, then wakes it.
                Sprite held = params[4] >= 0 ? FontStyle.spriteRegistry[params[4]] : null;
                if (p != null && inZone(p)) {
                    flags |= 0x40000;
                    if (held != null) {
                        held.flags &= ~0xc0000;
                    }
                } else if (held != null) {
                    held.flags |= 0x40000;
                }
                break;
            case 101:
                // Level goal: params[1] time limit (s, -1 none), [2] kind, [4] bonus objects,
                // [5] text or -1; the camera stays inside its zone until it is met.
                if (p != null && inZone(p)) {
                    flags |= 0x40000;
                    FontStyle.targetEntity = this;
                    FontStyle.targetTimer = 0;
                    FontStyle.checkLevelComplete();
                }
                break;
            case 106:
                // Camera zone: the camera keeps inside it while enemies are in it.
                if (p != null && zoneOwner != this && inZone(p)) {
                    zoneOwner = this;
                    lockedActor = p;
                }
                break;
            case 107:
                // Message: params[1] text for params[2] s, then params[3] after params[4] s.
                if (p != null && inZone(p)) {
                    flags |= 0x40000;
                    FontStyle.activeEffect = this;
                    FontStyle.effectTimerMs = 0;
                }
                break;
        }
    }

    /** The player's body (its position without one) touches this object's body. */
    private boolean touches(Sprite p) {
        if (p == null || playerState == 2 || playerState == 60) {
            return false;
        }
        int[] a = getRect();
        int[] b = p.getRect();
        if (a == null) {
            a = new int[] {posX >> 8, posY >> 8, (posX >> 8) + 1, (posY >> 8) + 1};
        }
        if (b == null) {
            b = new int[] {p.posX >> 8, p.posY >> 8, (p.posX >> 8) + 1, (p.posY >> 8) + 1};
        }
        return intersects(a, b);
    }

    /** The sprite's position lies inside this trigger's zone. */
    private boolean inZone(Sprite s) {
        return contains(s.posX, s.posY, getBounds());
    }

    /** Ends a camera-zone lock once no enemy is left inside the zone. */
    private void releaseZone() {
        int[] b = getBounds();
        Sprite[] enemies = FontStyle.enemySprites;
        for (int i = 0; i < enemies.length; i++) {
            Sprite e = enemies[i];
            if (e != null && e.isAlive() && contains(e.posX, e.posY, b)) {
                return;
            }
        }
        lockedActor = null;
        zoneOwner = null;
        flags |= 0x40000;
    }

    /** An enemy that still counts: active and neither dying, down nor leaving. */
    private boolean isAlive() {
        return type != 0 && (flags & 0xc0000) == 0 && params[0] != 3 && params[0] != 4 && params[0] != 21;
    }

    /** Removes the object; its id is marked as gone for the scripts. */
    private void die() {
        type = 0;
        if (id >= 0 && markedCount < markedIds.length) {
            markedIds[markedCount++] = id;
        }
    }

    /** Walks toward x, y (24.8) at enemy speed; true while it is not there yet. */
    private boolean walkTo(int x, int y, boolean free) {
        int dx = x - posX;
        int dy = y - posY;
        int sx = dx > ENEMY_X ? ENEMY_X : dx < -ENEMY_X ? -ENEMY_X : dx;
        int sy = dy > ENEMY_Y ? ENEMY_Y : dy < -ENEMY_Y ? -ENEMY_Y : dy;
        if (sx != 0) {
            facing = sx < 0 ? 1 : 0;
        }
        boolean moving = (sx | sy) != 0 && step(sx, sy, free || !onView());
        int a = (moving ? 2 : 0) + facing;
        if (animation != a) {
            setAnimation(a);
        }
        return moving;
    }

    /**
     * An enemy (type 3) or the boss (type 27). params[0] is its state: 5 waits off screen (25
     * also holds the item of the type-19 object registry slot params[13] names), 0 approaches the
     * player, 1 attacks, 2 is hurt, 3 dies, 4 is down, 21 leaves. params[1] is its hit points
     * (0 takes one hit), params[14] the state's timer and params[19] the pause between attacks.
     */
    private void updateEnemy(Sprite p) {
        if (params[19] > 0) {
            params[19]--;
        }
        switch (params[0]) {
            case 5:
            case 25:
                if (onView()) {
                    if (params[0] == 25 && params[13] >= 0 && FontStyle.spriteRegistry[params[13]] != null) {
                        // The held object is let go where the enemy stands.
                        Sprite held = FontStyle.spriteRegistry[params[13]];
                        held.flags &= ~0x40000;
                        held.posX = posX;
                        held.posY = posY;
                    }
                    params[0] = 0;
                }
                break;
            case 0:
                if (p == null || playerState == 2) {
                    walkTo(posX, posY, true);
                    break;
                }
                int side = p.posX < posX ? 20 << 8 : -20 << 8;
                int dx = p.posX + side - posX;
                int dy = p.posY - posY;
                if (dx < 4 << 8 && dx > -4 << 8 && dy < 3 << 8 && dy > -3 << 8) {
                    facing = p.posX < posX ? 1 : 0;
                    if (params[19] == 0) {
                        params[0] = 1;
                        params[14] = 0;
                        setAnimation(16 + facing);
                    } else if (animation != facing) {
                        setAnimation(facing);
                    }
                } else {
                    walkTo(p.posX + side, p.posY, true);
                }
                break;
            case 1:
                // One hit on the player per attack, on the first frame whose box reaches it.
                if (frame != lastFrame && params[14] == 0 && p != null && intersects(getAttackBox(), p.getRect())) {
                    params[14] = 1;
                    p.damage(ENEMY_DAMAGE);
                }
                if (animDone) {
                    params[0] = 0;
                    params[19] = 20;
                    setAnimation(facing);
                }
                break;
            case 2:
            case 4:
                // Pushed back while hurt or down, then back to the fight.
                step(facing == 1 ? 1 << 8 : -1 << 8, 0, true);
                if (--params[14] <= 0) {
                    params[0] = 0;
                    setAnimation(facing);
                }
                break;
            case 3:
                if (--params[14] <= 0) {
                    die();
                    FontStyle.checkLevelComplete();
                }
                break;
            case 21:
                // Leaves to the right and is gone once off the map or the view.
                facing = 0;
                if (!walkTo(posX + ENEMY_X, posY, true) || screenX() > FontStyle.viewWidth + 40) {
                    die();
                }
                break;
        }
    }

    /**
     * A hit on an enemy or the boss: the hit count shows over it and the power gauge fills
     * (gain); a hit without gain (the special attack) knocks it down. At 0 hit points it dies and
     * counts on the HUD.
     */
    private void takeHit(int damage, boolean gain, Sprite by) {
        if (!isAlive() || params[0] == 2) {
            return;
        }
        targetSprite = this;
        comboCount++;
        showEffect(comboCount);
        if (gain) {
            power += HIT_POWER;
            if (power > 99) {
                power = 99;
            }
            if (powerLevel == 0) {
                powerLevel = 1;
                FontStyle.hudRedraw = true;
            }
            FontStyle.powerRedraw = true;
        }
        facing = by.posX < posX ? 1 : 0;
        params[1] -= damage;
        if (params[1] <= 0) {
            params[0] = 3;
            params[14] = 20;
            setAnimation(12 + facing);
            FontStyle.comboTotal++;
            FontStyle.comboRedraw = true;
            FontStyle.shakeTimer = 4;
            FontStyle.checkLevelComplete();
        } else {
            params[0] = gain ? 2 : 4;
            params[14] = gain ? 8 : 16;
            setAnimation((gain ? 10 : 12) + facing);
        }
    }

    /** A projectile of the player (type 9): flies straight, hits the first enemy it meets. */
    private void updateShot() {
        int[] box = getRect();
        if (box == null) {
            box = new int[] {(posX >> 8) - 2, (posY >> 8) - params[3] - 2, (posX >> 8) + 2, (posY >> 8) - params[3] + 2};
        }
        Sprite e = enemyIn(box);
        if (e != null) {
            e.takeHit(params[1] > 0 ? params[1] : 1, true, this);
            type = 0;
            return;
        }
        posX += params[2] == 1 ? -SHOT_X : SHOT_X;
        if (++params[4] > 40 || !onView() || !checkArea(box)) {
            type = 0;
        }
    }

    /** The first enemy or boss that can be hit whose body overlaps box (pixels), or null. */
    private static Sprite enemyIn(int[] box) {
        Sprite[] enemies = FontStyle.enemySprites;
        for (int i = 0; i < enemies.length; i++) {
            Sprite e = enemies[i];
            if (e != null && e.type == 3 && e.isAlive() && e.params[0] != 2 && intersects(box, e.getRect())) {
                return e;
            }
        }
        Sprite b = FontStyle.spareSprite;
        if (b != null && b.type == 27 && b.isAlive() && b.params[0] != 2 && intersects(box, b.getRect())) {
            return b;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // The player
    // ---------------------------------------------------------------------------------------

    /** One tick of the player: animation, then movement on open ground. */
    void move() {
        tickAnimation();
        step(speedX, speedY, false);
    }

    /**
     * Enters player state s and starts its animation (base + facing). Empty-handed: 0 idle 0, 1
     * walk 2, 3 attack 4, 11 running attack 6, 20 special 8, 31 hurt 10, 2 dying 12, 4 power
     * end 14, 60 leaving 16. With an item, from its animTable row: 22 idle [0], 21, 27 and 28
     * [1], 23 walk [2], 24 and 25 aim and shoot [3], 26 second attack [4].
     */
    void changeState(int s) {
        lastState = playerState;
        playerState = s;
        speedX = 0;
        speedY = 0;
        int base;
        int[] row = heldItem != null ? animTable[heldItem.params[1]] : null;
        switch (s) {
            case 1: base = 2; break;
            case 3: base = 4; break;
            case 11: base = 6; break;
            case 20: base = 8; break;
            case 31: base = 10; break;
            case 2: base = 12; break;
            case 4: base = 14; break;
            case 60: base = 16; break;
            case 22: base = row != null ? row[0] : 0; break;
            case 21: case 27: case 28: base = row != null ? row[1] : 0; break;
            case 23: base = row != null ? row[2] : 2; break;
            case 24: case 25: base = row != null ? row[3] : 4; break;
            case 26: base = row != null ? row[4] : 4; break;
            default: base = 0; break;
        }
        setAnimation(base + facing);
    }

    /**
     * Idle/walk control of the player, reading FontStyle's held keys and new presses. Fire picks
     * up an item the player stands on, else with an item aims and shoots it (with down held drops
     * it), else attacks: the special attack on a full gauge, otherwise the plain attack; a double
     * press (queuedAction) is the running attack. Direction keys walk in walkState, otherwise idleState. Keys: up 0x404,
     * down 0x900, left 0x1010, right 0x2040, fire 0x4020. Any key resets idleTime.
     */
    void handleMovement(int idleState, int walkState) {
        int keys = FontStyle.heldKeys;
        if ((keys | FontStyle.pressedKeys) != 0) {
            idleTime = 0;
        }
        if (queuedAction != 0 && heldItem == null) {
            // A double press of fire: the running attack.
            queuedAction = 0;
            changeState(11);
            speedX = facing == 1 ? -2 * WALK_X : 2 * WALK_X;
            return;
        }
        if ((FontStyle.pressedKeys & 0x4020) != 0) {
            Sprite item = heldItem == null ? itemHere() : null;
            if (item != null) {
                pickUp(item);
                changeState(22);
            } else if (heldItem != null) {
                changeState((keys & 0x900) != 0 ? 28 : 24);
            } else if (power >= 99 && powerLevel > 0) {
                changeState(20);
            } else {
                changeState(3);
            }
            comboQueued = false;
            return;
        }
        int oldFacing = facing;
        int dx = 0;
        int dy = 0;
        if ((keys & 0x1010) != 0) {
            dx = -WALK_X;
            facing = 1;
        } else if ((keys & 0x2040) != 0) {
            dx = WALK_X;
            facing = 0;
        }
        if ((keys & 0x404) != 0) {
            dy = -WALK_Y;
        } else if ((keys & 0x900) != 0) {
            dy = WALK_Y;
        }
        int next = (dx | dy) != 0 ? walkState : idleState;
        if (next != playerState || facing != oldFacing) {
            changeState(next);
        }
        speedX = dx;
        speedY = dy;
    }

    /** A lying item (type 12) the player's body touches, or null. */
    private Sprite itemHere() {
        Sprite[] items = FontStyle.itemSprites;
        for (int i = 0; i < items.length; i++) {
            Sprite it = items[i];
            if (it != null && it.type == 12 && (it.flags & 0xc0000) == 0 && it.touches(this)) {
                return it;
            }
        }
        return null;
    }

    /** Takes item into the hands: hidden while held, uses from weaponInfo[kind][0]. */
    private void pickUp(Sprite item) {
        heldItem = item;
        item.flags |= 0x40000;
        item.params[0] = 1;
        item.params[3] = weaponInfo[item.params[1]][0];
        FontStyle.hudRedraw = true;
    }

    /**
     * Deals the current frame's attack: every enemy and the boss whose body the attack box
     * overlaps is hit once (gain: the hit fills the power gauge).
     */
    void triggerAttack(boolean gain) {
        int[] box = getAttackBox();
        if (checkArea(box)) {
            hitArea(box, gain);
        }
    }

    /** Hits every enemy and the boss whose body overlaps box (pixels). */
    void hitArea(int[] box, boolean gain) {
        if (box == null) {
            return;
        }
        Sprite[] enemies = FontStyle.enemySprites;
        for (int i = 0; i < enemies.length; i++) {
            Sprite e = enemies[i];
            if (e != null && e.type == 3 && intersects(box, e.getRect())) {
                e.takeHit(1, gain, this);
            }
        }
        Sprite b = FontStyle.spareSprite;
        if (b != null && b.type == 27 && intersects(box, b.getRect())) {
            b.takeHit(1, gain, this);
        }
    }

    /**
     * Takes damage on the player: ignored while the hit flash or its cooldown runs (and in cheat
     * mode). The held item falls; hp reaching 0 enters the dying state 2, whose end calls
     * failLevel(42), otherwise the hurt state 31.
     */
    void damage(int amount) {
        if (cheatMode || flashTimer > 0 || cooldown > 0 || playerState == 2 || playerState == 60) {
            return;
        }
        hp -= amount;
        FontStyle.hpRedraw = true;
        flashTimer = 6;
        cooldown = 20;
        hurtTimer = 1000;
        comboCount = 0;
        effectValue = amount;
        effectX = screenX();
        effectY = screenY() - 32;
        if (heldItem != null) {
            heldItem.flags &= ~0x40000;
            heldItem.params[0] = 2;
            heldItem.posX = posX;
            heldItem.posY = posY;
            heldItem.setAnimation(itemAnimations[heldItem.params[1]][2] + facing);
            heldItem = defaultItem;
            FontStyle.hudRedraw = true;
        }
        if (hp <= 0) {
            hp = 0;
            changeState(2);
        } else {
            changeState(31);
        }
    }

    /** The second attack of the held weapon may be used: the current shot has played out. */
    boolean isReady() {
        return animDone;
    }
}
