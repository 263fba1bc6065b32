import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[] indexTable;
    private static int[] lookupTable;
    private static int[] startMenuItems;
    private static int[] startMenuItemsExtended;
    private static int[] gameMenuItems;
    private static int[] gameMenuItemsExtended;
    private static int[] specialMenuItems;
    private static int[] specialMenuItemsLocked;
    private static int[] optionItems;
    private static int[] helpTextIds;
    static final int[][] dataTable;
    private static int unlockCount;
    private static String[] menuLabels;
    private static int[][] trackInfo;
    private static boolean stateFlag;
    static String deviceName;
    static int state;
    static int previousState;
    private static int returnState;
    private static int subState;
    static boolean redrawAll;
    private static boolean pauseRequested;
    static int frameTime;
    private static boolean savedFlagOne;
    private static boolean savedFlagTwo;
    static long timestamp;
    static boolean statusFlag;
    private static String languagePath;
    private static int savedLevel;
    private static int loadTimer;
    private static int[] menuSelection;
    private static int dialogTextId;
    private static boolean refreshMenu;
    private static boolean softKeyVisible;
    private static boolean menuClosing;
    private static boolean[] menuDirty;
    private static int[] menuOffsets;
    private static boolean continueAvailable;
    private static boolean secondaryFlag;
    private static boolean tertiaryFlag;
    private static int selectedTrack;
    private static int savedSettingOne;
    private static int savedSettingTwo;
    private static short savedShortTwo;
    private static int savedSettingThree;
    static boolean musicOn;
    private static boolean toggleOption;
    static boolean soundOn;
    private static boolean auxFlag;
    private static boolean defaultFlag;
    private static byte savedByteThree;
    private static byte savedByteFour;
    private static int loadedTrack;
    private static int[] auxTable;
    private static int[] keyTable;
    static Sprite[] sprites;
    private static Sprite[] spritePool;
    private static int[] spriteBuffer;
    private static short[] shortTable;
    static int counterValue;
    private static Sprite[] fonts;
    static int currentIndex;
    static boolean loadedFlag;
    static boolean readyFlag;
    private static short[] shortData;
    private static int loadStep;
    private static boolean loadingActive;
    static int count;
    static short[] shortValues;
    static byte[] byteValues;
    static short[][][] shapeData;
    private static boolean extendedMenu;
    private static boolean specialUnlocked;
    static int[] intValues;
    private static int[] auxValues;
    private static int[] extraValues;
    private static int[] spareValues;
    private static int savedIndex;
    private static int savedSlot;
    private static int selectedVariant;
    static int gameMode;
    private static byte[][] trackFlags;
    private static int[][] trackScores;
    static boolean startRequested;
    private static Entity[][] entityGrid;
    static Entity currentEntity;
    private static int savedIntOne;
    private static int savedIntTwo;
    private static int savedShortOneOffset;
    private static int savedByteOneOffset;
    private static int savedByteTwoOffset;
    private static int savedShortTwoOffset;
    private static int savedIntOneOffset;
    private static int savedIntTwoOffset;
    private static int trackScoresOffset;
    private static int trackFlagsOffset;
    private static int savedIndexOffset;
    private static int savedSlotOffset;
    private static int specialUnlockedOffset;
    private static int trackStatesOffset;
    private static int savedByteThreeOffset;
    private static int savedByteFourOffset;
    private static int progressStateOffset;
    private static int savedIntThreeOffset;
    private static int savedByteFiveOffset;
    private static int savedByteSixOffset;
    private static int savedByteSevenOffset;
    private static int savedByteEightOffset;
    private static int recordLength;
    private static boolean skipTransition;
    private static boolean newGameFlag;
    private static int[] optionValueIds;
    private static boolean optionsClosing;
    private static int menuScrollOffset;
    private static int dialogResult;
    private static int dialogAltResult;
    private static String titleText;
    private static String[] tipTexts;
    private static int transitionReason;
    private static int[] currentMenuItems;
    private static int textTop;
    private static int splashDelay;
    private static int splashDuration;
    private static short pageAnim;
    private static int redrawFrames;
    private static byte savedByteEight;
    private static int progressState;
    private static int savedIntThree;
    private static byte savedByteFive;
    private static byte savedByteSix;
    private static byte savedByteSeven;
    private static short savedShortOne;
    private static byte savedByteOne;
    private static byte savedByteTwo;
    private static byte[] trackStates;
    static byte[] unlockFlags;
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
    public static Graphics graphics = null;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static MIDlet midlet;
    private static int[] layoutData;
    private static String encoding;

    private static void Y() {
        switch (state) {
            case 1:
                graphics.setColor(16777215);
                clearRect(0, 0, 320, 240);
                if (subState == 0) {
                    Platform.init(midlet, GloftDRV5.instance, 320, 240);
                    String s1 = "UTF-8";
                    encoding = "UTF-8";
                    initResources();
                    readyFlag = false;
                    resetState();
                    currentIndex = 0;
                    loadedFlag = false;
                    spritePool = new Sprite[50];
                    sprites = new Sprite[52];
                    fonts = new Sprite[3];
                    Sprite.sharedBuffer = spriteBuffer = new int[23000];
                    menuSelection = new int[10];
                    menuDirty = new boolean[10];
                    menuOffsets = new int[10];
                    refreshMenu = true;
                    languagePath = "/EN";
                    softKeyVisible = false;
                    soundOn = false;
                    musicOn = false;
                    auxFlag = false;
                    defaultFlag = true;
                    initDefaults();
                } else if (subState == 1) {
                    loadStep = 0;
                    loadTimer = 0;
                    setState(2);
                }
                subState++;
                return;
            case 2:
                if (loadStep == 0) {
                    openPack("/7");
                    loadSprite(0, true);
                    closePack();
                }
                loadTimer += frameTime;
                setClip(0, 0, 320, 240);
                graphics.setColor(-16777216);
                fillRect(0, 0, 320, 240);
                if (loadTimer < splashDelay) {
                    sprites[0].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                } else {
                    sprites[0].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
                    fonts[1].setPalette(0);
                    drawWrappedText(graphics, getString(51), 1, 160, 163, 318, 240, 3);
                }
                // one loading step per frame
                switch (loadStep) {
                    case 1:
                        {
                            String s1 = "Drv5";
                            byte[] bs1;
                            // restore the saved state when the record is complete, else write a fresh one
                            if ((bs1 = readRecord("Drv5")) != null && bs1.length >= recordLength && bs1[33] == 0) {
                                savedLevel = bs1[1];
                                toggleOption = bs1[4] == 1;
                                defaultFlag = bs1[9] == 0;
                                savedFlagOne = bs1[7] == 1;
                                savedFlagTwo = bs1[8] == 1;
                                savedSettingOne = bs1[10];
                                savedSettingTwo = bs1[11];
                                savedSettingThree = bs1[12];
                                for (int i1 = 0; i1 < unlockCount; i1++) {
                                    unlockFlags[i1] = bs1[i1 + 13];
                                }
                                savedShortOne = (short) ((bs1[savedShortOneOffset] & 0xff) << 8 | bs1[savedShortOneOffset + 1] & 0xff);
                                savedByteOne = bs1[savedByteOneOffset];
                                savedByteTwo = bs1[savedByteTwoOffset];
                                savedShortTwo = (short) ((bs1[savedShortTwoOffset] & 0xff) << 8 | bs1[savedShortTwoOffset + 1] & 0xff);
                                savedIntOne = (bs1[savedIntOneOffset] & 0xff) << 24 | (bs1[savedIntOneOffset + 1] & 0xff) << 16 | (bs1[savedIntOneOffset + 2] & 0xff) << 8
                                        | bs1[savedIntOneOffset + 3] & 0xff;
                                savedIntTwo = (bs1[savedIntTwoOffset] & 0xff) << 24 | (bs1[savedIntTwoOffset + 1] & 0xff) << 16 | (bs1[savedIntTwoOffset + 2] & 0xff) << 8
                                        | bs1[savedIntTwoOffset + 3] & 0xff;
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    for (int i2 = 0; i2 < 20; i2++) {
                                        trackScores[i1][i2] = (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2)] & 0xff) << 24
                                                | (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 1] & 0xff) << 16
                                                | (bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 2] & 0xff) << 8
                                                | bs1[trackScoresOffset + (i1 << 2) * 20 + (i2 << 2) + 3] & 0xff;
                                    }
                                }
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    for (int i2 = 0; i2 < 20; i2++) {
                                        trackFlags[i1][i2] = bs1[trackFlagsOffset + i1 * 20 + i2];
                                    }
                                }
                                specialUnlocked = bs1[specialUnlockedOffset] == 1;
                                savedIndex = bs1[savedIndexOffset];
                                if ((savedSlot = bs1[savedSlotOffset]) == 255) {
                                    savedSlot = -1;
                                }
                                for (int i1 = 0; i1 < trackInfo.length; i1++) {
                                    trackStates[i1] = bs1[trackStatesOffset + i1];
                                }
                                savedByteThree = bs1[savedByteThreeOffset];
                                savedByteFour = bs1[savedByteFourOffset];
                                progressState = bs1[progressStateOffset];
                                savedIntThree = bs1[savedIntThreeOffset];
                                savedByteFive = bs1[savedByteFiveOffset];
                                savedByteSix = bs1[savedByteSixOffset];
                                savedByteSeven = bs1[savedByteSevenOffset];
                                savedByteEight = bs1[savedByteEightOffset];
                                break;
                            }
                            saveRecord();
                            break;
                        }
                    case 2:
                        openPack(languagePath);
                        try {
                            loadTexts(languagePath, 0);
                            break;
                        } catch (Exception e1) {
                            Exception e2 = e1;
                            e1.printStackTrace();
                            break;
                        }
                    case 3:
                        openPack("/3");
                        shortData = (short[]) readPackObject(0);
                        break;
                    case 4:
                        loadSprites(2, 1);
                        break;
                    case 41:
                        for (int i1 = 0; i1 < 8; i1++) {
                            menuLabels[i1] = getString(i1 + 0);
                        }
                        titleText = getString(20);
                        for (int i1 = 0; i1 < tipTexts.length; i1++) {
                            tipTexts[i1] = getString(i1 + 42);
                        }
                        break;
                    case 42:
                        {
                            openPack("/2");
                            short[] ss = new short[27];
                            int i1 = 0;
                            Vector vector = new Vector<>();
                            for (int i2 = 0; i2 < 15; i2++) {
                                int i3 = i2;
                                byte[] bs1 = readPackData(i2);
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
                                                short[] ss1;
                                                (ss1 = new short[2])[0] = ss[1];
                                                ss1[1] = ss[2];
                                                vector.addElement(ss1);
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
                            closePack();
                            break;
                        }
                    case 43:
                        {
                            int i1 = 1;
                            int i2 = 0;
                            String s1 = "/1";
                            openPack("/1");
                            layoutData = (int[]) readPackObject(0);
                            readPackObject(1);
                            closePack();
                            break;
                        }
                    case 44:
                        openPack("/3");
                        break;
                    case 45:
                        loadSprites(3, 2);
                        break;
                    case 48:
                        openPack("/7");
                        break;
                    case 49:
                        loadSprite(39, false);
                        sprites[39].setPersistent(true);
                        loadSprite(40, false);
                        closePack();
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
                    setState(10);
                    sprites[0] = null;
                }
                break;
            default:
                break;
        }
    }

    private static void Z() {
        l1: switch (state) {
            case 39:
                for (int i1 = 0; i1 < menuSelection.length; i1++) {
                    menuSelection[i1] = 0;
                }
                skipTransition = true;
                if (pauseRequested) {
                    setState(44);
                    clearKeys();
                    return;
                }
                setState(returnState);
                clearKeys();
                return;
            case 41:
                updateTrackSelect();
                drawTrackSelect();
                if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                    SoundPlayer.play(10, 0, 1);
                    if (loadedTrack != selectedTrack) {
                        loadedTrack = selectedTrack;
                        loadTrackData(trackInfo[selectedTrack][0]);
                        loadTrackAssets(selectedTrack);
                        prepareTrack(selectedTrack, selectedVariant);
                        if (currentEntity.needsReload) {
                            currentEntity.reload();
                        }
                    }
                    setState(39);
                    return;
                }
                break;
            case 44:
                if (subState == 0) {
                    if (progressState == 0 && gameMode != 1) {
                        currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                    } else {
                        currentMenuItems = gameMode == 1 ? continueAvailable && !specialUnlocked ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                    }
                    subState++;
                    startMenuIntro(13);
                    setMenuItems(currentMenuItems);
                    menuDirty[0] = true;
                    return;
                }
                if (subState == 1) {
                    menuDirty[0] = true;
                    if (updateMenuIntro(13)) {
                        subState++;
                    }
                    if (menuDirty[0] || redrawFrames < 6) {
                        menuDirty[0] = false;
                        if (progressState == 0 && gameMode != 1) {
                            currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                        } else {
                            currentMenuItems = gameMode == 1 ? continueAvailable && !specialUnlocked ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                        }
                        setMenuItems(currentMenuItems);
                        drawBackground();
                        redrawAll = true;
                        if (87 != previousState) {
                            drawOverlay();
                        }
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        int i1 = menuSelection[0];
                        int i2 = 13;
                        drawMenu(13, i1, true);
                    }
                    updateMenu();
                    return;
                }
                if (subState == 2) {
                    if (pauseRequested) {
                        menuClosing = false;
                        clearKeys();
                        subState = 0;
                        return;
                    }
                    if (progressState == 0 && gameMode != 1) {
                        currentMenuItems = extendedMenu ? startMenuItemsExtended : startMenuItems;
                    } else {
                        currentMenuItems = gameMode == 1 ? continueAvailable && !specialUnlocked ? specialMenuItems : specialMenuItemsLocked : extendedMenu ? gameMenuItemsExtended : gameMenuItems;
                    }
                    skipTransition = false;
                    if (previousState == 83) {
                        handleMenuKeys(0);
                    } else {
                        int i1 = menuSelection[0];
                        handleMenuKeys(0);
                        menuSelection[0] = i1;
                    }
                    if (menuDirty[0] || redrawFrames < 6) {
                        menuDirty[0] = false;
                        setMenuItems(currentMenuItems);
                        if (deviceName.indexOf("Nokia5130") < 0) {
                            drawBackground();
                        }
                        redrawAll = true;
                        if (deviceName.indexOf("Nokia5130") < 0 && 87 != previousState) {
                            drawOverlay();
                        }
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        int i1 = menuSelection[0];
                        int i2 = 13;
                        drawMenu(13, i1, true);
                    }
                    updateMenu();
                    softKeyVisible = true;
                    if (menuClosing) {
                        menuDirty[0] = true;
                        if (isConfirmPressed() && updateMenuOutro(13, menuSelection[0] - menuScrollOffset)) {
                            switch (currentMenuItems[menuSelection[0]]) {
                                case 1:
                                    softKeyVisible = true;
                                    setState(39);
                                    break l1;
                                case 3:
                                    setState(46);
                                    break l1;
                                case 6:
                                    dialogTextId = 22;
                                    setState(45);
                                    break l1;
                                case 7:
                                    dialogTextId = 23;
                                    setState(45);
                                    break l1;
                                case 10:
                                    loadedTrack = selectedTrack;
                                    setState(49);
                                    resetTrackSelect();
                                    break l1;
                                case 11:
                                    dialogTextId = 21;
                                    setState(45);
                                    break l1;
                                case 12:
                                    setState(47);
                                    break l1;
                                case 14:
                                    dialogTextId = 24;
                                    setState(45);
                                    break;
                                case 116:
                                    setStateWithTarget(73, 75);
                                    transitionReason = 1;
                                    break l1;
                                case 137:
                                    setState(48);
                                    menuSelection[2] = 0;
                                    break l1;
                                case 179:
                                    resetGameData();
                                    if (continueAvailable) {
                                        setState(33);
                                        break l1;
                                    }
                                    setState(34);
                                    break l1;
                                case 319:
                                    dialogTextId = 187;
                                    setState(45);
                                    break l1;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    if (handleListInput(0, currentMenuItems.length, 1, 8, 2, 14, true)) {
                        onMenuAction();
                        return;
                    }
                }
                break;
            case 45:
                if (subState == 0) {
                    subState++;
                    menuDirty[1] = true;
                    return;
                }
                if (subState == 1) {
                    if (redrawAll) {
                        drawBackground();
                        drawOverlay();
                    }
                    if (menuDirty[1] || redrawFrames < 6) {
                        menuDirty[1] = false;
                        drawBackground();
                        redrawAll = true;
                        drawOverlay();
                        redrawAll = false;
                        setClip(0, 0, 320, 240);
                        drawDialog(6, dialogTextId, menuSelection[1], false);
                    }
                    updateDialog();
                    softKeyVisible = true;
                    softKeyVisible = true;
                    if (dialogResult == 7) {
                        if (dialogTextId == 445) {
                            setState(39);
                        } else {
                            setState(44);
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
                        if (currentMenuItems[menuSelection[0]] == 319) {
                            resetProgress();
                        }
                        if (currentMenuItems[menuSelection[0]] == 11) {
                            setState(40);
                        } else if (currentMenuItems[menuSelection[0]] == 7) {
                            saveRecord();
                            resetGameData();
                            skipTransition = true;
                            setStateWithTarget(8, 14);
                        } else if (currentMenuItems[menuSelection[0]] == 14) {
                            saveRecord();
                            setState(0);
                        } else if (currentMenuItems[menuSelection[0]] == 6) {
                            skipTransition = true;
                            menuSelection[0] = 0;
                            raceIndex = 0;
                            newGameFlag = true;
                            setState(50);
                            startRequested = true;
                        }
                    }
                    closeDialog();
                }
                break;
            case 46:
                menuDirty[1] = true;
                if (subState == 0) {
                    subState++;
                    startMenuIntro(2);
                    setOptionItems(optionItems, optionItems.length);
                } else if (subState == 1) {
                    if (updateMenuIntro(2)) {
                        subState++;
                    }
                } else if (subState == 2) {
                    skipTransition = false;
                    if (previousState == 44) {
                        handleMenuKeys(1);
                    } else {
                        int i1 = menuSelection[1];
                        handleMenuKeys(1);
                        menuSelection[1] = i1;
                    }
                    softKeyVisible = menuSelection[1] != 0;
                    softKeyVisible = menuSelection[2] != 0;
                    if (menuClosing) {
                        if (isConfirmPressed()) {
                            setState(48);
                            menuSelection[2] = 0;
                        }
                    } else {
                        if (handleListInput(1, optionItems.length, 1, 8, 2, 14, true)) {
                            switch (optionItems[menuSelection[1]]) {
                                case 5:
                                    {
                                        boolean z1;
                                        if (musicOn) {
                                            z1 = !musicOn;
                                            musicOn = z1;
                                            soundOn = z1;
                                        } else if (soundOn) {
                                            musicOn = !(soundOn = !soundOn);
                                        } else {
                                            z1 = !soundOn;
                                            soundOn = z1;
                                        }
                                        if (musicOn || soundOn) {
                                            playMusic();
                                        }
                                        if (!musicOn && !soundOn) {
                                            SoundPlayer.stopAll();
                                        }
                                        SoundPlayer.play(12, 0, 1);
                                        softKeyVisible = true;
                                        break;
                                    }
                                case 9:
                                    SoundPlayer.play(12, 0, 1);
                                    toggleOption = !toggleOption;
                                    break;
                                case 137:
                                    SoundPlayer.play(12, 0, 1);
                                    onMenuAction();
                                    break;
                                default:
                                    break;
                            }
                            menuDirty[1] = true;
                            saveRecord();
                        }
                        if (!optionsClosing && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                            softKeyVisible = true;
                            SoundPlayer.play(10, 0, 1);
                            optionsClosing = true;
                            return;
                        }
                        if (optionsClosing) {
                            menuDirty[1] = true;
                            if (updateMenuOutro(2, menuSelection[1] - menuScrollOffset << 1)) {
                                setState(44);
                                optionsClosing = false;
                            }
                        }
                    }
                }
                if (menuDirty[1] || redrawFrames < 6) {
                    menuDirty[1] = false;
                    for (int i1 = 0; i1 < optionItems.length; i1++) {
                        int i2 = -1;
                        if (optionItems[i1] == 5) {
                            i2 = musicOn ? 19 : 15;
                        } else if (optionItems[i1] == 9) {
                            i2 = toggleOption ? 62 : 63;
                        }
                        optionValueIds[i1] = i2;
                    }
                    if (deviceName.indexOf("Nokia5130") < 0) {
                        drawBackground();
                        drawOverlay();
                    }
                    setClip(0, 0, 320, 240);
                    int i1 = menuSelection[1];
                    int i2 = 2;
                    drawMenu(2, i1, true);
                }
                updateMenu();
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
                    handleMenuKeys(2);
                    if (menuDirty[2]) {
                        if (pauseRequested && menuSelection != null) {
                            short c_191 = pageAnim;
                            pageAnim = (short) 0;
                            pageAnim = (short) (menuSelection[2] & 0xff);
                        }
                        if (menuSelection != null && menuSelection[2] == 0 && menuSelection[2] != (pageAnim & 0xff)) {
                            menuSelection[2] = pageAnim & 0xff;
                        }
                        if (deviceName.indexOf("Nokia5130") < 0) {
                            drawBackground();
                            drawOverlay();
                        }
                        setClip(0, 0, 320, 240);
                        drawPanel(0, 0, 320, 240, 220, 0);
                        drawSoftKeys(2, !Settings.swapSoftKeys);
                        fonts[1].setPalette(0);
                        drawWrappedText(graphics, getString(helpTextIds[menuSelection[2]]), 1, 160, textTop, 210, 240, 3);
                        drawText(new StringBuffer().append("").append(menuSelection[2] + 1).append("/").append(helpTextIds.length).toString(), 1,
                                160, 210, 17);
                        menuDirty[2] = false;
                        drawArrow(30, textTop, 1);
                        drawArrow(290, textTop, 0);
                    }
                    handleListInput(2, helpTextIds.length, 3, 10, 4, 12, true);
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        SoundPlayer.play(10, 0, 1);
                        refreshMenu = true;
                        setState(44);
                        return;
                    }
                    break;
                }
            case 49:
                updateTrackSelect();
                drawTrackSelect();
                if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                    SoundPlayer.play(10, 0, 1);
                    if (loadedTrack != selectedTrack) {
                        loadedTrack = selectedTrack;
                        loadTrackData(trackInfo[selectedTrack][0]);
                        loadTrackAssets(selectedTrack);
                        prepareTrack(selectedTrack, selectedVariant);
                        if (currentEntity.needsReload) {
                            currentEntity.reload();
                        }
                    }
                    setState(44);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
