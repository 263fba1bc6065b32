import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] colOffsets;
    private static int[] frameIds2;
    private static int[] slotOrder;
    private static int[] spawnSlots;
    private static int[] dx;
    private static int[] dy;
    private static int[] markerSlots;
    private static int[] heightTable;
    private static int[] colors;
    private static int[] laneOffsets;
    private static int[] frameOrder;
    static final int[][] colorTable;
    private static String[] labels;
    private static boolean finished;
    private static int[] dist;
    static String statusText;
    static int screenState;
    private static int introTimer;
    static int frameCounter3;
    static boolean hasTarget2;
    static long startTime;
    static long lastTime;
    private static String dataPath;
    private static int[] linkTable;
    private static boolean flagV;
    private static boolean blinkActive;
    private static boolean[] dirtyFlags;
    private static int[] choiceIndices;
    static int currentSlot;
    private static int startLevel;
    private static int defaultLayer;
    private static byte difficulty2;
    static boolean isHardMode;
    private static int[] charWidths;
    private static boolean boostActive;
    private static int[] bestTimes;
    private static int[] angles;
    private static int[] cursorX;
    private static int[] bestOffsets;
    static Sprite[] sprites;
    private static Sprite[] textures;
    private static short[] fxSprites;
    private static boolean[] activeLayers;
    private static Sprite[] uiSprites;
    static int eKeyCode;
    static int bKeyCode;
    static int mKeyCode;
    private static int cameraSegment;
    private static int cameraOffset2;
    private static int cameraX;
    static int baseOffset;
    static int countdown;
    static boolean blinking;
    static byte carSlot;
    static int carSpeed;
    static byte[] actionFlags;
    private static int pendingSlot;
    private static byte depthMode;
    static int[] bestTimes2;
    static int[] textIds;
    private static int[] bonusIds;
    private static int[] bonusTimes2;
    private static int[] bonusFrames;
    private static int[] rankTimes;
    private static int[] rankDeltas;
    private static int[] rankRows;
    private static int[] delays;
    private static int[][] actorSubC;
    private static int[][] actorSubD;
    private static int[][] actorSubE;
    private static int[] actorIds;
    private static int[] actorTypes;
    private static int[] actorPositions;
    private static int[][] actorSubF;
    private static int[][] actorSubG;
    private static int[] actorLinks;
    private static int[][] actorSubH;
    private static int[][] actorSubI;
    private static int[][] actorSubJ;
    private static int[][] actorSubK;
    private static byte[] activeTileSet;
    static int stageIndex;
    static int racerCount;
    private static boolean bannerHiding;
    private static short[][] pathTable;
    private static byte[] pathSides;
    static Racer player;
    static Racer[] actorSlots;
    private static boolean[] layerActive;
    static int tickCount;
    static int goalIndex;
    static int finishPosition;
    static boolean endOnWin;
    static boolean closed;
    private static int activeLayer2;
    private static int fadeAlpha2;
    private static int introPhase;
    private static int introStep2;
    private static int fadeStep;
    private static int[] initialTiles;
    private static int[] tileAttrs;
    private static byte[] layerKinds;
    public static boolean inRace;
    private static int counterY;
    public static int currentStage;
    private static int stageLevelId;
    private static int stageSlot;
    private static int raceState;
    private static boolean hasIntro;
    private static int introIndex;
    private static boolean hasIdle;
    private static boolean hasOutro;
    private static boolean hasFinish;
    public static boolean effectOneOn;
    private static boolean effectTwoOn;
    public static boolean effectThreeOn;
    private static int raceTicks;
    private static int raceStarted;
    private static int finishWait;
    private static int ghostTicks;
    private static int ghostState;
    private static int phaseTicks;
    private static int phaseTime;
    private static int backKey;
    private static int skipKey;
    private static int[] bufferedInput;
    private static int trackIndex;
    private static int[] overlayVisible;
    private static int alphaLevel;
    private static int fadeOffset;
    private static int hintY;
    private static int leftEnd;
    private static int rightOffset;
    private static int rightEnd;
    private static int menuIndex2;
    private static String headerText;
    private static short[] headerCoords;
    private static int headerBoxHeight;
    private static int lineTotal;
    private static int headerBoxWidth;
    private static int scrollBase;
    private static int charIndex;
    private static int nextLineStart;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight2;
    private static final int glyphStride;
    private static boolean showHint;
    private static boolean showOverlay;
    private static byte[] readBuffer;
    private static int readPos2;
    private static int readEnd;
    private static final byte[] shiftTable;
    public static Graphics graphics = null;


    private static boolean updateIntro3() {
        if (introPhase == 0) {
            attachCamera(actorSlots[racerCount - 1], 0);

            cameraX = 0;
            countdown = 60;
            introPhase++;
        } else if (introPhase == 1 || introPhase == 2) {
            cameraOffset2 -= introStep2;
        }

        renderFrame();

        if (cameraOffset2 >= 2048) {
            cameraSegment++;
            cameraOffset2 -= 2048;
        }

        if (cameraOffset2 < 0) {
            cameraSegment--;
            cameraOffset2 += 2048;
        }

        if (introPhase == 1 || introPhase == 2) {
            int targetSegment = player.segment + (player.segmentOffset - 640 < 0 ? -1 : 0);

            int wrapped = player.segmentOffset - 640 + (player.segmentOffset - 640 < 0 ? 2048 : 0);
            int targetOffset = (wrapped ^ (wrapped >> 31)) - (wrapped >> 31);
            if (cameraSegment <= targetSegment + 2 && cameraOffset2 < targetOffset) {
                introPhase = 2;
                if (cameraSegment <= targetSegment && cameraOffset2 < targetOffset) {
                    cameraOffset2 = targetOffset;
                }
            }
        }

        if (introPhase == 2) {
            int alpha = (fadeAlpha2 += fadeStep) > 255 ? 255 : fadeAlpha2;
            fillAlphaRect(0, 0, 320, 240, alpha, 0);
            StringBuffer debugText = new StringBuffer();
            debugText.append("transparency_alpha");
            debugText.append(alpha);
        }

        ++tickCount;

        drawSoftKey(5, !KeyConfig.swapped);
        if (isKeyPressed(KeyConfig.swapped ? 19 : 18)) {
            SoundPlayer.play(12, 0, 1);
            countdown = 0;
            return true;
        } else if (fadeAlpha2 > 300) {
            countdown = 0;
            return true;
        } else
            return false;
    }

    private static void loadLevels() {
        for (int i = 0; i < colorTable.length; ++i)
            layerActive[i] = false;

        layerActive[startLevel] = true;

        for (int i = 1; i < activeTileSet.length; ++i)
            layerActive[activeTileSet[i]] = true;

        for (int i = 0; i < layerActive.length; ++i) {
            int spriteId;
            sprites[spriteId = colorTable[i][1]] = null;
        }

        openResource("/7");

        for (int k = 0; k < layerActive.length; ++k) {
            int spriteId = colorTable[k][1];

            if (layerActive[k] && sprites[spriteId] == null) {
                loadSprite(spriteId, false);

                int t;

                for (t = 0; t < initialTiles.length; ++t)
                    sprites[spriteId].cacheModule(initialTiles[t]);

                for (t = 0; t < tileAttrs.length; ++t) {
                    int first = tileAttrs[t++];
                    int second = tileAttrs[t];
                    sprites[spriteId].cacheModulePair(first, second);
                }

                if (spriteId == colorTable[currentSlot][1]) {
                    activeLayer2 = spriteId;
                    prepareSprite(spriteId);
                }

                Sprite loaded;

                loaded = sprites[spriteId];
            }
        }

        closeResource();
    }

    private static void prepareSprite(int id) {
        if (sprites[id] == null) {
            int slot;

            slot = id;

            if (sprites[slot] == null) {
                openResource("/7");

                try {
                    loadSprite(slot, false);
                } catch (Exception exception) {
                }

                int t;

                for (t = 0; t < initialTiles.length; ++t)
                    sprites[slot].cacheModule(initialTiles[t]);

                for (t = 0; t < tileAttrs.length; ++t) {
                    int first = tileAttrs[t++];
                    int second = tileAttrs[t];
                    sprites[slot].cacheModulePair(first, second);
                }

                if (slot == colorTable[currentSlot][1]) {
                    activeLayer2 = slot;
                    prepareSprite(slot);
                }

                Sprite loaded;

                loaded = sprites[slot];

                closeResource();
            }
        } else {
            // Build the default-layer cache for every animation of each layer kind
            for (int kind = 0; kind < layerKinds.length; ++kind) {
                int count = sprites[id].countAnims(layerKinds[kind]);

                for (int j = 0; j < count; ++j) {
                    int anim = sprites[id].getAnim(layerKinds[kind], j);
                    if (sprites[id].findCached(anim, defaultLayer) == null)
                        sprites[id].buildCache(defaultLayer, anim, anim, -1);
                }
            }
        }
    }

    private static int updateBanner(int titleId, int[] stageIds) {
        int topY = 76;
        int subtitleId = stageIds[introIndex];

        int rectHeight = 20;

        if (introTimer >= 25) {
            if (introTimer < 50) {
                graphics.setColor(16777215);
                fillRect(0, topY, 320, rectHeight);
            } else {
                int panelColor = -1002423225;
                setAlphaColor(panelColor);
                fillTranslucent(graphics, 0, topY, 320, introTimer);
                graphics.setColor(16560708);
                drawLine(0, topY + introTimer, 320, topY + introTimer);
                drawLine(0, topY, 320, topY);
            }
        }

        if (introTimer >= 50) {
            uiSprites[0].selectPalette(0);

            if (titleId >= 0) {
                drawTitle(titleId, 0, 7, 86, 6);
            }

            if (introTimer >= 150) {
                if (subtitleId >= 0) {
                    int panelX = 9;
                    int panelY = 98;
                    int panelWidth = 302;
                    int panelHeight = 130;

                    int labelSlot = 1;

                    drawWrappedText(graphics, getText(subtitleId), labelSlot, panelX, panelY, panelWidth, panelHeight, 20);
                }
            }
        }

        if (introTimer == 150) {
            drawSoftKey(1, KeyConfig.swapped);
            if (isKeyPressed(KeyConfig.swapped ? 18 : 19)) {
                if (introIndex < stageIds.length - 1) {
                    introIndex++;
                } else {
                    SoundPlayer.play(12, 0, 1);
                    bannerHiding = true;
                    introTimer -= 25;
                }
            }
        } else if (!bannerHiding) {
            if (introTimer >= 50)
                introTimer += 25;

            introTimer += 25;

            if (introTimer > 150)
                introTimer = 150;
        } else {
            if (introTimer >= 50)
                introTimer -= 25;

            introTimer -= 25;
        }

        if (introTimer <= 0 && bannerHiding) {
            introIndex = 0;
            bannerHiding = false;
            pendingSlot = 0;
        }

        return introTimer;
    }

    private static boolean isAtCheckpoint() {
        if (actorSubD[stageIndex][counterY] == player.path) {
            if (actorSubE[stageIndex][counterY] == player.node && !inRace)
                return true;
        }

        return false;
    }

    private static void startStage() {
        currentStage = actorSubC[stageIndex][counterY];

        for (int i = 0; i < actorIds.length; i++) {
            if (actorIds[i] == currentStage) {
                stageSlot = i;
            }
        }

        stageLevelId = actorTypes[stageSlot];

        counterY++;
        inRace = true;

        raceState = 0;
        ghostState = 0;

        hasIntro = false;
        hasIdle = false;
        hasOutro = false;
        hasFinish = false;

        if (actorSubF[stageSlot].length > 0) {
            hasIntro = true;
        }

        if (actorSubG[stageSlot].length > 0) {
            hasIdle = true;
        }

        if (actorSubH[stageSlot].length > 0) {
            hasOutro = true;
        }

        if (actorSubI[stageSlot].length > 0) {
            hasFinish = true;
        }

        changeState(87);

        switch (currentStage) {
            case 45:
                clearKeyStates();

                player.targetSpeed = player.speed = toFixedPoint(30);

                if (player.state > 2) {
                    player.state = 2;
                    player.stateTimer = 0;
                }

                if (player.distanceTo(actorSlots[0]) >= 12288) {
                    ghostState = 1;
                } else {
                    if (actorSlots[0].state <= 2 && actorSlots[0].stateTimer <= 0) {
                        actorSlots[0].state = 3;
                        actorSlots[0].stateTimer = Tuning.stateTime >> 1;
                    }

                    actorSlots[0].targetSpeed = actorSlots[0].cruiseSpeed;
                }

                actorSlots[0].behavior = 18;

                updateActors(frameCounter3);

                break;

            default:
                break;
        }
    }

    private static void updateStageStart() {
        renderFrame();

        // Entering a step: skip the steps this stage has nothing for, or start their dialog
        label1:
        {
            label2:
            {
                label3:
                {
                    label4:
                    {
                        switch (raceState) {
                            case 0:
                                if (!hasIntro) {
                                    raceState++;
                                    introTimer = 0;
                                    break;
                                }

                                break label1;
                            case 1:
                                break;
                            case 2:
                                break label4;
                            case 3:
                                break label3;
                            case 4:
                                break label2;
                            default:
                                break label1;
                        }

                        if (hasIdle) {
                            if (introTimer == 0) {
                                if (sprites[3] == null) {
                                    loadDialogImages();
                                    loadDialogFrames();
                                    loadDialogFonts();
                                }

                                beginTrack(actorSubG[stageSlot]);
                                introTimer++;
                            }

                            break label1;
                        }

                        raceState++;
                        introTimer = 0;
                    }

                    if (stageLevelId != 1 && stageLevelId != 2) {
                        break label1;
                    }

                    raceState++;
                    introTimer = 0;
                }

                if (hasFinish) {
                    if (introTimer == 0) {
                        if (sprites[3] == null) {
                            loadDialogImages();
                            loadDialogFrames();
                            loadDialogFonts();
                        }

                        beginTrack(actorSubI[stageSlot]);
                        introTimer++;
                    }

                    break label1;
                }

                raceState++;
                introTimer = 0;
            }

            blinking = false;

            if (!hasOutro) {
                raceState++;
                introTimer = 0;
            }
        }

        switch (raceState) {
            case 0:
                if (hasIntro) {
                    if (updateBanner(actorPositions[stageSlot], actorSubF[stageSlot]) <= 0) {
                        raceState = 1;
                    }

                    break;
                }

                raceState = 1;
                break;
            case 1:
                if (hasIdle) {
                    if (!updateTrackScroll(true)) {
                        drawScene(true);
                        break;
                    }

                    raceState = 2;
                    raceTicks = 0;
                    raceStarted = 0;
                    break;
                }

                raceState = 2;
                raceTicks = 0;
                raceStarted = 0;
                break;
            case 2:
                raceTicks += frameCounter3;
                raceStarted++;

                if (stageLevelId != 1 && stageLevelId != 2) {
                    boolean scriptDone;

                    switch (currentStage) {
                        case 45:
                            if (player.steer == 1) {
                                player.steerBy(-128, carSpeed);
                            } else if (player.steer == 2) {
                                player.steerBy(128, carSpeed);
                            } else if (player.lateral > baseOffset) {
                                player.lateral -= 64;
                                if (player.lateral < baseOffset) {
                                    player.lateral = baseOffset;
                                }
                            } else if (player.lateral < baseOffset) {
                                player.lateral += 64;
                                if (player.lateral > baseOffset) {
                                    player.lateral = baseOffset;
                                }
                            }

                            if (ghostState == 0) {
                                player.targetSpeed = player.speed = toFixedPoint(30);
                                if (actorSlots[0].state <= 2 && actorSlots[0].stateTimer <= 0) {
                                    actorSlots[0].state = 3;
                                    actorSlots[0].stateTimer = Tuning.stateTime >> 1;
                                }
                                actorSlots[0].targetSpeed = actorSlots[0].cruiseSpeed;
                                updateActors(frameCounter3);
                                if (player.distanceTo(actorSlots[0]) >= 12288) {
                                    ghostState = 1;
                                }
                                scriptDone = false;
                                break;
                            }

                            if (ghostState == 1) {
                                int laneShift = -6;
                                if (pathSides[actorSlots[0].path] == 3 || pathSides[actorSlots[0].path] == 0) {
                                    laneShift = 6;
                                }
                                actorSlots[0].spawnAt(player.path, player.node + laneShift, 0, 2, (player.direction + 2) % 4);
                                actorSlots[0].moveTo(player.path, player.node + laneShift, 2, 0);
                                actorSlots[0].depth = player.depth;
                                actorSlots[0].targetSpeed = actorSlots[0].speed = toFixedPoint(80);
                                actorSlots[0].setDelay(100);
                                ghostState = 2;
                                scriptDone = false;
                                break;
                            }

                            if (ghostState == 2) {
                                actorSlots[0].depth = player.depth;
                                player.targetSpeed = player.speed = toFixedPoint(30);
                                actorSlots[0].targetSpeed = actorSlots[0].speed = toFixedPoint(80);
                                updateActors(frameCounter3);
                                new StringBuffer().append("SegOn\tP=").append(player.segment).append("; E=").append(actorSlots[0].segment);
                                int ghostSegment = reverseIndex(player.path, actorSlots[0].segment);
                                if (!player.locked && ghostSegment == player.segment) {
                                    player.throttle = 0;
                                    player.setMotion(0, player.speed);
                                    ghostTicks = 0;
                                    finishWait = 0;
                                    ghostState = 3;
                                }
                                scriptDone = false;
                                break;
                            }

                            if (ghostState == 3) {
                                updateActors(frameCounter3);
                                int waitFrames = 30;
                                boolean waited;
                                if (finishWait - waitFrames == 0) {
                                    waited = true;
                                } else {
                                    finishWait++;
                                    waited = false;
                                }

                                if (waited) {
                                    scriptDone = true;
                                    break;
                                }
                            }

                            scriptDone = false;
                            break;
                        default:
                            scriptDone = false;
                            break;
                    }

                    if (scriptDone) {
                        raceState = 4;
                    }

                    break;
                }

                raceState = 4;
                break;
            case 3:
                if (hasFinish) {
                    if (!updateTrackScroll(true)) {
                        drawScene(true);
                        break;
                    }

                    raceState = 5;
                    break;
                }

                raceState = 5;
                break;
            case 4:
                if (hasOutro) {
                    if (updateBanner(actorLinks[stageSlot], actorSubH[stageSlot]) <= 0) {
                        raceState = 3;
                    }

                    break;
                }

                raceState = 3;
                break;
            case 5:
                renderFrame();
                inRace = false;

                if (actorSubK.length > stageSlot && actorSubK[stageSlot] != null && actorSubK[stageSlot].length > 0) {
                    for (int k = 0; k < actorSubK[stageSlot].length; k++) {
                        if (actorSubK[stageSlot][k] == 0)
                            effectOneOn = false;
                        else if (actorSubK[stageSlot][k] == 1)
                            effectTwoOn = false;
                        else if (actorSubK[stageSlot][k] == 2)
                            effectThreeOn = false;
                    }
                }

                if (actorSubJ.length > stageSlot && actorSubJ[stageSlot] != null && actorSubJ[stageSlot].length > 0) {
                    for (int k = 0; k < actorSubJ[stageSlot].length; k++) {
                        if (actorSubJ[stageSlot][k] == 0)
                            effectOneOn = true;
                        else if (actorSubJ[stageSlot][k] == 1)
                            effectTwoOn = true;
                        else if (actorSubJ[stageSlot][k] == 2)
                            effectThreeOn = true;
                    }
                }

                changeState(83);

                setScreen(0);

                switch (currentStage) {
                    case 45:
                        endOnWin = false;
                        closed = true;
                        goalIndex = 1;
                        finishPosition = 1;

                        drawFooter();
                        return;

                    default:
                        drawFooter();
                        return;
                }
            default:
                break;
        }

        drawFooter();
    }

    private static void updateRace() {
        phaseTime += frameCounter3;

        switch (phaseTicks) {
            case 0: {
                Racer ghost = actorSlots[0];

                ghost.think(frameCounter3);

                ghost.advance(frameCounter3);

                ghost.refresh();

                int ghostAheadDist;

                int offsetX = (((ghostAheadDist = reverseIndex(player.path, ghost.segment)) - player.segment << 11) - ghost.segmentOffset) *
                        -2000 / 10240 - 100;

                ghost.depth = ghost.drawDepth = player.depth + offsetX;

                if (ghostAheadDist <= player.segment) {
                    blinking = false;
                }

                break;
            }
            case 1:
                if (player.isFinished() && phaseTime >= 10000) {
                    blinking = false;
                    player.finish();
                } else {
                    clearKeys();

                    player.update(frameCounter3);

                    updateCamera();
                }

                break;
            default:
                break;
        }

        if (blinking) {
            if (countdown < 30) {
                countdown += 6;
            }
        } else if ((countdown -= 6) <= 0) {
            countdown = 0;
            phaseTicks = -1;
            setScreen(5);
            changeState(83);
        }

        renderFrame();

        drawHud();
    }

    // Reads a count byte followed by that many two-byte values; every third value marks an active layer
    private static int[] readSegmentData(byte[] data, int offset, boolean verify) {
        int size = data.length - offset;
        readBuffer = data;
        readPos2 = offset;
        readEnd = offset + size;
        int markLayers = 1;
        ensureAvailable(1);
        int count = readBuffer[readPos2++] & 0xFF;
        int[] array = new int[count];

        for (int i = 0; i < count; ++i) {
            ensureAvailable(2);
            int value = 0;

            for (int j = 0; j < 2; ++j) {
                value |= (readBuffer[readPos2++] & 0xFF) << shiftTable[j];
            }

            array[i] = value;
        }

        if (markLayers != 0) {
            for (int i = 0; i < count; i += 3) {
                activeLayers[array[i]] = true;
            }
        }

        readBuffer = null;
        return array;
    }

    private static void beginTrack(int[] src) {
        if (bufferedInput == src) {
            return;
        }

        showHint = false;
        showOverlay = true;
        bufferedInput = src;
        trackIndex = -1;

        for (int i = 0; i < 5; i++) {
            overlayVisible[i] = -1;
        }

        alphaLevel = 0;
        leftEnd = -1;
        rightEnd = -1;
        headerText = null;
        headerCoords = null;
        menuIndex2 = -1;

        lineHeight2 = uiSprites[1].getFontHeight() + uiSprites[1].getLineSpacing();
        headerBoxHeight = (textHeight + uiSprites[1].getLineSpacing()) / lineHeight2;

        overlayVisible[0] = 0;
        alphaLevel = 255;
        overlayVisible[1] = 1;
        fadeOffset = -240;

        graphics.setColor(0);

        fillArea(graphics, 0, 0, 320, 240);
    }

    private static void advanceTrack() {
        showHint = false;
        overlayVisible[4] = -1;

        if ((trackIndex < 0 ? 0 : trackIndex + 3) >= bufferedInput.length) {
            bufferedInput = null;
            return;
        }

        int next = (trackIndex < 0 ? 0 : trackIndex + 3);
        int who = bufferedInput[next];
        int side = bufferedInput[next + 1];
        who += 5;

        switch (side) {
            case 0:
                if (leftEnd < 0) {
                    overlayVisible[2] = 1;
                    leftEnd = who;
                    hintY = -100;
                    trackIndex = next;
                    menuIndex2 = side;
                } else if (isSegmentChanged(who, leftEnd)) {
                    overlayVisible[2] = 2;
                } else {
                    leftEnd = who;
                    trackIndex = next;
                    menuIndex2 = side;
                    startTrackEntry();
                }
                break;
            case 1:
                if (rightEnd < 0) {
                    overlayVisible[3] = 1;
                    rightEnd = who;
                    rightOffset = 100;
                    trackIndex = next;
                    menuIndex2 = side;
                } else if (isSegmentChanged(who, rightEnd)) {
                    overlayVisible[3] = 2;
                } else {
                    rightEnd = who;
                    trackIndex = next;
                    menuIndex2 = side;
                    startTrackEntry();
                }
                break;
            default:
                break;
        }
    }

    private static void startTrackEntry() {
        overlayVisible[4] = 1;
        headerBoxWidth = 0;
        scrollBase = 0;
        charIndex = 0;
        headerText = getText(bufferedInput[trackIndex + 2]);

        uiSprites[1].selectPalette(0);

        headerCoords = uiSprites[1].wrapText(headerText, textWidth, textHeight);
        lineTotal = headerCoords[0];

        if (lineTotal <= headerBoxHeight) {
            nextLineStart = -1;
        } else {
            nextLineStart = headerCoords[(headerBoxHeight - 1) * glyphStride + 1];
        }
    }

    private static boolean isSegmentChanged(int next, int current) {
        switch (next) {
            case 5:
            case 6:
                if ((current + next) != 11) {
                    return true;
                }
                break;
            default:
                if (current != next) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static int clampStep(int value, int target, int step) {
        int result = value + step;

        if ((step > 0 && result > target) || (step < 0 && result < target)) {
            result = target;
        }

        return result;
    }

    private static boolean updateTrackScroll(boolean interruptible) {
        if (showHint) {
            if (isKeyPressed(5) || isKeyPressed(11)) {
                advanceTrack();
                SoundPlayer.play(11, 0, 1);
            } else if (isKeyPressed(backKey)) {

            }
        }

        if (!showOverlay || !isKeyPressed(skipKey)) {
            if (overlayVisible[0] == 1 && 255 == (alphaLevel = clampStep(alphaLevel, 255, 16))) {
                overlayVisible[0] = 0;
                overlayVisible[1] = 1;
                fadeOffset = -240;
            }

            if (overlayVisible[1] == 1 && 0 == (fadeOffset = clampStep(fadeOffset, 0, 24))) {
                overlayVisible[1] = 0;
                advanceTrack();
            }

            if (overlayVisible[2] == 1) {
                if (0 == (hintY = clampStep(hintY, 0, 10))) {
                    overlayVisible[2] = 0;
                    startTrackEntry();
                }
            } else if (overlayVisible[2] == 2) {
                if (-100 == (hintY = clampStep(hintY, -100, -20))) {
                    overlayVisible[2] = -1;
                    leftEnd = -1;
                    advanceTrack();
                }
            }

            if (overlayVisible[3] == 1) {
                if (0 == (rightOffset = clampStep(rightOffset, 0, -10))) {
                    overlayVisible[3] = 0;
                    startTrackEntry();
                }
            } else if (overlayVisible[3] == 2) {
                if (100 == (rightOffset = clampStep(rightOffset, 100, 20))) {
                    overlayVisible[3] = -1;
                    rightEnd = -1;
                    advanceTrack();
                }
            }

            if (overlayVisible[4] == 1) {
                int next = charIndex + 4;
                int textLength = headerText.length();
                int target = next;
                charIndex = Math.min(next, textLength);

                if (charIndex == headerText.length()) {
                    overlayVisible[4] = 0;
                    showHint = true;
                }

                // Scroll down one line each time the typed text reaches the start of the next hidden line
                while (nextLineStart >= 0 && charIndex >= nextLineStart) {
                    headerBoxWidth++;
                    nextLineStart = headerBoxWidth + headerBoxHeight == lineTotal ? -1 : headerCoords[(headerBoxWidth + headerBoxHeight - 1) * glyphStride + 1];
                    scrollBase = headerCoords[(headerBoxWidth - 1) * glyphStride + 1];
                }
            }
        } else {
            bufferedInput = null;
            SoundPlayer.play(11, 0, 1);

        }

        if (bufferedInput == null) {
            SoundPlayer.stop();
        } else {
            SoundPlayer.play(9, 0, 1);
        }

        return bufferedInput == null;
    }
}
