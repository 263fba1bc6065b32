import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] cursorData;

    private static int[] cellSteps;
    static final int[][] colorTable;

    private static int[][] entryLists;

    static boolean mirrored;
    private static boolean assetsReady;

    private static int[] charWidths;
    private static int currentSubMap;
    static boolean paused;

    static int mirrorMode;
    static boolean blinking;

    private static int checkpointA;
    private static int checkpointB;

    static int halfRoadWidth;

    private static int cameraOffset;
    static byte carSlot;

    private static byte[] tileFlags;
    static short[] tileHeights;

    static short[] tileOffsets;
    static byte[] tileHeights2;

    static byte[] tileShades;
    static short[][][] bgLayers;

    static short[][][] tileMap;
    static int cameraRow;

    private static short[][][] decorations;
    private static int[] depthTable;

    private static int currentTime;
    private static int baseY;

    static int currentSide;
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
    static int curFrame;

    static int curSubFrame;

    static int cellMode;
    static int stageIndex;

    private static int hoverColumn;
    private static int hoverTrack;

    static byte[] frameCounts;
    static short[][] frameData;

    private static int[] leftOffsets;

    private static int[] linkTo;

    private static int[][] colorB;
    private static int[][] colorD;

    static byte[][] tileTypes2;
    private static byte[][] backdropTiles;

    private static int[] laneOffsetX;
    static Actor player;

    private static boolean drawingObjects;
    static short[][] cellAttributes;

    static short[][] cellParams;
    static short[][] cellExtras;

    private static void drawSprite(boolean require1, int idsStart, int idsCount, int laneForDepth, int curveXL, int curveXR, boolean applyBg, int tag, int pixelDepth, int depthShift, int depthInt, int angleRad, boolean drawShadow, boolean elemVertical) {
        boolean w1 = player.reversed && cameraRow >= 0 && drawShadow;
        short[] part = new short[11];
        int cosA = cosFixed(angleRad);

        int idsEnd  = depthShift + (laneForDepth << 11);
        int flags = 1;
        int elemIndex = 1;

        if (drawShadow && require1 && (tileFlags[player.track] & 1) == 1 && laneForDepth >= 0 && laneForDepth < tileHeights[player.track]) {
            depthInt -= laneOffsetX[laneForDepth];
        }
        int cell = 0;

        if (cameraRow >= 0 && drawingObjects) {
            cell = player.reversed ? (10 + tileHeights[player.track] - 1 - laneForDepth) : (10 + laneForDepth);
            if (cellAttributes[player.track][cell] != 0 && cellAttributes[player.track][cell] != 2048) {
                flags += 16;
                elemIndex++;
            }

            if (cellMode == 1) {
                for (int i = 0; i < activeCount2; i++) {
                    byte ax = activeIds[i];
                    byte cb = cellLinks[ax][0];
                    if ((actionFlags[ax] != 1 || currentSubMap == cursorData[activeRow][1] && i == activeCol && assetsReady && !altControls) && actionFlags[ax] != 4 && ownerByLink[cb] == player.track && laneForDepth == (player.reversed ? tileHeights[player.track] - 1 - linkColumns[cb] : linkColumns[cb])) {
                        if (actionFlags[ax] == 3) {
                            flags |= 8;
                        } else {
                            byte sIdx = ax;
                            flags |= 2;
                        }
                        elemIndex++;
                    }
                }
            } else {
                if (isCursorAt(laneForDepth)) {
                    flags += 4;
                    elemIndex++;
                }

                if (isMarkerAt(laneForDepth)) {
                    flags += 2;
                    elemIndex++;
                }
            }
        }

        // each set bit in flags selects one more shape to draw at this lane
        for (int s = 0; s < elemIndex; s++) {

            int colorToUse;

            if ((flags & 1) != 0) {
                colorToUse = idsStart;
                flags &= 0xFFFFFFFE;
            } else if ((flags & 4) != 0) {
                colorToUse = 12303;
                flags &= 0xFFFFFFFB;
            } else if ((flags & 2) != 0) {
                if (player.step < frameSetsB[stageIndex].length - 1) {
                    colorToUse = 12291;
                } else {
                    colorToUse = 12288;
                }

                flags &= 0xFFFFFFFD;
            } else if ((flags & 8) != 0) {
                colorToUse = 12293;
                flags &= 0xFFFFFFF7;
            } else if ((flags & 16) != 0) {
                colorToUse = cellAttributes[player.track][cell];
                flags &= 0xFFFFFFEF;

                int tmpSteps = cellParams[player.track][cell];
                depthInt += cellExtras[player.track][cell];
                if (player.reversed) {
                    tmpSteps = -tmpSteps;
                }

                pixelDepth += tmpSteps;
            } else {
                continue;
            }

            if (colorToUse == 0) {
                continue;
            }

            if ((colorToUse & 61440) != 12288 && (colorToUse & 61440) != 8192) {
                continue;
            }

            boolean mirrorY = ((colorToUse & 2048) != 0) ^ elemVertical;
            int procedural = colorToUse & 2047;
            int tex24 = 0;

            if ((colorToUse & 61440) == 8192 && procedural == 0) {
                continue;
            }

            for (int i = 0; i < frameCounts[procedural]; i++) {
                copyShorts(frameData[procedural], part, i * 11, 0, 11);
                int t0 = tag | part[1];

                if (part[0] == 0) {
                    tex24 = (part[2] << 16) + (part[3] << 8) + part[4];
                } else if (part[0] == 2) {
                    int u0 = w1 ? 2048 - (part[3]) : (part[3]);
                    int u1 = w1 ? 2048 - (part[6]) : (part[6]);
                    int u2 = w1 ? 2048 - (part[9]) : (part[9]);
                    int tx0 = part[4] + depthInt + fromFixed(cosA * u0);
                    int tx1 = part[7] + depthInt + fromFixed(cosA * u1);
                    int tx2 = part[10] + depthInt + fromFixed(cosA * u2);
                    int s0, s1, s2;
                    if ((part[1] & 8192) != 0) {
                        s0 = s1 = s2 = 0;
                    } else {
                        s0 = s1 = s2 = applyBg ^ !mirrorY ? -halfRoadWidth + curveXL : halfRoadWidth - curveXR;
                    }

                    int y0, y1, y2;
                    if (applyBg ^ !mirrorY) {
                        y0 = s0 + (-part[2] + pixelDepth);
                        y1 = s1 + (-part[5] + pixelDepth);
                        y2 = s2 + (-part[8] + pixelDepth);
                        if ((t0 & 4096) != 0) {
                            int tty = y0; y0 = y1; y1 = tty;
                            int ttx = tx0; tx0 = tx1; tx1 = ttx;
                            int ttw = u0; u0 = u1; u1 = ttw;
                            y2 = y1; u2 = u1;
                        }
                    } else {
                        y0 = s0 + (part[2] + pixelDepth);
                        y1 = s1 + (part[5] + pixelDepth);
                        y2 = s2 + (part[8] + pixelDepth);
                    }

                    int totalZ0 = idsEnd + u0;
                    int totalZ1 = idsEnd + u1;
                    int totalZ2 = idsEnd + u2;
                    if (applyBg) {
                        if (mirrorY) {
                            if ((t0 & 4096) != 0) {
                                addSegment(y0, totalZ0, tx0, y1, totalZ1, tx1, y2, totalZ2, tx2, tex24, t0 | 1);
                            } else {
                                addSegment(y2, totalZ2, tx2, y1, totalZ1, tx1, y0, totalZ0, tx0, tex24, t0 | 1);
                            }
                        } else {
                            addSegment(y0, totalZ0, tx0, y1, totalZ1, tx1, y2, totalZ2, tx2, tex24, t0 | 1);
                        }
                    } else {
                        if (mirrorY && (t0 & 4096) == 0) {
                            addSegment(totalZ2, y2, tx2, totalZ1, y1, tx1, totalZ0, y0, tx0, tex24, t0 | 1);
                        } else {
                            addSegment(totalZ0, y0, tx0, totalZ1, y1, tx1, totalZ2, y2, tx2, tex24, t0 | 1);
                        }
                    }
                } else if (part[0] == 4) {
                    int rr = part[8] & 255; int gg = (part[8] >> 8) & 127; int bb = part[9];
                    int u = w1 ? 2048 - (part[3]) : (part[3]);
                    int tx0 = part[4] + depthInt + fromFixed(cosA * u);
                    int tx1 = tx0;
                    int s0;
                    int y0, y1;
                    if ((part[1] & 8192) != 0) { s0 = 0; } else { s0 = applyBg ^ !mirrorY ? -halfRoadWidth + curveXL : halfRoadWidth - curveXR; }
                    if (applyBg ^ !mirrorY) { y0 = s0 + (-part[2] + pixelDepth); y1 = s0 + (-part[5] + pixelDepth); }
                    else { y0 = s0 + (part[2] + pixelDepth); y1 = s0 + (part[5] + pixelDepth); }
                    int tx2 = tx1 - part[10];
                    int sz0 = idsEnd + u;
                    int sz1 = sz0;
                    int t0x = t0 | 4096;
                    if (applyBg) {
                        if (mirrorY) {
                            int mirroredFlags = t0x | 16384;
                            if ((procedural | 12288) == 12295) { mirroredFlags &= ~16384; }
                            addSegment(y1, sz0, tx1, y0, sz1, tx0, y0, sz1, tx2, rr | (gg << 8) | (bb << 16), mirroredFlags);
                        } else {
                            if ((procedural | 12288) == 12295) { t0x &= ~16384; }
                            addSegment(y0, sz1, tx0, y1, sz0, tx1, y1, sz0, tx2, rr | (gg << 8) | (bb << 16), t0x);
                        }
                    } else {
                        if (mirrorY) {
                            int mirroredFlags = t0x | 16384;
                            if ((procedural | 12288) == 12295) { mirroredFlags &= ~16384; }
                            addSegment(sz0, y1, tx1, sz1, y0, tx0, sz1, y0, tx2, rr | (gg << 8) | (bb << 16), mirroredFlags);
                        } else {
                            if ((procedural | 12288) == 12295) { t0x &= ~16384; }
                            addSegment(sz1, y0, tx0, sz0, y1, tx1, sz0, y1, tx2, rr | (gg << 8) | (bb << 16), t0x);
                        }
                    }
                }
            }
        }
    }

    static void drawScene() {
        int z = 0;
        int frontEdge = player.position - 2;
        int backEdge = player.position + 7;

        for (int i = frontEdge; i < player.position; i++) {
            if (i >= 0 && i < tileHeights[player.track]) {
                z -= fromFixed(cosFixed(tileHeights2[tileOffsets[player.track] + i]) << 11);
            }
        }

        int ci2 = mirrorMode != 1 && mirrorMode != 3 ? 0 : 1;

        for (int i = frontEdge; i < backEdge; i++) {
            boolean trackAbove = i < 0;
            boolean carSurface = i >= 0 && i < tileHeights[player.track];
            boolean trackBelow = i >= tileHeights[player.track];

            int lane = i;
            int mi;
            int pix;
            if (trackAbove) {
                mi = player.reversed ? -i - 1 : i + 20;
                pix = i + 20 + tileHeights[player.track];
                lane = 0;
            } else {
                mi = player.reversed ? 20 - (i - tileHeights[player.track]) - 1 : i - tileHeights[player.track];
                pix = i;
                if (trackBelow) {
                    lane = tileHeights[player.track] - 1;
                }
            }

            int tideShade = (int)tileShades[tileOffsets[player.track] + lane];
            int lh = (tideShade >> 2) & 3;
            int rh = (tideShade >> 4) & 3;
            int leftInset = lh * ((halfRoadWidth << 1) / carSlot);
            int rightInset = rh * ((halfRoadWidth << 1) / carSlot);
            int x = -halfRoadWidth + leftInset;
            int nx = halfRoadWidth - rightInset;

            if (ci2 == 0) {
                mi += 20;
            }

            int fill = (!player.reversed && i >= 0 ? i % 2 : (i + 1) % 2) == 0 ? checkpointA : checkpointB;

            int type;
            if (carSurface) {
                type = tileTypes2[player.track][i] & 15;
            } else {
                type = backdropTiles[currentSide][mi] & 15;
            }

            int cc = !player.reversed && i >= 0 ? i + 1 & 1 : i & 1;

            int p;
            if (player.reversed) p = colorD[type][cc]; else p = colorB[type][cc];
            int c2;
            if (player.reversed) c2 = colorB[type][cc]; else c2 = colorD[type][cc];
            int t;
            if (player.reversed) t = linkTo[type]; else t = leftOffsets[type];
            int p2;
            if (player.reversed) p2 = leftOffsets[type]; else p2 = linkTo[type];

            int idsStart = -baseY - (tileHeights[player.track] << 11) + (i << 11);
            int idsEnd  = idsStart + cameraOffset;

            int z1 = 0;
            if (carSurface) {
                z1 = fromFixed(cosFixed(tileHeights2[tileOffsets[player.track] + i]) << 11);
            }

            depthTable[pix << 1] = currentTime;
            addSegment(x, idsStart, z, nx, idsEnd, z + z1, x, idsEnd, z + z1, fill, 514);
            addSegment(x, idsStart, z, nx, idsStart, z, nx, idsEnd, z + z1, fill, 514);
            addSegment(x - t, idsStart, z, x, idsEnd, z + z1, x - t, idsEnd, z + z1, p, 514);
            addSegment(x - t, idsStart, z, x, idsStart, z, x, idsEnd, z + z1, p, 514);
            addSegment(nx + p2, idsStart, z, nx + p2, idsEnd, z + z1, nx, idsEnd, z + z1, c2, 514);
            addSegment(nx + p2, idsStart, z, nx, idsEnd, z + z1, nx, idsStart, z, c2, 514);

            if (carSurface) {
                drawingObjects = true;
                for (int j = 0; j < tileMap[player.track][i].length; j++) {
                    drawSprite(false, tileMap[player.track][i][j], tileTypes2[player.track][i], i, leftInset, rightInset, true, 256, 0, -baseY - (tileHeights[player.track] << 11), z, tileHeights2[tileOffsets[player.track] + i], true, false);
                }
                drawingObjects = false;
                depthTable[(pix << 1) + 1] = currentTime;
                for (int j = 0; j < bgLayers[player.track][i].length; j++) {
                    drawSprite(true, bgLayers[player.track][i][j], tileTypes2[player.track][i], i, leftInset, rightInset, true, 256, 0, -baseY - (tileHeights[player.track] << 11), z, tileHeights2[tileOffsets[player.track] + i], true, false);
                }

                z += z1;
            } else {
                drawingObjects = true;
                for (int j = 0; j < decorations[currentSide][mi].length; j++) {
                    drawSprite(false, decorations[currentSide][mi][j], -1, i, leftInset, rightInset, true, 128, 0, -baseY - (tileHeights[player.track] << 11), z, 0, true, player.reversed);
                }
                drawingObjects = false;
                depthTable[(pix << 1) + 1] = currentTime;
            }
        }
    }

    private static boolean isCursorAt(int laneForDepth) {
        if (cellMode != 3 && cellMode != 8 && cellMode != 17 && (cellMode != 2 || actionFlags[actionIndex] != 0) || hoverTrack != player.track) {
            return false;
        }

        if (laneForDepth != (player.reversed ? tileHeights[player.track] - 1 - hoverColumn : hoverColumn)) {
            return false;
        }

        return true;
    }

    private static boolean isMarkerAt(int laneForDepth) {
        if (cellMode != 11 && cellMode != 6) {
            if (curFrame == player.track && laneForDepth == (player.reversed ? tileHeights[player.track] - 1 - curSubFrame : curSubFrame)) {
                return true;
            }
        }

        return false;
    }
}
