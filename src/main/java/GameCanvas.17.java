import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] colOffsets;
    private static int[][] cursorData;
    private static int[] itemSlots;
    private static int[] currentMenu;
    private static int[] altMenu;
    private static int[] defaultMenu;
    private static int[] hintIds;
    private static int[] cellSteps;
    static final int[][] colorTable;
    private static String[] labels;
    private static int[][] entryLists;
    private static boolean finished;
    private static boolean cheatEnabled;
    static String statusText;
    static int screenState;
    private static int introTimer;
    static boolean needsRedraw;
    private static boolean fastMode;
    static int tickCount;
    static long startTime;
    private static String pausedText;
    private static int[] selectionCounts;
    private static boolean dialogOpen;
    private static boolean menuSoundsOn;
    private static boolean menuClosing;
    private static int closeTimer;
    private static boolean[] dirtyFlags;
    private static int[] choiceIndices;
    private static int activeSlot;
    private static int currentRow;
    private static int chosenIndex;
    static int currentSlot;
    private static short lastSound;
    private static byte[][] mapData;
    private static int currentMap;
    static int cameraX;
    private static int[] bestOffsets;
    static Sprite[] sprites;
    private static int[][] branchTable;
    private static int[] bufferInts;
    private static short[] fxSprites;
    static int cursorIndex;
    private static Sprite[] uiSprites;
    static boolean paused;
    private static int blinkCounter;
    static int focalLength;
    private static int cameraAngle;
    private static int horizonY;
    static boolean blinking;
    static byte cat;
    static byte[] altTileMap;
    static short[] segmentLengths;
    static int cameraRow;
    private static int objectCount;
    static int[][] edgeTypes;
    private static int[][] pairPaths;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraOffsetZ;
    private static int lineX;
    private static int cosAngle;
    private static int baseY;
    private static int[] endingTexts;
    static byte[] actionFlags;
    private static byte[][] cellLinks;
    private static boolean altControls;
    static int actionIndex;
    private static int groupIndex;
    static int[] textIds;
    static int[] angleTable;
    private static byte[] dataBuf;
    private static int activeRow;
    private static int activeCol;
    private static int selectedValue;
    private static int lastSelectedUnit;
    static int cellMode;
    static int stageIndex;
    private static int hoverTrack;
    private static int[] slotLanes;
    private static int[] offsetsX;
    private static int[] depthBias;
    private static int[] itemOffsets;
    private static int[] slotSpeedX;
    private static int[] depthSlope;
    private static int[] slotSpeedZ;
    private static short[] actorCounts;
    private static Actor[][] actorGroups;
    private static short actorQueueSize;
    private static Actor[] actorQueue;
    static Actor player;
    private static boolean blinkActive;
    private static boolean bossDefeated;
    private static int lineHeight;
    private static int[] scoreParts;
    private static int[] currentAngles;
    private static boolean confirmFlag;
    private static int killCount;
    private static int phaseOffset;
    private static int[] activeAngles;
    private static int[] choiceStates;
    private static boolean isDoubleLane;
    private static boolean escPending;
    private static boolean pendingToggle;
    private static int softkeyAction;
    private static int[] activeChoices;
    private static int modeIndex;
    private static byte leftOption;
    private static byte rightOption;
    private static AudioPlayer menuOverlay;
    private static AudioPlayer dialog;
    public static Graphics graphics = null;
    private static int animTick;
    static byte[] blockedCells;

    static int getLeftWallSide(int cell, int dir) {
        int wall = edgeTypes[cell][dir == 0 ? 3 : dir - 1];
        if (wall != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    static int getRightWallSide(int cell, int dir) {
        int wall;
        if ((wall = edgeTypes[cell][(dir + 1) % 4]) != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    static int getWallSide(int cell, int dir) {
        int wall;
        if ((wall = edgeTypes[cell][dir]) != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    // Projects an actor to screen space and inserts it, sorted by scale, into its draw list.
    private static void projectSprite(Actor con) {
        if (!con.visible) {
            return;
        }
        int laneIndex = cameraRow >= 0 ? 2 : 0;
        int depth = 0;
        int along = 0;
        int side = 0;
        int facing = player.facing;
        if (player.segment == con.segment) {
            if (con.travelDir != player.travelDir) {
                depth = segmentLengths[con.segment] - 1 - con.segmentPos - slotLanes[laneIndex];
                along = 2048 - con.tilePos;
                side = con.lateral;
            } else {
                depth = con.segmentPos - slotLanes[laneIndex];
                along = con.tilePos;
                side = con.lateral;
            }
        } else {
            int distance;
            if ((distance = player.distanceTo(con)) < -2048 || distance > 14336) {
                return;
            }
            boolean leftSide = false;
            boolean rightSide = false;
            boolean frontSide = false;
            if (getLeftWallSide(player.cell, facing) == con.segment) {
                leftSide = true;
            } else if (getRightWallSide(player.cell, facing) == con.segment) {
                rightSide = true;
            } else {
                if (getWallSide(player.cell, facing) != con.segment) {
                    return;
                }
                frontSide = true;
            }
            if (frontSide) {
                if (con.segmentPos < 0) {
                    depth = 10 + con.segmentPos + (segmentLengths[player.segment] + 10 - slotLanes[laneIndex]);
                    along = con.tilePos;
                    side = con.lateral;
                } else {
                    depth = segmentLengths[con.segment] + 10 - con.segmentPos - 1 + (segmentLengths[player.segment] + 10 - slotLanes[laneIndex]);
                    along = 2048 - con.tilePos;
                    side = con.lateral;
                }
            } else if (leftSide || rightSide) {
                int playerSpan = segmentLengths[player.segment] + 10;
                int otherSpan = segmentLengths[con.segment] + 10;
                if (leftSide) {
                    if (con.lateral >= 0) {
                        depth = playerSpan - slotLanes[laneIndex];
                        along = con.lateral;
                    } else {
                        depth = playerSpan - 1 - slotLanes[laneIndex];
                        along = con.lateral + 2048;
                    }
                } else if (rightSide) {
                    if (con.lateral >= 0) {
                        depth = playerSpan - 1 - slotLanes[laneIndex];
                        along = 2048 - con.lateral;
                    } else {
                        depth = playerSpan - slotLanes[laneIndex];
                        along = -con.lateral;
                    }
                }
                side = (con.segmentPos - (con.segmentPos < 0 ? -10 : otherSpan) << 11) + con.tilePos;
                if (Actor.isOpposite(facing, con.facing)) {
                    side = -side;
                }
            }
        }
        Actor actor = con;
        int elevation = con.height;
        if (actor.kind != 0 && player.segmentPos >= segmentLengths[player.segment] && cameraRow < 0) {
            int row = cameraRow >= 0 ? 1 : 0;
            int lane = depth + slotLanes[row] - segmentLengths[player.segment];
            int z = -baseY + (lane << 11);
            int xConstant = 0;
            int yConstant = 0;
            int angle = cameraAngle;
            switch (player.facing) {
                case 0:
                    xConstant = cosFixed(angle - 512);
                    yConstant = cosOf(angle - 512);
                    break;
                case 1:
                    xConstant = lineX;
                    yConstant = cosAngle;
                    break;
                case 2:
                    xConstant = cosFixed(angle + 512);
                    yConstant = cosOf(angle + 512);
                    break;
                case 3:
                    xConstant = cosFixed(angle + 1024);
                    yConstant = cosOf(angle + 1024);
                    break;
                default:
                    break;
            }
            int rotAlong = along + z;
            int x = fromFixed(rotAlong * xConstant + side * yConstant) - cameraOffsetX;
            int y = fromFixed(rotAlong * yConstant - side * xConstant) - cameraOffsetY;
            int heightRel = elevation - cameraOffsetZ;
            if (y <= 0) {
                return;
            }
            int screenX = 160 + x * focalLength / y;
            int screenY = horizonY - heightRel * focalLength / y;
            int scale = (640 << 12) / y;
            actor.screenX = screenX;
            actor.screenY = screenY;
            actor.scale = scale;
            actor.screenBaseY = screenY;
        } else {
            int dist;
            if (depth >= 6 || depth < 0 || (dist = fromFixed(depthSlope[depth] * along) + depthBias[depth]) <= 0) {
                return;
            }
            int sx = fromFixed(slotSpeedX[depth] * along) + side + offsetsX[depth];
            int sy = fromFixed(slotSpeedZ[depth] * along) + itemOffsets[depth];
            int x1 = 160 + sx * focalLength / dist;
            int y1 = horizonY - sy * focalLength / dist;
            int topY;
            if (elevation == 0) {
                topY = y1;
            } else {
                topY = horizonY - (sy + elevation) * focalLength / dist;
            }
            int scale = (640 << 12) / dist;
            actor.screenX = x1;
            actor.screenY = topY;
            actor.scale = scale;
            actor.screenBaseY = y1;
        }
        if (actor.kind != 0 && actor.scale > 4608) {
            actor.scale = 4608;
        }
        if (depth >= 0 && depth < actorCounts.length && actor.kind != 0) {
            short count = actorCounts[depth];
            Actor[] conVector = actorGroups[depth];
            int pos = 0;
            if (count < conVector.length) {
                for (; pos < count && conVector[pos].scale <= actor.scale; pos++) {
                }
                for (int k = count; k > pos; k--) {
                    conVector[k] = conVector[k - 1];
                }
                conVector[pos] = actor;
                actorCounts[depth]++;
            }
        } else {
            int pos;
            for (pos = 0; pos < actorQueueSize && actorQueue[pos].scale <= actor.scale; pos++) {
            }
            for (int k = actorQueueSize; k > pos; k--) {
                actorQueue[k] = actorQueue[k - 1];
            }
            actorQueue[pos] = actor;
            actorQueueSize++;
        }
    }

    static int normalizeAngle(int angle) {
        while (angle > 1024 || angle < -1024) {
            if (angle > 1024) {
                angle -= 2048;
            } else if (angle < -1024) {
                angle += 2048;
            }
        }
        return angle;
    }

    // Paths are stored as an upper triangular table indexed by the unordered pair.
    static int[] getPairPath(int from, int to) {
        if (from == to) {
            return null;
        }
        if (from > to) {
            int i = from;
            from = to;
            to = i;
        }
        int j = from * objectCount - ((from + 1) * from >> 1) + (to - from - 1);
        return pairPaths[j];
    }

    static int sumTileHeights(int[] path) {
        int d = 0;
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                d += segmentLengths[path[i]] + 20;
            }
        }
        return d;
    }

    private static boolean animateMenuRow(int index, int font, int x, int y) {
        int step = 300;
        if (currentAngles[index] < scoreParts[index]) {
            currentAngles[index] = Math.min(scoreParts[index], currentAngles[index] + step);
        } else if (currentAngles[index] > scoreParts[index]) {
            currentAngles[index] = Math.max(scoreParts[index], currentAngles[index] - step);
        }
        drawFontString(formatMoney(currentAngles[index]), font, 305, y, 24);
        if (currentAngles[index] == scoreParts[index]) {
            return true;
        }
        return false;
    }

    private static void drawTitleScreen() {
        setClip(0, 0, 320, 240);
        graphics.setColor(0x000000);
        int timer = introTimer;
        fillRect(0, 0, 320, timer < 5 ? timer * 11 : 55);
        int panelStep;
        if ((panelStep = introTimer - 5) > 0) {
            int panelHeight = panelStep * 16;
            drawPanel(0, 55, 320, Math.min(185, panelHeight), 89, 0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        if (panelStep > 0) {
            sprites[37].draw(graphics, 4, panelStep < 5 ? 16 * (panelStep - 5) : 0, 5, 0);
        }
        int titleStep;
        if ((titleStep = introTimer - 10) >= 0) {
            uiSprites[2].setPalette(0);
            drawFontString(getText(191), 2, 77, 16, 20);
        }
        if (titleStep > 0) {
            uiSprites[0].setPalette(1);
            drawLocalizedText(actionFlags[groupIndex] == 1 ? 391 : 390, 0, 160 + (titleStep >= 5 ? 0 : lineHeight * (titleStep - 5)), 45, 3);
        }
        int nameStep;
        if ((nameStep = introTimer - 15) >= -5) {
            uiSprites[0].setPalette(1);
            drawLocalizedText(endingTexts[groupIndex], 0, 12 + (nameStep >= 0 ? 0 : lineHeight * nameStep), 55, 20);
        }
        if (introTimer == 20) {
            killCount = 0;
            phaseOffset = -3;
        }
        if (introTimer < 20) {
            return;
        }
        uiSprites[1].setPalette(0);
        if (killCount == 0) {
            String label = getText(395);
            if (phaseOffset < 0) {
                drawFontString(label, 1, 80 + phaseOffset * lineHeight, 75, 20);
                phaseOffset++;
            } else {
                drawFontString(label, 1, 80, 75, 20);
                if (animateMenuRow(1, 1, 305, 75)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount >= 0) {
            drawFontString(getText(395), 1, 80, 75, 20);
            animateMenuRow(1, 1, 305, 75);
        }
        if (killCount == 1) {
            if (phaseOffset < 0) {
                drawLocalizedText(396, 1, 80 + phaseOffset * lineHeight, 90, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(396, 1, 80, 90, 20);
                if (animateMenuRow(2, 1, 305, 90)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 1) {
            drawLocalizedText(396, 1, 80, 90, 20);
            animateMenuRow(2, 1, 305, 90);
        }
        if (killCount == 2) {
            if (phaseOffset < 0) {
                drawLocalizedText(397, 1, 80 + phaseOffset * lineHeight, 105, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(397, 1, 80, 105, 20);
                if (animateMenuRow(3, 1, 305, 105)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 2) {
            drawLocalizedText(397, 1, 80, 105, 20);
            animateMenuRow(3, 1, 305, 105);
        }
        if (killCount == 3) {
            if (phaseOffset < 0) {
                drawLocalizedText(398, 1, 80 + phaseOffset * lineHeight, 120, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(398, 1, 80, 120, 20);
                if (animateMenuRow(4, 1, 305, 120)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 3) {
            drawLocalizedText(398, 1, 80, 120, 20);
            animateMenuRow(4, 1, 305, 120);
        }
        if (killCount == 4) {
            if (phaseOffset < 0) {
                drawLocalizedText(399, 1, 80 + phaseOffset * lineHeight, 135, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(399, 1, 80, 135, 20);
                if (animateMenuRow(5, 1, 305, 135)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 4) {
            drawLocalizedText(399, 1, 80, 135, 20);
            animateMenuRow(5, 1, 305, 135);
        }
        if (killCount == 5) {
            if (phaseOffset < 0) {
                drawLocalizedText(400, 1, 80 + phaseOffset * lineHeight, 150, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(400, 1, 80, 150, 20);
                if (animateMenuRow(6, 1, 305, 150)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 5) {
            drawLocalizedText(400, 1, 80, 150, 20);
            animateMenuRow(6, 1, 305, 150);
        }
        if (killCount == 6) {
            graphics.setColor(0xFFFFFF);
            drawLine(225 - phaseOffset * lineHeight, 165, 305 - lineHeight * phaseOffset, 165);
            if (++phaseOffset == 0) {
                killCount++;
                phaseOffset = -3;
            }
        } else if (killCount > 6) {
            graphics.setColor(0xFFFFFF);
            drawLine(225, 165, 305, 165);
        }
        if (killCount == 7) {
            if (phaseOffset < 0) {
                drawLocalizedText(401, 1, 80 + phaseOffset * lineHeight, 175, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(401, 1, 80, 175, 20);
                if (animateMenuRow(7, 1, 305, 175)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 7) {
            drawLocalizedText(401, 1, 80, 175, 20);
            animateMenuRow(7, 1, 305, 175);
        }
        if (killCount == 8) {
            if (phaseOffset < 0) {
                drawLocalizedText(402, 1, 80 + phaseOffset * lineHeight, 190, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(402, 1, 80, 190, 20);
                if (animateMenuRow(8, 1, 305, 190)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 8) {
            drawLocalizedText(402, 1, 80, 190, 20);
            animateMenuRow(8, 1, 305, 190);
        }
        uiSprites[0].setPalette(1);
        if (killCount == 9) {
            if (phaseOffset < 0) {
                drawLocalizedText(394, 0, 80 + phaseOffset * lineHeight, 205, 20);
                phaseOffset++;
            } else {
                drawLocalizedText(394, 0, 80, 205, 20);
                if (animateMenuRow(9, 0, 305, 205)) {
                    killCount++;
                    phaseOffset = -3;
                }
            }
        } else if (killCount > 9) {
            drawLocalizedText(394, 0, 80, 205, 20);
            animateMenuRow(9, 0, 305, 205);
        }
        drawMessage(1, Settings.swapSoftKeys);
        if (killCount <= 9 && isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
            SoundPlayer.stop();
            SoundPlayer.play(11, 0, 1);
            introTimer = 999;
            killCount = 10;
            applyResults();
            for (int i = 0; i < 10; i++) {
                currentAngles[i] = scoreParts[i];
            }
        }
    }

    private static boolean isConfirmPressed() {
        return isKeyPressed(Settings.swapSoftKeys ? 18 : 19);
    }

    private static boolean isBackPressed() {
        return isKeyPressed(Settings.swapSoftKeys ? 19 : 18);
    }

    private static void updateStage() {
        sprites[30] = null;
        if (!bossDefeated) {
            SoundPlayer.play(12, 0, 1);
        }
        bossDefeated = false;
        if (actionFlags[actionIndex] == 1) {
            if (activeRow == cursorData.length - 1 && altControls) {
                releaseStage();
                enterState(8, 28);
                return;
            }
            if (modeIndex == 0) {
                selectedValue = cursorData[activeRow][1];
                lastSelectedUnit = activeCol;
                if (chosenIndex == cursorData[activeRow][0]) {
                    actionIndex = dataBuf[lastSelectedUnit];
                    stageIndex = cellLinks[actionIndex][0];
                    cellMode = textIds[stageIndex];
                    hoverTrack = -1;
                    confirmFlag = false;
                    setState(50);
                    return;
                }
                releaseStage();
                currentMap = chosenIndex = cursorData[activeRow][0];
                setState(37);
                return;
            }
            setState(60);
            return;
        }
        if (actionFlags[actionIndex] == 2) {
            enterSpecialAction();
            return;
        }
        releaseStage();
        enterState(8, 14);
    }

    private static void useAngles(int[] value) {
        activeAngles = value;
        isDoubleLane = false;
    }

    private static void setTempAngles(int[] items, int items2) {
        activeAngles = items;
        isDoubleLane = true;
        if (choiceStates == null || choiceStates.length < items2) {
            choiceStates = new int[items2];
        }
    }

    private static void resetCursor(int slot) {
        if (needsRedraw) {
            needsRedraw = false;
            if (!fastMode) {
                selectionCounts[slot] = 0;
            }
            dirtyFlags[slot] = true;
        }
    }

    private static void resetMenu(int flags) {
        for (int i = 0; i < 10; i++) {
            dirtyFlags[i] = false;
        }
        activeSlot = 0;
        currentRow = 0;
        dialogOpen = true;
    }

    private static void enterMenuItem(int offset) {
        int next;
        if ((next = entryLists[currentRow][offset + 3]) == -1) {
            popMenu();
            return;
        }
        int kind = entryLists[next][0];
        choiceIndices[activeSlot] = currentRow;
        setState(kind);
        activeSlot++;
        selectionCounts[activeSlot] = 0;
        currentRow = next;
        if (kind != 33 && kind != 32) {
            if (kind == 16) {
                boolean found = false;
                for (int i = 0; i < itemSlots.length; i++) {
                    if (hasBitFlag(i)) {
                        found = true;
                        break;
                    }
                }
                if (!found && leftOption == 0 && rightOption == 0 && (rightOption & 0x1F) == 31) {
                    dialog = null;
                    menuOverlay = null;
                    return;
                }
                if (leftOption == 0) {
                    menuOverlay = null;
                } else {
                    menuOverlay = new AudioPlayer();
                    menuOverlay.setSprite(sprites[37]);
                    menuOverlay.start(1, 1);
                    SoundPlayer.play(28, 0, 1);
                }
                if (rightOption == 0 && (rightOption & 0x1F) == 31) {
                    dialog = null;
                    return;
                }
                if (dialog == null) {
                    dialog = new AudioPlayer();
                }
                dialog.setSprite(sprites[37]);
                dialog.start(2, -1);
                return;
            }
            return;
        }
        blinkCounter = 0;
        blinkActive = true;
    }

    private static void popMenu() {
        if (activeSlot > 0) {
            selectionCounts[activeSlot] = 0;
            activeSlot--;
            currentRow = choiceIndices[activeSlot];
            dialogOpen = true;
            setState(entryLists[currentRow][0]);
        }
    }

    private static boolean handleMenuInput(int menuSlot, int itemCount, int keyUp1, int keyUp2, int keyDown1, int keyDown2, boolean option) {
        if (menuClosing) {
            return false;
        }
        boolean dirtyFlag = false;
        if (dialogOpen && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
            if (!escPending && menuSoundsOn && screenState != 80 && screenState != 76 && screenState != 46 && screenState != 48) {
                try {
                    if (screenState != 44 && pendingToggle) {
                        pendingToggle = false;
                        SoundPlayer.play(0, 0, 1);
                    } else if (menuSlot == 0 && activeChoices != null && screenState != 14 && activeChoices[selectionCounts[menuSlot]] == 1) {
                        SoundPlayer.play(10, 0, 1);
                    } else if (screenState != 48) {
                        SoundPlayer.play(12, 0, 1);
                    }
                } catch (Exception exception) {
                }
            }
            if (escPending) {
                escPending = false;
            }
            return true;
        }
        if (blockedCells[keyUp1] < 0 || blockedCells[keyUp2] < 0) {
            selectionCounts[menuSlot]--;
            dirtyFlags[menuSlot] = true;
            dirtyFlag = true;
        }
        if (blockedCells[keyDown1] < 0 || blockedCells[keyDown2] < 0) {
            selectionCounts[menuSlot]++;
            dirtyFlags[menuSlot] = true;
            dirtyFlag = true;
        }
        if (selectionCounts[menuSlot] < 0) {
            selectionCounts[menuSlot] = itemCount - 1;
        }
        if (selectionCounts[menuSlot] > itemCount - 1) {
            selectionCounts[menuSlot] = 0;
        }
        if (dirtyFlag && screenState != 12) {
            SoundPlayer.play(11, 0, 1);
        }
        updateFocus(menuSlot);
        return false;
    }

    private static void updateFocus(int currentMenu) {
        boolean focus;
        if (screenState == 16 && (focus = menuOverlay == null && !hasBitFlag(selectionCounts[currentMenu])) != dialogOpen) {
            dialogOpen = focus;
            dirtyFlags[currentMenu] = true;
        }
    }

    private static void startPause() {
        menuClosing = true;
        closeTimer = 0;
    }

    private static boolean isPauseDone() {
        if (menuClosing && closeTimer >= 9) {
            return true;
        }
        return false;
    }

    private static void drawMessage(int textId, boolean center) {
        if (textId == -1) {
            return;
        }
        drawDialog(labels[textId], center);
    }

    private static void drawDialog(String text, boolean arrow) {
        int x;
        int anchor;
        if (arrow) {
            x = 10;
            anchor = 36;
        } else {
            x = 310;
            anchor = 40;
        }
        setClipRect(graphics, 0, 0, 320, 240);
        sprites[36].draw(graphics, arrow ? 0 : 1, arrow ? 0 : 320, 240, 0);
        uiSprites[0].setPalette(0);
        drawFontString(text, 0, x, 233, anchor);
    }

    private static void drawBackground(boolean paused, boolean overlay) {
        if (sprites[39] != null) {
            sprites[39].draw(graphics, 0, 160, 160, 0);
            return;
        }
        graphics.setColor(0);
        fillRect(0, 0, 320, 240);
    }

    private static void drawAnimatedIcon(int x, int y, int type) {
        int count = sprites[38].frameCount(1);
        int frame = animTick % (count << 1) >> 1;
        sprites[38].drawFrame(graphics, type, frame, x, y, 0);
    }

    private static void drawHighlight(int target, int targetSlot) {
        resetCursor(1);
        if (dirtyFlags[1]) {
            dirtyFlags[1] = false;
            setClip(0, 0, 320, 240);
            drawMenuList(0, targetSlot, selectionCounts[1], false);
        }
        updateSoftkeys();
    }

    private static void updateSoftkeys() {
        softkeyAction = -1;
        if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
            softkeyAction = 6;
            return;
        }
        if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
            softkeyAction = 7;
        }
    }
}
