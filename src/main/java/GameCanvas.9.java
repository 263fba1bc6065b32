import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Shared game state and the drawing of the heads-up display.
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] countTable;
    static final int[][] grid;
    private static String[] texts;
    private static int[][] layout;
    private static boolean stateFlag;
    private static StringBuffer textBuffer;
    static String currentText;
    static int screenState;
    static boolean needsRedraw;
    static int frameCounter3;
    static boolean active;
    static long startTime;
    static boolean ready;
    private static String dataPath;
    private static boolean[] slotFlags;
    private static int[] frameValues;
    private static boolean englishMode;
    private static int[] positions;
    static int stateFlags;
    private static int[] bestTimes;
    private static int[] angles;
    private static int[] cursorX;
    private static int[] cursorY;
    private static int prevLevel;
    private static int prevStage;
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    static boolean highlight;
    private static short[] shortValues;
    static int cameraAngle2;
    static int counter;
    static int countdown;
    static boolean waiting;
    static int speedRaw;
    static int ammo;
    private static int cursorIndex;
    private static int fadeColor;
    static short[] tileHeights;
    static boolean settingFlag;
    static int cameraRow;
    private static short[] extraValues;
    static int buttonMask;
    static byte[] actionFlags;
    static int actionIndex;
    static int[] cameraX3;
    static int[] targetTimes;
    static int[] goalLimits;
    static int[] stageValues;
    static int[] completed;
    static int[] stageData;
    static int[] pieceCounts;
    static int[] stageExtras;
    static int[][] checkpoints;
    private static boolean[] hasBoost;
    static short[][] animations;
    private static byte[][] byteTables;
    static byte[] bodyBytes;
    static int curFrame;
    static int curSubFrame;
    static int cellMode;
    static int stageIndex;
    static int boostCount;
    static int endFlag;
    static long lapTime;
    static long bestTime;
    static long bonusTimer;
    static int speedMeter;
    static int distance;
    static long startTime2;
    static int lastY;
    static Actor player;
    static int tickCount;
    static int arrivalY;
    private static int needle;
    static int boostLevel;
    private static int bonusGold;
    private static int money;
    static int carType;
    static int bulletCountA;
    static int bestPosition;
    static int goalIndex;
    static int finishPosition;
    static boolean endOnWin;
    static boolean closed;
    static boolean exitOpen;
    static int flashTimer;
    private static boolean cellDrawn;
    private static int gaugeY;
    private static boolean canSave;
    private static boolean canExit;
    private static AudioPlayer cameraRig;
    private static int distanceY;
    private static int needleStep;
    public static boolean inRace;
    public static int penaltyTimer;
    private static int barWidth;
    private static int hintId;
    private static int holdCount;
    private static int keyTime;
    static boolean allKeysReleased;
    public static Graphics graphics = null;
    static int frameDelta;
    private static int animTick;

    /*
     * Draws the heads-up display over the scene: the fade borders,
     * the speed panel, the panel of the current mode, the timers,
     * the steering hints and the on-screen messages, and updates
     * the hint keys that go with them.
     */
    private static void drawHud() {
        if ((screenState == 83 || screenState == 87) && cameraRig != null) {
            setClip(0, 0, 320, 240);
            if (!cameraRig.isLoaded()) {
                cameraRig.load();
            } else {
                cameraRig.getSprite().drawAt(graphics, cameraRig.getFrameIndex(), cameraRig.getFrameSub(), 160, 120, 0);
            }
            cameraRig.update(frameCounter3);
        }
        if (closed && completed[stageIndex] == 1) {
            return;
        }
        if (countdown > 0) {
            setClip(0, 0, 320, 240);
            graphics.setColor(fadeColor);
            fillVisibleRect(0, 0, 320, 0);
            graphics.setColor(0);
            fillRectOnScreen(0, 0, 320, countdown);
            fillRectOnScreen(0, 240 - countdown, 320, countdown);
            needsRedraw = false;
            setClip(0, 0, 320, 240);
        } else {
            if (!closed && canExit) {
                int speed;
                int absSpeed = Math.abs(speed = toDisplayDistance(player.speed));
                setClip(0, 0, 320, 240);
                sprites[41].setFrame(0);
                sprites[41].draw(graphics, 0, 248, 3, 0);
                if ((18 == cellMode ? 1 : cellMode == 19 ? 1 : cellMode == 9 ? 1 : cellMode == 1 ? 1 : 0) != 0) {
                    sprites[41].draw(graphics, 33, 248, 3, 0);
                    int fillLen;
                    if ((fillLen = player.fuel * 58 * 1000 / 100 / 1000) == 0 && player.fuel > 0) {
                        fillLen = 1;
                    }
                    fillRect(302 - fillLen, 0, fillLen, 240);
                    sprites[41].draw(graphics, 34, 248, 3, 0);
                    fillRect(0, 0, 320, 240);
                    if (bonusGold > 0 && player.fuel > 0 && animTick % 4 < 2) {
                        sprites[41].draw(graphics, 28, 248, 3, 0);
                    }
                }
                int iconId = 21;
                if (englishMode) {
                    if (dataPath.equals("/TR")) {
                        iconId = 25;
                    } else if (dataPath.equals("/RU")) {
                        iconId = 26;
                    } else {
                        iconId = 22;
                    }
                }
                sprites[41].draw(graphics, iconId, 242, 3, 0);
                prevStage = prevLevel;
                int tensX = 285;
                sprites[41].draw(graphics, 1 + absSpeed % 10, 285, 40, 0);
                if (absSpeed > 9) {
                    int tens = 1 + absSpeed / 10 % 10;
                    tensX = 285 - (sprites[41].frameWidth(tens) + 2);
                    sprites[41].draw(graphics, tens, tensX, 40, 0);
                }
                if (absSpeed > 99) {
                    int hundreds = 1 + absSpeed / 100 % 10;
                    int hundredsX = tensX - (sprites[41].frameWidth(hundreds) + 2);
                    sprites[41].draw(graphics, hundreds, hundredsX, 40, 0);
                }
                if (cameraRow <= 0) {
                    if (needle > arrivalY) {
                        drawGauge(needle, 24);
                        drawGauge(arrivalY, 19);
                        if ((needle -= needleStep) < arrivalY) {
                            needle = arrivalY;
                        }
                    } else if (needle < arrivalY) {
                        drawGauge(arrivalY, 23);
                        drawGauge(needle, 19);
                        if ((needle += needleStep) > arrivalY) {
                            needle = arrivalY;
                        }
                    } else {
                        drawGauge(arrivalY, 19);
                    }
                    setClip(0, 0, 320, 240);
                    sprites[41].draw(graphics, 20, 15, 165, 0);
                }
            }
            setClip(0, 0, 320, 240);
            if (cellMode == 1) {
                uiSprites[0].setFrame(1);
                drawFontString(formatMoney(money), 0, 316, 80, 24);
            }
            if (screenState == 83 && cellMode == 5) {
                int flashOn = 0;
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                sprites[42].draw(graphics, flashOn == 0 ? 29 : 46, 151, 43, 0);
                byte maxCount = bodyBytes[stageIndex];
                uiSprites[0].setFrame(flashOn == 0 ? 1 : 2);
                drawFontString(new StringBuffer().append("").append(bulletCountA).append("/").append(maxCount).toString(), 0, 198, 48, 24);
            } else if (screenState == 83 && cellMode == 19) {
                int flashOn = 0;
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                sprites[42].draw(graphics, flashOn == 0 ? 30 : 47, 151, 43, 0);
                if (speedMeter < 2000) {
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                byte maxCount = bodyBytes[stageIndex];
                uiSprites[0].setFrame(flashOn == 0 ? 1 : 2);
                drawFontString(new StringBuffer().append("").append(bulletCountA).append("/").append(maxCount).toString(), 0, 198, 48, 24);
            } else if (cellMode == 23) {
                int mode = 0;
                if (penaltyTimer > 0) {
                    mode = 2;
                    int frameA = animTick / 2 % sprites[42].frameCount(3);
                    sprites[42].drawAt(graphics, 3, frameA, 160, 130, 0);
                    int frameB = animTick / 2 % sprites[42].frameCount(4);
                    sprites[42].drawAt(graphics, 4, frameB, 160, 70, 0);
                } else if (endOnWin) {
                    mode = 2;
                }
                sprites[42].draw(graphics, 9, 160, 70, 0);
                sprites[42].draw(graphics, 13, 160, 70, 0);
                setClip(127, 70, 66 * barWidth / 100, 12);
                sprites[42].draw(graphics, 10, 160, 70, 0);
                setClip(0, 0, 320, 240);
                int frame = animTick / 2 % sprites[42].frameCount(mode);
                sprites[42].drawAt(graphics, mode, frame, 160, 70, 0);
            } else if (screenState == 83 && cellMode == 20) {
                sprites[41].draw(graphics, 31, 125, 43, 0);
                byte maxCount = bodyBytes[stageIndex];
                uiSprites[0].setFrame(1);
                drawFontString(new StringBuffer().append("").append(Math.min(bestPosition, maxCount)).append("/").append(maxCount).toString(), 0, 177,
                        57, 33);
            } else if (screenState == 83 && cellMode == 21) {
                sprites[42].draw(graphics, 31, 135, 15, 0);
                int limit;
                int roundedLimit = (limit = bodyBytes[stageIndex] * 1000) % 1000 > 0 ? limit + 1000 : limit;
                long elapsed;
                long shown;
                int secs = (int) ((shown = (elapsed = bestTime) > roundedLimit ? roundedLimit : elapsed) % 60000L / 1000L);
                int mins = (int) (shown / 60000L);
                sprites[44].setFrame(0);
                short threshold = animations[2][stageIndex];
                int speed;
                int absSpeed;
                if ((absSpeed = Math.abs(speed = toDisplayDistance(player.speed))) >= threshold && tickCount % 6 < 3) {
                    sprites[44].setFrame(1);
                }
                sprites[44].draw(graphics, 0, 143, 27, 0);
                int x1 = 143 + bestTimes[0];
                int y1 = 27 + bestTimes[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + bestTimes[2];
                int y2 = 27 + bestTimes[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + bestTimes[4];
                int y3 = 27 + bestTimes[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + bestTimes[6];
                int y4 = 27 + bestTimes[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
            } else if (screenState == 83 && cellMode == 7) {
                new StringBuffer().append("dist : ").append(distance);
                if (distance <= 20 && distance >= 70) {
                    sprites[42].draw(graphics, 5, 8, 120, 0);
                }
                sprites[42].draw(graphics, 6, 8, 120, 0);
                sprites[42].draw(graphics, 8, 8, 120, 0);
                int targetY = 8 + (57 - distance * 58 / 90);
                if (distance > 90) {
                    targetY = 8;
                }
                if (distanceY < 0) {
                    distanceY = targetY;
                } else if (distanceY < targetY) {
                    distanceY++;
                } else if (distanceY > targetY) {
                    distanceY--;
                }
                sprites[42].draw(graphics, 7, distanceY, 120, 0);
            } else if (screenState == 83 && cellMode == 16) {
                if (completed[stageIndex] != 1 || !inRace) {
                    sprites[42].draw(graphics, 33, 8, 120, 0);
                    sprites[42].draw(graphics, 34, 66, 100, 0);
                    int dist;
                    int distFixed = (dist = distance) << 12;
                    int maxAngle = 90;
                    int fixedDist;
                    int root;
                    int targetY;
                    if ((targetY = 65 - fromFixed((root = isqrt(fixedDist = fixedDiv(distFixed, 90 << 12))) * 58)) < 9) {
                        targetY = 9;
                    }
                    if (distanceY < 0) {
                        distanceY = targetY;
                    } else if (distanceY < targetY) {
                        distanceY++;
                    } else if (distanceY > targetY) {
                        distanceY--;
                    }
                    sprites[42].draw(graphics, 35, distanceY, 125, 0);
                }
            } else if (screenState == 83 && cellMode == 4) {
                sprites[42].draw(graphics, 32, 73, 38, 0);
                int x1 = 73 + angles[0];
                int y1 = 38 + angles[1];
                sprites[43].draw(graphics, 0 + carType, x1, y1, 0);
                int x2 = 73 + angles[2];
                int y2 = 38 + angles[3];
                short frame = animations[0][stageIndex];
                sprites[43].draw(graphics, 7 + (frame - 1), x2, y2, 0);
            } else if (screenState == 83 && boostCount > 0 && cellMode != 9 && cellMode != 18 && cellMode != 16 && cellMode != 2) {
                sprites[43].draw(graphics, 13, 111, 20, 0);
                uiSprites[0].setFrame(1);
                drawLocalizedText(99, 0, 103, 20, 0);
                int x1 = 111 + cursorX[0];
                int y1 = 20 + cursorX[1];
                sprites[43].draw(graphics, 0 + (closed ? finishPosition : goalIndex), x1, y1, 0);
                int x2 = 111 + cursorX[2];
                int y2 = 20 + cursorX[3];
                int idx = boostCount;
                if (cellMode == 8) {
                    idx = lastY;
                }
                sprites[43].draw(graphics, idx + 7, x2, y2, 0);
                if (pieceCounts[stageIndex] > 1) {
                    sprites[43].draw(graphics, 14, 111, 55, 0);
                    uiSprites[0].setFrame(1);
                    drawLocalizedText(98, 0, 103, 55, 0);
                    int x3 = 111 + cursorY[0];
                    int y3 = 55 + cursorY[1];
                    sprites[43].draw(graphics, 0 + player.lane, x3, y3, 0);
                    int x4 = 111 + cursorY[2];
                    int y4 = 55 + cursorY[3];
                    sprites[43].draw(graphics, 7 + (pieceCounts[stageIndex] - 1), x4, y4, 0);
                }
            } else if (cellMode == 22) {
                int icon = 3;
                int conv;
                int absConv = Math.abs(conv = convertUnits(player.speed));
                if (!closed && absConv < targetTimes[stageIndex] && animTick % 6 < 3) {
                    icon = 4;
                }
                sprites[42].draw(graphics, icon, 145, 30, 0);
                long total;
                int secs = (int) ((total = bonusTimer % 1000L > 0L ? 1000L + bonusTimer : bonusTimer) % 60000L / 1000L);
                int mins = (int) (total / 60000L);
                int blinkMask = 0;
                if (mins == 0 && secs < 10) {
                    blinkMask = 1;
                }
                if (!closed && absConv < targetTimes[stageIndex] && tickCount % 8 < 4) {
                    blinkMask = ~blinkMask & 1;
                }
                sprites[44].setFrame(blinkMask);
                sprites[44].draw(graphics, 0, 145, 30, 0);
                int x1 = 145 + bestTimes[0];
                int y1 = 30 + bestTimes[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 145 + bestTimes[2];
                int y2 = 30 + bestTimes[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 145 + bestTimes[4];
                int y3 = 30 + bestTimes[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 145 + bestTimes[6];
                int y4 = 30 + bestTimes[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
            } else if (cellMode == 10) {
                int percent;
                if ((percent = 100 * endFlag / bodyBytes[stageIndex]) > 100) {
                    percent = 100;
                }
                int frameIdx = 5;
                if (percent >= 100) {
                    frameIdx = 8;
                } else if (percent >= 66) {
                    frameIdx = 7;
                } else if (percent >= 33) {
                    frameIdx = 6;
                }
                int frameLen = sprites[42].frameCount(frameIdx);
                sprites[42].drawAt(graphics, frameIdx, animTick % frameLen, 160, 60, 0);
                sprites[42].draw(graphics, 9, 160, 60, 0);
                setClip(127, 60, percent * 66 / 100, 12);
                sprites[42].draw(graphics, 10, 160, 60, 0);
            }
            setClip(0, 0, 320, 240);
            if (!inRace && lapTime != 65535L && cameraX3[stageIndex] != 0 && (cellMode == 19 || cellMode == 20 || cellMode == 4 || cellMode == 5 || cellMode == 2
                    || cellMode == 17 || cellMode == 22 || cellMode == 10 || cellMode == 23)) {
                long total;
                int secs = (int) ((total = lapTime % 1000L > 0L ? 1000L + lapTime : lapTime) % 60000L / 1000L);
                int mins = (int) (total / 60000L);
                int icon = 1;
                if (cellMode == 22) {
                    icon = 0;
                }
                sprites[42].draw(graphics, icon, 139, 12, 0);
                sprites[44].setFrame(0);
                if (mins == 0 && secs < 10 && tickCount % 8 < 4) {
                    sprites[44].setFrame(1);
                }
                sprites[44].draw(graphics, 0, 143, 27, 0);
                int x1 = 143 + bestTimes[0];
                int y1 = 27 + bestTimes[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + bestTimes[2];
                int y2 = 27 + bestTimes[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + bestTimes[4];
                int y3 = 27 + bestTimes[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + bestTimes[6];
                int y4 = 27 + bestTimes[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
                uiSprites[0].setFrame(0);
            }
            if ((cellMode == 7 || cellMode == 16) && startTime2 > 0L) {
                long elapsed = Clock.elapsedA - startTime2;
                if (cellMode == 7) {
                    elapsed = Clock.elapsedB - startTime2;
                }
                if (elapsed < 0L) {
                    elapsed = 0L;
                }
                int secs = (int) (elapsed % 60000L / 1000L);
                int mins = (int) (elapsed / 60000L);
                sprites[42].draw(graphics, 1, 139, 12, 0);
                sprites[44].setFrame(0);
                if (mins == 0 && secs < 10 && tickCount % 8 < 4) {
                    sprites[44].setFrame(1);
                }
                sprites[44].draw(graphics, 0, 143, 27, 0);
                int x1 = 143 + bestTimes[0];
                int y1 = 27 + bestTimes[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + bestTimes[2];
                int y2 = 27 + bestTimes[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + bestTimes[4];
                int y3 = 27 + bestTimes[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + bestTimes[6];
                int y4 = 27 + bestTimes[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
                uiSprites[0].setFrame(0);
            }
            setClip(0, 0, 320, 240);
            if (cellMode != 9 && cellMode != 18 && hasBoost[stageIndex] && boostLevel > 0 || cellMode == 17) {
                sprites[42].draw(graphics, 48, 125, 40, 0);
                setClip(125, 40, 57 * boostLevel / 100, 18);
                sprites[42].draw(graphics, 49, 125, 40, 0);
                setClip(0, 0, 320, 240);
                int frameId = 29;
                if (boostLevel > 50 && animTick % 6 < 3) {
                    frameId = 30;
                }
                sprites[41].draw(graphics, frameId, 125, 40, 0);
            }
            if (!closed) {
                drawMinimap(true);
            }
            if (!closed) {
                if ((!closed && (exitOpen || player.cell == curFrame && (cellMode != 3 || player.checkpointIndex < checkpoints[stageIndex].length)
                        && (player.forward
                                && curSubFrame > player.position
                                || !player.forward && curSubFrame < player.position)) ? 1 : 0) != 0) {
                    if (tickCount % 10 < 5) {
                        Actor.icons.draw(graphics, 4, 160, 95 + 2 * (tickCount % 2), 0);
                        if (screenState == 83) {
                            SoundPlayer.play(21, 0, 1);
                        }
                    }
                } else {
                    setClip(0, 0, 320, 240);
                    if ((cellMode != 23 || penaltyTimer <= 0) && player.height >= tileHeights[player.cell] + 10 - 8 && screenState == 83 && curFrame >= 0
                            && (stateFlags & 0x800) != 0) {
                        int rowH;
                        int topY;
                        int bottomY = (topY = ((rowH = tileHeights[player.cell] + 10 - player.height) << 11) + 2048 - player.offset) - 8192;
                        int nVal;
                        int absLeft;
                        int shade = ((absLeft = 255 - Math.abs(nVal = cameraAngle2)) << 12) / 255;
                        int scaled = fixedMul(player.speed / 2, shade);
                        int unit = 10;
                        int step;
                        int h41;
                        if ((h41 = fromFixed((step = scaled / (10 << 12 >> 11)) * cosOf(-player.heading))) < bottomY) {
                            Actor.icons.setFrame(0);
                        } else if (h41 <= topY) {
                            Actor.icons.setFrame(2);
                        } else {
                            Actor.icons.setFrame(1);
                        }
                        if (cellMode == 1) {
                            Actor.icons.setFrame(0);
                        }
                        if ((buttonMask & 1) != 0) {
                            Actor.icons.draw(graphics, 2, 120 - 2 * (tickCount % 2), 65, 0);
                        }
                        if ((buttonMask & 4) != 0) {
                            Actor.icons.draw(graphics, 3, 200 + 2 * (tickCount % 2), 65, 0);
                        }
                        if ((buttonMask & 2) != 0) {
                            Actor.icons.setFrame(0);
                            Actor.icons.draw(graphics, 1, 160, 95 + 2 * (tickCount % 2) - 30, 0);
                        }
                        Actor.icons.setFrame(0);
                    }
                }
            }
        }
        if (screenState == 83 && cellMode == 6) {
            int units = speedRaw * 10 >> 11;
            setClip(0, 0, 320, 240);
            sprites[41].draw(graphics, 32, 75, 38, 0);
            uiSprites[0].setFrame(1);
            drawFontString(new StringBuffer().append(convertScale(units)).append("/").append(convertScale(bodyBytes[stageIndex])).append(getString2(englishMode ? 57 : 44)).toString(),
                    0, 160, 56, 40);
        }
        if (screenState == 83 && cellMode != 6 && completed[stageIndex] != 1 && ammo != 0) {
            int scaledSpeed = convertScale(speedRaw * 10 >> 11);
            setClip(0, 0, 320, 240);
            uiSprites[0].setFrame(1);
            drawFontString(new StringBuffer().append(scaledSpeed).append(" ").append(getString2(englishMode ? 57 : 44)).toString(), 0, 160, 90, 33);
        }
        if (curFrame != 255 && screenState == 83 && cellMode != 11 && cellMode != 8 && cellMode != 16 && cellMode != 7 && cellMode != 4 && cellMode != 6
                && cellMode != 20 && cellMode != 1) {
            int score = scoreMove(player);
            if (cellDrawn) {
                sprites[42].draw(graphics, 2, 68, 100, 0);
                int prevBest = cursorIndex;
                int scoreVal = score;
                int prevBestCopy = prevBest;
                cursorIndex = Math.max(prevBest, scoreVal);
                int targetY = 68 - score * 59 / cursorIndex;
                if (gaugeY < 0) {
                    gaugeY = targetY;
                } else if (gaugeY < targetY) {
                    gaugeY++;
                } else if (gaugeY > targetY) {
                    gaugeY--;
                }
                sprites[42].draw(graphics, 36, gaugeY, 100, 0);
                cellDrawn = false;
            }
        }
        if (canSave && canExit && !closed && screenState == 83) {
            drawFooter();
            if (Settings.enabled) {
                int frame;
                if ((frame = uiSprites[0].currentFrame()) != 0) {
                    uiSprites[0].setFrame(0);
                }
                drawLocalizedText(10, 0, 316, 238, 40);
                if (frame != 0) {
                    uiSprites[0].setFrame(frame);
                }
            }
        }
        if (screenState == 83 && !closed && cellMode != 1) {
            int flag = actionFlags[actionIndex] == 1 ? 1 : 0;
            int hasBest;
            if ((hasBest = cameraX3[stageIndex] != 0 && cameraX3[stageIndex] != 65535 ? 1 : 0) != 0) {
                pressKeyOnce(0, lapTime < 20000L);
            }
            switch (cellMode) {
                case 6:
                    markKeyOnce(1);
                    break;
                case 21:
                    {
                        short threshold = animations[2][stageIndex];
                        int conv;
                        setHeldKey(1, Math.abs(conv = convertUnits(player.speed)) < threshold);
                        break;
                    }
                case 22:
                    {
                        int conv;
                        setHeldKey(1, Math.abs(conv = convertUnits(player.speed)) < targetTimes[stageIndex]);
                        break;
                    }
                default:
                    break;
            }
            if (cellMode == 16) {
                setHeldKey(2, distance > 70);
            }
            switch (cellMode) {
                case 10:
                case 17:
                case 19:
                case 23:
                    if (cellMode != 19) {
                        markKeyOnce(3);
                    }
                    if (flag != 0 && cellMode == 17 || !allKeysReleased) {
                        break;
                    }
                    recordKeyPress(keyTime, 3);
                    break;
                default:
                    break;
            }
            if (cellMode == 9) {
                markKeyOnce(4);
                if (allKeysReleased) {
                    recordKeyPress(keyTime, 4);
                }
            }
            if (cellMode == 5) {
                markKeyOnce(5);
            }
            if (cellMode == 4) {
                markKeyOnce(6);
            }
            if (cellMode == 7) {
                if (distance <= 20 || distance > 70) {
                    SoundPlayer.play(21, 0, 1);
                }
                setHeldKey(7, distance <= 20);
                setHeldKey(8, distance > 70);
            }
            if (cellMode == 20) {
                markKeyOnce(9);
            }
            if (hasBest != 0) {
                switch (cellMode) {
                    case 2:
                    case 17:
                    case 19:
                    case 23:
                        {
                            int scoreScaled = convertScale(scoreMove(player));
                            pressKeyOnce(10, scoreScaled <= 500);
                            pressKeyOnce(11, scoreScaled <= 200);
                            break;
                        }
                    default:
                        break;
                }
            }
            if (cellMode == 23) {
                setHeldKey(13, penaltyTimer > 0);
            }
            if (cellMode == 3) {
                setHeldKey(15, goalIndex > goalLimits[stageIndex]);
            }
            if (cellMode == 19) {
                markKeyOnce(14);
            }
        }
        allKeysReleased = false;
        if (screenState == 83 && !closed && cellMode != 1) {
            if (cellMode == 21) {
                uiSprites[0].setFrame(1);
                drawWrappedFontText(graphics, getString2(372), 0, 160, 105, 280, 240, 17);
                return;
            }
            if (holdCount > 0) {
                holdCount -= frameDelta;
                if (animTick % 4 < 2) {
                    uiSprites[0].setFrame(1);
                    drawWrappedFontText(graphics, getString2(hintId), 0, 160, 100, 280, 240, 3);
                }
            }
        }
    }
}
