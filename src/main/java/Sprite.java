/*
 * Parses a little-endian binary sprite description into frame boxes, animations, ARGB palettes and
 * per-frame module places, and draws each frame as a rectangle filled with the current palette
 * colour. Many alias methods funnel into setPalette, dim, mark and drawFrame, so an index passed
 * to setFrame or setLayer only picks the colour. A per-palette, per-frame prepared flag is set by
 * the cache calls or lazily by drawing, and cleared by release. Text uses the system font, with
 * glyph frame boxes giving each character's place and advance; wrapText feeds drawWrapped. Static
 * helpers draw into an int pixel array with clipping and alpha blending.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Sprite / sprite sheet / bitmap font: frame boxes filled in the palette colour. Placeholder format (load):
// u16 frames, per frame u16 w, h, s16 offX, offY; u8 animations, each u8 n + n frame bytes; u8 palettes, u32 ARGB each;
// then u8 n frames that list module places: u16 frame, u8 k, k x (s16 x, s16 y).
public final class Sprite {
    // off-screen raw renderer (unused while target == null): target pixels, its width, height and row length
    static int[] target;
    static int rawWidth, rawHeight, rawRowLength;
    /**
     * plot rejects any pixel outside this rectangle as well as outside the buffer, so while
     * clipWidth or clipHeight is 0 nothing is plotted.
     */
    static int clipLeft, clipTop, clipWidth, clipHeight;
    /**
     * Created by pixelScratchBuffer on first use and reused after that.
     */
    static int[] sharedBuffer;
    /**
     * Width in pixels of the string last measured by drawString; static, so it reflects the last
     * call on any instance.
     */
    private static int lastW;

    /**
     * load sets maxParts and variantCount to the palette count and moduleCount to the frame count.
     */
    int maxParts, variantCount, moduleCount;
    /**
     * Number of frames; also the row length of the cached flag table.
     */
    private int fc;
    private int[] fr;           // per frame: w, h, offX, offY
    private int[][] slots;      // per frame, when listed: x, y of its modules (the HUD's digit places)
    /**
     * Per animation, its frame indices; read as unsigned bytes, so at most 256 frames can be
     * named.
     */
    private byte[][] anims;
    /**
     * One ARGB colour per palette; a colour whose alpha byte is 0 makes fill and drawString draw
     * nothing.
     */
    private int[] pals;
    /**
     * Index into pals, kept in range by setPalette and reset to 0 by load.
     */
    private int pal;
    private boolean[] cached;   // [palette * fc + frame] prepared frames
    /**
     * raw gates mark and is cleared by compact; lazy makes fill mark drawn frames; persistent
     * makes release keep the flags; outlined adds a black outline in drawString.
     */
    private boolean raw, lazy, persistent, outlined;
    /**
     * Maps a character code to its glyph frame index; must be set before drawString or wrapText.
     */
    private short[] charTable;

    /**
     * Reads the fields in the order of the format above, starting at offset o, and replaces all
     * earlier state; data that ends early throws ArrayIndexOutOfBoundsException.
     */
    public void load(byte[] d, int o) {
        // Little-endian u16: bytes 0x05, 0x01 give 5 | 1 << 8 = 261.
        fc = (d[o] & 255) | (d[o + 1] & 255) << 8;
        o += 2;
        fr = new int[fc * 4];
        for (int i = 0; i < fr.length; i++, o += 2) {
            int v = (d[o] & 255) | (d[o + 1] & 255) << 8;
            // Fields 2 and 3 of each group of four are the offsets and are sign-extended, so
            // 0xFFFE becomes -2; width and height stay 0..65535.
            fr[i] = (i & 3) >= 2 ? (short) v : v;
        }
        // Each animation is a length byte followed by that many frame bytes, copied as they are.
        anims = new byte[d[o++] & 255][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new byte[d[o++] & 255];
            System.arraycopy(d, o, anims[a], 0, anims[a].length);
            o += anims[a].length;
        }
        pals = new int[d[o++] & 255];
        for (int p = 0; p < pals.length; p++, o += 4) {
            // Little-endian u32: the last of the four bytes becomes the alpha byte.
            pals[p] = (d[o] & 255) | (d[o + 1] & 255) << 8 | (d[o + 2] & 255) << 16 | (d[o + 3] & 255) << 24;
        }
        slots = new int[fc][];
        // Only listed frames get a slot array; the rest stay null and getFrameData falls back to
        // their offsets. A frame listed twice keeps the later list.
        for (int n = d[o++] & 255; n > 0; n--) {
            int f = (d[o] & 255) | (d[o + 1] & 255) << 8;
            // k places of two values each, so 2k ints.
            slots[f] = new int[(d[o + 2] & 255) * 2];
            o += 3;
            // Each coordinate is sign-extended like the frame offsets.
            for (int i = 0; i < slots[f].length; i++, o += 2) slots[f][i] = (short) ((d[o] & 255) | (d[o + 1] & 255) << 8);
        }
        maxParts = variantCount = pals.length;
        moduleCount = fc;
        // One flag per palette and frame, all false after a load.
        cached = new boolean[pals.length * fc];
        // raw must be true for mark to record anything.
        raw = true;
        pal = 0;
    }

    // ---- current palette (all these setters select it) ----
    public void setPalette(int p) { pal = p >= 0 && p < pals.length ? p : 0; }
    /**
     * Every alias routes to setPalette, so whatever these names suggest, the index selects the
     * palette colour; an out-of-range value gives palette 0.
     */
    public void selectPalette(int p) { setPalette(p); }
    public void setFrame(int p) { setPalette(p); }
    public void setAnimation(int p) { setPalette(p); }
    public void setMode(int p) { setPalette(p); }
    public void setLayer(int p) { setPalette(p); }
    public int currentPalette() { return pal; }
    public int paletteCount() { return pals.length; }

    // ---- queries ----
    private int dim(int f, int k) { return f >= 0 && f < fc ? fr[f * 4 + k] : 0; }
    public int getFrameCount() { return fc; }
    public int getAnimationCount() { return anims.length; }
    /**
     * Length of animation a, but 1 when a is out of range or the animation is empty.
     */
    public int getFrameCount(int a) { return a >= 0 && a < anims.length && anims[a].length > 0 ? anims[a].length : 1; }
    public int frameCount(int a) { return getFrameCount(a); }
    public int getAnimationLength(int a) { return getFrameCount(a); }
    /**
     * Unsigned frame id, or -1 when either index is out of range; the drawFrame overloads draw
     * nothing for -1.
     */
    public int getFrameId(int a, int i) { return a >= 0 && a < anims.length && i >= 0 && i < anims[a].length ? anims[a][i] & 255 : -1; }
    public int getAnimationFrame(int a, int i) { return getFrameId(a, i); }
    /**
     * Never below 1, even for an unknown frame or a zero-width box.
     */
    public int getFrameWidth(int f) { return Math.max(1, dim(f, 0)); }
    public int getFrameHeight(int f) { return Math.max(1, dim(f, 1)); }
    public int frameWidth(int f) { return getFrameWidth(f); }
    public int frameHeight(int f) { return getFrameHeight(f); }
    public int getHeight(int f) { return getFrameHeight(f); }
    public int frameSize(int f) { return Math.max(getFrameWidth(f), getFrameHeight(f)); }
    public int getOffsetX(int f) { return dim(f, 2); }
    public int getOffsetY(int f) { return dim(f, 3); }
    public int getFrameY(int f) { return getOffsetY(f); }
    public int getTop(int f) { return getOffsetY(f); }
    /**
     * The frame's module places if load listed it, else a new two-element array of its offsets;
     * null for an out-of-range frame.
     */
    public int[] getFrameData(int f) { return f >= 0 && f < fc ? slots[f] != null ? slots[f] : new int[] {fr[f * 4 + 2], fr[f * 4 + 3]} : null; }
    /**
     * Inside frame 0's box every pixel is the current palette colour as ARGB; outside it, 0.
     */
    public int getPixel(int x, int y) { return x >= 0 && y >= 0 && x < dim(0, 0) && y < dim(0, 1) ? pals[pal] : 0; }

    // ---- parts (= frames) and the per-palette frame cache ----
    public int partCount() { return fc; }
    public int partWidth(int f) { return getFrameWidth(f); }
    public int partHeight(int f) { return getFrameHeight(f); }
    public int partOffsetX(int f) { return getOffsetX(f); }
    public int partOffsetY(int f) { return getOffsetY(f); }

    /**
     * Records only while raw and with both indices in range; the flag index is p * fc + f, e.g. fc
     * = 10, p = 2, f = 3 gives 23.
     */
    private void mark(int p, int f) {
        if (raw && p >= 0 && p < pals.length && f >= 0 && f < fc) cached[p * fc + f] = true;
    }

    // prepares frames first..last (last < 0: all) in palette p; src = palette to copy from (-1: own)
    public void addPart(int p, int first, int last, int src) {
        // A negative last means through the final frame; out-of-range frames in first..last are
        // ignored by mark.
        if (last < 0) last = fc - 1;
        for (int f = first; f <= last; f++) mark(p, f);
    }
    public void buildCache(int p, int first, int last, int src) { addPart(p, first, last, src); }
    public void setPart(int p, int f) { mark(p, f); }
    /**
     * Uses the currently selected palette.
     */
    public void cacheModule(int f) { mark(pal, f); }
    public void cacheModulePair(int a, int b) { mark(pal, a); mark(pal, b); }
    public void loadFrame(int f) { cacheModule(f); }
    /**
     * Marks frame f in every palette.
     */
    public void loadFrameTexture(int f) { for (int p = 0; p < pals.length; p++) mark(p, f); }
    /**
     * Returns the frame data only once that frame is marked in palette p, so before any marking it
     * returns null.
     */
    public Object findCached(int f, int p) { return p >= 0 && p < pals.length && f >= 0 && f < fc && cached[p * fc + f] ? getFrameData(f) : null; }
    /**
     * Unlike getFrameCount(a), gives 0 for an empty or out-of-range animation.
     */
    public int countAnims(int a) { return a >= 0 && a < anims.length ? anims[a].length : 0; }
    public int getAnim(int a, int j) { return getFrameId(a, j); }
    // true: frames get prepared when first drawn
    public void finish(boolean onDemand) { lazy = onDemand; }
    // drops the source data: no more frames can be prepared
    public void compact() { raw = false; }
    public void setPersistent(boolean b) { persistent = b; }
    /**
     * Clears every flag unless persistent; the table keeps its size.
     */
    public void release() { if (!persistent) cached = new boolean[cached.length]; }
    public void unload() { release(); }

    // ---- drawing ----
    private void fill(Graphics g, int f, int x, int y, int w, int h) {
        // In lazy mode, drawing a frame is what marks it prepared.
        if (lazy) mark(pal, f);
        int c = pals[pal];
        // Alpha 0 skips the draw; any other alpha draws fully opaque, since only the RGB part
        // reaches setColor.
        if (c >>> 24 == 0) return;
        // The caller's colour is restored afterwards.
        int old = g.getColor();
        g.setColor(c & 0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(old);
    }

    // flags: 1 = flip X, 2 = flip Y; anchor-style values (other bits) draw unflipped
    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        // Out-of-range frames, including -1 from getFrameId, draw nothing.
        if (f < 0 || f >= fc) return;
        int i = f * 4;
        // Any bit beyond flip X and flip Y clears all flags, so an anchor value such as
        // Graphics.TOP | Graphics.LEFT (20) draws unflipped.
        if ((flags & ~3) != 0) flags = 0;
        // Unflipped, the box starts at x + offX; flipped, it is mirrored about x. Example: offX =
        // -4, w = 10, x = 100 gives 96..106 unflipped and 94..104 flipped in X.
        fill(g, f, (flags & 1) != 0 ? x - fr[i + 2] - fr[i] : x + fr[i + 2],
                (flags & 2) != 0 ? y - fr[i + 3] - fr[i + 1] : y + fr[i + 3], fr[i], fr[i + 1]);
    }
    public void draw(Graphics g, int f, int x, int y, int flags) { drawFrame(g, f, x, y, flags); }
    public void drawFrame(Graphics g, int a, int i, int x, int y, int flags) { drawFrame(g, getFrameId(a, i), x, y, flags); }
    public void drawAt(Graphics g, int a, int i, int x, int y, int flags) { drawFrame(g, a, i, x, y, flags); }
    public void drawAnimFrame(Graphics g, int a, int i, int x, int y, int flags) { drawFrame(g, a, i, x, y, flags); }

    // box of frame f scaled by sx%, sy% with its top-left at x,y
    public void drawFrame(Graphics g, int f, int x, int y, int flags, int sx, int sy, boolean b1, boolean b2) {
        if (f < 0 || f >= fc) return;
        // Offsets and flags are not applied here; sizes use integer division, so w = 30 at sx = 50
        // gives 15.
        fill(g, f, x, y, fr[f * 4] * sx / 100, fr[f * 4 + 1] * sy / 100);
    }
    public void drawScaled(Graphics g, int f, int x, int y, int flags, int sx, int sy, boolean b1, boolean b2) {
        drawFrame(g, f, x, y, flags, sx, sy, b1, b2);
    }

    // frame f mapped on the quad (x1,y1)-(x2,y2)-(x2,ly2)-(x1,ly1): fills its bounding box
    public void drawPerspective(Graphics g, int f, int x1, int x2, int y1, int y2, int ly2, int ly1, int flip) {
        if (f < 0 || f >= fc) return;
        // Fills the bounding box of the four corners, and flip is not applied. Example: y1 = 10,
        // y2 = 20, ly2 = 60, ly1 = 50 gives top 10 and height 50.
        int top = Math.min(Math.min(y1, y2), Math.min(ly1, ly2));
        int bottom = Math.max(Math.max(y1, y2), Math.max(ly1, ly2));
        fill(g, f, Math.min(x1, x2), top, Math.abs(x2 - x1), bottom - top);
    }

    // ---- font ----
    public void setCharTable(short[] t) { charTable = t; }
    public void setOutlined(boolean b) { outlined = b; }
    /**
     * Characters beyond the table map to frame 0.
     */
    private int glyph(char c) { return c < charTable.length ? charTable[c] : 0; }
    /**
     * The font height is frame 0's height, at least 1.
     */
    public int getHeight() { return getFrameHeight(0); }
    public int getFontHeight() { return getHeight(); }
    public int getLineHeight() { return getHeight(); }
    // glyph height is the full line height: no extra gap
    public int getLineSpacing() { return 0; }
    public int getLineGap() { return getLineSpacing(); }
    public static int textWidth() { return lastW; }
    public static int lastWidth() { return lastW; }

    /**
     * Measures the string, applies the anchor, then draws each character with the system font at
     * its glyph box.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int w = 0;
        // The width is the sum of glyph box widths; glyphs outside the frame range add 0.
        for (int i = 0; i < s.length(); i++) w += dim(glyph(s.charAt(i)), 0);
        // lastW is set even when the colour is transparent and nothing is drawn.
        lastW = w;
        // HCENTER wins over RIGHT; w = 41 moves x left by 20.
        if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= getHeight() >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= getHeight();
        int c = pals[pal];
        // Transparent colour: returns after measuring, with the Graphics colour and font
        // untouched.
        if (c >>> 24 == 0) return;
        int oldC = g.getColor();
        Font oldF = g.getFont();
        // The glyph shapes come from the small system font; the frame boxes only give position and
        // advance.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int f = glyph(ch);
            if (f < 0 || f >= fc) continue;
            // Each character is centred on its box: bx = x + offX + w / 2, and by is the top of
            // the box.
            int bx = x + fr[f * 4 + 2] + (fr[f * 4] >> 1), by = y + fr[f * 4 + 3];
            // Four black copies shifted by one pixel, drawn under the coloured character, form the
            // outline.
            if (outlined) {
                g.setColor(0);
                g.drawChar(ch, bx - 1, by, Graphics.TOP | Graphics.HCENTER);
                g.drawChar(ch, bx + 1, by, Graphics.TOP | Graphics.HCENTER);
                g.drawChar(ch, bx, by - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawChar(ch, bx, by + 1, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(c & 0xFFFFFF);
            g.drawChar(ch, bx, by, Graphics.TOP | Graphics.HCENTER);
            // Advances by the glyph's width; skipped glyphs do not advance.
            x += fr[f * 4];
        }
        g.setFont(oldF);
        g.setColor(oldC);
    }

    // [0] = line count n; [k + 1] = index where line k + 1 starts (= end of line k; [n] = s.length()). Stride 1.
    public short[] wrapText(String s, int w, int h) {
        // Each line consumes at least one character, so at most len lines fit in the len + 1
        // entries; an empty string gives {0}.
        int len = s.length(), n = 0, start = 0;
        short[] r = new short[len + 1];
        while (start < len) {
            // lw is the line's width so far, and brk is the index of its last space.
            int i = start, lw = 0, brk = -1;
            for (; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') break;
                // A space is recorded before the width test, so a space that overflows can still
                // be the break point.
                if (c == ' ') brk = i;
                int cw = dim(glyph(c), 0);
                // i > start keeps at least one character per line even when that character is
                // wider than w.
                if (lw + cw > w && i > start) break;
                lw += cw;
            }
            // A newline ends the line and is consumed; an overflow with a space after start breaks
            // just after that space; otherwise (end of text, or no space) the break is hard at i.
            // Example: glyph width 6, w = 30, "ab cd ef": after "ab cd" (30) the space at 5
            // overflows, brk = 5, so the next line starts at 6.
            if (i < len && s.charAt(i) == '\n') start = i + 1;
            else if (i < len && brk > start) start = brk + 1;
            else start = i;
            // Stores where the next line starts; the last entry equals len.
            r[++n] = (short) start;
        }
        r[0] = (short) n;
        return r;
    }

    // draws lines first .. first+count-1 of a wrapText result; anchor places the block of drawn lines
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        // Clamps to the lines that exist after first.
        int n = Math.min(count, lines[0] - first);
        if (n <= 0) return;
        int step = getHeight() + getLineSpacing();
        // The block height is n lines less the trailing spacing.
        if ((anchor & Graphics.VCENTER) != 0) y -= (n * step - getLineSpacing()) >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= n * step - getLineSpacing();
        // Only the horizontal anchor bits are kept; each line is drawn top-anchored at its own y.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int k = first; k < first + n; k++, y += step) {
            int a = k == 0 ? 0 : lines[k], e = lines[k + 1];
            // Drops one trailing space or newline so it neither adds width nor shifts centred
            // text.
            if (e > a && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == '\n')) e--;
            drawString(g, s.substring(a, e), x, y, h | Graphics.TOP);
        }
    }

    // ---- static raw renderer / pixel helpers ----
    private static void plot(int[] t, int w, int h, int row, int x, int y, int c) {
        // Rejects pixels outside the buffer or the clip rectangle.
        if (x < 0 || y < 0 || x >= w || y >= h || x < clipLeft || y < clipTop || x >= clipLeft + clipWidth || y >= clipTop + clipHeight) return;
        // row is the stride between rows and may exceed w.
        int a = c >>> 24, i = y * row + x, d = t[i];
        // Alpha 255 overwrites and 0 leaves the pixel; other values blend each channel and store
        // an opaque result, e.g. a = 128 with source red 255 over red 0 gives 128.
        if (a == 255) t[i] = c;
        else if (a != 0) t[i] = 0xFF000000 | ((c >> 16 & 255) * a + (d >> 16 & 255) * (255 - a)) / 255 << 16
                | ((c >> 8 & 255) * a + (d >> 8 & 255) * (255 - a)) / 255 << 8 | ((c & 255) * a + (d & 255) * (255 - a)) / 255;
    }

    static void drawLineRaw(int[] t, int w, int h, int row, int x1, int y1, int x2, int y2, int c) {
        // Integer Bresenham line that plots both endpoints; dy is kept negative so e = dx + dy
        // tracks the error for any slope.
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1), sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, e = dx + dy;
        while (true) {
            plot(t, w, h, row, x1, y1, c);
            if (x1 == x2 && y1 == y2) return;
            int e2 = 2 * e;
            // Both steps can happen in one pass, which makes a diagonal move.
            if (e2 >= dy) { e += dy; x1 += sx; }
            if (e2 <= dx) { e += dx; y1 += sy; }
        }
    }

    static void fillRectRaw(int[] t, int w, int h, int row, int x, int y, int rw, int rh, int c) {
        // Goes through plot pixel by pixel, so clipping and blending apply; an rw or rh of 0 or
        // less draws nothing.
        for (int j = y; j < y + rh; j++)
            for (int i = x; i < x + rw; i++) plot(t, w, h, row, i, j, c);
    }

    static void drawRectRaw(int[] t, int w, int h, int row, int x, int y, int rw, int rh, int c) {
        // Edges run from x to x + rw inclusive, so the outline is rw + 1 pixels wide and rh + 1
        // high.
        drawLineRaw(t, w, h, row, x, y, x + rw, y, c);
        drawLineRaw(t, w, h, row, x, y + rh, x + rw, y + rh, c);
        drawLineRaw(t, w, h, row, x, y, x, y + rh, c);
        drawLineRaw(t, w, h, row, x + rw, y, x + rw, y + rh, c);
    }

    // mode 0 opaque, 1/2 alpha, 3 opaque with pixels of colour mask skipped; transform as in transformPixels
    static void drawPixels(int[] t, int w, int h, int row, int x, int y, int[] src, int sw, int sh, int mode, int transform, int mask) {
        if (transform != 0) {
            // With a swap of axes the output is sh wide and sw high, so the two trade places
            // before transformPixels, which then reads the source with its original width.
            if ((transform & 4) != 0) { int s = sw; sw = sh; sh = s; }
            src = transformPixels(src, sw, sh, transform);
        }
        for (int j = 0; j < sh; j++)
            for (int i = 0; i < sw; i++) {
                int p = src[j * sw + i];
                // Mode 3 compares only RGB and ignores alpha.
                if (mode == 3 && (p & 0xFFFFFF) == (mask & 0xFFFFFF)) continue;
                // Modes 1 and 2 keep the source alpha so plot blends; other modes force alpha 255
                // and overwrite.
                plot(t, w, h, row, x + i, y + j, mode == 1 || mode == 2 ? p : 0xFF000000 | p);
            }
    }

    // scratch buffer for pixel copies (the shared buffer)
    static int[] pixelScratchBuffer(int[] src) {
        // Allocated on the first call and returned on every call after, so all callers share one
        // array.
        if (sharedBuffer == null) sharedBuffer = new int[23000];
        return sharedBuffer;
    }

    // result is w x h; transform 1 = flip X, 2 = flip Y, 4 = swap axes (source is then h wide, w high)
    static int[] transformPixels(int[] src, int w, int h, int transform) {
        // Returns a new array; src is not modified.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // A flip reads the mirrored coordinate: w = 4, x = 0 gives sx = 3.
                int sx = (transform & 1) != 0 ? w - 1 - x : x, sy = (transform & 2) != 0 ? h - 1 - y : y;
                // With a swap, (sx, sy) is read from a source h wide, as row sx, column sy.
                out[y * w + x] = (transform & 4) != 0 ? src[sx * h + sy] : src[sy * w + sx];
            }
        return out;
    }
}
