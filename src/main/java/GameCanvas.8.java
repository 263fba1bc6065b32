import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] cellSteps;
	private static int[] dirTable;
	final static int[][] colorTable;
	private static String[] labels;
	private static StringBuffer logBuffer;
	static String statusText;
	static int levelNumber;
	static boolean mirrored;
	private static int[] selectionCounts;
	private static int[] charWidths;
	static Sprite[] sprites;
	static byte carSlot;
	static byte[] altTileMap;
	static byte[] dirsA;
	static short[] tileHeights;
	static int[][] edgeTypes;
	static int currentSide;
	static int buttonMask;
	static int[] completed;
	static int[] cellOwner;
	private static int[][] actorSubL;
	static int curFrame;
	static int curSubFrame;
	static int cellMode;
	static int stageIndex;
	private static int[] buildBuf;
	private static int bufferSize;
	static Actor player;
	static boolean exitOpen;
	private static AudioPlayer cameraRig;
	public static boolean inRace;

	static final void planRoute() {

		if (cellOwner[stageIndex] != 255 && actorSubL[stageIndex] == null) {
			
			// no valid target
			if (curFrame == 255 || curFrame < 0 || cellMode == 16)
				return;
			
			final int cX0 = player.cell;
			final int cY0 = player.sub;
			final int h0 = tileHeights[cX0] + 20;
			
			final int cX1 = curFrame;
			final int cY1 = curSubFrame;
			final int h1 = tileHeights[cX1] + 20;

			if (cX0 == cX1) {
				int n1 = (player.mirrored ? tileHeights[cX0] - 1 - cY0 : cY0);
				
				if (n1 < cY1)
					buildBuf[0] = Actor.getDirection(dirsA[cX0], cX0);
				else
					buildBuf[0] = Actor.getDirection(altTileMap[cX0], cX0);
				
				buildBuf[1] = cX0;
				buildBuf[2] = buildBuf[0];
				bufferSize = 3;

				exitOpen = buildBuf[0] != player.dir;
				if (exitOpen && (curFrame == player.cell || curSubFrame == player.sub)) {
					exitOpen = false;
				}
				return;
			}

			final byte b1 = dirsA[cX0];
			final byte b2 = altTileMap[cX0];
			final byte b3 = dirsA[cX1];
			final byte b4 = altTileMap[cX1];
			
			final int dir0 = (Actor.getDirection(b1, cX0) + 2) % 4;
			final int dir1 = (Actor.getDirection(b2, cX0) + 2) % 4;
			
			final int dir2 = Actor.getDirection(b3, cX1);
			final int dir3 = Actor.getDirection(b4, cX1);
			
			final int[] array1 = getPairPath(b1, b3);
			final int[] array2 = getPairPath(b1, b4);
			final int[] array3 = getPairPath(b2, b3);
			final int[] array4 = getPairPath(b2, b4);

			final int distance0 = h0 - 1 - (player.mirrored ? tileHeights[cX0] - 1 - cY0 : cY0) - 10;
			final int distance1 = (player.mirrored ? tileHeights[cX0] - 1 - cY0 : cY0) + 10;
			final int distance2 = h1 - 1 - cY1 - 10;
			final int distance3 = cY1 + 10;
			
			int distance4 = sumTileHeights(array1) + distance1 + distance3;
			int distance5 = sumTileHeights(array2) + distance1 + distance2;
			int distance6 = sumTileHeights(array3) + distance0 + distance3 ;
			int distance7 = sumTileHeights(array4) + distance0 + distance2;
			
			int dirB = dir0;
			int dirC = dir2;
			int[] buf0 = array1;
			// non-zero when the path has to be copied in reverse
			int n2 = b1 > b3 ? 1 : 0;
			
			if (distance4 > distance5) {
				distance4 = distance5;
				buf0 = array2;
				dirC = dir3;
				n2 = b1 > b4 ? 1 : 0;
			}
			if (distance4 > distance6) {
				distance4 = distance6;
				dirB = dir1;
				buf0 = array3;
				dirC = dir2;
				n2 = b2 > b3 ? 1 : 0;
			}
			if (distance4 > distance7) {
				dirB = dir1;
				buf0 = array4;
				dirC = dir3;
				n2 = b2 > b4 ? 1 : 0;
			}
			
			int n3 = 0;
			buildBuf[n3++] = dirB;
			buildBuf[n3++] = cX0;
			if (buf0 != null) {

				if (n2 != 0) {
					for (int k = buf0.length - 1; k >= 0; --k) {
						buildBuf[n3++] = buf0[k];
					}
				}
				else {
					for (int l = 0; l < buf0.length; ++l) {
						buildBuf[n3++] = buf0[l];
					}
				}
			}
			buildBuf[n3++] = cX1;
			buildBuf[n3++] = dirC;
			bufferSize = n3;

			exitOpen = buildBuf[0] != player.dir;
			if (exitOpen && (curFrame == player.cell || curSubFrame == player.sub)) {
				exitOpen = false;
			}
			if (!exitOpen) {
				final int dir4 = (player.dir + 3) % 4;
				final int dir5 = player.dir;
				final int dir6 = (player.dir + 1) % 4;
				
				if (edgeTypes[currentSide][dir4] == buildBuf[2]) {
					buttonMask = 1;
					return;
				}
				if (edgeTypes[currentSide][dir5] == buildBuf[2]) {
					buttonMask = 2;
					return;
				}
				if (edgeTypes[currentSide][dir6] == buildBuf[2]) {
					buttonMask = 4;
				}
			}
		}
	}	
	
	private static int scoreMove(Actor cA) {
		Actor thief = cA;
		int iCell = 0;
		int iSub = 0;
		if (buildBuf[0] == 0 || buildBuf[0] == 3) {
			iCell = 2048 - thief.frac;
			iSub = thief.lift + 10;
		} else {
			iCell = thief.frac;
			iSub = tileHeights[thief.cell] + 10 - thief.lift;
		}
		int fSub = 0;
		if (bufferSize > 2) {
			if (buildBuf[bufferSize - 1] == 0 || buildBuf[bufferSize - 1] == 3) {
				fSub = tileHeights[curFrame] + 10 - curSubFrame;
			} else {
				fSub = curSubFrame + 10;
			}
		}
		int datLim = -1;
		int score = 0;
		if (curFrame == thief.cell) {
			score = (thief.lift - curSubFrame << 11) + thief.frac;
		} else {
			boolean imOnThePath = false;
			for (int i = 1; i < bufferSize - 1; ++i) {
				datLim = buildBuf[i];
				if (datLim == thief.cell) {
					score = (iSub << 11) - iCell;
					imOnThePath = true;
				} else {
					if (!imOnThePath)
						continue;
					if (datLim == curFrame) {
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
		cameraRig = null;
	}
	
	final static void showIntro() {
		if (GameCanvas.completed[GameCanvas.stageIndex] != 1 || !inRace) {
			return;
		}
		(cameraRig = new AudioPlayer(sprites[29], 160, 120)).start(0, 1);
	}
	
	final static boolean isDialogClosed() {
		if (cameraRig != null && !cameraRig.isDone())
			return false;
		return true;
	}
}
