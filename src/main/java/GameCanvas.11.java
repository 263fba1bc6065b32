import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] colors;
	private static int[] polyIndices;
	static final int[][] colorTable;
	static long timerStart;
	private static String app_title;
	private static int[] workBuffer;
	private static int[] indexBuffer;
	static boolean run;
	private static int cameraOffset;
	static int curve;
	private static int scrollAngle;
	static int slope;
	private static int nc;
	private static int lastSegment;
	private static int camX;
	private static int rh;
	static int frameIndex;
	private static int baseHeight;
	static int slopeBase;
	private static int horizonY2;
	static int countdown;
	static boolean paused;
	private static int farScrollX;
	private static int farLayerY;
	private static int farLayerTop;
	private static int nearScrollX;
	private static int scrollStep;
	private static int nearLayerY;
	private static int nearLayerTop;
	private static int divX;
	private static int divY;
	static byte carSlot;
	static int carSpeed;
	static int bitCount;
	static int laneMask;
	static short[] tileHeights;
	static short[] tileOffsets;
	static byte[] curveDeltas;
	static byte[] tileHeights2;
	static int cameraRow;
	static int[][] edgeTypes;
	private static int[] drawQueue;
	private static int[] drawSlots;
	private static int drawCount;
	static int playerSegment;
	private static byte animPhase;
	static int[][] checkpoints;
	static short[][] animations;
	/**
	 * Specifies the number of traffic cars on the track for each stage. Bigger number, more cars.
	 */
	static byte[] carCounts;
	static byte[] bodyBytes;
	static int cellMode;
	static int stageIndex;
	static int boostCount;
	private static int[] buildOut;
	static Actor player;
	static Actor[] sprites2;
	static Actor[] actorSlots;
	private static Actor[] activeActors;
	static Actor bonusItem;
	static int tickCount;
	private static int fadeAlpha;
	static int carType;
	static int bulletCountA;
	static int goalIndex;
	static int finishPosition;
	static boolean endOnWin;
	static boolean closed;
	private static int dirtyX;
	private static int dirtyCount;
	private static int dirtyY;
	private static int dirtyW;
	private static int dirtyFlag;
	private static int dirtyPriority;
	private static int cheatMode;
	private static int angleRange;

	private static void updateRace(int paramInt) {
		tickCount++;
		if (cellMode == 4 && carType >= animations[0][stageIndex] && !closed) {
			goalIndex = 1;
			finishPosition = 1;
			closed = true;
		}
		if ((cellMode == 5 || cellMode == 6) && bulletCountA >= bodyBytes[stageIndex] && !closed) {
			goalIndex = 1;
			endOnWin = 1 >= 4;
			finishPosition = goalIndex;
			closed = true;
		}
		
		player.handleInput(paramInt);

		player.move(paramInt);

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
					carCounts[stageIndex] = 8;
					if (carCounts[i] > 3) {
						carCounts[i] = 3;
					}
					for (int i9 = 0; i9 < carCounts[stageIndex]; i9++) {
						sprites2[i9].active = true;
					}
				}
				if(cheatMode != 0) {
					if (cheatMode == 1) {
						int i10 = carSpeed + (carSpeed >> 1);
						if (i5 != 255) {
							sprites2[0].circuit = i5;
							sprites2[1].circuit = i5;
							sprites2[0].direction = i1;
							sprites2[1].direction = i1;
							if (i1 != 0 && i1 != 3) {
								sprites2[0].seg = -9;
								sprites2[0].segX = i10;
								sprites2[0].segY = 1024;
								sprites2[1].seg = -9;
								sprites2[1].segX = -i10;
								sprites2[1].segY = 1024;
							} else {
								sprites2[0].seg = tileHeights[i5] + 10 - 2;
								sprites2[0].segX = i10;
								sprites2[0].segY = 1024;
								sprites2[1].seg = tileHeights[i5] + 10 - 2;
								sprites2[1].segX = -i10;
								sprites2[1].segY = 1024;
							}
							sprites2[0].place(sprites2[0].circuit, sprites2[0].seg, sprites2[0].segY, 0, sprites2[0].direction);
							sprites2[1].place(sprites2[1].circuit, sprites2[1].seg, sprites2[1].segY, 3, sprites2[1].direction);
						} else {
							sprites2[0].active = false;
							sprites2[1].active = false;
						}
						if (i6 != 255) {
							sprites2[2].circuit = i6;
							sprites2[3].circuit = i6;
							sprites2[2].direction = i2;
							sprites2[3].direction = i2;
							if (i2 != 0 && i2 != 3) {
								sprites2[2].seg = -9;
								sprites2[2].segX = i10;
								sprites2[2].segY = 1024;
								sprites2[3].seg = -9;
								sprites2[3].segX = -i10;
								sprites2[3].segY = 1024;
							} else {
								sprites2[2].seg = tileHeights[i6] + 10 - 2;
								sprites2[2].segX = i10;
								sprites2[2].segY = 1024;
								sprites2[3].seg = tileHeights[i6] + 10 - 2;
								sprites2[3].segX = -i10;
								sprites2[3].segY = 1024;
							}
							sprites2[2].place(sprites2[2].circuit, sprites2[2].seg, sprites2[2].segY, 0, sprites2[2].direction);
							sprites2[3].place(sprites2[3].circuit, sprites2[3].seg, sprites2[3].segY, 3, sprites2[3].direction);
						} else {
							sprites2[2].active = false;
							sprites2[3].active = false;
						}
						if (i7 != 255) {
							sprites2[4].circuit = i7;
							sprites2[5].circuit = i7;
							sprites2[4].direction = i3;
							sprites2[5].direction = i3;
							if (i3 != 0 && i3 != 3) {
								sprites2[4].seg = -9;
								sprites2[4].segX = i10;
								sprites2[4].segY = 1024;
								sprites2[5].seg = -9;
								sprites2[5].segX = -i10;
								sprites2[5].segY = 1024;
							} else {
								sprites2[4].seg = tileHeights[i7] + 10 - 2;
								sprites2[4].segX = i10;
								sprites2[4].segY = 1024;
								sprites2[5].seg = tileHeights[i7] + 10 - 2;
								sprites2[5].segX = -i10;
								sprites2[5].segY = 1024;
							}
							sprites2[4].place(sprites2[4].circuit, sprites2[4].seg, sprites2[4].segY, 0, sprites2[4].direction);
							sprites2[5].place(sprites2[5].circuit, sprites2[5].seg, sprites2[5].segY, 3, sprites2[5].direction);
						} else {
							sprites2[4].active = false;
							sprites2[5].active = false;
						}
						if (i8 != 255) {
							sprites2[6].circuit = i8;
							sprites2[7].circuit = i8;
							sprites2[6].direction = i4;
							sprites2[7].direction = i4;
							if (i4 != 0 && i4 != 3) {
								sprites2[6].seg = -9;
								sprites2[6].segX = i10;
								sprites2[6].segY = 1024;
								sprites2[7].seg = -9;
								sprites2[7].segX = -i10;
								sprites2[7].segY = 1024;
							} else {
								sprites2[6].seg = tileHeights[i8] + 10 - 2;
								sprites2[6].segX = i10;
								sprites2[6].segY = 1024;
								sprites2[7].seg = tileHeights[i8] + 10 - 2;
								sprites2[7].segX = -i10;
								sprites2[7].segY = 1024;
							}
							sprites2[6].place(sprites2[6].circuit, sprites2[6].seg, sprites2[6].segY, 0, sprites2[6].direction);
							sprites2[7].place(sprites2[7].circuit, sprites2[7].seg, sprites2[7].segY, 3, sprites2[7].direction);
						} else {
							sprites2[6].active = false;
							sprites2[7].active = false;
						}
						cheatMode = 0;
						// Builds debug text that is never printed.
						for (int car = 0; car < carCounts[stageIndex]; car++) {
							if (sprites2[car].active) {
								new StringBuffer().append(" car [").append(car).append("]:");
								new StringBuffer().append(" \t circuit = ").append(sprites2[car].circuit);
								new StringBuffer().append(" \t seg = ").append(sprites2[car].seg);
								new StringBuffer().append(" \t segX = ").append(sprites2[car].segX);
								new StringBuffer().append(" \t segY = ").append(sprites2[car].segY);
								new StringBuffer().append(" \t segOnMap = ").append(sprites2[car].segOnMap);
								new StringBuffer().append(" \t segYOnMap = ").append(sprites2[car].segYOnMap);
							}
						}
					} else if (cheatMode == 2) {
						int i11 = carSpeed;
						for (int car = 0; car < carCounts[stageIndex]; car++) {
							if (car < carCounts[stageIndex] >> 1) {
								if (i5 != 255) {
									sprites2[car].circuit = i5;
									sprites2[car].direction = i1;
									if (i3 != 0 && i3 != 3) {
										sprites2[car].seg = -11 + car / 2;
										sprites2[car].segX = (i3 == 0 ? 1 : -1) * i11;
										sprites2[car].segY = 1024 * (car % 2);
									} else {
										sprites2[car].seg = tileHeights[i5] + 10 - 1 - car / 2;
										sprites2[car].segX = (i3 == 1 ? 1 : -1) * i11;
										sprites2[car].segY = 1024 * (car % 2);
									}
								} else {
									sprites2[car].active = false;
								}
							} else if (i6 != 255) {
								sprites2[car].circuit = i6;
								sprites2[car].direction = i2;
								if (i4 != 0 && i4 != 3) {
									sprites2[car].seg = -11 + car / 2;
									sprites2[car].segX = (i4 == 0 ? -1 : 1) * i11;
									sprites2[car].segY = -1024 * (car % 2);
								} else {
									sprites2[car].seg = tileHeights[i6] + 10 - 1 - car / 2;
									sprites2[car].segX = (i4 == 1 ? -1 : 1) * i11;
									sprites2[car].segY = 1024 * (car % 2);
								}
							} else {
								sprites2[car].active = false;
							}
							if (sprites2[car].active) {
								sprites2[car].place(sprites2[car].circuit, sprites2[car].seg, sprites2[car].segY, 2, sprites2[car].direction);
							}
						}
						cheatMode = 0;
						// Builds debug text that is never printed.
						for (int car = 0; car < carCounts[stageIndex]; car++) {
							if (sprites2[car].active) {
								new StringBuffer().append(" car [").append(car).append("]:");
								new StringBuffer().append(" \t circuit = ").append(sprites2[car].circuit);
								new StringBuffer().append(" \t seg = ").append(sprites2[car].seg);
								new StringBuffer().append(" \t segX = ").append(sprites2[car].segX);
								new StringBuffer().append(" \t segY = ").append(sprites2[car].segY);
								new StringBuffer().append(" \t segOnMap = ").append(sprites2[car].segOnMap);
								new StringBuffer().append(" \t segYOnMap = ").append(sprites2[car].segYOnMap);
							}
						}
					}
				}
			} else {
				sprites2[i].refresh(paramInt);
				if (sprites2[i].active) {
					sprites2[i].updateSegment();
					sprites2[i].move(paramInt);
					if ((0 == sprites2[i].seg || 3 == cameraRow) && sprites2[i].routePending) {
						if (3 == cameraRow) sprites2[i].segX = -sprites2[i].segX;

						int i12 = 0;
						int i13 = 0;
						if (sprites2[i].side != player.side) {
							i12 = carSlot - bitCount;
							i13 = ~laneMask;
						} else {
							i12 = bitCount;
							i13 = laneMask;
						}
						int i14 = 0;
						i14 = randomRange(1, i12 + 1);
						int i15 = sprites2[i].chooseRoute(i13, i14, sprites2[i].seg);
						sprites2[i].nextRoute = i15;
						sprites2[i].routePending = false;
					} else if (!sprites2[i].routePending && (sprites2[i].seg == 1 || 3 != cameraRow)) {
						sprites2[i].routePending = true;
					}
				}
			}
		}
		for (int k = 0; k < boostCount; k++)
		{
			if (actorSlots[k] != null) {
				actorSlots[k].updateSegment();
				actorSlots[k].move(paramInt);
				actorSlots[k].drive(paramInt);
				if ((0 == actorSlots[k].seg || 3 == cameraRow) && actorSlots[k].routePending) {
					int i2 = 0;
					int i3 = 0;
					if (actorSlots[k].side != player.side) {
						i2 = carSlot - bitCount;
						i3 = ~laneMask;
					} else {
						i2 = bitCount;
						i3 = laneMask;
					}
					int i4 = 0;
					i4 = randomRange(1, i2 + 1);
					int i5 = actorSlots[k].chooseRoute(i3, i4, actorSlots[k].seg);
					actorSlots[k].nextRoute = i5;
					actorSlots[k].routePending = false;
				} else if (!actorSlots[k].routePending && (actorSlots[k].seg == 1 || 3 != cameraRow)) {
					actorSlots[k].routePending = true;
				}
			}
		}
		if (!closed) {
			goalIndex = 1;
		}
		for(int k = 0; k < boostCount; k++)
			if (actorSlots[k] != null && (cellMode != 8 || actorSlots[k].active)) {
				actorSlots[k].updateAi();
			}
		if (!closed) {
			sortRacers();
		}
		if (bonusItem.active) {
			bonusItem.move(paramInt);
		}

		bonusItem.animate(paramInt);

		if (!bonusItem.passive && bonusItem.active) {
			bonusItem.collide(player, false);
		}

		if (cellMode != 17) {
			Actor.processEffects();
		}
		if (cellMode == 9 || cellMode == 18) {
			if (tickCount % 5 == 0) {
				addEnergy(1);
			}
		} else if (cellMode != 17) {
			Actor.processEffects();
		}

		bonusItem.updateSegment();
		player.updateSegment();
		if (!player.passive) {
			for(int k = 0; k < boostCount; k++)
				if (actorSlots[k] != null && actorSlots[k].active) {
					if (actorSlots[k].collide(player, false)) {
						actorSlots[k].state = Config.bumpedState;
					}
					for(int l = k + 1; l < boostCount; l++)
						if (actorSlots[l] != null && actorSlots[l].active) {
							actorSlots[l].collide(actorSlots[k], false);
						}
				}
			if (cheatMode < 0) {
				for(int k = 0; k < carCounts[stageIndex]; k++) {
					if (sprites2[k] != null && sprites2[k].active && cameraRow < 0 && sprites2[k].collide(player, false)) {
						sprites2[k].state = Config.bumpedState;
					}
				}
			}
			if (bonusItem.active) {
				bonusItem.collide(player, false);
			}
		}

		Actor.updateVisibility();
		Actor.finishFrame();
		updateCamera();
		if (dirtyCount > 0) {
			int j = (dirtyCount * dirtyPriority << 12) / dirtyX;
			int i = fromFixed(dirtyY * j) * dirtyFlag;
			int i2 = fromFixed(dirtyW * j) * dirtyFlag;
			frameIndex = i << 3;
			baseHeight = i2 << 3;
			dirtyFlag = -dirtyFlag;
			if ((dirtyCount -= paramInt) <= 0) {
				frameIndex = 0;

				baseHeight = 0;
			}
		}
		updateParticles(paramInt);
		if (fadeAlpha > 0) {
			fadeAlpha -= paramInt;
		}
	}

	private static void updateCamera()
	{
		horizonY2 = 128 - (countdown + 1);
		lastSegment = player.seg;
		camX = player.segY - (640 + cameraOffset);
		if (lastSegment >= 0 && lastSegment < tileHeights[player.circuit]) {
			if (camX < 0) {
				camX += 2048;
				lastSegment--;
				if (cameraRow < 0) {
					nc = (-curveDeltas[tileOffsets[player.circuit] + player.seg] >> 11) - curve;
					rh = player.segX - fromFixed(cosFixed(nc) << 11) - fromFixed(cosFixed(nc + curveDeltas[tileOffsets[player.circuit] + player.seg]) * player.segY);
				} else {
					nc = 0 - curve;
					rh = player.segX - fromFixed(cosFixed(nc) << 11) - fromFixed(cosFixed(nc) * player.segY);
				}
			} else if (cameraRow < 0) {
				nc = (curveDeltas[tileOffsets[player.circuit] + player.seg] << 11 >> 11) - curve;
				rh = player.segX - fromFixed(cosFixed(nc) * player.segY);
			} else {
				nc = 0 - curve;
				rh = player.segX - fromFixed(cosFixed(nc) * player.segY);
			}
			rh += frameIndex;
			int angle = scrollAngle;
			farScrollX = (0 + (320 * ((angle << 7) / divX & angleRange - 1) >> 11)) % 320;
			nearScrollX = (scrollStep * ((angle << 7) / divY & angleRange - 1) >> 11) % scrollStep;
			slope = fromFixed(cosFixed(slopeBase + (tileHeights2[tileOffsets[player.circuit] + player.seg] * player.segY >> 11)) << 11);
			farLayerTop = fromFixed(farLayerY * ScreenMetrics.scale) - countdown;
			nearLayerTop = fromFixed(nearLayerY * ScreenMetrics.scale) - countdown;
			return;
		}
		// Off the circuit's segment range: the road is treated as straight.
		if (camX < 0) {
			camX += 2048;
			lastSegment--;
			nc = 0 - curve;
			rh = player.segX - fromFixed(cosFixed(nc) << 11) - fromFixed(cosFixed(nc) * player.segY);
		} else {
			nc = 0 - curve;
			rh = player.segX - fromFixed(cosFixed(nc) * player.segY);
		}
		int angle = scrollAngle;
		farScrollX = (0 + (320 * ((angle << 7) / divX & angleRange - 1) >> 11)) % 320;
		nearScrollX = (scrollStep * ((angle << 7) / divY & angleRange - 1) >> 11) % scrollStep;
		slope = fromFixed(cosFixed(slopeBase) << 11);
		farLayerTop = fromFixed(farLayerY * ScreenMetrics.scale) - countdown;
		nearLayerTop = fromFixed(nearLayerY * ScreenMetrics.scale) - countdown;
	}

	private static void sortRacers() {
		if (activeActors == null || activeActors.length < 2) return;

		if (closed) return;
		if (buildOut == null || buildOut.length <= 0) return;

		int i1 = checkpoints[stageIndex].length;
		if (player.checkpointIndex >= i1) return;
		for(int i2 = 0; i2 < activeActors.length; i2++) {
			for(int k = 0; k < activeActors.length - i2 - 1; k++) {
				if ((!activeActors[k].active || activeActors[k + 1].active && activeActors[k].rankKey > activeActors[k + 1].rankKey || activeActors[k + 1].active && activeActors[k].rankKey == activeActors[k + 1].rankKey && activeActors[k].segY < activeActors[k + 1].segY)
						&& activeActors[k].checkpointIndex < i1) {
					Actor actor;
					actor = activeActors[k];
					activeActors[k] = activeActors[k + 1];
					activeActors[k + 1] = actor;
				}
			}

			activeActors[i2].rank = i2 + 1;
			if (activeActors[i2] == player) {
				goalIndex = activeActors[i2].rank;
			}
		}
	}

	static void resetDrawQueue() {
		drawCount = 0;
		for (int i1 = 0; i1 < drawSlots.length; i1++) {
			drawSlots[i1] = -1;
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

}
