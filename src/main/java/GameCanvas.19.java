import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] heightTable;
    private static int[][] cursorData;
    private static int[] hintIds;
    private static int[] dirTable;
    private static int[] bonusIds;
    private static int[] valueTable;
    private static int[] offsetTable;
    static final int[][] colorTable;
    private static boolean finished;
    private static int introTimer;
    private static int stateStep;
    static int stateTimer;
    private static boolean stateFlag;
    private static boolean blinkActive;
    private static int chosenIndex;
    private static int currentMap;
    static short[] tileHeights;
    static boolean[] partVisible;
    static byte[] tileShades;
    static short[][][] bgLayers;
    private static byte[][] cellLinks;
    static int actionIndex;
    static int[] textIds;
    private static int[] cellIndices;
    private static byte[] activeTileSet;
    private static byte[] dataBuf;
    private static int activeRow;
    private static int activeCol;
    private static int counterM;
    private static int lastSelectedUnit;
    static int cellMode;
    static int stageIndex;
    private static int playerTileX;
    private static int hoverColumn;
    private static int hoverTrack;
    private static short[][] frameSprites;
    static Actor player;
    private static byte[][] mapTileSets;
    private static boolean confirmFlag;
    private static int fadeStep2;
    private static int bossState;
    private static boolean exitRequested2;
    private static int slideIndex;
    private static int modeIndex;
    private static short[][][] scrollTargets;
    private static short[][][] scrollItems;
    public static Graphics graphics = null;
    static int frameTime;

    private static void updateIntro3() {
        if (stateStep == 0) {
            setClip(0, 0, 320, 240);
            graphics.setColor(0);
            fillVisibleRect(0, 0, 320, 240);
            drawLoadingScreen(stateStep + 1, 3, true, false);
            bossState = fadeStep2;
            SoundPlayer.stop();
            clearKeys();
            ++stateStep;
            exitRequested2 = true;
        } else if (stateStep == 1) {
            drawLoadingScreen(stateStep + 1, 3, true, false);
            ++stateStep;
            confirmFlag = false;
            playerTileX = player.y;
            hoverColumn = player.column;
            hoverTrack = player.track;
            if (hoverColumn <= 0) {
                hoverColumn = 1;
            } else if (hoverColumn >= tileHeights[player.track]) {
                hoverColumn = tileHeights[player.track] - 1;
            }
        } else if (stateStep == 2) {
            drawLoadingScreen(stateStep + 1, 3, true, false);
            stateStep = 0;
            changeState(83);
            bossState = -1;
            stageIndex = 0;
            actionIndex = 0;
            introTimer = 0;
            lastSelectedUnit = 0;
            if (activeTileSet != mapTileSets[0]) {
                activeTileSet = mapTileSets[0];
                loadLevels();
            }
            loadLevel(stageIndex);
            saveGame();
            exitRequested2 = false;
        }

    }

    private static void updateLevelSelect2() {
        counterM = cursorData[activeRow][1];
        if (activeCol < 0) {
            activeCol = 1;
            modeIndex = 0;
        }
        lastSelectedUnit = activeCol;
        if (chosenIndex == cursorData[activeRow][0]) {
            if (stateStep == 0) {
                graphics.setColor(0);
                fillVisibleRect(0, 0, 320, 240);
                drawLoadingScreen(1, 4, false, false);
                bossState = 6;
                ++stateStep;
            } else {
                bossState = -1;
                stateStep = 0;
                actionIndex = dataBuf[lastSelectedUnit];
                stageIndex = cellLinks[actionIndex][0];
                cellMode = textIds[stageIndex];
                hoverTrack = -1;
                confirmFlag = false;
                if (activeTileSet != mapTileSets[counterM]) {
                    activeTileSet = mapTileSets[counterM];
                    loadLevels();
                }
                changeState(50);
            }
        } else {
            resetGameData2();
            currentMap = chosenIndex = cursorData[activeRow][0];
            changeState(37);
        }
    }

    private static void fillTranslucentBand(int x, int y, int width, int height, int alpha, int rgb) {
        fillTranslucentRect(0, y, 320, height, alpha, rgb, false);
    }

    private static void fillTranslucentRect(int x, int y, int width, int height, int alpha, int rgb, boolean bordered) {
        // pack alpha into the top byte of the colour
        setArgbColor(rgb & 0xffffff | alpha << 24);
        fillArgbRect(graphics, x, y, width, height);
        if (bordered) {
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, width, height, 5, 5);
        }
    }

    private static void initSlideIn(int group) {
        short[][] items = scrollItems[group];
        copyArray(scrollTargets[group], scrollItems[group]);
        slideIndex = 0;
        // start each item further off to the right along the slide path
        for (int i = 0; i < items.length; i++) {
            items[i][0] += 360 + i * 80;
            items[i][1] -= (360 + i * 80 << 5) / 282;
        }
    }

    private static boolean updateSlideIn(int group) {
        short[][] items = scrollItems[group];
        short[][] targets = scrollTargets[group];
        if (slideIndex >= items.length) {
            return true;
        }
        boolean done = false;
        for (int i = 0; i < items.length; i++) {
            slideIndex = i;
            items[slideIndex][0] -= 1000 * frameTime >> 10;
            items[slideIndex][1] += 113 * frameTime >> 10;
            if (items[slideIndex][0] < targets[slideIndex][0]) {
                items[slideIndex][0] = targets[slideIndex][0];
                items[slideIndex][1] = targets[slideIndex][1];
                if (++slideIndex >= items.length) {
                    done = true;
                }
            }
        }
        return done;
    }

    // Moves every item except the pivot away from it; returns true once none is on screen.
    private static boolean scatterItems(int group, int pivot) {
        short[][] items;
        if ((items = scrollItems[group]) == null) {
            return true;
        }
        int stepX = 300 * (items[1][0] - items[0][0]) / (items[1][1] - items[0][1]);
        boolean allOffScreen = true;
        for (int i = 0; i < items.length; i++) {
            if (i != pivot) {
                items[i][0] += (stepX * frameTime >> 10) * (i - pivot);
                items[i][1] += (300 * frameTime >> 10) * (i - pivot);
                if (items[i][1] > 0 && items[i][1] < 240) {
                    allOffScreen = false;
                }
            }
        }
        return allOffScreen;
    }
}
