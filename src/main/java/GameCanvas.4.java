import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] intTable;
	static final int[][] colorTable;
	private static boolean[] colorUsed;
	static int cameraX4;
	private static int[] physicsParams;
	private static int brakeForce;
	private static int bossX;
	private static int divX;
	private static int divY;
	private static int fadeColor;
	private static int groundColor;
	private static int fogColorNear;
	private static int blendMode;
	private static int fogNear;
	private static int fogEnd;
	private static int checkpointA, checkpointB;
	static int halfRoadWidth;
	private static int cameraOffset;
	private static int markerColorA, markerColorB;
	private static int cameraDistance;
	static byte carSlot;
	static int carSpeed;
	static int lapOffset;
	static int bitCount;
	static int laneMask;
	private static int circuitCount;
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

	private static void loadTrack2( int trackIdx ) {
		// clear color used flags
		for( int i = 0; i < GameCanvas.colorUsed.length; i++ ) {
			GameCanvas.colorUsed[ i ] = false;
		}
	    try {
	      openResource( "/6" );
		  final int trackIdx2 = trackIdx;
		  final byte[] data = readResource( trackIdx2 );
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
		  
		  checkpointA = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      checkpointA |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      checkpointA |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      checkpointB = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      checkpointB |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      checkpointB |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      index++;
	      index++;
	      index++;

		  halfRoadWidth = ( short )( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      cameraOffset = ( short )( ( ( data[ index++ ] & 0xFF ) << 8 ) | ( data[ index++ ] & 0xFF ) );
	      
	      index++;
	      index++;

		  markerColorA = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      markerColorA |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      markerColorA |= ( ( data[ index++ ] & 0xFF ) << 0 );

		  markerColorB = 0xFF000000 | ( ( data[ index++ ] & 0xFF ) << 16 );
	      markerColorB |= ( ( data[ index++ ] & 0xFF ) << 8 );
	      markerColorB |= ( ( data[ index++ ] & 0xFF ) << 0 );

	      carSlot = (byte)data[ index++ ];

		  // check if is a tunnel
		  GameCanvas.isTunnel = ( ( (data[ index++ ] & 0xFF ) & 0x80 ) != 0 );
	      // get which lanes are possible
		  laneMask = ( data[ index++ ] & 0xFF );
	      
	      // calculate other lane stuff
		  carSpeed = ( halfRoadWidth << 1 ) / carSlot;
	      lapOffset = -( carSpeed * carSlot ) / 2;
	      lapOffset += ( carSpeed / 2 );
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
		
	            frameCounts[ j ] = (byte)data[ index++ ];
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
	            linkFlags[ ii ] = (byte)data[ index++ ];
					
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
			
	            linkKindA[ ii ] = (byte)data[ index++ ];
	            linkKindB[ ii ] = (byte)data[ index++ ];
				
	            linkPairs[ ii ][ 0 ] = (byte)data[ index++ ];
	            linkPairs[ ii ][ 1 ] = (byte)data[ index++ ];
				
	            linkCodes[ ii ] = (byte)data[ index++ ];
	         }
	      }

		  // tile info
	      circuitCount = (short)( ( (data[ index++ ] & 0xFF ) << 8 ) | (data[ index++ ] & 0xFF ) );

		  tileFlags = new byte[ circuitCount ];
		  tileHeights = new short[ circuitCount ];
		  tileOffsets = new short[ circuitCount ];
		  partVisible = new boolean[ circuitCount ];
		  altTileMap = new byte[ circuitCount ];
		  dirsA = new byte[ circuitCount ];
		  tileMeshes = new short[ circuitCount ][][];
		  tileMeshAlt = new short[ circuitCount ][][];
		  tileSprites = new short[ circuitCount ][];
		  cellParams = new short[ circuitCount ][];
		  cellExtras = new short[ circuitCount ][];
		  cellVisited = new boolean[ circuitCount ][];
		  tileAnimData = new byte[ circuitCount ][];

		  // now go back over and set size, etc. 
		  final int[][] heightsTmp = new int[ circuitCount ][];
		  short height = 0;

		  for( int n = 0; n < circuitCount; ++n ) {
	         tileOffsets[ n ] = (short)height;
	         tileHeights[ n ] = (short)data[ index++ ];
			 height += tileHeights[ n ];
	         heightsTmp[ n ] = new int[ tileHeights[ n ] ];
		  }
		  surfaceA = new byte[ height ];
		  surfaceB = new byte[ height ];
		  surfaceC = new byte[ height ];

		for( int n = 0; n < circuitCount; ++n ) {
	         tileFlags[ n ] = (byte)( data[ index++ ] & 0xFF );
	         tileMisc[ n ] = (byte)( data[ index++ ] & 0xFF );
	         altTileMap[ n ] = (byte)( data[ index++ ] & 0xFF );
			dirsA[ n ] = (byte)( data[ index++ ] & 0xFF );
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
				tileAnimData[ n ][ m ] = (byte)data[ index++ ];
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
		new StringBuffer().append( "m_midline = " ).append( midline );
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
							new StringBuffer().append( "count = " ).append( mmCtr ).append( ", DATA.TRACK_SAN01" );
		               	   break;
							
							case 1:
							   // san02
							    decorations[ n ][ m ] = new short[ 4 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
							    decorations[ n ][ m][ 2 ] = pat[ 2 ];
							    decorations[ n ][ m][ 3 ] = pat[ 3];
							    new StringBuffer().append( "count = " ).append( mmCtr ).append( ", DATA.TRACK_SAN02" );
							    break;
							
							case 2:
					            // san03
					            decorations[ n ][ m] = new short[ 2 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
							    new StringBuffer().append( "count = " ).append( mmCtr ).append( ", DATA.TRACK_SAN03" );
					            break;
		      
							case 3:
					            // san04
					            decorations[ n ][ m] = new short[ 3 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 7 ];
							    decorations[ n ][ m][ 2 ] = pat[ 8 ];
							    new StringBuffer().append( "count = " ).append( mmCtr ).append( ", DATA.TRACK_SAN04" );
					           break;
					      
		      				case 4:
					            // san05
					            decorations[ n ][ m] = new short[ 2 ];
							    decorations[ n ][ m][ 0 ] = pat[ 0 ];
							    decorations[ n ][ m][ 1 ] = pat[ 1 ];
							    new StringBuffer().append( "count = " ).append( mmCtr ).append( ", DATA.TRACK_SAN05" );
					           break;
					     }
					} else  {
						decorations[ n ][ m] = pat;

					}
				}
			}
				for( int m = 0; m < 40; ++m ) {
					backdropTiles[ n ][ m ] = (byte)( data[ index++ ] & 0xFF );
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
	      new StringBuffer().append( e ).append( ": loadTrack(" ).append( trackIdx ).append( ")" );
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
	}
}
