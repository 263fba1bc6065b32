import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] fixedPoints;
    private static int[] colOffsets;
    private static int[] frameIds2;
    private static int[] cellSteps;
    static final int[][] colorTable;
    static int screenState;
    static boolean needsRedraw;
    static int frameCounter3;
    static long startTime;
    static long elapsedMillis;
    static long lastTime;
    private static int[] charWidths;
    private static int readPos;
    static int cameraX3;
    private static int[] blinkFrames;
    private static int prevStage;
    private static int prevLevel;
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    static boolean paused;
    static int pointerX;
    static boolean toggled;
    private static int checkpointA;
    private static int checkpointB;
    static byte carSlot;
    private static byte[] tileFlags;
    static short[] tileHeights;
    static short[] tileOffsets;
    static byte[] tileHeights2;
    static byte[] tileShades;
    static short[][][] bgLayers;
    static int cameraRow;
    private static int cameraOffsetZ;
    static boolean autoDrive;
    static int[] textIds;
    private static byte[] activeIds;
    private static int activeCount2;
    static int[] accelTable;
    private static byte[] dataBuf;
    static int stageIndex;
    private static byte[] linkFlags;
    static byte[][] tileTypes2;
    private static int[] slotLanes;
    private static int[] itemOffsets;
    private static int[] itemTimers;
    private static int clipBottom;
    private static int[] laneOffsetX;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemWidths;
    static Actor player;
    static int tickCount;
    static int activeCount;
    private static int fadeAlpha;
    static int lastGain;
    static int labelElapsed;
    static int labelX;
    static int labelY;
    static int bonusX;
    static int bonusY;
    static int bonusYOffset;
    static boolean hasTarget;
    private static boolean cameraLocked;
    private static int listTop;
    private static int listBottom;
    private static int screenOffset;
    public static Graphics graphics = null;
    static final int frameRate;

    private static void drawGauge(int value, int x) {
        if (value > 0) {
            int height;
            if ((height = 41 * fromFixed(value) / fromFixed(player.gaugeMax)) == 0) {
                height = 1;
            }
            setClip(15, 206 - height, 30, 41);
            sprites[41].draw(graphics, x, 15, 165, 0);
        }
    }

    private static void updateScroll(int scale) {
        int listBottomLocal = listBottom;
        int listTopLocal;
        prevStage = listTopLocal = listTop;
        int stepIndex;
        if ((stepIndex = player.checkpointIndex) < 1) {
            stepIndex = 1;
        }
        int low = player.checkpoints[stepIndex - 1];
        int high = player.checkpoints[stepIndex];
        if (stepIndex > 1) {
            low -= (low - player.checkpoints[stepIndex - 2]) / 2;
        }
        int delta;
        if ((delta = (player.distance - low) * (listBottomLocal - listTopLocal) / (high - low)) > listBottomLocal - listTopLocal) {
            delta = listBottomLocal - listTopLocal;
        }
        if (delta < 0) {
            delta = 0;
        }
        prevStage += delta;
        int prevLevelValue = prevLevel;
        int offset = scale * 5;
        int zero = 0;
        int sized = offset;
        int maxValue = Math.max(offset, zero);
        int frameRateValue = frameRate;
        int clamped = maxValue;
        prevStage = prevLevelValue + fromFixed(Math.min(maxValue, frameRateValue) * (prevStage - prevLevel));
        if (player.phase >= 3) {
            prevStage += (tickCount << 5) % 128;
            return;
        }
        int pos = player.distance;
        int span;
        if (player.checkpointIndex == 0) {
            int unused = 1;
            span = 1 << 12;
        } else {
            span = (player.checkpoints[player.checkpointIndex] - (player.checkpointIndex == 1 ? player.checkpoints[player.checkpointIndex - 1]
                    : player.checkpoints[player.checkpointIndex - 1] - (player.checkpoints[player.checkpointIndex - 1] - player.checkpoints[player.checkpointIndex - 2]) / 2)) * 10 / 100;
        }
        if (pos >= high - span) {
            prevStage += (tickCount << 3) % 64;
        }
    }

    static void drawLabel() {
        if (screenState == 83) {
            labelY -= 2;
        }
        uiSprites[0].setMode(0);
        drawText(formatMoney(lastGain), 0, labelX, labelY, 20);
        if (screenState == 83) {
            labelElapsed += frameCounter3;
        }
    }

    static void drawBonus() {
        if (accelTable[stageIndex] > 0) {
            bonusY -= 2;
            uiSprites[0].setMode(0);
            try {
                drawText(new StringBuffer().append("+").append(accelTable[stageIndex]).append(" ").append(getString2(56)).toString(), 0, bonusX, bonusY,
                        20);
            } catch (Exception ex) {}
            bonusYOffset += frameCounter3;
        }
    }

    private static void drawFooter() {
        if (!Config.mirrored) {
            Actor.footerSprite.draw(graphics, 0, 317 - screenOffset, 238, 0);
            return;
        }
        Actor.footerSprite.draw(graphics, 0, 3, 238, 0);
    }

    private static void resetReader() {
        activeIds = dataBuf;
        activeCount2 = dataBuf.length;
        readPos = -1;
    }

    static void addEnergy(int amount) {
        setEnergy(activeCount += amount);
    }

    static void setEnergy(int value) {
        activeCount = value;
        if (value > 100) {
            activeCount = 100;
            return;
        }
        if (activeCount < 0) {
            activeCount = 0;
        }
    }

    static void setFade(int unused, boolean fast) {
        cameraX3 |= 0x1000;
        if (fast) {
            cameraX3 |= 0x1000;
            int speed = 800;
            // 0.8 in 20.12 fixed point
            fadeAlpha = (800 << 12) / 1000;
        }
    }

    private static int scrollNext() {
        int index = player.reversed ? tileHeights[player.trackId] - player.segment - 1 : player.segment;
        computeTarget(player.trackId, index);
        computeTarget(player.trackId, index + (player.reversed ? -2 : 2));
        return 75;
    }

    private static void drawPanel(int value) {
        graphics.setColor(0);
        fillRectOnScreen(0, 50, 320, 25);
        drawRoundPanel(0, 75, 320, 110, 220, 2236962, false);
        if (value >= 0) {
            uiSprites[0].setMode(0);
            drawLocalizedText(value, 0, 10, 57, 20);
        }
    }

    public static void computeWidths(int index) {
        if ((tileFlags[index] & 1) == 1) {
            int sum = 0;
            for (int i = 0; i < tileHeights[index]; i++) {
                if (tileHeights2[tileOffsets[index] + i] != 0) {
                    sum += cosFixed(tileHeights2[tileOffsets[index] + i]) >> 1;
                }
                laneOffsetX[i] = sum;
            }
            laneOffsetX[tileHeights[index]] = sum;
        }
    }

    public static final boolean isLocked(int index) {
        if ((tileFlags[index] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isBlocked(int index, int sub) {
        if (sub >= 0 && sub < tileHeights[index]) {
            byte flagsByte;
            int flagIndex = (flagsByte = tileTypes2[index][sub]) & 0xf;
            if ((linkFlags[flagIndex] & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void drawTile(int index, boolean skipCheck) {
        int shadeA = 0;
        int shadeB = 0;
        if (cameraRow < 0 && (slotLanes[index] == tileHeights[player.trackId] || slotLanes[index] == 0)) {
            cameraOffsetZ = -itemOffsets[index];
        }
        if (itemWidths[index] != 0 && itemWidths[index + 1] != 0) {
            if (!skipCheck && isBlocked(player.trackId, slotLanes[index])) {
                return;
            }
            int x0 = itemX[index];
            int y0 = itemY[index];
            int w0 = itemWidths[index];
            int x1 = itemX[index + 1];
            int y1 = itemY[index + 1];
            int w1 = itemWidths[index + 1];
            if (!skipCheck) {
                shadeA = tileShades[tileOffsets[player.trackId] + slotLanes[index]] >> 2 & 3;
                shadeB = tileShades[tileOffsets[player.trackId] + slotLanes[index]] >> 4 & 3;
            }
            int xa;
            int xb;
            int wa;
            int wb;
            if (shadeA <= 0 && shadeB <= 0) {
                xa = x0;
                xb = x1;
                wa = w0;
                wb = w1;
            } else if (shadeA + shadeB >= carSlot) {
                xa = x0 + (w0 >> 1);
                xb = x1 + (w1 >> 1);
                wa = 0;
                wb = 0;
            } else {
                int unitA = w0 / carSlot;
                int unitB = w1 / carSlot;
                int offA = unitA * shadeA;
                int offB = unitB * shadeA;
                xa = x0 + offA;
                wa = w0 - (offA + unitA * shadeB);
                xb = x1 + offB;
                wb = w1 - (offB + unitB * shadeB);
            }
            if (cameraRow < 0) {
                if (y0 >= y1) {
                    int zeroLocal = 0;
                    int minY = y1;
                    int maxY = Math.max(y1, zeroLocal);
                    if (skipCheck) {
                        drawSprite(index);
                        return;
                    }
                    int colorIdx = (!player.reversed && slotLanes[index] >= 0 ? slotLanes[index] % 2 : (slotLanes[index] + 1) % 2) == 0 ? checkpointA : checkpointB;
                    graphics.setColor(colorIdx);
                    fillTriangleOnScreen(xa, y0, xb, maxY, xa + wa, y0);
                    fillTriangleOnScreen(xb + wb, maxY, xb, maxY, xa + wa, y0);
                    return;
                }
                if (!skipCheck) {
                    int colorPick = (player.reversed ? (index + 1) % 2 : index % 2) == 0 ? checkpointA : checkpointB;
                    graphics.setColor(colorPick);
                    fillTriangleOnScreen(xa, y0, xb, y1, xa + wa, y0);
                    fillTriangleOnScreen(xb + wb, y1, xb, y1, xa + wa, y0);
                    return;
                }
            }
            drawSprite(index);
            return;
        }
    }

    private static void drawSprite(int index) {
        clipBottom = itemY[index];
        itemTimers[index] = 240;
        int slot = slotLanes[index];
        if (slotLanes[index] >= 0 && slotLanes[index] < tileHeights[player.trackId]) {
            drawRow(slot, true, true, false);
            return;
        }
        if ((pointerX > 256 && pointerX < 1280 || pointerX < -768 && pointerX > -1792) && cameraRow < 0 || cameraLocked && cameraRow >= 0 && !hasTarget) {
            if (slotLanes[index] >= tileHeights[player.trackId]) {
                slot = tileHeights[player.trackId] + (20 - (slot - tileHeights[player.trackId]));
            } else if (slotLanes[index] < 0) {
                slot = -20 - slot - 1;
            }
        }
        drawRow(slot, true, autoDrive, false);
    }
}
