import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[][] stageEntries;
    private static int[] chapterMenu;
    private static int[] optionsMenu;
    private static int[] optionsMenuFull;
    private static int[] optionsMenuShort;
    private static int[] indexTable;
    private static int[] orderTable;
    private static int[] sizeTable;
    private static int[] limitTable;
    private static int[] rangeTable;
    private static int[] stepTable;
    private static int[] flagTable;
    static final int[][] colorTable;
    private static String[] labels;
    // Entry layout: state, left and right soft key, then one action per item
    private static int[][] menuRegistry;
    private static boolean paused;
    private static StringBuffer textBuffer;
    private static boolean inputLocked;
    static String statusText;
    static int screenState;
    static int cameraY;
    private static int gotoState;
    private static int returnState;
    private static int introStep;
    static boolean needsRedraw;
    private static boolean fastMode;
    private static boolean saveFlag;
    static int frameCounter3;
    static boolean loadedFlag;
    static long startTime;
    private static String dataPath;
    private static int[] selectionCounts;
    private static boolean returnedFromHelp;
    private static boolean startFlag;
    private static boolean itemChosen;
    private static boolean[] dirtyFlags;
    private static int menuSlot;
    private static int currentSlot;
    private static String appVersion;
    private static boolean assetsReady;
    private static boolean menuReady;
    private static int chapterIndex;
    static int currentStage;
    private static int selectedStage;
    private static int currentLevel;
    private static int selectedLevel;
    private static byte difficulty2;
    private static boolean extraOption;
    static boolean musicOn;
    private static boolean vibrationOn;
    static boolean effectsOn;
    private static int[] charWidths;
    private static byte cursorX3;
    private static int savedChapter;
    private static int[] animFrames;
    private static int[] animTimes;
    static Sprite[] sprites;
    private static int[][] groupTable;
    private static int[] eventTable;
    private static short[] fxSprites;
    static int menuTimer;
    private static Sprite[] uiSprites;
    private static int frameCounter;
    private static int killCount;
    private static boolean fadeIn;
    static int messageCount;
    private static int portraitSprite;
    static short[] textOffsets;
    static boolean[] unlockFlags;
    static byte[] levelData;
    private static int[][] stageTable;
    private static int[][] storyPages;
    private static int[][] eventScripts;
    private static byte[][] branchTable;
    private static boolean debugFlag;
    static int eventIndex;
    private static int pageIndex;
    private static int pid;
    static int[] stageScores;
    static int[] stageTimes;
    static int[] completed;
    private static int[] rankScores;
    private static int[] rankTimes;
    private static int[] rankLevels;
    private static int[] rankFlags;
    private static int fr;
    private static int fc;
    private static int stageMode;
    private static int stageFlag;
    static int pos;
    static boolean mo_ref;
    private static Image backgroundImage;
    private static short[][] recordBuffer;
    private static boolean newGameStarted;
    private static boolean mo_cut;
    private SlidePanel leftPanel;
    private SlidePanel rightPanel;
    private static boolean shortcutUnlocked;
    private static boolean shortcutEnabled;
    private static int shortcutKey;
    private static boolean bonusEnabled;
    private static int bossActive;
    private static int[] mainMenu;
    private static int[] choiceStates;
    private static boolean backPending;
    private static int choiceBase;
    private static boolean musicChanged;
    private static boolean effectsChanged;
    private static int fadeStep2;
    private static int bossState;
    private static boolean exitRequest;
    private static int arrowY;
    private static int frameIdx;
    private static int hasBook;
    private static int bossNo;
    private static int gameMode;
    private static byte pendingChapters;
    private static byte clearedChapters;
    private static byte newChapters;
    private static short session;
    private static byte blend;
    private static byte[] stockCounts;
    private static boolean menuEntered;
    private static int backKey;
    private static SlidePanel dialog;
    private static int[] activeSlots;
    private static boolean[] slotLocked;
    private static int countBranch;
    public static Graphics graphics = null;
    static int frameDelta;
    static int blinkTick;
    private static int animTick;
    private static InputStream resourceStream;
    private static byte[][] dataPages;

    private void updateScene() {
        boolean scriptDone = false;
        switch (screenState) {
            case 0:
                if (introStep == 0) {
                    graphics.setColor(0x000000);
                    fillRect(0, 0, 320, 240);
                    if (Sound.getLoadedCount() < 19) {
                        Sound.releaseAll();
                    }
                    introStep++;
                    return;
                }
                if (introStep == 1) {
                    saveData();
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    if (!Sound.loadNext()) {
                        introStep++;
                        return;
                    }
                    break;
                }
                setState(-1);
                return;
            case 8:
                if (fastMode) {
                    needsRedraw = false;
                }
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillBackground(0, 0, 320, 240);
                    introStep = 1;
                    drawLoading(0, 10, false, false);
                    introStep = 2;
                    return;
                }
                if (introStep == 1) {
                    drawLoading(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    if (needsRedraw) {
                        System.gc();
                        frameCounter = 0;
                        needsRedraw = false;
                    }
                    drawLoading(frameCounter + 2, 10, false, false);
                    if (loadGameStep()) {
                        if (gotoState != 12 && gotoState != 20) {
                            Sound.play(0, 0, 1);
                        }
                        if (gotoState != 12) {
                            startFlag = true;
                        }
                        resetKeys();
                        setState(gotoState);
                        fadeIn = false;
                        return;
                    }
                }
                break;
            case 9:
                if (gotoState == 37) {
                    drawLoading(0, 2, true, false);
                } else {
                    drawLoading(introStep, 2, false, false);
                }
                if (introStep == 1) {
                    Sound.stopAll();
                    for (int i = 0; i < selectionCounts.length; i++) {
                        selectionCounts[i] = 0;
                    }
                    cleanBitLayerData();
                    appVersion = null;
                    charWidths = null;
                } else if (introStep == 2) {
                    setState(gotoState);
                }
                introStep++;
                return;
            case 10:
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillBackground(0, 0, 320, 240);
                    introStep = 1;
                    if (dataPages == null) {
                        InputStream previousStream = resourceStream;
                        resourceStream = openResource("/0");
                        int count = readInt();
                        dataPages = new byte[count][];
                        for (int i = 0; i < count; i++) {
                            int len = readInt();
                            dataPages[i] = new byte[len];
                            readBytes(dataPages[i], 0, len);
                        }
                        try {
                            resourceStream.close();
                        } catch (Exception ignored) {
                        }
                        resourceStream = previousStream;
                    }
                    Sound.init();
                    loadPack("/3");
                    createEntity(2, 1);
                    drawLoading(0, 10, false, false);
                    return;
                }
                if (introStep == 1) {
                    frameCounter = 0;
                    drawLoading(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    drawLoading(frameCounter + 2, 10, false, false);
                    if (loadTitleStep()) {
                        setState(12);
                        resetKeys();
                        return;
                    }
                }
                break;
            case 11:
                if (introStep == 0) {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillBackground(0, 0, 320, 240);
                    introStep = 1;
                    drawLoading(0, 10, false, false);
                    return;
                }
                if (introStep == 1) {
                    frameCounter = 0;
                    drawLoading(1, 10, false, false);
                    introStep++;
                    return;
                }
                if (introStep == 2) {
                    drawLoading(frameCounter + 2, 10, false, false);
                    if (loadMenuStep()) {
                        Sound.play(0, 0, 1);
                        setState(13);
                        resetKeys();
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
                if (fadeStep2 != -1) {
                    if (musicOn = fadeStep2 == 6) {
                        effectsOn = !musicOn;
                        enableSound();
                    }
                    Sound.play(12, 0, 1);
                    saveData();
                    startFlag = true;
                    setState(11);
                    return;
                }
                break;
            case 13:
                if (needsRedraw) {
                    needsRedraw = false;
                }
                if (fastMode && (effectsOn || musicOn) && Sound.getLoadedCount() == 0) {
                    Sound.loadNext();
                }
                if (introStep == 0) {
                    introStep++;
                    leftPanel.start(0, -1);
                    rightPanel.start(0, 1);
                    Sound.play(31, 0, 1);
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
                        drawText(22, 0, 160, 215, 33);
                    }
                    if (!isKeyPressed(11) && !isKeyPressed(5)) {
                        break;
                    }
                    Sound.play(12, 0, 1);
                    selectionCounts[0] = 0;
                    session = 4095;
                    blend = 31;
                    cursorX3 = 31;
                    for (int i = 0; i < stockCounts.length; i++) {
                        stockCounts[i] = 3;
                    }
                    setState(14);
                    rightPanel = null;
                    leftPanel = null;
                    sprites[1] = null;
                    sprites[2] = null;
                    return;
                }
                break;
            case 14:
                {
                    updateMenuFrame();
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
                        if (hasBook == 1) {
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
                        buildMenu(trimmed);
                    }
                    int[] targets = mainMenu;
                    if (needsRedraw) {
                        if (saveFlag) {
                            if (introStep == 0 && cameraY != 20 && cameraY != 22 && cameraY != 15) {
                                Sound.play(0, 0, 1);
                            }
                            resetMenuAnimation(0);
                        }
                        needsRedraw = false;
                        introStep = 0;
                        dirtyFlags[0] = true;
                        startMenuTransition(14);
                    }
                    if (introStep == 0) {
                        if (frameCounter3 < (1000 << 12) / 1000) {
                            setClip(0, 0, 320, 240);
                            resetMenuAnimation(0);
                            drawSoftKey(menuRegistry[currentSlot][1], !Settings.swapSoftKeys);
                            drawSoftKey(menuRegistry[currentSlot][2], Settings.swapSoftKeys);
                            if (isMenuTransitionDone(14)) {
                                introStep++;
                            }
                        }
                        dirtyFlags[0] = true;
                    }
                    if (introStep == 1) {
                        dirtyFlags[0] = true;
                        if (updateMenuCursor(0, targets.length, 1, 8, 2, 14, true)) {
                            onCursorMoved();
                        }
                        if (isConfirmPressed() && isSelectionReady(14, selectionCounts[0] - choiceBase)) {
                            if (targets[selectionCounts[0]] == 29) {
                                if (fr > 0 || fc >= 0) {
                                    setState(26);
                                    return;
                                }
                                fc = 1;
                                saveData();
                            }
                            selectMainMenuItem(selectionCounts[0]);
                        }
                    }
                    if (dirtyFlags[0] || frameIdx < 6) {
                        dirtyFlags[0] = false;
                        clipRect(0, 0, 320, 240);
                        buildMenu(targets);
                        drawMenu(14, selectionCounts[0], true);
                    }
                    finishMenuFrame();
                    return;
                }
            case 15:
                updateDialog(1, 25);
                if (fadeStep2 == 6) {
                    Sound.play(12, 0, 1);
                    selectionCounts[1] = 1;
                    selectMainMenuItem(selectionCounts[1]);
                    return;
                }
                if (fadeStep2 == 7) {
                    Sound.play(10, 0, 1);
                    goBack();
                    return;
                }
                break;
            case 16:
                {
                    dirtyFlags[1] = true;
                    if (introStep == 0) {
                        startMenuTransition(10);
                        introStep++;
                    }
                    if (introStep == 1) {
                        if (isMenuTransitionDone(10)) {
                            introStep++;
                            menuEntered = true;
                            initMenuSelection(1);
                        }
                    } else if (introStep == 2) {
                        int[] items = chapterMenu;
                        difficulty2 = (byte) items.length;
                        if (!itemChosen) {
                            if (updateMenuCursor(1, difficulty2, 1, 8, 2, 14, true)) {
                                onCursorMoved();
                            }
                            if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                                Sound.play(10, 0, 1);
                                backPending = true;
                            }
                            if (backPending && isSelectionReady(10, selectionCounts[1] - choiceBase << 1)) {
                                goBack();
                                backPending = false;
                            }
                        } else if (isConfirmPressed() && isSelectionReady(10, selectionCounts[1] - choiceBase)) {
                            // Chapter items use text ids starting at 171
                            for (int i = 0; i < difficulty2; i++) {
                                if (items[selectionCounts[1]] == i + 171) {
                                    setState(17);
                                    chapterIndex = i;
                                    stageMode = 0;
                                    stageFlag = 0;
                                    eventIndex = 0;
                                    assetsReady = false;
                                    gameMode = 1;
                                    newChapters &= ~(1 << chapterIndex);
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
                        buildMenu(items);
                        drawMenu(10, selectionCounts[1], true);
                    }
                    finishMenuFrame();
                    return;
                }
            case 17:
                currentStage = selectedStage;
                currentLevel = selectedLevel;
                pos = 0;
                savedChapter = chapterIndex;
                Sound.play(12, 0, 1);
                setStateVia(9, 37);
                return;
            case 18:
                {
                    if (introStep == 0) {
                        startMenuTransition(4);
                        introStep++;
                    } else if (introStep == 1) {
                        dirtyFlags[menuSlot] = true;
                        if (isMenuTransitionDone(4)) {
                            introStep++;
                        }
                        initMenuSelection(menuSlot);
                    } else if (introStep == 2) {
                        dirtyFlags[menuSlot] = true;
                        if (!itemChosen) {
                            if (updateMenuCursor(menuSlot, difficulty2, 1, 8, 2, 14, true)) {
                                onCursorMoved();
                            }
                            if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                                Sound.play(10, 0, 1);
                                backPending = true;
                            }
                            if (backPending && isSelectionReady(4, selectionCounts[menuSlot] - choiceBase)) {
                                goBack();
                                backPending = false;
                            }
                        } else if (isConfirmPressed() && isSelectionReady(4, selectionCounts[menuSlot] - choiceBase)) {
                            int selected = selectionCounts[menuSlot];
                            setState(17);
                            chapterIndex = stageEntries[selected][1];
                            fr = selected;
                            gameMode = selected >= 1 ? 1 : 0;
                            stageMode = (byte) stageEntries[selected][2];
                            fc = 1;
                            stageFlag = 1;
                            assetsReady = true;
                        }
                    }
                    int[] items = new int[stageEntries.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = stageEntries[i][0];
                    }
                    difficulty2 = (byte) items.length;
                    if (dirtyFlags[menuSlot]) {
                        dirtyFlags[menuSlot] = false;
                        setClip(0, 0, 320, 240);
                        buildMenu(items);
                        drawMenu(4, selectionCounts[menuSlot], true);
                        uiSprites[1].setPalette(1);
                        drawString("" + (selectionCounts[menuSlot] + 1) + "/" + items.length, 1, 160, 220, 33);
                    }
                    finishMenuFrame();
                    return;
                }
            case 20:
                if (introStep == 0) {
                    startMenuTransition(12);
                    introStep = 1;
                    if (fr <= 0 && fc < 0) {
                        optionsMenu = optionsMenuShort;
                    } else {
                        optionsMenu = optionsMenuFull;
                    }
                    difficulty2 = (byte) optionsMenu.length;
                    prepareMenuItems(optionsMenu, difficulty2);
                } else if (introStep == 1) {
                    dirtyFlags[1] = true;
                    if (isMenuTransitionDone(12)) {
                        introStep = 2;
                    }
                } else if (introStep == 2) {
                    difficulty2 = (byte) optionsMenu.length;
                    if (cameraY == 14) {
                        initMenuSelection(1);
                    } else {
                        int kept = selectionCounts[1];
                        initMenuSelection(1);
                        selectionCounts[1] = kept;
                    }
                    int item = selectionCounts[1];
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
                                Sound.releaseAll();
                            }
                            changed = true;
                        }
                    } else if (optionsMenu[item] == 66
                            && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
                        vibrationOn = !vibrationOn;
                        changed = true;
                    }
                    dirtyFlags[1] = changed;
                    if (!itemChosen) {
                        if (updateMenuCursor(1, difficulty2, 1, 8, 2, 14, true)) {
                            if (optionsMenu[selectionCounts[1]] != 70 && optionsMenu[selectionCounts[1]] != 34
                                    && optionsMenu[selectionCounts[1]] != 36) {
                                saveData();
                            } else {
                                onCursorMoved();
                            }
                        }
                        if (!backPending && isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                            Sound.play(10, 0, 1);
                            backPending = true;
                        }
                        if (backPending) {
                            if (isSelectionReady(12, selectionCounts[1] - choiceBase << 1)) {
                                goBack();
                                backPending = false;
                            }
                            dirtyFlags[1] = true;
                        }
                    } else if (itemChosen && isConfirmPressed() && isSelectionReady(12, selectionCounts[1] - choiceBase << 1)) {
                        if (optionsMenu[selectionCounts[1]] == 70) {
                            setState(26);
                        } else if (optionsMenu[selectionCounts[1]] == 34) {
                            setState(21);
                            selectionCounts[2] = 0;
                        } else if (optionsMenu[selectionCounts[1]] == 36) {
                            setState(22);
                        }
                    }
                }
                if (dirtyFlags[1] || frameIdx < 6) {
                    dirtyFlags[1] = false;
                    prepareMenuItems(optionsMenu, difficulty2);
                    for (int i = 0; i < difficulty2; i++) {
                        int state = -1;
                        if (optionsMenu[i] == 68) {
                            state = musicOn ? 74 : 75;
                        } else if (optionsMenu[i] == 66) {
                            state = vibrationOn ? 76 : 77;
                        }
                        choiceStates[i] = state;
                    }
                    setClip(0, 0, 320, 240);
                    drawMenu(12, selectionCounts[1], true);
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
                    setOverlayColor(0xC0000000);
                    fillOverlay(graphics, 0, 0, 320, 240);
                    uiSprites[0].setPalette(2);
                    drawTitle(34);
                    drawSoftKey(2, !Settings.swapSoftKeys);
                    uiSprites[1].setPalette(0);
                    drawWrappedText(graphics, getText(91 + selectionCounts[2]), 1, 160, 120, 220, 240, 3);
                    drawString("" + (selectionCounts[2] + 1) + "/" + 7, 1, 160, 210, 17);
                    dirtyFlags[2] = false;
                    drawArrow(30, arrowY, 1);
                    drawArrow(290, arrowY, 0);
                    updateMenuCursor(2, 7, 3, 10, 4, 12, true);
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        Sound.play(10, 0, 1);
                        returnedFromHelp = true;
                        setState(14);
                        return;
                    }
                    break;
                }
            case 22:
                if (fastMode) {
                    needsRedraw = true;
                }
                updateAboutScreen();
                return;
            case 23:
                setClip(0, 0, 320, 240);
                drawBackground(false, false);
                setOverlayColor(0xC0000000);
                fillOverlay(graphics, 0, 0, 320, 240);
                drawSoftKey(1, Settings.swapSoftKeys);
                uiSprites[2].setPalette(2);
                drawWrappedText(graphics, getText(151), 2, 160, 80, 290, 240, 3);
                if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(backKey)) {
                    break;
                }
                setState(4);
                return;
            case 26:
                if (cameraY == 44) {
                    updateDialog(1, 50);
                } else {
                    int kept = selectionCounts[1];
                    updateDialog(1, 50);
                    selectionCounts[1] = kept;
                }
                if (fadeStep2 != -1) {
                    if (fadeStep2 == 6) {
                        techInit();
                        saveData();
                        selectionCounts[1] = 0;
                        if (cameraY == 14) {
                            fc = 1;
                            killCount = 0;
                            newGameStarted = true;
                            setState(33);
                            Sound.play(12, 0, 1);
                            return;
                        }
                    }
                    setState(cameraY);
                    Sound.play(10, 0, 1);
                    return;
                }
                break;
            case 27:
                {
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    fillBackground(0, 0, 320, 240);
                    drawLoading(frameCounter, 5, false, false);
                    switch (frameCounter) {
                        case 0:
                            clearStage();
                            break;
                        case 1:
                            loadPack("/7");
                            break;
                        case 3:
                            finishLoading();
                            break;
                        case 4:
                            try {
                                loadData(dataPath, 1);
                            } catch (Exception ignored) {
                            }
                            break;
                        case 5:
                            setState(28);
                            frameCounter = -1;
                            break;
                        default:
                            break;
                    }
                    frameCounter++;
                    return;
                }
            case 28:
                drawBackground(false, false);
                setOverlayColor(0xC0000000);
                fillOverlay(graphics, 0, 60, 320, 129);
                uiSprites[0].setPalette(1);
                drawWrappedText(graphics, getText(187), 0, 160, 65, 280, 240, 17);
                if ((animTick & 7) < 4) {
                    uiSprites[0].setPalette(0);
                    drawText(22, 0, 160, 210, 33);
                }
                if (!isKeyPressed(11) && !isKeyPressed(5)) {
                    break;
                }
                setState(22);
                return;
            case 29:
                if (exitRequest) {
                    exitGame();
                    return;
                }
                if (introStep == 0) {
                    if (!mo_cut) {
                        Sound.stopAll();
                    }
                    if (!(mo_cut |= completed[pos] == 1)) {
                        Sound.play(2, 0, 1);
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
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19) && bossActive > 9 || bossState == 6) {
                    if (countBranch > 0) {
                        setState(95);
                        return;
                    }
                    if (branchTable[pid].length == 0) {
                        finishStory();
                        mo_ref = true;
                        return;
                    }
                    setState(90);
                    return;
                }
                break;
            case 65:
                if (storyPages[pid].length == 0) {
                    setState(66);
                    pageIndex = 0;
                    return;
                }
                drawStageScene();
                drawStoryPage(storyPages[pid][0] + pageIndex);
                drawSoftKey(5, !Settings.swapSoftKeys);
                if ((blinkTick & 0x1FF) <= 0xFF) {
                    uiSprites[0].setPalette(0);
                    drawText(66, 0, 160, 230, 17);
                }
                if (!isKeyPressed(5) && !isKeyPressed(11)) {
                    // Skip the remaining pages
                    if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18)) {
                        pageIndex = storyPages[pid].length;
                        resetKeys();
                    }
                } else {
                    Sound.play(12, 0, 1);
                    pageIndex++;
                    resetKeys();
                }
                if (pageIndex >= storyPages[pid].length) {
                    setState(66);
                    pageIndex = 0;
                    return;
                }
                break;
            case 66:
                if (isKeyPressed(shortcutKey) && shortcutUnlocked && shortcutEnabled) {
                    returnState = screenState;
                    setState(44);
                    resetKeys();
                    Sound.stopAll();
                    Sound.play(33, 0, 1);
                    return;
                }
                if (introStep == 0) {
                    if (eventScripts[eventIndex].length > 0) {
                        if (sprites[3] == null) {
                            loadUnitSprites();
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
                    setState(29);
                    pageIndex = 0;
                    return;
                }
                break;
            case 90:
                if (introStep == 0) {
                    loadPack("/7");
                    loadSprite(30, true);
                    finishLoading();
                    if (!hasStageEnding(pid)) {
                        setState(92);
                        return;
                    }
                    saveData();
                    Sound.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(0, 426, 427);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    setState(91);
                    return;
                }
                break;
            case 91:
                if (introStep == 0) {
                    Sound.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(1, 428, 429);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    setState(92);
                    return;
                }
                break;
            case 92:
                if (exitRequest) {
                    exitGame();
                    return;
                }
                if (introStep == 0) {
                    introStep++;
                    if (!hasBonusEnding(pid)) {
                        finishStory();
                        return;
                    }
                    saveData();
                    Sound.play(28, 0, 1);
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
                                clearedChapters |= 1 << chapterIndex;
                                saveData();
                            }
                            Sound.play(28, 0, 1);
                        }
                    } else if (isKeyPressed(11) || isKeyPressed(5)) {
                        Sound.play(12, 0, 1);
                        leave = true;
                    }
                    if (leave) {
                        setState(gotoState);
                        return;
                    }
                    if (sprites[39] != null) {
                        sprites[39].draw(graphics, 0, 160, 160, 0);
                    } else {
                        graphics.setColor(0x000000);
                        fillRect(0, 0, 320, 240);
                    }
                    drawTitle(441);
                    clipRect(0, 46, 320, 240);
                    int portraitY = 191 - (sprites[portraitSprite].getTop(1) + sprites[portraitSprite].getHeight(1));
                    sprites[portraitSprite].draw(graphics, 0, 0, portraitY, 0);
                    sprites[portraitSprite].draw(graphics, 1, 0, portraitY, 0);
                    setOverlayColor(0x80CCCCCC);
                    fillOverlay(graphics, 0, 73, 320, 102);
                    uiSprites[1].setPalette(0);
                    drawWrappedText(graphics, getText(436 + chapterIndex), 1, 160, 124, 320, 240, 3);
                    if ((blinkTick & 0x1FF) <= 0xFF) {
                        uiSprites[1].setPalette(1);
                        drawText(66, 1, 160, 230, 33);
                    }
                    return;
                }
            case 95:
                if (exitRequest) {
                    exitGame();
                    return;
                }
                if (introStep == 0) {
                    loadPack("/7");
                    if (sprites[30] == null) {
                        loadSprite(30, true);
                    }
                    slotLocked = new boolean[activeSlots.length];
                    for (int i = 0; i < countBranch; i++) {
                        if (sprites[colorTable[activeSlots[i]][1]] == null) {
                            loadSprite(colorTable[activeSlots[i]][1], false);
                            sprites[colorTable[activeSlots[i]][1]].setAnimation(12);
                            slotLocked[i] = true;
                        }
                    }
                    finishLoading();
                    countBranch = 0;
                    Sound.play(28, 0, 1);
                }
                introStep++;
                drawStageScene();
                drawEndingPage(3, 442, 443);
                if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
                    if (countBranch < activeSlots.length - 1) {
                        countBranch++;
                        Sound.play(28, 0, 1);
                        return;
                    }
                    if (assetsReady && fr == 1 && fc == 2 || branchTable[pid].length != 0) {
                        setState(90);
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
}
