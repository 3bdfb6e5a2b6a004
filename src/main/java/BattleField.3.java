import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the battle screens and menus through dispatchEvent. Nearly all state is static, so every
 * instance shares it.
 */
public final class BattleField {

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    private static final int ANIM_SPEED_FAST = 400;
    private final GameState menuPlayer1 = new GameState();
    private GameState menuField = null;
    private static byte statMultiplier;
    private static byte logoPhase;
    private static boolean helpShown;
    private int essenceGainBase = 1;
    private static byte adState = 0;
    private static final int[] TYPE_SPRITE_MAP = {
            123, 122
    };
    private static final int[] ESSENCE_GAIN_LABELS = {
            118, 116, 117, 119, 120
    };
    private static final int[] ESSENCE_GAIN_COMBAT_LOG = {
            68, 66, 67, 65, 69
    };
    private static final int[][] ESSENCE_GAIN_OPTIONS = {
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
    private static final int[] TYPE_LABEL_SPRITE_PAIRS = {
            170, 173
    };
    private static int damageTaken;
    private static final int[] ESSENCE_GAIN_ARROWS = {
            16, 17, 18, 19, 20
    };
    private static byte[] countKnownAbilities;
    private static int blinkTimer;
    private static final short[] MECHANIC_ACTION_IDS = {
            320, 321, 322, 323
    };
    private static byte currencyPrimary;
    private static String[] essenceGainEndColors;
    public static byte currencyGained;
    public static byte battleTimer;
    private static byte[] panelLayout = new byte[2];
    private static String[] essenceGainPaths;
    private static final int[] CARD_ABILITY_IDS = {
            477, 478, 479, 480, 481, 482, 483, 484, 485
    };
    private static final short[] ABILITY_ANIMATION_COUNTS = {
            670, 671, 672, 673, 674
    };
    private static byte selectedPage;
    private static String[][] essenceGainNodes;
    private static byte itemCount;
    public static byte[][] statusValues;
    private static int mapId = 0;
    private static Image[][] essenceGainColors;
    private static boolean refreshNeeded = true;
    public static byte[] optionFlags = new byte[4];
    private GameState activeMenu;
    private static byte itemId;
    private static byte essenceGainStartColors;
    private static byte[][] essenceGainTypes;
    private static byte[] essenceGainEndNodes;

    /**
     * Drops the open menu, rebuilds the softkeys, switches to screen 2 and then sets
     * refreshNeeded.
     */
    private void resetMenu() {
        this.menuField = null;
        setSoftKeys();
        Engine.setScreen(2);
        Engine.refresh();
        refreshNeeded = true;
    }

    private static final void setSoftKeys() {
        Engine.clearSoftkeys();
        Engine.setSoftkey(0, Engine.getText(12), 1);
        // The second softkey is offered only when battleTimer is 1, or when it is 5 while itemId
        // is at most itemCount.
        if (battleTimer == 1 || (battleTimer == 5 && itemId < itemCount + 1)) {
            Engine.setSoftkey(1, Engine.getText(15), 0);
        }
    }

    public final boolean dispatchEvent(
            GameState who,
            InputState ie,
            int type,
            int x,
            int y,
            int width,
            int height) {
        Graphics g = Engine.getGraphics();

        // advances the blink timer of the meters
        if (who.id == 48 && type == 1) {
            // Only painting item 48 with type 1 advances damageTaken, so the meter blink in
            // drawMeter stands still on screens that do not paint that item.
            damageTaken += Engine.frameTime;
        }

        // Type 1 paints and returns false. Types 2 and 9 also return false, while type 8 and any
        // other type return true.
        if (type == 1) {
            // With essenceGainBase 4, and for items 39, 17 and 21, the screen is not cleared here;
            // only item 58 blacks it out.
            if ((this.essenceGainBase == 4
                    && who.id != 34
                    && who.id != 35
                    && who.id != 36)
                    || who.id == 39
                    || who.id == 17
                    || who.id == 21) {
                if (who.id == 48) {
                    drawBox(x, y, width, height, (byte) 2, g);
                }
                else if (who.id == 58) {
                    g.setColor(BLACK);
                    g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                }
                else if (this.activeMenu != null && who == this.activeMenu) {
                    drawBox(x, y, width, height, (byte) 2, g);
                }
            } else {
                Graphics g2 = g;
                g.setColor(BLACK);
                g2.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                // Each entry picks one of the five arrow sprites, so it must be 0 to 4. The
                // entries are laid out 8 pixels apart along the bottom edge.
                for (byte i = 0; i < countKnownAbilities.length; i++) {
                    byte ix = countKnownAbilities[i];
                    Engine.drawSprite(i << 3, Engine.screenHeight, ESSENCE_GAIN_ARROWS[ix], 36, 0);
                }
                if (who.id == 34
                        || who.id == 35
                        || who.id == 36) {
                    // The shift binds more loosely than the addition, so this y is (height + 65) /
                    // 2.
                    Engine.drawIcon(
                            who.getProperty(15) >> 1,
                            height + 65 >> 1,
                            15,
                            0,
                            false);
                    drawBaseFrame(who.getProperty(15) >> 1, height + 65 >> 1);
                }
            }
            if (who.id == 53) {
                // The panel spans the middle three quarters of the width, so on a 240-pixel screen
                // x is 30 and width is 180. It runs from a sixteenth of the height down to the
                // softkey bar.
                x = Engine.screenWidth >> 3;
                y = Engine.screenHeight >> 4;
                width = Engine.screenWidth - (Engine.screenWidth >> 2);
                height = Engine.screenHeight - Engine.softkeyHeight() - y;
                // Saves the current font so it can be restored after the panel switches to font
                // 78.
                int action = Engine.getFont();
                // panelLayout[0] must be 0 to 4 to index the five animation ids.
                short actionId = ABILITY_ANIMATION_COUNTS[panelLayout[0]];
                Engine.setFont(78, 1);
                // currencyGained is used one-based here, so it must be 1 to 9 to reach the nine
                // card ability ids.
                String abilityText = Engine.getText(CARD_ABILITY_IDS[currencyGained - 1]);
                essenceGainPaths = Engine.wrapText(
                        abilityText,
                        width - 6,
                        78);
                int textHeight = 0;
                int yEnd = 0;
                int yIni = 0;
                int nameX = 0;
                int spacingY = 0;
                int countLines = 0;
                int fh = Engine.fontHeight(78);
                // layout 0: icon row at the top, text and box below it
                if (panelLayout[1] == 0) {
                    // Leaves 12 pixels for the title row and 6 of spacing before the icon row.
                    yIni = y + 12 + 6;
                    if (essenceGainPaths != null) {
                        // Element 0 of the wrapped text is never drawn. Only non-null entries from
                        // index 1 count as lines.
                        for (int i = 1;
                             i < essenceGainPaths.length;
                             i++) {
                            if (essenceGainPaths[i] != null) {
                                countLines++;
                            }
                        }
                        nameX = x + 3;
                        spacingY = yIni + Engine.getSpriteSize(actionId, 1);
                    }
                    // The box starts 3 pixels below the last text line and stops 3 above the panel
                    // bottom.
                    yEnd = spacingY + (fh * countLines) + 3;
                    textHeight = (y + height) - yEnd - 3;
                }
                // layout 1: icon row at the bottom, text above it and box at the top
                if (panelLayout[1] == 1) {
                    yIni = (y + height) - Engine.getSpriteSize(actionId, 1)
                            - 3;
                    if (essenceGainPaths != null) {
                        for (int i = 1;
                             i < essenceGainPaths.length;
                             i++) {
                            if (essenceGainPaths[i] != null) {
                                countLines++;
                            }
                        }
                        nameX = x + 3;
                        spacingY = yIni - (fh * countLines)
                                - 3;
                    }
                    // In this layout the box runs from just under the title row down to the top of
                    // the text.
                    yEnd = y + 12 + 3;
                    textHeight = spacingY - yEnd;
                }
                // If panelLayout[1] is neither 0 nor 1, yIni, spacingY, yEnd and textHeight all
                // stay 0. The clip is saved here and restored after each clipped drawing, because
                // the bar and the tiled box both draw past their areas.
                int clipY = g.getClipY();
                int clipX = g.getClipX();
                int clipHeight = g.getClipHeight();
                int clipWidth = g.getClipWidth();
                drawBox(x, y, width, height, (byte) 5, g);
                Engine.drawSprite(
                        x + (width >> 1),
                        y + 3,
                        675,
                        17,
                        0);
                // abilities icon
                Engine.drawSprite(x + 3, yIni, actionId, 20, 0);
                int xinia = x + 3
                        + Engine.getSpriteSize(actionId, 0)
                        + 3;
                // The clip keeps the bar inside the panel with a 3-pixel right margin. The loop
                // bound overshoots and the clip trims the rest.
                g.setClip(xinia, yIni, x + width - (xinia + 3), Engine.getSpriteSize(actionId, 1));
                // bar beside the abilities icon
                for (int elem = 0;
                        elem < x + width;
                        elem = elem + 22) {
                    Engine.drawSprite(xinia + elem, yIni, 667, 20, 0);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                if (essenceGainPaths != null) {
                    // Draws the first countLines entries after element 0, so it relies on the
                    // non-null lines coming first with no gaps.
                    for (int i = 0; i < countLines; i++) {
                        if (essenceGainPaths[i + 1] != null) {
                            Engine.drawText(
                                    essenceGainPaths[i + 1],
                                    0,
                                    essenceGainPaths[i + 1].length(),
                                    nameX,
                                    spacingY + (i * fh),
                                    20);
                        }
                    }
                }
                g.setClip(x + 3,
                        yEnd,
                        width - 6,
                        textHeight);
                // Layout 0 draws an edge strip along the top of the box, then moves the fill 3
                // pixels down and makes it 3 shorter so the strip stays visible.
                if (panelLayout[1] == 0) {
                    int elem = x + 3;
                    for (int i = 0; i < x + width; i += 15) {
                        Engine.drawSprite(elem + i,
                                yEnd,
                                668,
                                20,
                                0);
                    }
                    textHeight = textHeight - 3;
                    yEnd = yEnd + 3;
                }
                drawTiled(x + 3, yEnd, width - 6, textHeight,
                        667,
                        g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                Engine.setFont(action, 1);
            }
            if (who.id == 59) {
                drawTiled(
                        0,
                        0,
                        Engine.screenWidth,
                        Engine.screenHeight,
                        49,
                        g);
                drawTiled(
                        0,
                        Engine.screenHeight - 117 >> 1,
                        Engine.screenWidth,
                        117,
                        50,
                        g);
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
                // ability card. For a card, column 0 is the card ability index and column 3 the
                // animation index.
                if (essenceGainTypes[selectedPage][1] == 0) {
                    drawBox(x, y, width, height, (byte) 3, g);
                }
                if (essenceGainTypes[selectedPage][1] == 1) {
                    drawBox(x, y, width, height, (byte) 4, g);
                }
                if (essenceGainTypes[selectedPage][1] == 2) {
                    byte id2 = essenceGainTypes[selectedPage][0];
                    short actionId = ABILITY_ANIMATION_COUNTS[essenceGainTypes[selectedPage][3]];
                    drawBox(x, y, width, height, (byte) 5, g);
                    int fh = Engine.fontHeight(78);
                    int id = CARD_ABILITY_IDS[id2];
                    int nx = x + 6 + Engine.getSpriteSize(actionId, 0);
                    int ny = y + 3;
                    int nw = (x + width) - nx - 3;
                    int countLines = 0;
                    essenceGainPaths = Engine.wrapText(Engine.getText(id), nw, 78);
                    Engine.setFont(78, 1);
                    // Each line keeps its array slot, so a null entry leaves an empty line instead
                    // of closing the gap.
                    for (byte i = 1; i < essenceGainPaths.length;
                         i++) {
                        if (essenceGainPaths[i] != null) {
                            Engine.drawText(essenceGainPaths[i],
                                    0,
                                    essenceGainPaths[i].length(),
                                    nx,
                                    ny + ((i - 1) * fh),
                                    20);
                            countLines++;
                        }
                    }
                    int clipY = g.getClipY();
                    int clipX = g.getClipX();
                    int clipHeight = g.getClipHeight();
                    int clipWidth = g.getClipWidth();
                    // auxH is what remains of the icon height beside the text after 6 pixels of
                    // spacing.
                    int auxH = Engine.getSpriteSize(actionId, 1) - (countLines * fh)
                            - 6;
                    int auxY = ny + (countLines * fh + 3);
                    // The bar starts 6 pixels below the last line, and the fill starts 3 pixels
                    // below the bar.
                    auxY = auxY + 3;
                    g.setClip(nx, auxY, nw, auxH);
                    // bar below the abilities text
                    for (int i = 0; i < nx + nw; i += 15) {
                        Engine.drawSprite(nx + i,
                                auxY,
                                668,
                                20,
                                0);
                    }
                    auxY = auxY + 3;
                    drawTiled(nx, auxY, nw, auxH, 667, g);
                    // The lower box takes the panel height left below the icon and its 6 pixels of
                    // margin.
                    auxH = height - (Engine.getSpriteSize(actionId, 1)
                            + 6);
                    g.setClip(x + 3,
                            y + (height - auxH),
                            width - 6,
                            auxH - 3);
                    drawTiled(x + 3,
                            y + (height - auxH),
                            width - 6, auxH - 3,
                            667, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    Engine.drawSprite(x + 3,
                            y + 3,
                            actionId, 20, 0);
                }
                // page arrows
                if (selectedPage > 0) {
                    Engine.drawIcon(
                            x - 6,
                            y + (height >> 1),
                            5,
                            0,
                            false);
                }
                if (selectedPage
                        < essenceGainTypes.length - 1) {
                    Engine.drawIcon(
                            x + (width + 6),
                            y + (height >> 1),
                            6,
                            0,
                            false);
                }
            }
            if (who.id == 17
                    || who.id == 21) {
                g.setColor(BLACK);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                if (who.id == 17
                        && mapId > 0) {
                    // The side arrows need mapId above 1, while the images are drawn for any
                    // positive mapId.
                    if (mapId > 1) {
                        g.setColor(WHITE);
                        Engine.drawIcon(0,
                                Engine.screenHeight >> 1,
                                2,
                                0,
                                false);
                        Engine.drawIcon(Engine.screenWidth - 3,
                                Engine.screenHeight >> 1,
                                3,
                                0,
                                false);
                    }
                    if (essenceGainColors != null) {
                        for (int i = 0;
                                i < essenceGainColors[adState].length;
                                i++) {
                            if (essenceGainColors[adState][i] != null) {
                                // All images in row adState are centred horizontally at the same
                                // y, taken from property 6 of the item.
                                g.drawImage(essenceGainColors[adState][i],
                                        (Engine.screenWidth
                                                - essenceGainColors[adState][i].getWidth())
                                                >> 1,
                                        who.getProperty(6),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
            }
            if (who.id == 39
                    || who.id == 28
                    || (this.essenceGainBase == 4 && (who.id == 55
                    || who.id == 25
                    || who.id == 27))) {
                if (battleTimer == 0 || helpShown) {
                    // Restricts drawing to the softkey band so the 8-pixel tiles stop at its edge.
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
                    // Leaves the clip at the item's bounds rather than the clip in force before.
                    g.setClip(x, y, width, height);
                }
                if (who.id == 39
                        && (currencyPrimary == 3
                        || currencyPrimary == 4)) {
                    if (currencyPrimary == 3) {
                        drawBox(x, y, width, height, (byte) 3, g);
                    } else
                    if (currencyPrimary == 4) {
                        drawBox(x, y, width, height, (byte) 4, g);
                    }
                } else {
                    drawBox(x, y, width, height, (byte) 2, g);
                }
            }
            return false;
        }
        else if (type == 2) {
            return false;
        }
        else if (type == 8) {
            if ((who.id == 34
                    || who.id == 35
                    || who.id == 36)
                    && ie.isActive()) {
                // Unselected items get a box widened by 6 pixels on each side. The widened x and
                // width also shift the meter drawn below.
                if (ie != who.getSelected()) {
                    x -= 6;
                    width += 12;
                    // The box follows the clip vertically and is drawn only when the clip is no
                    // taller than the item.
                    if (g.getClipHeight() <= height) {
                        drawBox(x,
                                g.getClipY(),
                                width,
                                g.getClipHeight(), (byte) 1, g);
                    }
                }
                if (who.id == 36) {
                    // Items 0 and 1 read slot 7 of statusValues[0], and items 2 to 5 read slots 8
                    // to 11.
                    byte id2 = statusValues[0][7];
                    if (ie == who.getItem(2)) {
                        id2 = statusValues[0][8];
                    } else if (ie == who.getItem(3)) {
                        id2 = statusValues[0][9];
                    } else if (ie == who.getItem(4)) {
                        id2 = statusValues[0][10];
                    } else if (ie == who.getItem(5)) {
                        id2 = statusValues[0][11];
                    }
                    drawMeter(id2, (byte) 0, x, y, width, height);
                }
            } else {
                if (who.id == 48
                        && (battleTimer == 8 || essenceGainStartColors == 1)) {
                    byte meterValue = -1;
                    byte decrement = 0;
                    // The outer test lets battleTimer 6 through only when essenceGainStartColors
                    // is 1. essenceGainEndNodes[0] is an offset from slot 7, and [1] is how much
                    // of the meter blinks away.
                    if ((battleTimer == 8 && ie == who.getItem(0))
                            || (battleTimer == 6 && ie == who.getItem(2))) {
                        meterValue = essenceGainEndNodes[0];
                        decrement = essenceGainEndNodes[1];
                    }
                    // A meterValue of -1 means no item matched, so no meter is drawn.
                    if (meterValue > -1) {
                        drawMeter(statusValues[0][meterValue + 7],
                                decrement,
                                x,
                                y,
                                width,
                                height);
                    }
                }
            }
            return true;
        } else if (type == 9) {
            // Every item gets a box 6 pixels wider than its bounds on each side.
            drawBox(x - 6,
                    y,
                    width + 12,
                    height, (byte) 0, g);
            if ((who.id == 34
                    || who.id == 35)
                    && ie == who.getSelected()) {
                // scroll arrows on both sides of the selected item
                int moveX = 1 + blinkTimer;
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
            return false;
        } else {
            return true;
        }
    }

    private static final void drawMeter(byte value, byte decrement, int x, int y, int w, int h) {
        // The blink phase flips every ANIM_SPEED_FAST units of damageTaken. From 0 to 399 it is 1,
        // from 400 to 799 it is 0, and so on.
        int xMod = damageTaken / ANIM_SPEED_FAST % 2 == 0
                ? 1
                : 0;
        // the decremented part blinks while the timer is below 4000
        if (damageTaken < 4000 && xMod != 0) {
            value -= decrement;
        }
        // Centres five icons spaced 10 apart in a width of 49. With w of 89 the row starts at x +
        // 24.
        int xx = x + 4 + ((w - 49) >> 1);
        int yy = y + h - 6;
        // Each of the five icons stands for two points of value, so a value of 10 fills the row.
        // For a value of 7, icons 0 to 2 are full, icon 3 is half and icon 4 is empty. A value at
        // or below zero, including one pushed negative by the decrement, draws all five empty.
        for (byte i = 0; i < 5; i++) {
            if (value - (i << 1) > 1) {
                Engine.drawIcon(xx
                        + (i * 10), yy, 758, 0, false);
            } else if (value - (i << 1) > 0) {
                Engine.drawIcon(xx
                        + (i * 10), yy, 759, 0, false);
            } else {
                Engine.drawIcon(xx
                        + (i * 10), yy, 757, 0, false);
            }
        }
    }

    public static void updateItemText(GameState activeMenu, boolean inFocus) {
        // Nothing happens unless the menu has focus. Menu 12 uses its own selected index and menu
        // 13 uses the engine's, and both show column 3 of the text table.
        if (inFocus
                && (activeMenu.id == 13
                || activeMenu.id == 12)) {
            String[][] info = Engine.getTextTable();
            if (activeMenu.id == 12) {
                activeMenu.setText(
                        info[activeMenu.getSelectedIndex()][3],
                        -1,
                        1);
            } else {
                activeMenu.setText(info[Engine.getSelectedIndex()][3],
                        -1,
                        1);
            }
        }
    }
}
