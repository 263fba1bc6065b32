import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[]    fixedPoints;
    private static int[]    colOffsets;
    private static int[]    cellIndices;
    private static int[][]  mapPositions;
    private static int[]    markerSlots;
    private static int[]    cellSteps;
    private static int[]    dirTable;
    private static int[]    frameIds2;
    private static int[]    colors;
    private static int[]    spriteOffsets;
    static final int[][]    cursorData;
    private static String[] labels;
    private static int[][]  spriteSets;
    private static int[][]  imageTable;
    private static int[]    levelValues;
    static int              screenState;
    private static long     holdTicks;
    static int              dist;
    static boolean          needsRepaint;
    static long             startTime;
    private static boolean  assetsReady;
    private static int[]    gridValues;
    private static int      currentMap;
    private static int      currentSubMap;
    private static boolean  isPaused;
    private static int      cooldownTimer;
    private static int      blinkPhase;
    private static int[]    blinkFrames;
    private static int      blinkCycle;
    private static boolean[] activeLayers;
    static int              selection;
    static int              menuIndex;
    static boolean          hudVisible;
    static int              frameCount;
    static int              itemCol;
    private static int      baseHeight;
    static boolean          soundEnabled;
    private static int      actorCountB;
    static byte[]           altTileMap;
    static byte[]           dirsA;
    static short[]          heightTable;
    static short[][][]      tileLayers;
    static boolean          hasPendingPiece;
    private static int      objectCount;
    static int[][]          edgeTypes;
    static int              currentSide;
    private static byte[]   layerTypes;
    static byte[]           actionFlags;
    private static byte[][] cellLinks;
    private static boolean  altControls;
    private static byte[]   activeIds;
    private static int      activeCount2;
    static int[]            pieceCounts;
    private static int[]    ownerByLink;
    private static int[]    linkColumns;
    private static int[]    bonusIds;
    static int[]            trackValues;
    static int[][]          checkpoints;
    static int[][]          frameSetsB;
    private static short[]  actorCount;
    private static short[][] actorData;
    private static int      activeRow;
    private static int      activeCol;
    private static int[][]  actorSubL;
    static int              curFrame;
    static int              curSubFrame;
    static int              cellMode;
    static int              stageIndex;
    static int              boostCount;

    private static int[]  buildBuf;
    private static int    bufferSize;
    static boolean        minimapDirty;
    private static int    cursorX2;
    private static int    cursorY;

    private static Image  backgroundImage;
    private static int    imageWidth;   
    private static int    imageHeight; 
    private static int[]  pixelBuffer;  
    private static short[] nodeX;
    private static short[] nodeY;
    private static short[][] pathX;
    private static short[][] frameSprites;
    private static short[] pathSteps;
    private static byte[] nodeState;
    private static byte[] nodeVisited;
    private static byte[] nodeDone;
    private static int    offsetX, offsetY;
    private static int    lastOffsetX, lastOffsetY;    
    static Actor      player;
    static Actor[]    actorSlots;
    static Actor      bonusItem;
    static int tickCount;
    static int activeCount;
    private static int  dirtyX;
    private static int dirtyCount;
    private static int  dirtyY;
    private static int  dirtyW;
    private static int dirtyFlag;
    private static int dirtyPriority;
    private static boolean cellDrawn;
    private static int  cooldownReset;
    static short[][] cellAttributes;
    public static Graphics graphics = null;

    private static void clearFlags() {
        openResource("/7");
        try {
            for (int i = 0; i < activeLayers.length; i++)
                if (activeLayers[i])
                    loadSpriteSlot(i + 5, false);
        } catch (Exception ignored) {}
        closeResource();
    }

    static void markDirty(int i, int i2, int i3, int i4) {
        if (dirtyCount <= 0 || dirtyPriority <= i4) {
            dirtyX        = i;
            dirtyY        = i2;
            dirtyW        = i3;
            dirtyPriority = i4;
            dirtyFlag     = 1;
            dirtyCount    = i;
        }
    }

    static void resetCounters() {
        dirtyCount  = 0;
        itemCol     = 0;
        baseHeight  = 0;
    }

    private static void resetViewport() { setClip(0, 0, 320, 240); }

    private static void setClip(int x, int y, int w, int h) {
        setClipRect(graphics, x, y, w, h);
    }

    private static void loadLevelImage(int level) {
        try {
            backgroundImage = null;
            openResource("/8");
            byte[] maskData = readResource(imageTable[level][2]);
            Image maskImage = Image.createImage(maskData, 0, maskData.length);
            closeResource();

            imageWidth  = maskImage.getWidth();
            imageHeight = maskImage.getHeight();
            pixelBuffer = new int[imageWidth * imageHeight];
            maskImage.getRGB(pixelBuffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            nodeX        = new short[objectCount];
            nodeY        = new short[objectCount];
            pathX        = new short[actorCountB][];
            frameSprites = new short[actorCountB][];
            pathSteps    = new short[actorCountB];
            nodeVisited  = new byte[actorCountB];
            nodeDone     = new byte[actorCountB];
            nodeState    = new byte[actorCountB];

            // 蓝色像素标记路线起点
            for (int i = 0; i < pixelBuffer.length; i++) {
                if (pixelBuffer[i] == -16776961) {
                    traceMinimap(0, i % imageWidth, i / imageWidth);
                    break;
                }
            }

            pixelBuffer  = null;
            nodeVisited  = null;
            nodeDone     = null;

            openResource("/8");
            byte[] imageData = readResource(imageTable[level][1]);
            backgroundImage = Image.createImage(imageData, 0, imageData.length);
            closeResource();
        } catch (Exception ignored) {}
    }

    private static int computeSlotOffset(int slot, int steps) {
        int span = steps + 10 - 1;
        if (span < 0) return 0;
        int t = fromFixed(((pathSteps[slot] + 2) << 12) / (heightTable[slot] + 20) * span);
        if (t > pathSteps[slot]) t = pathSteps[slot];
        return t;
    }

    private static void drawPath(int[] path, int count, int offX, int offY) {
        if (count <= 0) return;
        graphics.setColor(4780112);

        // 计算起点/终点偏移
        int startOffset, endOffset;
        int startIdx = 1;

        if (cellMode != 8) {
            // 找到玩家所在槽位，修正路径首节点
            for (int i = 1; i < count - 1; i++) {
                if (path[i] == player.segment) {
                    startIdx = i;
                    if (i != 1) path[0] = actorSubL[stageIndex][i - 2];
                    break;
                }
            }
            startOffset = computeSlotOffset(player.segment, player.progress);
            if (player.direction != nodeState[path[startIdx]])
                startOffset = pathSteps[path[startIdx]] - startOffset;

            int curFrameOffset = computeSlotOffset(curFrame, curSubFrame);

            endOffset = pathSteps[path[count - 2]] - curFrameOffset;
        } else {
            startOffset = computeSlotOffset(ownerByLink[stageIndex], linkColumns[stageIndex]);
            if (path[0] != nodeState[path[1]])
                startOffset = pathSteps[path[1]] - startOffset;
            endOffset = computeSlotOffset(curFrame, bonusIds[stageIndex]);
        }

        if (nodeState[curFrame] == 3) {
            endOffset = pathSteps[curFrame] - endOffset;
        } else if (nodeState[curFrame] == 0) {
            endOffset = pathSteps[curFrame] - endOffset;
        }
        
        if (startOffset < 0) startOffset = 0;

        // 逐段绘制路径点
        for (int i = startIdx; i < count - 1; i++) {
            int lo = 0;
            int hi = pathSteps[path[i]];

            if (i == startIdx) {
                lo = startOffset + 0;
                if (path[0] != nodeState[path[startIdx]] && count - 2 != startIdx)
                    hi = 0;
            }
            if (i == count - 2) {
                hi -= endOffset;
                if (path[count - 1] != nodeState[path[count - 2]] && count - 2 != startIdx)
                    lo = pathSteps[path[i]];
            }
            if (lo > hi) { int tmp = lo; lo = hi; hi = tmp; }
            for (int j = lo; j < hi; j += 2)
                fillVisibleRect(offX + pathX[path[i]][j] - 1, offY + frameSprites[path[i]][j] - 1, 3, 3);

            if (hi > 0)
                fillVisibleRect(offX + pathX[path[i]][hi - 1] - 1, offY + frameSprites[path[i]][hi - 1] - 1, 3, 3);
        }
    }

    // 绘制小地图
    private static void drawMinimap(boolean forceRedraw) {
        scrollNext();

        if (forceRedraw)
            setClipRect(graphics, 3, 4, 67 + 0, 67 + 0);

        if (Actor.blinkEnabled && activeCount > 0) {
            if (screenState == 83 && (cooldownTimer -= dist) < 0) {
                minimapDirty = forceRedraw;
                blinkPhase        = ++blinkPhase % blinkCycle;
            }
        } else blinkPhase = 0;


            int offset = computeSlotOffset(player.segment, player.progress);
            if (player.direction != nodeState[player.segment])
                offset = pathSteps[player.segment] - offset + 2;
            // Check if the offset is within the valid range
            if (offset >= 0) {
    if (offset >= pathSteps[player.segment]) {
        offsetX = nodeX[currentSide];
        offsetY = nodeY[currentSide];
    } else {
        offsetX = pathX[player.segment][offset];
        offsetY = frameSprites[player.segment][offset];
    }

            if (offsetX != lastOffsetX || offsetY != lastOffsetY) {
                if (forceRedraw) {
                    lastOffsetX = offsetX;
                    lastOffsetY = offsetY;
                }
                minimapDirty = forceRedraw;
            }
        }

        if (minimapDirty && forceRedraw) {
            drawImageAligned(graphics, backgroundImage, 36 - offsetX + 0, 37 - offsetY + 0, 20);

            cellDrawn = true;
            fillRect(3, 4, 67, 67);

            if (curFrame != 255 && curFrame >= 0 && cellMode != 7 && cellMode != 16 && bufferSize > 0)
                drawPath(buildBuf, bufferSize, 36 - offsetX + 0, 37 - offsetY + 0);

            if (cellMode != 16 && cellMode != 7 && curFrame != -1 && curFrame != 255 && player.checkpoint < checkpoints[stageIndex].length) {
                int lastInputDir;
                if (pieceCounts[stageIndex] > 1) {
                    lastInputDir  = checkpoints[stageIndex].length - 1;
                    int lastGid = frameSetsB[stageIndex].length - 1;
                    drawGoalIcon(checkpoints[stageIndex][lastInputDir], frameSetsB[stageIndex][lastGid]);
                } else {
                    drawGoalIcon(checkpoints[stageIndex][player.checkpoint], frameSetsB[stageIndex][player.checkpoint]);
                }
            }

            if (cellMode == 1) {
                for (int ai = 0; ai < activeCount2; ai++) {
                    byte link = activeIds[ai];
                    byte ct0  = cellLinks[link][0];
                    if ((actionFlags[link] == 1 && !(currentMap == mapPositions[activeRow][0] && currentSubMap == mapPositions[activeRow][1]
                            && ai == activeCol && assetsReady && !altControls))
                            || actionFlags[link] == 4) continue;
                    if (actionFlags[link] == 1 || actionFlags[link] == 2) {
                        drawIconAt(ownerByLink[ct0], linkColumns[ct0], fixedPoints[actionFlags[link]], -1);
                        drawIconAt(ownerByLink[ct0], linkColumns[ct0], colOffsets[layerTypes[link]], -1);
                    }
                }
            }

            if (cellMode == 5 || cellMode == 19 || cellMode == 20 || cellMode == 6) {
                for (int bi = 0; bi < (actorCount[stageIndex] & '\uffff') / 5; bi++) {
                    int  rx   = actorData[stageIndex][bi * 5 + 1];
                    int  col2 = actorData[stageIndex][bi * 5 + 2];
                    int  val  = cellAttributes[rx][col2 + 10];
                    if (val == 0 || val == 2048) continue;
                    int tile = -1;
                    if ((cellMode == 6 || cellMode == 20) && (val == 12297 || val == 14345)) tile = 0;
                    if ((cellMode == 5 || cellMode == 19) && (val == 12300 || val == 14348)) tile = 0;
                    if (tile < 0) continue;
                    if (tile != 0) drawIconAt(rx, col2, 44, -1);
                    drawIconAt(rx, col2, tile, -1);
                }
            }

            if (hasPendingPiece && bonusItem.visible)
                drawSprite(bonusItem);

            for (int si = 0; si < boostCount; si++)
                if (actorSlots[si] != null && (actorSlots[si].state != 2 || actorSlots[si].delay <= 0))
                    drawSprite(actorSlots[si]);

            if (blinkFrames[blinkPhase] != -1) {
                setClipRect(graphics, 0, 0, 320, 240);
                Actor.sprites.drawFrame(graphics, blinkFrames[blinkPhase], 0 + 4, 0 + 5, 0);
                setClipRect(graphics, 3, 4, 67, 67);
            }

            Actor.sprites.drawFrame(graphics, centerFrame(), 33, 34, 0);
            setClipRect(graphics, 0, 0, 320, 240);

            graphics.setColor(0);
            fillRectOnScreen(3 + 0,  4 + 0,  69, 2);
            fillRectOnScreen(3, 71, 69, 2);
            fillRectOnScreen(3 + 0,  4 + 0,  2,  67);
            fillRectOnScreen(70, 4, 2,  67);
        }

        if (cooldownTimer < 0)
            cooldownTimer = cooldownReset;
    }

    private static void drawSprite(Actor actor) {
        if (actor.kind == 3) {
            int col    = 3 + actor.mapX;
            int row   = 4 + actor.mapY;
            int color;
            int back    = 0;
            // 按朝向旋转的箭头角度
            int angle  = (actor.direction + 3) % 4 << 9;
            if (angle > 1024) angle = -1024 + (angle - 1024);
            
            switch (blinkPhase % 3) {
                case 1:
                    color = 16271440;
                    break;
                case 2:
                    color = 4223224;
                    break;
                default:
                    color = 16777215;
                    break;
            }

            int fillColor = color;

            int fp1 = fromFixed(-1 * cosFixed(-angle));
            int kp1 = fromFixed(-1 * cosOf(-angle));
            int kp2 = fromFixed(-back * cosFixed(-angle) + -(back - 3) * cosOf(-angle));
            int mp1 = fromFixed(-back * cosOf(-angle) - -(back - 3) * cosFixed(-angle));
            int kp3 = fromFixed(-back * cosFixed(-angle) + (back - 3) * cosOf(-angle));
            int mp2 = fromFixed(-back * cosOf(-angle) - (back - 3) * cosFixed(-angle));
            
            graphics.setColor(fillColor);
            setGraphics(graphics);
            fillTriangleOnScreen(col + fp1, row + kp1, col + fp1 + kp2, row + kp1 + mp1, col + fp1 + kp3, row + kp1 + mp2);
            Actor.sprites.drawFrame(graphics, 1, 3 + actor.mapX, 4 + actor.mapY, 0);
        } else if (actor.kind == 2) {
            graphics.setColor(1048560);
            fillVisibleRect(3 + actor.mapX - 1, 4 + actor.mapY - 1, 2, 2);
        } else if (actor.kind == 1 && tickCount % 8 < 4) {
            if (actor == null) return;

            if (actor.visible) {
                int frame = 0;
                if (actor.highlighted) {
                    frame = 74;
                }
                Actor.sprites.drawFrame(graphics, frame, 3 + actor.mapX, 4 + actor.mapY, 0);
            }
        }
    }

    static final void updateSpritePos(Actor actor) {
        int offset = computeSlotOffset(actor.segment, actor.progress);

        if (actor.direction != nodeState[actor.segment]) {   
            offset = pathSteps[actor.segment] - offset + 2;         
        }

        short posX;
        short posY;

        if (offset >= 0 && offset <= pathSteps[actor.segment] - 1) {            
            posX = pathX[actor.segment][offset];
            posY = frameSprites[actor.segment][offset];
        } else {
            posX = nodeX[actor.node];
            posY = nodeY[actor.node];
        }

        actor.mapX   = 33 - offsetX + posX;
        actor.mapY = 33 - offsetY + posY;
    }

    private static void computeTarget(int aID, int aG) {
        if (aID < 0 || aID >= actorCountB) return;

        int offset = computeSlotOffset(aID, aG);
        if (nodeState[aID] == 3 || nodeState[aID] == 0) {
            int dir0 = -1;
            int dirs1A   = Actor.directionBetween(altTileMap[aID], aID);
            int dirs1AA   = Actor.directionBetween(dirsA[aID], aID);

            if (dirs1A == nodeState[aID]) {
                dir0 = edgeTypes[altTileMap[aID]][dirs1A];
            } else if (dirs1AA == nodeState[aID]) {
                dir0 = edgeTypes[dirsA[aID]][dirs1AA];
            }
            if (dir0 <= 128) {
                offset = pathSteps[aID] - offset;
            }
        }

        if (offset >= 0 && offset <= pathSteps[aID] - 1) {
            cursorX2 = pathX[aID][offset];
            cursorY = frameSprites[aID][offset];
        } else {
            cursorX2 = nodeX[currentSide];
            cursorY = nodeY[currentSide];
        }
    }

    private static void drawIconAt(int aID, int aG, int iconIdx, int col) {
        if (iconIdx < 0) return;
        computeTarget(aID, aG);
        int px = 36 - offsetX + 0 + cursorX2;
        int py = 37 - offsetY + 0 + cursorY;
        if (px < 10 || py < 11 || px > 63 || py > 64) return;
        Actor.sprites.drawFrame(graphics, iconIdx, px, py, 0);
    }

    private static void drawGoalIcon(int aID, int aG) {
        computeTarget(aID, aG);
        int px = 36 - offsetX + 0 + cursorX2;
        int py = 37 - offsetY + 0 + cursorY;
        if (px >= 3 && py >= 4 && px <= 70 && py <= 71) {
            Actor.sprites.drawFrame(graphics, 40, px, py, 0);
            return;
        }
        int arrowAng    = Trig.angleOf(cursorX2 - offsetX + 0, cursorY - offsetY + 0); // arrowAng is the offset angle
        arrowAng      <<= 3;
        arrowAng       -= 512;
        if (arrowAng > 1024) arrowAng = -1024 + (arrowAng - 1024);
        int dx        = -fromFixed(33 * cosFixed(arrowAng));
        int dy        = fromFixed(33 * cosOf(arrowAng));

        Actor.sprites.drawFrame(graphics, 40, dx + 36, dy + 37, 0); // Draw arrow
    }

    private static void traceMinimap(int circuit, int x, int y) {
        if (nodeDone[circuit] == 1) return;

        nodeDone[circuit] = 1;
        nodeX[circuit]    = (short) x;
        nodeY[circuit]    = (short) y;

        for (int dir = 0; dir < 4; dir++) {
            int edge = edgeTypes[circuit][dir];
            if (edge == 255) continue;
            if (edge > 128) edge = 254 - edge;

            isPaused = false;
            int startDir = dir;
            int curY = y;
            int curX = x;
            int node = edge;
            if (nodeVisited[node] == 1) continue;

            nodeVisited[node] = 1;
            nodeState[node]   = (byte) startDir;

            int dx = 0, dy = 0, prevAng = 0, prevDy = 0;
            int curX2 = curX;
            int curY2 = curY;
            int maxSteps; 
            int     startDirProbe = startDir << 1;
            short[] tmpX = new short[600];
            short[] tmpY = new short[600];
            int     bAng;
            
            for (int step = 0; step < 600; step++) {
                // 从前一个方向的前两个方向开始探测（沿线寻迹）
                bAng    = startDirProbe - 2;
                maxSteps = 5;
                if (step == 0) {
                    bAng      = startDirProbe - 1;
                    maxSteps = 3;
                }
                if (isPaused) {
                    bAng      = startDirProbe;
                    maxSteps = 1;
                    isPaused = false;
                }

                int scanAng  = bAng;
                int foundAng = -2;

                for (int j = 0; j < maxSteps; j++) {
                    if      (scanAng < 0) scanAng += 8;
                    else if (scanAng > 7) scanAng -= 8;

                    switch (scanAng) {
                        case 0: dx = -1; dy =  0; break;
                        case 1: dx = -1; dy = -1; break;
                        case 2: dx =  0; dy = -1; break;
                        case 3: dx =  1; dy = -1; break;
                        case 4: dx =  1; dy =  0; break;
                        case 5: dx =  1; dy =  1; break;
                        case 6: dx =  0; dy =  1; break;
                        case 7: dx = -1; dy =  1; break;
                    }

                    int idx = (curY2 + dy) * imageWidth + (curX2 + dx);

                    if ((pixelBuffer[idx] & 0xffff) == 0) {
                        foundAng = scanAng;
                        prevAng   = dx;
                        prevDy     = dy;
                        if (pixelBuffer[idx] == -16777216) {
                            isPaused = true;
                            break;
                        }
                    } else if ((pixelBuffer[idx] & 0xff00ff) == 0 || (pixelBuffer[idx] & 0xffff00) == 0) {
                        foundAng = -1;
                        prevAng   = dx;
                        prevDy     = dy;
                        break;
                    }
                    scanAng++;
                }
                if (foundAng == -2) {
                    new StringBuffer()
                            .append("*** Error processing minimap on circuit ").append(node)
                            .append(" at ").append(curX2 + dx).append(", ").append(curY2 + dy)
                            .append(", make sure your lines join up. ***");
                    continue;
                }

                if (foundAng == -1) {
                    // 到达节点
                    byte nextA = (startDir != 0 && startDir != 3) ? altTileMap[node] : dirsA[node];
                    pathX[node]        = new short[pathSteps[node]];
                    frameSprites[node] = new short[pathSteps[node]];
                    for (int i = 0; i < pathSteps[node]; i++) {
                        pathX[node][i]        = tmpX[i];
                        frameSprites[node][i] = tmpY[i];
                    }
                    traceMinimap(nextA, curX2 + prevAng, curY2 + prevDy);
                    break;
                }

                // 记录路径点
                startDirProbe   = foundAng;
                tmpX[step] = (short) (curX2 + prevAng);
                tmpY[step] = (short) (curY2 + prevDy);
                pathSteps[node]++;
                curX2 += prevAng;
                curY2 += prevDy;
            }
        }
    }


}
