import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] frameIds2;
    private static int[] cellIndices;
    private static int[] markerSlots;
    private static int[] heightTable;
    static final int[][] colorTable;
    private static int[][] imageTable;
    private static StringBuffer shadowText;
    static boolean isTouch;
    static int progress;
    static boolean needsRedraw;
    private static int chosenIndex;
    private static int[] blinkFrames;
    static Sprite[] sprites;
    private static byte[] byteBuffer;
    private static boolean[] activeLayers;
    static short[][][] tileMap;
    private static int tileCount;
    private static int solidCount;
    private static int triggerCount;
    private static byte animPhase;
    private static int[] endingTexts;
    private static int[][] layerTileIds;
    private static int[][] entityPositions;
    private static int[][] layerNames;
    private static int[][] enemyGroups;
    private static byte[] layerTypes;
    static byte[] actionFlags;
    private static int[] costTable;
    private static byte[][] extraGroups;
    private static byte[][] cellLinks;
    private static byte[] layerParamA;
    private static byte[] layerParamB;
    private static int[] tileTypes;
    private static int[][] tileNeighbors;
    private static int[][] tileAnimA;
    private static int[][] tileAnimB;
    static int[] bestTimes2;
    static int[] targetTimes;
    private static int[] bonusTimes;
    static int[] medalTimes;
    static int[] textIds;
    private static int[] flagA;
    private static int[] flagB;
    private static int[] flagC;
    static int[] completed;
    static int[] accelTable;
    private static int[] shotAngles;
    private static int[] shotSpeeds;
    static int[] pieceCounts;
    private static int[] ownerByLink;
    private static int[] linkColumns;
    private static int[] clipBuffer;
    private static int[] bonusIds;
    private static int[] bonusTimes2;
    static int[] cellOwner;
    static int[] speedY;
    private static int[] frameIds;
    private static int[] rankTimes;
    private static int[] rankDeltas;
    private static int[][] rewardTable;
    private static int[] rankRows;
    private static int[][] slotTable2;
    private static int[] altCounts;
    private static int[][] altTable;
    private static int[] delays;
    private static int[][] tileSubD;
    private static int[][] tileSubE;
    static int[] angleTable2;
    static int[] tileAnchorY;
    static int[][] checkpoints;
    static int[][] frameSetsB;
    private static byte[] pathTypes;
    private static boolean[] hasBoost;
    static short[][] animations;
    private static byte[] seamCounts;
    private static byte[][] levelTiles;
    private static byte[] altSeamCounts;
    private static byte[][] textureData;
    static byte[] carCounts;
    static byte[] bodyBytes;
    static byte[] durations;
    private static short[] actorCount;
    private static short[][] actorData;
    private static int[] actorKinds;
    private static int[][] actorSubA;
    private static int actorCountA[];
    private static int[][] actorSubB;
    private static int[] actorCountB;
    private static int[][] actorSubC;
    private static int[] actorCountC;
    private static int[][] actorSubD;
    private static int[] actorCountD;
    private static int[][] actorSubE;
    private static int[] actorIds;
    private static int[] actorTypes;
    private static int[] actorPositions;
    private static int[][] actorSubF;
    private static int[] actorSpawns;
    private static int[][] actorSubG;
    private static int[] actorLinks;
    private static int[][] actorSubH;
    private static int[] actorFlags;
    private static int[][] actorSubI;
    private static int[][] actorSubJ;
    private static int[][] actorSubK;
    private static byte[] activeTileSet;
    private static byte[] dataBuf;
    private static int maxRouteIndex;
    private static int[][] actorSubL;
    private static int[] actorStatA;
    private static int[] actorStatB;
    private static int[] actorStatC;
    private static int[] actorStatD;
    private static int[] actorStatE;
    private static int[][] actorSubM;
    private static byte[] actorMode;
    private static Image backgroundImage;
    private static byte[][] mapTileSets;
    private static byte avgTime;
    private static int cursorPos;
    private static int fontCharW;
    private static int fontCharH;
    private static int textWidth;
    private static int textHeight;
    private static int readPos2;

    private static void loadLevel(int idx, int n) {
        openResource("/1");
        int index;
        byte[] data = readResource(index = imageTable[idx][3]);
        closeResource();
        int pos = 0;
        pos++;
        tileCount = data[0] & 0xff;
        solidCount = 0;
        triggerCount = 0;
        tileTypes = new int[tileCount];
        tileNeighbors = new int[tileCount][];
        tileAnimA = new int[tileCount][];
        tileAnimB = new int[tileCount][];
        bestTimes2 = new int[tileCount];
        targetTimes = new int[tileCount];
        bonusTimes = new int[tileCount];
        textIds = new int[tileCount];
        flagA = new int[tileCount];
        flagB = new int[tileCount];
        flagC = new int[tileCount];
        completed = new int[tileCount];
        medalTimes = new int[tileCount];
        accelTable = new int[tileCount];
        shotAngles = new int[tileCount];
        shotSpeeds = new int[tileCount];
        pieceCounts = new int[tileCount];
        ownerByLink = new int[tileCount];
        linkColumns = new int[tileCount];
        clipBuffer = new int[tileCount];
        bonusIds = new int[tileCount];
        bonusTimes2 = new int[tileCount];
        cellOwner = new int[tileCount];
        speedY = new int[tileCount];
        frameIds = new int[tileCount];
        rankDeltas = new int[tileCount];
        rewardTable = new int[tileCount][];
        rankRows = new int[tileCount];
        slotTable2 = new int[tileCount][];
        altCounts = new int[tileCount];
        altTable = new int[tileCount][];
        delays = new int[tileCount];
        tileSubD = new int[tileCount][];
        tileSubE = new int[tileCount][];
        angleTable2 = new int[tileCount];
        tileAnchorY = new int[tileCount];
        hasBoost = new boolean[tileCount];
        animations = new short[3][tileCount];
        rankTimes = new int[tileCount];
        checkpoints = new int[tileCount][];
        frameSetsB = new int[tileCount][];
        pathTypes = new byte[tileCount];
        actorMode = new byte[tileCount];
        seamCounts = new byte[tileCount];
        levelTiles = new byte[tileCount][];
        altSeamCounts = new byte[tileCount];
        textureData = new byte[tileCount][];
        actorSubL = new int[tileCount][];
        actorKinds = new int[tileCount];
        actorSubA = new int[tileCount][];
        actorCountA = new int[tileCount];
        actorSubB = new int[tileCount][];
        actorCountB = new int[tileCount];
        actorSubC = new int[tileCount][];
        actorCountC = new int[tileCount];
        actorSubD = new int[tileCount][];
        actorCountD = new int[tileCount];
        actorSubE = new int[tileCount][];
        actorStatA = new int[tileCount];
        actorStatB = new int[tileCount];
        actorStatC = new int[tileCount];
        actorStatD = new int[tileCount];
        actorStatE = new int[tileCount];
        actorSubM = new int[tileCount][];
        carCounts = new byte[tileCount];
        bodyBytes = new byte[tileCount];
        durations = new byte[tileCount];
        actorCount = new short[tileCount];
        actorData = new short[tileCount][];
        for (int i = 0; i < activeLayers.length; i++) {
            activeLayers[i] = false;
        }
        for (int t = 0; t < tileCount; t++) {
            tileTypes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int neighborCount = data[pos++] & 0xff;
            tileNeighbors[t] = new int[neighborCount];
            for (int j = 0; j < neighborCount; j++) {
                tileNeighbors[t][j] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            // readSegmentData leaves the position after the segment in readPos2
            tileAnimA[t] = readSegmentData(data, pos, true);
            int nextPos = readPos2;
            tileAnimB[t] = readSegmentData(data, nextPos, true);
            pos = readPos2;
            bestTimes2[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            if (bestTimes2[t] > 0 && avgTime > 65) {
                bestTimes2[t] = bestTimes2[t] * avgTime / 63 + (avgTime - 65) / 5;
            }
            if (bestTimes2[t] > 0 && textIds[t] == 2) {
                bestTimes2[t] = bestTimes2[t] - 5;
            }
            targetTimes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            bonusTimes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            textIds[t] = data[pos++] & 0xff;
            flagA[t] = data[pos++] & 0xff;
            flagB[t] = data[pos++] & 0xff;
            flagC[t] = data[pos++] & 0xff;
            completed[t] = data[pos++] & 0xff;
            medalTimes[t] = data[pos++] & 0xff;
            rankTimes[t] = data[pos++] & 0xff;
            checkpoints[t] = new int[rankTimes[t] + 1];
            for (int j = 0; j < rankTimes[t]; j++) {
                checkpoints[t][j] = data[pos++] & 0xff;
            }
            rankTimes[t] = data[pos++] & 0xff;
            frameSetsB[t] = new int[rankTimes[t] + 1];
            for (int j = 0; j < rankTimes[t]; j++) {
                frameSetsB[t][j] = data[pos++] & 0xff;
                if (frameSetsB[t][j] > 127) {
                    frameSetsB[t][j] -= 256;
                }
            }
            accelTable[t] = data[pos++] & 0xff;
            pathTypes[t] = (byte) data[pos++];
            shotAngles[t] = data[pos++] & 0xff;
            shotSpeeds[t] = data[pos++] & 0xff;
            pieceCounts[t] = data[pos++] & 0xff;
            ownerByLink[t] = data[pos++] & 0xff;
            linkColumns[t] = data[pos++] & 0xff;
            bonusTimes2[t] = data[pos++] & 0xff;
            clipBuffer[t] = cellOwner[t] = data[pos++] & 0xff;
            checkpoints[t][checkpoints[t].length - 1] = cellOwner[t];
            bonusIds[t] = speedY[t] = data[pos++] & 0xff;
            frameIds[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            if (speedY[t] > 127) {
                speedY[t] = speedY[t] - 256;
                bonusIds[t] = speedY[t];
            }
            frameSetsB[t][frameSetsB[t].length - 1] = speedY[t];
            if ((data[pos++] & 0xff & 1) == 1) {
                hasBoost[t] = true;
            } else {
                hasBoost[t] = false;
            }
            for (int j = 0; j < 3; j++) {
                animations[j][t] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            }
            rankDeltas[t] = data[pos++] & 0xff;
            if (rankDeltas[t] > 5) {
                rankDeltas[t] = 5;
            }
            rewardTable[t] = new int[data[pos++] & 0xff];
            for (int j = 0; j < rewardTable[t].length; j++) {
                rewardTable[t][j] = data[pos++] & 0xff;
            }
            rankRows[t] = data[pos++] & 0xff;
            slotTable2[t] = new int[rankRows[t]];
            for (int j = 0; j < rankRows[t]; j++) {
                slotTable2[t][j] = data[pos++] & 0xff;
            }
            angleTable2[t] = data[pos++] & 0xff;
            tileAnchorY[t] = data[pos++] & 0xff;
            seamCounts[t] = (byte) data[pos++];
            levelTiles[t] = new byte[seamCounts[t]];
            for (int j = 0; j < seamCounts[t]; j++) {
                levelTiles[t][j] = (byte) data[pos++];
            }
            altSeamCounts[t] = (byte) data[pos++];
            textureData[t] = new byte[altSeamCounts[t]];
            for (int j = 0; j < altSeamCounts[t]; j++) {
                textureData[t][j] = (byte) data[pos++];
            }
            int subCount;
            if ((subCount = data[pos++] & 0xff) > 0) {
                actorSubL[t] = new int[subCount];
                for (int k = 0; k < subCount; k++) {
                    actorSubL[t][k] = data[pos++] & 0xff;
                }
            }
            actorKinds[t] = data[pos++] & 0xff;
            actorSubA[t] = new int[actorKinds[t]];
            for (int k = 0; k < actorKinds[t]; k++) {
                actorSubA[t][k] = data[pos++] & 0xff;
            }
            actorCountA[t] = data[pos++] & 0xff;
            actorSubB[t] = new int[actorCountA[t]];
            for (int k = 0; k < actorCountA[t]; k++) {
                actorSubB[t][k] = data[pos++] & 0xff;
            }
            actorCountB[t] = data[pos++] & 0xff;
            actorSubC[t] = new int[actorCountB[t]];
            for (int k = 0; k < actorCountB[t]; k++) {
                actorSubC[t][k] = data[pos++] & 0xff;
            }
            actorCountC[t] = data[pos++] & 0xff;
            actorSubD[t] = new int[actorCountC[t]];
            for (int k = 0; k < actorCountC[t]; k++) {
                actorSubD[t][k] = data[pos++] & 0xff;
            }
            actorCountD[t] = data[pos++] & 0xff;
            actorSubE[t] = new int[actorCountD[t]];
            for (int k = 0; k < actorCountD[t]; k++) {
                actorSubE[t][k] = data[pos++] & 0xff;
                if (actorSubE[t][k] > 127) {
                    actorSubE[t][k] -= 256;
                }
            }
            actorStatA[t] = data[pos++] & 0xff;
            actorStatB[t] = data[pos++] & 0xff;
            actorStatC[t] = data[pos++] & 0xff;
            actorStatD[t] = data[pos++] & 0xff;
            actorMode[t] = (byte) data[pos++];
            actorStatE[t] = data[pos++] & 0xff;
            actorSubM[t] = new int[actorStatE[t]];
            for (int k = 0; k < actorStatE[t]; k++) {
                actorSubM[t][k] = data[pos++] & 0xff;
            }
            carCounts[t] = (byte) data[pos++];
            if (carCounts[t] > 3) {
                carCounts[t] = 3;
            }
            altCounts[t] = data[pos++] & 0xff;
            altTable[t] = new int[altCounts[t]];
            for (int k = 0; k < altCounts[t]; k++) {
                altTable[t][k] = data[pos++] & 0xff;
            }
            delays[t] = data[pos++] & 0xff;
            tileSubD[t] = new int[delays[t]];
            for (int k = 0; k < delays[t]; k++) {
                tileSubD[t][k] = data[pos++] & 0xff;
            }
            tileSubE[t] = new int[delays[t]];
            for (int k = 0; k < delays[t]; k++) {
                tileSubE[t][k] = data[pos++] & 0xff;
            }
            bodyBytes[t] = (byte) data[pos++];
            durations[t] = (byte) data[pos++];
            actorCount[t] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            actorData[t] = new short[actorCount[t]];
            for (int k = 0; k < (actorCount[t] & 0xffff); k++) {
                actorData[t][k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            }
        }
        endingTexts = new int[animPhase = (byte) data[pos++]];
        layerTileIds = new int[animPhase][];
        entityPositions = new int[animPhase][];
        layerNames = new int[animPhase][];
        enemyGroups = new int[animPhase][];
        layerTypes = new byte[animPhase];
        actionFlags = new byte[animPhase];
        costTable = new int[animPhase];
        extraGroups = new byte[animPhase][];
        cellLinks = new byte[animPhase][];
        layerParamA = new byte[animPhase];
        layerParamB = new byte[animPhase];
        for (int layer = 0; layer < animPhase; layer++) {
            endingTexts[layer] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int count = data[pos++] & 0xff;
            layerTileIds[layer] = new int[count];
            for (int j = 0; j < count; j++) {
                layerTileIds[layer][j] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            int entityCount = data[pos++] & 0xff;
            entityPositions[layer] = new int[entityCount];
            for (int k = 0; k < entityCount; k++) {
                entityPositions[layer][k] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            layerNames[layer] = readSegmentData(data, pos, true);
            int nextPos = readPos2;
            enemyGroups[layer] = readSegmentData(data, nextPos, true);
            pos = readPos2;
            layerTypes[layer] = (byte) data[pos++];
            actionFlags[layer] = (byte) data[pos++];
            costTable[layer] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            extraGroups[layer] = new byte[data[pos++] & 0xff];
            for (int k = 0; k < extraGroups[layer].length; k++) {
                extraGroups[layer][k] = data[pos++];
            }
            if (actionFlags[layer] == 0) {
                solidCount++;
            } else if (actionFlags[layer] == 1) {
                triggerCount++;
            }
            int cellCount = data[pos++] & 0xff;
            cellLinks[layer] = new byte[cellCount];
            for (int q = 0; q < cellCount; q++) {
                cellLinks[layer][q] = (byte) data[pos++];
            }
            layerParamA[layer] = (byte) data[pos++];
            layerParamB[layer] = (byte) data[pos++];
        }
        // Route records are skipped; their values are not kept
        int routeCount = data[pos++] & 0xff;
        for (int r = 0; r < routeCount; r++) {
            int segs = data[pos++] & 0xff;
            for (int k = 0; k < segs; k++) {
                int w = data[pos++] & 0xff;
                for (int v = 0; v < w; v++) {
                    pos += 2;
                }
            }
            int k = data[pos++] & 0xff;
            for (int v = 0; v < k; v++) {
                pos += 2;
            }
            int w = data[pos++] & 0xff;
            for (int v = 0; v < w; v++) {
                pos += 2;
            }
        }
        int actorTotal;
        actorIds = new int[actorTotal = data[pos++] & 0xff];
        actorTypes = new int[actorTotal];
        actorPositions = new int[actorTotal];
        actorSubF = new int[actorTotal][];
        actorLinks = new int[actorTotal];
        actorSubH = new int[actorTotal][];
        actorSpawns = new int[actorTotal];
        actorSubG = new int[actorTotal][];
        actorFlags = new int[actorTotal];
        actorSubI = new int[actorTotal][];
        actorSubJ = new int[actorTotal][];
        actorSubK = new int[actorTotal][];
        for (int actor = 0; actor < actorTotal; actor++) {
            actorIds[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            actorTypes[actor] = data[pos++] & 0xff;
            actorPositions[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int cntC = data[pos++] & 0xff;
            actorSubF[actor] = new int[cntC];
            for (int c = 0; c < cntC; c++) {
                actorSubF[actor][c] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            actorLinks[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int cntE = data[pos++] & 0xff;
            actorSubH[actor] = new int[cntE];
            for (int k = 0; k < cntE; k++) {
                actorSubH[actor][k] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            actorSpawns[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            actorSubG[actor] = readSegmentData(data, pos, true);
            int nextPos = readPos2;
            actorFlags[actor] = data[nextPos++] & 0xff | (data[nextPos++] & 0xff) << 8;
            actorSubI[actor] = readSegmentData(data, nextPos, true);
            pos = readPos2;
            int cntG = data[pos++] & 0xff;
            actorSubJ[actor] = new int[cntG];
            for (int g = 0; g < cntG; g++) {
                actorSubJ[actor][g] = data[pos++] & 0xff;
            }
            int cntH;
            if ((cntH = data[pos++] & 0xff) > 0) {
                actorSubK[actor] = new int[cntH];
                for (int h = 0; h < cntH; h++) {
                    actorSubK[actor][h] = data[pos++] & 0xff;
                }
            }
        }
        byte mapCount;
        int[] ids = new int[mapCount = (byte) data[pos++]];
        byte[] tileLens = new byte[mapCount];
        mapTileSets = new byte[mapCount][];
        byte[] seamLens = new byte[mapCount];
        byte[][] seamData = new byte[mapCount][];
        for (int m = 0; m < mapCount; m++) {
            ids[m] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            tileLens[m] = (byte) data[pos++];
            if (tileLens[m] > 0) {
                mapTileSets[m] = new byte[tileLens[m]];
                if (m == n) {
                    activeTileSet = mapTileSets[m];
                }
                for (int k = 0; k < tileLens[m]; k++) {
                    mapTileSets[m][k] = (byte) data[pos++];
                }
            }
            seamLens[m] = (byte) data[pos++];
            if (seamLens[m] > 0) {
                seamData[m] = new byte[seamLens[m]];
                for (int k = 0; k < seamLens[m]; k++) {
                    seamData[m][k] = (byte) data[pos++];
                }
            }
        }
        // First entry of map 0, then the entries of map n, then the rest of map 0
        int total;
        dataBuf = new byte[total = n == 0 ? (int) seamLens[0] : seamLens[0] + seamLens[n]];
        maxRouteIndex = 0;
        dataBuf[0] = seamData[0][0];
        if (n > 0) {
            for (int k = 0; k < seamLens[n]; k++) {
                dataBuf[k + 1] = seamData[n][k];
            }
            maxRouteIndex = seamLens[n];
        }
        for (int k = 1; k < seamLens[0]; k++) {
            dataBuf[maxRouteIndex + k] = seamData[0][k];
        }
        resetReader();
    }

    private static Sprite createSprite(int spriteIndex, int partMask, boolean addParts, boolean compact) {
        boolean doCompact = compact;
        boolean doAddParts = addParts;
        int spare1 = 0;
        int spare2 = 0;
        int mask = partMask;
        int dataIndex = spriteIndex;
        Sprite sprite1;
        Sprite sprite = sprite1 = new Sprite();
        int indexCopy = dataIndex;
        sprite1.load(readResource(dataIndex), 0);
        for (int bit = 0; mask >> bit != 0 && bit < sprite.maxParts; bit++) {
            if ((mask >> bit & 1) != 0 && doAddParts) {
                sprite.addPart(bit, 0, -1, -1);
            }
        }
        if (!doAddParts) {
            sprite.finish(true);
        }
        if (doAddParts && doCompact) {
            sprite.compact();
        }
        return sprite;
    }

    private static void loadSprite2(int index, boolean forced) {
        if (index >= 0 && index < 52 && sprites[index] == null) {
            openResource("/7");
            try {
                loadSpriteSlot(index, forced);
            } catch (Exception ignored) {}
            closeResource();
        }
    }

    private static void unloadSprite2(int index) {
        if (index >= 0 && index < 52 && sprites[index] != null) {
            sprites[index] = null;
        }
    }

    private static void loadImage() {
        if (backgroundImage == null) {
            openResource("/8");
            int index;
            byte[] data;
            backgroundImage = Image.createImage(data = readResource(index = imageTable[chosenIndex][1]), 0, data.length);
            closeResource();
        }
    }

    private static void unloadImage() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }
    }

    private static void initSprites() {
        openResource("/7");
        sprites[3] = createSprite(3, 0, false, false);
        cursorPos = 2 + chosenIndex;
        cursorPos = 2;
        sprites[3].setPart(0, 0);
        sprites[3].setPart(0, 1);
        sprites[3].setPart(0, cursorPos);
        sprites[3].compact();
        sprites[4] = createSprite(4, 0, false, false);
        for (int index = sprites[4].partCount() - 1; index >= 0; index--) {
            if (index != 2 && index != 3) {
                sprites[4].setPart(0, index);
            }
        }
        fontCharW = sprites[4].partWidth(3);
        fontCharH = sprites[4].partHeight(3);
        textWidth = sprites[4].partOffsetX(3);
        textHeight = sprites[4].partOffsetY(3);
        sprites[4].compact();
        closeResource();
    }
}
