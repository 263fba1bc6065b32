import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] cellSteps;
    private static int[] dirTable;
    static final int[][] colorTable;
    private static String[] labels;
    private static int[] dist;
    static long startTime;
    
    static boolean mirrored;
    
    private static int[] charWidths;

    private static Sprite[] textures;

    static boolean paused;

	static int elapsedFrames;
	
    private static int horizonY;
    static int cameraAngle2;
    private static int cameraAngle;
    static int mirrorMode;
    private static int horizonY2;
    static boolean blinking;
	
    private static int fogColorNear;
    private static int blendMode;
    private static int fogNear;
    private static int fogEnd;
	
    static short[] tileHeights;
    static int cameraRow;
	
    static int[][] edgeTypes;
	
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraOffsetZ;
	
    private static int[] polyIndices;
    private static int[] depthTable;
    private static int[] currentVerts;
    private static int[] relativeVerts;
    private static int[] screenVerts;
    private static int[] clipVerts;
    private static int[] rotatedVerts;
	
    private static int vertIdxX;
    private static int vertIdxY;
    private static int vertIdxZ;
	
    private static int currentColor;
    private static int fogFactor;
    
    private static int vertexCount;
	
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
	
    private static int[] lastVerts;
    private static int[] lastState;
    private static long[] normalScratch;
	
    private static int currentTime;
	
    private static int lineX;
    private static int cosAngle;
    private static int cameraX2;
    private static int cameraZ;
	
    static int currentSide;
    static int[] accelTable;
    static int[] angleTable2;
	
    private static byte[][] textureData;

    static boolean mirrored2;

    private static int clipTop;
	
    static Actor player;
    static boolean hasTarget;
    static short[][] cellAttributes;

    public static Graphics graphics = null;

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
					if((player.facing == 1 || player.facing == 3) ^ mirrored2) {
						return;
					}
				} else if((player.facing == 0 || player.facing == 2) ^ mirrored2) {
					return;
				}
			}

			if((currentVerts[10] & 0x10000) != 0) {
				if((currentVerts[10] & 0x8000) != 0) {
					if(((player.facing == 1 || player.facing == 3) ? 1 : 0) != (mirrored2 ? 0 : 1)) {
						return;
					}
				} else if(((player.facing == 0 || player.facing == 2) ? 1 : 0) != (mirrored2 ? 0 : 1)) {
					return;
				}
			}

			if(z1 < 256)
				return;
			
			if(z2 < 256)
				return;
			
			if(z3 < 256)
				return;
			
			int lowerY2 = horizonY2 - (y3 * elapsedFrames) / z2;
			int lowerY1 = horizonY2 - ((y1 + y3 - y2) * elapsedFrames) / z1;
			
			x1 = 160 + (x1 * elapsedFrames) / z1;
			y1 = horizonY2 - (y1 * elapsedFrames) / z1;
			x2 = 160 + (x2 * elapsedFrames) / z2;
			y2 = horizonY2 - (y2 * elapsedFrames) / z2;
			
			if((currentVerts[10] & 0x400) != 0 && x1 >= x2)
				return;
			
			boolean flag2 = false;

			if((currentVerts[10] & 0x4000) != 0)
				flag2 = true;

			if(x1 > x2) {
				flag2 = !flag2;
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
			int image_id = currentVerts[9] & 0xFF;
			int image_id2 = (currentVerts[9] >> 16) & 0xFF;
			int palette_id = (currentVerts[9] >> 8) & 0x7F;
			textures[image_id].setPalette(palette_id);
			
			try {
                textures[image_id].drawPerspective(graphics, image_id2, x1, x2, y1, y2, lowerY2, lowerY1, flag2 ? 1 : 0);
			}
			catch(Exception exception) {
				(new StringBuffer()).append("Perspective Sprite Error :: texture_id = ").append(image_id).append("; frame = ").append(image_id2).append("; pal = ").append(palette_id);
				exception.printStackTrace();
			}
			return;
		}
		
		if(z1 != lastState[1]) {
			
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
		
		boolean flag1 = false;
		
		if(clipTop > 0) {
			if(y1 + horizonY < 0 ||
			   y2 + horizonY < 0 ||
			   y3 + horizonY < 0) {
				flag1 = true;
				setClipRect(graphics, 0, 0, 320, clipTop);
			}
		}
		
		if(x1 != lastState[0] || z1 != lastState[1]) {
			screenX1 = 160 + (x1 * elapsedFrames) / z1;
		}
		
		if(y1 != lastState[2] || z1 != lastState[1]) {
			screenY1 = horizonY2 - (y1 * elapsedFrames) / z1;
		}
		
		if(x2 != lastState[3] || z2 != lastState[4]) {
			screenX2 = 160 + (x2 * elapsedFrames) / z2;
		}
		
		if(y2 != lastState[5] || z2 != lastState[4]) {
			screenY2 = horizonY2 - (y2 * elapsedFrames) / z2;
		}
		
		if((currentVerts[10] & 4) == 0) {
			if(x3 != lastState[6] || z3 != lastState[7]) {
				screenX3 = 160 + (x3 * elapsedFrames) / z3;
			}
			
			if(y3 != lastState[8] || z3 != lastState[7]) {
				screenY3 = horizonY2 - (y3 * elapsedFrames) / z3;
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
		
		copyInts(poly, lastState, 0, 0, 10);
		
		if(flag1)
			resetViewport();
	}

    private static void drawRow(int index, boolean isAhead, boolean isZAxis, boolean mirror)
	{
		if(index < 0) {
			index = 20 + tileHeights[player.zone] + index;
		}
		
		int orderedIndex = index;
		
		if(!isZAxis) {
			orderedIndex += 20;
		}
		
		int tileIndex = orderedIndex - tileHeights[player.zone];
		int consumeIndex = isAhead ? (orderedIndex << 1) : ((orderedIndex << 1) + 1);
		
		if (consumeIndex < 0) return;
		if (consumeIndex >= (40 + tileHeights[player.zone]) << 1) return;
        
        int startVert = depthTable[consumeIndex];
		int endVert = orderedIndex == (40 + tileHeights[player.zone]) - 1 && !isAhead ? currentTime : depthTable[consumeIndex + 1];
		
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
			copyInts(polyIndices, currentVerts, i * 11, 0, 11);
			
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
					
					if(cameraRow >= 0 && hasTarget) {
						rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * cosFixed(cameraAngle2) + currentVerts[vertIdxX] * cosOf(cameraAngle2));
						rotatedVerts[vertIdxY] = fromFixed(currentVerts[vertIdxY] * cosOf(cameraAngle2) - currentVerts[vertIdxX] * cosFixed(cameraAngle2));
					} else
					if(cameraRow < 0 && player.zonePosition < tileHeights[player.zone]) {
						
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
					if(cameraRow >= 0) {
						rotatedVerts[vertIdxX] = fromFixed(currentVerts[vertIdxY] * cosFixed(cameraAngle) + currentVerts[vertIdxX] * cosOf(cameraAngle));
						rotatedVerts[vertIdxY] = fromFixed(currentVerts[vertIdxY] * cosOf(cameraAngle) - currentVerts[vertIdxX] * cosFixed(cameraAngle));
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
		
		
		int mirrorRange = cameraRow >= 0 ? 10 : 4;
		if(isZAxis) {
			if(!mirror && index == 10 + tileHeights[player.zone] - (player.halfStep ? 1 : 0)) {
				for(int i = (10+tileHeights[player.zone]) - mirrorRange; i < 10+tileHeights[player.zone]; i++) {
					drawRow(i, isAhead, false, true);
				}
				
				for(int i = (10+tileHeights[player.zone]+mirrorRange) - 1; i >= 10+tileHeights[player.zone]; i--) {
					drawRow(i, isAhead, false, true);
				}
			}
		} else {
			if(!mirror && index == 10 + tileHeights[player.zone] - (player.halfStep ? 1 : 0)) {
				for(int i = (10+tileHeights[player.zone]) - mirrorRange; i < 10+tileHeights[player.zone]; i++) {
					drawRow(i, isAhead, true, true);
				}
				
				for(int i = (10+tileHeights[player.zone]+mirrorRange) - 1; i >= 10+tileHeights[player.zone]; i--) {
					drawRow(i, isAhead, true, true);
				}
			}
		}
	}

}
