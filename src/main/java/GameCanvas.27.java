import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] workInts;
    private static int[] scratchInts;
    private static int[] tempInts;
    private static int[] spareInts;
    static final int[][] lookupTable;
    static int currentIndex;
    private static boolean busy;
    private static int[] bufferInts;
    private static int[] extraInts;
    private static short[] workShorts;
    private static byte[] workBytes;
    private static boolean[] flags;
    static boolean enabled;
    static boolean active;
    static int counter;
    static int total;
    static int index;
    static int start;
    static int end;
    static int step;
    static boolean ready;
    static short[] tileOffsets;
    static byte[] tileHeights2;
    static short[][][] tileMap;
    private static byte animPhase;
    private static int[][] intGrid;
    private static byte[][] byteGrid;
    private static byte[][] byteRows;
    static int[] accelTable;
    static int[] pieceCounts;
    static int[] cellOwner;
    static int[] speedY;
    static int[] angleTable2;
    static short[][] tileFrameAttrs;
    private static byte[][] frameData;
    private static byte[][] frameRows;
    static byte[] tileTopVariants;
    static byte[] tileSlotMaps;
    static byte[] tileVariants;
    private static int[] tileAttributes;
    private static int[] tileIndices2;
    private static int[] visibleTileBitmap;
    private static byte[][] byteMapBitmap;
    private static Image backgroundImage;
    static byte[] rearrangedBitmapData;
    static int[] tileColors;
    static byte[][] byteTables;
    private static short[] shortTable;
    private static Actor[][] actorGrid;
    static Actor player;
    static Actor[] sprites2;
    public static Graphics graphics = null;
    private static Graphics defaultGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean firstFrame;
    private static int exitCode;
    private static long nowMillis;
    private static boolean repaintNeeded;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean canvasVisible;
    private static MIDlet midlet;
    private static int frameDelay = 76;
    private long frameStartMillis;
    static int frameDelta;
    private static long elapsedTime;
    static int blinkTick;
    private static int animTick;
    static byte[] keyState;
    private static byte[] rawKeyState;
    private static int timerMs;
    private static Hashtable imageCache;
    private static Hashtable defaultKeyMap;
    private static int frameDelay2 = 24;
    static final int frameRate;
    private static Random random;
    private static int[] intArrayBM;
    private static int angleRange;
    private static int halfCircle;
    private static int quarterA;
    private static int quarterB;
    private static int fullCircle;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceMode;
    private static byte[] resourceBytes;
    private static int resourcePos;
    private static int streamPos;
    private static short totalSize;
    private static int[] entryOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int lengthField;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] dataSets3;
    private static byte[] rangeInput;
    private static int inputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probs;
    private static int bytesRead;

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        if (display != null)
            if (display.getCurrent() != this)
                display.setCurrent(this);
    }

    protected static final void stopRunning() {
        exitCode = -1;
    }

    public final void run() {
        try {
            enterFullScreen();
            canvasVisible = false;

            while (exitCode >= 0) {
                if (!firstFrame) {
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();

                    repaintNeeded = false;

                    long currentTime = System.currentTimeMillis();
                    frameStartMillis = Math.min(frameStartMillis, currentTime);

                    Thread.sleep(Math.max(1L, frameDelay - (currentTime - frameStartMillis)));

                    frameStartMillis = System.currentTimeMillis();
                } else {
                    frameStartMillis = Math.min(frameStartMillis, System.currentTimeMillis());

                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        keyState = null;
        rawKeyState = null;
        dataSets3 = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics hardwareGraphics) {
        paintGraphics = hardwareGraphics;
        if (firstFrame || canvasVisible)
            return;
        canvasVisible = true;

        // Snapshot the key states for this frame; held keys count up, released keys are cleared.
        for (int i = 0; i < frameDelay2; ++i) {
            keyState[i] = rawKeyState[i];

            if (rawKeyState[i] != 0) {
                if (rawKeyState[i] < 0) {
                    rawKeyState[i] = 0x0000;
                } else if (rawKeyState[i] < 126) {
                    rawKeyState[i]++;
                    if (i >= 18) {
                        rawKeyState[i] = (byte) -rawKeyState[i];
                    }
                }
            }
        }

        if (timerMs > 0) {
            if (timerMs != Integer.MAX_VALUE) {
                timerMs -= frameDelta;
            }
            clearKeys();
        }

        nowMillis = System.currentTimeMillis();
        frameDelta = (int) (nowMillis - elapsedTime);
        if (frameDelta < 0)
            frameDelta = 0x00;
        if (frameDelta > 1000)
            frameDelta = 1000;
        elapsedTime = nowMillis;

        blinkTick += frameDelta;
        animTick++;

        try {
            GameCanvas.defaultGraphics = hardwareGraphics;

            GameCanvas.graphics = hardwareGraphics;

            updateState();
        } catch (Exception ex) {
            exitCode = -1;
        }

        canvasVisible = false;
        paintGraphics = null;
    }

    protected final void keyPressed(int keyCode) {
        byte index = getKeyState(keyCode);

        if (rawKeyState == null)
            return;

        if (rawKeyState[index] > 0)
            return;
        if (rawKeyState[index] < 0) {
            rawKeyState[index] = 0x0000;
        }
        if (rawKeyState[index] < 126) {
            rawKeyState[index]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte index = getKeyState(keyCode);

        if (rawKeyState == null)
            return;

        // a negative value marks a key released since the last frame
        if (rawKeyState[index] > 0) {
            rawKeyState[index] = (byte) -rawKeyState[index];
        }
    }

    private static void putKeyState(boolean isAssigned, int keyCode, int symbolAction) {

        Integer keyCodeObject = new Integer(keyCode);


        Integer oldValue = (Integer) imageCache.get(keyCodeObject);
        if (oldValue != null) {
            imageCache.remove(keyCodeObject);
        }
        imageCache.put(keyCodeObject, new Integer(symbolAction));
    }

    private static byte getKeyState(int keyCode) {
        Integer keyCodeObject = new Integer(keyCode);
        Integer keyMapObject;
        if (imageCache != null) {

            keyMapObject = (Integer) imageCache.get(keyCodeObject);
            if (keyMapObject != null) {

                return keyMapObject.byteValue();
            }
        } else {
            return 0;
        }

        keyMapObject = (Integer) defaultKeyMap.get(keyCodeObject);
        if (keyMapObject != null) {

            return keyMapObject.byteValue();
        }
        return 0;
    }

    public static void clearKeys() {
        if (keyState == null || rawKeyState == null)
            return;
        for (int i = 0; i < frameDelay2; ++i) {
            keyState[i] = 0;
            rawKeyState[i] = 0;
        }
    }

    public static void clearKey(int key) {
        keyState[key] = 0;
        rawKeyState[key] = 0;
    }

    public static boolean isKeyDown(int key) {
        if (keyState[key] > 0) {
            return true;
        }
        return false;
    }

    private static int findReleasedKey() {
        for (int i = frameDelay2; --i >= 0; ) {
            if (keyState[i] < 0)
                return i;
        }
        return -1;
    }

    public static boolean isKeyPressed(int key) {
        if (keyState[key] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int key) {
        if (keyState[key] < 0) {
            return true;
        }
        return false;
    }

    static final int toFixed(int value) {
        return value << 12;
    }

    static final int fromFixed(int fixedValue) {
        return fixedValue + 2048 >> 12;
    }

    static int randomRange(int minRandom, int maxRandom) {
        if (maxRandom == minRandom)
            return maxRandom;
        int retVal = random.nextInt();
        if (retVal < 0x00)
            retVal = -retVal;
        return minRandom + retVal % (maxRandom - minRandom);
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    private static int scaleAngle(int angle) {
        return angle * angleRange / 360;
    }

    static final int cosFixed(int angle) {
        return cosOf(halfCircle - angle);
    }

    static int cosOf(int angle) {
        int ang = angle;

        if (ang < 0x00)
            ang = -ang;
        ang = ang & fullCircle - 1;

        // the table holds one quadrant; the others are mirrored from it
        if (ang <= halfCircle)
            return intArrayBM[ang];
        if (ang < quarterA) {
            ang = quarterA - ang;
            return -intArrayBM[ang];
        }
        if (ang <= quarterB) {
            ang = ang - quarterA;
            return -intArrayBM[ang];
        }
        ang = fullCircle - ang;
        return intArrayBM[ang];
    }

    static final int fixedMul(int first, int second) {
        return (int) (((long) first * (long) second + 2048L) >> 12);
    }

    static final int fixedDiv(int first, int second) {
        return (int) (((long) first << 12 << 1) / (long) second + 1L) >> 1;
    }

    private static int isqrt(int val) {
        if (val == 0 || val == frameRate)
            return val;

        long x = val;
        long root = 0L;
        for (int s = 1 << 30; s >= 256; s >>= 1) {
            long trial = root + s;
            if (x >= trial) {
                x -= trial;
                root = trial + s;
            }
            x <<= 1;
        }

        return (int) (root >> 10);
    }

    static final int absValue(int i) {
        return Math.abs(i);
    }

    static final int maxValue(int i, int k) {
        return Math.max(i, k);
    }

    static final int minValue(int i, int k) {
        return Math.min(i, k);
    }

    private static byte[] readResource(int resNum) {
        int dataLen = seekEntry(resNum);
        byte[] retVal = null;

        if (compressed) {
            try {
                InputStream stream = resourceStream;
                int len = dataLen;
                byte[] reducedBytes = new byte[len + 1];
                readStreamFully(stream, reducedBytes, 0, len);

                // uncompressed size, little endian, after the 5 property bytes
                int outSize = 0;
                for (int i = 0; i < 4; ++i) {
                    outSize += (reducedBytes[i + 5] & 0xff) << (i << 3);
                }

                // LZMA properties byte: pb, lp and lc packed together
                int propsByte = reducedBytes[0] & 0xff;
                int pb = propsByte / 45;
                int propsRest = propsByte % 45;
                int lp = propsRest / 9;
                int lc = propsRest % 9;

                int probSize = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probSize];
                int outSize2 = probSize << 1;
                int probCount = 1846 + (768 << lc + lp);

                int state = 0;
                int prevWasMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;

                if (outSize2 >= probCount << 1) {
                    for (int cnt = 0; cnt < probCount; ++cnt) {
                        probs[cnt] = 1024;
                    }

                    int inputSize = reducedBytes.length;
                    rangeInput = reducedBytes;
                    inputLength = inputSize;
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeRange = 4294967295L;
                    reducedBytes[inputLength - 1] = -1;
                    for (int i = 0; i < 5; i++) {
                        rangeCode = rangeCode << 8 | rangeInput[inputPos++] & 0xff;
                    }

                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // literal
                            int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            if (prevWasMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                prevWasMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
                                prevByte = symbol & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        prevWasMatch = 1;
                        int matchLen;
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            matchLen = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLen = decodeDistance(818, posState);
                            int posSlot;
                            if ((posSlot = decodeBits(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    int directCount = numDirectBits - 4;
                                    long range = rangeRange;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int i = directCount; i > 0; i--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | rangeInput[inputPos++] & 0xff;
                                        }
                                    }
                                    rangeRange = range;
                                    rangeCode = code;
                                    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            rep0++;
                        }
                        matchLen += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLen > 0 && outPos < outSize);
                    }
                }

                probs = null;
                rangeInput = null;


                System.gc();

                streamPos += dataLen;
                retVal = outputBuffer;
                outputBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            retVal = new byte[dataLen];
            readFully(retVal, 0, retVal.length);
        }

        return retVal;
    }

    private static void loadSegmentOffsets() {
        int segLen;
        if (segmentIndex == segmentCount - 1) {
            segLen = totalSize - segmentStarts[segmentIndex];
        } else {
            segLen = (segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex]);
        }

        entryOffsets = new int[segLen + 1];
        for (int cnt = 0; cnt < segLen + 1; ++cnt) {
            entryOffsets[cnt] = ((readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24));
        }
    }

    static final void openResource(String resName) {
        resourceMode = 1;

        String fqn = resName;

        if ((resourceName == null) || (fqn == null) || (fqn.compareTo(resourceName) != 0)) {

            closeResource();
            resourceName = fqn;

            resourceBytes = null;
            resourcePos = 0;

            resourceStream = openStream(resourceName);

            totalSize = ((short) readUnsignedShort());

            segmentCount = ((short) readUnsignedShort());
            segmentStarts = new short[segmentCount];

            for (int cnt = 0; cnt < segmentCount; ++cnt)
                segmentStarts[cnt] = ((short) readUnsignedShort());
            segmentIndex = 0;
            loadSegmentOffsets();
        }

    }

    private static InputStream openStream(String resName) {
        InputStream retVal = null;
        if (resourceMode == 3) {
            retVal = new ByteArrayInputStream(resourceBytes,
                    resourcePos, resourceBytes.length - resourcePos);
        } else if (resourceMode == 1) {
            retVal = "".getClass().getResourceAsStream(resName);
        }

        return retVal;
    }

    static final void closeResource() {
        closeStream();
        if (resourceMode == 3) {
            resourceBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
        streamPos = 0;
    }

    private static int seekEntry(int entryNum) {
        int off = -1;

        for (int cnt = segmentCount - 1; (cnt >= 0); --cnt) {
            if (segmentStarts[cnt] <= entryNum) {
                off = cnt;
                break;
            }
        }

        if (segmentIndex != off) {
            segmentIndex = off;
            closeResource();

            if (segmentIndex == 0) {
                String lastName = resourceName;
                resourceName = null;
                openResource(lastName);
            } else {
                resourceStream = openStream(resourceName + "." + segmentIndex);
                loadSegmentOffsets();
            }
        } else if (resourceStream == null) {
            if (segmentIndex == 0) {
                String lastName = resourceName;
                resourceName = null;
                openResource(lastName);
            } else {
                resourceStream = openStream(resourceName + "." +
                        segmentIndex);
            }
        }

        int entryPos = entryNum - segmentStarts[segmentIndex];
        int segPos = entryOffsets[entryPos];
        int dataLen = entryOffsets[entryPos + 1] - entryOffsets[entryPos];

        // streams only go forward: reopen when the target lies behind
        int seekPos = segPos;
        if (streamPos != seekPos) {
            if (streamPos > seekPos) {
                closeStream();
                if (segmentIndex == 0)
                    resourceStream = openStream(resourceName);
                else
                    resourceStream = openStream(resourceName + "." + segmentIndex);
            } else {
                seekPos -= streamPos;
            }

            skipBytes(seekPos);
        }

        compressed = false;

        if (dataLen > 0) {
            int len = readUnsignedByte() & 0xff;
            setCompressedFlag(len);
            --dataLen;
        }

        return dataLen;
    }

    private static void setCompressedFlag(int len) {
        lengthField = len;
        if (lengthField >= 127) {
            lengthField -= 127;
            compressed = true;
        }
    }

    static final byte[] loadBytes(int resNum) {
        byte[] retVal = null;

        retVal = readResource(resNum);

        return retVal;
    }

    private static void skipBytes(int numBytes) {
        int cnt = numBytes;
        if (cnt == 0)
            return;

        if (resourceMode == 3) {
            streamPos += cnt;
            try {
                while (cnt > 0) {
                    cnt -= resourceStream.skip(cnt);
                }
            } catch (Exception ex) {
            }
        } else {
            if (skipBuffer == null)
                skipBuffer = new byte[256];

            while (cnt > 256) {
                readFully(skipBuffer, 0, 256);
                cnt -= 256;
            }
            if (cnt > 0)
                readFully(skipBuffer, 0, cnt);
        }
    }

    static int readUnsignedByte() {
        int readByte = 0;

        try {
            readByte = resourceStream.read();
        } catch (Exception ex) {
        }

        ++streamPos;
        return readByte;
    }

    private static int readUnsignedShort() {
        return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
    }

    private static int readFully(byte[] earray, int offset, int numToRead) {
        int pos = 0;
        int count = numToRead;

        try {
            while (count > 0) {
                int c = resourceStream.read(earray, pos, count);
                count -= c;
                pos += c;
            }
        } catch (Exception ex) {
        }
        streamPos += numToRead;

        return numToRead;
    }

    private static Object loadObject(int resNum) {
        Object retVal;

        seekEntry(resNum);

        bytesRead = 0;

        if (compressed) {
            byte[] inBytes = readResource(resNum);
            ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
            retVal = readObject(bais);

        } else {
            retVal = readObject(resourceStream);

            streamPos += bytesRead;
        }
        return retVal;
    }

    static String getString(int index) {
        String retVal = "";
        if (index >= dataSets3.length)
            return retVal;
        try {
            retVal = new String(dataSets3[index], "UTF-8");
        } catch (Exception ex) {
        }
        return retVal;
    }

    // range decoder: decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        long bound = (rangeRange >> 11) * probs[index];

        int bit;
        if (rangeCode < bound) {
            rangeRange = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (0xFF &
                        rangeInput[inputPos++]);
                rangeRange <<= 8;
            }
            bit = 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probs[index] -= probs[index] >> 5;
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (0xFF &
                        rangeInput[inputPos++]);
                rangeRange <<= 8;
            }
            bit = 1;
        }

        return bit;
    }

    private static int decodeBits(int probsPos, int length) {
        int result = 1;
        for (int i = length; i > 0; --i) {
            result = (result << 1) | decodeBit(probsPos + result);
        }

        return result - (1 << length);
    }

    private static int decodeDistance(int probsPos, int posState) {
        if (decodeBit(probsPos) == 0) {
            return decodeBits(probsPos + 2 + (posState << 3), 3);
        }

        if (decodeBit(probsPos + 1) == 0) {
            return 8 + decodeBits(probsPos + 130 + (posState << 3), 3);
        }

        return 16 + decodeBits(probsPos + 258, 8);
    }

    private static int decodeReverseBits(int probsPos, int numBitLevels) {
        int m = 1;
        int symbol = 0;

        for (int i = 0; i < numBitLevels; ++i) {
            int bit = decodeBit(probsPos + m);
            m = (m << 1) + bit;
            symbol |= (bit << i);
        }

        return symbol;
    }

    private static void setGraphics(Graphics g) {
        if (g == null) {
            GameCanvas.graphics = GameCanvas.defaultGraphics;
        } else {
            GameCanvas.graphics = g;
        }

    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int color) {
        GameCanvas.graphics.setColor(color);
    }

    private static void setRgb(Graphics g, int r, int gr, int b) {
        g.setColor((r << 16) | (gr << 8) | b);
    }

    static final int getTextWidth() {
        return clipX(GameCanvas.graphics);
    }

    static final int getTextHeight() {
        return clipY(GameCanvas.graphics);
    }

    static final int getTextAscent() {
        return clipWidth(GameCanvas.graphics);
    }

    static final int getTextDescent() {
        return clipHeight(GameCanvas.graphics);
    }

    static final void fillRect(int x, int y, int w, int h) {
        setClipRect(GameCanvas.graphics, x, y, w, h);
    }
}
