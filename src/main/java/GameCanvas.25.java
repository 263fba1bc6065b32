import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] nodeBaseFrames;
    private static int[] nodeIconFrames;
    private static int[][] questTargets;
    private static int[] auxValues;
    private static int[] auxIndices;
    private static int[] auxOffsets;
    private static int[] auxWidths;
    private static int[] auxHeights;
    static final int[][] itemTable;
    private static String[] textLines;
    private static int[][] layoutTable;
    private static int[][] regionData;
    private static StringBuffer textBuffer;
    static String currentString;
    static int gameState;
    private static long lastTick;
    static int counter;
    static boolean active;
    static long startTime;
    private static boolean questActive;
    private static int playerRegion;
    private static int previousRegion;
    private static short levelId;
    private static boolean metricUnits;
    private static boolean optionFlag;
    private static byte subMode;
    private static int viewRegion;
    private static int viewNode;
    private static int selectedMarker;
    static Sprite[] sprites;
    private static int[][] nodeLinks;
    private static short[] shortData;
    private static Sprite[] fonts;
    static boolean redraw;
    private static short[] nodeValues;
    static int menuIndex;
    static int count;
    static boolean paused;
    static short[] stageData;
    static short[][][] levelData;
    static boolean loaded;
    static boolean ready;
    private static short[] upgradeData;
    private static int[] nodeTargetIds;
    private static int[][] nodeGrid;
    private static byte[] nodeIcons;
    static byte[] nodeTypes;
    private static byte[][] nodeRewards;
    private static byte[][] nodeRoutes;
    private static boolean menuOpen;
    private static boolean questMarkerHidden;
    static int selectedNode;
    private static int[][] nodeInfoTexts;
    static int[] routeValues;
    private static byte[] visibleNodes;
    private static int visibleNodeCount;
    static int[] routeLengths;
    private static int[] routeStartPath;
    private static int[] routeStartPoint;
    private static int[] routeExtra;
    static int[][] routePaths;
    static int[][] routePoints;
    private static short[] routeEntryCounts;
    private static short[][] routeEntries;
    private static byte[] questNodes;
    private static int questStage;
    private static int questNode;
    private static int savedNode;
    private static int chosenMarker;
    static int routeStatus;
    static int mapMode;
    static int selectedRoute;
    static int unitCount;
    private static int[] mapTrail;
    private static int mapTrailLength;
    private static int routeCursor;
    private static int targetX;
    private static int targetY;
    private static Image mapImage;
    private static short[][] pathPointsX;
    private static short[][] pathPointsY;
    private static short[] pathPointCounts;
    private static byte[] pathDirections;
    private static int playerX;
    private static int playerY;
    static Unit playerUnit;
    static Unit[] units;
    private static int targetRegion;
    private static boolean mapConfirmed;
    private static boolean routeStarted;
    private static Unit[] vehicles;
    private static int vehicleIndex;
    private static int[] nodeAnimFrames;
    private static int cursorX;
    private static int cursorY;
    private static boolean snapCursor;
    private static int lastSelected;
    private static int tickerX;
    private static int specialReward;
    private static int rewardLevel;
    private static int specialRewardShown;
    private static byte lockedRegions;
    static byte[] upgradeLevels;
    private static int[] statLabels;
    private static int maxPower;
    private static int maxHandling;
    static short[][] mapCells;
    private static boolean allUnlocked;
    private static int[] rewardItems;
    private static int rewardIndex;
    public static Graphics graphics = null;
    private static int frameCounter;

    private static void renderMap() {
        loadImage();
        int markerX = cursorX;
        int markerY = cursorY;
        drawBackground(false, false);
        int mapTop = sprites[38].frameHeight(0);
        int titleY = mapTop >> 1;
        fonts[0].setPalette(0);
        drawLocalizedText(regionData[viewRegion][6], 0, 15, titleY, 6);
        int width = mapImage.getWidth();
        int height = mapImage.getHeight();
        int mapX = 320 - width >> 1;
        int mapY = mapTop - 2;
        drawImageAligned(graphics, mapImage, mapX, mapY, 20);
        if (mapMode == 1) {
            // node list mode: draw every visible node and find the one under the cursor
            selectedMarker = -1;
            int markerW = Unit.markerSprite.frameSize(44);
            int markerH = Unit.markerSprite.frameSize(44);
            int hitW = markerW - (markerW >> 2);
            int hitH = markerH - (markerH >> 2);
            int snapX = mapX + (width >> 1);
            int snapY = mapY + (height >> 1);
            for (int entry = 0; entry < visibleNodeCount; entry++) {
                byte node = visibleNodes[entry];
                byte route = nodeRoutes[node][0];
                if ((nodeTypes[node] != 1 || viewRegion == questTargets[questStage][0] && viewNode == questTargets[questStage][1] && entry == questNode && questActive && !questMarkerHidden) && nodeTypes[node] != 4) {
                    int iconFrame = nodeIconFrames[nodeIcons[node]];
                    if (nodeTypes[node] == 1) {
                        iconFrame = 72;
                    }
                    int baseFrame = nodeBaseFrames[nodeTypes[node]];
                    int animFrame = nodeAnimFrames[nodeTypes[node]];
                    boolean animate = nodeTypes[node] != 3;
                    computeTarget(routeStartPath[route], routeStartPoint[route]);
                    int x = targetX + mapX;
                    int y = targetY + mapY;
                    if (x - (markerW >> 1) - 3 < mapX) {
                        x = mapX + (markerW >> 1) + 3;
                    } else if (x + (markerW >> 1) + 3 > mapX + width) {
                        x = mapX + width - (markerW >> 1) - 3;
                    }
                    if (y - (markerH >> 1) < mapY) {
                        y = mapY + (markerH >> 1);
                    } else if (y + (markerH >> 1) > mapY + height) {
                        y = mapY + height - (markerH >> 1);
                    }
                    boolean snapped = false;
                    if (snapCursor) {
                        if (nodeTypes[node] == 3) {
                            if (questActive && (targetRegion = regionOf(nodeTargetIds[node])) == questTargets[questStage][0]) {
                                snapX = x;
                                snapY = y;
                                snapCursor = false;
                                snapped = true;
                            }
                        } else if (nodeTypes[node] == 1) {
                            snapX = x;
                            snapY = y;
                            snapCursor = false;
                            snapped = true;
                        }
                    }
                    if (snapped || cursorX - x < hitW && cursorX - x > -hitW && cursorY - y < hitH && cursorY - y > -hitH && selectedMarker == -1) {
                        if (snapped) {
                            cursorX = x;
                            cursorY = y;
                        }
                        selectedMarker = entry;
                        markerX = x;
                        markerY = y;
                        if (frameCounter % 4 < 2) {
                            Unit.markerSprite.drawFrame(graphics, 46, x, y, 0);
                        }
                        animate = false;
                    }
                    if (nodeTypes[node] == 3) {
                        if (isRegionLocked(targetRegion = regionOf(nodeTargetIds[node]))) {
                            iconFrame = 53;
                        } else if (questActive && targetRegion == questTargets[questStage][0]) {
                            baseFrame = 52;
                        }
                    }
                    if (animate) {
                        int frames = Unit.markerSprite.frameCount(animFrame);
                        int frame = frameCounter % frames;
                        Unit.markerSprite.drawAnimFrame(graphics, animFrame, frame, x, y, 0);
                    } else {
                        Unit.markerSprite.drawFrame(graphics, baseFrame, x, y, 0);
                        Unit.markerSprite.drawFrame(graphics, iconFrame, x, y, 0);
                    }
                    if (isNodeCleared(viewRegion, node) && nodeTypes[node] == 2) {
                        Unit.markerSprite.drawFrame(graphics, 56, x, y, 0);
                    }
                }
            }
            if (snapCursor) {
                snapCursor = false;
                selectedMarker = 0;
                markerX = snapX;
                markerY = snapY;
                cursorX = markerX;
                cursorY = markerY;
            }
        } else {
            if (routeStatus != 255 && routeStatus >= 0 && mapTrailLength > 0 && mapMode != 7 && mapMode != 16) {
                DrawWorldMap(mapTrail, mapTrailLength, mapX, mapY);
            }
            if (mapMode == 5 || mapMode == 19 || mapMode == 6 || mapMode == 20) {
                for (int entry = 0; entry < (routeEntryCounts[selectedRoute] & 0xffff) / 5; entry++) {
                    short cellX = routeEntries[selectedRoute][entry * 5 + 1];
                    short cellY = routeEntries[selectedRoute][entry * 5 + 2];
                    short cell;
                    if ((cell = mapCells[cellX][cellY + 10]) != 0 && cell != 2048) {
                        int frameId = -1;
                        if ((mapMode == 6 || mapMode == 20) && (cell == 12297 || cell == 14345)) {
                            frameId = 0;
                        }
                        if ((mapMode == 5 || mapMode == 19) && (cell == 12300 || cell == 14348)) {
                            frameId = 0;
                        }
                        if (frameId >= 0) {
                            computeTarget(cellX, cellY);
                            if (frameId != 0) {
                                Unit.markerSprite.drawFrame(graphics, 44, targetX + mapX, targetY + mapY, 0);
                            }
                            Unit.markerSprite.drawFrame(graphics, frameId, targetX + mapX, targetY + mapY, 0);
                        }
                    }
                }
            }
            for (int index = 0; index < unitCount; index++) {
                if (units[index] != null && units[index].visible && (units[index].state != 2 || units[index].timer <= 0)) {
                    Unit.markerSprite.drawFrame(graphics, 0, units[index].x + mapX - (33 - playerX), units[index].y + mapY - (33 - playerY), 0);
                }
            }
            if (mapMode != 16 && mapMode != 7 && routeStatus != -1 && routeStatus != 255 && routeStatus >= 0) {
                int step = playerUnit.pathIndex;
                if (routeLengths[selectedRoute] > 1) {
                    step = routePaths[selectedRoute].length - 1;
                }
                int point = computeSlotOffset(routePaths[selectedRoute][step], routePoints[selectedRoute][step]);
                // these directions walk the path backwards
                if (pathDirections[routePaths[selectedRoute][step]] == 3 || pathDirections[routePaths[selectedRoute][step]] == 0) {
                    point = pathPointCounts[routePaths[selectedRoute][step]] - point - 1;
                }
                targetX = pathPointsX[routePaths[selectedRoute][step]][point];
                targetY = pathPointsY[routePaths[selectedRoute][step]][point];
                Unit.markerSprite.drawFrame(graphics, 40, targetX + mapX, targetY + mapY, 0);
            }
        }
        if (viewRegion == playerRegion && playerUnit != null) {
            Unit.markerSprite.drawFrame(graphics, playerMarkerFrame(), playerX + mapX, playerY + mapY, 0);
        }
        if (mapMode == 1) {
            int frames = Unit.markerSprite.frameCount(0);
            int frame = frameCounter % frames;
            Unit.markerSprite.drawAnimFrame(graphics, 0, frame, markerX, markerY, 0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        drawRoundPanel(0, 157, 320, 60, 220, 2236962, true);
        setClip(1, 0, 319, 240);
        int tickerWidth;
        if (selectedMarker < 0 && mapMode == 1) {
            if (questActive) {
                if (viewRegion == questTargets[questStage][0]) {
                    byte questTarget = questNodes[questNode];
                    drawLocalizedText(183, 1, 160, 172, 3);
                    drawScrollPanel(nodeTargetIds[questTarget], 0, 160, 192, 3, null);
                } else {
                    drawLocalizedText(182, 1, 160, 172, 3);
                    drawLocalizedText(126 + questTargets[questStage][0], 0, 160, 192, 3);
                }
            }
            // scrolling legend of the node icons
            int x = tickerX;
            Unit.markerSprite.drawFrame(graphics, 62, x, 212, 0);
            drawLocalizedText(185, 1, x + 10 + 6, 212, 6);
            if (questActive) {
                x += Sprite.textWidth() + 30;
                Unit.markerSprite.drawFrame(graphics, 67, x, 212, 0);
                Unit.markerSprite.drawFrame(graphics, 72, x, 212, 0);
                drawLocalizedText(186, 1, x + 10, 212, 6);
            }
            x += Sprite.textWidth() + 30;
            Unit.markerSprite.drawFrame(graphics, 53, x, 212, 0);
            drawLocalizedText(165, 1, x + 10, 212, 6);
            x += Sprite.textWidth() + 30;
            Unit.markerSprite.drawFrame(graphics, 56, x, 209, 0);
            x += 15;
            drawLocalizedText(73, 1, x, 212, 6);
            tickerWidth = x + Sprite.textWidth() - tickerX;
        } else {
            int node;
            if (mapMode == 1) {
                node = visibleNodes[selectedMarker];
            } else {
                node = selectedNode;
            }
            if (nodeIcons[node] == 1) {
                return;
            }
            int baseFrame = nodeBaseFrames[nodeTypes[node]];
            int iconFrame = nodeIconFrames[nodeIcons[node]];
            targetRegion = regionOf(nodeTargetIds[node]);
            boolean hideName = false;
            if (baseFrame == 51) {
                if (questActive && targetRegion == questTargets[questStage][0]) {
                    baseFrame = 52;
                } else if (isRegionLocked(targetRegion)) {
                    iconFrame = 53;
                    hideName = true;
                }
            }
            Unit.markerSprite.drawFrame(graphics, baseFrame, 15, 172, 0);
            Unit.markerSprite.drawFrame(graphics, iconFrame, 15, 172, 0);
            fonts[1].setPalette(0);
            fonts[0].setPalette(0);
            drawScrollPanel(hideName ? 131 : nodeTargetIds[node], 0, 29, 173, 6, new int[]{29, 0, 291, 240});
            if (nodeTypes[node] != 4) {
                if (nodeTypes[node] == 1) {
                    drawLocalizedText(74, 1, 29, 192, 6);
                    int[] infoTexts = nodeInfoTexts[node + 1];
                    if (mapMode != 1) {
                        infoTexts = nodeInfoTexts[selectedRoute];
                    }
                    if (infoTexts.length == 1) {
                        drawLocalizedText(infoTexts[0], 1, tickerX, 204, 20);
                    }
                } else if (nodeTypes[node] == 2) {
                    if (isNodeCleared(viewRegion, node)) {
                        drawLocalizedText(73, 1, 29, 192, 6);
                    } else {
                        drawLocalizedText(74, 1, 29, 192, 6);
                    }
                    int[] infoTexts = nodeInfoTexts[node];
                    if (mapMode != 1) {
                        infoTexts = nodeInfoTexts[selectedRoute];
                    }
                    if (infoTexts.length == 1) {
                        drawLocalizedText(infoTexts[0], 1, tickerX, 204, 20);
                    }
                } else if (nodeTypes[node] == 3 && isRegionLocked(targetRegion = regionOf(nodeTargetIds[node]))) {
                    drawLocalizedText(165, 1, 29, 192, 6);
                    drawLocalizedText(447, 1, tickerX, 212, 6);
                }
            }
            tickerWidth = Sprite.textWidth();
        }
        setClip(0, 0, 320, 240);
        if (lastSelected != selectedMarker) {
            tickerX = 320;
            resetScroll();
            lastSelected = selectedMarker;
        } else if ((tickerX -= 2) + tickerWidth < 0) {
            tickerX = 320;
        }
        if (selectedMarker >= 0) {
            boolean canSelect = true;
            byte node = visibleNodes[selectedMarker];
            if (nodeTypes[node] == 3 && isRegionLocked(targetRegion = regionOf(nodeTargetIds[node]))) {
                if (!questActive) {
                    canSelect = false;
                } else if (targetRegion != questTargets[questStage][0]) {
                    canSelect = false;
                }
            }
            if (canSelect) {
                drawSoftKey(0, Settings.softKeysSwapped);
            }
        }
        drawSoftKey(2, !Settings.softKeysSwapped);
    }

    private static void handleMapInput() {
        if (mapMode != 1) {
            return;
        }
        int mapTop = sprites[38].frameHeight(0);
        int height = mapImage.getHeight();
        if (isKeyPressed(Settings.softKeysSwapped ? 18 : 19)) {
            if (selectedMarker >= 0) {
                byte node = visibleNodes[selectedMarker];
                byte route = nodeRoutes[node][0];
                if (nodeTypes[node] == 3 && isRegionLocked(targetRegion = regionOf(nodeTargetIds[node]))) {
                    return;
                }
                Sound.stop();
                Sound.play(12, 0, 1);
                mapConfirmed = true;
                if (nodeTypes[node] == 3) {
                    // move the map view to the linked region
                    selectedMarker = -1;
                    viewRegion = regionOf(nodeTargetIds[node]);
                    snapCursor = true;
                    loadMapImage(regionData[viewRegion][0]);
                    prepareRegion(viewRegion);
                    if (viewRegion == questTargets[questStage][0]) {
                        viewNode = questTargets[questStage][1];
                    } else {
                        viewNode = 0;
                    }
                    focusNode(viewRegion, viewNode);
                    tickerX = 320;
                    resetScroll();
                    selectedNode = 0;
                    selectedRoute = 0;
                } else {
                    chosenMarker = selectedMarker;
                    if (viewRegion != playerRegion) {
                        leaveMap();
                        previousRegion = playerRegion = viewRegion;
                        savedNode = viewNode;
                        setState(37);
                    } else {
                        selectedNode = node;
                        selectedRoute = route;
                        Sound.stop();
                        Sound.play(12, 0, 1);
                        boolean questNodeChosen = nodeTypes[node] == 1;
                        if (!questNodeChosen) {
                            selectedNode = node;
                            selectedRoute = route;
                            routeCursor = -1;
                            routeStarted = false;
                            setState(50);
                        } else if (playerRegion == viewRegion) {
                            selectedNode = node;
                            selectedRoute = route;
                            routeCursor = -1;
                            routeStarted = false;
                            setState(50);
                        } else {
                            leaveMap();
                            selectedNode = node;
                            selectedRoute = route;
                            setState(37);
                        }
                    }
                }
            }
        } else if (!isKeyDown(4) && !isKeyDown(12)) {
            if (!isKeyDown(3) && !isKeyDown(10)) {
                if (!isKeyDown(2) && !isKeyDown(14)) {
                    if (isKeyDown(1) || isKeyDown(8)) {
                        cursorY -= 10;
                    }
                } else {
                    cursorY += 10;
                }
            } else {
                cursorX -= 10;
            }
        } else {
            cursorX += 10;
        }
        if (cursorX < 0) {
            cursorX = 0;
        } else if (cursorX > 310) {
            cursorX = 310;
        }
        if (cursorY < mapTop) {
            cursorY = mapTop;
            return;
        }
        if (cursorY > mapTop + height - 10) {
            cursorY = mapTop + height - 10;
        }
    }

    private static void drawInfoScreen(int iconFrame, int titleText, int bodyText) {
        setClip(0, 0, 320, 240);
        graphics.setColor(0);
        fillRectOnScreen(0, 0, 320, 55);
        drawPanel(0, 55, 320, 185, 89, 0);
        drawSoftKey(1, Settings.softKeysSwapped);
        setClipRect(graphics, 0, 0, 320, 240);
        sprites[37].drawFrame(graphics, 4, 0, 5, 0);
        fonts[2].setPalette(0);
        drawFontString(getString2(191), 2, 77, 16, 20);
        fonts[0].setPalette(2);
        drawLocalizedText(nodeTypes[selectedNode] == 1 ? 391 : 390, 0, 160, 45, 3);
        if (gameState == 95) {
            if (itemTable[rewardItems[rewardIndex]][1] == 15) {
                sprites[15].setPalette(sprites[15].paletteCount() - 5 + (rewardItems[rewardIndex] - 8));
                sprites[15].drawFrame(graphics, 12, 160, 160, 0);
            } else {
                sprites[itemTable[rewardItems[rewardIndex]][1]].setPalette(sprites[itemTable[rewardItems[rewardIndex]][1]].paletteCount() - 3);
                sprites[itemTable[rewardItems[rewardIndex]][1]].drawFrame(graphics, 12, 160, 160, 0);
            }
            sprites[30].drawFrame(graphics, iconFrame, 130, 125, 0);
            fonts[0].setPalette(1);
            drawWrappedFontText(graphics, getString2(titleText), 0, 160, 70, 280, 240, 33);
            fonts[0].setPalette(0);
            drawWrappedFontText(graphics, getString2(bodyText), 0, 160, 180, 280, 240, 17);
        } else {
            sprites[30].drawFrame(graphics, iconFrame, 160, 130, 0);
            fonts[0].setPalette(1);
            drawWrappedFontText(graphics, getString2(titleText), 0, 160, 85, 280, 240, 33);
            fonts[0].setPalette(0);
            drawWrappedFontText(graphics, getString2(bodyText), 0, 160, 170, 280, 240, 17);
        }
    }

    private static boolean isRegionLocked(int region) {
        if (region >= 2 && (lockedRegions & 1 << region) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isLockedByProgress(int item) {
        if (allUnlocked) {
            return false;
        }
        if (questStage < itemTable[item][2]) {
            return true;
        }
        return false;
    }

    private static boolean attackEvent(int node) {
        for (int j = 0; j < nodeRewards[node].length; ++j) {
            if (nodeRewards[node][j] != 99) continue;
            specialReward = 1;
            specialRewardShown = 1;
            return true;
        }
        return false;
    }

    private static boolean findRewardLevel(int node) {
        byte level = 0;
        for (int i = 0; i < nodeRewards[node].length; ++i) {
            if (nodeRewards[node][i] > 5) continue;
            level = nodeRewards[node][i];
        }
        if (level != 0) {
            rewardLevel = level;
            return true;
        }
        return false;
    }

    private static void resetUpgrades() {
        for (int i = 0; i < upgradeLevels.length; ++i) {
            upgradeLevels[i] = 0;
        }
    }

    private static void drawStatComparison(int[][] upgrades) {
        int[] newStats = new int[6];
        int[] curStats = new int[6];
        int y = 93;
        drawRoundPanel(237, 90, 80, 125, 220, 2236962, true);
        byte level;
        int nextLevel = level = upgradeLevels[vehicleIndex];
        if (upgrades != null) {
            nextLevel = level < upgrades.length ? level + 1 : (int) level;
        }
        newStats[1] = curStats[1] = vehicles[vehicleIndex].power;
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[1] += upgrades[nextLevel - 1][3] << 12;
            }
            if (level != 0) {
                curStats[1] += upgrades[level - 1][3] << 12;
            }
        }
        curStats[1] = 74 * curStats[1] / maxPower;
        newStats[1] = 74 * newStats[1] / maxPower;
        newStats[2] = curStats[2] = 80000 / vehicles[vehicleIndex].accelTime(0);
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[2] = 80000 / vehicles[vehicleIndex].accelTime(upgrades[nextLevel - 1][5]);
            }
            if (level != 0) {
                curStats[2] = 80000 / vehicles[vehicleIndex].accelTime(upgrades[level - 1][5]);
            }
        }
        curStats[2] = 74 * curStats[2] / 100;
        newStats[2] = 74 * newStats[2] / 100;
        int curTopSpeed;
        int newTopSpeed = curTopSpeed = vehicles[vehicleIndex].gearSpeeds[vehicles[vehicleIndex].gearSpeeds.length - 1];
        if (upgrades != null) {
            if (nextLevel != 0) {
                newTopSpeed = newTopSpeed * (100 + upgrades[nextLevel - 1][7]) / 100;
            }
            if (level != 0) {
                curTopSpeed = curTopSpeed * (100 + upgrades[level - 1][7]) / 100;
            }
        }
        curStats[3] = 74 * convertUnits(curTopSpeed) / 500;
        newStats[3] = 74 * convertUnits(newTopSpeed) / 500;
        newStats[4] = curStats[4] = vehicles[vehicleIndex].handling;
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[4] = newStats[4] * (100 + upgrades[nextLevel - 1][6]) / 100;
            }
            if (level != 0) {
                curStats[4] = curStats[4] * (100 + upgrades[level - 1][6]) / 100;
            }
        }
        curStats[4] = 74 * curStats[4] / maxHandling;
        newStats[4] = 74 * newStats[4] / maxHandling;
        newStats[5] = curStats[5] = vehicles[vehicleIndex].attributes[15];
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[5] = newStats[5] * (100 + upgrades[nextLevel - 1][4]) / 100;
            }
            if (level != 0) {
                curStats[5] = curStats[5] * (100 + upgrades[level - 1][4]) / 100;
            }
        }
        curStats[5] = 74 * curStats[5] / 1000;
        newStats[5] = 74 * newStats[5] / 1000;
        for (int i = 1; i < newStats.length; ++i) {
            fonts[1].setPalette(0);
            drawLocalizedText(statLabels[i], 1, 240, y, 20);
            y += 15;
            int current = curStats[i];
            int upgraded = newStats[i];
            // grey bar for the shared part, green for a gain, red for a loss
            int filled = current;
            int delta = upgraded - current;
            int deltaColor = 65280;
            if (current > upgraded) {
                filled = upgraded;
                delta = current - upgraded;
                deltaColor = 16711680;
            }
            graphics.setColor(0);
            fillBar(240, y, 74, 4);
            graphics.setColor(10526880);
            fillBar(240, y, filled, 4);
            if (delta > 0) {
                graphics.setColor(deltaColor);
                fillBar(filled + 240, y, delta, 4);
            }
            y += 10;
        }
    }

    static final int toDisplayDistance(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            value = -value;
        }
        int speed = convertUnits(value);
        if (!metricUnits) {
            speed = speed * 1000 / 1609;
        }
        return speed;
    }

    static final int convertUnits(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            value = -value;
        }
        return fromFixed(value * 36 / 10);
    }

    static int toFixedPoint(int value) {
        return (value << 12) * 10 / 36;
    }

    private static int convertScale(int value) {
        if (metricUnits) {
            return value;
        }
        return value * 3937 / 1200;
    }
}
