/*
 * Draws the backgrounds, frames, record pages, gauges and cursor arrows for menus that pass their
 * draw events to handleEvent, choosing what to draw by menu id and event type. Type 1 paints a
 * menu's whole area, while types 8 and 9 decorate single items. The static fields (gaugeTimer,
 * detailFlags, extraRecords, recordIndex, units, statGain, roundPhase and others) are shared by
 * all instances and only read here, apart from gaugeTimer. gaugeTimer grows only on type 1 events of
 * menu 48, and drawGauge uses it to time blinking. refreshLabel sets the titles of menus 12 and 13
 * from GameCanvas.getTextTable().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * メニュー画面の描画を制御するクラス.
 */
public final class AdScreen {
	/** 本クラスで扱うメニューオブジェクトです。 */
	private Menu menu = null;
	
	/** 本クラスで扱うパネル用のメニューオブジェクトです。 */
	private final Menu panel = new Menu();
	
	private static byte hintCounter;
	
	/**
	 * When true, type 1 framing redraws the soft key strip even when roundPhase is not 0.
	 */
	private static boolean paused;
	
	/** 本クラスの処理モードです。 */
	private int mode = 1;
	
	private static byte helpTopic;
	
	/**
	 * Selects which row of adImages menu 17 draws; it starts at 0.
	 */
	private static byte adRow = 0;
	
	private static final int sideNameIds[] = {123, 122};
	
	private static final int talentNameIds[] = {118,116, 117,119,120};
	
	private static final int statNameIds[] = {68,66,67,65,69};
	
	private static final int specialEventChoiceIds[][] = {{250, 251}, {238, 239},
		{241, 242}, {247, 248}, {244, 245}};
	
	private static final int firstTalentEventTextIds[] = {170, 173};
	
	/** 汎用のカウンタ変数です。 */
	private static int gaugeTimer;

	/** 画面下部に敷き詰める画像のIDリストです。 */
	private static final int idleFrames[] = { 13, 14, 15, 16, 17 };
	
	/** 画面下部に並べる画像のidleFrames上の添字です。 */
	private static byte idleFrameIndices[];
	
	/** 矢印の表示位置のずらし量です。 */
	private static int blinkFrame;
	
	private static final short[] emptyIds = null; 
	
	/** 表示内容種別値です。 */
	private static byte popupType; 
	
	private static String [] popupArgs;
	
	/**
	 * Used as a 1-based index: menu 53 reads detailTextIds[level - 1], so level must be 1 to 9.
	 */
	public static byte level;
	
	/**
	 * Read by setupPrompt and handleEvent: 1 or 5 add the second soft key, 0 redraws the soft key
	 * strip, and 8 or 6 choose which menu 48 item gets a gauge.
	 */
	public static byte roundPhase;

	/** 詳細画面の表示状態です。
	 * [0]アイコンの添字
	 * [1]ヘッダの上下位置
	 */
	private static byte[] detailFlags = new byte[2];
	
	/** 折り返したテキストの各行です。 */
	private static String[] detailLines;
	
	/** テキストIDのリストです。 */
	private static final int detailTextIds[] = { 477, 478, 479, 480, 481, 482, 483, 484, 485 };
	
	/** アイコンIDリストです。 */
	private static final short[] detailIconIds = new short[] { 550, 551, 552, 553 };
	
	/** 表示中のレコードの位置です。 */
	private static byte recordIndex;
	
	private static String [][] recordArgs;
	
	/**
	 * In roundPhase 5 the second soft key shows only while animStep is at most unitCount.
	 */
	private static byte unitCount;
	
	/**
	 * Row 0 holds gauge values in columns 7 to 11, picked per item of menu 36 or as statGain[0] +
	 * 7 for menu 48.
	 */
	public static byte [][] units;
	
	/**
	 * Menu 17 draws its adImages only when this is positive, and its side arrows only when it is
	 * above 1.
	 */
	private static int adCount = 0;
	private static Image [][] adImages;
	
	private static boolean needsRedraw = true;
	private Menu infoBox;
	
	private static byte animStep;
	
	private static final short[][] bodyFrames = null;
	
	private static byte matchResult; 
	
