/*
 * Draws one game screen and reacts to its events, with the current phase held in screenPhase. In
 * phase 2 render shows timed full-screen images. In phase 4, layer 1 draws units, an info panel
 * and any running minigame, chosen by gameMode, subState and level, and layer 2 draws only the
 * page bar. handleEvent loads resources and reads ad properties from the application descriptor on
 * event 1, and on events 2 and 3 it opens menus through buildMenu, recording the menu left in
 * lastMenuId. Most state is static and shared between both methods, including subState, level,
 * unitStats, partners, activeMinigame and the countdown fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {
    /**
     * The open menu, or null when none is shown. render updates it in each layer-1 frame after the
     * play screen, and handleEvent reads its menuId to choose which menu to open next.
     */
    private GameState activeMenu = null;
    /**
     * Only its menuId is read here: in phase 3, ids 12, 14 and 31 stop event 3 from opening menu
     * 31.
     */
    private final GameState menuBuffer = new GameState();

    private static byte creationStep;
    private static int lastScreenId;
    private static byte lastSelection;
    private static boolean characterScreenOpen;
    /**
     * Starts at 1. render treats 2 as the full-screen image phase and 4 as the play phase,
     * handleEvent also checks for 3, and event 2 is ignored in phases 1 and 2.
     */
    private int screenPhase = 1;

    private static byte adIndex = 0;
    private static final int[] kindTextIds = {123, 122};
    /**
     * Row 0 of unitStats takes its labels from these ids; unitStats column 0 picks the row and column 6 the
     * entry.
     */
    private static final int[][] styleTextIds = {
            {40, 41, 42, 43, 44, 45},
            {34, 35, 36, 37, 38, 39}};

    private static final int[] traitTextIds = {118, 116, 117, 119, 120};
    private static final int[] statTextIds = {68, 66, 67, 65, 69};
    private static final int[] stageTitleIds = {
            156, 157, 158, 160, 161, 162,
            163, 164, 165, 166
    };

    public static final short[] judgePortraits = {286, 272, 293, 279};
    private static final int[] questionIds = {
            195, 198, 201, 204, 207, 210, 213,
            216, 219, 222, 225, 228, 231, 234
    };

    private static final int[][] answerIds = {
            {196, 197}, {199, 200}, {202, 203},
            {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221},
            {223, 224}, {226, 227}, {229, 230},
            {232, 233}, {235, 236}};

    private static final int[][] levelAnswerIds = {
            {250, 251}, {238, 239}, {241, 242},
            {247, 248}, {244, 245}};

    private static final int[][] trait0AnswerIds = {
            {171, 172}, {174, 175}};

    private static final int[] barTileIds = {16, 17, 18, 19, 20};

    /**
     * Sized on event 1 to screenWidth / 8 + 1 entries, one per 8-pixel column plus one for a
     * partial column; a 176-pixel screen gives 23.
     */
    private static byte[] barTiles;
    private static int frameCounter;
    private static int lastMenuId;
    /**
     * Stays -1 until event 3 in phase 3 saves the index of the menu being left, with its scroll
     * offset going into savedScroll.
     */
    private static int selectedIndex = -1;
    private static int savedScroll = 0;

    private static final short[] pageDotIds = {
            320, 321, 322, 323};

    /**
     * Index into fadeColors, fadeSprites and fadeDurations during phase 2; a negative value shows
     * no image.
     */
    private int splashIndex;
    /**
     * Wall-clock milliseconds from which the phase-2 display time is measured.
     */
    private long splashStartTime;
    /**
     * fadeColors, fadeSprites and fadeDurations are all indexed by splashIndex and must have the same
     * length.
     */
    private static final int[] fadeColors = {0xffffff, 0xffffff};
    private static final int[] fadeSprites = {238, 658};
    private static final int[] fadeDurations = {3000, 3000};
    /**
     * Set by events 2 and 3 in phase 4. While it is set, render skips the per-frame reset of the
     * minigame effects.
     */
    private boolean suspended;

    /**
     * While set, render marks needsRedraw each frame; handleEvent clears it whenever it returns to
     * an earlier menu.
     */
    private static boolean messageOpen;
    private static String[][] messageTexts = new String[5][5];

    private static String[] messageArgs;
    public static byte gameMode;
    public static byte level;
    public static byte subState;

    private static String[][] labels;
    private static byte count;
    /**
     * render reads up to twelve rows for levels 5 and 6 (offset 8 plus four units), five rows for
     * level 7 and fewer below that.
     */
    public static byte[][] unitStats;
    /**
     * Labels for unitStats rows other than 0. The first index is unitStats column 0 (0 or 1) and the second
     * is unitStats column 6 (0-8).
     */
    private static final int[][] rivalNameIds = {
            {55, 56, 57, 58, 59, 60, 61, 62, 63},
            {46, 47, 48, 49, 50, 51, 52, 53, 54}};

    /**
     * Drawn through drawUnitFrom: levels 1 and 2 draw every row, up to four, and levels 3 and 4
     * draw the first three.
     */
    private static byte[][] partners;
    /**
     * Candidate codes for language-specific ad properties. Each is upper-cased before lookup, and
     * only the codes whose lookup gives a value are kept in adLanguages.
     */
    private static String[] languageCodes = {"EN", "FR", "ES", "DE", "IT"};
    /**
     * When an upper-cased code equals this value, adLanguageIndex records that code's position in
     * adLanguages.
     */
    private static String preferredLanguage = "";
    private static int adLanguageIndex;
    private static int adBannerCount = 0;
    private static Image[][] adImages;
    /**
     * Stays 1 when no language-specific ad property is found, so every ad table gets a single
     * column filled from the property names without a language part.
     */
    private static int adLanguageCount = 1;
    private static String[] adLanguages = null;

    /**
     * Ad tables indexed [banner][language], sized on event 1 to adBannerCount rows and
     * adLanguageCount columns; adImages is allocated with the same shape.
     */
    private static String[][] adImageUrls;
    private static String[][] adDescriptions;
    private static String[][] adLinks;
    private static boolean adsLoaded = false;

    /**
     * Reference point for the unit layouts in render; each unit position is a fixed offset from
     * it.
     */
    private static int centerX;
    private static int centerY;

    /**
     * Set in render while a message or menu is open, and cleared after each minigame pass.
     */
    private static boolean needsRedraw = true;
    private static boolean resultShown;

    private static int emblemTimer = 0;
    private GameState lineupBox;

    /**
     * Selects which block of four unitStats rows levels 5 and 6 show, and whether the count line
     * and a trailing ".." appear.
     */
    private static byte introPagesLeft;
    private static byte bonusLo;
    private static int waveTimer;

    /**
     * On level 9, a non-zero first entry together with resultShown makes render reset three
     * effects.
     */
    private static byte[] droppedRows;

    /**
     * Milliseconds left on the countdown overlay. render subtracts GameCanvas.frameTime in each
     * layer-1 frame while the value is above 0.
     */
    private static int countdown;
    /**
     * With 0 the overlay frame index is mirrored, so countdownFrames plays in reverse order of the
     * plain index; any other value uses the plain index.
     */
    private static byte countdownFlag;

    private static short[] countdownFrames;

    /**
     * While set, subState 8 draws the option list in place of the status bar.
     */
    private static boolean optionsOpen;
    /**
     * -1 when no minigame runs; 0 to 4 choose the GameConfig draw routine that render calls.
     */
    public static byte activeMinigame;

    // -----------------------------------------------------------------------
    // render — per-frame drawing.
    //
    // When screenPhase == 2 a full-screen image is shown on a plain background
    // colour and the next phase starts after fadeDurations[splashIndex] ms.
    // Otherwise layer 1 draws the play screen and its overlays, and layer 2
    // draws the screen through drawPageBar.
    // -----------------------------------------------------------------------
    public final int render(int elapsedTicks, int layer) {
        // This handle serves phase 2, the countdown overlay and drawPageBar; the play screen
        // fetches its own handle into gfx.
        Graphics graphics = GameCanvas.getGraphics();

        // --- Mode 2: full-screen image ---------------------------------------
        if (screenPhase == 2) {
            // A negative splashIndex means there is no image to show. The screen is drawn and the next
            // phase starts at once.
            if (splashIndex < 0) {
                drawPageBar(graphics);
                advancePage();
            } else {
                // The whole screen is filled with the background colour first, so nothing from
                // earlier frames shows around the image.
                graphics.setColor(fadeColors[splashIndex]);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                int resId = fadeSprites[splashIndex];
                // Centres the sprite: info values 0 and 1 are taken from the screen width and
                // height and halved, then values 2 and 3 are added. A 176x208 screen and a 100x50
                // sprite with zero extra values draw at (38, 79).
                GameCanvas.drawSprite(
                        (GameCanvas.screenWidth - GameCanvas.getSpriteInfo(resId, 0)) / 2
                                + GameCanvas.getSpriteInfo(resId, 2),
                        (GameCanvas.screenHeight - GameCanvas.getSpriteInfo(resId, 1)) / 2
                                + GameCanvas.getSpriteInfo(resId, 3),
                        resId, 0, false);

                // The next phase starts once fadeDurations[splashIndex] ms (3000) have passed since
                // splashStartTime.
                if (System.currentTimeMillis() - splashStartTime > fadeDurations[splashIndex])
                    advancePage();
            }
            // Phase 2 returns before either layer is drawn, so the layer argument has no effect in
            // this phase.
            return 0;
        }

        if (layer == 1) {
            // The play screen is drawn only in mode 4, outside subState 0, and while characterScreenOpen is unset.
            if (!(screenPhase != 4 || subState == 0 || characterScreenOpen)) {
                BattleField self = this;
                Graphics gfx = GameCanvas.getGraphics();

                // An open menu or the messageOpen flag forces a redraw on the next minigame pass.
                if (messageOpen || self.activeMenu != null)
                    needsRedraw = true;

                // Mode 0 draws its own background, top bar and units here. Mode 1 gets its
                // background and top bar only from the minigame pass further down.
                if (gameMode == 0) {
                    // subStates 7 and 8 skip this panel. subState 8 gets it in the minigame pass
                    // below instead.
                    if (subState != 7 && subState != 8) {
                        drawBackground(gfx);
                        drawTopBar();
                        if (level == 1 || level == 2) {
                            // Partners sit on two lines around the centre: the inner pair 16
                            // pixels either side and 7 pixels up, the outer pair 33 pixels either
                            // side on the centre line.
                            int[] offX = {centerX - 16, centerX + 16, centerX - 33, centerX + 33};
                            int[] offY = {centerY - 7, centerY - 7, centerY, centerY};
                            int k = 0;
                            // offX and offY hold four positions, so partners must have at most
                            // four rows.
                            while (k < partners.length) {
                                drawUnitFrom(offX[k], offY[k], (byte) k, partners);
                                k++;
                            }
                        } else if (level == 9 && resultShown && droppedRows[0] != 0) {
                            GameConfig.hitEffect.reset();
                            GameConfig.burstEffect.reset();
                            GameConfig.comboEffect.reset();
                        }
                        // subStates 1 and 5 leave out the unit at the centre point.
                        if (subState != 1 && subState != 5)
                            drawFirstUnit(centerX, centerY);
                    }

                    switch (subState) {
                        case 1:
                            // index is declared but not read in this case.
                            int index = 0;
                            // lineupBox is rebuilt each frame, and only when no menu is open. An
                            // open menu therefore hides this info panel.
                            self.lineupBox = null;

                            if (self.activeMenu == null) {
                                self.lineupBox = new GameState();
                                self.lineupBox.init("", -1, 1);
                                self.lineupBox.setPosition(9, 79);
                            }

                            // Collects the unit labels that become the panel text for levels 5 and
                            // above.
                            StringBuffer buffer = new StringBuffer();

                            switch (level) {
                                case 3:
                                case 4:
                                    int baseX = centerX + 6;
                                    int baseY = centerY + 14;
                                    int[] offX = {baseX - 39, baseX - 13, baseX + 13,
                                            baseX - 27, baseX, baseX + 27};
                                    int[] offY = {baseY - 7, baseY - 7, baseY - 7,
                                            baseY, baseY, baseY};

                                    for (byte k = 0; k < 3; k++) {
                                        drawUnitFrom(offX[k], offY[k], k, partners);
                                    }
                                    for (byte k = 0; k < 3; k++) {
                                        drawUnit(offX[k + 3], offY[k + 3], k);
                                    }
                                    break;

                                case 5:
                                case 6:
                                    int baseX2 = centerX - 13;
                                    int cy = centerY;
                                    // Four positions 27 pixels apart, with the outer two 7 pixels
                                    // above the inner two.
                                    int[] offX2 = {baseX2 - 27, baseX2, baseX2 + 27, baseX2 + 54};
                                    int[] offY2 = {cy - 7, cy, cy, cy - 7};
                                    int offset = 0;

                                    // offset picks which block of four unitStats rows is shown: rows
                                    // 0-3, 4-7 (introPagesLeft 2) or 8-11 (introPagesLeft 3). unitStats needs
                                    // at least offset + 4 rows.
                                    if (introPagesLeft == 3)
                                        offset = 8;
                                    else if (introPagesLeft == 2)
                                        offset = 4;

                                    for (byte k = 0; k < 4; k++) {
                                        drawUnit(offX2[k], offY2[k], (byte) (k + offset));
                                        String label;
                                        // Row 0 takes its label from styleTextIds and every other
                                        // row from rivalNameIds. Column 0 picks the table row (0 or 1).
                                        // Column 6 picks the entry: 0-5 for styleTextIds, 0-8 for
                                        // rivalNameIds.
                                        if (k + offset != 0) {
                                            label = GameCanvas.getText(rivalNameIds[unitStats[k + offset][0]][unitStats[k + offset][6]]);
                                        } else {
                                            label = GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
                                        }
                                        buffer.append(label);
                                        // Labels are joined as "A, B, C, D". When introPagesLeft is
                                        // above 1, ".." follows the fourth label.
                                        if (k < 3) {
                                            buffer.append(", ");
                                        } else if (introPagesLeft > 1) {
                                            buffer.append("..");
                                        }
                                    }
                                    break;

                                case 7:
                                    int baseX3 = centerX - 13;
                                    int cy2 = centerY;
                                    // Five units: three on the upper line and two on the centre
                                    // line, set halfway between the ones above.
                                    int[] offX3 = {baseX3 - 13, baseX3 + 13, baseX3 + 39,
                                            baseX3, baseX3 + 27};
                                    int[] offY3 = {cy2 - 7, cy2 - 7, cy2 - 7, cy2, cy2};

                                    for (byte k = 0; k < 5; k++) {
                                        drawUnit(offX3[k], offY3[k], k);
                                        String label;
                                        if (k != 0) {
                                            label = GameCanvas.getText(rivalNameIds[unitStats[k][0]][unitStats[k][6]]);
                                        } else {
                                            label = GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
                                        }
                                        buffer.append(label);
                                        if (k < 4) {
                                            // After the third label the list breaks onto a new
                                            // indented line, giving "A, B, C,\n D, E".
                                            buffer.append(k != 2 ? ", " : ",\n ");
                                        }
                                    }
                                    break;

                                case 8:
                                    int cx = centerX;
                                    int cy3 = centerY;
                                    // Three units on the centre line, 27 pixels apart, with labels
                                    // joined as "A, B, C".
                                    int[] offX4 = {cx - 27, cx, cx + 27};
                                    for (byte k = 0; k < 3; k++) {
                                        drawUnit(offX4[k], cy3, k);
                                        String label;
                                        if (k != 0) {
                                            label = GameCanvas.getText(rivalNameIds[unitStats[k][0]][unitStats[k][6]]);
                                        } else {
                                            label = GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
                                        }
                                        buffer.append(label);
                                        if (k < 2) {
                                            buffer.append(", ");
                                        }
                                    }
                                    break;

                                case 9:
                                    int cx2 = centerX;
                                    int cy4 = centerY;
                                    // Two units 13 pixels either side of the centre, with labels
                                    // joined as "A, B".
                                    int[] offX5 = {cx2 - 13, cx2 + 13};
                                    for (byte k = 0; k < 2; k++) {
                                        drawUnit(offX5[k], cy4, k);
                                        String label;
                                        if (k != 0) {
                                            // The second label always comes from unitStats row 1.
                                            label = GameCanvas.getText(rivalNameIds[unitStats[1][0]][unitStats[1][6]]);
                                        } else {
                                            label = GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
                                        }
                                        buffer.append(label);
                                        if (k < 1) {
                                            buffer.append(", ");
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }

                            if (self.lineupBox != null) {
                                // Below level 5 the box holds only text 159. Levels 3 and 4 still
                                // draw their units, but their lineup is not put into the box.
                                if (level >= 5) {
                                    // The count line appears for level 5 only when introPagesLeft is
                                    // at least 3, for level 6 only when it is at least 2, and
                                    // always from level 7 up.
                                    if ((level != 5 || introPagesLeft >= 3) &&
                                            (level != 6 || introPagesLeft >= 2)) {
                                        // Text 169 is formatted with count as its single argument.
                                        self.lineupBox.addItem(
                                                new InputState(GameCanvas.formatText(169,
                                                        new String[] { "" + count }),
                                                        -1, self.lineupBox,
                                                        -1));
                                    }
                                    self.lineupBox.addItem(
                                            new InputState(buffer.toString(),
                                                    -1, self.lineupBox,
                                                    -1));
                                } else {
                                    self.lineupBox.addItem(
                                            new InputState(GameCanvas.getText(159),
                                                    -1, self.lineupBox,
                                                    -1));
                                }
                                self.lineupBox.setAttribute(3, 32);
                                // Attribute 10 gets the screen height minus the box's getHeight(1)
                                // and one font height: a 208-pixel screen, a 40-pixel box and a
                                // 12-pixel font give 208 - (40 + 12) = 156.
                                self.lineupBox.setAttribute(10, GameCanvas.screenHeight
                                        - (self.lineupBox.getHeight(1) + GameCanvas.getFontHeight()));
                                self.lineupBox.setAttribute(2, 0);
                                self.lineupBox.update();
                            }
                            break;
                        case 5: {
                            self.drawHeightBars();
                            break;
                        }
                        case 8:
                            // The status bar is drawn only while activeMinigame is -1, so not over a
                            // running minigame.
                            if (optionsOpen) {
                                // The option list takes the place of the status bar while options
                                // are open.
                                drawOptionList();
                            } else {
                                if (activeMinigame == -1)
                                    drawStatusBar();
                            }
                            break;
                    }
                }

                // -1 means no minigame is active.
                if (activeMinigame != -1) {
                    // Mode 1, and subState 8 in mode 0, draw the background before the minigame so
                    // the minigame sits over it; the top bar comes after the minigame so it stays
                    // on top.
                    if (gameMode == 1 || subState == 8)
                        drawBackground(gfx);

                    switch (activeMinigame) {
                        case 0:
                            GameConfig.drawSequenceGame();
                            if (gameMode == 1 || subState == 8)
                                drawFirstUnit(centerX, centerY);
                            break;
                        case 1:
                            GameConfig.drawSlotGame();
                            break;
                        case 2:
                            GameConfig.drawMazeGame();
                            break;
                        case 3:
                            GameConfig.drawRhythmGame();
                            break;
                        case 4:
                            if (gameMode == 1 || subState == 8)
                                drawFirstUnit(centerX, centerY);
                            // The note game draws the centre unit, then sprite 653 at the centre
                            // point, then the notes, so the notes are drawn on top.
                            GameCanvas.drawSprite(centerX, centerY, 653, 0, false);
                            GameConfig.drawNoteGame(gfx);
                            break;
                    }

                    if (gameMode == 1 || subState == 8)
                        drawTopBar();

                    // Cleared after every minigame pass; the next frame with a message or menu
                    // open sets it again.
                    needsRedraw = false;
                }

                // The GameConfig effects are reset each frame while a minigame runs and the screen is
                // not suspended.
                if (activeMinigame != -1 && !self.suspended) {
                    GameConfig.trailEffect.reset();
                    GameConfig.hitEffect.reset();
                    GameConfig.missEffect.reset();
                    GameConfig.burstEffect.reset();
                    GameConfig.comboEffect.reset();
                    GameConfig.textEffect.reset();
                }
            }

            // Updated after the play screen so the menu is drawn over it. This runs in every
            // layer-1 frame outside phase 2, whatever the phase is.
            if (activeMenu != null)
                activeMenu.update();

            // Countdown overlay
            if (countdownFrames != null && countdown > 0) {
                // The last subtraction can take countdown below 0. The index check below then
                // draws nothing, and the next frame's countdown > 0 test stops the overlay.
                countdown -= GameCanvas.frameTime;
                // Scales the time left to a frame index. With 4 frames and 500 ms left, (500 * 4 -
                // 1) / 1000 = 1999 / 1000 = 1.
                int frame = (countdown * countdownFrames.length - 1) / 1000;

                if (countdownFlag == 0) {
                    // The mirrored index for the same case is 4 - 1 - 1 = 2.
                    frame = countdownFrames.length - 1 - (countdown * countdownFrames.length - 1) / 1000;
                }
                // Above 1000 ms the plain index reaches the frame count or more, and the mirrored
                // one goes below 0, so only the last second of the countdown is drawn. For example
                // 1001 ms with 4 frames gives 4003 / 1000 = 4 plain and -1 mirrored.
                if (frame >= 0 && frame < countdownFrames.length) {
                    tileSprite(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                            countdownFrames[frame], graphics);
                }
            }
        } else if (layer == 2) {
            // Layer 2 draws only the page bar, none of the play screen.
            drawPageBar(graphics);
        }

        return 0;
    }

    // -----------------------------------------------------------------------
    // drawMessage — draws one element at (x, y) with the given anchor.
    //
    // kind 1: sprite 525 when the anchor combined with 16 equals 16, else 524.
    // kind 2: sprite 0 or 1, chosen by style.
    // kind 0: the text, drawn with font 77 and the two colour settings.
    // -----------------------------------------------------------------------
    public static void drawMessage(int style, String text, int kind, int x, int y, int anchor) {
        // (anchor | 16) == 16 holds only for anchor 0 or 16. Anchor 16 picks sprite 525, while
        // anchor 20 gives 20 | 16 = 20 and picks 524.
        if (kind == 1) {
            GameCanvas.drawSpriteAnchored(x, y, (anchor | 16) == 16 ? 525 : 524, anchor, 0);
        }
        if (kind == 2) {
            // For kind 2, a style other than 0 or 1 draws nothing.
            if (style == 0) {
                GameCanvas.drawSpriteAnchored(x, y, 0, anchor, 0);
            } else if (style == 1) {
                GameCanvas.drawSpriteAnchored(x, y, 1, anchor, 0);
            }
        }
        if (kind == 0) {
            // Font 77 and both colour properties are set before each text draw, so settings left
            // by earlier drawing do not carry over.
            GameCanvas.setFont(77, 1);
            GameCanvas.setProperty(0, 0xffffff);
            GameCanvas.setProperty(1, 0x000000);
            GameCanvas.drawString(text, 0, text.length(), x, y, anchor);
        }
    }

    // -----------------------------------------------------------------------
    // computeBorderSize — the larger of the sizes of soft keys 0 and 1, plus 4.
    //
    // A soft key of type 1 gives 5, type 2 gives 8; one without a type
    // but with a label gives the height of font 77.
    // -----------------------------------------------------------------------
    public static int computeBorderSize() {
        // A type above 2 matches no case and leaves the size at 0. Example: types 1 and 2 give
        // max(5, 8) + 4 = 12. Two empty soft keys give 4.
        int width0 = 0, width1 = 0;

        // A type above 0 goes to the switch. A key with type 0 or below but with a label gets the
        // height of font 77.
        if (GameCanvas.getSoftKeyType(0) > 0 || GameCanvas.getSoftKeyLabel(0) != null) {
            if (GameCanvas.getSoftKeyType(0) <= 0) {
                width0 = GameCanvas.getFontHeight(77);
            } else {
                switch (GameCanvas.getSoftKeyType(0)) {
                    case 1:
                        width0 = 5;
                        break;
                    case 2:
                        width0 = 8;
                        break;
                }
            }
        }
        // Soft key 1 is sized by the same rules as soft key 0.
        if (GameCanvas.getSoftKeyType(1) > 0 || GameCanvas.getSoftKeyLabel(1) != null) {
            if (GameCanvas.getSoftKeyType(1) <= 0) {
                width1 = GameCanvas.getFontHeight(77);
            } else {
                switch (GameCanvas.getSoftKeyType(1)) {
                    case 1:
                        width1 = 5;
                        break;
                    case 2:
                        width1 = 8;
                        break;
                }
            }
        }
        return (width0 > width1 ? width0 : width1) + 4;
    }

    // -----------------------------------------------------------------------
    // handleEvent — reacts to an event.
    //
    // Event 1: sets up resources and reads the ad image, description and URL
    //   properties (per language where available) from the application
    //   descriptor.
    // Event 3: acts on the key of the current menu and switches the menu.
    // Event 2: returns to the default menu when allowed.
    // -----------------------------------------------------------------------
    public final void handleEvent(int event) {
        if (event == 1) {
            // Event 1 resets the frame counter and sizes barTiles before it loads resources and
            // reads ad data.
            frameCounter = 0;
            barTiles = new byte[GameCanvas.screenWidth / 8 + 1];
            GameCanvas.loadResource(30);
            GameCanvas.loadResource(26);
            GameCanvas.preload(200);
            GameCanvas.loadResource(6);
            GameCanvas.loadResource(40);
            GameCanvas.loadResource(79);
            GameCanvas.loadResource(80);
            GameCanvas.loadResource(77);
            if (languageCodes != null && languageCodes.length >= 1) {
                String value;
                // First pass: for each of slots 0 to 3, each code in languageCodes is looked up. A
                // code is added at most once and keeps its first-found position, because
                // contains() skips codes that were already added.
                Vector filtered = new Vector(languageCodes.length);
                int slot = 0;
                while (slot < 4) {
                    int lang = 0;
                    while (lang < languageCodes.length) {
                        value = null;
                        String code = languageCodes[lang].toUpperCase();
                        // A lookup that throws NullPointerException leaves value as it was.
                        try {
                            value = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-Img" + slot);
                        } catch (NullPointerException e) {
                        }
                        try {
                            value = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-Desc" + slot);
                        } catch (NullPointerException e) {
                        }
                        try {
                            value = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-URL" + slot);
                        } catch (NullPointerException e) {
                        }
                        if (value != null && !filtered.contains(code)) {
                            filtered.addElement(code);
                            // adLanguageIndex becomes the index of the preferred language within the
                            // filtered list, not within languageCodes.
                            if (code.equals(preferredLanguage)) {
                                adLanguageIndex = filtered.indexOf(code);
                            }
                        }
                        lang++;
                    }
                    slot++;
                }
                // With no code found, adLanguages becomes null, and the second pass reads the
                // property names without a language part.
                if (filtered.isEmpty()) {
                    adLanguages = null;
                } else {
                    adLanguages = new String[filtered.size()];
                    filtered.copyInto(adLanguages);
                    filtered.removeAllElements();
                }
            } else {
                adLanguages = null;
            }
            // adLanguageCount changes only when some code was found; otherwise it keeps its
            // current value, 1 at start.
            if (adLanguages != null) {
                adLanguageCount = adLanguages.length;
            }
            // Staging tables indexed [slot][language], with four slots and adLanguageCount
            // columns.
            String[][] imageNames = new String[4][adLanguageCount];
            String[][] descriptions = new String[4][adLanguageCount];
            String[][] urls = new String[4][adLanguageCount];
            if (adLanguages != null) {
                for (int slot = 0; slot < 4; slot++) {
                    // A slot counts as a banner when some language has an image name or a
                    // description; a URL alone does not count.
                    boolean hasAny = false;
                    for (int lang = 0; lang < adLanguageCount; lang++) {
                        try {
                            imageNames[slot][lang] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLanguages[lang] + "-Img" + slot);
                            if (imageNames[slot][lang] != null)
                                hasAny = true;
                        } catch (NullPointerException e) {
                            imageNames[slot][lang] = null;
                        }
                        try {
                            descriptions[slot][lang] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLanguages[lang] + "-Desc" + slot);
                            if (descriptions[slot][lang] != null)
                                hasAny = true;
                        } catch (NullPointerException e) {
                            descriptions[slot][lang] = null;
                        }
                        try {
                            urls[slot][lang] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLanguages[lang] + "-URL" + slot);
                        } catch (NullPointerException e) {
                            urls[slot][lang] = null;
                        }
                    }
                    if (hasAny) adBannerCount++;
                }
            } else {
                for (int slot = 0; slot < 4; slot++) {
                    try {
                        // Without languages, the single column adLanguageCount - 1 is filled,
                        // which is column 0 when the count is 1.
                        imageNames[slot][adLanguageCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-Img" + slot);
                    } catch (NullPointerException e) {
                        imageNames[slot][adLanguageCount - 1] = null;
                    }
                    try {
                        descriptions[slot][adLanguageCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-Desc" + slot);
                    } catch (NullPointerException e) {
                        descriptions[slot][adLanguageCount - 1] = null;
                    }
                    try {
                        urls[slot][adLanguageCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-URL" + slot);
                    } catch (NullPointerException e) {
                        urls[slot][adLanguageCount - 1] = null;
                    }
                    if (imageNames[slot][adLanguageCount - 1] != null || descriptions[slot][adLanguageCount - 1] != null) {
                        adBannerCount++;
                    }
                }
            }
            if (adBannerCount > 0) {
                // The final tables have one row per counted banner, copied from staging slots 0 up
                // to adBannerCount - 1. For example, banners found in slots 0 and 1 give two rows
                // copied from those slots.
                adImageUrls = new String[adBannerCount][adLanguageCount];
                adImages = new Image[adBannerCount][adLanguageCount];
                adDescriptions = new String[adBannerCount][adLanguageCount];
                adLinks = new String[adBannerCount][adLanguageCount];
                for (int slot = 0; slot < adBannerCount; slot++) {
                    for (int lang = 0; lang < adLanguageCount; lang++) {
                        if (imageNames[slot] != null || descriptions[slot] != null) {
                            if (imageNames[slot] != null) {
                                adImageUrls[slot][lang] = imageNames[slot][lang];
                            } else {
                                adImageUrls[slot][lang] = null;
                            }
                            if (descriptions[slot] != null) {
                                adDescriptions[slot][lang] = descriptions[slot][lang];
                            } else {
                                adDescriptions[slot][lang] = null;
                            }
                            if (urls[slot] != null) {
                                adLinks[slot][lang] = urls[slot][lang];
                            } else {
                                adLinks[slot][lang] = null;
                            }
                        }
                    }
                }
            }
            // adsLoaded is set once either table exists, which follows from at least one banner
            // having been counted.
            if (adImageUrls != null || adDescriptions != null) {
                adsLoaded = true;
            }
            GameCanvas.setState(0);
        }
        if (event == 3) {
            // In phase 4, event 3 always marks the screen suspended. It opens menu 28 only from
            // menu 48, or from menu 39 while the character screen is closed, and saves the menu
            // left in lastMenuId.
            if (screenPhase == 4) {
                // && binds tighter than ||. Menu 48 always acts; menu 39 acts only while characterScreenOpen is unset.
                if (activeMenu != null && (activeMenu.menuId == 48 || activeMenu.menuId == 39 && !characterScreenOpen)) {
                    lastMenuId = activeMenu.menuId;
                    GameCanvas.clearInput();
                    buildMenu(28);
                }
                suspended = true;
            } else if (screenPhase == 3 && menuBuffer.menuId != 12 && menuBuffer.menuId != 14
                    && menuBuffer.menuId != 31) {
                GameCanvas.clearInput();
                // For menus other than 34, 35, 36 and 39, the menu left, its selected index and
                // its scroll offset are saved. For those four the message is closed and
                // lastScreenId is recorded as the menu left. Both branches then open menu 31.
                if (activeMenu.menuId != 34 &&
                        activeMenu.menuId != 35 &&
                        activeMenu.menuId != 36 &&
                        activeMenu.menuId != 39) {
                    lastMenuId = activeMenu.menuId;
                    selectedIndex = activeMenu.index();
                    savedScroll = activeMenu.scrollOffset;
                } else {
                    messageOpen = false;
                    lastMenuId = lastScreenId;
                }
                buildMenu(31);
            }
        }
        // Event 2 is ignored in phases 1 and 2.
        if (event == 2 && screenPhase != 1 && screenPhase != 2) {
            // In mode 4 with no menu open, event 2 only marks the screen suspended.
            if (screenPhase == 4 &&
                    activeMenu == null) {
                suspended = true;
                return;
            }
            // Return to the default menu only from subState 0 or while characterScreenOpen is set.
            if (subState == 0 || characterScreenOpen) {
                messageOpen = false;
                // Menu lastScreenId is rebuilt as the screen to return to.
                buildMenu(lastScreenId);
            }
        }
    }

}
