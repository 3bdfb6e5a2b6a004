import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menu screens and handles their events.
 */
public final class GameScreen {
    private Menu activeScreen = null;
    private final Menu buffer = new Menu();
    private static byte fillStep;
    private static byte colIndex;
    private static boolean active;
    private int phase2 = 1;
    private static byte cursor = 0;
    private static final int[] cornerTileIds = new int[]{123, 122};
    private static final int[] buttonTileIds = new int[]{118, 116, 117, 119, 120};
    private static final int[] actionLabelIds = new int[]{68, 66, 67, 65, 69};
    private static final int[][] animPairs = new int[][]{{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    private static final int[] arrowTileIds = new int[]{170, 173};
    private static int frameDelay;
    private static final int[] barTileIds = new int[]{759, 760, 761, 762, 763};
    private static byte[] buffer2;
    private static int blinkLevel;
    private static final short[] hintTextIds = new short[]{298, 299, 300, 301};
    private static byte menuVariant;
    private static String[] labels;
    public static byte stage;
    public static byte stage2;
    private static byte[] flags = new byte[2];
    private static String[] commandNames;
    private static final int[] healthIds = new int[]{477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static final short[] portraitIds = new short[]{637, 638, 639, 640, 641};
    private static byte entryIndex;
    private static String[][] labels2;
    private static byte cardCount;
    public static byte[][] units;
    private static int adCount = 0;
    private static Image[][] adImages;
    private static boolean needsRedraw = true;
    public static byte[] levels = new byte[4];
    private Menu highlightItem;
    private static byte maxStep;
    private static byte difficulty;
    private static byte[][] pageTable;
    private static byte[] actionIndices;

    /**
     * Resets the screen state so the next draw rebuilds the background.
     */
    private void resetScreen() {
        this.activeScreen = null;
        // The soft keys are set before the mode switch and refresh. needsRedraw is raised last so
        // the next draw rebuilds the background.
        drawHeader();
        Commander.setMode(2);
        Commander.refresh();
        needsRedraw = true;
    }

    /**
     * Sets the soft key labels for the current stage.
     */
    private static final void drawHeader() {
        Commander.clearSoftKeys();
        Commander.setSoftKey(0, Commander.getText(12), 1);
        // The second soft key appears only on stage2 1, or on stage2 5 while maxStep is at most
        // cardCount.
        if (stage2 == 1 || (stage2 == 5 && maxStep < cardCount + 1)) {
            Commander.setSoftKey(1, Commander.getText(15), 0);
        }
    }

    /**
     * Draws the menu and handles input for it.
     */
    public final boolean handleEvent(Menu menu, MenuItem item, int eventType, int clipX, int clipY, int clipW, int clipH) {
        Graphics graphics = Commander.getGraphics();
        // Only draw events for menu 48 advance the blink timer used by drawRating.
        if (menu.id == 48 && eventType == 1) {
            frameDelay += Commander.frameTime;
        }
        if (eventType == 1) {
            // With phase2 at 4 (except menus 34 to 36), and for menus 39, 17 and 21, the screen is
            // not cleared. Only the panels below are drawn over it.
            if ((phase2 == 4 && (menu.id != 34 && menu.id != 35 && menu.id != 36)) || menu.id == 39 || menu.id == 17 || menu.id == 21) {
                if (menu.id == 48) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                } else if (menu.id == 58) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                } else if (this.highlightItem != null && menu == this.highlightItem) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            } else {
                Graphics screen = graphics;
                graphics.setColor(0);
                screen.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                for (byte slot = 0; slot < buffer2.length; slot++) {
                    // Each buffer2 value indexes barTileIds, so it must be 0 to 4. Slots are 12 px
                    // apart and anchored BOTTOM|LEFT (36) on the screen's bottom edge.
                    Commander.drawSprite(slot * 12, Commander.screenHeight, barTileIds[buffer2[slot]], 36, 0);
                }
                if (menu.id == 34 || menu.id == 35 || menu.id == 36) {
                    // Addition binds tighter than the shift, so this is (clipH + 95) / 2.
                    Commander.drawIcon(menu.getOffset(15) >> 1, clipH + 95 >> 1, 15, 0, false);
                    drawDefaultTile(menu.getOffset(15) >> 1, clipH + 95 >> 1);
                }
            }
            if (menu.id == 53) {
                // The panel starts 1/8 of the width from the left and is 3/4 of the width wide.
                // For example, a 240-wide screen gives x 30 and width 180. It reaches down to the
                // top of the soft key bar.
                int panelX = Commander.screenWidth >> 3;
                int panelY = Commander.screenHeight >> 4;
                int panelWidth = Commander.screenWidth - (Commander.screenWidth >> 2);
                int panelHeight = Commander.screenHeight - Commander.getSoftKeyHeight() - panelY;
                int areaY = 0;
                int areaHeight = 0;
                int savedFont = Commander.getFont();
                short portrait = portraitIds[flags[0]];
                Commander.setFont(85, 1);
                commandNames = Commander.wrapText(Commander.getText(healthIds[stage - 1]), panelWidth - 8, 85);
                int textY = 0;
                int textX = 0;
                int portraitY = 0;
                int lineCount = 0;
                int lineHeight = Commander.getLineHeight(85);
                // Portrait and text at the top, free area below
                if (flags[1] == 0) {
                    // The 19 px skip clears the title sprite drawn at panelY + 4.
                    portraitY = panelY + 19 + 8;
                    if (commandNames != null) {
                        for (int line = 1; line < commandNames.length; line++) {
                            if (commandNames[line] != null) {
                                lineCount++;
                            }
                        }
                        textX = panelX + 4;
                        textY = portraitY + Commander.getSpriteSize(portrait, 1);
                    }
                    areaY = textY + (lineHeight * lineCount) + 4;
                    areaHeight = (panelY + panelHeight) - areaY - 4;
                }
                // Portrait and text at the bottom, free area above
                if (flags[1] == 1) {
                    portraitY = (panelY + panelHeight) - Commander.getSpriteSize(portrait, 1) - 4;
                    if (commandNames != null) {
                        for (int line = 1; line < commandNames.length; line++) {
                            if (commandNames[line] != null) {
                                lineCount++;
                            }
                        }
                        textX = panelX + 4;
                        textY = portraitY - (lineHeight * lineCount) - 4;
                    }
                    areaY = panelY + 19 + 4;
                    areaHeight = textY - areaY;
                }
                // The clip is saved before any narrowing, so it can be restored after both the
                // portrait strip and the free area.
                int savedClipY = graphics.getClipY();
                int savedClipX = graphics.getClipX();
                int savedClipHeight = graphics.getClipHeight();
                int savedClipWidth = graphics.getClipWidth();
                drawPanel(panelX, panelY, panelWidth, panelHeight, (byte) 5, graphics);
                Commander.drawSprite(panelX + (panelWidth >> 1), panelY + 4, 642, 17, 0);
                Commander.drawSprite(panelX + 4, portraitY, portrait, 20, 0);
                int barX = panelX + 4 + Commander.getSpriteSize(portrait, 0) + 4;
                graphics.setClip(barX, portraitY, panelX + panelWidth - (barX + 4), Commander.getSpriteSize(portrait, 1));
                int tileX = 0;
                int tileLimit = panelX + panelWidth;
                // The loop limit is absolute while tileX is relative to barX, so tiles run past
                // the panel edge. The clip above confines them.
                while (tileX < tileLimit) {
                    Commander.drawSprite(barX + tileX, portraitY, 634, 20, 0);
                    tileX += 32;
                }
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                if (commandNames != null) {
                    for (int line = 0; line < lineCount; line++) {
                        if (commandNames[line + 1] != null) {
                            Commander.drawString(commandNames[line + 1], 0, commandNames[line + 1].length(), textX, textY + (line * lineHeight), 20);
                        }
                    }
                }
                graphics.setClip(panelX + 4, areaY, panelWidth - 8, areaHeight);
                if (flags[1] == 0) {
                    int stripX = panelX + 4;
                    int stripLimit = panelX + panelWidth;
                    int stripOffset = 0;
                    while (stripOffset < stripLimit) {
                        Commander.drawSprite(stripX + stripOffset, areaY, 635, 20, 0);
                        stripOffset += 15;
                    }
                    // The 4 px stripe at the top of the area is kept out of the tile fill below
                    // it.
                    areaHeight -= 4;
                    areaY += 4;
                }
                fillWithTile(panelX + 4, areaY, panelWidth - 8, areaHeight, 634, graphics);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                // The caller's font is restored only on this path.
                Commander.setFont(savedFont, 1);
            }
            if (menu.id == 59) {
                fillWithTile(0, 0, Commander.screenWidth, Commander.screenHeight, 44, graphics);
                fillWithTile(0, (Commander.screenHeight - 173) >> 1, Commander.screenWidth, 173, 45, graphics);
                // The end caps are anchored TOP|LEFT (20) and TOP|RIGHT (24), so they sit flush on
                // both screen edges of the centred 173 px band.
                Commander.drawSprite(0, (Commander.screenHeight - 173) >> 1, 42, 20, 0);
                Commander.drawSprite(Commander.screenWidth, (Commander.screenHeight - 173) >> 1, 43, 24, 0);
                // Column 1 of a pageTable row selects the layout (0 to 2). Column 0 indexes
                // healthIds and column 3 indexes portraitIds.
                if (pageTable[entryIndex][1] == 0) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                }
                if (pageTable[entryIndex][1] == 1) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                }
                if (pageTable[entryIndex][1] == 2) {
                    int textIndex = pageTable[entryIndex][0];
                    short portrait = portraitIds[pageTable[entryIndex][3]];
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 5, graphics);
                    int lineHeight = Commander.getLineHeight(85);
                    int textId = healthIds[textIndex];
                    int textX = clipX + 8 + Commander.getSpriteSize(portrait, 0);
                    int textY = clipY + 4;
                    int textWidth = (clipX + clipW - textX - 4);
                    int drawnLines = 0;
                    commandNames = Commander.wrapText(Commander.getText(textId), textWidth, 85);
                    Commander.setFont(85, 1);
                    int line = 1;
                    while (line < commandNames.length) {
                        if (commandNames[line] != null) {
                            Commander.drawString(commandNames[line], 0, commandNames[line].length(), textX, textY + ((line - 1) * lineHeight), 20);
                            drawnLines++;
                        }
                        line++;
                    }
                    int savedClipY = graphics.getClipY();
                    int savedClipX = graphics.getClipX();
                    int savedClipHeight = graphics.getClipHeight();
                    int savedClipWidth = graphics.getClipWidth();
                    // The gap runs from just below the text to the bottom of the portrait. It is
                    // negative when the text is taller than the portrait.
                    int gapHeight = (Commander.getSpriteSize(portrait, 1) - (drawnLines * lineHeight)) - 8;
                    int gapY = textY + ((drawnLines * lineHeight) + 4);
                    int barY = gapY + 3;
                    graphics.setClip(textX, barY, textWidth, gapHeight);
                    int stripOffset = 0;
                    int stripLimit = textX + textWidth;
                    while (stripOffset < stripLimit) {
                        Commander.drawSprite(textX + stripOffset, barY, 635, 20, 0);
                        stripOffset += 15;
                    }
                    int fillY = barY + 4;
                    fillWithTile(textX, fillY, textWidth, gapHeight, 634, graphics);
                    // The lower region is everything below the portrait and its 8 px margin.
                    int lowerHeight = clipH - (Commander.getSpriteSize(portrait, 1) + 8);
                    graphics.setClip(clipX + 4, clipY + (clipH - lowerHeight), clipW - 8, lowerHeight - 4);
                    fillWithTile(clipX + 4, clipY + (clipH - lowerHeight), clipW - 8, lowerHeight - 4, 634, graphics);
                    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    Commander.drawSprite(clipX + 4, clipY + 4, portrait, 20, 0);
                }
                // Arrows appear only when there is a page before or after this one.
                if (entryIndex > 0) {
                    Commander.drawIcon(clipX - 8, clipY + (clipH >> 1), 5, 0, false);
                }
                if (entryIndex < pageTable.length - 1) {
                    Commander.drawIcon(clipX + (clipW + 8), clipY + (clipH >> 1), 6, 0, false);
                }
            }
            if (menu.id == 17 || menu.id == 21) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                if (menu.id == 17 && adCount > 0) {
                    if (adCount > 1) {
                        graphics.setColor(16777215);
                        Commander.drawIcon(0, Commander.screenHeight >> 1, 2, 0, false);
                        Commander.drawIcon(Commander.screenWidth - 4, Commander.screenHeight >> 1, 3, 0, false);
                    }
                    if (adImages != null) {
                        int imageIndex = 0;
                        // cursor selects the image row to show, and each image is centred
                        // horizontally.
                        while (imageIndex < adImages[cursor].length) {
                            if (adImages[cursor][imageIndex] != null) {
                                graphics.drawImage(adImages[cursor][imageIndex], (Commander.screenWidth - adImages[cursor][imageIndex].getWidth()) >> 1, menu.getOffset(6), 20);
                            }
                            imageIndex++;
                        }
                    }
                }
            }
            if (menu.id == 39 || menu.id == 28 || (phase2 == 4 && (menu.id == 55 || menu.id == 25 || menu.id == 27))) {
                // The soft key bar is redrawn only when stage2 is 0 or active is set. The clip is
                // then reset to the item clip, not to a saved one.
                if (stage2 == 0 || active) {
                    graphics.setClip(0, Commander.screenHeight - Commander.getSoftKeyHeight(), Commander.screenWidth, Commander.getSoftKeyHeight());
                    int tileLimit = Commander.screenWidth;
                    int tileX = 0;
                    while (tileX < tileLimit) {
                        Commander.drawSprite(tileX, Commander.screenHeight, 759, 36, 0);
                        tileX += 12;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                if (menu.id == 39) {
                    if (menuVariant == 3 || menuVariant == 4) {
                        if (menuVariant == 3) {
                            drawPanel(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                        } else if (menuVariant == 4) {
                            drawPanel(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                        }
                    } else {
                        drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                    }
                } else {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            }
            return false;
        } else if (eventType == 2) {
            return false;
        } else if (eventType == 8) {
            if ((menu.id == 34 || menu.id == 35 || menu.id == 36) && item.isSelectable()) {
                if (item != menu.getSelectedItem()) {
                    clipX -= 8;
                    clipW += 16;
                    // Unselected items of menus 34 to 36 get a frame widened 8 px on each side. It
                    // is drawn only when the current clip is no taller than the item.
                    if (graphics.getClipHeight() <= clipH) {
                        drawPanel(clipX, graphics.getClipY(), clipW, graphics.getClipHeight(), (byte) 1, graphics);
                    }
                }
                if (menu.id == 36) {
                    // Items 2 to 5 read unit columns 8 to 11. Any other item reads column 7.
                    byte rating = units[0][7];
                    if (item == menu.getItem(2)) {
                        rating = units[0][8];
                    } else if (item == menu.getItem(3)) {
                        rating = units[0][9];
                    } else if (item == menu.getItem(4)) {
                        rating = units[0][10];
                    } else if (item == menu.getItem(5)) {
                        rating = units[0][11];
                    }
                    drawRating(rating, (byte) 0, clipX, clipY, clipW, clipH);
                }
            } else if (menu.id == 48 && (stage2 == 8 || difficulty == 1)) {
                int ratingIndex = -1;
                int ratingDrop = 0;
                // The stage2 == 6 case can only be reached when difficulty is 1, because of the
                // outer condition.
                if ((stage2 == 8 && item == menu.getItem(0)) || (stage2 == 6 && item == menu.getItem(2))) {
                    ratingIndex = actionIndices[0];
                    ratingDrop = actionIndices[1];
                }
                if (ratingIndex > -1) {
                    // actionIndices[0] is an offset from column 7 of units[0], and
                    // actionIndices[1] is the blink drop.
                    drawRating(units[0][ratingIndex + 7], (byte) ratingDrop, clipX, clipY, clipW, clipH);
                }
            }
            // Event 8 and unhandled types return true; events 1, 2 and 9 return false.
            return true;
        } else if (eventType == 9) {
            drawPanel(clipX - 8, clipY, clipW + 16, clipH, (byte) 0, graphics);
            if ((menu.id == 34 || menu.id == 35) && (item == menu.getSelectedItem())) {
                // blinkLevel pushes the selection arrows further inward. They are anchored
                // VCENTER|LEFT (6) and VCENTER|RIGHT (10).
                int inset = 1 + blinkLevel;
                Commander.drawSprite(clipX + inset, clipY + (clipH >> 1), 5, 6, 0);
                Commander.drawSprite(clipX + clipW - inset, clipY + (clipH >> 1), 6, 10, 0);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws a five-star rating; while the timer is below 4000 the rating
     * blinks between the full value and the value lowered by the given rank.
     */
    private static final void drawRating(byte score, byte rank, int clipX, int clipY, int clipW, int clipH) {
        // The star row blinks only while frameDelay is below 4000: every 400 units the phase
        // flips, and in the even phase the score is lowered by rank. Only draw events for menu 48
        // advance frameDelay.
        boolean z = (frameDelay / 400) % 2 == 0;
        if (frameDelay < 4000 && z) {
            score -= rank;
        }
        // This centres a 69-wide row of five stars spaced 14 apart. For example, clipW 129 puts
        // the first star at clipX + 36, and the row sits 9 above the clip bottom.
        int i2 = clipX + 6 + ((clipW - 69) >> 1);
        int i3 = (clipY + clipH) - 9;
        for (byte b = 0; b < 5; b++) {
            // Score counts half-stars, two points per star. For example, a score of 7 gives three
            // full stars (727), one half star (728) and one empty star (726).
            if (score - (b * 2) > 1) {
                Commander.drawIcon(i2 + (b * 14), i3, 727, 0, false);
            } else if (score - (b * 2) > 0) {
                Commander.drawIcon(i2 + (b * 14), i3, 728, 0, false);
            } else {
                Commander.drawIcon(i2 + (b * 14), i3, 726, 0, false);
            }
        }
    }

    /**
     * Sets the command label of menus 12 and 13.
     */
    public static void applyItemHint(Menu menu, boolean isWait) {
        if (isWait && (menu.id == 13 || menu.id == 12)) {
            String[][] names = Commander.getEntries();
            // Menu 12 takes the command label from column 3 of its selected row, and menu 13 from
            // the row at Commander.getCurrentIndex().
            if (menu.id == 12) {
                menu.setCommand(names[menu.getSelectedIndex()][3], -1, 1);
            } else {
                menu.setCommand(names[Commander.getCurrentIndex()][3], -1, 1);
            }
        }
    }
}
