/*
 * Paints the menus and menu items of the game's screens on a MIDP Graphics context. The engine
 * calls dispatchEvent for each paint, and the type code and the menu's id pick what is drawn. Type
 * 1 paints a menu's background: the black clear and bottom bar, the hint card for menu 53, the
 * paged view for menu 59, the ad images for menu 17 and framed panels. Type 8 paints item meters
 * through drawMeter, and type 9 paints item frames. Shared static state such as subState, level,
 * layoutFlags, pages, barTiles, unitStats and statReward must be set before the matching menus are
 * painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    /**
     * drawMeter divides blinkTimer by this value to get the blink phase.
     */
    private static final int BLINK_PERIOD = 400;
    private final GameState menuBuffer = new GameState();
    /**
     * resetMenu sets this back to null.
     */
    private GameState activeMenu = null;
    private static byte creationStep;
    private static byte lastSelection;
    private static boolean characterScreenOpen;
    /**
     * Starts at 1. A value of 4 changes which menus skip the screen clear in dispatchEvent, and it
     * adds menus 55, 25 and 27 to the framed menus.
     */
    private int screenPhase = 1;
    /**
     * Picks the row of adImages that menu 17 draws.
     */
    private static byte adIndex = 0;
    private static final int[] KIND_TEXT_IDS = {
            123, 122
    };
    private static final int[] TRAIT_TEXT_IDS = {
            118, 116, 117, 119, 120
    };
    private static final int[] STAT_TEXT_IDS = {
            68, 66, 67, 65, 69
    };
    private static final int[][] LEVEL_ANSWER_IDS = {
            {
                    250, 251
            }, {
            238, 239
    }, {
            241, 242
    }, {
            247, 248
    }, {
            244, 245
    }
    };
    private static final int[] TRAIT0_QUESTION_IDS = {
            170, 173
    };
    /**
     * Added to by dispatchEvent and read by drawMeter. The meter blink stops once this reaches
     * 4000.
     */
    private static int blinkTimer;
    /**
     * Each entry of barTiles is an index into this table.
     */
    private static final int[] BAR_TILE_IDS = {
            16, 17, 18, 19, 20
    };
    /**
     * Must be non-null before any type 1 paint that clears the screen, because its length sets how
     * many tiles are drawn.
     */
    private static byte[] barTiles;
    /**
     * Added to the inset of the two side arrows that type 9 draws for menus 34 and 35.
     */
    private static int blinkCounter;
    private static final short[] PAGE_DOT_IDS = {
            320, 321, 322, 323
    };
    /**
     * When this is 3 or 4, menu 39 gets panel style 3 or 4 instead of style 2.
     */
    private static byte menuKind;
    private static String[] messageArgs;
    /**
     * Read one-based as an index into STAGE_HINT_IDS for menu 53.
     */
    public static byte level;
    /**
     * Controls softkey slot 1 and the meters drawn for menu 48. A value of 0 also draws the
     * softkey strip on framed menus.
     */
    public static byte subState;
    /**
     * Entry 0 is the portrait index for menu 53, and entry 1 picks that screen's layout.
     */
    private static byte[] layoutFlags = new byte[2];
    /**
     * Holds the latest wrapText result. Both hint screens skip element 0 and start drawing at
     * element 1.
     */
    private static String[] textLines;
    /**
     * Menu 53 indexes this with level - 1. Menu 59 indexes it with column 0 of a page row, used
     * directly as a zero-based index.
     */
    private static final int[] STAGE_HINT_IDS = {
            477, 478, 479, 480, 481, 482, 483, 484, 485
    };
    private static final short[] HINT_PORTRAIT_IDS = {
            670, 671, 672, 673, 674
    };
    /**
     * The row of pages that menu 59 shows. The side arrows appear only when there is a page before
     * or after this one.
     */
    private static byte pageIndex;
    private static String[][] labels;
    /**
     * setSoftKeys compares this with revealedBars.
     */
    private static byte count;
    /**
     * Only row 0 is read here, at slots 7 to 11.
     */
    public static byte[][] unitStats;
    /**
     * Above 0, menu 17 shows ad images. Above 1, it also shows the side arrows.
     */
    private static int adBannerCount = 0;
    private static Image[][] adImages;
    private static boolean needsRedraw = true;
    public static byte[] emblemStates = new byte[4];
    /**
     * When set, a menu equal to this box gets a style 2 panel in the branch that does not clear
     * the screen.
     */
    private GameState lineupBox;
    private static byte revealedBars;
    private static byte passed;
    /**
     * Each row needs at least four columns, because menu 59 reads columns 0, 1 and 3.
     */
    private static byte[][] pages;
    /**
     * Needs two entries: a slot offset and a blink decrement, both read for menu 48.
     */
    private static byte[] statReward;

    /**
     * Drops the open menu, rebuilds the softkeys, switches to screen 2 and then sets
     * needsRedraw.
     */
    private void resetMenu() {
        this.activeMenu = null;
        setSoftKeys();
        Engine.setScreen(2);
        Engine.refresh();
        needsRedraw = true;
    }

    /**
     * Slot 0 always gets text 12 with value 1. Slot 1 gets text 15 with value 0 only under the
     * test below. For example, with count 3, slot 1 stays while revealedBars runs from 0 to 3.
     */
    private static final void setSoftKeys() {
        Engine.clearSoftkeys();
        Engine.setSoftkey(0, Engine.getText(12), 1);
        // The second softkey is offered only when subState is 1, or when it is 5 while revealedBars
        // is at most count.
        if (subState == 1 || (subState == 5 && revealedBars < count + 1)) {
            Engine.setSoftkey(1, Engine.getText(15), 0);
        }
    }

    /**
     * Handles one paint callback for a menu or an item, with x, y, width and height as its
     * rectangle. Type 1 paints the menu background and returns false. Type 2 draws nothing and
     * returns false. Type 8 paints item content and returns true. Type 9 paints an item frame and
     * returns false. Any other type returns true.
     */
    public final boolean dispatchEvent(
            GameState menu,
            InputState item,
            int type,
            int x,
            int y,
            int width,
            int height) {
        Graphics g = Engine.getGraphics();

        // advances the blink timer of the meters
        if (menu.menuId == 48 && type == 1) {
            // Only painting menu 48 with type 1 advances blinkTimer, so the meter blink in
            // drawMeter stands still on screens that do not paint that menu.
            blinkTimer += Engine.frameTime;
        }

        if (type == 1) {
            // With screenPhase 4, and for menus 39, 17 and 21, the screen is not cleared here;
            // only menu 58 blacks it out.
            if ((this.screenPhase == 4
                    && menu.menuId != 34
                    && menu.menuId != 35
                    && menu.menuId != 36)
                    || menu.menuId == 39
                    || menu.menuId == 17
                    || menu.menuId == 21) {
                // In this branch the screen is kept. Only menu 48 and the lineup box get a style 2
                // panel here.
                if (menu.menuId == 48) {
                    drawPanel(x, y, width, height, (byte) 2, g);
                }
                else if (menu.menuId == 58) {
                    g.setColor(BLACK);
                    g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                }
                else if (this.lineupBox != null && menu == this.lineupBox) {
                    drawPanel(x, y, width, height, (byte) 2, g);
                }
            } else {
                // Every other case blacks out the whole screen and redraws the bottom tile row
                // under the menu.
                g.setColor(BLACK);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                // Each entry picks one of the five bar tile sprites, so it must be 0 to 4. The
                // entries are laid out 8 pixels apart along the bottom edge.
                for (byte i = 0; i < barTiles.length; i++) {
                    // The shift by 3 multiplies by 8, so entry 3 is drawn at x 24.
                    Engine.drawSprite(i << 3, Engine.screenHeight, BAR_TILE_IDS[barTiles[i]], 36, 0);
                }
                if (menu.menuId == 34
                        || menu.menuId == 35
                        || menu.menuId == 36) {
                    // Because shift binds looser than addition, the y value is (height + 65) / 2.
                    // For example, height 100 gives 82. The x value is property 15 halved.
                    Engine.drawIcon(
                            menu.getProperty(15) >> 1,
                            height + 65 >> 1,
                            15,
                            0,
                            false);
                    // The first unit is drawn at the same point as icon 15, so it sits on top of
                    // it.
                    drawFirstUnit(menu.getProperty(15) >> 1, height + 65 >> 1);
                }
            }
            if (menu.menuId == 53) {
                // Menu 53 ignores the given rectangle and builds its own. On a 240 by 320 screen
                // with a 20 pixel softkey bar this gives x 30, y 20, width 180 and height 280.
                x = Engine.screenWidth >> 3;
                y = Engine.screenHeight >> 4;
                width = Engine.screenWidth - (Engine.screenWidth >> 2);
                height = Engine.screenHeight - Engine.softkeyHeight() - y;
                // Kept so the font can be restored at the end of this branch, after the hint text
                // has switched it to font 78.
                int savedFont = Engine.getFont();
                // layoutFlags[0] must be 0 to 4 to index the five portrait ids.
                short portrait = HINT_PORTRAIT_IDS[layoutFlags[0]];
                Engine.setFont(78, 1);
                // level is used one-based here, so it must be 1 to 9 to reach the nine
                // stage hint ids.
                String hintText = Engine.getText(STAGE_HINT_IDS[level - 1]);
                // The wrap width leaves 3 pixels of margin on each side, which matches textX = x +
                // 3.
                textLines = Engine.wrapText(
                        hintText,
                        width - 6,
                        78);
                // All of these stay 0 unless one of the two layout blocks below sets them.
                int areaHeight = 0;
                int areaY = 0;
                int portraitY = 0;
                int textX = 0;
                int textY = 0;
                int lineCount = 0;
                int lineHeight = Engine.fontHeight(78);
                // layout 0: icon row at the top, text and box below it
                if (layoutFlags[1] == 0) {
                    // Puts the portrait 6 pixels below a 12 pixel title row.
                    portraitY = y + 12 + 6;
                    if (textLines != null) {
                        // Counts only the non-null lines after element 0. These are the lines the
                        // drawing loop below will show.
                        for (int i = 1;
                             i < textLines.length;
                             i++) {
                            if (textLines[i] != null) {
                                lineCount++;
                            }
                        }
                        textX = x + 3;
                        textY = portraitY + Engine.getSpriteSize(portrait, 1);
                    }
                    // Worked example with y 20, height 280, portrait height 40, line height 12 and
                    // two lines. portraitY is 38 and textY is 78. areaY is 78 + 24 + 3 = 105, and
                    // areaHeight is 300 - 105 - 3 = 192.
                    areaY = textY + (lineHeight * lineCount) + 3;
                    areaHeight = (y + height) - areaY - 3;
                }
                // layout 1: icon row at the bottom, text above it and box at the top
                if (layoutFlags[1] == 1) {
                    // With the same numbers, the portrait bottom sits 3 pixels above the box
                    // bottom, so portraitY is 300 - 40 - 3 = 257.
                    portraitY = (y + height) - Engine.getSpriteSize(portrait, 1)
                            - 3;
                    if (textLines != null) {
                        for (int i = 1;
                             i < textLines.length;
                             i++) {
                            if (textLines[i] != null) {
                                lineCount++;
                            }
                        }
                        textX = x + 3;
                        // The text block ends 3 pixels above the portrait. Two lines give 257 - 24
                        // - 3 = 230.
                        textY = portraitY - (lineHeight * lineCount)
                                - 3;
                    }
                    // The tiled area runs from just under the title row down to the top of the
                    // text. In the example that is 35 to 230, so the height is 195.
                    areaY = y + 12 + 3;
                    areaHeight = textY - areaY;
                }
                // If layoutFlags[1] is neither 0 nor 1, portraitY, textY, areaY and areaHeight all
                // stay 0. The clip is saved here and restored after each clipped drawing, because
                // the bar and the tiled box both draw past their areas.
                int clipY = g.getClipY();
                int clipX = g.getClipX();
                int clipHeight = g.getClipHeight();
                int clipWidth = g.getClipWidth();
                // Style 5 is the frame shared by both hint screens, menu 53 and the card pages of
                // menu 59.
                drawPanel(x, y, width, height, (byte) 5, g);
                // Sprite 675 is placed at the horizontal centre of the box, 3 pixels below its
                // top.
                Engine.drawSprite(
                        x + (width >> 1),
                        y + 3,
                        675,
                        17,
                        0);
                // portrait
                Engine.drawSprite(x + 3, portraitY, portrait, 20, 0);
                // The bar starts 3 pixels right of the portrait, which itself sits 3 pixels in
                // from the box edge.
                int barX = x + 3
                        + Engine.getSpriteSize(portrait, 0)
                        + 3;
                // Clipped to the portrait's height and to 3 pixels short of the box's right edge,
                // so the repeated bar sprite cannot spill out.
                g.setClip(barX, portraitY, x + width - (barX + 3), Engine.getSpriteSize(portrait, 1));
                // bar beside the portrait
                for (int elem = 0;
                        elem < x + width;
                        elem = elem + 22) {
                    // Sprite 667 is repeated every 22 pixels. Any part past the clip is cut off.
                    Engine.drawSprite(barX + elem, portraitY, 667, 20, 0);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                if (textLines != null) {
                    // Draws the first lineCount entries after element 0, so it relies on the
                    // non-null lines coming first with no gaps.
                    for (int i = 0; i < lineCount; i++) {
                        if (textLines[i + 1] != null) {
                            Engine.drawText(
                                    textLines[i + 1],
                                    0,
                                    textLines[i + 1].length(),
                                    textX,
                                    textY + (i * lineHeight),
                                    20);
                        }
                    }
                }
                // The clip keeps the tiles inside the area worked out for the chosen layout, with
                // 3 pixel side margins.
                g.setClip(x + 3,
                        areaY,
                        width - 6,
                        areaHeight);
                if (layoutFlags[1] == 0) {
                    // Layout 0 first draws a row of sprite 668 every 15 pixels along the top of
                    // the area.
                    int elem = x + 3;
                    for (int i = 0; i < x + width; i += 15) {
                        Engine.drawSprite(elem + i,
                                areaY,
                                668,
                                20,
                                0);
                    }
                    // Moves the tiled fill 3 pixels down and shrinks it by the same amount,
                    // leaving the 668 row visible above it.
                    areaHeight = areaHeight - 3;
                    areaY = areaY + 3;
                }
                // tileSprite receives the same rectangle as the clip, using sprite 667.
                tileSprite(x + 3, areaY, width - 6, areaHeight,
                        667,
                        g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                Engine.setFont(savedFont, 1);
            }
            if (menu.menuId == 59) {
                // Sprite 49 covers the full screen, and a band of sprite 50 is tiled over it.
                tileSprite(
                        0,
                        0,
                        Engine.screenWidth,
                        Engine.screenHeight,
                        49,
                        g);
                // The band is 117 pixels tall and centred vertically. A 320 pixel screen gives y
                // (320 - 117) >> 1 = 101.
                tileSprite(
                        0,
                        Engine.screenHeight - 117 >> 1,
                        Engine.screenWidth,
                        117,
                        50,
                        g);
                // End caps go on the band: sprite 47 at the left edge and sprite 48 at the right
                // edge.
                Engine.drawSprite(
                        0,
                        Engine.screenHeight - 117 >> 1,
                        47, 20, 0);
                Engine.drawSprite(Engine.screenWidth,
                        Engine.screenHeight - 117 >> 1,
                        48,
                        24,
                        0);
                // Column 1 of the page row picks the look: 0 and 1 are plain boxes, and 2 is an
                // hint card. For a card, column 0 is the hint index and column 3 the portrait
                // index.
                if (pages[pageIndex][1] == 0) {
                    drawPanel(x, y, width, height, (byte) 3, g);
                }
                if (pages[pageIndex][1] == 1) {
                    drawPanel(x, y, width, height, (byte) 4, g);
                }
                if (pages[pageIndex][1] == 2) {
                    // Used directly as a zero-based index, unlike level on menu 53.
                    byte hintIndex = pages[pageIndex][0];
                    short portrait = HINT_PORTRAIT_IDS[pages[pageIndex][3]];
                    drawPanel(x, y, width, height, (byte) 5, g);
                    int lineHeight = Engine.fontHeight(78);
                    int textId = STAGE_HINT_IDS[hintIndex];
                    // The text column starts 3 pixels right of the portrait, which sits 3 pixels
                    // in from the box edge. It ends 3 pixels before the right edge.
                    int textX = x + 6 + Engine.getSpriteSize(portrait, 0);
                    int textY = y + 3;
                    int textWidth = (x + width) - textX - 3;
                    int lineCount = 0;
                    // The text is wrapped for font 78 before that font is selected for drawing.
                    textLines = Engine.wrapText(Engine.getText(textId), textWidth, 78);
                    Engine.setFont(78, 1);
                    // Line i is drawn on row i - 1. Unlike menu 53, a null line leaves an empty
                    // row instead of closing the gap.
                    for (byte i = 1; i < textLines.length;
                         i++) {
                        if (textLines[i] != null) {
                            Engine.drawText(textLines[i],
                                    0,
                                    textLines[i].length(),
                                    textX,
                                    textY + ((i - 1) * lineHeight),
                                    20);
                            lineCount++;
                        }
                    }
                    int clipY = g.getClipY();
                    int clipX = g.getClipX();
                    int clipHeight = g.getClipHeight();
                    int clipWidth = g.getClipWidth();
                    // boxHeight is what remains of the icon height beside the text after 6 pixels of
                    // spacing.
                    int boxHeight = Engine.getSpriteSize(portrait, 1) - (lineCount * lineHeight)
                            - 6;
                    // The small box starts 6 pixels below the last text line: 3 here and 3 on the
                    // next line. For example, textY 23 with two 12 pixel lines gives 53.
                    int boxY = textY + (lineCount * lineHeight + 3);
                    boxY = boxY + 3;
                    g.setClip(textX, boxY, textWidth, boxHeight);
                    // bar below the hint text
                    for (int i = 0; i < textX + textWidth; i += 15) {
                        // A row of sprite 668 every 15 pixels forms the top edge of the small box.
                        Engine.drawSprite(textX + i,
                                boxY,
                                668,
                                20,
                                0);
                    }
                    // The fill starts 3 pixels lower so the 668 row stays visible.
                    boxY = boxY + 3;
                    tileSprite(textX, boxY, textWidth, boxHeight, 667, g);
                    // Recomputed as the part of the box below the portrait row. For example,
                    // height 150 with a 60 pixel portrait gives 84.
                    boxHeight = height - (Engine.getSpriteSize(portrait, 1)
                            + 6);
                    // That lower strip starts at y + 66 in the example and leaves 3 pixels at the
                    // bottom, so its clip height is 81.
                    g.setClip(x + 3,
                            y + (height - boxHeight),
                            width - 6,
                            boxHeight - 3);
                    tileSprite(x + 3,
                            y + (height - boxHeight),
                            width - 6, boxHeight - 3,
                            667, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    // The portrait is drawn last, after the clip is restored, so nothing tiled
                    // earlier covers it.
                    Engine.drawSprite(x + 3,
                            y + 3,
                            portrait, 20, 0);
                }
                // page arrows
                if (pageIndex > 0) {
                    // The arrows sit 6 pixels outside the box at its vertical middle. The right
                    // arrow disappears on the last page.
                    Engine.drawIcon(
                            x - 6,
                            y + (height >> 1),
                            5,
                            0,
                            false);
                }
                if (pageIndex
                        < pages.length - 1) {
                    Engine.drawIcon(
                            x + (width + 6),
                            y + (height >> 1),
                            6,
                            0,
                            false);
                }
            }
            if (menu.menuId == 17
                    || menu.menuId == 21) {
                // Menus 17 and 21 skip the clear in the first branch, so the black background is
                // painted here instead.
                g.setColor(BLACK);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                if (menu.menuId == 17
                        && adBannerCount > 0) {
                    // The side arrows need adBannerCount above 1, while the images are drawn for any
                    // positive adBannerCount.
                    if (adBannerCount > 1) {
                        g.setColor(WHITE);
                        Engine.drawIcon(0,
                                Engine.screenHeight >> 1,
                                2,
                                0,
                                false);
                        // The right arrow sits 3 pixels in from the screen's right edge.
                        Engine.drawIcon(Engine.screenWidth - 3,
                                Engine.screenHeight >> 1,
                                3,
                                0,
                                false);
                    }
                    // Rows of adImages may hold null slots, and those are skipped.
                    if (adImages != null) {
                        for (int i = 0;
                                i < adImages[adIndex].length;
                                i++) {
                            if (adImages[adIndex][i] != null) {
                                // All images in row adIndex are centred horizontally at the same
                                // y, taken from property 6 of the item.
                                g.drawImage(adImages[adIndex][i],
                                        (Engine.screenWidth
                                                - adImages[adIndex][i].getWidth())
                                                >> 1,
                                        menu.getProperty(6),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
            }
            // Framed menus: 39 and 28 always, and 55, 25 and 27 only in phase 4.
            if (menu.menuId == 39
                    || menu.menuId == 28
                    || (this.screenPhase == 4 && (menu.menuId == 55
                    || menu.menuId == 25
                    || menu.menuId == 27))) {
                if (subState == 0 || characterScreenOpen) {
                    // The softkey strip is refilled with tile 16 every 8 pixels, clipped to the
                    // softkey height at the bottom of the screen.
                    g.setClip(
                            0,
                            Engine.screenHeight - Engine.softkeyHeight(),
                            Engine.screenWidth,
                            Engine.softkeyHeight());
                    for (int i = 0;
                            i < Engine.screenWidth;
                            i += 8) {
                        Engine.drawSprite(i,
                                Engine.screenHeight,
                                16,
                                36,
                                0);
                    }
                    // The clip is then set to the menu rectangle, so the panel drawn below is
                    // confined to it.
                    g.setClip(x, y, width, height);
                }
                // Menu 39 takes panel style 3 or 4 from menuKind. Every other framed menu, and
                // menu 39 with any other menuKind, gets style 2.
                if (menu.menuId == 39
                        && (menuKind == 3
                        || menuKind == 4)) {
                    if (menuKind == 3) {
                        drawPanel(x, y, width, height, (byte) 3, g);
                    } else
                    if (menuKind == 4) {
                        drawPanel(x, y, width, height, (byte) 4, g);
                    }
                } else {
                    drawPanel(x, y, width, height, (byte) 2, g);
                }
            }
            return false;
        }
        else if (type == 2) {
            // Type 2 draws nothing.
            return false;
        }
        else if (type == 8) {
            // Content for menus 34 to 36 is drawn only for active items.
            if ((menu.menuId == 34
                    || menu.menuId == 35
                    || menu.menuId == 36)
                    && item.isActive()) {
                // Unselected items get a style 1 panel widened by 6 pixels on each side. It is
                // drawn only when the clip is no taller than the item.
                if (item != menu.getSelected()) {
                    // The widened rectangle is also what drawMeter receives below, so a meter on
                    // an unselected item is centred in the wider box.
                    x -= 6;
                    width += 12;
                    if (g.getClipHeight() <= height) {
                        drawPanel(x,
                                g.getClipY(),
                                width,
                                g.getClipHeight(), (byte) 1, g);
                    }
                }
                if (menu.menuId == 36) {
                    // Items 0 and 1 read slot 7 of unitStats[0], and items 2 to 5 read slots 8
                    // to 11.
                    byte stat = unitStats[0][7];
                    if (item == menu.getItem(2)) {
                        stat = unitStats[0][8];
                    } else if (item == menu.getItem(3)) {
                        stat = unitStats[0][9];
                    } else if (item == menu.getItem(4)) {
                        stat = unitStats[0][10];
                    } else if (item == menu.getItem(5)) {
                        stat = unitStats[0][11];
                    }
                    // A decrement of 0 means these meters never blink.
                    drawMeter(stat, (byte) 0, x, y, width, height);
                }
            } else {
                if (menu.menuId == 48
                        && (subState == 8 || passed == 1)) {
                    // -1 means no meter. It changes only for item 0 in subState 8 or item 2 in
                    // subState 6.
                    byte meterValue = -1;
                    byte decrement = 0;
                    // The outer test lets subState 6 through only when passed
                    // is 1. statReward[0] is an offset from slot 7, and [1] is how much
                    // of the meter blinks away.
                    if ((subState == 8 && item == menu.getItem(0))
                            || (subState == 6 && item == menu.getItem(2))) {
                        meterValue = statReward[0];
                        decrement = statReward[1];
                    }
                    if (meterValue > -1) {
                        // statReward[0] counts from slot 7. For example, an offset of 2 reads slot
                        // 9.
                        drawMeter(unitStats[0][meterValue + 7],
                                decrement,
                                x,
                                y,
                                width,
                                height);
                    }
                }
            }
            // Type 8 returns true whether or not anything was drawn.
            return true;
        } else if (type == 9) {
            // Type 9 frames every item with a style 0 panel, widened by 6 pixels on each side.
            drawPanel(x - 6,
                    y,
                    width + 12,
                    height, (byte) 0, g);
            if ((menu.menuId == 34
                    || menu.menuId == 35)
                    && item == menu.getSelected()) {
                // scroll arrows on both sides of the selected item
                int moveX = 1 + blinkCounter;
                // Sprite 5 sits moveX pixels in from the left edge and sprite 6 the same distance
                // in from the right. For example, blinkCounter 2 gives an inset of 3.
                Engine.drawSprite(x + moveX,
                        y + (height >> 1),
                        5,
                        6,
                        0);
                Engine.drawSprite(x + width - moveX,
                        y + (height >> 1),
                        6,
                        10,
                        0);
            }
            // Type 9 always returns false, with or without arrows.
            return false;
        } else {
            // Any type other than 1, 2, 8 and 9 draws nothing and returns true.
            return true;
        }
    }

    /**
     * Draws five icons 10 pixels apart, each covering two units of value. A slot gets icon 758
     * when at least two units remain for it, 759 when exactly one remains, and 757 otherwise. For
     * example, value 7 gives 758, 758, 758, 759, 757. Values from 0 to 10 use the whole row.
     */
    private static final void drawMeter(byte value, byte decrement, int x, int y, int w, int h) {
        // The blink phase flips every BLINK_PERIOD units of blinkTimer. From 0 to 399 it is 1,
        // from 400 to 799 it is 0, and so on.
        int blinkPhase = blinkTimer / BLINK_PERIOD % 2 == 0
                ? 1
                : 0;
        // the decremented part blinks while the timer is below 4000
        if (blinkTimer < 4000 && blinkPhase != 0) {
            // During the blink, value 7 with decrement 3 drops to 4, which draws 758, 758, 757,
            // 757, 757.
            value -= decrement;
        }
        // Centres the 49 pixel icon row, then moves it 4 pixels right. A width of 100 puts the
        // first icon at x + 29.
        int iconX = x + 4 + ((w - 49) >> 1);
        // The icons sit 6 pixels above the bottom of the rectangle.
        int iconY = y + h - 6;
        for (byte i = 0; i < 5; i++) {
            if (value - (i << 1) > 1) {
                Engine.drawIcon(iconX
                        + (i * 10), iconY, 758, 0, false);
            } else if (value - (i << 1) > 0) {
                Engine.drawIcon(iconX
                        + (i * 10), iconY, 759, 0, false);
            } else {
                Engine.drawIcon(iconX
                        + (i * 10), iconY, 757, 0, false);
            }
        }
    }

    /**
     * Acts only for an in-focus menu 12 or 13, and does nothing otherwise. It sets the menu's text
     * from column 3 of the engine's text table.
     */
    public static void updateItemText(GameState menu, boolean inFocus) {
        if (inFocus
                && (menu.menuId == 13
                || menu.menuId == 12)) {
            String[][] info = Engine.getTextTable();
            // Menu 12 looks up the row by its own selected index.
            if (menu.menuId == 12) {
                menu.setText(
                        info[menu.getSelectedIndex()][3],
                        -1,
                        1);
            } else {
                // Menu 13 uses the engine's selected index instead of its own.
                menu.setText(info[Engine.getSelectedIndex()][3],
                        -1,
                        1);
            }
        }
    }
}