	/**
	 * One record per page of menu 59: [0] indexes detailTextIds, [1] picks layout 0, 1 or 2, [3]
	 * indexes detailIconIds.
	 */
	private static byte [][] extraRecords;
	
	/**
	 * [0] is the gauge column offset from 7 in units[0]; [1] is the amount taken off while the
	 * gauge blinks.
	 */
	private static byte [] statGain;

	/**
	 * 初期化処理。
	 */
	private void resetState() {
		// Drops the current menu before the soft keys are rebuilt and the canvas state changes.
		menu = null;
		setupPrompt();
		GameCanvas.setState(2);            

		GameCanvas.stopSound();
		
		needsRedraw = true;
	}

	/** 
	 * ソフトキーの入力プロンプトを更新する。
	 */
	private static final void setupPrompt() {
		// Clears every key first, so a second key left from an earlier phase disappears when the
		// condition below fails.
		GameCanvas.clearSoftKeys();
		GameCanvas.setSoftKey(0, GameCanvas.getText(12), 1);
		// With unitCount 3 in roundPhase 5, the key shows for animStep 0 to 3 and is hidden from 4
		// on.
		if (roundPhase == 1 || (roundPhase == 5 && animStep < unitCount + 1)) {
			GameCanvas.setSoftKey(1, GameCanvas.getText(15), 0);
		}
	}

