/*
 * A game object: the player, enemies, items, doors, effects, tile animations, trigger zones and
 * the camera are all Sprites. Positions are world coordinates in 24.8 fixed point (pixel = >> 8);
 * the camera holds the negated view origin, so a sprite's screen x is (camera.posX + posX) >> 8.
 * Graphics come from the animations of one sheet in sheets (the BitmapFont table of FontStyle);
 * sheet -1 means the object is never drawn. A Sprite never registers itself: FontStyle puts it in
 * its lists with addSortedSprite, addOverlaySprite and addToPool. The player's control state, the
 * HUD values and the per-level references are static, like FontStyle's own state.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    // ---------------------------------------------------------------------------------------
    // Instance state
    // ---------------------------------------------------------------------------------------

    /**
     * Object kind: 1 tile animation or script sprite, 2 player, 3 enemy, 4 bonus/door object,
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
     * with it, 0x10000 scenery or script-made, 0x1000 trigger zone enabled. Scripts may set or
     * clear any other bits.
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
    /** Object this one is attached to (an item being held or ridden, a linked marker). */
    Sprite attached;
    /** Object carrying this one. */
    Sprite parent;
    /** Object that fired this projectile. */
    Sprite owner;
    /** Set once loadLevel's link pass has handled the object. */
    boolean ready;
    /** Cleared when a script moves the object. */
    boolean grounded;
    /** True between script events 22 (bound) and 23 (released). */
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
    /** Toggled by a key sequence in play (FontStyle). */
    static boolean cheatMode;

    /** The player (type 2). */
    static Sprite mainSprite;
    /** The type-14 companion built with the player, or null. */
    static Sprite bossSprite;
    /** bossSprite as it was when the level was loaded. */
    static Sprite baseOffset;
    /** The type-17 helper on layer 7 built with the player. */
    static Sprite mRect;
    /** Object found at the player's start position by locate(0, 0, 1). */
    static Sprite packedFlags;
    static Sprite parameters;
    static Sprite marker;
    /**
     * While FontStyle's cameraFocus is mainActor, the camera x is kept inside camera zone
     * zoneOwner.params[3]. Nothing in the game code sets either yet.
     */
    static Sprite mainActor;
    static Sprite zoneOwner;
    /** Object the player carries; it is killed when a stage starts with the player flagged 0x80000. */
    static Sprite carried;
    /** Item the player holds (null: empty-handed), the one it falls back to, and a target. */
    static Sprite heldItem;
    static Sprite defaultItem;
    static Sprite targetSprite;
    /** Screen id the player leaves to at the end of state 60. */
    static int exitTarget;
    /** 3 starts the player facing left. */
    static int gameMode;
    /** Counter reset to 0 whenever the player is built. */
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
     * point, left/top inclusive, right/bottom = left/top + size.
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
    /** Ids checked by FontStyle's sendToSlots when no live object has the id. */
    static int[] markedIds = new int[32];
    static int markedCount;

    /** Player state (see changeState) and the state before it. */
    static int playerState;
    static int lastState;
    /** Fire pressed twice quickly in states 0, 1 or 3. */
    static int queuedAction;
    /** Fire pressed during an attack; chains another attack while a power is active. */
    static boolean comboQueued;
    /** Milliseconds without input in states 0 and 22; past 5000 the idle banner plays. */
    static int idleTime;
    /** Counter cleared by the special attack (state 20). */
    static int pickupCount;
    /** Ticks of the hit flash, then ticks of invulnerability after it. */
    static int flashTimer;
    static int cooldown;
    /** Milliseconds left of the hurt and power-up effects; powerType is the active power. */
    static int hurtTimer;
    static int powerTime;
    static int powerType;
    /** The player's hit effect while flashTimer runs. */
    static int effectKind;
    static int effectX;
    static int effectY;

    /**
     * HUD values: hit points, and a power gauge 0..99 shown while powerLevel > 0. The HUD divides
     * by maxHp, so it must not be 0; 100 is a placeholder.
     */
    static int hp = 100;
    static int maxHp = 100;
    static int power;
    static int powerLevel;
    /** Kept with the save record. */
    static short savedValue;

    /*
     * Tables indexed by item kind (heldItem.params[1]) or projectile type. Their contents are not
     * in the game code; these rows are neutral placeholders for the data the project supplies.
     */
    /** 1: the weapon keeps firing while fire is held. */
    static int[] fireModes = new int[16];
    /** [5] != -1: return to aiming after a shot; [7] != -1: has a second attack (state 26). */
    static int[][] weaponInfo = table(16, 8, -1);
    /** Projectile type fired by the item, -1 for a hand weapon. */
    static int[] projectileTypes = row(16, -1);
    /** Per projectile type: [0] sheet of the projectile. */
    static int[][] typeAnimations = table(16, 1, -1);
    /** Per item kind: [2] animation base of the dropped item. */
    static int[][] itemAnimations = table(16, 3, 0);
    /** Per item kind: [0] HUD icon animation in sheet 26. */
    static int[][] itemIcons = table(16, 1, 0);
    /**
     * Per item kind: animation bases of a holder, [0] idle, [2], [3], [4] for the script codes
     * 2-3, 4-5 and 6-7. The placeholder maps every code to itself.
     */
    static int[][] animTable = new int[16][];
    static {
        for (int i = 0; i < 16; i++) {
            animTable[i] = new int[] {0, 0, 2, 4, 6};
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
     * every record.
     */
    Sprite(byte type, int[] params, int sheet, int x, int y, int id) {
        this.type = type;
        this.params = new int[params.length < 24 ? 24 : params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
        this.sheet = sheet;
        this.posX = x << 8;
        this.posY = y << 8;
        this.id = id;
        // A tile animation plays the animation in its record (params[0]), which loadLevel
        // needs for its drawn bounds before any update; other objects start on animation 0.
        if (sheet >= 0) {
            setAnimation(type == 1 ? this.params[0] : 0);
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
    void tickEffect() {
        if (animation < 0 || animation >= animationCount()) {
            animDone = true;
            return;
        }
        BitmapFont s = getSheet();
        int count = s.getCharAdvance(animation);
        if (count == 0) {
            animDone = true;
            return;
        }
        if (++frameTime >= s.getTileValue(animation, frame)) {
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

    /** On screen (with the same 40-pixel margin as the tiles), alive, active and drawable. */
    boolean isVisible() {
        if (type == 0 || (flags & 0x40000) != 0 || animation < 0 || animation >= animationCount()) {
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
        if (frame < s.getCharAdvance(animation)) {
            s.drawTile(g, animation, frame, x, y, 0);
        }
    }

    /**
     * Draws a timed effect of this object; renderEffects passes the kind and position from the
     * params slots of each type. Callers fix only the arguments: the effect graphics are unknown.
     */
    void drawEffect(Graphics g, int kind, int x, int y) {
    }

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
        if (frame >= s.getCharAdvance(animation)) {
            return null;
        }
        int ti = s.tileStart[animation] + frame;
        int id = (s.tileIndex[ti] & 0xff) | ((s.tileFlags[ti] & 0xc0) << 2);
        byte[] plane = n == 0 ? s.plane1 : s.plane2;
        if (plane == null || (id << 2) + 3 >= plane.length) {
            return null;
        }
        int rx = plane[id << 2];
        int ry = plane[(id << 2) + 1];
        int rw = plane[(id << 2) + 2] & 0xff;
        int rh = plane[(id << 2) + 3] & 0xff;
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
     * graphics, otherwise params[0] x params[1] pixels from the position (the size fields of
     * the zone records).
     */
    int[] getBounds() {
        int[] b = new int[4];
        if (animation >= 0 && animation < animationCount()) {
            BitmapFont s = getSheet();
            if (frame < s.getCharAdvance(animation)) {
                int ti = s.tileStart[animation] + frame;
                int id = (s.tileIndex[ti] & 0xff) | ((s.tileFlags[ti] & 0xc0) << 2);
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
        b[0] = posX;
        b[1] = posY;
        b[2] = posX + (params[0] << 8);
        b[3] = posY + (params[1] << 8);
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

    /** The frame has this area: the box is present and not empty. */
    static boolean checkArea(int[] box) {
        return isRect(box);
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

    // ---------------------------------------------------------------------------------------
    // Events and saved state
    // ---------------------------------------------------------------------------------------

    /**
     * Script events: 22 binds the object to a script slot and 23 releases it; others (40, and
     * ids forwarded by scripts) carry up to two arguments, -1 when unused.
     */
    void sendEvent(int event, int a, int b) {
        if (event == 22) {
            scripted = true;
        } else if (event == 23) {
            scripted = false;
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
    // Behaviour
    // ---------------------------------------------------------------------------------------

    /** One tick of an object other than the player. */
    void update() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        tickEffect();
    }

    /** One tick of the player: animation, then movement (undone by FontStyle if blocked). */
    void move() {
        tickEffect();
        posX += speedX;
        posY += speedY;
    }

    /** The position (24.8) lies inside the map. */
    boolean canMoveTo(int x, int y, boolean flag) {
        return x >= 0 && y >= 0 && (x >> 8) < FontStyle.mapWidth * 12 && (y >> 8) < FontStyle.mapHeight * 12;
    }

    /**
     * Enters player state s. The idle states start their idle animation (base + facing; with an
     * item the holder idle of animTable); any other state restarts the current animation, so it
     * lasts until that has played once.
     */
    void changeState(int s) {
        lastState = playerState;
        playerState = s;
        speedX = 0;
        speedY = 0;
        if (s == 0) {
            setAnimation(facing);
        } else if (s == 22 && heldItem != null) {
            setAnimation(animTable[heldItem.params[1]][0] + facing);
        } else {
            setAnimation(animation);
        }
    }

    /** Walking speed in 24.8 per tick, horizontal and vertical (placeholder values). */
    private static final int WALK_X = 2 << 8;
    private static final int WALK_Y = 1 << 8;

    /**
     * Idle/walk control of the player: a new fire press attacks (state 3 empty-handed, 24 aiming
     * the held item); direction keys walk in walkState, otherwise idleState. Keys: up 0x404,
     * down 0x900, left 0x1010, right 0x2040, fire 0x4020. Any held key resets idleTime.
     */
    void handleMovement(int idleState, int walkState) {
        int keys = FontStyle.heldKeys;
        if (keys != 0) {
            idleTime = 0;
        }
        if ((FontStyle.gameFlags & 0x4020) != 0) {
            changeState(heldItem != null ? 24 : 3);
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

    /** Deals the current frame's attack, if the frame has an attack rectangle. */
    void triggerAttack(boolean flag) {
        int[] box = getAttackBox();
        if (checkArea(box)) {
            hitArea(box, flag);
        }
    }

    /**
     * Marks a hit on every active enemy (type 3) whose body rectangle overlaps box (pixels): its
     * effect timer params[16] starts and params[17], params[18] take the hit point, which
     * renderEffects draws.
     */
    void hitArea(int[] box, boolean flag) {
        Sprite[] enemies = FontStyle.projectiles;
        for (int i = 0; i < enemies.length; i++) {
            Sprite e = enemies[i];
            if (e == null || e == this || e.type != 3 || (e.flags & 0xc0000) != 0) {
                continue;
            }
            int[] r = e.getRect();
            if (intersects(box, r)) {
                e.params[16] = HIT_TICKS;
                e.params[17] = ((box[0] > r[0] ? box[0] : r[0]) + (box[2] < r[2] ? box[2] : r[2])) >> 1;
                e.params[18] = ((box[1] > r[1] ? box[1] : r[1]) + (box[3] < r[3] ? box[3] : r[3])) >> 1;
            }
        }
    }

    /** Ticks a hit effect lasts (placeholder). */
    private static final int HIT_TICKS = 4;

    /**
     * Takes damage on the player: ignored while the hit flash or its cooldown runs; hp reaching 0
     * enters the dying state 2, whose end calls resetGame(42).
     */
    void damage(int amount) {
        if (flashTimer > 0 || cooldown > 0 || playerState == 2) {
            return;
        }
        hp -= amount;
        FontStyle.hpRedraw = true;
        flashTimer = HIT_TICKS;
        cooldown = HIT_TICKS * 4;
        effectKind = 0;
        effectX = posX >> 8;
        effectY = posY >> 8;
        if (hp <= 0) {
            hp = 0;
            changeState(2);
        }
    }

    /** The second attack of the held weapon may be used. */
    boolean isReady() {
        return true;
    }
}
