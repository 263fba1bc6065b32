import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] cursorData;
    private static int[] cellSteps;
    static final int[][] colorTable;
    private static int[][] entryLists;
    static int frameCounter3;
    static boolean dirty2;
    static long startTime;
    static boolean mirrored;
    private static boolean assetsReady;
    private static int currentSubMap;
    private static Sprite[] textures;
    static boolean paused;
    static int elapsedFrames;
    private static int horizonY2;
    static int halfRoadWidth;
    static byte carSlot;
    private static byte[] tileFlags;
    static short[] tileHeights;
    static short[] tileOffsets;
    static byte[] tileShades;
    static short[][][] bgLayers;
    static short[][][] tileMap;
    private static int[] currentVerts;
    private static int[] screenVerts;
    static byte[] actionFlags;
    private static byte[][] cellLinks;
    private static boolean altControls;
    static int actionIndex;
    private static byte[] activeIds;
    private static int activeCount2;
    private static int[] ownerByLink;
    private static int[] linkColumns;
    static int[][] frameSetsB;
    private static int activeRow;
    private static int activeCol;
    static int cellMode;
    static int stageIndex;
    static byte[] frameCounts;
    static short[][] frameData;
    private static short[] scratchFrame;
    private static int[] slotLanes;
    private static int[] offsetsX;
    private static int[] depthBias;
    private static int[] itemOffsets;
    private static int[] laneOffsetX;
    static Actor player;
    static int tickCount;
    static short[][] cellAttributes;
    static short[][] cellParams;
    static short[][] cellExtras;
    public static Graphics graphics = null;

    private static void drawColumn(int columnIndex, boolean background) {
        int lane = slotLanes[columnIndex];
        int itemCount;
        int itemIndex = itemCount = background ? bgLayers[player.zone][lane].length : tileMap[player.zone][lane].length;
        int drawFlags = 0;
        if (itemCount > 0) {
            drawFlags = 1;
        }
        int cellIndex = (player.flipped ? tileHeights[player.zone] - 1 - lane : lane) + 10;

        if (!background) {
            if (cellAttributes[player.zone][cellIndex] != 0 && cellAttributes[player.zone][cellIndex] != 2048) {
                drawFlags |= 16;
                ++itemCount;
            }
            if (cellMode == 1) {
                for (int j = 0; j < activeCount2; ++j) {
                    byte id = activeIds[j];
                    byte linkIdx = cellLinks[id][0];
                    if (actionFlags[id] == 1
                            && (currentSubMap != cursorData[activeRow][1] || j != activeCol || !assetsReady || altControls)
                            || actionFlags[id] == 4
                            || ownerByLink[linkIdx] != player.zone
                            || lane != (player.flipped ? tileHeights[player.zone] - 1 - linkColumns[linkIdx] : linkColumns[linkIdx])) {
                    } else {
                        if (actionFlags[id] == 3) {
                            drawFlags |= 8;
                        } else {
                            drawFlags |= 2;
                        }
                        ++itemCount;
                    }
                }
            }
            if (isCursorAt(lane)) {
                drawFlags |= 4;
                ++itemCount;
            }
            if (isMarkerAt(lane)) {
                drawFlags |= 2;
                ++itemCount;
            }
        }
        int itemIndex1 = 0;
        for (int i = 0; i < itemCount; ++i) {
            short attr = 0;
            short param = 0;
            short word;
            if ((drawFlags & 1) != 0) {
                int x1;
                if (background) {
                    x1 = bgLayers[player.zone][lane][itemIndex1++];
                } else {
                    x1 = tileMap[player.zone][lane][itemIndex1++];
                }
                word = (short) x1;
                if (itemIndex1 >= itemIndex) {
                    drawFlags &= -2;
                }
            } else if ((drawFlags & 2) != 0) {
                int x1;
                if (player.stepIndex < frameSetsB[stageIndex].length - 1) {
                    x1 = 12291;
                } else {
                    x1 = 12288;
                    if (cellMode == 3 || cellMode == 8 || (cellMode == 2 && actionFlags[actionIndex] == 0)) {
                        x1 = 12303;
                    } else {
                        if (actionFlags[actionIndex] == 1) {
                            if (cellMode != 4) {
                                x1 = 12288;
                            }
                        }
                    }
                }
                drawFlags &= -3;
                word = (short) x1;
            } else if ((drawFlags & 4) != 0) {
                word = 12303;
                drawFlags &= -5;
            } else if ((drawFlags & 8) != 0) {
                word = 12293;
                drawFlags &= -9;
            } else {
                if ((drawFlags & 16) == 0) {
                    continue;
                }
                word = cellAttributes[player.zone][cellIndex];
                param = cellParams[player.zone][cellIndex];
                attr = cellExtras[player.zone][cellIndex];
                drawFlags &= -17;
            }
            if (word == 0) {
                continue;
            }
            if ((word & 0xF000) != 12288 && (word & 0xF000) != 8192) {
                continue;
            }
            boolean mirror = (word & 0x800) != 0;
            int shapeId = word & 2047;
            if ((word & 0xF000) == 8192 && shapeId == 0) {
                continue;
            }
            int noIndex = -1;
            boolean symmetric = (shapeId | 12288) == 12294 || (shapeId | 12288) == 12295
                    || (shapeId | 12288) == 12296 || (shapeId | 12288) == 12300;
            int shiftLeft = (tileShades[tileOffsets[player.zone] + slotLanes[columnIndex]] >> 2 & 3)
                    * ((halfRoadWidth << 1) / carSlot);
            int shiftRight = (tileShades[tileOffsets[player.zone] + slotLanes[columnIndex]] >> 4 & 3)
                    * ((halfRoadWidth << 1) / carSlot);
            int baseY0;
            int baseY1;
            if (background && (tileFlags[player.zone] & 1) == 1) {
                baseY0 = itemOffsets[columnIndex] - laneOffsetX[slotLanes[columnIndex]];
                baseY1 = itemOffsets[columnIndex + 1] - laneOffsetX[slotLanes[columnIndex] + 1];
            } else {
                baseY0 = itemOffsets[columnIndex];
                baseY1 = itemOffsets[columnIndex + 1];
            }
            int baseYSpan = baseY1 - baseY0;
            int color = 0;
            for (int part = 0; part < frameCounts[shapeId]; ++part) {
                copyShorts(frameData[shapeId], scratchFrame, part * 11, 0, 11);
                int partType = scratchFrame[0];
                if (partType == 0) {
                    color = scratchFrame[4] + (scratchFrame[3] << 8) + (scratchFrame[2] << 16);
                } else if (partType == 2) {
                    if ((scratchFrame[1] & 1024) != 0
                            && (scratchFrame[1] & 4096) == 0) {
                        int ax = scratchFrame[2];
                        int ay = scratchFrame[4];
                        int bx = scratchFrame[5];
                        int by = scratchFrame[7];
                        int cx = scratchFrame[8];
                        int cy = scratchFrame[10];
                        // back-face culling by the winding of the triangle
                        boolean culled = (player.flipped ? 1L : -1L)
                                * ((cx - ax) * (by - ay) - (bx - ax) * (cy - ay)) < 0L;
                        if (culled) {
                            continue;
                        }
                    }
                    if (player.flipped) {
                        scratchFrame[3] = (short) (2048 - scratchFrame[3]);
                        scratchFrame[6] = (short) (2048 - scratchFrame[6]);
                        scratchFrame[9] = (short) (2048 - scratchFrame[9]);
                    }
                    int x2 = (scratchFrame[1] & 8192) != 0 ? (mirror ? -param
                            : param) : (mirror ? -halfRoadWidth + shiftLeft : halfRoadWidth - shiftRight);
                    int x3 = x2;
                    int x4 = x2;

                    // positions are interpolated in 11-bit fixed point (2048 = 1.0)
                    if (mirror) {
                        x2 = x2 + (-scratchFrame[2] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[3] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[3]) >> 11)));
                        x3 = x3 + (-scratchFrame[5] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[6] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[6]) >> 11)));
                        x4 = x4 + (-scratchFrame[8] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[9] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[9]) >> 11)));

                    } else {
                        x2 = x2 + (scratchFrame[2] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[3] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[3]) >> 11)));
                        x3 = x3 + (scratchFrame[5] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[6] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[6]) >> 11)));
                        x4 = x4 + (scratchFrame[8] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[9] >> 11) + (offsetsX[columnIndex] * (2048 - scratchFrame[9]) >> 11)));
                    }
                    int x5 = (depthBias[(columnIndex + 1)] * scratchFrame[3] >> 11) + (depthBias[columnIndex]
                            * (2048 - scratchFrame[3]) >> 11);
                    int x6 = (depthBias[(columnIndex + 1)] * scratchFrame[6] >> 11) + (depthBias[columnIndex]
                            * (2048 - scratchFrame[6]) >> 11);
                    int x7 = (depthBias[(columnIndex + 1)] * scratchFrame[9] >> 11) + (depthBias[columnIndex]
                            * (2048 - scratchFrame[9]) >> 11);

                    int x8 = attr + scratchFrame[4] + baseY0 + (baseYSpan * scratchFrame[3] >> 11);
                    int x9 = attr + scratchFrame[7] + baseY0 + (baseYSpan * scratchFrame[6] >> 11);
                    int x10 = attr + scratchFrame[10] + baseY0 + (baseYSpan * scratchFrame[9] >> 11);
                    screenVerts[0] = x2;
                    screenVerts[1] = x5;
                    screenVerts[2] = x8;
                    screenVerts[3] = x3;
                    screenVerts[4] = x6;
                    screenVerts[5] = x9;
                    screenVerts[6] = x4;
                    screenVerts[7] = x7;
                    screenVerts[8] = x10;
                    currentVerts[9] = color;
                    currentVerts[10] = scratchFrame[1];
                    renderPolygon(GameCanvas.screenVerts, true);
                } else if (partType == 4) {
                    int spriteIndex = scratchFrame[8] & 255;
                    int palette = scratchFrame[8] >> 8 & 127;
                    int frameRef = scratchFrame[9];

                    int frame;
                    if (noIndex != -1) {
                        int length = textures[spriteIndex].getAnimationLength(noIndex);
                        frame = textures[spriteIndex].getAnimationFrame(noIndex, tickCount % length);
                    } else if (frameRef >> 15 == 0) {
                        frame = frameRef & 32767;
                    } else {
                        int animation = frameRef & 32767;
                        int length = textures[spriteIndex].getAnimationLength(animation);
                        frame = textures[spriteIndex].getAnimationFrame(animation, tickCount % length);
                    }
                    int direction = 1;
                    if (mirror) {
                        direction = -1;
                    }
                    if (player.flipped) {
                        direction = -direction;
                    }
                    if (player.flipped && !symmetric) {
                        scratchFrame[3] = (short) (2048 - scratchFrame[3]);
                        scratchFrame[6] = (short) (2048 - scratchFrame[6]);
                    }
                    int x2 = 0;
                    if ((scratchFrame[1] & 8192) != 0) {
                        x2 = mirror ? -param : param;
                    } else {
                        x2 = mirror ? -halfRoadWidth + shiftLeft : halfRoadWidth - shiftRight;
                    }
                    int x3 = x2;
                    if (mirror) {
                        x2 += -scratchFrame[2] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[3] / 2048) + (offsetsX[columnIndex]
                                * (2048 - scratchFrame[3]) / 2048));
                        x3 += -scratchFrame[5] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[6] / 2048) + (offsetsX[columnIndex]
                                * (2048 - scratchFrame[6]) / 2048));
                    } else {
                        x2 += scratchFrame[2] + ((offsetsX[columnIndex + 1]
                                * scratchFrame[3] / 2048) + (offsetsX[columnIndex]
                                * (2048 - scratchFrame[3]) / 2048));
                        x3 += scratchFrame[5] + ((offsetsX[(columnIndex + 1)]
                                * scratchFrame[6] / 2048) + (offsetsX[columnIndex]
                                * (2048 - scratchFrame[6]) / 2048));
                    }
                    if ((scratchFrame[1] & 1024) != 0
                            && x2 * direction >= x3 * direction) {
                        continue;
                    }
                    if ((depthBias[columnIndex] + scratchFrame[3]) << 12 < 1) {
                        continue;
                    }
                    int spriteY = attr + scratchFrame[4]
                            + (baseY1 * scratchFrame[3] / 2048 + baseY0 * (2048 - scratchFrame[3]) / 2048);

                    // perspective scale in 12-bit fixed point
                    int scale = elapsedFrames << 12;
                    scale /= depthBias[columnIndex] + scratchFrame[3];
                    int left = 160 + fromFixed(x2 * scale);
                    int right = 160 + fromFixed(x3 * scale);
                    if (left > right) {
                        int swap = left;
                        left = right;
                        right = swap;
                    }
                    int top = horizonY2 - fromFixed(spriteY * scale);
                    int height = fromFixed(scratchFrame[10] * scale);
                    int scaleX = (right - left) * 100 / textures[spriteIndex]
                            .getFrameWidth(frame);
                    int scaleY = height * 100 / textures[spriteIndex]
                            .getFrameHeight(frame);
                    // the sprite covers the whole screen
                    if (left <= 0 && top <= 0 && right >= 320 && top + height >= 240) {
                        break;
                    }
                    textures[spriteIndex].setPalette(palette);
                    if ((shapeId | 12288) == 12295) {
                        mirror = false;
                    }
                    textures[spriteIndex].drawFrame(graphics, frame, left,
                            top, mirror ? 1 : 0, scaleX, scaleY, true, true);
                }
            }
        }
    }


}
