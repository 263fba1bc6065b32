import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] workValues;
    private static int[] workOffsets;
    private static int[] workIndices;
    static final int[][] tableData;
    private static String[] textLines;
    static boolean activeFlag;
    private static String statusText;
    private static int[] valueList;
    static int animTimer2;
    private static int NITRO_COLOR1;
    private static int NITRO_COLOR2;
    static int halfRoadWidth;
    private static int cameraOffset;
    static int carSpeed;
    static byte[] altTileMap;
    static byte[] dirsA;
    static short[] tileHeights;
    static short[] tileOffsets;
    static byte[] curveDeltas;
    static int startOffset;
    private static short[] barValues;
    static int[][] edgeTypes;
    private static short[][][] decorations;
    static boolean autoDrive;
    private static int[] depthTable;
    private static int currentTime;
    private static int baseY;
    static int currentSide;
    static int buttonMask;
    private static byte[] seamCounts;
    private static byte[][] levelTiles;
    private static byte[] altSeamCounts;
    private static byte[][] textureData;
    static int curFrame;
    static int cellMode;
    static int stageIndex;
    private static int[] buildBuf;
    private static int bufferSize;
    static boolean drawDone;
    private static int[] leftOffsets;
    private static int[] linkTo;
    private static int[][] colorB;
    private static int[][] colorD;
    private static byte[][] backdropTiles;
    static Actor player;
    static short[][] cellAttributes;

    static void renderTile(int side, boolean colH) {
        int x1 = -halfRoadWidth;
        int x2 = halfRoadWidth;
        int inset0a = 0;
        int inset0b = 0;
        int inset1a = 0;
        int inset1b = 0;
        int inset2a = 0;
        int inset2b = 0;
        int inset3a = 0;
        int inset3b = 0;
        currentSide = side;
        player.side = side;
        baseY = cameraOffset * 10;
        buttonMask = 0;
        drawDone = false;
        if (colH) {
            startOffset = 0;
            for (int j = 0; j < tileHeights[player.cell]; j++) {
                startOffset += curveDeltas[tileOffsets[player.cell] + j];
            }
        }
        // each pair of bits in the bar value narrows one end of an edge
        if (edgeTypes[side][3] != 255) {
            inset3a = (barValues[side] >> 14 & 3) * carSpeed;
            inset3b = (barValues[side] >> 12 & 3) * carSpeed;
        }
        if (edgeTypes[side][1] != 255) {
            inset1a = (barValues[side] >> 6 & 3) * carSpeed;
            inset1b = (barValues[side] >> 4 & 3) * carSpeed;
        }
        if (edgeTypes[side][0] != 255) {
            inset0a = (barValues[side] >> 2 & 3) * carSpeed;
            inset0b = (barValues[side] & 3) * carSpeed;
        }
        if (edgeTypes[side][2] != 255) {
            inset2a = (barValues[side] >> 10 & 3) * carSpeed;
            inset2b = (barValues[side] >> 8 & 3) * carSpeed;
        }

        int lef = (player.dir + 3) % 4;
        int ahead = player.dir;
        int rig = (player.dir + 1) % 4;
        boolean trip2[] = new boolean[4];
        for (int i = 0; i < 4; i++) {
            if (isEdgeOpen(side, i)) {
                trip2[i] = true;
            }
        }

        if (curFrame == -1 && cellMode != 7) {
            if (edgeTypes[side][lef] != 255 && !trip2[lef]) {
                buttonMask |= 1;
            }
            if (edgeTypes[side][ahead] != 255 && !trip2[ahead]) {
                buttonMask |= 2;
            }
            if (edgeTypes[side][rig] != 255 && !trip2[rig]) {
                buttonMask |= 4;
            }
        } else {
            byte f;
            if (player.dir != 0 && player.dir != 3) {
                f = altTileMap[player.cell];
            } else {
                f = dirsA[player.cell];
            }
            int listLeft = edgeTypes[f][lef];
            int listAhead = edgeTypes[f][ahead];
            int listRight = edgeTypes[f][rig];
            buttonMask = 0;
            if (cellMode != 3 && cellMode != 7) {
                if (listLeft != 255 && !trip2[lef]) {
                    buttonMask |= 1;
                }
                if (listAhead != 255 && !trip2[ahead]) {
                    buttonMask |= 2;
                }
                if (listRight != 255 && !trip2[rig]) {
                    buttonMask |= 4;
                }
            } else {
                // only the edge leading to the next planned cell is offered
                int tmp = findNextValue(player.cell, buildBuf, bufferSize);
                if (listLeft == tmp) {
                    buttonMask |= 1;
                }
                if (listAhead == tmp) {
                    buttonMask |= 2;
                }
                if (listRight == tmp) {
                    buttonMask |= 4;
                }
            }

            planRoute();
        }
        if (colH) {
            animTimer2 = 0;
        }
        int yI = player.speed < 0 ? -(20 + tileHeights[player.cell] << 11) : 0;
        int relDir = Actor.relativeDir(currentSide, player.cell);
        int edgeDir = (relDir + 4) % 4;
        int edgeType = edgeTypes[side][edgeDir];
        if (player.mirrored || edgeType > 128 && edgeType != 255) {
            yI = -yI;
        }
        int g2i = autoDrive ? yI : 0;
        int bX = autoDrive ? 0 : yI;

        for (int i = 0; i < 40; i++) {
            boolean duo = i < 20;
            depthTable[i + tileHeights[player.cell] << 1] = currentTime;

            int color = (player.mirrored ? (i + 1) % 2 : i % 2) == 0 ? NITRO_COLOR1 : NITRO_COLOR2;
            int mod = backdropTiles[currentSide][i] & 0xf;
            int mod2 = player.mirrored ? i & 1 : i + 1 & 1;

            int c2 = colorB[mod][mod2];
            int c3 = colorD[mod][mod2];
            int leftxof = leftOffsets[mod];
            int rightxof = linkTo[mod];

            if (duo) {
                int insetL;
                int insetR;
                if (i < 8) {
                    insetL = inset3a;
                    insetR = inset3b;
                } else {
                    insetL = inset1a;
                    insetR = inset1b;
                }
                x1 = -halfRoadWidth + insetL;
                x2 = halfRoadWidth - insetR;
                int tile = i;
                int y = -baseY + tile * cameraOffset + g2i;
                int z2 = y + cameraOffset;
                if ((edgeTypes[currentSide][3] != 255 || tile >= 9) && (edgeTypes[currentSide][1] != 255 || tile <= 10)) {
                    addSegment(x1 + bX, y, 0, x2 + bX, z2, 0, x1 + bX, z2, 0, color, 514);
                    addSegment(x1 + bX, y, 0, x2 + bX, y, 0, x2 + bX, z2, 0, color, 513);

                    if (tile != 9 && tile != 10) {
                        addSegment(x1 - leftxof + bX, y, 0, x1 + bX, z2, 0, x1 - leftxof + bX, z2, 0, c2, 514);
                        addSegment(x1 - leftxof + bX, y, 0, x1 + bX, y, 0, x1 + bX, z2, 0, c2, 514);
                        addSegment(x2 + rightxof + bX, y, 0, x2 + rightxof + bX, z2, 0, x2 + bX, z2, 0, c3, 514);
                        addSegment(x2 + rightxof + bX, y, 0, x2 + bX, z2, 0, x2 + bX, y, 0, c3, 514);
                    } else {
                        if (edgeTypes[currentSide][0] == 255) {
                            int yE = y - (edgeTypes[currentSide][3] == 255 && tile == 9 ? leftxof : 0);
                            int zE = z2 + (edgeTypes[currentSide][1] == 255 && tile == 10 ? leftxof : 0);
                            addSegment(x1 - leftxof + bX, yE, 0, x1 + bX, zE, 0, x1 - leftxof + bX, zE, 0, c2, 514);
                            addSegment(x1 - leftxof + bX, yE, 0, x1 + bX, yE, 0, x1 + bX, zE, 0, c2, 514);
                        }
                        if (edgeTypes[currentSide][2] == 255) {
                            int yE = y - (edgeTypes[currentSide][3] == 255 && tile == 9 ? rightxof : 0);
                            int zE = z2 + (edgeTypes[currentSide][1] == 255 && tile == 10 ? rightxof : 0);
                            addSegment(x2 + rightxof + bX, yE, 0, x2 + rightxof + bX, zE, 0, x2 + bX, zE, 0, c3, 514);
                            addSegment(x2 + rightxof + bX, yE, 0, x2 + bX, zE, 0, x2 + bX, yE, 0, c3, 514);
                        }
                    }

                    for (int j = 0; j < decorations[currentSide][i].length; j++) {
                        drawSprite(false, decorations[currentSide][i][j], -1, tile, insetL, insetR, duo, 128, bX, -baseY + g2i, 0, 0, false, false);
                    }
                }
                if (tile == 10) {
                    int cId = cellMode != 1 && isEdgeOpen(currentSide, 2) ? 1 : 0;
                    if (isEdgeOpen(currentSide, 1)) {
                        drawSprite(false, 0x3800 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, g2i, -baseY + bX, 0, 0,
                                false, false);
                    }
                    if (isEdgeOpen(currentSide, 3)) {
                        drawSprite(false, 0x3000 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, g2i, -baseY + bX, 0, 0,
                                false, false);
                    }
                }

                if (i < 10) {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][3]) != 255) {
                        int subi = i + tileHeights[neighbour] + 10;
                        if (cellAttributes[neighbour][subi] != 0 && cellAttributes[neighbour][subi] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][subi], -1, tile, insetL, insetR, duo, -2147483392, 0, -baseY + yI, 0, 0, false,
                                    false);
                        }
                    }
                } else {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][1]) != 255) {
                        int subi = i - 10;
                        if (cellAttributes[neighbour][subi] != 0 && cellAttributes[neighbour][subi] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][subi], -1, tile, insetL, insetR, duo, -2147483392, 0, -baseY + yI, 0, 0, false,
                                    false);
                        }
                    }
                }
                depthTable[(i + tileHeights[player.cell] << 1) + 1] = currentTime;

            } else {
                int tile = i - 20;
                int insetL;
                int insetR;
                if (tile < 8) {
                    insetL = inset0a;
                    insetR = inset0b;
                } else {
                    insetL = inset2a;
                    insetR = inset2b;
                }
                int x3 = halfRoadWidth - insetL;
                int x4 = -halfRoadWidth + insetR;
                int segStart;
                int segEnd;
                // the two tiles next to the crossing stretch to meet the edges of the other road
                if (tile == 8) {
                    segStart = -baseY + tile * cameraOffset + bX;
                    segEnd = segStart + cameraOffset + (cameraOffset + x1);
                } else if (tile == 11) {
                    segStart = -baseY + tile * cameraOffset - (cameraOffset - x2) + bX;
                    segEnd = segStart + cameraOffset + (cameraOffset - x2);
                } else {
                    segStart = -baseY + tile * cameraOffset + bX;
                    segEnd = segStart + cameraOffset;
                }
                if ((edgeTypes[currentSide][0] != 255 || tile >= 9) && (edgeTypes[currentSide][2] != 255 || tile <= 10)) {
                    addSegment(segStart, x3 + g2i, 0, segStart, x4 + g2i, 0, segEnd, x4 + g2i, 0, color, 514);
                    addSegment(segStart, x3 + g2i, 0, segEnd, x4 + g2i, 0, segEnd, x3 + g2i, 0, color, 514);
                    if (tile != 9 && tile != 10) {
                        addSegment(segStart, x3 + leftxof + g2i, 0, segStart, x3 + g2i, 0, segEnd, x3 + g2i, 0, c2, 514);
                        addSegment(segStart, x3 + leftxof + g2i, 0, segEnd, x3 + g2i, 0, segEnd, x3 + leftxof + g2i, 0, c2, 514);
                        addSegment(segStart, x4 - rightxof + g2i, 0, segEnd, x4 + g2i, 0, segStart, x4 + g2i, 0, c3, 514);
                        addSegment(segStart, x4 - rightxof + g2i, 0, segEnd, x4 - rightxof + g2i, 0, segEnd, x4 + g2i, 0, c3, 514);
                    } else {
                        if (edgeTypes[currentSide][1] == 255) {
                            addSegment(segStart, x3 + leftxof + g2i, 0, segStart, x3 + g2i, 0, segEnd, x3 + g2i, 0, c2, 514);
                            addSegment(segStart, x3 + leftxof + g2i, 0, segEnd, x3 + g2i, 0, segEnd, x3 + leftxof + g2i, 0, c2, 514);
                        }
                        if (edgeTypes[currentSide][3] == 255) {
                            addSegment(segStart, x4 - rightxof + g2i, 0, segEnd, x4 + g2i, 0, segStart, x4 + g2i, 0, c3, 514);
                            addSegment(segStart, x4 - rightxof + g2i, 0, segEnd, x4 - rightxof + g2i, 0, segEnd, x4 + g2i, 0, c3, 514);
                        }
                    }

                    for (int j = 0; j < decorations[currentSide][i].length; j++) {
                        drawSprite(false, decorations[currentSide][i][j], -1, tile, insetL, insetR, duo, 128, g2i, -baseY + bX, 0, 0, false, false);
                    }
                }
                if (tile == 10) {
                    int cId = cellMode != 1 && isEdgeOpen(currentSide, 1) ? 1 : 0;
                    if (isEdgeOpen(currentSide, 0)) {
                        drawSprite(false, 0x3800 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, 0, -baseY + yI, 0, 0,
                                false, false);
                    }
                    if (isEdgeOpen(currentSide, 2)) {
                        drawSprite(false, 0x3000 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, 0, -baseY + yI, 0, 0,
                                false, false);
                    }
                }
                if (i < 30) {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][0]) != 255) {
                        int item = i - 10 + tileHeights[neighbour];
                        if (cellAttributes[neighbour][item] != 0 && cellAttributes[neighbour][item] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][item], -1, tile, insetL, insetR, duo, -2147483392, g2i, -baseY + bX, 0, 0, false,
                                    false);
                        }
                    }
                } else {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][2]) != 255) {
                        int item = i - 10 - 20;
                        if (cellAttributes[neighbour][item] != 0 && cellAttributes[neighbour][item] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][item], -1, tile, insetL, insetR, duo, -2147483392, g2i, -baseY + bX, 0, 0, false,
                                    false);
                        }
                    }
                }
                depthTable[(i + tileHeights[player.cell] << 1) + 1] = currentTime;
            }
        }
    }

    static boolean isEdgeOpen(int tileId, int dir) {
        if (edgeTypes[tileId][dir] == 255) {
            return true;
        } else {
            int item = -1;
            for (int j = 0; j < seamCounts[stageIndex]; j += 3) {
                if (levelTiles[stageIndex][j] == tileId) {
                    item = j;
                }
            }
            if (item != -1 && (levelTiles[stageIndex][item + 1] == dir || levelTiles[stageIndex][item + 2] == dir)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasAltEdge(int tileId, int dir) {
        if (isEdgeOpen(tileId, dir)) {
            return true;
        } else {
            int item = -1;
            for (int j = 0; j < altSeamCounts[stageIndex]; j += 3) {
                if (textureData[stageIndex][j] == tileId) {
                    item = j;
                }
            }
            if (item != -1 && (textureData[stageIndex][item + 1] == dir || textureData[stageIndex][item + 2] == dir)) {
                return true;
            }
        }
        return false;
    }
}
