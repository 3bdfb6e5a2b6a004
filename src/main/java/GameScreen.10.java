import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	private Menu activeScreen = null;
	private final Menu buffer = new Menu();
	private static boolean active;
	public static final short[] barIcons = new short[] {
		265,
		251,
		272,
		258,
	};
	private static final int[] codeTable2 = new int[] { 195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234 };
	private static final int[][] frameRanges = new int[][] {
		new int[] { 196, 197 },
		new int[] { 199, 200 },
		new int[] { 202, 203 },
		new int[] { 205, 206 },
		new int[] { 208, 209 },
		new int[] { 211, 212 },
		new int[] { 214, 215 },
		new int[] { 217, 218 },
		new int[] { 220, 221 },
		new int[] { 223, 224 },
		new int[] { 226, 227 },
		new int[] { 229, 230 },
		new int[] { 232, 233 },
		new int[] { 235, 236 },
	};
	private static int cachedValue;
	private static int chosenSlot;
	private static byte[] extraData;
	private static byte menuVariant;
	private static int badgeId = -1;
	public static byte stage;
	private static byte stageOrder;
	public static byte stage2;
	private static byte[] flags = new byte[2];
	private static final short[] portraitIds = {
		637, 638, 639, 640, 641
	};
	private static String[][] labels2;
	private static byte choice2;
	private static byte cardCount;
	public static byte[][] units;
	private static Image[][] messagesIcons;
	private static boolean bonusFlag;
	private static int lastAction2 = -1;
	private static boolean dealt;
	public static byte activeUnit;
	public static byte[] levels = new byte[] { 0, 0, 0, 0 };
	private static int tickCounter = 0;
	private static int lastEventTime;
	private static int animPhase;
	private static int animLimit;
	private static byte cardTop;
	private static byte aiState;
	private static byte cardKind;
	public static final byte[] damageTable;
	private static final byte[] pathB;
	private static final byte[] flipTable;
	public static final byte[] directionTable;
	private static final byte[] pathE;
	private static final byte[] anchorTable;
	public static final byte[] pathG;
	private static final byte[] hitboxTable;
	public static final byte[] frameTable;
	public static final byte[] durationTable;
	private static final byte[][] animSequences;
	private static final byte[][] offsetTable;
	private static byte cellY;
	private static byte bombs;
	private static byte ammo;
	private static byte cellB;
	private static byte[] cacheBuffer;
	private static int elapsed;
	public static int highScore;
	public static boolean debugMode;
	private static int frameCounter;
	private static final byte[][] pathTableA;
	private static final byte[][] pathTableB;
	private static final byte[][] pathTableC;
	private static final byte[][] pathTableD;
	private static final byte[][] pathTableE;
	private static final byte[][] pathTableF;
	private static final byte[][] pathTableG;
	private static final int[] fontSizes;
	private static byte difficulty;
	private static byte fadeLevel;
	private static byte[] laneSuits;
	private static final int[][] cellIdTable;
	private static final int[][][] deckB;
	private static final int[][] cellIdTableB;
	private static final int[][] cellIdTableC;
	private static final int[][] cellIdTableD;
	private static final int[][] cellIdTableE;
	private static final int[][] cellIdTableF;
	private static final int[][] cellIdTableG;
	private static int[][] activeIdTable;
	private static byte[] cursorRow;
	private static boolean gameStarted;
	private static byte[] pendingData;
	private static long lastFrameTime;
	private static final short[][] cardFrames;
	private static final int[][] cardColors;
	private static byte lastAction;
	private static byte roundNumber;
	private static byte depth;
	private static byte[] inputBuffer;
	private static byte[] flags2;
	private static byte cursorIndex;
	private static byte focusIndex;
	private static final int[] bonusIds;
	private static byte flagK;
	private static byte flagL;
	private static byte choice;
	private static int animTicks;
	private static byte actionCount;
	private static final short[] bossIds;
	private static byte[] optionOrder;
	private static final byte[][] directionMap;
	private static byte[][] pageTable;
	public static byte background;
	private static byte[] actionIndices;

	private static final void updateTimers() {
		//timer
		GameScreen.elapsed += Core.frameDelta;
		if (GameScreen.background == 4 && GameState.timer > 3000) {
			// cardKind 4 uses a fixed 800 ms interval. Other kinds wait for the randomly chosen
			// highScore.
			if (GameScreen.elapsed > (GameScreen.cardKind != 4 ? GameScreen.highScore : 800)) {
				if (GameScreen.debugMode) {
					cardKind = (byte)(4);
					GameScreen.cardTop = 16;
					GameScreen.debugMode = false;
				} else {
					// Math.abs of a value mod 8 gives 0-7, so cardKind becomes 5-12.
					GameScreen.cardKind = (byte)(5 + Math.abs(nextRandom() % 8));
					if (GameScreen.cardTop == 16) {
						GameScreen.cardTop = 0;
					}
				}
				if (Math.abs(nextRandom() % 5) == 0) {
					if (GameScreen.bombs == 0) {
						GameScreen.bombs = 1;
					} else {
						GameScreen.bombs = 0;
					}
				}
				
				// The next interval is 300, 400 or 500 ms.
				GameScreen.highScore = 300 + Math.abs(nextRandom() % 3) * 100;
				GameScreen.elapsed = 0;
			}
		} else if (GameScreen.background == 0) {
			if (GameScreen.elapsed > GameScreen.highScore) {
				// The lane can reach currentLength, so every lane table needs currentLength+1
				// entries. Past the end, currentType -1 sends the switch to its clearing default.
				if (GameState.currentLane < GameState.currentLength) {
					GameState.currentLane++;
				} else {
					GameState.currentType = -1;
				}
				GameScreen.elapsed = 0;
			}
			switch (GameState.currentType) {
			case 0: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.cardTop = GameScreen.frameTable[GameState.currentLane];
						GameScreen.aiState = GameScreen.hitboxTable[GameState.currentLane];
					} else {
						GameScreen.cardTop = GameScreen.durationTable[GameState.currentLane];
						GameScreen.aiState = 0;
					}
					GameScreen.cardKind = 0;
				}
				break;

			case 1: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.aiState = GameScreen.pathB[GameState.currentLane];
					} else {
						GameScreen.aiState = GameScreen.flipTable[GameState.currentLane];
					}
					GameScreen.cardKind = 0;
					GameScreen.cardTop = GameScreen.directionTable[GameState.currentLane];
				}
				break;

			case 2: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.aiState = GameScreen.pathE[GameState.currentLane];
					} else {
						GameScreen.aiState = GameScreen.anchorTable[GameState.currentLane];
					}
					GameScreen.cardKind = 0;
					GameScreen.cardTop = GameScreen.pathG[GameState.currentLane];
				}
				break;

			case 3: {
					GameScreen.cardTop = GameScreen.damageTable[GameState.currentLane];
					GameScreen.cardKind = 0;
				}
				break;

			default: {
					GameScreen.cardTop = 0;
					GameScreen.aiState = 0;
					GameScreen.cardKind = 0;
				}
				break;
			}
			
			GameScreen.cellY = 0;
			GameScreen.bombs = 0;
			GameScreen.ammo = 0;
			GameScreen.cellB = 0;
			// Unit 0's first byte chooses between two sets of lane tables and packed-pair
			// resources, 1064 and 1063.
			if (GameScreen.units[0][0] == 0) {
				// A table entry of -1 means no offset for that lane. The packed pair gives the
				// high 16 bits to cellY and the low 16 bits to bombs, each cut to a byte.
				if( GameState.currentType != -1 && animSequences[GameState.currentType][GameState.currentLane] > -1) {
					GameScreen.cellY = (byte) (Core.getPackedPair(1064, animSequences[GameState.currentType][GameState.currentLane]) >> 16);
					GameScreen.bombs = (byte) (Core.getPackedPair(1064, animSequences[GameState.currentType][GameState.currentLane]) & 0xFFFF);
				}
			} else {
				if( GameState.currentType != -1 && offsetTable[GameState.currentType][GameState.currentLane] > -1) {
					GameScreen.cellY = (byte) (Core.getPackedPair(1063, offsetTable[GameState.currentType][GameState.currentLane]) >> 16);
					GameScreen.bombs = (byte) (Core.getPackedPair(1063, offsetTable[GameState.currentType][GameState.currentLane]) & 0xFFFF);
				}

				if (GameState.currentType == 3 && GameScreen.cardTop == 15) {
					GameScreen.ammo = (byte) (Core.getPackedPair(1063, 8) >> 16);
					GameScreen.cellB = (byte) (Core.getPackedPair(1063, 8) & 0xFFFF);
				}
			}
			
		} else {
			GameScreen.cellY = 0;
			GameScreen.bombs = 0;
			GameScreen.ammo = 0;
			GameScreen.cellB = 0;
			GameScreen.cardTop = 0;
			GameScreen.aiState = 0;
			// cardKind is kept while stage2 is 4.
			if (GameScreen.stage2 != 4) {
				GameScreen.cardKind = 0;
			}
		}
		
		// animate field
		if ((GameScreen.stage == 1 || GameScreen.stage == 2) && GameScreen.stage2 == 3) {
			frameCounter += Core.frameDelta;
			// About every 1200 ms, each entry has a one-in-three chance of being set to 0, 1 or 2.
			if (frameCounter > 1200) {
				byte shift;
				for (byte i = 0; i < cacheBuffer.length; i++) {					
					if (Math.abs(nextRandom() % 3) == 0) {
						shift = (byte)(Math.abs(nextRandom() %3));
						cacheBuffer[i] = (shift);
					}
				}
				frameCounter = 0;
			}
		}
	}
	
	private static final void prepareCell(final byte slot) {
		actionIndices = new byte[2];
		if (stage == 0) {
			actionIndices[0] = pathTableC[chosenSlot][slot];
			switch (GameScreen.choice2) {
				case 1:
					actionIndices[0] = pathTableD[chosenSlot][slot];
					break;
				case 2:
					actionIndices[0] = pathTableE[chosenSlot][slot];
					break;
				case 3:
					actionIndices[0] = pathTableF[chosenSlot][slot];
					break;
				case 4:
					actionIndices[0] = pathTableG[chosenSlot][slot];
					break;
				default:
					break;
			}
		} else {
			actionIndices[0] = !bonusFlag ? pathTableA[chosenSlot][slot] : pathTableB[chosenSlot][slot];
		}
		actionIndices[1] = 1;
		// actionIndices[1] becomes 0 when unit 0 already holds 10 of that jewel.
		if (units[0][7+actionIndices[0]] >= 10) {//full
			actionIndices[1] = 0;
		}
		short icon = -1;
		if (barIcons != null) {
			// cachedValue indexes barIcons, so it must be 0-3.
			icon = barIcons[cachedValue];
		}
		addMessage(fontSizes[Math.abs(nextRandom() % fontSizes.length)], icon, 0);
	}
	
	private static final void pickSlot() {
		int cardId = -1;
		byte defaultType = 0;
		byte type = 0;
		
		if( stage != 0 && stage <= 4) {
			type = activeUnit;
		} else {
			type = laneSuits[fadeLevel];
		}
		if( stage != 0 && stage <= 4) {
			defaultType = levels[activeUnit];
		} else {
			defaultType = levels[fadeLevel];
		}
		
		// Stages 5-7 leave activeIdTable null, and the draw then falls back to the fixed tables
		// chosen by type.
		if (activeIdTable == null) {
			if( stage == 0) {
				activeIdTable = new int[cellIdTable.length][];
				for( int k = 0; k < activeIdTable.length; k++) {
					activeIdTable[k] = new int[cellIdTable[k].length];
					System.arraycopy(cellIdTable[k], 0, activeIdTable[k], 0, activeIdTable[k].length);
				}
			} else
			if( stage < 5) {
				activeIdTable = new int[deckB[stage-1].length][];
				for( int k = 0; k < activeIdTable.length; k++) {
					activeIdTable[k] = new int[deckB[stage-1][k].length];
					System.arraycopy(deckB[stage-1][k], 0, activeIdTable[k], 0, activeIdTable[k].length);
				}
			} else
			if( stage == 8) {
				activeIdTable = new int[cellIdTableB.length][];
				for( int k = 0; k < activeIdTable.length; k++) {
					activeIdTable[k] = new int[cellIdTableB[k].length];
					System.arraycopy(cellIdTableB[k], 0, activeIdTable[k], 0, activeIdTable[k].length);
				}
			} else
			if( stage == 9) {
				activeIdTable = new int[cellIdTableC.length][];
				for( int k = 0; k < activeIdTable.length; k++) {
					activeIdTable[k] = new int[cellIdTableC[k].length];
					System.arraycopy(cellIdTableC[k], 0, activeIdTable[k], 0, activeIdTable[k].length);
				}
			}
		}
		
		if( activeIdTable != null) {
			// Rows are copied before this point, so removing ids below never alters the static
			// tables. A row emptied by earlier picks has length 0, and the modulo would then throw
			// ArithmeticException, so callers must not draw more ids than a row holds.
			int index = Math.abs(nextRandom()) % activeIdTable[defaultType].length;
			cardId = activeIdTable[defaultType][index];
			//remove the picked id
			if( stage == 0 || stage >=8) {
				int[] tempCardSetB = new int[activeIdTable[defaultType].length-1];
				for( byte i = 0; i < tempCardSetB.length; i++) {
					if( i < index) {
						tempCardSetB[i] = activeIdTable[defaultType][i];
					} else {
						tempCardSetB[i] = activeIdTable[defaultType][i+1];
					}
				}
				activeIdTable[defaultType] = tempCardSetB;
			}
		    
		} else {
			if (type == 0) {
				cardId = cellIdTableF[defaultType][Math.abs(nextRandom()) % cellIdTableF[defaultType].length];
			} else if (type == 1) {
				cardId = cellIdTableD[defaultType][Math.abs(nextRandom()) % cellIdTableD[defaultType].length];
			} else if (type == 2) {
				cardId = cellIdTableG[defaultType][Math.abs(nextRandom()) % cellIdTableG[defaultType].length];
			} else if (type == 3) {
				cardId = cellIdTableE[defaultType][Math.abs(nextRandom()) % cellIdTableE[defaultType].length];
			}
		}
		
		short icon = -1;
		if (barIcons != null) {
			icon = barIcons[type];
		}
		// Example: levels 3-4 give cardKind 1, levels 1-2 give 2, and anything else gives 3.
		if( defaultType == 4 || defaultType == 3) {
			cardKind = (byte)(1);
			lastAction2 = 76;
		} else
		if( defaultType == 2 || defaultType == 1) {
			cardKind = (byte)(2);
			lastAction2 = 77;
		} else {
			cardKind = (byte)(3);
			lastAction2 = 75;
		}
		addMessage(cardId, icon, 2);
		// Advancing fadeLevel makes the next call outside stages 1-4 use the next lane's suit and
		// level.
		fadeLevel++;
	}
	
	
	private static void startLevel() {
		int imageId = 0;
		int messageId = 70;
		stageOrder = stage;
		
		if( difficulty == 1) {
			if( stage == 0) {
				activeUnit = (byte) (Math.abs(nextRandom() % 4));
				extraData = new byte[codeTable2.length];
				for( byte i = 0; i < extraData.length; i++) {
					extraData[i] = (byte) (i);
				}
				if (portraitIds != null) {
					flags[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				flags[1] = (byte) (Math.abs((nextRandom() % 2)));
			} else {
				//drop the units listed in cursorRow
				if( stage > 4) {
					byte k = 0;
					// cursorRow must hold distinct unit indexes below cardCount. Otherwise the new
					// array size does not match the number of units kept.
					byte[][] updateScreenB = new byte[cardCount-cursorRow.length][12];
					for( byte i = 0; i < cardCount; i++) {
						boolean skip = false;
						for( byte j = 0; j < cursorRow.length; j++) {
							if( i == cursorRow[j]) {
								skip = true;
							}
						}
						if( !skip) {
							updateScreenB[k] = units[i];
							k++;
						}
					}
					cardCount -= cursorRow.length;
					units = updateScreenB;
				}
				//remove chosen slot
				byte[] updateScreenB = new byte[extraData.length-1];
				for( byte i = 0; i < updateScreenB.length; i++) {
					if( i < chosenSlot) {
						updateScreenB[i] = extraData[i];
					} else {
						updateScreenB[i] = extraData[i+1];
					}
				}
				extraData = updateScreenB;
				//append a page entry
				byte[][] updateScreen;
				if( pageTable == null) {
					updateScreen = new byte[1][4];
				} else {
					updateScreen = new byte[pageTable.length+1][4];
					for( byte i = 0; i < pageTable.length; i++) {
						updateScreen[i] = pageTable[i];
					}
				}
				// Column 3 stores flags[0] before it is re-rolled below. Column 2 is left at 0.
				updateScreen[updateScreen.length-1][0] = (byte) (stage-1);
				updateScreen[updateScreen.length-1][1] = 2;
				updateScreen[updateScreen.length-1][3] = flags[0];
				pageTable = updateScreen;
				
				if (portraitIds != null) {
					flags[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				flags[1] = (byte) (Math.abs((nextRandom() % 2)));
			}
			
			int h = 0;
			for( byte i = 0; i < units.length; i++) {
				byte jewelType;
				if (i != 0) {
					jewelType = (byte)(Math.abs(nextRandom()%5));
				} else {
					// Unit 0 gets the jewel picked by prepareCell, so prepareCell must run before
					// startLevel.
					jewelType = actionIndices[0];
				}
				if( jewelType > -1) {
					addCount(i, jewelType, (byte) 1);
				}
			}
			
			if (stage < 9) {
				gameStarted = true;
			}

		} else {
			messageId = 71;
		}
		stage2 = 6;
		if( stage < 9 || difficulty == 0) {
			Core.changeState(48);
			if( messageId > -1) {
				Core.playSound(messageId, 1);	
			}
		} else {
			Core.changeState(5);
		}
	}
	
	private static final void addCount( byte unitId, byte index, byte count) {
		if( unitId == 0 && pendingData == null) {
			pendingData = new byte[]{-1,-1};
		}
		// Counts are kept from column 7 onward and capped at 10. A count already at 10 ignores
		// further adds.
		if( units[unitId][index+7]< 10) {
			units[unitId][index+7] += count;
			if( units[unitId][index+7] >= 10) {
				// Only unit 0 records which jewels reached the cap, and at most two. A third one
				// in the same round overwrites pendingData[1].
				if( unitId == 0) {
					if( pendingData[0] == -1) {
						pendingData[0] = index;
					} else {
						pendingData[1] = index;
					}
				}
				units[unitId][index+7] = 10;
			}
		}
	}
	
	// 48-bit linear congruential generator, returns the upper 32 bits
	public static final int nextRandom() {
		// The seed lives in lastFrameTime and uses the same multiplier, increment and 48-bit mask
		// as java.util.Random, so a given seed always replays the same sequence. The result can be
		// negative, which is why callers wrap it in Math.abs.
		lastFrameTime *= 25214903917L;
		lastFrameTime += 11L;
		return (int)((lastFrameTime &= 281474976710655L) >>> 16);
	}
	
	private static void drawTiles( int x, int y, int w, int h, int resId, Graphics g) {
		if( resId > -1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.setClip(x, y, w, h);
			
			int currentX = x;
			int currentY = y;
			int kX = Core.getImageSize(resId, 0);
			int kY = Core.getImageSize(resId, 1);
			// Image width and height must be positive, or this loop never ends. Tiles overrun the
			// last row and column, and the clip set above trims them.
			while (true) {
				if (currentX < x + w) {
					Core.drawImage(currentX, currentY, resId, Graphics.LEFT | Graphics.TOP, 0);
					currentX += kX;
					continue;
				}
				if (currentY + kY >= y + h) {
					// The caller's clip is restored before returning.
					g.setClip(clipX, clipY, clipW, clipH);
					return;
				}
				currentY += kY;
				currentX = x;
			}
		}
	}

	// nine-patch frame, or a plain rectangle when no frame images are set
	private final void drawCard(int x, int y, int w, int h, byte type, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Row layout: [0] center tile, [1] top edge, [2] bottom edge, [3] left edge, [4] right
		// edge, [5-8] corners in the order top-left, top-right, bottom-left, bottom-right, and [9]
		// an optional caption.
		if( cardFrames != null && cardFrames[type][0] > -1) {
			int innerX = x + Core.getImageSize(cardFrames[type][5], 0);
			int innerY = y + Core.getImageSize(cardFrames[type][5], 1);
			// Example: w=100 with 8-pixel left and right corners gives innerW=84.
			int innerW = w - (Core.getImageSize(cardFrames[type][5], 0) + Core.getImageSize(cardFrames[type][6], 0));
			int innerH = h - (Core.getImageSize(cardFrames[type][5], 1) + Core.getImageSize(cardFrames[type][7], 1));
			//center
			g.setClip(innerX, innerY, innerW, innerH);
			
			drawTiles(innerX, innerY, innerW, innerH, cardFrames[type][0], g);
			
			//horizontal
			g.setClip(innerX, y, innerW, h);
			for( int u = innerX; u < innerX+innerW; u+= Core.getImageSize(cardFrames[type][1], 0)) {
				Core.drawImage(u, y, cardFrames[type][1], Graphics.LEFT | Graphics.TOP, 0);
				Core.drawImage(u, y+h, cardFrames[type][2], Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			//vertical
			g.setClip(x, innerY, w, innerH);
			for( int u = innerY; u < innerY+innerH; u+= Core.getImageSize(cardFrames[type][3], 1)) {
				Core.drawImage(x, u, cardFrames[type][3], Graphics.LEFT | Graphics.TOP, 0);
				Core.drawImage(x+w, u, cardFrames[type][4], Graphics.RIGHT | Graphics.TOP, 0);
			}
			//corners
			g.setClip(x, y, w, h);
			Core.drawImage(x, y, (cardFrames[type][5]), Graphics.LEFT | Graphics.TOP, 0);
			Core.drawImage(x+w, y, (cardFrames[type][6]), Graphics.RIGHT | Graphics.TOP, 0);
			Core.drawImage(x, y+h, (cardFrames[type][7]), Graphics.BOTTOM | Graphics.LEFT, 0);
			Core.drawImage(x+w, y+h, (cardFrames[type][8]), Graphics.BOTTOM | Graphics.RIGHT, 0);

			// caption
			g.setClip(innerX, innerY, innerW, innerH);
			if (cardFrames[type][9] > -1) {
				Core.drawImage(x+(w>>1), y+(h>>1), cardFrames[type][9],Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			g.setClip(x, y, w, h);
		} else {
			//draw default
			g.setColor(cardColors[type][0]);
			g.fillRect(x, y, w, h);
			g.setColor(cardColors[type][1]);
			g.drawRect(x, y, w-1, h-1);
			
		}

		// badge
		if (activeScreen != null && ( activeScreen.id == 59 || activeScreen.id == 39)) {
			if (badgeId > -1) {
				if (menuVariant == 3) {
					y += 5;
				}
				// The badge sits at 1/32 of the width from the left edge. It drops by 5 pixels for
				// menu variant 3.
				Core.drawImage(x + (w >> 5), y + (h >> 1), badgeId, Graphics.VCENTER | Graphics.LEFT, 0);
			}
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	private static final void updateRound() {
		lastAction = (-1);
		focusIndex = (-1);
		actionCount = 0;
		boolean updateScreen = true;
		
		// stage2 != 8 means this is the first call of the round. Setting stage2 to 8 below makes
		// later calls skip this setup.
		if (stage2 != 8) {
			//first round
			cursorIndex = 1;
			// Example: stages 0-3 give 2 rounds, stages 4-6 give 3, and later stages give 4.
			roundNumber = (byte)(stage < 4 ? 2 : (stage < 7 ? 3 : 4));
			if (stage > 1) {
				if (bossIds != null) {
					optionOrder = new byte[stage-1];
					for( byte i = 0; i < optionOrder.length; i++) {
						optionOrder[i] = (byte)(Math.abs(nextRandom() % bossIds.length));
					}
				}
			}
			
			depth = roundNumber;
			inputBuffer = new byte[roundNumber-1];
			for( byte i = 0; i < inputBuffer.length; i++) {
				inputBuffer[i] = (-1);
			}
			flags2 = new byte[6];
			flags2[1] = (0);
			if( stage > 1) {
				flags2[2] = (0);
			} else {
				flags2[2] = (-1);
			}
			if( stage > 2) {
				flags2[3] = (0);
			} else {
				flags2[3] = (-1);
			}
			if( stage >= 3) {
				flags2[5] = (0);
			} else {
				flags2[5] = (-1);
			}
			if( stage > 4) {
				flags2[0] = (0);
			} else {
				// -1 marks a slot the current stage has not unlocked. 0 marks an open slot.
				flags2[0] = (-1);
			}
			flags2[4] = flagL;
			stage2 = 8;
			choice = (0);
			updateScreen = false;
		}

		if( depth > 0) {
			if( roundNumber-depth == 1 && choice < 1) {
				choice = (1);
				updateScreen = false;
			} else
			if( roundNumber-depth == 2 && choice < 2) {
				choice = (2);
				updateScreen = false;
			} else
			if( roundNumber-depth == 3 && choice < 3) {
				choice = (3);
				updateScreen = false;
			}
		} else {
			// depth reaches 0 after the last round and shows the closing text once. The decrement
			// to -1 makes the next call deal jewels to the other units instead.
			if( depth == 0) {
				if( stage == 2 ||  stage == 3) {
					applyChoice((byte) 5);
				}
				choice = (-1);
				String label = Core.getText(84);
				if( stage <= 2) {
					label = Core.getText(82);
				} else
				if( stage <= 4) {
					label = Core.getText(83);
				} else
				if( stage == 8) {
					label = Core.getText(85);
				} else
				if( stage == 9) {
					label = Core.getText(86);
				}
				addTextMessage(444, -1, new String[] { label } , 5);
				depth--;
			} else {
				for( int i = 1; i < units.length; i++) {
					for( int k = 0; k < roundNumber; k++) {
						byte index = (byte)(Math.abs(nextRandom()%6));
						int jewelId = (-1);
						if( index == 1) {
							if( Math.abs(nextRandom()%2) == 0) {
								jewelId = 11;
							} else {
								jewelId = 10;
							}
						} else {
							// The roll is 60-99, so 30 of its 40 values pass, a 75% chance.
							if( (60+Math.abs(nextRandom()%40)) >= 70)  {
								switch (index) {
									case 0:jewelId = 7;
									break;
									case 2:jewelId = 8;
									break;
									case 3:jewelId = 9;
									break;
									case 4:
									case 5:jewelId = 9;
									break;
									default:
									break;
								}
							}
						}
						if(jewelId > -1) {
							units[i][jewelId]++;
							if( units[i][jewelId] > 10) {
								units[i][jewelId] = 10;
							}
						}
					}
				}
				dealt = true;
			}
		}
		
		//auto
		if( choice > -1 && updateScreen == false) {
			// choice > -1 here requires stage >= 1, since directionMap is indexed by stage-1.
			if( choice < directionMap[stage-1].length) {
				if( directionMap[stage-1][choice] != -1) {
					applyChoice(directionMap[stage-1][choice]);
				}
			}
		}

		if( stage > 1 && depth > 0) {
			if( units[0][10] >= 5) {
				// flagK and flagL are -1 until triggered, so each unlock message fires only once.
				if( flagK == -1) {
					flagK = (0);
					actionCount = 2;
					focusIndex = 1;
					addMessage(513, -1, 5);
				}
			}
			
			if( units[0][11] >= 5) {
				if( flagL == -1) {
					flagL = (0);
					cursorIndex = 4;
					focusIndex = 4;
					flags2[4] = flagL;
					addMessage(512, -1, 5);
				}
			}
		}

		if( focusIndex != -1) {
			animTicks = 0;
		}
		
		// pendingData is filled by addCount and reported once here. Clearing it lets the next
		// round collect fresh entries.
		if( pendingData != null) {
			if( pendingData[0] > -1) {
				addMessage(bonusIds[pendingData[0]], -1, 5);
			}
			if( pendingData[1] > -1) {
				addMessage(bonusIds[pendingData[1]], -1, 5);
			}
			pendingData = null;
		}
	}
	
}
