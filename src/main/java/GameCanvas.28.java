import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] frameIds;
    static final int[][] colorTable;
    static int frameCounter;
    private static boolean[] dirtyFlags;
    private static short lastSound;
    private static short[] angleTable;
    static int pointerX;
    static boolean fastPath;
    static short[][][] tileMap;
    private static short[] barValues;
    private static byte depthMode;
    static int[] textIds;
    static int[] cellOwner;
    static int[] speedY;
    private static byte[][] textureData;
    private static int[] actorSpawns;
    private static int[] actorLinks;
    private static short[][] frameSprites;
    static Actor[] actors;
    private AudioPlayer leftPanel;
    static int[][][] levelParts;
    private static boolean[][] cellVisited;
    public static Graphics graphics = null;
    private static Graphics defaultGraphics = null;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static InputStream resourceStream;
    private static boolean compressed;
    private static int bytesRead;
    private static int stringCount;
    private static String encodingName;
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int fillColor;
    private static int[] fillPattern;


    static final int clipX(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipLeft;
        }

        return g.getClipX();
    }

    static final int clipY(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipTop;
        }

        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipWidth;
        }

        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipHeight;
        }

        return g.getClipHeight();
    }

    static final void intersectClip(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.clipWidth += Sprite.clipLeft;
            Sprite.clipHeight += Sprite.clipTop;

            int rw = x + width;
            int rh = y + height;

            Sprite.clipLeft = Sprite.clipLeft > x ? Sprite.clipLeft : x;
            Sprite.clipTop = Sprite.clipTop > y ? Sprite.clipTop : y;
            Sprite.clipWidth = Sprite.clipWidth < rw ? Sprite.clipWidth : rw;
            Sprite.clipHeight = Sprite.clipHeight < rh ? Sprite.clipHeight : rh;

            Sprite.clipWidth -= Sprite.clipLeft;
            Sprite.clipHeight -= Sprite.clipTop;

        } else {

            g.clipRect(x, y, width, height);
        }
    }

    static final void setClipRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.clipLeft = x;
            Sprite.clipTop = y;
            Sprite.clipWidth = width;
            Sprite.clipHeight = height;

        } else {

            g.setClip(x, y, width, height);
        }
    }

    static final boolean isReady(Graphics g) {

        if (Sprite.target != null) {
            return true;

        } else if (g != null) {
            return true;
        }

        return false;
    }

    private static void drawLineOnScreen(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {

        if (Sprite.target != null) {

            Sprite.drawLineRaw(Sprite.target,
                    Sprite.angles,
                    Sprite.values,
                    Sprite.depth,
                    x1,
                    y1,
                    x2,
                    y2,
                    0xFF000000 | g.getColor());

        } else {

            g.drawLine(x1, y1, x2, y2);
        }

    }

    private static void fillRectOnScreen(int x, int y, int width, int height) {

        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.fillRectRaw(Sprite.target,
                    Sprite.angles,
                    Sprite.values,
                    Sprite.depth,
                    x,
                    y,
                    width,
                    height,
                    0xFF000000 | g.getColor());

        } else {

            g.fillRect(x, y, width, height);
        }

    }

    private static void drawRectOnScreen(int x, int y, int width, int height) {
        drawRect(graphics, x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.drawRectRaw(Sprite.target,
                    Sprite.angles,
                    Sprite.values,
                    Sprite.depth,
                    x,
                    y,
                    width,
                    height,
                    0xFF000000 | g.getColor());

        } else {

            g.drawRect(x, y, width, height);
        }
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {

        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {

        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /*
     * The anchor argument is not used: the image is always placed with
     * Graphics.TOP | Graphics.LEFT.
     */
    private static void drawImageAligned(Graphics g, Image image, int x, int y, int anchor) {

        int align = Graphics.TOP | Graphics.LEFT;

        if (Sprite.target != null) {

            int height, width;

            width = image.getWidth();
            height = image.getHeight();

            // horizontal alignment
            if ((align & Graphics.RIGHT) == Graphics.RIGHT) {

                x -= width;

                // center the image
            } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {

                x -= width >> 1;
            }

            // vertical alignment
            if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {

                y -= height;

                // center the image
            } else if ((align & Graphics.VCENTER) == Graphics.VCENTER) {

                y -= height >> 1;
            }

            // temporary pixel buffer, the image is copied through it in bands of rows
            int[] pixels = Sprite.copyPixels((int[]) null);
            int incrementHeight = pixels.length / width;
            int region = 0;

            // read the RGB and draw them
            while (incrementHeight != 0) {

                // make sure that the RectHeight to be drawn isn't larger than the height()
                incrementHeight = incrementHeight < (height - region) ? incrementHeight
                        : (height - region);

                // read RGB
                getRGB(image, pixels, 0, width, 0, region, width, incrementHeight);

                // draw RGB
                drawRGB(g, pixels, 0, width, x, y + region, width, incrementHeight, false);

                region += incrementHeight;
            }

        } else {

            try {

                g.drawImage(image, x, y, align);
            } catch (Exception ex) {
            }
        }
    }

    private static void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {

        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {

        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha) {

        Image image;

        return image = Image.createRGBImage(rgbData, width, height, processAlpha);
    }

    static final void drawRGB(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawRGBOffset(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawRGBOffset(Graphics g, int[] sourceImage, int offset, int sourceWidth, int targetX, int targetY, int targetWidth, int targetHeight, boolean setAlpha, boolean wrap, int transform) {
        drawRGBRegion(g, sourceImage, offset, sourceWidth, targetX, targetY, targetWidth, targetHeight, setAlpha, wrap, transform, -1, true);
    }

    static final void drawRGBRegion(Graphics g, int source[], int startIndex,
            int scanlength, int offX, int offY, int sWidthX, int sHeightY,
            boolean setAlpha, boolean wrap, int transform,
            int maskColor, boolean fullAlpha) {
        if (Sprite.target != null) {
            if (maskColor >= 0) {
                Sprite.drawPixels(Sprite.target, Sprite.angles, Sprite.values, Sprite.depth, offX, offY, source, sWidthX, sHeightY, 3, transform, maskColor);
            } else {
                Sprite.drawPixels(Sprite.target, Sprite.angles, Sprite.values, Sprite.depth, offX, offY, source, sWidthX, sHeightY, (setAlpha)
                        ? (wrap ? 2 : 1) : 0, transform, -1);
            }
            return;
        }

        // transform requested
        if (transform != 0) {
            int swap = 0;

            // flip the values if the image is rotated by 90 or 270 degrees
            if ((transform & 4) != 0) {

                swap = sWidthX;
                sWidthX = sHeightY;
                sHeightY = scanlength;
                scanlength = sWidthX;
            }

            source = Sprite.transformPixels(source, sWidthX, sHeightY, transform);

            // restore the height for the checks below
            if ((transform & 4) != 0) {
                sHeightY = swap;
            }
        }

        if (g == defaultGraphics) {

            int Xoffset = startIndex % scanlength;
            int Yoffset = startIndex / scanlength;

            drawRGBClipped(g, screenWidth, screenHeight, source, scanlength, Xoffset, Yoffset, offX, offY, sWidthX, sHeightY, setAlpha);
        } else {

            int Xoffset = startIndex % scanlength;
            int Yoffset = startIndex / scanlength;

            drawRGBClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), source, scanlength, Xoffset, Yoffset, offX, offY, sWidthX, sHeightY, setAlpha);
        }
    }

    private static void drawRGBClipped(Graphics g, int clipWidth, int clipHeight, int[] rgbData, int scanlength, int Xoffset, int Yoffset, int x, int y, int width, int height, boolean processAlpha) {
        int offset = Xoffset + (Yoffset * scanlength);
        int remaining;

        if ((x >= clipWidth) || (x + width <= 0) || (y >= clipHeight) || (y + height <= 0)) {

            return;
        }

        int rX = clipX(graphics);
        int rY = clipY(graphics);
        int rW = clipWidth(graphics);
        int rH = clipHeight(graphics);

        if ((rX >= clipWidth) || (rX + rW <= 0) || (rY >= clipHeight) || (rY + rH <= 0)) {

            return;
        }

        if (x <= 0) {

            offset -= x;
            width += x;
            x = 0;
        }
        if ((x + width) >= clipWidth) {
            width = clipWidth - x;
        }
        if ((y + height) >= clipHeight) {
            height = clipHeight - y;
        }
        if (y <= 0) {
            // skip the rows above the top edge
            offset -= y * scanlength;
            height += y;
            y = 0;
        }

        if (offset > 0) {

            int[] temp = Sprite.copyPixels(rgbData);
            if (temp.length < rgbData.length - offset) {

                // the buffer is too small, draw in bands of rows
                int incrementHeight = temp.length / scanlength;
                remaining = (height / incrementHeight) + ((height % incrementHeight == 0) ? -1 : 0);
                final int decodedLength = incrementHeight * scanlength;
                int newY = y + height;

                int r = decodedLength - offset % scanlength;
                while (remaining-- > 0) {

                    System.arraycopy(rgbData, offset, temp, 0, r);

                    g.drawRGB(temp, 0, scanlength, x, y, width, incrementHeight, processAlpha);

                    y += incrementHeight;
                    offset += decodedLength;
                }

                if (y + incrementHeight > newY) {

                    final int diff = y + incrementHeight - newY;
                    incrementHeight -= diff;
                    r -= scanlength * diff;
                }

                System.arraycopy(rgbData, offset, temp, 0, r);
                height = incrementHeight;
            } else {

                // the rest of the image fits in the buffer
                System.arraycopy(rgbData, offset, temp, 0, rgbData.length - offset);
            }
            rgbData = temp;
            offset = 0;
        }

        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static final void getRGB(Image image, int[] rgbData, final int offset, int scanlength, int x, int y, int width, int height) {

        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static void copyArray(Object src, int src_position,
            Object dst, int dst_position,
            int length) {
        System.arraycopy(src, src_position, dst, dst_position, length);
    }

    private static Object readObject(InputStream in) {

        Object obj = null;

        try {

            Object[] values;
            int i;

            int info = readByte(in);

            // type
            int type = info >> 4;
            // dataType
            int dataType = info & 0x07;
            // length
            int length = (info & 0x08) != 0 ? // 2 bytes
                    readUnsignedShort(in) : // 1 byte
                    readByte(in);

            // read the array
            switch (dataType) {

                case 0: // byte[lenght]
                    obj = new byte[length];
                    for (i = 0; i < length; i++) {

                        ((byte[]) obj)[i] = (byte) readByte(in);
                    }
                    break;
                case 1: // short[lenght]
                    obj = new short[length];
                    if (type == 0) {

                        for (i = 0; i < length; i++) {

                            ((short[]) obj)[i] = (byte) readByte(in);
                        }
                    } else {

                        for (i = 0; i < length; i++) {

                            ((short[]) obj)[i] = (short) readUnsignedShort(in);
                        }
                    }
                    break;
                case 2: // int[lenght]
                    obj = new int[length];
                    if (type == 0) {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = (byte) readByte(in);
                        }

                    } else if (type == 1) {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = (short) readUnsignedShort(in);
                        }

                        // integer
                    } else {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = readInt(in);
                        }
                    }
                    break;
                default: // Object[length]
                    switch (dataType & 3) {
                        case 0:
                            if (type == 2) {
                                values = new byte[length][];
                            } else {
                                values = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (type == 2) {
                                values = new short[length][];
                            } else {
                                values = new short[length][][];
                            }
                            break;
                        default:
                            if (type == 2) {
                                values = new int[length][];
                            } else {
                                values = new int[length][][];
                            }
                            break;
                    }

                    for (i = 0; i < length; i++) {
                        values[i] = readObject(in);
                    }
                    obj = values;
                    break;
            }

        } catch (Exception ex) {
        }

        return obj;
    }

    // =========== little-endian stream readers ==========

    private static int readByte(InputStream in) throws IOException {

        int read;
        if ((read = in.read()) >= 0) {

            bytesRead++;
        }

        return read;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {

        return readByte(in) & 0xFF | (readByte(in) & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {

        return readByte(in) & 0xFF | (readByte(in) & 0xFF) << 8 | (readByte(in) & 0xFF) << 16 | (readByte(in) & 0xFF) << 24;
    }

    // always fills readData from index 0; offset is not used
    private static int readFully(InputStream in, byte[] readData, int offset, int length) {

        try {

            int neededToRead = length;
            int offset2 = 0;
            while (neededToRead > 0) {

                final int read = in.read(
                        readData,
                        offset2,
                        neededToRead);
                neededToRead -= read;
                offset2 += read;
            }
        } catch (Exception ex) {
        }
        bytesRead += length;
        return length;
    }
    // =========== end of stream readers ==========


    private static int readStringTable(InputStream in) {

        try {

            stringCount = readInt(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(in);
            }

            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(in, stringBytes, 0, stringBytes.length);
        } catch (Exception ex) {
        }

        return stringBytes.length + ((stringCount + 1) << 2);
    }

    /*
     * Load and parse all the strings of the given resource entry.
     */
    private static void loadResource(final String resource, final int index) {

        clearStringTable();

        int sub_index = index;

        openResource(resource);

        // seek to the requested entry
        seekEntry(sub_index);

        // compressed
        if (compressed) {

            ByteArrayInputStream in = new ByteArrayInputStream(readResource(sub_index));

            readStringTable(in);

            // uncompressed
        } else {

            readStringTable(resourceStream);
        }

        // close the stream at the end
        closeResource();
    }

    /*
     * Decodes UTF-8 bytes into a string; returns an empty string on invalid input.
     */
    private static String decodeUtf8(byte[] temp, int offset, int length) {

        // decode only the string set
        char[] characters = new char[length];
        int j = 0;
        int i = offset;
        int end = offset + length;

        // for every byte
        while (i < end) {

            // if the byte is the ASCII
            if ((temp[i] & 0x80) == 0) {

                characters[j++] = (char) temp[i++];
                continue;
            }

            // valid 3 byte encoding
            if ((temp[i] & 0xE0) == 0xE0 && i + 2 < end
                    && (temp[i + 1] & 0xC0) == 0x80 && (temp[i + 2] & 0xC0) == 0x80) {

                // form a Unicode encoded character
                characters[j++] = (char) (((temp[i] & 0x0F) << 12) |   // 4 bits from first byte
                        ((temp[i + 1] & 0x3F) << 6) |    // 6 bits from second byte
                        (temp[i + 2] & 0x3F));          // 6 bits from third byte
                i += 3;
                continue;
            }

            // otherwise, make sure a valid 2 byte encoding
            if ((temp[i] & 0xC0) != 0xC0 || i + 1 >= end || (temp[i + 1] & 0xC0) != 0x80) {

                // error: invalid input
                return "";
            }

            // form a 2 byte encoded character
            characters[j++] = (char) (((temp[i] & 0x1F) << 6) |   // 5 bits from first byte
                    (temp[i + 1] & 0x3F));          // 6 bits from second byte
            i += 2;
        }

        return new String(characters, 0, j);
    }

    /*
     * Get string at the given index
     */
    private static String getString(int index) {

        try {

            int length = stringOffsets[index + 1] - stringOffsets[index];

            // string is not defined, return null
            if (length == 0) {
                return null;
            }

            // convert the bytes in the correct string format
            String text = !encodingName.equals("UTF-8")
                    ? new String(stringBytes, stringOffsets[index], length, encodingName)
                    : decodeUtf8(stringBytes, stringOffsets[index], length);

            return text;

        } catch (Exception ex) {
        }

        return null;
    }

    /*
     * This method clear all structures related to a resource, by setting all to null
     * Just use it before loading a new resurce to free previous occupied memory.
     */
    private static void clearStringTable() {

        // release all the allocated variables
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }

        stringOffsets = null;
        stringBytes = null;

        // reset vars
        stringCount = 0;
    }

    /*
     * This method close the record store previously opened
     */
    private static void closeStore() {

        // check
        if (recordStore == null) {

            return;
        }

        // try to close it
        try {

            recordStore.closeRecordStore();

        } catch (RecordStoreException ex) {
        }

        // set it null
        recordStore = null;
    }

    /*
     * Opens the record store with the given name, creating it if needed
     */
    private static void openStore(String rmsID) throws RecordStoreException {

        // open
        recordStore = RecordStore.openRecordStore(rmsID, true);
    }

    /*
     * Reads a record in the record stored, if present.
     * Returns the record, otherwise null.
     * Always close the record store immediately after the reading.
     */
    private static byte[] readRecord(String rmsID) {

        byte[] rec = null;

        try {

            // open the Record Store
            openStore(rmsID);

            // if it is a 0 legth record store then return null.
            if (recordStore.getNumRecords() > 0) {

                rec = recordStore.getRecord(1);
            }

        } catch (RecordStoreException ex) {

            rec = null;
        }

        // close the record store
        closeStore();

        // return the read data
        return rec;
    }

    /*
     * Writes the array in the first record of the record store "rmsID"
     * nBytes represents the desidered length to store; offset is not used
     */
    private static void writeRecord(String rmsID, byte[] array, int offset, int nBytes) {

        try {
            // open the Record Store
            openStore(rmsID);

            // there are already records ?
            if (recordStore.getNumRecords() > 0) {

                // replace that one that is present
                recordStore.setRecord(1, array, 0, nBytes);
            } else {

                // add a new record
                recordStore.addRecord(array, 0, nBytes);
            }

        } catch (RecordStoreException ex) {
        }

        // close the record store
        closeStore();
    }

    // Fills the 16x16 pattern buffer with a solid color
    public static void setFillColor(int color) {

        if (color == fillColor && fillPattern != null) {
            return;
        }
        fillColor = color;

        if (fillPattern == null) {
            fillPattern = new int[16 * 16];
        }
        int i = 16 * 16;

        while (i > 0) {
            fillPattern[--i] = color;
        }
    }

    // Fill a rect with the caller's specified color
    public static void fillPatternRect(Graphics g, int x, int y, int width, int height) {

        int clpx = clipX(g);
        int clpy = clipY(g);
        int clpw = clipWidth(g);
        int clph = clipHeight(g);

        // Clip Rect
        int sx = (x > clpx) ? x : clpx;
        int sy = (y > clpy) ? y : clpy;
        int ex = (x + width < clpx + clpw) ? x + width : clpx + clpw;
        int ey = (y + height < clpy + clph) ? y + height : clpy + clph;

        width = ex - sx;
        height = ey - sy;

        if (width <= 0 || height <= 0) {
            return;
        }
        setClipRect(g, sx, sy, width, height);

        if (width * height < 256) {
            // Use a shortcut for really small areas
            drawRGB(g, fillPattern, 0, width, sx, sy, width, height, true);

        } else {
            // Use 16x16 drawRGB call
            int linex = 0, liney = 0;
            for (linex = sx; linex < sx + width; linex += 16) {
                for (liney = sy; liney < sy + height; liney += 16) {
                    drawRGB(g, fillPattern, 0, 16, linex, liney, 16, 16, true);
                }
            }
        }
        // restore the previous clip
        setClipRect(g, clpx, clpy, clpw, clph);
    }

    /*
     * ixType: 4 = right to left, 8 = left to right, 16 = bottom to top, 32 = top to bottom
     */
    public static void fillGradientRect(Graphics cg, int ixMainPosX, int ixMainPosY, int ixMainWidth, int ixMainHeight, int ixStartArgbColour, int ixEndArgbColour, int ixType) {
        int ixRed;
        int ixGreen;
        int ixBlue;
        int ixEndRed;
        int ixEndGreen;
        int ixEndBlue;
        int ixDeltaRed;
        int ixDeltaGreen;
        int ixDeltaBlue;
        int ixRight;
        int ixBottom;
        int ixCurrentRed;
        int ixCurrentGreen;
        int ixCurrentBlue;
        int span;

        ixRed = (ixStartArgbColour >> 16) & 0xff;
        ixGreen = (ixStartArgbColour >> 8) & 0xff;
        ixBlue = (ixStartArgbColour) & 0xff;
        ixEndRed = (ixEndArgbColour >> 16) & 0xff;
        ixEndGreen = (ixEndArgbColour >> 8) & 0xff;
        ixEndBlue = (ixEndArgbColour) & 0xff;
        ixDeltaRed = ixEndRed - ixRed;
        ixDeltaGreen = ixEndGreen - ixGreen;
        ixDeltaBlue = ixEndBlue - ixBlue;
        ixRight = ixMainPosX + ixMainWidth - 1;
        ixBottom = ixMainPosY + ixMainHeight - 1;


        ixCurrentRed = ixRed << 16;
        ixCurrentGreen = ixGreen << 16;
        ixCurrentBlue = ixBlue << 16;

        if (ixType == 4) {
            span = (ixRight - ixMainPosX);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int x = ixRight; x >= ixMainPosX; x--) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, x, ixMainPosY, x, ixBottom);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 8) {
            span = (ixRight - ixMainPosX);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int x = ixMainPosX; x <= ixRight; x++) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, x, ixMainPosY, x, ixBottom);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 16) {
            span = (ixBottom - ixMainPosY);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int y = ixBottom; y >= ixMainPosY; y--) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, ixMainPosX, y, ixRight, y);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 32) {
            span = (ixBottom - ixMainPosY);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int y = ixMainPosY; y <= ixBottom; y++) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, ixMainPosX, y, ixRight, y);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
