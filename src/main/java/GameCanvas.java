import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] tileIndices;
    private static int[] tileColors;
    private static int[][] tileGrid;
    private static int[][] layerGrid;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteWidths;
    private static int[] spriteHeights;
    private static int[] spriteFrames;
    private static int[] spriteStates;
    private static int[] spriteTimers;
    private static int[] spriteColors;
    private static int[] spriteOffsetsX;
    private static int[] spriteOffsetsY;
    private static int[] spriteSpeedsX;
    private static int[] spriteSpeedsY;
    static int[][] DATA_TABLE;
    private static int tableCursor;
    private static String[] textLines;
    private static int[][] textPositions;
    private static boolean textDirty;
    private static int[][] textBounds;
    private static int[] textWidths;
    private static StringBuffer textBuffer;
    private static boolean textWrapped;
    static String currentText;
    private static int textLength;
    private static int textOffset;
    private static int[][] charRects;
    static int viewX;
    static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewTargetX;
    private static int viewTargetY;
    static int screenState;
    private static long stateStartTime;
    private static long stateElapsed;
    private static int gotoState;
    private static int previousState;
    static boolean stateChanged;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean exitRequested;
    static int introStep;
    static int stateCounter;
    private static boolean loadingDone;
    private static boolean loadingStarted;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static long gameTime;
    static boolean timerRunning;
    static long timerStart;
    static long timerPausedAt;
    private static String menuTitle;
    private static int menuItemCount;
    private static int menuScroll;
    private static int[] garageHubItems;
    private static int menuLevel;
    private static boolean menuOpen;
    private static boolean menuAnimating;
    private static boolean menuConfirmed;
    private static int menuAnimFrame;
    private static boolean[] menuItemEnabled;
    private static int[] menuItemIds;
    private static int dialogType;
    private static int dialogResult;
    private static String dialogText;
    private static int dialogTimer;
    private static boolean dialogVisible;
    private static boolean dialogBlocking;
    private static boolean dialogAnswered;
    private static int scrollX;
    private static int scrollY;
    static int scrollSpeed;
    private static int scrollLimit;
    private static short mapId;
    private static byte[][] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static byte mapTheme;
    private static boolean mapLoaded;
    static boolean mapChanged;
    private static boolean mapScrolling;
    static boolean mapVisible;
    private static boolean mapWrapped;
    private static int[] mapLayerOffsets;
    private static boolean mapLocked;
    private static byte weatherType;
    private static byte weatherLevel;
    private static int weatherTimer;
    private static int lightLevel;
    private static int lightTarget;
    private static boolean lightChanging;
    static int playerIndex;
    private static int playerX;
    private static int playerY;
    private static int[] playerStats;
    private static int playerDirection;
    private static int[] playerInventory;
    private static int[] playerEquipment;
    private static int[] playerSkills;
    private static int[] playerFlags;
    private static int playerSpeed;
    private static int playerAnimFrame;
    static Entity[] entities;
    private static Entity[] entityPool;
    private static int[][] entityPaths;
    private static int[] entityOrder;
    private static int entityCount;
    private static short[] entityTypes;
    private static byte[] entityStates;
    private static boolean[] entityActive;
    private static boolean[] entityVisible;
    static int activeEntityCount;
    private static Entity[] sortedEntities;
    static int targetIndex;
    static boolean targetLocked;
    static int targetDistance;
    private static int targetX;
    private static int targetY;
    static int score;
    static boolean scoreChanged;
    private static short[] scoreDigits;
    private static int displayedScore;
    private static int highScore;
    private static boolean newHighScore;
    static int lives;
    private static int livesShown;
    private static int bonus;
    static int level;
    static int stage;
    private static int stageCount;
    static int round;
    static int roundTime;
    static int roundLimit;
    static int coins;
    static int gems;
    private static int combo;
    private static int maxCombo;
    private static int comboTimer;
    private static int multiplier;
    static int energy;
    private static int maxEnergy;
    static int health;
    static int maxHealth;
    static int armor;
    private static int shield;
    static int ammo;
    static boolean invincible;
    static boolean poweredUp;
    static boolean gameOver;
    static int chosenCar;
    static int checkpoint;
    static int lapCount;
    static int raceRank;
    static int raceTime;
    private static int[] lapTimes;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int iconX;
    private static int iconY;
    private static int iconSize;
    private static int labelX;
    private static int labelY;
    private static int valueX;
    private static int valueY;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    private static int marginBottom;
    static int hudMode;
    private static int softKeyLeftX;
    private static int softKeyRightX;
    private static int softKeyY;
    private static int softKeyHeight;
    static int fontHeight;
    static int lineHeight;
    static int charWidth;
    static int charSpacing;
    private static int fontColor;
    private static byte[] fontData;
    static byte[] fontWidths;
    static byte[] fontOffsets;
    static short[] charCodes;
    static short[] charIndices;
    static byte[] glyphFlags;
    static int glyphCount;
    static boolean[] unlockedLevels;
    static byte[] levelStars;
    static byte[] levelMedals;
    static short[][][] levelRecords;
    static short[][][] levelGhosts;
    static boolean recordsLoaded;
    static boolean recordsDirty;
    static boolean recordsSaving;
    static int recordIndex;
    static int recordCount;
    static boolean saveRequested;
    private static int saveSlot;
    private static short[] saveBuffer;
    static int[][] animFrames;
    private static short[][][] animSequences;
    private static int[][] animTimings;
    private static int animIndex;
    private static int animFrame;
    private static int animTimer;
    static boolean animPlaying;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleLife;
    private static int[] particleColor;
    private static int[] particleType;
    private static int particleCount;
    private static int particleHead;
    private static int particleTail;
    private static int particleSpawnX;
    private static int particleSpawnY;
    private static int particleSpawnRate;
    private static int particleGravity;
    private static int particleFriction;
    private static int particleSize;
    private static int emitterX;
    private static int emitterY;
    private static int emitterTimer;
    private static int emitterCount;
    private static int emitterType;
    private static int emitterAngle;
    private static int emitterSpread;
    private static int emitterSpeed;
    private static int emitterLife;
    private static int emitterColor;
    private static int[] timerValues;
    private static int[] timerLimits;
    private static long[] timerStarts;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraAngle;
    private static int cameraPitch;
    private static int cameraDistance;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraTargetZ;
    private static int cameraSpeed;
    private static int cameraShake;
    static int horizonY;
    static int vanishingX;
    private static int projectionScale;
    private static int projectionOffsetX;
    private static int projectionOffsetY;
    private static int clipDistance;
    private static byte roadType;
    private static int[] roadSegments;
    private static int[][] roadCurves;
    private static int[][] roadHills;
    private static int[][] roadWidths;
    private static int[][] roadObjects;
    private static byte[] roadColors;
    static byte[] trackData;
    private static byte[][] trackSegments;
    private static byte[][] trackProps;
    private static byte[] trackFlags;
    private static boolean trackLoaded;
    private static boolean trackReversed;
    static int trackLength;
    private static int trackPosition;
    private static int trackSegment;
    private static byte trackSection;
    private static byte[] sceneryTypes;
    private static int[] sceneryPositions;
    private static int[][] sceneryLeft;
    private static int[][] sceneryRight;
    private static int[][] sceneryScale;
    static int[] opponentX;
    static int[] opponentZ;
    private static int[] opponentSpeed;
    static int[] opponentLane;
    static boolean opponentsActive;
    static int[] opponentRank;
    private static int[] opponentTarget;
    private static int[] opponentAccel;
    private static int[] opponentSkill;
    static int[] opponentLap;
    private static byte[] opponentType;
    private static int opponentCount;
    static int[] opponentProgress;
    private static int[] opponentSteer;
    private static int[] opponentBoost;
    static int[] opponentState;
    private static int[] opponentTimer;
    private static int[] opponentSprite;
    private static int[] opponentFrame;
    private static int[] opponentScreenX;
    private static int[] opponentScreenY;
    static int[] opponentDistance;
    static int[] opponentFinishTime;
    private static int[] collisionX;
    private static int[] collisionY;
    private static int[] collisionRadius;
    private static int[][] collisionBoxes;
    private static int[] pickupTypes;
    private static int[][] pickupPositions;
    private static int[] hazardTypes;
    private static int[][] hazardPositions;
    private static int[] decorTypes;
    private static int[][] decorPositions;
    private static int[][] decorFrames;
    static int[] rankOrder;
    static int[] rankPoints;
    static int[][] standings;
    static int[][] seasonResults;
    private static byte[] carTypes;
    private static boolean[] carUnlocked;
    static short[][] carStats;
    private static byte[] carColors;
    private static byte[][] carPalettes;
    private static byte[] upgradeLevels;
    private static byte[][] upgradeCosts;
    static byte[] engineLevels;
    static byte[] tireLevels;
    static byte[] brakeLevels;
    private static short[] shopPrices;
    private static int[] effectIds;
    private static int[][] effectFrames;
    private static int[] effectKinds;
    private static int[][] effectOffsets;
    private static int[] burstIds;
    private static int[][] burstFrames;
    private static int[] smokeIds;
    private static int[][] smokeFrames;
    private static int[] sparkIds;
    private static int[][] sparkFrames;
    private static int[] skidX;
    private static int[] skidY;
    private static int[] skidLife;
    private static int[][] skidMarks;
    private static int[] flagIds;
    private static int[][] flagFrames;
    private static int[] signIds;
    private static int[][] signFrames;
    private static int[] lightIds;
    private static int[][] lightFrames;
    private static int[][] crowdFrames;
    private static int[][] crowdPositions;
    private static byte[] soundQueue;
    private static byte[] soundPriority;
    private static int soundCurrent;
    private static int soundNext;
    private static int soundVolume;
    private static int musicTrack;
    private static int musicVolume;
    private static int[][] musicPatterns;
    private static int[] channelNotes;
    private static int[] channelPositions;
    private static int[] channelDurations;
    private static int[] channelVolumes;
    private static int[] channelInstruments;
    private static int[][] instrumentData;
    private static byte[] soundData;
    static int inputState;
    static int inputPressed;
    static int inputReleased;
    static int inputHeld;
    static int inputRepeat;
    static int lastKeyCode;
    static int keyHoldTime;
    private static boolean inputLocked;
    static long lastFrameTime;
    static long deltaTime;
    static long fpsTime;
    private static int[] keyMap;
    private static int[] keyCodes;
    private static int[] keyActions;
    private static int touchX;
    private static int touchY;
    static int touchState;
    private static byte[][] hintData;
    private static int[][] hintPositions;
    private static int hintIndex;
    private static int hintTimer;
    private static int hintCount;
    static boolean hintVisible;
    static boolean hintShown;
    static int letterboxHeight;
    static int countdownTimer;
    static long raceStartTime;
    private static int finishTimer;
    private static int finishRank;
    private static boolean raceFinished;
    static int replayIndex;
    static int replayLength;
    private static Image logoImage;
    private static int logoX;
    private static int logoY;
    private static int[] replayFrames;
    private static short[] replayPositions;
    private static short[] replaySpeeds;
    private static short[][] ghostPositions;
    private static short[][] ghostSpeeds;
    private static short[] ghostSteering;
    private static byte[] ghostInputs;
    private static byte[] replayInputs;
    private static byte[] recordInputs;
    private static int ghostIndex;
    private static int ghostLength;
    private static int ghostX;
    private static int ghostZ;
    private static int ghostLap;
    static byte[] spriteData;
    static short[][] spriteRects;
    private static short[] spriteAnchors;
    static short[][] spriteFrameSets;
    static int[] imageWidths;
    static int[] imageHeights;
    private static int imageCount;
    private static int[] imageOffsets;
    private static int[] imageSizes;
    private static int[][] imagePalettes;
    private static int[][] imagePixels;
    private static int[][] frameRects;
    private static int[][] frameAnchors;
    private static byte[] imageFlags;
    private static byte[] imageFormats;
    private static byte[] imageModes;
    private static byte[][] imageBlocks;
    private static byte[] imageTypes;
    static byte[][] imageData;
    private static byte[][] paletteData;
    static boolean imagesLoaded;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemType;
    private static int[] itemState;
    private static int[] itemTimer;
    private static int[] itemValue;
    private static int[] itemFrame;
    private static int[] itemSpeedX;
    private static int[] itemSpeedY;
    private static int[] itemOwner;
    private static int[] itemTarget;
    private static short[] itemFlags;
    private static Sprite[][] spriteGrid;
    private static short spriteGridSize;
    private static Sprite[] spriteSlots;
    private static int spriteSlotCount;
    private static int spriteSlotIndex;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotLayer;
    private static int[] slotPriority;
    private static int drawListSize;
    static Sprite playerSprite;
    static boolean playerSpriteVisible;
    static Sprite[] hudSprites;
    static boolean hudVisible;
    static int hudOffsetX;
    static int hudOffsetY;
    static Sprite[] menuSprites;
    private static int menuSpriteCount;
    private static Sprite[] effectSprites;
    static Sprite cursorSprite;
    private static boolean[] effectActive;
    static boolean effectsEnabled;
    private static int[][] effectParams;
    private static int effectCount;
    private static boolean effectPaused;
    static int shakeX;
    static int shakeY;
    private static int shakeTimer;
    static int fadeLevel;
    static int fadeTarget;
    static int fadeSpeed;
    private static int fadeColor;
    static int[] fadePalette;
    private static int transitionType;
    private static int transitionTimer;
    static int centerX;
    static int centerY;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int gameAreaX;
    static int gameAreaY;
    static int gameAreaWidth;
    static int gameAreaHeight;
    static int statusBarHeight;
    static boolean fullScreen;
    static boolean touchScreen;
    static boolean smallScreen;
    private static int orientation;
    private static int rotation;
    static int softKeyLeft;
    static int softKeyRight;
    private static int softKeyFire;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonWidth;
    private static int[] buttonHeight;
    private static int[] buttonKey;
    private static int[] buttonState;
    private static int[] buttonIcon;
    private static int[] buttonColor;
    private static int[] buttonTimer;
    private static boolean[] buttonPressed;
    private static int[] sliderX;
    private static int[] sliderY;
    private static int[] sliderWidth;
    private static int[] sliderValue;
    private static int[] sliderMin;
    private static int[] sliderMax;
    private static boolean[] sliderDragging;
    private static int[] sliderStep;
    static boolean musicEnabled;
    static boolean effectsSoundEnabled;
    static boolean tutorialEnabled;
    private static boolean settingsChanged;
    static boolean demoMode;
    private static long demoStartTime;
    private static boolean demoRunning;
    private static boolean demoFinished;
    static int demoIndex;
    private static boolean attractMode;
    static boolean trialMode;
    private static int creditsY;
    private static int creditsSpeed;
    private static int creditsIndex;
    private static int creditsCount;
    private static int creditsTimer;
    private static boolean creditsDone;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static int popupState;
    private static int popupColor;
    private static int popupIcon;
    private static int popupTextId;
    private static int popupScroll;
    private static int popupLines;
    private static int popupSpeed;
    private static int popupAlpha;
    private static int popupBorder;
    private static int popupPadding;
    private static int titleX;
    private static int titleY;
    private static int titleFrame;
    private static int titleTimer;
    private static int titleState;
    private static int arrowX;
    private static int arrowY;
    private static int arrowFrame;
    private static int arrowTimer;
    private static int cursorX;
    private static int cursorY;
    private static short[][][] pathNodes;
    private static short[][][] pathLinks;
    private static byte[] pathTypes;
    private static byte[] pathFlags;
    private static byte[] pathWeights;
    private static short[][] waypoints;
    private static byte[][] waypointFlags;
    private Layer primaryLayer;
    private Layer secondaryLayer;
    private static byte[][] layerData;
    private static int layerX;
    private static int layerY;
    private static int layerWidth;
    private static int layerHeight;
    private static int layerSpeed;
    private static int layerOffset;
    private static int layerCount;
    private static int layerIndex;
    private static boolean layersReady;
    private static int layerMode;
    private static boolean backgroundDirty;
    private static boolean foregroundDirty;
    private static Layer backgroundLayer;
    private static int parallaxX;
    private static int parallaxY;
    private static int parallaxSpeed;
    private static int parallaxDepth;
    private static int parallaxOffset;
    private static int parallaxWidth;
    private static int parallaxHeight;
    private static byte[] parallaxData;
    private static boolean parallaxEnabled;
    private static int[] starX;
    private static int[][] starField;
    private static int starCount;
    private static boolean starsVisible;
    private static int starSpeed;
    private static int[] cloudX;
    private static int[] cloudY;
    private static boolean cloudsVisible;
    private static int cloudCount;
    private static int cloudSpeed;
    private static int[] rainX;
    private static int[] rainY;
    private static boolean rainVisible;
    private static boolean snowVisible;
    private static int rainCount;
    private static boolean lightningActive;
    private static boolean thunderPlayed;
    private static int lightningTimer;
    private static int lightningCount;
    private static String statusText;
    private static String[] menuLabels;
    private static String[] helpLabels;
    private static int[][] labelPositions;
    private static Sprite[] iconSprites;
    private static Sprite[] badgeSprites;
    private static int[] iconIds;
    private static int badgeX;
    private static int badgeY;
    private static int badgeFrame;
    private static boolean badgeVisible;
    private static int bannerX;
    private static int bannerY;
    private static boolean bannerVisible;
    private static int bannerTimer;
    private static int[][] bannerRects;
    private static int bannerIndex;
    private static boolean bannerScrolling;
    private static int[] bannerColors;
    private static int tickerX;
    private static int tickerWidth;
    private static int tickerSpeed;
    private static int tickerIndex;
    private static short tickerLength;
    private static int tickerTimer;
    static long sessionTime;
    private static long sessionStart;
    private static byte sessionState;
    private static int sessionCount;
    private static int[] sessionStats;
    private static int achievementIndex;
    private static int achievementTimer;
    private static boolean achievementShown;
    private static int achievementCount;
    private static int achievementX;
    private static int achievementY;
    private static int achievementIcon;
    private static int achievementFrame;
    private static byte gearType;
    private static byte engineType;
    private static byte tireType;
    private static short topSpeed;
    private static byte handling;
    private static byte[] carSetup;
    static int[][][] carModels;
    static byte[] carModelFlags;
    static byte[][] carModelData;
    private static int[] vertexX;
    private static int[] vertexY;
    private static int polygonCount;
    private static int vertexCount;
    private static int faceCount;
    private static int modelScale;
    private static int modelX;
    private static int modelY;
    private static int modelAngle;
    private static int modelColor;
    private static boolean modelVisible;
    private static int modelFrame;
    private static int[] edgeStart;
    private static int[] edgeEnd;
    private static byte[] faceColors;
    static boolean wireframe;
    private static int rotationX;
    private static int rotationY;
    public static boolean paused;
    private static int pauseTimer;
    public static int pauseSelection;
    private static int pauseMenuX;
    private static int pauseMenuY;
    private static int pauseMenuHeight;
    private static boolean pauseMenuOpen;
    private static int pauseMenuItems;
    private static boolean wasInterrupted;
    private static boolean wasHidden;
    private static boolean wasShown;
    public static boolean running;
    private static boolean threadStarted;
    public static boolean exitConfirmed;
    public static boolean appExiting;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStep;
    private static int loadTimer;
    private static int loadBarWidth;
    private static boolean loadComplete;
    private static boolean loadFailed;
    static short[][] curveTableX;
    static short[][] curveTableY;
    static short[][] curveTableZ;
    private static boolean[][] visibilityGrid;
    private static Layer overlayLayer;
    private static int overlayX;
    private static int overlayY;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int overlayAlpha;
    private static int[] overlayPixels;
    private static int overlayMode;
    private static int[] gradientColors;
    private static int gradientTop;
    private static int gradientBottom;
    private static int gradientSteps;
    private static int skyColorTop;
    private static int skyColorBottom;
    private static int groundColor;
    private static int grassColor;
    private static int roadColor;
    private static String versionText;
    private static int stripeColorA;
    private static int stripeColorB;
    private static int rumbleColorA;
    private static int rumbleColorB;
    private static int laneColor;
    private static int fogColor;
    private static int fogDistance;
    private static int fogDensity;
    private static int drawDistance;
    private static int segmentLength;
    private static int roadWidth;
    private static int SEGMENT_COUNT;
    private static boolean fogEnabled;
    private static boolean highDetail;
    private static byte[] detailLevels;
    private static int detailLevel;
    private static int detailCount;
    private static byte[] HEADER_BYTES;
    public static int frameCount;
    private static int fpsCount;
    private static int fps;
    private static int fpsAverage;
    private static int fpsLimit;
    private static long fpsStart;
    private static long sleepTime;
    private static int debugMode;
    private static int debugValue;
    private static int debugX;
    private static int debugY;
    private static int debugColor;
    private static boolean[] levelCompleted;
    static boolean allCompleted;
    private static boolean[] trophiesWon;
    private static int[] trophyIds;
    private static boolean[] cupsUnlocked;
    private static boolean[] tracksUnlocked;
    private static short[] cupTimes;
    private static short[] trackTimes;
    private static boolean[] secretsFound;
    private static short[] bestLaps;
    private static short[] bestRaces;
    private static short[] bestScores;
    private static byte[] bestRanks;
    private static byte[] bestCars;
    private static short[][][] recordLaps;
    private static short[][][] recordRaces;
    private static short[][] recordNames;
    private static Layer shadowLayer;
    private static Layer hudLayer;
    private static boolean hudDirty;
    private static int hudTimer;
    private static int hudFrame;
    private static int[] minimapX;
    private static int[] minimapY;
    private static int[][] minimapPoints;
    private static int minimapScale;
    private static int[] minimapColors;
    private static int[][] minimapTrack;
    private static int[] minimapMarkers;
    private static boolean minimapVisible;
    private static int[] speedoSegments;
    private static boolean[] speedoLit;
    private static int speedoValue;
    public static Graphics graphics = null;
    private static Graphics backGraphics = null;
    private static Graphics screenGraphics = null;
    static boolean repaintNeeded;
    private static int paintCount;
    private static long lastPaintTime;
    private static boolean painting;
    private static int canvasWidth = 320;
    private static int canvasHeight = 240;
    private static Display display;
    private static boolean displaySet;
    private static MIDlet midlet;
    private static int frameDelay = 76;
    private long frameStart;
    private static int pendingKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstFrame = true;
    static int sleepMillis;
    private static long lastTick;
    static int tickCount;
    private static int tickRate;
    static GameCanvas instance;
    static byte[] resourceData;
    private static byte[] resourceBuffer;
    private static int lastResourceId = -9999;
    private static int resourceOffset;
    private static Hashtable extraKeyCodeMap;
    private static Hashtable resourceCache;
    private static int cacheLimit = 24;
    static int DEVICE_MODEL;
    private static Random random = new Random();
    private static int[] randomSeeds;
    private static int readPosition;
    private static int readLength;
    private static int bitBuffer;
    private static int bitCount;
    private static int chunkSize;
    private static int chunkIndex;
    private static String resourceName;
    private static InputStream inputStream;
    private static int streamPosition;
    private static byte[] streamBuffer;
    private static int streamLength;
    private static int streamMark;
    private static short packCount;
    private static int[] packOffsets;
    private static short entryCount;
    private static short[] entrySizes;
    private static int entryIndex;
    static int loadedEntries;
    private static boolean packOpen;
    private static byte[] decodeBuffer;
    private static byte[][] decodeBlocks;
    private static byte[] decodeWindow;
    private static int decodePosition;
    private static long expectedChecksum;
    private static byte[] textData;
    private static int textCount;
    private static short[] textOffsets;
    private static short[] textIndex;
    private static int textEnd;
    private static String storeName;
    private static byte[] storeData;
    private static int[] storeRecordIds;
    private static String[] storeNames;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] settingsValues;
    private static boolean settingsLoaded;
    static boolean DEBUG_BUILD;
    private static boolean vibrating;
    private static int vibrateTime;
    private static int[][] vibratePattern;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Image overlayImage;
    private static int offscreenWidth;
    private static int offscreenHeight;
    // fields set by the start-up tables and by unloadLevel()
    private static int fixedOne, halfFixed, fixedPi, angleOffset, zoomLevel, speedLevel, maxSpeed, minSpeed, volumeStep;
    private static int maxParticles, menuTarget, leftSoftKey, rightSoftKey, touchKey, maxLives, jumpSpeed, gravity;
    private static int bounceIndex, respawnDelay, lastCommand, selectedOption, hoveredOption, pendingTrigger, pendingEvent;
    private static boolean textLoaded, fontLoaded, lightOn, respawning, channelsReady, channelsDirty, rewardsShown;
    private static boolean audioInitialized, redrawHud, redrawScore, useLowerTracks, useUpperTracks;
    private static long startTimeMillis;
    private static Image fontImage;
    private static AudioPlayer audio;
    private static byte[] characterLevels, itemLevels, bonusLevels, rowOffsets, channelPriority, channelGroup;
    private static byte[][] itemUpgrades;
    private static int[] fadeAlphas, hudIcons, unlockLevels, tutorialPairs, keyQueue, channelSound, scoreHistory, timeHistory;
    private static int[] rewardCounts, bonusRewardCounts;
    private static int[][] bonusRewardTable, endingBranches;
    private static boolean[] channelActive, channelLooping, channelPaused, channelFading, channelMuted, actorTypeUsed;
    private static short[] channelVolume, channelTargetVolume, channelX, channelY, channelZ;
    private static short[][] channelData;
    private static short[][][] channelKeyframes, channelCurves;
    private static Object zoneShapes, zoneOutlines, zoneEdges, zoneVisible, zoneNodes, zoneLinks, edgeOutlines, edgeEnds;
    private static Object edgeStarts, edgeShapes, shadowShapes, shadowIds, shadowTypes, beamX, beamY, beamStarts, beamEnds;
    private static Object beamPaths, beamTargets, beamTypes, beamStates, beamLinks, beamFlags;


    private static int[] actionKindIcons;
    private static int[] nodeTypeIcons;
    private static int[] cursorImageIds;
    private static int[][] itemSpriteTable;
    private static int[][] routeRows;
    private static int[] animationFrameIds;
    private static int[] extraFrameIds;
    private static int[] shortMenuItemIds;
    private static int[] mainMenuEntries;
    private static int[] mainMenuEntriesNoContinue;
    private static int[] pauseMenuEntries;
    private static int[] pauseMenuEntriesShort;
    private static int[] optionsMenuEntries;
    private static int[] optionsMenuEntriesShort;
    private static int[] confirmEntries;
    private static int[] helpPageIds;
    static final int[][] carTable;
    private static int carCount;
    private static int[][] screenLayouts;
    private static boolean layoutsLoaded;
    private static int[][] cityTable;
    private static int[] resourceIds;
    private static boolean resourcesReady;
    static String platformName;
    private static int displayMode;
    private static int tiltAngle;
    private static int[][] defaultGroups;
    private static int frameCounter;
    private static long lastKeyTime;
    private static long lastRepeatTime;
    private static int keyRepeatCount;
    private static String dataPath;
    private static int languageIndex;
    private static boolean languageLoaded;
    private static byte[][] itemStates;
    private static boolean redrawAll;
    private static int[] walkCycle;
    private static int walkCycleLength;
    private static int[] scratchX;
    private static int[] scratchY;
    private static int[] scratchWidth;
    private static int[] scratchHeight;
    private static boolean[] flags;
    private static boolean[] directionPressed;
    static int stateTimer;
    private static int[] drawQueue;
    private static int[] depthTable;
    private static int[] currentVerts;
    private static int[] relativeVerts;
    private static int[] screenVerts;
    private static int[] clipVerts;
    private static int[] rotatedVerts;
    private static int[] lastVerts;
    private static int[] vertexStates;
    private static long[] normalScratch;
    private static int selectedEntity;
    static int statKills;
    static int statShots;
    static int statHits;
    static int statTime;
    static int statDistance;
    private static boolean statsSaved;
    static long startTime;
    static long pauseTime;
    static long lastUpdateTime;
    private static byte[][] characterProgress;
    private static int[][] characterScores;
    private static int selectedCharacter;
    private static int selectedLevel;
    private static int selectedItem;
    static boolean raceWon;
    private static boolean bossActive;
    private static short[] scratchFrame;
    private static int[] pathPoints;
    private static boolean[] itemsOwned;
    private static int[][] speedLines;
    private static int spawnIndex;
    static int[] hudValues;
    static int roundScore;
    static int roundBonus;
    static int shotsFired;
    static int shotsHit;
    static int enemiesKilled;
    static int itemsCollected;
    static int targetTime;
    static int currentRound;
    static int currentLap;
    static boolean showHelp;
    static boolean showMap;
    static boolean showStats;
    static int dragStartX;
    static int dragStartY;
    private static long dragStartTime;
    private static boolean snapCursorToRoute;
    private static boolean dragMoved;
    private static boolean dragReleased;
    static boolean touchEnabled;
    private static int versionOffset;
    private static int languageOffset;
    private static int soundOffset;
    private static int itemsOffset;
    private static int moneyOffset;
    private static int levelOffset;
    private static int characterOffset;
    private static int difficultyOffset;
    private static int highScoreOffset;
    private static int bestTimeOffset;
    private static int totalTimeOffset;
    private static int scoresOffset;
    private static int scoresSize;
    private static int progressOffset;
    private static int progressSize;
    private static int unlockOffset;
    private static int vibrationOffset;
    private static int controlsOffset;
    private static int characterFlagsOffset;
    private static int characterFlagsSize;
    private static int tutorialOffset;
    private static int statsOffset;
    private static int helpOffset;
    private static int hintsOffset;
    private static int trophyOffset;
    private static int bonusOffset;
    private static int rankOffset;
    private static int streakOffset;
    private static int medalOffset;
    private static int brightnessOffset;
    private static int recordSize;
    private static int recordVersion;
    private static boolean recordDirty;
    private static int heading;
    private static int selectKey;
    private static int pressedKey;
    private static int turnStep;
    private static int turnLimit;
    private static int fullTurn;
    private static byte[] messageBuffer;
    private static boolean messageVisible;
    private static int[] paleLinePoints;
    private static int[][] paleLineSets;
    private static int acceleration;
    private static boolean braking;
    private static int groundLevel;
    private static int[] trailX;
    private static int[] trailY;
    private static boolean trailVisible;
    private static int trailHead;
    private static int trailLength;
    private static boolean shaking;
    private static boolean flashing;
    private static boolean blinking;
    private static int highlightedIndex;
    private static String[] wrappedLines;
    private static int[][] carColorSkins;
    private static int[] softKeyIcons;
    private static int countdownStep;
    private static boolean countdownActive;
    private static boolean countdownDone;
    private static int bannerOffset;
    private static int fadeInDuration;
    private static int fadeTotalDuration;
    static long fadeStart;
    private static int[] trophyFrames;
    private static boolean popupVisible;
    private static byte popupSelection;
    private static byte popupResult;
    private static short popupScale;

    static {
        // Fixed-point constants (12 fractional bits)
        fixedOne = 4096;
        halfFixed = 2048;
        quarterTurn = scaleAngle(90);
        halfTurn = scaleAngle(180);
        threeQuarterTurn = scaleAngle(270);
        fullCircle = scaleAngle(360);
        fixedPi = 12867;
        angleOffset = 0;
        // the pre-race fly-over (71, updateFlyOver): the camera's way back per frame (1/2048 segment), its fade per frame
        flyOverStep = 160;
        fadeStep = 8;
        encodingName = "UTF-8";
        textLoaded = false;
        fontLoaded = false;
        imagesLoaded = false;
        loadProgress = 0;
        textData = null;
        textIndex = null;
        fontImage = null;
        fontWidths = null;
        loadStep = 0;
        loadTotal = 0;
        actionKindIcons = new int[]{44, 43, 44, 51, 42};
        nodeTypeIcons = new int[]{14, 14, 15, 14, 16, 26, 22, 20, 18, 21, 19, 27, 47, 48, 49, 50, 28, 29, 21, 23, 24, 25, 30, 31,
                82, 83, 84, 85, 86, 87, 88, 89};
        fixedPoints = actionKindIcons; // the minimap's map icons per action kind and per node type
        colOffsets = nodeTypeIcons;
        cursorImageIds = new int[]{319, 318};
        itemSpriteTable = new int[][]{{178, 1, 1}, {179, 0, 1}, {180, 2, 1}, {181, 3, 1}, {182, 0, 2}, {183, 1, 2}, {184, 2, 2},
                {185, 4, 1}, {186, 4, 2}};
        routeRows = new int[][]{{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
        animationFrameIds = new int[]{171, 172, 173, 174, 175};
        extraFrameIds = null;
        menuItemIds = new int[]{68, 66, 70};
        shortMenuItemIds = new int[]{68, 66};
        mainMenuEntries = new int[]{1, 6, 3, 137, 7, 14};
        mainMenuEntriesNoContinue = new int[]{1, 3, 137, 7, 14};
        pauseMenuEntries = new int[]{1, 11, 6, 3, 137, 7, 14};
        pauseMenuEntriesShort = new int[]{1, 3, 137, 7, 14};
        optionsMenuEntries = new int[]{1, 319, 116, 3, 137, 7, 14};
        optionsMenuEntriesShort = new int[]{1, 116, 3, 137, 7, 14};
        confirmEntries = new int[]{5, 9};
        helpPageIds = new int[]{138, 139, 140, 141, 142, 143, 144};
        // the in-game menu's lists (states 44, 46, 48), in the same order
        startMenuItems = mainMenuEntries;
        startMenuItemsExtended = mainMenuEntriesNoContinue;
        gameMenuItems = pauseMenuEntries;
        gameMenuItemsExtended = pauseMenuEntriesShort;
        specialMenuItems = optionsMenuEntries;
        specialMenuItemsLocked = optionsMenuEntriesShort;
        optionItems = confirmEntries;
        helpTextIds = helpPageIds;
        // the help pages' page arrows stand beside their text, whose centre the main menu's help draws at 120
        arrowY = textTop = 120;
        garageHubItems = new int[]{27, 29, 40}; // the garage hub (75): go, cars, upgrades
        popupState = -1; // no garage popup open
        itemSlots = chapterMenu = animationFrameIds; // the chapters (16): texts 171..175
        stageEntries = itemSpriteTable; // the bonus stages (18): text, chapter (its city), sub-map
        carCount = (carTable = new int[][]{{0, 17, 0, 0, 413, 0}, {5, 20, 2, 45000, 415, 0}, {8, 23, 2, 67000, 416, 0},
                {1, 16, 3, 71000, 417, 0}, {3, 18, 5, 64000, 418, 0}, {6, 21, 6, 85000, 419, 0},
                {9, 24, 7, 96000, 420, 0}, {4, 19, 8, 112000, 421, 0}, {2, 15, 1, 42000, 423, 1},
                {2, 15, 4, 42000, 424, 1}, {2, 15, 4, 42000, 422, 1}, {10, 25, 3, 71000, 425, 0},
                {7, 22, 7, 123000, 414, 0}}).length;
        textLines = new String[8];
        screenLayouts = new int[][]{{14, -1, 0, 2, 10, 11, 4, 7}, {34}, {33}, {0}, {20, 2, 0}, {21, 2, -1}, {22, 2, -1},
                {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {32}, {96}};
        layoutsLoaded = false;
        cityTable = new int[][]{{1, 2, 3, 3, 3, 3220331, 126, 34, 0, 48, 0, 0, 0, 0},
                {0, 0, 1, 4, 4, 3220331, 127, 34, 1, 47, 1, 0, 1, 1},
                {2, 4, 5, 5, 5, 3220331, 128, 34, 2, 49, 2, 0, 2, 2},
                {3, 6, 7, 6, 6, 3220331, 129, 34, 3, 50, 3, 0, 0, 3},
                {4, 8, 9, 7, 7, 3220331, 130, 35, 0, 51, 3, 0, 0, 3}};
        resourceIds = new int[]{37, 170, 27, 33, 34, 36, 0, 84, 191, 29, 116, 41, 187, 77, 77, 20, 120, 446};
        resourcesReady = false;
        platformName = "";
        displayMode = -1;
        tiltAngle = scaleAngle(-7);
        defaultGroups = new int[][]{{4}};
        frameCounter = 0;
        lastKeyTime = -10L;
        lastRepeatTime = -10L;
        keyRepeatCount = 0;
        lineHeight = 15;
        dataPath = "/EN";
        languageIndex = 0;
        languageLoaded = false;
        itemStates = new byte[carTable.length][carCount];
        redrawAll = true;
        walkCycle = new int[]{-1, 2, 3, 2, -1, 4, 5, 4};
        blinkFrames = walkCycle; // the minimap's blinking marker frames, -1 = hidden
        walkCycleLength = 8;
        blinkCycle = walkCycleLength;
        scratchX = null;
        scratchY = null;
        scratchWidth = null;
        scratchHeight = null;
        flags = new boolean[50];
        directionPressed = new boolean[4];
        screenState = 0;
        stateTimer = 0;
        gotoState = -1;
        introStep = 0;
        paused = false;
        drawQueue = new int[45056];
        depthTable = new int[512];
        currentVerts = new int[11];
        relativeVerts = new int[11];
        screenVerts = new int[11];
        clipVerts = new int[11];
        rotatedVerts = new int[11];
        lastVerts = new int[11];
        vertexStates = new int[11];
        normalScratch = new long[11];
        projectionDistance = focalLength = 256; // projection distance (focal length) of the 3-D view
        drawCount = 0;
        score = 0;
        bonus = 0;
        stage = 0;
        combo = 0;
        selectedEntity = -1;
        cameraX = 0;
        cameraY = 0;
        targetX = -1;
        targetY = -1;
        statKills = 0;
        statShots = 0;
        statHits = 0;
        statTime = 0;
        statDistance = 0;
        statsSaved = false;
        startTime = -1L;
        pauseTime = -1L;
        lastUpdateTime = -1L;
        particleX = new int[50];
        particleY = new int[50];
        characterProgress = new byte[cityTable.length][20];
        characterScores = new int[cityTable.length][20];
        selectedCharacter = -1;
        selectedLevel = -1;
        selectedItem = -1;
        raceWon = false;
        gameOver = false;
        bossActive = false;
        scratchFrame = new short[11];
        pathPoints = new int[200];
        itemsOwned = new boolean[carTable.length];
        speedLines = new int[5][2];
        spawnIndex = 0;
        hudValues = new int[12];
        hudOffsetX = 0;
        hudOffsetY = 0;
        roundScore = 0;
        roundBonus = 0;
        bestTime = 4001;
        roundTime = 0;
        coins = 0;
        gems = 0;
        shotsFired = 0;
        shotsHit = 0;
        enemiesKilled = 0;
        itemsCollected = 0;
        targetTime = 4000;
        currentRound = 1;
        currentLap = 1;
        showHelp = false;
        showMap = false;
        showStats = false;
        scrollX = 0;
        scrollY = 0;
        dragStartX = -1;
        dragStartY = -1;
        dragStartTime = -1L;
        snapCursorToRoute = false;
        dragMoved = false;
        dragReleased = false;
        touchEnabled = false;
        recordId = -1;
        // Save record layout offsets
        versionOffset = 0;
        languageOffset = 1;
        soundOffset = 2;
        itemsOffset = carCount;
        scoresOffset = (totalTimeOffset = (bestTimeOffset = (highScoreOffset = (difficultyOffset = (characterOffset = (levelOffset = (moneyOffset = 13 + itemsOffset) + 2) + 1) + 1) + 2) + 4) + 4) + 4;
        scoresSize = (cityTable.length << 2) * 20;
        progressOffset = scoresOffset + scoresSize;
        progressSize = cityTable.length * 20;
        characterFlagsOffset = (controlsOffset = (vibrationOffset = (unlockOffset = progressOffset + progressSize) + 1) + 1) + 1;
        characterFlagsSize = cityTable.length;
        int sharedOffset = (statsOffset = (tutorialOffset = characterFlagsOffset + characterFlagsSize) + 1) + 1;
        helpOffset = sharedOffset;
        hintsOffset = sharedOffset;
        trophyOffset = sharedOffset;
        recordSize = (brightnessOffset = (medalOffset = (streakOffset = (rankOffset = (bonusOffset = sharedOffset + 1) + 1) + 1) + 1) + 1) + 1;
        recordData = null;
        recordCount = 0;
        recordVersion = 0;
        recordDirty = false;
        heading = -1;
        pauseLabelShown = true;
        speedPanelShown = true;
        selectKey = Settings.swapSoftKeys ? 18 : 19;
        pressedKey = -1;
        needleStep = 2 << 12;
        turnStep = (halfFixed >> 1) / 4;
        turnLimit = (halfFixed >> 1) / 2 + turnStep;
        fullTurn = halfFixed >> 1 << 1;
        messageBuffer = new byte[100];
        messageVisible = false;
        paleLinePoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
                5, 14, -20, 15};
        paleLineSets = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        acceleration = (200 << 12) / 1000;
        braking = false;
        groundLevel = 106;
        trailX = new int[10];
        trailY = new int[10];
        trailVisible = false;
        trailHead = 0;
        trailLength = 0;
        shaking = false;
        shakeTimer = 0;
        flashing = false;
        blinking = false;
        highlightedIndex = -1;
        statusText = null;
        menuLabels = new String[9];
        wrappedLines = null;
        carColorSkins = new int[][]{{2, 0, 5, 1, 1, 2, 6, 3, 7, 4, 8, 5, 0, 6, 3, 7}, {7, 0, 0, 1, 5, 2, 1, 3, 8, 4},
                {5, 0, 1, 1, 8, 2, 4, 3, 2, 4}, {8, 0, 2, 1}, {5, 0, 0, 1, 4, 2, 8, 3, 2, 4}, {0, 0, 8, 1, 2, 2, 5, 3},
                {5, 0, 0, 1, 8, 2, 1, 3, 2, 4}, {0, 0, 5, 1, 1, 2, 9, 3}, {7, 0}, {8, 1}, {5, 5, 1, 3, 0, 4}, {1, 0},
                {7, 0, 10, 1, 8, 2, 0, 3, 5, 4, 11, 5}};
        softKeyIcons = new int[]{29, 40};
        letterboxHeight = 0;
        countdownStep = 0;
        countdownTimer = 0;
        countdownActive = false;
        countdownDone = false;
        bannerX = 0;
        bannerTimer = 0;
        bannerVisible = false;
        bannerY = 120 - (lineHeight >> 1);
        bannerOffset = 0;
        fadeInDuration = (3000 << 12) / 1000;
        fadeTotalDuration = fadeInDuration + (3000 << 12) / 1000;
        fadeLevel = 0;
        fadeStart = 0L;
        trophyFrames = new int[]{2, 3, 2, 51, 51};
        popupWidth = 50;
        popupHeight = 60;
        popupVisible = false;
        popupType = -1;
        popupSelection = 0;
        popupResult = 0;
        popupScale = 1;
        zoomLevel = 1;
        speedLevel = 1;
        characterLevels = new byte[cityTable.length];
        itemLevels = new byte[carCount];
        itemUpgrades = new byte[carTable.length][carCount];
        fadeAlphas = new int[]{136, 102, 68, 34, 0, 0, 0, 0, 0, 34, 68, 102, 136};
        hudIcons = new int[]{34, 35, 90, 37, 38, 39};
        maxSpeed = 250 << 12;
        minSpeed = 105 << 12;
        ownedCarFlags = -1;
        soundVolume = 50;
        volumeStep = 5;
        unlockLevels = new int[]{1, 4, 5, 12, 13};
        tutorialPairs = new int[]{3, 4, 2, 4, 6, 4, 7, 4, 8, 4, 9, 1, 0, 1, 10, 1, 11, 12, 14, 12, 15, 12, 16, 1, 17, 1};
        bonusLevels = new byte[]{1, 4, 5};
        maxParticles = 20;
        particleCount = 0;
        effectsOn = true;
        vibrationOn = true;
        musicOn = true;
        lightOn = true;
        menuIndex = 0;
        menuOpen = false;
        menuAnimating = false;
        audio = new AudioPlayer();
        menuScroll = 0;
        menuTarget = -1;
        menuTimer = 0;
        leftSoftKey = Settings.swapSoftKeys ? 18 : 19;
        rightSoftKey = Settings.swapSoftKeys ? 19 : 18;
        pendingKey = -1;
        keyQueue = new int[5];
        touchX = -1;
        touchY = -1;
        touchKey = -1;
        maxLives = 3;
        invincible = false;
        respawning = false;
        rowOffsets = new byte[]{0, 8, 16, 24, 32, 40, 48, 56};
        jumpSpeed = (800 << 12) / 1000;
        gravity = (1000 << 12) / 1000;
        bounceIndex = 0;
        respawnDelay = 2000;
        channelActive = new boolean[16];
        channelsReady = false;
        channelLooping = new boolean[16];
        channelSound = new int[16];
        channelPaused = new boolean[16];
        channelFading = new boolean[16];
        channelVolume = new short[16];
        channelTargetVolume = new short[16];
        channelMuted = new boolean[16];
        channelX = new short[16];
        channelY = new short[16];
        channelZ = new short[16];
        channelPriority = new byte[16];
        channelGroup = new byte[16];
        channelKeyframes = new short[16][][];
        channelCurves = new short[16][][];
        channelData = new short[16][];
        channelsDirty = false;
        scoreHistory = new int[10];
        timeHistory = new int[10];
        playerCarOverrides = new int[][]{{7, 9, 13, 15, 17}, {9, 9, 13, 15, 17}, {7, 7, 7, 7, 17}, {13, 13, 15, 15, 17},
                {13, 13, 13, 13, 17}, {15, 15, 15, 15, 17}};
        rewardIndex = -1;
        rewardCounts = new int[]{0, 0, 0, 0, 0, 0};
        bonusRewardTable = new int[][]{{7, 9, 13, 15, 17}, {7, 7, 7, 7, 17}, {9, 9, 9, 9, 17}, {13, 13, 15, 15, 17}};
        bonusRewardCounts = new int[]{0, 0, 0, 0};
        rewardsShown = false;
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastCommand = -1;
        running = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        allocateKeyStates();
        extraKeyCodeMap = new Hashtable<>();
        // Key code to game key mapping
        (keyCodeMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        extraKeyCodeMap.put(new Integer(-5), new Integer(5));
        extraKeyCodeMap.put(new Integer(-1), new Integer(1));
        extraKeyCodeMap.put(new Integer(-2), new Integer(2));
        extraKeyCodeMap.put(new Integer(-3), new Integer(3));
        extraKeyCodeMap.put(new Integer(-4), new Integer(4));
        startTimeMillis = System.currentTimeMillis();
        lastFrameTime = startTimeMillis;
        textBuffer = new StringBuffer();
        // Letter keys of full keyboards
        mapKeyCode(false, 109, 6);
        mapKeyCode(false, 114, 7);
        mapKeyCode(false, 116, 8);
        mapKeyCode(false, 121, 9);
        mapKeyCode(false, 102, 10);
        mapKeyCode(false, 103, 11);
        mapKeyCode(false, 104, 12);
        mapKeyCode(false, 118, 13);
        mapKeyCode(false, 98, 14);
        mapKeyCode(false, 110, 15);
        mapKeyCode(false, 117, 16);
        mapKeyCode(false, 106, 17);
        mapKeyCode(false, 32, 59);
        changeState(1);
        currentMenu = -1;
        selectedOption = -1;
        hoveredOption = -1;
        platformName = System.getProperty("microedition.platform");
        deviceName = platformName; // the device name the pause menu checks
    }

    protected final void onResume() {
        // This device needs a short pause before the canvas is usable again
        if (platformName.indexOf("Nokia5300") >= 0) {
            try {
                Thread.sleep(373L);
            } catch (Exception ignored) {}
        }
        if (Settings.load() && Settings.savedMode >= 0 && Settings.savedMode <= 2) {
            displayMode = Settings.savedMode;
        }
        Settings.apply();
        if (!audioInitialized) {
            audioInitialized = true;
            SoundPlayer.init();
        }
        if (dirtyFlags != null) {
            for (int i = 0; i < dirtyFlags.length; i++) {
                dirtyFlags[i] = true;
            }
        }
    }



   private static int currentMenu;
   private static int[] altMenu;
   private static int[] defaultMenu;
   private static int[] fixedPoints;
   private static int[] clipBuffer;
   private static int[] menuSelections;
   private static int[] hintIds;
   private static int[] actorIds2;
   static final int[][] colorTable = carTable;
   private static int recordLength = carCount;
   private static boolean resumePending;
   private static int[][] imageTable = cityTable;
   private static StringBuffer logBuffer;
   private static int pendingSound;
   private static int garageHubSelection;
   static boolean needsRedraw;
   private static boolean savedFlag;
   private static boolean newGame;
   static boolean hasTarget;
   static long frames;
   private static int[] actorIds;
   private static boolean transitionDone;
   private static int optionA;
   static int currentSlot;
   private static int startLevel;
   private static short ownedCarFlags;
   private static int defaultLayer;
   private static int bestRank;
   static boolean effectsOn;
   private static boolean englishMode;
   static boolean musicOn;
   private static boolean dirty;
   private static boolean boostActive;
   private static int currentSubMap;
   static Sprite[] sprites;
   private static int[][] branchTable;
   private static int widthAccumulator;
   private static short[] fxSprites;
   private static byte[] byteBuffer;
   private static Sprite[] fontSprites;
   private static short[] fontCharTable;
   private static boolean cancelled;
   static int choiceCount;
   static int frameCounter2;
   static boolean gameFinished;
   static int[] stageMissionTypes;
   private static int[] menuValues;
   static int currentRouteRow;
   private static int currentRouteStep;
   private static int savedSubMap;
   private static int lastSelectedUnit;
   static int missionType;
   private static byte[][] byteGrid;
   private static int[][] actionResults;
   private static boolean needSave;
   static int[] stepLimits;
   private static int bonusCoins;
   private static int playerMoney;
   private static int savedRound;
   private static int activeLayer;
   private static int separatorComma;
   private static int separatorDot;
   private static int scrollOffset;
   private static boolean scrollUp;
   private static int checksumOffset = moneyOffset;
   private static int blendOffset = levelOffset;
   private static int brakeTierOffset = characterOffset;
   private static int ownedCarFlagsOffset = difficultyOffset;
   private static int bonusCoinsOffset = highScoreOffset;
   private static int playerMoneyOffset = bestTimeOffset;
   private static int actionResultsOffset = scoresOffset;
   private static int byteGridOffset = progressOffset;
   private static int currentRouteRowOffset = unlockOffset;
   private static int currentRouteStepOffset = vibrationOffset;
   private static int gameFinishedOffset = controlsOffset;
   private static int levelStatusOffset = characterFlagsOffset;
   private static int cursorXOffset = tutorialOffset;
   private static int cursorYOffset = statsOffset;
   private static int chapterMenuOpenOffset = helpOffset;
   private static int upgradeTierOffset = bonusOffset;
   private static int lockedRegionFlagsOffset = rankOffset;
   private static int clearedChapterFlagsOffset = streakOffset;
   private static int newChapterFlagsOffset = medalOffset;
   private static int avgTimeOffset = brightnessOffset;
   private static int saveSize = recordSize;
   private static boolean bonusEnabled;
   private static int choiceBase;
   private static byte avgTime;
   private static int chapterMenuOpen;
   private static int upgradeTier;
   private static int modeIndex;
   private static byte lockedRegionFlags;
   private static byte clearedChapterFlags;
   private static byte newChapterFlags;
   private static short checksum;
   private static byte blend;
   private static byte brakeTier;
   private static byte[] levelStatus;
   static byte[] recordData;
   private static int fadeAlpha;
   private static int introPhase;
   private static int menuIndex;
   private static int[] dialogScript;
   private static String dialogLineText;
   private static short[] dialogLineBreaks;
   private static int textWidth;
   private static int textHeight;
   private static int exitCode;
   private static long nowMillis;
   private static boolean initialized;
   private static boolean canvasVisible;
   private long mLastFrameStartTime;
   private static long elapsedTime;

    protected final void tick() {
        if (pendingSound >= 0) {//if a sound is queued
            if (platformName.indexOf("Nokia5300") >= 0) {
                try {
                    Thread.sleep(373L);
                } catch (Exception e) {
                }
            }
            SoundPlayer.playSound(pendingSound, 0, 1);
            pendingSound = -1;
        }
        if (screenState == 75) {
            exitRequested = true;
        }
        if (screenState == 64 || screenState == 71 || screenState == 72 || screenState == 68) {
            returnState = screenState;
            changeState(44);
            clearKeys();
        }

        if (firstFrame) {
            mLastFrameStartTime = System.currentTimeMillis();
            nowMillis = elapsedTime = mLastFrameStartTime;
            firstFrame = false;
            enterFullScreen();
            initialized = true;
            if (!canvasVisible) {
                repaint();
            }
            clearKeys();
        }
    }
   static void changeState(int enteredState){
       if (enteredState == 68 && screenState == 83)
           SoundPlayer.stopAll();
       if (!musicOn && effectsOn && (SoundPlayer.currentTrack < 13 || SoundPlayer.currentTrack > 18
               || !SoundPlayer.stopRequested && !SoundPlayer.isPlaying()))
           SoundPlayer.stopRequested = true;
       transitionDone = false;
       choiceBase = 0;
       previousState = screenState;
       screenState = enteredState;
       if (enteredState != previousState && screenState != 84 && previousState != 84) clearKeys();
       if(enteredState == -1) {
           exitCode = enteredState;
           return;
       }
       introStep = 0;
       garageHubSelection = 0;
       menuClosing = false; // a closing menu (startMenuClose) ends with the state change: the next one takes keys
       needsRedraw = true;
       stateChanged = true;
       if (enteredState == 41 || enteredState == 49) {
           if (newGame && missionType == 1) {
               resumePending = false;
               newGame = false;
               saveGame();
           }
           snapCursorToRoute = true;
           currentSubMap = loadedSubMap;
           scrollX = 320;
           resetScroll();
       } else if (enteredState == 71 && previousState != 39) {
           fadeAlpha = 0;
           introPhase = 0;
       } else if(enteredState == 83){
           prepareScreen(6);
       }

       if(previousState == 39 && dialogScript != null && dialogLineText != null && fontSprites[1] != null)
       {
           fontSprites[1].setLayer(0);
           dialogLineBreaks = fontSprites[1].wrapText(dialogLineText, textWidth, textHeight);
       }
       menuIndex = 0;

      if((previousState == 70 || previousState == 72 ) && screenState == 83 )
      {
       Actor.activeCarCount = 0 ;
      }
   }
       static void setStateWithTarget(int enteredState, int stateAfter) {
       changeState(enteredState);
       gotoState = stateAfter;
   }
    private static void restoreTargetState() {
        changeState(gotoState);
    }
   private static void resetGameData() {
       if(dataPath.equals("/EN"))
           englishMode = false;
       else
           englishMode = true;
       savedFlag = false;
       newGame = true;

       for (int i = 0 ; i < levelStatus.length ; i++) {
           levelStatus[i] = 0;
       }

      blend = 1;
      brakeTier = 0;
      gameFinished = false;
      for (int i = 0; i < actionResults.length; i++) {
          for (int j = 0; j < actionResults[i].length; j++) {
              actionResults[i][j] = -1;
              byteGrid[i][j] = 4;
          }
      }
      clearUpgradeLevels();
      currentRouteRow = 0;
      currentRouteStep = -1;
      loadedSubMap = 0;
      lastSelectedUnit =0;
      ownedCarFlags = 1;
      for (int i = 0; i < mapData.length; i++) {
          for (int j = 0; j < mapData[i].length; j++) {
              mapData[i][j] = 0;
          }
      }
      savedRound = 0;
      cursorX = 0;
      cursorY = 0;
      chapterMenuOpen = 0;
      upgradeTier = 1;
      modeIndex = 0;
      lockedRegionFlags = -1;
      clearedChapterFlags = 0;
      newChapterFlags = 0;
      clearedChapterFlags = (byte)(clearedChapterFlags | 0x1);
      clearedChapterFlags = (byte)(clearedChapterFlags | 0x2);
      newChapterFlags = (byte)(newChapterFlags | 0x1);
      newChapterFlags = (byte)(newChapterFlags | 0x2);
      bonusEnabled = false;
      optionA = 0;
      startLevel = 0;
      bestRank = 0;
      bonusCoins = 0;
      playerMoney = 0;
      needSave = false;
      stepLimits[0] = 16;
      stepLimits[7] = 16;
      stepLimits[1] = 4;
      stepLimits[2] = 4;
      stepLimits[10] = 4;
      stepLimits[11] = 4;
      stepLimits[3] = 4;
      stepLimits[6] = 5;
      stepLimits[4] = 5;
      stepLimits[5] = 5;
      stepLimits[8] = 16;
      stepLimits[9] = 4;
   }

   private static void assignSpriteSet(int i, int j, int k) {
       branchTable[i][0] = j;
       branchTable[i][1] = k;
       sprites[j].loadFrame(k);

   }

   static final void drawSprite(Sprite sprite, int i, int j, int k, int l, int i1, int j1) {
       if(sprite == null)
           return;
       int l1 = fromFixed(j * 100);
       if(l1 <= 7)
           return;
       int i2 = fromFixed(sprite.getOffsetX(i) * j);
       int j2 = fromFixed(sprite.getOffsetY(i) * j);
       sprite.setLayer(j1);
       if(sprite == sprites[colorTable[currentSlot][1]] && l1 >= 93 && l1 <= 107 && defaultLayer == j1 && (i >= 1 && i <= 9 || i >= 16 && i <= 17))
       {
           if(activeLayer != colorTable[currentSlot][1])
           {
               if(activeLayer >= 0 && activeLayer < sprites.length)
                   sprites[activeLayer].release();
               ensureSpriteLoaded(activeLayer = colorTable[currentSlot][1], false);
           }
           sprite.drawFrame(graphics, i, k, l, 0);
       } else
       {
           sprite.drawScaled(graphics, i, k + i2, l + j2, i1, l1, l1, true, true);
       }
   }

    static final void drawSpriteSlot(int i, int j, int k, int l, int i1, int j1) {
        drawSprite(sprites[branchTable[i][0]], branchTable[i][1], j, k, l, i1, j1);
    }
    private static void accumulateAdvance(Sprite sprite, int i) {
        widthAccumulator += sprite.getFrameCount(i);
    }

    private static void buildMenuEntry(int i, int j, int k, int l) {
        Sprite sprite =  sprites[9];
        byte byte0 = 0;
        short word0 = 27;
        if(i > 0)
        {
            byte0 = byteBuffer[i - 1];
            word0 = fxSprites[i - 1];
        }
        fxSprites[i] = (short)(word0 + byte0);
        byteBuffer[i] = (byte)sprite.getFrameCount(k);
        for(int i1 = 0; i1 < sprite.getFrameCount(k); i1++)
        {
            assignSpriteSet(fxSprites[i] + i1, 9, sprite.getFrameId(k, i1));
        }

    }
    static boolean drawClampedBar(int i, int j, int k, int l, int i1, int j1, int k1) {
        boolean flag=false;
        byte byte0=byteBuffer[i];
        int l1;
        if((l1 = (j1 * byte0) / k1) > byte0 - 1)
        {
            l1 = byte0 - 1;
            flag = true;
        }
        drawSpriteSlot(fxSprites[i] + l1, j, k, l, 0, 0);
        return flag;
    }

    static void fillVisibleRect(int i, int j, int k, int l) {
        int i1;
        int j1 = (i1 = graphics.getClipX()) + graphics.getClipWidth();
        int l1;
        int i2 = (l1 = graphics.getClipY()) + graphics.getClipHeight();
        int j2 = 0;
        if(i < j1 && i + k >= i1 && j < i2 && j + l >= l1)
        {
            if(i < i1)
            {
                j2 = i1 - i;
                i += j2;
                k -= j2;
            }
            if(i + k >= j1)
            {
                j2 = i + k - j1;
                k -= j2;
            }
            if(j < l1)
            {
                j2 = l1 - j;
                j += j2;
                l -= j2;
            }
            if(j + l >= i2)
            {
                j2 = j + l - i2;
                l -= j2;
            }
            fillRectOnScreen(i, j, k, l);
        }
    }
    private static String formatMoney(int amount) {
        boolean nonNegative = amount >= 0;
        String digitText = String.valueOf(Math.abs(amount));
        boolean currencyFirst = false;
        boolean groupFromFiveDigits = false;
        boolean spacedCurrency = false;
        int groupSeparator = 0;
        if(dataPath.equals("/EN"))
        {
            currencyFirst = true;
            groupSeparator = separatorComma;
        } else
        if(dataPath.equals("/DE") || dataPath.equals("/GE") || dataPath.equals("/IT"))
        {
            spacedCurrency = true;
            groupSeparator = separatorDot;
        } else
        if(dataPath.equals("/ES"))
        {
            currencyFirst = true;
            groupFromFiveDigits = true;
        } else
        if(dataPath.equals("/FR"))
        {
            groupFromFiveDigits = true;
            spacedCurrency = true;
        } else
        if(dataPath.equals("/PT"))
            groupFromFiveDigits = true;
        else
        if(dataPath.equals("/PL"))
        {
        } else
        if(dataPath.equals("/BR"))
        {
            currencyFirst = true;
            groupSeparator = separatorDot;
        } else
        if(dataPath.equals("/RU") || dataPath.equals("/CZ"))
        {
            spacedCurrency = true;
            groupFromFiveDigits = true;
        } else
        if(dataPath.equals("/TR"))
            groupSeparator = separatorDot;
        else
        if(dataPath.equals("/SC"))
            currencyFirst = true;
        String groupedDigits;
        if(groupFromFiveDigits && digitText.length() < 5)
            groupedDigits = digitText;
        else
        {
            groupedDigits = "";
            for(int i1 = digitText.length(); i1 > 0; i1 -= 3)
            {
                String separatorText = " ";
                if(groupSeparator == separatorDot)
                    separatorText = ".";
                else
                if(groupSeparator == separatorComma)
                    separatorText = ",";
                if(!groupFromFiveDigits || groupFromFiveDigits && digitText.length() >= 5)
                {
                    if(i1 != digitText.length())
                        groupedDigits = separatorText + groupedDigits;
                    groupedDigits = digitText.substring(i1 - 3 < 0 ? 0 : i1 - 3, i1) + groupedDigits;
                }
            }

        }
        String moneyText;
        if(currencyFirst)
        {
            if(spacedCurrency)
                moneyText = "$ " + groupedDigits;
            else
                moneyText = "$" + groupedDigits;
        } else
        if(spacedCurrency)
            moneyText = groupedDigits + " $";
        else
            moneyText = groupedDigits + "$";
        if(!nonNegative)
            moneyText = "- " + moneyText;
        return moneyText;
    }
    private static String formatPercent(int percent) {
        boolean percentFirst = false;
        boolean spaceBeforePercent = false;
        if(dataPath.equals("/TR"))
            percentFirst = true;
        else
        if(dataPath.equals("/FR"))
            spaceBeforePercent = true;
        String percentText;
        if(percentFirst)
            percentText = "%" + percent;
        else
        if(spaceBeforePercent)
            percentText = "" + percent + " %";
        else
            percentText = "" + percent + "%";
        return percentText;
    }
    private static void resetScroll() {
        scrollOffset = 0;
        scrollUp = true;
    }

    private static void drawScrollPanel(int panelTextId, int j, int textX, int textY, int textAnchor, int panelClip[])
    {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        int width = savedClipWidth;
        if(panelClip != null)
        {
            setClipRect(graphics, panelClip[0], panelClip[1], panelClip[2], panelClip[3]);
            width = panelClip[2];
        }
        drawLocalizedText(panelTextId, 0, textX + scrollOffset, textY, textAnchor);
        // how far the text sticks out of the visible width
        int overflow = Sprite.lastWidth() - width + 10;
        int scrollMin = -overflow;
        int scrollMax = 0;
        if((textAnchor & 1) != 0)
        {
            scrollMin = -(overflow >> 1);
            scrollMax = overflow >> 1;
        }
        if(overflow > 0)
        {
            scrollOffset += scrollUp ? -1 : 1;
            if(scrollOffset < scrollMin || scrollOffset > scrollMax)
                scrollUp = !scrollUp;
        } else
        {
            scrollOffset = 0;
        }
        setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawLocalizedText(int stringId, int fontIndex, int textX, int textY, int textAnchor) {
        drawFontString(getString(stringId), fontIndex, textX, textY, textAnchor);
    }

    private static void drawFontString(String shownText, int fontIndex, int textX, int textY, int textAnchor) {
        fontSprites[fontIndex].drawString(graphics, shownText, textX, textY, textAnchor);
    }

    private static void drawWrappedFontText(Graphics g, String shownText, int fontIndex, int textX, int textY, int wrapWidth, int wrapHeight, int textAnchor) {
        if(wrapWidth == 0)
            wrapWidth = 320;
        short lineBreaks[] = fontSprites[fontIndex].wrapText(shownText, wrapWidth, wrapHeight);
        int visibleLines = wrapHeight / (fontSprites[fontIndex].getHeight() + fontSprites[fontIndex].getLineSpacing());
        fontSprites[fontIndex].drawWrapped(g, shownText, lineBreaks, textX, textY, 0, visibleLines, textAnchor);
    }
    private static void saveGame() {
        byte abyte0[] = new byte[saveSize];
        abyte0[33] = 0;
        abyte0[1] = (byte)chosenCar;
        abyte0[2] = (byte)(musicOn ? 1 : 0);
        abyte0[3] = (byte)(effectsOn ? 1 : 0);
        abyte0[7] = (byte)(savedFlag ? 1 : 0);
        abyte0[8] = (byte)(newGame ? 1 : 0);
        abyte0[4] = (byte)(englishMode ? 1 : 0);
        abyte0[5] = (byte)(vibrationOn ? 1 : 0);
        abyte0[9] = (byte)(boostActive ? 0 : 1);
        if(bonusCoins > 99999999)
            bonusCoins = 99999999;
        abyte0[bonusCoinsOffset] = (byte)(bonusCoins >>> 24);
        abyte0[bonusCoinsOffset + 1] = (byte)(bonusCoins >> 16);
        abyte0[bonusCoinsOffset + 2] = (byte)(bonusCoins >> 8);
        abyte0[bonusCoinsOffset + 3] = (byte)bonusCoins;
        abyte0[playerMoneyOffset] = (byte)(playerMoney >>> 24);
        abyte0[playerMoneyOffset + 1] = (byte)(playerMoney >> 16);
        abyte0[playerMoneyOffset + 2] = (byte)(playerMoney >> 8);
        abyte0[playerMoneyOffset + 3] = (byte)playerMoney;
        abyte0[10] = (byte)optionA;
        abyte0[11] = (byte)startLevel;
        abyte0[12] = (byte)bestRank;
        for(int i = 0; i < recordLength; i++)
            abyte0[i + 13] = recordData[i];

        abyte0[checksumOffset] = (byte)(checksum >> 8);
        abyte0[checksumOffset + 1] = (byte)checksum;
        abyte0[blendOffset] = blend;
        abyte0[brakeTierOffset] = brakeTier;
        abyte0[ownedCarFlagsOffset] = (byte)(ownedCarFlags >> 8);
        abyte0[ownedCarFlagsOffset + 1] = (byte)ownedCarFlags;
        for(int j = 0; j < imageTable.length; j++)
        {
            for(int k = 0; k < 20; k++)
            {
                abyte0[actionResultsOffset + (j << 2) * 20 + (k << 2)] = (byte)(actionResults[j][k] >>> 24);
                abyte0[actionResultsOffset + (j << 2) * 20 + (k << 2) + 1] = (byte)(actionResults[j][k] >> 16);
                abyte0[actionResultsOffset + (j << 2) * 20 + (k << 2) + 2] = (byte)(actionResults[j][k] >> 8);
                abyte0[actionResultsOffset + (j << 2) * 20 + (k << 2) + 3] = (byte)actionResults[j][k];
            }

        }

        for(int l1 = 0; l1 < imageTable.length; l1++)
        {
            for(int i2 = 0; i2 < 20; i2++)
                abyte0[byteGridOffset + l1 * 20 + i2] = byteGrid[l1][i2];

        }
        abyte0[currentRouteRowOffset] = (byte)currentRouteRow;
        abyte0[currentRouteStepOffset] = (byte)currentRouteStep;
        abyte0[gameFinishedOffset] = (byte)(gameFinished ? 1 : 0);
        for(int i3 = 0; i3 < imageTable.length; i3++)
            abyte0[levelStatusOffset + i3] = levelStatus[i3];

        abyte0[cursorXOffset] = (byte) cursorX;
        abyte0[cursorYOffset] = (byte) cursorY;
        abyte0[chapterMenuOpenOffset] = (byte)chapterMenuOpen;
        abyte0[upgradeTierOffset] = (byte)upgradeTier;
        abyte0[lockedRegionFlagsOffset] = lockedRegionFlags;
        abyte0[clearedChapterFlagsOffset] = clearedChapterFlags;
        abyte0[newChapterFlagsOffset] = newChapterFlags;
        abyte0[avgTimeOffset] = avgTime;
        writeRecord("Drv5", abyte0, 0, abyte0.length);
    }

    private static int loadLevelData(int index, Actor actor) {
        int oldX = -1;
        try {
            index &= 127;
            openResource("/5");
            seekEntry(index);
            actor.stats = new short[30];
            oldX = readUnsignedShort();
            actor.stats[29] = (short)readUnsignedShort();
            actor.x = readUnsignedShort() << 12;
            actor.kind = readUnsignedShort();
            actor.z = readSignedShort() << 12;
            actor.angle = scaleValue(readSignedShort(), 8);
            actor.reverseSpeed = (-readSignedShort() << 12) * 10 / 36;
            actor.cruiseSpeed = (readSignedShort() << 12) * 10 / 36;
            actor.topSpeed = (readSignedShort() << 12) * 10 / 36;
            actor.boostSpeed = actor.topSpeed + actor.topSpeed - actor.cruiseSpeed;
            actor.cruiseSpeed = actor.cruiseSpeed * 118 / 100;
            actor.topSpeed = actor.topSpeed * 118 / 100;
            actor.boostSpeed = actor.boostSpeed * 118 / 100;
            int l = readUnsignedShort();
            actor.gearSpeeds = new int[l+1];
            actor.gearSpeeds[0] = 0;
            for(int x2 = 0; x2 < l; x2++)
            {
                actor.gearSpeeds[x2 + 1] = (readSignedShort() << 12) * 10 / 36;
            }
            int i2 = readUnsignedShort();
            actor.gearTimes = new int[i2 + 1];
            actor.gearTimes[0] = 0;
            for(int x2 = 0; x2 < i2; x2++)
                actor.gearTimes[x2 + 1] = ((readSignedShort() >> 1) << 12) / 1000;

            actor.stats[0] = (short)(readUnsignedShort() * 100);
            actor.stats[1] = (short)readUnsignedShort();
            actor.stats[28] = (short)readUnsignedShort();
            actor.stats[2] = (short)readUnsignedShort();
            actor.stats[3] = (short)readUnsignedShort();
            actor.stats[3] = (short)readUnsignedShort();
            actor.stats[4] = (short)readUnsignedShort();
            actor.stats[5] = (short)readUnsignedShort();
            actor.stats[6] = (short)readUnsignedShort();
            actor.stats[7] = (short)readUnsignedShort();
            actor.stats[8] = (short)readUnsignedShort();
            actor.stats[9] = (short)readUnsignedShort();
            actor.stats[10] = (short)readUnsignedShort();
            actor.stats[11] = (short)readUnsignedShort();
            actor.stats[12] = (short)(readUnsignedShort() * 10);
            actor.stats[13] = (short)(readUnsignedShort() * 10);
            actor.stats[14] = (short)(readSignedShort() * 10);
            actor.stats[15] = (short)(readSignedShort() * 100);
            actor.stats[16] = (short)(readSignedShort() * 10);
            actor.stats[17] = (short)readSignedShort();
            actor.stats[18] = (short)readSignedShort();
            actor.stats[19] = (short)readSignedShort();
            actor.stats[20] = (short)readSignedShort();
            actor.stats[21] = (short)readSignedShort();
            actor.stats[22] = (short)readSignedShort();
            actor.stats[23] = (short)readSignedShort();
            actor.stats[24] = (short)readSignedShort();
            actor.stats[25] = (short)readSignedShort();
            actor.stats[26] = (short)readSignedShort();
            actor.stats[27] = (short)readSignedShort();
            if(actor.slot == 0) {
                int mapEntryIdx = -1;
                for (int k = 0; k < colorTable.length; k++) {
                    if(colorTable[k][0] == index) {
                        mapEntryIdx = k;
                        break;
                    }
                }
                actor.setEntry(mapEntryIdx);
                return oldX;
            }
        }
        catch(Exception ioexception) {
        }
        return oldX;
    }

    private static void loadFont(int fontSpriteId, int fontIndex) {
        fontSprites[fontIndex] = createSprite(fontSpriteId, 1023, true, false);
        if(fontSpriteId == 3)
            fontSprites[fontIndex].setOutlined(true);
        fontSprites[fontIndex].setCharTable(fontCharTable);
    }


	private static int[] intTable;
	private static boolean[] colorUsed;
	static int cameraX4;
	private static int[] physicsParams;
	private static int brakeForce;
	private static int bossX;
	private static int divX;
	private static int divY;
	private static int fogColorNear;
	private static int blendMode;
	private static int fogNear;
	private static int fogEnd;
	private static int roadColorEven, roadColorOdd;
	static int halfRoadWidth;
	private static int cameraOffset;
	private static int speedLineColorA, speedLineColorB;
	static byte carSlot;
	static int laneWidth;
	static int firstLaneOffset;
	static int laneMask;
	private static int roadCount;
	private static byte[] tileFlags;
	static byte[] altTileMap;
	static byte[] dirsA;
	static short[] tileHeights;
	static short[] tileOffsets;
	static byte[] curveDeltas;
	static boolean[] partVisible;
	static byte[] tileHeights2;
	static byte[] tileShades;
	static short[][][] bgLayers;
	static short[][][] tileMap;
	static boolean isTunnel;
	private static int objectCount;
	private static short[] barValues;
	static int[][] edgeTypes;
	private static short[][][] decorations;
	private static int[][] pairPaths;
	private static int baseY;
	private static int sectionCount;
	static byte[] frameCounts;
	static short[][] frameData;
	static short[][] sectionExtra;
	static int[] buttonQueue;
	static int[] sectionKinds;
	private static int linkCount;
	private static int[] leftOffsets, linkTo;
	private static int[][] colorA, colorB, colorC, colorD;
	private static byte[] linkFlags, linkKindA, linkKindB;
	private static byte[][] linkPairs;
	private static byte[] linkCodes;
	static byte[][] tileTypes2;
	private static byte[][] backdropTiles;
	private static short[][][] tileMeshes;
	private static short[][][] tileMeshAlt;
	private static byte[] surfaceA, surfaceB, surfaceC;
	private static short[][] tileSprites;
	private static byte[][] tileAnimData;
	private static byte[] tileMisc;
	static short[][] cellAttributes;
	static short[][] cellParams;
	static short[][] cellExtras;
	private static boolean[][] cellVisited;

	private static void loadTrack( int trackIdx ) {
		// clear color used flags
		for( int i = 0; i < GameCanvas.colorUsed.length; i++ ) {
			GameCanvas.colorUsed[ i ] = false;
		}
	    try {
	      openResource( "/6" );
		  final byte[] data = readResource( trackIdx );
		  closeResource();

	      int index = 0;
	      physicsParams = new int[ 6 ];

	      brakeForce = ( data[ index++ ] & 0xFF );
	      bossX = ( data[ index++ ] & 0xFF );

	      divX = ( data[ index++ ] & 0xFF );
	      divY = ( data[ index++ ] & 0xFF );
	     
	      // fade color
		  fadeColor = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      fadeColor |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      fadeColor |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      // ground color
		  groundColor = 0xFF000000 | ( (data[ index++ ] & 0xFF ) << 16 );
	      groundColor |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      groundColor |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      index++;
	      index++;
	      index++;
	      
	      // fog near color
	      fogColorNear = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      fogColorNear |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      fogColorNear |= ( ( data[ index++ ] & 0xFF ) << 0 );

		  blendMode = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      blendMode |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      blendMode |= ( ( data[ index++ ] & 0xFF ) << 0 );

		  fogNear = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      fogEnd = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	    
		  physicsParams[ 2 ] = ( data[ index++ ] & 0xFF );
	      physicsParams[ 3 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      physicsParams[ 4 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      physicsParams[ 5 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );

	      physicsParams[ 4 ] = ( physicsParams[ 4 ] > 0x7FFF ? 0xFFFF - physicsParams[ 4 ] : physicsParams[ 4 ] );
		  physicsParams[ 5 ] = ( physicsParams[ 5 ] > 0x7FFF ? 0xFFFF - physicsParams[ 5 ] : physicsParams[ 5 ] );
		  
		  roadColorEven = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      roadColorEven |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      roadColorEven |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      roadColorOdd = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      roadColorOdd |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      roadColorOdd |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      index++;
	      index++;
	      index++;

		  halfRoadWidth = ( short )( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      cameraOffset = ( short )( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      
	      index++;
	      index++;

		  speedLineColorA = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      speedLineColorA |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      speedLineColorA |= ( ( data[ index++ ] & 0xFF ) << 0 );

		  speedLineColorB = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      speedLineColorB |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      speedLineColorB |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      carSlot = data[ index++ ];

		  // check if is a tunnel
		  GameCanvas.isTunnel = ( ( (data[ index++ ] & 0xFF ) & 0x80 ) != 0 );
	      // get which lanes are possible
		  laneMask = ( data[ index++ ] & 0xFF );
	      
	      // calculate other lane stuff
		  laneWidth = ( halfRoadWidth << 1 ) / carSlot;
	      firstLaneOffset = -( laneWidth * carSlot ) / 2;
	      firstLaneOffset += ( laneWidth / 2 );
	      bitCount = 0;

		  for( int i = 0; i < carSlot; i++ ) {
	         if( ( ( laneMask >> i ) & 0x01 ) == 0x01 ) {
	            bitCount++;
	         }
	      }

	     cameraDistance = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      cameraDistance |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      cameraDistance |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      index++;
	      index++;
	      index++;
	      
		  sectionCount = ( short )( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );

	      if( GameCanvas.sectionCount > 0 ) {
	         frameCounts = new byte[ GameCanvas.sectionCount ];
	         frameData = new short[ GameCanvas.sectionCount ][];
	         sectionExtra = new short[ GameCanvas.sectionCount ][];
	         buttonQueue = new int[ GameCanvas.sectionCount ];
	         sectionKinds = new int[ GameCanvas.sectionCount ];

	         for( int j = 0; j < sectionCount; ++j ) {
	            final int min = ( data[ index++ ] & 0xFF );
	            short sec = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	            sectionKinds[ j ] = ( data[ index++ ] & 0xFF );
	            buttonQueue[ j ] = sec * 10 + min;

				int ctr = ( data[ index++ ] & 0xFF );
	            if( ctr > 0 ) {
	               sectionExtra[ j ] = new short[ ctr << 1 ];

	               for( int k = 0; k < sectionExtra[ j ].length; ++k ) {
	                  sectionExtra[ j ][ k ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	               }
	            }
		
	            frameCounts[ j ] = data[ index++ ];
				ctr = 0;
	            frameData[ j ] = new short[ frameCounts[ j ] * 11 ];
	           
				int currentRack = 0;

	            for( final int n = frameCounts[ j ]; ctr < n; ++ctr ) {
	               final int id = ( data[ index++ ] & 0xFF );
	               if( id == 0 ) {
	            	  frameData[ j ][ ctr * 11 ] = (short)id;
	                  (GameCanvas.frameData[ j ])[ ctr * 11 + 2 ] = (short)( data[ index++ ] & 0xFF );
	                  (GameCanvas.frameData[ j ])[ ctr * 11 + 3 ] = (short)( data[ index++ ] & 0xFF );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 4 ] = (short)( data[ index++ ] & 0xFF );
					  // rack = v4 + (v3 << 8) + (v2 << 16); its low byte selects the colour slot
					  currentRack = (GameCanvas.frameData[ j ])[ ctr * 11 + 4 ] + ( ( GameCanvas.frameData[ j ])[ ctr * 11 + 3 ] << 8 ) + ( ( GameCanvas.frameData[ j ])[ ctr * 11 + 2 ] << 16 );
				   } else if( id == 2 ) {
					   (GameCanvas.frameData[ j ])[ ctr * 11 ] = (short)id;
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 2 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 4 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 3 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 5 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 7 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 6 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 8 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 10 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 9 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					   ( GameCanvas.frameData[ j ])[ ctr * 11 + 1 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
						// flag 0x1000 marks the current rack's colour slot as used
						if( ( ( GameCanvas.frameData[ j ])[ ctr * 11 + 1 ] & 0x1000 ) != 0 ) {
					   		GameCanvas.colorUsed[ currentRack & 0xFF ] = true;
						}
	               } else if( id == 4 ) {
	            	  GameCanvas.frameData[ j ][ ctr * 11 ] = (short)id;
					  // color index
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 8] = ( short )( ( (data[ index++ ] & 0xFF ) << 8) | (data[ index++ ] & 0xFF) );
					  GameCanvas.colorUsed[ (GameCanvas.frameData[ j ])[ ctr * 11 + 8 ] & 0xFF ] = true;
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 2 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8) | (data[ index++ ] & 0xFF) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 4 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 3 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 5 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 7 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 6 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 10 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 1 ] = ( short )( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF ) );
					  (GameCanvas.frameData[ j ])[ ctr * 11 + 9 ] = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF) );
				  	}
				}
			}
	      }
	      // create a link list
	      linkCount = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF ) );
	      if( linkCount > 0 ) {
	         leftOffsets = new int[ linkCount ];
	         linkTo = new int[ linkCount ];
	         linkFlags = new byte[ linkCount ];
	         colorA = new int[ linkCount ][ 2 ];
	         colorB = new int[ linkCount ][ 2 ];
	         colorC = new int[ linkCount ][ 2 ];
	         colorD = new int[ linkCount ][ 2 ];
	         linkKindA = new byte[ linkCount ];
	         linkKindB = new byte[ linkCount ];
	         linkPairs = new byte[ linkCount ][ 2 ];
	         linkCodes = new byte[ linkCount ];
	         // fill out each entry in list
	         for( int ii = 0; ii < linkCount; ii++ ) {
	            leftOffsets[ ii ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	            linkTo[ ii ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );	
	            linkFlags[ ii ] = data[ index++ ];
					
	            // get the colours
	            for( int i = 0; i < 2; i++ ) {
	               colorA[ ii ][ i ] = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 ) | ( ( data[ index++ ] & 0xFF ) << 8 ) | ( ( data[ index++ ] & 0xFF ) << 0 );
	            }
	            for( int i = 0; i < 2; i++ ) { 
	               colorB[ ii ][ i ] = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 ) | ( ( data[ index++ ] & 0xFF ) << 8 ) | ( ( data[ index++ ] & 0xFF ) << 0 );
	            }
	            for( int i = 0; i < 2; i++ ) {
	               colorC[ ii ][ i ] = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 ) | ( ( data[ index++ ] & 0xFF ) << 8 ) | ( ( data[ index++ ] & 0xFF ) << 0 );
	            }
	            for( int i = 0; i < 2; i++ ) {
	               colorD[ ii ][ i ] = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 ) | ( ( data[ index++ ] & 0xFF ) << 8 ) | ( ( data[ index++ ] & 0xFF ) << 0 );
	            }
			
	            linkKindA[ ii ] = data[ index++ ];
	            linkKindB[ ii ] = data[ index++ ];
				
	            linkPairs[ ii ][ 0 ] = data[ index++ ];
	            linkPairs[ ii ][ 1 ] = data[ index++ ];
				
	            linkCodes[ ii ] = data[ index++ ];
	         }
	      }

		  // tile info
	      roadCount = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF ) );

		  tileFlags = new byte[ roadCount ];
		  tileMisc = new byte[ roadCount ];
		  tileHeights = new short[ roadCount ];
		  tileOffsets = new short[ roadCount ];
		  partVisible = new boolean[ roadCount ];
		  altTileMap = new byte[ roadCount ];
		  dirsA = new byte[ roadCount ];
		  tileMeshes = new short[ roadCount ][][];
		  tileMeshAlt = new short[ roadCount ][][];
		  tileSprites = new short[ roadCount ][];
		  cellParams = new short[ roadCount ][];
		  cellExtras = new short[ roadCount ][];
		  cellVisited = new boolean[ roadCount ][];
		  tileAnimData = new byte[ roadCount ][];

		  // now go back over and set size, etc. 
		  final int[][] heightsTmp = new int[ roadCount ][];
		  short height = 0;

		  for( int n = 0; n < roadCount; ++n ) {
	         tileOffsets[ n ] = height;
	         tileHeights[ n ] = data[ index++ ];
			 height += tileHeights[ n ];
	         heightsTmp[ n ] = new int[ tileHeights[ n ] ];
		  }
		  surfaceA = new byte[ height ];
		  surfaceB = new byte[ height ];
		  surfaceC = new byte[ height ];

		for( int n = 0; n < roadCount; ++n ) {
	         tileFlags[ n ] = data[ index++ ];
	         tileMisc[ n ] = data[ index++ ];
	         altTileMap[ n ] = data[ index++ ];
			dirsA[ n ] = data[ index++ ];
	         for( int m = 0; m < tileHeights[ n ]; ++m ) {
	            final short v = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	           
				// signed 5-bit value in bits 11..15
				int val = ( v >> 11 ) & 0x1F;
	            if( val > 15 ) {
	               val -= 32;
	            }
				surfaceA[ tileOffsets[ n ] + m ] = (byte)scaleAngle( val );
	            
				// signed 5-bit value in bits 6..10
				val = ( v >> 6 ) & 0x1F;
	            if( val > 15 ) {
	               val -= 32;
	            }
	            surfaceB[ tileOffsets[ n ] + m ] = (byte)scaleAngle( val );
	            
				// low 6 bits
				surfaceC[ tileOffsets[ n ] + m ] = (byte)( v & 0x3F );
			}
	         tileMeshes[ n ] = new short[ tileHeights[ n ] ][];
	         tileMeshAlt[ n ] = new short[ tileHeights[ n ] ][];
	         tileSprites[ n ] = new short[ tileHeights[ n ] + 20 ];
	         cellParams[ n ] = new short[ tileHeights[ n ] + 20 ];
	         cellExtras[ n ] = new short[ tileHeights[ n ] + 20 ];
	         cellVisited[ n ] = new boolean[ tileHeights[ n ] + 20 ];
			 for( int m = 0; m < tileHeights[ n ]; ++m ) {
				final int v = ( data[ index++ ] & 0xFF );
	            final int num1 = v >> 4;
				final int num2 = v & 0xF;
				
				tileMeshes[ n ][ m ] = new short[ num1 ];
				tileMeshAlt[ n ][ m ] = new short[ num2 ];
	            for( int i2 = 0; i2 < num1; ++i2 ) {
	            	tileMeshes[ n ][ m ][ i2 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) |  ( data[ index++ ] & 0xFF ) );
	            }
	            for( int i2 = 0; i2 < num2; ++i2 ) {
	            	tileMeshAlt[ n ][ m ][ i2 ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) |  ( data[ index++ ] & 0xFF ) );
	            }
			}
			tileAnimData[ n ] = new byte[ tileHeights[ n ] ];
			for( int m = 0; m < tileHeights[ n ]; ++m ) {
				tileAnimData[ n ][ m ] = data[ index++ ];
			}
		}

		barValues = new short[ objectCount = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF ) ) ];
  		edgeTypes = new int[ objectCount ][ 4 ];
		decorations = new short[ objectCount ][][];
        backdropTiles =  new byte[ objectCount ][];

		// first section with 5 frames followed by one with 17
		int midline = -1;
		for( int n = 0; n < sectionCount - 1; ++n ) {
			if( frameCounts[ n ] == 5 && frameCounts[ n + 1 ] == 17 ) {
				midline = n;
				break;
			}
		}
		int mm[] = null;
		if( midline != -1 ) {
			switch( trackIdx ) {
        		case 0:
		            // san01
	              mm = new int[ 7 ];
	               break;
					
				case 1:
				    // san02
				   mm = new int[ 11 ];
				   break;
					
				case 2:
		            // san03
		            mm = new int[ 13 ];
		            break;
		      
				case 3:
		            // san04
		            mm = new int[ 8 ];
		            break;
					
				case 4:
				    // san05
				    mm = new int[ 11 ];
				    break;     
      		}
			for( int n = 0; mm != null && n < mm.length; n++ ) {
				mm[ n ] = midline + n;
			} 
        }
		// create list of painted parts
        for( int n = 0; n < objectCount; ++n ) {
			edgeTypes[ n ][ 0 ] = ( data[ index++ ] & 0xFF );
           	edgeTypes[ n ][ 1 ] = ( data[ index++ ] & 0xFF );
	        edgeTypes[ n ][ 2 ] = ( data[ index++ ] & 0xFF );
            edgeTypes[ n ][ 3 ] = ( data[ index++ ] & 0xFF );
			barValues[ n ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );

	        barValues[ n ] = 0;
            decorations[ n ] = new short[ 40 ][];
            backdropTiles[ n ] = new byte[ 40 ];
			for( int m = 0; m < 40; ++m ) {
               final int v = ( data[ index++ ] & 0xFF );
               final int num1 = v >> 4;
               final int num2 = v & 0xF;
				decorations[ n ][ m ] = new short[ num2 ];
				int mmCtr = 0;
				// skip two bytes per entry
				for( int max = 0; max < num1; ++max ) {
				    index++;
	            	index++;
				}
				for( int max = 0; max < num2; ++max ) {
					decorations[ n ][ m ][ max ] = (short)( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
					int val = decorations[ n ][ m][ max ] & 0x07FF;

					for( int s = 0; ( midline != -1 && mm != null && s < mm.length ); s++ ) {
						if( val == mm[ s ] ) {
							mmCtr++;
							break;
						}
					}
				}
				
			if( mmCtr > 0 ) {
					short[] pat = new short[ mmCtr ];
					mmCtr = 0;

				  for( int max = 0; max < num2; ++max ) {
						int val = decorations[ n ][ m][ max ] & 0x07FF;

						for( int s = 0; ( midline != -1 && mm != null && s < mm.length ); s++ ) {
							if( val == mm[ s ] ) {
								pat[ mmCtr++ ] = decorations[ n ][ m ][ max ];
								break;
							}
						}
					}
					if( mmCtr == 13 ) {
						switch( trackIdx ) {
		        		case 0:
				            // San01
							decorations[ n ][ m ] = new short[ 2 ];
							decorations[ n ][ m][ 0 ] = pat[ 0 ];
							decorations[ n ][ m][ 1 ] = pat[ 1 ];
		               	   break;
							
							case 1:
							   // san02
							    decorations[ n ][ m ] = new short[ 4 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
							    decorations[ n ][ m][ 2 ] = pat[ 2 ];
							    decorations[ n ][ m][ 3 ] = pat[ 3];
							    break;
							
							case 2:
					            // san03
					            decorations[ n ][ m] = new short[ 2 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
					            break;
		      
							case 3:
					            // san04
					            decorations[ n ][ m] = new short[ 3 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 7 ];
							    decorations[ n ][ m][ 2 ] = pat[ 8 ];
					           break;
					      
		      				case 4:
					            // san05
					            decorations[ n ][ m] = new short[ 2 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
					           break;
					     }
					} else  {
						decorations[ n ][ m] = pat;

					}
				}
			}
				for( int m = 0; m < 40; ++m ) {
					backdropTiles[ n ][ m ] = data[ index++ ];
				}
			}
		
		baseY = halfRoadWidth * 10;

		// one path list per pair of objects
		pairPaths = new int[ objectCount * ( objectCount - 1 ) / 2 ][];
		for( int n = 0; n < pairPaths.length; ++n ) {
			int loc = ( data[ index++ ] & 0xFF );
			pairPaths[ n ] = new int[ loc ];

			for( int i = 0; i < loc; ++i ) {
				( pairPaths[ n ] )[ i ] = ( data[ index++ ] & 0xFF );
			}
		}
		
	    } catch( Exception e ) {
	      e.printStackTrace();
	    }

		// publish the loaded tables
		GameCanvas.curveDeltas = GameCanvas.surfaceA;
		GameCanvas.tileHeights2 = GameCanvas.surfaceB;
		GameCanvas.tileShades = GameCanvas.surfaceC;
		GameCanvas.bgLayers = GameCanvas.tileMeshes;
		GameCanvas.tileMap = GameCanvas.tileMeshAlt;
		GameCanvas.cellAttributes = GameCanvas.tileSprites;
		GameCanvas.tileTypes2 = GameCanvas.tileAnimData;
		// ... and under the names the renderer, the race and the camera read them
		GameCanvas.trackLengths = GameCanvas.segmentLengths = GameCanvas.trackSegmentCounts = GameCanvas.tileHeights;
		GameCanvas.trackOffsets = GameCanvas.trackSegmentOffsets = GameCanvas.tileOffsets;
		GameCanvas.segmentCurves = GameCanvas.curveDeltas;
		GameCanvas.segmentSlopes = GameCanvas.tileHeights2;
		GameCanvas.segmentLaneBits = GameCanvas.tileShades;
		GameCanvas.segmentTypes = GameCanvas.tileTypes2;
		GameCanvas.trackFlags = GameCanvas.tileFlags;
		GameCanvas.exitLinks = GameCanvas.altTileMap;
		GameCanvas.entryLinks = GameCanvas.dirsA;
		GameCanvas.leftEdgeWidths = GameCanvas.leftOffsets;
		GameCanvas.rightEdgeWidths = GameCanvas.linkTo;
		GameCanvas.wallFlags = GameCanvas.linkFlags;
		GameCanvas.leftColors = GameCanvas.colorA;
		GameCanvas.leftShadeColors = GameCanvas.colorB;
		GameCanvas.rightColors = GameCanvas.colorC;
		GameCanvas.rightShadeColors = GameCanvas.colorD;
		GameCanvas.backdropTypes = GameCanvas.backdropTiles;
		GameCanvas.skyColor = GameCanvas.fadeColor;
		GameCanvas.fogColor = GameCanvas.fogColorNear;
		GameCanvas.fogFar = GameCanvas.fogEnd;
		GameCanvas.laneCount = GameCanvas.carSlot;
		// route buffer of planRoute: (direction, road, direction) for each road of a path through the network
		GameCanvas.plannedRoute = new int[3 * (roadCount + 2)];
	}


    private static int[] scoreTable;
    private static int[] timerTable;
    private static int[] offsetTable;
    static final int[][] actorTypeRecords = {{1, 9}};
    private static int animationGroupCount;
    private static String[] texts;
    private static int[][] levelInfo = cityTable;
    static boolean blackPixelFound;
    static boolean isSoundOn;
    static long lastTime;
    private static int[] counters;
    private static boolean[] unlockedFlags;
    private static boolean isLoading;
    private static int loadedCity;
    private static boolean levelDone;
    private static int[] panelFrame;
    private static int[] buttonFrame;
    private static int[] rankDigitPlaces;
    private static int[] lapDigitPlaces;
    private static Sprite[] textures;
    private static boolean[] textureUsed;
    private static boolean[] activeLayers;
    static int tick;
    private static int[] levelBuffer;
    private static int backgroundSpriteId;
    private static int backgroundHeight;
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
    private static int[][] pathY;
    private static int[][] pathNext;
    private static int[][] pathPrev;
    static int[] stageLapCounts;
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
    static byte[] bonusXBytes;
    static byte[] bonusYBytes;
    private static short[] decorIds;
    private static short[][] decorShapes;
    private static int[] spawnTimes;
    private static byte[] startTable;
    private static int loadedSubMap;
    private static int startVariant;
    private static int[][] spawnAreas;
    private static int[] spawnTypes;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnDelays;
    private static int[] spawnCounts;
    private static int[][] spawnPaths;
    static int startNode;
    static int startRoute;
    static int itemCount;
    private static int selectedTarget;
    private static Image levelImage;
    private static short[] lightX;
    private static short[] lightY;
    private static short[][] lightShapes;
    private static int[] columnSegment;
    private static int[] columnX;
    private static int[] columnZ;
    private static int[] columnY;
    private static int[] columnStepX;
    private static int[] columnStepZ;
    private static int[] columnStepY;
    private static int[] columnScale;
    private static int[] columnTop;
    private static int[] columnLeft;
    private static int[] columnRight;
    private static short[] groupSizes;
    private static Actor[][] actorGroups;
    private static Actor[] sortBuffer;
    private static int[] columnScreenX;
    private static int[] columnScreenY;
    private static int[] columnScreenWidth;
    static Actor player;
    static Actor[] trafficCars;
    static Actor[] opponentCars;
    private static Actor[] racers;
    static Actor bonusCar;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSpeedX;
    private static int[] effectSpeedY;
    private static int[] effectFrame;
    private static int[] effectTimers;
    private static int[] effectTypes;
    private static int[] effectColors;
    private static int[] effectSizes;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValues;
    private static int[] popupTimers;
    private static int[] popupTypes;
    private static int[] popupColors;
    private static boolean[] popupActive;
    private static int[] popupFrames;
    private AudioPlayer leftPanel;
    private AudioPlayer rightPanel;
    private static int markerColor;
    static int[][][] animationData;
    private static int levelTimer;
    private static boolean levelWon;
    private static boolean levelLost;
    private static AudioPlayer loadingAnimation;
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
        return createSprite(id, 16777215, persistent, true);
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
                loadResource(dataPath, 0);
                break;
            case 4:
                openResource("/7");
                break;
            case 5:
                cacheSprite(36, true);
                break;
            case 6:
                cacheSprite(38, false);
                cacheSprite(37, true);
                if (loadingAnimation == null) {
                    loadingAnimation = new AudioPlayer();
                }
                loadingAnimation.setSprite(sprites[37]);
                loadingAnimation.play(2, -1);
            case 7:
                try {
                    SoundPlayer.load("/9", 12);
                } catch (Exception ex) {}
                break;
            case 8:
                closeResource();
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
                    openResource("/1");
                    byte[] data = loadBytes(2);
                    closeResource();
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
                    openResource("/7");
                    cacheSprite(1, true);
                    cacheSprite(2, true);
                    leftPanel = new AudioPlayer(sprites[1], 160, 0);
                    leftPanel.play(0, 1);
                    rightPanel = new AudioPlayer(sprites[2], 160, 0);
                    cacheSprite(43, true);
                    break;
                }
            case 1:
                {
                    cacheSprite(9, false);
                    Actor.bodySprite = sprites[9];
                    accumulateAdvance(sprites[9], 10);
                    accumulateAdvance(sprites[9], 11);
                    accumulateAdvance(sprites[9], 12);
                    accumulateAdvance(sprites[9], 13);
                    accumulateAdvance(sprites[9], 14);
                    accumulateAdvance(sprites[9], 16);
                    branchTable = new int[27 + widthAccumulator][2];
                    fxSprites = new short[6];
                    byteBuffer = new byte[6];
                    break;
                }
            case 2:
                {
                    assignSpriteSet(5, 9, 0);
                    buildMenuEntry(0, 9, 10, 0);
                    buildMenuEntry(1, 9, 11, 0);
                    buildMenuEntry(2, 9, 12, 0);
                    buildMenuEntry(3, 9, 13, 0);
                    buildMenuEntry(4, 9, 14, 0);
                    buildMenuEntry(5, 9, 16, 0);
                    cacheSprite(11, false);
                    for (int anim = 0; anim < 5; anim++) {
                        int moduleCount;
                        int[] modules = new int[moduleCount = sprites[11].moduleCount];
                        for (int module = 0; module < moduleCount; module++) {
                            modules[module] = module;
                        }
                        assignSpriteSet(anim + 21, 11, anim + 0);
                    }
                    cacheSprite(45, false);
                    int moduleCount;
                    int[] modules = new int[moduleCount = sprites[45].moduleCount];
                    for (int module = 0; module < moduleCount; module++) {
                        modules[module] = module;
                    }
                    assignSpriteSet(6, 45, 0);
                    compactSprite(45);
                    cacheSprite(10, true);
                    closeResource();
                    break;
                }
            case 3:
                {
                    cacheSprite(46, false);
                    assignSpriteSet(0, 46, 2);
                    assignSpriteSet(1, 46, 1);
                    assignSpriteSet(2, 46, 0);
                    cacheSprite(12, false);
                    assignSpriteSet(3, 12, 0);
                    compactSprite(12);
                    cacheSprite(13, false);
                    assignSpriteSet(4, 13, 0);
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
                openResource("/7");
                cacheSprite(26, false);
                break;
            case 7:
                // Tracks 3..8 and 13..18 are loaded per level
                for (int track = 1; track < SoundPlayer.COUNT; track++) {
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
                    loadResource(dataPath, 1);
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
                closeResource();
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
                columnSegment = new int[9];
                columnX = new int[10];
                columnZ = new int[10];
                columnY = new int[10];
                columnStepX = new int[9];
                columnStepZ = new int[9];
                columnStepY = new int[9];
                columnScale = new int[10];
                columnTop = new int[9];
                columnLeft = new int[10];
                columnRight = new int[10];
                groupSizes = new short[9];
                actorGroups = new Actor[9][10];
                sortBuffer = new Actor[20];
                columnScreenX = new int[10];
                columnScreenY = new int[10];
                columnScreenWidth = new int[10];
                break;
            case 2:
                loadTrack(levelInfo[loadedCity][0]);
                break;
            case 3:
                loadLevelImage(loadedCity);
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
                loadLevel(loadedCity, loadedSubMap);
                // start tables (start variant -> route -> node): no loader fills them, one neutral entry
                startTable = new byte[1];
                startNodes = new byte[1][1];
                objectNode = new int[1];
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
                clearParticles();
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
                    trafficCars = new Actor[3];
                    for (int index = 0; index < 3; index++) {
                        trafficCars[index] = new Actor(2);
                    }
                    racers = null;
                    opponentCars = new Actor[5];
                    for (int index = 0; index < 5; index++) {
                        opponentCars[index] = new Actor(1);
                    }
                    bonusCar = new Actor(3);
                    loadLevelData(1, bonusCar);
                    for (int type = 0; type < actorTypeRecords.length; type++) {
                        if (actorTypeRecords[type][0] == 1) {
                            bonusCar.typeIndex = type;
                            break;
                        }
                    }
                    System.gc();
                    break;
                }
            case 9:
                openResource("/7");
                cacheSprite(34, false);
                cacheSprite(35, false);
                Actor.icons = sprites[34]; // the HUD's turn hints and the screen-corner footer (9, 10)
                Actor.footerSprite = sprites[35];
                cacheSprite(41, true);
                cacheSprite(42, false);
                cacheSprite(44, false);
                panelFrame = sprites[44].getFrameData(0);
                buttonFrame = sprites[42].getFrameData(32);
                rankDigitPlaces = sprites[43].getFrameData(13);
                lapDigitPlaces = sprites[43].getFrameData(14);
                cacheSprite(29, false);
                sprites[29].setPersistent(true);
                break;
            case 10:
                closeResource();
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
                            openResource("/10");
                        }
                        if (textureUsed[id]) {
                            textures[id] = loadSprite(id, false);
                            for (int frame = 0; frame < textures[id].getFrameCount(); frame++) {
                                try {
                                    textures[id].loadFrameTexture(frame);
                                } catch (Exception ex) {
                                }
                            }
                            textures[id].compact();
                        }
                    }
                    break;
                }
            case 20:
                backgroundSpriteId = levelInfo[loadedCity][9];
                openResource("/7");
                cacheSprite(backgroundSpriteId, true);
                closeResource();
                backgroundHeight = sprites[backgroundSpriteId].getFrameHeight(0);
                scrollStep = sprites[backgroundSpriteId].getFrameWidth(1);
                backdropIndex = backgroundSpriteId; // the renderer's (16) names for the backdrop sprite and its width
                backdropWidth = scrollStep;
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
        rankDigitPlaces = null;
        lapDigitPlaces = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[3] = null;
        sprites[4] = null;
        for (int id = 0; id < 50; id++) {
            textures[id] = null;
        }
        sprites[41] = null;
        sprites[42] = null;
        sprites[44] = null;
        sprites[29] = null;
        if (player != null && player.stats != null) { // a car of a race (a city map's player has no stats, no sprites)
            sprites[actorTypeRecords[player.typeIndex][1]] = null;
            sprites[player.stats[29]] = null;
        }
        for (int index = 0; index < activeLayers.length; index++) {
            if (activeLayers[index]) {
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
        bonusXBytes = null;
        bonusYBytes = null;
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
        columnSegment = null;
        columnX = null;
        columnZ = null;
        columnY = null;
        columnStepX = null;
        columnStepZ = null;
        columnStepY = null;
        columnScale = null;
        columnTop = null;
        columnLeft = null;
        columnRight = null;
        groupSizes = null;
        if (actorGroups != null) {
            for (int row = 0; row < actorGroups.length; row++) {
                actorGroups[row] = null;
            }
            actorGroups = null;
        }
        sortBuffer = null;
        columnScreenX = null;
        columnScreenY = null;
        columnScreenWidth = null;
        sprites[backgroundSpriteId] = null;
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
                sprites[actorTypeRecords[type][1]] = null;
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
        minimapPathX = null;
        pathY = null;
        pathNext = null;
        pathPrev = null;
        pathTypes = null;
        pathFlags = null;
        stageLapCounts = null;
        routeNodes = null;
        startNodes = null;
        routeFlags = null;
        routeKinds = null;
        if (bonusCar != null) {
            bonusCar.release();
            bonusCar = null;
        }
        if (trafficCars != null) {
            for (int index = 0; index < trafficCars.length; index++) {
                if (trafficCars[index] != null) {
                    trafficCars[index].release();
                    trafficCars[index] = null;
                }
            }
            trafficCars = null;
        }
        if (opponentCars != null) {
            for (int index = 0; index < 5; index++) {
                if (opponentCars[index] != null) {
                    opponentCars[index].release();
                    opponentCars[index] = null;
                }
            }
            opponentCars = null;
        }
        racers = null;
        Actor.placedCars = null;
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
            SoundPlayer.currentTrack = musicTrack -= 10;
            return;
        }
        if (useUpperTracks && !useLowerTracks && musicTrack >= 3 && musicTrack <= 8) {
            SoundPlayer.currentTrack = musicTrack += 10;
        }
    }



    private static int[] frameIds2;
    private static int[] cellIndices;
    private static int[] markerSlots;
    private static int[] heightTable;
    private static StringBuffer shadowText;
    static boolean isTouch;
    static int progress;
    private static int[] blinkFrames;
    private static int cityStageCount;
    private static int solidCount;
    private static int triggerCount;
    private static int[] actionNameIds;
    private static int[][] layerTileIds;
    private static int[][] entityPositions;
    private static int[][] layerNames;
    private static int[][] enemyGroups;
    private static byte[] actionIconTypes;
    static byte[] actionKinds;
    private static int[] actionPrizes;
    private static byte[][] extraGroups;
    private static byte[][] actionStages;
    private static byte[] actionOpensChapters;
    private static byte[] actionUpgradeTiers;
    private static int[] tileTypes;
    private static int[][] stageInfoTexts;
    private static int[][] tileAnimA;
    private static int[][] tileAnimB;
    static int[] stageTimeLimits;
    static int[] targetTimes;
    private static int[] bonusTimes;
    static int[] medalTimes;
    private static int[] flagA;
    private static int[] flagB;
    private static int[] flagC;
    static int[] completed;
    static int[] accelTable;
    private static int[] fuelAmounts;
    private static int[] fuelRates;
    private static int[] stageStartRoads;
    private static int[] stageStartColumns;
    private static int[] finishColumns;
    private static int[] stageHeadStarts;
    static int[] finishRoads;
    static int[] speedY;
    private static int[] startSpeeds;
    private static int[] rankTimes;
    private static int[] opponentCounts;
    private static int[][] playerCarOverrides;
    private static int[] opponentCarPoolSizes;
    private static int[][] opponentCarPool;
    private static int[] altCounts;
    private static int[][] altTable;
    private static int[] delays;
    private static int[][] tileSubD;
    private static int[][] tileSubE;
    static int[] angleTable2;
    static int[] opponentMaxSpeeds;
    static int[][] checkpointRoads;
    static int[][] checkpointColumns;
    private static boolean[] hasBoost;
    static short[][] animations;
    private static byte[] seamCounts;
    private static byte[][] levelTiles;
    private static byte[] altSeamCounts;
    private static byte[][] textureData;
    static byte[] trafficCounts;
    static byte[] missionTargets;
    static byte[] chaseDelays;
    private static short[] actorCount;
    private static short[][] actorData;
    private static int[] actorKinds;
    private static int[][] actorSubA;
    private static int actorCountA[];
    private static int[][] actorSubB;
    private static int[] actorCountB;
    private static int[][] sceneTriggerIds;
    private static int[] actorCountC;
    private static int[][] sceneTriggerRoads;
    private static int[] actorCountD;
    private static int[][] sceneTriggerColumns;
    private static int[] sceneKinds;
    private static int[] sceneIntroTitles;
    private static int[][] sceneIntroPages;
    private static int[] actorSpawns;
    private static int[][] actorSubG;
    private static int[] sceneOutroTitles;
    private static int[][] sceneOutroPages;
    private static int[] actorFlags;
    private static int[][] actorSubI;
    private static int[][] sceneEffectsOn;
    private static int[][] sceneEffectsOff;
    private static byte[] activeCarSet;
    private static byte[] mapActionIds;
    private static int maxRouteIndex;
    private static int[][] routeExits;
    private static int[] opponentStartRoads;
    private static int[] opponentStartColumns;
    private static int[] opponentEndRoads;
    private static int[] opponentEndColumns;
    private static int[] actorStatE;
    private static int[][] opponentRoutes;
    private static byte[] opponentStartDirections;
    private static Image backgroundImage;
    private static byte[][] mapCarSets;
    private static int cursorPos;
    private static int fontCharW;
    private static int fontCharH;
    private static int readBufferPos;

    private static void loadLevel(int cityIndex, int subMapIndex) {
        openResource("/1");
        byte[] data = readResource(imageTable[cityIndex][3]);
        closeResource();
        int pos = 0;
        pos++;
        cityStageCount = data[0] & 0xff;
        solidCount = 0;
        triggerCount = 0;
        tileTypes = new int[cityStageCount];
        stageInfoTexts = new int[cityStageCount][];
        tileAnimA = new int[cityStageCount][];
        tileAnimB = new int[cityStageCount][];
        stageTimeLimits = new int[cityStageCount];
        targetTimes = new int[cityStageCount];
        bonusTimes = new int[cityStageCount];
        stageMissionTypes = new int[cityStageCount];
        flagA = new int[cityStageCount];
        flagB = new int[cityStageCount];
        flagC = new int[cityStageCount];
        completed = new int[cityStageCount];
        medalTimes = new int[cityStageCount];
        accelTable = new int[cityStageCount];
        fuelAmounts = new int[cityStageCount];
        fuelRates = new int[cityStageCount];
        stageLapCounts = new int[cityStageCount];
        stageStartRoads = new int[cityStageCount];
        stageStartColumns = new int[cityStageCount];
        clipBuffer = new int[cityStageCount];
        finishColumns = new int[cityStageCount];
        stageHeadStarts = new int[cityStageCount];
        finishRoads = new int[cityStageCount];
        speedY = new int[cityStageCount];
        startSpeeds = new int[cityStageCount];
        opponentCounts = new int[cityStageCount];
        playerCarOverrides = new int[cityStageCount][];
        opponentCarPoolSizes = new int[cityStageCount];
        opponentCarPool = new int[cityStageCount][];
        altCounts = new int[cityStageCount];
        altTable = new int[cityStageCount][];
        delays = new int[cityStageCount];
        tileSubD = new int[cityStageCount][];
        tileSubE = new int[cityStageCount][];
        angleTable2 = new int[cityStageCount];
        opponentMaxSpeeds = new int[cityStageCount];
        hasBoost = new boolean[cityStageCount];
        animations = new short[3][cityStageCount];
        rankTimes = new int[cityStageCount];
        checkpointRoads = new int[cityStageCount][];
        goalSegments = new int[cityStageCount];
        goalColumns = new int[cityStageCount];
        checkpointColumns = new int[cityStageCount][];
        pathTypes = new byte[cityStageCount];
        opponentStartDirections = new byte[cityStageCount];
        seamCounts = new byte[cityStageCount];
        levelTiles = new byte[cityStageCount][];
        altSeamCounts = new byte[cityStageCount];
        textureData = new byte[cityStageCount][];
        routeExits = new int[cityStageCount][];
        actorKinds = new int[cityStageCount];
        actorSubA = new int[cityStageCount][];
        actorCountA = new int[cityStageCount];
        actorSubB = new int[cityStageCount][];
        actorCountB = new int[cityStageCount];
        sceneTriggerIds = new int[cityStageCount][];
        actorCountC = new int[cityStageCount];
        sceneTriggerRoads = new int[cityStageCount][];
        actorCountD = new int[cityStageCount];
        sceneTriggerColumns = new int[cityStageCount][];
        opponentStartRoads = new int[cityStageCount];
        opponentStartColumns = new int[cityStageCount];
        opponentEndRoads = new int[cityStageCount];
        opponentEndColumns = new int[cityStageCount];
        actorStatE = new int[cityStageCount];
        opponentRoutes = new int[cityStageCount][];
        trafficCounts = new byte[cityStageCount];
        missionTargets = new byte[cityStageCount];
        chaseDelays = new byte[cityStageCount];
        actorCount = new short[cityStageCount];
        actorData = new short[cityStageCount][];
        for (int i = 0; i < activeLayers.length; i++) {
            activeLayers[i] = false;
        }
        for (int t = 0; t < cityStageCount; t++) {
            tileTypes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int neighborCount = data[pos++] & 0xff;
            stageInfoTexts[t] = new int[neighborCount];
            for (int j = 0; j < neighborCount; j++) {
                stageInfoTexts[t][j] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            // readDialogScript leaves the position after the segment in readBufferPos
            tileAnimA[t] = readDialogScript(data, pos, true);
            tileAnimB[t] = readDialogScript(data, readBufferPos, true);
            pos = readBufferPos;
            stageTimeLimits[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            if (stageTimeLimits[t] > 0 && avgTime > 65) {
                stageTimeLimits[t] = stageTimeLimits[t] * avgTime / 63 + (avgTime - 65) / 5;
            }
            if (stageTimeLimits[t] > 0 && stageMissionTypes[t] == 2) {
                stageTimeLimits[t] = stageTimeLimits[t] - 5;
            }
            targetTimes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            bonusTimes[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            stageMissionTypes[t] = data[pos++] & 0xff;
            flagA[t] = data[pos++] & 0xff;
            flagB[t] = data[pos++] & 0xff;
            flagC[t] = data[pos++] & 0xff;
            completed[t] = data[pos++] & 0xff;
            medalTimes[t] = data[pos++] & 0xff;
            rankTimes[t] = data[pos++] & 0xff;
            checkpointRoads[t] = new int[rankTimes[t] + 1];
            for (int j = 0; j < rankTimes[t]; j++) {
                checkpointRoads[t][j] = data[pos++] & 0xff;
            }
            rankTimes[t] = data[pos++] & 0xff;
            checkpointColumns[t] = new int[rankTimes[t] + 1];
            for (int j = 0; j < rankTimes[t]; j++) {
                checkpointColumns[t][j] = data[pos++] & 0xff;
                if (checkpointColumns[t][j] > 127) {
                    checkpointColumns[t][j] -= 256;
                }
            }
            accelTable[t] = data[pos++] & 0xff;
            pathTypes[t] = data[pos++];
            fuelAmounts[t] = data[pos++] & 0xff;
            fuelRates[t] = data[pos++] & 0xff;
            stageLapCounts[t] = data[pos++] & 0xff;
            stageStartRoads[t] = data[pos++] & 0xff;
            stageStartColumns[t] = data[pos++] & 0xff;
            stageHeadStarts[t] = data[pos++] & 0xff;
            clipBuffer[t] = finishRoads[t] = data[pos++] & 0xff;
            checkpointRoads[t][checkpointRoads[t].length - 1] = finishRoads[t];
            finishColumns[t] = speedY[t] = data[pos++] & 0xff;
            startSpeeds[t] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            if (speedY[t] > 127) {
                speedY[t] = speedY[t] - 256;
                finishColumns[t] = speedY[t];
            }
            checkpointColumns[t][checkpointColumns[t].length - 1] = speedY[t];
            if ((data[pos++] & 0xff & 1) == 1) {
                hasBoost[t] = true;
            } else {
                hasBoost[t] = false;
            }
            for (int j = 0; j < 3; j++) {
                animations[j][t] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            }
            opponentCounts[t] = data[pos++] & 0xff;
            if (opponentCounts[t] > 5) {
                opponentCounts[t] = 5;
            }
            playerCarOverrides[t] = new int[data[pos++] & 0xff];
            for (int j = 0; j < playerCarOverrides[t].length; j++) {
                playerCarOverrides[t][j] = data[pos++] & 0xff;
            }
            opponentCarPoolSizes[t] = data[pos++] & 0xff;
            opponentCarPool[t] = new int[opponentCarPoolSizes[t]];
            for (int j = 0; j < opponentCarPoolSizes[t]; j++) {
                opponentCarPool[t][j] = data[pos++] & 0xff;
            }
            angleTable2[t] = data[pos++] & 0xff;
            opponentMaxSpeeds[t] = data[pos++] & 0xff;
            seamCounts[t] = data[pos++];
            levelTiles[t] = new byte[seamCounts[t]];
            for (int j = 0; j < seamCounts[t]; j++) {
                levelTiles[t][j] = data[pos++];
            }
            altSeamCounts[t] = data[pos++];
            textureData[t] = new byte[altSeamCounts[t]];
            for (int j = 0; j < altSeamCounts[t]; j++) {
                textureData[t][j] = data[pos++];
            }
            int subCount;
            if ((subCount = data[pos++] & 0xff) > 0) {
                routeExits[t] = new int[subCount];
                for (int k = 0; k < subCount; k++) {
                    routeExits[t][k] = data[pos++] & 0xff;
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
            sceneTriggerIds[t] = new int[actorCountB[t]];
            for (int k = 0; k < actorCountB[t]; k++) {
                sceneTriggerIds[t][k] = data[pos++] & 0xff;
            }
            actorCountC[t] = data[pos++] & 0xff;
            sceneTriggerRoads[t] = new int[actorCountC[t]];
            for (int k = 0; k < actorCountC[t]; k++) {
                sceneTriggerRoads[t][k] = data[pos++] & 0xff;
            }
            actorCountD[t] = data[pos++] & 0xff;
            sceneTriggerColumns[t] = new int[actorCountD[t]];
            for (int k = 0; k < actorCountD[t]; k++) {
                sceneTriggerColumns[t][k] = data[pos++] & 0xff;
                if (sceneTriggerColumns[t][k] > 127) {
                    sceneTriggerColumns[t][k] -= 256;
                }
            }
            opponentStartRoads[t] = data[pos++] & 0xff;
            opponentStartColumns[t] = data[pos++] & 0xff;
            opponentEndRoads[t] = data[pos++] & 0xff;
            opponentEndColumns[t] = data[pos++] & 0xff;
            opponentStartDirections[t] = data[pos++];
            actorStatE[t] = data[pos++] & 0xff;
            opponentRoutes[t] = new int[actorStatE[t]];
            for (int k = 0; k < actorStatE[t]; k++) {
                opponentRoutes[t][k] = data[pos++] & 0xff;
            }
            trafficCounts[t] = data[pos++];
            if (trafficCounts[t] > 3) {
                trafficCounts[t] = 3;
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
            missionTargets[t] = data[pos++];
            chaseDelays[t] = data[pos++];
            actorCount[t] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            actorData[t] = new short[actorCount[t]];
            for (int k = 0; k < (actorCount[t] & 0xffff); k++) {
                actorData[t][k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            }
        }
        int actionCount; // the city's actions
        actionNameIds = new int[actionCount = data[pos++]];
        layerTileIds = new int[actionCount][];
        entityPositions = new int[actionCount][];
        layerNames = new int[actionCount][];
        enemyGroups = new int[actionCount][];
        actionIconTypes = new byte[actionCount];
        actionKinds = new byte[actionCount];
        actionPrizes = new int[actionCount];
        extraGroups = new byte[actionCount][];
        actionStages = new byte[actionCount][];
        actionOpensChapters = new byte[actionCount];
        actionUpgradeTiers = new byte[actionCount];
        for (int layer = 0; layer < actionCount; layer++) {
            actionNameIds[layer] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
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
            layerNames[layer] = readDialogScript(data, pos, true);
            enemyGroups[layer] = readDialogScript(data, readBufferPos, true);
            pos = readBufferPos;
            actionIconTypes[layer] = data[pos++];
            actionKinds[layer] = data[pos++];
            actionPrizes[layer] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            extraGroups[layer] = new byte[data[pos++] & 0xff];
            for (int k = 0; k < extraGroups[layer].length; k++) {
                extraGroups[layer][k] = data[pos++];
            }
            if (actionKinds[layer] == 0) {
                solidCount++;
            } else if (actionKinds[layer] == 1) {
                triggerCount++;
            }
            int cellCount = data[pos++] & 0xff;
            actionStages[layer] = new byte[cellCount];
            for (int q = 0; q < cellCount; q++) {
                actionStages[layer][q] = data[pos++];
            }
            actionOpensChapters[layer] = data[pos++];
            actionUpgradeTiers[layer] = data[pos++];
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
        sceneKinds = new int[actorTotal];
        sceneIntroTitles = new int[actorTotal];
        sceneIntroPages = new int[actorTotal][];
        sceneOutroTitles = new int[actorTotal];
        sceneOutroPages = new int[actorTotal][];
        actorSpawns = new int[actorTotal];
        actorSubG = new int[actorTotal][];
        actorFlags = new int[actorTotal];
        actorSubI = new int[actorTotal][];
        sceneEffectsOn = new int[actorTotal][];
        sceneEffectsOff = new int[actorTotal][];
        for (int actor = 0; actor < actorTotal; actor++) {
            actorIds[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            sceneKinds[actor] = data[pos++] & 0xff;
            sceneIntroTitles[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int cntC = data[pos++] & 0xff;
            sceneIntroPages[actor] = new int[cntC];
            for (int c = 0; c < cntC; c++) {
                sceneIntroPages[actor][c] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            sceneOutroTitles[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            int cntE = data[pos++] & 0xff;
            sceneOutroPages[actor] = new int[cntE];
            for (int k = 0; k < cntE; k++) {
                sceneOutroPages[actor][k] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            }
            actorSpawns[actor] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            actorSubG[actor] = readDialogScript(data, pos, true);
            int nextPos = readBufferPos;
            actorFlags[actor] = data[nextPos++] & 0xff | (data[nextPos++] & 0xff) << 8;
            actorSubI[actor] = readDialogScript(data, nextPos, true);
            pos = readBufferPos;
            int cntG = data[pos++] & 0xff;
            sceneEffectsOn[actor] = new int[cntG];
            for (int g = 0; g < cntG; g++) {
                sceneEffectsOn[actor][g] = data[pos++] & 0xff;
            }
            int cntH;
            if ((cntH = data[pos++] & 0xff) > 0) {
                sceneEffectsOff[actor] = new int[cntH];
                for (int h = 0; h < cntH; h++) {
                    sceneEffectsOff[actor][h] = data[pos++] & 0xff;
                }
            }
        }
        byte mapCount;
        int[] ids = new int[mapCount = data[pos++]];
        byte[] tileLens = new byte[mapCount];
        mapCarSets = new byte[mapCount][];
        byte[] seamLens = new byte[mapCount];
        byte[][] seamData = new byte[mapCount][];
        for (int m = 0; m < mapCount; m++) {
            ids[m] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            tileLens[m] = data[pos++];
            if (tileLens[m] > 0) {
                mapCarSets[m] = new byte[tileLens[m]];
                if (m == subMapIndex) {
                    activeCarSet = mapCarSets[m];
                }
                for (int k = 0; k < tileLens[m]; k++) {
                    mapCarSets[m][k] = data[pos++];
                }
            }
            seamLens[m] = data[pos++];
            if (seamLens[m] > 0) {
                seamData[m] = new byte[seamLens[m]];
                for (int k = 0; k < seamLens[m]; k++) {
                    seamData[m][k] = data[pos++];
                }
            }
        }
        // First entry of map 0, then the entries of map subMapIndex, then the rest of map 0
        mapActionIds = new byte[subMapIndex == 0 ? seamLens[0] : seamLens[0] + seamLens[subMapIndex]];
        maxRouteIndex = 0;
        mapActionIds[0] = seamData[0][0];
        if (subMapIndex > 0) {
            for (int k = 0; k < seamLens[subMapIndex]; k++) {
                mapActionIds[k + 1] = seamData[subMapIndex][k];
            }
            maxRouteIndex = seamLens[subMapIndex];
        }
        for (int k = 1; k < seamLens[0]; k++) {
            mapActionIds[maxRouteIndex + k] = seamData[0][k];
        }
        resetReader();
    }

    private static Sprite createSprite(int spriteIndex, int partMask, boolean addParts, boolean compact) {
        Sprite sprite = new Sprite();
        sprite.load(readResource(spriteIndex), 0);
        for (int bit = 0; partMask >> bit != 0 && bit < sprite.maxParts; bit++) {
            if ((partMask >> bit & 1) != 0 && addParts) {
                sprite.addPart(bit, 0, -1, -1);
            }
        }
        if (!addParts) {
            sprite.finish(true);
        }
        if (addParts && compact) {
            sprite.compact();
        }
        return sprite;
    }

    private static void ensureSpriteLoaded(int index, boolean forced) {
        if (index >= 0 && index < 52 && sprites[index] == null) {
            openResource("/7");
            try {
                cacheSprite(index, forced);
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
            byte[] data = readResource(imageTable[loadedCity][1]);
            backgroundImage = Image.createImage(data, 0, data.length);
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



    private static int[]    pixelBuffer;
    private static int[]    colOffsets;
    private static int[][]  mapPositions;
    private static int[]    dirTable;
    private static int[]    colors;
    private static int[]    spriteOffsets;
    static final int[][]    cursorData = routeRows;
    private static String[] labels;
    private static int[][]  spriteSets;
    private static int[]    levelValues;
    private static long     holdTicks;
    static int              dist;
    static boolean          needsRepaint;
    private static boolean  assetsReady;
    private static int[]    gridValues;
    private static int      currentMap;
    private static int      cooldownTimer;
    private static int      blinkPhase;
    private static int      blinkCycle;
    static int              selection;
    static int              itemCol;
    private static int      shakeOffsetY;
    static boolean          bonusCarOnMinimap;
    static int              currentSide;
    private static byte[]   activeIds;
    private static int      activeIdCount;
    static int[]            trackValues;
    static int              targetRoad;
    static int              targetColumn;
    static int              stageIndex;

    private static int[]  plannedRoute;
    private static int    plannedRouteLength;
    static boolean        minimapDirty;

    private static int    imageWidth;   
    private static int    imageHeight; 
    private static short[] nodeX;
    private static short[] nodeY;
    private static short[][] minimapPathX;
    private static short[][] minimapPathY;
    private static short[] minimapPathLengths;
    private static byte[] nodeState;
    private static byte[] nodeVisited;
    private static byte[] nodeDone;
    private static int    minimapPlayerX, minimapPlayerY;
    private static int    lastMinimapPlayerX, lastMinimapPlayerY;    
    static int activeCount;
    private static int  shakeDuration;
    private static int shakeTimeLeft;
    private static int  shakeAmplitudeX;
    private static int  shakeAmplitudeY;
    private static int shakeSign;
    private static int shakeStrength;
    private static boolean minimapDrawn;
    private static int  cooldownReset;

    private static void loadDialogSprites() {
        openResource("/7");
        try {
            for (int i = 0; i < activeLayers.length; i++)
                if (activeLayers[i])
                    cacheSprite(i + 5, false);
        } catch (Exception ignored) {}
        closeResource();
    }

    static void startCameraShake(int i, int i2, int i3, int i4) {
        if (shakeTimeLeft <= 0 || shakeStrength <= i4) {
            shakeDuration        = i;
            shakeAmplitudeX        = i2;
            shakeAmplitudeY        = i3;
            shakeStrength = i4;
            shakeSign     = 1;
            shakeTimeLeft    = i;
        }
    }

    static void stopCameraShake() {
        shakeTimeLeft  = 0;
        itemCol     = 0;
        shakeOffsetY  = 0;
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
            minimapPathX        = new short[roadCount][];
            minimapPathY = new short[roadCount][];
            minimapPathLengths    = new short[roadCount];
            nodeVisited  = new byte[roadCount];
            nodeDone     = new byte[roadCount];
            nodeState    = new byte[roadCount];

            // a blue pixel marks the start of the path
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

    private static int computeSlotOffset(int mapRoad, int mapColumn) {
        int span = mapColumn + 10 - 1;
        if (span < 0) return 0;
        int t = fromFixed(((minimapPathLengths[mapRoad] + 2) << 12) / (tileHeights[mapRoad] + 20) * span);
        if (t > minimapPathLengths[mapRoad]) t = minimapPathLengths[mapRoad];
        return t;
    }

    private static void drawPath(int[] path, int count, int offX, int offY) {
        if (count <= 0) return;
        graphics.setColor(4780112);

        // the start and end offsets
        int startOffset, endOffset;
        int startIdx = 1;

        if (missionType != 8) {
            // find the player's slot and correct the path's first node
            for (int i = 1; i < count - 1; i++) {
                if (path[i] == player.track) {
                    startIdx = i;
                    if (i != 1) path[0] = routeExits[stageIndex][i - 2];
                    break;
                }
            }
            startOffset = computeSlotOffset(player.track, player.segment);
            if (player.direction != nodeState[path[startIdx]])
                startOffset = minimapPathLengths[path[startIdx]] - startOffset;

            endOffset = minimapPathLengths[path[count - 2]] - computeSlotOffset(targetRoad, targetColumn);
        } else {
            startOffset = computeSlotOffset(stageStartRoads[stageIndex], stageStartColumns[stageIndex]);
            if (path[0] != nodeState[path[1]])
                startOffset = minimapPathLengths[path[1]] - startOffset;
            endOffset = computeSlotOffset(targetRoad, finishColumns[stageIndex]);
        }

        if (nodeState[targetRoad] == 3) {
            endOffset = minimapPathLengths[targetRoad] - endOffset;
        } else if (nodeState[targetRoad] == 0) {
            endOffset = minimapPathLengths[targetRoad] - endOffset;
        }
        
        if (startOffset < 0) startOffset = 0;

        // draw the path's points segment by segment
        for (int i = startIdx; i < count - 1; i++) {
            int lo = 0;
            int hi = minimapPathLengths[path[i]];

            if (i == startIdx) {
                lo = startOffset + 0;
                if (path[0] != nodeState[path[startIdx]] && count - 2 != startIdx)
                    hi = 0;
            }
            if (i == count - 2) {
                hi -= endOffset;
                if (path[count - 1] != nodeState[path[count - 2]] && count - 2 != startIdx)
                    lo = minimapPathLengths[path[i]];
            }
            if (lo > hi) { int tmp = lo; lo = hi; hi = tmp; }
            for (int j = lo; j < hi; j += 2)
                fillVisibleRect(offX + minimapPathX[path[i]][j] - 1, offY + minimapPathY[path[i]][j] - 1, 3, 3);

            if (hi > 0)
                fillVisibleRect(offX + minimapPathX[path[i]][hi - 1] - 1, offY + minimapPathY[path[i]][hi - 1] - 1, 3, 3);
        }
    }

    // draws the minimap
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


            int offset = computeSlotOffset(player.track, player.segment);
            if (player.direction != nodeState[player.track])
                offset = minimapPathLengths[player.track] - offset + 2;
            // Check if the offset is within the valid range
            if (offset >= 0) {
    if (offset >= minimapPathLengths[player.track]) {
        minimapPlayerX = nodeX[currentSide];
        minimapPlayerY = nodeY[currentSide];
    } else {
        minimapPlayerX = minimapPathX[player.track][offset];
        minimapPlayerY = minimapPathY[player.track][offset];
    }

            if (minimapPlayerX != lastMinimapPlayerX || minimapPlayerY != lastMinimapPlayerY) {
                if (forceRedraw) {
                    lastMinimapPlayerX = minimapPlayerX;
                    lastMinimapPlayerY = minimapPlayerY;
                }
                minimapDirty = forceRedraw;
            }
        }

        if (minimapDirty && forceRedraw) {
            drawImageAligned(graphics, backgroundImage, 36 - minimapPlayerX + 0, 37 - minimapPlayerY + 0, 20);

            minimapDrawn = true;
            fillRect(3, 4, 67, 67);

            if (targetRoad != 255 && targetRoad >= 0 && missionType != 7 && missionType != 16 && plannedRouteLength > 0)
                drawPath(plannedRoute, plannedRouteLength, 36 - minimapPlayerX + 0, 37 - minimapPlayerY + 0);

            if (missionType != 16 && missionType != 7 && targetRoad != -1 && targetRoad != 255 && player.checkpointIndex < checkpointRoads[stageIndex].length) {
                int lastInputDir;
                if (stageLapCounts[stageIndex] > 1) {
                    lastInputDir  = checkpointRoads[stageIndex].length - 1;
                    drawGoalIcon(checkpointRoads[stageIndex][lastInputDir], checkpointColumns[stageIndex][checkpointColumns[stageIndex].length - 1]);
                } else {
                    drawGoalIcon(checkpointRoads[stageIndex][player.checkpointIndex], checkpointColumns[stageIndex][player.checkpointIndex]);
                }
            }

            if (missionType == 1) {
                for (int ai = 0; ai < activeIdCount; ai++) {
                    byte link = activeIds[ai];
                    byte ct0  = actionStages[link][0];
                    if ((actionKinds[link] == 1 && !(currentMap == mapPositions[currentRouteRow][0] && currentSubMap == mapPositions[currentRouteRow][1]
                            && ai == currentRouteStep && assetsReady && !gameFinished))
                            || actionKinds[link] == 4) continue;
                    if (actionKinds[link] == 1 || actionKinds[link] == 2) {
                        drawIconAt(stageStartRoads[ct0], stageStartColumns[ct0], fixedPoints[actionKinds[link]], -1);
                        drawIconAt(stageStartRoads[ct0], stageStartColumns[ct0], colOffsets[actionIconTypes[link]], -1);
                    }
                }
            }

            if (missionType == 5 || missionType == 19 || missionType == 20 || missionType == 6) {
                for (int bi = 0; bi < (actorCount[stageIndex] & '\uffff') / 5; bi++) {
                    int  rx   = actorData[stageIndex][bi * 5 + 1];
                    int  col2 = actorData[stageIndex][bi * 5 + 2];
                    int  val  = cellAttributes[rx][col2 + 10];
                    if (val == 0 || val == 2048) continue;
                    int tile = -1;
                    if ((missionType == 6 || missionType == 20) && (val == 12297 || val == 14345)) tile = 0;
                    if ((missionType == 5 || missionType == 19) && (val == 12300 || val == 14348)) tile = 0;
                    if (tile < 0) continue;
                    if (tile != 0) drawIconAt(rx, col2, 44, -1);
                    drawIconAt(rx, col2, tile, -1);
                }
            }

            if (bonusCarOnMinimap && bonusCar.visible)
                drawSprite(bonusCar);

            for (int si = 0; si < opponentCount; si++)
                if (opponentCars[si] != null && (opponentCars[si].state != 2 || opponentCars[si].stateTimer <= 0))
                    drawSprite(opponentCars[si]);

            if (blinkFrames[blinkPhase] != -1) {
                setClipRect(graphics, 0, 0, 320, 240);
                Actor.markerSprite.drawFrame(graphics, blinkFrames[blinkPhase], 0 + 4, 0 + 5, 0);
                setClipRect(graphics, 3, 4, 67, 67);
            }

            Actor.markerSprite.drawFrame(graphics, playerArrowFrame(), 33, 34, 0);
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
            // the arrow's angle, turned by the heading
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

            int fp1 = fromFixed(-1 * sinOf(-angle));
            int kp1 = fromFixed(-1 * cosOf(-angle));
            int kp2 = fromFixed(-back * sinOf(-angle) + -(back - 3) * cosOf(-angle));
            int mp1 = fromFixed(-back * cosOf(-angle) - -(back - 3) * sinOf(-angle));
            int kp3 = fromFixed(-back * sinOf(-angle) + (back - 3) * cosOf(-angle));
            int mp2 = fromFixed(-back * cosOf(-angle) - (back - 3) * sinOf(-angle));
            
            graphics.setColor(color);
            setGraphics(graphics);
            fillTriangleOnScreen(col + fp1, row + kp1, col + fp1 + kp2, row + kp1 + mp1, col + fp1 + kp3, row + kp1 + mp2);
            Actor.markerSprite.drawFrame(graphics, 1, 3 + actor.mapX, 4 + actor.mapY, 0);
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
                Actor.markerSprite.drawFrame(graphics, frame, 3 + actor.mapX, 4 + actor.mapY, 0);
            }
        }
    }

    static final void updateSpritePos(Actor actor) {
        int offset = computeSlotOffset(actor.track, actor.segment);

        if (actor.direction != nodeState[actor.track]) {   
            offset = minimapPathLengths[actor.track] - offset + 2;         
        }

        short posX;
        short posY;

        if (offset >= 0 && offset <= minimapPathLengths[actor.track] - 1) {            
            posX = minimapPathX[actor.track][offset];
            posY = minimapPathY[actor.track][offset];
        } else {
            posX = nodeX[actor.node];
            posY = nodeY[actor.node];
        }

        actor.mapX   = 33 - minimapPlayerX + posX;
        actor.mapY = 33 - minimapPlayerY + posY;
    }

    private static void computeTarget(int mapRoad, int mapColumn) {
        if (mapRoad < 0 || mapRoad >= roadCount) return;

        int offset = computeSlotOffset(mapRoad, mapColumn);
        if (nodeState[mapRoad] == 3 || nodeState[mapRoad] == 0) {
            int dir0 = -1;
            int dirs1A   = Actor.directionBetween(altTileMap[mapRoad], mapRoad);
            int dirs1AA   = Actor.directionBetween(dirsA[mapRoad], mapRoad);

            if (dirs1A == nodeState[mapRoad]) {
                dir0 = edgeTypes[altTileMap[mapRoad]][dirs1A];
            } else if (dirs1AA == nodeState[mapRoad]) {
                dir0 = edgeTypes[dirsA[mapRoad]][dirs1AA];
            }
            if (dir0 <= 128) {
                offset = minimapPathLengths[mapRoad] - offset;
            }
        }

        if (offset >= 0 && offset <= minimapPathLengths[mapRoad] - 1) {
            targetX = minimapPathX[mapRoad][offset];
            targetY = minimapPathY[mapRoad][offset];
        } else {
            targetX = nodeX[currentSide];
            targetY = nodeY[currentSide];
        }
    }

    private static void drawIconAt(int mapRoad, int mapColumn, int iconIdx, int col) {
        if (iconIdx < 0) return;
        computeTarget(mapRoad, mapColumn);
        int px = 36 - minimapPlayerX + 0 + targetX;
        int py = 37 - minimapPlayerY + 0 + targetY;
        if (px < 10 || py < 11 || px > 63 || py > 64) return;
        Actor.markerSprite.drawFrame(graphics, iconIdx, px, py, 0);
    }

    private static void drawGoalIcon(int mapRoad, int mapColumn) {
        computeTarget(mapRoad, mapColumn);
        int px = 36 - minimapPlayerX + 0 + targetX;
        int py = 37 - minimapPlayerY + 0 + targetY;
        if (px >= 3 && py >= 4 && px <= 70 && py <= 71) {
            Actor.markerSprite.drawFrame(graphics, 40, px, py, 0);
            return;
        }
        int arrowAng    = Trig.angleOf(targetX - minimapPlayerX + 0, targetY - minimapPlayerY + 0); // arrowAng is the offset angle
        arrowAng      <<= 3;
        arrowAng       -= 512;
        if (arrowAng > 1024) arrowAng = -1024 + (arrowAng - 1024);
        int dx        = -fromFixed(33 * sinOf(arrowAng));
        int dy        = fromFixed(33 * cosOf(arrowAng));

        Actor.markerSprite.drawFrame(graphics, 40, dx + 36, dy + 37, 0); // Draw arrow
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

            blackPixelFound = false;
            int startDir = dir;
            int node = edge;
            if (nodeVisited[node] == 1) continue;

            nodeVisited[node] = 1;
            nodeState[node]   = (byte) startDir;

            int dx = 0, dy = 0, prevAng = 0, prevDy = 0;
            int curX2 = x;
            int curY2 = y;
            int maxSteps; 
            int     startDirProbe = startDir << 1;
            short[] tmpX = new short[600];
            short[] tmpY = new short[600];
            int     bAng;
            
            for (int step = 0; step < 600; step++) {
                // probe from two directions before the previous one (tracing the line)
                bAng    = startDirProbe - 2;
                maxSteps = 5;
                if (step == 0) {
                    bAng      = startDirProbe - 1;
                    maxSteps = 3;
                }
                if (blackPixelFound) {
                    bAng      = startDirProbe;
                    maxSteps = 1;
                    blackPixelFound = false;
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
                            blackPixelFound = true;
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
                    continue;
                }

                if (foundAng == -1) {
                    // a node is reached
                    byte nextA = (startDir != 0 && startDir != 3) ? altTileMap[node] : dirsA[node];
                    minimapPathX[node]        = new short[minimapPathLengths[node]];
                    minimapPathY[node] = new short[minimapPathLengths[node]];
                    for (int i = 0; i < minimapPathLengths[node]; i++) {
                        minimapPathX[node][i]        = tmpX[i];
                        minimapPathY[node][i] = tmpY[i];
                    }
                    traceMinimap(nextA, curX2 + prevAng, curY2 + prevDy);
                    break;
                }

                // record the path point
                startDirProbe   = foundAng;
                tmpX[step] = (short) (curX2 + prevAng);
                tmpY[step] = (short) (curY2 + prevDy);
                minimapPathLengths[node]++;
                curX2 += prevAng;
                curY2 += prevDy;
            }
        }
    }


	static int levelNumber;
	static boolean mirrored;
	private static int[] charWidths;
	static int turnHintMask;
	static boolean headingOffRoute;
	private static AudioPlayer introAnimation;
	public static boolean inRace;

	static final void planRoute() {

		if (finishRoads[stageIndex] != 255 && routeExits[stageIndex] == null) {
			
			// no valid target
			if (targetRoad == 255 || targetRoad < 0 || missionType == 16)
				return;
			
			final int startRoad = player.track;
			final int startSegment = player.segment;
			final int h0 = tileHeights[startRoad] + 20;
			
			final int endRoad = targetRoad;
			final int endColumn = targetColumn;
			final int h1 = tileHeights[endRoad] + 20;

			if (startRoad == endRoad) {
				int n1 = (player.reversed ? tileHeights[startRoad] - 1 - startSegment : startSegment);
				
				if (n1 < endColumn)
					plannedRoute[0] = Actor.getDirection(dirsA[startRoad], startRoad);
				else
					plannedRoute[0] = Actor.getDirection(altTileMap[startRoad], startRoad);
				
				plannedRoute[1] = startRoad;
				plannedRoute[2] = plannedRoute[0];
				plannedRouteLength = 3;

				headingOffRoute = plannedRoute[0] != player.direction;
				if (headingOffRoute && (targetRoad == player.track || targetColumn == player.segment)) {
					headingOffRoute = false;
				}
				return;
			}

			final byte b1 = dirsA[startRoad];
			final byte b2 = altTileMap[startRoad];
			final byte b3 = dirsA[endRoad];
			final byte b4 = altTileMap[endRoad];
			
			final int dir0 = (Actor.getDirection(b1, startRoad) + 2) % 4;
			final int dir1 = (Actor.getDirection(b2, startRoad) + 2) % 4;
			
			final int dir2 = Actor.getDirection(b3, endRoad);
			final int dir3 = Actor.getDirection(b4, endRoad);
			
			final int[] array1 = getPairPath(b1, b3);
			final int[] array2 = getPairPath(b1, b4);
			final int[] array3 = getPairPath(b2, b3);
			final int[] array4 = getPairPath(b2, b4);

			final int distance0 = h0 - 1 - (player.reversed ? tileHeights[startRoad] - 1 - startSegment : startSegment) - 10;
			final int distance1 = (player.reversed ? tileHeights[startRoad] - 1 - startSegment : startSegment) + 10;
			final int distance2 = h1 - 1 - endColumn - 10;
			final int distance3 = endColumn + 10;
			
			int distance4 = sumTileHeights(array1) + distance1 + distance3;
			int distance5 = sumTileHeights(array2) + distance1 + distance2;
			int distance6 = sumTileHeights(array3) + distance0 + distance3 ;
			int distance7 = sumTileHeights(array4) + distance0 + distance2;
			
			int dirB = dir0;
			int dirC = dir2;
			int[] buf0 = array1;
			// non-zero when the path has to be copied in reverse
			int copyReversed = b1 > b3 ? 1 : 0;
			
			if (distance4 > distance5) {
				distance4 = distance5;
				buf0 = array2;
				dirC = dir3;
				copyReversed = b1 > b4 ? 1 : 0;
			}
			if (distance4 > distance6) {
				distance4 = distance6;
				dirB = dir1;
				buf0 = array3;
				dirC = dir2;
				copyReversed = b2 > b3 ? 1 : 0;
			}
			if (distance4 > distance7) {
				dirB = dir1;
				buf0 = array4;
				dirC = dir3;
				copyReversed = b2 > b4 ? 1 : 0;
			}
			
			int routeLength = 0;
			plannedRoute[routeLength++] = dirB;
			plannedRoute[routeLength++] = startRoad;
			if (buf0 != null) {

				if (copyReversed != 0) {
					for (int k = buf0.length - 1; k >= 0; --k) {
						plannedRoute[routeLength++] = buf0[k];
					}
				}
				else {
					for (int l = 0; l < buf0.length; ++l) {
						plannedRoute[routeLength++] = buf0[l];
					}
				}
			}
			plannedRoute[routeLength++] = endRoad;
			plannedRoute[routeLength++] = dirC;
			plannedRouteLength = routeLength;

			headingOffRoute = plannedRoute[0] != player.direction;
			if (headingOffRoute && (targetRoad == player.track || targetColumn == player.segment)) {
				headingOffRoute = false;
			}
			if (!headingOffRoute) {
				final int dir4 = (player.direction + 3) % 4;
				final int dir5 = player.direction;
				final int dir6 = (player.direction + 1) % 4;
				
				if (edgeTypes[currentSide][dir4] == plannedRoute[2]) {
					turnHintMask = 1;
					return;
				}
				if (edgeTypes[currentSide][dir5] == plannedRoute[2]) {
					turnHintMask = 2;
					return;
				}
				if (edgeTypes[currentSide][dir6] == plannedRoute[2]) {
					turnHintMask = 4;
				}
			}
		}
	}	
	
	private static int distanceToTarget(Actor fromCar) {
		int iCell = 0;
		int iSub = 0;
		if (plannedRoute[0] == 0 || plannedRoute[0] == 3) {
			iCell = 2048 - fromCar.trackOffset;
			iSub = fromCar.column + 10;
		} else {
			iCell = fromCar.trackOffset;
			iSub = tileHeights[fromCar.track] + 10 - fromCar.column;
		}
		int fSub = 0;
		if (plannedRouteLength > 2) {
			if (plannedRoute[plannedRouteLength - 1] == 0 || plannedRoute[plannedRouteLength - 1] == 3) {
				fSub = tileHeights[targetRoad] + 10 - targetColumn;
			} else {
				fSub = targetColumn + 10;
			}
		}
		int datLim = -1;
		int score = 0;
		if (targetRoad == fromCar.track) {
			score = (fromCar.column - targetColumn << 11) + fromCar.trackOffset;
		} else {
			boolean imOnThePath = false;
			for (int i = 1; i < plannedRouteLength - 1; ++i) {
				datLim = plannedRoute[i];
				if (datLim == fromCar.track) {
					score = (iSub << 11) - iCell;
					imOnThePath = true;
				} else {
					if (!imOnThePath)
						continue;
					if (datLim == targetRoad) {
						score += fSub << 11;
					} else {
						score += tileHeights[datLim] + 20 << 11;
					}
				}
			}
		}
		score = score * 10 >> 11;
		return Math.abs(score);
	}
	
	private static void clearDialog() {
		introAnimation = null;
	}
	
	final static void showIntro() {
		if (GameCanvas.completed[GameCanvas.stageIndex] != 1 || !inRace) {
			return;
		}
		(introAnimation = new AudioPlayer(sprites[29], 160, 120)).start(0, 1);
	}
	
	final static boolean isDialogClosed() {
		if (introAnimation != null && !introAnimation.isDone())
			return false;
		return true;
	}

// Shared game state and the drawing of the heads-up display.

    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] countTable;
    static int[][] grid;
    private static int[][] layout;
    private static boolean stateFlag;
    static int frameTime;
    static boolean active;
    static boolean ready;
    private static boolean[] slotFlags;
    private static int[] frameValues;
    private static int[] positions;
    static int stateFlags;
    private static int prevLevel;
    private static int prevStage;
    static boolean highlight;
    private static short[] shortValues;
    static int cameraAngle2;
    static int counter;
    static boolean waiting;
    static int speedRaw;
    private static int maxTargetDistance;
    static boolean settingFlag;
    static int viewMode;
    private static short[] extraValues;
    static int actionIndex;
    static int[] goalLimits;
    static int[] stageValues;
    static int[] stageData;
    static int[] stageExtras;
    private static byte[][] byteTables;
    static int endFlag;
    static long timeLeft;
    static long bestTime;
    static long bonusTimer;
    static int speedMeter;
    static int distance;
    static long pursuitStartTime;
    static int lastY;
    static int gaugeValue;
    private static int needle;
    static int boostLevel;
    static int carType;
    static int bulletCountA;
    static int bestPosition;
    static int playerPlace;
    static int finishPosition;
    static boolean endOnWin;
    static boolean raceOver;
    static int flashTimer;
    private static int gaugeY;
    private static boolean pauseLabelShown;
    private static boolean speedPanelShown;
    private static int distanceY;
    private static int needleStep;
    public static int penaltyTimer;
    private static int hintId;
    private static int holdCount;
    private static int keyTime;
    static boolean allKeysReleased;
    static int frameDelta;
    private static int animTick;

    /*
     * Draws the heads-up display over the scene: the fade borders,
     * the speed panel, the panel of the current mode, the timers,
     * the steering hints and the on-screen messages, and updates
     * the hint keys that go with them.
     */
    private static void drawHud() {
        if ((screenState == 83 || screenState == 87) && introAnimation != null) {
            setClip(0, 0, 320, 240);
            if (!introAnimation.isLoaded()) {
                introAnimation.load();
            } else {
                introAnimation.getSprite().drawAt(graphics, introAnimation.getAnimationIndex(), introAnimation.getFrameSub(), 160, 120, 0);
            }
            introAnimation.update(frameTime);
        }
        if (raceOver && completed[stageIndex] == 1) {
            return;
        }
        if (letterboxHeight > 0) {
            setClip(0, 0, 320, 240);
            graphics.setColor(fadeColor);
            fillVisibleRect(0, 0, 320, 0);
            graphics.setColor(0);
            fillRectOnScreen(0, 0, 320, letterboxHeight);
            fillRectOnScreen(0, 240 - letterboxHeight, 320, letterboxHeight);
            needsRedraw = false;
            setClip(0, 0, 320, 240);
        } else {
            if (!raceOver && speedPanelShown) {
                int absSpeed = Math.abs(toDisplaySpeed(player.speed));
                setClip(0, 0, 320, 240);
                sprites[41].setFrame(0);
                sprites[41].draw(graphics, 0, 248, 3, 0);
                if ((18 == missionType ? 1 : missionType == 19 ? 1 : missionType == 9 ? 1 : missionType == 1 ? 1 : 0) != 0) {
                    sprites[41].draw(graphics, 33, 248, 3, 0);
                    int fillLen;
                    if ((fillLen = player.fuel * 58 * 1000 / 100 / 1000) == 0 && player.fuel > 0) {
                        fillLen = 1;
                    }
                    fillRect(302 - fillLen, 0, fillLen, 240);
                    sprites[41].draw(graphics, 34, 248, 3, 0);
                    fillRect(0, 0, 320, 240);
                    if (playerMoney > 0 && player.fuel > 0 && animTick % 4 < 2) {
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
                if (viewMode <= 0) {
                    if (needle > gaugeValue) {
                        drawGauge(needle, 24);
                        drawGauge(gaugeValue, 19);
                        if ((needle -= needleStep) < gaugeValue) {
                            needle = gaugeValue;
                        }
                    } else if (needle < gaugeValue) {
                        drawGauge(gaugeValue, 23);
                        drawGauge(needle, 19);
                        if ((needle += needleStep) > gaugeValue) {
                            needle = gaugeValue;
                        }
                    } else {
                        drawGauge(gaugeValue, 19);
                    }
                    setClip(0, 0, 320, 240);
                    sprites[41].draw(graphics, 20, 15, 165, 0);
                }
            }
            setClip(0, 0, 320, 240);
            if (missionType == 1) {
                fontSprites[0].setFrame(1);
                drawFontString(formatMoney(playerMoney), 0, 316, 80, 24);
            }
            if (screenState == 83 && missionType == 5) {
                int flashOn = 0;
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                sprites[42].draw(graphics, flashOn == 0 ? 29 : 46, 151, 43, 0);
                byte maxCount = missionTargets[stageIndex];
                fontSprites[0].setFrame(flashOn == 0 ? 1 : 2);
                drawFontString(new StringBuffer().append("").append(bulletCountA).append("/").append(maxCount).toString(), 0, 198, 48, 24);
            } else if (screenState == 83 && missionType == 19) {
                int flashOn = 0;
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                sprites[42].draw(graphics, flashOn == 0 ? 30 : 47, 151, 43, 0);
                if (speedMeter < 2000) {
                    flashOn = tickCount % 4 < 2 ? 1 : 0;
                }
                byte maxCount = missionTargets[stageIndex];
                fontSprites[0].setFrame(flashOn == 0 ? 1 : 2);
                drawFontString(new StringBuffer().append("").append(bulletCountA).append("/").append(maxCount).toString(), 0, 198, 48, 24);
            } else if (missionType == 23) {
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
            } else if (screenState == 83 && missionType == 20) {
                sprites[41].draw(graphics, 31, 125, 43, 0);
                byte maxCount = missionTargets[stageIndex];
                fontSprites[0].setFrame(1);
                drawFontString(new StringBuffer().append("").append(Math.min(bestPosition, maxCount)).append("/").append(maxCount).toString(), 0, 177,
                        57, 33);
            } else if (screenState == 83 && missionType == 21) {
                sprites[42].draw(graphics, 31, 135, 15, 0);
                int limit;
                int roundedLimit = (limit = missionTargets[stageIndex] * 1000) % 1000 > 0 ? limit + 1000 : limit;
                long elapsed;
                long shown;
                int secs = (int) ((shown = (elapsed = bestTime) > roundedLimit ? roundedLimit : elapsed) % 60000L / 1000L);
                int mins = (int) (shown / 60000L);
                sprites[44].setFrame(0);
                short threshold = animations[2][stageIndex];
                int speed;
                int absSpeed;
                if ((absSpeed = Math.abs(speed = toDisplaySpeed(player.speed))) >= threshold && tickCount % 6 < 3) {
                    sprites[44].setFrame(1);
                }
                sprites[44].draw(graphics, 0, 143, 27, 0);
                int x1 = 143 + panelFrame[0];
                int y1 = 27 + panelFrame[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + panelFrame[2];
                int y2 = 27 + panelFrame[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + panelFrame[4];
                int y3 = 27 + panelFrame[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + panelFrame[6];
                int y4 = 27 + panelFrame[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
            } else if (screenState == 83 && missionType == 7) {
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
            } else if (screenState == 83 && missionType == 16) {
                if (completed[stageIndex] != 1 || !inRace) {
                    sprites[42].draw(graphics, 33, 8, 120, 0);
                    sprites[42].draw(graphics, 34, 66, 100, 0);
                    int targetY = 65 - fromFixed(isqrt(fixedDiv(distance << 12, 90 << 12)) * 58);
                    if (targetY < 9) {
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
            } else if (screenState == 83 && missionType == 4) {
                sprites[42].draw(graphics, 32, 73, 38, 0);
                int x1 = 73 + buttonFrame[0];
                int y1 = 38 + buttonFrame[1];
                sprites[43].draw(graphics, 0 + carType, x1, y1, 0);
                int x2 = 73 + buttonFrame[2];
                int y2 = 38 + buttonFrame[3];
                short frame = animations[0][stageIndex];
                sprites[43].draw(graphics, 7 + (frame - 1), x2, y2, 0);
            } else if (screenState == 83 && opponentCount > 0 && missionType != 9 && missionType != 18 && missionType != 16 && missionType != 2) {
                sprites[43].draw(graphics, 13, 111, 20, 0);
                fontSprites[0].setFrame(1);
                drawLocalizedText(99, 0, 103, 20, 0);
                int x1 = 111 + rankDigitPlaces[0];
                int y1 = 20 + rankDigitPlaces[1];
                sprites[43].draw(graphics, 0 + (raceOver ? finishPosition : playerPlace), x1, y1, 0);
                int x2 = 111 + rankDigitPlaces[2];
                int y2 = 20 + rankDigitPlaces[3];
                int idx = opponentCount;
                if (missionType == 8) {
                    idx = lastY;
                }
                sprites[43].draw(graphics, idx + 7, x2, y2, 0);
                if (stageLapCounts[stageIndex] > 1) {
                    sprites[43].draw(graphics, 14, 111, 55, 0);
                    fontSprites[0].setFrame(1);
                    drawLocalizedText(98, 0, 103, 55, 0);
                    int x3 = 111 + lapDigitPlaces[0];
                    int y3 = 55 + lapDigitPlaces[1];
                    sprites[43].draw(graphics, 0 + player.lap, x3, y3, 0);
                    int x4 = 111 + lapDigitPlaces[2];
                    int y4 = 55 + lapDigitPlaces[3];
                    sprites[43].draw(graphics, 7 + (stageLapCounts[stageIndex] - 1), x4, y4, 0);
                }
            } else if (missionType == 22) {
                int icon = 3;
                int absConv = Math.abs(convertUnits(player.speed));
                if (!raceOver && absConv < targetTimes[stageIndex] && animTick % 6 < 3) {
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
                if (!raceOver && absConv < targetTimes[stageIndex] && tickCount % 8 < 4) {
                    blinkMask = ~blinkMask & 1;
                }
                sprites[44].setFrame(blinkMask);
                sprites[44].draw(graphics, 0, 145, 30, 0);
                int x1 = 145 + panelFrame[0];
                int y1 = 30 + panelFrame[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 145 + panelFrame[2];
                int y2 = 30 + panelFrame[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 145 + panelFrame[4];
                int y3 = 30 + panelFrame[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 145 + panelFrame[6];
                int y4 = 30 + panelFrame[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
            } else if (missionType == 10) {
                int percent;
                if ((percent = 100 * endFlag / missionTargets[stageIndex]) > 100) {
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
            if (!inRace && timeLeft != 65535L && stageTimeLimits[stageIndex] != 0 && (missionType == 19 || missionType == 20 || missionType == 4 || missionType == 5 || missionType == 2
                    || missionType == 17 || missionType == 22 || missionType == 10 || missionType == 23)) {
                long total;
                int secs = (int) ((total = timeLeft % 1000L > 0L ? 1000L + timeLeft : timeLeft) % 60000L / 1000L);
                int mins = (int) (total / 60000L);
                int icon = 1;
                if (missionType == 22) {
                    icon = 0;
                }
                sprites[42].draw(graphics, icon, 139, 12, 0);
                sprites[44].setFrame(0);
                if (mins == 0 && secs < 10 && tickCount % 8 < 4) {
                    sprites[44].setFrame(1);
                }
                sprites[44].draw(graphics, 0, 143, 27, 0);
                int x1 = 143 + panelFrame[0];
                int y1 = 27 + panelFrame[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + panelFrame[2];
                int y2 = 27 + panelFrame[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + panelFrame[4];
                int y3 = 27 + panelFrame[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + panelFrame[6];
                int y4 = 27 + panelFrame[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
                fontSprites[0].setFrame(0);
            }
            if ((missionType == 7 || missionType == 16) && pursuitStartTime > 0L) {
                long elapsed = Clock.elapsedA - pursuitStartTime;
                if (missionType == 7) {
                    elapsed = Clock.elapsedB - pursuitStartTime;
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
                int x1 = 143 + panelFrame[0];
                int y1 = 27 + panelFrame[1];
                sprites[44].draw(graphics, 1 + mins / 10, x1, y1, 0);
                int x2 = 143 + panelFrame[2];
                int y2 = 27 + panelFrame[3];
                sprites[44].draw(graphics, 1 + mins % 10, x2, y2, 0);
                int x3 = 143 + panelFrame[4];
                int y3 = 27 + panelFrame[5];
                sprites[44].draw(graphics, 1 + secs / 10, x3, y3, 0);
                int x4 = 143 + panelFrame[6];
                int y4 = 27 + panelFrame[7];
                sprites[44].draw(graphics, 1 + secs % 10, x4, y4, 0);
                fontSprites[0].setFrame(0);
            }
            setClip(0, 0, 320, 240);
            if (missionType != 9 && missionType != 18 && hasBoost[stageIndex] && boostLevel > 0 || missionType == 17) {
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
            if (!raceOver) {
                drawMinimap(true);
            }
            if (!raceOver) {
                if ((!raceOver && (headingOffRoute || player.track == targetRoad && (missionType != 3 || player.checkpointIndex < checkpointRoads[stageIndex].length)
                        && (!player.reversed
                                && targetColumn > player.column
                                || player.reversed && targetColumn < player.column)) ? 1 : 0) != 0) {
                    if (tickCount % 10 < 5) {
                        Actor.icons.draw(graphics, 4, 160, 95 + 2 * (tickCount % 2), 0);
                        if (screenState == 83) {
                            SoundPlayer.play(21, 0, 1);
                        }
                    }
                } else {
                    setClip(0, 0, 320, 240);
                    if ((missionType != 23 || penaltyTimer <= 0) && player.segment >= tileHeights[player.track] + 10 - 8 && screenState == 83 && targetRoad >= 0
                            && (stateFlags & 0x800) != 0) {
                        int rowH;
                        int topY;
                        int bottomY = (topY = ((rowH = tileHeights[player.track] + 10 - player.segment) << 11) + 2048 - player.segmentPos) - 8192;
                        int shade = (255 - Math.abs(cameraAngle2) << 12) / 255;
                        int scaled = fixedMul(player.speed / 2, shade);
                        int h41 = fromFixed(scaled / (10 << 12 >> 11) * cosOf(-player.heading));
                        if (h41 < bottomY) {
                            Actor.icons.setFrame(0);
                        } else if (h41 <= topY) {
                            Actor.icons.setFrame(2);
                        } else {
                            Actor.icons.setFrame(1);
                        }
                        if (missionType == 1) {
                            Actor.icons.setFrame(0);
                        }
                        if ((turnHintMask & 1) != 0) {
                            Actor.icons.draw(graphics, 2, 120 - 2 * (tickCount % 2), 65, 0);
                        }
                        if ((turnHintMask & 4) != 0) {
                            Actor.icons.draw(graphics, 3, 200 + 2 * (tickCount % 2), 65, 0);
                        }
                        if ((turnHintMask & 2) != 0) {
                            Actor.icons.setFrame(0);
                            Actor.icons.draw(graphics, 1, 160, 95 + 2 * (tickCount % 2) - 30, 0);
                        }
                        Actor.icons.setFrame(0);
                    }
                }
            }
        }
        if (screenState == 83 && missionType == 6) {
            int units = speedRaw * 10 >> 11;
            setClip(0, 0, 320, 240);
            sprites[41].draw(graphics, 32, 75, 38, 0);
            fontSprites[0].setFrame(1);
            drawFontString(new StringBuffer().append(convertScale(units)).append("/").append(convertScale(missionTargets[stageIndex])).append(getString(englishMode ? 57 : 44)).toString(),
                    0, 160, 56, 40);
        }
        if (screenState == 83 && missionType != 6 && completed[stageIndex] != 1 && ammo != 0) {
            int scaledSpeed = convertScale(speedRaw * 10 >> 11);
            setClip(0, 0, 320, 240);
            fontSprites[0].setFrame(1);
            drawFontString(new StringBuffer().append(scaledSpeed).append(" ").append(getString(englishMode ? 57 : 44)).toString(), 0, 160, 90, 33);
        }
        if (targetRoad != 255 && screenState == 83 && missionType != 11 && missionType != 8 && missionType != 16 && missionType != 7 && missionType != 4 && missionType != 6
                && missionType != 20 && missionType != 1) {
            int score = distanceToTarget(player);
            if (minimapDrawn) {
                sprites[42].draw(graphics, 2, 68, 100, 0);
                maxTargetDistance = Math.max(maxTargetDistance, score);
                int targetY = 68 - score * 59 / maxTargetDistance;
                if (gaugeY < 0) {
                    gaugeY = targetY;
                } else if (gaugeY < targetY) {
                    gaugeY++;
                } else if (gaugeY > targetY) {
                    gaugeY--;
                }
                sprites[42].draw(graphics, 36, gaugeY, 100, 0);
                minimapDrawn = false;
            }
        }
        if (pauseLabelShown && speedPanelShown && !raceOver && screenState == 83) {
            drawFooter();
            if (Settings.showPauseLabel) {
                int frame;
                if ((frame = fontSprites[0].currentPalette()) != 0) {
                    fontSprites[0].setFrame(0);
                }
                drawLocalizedText(10, 0, 316, 238, 40);
                if (frame != 0) {
                    fontSprites[0].setFrame(frame);
                }
            }
        }
        if (screenState == 83 && !raceOver && missionType != 1) {
            int flag = actionKinds[actionIndex] == 1 ? 1 : 0;
            int hasBest;
            if ((hasBest = stageTimeLimits[stageIndex] != 0 && stageTimeLimits[stageIndex] != 65535 ? 1 : 0) != 0) {
                showHintOnceWhen(0, timeLeft < 20000L);
            }
            switch (missionType) {
                case 6:
                    showHintOnce(1);
                    break;
                case 21:
                    {
                        short threshold = animations[2][stageIndex];
                        holdHintWhile(1, Math.abs(convertUnits(player.speed)) < threshold);
                        break;
                    }
                case 22:
                    {
                        holdHintWhile(1, Math.abs(convertUnits(player.speed)) < targetTimes[stageIndex]);
                        break;
                    }
                default:
                    break;
            }
            if (missionType == 16) {
                holdHintWhile(2, distance > 70);
            }
            switch (missionType) {
                case 10:
                case 17:
                case 19:
                case 23:
                    if (missionType != 19) {
                        showHintOnce(3);
                    }
                    if (flag != 0 && missionType == 17 || !allKeysReleased) {
                        break;
                    }
                    showHintFor(keyTime, 3);
                    break;
                default:
                    break;
            }
            if (missionType == 9) {
                showHintOnce(4);
                if (allKeysReleased) {
                    showHintFor(keyTime, 4);
                }
            }
            if (missionType == 5) {
                showHintOnce(5);
            }
            if (missionType == 4) {
                showHintOnce(6);
            }
            if (missionType == 7) {
                if (distance <= 20 || distance > 70) {
                    SoundPlayer.play(21, 0, 1);
                }
                holdHintWhile(7, distance <= 20);
                holdHintWhile(8, distance > 70);
            }
            if (missionType == 20) {
                showHintOnce(9);
            }
            if (hasBest != 0) {
                switch (missionType) {
                    case 2:
                    case 17:
                    case 19:
                    case 23:
                        {
                            int scoreScaled = convertScale(distanceToTarget(player));
                            showHintOnceWhen(10, scoreScaled <= 500);
                            showHintOnceWhen(11, scoreScaled <= 200);
                            break;
                        }
                    default:
                        break;
                }
            }
            if (missionType == 23) {
                holdHintWhile(13, penaltyTimer > 0);
            }
            if (missionType == 3) {
                holdHintWhile(15, playerPlace > goalLimits[stageIndex]);
            }
            if (missionType == 19) {
                showHintOnce(14);
            }
        }
        allKeysReleased = false;
        if (screenState == 83 && !raceOver && missionType != 1) {
            if (missionType == 21) {
                fontSprites[0].setFrame(1);
                drawWrappedFontText(graphics, getString(372), 0, 160, 105, 280, 240, 17);
                return;
            }
            if (holdCount > 0) {
                holdCount -= frameDelta;
                if (animTick % 4 < 2) {
                    fontSprites[0].setFrame(1);
                    drawWrappedFontText(graphics, getString(hintId), 0, 160, 100, 280, 240, 3);
                }
            }
        }
    }


    static long elapsedMillis;
    private static int readPos;
    static int cameraXFlags;
    static int pointerX;
    static boolean toggled;
    private static int cameraOffsetZ;
    static boolean autoDrive;
    private static int clipBottom;
    private static int[] laneOffsetX;
    static int lastGain;
    static int labelElapsed;
    static int bonusX;
    static int bonusY;
    static int bonusYOffset;
    private static boolean cameraLocked;
    private static int listTop;
    private static int listBottom;
    private static int screenOffset;
    static final int frameRate = 4096;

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
        int low = player.checkpointDistances[stepIndex - 1];
        int high = player.checkpointDistances[stepIndex];
        if (stepIndex > 1) {
            low -= (low - player.checkpointDistances[stepIndex - 2]) / 2;
        }
        int delta;
        if ((delta = (player.distance - low) * (listBottomLocal - listTopLocal) / (high - low)) > listBottomLocal - listTopLocal) {
            delta = listBottomLocal - listTopLocal;
        }
        if (delta < 0) {
            delta = 0;
        }
        prevStage += delta;
        prevStage = prevLevel + fromFixed(Math.min(Math.max(scale * 5, 0), frameRate) * (prevStage - prevLevel));
        if (player.phase >= 3) {
            prevStage += (tickCount << 5) % 128;
            return;
        }
        int pos = player.distance;
        int span;
        if (player.checkpointIndex == 0) {
            span = 1 << 12;
        } else {
            span = (player.checkpointDistances[player.checkpointIndex] - (player.checkpointIndex == 1 ? player.checkpointDistances[player.checkpointIndex - 1]
                    : player.checkpointDistances[player.checkpointIndex - 1] - (player.checkpointDistances[player.checkpointIndex - 1] - player.checkpointDistances[player.checkpointIndex - 2]) / 2)) * 10 / 100;
        }
        if (pos >= high - span) {
            prevStage += (tickCount << 3) % 64;
        }
    }

    static void drawLabel() {
        if (screenState == 83) {
            labelY -= 2;
        }
        fontSprites[0].setMode(0);
        drawFontString(formatMoney(lastGain), 0, labelX, labelY, 20);
        if (screenState == 83) {
            labelElapsed += frameTime;
        }
    }

    static void drawBonus() {
        if (accelTable[stageIndex] > 0) {
            bonusY -= 2;
            fontSprites[0].setMode(0);
            try {
                drawFontString(new StringBuffer().append("+").append(accelTable[stageIndex]).append(" ").append(getString(56)).toString(), 0, bonusX, bonusY,
                        20);
            } catch (Exception ex) {}
            bonusYOffset += frameTime;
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
        activeIds = mapActionIds;
        activeIdCount = mapActionIds.length;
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
        cameraXFlags |= 0x1000;
        if (fast) {
            cameraXFlags |= 0x1000;
            // 0.8 in 20.12 fixed point
            fadeAlpha = (800 << 12) / 1000;
        }
    }

    private static int scrollNext() {
        int index = player.reversed ? tileHeights[player.track] - player.segment - 1 : player.segment;
        computeTarget(player.track, index);
        computeTarget(player.track, index + (player.reversed ? -2 : 2));
        return 75;
    }

    private static void drawPanel(int value) {
        graphics.setColor(0);
        fillRectOnScreen(0, 50, 320, 25);
        fillTranslucentRect(0, 75, 320, 110, 220, 2236962, false);
        if (value >= 0) {
            fontSprites[0].setMode(0);
            drawLocalizedText(value, 0, 10, 57, 20);
        }
    }

    public static void computeWidths(int index) {
        if ((tileFlags[index] & 1) == 1) {
            int sum = 0;
            for (int i = 0; i < tileHeights[index]; i++) {
                if (tileHeights2[tileOffsets[index] + i] != 0) {
                    sum += sinOf(tileHeights2[tileOffsets[index] + i]) >> 1;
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
            int flagIndex = tileTypes2[index][sub] & 0xf;
            if ((linkFlags[flagIndex] & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void drawTile(int index, boolean skipCheck) {
        int shadeA = 0;
        int shadeB = 0;
        if (viewMode < 0 && (columnSegment[index] == tileHeights[player.track] || columnSegment[index] == 0)) {
            cameraOffsetZ = -columnY[index];
        }
        if (columnScreenWidth[index] != 0 && columnScreenWidth[index + 1] != 0) {
            if (!skipCheck && isBlocked(player.track, columnSegment[index])) {
                return;
            }
            int x0 = columnScreenX[index];
            int y0 = columnScreenY[index];
            int w0 = columnScreenWidth[index];
            int x1 = columnScreenX[index + 1];
            int y1 = columnScreenY[index + 1];
            int w1 = columnScreenWidth[index + 1];
            if (!skipCheck) {
                shadeA = tileShades[tileOffsets[player.track] + columnSegment[index]] >> 2 & 3;
                shadeB = tileShades[tileOffsets[player.track] + columnSegment[index]] >> 4 & 3;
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
            if (viewMode < 0) {
                if (y0 >= y1) {
                    int maxY = Math.max(y1, 0);
                    if (skipCheck) {
                        drawSprite(index);
                        return;
                    }
                    int colorIdx = (!player.reversed && columnSegment[index] >= 0 ? columnSegment[index] % 2 : (columnSegment[index] + 1) % 2) == 0 ? roadColorEven : roadColorOdd;
                    graphics.setColor(colorIdx);
                    fillTriangleOnScreen(xa, y0, xb, maxY, xa + wa, y0);
                    fillTriangleOnScreen(xb + wb, maxY, xb, maxY, xa + wa, y0);
                    return;
                }
                if (!skipCheck) {
                    int colorPick = (player.reversed ? (index + 1) % 2 : index % 2) == 0 ? roadColorEven : roadColorOdd;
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
        clipBottom = columnScreenY[index];
        columnTop[index] = 240;
        int slot = columnSegment[index];
        if (columnSegment[index] >= 0 && columnSegment[index] < tileHeights[player.track]) {
            drawRow(slot, true, true, false);
            return;
        }
        if ((pointerX > 256 && pointerX < 1280 || pointerX < -768 && pointerX > -1792) && viewMode < 0 || cameraLocked && viewMode >= 0 && !hasTarget) {
            if (columnSegment[index] >= tileHeights[player.track]) {
                slot = tileHeights[player.track] + (20 - (slot - tileHeights[player.track]));
            } else if (columnSegment[index] < 0) {
                slot = -20 - slot - 1;
            }
        }
        drawRow(slot, true, autoDrive, false);
    }



	private static String app_title;
	private static int[] workBuffer;
	private static int[] indexBuffer;
	static boolean run;
	static int curve;
	private static int scrollAngle;
	static int slope;
	private static int nc;
	private static int lastSegment;
	private static int camX;
	private static int rh;
	static int shakeOffsetX;
	static int slopeBase;
	private static int horizonScreenY;
	private static int farScrollX;
	private static int farLayerY;
	private static int farLayerTop;
	private static int nearScrollX;
	private static int scrollStep;
	private static int nearLayerY;
	private static int nearLayerTop;
	private static int drawCount;
	static int playerSegment;
	/**
	 * Specifies the number of traffic cars on the track for each stage. Bigger number, more cars.
	 */
	private static int cheatMode;
	private static final int angleRange = 2048;

	private static void updateRace(int frameStep) {
		tickCount++;
		if (missionType == 4 && carType >= animations[0][stageIndex] && !raceOver) {
			playerPlace = 1;
			finishPosition = 1;
			raceOver = true;
		}
		if ((missionType == 5 || missionType == 6) && bulletCountA >= missionTargets[stageIndex] && !raceOver) {
			playerPlace = 1;
			endOnWin = 1 >= 4;
			finishPosition = playerPlace;
			raceOver = true;
		}
		
		player.handleInput(frameStep);

		player.move(frameStep);
		gaugeValue = player.speed; // the HUD's gauge (drawGauge: 0 .. gaugeMax, the boost speed) and its trailing needle

		for(int i = 0; i < 3; i++)
		{

			if (cheatMode >= 0) {
				int i1 = (player.direction + 3) % 4;
				int i2 = (player.direction + 1) % 4;
				int i3 = player.direction;
				int i4 = (player.direction + 2) % 4;
				int i5 = 255;
				int i6 = 255;
				int i7 = 255;
				int i8 = 255;
				if (cheatMode > 0) {
					if (!hasAltEdge(playerSegment, i1)) {
						i5 = edgeTypes[playerSegment][i1];
					}
					if (!hasAltEdge(playerSegment, i2)) {
						i6 = edgeTypes[playerSegment][i2];
					}
					if (!hasAltEdge(playerSegment, i3)) {
						i7 = edgeTypes[playerSegment][i3];
					}
					if (!hasAltEdge(playerSegment, i4)) {
						i8 = edgeTypes[playerSegment][i4];
					}
					trafficCounts[stageIndex] = 8;
					if (trafficCounts[i] > 3) {
						trafficCounts[i] = 3;
					}
					for (int i9 = 0; i9 < trafficCounts[stageIndex]; i9++) {
						trafficCars[i9].active = true;
					}
				}
				if(cheatMode != 0) {
					if (cheatMode == 1) {
						int i10 = laneWidth + (laneWidth >> 1);
						if (i5 != 255) {
							trafficCars[0].track = i5;
							trafficCars[1].track = i5;
							trafficCars[0].direction = i1;
							trafficCars[1].direction = i1;
							if (i1 != 0 && i1 != 3) {
								trafficCars[0].segment = -9;
								trafficCars[0].lateral = i10;
								trafficCars[0].segmentPos = 1024;
								trafficCars[1].segment = -9;
								trafficCars[1].lateral = -i10;
								trafficCars[1].segmentPos = 1024;
							} else {
								trafficCars[0].segment = tileHeights[i5] + 10 - 2;
								trafficCars[0].lateral = i10;
								trafficCars[0].segmentPos = 1024;
								trafficCars[1].segment = tileHeights[i5] + 10 - 2;
								trafficCars[1].lateral = -i10;
								trafficCars[1].segmentPos = 1024;
							}
							trafficCars[0].place(trafficCars[0].track, trafficCars[0].segment, trafficCars[0].segmentPos, 0, trafficCars[0].direction);
							trafficCars[1].place(trafficCars[1].track, trafficCars[1].segment, trafficCars[1].segmentPos, 3, trafficCars[1].direction);
						} else {
							trafficCars[0].active = false;
							trafficCars[1].active = false;
						}
						if (i6 != 255) {
							trafficCars[2].track = i6;
							trafficCars[3].track = i6;
							trafficCars[2].direction = i2;
							trafficCars[3].direction = i2;
							if (i2 != 0 && i2 != 3) {
								trafficCars[2].segment = -9;
								trafficCars[2].lateral = i10;
								trafficCars[2].segmentPos = 1024;
								trafficCars[3].segment = -9;
								trafficCars[3].lateral = -i10;
								trafficCars[3].segmentPos = 1024;
							} else {
								trafficCars[2].segment = tileHeights[i6] + 10 - 2;
								trafficCars[2].lateral = i10;
								trafficCars[2].segmentPos = 1024;
								trafficCars[3].segment = tileHeights[i6] + 10 - 2;
								trafficCars[3].lateral = -i10;
								trafficCars[3].segmentPos = 1024;
							}
							trafficCars[2].place(trafficCars[2].track, trafficCars[2].segment, trafficCars[2].segmentPos, 0, trafficCars[2].direction);
							trafficCars[3].place(trafficCars[3].track, trafficCars[3].segment, trafficCars[3].segmentPos, 3, trafficCars[3].direction);
						} else {
							trafficCars[2].active = false;
							trafficCars[3].active = false;
						}
						if (i7 != 255) {
							trafficCars[4].track = i7;
							trafficCars[5].track = i7;
							trafficCars[4].direction = i3;
							trafficCars[5].direction = i3;
							if (i3 != 0 && i3 != 3) {
								trafficCars[4].segment = -9;
								trafficCars[4].lateral = i10;
								trafficCars[4].segmentPos = 1024;
								trafficCars[5].segment = -9;
								trafficCars[5].lateral = -i10;
								trafficCars[5].segmentPos = 1024;
							} else {
								trafficCars[4].segment = tileHeights[i7] + 10 - 2;
								trafficCars[4].lateral = i10;
								trafficCars[4].segmentPos = 1024;
								trafficCars[5].segment = tileHeights[i7] + 10 - 2;
								trafficCars[5].lateral = -i10;
								trafficCars[5].segmentPos = 1024;
							}
							trafficCars[4].place(trafficCars[4].track, trafficCars[4].segment, trafficCars[4].segmentPos, 0, trafficCars[4].direction);
							trafficCars[5].place(trafficCars[5].track, trafficCars[5].segment, trafficCars[5].segmentPos, 3, trafficCars[5].direction);
						} else {
							trafficCars[4].active = false;
							trafficCars[5].active = false;
						}
						if (i8 != 255) {
							trafficCars[6].track = i8;
							trafficCars[7].track = i8;
							trafficCars[6].direction = i4;
							trafficCars[7].direction = i4;
							if (i4 != 0 && i4 != 3) {
								trafficCars[6].segment = -9;
								trafficCars[6].lateral = i10;
								trafficCars[6].segmentPos = 1024;
								trafficCars[7].segment = -9;
								trafficCars[7].lateral = -i10;
								trafficCars[7].segmentPos = 1024;
							} else {
								trafficCars[6].segment = tileHeights[i8] + 10 - 2;
								trafficCars[6].lateral = i10;
								trafficCars[6].segmentPos = 1024;
								trafficCars[7].segment = tileHeights[i8] + 10 - 2;
								trafficCars[7].lateral = -i10;
								trafficCars[7].segmentPos = 1024;
							}
							trafficCars[6].place(trafficCars[6].track, trafficCars[6].segment, trafficCars[6].segmentPos, 0, trafficCars[6].direction);
							trafficCars[7].place(trafficCars[7].track, trafficCars[7].segment, trafficCars[7].segmentPos, 3, trafficCars[7].direction);
						} else {
							trafficCars[6].active = false;
							trafficCars[7].active = false;
						}
						cheatMode = 0;
					} else if (cheatMode == 2) {
						int i11 = laneWidth;
						for (int car = 0; car < trafficCounts[stageIndex]; car++) {
							if (car < trafficCounts[stageIndex] >> 1) {
								if (i5 != 255) {
									trafficCars[car].track = i5;
									trafficCars[car].direction = i1;
									if (i3 != 0 && i3 != 3) {
										trafficCars[car].segment = -11 + car / 2;
										trafficCars[car].lateral = (i3 == 0 ? 1 : -1) * i11;
										trafficCars[car].segmentPos = 1024 * (car % 2);
									} else {
										trafficCars[car].segment = tileHeights[i5] + 10 - 1 - car / 2;
										trafficCars[car].lateral = (i3 == 1 ? 1 : -1) * i11;
										trafficCars[car].segmentPos = 1024 * (car % 2);
									}
								} else {
									trafficCars[car].active = false;
								}
							} else if (i6 != 255) {
								trafficCars[car].track = i6;
								trafficCars[car].direction = i2;
								if (i4 != 0 && i4 != 3) {
									trafficCars[car].segment = -11 + car / 2;
									trafficCars[car].lateral = (i4 == 0 ? -1 : 1) * i11;
									trafficCars[car].segmentPos = -1024 * (car % 2);
								} else {
									trafficCars[car].segment = tileHeights[i6] + 10 - 1 - car / 2;
									trafficCars[car].lateral = (i4 == 1 ? -1 : 1) * i11;
									trafficCars[car].segmentPos = 1024 * (car % 2);
								}
							} else {
								trafficCars[car].active = false;
							}
							if (trafficCars[car].active) {
								trafficCars[car].place(trafficCars[car].track, trafficCars[car].segment, trafficCars[car].segmentPos, 2, trafficCars[car].direction);
							}
						}
						cheatMode = 0;
					}
				}
			} else {
				trafficCars[i].runStateTimer(frameStep);
				if (trafficCars[i].active) {
					trafficCars[i].updateSegment();
					trafficCars[i].move(frameStep);
					if ((0 == trafficCars[i].segment || 3 == viewMode) && trafficCars[i].laneChoicePending) {
						if (3 == viewMode) trafficCars[i].lateral = -trafficCars[i].lateral;

						int i12 = 0;
						int i13 = 0;
						if (trafficCars[i].node != player.node) {
							i12 = carSlot - bitCount;
							i13 = ~laneMask;
						} else {
							i12 = bitCount;
							i13 = laneMask;
						}
						int i14 = 0;
						i14 = randomRange(1, i12 + 1);
						int i15 = trafficCars[i].chooseLane(i13, i14, trafficCars[i].segment);
						trafficCars[i].nextLane = i15;
						trafficCars[i].laneChoicePending = false;
					} else if (!trafficCars[i].laneChoicePending && (trafficCars[i].segment == 1 || 3 != viewMode)) {
						trafficCars[i].laneChoicePending = true;
					}
				}
			}
		}
		for (int k = 0; k < opponentCount; k++)
		{
			if (opponentCars[k] != null) {
				opponentCars[k].updateSegment();
				opponentCars[k].move(frameStep);
				opponentCars[k].drive(frameStep);
				if ((0 == opponentCars[k].segment || 3 == viewMode) && opponentCars[k].laneChoicePending) {
					int i2 = 0;
					int i3 = 0;
					if (opponentCars[k].node != player.node) {
						i2 = carSlot - bitCount;
						i3 = ~laneMask;
					} else {
						i2 = bitCount;
						i3 = laneMask;
					}
					int i4 = 0;
					i4 = randomRange(1, i2 + 1);
					int i5 = opponentCars[k].chooseLane(i3, i4, opponentCars[k].segment);
					opponentCars[k].nextLane = i5;
					opponentCars[k].laneChoicePending = false;
				} else if (!opponentCars[k].laneChoicePending && (opponentCars[k].segment == 1 || 3 != viewMode)) {
					opponentCars[k].laneChoicePending = true;
				}
			}
		}
		if (!raceOver) {
			playerPlace = 1;
		}
		for(int k = 0; k < opponentCount; k++)
			if (opponentCars[k] != null && (missionType != 8 || opponentCars[k].active)) {
				opponentCars[k].updateAi();
			}
		if (!raceOver) {
			sortRacers();
		}
		if (bonusCar.active) {
			bonusCar.move(frameStep);
		}

		bonusCar.animate(frameStep);

		if (!bonusCar.passive && bonusCar.active) {
			bonusCar.collide(player, false);
		}

		if (missionType != 17) {
			Actor.processEffects();
		}
		if (missionType == 9 || missionType == 18) {
			if (tickCount % 5 == 0) {
				addEnergy(1);
			}
		} else if (missionType != 17) {
			Actor.processEffects();
		}

		bonusCar.updateSegment();
		player.updateSegment();
		if (!player.passive) {
			for(int k = 0; k < opponentCount; k++)
				if (opponentCars[k] != null && opponentCars[k].active) {
					if (opponentCars[k].collide(player, false)) {
						opponentCars[k].state = Config.bumpedState;
						vibrate(200);
					}
					for(int l = k + 1; l < opponentCount; l++)
						if (opponentCars[l] != null && opponentCars[l].active) {
							opponentCars[l].collide(opponentCars[k], false);
						}
				}
			if (cheatMode < 0) {
				for(int k = 0; k < trafficCounts[stageIndex]; k++) {
					if (trafficCars[k] != null && trafficCars[k].active && viewMode < 0 && trafficCars[k].collide(player, false)) {
						trafficCars[k].state = Config.bumpedState;
						vibrate(200);
					}
				}
			}
			if (bonusCar.active) {
				bonusCar.collide(player, false);
			}
		}

		Actor.updateVisibility();
		Actor.finishFrame();
		updateBackdrop();
		if (shakeTimeLeft > 0) {
			int j = (shakeTimeLeft * shakeStrength << 12) / shakeDuration;
			int i = fromFixed(shakeAmplitudeX * j) * shakeSign;
			int i2 = fromFixed(shakeAmplitudeY * j) * shakeSign;
			shakeOffsetX = i << 3;
			shakeOffsetY = i2 << 3;
			shakeSign = -shakeSign;
			if ((shakeTimeLeft -= frameStep) <= 0) {
				shakeOffsetX = 0;

				shakeOffsetY = 0;
			}
		}
		updateParticles(frameStep);
		if (fadeAlpha > 0) {
			fadeAlpha -= frameStep;
		}
	}

	private static void updateBackdrop()
	{
		horizonScreenY = 128 - (letterboxHeight + 1);
		lastSegment = player.segment;
		camX = player.segmentPos - (640 + cameraOffset);
		if (lastSegment >= 0 && lastSegment < tileHeights[player.track]) {
			if (camX < 0) {
				camX += 2048;
				lastSegment--;
				if (viewMode < 0) {
					nc = (-curveDeltas[tileOffsets[player.track] + player.segment] >> 11) - curve;
					rh = player.lateral - fromFixed(sinOf(nc) << 11) - fromFixed(sinOf(nc + curveDeltas[tileOffsets[player.track] + player.segment]) * player.segmentPos);
				} else {
					nc = 0 - curve;
					rh = player.lateral - fromFixed(sinOf(nc) << 11) - fromFixed(sinOf(nc) * player.segmentPos);
				}
			} else if (viewMode < 0) {
				nc = (curveDeltas[tileOffsets[player.track] + player.segment] << 11 >> 11) - curve;
				rh = player.lateral - fromFixed(sinOf(nc) * player.segmentPos);
			} else {
				nc = 0 - curve;
				rh = player.lateral - fromFixed(sinOf(nc) * player.segmentPos);
			}
			rh += shakeOffsetX;
			int angle = scrollAngle;
			farScrollX = (0 + (320 * ((angle << 7) / divX & angleRange - 1) >> 11)) % 320;
			nearScrollX = (scrollStep * ((angle << 7) / divY & angleRange - 1) >> 11) % scrollStep;
			slope = fromFixed(sinOf(slopeBase + (tileHeights2[tileOffsets[player.track] + player.segment] * player.segmentPos >> 11)) << 11);
			farLayerTop = fromFixed(farLayerY * ScreenMetrics.scale) - letterboxHeight;
			nearLayerTop = fromFixed(nearLayerY * ScreenMetrics.scale) - letterboxHeight;
			return;
		}
		// Off the circuit's segment range: the road is treated as straight.
		if (camX < 0) {
			camX += 2048;
			lastSegment--;
			nc = 0 - curve;
			rh = player.lateral - fromFixed(sinOf(nc) << 11) - fromFixed(sinOf(nc) * player.segmentPos);
		} else {
			nc = 0 - curve;
			rh = player.lateral - fromFixed(sinOf(nc) * player.segmentPos);
		}
		int angle = scrollAngle;
		farScrollX = (0 + (320 * ((angle << 7) / divX & angleRange - 1) >> 11)) % 320;
		nearScrollX = (scrollStep * ((angle << 7) / divY & angleRange - 1) >> 11) % scrollStep;
		slope = fromFixed(sinOf(slopeBase) << 11);
		farLayerTop = fromFixed(farLayerY * ScreenMetrics.scale) - letterboxHeight;
		nearLayerTop = fromFixed(nearLayerY * ScreenMetrics.scale) - letterboxHeight;
	}

	private static void sortRacers() {
		if (racers == null || racers.length < 2) return;

		if (raceOver) return;
		if (plannedRoute == null || plannedRoute.length <= 0) return;

		int i1 = checkpointRoads[stageIndex].length;
		if (player.checkpointIndex >= i1) return;
		for(int i2 = 0; i2 < racers.length; i2++) {
			for(int k = 0; k < racers.length - i2 - 1; k++) {
				if ((!racers[k].active || racers[k + 1].active && racers[k].rankKey > racers[k + 1].rankKey || racers[k + 1].active && racers[k].rankKey == racers[k + 1].rankKey && racers[k].segmentPos < racers[k + 1].segmentPos)
						&& racers[k].checkpointIndex < i1) {
					Actor actor = racers[k];
					racers[k] = racers[k + 1];
					racers[k + 1] = actor;
				}
			}

			racers[i2].rank = i2 + 1;
			if (racers[i2] == player) {
				playerPlace = racers[i2].rank;
			}
		}
	}

	static void resetDrawQueue() {
		drawCount = 0;
		for (int i1 = 0; i1 < depthTable.length; i1++) {
			depthTable[i1] = -1;
		}
	}

	// Stores one draw command of 11 values; commands beyond 4096 are dropped.
	private static void queueDraw(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11) {
		if (drawCount >= 4096) {
			return;
		}
		drawQueue[drawCount * 11] = i1;
		drawQueue[drawCount * 11 + 1] = i2;
		drawQueue[drawCount * 11 + 2] = i3;
		drawQueue[drawCount * 11 + 3] = i4;
		drawQueue[drawCount * 11 + 4] = i5;
		drawQueue[drawCount * 11 + 5] = i6;
		drawQueue[drawCount * 11 + 6] = i7;
		drawQueue[drawCount * 11 + 7] = i8;
		drawQueue[drawCount * 11 + 8] = i9;
		drawQueue[drawCount * 11 + 9] = i10;
		drawQueue[drawCount * 11 + 10] = i11;
		drawCount++;
	}

	private static void copyInts(int[] source, int[] target, int start, int unused, int count) {
		try {
			System.arraycopy(source, start, target, 0, count);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// Always copies 11 entries; the count argument is not used.
	private static void copyShorts(short[] source, short[] target, int start, int unused, int count) {
		try {
			System.arraycopy(source, start, target, 0, 11);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}



    
    



	static int projectionDistance;
	
    static int mirrorMode;
	
	
	
	
    private static int cameraOffsetX;
    private static int cameraOffsetY;
	
	
    private static int vertIdxX;
    private static int vertIdxY;
    private static int vertIdxZ;
	
    private static int currentColor;
    private static int fogFactor;
    
	
    private static int edgeAx;
    private static int edgeAy;
    private static int edgeBx;
    private static int edgeBy;
    private static int edgeCx;
    private static int edgeCy;
	
    private static int clipFactor;
	
    private static int screenX1;
    private static int screenX2;
    private static int screenX3;
    private static int screenY1;
    private static int screenY2;
    private static int screenY3;
	
	
	
    private static int lineX;
    private static int cosAngle;
    private static int cameraX2;
	
	

    static boolean mirrored2;

    private static int clipTop;
	


    private static void renderPolygon(int[] poly, boolean clip)
	{
		int x1 = poly[0];
		int x2 = poly[3];
		int x3 = poly[6];
		int z1 = poly[1];
		int z2 = poly[4];
		int z3 = poly[7];
		int y1 = poly[2];
		int y2 = poly[5];
		int y3 = poly[8];
		
		if((currentVerts[10] & 0x800) != 0) 
			clip = false;
		
		if(clip && 
				(z1 > 14336 && z2 > 14336 && z3 > 14336 ||
					   (z1 <= 256 && z2 <= 256 && z3 <= 256))) {
			
			return;
		} else if(clip) {
			// Clip against the near plane (z = 256)
			if((currentVerts[10] & 0x1000) != 0) {
                if (z1 < 256) z1 = 256;
                if (z3 < 256) z3 = z2 = 256;
                
			} else {
				if(z1 < 256 && z2 < 256) {
					
					edgeAx = x1 - x3; 	edgeAy = x2 - x3;	edgeBx = z1 - z3;	edgeBy = z2 - z3;
					edgeCx = y1 - y3;	edgeCy = y2 - y3;
					
					clipFactor = 256 - z3;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					x1 = x3 + fixedMul(edgeAx, scaleA);
					x2 = x3 + fixedMul(edgeAy, scaleB);
					y1 = y3 + fixedMul(edgeCx, scaleA);
					y2 = y3 + fixedMul(edgeCy, scaleB);
					z1 = 256;
					z2 = 256;
					
				} else if(z2 < 256 && z3 < 256) {
					
					edgeAx = x2 - x1; edgeAy = x3 - x1; edgeBx = z2 - z1; edgeBy = z3 - z1;
					edgeCx = y2 - y1; edgeCy = y3 - y1;
					
					clipFactor = 256 - z1;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					x2 = x1 + fixedMul(edgeAx, scaleA);
					x3 = x1 + fixedMul(edgeAy, scaleB);
					y2 = y1 + fixedMul(edgeCx, scaleA);
					y3 = y1 + fixedMul(edgeCy, scaleB);
					z2 = 256;
					z3 = 256;
					
				} else if(z1 < 256 && z3 < 256) {
					
					edgeAx = x1 - x2; edgeAy = x3 - x2; edgeBx = z1 - z2; edgeBy = z3 - z2;
					edgeCx = y1 - y2; edgeCy = y3 - y2;
					
					clipFactor = 256 - z2;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					x1 = x2 + fixedMul(edgeAx, scaleA);
					x3 = x2 + fixedMul(edgeAy, scaleB);
					y1 = y2 + fixedMul(edgeCx, scaleA);
					y3 = y2 + fixedMul(edgeCy, scaleB);
					z1 = 256;
					z3 = 256;
					
				} else if(z1 < 256) {
					
					edgeAx = x2 - x1; edgeAy = x3 - x1; edgeBx = z2 - z1; edgeBy = z3 - z1;
					edgeCx = y2 - y1; edgeCy = y3 - y1;
					
					clipFactor = 256 - z1;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					clipVerts[0] = x1 + fixedMul(edgeAx, scaleA);
					clipVerts[6] = x3;
					clipVerts[3] = x1 + fixedMul(edgeAy, scaleB);
					clipVerts[2] = y1 + fixedMul(edgeCx, scaleA);
					clipVerts[8] = y3;
					clipVerts[5] = y1 + fixedMul(edgeCy, scaleB);
					clipVerts[1] = 256;
					clipVerts[7] = z3;
					clipVerts[4] = 256;
					
					clipVerts[9] = poly[9];
					
					x1 = clipVerts[0]; z1 = clipVerts[1]; y1 = clipVerts[2];
					renderPolygon(clipVerts, false);
					
				} else if(z2 < 256) {
					
					edgeAx = x1 - x2; edgeAy = x3 - x2; edgeBx = z1 - z2; edgeBy = z3 - z2;
					edgeCx = y1 - y2; edgeCy = y3 - y2;
					
					clipFactor = 256 - z2;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					clipVerts[0] = x2 + fixedMul(edgeAx, scaleA);
					clipVerts[6] = x3;
					clipVerts[3] = x2 + fixedMul(edgeAy, scaleB);
					clipVerts[2] = y2 + fixedMul(edgeCx, scaleA);
					clipVerts[8] = y3;
					clipVerts[5] = y2 + fixedMul(edgeCy, scaleB);
					clipVerts[1] = 256;
					clipVerts[7] = z3;
					clipVerts[4] = 256;
					
					clipVerts[9] = poly[9];
					
					x2 = clipVerts[0]; z2 = clipVerts[1]; y2 = clipVerts[2];
					renderPolygon(clipVerts, false);
					
				} else if(z3 < 256) {
					
					edgeAx = x1 - x3; edgeAy = x2 - x3; edgeBx = z1 - z3; edgeBy = z2 - z3;
					edgeCx = y1 - y3; edgeCy = y2 - y3;
					
					clipFactor = 256 - z3;
					
					int scaleA = fixedDiv(clipFactor, edgeBx);
					int scaleB = fixedDiv(clipFactor, edgeBy);
					
					clipVerts[0] = x3 + fixedMul(edgeAx, scaleA);
					clipVerts[6] = x2;
					clipVerts[3] = x3 + fixedMul(edgeAy, scaleB);
					clipVerts[2] = y3 + fixedMul(edgeCx, scaleA);
					clipVerts[8] = y2;
					clipVerts[5] = y3 + fixedMul(edgeCy, scaleB);
					clipVerts[1] = 256;
					clipVerts[7] = z2;
					clipVerts[4] = 256;
					
					clipVerts[9] = poly[9];
					
					x3 = clipVerts[0]; z3 = clipVerts[1]; y3 = clipVerts[2];
					renderPolygon(clipVerts,false);
				}
			}
		}
		
		if((currentVerts[10] & 0x1000) != 0) {
			if((currentVerts[10] & 0x20000) != 0) {
				if((currentVerts[10] & 0x8000) != 0) {
					if((player.direction == 1 || player.direction == 3) ^ mirrored2) {
						return;
					}
				} else if((player.direction == 0 || player.direction == 2) ^ mirrored2) {
					return;
				}
			}

			if((currentVerts[10] & 0x10000) != 0) {
				if((currentVerts[10] & 0x8000) != 0) {
					if(((player.direction == 1 || player.direction == 3) ? 1 : 0) != (mirrored2 ? 0 : 1)) {
						return;
					}
				} else if(((player.direction == 0 || player.direction == 2) ? 1 : 0) != (mirrored2 ? 0 : 1)) {
					return;
				}
			}

			if(z1 < 256)
				return;
			
			if(z2 < 256)
				return;
			
			if(z3 < 256)
				return;
			
			int lowerY2 = horizonScreenY - (y3 * projectionDistance) / z2;
			int lowerY1 = horizonScreenY - ((y1 + y3 - y2) * projectionDistance) / z1;
			
			x1 = 160 + (x1 * projectionDistance) / z1;
			y1 = horizonScreenY - (y1 * projectionDistance) / z1;
			x2 = 160 + (x2 * projectionDistance) / z2;
			y2 = horizonScreenY - (y2 * projectionDistance) / z2;
			
			if((currentVerts[10] & 0x400) != 0 && x1 >= x2)
				return;
			
			boolean flipTexture = (currentVerts[10] & 0x4000) != 0;

			if(x1 > x2) {
				flipTexture = !flipTexture;
				int x_temp = x1;
				x1 = x2;
				x2 = x_temp;
				int y_temp = y1;
				y1 = y2;
				y2 = y_temp;
				y_temp = lowerY2;
				lowerY2 = lowerY1;
				lowerY1 = y_temp;
			}
			int textureId = currentVerts[9] & 0xFF;
			int textureFrame = (currentVerts[9] >> 16) & 0xFF;
			int paletteId = (currentVerts[9] >> 8) & 0x7F;
			textures[textureId].setPalette(paletteId);
			
			try {
                textures[textureId].drawPerspective(graphics, textureFrame, x1, x2, y1, y2, lowerY2, lowerY1, flipTexture ? 1 : 0);
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
			return;
		}
		
		if(z1 != vertexStates[1]) {
			
			if(z1 > fogNear) {
				fogFactor = ((z1 - fogNear) << 8) / (fogEnd - fogNear);
			} else {
				fogFactor = 0;
			}
		}
		
		currentColor = currentVerts[9];
		if(fogFactor != 0) {
			if((currentVerts[10] & 0x200) != 0 || (currentVerts[10] & 0x80) != 0) {
				currentColor = blendColor(fogColorNear, currentColor, fogFactor);
			} else {
				currentColor = blendColor(blendMode, currentColor, fogFactor);
			}
		}
		
		graphics.setColor(currentColor);
		
		boolean clipNarrowed = false;
		
		if(clipTop > 0) {
			if(y1 + horizonY < 0 ||
			   y2 + horizonY < 0 ||
			   y3 + horizonY < 0) {
				clipNarrowed = true;
				setClipRect(graphics, 0, 0, 320, clipTop);
			}
		}
		
		if(x1 != vertexStates[0] || z1 != vertexStates[1]) {
			screenX1 = 160 + (x1 * projectionDistance) / z1;
		}
		
		if(y1 != vertexStates[2] || z1 != vertexStates[1]) {
			screenY1 = horizonScreenY - (y1 * projectionDistance) / z1;
		}
		
		if(x2 != vertexStates[3] || z2 != vertexStates[4]) {
			screenX2 = 160 + (x2 * projectionDistance) / z2;
		}
		
		if(y2 != vertexStates[5] || z2 != vertexStates[4]) {
			screenY2 = horizonScreenY - (y2 * projectionDistance) / z2;
		}
		
		if((currentVerts[10] & 4) == 0) {
			if(x3 != vertexStates[6] || z3 != vertexStates[7]) {
				screenX3 = 160 + (x3 * projectionDistance) / z3;
			}
			
			if(y3 != vertexStates[8] || z3 != vertexStates[7]) {
				screenY3 = horizonScreenY - (y3 * projectionDistance) / z3;
			}
		}
		
		if((currentVerts[10] & 4) != 0) {
			drawLine(graphics, screenX1, screenY1, screenX2, screenY2);
		} else {
			
            setGraphics(graphics);

			int minX = screenX1 < screenX2 ? screenX1 : screenX2;
            if (minX > screenX3) minX = screenX3;
            int maxX = screenX1 > screenX2 ? screenX1 : screenX2;
            if (maxX < screenX3) maxX = screenX3;
            int minY = screenY1 < screenY2 ? screenY1 : screenY2;
            if (minY > screenY3) minY = screenY3;
            int maxY = screenY1 > screenY2 ? screenY1 : screenY2;
            if (maxY < screenY3) maxY = screenY3;
            
            if (maxX >= 0 && minX <= 320 && maxY >= 0 && minY <= 240)
                fillTriangleOnScreen(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
		}
		
		copyInts(poly, vertexStates, 0, 0, 10);
		
		if(clipNarrowed)
			resetViewport();
	}

    private static void drawRow(int index, boolean isAhead, boolean isZAxis, boolean mirror)
	{
		if(index < 0) {
			index = 20 + tileHeights[player.track] + index;
		}
		
		int orderedIndex = index;
		
		if(!isZAxis) {
			orderedIndex += 20;
		}
		
		int tileIndex = orderedIndex - tileHeights[player.track];
		int consumeIndex = isAhead ? (orderedIndex << 1) : ((orderedIndex << 1) + 1);
		
		if (consumeIndex < 0) return;
		if (consumeIndex >= (40 + tileHeights[player.track]) << 1) return;
        
        int startVert = depthTable[consumeIndex];
		int endVert = orderedIndex == (40 + tileHeights[player.track]) - 1 && !isAhead ? drawCount : depthTable[consumeIndex + 1];
		
		if(startVert == -1 || endVert == -1) {
			return;
		}
		
		if(endVert < startVert) {
			startVert ^= endVert;
			endVert = startVert ^ endVert;
			startVert ^= endVert;
		}
		
		for(int i = startVert; i < endVert; i++)
		{
			copyInts(drawQueue, currentVerts, i * 11, 0, 11);
			
			if((currentVerts[10] & 0x80000000) != 0) {
				int neighbourSide = 0;
				int neighbourIndex = 0;
				
				if(isZAxis) {
					
					if(tileIndex < 20-10) {
						neighbourIndex = tileIndex + tileHeights[edgeTypes[currentSide][3]] + 10;
						neighbourSide = edgeTypes[currentSide][3];
					} else {
						neighbourIndex = tileIndex - 10;
						neighbourSide = edgeTypes[currentSide][1];
					}
				} else {
					
					if(tileIndex < 30) {
						neighbourIndex = tileIndex + tileHeights[edgeTypes[currentSide][0]] - 10;
						neighbourSide = edgeTypes[currentSide][0];
					} else {
						neighbourIndex = tileIndex - 10 - 20;
						neighbourSide = edgeTypes[currentSide][2];
					}
				}
				
				if(neighbourSide == 0xFF || cellAttributes[neighbourSide][neighbourIndex] == 0 || cellAttributes[neighbourSide][neighbourIndex] == 2048) {
					continue;
				}
			}

			if((currentVerts[10] & 0x1c00) == 1024)
			{
                int[] tri = currentVerts;
                // Backface test
                normalScratch[0] = tri[6] - tri[0];
                normalScratch[1] = tri[7] - tri[1];
                normalScratch[2] = tri[8] - tri[2];
                normalScratch[3] = tri[6] - tri[3];
                normalScratch[4] = tri[7] - tri[4];
                normalScratch[5] = tri[8] - tri[5];
                // Cross product
                normalScratch[6] = normalScratch[1] * normalScratch[5] - normalScratch[2] * normalScratch[4];
                normalScratch[7] = normalScratch[2] * normalScratch[3] - normalScratch[0] * normalScratch[5];
                // Dot product
                long px = -(tri[0] - cameraX2);
                long py = -(tri[1] - cameraZ);
                if (normalScratch[6] * px + normalScratch[7] * py < 0)
                    continue;
            }
            
			vertexCount = 9;
			if((currentVerts[10] & 4) != 0) {
				vertexCount = 6;
			}
			
			for(int j = 0; j < vertexCount; j += 3)
			{
				vertIdxX = j;
				vertIdxY = j + 1;
				vertIdxZ = j + 2;
				
				if(currentVerts[vertIdxX] != lastVerts[vertIdxX] ||
				   currentVerts[vertIdxY] != lastVerts[vertIdxY] ||
				   currentVerts[vertIdxZ] != lastVerts[vertIdxZ]) {
					
					if(viewMode >= 0 && hasTarget) {
						rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * sinOf(cameraAngle2) + currentVerts[vertIdxX] * cosOf(cameraAngle2));
						rotatedVerts[vertIdxY] = fromFixed(currentVerts[vertIdxY] * cosOf(cameraAngle2) - currentVerts[vertIdxX] * sinOf(cameraAngle2));
					} else
					if(viewMode < 0 && player.segment < tileHeights[player.track]) {
						
						if(mirrorMode == 0) {
							rotatedVerts[vertIdxX] = -fromFixed(currentVerts[vertIdxX] * -cosAngle) + currentVerts[vertIdxY];
							rotatedVerts[vertIdxY] = -currentVerts[vertIdxX];
							
						} else
						if(mirrorMode == 1) {
							rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * lineX) + currentVerts[vertIdxX];
							rotatedVerts[vertIdxY] = currentVerts[vertIdxY];
							
						} else
						if(mirrorMode == 2) {
							rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxX] * cosAngle) - currentVerts[vertIdxY];
							rotatedVerts[vertIdxY] = currentVerts[vertIdxX];
							
						} else
						if(mirrorMode == 3) {
							rotatedVerts[vertIdxX] = -fromFixed(currentVerts[vertIdxY] * -lineX) - currentVerts[vertIdxX];
							rotatedVerts[vertIdxY] = -currentVerts[vertIdxY];
							
						}
					} else
					if(viewMode >= 0) {
						rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * sinOf(cameraAngle) + currentVerts[vertIdxX] * cosOf(cameraAngle));
						rotatedVerts[vertIdxY] = fromFixed(currentVerts[vertIdxY] * cosOf(cameraAngle) - currentVerts[vertIdxX] * sinOf(cameraAngle));
					} else {
						rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * lineX + currentVerts[vertIdxX] * cosAngle);
						rotatedVerts[vertIdxY] = fromFixed(currentVerts[vertIdxY] * cosAngle - currentVerts[vertIdxX] * lineX);
					}
					
					relativeVerts[vertIdxX] = rotatedVerts[vertIdxX] - cameraOffsetX;
					relativeVerts[vertIdxY] = rotatedVerts[vertIdxY] - cameraOffsetY;
					relativeVerts[vertIdxZ] = currentVerts[vertIdxZ] - cameraOffsetZ;
				}
			}
			
			copyInts(currentVerts, lastVerts, 0, 0, 9);
			if(vertexCount == 6) {
				relativeVerts[6] = relativeVerts[3];
				relativeVerts[7] = relativeVerts[4];
				relativeVerts[8] = relativeVerts[5];
			}
			
			copyInts(relativeVerts, screenVerts, 0, 0, 9);
			renderPolygon(screenVerts, true);
		}
		
		
		int mirrorRange = viewMode >= 0 ? 10 : 4;
		if(isZAxis) {
			if(!mirror && index == 10 + tileHeights[player.track] - (player.inFirstHalfOfSegment ? 1 : 0)) {
				for(int i = (10+tileHeights[player.track]) - mirrorRange; i < 10+tileHeights[player.track]; i++) {
					drawRow(i, isAhead, false, true);
				}
				
				for(int i = (10+tileHeights[player.track]+mirrorRange) - 1; i >= 10+tileHeights[player.track]; i--) {
					drawRow(i, isAhead, false, true);
				}
			}
		} else {
			if(!mirror && index == 10 + tileHeights[player.track] - (player.inFirstHalfOfSegment ? 1 : 0)) {
				for(int i = (10+tileHeights[player.track]) - mirrorRange; i < 10+tileHeights[player.track]; i++) {
					drawRow(i, isAhead, true, true);
				}
				
				for(int i = (10+tileHeights[player.track]+mirrorRange) - 1; i >= 10+tileHeights[player.track]; i--) {
					drawRow(i, isAhead, true, true);
				}
			}
		}
	}


    private static int[] workValues;
    private static int[] workOffsets;
    private static int[] workIndices;
    static int[][] tableData;
    static boolean activeFlag;
    private static int[] valueList;
    static int animTimer2;
    private static int NITRO_COLOR1;
    private static int NITRO_COLOR2;
    static int startOffset;
    static boolean drawDone;

    static void renderTile(int side, boolean colH) {
        int x1 = -halfRoadWidth;
        int x2 = halfRoadWidth;
        int inset0a = 0;
        int inset0b = 0;
        int inset1a = 0;
        int inset1b = 0;
        int inset2a = 0;
        int inset2b = 0;
        int inset3a = 0;
        int inset3b = 0;
        currentSide = side;
        player.node = side;
        baseY = cameraOffset * 10;
        turnHintMask = 0;
        drawDone = false;
        if (colH) {
            startOffset = 0;
            for (int j = 0; j < tileHeights[player.track]; j++) {
                startOffset += curveDeltas[tileOffsets[player.track] + j];
            }
        }
        // each pair of bits in the bar value narrows one end of an edge
        if (edgeTypes[side][3] != 255) {
            inset3a = (barValues[side] >> 14 & 3) * laneWidth;
            inset3b = (barValues[side] >> 12 & 3) * laneWidth;
        }
        if (edgeTypes[side][1] != 255) {
            inset1a = (barValues[side] >> 6 & 3) * laneWidth;
            inset1b = (barValues[side] >> 4 & 3) * laneWidth;
        }
        if (edgeTypes[side][0] != 255) {
            inset0a = (barValues[side] >> 2 & 3) * laneWidth;
            inset0b = (barValues[side] & 3) * laneWidth;
        }
        if (edgeTypes[side][2] != 255) {
            inset2a = (barValues[side] >> 10 & 3) * laneWidth;
            inset2b = (barValues[side] >> 8 & 3) * laneWidth;
        }

        int leftDirection = (player.direction + 3) % 4;
        int ahead = player.direction;
        int rightDirection = (player.direction + 1) % 4;
        boolean closedEdges[] = new boolean[4];
        for (int i = 0; i < 4; i++) {
            if (isEdgeClosed(side, i)) {
                closedEdges[i] = true;
            }
        }

        if (targetRoad == -1 && missionType != 7) {
            if (edgeTypes[side][leftDirection] != 255 && !closedEdges[leftDirection]) {
                turnHintMask |= 1;
            }
            if (edgeTypes[side][ahead] != 255 && !closedEdges[ahead]) {
                turnHintMask |= 2;
            }
            if (edgeTypes[side][rightDirection] != 255 && !closedEdges[rightDirection]) {
                turnHintMask |= 4;
            }
        } else {
            byte f;
            if (player.direction != 0 && player.direction != 3) {
                f = altTileMap[player.track];
            } else {
                f = dirsA[player.track];
            }
            int listLeft = edgeTypes[f][leftDirection];
            int listAhead = edgeTypes[f][ahead];
            int listRight = edgeTypes[f][rightDirection];
            turnHintMask = 0;
            if (missionType != 3 && missionType != 7) {
                if (listLeft != 255 && !closedEdges[leftDirection]) {
                    turnHintMask |= 1;
                }
                if (listAhead != 255 && !closedEdges[ahead]) {
                    turnHintMask |= 2;
                }
                if (listRight != 255 && !closedEdges[rightDirection]) {
                    turnHintMask |= 4;
                }
            } else {
                // only the edge leading to the next planned cell is offered
                int nextPlannedTrack = lookupPair(player.track, plannedRoute, plannedRouteLength);
                if (listLeft == nextPlannedTrack) {
                    turnHintMask |= 1;
                }
                if (listAhead == nextPlannedTrack) {
                    turnHintMask |= 2;
                }
                if (listRight == nextPlannedTrack) {
                    turnHintMask |= 4;
                }
            }

            planRoute();
        }
        if (colH) {
            animTimer2 = 0;
        }
        int yI = player.speed < 0 ? -(20 + tileHeights[player.track] << 11) : 0;
        int relDir = Actor.relativeDir(currentSide, player.track);
        int edgeDir = (relDir + 4) % 4;
        int edgeType = edgeTypes[side][edgeDir];
        if (player.reversed || edgeType > 128 && edgeType != 255) {
            yI = -yI;
        }
        int g2i = autoDrive ? yI : 0;
        int bX = autoDrive ? 0 : yI;

        for (int i = 0; i < 40; i++) {
            boolean duo = i < 20;
            depthTable[i + tileHeights[player.track] << 1] = drawCount;

            int color = (player.reversed ? (i + 1) % 2 : i % 2) == 0 ? NITRO_COLOR1 : NITRO_COLOR2;
            int mod = backdropTiles[currentSide][i] & 0xf;
            int mod2 = player.reversed ? i & 1 : i + 1 & 1;

            int leftEdgeColor = colorB[mod][mod2];
            int rightEdgeColor = colorD[mod][mod2];
            int leftEdgeWidth = leftOffsets[mod];
            int rightEdgeWidth = linkTo[mod];

            if (duo) {
                int insetL;
                int insetR;
                if (i < 8) {
                    insetL = inset3a;
                    insetR = inset3b;
                } else {
                    insetL = inset1a;
                    insetR = inset1b;
                }
                x1 = -halfRoadWidth + insetL;
                x2 = halfRoadWidth - insetR;
                int tile = i;
                int y = -baseY + tile * cameraOffset + g2i;
                int z2 = y + cameraOffset;
                if ((edgeTypes[currentSide][3] != 255 || tile >= 9) && (edgeTypes[currentSide][1] != 255 || tile <= 10)) {
                    queueDraw(x1 + bX, y, 0, x2 + bX, z2, 0, x1 + bX, z2, 0, color, 514);
                    queueDraw(x1 + bX, y, 0, x2 + bX, y, 0, x2 + bX, z2, 0, color, 513);

                    if (tile != 9 && tile != 10) {
                        queueDraw(x1 - leftEdgeWidth + bX, y, 0, x1 + bX, z2, 0, x1 - leftEdgeWidth + bX, z2, 0, leftEdgeColor, 514);
                        queueDraw(x1 - leftEdgeWidth + bX, y, 0, x1 + bX, y, 0, x1 + bX, z2, 0, leftEdgeColor, 514);
                        queueDraw(x2 + rightEdgeWidth + bX, y, 0, x2 + rightEdgeWidth + bX, z2, 0, x2 + bX, z2, 0, rightEdgeColor, 514);
                        queueDraw(x2 + rightEdgeWidth + bX, y, 0, x2 + bX, z2, 0, x2 + bX, y, 0, rightEdgeColor, 514);
                    } else {
                        if (edgeTypes[currentSide][0] == 255) {
                            int yE = y - (edgeTypes[currentSide][3] == 255 && tile == 9 ? leftEdgeWidth : 0);
                            int zE = z2 + (edgeTypes[currentSide][1] == 255 && tile == 10 ? leftEdgeWidth : 0);
                            queueDraw(x1 - leftEdgeWidth + bX, yE, 0, x1 + bX, zE, 0, x1 - leftEdgeWidth + bX, zE, 0, leftEdgeColor, 514);
                            queueDraw(x1 - leftEdgeWidth + bX, yE, 0, x1 + bX, yE, 0, x1 + bX, zE, 0, leftEdgeColor, 514);
                        }
                        if (edgeTypes[currentSide][2] == 255) {
                            int yE = y - (edgeTypes[currentSide][3] == 255 && tile == 9 ? rightEdgeWidth : 0);
                            int zE = z2 + (edgeTypes[currentSide][1] == 255 && tile == 10 ? rightEdgeWidth : 0);
                            queueDraw(x2 + rightEdgeWidth + bX, yE, 0, x2 + rightEdgeWidth + bX, zE, 0, x2 + bX, zE, 0, rightEdgeColor, 514);
                            queueDraw(x2 + rightEdgeWidth + bX, yE, 0, x2 + bX, zE, 0, x2 + bX, yE, 0, rightEdgeColor, 514);
                        }
                    }

                    for (int j = 0; j < decorations[currentSide][i].length; j++) {
                        drawSprite(false, decorations[currentSide][i][j], -1, tile, insetL, insetR, duo, 128, bX, -baseY + g2i, 0, 0, false, false);
                    }
                }
                if (tile == 10) {
                    int cId = missionType != 1 && isEdgeClosed(currentSide, 2) ? 1 : 0;
                    if (isEdgeClosed(currentSide, 1)) {
                        drawSprite(false, 0x3800 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, g2i, -baseY + bX, 0, 0,
                                false, false);
                    }
                    if (isEdgeClosed(currentSide, 3)) {
                        drawSprite(false, 0x3000 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, g2i, -baseY + bX, 0, 0,
                                false, false);
                    }
                }

                if (i < 10) {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][3]) != 255) {
                        int subi = i + tileHeights[neighbour] + 10;
                        if (cellAttributes[neighbour][subi] != 0 && cellAttributes[neighbour][subi] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][subi], -1, tile, insetL, insetR, duo, -2147483392, 0, -baseY + yI, 0, 0, false,
                                    false);
                        }
                    }
                } else {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][1]) != 255) {
                        int subi = i - 10;
                        if (cellAttributes[neighbour][subi] != 0 && cellAttributes[neighbour][subi] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][subi], -1, tile, insetL, insetR, duo, -2147483392, 0, -baseY + yI, 0, 0, false,
                                    false);
                        }
                    }
                }
                depthTable[(i + tileHeights[player.track] << 1) + 1] = drawCount;

            } else {
                int tile = i - 20;
                int insetL;
                int insetR;
                if (tile < 8) {
                    insetL = inset0a;
                    insetR = inset0b;
                } else {
                    insetL = inset2a;
                    insetR = inset2b;
                }
                int x3 = halfRoadWidth - insetL;
                int x4 = -halfRoadWidth + insetR;
                int segStart;
                int segEnd;
                // the two tiles next to the crossing stretch to meet the edges of the other road
                if (tile == 8) {
                    segStart = -baseY + tile * cameraOffset + bX;
                    segEnd = segStart + cameraOffset + (cameraOffset + x1);
                } else if (tile == 11) {
                    segStart = -baseY + tile * cameraOffset - (cameraOffset - x2) + bX;
                    segEnd = segStart + cameraOffset + (cameraOffset - x2);
                } else {
                    segStart = -baseY + tile * cameraOffset + bX;
                    segEnd = segStart + cameraOffset;
                }
                if ((edgeTypes[currentSide][0] != 255 || tile >= 9) && (edgeTypes[currentSide][2] != 255 || tile <= 10)) {
                    queueDraw(segStart, x3 + g2i, 0, segStart, x4 + g2i, 0, segEnd, x4 + g2i, 0, color, 514);
                    queueDraw(segStart, x3 + g2i, 0, segEnd, x4 + g2i, 0, segEnd, x3 + g2i, 0, color, 514);
                    if (tile != 9 && tile != 10) {
                        queueDraw(segStart, x3 + leftEdgeWidth + g2i, 0, segStart, x3 + g2i, 0, segEnd, x3 + g2i, 0, leftEdgeColor, 514);
                        queueDraw(segStart, x3 + leftEdgeWidth + g2i, 0, segEnd, x3 + g2i, 0, segEnd, x3 + leftEdgeWidth + g2i, 0, leftEdgeColor, 514);
                        queueDraw(segStart, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 + g2i, 0, segStart, x4 + g2i, 0, rightEdgeColor, 514);
                        queueDraw(segStart, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 + g2i, 0, rightEdgeColor, 514);
                    } else {
                        if (edgeTypes[currentSide][1] == 255) {
                            queueDraw(segStart, x3 + leftEdgeWidth + g2i, 0, segStart, x3 + g2i, 0, segEnd, x3 + g2i, 0, leftEdgeColor, 514);
                            queueDraw(segStart, x3 + leftEdgeWidth + g2i, 0, segEnd, x3 + g2i, 0, segEnd, x3 + leftEdgeWidth + g2i, 0, leftEdgeColor, 514);
                        }
                        if (edgeTypes[currentSide][3] == 255) {
                            queueDraw(segStart, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 + g2i, 0, segStart, x4 + g2i, 0, rightEdgeColor, 514);
                            queueDraw(segStart, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 - rightEdgeWidth + g2i, 0, segEnd, x4 + g2i, 0, rightEdgeColor, 514);
                        }
                    }

                    for (int j = 0; j < decorations[currentSide][i].length; j++) {
                        drawSprite(false, decorations[currentSide][i][j], -1, tile, insetL, insetR, duo, 128, g2i, -baseY + bX, 0, 0, false, false);
                    }
                }
                if (tile == 10) {
                    int cId = missionType != 1 && isEdgeClosed(currentSide, 1) ? 1 : 0;
                    if (isEdgeClosed(currentSide, 0)) {
                        drawSprite(false, 0x3800 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, 0, -baseY + yI, 0, 0,
                                false, false);
                    }
                    if (isEdgeClosed(currentSide, 2)) {
                        drawSprite(false, 0x3000 | (cId != 0 ? 12290 : 12289), -1, tile, insetL, insetR, !duo, 256, 0, -baseY + yI, 0, 0,
                                false, false);
                    }
                }
                if (i < 30) {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][0]) != 255) {
                        int item = i - 10 + tileHeights[neighbour];
                        if (cellAttributes[neighbour][item] != 0 && cellAttributes[neighbour][item] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][item], -1, tile, insetL, insetR, duo, -2147483392, g2i, -baseY + bX, 0, 0, false,
                                    false);
                        }
                    }
                } else {
                    int neighbour;
                    if ((neighbour = edgeTypes[currentSide][2]) != 255) {
                        int item = i - 10 - 20;
                        if (cellAttributes[neighbour][item] != 0 && cellAttributes[neighbour][item] != 2048) {
                            drawSprite(false, cellAttributes[neighbour][item], -1, tile, insetL, insetR, duo, -2147483392, g2i, -baseY + bX, 0, 0, false,
                                    false);
                        }
                    }
                }
                depthTable[(i + tileHeights[player.track] << 1) + 1] = drawCount;
            }
        }
    }

    static boolean isEdgeClosed(int tileId, int dir) {
        if (edgeTypes[tileId][dir] == 255) {
            return true;
        } else {
            int item = -1;
            for (int j = 0; j < seamCounts[stageIndex]; j += 3) {
                if (levelTiles[stageIndex][j] == tileId) {
                    item = j;
                }
            }
            if (item != -1 && (levelTiles[stageIndex][item + 1] == dir || levelTiles[stageIndex][item + 2] == dir)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasAltEdge(int tileId, int dir) {
        if (isEdgeClosed(tileId, dir)) {
            return true;
        } else {
            int item = -1;
            for (int j = 0; j < altSeamCounts[stageIndex]; j += 3) {
                if (textureData[stageIndex][j] == tileId) {
                    item = j;
                }
            }
            if (item != -1 && (textureData[stageIndex][item + 1] == dir || textureData[stageIndex][item + 2] == dir)) {
                return true;
            }
        }
        return false;
    }




    private static int[][] entryLists = screenLayouts;






















    private static int startColumn;
    private static int startTrack;







    private static boolean drawingObjects;


    private static void drawSprite(boolean isBackgroundLayer, int shapeWord, int idsCount, int laneForDepth, int insetLeft, int insetRight, boolean applyBg, int tag, int lateralOffset, int depthBase, int heightBase, int slopeAngle, boolean drawShadow, boolean elemVertical) {
        boolean reverseAlong = player.reversed && viewMode >= 0 && drawShadow;
        short[] part = new short[11];
        int cosA = sinOf(slopeAngle);

        int laneDepth  = depthBase + (laneForDepth << 11);
        int flags = 1;
        int elemIndex = 1;

        if (drawShadow && isBackgroundLayer && (tileFlags[player.track] & 1) == 1 && laneForDepth >= 0 && laneForDepth < tileHeights[player.track]) {
            heightBase -= laneOffsetX[laneForDepth];
        }
        int cell = 0;

        if (viewMode >= 0 && drawingObjects) {
            cell = player.reversed ? (10 + tileHeights[player.track] - 1 - laneForDepth) : (10 + laneForDepth);
            if (cellAttributes[player.track][cell] != 0 && cellAttributes[player.track][cell] != 2048) {
                flags += 16;
                elemIndex++;
            }

            if (missionType == 1) {
                for (int i = 0; i < activeIdCount; i++) {
                    byte ax = activeIds[i];
                    byte cb = actionStages[ax][0];
                    if ((actionKinds[ax] != 1 || currentSubMap == cursorData[currentRouteRow][1] && i == currentRouteStep && assetsReady && !gameFinished) && actionKinds[ax] != 4 && stageStartRoads[cb] == player.track && laneForDepth == (player.reversed ? tileHeights[player.track] - 1 - stageStartColumns[cb] : stageStartColumns[cb])) {
                        if (actionKinds[ax] == 3) {
                            flags |= 8;
                        } else {
                            flags |= 2;
                        }
                        elemIndex++;
                    }
                }
            } else {
                if (isStartAt(laneForDepth)) {
                    flags += 4;
                    elemIndex++;
                }

                if (isMarkerAt(laneForDepth)) {
                    flags += 2;
                    elemIndex++;
                }
            }
        }

        // each set bit in flags selects one more shape to draw at this lane
        for (int s = 0; s < elemIndex; s++) {

            int currentShape;

            if ((flags & 1) != 0) {
                currentShape = shapeWord;
                flags &= 0xFFFFFFFE;
            } else if ((flags & 4) != 0) {
                currentShape = 12303;
                flags &= 0xFFFFFFFB;
            } else if ((flags & 2) != 0) {
                if (player.checkpointIndex < checkpointColumns[stageIndex].length - 1) {
                    currentShape = 12291;
                } else {
                    currentShape = 12288;
                }

                flags &= 0xFFFFFFFD;
            } else if ((flags & 8) != 0) {
                currentShape = 12293;
                flags &= 0xFFFFFFF7;
            } else if ((flags & 16) != 0) {
                currentShape = cellAttributes[player.track][cell];
                flags &= 0xFFFFFFEF;

                int tmpSteps = cellParams[player.track][cell];
                heightBase += cellExtras[player.track][cell];
                if (player.reversed) {
                    tmpSteps = -tmpSteps;
                }

                lateralOffset += tmpSteps;
            } else {
                continue;
            }

            if (currentShape == 0) {
                continue;
            }

            if ((currentShape & 61440) != 12288 && (currentShape & 61440) != 8192) {
                continue;
            }

            boolean mirrorY = ((currentShape & 2048) != 0) ^ elemVertical;
            int shapeIndex = currentShape & 2047;
            int partColor = 0;

            if ((currentShape & 61440) == 8192 && shapeIndex == 0) {
                continue;
            }

            for (int i = 0; i < frameCounts[shapeIndex]; i++) {
                copyShorts(frameData[shapeIndex], part, i * 11, 0, 11);
                int t0 = tag | part[1];

                if (part[0] == 0) {
                    partColor = (part[2] << 16) + (part[3] << 8) + part[4];
                } else if (part[0] == 2) {
                    int u0 = reverseAlong ? 2048 - (part[3]) : (part[3]);
                    int u1 = reverseAlong ? 2048 - (part[6]) : (part[6]);
                    int u2 = reverseAlong ? 2048 - (part[9]) : (part[9]);
                    int tx0 = part[4] + heightBase + fromFixed(cosA * u0);
                    int tx1 = part[7] + heightBase + fromFixed(cosA * u1);
                    int tx2 = part[10] + heightBase + fromFixed(cosA * u2);
                    int s0, s1, s2;
                    if ((part[1] & 8192) != 0) {
                        s0 = s1 = s2 = 0;
                    } else {
                        s0 = s1 = s2 = applyBg ^ !mirrorY ? -halfRoadWidth + insetLeft : halfRoadWidth - insetRight;
                    }

                    int y0, y1, y2;
                    if (applyBg ^ !mirrorY) {
                        y0 = s0 + (-part[2] + lateralOffset);
                        y1 = s1 + (-part[5] + lateralOffset);
                        y2 = s2 + (-part[8] + lateralOffset);
                        if ((t0 & 4096) != 0) {
                            int tty = y0; y0 = y1; y1 = tty;
                            int ttx = tx0; tx0 = tx1; tx1 = ttx;
                            int ttw = u0; u0 = u1; u1 = ttw;
                            y2 = y1; u2 = u1;
                        }
                    } else {
                        y0 = s0 + (part[2] + lateralOffset);
                        y1 = s1 + (part[5] + lateralOffset);
                        y2 = s2 + (part[8] + lateralOffset);
                    }

                    int totalZ0 = laneDepth + u0;
                    int totalZ1 = laneDepth + u1;
                    int totalZ2 = laneDepth + u2;
                    if (applyBg) {
                        if (mirrorY) {
                            if ((t0 & 4096) != 0) {
                                queueDraw(y0, totalZ0, tx0, y1, totalZ1, tx1, y2, totalZ2, tx2, partColor, t0 | 1);
                            } else {
                                queueDraw(y2, totalZ2, tx2, y1, totalZ1, tx1, y0, totalZ0, tx0, partColor, t0 | 1);
                            }
                        } else {
                            queueDraw(y0, totalZ0, tx0, y1, totalZ1, tx1, y2, totalZ2, tx2, partColor, t0 | 1);
                        }
                    } else {
                        if (mirrorY && (t0 & 4096) == 0) {
                            queueDraw(totalZ2, y2, tx2, totalZ1, y1, tx1, totalZ0, y0, tx0, partColor, t0 | 1);
                        } else {
                            queueDraw(totalZ0, y0, tx0, totalZ1, y1, tx1, totalZ2, y2, tx2, partColor, t0 | 1);
                        }
                    }
                } else if (part[0] == 4) {
                    int rr = part[8] & 255; int gg = (part[8] >> 8) & 127; int bb = part[9];
                    int u = reverseAlong ? 2048 - (part[3]) : (part[3]);
                    int tx0 = part[4] + heightBase + fromFixed(cosA * u);
                    int tx1 = tx0;
                    int s0;
                    int y0, y1;
                    if ((part[1] & 8192) != 0) { s0 = 0; } else { s0 = applyBg ^ !mirrorY ? -halfRoadWidth + insetLeft : halfRoadWidth - insetRight; }
                    if (applyBg ^ !mirrorY) { y0 = s0 + (-part[2] + lateralOffset); y1 = s0 + (-part[5] + lateralOffset); }
                    else { y0 = s0 + (part[2] + lateralOffset); y1 = s0 + (part[5] + lateralOffset); }
                    int tx2 = tx1 - part[10];
                    int sz0 = laneDepth + u;
                    int sz1 = sz0;
                    int t0x = t0 | 4096;
                    if (applyBg) {
                        if (mirrorY) {
                            int mirroredFlags = t0x | 16384;
                            if ((shapeIndex | 12288) == 12295) { mirroredFlags &= ~16384; }
                            queueDraw(y1, sz0, tx1, y0, sz1, tx0, y0, sz1, tx2, rr | (gg << 8) | (bb << 16), mirroredFlags);
                        } else {
                            if ((shapeIndex | 12288) == 12295) { t0x &= ~16384; }
                            queueDraw(y0, sz1, tx0, y1, sz0, tx1, y1, sz0, tx2, rr | (gg << 8) | (bb << 16), t0x);
                        }
                    } else {
                        if (mirrorY) {
                            int mirroredFlags = t0x | 16384;
                            if ((shapeIndex | 12288) == 12295) { mirroredFlags &= ~16384; }
                            queueDraw(sz0, y1, tx1, sz1, y0, tx0, sz1, y0, tx2, rr | (gg << 8) | (bb << 16), mirroredFlags);
                        } else {
                            if ((shapeIndex | 12288) == 12295) { t0x &= ~16384; }
                            queueDraw(sz1, y0, tx0, sz0, y1, tx1, sz0, y1, tx2, rr | (gg << 8) | (bb << 16), t0x);
                        }
                    }
                }
            }
        }
    }

    static void drawScene() {
        int z = 0;
        int frontEdge = player.segment - 2;
        int backEdge = player.segment + 7;

        for (int i = frontEdge; i < player.segment; i++) {
            if (i >= 0 && i < tileHeights[player.track]) {
                z -= fromFixed(sinOf(tileHeights2[tileOffsets[player.track] + i]) << 11);
            }
        }

        int ci2 = mirrorMode != 1 && mirrorMode != 3 ? 0 : 1;

        for (int i = frontEdge; i < backEdge; i++) {
            boolean trackAbove = i < 0;
            boolean carSurface = i >= 0 && i < tileHeights[player.track];
            boolean trackBelow = i >= tileHeights[player.track];

            int lane = i;
            int mi;
            int pix;
            if (trackAbove) {
                mi = player.reversed ? -i - 1 : i + 20;
                pix = i + 20 + tileHeights[player.track];
                lane = 0;
            } else {
                mi = player.reversed ? 20 - (i - tileHeights[player.track]) - 1 : i - tileHeights[player.track];
                pix = i;
                if (trackBelow) {
                    lane = tileHeights[player.track] - 1;
                }
            }

            int laneBits = (int)tileShades[tileOffsets[player.track] + lane];
            int leftLaneCut = (laneBits >> 2) & 3;
            int rightLaneCut = (laneBits >> 4) & 3;
            int leftInset = leftLaneCut * ((halfRoadWidth << 1) / carSlot);
            int rightInset = rightLaneCut * ((halfRoadWidth << 1) / carSlot);
            int x = -halfRoadWidth + leftInset;
            int nx = halfRoadWidth - rightInset;

            if (ci2 == 0) {
                mi += 20;
            }

            int fill = (!player.reversed && i >= 0 ? i % 2 : (i + 1) % 2) == 0 ? roadColorEven : roadColorOdd;

            int type;
            if (carSurface) {
                type = tileTypes2[player.track][i] & 15;
            } else {
                type = backdropTiles[currentSide][mi] & 15;
            }

            int cc = !player.reversed && i >= 0 ? i + 1 & 1 : i & 1;

            int leftEdgeColor;
            if (player.reversed) leftEdgeColor = colorD[type][cc]; else leftEdgeColor = colorB[type][cc];
            int rightEdgeColor;
            if (player.reversed) rightEdgeColor = colorB[type][cc]; else rightEdgeColor = colorD[type][cc];
            int leftEdgeWidth;
            if (player.reversed) leftEdgeWidth = linkTo[type]; else leftEdgeWidth = leftOffsets[type];
            int rightEdgeWidth;
            if (player.reversed) rightEdgeWidth = leftOffsets[type]; else rightEdgeWidth = linkTo[type];

            int rowStart = -baseY - (tileHeights[player.track] << 11) + (i << 11);
            int rowEnd  = rowStart + cameraOffset;

            int z1 = 0;
            if (carSurface) {
                z1 = fromFixed(sinOf(tileHeights2[tileOffsets[player.track] + i]) << 11);
            }

            depthTable[pix << 1] = drawCount;
            queueDraw(x, rowStart, z, nx, rowEnd, z + z1, x, rowEnd, z + z1, fill, 514);
            queueDraw(x, rowStart, z, nx, rowStart, z, nx, rowEnd, z + z1, fill, 514);
            queueDraw(x - leftEdgeWidth, rowStart, z, x, rowEnd, z + z1, x - leftEdgeWidth, rowEnd, z + z1, leftEdgeColor, 514);
            queueDraw(x - leftEdgeWidth, rowStart, z, x, rowStart, z, x, rowEnd, z + z1, leftEdgeColor, 514);
            queueDraw(nx + rightEdgeWidth, rowStart, z, nx + rightEdgeWidth, rowEnd, z + z1, nx, rowEnd, z + z1, rightEdgeColor, 514);
            queueDraw(nx + rightEdgeWidth, rowStart, z, nx, rowEnd, z + z1, nx, rowStart, z, rightEdgeColor, 514);

            if (carSurface) {
                drawingObjects = true;
                for (int j = 0; j < tileMap[player.track][i].length; j++) {
                    drawSprite(false, tileMap[player.track][i][j], tileTypes2[player.track][i], i, leftInset, rightInset, true, 256, 0, -baseY - (tileHeights[player.track] << 11), z, tileHeights2[tileOffsets[player.track] + i], true, false);
                }
                drawingObjects = false;
                depthTable[(pix << 1) + 1] = drawCount;
                for (int j = 0; j < bgLayers[player.track][i].length; j++) {
                    drawSprite(true, bgLayers[player.track][i][j], tileTypes2[player.track][i], i, leftInset, rightInset, true, 256, 0, -baseY - (tileHeights[player.track] << 11), z, tileHeights2[tileOffsets[player.track] + i], true, false);
                }

                z += z1;
            } else {
                drawingObjects = true;
                for (int j = 0; j < decorations[currentSide][mi].length; j++) {
                    drawSprite(false, decorations[currentSide][mi][j], -1, i, leftInset, rightInset, true, 128, 0, -baseY - (tileHeights[player.track] << 11), z, 0, true, player.reversed);
                }
                drawingObjects = false;
                depthTable[(pix << 1) + 1] = drawCount;
            }
        }
    }

    private static boolean isStartAt(int laneForDepth) {
        if (missionType != 3 && missionType != 8 && missionType != 17 && (missionType != 2 || actionKinds[actionIndex] != 0) || startTrack != player.track) {
            return false;
        }

        if (laneForDepth != (player.reversed ? tileHeights[player.track] - 1 - startColumn : startColumn)) {
            return false;
        }

        return true;
    }

    private static boolean isMarkerAt(int laneForDepth) {
        if (missionType != 11 && missionType != 6) {
            if (targetRoad == player.track && laneForDepth == (player.reversed ? tileHeights[player.track] - 1 - targetColumn : targetColumn)) {
                return true;
            }
        }

        return false;
    }


    static boolean dirty2;

    private static void drawColumn(int columnIndex, boolean background) {
        int lane = columnSegment[columnIndex];
        int itemCount;
        int layerItemCount = itemCount = background ? bgLayers[player.track][lane].length : tileMap[player.track][lane].length;
        int drawFlags = 0;
        if (itemCount > 0) {
            drawFlags = 1;
        }
        int cellIndex = (player.reversed ? tileHeights[player.track] - 1 - lane : lane) + 10;

        if (!background) {
            if (cellAttributes[player.track][cellIndex] != 0 && cellAttributes[player.track][cellIndex] != 2048) {
                drawFlags |= 16;
                ++itemCount;
            }
            if (missionType == 1) {
                for (int j = 0; j < activeIdCount; ++j) {
                    byte id = activeIds[j];
                    byte linkIdx = actionStages[id][0];
                    if (actionKinds[id] == 1
                            && (currentSubMap != cursorData[currentRouteRow][1] || j != currentRouteStep || !assetsReady || gameFinished)
                            || actionKinds[id] == 4
                            || stageStartRoads[linkIdx] != player.track
                            || lane != (player.reversed ? tileHeights[player.track] - 1 - stageStartColumns[linkIdx] : stageStartColumns[linkIdx])) {
                    } else {
                        if (actionKinds[id] == 3) {
                            drawFlags |= 8;
                        } else {
                            drawFlags |= 2;
                        }
                        ++itemCount;
                    }
                }
            }
            if (isStartAt(lane)) {
                drawFlags |= 4;
                ++itemCount;
            }
            if (isMarkerAt(lane)) {
                drawFlags |= 2;
                ++itemCount;
            }
        }
        int nextLayerItem = 0;
        for (int i = 0; i < itemCount; ++i) {
            short attr = 0;
            short param = 0;
            short word;
            if ((drawFlags & 1) != 0) {
                if (background) {
                    word = bgLayers[player.track][lane][nextLayerItem++];
                } else {
                    word = tileMap[player.track][lane][nextLayerItem++];
                }
                if (nextLayerItem >= layerItemCount) {
                    drawFlags &= -2;
                }
            } else if ((drawFlags & 2) != 0) {
                int x1;
                if (player.checkpointIndex < checkpointColumns[stageIndex].length - 1) {
                    x1 = 12291;
                } else {
                    x1 = 12288;
                    if (missionType == 3 || missionType == 8 || (missionType == 2 && actionKinds[actionIndex] == 0)) {
                        x1 = 12303;
                    } else {
                        if (actionKinds[actionIndex] == 1) {
                            if (missionType != 4) {
                                x1 = 12288;
                            }
                        }
                    }
                }
                drawFlags &= -3;
                word = (short) x1;
            } else if ((drawFlags & 4) != 0) {
                word = 12303;
                drawFlags &= -5;
            } else if ((drawFlags & 8) != 0) {
                word = 12293;
                drawFlags &= -9;
            } else {
                if ((drawFlags & 16) == 0) {
                    continue;
                }
                word = cellAttributes[player.track][cellIndex];
                param = cellParams[player.track][cellIndex];
                attr = cellExtras[player.track][cellIndex];
                drawFlags &= -17;
            }
            if (word == 0) {
                continue;
            }
            if ((word & 0xF000) != 12288 && (word & 0xF000) != 8192) {
                continue;
            }
            boolean mirror = (word & 0x800) != 0;
            int shapeId = word & 2047;
            if ((word & 0xF000) == 8192 && shapeId == 0) {
                continue;
            }
            int noIndex = -1;
            boolean symmetric = (shapeId | 12288) == 12294 || (shapeId | 12288) == 12295
                    || (shapeId | 12288) == 12296 || (shapeId | 12288) == 12300;
            int shiftLeft = (tileShades[tileOffsets[player.track] + columnSegment[columnIndex]] >> 2 & 3)
                    * ((halfRoadWidth << 1) / carSlot);
            int shiftRight = (tileShades[tileOffsets[player.track] + columnSegment[columnIndex]] >> 4 & 3)
                    * ((halfRoadWidth << 1) / carSlot);
            int baseY0;
            int baseY1;
            if (background && (tileFlags[player.track] & 1) == 1) {
                baseY0 = columnY[columnIndex] - laneOffsetX[columnSegment[columnIndex]];
                baseY1 = columnY[columnIndex + 1] - laneOffsetX[columnSegment[columnIndex] + 1];
            } else {
                baseY0 = columnY[columnIndex];
                baseY1 = columnY[columnIndex + 1];
            }
            int baseYSpan = baseY1 - baseY0;
            int color = 0;
            for (int part = 0; part < frameCounts[shapeId]; ++part) {
                copyShorts(frameData[shapeId], scratchFrame, part * 11, 0, 11);
                int partType = scratchFrame[0];
                if (partType == 0) {
                    color = scratchFrame[4] + (scratchFrame[3] << 8) + (scratchFrame[2] << 16);
                } else if (partType == 2) {
                    if ((scratchFrame[1] & 1024) != 0
                            && (scratchFrame[1] & 4096) == 0) {
                        int ax = scratchFrame[2];
                        int ay = scratchFrame[4];
                        int bx = scratchFrame[5];
                        int by = scratchFrame[7];
                        int cx = scratchFrame[8];
                        int cy = scratchFrame[10];
                        // back-face culling by the winding of the triangle
                        boolean culled = (player.reversed ? 1L : -1L)
                                * ((cx - ax) * (by - ay) - (bx - ax) * (cy - ay)) < 0L;
                        if (culled) {
                            continue;
                        }
                    }
                    if (player.reversed) {
                        scratchFrame[3] = (short) (2048 - scratchFrame[3]);
                        scratchFrame[6] = (short) (2048 - scratchFrame[6]);
                        scratchFrame[9] = (short) (2048 - scratchFrame[9]);
                    }
                    int x2 = (scratchFrame[1] & 8192) != 0 ? (mirror ? -param
                            : param) : (mirror ? -halfRoadWidth + shiftLeft : halfRoadWidth - shiftRight);
                    int x3 = x2;
                    int x4 = x2;

                    // positions are interpolated in 11-bit fixed point (2048 = 1.0)
                    if (mirror) {
                        x2 = x2 + (-scratchFrame[2] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[3] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[3]) >> 11)));
                        x3 = x3 + (-scratchFrame[5] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[6] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[6]) >> 11)));
                        x4 = x4 + (-scratchFrame[8] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[9] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[9]) >> 11)));

                    } else {
                        x2 = x2 + (scratchFrame[2] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[3] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[3]) >> 11)));
                        x3 = x3 + (scratchFrame[5] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[6] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[6]) >> 11)));
                        x4 = x4 + (scratchFrame[8] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[9] >> 11) + (columnX[columnIndex] * (2048 - scratchFrame[9]) >> 11)));
                    }
                    int x5 = (columnZ[(columnIndex + 1)] * scratchFrame[3] >> 11) + (columnZ[columnIndex]
                            * (2048 - scratchFrame[3]) >> 11);
                    int x6 = (columnZ[(columnIndex + 1)] * scratchFrame[6] >> 11) + (columnZ[columnIndex]
                            * (2048 - scratchFrame[6]) >> 11);
                    int x7 = (columnZ[(columnIndex + 1)] * scratchFrame[9] >> 11) + (columnZ[columnIndex]
                            * (2048 - scratchFrame[9]) >> 11);

                    int x8 = attr + scratchFrame[4] + baseY0 + (baseYSpan * scratchFrame[3] >> 11);
                    int x9 = attr + scratchFrame[7] + baseY0 + (baseYSpan * scratchFrame[6] >> 11);
                    int x10 = attr + scratchFrame[10] + baseY0 + (baseYSpan * scratchFrame[9] >> 11);
                    screenVerts[0] = x2;
                    screenVerts[1] = x5;
                    screenVerts[2] = x8;
                    screenVerts[3] = x3;
                    screenVerts[4] = x6;
                    screenVerts[5] = x9;
                    screenVerts[6] = x4;
                    screenVerts[7] = x7;
                    screenVerts[8] = x10;
                    currentVerts[9] = color;
                    currentVerts[10] = scratchFrame[1];
                    renderPolygon(GameCanvas.screenVerts, true);
                } else if (partType == 4) {
                    int spriteIndex = scratchFrame[8] & 255;
                    int palette = scratchFrame[8] >> 8 & 127;
                    int frameRef = scratchFrame[9];

                    int frame;
                    if (noIndex != -1) {
                        int length = textures[spriteIndex].getAnimationLength(noIndex);
                        frame = textures[spriteIndex].getAnimationFrame(noIndex, tickCount % length);
                    } else if (frameRef >> 15 == 0) {
                        frame = frameRef & 32767;
                    } else {
                        int animation = frameRef & 32767;
                        int length = textures[spriteIndex].getAnimationLength(animation);
                        frame = textures[spriteIndex].getAnimationFrame(animation, tickCount % length);
                    }
                    int direction = 1;
                    if (mirror) {
                        direction = -1;
                    }
                    if (player.reversed) {
                        direction = -direction;
                    }
                    if (player.reversed && !symmetric) {
                        scratchFrame[3] = (short) (2048 - scratchFrame[3]);
                        scratchFrame[6] = (short) (2048 - scratchFrame[6]);
                    }
                    int x2 = 0;
                    if ((scratchFrame[1] & 8192) != 0) {
                        x2 = mirror ? -param : param;
                    } else {
                        x2 = mirror ? -halfRoadWidth + shiftLeft : halfRoadWidth - shiftRight;
                    }
                    int x3 = x2;
                    if (mirror) {
                        x2 += -scratchFrame[2] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[3] / 2048) + (columnX[columnIndex]
                                * (2048 - scratchFrame[3]) / 2048));
                        x3 += -scratchFrame[5] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[6] / 2048) + (columnX[columnIndex]
                                * (2048 - scratchFrame[6]) / 2048));
                    } else {
                        x2 += scratchFrame[2] + ((columnX[columnIndex + 1]
                                * scratchFrame[3] / 2048) + (columnX[columnIndex]
                                * (2048 - scratchFrame[3]) / 2048));
                        x3 += scratchFrame[5] + ((columnX[(columnIndex + 1)]
                                * scratchFrame[6] / 2048) + (columnX[columnIndex]
                                * (2048 - scratchFrame[6]) / 2048));
                    }
                    if ((scratchFrame[1] & 1024) != 0
                            && x2 * direction >= x3 * direction) {
                        continue;
                    }
                    if ((columnZ[columnIndex] + scratchFrame[3]) << 12 < 1) {
                        continue;
                    }
                    int spriteY = attr + scratchFrame[4]
                            + (baseY1 * scratchFrame[3] / 2048 + baseY0 * (2048 - scratchFrame[3]) / 2048);

                    // perspective scale in 12-bit fixed point
                    int scale = projectionDistance << 12;
                    scale /= columnZ[columnIndex] + scratchFrame[3];
                    int left = 160 + fromFixed(x2 * scale);
                    int right = 160 + fromFixed(x3 * scale);
                    if (left > right) {
                        int swap = left;
                        left = right;
                        right = swap;
                    }
                    int top = horizonScreenY - fromFixed(spriteY * scale);
                    int height = fromFixed(scratchFrame[10] * scale);
                    int scaleX = (right - left) * 100 / textures[spriteIndex]
                            .getFrameWidth(frame);
                    int scaleY = height * 100 / textures[spriteIndex]
                            .getFrameHeight(frame);
                    // the sprite covers the whole screen
                    if (left <= 0 && top <= 0 && right >= 320 && top + height >= 240) {
                        break;
                    }
                    textures[spriteIndex].setPalette(palette);
                    if ((shapeId | 12288) == 12295) {
                        mirror = false;
                    }
                    textures[spriteIndex].drawFrame(graphics, frame, left,
                            top, mirror ? 1 : 0, scaleX, scaleY, true, true);
                }
            }
        }
    }


    private static int minHeight;
    private static boolean inputFlag;
    private static boolean displayFlag;
    static int currentSound;
    private static boolean toggleFlag;
    private static byte attribMode;
    static int renderFlags;
    static boolean readyFlag;
    static int focalLength;
    static int viewAngle;
    private static int backdropIndex;
    private static int backdropWidth;
    private static int skyColor;
    private static int fogFar;
    static byte laneCount;
    static byte[] exitLinks;
    static byte[] entryLinks;
    static short[] trackLengths;
    static short[] trackOffsets;
    static byte[] segmentCurves;
    static byte[] segmentSlopes;
    static byte[] segmentLaneBits;
    static int sectionCounter;
    static int[] laneValues;
    private static int[] leftEdgeWidths;
    private static int[] rightEdgeWidths;
    private static int[][] leftColors;
    private static int[][] leftShadeColors;
    private static int[][] rightColors;
    private static int[][] rightShadeColors;
    private static byte[] wallFlags;
    static byte[][] segmentTypes;
    private static byte[][] backdropTypes;
    private static short sortCount;
    private static int wallTop;
    private static int[] floorHeights;
    private static int horizonClip;
    private static int overlayShift;
    static boolean bonusHidden;
    private static SoundPlayer soundPlayer;

    // Draws one frame of the road view: projects the road columns, paints sky, hills and
    // ground, draws the roadside walls, draws the rows and sorted actors, and adds the
    // overlay lines at higher levels.
    private static void renderFrame() {
        int nextX = 0;
        int nextZ = 0;
        int nextY = 0;
        int columnCount = 7;
        int segment;
        int playerSegment;
        if (viewMode >= 0) {
            segment = lastSegment - 2;
            playerSegment = player.segment - 2;
            columnCount += 2;
        } else {
            segment = lastSegment;
            playerSegment = player.segment;
        }
        int angle = nc;
        int slope;
        if (segment >= 0 && segment < trackLengths[player.track]) {
            if ((slope = segmentSlopes[trackOffsets[player.track] + segment]) < minHeight) {
                slope = minHeight;
            }
        } else {
            slope = 0;
        }
        int x = -rh;
        int z = -camX;
        int baseY = -cameraBaseHeight;
        int lift;
        if (playerSegment >= 0 && playerSegment < trackLengths[player.track]) {
            int playerSlope;
            if ((playerSlope = segmentSlopes[trackOffsets[player.track] + playerSegment]) < minHeight) {
                playerSlope = minHeight;
            }
            lift = player.segmentPos * sinOf(playerSlope);
        } else {
            lift = 0;
        }
        if (playerSegment != segment && segment >= 0 && segment < trackLengths[player.track]) {
            lift += sinOf(slope) << 11;
        }
        int y = baseY - (fromFixed(lift) + shakeOffsetY);
        int roadWidth = halfRoadWidth << 1;
        int stepZ = 0;
        horizonClip = 240;
        int column;
        for (column = 0; column < columnCount; column++) {
            groupSizes[column] = 0;
            sortCount = 0;
            int stepX = -sinOf(angle);
            stepZ = cosOf(slope);
            int stepY = sinOf(slope);
            columnSegment[column] = segment;
            columnX[column] = x;
            columnZ[column] = z;
            columnY[column] = y;
            columnStepX[column] = stepX;
            columnStepZ[column] = stepZ;
            columnStepY[column] = stepY;
            int prevX = x - halfRoadWidth;
            int prevZ = z;
            int prevY = y;
            x += stepX >> 1;
            z += stepZ >> 1;
            y += stepY >> 1;
            nextX = x - halfRoadWidth;
            nextZ = z;
            nextY = y;
            columnScreenWidth[column] = 0;
            columnScale[column] = 0;
            if (nextZ >= 500) {
                // clip the near end against the z = 500 plane
                if (prevZ < 500) {
                    prevX = (nextX - prevX) * (500 - prevZ) / (nextZ - prevZ) + prevX;
                    prevY = (nextY - prevY) * (500 - prevZ) / (nextZ - prevZ) + prevY;
                    prevZ = 500;
                }
                int scale = (focalLength << 12) / prevZ;
                int screenY = horizonScreenY - fromFixed(prevY * scale);
                int screenX = 160 + fromFixed(prevX * scale);
                int width;
                if ((width = fromFixed(roadWidth * scale)) < 20) {
                    screenX += width - 20 >> 1;
                    width = 20;
                } else if (width > 1036) {
                    int excess = width - 1036;
                    screenX += (excess >> 1) + excess * rh / (halfRoadWidth << 1);
                    width = 1036;
                }
                columnScreenX[column] = screenX;
                columnScreenY[column] = screenY;
                columnScreenWidth[column] = width;
                columnScale[column] = scale;
            }
            if (++segment >= 0 && segment < trackLengths[player.track]) {
                if (viewMode < 0) {
                    angle += segmentCurves[trackOffsets[player.track] + segment];
                }
                if ((slope = segmentSlopes[trackOffsets[player.track] + segment]) < minHeight) {
                    slope = minHeight;
                }
            } else {
                slope = 0;
            }
            if (horizonClip > columnScreenY[column]) {
                horizonClip = columnScreenY[column];
            }
        }
        columnScreenWidth[column] = 0;
        columnScale[column] = 0;
        if (nextZ >= 500 && stepZ > 0) {
            int scale = (focalLength << 12) / nextZ;
            int screenY = horizonScreenY - fromFixed(nextY * scale);
            int screenX = 160 + fromFixed(nextX * scale);
            int width = fromFixed(roadWidth * scale);
            columnX[column] = x;
            columnZ[column] = z;
            columnY[column] = y;
            if (width < 20) {
                screenX += width - 20 >> 1;
                width = 20;
            }
            columnScreenX[column] = screenX;
            columnScreenY[column] = screenY;
            columnScreenWidth[column] = width;
            columnScale[column] = scale;
            if (horizonClip > columnScreenY[column]) {
                horizonClip = columnScreenY[column];
            }
        }
        if (mirrored = player.reversed) {
            if (Actor.isLinked(entryLinks[player.track], player.track)) {
                mirrored = !mirrored;
            } else if (Actor.isLinked(exitLinks[player.track], player.track)) {
                mirrored = !mirrored;
            }
        }
        if (sprites[backdropIndex] == null) {
            ensureSpriteLoaded(imageTable[loadedCity][9], true);
        }
        int hillsHeight = sprites[backdropIndex].getFrameY(1) + sprites[backdropIndex].getFrameHeight(1);
        int groundTop = nearLayerTop + hillsHeight;
        resetViewport();
        if (farLayerTop > 0) {
            graphics.setColor(skyColor);
            fillRectOnScreen(0, 0, 320, farLayerTop);
        }
        int tileWidth = backdropWidth;
        if (farScrollX > 0) {
            int skyX = farScrollX - tileWidth;
            sprites[backdropIndex].drawFrame(graphics, 0, skyX, farLayerTop, 0);
            sprites[backdropIndex].drawFrame(graphics, 0, skyX + tileWidth, farLayerTop, 0);
            int hillsX = nearScrollX - backdropWidth;
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX, nearLayerTop, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX + backdropWidth, nearLayerTop, 0);
        } else if (farScrollX < 0) {
            int skyX = farScrollX;
            sprites[backdropIndex].drawFrame(graphics, 0, skyX, farLayerTop, 0);
            sprites[backdropIndex].drawFrame(graphics, 0, skyX + tileWidth, farLayerTop, 0);
            int hillsX = nearScrollX;
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX, nearLayerTop, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, hillsX + backdropWidth, nearLayerTop, 0);
        } else {
            sprites[backdropIndex].drawFrame(graphics, 0, 0, farLayerTop, 0);
            sprites[backdropIndex].drawFrame(graphics, 1, 0, nearLayerTop, 0);
        }
        if (horizonClip > groundTop) {
            graphics.setColor(groundColor);
            fillRectOnScreen(0, groundTop, 320, horizonClip - groundTop);
        }
        int leftLane = 0;
        int rightLane = 0;
        int prevLeftLane = 0;
        int prevRightLane = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        boolean edgesStarted = false;
        boolean drawLeftEdge = false;
        boolean drawRightEdge = false;
        clipBottom = 240;
        int lowestTop = 240;
        int backdropColumn = 0;
        boolean flipSides = mirrorMode == 0 || mirrorMode == 3;
        resetViewport();
        int drawCount = 7;
        if (viewMode >= 0) {
            drawCount += 2;
        }
        wallTop = 0;
        for (int col = 0; col < drawCount; col++) {
            boolean leftWallHidden = false;
            boolean rightWallHidden = false;
            int seg;
            byte type;
            boolean offTrack;
            if ((seg = columnSegment[col]) >= 0 && seg < trackLengths[player.track]) {
                type = segmentTypes[player.track][seg];
                offTrack = false;
            } else {
                offTrack = true;
                int quadrant;
                if ((quadrant = getQuadrant()) == 1 || quadrant == 2) {
                    if (seg > 0) {
                        backdropColumn = seg - trackLengths[player.track];
                    } else {
                        backdropColumn = seg + 20;
                    }
                }
                if (quadrant == 0 || quadrant == 3) {
                    if (seg > 0) {
                        backdropColumn = 20 - (seg - trackLengths[player.track]) - 1;
                    } else {
                        backdropColumn = -seg - 1;
                    }
                }
                if (quadrant == 0 || quadrant == 2) {
                    backdropColumn += 20;
                }
                if (backdropColumn > 39) {
                    backdropColumn = 39;
                }
                if (backdropColumn < 0) {
                    backdropColumn = 0;
                }
                type = backdropTypes[currentSide][backdropColumn];
            }
            if (columnScreenWidth[col] != 0 && columnScreenWidth[col + 1] != 0) {
                columnLeft[col] = 0;
                columnRight[col] = 320;
                int x0 = columnScreenX[col];
                int y0 = columnScreenY[col];
                int w0 = columnScreenWidth[col];
                int x1 = columnScreenX[col + 1];
                int y1 = columnScreenY[col + 1];
                int w1 = columnScreenWidth[col + 1];
                if (y0 > 240) {
                    y0 = 240;
                }
                if (columnSegment[col] >= 0 && columnSegment[col] < trackLengths[player.track] && (trackFlags[player.track] & 1) == 1) {
                    int floorY0 = columnY[col] - floorHeights[columnSegment[col]];
                    int floorY1 = columnY[col + 1] - floorHeights[columnSegment[col] + 1];
                    int depth;
                    int fog;
                    if ((depth = columnZ[col]) > fogNear) {
                        fog = (depth - fogNear << 8) / (fogFar - fogNear);
                    } else {
                        fog = 0;
                    }
                    int kind = type & 0xf;
                    int parity = flipSides ? seg & 1 : seg + 1 & 1;
                    int leftColor = blendColor(fogColor, flipSides ? rightColors[kind][parity] : leftColors[kind][parity], fog);
                    int rightColor = blendColor(fogColor, flipSides ? leftColors[kind][parity] : rightColors[kind][parity], fog);
                    int bottom = horizonScreenY - fromFixed(floorY0 * columnScale[col]);
                    int top = horizonScreenY - fromFixed(floorY1 * columnScale[col + 1]);
                    int middle = columnScreenX[col] + (columnScreenWidth[col] >> 1);
                    if (bottom > top) {
                        if (bottom > 240) {
                            bottom = 240;
                        }
                        if (top < 0) {
                            top = 0;
                        }
                        graphics.setColor(leftColor);
                        fillRectOnScreen(0, top, middle, bottom - top);
                        graphics.setColor(rightColor);
                        fillRectOnScreen(middle, top, 320 - middle, bottom - top);
                    }
                    if (clipBottom > top) {
                        clipBottom = top;
                    }
                } else {
                    if (!offTrack) {
                        leftLane = segmentLaneBits[trackOffsets[player.track] + seg] >> 2 & 3;
                        rightLane = segmentLaneBits[trackOffsets[player.track] + seg] >> 4 & 3;
                    }
                    int roadX0;
                    int roadX1;
                    int roadW0;
                    int roadW1;
                    if (leftLane <= 0 && rightLane <= 0) {
                        roadX0 = x0;
                        roadX1 = x1;
                        roadW0 = w0;
                        roadW1 = w1;
                    } else if (leftLane + rightLane >= laneCount) {
                        roadX0 = x0 + (w0 >> 1);
                        roadX1 = x1 + (w1 >> 1);
                        roadW0 = 0;
                        roadW1 = 0;
                    } else {
                        int laneWidth0 = w0 / laneCount;
                        int laneWidth1 = w1 / laneCount;
                        int cut0 = laneWidth0 * leftLane;
                        int cut1 = laneWidth1 * leftLane;
                        roadX0 = x0 + cut0;
                        roadW0 = w0 - (cut0 + laneWidth0 * rightLane);
                        roadX1 = x1 + cut1;
                        roadW1 = w1 - (cut1 + laneWidth1 * rightLane);
                    }
                    if (leftLane != prevLeftLane || rightLane != prevRightLane) {
                        edgesStarted = false;
                    }
                    prevLeftLane = leftLane;
                    prevRightLane = rightLane;
                    if (y0 >= 0 && y1 <= 240) {
                        int depth;
                        int fog;
                        if ((depth = columnZ[col]) > fogNear) {
                            fog = (depth - fogNear << 8) / (fogFar - fogNear);
                        } else {
                            fog = 0;
                        }
                        if (y0 < y1) {
                            lowestTop = Math.min(y0, lowestTop);
                            columnTop[col] = lowestTop;
                        } else if (y0 >= y1) {
                            int bottom = y0;
                            if (y0 >= clipBottom) {
                                bottom = clipBottom - 1;
                            } else if (bottom >= 240) {
                                bottom = 239;
                            }
                            int top = Math.max(y1, 0);
                            if (bottom >= top && columnRight[col] > 0 && (type & 0xc0) == 64) {
                                int kind = type & 0xf;
                                if ((wallFlags[kind] & 2) != 0) {
                                    if (flipSides) {
                                        rightWallHidden = true;
                                    } else {
                                        leftWallHidden = true;
                                    }
                                    if (wallTop == 0) {
                                        wallTop = y0;
                                    }
                                } else if ((wallFlags[kind] & 4) != 0) {
                                    if (flipSides) {
                                        leftWallHidden = true;
                                    } else {
                                        rightWallHidden = true;
                                    }
                                    if (wallTop == 0) {
                                        wallTop = y0;
                                    }
                                }
                                int parity = flipSides ? seg & 1 : seg + 1 & 1;
                                int leftColor = blendColor(fogColor, flipSides ? rightColors[kind][parity] : leftColors[kind][parity], fog);
                                int leftShade = blendColor(fogColor, flipSides ? rightShadeColors[kind][parity] : leftShadeColors[kind][parity], fog);
                                int rightColor = blendColor(fogColor, flipSides ? leftColors[kind][parity] : rightColors[kind][parity], fog);
                                int rightShade = blendColor(fogColor, flipSides ? leftShadeColors[kind][parity] : rightShadeColors[kind][parity], fog);
                                int leftWidth = leftEdgeWidths[kind];
                                int rightWidth = rightEdgeWidths[kind];
                                int nextScale = columnScale[col + 1];
                                if (!offTrack && viewMode < 0) {
                                    if (!edgesStarted) {
                                        int scale = columnScale[col];
                                        int leftInset = fromFixed(leftWidth * scale);
                                        int rightInset = fromFixed(rightWidth * scale);
                                        leftEdgeX = roadX0 - leftInset;
                                        drawLeftEdge = true;
                                        rightEdgeX = roadX0 + roadW0 + rightInset;
                                        drawRightEdge = true;
                                        edgesStarted = true;
                                    }
                                    int leftInset = fromFixed(leftWidth * nextScale);
                                    int rightInset = fromFixed(rightWidth * nextScale);
                                    int leftLimit = 0;
                                    if (drawLeftEdge) {
                                        int oldEdge = leftEdgeX;
                                        int newEdge;
                                        leftEdgeX = newEdge = roadX1 - leftInset;
                                        int edgeLimit = 0;
                                        int bottomEdge = oldEdge;
                                        int cutY = y0;
                                        int cornerX;
                                        int cornerY;
                                        if (newEdge > bottomEdge) {
                                            if (bottomEdge < edgeLimit) {
                                                cutY = top + (y0 - top) * (edgeLimit - newEdge) / (bottomEdge - newEdge) + 1;
                                                bottomEdge = edgeLimit;
                                            }
                                            cornerX = newEdge;
                                            cornerY = cutY;
                                        } else {
                                            if (newEdge < edgeLimit) {
                                                newEdge = edgeLimit;
                                            }
                                            cornerX = bottomEdge;
                                            cornerY = top;
                                        }
                                        int roadEdge;
                                        if ((roadEdge = Math.max(roadX0 + 2, roadX1 + 2)) > edgeLimit && !leftWallHidden) {
                                            if (cornerX > edgeLimit) {
                                                graphics.setColor(leftColor);
                                                fillRectOnScreen(edgeLimit, top, cornerX - edgeLimit, cutY - top);
                                            }
                                            graphics.setColor(leftShade);
                                            if (roadEdge > cornerX) {
                                                fillRectOnScreen(cornerX, top, roadEdge - cornerX, y0 - top);
                                                if (cutY < y0) {
                                                    fillRectOnScreen(edgeLimit, cutY, roadEdge - edgeLimit, y0 - cutY);
                                                }
                                            }
                                            if (cornerX > edgeLimit) {
                                                fillTriangleOnScreen(bottomEdge, cutY, newEdge, top, cornerX, cornerY);
                                            }
                                        }
                                        leftLimit = Math.max(roadX0, roadX1);
                                    }
                                    if (drawRightEdge) {
                                        int oldEdge = rightEdgeX;
                                        int newEdge;
                                        rightEdgeX = newEdge = roadX1 + roadW1 + rightInset;
                                        int edgeLimit = 320;
                                        int bottomEdge = oldEdge;
                                        int cutY = y0;
                                        int cornerX;
                                        int cornerY;
                                        if (newEdge < bottomEdge) {
                                            if (bottomEdge > edgeLimit) {
                                                cutY = top + (y0 - top) * (edgeLimit - newEdge) / (bottomEdge - newEdge) + 1;
                                                bottomEdge = edgeLimit;
                                            }
                                            cornerX = newEdge;
                                            cornerY = cutY;
                                        } else {
                                            if (newEdge > edgeLimit) {
                                                newEdge = edgeLimit;
                                            }
                                            cornerX = bottomEdge;
                                            cornerY = top;
                                        }
                                        int roadEdge;
                                        if ((roadEdge = Math.min(roadX0 + roadW0 - 2, roadX1 + roadW1 - 2)) < edgeLimit && !rightWallHidden) {
                                            if (cornerX < edgeLimit) {
                                                graphics.setColor(rightColor);
                                                fillRectOnScreen(cornerX, top, edgeLimit - cornerX, cutY - top);
                                            }
                                            graphics.setColor(rightShade);
                                            if (roadEdge < cornerX) {
                                                if (roadEdge < leftLimit) {
                                                    roadEdge = leftLimit;
                                                }
                                                fillRectOnScreen(roadEdge, top, cornerX - roadEdge, y0 - top);
                                                if (cutY < y0) {
                                                    fillRectOnScreen(roadEdge, cutY, edgeLimit - roadEdge, y0 - cutY);
                                                }
                                            }
                                            if (cornerX < edgeLimit) {
                                                fillTriangleOnScreen(bottomEdge, cutY, newEdge, top, cornerX, cornerY);
                                            }
                                        }
                                    }
                                } else {
                                    int middle = columnScreenX[col] + (columnScreenWidth[col] >> 1);
                                    if (!leftWallHidden && !rightWallHidden) {
                                        graphics.setColor(8551275);
                                        fillRectOnScreen(0, top, middle, y0 - top);
                                        fillRectOnScreen(middle + 0, top, 320 - (middle + 0), y0 - top);
                                    }
                                }
                            }
                        }
                    }
                    if ((type & 0x20) != 0) {
                        edgesStarted = false;
                    }
                }
            }
        }
        for (int n = 0; n < trafficCounts[stageIndex]; n++) {
            projectSprite(trafficCars[n]);
        }
        for (int n = 0; n < 5; n++) {
            if (opponentCars[n] != null) {
                projectSprite(opponentCars[n]);
            }
        }
        if (!bonusHidden) {
            projectSprite(bonusCar);
        }
        projectSprite(player);
        overlayShift = (columnX[3] - columnX[0]) / 10;
        int rowCount = 7;
        if (viewMode >= 0) {
            rowCount += 2;
        }
        int row = rowCount;
        while (--row >= 0) {
            resetViewport();
            int seg;
            if ((seg = columnSegment[row]) >= 0 && seg < trackLengths[player.track] && viewMode < 0) {
                if (columnScreenY[row] < columnScreenY[row + 1]) {
                    drawColumn(row, false);
                } else {
                    drawColumn(row, true);
                }
                drawTile(row, false);
                if (columnScreenY[row] < columnScreenY[row + 1]) {
                    drawColumn(row, true);
                } else {
                    drawColumn(row, false);
                }
            } else {
                if (columnSegment[row] == trackLengths[player.track] + 10) {
                    renderFlags |= 0x800;
                } else if (columnSegment[row] == -6) {
                    renderFlags &= ~0x800;
                    sectionCounter = 0;
                }
                int drawSegment = columnSegment[row];
                if (columnSegment[row] >= 0 && columnSegment[row] < trackLengths[player.track]) {
                    drawRow(drawSegment, false, true, false);
                } else {
                    if ((viewAngle > 256 && viewAngle < 1280 || viewAngle < -768 && viewAngle > -1792) && viewMode < 0 || mirrored && viewMode >= 0 && !hasTarget) {
                        if (columnSegment[row] >= trackLengths[player.track]) {
                            drawSegment = trackLengths[player.track] + (20 - (drawSegment - trackLengths[player.track]));
                        } else if (columnSegment[row] < 0) {
                            drawSegment = -20 - drawSegment - 1;
                        }
                    }
                    drawRow(drawSegment, false, autoDrive, false);
                }
                drawTile(row, true);
            }
            if (row == 0) {
                soundPlayer.update(currentSound);
                if (soundPlayer.getPlayer() != null && soundPlayer.getQueuedSound() != -1 && !soundPlayer.isPlaying()) {
                    soundPlayer.play();
                }
            }
            if (row <= 12) {
                Actor[] group = actorGroups[row];
                short size = groupSizes[row];
                for (int n = 0; n < size; n++) {
                    if (sortCount <= 1 && (sortCount != 1 || sortBuffer[0].state == 0)) {
                        group[n].draw();
                    } else {
                        sortBuffer[sortCount] = group[n];
                        sortCount++;
                    }
                }
            }
        }
        // bubble sort of the queued actors by depth
        if (sortCount > 1) {
            for (int pass = 1; pass < sortCount; pass++) {
                for (int n = 0; n < sortCount - 1; n++) {
                    if (sortBuffer[n].depth > sortBuffer[n + 1].depth) {
                        Actor temp = sortBuffer[n];
                        sortBuffer[n] = sortBuffer[n + 1];
                        sortBuffer[n + 1] = temp;
                    }
                }
            }
        }
        for (int n = 0; n < sortCount; n++) {
            sortBuffer[n].draw();
        }
        resetViewport();
        if (player.speedBand > 2) {
            resetViewport();
            intersectClip(graphics, 1, 1, 318, 238);
            randomizeClouds();
            for (int n = 0; n < 5; n++) {
                int dirX = sinOf(speedLines[n][0]) << 4;
                int dirY = cosOf(speedLines[n][0]) << 4;
                int length = (60 + speedLines[n][1]) / 10;
                if (speedLines[n][0] >= 624 && speedLines[n][0] <= 1416) {
                    graphics.setColor(speedLineColorA);
                } else {
                    graphics.setColor(speedLineColorB);
                }
                drawLine(graphics, 160 + fromFixed(dirX * 20), 130 + fromFixed(dirY * 20), 160 + overlayShift + fromFixed(dirX * length), 130 + fromFixed(dirY * length));
            }
            if (player.speedBand > 3) {
                int frame = animTick >> 1 & 7;
                int[] points = paleLineSets[frame];
                for (int n = 0; n < points.length; n++) {
                    int base = points[n] * 3;
                    int startX = paleLinePoints[base] + player.drawnCenterX - player.tilt * 15;
                    int startY = paleLinePoints[base + 1] + player.drawnBottomY;
                    int endY = 240 - paleLinePoints[base + 2];
                    int endX;
                    if (startY == 125) {
                        endX = startX;
                    } else {
                        // extend the line away from the vanishing point (160, 125)
                        endX = 160 - fromFixed(((160 - startX) << 12) / (125 - startY) * (125 - endY));
                    }
                    graphics.setColor(15259800);
                    drawLine(graphics, startX, startY, endX, endY);
                }
            }
        }
    }


    private static int[] itemSlots;
    private static boolean finished;
    private static boolean cheatEnabled;
    private static int introTimer;
    private static boolean fastMode;
    private static String pausedText;
    private static boolean confirmEnabled;
    private static boolean menuSoundsOn;
    private static boolean menuClosing;
    private static int closeTimer;
    private static boolean[] dirtyFlags;
    private static int[] choiceIndices;
    private static int activeSlot;
    private static int currentRow;
    private static int[] bestOffsets;
    private static int[] bufferInts;
    private static int blinkCounter;
    static byte cat;
    static short[] segmentLengths;
    private static int finishedAction;
    private static int selectedValue;
    private static boolean blinkActive;
    private static boolean bossDefeated;
    private static int[] scoreParts;
    private static int[] tallyShownValues;
    private static boolean confirmFlag;
    private static int tallyRow;
    private static int tallySlideStep;
    private static int[] menuItemTexts;
    private static int[] choiceStates;
    private static boolean hasValueColumn;
    private static boolean escPending;
    private static boolean pendingToggle;
    private static int softkeyAction;
    private static byte leftOption;
    private static byte rightOption;
    private static AudioPlayer menuOverlay;
    private static AudioPlayer dialog;
    static byte[] keyState;

    static int getRoadOnLeft(int cell, int dir) {
        int wall = edgeTypes[cell][dir == 0 ? 3 : dir - 1];
        if (wall != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    static int getRoadOnRight(int cell, int dir) {
        int wall;
        if ((wall = edgeTypes[cell][(dir + 1) % 4]) != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    static int getRoadAhead(int cell, int dir) {
        int wall;
        if ((wall = edgeTypes[cell][dir]) != 255 && wall > 128) {
            wall = 254 - wall;
        }
        return wall;
    }

    // Projects an actor to screen space and inserts it, sorted by scale, into its draw list.
    private static void projectSprite(Actor actor) {
        if (!actor.visible) {
            return;
        }
        int laneIndex = viewMode >= 0 ? 2 : 0;
        int depth = 0;
        int along = 0;
        int side = 0;
        int facing = player.direction;
        if (player.track == actor.track) {
            if (actor.reversed != player.reversed) {
                depth = segmentLengths[actor.track] - 1 - actor.segment - columnSegment[laneIndex];
                along = 2048 - actor.segmentPos;
                side = actor.lateral;
            } else {
                depth = actor.segment - columnSegment[laneIndex];
                along = actor.segmentPos;
                side = actor.lateral;
            }
        } else {
            int distance;
            if ((distance = player.distanceTo(actor)) < -2048 || distance > 14336) {
                return;
            }
            boolean leftSide = false;
            boolean rightSide = false;
            boolean frontSide = false;
            if (getRoadOnLeft(player.node, facing) == actor.track) {
                leftSide = true;
            } else if (getRoadOnRight(player.node, facing) == actor.track) {
                rightSide = true;
            } else {
                if (getRoadAhead(player.node, facing) != actor.track) {
                    return;
                }
                frontSide = true;
            }
            if (frontSide) {
                if (actor.segment < 0) {
                    depth = 10 + actor.segment + (segmentLengths[player.track] + 10 - columnSegment[laneIndex]);
                    along = actor.segmentPos;
                    side = actor.lateral;
                } else {
                    depth = segmentLengths[actor.track] + 10 - actor.segment - 1 + (segmentLengths[player.track] + 10 - columnSegment[laneIndex]);
                    along = 2048 - actor.segmentPos;
                    side = actor.lateral;
                }
            } else if (leftSide || rightSide) {
                int playerSpan = segmentLengths[player.track] + 10;
                int otherSpan = segmentLengths[actor.track] + 10;
                if (leftSide) {
                    if (actor.lateral >= 0) {
                        depth = playerSpan - columnSegment[laneIndex];
                        along = actor.lateral;
                    } else {
                        depth = playerSpan - 1 - columnSegment[laneIndex];
                        along = actor.lateral + 2048;
                    }
                } else if (rightSide) {
                    if (actor.lateral >= 0) {
                        depth = playerSpan - 1 - columnSegment[laneIndex];
                        along = 2048 - actor.lateral;
                    } else {
                        depth = playerSpan - columnSegment[laneIndex];
                        along = -actor.lateral;
                    }
                }
                side = (actor.segment - (actor.segment < 0 ? -10 : otherSpan) << 11) + actor.segmentPos;
                if (Actor.isOpposite(facing, actor.direction)) {
                    side = -side;
                }
            }
        }
        int elevation = actor.height;
        if (actor.kind != 0 && player.segment >= segmentLengths[player.track] && viewMode < 0) {
            int row = viewMode >= 0 ? 1 : 0;
            int lane = depth + columnSegment[row] - segmentLengths[player.track];
            int z = -baseY + (lane << 11);
            int xConstant = 0;
            int yConstant = 0;
            int angle = cameraAngle;
            switch (player.direction) {
                case 0:
                    xConstant = sinOf(angle - 512);
                    yConstant = cosOf(angle - 512);
                    break;
                case 1:
                    xConstant = lineX;
                    yConstant = cosAngle;
                    break;
                case 2:
                    xConstant = sinOf(angle + 512);
                    yConstant = cosOf(angle + 512);
                    break;
                case 3:
                    xConstant = sinOf(angle + 1024);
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
            if (depth >= 6 || depth < 0 || (dist = fromFixed(columnStepZ[depth] * along) + columnZ[depth]) <= 0) {
                return;
            }
            int sx = fromFixed(columnStepX[depth] * along) + side + columnX[depth];
            int sy = fromFixed(columnStepY[depth] * along) + columnY[depth];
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
        if (depth >= 0 && depth < groupSizes.length && actor.kind != 0) {
            short count = groupSizes[depth];
            Actor[] conVector = actorGroups[depth];
            int pos = 0;
            if (count < conVector.length) {
                for (; pos < count && conVector[pos].scale <= actor.scale; pos++) {
                }
                for (int k = count; k > pos; k--) {
                    conVector[k] = conVector[k - 1];
                }
                conVector[pos] = actor;
                groupSizes[depth]++;
            }
        } else {
            int pos;
            for (pos = 0; pos < sortCount && sortBuffer[pos].scale <= actor.scale; pos++) {
            }
            for (int k = sortCount; k > pos; k--) {
                sortBuffer[k] = sortBuffer[k - 1];
            }
            sortBuffer[pos] = actor;
            sortCount++;
        }
    }

    static int normalizeAngle(int angle) {
        while (angle > 1024 || angle < -1024) {
            if (angle > 1024) {
                angle -= angleRange;
            } else if (angle < -1024) {
                angle += angleRange;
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
        return pairPaths[from * objectCount - ((from + 1) * from >> 1) + (to - from - 1)];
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

    private static boolean animateTallyValue(int index, int font, int x, int y) {
        int step = 300;
        if (tallyShownValues[index] < scoreParts[index]) {
            tallyShownValues[index] = Math.min(scoreParts[index], tallyShownValues[index] + step);
        } else if (tallyShownValues[index] > scoreParts[index]) {
            tallyShownValues[index] = Math.max(scoreParts[index], tallyShownValues[index] - step);
        }
        drawFontString(formatMoney(tallyShownValues[index]), font, 305, y, 24);
        if (tallyShownValues[index] == scoreParts[index]) {
            return true;
        }
        return false;
    }

    private static void drawResultsTally() {
        setClip(0, 0, 320, 240);
        graphics.setColor(0x000000);
        fillRect(0, 0, 320, introTimer < 5 ? introTimer * 11 : 55);
        int panelStep;
        if ((panelStep = introTimer - 5) > 0) {
            int panelHeight = panelStep * 16;
            fillTranslucentBand(0, 55, 320, Math.min(185, panelHeight), 89, 0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        if (panelStep > 0) {
            sprites[37].draw(graphics, 4, panelStep < 5 ? 16 * (panelStep - 5) : 0, 5, 0);
        }
        int titleStep;
        if ((titleStep = introTimer - 10) >= 0) {
            fontSprites[2].setPalette(0);
            drawFontString(getString(191), 2, 77, 16, 20);
        }
        if (titleStep > 0) {
            fontSprites[0].setPalette(1);
            drawLocalizedText(actionKinds[finishedAction] == 1 ? 391 : 390, 0, 160 + (titleStep >= 5 ? 0 : lineHeight * (titleStep - 5)), 45, 3);
        }
        int nameStep;
        if ((nameStep = introTimer - 15) >= -5) {
            fontSprites[0].setPalette(1);
            drawLocalizedText(actionNameIds[finishedAction], 0, 12 + (nameStep >= 0 ? 0 : lineHeight * nameStep), 55, 20);
        }
        if (introTimer == 20) {
            tallyRow = 0;
            tallySlideStep = -3;
        }
        if (introTimer < 20) {
            return;
        }
        fontSprites[1].setPalette(0);
        if (tallyRow == 0) {
            String label = getString(395);
            if (tallySlideStep < 0) {
                drawFontString(label, 1, 80 + tallySlideStep * lineHeight, 75, 20);
                tallySlideStep++;
            } else {
                drawFontString(label, 1, 80, 75, 20);
                if (animateTallyValue(1, 1, 305, 75)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow >= 0) {
            drawFontString(getString(395), 1, 80, 75, 20);
            animateTallyValue(1, 1, 305, 75);
        }
        if (tallyRow == 1) {
            if (tallySlideStep < 0) {
                drawLocalizedText(396, 1, 80 + tallySlideStep * lineHeight, 90, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(396, 1, 80, 90, 20);
                if (animateTallyValue(2, 1, 305, 90)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 1) {
            drawLocalizedText(396, 1, 80, 90, 20);
            animateTallyValue(2, 1, 305, 90);
        }
        if (tallyRow == 2) {
            if (tallySlideStep < 0) {
                drawLocalizedText(397, 1, 80 + tallySlideStep * lineHeight, 105, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(397, 1, 80, 105, 20);
                if (animateTallyValue(3, 1, 305, 105)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 2) {
            drawLocalizedText(397, 1, 80, 105, 20);
            animateTallyValue(3, 1, 305, 105);
        }
        if (tallyRow == 3) {
            if (tallySlideStep < 0) {
                drawLocalizedText(398, 1, 80 + tallySlideStep * lineHeight, 120, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(398, 1, 80, 120, 20);
                if (animateTallyValue(4, 1, 305, 120)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 3) {
            drawLocalizedText(398, 1, 80, 120, 20);
            animateTallyValue(4, 1, 305, 120);
        }
        if (tallyRow == 4) {
            if (tallySlideStep < 0) {
                drawLocalizedText(399, 1, 80 + tallySlideStep * lineHeight, 135, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(399, 1, 80, 135, 20);
                if (animateTallyValue(5, 1, 305, 135)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 4) {
            drawLocalizedText(399, 1, 80, 135, 20);
            animateTallyValue(5, 1, 305, 135);
        }
        if (tallyRow == 5) {
            if (tallySlideStep < 0) {
                drawLocalizedText(400, 1, 80 + tallySlideStep * lineHeight, 150, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(400, 1, 80, 150, 20);
                if (animateTallyValue(6, 1, 305, 150)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 5) {
            drawLocalizedText(400, 1, 80, 150, 20);
            animateTallyValue(6, 1, 305, 150);
        }
        if (tallyRow == 6) {
            graphics.setColor(0xFFFFFF);
            drawLineOnScreen(225 - tallySlideStep * lineHeight, 165, 305 - lineHeight * tallySlideStep, 165);
            if (++tallySlideStep == 0) {
                tallyRow++;
                tallySlideStep = -3;
            }
        } else if (tallyRow > 6) {
            graphics.setColor(0xFFFFFF);
            drawLineOnScreen(225, 165, 305, 165);
        }
        if (tallyRow == 7) {
            if (tallySlideStep < 0) {
                drawLocalizedText(401, 1, 80 + tallySlideStep * lineHeight, 175, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(401, 1, 80, 175, 20);
                if (animateTallyValue(7, 1, 305, 175)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 7) {
            drawLocalizedText(401, 1, 80, 175, 20);
            animateTallyValue(7, 1, 305, 175);
        }
        if (tallyRow == 8) {
            if (tallySlideStep < 0) {
                drawLocalizedText(402, 1, 80 + tallySlideStep * lineHeight, 190, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(402, 1, 80, 190, 20);
                if (animateTallyValue(8, 1, 305, 190)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 8) {
            drawLocalizedText(402, 1, 80, 190, 20);
            animateTallyValue(8, 1, 305, 190);
        }
        fontSprites[0].setPalette(1);
        if (tallyRow == 9) {
            if (tallySlideStep < 0) {
                drawLocalizedText(394, 0, 80 + tallySlideStep * lineHeight, 205, 20);
                tallySlideStep++;
            } else {
                drawLocalizedText(394, 0, 80, 205, 20);
                if (animateTallyValue(9, 0, 305, 205)) {
                    tallyRow++;
                    tallySlideStep = -3;
                }
            }
        } else if (tallyRow > 9) {
            drawLocalizedText(394, 0, 80, 205, 20);
            animateTallyValue(9, 0, 305, 205);
        }
        drawSoftKeyLabel(1, Settings.swapSoftKeys);
        if (tallyRow <= 9 && isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
            SoundPlayer.stop();
            SoundPlayer.play(11, 0, 1);
            introTimer = 999;
            tallyRow = 10;
            applyResults();
            for (int i = 0; i < 10; i++) {
                tallyShownValues[i] = scoreParts[i];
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
        if (actionKinds[actionIndex] == 1) {
            if (currentRouteRow == cursorData.length - 1 && gameFinished) {
                unloadLevel();
                setStateWithTarget(8, 28);
                tellStory(27); // the last chapter's story and ending pages first, then 27 loads the end message
                return;
            }
            if (modeIndex == 0) {
                loadedSubMap = cursorData[currentRouteRow][1];
                lastSelectedUnit = currentRouteStep;
                if (loadedCity == cursorData[currentRouteRow][0]) {
                    actionIndex = mapActionIds[lastSelectedUnit];
                    stageIndex = actionStages[actionIndex][0];
                    missionType = stageMissionTypes[stageIndex];
                    startTrack = -1;
                    confirmFlag = false;
                    changeState(50);
                    return;
                }
                unloadLevel();
                currentMap = loadedCity = cursorData[currentRouteRow][0];
                changeState(37);
                tellStory(37);
                return;
            }
            changeState(60);
            return;
        }
        if (actionKinds[actionIndex] == 2) {
            enterCityMap();
            return;
        }
        unloadLevel();
        setStateWithTarget(8, 14);
    }

    private static void setMenuItems(int[] value) {
        menuItemTexts = value;
        hasValueColumn = false;
    }

    private static void setMenuItemsWithValues(int[] items, int items2) {
        menuItemTexts = items;
        hasValueColumn = true;
        if (choiceStates == null || choiceStates.length < items2) {
            choiceStates = new int[items2];
        }
    }

    private static void resetCursor(int slot) {
        if (needsRedraw) {
            needsRedraw = false;
            if (!fastMode) {
                menuSelections[slot] = 0;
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
        confirmEnabled = true;
    }

    private static void enterMenuItem(int chosenItem) {
        int next;
        if ((next = entryLists[currentRow][chosenItem + 3]) == -1) {
            popMenu();
            return;
        }
        int kind = entryLists[next][0];
        choiceIndices[activeSlot] = currentRow;
        changeState(kind);
        activeSlot++;
        menuSelections[activeSlot] = 0;
        currentRow = next;
        if (kind != 33 && kind != 32) {
            if (kind == 16) {
                boolean found = false;
                for (int i = 0; i < itemSlots.length; i++) {
                    if (isChapterLocked(i)) {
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
            menuSelections[activeSlot] = 0;
            activeSlot--;
            currentRow = choiceIndices[activeSlot];
            confirmEnabled = true;
            changeState(entryLists[currentRow][0]);
        }
    }

    private static boolean handleMenuInput(int menuSlot, int itemCount, int keyUp1, int keyUp2, int keyDown1, int keyDown2, boolean option) {
        if (menuClosing) {
            return false;
        }
        boolean dirtyFlag = false;
        if (confirmEnabled && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
            if (!escPending && menuSoundsOn && screenState != 80 && screenState != 76 && screenState != 46 && screenState != 48) {
                try {
                    if (screenState != 44 && pendingToggle) {
                        pendingToggle = false;
                        SoundPlayer.play(0, 0, 1);
                    } else if (menuSlot == 0 && menuItemTexts != null && screenState != 14 && menuItemTexts[menuSelections[menuSlot]] == 1) {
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
        if (keyState[keyUp1] < 0 || keyState[keyUp2] < 0) {
            menuSelections[menuSlot]--;
            dirtyFlags[menuSlot] = true;
            dirtyFlag = true;
        }
        if (keyState[keyDown1] < 0 || keyState[keyDown2] < 0) {
            menuSelections[menuSlot]++;
            dirtyFlags[menuSlot] = true;
            dirtyFlag = true;
        }
        if (menuSelections[menuSlot] < 0) {
            menuSelections[menuSlot] = itemCount - 1;
        }
        if (menuSelections[menuSlot] > itemCount - 1) {
            menuSelections[menuSlot] = 0;
        }
        if (dirtyFlag && screenState != 12) {
            SoundPlayer.play(11, 0, 1);
        }
        updateFocus(menuSlot);
        return false;
    }

    private static void updateFocus(int currentMenu) {
        boolean focus;
        if (screenState == 16 && (focus = menuOverlay == null && !isChapterLocked(menuSelections[currentMenu])) != confirmEnabled) {
            confirmEnabled = focus;
            dirtyFlags[currentMenu] = true;
        }
    }

    private static void startMenuClose() {
        menuClosing = true;
        closeTimer = 0;
    }

    private static boolean isMenuCloseDone() {
        if (menuClosing && closeTimer >= 9) {
            return true;
        }
        return false;
    }

    private static void drawSoftKeyLabel(int textId, boolean center) {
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
        fontSprites[0].setPalette(0);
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
            drawMenu(targetSlot, menuSelections[1], false);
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


	private static int[] orderTable;
	private static int[] widthTable;
	private static int[] posTable;
	private static int[] frameTable;
	private static StringBuffer stringBuffer;
	private static boolean menuVisible;
	private static boolean levelCleared;
	static boolean keyRepeat;
	static boolean resumed;
	static boolean loaded;
	private static boolean saving;
	private static short[] soundIds;
	private static int garageLoadStep;
	static int volume;
	static boolean stateLocked;
	static byte[] saveData;
	private static int[] achievements;
	private static int[][] cellGrid;
	private static short[][] levelTimes;
	static boolean playerDirty;
	static Actor[] actors;
	static boolean scriptRunning;
	static boolean scriptFinished;
	private static String loadingLabel;
	private static String[] hintStrings;
	private static String[] hintLines;
	private static int[][] carColorTable;
	private static Actor[] garageCars;
	private static Actor[] garageStockCars;
	private static int garageCarIndex;
	private static int hubCarIndex;
	private static int slideOffset;
	private static boolean stepDone;
	private static int loadIndex;
	private static int[][] scriptSteps;
	private static int scriptIndex;
	static int[][][] levelParts;
	private static int popupKind;
	private static int scriptResult;
	private static int scriptTimer;

	private static void drawTitle(int text)
	{
		String title = getString(text);
		setClipRect(graphics, 0, 0, 320, 240);
		if (sprites[37] != null)
		{
			sprites[37].draw(graphics, 4, -7, 5, 0);
		}
		fontSprites[2].setAnimation(2);
		drawFontString(title, 2, 70, 16, 20);
	}

	private static void drawLoading(int current, int total)
	{
		drawLoadingScreen(current, total, false, false);
	}

	private static void drawLoadingScreen(int current, int total, boolean withHints,
		boolean loadFinished)
	{
		if (loadFinished)
		{
			current = total;
		}
		if (screenState != 10 && screenState != 11)
		{
			graphics.setColor(0);
			fillRectOnScreen(0, 0, 320, 240);
		}
		else
		{
			drawBackground(false, false);
		}
		if (withHints)
		{
			if (hintLines == null)
			{
				hintLines = new String[2];
				int i = 0;
				int last = -1;
				while (true)
				{
					int hintIndex = randomRange(0, 9);// a random hint
					if (last != hintIndex)
					{
						last = hintIndex;
						hintLines[i++] = hintStrings[hintIndex];
						if (i == hintLines.length)
						{
							break;
						}
					}
				}
			}

			setFillColor(0xD0111111);
			fillPatternRect(graphics, 0, 0, 320, 50);
			fillPatternRect(graphics, 0, 160, 320, 80);
			graphics.setColor(0xFF9C00);
			drawLineOnScreen(0, 50, 320, 50);
			drawLineOnScreen(0, 159, 320, 159);
		}
		sprites[40].draw(graphics, 0, 216, 215, 0);// the bar's background
		if (current > 0)
		{
			fillRect(216, 0, sprites[40].getFrameWidth(1) * current / total, 240);
			sprites[40].draw(graphics, 1, 216, 215, 0);
			fillRect(0, 0, 320, 240);
		}
		if (withHints)
		{
			fontSprites[1].setAnimation(0);
			drawWrappedFontText(graphics, hintLines[0], 1, 8, 10, 304, 240, 20);
			fontSprites[1].setAnimation(0);
			drawWrappedFontText(graphics, hintLines[1], 1, 8, 165, 304, 240, 20);// the loading hint
		}
		if (loadFinished && (animTick & 7) < 4)
		{
			fontSprites[0].setAnimation(0);
			drawLocalizedText(66, 0, 160, 150, 33);
			return;
		}
		if (!loadFinished)
		{
			// the progress shown stops at 100
			final int percentReal = Math.min(current * 100 / total, 100);
			fontSprites[1].setAnimation(0);
			if (dataPath.equals("/TH"))
			{
				drawFontString(loadingLabel + "¿ " + formatPercent(percentReal),
						1, 223, 230, 3);// the loading percentage
				return;
			}
			drawFontString(loadingLabel + " " + formatPercent(percentReal),
				1, 223, 230, 3);// the loading percentage
		}
	}

	private static boolean isCarOwned(int level)
	{
		// one bit of ownedCarFlags per car
		if ((ownedCarFlags >> level & 1) == 1)
		{
			return true;
		}
		return false;
	}

	private static void drawGarageCar(int car, int x, int y)
	{
		int carSprite = colorTable[car][1];
		if (isCarOwned(car))
		{
			/** Offset = cur slot * 2 + 1 */
			int indexOffset = (garageCars[car].skinIndex << 1) + 1;
			try
			{
				sprites[carSprite].setAnimation(carColorTable[car][indexOffset]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (isLockedByProgress(car))
		{
			sprites[carSprite].setAnimation(sprites[carSprite].getAnimationCount() - 1);
		}
		else
		{
			if (carSprite == 15)
			sprites[carSprite].setAnimation(sprites[carSprite].getAnimationCount() - 4 + (car - 8));
			else
			sprites[carSprite].setAnimation(sprites[carSprite].getAnimationCount() - 2);
		}
		sprites[carSprite].draw(graphics, 12, x, 230, 0);
		if (isLockedByProgress(car) && !isCarOwned(car))
		{
			sprites[38].draw(graphics, 2, x, 180, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawGarageScene(int title)
	{
		graphics.setColor(0);
		fillRectOnScreen(0, 0, 320, 240);
		// the background
		sprites[33].draw(graphics, 0, 140, 160, 0);

		if (sprites[39] != null)
		sprites[39].draw(graphics, 2, 140, 160, 0);

		// the title
		drawTitle(title);

		int spriteIndex = colorTable[garageCarIndex][1];
		if (sprites[spriteIndex] == null)
		{
			try {cacheSprite(spriteIndex, false);} catch (Exception e) {}
		}

		drawGarageCar(garageCarIndex, 175 + slideOffset, 230);

		if (slideOffset > 0)
		{
			int index = (garageCarIndex + colorTable.length - 1) % colorTable.length;
			// the previous car
			drawGarageCar(index, 175 + slideOffset - 320, 230);
			slideOffset -= 60;
			if (slideOffset < 0)
			{
				slideOffset = 0;
			}
		}
		else if (slideOffset < 0)
		{
			int index = (garageCarIndex + 1) % colorTable.length;
			// the next car
			drawGarageCar(index, 175 + slideOffset + 320, 230);
			slideOffset += 60;
			if (slideOffset > 0)
			{
				slideOffset = 0;
			}
		}

		// free the sprites of the cars not shown
		int carSprite = colorTable[garageCarIndex][1];
		int previousCarSprite = colorTable[(garageCarIndex + colorTable.length - 1) % colorTable.length][1];
		int nextCarSprite = colorTable[(garageCarIndex + 1) % colorTable.length][1];
			for (int i = 0; i < colorTable.length; i++)
			{
				spriteIndex = colorTable[i][1];
				if (spriteIndex == carSprite || spriteIndex == previousCarSprite || spriteIndex == nextCarSprite)
				{
					if (sprites[spriteIndex] == null)
					{
						try {cacheSprite(spriteIndex, false);} catch (Exception e) {}
					}
				}
				else
				{
					sprites[spriteIndex] = null;
				}
			}
	}

	private static void drawMoneyAndLevel()
	{
		fontSprites[0].setAnimation(0);
		drawFontString(formatMoney(playerMoney), 0, 15, 165, 6);
		if (dataPath.equals("/TH"))
		{
			drawFontString(getString(180) + "¿ " + (recordData[garageCarIndex] + 1),
					0, 15, 185, 6);
			return;
		}
		drawFontString(getString(180) + " " + (recordData[garageCarIndex] + 1),
			0, 15, 185, 6);
	}

	private static void updateMenuInput()
	{
		if (!menuClosing)
		{
			if (isKeyPressed(5) || isKeyPressed(11) ||
				isKeyPressed(Settings.swapSoftKeys ? 18 : 19))
			{
				SoundPlayer.play(12, 0, 0x01);
				startMenuClose();
				return;
			}
			if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18))
			{
				SoundPlayer.play(10, 0, 0x01);
				garageLoadStep = 0;
			}
			else if (keyState[1] < 0 || keyState[8] < 0)
			{
				garageHubSelection--;
				exitRequested = true;

				if (garageHubSelection < 0)
				{
					garageHubSelection = garageHubItems.length - 1;
				}
				if (garageHubItems.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}
			else
			{
				if (keyState[2] >= 0 && keyState[14] >= 0)
				{
					return;
				}
				garageHubSelection++;
				exitRequested = true;

				if (garageHubSelection >= garageHubItems.length)
				{
					garageHubSelection = 0;
				}
				if (garageHubItems.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}
		}
		else
		{
			if (!isMenuCloseDone())
			{
				return;
			}
			switch (garageHubItems[garageHubSelection])
			{
			case 27:
				break;
			case 29:
				hubCarIndex = garageCarIndex;
				changeState(76);
				slideOffset = 0;
				return;
			case 40:
				hubCarIndex = garageCarIndex;
				changeState(77);
				return;
			default:
				return;
			}
		}

		changeState(74);
	}

	private static void updateCarShop()
	{
		drawGarageScene(29);

		fontSprites[0].setAnimation(3);
		drawLocalizedText(colorTable[garageCarIndex][4], 0, 158, 51, 3);
		int x = 320 - 15 * (colorTable.length - 1);
		x >>= 1;
		sprites[31].draw(graphics, 0, 160, 76, 0);
		for (int i = 0; i < colorTable.length; i++)
		{
			if (i == garageCarIndex)
			{
				sprites[31].draw(graphics, 5, x, 75, 0);
			}

			graphics.setColor(0xF8D000);
			if (isLockedByProgress(i) && !isCarOwned(i))
			{
				sprites[31].draw(graphics, 7, x, 76, 0);
			}
			else
			{
				sprites[31].draw(graphics, 6, x, 76, 0);
				sprites[32].setAnimation((carColorTable[i][0]));
				sprites[32].draw(graphics, 0, x - 1, 76, 0);
			}
			x += 15;
		}
		int arrWidth = animTick % (sprites[31].getFrameCount(1) << 1) >> 1;
	    sprites[31].drawFrame(graphics, 1, arrWidth, 50, 51, 0);
	    sprites[31].drawFrame(graphics, 0, arrWidth, 270, 51, 0);
	    fontSprites[1].setAnimation(0);
		if (!isCarOwned(garageCarIndex))
		{
			if (popupState < 0)
			{
				fontSprites[0].setAnimation(0);
				drawFontString(formatMoney(colorTable[garageCarIndex][3]), 0, 160, 93,
					17);
			}
			drawMoneyAndLevel();
		}
		else
		{
			sprites[31].draw(graphics, 1, 344, 46, 0);
		    if (carColorTable[garageCarIndex].length > 2)
		    {
				sprites[31].drawFrame(graphics, 2, arrWidth, 20, 56, 0);
				sprites[31].drawFrame(graphics, 3, arrWidth, 20, 203, 0);
		    }
			// each skin takes two entries of carColorTable; rows 18 apart
			int y = 66;
			for (int i = 0; i < carColorTable[garageCarIndex].length;)
			{
				int frameIdx = 1;
				if (garageCars[garageCarIndex].skinIndex == (i >> 1))
				{
					frameIdx = 2;
				}
				sprites[32].setAnimation(carColorTable[garageCarIndex][i++]);
				sprites[32].draw(graphics, frameIdx, 20, y, 0);
				graphics.setColor(0xAAAAAA);
				drawRectOnScreen(6, y - 5 - 4, 29, 16);
				i++;
				y += 18;
			}
		}
		drawStatComparison(null);// the stat bars

		if (popupState > -1)
		{
			setFillColor(0xFFFBBD15);
			fillPatternRect(graphics, 0, 80, 320, 80);
			graphics.setColor(0xDBCB8B);
			drawRectOnScreen(0, 80, 319, 80);
			drawRectOnScreen(1, 81, 317, 78);
			fontSprites[0].setAnimation(1);
			drawWrappedFontText(graphics, getString(popupState), 0, 160, 120, 280, 240, 3);
			if (popupKind == 1)
			{
				drawSoftKeyLabel(6, Settings.swapSoftKeys);
				drawSoftKeyLabel(7, !Settings.swapSoftKeys);
			}
			else
			{
				drawSoftKeyLabel(1, Settings.swapSoftKeys);
			}
		}
		else
		{
			if (isCarOwned(garageCarIndex))
			{
				drawSoftKeyLabel(0, Settings.swapSoftKeys);
			}
			else
			{
				drawDialog(getString(32), Settings.swapSoftKeys);
			}
			drawSoftKeyLabel(2, !Settings.swapSoftKeys);
		}

		if (popupState < 0)
		{
			if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19))// the confirm soft key
			{
				if (isCarOwned(garageCarIndex))
				{
					garageStockCars[garageCarIndex].skinIndex = garageCars[garageCarIndex].skinIndex;
					changeState(75);
					return;
				}
				boolean canAfford = playerMoney >= colorTable[garageCarIndex][3];
				if (isLockedByProgress(garageCarIndex))
				{
					popupKind = 3;
					popupState = 444;
	                SoundPlayer.play(34, 0, 0x01);
				}
				else if (!canAfford)
				{
					// not enough money
					popupKind = 2;
					popupState = 33;
					SoundPlayer.play(34, 0, 0x01);
					return;
				}
				else
				{
					popupKind = 1;
					popupState = 436;
					SoundPlayer.play(12, 0, 0x01);
				}
				return;
			}
			if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18) && slideOffset == 0)
			{
				garageCarIndex = hubCarIndex;
				garageCars[garageCarIndex].skinIndex = garageStockCars[garageCarIndex].skinIndex;
				SoundPlayer.play(10, 0, 0x01);
				changeState(75);
				return;
			}

			if (keyState[3] < 0 || keyState[10] < 0)
			{
				garageCars[garageCarIndex].skinIndex = garageStockCars[garageCarIndex].skinIndex;
				garageCarIndex--;
				if (garageCarIndex < 0)
				{
					garageCarIndex = colorTable.length - 1;
				}
	            slideOffset = -320;
				if (colorTable.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}

			if (keyState[4] < 0 || keyState[12] < 0)
			{
				garageCars[garageCarIndex].skinIndex = garageStockCars[garageCarIndex].skinIndex;
				garageCarIndex++;
				if (garageCarIndex >= colorTable.length)
				{
					garageCarIndex = 0;
				}
	            slideOffset = 320;
				if (colorTable.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}

			if (keyState[1] < 0 || keyState[8] < 0)
			{
				if (isCarOwned(garageCarIndex))
				{
					if (carColorTable[garageCarIndex].length >> 1 > 1)
					{
						SoundPlayer.play(11, 0, 0x01);
					}
					garageCars[garageCarIndex].skinIndex--;
					if (garageCars[garageCarIndex].skinIndex < 0)
						{
							garageCars[garageCarIndex].skinIndex = (carColorTable[garageCarIndex].length >> 1) - 1;
						}
				}
				return;
			}

			if (keyState[2] >= 0 && keyState[14] >= 0)
			{
				return;
			}

			if (carColorTable[garageCarIndex].length >> 1 > 1)
			{
				SoundPlayer.play(11, 0, 0x01);
			}

			if (isCarOwned(garageCarIndex))
			{
				garageCars[garageCarIndex].skinIndex++;
				if (garageCars[garageCarIndex].skinIndex >= (carColorTable[garageCarIndex].length >> 1))
				{
					garageCars[garageCarIndex].skinIndex = 0;
				}
			}

		}
		else
		{
			if (isConfirmPressed())
			{
				if (popupKind == 1)
				{
					SoundPlayer.play(12, 0, 0x01);
				}
				else
				{
					SoundPlayer.play(10, 0, 0x01);
				}
				if (popupKind == 1)
				{
					ownedCarFlags = (short) (ownedCarFlags | 1 << garageCarIndex);
					playerMoney -= colorTable[garageCarIndex][3];
					// the hub returns to the bought car
					hubCarIndex = garageCarIndex;
					saveGame();
				}
				popupState = -1;
			}
			else if (isBackPressed())
			{
				if (popupKind == 1)
				{
					SoundPlayer.play(10, 0, 0x01);
					popupState = -1;
				}
			}
		}
	}

	private static void updateCarUpgrades()
	{
		byte upgradeLevel = recordData[garageCarIndex];
		drawGarageScene(40);

		fontSprites[0].setAnimation(3);
		drawLocalizedText(colorTable[garageCarIndex][4], 0, 158, 51, 3);
		int x = 320 - 15 * (colorTable.length - 1);
		x >>= 1;
		sprites[31].draw(graphics, 0, 160, 76, 0);
		for (int i = 0; i < colorTable.length; i++)
		{
			if (i == garageCarIndex)
			{
				sprites[31].draw(graphics, 5, x, 75, 0);
			}

			graphics.setColor(0xF8D000);
			if (isLockedByProgress(i) && !isCarOwned(i))
			{
				sprites[31].draw(graphics, 7, x, 76, 0);
			}
			else
			{
				sprites[31].draw(graphics, 6, x, 76, 0);
				sprites[32].setAnimation(carColorTable[i][0]);
				sprites[32].draw(graphics, 0, x - 1, 76, 0);
			}
			x += 15;
		}
		int arrWidth = animTick % (sprites[31].getFrameCount(1) << 1) >> 1;
		sprites[31].drawFrame(graphics, 1, arrWidth, 50, 51, 0);
		sprites[31].drawFrame(graphics, 0, arrWidth, 270, 51, 0);

		drawStatComparison(isCarOwned(garageCarIndex) ? levelParts[garageCarIndex]
                    : null);
		if (popupState < 0 && isCarOwned(garageCarIndex) && upgradeLevel < upgradeTier - 1)
		{
			fontSprites[0].setAnimation(0);
			drawFontString(formatMoney(levelParts[garageCarIndex][upgradeLevel][2]),
				0, 160, 93, 17);
		}
		drawMoneyAndLevel();
		if (popupState > -1)
		{
			setFillColor(0xFFFBBD15);
			fillPatternRect(graphics, 0, 80, 320, 80);
			graphics.setColor(0xDBCB8B);
			drawRectOnScreen(0, 80, 319, 80);
			drawRectOnScreen(1, 81, 317, 78);
			fontSprites[0].setAnimation(1);
			drawWrappedFontText(graphics, getString(popupState), 0, 160, 120, 280, 240, 3);
			if (popupKind == 1)
			{
				drawSoftKeyLabel(6, Settings.swapSoftKeys);
				drawSoftKeyLabel(7, !Settings.swapSoftKeys);
			}
			else
			{
				drawSoftKeyLabel(1, Settings.swapSoftKeys);
			}
		}
		else
		{
			if (isCarOwned(garageCarIndex) && upgradeLevel < upgradeTier - 1)
			{
				// buy
				drawDialog(getString(40), Settings.swapSoftKeys);
			}
			drawSoftKeyLabel(2, !Settings.swapSoftKeys);
		}
		if (popupState < 0)
		{
			if (isCarOwned(garageCarIndex)
                     && isKeyPressed(Settings.swapSoftKeys ? 18 : 19))
			{
				if (upgradeLevel < upgradeTier - 1)
				{
					SoundPlayer.play(12, 0, 0x01);
					if (playerMoney < levelParts[garageCarIndex][upgradeLevel][2])
					{
						// not enough money
						popupKind = 2;
						popupState = 33;
						return;
					}

					popupKind = 1;
					popupState = 437;
				}
			}
			else
			{
				if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18) && slideOffset == 0)
				{
					SoundPlayer.play(10, 0, 0x01);
					garageCarIndex = hubCarIndex;
					changeState(75);
					return;
				}

				if (keyState[3] < 0 || keyState[10] < 0)
				{
					garageCarIndex--;
					if (garageCarIndex < 0)
					{
						garageCarIndex = colorTable.length - 1;
					}
		            slideOffset = -320;
					if (colorTable.length > 1)
					{
						SoundPlayer.play(11, 0, 0x01);
					}
					return;
				}

				if (keyState[4] < 0 || keyState[12] < 0)
				{
					garageCarIndex++;
					if (garageCarIndex >= colorTable.length)
					{
						garageCarIndex = 0;
					}
		            slideOffset = 320;
					if (colorTable.length > 1)
					{
						SoundPlayer.play(11, 0, 0x01);
					}
					return;
				}
			}
		}
		else
		{
			if (popupKind == 1)
			{
				if (isConfirmPressed())
				{
					SoundPlayer.play(12, 0, 0x01);
					garageCars[garageCarIndex].upgradedPower = garageStockCars[garageCarIndex].upgradedPower;
					garageCars[garageCarIndex].upgradedHandling = garageStockCars[garageCarIndex].upgradedHandling;
					garageCars[garageCarIndex].speed = garageStockCars[garageCarIndex].speed;
					System.arraycopy(garageStockCars[garageCarIndex].statUpgradeLevels, 0,
						garageCars[garageCarIndex].statUpgradeLevels, 0,
						garageStockCars[garageCarIndex].statUpgradeLevels.length);
					System.arraycopy(garageStockCars[garageCarIndex].statUpgradeCosts, 0,
						garageCars[garageCarIndex].statUpgradeCosts, 0,
						garageStockCars[garageCarIndex].statUpgradeCosts.length);
					System.arraycopy(garageStockCars[garageCarIndex].statUpgradeMaxed, 0,
						garageCars[garageCarIndex].statUpgradeMaxed, 0,
						garageStockCars[garageCarIndex].statUpgradeMaxed.length);
					recordData[garageCarIndex] += 1;
					playerMoney -= levelParts[garageCarIndex][upgradeLevel][2];
					garageCars[garageCarIndex].applyUpgrade(garageCarIndex);
					saveGame();
					SoundPlayer.play(12, 0, 0x01);
					popupState = -1;
				}
				else if (isBackPressed())
				{
					SoundPlayer.play(10, 0, 0x01);
					popupState = -1;
				}
			}
			else
			{
				if (isConfirmPressed())
				{
					SoundPlayer.play(12, 0, 0x01);
					popupState = -1;
				}
			}
		}
	}

	/** Loads the garage (73) step by step, one step per frame */
	private static void loadGarage()
	{
		if (garageLoadStep == 0)
		{
			SoundPlayer.stopAll();
			graphics.setColor(0);
			fillRect(0, 0, 320, 240);
			fillRectOnScreen(0, 0, 320, 240);
			stepDone = true;
		}
		if (garageLoadStep < 9 && stepDone)
		{
			garageLoadStep++;
			stepDone = false;
			loadIndex = 0;
		}
		drawLoadingScreen(garageLoadStep, 8, true, garageLoadStep == 9);
		switch (garageLoadStep)
		{
		case 1:
			garageCars = new Actor[colorTable.length];
			garageStockCars = new Actor[colorTable.length];
			break;
		case 2:
			{
				int index = loadIndex;
				if (++loadIndex >= colorTable.length)
				{
					stepDone = true;
				}
				garageCars[index] = new Actor(0);
				loadLevelData(colorTable[index][0], garageCars[index]);
				garageCars[index].skinIndex = 0;
				garageStockCars[index] = new Actor(1);
				loadLevelData(colorTable[index][0], garageStockCars[index]);
				return;
			}
		case 3:
			{
				garageCarIndex = chosenCar;
				int index = loadIndex;
				if (++loadIndex >= carColorTable[garageCarIndex].length)
				{
					stepDone = true;
				}
				// odd entries are skin numbers
				if (carColorTable[garageCarIndex][index] == defaultSkin && (index & 1) != 0)
				{
					garageCars[garageCarIndex].skinIndex = index >> 1;
					garageStockCars[garageCarIndex].skinIndex = index >> 1;
					return;
				}
				return;
			}
		case 4:
			openResource("/7");
			cacheSprite(31, true);
			cacheSprite(32, true);
			cacheSprite(33, true);
			break;
		case 5:
			{
				int index = loadIndex;
				if (++loadIndex >= colorTable.length)
				{
					stepDone = true;
				}
				int spriteIndex = colorTable[index][1];
				sprites[spriteIndex] = null;
				int carSprite = colorTable[garageCarIndex][1];
				int previousCarSprite = colorTable[(garageCarIndex + colorTable.length - 1) % colorTable.length][1];
				int nextCarSprite = colorTable[(garageCarIndex + 1) % colorTable.length][1];
				if (spriteIndex == carSprite || spriteIndex == previousCarSprite || spriteIndex == nextCarSprite)
				{
					cacheSprite(spriteIndex, false);
				}
				return;
			}
		case 6:
			reapplyCarUpgrades();
			break;
		case 7:
			System.gc();
			break;
		case 8:
			System.gc();
			break;
		case 9:
			if (!isKeyPressed(5) && !isKeyPressed(11))
			{
				break;
			}
			changeState(gotoState);
			garageHubSelection = 0;
			garageLoadStep = 0;
			break;
		default:
			return;
		}
		stepDone = true;
	}

	private static void runScriptStep(int step)
	{
		if (scriptSteps == null)
		{
			return;
		}
		scriptIndex = step;
		switch (scriptSteps[step][0])
		{
		case 0:
			try
			{
				runScriptAction();
				return;
			}
			catch (Exception e)
			{
				return;
			}
		case 5:
			{
				int action = scriptSteps[step][1];
				scriptResult = action;
				switch (action)
				{
				case 0:
					break;
				case 1:
					player.respawn(actors[0].posX, actors[0].posY, actors[0].floor - 1, actors[0].velX,
							actors[0].velY, actors[0].direction, player.direction, toFixed(80));
					playerDirty = false;
					break;
				default:
					scriptResult = -1;
					break;
				}
				if (scriptResult >= 0)
				{
					changeState(86);
					stateLocked = true;
					scriptTimer = 0;
				}
				break;
			}
		default:
			break;
		}
	}

	public static void onScriptEvent(int eventType)
	{
		if (scriptSteps == null)
		{
			return;
		}
		if (scriptSteps[scriptIndex][0] == eventType)
		{
			if (scriptIndex == scriptSteps.length - 1)
			{
				scriptRunning = false;
				scriptFinished = true;
				scriptSteps = null;
				return;
			}
			runScriptStep(scriptIndex + 1);
		}
	}

	private static int findImageRow(int id)
	{
		for (int i = 0; i < imageTable.length; i++)
		{
			if (imageTable[i][6] == id)
			{
				return i;
			}
		}
		return 0;
	}

	private static boolean hasCell(int row, int col)
	{
		if (cellGrid[row][col] != -1)
		{
			return true;
		}
		return false;
	}

	private static boolean isRestricted(int id)
	{
		return false;
	}


    private static int playerTileX;
    private static int promptAnswer;
    private static int bossState;
    private static boolean exitRequested2;
    private static int slideIndex;
    private static short[][][] scrollTargets;
    private static short[][][] scrollItems;

    private static void updateLevelLoading() {
        if (introStep == 0) {
            setClip(0, 0, 320, 240);
            graphics.setColor(0);
            fillVisibleRect(0, 0, 320, 240);
            drawLoadingScreen(introStep + 1, 3, true, false);
            bossState = promptAnswer;
            SoundPlayer.stop();
            clearKeys();
            ++introStep;
            exitRequested2 = true;
        } else if (introStep == 1) {
            drawLoadingScreen(introStep + 1, 3, true, false);
            ++introStep;
            confirmFlag = false;
            playerTileX = player.mapY;
            startColumn = player.column;
            startTrack = player.track;
            if (startColumn <= 0) {
                startColumn = 1;
            } else if (startColumn >= tileHeights[player.track]) {
                startColumn = tileHeights[player.track] - 1;
            }
        } else if (introStep == 2) {
            drawLoadingScreen(introStep + 1, 3, true, false);
            introStep = 0;
            changeState(83);
            bossState = -1;
            stageIndex = 0;
            actionIndex = 0;
            introTimer = 0;
            lastSelectedUnit = 0;
            if (activeCarSet != mapCarSets[0]) {
                activeCarSet = mapCarSets[0];
                loadCarSprites();
            }
            startLevel(stageIndex);
            saveGame();
            exitRequested2 = false;
        }

    }

    private static void startNextRouteStep() {
        loadedSubMap = cursorData[currentRouteRow][1];
        if (currentRouteStep < 0) {
            currentRouteStep = 1;
            modeIndex = 0;
        }
        lastSelectedUnit = currentRouteStep;
        if (loadedCity == cursorData[currentRouteRow][0]) {
            if (introStep == 0) {
                graphics.setColor(0);
                fillVisibleRect(0, 0, 320, 240);
                drawLoadingScreen(1, 4, false, false);
                bossState = 6;
                ++introStep;
            } else {
                bossState = -1;
                introStep = 0;
                actionIndex = mapActionIds[lastSelectedUnit];
                stageIndex = actionStages[actionIndex][0];
                missionType = stageMissionTypes[stageIndex];
                startTrack = -1;
                confirmFlag = false;
                if (activeCarSet != mapCarSets[loadedSubMap]) {
                    activeCarSet = mapCarSets[loadedSubMap];
                    loadCarSprites();
                }
                changeState(50);
            }
        } else {
            unloadLevel();
            currentMap = loadedCity = cursorData[currentRouteRow][0];
            changeState(37);
        }
    }

    private static void fillTranslucentBand(int x, int y, int width, int height, int alpha, int rgb) {
        fillTranslucentRect(0, y, 320, height, alpha, rgb, false);
    }

    private static void fillTranslucentRect(int x, int y, int width, int height, int alpha, int rgb, boolean bordered) {
        // pack alpha into the top byte of the colour
        setFillColor(rgb & 0xffffff | alpha << 24);
        fillPatternRect(graphics, x, y, width, height);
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
            items[slideIndex][0] -= 1000 * frameDelta >> 10;
            items[slideIndex][1] += 113 * frameDelta >> 10;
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
                items[i][0] += (stepX * frameDelta >> 10) * (i - pivot);
                items[i][1] += (300 * frameDelta >> 10) * (i - pivot);
                if (items[i][1] > 0 && items[i][1] < 240) {
                    allOffScreen = false;
                }
            }
        }
        return allOffScreen;
    }


    private static int[][] stageEntries;
    private static int[] chapterMenu;
    private static int[] optionsMenu;
    private static int[] optionsMenuFull = menuItemIds;
    private static int[] optionsMenuShort = shortMenuItemIds;
    private static int[] sizeTable;
    private static int[] limitTable;
    private static int[] rangeTable;
    private static int[] stepTable;
    private static int[] flagTable;
    // Entry layout: state, left and right soft key, then one action per item
    private static int[][] menuRegistry = screenLayouts;
    private static int returnState;
    private static boolean saveFlag;
    static boolean loadedFlag;
    private static boolean returnedFromHelp;
    private static boolean startFlag;
    private static int menuSlot;
    private static String appVersion;
    private static boolean menuReady;
    private static int chapterIndex;
    static int currentStage;
    private static int selectedStage;
    private static int currentLevel;
    private static byte listItemCount;
    private static boolean extraOption;
    private static boolean vibrationOn;
    private static byte cursorX3;
    private static int[] animTimes;
    private static int[][] groupTable;
    private static int[] eventTable;
    static int menuTimer;
    private static boolean fadeIn;
    static int messageCount;
    private static int portraitSprite;
    private static int[][] stageTable;
    private static int[][] storyPages;
    private static int[][] eventScripts;
    private static boolean debugFlag;
    static int eventIndex;
    private static int pageIndex;
    private static int storyRow;
    static int[] stageScores;
    static int[] stageTimes;
    private static int[] rankScores;
    private static int[] rankLevels;
    private static int[] rankFlags;
    private static int fr;
    private static int fc = -1;
    private static int stageFlag;
    static int pos;
    static boolean mo_ref;
    private static short[][] recordBuffer;
    private static boolean newGameStarted;
    private static boolean mo_cut;
    private static boolean shortcutUnlocked;
    private static boolean shortcutEnabled;
    private static int shortcutKey;
    private static int bossCounter;
    private static boolean backPending;
    private static boolean musicChanged;
    private static boolean effectsChanged;
    private static boolean exitRequest;
    private static int frameIdx;
    private static int bossNo;
    private static int gameMode;
    private static byte pendingChapters;
    private static short session;
    private static byte[] stockCounts;
    private static boolean menuEntered;
    private static int backKey;
    private static int[] unlockedCars;
    private static boolean[] rewardSpriteLoaded;
    private static int countBranch;
    static int blinkTick;
    private static InputStream resourceStream;
    private static byte[][] dataPages;

    private void updateScene() throws IOException {
        boolean scriptDone = false;
        switch (screenState) {
            case 0:
                if (introStep == 0) {
                    graphics.setColor(0x000000);
                    fillRect(0, 0, 320, 240);
                    if (SoundPlayer.getLoadedCount() < 19) {
                        SoundPlayer.releaseAll();
                    }
                    introStep++;
                    return;
                }
                if (introStep == 1) {
                    saveGame();
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    if (!SoundPlayer.loadNext()) {
                        introStep++;
                        return;
                    }
                    break;
                }
                changeState(-1);
                return;
            case 8:
                if (fastMode) {
                    needsRedraw = false;
                }
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillRectOnScreen(0, 0, 320, 240);
                    introStep = 1;
                    drawLoadingScreen(0, 10, false, false);
                    introStep = 2;
                    return;
                }
                if (introStep == 1) {
                    drawLoadingScreen(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    if (needsRedraw) {
                        System.gc();
                        loadStep = 0;
                        needsRedraw = false;
                    }
                    drawLoadingScreen(loadStep + 2, 10, false, false);
                    if (loadGameStep()) {
                        if (gotoState != 12 && gotoState != 20) {
                            SoundPlayer.play(0, 0, 1);
                        }
                        if (gotoState != 12) {
                            startFlag = true;
                        }
                        if (gotoState == 14) {
                            loadResource(dataPath, 0); // the main menu's texts are the front end's (this load ends with the game's)
                        }
                        clearKeys();
                        changeState(gotoState);
                        fadeIn = false;
                        return;
                    }
                }
                break;
            case 9:
                if (gotoState == 37) {
                    drawLoadingScreen(0, 2, true, false);
                } else {
                    drawLoadingScreen(introStep, 2, false, false);
                }
                if (introStep == 1) {
                    SoundPlayer.stopAll();
                    for (int i = 0; i < menuSelections.length; i++) {
                        menuSelections[i] = 0;
                    }
                    releaseDataPages();
                    appVersion = null;
                    charWidths = null;
                } else if (introStep == 2) {
                    changeState(gotoState);
                }
                introStep++;
                return;
            case 10:
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillRectOnScreen(0, 0, 320, 240);
                    introStep = 1;
                    if (dataPages == null) {
                        InputStream previousStream = resourceStream;
                        resourceStream = openStream("/0");
                        int count = readInt(resourceStream);
                        dataPages = new byte[count][];
                        for (int i = 0; i < count; i++) {
                            int len = readInt(resourceStream);
                            dataPages[i] = new byte[len];
                            readFully(dataPages[i], 0, len);
                        }
                        try {
                            resourceStream.close();
                        } catch (Exception ignored) {
                        }
                        resourceStream = previousStream;
                    }
                    SoundPlayer.init();
                    openResource("/3");
                    loadFont(2, 1);
                    drawLoadingScreen(0, 10, false, false);
                    return;
                }
                if (introStep == 1) {
                    loadStep = 0;
                    drawLoadingScreen(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    drawLoadingScreen(loadStep + 2, 10, false, false);
                    if (loadGameStep()) {
                        loadResource(dataPath, 0); // the sound prompt's texts are the front end's (this load ends with the game's)
                        changeState(12);
                        clearKeys();
                        return;
                    }
                }
                break;
            case 11:
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillRectOnScreen(0, 0, 320, 240);
                    introStep = 1;
                    drawLoadingScreen(0, 10, false, false);
                    return;
                }
                if (introStep == 1) {
                    loadStep = 0;
                    drawLoadingScreen(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    drawLoadingScreen(loadStep + 2, 10, false, false);
                    if (loadMenuStep()) {
                        SoundPlayer.play(0, 0, 1);
                        changeState(13);
                        clearKeys();
                        return;
                    }
                }
                break;
            case 12:
                if (introStep == 0) {
                    introStep++;
                    return;
                }
                updateDialog(1, 37);
                if (promptAnswer != -1) {
                    if (musicOn = promptAnswer == 6) {
                        effectsOn = !musicOn;
                        enableSound();
                    }
                    SoundPlayer.play(12, 0, 1);
                    saveGame();
                    startFlag = true;
                    changeState(11);
                    return;
                }
                break;
            case 13:
                if (needsRedraw) {
                    needsRedraw = false;
                }
                if (fastMode && (effectsOn || musicOn) && SoundPlayer.getLoadedCount() == 0) {
                    SoundPlayer.loadNext();
                }
                if (introStep == 0) {
                    introStep++;
                    leftPanel.start(0, -1);
                    rightPanel.start(0, 1);
                    SoundPlayer.play(31, 0, 1);
                } else if (introStep == 1 && leftPanel != null) {
                    leftPanel.update(frameDelta);
                    rightPanel.update(frameDelta);
                    graphics.setColor(0xFFFFFF);
                    fillRect(0, 0, 320, 240);
                    if (leftPanel.isFinished()) {
                        leftPanel.start(1, -1);
                        introStep++;
                    }
                    leftPanel.draw();
                    rightPanel.draw();
                }
                if (introStep == 2) {
                    setClip(0, 0, 320, 240);
                    if (leftPanel != null) {
                        graphics.setColor(0x000000);
                        fillRect(0, 0, 320, 240);
                        leftPanel.draw();
                    }
                    if ((blinkTick & 0x1FF) <= 0xFF) {
                        drawLocalizedText(22, 0, 160, 215, 33);
                    }
                    if (!isKeyPressed(11) && !isKeyPressed(5)) {
                        break;
                    }
                    SoundPlayer.play(12, 0, 1);
                    menuSelections[0] = 0;
                    session = 4095;
                    blend = 31;
                    cursorX3 = 31;
                    for (int i = 0; i < stockCounts.length; i++) {
                        stockCounts[i] = 3;
                    }
                    changeState(14);
                    rightPanel = null;
                    leftPanel = null;
                    sprites[1] = null;
                    sprites[2] = null;
                    return;
                }
                break;
            case 14:
                {
                    clearMenuOverlays();
                    // Rebuild the main menu entries
                    if (needsRedraw) {
                        int[] icon = new int[16];
                        int[] type = new int[16];
                        int cursor = 0;
                        menuReady = false;
                        if (!debugFlag) {
                            if (fr <= 0 && fc < 0) {
                                type[0] = 12;
                                icon[0] = 28;
                                cursor++;
                            } else {
                                type[0] = 2;
                                icon[0] = 56;
                                cursor++;
                            }
                        }
                        type[cursor] = 2;
                        icon[cursor] = 29;
                        cursor++;
                        if (bonusEnabled) {
                            type[cursor] = 10;
                            icon[cursor] = 177;
                            cursor++;
                        }
                        if (Features.isAvailable()) {
                            type[cursor] = 9;
                            icon[cursor] = 30;
                            cursor++;
                            if (Features.hasExtra()) {
                                type[cursor] = 13;
                                icon[cursor] = 31;
                                cursor++;
                            }
                        }
                        if (chapterMenuOpen == 1) {
                            type[cursor] = 11;
                            icon[cursor] = 63;
                            cursor++;
                        }
                        type[cursor] = 4;
                        icon[cursor] = 33;
                        cursor++;
                        type[cursor] = 5;
                        icon[cursor] = 34;
                        cursor++;
                        type[cursor] = 6;
                        icon[cursor] = 36;
                        cursor++;
                        type[cursor] = 7;
                        icon[cursor] = 64;
                        cursor++;
                        int[] trimmed = new int[cursor];
                        System.arraycopy(icon, 0, trimmed, 0, cursor);
                        menuRegistry[0] = new int[cursor + 3];
                        menuRegistry[0][0] = 14;
                        menuRegistry[0][1] = -1;
                        menuRegistry[0][2] = 0;
                        System.arraycopy(type, 0, menuRegistry[0], 3, cursor);
                        setMenuItems(trimmed);
                    }
                    int[] targets = menuItemTexts;
                    if (needsRedraw) {
                        if (saveFlag) {
                            if (introStep == 0 && previousState != 20 && previousState != 22 && previousState != 15) {
                                SoundPlayer.play(0, 0, 1);
                            }
                            resetMenuAnimation(0);
                        }
                        needsRedraw = false;
                        introStep = 0;
                        dirtyFlags[0] = true;
                        initSlideIn(14);
                    }
                    if (introStep == 0) {
                        if (frameTime < (1000 << 12) / 1000) {
                            setClip(0, 0, 320, 240);
                            resetMenuAnimation(0);
                            drawSoftKeyLabel(menuRegistry[currentRow][1], !Settings.swapSoftKeys);
                            drawSoftKeyLabel(menuRegistry[currentRow][2], Settings.swapSoftKeys);
                            if (updateSlideIn(14)) {
                                introStep++;
                            }
                        }
                        dirtyFlags[0] = true;
                    }
                    if (introStep == 1) {
                        dirtyFlags[0] = true;
                        if (handleMenuInput(0, targets.length, 1, 8, 2, 14, true)) {
                            startMenuClose();
                        }
                        if (isMenuCloseDone() && scatterItems(14, menuSelections[0] - choiceBase)) {
                            if (targets[menuSelections[0]] == 29) {
                                if (fr > 0 || fc >= 0) {
                                    changeState(26);
                                    return;
                                }
                                fc = 1;
                                saveGame();
                            }
                            enterMenuItem(menuSelections[0]);
                        }
                    }
                    if (dirtyFlags[0] || frameIdx < 6) {
                        dirtyFlags[0] = false;
                        setClip(0, 0, 320, 240);
                        setMenuItems(targets);
                        drawMenu(14, menuSelections[0], true);
                    }
                    finishMenuFrame();
                    return;
                }
            case 15:
                updateDialog(1, 25);
                if (promptAnswer == 6) {
                    SoundPlayer.play(12, 0, 1);
                    menuSelections[1] = 1;
                    enterMenuItem(menuSelections[1]);
                    return;
                }
                if (promptAnswer == 7) {
                    SoundPlayer.play(10, 0, 1);
                    popMenu();
                    return;
                }
                break;
            case 16:
                {
                    dirtyFlags[1] = true;
                    if (introStep == 0) {
                        initSlideIn(10);
                        introStep++;
                    }
                    if (introStep == 1) {
                        if (updateSlideIn(10)) {
                            introStep++;
                            menuEntered = true;
                            resetCursor(1);
                        }
                    } else if (introStep == 2) {
                        int[] items = chapterMenu;
                        listItemCount = (byte) items.length;
                        if (!menuClosing) {
                            if (handleMenuInput(1, listItemCount, 1, 8, 2, 14, true)) {
                                startMenuClose();
                            }
                            if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                                SoundPlayer.play(10, 0, 1);
                                backPending = true;
                            }
                            if (backPending && scatterItems(10, menuSelections[1] - choiceBase << 1)) {
                                popMenu();
                                backPending = false;
                            }
                        } else if (isMenuCloseDone() && scatterItems(10, menuSelections[1] - choiceBase)) {
                            // Chapter items use text ids starting at 171
                            for (int i = 0; i < listItemCount; i++) {
                                if (items[menuSelections[1]] == i + 171) {
                                    changeState(17);
                                    chapterIndex = i;
                                    loadedSubMap = 0;
                                    stageFlag = 0;
                                    eventIndex = 0;
                                    assetsReady = false;
                                    gameMode = 1;
                                    newChapterFlags &= ~(1 << chapterIndex);
                                    dialog = null;
                                    break;
                                }
                            }
                        }
                    }
                    int[] items = chapterMenu;
                    if (dirtyFlags[1] || frameIdx < 6) {
                        dirtyFlags[1] = false;
                        setClip(0, 0, 320, 240);
                        setMenuItems(items);
                        drawMenu(10, menuSelections[1], true);
                    }
                    finishMenuFrame();
                    return;
                }
            case 17:
                currentStage = selectedStage;
                currentLevel = selectedLevel;
                pos = 0;
                loadedCity = chapterIndex;
                SoundPlayer.play(12, 0, 1);
                setStateWithTarget(9, 37);
                return;
            case 18:
                {
                    if (introStep == 0) {
                        initSlideIn(4);
                        introStep++;
                    } else if (introStep == 1) {
                        dirtyFlags[menuSlot] = true;
                        if (updateSlideIn(4)) {
                            introStep++;
                        }
                        resetCursor(menuSlot);
                    } else if (introStep == 2) {
                        dirtyFlags[menuSlot] = true;
                        if (!menuClosing) {
                            if (handleMenuInput(menuSlot, listItemCount, 1, 8, 2, 14, true)) {
                                startMenuClose();
                            }
                            if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                                SoundPlayer.play(10, 0, 1);
                                backPending = true;
                            }
                            if (backPending && scatterItems(4, menuSelections[menuSlot] - choiceBase)) {
                                popMenu();
                                backPending = false;
                            }
                        } else if (isMenuCloseDone() && scatterItems(4, menuSelections[menuSlot] - choiceBase)) {
                            int selected = menuSelections[menuSlot];
                            changeState(17);
                            chapterIndex = stageEntries[selected][1];
                            fr = selected;
                            gameMode = selected >= 1 ? 1 : 0;
                            loadedSubMap = (byte) stageEntries[selected][2];
                            fc = 1;
                            stageFlag = 1;
                            assetsReady = true;
                        }
                    }
                    int[] items = new int[stageEntries.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = stageEntries[i][0];
                    }
                    listItemCount = (byte) items.length;
                    if (dirtyFlags[menuSlot]) {
                        dirtyFlags[menuSlot] = false;
                        setClip(0, 0, 320, 240);
                        setMenuItems(items);
                        drawMenu(4, menuSelections[menuSlot], true);
                        fontSprites[1].setPalette(1);
                        drawFontString("" + (menuSelections[menuSlot] + 1) + "/" + items.length, 1, 160, 220, 33);
                    }
                    finishMenuFrame();
                    return;
                }
            case 20:
                if (introStep == 0) {
                    initSlideIn(12);
                    introStep = 1;
                    if (fr <= 0 && fc < 0) {
                        optionsMenu = optionsMenuShort;
                    } else {
                        optionsMenu = optionsMenuFull;
                    }
                    listItemCount = (byte) optionsMenu.length;
                    setMenuItemsWithValues(optionsMenu, listItemCount);
                } else if (introStep == 1) {
                    dirtyFlags[1] = true;
                    if (updateSlideIn(12)) {
                        introStep = 2;
                    }
                } else if (introStep == 2) {
                    listItemCount = (byte) optionsMenu.length;
                    if (previousState == 14) {
                        resetCursor(1);
                    } else {
                        int kept = menuSelections[1];
                        resetCursor(1);
                        menuSelections[1] = kept;
                    }
                    int item = menuSelections[1];
                    boolean changed = false;
                    if (optionsMenu[item] == 68) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                            if (musicOn) {
                                effectsOn = musicOn = !musicOn;
                            } else if (effectsOn) {
                                musicChanged = !(musicOn = !(effectsOn = !effectsOn));
                            } else {
                                effectsOn = !effectsOn;
                                effectsChanged = true;
                            }
                            if (musicOn || effectsOn) {
                                enableSound();
                            }
                            if (!musicOn && !effectsOn) {
                                SoundPlayer.releaseAll();
                            }
                            changed = true;
                        }
                    } else if (optionsMenu[item] == 66
                            && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
                        vibrationOn = !vibrationOn;
                        changed = true;
                    }
                    dirtyFlags[1] = changed;
                    if (!menuClosing) {
                        if (handleMenuInput(1, listItemCount, 1, 8, 2, 14, true)) {
                            if (optionsMenu[menuSelections[1]] != 70 && optionsMenu[menuSelections[1]] != 34
                                    && optionsMenu[menuSelections[1]] != 36) {
                                saveGame();
                            } else {
                                startMenuClose();
                            }
                        }
                        if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                            SoundPlayer.play(10, 0, 1);
                            backPending = true;
                        }
                        if (backPending) {
                            if (scatterItems(12, menuSelections[1] - choiceBase << 1)) {
                                popMenu();
                                backPending = false;
                            }
                            dirtyFlags[1] = true;
                        }
                    } else if (menuClosing && isMenuCloseDone() && scatterItems(12, menuSelections[1] - choiceBase << 1)) {
                        if (optionsMenu[menuSelections[1]] == 70) {
                            changeState(26);
                        } else if (optionsMenu[menuSelections[1]] == 34) {
                            changeState(21);
                            menuSelections[2] = 0;
                        } else if (optionsMenu[menuSelections[1]] == 36) {
                            changeState(22);
                        }
                    }
                }
                if (dirtyFlags[1] || frameIdx < 6) {
                    dirtyFlags[1] = false;
                    setMenuItemsWithValues(optionsMenu, listItemCount);
                    for (int i = 0; i < listItemCount; i++) {
                        int state = -1;
                        if (optionsMenu[i] == 68) {
                            state = musicOn ? 74 : 75;
                        } else if (optionsMenu[i] == 66) {
                            state = vibrationOn ? 76 : 77;
                        }
                        choiceStates[i] = state;
                    }
                    setClip(0, 0, 320, 240);
                    drawMenu(12, menuSelections[1], true);
                }
                finishMenuFrame();
                return;
            case 21:
                {
                    if (needsRedraw) {
                        dirtyFlags[2] = true;
                        needsRedraw = false;
                        setClip(0, 0, 320, 240);
                        returnedFromHelp = false;
                    }
                    setClip(0, 0, 320, 240);
                    drawBackground(false, false);
                    setFillColor(0xC0000000);
                    fillPatternRect(graphics, 0, 0, 320, 240);
                    fontSprites[0].setPalette(2);
                    drawTitle(34);
                    drawSoftKeyLabel(2, !Settings.swapSoftKeys);
                    fontSprites[1].setPalette(0);
                    drawWrappedFontText(graphics, getString(91 + menuSelections[2]), 1, 160, 120, 220, 240, 3);
                    drawFontString("" + (menuSelections[2] + 1) + "/" + 7, 1, 160, 210, 17);
                    dirtyFlags[2] = false;
                    drawAnimatedIcon(30, arrowY, 1);
                    drawAnimatedIcon(290, arrowY, 0);
                    handleMenuInput(2, 7, 3, 10, 4, 12, true);
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        SoundPlayer.play(10, 0, 1);
                        returnedFromHelp = true;
                        changeState(14);
                        return;
                    }
                    break;
                }
            case 22:
                if (fastMode) {
                    needsRedraw = true;
                }
                updateCredits();
                return;
            case 23:
                setClip(0, 0, 320, 240);
                drawBackground(false, false);
                setFillColor(0xC0000000);
                fillPatternRect(graphics, 0, 0, 320, 240);
                drawSoftKeyLabel(1, Settings.swapSoftKeys);
                fontSprites[2].setPalette(2);
                drawWrappedFontText(graphics, getString(151), 2, 160, 80, 290, 240, 3);
                if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(backKey)) {
                    break;
                }
                changeState(4);
                return;
            case 26:
                if (previousState == 44) {
                    updateDialog(1, 50);
                } else {
                    int kept = menuSelections[1];
                    updateDialog(1, 50);
                    menuSelections[1] = kept;
                }
                if (promptAnswer != -1) {
                    if (promptAnswer == 6) {
                        resetForNewGame();
                        saveGame();
                        menuSelections[1] = 0;
                        if (previousState == 14) {
                            fc = 1;
                            tallyRow = 0;
                            newGameStarted = true;
                            changeState(33);
                            SoundPlayer.play(12, 0, 1);
                            return;
                        }
                    }
                    changeState(previousState);
                    SoundPlayer.play(10, 0, 1);
                    return;
                }
                break;
            case 27:
                {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillRectOnScreen(0, 0, 320, 240);
                    drawLoadingScreen(loadStep, 5, false, false);
                    switch (loadStep) {
                        case 0:
                            unloadLevel();
                            break;
                        case 1:
                            openResource("/7");
                            break;
                        case 3:
                            closeResource();
                            break;
                        case 4:
                            try {
                                loadResource(dataPath, 1);
                            } catch (Exception ignored) {
                            }
                            break;
                        case 5:
                            changeState(28);
                            loadStep = -1;
                            break;
                        default:
                            break;
                    }
                    loadStep++;
                    return;
                }
            case 28:
                drawBackground(false, false);
                setFillColor(0xC0000000);
                fillPatternRect(graphics, 0, 60, 320, 129);
                fontSprites[0].setPalette(1);
                drawWrappedFontText(graphics, getString(187), 0, 160, 65, 280, 240, 17);
                if ((animTick & 7) < 4) {
                    fontSprites[0].setPalette(0);
                    drawLocalizedText(22, 0, 160, 210, 33);
                }
                if (!isKeyPressed(11) && !isKeyPressed(5)) {
                    break;
                }
                changeState(22);
                return;
            case 29:
                if (exitRequest) {
                    stopRunning();
                    return;
                }
                if (introStep == 0) {
                    if (!mo_cut) {
                        SoundPlayer.stopAll();
                    }
                    if (!(mo_cut |= completed[pos] == 1)) {
                        SoundPlayer.play(2, 0, 1);
                    }
                    mo_ref = true;
                }
                introStep++;
                if (mo_cut) {
                    mo_cut = false;
                    finishStory();
                    return;
                }
                drawStageScene();
                updateStageIntro();
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19) && bossCounter > 9 || bossState == 6) {
                    if (countBranch > 0) {
                        changeState(95);
                        return;
                    }
                    if (endingBranches[storyRow].length == 0) {
                        finishStory();
                        mo_ref = true;
                        return;
                    }
                    changeState(90);
                    return;
                }
                break;
            case 65:
                if (storyPages[storyRow].length == 0) {
                    changeState(66);
                    pageIndex = 0;
                    return;
                }
                drawStageScene();
                drawStoryPage(storyPages[storyRow][0] + pageIndex);
                drawSoftKeyLabel(5, !Settings.swapSoftKeys);
                if ((blinkTick & 0x1FF) <= 0xFF) {
                    fontSprites[0].setPalette(0);
                    drawLocalizedText(66, 0, 160, 230, 17);
                }
                if (!isKeyPressed(5) && !isKeyPressed(11)) {
                    // Skip the remaining pages
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        pageIndex = storyPages[storyRow].length;
                        clearKeys();
                    }
                } else {
                    SoundPlayer.play(12, 0, 1);
                    pageIndex++;
                    clearKeys();
                }
                if (pageIndex >= storyPages[storyRow].length) {
                    changeState(66);
                    pageIndex = 0;
                    return;
                }
                break;
            case 66:
                if (isKeyPressed(shortcutKey) && shortcutUnlocked && shortcutEnabled) {
                    returnState = screenState;
                    changeState(44);
                    clearKeys();
                    SoundPlayer.stopAll();
                    SoundPlayer.play(33, 0, 1);
                    return;
                }
                if (introStep == 0) {
                    if (eventScripts[eventIndex].length > 0) {
                        if (sprites[3] == null) {
                            initSprites();
                            loadEffectSprites();
                            loadInterfaceSprites();
                        }
                        startScript(eventScripts[eventIndex]);
                        introStep++;
                    } else {
                        scriptDone = true;
                    }
                } else if (introStep == 1) {
                    if (!isScriptFinished(true)) {
                        runScript(true);
                    } else {
                        scriptDone = true;
                    }
                }
                if (scriptDone) {
                    changeState(29);
                    pageIndex = 0;
                    return;
                }
                break;
            case 90:
                if (introStep == 0) {
                    openResource("/7");
                    cacheSprite(30, true);
                    closeResource();
                    if (!hasStageEnding(storyRow)) {
                        changeState(92);
                        return;
                    }
                    saveGame();
                    SoundPlayer.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(0, 426, 427);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    changeState(91);
                    return;
                }
                break;
            case 91:
                if (introStep == 0) {
                    SoundPlayer.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(1, 428, 429);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    changeState(92);
                    return;
                }
                break;
            case 92:
                if (exitRequest) {
                    stopRunning();
                    return;
                }
                if (introStep == 0) {
                    introStep++;
                    if (!hasBonusEnding(storyRow)) {
                        finishStory();
                        return;
                    }
                    saveGame();
                    SoundPlayer.play(28, 0, 1);
                }
                drawStageScene();
                drawEndingPage(2, 430, 431 + bossNo - 2);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    finishStory();
                    return;
                }
                break;
            case 94:
                {
                    boolean leave = false;
                    if (introStep == 0) {
                        introStep++;
                        if (!isChapterPending(chapterIndex)) {
                            leave = true;
                        } else {
                            if (isChapterPending(chapterIndex)) {
                                pendingChapters &= ~(1 << chapterIndex);
                                clearedChapterFlags |= 1 << chapterIndex;
                                saveGame();
                            }
                            SoundPlayer.play(28, 0, 1);
                        }
                    } else if (isKeyPressed(11) || isKeyPressed(5)) {
                        SoundPlayer.play(12, 0, 1);
                        leave = true;
                    }
                    if (leave) {
                        changeState(gotoState);
                        return;
                    }
                    if (sprites[39] != null) {
                        sprites[39].draw(graphics, 0, 160, 160, 0);
                    } else {
                        graphics.setColor(0x000000);
                        fillRect(0, 0, 320, 240);
                    }
                    drawTitle(441);
                    setClip(0, 46, 320, 240);
                    int portraitY = 191 - (sprites[portraitSprite].getTop(1) + sprites[portraitSprite].getHeight(1));
                    sprites[portraitSprite].draw(graphics, 0, 0, portraitY, 0);
                    sprites[portraitSprite].draw(graphics, 1, 0, portraitY, 0);
                    setFillColor(0x80CCCCCC);
                    fillPatternRect(graphics, 0, 73, 320, 102);
                    fontSprites[1].setPalette(0);
                    drawWrappedFontText(graphics, getString(171 + chapterIndex), 1, 160, 124, 320, 240, 3);
                    if ((blinkTick & 0x1FF) <= 0xFF) {
                        fontSprites[1].setPalette(1);
                        drawLocalizedText(66, 1, 160, 230, 33);
                    }
                    return;
                }
            case 95:
                if (exitRequest) {
                    stopRunning();
                    return;
                }
                if (introStep == 0) {
                    openResource("/7");
                    if (sprites[30] == null) {
                        cacheSprite(30, true);
                    }
                    rewardSpriteLoaded = new boolean[unlockedCars.length];
                    for (int i = 0; i < countBranch; i++) {
                        if (sprites[colorTable[unlockedCars[i]][1]] == null) {
                            cacheSprite(colorTable[unlockedCars[i]][1], false);
                            sprites[colorTable[unlockedCars[i]][1]].setAnimation(12);
                            rewardSpriteLoaded[i] = true;
                        }
                    }
                    closeResource();
                    countBranch = 0;
                    SoundPlayer.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(3, 442, 443);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    if (countBranch < unlockedCars.length - 1) {
                        countBranch++;
                        SoundPlayer.play(28, 0, 1);
                        return;
                    }
                    if (assetsReady && fr == 1 && fc == 2 || endingBranches[storyRow].length != 0) {
                        changeState(90);
                    } else {
                        finishStory();
                    }
                    releaseCutsceneSprites();
                }
                break;
            default:
                break;
        }
    }


    private static int[] lookupTable;
    private static int[] startMenuItems;
    private static int[] startMenuItemsExtended;
    private static int[] gameMenuItems;
    private static int[] gameMenuItemsExtended;
    private static int[] specialMenuItems;
    private static int[] specialMenuItemsLocked;
    private static int[] optionItems;
    private static int[] helpTextIds;
    static int[][] dataTable;
    private static int[][] trackInfo = cityTable;
    static String deviceName;
    static long timestamp;
    static boolean statusFlag;
    private static int dialogTextId;
    private static boolean refreshMenu;
    private static boolean softKeyVisible;
    private static int[] menuOffsets;
    private static boolean continueAvailable;
    private static boolean secondaryFlag;
    private static boolean tertiaryFlag;
    private static int selectedTrack;
    private static boolean auxFlag;
    private static int loadedTrack;
    private static int[] auxTable;
    private static int[] keyTable;
    private static Sprite[] spritePool;
    private static int[] spriteBuffer;
    private static short[] shortTable;
    static int counterValue;
    static int currentIndex;
    private static boolean loadingActive;
    static int count;
    static byte[] byteValues;
    static short[][][] shapeData;
    private static boolean extendedMenu;
    static int[] intValues;
    private static int[] auxValues;
    private static int[] spareValues;
    private static int selectedVariant;
    static boolean startRequested;
    private static Entity[][] entityGrid;
    static Entity currentEntity;
    private static int savedShortOneOffset = moneyOffset;
    private static int savedByteOneOffset = levelOffset;
    private static int savedByteTwoOffset = characterOffset;
    private static int savedShortTwoOffset = difficultyOffset;
    private static int savedIntOneOffset = highScoreOffset;
    private static int savedIntTwoOffset = bestTimeOffset;
    private static int trackScoresOffset = scoresOffset;
    private static int trackFlagsOffset = progressOffset;
    private static int savedIndexOffset = unlockOffset;
    private static int savedSlotOffset = vibrationOffset;
    private static int specialUnlockedOffset = controlsOffset;
    private static int trackStatesOffset = characterFlagsOffset;
    private static int savedByteThreeOffset = tutorialOffset;
    private static int savedByteFourOffset = statsOffset;
    private static int progressStateOffset = helpOffset;
    private static int savedIntThreeOffset = bonusOffset;
    private static int savedByteFiveOffset = rankOffset;
    private static int savedByteSixOffset = streakOffset;
    private static int savedByteSevenOffset = medalOffset;
    private static int savedByteEightOffset = brightnessOffset;
    private static boolean skipTransition;
    private static boolean newGameFlag;
    private static boolean optionsClosing;
    private static int menuScrollOffset;
    private static int dialogAltResult;
    private static String titleText;
    private static String[] tipTexts;
    private static int transitionReason;
    private static int[] currentMenuItems;
    private static int textTop;
    private static int splashDelay = 1500;
    private static int splashDuration = 3000;
    private static short pageAnim;
    private static int redrawFrames;
    private static int raceIndex;
    private static boolean[] levelHasColor;
    private static int[] levelColor;
    private static boolean[] levelOptionEnabled;
    private static boolean[] levelStartEnabled;
    private static short[] levelStartX;
    private static short[] levelStartY;
    private static boolean[] levelFinishEnabled;
    private static short[] levelFinishX;
    private static short[] levelFinishY;
    private static short[] levelFinishSize;
    private static byte[] levelPrimaryType;
    private static byte[] levelSecondaryType;
    private static short[][][] levelPathData;
    private static short[][][] levelPoints;
    private static short[][] levelBounds;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static int[] intArrayBM;
    private static String encodingName;

    private static void updateBoot() {
        switch (screenState) {
            case 1:
                graphics.setColor(16777215);
                fillRectOnScreen(0, 0, 320, 240);
                if (introStep == 0) {
                    Platform.init(midlet, GloftDRV5.instance, 320, 240);
                    encodingName = "UTF-8";
                    initResources();
                    readyFlag = false;
                    resetState();
                    currentIndex = 0;
                    loadedFlag = false;
                    spritePool = new Sprite[50];
                    sprites = new Sprite[52];
                    fontSprites = new Sprite[3];
                    Sprite.sharedBuffer = spriteBuffer = new int[23000];
                    menuSelections = new int[10];
                    dirtyFlags = new boolean[10];
                    menuOffsets = new int[10];
                    refreshMenu = true;
                    dataPath = "/EN";
                    softKeyVisible = false;
                    effectsOn = false;
                    musicOn = false;
                    auxFlag = false;
                    boostActive = true;
                    initDefaults();
                } else if (introStep == 1) {
                    loadStep = 0;
                    loadTimer = 0;
                    changeState(2);
                }
                introStep++;
                return;
            case 2:
                if (loadStep == 0) {
                    openResource("/7");
                    cacheSprite(0, true);
                    closeResource();
                }
                loadTimer += frameDelta;
                setClip(0, 0, 320, 240);
                graphics.setColor(-16777216);
                fillRect(0, 0, 320, 240);
                if (loadTimer < splashDelay) {
                    sprites[0].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                } else {
                    sprites[0].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
                    fontSprites[1].setPalette(0);
                    drawWrappedFontText(graphics, getString(51), 1, 160, 163, 318, 240, 3);
                }
                // one loading step per frame
                switch (loadStep) {
                    case 1:
                        {
                            byte[] bs1;
                            // restore the saved screenState when the record is complete, else write a fresh one
                            if ((bs1 = readRecord("Drv5")) != null && bs1.length >= recordLength && bs1[33] == 0) {
                                chosenCar = bs1[1];
                                musicOn = bs1[2] == 1;
                                effectsOn = bs1[3] == 1;
                                vibrationOn = bs1[5] == 1;
                                englishMode = bs1[4] == 1;
                                boostActive = bs1[9] == 0;
                                savedFlag = bs1[7] == 1;
                                newGame = bs1[8] == 1;
                                fc = newGame ? -1 : 1;
                                optionA = bs1[10];
                                startLevel = bs1[11];
                                bestRank = bs1[12];
                                for (int i1 = 0; i1 < recordLength; i1++) {
                                    recordData[i1] = bs1[i1 + 13];
                                }
                                checksum = (short) ((bs1[savedShortOneOffset] & 0xff) << 8 | bs1[savedShortOneOffset + 1] & 0xff);
                                blend = bs1[savedByteOneOffset];
                                brakeTier = bs1[savedByteTwoOffset];
                                ownedCarFlags = (short) ((bs1[savedShortTwoOffset] & 0xff) << 8 | bs1[savedShortTwoOffset + 1] & 0xff);
                                bonusCoins = (bs1[savedIntOneOffset] & 0xff) << 24 | (bs1[savedIntOneOffset + 1] & 0xff) << 16 | (bs1[savedIntOneOffset + 2] & 0xff) << 8
                                        | bs1[savedIntOneOffset + 3] & 0xff;
                                playerMoney = (bs1[savedIntTwoOffset] & 0xff) << 24 | (bs1[savedIntTwoOffset + 1] & 0xff) << 16 | (bs1[savedIntTwoOffset + 2] & 0xff) << 8
                                        | bs1[savedIntTwoOffset + 3] & 0xff;
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    for (int i2 = 0; i2 < 20; i2++) {
                                        actionResults[i1][i2] = (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2)] & 0xff) << 24
                                                | (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 1] & 0xff) << 16
                                                | (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 2] & 0xff) << 8
                                                | bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 3] & 0xff;
                                    }
                                }
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    for (int i2 = 0; i2 < 20; i2++) {
                                        byteGrid[i1][i2] = bs1[trackFlagsOffset + i1 * 20 + i2];
                                    }
                                }
                                gameFinished = bs1[specialUnlockedOffset] == 1;
                                currentRouteRow = bs1[savedIndexOffset];
                                if ((currentRouteStep = bs1[savedSlotOffset]) == 255) {
                                    currentRouteStep = -1;
                                }
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    levelStatus[i1] = bs1[trackStatesOffset + i1];
                                }
                                cursorX = bs1[savedByteThreeOffset];
                                cursorY = bs1[savedByteFourOffset];
                                chapterMenuOpen = bs1[progressStateOffset];
                                upgradeTier = bs1[savedIntThreeOffset];
                                lockedRegionFlags = bs1[savedByteFiveOffset];
                                clearedChapterFlags = bs1[savedByteSixOffset];
                                newChapterFlags = bs1[savedByteSevenOffset];
                                avgTime = bs1[savedByteEightOffset];
                                break;
                            }
                            saveGame();
                            break;
                        }
                    case 2:
                        openResource(dataPath);
                        try {
                            loadResource(dataPath, 0);
                            break;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            break;
                        }
                    case 3:
                        openResource("/3");
                        fontCharTable = (short[]) loadObject(0);
                        break;
                    case 4:
                        loadFont(1, 0);
                        loadFont(2, 1);
                        break;
                    case 41:
                        for (int i1 = 0; i1 < 8; i1++) {
                            menuLabels[i1] = getString(i1 + 0);
                        }
                        titleText = getString(20);
                        loadingLabel = titleText; // the loading screen's "Loading" label
                        for (int i1 = 0; i1 < tipTexts.length; i1++) {
                            tipTexts[i1] = getString(i1 + 42);
                        }
                        break;
                    case 42:
                        {
                            openResource("/2");
                            short[] ss = new short[27];
                            int i1 = 0;
                            Vector vector = new Vector<>();
                            for (int i2 = 0; i2 < 15; i2++) {
                                byte[] bs1 = loadBytes(i2);
                                levelHasColor[i2] = false;
                                levelPrimaryType[i2] = -1;
                                levelSecondaryType[i2] = -1;
                                // each entry: a count, then that many little-endian shorts; the first is the entry type
                                while (i1 < bs1.length) {
                                    byte b1 = bs1[i1++];
                                    for (int i4 = 0; i4 < b1; i4++) {
                                        ss[i4] = (short) ((bs1[i1++] & 0xff) + (bs1[i1++] << 8));
                                    }
                                    switch (ss[0]) {
                                        case 0:
                                            levelHasColor[i2] = ss[3] == 1;
                                            levelColor[i2] = (ss[4] << 24) + (ss[5] << 16) + (ss[6] << 8) + ss[7];
                                            continue;
                                        case 1:
                                            levelOptionEnabled[i2] = ss[3] == 1;
                                            continue;
                                        case 2:
                                            levelStartEnabled[i2] = ss[3] == 1;
                                            levelStartX[i2] = ss[1];
                                            levelStartY[i2] = ss[2];
                                            continue;
                                        case 3:
                                            levelFinishEnabled[i2] = ss[3] == 1;
                                            levelFinishX[i2] = ss[1];
                                            levelFinishY[i2] = (short) (ss[2] + ss[5]);
                                            levelFinishSize[i2] = ss[4];
                                            continue;
                                        case 4:
                                            {
                                                vector.addElement(new short[]{ss[1], ss[2]});
                                                continue;
                                            }
                                        case 5:
                                            levelPrimaryType[i2] = (byte) ss[4];
                                            continue;
                                        case 6:
                                            levelSecondaryType[i2] = (byte) ss[4];
                                            continue;
                                        case 7:
                                            if (levelBounds[i2] == null) {
                                                levelBounds[i2] = new short[4];
                                            }
                                            levelBounds[i2][0] = ss[1];
                                            levelBounds[i2][1] = ss[2];
                                            continue;
                                        case 8:
                                            if (levelBounds[i2] == null) {
                                                levelBounds[i2] = new short[4];
                                            }
                                            levelBounds[i2][2] = ss[1];
                                            levelBounds[i2][3] = ss[2];
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                if (!vector.isEmpty()) {
                                    int size = vector.size();
                                    levelPoints[i2] = new short[size][];
                                    for (int i4 = 0; i4 < size; i4++) {
                                        levelPoints[i2][i4] = (short[]) vector.elementAt(i4);
                                    }
                                }
                                i1 = 0;
                                vector.removeAllElements();
                            }
                            linkLevelData(levelPoints, levelPathData);
                            closeResource();
                            break;
                        }
                    case 43:
                        {
                            openResource("/1");
                            intArrayBM = (int[]) loadObject(0);
                            loadObject(1);
                            closeResource();
                            break;
                        }
                    case 44:
                        openResource("/3");
                        break;
                    case 45:
                        loadFont(3, 2);
                        break;
                    case 48:
                        openResource("/7");
                        break;
                    case 49:
                        cacheSprite(39, false);
                        sprites[39].setPersistent(true);
                        cacheSprite(40, false);
                        closeResource();
                        break;
                    default:
                        break;
                }
                if (loadStep <= 50) {
                    loadStep++;
                    return;
                }
                if (loadTimer > splashDuration) {
                    loadTimer = 0;
                    loadingActive = false;
                    getString(20);
                    changeState(10);
                    sprites[0] = null;
                }
                break;
            default:
                break;
        }
    }

    private static void updateInGameMenus() {
        l1: switch (screenState) {
            case 39:
                for (int i1 = 0; i1 < menuSelections.length; i1++) {
                    menuSelections[i1] = 0;
                }
                skipTransition = true;
                if (pauseRequested) {
                    changeState(44);
                    clearKeys();
                    return;
                }
                changeState(returnState);
                clearKeys();
                return;
            case 41:
                handleMapInput();
                renderMap();
                if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                    SoundPlayer.play(10, 0, 1);
                    if (loadedTrack != selectedTrack) {
                        loadedTrack = selectedTrack;
                        loadTrack(trackInfo[selectedTrack][0]);
                        loadLevelImage(selectedTrack);
                        loadLevel(selectedTrack, selectedVariant);
                        if (currentEntity.needsReload) {
                            currentEntity.reload();
                        }
                    }
                    // the city map's back opens the in-game menu, whose resume (39) comes back here
                    returnState = screenState;
                    changeState(44);
                    return;
                }
                break;
            case 44:
                if (introStep == 0) {
                    if (chapterMenuOpen == 0 && gameMode != 1) {
                        currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                    } else {
                        currentMenuItems = gameMode == 1 ? continueAvailable && !gameFinished ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                    }
                    introStep++;
                    initSlideIn(13);
                    setMenuItems(currentMenuItems);
                    dirtyFlags[0] = true;
                    return;
                }
                if (introStep == 1) {
                    dirtyFlags[0] = true;
                    if (updateSlideIn(13)) {
                        introStep++;
                    }
                    if (dirtyFlags[0] || redrawFrames < 6) {
                        dirtyFlags[0] = false;
                        if (chapterMenuOpen == 0 && gameMode != 1) {
                            currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                        } else {
                            currentMenuItems = gameMode == 1 ? continueAvailable && !gameFinished ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                        }
                        setMenuItems(currentMenuItems);
                        drawBackground(false, false);
                        redrawAll = true;
                        if (87 != previousState) {
                            drawOverlay();
                        }
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        drawMenu(13, menuSelections[0], true);
                    }
                    finishMenuFrame();
                    return;
                }
                if (introStep == 2) {
                    if (pauseRequested) {
                        menuClosing = false;
                        clearKeys();
                        introStep = 0;
                        return;
                    }
                    if (chapterMenuOpen == 0 && gameMode != 1) {
                        currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                    } else {
                        currentMenuItems = gameMode == 1 ? continueAvailable && !gameFinished ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                    }
                    skipTransition = false;
                    if (previousState == 83) {
                        resetCursor(0);
                    } else {
                        int i1 = menuSelections[0];
                        resetCursor(0);
                        menuSelections[0] = i1;
                    }
                    if (dirtyFlags[0] || redrawFrames < 6) {
                        dirtyFlags[0] = false;
                        setMenuItems(currentMenuItems);
                        if (deviceName.indexOf("Nokia5130") < 0) {
                            drawBackground(false, false);
                        }
                        redrawAll = true;
                        if (deviceName.indexOf("Nokia5130") < 0 && 87 != previousState) {
                            drawOverlay();
                        }
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        drawMenu(13, menuSelections[0], true);
                    }
                    finishMenuFrame();
                    softKeyVisible = true;
                    if (menuClosing) {
                        dirtyFlags[0] = true;
                        if (isMenuCloseDone() && scatterItems(13, menuSelections[0] - menuScrollOffset)) {
                            switch (currentMenuItems[menuSelections[0]]) {
                                case 1:
                                    softKeyVisible = true;
                                    changeState(39);
                                    break l1;
                                case 3:
                                    changeState(46);
                                    break l1;
                                case 6:
                                    dialogTextId = 22;
                                    changeState(45);
                                    break l1;
                                case 7:
                                    dialogTextId = 23;
                                    changeState(45);
                                    break l1;
                                case 10:
                                    loadedTrack = selectedTrack;
                                    changeState(49);
                                    resetTrackSelect();
                                    break l1;
                                case 11:
                                    dialogTextId = 21;
                                    changeState(45);
                                    break l1;
                                case 12:
                                    changeState(47);
                                    break l1;
                                case 14:
                                    dialogTextId = 24;
                                    changeState(45);
                                    break;
                                case 116:
                                    setStateWithTarget(73, 75);
                                    transitionReason = 1;
                                    break l1;
                                case 137:
                                    changeState(48);
                                    menuSelections[2] = 0;
                                    break l1;
                                case 179:
                                    resetGameData();
                                    if (continueAvailable) {
                                        changeState(33);
                                        break l1;
                                    }
                                    changeState(34);
                                    break l1;
                                case 319:
                                    dialogTextId = 187;
                                    changeState(45);
                                    break l1;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    if (handleMenuInput(0, currentMenuItems.length, 1, 8, 2, 14, true)) {
                        startMenuClose();
                        return;
                    }
                }
                break;
            case 45:
                if (introStep == 0) {
                    introStep++;
                    dirtyFlags[1] = true;
                    return;
                }
                if (introStep == 1) {
                    if (redrawAll) {
                        drawBackground(false, false);
                        drawOverlay();
                    }
                    if (dirtyFlags[1] || redrawFrames < 6) {
                        dirtyFlags[1] = false;
                        drawBackground(false, false);
                        redrawAll = true;
                        drawOverlay();
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        drawDialog(6, dialogTextId, menuSelections[1], false);
                    }
                    updateDialog();
                    softKeyVisible = true;
                    if (dialogResult == 7) {
                        if (dialogTextId == 445) {
                            changeState(39);
                        } else {
                            changeState(44);
                        }
                        SoundPlayer.play(10, 0, 1);
                        return;
                    }
                    if (dialogResult != 6 && dialogAltResult != 6) {
                        break;
                    }
                    if (dialogTextId == 445) {
                        returnState = 83;
                        setStateWithTarget(73, 75);
                        transitionReason = 2;
                    } else {
                        if (currentMenuItems[menuSelections[0]] == 319) {
                            resetProgress();
                        }
                        if (currentMenuItems[menuSelections[0]] == 11) {
                            changeState(40);
                        } else if (currentMenuItems[menuSelections[0]] == 7) {
                            saveGame(); // the game stays in memory: Continue goes on with it, the main menu's exit saves it again
                            skipTransition = true;
                            setStateWithTarget(8, 14);
                        } else if (currentMenuItems[menuSelections[0]] == 14) {
                            saveGame();
                            changeState(0);
                        } else if (currentMenuItems[menuSelections[0]] == 6) {
                            skipTransition = true;
                            menuSelections[0] = 0;
                            raceIndex = 0;
                            newGameFlag = true;
                            changeState(50);
                            startRequested = true;
                        }
                    }
                    clearDialog();
                }
                break;
            case 46:
                dirtyFlags[1] = true;
                if (introStep == 0) {
                    introStep++;
                    initSlideIn(2);
                    setMenuItemsWithValues(optionItems, optionItems.length);
                } else if (introStep == 1) {
                    if (updateSlideIn(2)) {
                        introStep++;
                    }
                } else if (introStep == 2) {
                    skipTransition = false;
                    if (previousState == 44) {
                        resetCursor(1);
                    } else {
                        int i1 = menuSelections[1];
                        resetCursor(1);
                        menuSelections[1] = i1;
                    }
                    softKeyVisible = menuSelections[1] != 0;
                    softKeyVisible = menuSelections[2] != 0;
                    if (menuClosing) {
                        if (isMenuCloseDone()) {
                            changeState(48);
                            menuSelections[2] = 0;
                        }
                    } else {
                        if (handleMenuInput(1, optionItems.length, 1, 8, 2, 14, true)) {
                            switch (optionItems[menuSelections[1]]) {
                                case 5:
                                    {
                                        if (musicOn) {
                                            effectsOn = musicOn = !musicOn;
                                        } else if (effectsOn) {
                                            musicOn = !(effectsOn = !effectsOn);
                                        } else {
                                            effectsOn = !effectsOn;
                                        }
                                        if (musicOn || effectsOn) {
                                            playMusic();
                                        }
                                        if (!musicOn && !effectsOn) {
                                            SoundPlayer.stopAll();
                                        }
                                        SoundPlayer.play(12, 0, 1);
                                        softKeyVisible = true;
                                        break;
                                    }
                                case 9:
                                    SoundPlayer.play(12, 0, 1);
                                    englishMode = !englishMode;
                                    break;
                                case 137:
                                    SoundPlayer.play(12, 0, 1);
                                    startMenuClose();
                                    break;
                                default:
                                    break;
                            }
                            dirtyFlags[1] = true;
                            saveGame();
                        }
                        if (!optionsClosing && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                            softKeyVisible = true;
                            SoundPlayer.play(10, 0, 1);
                            optionsClosing = true;
                            return;
                        }
                        if (optionsClosing) {
                            dirtyFlags[1] = true;
                            if (scatterItems(2, menuSelections[1] - menuScrollOffset << 1)) {
                                changeState(44);
                                optionsClosing = false;
                            }
                        }
                    }
                }
                if (dirtyFlags[1] || redrawFrames < 6) {
                    dirtyFlags[1] = false;
                    for (int i1 = 0; i1 < optionItems.length; i1++) {
                        int i2 = -1;
                        if (optionItems[i1] == 5) {
                            i2 = musicOn ? 19 : 15;
                        } else if (optionItems[i1] == 9) {
                            i2 = englishMode ? 62 : 63;
                        }
                        choiceStates[i1] = i2;
                    }
                    if (deviceName.indexOf("Nokia5130") < 0) {
                        drawBackground(false, false);
                        drawOverlay();
                    }
                    setClip(0, 0, 320, 240);
                    drawMenu(2, menuSelections[1], true);
                }
                finishMenuFrame();
                return;
            case 48:
                {
                    // low byte: page, high byte: animation frame
                    if ((pageAnim & 0xff) != 0) {
                        short s1 = (short) (pageAnim & 0xff);
                        if ((pageAnim = (short) ((pageAnim = (short) (pageAnim >> 8 & 0xff)) + 1)) >= 7) {
                            pageAnim = 0;
                        } else {
                            pageAnim = (short) (pageAnim << 8 | s1);
                        }
                    }
                    resetCursor(2);
                    if (dirtyFlags[2]) {
                        if (pauseRequested && menuSelections != null) {
                            pageAnim = 0;
                            pageAnim = (short) (menuSelections[2] & 0xff);
                        }
                        if (menuSelections != null && menuSelections[2] == 0 && menuSelections[2] != (pageAnim & 0xff)) {
                            menuSelections[2] = pageAnim & 0xff;
                        }
                        if (deviceName.indexOf("Nokia5130") < 0) {
                            drawBackground(false, false);
                            drawOverlay();
                        }
                        setClip(0, 0, 320, 240);
                        fillTranslucentBand(0, 0, 320, 240, 220, 0);
                        drawSoftKeyLabel(2, !Settings.swapSoftKeys);
                        fontSprites[1].setPalette(0);
                        drawWrappedFontText(graphics, getString(helpTextIds[menuSelections[2]]), 1, 160, textTop, 210, 240, 3);
                        drawFontString(new StringBuffer().append("").append(menuSelections[2] + 1).append("/").append(helpTextIds.length).toString(), 1,
                                160, 210, 17);
                        dirtyFlags[2] = false;
                        drawAnimatedIcon(30, textTop, 1);
                        drawAnimatedIcon(290, textTop, 0);
                    }
                    handleMenuInput(2, helpTextIds.length, 3, 10, 4, 12, true);
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        SoundPlayer.play(10, 0, 1);
                        refreshMenu = true;
                        changeState(44);
                        return;
                    }
                    break;
                }
            case 49:
                handleMapInput();
                renderMap();
                if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                    SoundPlayer.play(10, 0, 1);
                    if (loadedTrack != selectedTrack) {
                        loadedTrack = selectedTrack;
                        loadTrack(trackInfo[selectedTrack][0]);
                        loadLevelImage(selectedTrack);
                        loadLevel(selectedTrack, selectedVariant);
                        if (currentEntity.needsReload) {
                            currentEntity.reload();
                        }
                    }
                    changeState(44);
                    return;
                }
                break;
            default:
                break;
        }
    }


	// Per route row (cursorData): [0] the city, [1] the sub-map
	// Per car (colorTable): [2] the route row that unlocks it
	private static boolean showVersion = true;
	private static int creditsScrollY;
	private static boolean fullRedraw;
	private static int[] slotValues;
	private static short[] tileIds;
	private static boolean pendingReset;
	private static byte[] levelFlags;
	static short[] spriteIds;
	private static int[][] levelGrid;
	private static boolean routeAdvanced;
	private static boolean gameCompleted;
	static int[] statValues;
	private static int[] animStates;
	private static boolean showEndCredits;
	private static int[] scoreAnimParts;
	private static boolean scoreAnimDone;
	private static int scoreAnimIndex;
	private static int scoreAnimTimer;
	private static int[] baseScore;

	// Scrolls the credits text and leaves to the next state on the soft key
	private static void updateCredits() {
		if (needsRedraw) {
			setClip(0, 0, 320, 240);
			drawBackground(false, false);
			setFillColor(-805306368);
			fillPatternRect(graphics, 0, 0, 320, 240);
			drawTitle(36);
			needsRedraw = false;
			if (showVersion) {
				creditsScrollY = 239;
				String appProperty;
				if ((appProperty = GloftDRV5.instance.getAppProperty("MIDlet-Version")) == null
						|| appProperty.length() == 0) {
					appProperty = "0.0.0";
				}
				versionText = appProperty;
			}
		}
		setClip(0, 50, 320, 150);
		drawBackground(false, false);
		setFillColor(-805306368);
		fillPatternRect(graphics, 0, 0, 320, 240);
		int y = creditsScrollY;
		int nothingDrawn = 1;
		for (int textId = 101; textId <= 150; textId++) {
			String line;
			if ((line = getString(textId)) != null) {
				short lineCount = 0;
				try {
					lineCount = fontSprites[1].wrapText(line, 310, 240)[0];
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				int height = (fontSprites[1].getLineHeight() + fontSprites[1].getLineGap()) * lineCount;
				if (y + height > 50 && y < 240) {
					nothingDrawn = 0;
					if (textId == 102) {
						line = new StringBuffer().append(line).append(versionText).toString();
					}
					drawWrappedFontText(graphics, line, 1, 160, y, 310, height, 17);
				}
				if ((y += height) >= 240) {
					break;
				}
			}
		}
		if (nothingDrawn != 0) {
			creditsScrollY = 239;
			nothingDrawn = 0;
		}
		if (!isKeyDown(14) && !isKeyDown(2)) {
			creditsScrollY -= 2;
		} else {
			creditsScrollY -= 6;
		}
		int softKey;
		boolean flipped;
		if (showEndCredits && gameFinished) {
			softKey = 4;
			flipped = Settings.swapSoftKeys;
		} else {
			softKey = 2;
			flipped = !Settings.swapSoftKeys;
		}
		drawSoftKeyLabel(softKey, flipped);
		if (showEndCredits && gameFinished && (nothingDrawn != 0 || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
			if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
				SoundPlayer.play(12, 0, 1);
			}
			showEndCredits = false;
			versionText = null;
			if (Progress.isGameFinished()) {
				changeState(23);
				return;
			}
			changeState(14);
			return;
		}
		if (!showEndCredits && (nothingDrawn != 0 || isKeyPressed(Settings.swapSoftKeys ? 19 : 18))) {
			if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
				SoundPlayer.play(10, 0, 1);
			}
			versionText = null;
			changeState(14);
		}
	}

	static void advanceLevel(boolean arg0) {
		if (arg0 && stageIndex != actionStages[actionIndex][actionStages[actionIndex].length - 1]) {
			addStageStatsToTotals();
			clearParticles();
			return;
		}
		if (!bossDefeated && (!raceWon || currentRouteRow != 0 || currentRouteStep != 2)) {
			addStageStatsToTotals();
			clearParticles();
			scoreParts[0] = baseScore[0];
			scoreParts[1] = computeStat(0);
			scoreParts[2] = computeStat(1);
			scoreParts[2] += computeStat(2);
			scoreParts[2] += computeStat(3);
			scoreParts[3] = computeStat(4);
			scoreParts[4] = computeStat(10);
			scoreParts[5] = computeStat(7);
			scoreParts[6] = actionPrizes[actionIndex];
			scoreParts[7] = computeStat(8);
			scoreParts[8] = computeStat(9);
			scoreParts[9] = 0;
			// Entry 9 holds the total of entries 1..8
			for (int i = 0; i < 10; i++) {
				if (i != 9 && i != 0) {
					scoreParts[9] += scoreParts[i];
				}
			}
			if ((playerMoney += scoreParts[9]) < 0) {
				playerMoney = 0;
			} else if (playerMoney > 99999999) {
				playerMoney = 99999999;
			}
			for (int i = 0; i < 10; i++) {
				scoreAnimParts[i] = 0;
			}
			scoreAnimIndex = -1;
			scoreAnimTimer = -5;
			scoreAnimDone = false;
		}
		finishedAction = actionIndex;
		if (raceWon && loadedSubMap == cursorData[currentRouteRow][1] && actionKinds[actionIndex] == 1) {
			if (currentRouteStep <= 0) {
				currentRouteStep = 1;
			}
			if (cursorData[currentRouteRow][0] == loadedCity && mapActionIds[currentRouteStep] == actionIndex) {
				if (currentRouteRow >= cursorData.length - 1 && (currentRouteRow != cursorData.length - 1 || currentRouteStep >= maxRouteIndex)) {
					if (currentRouteRow == cursorData.length - 1 && currentRouteStep == maxRouteIndex) {
						gameFinished = true; // the game is finished (saved; updateStage starts the ending on it)
						showEndCredits = true;
						routeAdvanced = true;
					}
				} else {
					if (currentRouteStep < maxRouteIndex) {
						currentRouteStep++;
					} else if (currentRouteRow < cursorData.length - 1) {
						currentRouteRow++;
						if (bossActive) {
							bossActive = false;
						}
						int row = currentRouteRow;
						countBranch = 0;
						// the cars the new route row unlocks
						int[] found = new int[colorTable.length];
						for (int i = 0; i < colorTable.length; i++) {
							if (colorTable[i][2] == row) {
								found[countBranch++] = i;
							}
						}
						if (countBranch > 0) {
							unlockedCars = new int[countBranch];
							System.arraycopy(found, 0, unlockedCars, 0, countBranch);
						}
						loadedSubMap = cursorData[currentRouteRow][1];
						currentRouteStep = 1;
						if (loadedCity == cursorData[currentRouteRow][0]) {
							loadLevel(loadedCity, loadedSubMap);
						}
					}
					lastSelectedUnit = currentRouteStep;
					actionIndex = mapActionIds[currentRouteStep];
					if (chapterMenuOpen != 1) {
						unlockChapterMenuFor(finishedAction);
					}
					raiseUpgradeTier(finishedAction);
					resetReader();
					routeAdvanced = true;
				}
			}
		}
		actionResults[loadedCity][actionIndex] = 1;
		saveGame();
	}


    private static int[] levelScores;
    private static int[] levelBonuses;
    private static int[] levelGoals;
    private static int[] levelRewards;
    private static int[] levelLimits;
    static final int[][] characterDefs = carTable;
    private static int[][] gridTemplate;
    private static int loadStage;
    static boolean levelRunning;
    static boolean levelFinished;
    private static int[] hintShowTimes;
    private static boolean fastForward;
    private static boolean showGrid;
    private static boolean hintsShown;
    private static boolean tutorialDone;
    static int playerCharacter;
    private static int playerSkin;
    private static int defaultSkin;
    private static boolean flashActive;
    private static int[] bonusValues;
    private static boolean confirmPending;
    static int comboCount;
    private static int remainingTries;
    private static int[] musicIds;
    private static int[] palette;
    static int penaltyCount;
    static boolean timeWarning;
    private static boolean shakeActive;
    static int language;
    private static int collectedItems;
    static int startHeight;
    static int stepCount;
    static boolean fading;
    static int crashCount;
    static int overtakes;
    private static int playerRank;
    private static int speedLimit;
    private static int scaledSpeedLimit;
    private static int accelRate;
    private static int scaledAccelRate;
    private static int spawnedCount;
    static boolean nightMode;
    static boolean goalReached;
    static int currentArea;
    static int routeMask;
    static byte[] characterOverride;
    private static boolean levelLoaded;
    private static boolean soundLoaded;
    private static int checkpointIndex;
    static boolean timeUp;
    static int[] goalSegments;
    static int[] goalColumns;
    private static int[] levelMusic;
    static int goalSegment;
    static int goalColumn;
    static int goalProgress;
    static int endTimer;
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
    static int leadDistance;
    static int initialLeadDistance;
    static long lastLapTime;
    static int overtakeCount;
    static int racePosition;
    static boolean playerActive;
    static int chaseDelay;
    private static int lastSkin;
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
    static boolean leftBlocked;
    static boolean rightBlocked;
    private static int hudDelay;
    static int hudSpeed;
    static int damageTaken;
    private static int loadedBankIndex;
    private static int highlightRow;
    private static Overlay activeOverlay;
    private static int highlightCol;
    private static int maxTries;
    private static int[][] activeGrid;
    static boolean gridSolved;
    private static int gameOverTimer;
    private static boolean shortcutsEnabled;
    private static int[] pendingActions;
    private static int tipDelay;

    private static void startLevel(int stageNumber) {
        Actor.movementLocked = false;
        Actor.drawEnabled = true;
        levelLoaded = false;
        pendingActions = null;
        highlightRow = -1;
        highlightCol = -1;
        SoundPlayer.queuedSound = 0;
        clearKeys();
        activeOverlay = null;
        bossActive = false;
        opponentCount = opponentCounts[stageIndex];
        if (startTrack == -1) {
            // 254 means: restart where the player currently stands
            if (stageStartRoads[stageNumber] == 254 && player.track != 255) {
                startTrack = player.track;
                startColumn = player.column;
                startDirection = player.direction;
            } else {
                startTrack = stageStartRoads[stageNumber];
                startColumn = stageStartColumns[stageNumber];
                startDirection = pathTypes[stageNumber];
            }
        }
        for (int i = 0; i < hintShowTimes.length; i++) {
            hintShowTimes[i] = 0;
        }
        gameOver = false;
        gameOverTimer = 0;
        routeNodeCount = 0;
        Actor.collisionPending = false;
        for (int row = 0; row < roadCount; row++) {
            for (int col = 0; col < cellAttributes[row].length; col++) {
                cellAttributes[row][col] = 0;
            }
        }
        // each object record holds five shorts: attribute, row, column, parameter, extra
        for (int i = 0; i < (actorCount[stageNumber] & 0xffff) / 5; i++) {
            short attribute = actorData[stageNumber][i * 5];
            short row = actorData[stageNumber][i * 5 + 1];
            short column = actorData[stageNumber][i * 5 + 2];
            short param = actorData[stageNumber][i * 5 + 3];
            short extra = actorData[stageNumber][i * 5 + 4];
            if (row < cellAttributes.length && column + 10 < cellAttributes[row].length) {
                cellAttributes[row][column + 10] = attribute;
                cellParams[row][column + 10] = param;
                cellExtras[row][column + 10] = extra;
                cellVisited[row][column + 10] = false;
                if (partVisible[row] && column >= 0 && column < segmentLengths[row]) {
                    cellAttributes[row][column + 10] |= 0x800;
                }
            }
        }
        int segment = startTrack;
        int column = startColumn;
        int direction = startDirection;
        spawnedCount = 0;
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].active = false;
        }
        bonusCar.active = false;
        int startLane = opponentCount % 2 == 0 ? 1 : 2;
        int startPositionOffset = 0;
        int playerColumn;
        if (direction != 0 && direction != 3) {
            if (stageMissionTypes[stageIndex] == 7) {
                playerColumn = column - stageHeadStarts[stageIndex];
            } else {
                playerColumn = column - opponentCount;
            }
        } else if (stageMissionTypes[stageIndex] == 7) {
            playerColumn = column + stageHeadStarts[stageIndex];
        } else {
            playerColumn = column + opponentCount;
            startPositionOffset -= 1024;
        }
        player.place(segment, playerColumn, startPositionOffset, startLane, direction);
        player.snapToTrack();
        player.lateralSpeed = 0;
        if (partVisible[player.track] != player.reversed) {
            player.flipDirection();
        }
        Actor.totalCrashes = 0;
        for (int i = 0; i < opponentCars.length; i++) {
            if (opponentCars[i] != null) {
                opponentCars[i].active = false;
                opponentCars[i].crashTimer = 0;
                opponentCars[i].spinTimer = 0;
                opponentCars[i].crashed = false;
            }
        }
        goalReached = false;
        goalSegment = -1;
        goalColumn = -1;
        resetCamera(player, 0);
        player.height += startHeight;
        player.baseHeight = startHeight;
        player.targetHeight = startHeight;
        resetViewport();
        renderTile(currentArea, true);
        viewMode = -1;
        cameraLocked = false;
        updateCamera();
        fadeLevel = 128;
        fading = false;
        for (int i = 0; i < 5; i++) {
            if (opponentCars[i] != null) {
                opponentCars[i].maxSpeed = opponentMaxSpeeds[stageIndex];
            }
        }
        setupFollowers();
        scaledSpeedLimit = fromFixed(speedLimit * ScreenMetrics.scale);
        scaledAccelRate = fromFixed(accelRate * ScreenMetrics.scale);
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
        // stages: 0 race state, 1 goals and route, 2 player and trafficCars, 3 opponentCars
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
                    sceneTriggerIndex = 0; // the stage's scene triggers from the first
                    lastLapTime = 0L;
                    multiplier = 1;
                    missionType = stageMissionTypes[stageNumber];
                    opponentCount = opponentCounts[stageNumber];
                    shortcutsEnabled = flagA[stageNumber] == 1;
                    bonusEnabled = flagB[stageNumber] == 1;
                    bonusTime = 0L;
                    if (missionType == 4) {
                        stuntScore = 0;
                    }
                    goalSegment = goalSegments[stageNumber];
                    goalColumn = goalColumns[stageNumber];
                    goalProgress = 0;
                    nightMode = hasBoost[stageNumber];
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
                            if (trafficCars[i] != null) {
                                trafficCars[i].active = false;
                            }
                        }
                        player.goalIndex = 0;
                        leftBlocked = false;
                        rightBlocked = false;
                        goalSegment = checkpointRoads[stageNumber][player.goalIndex];
                        goalColumn = checkpointColumns[stageNumber][player.goalIndex];
                        goalSegments[stageNumber] = goalSegment;
                        goalColumns[stageNumber] = goalColumn;
                        goalProgress = 0;
                        placeGoalMarker();
                        planRoute();
                        playerRank = computeRank(player);
                        if (routeExits[stageIndex] != null && missionType != 11) {
                            int routeLevel = stageIndex;
                            if (routeExits[routeLevel] != null) {
                                int[] route = routeExits[routeLevel];
                                int length = routeExits[routeLevel].length;
                                routeNodes = new int[length + 2];
                                byte links = -1;
                                int node;
                                // nodes: start direction, start segment, the route's segments, final direction
                                for (node = 0; node < length + 2; node++) {
                                    if (node == 0) {
                                        routeNodes[node] = pathTypes[routeLevel];
                                    } else if (node == 1) {
                                        int seg;
                                        routeNodes[node] = seg = stageStartRoads[routeLevel];
                                        if (pathTypes[routeLevel] != 0 && pathTypes[routeLevel] != 3) {
                                            links = altTileMap[seg];
                                        } else {
                                            links = dirsA[seg];
                                        }
                                    } else if (node == length + 1) {
                                        routeNodes[node] = route[length - 2];
                                    } else {
                                        int seg;
                                        routeNodes[node] = seg = edgeTypes[links][route[node - 2]];
                                        if (route[node - 2] != 0 && route[node - 2] != 3) {
                                            links = altTileMap[seg];
                                        } else {
                                            links = dirsA[seg];
                                        }
                                    }
                                }
                                routeNodeCount = node;
                                int pathLength;
                                if ((pathLength = node - 2) > 0) {
                                    if (stageLapCounts[routeLevel] > 1) {
                                        pathLength += (routeNodeCount - 2 - 1) * (stageLapCounts[routeLevel] - 1);
                                    }
                                    routePath = new int[pathLength];
                                    int pos = 0;
                                    // later laps skip the start segment, it closes the previous lap
                                    for (int lap = 0; lap < stageLapCounts[routeLevel]; lap++) {
                                        for (int k = 1; k < routeNodeCount - 1; k++) {
                                            if (lap <= 0 || k != 1) {
                                                routePath[pos++] = routeNodes[k];
                                            }
                                        }
                                    }
                                }
                            }
                            if (missionType == 3 || missionType == 7) {
                                int leftDir = (player.direction + 3) % 4;
                                int aheadDir = player.direction;
                                int rightDir = (player.direction + 1) % 4;
                                byte links;
                                if (player.direction != 0 && player.direction != 3) {
                                    links = altTileMap[player.track];
                                } else {
                                    links = dirsA[player.track];
                                }
                                int leftSeg = edgeTypes[links][leftDir];
                                int aheadSeg = edgeTypes[links][aheadDir];
                                int rightSeg = edgeTypes[links][rightDir];
                                routeMask = 0;
                                int target = lookupPair(player.track, routeNodes, routeNodeCount);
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
                        maxFuel = fuel = fuelAmounts[stageNumber] << 12;
                        fuelRate = fuelRates[stageNumber];
                        player.crashTimer = 0;
                        player.spinTimer = 0;
                        player.crashed = false;
                        player.targetSpeed = player.speed = toFixedPoint(startSpeeds[stageNumber]);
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
                        if (stageTimeLimits[stageNumber] != 65535) {
                            timeLeft = stageTimeLimits[stageNumber] * 1000;
                        } else {
                            timeLeft = 0L;
                        }
                        if (missionType == 22) {
                            altTimeLimit = bonusTimes[stageIndex] * 1000;
                        }
                        timeElapsed = 0L;
                        lapIndex = 0;
                        break;
                    }
                case 2:
                    {
                        if (characterOverride[modeIndex] == 1 && playerCarOverrides[stageIndex][0] != 0) {
                            byte character = activeCarSet[playerCarOverrides[stageIndex][0]];
                            playerCharacter = character;
                            player.baseCharacter = character;
                            player.character = character;
                            player.skin = playerSkin = playerCarOverrides[stageIndex][1];
                            if (playerCharacter != chosenCar) {
                                if (loadedBankIndex >= 0 && loadedBankIndex < sprites.length) {
                                    sprites[loadedBankIndex].unload();
                                }
                                loadSpriteBank(loadedBankIndex = characterDefs[playerCharacter][1]);
                            }
                        } else {
                            int character = chosenCar;
                            playerCharacter = character;
                            player.baseCharacter = character;
                            player.character = character;
                            player.skin = playerSkin = defaultSkin;
                            loadSpriteBank(loadedBankIndex = characterDefs[playerCharacter][1]);
                        }
                        loadLevelData(characterDefs[playerCharacter][0], player);
                        player.applyUpgrade(playerCharacter); // the car's level bought in the garage
                        for (int i = 0; i < 3; i++) {
                            if (altCounts[stageIndex] > 0) {
                                int pick = randomRange(0, altCounts[stageIndex]);
                                byte character;
                                if ((character = activeCarSet[altTable[stageIndex][pick]]) == 0 && sprites[characterDefs[character][1]] == null) {
                                    trafficCars[i].character = playerCharacter;
                                } else {
                                    trafficCars[i].character = character;
                                }
                            } else {
                                trafficCars[i].character = playerCharacter;
                            }
                            loadLevelData(characterDefs[trafficCars[i].character][0], trafficCars[i]);
                        }
                        break;
                    }
                case 3:
                    setTrafficActive(false);
                    lastSkin = 0;
                    if (missionType == 18) {
                        opponentCars[0].pursued = true;
                        opponentCars[1].pursuer = true;
                    }
                    for (int i = 0; i < 5; i++) {
                        // the pool holds pairs of character id and skin
                        int pick = randomRange(0, opponentCarPoolSizes[stageIndex] / 2);
                        byte character;
                        if ((character = activeCarSet[opponentCarPool[stageIndex][pick << 1]]) == 0 && sprites[characterDefs[character][1]] == null) {
                            opponentCars[i].character = playerCharacter;
                        } else {
                            opponentCars[i].character = character;
                        }
                        if (i == 0) {
                            opponentCars[i].skin = opponentCarPool[stageIndex][(pick << 1) + 1];
                        }
                        loadLevelData(characterDefs[playerCharacter][0], opponentCars[i]);
                        if (i < opponentCount) {
                            opponentCars[i].special = false;
                            int bank = characterDefs[opponentCars[i].character][1];
                            if (flagC[stageIndex] == 1) {
                                if (i == 0) {
                                    opponentCars[i].special = true;
                                } else {
                                    int allyPick = randomRange(0, altCounts[stageIndex]);
                                    opponentCars[i].character = activeCarSet[altTable[stageIndex][allyPick]];
                                    bank = characterDefs[opponentCars[i].character][1];
                                }
                            }
                            int variants = sprites[bank].variantCount - 2;
                            int skin = 0;
                            if (variants > 1 && lastSkin == 0) {
                                randomRange(0, variants);
                                for (; variants > 1 && skin == lastSkin; skin = (lastSkin + 1) % (sprites[bank].variantCount - 1)) {}
                                // avoid the player's own look on the same character
                                if (opponentCars[i].character == player.character) {
                                    for (; skin == player.skin; skin = (skin + 1) % (sprites[bank].variantCount - 1)) {}
                                }
                            }
                            lastSkin = skin;
                            if (i > 0) {
                                opponentCars[i].skin = lastSkin;
                            }
                            if (opponentCars[i].special && opponentCars[i].character == 2) {
                                opponentCars[i].skin = 0;
                            }
                            opponentCars[i].startDelay = 0;
                            int startSeg = stageStartRoads[stageIndex];
                            int lane;
                            if (stageMissionTypes[stageIndex] == 16) {
                                lane = player.lane;
                            } else if (missionType != 16 && missionType != 7) {
                                lane = 1 + i % 2;
                            } else {
                                lane = player.lane;
                            }
                            opponentCars[i].racerId = i;
                            opponentCars[i].startPosition = opponentCount - i;
                            int dir = player.direction;
                            int col;
                            if (missionType != 9 && (missionType != 18 || !opponentCars[i].pursuer)) {
                                if (missionType == 7) {
                                    col = stageStartColumns[stageIndex];
                                    opponentCars[i].startDelay = stageHeadStarts[stageIndex];
                                } else if (missionType == 2 && opponentCount == 1) {
                                    startSeg = opponentStartRoads[stageIndex];
                                    col = opponentStartColumns[stageIndex];
                                    if ((dir = opponentStartDirections[stageIndex]) != 0 && dir != 3) {
                                        opponentCars[i].reversed = false;
                                    } else {
                                        opponentCars[i].reversed = true;
                                    }
                                } else {
                                    int baseCol = stageStartColumns[stageIndex];
                                    if (player.reversed) {
                                        col = baseCol - i + opponentCount;
                                    } else {
                                        col = baseCol + i - opponentCount;
                                    }
                                    opponentCars[i].startDelay += i + 1;
                                }
                            } else {
                                // chaser starts ahead of the player, facing back, inside the free lanes
                                chaseDelay = chaseDelays[stageIndex] * 1000;
                                lane = (laneWidth * (carSlot >> 1) + player.lateral) / laneWidth;
                                int cellCol = player.column;
                                int leftEdge = tileShades[tileOffsets[player.track] + cellCol] >> 2 & 3;
                                int rightEdge = tileShades[tileOffsets[player.track] + cellCol] >> 4 & 3;
                                if (lane <= leftEdge) {
                                    lane = leftEdge + 1;
                                } else if (lane >= carSlot - rightEdge) {
                                    lane = carSlot - rightEdge;
                                }
                                opponentCars[i].reversed = !player.reversed;
                                dir = (player.direction + 2) % 4;
                                col = player.column + 5;
                            }
                            opponentCars[i].place(startSeg, col, player.trackOffset, lane, dir);
                            opponentCars[i].setTarget(startSeg, col, lane, player.trackOffset);
                            if (missionType == 2 && opponentCount == 1) {
                                if (opponentRoutes[stageIndex].length > 0) {
                                    int routeLevel = stageIndex;
                                    int routeStartCol = opponentStartColumns[stageIndex];
                                    int routeEndSeg = opponentEndRoads[stageIndex];
                                    int routeEndCol = opponentEndColumns[stageIndex];
                                    int[] route = new int[opponentRoutes[routeLevel].length];
                                    for (int k = 0; k < route.length; k++) {
                                        route[k] = opponentRoutes[routeLevel][k];
                                    }
                                    byte links = -1;
                                    boolean measure = opponentStartRoads[routeLevel] != -1 && opponentEndRoads[routeLevel] != -1;
                                    for (int node = 0; node < route.length + 2; node++) {
                                        if (node == 0) {
                                            opponentRouteLength = 0;
                                            opponentRouteNodes[node] = opponentStartDirections[routeLevel];
                                            if (measure) {
                                                if (opponentRouteNodes[node] != 0 && opponentRouteNodes[node] != 3) {
                                                    opponentRouteLength += routeStartCol + 10 - 1;
                                                } else {
                                                    opponentRouteLength += segmentLengths[opponentStartRoads[routeLevel]] - routeStartCol + 10 - 1;
                                                }
                                            }
                                        } else if (node == 1) {
                                            int seg;
                                            opponentRouteNodes[node] = seg = opponentStartRoads[routeLevel];
                                            if (opponentStartDirections[routeLevel] != 0 && opponentStartDirections[routeLevel] != 3) {
                                                links = altTileMap[seg];
                                            } else {
                                                links = dirsA[seg];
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
                                                links = altTileMap[seg];
                                            } else {
                                                links = dirsA[seg];
                                            }
                                            if (measure) {
                                                opponentRouteLength += segmentLengths[seg] + 10 - 1;
                                            }
                                        }
                                    }
                                } else {
                                    opponentCars[i].followMode = 1;
                                }
                            }
                            opponentCars[i].aiLevel = 1;
                            opponentCars[i].resetMotion();
                            opponentCars[i].aggressive = false;
                            if (missionType == 8) {
                                opponentCars[i].aggressive = true;
                            }
                            opponentCars[i].reactionTime = 60;
                            if (missionType != 9 && (missionType != 18 || !opponentCars[i].pursuer)) {
                                opponentCars[i].route = routeExits[stageIndex];
                            } else {
                                opponentCars[i].route = new int[1];
                                opponentCars[i].route[0] = 5;
                            }
                            if (i == 0) {
                                opponentCars[i].skillLevel = 3;
                            } else {
                                opponentCars[i].skillLevel = 2;
                            }
                            registerRacer(opponentCars[i]);
                        }
                    }
                    Actor.focus = null;
                    if (racers != null) {
                        racers = null;
                    }
                    racers = new Actor[opponentCount + 1];
                    for (int i = 0; i < opponentCount; i++) {
                        racers[i] = opponentCars[i];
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
        if (stageMissionTypes[stageNumber] != 7 && stageMissionTypes[stageNumber] != 16) {
            leadDistance = 0;
        } else {
            leadDistance = player.distanceTo(opponentCars[opponentCount - 1]);
        }
        initialLeadDistance = leadDistance;
        loadStage = 0;
        nearMissCount = 0;
        nearMissTimer = 4001;
        timeUp = false;
        if (stageMissionTypes[stageNumber] == 11) {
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


    private static int[] scratchValues;
    private static byte menuState;
    private static int[] keyStates;
    static SceneObject[] sceneObjects;
    static boolean renderEnabled;
    static int cameraTimer;
    private static int cameraBaseHeight;
    private static int cameraDistanceOffset;
    static int cameraYaw;
    private static int cameraTargetAngle;
    static int targetAngle;
    static int relativeAngle;
    static int viewQuadrant;
    static int heightOffset;
    private static int bumpOffset;
    private static int cameraLateral;
    static int lateralShift;
    private static int heightShift;
    static int curveAccum;
    static int slopeAccum;
    static int snapTarget;
    static boolean trackingStart;
    static boolean trackingEnd;
    static int lockedPosition;
    private static int farLayerOffset;
    private static int nearLayerOffset;
    static short[] trackSegmentCounts;
    static short[] trackSegmentOffsets;
    static int baseAngle;
    private static int viewZ;
    static boolean sideView;
    private static long[] timeRecords;
    private static int sinTarget;
    private static int cosTarget;
    private static int followX;
    private static int followY;
    private static int orbitX;
    private static int orbitY;
    static int[] tuningValues;
    private static int[] pendingData;
    private static int pendingCount;
    private static int particleCursor;
    private static int[] slotType;
    private static int[] slotSegment;
    private static int[] slotOffsetX;
    private static int[] slotSegmentPos;
    private static int[] slotHeight;
    private static int[] slotVelocityX;
    private static int[] slotVelocityY;
    private static int[] slotVelocityZ;
    private static int[] slotLife;
    private static boolean[] slotLoopAnim;
    private static int[] slotScaleAnim;
    private static int[] slotAnimTimer;
    private static int[] slotAnimPeriod;
    private static int[] slotMarker;
    private static int[] slotGravity;
    private static int[] slotVariant;
    private static boolean[] slotBounces;
    private static int[] slotScaleIndex;
    private static long timeSum;
    private static byte averageTime;
    private static int timeSamples;
    static final int timeScale = 2048;

    static int getFrameCount() {
        return frameCount;
    }

    private static void resetCamera(Actor actor, int mode) {
        cameraTimer = 128;
        cameraBaseHeight = 480;
        heightShift = 0;
        bumpOffset = 0;
        lastSegment = actor.segment;
        camX = actor.segmentPos - 640;
        cameraLateral = actor.lateral;
        lateralShift = 0;
        cameraYaw = 0;
        cameraTargetAngle = 0;
        curveAccum = 0;
        slopeAccum = 0;
        int segments = trackSegmentCounts[actor.track] - 1 < actor.segment ? trackSegmentCounts[actor.track] - 1 : actor.segment;
        // sum curve and slope of every segment already passed
        for (int i3 = 0; i3 < segments; i3++) {
            curveAccum += segmentCurves[trackSegmentOffsets[actor.track] + i3];
            slopeAccum += segmentSlopes[trackSegmentOffsets[actor.track] + i3];
        }
        cameraAngle = curveAccum;
        targetAngle = 512 + actor.direction * -512 + curveAccum;
        farLayerOffset = (320 * ((targetAngle << 7) / divX & angleRange - 1) >> 11) % 320;
        nearLayerOffset = (scrollStep * ((targetAngle << 7) / divY & angleRange - 1) >> 11) % scrollStep;
        if (camX < 0) {
            camX += 2048;
            lastSegment--;
        }
        snapTarget = -1;
        trackingStart = false;
        trackingEnd = false;
    }

    static void updateCamera() {
        cameraYaw = cameraAngle - curveAccum;
        cameraTargetAngle = targetAngle - curveAccum;
        if (trackingStart && player.state <= 1 && lockedPosition == -1) {
            lockedPosition = (player.segment << 11) + player.segmentPos;
        }
        sinTarget = sinOf(targetAngle - baseAngle);
        cosTarget = cosOf(targetAngle - baseAngle);
        int lateral = player.lateral + lateralShift;
        int depth = (player.segment - trackSegmentCounts[player.track] - 10 << 11) + player.segmentPos;
        relativeAngle = normalizeAngle(cameraTargetAngle);
        if (player.reversed && viewMode < 0) {
            followX = -lateral - fromFixed((640 + cameraDistanceOffset) * sinOf(cameraYaw));
            followY = -depth + fromFixed((640 + cameraDistanceOffset) * cosOf(cameraYaw));
        } else {
            followX = lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraYaw));
            followY = depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraYaw));
        }
        if (viewMode >= 0) {
            if (viewQuadrant == 1) {
                orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
                orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
            } else if (viewQuadrant == 0) {
                if (cameraLocked) {
                    orbitX = lateral - fromFixed((640 + cameraDistanceOffset) * sinOf(-cameraYaw));
                    orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cosOf(-cameraYaw));
                } else {
                    orbitX = -depth + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
                    orbitY = lateral - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
                }
            } else if (viewQuadrant == 2) {
                if (cameraLocked) {
                    orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraYaw));
                    orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraYaw));
                } else {
                    orbitX = depth + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
                    orbitY = -lateral - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
                }
            } else if (viewQuadrant == 3) {
                if (cameraLocked) {
                    orbitX = lateral - fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
                    orbitY = depth + fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
                } else {
                    orbitX = -lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
                    orbitY = -depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
                }
            }
        } else if (relativeAngle >= -256 && relativeAngle < 256) {
            viewQuadrant = 1;
            orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
            orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
        } else if (relativeAngle >= 256 && relativeAngle < 768) {
            viewQuadrant = 0;
            orbitX = -depth + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
            orbitY = lateral - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
        } else if (relativeAngle >= -768 && relativeAngle < -256) {
            viewQuadrant = 2;
            orbitX = depth + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
            orbitY = -lateral - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
        } else if (relativeAngle > -1280 && relativeAngle <= -768 || relativeAngle > 768 && relativeAngle <= 1280) {
            viewQuadrant = 3;
            orbitX = -lateral + fromFixed((640 + cameraDistanceOffset) * sinOf(cameraTargetAngle));
            orbitY = -depth - fromFixed((640 + cameraDistanceOffset) * cosOf(cameraTargetAngle));
        }
        if (viewMode < 0) {
            sideView = viewQuadrant == 1 || viewQuadrant == 3;
        }
        if (viewMode >= 0 && cameraLocked) {
            viewX = fromFixed(depth * sinOf(cameraYaw) + lateral * cosOf(cameraYaw));
            viewY = fromFixed(depth * cosOf(cameraYaw) - lateral * sinOf(cameraYaw)) - (640 + cameraDistanceOffset);
            viewZ = cameraBaseHeight + heightShift + heightOffset;
        } else if (player.segment < trackSegmentCounts[player.track] && viewMode < 0) {
            if (viewQuadrant == 0) {
                viewX = fromFixed(depth * -cosOf(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 1) {
                viewX = fromFixed(depth * sinOf(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 2) {
                viewX = fromFixed(depth * cosOf(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 3) {
                viewX = fromFixed(depth * -sinOf(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            }
        } else {
            viewX = fromFixed(depth * sinOf(cameraYaw) + lateral * cosOf(cameraYaw));
            viewY = fromFixed(depth * cosOf(cameraYaw) - lateral * sinOf(cameraYaw)) - (640 + cameraDistanceOffset);
        }
        if (viewMode >= 0 && player.segment >= 0 && player.segment < trackSegmentCounts[player.track]) {
            cameraX = followX;
            cameraY = followY;
            return;
        }
        cameraX = orbitX;
        cameraY = orbitY;
    }

    static final int getQuadrant() {
        int quadrant = -1;
        if (relativeAngle > 256 && relativeAngle <= 768) {
            quadrant = 0;
        } else if (relativeAngle > -256 && relativeAngle <= 256) {
            quadrant = 1;
        } else if (relativeAngle > -768 && relativeAngle <= -256) {
            quadrant = 2;
        } else if (relativeAngle > -1280 && relativeAngle <= -768 || relativeAngle > 768 && relativeAngle <= 1280) {
            quadrant = 3;
        }
        return quadrant;
    }

    private static void accumulateFrameTime() {
        timeSum += frameDelta;
        // the average is only taken once enough samples are in
        if (++timeSamples > 100) {
            averageTime = (byte) (timeSum / timeSamples);
        }
    }

    private static void clearParticles() {
        for (int i = 0; i < 16; i++) {
            slotLife[i] = -1;
        }
    }

    static void pushAnimatedParticle(int type, int segment, int x, int progress, int height, int velocityX,
            int velocityY, int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod,
            int gravity, int variant, boolean bounce) {
        addParticle(type, segment, x, progress, height, velocityX, velocityY, velocityZ, life, scaleAnimIndex, 0,
                animPeriod, gravity, variant, bounce, true, 0);
    }

    static void pushSpark(int type, int segment, int x, int progress, int height, int velocityX, int velocityY,
            int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod, int gravity, int variant,
            boolean bounce, int scaleIndex) {
        addParticle(type, segment, x, progress, height, 0, 0, 17066, life, scaleAnimIndex, 0, animPeriod, 5688, 1,
                false, false, 3);
    }

    private static void addParticle(int type, int segment, int x, int progress, int height, int velocityX,
            int velocityY, int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod, int gravity,
            int variant, boolean bounce, boolean loop, int scaleIndex) {
        // ring buffer of 16 particle slots
        if (++particleCursor >= 16) {
            particleCursor = 0;
        }
        slotType[particleCursor] = type;
        slotSegment[particleCursor] = segment;
        slotOffsetX[particleCursor] = x;
        slotSegmentPos[particleCursor] = progress;
        slotHeight[particleCursor] = height;
        slotVelocityX[particleCursor] = velocityX;
        slotVelocityY[particleCursor] = velocityY;
        slotVelocityZ[particleCursor] = velocityZ;
        slotLife[particleCursor] = life;
        slotScaleAnim[particleCursor] = scaleAnimIndex;
        slotAnimTimer[particleCursor] = animTimer;
        slotAnimPeriod[particleCursor] = animPeriod;
        slotMarker[particleCursor] = -123456;
        slotGravity[particleCursor] = gravity;
        slotVariant[particleCursor] = variant;
        slotBounces[particleCursor] = bounce;
        slotScaleIndex[particleCursor] = scaleIndex;
        slotLoopAnim[particleCursor] = loop;
        wrapParticle(particleCursor);
    }

    private static void updateParticles(int elapsed) {
        for (int i = 0; i < 16; i++) {
            if (slotLife[i] >= 0) {
                slotOffsetX[i] += fixedMul(slotVelocityX[i], elapsed) / (10 * timeScale / 2048);
                slotSegmentPos[i] += fixedMul(slotVelocityY[i], elapsed) / (10 * timeScale / 2048);
                slotHeight[i] += fixedMul(slotVelocityZ[i], elapsed) / (10 * timeScale / 2048);
                if (slotHeight[i] < 0) {
                    if (slotBounces[i]) {
                        slotHeight[i] = 0;
                        slotVelocityZ[i] = -((slotVelocityZ[i] << 1) / 3);
                    } else {
                        slotLife[i] = 0;
                    }
                } else {
                    slotVelocityZ[i] -= fromFixed(slotGravity[i] * elapsed);
                }
                wrapParticle(i);
                slotLife[i] -= elapsed;
                if (slotScaleIndex[i] > 0 || slotLoopAnim[i]) {
                    if (slotAnimTimer[i] > slotAnimPeriod[i]) {
                        slotAnimTimer[i] -= slotAnimPeriod[i];
                    }
                    slotAnimTimer[i] += elapsed;
                }
            }
        }
    }

    // keeps the progress within one segment, moving the particle to the next or previous segment
    private static void wrapParticle(int slot) {
        while (slotSegmentPos[slot] > 2048) {
            slotSegmentPos[slot] -= 2048;
            slotSegment[slot]++;
        }
        while (slotSegmentPos[slot] < 0) {
            slotSegmentPos[slot] += 2048;
            slotSegment[slot]--;
        }
    }

    private static void randomizeClouds() {
        for (int i = 0; i < 5; i++) {
            speedLines[i][0] = randomRange(0, angleRange);
            speedLines[i][1] = randomRange(0, 50);
        }
    }

    private static void clearPending() {
        pendingCount = 0;
        pendingData = null;
    }

    // returns the value stored right after the given key, or -1
    private static int lookupPair(int key, int[] values, int length) {
        for (int i = 1; i < length - 1; i++) {
            if (key == values[i]) {
                return values[i + 1];
            }
        }
        return -1;
    }


    private static int[] auxIndices;
    private static int[] auxOffsets;
    private static int[] auxWidths;
    private static int[] auxHeights;
    static final int[][] itemTable = carTable;
    private static int[][] layoutTable;
    private static int[][] regionData = cityTable;
    static String currentString;
    private static int previousRegion;
    private static short levelId;
    private static boolean optionFlag;
    private static byte subMode;
    private static int selectedMarker;
    static boolean redraw;
    private static short[] nodeValues;
    private static short[] upgradeData;
    private static int[][] nodeGrid;
    private static byte[][] nodeRewards;
    static int[] routeValues;
    private static int[] routeExtra;
    private static int chosenMarker;
    private static int routeCursor;
    private static int targetRegion;
    private static boolean mapConfirmed;
    private static boolean routeStarted;
    private static int lastSelected;
    private static int specialReward;
    private static int rewardLevel;
    private static int specialRewardShown;
    private static boolean allUnlocked;
    private static int[] rewardItems;
    private static int rewardIndex;

    private static void renderMap() {
        loadImage();
        int markerX = cursorX;
        int markerY = cursorY;
        drawBackground(false, false);
        int mapTop = sprites[38].frameHeight(0);
        int titleY = mapTop >> 1;
        fontSprites[0].setPalette(0);
        drawLocalizedText(regionData[currentMap][6], 0, 15, titleY, 6);
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        int mapX = 320 - width >> 1;
        int mapY = mapTop - 2;
        drawImageAligned(graphics, backgroundImage, mapX, mapY, 20);
        if (missionType == 1) {
            // node list mode: draw every visible node and find the one under the cursor
            selectedMarker = -1;
            int markerW = Actor.markerSprite.frameSize(44);
            int markerH = Actor.markerSprite.frameSize(44);
            int hitW = markerW - (markerW >> 2);
            int hitH = markerH - (markerH >> 2);
            int snapX = mapX + (width >> 1);
            int snapY = mapY + (height >> 1);
            for (int entry = 0; entry < activeIdCount; entry++) {
                byte node = activeIds[entry];
                byte nodeStage = actionStages[node][0];
                if ((actionKinds[node] != 1 || currentMap == routeRows[currentRouteRow][0] && currentSubMap == routeRows[currentRouteRow][1] && entry == currentRouteStep && assetsReady && !gameFinished) && actionKinds[node] != 4) {
                    int iconFrame = nodeTypeIcons[actionIconTypes[node]];
                    if (actionKinds[node] == 1) {
                        iconFrame = 72;
                    }
                    int baseFrame = actionKindIcons[actionKinds[node]];
                    int animFrame = trophyFrames[actionKinds[node]];
                    boolean animate = actionKinds[node] != 3;
                    computeTarget(stageStartRoads[nodeStage], stageStartColumns[nodeStage]);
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
                    if (snapCursorToRoute) {
                        if (actionKinds[node] == 3) {
                            if (assetsReady && (targetRegion = findImageRow(actionNameIds[node])) == routeRows[currentRouteRow][0]) {
                                snapX = x;
                                snapY = y;
                                snapCursorToRoute = false;
                                snapped = true;
                            }
                        } else if (actionKinds[node] == 1) {
                            snapX = x;
                            snapY = y;
                            snapCursorToRoute = false;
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
                            Actor.markerSprite.drawFrame(graphics, 46, x, y, 0);
                        }
                        animate = false;
                    }
                    if (actionKinds[node] == 3) {
                        if (isRegionLocked(targetRegion = findImageRow(actionNameIds[node]))) {
                            iconFrame = 53;
                        } else if (assetsReady && targetRegion == routeRows[currentRouteRow][0]) {
                            baseFrame = 52;
                        }
                    }
                    if (animate) {
                        int frames = Actor.markerSprite.frameCount(animFrame);
                        int frame = frameCounter % frames;
                        Actor.markerSprite.drawAnimFrame(graphics, animFrame, frame, x, y, 0);
                    } else {
                        Actor.markerSprite.drawFrame(graphics, baseFrame, x, y, 0);
                        Actor.markerSprite.drawFrame(graphics, iconFrame, x, y, 0);
                    }
                    if (isNodeCleared(currentMap, node) && actionKinds[node] == 2) {
                        Actor.markerSprite.drawFrame(graphics, 56, x, y, 0);
                    }
                }
            }
            if (snapCursorToRoute) {
                snapCursorToRoute = false;
                selectedMarker = 0;
                markerX = snapX;
                markerY = snapY;
                cursorX = markerX;
                cursorY = markerY;
            }
        } else {
            if (targetRoad != 255 && targetRoad >= 0 && plannedRouteLength > 0 && missionType != 7 && missionType != 16) {
                drawPath(plannedRoute, plannedRouteLength, mapX, mapY);
            }
            if (missionType == 5 || missionType == 19 || missionType == 6 || missionType == 20) {
                for (int entry = 0; entry < (actorCount[stageIndex] & 0xffff) / 5; entry++) {
                    short objectRoad = actorData[stageIndex][entry * 5 + 1];
                    short objectColumn = actorData[stageIndex][entry * 5 + 2];
                    short cell;
                    if ((cell = cellAttributes[objectRoad][objectColumn + 10]) != 0 && cell != 2048) {
                        int frameId = -1;
                        if ((missionType == 6 || missionType == 20) && (cell == 12297 || cell == 14345)) {
                            frameId = 0;
                        }
                        if ((missionType == 5 || missionType == 19) && (cell == 12300 || cell == 14348)) {
                            frameId = 0;
                        }
                        if (frameId >= 0) {
                            computeTarget(objectRoad, objectColumn);
                            if (frameId != 0) {
                                Actor.markerSprite.drawFrame(graphics, 44, targetX + mapX, targetY + mapY, 0);
                            }
                            Actor.markerSprite.drawFrame(graphics, frameId, targetX + mapX, targetY + mapY, 0);
                        }
                    }
                }
            }
            for (int index = 0; index < opponentCount; index++) {
                if (opponentCars[index] != null && opponentCars[index].visible && (opponentCars[index].state != 2 || opponentCars[index].stateTimer <= 0)) {
                    Actor.markerSprite.drawFrame(graphics, 0, opponentCars[index].mapX + mapX - (33 - minimapPlayerX), opponentCars[index].mapY + mapY - (33 - minimapPlayerY), 0);
                }
            }
            if (missionType != 16 && missionType != 7 && targetRoad != -1 && targetRoad != 255 && targetRoad >= 0) {
                int step = player.checkpointIndex;
                if (stageLapCounts[stageIndex] > 1) {
                    step = checkpointRoads[stageIndex].length - 1;
                }
                int point = computeSlotOffset(checkpointRoads[stageIndex][step], checkpointColumns[stageIndex][step]);
                // these directions walk the path backwards
                if (nodeState[checkpointRoads[stageIndex][step]] == 3 || nodeState[checkpointRoads[stageIndex][step]] == 0) {
                    point = minimapPathLengths[checkpointRoads[stageIndex][step]] - point - 1;
                }
                targetX = minimapPathX[checkpointRoads[stageIndex][step]][point];
                targetY = minimapPathY[checkpointRoads[stageIndex][step]][point];
                Actor.markerSprite.drawFrame(graphics, 40, targetX + mapX, targetY + mapY, 0);
            }
        }
        if (currentMap == loadedCity && player != null) {
            Actor.markerSprite.drawFrame(graphics, playerArrowFrame(), minimapPlayerX + mapX, minimapPlayerY + mapY, 0);
        }
        if (missionType == 1) {
            int frames = Actor.markerSprite.frameCount(0);
            int frame = frameCounter % frames;
            Actor.markerSprite.drawAnimFrame(graphics, 0, frame, markerX, markerY, 0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        fillTranslucentRect(0, 157, 320, 60, 220, 2236962, true);
        setClip(1, 0, 319, 240);
        int tickerWidth;
        if (selectedMarker < 0 && missionType == 1) {
            if (assetsReady) {
                if (currentMap == routeRows[currentRouteRow][0]) {
                    byte questTarget = mapActionIds[currentRouteStep];
                    drawLocalizedText(183, 1, 160, 172, 3);
                    drawScrollPanel(actionNameIds[questTarget], 0, 160, 192, 3, null);
                } else {
                    drawLocalizedText(182, 1, 160, 172, 3);
                    drawLocalizedText(126 + routeRows[currentRouteRow][0], 0, 160, 192, 3);
                }
            }
            // scrolling legend of the node icons
            int x = scrollX;
            Actor.markerSprite.drawFrame(graphics, 62, x, 212, 0);
            drawLocalizedText(185, 1, x + 10 + 6, 212, 6);
            if (assetsReady) {
                x += Sprite.textWidth() + 30;
                Actor.markerSprite.drawFrame(graphics, 67, x, 212, 0);
                Actor.markerSprite.drawFrame(graphics, 72, x, 212, 0);
                drawLocalizedText(186, 1, x + 10, 212, 6);
            }
            x += Sprite.textWidth() + 30;
            Actor.markerSprite.drawFrame(graphics, 53, x, 212, 0);
            drawLocalizedText(165, 1, x + 10, 212, 6);
            x += Sprite.textWidth() + 30;
            Actor.markerSprite.drawFrame(graphics, 56, x, 209, 0);
            x += 15;
            drawLocalizedText(73, 1, x, 212, 6);
            tickerWidth = x + Sprite.textWidth() - scrollX;
        } else {
            int node;
            if (missionType == 1) {
                node = activeIds[selectedMarker];
            } else {
                node = actionIndex;
            }
            if (actionIconTypes[node] == 1) {
                return;
            }
            int baseFrame = actionKindIcons[actionKinds[node]];
            int iconFrame = nodeTypeIcons[actionIconTypes[node]];
            targetRegion = findImageRow(actionNameIds[node]);
            boolean hideName = false;
            if (baseFrame == 51) {
                if (assetsReady && targetRegion == routeRows[currentRouteRow][0]) {
                    baseFrame = 52;
                } else if (isRegionLocked(targetRegion)) {
                    iconFrame = 53;
                    hideName = true;
                }
            }
            Actor.markerSprite.drawFrame(graphics, baseFrame, 15, 172, 0);
            Actor.markerSprite.drawFrame(graphics, iconFrame, 15, 172, 0);
            fontSprites[1].setPalette(0);
            fontSprites[0].setPalette(0);
            drawScrollPanel(hideName ? 131 : actionNameIds[node], 0, 29, 173, 6, new int[]{29, 0, 291, 240});
            if (actionKinds[node] != 4) {
                if (actionKinds[node] == 1) {
                    drawLocalizedText(74, 1, 29, 192, 6);
                    int[] infoTexts = stageInfoTexts[node + 1];
                    if (missionType != 1) {
                        infoTexts = stageInfoTexts[stageIndex];
                    }
                    if (infoTexts.length == 1) {
                        drawLocalizedText(infoTexts[0], 1, scrollX, 204, 20);
                    }
                } else if (actionKinds[node] == 2) {
                    if (isNodeCleared(currentMap, node)) {
                        drawLocalizedText(73, 1, 29, 192, 6);
                    } else {
                        drawLocalizedText(74, 1, 29, 192, 6);
                    }
                    int[] infoTexts = stageInfoTexts[node];
                    if (missionType != 1) {
                        infoTexts = stageInfoTexts[stageIndex];
                    }
                    if (infoTexts.length == 1) {
                        drawLocalizedText(infoTexts[0], 1, scrollX, 204, 20);
                    }
                } else if (actionKinds[node] == 3 && isRegionLocked(targetRegion = findImageRow(actionNameIds[node]))) {
                    drawLocalizedText(165, 1, 29, 192, 6);
                    drawLocalizedText(447, 1, scrollX, 212, 6);
                }
            }
            tickerWidth = Sprite.textWidth();
        }
        setClip(0, 0, 320, 240);
        if (lastSelected != selectedMarker) {
            scrollX = 320;
            resetScroll();
            lastSelected = selectedMarker;
        } else if ((scrollX -= 2) + tickerWidth < 0) {
            scrollX = 320;
        }
        if (selectedMarker >= 0) {
            boolean canSelect = true;
            byte node = activeIds[selectedMarker];
            if (actionKinds[node] == 3 && isRegionLocked(targetRegion = findImageRow(actionNameIds[node]))) {
                if (!assetsReady) {
                    canSelect = false;
                } else if (targetRegion != routeRows[currentRouteRow][0]) {
                    canSelect = false;
                }
            }
            if (canSelect) {
                drawSoftKeyLabel(0, Settings.swapSoftKeys);
            }
        }
        drawSoftKeyLabel(2, !Settings.swapSoftKeys);
    }

    private static void handleMapInput() {
        if (missionType != 1) {
            return;
        }
        int mapTop = sprites[38].frameHeight(0);
        int height = backgroundImage.getHeight();
        if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
            if (selectedMarker >= 0) {
                byte node = activeIds[selectedMarker];
                byte nodeStage = actionStages[node][0];
                if (actionKinds[node] == 3 && isRegionLocked(targetRegion = findImageRow(actionNameIds[node]))) {
                    return;
                }
                SoundPlayer.stop();
                SoundPlayer.play(12, 0, 1);
                mapConfirmed = true;
                if (actionKinds[node] == 3) {
                    // move the map view to the linked region
                    selectedMarker = -1;
                    currentMap = findImageRow(actionNameIds[node]);
                    snapCursorToRoute = true;
                    loadLevelImage(regionData[currentMap][0]);
                    prepareRegion(currentMap);
                    if (currentMap == routeRows[currentRouteRow][0]) {
                        currentSubMap = routeRows[currentRouteRow][1];
                    } else {
                        currentSubMap = 0;
                    }
                    loadSubMapNodes(currentMap, currentSubMap);
                    scrollX = 320;
                    resetScroll();
                    actionIndex = 0;
                    stageIndex = 0;
                } else {
                    chosenMarker = selectedMarker;
                    if (currentMap != loadedCity) {
                        leaveMap();
                        previousRegion = loadedCity = currentMap;
                        loadedSubMap = currentSubMap;
                        changeState(37);
                    } else {
                        actionIndex = node;
                        stageIndex = nodeStage;
                        SoundPlayer.stop();
                        SoundPlayer.play(12, 0, 1);
                        if (actionKinds[node] != 1) {
                            actionIndex = node;
                            stageIndex = nodeStage;
                            routeCursor = -1;
                            routeStarted = false;
                            changeState(50);
                        } else if (loadedCity == currentMap) {
                            actionIndex = node;
                            stageIndex = nodeStage;
                            routeCursor = -1;
                            routeStarted = false;
                            changeState(50);
                        } else {
                            leaveMap();
                            actionIndex = node;
                            stageIndex = nodeStage;
                            changeState(37);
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
        fillTranslucentBand(0, 55, 320, 185, 89, 0);
        drawSoftKeyLabel(1, Settings.swapSoftKeys);
        setClipRect(graphics, 0, 0, 320, 240);
        sprites[37].drawFrame(graphics, 4, 0, 5, 0);
        fontSprites[2].setPalette(0);
        drawFontString(getString(191), 2, 77, 16, 20);
        fontSprites[0].setPalette(2);
        drawLocalizedText(actionKinds[actionIndex] == 1 ? 391 : 390, 0, 160, 45, 3);
        if (screenState == 95) {
            if (itemTable[rewardItems[rewardIndex]][1] == 15) {
                sprites[15].setPalette(sprites[15].paletteCount() - 5 + (rewardItems[rewardIndex] - 8));
                sprites[15].drawFrame(graphics, 12, 160, 160, 0);
            } else {
                sprites[itemTable[rewardItems[rewardIndex]][1]].setPalette(sprites[itemTable[rewardItems[rewardIndex]][1]].paletteCount() - 3);
                sprites[itemTable[rewardItems[rewardIndex]][1]].drawFrame(graphics, 12, 160, 160, 0);
            }
            sprites[30].drawFrame(graphics, iconFrame, 130, 125, 0);
            fontSprites[0].setPalette(1);
            drawWrappedFontText(graphics, getString(titleText), 0, 160, 70, 280, 240, 33);
            fontSprites[0].setPalette(0);
            drawWrappedFontText(graphics, getString(bodyText), 0, 160, 180, 280, 240, 17);
        } else {
            sprites[30].drawFrame(graphics, iconFrame, 160, 130, 0);
            fontSprites[0].setPalette(1);
            drawWrappedFontText(graphics, getString(titleText), 0, 160, 85, 280, 240, 33);
            fontSprites[0].setPalette(0);
            drawWrappedFontText(graphics, getString(bodyText), 0, 160, 170, 280, 240, 17);
        }
    }

    private static boolean isRegionLocked(int region) {
        if (region >= 2 && (lockedRegionFlags & 1 << region) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isLockedByProgress(int item) {
        if (allUnlocked) {
            return false;
        }
        if (currentRouteRow < itemTable[item][2]) {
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

    // Race start: the power-up meter (boostLevel, the HUD's boost bar) is emptied; the car's bought upgrades are kept.
    private static void resetPowerUps() {
        boostLevel = 0;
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
        fillTranslucentRect(237, 90, 80, 125, 220, 2236962, true);
        byte level;
        int nextLevel = level = upgradeLevels[garageCarIndex];
        if (upgrades != null) {
            nextLevel = level < upgrades.length ? level + 1 : level;
        }
        newStats[1] = curStats[1] = garageCars[garageCarIndex].power;
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[1] += upgrades[nextLevel - 1][3] << 12;
            }
            if (level != 0) {
                curStats[1] += upgrades[level - 1][3] << 12;
            }
        }
        curStats[1] = 74 * curStats[1] / maxSpeed;
        newStats[1] = 74 * newStats[1] / maxSpeed;
        newStats[2] = curStats[2] = 80000 / garageCars[garageCarIndex].accelTime(0);
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[2] = 80000 / garageCars[garageCarIndex].accelTime(upgrades[nextLevel - 1][5]);
            }
            if (level != 0) {
                curStats[2] = 80000 / garageCars[garageCarIndex].accelTime(upgrades[level - 1][5]);
            }
        }
        curStats[2] = 74 * curStats[2] / 100;
        newStats[2] = 74 * newStats[2] / 100;
        int curTopSpeed;
        int newTopSpeed = curTopSpeed = garageCars[garageCarIndex].gearSpeeds[garageCars[garageCarIndex].gearSpeeds.length - 1];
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
        newStats[4] = curStats[4] = garageCars[garageCarIndex].handling;
        if (upgrades != null) {
            if (nextLevel != 0) {
                newStats[4] = newStats[4] * (100 + upgrades[nextLevel - 1][6]) / 100;
            }
            if (level != 0) {
                curStats[4] = curStats[4] * (100 + upgrades[level - 1][6]) / 100;
            }
        }
        curStats[4] = 74 * curStats[4] / minSpeed;
        newStats[4] = 74 * newStats[4] / minSpeed;
        newStats[5] = curStats[5] = garageCars[garageCarIndex].stats[15];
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
            fontSprites[1].setPalette(0);
            drawLocalizedText(hudIcons[i], 1, 240, y, 20);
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
            fillRectOnScreen(240, y, 74, 4);
            graphics.setColor(10526880);
            fillRectOnScreen(240, y, filled, 4);
            if (delta > 0) {
                graphics.setColor(deltaColor);
                fillRectOnScreen(filled + 240, y, delta, 4);
            }
            y += 10;
        }
    }

    static final int toDisplaySpeed(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            value = -value;
        }
        int speed = convertUnits(value);
        if (!englishMode) {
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
        if (englishMode) {
            return value;
        }
        return value * 3937 / 1200;
    }


    private static int[] slotOrder;
    private static int[] spawnSlots;
    private static int[] dx;
    private static int[] dy;
    private static int[] laneOffsets;
    private static int[] frameOrder;
    static boolean hasTarget2;
    private static int[] linkTable;
    private static boolean flagV;
    static int eKeyCode;
    static int bKeyCode;
    static int mKeyCode;
    static int baseOffset;
    private static int pendingSlot;
    private static byte depthMode;
    private static int[] bonusFrames;
    private static boolean bannerHiding;
    private static short[][] pathTable;
    private static byte[] pathSides;
    private static boolean[] carSpriteNeeded;
    private static int loadedPlayerCarSprite;
    private static int flyOverStep;
    private static int fadeStep;
    // frames, frame pairs and animation kinds of the car sprites pre-rendered by loadCarSprites/prepareSprite; the current
    // car sprites need none
    private static int[] prerenderFrames = {};
    private static int[] prerenderFramePairs = {};
    private static byte[] prerenderAnimKinds = {};
    private static int sceneTriggerIndex;
    private static int sceneKind;
    private static int sceneSlot;
    private static int sceneStep;
    private static boolean hasIntro;
    private static int introIndex;
    private static boolean hasIntroDialog;
    private static boolean hasOutro;
    private static boolean hasOutroDialog;
    public static boolean effectOneOn;
    private static boolean effectTwoOn;
    public static boolean effectThreeOn;
    private static int sceneDriveTime;
    private static int sceneDriveFrames;
    private static int finishWait;
    private static int ghostTicks;
    private static int ghostState;
    private static int phaseTicks;
    private static int phaseTime;
    private static int skipKey;
    private static int dialogLineIndex;
    private static int[] overlayVisible;
    private static int alphaLevel;
    private static int fadeOffset;
    private static int leftSpeakerOffset;
    private static int leftSpeaker;
    private static int rightSpeakerOffset;
    private static int rightSpeaker;
    private static int speakerSide;
    private static int visibleLineCount;
    private static int lineTotal;
    private static int firstVisibleLine;
    private static int firstVisibleChar;
    private static int charIndex;
    private static int nextLineStart;
    private static int dialogLineHeight;
    private static final int glyphStride = 1;
    private static boolean showHint;
    private static boolean showOverlay;
    private static byte[] readBuffer;
    private static int readEnd;
    private static final byte[] shiftTable = {0, 8};


    private static boolean updateFlyOver() {
        if (introPhase == 0) {
            resetCamera(opponentCars[opponentCount - 1], 0);

            cameraX = 0;
            letterboxHeight = 60;
            introPhase++;
        } else if (introPhase == 1 || introPhase == 2) {
            camX -= flyOverStep;
        }

        renderFrame();

        if (camX >= 2048) {
            lastSegment++;
            camX -= 2048;
        }

        if (camX < 0) {
            lastSegment--;
            camX += 2048;
        }

        if (introPhase == 1 || introPhase == 2) {
            int targetSegment = player.segment + (player.segmentPos - 640 < 0 ? -1 : 0);

            int wrapped = player.segmentPos - 640 + (player.segmentPos - 640 < 0 ? 2048 : 0);
            int targetOffset = (wrapped ^ (wrapped >> 31)) - (wrapped >> 31);
            if (lastSegment <= targetSegment + 2 && camX < targetOffset) {
                introPhase = 2;
                if (lastSegment <= targetSegment && camX < targetOffset) {
                    camX = targetOffset;
                }
            }
        }

        if (introPhase == 2) {
            int alpha = (fadeAlpha += fadeStep) > 255 ? 255 : fadeAlpha;
            fillTranslucentBand(0, 0, 320, 240, alpha, 0);
        }

        ++tickCount;

        drawSoftKeyLabel(5, !Settings.swapSoftKeys);
        if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
            SoundPlayer.play(12, 0, 1);
            letterboxHeight = 0;
            return true;
        } else if (fadeAlpha > 300) {
            letterboxHeight = 0;
            return true;
        } else
            return false;
    }

    private static void loadCarSprites() {
        for (int i = 0; i < colorTable.length; ++i)
            carSpriteNeeded[i] = false;

        carSpriteNeeded[startLevel] = true;

        for (int i = 1; i < activeCarSet.length; ++i)
            carSpriteNeeded[activeCarSet[i]] = true;

        for (int i = 0; i < carSpriteNeeded.length; ++i) {
            sprites[colorTable[i][1]] = null;
        }

        openResource("/7");

        for (int k = 0; k < carSpriteNeeded.length; ++k) {
            int spriteId = colorTable[k][1];

            if (carSpriteNeeded[k] && sprites[spriteId] == null) {
                cacheSprite(spriteId, false);

                int t;

                for (t = 0; t < prerenderFrames.length; ++t)
                    sprites[spriteId].cacheModule(prerenderFrames[t]);

                for (t = 0; t < prerenderFramePairs.length; ++t) {
                    int first = prerenderFramePairs[t++];
                    int second = prerenderFramePairs[t];
                    sprites[spriteId].cacheModulePair(first, second);
                }

                if (spriteId == colorTable[currentSlot][1]) {
                    loadedPlayerCarSprite = spriteId;
                    prepareSprite(spriteId);
                }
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
                    cacheSprite(slot, false);
                } catch (Exception exception) {
                }

                int t;

                for (t = 0; t < prerenderFrames.length; ++t)
                    sprites[slot].cacheModule(prerenderFrames[t]);

                for (t = 0; t < prerenderFramePairs.length; ++t) {
                    int first = prerenderFramePairs[t++];
                    int second = prerenderFramePairs[t];
                    sprites[slot].cacheModulePair(first, second);
                }

                if (slot == colorTable[currentSlot][1]) {
                    loadedPlayerCarSprite = slot;
                    prepareSprite(slot);
                }

                closeResource();
            }
        } else {
            // Build the default-layer cache for every animation of each layer kind
            for (int kind = 0; kind < prerenderAnimKinds.length; ++kind) {
                int count = sprites[id].countAnims(prerenderAnimKinds[kind]);

                for (int j = 0; j < count; ++j) {
                    int anim = sprites[id].getAnim(prerenderAnimKinds[kind], j);
                    if (sprites[id].findCached(anim, defaultLayer) == null)
                        sprites[id].buildCache(defaultLayer, anim, anim, -1);
                }
            }
        }
    }

    private static int updateBanner(int titleId, int[] pageTextIds) {
        int topY = 76;
        int subtitleId = pageTextIds[introIndex];

        int rectHeight = 20;

        if (introTimer >= 25) {
            if (introTimer < 50) {
                graphics.setColor(16777215);
                fillRect(0, topY, 320, rectHeight);
            } else {
                setFillColor(-1002423225);
                fillPatternRect(graphics, 0, topY, 320, introTimer);
                graphics.setColor(16560708);
                drawLineOnScreen(0, topY + introTimer, 320, topY + introTimer);
                drawLineOnScreen(0, topY, 320, topY);
            }
        }

        if (introTimer >= 50) {
            fontSprites[0].selectPalette(0);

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

                    drawWrappedFontText(graphics, getString(subtitleId), labelSlot, panelX, panelY, panelWidth, panelHeight, 20);
                }
            }
        }

        if (introTimer == 150) {
            drawSoftKeyLabel(1, Settings.swapSoftKeys);
            if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                if (introIndex < pageTextIds.length - 1) {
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

    private static boolean isAtSceneTrigger() {
        if (sceneTriggerRoads[stageIndex][sceneTriggerIndex] == player.track) {
            if (sceneTriggerColumns[stageIndex][sceneTriggerIndex] == player.column && !inRace)
                return true;
        }

        return false;
    }

    private static void startScene() {
        currentStage = sceneTriggerIds[stageIndex][sceneTriggerIndex];

        for (int i = 0; i < actorIds.length; i++) {
            if (actorIds[i] == currentStage) {
                sceneSlot = i;
            }
        }

        sceneKind = sceneKinds[sceneSlot];

        sceneTriggerIndex++;
        inRace = true;

        sceneStep = 0;
        ghostState = 0;

        hasIntro = false;
        hasIntroDialog = false;
        hasOutro = false;
        hasOutroDialog = false;

        if (sceneIntroPages[sceneSlot].length > 0) {
            hasIntro = true;
        }

        if (actorSubG[sceneSlot].length > 0) {
            hasIntroDialog = true;
        }

        if (sceneOutroPages[sceneSlot].length > 0) {
            hasOutro = true;
        }

        if (actorSubI[sceneSlot].length > 0) {
            hasOutroDialog = true;
        }

        changeState(87);

        switch (currentStage) {
            case 45:
                clearKeys();

                player.targetSpeed = player.speed = toFixedPoint(30);

                if (player.state > 2) {
                    player.state = 2;
                    player.stateTimer = 0;
                }

                if (player.distanceTo(opponentCars[0]) >= 12288) {
                    ghostState = 1;
                } else {
                    if (opponentCars[0].state <= 2 && opponentCars[0].stateTimer <= 0) {
                        opponentCars[0].state = Config.bumpedState;
                        opponentCars[0].stateTimer = Tuning.stateTime >> 1;
                    }

                    opponentCars[0].targetSpeed = opponentCars[0].cruiseSpeed;
                }

                opponentCars[0].behavior = 18;

                updateActors(frameTime);

                break;

            default:
                break;
        }
    }

    private static void runScene() {
        renderFrame();

        // Entering a step: skip the steps this scene has nothing for, or start their dialog
        label1:
        {
            label2:
            {
                label3:
                {
                    label4:
                    {
                        switch (sceneStep) {
                            case 0:
                                if (!hasIntro) {
                                    sceneStep++;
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

                        if (hasIntroDialog) {
                            if (introTimer == 0) {
                                if (sprites[3] == null) {
                                    loadDialogSprites();
                                    initSprites();
                                    loadDialogFonts();
                                }

                                beginDialog(actorSubG[sceneSlot]);
                                introTimer++;
                            }

                            break label1;
                        }

                        sceneStep++;
                        introTimer = 0;
                    }

                    if (sceneKind != 1 && sceneKind != 2) {
                        break label1;
                    }

                    sceneStep++;
                    introTimer = 0;
                }

                if (hasOutroDialog) {
                    if (introTimer == 0) {
                        if (sprites[3] == null) {
                            loadDialogSprites();
                            initSprites();
                            loadDialogFonts();
                        }

                        beginDialog(actorSubI[sceneSlot]);
                        introTimer++;
                    }

                    break label1;
                }

                sceneStep++;
                introTimer = 0;
            }

            blinking = false;

            if (!hasOutro) {
                sceneStep++;
                introTimer = 0;
            }
        }

        switch (sceneStep) {
            case 0:
                if (hasIntro) {
                    if (updateBanner(sceneIntroTitles[sceneSlot], sceneIntroPages[sceneSlot]) <= 0) {
                        sceneStep = 1;
                    }

                    break;
                }

                sceneStep = 1;
                break;
            case 1:
                if (hasIntroDialog) {
                    if (!updateDialogScript(true)) {
                        drawScene();
                        break;
                    }

                    sceneStep = 2;
                    sceneDriveTime = 0;
                    sceneDriveFrames = 0;
                    break;
                }

                sceneStep = 2;
                sceneDriveTime = 0;
                sceneDriveFrames = 0;
                break;
            case 2:
                sceneDriveTime += frameTime;
                sceneDriveFrames++;

                if (sceneKind != 1 && sceneKind != 2) {
                    boolean scriptDone;

                    switch (currentStage) {
                        case 45:
                            if (player.steer == 1) {
                                player.steerBy(-128, laneWidth);
                            } else if (player.steer == 2) {
                                player.steerBy(128, laneWidth);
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
                                if (opponentCars[0].state <= 2 && opponentCars[0].stateTimer <= 0) {
                                    opponentCars[0].state = Config.bumpedState;
                                    opponentCars[0].stateTimer = Tuning.stateTime >> 1;
                                }
                                opponentCars[0].targetSpeed = opponentCars[0].cruiseSpeed;
                                updateActors(frameTime);
                                if (player.distanceTo(opponentCars[0]) >= 12288) {
                                    ghostState = 1;
                                }
                                scriptDone = false;
                                break;
                            }

                            if (ghostState == 1) {
                                int laneShift = -6;
                                if (pathSides[opponentCars[0].track] == 3 || pathSides[opponentCars[0].track] == 0) {
                                    laneShift = 6;
                                }
                                opponentCars[0].spawnAt(player.track, player.column + laneShift, 0, 2, (player.direction + 2) % 4);
                                opponentCars[0].moveTo(player.track, player.column + laneShift, 2, 0);
                                opponentCars[0].depth = player.depth;
                                opponentCars[0].targetSpeed = opponentCars[0].speed = toFixedPoint(80);
                                opponentCars[0].setDelay(100);
                                ghostState = 2;
                                scriptDone = false;
                                break;
                            }

                            if (ghostState == 2) {
                                opponentCars[0].depth = player.depth;
                                player.targetSpeed = player.speed = toFixedPoint(30);
                                opponentCars[0].targetSpeed = opponentCars[0].speed = toFixedPoint(80);
                                updateActors(frameTime);
                                int ghostSegment = reverseIndex(player.track, opponentCars[0].segment);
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
                                updateActors(frameTime);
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
                        sceneStep = 4;
                    }

                    break;
                }

                sceneStep = 4;
                break;
            case 3:
                if (hasOutroDialog) {
                    if (!updateDialogScript(true)) {
                        drawScene();
                        break;
                    }

                    sceneStep = 5;
                    break;
                }

                sceneStep = 5;
                break;
            case 4:
                if (hasOutro) {
                    if (updateBanner(sceneOutroTitles[sceneSlot], sceneOutroPages[sceneSlot]) <= 0) {
                        sceneStep = 3;
                    }

                    break;
                }

                sceneStep = 3;
                break;
            case 5:
                renderFrame();
                inRace = false;

                if (sceneEffectsOff.length > sceneSlot && sceneEffectsOff[sceneSlot] != null && sceneEffectsOff[sceneSlot].length > 0) {
                    for (int k = 0; k < sceneEffectsOff[sceneSlot].length; k++) {
                        if (sceneEffectsOff[sceneSlot][k] == 0)
                            effectOneOn = false;
                        else if (sceneEffectsOff[sceneSlot][k] == 1)
                            effectTwoOn = false;
                        else if (sceneEffectsOff[sceneSlot][k] == 2)
                            effectThreeOn = false;
                    }
                }

                if (sceneEffectsOn.length > sceneSlot && sceneEffectsOn[sceneSlot] != null && sceneEffectsOn[sceneSlot].length > 0) {
                    for (int k = 0; k < sceneEffectsOn[sceneSlot].length; k++) {
                        if (sceneEffectsOn[sceneSlot][k] == 0)
                            effectOneOn = true;
                        else if (sceneEffectsOn[sceneSlot][k] == 1)
                            effectTwoOn = true;
                        else if (sceneEffectsOn[sceneSlot][k] == 2)
                            effectThreeOn = true;
                    }
                }

                changeState(83);

                setHudMode(0);

                switch (currentStage) {
                    case 45:
                        endOnWin = false;
                        raceOver = true;
                        playerPlace = 1;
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
        phaseTime += frameTime;

        switch (phaseTicks) {
            case 0: {
                Actor ghost = opponentCars[0];

                ghost.think(frameTime);

                ghost.advance(frameTime);

                ghost.refresh();

                int ghostAheadDist;

                int offsetX = (((ghostAheadDist = reverseIndex(player.track, ghost.segment)) - player.segment << 11) - ghost.segmentPos) *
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

                    player.update(frameTime);

                    updateCamera();
                }

                break;
            default:
                break;
        }

        if (blinking) {
            if (letterboxHeight < 30) {
                letterboxHeight += 6;
            }
        } else if ((letterboxHeight -= 6) <= 0) {
            letterboxHeight = 0;
            phaseTicks = -1;
            setHudMode(5);
            changeState(83);
        }

        renderFrame();

        drawHud();
    }

    // Reads a count byte followed by that many two-byte values; every third value marks an active layer
    private static int[] readDialogScript(byte[] data, int offset, boolean verify) {
        readBuffer = data;
        readBufferPos = offset;
        readEnd = data.length;
        int markLayers = 1;
        ensureAvailable(1);
        int count = readBuffer[readBufferPos++] & 0xFF;
        int[] array = new int[count];

        for (int i = 0; i < count; ++i) {
            ensureAvailable(2);
            int value = 0;

            for (int j = 0; j < 2; ++j) {
                value |= (readBuffer[readBufferPos++] & 0xFF) << shiftTable[j];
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

    private static void beginDialog(int[] src) {
        if (dialogScript == src) {
            return;
        }

        showHint = false;
        showOverlay = true;
        dialogScript = src;
        dialogLineIndex = -1;

        for (int i = 0; i < 5; i++) {
            overlayVisible[i] = -1;
        }

        alphaLevel = 0;
        leftSpeaker = -1;
        rightSpeaker = -1;
        dialogLineText = null;
        dialogLineBreaks = null;
        speakerSide = -1;

        dialogLineHeight = fontSprites[1].getFontHeight() + fontSprites[1].getLineSpacing();
        visibleLineCount = (textHeight + fontSprites[1].getLineSpacing()) / dialogLineHeight;

        overlayVisible[0] = 0;
        alphaLevel = 255;
        overlayVisible[1] = 1;
        fadeOffset = -240;

        graphics.setColor(0);

        fillRect(graphics, 0, 0, 320, 240);
    }

    private static void advanceDialog() {
        showHint = false;
        overlayVisible[4] = -1;

        if ((dialogLineIndex < 0 ? 0 : dialogLineIndex + 3) >= dialogScript.length) {
            dialogScript = null;
            return;
        }

        int next = (dialogLineIndex < 0 ? 0 : dialogLineIndex + 3);
        int who = dialogScript[next];
        int side = dialogScript[next + 1];
        who += 5;

        switch (side) {
            case 0:
                if (leftSpeaker < 0) {
                    overlayVisible[2] = 1;
                    leftSpeaker = who;
                    leftSpeakerOffset = -100;
                    dialogLineIndex = next;
                    speakerSide = side;
                } else if (isSpeakerChanged(who, leftSpeaker)) {
                    overlayVisible[2] = 2;
                } else {
                    leftSpeaker = who;
                    dialogLineIndex = next;
                    speakerSide = side;
                    startDialogLine();
                }
                break;
            case 1:
                if (rightSpeaker < 0) {
                    overlayVisible[3] = 1;
                    rightSpeaker = who;
                    rightSpeakerOffset = 100;
                    dialogLineIndex = next;
                    speakerSide = side;
                } else if (isSpeakerChanged(who, rightSpeaker)) {
                    overlayVisible[3] = 2;
                } else {
                    rightSpeaker = who;
                    dialogLineIndex = next;
                    speakerSide = side;
                    startDialogLine();
                }
                break;
            default:
                break;
        }
    }

    private static void startDialogLine() {
        overlayVisible[4] = 1;
        firstVisibleLine = 0;
        firstVisibleChar = 0;
        charIndex = 0;
        dialogLineText = getString(dialogScript[dialogLineIndex + 2]);

        fontSprites[1].selectPalette(0);

        dialogLineBreaks = fontSprites[1].wrapText(dialogLineText, textWidth, textHeight);
        lineTotal = dialogLineBreaks[0];

        if (lineTotal <= visibleLineCount) {
            nextLineStart = -1;
        } else {
            nextLineStart = dialogLineBreaks[(visibleLineCount - 1) * glyphStride + 1];
        }
    }

    private static boolean isSpeakerChanged(int next, int current) {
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

    private static boolean updateDialogScript(boolean interruptible) {
        if (showHint) {
            if (isKeyPressed(5) || isKeyPressed(11)) {
                advanceDialog();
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
                advanceDialog();
            }

            if (overlayVisible[2] == 1) {
                if (0 == (leftSpeakerOffset = clampStep(leftSpeakerOffset, 0, 10))) {
                    overlayVisible[2] = 0;
                    startDialogLine();
                }
            } else if (overlayVisible[2] == 2) {
                if (-100 == (leftSpeakerOffset = clampStep(leftSpeakerOffset, -100, -20))) {
                    overlayVisible[2] = -1;
                    leftSpeaker = -1;
                    advanceDialog();
                }
            }

            if (overlayVisible[3] == 1) {
                if (0 == (rightSpeakerOffset = clampStep(rightSpeakerOffset, 0, -10))) {
                    overlayVisible[3] = 0;
                    startDialogLine();
                }
            } else if (overlayVisible[3] == 2) {
                if (100 == (rightSpeakerOffset = clampStep(rightSpeakerOffset, 100, 20))) {
                    overlayVisible[3] = -1;
                    rightSpeaker = -1;
                    advanceDialog();
                }
            }

            if (overlayVisible[4] == 1) {
                int next = charIndex + 4;
                int textLength = dialogLineText.length();
                int target = next;
                charIndex = Math.min(next, textLength);

                if (charIndex == dialogLineText.length()) {
                    overlayVisible[4] = 0;
                    showHint = true;
                }

                // Scroll down one line each time the typed text reaches the start of the next hidden line
                while (nextLineStart >= 0 && charIndex >= nextLineStart) {
                    firstVisibleLine++;
                    nextLineStart = firstVisibleLine + visibleLineCount == lineTotal ? -1 : dialogLineBreaks[(firstVisibleLine + visibleLineCount - 1) * glyphStride + 1];
                    firstVisibleChar = dialogLineBreaks[(firstVisibleLine - 1) * glyphStride + 1];
                }
            }
        } else {
            dialogScript = null;
            SoundPlayer.play(11, 0, 1);

        }

        if (dialogScript == null) {
            SoundPlayer.stop();
        } else {
            SoundPlayer.play(9, 0, 1);
        }

        return dialogScript == null;
    }


    private static int[] workInts;
    private static int[] scratchInts;
    private static int[] tempInts;
    private static int[] spareInts;
    private static boolean busy;
    private static int[] extraInts;
    private static short[] workShorts;
    private static byte[] workBytes;
    static boolean enabled;
    static int total;
    static int index;
    static int start;
    static int end;
    static int step;
    private static int[][] intGrid;
    private static byte[][] byteRows;
    static short[][] tileFrameAttrs;
    private static byte[][] frameRows;
    static byte[] tileTopVariants;
    static byte[] tileSlotMaps;
    static byte[] tileVariants;
    private static int[] tileAttributes;
    private static int[] tileIndices2;
    private static int[] visibleTileBitmap;
    private static byte[][] byteMapBitmap;
    static byte[] rearrangedBitmapData;
    private static Actor[][] actorGrid;
    private static Graphics defaultGraphics = null;
    private static Graphics paintGraphics = null;
    private long frameStartMillis;
    private static byte[] rawKeyState;
    private static int timerMs;
    private static Hashtable keyCodeMap;
    private static int keySlotCount = 24;
    private static int quarterTurn;
    private static int halfTurn;
    private static int threeQuarterTurn;
    private static int fullCircle;
    private static int resourceMode;
    private static byte[] resourceBytes;
    private static int resourcePos;
    private static int streamPos;
    private static short packEntryCount;
    private static int[] entryOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int lengthField;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] dataSets3;
    private static byte[] rangeInput;
    private static int inputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probs;
    private static int bytesRead;

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        if (display != null)
            if (display.getCurrent() != this)
                display.setCurrent(this);
    }

    protected static final void stopRunning() {
        exitCode = -1;
    }

    public final void run() {
        try {
            enterFullScreen();
            canvasVisible = false;

            while (exitCode >= 0) {
                if (!firstFrame) {
                    repaint();
                    serviceRepaints();

                    repaintNeeded = false;

                    long currentTime = System.currentTimeMillis();
                    frameStartMillis = Math.min(frameStartMillis, currentTime);

                    Thread.sleep(Math.max(1L, frameDelay - (currentTime - frameStartMillis)));

                    frameStartMillis = System.currentTimeMillis();
                } else {
                    frameStartMillis = Math.min(frameStartMillis, System.currentTimeMillis());

                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        keyState = null;
        rawKeyState = null;
        dataSets3 = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics hardwareGraphics) {
        paintGraphics = hardwareGraphics;
        if (firstFrame || canvasVisible)
            return;
        canvasVisible = true;

        // Snapshot the key states for this frame; held keys count up, released keys are cleared.
        for (int i = 0; i < keySlotCount; ++i) {
            keyState[i] = rawKeyState[i];

            if (rawKeyState[i] != 0) {
                if (rawKeyState[i] < 0) {
                    rawKeyState[i] = 0x0000;
                } else if (rawKeyState[i] < 126) {
                    rawKeyState[i]++;
                    if (i >= 18) {
                        rawKeyState[i] = (byte) -rawKeyState[i];
                    }
                }
            }
        }

        if (timerMs > 0) {
            if (timerMs != Integer.MAX_VALUE) {
                timerMs -= frameDelta;
            }
            clearKeys();
        }

        nowMillis = System.currentTimeMillis();
        frameDelta = (int) (nowMillis - elapsedTime);
        if (frameDelta < 0)
            frameDelta = 0x00;
        if (frameDelta > 1000)
            frameDelta = 1000;
        elapsedTime = nowMillis;
        frameTime = (frameDelta << 12) / 1000; // the frame's time in 1/4096 s, the unit of the race and the cars

        blinkTick += frameDelta;
        animTick++;

        try {
            GameCanvas.defaultGraphics = hardwareGraphics;

            GameCanvas.graphics = hardwareGraphics;

            updateState();
        } catch (Exception ex) {
            ex.printStackTrace();
            exitCode = -1;
        }

        canvasVisible = false;
        paintGraphics = null;
    }

    // Routes the current state to its handler; each handler updates and draws one frame.
    private void updateState() throws IOException {
        switch (screenState) {
            case 1:
            case 2:
                updateBoot();
                return;
            case 39:
            case 41:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
                updateInGameMenus();
                return;
            case 73:
                loadGarage();
                return;
            case 75:
                // the garage hub's view: the chosen car under the title, its items sliding in
                if (introStep == 0) {
                    initSlideIn(2);
                    needsRedraw = false; // entered: a close (finishMenuFrame) now counts its frames
                    introStep++;
                }
                updateSlideIn(2);
                drawGarageScene(116);
                setMenuItems(garageHubItems);
                drawMenu(2, garageHubSelection, false);
                drawSoftKeyLabel(0, Settings.swapSoftKeys);
                finishMenuFrame();
                updateMenuInput();
                return;
            case 76:
                updateCarShop();
                return;
            case 77:
                updateCarUpgrades();
                return;
            case 83:
                if (sceneTriggerIndex < sceneTriggerIds[stageIndex].length && isAtSceneTrigger()) {
                    startScene(); // the stage's next scene trigger reached: its scene (87), then back here
                    return;
                }
                if (isKeyPressed(19)) {
                    // the HUD's Pause soft key (text 10, bottom right): the in-game menu, back into the race on resume
                    returnState = screenState;
                    changeState(44);
                    clearKeys();
                    SoundPlayer.stopAll();
                    return;
                }
                updateRace(frameTime);
                timeLeft = Math.max(0L, timeLeft - frameDelta); // the race clock: the time left (the stage's limit), in ms
                renderFrame();
                drawHud();
                if (!raceOver && player.phase >= 3) { // the player crossed the finish of the last lap
                    raceOver = true;
                    finishPosition = player.rank; // its place when it crossed (sortRacers)
                    raceWon = finishPosition == 1;
                    if (raceWon) {
                        advanceLevel(false); // reward, mission done, saved
                    }
                    introTimer = 0;
                    tallyRow = -1;
                    changeState(84);
                }
                return;
            case 84:
                // results over the finished race: the tally (confirm skips it), then confirm goes on as updateStage decides
                renderFrame();
                boolean tallied = tallyRow > 9;
                introTimer++;
                drawResultsTally();
                if (tallied && isConfirmPressed()) {
                    updateStage();
                }
                return;
            case 87:
                runScene();
                return;
            case 71:
                // the fly-over from the front of the grid back to the player's car (back skips it), then the race
                if (introPhase == 0) {
                    updateBackdrop(); // the view's horizon and backdrop layers at the start, as a race frame sets them
                }
                if (updateFlyOver()) {
                    changeState(83);
                }
                return;
            case 4:
                setStateWithTarget(8, 14);
                return;
            case 32:
            case 34:
                resetForNewGame();
                fc = 1; // a game in progress, as the menu's other new-game paths set it
                saveGame();
                changeState(33);
                return;
            case 33:
            case 37:
                // loading screens: the game session (33), then the map region (37), then its city map
                if (needsRedraw) { // entered (9 counts a state's steps from 1)
                    needsRedraw = false;
                    loadStep = 0;
                    // a chapter or bonus stage started from the front end (17 -> 9 -> 37): the session first, as 33
                    introStep = screenState == 37 && previousState == 9 ? 3 : 1;
                    // the story (new game, continue) follows the route: its quest marker and guide on the map; the
                    // chapter list turns it off, the bonus list on
                    assetsReady |= screenState == 33;
                    // and loads the route's city again: what is loaded may be a chapter's city or sub-map, or nothing
                    // (loadedCity 0 after a start), and startNextRouteStep compares the city alone
                    loadedCity = screenState == 33 ? -1 : loadedCity;
                    // in story mode: the in-game menu (44) shows chapter mode's items only for a chapter or bonus stage
                    gameMode = screenState == 33 ? 0 : gameMode;
                }
                drawLoadingScreen(loadStep, 24, false, false);
                if (introStep == 3) {
                    if (loadSessionStep()) {
                        loadStep = 0;
                        introStep = 1;
                    }
                } else if (introStep == 2) {
                    startNextRouteStep(); // the route's next step: its mission (50) or its city first (37)
                } else if (screenState == 33 ? loadSessionStep() : loadLevelStep()) {
                    if (screenState == 37) {
                        enterCityMap(); // the loaded region's city map (after a race, stageIndex is still the race's)
                    } else {
                        introStep = 2;
                    }
                }
                return;
            case 40:
            case 60:
                changeState(37);
                return;
            case 74:
                // Go: the garage's car and colour are the player's from the next race on, saved; back to the game
                chosenCar = garageCarIndex;
                defaultSkin = carColorTable[garageCarIndex][(garageCars[garageCarIndex].skinIndex << 1) + 1];
                saveGame();
            case 47:
                changeState(39);
                return;
            case 50:
                // the chosen action's stage (stageIndex, set by the map or the route step, its cars loaded): its start.
                // (updateLevelLoading, which restarts stage 0, the city drive, with map 0's cars, is another path.)
                drawLoadingScreen(1, 1, true, false);
                changeState(71);
                introTimer = 0;
                startTrack = -1; // the stage's own start (the route and the results set it so before 50 too)
                loadCarSprites(); // the car banks of the map's car set (activeCarSet)
                startLevel(stageIndex);
                saveGame();
                return;
            case 68: // the race, interrupted (hideNotify) and resumed from the pause menu
            case 86:
                changeState(83);
                return;
            case 96:
                changeState(14);
                return;
            default:
                updateScene();
        }
    }

    protected void showNotify() {
        onResume();
        tick();
    }

    protected void hideNotify() {
        if (screenState == 83) {
            changeState(68);
        }
    }

    // The player's car hit another one: the phone vibrates when the Vibration option is on.
    private static void vibrate(int ms) {
        if (vibrationOn) {
            display.vibrate(ms);
        }
    }

    private static void allocateKeyStates() {
        keyState = new byte[keySlotCount];
        rawKeyState = new byte[keySlotCount];
    }

    private static int readSignedShort() {
        return (short) readUnsignedShort();
    }

    private static int scaleValue(int value, int shift) {
        return value << shift;
    }

    private static void copyArray(short[][] src, short[][] dst) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    // Yes/no dialog of the pause menu: the question text in a panel, the soft keys as answers.
    private static void drawDialog(int yesText, int textId, int selection, boolean arrow) {
        fillTranslucentBand(0, 80, 320, 80, 220, 0);
        drawWrappedFontText(graphics, getString(textId), 0, 160, 90, 280, 60, 17);
        drawSoftKeyLabel(yesText, false);
        drawSoftKeyLabel(yesText + 1, true);
    }

    private static void drawTitle(int textId, int font, int x, int y, int anchor) {
        drawFontString(getString(textId), font, x, y, anchor);
    }

    protected final void keyPressed(int keyCode) {
        byte index = gameKeyFor(keyCode);

        if (rawKeyState == null)
            return;

        if (rawKeyState[index] > 0)
            return;
        if (rawKeyState[index] < 0) {
            rawKeyState[index] = 0x0000;
        }
        if (rawKeyState[index] < 126) {
            rawKeyState[index]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte index = gameKeyFor(keyCode);

        if (rawKeyState == null)
            return;

        // a negative value marks a key released since the last frame
        if (rawKeyState[index] > 0) {
            rawKeyState[index] = (byte) -rawKeyState[index];
        }
    }

    private static void mapKeyCode(boolean isAssigned, int keyCode, int symbolAction) {

        Integer keyCodeObject = new Integer(keyCode);


        Integer oldValue = (Integer) extraKeyCodeMap.get(keyCodeObject);
        if (oldValue != null) {
            extraKeyCodeMap.remove(keyCodeObject);
        }
        extraKeyCodeMap.put(keyCodeObject, new Integer(symbolAction));
    }

    private static byte gameKeyFor(int keyCode) {
        Integer keyCodeObject = new Integer(keyCode);
        Integer keyMapObject;
        if (extraKeyCodeMap != null) {

            keyMapObject = (Integer) extraKeyCodeMap.get(keyCodeObject);
            if (keyMapObject != null) {

                return keyMapObject.byteValue();
            }
        } else {
            return 0;
        }

        keyMapObject = (Integer) keyCodeMap.get(keyCodeObject);
        if (keyMapObject != null) {

            return keyMapObject.byteValue();
        }
        return 0;
    }

    public static void clearKeys() {
        if (keyState == null || rawKeyState == null)
            return;
        for (int i = 0; i < keySlotCount; ++i) {
            keyState[i] = 0;
            rawKeyState[i] = 0;
        }
    }

    public static void clearKey(int key) {
        keyState[key] = 0;
        rawKeyState[key] = 0;
    }

    public static boolean isKeyDown(int key) {
        if (keyState[key] > 0) {
            return true;
        }
        return false;
    }

    private static int findReleasedKey() {
        for (int i = keySlotCount; --i >= 0; ) {
            if (keyState[i] < 0)
                return i;
        }
        return -1;
    }

    public static boolean isKeyPressed(int key) {
        if (keyState[key] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int key) {
        if (keyState[key] < 0) {
            return true;
        }
        return false;
    }

    static final int toFixed(int value) {
        return value << 12;
    }

    static final int fromFixed(int fixedValue) {
        return fixedValue + 2048 >> 12;
    }

    static int randomRange(int minRandom, int maxRandom) {
        if (maxRandom == minRandom)
            return maxRandom;
        int retVal = random.nextInt();
        if (retVal < 0x00)
            retVal = -retVal;
        return minRandom + retVal % (maxRandom - minRandom);
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    private static int scaleAngle(int angle) {
        return angle * angleRange / 360;
    }

    static final int sinOf(int angle) {
        return cosOf(quarterTurn - angle);
    }

    static int cosOf(int angle) {
        int ang = angle;

        if (ang < 0x00)
            ang = -ang;
        ang = ang & fullCircle - 1;

        // the table holds one quadrant; the others are mirrored from it
        if (ang <= quarterTurn)
            return intArrayBM[ang];
        if (ang < halfTurn) {
            ang = halfTurn - ang;
            return -intArrayBM[ang];
        }
        if (ang <= threeQuarterTurn) {
            ang = ang - halfTurn;
            return -intArrayBM[ang];
        }
        ang = fullCircle - ang;
        return intArrayBM[ang];
    }

    static final int fixedMul(int first, int second) {
        return (int) (((long) first * (long) second + 2048L) >> 12);
    }

    static final int fixedDiv(int first, int second) {
        return (int) (((long) first << 12 << 1) / (long) second + 1L) >> 1;
    }

    private static int isqrt(int val) {
        if (val == 0 || val == frameRate)
            return val;

        long x = val;
        long root = 0L;
        for (int s = 1 << 30; s >= 256; s >>= 1) {
            long trial = root + s;
            if (x >= trial) {
                x -= trial;
                root = trial + s;
            }
            x <<= 1;
        }

        return (int) (root >> 10);
    }

    static final int absValue(int i) {
        return Math.abs(i);
    }

    static final int maxValue(int i, int k) {
        return Math.max(i, k);
    }

    static final int minValue(int i, int k) {
        return Math.min(i, k);
    }

    private static byte[] readResource(int resNum) {
        int dataLen = seekEntry(resNum);
        byte[] retVal = null;

        if (compressed) {
            try {
                byte[] compressedBytes = new byte[dataLen + 1];
                readFully(resourceStream, compressedBytes, 0, dataLen);

                // uncompressed size, little endian, after the 5 property bytes
                int outSize = 0;
                for (int i = 0; i < 4; ++i) {
                    outSize += (compressedBytes[i + 5] & 0xff) << (i << 3);
                }

                // LZMA properties byte: pb, lp and lc packed together
                int propsByte = compressedBytes[0] & 0xff;
                int pb = propsByte / 45;
                int propsRest = propsByte % 45;
                int lp = propsRest / 9;
                int lc = propsRest % 9;

                int probSize = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probSize];
                int outSize2 = probSize << 1;
                int probCount = 1846 + (768 << lc + lp);

                int state = 0;
                int prevWasMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;

                if (outSize2 >= probCount << 1) {
                    for (int cnt = 0; cnt < probCount; ++cnt) {
                        probs[cnt] = 1024;
                    }

                    rangeInput = compressedBytes;
                    inputLength = compressedBytes.length;
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeRange = 4294967295L;
                    compressedBytes[inputLength - 1] = -1;
                    for (int i = 0; i < 5; i++) {
                        rangeCode = rangeCode << 8 | rangeInput[inputPos++] & 0xff;
                    }

                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // literal
                            int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            if (prevWasMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                prevWasMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
                                prevByte = symbol & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        prevWasMatch = 1;
                        int matchLen;
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            matchLen = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLen = decodeDistance(818, posState);
                            int posSlot;
                            if ((posSlot = decodeBits(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    int directCount = numDirectBits - 4;
                                    long range = rangeRange;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int i = directCount; i > 0; i--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | rangeInput[inputPos++] & 0xff;
                                        }
                                    }
                                    rangeRange = range;
                                    rangeCode = code;
                                    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            rep0++;
                        }
                        matchLen += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLen > 0 && outPos < outSize);
                    }
                }

                probs = null;
                rangeInput = null;


                System.gc();

                streamPos += dataLen;
                retVal = outputBuffer;
                outputBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            retVal = new byte[dataLen];
            readFully(retVal, 0, retVal.length);
        }

        return retVal;
    }

    private static void loadSegmentOffsets() {
        int segLen;
        if (segmentIndex == segmentCount - 1) {
            segLen = packEntryCount - segmentStarts[segmentIndex];
        } else {
            segLen = (segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex]);
        }

        entryOffsets = new int[segLen + 1];
        for (int cnt = 0; cnt < segLen + 1; ++cnt) {
            entryOffsets[cnt] = ((readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24));
        }
    }

    static final void openResource(String resName) {
        resourceMode = 1;

        if ((resourceName == null) || (resName == null) || (resName.compareTo(resourceName) != 0)) {

            closeResource();
            resourceName = resName;

            resourceBytes = null;
            resourcePos = 0;

            resourceStream = openStream(resourceName);

            packEntryCount = ((short) readUnsignedShort());

            segmentCount = ((short) readUnsignedShort());
            segmentStarts = new short[segmentCount];

            for (int cnt = 0; cnt < segmentCount; ++cnt)
                segmentStarts[cnt] = ((short) readUnsignedShort());
            segmentIndex = 0;
            loadSegmentOffsets();
        }

    }

    private static InputStream openStream(String resName) {
        InputStream retVal = null;
        if (resourceMode == 3) {
            retVal = new ByteArrayInputStream(resourceBytes,
                    resourcePos, resourceBytes.length - resourcePos);
        } else if (resourceMode == 1) {
            retVal = "".getClass().getResourceAsStream(resName);
        }

        return retVal;
    }

    static final void closeResource() {
        closeStream();
        if (resourceMode == 3) {
            resourceBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
        streamPos = 0;
    }

    private static int seekEntry(int entryNum) {
        int off = -1;

        for (int cnt = segmentCount - 1; (cnt >= 0); --cnt) {
            if (segmentStarts[cnt] <= entryNum) {
                off = cnt;
                break;
            }
        }

        if (segmentIndex != off) {
            segmentIndex = off;
            closeResource();

            if (segmentIndex == 0) {
                String lastName = resourceName;
                resourceName = null;
                openResource(lastName);
            } else {
                resourceStream = openStream(resourceName + "." + segmentIndex);
                loadSegmentOffsets();
            }
        } else if (resourceStream == null) {
            if (segmentIndex == 0) {
                String lastName = resourceName;
                resourceName = null;
                openResource(lastName);
            } else {
                resourceStream = openStream(resourceName + "." +
                        segmentIndex);
            }
        }

        int entryPos = entryNum - segmentStarts[segmentIndex];
        int dataLen = entryOffsets[entryPos + 1] - entryOffsets[entryPos];

        // streams only go forward: reopen when the target lies behind
        int seekPos = entryOffsets[entryPos];
        if (streamPos != seekPos) {
            if (streamPos > seekPos) {
                closeStream();
                if (segmentIndex == 0)
                    resourceStream = openStream(resourceName);
                else
                    resourceStream = openStream(resourceName + "." + segmentIndex);
            } else {
                seekPos -= streamPos;
            }

            skipBytes(seekPos);
        }

        compressed = false;

        if (dataLen > 0) {
            setCompressedFlag(readUnsignedByte() & 0xff);
            --dataLen;
        }

        return dataLen;
    }

    private static void setCompressedFlag(int len) {
        lengthField = len;
        if (lengthField >= 127) {
            lengthField -= 127;
            compressed = true;
        }
    }

    static final byte[] loadBytes(int resNum) {
        return readResource(resNum);
    }

    private static void skipBytes(int numBytes) {
        int cnt = numBytes;
        if (cnt == 0)
            return;

        if (resourceMode == 3) {
            streamPos += cnt;
            try {
                while (cnt > 0) {
                    cnt -= resourceStream.skip(cnt);
                }
            } catch (Exception ex) {
            }
        } else {
            if (skipBuffer == null)
                skipBuffer = new byte[256];

            while (cnt > 256) {
                readFully(skipBuffer, 0, 256);
                cnt -= 256;
            }
            if (cnt > 0)
                readFully(skipBuffer, 0, cnt);
        }
    }

    static int readUnsignedByte() {
        int readByte = 0;

        try {
            readByte = resourceStream.read();
        } catch (Exception ex) {
        }

        ++streamPos;
        return readByte;
    }

    private static int readUnsignedShort() {
        return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
    }

    private static int readFully(byte[] earray, int offset, int numToRead) {
        int pos = 0;
        int count = numToRead;

        try {
            while (count > 0) {
                int c = resourceStream.read(earray, pos, count);
                count -= c;
                pos += c;
            }
        } catch (Exception ex) {
        }
        streamPos += numToRead;

        return numToRead;
    }

    private static Object loadObject(int resNum) {
        Object retVal;

        seekEntry(resNum);

        bytesRead = 0;

        if (compressed) {
            byte[] inBytes = readResource(resNum);
            ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
            retVal = readObject(bais);

        } else {
            retVal = readObject(resourceStream);

            streamPos += bytesRead;
        }
        return retVal;
    }

    static String getPageString(int index) {
        String retVal = "";
        if (index >= dataSets3.length)
            return retVal;
        try {
            retVal = new String(dataSets3[index], "UTF-8");
        } catch (Exception ex) {
        }
        return retVal;
    }

    // range decoder: decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        long bound = (rangeRange >> 11) * probs[index];

        int bit;
        if (rangeCode < bound) {
            rangeRange = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (0xFF &
                        rangeInput[inputPos++]);
                rangeRange <<= 8;
            }
            bit = 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probs[index] -= probs[index] >> 5;
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (0xFF &
                        rangeInput[inputPos++]);
                rangeRange <<= 8;
            }
            bit = 1;
        }

        return bit;
    }

    private static int decodeBits(int probsPos, int length) {
        int result = 1;
        for (int i = length; i > 0; --i) {
            result = (result << 1) | decodeBit(probsPos + result);
        }

        return result - (1 << length);
    }

    private static int decodeDistance(int probsPos, int posState) {
        if (decodeBit(probsPos) == 0) {
            return decodeBits(probsPos + 2 + (posState << 3), 3);
        }

        if (decodeBit(probsPos + 1) == 0) {
            return 8 + decodeBits(probsPos + 130 + (posState << 3), 3);
        }

        return 16 + decodeBits(probsPos + 258, 8);
    }

    private static int decodeReverseBits(int probsPos, int numBitLevels) {
        int m = 1;
        int symbol = 0;

        for (int i = 0; i < numBitLevels; ++i) {
            int bit = decodeBit(probsPos + m);
            m = (m << 1) + bit;
            symbol |= (bit << i);
        }

        return symbol;
    }

    private static void setGraphics(Graphics g) {
        if (g == null) {
            GameCanvas.graphics = GameCanvas.defaultGraphics;
        } else {
            GameCanvas.graphics = g;
        }

    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int color) {
        GameCanvas.graphics.setColor(color);
    }

    private static void setRgb(Graphics g, int r, int gr, int b) {
        g.setColor((r << 16) | (gr << 8) | b);
    }

    static final int getTextWidth() {
        return clipX(GameCanvas.graphics);
    }

    static final int getTextHeight() {
        return clipY(GameCanvas.graphics);
    }

    static final int getTextAscent() {
        return clipWidth(GameCanvas.graphics);
    }

    static final int getTextDescent() {
        return clipHeight(GameCanvas.graphics);
    }

    static final void fillRect(int x, int y, int w, int h) {
        setClipRect(GameCanvas.graphics, x, y, w, h);
    }


    static boolean fastPath;
    private static int stringCount;
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static int fillColor;
    private static int[] fillPattern;


    static final int clipX(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipLeft;
        }

        return g.getClipX();
    }

    static final int clipY(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipTop;
        }

        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipWidth;
        }

        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {

        if (Sprite.target != null) {

            return Sprite.clipHeight;
        }

        return g.getClipHeight();
    }

    static final void intersectClip(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.clipWidth += Sprite.clipLeft;
            Sprite.clipHeight += Sprite.clipTop;

            int rw = x + width;
            int rh = y + height;

            Sprite.clipLeft = Sprite.clipLeft > x ? Sprite.clipLeft : x;
            Sprite.clipTop = Sprite.clipTop > y ? Sprite.clipTop : y;
            Sprite.clipWidth = Sprite.clipWidth < rw ? Sprite.clipWidth : rw;
            Sprite.clipHeight = Sprite.clipHeight < rh ? Sprite.clipHeight : rh;

            Sprite.clipWidth -= Sprite.clipLeft;
            Sprite.clipHeight -= Sprite.clipTop;

        } else {

            g.clipRect(x, y, width, height);
        }
    }

    static final void setClipRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.clipLeft = x;
            Sprite.clipTop = y;
            Sprite.clipWidth = width;
            Sprite.clipHeight = height;

        } else {

            g.setClip(x, y, width, height);
        }
    }

    static final boolean isReady(Graphics g) {

        if (Sprite.target != null) {
            return true;

        } else if (g != null) {
            return true;
        }

        return false;
    }

    private static void drawLineOnScreen(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {

        if (Sprite.target != null) {

            Sprite.drawLineRaw(Sprite.target,
                    Sprite.rawWidth,
                    Sprite.rawHeight,
                    Sprite.rawRowLength,
                    x1,
                    y1,
                    x2,
                    y2,
                    0xFF000000 | g.getColor());

        } else {

            g.drawLine(x1, y1, x2, y2);
        }

    }

    private static void fillRectOnScreen(int x, int y, int width, int height) {

        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.fillRectRaw(Sprite.target,
                    Sprite.rawWidth,
                    Sprite.rawHeight,
                    Sprite.rawRowLength,
                    x,
                    y,
                    width,
                    height,
                    0xFF000000 | g.getColor());

        } else {

            g.fillRect(x, y, width, height);
        }

    }

    private static void drawRectOnScreen(int x, int y, int width, int height) {
        drawRect(graphics, x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {

        if (Sprite.target != null) {

            Sprite.drawRectRaw(Sprite.target,
                    Sprite.rawWidth,
                    Sprite.rawHeight,
                    Sprite.rawRowLength,
                    x,
                    y,
                    width,
                    height,
                    0xFF000000 | g.getColor());

        } else {

            g.drawRect(x, y, width, height);
        }
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {

        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {

        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /*
     * The anchor argument is not used: the image is always placed with
     * Graphics.TOP | Graphics.LEFT.
     */
    private static void drawImageAligned(Graphics g, Image image, int x, int y, int anchor) {

        int align = Graphics.TOP | Graphics.LEFT;

        if (Sprite.target != null) {

            int height, width;

            width = image.getWidth();
            height = image.getHeight();

            // horizontal alignment
            if ((align & Graphics.RIGHT) == Graphics.RIGHT) {

                x -= width;

                // center the image
            } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {

                x -= width >> 1;
            }

            // vertical alignment
            if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {

                y -= height;

                // center the image
            } else if ((align & Graphics.VCENTER) == Graphics.VCENTER) {

                y -= height >> 1;
            }

            // temporary pixel buffer, the image is copied through it in bands of rows
            int[] pixels = Sprite.pixelScratchBuffer((int[]) null);
            int incrementHeight = pixels.length / width;
            int region = 0;

            // read the RGB and draw them
            while (incrementHeight != 0) {

                // make sure that the RectHeight to be drawn isn't larger than the height()
                incrementHeight = incrementHeight < (height - region) ? incrementHeight
                        : (height - region);

                // read RGB
                getRGB(image, pixels, 0, width, 0, region, width, incrementHeight);

                // draw RGB
                drawRGB(g, pixels, 0, width, x, y + region, width, incrementHeight, false);

                region += incrementHeight;
            }

        } else {

            try {

                g.drawImage(image, x, y, align);
            } catch (Exception ex) {
            }
        }
    }

    private static void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {

        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {

        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha) {

        return Image.createRGBImage(rgbData, width, height, processAlpha);
    }

    static final void drawRGB(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawRGBOffset(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawRGBOffset(Graphics g, int[] sourceImage, int offset, int sourceWidth, int targetX, int targetY, int targetWidth, int targetHeight, boolean setAlpha, boolean wrap, int transform) {
        drawRGBRegion(g, sourceImage, offset, sourceWidth, targetX, targetY, targetWidth, targetHeight, setAlpha, wrap, transform, -1, true);
    }

    static final void drawRGBRegion(Graphics g, int source[], int startIndex,
            int scanlength, int offX, int offY, int sWidthX, int sHeightY,
            boolean setAlpha, boolean wrap, int transform,
            int maskColor, boolean fullAlpha) {
        if (Sprite.target != null) {
            if (maskColor >= 0) {
                Sprite.drawPixels(Sprite.target, Sprite.rawWidth, Sprite.rawHeight, Sprite.rawRowLength, offX, offY, source, sWidthX, sHeightY, 3, transform, maskColor);
            } else {
                Sprite.drawPixels(Sprite.target, Sprite.rawWidth, Sprite.rawHeight, Sprite.rawRowLength, offX, offY, source, sWidthX, sHeightY, (setAlpha)
                        ? (wrap ? 2 : 1) : 0, transform, -1);
            }
            return;
        }

        // transform requested
        if (transform != 0) {
            int swap = 0;

            // flip the values if the image is rotated by 90 or 270 degrees
            if ((transform & 4) != 0) {

                swap = sWidthX;
                sWidthX = sHeightY;
                sHeightY = scanlength;
                scanlength = sWidthX;
            }

            source = Sprite.transformPixels(source, sWidthX, sHeightY, transform);

            // restore the height for the checks below
            if ((transform & 4) != 0) {
                sHeightY = swap;
            }
        }

        if (g == defaultGraphics) {

            int Xoffset = startIndex % scanlength;
            int Yoffset = startIndex / scanlength;

            drawRGBClipped(g, screenWidth, screenHeight, source, scanlength, Xoffset, Yoffset, offX, offY, sWidthX, sHeightY, setAlpha);
        } else {

            int Xoffset = startIndex % scanlength;
            int Yoffset = startIndex / scanlength;

            drawRGBClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), source, scanlength, Xoffset, Yoffset, offX, offY, sWidthX, sHeightY, setAlpha);
        }
    }

    private static void drawRGBClipped(Graphics g, int clipRightEdge, int clipBottomEdge, int[] rgbData, int scanlength, int Xoffset, int Yoffset, int x, int y, int width, int height, boolean processAlpha) {
        int offset = Xoffset + (Yoffset * scanlength);
        int remaining;

        if ((x >= clipRightEdge) || (x + width <= 0) || (y >= clipBottomEdge) || (y + height <= 0)) {

            return;
        }

        int rX = clipX(graphics);
        int rY = clipY(graphics);
        int rW = clipWidth(graphics);
        int rH = clipHeight(graphics);

        if ((rX >= clipRightEdge) || (rX + rW <= 0) || (rY >= clipBottomEdge) || (rY + rH <= 0)) {

            return;
        }

        if (x <= 0) {

            offset -= x;
            width += x;
            x = 0;
        }
        if ((x + width) >= clipRightEdge) {
            width = clipRightEdge - x;
        }
        if ((y + height) >= clipBottomEdge) {
            height = clipBottomEdge - y;
        }
        if (y <= 0) {
            // skip the rows above the top edge
            offset -= y * scanlength;
            height += y;
            y = 0;
        }

        if (offset > 0) {

            int[] temp = Sprite.pixelScratchBuffer(rgbData);
            if (temp.length < rgbData.length - offset) {

                // the buffer is too small, draw in bands of rows
                int incrementHeight = temp.length / scanlength;
                remaining = (height / incrementHeight) + ((height % incrementHeight == 0) ? -1 : 0);
                final int decodedLength = incrementHeight * scanlength;
                int newY = y + height;

                int r = decodedLength - offset % scanlength;
                while (remaining-- > 0) {

                    System.arraycopy(rgbData, offset, temp, 0, r);

                    g.drawRGB(temp, 0, scanlength, x, y, width, incrementHeight, processAlpha);

                    y += incrementHeight;
                    offset += decodedLength;
                }

                if (y + incrementHeight > newY) {

                    final int diff = y + incrementHeight - newY;
                    incrementHeight -= diff;
                    r -= scanlength * diff;
                }

                System.arraycopy(rgbData, offset, temp, 0, r);
                height = incrementHeight;
            } else {

                // the rest of the image fits in the buffer
                System.arraycopy(rgbData, offset, temp, 0, rgbData.length - offset);
            }
            rgbData = temp;
            offset = 0;
        }

        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static final void getRGB(Image image, int[] rgbData, final int offset, int scanlength, int x, int y, int width, int height) {

        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static void copyArray(Object src, int src_position,
            Object dst, int dst_position,
            int length) {
        System.arraycopy(src, src_position, dst, dst_position, length);
    }

    private static Object readObject(InputStream in) {

        Object obj = null;

        try {

            Object[] values;
            int i;

            int info = readByte(in);

            // type
            int type = info >> 4;
            // dataType
            int dataType = info & 0x07;
            // length
            int length = (info & 0x08) != 0 ? // 2 bytes
                    readUnsignedShort(in) : // 1 byte
                    readByte(in);

            // read the array
            switch (dataType) {

                case 0: // byte[lenght]
                    obj = new byte[length];
                    for (i = 0; i < length; i++) {

                        ((byte[]) obj)[i] = (byte) readByte(in);
                    }
                    break;
                case 1: // short[lenght]
                    obj = new short[length];
                    if (type == 0) {

                        for (i = 0; i < length; i++) {

                            ((short[]) obj)[i] = (byte) readByte(in);
                        }
                    } else {

                        for (i = 0; i < length; i++) {

                            ((short[]) obj)[i] = (short) readUnsignedShort(in);
                        }
                    }
                    break;
                case 2: // int[lenght]
                    obj = new int[length];
                    if (type == 0) {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = (byte) readByte(in);
                        }

                    } else if (type == 1) {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = (short) readUnsignedShort(in);
                        }

                        // integer
                    } else {

                        for (i = 0; i < length; i++) {

                            ((int[]) obj)[i] = readInt(in);
                        }
                    }
                    break;
                default: // Object[length]
                    switch (dataType & 3) {
                        case 0:
                            if (type == 2) {
                                values = new byte[length][];
                            } else {
                                values = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (type == 2) {
                                values = new short[length][];
                            } else {
                                values = new short[length][][];
                            }
                            break;
                        default:
                            if (type == 2) {
                                values = new int[length][];
                            } else {
                                values = new int[length][][];
                            }
                            break;
                    }

                    for (i = 0; i < length; i++) {
                        values[i] = readObject(in);
                    }
                    obj = values;
                    break;
            }

        } catch (Exception ex) {
        }

        return obj;
    }

    // =========== little-endian stream readers ==========

    private static int readByte(InputStream in) throws IOException {

        int read;
        if ((read = in.read()) >= 0) {

            bytesRead++;
        }

        return read;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {

        return readByte(in) & 0xFF | (readByte(in) & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {

        return readByte(in) & 0xFF | (readByte(in) & 0xFF) << 8 | (readByte(in) & 0xFF) << 16 | (readByte(in) & 0xFF) << 24;
    }

    // always fills readData from index 0; offset is not used
    private static int readFully(InputStream in, byte[] readData, int offset, int length) {

        try {

            int neededToRead = length;
            int offset2 = 0;
            while (neededToRead > 0) {

                final int read = in.read(
                        readData,
                        offset2,
                        neededToRead);
                neededToRead -= read;
                offset2 += read;
            }
        } catch (Exception ex) {
        }
        bytesRead += length;
        return length;
    }
    // =========== end of stream readers ==========


    private static int readStringTable(InputStream in) {

        try {

            stringCount = readInt(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(in);
            }

            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(in, stringBytes, 0, stringBytes.length);
        } catch (Exception ex) {
        }

        return stringBytes.length + ((stringCount + 1) << 2);
    }

    /*
     * Load and parse all the strings of the given resource entry.
     */
    private static void loadResource(final String resource, final int index) {

        clearStringTable();

        openResource(resource);

        // seek to the requested entry
        seekEntry(index);

        // compressed
        if (compressed) {

            ByteArrayInputStream in = new ByteArrayInputStream(readResource(index));

            readStringTable(in);

            // uncompressed
        } else {

            readStringTable(resourceStream);
        }

        // close the stream at the end
        closeResource();
    }

    /*
     * Decodes UTF-8 bytes into a string; returns an empty string on invalid input.
     */
    private static String decodeUtf8(byte[] temp, int offset, int length) {

        // decode only the string set
        char[] characters = new char[length];
        int j = 0;
        int i = offset;
        int end = offset + length;

        // for every byte
        while (i < end) {

            // if the byte is the ASCII
            if ((temp[i] & 0x80) == 0) {

                characters[j++] = (char) temp[i++];
                continue;
            }

            // valid 3 byte encoding
            if ((temp[i] & 0xE0) == 0xE0 && i + 2 < end
                    && (temp[i + 1] & 0xC0) == 0x80 && (temp[i + 2] & 0xC0) == 0x80) {

                // form a Unicode encoded character
                characters[j++] = (char) (((temp[i] & 0x0F) << 12) |   // 4 bits from first byte
                        ((temp[i + 1] & 0x3F) << 6) |    // 6 bits from second byte
                        (temp[i + 2] & 0x3F));          // 6 bits from third byte
                i += 3;
                continue;
            }

            // otherwise, make sure a valid 2 byte encoding
            if ((temp[i] & 0xC0) != 0xC0 || i + 1 >= end || (temp[i + 1] & 0xC0) != 0x80) {

                // error: invalid input
                return "";
            }

            // form a 2 byte encoded character
            characters[j++] = (char) (((temp[i] & 0x1F) << 6) |   // 5 bits from first byte
                    (temp[i + 1] & 0x3F));          // 6 bits from second byte
            i += 2;
        }

        return new String(characters, 0, j);
    }

    /*
     * Get string at the given index
     */
    private static String getString(int index) {

        try {

            int length = stringOffsets[index + 1] - stringOffsets[index];

            // string is not defined, return null
            if (length == 0) {
                return null;
            }

            // convert the bytes in the correct string format
            return !encodingName.equals("UTF-8")
                    ? new String(stringBytes, stringOffsets[index], length, encodingName)
                    : decodeUtf8(stringBytes, stringOffsets[index], length);

        } catch (Exception ex) {
        }

        return null;
    }

    /*
     * This method clear all structures related to a resource, by setting all to null
     * Just use it before loading a new resurce to free previous occupied memory.
     */
    private static void clearStringTable() {

        // release all the allocated variables
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }

        stringOffsets = null;
        stringBytes = null;

        // reset vars
        stringCount = 0;
    }

    /*
     * This method close the record store previously opened
     */
    private static void closeStore() {

        // check
        if (recordStore == null) {

            return;
        }

        // try to close it
        try {

            recordStore.closeRecordStore();

        } catch (RecordStoreException ex) {
        }

        // set it null
        recordStore = null;
    }

    /*
     * Opens the record store with the given name, creating it if needed
     */
    private static void openStore(String rmsID) throws RecordStoreException {

        // open
        recordStore = RecordStore.openRecordStore(rmsID, true);
    }

    /*
     * Reads a record in the record stored, if present.
     * Returns the record, otherwise null.
     * Always close the record store immediately after the reading.
     */
    private static byte[] readRecord(String rmsID) {

        byte[] rec = null;

        try {

            // open the Record Store
            openStore(rmsID);

            // if it is a 0 legth record store then return null.
            if (recordStore.getNumRecords() > 0) {

                rec = recordStore.getRecord(1);
            }

        } catch (RecordStoreException ex) {

            rec = null;
        }

        // close the record store
        closeStore();

        // return the read data
        return rec;
    }

    /*
     * Writes the array in the first record of the record store "rmsID"
     * nBytes represents the desidered length to store; offset is not used
     */
    private static void writeRecord(String rmsID, byte[] array, int offset, int nBytes) {

        try {
            // open the Record Store
            openStore(rmsID);

            // there are already records ?
            if (recordStore.getNumRecords() > 0) {

                // replace that one that is present
                recordStore.setRecord(1, array, 0, nBytes);
            } else {

                // add a new record
                recordStore.addRecord(array, 0, nBytes);
            }

        } catch (RecordStoreException ex) {
        }

        // close the record store
        closeStore();
    }

    // Fills the 16x16 pattern buffer with a solid color
    public static void setFillColor(int color) {

        if (color == fillColor && fillPattern != null) {
            return;
        }
        fillColor = color;

        if (fillPattern == null) {
            fillPattern = new int[16 * 16];
        }
        int i = 16 * 16;

        while (i > 0) {
            fillPattern[--i] = color;
        }
    }

    // Fill a rect with the caller's specified color
    public static void fillPatternRect(Graphics g, int x, int y, int width, int height) {

        int clpx = clipX(g);
        int clpy = clipY(g);
        int clpw = clipWidth(g);
        int clph = clipHeight(g);

        // Clip Rect
        int sx = (x > clpx) ? x : clpx;
        int sy = (y > clpy) ? y : clpy;
        int ex = (x + width < clpx + clpw) ? x + width : clpx + clpw;
        int ey = (y + height < clpy + clph) ? y + height : clpy + clph;

        width = ex - sx;
        height = ey - sy;

        if (width <= 0 || height <= 0) {
            return;
        }
        setClipRect(g, sx, sy, width, height);

        if (width * height < 256) {
            // Use a shortcut for really small areas
            drawRGB(g, fillPattern, 0, width, sx, sy, width, height, true);

        } else {
            // Use 16x16 drawRGB call
            int linex = 0, liney = 0;
            for (linex = sx; linex < sx + width; linex += 16) {
                for (liney = sy; liney < sy + height; liney += 16) {
                    drawRGB(g, fillPattern, 0, 16, linex, liney, 16, 16, true);
                }
            }
        }
        // restore the previous clip
        setClipRect(g, clpx, clpy, clpw, clph);
    }

    /*
     * ixType: 4 = right to left, 8 = left to right, 16 = bottom to top, 32 = top to bottom
     */
    public static void fillGradientRect(Graphics cg, int ixMainPosX, int ixMainPosY, int ixMainWidth, int ixMainHeight, int ixStartArgbColour, int ixEndArgbColour, int ixType) {
        int ixRed;
        int ixGreen;
        int ixBlue;
        int ixEndRed;
        int ixEndGreen;
        int ixEndBlue;
        int ixDeltaRed;
        int ixDeltaGreen;
        int ixDeltaBlue;
        int ixRight;
        int ixBottom;
        int ixCurrentRed;
        int ixCurrentGreen;
        int ixCurrentBlue;
        int span;

        ixRed = (ixStartArgbColour >> 16) & 0xff;
        ixGreen = (ixStartArgbColour >> 8) & 0xff;
        ixBlue = (ixStartArgbColour) & 0xff;
        ixEndRed = (ixEndArgbColour >> 16) & 0xff;
        ixEndGreen = (ixEndArgbColour >> 8) & 0xff;
        ixEndBlue = (ixEndArgbColour) & 0xff;
        ixDeltaRed = ixEndRed - ixRed;
        ixDeltaGreen = ixEndGreen - ixGreen;
        ixDeltaBlue = ixEndBlue - ixBlue;
        ixRight = ixMainPosX + ixMainWidth - 1;
        ixBottom = ixMainPosY + ixMainHeight - 1;


        ixCurrentRed = ixRed << 16;
        ixCurrentGreen = ixGreen << 16;
        ixCurrentBlue = ixBlue << 16;

        if (ixType == 4) {
            span = (ixRight - ixMainPosX);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int x = ixRight; x >= ixMainPosX; x--) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, x, ixMainPosY, x, ixBottom);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 8) {
            span = (ixRight - ixMainPosX);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int x = ixMainPosX; x <= ixRight; x++) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, x, ixMainPosY, x, ixBottom);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 16) {
            span = (ixBottom - ixMainPosY);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int y = ixBottom; y >= ixMainPosY; y--) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, ixMainPosX, y, ixRight, y);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        } else if (ixType == 32) {
            span = (ixBottom - ixMainPosY);

            int redinctement = (ixDeltaRed << 16) / span;
            int greeninctement = (ixDeltaGreen << 16) / span;
            int blueinctement = (ixDeltaBlue << 16) / span;

            for (int y = ixMainPosY; y <= ixBottom; y++) {

                setRgb(cg, ixCurrentRed >> 16, ixCurrentGreen >> 16, ixCurrentBlue >> 16);
                drawLine(cg, ixMainPosX, y, ixRight, y);


                ixCurrentRed += redinctement;
                ixCurrentGreen += greeninctement;
                ixCurrentBlue += blueinctement;
            }
            return;

        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    // Places the stage's object records (attribute, road, column, parameter, extra) on the road cells
    private static void initLevelObjects() {
        short[] records = actorData[stageIndex];
        for (int i = 0; i < (actorCount[stageIndex] & 0xffff) / 5; i++) {
            int road = records[i * 5 + 1];
            int cell = records[i * 5 + 2] + 10;
            cellAttributes[road][cell] = records[i * 5];
            cellParams[road][cell] = records[i * 5 + 3];
            cellExtras[road][cell] = records[i * 5 + 4];
            cellVisited[road][cell] = false;
        }
    }

    // Frees the rest of the city minimap built by loadLevelImage (unloadLevel already drops minimapPathX)
    private static void releaseExtras() {
        backgroundImage = null;
        minimapPathY = null;
        minimapPathLengths = null;
        nodeX = null;
        nodeY = null;
        nodeState = null;
    }

    // Clears the outcome of the previous race so the next one starts open
    private static void resetLevelState() {
        raceOver = false;
        endOnWin = false;
        playerPlace = 0;
        finishPosition = 0;
    }

    // Marker frame of the player's arrow: frames 2..5 point N, E, S, W (player.direction is W, N, E, S)
    private static int playerArrowFrame() {
        return 2 + (player.direction + 3) % 4;
    }

    // Race hints: hint n shows text hintIds[n]; hintShowTimes[n] != 0 once it was shown in this level
    private static void showHintOnce(int n) {
        if (hintShowTimes[n] == 0) {
            showHintFor(3000, n);
        }
    }

    private static void showHintOnceWhen(int n, boolean reached) {
        if (reached) {
            showHintOnce(n);
        }
    }

    // Keeps hint n on screen while the condition holds
    private static void holdHintWhile(int n, boolean held) {
        if (held) {
            setMessage(hintIds[n]);
        }
    }

    // Shows hint n for the given milliseconds and remembers it as shown
    private static void showHintFor(int time, int n) {
        hintShowTimes[n] = time;
        hintId = hintIds[n];
        holdCount = time;
    }

    // Re-applies the bought upgrades (recordData[car] levels) to the freshly loaded garage cars
    private static void reapplyCarUpgrades() {
        for (int car = 0; car < colorTable.length; car++) {
            garageCars[car].applyUpgrade(car); // its bought level over the plain car (garageStockCars)
        }
    }

    // A type-0 step has nothing to wait for: it completes at once and the script moves on
    private static void runScriptAction() {
        onScriptEvent(0);
    }

    // Race position of an actor: 1 + the active opponentCars ahead of it
    private static int computeRank(Actor actor) {
        int rank = 1;
        for (int i = 0; i < opponentCount; i++) {
            if (opponentCars[i] != actor && opponentCars[i].active && actor.distanceTo(opponentCars[i]) > 0) {
                rank++;
            }
        }
        return rank;
    }

    // Loads a character's /7 sprite (the bank index is its /7 sprite id) into sprites
    private static void loadSpriteBank(int bank) {
        openResource("/7");
        sprites[bank] = loadSprite(bank, false);
        closeResource();
    }

    // Makes the current goal the target of the HUD, the minimap and the route planner
    private static void placeGoalMarker() {
        targetRoad = goalSegment;
        targetColumn = goalColumn;
        minimapDirty = true;
    }

    // Enters an opponent in the race list that the race loop, the minimap and the HUD count walk
    private static void registerRacer(Actor racer) {
        opponentCars[racer.racerId] = racer;
    }

    // HUD gauges snap to their first value again, no hint or flash left over
    private static void resetHud() {
        gaugeY = -1;
        distanceY = -1;
        maxTargetDistance = 1;
        needle = gaugeValue;
        flashTimer = 0;
        minimapDirty = true;
    }

    // Shows a HUD message (text id) for 3 s; 0 removes the message
    private static void setMessage(int textId) {
        hintId = textId;
        holdCount = textId > 0 ? 3000 : 0;
    }

    // Lines the trafficCars up behind the player, in its lane, following it
    private static void setupFollowers() {
        int behind = player.direction != 0 && player.direction != 3 ? -1 : 1;
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].place(player.track, player.column + behind * (i + 1), player.trackOffset, player.lane, player.direction);
            trafficCars[i].followMode = 1;
        }
    }

    // Switches the traffic cars on or off
    private static void setTrafficActive(boolean active) {
        for (int i = 0; i < trafficCars.length; i++) {
            if (trafficCars[i] != null) {
                trafficCars[i].active = active;
            }
        }
    }

    // Starts phase (row) n of the grid: first cell highlighted, all tries back
    private static void startGridPhase(int n) {
        highlightRow = n;
        highlightCol = 0;
        remainingTries = maxTries;
    }

    // Map nodes are the city's actions: a node is cleared once its action was won (advanceLevel)
    private static boolean isNodeCleared(int region, int node) {
        return actionResults[region][node] == 1;
    }

    // Loads sub-map `node` of a city; its action list becomes the list of map nodes
    private static void loadSubMapNodes(int region, int node) {
        loadLevel(region, node);
        activeIds = mapActionIds;
        activeIdCount = mapActionIds.length;
    }

    // The map shows the image loadLevelImage loaded for the region (state 37): nothing more to prepare
    private static void prepareRegion(int region) {
    }

    // Drops the map images; the next region is loaded in state 37
    private static void leaveMap() {
        backgroundImage = null;
    }

    // readDialogScript keeps the whole entry in readBuffer: only checks that n bytes are left
    private static void ensureAvailable(int n) {
        if (readBufferPos + n > readEnd) {
            throw new ArrayIndexOutOfBoundsException(readBufferPos + n);
        }
    }

    // Dialog text font (/3 font 2 in slot 1)
    private static void loadDialogFonts() {
        openResource("/3");
        loadFont(2, 1);
        closeResource();
    }

    // Sub-screen of the race state (0 after the mission intro, 5 after the finish sequence)
    private static void setHudMode(int screen) {
        hudMode = screen;
    }

    // Moves the other racers one frame, then the player
    private static void updateActors(int dt) {
        for (int i = 0; i < opponentCount; i++) {
            opponentCars[i].think(dt);
            opponentCars[i].advance(dt);
            opponentCars[i].refresh();
        }
        player.update(dt);
    }

    // Segment index on a road driven the other way (segments run -10 .. length+9)
    private static int reverseIndex(int road, int segment) {
        return tileHeights[road] - 1 - segment;
    }

    // Event script of the story scene (state 66) being played by runScript; null once it has ended.
    private static int[] storyScript;

    // Draws the current menu list: items of menuItemTexts at their slide positions scrollItems[group][slot] = {x, y}
    // (text left-aligned, vertically centred), the value text (choiceStates) after the label in two-column lists, the
    // selected item highlighted and blinking while the menu closes. The list scrolls (choiceBase) so that the selected
    // item keeps a position. full: paint the menu backdrop and the soft-key labels of the current menu row first.
    private static void drawMenu(int group, int selected, boolean full) {
        short[][] pos = scrollItems[group];
        if (selected < choiceBase) {
            choiceBase = selected;
        } else if (selected >= choiceBase + pos.length) {
            choiceBase = selected - pos.length + 1;
        }
        if (full && entryLists[currentRow].length > 2) {
            drawBackground(false, false);
            drawSoftKeyLabel(entryLists[currentRow][1], !Settings.swapSoftKeys);
            drawSoftKeyLabel(entryLists[currentRow][2], Settings.swapSoftKeys);
        }
        for (int i = choiceBase; i < menuItemTexts.length && i < choiceBase + pos.length; i++) {
            if (i == selected && menuClosing && (closeTimer & 1) != 0) {
                continue;
            }
            short[] p = pos[i - choiceBase];
            fontSprites[0].setPalette(i == selected ? 1 : 0);
            drawLocalizedText(menuItemTexts[i], 0, p[0], p[1], 6);
            if (hasValueColumn && choiceStates[i] >= 0) {
                drawLocalizedText(choiceStates[i], 0, p[0] + Sprite.lastWidth() + 10, p[1], 6);
            }
        }
    }

    // Yes/no prompt of the front-end states 12, 15 and 26: question textId (in font `font`) over the menu backdrop,
    // Yes on the confirm side, No on the back side; promptAnswer = 6 (yes), 7 (no) or -1 (no answer this frame).
    private static void updateDialog(int font, int textId) {
        drawBackground(false, false);
        fillTranslucentBand(0, 70, 320, 100, 220, 0);
        fontSprites[font].setPalette(0);
        drawWrappedFontText(graphics, getString(textId), font, 160, 120, 290, 100, 3);
        fontSprites[0].setPalette(0);
        drawLocalizedText(6, 0, Settings.swapSoftKeys ? 10 : 310, 233, Settings.swapSoftKeys ? 36 : 40);
        drawLocalizedText(7, 0, Settings.swapSoftKeys ? 310 : 10, 233, Settings.swapSoftKeys ? 40 : 36);
        updateDialog();
        promptAnswer = dialogAltResult == 6 ? 6 : dialogResult;
    }

    // Answer of the yes/no dialog this frame: dialogResult 6 = confirm soft key, 7 = back soft key, else -1;
    // dialogAltResult 6 = select key (5/fire, 11) as the other way to say yes, else -1.
    private static void updateDialog() {
        dialogResult = isConfirmPressed() ? 6 : isBackPressed() ? 7 : -1;
        dialogAltResult = isKeyPressed(5) || isKeyPressed(11) ? 6 : -1;
    }

    // End of a front-end menu frame: the close animation (startMenuClose) counts its frames and ends with the state change;
    // the chapter-menu overlays started by enterMenuItem play on top (the one-shot one is dropped when done).
    private static void finishMenuFrame() {
        if (needsRedraw) {
            menuClosing = false;
        } else if (menuClosing) {
            closeTimer++;
        }
        if (menuOverlay != null) {
            menuOverlay.update(frameDelta);
            menuOverlay.draw();
            if (menuOverlay.isFinished()) {
                menuOverlay = null;
            }
        }
        if (dialog != null) {
            dialog.update(frameDelta);
            dialog.draw();
        }
    }

    // Main menu frame: it is the root of the menu tree, so the chapter-menu overlays do not follow it there.
    private static void clearMenuOverlays() {
        menuOverlay = null;
        dialog = null;
    }

    // Main menu (re)shown: menu stack back to its root row (resetMenu), no close animation running.
    private static void resetMenuAnimation(int flags) {
        resetMenu(flags);
        menuClosing = false;
        closeTimer = 0;
    }

    // Sound switched on: reload the sounds releaseAll() dropped (race music 3..8 and 13..18 stays per level).
    private static void enableSound() {
        for (int id = 0; id < SoundPlayer.COUNT; id++) {
            if ((id < 3 || id > 8) && (id < 13 || id > 18)) {
                SoundPlayer.load("/9", id);
            }
        }
        closeResource();
    }

    // New game: saved progress back to its start values, no game in progress (fr/fc), no chapter progress.
    private static void resetForNewGame() {
        resetGameData();
        fr = 0;
        fc = -1;
        pendingChapters = 0;
        clearedChapterFlags = 0;
        newChapterFlags = 0;
    }

    // Leaving the front end for the game: drop the /0 pages (state 10 reloads them when null).
    private static void releaseDataPages() {
        dataPages = null;
    }

    // Chapter menu: chapter i is locked while no progress bit (new, pending or cleared) is set for it; the first one
    // is open with the menu (chapterMenuOpen), each next one once the one before is cleared.
    private static boolean isChapterLocked(int i) {
        return i > 0 && ((newChapterFlags | pendingChapters | clearedChapterFlags) >> i & 1) == 0 && (clearedChapterFlags >> i - 1 & 1) == 0;
    }

    // Chapter i was played and its completion has not been shown yet.
    private static boolean isChapterPending(int i) {
        return (pendingChapters >> i & 1) != 0;
    }

    // The result tally was skipped: it counts as finished (the caller already shows the final values).
    private static void applyResults() {
        scoreAnimDone = true;
    }

    // After a special (type 2) mission's results, or a region's load (37): the city map of the current region.
    private static void enterCityMap() {
        currentMap = loadedCity; // the loaded region (a chapter's city is loaded without the route's setting it)
        stageIndex = 0; // the map is the region's stage 0, its node list (missionType 1)
        missionType = stageMissionTypes[stageIndex];
        changeState(41);
    }

    // The race HUD sprites that unloadLevel frees (the set of loadLevelStep step 9).
    private static void loadInterfaceSprites() {
        openResource("/7");
        cacheSprite(34, false);
        cacheSprite(35, false);
        Actor.icons = sprites[34];
        Actor.footerSprite = sprites[35];
        cacheSprite(41, true);
        cacheSprite(42, false);
        cacheSprite(44, false);
        panelFrame = sprites[44].getFrameData(0);
        buttonFrame = sprites[42].getFrameData(32);
        rankDigitPlaces = sprites[43].getFrameData(13);
        lapDigitPlaces = sprites[43].getFrameData(14);
        closeResource();
    }

    // The intro/effect animation sprite 29 that unloadLevel frees.
    private static void loadEffectSprites() {
        openResource("/7");
        cacheSprite(29, false);
        sprites[29].setPersistent(true);
        closeResource();
    }

    // Backdrop of the story screens: menu background and the chapter name (texts 171..) as title.
    private static void drawStageScene() {
        drawBackground(false, false);
        drawTitle(171 + chapterIndex);
    }

    // One story page: text textId on a dark panel.
    private static void drawStoryPage(int textId) {
        setFillColor(0xC0000000);
        fillPatternRect(graphics, 0, 55, 320, 160);
        fontSprites[1].setPalette(0);
        drawWrappedFontText(graphics, getString(textId), 1, 160, 135, 290, 150, 3);
    }

    // Ending/reward page: title, the page's icon (sprite 30, frame = page), on the reward page (3) the unlocked car
    // unlockedCars[countBranch], the body text on a panel, the confirm soft key.
    private static void drawEndingPage(int page, int titleText, int bodyText) {
        drawTitle(titleText);
        sprites[30].draw(graphics, page, 160, 100, 0);
        if (page == 3) {
            sprites[colorTable[unlockedCars[countBranch]][1]].draw(graphics, 12, 160, 150, 0);
        }
        setFillColor(0xC0000000);
        fillPatternRect(graphics, 0, 160, 320, 56);
        fontSprites[1].setPalette(0);
        drawWrappedFontText(graphics, getString(bodyText), 1, 160, 188, 300, 56, 3);
        drawSoftKeyLabel(1, Settings.swapSoftKeys);
    }

    // Stage scene (state 29): counts its frames; after 10 the confirm soft key is shown (the caller accepts it then).
    private static void updateStageIntro() {
        if (introStep == 1) {
            bossCounter = 0;
        }
        if (bossCounter <= 9) {
            bossCounter++;
        } else {
            drawSoftKeyLabel(1, Settings.swapSoftKeys);
        }
    }

    // A route race won that finished its row (advanceLevel's routeAdvanced; on the last row, the game): the row's
    // chapter (its city map, as the bonus stages pair them) is played, pending until its cleared page (94) saves it,
    // and the row's story is told first: the pages (65), the event script (66), the scene (29), the cars the next row
    // unlocks (95), after the last row the ending pages (90..92). Then `next`.
    private static void tellStory(int next) {
        if (routeAdvanced) {
            routeAdvanced = false;
            storyRow = eventIndex = gameFinished ? currentRouteRow : currentRouteRow - 1;
            chapterIndex = cursorData[storyRow][0];
            pendingChapters |= 1 << chapterIndex;
            ensureSpriteLoaded(portraitSprite = 5, false); // the chapter page's portrait: the dialogs' first one
            gotoState = next;
            loadStep = 0; // 27, the end's loading, counts its steps from 0
            changeState(65);
        }
    }

    // End of the story sequence: the chapter-cleared screen (94; it shows only for a pending chapter), then gotoState.
    private static void finishStory() {
        SoundPlayer.stopAll();
        changeState(94);
    }

    // The story has ending branches (endingBranches[story] not empty): the stage ending pages 90/91 are shown.
    private static boolean hasStageEnding(int story) {
        return endingBranches[story].length != 0;
    }

    // Bonus ending page (92): bonus stage 1 played to its end (the condition state 95 uses to reach the endings).
    private static boolean hasBonusEnding(int story) {
        return assetsReady && fr == 1 && fc == 2;
    }

    // Starts the event script: a list of text ids shown as banner pages (updateBanner).
    private static void startScript(int[] script) {
        storyScript = script;
        introTimer = 0;
        introIndex = 0;
        bannerHiding = false;
    }

    // One frame of the event script, over the story backdrop when `backdrop`; the confirm soft key pages.
    private static void runScript(boolean backdrop) {
        if (backdrop) {
            drawStageScene();
        }
        if (updateBanner(-1, storyScript) <= 0) {
            storyScript = null;
        }
    }

    // True once the event script has ended; when `skippable` the back soft key ends it at once.
    private static boolean isScriptFinished(boolean skippable) {
        if (skippable && isBackPressed()) {
            storyScript = null;
        }
        return storyScript == null;
    }

    // Frees the sprites of the ending/reward pages: icons (30) and the reward cars state 95 loaded itself.
    private static void releaseCutsceneSprites() {
        sprites[30] = null;
        for (int i = 0; i < rewardSpriteLoaded.length; i++) {
            if (rewardSpriteLoaded[i]) {
                sprites[colorTable[unlockedCars[i]][1]] = null;
            }
        }
    }

    // Sums of the per-stage race statistics (statValues) over the action being played; read by computeStat.
    private static int[] statTotals;

    // Boot (state 1, before anything loads): the arrays the loaders, the save reader and the results write into.
    // Arrays shared by two fields (save writer/reader, tips, soft-key labels).
    private static void initResources() {
        // the story told after route row i: its pages (texts from storyPages[i][0], one per entry), its event script's
        // lines, and after the last row the ending pages (endingBranches not empty)
        storyPages = new int[cursorData.length][];
        eventScripts = new int[cursorData.length][];
        endingBranches = new int[cursorData.length][];
        for (int i = 0; i < cursorData.length; i++) {
            storyPages[i] = new int[]{476 + 2 * i, 477 + 2 * i};
            eventScripts[i] = new int[]{476 + 2 * cursorData.length + i};
            endingBranches[i] = new int[i == cursorData.length - 1 ? 1 : 0];
        }
        colorUsed = textureUsed = new boolean[50];
        activeLayers = new boolean[47];
        actorTypeUsed = new boolean[actorTypeRecords.length];
        textures = new Sprite[50];
        sprites = new Sprite[52];
        carSpriteNeeded = new boolean[colorTable.length];
        overlayVisible = new int[5];
        stockCounts = new byte[colorTable.length];
        choiceIndices = new int[10];
        hintShowTimes = new int[16];
        // the 16 particle slots of the race effects
        slotType = new int[16];
        slotSegment = new int[16];
        slotOffsetX = new int[16];
        slotSegmentPos = new int[16];
        slotHeight = new int[16];
        slotVelocityX = new int[16];
        slotVelocityY = new int[16];
        slotVelocityZ = new int[16];
        slotLife = new int[16];
        slotScaleAnim = new int[16];
        slotAnimTimer = new int[16];
        slotAnimPeriod = new int[16];
        slotMarker = new int[16];
        slotGravity = new int[16];
        slotVariant = new int[16];
        slotScaleIndex = new int[16];
        slotLoopAnim = new boolean[16];
        slotBounces = new boolean[16];
        levelHasColor = new boolean[15];
        levelColor = new int[15];
        levelOptionEnabled = new boolean[15];
        levelStartEnabled = new boolean[15];
        levelStartX = new short[15];
        levelStartY = new short[15];
        levelFinishEnabled = new boolean[15];
        levelFinishX = new short[15];
        levelFinishY = new short[15];
        levelFinishSize = new short[15];
        levelPrimaryType = new byte[15];
        levelSecondaryType = new byte[15];
        levelPoints = new short[15][][];
        levelPathData = new short[15][][];
        levelBounds = new short[15][];
        hintStrings = tipTexts = new String[9];
        labels = menuLabels;
        int maps = imageTable.length;
        actionResults = new int[maps][20];
        byteGrid = new byte[maps][20];
        levelStatus = new byte[maps];
        recordData = new byte[colorTable.length];
        upgradeLevels = recordData; // the per-car upgrade levels (saved), as the garage shows them
        carColorTable = carColorSkins; // the cars' colours: pairs of icon animation and skin (palette), 13 rows as the cars
        // the garage's upgrade levels of each car, {-, -, price, power, grip %, accel %, handling %, top speed %}: built
        // here, three levels, each 10000 and a quarter of the car's price more than the one before
        levelParts = new int[colorTable.length][3][];
        for (int car = 0; car < colorTable.length; car++) {
            for (int l = 0; l < 3; l++) {
                int price = (10000 + colorTable[car][3] / 4) * (l + 1);
                levelParts[car][l] = new int[]{0, 0, price, l + 1, 5 * (l + 1), 5 * (l + 1), 5 * (l + 1), 5 * (l + 1)};
            }
        }
        baseScore = new int[1]; // results row 0 (not in the total)
        hintIds = new int[16]; // race hint n: its text (/EN 460 + n)
        for (int n = 0; n < hintIds.length; n++) {
            hintIds[n] = 460 + n;
        }
        characterOverride = new byte[1]; // per modeIndex (only ever 0); always 0: the player's own car drives
        mapData = new byte[maps][20];
        stepLimits = new int[12];
        counters = statValues = new int[11];
        statTotals = new int[11];
        scoreParts = new int[10];
        scoreAnimParts = new int[10];
        tallyShownValues = new int[10];
        // menu item slots {x, y} of the slide-in lists (groups 2..14): seven rows down the left side
        scrollTargets = new short[15][][];
        scrollItems = new short[15][][];
        for (int g = 2; g < 15; g++) {
            scrollTargets[g] = new short[7][2];
            scrollItems[g] = new short[7][2];
            for (int i = 0; i < 7; i++) {
                scrollTargets[g][i][0] = 40;
                scrollTargets[g][i][1] = (short) (62 + 22 * i);
            }
        }
    }

    // Boot: the saved-progress fields start as a new game, so a missing or short record is written fresh (updateBoot() step 1).
    private static void initDefaults() {
        resetGameData();
    }

    // Boot: no pause request, menu close or pending race start is carried into the first screens.
    private static void resetState() {
        pauseRequested = false;
        menuClosing = false;
        optionsClosing = false;
        skipTransition = false;
        newGameFlag = false;
        startRequested = false;
    }

    // /2 level records: the path of level i runs through its kind-4 points in file order.
    private static void linkLevelData(short[][][] points, short[][][] paths) {
        for (int i = 0; i < points.length; i++) {
            paths[i] = points[i];
        }
    }

    // Backdrop of the pause screens (44-48): the menu background dimmed like the front-end screens.
    private static void drawOverlay() {
        setFillColor(0xC0000000);
        fillPatternRect(graphics, 0, 0, 320, 240);
    }

    // Music switched back on in the in-game options: the race's music queue restarts it (SoundPlayer.update).
    private static void playMusic() {
        if (musicOn) {
            SoundPlayer.resumeMusic = true;
        }
    }

    // Pause item 10 opens the city map (state 49) on the player's region and sub-map, cursor on the current target.
    private static void resetTrackSelect() {
        currentMap = loadedCity;
        currentSubMap = loadedSubMap;
        selectedMarker = -1;
        snapCursorToRoute = true;
        loadImage();
        prepareRegion(currentMap);
    }

    // Pause item 319 answered yes: progress back to a new game, saved, then the main menu (the game in progress is gone).
    private static void resetProgress() {
        resetForNewGame();
        saveGame();
        skipTransition = true;
        setStateWithTarget(8, 14);
    }

    // New game: the per-car upgrade levels of the save (recordData) are cleared.
    private static void clearUpgradeLevels() {
        for (int i = 0; i < recordData.length; i++) {
            recordData[i] = 0;
        }
    }

    // Race state entered: nothing to prepare.
    private static void prepareScreen(int frames) {
    }

    // End of a stage: its statistics (statValues, kept by the race) are added to the action's totals.
    private static void addStageStatsToTotals() {
        for (int k = 0; k < statValues.length; k++) {
            statTotals[k] += statValues[k];
            statValues[k] = 0;
        }
    }

    // Money of statistic k over the finished action (result rows 395-402); the total is used up.
    private static int computeStat(int k) {
        int value = statTotals[k];
        statTotals[k] = 0;
        return value;
    }

    // Route advanced past action a: an action whose first trailing /1 byte is 1 opens the chapter menu (chapterMenuOpen).
    private static void unlockChapterMenuFor(int a) {
        if (actionOpensChapters[a] == 1) {
            chapterMenuOpen = 1;
        }
    }

    // Route advanced past action a: its second trailing /1 byte is the garage upgrade tier it opens (upgradeTier).
    private static void raiseUpgradeTier(int a) {
        if (actionUpgradeTiers[a] > upgradeTier) {
            upgradeTier = actionUpgradeTiers[a];
        }
    }
}
