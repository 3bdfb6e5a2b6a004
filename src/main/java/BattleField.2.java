/*
 * Builds the game's on-screen menus from shared static state. buildMenu wipes one reused
 * GameState, applies common frame and style settings, then a switch on the screen id adds a title,
 * up to two soft keys and InputState items, many of whose target numbers match screen ids handled
 * by the same switch. Screens 34, 35 and 36 get extra item padding and vertical centering after
 * the switch. The finished buffer becomes activeMenu, is laid out, and GameCanvas is switched to
 * screen 2 and refreshed. Fields such as level, subState, gameMode, unitStats and messageData must
 * be filled in before a screen that reads them is built, and each build replaces the previous
 * screen because the buffer is shared.
 */
import javax.microedition.lcdui.Image;

public final class BattleField {

    private static final int[][] levelAnswerIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};

    private static final int[][] answerIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};

    /**
     * Ten label ids, read on screen 58 when subState is 1 or 2 with level as the index, so level
     * must then be 0 to 9.
     */
    private static final int[] stageTitleIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};

    /**
     * Two rows of six label ids. Row is picked by unitStats[0][0] (0 or 1) and column by
     * unitStats[0][6] (0 to 5).
     */
    private static final int[][] styleTextIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};

    /**
     * The single menu object behind every screen. buildMenu clears and refills it each time, so
     * nothing built earlier survives a new build.
     */
    private final GameState menuBuffer = new GameState();


    /**
     * Same label ids, in the same order, as the five choice items added on screen 36. The entry is
     * picked by statReward[0], which must be 0 to 4.
     */
    private static final int[] statTextIds = {68, 66, 67, 65, 69};
    /**
     * Screen 28 adds an extra item only when this is 0, and screen 48 takes a different branch for
     * 0 than for any other value.
     */
    public static byte gameMode;
    /**
     * Negative values and values of 0 or more take different branches on screens 15, 16, 35 and
     * 36. On screen 48 it also decides whether the score is divided by 4, and screen 58 builds its
     * title from it.
     */
    public static byte level;
    /**
     * Screens 39, 48 and 58 check it for 1, 2, 6, 7 and 8 to pick their content and soft key
     * targets.
     */
    public static byte subState;
    /**
     * Counts how many of the three creation messages have been queued. It only grows here, so
     * going back to an earlier creation screen does not queue that message again.
     */
    private static byte creationStep;

    /**
     * Five label ids picked by traitIndex on screen 34.
     */
    private static final int[] traitTextIds = {118, 116, 117, 119, 120};
    /**
     * Two label ids picked by unitStats[0][0] on screen 34.
     */
    private static final int[] kindTextIds = {123, 122};

    /**
     * Only reset here, on screen 48.
     */
    private static int blinkTimer;

    /**
     * Null until the first build, then set to menuBuffer at the end of every buildMenu call.
     */
    private GameState activeMenu = null;
    /**
     * Set from messageData[0][2] on screen 39. It picks that screen's soft keys, items and frame
     * sizes.
     */
    private static byte menuKind;
    /**
     * Only row 0 is read in this class, at columns 0 and 6.
     */
    public static byte[][] unitStats;


    /** Rebuilds the shared menu for the given screen id and makes it the active one. */
    private void buildMenu(int screenId) {
        // Both soft keys and both caches are cleared as well as the reset, so labels and cached
        // layout or text from the screen built before do not show on this one.
        menuBuffer.reset();
        menuBuffer.clearSoftKey(0);
        menuBuffer.clearSoftKey(1);
        menuBuffer.layoutCache = null;
        menuBuffer.textCache = null;
        menuBuffer.menuId = screenId;
        // Stays 0 on every path except screen 39 with an image, so the minimum height test there
        // then passes on any non-negative height.
        int minHeight = 0;
        // These two defaults are set before any case runs, and several cases override style 9 with
        // 79 or 77.
        menuBuffer.setStyle(9, 80);
        menuBuffer.setFrame(13, 80);

        // Screens 21, 17 and 48 are the only ones that leave frame 2 unset.
        if (screenId != 21 && screenId != 17 && screenId != 48) {
            menuBuffer.setFrame(2, 0);
        }


        // Seven screens get frame 5 set to 128.
        if (screenId == 13 || screenId == 22 || screenId == 15 || screenId == 28 || screenId == 16 || screenId == 55 || screenId == 12) {
            menuBuffer.setFrame(5, 128);
        }

        // Screens 34 to 36 and 48 later set style 5 back to 0.
        menuBuffer.setStyle(5, 256);
        // scrolling selection screens
        if (screenId == 34 || screenId == 35 || screenId == 36) {
            // Frame 16 is narrowed to a byte, so a stored value above 127 would come back
            // negative.
            byte padding = (byte) menuBuffer.getFrame(16);
            // Written for each of the three screens but not read in this class.
            lastScreenId = screenId;

            // Uses the larger of padding + 39 and half of screenWidth minus padding. With screenWidth 240 and
            // padding 10 that is max(49, 110) = 110.
            menuBuffer.setFrame(15, padding + 39 >= (GameCanvas.screenWidth >> 1) - padding ? padding + 39 : (GameCanvas.screenWidth >> 1) - padding);
            menuBuffer.setStyle(9, 79);
            menuBuffer.setStyle(5, 0);
            // Screen 36 gets padding 1. Screens 34 and 35 get 9, and when font 79 is shorter than
            // 9 they also get 1 plus half the gap. A font height of 5 gives 1 + (4 >> 1) = 3.
            if (screenId != 34 && screenId != 35) {
                menuBuffer.setStyle(13, 1);
                menuBuffer.setStyle(14, 1);
            } else {
                menuBuffer.setStyle(13, 9);
                menuBuffer.setStyle(14, 9);
                if (GameCanvas.getFontHeight(79) < 9) {
                    menuBuffer.setStyle(11, 1 + (9 - GameCanvas.getFontHeight(79) >> 1));
                    menuBuffer.setStyle(12, 1 + (9 - GameCanvas.getFontHeight(79) >> 1));
                }
            }
            menuBuffer.setStyle(8, 0);
            // With screenWidth 240 and padding 10 this is 110, the same value as the second choice
            // on frame 15.
            menuBuffer.setStyle(10, (GameCanvas.screenWidth >> 1) - padding);
        }

        // A screen id with no case here gets only the common settings above and no title, soft
        // keys or items.
        switch (screenId) {
            case 14:
                menuBuffer.setTitle(GameCanvas.getText(16), -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 3, false);
                menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 4, false);
                menuBuffer.addItem(new InputState(GameCanvas.getText(105), -1, menuBuffer, -1));
                break;
            case 15:
                menuBuffer.setStyle(9, 80);
                menuBuffer.setFrame(13, 80);
                menuBuffer.setTitle(null, 4, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                menuBuffer.setSoftKey(1, GameCanvas.getText(5), 0, 27, false);
                // With level 0 or more, label 107 takes the first slot and label 106 moves to
                // second with target 23. Otherwise label 106 is first and targets 37.
                if (level > -1) {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(107), -1, menuBuffer, 37));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(106), -1, menuBuffer, 23));
                    startAfterWipe = true;
                } else {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(106), -1, menuBuffer, 37));
                }
                menuBuffer.addItem(new InputState(GameCanvas.getText(95), -1, menuBuffer, 22));
                menuBuffer.addItem(new InputState(GameCanvas.getText(109), -1, menuBuffer, 16));
                menuBuffer.addItem(new InputState(GameCanvas.getText(24), -1, menuBuffer, 55));
                menuBuffer.addItem(new InputState(GameCanvas.getText(110), -1, menuBuffer, 24));
                // The item for label 104 is added only when adsLoaded is true, which shifts the
                // position of the last item.
                if (adsLoaded) {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(104), -1, menuBuffer, 20));
                }
                menuBuffer.addItem(new InputState(GameCanvas.getText(5), -1, menuBuffer, 27));
                break;
            case 16:
                menuBuffer.setTitle(GameCanvas.getText(109), -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 15, true);
                if (level > -1) {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(112), -1, menuBuffer, 23));
                    startAfterWipe = false;
                }
                // The label is chosen from the sound setting when the screen is built. After the
                // setting changes, the screen has to be rebuilt to show the new label.
                menuBuffer.addItem(new InputState(GameCanvas.getText(GameCanvas.isSoundEnabled() ? 20 : 21), -1, menuBuffer, 10));
                break;
            case 17:
                menuBuffer.setStyle(9, 77);
                menuBuffer.setFrame(13, 80);
                menuBuffer.setTitle(null, -1, 1);
                menuBuffer.setFrame(6, GameCanvas.getFontHeight(GameCanvas.currentFont()));
                // adImages, adLinks and adDescriptions must all be non-null, and adIndex and
                // adLanguageIndex must be in range for them. A null entry only leaves out the
                // frame, key or item that depends on it.
                if (adImages[adIndex][adLanguageIndex] != null) {
                    // Frame 7 is the image height plus one font line. A 100 pixel image with a 16
                    // pixel font gives 116.
                    menuBuffer.setFrame(7, adImages[adIndex][adLanguageIndex].getHeight() + GameCanvas.getFontHeight(GameCanvas.currentFont()));
                }
                menuBuffer.setSoftKey(0, GameCanvas.getText(7), 2, 19, false);
                // Without a link for this entry, the screen keeps only the first soft key.
                if (adLinks[adIndex][adLanguageIndex] != null) {
                    menuBuffer.setSoftKey(1, GameCanvas.getText(10), 2, 21, true);
                }

                if (adDescriptions[adIndex][adLanguageIndex] != null) {
                    menuBuffer.addItem(new InputState(adDescriptions[adIndex][adLanguageIndex], -1, menuBuffer, -1));
                }
                break;
            case 21:
                menuBuffer.setStyle(9, 77);
                menuBuffer.setFrame(13, 80);
                menuBuffer.setTitle("", -1, 1);
                menuBuffer.setFrame(6, GameCanvas.getFontHeight(GameCanvas.currentFont()));
                menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 18, true);
                menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 17, false);
                menuBuffer.addItem(new InputState(GameCanvas.getText(111), -1, menuBuffer, -1));
                break;
            case 22:
                menuBuffer.setTitle(GameCanvas.getText(93), -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 15, true);
                menuBuffer.addItem(new InputState(GameCanvas.getText(102), -1, menuBuffer, 33));
                menuBuffer.addItem(new InputState(GameCanvas.getText(100), -1, menuBuffer, 33));
                menuBuffer.addItem(new InputState(GameCanvas.getText(101), -1, menuBuffer, 33));
                menuBuffer.addItem(new InputState(GameCanvas.getText(103), -1, menuBuffer, 33));
                menuBuffer.addItem(new InputState(GameCanvas.getText(99), -1, menuBuffer, 33));
                break;
            case 23:
                menuBuffer.setTitle(GameCanvas.getText(112), -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 9, false);
                menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 15, true);
                menuBuffer.addItem(new InputState(GameCanvas.getText(33), -1, menuBuffer, -1));
                break;
            case 24: {
                menuBuffer.setStyle(9, 79);
                menuBuffer.setFrame(13, 80);
                menuBuffer.setTitle(GameCanvas.getText(110), -1, 1);
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 15, true);
                String versionText;
                // getAppProperty returns null when the property is absent, and string
                // concatenation then inserts the text "null".
                versionText = GameCanvas.getText(16) + "\n" + GameCanvas.midlet.getAppProperty("MIDlet-Version");

                // The joined title and version line fills the single argument of label 113.
                String aboutText = GameCanvas.formatText(113, new String[]{versionText});

                menuBuffer.addItem(new InputState(aboutText, -1, menuBuffer, -1));

                menuBuffer.addItem(new InputState(GameCanvas.getText(114), -1, menuBuffer, -1));
                break;
            }
            case 25:
                menuBuffer.setStyle(9, 79);
                menuBuffer.setFrame(13, 80);
                // In phase 4 the box height is checked before any item is added. With screenHeight
                // 320 the limit is 320 * 6 / 10 = 192.
                if (screenPhase == 4) {
                    if (menuBuffer.contentHeight() < GameCanvas.screenHeight * 6 / 10) {
                        menuBuffer.setFrame(3, 32);
                    } else {
                        menuBuffer.setFrame(12, GameCanvas.screenHeight * 60 / 100);
                    }
                    menuBuffer.setFrame(4, 64);
                }
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 55, true);
                menuBuffer.setTitle(GameCanvas.getText(24), -1, 1);
                // A helpTopic of -1 or any value outside 0 to 2 leaves this screen with a title
                // and a soft key but no text.
                switch (helpTopic) {
                    case 0:
                        menuBuffer.addItem(new InputState(GameCanvas.getText(29), -1, menuBuffer, -1));
                        break;
                    case 1:
                        menuBuffer.addItem(new InputState(GameCanvas.getText(30), -1, menuBuffer, -1));
                        break;
                    case 2:
                        menuBuffer.addItem(new InputState(GameCanvas.getText(31), -1, menuBuffer, -1));
                        break;
                }
                break;
            case 27:
                // Phase 3 gets label 5 as the title with soft keys 8 and 15. Every other phase
                // gets label 32, soft keys 5 and 28, and frames 3 and 4.
                if (screenPhase == 3) {
                    menuBuffer.setTitle(GameCanvas.getText(5), -1, 1);
                    menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 8, false);
                    menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 15, true);
                } else {
                    menuBuffer.setFrame(4, 64);
                    menuBuffer.setFrame(3, 32);
                    menuBuffer.setTitle(GameCanvas.getText(32), -1, 1);
                    menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 5, false);
                    menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 28, true);
                }
                menuBuffer.addItem(new InputState(GameCanvas.getText(33), -1, menuBuffer, -1));
                break;
            case 28:
                menuBuffer.setFrame(4, 64);
                menuBuffer.setFrame(3, 32);
                menuBuffer.setTitle(GameCanvas.getText(16), -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 7, true);

                menuBuffer.addItem(new InputState(GameCanvas.getText(18), -1, menuBuffer, 7));


                // The item for label 19 appears only when gameMode is 0, so later items shift up
                // one place otherwise.
                if (gameMode == 0) {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(19), -1, menuBuffer, 44));
                }


                menuBuffer.addItem(new InputState(GameCanvas.getText(GameCanvas.isSoundEnabled() ? 20 : 21), -1, menuBuffer, 10));

                menuBuffer.addItem(new InputState(GameCanvas.getText(24), -1, menuBuffer, 55));
                menuBuffer.addItem(new InputState(GameCanvas.getText(32), -1, menuBuffer, 27));
                break;
            case 31:
                menuBuffer.setTitle(GameCanvas.getText(18), -1, 1);
                // Only a title and one soft key are set, so no items are added.
                menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 7, false);
                break;
            case 34:
                menuBuffer.setTitle("", -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(8), 0, 38, false);
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 5, false);
                menuBuffer.setStyle(9, 79);
                {

                    menuBuffer.addItem(new InputState(GameCanvas.getText(121), -1, menuBuffer, -1));
                    // unitStats[0][0] must be 0 or 1, because it indexes both kindTextIds and
                    // styleTextIds. unitStats[0][6] must be 0 to 5, and traitIndex must be 0 to 4
                    // for traitTextIds.
                    menuBuffer.addItem(new InputState(GameCanvas.getText(kindTextIds[unitStats[0][0]]), -1, menuBuffer, 29));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(124), -1, menuBuffer, -1));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]), -1, menuBuffer, 29));

                    menuBuffer.addItem(new InputState(GameCanvas.getText(115), -1, menuBuffer, -1));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(traitTextIds[traitIndex]), -1, menuBuffer, 29));

                }

                // captions sit at even indexes, each followed by its value
                for (byte i = 0; i < menuBuffer.itemCount() - 1; i += 2) {

                    // The bound is itemCount() - 1, so with six items i takes 0, 2 and 4. A
                    // caption left at the end without a value would not be styled.
                    menuBuffer.getItem(i).setStyle(13, 1);
                    menuBuffer.getItem(i).setStyle(14, 1);

                    menuBuffer.getItem(i).setStyle(menuBuffer.getItem(i).styleKey(), -1);
                }

                // creationStep moves from 0 to 1 to 2 to 3 across screens 34, 35 and 36. Each message is
                // queued once, and only after the previous screen's message has been queued.
                if (creationStep == 0) {
                    queueMessage(133, -1, 5);
                    ++creationStep;
                }
                break;
            case 35:
                menuBuffer.setTitle("", -1, 1);
                // With level 0 or more the first soft key stays empty and the second key targets
                // 47 instead of 34.
                if (level < 0) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(8), 0, 38, false);
                    menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 34, false);
                } else {
                    menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 47, false);
                }
                menuBuffer.addItem(new InputState(GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]), -1, menuBuffer, -1));
                // Items 125, 127 and 126 appear only for a negative level, so with level 0 or more
                // the list starts with the header and then label 128.
                if (level < 0) {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(125), -1, menuBuffer, 29));


                    // headSprites must be non-null whenever level is negative, or this throws.
                    if (headSprites.length > 1) {
                        menuBuffer.addItem(new InputState(GameCanvas.getText(127), -1, menuBuffer, 29));
                    }
                    menuBuffer.addItem(new InputState(GameCanvas.getText(126), -1, menuBuffer, 29));
                }

                menuBuffer.addItem(new InputState(GameCanvas.getText(128), -1, menuBuffer, 29));
                menuBuffer.addItem(new InputState(GameCanvas.getText(129), -1, menuBuffer, 29));
                menuBuffer.addItem(new InputState(GameCanvas.getText(130), -1, menuBuffer, 29));
                // Item 0 is the style label heading the list. It is always added first on this
                // screen.
                menuBuffer.getItem(0).setStyle(13, 1);
                menuBuffer.getItem(0).setStyle(14, 1);

                menuBuffer.getItem(0).setStyle(menuBuffer.getItem(0).styleKey(), -1);
                if (creationStep == 1) {
                    queueMessage(134, -1, 5);
                    ++creationStep;
                }
                break;
            case 36: {
                menuBuffer.setTitle("", -1, 1);
                if (level < 0) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 38, false);
                    menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, 35, false);
                } else {
                    // suspended picks the second soft key target, 45 when true and 47 when false.
                    menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, suspended ? 45 : 47, false);
                }
                menuBuffer.addItem(new InputState(GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]), -1, menuBuffer, -1));

                {
                    menuBuffer.addItem(new InputState(GameCanvas.getText(68), -1, menuBuffer, 29));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(66), -1, menuBuffer, 29));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(67), -1, menuBuffer, 29));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(65), -1, menuBuffer, 29));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(69), -1, menuBuffer, 29));


                    if (level < 0) {
                        // The free point count is appended to label 132 after a space. With
                        // freePoints 3 the text ends in " 3".
                        menuBuffer.addItem(new InputState(GameCanvas.getText(132) + " " + freePoints, -1, menuBuffer, -1));
                    }
                }
                for (int index = 0; index < menuBuffer.itemCount(); ++index) {
                    if (menuBuffer.getItem(index).isSelectable()) {
                        // Selectable items get 10 more than the menu's own style 12 value, read
                        // after all items are added.
                        menuBuffer.getItem(index).setStyle(12, menuBuffer.getStyle(12) + 10);
                    }
                }

                if (creationStep == 2) {
                    queueMessage(135, -1, 5);
                    ++creationStep;
                }
                break;
            }
            case 39: {
                menuBuffer.setTitle(null, -1, 1);
                menuBuffer.setStyle(9, 79);

                // Fresh values are loaded from row 0 of messageData and messageTexts unless lastMenuId
                // equals this screen id. In that case the menuKind, messageTextId, badgeId and messageArgs
                // from the previous build are reused.
                if (lastMenuId != screenId) {
                    menuKind = (byte) messageData[0][2];
                    messageTextId = messageData[0][0];
                    badgeId = messageData[0][1];

                    // messageArgs is a new array of the row's length, so later changes to messageTexts do
                    // not reach it.
                    messageArgs = new String[messageTexts[0].length];
                    for (byte i = 0; i < messageArgs.length; ++i) {
                        messageArgs[i] = messageTexts[0][i];
                    }
                }

                // Kinds 3 and 4 use 13 and 6 for frame 17, and every other kind uses 6 for both
                // frames 17 and 18.
                if (menuKind != 3 && menuKind != 4) {
                    menuBuffer.setFrame(17, 6);
                    menuBuffer.setFrame(18, 6);
                } else {
                    menuBuffer.setFrame(17, menuKind == 4 ? 6 : 13);
                    menuBuffer.setFrame(18, 6);
                }

                // badgeId above -1 is an image id. minHeight becomes its height plus the top and bottom
                // frames, and it is used below as the minimum box height.
                if (badgeId > -1) {
                    minHeight = GameCanvas.getSpriteSize(badgeId, 1) + menuBuffer.getFrame(17) + menuBuffer.getFrame(18);
                    // Style 13 is the image width plus one thirty-second of the screen. A 30 pixel
                    // image with screenWidth 240 gives 30 + 7 = 37.
                    menuBuffer.setStyle(13, GameCanvas.getSpriteSize(badgeId, 0) + (GameCanvas.screenWidth >> 5));
                } else {
                    // Without an image, frames 9 and 11 come from screenWidth. With 240 they are 15
                    // and 210.
                    menuBuffer.setFrame(9, GameCanvas.screenWidth >> 4);
                    menuBuffer.setFrame(11, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3));
                }

                // Kinds 0 and 5 build the same screen. A menuKind of 6, or any value outside 0 to
                // 7, matches none of these branches, so the screen gets no item and no soft key.
                if (menuKind == 0) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 40, true);
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageTextId, messageArgs), -1, menuBuffer, -1));
                }

                if (menuKind == 5) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 40, true);
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageTextId, messageArgs), -1, menuBuffer, -1));
                }

                if (menuKind == 2) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 43, true);
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageTextId, messageArgs), -1, menuBuffer, -1));
                }

                if (menuKind == 1) {
                    // Labels 13 and 14 are used only while chosenMinigame is -1 and optionsOpen is
                    // false. Otherwise labels 10 and 11 are used, with targets 41 and 42 in both
                    // cases.
                    menuBuffer.setSoftKey(0, GameCanvas.getText(chosenMinigame == -1 && !optionsOpen ? 13 : 10), 0, 41, false);
                    // The second soft key is left out only when level is 1, subState is 8 and
                    // chosenMinigame is -1, all together.
                    if (level != 1 || subState != 8 || chosenMinigame != -1) {
                        menuBuffer.setSoftKey(1, GameCanvas.getText(chosenMinigame == -1 && !optionsOpen ? 14 : 11), 0, 42, false);
                    }
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageTextId, messageArgs), -1, menuBuffer, -1));
                }

                if (menuKind == 3 || menuKind == 4) {
                    menuBuffer.setStyle(1, 0);
                    // While awaitingAnswer is true the screen offers two keys targeting 41 and 42.
                    // Otherwise it offers a single key to 40.
                    if (!awaitingAnswer) {
                        menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 40, true);
                    } else {
                        menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 41, false);
                        menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 42, false);
                    }
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageTextId, messageArgs), -1, menuBuffer, -1));
                }

                if (menuKind == 7) {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                    menuBuffer.addItem(new InputState(GameCanvas.getText(446), -1, menuBuffer, -1));
                    menuBuffer.addItem(new InputState(GameCanvas.getText(447), -1, menuBuffer, 61));
                    // The item for label 448 is added only when specialUnlock is 0.
                    if (specialUnlock == 0) {
                        menuBuffer.addItem(new InputState(GameCanvas.getText(448), -1, menuBuffer, 61));
                    }
                }

                int boxHeight;
                // If content plus frames plus one line fits under 60% of screenHeight and is at
                // least minHeight, frame 3 is used. If it is below minHeight, the height is raised to minHeight.
                // Otherwise it is capped at 60%. With screenHeight 320 the cap is 192.
                if ((boxHeight = menuBuffer.contentHeight() + menuBuffer.getFrame(17) + menuBuffer.getFrame(18)) + GameCanvas.getFontHeight(79) < GameCanvas.screenHeight * 60 / 100 && boxHeight + GameCanvas.getFontHeight(79) >= minHeight) {
                    menuBuffer.setFrame(3, 32);
                } else if (boxHeight + GameCanvas.getFontHeight(79) < minHeight) {
                    menuBuffer.setFrame(12, minHeight);
                } else {
                    menuBuffer.setFrame(12, GameCanvas.screenHeight * 60 / 100);
                }

                // These kinds are pinned to frame 10 above the soft keys. With screenHeight 320,
                // soft key height 20 and margin 4 that is 320 - 28 = 292. Kinds 3, 4 and 5 get
                // frame 4 instead.
                if (menuKind == 0 || menuKind == 2 || menuKind == 1 || menuKind == 7) {
                    menuBuffer.setFrame(10, GameCanvas.screenHeight - (menuBuffer.softKeyHeight(1) + (GameCanvas.margin() << 1)));
                } else {
                    menuBuffer.setFrame(4, 64);
                }
                break;
            }
            case 48:
                // The shared blink timer starts from zero each time this screen is rebuilt.
                blinkTimer = 0;
                menuBuffer.setStyle(5, 0);
                menuBuffer.setTitle("", -1, 1);
                menuBuffer.setStyle(9, 79);
                if (gameMode == 0) {
                    // With gameMode 0 and a subState other than 8 or 6, no soft key or item is
                    // added, and only frames 3 and 4 below are set.
                    if (subState == 8) {
                        menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 51, true);
                        // statReward[0] must be 0 to 4 to index statTextIds.
                        menuBuffer.addItem(new InputState(GameCanvas.getText(statTextIds[statReward[0]]), -1, menuBuffer, -1));
                        if (extraPointWon) {
                            menuBuffer.addItem(new InputState(GameCanvas.getText(550), -1, menuBuffer, -1));


                        }
                        // Item 0 is the stat label, so the extra gap goes below that line.
                        menuBuffer.getItem(0).setStyle(12, 10);
                    } else if (subState == 6) {
                        if (passed == 1) {
                            // Level 9 sends the soft key to 5 and shows label 428. All other levels
                            // send it to 57 and show label 252.
                            menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, previousLevel == 9 ? 5 : 57, true);
                            int textId = 252;
                            if (previousLevel == 9) {
                                textId = 428;
                            }
                            menuBuffer.addItem(new InputState(GameCanvas.getText(textId), -1, menuBuffer, -1));
                            // For level 0 or a level above 4 the bar value is divided by 4 with
                            // integer division. A bar of 203 shows 50.
                            int score = barHeights[0];
                            if (level == 0 || level > 4) {
                                score /= 4;
                            }
                            menuBuffer.addItem(new InputState(GameCanvas.formatText(87, new String[]{score + ""}), -1, menuBuffer, -1));
                            menuBuffer.addItem(new InputState(GameCanvas.getText(statTextIds[statReward[0]]), -1, menuBuffer, -1));

                            // Item 2 is the stat label added just above, after the win label and
                            // the score.
                            menuBuffer.getItem(2).setStyle(12, 10);
                        } else {
                            // When passed is not 1, the screen asks with two keys, targets 57 and
                            // 5, and shows label 253.
                            menuBuffer.setSoftKey(0, GameCanvas.getText(10), 0, 57, false);
                            menuBuffer.setSoftKey(1, GameCanvas.getText(11), 0, 5, false);
                            menuBuffer.addItem(new InputState(GameCanvas.getText(253), -1, menuBuffer, -1));
                        }

                    }
                } else {
                    menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 5, true);
                    // Any activeMinigame outside 1 to 4 falls back to the default value.
                    int score = GameConfig.missCount;
                    if (activeMinigame == 1) {
                        score = GameConfig.hitScore;
                    } else if (activeMinigame == 2) {
                        score = GameConfig.rewardTotal;
                    } else if (activeMinigame == 3) {
                        score = GameConfig.finalScore;
                    } else if (activeMinigame == 4) {
                        score = GameConfig.currentScore;
                    }
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(87, new String[]{score + ""}), -1, menuBuffer, -1));
                }
                // These two frames are set on every branch of this screen.
                menuBuffer.setFrame(3, 32);
                menuBuffer.setFrame(4, 64);
                break;
            case 53:
                menuBuffer.setTitle("", -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 54, true);
                break;
            case 55:
                if (screenPhase == 4) {
                    if (menuBuffer.contentHeight() < GameCanvas.screenHeight * 6 / 10) {
                        menuBuffer.setFrame(3, 32);
                    } else {
                        menuBuffer.setFrame(12, GameCanvas.screenHeight * 60 / 100);
                    }
                    menuBuffer.setFrame(4, 64);
                }
                menuBuffer.setSoftKey(0, GameCanvas.getText(4), 0, -2, true);
                // Going back leads to 28 in phase 4 and to 15 in any other phase.
                menuBuffer.setSoftKey(1, GameCanvas.getText(7), 0, screenPhase == 4 ? 28 : 15, true);
                menuBuffer.setTitle(GameCanvas.getText(24), -1, 1);
                menuBuffer.addItem(new InputState(GameCanvas.getText(25), -1, menuBuffer, 56));
                menuBuffer.addItem(new InputState(GameCanvas.getText(26), -1, menuBuffer, 56));
                menuBuffer.addItem(new InputState(GameCanvas.getText(28), -1, menuBuffer, 56));
                // Resets helpTopic so screen 25 shows no text until a choice on this screen sets helpTopic
                // to 0, 1 or 2.
                helpTopic = -1;
                break;
            case 58: {
                menuBuffer.setFrame(13, 80);
                menuBuffer.setStyle(9, 79);
                String text = "";

                // On subState 7 the shown level is one less than level. For example, level 0 gives
                // -1, and that value falls into the label 82 branch below.
                byte shownLevel = level;
                if (subState == 7) {
                    --shownLevel;
                }

                String title = GameCanvas.getText(84);
                // Levels 0, 1 to 2, 3 to 4, 8 and 9 get labels 81, 82, 83, 85 and 86. Levels 5 to
                // 7 and anything above 9 keep label 84, and negative values fall into the label 82
                // branch.
                if (shownLevel == 0) {
                    title = GameCanvas.getText(81);
                } else if (shownLevel <= 2) {
                    title = GameCanvas.getText(82);
                } else if (shownLevel <= 4) {
                    title = GameCanvas.getText(83);
                } else if (shownLevel == 8) {
                    title = GameCanvas.getText(85);
                } else if (shownLevel == 9) {
                    title = GameCanvas.getText(86);
                }

                // Any subState other than 1, 2 or 7 leaves text empty, so the second item shows
                // nothing.
                switch (subState) {
                    case 1:
                    case 2:
                        // level must be 0 to 9 to index stageTitleIds.
                        text = GameCanvas.getText(stageTitleIds[level]);
                        break;
                    case 7:
                        text = GameCanvas.formatText(429, new String[]{title});
                        // title is first used inside text and then replaced, so the title shows
                        // label 430 instead.
                        title = GameCanvas.getText(430);
                        break;


                }

                // The title number is one-based. For example, shownLevel of 3 shows "4 - ".
                menuBuffer.setTitle(GameCanvas.formatText(80, new String[]{(shownLevel + 1) + " - " + title}), -1, 1);
                // subState 7 sends the key to 51, and every other subState sends it to 7.
                menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, subState != 7 ? 7 : 51, true);
                // Top and bottom padding are three quarters of the font 79 height. A 16 pixel font
                // gives 12.
                menuBuffer.setStyle(11, 3 * GameCanvas.getFontHeight(79) / 4);
                menuBuffer.setStyle(12, 3 * GameCanvas.getFontHeight(79) / 4);
                menuBuffer.addItem(new InputState("", 4, menuBuffer, -1));


                menuBuffer.addItem(new InputState(text, -1, menuBuffer, -1));


                break;
            }
            case 59: {

                menuBuffer.setTitle("", -1, 1);
                menuBuffer.setSoftKey(0, GameCanvas.getText(9), 0, 60, true);

                // The row for pageIndex holds the badgeIds index in column 2 and the kind
                // in column 1. Only kinds 0 and 1 get text and an image.
                byte type = pages[pageIndex][2];
                byte layout = pages[pageIndex][1];
                int messageId = -1;

                // innerWidth is screenWidth minus the widths of images 5 and 6. With 240, 20 and 20, frame
                // 11 is 200 - 20 = 180 and frame 9 is 20 + 10 = 30.
                int innerWidth = GameCanvas.screenWidth - (GameCanvas.getSpriteSize(5, 0) + GameCanvas.getSpriteSize(6, 0));
                int leftWidth = GameCanvas.getSpriteSize(5, 0);


                menuBuffer.setFrame(11, innerWidth - leftWidth);
                menuBuffer.setFrame(9, leftWidth + (leftWidth >> 1));


                int iconWidth = 0;
                badgeId = -1;
                // When badgeIds is null, badgeId stays -1 and style 13 gets width 0. Any layout
                // other than 0 or 1 adds no item and leaves badgeId at -1.
                if (layout == 1 || layout == 0) {
                    if (badgeIds != null) {
                        badgeId = badgeIds[type];
                        iconWidth = GameCanvas.getSpriteSize(badgeId, 0);
                    }
                    menuBuffer.setStyle(13, iconWidth);
                }

                // Layout 1 uses equal padding of 6 and message 495, while layout 0 uses top
                // padding 13 and message 494.
                if (layout == 1) {
                    menuBuffer.setStyle(11, 6);
                    menuBuffer.setStyle(12, 6);
                    messageId = 495;
                } else if (layout == 0) {
                    menuBuffer.setStyle(11, 13);
                    menuBuffer.setStyle(12, 6);
                    messageId = 494;
                }


                if (layout == 1 || layout == 0) {


                    menuBuffer.setStyle(1, 0);
                    menuBuffer.setStyle(9, 79);

                    // The label row for pageIndex supplies the format arguments, so labels must
                    // have a row for every page.
                    menuBuffer.addItem(new InputState(GameCanvas.formatText(messageId, labels[pageIndex]), -1, menuBuffer, -1));
                }


                // Packed offset table 790 gives a start and an end. height is the space between them,
                // truncated to short.
                int top = (short) GameCanvas.getPackedOffset(790, 0);
                int height = (short) GameCanvas.getPackedOffset(790, 1) - top;
                // Taller content is moved down by the height of image 524 and shortened by the
                // heights of images 524 and 525.
                if (menuBuffer.contentHeight() > height) {
                    top += GameCanvas.getSpriteSize(524, 1);
                    height -= GameCanvas.getSpriteSize(524, 1) + GameCanvas.getSpriteSize(525, 1);
                }
                // Subtraction binds before the shift. With screenHeight 320 this adds (320 - 117)
                // >> 1 = 101.
                top += (GameCanvas.screenHeight - 117 >> 1);

                menuBuffer.setFrame(10, top);
                menuBuffer.setFrame(12, height);

                break;
            }
        }

        if (screenId == 34 || screenId == 35 || screenId == 36) {
            // Only screens 34 and 35 get this item padding. Screen 36 already set its own padding
            // inside its case.
            if (screenId != 36) {
                for (int i = 0; i < menuBuffer.itemCount(); ++i) {
                    if (menuBuffer.getItem(i).isSelectable()) {
                        // Subtraction binds before the shift, so with an 11 pixel font each side
                        // gets (15 - 11) >> 1 = 2.
                        menuBuffer.getItem(i).setStyle(11, 15 - GameCanvas.getFontHeight(GameCanvas.currentFont()) >> 1);
                        menuBuffer.getItem(i).setStyle(12, 15 - GameCanvas.getFontHeight(GameCanvas.currentFont()) >> 1);
                    }
                }
            }

            // center short content vertically
            if (menuBuffer.contentHeight() < menuBuffer.viewHeight()) {
                // Half the spare height goes above the content. A view of 200 and content of 150
                // give a top frame of 25.
                menuBuffer.setFrame(17, menuBuffer.viewHeight() - menuBuffer.contentHeight() >> 1);
            }
        }
        activeMenu = menuBuffer;

        // Layout runs only after every frame, style and item is in place, and before the canvas
        // switches screens and redraws.
        activeMenu.layout();
        GameCanvas.setScreen(2);
        GameCanvas.refresh();
    }

    /**
     * Only its length is read here. On screen 35 a length above 1 adds the item for label 127.
     */
    private static short[][] headSprites;
    private static final short[] pageDotIds = {320, 321, 322, 323};
    /**
     * Read on screen 39 together with chosenMinigame to pick the soft key labels.
     */
    private static boolean optionsOpen;
    /**
     * Row index into pages and labels on screen 59. It must be in range for both.
     */
    private static byte pageIndex;
    /**
     * On screen 59 column 1 holds the layout kind and column 2 the badgeIds index.
     */
    private static byte[][] pages;
    /**
     * Each row is the argument array for message 494 or 495 on screen 59.
     */
    private static String[][] labels;
    /**
     * Copied from messageData[0][0] and then kept between builds when lastMenuId equals 39.
     */
    private static int messageTextId;
    /**
     * -1 means no image is shown. Any other value is an image id passed to GameCanvas.getSpriteSize.
     */
    private static int badgeId = -1;

    /**
     * This field belongs to each instance, unlike most of the state here. Screen 36 reads it to
     * pick its return key target.
     */
    private boolean suspended;
    /**
     * Values 1 to 4 pick which GameConfig score screen 48 shows. Any other value shows missCount.
     */
    public static byte activeMinigame;
    private static boolean characterScreenOpen;


    /**
     * Only row 0 is read here, with column 0 as the text id, column 1 as the image id and column 2
     * as the menu kind.
     */
    private static int[][] messageData = new int[5][3];
    public static byte[] flags;


    private static String[] textLines;

    /**
     * Indexed by adIndex and then by adLanguageIndex. A null entry leaves out the picture's frame
     * height.
     */
    private static Image[][] adImages;
    /**
     * When true, screen 48 adds the item for label 550 under the stat label.
     */
    private static boolean extraPointWon;


    /**
     * A value of 1 shows the win screen with the score. Any other value shows the two-key prompt.
     */
    private static byte passed;
    /**
     * -1 selects labels 13 and 14 on screen 39 and, together with level 1 and subState 8, hides
     * the second key.
     */
    private static byte chosenMinigame;
    /**
     * Only row 0 is copied into messageArgs, and only when the screen id differs from lastMenuId.
     */
    private static String[][] messageTexts = new String[5][5];
    private static String[] messageArgs;
    private static byte specialUnlock;


    /**
     * False until set elsewhere, so screen 15 leaves out the item for label 104 until then.
     */
    private static boolean adsLoaded = false;
    /**
     * Element 0 is the score shown on the screen 48 win screen.
     */
    private static int[] barHeights;

    /**
     * Element 0 picks a label from statTextIds on screen 48.
     */
    private static byte[] statReward;
    private static byte traitIndex;

    private static byte adIndex = 0;


    /**
     * Reset to -1 on screen 55 and read on screen 25, where only 0, 1 and 2 show text.
     */
    private static byte helpTopic;
    /**
     * Starts at 1. Screens 25, 27 and 55 check it for 3 or 4.
     */
    private int screenPhase = 1;
    /**
     * Shown on screen 36 only when level is negative.
     */
    private static byte freePoints;
    private static String[][] adDescriptions;
    private static String[][] adLinks;
    /**
     * Set true on screen 15 and false on screen 16 when level is 0 or more, and not read in this
     * class.
     */
    private static boolean startAfterWipe;


    /**
     * Indexed by pages[pageIndex][2] on screen 59. May be null, in which case no image is used.
     */
    private static short[] badgeIds;
    private static int adLanguageIndex;
    private static byte lastSelection;
    private static int lastScreenId;

    private static int savedValue;
    private static boolean optionFlag;
    /**
     * Compared with 39 before loading fresh message data. When they match, the previous kind, text
     * id, image and arguments are reused.
     */
    private static int lastMenuId;
    /**
     * When 9, the screen 48 win screen shows label 428 and its key targets 5 instead of 57.
     */
    private static byte previousLevel;
    private static boolean awaitingAnswer;

}