	/**
	 * メニューのイベントを処理します。
	 */
	public final boolean handleEvent(final Menu parent,
			final MenuItem item, final int eventType, int x, int y,
			int width, int height) {
		final Graphics g = GameCanvas.getGraphics();

		// Menu 48 adds deltaTime on each type 1 event, and gaugeTimer is never reset in this class,
		// so gauge blinking depends on how long menu 48 has been drawn.
		switch (parent.id) {
		case 48:
			if (eventType == 1) {
				gaugeTimer += GameCanvas.deltaTime;
			}
			break;
		}

		// Type 2 returns false at once, 1 paints the menu area, 8 and 9 paint one item, and any
		// other type returns true.
		switch (eventType) {
		case 2:
			return false;

		case 1:
			// Menus 17, 21 and 39 and, in this.mode 4, any menu except 34 to 36 take this branch,
			// which draws only for 48, 58 or infoBox; the rest are left to the blocks below.
			if ((this.mode == 4 &&
					parent.id != 34 && parent.id != 35 && parent.id != 36) || 
					parent.id == 39 || parent.id == 17 || parent.id == 21) {
				if (parent.id == 48) {
					drawFrame(x, y, width, height, (byte)2, g);
                } else if (parent.id == 58) {
                	g.setColor(0);
                	g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } 
				else if (infoBox != null && parent == infoBox) {
					drawFrame(x, y, width, height, (byte)2, g);
				}
			} else {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				// Each tile sits 8 pixels right of the previous one (i << 3), so entry 3 is at x
				// 24; every idleFrameIndices value must be 0 to 4 to index idleFrames.
				for (byte i = 0; i < idleFrameIndices.length; i++) {
					GameCanvas.drawImage(i << 3, GameCanvas.screenHeight, 
							idleFrames[idleFrameIndices[i]], 36, 0);
				}

				if (parent.id == 34 || parent.id == 35
						|| parent.id == 36) {
					// Both arguments are halved, so with height 95 the second one is (95 + 65) >>
					// 1 = 80.
					drawFirstUnit(parent.getItemY(15) >> 1, 
							(height + 65) >> 1);
				}
			}

			
			if (parent.id == 53) {
				// Menu 53 ignores the given bounds; on a 240x320 screen with a 20 pixel soft key
				// bar, it uses x 30, y 20, width 180 and height 280.
				x = GameCanvas.screenWidth >> 3;
				y = GameCanvas.screenHeight >> 4;
				width = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2);
				height = GameCanvas.screenHeight - GameCanvas.getSoftKeyHeight() - y;

				
				final int prevFont = GameCanvas.getFont();
					
				// detailFlags[0] must be 0 to 3 to index detailIconIds.
				final short iconId = detailIconIds[detailFlags[0]];
					
				// Font 76 is set before wrapping so the text is measured with the font it is drawn
				// in; prevFont restores the old font at the end.
				GameCanvas.setFont(76, 1);
				final int textId = detailTextIds[level - 1];
				// The wrap width leaves 3 pixel margins on each side of the frame.
				detailLines = GameCanvas.wrapText(GameCanvas.getText(textId), 
						width - 6, 76);
					
				int bodyHeight = 0;
				int bodyY = 0;
				int iconY = 0;
				int textX = 0;
				int textY = 0;
				int lineCount = 0;
				final int lineHeight = GameCanvas.getFontHeight(76);
				
                // ヘッダを上に配置する場合
				if (detailFlags[1] == 0) {
					// ヘッダ
					iconY = y + 12 + 6;
					// Only non-null lines from index 1 are counted, and index 1 is also where
					// drawing starts.
					if (detailLines != null) {
						for (int i = 1; i < detailLines.length;
								i++) {
							if (detailLines[i] != null) {
                                lineCount++;
							}
						}
						
						textX = x + 3;
						textY = iconY + GameCanvas.getImageSize(iconId, 1);
					}
					
					// 本文
					bodyY = textY + (lineCount * lineHeight) + 3;
					bodyHeight = y + height - bodyY - 3;
				} 
				
				// ヘッダを下に配置する場合
				else if (detailFlags[1] == 1) {
					// The icon sits 3 pixels above the frame bottom and the text stacks upward
					// from it; with y 20, height 280, icon height 30 and two 16 pixel lines, iconY
					// is 267, textY 232, bodyY 35 and bodyHeight 197.
					iconY = y + height - 
							GameCanvas.getImageSize(iconId, 1) - 3;
					if (detailLines != null) {
						for (int i = 1;
								i < detailLines.length; i++) {
							if (detailLines[i] != null) {
								lineCount++;
							}
						}
						
						textX = x + 3;
						textY = iconY - (lineCount * lineHeight) - 3;
					}
					bodyY = y + 12 + 3;
					bodyHeight = textY - bodyY;
				}
				
				// The clip is saved because the header pattern and body tiling narrow it; it is
				// put back twice below.
				final int savedClipY = g.getClipY();
				final int savedClipX = g.getClipX();
				final int savedClipHeight = g.getClipHeight();
                final int savedClipWidth = g.getClipWidth();

                // フレーム描画
                drawFrame(x, y, width, height, (byte)5, g);

                GameCanvas.drawImage(x + (width >> 1), y + 3, 
                        554, 0x11, 0);
       
                // ヘッダ部分のアイコン画像を描画。
				GameCanvas.drawImage(x + 3, iconY, iconId, 0x14, 0);

				// The pattern starts 3 pixels right of the icon, and the clip keeps it within the
				// icon's height and 3 pixels short of the right edge, so the 22 pixel loop may
				// overrun.
				final int patternX = x + 3 + GameCanvas.getImageSize(
						iconId, 0) + 3;
				g.setClip(patternX, iconY, 
						x + width - (patternX + 3), 
						GameCanvas.getImageSize(iconId, 1));

				// ヘッダ模様画像を描画
				for (int i = 0; i < x + width; i += 22) {
					GameCanvas.drawImage(patternX + i,
							iconY, 547, 0x14, 0);
				}
				
				g.setClip(savedClipX, savedClipY, 
						savedClipWidth, savedClipHeight);

				// 本文テキストを描画
				if (detailLines != null) {
					// Line i + 1 is drawn i line heights below textY.
					for (int i = 0; i < lineCount; i++) {
						if (detailLines[i + 1] != null) {
							GameCanvas.drawString(
									detailLines[i + 1], 0, 
									detailLines[i + 1].length(), 
									textX, textY 
									+ (i * lineHeight), 0x14);
						}
					}
				}

				// Clipping to the body area keeps the separator and tiles off the header and text.
				g.setClip(x + 3, bodyY, width - 6, 
						bodyHeight);
				
				/**
				 * 本文とヘッダの間にセパレータ画像を描画。
				 */
				if (detailFlags[1] == 0) {
					// Only with the header on top is a separator row tiled every 15 pixels; the
					// body area then moves down 3 pixels and loses 3 of height so it starts below
					// the separator.
					int separatorX = x + 3;
					for (int i = 0; i < x + width; i += 15) {
						GameCanvas.drawImage(separatorX + i,
								bodyY, 548, 0x14, 0);
					}
					
					bodyY += 3;
					bodyHeight -= 3;
				}
				
				// 本文領域を敷き詰める
				tileArea(x + 3, bodyY, width - 6, 
						bodyHeight, 547, g); 

				g.setClip(savedClipX, savedClipY, 
						savedClipWidth, savedClipHeight);
				
				GameCanvas.setFont(prevFont, 1);
			}

			// Menu 59 fills the screen with image 48 and tiles image 49 across a 173 pixel band
			// centred vertically; on a 320 pixel screen the band starts at y 73.
			if (parent.id == 59) {
				// 背景画像を敷き詰め
				tileArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 
						48, g);
				
				// 中央の帯をタイル状に描画
				tileArea(0, (GameCanvas.screenHeight 
						- 173) >> 1, 
						GameCanvas.screenWidth, 173, 49, g);
				
                // 帯の両端の画像を描画
				GameCanvas.drawImage(0, (GameCanvas.screenHeight 
						- 173) >> 1, 46, 0x14, 0);
                GameCanvas.drawImage(GameCanvas.screenWidth, (GameCanvas.screenHeight 
                		- 173) >> 1, 47, 24, 0);
         
                // インデックス番号0
				if (extraRecords[recordIndex][1] == 0) {
					drawFrame(x, y, width, height, (byte)3, g);
				}
				
				// インデックス番号1
				if (extraRecords[recordIndex][1] == 1) {
					drawFrame(x, y, width, height, (byte)4, g);
				}

				// インデックス番号2
				if (extraRecords[recordIndex][1] == 2) {
					final byte textIndex = extraRecords[recordIndex][0];
					final short iconId = detailIconIds[
					                              extraRecords[recordIndex][3]];
					// 枠を描画
					drawFrame(x, y, width, height, (byte)5, g);
					
					final int lineHeight = GameCanvas.getFontHeight(76);
					final int textId = detailTextIds[textIndex];
					// Text starts 3 pixels right of the icon and wraps to the width left before
					// the right margin.
					final int textX = x + 3 + GameCanvas.getImageSize(
							iconId, 0) + 3;
					final int textY = y + 3;
					final int viewWidth = x + width - textX - 3;
					int lineCount = 0;
					
					detailLines = GameCanvas.wrapText(
							GameCanvas.getText(textId), 
							viewWidth, 76);

					GameCanvas.setFont(76, 1);
					// Non-null lines from index 1 are drawn one line height apart from textY, and
					// lineCount records how many were drawn.
					for (byte i = 1; i < detailLines.length; i++) {
						if (detailLines[i] != null) {
							GameCanvas.drawString(
									detailLines[i], 0, 
									detailLines[i].length(), 
									textX, textY + ((i - 1) 
									* lineHeight), 0x14);
							lineCount += 1;
						}
					}

					/**
					 * 本文とヘッダの間にセパレータ画像を描画。
					 */
					final int savedClipY = g.getClipY();
					final int savedClipX = g.getClipX();
					final int savedClipHeight = g.getClipHeight();
	                final int savedClipWidth = g.getClipWidth();
				    
	                // 文字列の分、y座標を調整
					final int viewHeight = 
						GameCanvas.getImageSize(iconId,	1) 
						- (lineCount * lineHeight) 
						- 6;
					
				    final int sepY = textY 
				      + ((lineCount * lineHeight) + 3);
					
					// The separator is drawn 3 pixels under sepY, and the tiles start 3 pixels
					// lower again.
					int sepHeight = 3;
					
					g.setClip(textX, sepY + sepHeight, 
							viewWidth, viewHeight);

					for (int j = 0; j < textX + 
							viewWidth; j += 15) {
						GameCanvas.drawImage(textX + j, 
								sepY + sepHeight, 548,
								0x14, 0);
					}
					
					sepHeight += 3;
					
					tileArea(textX, sepY + sepHeight, 
							viewWidth, viewHeight, 547, g); 
					
					// The area under the icon spans the inner width from icon height + 6 below y
					// and ends 3 pixels above the bottom; with height 100 and a 48 pixel icon it
					// starts at y + 54 and is 43 high.
					final int viewHeight2 = 
						height - (GameCanvas.getImageSize(iconId, 
						1) + (3 + 3));
					
					g.setClip(x + 3, y + (height 
							- viewHeight2), width - (3 + 3), 
							viewHeight2 - 3);

					tileArea(x + 3, y + (height 
							- viewHeight2), width - (3 + 3), 
							viewHeight2 - 3, 547, g);
					
					g.setClip(savedClipX, savedClipY, 
							savedClipWidth, savedClipHeight);
                    
                    // ヘッダー部分のアイコンを描画
					GameCanvas.drawImage(x + 3, y + 3, iconId,
							0x14, 0);
				}
				
				// 前のレコードがある場合の表示
				if (recordIndex > 0) {
					GameCanvas.drawIcon(x - 6, y 
							+ (height >> 1), 5, 0, false);
				}
				
				// 次のレコードがある場合の表示
				if (recordIndex < extraRecords.length - 1) {
					GameCanvas.drawIcon(x + (width + 6), y 
							+ (height >> 1), 6, 0, false);
				}
			}
			
			
			if (parent.id == 17 || parent.id == 21) {

				// Menus 17 and 21 start from a black screen; only menu 17 with rows draws more.
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (parent.id == 17 && adCount > 0) {
					
					
					if (adCount > 1) {
						g.setColor(0xFFFFFF);
						GameCanvas.drawIcon(0, 
								GameCanvas.screenHeight >> 1, 0x2, 0, false); 
						GameCanvas.drawIcon(GameCanvas.screenWidth - 3, 
								GameCanvas.screenHeight >> 1, 0x3, 0, false);				 
					}

					if (adImages != null) {
						for (int i = 0; i 
								< adImages[adRow].length; i++) {
							if (adImages[adRow][i] != null) {
								// Anchor 20 is TOP|LEFT, so the x centres each image; all adImages
								// in the row share one position, with later ones drawn over
								// earlier ones.
								g.drawImage(adImages[adRow][i], (GameCanvas.screenWidth - adImages[adRow][i].getWidth()) 
										>> 1, parent.getItemY(6), 20);
							}
						}
					}
					
				}
			}

