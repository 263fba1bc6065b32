import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[] countTable;
    static final int[][] colorTable;
    private static String[] labels;
    private static int[][] imageTable;
    private static int[] dist;
    private static StringBuffer textBuffer;
    static String statusText;
    private static int minHeight;
    private static boolean inputFlag;
    private static boolean displayFlag;
    static int currentSound;
    private static boolean toggleFlag;
    static boolean stateFlag;
    private static int chosenIndex;
    private static byte attribMode;
    private static int[] itemTimers;
    static int renderFlags;
    private static int[] cursorX;
    private static int[] charWidths;
    static Sprite[] sprites;
    static boolean readyFlag;
    static int focalLength;
    private static int cameraY;
    static int viewAngle;
    static int mirrorMode;
    private static int cameraAngle;
    private static int cameraSegment;
    private static int cameraZ;
    private static int cameraX;
    private static int cameraHeight;
    private static int horizonY;
    static boolean activeFlag;
    private static int backdropIndex;
    private static int backdropScrollX;
    private static int skyHeight;
    private static int hillsScrollX;
    private static int backdropWidth;
    private static int hillsY;
    private static int skyColor;
    private static int groundColor;
    private static int fogColor;
    private static int fogNear;
    private static int fogFar;
    static int halfRoadWidth;
    private static int markerColorA;
    private static int markerColorB;
    static byte laneCount;
    private static byte[] trackFlags;
    static byte[] exitLinks;
    static byte[] entryLinks;
    static short[] trackLengths;
    static short[] trackOffsets;
    static byte[] segmentCurves;
    static byte[] segmentSlopes;
    static byte[] segmentLaneBits;
    static int transitionState;
    static boolean showScenery;
    static int backdropSet;
    static int sectionCounter;
    static int[] laneValues;
    static byte[] opponentCounts;
    static int stageIndex;
    private static int[] leftEdgeWidths;
    private static int[] rightEdgeWidths;
    private static int[][] leftColors;
    private static int[][] leftShadeColors;
    private static int[][] rightColors;
    private static int[][] rightShadeColors;
    private static byte[] wallFlags;
    static byte[][] segmentTypes;
    private static byte[][] backdropTypes;
    private static int[] columnSegment;
    private static int[] columnX;
    private static int[] columnZ;
    private static int[] columnY;
    private static int[] columnStepX;
    private static int[] columnStepZ;
    private static int[] columnStepY;
    private static int[] columnScale;
    private static int[] columnTop;
    private static int[] columnLeft;
    private static int[] columnRight;
    private static short[] groupSizes;
    private static Actor[][] actorGroups;
    private static short sortCount;
    private static Actor[] sortBuffer;
    private static int clipBottom;
    private static int wallTop;
    private static int[] floorHeights;
    private static int[] columnScreenX;
    private static int[] columnScreenY;
    private static int[] columnScreenWidth;
    private static int horizonClip;
    static Actor player;
    static Actor[] opponents;
    static Actor[] extraActors;
    static Actor bonusActor;
    private static int[][] overlayLines;
    private static int overlayShift;
    static int frameCounter;
    static boolean bonusHidden;
    static boolean mirrorLocked;
    private static boolean mirrored;
    private static int[] dropPoints;
    private static int[][] dropFrames;
    private static SoundPlayer soundPlayer;
    public static Graphics graphics = null;

    // Draws one frame of the road view: projects the road columns, paints sky, hills and
    // ground, draws the roadside walls, draws the rows and sorted actors, and adds the
    // overlay lines at higher levels.
    private static void renderFrame() {
        int nextX = 0;
        int nextZ = 0;
        int nextY = 0;
        int columnCount = 7;
        int segment;
        int playerSegment;
        if (transitionState >= 0) {
            segment = cameraSegment - 2;
            playerSegment = player.segment - 2;
            columnCount += 2;
        } else {
            segment = cameraSegment;
            playerSegment = player.segment;
        }
        int angle = cameraAngle;
        int slope;
        if (segment >= 0 && segment < trackLengths[player.trackId]) {
            if ((slope = segmentSlopes[trackOffsets[player.trackId] + segment]) < minHeight) {
                slope = minHeight;
            }
        } else {
            slope = 0;
        }
        int x = -cameraX;
        int z = -cameraZ;
        int baseY = -cameraY;
        int lift;
        if (playerSegment >= 0 && playerSegment < trackLengths[player.trackId]) {
            int playerSlope;
            if ((playerSlope = segmentSlopes[trackOffsets[player.trackId] + playerSegment]) < minHeight) {
                playerSlope = minHeight;
            }
            lift = player.heightScale * sinFixed(playerSlope);
        } else {
            lift = 0;
        }
        if (playerSegment != segment && segment >= 0 && segment < trackLengths[player.trackId]) {
            lift += sinFixed(slope) << 11;
        }
        int y = baseY - (fromFixed(lift) + cameraHeight);
        int roadWidth = halfRoadWidth << 1;
        int stepZ = 0;
        horizonClip = 240;
        int column;
        for (column = 0; column < columnCount; column++) {
            groupSizes[column] = 0;
            sortCount = 0;
            int stepX = -sinFixed(angle);
            stepZ = cosOf(slope);
            int stepY = sinFixed(slope);
            columnSegment[column] = segment;
            columnX[column] = x;
            columnZ[column] = z;
            columnY[column] = y;
            columnStepX[column] = stepX;
            columnStepZ[column] = stepZ;
            columnStepY[column] = stepY;
            int prevX = x - halfRoadWidth;
            int prevZ = z;
            int prevY = y;
            x += stepX >> 1;
            z += stepZ >> 1;
            y += stepY >> 1;
            nextX = x - halfRoadWidth;
            nextZ = z;
            nextY = y;
            columnScreenWidth[column] = 0;
            columnScale[column] = 0;
            if (nextZ >= 500) {
                // clip the near end against the z = 500 plane
                if (prevZ < 500) {
                    prevX = (nextX - prevX) * (500 - prevZ) / (nextZ - prevZ) + prevX;
                    prevY = (nextY - prevY) * (500 - prevZ) / (nextZ - prevZ) + prevY;
                    prevZ = 500;
                }
                int scale = (focalLength << 12) / prevZ;
                int screenY = horizonY - fromFixed(prevY * scale);
                int screenX = 160 + fromFixed(prevX * scale);
                int width;
                if ((width = fromFixed(roadWidth * scale)) < 20) {
                    screenX += width - 20 >> 1;
                    width = 20;
                } else if (width > 1036) {
                    int excess = width - 1036;
                    screenX += (excess >> 1) + excess * cameraX / (halfRoadWidth << 1);
                    width = 1036;
                }
                columnScreenX[column] = screenX;
                columnScreenY[column] = screenY;
                columnScreenWidth[column] = width;
                columnScale[column] = scale;
            }
            if (++segment >= 0 && segment < trackLengths[player.trackId]) {
                if (transitionState < 0) {
                    angle += segmentCurves[trackOffsets[player.trackId] + segment];
                }
                if ((slope = segmentSlopes[trackOffsets[player.trackId] + segment]) < minHeight) {
                    slope = minHeight;
                }
            } else {
                slope = 0;
            }
            if (horizonClip > columnScreenY[column]) {
                horizonClip = columnScreenY[column];
            }
        }
        columnScreenWidth[column] = 0;
        columnScale[column] = 0;
        if (nextZ >= 500 && stepZ > 0) {
            int scale = (focalLength << 12) / nextZ;
            int screenY = horizonY - fromFixed(nextY * scale);
            int screenX = 160 + fromFixed(nextX * scale);
            int width = fromFixed(roadWidth * scale);
            columnX[column] = x;
            columnZ[column] = z;
            columnY[column] = y;
            if (width < 20) {
                screenX += width - 20 >> 1;
                width = 20;
            }
            columnScreenX[column] = screenX;
            columnScreenY[column] = screenY;
            columnScreenWidth[column] = width;
            columnScale[column] = scale;
            if (horizonClip > columnScreenY[column]) {
                horizonClip = columnScreenY[column];
            }
        }
        if (mirrored = player.reversed) {
            if (Actor.isLinked(entryLinks[player.trackId], player.trackId)) {
                mirrored = !mirrored;
            } else if (Actor.isLinked(exitLinks[player.trackId], player.trackId)) {
                mirrored = !mirrored;
            }
        }
        if (sprites[backdropIndex] == null) {
            loadSprite2(imageTable[chosenIndex][9], true);
        }
        int hillsHeight = sprites[backdropIndex].getFrameY(1) + sprites[backdropIndex].getFrameHeight(1);
        int groundTop = hillsY + hillsHeight;
        resetViewport();
        if (skyHeight > 0) {
            graphics.setColor(skyColor);
            fillRectOnScreen(0, 0, 320, skyHeight);
        }
        int tileWidth = backdropWidth;
        if (backdropScrollX > 0) {
            int skyX = backdropScrollX - tileWidth;
            sprites[backdropIndex].drawFrame(graphics, 0, skyX, skyHeight, 0);
            sprites[backdropIndex].drawFrame(graphics, 0, skyX + tileWidth, skyHeight, 0);
            int hillsX = hillsScrollX - backdropWidth;
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX, hillsY, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX + backdropWidth, hillsY, 0);
        } else if (backdropScrollX < 0) {
            int skyX = backdropScrollX;
            sprites[backdropIndex].drawFrame(graphics, 0, skyX, skyHeight, 0);
            sprites[backdropIndex].drawFrame(graphics, 0, skyX + tileWidth, skyHeight, 0);
            int hillsX = hillsScrollX;
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX, hillsY, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX + backdropWidth, hillsY, 0);
        } else {
            sprites[backdropIndex].drawFrame(graphics, 0, 0, skyHeight, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, 0, hillsY, 0);
        }
        if (horizonClip > groundTop) {
            graphics.setColor(groundColor);
            fillRectOnScreen(0, groundTop, 320, horizonClip - groundTop);
        }
        int leftLane = 0;
        int rightLane = 0;
        int prevLeftLane = 0;
        int prevRightLane = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        boolean edgesStarted = false;
        boolean drawLeftEdge = false;
        boolean drawRightEdge = false;
        clipBottom = 240;
        int lowestTop = 240;
        int backdropColumn = 0;
        boolean flipSides = mirrorMode == 0 || mirrorMode == 3;
        resetViewport();
        int drawCount = 7;
        if (transitionState >= 0) {
            drawCount += 2;
        }
        wallTop = 0;
        for (int col = 0; col < drawCount; col++) {
            boolean leftWallHidden = false;
            boolean rightWallHidden = false;
            int seg;
            byte type;
            boolean offTrack;
            if ((seg = columnSegment[col]) >= 0 && seg < trackLengths[player.trackId]) {
                type = segmentTypes[player.trackId][seg];
                offTrack = false;
            } else {
                offTrack = true;
                int quadrant;
                if ((quadrant = getQuadrant()) == 1 || quadrant == 2) {
                    if (seg > 0) {
                        backdropColumn = seg - trackLengths[player.trackId];
                    } else {
                        backdropColumn = seg + 20;
                    }
                }
                if (quadrant == 0 || quadrant == 3) {
                    if (seg > 0) {
                        backdropColumn = 20 - (seg - trackLengths[player.trackId]) - 1;
                    } else {
                        backdropColumn = -seg - 1;
                    }
                }
                if (quadrant == 0 || quadrant == 2) {
                    backdropColumn += 20;
                }
                if (backdropColumn > 39) {
                    backdropColumn = 39;
                }
                if (backdropColumn < 0) {
                    backdropColumn = 0;
                }
                type = backdropTypes[backdropSet][backdropColumn];
            }
            if (columnScreenWidth[col] != 0 && columnScreenWidth[col + 1] != 0) {
                columnLeft[col] = 0;
                columnRight[col] = 320;
                int x0 = columnScreenX[col];
                int y0 = columnScreenY[col];
                int w0 = columnScreenWidth[col];
                int x1 = columnScreenX[col + 1];
                int y1 = columnScreenY[col + 1];
                int w1 = columnScreenWidth[col + 1];
                if (y0 > 240) {
                    y0 = 240;
                }
                if (columnSegment[col] >= 0 && columnSegment[col] < trackLengths[player.trackId] && (trackFlags[player.trackId] & 1) == 1) {
                    int floorY0 = columnY[col] - floorHeights[columnSegment[col]];
                    int floorY1 = columnY[col + 1] - floorHeights[columnSegment[col] + 1];
                    int depth;
                    int fog;
                    if ((depth = columnZ[col]) > fogNear) {
                        fog = (depth - fogNear << 8) / (fogFar - fogNear);
                    } else {
                        fog = 0;
                    }
                    int kind = type & 0xf;
                    int parity = flipSides ? seg & 1 : seg + 1 & 1;
                    int leftColor = blendColor(fogColor, flipSides ? rightColors[kind][parity] : leftColors[kind][parity], fog);
                    int rightColor = blendColor(fogColor, flipSides ? leftColors[kind][parity] : rightColors[kind][parity], fog);
                    int bottom = horizonY - fromFixed(floorY0 * columnScale[col]);
                    int top = horizonY - fromFixed(floorY1 * columnScale[col + 1]);
                    int middle = columnScreenX[col] + (columnScreenWidth[col] >> 1);
                    if (bottom > top) {
                        if (bottom > 240) {
                            bottom = 240;
                        }
                        if (top < 0) {
                            top = 0;
                        }
                        graphics.setColor(leftColor);
                        fillRectOnScreen(0, top, middle, bottom - top);
                        graphics.setColor(rightColor);
                        fillRectOnScreen(middle, top, 320 - middle, bottom - top);
                    }
                    if (clipBottom > top) {
                        clipBottom = top;
                    }
                } else {
                    if (!offTrack) {
                        leftLane = segmentLaneBits[trackOffsets[player.trackId] + seg] >> 2 & 3;
                        rightLane = segmentLaneBits[trackOffsets[player.trackId] + seg] >> 4 & 3;
                    }
                    int roadX0;
                    int roadX1;
                    int roadW0;
                    int roadW1;
                    if (leftLane <= 0 && rightLane <= 0) {
                        roadX0 = x0;
                        roadX1 = x1;
                        roadW0 = w0;
                        roadW1 = w1;
                    } else if (leftLane + rightLane >= laneCount) {
                        roadX0 = x0 + (w0 >> 1);
                        roadX1 = x1 + (w1 >> 1);
                        roadW0 = 0;
                        roadW1 = 0;
                    } else {
                        int laneWidth0 = w0 / laneCount;
                        int laneWidth1 = w1 / laneCount;
                        int cut0 = laneWidth0 * leftLane;
                        int cut1 = laneWidth1 * leftLane;
                        roadX0 = x0 + cut0;
                        roadW0 = w0 - (cut0 + laneWidth0 * rightLane);
                        roadX1 = x1 + cut1;
                        roadW1 = w1 - (cut1 + laneWidth1 * rightLane);
                    }
                    if (leftLane != prevLeftLane || rightLane != prevRightLane) {
                        edgesStarted = false;
                    }
                    prevLeftLane = leftLane;
                    prevRightLane = rightLane;
                    if (y0 >= 0 && y1 <= 240) {
                        int depth;
                        int fog;
                        if ((depth = columnZ[col]) > fogNear) {
                            fog = (depth - fogNear << 8) / (fogFar - fogNear);
                        } else {
                            fog = 0;
                        }
                        if (y0 < y1) {
                            lowestTop = Math.min(y0, lowestTop);
                            columnTop[col] = lowestTop;
                        } else if (y0 >= y1) {
                            int bottom = y0;
                            if (y0 >= clipBottom) {
                                bottom = clipBottom - 1;
                            } else if (bottom >= 240) {
                                bottom = 239;
                            }
                            int top = Math.max(y1, 0);
                            if (bottom >= top && columnRight[col] > 0 && (type & 0xc0) == 64) {
                                int kind = type & 0xf;
                                if ((wallFlags[kind] & 2) != 0) {
                                    if (flipSides) {
                                        rightWallHidden = true;
                                    } else {
                                        leftWallHidden = true;
                                    }
                                    if (wallTop == 0) {
                                        wallTop = y0;
                                    }
                                } else if ((wallFlags[kind] & 4) != 0) {
                                    if (flipSides) {
                                        leftWallHidden = true;
                                    } else {
                                        rightWallHidden = true;
                                    }
                                    if (wallTop == 0) {
                                        wallTop = y0;
                                    }
                                }
                                int parity = flipSides ? seg & 1 : seg + 1 & 1;
                                int leftColor = blendColor(fogColor, flipSides ? rightColors[kind][parity] : leftColors[kind][parity], fog);
                                int leftShade = blendColor(fogColor, flipSides ? rightShadeColors[kind][parity] : leftShadeColors[kind][parity], fog);
                                int rightColor = blendColor(fogColor, flipSides ? leftColors[kind][parity] : rightColors[kind][parity], fog);
                                int rightShade = blendColor(fogColor, flipSides ? leftShadeColors[kind][parity] : rightShadeColors[kind][parity], fog);
                                int leftWidth = leftEdgeWidths[kind];
                                int rightWidth = rightEdgeWidths[kind];
                                int nextScale = columnScale[col + 1];
                                if (!offTrack && transitionState < 0) {
                                    if (!edgesStarted) {
                                        int scale = columnScale[col];
                                        int leftInset = fromFixed(leftWidth * scale);
                                        int rightInset = fromFixed(rightWidth * scale);
                                        leftEdgeX = roadX0 - leftInset;
                                        drawLeftEdge = true;
                                        rightEdgeX = roadX0 + roadW0 + rightInset;
                                        drawRightEdge = true;
                                        edgesStarted = true;
                                    }
                                    int leftInset = fromFixed(leftWidth * nextScale);
                                    int rightInset = fromFixed(rightWidth * nextScale);
                                    int leftLimit = 0;
                                    if (drawLeftEdge) {
                                        int oldEdge = leftEdgeX;
                                        int newEdge;
                                        leftEdgeX = newEdge = roadX1 - leftInset;
                                        int edgeLimit = 0;
                                        int bottomEdge = oldEdge;
                                        int cutY = y0;
                                        int cornerX;
                                        int cornerY;
                                        if (newEdge > bottomEdge) {
                                            if (bottomEdge < edgeLimit) {
                                                cutY = top + (y0 - top) * (edgeLimit - newEdge) / (bottomEdge - newEdge) + 1;
                                                bottomEdge = edgeLimit;
                                            }
                                            cornerX = newEdge;
                                            cornerY = cutY;
                                        } else {
                                            if (newEdge < edgeLimit) {
                                                newEdge = edgeLimit;
                                            }
                                            cornerX = bottomEdge;
                                            cornerY = top;
                                        }
                                        int roadEdge;
                                        if ((roadEdge = Math.max(roadX0 + 2, roadX1 + 2)) > edgeLimit && !leftWallHidden) {
                                            if (cornerX > edgeLimit) {
                                                graphics.setColor(leftColor);
                                                fillRectOnScreen(edgeLimit, top, cornerX - edgeLimit, cutY - top);
                                            }
                                            graphics.setColor(leftShade);
                                            if (roadEdge > cornerX) {
                                                fillRectOnScreen(cornerX, top, roadEdge - cornerX, y0 - top);
                                                if (cutY < y0) {
                                                    fillRectOnScreen(edgeLimit, cutY, roadEdge - edgeLimit, y0 - cutY);
                                                }
                                            }
                                            if (cornerX > edgeLimit) {
                                                fillTriangleOnScreen(bottomEdge, cutY, newEdge, top, cornerX, cornerY);
                                            }
                                        }
                                        leftLimit = Math.max(roadX0, roadX1);
                                    }
                                    if (drawRightEdge) {
                                        int oldEdge = rightEdgeX;
                                        int newEdge;
                                        rightEdgeX = newEdge = roadX1 + roadW1 + rightInset;
                                        int edgeLimit = 320;
                                        int bottomEdge = oldEdge;
                                        int cutY = y0;
                                        int cornerX;
                                        int cornerY;
                                        if (newEdge < bottomEdge) {
                                            if (bottomEdge > edgeLimit) {
                                                cutY = top + (y0 - top) * (edgeLimit - newEdge) / (bottomEdge - newEdge) + 1;
                                                bottomEdge = edgeLimit;
                                            }
                                            cornerX = newEdge;
                                            cornerY = cutY;
                                        } else {
                                            if (newEdge > edgeLimit) {
                                                newEdge = edgeLimit;
                                            }
                                            cornerX = bottomEdge;
                                            cornerY = top;
                                        }
                                        int roadEdge;
                                        if ((roadEdge = Math.min(roadX0 + roadW0 - 2, roadX1 + roadW1 - 2)) < edgeLimit && !rightWallHidden) {
                                            if (cornerX < edgeLimit) {
                                                graphics.setColor(rightColor);
                                                fillRectOnScreen(cornerX, top, edgeLimit - cornerX, cutY - top);
                                            }
                                            graphics.setColor(rightShade);
                                            if (roadEdge < cornerX) {
                                                if (roadEdge < leftLimit) {
                                                    roadEdge = leftLimit;
                                                }
                                                fillRectOnScreen(roadEdge, top, cornerX - roadEdge, y0 - top);
                                                if (cutY < y0) {
                                                    fillRectOnScreen(roadEdge, cutY, edgeLimit - roadEdge, y0 - cutY);
                                                }
                                            }
                                            if (cornerX < edgeLimit) {
                                                fillTriangleOnScreen(bottomEdge, cutY, newEdge, top, cornerX, cornerY);
                                            }
                                        }
                                    }
                                } else {
                                    int middle = columnScreenX[col] + (columnScreenWidth[col] >> 1);
                                    if (!leftWallHidden && !rightWallHidden) {
                                        graphics.setColor(8551275);
                                        fillRectOnScreen(0, top, middle, y0 - top);
                                        fillRectOnScreen(middle + 0, top, 320 - (middle + 0), y0 - top);
                                    }
                                }
                            }
                        }
                    }
                    if ((type & 0x20) != 0) {
                        edgesStarted = false;
                    }
                }
            }
        }
        for (int n = 0; n < opponentCounts[stageIndex]; n++) {
            projectSprite(opponents[n]);
        }
        for (int n = 0; n < 5; n++) {
            if (extraActors[n] != null) {
                projectSprite(extraActors[n]);
            }
        }
        if (!bonusHidden) {
            projectSprite(bonusActor);
        }
        projectSprite(player);
        overlayShift = (columnX[3] - columnX[0]) / 10;
        int rowCount = 7;
        if (transitionState >= 0) {
            rowCount += 2;
        }
        int row = rowCount;
        while (--row >= 0) {
            resetViewport();
            int seg;
            if ((seg = columnSegment[row]) >= 0 && seg < trackLengths[player.trackId] && transitionState < 0) {
                if (columnScreenY[row] < columnScreenY[row + 1]) {
                    drawColumn(row, false);
                } else {
                    drawColumn(row, true);
                }
                drawTile(row, false);
                if (columnScreenY[row] < columnScreenY[row + 1]) {
                    drawColumn(row, true);
                } else {
                    drawColumn(row, false);
                }
            } else {
                if (columnSegment[row] == trackLengths[player.trackId] + 10) {
                    renderFlags |= 0x800;
                } else if (columnSegment[row] == -6) {
                    renderFlags &= ~0x800;
                    sectionCounter = 0;
                }
                int drawSegment = columnSegment[row];
                if (columnSegment[row] >= 0 && columnSegment[row] < trackLengths[player.trackId]) {
                    drawRow(drawSegment, false, true, false);
                } else {
                    if ((viewAngle > 256 && viewAngle < 1280 || viewAngle < -768 && viewAngle > -1792) && transitionState < 0 || mirrored && transitionState >= 0 && !mirrorLocked) {
                        if (columnSegment[row] >= trackLengths[player.trackId]) {
                            drawSegment = trackLengths[player.trackId] + (20 - (drawSegment - trackLengths[player.trackId]));
                        } else if (columnSegment[row] < 0) {
                            drawSegment = -20 - drawSegment - 1;
                        }
                    }
                    drawRow(drawSegment, false, showScenery, false);
                }
                drawTile(row, true);
            }
            if (row == 0) {
                soundPlayer.update(currentSound);
                if (soundPlayer.getPlayer() != null && soundPlayer.getQueuedSound() != -1 && !soundPlayer.isPlaying()) {
                    soundPlayer.play();
                }
            }
            if (row <= 12) {
                Actor[] group = actorGroups[row];
                short size = groupSizes[row];
                for (int n = 0; n < size; n++) {
                    if (sortCount <= 1 && (sortCount != 1 || sortBuffer[0].state == 0)) {
                        group[n].draw();
                    } else {
                        sortBuffer[sortCount] = group[n];
                        sortCount++;
                    }
                }
            }
        }
        // bubble sort of the queued actors by depth
        if (sortCount > 1) {
            for (int pass = 1; pass < sortCount; pass++) {
                for (int n = 0; n < sortCount - 1; n++) {
                    if (sortBuffer[n].depth > sortBuffer[n + 1].depth) {
                        Actor temp = sortBuffer[n];
                        sortBuffer[n] = sortBuffer[n + 1];
                        sortBuffer[n + 1] = temp;
                    }
                }
            }
        }
        for (int n = 0; n < sortCount; n++) {
            sortBuffer[n].draw();
        }
        resetViewport();
        if (player.level > 2) {
            resetViewport();
            intersectClip(graphics, 1, 1, 318, 238);
            for (int n = 0; n < 5; n++) {
                int dirX = sinFixed(overlayLines[n][0]) << 4;
                int dirY = cosOf(overlayLines[n][0]) << 4;
                int length = (60 + overlayLines[n][1]) / 10;
                if (overlayLines[n][0] >= 624 && overlayLines[n][0] <= 1416) {
                    graphics.setColor(markerColorA);
                } else {
                    graphics.setColor(markerColorB);
                }
                drawLine(graphics, 160 + fromFixed(dirX * 20), 130 + fromFixed(dirY * 20), 160 + overlayShift + fromFixed(dirX * length), 130 + fromFixed(dirY * length));
            }
            if (player.level > 3) {
                int frame = frameCounter >> 1 & 7;
                int[] points = dropFrames[frame];
                for (int n = 0; n < points.length; n++) {
                    int base = points[n] * 3;
                    int startX = dropPoints[base] + player.offsetX - player.tilt * 15;
                    int startY = dropPoints[base + 1] + player.offsetY;
                    int endY = 240 - dropPoints[base + 2];
                    int endX;
                    if (startY == 125) {
                        endX = startX;
                    } else {
                        // extend the line away from the vanishing point (160, 125)
                        int distX;
                        endX = 160 - fromFixed(((distX = 160 - startX) << 12) / (125 - startY) * (125 - endY));
                    }
                    graphics.setColor(15259800);
                    drawLine(graphics, startX, startY, endX, endY);
                }
            }
        }
    }
}
