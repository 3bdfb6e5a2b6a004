import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	//Menu currently shown on the screen
	private Menu activeScreen = null;
	private final Menu baseMenu = new Menu();
	private static byte savedState;
	//Screen rebuilt when the game resumes
	private static int returnScreenId;
	private static byte savedSubState;
	private static boolean inputLocked;
	private int phase2 = 1;
	private static byte selectedIndex = 0;
	private static final int[] titleIds = {123, 122};
	private static final int[][] iconFrames = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
	private static final int[] modeIconIds = {118, 116, 117, 119, 120};
	private static final int[] modeLabelIds = {68, 66, 67, 65, 69};
	private static final int[] frameIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
	public static final short[] barIcons = {265, 251, 272, 258};
	private static final int[] tileBaseIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
	/**
	 * Parallel to tileBaseIds, with 14 entries each and two variants per base.
	 */
	private static final int[][] tileVariantIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
			{214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
	private static final int[][] markerPairIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
	private static final int[][] cursorPairIds = {{171, 172}, {174, 175}};
	private static final int[] extraSpriteIds = {759, 760, 761, 762, 763};
	private static byte[] buffer2;
	private static int counter2;
	//Menu state saved when the game is interrupted
	private static int savedMenuId;
	private static int savedMenuIndex = -1;
	private static int savedMenuOffset = 0;
	private static final short[] hintTextIds = {298, 299, 300, 301};
	private int index;
	private long startTime;
	//Update prompt display color (white)
	private static final int[] backgroundColors = {0xFFFFFF, 0xFFFFFF};
	private static final int[] confirmIds = {218, 625};
	/**
	 * backgroundColors, confirmIds and timeouts are all indexed by this.index, so they must keep
	 * the same length.
	 */
	private static final int[] timeouts = {3000, 3000};
	private boolean suspended;
	private static boolean disabled;
	private static String[][] labelGrid = new String[5][5];
	private static String[] labels;
	public static byte phase;
	public static byte stage;
	public static byte stage2;
	private static String[][] stringTable;
	private static byte cardCount;
	public static byte[][] units;
	private static final int[][] codeTablePairs8 = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
	private static byte[][] cells;
	private static String[] languageCodes = {
		"EN",
		"FR",
		"ES",
		"DE",
		"IT",
	};
	private static String currentText = "";
	private static int currentLocaleIndex;

	//Advertisements read from the application properties
	private static int adverbCount = 0;
	private static Image[][] adverbImages;
	private static int adverbLocaleCount = 1;
	private static String[] adverbLocales = null;
	private static String[][] adverbImageNames;
	private static String[][] adverbDescriptions;
	private static String[][] adverbUrls;
	private static boolean adsLoaded = false;

	private static int centerX;
	private static int centerY;
	//Force redrawing of entire screen flag
	private static boolean needsRedraw = true;
	private static boolean boardDone;
	private static int labelSpriteId = -1;
	private Menu highlightItem;
	private static byte difficulty3;
	private static int markerX;
	private static int markerY;
	private static byte[] cursorRow;
	private static int bonusTimer;
	private static byte bonusPhase;
	private static short[] bonusSprites;
	private static boolean confirmMode;
	public static byte background;

	/**
	 * Update type 1 draws a game frame, type 2 repaints the screen, and phase2 2 shows prompts
	 * instead. The method always returns 0.
	 */
	public final int updateAndDraw(int nElapsedTicks, int nUpdateType) {
		//Acquire the Graphics.
		Graphics g = Commander.getGraphics();

		if (phase2 == 2) {
			//If there is no update prompt to be shown...
			if (this.index < 0) {
				paintScreen(g);

				//Update the displayed screen.
				advancePage();
			} else {
				//Fill in the background according to the current prompt.
				g.setColor(backgroundColors[this.index]);
				g.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);

				//Draw the prompt image centered.
				int imgId = confirmIds[this.index];
				// Centers the image using info 0 and 1 as its size and adds info 2 and 3 as
				// offsets. On a 240 wide screen, a size of 100 gives x 70 plus the offset.
				Commander.drawImage(
					((Commander.screenWidth - Commander.getImageInfo(imgId, 0)) / 2) + Commander.getImageInfo(imgId, 2),
					((Commander.screenHeight - Commander.getImageInfo(imgId, 1)) / 2) + Commander.getImageInfo(imgId, 3),
					imgId, 0, false);

				//If the displaying time for the image is over...
				if ((System.currentTimeMillis() - this.startTime) > timeouts[this.index]) {
					//Update the displayed screen.
					advancePage();
				}
			}
		} else if (nUpdateType == 1) {
			// Game drawing needs phase2 4, a nonzero stage2 and unlocked input. The menu refresh
			// and transition below run regardless.
			if ((phase2 == 4) && (stage2 != 0) && (!inputLocked)) {
				Graphics g2 = Commander.getGraphics();

				// While disabled or while a menu is open, the whole screen is repainted every
				// frame.
				if ((disabled) || (this.activeScreen != null)) {
					//The entire screen is updated.
					needsRedraw = true;
				}

				if (phase == 0) {
					// Stages 7 and 8 skip the background and status bar here. Stage 8 draws them
					// in the background block below instead.
					if ((stage2 != 7) && (stage2 != 8)) {
						//Draw the background.
						drawBackground(g2);

						//Draw the status bar.
						drawStatusBar();

						if ((stage != 1) && (stage != 2)) {
							if ((stage == 9) && (boardDone) && (cursorRow[0] != 0)) {
								PuzzleGame.hitEffect.update();
								PuzzleGame.burstEffect.update();
								PuzzleGame.comboEffect.update();
							}
						} else {
							int[] aTileX = new int[] {
								centerX - 23, centerX + 23, centerX - 47, centerX + 47
							};
							int[] aTileY = new int[] {
								centerY - 11, centerY - 11, centerY, centerY
							};
							// Only four positions exist, so cells must hold at most four entries
							// or the lookup runs past the arrays.
							for (byte nCell = 0; nCell < cells.length; nCell++) {
								drawCell(aTileX[nCell], aTileY[nCell], nCell, cells);
							}
						}

						if ((stage2 != 1) && (stage2 != 5)) {
							drawDefaultTile(centerX, centerY);
						}
					}

					switch (stage2) {
						case 1: {
							//Create the information box only when no menu is shown.
							highlightItem = null;
							if (this.activeScreen == null) {
								highlightItem = new Menu();
								highlightItem.setTitle("", -1, 1);
								highlightItem.setStyle(9, 86);
							}
							StringBuffer textPrefix = new StringBuffer();
							int[] aTileX, aTileY;

							switch (stage) {
								case 3:
								case 4:
									{
										int nTileOffsetX = centerX + 9;
										int nTileOffsetY = centerY + 22;
										aTileX = new int[] {
											nTileOffsetX - 57, nTileOffsetX - 19, nTileOffsetX + 19,
											nTileOffsetX - 38, nTileOffsetX, nTileOffsetX + 38
										};
										aTileY = new int[] {
											nTileOffsetY - 11, nTileOffsetY - 11, nTileOffsetY - 11,
											nTileOffsetY, nTileOffsetY, nTileOffsetY
										};

										// Of the six positions, the first three hold cells and the
										// last three (3 + i) hold card tiles.
										for (byte nCornerTileIndex = 0; nCornerTileIndex < 3; nCornerTileIndex++)
										{
											drawCell(aTileX[nCornerTileIndex], aTileY[nCornerTileIndex], nCornerTileIndex, cells);
										}

										for (byte nCardTileIndex = 0; nCardTileIndex < 3; nCardTileIndex++)
										{
											drawTile(aTileX[3 + nCardTileIndex], aTileY[3 + nCardTileIndex], nCardTileIndex);
										}
										break;
									}
								case 5:
								case 6:
									{
										int nBasePosOffsetX = centerX - 19;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 38, nBasePosOffsetX, nBasePosOffsetX + 38, nBasePosOffsetX + 76
										};
										aTileY = new int[] {
											nBasePosOffsetY - 11, nBasePosOffsetY, nBasePosOffsetY, nBasePosOffsetY - 11
										};

										//The first tile shown depends on the difficulty.
										int nCornerTileIdBegin = 0;
										if (difficulty3 == 3) {
											nCornerTileIdBegin = 8;
										} else if (difficulty3 == 2) {
											nCornerTileIdBegin = 4;
										}

										for (byte nTileIndex = 0; nTileIndex < 4; nTileIndex++)
										{
											drawTile(aTileX[nTileIndex], aTileY[nTileIndex], (byte)(nTileIndex + nCornerTileIdBegin));

											String strTileInfoText;
											// Only overall index 0 uses iconFrames, which has 6
											// columns; the others use codeTablePairs8, which has
											// 9. In both, units[i][0] picks row 0 or 1 and
											// units[i][6] picks the column.
											if (nTileIndex + nCornerTileIdBegin != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex + nCornerTileIdBegin][0]][units[nTileIndex + nCornerTileIdBegin][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											// Entries are separated by commas. After the fourth
											// entry, ".." is appended only when difficulty3 is
											// above 1.
											if (nTileIndex < 3) {
												textPrefix.append(", ");
											} else if (difficulty3 > 1) {
												textPrefix.append("..");
											}
										}
										break;
									}
								case 7:
									{
										int nBasePosOffsetX = centerX - 19;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 19, nBasePosOffsetX + 19, nBasePosOffsetX + 57,
											nBasePosOffsetX, nBasePosOffsetX + 38
										};
										aTileY = new int[] {
											nBasePosOffsetY - 11, nBasePosOffsetY - 11, nBasePosOffsetY - 11,
											nBasePosOffsetY, nBasePosOffsetY
										};

										for (byte nTileIndex = 0; nTileIndex < 5; nTileIndex++)
										{
											drawTile(aTileX[nTileIndex], aTileY[nTileIndex], nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex][0]][units[nTileIndex][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 4) {
												// A line break after the third entry splits the five
												// names into lines of three and two.
												textPrefix.append(((nTileIndex != 2) ? ", " : ",\n "));
											}
										}
										break;
									}
								case 8:
									{
										int nBasePosOffsetX = centerX;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 38, nBasePosOffsetX, nBasePosOffsetX + 38
										};

										for (byte nTileIndex = 0; nTileIndex < 3; nTileIndex++)
										{
											drawTile(aTileX[nTileIndex], nBasePosOffsetY, nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex][0]][units[nTileIndex][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 2)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								case 9:
									{
										int nBasePosOffsetX = centerX;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 19, nBasePosOffsetX + 19
										};

										for (byte nTileIndex = 0; nTileIndex < 2; nTileIndex++)
										{
											drawTile(aTileX[nTileIndex], nBasePosOffsetY, nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[1][0]][units[1][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 1)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								default:
									break;
							}

							if (highlightItem != null)
							{
								if (stage >= 5)
								{
									// The card count line is left out for stage 5 below difficulty
									// 3 and for stage 6 below difficulty 2. From stage 7 on it is
									// always shown.
									if (((stage != 5) || (difficulty3 >= 3)) && ((stage != 6) || (difficulty3 >= 2))) {
										highlightItem.addItem(new MenuItem(Commander.formatText(169,
											new String[] { String.valueOf(cardCount) }), -1, highlightItem, -1));
									}
									highlightItem.addItem(new MenuItem(textPrefix.toString(), -1, highlightItem, -1));
								}
								else
								{
									highlightItem.addItem(new MenuItem(Commander.getText(159), -1, highlightItem, -1));
								}
								highlightItem.setAttribute(3, 32);
								// Items are added before getExtent is read, so the box height
								// includes them. The box's bottom then sits on the bottom margin:
								// for a 320 high screen, 60 high box and 8 margin, y is 252.
								highlightItem.setAttribute(10, Commander.screenHeight - (highlightItem.getExtent(1) + Commander.getBottomMargin()));
								highlightItem.setAttribute(2, 0);
								highlightItem.refresh();
							}
							break;
						}
						case 5:
							drawModeMenu();
							break;

						case 8:
							// Confirm mode takes precedence, and the HUD is drawn only when no
							// background is selected.
							if (confirmMode) {
								drawOptions();
								break;
							}
							if (background == -1) {
								drawHud();
							}
							break;

						default:
							break;
					}//end::switch(stage2)
				}

				if (background != -1) {
					if ((phase == 1) || (stage2 == 8)) {
						//Draw the background.
						drawBackground(g2);
					}

					switch (background) {
						case 0:
							PuzzleGame.drawTileBackdrop();
							if ((phase == 1) || (stage2 == 8)) {
								drawDefaultTile(centerX, centerY);
							}
							break;

						case 1:
							PuzzleGame.drawFieldBackdrop();
							break;

						case 2:
							PuzzleGame.drawStripeBackdrop();
							break;

						case 3:
							PuzzleGame.drawWaveBackdrop();
							break;

						case 4:
							if ((phase == 1) || (stage2 == 8)) {
								drawDefaultTile(centerX, centerY);
							}
							Commander.drawImage(centerX, centerY, 619, 0, false);
							PuzzleGame.paintScene(g2);
							break;

						default:
							break;
					}

					if ((phase == 1) || (stage2 == 8)) {
						//Draw the status bar.
						drawStatusBar();
					}

					// Cleared only after a background was drawn. With background -1 the flag keeps
					// its value.
					needsRedraw = false;
				}

				// Effects freeze while the screen is suspended.
				if ((background != -1) && (!this.suspended)) {
					//Update the effects.
					PuzzleGame.textEffect.update();
					PuzzleGame.hitEffect.update();
					PuzzleGame.missEffect.update();
					PuzzleGame.burstEffect.update();
					PuzzleGame.comboEffect.update();
					PuzzleGame.trailEffect.update();
				}
			}

			if (activeScreen != null) {
				//Update the menu.
				activeScreen.refresh();
			}

			//If a transition screen is running...
			if ((bonusSprites != null) && (bonusTimer > 0)) {
				bonusTimer -= Commander.frameTime;

				//Pick the frame from the remaining time; phase 0 plays it backwards.
				int nNextFrameIndex = ((bonusTimer * bonusSprites.length) - 1) / 1000;
				if (bonusPhase == 0) {
					// Phase 0 mirrors the index, so 1000 ms left with 5 frames gives frame 0
					// instead of 4, and the sequence runs from first to last as time runs out.
					nNextFrameIndex = (bonusSprites.length - 1) - (((bonusTimer * bonusSprites.length) - 1) / 1000);
				}

				if ((nNextFrameIndex >= 0) && (nNextFrameIndex < bonusSprites.length)) {
					drawFrame(0, 0, Commander.screenWidth, Commander.screenHeight, bonusSprites[nNextFrameIndex], g);
				}
			}
		} else if (nUpdateType == 2) {
			paintScreen(g);
		}

		return 0;
	}//end method updateAndDraw()

	/**
	 * Types are checked separately: 0 draws text, 1 draws a sprite chosen by anchor, and 2 draws a
	 * sprite only for index 0 or 1. Any other value draws nothing.
	 */
	public static void drawLabel(int nIndex, String s, int nType, int x, int y, int nAnchor) {
		if (nType == 1) {
			// (nAnchor | 0x10) equals 16 only when nAnchor is 0 or 16; any other anchor picks
			// sprite 485.
			Commander.drawSprite(x, y, ((nAnchor | 0x10) == 16) ? 486 : 485, nAnchor, 0);
		}
		if (nType == 2) {
			if (nIndex == 0) {
				Commander.drawSprite(x, y, 0, nAnchor, 0);
			} else if (nIndex == 1) {
				Commander.drawSprite(x, y, 1, nAnchor, 0);
			}
		}
		if (nType == 0) {
			Commander.selectFont(83, 1);
			Commander.setTextColor(0, 0xFFFFFF);
			Commander.setTextColor(1, 0x000000);
			Commander.drawString(s, 0, s.length(), x, y, nAnchor);
		}
	}

	public static int getBorderWidth()
	{
		//Return the width of the border with margins.
		final int BORDER_MARGIN = 4;
		int nBorderWidth1 = 0;
		int nBorderWidth2 = 0;
		/* Acquire the width of the border on each side that exists.
		 * Then return the width of the larger border among the
		 * two borders. */
		//Acquire the width of border #1.
		if (Commander.getBorderType(0) > 0 || Commander.getBorderImage(0) != null) {
			if (Commander.getBorderType(0) > 0) {
				switch (Commander.getBorderType(0)) {
					case 1:
						nBorderWidth1 = 7;
						break;

					case 2:
						nBorderWidth1 = 11;
						break;
				}
			} else {
				// A border with an image but no type takes the height of font 83.
				nBorderWidth1 = Commander.getFontHeight(83);
			}
		}
		//Acquire the width of border #2.
		if (Commander.getBorderType(1) > 0 || Commander.getBorderImage(1) != null) {
			if (Commander.getBorderType(1) > 0) {
				switch (Commander.getBorderType(1)) {
					case 1:
						nBorderWidth2 = 7;
						break;

					case 2:
						nBorderWidth2 = 11;
						break;
				}
			} else {
				nBorderWidth2 = Commander.getFontHeight(83);
			}
		}

		// Takes the wider of the two borders plus the margin. A type 2 border facing an absent one
		// gives 11 + 4 = 15. Border types other than 1 or 2 add 0.
		return ((nBorderWidth1 > nBorderWidth2) ? nBorderWidth1 : nBorderWidth2) + BORDER_MARGIN;
	}

	/**
	 * Event 1 loads resources and ad properties, event 3 pauses and saves the open menu, and event
	 * 2 resumes.
	 */
	public final void handleEvent(int nEvent) {
		if (nEvent == 1) {
			counter2 = 0;
			// One byte per 12 pixel column plus one for the remainder; a 240 wide screen gives 21.
			buffer2 = new byte[Commander.screenWidth / 12 + 1];
			Commander.loadResource(30);
			Commander.loadResource(26);
			Commander.preload(200);
			Commander.loadResource(6);
			Commander.loadResource(40);
			Commander.loadResource(86);
			Commander.loadResource(84);
			Commander.loadResource(83);

			//Collect the languages that have advertisements.
			String[] codes;
			if ((codes = languageCodes) != null && codes.length >= 1) {
				Vector vector = new Vector(codes.length);
				// Slots 0 to 3 are probed for every code. The contains check adds each locale
				// once, and currentLocaleIndex records the position of the code equal to
				// currentText.
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					for (int nCode = 0; nCode < codes.length; nCode++) {
						String value = null;
						String code = codes[nCode].toUpperCase();
						try {
							value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-Img")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						try {
							value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-Desc")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						try {
							value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-URL")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						if (value != null && !vector.contains(code)) {
							vector.addElement(code);
							if (code.equals(currentText)) {
								currentLocaleIndex = vector.indexOf(code);
							}
						}
					}
				}
				if (vector.isEmpty()) {
					adverbLocales = null;
				} else {
					adverbLocales = new String[vector.size()];
					vector.copyInto(adverbLocales);
					vector.removeAllElements();
				}
			} else {
				adverbLocales = null;
			}
			// When no locale has entries, adverbLocaleCount stays 1, so the plain properties below
			// fill column 0 (adverbLocaleCount - 1).
			if (adverbLocales != null) {
				adverbLocaleCount = adverbLocales.length;
			}

			// Each table always has four rows, one per ad slot, whether or not the slot is filled.
			String[][] imageNames = new String[4][adverbLocaleCount];
			String[][] descriptions = new String[4][adverbLocaleCount];
			String[][] urls = new String[4][adverbLocaleCount];
			if (adverbLocales != null) {
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					int nFound = 0;
					for (int nLocale = 0; nLocale < adverbLocaleCount; nLocale++) {
						try {
							imageNames[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adverbLocales[nLocale])
									.append("-Img").append(nSlot).toString());
							if (imageNames[nSlot][nLocale] != null) {
								nFound = 1;
							}
						} catch (NullPointerException ex) {
							imageNames[nSlot][nLocale] = null;
						}
						try {
							descriptions[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adverbLocales[nLocale])
									.append("-Desc").append(nSlot).toString());
							if (descriptions[nSlot][nLocale] != null) {
								nFound = 1;
							}
						} catch (NullPointerException ex) {
							descriptions[nSlot][nLocale] = null;
						}
						try {
							urls[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adverbLocales[nLocale])
									.append("-URL").append(nSlot).toString());
						} catch (NullPointerException ex) {
							urls[nSlot][nLocale] = null;
						}
					}
					// A slot counts when any locale has an image or a description for it. A URL
					// alone does not count.
					if (nFound != 0) {
						adverbCount++;
					}
				}
			} else {
				//No language specific entries: use the plain properties.
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					try {
						imageNames[nSlot][adverbLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-Img").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						imageNames[nSlot][adverbLocaleCount - 1] = null;
					}
					try {
						descriptions[nSlot][adverbLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-Desc").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						descriptions[nSlot][adverbLocaleCount - 1] = null;
					}
					try {
						urls[nSlot][adverbLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-URL").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						urls[nSlot][adverbLocaleCount - 1] = null;
					}
					if (imageNames[nSlot][adverbLocaleCount - 1] != null || descriptions[nSlot][adverbLocaleCount - 1] != null) {
						adverbCount++;
					}
				}
			}

			// The ad tables are created only when at least one slot was counted.
			if (adverbCount > 0) {
				adverbImageNames = new String[adverbCount][adverbLocaleCount];
				adverbImages = new Image[adverbCount][adverbLocaleCount];
				adverbDescriptions = new String[adverbCount][adverbLocaleCount];
				adverbUrls = new String[adverbCount][adverbLocaleCount];
				for (int nSlot = 0; nSlot < adverbCount; nSlot++) {
					for (int nLocale = 0; nLocale < adverbLocaleCount; nLocale++) {
						if (imageNames[nSlot] != null || descriptions[nSlot] != null) {
							if (imageNames[nSlot] != null) {
								adverbImageNames[nSlot][nLocale] = imageNames[nSlot][nLocale];
							} else {
								adverbImageNames[nSlot][nLocale] = null;
							}
							if (descriptions[nSlot] != null) {
								adverbDescriptions[nSlot][nLocale] = descriptions[nSlot][nLocale];
							} else {
								adverbDescriptions[nSlot][nLocale] = null;
							}
							if (urls[nSlot] != null) {
								adverbUrls[nSlot][nLocale] = urls[nSlot][nLocale];
							} else {
								adverbUrls[nSlot][nLocale] = null;
							}
						}
					}
				}
			}
			if (adverbImageNames != null || adverbDescriptions != null) {
				adsLoaded = true;
			}
			// Reached only after every resource and ad property has been read.
			Commander.setLoadState(0);
		}

		if (nEvent == 3) {
			if (phase2 == 4) {
				// && binds tighter than ||, so menu 48 is saved whatever inputLocked is, while
				// menu 39 is saved only when input is not locked.
				if (activeScreen != null && (activeScreen.id == 48 || activeScreen.id == 39 && !inputLocked)) {
					savedMenuId = activeScreen.id;
					Commander.pauseAll();
					buildScreen(28);
				}
				suspended = true;
			} else if (phase2 == 3 && baseMenu.id != 12 && baseMenu.id != 14 && baseMenu.id != 31) {
				Commander.pauseAll();
				// For menus 34, 35, 36 and 39, savedMenuId falls back to returnScreenId, and
				// savedMenuIndex and savedMenuOffset keep their earlier values.
				if (activeScreen.id != 34 && activeScreen.id != 35 && activeScreen.id != 36 && activeScreen.id != 39) {
					//Remember the menu so it can be restored.
					savedMenuId = activeScreen.id;
					savedMenuIndex = activeScreen.getSelectedIndex();
					savedMenuOffset = activeScreen.scrollOffset;
				} else {
					disabled = false;
					savedMenuId = returnScreenId;
				}
				buildScreen(31);
			}
		}

		// Event 2 is ignored in phases 1 and 2. In phase 4 with no menu open, the screen only
		// stays suspended and nothing is rebuilt.
		if (nEvent == 2 && phase2 != 1 && phase2 != 2) {
			if (phase2 == 4 && activeScreen == null) {
				suspended = true;
				return;
			}
			// Rebuilds returnScreenId only when stage2 is 0 or input is locked; otherwise the
			// current menu stays as it is.
			if (stage2 == 0 || inputLocked) {
				disabled = false;
				buildScreen(returnScreenId);
			}
		}
	}
}
