import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	// Per route row: [0] map index, [1] counter value the row applies to
	private static int[][] cursorData;
	private static int[] valueTable;
	private static int[] indexTable;
	// Per level: [2] is the route row the level belongs to
	static final int[][] colorTable;
	private static String[] textLines;
	static String statusText;
	static boolean creditsInit;
	private static boolean showVersion;
	static int frameCounter;
	private static String versionText;
	private static int creditsScrollY;
	private static boolean levelComplete;
	private static boolean bossActive;
	private static int chosenIndex;
	private static boolean fullRedraw;
	private static int[] slotValues;
	private static short[] tileIds;
	private static BitmapFont[] fonts;
	private static boolean pendingReset;
	static int menuIndex;
	private static byte[] levelFlags;
	static short[] spriteIds;
	private static int[][] levelGrid;
	static byte[] actionFlags;
	private static int[] costTable;
	private static byte[][] cellLinks;
	private static boolean routeAdvanced;
	private static boolean gameCompleted;
	static int actionIndex;
	private static int growCol;
	static int[] statValues;
	private static int[] animStates;
	private static byte[] cellSteps;
	private static int maxRouteIndex;
	private static int activeRow;
	private static int activeCol;
	private static int counterM;
	private static int lastSelectedUnit;
	static int stageIndex;
	private static int[][] cellValues;
	private static boolean showEndCredits;
	private static short[][] animFrames;
	private static int score;
	private static boolean bossDefeated;
	private static int[] scoreParts;
	private static int[] scoreAnimParts;
	private static boolean scoreAnimDone;
	private static int scoreAnimIndex;
	private static int scoreAnimTimer;
	private static int hasBook;
	private static int[] baseScore;
	private static int[] routeLevels;
	private static int routeLevelCount;
	public static Graphics graphics = null;

	// Scrolls the credits text and leaves to the next state on the soft key
	private static void updateCredits() {
		if (creditsInit) {
			setClip(0, 0, 320, 240);
			prepareScreen(false, false);
			setFillColor(-805306368);
			fillOverlay(graphics, 0, 0, 320, 240);
			drawTitle(36);
			creditsInit = false;
			if (showVersion) {
				creditsScrollY = 239;
				String appProperty;
				if ((appProperty = ((MIDlet) GloftDRV5.instance).getAppProperty("MIDlet-Version")) == null
						|| appProperty.length() == 0) {
					appProperty = "0.0.0";
				}
				versionText = appProperty;
			}
		}
		setClip(0, 50, 320, 150);
		prepareScreen(false, false);
		setFillColor(-805306368);
		fillOverlay(graphics, 0, 0, 320, 240);
		int y = creditsScrollY;
		int nothingDrawn = 1;
		for (int textId = 101; textId <= 150; textId++) {
			String line;
			if ((line = getText(textId)) != null) {
				short lineCount = 0;
				try {
					lineCount = fonts[1].wrapText(line, 310, 240)[0];
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				int height = (fonts[1].getLineHeight() + fonts[1].getLineGap()) * lineCount;
				if (y + height > 50 && y < 240) {
					nothingDrawn = 0;
					if (textId == 102) {
						line = new StringBuffer().append(line).append(versionText).toString();
					}
					drawTextBox(graphics, line, 1, 160, y, 310, height, 17);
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
		if (!isKeyHeld(14) && !isKeyHeld(2)) {
			creditsScrollY -= 2;
		} else {
			creditsScrollY -= 6;
		}
		int softKey;
		boolean flipped;
		if (showEndCredits && gameCompleted) {
			softKey = 4;
			flipped = Settings.swapSoftKeys;
		} else {
			softKey = 2;
			flipped = !Settings.swapSoftKeys;
		}
		drawSoftKey(softKey, flipped);
		if (showEndCredits && gameCompleted && (nothingDrawn != 0 || isKeyPressed(Settings.swapSoftKeys ? 18 : 19))) {
			if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19)) {
				Sound.play(12, 0, 1);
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
				Sound.play(10, 0, 1);
			}
			versionText = null;
			changeState(14);
		}
	}

	static void advanceLevel(boolean arg0) {
		if (arg0 && stageIndex != cellLinks[actionIndex][cellLinks[actionIndex].length - 1]) {
			advanceStatTimers();
			resetSparkBuffer();
			return;
		}
		if (!bossDefeated && (!levelComplete || activeRow != 0 || activeCol != 2)) {
			advanceStatTimers();
			resetSparkBuffer();
			scoreParts[0] = baseScore[0];
			scoreParts[1] = computeStat(0);
			scoreParts[2] = computeStat(1);
			scoreParts[2] += computeStat(2);
			scoreParts[2] += computeStat(3);
			scoreParts[3] = computeStat(4);
			scoreParts[4] = computeStat(10);
			scoreParts[5] = computeStat(7);
			scoreParts[6] = costTable[actionIndex];
			scoreParts[7] = computeStat(8);
			scoreParts[8] = computeStat(9);
			scoreParts[9] = 0;
			// Entry 9 holds the total of entries 1..8
			for (int i = 0; i < 10; i++) {
				if (i != 9 && i != 0) {
					scoreParts[9] += scoreParts[i];
				}
			}
			if ((score += scoreParts[9]) < 0) {
				score = 0;
			} else if (score > 99999999) {
				score = 99999999;
			}
			for (int i = 0; i < 10; i++) {
				scoreAnimParts[i] = 0;
			}
			scoreAnimIndex = -1;
			scoreAnimTimer = -5;
			scoreAnimDone = false;
		}
		growCol = actionIndex;
		if (levelComplete && counterM == cursorData[activeRow][1] && actionFlags[actionIndex] == 1) {
			if (activeCol <= 0) {
				activeCol = 1;
			}
			if (cursorData[activeRow][0] == chosenIndex && cellSteps[activeCol] == actionIndex) {
				if (activeRow >= cursorData.length - 1 && (activeRow != cursorData.length - 1 || activeCol >= maxRouteIndex)) {
					if (activeRow == cursorData.length - 1 && activeCol == maxRouteIndex) {
						gameCompleted = true;
						showEndCredits = true;
						routeAdvanced = true;
					}
				} else {
					if (activeCol < maxRouteIndex) {
						activeCol++;
					} else if (activeRow < cursorData.length - 1) {
						activeRow++;
						if (bossActive) {
							bossActive = false;
						}
						int row = activeRow;
						routeLevelCount = 0;
						// Collect the levels that belong to the new route row
						int[] found = new int[colorTable.length];
						for (int i = 0; i < colorTable.length; i++) {
							if (colorTable[i][2] == row) {
								found[routeLevelCount++] = i;
							}
						}
						if (routeLevelCount > 0) {
							routeLevels = new int[routeLevelCount];
							System.arraycopy(found, 0, routeLevels, 0, routeLevelCount);
						}
						counterM = cursorData[activeRow][1];
						activeCol = 1;
						if (chosenIndex == cursorData[activeRow][0]) {
							loadLevel(chosenIndex, counterM);
						}
					}
					lastSelectedUnit = activeCol;
					actionIndex = cellSteps[activeCol];
					if (hasBook != 1) {
						containsTrap(growCol);
					}
					findCategory(growCol);
					resetReader();
					routeAdvanced = true;
				}
			}
		}
		int mapIndex = chosenIndex;
		int levelIndex = actionIndex;
		cellValues[mapIndex][levelIndex] = 1;
		saveGame();
	}
}
