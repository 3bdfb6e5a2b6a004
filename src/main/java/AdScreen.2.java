/*
 * Builds the contents of one shared Menu panel for many numbered screens and makes it the active
 * menu. buildScreen clears the panel and applies default style and layout values. A switch on the
 * screen id then sets the title, the soft commands and the items, and each item or command carries
 * the id of the screen it leads to. Static fields hold the state the screens read: units,
 * level, round phase, the popup queue in messageQueue and messageArgs, the ad arrays and the match
 * results. At the end, screens 34 to 36 are centred vertically, and the panel is opened and a
 * redraw requested.
 */
import javax.microedition.lcdui.Image;

public final class AdScreen {

    /**
     * Active menu; null until the first buildScreen call, which always points it at panel.
     */
    private Menu menu = null;
    /**
     * The only Menu instance shown here; every screen reuses it after reset instead of allocating
     * a new one.
     */
    private final Menu panel = new Menu();
    /**
     * Makes the hints on screens 34, 35 and 36 appear once each, in that order: each screen
     * enqueues its hint only when hintCounter is 0, 1 or 2 respectively, then increments it.
     */
    private static byte hintCounter;
    /**
     * Holds the id of the last board screen (34, 35 or 36) that was built.
     */
    private static int lastScreenId;
    private static boolean paused;
    private static boolean startAfterWipe;
    /**
     * Compared with 3 on screen 27 and with 4 on screens 25 and 55, where 4 selects the overlay
     * layout and a different back target.
     */
    private int mode = 1;
    /**
     * Picks the text on screen 25: 0, 1 and 2 each add one item, and any other value (screen 55
     * sets -1) adds none.
     */
    private static byte helpTopic;
    /**
     * Row index into adImages, adUrls and adDescriptions for screen 17; adColumn is the column.
     */
    private static byte adRow = 0;
    /**
     * Indexed by units[0][0], which must therefore be 0 or 1.
     */
    private static final int[] sideNameIds = new int[]{123, 122};
    /**
     * Row chosen by units[0][0] (0 or 1), column by units[0][6] (0 to 5).
     */
    private static final int[][] playerNameIds = new int[][]{
        {40, 41, 42, 43, 44, 45},
        {34, 35, 36, 37, 38, 39}
    };
    /**
     * Indexed by talent on screen 34, so talent must stay within 0 to 4.
     */
    private static final int[] talentNameIds = new int[]{
        118, 116, 117, 119, 120
    };
    /**
     * Indexed by statGain[0] on screen 48, which must be 0 to 4.
     */
    private static final int[] statNameIds = new int[]{
        68, 66, 67, 65, 69
    };
    /**
     * Indexed by level on screen 58 for round phases 1 and 2, so level must be 0 to 9 there.
     */
    private static final int[] levelTextIds = new int[]{
        156, 157, 158, 160, 161, 162, 163, 164, 165, 166
    };
    private static final int[][] eventChoiceIds = new int[][]{
        {196, 197},
        {199, 200},
        {202, 203},
        {205, 206},
        {208, 209},
        {211, 212},
        {214, 215},
        {217, 218},
        {220, 221},
        {223, 224},
        {226, 227},
        {229, 230},
        {232, 233},
        {235, 236}
    };
    private static final int[][] specialEventChoiceIds = new int[][]{
        {250, 251},
        {238, 239},
        {241, 242},
        {247, 248},
        {244, 245}
    };
    private static int portraitIndex;
    private static int gaugeTimer;
    private static boolean blinkRising;
    /**
     * Screen 39 compares this with its own id, so popup data is reloaded only when entering from a
     * different screen.
     */
    private static int savedScreenId;
    private static final short[] emptyIds = null;
    private boolean pauseRequested;
    /**
     * Selects the commands, padding and sizing of popup screen 39; the values shown are 0 to 5 and
     * 7.
     */
    private static byte popupType;
    private static int popupMessageId;
    /**
     * Image id drawn beside popup or record text; -1 means no image, which switches screen 39 to
     * plain side margins.
     */
    private static int popupImageId = -1;
    /**
     * Popup queue rows; screen 39 reads row 0 as message id at [0], image id at [1] and popup type
     * at [2].
     */
    private static int[][] messageQueue = new int[5][3];
    /**
     * Format arguments for queued popups; screen 39 copies row 0 into popupArgs.
     */
    private static String[][] messageArgs = new String[5][5];
    private static String[] popupArgs;
    public static byte gameMode;
    /**
     * Negative values show the extra board options and freePoints on screens 35 and 36 and drop
     * the saved-game items on screens 15 and 16.
     */
    public static byte level;
    private static byte roundLevel;
    public static byte roundPhase;
    private static String[] detailLines;
    private static byte recordIndex;
    private static String[][] recordArgs;
    private static byte talent;
    private static byte freePoints;
    public static byte[][] units;
    private static int adColumn;
    private static Image[][] adImages;
    private static String[][] adDescriptions;
    private static String[][] adUrls;
    /**
     * When true, the main menu on screen 15 gains an item leading to screen 0x14.
     */
    private static boolean adsLoaded = false;
    private static byte[] slotStates = new byte[4];
    /**
     * Screen 35 adds the text 127 option only when this has more than one entry.
     */
    private static final short[][] bodyFrames;
    private static final short[][] altBodyFrames;
    private static byte matchResult;
    private static int[] scores;
    private static byte bonusGiven;
    private static boolean editing;
    /**
     * Maps a record's image index to an image id; screen 59 checks for null before use.
     */
    private static final short[] recordImageIds;
    private static boolean confirmMode;
    /**
     * Each row describes one record: [1] is its type (0 and 1 are shown) and [2] its index into
     * recordImageIds.
     */
    private static byte[][] extraRecords;
    /**
     * On popup type 1, -1 (with editing false) picks command labels 13 and 14 instead of 10 and
     * 11.
     */
    private static byte chosenMinigame;
    public static byte minigame;
    private static boolean rolled;
    private static byte[] statGain;

