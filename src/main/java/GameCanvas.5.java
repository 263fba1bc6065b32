import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] colorTable;
    private static int[] scoreTable;
    private static int[] timerTable;
    private static int[] offsetTable;
    static final int[][] actorTypes;
    private static int animationGroupCount;
    private static String[] texts;
    private static int[][] levelInfo;
    private static StringBuffer textBuffer;
    static int menuIndex;
    static int gameState;
    static boolean isPaused;
    static boolean isSoundOn;
    static long lastTime;
    private static String dataFileName;
    private static int[] counters;
    private static boolean[] unlockedFlags;
    private static String statusText;
    private static boolean isLoading;
    private static int levelIndex;
    private static boolean levelDone;
    private static int[] panelFrame;
    private static int[] buttonFrame;
    private static int[] cursorFrame;
    private static int[] cursorPressedFrame;
    static Sprite[] sprites;
    private static Sprite[] textures;
    private static int[][] slotPositions;
    private static int extraSlotCount;
    private static short[] slotIds;
    private static byte[] slotStates;
    private static boolean[] textureUsed;
    private static boolean[] levelSpriteUsed;
    private static int loadStep;
    static int tick;
    static int keyState;
    private static int[] levelBuffer;
    private static int backgroundSpriteId;
    private static int backgroundHeight;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static short[] tileX;
    static short[] tileY;
    static byte[] tileKinds;
    static boolean[] tileSolid;
    static byte[] tileLayers;
    static byte[] tileGroups;
    static short[][][] tileShapes;
    static short[][][] tileOutlines;
    static int[][] tileBounds;
    private static short[][][] tileEdges;
    private static int effectTimer;
    private static byte levelPhase;
    private static int[] pathLengths;
    private static int[][] pathX;
    private static int[][] pathY;
    private static int[][] pathNext;
    private static int[][] pathPrev;
    private static byte[] pathTypes;
    static byte[] pathFlags;
    private static int[] routeLengths;
    private static byte[][] routeNodes;
    private static byte[][] startNodes;
    private static byte[] routeFlags;
    static int startIndex;
    private static byte[] routeKinds;
    private static int[] nodeIds;
    private static int[][] nodeLinks;
    private static int[][] nodeCosts;
    private static int[][] nodeDistances;
    static int[] objectX;
    static int[] objectY;
    private static int[] objectZ;
    static int[] objectType;
    static int[] objectNode;
    private static int[] objectState;
    private static int[] objectTimer;
    private static int[] objectFrame;
    static int[] objectSpeedX;
    static int[] objectSpeedY;
    private static int[] objectTargetX;
    private static int[] objectTargetY;
    static int[] objectFlags;
    private static int[] objectAngle;
    private static int[] objectRadius;
    private static int[] objectWidth;
    private static int[] objectHeight;
    private static int[] objectOwner;
    static int[] objectScore;
    static int[] objectHealth;
    private static int[] objectDelay;
    private static int[] objectPhase;
    private static int[] objectLinks;
    private static int[] triggerIds;
    private static int[][] triggerAreas;
    private static int[] triggerCounts;
    private static int[][] triggerTargets;
    private static int[] switchIds;
    private static int[][] switchAreas;
    private static int[][] switchTargets;
    static int[] itemX;
    static int[] itemY;
    static int[][] wallStarts;
    static int[][] wallEnds;
    private static byte[] itemTypes;
    private static boolean[] itemTaken;
    static short[][] itemShapes;
    private static byte[] doorTypes;
    private static byte[][] doorLinks;
    private static byte[] keyTypes;
    private static byte[][] keyLinks;
    static byte[] bonusTypes;
    static byte[] bonusX;
    static byte[] bonusY;
    private static short[] decorIds;
    private static short[][] decorShapes;
    private static int[] spawnTimes;
    private static byte[] startTable;
    private static int stageVariant;
    private static int startVariant;
    private static int[][] spawnAreas;
    private static int[] spawnTypes;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnDelays;
    private static int[] spawnCounts;
    private static int[][] spawnPaths;
    private static byte[] itemStates;
    static int startNode;
    static int startRoute;
    static int itemCount;
    private static int selectedTarget;
    private static Image levelImage;
    private static short[] lightX;
    private static short[] lightY;
    private static short[][] lightShapes;
    private static int[] rowX;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] columnState;
    private static int[] rowY;
    private static int[] rowState;
    private static int[] rowTimer;
    private static int[] columnTimer;
    private static int[] rowCount;
    private static int[] columnCount;
    private static int[] columnFlags;
    private static short[] rowTypes;
    private static Actor[][] gridActors;
    private static Actor[] actorPool;
    private static int[] columnOffsets;
    private static int[] columnSpeeds;
    private static int[] columnTargets;
    static Actor player;
    static Actor[] enemies;
    static Actor[] helpers;
    private static Actor[] extraActors;
    static Actor companion;
    private static int effectCount;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSpeedX;
    private static int[] effectSpeedY;
    private static int[] effectFrame;
    private static int[] effectTimers;
    private static int[] effectTypes;
    private static int[] effectColors;
    private static int[] effectSizes;
    private static boolean[] effectActive;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValues;
    private static int[] popupTimers;
    private static int[] popupTypes;
    private static int[] popupColors;
    private static boolean[] popupActive;
    private static int[] popupFrames;
    private SpriteAnimation titleAnimation;
    private SpriteAnimation logoAnimation;
    private static int markerColor;
    static int[][][] animationData;
    private static int levelTimer;
    private static boolean levelWon;
    private static boolean levelLost;
    private static SpriteAnimation loadingAnimation;
    private static int collectCounter;

    // Mixes two RGB colours; alpha 0..256 weights the first one
    private static int blendColor(int fg, int bg, int alpha) {
        int mask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            return bg;
        }
        if (alpha >= 256) {
            return fg;
        }
        for (; mask > 0; mask >>= 8) {
            result |= (fg & mask) * alpha + (bg & mask) * (256 - alpha) >> 8 & mask;
        }
        return result;
    }

    private static Sprite loadSprite(int id, boolean persistent) {
        new Sprite();
        new StringBuffer().append("<== LoadSprite(").append(id).append(")");
        Sprite sprite;
        return sprite = createSprite(id, 16777215, persistent, true);
    }

    private static void cacheSprite(int id, boolean persistent) {
        sprites[id] = loadSprite(id, persistent);
    }

    private static void unloadSprite(int id) {
        sprites[id] = null;
    }

    private static void compactSprite(int id) {
        sprites[id].compact();
    }

    private static boolean loadMenuStep() {
        switch (loadStep) {
            case 2:
                loadResource(1, 0);
                break;
            case 4:
                openPack("/7");
                break;
            case 5:
                cacheSprite(36, true);
                break;
            case 6:
                cacheSprite(38, false);
                cacheSprite(37, true);
                if (loadingAnimation == null) {
                    loadingAnimation = new SpriteAnimation();
                }
                loadingAnimation.setSprite(sprites[37]);
                loadingAnimation.play(2, -1);
            case 7:
                try {
                    SoundPlayer.load("/9", 12);
                } catch (Exception ex) {}
                break;
            case 8:
                closePack();
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private boolean loadGameStep() {
        switch (loadStep) {
            case 0:
                {
                    openPack("/1");
                    int entry = 2;
                    byte[] data = readPackEntry(2);
                    closePack();
                    int pos = 0;
                    animationData = new int[animationGroupCount][][];
                    for (int group = 0; group < animationGroupCount; group++) {
                        int count;
                        if ((count = data[pos++] & 0xff) > 0) {
                            animationData[group] = new int[count][9];
                            for (int item = 0; item < count; item++) {
                                for (int field = 0; field < 9; field++) {
                                    animationData[group][item][field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                                }
                            }
                        }
                    }
                    openPack("/7");
                    cacheSprite(1, true);
                    cacheSprite(2, true);
                    titleAnimation = new SpriteAnimation(sprites[1], 160, 0);
                    titleAnimation.play(0, 1);
                    logoAnimation = new SpriteAnimation(sprites[2], 160, 0);
                    cacheSprite(43, true);
                    break;
                }
            case 1:
                {
                    cacheSprite(9, false);
                    Actor.bodySprite = sprites[9];
                    prepareFrames(sprites[9], 10);
                    prepareFrames(sprites[9], 11);
                    prepareFrames(sprites[9], 12);
                    prepareFrames(sprites[9], 13);
                    prepareFrames(sprites[9], 14);
                    prepareFrames(sprites[9], 16);
                    int slotCount;
                    slotPositions = new int[slotCount = 27 + extraSlotCount][2];
                    slotIds = new short[6];
                    slotStates = new byte[6];
                    break;
                }
            case 2:
                {
                    (new int[1])[0] = 0;
                    buildAnimation(5, 9, 0);
                    buildFrameSet(0, 9, 10, 0);
                    buildFrameSet(1, 9, 11, 0);
                    buildFrameSet(2, 9, 12, 0);
                    buildFrameSet(3, 9, 13, 0);
                    buildFrameSet(4, 9, 14, 0);
                    buildFrameSet(5, 9, 16, 0);
                    cacheSprite(11, false);
                    for (int anim = 0; anim < 5; anim++) {
                        int moduleCount;
                        int[] modules = new int[moduleCount = sprites[11].moduleCount];
                        for (int module = 0; module < moduleCount; module++) {
                            modules[module] = module;
                        }
                        buildAnimation(anim + 21, 11, anim + 0);
                    }
                    cacheSprite(45, false);
                    int moduleCount;
                    int[] modules = new int[moduleCount = sprites[45].moduleCount];
                    for (int module = 0; module < moduleCount; module++) {
                        modules[module] = module;
                    }
                    buildAnimation(6, 45, 0);
                    compactSprite(45);
                    cacheSprite(10, true);
                    closePack();
                    break;
                }
            case 3:
                {
                    cacheSprite(46, false);
                    (new int[1])[0] = 0;
                    buildAnimation(0, 46, 2);
                    (new int[1])[0] = 0;
                    buildAnimation(1, 46, 1);
                    (new int[1])[0] = 0;
                    buildAnimation(2, 46, 0);
                    int[] order = {0, 1, 2};
                    cacheSprite(12, false);
                    (new int[1])[0] = 0;
                    buildAnimation(3, 12, 0);
                    compactSprite(12);
                    cacheSprite(13, false);
                    buildAnimation(4, 13, 0);
                    compactSprite(13);
                    break;
                }
            case 4:
                cacheSprite(27, true);
                Actor.shadowSprite = sprites[27];
                cacheSprite(28, true);
                markerColor = (Actor.markerSprite = sprites[28]).getPixel(0, 0);
                break;
            case 6:
                openPack("/7");
                cacheSprite(26, false);
                break;
            case 7:
                // Tracks 3..8 and 13..18 are loaded per level
                for (int track = 1; track < 35; track++) {
                    if ((track < 3 || track > 8) && track != 12 && (track < 13 || track > 18)) {
                        try {
                            SoundPlayer.load("/9", track);
                        } catch (Exception ex) {}
                    }
                }
                break;
            case 8:
                System.gc();
                break;
            case 9:
                loadStep = 0;
                while (!loadSessionStep()) {}
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private static boolean loadSessionStep() {
        switch (loadStep) {
            case 0:
                try {
                    loadFile(dataFileName, 1);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 2:
                for (int index = 0; index < counters.length; index++) {
                    counters[index] = 0;
                }
                break;
            case 3:
                resetLevelState();
                break;
            case 5:
                SoundPlayer.load("/9", 0);
                break;
            case 6:
                closePack();
                System.gc();
                break;
            case 7:
                isLoading = false;
                break;
            case 8:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private static boolean loadLevelStep() {
        System.gc();
        switch (loadStep) {
            case 0:
                levelTimer = 0;
                break;
            case 1:
                rowX = new int[9];
                columnX = new int[10];
                columnY = new int[10];
                columnState = new int[10];
                rowY = new int[9];
                rowState = new int[9];
                rowTimer = new int[9];
                columnTimer = new int[10];
                rowCount = new int[9];
                columnCount = new int[10];
                columnFlags = new int[10];
                rowTypes = new short[9];
                gridActors = new Actor[9][10];
                actorPool = new Actor[20];
                columnOffsets = new int[10];
                columnSpeeds = new int[10];
                columnTargets = new int[10];
                break;
            case 2:
                loadLevelData(levelInfo[levelIndex][0]);
                break;
            case 3:
                loadStage(levelIndex);
                break;
            case 4:
                resetLevelState();
                break;
            case 5:
                pickMusicTrack();
                break;
            case 6:
                levelWon = false;
                levelLost = false;
                setupStage(levelIndex, stageVariant);
                startIndex = startTable[startVariant];
                effectCount = 0;
                effectX = new int[16];
                effectY = new int[16];
                effectSpeedX = new int[16];
                effectSpeedY = new int[16];
                effectFrame = new int[16];
                effectTimers = new int[16];
                effectTypes = new int[16];
                effectColors = new int[16];
                effectSizes = new int[16];
                effectActive = new boolean[16];
                popupX = new int[16];
                popupY = new int[16];
                popupValues = new int[16];
                popupTimers = new int[16];
                popupTypes = new int[16];
                popupColors = new int[16];
                popupActive = new boolean[16];
                popupFrames = new int[16];
                resetEffects();
                selectedTarget = -1;
                effectTimer = 50;
                startRoute = startNodes[startIndex][0];
                startNode = objectNode[startRoute];
                break;
            case 7:
                initLevelObjects();
                break;
            case 8:
                {
                    player = new Actor(0);
                    enemies = new Actor[3];
                    for (int index = 0; index < 3; index++) {
                        enemies[index] = new Actor(2);
                    }
                    extraActors = null;
                    helpers = new Actor[5];
                    for (int index = 0; index < 5; index++) {
                        helpers[index] = new Actor(1);
                    }
                    companion = new Actor(3);
                    initActor(1, companion);
                    for (int type = 0; type < actorTypes.length; type++) {
                        if (actorTypes[type][0] == 1) {
                            companion.typeIndex = type;
                            break;
                        }
                    }
                    System.gc();
                    break;
                }
            case 9:
                openPack("/7");
                cacheSprite(34, false);
                cacheSprite(35, false);
                cacheSprite(41, true);
                cacheSprite(42, false);
                cacheSprite(44, false);
                panelFrame = sprites[44].getFrameData(0);
                buttonFrame = sprites[42].getFrameData(32);
                cursorFrame = sprites[43].getFrameData(13);
                cursorPressedFrame = sprites[43].getFrameData(14);
                cacheSprite(29, false);
                sprites[29].setPersistent(true);
                break;
            case 10:
                closePack();
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                {
                    // Each of these steps loads one eighth of the 50 textures
                    int part = loadStep - 11;
                    for (int id = 50 * (part - 1) / 8; id < part * 50 / 8; id++) {
                        if (id == 0) {
                            openPack("/10");
                        }
                        if (textureUsed[id]) {
                            int offset = 0;
                            int slot = id;
                            textures[slot] = loadSprite(slot, false);
                            for (int frame = 0; frame < textures[id].getFrameCount(); frame++) {
                                try {
                                    textures[id].loadFrameTexture(frame);
                                } catch (Exception ex) {
                                    new StringBuffer().append("Load texture error: id = ").append(id).append("frame = ")
                                            .append(frame);
                                }
                            }
                            Sprite texture = textures[id];
                            textures[id].compact();
                        }
                    }
                    break;
                }
            case 20:
                backgroundSpriteId = levelInfo[levelIndex][9];
                openPack("/7");
                cacheSprite(backgroundSpriteId, true);
                closePack();
                backgroundHeight = sprites[backgroundSpriteId].getFrameHeight(0);
                break;
            case 21:
                System.gc();
                break;
            case 24:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private static void unloadLevel() {
        panelFrame = null;
        buttonFrame = null;
        cursorFrame = null;
        cursorPressedFrame = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[3] = null;
        sprites[4] = null;
        for (int id = 0; id < 50; id++) {
            textures[id] = null;
        }
        int spriteId;
        int slot = spriteId = actorTypes[player.typeIndex][1];
        sprites[slot] = null;
        sprites[41] = null;
        sprites[42] = null;
        sprites[44] = null;
        sprites[29] = null;
        if (player != null) {
            short extraSpriteId = player.spriteIds[29];
            sprites[extraSpriteId] = null;
        }
        for (int index = 0; index < levelSpriteUsed.length; index++) {
            if (levelSpriteUsed[index]) {
                sprites[index + 5] = null;
            }
        }
        levelBuffer = null;
        if (musicTrack >= 3 && musicTrack <= 8) {
            SoundPlayer.unload(musicTrack);
            SoundPlayer.unload(musicTrack + 10);
        } else if (musicTrack >= 13 && musicTrack <= 18) {
            SoundPlayer.unload(musicTrack);
            SoundPlayer.unload(musicTrack - 10);
        }
        nodeIds = null;
        nodeLinks = null;
        objectX = null;
        objectY = null;
        objectZ = null;
        objectType = null;
        objectNode = null;
        objectState = null;
        objectTimer = null;
        objectFrame = null;
        objectSpeedX = null;
        objectSpeedY = null;
        objectTargetX = null;
        objectTargetY = null;
        objectFlags = null;
        objectAngle = null;
        objectRadius = null;
        objectWidth = null;
        objectHeight = null;
        objectOwner = null;
        objectScore = null;
        objectHealth = null;
        objectDelay = null;
        objectPhase = null;
        wallStarts = null;
        wallEnds = null;
        itemTypes = null;
        itemStates = null;
        itemTaken = null;
        objectLinks = null;
        itemCount = 0;
        itemX = null;
        itemY = null;
        itemShapes = null;
        doorTypes = null;
        doorLinks = null;
        keyTypes = null;
        keyLinks = null;
        bonusTypes = null;
        bonusX = null;
        bonusY = null;
        decorIds = null;
        decorShapes = null;
        spawnAreas = null;
        spawnTypes = null;
        spawnX = null;
        spawnY = null;
        spawnDelays = null;
        spawnCounts = null;
        spawnPaths = null;
        triggerIds = null;
        triggerAreas = null;
        triggerCounts = null;
        triggerTargets = null;
        switchIds = null;
        switchAreas = null;
        switchTargets = null;
        rowX = null;
        columnX = null;
        columnY = null;
        columnState = null;
        rowY = null;
        rowState = null;
        rowTimer = null;
        columnTimer = null;
        rowCount = null;
        columnCount = null;
        columnFlags = null;
        rowTypes = null;
        if (gridActors != null) {
            for (int row = 0; row < gridActors.length; row++) {
                gridActors[row] = null;
            }
            gridActors = null;
        }
        actorPool = null;
        columnOffsets = null;
        columnSpeeds = null;
        columnTargets = null;
        int backgroundId = backgroundSpriteId;
        sprites[backgroundId] = null;
        backgroundSpriteId = 0;
        tileKinds = null;
        tileLayers = null;
        tileGroups = null;
        tileBounds = null;
        tileEdges = null;
        tileTypes = null;
        tileFlags = null;
        tileX = null;
        tileY = null;
        tileSolid = null;
        tileShapes = null;
        tileOutlines = null;
        zoneShapes = null;
        zoneOutlines = null;
        zoneEdges = null;
        zoneVisible = null;
        zoneNodes = null;
        zoneLinks = null;
        edgeTypes = null;
        edgeOutlines = null;
        edgeEnds = null;
        edgeStarts = null;
        edgeShapes = null;
        lightX = null;
        lightY = null;
        lightShapes = null;
        shadowShapes = null;
        shadowIds = null;
        shadowTypes = null;
        for (int type = 0; type < actorTypeUsed.length; type++) {
            if (actorTypeUsed[type]) {
                int typeSpriteId;
                int typeSlot = typeSpriteId = actorTypes[type][1];
                sprites[typeSlot] = null;
            }
        }
        if (player != null) {
            player.release();
            player = null;
        }
        nodeCosts = null;
        nodeDistances = null;
        levelPhase = 0;
        pathLengths = null;
        pathX = null;
        pathY = null;
        pathNext = null;
        pathPrev = null;
        pathTypes = null;
        pathFlags = null;
        routeLengths = null;
        routeNodes = null;
        startNodes = null;
        routeFlags = null;
        routeKinds = null;
        if (companion != null) {
            companion.release();
            companion = null;
        }
        if (enemies != null) {
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index] != null) {
                    enemies[index].release();
                    enemies[index] = null;
                }
            }
            enemies = null;
        }
        if (helpers != null) {
            for (int index = 0; index < 5; index++) {
                if (helpers[index] != null) {
                    helpers[index].release();
                    helpers[index] = null;
                }
            }
            helpers = null;
        }
        extraActors = null;
        Actor.sharedData = null;
        releaseExtras();
        beamX = null;
        beamY = null;
        beamStarts = null;
        beamEnds = null;
        beamPaths = null;
        beamTargets = null;
        beamTypes = null;
        beamStates = null;
        beamLinks = null;
        beamFlags = null;
        levelImage = null;
        effectX = null;
        effectY = null;
        effectSpeedX = null;
        effectSpeedY = null;
        effectFrame = null;
        effectTimers = null;
        effectTypes = null;
        effectColors = null;
        effectSizes = null;
        effectActive = null;
        popupX = null;
        popupY = null;
        popupValues = null;
        popupTimers = null;
        popupTypes = null;
        popupColors = null;
        popupActive = null;
        popupFrames = null;
        redrawAll = true;
        redrawHud = true;
        redrawScore = true;
        System.gc();
    }

    // Picks a new random track from 13..18 and loads it with its partner track
    private static void pickMusicTrack() {
        try {
            int previousTrack = musicTrack;
            do {
                musicTrack = 13 + randomRange(0, 6);
            } while (previousTrack == musicTrack);
            if (musicTrack >= 3 && musicTrack <= 8) {
                SoundPlayer.load("/9", musicTrack);
                SoundPlayer.load("/9", musicTrack + 10);
            } else if (musicTrack >= 13 && musicTrack <= 18) {
                SoundPlayer.load("/9", musicTrack);
                SoundPlayer.load("/9", musicTrack - 10);
            }
            adjustMusicTrack();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Switches between the 3..8 and 13..18 track sets as configured
    private static void adjustMusicTrack() {
        if (useLowerTracks && !useUpperTracks && musicTrack >= 13 && musicTrack <= 18) {
            currentTrack = musicTrack -= 10;
            return;
        }
        if (useUpperTracks && !useLowerTracks && musicTrack >= 3 && musicTrack <= 8) {
            currentTrack = musicTrack += 10;
        }
    }
}