			// フレーム描画
			if (parent.id == 39 || parent.id == 28
					|| (this.mode == 4 && (parent.id == 55  || 
					parent.id == 25 || parent.id == 27))) {
				// The soft key strip is tiled with image 13 every 8 pixels inside a clip of that
				// bar, and the clip is then set to the menu bounds rather than to the one before.
				if (roundPhase == 0 || paused) {
					g.setClip(0, GameCanvas.screenHeight - GameCanvas.getSoftKeyHeight(), GameCanvas.screenWidth, GameCanvas.getSoftKeyHeight());
					for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += 8) {
						GameCanvas.drawImage(tileX, GameCanvas.screenHeight, 13, 0x24, 0);
					}
					g.setClip(x, y, width, height);
				}
				
				// Items of kind 3 or 4 in menu 39 return here with a style 3 or 4 frame, so they
				// get no style 2 frame.
				if (parent.id == 39 && (popupType == 3
						|| popupType == 4)) {
					if (popupType == 3) {
						drawFrame(x, y, 
								width, height, (byte)3, g);
					} else if (popupType == 4) {
						drawFrame(x, y, 
								width, height, (byte)4, g);
					}
					return false;
				}
				
				drawFrame(x, y, width, height, (byte)2, g);
			}
			return false;

		case 8:
			if ((parent.id == 34 || parent.id == 35
					|| parent.id == 36) && item.isEnabled()) {
				if (item != parent.getSelectedItem()) {
					x -= 5;
					width += 10;
					// Unselected enabled items get a frame widened 5 pixels on each side, drawn
					// only when the clip is no taller than the item and limited to the clip's
					// rows.
					if (g.getClipHeight() <= 
							height) {
						drawFrame(x, g.getClipY(), 
								width, g.getClipHeight(), (byte)1, g);
					}
				}

				if (parent.id == 36) {
					// Items 2 to 5 read columns 8 to 11; any other item, including 0 and 1, reads
					// column 7.
					byte statValue = units[0][7];
					if (item == parent.getItem(2)) {
						statValue = units[0][8];
					} else if (item == parent.getItem(3)) {
						statValue = units[0][9];
					} else if (item == parent.getItem(4)) {
						statValue = units[0][10];
					} else if (item == parent.getItem(5)) {
						statValue = units[0][11];
					}

					// ゲージの描画。
					drawGauge(statValue, (byte)0, x, y, width, height);
				}
			} else if (parent.id == 48) {
				// Item 0 gets a gauge in roundPhase 8, and item 2 in roundPhase 6, which needs
				// matchResult 1 to reach this point; statIndex -1 means no gauge.
				if (roundPhase == 8 || matchResult == 1) {
					byte statIndex = -1;
					byte gain = 0;

					if ((roundPhase == 8 && item 
							== parent.getItem(0)) || 
							(roundPhase == 6 && 
							item == parent.getItem(2))) {
						statIndex = statGain[0];
						gain = statGain[1];
					}
					
					// ゲージを描画
					if (statIndex > -1) {
						drawGauge(units[0][statIndex + 7],
								gain, x, y, width, height);
					}
				} 
			}
			return true;
		case 9:
			drawFrame(x - 5, y, width + 10, height, (byte)0, g);
			// 矢印点滅制御
			if (parent.id == 34 || parent.id == 35) {
				if (item == parent.getSelectedItem()) {
					// Arrows are inset 1 + blinkFrame pixels from each edge of the widened frame,
					// so blinkFrame 2 puts them 3 pixels in.
					final int deltaX = 1 + blinkFrame;
					GameCanvas.drawImage(x + deltaX, y 
						+ (height >> 1), 5, 6, 0); // 左向き矢印画像を描画

					GameCanvas.drawImage(x + (width - deltaX), y 
						+ (height >> 1), 6, 10, 0); // 右向き矢印画像を描画
				}
			}
			return false;
		}

		return true;
	} // end of handleEvent.

	/**
	 * ゲージを描画します。
	 * 
	 * @param gaugeValue ゲージの値です。
	 * @param gain 点滅時に差し引く値です。
	 * @param x ゲージの描画X値です。
	 * @param y ゲージの描画Y値です。
	 * @param width ゲージの描画幅です。
	 * @param height ゲージの描画高さです。
	 */
	private static final void drawGauge(byte gaugeValue, byte gain, 
			int x, int y, int width, int height) {
		final int blinkInterval = 400;
		final int phaseCount = 2;
		
		// 点滅の切り替え
		final boolean blinkOn = (gaugeTimer / blinkInterval) % 
				phaseCount == 0 ? true : false;
		
		// ゲージの点滅タイミング動作。
		if (gaugeTimer < 4000 && blinkOn) {
			gaugeValue -= gain;
		}
		
		// ゲージの画像を表示
		int iconX = x + 4 + ((width - 49) >> 1);
		final int iconY = y + height - 6;
		for (byte i = 0; i < 5; i++) {
			final int points = i * 2;
			// Each icon covers two points, so gaugeValue 7 draws 624, 624, 624, 625, 623.
			if ((gaugeValue - points) > 1) {
				GameCanvas.drawIcon(iconX, iconY, 624, 0, false);
			} else if ((gaugeValue - points) > 0) {
				GameCanvas.drawIcon(iconX, iconY, 625, 0, false);
			} else {
				GameCanvas.drawIcon(iconX, iconY, 623, 0, false);
			}
			iconX += 10;
		}
	}
	
	/**
	 * メニューの項目名を更新します。
	 * 
	 * @param menu メニューです。
	 * @param force true のときのみ更新します。
	 */
	public static void refreshLabel(final Menu menu, 
			final boolean force) {
		// Nothing changes unless force is true and the menu is 12 or 13.
		if (force) {
			if (menu.id == 13 
					|| menu.id == 12) {
				//　メニュー名の値を取得
				final String[][] textTable = GameCanvas.getTextTable();
				// Column 3 of the text table row is the title; menu 12 uses its own selected index
				// as the row, menu 13 uses GameCanvas.getCurrentIndex().
				if (menu.id == 12) {
					menu.setTitle(textTable[menu.getSelectedIndex()][3], -1, 1);
				} else {
					menu.setTitle(textTable[GameCanvas.getCurrentIndex()][3], -1, 1);
				}
			}
		}
	}
}