    // Rebuilds the shared panel for the given screen id and makes it the active menu.
    private void buildScreen(int screenId) {
        // Both commands and the header are removed explicitly so nothing from the previous screen
        // remains when a case sets only one command or no title.
        panel.reset();
        panel.removeCommand(0);
        panel.removeCommand(1);
        panel.headerText = null;
        panel.headerImage = null;
        // Each case below adds items after this, so the id is already set while the screen is
        // being filled.
        panel.screenId = screenId;
        // Minimum bottom for popup text on screen 39; stays 0 unless the popup has an image.
        int minHeight = 0;
        // Defaults for every screen; several cases set style 9 and layout 13 again with their own
        // values.
        panel.setStyle(9, 78);
        panel.setLayout(13, 78);
        if (screenId != 21 && screenId != 17 && screenId != 48) {
            panel.setLayout(2, 0);
        }
        if (screenId == 13 || screenId == 22 || screenId == 15 || screenId == 28 || screenId == 16 || screenId == 55 || screenId == 12) {
            panel.setLayout(5, 128);
        }
        panel.setStyle(5, 0x100);
        // Board screens share a two-column style: labels on the left and values from half the
        // width on.
        if (screenId == 34 || screenId == 35 || screenId == 36) {
            byte padding = (byte) panel.getLayout(16);
            lastScreenId = screenId;
            // Layout 15 is the larger of padding + 42 and half the width minus padding; e.g. width 176
            // and padding 10 give max(52, 78) = 78.
            panel.setLayout(15, padding + 42 >= (canvas.width >> 1) - padding ? padding + 42 : (canvas.width >> 1) - padding);
            panel.setStyle(9, 77);
            panel.setStyle(5, 0);
            if (screenId == 34 || screenId == 35) {
                panel.setStyle(13, 9);
                panel.setStyle(14, 9);
                // When font 77 is shorter than 9 pixels, half the gap plus one is padded above and
                // below; e.g. height 7 gives 1 + (2 >> 1) = 2.
                if (canvas.getFontHeight(77) < 9) {
                    panel.setStyle(11, 1 + ((9 - canvas.getFontHeight(77)) >> 1));
                    panel.setStyle(12, 1 + ((9 - canvas.getFontHeight(77)) >> 1));
                }
            } else {
                panel.setStyle(13, 1);
                panel.setStyle(14, 1);
            }
            panel.setStyle(8, 0);
            // Style 10 uses the same half-width minus padding value as the second option on layout
            // 15.
            panel.setStyle(10, (canvas.width >> 1) - padding);
        }
        switch (screenId) {
            // Yes/no confirmation whose commands lead to screens 3 and 4.
            case 14:
                panel.setTitle(canvas.getText(16), -1, 1);
                panel.setCommand(0, canvas.getText(10), 0, 3, false);
                panel.setCommand(1, canvas.getText(11), 0, 4, false);
                panel.addItem(new MenuItem(canvas.getText(105), -1, panel, -1));
                break;
            case 15:
                panel.setStyle(9, 78);
                panel.setLayout(13, 78);
                panel.setTitle(null, 4, 1);
                panel.setCommand(0, canvas.getText(4), 0, -2, true);
                panel.setCommand(1, canvas.getText(5), 0, 27, false);
                // With a level available, text 107 takes the 0x25 target and text 106 moves to
                // screen 23; otherwise text 106 itself leads to 0x25. startAfterWipe records which
                // layout was built.
                if (level > -1) {
                    panel.addItem(new MenuItem(canvas.getText(107), -1, panel, 0x25));
                    panel.addItem(new MenuItem(canvas.getText(106), -1, panel, 23));
                    startAfterWipe = true;
                } else {
                    panel.addItem(new MenuItem(canvas.getText(106), -1, panel, 0x25));
                }
                panel.addItem(new MenuItem(canvas.getText(0x5f), -1, panel, 0x16));
                panel.addItem(new MenuItem(canvas.getText(109), -1, panel, 0x10));
                panel.addItem(new MenuItem(canvas.getText(0x18), -1, panel, 0x37));
                panel.addItem(new MenuItem(canvas.getText(110), -1, panel, 0x18));
                // This entry exists only while adsLoaded is set, so item positions below it shift
                // with that flag.
                if (adsLoaded) {
                    panel.addItem(new MenuItem(canvas.getText(104), -1, panel, 0x14));
                }
                panel.addItem(new MenuItem(canvas.getText(0x5), -1, panel, 0x1b));
                break;
            case 16:
                panel.setTitle(canvas.getText(109), -1, 1);
                panel.setCommand(0, canvas.getText(4), 0, -2, true);
                panel.setCommand(1, canvas.getText(7), 0, 15, true);
                // The screen 23 item appears only when a level exists, and startAfterWipe is cleared in
                // that case.
                if (level > -1) {
                    panel.addItem(new MenuItem(canvas.getText(112), -1, panel, 23));
                    startAfterWipe = false;
                }
                // The label shows 0x15 while sound is off and 0x14 while it is on; either way the
                // item leads to screen 10.
                panel.addItem(new MenuItem(canvas.getText(!canvas.isSoundEnabled() ? 0x15 : 0x14), -1, panel, 10));
                break;
            case 17:
                panel.setStyle(9, 75);
                panel.setLayout(13, 78);
                panel.setTitle(null, -1, 1);
                panel.setLayout(6, canvas.getFontHeight(canvas.getDefaultFontId()));
                // Layout 7 reserves the ad image height plus one text line, and only when an image
                // is loaded for this row and column.
                if (adImages[adRow][adColumn] != null) {
                    panel.setLayout(7, adImages[adRow][adColumn].getHeight() + canvas.getFontHeight(canvas.getDefaultFontId()));
                }
                panel.setCommand(0, canvas.getText(7), 2, 19, false);
                // The second command (to screen 21) exists only when the ad has a link; otherwise
                // only the back command to 19 is offered.
                if (adUrls[adRow][adColumn] != null) {
                    panel.setCommand(1, canvas.getText(10), 2, 21, true);
                }
                // A missing description leaves the screen with no items, showing only the image
                // space and commands.
                if (adDescriptions[adRow][adColumn] != null) {
                    panel.addItem(new MenuItem(adDescriptions[adRow][adColumn], -1, panel, -1));
                }
                break;
            case 21:
                panel.setStyle(9, 75);
                panel.setLayout(13, 78);
                panel.setTitle("", -1, 1);
                panel.setLayout(6, canvas.getFontHeight(canvas.getDefaultFontId()));
                // Confirmation with commands leading to screens 18 and 17.
                panel.setCommand(0, canvas.getText(10), 0, 18, true);
                panel.setCommand(1, canvas.getText(11), 0, 17, false);
                panel.addItem(new MenuItem(canvas.getText(111), -1, panel, -1));
                break;
            case 22:
                panel.setTitle(canvas.getText(93), -1, 1);
                panel.setCommand(0, canvas.getText(4), 0, -2, true);
                panel.setCommand(1, canvas.getText(7), 0, 15, true);
                // All five entries share target 0x21, so the receiving screen must tell them apart
                // by their position.
                panel.addItem(new MenuItem(canvas.getText(102), -1, panel, 0x21));
                panel.addItem(new MenuItem(canvas.getText(100), -1, panel, 0x21));
                panel.addItem(new MenuItem(canvas.getText(101), -1, panel, 0x21));
                panel.addItem(new MenuItem(canvas.getText(103), -1, panel, 0x21));
                panel.addItem(new MenuItem(canvas.getText(99), -1, panel, 0x21));
                break;
            case 23:
                panel.setTitle(canvas.getText(112), -1, 1);
                // Confirmation whose commands lead to screen 9 and back to screen 15.
                panel.setCommand(0, canvas.getText(10), 0, 9, false);
                panel.setCommand(1, canvas.getText(11), 0, 15, true);
                panel.addItem(new MenuItem(canvas.getText(0x21), -1, panel, -1));
                break;
            case 24:
                panel.setStyle(9, 77);
                panel.setLayout(13, 78);
                panel.setTitle(canvas.getText(110), -1, 1);
                panel.setCommand(1, canvas.getText(7), 0, 15, true);
                // Joins text 16 and the MIDlet-Version application property with a newline and
                // passes them as the only argument to format 113.
                panel.addItem(new MenuItem(canvas.formatText(113, new String[]{new StringBuffer().append(canvas.getText(16)).append("\n").append(canvas.midlet.getAppProperty("MIDlet-Version")).toString()}), -1, panel, -1));
                panel.addItem(new MenuItem(canvas.getText(114), -1, panel, -1));
                break;
            case 25:
                panel.setStyle(9, 77);
                panel.setLayout(13, 78);
                // For mode 4, content shorter than 60% of the height gets layout 3 = 32;
                // otherwise the height is capped at 60%, e.g. 124 for a 208-pixel screen. Layout 4
                // = 64 applies in both cases.
                if (mode == 4) {
                    if (panel.getContentHeight() < (canvas.height * 6) / 10) {
                        panel.setLayout(3, 32);
                    } else {
                        panel.setLayout(12, (canvas.height * 60) / 100);
                    }
                    panel.setLayout(4, 64);
                }
                panel.setCommand(1, canvas.getText(7), 0, 0x37, true);
                panel.setTitle(canvas.getText(0x18), -1, 1);
                switch (helpTopic) {
                    case 0: {
                        panel.addItem(new MenuItem(canvas.getText(29), -1, panel, -1));
                        break;
                    }
                    case 1: {
                        panel.addItem(new MenuItem(canvas.getText(30), -1, panel, -1));
                        break;
                    }
                    case 2: {
                        panel.addItem(new MenuItem(canvas.getText(31), -1, panel, -1));
                        break;
                    }
                }
                break;
            case 27:
                // With mode 3, the commands lead to 8 and 15 under title 5; otherwise they
                // lead to 5 and 0x1c under title 32, with the same overlay layout values as screen
                // 28.
                if (mode == 3) {
                    panel.setTitle(canvas.getText(5), -1, 1);
                    panel.setCommand(0, canvas.getText(10), 0, 8, false);
                    panel.setCommand(1, canvas.getText(11), 0, 15, true);
                } else {
                    panel.setLayout(4, 64);
                    panel.setLayout(3, 32);
                    panel.setTitle(canvas.getText(32), -1, 1);
                    panel.setCommand(0, canvas.getText(10), 0, 5, false);
                    panel.setCommand(1, canvas.getText(11), 0, 0x1c, true);
                }
                panel.addItem(new MenuItem(canvas.getText(0x21), -1, panel, -1));
                break;
            case 28:
                panel.setLayout(4, 64);
                panel.setLayout(3, 32);
                panel.setTitle(canvas.getText(16), -1, 1);
                panel.setCommand(0, canvas.getText(4), 0, -2, true);
                panel.setCommand(1, canvas.getText(7), 0, 7, true);
                panel.addItem(new MenuItem(canvas.getText(18), -1, panel, 7));
                // Text 19 leading to 0x2c is offered only in game mode 0.
                if (gameMode == 0) {
                    panel.addItem(new MenuItem(canvas.getText(19), -1, panel, 0x2c));
                }
                panel.addItem(new MenuItem(canvas.getText(!canvas.isSoundEnabled() ? 0x15 : 0x14), -1, panel, 10));
                panel.addItem(new MenuItem(canvas.getText(0x18), -1, panel, 0x37));
                panel.addItem(new MenuItem(canvas.getText(0x20), -1, panel, 0x1b));
                break;
            case 31:
                panel.setTitle(canvas.getText(18), -1, 1);
                panel.setCommand(0, canvas.getText(9), 0, 7, false);
                break;
            case 34:
                panel.setTitle("", -1, 1);
                panel.setCommand(0, canvas.getText(8), 0, 38, false);
                panel.setCommand(1, canvas.getText(7), 0, 5, false);
                panel.setStyle(9, 77);
                panel.addItem(new MenuItem(canvas.getText(121), -1, panel, -1));
                // Items alternate label and value: even positions are plain labels and odd ones
                // are selectable values leading to screen 29.
                panel.addItem(new MenuItem(canvas.getText(sideNameIds[units[0][0]]), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(124), -1, panel, -1));
                panel.addItem(new MenuItem(canvas.getText(playerNameIds[units[0][0]][units[0][6]]), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(0x73), -1, panel, -1));
                panel.addItem(new MenuItem(canvas.getText(talentNameIds[talent]), -1, panel, 29));
                // Styles the labels at positions 0, 2 and 4 with 1-pixel padding and style key -1;
                // the bound getItemCount() - 1 keeps i + 1 inside the list.
                for (byte i = 0; i < panel.getItemCount() - 1; i += 2) {
                    panel.getItem(i).setStyle(13, 1);
                    panel.getItem(i).setStyle(14, 1);
                    panel.getItem(i).setStyle(panel.getItem(i).getStyleKey(), -1);
                }
                // The hint for this screen is queued only on the first visit.
                if (hintCounter == 0) {
                    enqueueEntry(133, -1, 5);
                    ++hintCounter;
                }
                break;
            case 35:
                panel.setTitle("", -1, 1);
                // With no level, the left command leads to 38 and back returns to 34; with a
                // level, only a back command to 47 is offered.
                if (level < 0) {
                    panel.setCommand(0, canvas.getText(8), 0, 38, false);
                    panel.setCommand(1, canvas.getText(7), 0, 34, false);
                } else {
                    panel.setCommand(1, canvas.getText(7), 0, 47, false);
                }
                panel.addItem(new MenuItem(canvas.getText(playerNameIds[units[0][0]][units[0][6]]), -1, panel, -1));
                if (level < 0) {
                    panel.addItem(new MenuItem(canvas.getText(125), -1, panel, 29));
                    if (bodyFrames.length > 1) {
                        panel.addItem(new MenuItem(canvas.getText(127), -1, panel, 29));
                    }
                    panel.addItem(new MenuItem(canvas.getText(126), -1, panel, 29));
                }
                panel.addItem(new MenuItem(canvas.getText(128), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(129), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(130), -1, panel, 29));
                // Item 0 repeats the board value as a header and gets the same label styling as on
                // screen 34.
                panel.getItem(0).setStyle(13, 1);
                panel.getItem(0).setStyle(14, 1);
                panel.getItem(0).setStyle(panel.getItem(0).getStyleKey(), -1);
                if (hintCounter == 1) {
                    enqueueEntry(134, -1, 5);
                    ++hintCounter;
                }
                break;
            case 36:
                panel.setTitle("", -1, 1);
                if (level < 0) {
                    panel.setCommand(0, canvas.getText(9), 0, 38, false);
                    panel.setCommand(1, canvas.getText(7), 0, 35, false);
                } else {
                    // With a level, back leads to 45 once pauseRequested is set and to 47 otherwise.
                    panel.setCommand(1, canvas.getText(7), 0, pauseRequested ? 45 : 47, false);
                }
                panel.addItem(new MenuItem(canvas.getText(playerNameIds[units[0][0]][units[0][6]]), -1, panel, -1));
                panel.addItem(new MenuItem(canvas.getText(68), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(66), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(67), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(65), -1, panel, 29));
                panel.addItem(new MenuItem(canvas.getText(69), -1, panel, 29));
                if (level < 0) {
                    panel.addItem(new MenuItem(new StringBuffer().append(canvas.getText(132)).append(" ").append(freePoints).toString(), -1, panel, -1));
                }
                // Each selectable option gets style 12 equal to the panel's style 12 plus 10.
                for (int i = 0; i < panel.getItemCount(); ++i) {
                    if (panel.getItem(i).isSelectable()) {
                        panel.getItem(i).setStyle(12, panel.getStyle(12) + 10);
                    }
                }
                if (hintCounter == 2) {
                    enqueueEntry(135, -1, 5);
                    ++hintCounter;
                }
                break;
            case 39:
                panel.setTitle(null, -1, 1);
                panel.setStyle(9, 77);
                // On first entry, row 0 of the popup queue is loaded; rebuilding screen 39 while
                // already on it keeps the current popup. The arguments are copied into a new
                // array, so later writes to messageArgs[0] do not change the shown text.
                if (savedScreenId != screenId) {
                    popupType = (byte) messageQueue[0][2];
                    popupMessageId = messageQueue[0][0];
                    popupImageId = messageQueue[0][1];
                    popupArgs = new String[messageArgs[0].length];
                    for (byte i = 0; i < popupArgs.length; ++i) {
                        popupArgs[i] = messageArgs[0][i];
                    }
                }
                // Top and bottom padding: type 4 uses 3 and 6, type 3 uses 13 and 5, and all
                // others use 3 and 3.
                if (popupType == 3 || popupType == 4) {
                    panel.setLayout(17, popupType == 4 ? 3 : 13);
                    panel.setLayout(18, popupType == 4 ? 6 : 5);
                } else {
                    panel.setLayout(17, 3);
                    panel.setLayout(18, 3);
                }
                // With an image, minHeight becomes both paddings plus the image height so the text area
                // is at least image-tall, and the text is indented by the image width plus
                // width/32; e.g. width 176 and a 40-pixel image give 45.
                if (popupImageId > -1) {
                    minHeight = panel.getLayout(17) + panel.getLayout(18) + canvas.getImageSize(popupImageId, 1);
                    panel.setStyle(13, (canvas.width >> 5) + canvas.getImageSize(popupImageId, 0));
                } else {
                    // Without an image, the side margin is width/16 and the text width is width
                    // minus width/8; e.g. 176 gives 11 and 154.
                    panel.setLayout(9, canvas.width >> 4);
                    panel.setLayout(11, canvas.width - (canvas.width >> 3));
                }
                // Types 0 and 5 have one command leading to 40 and type 2 one leading to 43; each
                // shows the formatted message only.
                if (popupType == 0) {
                    panel.setCommand(0, canvas.getText(9), 0, 40, true);
                    panel.addItem(new MenuItem(canvas.formatText(popupMessageId, popupArgs), -1, panel, -1));
                }
                if (popupType == 5) {
                    panel.setCommand(0, canvas.getText(9), 0, 40, true);
                    panel.addItem(new MenuItem(canvas.formatText(popupMessageId, popupArgs), -1, panel, -1));
                }
                if (popupType == 2) {
                    panel.setCommand(0, canvas.getText(9), 0, 43, true);
                    panel.addItem(new MenuItem(canvas.formatText(popupMessageId, popupArgs), -1, panel, -1));
                }
                // Type 1 is a two-choice popup leading to 41 or 42. The second command is omitted
                // only when level is 1, roundPhase is 8 and no action is pending.
                if (popupType == 1) {
                    panel.setCommand(0, canvas.getText(chosenMinigame == -1 && !editing ? 13 : 10), 0, 41, false);
                    if (level != 1 || roundPhase != 8 || chosenMinigame != -1) {
                        panel.setCommand(1, canvas.getText(chosenMinigame == -1 && !editing ? 14 : 11), 0, 42, false);
                    }
                    panel.addItem(new MenuItem(canvas.formatText(popupMessageId, popupArgs), -1, panel, -1));
                }
                // Types 3 and 4 have a single command leading to 40, or a 41/42 pair while
                // confirmMode is set.
                if (popupType == 3 || popupType == 4) {
                    panel.setStyle(1, 0);
                    if (!confirmMode) {
                        panel.setCommand(0, canvas.getText(9), 0, 40, true);
                    } else {
                        panel.setCommand(0, canvas.getText(10), 0, 41, false);
                        panel.setCommand(1, canvas.getText(11), 0, 42, false);
                    }
                    panel.addItem(new MenuItem(canvas.formatText(popupMessageId, popupArgs), -1, panel, -1));
                }
                // Type 7 is a small list: text 447 always leads to 61, and text 448 does so only
                // while bonusGiven is 0.
                if (popupType == 7) {
                    panel.setCommand(0, canvas.getText(4), 0, -2, true);
                    panel.addItem(new MenuItem(canvas.getText(446), -1, panel, -1));
                    panel.addItem(new MenuItem(canvas.getText(447), -1, panel, 61));
                    if (bonusGiven == 0) {
                        panel.addItem(new MenuItem(canvas.getText(448), -1, panel, 61));
                    }
                }
                // Sizing uses content plus padding plus one line of font 77 (contentHeight + font). If that
                // is under 60% of the height and at least minHeight, layout 3 = 32. If it is below
                // minHeight, the height is set to minHeight. Otherwise the height is capped at 60%. E.g.
                // height 208 (cap 124), font 12, minHeight 50: contentHeight 60 gives 72, contentHeight 30 gives 50, contentHeight
                // 130 gives 124.
                int contentHeight = panel.getContentHeight() + panel.getLayout(17) + panel.getLayout(18);
                if (contentHeight + canvas.getFontHeight(77) < (canvas.height * 60) / 100 && contentHeight + canvas.getFontHeight(77) >= minHeight) {
                    panel.setLayout(3, 32);

                } else if (contentHeight + canvas.getFontHeight(77) < minHeight) {
                    panel.setLayout(12, minHeight);
                } else {
                    panel.setLayout(12, (canvas.height * 60) / 100);
                }
                // These types are positioned from layout 10: the height minus the second command's
                // height and two margins. The other types get layout 4 = 64.
                if (popupType == 0 || popupType == 2 || popupType == 1 || popupType == 7) {
                    panel.setLayout(10, canvas.height - (panel.getCommandHeight(1) + (canvas.getMargin() << 1)));
                } else {
                    panel.setLayout(4, 64);
                }
                break;
            case 48:
                // Entering the result screen restarts gaugeTimer from zero.
                gaugeTimer = 0;
                panel.setStyle(5, 0);
                panel.setTitle("", -1, 1);
                panel.setStyle(9, 77);
                if (gameMode == 0) {
                    // In round phase 8 the result text comes from statGain[0], followed by text
                    // 550 only when rolled is set.
                    if (roundPhase == 8) {
                        panel.setCommand(0, canvas.getText(9), 0, 0x33, true);
                        panel.addItem(new MenuItem(canvas.getText(statNameIds[statGain[0]]), -1, panel, -1));
                        if (rolled) {
                            panel.addItem(new MenuItem(canvas.getText(550), -1, panel, -1));
                        }
                        panel.getItem(0).setStyle(12, 10);
                    } else if (roundPhase == 6) {
                        // A matchResult of 1 shows a reward screen, and roundLevel 9 changes both
                        // its message and its exit target. Any other result offers a 0x39/5 choice
                        // with text 253. Other round phases in game mode 0 get no items or
                        // commands.
                        if (matchResult == 1) {
                            panel.setCommand(0, canvas.getText(9), 0, roundLevel == 9 ? 5 : 0x39, true);
                            int rewardTextId = 252;
                            if (roundLevel == 9) {
                                rewardTextId = 428;
                            }
                            panel.addItem(new MenuItem(canvas.getText(rewardTextId), -1, panel, -1));
                            // The shown amount is scores[0], divided by 4 with integer division
                            // when level is 0 or above 4; e.g. 1000 or 1003 both show 250.
                            int money = scores[0];
                            if (level == 0 || level > 4) {
                                money = money / 4;
                            }
                            panel.addItem(new MenuItem(canvas.formatText(87, new String[]{new StringBuffer().append(money).append("").toString()}), -1, panel, -1));
                            panel.addItem(new MenuItem(canvas.getText(statNameIds[statGain[0]]), -1, panel, -1));
                            panel.getItem(2).setStyle(12, 10);
                        } else {
                            panel.setCommand(0, canvas.getText(10), 0, 0x39, false);
                            panel.setCommand(1, canvas.getText(11), 0, 5, false);
                            panel.addItem(new MenuItem(canvas.getText(253), -1, panel, -1));
                        }
                    }
                } else {
                    // Outside game mode 0, the reward comes from Constants by minigame 1 to 4,
                    // with the base amount for any other value.
                    panel.setCommand(0, canvas.getText(9), 0, 5, true);
                    int reward = Constants.baseReward;
                    if (minigame == 1) {
                        reward = Constants.tier1Reward;
                    } else if (minigame == 2) {
                        reward = Constants.tier2Reward;
                    } else if (minigame == 3) {
                        reward = Constants.tier3Reward;
                    } else if (minigame == 4) {
                        reward = Constants.tier4Reward;
                    }
                    panel.addItem(new MenuItem(canvas.formatText(87, new String[]{new StringBuffer().append(reward).append("").toString()}), -1, panel, -1));
                }
                panel.setLayout(3, 32);
                panel.setLayout(4, 64);
                break;
            case 53:
                panel.setTitle("", -1, 1);
                panel.setCommand(0, canvas.getText(9), 0, 0x36, true);
                break;
            case 55:
                if (mode == 4) {
                    if (panel.getContentHeight() < (canvas.height * 6) / 10) {
                        panel.setLayout(3, 32);
                    } else {
                        panel.setLayout(12, (canvas.height * 60) / 100);
                    }
                    panel.setLayout(4, 64);
                }
                panel.setCommand(0, canvas.getText(4), 0, -2, true);
                panel.setCommand(1, canvas.getText(7), 0, mode == 4 ? 0x1c : 15, true);
                panel.setTitle(canvas.getText(0x18), -1, 1);
                panel.addItem(new MenuItem(canvas.getText(0x19), -1, panel, 0x38));
                panel.addItem(new MenuItem(canvas.getText(0x1a), -1, panel, 0x38));
                panel.addItem(new MenuItem(canvas.getText(0x1c), -1, panel, 0x38));
                helpTopic = -1;
                break;
            case 58:
                panel.setLayout(13, 78);
                panel.setStyle(9, 77);
                String rankText = null;
                // The rank text comes from level, lowered by one in round phase 7. Base 0 gives
                // 0x51, up to 2 (negatives included) gives 0x52, 3 or 4 gives 0x53, 8 gives 0x55,
                // 9 gives 0x56, and anything else keeps 0x54.
                byte base = level;

                if (roundPhase == 7) {
                    --base;
                }
                rankText = canvas.getText(0x54);

                if (base == 0) {
                    rankText = canvas.getText(0x51);
                } else if (base <= 2) {
                    rankText = canvas.getText(0x52);
                } else if (base <= 4) {
                    rankText = canvas.getText(0x53);
                } else if (base == 8) {
                    rankText = canvas.getText(0x55);
                } else if (base == 9) {
                    rankText = canvas.getText(0x56);
                }
                String bodyText = "";
                // Round phases 1 and 2 take the body from levelTextIds[level]. Mode 7 puts the
                // rank text into format 0x1ad, then replaces the title text with 0x1ae. Other
                // modes leave the body empty.
                switch (roundPhase) {
                    case 1:
                    case 2:
                        bodyText = canvas.getText(levelTextIds[level]);
                        break;

                    case 7:
                        bodyText = canvas.formatText(0x1ad, new String[]{rankText});
                        rankText = canvas.getText(0x1ae);
                        break;
                }
                // The title shows base + 1, a dash and the text; e.g. level 3 in mode 1 gives "4 -
                // " followed by text 0x53.
                panel.setTitle(canvas.formatText(80, new String[]{new StringBuffer().append(base + 1).append(" - ").append(rankText).toString()}), -1, 1);
                // Round phase 7 continues to screen 51, and every other phase to screen 7.
                panel.setCommand(0, canvas.getText(9), 0, roundPhase != 7 ? 7 : 51, true);
                // Vertical padding is three quarters of font 77's height; e.g. 12 gives 9.
                panel.setStyle(11, (3 * canvas.getFontHeight(77)) / 4);
                panel.setStyle(12, (3 * canvas.getFontHeight(77)) / 4);
                panel.addItem(new MenuItem("", 4, panel, -1));
                panel.addItem(new MenuItem(bodyText, -1, panel, -1));
                break;
            case 59:
                panel.setTitle("", -1, 1);
                panel.setCommand(0, canvas.getText(9), 0, 0x3c, true);
                // The record at recordIndex supplies its image index and its type; only types 0
                // and 1 produce text.
                byte recordImage = extraRecords[recordIndex][2];
                byte recordType = extraRecords[recordIndex][1];
                int messageId = -1;

                // freeWidth is the width minus the widths of images 5 and 6. The text width is
                // freeWidth minus image 5's width, and the left margin is 1.5 times that width.
                // E.g. width 176 with images 20 and 24 wide gives 112 and 30.
                int freeWidth = canvas.width - (canvas.getImageSize(5, 0) + canvas.getImageSize(6, 0));
                int leftWidth = canvas.getImageSize(5, 0);
                panel.setLayout(11, freeWidth - leftWidth);
                panel.setLayout(9, leftWidth + (leftWidth >> 1));
                int imageWidth = 0;
                popupImageId = -1;
                // For types 0 and 1 the text is indented by the record image's width, or 0 when
                // recordImageIds is null, in which case popupImageId stays -1.
                if (recordType == 1 || recordType == 0) {
                    if (recordImageIds != null) {
                        popupImageId = recordImageIds[recordImage];
                        imageWidth = canvas.getImageSize(popupImageId, 0);
                    }
                    panel.setStyle(13, imageWidth);
                }

                // Type 1 uses padding 3/6 with message 495, and type 0 uses padding 13/5 with
                // message 494, matching popup types 4 and 3 on screen 39.
                if (recordType == 1) {
                    panel.setStyle(11, 3);
                    panel.setStyle(12, 6);
                    messageId = 495;
                } else if (recordType == 0) {
                    panel.setStyle(11, 13);
                    panel.setStyle(12, 5);
                    messageId = 494;
                }

                if (recordType == 1 || recordType == 0) {
                    panel.setStyle(1, 0);
                    panel.setStyle(9, 77);
                    panel.addItem(new MenuItem(canvas.formatText(messageId, recordArgs[recordIndex]), -1, panel, -1));
                }

                // The text box spans entries 0 and 1 of layout value 656. Content taller than the
                // box moves it down by image 403's height and shrinks it by the heights of images
                // 403 and 404.
                int y = (short) canvas.getLayoutValue(656, 0);
                int h = (short) canvas.getLayoutValue(656, 1) - y;

                if (panel.getContentHeight() > h) {
                    y += canvas.getImageSize(403, 1);
                    h -= canvas.getImageSize(403, 1) + canvas.getImageSize(404, 1);
                }
                // The box is then shifted down by half of the screen height above 173; e.g. height
                // 208 adds 17.
                y += (canvas.height - 173) >> 1;
                panel.setLayout(10, y);
                panel.setLayout(12, h);
                break;
        }

        // Board screens with short content are centred by a top padding of half the spare height;
        // e.g. view 150 and content 100 give 25.
        if ((screenId == 34 || screenId == 35 || screenId == 36) && panel.getContentHeight() < panel.getViewHeight()) {
            panel.setLayout(17, (panel.getViewHeight() - panel.getContentHeight()) >> 1);
        }

        // The panel becomes active only after every case has filled it, then the screen is
        // invalidated and redrawn.
        menu = panel;
        menu.open();
        canvas.invalidate(2);
        canvas.requestRedraw();
    }
}
