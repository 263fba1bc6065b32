import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] orderTable;
	private static int[] offsetTable;
	private static int[] widthTable;
	private static int[] heightTable;
	private static int[] posTable;
	private static int[] frameTable;
	static final int[][] colorTable;
	private static int[][] imageTable;
	private static StringBuffer stringBuffer;
	private static boolean pauseRequested;
	static String versionText;
	static int screenState;
	private static int nextState;
	private static boolean menuVisible;
	private static boolean hintVisible;
	static int difficulty;
	private static boolean gameOver;
	private static boolean levelCleared;
	static boolean keyRepeat;
	static boolean touchEnabled;
	static long startTime;
	static boolean resumed;
	private static String dataPath;
	private static boolean demoMode;
	private static boolean blinking;
	static int score;
	private static int savedLevel;
	/** 已解锁关卡的位标记 */
	private static short lastSound;
	private static int savedSkin;
	static boolean loaded;
	private static boolean saving;
	private static int[] bgLayers;
	private static byte language;
	static int level;
	private static int[] spawnX;
	private static int[] spawnY;
	static SpriteSheet[] sprites;
	private static short[] soundIds;
	static int frameCounter;
	private static SpriteSheet[] uiSprites;
	private static int animPhase;
	private static boolean soundOn;
	static int volume;
	static boolean stateLocked;
	static boolean inputLocked;
	static boolean[] partVisible;
	static boolean flashing;
	private static byte gameMode;
	static byte[] saveData;
	static int[] bestOffsets;
	private static int[] achievements;
	private static int[][] cellGrid;
	private static short[][] levelTimes;
	static Actor player;
	static boolean playerDirty;
	static Actor[] actors;
	private static int bonusGold;
	static boolean scriptRunning;
	static boolean scriptFinished;
	private static String ownerName;
	private static String[] hintStrings;
	private static String[] hintLines;
	private static int[][] levelData;
	private static Actor[] fontSlots;
	private static Actor[] levelProgressBackup;
	private static int[] menuItems;
	private static int fontSlotIndex;
	private static int returnLevel;
	private static int idleTimer;
	private static boolean exitRequested;
	private static int slideOffset;
	private static boolean stepDone;
	private static int loadIndex;
	private static int[][] scriptSteps;
	private static int scriptIndex;
	private static int categoryCode;
	static int[][][] levelParts;
	static byte[] actionFlags;
	private static int popupState;
	private static int popupKind;
	private static int scriptResult;
	private static int scriptTimer;
	public static Graphics graphics = null;
	private static int animTick;
	static byte[] blockedCells;

	private static void drawTitle(int text)
	{
		String title = getString2(text);
		setClipRect(graphics, 0, 0, 320, 240);
		if (sprites[37] != null)
		{
			sprites[37].draw(graphics, 4, -7, 5, 0);
		}
		uiSprites[2].setAnimation(2);
		drawFontString(title, 2, 70, 16, 20);
	}

	private static void drawLoading(int current, int total)
	{
		drawLoadingScreen(current, total, false, false);
	}

	private static void drawLoadingScreen(int current, int total, boolean draw11,
		boolean valid)
	{
		if (valid)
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
		if (draw11)
		{
			if (hintLines == null)
			{
				hintLines = new String[2];
				int i = 0;
				int last = -1;
				while (true)
				{
					int hintIndex = randomRange(0, 9);//随机产生
					if (last != hintIndex)
					{
						last = hintIndex;
						hintLines[i++] = hintStrings[hintIndex];
						new StringBuffer().append("==> get current loading hints (").append(hintIndex).append(")");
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
		sprites[40].draw(graphics, 0, 216, 215, 0);//画长条背景
		if (current > 0)
		{
			fillRect(216, 0, sprites[40].getFrameWidth(1) * current / total, 240);
			sprites[40].draw(graphics, 1, 216, 215, 0);
			fillRect(0, 0, 320, 240);
		}
		if (draw11)
		{
			uiSprites[1].setAnimation(0);
			drawWrappedFontText(graphics, hintLines[0], 1, 8, 10, 304, 240, 20);
			uiSprites[1].setAnimation(0);
			drawWrappedFontText(graphics, hintLines[1], 1, 8, 165, 304, 240, 20);//载入游戏提示
		}
		if (valid && (animTick & 7) < 4)
		{
			uiSprites[0].setAnimation(0);
			drawLocalizedText(66, 0, 160, 150, 33);
			return;
		}
		if (!valid)
		{
			final int percentage = current * 100 / total;
			// 进度显示不超过100
			final int percentReal = Math.min(percentage, 100);
			uiSprites[1].setAnimation(0);
			if (dataPath.equals("/TH"))
			{
				drawFontString(ownerName + "¿ " + formatPercent(percentReal),
						1, 223, 230, 3);//载入百分比
				return;
			}
			drawFontString(ownerName + " " + formatPercent(percentReal),
				1, 223, 230, 3);//载入百分比
		}
	}

	private static boolean isUnlocked(int level)
	{
		// 每个关卡在位标记中占一位
		if ((lastSound >> level & 1) == 1)
		{
			return true;
		}
		return false;
	}

	private static void drawLevelEntry(int levelIndex, int x, int y)
	{
		int frameIdx = colorTable[levelIndex][1];
		if (isUnlocked(levelIndex))
		{
			/** Offset = cur slot * 2 + 1 */
			int indexOffset = (fontSlots[levelIndex].skinIndex << 1) + 1;
			try
			{
				sprites[frameIdx].setAnimation(levelData[levelIndex][indexOffset]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (isUnlocked2(levelIndex))
		{
			sprites[frameIdx].setAnimation(sprites[frameIdx].getAnimationCount() - 1);
		}
		else
		{
			if (frameIdx == 15)
			sprites[frameIdx].setAnimation(sprites[frameIdx].getAnimationCount() - 4 + (levelIndex - 8));
			else
			sprites[frameIdx].setAnimation(sprites[frameIdx].getAnimationCount() - 2);
		}
		sprites[frameIdx].draw(graphics, 12, x, 230, 0);
		if (isUnlocked2(levelIndex) && !isUnlocked(levelIndex))
		{
			sprites[38].draw(graphics, 2, x, 180, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawLevelSelect(int title)
	{
		graphics.setColor(0);
		fillRectOnScreen(0, 0, 320, 240);
		//绘制背景
		sprites[33].draw(graphics, 0, 140, 160, 0);

		if (sprites[39] != null)
		sprites[39].draw(graphics, 2, 140, 160, 0);

		//绘画标题
		drawTitle(title);

		int spriteIndex = colorTable[fontSlotIndex][1];
		if (sprites[spriteIndex] == null)
		{
			try {loadSpriteSlot(spriteIndex, false);} catch (Exception e) {}
		}

		drawLevelEntry(fontSlotIndex, 175 + slideOffset, 230);

		if (slideOffset > 0)
		{
			int index = (fontSlotIndex + colorTable.length - 1) % colorTable.length;
			//绘制上一个游戏场景
			drawLevelEntry(index, 175 + slideOffset - 320, 230);
			slideOffset -= 60;
			if (slideOffset < 0)
			{
				slideOffset = 0;
			}
		}
		else if (slideOffset < 0)
		{
			int index = (fontSlotIndex + 1) % colorTable.length;
			//绘制下一个游戏场景
			drawLevelEntry(index, 175 + slideOffset + 320, 230);
			slideOffset += 60;
			if (slideOffset > 0)
			{
				slideOffset = 0;
			}
		}

		//清空其它场景
		int spriteIdx = colorTable[fontSlotIndex][1];
		int spriteIdx_btm = colorTable[(fontSlotIndex + colorTable.length - 1) % colorTable.length][1];
		int spriteIdx_top = colorTable[(fontSlotIndex + 1) % colorTable.length][1];
			for (int i = 0; i < colorTable.length; i++)
			{
				spriteIndex = colorTable[i][1];
				if (spriteIndex == spriteIdx || spriteIndex == spriteIdx_btm || spriteIndex == spriteIdx_top)
				{
					if (sprites[spriteIndex] == null)
					{
						try {loadSpriteSlot(spriteIndex, false);} catch (Exception e) {}
					}
				}
				else
				{
					sprites[spriteIndex] = null;
				}
			}
	}

	private static void drawLevelNumber()
	{
		uiSprites[0].setAnimation(0);
		drawFontString(formatMoney(bonusGold), 0, 15, 165, 6);
		if (dataPath.equals("/TH"))
		{
			drawFontString(getString2(180) + "¿ " + (actionFlags[fontSlotIndex] + 1),
					0, 15, 185, 6);
			return;
		}
		drawFontString(getString2(180) + " " + (actionFlags[fontSlotIndex] + 1),
			0, 15, 185, 6);
	}

	private static void updateMenuInput()
	{
		if (!blinking)
		{
			if (isKeyPressed(5) || isKeyPressed(11) ||
				isKeyPressed(Settings.swapSoftKeys ? 18 : 19))
			{
				SoundPlayer.play(12, 0, 0x01);
				startPause();
				return;
			}
			if (isKeyPressed(Settings.swapSoftKeys ? 19 : 18))
			{
				SoundPlayer.play(10, 0, 0x01);
				animPhase = 0;
			}
			else if (blockedCells[1] < 0 || blockedCells[8] < 0)
			{
				idleTimer--;
				exitRequested = true;

				if (idleTimer < 0)
				{
					idleTimer = menuItems.length - 1;
				}
				if (menuItems.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}
			else
			{
				if (blockedCells[2] >= 0 && blockedCells[14] >= 0)
				{
					return;
				}
				idleTimer++;
				exitRequested = true;

				if (idleTimer >= menuItems.length)
				{
					idleTimer = 0;
				}
				if (menuItems.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}
		}
		else
		{
			if (!isPauseDone())
			{
				return;
			}
			switch (menuItems[idleTimer])
			{
			case 27:
				break;
			case 29:
				returnLevel = fontSlotIndex;
				changeState(76);
				slideOffset = 0;
				return;
			case 40:
				returnLevel = fontSlotIndex;
				changeState(77);
				return;
			default:
				return;
			}
		}

		changeState(74);
	}

	private static void updateLevelSelect()
	{
		drawLevelSelect(29);

		uiSprites[0].setAnimation(3);
		drawLocalizedText(colorTable[fontSlotIndex][4], 0, 158, 51, 3);
		int x = 320 - 15 * (colorTable.length - 1);
		x >>= 1;
		sprites[31].draw(graphics, 0, 160, 76, 0);
		for (int i = 0; i < colorTable.length; i++)
		{
			if (i == fontSlotIndex)
			{
				sprites[31].draw(graphics, 5, x, 75, 0);
			}

			graphics.setColor(0xF8D000);
			if (isUnlocked2(i) && !isUnlocked(i))
			{
				sprites[31].draw(graphics, 7, x, 76, 0);
			}
			else
			{
				sprites[31].draw(graphics, 6, x, 76, 0);
				sprites[32].setAnimation((levelData[i][0]));
				sprites[32].draw(graphics, 0, x - 1, 76, 0);
			}
			x += 15;
		}
		int right = sprites[31].getFrameCount(1);
		int arrWidth = (animTick % (right << 1));
		arrWidth = (arrWidth >> 1);
	    sprites[31].drawFrame(graphics, 1, arrWidth, 50, 51, 0);
	    sprites[31].drawFrame(graphics, 0, arrWidth, 270, 51, 0);
	    uiSprites[1].setAnimation(0);
		if (!isUnlocked(fontSlotIndex))
		{
			if (popupState < 0)
			{
				uiSprites[0].setAnimation(0);
				drawFontString(formatMoney(colorTable[fontSlotIndex][3]), 0, 160, 93,
					17);
			}
			drawLevelNumber();
		}
		else
		{
			sprites[31].draw(graphics, 1, 344, 46, 0);
		    if (levelData[fontSlotIndex].length > 2)
		    {
				sprites[31].drawFrame(graphics, 2, arrWidth, 20, 56, 0);
				sprites[31].drawFrame(graphics, 3, arrWidth, 20, 203, 0);
		    }
			// 每个皮肤在levelData中占两项，各行间距18
			int y = 66;
			for (int i = 0; i < levelData[fontSlotIndex].length;)
			{
				int frameIdx = 1;
				if (fontSlots[fontSlotIndex].skinIndex == (i >> 1))
				{
					frameIdx = 2;
				}
				sprites[32].setAnimation(levelData[fontSlotIndex][i++]);
				sprites[32].draw(graphics, frameIdx, 20, y, 0);
				graphics.setColor(0xAAAAAA);
				drawRectOnScreen(6, y - 5 - 4, 29, 16);
				i++;
				y += 18;
			}
		}
		drawStatBars(null);//用于画状态条

		if (popupState > -1)
		{
			setFillColor(0xFFFBBD15);
			fillPatternRect(graphics, 0, 80, 320, 80);
			graphics.setColor(0xDBCB8B);
			drawRectOnScreen(0, 80, 319, 80);
			drawRectOnScreen(1, 81, 317, 78);
			uiSprites[0].setAnimation(1);
			drawWrappedFontText(graphics, getString2(popupState), 0, 160, 120, 280, 240, 3);
			if (popupKind == 1)
			{
				drawMessage(6, Settings.swapSoftKeys);
				drawMessage(7, !Settings.swapSoftKeys);
			}
			else
			{
				drawMessage(1, Settings.swapSoftKeys);
			}
		}
		else
		{
			if (isUnlocked(fontSlotIndex))
			{
				drawMessage(0, Settings.swapSoftKeys);
			}
			else
			{
				drawDialog(getString2(32), Settings.swapSoftKeys);
			}
			drawMessage(2, !Settings.swapSoftKeys);
		}

		if (popupState < 0)
		{
			if (isKeyPressed(Settings.swapSoftKeys ? 18 : 19))//左菜单
			{
				if (isUnlocked(fontSlotIndex))
				{
					levelProgressBackup[fontSlotIndex].skinIndex = fontSlots[fontSlotIndex].skinIndex;
					changeState(75);
					return;
				}
				boolean canAfford = bonusGold >= colorTable[fontSlotIndex][3];
				if (isUnlocked2(fontSlotIndex))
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
				fontSlotIndex = returnLevel;
				fontSlots[fontSlotIndex].skinIndex = levelProgressBackup[fontSlotIndex].skinIndex;
				SoundPlayer.play(10, 0, 0x01);
				changeState(75);
				return;
			}

			if (blockedCells[3] < 0 || blockedCells[10] < 0)
			{
				fontSlots[fontSlotIndex].skinIndex = levelProgressBackup[fontSlotIndex].skinIndex;
				fontSlotIndex--;
				if (fontSlotIndex < 0)
				{
					fontSlotIndex = colorTable.length - 1;
				}
	            slideOffset = -320;
				if (colorTable.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}

			if (blockedCells[4] < 0 || blockedCells[12] < 0)
			{
				fontSlots[fontSlotIndex].skinIndex = levelProgressBackup[fontSlotIndex].skinIndex;
				fontSlotIndex++;
				if (fontSlotIndex >= colorTable.length)
				{
					fontSlotIndex = 0;
				}
	            slideOffset = 320;
				if (colorTable.length > 1)
				{
					SoundPlayer.play(11, 0, 0x01);
				}
				return;
			}

			if (blockedCells[1] < 0 || blockedCells[8] < 0)
			{
				if (isUnlocked(fontSlotIndex))
				{
					if (levelData[fontSlotIndex].length >> 1 > 1)
					{
						SoundPlayer.play(11, 0, 0x01);
					}
					fontSlots[fontSlotIndex].skinIndex--;
					if (fontSlots[fontSlotIndex].skinIndex < 0)
						{
							fontSlots[fontSlotIndex].skinIndex = (levelData[fontSlotIndex].length >> 1) - 1;
						}
				}
				return;
			}

			if (blockedCells[2] >= 0 && blockedCells[14] >= 0)
			{
				return;
			}

			if (levelData[fontSlotIndex].length >> 1 > 1)
			{
				SoundPlayer.play(11, 0, 0x01);
			}

			if (isUnlocked(fontSlotIndex))
			{
				fontSlots[fontSlotIndex].skinIndex++;
				if (fontSlots[fontSlotIndex].skinIndex >= (levelData[fontSlotIndex].length >> 1))
				{
					fontSlots[fontSlotIndex].skinIndex = 0;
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
					lastSound = (short) (lastSound | 1 << fontSlotIndex);
					bonusGold -= colorTable[fontSlotIndex][3];
					//保存最新玩到的级别索引
					returnLevel = fontSlotIndex;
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

	private static void updateLevelCustomize()
	{
		byte action = actionFlags[fontSlotIndex];
		drawLevelSelect(40);

		uiSprites[0].setAnimation(3);
		drawLocalizedText(colorTable[fontSlotIndex][4], 0, 158, 51, 3);
		int x = 320 - 15 * (colorTable.length - 1);
		x >>= 1;
		sprites[31].draw(graphics, 0, 160, 76, 0);
		for (int i = 0; i < colorTable.length; i++)
		{
			if (i == fontSlotIndex)
			{
				sprites[31].draw(graphics, 5, x, 75, 0);
			}

			graphics.setColor(0xF8D000);
			if (isUnlocked2(i) && !isUnlocked(i))
			{
				sprites[31].draw(graphics, 7, x, 76, 0);
			}
			else
			{
				sprites[31].draw(graphics, 6, x, 76, 0);
				sprites[32].setAnimation(levelData[i][0]);
				sprites[32].draw(graphics, 0, x - 1, 76, 0);
			}
			x += 15;
		}
		int right = sprites[31].getFrameCount(1);
		int arrWidth = (animTick % (right << 1));
		arrWidth = (arrWidth >> 1);
		sprites[31].drawFrame(graphics, 1, arrWidth, 50, 51, 0);
		sprites[31].drawFrame(graphics, 0, arrWidth, 270, 51, 0);

		drawStatBars(isUnlocked(fontSlotIndex) ? levelParts[fontSlotIndex]
                    : null);
		if (popupState < 0 && isUnlocked(fontSlotIndex) && action < categoryCode - 1)
		{
			uiSprites[0].setAnimation(0);
			drawFontString(formatMoney(levelParts[fontSlotIndex][action][2]),
				0, 160, 93, 17);
		}
		drawLevelNumber();
		if (popupState > -1)
		{
			setFillColor(0xFFFBBD15);
			fillPatternRect(graphics, 0, 80, 320, 80);
			graphics.setColor(0xDBCB8B);
			drawRectOnScreen(0, 80, 319, 80);
			drawRectOnScreen(1, 81, 317, 78);
			uiSprites[0].setAnimation(1);
			drawWrappedFontText(graphics, getString2(popupState), 0, 160, 120, 280, 240, 3);
			if (popupKind == 1)
			{
				drawMessage(6, Settings.swapSoftKeys);
				drawMessage(7, !Settings.swapSoftKeys);
			}
			else
			{
				drawMessage(1, Settings.swapSoftKeys);
			}
		}
		else
		{
			if (isUnlocked(fontSlotIndex) && action < categoryCode - 1)
			{
				//购买
				drawDialog(getString2(40), Settings.swapSoftKeys);
			}
			drawMessage(2, !Settings.swapSoftKeys);
		}
		if (popupState < 0)
		{
			if (isUnlocked(fontSlotIndex)
                     && isKeyPressed(Settings.swapSoftKeys ? 18 : 19))
			{
				if (action < categoryCode - 1)
				{
					SoundPlayer.play(12, 0, 0x01);
					boolean canAfford = bonusGold >= levelParts[fontSlotIndex][action][2];
					if (!canAfford)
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
					fontSlotIndex = returnLevel;
					changeState(75);
					return;
				}

				if (blockedCells[3] < 0 || blockedCells[10] < 0)
				{
					fontSlotIndex--;
					if (fontSlotIndex < 0)
					{
						fontSlotIndex = colorTable.length - 1;
					}
		            slideOffset = -320;
					if (colorTable.length > 1)
					{
						SoundPlayer.play(11, 0, 0x01);
					}
					return;
				}

				if (blockedCells[4] < 0 || blockedCells[12] < 0)
				{
					fontSlotIndex++;
					if (fontSlotIndex >= colorTable.length)
					{
						fontSlotIndex = 0;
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
					fontSlots[fontSlotIndex].attack = levelProgressBackup[fontSlotIndex].attack;
					fontSlots[fontSlotIndex].defense = levelProgressBackup[fontSlotIndex].defense;
					fontSlots[fontSlotIndex].speed = levelProgressBackup[fontSlotIndex].speed;
					System.arraycopy(levelProgressBackup[fontSlotIndex].skillLevels, 0,
						fontSlots[fontSlotIndex].skillLevels, 0,
						levelProgressBackup[fontSlotIndex].skillLevels.length);
					System.arraycopy(levelProgressBackup[fontSlotIndex].skillCosts, 0,
						fontSlots[fontSlotIndex].skillCosts, 0,
						levelProgressBackup[fontSlotIndex].skillCosts.length);
					System.arraycopy(levelProgressBackup[fontSlotIndex].skillFlags, 0,
						fontSlots[fontSlotIndex].skillFlags, 0,
						levelProgressBackup[fontSlotIndex].skillFlags.length);
					actionFlags[fontSlotIndex] += 1;
					bonusGold -= levelParts[fontSlotIndex][action][2];
					fontSlots[fontSlotIndex].applyUpgrade(fontSlotIndex);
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

	/** 分步载入选关画面，每帧执行一步 */
	private static void loadLevelSelect()
	{
		if (animPhase == 0)
		{
			SoundPlayer.stopAll();
			graphics.setColor(0);
			fillRect(0, 0, 320, 240);
			fillRectOnScreen(0, 0, 320, 240);
			stepDone = true;
		}
		if (animPhase < 9 && stepDone)
		{
			animPhase++;
			stepDone = false;
			loadIndex = 0;
		}
		drawLoadingScreen(animPhase, 8, true, animPhase == 9);
		switch (animPhase)
		{
		case 1:
			fontSlots = new Actor[colorTable.length];
			levelProgressBackup = new Actor[colorTable.length];
			break;
		case 2:
			{
				int index = loadIndex;
				if (++loadIndex >= colorTable.length)
				{
					stepDone = true;
				}
				fontSlots[index] = new Actor(0);
				loadActor(colorTable[index][0], fontSlots[index]);
				fontSlots[index].skinIndex = 0;
				levelProgressBackup[index] = new Actor(1);
				loadActor(colorTable[index][0], levelProgressBackup[index]);
				return;
			}
		case 3:
			{
				fontSlotIndex = savedLevel;
				int index = loadIndex;
				if (++loadIndex >= levelData[fontSlotIndex].length)
				{
					stepDone = true;
				}
				// 奇数项为皮肤编号
				if (levelData[fontSlotIndex][index] == savedSkin && (index & 1) != 0)
				{
					fontSlots[fontSlotIndex].skinIndex = index >> 1;
					levelProgressBackup[fontSlotIndex].skinIndex = index >> 1;
					return;
				}
				return;
			}
		case 4:
			loadResourcePack("/7");
			loadSpriteSlot(31, true);
			loadSpriteSlot(32, true);
			loadSpriteSlot(33, true);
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
				int spriteIdx = colorTable[fontSlotIndex][1];
				int spriteIdx_btm = colorTable[(fontSlotIndex + colorTable.length - 1) % colorTable.length][1];
				int spriteIdx_top = colorTable[(fontSlotIndex + 1) % colorTable.length][1];
				if (spriteIndex == spriteIdx || spriteIndex == spriteIdx_btm || spriteIndex == spriteIdx_top)
				{
					loadSpriteSlot(spriteIndex, false);
				}
				return;
			}
		case 6:
			initLevelData();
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
			changeState(nextState);
			idleTimer = 0;
			animPhase = 0;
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
							actors[0].velY, actors[0].direction, player.facing, toFixed(80));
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
}
