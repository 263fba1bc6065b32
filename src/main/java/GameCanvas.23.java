import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int[] levelFlags;
    private static int[] levelBonuses;
    private static int[] levelGoals;
    private static int[] levelRewards;
    private static int[] levelLimits;
    static final int[][] characterDefs;
    private static String[] menuLabels;
    private static int[][] tileLayers;
    private static boolean paused;
    private static int[] keyCodes;
    private static StringBuffer textBuffer;
    private static int[][] gridTemplate;
    static int screenWidth;
    static int screenHeight;
    private static int loadStage;
    static boolean levelRunning;
    static int frameCounter;
    static int tickCount;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    static boolean levelFinished;
    static long elapsedTime;
    static long pauseTime;
    private static int[] keyHoldTimes;
    private static boolean fastForward;
    private static boolean showGrid;
    private static int[] particleX;
    private static boolean debugMode;
    private static boolean hintsShown;
    private static boolean tutorialDone;
    static int playerCharacter;
    private static int defaultCharacter;
    private static int playerSkin;
    private static int defaultSkin;
    private static boolean flashActive;
    private static int[] bonusValues;
    private static boolean confirmPending;
    private static byte difficulty;
    private static boolean menuOpen;
    static int comboCount;
    private static int remainingTries;
    private static int[] soundIds;
    private static int[] musicIds;
    private static int energy;
    static SpriteBank[] spriteBanks;
    private static int[][] animFrames;
    private static int[] palette;
    static int score;
    static boolean scoreChanged;
    private static int bonusTimer;
    static int penaltyCount;
    static boolean timeWarning;
    private static boolean shakeActive;
    static int language;
    private static int collectedItems;
    static int distance;
    static int menuIndex;
    static int menuScroll;
    static int startHeight;
    static int stepCount;
    private static int fadeLevel;
    static boolean fading;
    static int crashCount;
    static int overtakes;
    private static int playerRank;
    private static int speedLimit;
    private static int scaledSpeedLimit;
    private static int accelRate;
    private static int scaledAccelRate;
    private static int spawnedCount;
    static byte laneCount;
    static int laneWidth;
    private static int rowCount;
    private static byte[] tileFlags;
    static byte[] forwardLinks;
    static byte[] backwardLinks;
    static short[] segmentLengths;
    static short[] laneInfoOffsets;
    static boolean[] reversedSegments;
    static byte[] laneInfo;
    static boolean nightMode;
    static int selectedItem;
    static boolean goalReached;
    static int[][] edgeTypes;
    static int currentArea;
    static int routeMask;
    private static byte gameMode;
    static byte[] characterOverride;
    private static boolean levelLoaded;
    private static boolean soundLoaded;
    static int modeIndex;
    private static int checkpointIndex;
    static int[] timeLimits;
    private static int[] altTimeLimits;
    static boolean timeUp;
    static int[] levelTypes;
    private static int[] shortcutFlags;
    private static int[] bonusFlags;
    private static int[] mixedOpponents;
    private static int[] startFuel;
    private static int[] fuelRates;
    static int[] lapCounts;
    private static int[] ownerByLink;
    private static int[] linkColumns;
    private static int[] startOffsets;
    static int[] goalSegments;
    static int[] goalColumns;
    private static int[] startSpeeds;
    private static int[] rankDeltas;
    private static int[][] levelCharacters;
    private static int[] opponentPoolSizes;
    private static int[][] opponentPools;
    private static int[] allyPoolSizes;
    private static int[][] allyPools;
    private static int[] levelMusic;
    static int[] opponentSpeeds;
    static int[][] goalSegmentTable;
    static int[][] goalColumnTable;
    private static byte[] pathTypes;
    private static boolean[] levelNight;
    static byte[] chaseDelays;
    private static short[] objectDataLengths;
    private static short[][] objectData;
    private static byte[] characterIds;
    private static int[][] levelRoutes;
    private static int[] opponentStartSegments;
    private static int[] opponentStartColumns;
    private static int[] opponentEndSegments;
    private static int[] opponentEndColumns;
    private static int[][] opponentRoutes;
    private static byte[] opponentStartDirections;
    static int goalSegment;
    static int goalColumn;
    static int goalProgress;
    static int levelType;
    static int levelIndex;
    static int opponentCount;
    static int endTimer;
    static long timeLimit;
    static long timeElapsed;
    static long bonusTime;
    static long altTimeLimit;
    private static int[] routeNodes;
    private static int[] routePath;
    private static int[] opponentRouteNodes;
    private static int routeNodeCount;
    private static int opponentRouteLength;
    static int lapIndex;
    private static int startDirection;
    private static int startColumn;
    private static int startSegment;
    static int leadDistance;
    static int initialLeadDistance;
    static long lastLapTime;
    static int overtakeCount;
    static int racePosition;
    static Actor player;
    static boolean playerActive;
    static Actor[] allies;
    static boolean countdownActive;
    static int countdownTimer;
    static int chaseDelay;
    static Actor[] opponents;
    private static int lastSkin;
    private static Actor[] racers;
    static Actor ghost;
    static boolean ghostActive;
    static int ghostTimer;
    static int fuel;
    private static int maxFuel;
    static int turboTimer;
    static int fuelRate;
    private static int fuelWarning;
    static int stuntScore;
    static int nearMissCount;
    static int nearMissTimer;
    static int coinCount;
    static int gemCount;
    static int keyCount;
    static int multiplier;
    static boolean leftBlocked;
    static boolean rightBlocked;
    static boolean cameraLocked;
    private static int hudDelay;
    static int hudTimer;
    static int hudSpeed;
    static boolean bossActive;
    static int damageTaken;
    private static int loadedBankIndex;
    private static int highlightRow;
    private static boolean hudDirty;
    private static boolean backgroundDirty;
    private static Overlay activeOverlay;
    private static int highlightCol;
    private static int maxEnergy;
    private static int maxTries;
    private static int[][] activeGrid;
    static boolean gridSolved;
    public static boolean gameOver;
    private static int gameOverTimer;
    private static boolean shortcutsEnabled;
    public static boolean bonusEnabled;
    static short[][] cellAttributes;
    static short[][] cellParams;
    static short[][] cellExtras;
    private static boolean[][] cellVisited;
    private static int[] pendingActions;
    private static int tipDelay;

    private static void startLevel(int level) {
        Actor.movementLocked = false;
        Actor.drawEnabled = true;
        levelLoaded = false;
        pendingActions = null;
        highlightRow = -1;
        highlightCol = -1;
        SoundPlayer.queuedSound = 0;
        clearKeyStates();
        activeOverlay = null;
        bossActive = false;
        opponentCount = rankDeltas[levelIndex];
        if (startSegment == -1) {
            // 254 means: restart where the player currently stands
            if (ownerByLink[level] == 254 && player.segment != 255) {
                startSegment = player.segment;
                startColumn = player.column;
                startDirection = player.direction;
            } else {
                startSegment = ownerByLink[level];
                startColumn = linkColumns[level];
                startDirection = pathTypes[level];
            }
        }
        for (int i = 0; i < keyHoldTimes.length; i++) {
            keyHoldTimes[i] = 0;
        }
        gameOver = false;
        gameOverTimer = 0;
        routeNodeCount = 0;
        Actor.collisionPending = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < cellAttributes[row].length; col++) {
                cellAttributes[row][col] = 0;
            }
        }
        // each object record holds five shorts: attribute, row, column, parameter, extra
        for (int i = 0; i < (objectDataLengths[level] & 0xffff) / 5; i++) {
            short attribute = objectData[level][i * 5];
            short row = objectData[level][i * 5 + 1];
            short column = objectData[level][i * 5 + 2];
            short param = objectData[level][i * 5 + 3];
            short extra = objectData[level][i * 5 + 4];
            if (row < cellAttributes.length && column + 10 < cellAttributes[row].length) {
                cellAttributes[row][column + 10] = attribute;
                cellParams[row][column + 10] = param;
                cellExtras[row][column + 10] = extra;
                cellVisited[row][column + 10] = false;
                if (reversedSegments[row] && column >= 0 && column < segmentLengths[row]) {
                    cellAttributes[row][column + 10] |= 0x800;
                }
            }
        }
        int segment = startSegment;
        int column = startColumn;
        int direction = startDirection;
        spawnedCount = 0;
        for (int i = 0; i < allies.length; i++) {
            allies[i].active = false;
        }
        ghost.active = false;
        int startLane = opponentCount % 2 == 0 ? 1 : 2;
        int heightOffset = 0;
        int playerColumn;
        if (direction != 0 && direction != 3) {
            if (levelTypes[levelIndex] == 7) {
                playerColumn = column - startOffsets[levelIndex];
            } else {
                playerColumn = column - opponentCount;
            }
        } else if (levelTypes[levelIndex] == 7) {
            playerColumn = column + startOffsets[levelIndex];
        } else {
            playerColumn = column + opponentCount;
            heightOffset -= 1024;
        }
        player.place(segment, playerColumn, heightOffset, startLane, direction);
        player.snapToTrack();
        player.lateralSpeed = 0;
        if (reversedSegments[player.segment] != player.reversed) {
            player.flipDirection();
        }
        Actor.totalCrashes = 0;
        for (int i = 0; i < opponents.length; i++) {
            if (opponents[i] != null) {
                opponents[i].active = false;
                opponents[i].crashTimer = 0;
                opponents[i].spinTimer = 0;
                opponents[i].crashed = false;
            }
        }
        goalReached = false;
        goalSegment = -1;
        goalColumn = -1;
        resetCamera(player, 0);
        player.height += startHeight;
        player.baseHeight = startHeight;
        player.targetHeight = startHeight;
        updateViewport();
        renderTile(currentArea, true);
        selectedItem = -1;
        cameraLocked = false;
        refreshCamera();
        fadeLevel = 128;
        fading = false;
        for (int i = 0; i < 5; i++) {
            if (opponents[i] != null) {
                opponents[i].maxSpeed = opponentSpeeds[levelIndex];
            }
        }
        setupFollowers();
        scaledSpeedLimit = fromFixed(speedLimit * ScreenInfo.scale);
        scaledAccelRate = fromFixed(accelRate * ScreenInfo.scale);
        score = 0;
        scoreChanged = false;
        comboCount = 0;
        energy = maxEnergy;
        collectedItems = 0;
        distance = 0;
        Actor.resetShared();
        resetHud();
        ghostTimer = 0;
        stepCount = 0;
        Actor.bumpCount = 0;
        setMessage(0);
        fuelWarning = 0;
        countdownTimer = 0;
        chaseDelay = 0;
        countdownActive = true;
        remainingTries = maxTries;
        // stages: 0 race state, 1 goals and route, 2 player and allies, 3 opponents
        loadStage = 0;
        while (loadStage <= 3) {
            switch (loadStage) {
                case 0:
                    crashCount = 0;
                    playerActive = true;
                    player.braking = false;
                    player.boostTime = 0;
                    player.startDelay = 0;
                    player.airTime = 0;
                    levelFinished = false;
                    elapsedTime = 0L;
                    pauseTime = 0L;
                    levelRunning = true;
                    timeWarning = false;
                    overtakes = 0;
                    penaltyCount = 0;
                    bonusTimer = 0;
                    checkpointIndex = 0;
                    lastLapTime = 0L;
                    multiplier = 1;
                    levelType = levelTypes[level];
                    opponentCount = rankDeltas[level];
                    shortcutsEnabled = shortcutFlags[level] == 1;
                    bonusEnabled = bonusFlags[level] == 1;
                    bonusTime = 0L;
                    if (levelType == 4) {
                        stuntScore = 0;
                    }
                    goalSegment = goalSegments[level];
                    goalColumn = goalColumns[level];
                    goalProgress = 0;
                    nightMode = levelNight[level];
                    Actor.overtakeTicks = 0;
                    goalReached = false;
                    ghostActive = false;
                    overtakeCount = 0;
                    racePosition = opponentCount;
                    pendingTrigger = -1;
                    pendingEvent = -1;
                    turboTimer = 0;
                    break;
                case 1:
                    {
                        for (int i = 0; i < 3; i++) {
                            if (allies[i] != null) {
                                allies[i].active = false;
                            }
                        }
                        player.goalIndex = 0;
                        leftBlocked = false;
                        rightBlocked = false;
                        goalSegment = goalSegmentTable[level][player.goalIndex];
                        goalColumn = goalColumnTable[level][player.goalIndex];
                        goalSegments[level] = goalSegment;
                        goalColumns[level] = goalColumn;
                        goalProgress = 0;
                        placeGoalMarker();
                        updateDirectionArrow();
                        playerRank = computeRank(player);
                        if (levelRoutes[levelIndex] != null && levelType != 11) {
                            int routeLevel = levelIndex;
                            if (levelRoutes[routeLevel] != null) {
                                int[] route = levelRoutes[routeLevel];
                                int length = levelRoutes[routeLevel].length;
                                byte links = -1;
                                int node;
                                // nodes: start direction, start segment, the route's segments, final direction
                                for (node = 0; node < length + 2; node++) {
                                    if (node == 0) {
                                        routeNodes[node] = pathTypes[routeLevel];
                                    } else if (node == 1) {
                                        int seg;
                                        routeNodes[node] = seg = ownerByLink[routeLevel];
                                        if (pathTypes[routeLevel] != 0 && pathTypes[routeLevel] != 3) {
                                            links = forwardLinks[seg];
                                        } else {
                                            links = backwardLinks[seg];
                                        }
                                    } else if (node == length + 1) {
                                        routeNodes[node] = route[length - 2];
                                    } else {
                                        int seg;
                                        routeNodes[node] = seg = edgeTypes[links][route[node - 2]];
                                        if (route[node - 2] != 0 && route[node - 2] != 3) {
                                            links = forwardLinks[seg];
                                        } else {
                                            links = backwardLinks[seg];
                                        }
                                    }
                                }
                                routeNodeCount = node;
                                int pathLength;
                                if ((pathLength = node - 2) > 0) {
                                    if (lapCounts[routeLevel] > 1) {
                                        pathLength += (routeNodeCount - 2 - 1) * (lapCounts[routeLevel] - 1);
                                    }
                                    routePath = new int[pathLength];
                                    int pos = 0;
                                    // later laps skip the start segment, it closes the previous lap
                                    for (int lap = 0; lap < lapCounts[routeLevel]; lap++) {
                                        for (int k = 1; k < routeNodeCount - 1; k++) {
                                            if (lap <= 0 || k != 1) {
                                                routePath[pos++] = routeNodes[k];
                                            }
                                        }
                                    }
                                }
                            }
                            if (levelType == 3 || levelType == 7) {
                                int leftDir = (player.direction + 3) % 4;
                                int aheadDir = player.direction;
                                int rightDir = (player.direction + 1) % 4;
                                byte links;
                                if (player.direction != 0 && player.direction != 3) {
                                    links = forwardLinks[player.segment];
                                } else {
                                    links = backwardLinks[player.segment];
                                }
                                int leftSeg = edgeTypes[links][leftDir];
                                int aheadSeg = edgeTypes[links][aheadDir];
                                int rightSeg = edgeTypes[links][rightDir];
                                routeMask = 0;
                                int target = nextRouteSegment(player.segment, routeNodes, routeNodeCount);
                                if (leftSeg == target) {
                                    routeMask |= 1;
                                }
                                if (aheadSeg == target) {
                                    routeMask |= 2;
                                }
                                if (rightSeg == target) {
                                    routeMask |= 4;
                                }
                            }
                        }
                        maxFuel = fuel = startFuel[level] << 12;
                        fuelRate = fuelRates[level];
                        player.crashTimer = 0;
                        player.spinTimer = 0;
                        player.crashed = false;
                        player.targetSpeed = player.speed = toSpeed(startSpeeds[level]);
                        player.racerId = 5;
                        player.jumping = false;
                        player.sliding = false;
                        player.damage = 0;
                        player.snapToTrack();
                        resetPowerUps();
                        keyCount = 0;
                        coinCount = 0;
                        gemCount = 0;
                        damageTaken = 0;
                        // 65535 marks a level without time limit
                        if (timeLimits[level] != 65535) {
                            timeLimit = timeLimits[level] * 1000;
                        } else {
                            timeLimit = 0L;
                        }
                        if (levelType == 22) {
                            altTimeLimit = altTimeLimits[levelIndex] * 1000;
                        }
                        timeElapsed = 0L;
                        lapIndex = 0;
                        break;
                    }
                case 2:
                    {
                        if (characterOverride[modeIndex] == 1 && levelCharacters[levelIndex][0] != 0) {
                            byte character = characterIds[levelCharacters[levelIndex][0]];
                            playerCharacter = character;
                            player.baseCharacter = character;
                            player.character = character;
                            player.skin = playerSkin = levelCharacters[levelIndex][1];
                            if (playerCharacter != defaultCharacter) {
                                if (loadedBankIndex >= 0 && loadedBankIndex < spriteBanks.length) {
                                    spriteBanks[loadedBankIndex].unload();
                                }
                                loadSpriteBank(loadedBankIndex = characterDefs[playerCharacter][1]);
                            }
                        } else {
                            int character = defaultCharacter;
                            playerCharacter = character;
                            player.baseCharacter = character;
                            player.character = character;
                            player.skin = playerSkin = defaultSkin;
                            loadSpriteBank(loadedBankIndex = characterDefs[playerCharacter][1]);
                        }
                        applyCharacter(characterDefs[playerCharacter][0], player);
                        for (int i = 0; i < 3; i++) {
                            if (allyPoolSizes[levelIndex] > 0) {
                                int pick = randomInt(0, allyPoolSizes[levelIndex]);
                                byte character;
                                if ((character = characterIds[allyPools[levelIndex][pick]]) == 0 && spriteBanks[characterDefs[character][1]] == null) {
                                    allies[i].character = playerCharacter;
                                } else {
                                    allies[i].character = character;
                                }
                            } else {
                                allies[i].character = playerCharacter;
                            }
                            applyCharacter(characterDefs[allies[i].character][0], allies[i]);
                        }
                        break;
                    }
                case 3:
                    resetObstacles(false);
                    lastSkin = 0;
                    if (levelType == 18) {
                        opponents[0].pursued = true;
                        opponents[1].pursuer = true;
                    }
                    for (int i = 0; i < 5; i++) {
                        // the pool holds pairs of character id and skin
                        int pick = randomInt(0, opponentPoolSizes[levelIndex] / 2);
                        byte character;
                        if ((character = characterIds[opponentPools[levelIndex][pick << 1]]) == 0 && spriteBanks[characterDefs[character][1]] == null) {
                            opponents[i].character = playerCharacter;
                        } else {
                            opponents[i].character = character;
                        }
                        if (i == 0) {
                            opponents[i].skin = opponentPools[levelIndex][(pick << 1) + 1];
                        }
                        applyCharacter(characterDefs[playerCharacter][0], opponents[i]);
                        if (i < opponentCount) {
                            opponents[i].special = false;
                            int bank = characterDefs[opponents[i].character][1];
                            if (mixedOpponents[levelIndex] == 1) {
                                if (i == 0) {
                                    opponents[i].special = true;
                                } else {
                                    int allyPick = randomInt(0, allyPoolSizes[levelIndex]);
                                    opponents[i].character = characterIds[allyPools[levelIndex][allyPick]];
                                    bank = characterDefs[opponents[i].character][1];
                                }
                            }
                            int variants = spriteBanks[bank].variantCount - 2;
                            int skin = 0;
                            if (variants > 1 && lastSkin == 0) {
                                randomInt(0, variants);
                                for (; variants > 1 && skin == lastSkin; skin = (lastSkin + 1) % (spriteBanks[bank].variantCount - 1)) {}
                                // avoid the player's own look on the same character
                                if (opponents[i].character == player.character) {
                                    for (; skin == player.skin; skin = (skin + 1) % (spriteBanks[bank].variantCount - 1)) {}
                                }
                            }
                            lastSkin = skin;
                            if (i > 0) {
                                opponents[i].skin = lastSkin;
                            }
                            if (opponents[i].special && opponents[i].character == 2) {
                                opponents[i].skin = 0;
                            }
                            opponents[i].startDelay = 0;
                            int startSeg = ownerByLink[levelIndex];
                            int lane;
                            if (levelTypes[levelIndex] == 16) {
                                lane = player.lane;
                            } else if (levelType != 16 && levelType != 7) {
                                lane = Math.abs(1 + i % 2);
                            } else {
                                lane = player.lane;
                            }
                            opponents[i].racerId = i;
                            opponents[i].startPosition = opponentCount - i;
                            int dir = player.direction;
                            int col;
                            if (levelType != 9 && (levelType != 18 || !opponents[i].pursuer)) {
                                if (levelType == 7) {
                                    col = linkColumns[levelIndex];
                                    opponents[i].startDelay = startOffsets[levelIndex];
                                } else if (levelType == 2 && opponentCount == 1) {
                                    startSeg = opponentStartSegments[levelIndex];
                                    col = opponentStartColumns[levelIndex];
                                    if ((dir = opponentStartDirections[levelIndex]) != 0 && dir != 3) {
                                        opponents[i].reversed = false;
                                    } else {
                                        opponents[i].reversed = true;
                                    }
                                } else {
                                    int baseCol = linkColumns[levelIndex];
                                    if (player.reversed) {
                                        col = baseCol - i + opponentCount;
                                    } else {
                                        col = baseCol + i - opponentCount;
                                    }
                                    opponents[i].startDelay += i + 1;
                                }
                            } else {
                                // chaser starts ahead of the player, facing back, inside the free lanes
                                chaseDelay = chaseDelays[levelIndex] * 1000;
                                lane = (laneWidth * (laneCount >> 1) + player.xOffset) / laneWidth;
                                int cellCol = player.cellColumn;
                                int leftEdge = laneInfo[laneInfoOffsets[player.segment] + cellCol] >> 2 & 3;
                                int rightEdge = laneInfo[laneInfoOffsets[player.segment] + cellCol] >> 4 & 3;
                                if (lane <= leftEdge) {
                                    lane = leftEdge + 1;
                                } else if (lane >= laneCount - rightEdge) {
                                    lane = laneCount - rightEdge;
                                }
                                opponents[i].reversed = !player.reversed;
                                dir = (player.direction + 2) % 4;
                                col = player.cellColumn + 5;
                            }
                            opponents[i].place(startSeg, col, player.trackOffset, lane, dir);
                            opponents[i].setTarget(startSeg, col, lane, player.trackOffset);
                            if (levelType == 2 && opponentCount == 1) {
                                if (opponentRoutes[levelIndex].length > 0) {
                                    int routeLevel = levelIndex;
                                    int routeStartCol = opponentStartColumns[levelIndex];
                                    int routeEndSeg = opponentEndSegments[levelIndex];
                                    int routeEndCol = opponentEndColumns[levelIndex];
                                    int[] route = new int[opponentRoutes[routeLevel].length];
                                    for (int k = 0; k < route.length; k++) {
                                        route[k] = opponentRoutes[routeLevel][k];
                                    }
                                    byte links = -1;
                                    boolean measure = opponentStartSegments[routeLevel] != -1 && opponentEndSegments[routeLevel] != -1;
                                    for (int node = 0; node < route.length + 2; node++) {
                                        if (node == 0) {
                                            opponentRouteLength = 0;
                                            opponentRouteNodes[node] = opponentStartDirections[routeLevel];
                                            if (measure) {
                                                if (opponentRouteNodes[node] != 0 && opponentRouteNodes[node] != 3) {
                                                    opponentRouteLength += routeStartCol + 10 - 1;
                                                } else {
                                                    opponentRouteLength += segmentLengths[opponentStartSegments[routeLevel]] - routeStartCol + 10 - 1;
                                                }
                                            }
                                        } else if (node == 1) {
                                            int seg;
                                            opponentRouteNodes[node] = seg = opponentStartSegments[routeLevel];
                                            if (opponentStartDirections[routeLevel] != 0 && opponentStartDirections[routeLevel] != 3) {
                                                links = forwardLinks[seg];
                                            } else {
                                                links = backwardLinks[seg];
                                            }
                                        } else if (node == route.length + 1) {
                                            opponentRouteNodes[node] = route[route.length - 2];
                                            if (measure) {
                                                if (opponentRouteNodes[node] != 0 && opponentRouteNodes[node] != 3) {
                                                    opponentRouteLength += routeEndCol + 10 - 1;
                                                } else {
                                                    opponentRouteLength += segmentLengths[routeEndSeg] - routeEndCol + 10 - 1;
                                                }
                                            }
                                        } else {
                                            int seg;
                                            opponentRouteNodes[node] = seg = edgeTypes[links][route[node - 2]];
                                            if (route[node - 2] != 0 && route[node - 2] != 3) {
                                                links = forwardLinks[seg];
                                            } else {
                                                links = backwardLinks[seg];
                                            }
                                            if (measure) {
                                                opponentRouteLength += segmentLengths[seg] + 10 - 1;
                                            }
                                        }
                                    }
                                } else {
                                    opponents[i].followMode = 1;
                                }
                            }
                            opponents[i].aiLevel = 1;
                            opponents[i].resetMotion();
                            opponents[i].aggressive = false;
                            if (levelType == 8) {
                                opponents[i].aggressive = true;
                            }
                            opponents[i].reactionTime = 60;
                            if (levelType != 9 && (levelType != 18 || !opponents[i].pursuer)) {
                                opponents[i].route = levelRoutes[levelIndex];
                            } else {
                                opponents[i].route = null;
                                opponents[i].route = new int[1];
                                opponents[i].route[0] = 5;
                            }
                            if (i == 0) {
                                opponents[i].skillLevel = 3;
                            } else {
                                opponents[i].skillLevel = 2;
                            }
                            registerRacer(opponents[i]);
                        }
                    }
                    Actor.focus = null;
                    if (racers != null) {
                        racers = null;
                    }
                    racers = new Actor[opponentCount + 1];
                    for (int i = 0; i < opponentCount; i++) {
                        racers[i] = opponents[i];
                    }
                    racers[opponentCount] = player;
                    for (int i = 0; i < racers.length; i++) {
                        racers[i].routePath = routePath;
                        racers[i].routeIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            loadStage++;
        }
        if (levelTypes[level] != 7 && levelTypes[level] != 16) {
            leadDistance = 0;
        } else {
            leadDistance = player.distanceTo(opponents[opponentCount - 1]);
        }
        initialLeadDistance = leadDistance;
        loadStage = 0;
        nearMissCount = 0;
        nearMissTimer = 4001;
        timeUp = false;
        if (levelTypes[level] == 11) {
            gridSolved = false;
            activeGrid = gridTemplate;
            startGridPhase(0);
        }
        SoundPlayer.resumeMusic = true;
        hudTimer = hudDelay;
        hudSpeed = 12;
        backgroundDirty = true;
        hudDirty = true;
        endTimer = 0;
        tipDelay = 100;
    }
}
