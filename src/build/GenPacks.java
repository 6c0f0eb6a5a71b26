import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder data files that FontStyle loads from the jar root: /g, /snd, /s, /a,
 * /d1../d7, /d9, /d10 and /d13. Art is plain coloured boxes, text uses a 5x7 bitmap font drawn here,
 * sounds are short MIDI jingles and the six levels are simple scrolling maps.
 *
 * Run with a JDK 11+ as a single-file program: java src/build/GenPacks.java OUTDIR
 *
 * Formats (all little-endian unless noted), as the readers in the code walk them:
 * - pack: u16 count (= entries + 1), u32 offset[count] (relative to the data, last = end), data.
 * - sheet (BitmapFont.parse): u8 0, u16 modules, u8 w[], u8 h[], u16 pieces, u8 module[],
 *   i8 dx[], i8 dy[], u8 flags[], u16 frames, frames x (u8 pieces, u8 rects), u16 rects,
 *   rects x 4 bytes, u16 animFrames, u8 frame[], u8 time[], i8 dx[], i8 dy[], u8 flags[],
 *   u16 anims, u8 length[], u16 0, u32 0x01000000, u16 0x6505, u8 palettes, u8 paletteSize,
 *   RGB565 colours (0xF81F = transparent), u16 pixel format (512 = 1 bpp, 22018 = 8 bpp),
 *   modules x (u16 length, pixels).
 * - /s entry 0: u16 count, then per string u16 BIG-endian length + UTF-8 bytes.
 * - /d13: tile maps 0..5, headers 6..11 (u16 width, u16 height in 12 px tiles), object records
 *   12..17, scripts 18..23. Screens 0-2 share map 0 and header 6, so entries 1, 2, 7, 8 are empty.
 */
public class GenPacks {

