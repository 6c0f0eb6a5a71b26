/*
 * Loads a packed font or sprite sheet from a byte array and draws text, single characters and
 * animation frames with MIDP Graphics. parse fills parallel tables: glyphs are image rectangles,
 * pieces place a glyph (or, with flag 0x10, another character) at an offset with flip bits,
 * characters are runs of pieces found through charPieceStart, and tiles sequence characters into
 * animations through tileStart. Pixels come either from indexed data decoded to ARGB with a local
 * palette, cached by loadPalette or decoded on each draw, or from one PNG per palette built from a
 * template. Text routines map each string character through charTable to a piece of character 0,
 * so wrapText, measureLine and drawText share one width rule. Static fields (graphics, textStart,
 * textEnd, lineBreaks, renderMode and the bounds) are shared by every instance, so each draw call
 * stores graphics first, and the line routines put textStart and textEnd back to -1 when done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Target of the next draw; each draw method taking a Graphics stores it here, and drawGlyph
     * reads the clip from it and draws through it.
     */
    static Graphics graphics;
    /**
     * Turns the three low anchor bits, used as piece transforms, into drawRegion transform codes;
     * for example bits 1 map to 2 and bits 2 map to 1.
     */
    private static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Starts true and nothing in the class changes it, so decodeGlyph maps every index through the
     * palette.
     */
    private static boolean usePalette = true;
    /**
     * Set by measureLine and read by drawText for alignment.
     */
    private static int textWidth;
    private static int lineHeight;
    /**
     * A string character's position in this table is the piece number inside character 0 that
     * draws it; a character not found falls back to piece 0.
     */
    public static String charTable;
    /**
     * Added to glyph 0's height to give the vertical step between lines, not a horizontal gap.
     */
    int letterSpacing = 0;
    /**
     * Result buffer of wrapText, shared by all instances: entry 0 is the line count, then each
     * line takes a pair (end index, pixel width). Two lines ending at 10 and 18 with widths 50 and
     * 40 give {2, 10, 50, 18, 40}; 100 entries hold at most 49 lines.
     */
    private static short[] lineBreaks = new short[100];
    /**
     * Character range that drawText and measureLine work on; -1 means the string start or end. The
     * line routines set both per line and reset them to -1.
     */
    private static int textStart = -1;
    private static int textEnd = -1;
    private int savedPalette;    // vars to save state of color palette
    /**
     * False only when drawLinesAt is about to draw a line; drawText sets it and saves and restores
     * currentPalette only when it was already true on entry.
     */
    private boolean drawing;
    private int glyphCount;
    /**
     * Glyph tables, one entry per glyph: source position in the PNG sheet (present only when the
     * format byte is 1) and size, read as 0..255.
     */
    private byte[] glyphSrcX;
    private byte[] glyphSrcY;
    private byte[] glyphWidths;
    byte[] glyphHeights;
    private int charCount;
    /**
     * A character's pieces are charPieceStart[c] up to charPieceStart[c] + count - 1 in the piece
     * tables.
     */
    private byte[] charPieceCount;
    short[] charPieceStart;
    private byte[] charRectCount;
    /**
     * Raw rectangles, four bytes each, kept only while parse sorts them into rect1..rect4.
     */
    private byte[] rectData;
    byte[] rect1;
    byte[] rect3;
    byte[] rect4;
    byte[] rect2;
    /**
     * Piece tables: low eight bits of the glyph or character id, signed x and y offsets, and
     * flags. Flag bits 0xc0 supply id bits 8 and 9, 0x10 marks a nested character, 0x04 swaps
     * width and height, and the low four bits are XORed into the anchor.
     */
    byte[] pieceGlyph;
    private byte[] pieceOffsetX;
    private byte[] pieceOffsetY;
    byte[] pieceFlags;
    /**
     * Animation tables: tileCounts and tileStart per animation index into the per-frame arrays
     * tileChar, tileTimes, tileOffsetX/Y and tileFlags.
     */
    private byte[] tileCounts;
    short[] tileStart;
    byte[] tileChar;
    private byte[] tileTimes;
    byte[] tileOffsetX;
    byte[] tileOffsetY;
    byte[] tileFlags;
    /**
     * Four little-endian bytes; bit 0x01000000 selects local palettes with indexed glyph data and
     * bit 0x20000000 selects PNG images.
     */
    private int formatFlags;
    /**
     * Receives the same ARGB values as palettes; both are allocated with four slots, so
     * paletteCount must not exceed 4.
     */
    private int[][] paletteCopy;
    private int[][] palettes;
    /**
     * Per-palette PNG blocks, held only during parse.
     */
    private byte[][] rawImages;
    int paletteCount;
    private int paletteSize;
    private int currentPalette;    // index of the active palette
    private boolean hasTransparent;
    /**
     * After parse this holds the glyph pixel format tested in decodeGlyph; the palette format read
     * first is overwritten.
     */
    private short pixelFormat;
    /**
     * Local palettes: all glyph pixel data back to back, located by glyphOffsets. PNG: the image
     * template patched per palette. releaseTempData drops it.
     */
    byte[] imageBuffer;
    private int[] glyphOffsets;
    /**
     * images[palette][glyph] for local palettes, or images[palette][0] holding the whole sheet for
     * PNG.
     */
    private Image[][] images;
    /**
     * 0 draws; 1 makes drawGlyph only grow the bound fields, as measureBounds uses it.
     */
    static int renderMode = 0;
    static int boundMinX;
    static int boundMinY;
    static int boundMaxX;
    static int boundMaxY;

    /**
     * Starts at 1 and nothing in the class changes it; at 0, loadPalette and releaseTempData would
     * return at once for local-palette fonts.
     */
    private static int loadOnDemand = 1;

    /**
     * Reads sections in fixed order: glyph sizes, pieces, characters, rectangles, tile frames,
     * animations, format flags, then image data. Each section opens with a 16-bit little-endian
     * count, and a count of zero leaves its arrays null. The format byte and glyph count come from
     * indices 0 to 2 of stream.
     */
    final void parse(byte[] stream, int pos) {
        pos++;
        byte headerFormat = stream[0];
        int i, len;
        byte maxRectCount = 0;

        // Low byte first: bytes 0x03, 0x01 give 259 glyphs.
        i = stream[1] & 0xff;
        pos++;
        i |= (stream[2] & 0xff) << 8;
        glyphCount = i;
        pos++;

        if (glyphCount > 0) {    // box index

            // drawGlyph's PNG path reads these source positions to cut each glyph from the sheet.
            if (headerFormat == 1)    // has source positions?
            {
                // store box source
                glyphSrcX = new byte[glyphCount];
                glyphSrcY = new byte[glyphCount];
                System.arraycopy(stream, 3, this.glyphSrcX, 0, this.glyphCount);
                pos = 3 + this.glyphCount;
                System.arraycopy(stream, pos, this.glyphSrcY, 0, this.glyphCount);
                pos += this.glyphCount;
            }
            // store box sizes
            this.glyphWidths = new byte[this.glyphCount];
            this.glyphHeights = new byte[this.glyphCount];

            System.arraycopy(stream, pos, this.glyphWidths, 0, this.glyphCount);
            pos += this.glyphCount;
            System.arraycopy(stream, pos, this.glyphHeights, 0, this.glyphCount);
            pos += this.glyphCount;
        }
        // allocate space, read in piece index
        len = (stream[pos++] & 0xff);
        len |= ((stream[pos++] & 0xff)) << 8;

        //piece index
        if (len > 0) {
            this.pieceGlyph = new byte[len];
            this.pieceOffsetX = new byte[len];
            this.pieceOffsetY = new byte[len];
            this.pieceFlags = new byte[len];

            System.arraycopy(stream, pos, this.pieceGlyph, 0, len);
            pos += len;
            System.arraycopy(stream, pos, this.pieceOffsetX, 0, len);
            pos += len;
            System.arraycopy(stream, pos, this.pieceOffsetY, 0, len);
            pos += len;
            System.arraycopy(stream, pos, this.pieceFlags, 0, len);
            pos += len;
        }

        len = (stream[pos++] & 0xff);
        len |= ((stream[pos++] & 0xff)) << 8;

        this.charCount = len;
        if (len > 0) {
            this.charPieceCount = new byte[this.charCount];
            this.charPieceStart = new short[this.charCount];
            this.charRectCount = new byte[this.charCount];

            short index = 0;
            // charPieceStart is a running sum of piece counts: counts 2, 3, 1 give starts 0, 2, 5.
            // The sum is a short, so the total must stay below 32768. maxRectCount tracks the
            // largest per-character rect count.
            for (int ii = 0; ii < this.charCount; ii++) {
                this.charPieceCount[ii] = stream[pos++];
                this.charRectCount[ii] = stream[pos++];
                if (this.charRectCount[ii] > maxRectCount) {
                    maxRectCount = this.charRectCount[ii];
                }
                this.charPieceStart[ii] = index;
                index += this.charPieceCount[ii] & 0xff;
            }
        }

        len = stream[pos++] & 0xff;

        len |= (stream[pos++] & 0xff) << 8;

        // Each rect entry is 4 bytes. For example 3 entries take 12 bytes.
        this.rectData = new byte[(short) len << 2];
        for (int ii = 0; ii < this.rectData.length; ii++) {
            this.rectData[ii] = stream[pos++];
        }

        BitmapFont f = this;
        byte[] rectData = this.rectData;
        if (rectData != null) {
            byte rectCount = maxRectCount;
            int rectPos = 0;
            // Only as many rect arrays as the largest per-character rect count are allocated, up
            // to four, each with four bytes per character.
            if (rectCount > 0) {
                f.rect1 = new byte[f.charCount << 2];
            }
            if (rectCount > 1) {
                f.rect2 = new byte[f.charCount << 2];
            }
            if (rectCount > 2) {
                f.rect3 = new byte[f.charCount << 2];
            }
            if (rectCount > 3) {
                f.rect4 = new byte[f.charCount << 2];
            }
            // Entries come per character in rect order. A character with 2 rects fills rect1
            // and rect2 at ii*4..ii*4+3, for example bytes 8 to 11 for character 2. Characters
            // with fewer rects keep zeros in the higher rects.
            for (int ii = 0; ii < f.charCount; ii++) {
                byte charRects = f.charRectCount[ii];
                if (charRects > 0) {
                    System.arraycopy(f.rectData, rectPos, f.rect1, ii << 2, 4);
                    rectPos += 4;
                }
                if (charRects > 1) {
                    System.arraycopy(f.rectData, rectPos, f.rect2, ii << 2, 4);
                    rectPos += 4;
                }
                if (charRects > 2) {
                    System.arraycopy(f.rectData, rectPos, f.rect3, ii << 2, 4);
                    rectPos += 4;
                }
                if (charRects > 3) {
                    System.arraycopy(f.rectData, rectPos, f.rect4, ii << 2, 4);
                    rectPos += 4;
                }
            }
            // Once sorted, the raw rect list and per-character counts are dropped; only
            // rect1..rect4 remain.
            f.rectData = null;
            f.charRectCount = null;
        }

        // Tile frames: count, then five arrays of that length one after another.
        i = stream[pos++] & 0xff;

        i |= (stream[pos++] & 0xff) << 8;

        if (i > 0) {
            this.tileChar = new byte[i];
            this.tileTimes = new byte[i];
            this.tileOffsetX = new byte[i];
            this.tileOffsetY = new byte[i];
            this.tileFlags = new byte[i];

            System.arraycopy(stream, pos, this.tileChar, 0, i);
            pos += i;
            System.arraycopy(stream, pos, this.tileTimes, 0, i);
            pos += i;
            System.arraycopy(stream, pos, this.tileOffsetX, 0, i);
            pos += i;
            System.arraycopy(stream, pos, this.tileOffsetY, 0, i);
            pos += i;
            System.arraycopy(stream, pos, this.tileFlags, 0, i);
            pos += i;
        }

        i = stream[pos++] & 0xff;

        i |= (stream[pos++] & 0xff) << 8;

        if (i > 0) {
            this.tileCounts = new byte[i];
            this.tileStart = new short[i];

            System.arraycopy(stream, pos, this.tileCounts, 0, i);
            pos += i;

            short index = 0;
            for (int ii = 0; ii < i; ii++) {
                // Same prefix-sum layout as charPieceStart, with tileCounts as the per-tile
                // count.
                this.tileStart[ii] = index;
                index += this.tileCounts[ii] & 0xff;
            }
        }

        // two unused bytes
        pos += 2;

        // Little-endian: the fourth byte lands in bits 24..31, where both image-mode bits live.
        this.formatFlags = stream[pos++] & 0xff;

        this.formatFlags |= (stream[pos++] & 0xff) << 8;

        this.formatFlags |= (stream[pos++] & 0xff) << 16;

        this.formatFlags |= (stream[pos++] & 0xff) << 24;

        if ((this.formatFlags & 0x01000000) != 0) { //local palettes
            int j;
            // This first value describes the palette entries; only 0x6505 is converted, and it is
            // overwritten below by the glyph pixel format.
            pixelFormat = (short) ((stream[pos++] & 0xff));
            pixelFormat |= (stream[pos++] & 0xff) << 8;

            paletteCount = stream[pos++] & 0xff;
            paletteSize = stream[pos++] & 0xff;
            // One byte cannot hold 256, so a stored size of 0 stands for it.
            if (paletteSize == 0) {
                paletteSize = 256;
            }


            // read in palette data
            palettes = new int[4][];
            paletteCopy = new int[4][];
            for (j = 0; j < paletteCount; j++) {
                palettes[j] = new int[paletteSize];
                paletteCopy[j] = new int[paletteSize];
                if (pixelFormat == 0x6505) //RGB16
                {
                    for (len = 0; len < paletteSize; len++) {
                        int temp_color = stream[pos++] & 0xff;
                        temp_color |= (stream[pos++] & 0xff) << 8;

                        // Each 5-6-5 entry is shifted into the top bits of each 8-bit channel,
                        // leaving low bits zero: 0xffff becomes 0xfff8fcf8. 0xf81f keeps its
                        // colour bits but gets alpha 0 (0x00f800f8) and marks the font as having
                        // transparency.
                        int conversion = 0xff000000;        // convert 16bit to 24bit
                        if (temp_color == 0xf81f) {
                            conversion = 0;   // handle magic transparent color (255,0,255)
                            hasTransparent = true;
                        }
                        conversion |= (temp_color & 0xf800) << 8;
                        conversion |= (temp_color & 0x07e0) << 5;
                        conversion |= (temp_color & 0x001f) << 3;

                        palettes[j][len] = conversion;
                        paletteCopy[j][len] = conversion;
                    }
                }
            }


            int totalSize;
            pixelFormat = (short) ((stream[pos++] & 0xff));
            pixelFormat |= (stream[pos++] & 0xff) << 8;

            // Each glyph is a 16-bit size then that many bytes. The first pass only sums sizes so
            // imageBuffer is allocated once; the second copies the data without the size fields.
            // Sizes 10 and 6 give offsets 0 and 10 and a 16-byte buffer.
            if (glyphCount > 0) {
                this.glyphOffsets = new int[glyphCount];
                totalSize = 0;
                int scanPos = pos;
                for (int ii = 0; ii < glyphCount; ii++) {
                    int glyphSize = stream[scanPos++] & 0xff;
                    glyphSize |= (stream[scanPos++] & 0xff) << 8;

                    this.glyphOffsets[ii] = totalSize;
                    scanPos += glyphSize;

                    totalSize += glyphSize;
                }
                this.imageBuffer = new byte[totalSize];

                for (int ii = 0; ii < glyphCount; ii++) {
                    int glyphSize = stream[pos++] & 0xff;
                    glyphSize |= (stream[pos++] & 0xff) << 8;

                    System.arraycopy(stream, pos, this.imageBuffer, this.glyphOffsets[ii], glyphSize);
                    pos += glyphSize;
                }
            }
        }

        if ((this.formatFlags & 0x20000000) != 0) { //PNG

            // Palette count and size, then the length of the pixel data shared by all palettes.
            paletteCount = stream[pos++] & 0xff;
            paletteSize = stream[pos++] & 0xff;
            if (paletteSize == 0) {
                paletteSize = 256;
            }

            len = stream[pos++] & 0xff;
            len |= (stream[pos++] & 0xff) << 8;


            // positions of the second header block and of the shared data inside the image template
            int alphaChunkPos = 33 + paletteSize * 3 + 12;
            int pixelDataPos = alphaChunkPos + paletteSize + 12;
            // With paletteSize 16: alphaChunkPos = 33 + 48 + 12 = 93, pixelDataPos = 93 + 16 + 12
            // = 121, and the buffer is 121 + len bytes.
            int imageTemplateSize = pixelDataPos + len;
            imageBuffer = new byte[imageTemplateSize];

            //copy over template data
            System.arraycopy(stream, pos, this.imageBuffer, 0, 41);
            pos += 41;
            System.arraycopy(stream, pos, this.imageBuffer, alphaChunkPos, 8);
            pos += 8;


            System.arraycopy(stream, pos, this.imageBuffer, pixelDataPos, len);
            pos += len;
            rawImages = new byte[paletteCount][];
            // Each palette block is a count byte n, then transChunkOffset bytes, n alpha bytes and
            // 4 closing bytes.
            int transChunkOffset = 4 + paletteSize * 3;
            for (int ii = 0; ii < paletteCount; ii++) {
                len = transChunkOffset + (stream[pos++] & 0xff) + 4;

                rawImages[ii] = new byte[len];

                System.arraycopy(stream, pos, rawImages[ii], 0, len);
                pos += len;
            }

            // create images
            images = new Image[paletteCount][];

            // Every palette overwrites the same gaps of one buffer. With paletteSize 16 and n = 5:
            // 52 bytes go to 41, five values to 101, bytes 106..116 are padded, and the last 4
            // land at 117, ending exactly at pixelDataPos 121.
            for (int ii = 0; ii < paletteCount; ii++) {
                int writePos;
                writePos = 0;
                System.arraycopy(rawImages[ii], 0, imageBuffer, 41, transChunkOffset);
                writePos = 41 + transChunkOffset;
                writePos += 8;
                len = rawImages[ii].length - transChunkOffset - 4;
                System.arraycopy(rawImages[ii], transChunkOffset, imageBuffer, writePos, len);
                writePos += len;

                // Alpha entries past the n stored ones are filled with 0xFF up to paletteSize.
                for (int tpIndex = len; tpIndex < paletteSize; tpIndex++) {
                    imageBuffer[writePos++] = (byte) 0xFF;
                }

                System.arraycopy(rawImages[ii], transChunkOffset + len, imageBuffer, writePos, 4);

                images[ii] = new Image[1];
                images[ii][0] = Image.createImage(imageBuffer, 0, imageBuffer.length);
            }
            // free memory
            imageBuffer = null;
            rawImages = null;
        }
        // force garbage collection
        System.gc();
    }

    /**
     * Builds one cached Image per glyph for a local palette, or shares another palette's images.
     * lastGlyph is an inclusive last index, and -1 means every glyph.
     */
    final void loadPalette(int paletteNum, int startIndex, int lastGlyph, int samePaletteAs) {

        if (loadOnDemand == 0 && (formatFlags & 0x01000000) != 0) {
            return;
        }

        int i, j;
        Image image;
        int[] rgb;

        if (glyphCount == 0) {
            return;
        }

        if (lastGlyph == -1) {
            lastGlyph = glyphCount - 1;
        }

        // The outer array is sized by paletteCount, so paletteNum must be below it.
        if (images == null) {
            images = new Image[paletteCount][];
        }

        if ((formatFlags & 0x01000000) != 0)//local palette
        {
            if (images[paletteNum] == null) {
                images[paletteNum] = new Image[glyphCount];
            }

            // Shares Image references with a palette loaded earlier for glyphs 0..lastGlyph; if
            // that palette was not built, the copied entries are null.
            if (samePaletteAs >= 0) {
                for (i = 0; i <= lastGlyph; i++) {
                    images[paletteNum][i] = images[samePaletteAs][i];
                }
            } else {
                // decodeGlyph reads palettes[currentPalette], so the target palette is made
                // current for the loop and the previous one restored after it.
                int oldPalette = currentPalette;
                currentPalette = paletteNum;
                System.gc();
                for (i = 0; i <= lastGlyph; i++) {
                    int iWidth, iHeight;
                    iWidth = (glyphWidths[i] & 0xff);
                    iHeight = (glyphHeights[i] & 0xff);
                    // Zero-sized glyphs keep a null entry; drawGlyph returns on their size before
                    // looking for an image.
                    if (iWidth > 0 && iHeight > 0) {
                        rgb = decodeGlyph(i);    // get the rgb data
                        if (rgb != null) {
                            int pixelCount = iWidth * iHeight;
                            boolean alpha = false;
                            // The alpha flag is set as soon as one pixel's top byte is below 0xff.
                            for (j = 0; j < pixelCount; j++)   // test each pixel for transparency
                            {
                                if ((rgb[j] & 0xff000000) != 0xff000000) {
                                    alpha = true;
                                    break;
                                }
                            }
                            images[paletteNum][i] = Image.createRGBImage(rgb, iWidth, iHeight, alpha);
                        }
                    }
                }
                System.gc();
                currentPalette = oldPalette;
            }
        }

        if ((formatFlags & 0x20000000) != 0)    //PNG
        {
            try {
                if (images[paletteNum] == null) {
                    images[paletteNum] = new Image[1];
                }

                // Per-palette strides: with paletteSize 16 they are 52 and 20, so palette 1 starts
                // at offset 72.
                int plteSize = 4 + 3 * paletteSize;
                int trnsSize = paletteSize + 4;
                System.arraycopy(rawImages, paletteNum * (plteSize + trnsSize), imageBuffer, 41, plteSize);
                System.arraycopy(rawImages, paletteNum * (plteSize + trnsSize) + plteSize, imageBuffer, 41 + plteSize + 8, trnsSize);
                image = Image.createImage(imageBuffer, 0, imageBuffer.length);
                images[paletteNum][0] = image;
            } catch (Exception ex) {
            }
        }

        System.gc();
    }

    /**
     * After this decodeGlyph returns null, so local-palette glyphs without an Image cached by
     * loadPalette are not drawn; loadPalette must run first.
     */
    final void releaseTempData() {
        if (loadOnDemand == 0 && (formatFlags & 0x01000000) != 0) {
            return;
        }
        if ((formatFlags & 0x20000000) != 0) {
            rawImages = null;
        }
        imageBuffer = null;
        glyphOffsets = null;
        System.gc();
    }

    /**
     * Reads entry index of the tile starting at tileStart[anim].
     */
    final int getTileTime(int anim, int index) {
        // Returns 0..255; index is not checked against getTileCount(anim).
        return this.tileTimes[this.tileStart[anim] + index] & 0xff;
    }

    /**
     * Number of tiles of animation anim: its tiles, each a character shown for a time, start at
     * tileStart[anim].
     */
    final int getTileCount(int anim) {
        return this.tileCounts[anim] & 0xff;
    }

    /**
     * Draws the range in textStart/textEnd, which is the whole string whenever they are -1, as the
     * line routines leave them.
     */
    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        BitmapFont.graphics = g;
        drawText(s, x, y, anchor);
    }

    /**
     * lines is a buffer in wrapText's layout; first and num select the lines.
     */
    final void drawLines(Graphics g, String s, short[] lines, int x, int y, int first, int num, int anchor) {
        BitmapFont.graphics = g;
        drawLinesAt(s, lines, x, y, first, num, anchor);
    }

    /**
     * Splits only at newline codes, without wrapping, and passes the caller's anchor to drawText,
     * so each line is aligned on its own.
     */
    final void drawMultiline(Graphics g, String f, int x, int y, int anchor) {
        BitmapFont.graphics = g;
        {
            int lineY = y;
            int numLine;
            int i, l = f.length();
            // 100 entries allow at most 99 lines.
            int[] jumps = new int[100];
            numLine = splitLines(f, 0, l, jumps);

            // Line step is letterSpacing plus glyph 0's height; drawLinesAt adds one more pixel.
            int lineHeight = letterSpacing + (glyphHeights[0] & 0xff);
            // BOTTOM lifts the first line by all but one step, so the last line sits at y; VCENTER
            // lifts by half that. With 3 lines of step 10, BOTTOM starts at y - 20.
            if ((anchor & Graphics.BOTTOM) != 0) {
                lineY -= (numLine - 1) * lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                lineY -= ((numLine - 1) * lineHeight) >> 1;
            }

            for (i = 0; i < numLine; i++) {
                // jumps[i] is the index of the N ending the previous line (or start - 1), so one
                // more is this line's first character. The backslash before the next N stays in
                // range, and drawText takes it with that N as a newline, drawing nothing.
                textStart = jumps[i];
                textEnd = jumps[i + 1];
                textStart++;

                // A line that itself begins with a newline code skips it.
                if (textStart < textEnd && (f.charAt(textStart)) == '\\' && (f.charAt(textStart + 1)) == 'N') {
                    textStart += 2;
                }

                drawText(f, x, lineY + i * lineHeight, anchor);
            }
            textStart = -1;
            textEnd = -1;
        }
    }

    final void drawTile(Graphics g, int anim, int index, int x, int y, int anchor) {
        BitmapFont.graphics = g;
        drawTileAt(anim, index, x, y, anchor);
    }

    final void drawChar(Graphics g, int charIndex, int x, int y, int anchor) {
        BitmapFont.graphics = g;
        drawChar(charIndex, x, y, anchor);
    }

    /**
     * Runs drawChar with renderMode 1 so drawGlyph only widens the bounds, then writes minX, minY,
     * maxX, maxY to data[0..3]; max values are exclusive (x + width). renderMode and the bounds
     * are static, so this affects every font while it runs.
     */
    final void measureBounds(int[] data, int charIndex, int x, int y, int anchor) {
        {
            // Start values are ±(100 << 18), that is ±26214400; a character with no sized glyph
            // returns them unchanged.
            boundMinX = (100 << 18);
            boundMinY = (100 << 18);
            boundMaxX = -(100 << 18);
            boundMaxY = -(100 << 18);
            renderMode = 1;

            drawChar(charIndex, x, y, anchor);

            renderMode = 0;

            data[0] = boundMinX;
            data[1] = boundMinY;
            data[2] = boundMaxX;
            data[3] = boundMaxY;
        }
    }

    /**
     * Adds the frame's offset to the position, subtracted on an axis whose anchor bit (1 for x, 2
     * for y) is set, and draws the frame's character with the frame's four low flag bits XORed
     * into the anchor.
     */
    final void drawTileAt(int anim, int index, int x, int y, int anchor) {
        int ti = this.tileStart[anim] + index;
        int idLow = (this.tileChar[ti]) & 0x000000ff;
        // Flag bits 0xc0 become id bits 8 and 9: character byte 0x05 with flags 0x40 gives 0x105,
        // or 261.
        int charId = idLow | ((this.tileFlags[ti] & 0x000000c0) << 2);
        int x0, y0;
        if ((anchor & 4) != 0) {
            if ((anchor & 1) != 0) {
                x0 = x - this.tileOffsetX[ti];
            } else {
                x0 = x + this.tileOffsetX[ti];
            }
            if ((anchor & 2) != 0) {
                y0 = y - this.tileOffsetY[ti];
            } else {
                y0 = y + this.tileOffsetY[ti];
            }
        } else {
            if ((anchor & 1) != 0) {
                x0 = x - this.tileOffsetX[ti];
            } else {
                x0 = x + this.tileOffsetX[ti];
            }
            if ((anchor & 2) != 0) {
                y0 = y - this.tileOffsetY[ti];
            } else {
                y0 = y + this.tileOffsetY[ti];
            }
        }
        drawChar(charId, x0, y0, anchor ^ (this.tileFlags[ti] & 0x0000000f));
    }

    /**
     * Draws the pieces in order, so later pieces paint over earlier ones; a count of 0 draws
     * nothing.
     */
    final void drawChar(int charIndex, int x, int y, int anchor) {
        int piece_num0, j, l = charPieceCount[charIndex] & 0xff; // number of pieces to draw
        for (j = 0, piece_num0 = 0; j < l; j++) {
            drawPiece(charIndex, piece_num0, x, y, anchor);
            piece_num0++;
        }
    }


    /**
     * Resolves piece number charPieceStart[charIndex] + piece, places it, then hands it to
     * drawChar for a nested character or drawGlyph for a glyph.
     */
    private void drawPiece(int charIndex, int piece, int x, int y, int anchor) {
        int drawX, drawY, pieceNum, pieceFlags, idLow, pieceId;
        pieceNum = charPieceStart[charIndex] + piece;

        pieceFlags = this.pieceFlags[pieceNum] & 0x000000ff;
        idLow = this.pieceGlyph[pieceNum] & 0x000000ff;
        pieceId = (idLow | ((pieceFlags & 0x000000c0) << 2));
        boolean swapSize = (pieceFlags & 0x04) != 0;

        // Anchor bit 4 transposes the offsets so offsetX moves along y and offsetY along x;
        // without it each moves along its own axis.
        if ((anchor & 0x04) != 0) {
            // For a nested character only the offset is mirrored, since the nested drawChar
            // mirrors its own pieces around the point it receives.
            if ((pieceFlags & 0x10) != 0) {
                if ((anchor & 0x01) != 0) {
                    drawY = y - this.pieceOffsetX[pieceNum];
                } else {
                    drawY = y + this.pieceOffsetX[pieceNum];
                }
                if ((anchor & 0x02) != 0) {
                    drawX = x - this.pieceOffsetY[pieceNum];
                } else {
                    // The assignments are crossed: drawX becomes the x argument and drawY the
                    // y argument. With anchor bit 0x04 the offsets are transposed, so offsetY
                    // moves along x and offsetX along y.
                    drawX = x + this.pieceOffsetY[pieceNum];
                }
            } else {
                // For a glyph under bit 4 the mirrored position also subtracts the glyph's size on
                // the swapped axis: width for y, height for x.
                if ((anchor & 0x01) != 0) {
                    drawY = y - (this.pieceOffsetX[pieceNum] + (this.glyphWidths[pieceId] & 0x000000ff));
                } else {
                    drawY = y + this.pieceOffsetX[pieceNum];
                }
                if ((anchor & 0x02) != 0) {
                    drawX = x - (this.pieceOffsetY[pieceNum] + (this.glyphHeights[pieceId] & 0x000000ff));
                } else {
                    drawX = x + this.pieceOffsetY[pieceNum];
                }
            }
        } else {
            if ((pieceFlags & 0x10) != 0) {
                if ((anchor & 0x01) != 0) {
                    drawX = x - this.pieceOffsetX[pieceNum];
                } else {
                    drawX = x + this.pieceOffsetX[pieceNum];
                }
                if ((anchor & 0x02) != 0) {
                    drawY = y - this.pieceOffsetY[pieceNum];
                } else {
                    drawY = y + this.pieceOffsetY[pieceNum];
                }
            } else {
                // Mirroring along x puts the glyph's right edge at x - offsetX: offset 3 and width
                // 10 at x 100 give drawX 87. With flag 0x04 the height is used instead, as the
                // glyph is drawn turned.
                if ((anchor & 0x01) != 0) {
                    drawX = x - (this.pieceOffsetX[pieceNum] + (swapSize ? (this.glyphHeights[pieceId] & 0x000000ff) : (this.glyphWidths[pieceId] & 0x000000ff)));
                } else {
                    drawX = x + this.pieceOffsetX[pieceNum];
                }
                if ((anchor & 0x02) != 0) {
                    drawY = y - (this.pieceOffsetY[pieceNum] + (swapSize ? (this.glyphWidths[pieceId] & 0x000000ff) : (this.glyphHeights[pieceId] & 0x000000ff)));
                } else {
                    drawY = y + this.pieceOffsetY[pieceNum];
                }
            }
        }
        // With flag 0x04 and any transform bit set, the anchor becomes the complement of its two
        // low bits, dropping bit 4: 1 becomes 2, 2 becomes 1, 3 becomes 0 and 4 becomes 3.
        if (swapSize && (anchor & 0x07) != 0) {
            anchor = (~anchor) & 3;
        }
        if ((pieceFlags & 0x10) != 0) {
            // The piece's own low flag bits are XORed in, so a piece flipped along x inside a
            // character flipped along x ends up with bit 1 clear.
            drawChar(pieceId, drawX, drawY, anchor ^ (pieceFlags & 0x0000000f));
        } else {
            drawGlyph(pieceId, drawX, drawY, anchor ^ (pieceFlags & 0x0000000f));
        }
    }

    /**
     * Draws one glyph with its top-left corner at x, y; the three low anchor bits act as transform
     * bits through transformMap.
     */
    final void drawGlyph(int glyphId, int x, int y, int anchor) {
        int[] rgb;
        if (renderMode == 3) {
            byte[] b = null;
            b[glyphId] |= (1 << (anchor & 0x07));
            return;
        }
        int cur_width, cur_height;

        // only draw if character is non-empty
        cur_width = (glyphWidths[glyphId] & 0xff);
        cur_height = (glyphHeights[glyphId] & 0xff);

        if (cur_width <= 0 || cur_height <= 0) {
            return;
        }

        // Bounds mode records the glyph box and draws nothing; it needs no Graphics.
        if (renderMode == 1) {
            if (x < boundMinX) {
                boundMinX = x;
            }
            if (y < boundMinY) {
                boundMinY = y;
            }
            if ((x + cur_width) > boundMaxX) {
                boundMaxX = (x + cur_width);
            }
            if ((y + cur_height) > boundMaxY) {
                boundMaxY = (y + cur_height);
            }
            return;
        }

        // Glyphs entirely right of or below the clip, or ending left of or above it, are skipped
        // before any image work.
        int clipX, clipY, clipW, clipH;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        if ((x + cur_width) < clipX || (y + cur_height) < clipY || x >= (clipX + clipW) || y >= (clipY + clipH)) {
            return;
        }

        Image image;

        // One sheet per palette; the glyph's region is cut at its source position, read 0..255,
        // and drawn with the mapped transform.
        if ((formatFlags & 0x20000000) != 0) {
            if (images == null || images[currentPalette] == null) {
                loadPalette(currentPalette, 0, 0, 0);
            }
            image = images[currentPalette][0];
            switch (renderMode) {
                case 0:
                    graphics.drawRegion(image, glyphSrcX[glyphId] & 0xff, glyphSrcY[glyphId] & 0xff, cur_width, cur_height, transformMap[anchor & 0x00000007], x, y, 0);
                    break;
            }
            return;
        }

        if ((formatFlags & 0x01000000) != 0) {
            image = null;
            // Uses the Image cached by loadPalette when present; otherwise decodes and builds a
            // new Image on every call, with the font-wide hasTransparent as its alpha flag.
            if (images != null && images[currentPalette] != null) {
                image = images[currentPalette][glyphId];
            }

            if (image == null) {
                rgb = decodeGlyph(glyphId);    // get the rgb data

                if (rgb == null) {
                    return;
                }

                image = Image.createRGBImage(rgb, cur_width, cur_height, hasTransparent);
            }

            switch (renderMode) {
                case 0:
                    // With no transform bits plain drawImage suffices; otherwise drawRegion over
                    // the whole glyph applies the mapped transform.
                    if ((anchor & 0x00000007) == 0) {
                        graphics.drawImage(image, x, y, 0);
                    } else {
                        graphics.drawRegion(image, 0, 0, cur_width, cur_height, transformMap[anchor & 0x00000007], x, y, 0);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Returns ARGB pixels for one glyph in the current palette, or null once the buffers are
     * released or that palette is missing; only the first width * height entries matter.
     */
    private int[] decodeGlyph(int glyphId) {
        if (imageBuffer == null || glyphOffsets == null) {
            return null;
        }

        int size_x = (glyphWidths[glyphId] & 0xff);
        int size_y = (glyphHeights[glyphId] & 0xff);
        byte[] imageData = imageBuffer;
        int readPos = glyphOffsets[glyphId];
        int pixel_count = size_x * size_y;
        // The array always has 8192 entries, so a glyph's area must not exceed 8192 pixels; 90 by
        // 90 (8100) fits.
        int[] rgb = new int[8192];
        int[] pal = palettes[currentPalette];
        if (pal == null) {
            return null;
        }

        // Bits are read from the high bit down and continue across rows without padding. Eight
        // pixels are written per byte, so a 5 by 2 glyph reads 2 bytes and writes 16 entries, of
        // which 10 are used.
        if (pixelFormat == 512) {    // 1 bit per pixel
            int i = 0;
            while (i < pixel_count) {
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 7) & 0x01] : ((imageData[readPos] >> 7) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 6) & 0x01] : ((imageData[readPos] >> 6) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 5) & 0x01] : ((imageData[readPos] >> 5) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 4) & 0x01] : ((imageData[readPos] >> 4) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 3) & 0x01] : ((imageData[readPos] >> 3) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 2) & 0x01] : ((imageData[readPos] >> 2) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos] >> 1) & 0x01] : ((imageData[readPos] >> 1) & 0x01);
                rgb[i++] = (usePalette) ? pal[(imageData[readPos++] & 0x01)] : ((imageData[readPos++]) & 0x01);
            }
        } else if (pixelFormat == 22018) {    // one byte per pixel
            int i = 0;
            while (i < pixel_count) {
                rgb[i++] = (usePalette) ? pal[imageData[readPos++] & 0xff] : (imageData[readPos++]);
            }
        }
        return rgb;
    }

    /**
     * Glyph 0's height, which the text routines also use as the line height.
     */
    final int getGlyphHeight() {
        return this.glyphHeights[0] & 0x000000ff;
    }

    /**
     * A break is taken only after a space has been seen, so a single word wider than wrapWidth
     * stays on one line.
     */
    final short[] wrapText(String str, int wrapWidth) {
        // cnt starts at 1 because entry 0 receives the line count at the end.
        int i, l, cnt = 0x01, c;
        boolean canBreak = false;

        int total_width = 0;
        int word_width = 0;
        int word_index = 0;

        l = str.length();

        for (i = 0; i < l; i++) {
            c = str.charAt(i);
            // step 1: get letter widths
            if (c == ' ') {
                // A space is glyph 0's width plus piece 0's x offset, the same rule measureLine
                // and drawText use.
                total_width += (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                word_index = i;//Index of the last space
                word_width = 0;
                canBreak = true;
                // if line longer than maxwidth, then end the line with previous word end
                if (total_width > wrapWidth) {
                    canBreak = false;
                    int jj = word_index;
                    while ((jj >= 0) && (str.charAt(jj) == ' ')) {
                        jj--;
                        total_width -= (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                    }

                    // find first character of next word
                    while ((word_index < l) && (str.charAt(word_index) == ' ')) {
                        word_index++;
                    }
                    // reset i for next word
                    i = --word_index;

                    // end line here
                    lineBreaks[cnt++] = (short) (word_index + 1);
                    lineBreaks[cnt++] = (short) total_width;
                    total_width = 0;
                }
            } else if (c == '\\' && str.charAt(i + 1) == 'N') {
                // i stops on the N, so the loop's step lands on the next line's first character.
                i++;
                // end line here
                lineBreaks[cnt++] = (short) (i + 1);
                lineBreaks[cnt++] = (short) total_width;
                total_width = 0;
                word_width = 0;
            } else {
                // not a word space or new line

                // jump over commands
                if (c < 0x20) {
                    if (c == 0x01) {
                        i++;    // if command 01, skip n+1
                        continue;
                    } else if (c != 0x02) {
                        continue;
                    } else {
                        i++;      // if command 02, use n+1 as the character index
                        c = str.charAt(i);
                    }
                } else if (c != '\\' && (c = charTable.indexOf(c)) < 0) {
                    // a backslash that starts no newline is used as a raw index
                    c = 0;
                }

                // clamp to the piece count of the first character
                if (c >= ((charPieceCount[0]) & 0xff)) {
                    c = 0;
                }

                int pieceIndex = (pieceGlyph[c] & 0xff);

                if (pieceIndex >= glyphCount) {
                    // bogus char, fix
                    pieceIndex = 0;
                    c = 0;
                }

                // add this character to the line width
                int charWidth;
                // Glyph width plus the piece's own x offset plus piece 0's x offset as the gap;
                // glyph 0 counts its width and gap once. Width 6, offset 1 and gap 1 give 8.
                if (pieceIndex == 0) {
                    charWidth = (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                } else {
                    charWidth = (glyphWidths[pieceIndex] & 0xff) + pieceOffsetX[c] + pieceOffsetX[0];
                }
                // When this font is FontStyle.textFont each character is one pixel wider;
                // measureLine and drawText add the same pixel.
                if (this == FontStyle.textFont)    // font style letter spacing
                {
                    charWidth++;
                }

                word_width += charWidth;
                total_width += charWidth;

                // the line is too long
                if ((total_width > wrapWidth) && (canBreak)) {
                    canBreak = false;

                    // find last space
                    int jj = word_index;
                    while ((jj >= 0) && (str.charAt(jj) == ' ')) {
                        jj--;
                        total_width -= (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                    }

                    // end line here
                    lineBreaks[cnt++] = (short) (word_index + 1);
                    lineBreaks[cnt++] = (short) (total_width - word_width);
                    total_width = 0;
                    i = word_index;
                }
            }
        }

        // if current line still has content do this;
        // add current width to the line break buffer
        if (total_width != 0) {
            // end line here
            lineBreaks[cnt++] = (short) l;
            lineBreaks[cnt++] = (short) total_width;
        }

        // store line count in first index
        lineBreaks[0] = (short) (cnt / 2);

        return lineBreaks;
    }

    /**
     * Draws lines from a wrapText buffer, aligning each by its stored width rather than measuring
     * it.
     */
    final void drawLinesAt(String str, short[] lineBreaks, int x, int y, int first_line_num, int cur_numlines, int anchor) {
        int l, i, w, x0, y0;

        if (cur_numlines < 0 || cur_numlines > (lineBreaks[0] - first_line_num)) {
            cur_numlines = lineBreaks[0] - first_line_num;
        }

        int glyphHeight = (glyphHeights[0] & 0xff);
        // One pixel more per line than drawMultiline's step.
        int lineHeight = letterSpacing + 1 + (glyphHeight);
        // adjust anchor position
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight * (cur_numlines - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (lineHeight * (cur_numlines - 1)) >> 1;
        }

        // draw each line

        // save state of palette
        savedPalette = currentPalette;

        for (l = 0, i = first_line_num; l < cur_numlines; l++, i++) {
            // calc startIndex of line
            if (i > 0) {
                textStart = lineBreaks[((i - 1) << 1) + 1];
            } else {
                textStart = 0;
            }
            //Calc endIndex of line
            textEnd = lineBreaks[(i << 1) + 1];

            // Skip past newline
            if ((str.charAt(textStart)) == '\\' && (str.charAt(textStart + 1)) == 'N') {
                textStart += 2;
            }

            x0 = x;
            y0 = y + l * lineHeight;

            // Alignment is done here per line, so drawText gets anchor 0 and skips measuring.
            if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
                w = lineBreaks[(i + 1) << 1];

                if ((anchor & Graphics.RIGHT) != 0) {
                    x0 -= w;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    x0 -= w >> 1;
                }

                // BOTTOM and VCENTER also lift each line by its glyph height, or half of it, on
                // top of the block shift above.
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y0 -= (glyphHeights[0] & 0xff);
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y0 -= ((glyphHeights[0] & 0xff)) >> 1;
                }
            }
            // Clearing drawing makes drawText keep the palette the line's commands set, so a
            // colour change carries into the next line; the palette saved above returns after the
            // last line.
            drawing = false;
            drawText(str, x0, y0, 0);
        }
        textStart = -1;
        textEnd = -1;
        // restore state of palette
        currentPalette = savedPalette;
    }

    /**
     * Sums widths over the current range with drawText's rules, leaving textWidth and lineHeight
     * (glyph 0's height) for drawText's alignment.
     */
    final void measureLine(String aString) {
        textWidth = 0;
        lineHeight = (glyphHeights[0] & 0xff);

        int width = 0, j, argument;
        int i, p;

        int startIndex = (textStart >= 0) ? textStart : 0;
        int endIndex = (textEnd >= 0) ? textEnd : aString.length();

        for (i = startIndex; i < endIndex; i++) {
            p = 0;
            argument = aString.charAt(i);
            if (argument > ' ') {
                // A newline code is drawn as a line break, not a character, so it adds no width.
                if (argument == '\\' && aString.charAt(i + 1) == 'N') {
                    i++;
                    continue;
                }
                // Characters missing from charTable measure as piece 0; here a backslash that
                // starts no newline is looked up in charTable too.
                j = charTable.indexOf(argument);
                if (j >= 0) {
                    p = j;
                }
            }

            // check for commands
            else if (argument == ' ') {
                width += (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                continue;
            } else if (argument == 1) {
                i++;    // if command 01, jump over extra character eg. palette 04
                continue;
            } else if (argument == 2) {
                i++;      // if command 02, set index to n+1 (n is the charMap index)
                p = aString.charAt(i);
            } else {
                continue;
            }

            // glyph of the character's first piece
            j = (pieceGlyph[p] & 0xff);

            if (j == 0) {
                width += ((glyphWidths[0] & 0xff) + pieceOffsetX[0]);
            } else {
                width += ((glyphWidths[j] & 0xff) + pieceOffsetX[p] + pieceOffsetX[0]);
            }

            if (this == FontStyle.textFont)   // font style letter spacing
            {
                width++;
            }
        }

        // get maximum line width
        if (width > textWidth) {
            textWidth = width;
        }

        // The gap after the last character comes off: two characters of width 6 with gap 1 sum to
        // 14 and give 13.
        if (textWidth > 0) {
            textWidth -= pieceOffsetX[0];
        }
    }

    /**
     * Draws each character of the current range as piece k of character 0 with anchor 0, so glyphs
     * are never flipped here, and moves the pen by the width rule shared with measureLine.
     */
    final void drawText(String aString, int x, int y, int anchor) {
        int argument, glyphIndex;
        int penX, penY;

        // Holds whether drawing was already set on entry; only then is the palette saved and
        // restored around this call.
        boolean restorePalette = drawing;
        drawing = true;

        penX = x;
        penY = y;
        // The pen starts above y by piece 0's y offset.
        penY -= pieceOffsetY[0];

        // Only these alignments need the line measured. For example a width of 40 with HCENTER
        // starts at x - 20.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            measureLine(aString);

            if ((anchor & Graphics.RIGHT) != 0) {
                penX -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                penX -= textWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                penY -= lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                penY -= lineHeight >> 1;
            }
        }

        int i, k = 0;
        int startIndex, endIndex;
        int startX;

        startIndex = (textStart >= 0) ? textStart : 0;
        endIndex = (textEnd >= 0) ? textEnd : aString.length();

        startX = penX;

        // save the current palette when not drawing text recursively
        if (restorePalette) {
            savedPalette = currentPalette;
        }
        for (i = startIndex; i < endIndex; i++) {
            if ((argument = aString.charAt(i)) > ' ') {
                if (argument == '\\') {
                    if ((aString.charAt(i + 1)) == 'N') {
                        i++;
                        penX = startX;

                        // A newline returns the pen to the line's start x and moves down by
                        // letterSpacing plus the height of the glyph of character 0's first piece.
                        penY += letterSpacing + (glyphHeights[pieceGlyph[charPieceStart[0]] & 0xff] & 0xFF);
                        continue;
                    }
                    // a backslash that starts no newline is used as a raw index
                    k = argument;
                } else {
                    k = charTable.indexOf(argument);

                    if (k < 0) {
                        k = 0;
                    }
                }
            } else if (argument == ' ') {
                penX += (glyphWidths[0] & 0xff) + pieceOffsetX[0];
                continue;
            } else if (argument == 1) {
                i++;    // if command 01, change color palette eg. palette 04
                argument = aString.charAt(i);
                // 255 is palette off
                if (argument == 255) {
                    // set current palette to saved palette
                    currentPalette = savedPalette;
                } else {
                    // check if palette is valid
                    if (argument < paletteCount) {
                        currentPalette = argument;
                    }
                }
                continue;
            } else if (argument == 2) {
                i++;      // if command 02 then n+1 is used as the charMap index
                k = aString.charAt(i);
            } else {
                continue;
            }

            glyphIndex = pieceGlyph[k] & 0xff;

            // draw current character and advance cursor position
            drawPiece(0, k, penX, penY, 0);

            if (glyphIndex == 0) {
                penX += (glyphWidths[0] & 0xff) + pieceOffsetX[0];
            } else {
                penX += (glyphWidths[glyphIndex] & 0xff) + pieceOffsetX[k] + pieceOffsetX[0];
            }
            if (this == FontStyle.textFont) {    // font style letter spacing
                penX++;
            }

        }
        // restore the current palette
        if (restorePalette) {
            currentPalette = savedPalette;
        }
    }

    /**
     * Records where newline codes split f: jumps[0] is startIndex - 1, jumps[k] the index of the N
     * ending line k, and the last entry endIndex; returns the line count. For "AB\NCD" (6 chars)
     * jumps becomes {-1, 3, 6} and it returns 2.
     */
    static int splitLines(String f, int startIndex, int endIndex, int[] jumps) {
        int lineCount = 0;
        int i;
        jumps[0] = startIndex - 1;
        for (i = startIndex; i < endIndex; i++) {
            if ((f.charAt(i)) == '\\' && (f.charAt(i + 1)) == 'N') {
                i++;
                lineCount++;
                jumps[lineCount] = i;
            }
        }
        lineCount++;
        jumps[lineCount] = endIndex;
        return lineCount;
    }

    /**
     * Indices at or above paletteCount are ignored.
     */
    final void selectPalette(int palette_index) {
        if (palette_index < paletteCount) {
            currentPalette = palette_index;
        }
    }
}
