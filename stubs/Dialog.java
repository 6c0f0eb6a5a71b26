/*
 * Stand-in for the promotion ("more games") service that the game's menu item 41 and state 21
 * talk to. The real service is not rebuilt. This class connects to nothing, downloads nothing and
 * opens no link: it only shows two plain placeholder pages that the left and right keys turn, and
 * the right soft key (code 26) closes it. FontStyle draws these pages itself (paint, state 21) from
 * the static fields below, feeds the keys in through processKey, and opens the portal in
 * selectItem(41). The pictures are plain shapes built in a few loading steps, which FontStyle shows
 * as its progress bar (mode 0).
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class Dialog implements Runnable {

    /** Screen geometry that FontStyle sets before init(): 128x160, halves, 5/50/92 % heights. */
    static int screenWidth, screenHeight, halfWidth, halfHeight, topY, middleY, bottomY;
    /** Set to 2 by FontStyle when DeviceConfig.softKeyOffset is out of range; not used here. */
    static int softKeyMode;
    /** The game's MIDlet and canvas, handed over once before init(). */
    static MIDlet midlet;
    static Canvas canvas;
    /** Version of this stand-in; FontStyle reads it once after init(). */
    static String version = "1.0";

    /** Drawing area, its horizontal centre and the vertical anchor of arrows and progress bar. */
    static int width, height, centerX, top;
    /** Top of the list and decoration in list layouts, and the height of one text line. */
    static int listY, spacing;

    /** Text of each placeholder page; a page's text key is its index here (see textFor). */
    static String[] entries = {
        "MORE GAMES ARE NOT AVAILABLE IN THIS VERSION.",
        "PRESS THE RIGHT SOFT KEY TO RETURN TO THE MENU."
    };
    /** Number of pages, and the page on screen. */
    static int pageCount, currentPage;

    /** FontStyle draws nothing in state 21 unless visible is set; opening the portal sets it. */
    static boolean visible;
    /** Something shown over the pages; FontStyle dismisses it when Settings.dismissOverlay is 1. */
    static Object overlay;
    /** 0 while loading (progress bar), 1 showing a page; FontStyle also draws 2 and 3. */
    static int mode;
    /** Loading steps done and to do: 11 decorations and baseItems page pictures. */
    static int progress, progressMax;
    /** Number of page pictures (icons) built while loading. */
    static int baseItems = 1;
    /** Caption of the progress bar, and the font of all portal text. */
    static String text;
    static Font font;

    /** Text keys (see textFor) of the parts of a page. */
    static int titleKey, pageTextKey, altTextKey, footerTextKey, labelA, labelB, middleLabel;
    /**
     * Set before a call that only measures; text calls then leave the size in measuredWidth and
     * measuredHeight.
     */
    static boolean measureOnly;
    static int measuredWidth, measuredHeight;
    /** Padding of the cursor box, in space widths (see measure). */
    static int boxPadX, boxPadY;
    /** Geometry that FontStyle computes while drawing a page. */
    static int boxX, boxY, boxWidth, boxHeight, visibleCount, relativeIndex, rowX, rowY, rowW, rowH;
    /** 1 draws the next text in the highlight colour, 0 in white. */
    static int highlightText;

    /** Page layout (0 to 8; 0 is a picture above the text) and its options. */
    static int layout;
    static boolean showList, alignRight;
    /** Picture per layout, and decorations: 0-7 page arrows, 8 and 9 bottom corners, 10 top. */
    static Image[] icons = new Image[9];
    static Image[] decor = new Image[11];
    /** Pictures and subtitle of layouts 3, 7 and 8, which the placeholder pages do not use. */
    static Image titleImage, header, cornerPic;
    static String subtitle;

    /** Item list of list layouts, which the placeholder pages do not use. */
    static Image[][] itemImages;
    static int[][] itemOrder, itemIds;
    static int group, maxVisible, scrollIndex, selectedIndex;

    /** Inner arrow offsets: the left one moves right by arrowOffset, the right one by arrowEdge. */
    static int arrowOffset = 2, arrowEdge;
    /** Set when a page turns; FontStyle shows the pressed arrow until tickCount passes 4. */
    static boolean leftArrow, rightArrow;
    static int tickCount;
    /** Blinking box behind the titleKey text, and its colour. */
    static boolean cursorOn;
    static int cursorColor;

    /** Flags per item, set when the portal opens; not used here. */
    static int[] itemFlags;
    /** The portal brings no commands of its own. */
    static boolean usesCommands;
    static CommandListener commandListener;

    /** Sets the drawing area from the screen geometry FontStyle has just set. */
    static void init() {
        width = screenWidth;
        height = screenHeight;
        centerX = halfWidth;
        top = middleY;
        listY = topY;
        pageCount = entries.length;
    }

    /** True when there is at least one page; otherwise FontStyle hides menu item 41. */
    static boolean isBonusAvailable() {
        return entries.length > 0;
    }

    /**
     * True until the portal has been opened on this phone, which creates the "igp19" record store
     * (FontStyle, selectItem 41).
     */
    static boolean hasNewContent() {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if ("igp19".equals(stores[i])) {
                return false;
            }
        }
        return true;
    }

    /** Label of menu item 41: 2 is the plain label (text 41). */
    static int getMenuLabelType() {
        return 2;
    }

    /**
     * Called when the portal opens, after FontStyle has reset the page and the progress. Returns
     * the mode to start in: 0 (loading) until every loading step is done.
     */
    static int loadState() {
        pageTextKey = currentPage;
        spacing = font.getHeight();
        return progress < progressMax ? 0 : 1;
    }

    /** Loader thread, started instead of frame-by-frame loading when DeviceConfig.loadMode is 2. */
    public void run() {
        while (loadStep()) {
        }
    }

    /**
     * Called once per frame in state 21 with a key code: 21 up, 32 down, 23 left, 24 right, 25 fire
     * or left soft key, 26 right soft key, 0 none. While loading, each call does one loading step.
     * Left and right turn the page, and 26 closes the portal, which returns true.
     */
    static boolean processKey(int code) {
        if (mode == 0) {
            loadStep();
            if (progress >= progressMax) {
                mode = 1;
            }
        }
        if (code == 26) {
            visible = false;
            return true;
        }
        if (mode == 1 && pageCount > 1 && (code == 23 || code == 24)) {
            if (code == 23) {
                currentPage = (currentPage + pageCount - 1) % pageCount;
                leftArrow = true;
            } else {
                currentPage = (currentPage + 1) % pageCount;
                rightArrow = true;
            }
            pageTextKey = currentPage;
        }
        return false;
    }

    /**
     * Builds the next picture: steps 0-7 the page arrows (even steps the pressed ones, steps 4-7
     * the outer ones, steps 2, 3, 6 and 7 pointing right), 8-10 the other decorations, then the
     * page pictures. Returns false when every step is done.
     */
    private static synchronized boolean loadStep() {
        int step = progress;
        if (step >= progressMax) {
            return false;
        }
        if (step < 8) {
            boolean outer = step >= 4;
            int rgb = (step & 1) == 0 ? 0xFFFF00 : outer ? 0xFFFFFF : 0x0088D7;
            decor[step] = picture(outer ? 7 : 5, outer ? 11 : 7, rgb, (step & 2) == 0 ? -1 : 1);
        } else if (step < decor.length) {
            decor[step] = step < 10 ? picture(6, 6, 0xFFFFFF, 0) : picture(48, 4, 0xFFFFFF, 0);
        } else if (step - decor.length < icons.length) {
            icons[step - decor.length] = picture(40, 30, 0xB6CDD8, 0);
        }
        progress = step + 1;
        return true;
    }

    /** A w x h picture in one colour: a rectangle (dir 0), or a triangle pointing left or right. */
    private static Image picture(int w, int h, int rgb, int dir) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int fromTip = dir < 0 ? x : w - 1 - x;
                if (dir == 0 || fromTip * (h - 1) >= Math.abs(2 * y - (h - 1)) * (w - 1)) {
                    argb[y * w + x] = 0xFF000000 | rgb;
                }
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** Removes the overlay. */
    static void dismiss() {
        overlay = null;
    }

    /** Limits drawing to the given box and clears it to black. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /** Fills the box with a vertical gradient from topRgb to bottomRgb. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, int topRgb, int bottomRgb) {
        for (int i = 0; i < h; i++) {
            int rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (topRgb >> shift) & 0xFF;
                int to = (bottomRgb >> shift) & 0xFF;
                rgb |= (from + (to - from) * i / Math.max(1, h - 1)) << shift;
            }
            g.setColor(rgb);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Draws a white border and the two bottom corner decorations. */
    static void drawFrame(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, width - 1, height - 1);
        drawPic(g, decor[8], 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawPic(g, decor[9], width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Draws an image; a missing one draws nothing. */
    static void drawPic(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /** Draws a triangle size pixels wide centred on x,y, pointing down or up. */
    static void drawArrow(Graphics g, int x, int y, int size, int rgb, boolean filled,
            boolean down) {
        int tip = down ? y + size / 2 : y - size / 2;
        int base = down ? y - size / 2 : y + size / 2;
        g.setColor(rgb);
        if (filled) {
            g.fillTriangle(x - size / 2, base, x + size / 2, base, x, tip);
        } else {
            g.drawLine(x - size / 2, base, x + size / 2, base);
            g.drawLine(x - size / 2, base, x, tip);
            g.drawLine(x + size / 2, base, x, tip);
        }
    }

    /** Draws the text of a text key on one line. */
    static void drawTextLine(int key, Graphics g, int x, int y, int anchor) {
        drawTextLine(textFor(key), g, x, y, anchor);
    }

    /** Draws a text on one line. */
    static void drawTextLine(String s, Graphics g, int x, int y, int anchor) {
        drawWrappedText(s, g, Integer.MAX_VALUE, x, y, anchor);
    }

    /**
     * Draws a text broken at spaces into lines at most maxWidth wide, the block placed on x,y by
     * the anchor (VCENTER allowed). Leaves the widest line's width in measuredWidth and the block
     * height in measuredHeight; with measureOnly set or no Graphics it only measures, and clears
     * measureOnly.
     */
    static void drawWrappedText(String s, Graphics g, int maxWidth, int x, int y, int anchor) {
        Vector lines = new Vector();
        measuredWidth = 0;
        int from = 0;
        while (from < s.length()) {
            int to = s.indexOf(' ', from);
            if (to < 0) {
                to = s.length();
            }
            while (to < s.length()) {
                int next = s.indexOf(' ', to + 1);
                if (next < 0) {
                    next = s.length();
                }
                if (font.substringWidth(s, from, next - from) > maxWidth) {
                    break;
                }
                to = next;
            }
            String line = s.substring(from, to);
            lines.addElement(line);
            measuredWidth = Math.max(measuredWidth, font.stringWidth(line));
            from = to + 1;
        }
        int lineHeight = font.getHeight();
        measuredHeight = lines.size() * lineHeight;
        if (measureOnly || g == null) {
            measureOnly = false;
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= measuredHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= measuredHeight;
        }
        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(font);
        g.setColor(highlightText != 0 ? 0xFFFF00 : 0xFFFFFF);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * lineHeight,
                    (across == 0 ? Graphics.LEFT : across) | Graphics.TOP);
        }
    }

    /** Text of a text key: the page text with that index, or "" for any other key. */
    static String textFor(int key) {
        return key >= 0 && key < entries.length ? entries[key] : "";
    }

    /** Width of n characters ch. */
    static int measure(int ch, int n) {
        return font.charWidth((char) ch) * n;
    }
}