    // ---------------------------------------------------------------- byte writing

    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v & 0xFF); return this; }
        Buf u16(int v) { u8(v); return u8(v >> 8); }
        Buf u16be(int v) { u8(v >> 8); return u8(v); }
        Buf u32(int v) { u16(v); return u16(v >> 16); }
        Buf u32be(int v) { u16be(v >> 16); return u16be(v); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    /** Generic pack: u16 count = n + 1, u32 offsets (the last one is the end), then the data. */
    static byte[] pack(List<byte[]> entries) {
        Buf b = new Buf();
        b.u16(entries.size() + 1);
        int off = 0;
        b.u32(0);
        for (byte[] e : entries) {
            off += e == null ? 0 : e.length;
            b.u32(off);
        }
        for (byte[] e : entries) {
            if (e != null) b.bytes(e);
        }
        return b.toByteArray();
    }

    static int rgb565(int rgb) {
        return ((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F);
    }

    static final int TRANSPARENT = 0xF81F;

    // ---------------------------------------------------------------- sprite sheets

    /** One BitmapFont sheet; only what the generator needs. */
    static final class Sheet {
        final List<int[]> modules = new ArrayList<>();   // {w, h}
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> pieces = new ArrayList<>();    // {module, dx, dy, flags}
        final List<int[]> frames = new ArrayList<>();    // {pieceCount, rectCount}
        final Buf rects = new Buf();
        final List<int[]> animFrames = new ArrayList<>(); // {frame, time, dx, dy, flags}
        final List<Integer> anims = new ArrayList<>();
        int[][] palettes;                                 // RGB565 values
        boolean oneBit;

        int module(int w, int h, byte[] px) {
            modules.add(new int[] {w, h});
            pixels.add(px);
            return modules.size() - 1;
        }

        /** A frame made of {module, dx, dy} pieces, with rects {x, y, w, h}: 0 body, 1 attack. */
        void frame(int[][] parts, int[]... rectList) {
            for (int[] p : parts) pieces.add(new int[] {p[0], p[1], p[2], 0});
            frames.add(new int[] {parts.length, rectList.length});
            for (int[] rect : rectList) {
                for (int v : rect) rects.u8(v);
            }
        }

        /** An animation of these frames, 3 ticks each; mirrored = drawn flipped (transform bit 0). */
        void anim(boolean mirrored, int... frameIds) {
            for (int f : frameIds) animFrames.add(new int[] {f, 3, 0, 0, mirrored ? 1 : 0});
            anims.add(frameIds.length);
        }

        byte[] bytes() {
            Buf b = new Buf();
            b.u8(0).u16(modules.size());
            for (int[] m : modules) b.u8(m[0]);
            for (int[] m : modules) b.u8(m[1]);
            b.u16(pieces.size());
            for (int k = 0; k < 4; k++) {
                for (int[] p : pieces) b.u8(p[k]);
            }
            b.u16(frames.size());
            for (int[] f : frames) b.u8(f[0]).u8(f[1]);
            b.u16(rects.size() / 4).bytes(rects.toByteArray());
            b.u16(animFrames.size());
            for (int k = 0; k < 5; k++) {
                for (int[] a : animFrames) b.u8(a[k]);
            }
            b.u16(anims.size());
            for (int n : anims) b.u8(n);
            b.u16(0).u32(0x01000000);
            b.u16(0x6505).u8(palettes.length).u8(palettes[0].length);
            for (int[] pal : palettes) {
                for (int c : pal) b.u16(c);
            }
            b.u16(oneBit ? 512 : 22018);
            for (byte[] px : pixels) b.u16(px.length).bytes(px);
            return b.toByteArray();
        }
    }

    /** 8 bpp box: index 1 outline, index 3 for the top quarter, index 2 for the rest. */
    static byte[] box(int w, int h) {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                px[y * w + x] = (byte) (edge ? 1 : y < h / 4 ? 3 : 2);
            }
        }
        return px;
    }

    static final int ANCHOR_BOTTOM = 0, ANCHOR_CENTRE = 1;

    /** Rect 1 of a hitting frame: the attack box, in front of the body at chest height. */
    static final int[] REACH = {4, -20, 24, 12};

    /**
     * A placeholder sheet: one box module; frames 0..frameCount-1 each draw it once (bottom-centred
     * for characters, centred for icons) with one rect {x, y, w, h} = the box (the body);
     * animation a shows frames 2a and 2a+1 (mod frameCount), 3 ticks each, odd ones mirrored
     * (base + facing). In the attack animations the second frame is the hitting one: the body and
     * REACH (frame number frameCount). Palette 0 fills with fill and top, palette 1 is a recoloured
     * variant with altFill and altTop.
     */
    static Sheet boxSheet(int w, int h, int anchor, int fill, int top, int altFill, int altTop,
                          int frameCount, int animCount, int... attacks) {
        Sheet s = new Sheet();
        s.module(w, h, box(w, h));
        int dx = -w / 2, dy = anchor == ANCHOR_BOTTOM ? -h : -h / 2;
        int[] body = {dx, dy, w, h};
        for (int f = 0; f < frameCount; f++) {
            s.frame(new int[][] {{0, dx, dy}}, body);
        }
        s.frame(new int[][] {{0, dx, dy}}, body, REACH);
        for (int a = 0; a < animCount; a++) {
            int second = (2 * a + 1) % frameCount;
            for (int k : attacks) {
                if (k == a) second = frameCount;
            }
            s.anim(a % 2 == 1, (2 * a) % frameCount, second);
        }
        s.palettes = new int[][] {
            {TRANSPARENT, 0, rgb565(fill), rgb565(top)},
            {TRANSPARENT, 0, rgb565(altFill), rgb565(altTop)},
        };
        return s;
    }

    /** Sprite set n (FontStyle.sprites[n]) as loaded from /d3../d7. */
    static byte[] spriteSet(int n) {
        switch (n) {
            case 4:  // the standard enemy, attack 16/17; palette 1 is used on screens 3-5
                return boxSheet(14, 26, ANCHOR_BOTTOM, 0xC02020, 0xF0A0A0, 0x8020C0, 0xD0A0F0, 128, 64,
                        16, 17).bytes();
            case 6:  // the player: attacks 4-9, item attacks 24-27 (20/21, use or drop, hit nothing);
                     // palette 1 is used on screens 3-5
                return boxSheet(14, 28, ANCHOR_BOTTOM, 0x2050E0, 0xF0D0A0, 0x20A0E0, 0xF0D0A0, 128, 64,
                        4, 5, 6, 7, 8, 9, 24, 25, 26, 27).bytes();
            case 26: // companion (built with the player on type-2 screens) and HUD item icons
                return boxSheet(12, 20, ANCHOR_BOTTOM, 0x20A040, 0xA0F0A0, 0x208060, 0xA0F0C0, 128, 64).bytes();
            case 7: case 8: case 9: case 10: case 11:  // menu/HUD icons, banner, helper
                return boxSheet(8, 8, ANCHOR_CENTRE, 0xE0E0E0, 0xFFFFFF, 0xA0A0A0, 0xFFFFFF, 128, 64).bytes();
            case 12: // HUD icon, help icons, bonus objects and exits
                return boxSheet(10, 12, ANCHOR_BOTTOM, 0xF0C000, 0xFFF080, 0xF08000, 0xFFD080, 128, 64).bytes();
            case 13: // the item placed by the levels
                return boxSheet(12, 8, ANCHOR_BOTTOM, 0xE07000, 0xFFC080, 0xC05000, 0xFFB080, 128, 64).bytes();
            case 30: // the skirting drawn over the empty map row 8 (type-0 records; 96 px a frame)
                return boxSheet(96, 12, ANCHOR_BOTTOM, 0x483C30, 0x6A5A48, 0x483C30, 0x6A5A48, 1, 1).bytes();
            case 41: // the boss of the last level (/d9), attack 16/17
                return boxSheet(20, 36, ANCHOR_BOTTOM, 0x603080, 0xE0C0F0, 0x603080, 0xE0C0F0, 128, 64,
                        16, 17).bytes();
            case 22: // the pickups placed by the levels (a default-enabled set)
                return boxSheet(8, 8, ANCHOR_BOTTOM, 0x00C0C0, 0xC0FFFF, 0x0090A0, 0xC0F0FF, 128, 64).bytes();
            default: // any other set: a neutral box, hue varying with the set number
                int c = 0x404040 + ((n * 37) % 96 << 16) + ((n * 53) % 96 << 8) + ((n * 71) % 96);
                return boxSheet(14, 24, ANCHOR_BOTTOM, c, 0xE0E0E0, c ^ 0x303030, 0xC0C0C0, 128, 64).bytes();
        }
    }

    static byte[] spritePack(int firstSet, int count) {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < count; i++) e.add(spriteSet(firstSet + i));
        return pack(e);
    }

    /** Sheet 44, frame 0 drawn at (64, 94): a dark backdrop over the whole screen and a blank logo band. */
    static byte[] titleSheet() {
        Sheet s = new Sheet();
        byte[] bg = new byte[64 * 32];
        java.util.Arrays.fill(bg, (byte) 2);
        s.module(64, 32, bg);
        s.module(104, 28, box(104, 28));
        int[][] parts = new int[11][];
        for (int i = 0; i < 10; i++) parts[i] = new int[] {0, -64 + (i % 2) * 64, -94 + (i / 2) * 32};
        parts[10] = new int[] {1, -52, -84};
        s.frame(parts);
        s.anim(false, 0, 0);
        s.palettes = new int[][] {{TRANSPARENT, rgb565(0xFFFFFF), rgb565(0x102040), rgb565(0x3060A0)}};
        return s.bytes();
    }

    // ---------------------------------------------------------------- tiles and maps

    static final int TILE_COUNT = 8;

    /** /d10 entry = screen type: 8 tiles of 12x12, frame t = tile t (map byte t; 255 = empty). */
    static byte[] tileSet(int type) {
        int[][] colours = {
            // back wall, wall, floor A, floor B, floor edge, pillar, window, dark
            {0x8FB070, 0x5F8048, 0x9A7A50, 0x8A6A44, 0x50402A, 0x6A5030, 0xB0D8F0, 0x203018},
            {0x9090C0, 0x6060A0, 0x707088, 0x606078, 0x303048, 0x404070, 0xD0D0FF, 0x101028},
            {0xC8C0B0, 0xA09888, 0x808080, 0x707070, 0x404040, 0x786858, 0xA0C8E8, 0x202020},
        };
        Sheet s = new Sheet();
        for (int t = 0; t < TILE_COUNT; t++) {
            byte[] px = new byte[144];
            for (int y = 0; y < 12; y++) {
                for (int x = 0; x < 12; x++) {
                    boolean line = x == 11 || y == 11;
                    boolean pane = t == 6 && (x < 2 || y < 2 || x > 9 || y > 9);
                    px[y * 12 + x] = (byte) (line || pane ? 1 : 2 + t);
                }
            }
            s.module(12, 12, px);
            s.frame(new int[][] {{t, 0, 0}}, new int[] {0, 0, 12, 12});
        }
        s.anim(false, 0, 0);
        int[] pal = new int[2 + TILE_COUNT];
        pal[0] = TRANSPARENT;
        pal[1] = rgb565(0x303030);
        for (int t = 0; t < TILE_COUNT; t++) pal[2 + t] = rgb565(colours[type][t]);
        s.palettes = new int[][] {pal};
        return s.bytes();
    }

    static final int MAP_HEIGHT = 15;

    static int mapWidth(int screen) {
        return screen < 3 ? 48 : 48 + 8 * (screen - 3);
    }

    /**
     * Rows 0-5 back wall with pillars and windows, 6-7 wall, 8 empty (255: nobody may stand there,
     * so it closes the floor off; the levels draw set 30 over it), 9-14 checkered floor.
     */
    static byte[] tileMap(int screen) {
        int w = mapWidth(screen);
        byte[] m = new byte[w * MAP_HEIGHT];
        for (int y = 0; y < MAP_HEIGHT; y++) {
            for (int x = 0; x < w; x++) {
                int t;
                if (y <= 5) t = x % 8 == 0 ? 5 : (x % 8 == 4 && (y == 2 || y == 3)) ? 6 : 0;
                else if (y <= 7) t = x % 8 == 0 ? 5 : 1;
                else if (y == 8) t = 255;
                else t = 2 + (x + y) % 2;
                m[y * w + x] = (byte) t;
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- level objects

    /** u8 n = 4 + values, i16 type, i16 id, i16 x, i16 y, i16 values[], i16 pointCount (0). */
    static void record(Buf b, int type, int id, int x, int y, int... values) {
        maxId = Math.max(maxId, id);
        b.u8(4 + values.length).u16(type).u16(id).u16(x).u16(y);
        for (int v : values) b.u16(v);
        b.u16(0);
    }

    static final int LAST_SCREEN = 5, GAME_END = 1000;

    /** Highest record id written by the last objects() call. */
    static int maxId;

    /**
     * Screen S: player start, three enemies, two pickups, one item and an exit at the right end.
     * - type 2  player (sheet 6, helper sheet 11, companion sheet 26 on type-2 screens); v0 = 0
     * - type 3  enemy on sheet v2 = 4 with v1 = 3 hit points; v13 = -1 (no linked sprite: the
     *           loader resolves any other value as a sprite id)
     * - type 7  pickup (kind 6) on sheet v2 = 22 (enabled by default); v0 = 0 so it does not hold
     *           up a clear-all goal
     * - type 12 item on sheet v0 = 13 (enabled by the scanner); v1 = item kind 0; v3 = -1
     * - type 4  exit (kind 4, sheet 12, pool doors); v0 = 2 marks an exit (the kind-4 bonus
     *           objects the code makes itself carry 1), v1 = the screen to go to: the player's
     *           state 60 passes Sprite.exitTarget to changeScreen, which takes 0..5 or 1000 (game
     *           end, after screen 5). Only Sprite can read v0/v1 (FontStyle never does).
     * - type 0  draw entry over map row 8 (v0 2 = drawn into the map, v1 set 30, v2 frame 0): the
     *           row is empty, which screens 0-2 would paint white and 3-5 leave undrawn
     * Type-5 records are zones (zone n = the level's n-th: v0 width, v1 height); the triggers
     * (types 100-107) name theirs in v3, the message trigger in v0. Per screen:
     * - 0: a type-107 message over the start: string v1 211 for v2 3 s, then v3 -1 (none).
     * - 1: a goal over the last 128 px: type 101 (v1 -1 no time limit, v2 0 beat every enemy,
     *   v4 2 bonus objects, v5 1 = script group 1, the cut-scene); the exit waits until it is met.
     * - 3: an arena: a type-106 camera zone and a type-100 trigger (v2 = the record id) holding a
     *   fourth enemy asleep until the player enters it.
     * - 4: a goal over the whole level with a time limit (v1 120 s) and 2 bonus objects.
     * - 5: the boss (type 26: v0 5 waits off screen, v1 6 hit points, sheet 41) and a goal of kind
     *   8 (v2) over the last 192 px; beating the boss plays script group 365.
     */
    static byte[] objects(int screen) {
        int w = mapWidth(screen) * 12;
        maxId = 0;
        Buf b = new Buf();
        record(b, 2, 1, 24, 150, 0);
        int[] ex = {w * 3 / 10, w / 2, w * 7 / 10};
        int[] ey = {140, 165, 150};
        for (int i = 0; i < 3; i++) {
            record(b, 3, 2 + i, ex[i], ey[i], 0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1);
        }
        record(b, 7, 5, w / 5, 130, 0, 0, 22);
        record(b, 7, 6, w * 3 / 5, 170, 0, 0, 22);
        record(b, 12, 7, w * 2 / 5, 125, 13, 0, 0, -1, 0);
        int target = screen == LAST_SCREEN ? GAME_END : screen + 1;
        record(b, 4, 8, w - 20, 150, 2, target);
        for (int x = 48; x < w; x += 96) {
            record(b, 0, 20 + x / 96, x, 108, 2, 30, 0);
        }
        int h = MAP_HEIGHT * 12;
        if (screen == 0) {
            record(b, 5, 9, 0, 0, 96, h);
            record(b, 107, 10, 0, 0, 0, 211, 3, -1, 0);
        } else if (screen == 1) {
            record(b, 5, 9, w - 128, 0, 128, h);
            record(b, 101, 10, w - 128, 0, 0, -1, 0, 0, 2, 1);
        } else if (screen == 3) {
            record(b, 5, 9, w / 3, 0, 192, h);
            record(b, 106, 10, w / 3, 0, 0, 0, 0, 0);
            record(b, 3, 11, w / 3 + 56, 160, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1);
            record(b, 100, 12, w / 3, 0, 0, 0, 11, 0);
        } else if (screen == 4) {
            record(b, 5, 9, 0, 0, w, h);
            record(b, 101, 10, 0, 0, 0, 120, 0, 0, 2, -1);
        } else if (screen == LAST_SCREEN) {
            record(b, 26, 11, w - 60, 150, 5, 6);
            record(b, 5, 9, w - 192, 0, 192, h);
            record(b, 101, 10, w - 192, 0, 0, -1, 8, 0, 3, -1);
        }
        return b.toByteArray();
    }

    /**
     * Script of a screen: i8 groups, each i16 id + i8 entry count, then the entries in order: u8
     * kind (1 camera, 2 the object with the i16 id that follows), u8 flags (1 glide to the next
     * keyframe's position), i16 keyframes, each i16 tick + u8 count + that many opcodes with
     * their operands (21 x y place, 22 animation, 24 mask clear bits, 0x800000 = the hidden bit;
     * 37 event: 200 is the checkpoint).
     * - screen 1, group 1 (the goal's cut-scene): the view holds for 60 ticks, then the
     *   checkpoint; the companion (built hidden with the player, id = the highest record id + 1)
     *   appears at the left of the view and walks in, and follows the player from then on.
     * - screen 5, group 365 (the boss beaten): the view holds for 45 ticks.
     */
    static byte[] script(int screen, int companion) {
        int w = mapWidth(screen) * 12;
        Buf b = new Buf();
        if (screen == 1) {
            b.u8(1).u16(1).u8(2);
            b.u8(1).u8(0).u16(2).u16(1).u8(0).u16(60).u8(1).u8(37).u16(200);
            b.u8(2).u8(1).u16(companion).u16(2);
            b.u16(0).u8(3).u8(21).u16(w - 120).u16(150).u8(24).u32(0x800000).u8(22).u8(2);
            b.u16(40).u8(2).u8(21).u16(w - 90).u16(150).u8(22).u8(0);
        } else if (screen == LAST_SCREEN) {
            b.u8(1).u16(365).u8(1);
            b.u8(1).u8(0).u16(1).u16(45).u8(0);
        } else {
            b.u8(0);
        }
        return b.toByteArray();
    }

    /** /d13: maps 0..5, headers 6..11, objects 12..17, scripts 18..23. */
    static byte[] levelPack() {
        List<byte[]> e = new ArrayList<>();
        for (int s = 0; s < 6; s++) e.add(s == 1 || s == 2 ? null : tileMap(s));
        for (int s = 0; s < 6; s++) {
            e.add(s == 1 || s == 2 ? null : new Buf().u16(mapWidth(s)).u16(MAP_HEIGHT).toByteArray());
        }
        int[] companion = new int[6];
        for (int s = 0; s < 6; s++) {
            e.add(objects(s));
            companion[s] = maxId + 1;
        }
        for (int s = 0; s < 6; s++) e.add(script(s, companion[s]));
        return pack(e);
    }

    // ---------------------------------------------------------------- font and strings

    /** Glyph order of the fonts = string 280. No backslash: the code treats it as a command. */
    static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()%*#=<>&$_@";

    /** 5x7 glyphs in CHARS order after the space: 7 rows, 2 hex digits each, bit 4 = left. */
    static final String[] GLYPHS = {
        // A-Z
        "0E11111F111111", "1E11111E11111E", "0E11101010110E", "1E11111111111E", "1F10101E10101F",
        "1F10101E101010", "0E11101711110F", "1111111F111111", "0E04040404040E", "0702020202120C",
        "11121418141211", "1010101010101F", "111B1515111111", "11111915131111", "0E11111111110E",
        "1E11111E101010", "0E11111115120D", "1E11111E141211", "0F10100E01011E", "1F040404040404",
        "1111111111110E", "11111111110A04", "1111111515150A", "11110A040A1111", "11110A04040404",
        "1F01020408101F",
        // 0-9
        "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E", "02060A121F0202",
        "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E", "0E11110F01020C",
        // . , : ; ! ? ' " - + / ( ) % * # = < > & $ _ @
        "00000000000C0C", "000000000C0408", "000C0C000C0C00", "000C0C000C0408", "04040404040004",
        "0E110102040004", "0C040800000000", "0A0A0A00000000", "0000001F000000", "0004041F040400",
        "00010204081000", "02040808080402", "08040202020408", "18190204081303", "0004150E150400",
        "0A0A1F0A1F0A0A", "00001F001F0000", "02040810080402", "08040201020408", "0C12140815120D",
        "040F140E051E04", "0000000000001F", "0E11010D15150E",
    };

    /** Font: glyph 0 = space (blank), glyph i = CHARS[i]; frame 0 has piece k = CHARS[k]. */
    static byte[] font(int spaceWidth, int spacing, int colour0, int colour1) {
        if (GLYPHS.length != CHARS.length() - 1) throw new IllegalStateException("glyph table");
        Sheet s = new Sheet();
        s.oneBit = true;
        s.module(spaceWidth, 7, new byte[(spaceWidth * 7 + 7) / 8]);
        for (String g : GLYPHS) {
            byte[] px = new byte[5];   // 35 bits, rows packed without padding, MSB first
            for (int y = 0; y < 7; y++) {
                int row = Integer.parseInt(g.substring(2 * y, 2 * y + 2), 16);
                for (int x = 0; x < 5; x++) {
                    if ((row >> (4 - x) & 1) != 0) {
                        int bit = y * 5 + x;
                        px[bit >> 3] |= 0x80 >> (bit & 7);
                    }
                }
            }
            s.module(5, 7, px);
        }
        int[][] parts = new int[CHARS.length()][];
        for (int k = 0; k < parts.length; k++) parts[k] = new int[] {k, k == 0 ? spacing : 0, 0};
        s.frame(parts);
        s.palettes = new int[][] {{TRANSPARENT, rgb565(colour0)}, {TRANSPARENT, rgb565(colour1)}};
        return s.bytes();
    }

    static final int STRING_COUNT = 290;

    /** What each string id is drawn for; every other id below STRING_COUNT is "S<id>". */
    static final Object[][] STRINGS = {
        {0, "Quit"}, {1, "New game"}, {2, "Continue"}, {3, "Options"}, {4, "About"}, {5, "Exit"},
        {6, "Sound: on"}, {7, "Sound: off"}, {8, "Erase progress"}, {9, "Help"},
        {10, "Erase all progress?"}, {11, "Yes"}, {12, "No"}, {13, "Progress erased"},
        {14, "Overwrite the saved game?"}, {15, "Yes"}, {16, "No"},
        {17, "Discard the saved game?"}, {18, "Yes"}, {19, "No"}, {20, "Resume"},
        {21, "Exit the game?"}, {22, "Yes"}, {23, "No"}, {24, "Quit to the main menu?"},
        {25, "Yes"}, {26, "No"}, {27, "Enable sound?"}, {28, "Yes"}, {29, "No"},
        {30, "Restart level"}, {31, "Restart this level?"}, {32, "Yes"}, {33, "No"},
        {34, "Back"}, {35, "Select"}, {36, "Quit"}, {37, "Next"}, {41, "More games"},
        {42, "Game over"}, {43, "Press any key"}, {44, "Loading"}, {45, "Game complete"},
        {46, "Checkpoint"}, {47, "About page 2"}, {48, "Title footer"}, {49, "Press 0 to skip"},
        {50, "Select level"}, {51, "Level 1"}, {52, "Level 2"}, {53, "Level 3"}, {54, "Level 4"},
        {55, "Level 5"}, {56, "Level 6"}, {66, "Unlocked: "},
        {68, "Loading tip 1"}, {69, "Loading tip 2"}, {70, "Loading tip 3"}, {71, "Loading tip 4"},
        {72, "Loading tip 5"}, {73, "Loading tip 6"}, {74, "Loading tip 7"},
        {206, "Help"}, {207, "Move with 2 4 6 8 or the arrow keys"}, {209, "Help page 2 text 2"},
        {210, "Help page 2 text 3"}, {211, "Press 5 or fire to attack"}, {214, "Help page 2 text 1"},
        {219, "Help: items"}, {220, "Help page 3 text 1"}, {221, "Help page 3 text 2"},
        {227, "Bonus message"}, {228, "Level complete"}, {229, "Results"}, {230, "Time"},
        {231, "Bonus"}, {236, "Combo"}, {241, "Total: "}, {259, "Level clear"},
        {280, CHARS}, {281, "Notice"}, {284, "Version"}, {285, " (placeholder data)"},
        {286, "About page 3"}, {287, "About: "}, {288, "More games"}, {289, "More games (new)"},
    };

    static byte[] stringTable() {
        String[] text = new String[STRING_COUNT];
        for (int i = 0; i < STRING_COUNT; i++) text[i] = "S" + i;
        for (Object[] e : STRINGS) text[(Integer) e[0]] = (String) e[1];
        Buf b = new Buf();
        b.u16(STRING_COUNT);
        for (String t : text) {
            byte[] u = t.getBytes(StandardCharsets.UTF_8);
            b.u16be(u.length).bytes(u);
        }
        List<byte[]> e = new ArrayList<>();
        e.add(b.toByteArray());
        return pack(e);
    }

    // ---------------------------------------------------------------- sound and splash

    /** Format-0 MIDI: tempo 120 bpm, one program, the notes as eighths. */
    static byte[] midi(int program, int... notes) {
        Buf t = new Buf();
        t.u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20);
        t.u8(0).u8(0xC0).u8(program);
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(100);
            t.u8(48).u8(0x80).u8(n).u8(0);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Buf b = new Buf();
        b.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).u32be(6).u16be(0).u16be(1).u16be(96);
        b.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).u32be(t.size()).bytes(t.toByteArray());
        return b.toByteArray();
    }

    /** Songs 0..9: 0/2/4 level themes, 1 game over, 3 title, 7 sound-on jingle (8 is never played). */
    static byte[] songs() {
        List<byte[]> e = new ArrayList<>();
        e.add(midi(0, 60, 64, 67, 64));
        e.add(midi(0, 67, 64, 60));
        e.add(midi(0, 62, 65, 69, 65));
        e.add(midi(0, 60, 64, 67, 72));
        e.add(midi(0, 64, 67, 71, 67));
        e.add(midi(0, 60, 67));
        e.add(midi(0, 69, 64));
        e.add(midi(0, 72, 76));
        e.add(midi(0, 60));
        e.add(midi(0, 65, 69, 72));
        return pack(e);
    }

    static void chunk(Buf b, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.u32be(data.length).bytes(t).bytes(data).u32be((int) crc.getValue());
    }

    /** /g: an RGB PNG, a dark blue framed panel with a lighter inner band. */
    static byte[] splash() {
        int w = 96, h = 64;
        Buf raw = new Buf();
        for (int y = 0; y < h; y++) {
            raw.u8(0);
            for (int x = 0; x < w; x++) {
                boolean frame = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
                boolean band = y >= 26 && y < 38 && x >= 12 && x < w - 12;
                int c = frame ? 0x102040 : band ? 0x80B0F0 : 0x3060A0;
                raw.u8(c >> 16).u8(c >> 8).u8(c);
            }
        }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        Buf z = new Buf();
        byte[] tmp = new byte[4096];
        while (!d.finished()) z.write(tmp, 0, d.deflate(tmp));
        d.end();
        Buf b = new Buf();
        b.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new Buf().u32be(w).u32be(h).u8(8).u8(2).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- main

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/generated-resources/packs");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        List<byte[]> fonts = new ArrayList<>();
        fonts.add(font(3, 1, 0xFFFFFF, 0xFFE040));   // sheet 42: titles, messages, HUD
        fonts.add(font(4, 0, 0xFFFFFF, 0x80E0FF));   // sheet 43: menus, labels (draws +1 px per char)
        List<byte[]> marker = new ArrayList<>();
        marker.add(boxSheet(8, 8, ANCHOR_CENTRE, 0xFF4040, 0xFFFFFF, 0xFF4040, 0xFFFFFF, 1, 1).bytes());
        List<byte[]> title = new ArrayList<>();
        title.add(titleSheet());
        List<byte[]> tiles = new ArrayList<>();
        for (int t = 0; t < 3; t++) tiles.add(tileSet(t));

        write(dir, "g", splash());
        write(dir, "snd", songs());
        write(dir, "d1", pack(fonts));
        write(dir, "d2", pack(title));
        write(dir, "s", stringTable());
        write(dir, "a", pack(marker));
        write(dir, "d3", spritePack(0, 7));    // sets 0-6
        write(dir, "d4", spritePack(7, 6));    // sets 7-12 (9 and 10 are never parsed)
        write(dir, "d5", spritePack(13, 10));  // sets 13-22
        write(dir, "d6", spritePack(23, 5));   // sets 23-27
        write(dir, "d7", spritePack(28, 8));   // sets 28-35
        write(dir, "d9", spritePack(41, 1));   // set 41
        write(dir, "d10", pack(tiles));        // tile set per screen type 0, 1, 2
        write(dir, "d13", levelPack());
    }
}
