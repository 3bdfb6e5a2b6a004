import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Null until the first buildScreen; afterwards it always refers to buffer.
     */
    private Menu activeScreen = null;
    private final Menu buffer = new Menu();

    private static byte fillStep;
    private static int lastScreenId;

    private static byte subState;

    private static boolean active;

    private static boolean musicEnabled;

    private int phase2 = 1;
    private static byte difficulty2;

    private static byte cursor = 0;
    private static final int[] cornerTileIds = {123, 122};
    private static final int[][] iconFrames = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static final int[] buttonTileIds = {118, 116, 117, 119, 120};
    /**
     * Same text ids, in the same order, as the action items on screen 36.
     */
    private static final int[] actionLabelIds = {68, 66, 67, 65, 69};
    private static final int[] codeTable1 = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    private static final int[][] frameRanges =
            {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212}, {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230},
                    {232, 233}, {235, 236}};
    private static final int[][] animPairs = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    private static int cachedValue;
    private static int frameDelay;
    private static boolean paused;
    private static int lastMenuId;
    private static final short[] hintTextIds = {298, 299, 300, 301};
    private boolean dirty;

    private static byte menuVariant;
    private static int lastTouchX;

    private static int badgeId = -1;

    private static int[][] gridCells = new int[5][3];

    private static String[][] labelGrid = new String[5][5];
    private static String[] labels;
    public static byte phase;
    public static byte stage;
    private static byte bossState;
    public static byte stage2;
    private static String[] messageLines;
    private static byte entryIndex;
    private static String[][] labels2;
    private static byte tmpValue;
    private static byte coinCount;
    public static byte[][] playerConfig;
    private static int colIndex;
    private static Image[][] adImages;
    private static String[][] adDescriptions;
    private static String[][] adUrls;
    private static boolean adsLoaded = false;
    private static final short[][] modeTable;
    public static final byte[] sharedBytes;
    private static byte difficulty;
    private static int[] heights;
    private static byte flagK;
    private static boolean confirmMode;
    private static final short[] alertIds;
    private static boolean awaiting;
    private static byte[][] pageTable;
    private static byte mode;
    public static byte background;
    private static boolean eventTriggered;
    private static byte[] actionIndices;

    /**
     * Rebuilds the one shared buffer for screenId and makes it the active screen. Because the same
     * Menu is reused, every setting from the previous screen must be cleared first.
     */
    private void buildScreen(int screenId) {
        // Clears items, soft keys, overlay and payload left by the previous screen before any new
        // value is set.
        this.buffer.reset();
        this.buffer.clearSoftKey(0);
        this.buffer.clearSoftKey(1);
        this.buffer.overlay = null;
        this.buffer.payload = null;
        this.buffer.screenId = screenId;
        // Stays 0 except on screen 39 with a badge, so the height checks there only bind when a
        // badge exists.
        int minHeight = 0;
        this.buffer.setItemStyle(9, 84);
        this.buffer.setLayout(13, 84);
        if (screenId != 21 && screenId != 17 && screenId != 48) {
            this.buffer.setLayout(2, 0);
        }
        if (screenId == 13 || screenId == 22 || screenId == 15 || screenId == 28 || screenId == 16 || screenId == 55 || screenId == 12) {
            this.buffer.setLayout(5, 128);
        }
        this.buffer.setItemStyle(5, 256);
        if (screenId == 34 || screenId == 35 || screenId == 36) {
            // Read as a byte from layout 16; lastScreenId is recorded only for screens 34 to 36.
            byte padding = (byte) this.buffer.getLayout(16);
            lastScreenId = screenId;
            // Layout 15 is the larger of padding + 57 and half the screen width minus padding.
            // Width 240 with padding 10 gives max(67, 110) = 110; width 128 gives max(67, 54) =
            // 67.
            this.buffer.setLayout(15, padding + 57 >= (Commander.screenWidth >> 1) - padding ? padding + 57 : (Commander.screenWidth >> 1) - padding);
            this.buffer.setItemStyle(9, 86);
            this.buffer.setItemStyle(5, 0);
            if (screenId != 34 && screenId != 35) {
                this.buffer.setItemStyle(13, 1);
                this.buffer.setItemStyle(14, 1);
            } else {
                this.buffer.setItemStyle(13, 12);
                this.buffer.setItemStyle(14, 12);
                if (Commander.getFontHeight(86) < 14) {
                    // Shift binds looser than minus, so this is 1 + ((14 - h) >> 1). A font 10
                    // pixels high pads 3 above and 3 below, bringing rows near 14 pixels.
                    this.buffer.setItemStyle(11, 1 + (14 - Commander.getFontHeight(86) >> 1));
                    this.buffer.setItemStyle(12, 1 + (14 - Commander.getFontHeight(86) >> 1));
                }
            }
            this.buffer.setItemStyle(8, 0);
            this.buffer.setItemStyle(10, (Commander.screenWidth >> 1) - padding);
        }
        switch (screenId) {
            case 14:
                this.buffer.setTitle(Commander.getText(16), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 3, false);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 4, false);
                this.buffer.addItem(new MenuItem(Commander.getText(105), -1, this.buffer, -1));
                break;

            case 15:
                this.buffer.setItemStyle(9, 84);
                this.buffer.setLayout(13, 84);
                this.buffer.setTitle(null, 4, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(5), 0, 27, false);
                // musicEnabled becomes true only here with stage > -1, and screen 16 sets it false
                // under the same condition.
                if (stage > -1) {
                    this.buffer.addItem(new MenuItem(Commander.getText(107), -1, this.buffer, 37));
                    this.buffer.addItem(new MenuItem(Commander.getText(106), -1, this.buffer, 23));
                    musicEnabled = true;
                } else {
                    this.buffer.addItem(new MenuItem(Commander.getText(106), -1, this.buffer, 37));
                }
                this.buffer.addItem(new MenuItem(Commander.getText(95), -1, this.buffer, 22));
                this.buffer.addItem(new MenuItem(Commander.getText(109), -1, this.buffer, 16));
                this.buffer.addItem(new MenuItem(Commander.getText(24), -1, this.buffer, 55));
                this.buffer.addItem(new MenuItem(Commander.getText(110), -1, this.buffer, 24));
                if (adsLoaded)
                    this.buffer.addItem(new MenuItem(Commander.getText(104), -1, this.buffer, 20));
                this.buffer.addItem(new MenuItem(Commander.getText(5), -1, this.buffer, 27));
                break;

            case 16:
                this.buffer.setTitle(Commander.getText(109), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);
                if (stage > -1) {
                    this.buffer.addItem(new MenuItem(Commander.getText(112), -1, this.buffer, 23));
                    musicEnabled = false;
                }
                this.buffer.addItem((new MenuItem(Commander.getText(Commander.isSoundOn() ? 20 : 21), -1, this.buffer, 10)));
                break;

            case 17:
                this.buffer.setItemStyle(9, 83);
                this.buffer.setLayout(13, 84);
                this.buffer.setTitle(null, -1, 1);

                this.buffer.setLayout(6, Commander.getFontHeight(Commander.getDefaultFont()));
                // adImages, adUrls and adDescriptions must be allocated with cursor and colIndex
                // in range. A null entry only skips its part of the screen.
                if (adImages[cursor][colIndex] != null) {
                    this.buffer.setLayout(7, adImages[cursor][colIndex].getHeight() + Commander.getFontHeight(Commander.getDefaultFont()));
                }

                this.buffer.setSoftKey(0, Commander.getText(7), 2, 19, false);

                if (adUrls[cursor][colIndex] != null) {
                    this.buffer.setSoftKey(1, Commander.getText(10), 2, 21, true);
                }
                if (adDescriptions[cursor][colIndex] != null) {
                    String adRate = adDescriptions[cursor][colIndex];
                    this.buffer.addItem(new MenuItem(adRate, -1, this.buffer, -1));
                }
                break;

            case 21:
                this.buffer.setItemStyle(9, 83);
                this.buffer.setLayout(13, 84);

                this.buffer.setTitle("", -1, 1);

                this.buffer.setLayout(6, Commander.getFontHeight(Commander.getDefaultFont()));
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 18, true);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 17, false);
                this.buffer.addItem(new MenuItem(Commander.getText(111), -1, this.buffer, -1));
                break;

            case 22:
                this.buffer.setTitle(Commander.getText(93), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);
                this.buffer.addItem(new MenuItem(Commander.getText(102), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(100), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(101), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(103), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(99), -1, this.buffer, 33));
                break;

            case 23:
                this.buffer.setTitle(Commander.getText(112), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 9, false);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 15, true);
                this.buffer.addItem((new MenuItem(Commander.getText(33), -1, this.buffer, -1)));
                break;

            case 24:
                this.buffer.setItemStyle(9, 86);
                this.buffer.setLayout(13, 84);
                this.buffer.setTitle(Commander.getText(110), -1, 1);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);

                // getAppProperty gives null when the attribute is absent, and StringBuffer then
                // appends the text "null".
                this.buffer.addItem((new MenuItem(Commander.formatText(113,
                        new String[]{
                                new StringBuffer().append(Commander.getText(16)).append("\n").append(Commander.midlet.getAppProperty("MIDlet-Version")).toString()
                        }), -1, this.buffer, -1)));
                this.buffer.addItem((new MenuItem(Commander.getText(114), -1, this.buffer, -1)));
                break;

            case 25:
                this.buffer.setItemStyle(9, 86);
                this.buffer.setLayout(13, 84);
                if (phase2 == 4) {
                    // screenHeight * 6 / 10 and * 60 / 100 give the same integer; 320 yields 192
                    // in both.
                    if (this.buffer.getContentHeight() < Commander.screenHeight * 6 / 10) {
                        this.buffer.setLayout(3, 32);
                    } else {
                        this.buffer.setLayout(12, Commander.screenHeight * 60 / 100);
                    }
                    this.buffer.setLayout(4, 64);
                }
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 55, true);
                this.buffer.setTitle((Commander.getText(24)), -1, 1);
                // Values other than 0..2, such as the -1 that screen 55 stores, add no item.
                switch (difficulty2) {
                    case 0:
                        this.buffer.addItem(new MenuItem(Commander.getText(29), -1, this.buffer, -1));
                        break;

                    case 1:
                        this.buffer.addItem(new MenuItem(Commander.getText(30), -1, this.buffer, -1));
                        break;

                    case 2:
                        this.buffer.addItem(new MenuItem(Commander.getText(31), -1, this.buffer, -1));
                        break;
                }
                break;

            case 27: // 27
                if (phase2 == 3) {
                    this.buffer.setTitle((Commander.getText(5)), -1, 1);
                    this.buffer.setSoftKey(0, Commander.getText(10), 0, 8, false);
                    this.buffer.setSoftKey(1, Commander.getText(11), 0, 15, true);
                } else {
                    this.buffer.setLayout(4, 64);
                    this.buffer.setLayout(3, 32);
                    this.buffer.setTitle((Commander.getText(32)), -1, 1);
                    this.buffer.setSoftKey(0, Commander.getText(10), 0, 5, false);
                    this.buffer.setSoftKey(1, Commander.getText(11), 0, 28, true);
                }
                this.buffer.addItem((new MenuItem(Commander.getText(33), -1, this.buffer, -1)));
                break;

            case 28:
                this.buffer.setLayout(4, 64);
                this.buffer.setLayout(3, 32);
                this.buffer.setTitle(Commander.getText(16), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 7, true);
                this.buffer.addItem(new MenuItem(Commander.getText(18), -1, this.buffer, 7));
                if (phase == 0) {
                    this.buffer.addItem(new MenuItem(Commander.getText(19), -1, this.buffer, 44));
                }
                this.buffer.addItem(new MenuItem(Commander.getText(Commander.isSoundOn() ? 20 : 21), -1, this.buffer, 10));
                this.buffer.addItem(new MenuItem(Commander.getText(24), -1, this.buffer, 55));
                this.buffer.addItem(new MenuItem(Commander.getText(32), -1, this.buffer, 27));
                break;

            case 31:
                this.buffer.setTitle(Commander.getText(18), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 7, false);
                break;

            case 34:
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(8), 0, 38, false);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 5, false);
                this.buffer.setItemStyle(9, 86);
                this.buffer.addItem((new MenuItem(Commander.getText(121), -1, this.buffer, -1)));
                // playerConfig[0][0] must be 0 or 1, playerConfig[0][6] 0..5, and tmpValue 0..4 to
                // stay inside these tables.
                this.buffer.addItem(new MenuItem(Commander.getText(cornerTileIds[playerConfig[0][0]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(124), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[playerConfig[0][0]][playerConfig[0][6]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(115), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(buttonTileIds[tmpValue]), -1, this.buffer, 29));
                // every other item is a caption line without an icon
                for (byte index = 0; index < this.buffer.getItemCount() - 1; index += 2) {
                    this.buffer.getItem(index).setStyle(13, 1);
                    this.buffer.getItem(index).setStyle(14, 1);
                    this.buffer.getItem(index).setLabel(this.buffer.getItem(index).getLabel(), -1);
                }
                // fillStep moves 0 to 1 to 2 to 3 only through screens 34, 35 and 36 in that
                // order, so hints 133, 134 and 135 each appear once. Visiting a later screen first
                // shows no hint there.
                if (fillStep == 0) {
                    addMessage(133, -1, 5);
                    fillStep++;
                }
                break;

            case 35:
                this.buffer.setTitle("", -1, 1);
                if (stage < 0) {
                    this.buffer.setSoftKey(0, Commander.getText(8), 0, 38, false);
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 34, false);
                } else {
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 47, false);
                }
                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[playerConfig[0][0]][playerConfig[0][6]]), -1, this.buffer, -1));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(Commander.getText(125), -1, this.buffer, 29));
                    // Item 127 appears only when modeTable has more than one row.
                    if (modeTable.length > 1) {
                        this.buffer.addItem(new MenuItem(Commander.getText(127), -1, this.buffer, 29));
                    }
                    this.buffer.addItem((new MenuItem(Commander.getText(126), -1, this.buffer, 29)));
                }
                this.buffer.addItem((new MenuItem(Commander.getText(128), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(129), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(130), -1, this.buffer, 29)));
                this.buffer.getItem(0).setStyle(13, 1);
                this.buffer.getItem(0).setStyle(14, 1);
                this.buffer.getItem(0).setLabel(this.buffer.getItem(0).getLabel(), -1);
                if (fillStep == 1) {
                    addMessage(134, -1, 5);
                    fillStep++;
                }
                break;

            case 36:
                this.buffer.setTitle("", -1, 1);

                if (stage < 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 38, false);
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 35, false);
                } else {
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, dirty ? 45 : 47, false);
                }
                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[playerConfig[0][0]][playerConfig[0][6]]), -1, this.buffer, -1));

                this.buffer.addItem(new MenuItem(Commander.getText(68), -1, this.buffer, 29));
                this.buffer.addItem(new MenuItem(Commander.getText(66), -1, this.buffer, 29));

                this.buffer.addItem(new MenuItem(Commander.getText(67), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(65), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(69), -1, this.buffer, 29)));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(new StringBuffer().append(Commander.getText(132)).append(" ").append(coinCount).toString(), -1, this.buffer, -1));
                }
                // Every selectable item gets the menu's item style 12 plus 13 as its own bottom
                // padding.
                for (int index = 0; index < this.buffer.getItemCount(); index++) {
                    if (this.buffer.getItem(index).isSelectable()) {
                        this.buffer.getItem(index).setStyle(12, this.buffer.getItemStyle(12) + 13);
                    }
                }
                if (fillStep == 2) {
                    addMessage(135, -1, 5);
                    fillStep++;
                }
                break;

            case 39:
                this.buffer.setTitle(null, -1, 1);
                this.buffer.setItemStyle(9, 86);
                // Values are reloaded from gridCells[0] and labelGrid[0] only when lastMenuId
                // differs from 39. Otherwise a rebuild keeps the variant, text id, badge and
                // labels from the previous build.
                if (lastMenuId != screenId) {
                    menuVariant = (byte) gridCells[0][2];
                    lastTouchX = gridCells[0][0];
                    badgeId = gridCells[0][1];
                    // labels is a fresh array with the same length as labelGrid[0], so later
                    // reassignments inside labelGrid[0] do not change it.
                    labels = new String[labelGrid[0].length];

                    for (byte index = 0; index < labels.length; index++) {
                        labels[index] = labelGrid[0][index];
                    }

                }
                // Variants 3 and 4 get paddings 19/8 and 5/9; every other variant uses 8/8.
                if (menuVariant != 3 && menuVariant != 4) {
                    this.buffer.setLayout(17, 8);
                    this.buffer.setLayout(18, 8);
                } else {
                    this.buffer.setLayout(17, menuVariant == 4 ? 5 : 19);
                    this.buffer.setLayout(18, menuVariant == 4 ? 9 : 8);
                }
                // minHeight is the badge height plus both paddings. Column width is badge width
                // plus screenWidth / 32; a 40-pixel badge on a 240 screen gives 47. Without a
                // badge, width 240 gives layout 9 = 15 and layout 11 = 210.
                if (badgeId > -1) {
                    minHeight = Commander.getImageSize(badgeId, 1) + this.buffer.getLayout(17) + this.buffer.getLayout(18);
                    int badgeWidth = Commander.getImageSize(badgeId, 0) + (Commander.screenWidth >> 5);
                    this.buffer.setItemStyle(13, badgeWidth);
                } else {
                    this.buffer.setLayout(9, Commander.screenWidth >> 4);
                    this.buffer.setLayout(11, Commander.screenWidth - (Commander.screenWidth >> 3));
                }

                if (menuVariant == 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 5) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 2) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 43, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 1) {
                    this.buffer.setSoftKey(0, Commander.getText(mode == -1 && !confirmMode ? 13 : 10), 0, 41, false);
                    // The right soft key is dropped only when stage is 1, stage2 is 8 and mode is
                    // -1 together.
                    if (stage != 1 || stage2 != 8 || mode != -1) {
                        this.buffer.setSoftKey(1, Commander.getText(mode == -1 && !confirmMode ? 14 : 11), 0, 42, false);
                    }
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 3 || menuVariant == 4) {
                    this.buffer.setItemStyle(1, 0);
                    if (!awaiting) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    } else {
                        this.buffer.setSoftKey(0, Commander.getText(10), 0, 41, false);
                        this.buffer.setSoftKey(1, Commander.getText(11), 0, 42, false);
                    }

                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 7) {
                    this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                    this.buffer.addItem((new MenuItem(Commander.getText(446), -1, this.buffer, -1)));
                    this.buffer.addItem((new MenuItem(Commander.getText(447), -1, this.buffer, 61)));
                    if (flagK == 0) {
                        this.buffer.addItem((new MenuItem(Commander.getText(448), -1, this.buffer, 61)));
                    }
                }

                int contentHeight;
                // contentHeight is the content plus the top and bottom paddings from layout 17 and
                // 18, and one line of font 86 is added before each test. If that fits under 60% of
                // the screen and reaches minHeight, layout 3 is set. If it falls short of
                // minHeight, the height is raised to minHeight, even above the 60% cap. Otherwise
                // the height is capped at 60%. Example: a 320-pixel screen gives a cap of 192;
                // content 100 with paddings 8 and 8 and font 14 gives 130, so layout 3 is used
                // when minHeight is 0, but the height becomes 166 when a 150-pixel badge sets
                // minHeight to 166.
                if ((contentHeight = this.buffer.getContentHeight() + this.buffer.getLayout(17) + this.buffer.getLayout(18)) + Commander.getFontHeight(86) < Commander.screenHeight * 60 / 100
                        && contentHeight + Commander.getFontHeight(86) >= minHeight) {
                    this.buffer.setLayout(3, 32);
                } else if (contentHeight + Commander.getFontHeight(86) < minHeight) {
                    this.buffer.setLayout(12, minHeight);
                } else {
                    this.buffer.setLayout(12, Commander.screenHeight * 60 / 100);
                }
                // Variants 0, 1, 2 and 7 set layout 10 to the screen height less bar 1 and twice
                // the margin; the others get layout 4 instead.
                if (menuVariant == 0 || menuVariant == 2 || menuVariant == 1 || menuVariant == 7) {
                    this.buffer.setLayout(10, Commander.screenHeight - (this.buffer.getBarHeight(1) + (Commander.getMargin() << 1)));
                } else {
                    this.buffer.setLayout(4, 64);
                }
                break;

            case 48:
                // frameDelay restarts at 0 each time screen 48 is built.
                frameDelay = 0;
                this.buffer.setItemStyle(5, 0);
                this.buffer.setTitle("", -1, 1);

                this.buffer.setItemStyle(9, 86);
                if (phase == 0) {
                    if (stage2 == 8) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 51, true);
                        // actionIndices[0] must be 0..4 to index actionLabelIds.
                        this.buffer.addItem((new MenuItem(Commander.getText(actionLabelIds[actionIndices[0]]), -1, this.buffer, -1)));
                        if (eventTriggered) {
                            this.buffer.addItem((new MenuItem(Commander.getText(550), -1, this.buffer, -1)));
                        }
                        this.buffer.getItem(0).setStyle(12, 13);
                    } else if (stage2 == 6) {
                        if (difficulty == 1) {
                            this.buffer.setSoftKey(0, Commander.getText(9), 0, bossState == 9 ? 5 : 57, true);
                            int textId = 252;
                            if (bossState == 9) {
                                textId = 428;
                            }
                            this.buffer.addItem((new MenuItem(Commander.getText(textId), -1, this.buffer, -1)));
                            // The reward is heights[0], quartered with integer division when stage
                            // is 0 or above 4; 10 becomes 2.
                            int reward = heights[0];
                            if (stage == 0 || stage > 4) {
                                reward /= 4;
                            }
                            this.buffer.addItem((new MenuItem(Commander.formatText(87, new String[]{new StringBuffer().append("").append(reward).toString()}), -1, this.buffer, -1)));
                            this.buffer.addItem((new MenuItem(Commander.getText(actionLabelIds[actionIndices[0]]), -1, this.buffer, -1)));
                            this.buffer.getItem(2).setStyle(12, 13);
                        } else {
                            this.buffer.setSoftKey(0, Commander.getText(10), 0, 57, false);
                            this.buffer.setSoftKey(1, Commander.getText(11), 0, 5, false);
                            this.buffer.addItem((new MenuItem(Commander.getText(253), -1, this.buffer, -1)));
                        }
                    }
                } else {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 5, true);
                    // background 1 to 4 picks a matching bonus; any other value keeps
                    // bonusDefault.
                    int bonus = PuzzleGame.bonusDefault;
                    if (background == 1) {
                        bonus = PuzzleGame.bonus1;
                    } else if (background == 2) {
                        bonus = PuzzleGame.bonus2;
                    } else if (background == 3) {
                        bonus = PuzzleGame.bonus3;
                    } else if (background == 4) {
                        bonus = PuzzleGame.bonus4;
                    }
                    this.buffer.addItem((new MenuItem(Commander.formatText(87, new String[]{new StringBuffer().append("").append(bonus).toString()}), -1, this.buffer, -1)));
                }
                this.buffer.setLayout(3, 32);
                this.buffer.setLayout(4, 64);
                break;

            case 53:
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 54, true);
                break;

            case 55:
                if (phase2 == 4) {
                    if (this.buffer.getContentHeight() < Commander.screenHeight * 6 / 10) {
                        this.buffer.setLayout(3, 32);
                    } else {
                        this.buffer.setLayout(12, Commander.screenHeight * 60 / 100);
                    }
                    this.buffer.setLayout(4, 64);
                }
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, phase2 == 4 ? 28 : 15, true);
                this.buffer.setTitle(Commander.getText(24), -1, 1);
                this.buffer.addItem(new MenuItem(Commander.getText(25), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(26), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(28), -1, this.buffer, 56));
                // Cleared here so screen 25 shows no text until a choice sets it again.
                difficulty2 = -1;
                break;

            case 58:
                this.buffer.setLayout(13, 84);
                this.buffer.setItemStyle(9, 86);
                // level is stage minus one when stage2 is 7. Names map 0 to 81, up to 2 to 82
                // (negative values included, e.g. stage 0 with stage2 7), up to 4 to 83, 8 to 85,
                // 9 to 86, and anything else to 84.
                byte level = stage;
                if (stage2 == 7) {
                    level--;
                }
                String levelName = Commander.getText(84);
                if (level == 0) {
                    levelName = Commander.getText(81);
                } else if (level <= 2) {
                    levelName = Commander.getText(82);
                } else if (level <= 4) {
                    levelName = Commander.getText(83);
                } else if (level == 8) {
                    levelName = Commander.getText(85);
                } else if (level == 9) {
                    levelName = Commander.getText(86);
                }
                String description = "";
                switch (stage2) {
                    case 1:
                    case 2:
                        // This indexes by stage, not level, so stage must be 0..9 for the ten
                        // entries.
                        description = Commander.getText(codeTable1[stage]);
                        break;

                    case 7:
                        // For stage2 7 the level name moves into the description and the title
                        // uses text 430 instead.
                        description = Commander.formatText(429, new String[]{levelName});
                        levelName = Commander.getText(430);
                        break;
                }
                // The title shows level + 1, so level 0 reads as 1.
                this.buffer.setTitle(Commander.formatText(80, new String[]{new StringBuffer().append(level + 1).append(" - ").append(levelName).toString()}), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, stage2 != 7 ? 7 : 51, true);
                // Three quarters of the font height: font 16 gives 12.
                this.buffer.setItemStyle(11, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.setItemStyle(12, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.addItem((new MenuItem("", 4, this.buffer, -1)));
                this.buffer.addItem((new MenuItem(description, -1, this.buffer, -1)));
                break;

            case 59: // 59
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 60, true);
                // Column 2 of the page row indexes alertIds and column 1 is the alert type. Only
                // types 0 and 1 add a message item; any other type leaves only the soft key.
                byte alertIndex = pageTable[entryIndex][2];
                byte alertType = pageTable[entryIndex][1];
                int messageId = -1;
                // Example: width 240 with images 5 and 6 each 20 wide gives innerWidth 200, layout
                // 11 = 180 and layout 9 = 30 (one and a half times leftWidth).
                int innerWidth = Commander.screenWidth - (Commander.getImageSize(5, 0) + Commander.getImageSize(6, 0));
                int leftWidth = Commander.getImageSize(5, 0);
                this.buffer.setLayout(11, innerWidth - leftWidth);
                this.buffer.setLayout(9, leftWidth + (leftWidth >> 1));
                badgeId = -1;
                int iconWidth = 0;
                if (alertType == 1 || alertType == 0) {
                    // With alertIds null, badgeId stays -1 and the icon width is 0.
                    if (alertIds != null) {
                        badgeId = alertIds[alertIndex];
                        iconWidth = Commander.getImageSize(badgeId, 0);
                    }
                    this.buffer.setItemStyle(13, iconWidth);
                }
                if (alertType == 1) {
                    this.buffer.setItemStyle(11, 5);
                    this.buffer.setItemStyle(12, 9);
                    messageId = 495;
                } else if (alertType == 0) {
                    this.buffer.setItemStyle(11, 19);
                    this.buffer.setItemStyle(12, 8);
                    messageId = 494;
                }
                if (alertType == 1 || alertType == 0) {
                    this.buffer.setItemStyle(1, 0);
                    this.buffer.setItemStyle(9, 86);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageId, labels2[entryIndex]), -1, this.buffer, -1)));
                }
                // Both values are cast to short, and height is the difference between entries 1
                // and 0 of layout value 764.
                int top = (short) Commander.getLayoutValue(764, 0);
                int height = (short) Commander.getLayoutValue(764, 1) - (short) top;
                // When the content is taller than the area, top moves down by the height of image
                // 485, and the area shrinks by the heights of images 485 and 486.
                if (this.buffer.getContentHeight() > height) {
                    top += Commander.getImageSize(485, 1);
                    height -= Commander.getImageSize(485, 1) + Commander.getImageSize(486, 1);
                }
                // Offset by half of (screenHeight - 173); a 320-pixel screen adds 73 to top.
                int y = top + (Commander.screenHeight - 173 >> 1);
                this.buffer.setLayout(10, y);
                this.buffer.setLayout(12, height);
                break;
        }
        switch (screenId) {
            case 34:
            case 35:
            case 36:
                if (screenId != 36) {
                    for (int index = 0; index < this.buffer.getItemCount(); index++) {
                        if (this.buffer.getItem(index).isSelectable()) {
                            // This reads (21 - h) >> 1 per side; a 13-pixel font gives 4 above and
                            // 4 below. Screen 36 is excluded because it already adds 13 to the
                            // bottom of its selectable items.
                            this.buffer.getItem(index).setStyle(11, 21 - Commander.getFontHeight(Commander.getDefaultFont()) >> 1);
                            this.buffer.getItem(index).setStyle(12, 21 - Commander.getFontHeight(Commander.getDefaultFont()) >> 1);
                        }
                    }

                }
                // center the content vertically when it is shorter than the available space
                if (this.buffer.getContentHeight() < this.buffer.getAvailableHeight()) {
                    this.buffer.setLayout(17, this.buffer.getAvailableHeight() - this.buffer.getContentHeight() >> 1);
                }
                break;
        }
        this.activeScreen = this.buffer;
        // prepare runs only after every item and layout value is set, and before the mode switch
        // and refresh.
        this.activeScreen.prepare();
        Commander.setScreenMode(2);
        Commander.refresh();
    }

}
