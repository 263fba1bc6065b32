import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   private static int[] currentMenu;
   private static int[] altMenu;
   private static int[] defaultMenu;
   private static int[] fixedPoints;
   private static int[] clipBuffer;
   private static int[] selectionCounts;
   private static int[] hintIds;
   private static int[] actorIds2;
   static final int[][] colorTable;
   private static int recordLength;
   private static boolean resumePending;
   private static int[][] imageTable;
   private static StringBuffer logBuffer;
   static String statusText;
   private static int pendingSound;
   static int screenState;
   static int previousState;
   private static int gotoState;
   private static int lastState;
   private static int idleTimer;
   static boolean needsRedraw;
   private static boolean stateChanged;
   static int frameCounter;
   private static boolean savedFlag;
   private static boolean newGame;
   static boolean hasTarget;
   static long frames;
   private static String dataPath;
   private static int difficulty;
   private static int[] actorIds;
   private static boolean transitionDone;
   private static int optionA;
   static int currentSlot;
   private static int startLevel;
   private static short lastSound;
   private static byte[][] mapData;
   private static int defaultLayer;
   private static int bestRank;
   static boolean isHardMode;
   private static boolean englishMode;
   static boolean bgmOn;
   private static boolean dirty;
   private static boolean boostActive;
   private static byte cursorX;
   private static byte cursorY;
   private static int currentSubMap;
   static Sprite[] sprites;
   private static int[][] branchTable;
   private static int widthAccumulator;
   private static short[] fxSprites;
   private static byte[] byteBuffer;
   private static Sprite[] uiSprites;
   static boolean paused;
   private static short[] angleTable;
   private static boolean cancelled;
   static int choiceCount;
   static int frameCounter2;
   private static boolean repaintNeeded;
   private static boolean altControls;
   static int[] textIds;
   private static int[] menuItems;
   private static int[] menuValues;
   private static int activeRow;
   private static int activeCol;
   private static int savedSubMap;
   private static int lastSelectedUnit;
   static int cellMode;
   private static byte[][] byteGrid;
   private static int[][] cellValues;
   private static boolean needSave;
   static int[] stepLimits;
   private static int bonusCoins;
   private static int bonusGold;
   private static int savedRound;
   private static int activeLayer;
   private static int separatorComma;
   private static int separatorDot;
   private static int scrollOffset;
   private static boolean scrollUp;
   private static int checksumOffset;
   private static int blendOffset;
   private static int brakeTierOffset;
   private static int lastSoundOffset;
   private static int bonusCoinsOffset;
   private static int bonusGoldOffset;
   private static int cellValuesOffset;
   private static int byteGridOffset;
   private static int activeRowOffset;
   private static int activeColOffset;
   private static int altControlsOffset;
   private static int levelStatusOffset;
   private static int cursorXOffset;
   private static int cursorYOffset;
   private static int hasBookOffset;
   private static int categoryOffset;
   private static int selectedSettingOffset;
   private static int primaryFlagsOffset;
   private static int secondaryFlagsOffset;
   private static int avgTimeOffset;
   private static int saveSize;
   private static boolean bonusEnabled;
   private static int choiceBase;
   private static int formId;
   private static boolean exitRequested;
   private static byte avgTime;
   private static boolean dragging;
   private static int scrollX;
   private static int hasBook;
   private static int categoryCode;
   private static int modeIndex;
   private static byte selectedSetting;
   private static byte primaryFlags;
   private static byte secondaryFlags;
   private static short checksum;
   private static byte blend;
   private static byte brakeTier;
   private static byte[] levelStatus;
   static byte[] recordData;
   private static int fadeAlpha;
   private static int introPhase;
   private static int menuIndex;
   private static int[] bufferedInput;
   private static String headerText;
   private static short[] headerCoords;
   private static int textWidth;
   private static int textHeight;
   public static Graphics graphics = null;
   static boolean firstFrame;
   private static int exitCode;
   private static long nowMillis;
   private static boolean initialized;
   private static boolean canvasVisible;
   private long mLastFrameStartTime;
   private static long elapsedTime;

    protected final void tick() {
        if (pendingSound >= 0) {//if a sound is queued
            if (statusText.indexOf("Nokia5300") >= 0) {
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
            lastState = screenState;
            changeState(44);
            flushInput();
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
            flushInput();
        }
    }
   static void changeState(int currentState){
       new StringBuffer().append("ChangeState:").append(currentState);
       if (currentState == 68 && screenState == 83)
           SoundPlayer.stopAll();
       if (!bgmOn && isHardMode && (SoundPlayer.currentTrack < 13 || SoundPlayer.currentTrack > 18
               || !SoundPlayer.stopRequested && !SoundPlayer.isPlaying()))
           SoundPlayer.stopRequested = true;
       transitionDone = false;
       choiceBase = 0;
       previousState = screenState;
       screenState = currentState;
       if (currentState != previousState && screenState != 84 && previousState != 84) flushInput();
       if(currentState == -1) {
           exitCode = currentState;
           return;
       }
       formId = 0;
       idleTimer = 0;
       needsRedraw = true;
       stateChanged = true;
       if (currentState == 41 || currentState == 49) {
           if (newGame && cellMode == 1) {
               resumePending = false;
               newGame = false;
               saveGame();
           }
           dragging = true;
           currentSubMap = savedSubMap;
           scrollX = 320;
           resetScroll();
       } else if (currentState == 71 && previousState != 39) {
           fadeAlpha = 0;
           introPhase = 0;
       } else if(currentState == 83){
           prepareScreen(6);
       }

       if(previousState == 39 && bufferedInput != null && headerText != null && uiSprites[1] != null)
       {
           uiSprites[1].setLayer(0);
           headerCoords = uiSprites[1].wrapText(headerText, textWidth, textHeight);
       }
       menuIndex = 0;

      if((previousState == 70 || previousState == 72 ) && screenState == 83 )
      {
       Actor.activeIndex = 0 ;
      }
   }
       static void setStateWithTarget(int currentState, int newState) {
       changeState(currentState);
       gotoState = newState;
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
      brakeTier = (byte)0;
      altControls = false;
      for (int i = 0; i < cellValues.length; i++) {
          for (int j = 0; j < cellValues[i].length; j++) {
              cellValues[i][j] = -1;
              byteGrid[i][j] = 4;
          }
      }
      clearVisitedFlags();
      activeRow = 0;
      activeCol = -1;
      savedSubMap = 0;
      lastSelectedUnit =0;
      lastSound = 1;
      for (int i = 0; i < mapData.length; i++) {
          for (int j = 0; j < mapData[i].length; j++) {
              mapData[i][j] = 0;
          }
      }
      savedRound = 0;
      cursorX = 0;
      cursorY = 0;
      hasBook = 0;
      categoryCode = 1;
      modeIndex = 0;
      selectedSetting = -1;
      primaryFlags = 0;
      secondaryFlags = 0;
      primaryFlags = (byte)(primaryFlags | 0x1);
      primaryFlags = (byte)(primaryFlags | 0x2);
      secondaryFlags = (byte)(secondaryFlags | 0x1);
      secondaryFlags = (byte)(secondaryFlags | 0x2);
      bonusEnabled = false;
      optionA = 0;
      startLevel = 0;
      bestRank = 0;
      bonusCoins = 0;
      bonusGold = 0;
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
       Sprite sprite = sprites[j];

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
               loadLevel(activeLayer = colorTable[currentSlot][1]);
           }
           sprite.drawFrame(graphics, i, k, l, 0);
       } else
       {
           sprite.drawScaled(graphics, i, k + i2, l + j2, i1, l1, l1, true, true);
       }
   }

    static final void drawSpriteSlot(int i, int j, int k, int l, int i1, int j1) {
        int k1=branchTable[i][0];
        int l1 = branchTable[i][1];
        drawSprite(sprites[k1], l1, j, k, l, i1, j1);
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
            int j1 =    fxSprites[i] + i1;
            int k1 = sprite.getFrameId(k, i1);
            (new int[1])[0] = 0;
            assignSpriteSet(j1, 9, k1);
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
    private static String formatMoney(int i) {
        boolean flag = i >= 0;
        int value = i;
        String s5 = String.valueOf(Math.abs(i));
        boolean flag1 = false;
        boolean flag1stin = false;
        boolean padding = false;
        int l = 0;
        if(dataPath.equals("/EN"))
        {
            flag1 = true;
            l = separatorComma;
        } else
        if(dataPath.equals("/DE") || dataPath.equals("/GE") || dataPath.equals("/IT"))
        {
            padding = true;
            l = separatorDot;
        } else
        if(dataPath.equals("/ES"))
        {
            flag1 = true;
            flag1stin = true;
        } else
        if(dataPath.equals("/FR"))
        {
            flag1stin = true;
            padding = true;
        } else
        if(dataPath.equals("/PT"))
            flag1stin = true;
        else
        if(dataPath.equals("/PL"))
        {
        } else
        if(dataPath.equals("/BR"))
        {
            flag1 = true;
            l = separatorDot;
        } else
        if(dataPath.equals("/RU") || dataPath.equals("/CZ"))
        {
            padding = true;
            flag1stin = true;
        } else
        if(dataPath.equals("/TR"))
            l = separatorDot;
        else
        if(dataPath.equals("/SC"))
            flag1 = true;
        String s1;
        if(flag1stin && s5.length() < 5)
            s1 = s5;
        else
        {
            s1 = "";
            for(int i1 = s5.length(); i1 > 0; i1 -= 3)
            {
                String s3 = " ";
                if(l == separatorDot)
                    s3 = ".";
                else
                if(l == separatorComma)
                    s3 = ",";
                if(!flag1stin || flag1stin && s5.length() >= 5)
                {
                    if(i1 != s5.length())
                        s1 = s3 + s1;
                    s1 = s5.substring(i1 - 3 < 0 ? 0 : i1 - 3, i1) + s1;
                }
            }

        }
        String s2;
        if(flag1)
        {
            if(padding)
                s2 = "$ " + s1;
            else
                s2 = "$" + s1;
        } else
        if(padding)
            s2 = s1 + " $";
        else
            s2 = s1 + "$";
        if(!flag)
            s2 = "- " + s2;
        return s2;
    }
    private static String formatPercent(int i) {
        boolean flag = false;
        boolean flag1 = false;
        if(dataPath.equals("/TR"))
            flag = true;
        else
        if(dataPath.equals("/FR"))
            flag1 = true;
        String s;
        if(flag)
            s = "%" + i;
        else
        if(flag1)
            s = "" + i + " %";
        else
            s = "" + i + "%";
        return s;
    }
    private static void resetScroll() {
        scrollOffset = 0;
        scrollUp = true;
    }

    private static void drawScrollPanel(int i, int j, int k, int l, int i1, int ai[])
    {
        int j1 = graphics.getClipX();
        int k1 = graphics.getClipY();
        int l1 = graphics.getClipWidth();
        int i2 = graphics.getClipHeight();
        int width = l1;
        if(ai != null)
        {
            setClipRect(graphics, ai[0], ai[1], ai[2], ai[3]);
            width = ai[2];
        }
        drawLocalizedText(i, 0, k + scrollOffset, l, i1);
        // how far the text sticks out of the visible width
        int overflow = Sprite.lastWidth() - width + 10;
        int j2 = -overflow;
        int k2 = 0;
        if((i1 & 1) != 0)
        {
            j2 = -(overflow >> 1);
            k2 = overflow >> 1;
        }
        if(overflow > 0)
        {
            scrollOffset += scrollUp ? -1 : 1;
            if(scrollOffset < j2 || scrollOffset > k2)
                scrollUp = !scrollUp;
        } else
        {
            scrollOffset = 0;
        }
        setClipRect(graphics, j1, k1, l1, i2);
    }

    private static void drawLocalizedText(int i, int j, int k, int l, int i1) {
        drawFontString(getText(i), j, k, l, i1);
    }

    private static void drawFontString(String s, int i, int j, int k, int l) {
        uiSprites[i].drawString(graphics, s, j, k, l);
    }

    private static void drawWrappedFontText(Graphics g, String s, int i, int j, int k, int l, int i1, int j1) {
        if(l == 0)
            l = 320;
        short ai[] = uiSprites[i].wrapText(s, l, i1);
        int k1 = i1 / (uiSprites[i].getHeight() + uiSprites[i].getLineSpacing());
        uiSprites[i].drawWrapped(g, s, ai, j, k, 0, k1, j1);
    }
    private static void saveGame() {
        byte abyte0[] = new byte[saveSize];
        abyte0[33] = 0;
        abyte0[1] = (byte)difficulty;
        abyte0[2] = (byte)(bgmOn ? 1 : 0);
        abyte0[3] = (byte)(isHardMode ? 1 : 0);
        abyte0[7] = (byte)(savedFlag ? 1 : 0);
        abyte0[8] = (byte)(newGame ? 1 : 0);
        abyte0[4] = (byte)(englishMode ? 1 : 0);
        abyte0[9] = (byte)(boostActive ? 0 : 1);
        if(bonusCoins > 99999999)
            bonusCoins = 99999999;
        abyte0[bonusCoinsOffset] = (byte)(bonusCoins >>> 24);
        abyte0[bonusCoinsOffset + 1] = (byte)(bonusCoins >> 16);
        abyte0[bonusCoinsOffset + 2] = (byte)(bonusCoins >> 8);
        abyte0[bonusCoinsOffset + 3] = (byte)bonusCoins;
        abyte0[bonusGoldOffset] = (byte)(bonusGold >>> 24);
        abyte0[bonusGoldOffset + 1] = (byte)(bonusGold >> 16);
        abyte0[bonusGoldOffset + 2] = (byte)(bonusGold >> 8);
        abyte0[bonusGoldOffset + 3] = (byte)bonusGold;
        abyte0[10] = (byte)optionA;
        abyte0[11] = (byte)startLevel;
        abyte0[12] = (byte)bestRank;
        for(int i = 0; i < recordLength; i++)
            abyte0[i + 13] = recordData[i];

        abyte0[checksumOffset] = (byte)(checksum >> 8);
        abyte0[checksumOffset + 1] = (byte)checksum;
        abyte0[blendOffset] = blend;
        abyte0[brakeTierOffset] = brakeTier;
        abyte0[lastSoundOffset] = (byte)(lastSound >> 8);
        abyte0[lastSoundOffset + 1] = (byte)lastSound;
        for(int j = 0; j < imageTable.length; j++)
        {
            for(int k = 0; k < 20; k++)
            {
                abyte0[cellValuesOffset + (j << 2) * 20 + (k << 2)] = (byte)(cellValues[j][k] >>> 24);
                abyte0[cellValuesOffset + (j << 2) * 20 + (k << 2) + 1] = (byte)(cellValues[j][k] >> 16);
                abyte0[cellValuesOffset + (j << 2) * 20 + (k << 2) + 2] = (byte)(cellValues[j][k] >> 8);
                abyte0[cellValuesOffset + (j << 2) * 20 + (k << 2) + 3] = (byte)cellValues[j][k];
            }

        }

        for(int l1 = 0; l1 < imageTable.length; l1++)
        {
            for(int i2 = 0; i2 < 20; i2++)
                abyte0[byteGridOffset + l1 * 20 + i2] = byteGrid[l1][i2];

        }
        abyte0[activeRowOffset] = (byte)activeRow;
        abyte0[activeColOffset] = (byte)activeCol;
        abyte0[altControlsOffset] = (byte)(altControls ? 1 : 0);
        for(int i3 = 0; i3 < imageTable.length; i3++)
            abyte0[levelStatusOffset + i3] = levelStatus[i3];

        abyte0[cursorXOffset] = cursorX;
        abyte0[cursorYOffset] = cursorY;
        abyte0[hasBookOffset] = (byte)hasBook;
        abyte0[categoryOffset] = (byte)categoryCode;
        abyte0[selectedSettingOffset] = selectedSetting;
        abyte0[primaryFlagsOffset] = primaryFlags;
        abyte0[secondaryFlagsOffset] = secondaryFlags;
        abyte0[avgTimeOffset] = avgTime;
        String s = "Drv5";
        writeRecord("Drv5", abyte0, 0, abyte0.length);
    }

    private static int loadLevelData(int index, Actor actor) {
        int oldX = -1;
        try {
            index &= 127;
            openResource("/5");
            seekEntry(index);
            actor.stats = new short[30];
            oldX = SoundPlayer.readUnsigned();
            actor.stats[29] = (short)SoundPlayer.readUnsigned();
            actor.x = SoundPlayer.readUnsigned() << 12;
            actor.kind = SoundPlayer.readUnsigned();
            actor.z = SoundPlayer.readSigned() << 12;
            actor.angle = SoundPlayer.scaleValue(SoundPlayer.readSigned(), 8);
            int i = -SoundPlayer.readSigned();
            actor.reverseSpeed = (i << 12) * 10 / 36;
            actor.cruiseSpeed = ((i = SoundPlayer.readSigned()) << 12) * 10 / 36;
            actor.topSpeed = ((i = SoundPlayer.readSigned()) << 12) * 10 / 36;
            actor.boostSpeed = actor.topSpeed + actor.topSpeed - actor.cruiseSpeed;
            actor.cruiseSpeed = actor.cruiseSpeed * 118 / 100;
            actor.topSpeed = actor.topSpeed * 118 / 100;
            actor.boostSpeed = actor.boostSpeed * 118 / 100;
            int l = SoundPlayer.readUnsigned();
            actor.gearSpeeds = new int[l+1];
            actor.gearSpeeds[0] = 0;
            for(int x2 = 0; x2 < l; x2++)
            {
                actor.gearSpeeds[x2 + 1] = ((i = SoundPlayer.readSigned()) << 12) * 10 / 36;
            }
            int i2 = SoundPlayer.readUnsigned();
            actor.gearTimes = new int[i2 + 1];
            actor.gearTimes[0] = 0;
            for(int x2 = 0; x2 < i2; x2++)
                actor.gearTimes[x2 + 1] = (((i = SoundPlayer.readSigned()) >> 1) << 12) / 1000;

            actor.stats[0] = (short)(SoundPlayer.readUnsigned() * 100);
            actor.stats[1] = (short)SoundPlayer.readUnsigned();
            actor.stats[28] = (short)SoundPlayer.readUnsigned();
            actor.stats[2] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[3] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[3] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[4] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[5] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[6] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[7] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[8] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[9] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[10] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[11] = (short)(SoundPlayer.readUnsigned() * 100 / 100);
            actor.stats[12] = (short)(SoundPlayer.readUnsigned() * 100 / 100 * 10);
            actor.stats[13] = (short)(SoundPlayer.readUnsigned() * 10);
            actor.stats[14] = (short)(SoundPlayer.readSigned() * 10);
            actor.stats[15] = (short)(SoundPlayer.readSigned() * 100);
            actor.stats[16] = (short)(SoundPlayer.readSigned() * 10);
            actor.stats[17] = (short)SoundPlayer.readSigned();
            actor.stats[18] = (short)SoundPlayer.readSigned();
            actor.stats[19] = (short)SoundPlayer.readSigned();
            actor.stats[20] = (short)SoundPlayer.readSigned();
            actor.stats[21] = (short)SoundPlayer.readSigned();
            actor.stats[22] = (short)SoundPlayer.readSigned();
            actor.stats[23] = (short)SoundPlayer.readSigned();
            actor.stats[24] = (short)SoundPlayer.readSigned();
            actor.stats[25] = (short)SoundPlayer.readSigned();
            actor.stats[26] = (short)SoundPlayer.readSigned();
            actor.stats[27] = (short)SoundPlayer.readSigned();
            if(actor.slot == 0) {
                int levelId = index;
                int mapEntryIdx = -1;
                for (int k = 0; k < colorTable.length; k++) {
                    if(colorTable[k][0] == levelId) {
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

    private static void loadFont(int i, int j) {
        new StringBuffer().append("s_font=").append(uiSprites);
        uiSprites[j] = new Sprite();
        uiSprites[j] = createSprite(i, 1023, true, false);
        if(i == 3)
            uiSprites[j].setOutlined(true);
        uiSprites[j].setCharTable(angleTable);
    }
}
