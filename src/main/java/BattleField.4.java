/**
 * Turns key codes into changes of shared static game state, most of it the player's unit in
 * unitStats row 0. While a menu is up, handleKey edits the value behind the highlighted row of a
 * few known screens, refreshes that row's label through GameCanvas.getText, and then hands the key
 * to the menu itself. With no menu, screenPhase 2 drops keys and screenPhase 4 routes them to
 * selection, to the action options and to the SubScreens handler chosen by activeMinigame. Key
 * codes come in pairs: 3 and 14 step a value down, 4 and 16 step it up, and 7 and 15 select.
 */
public final class BattleField {
    /**
     * While set, every key goes to this menu and to the screen-specific edits keyed by its
     * screenId; the gameplay branch runs only when it is null.
     */
    private GameState activeMenu = null;
    private final GameState menuBuffer = new GameState();
    /**
     * Holds the row that was highlighted when 7 or 15 asked for a help text on screens 34 and 36.
     */
    private static byte lastSelection;
    private static boolean characterScreenOpen;
    /**
     * handleKey acts only on 2 and 4: 2 swallows every key and 4 runs gameplay input, while any
     * other value leaves keys unhandled when no menu is open.
     */
    private int screenPhase = 1;
    /**
     * Row of adDescriptions shown on screen 17; stepping moves only to rows with an entry in
     * column adLanguageIndex, except where it wraps.
     */
    private static byte adIndex = 0;
    /**
     * Label per kind, indexed by unitStats[0][0], which handleKey keeps at 0 or 1.
     */
    private static final int[] KIND_TEXT_IDS = new int[] { 123, 122 };
    /**
     * One row per kind, indexed by unitStats[0][6]. Wrapping is bounded by row 0's length, so
     * both rows must stay the same length.
     */
    private static final int[][] STYLE_TEXT_IDS = new int[][] {
        { 40, 41, 42, 43, 44, 45 },
        { 34, 35, 36, 37, 38, 39 }
    };
    /**
     * Five labels for traitIndex; handleKey wraps that index between 0 and a fixed 4, so that
     * bound must change with this array's length.
     */
    private static final int[] TRAIT_TEXT_IDS = new int[] { 118, 116, 117, 119, 120 };
    /**
     * Picks which of the five stats at unitStats[0][7] to [11] may not drop below 1: value 0
     * guards index 7 and value 4 guards index 11, while any other value leaves every floor at 0.
     */
    private static byte favoredStat;
    /**
     * Face group on screen 35; unitStats[0][2] is kept inside group faceGroup, so the two must
     * change together.
     */
    private static byte faceGroup;
    private boolean suspended;
    public static byte gameMode;
    public static byte level;
    public static byte subState;
    private static byte pageIndex;
    private static String[][] labels;
    private static byte traitIndex;
    /**
     * Points not yet spent on screen 36; each step down of a stat adds one and each step up takes
     * one, so the five stats plus freePoints keep the same sum.
     */
    private static byte freePoints;
    private static byte count;
    /**
     * Row 0 is the player's unit: index 0 kind, 1 head, 2 face, 3 body, 4 arms, 5 legs, 6 style,
     * and 7 to 11 the five stats capped at 10.
     */
    public static byte[][] unitStats;
    private static int adLanguageIndex;
    private static int adBannerCount = 0;
    /**
     * One row per banner and one column per language; a null cell means that banner has no text in
     * that language and is passed over while stepping.
     */
    private static String[][] adDescriptions;
    private static int pageTimer;
    private static byte introPagesLeft;
    private static byte revealedBars;
    /**
     * unitStats[0][1] picks a row, and stepping wraps over all seven rows.
     */
    private static final short[][] HEAD_FRAMES = new short[][] {
        {495, 496, 497, 494},
        {499, 500, 501, 498},
        {503, 504, 505, 502},
        {771, 772, 773, 770},
        {775, 776, 777, 774},
        {779, 780, 781, 778},
        {783, 784, 785, 782}
    };
    /**
     * Indexed by unitStats[0][2] and read in groups; a group step moves the index by exactly 3,
     * which lands in the next group only while each group is three rows wide.
     */
    private static final short[][] FACE_FRAMES;
    private static final short[][] BODY_FRAMES;
    private static final short[][] ARM_FRAMES;
    private static final short[][] LEG_FRAMES;
    private static byte statusFlag;
    private static int countdown;
    private static byte countdownFlag;
    private static final short[] COUNTDOWN_FRAMES;
    /**
     * -1 means no action is chosen; then the arrow keys move the selection instead of the option
     * cursor.
     */
    private static byte pendingActivity;
    /**
     * While above 0, 7 or 15 in subState 8 can open an action prompt.
     */
    private static byte turnsLeft;
    private static byte selectedOption;
    private static boolean optionsOpen;
    /**
     * Cursor over the five action options, wrapped between 0 and 4.
     */
    private static byte menuCursor;
    private static byte[][] pages;
    /**
     * Chooses the SubScreens handler for gameplay keys: 0 field, 1 dialog, 2 list, 3 overlay.
     */
    public static byte activeMinigame;

    public final void handleKey(int key) {
        if (activeMenu != null) {
            GameState current = activeMenu;
            // Stays -1 when select is pressed on a row other than 1, 3 or 5, and is still passed
            // to queueMessage.
            int textId = -1;
            if (current.screenId == 34) {
                switch (key) {
                case 3:
                case 14:
                    // Rows 1, 3 and 5 hold kind, style and trait; the rows between are not edited
                    // here.
                    if (current.getSelectedIndex() == 1) {
                        if (unitStats[0][0] > 0) {
                            unitStats[0][0]--;
                        } else {
                            // Stepping down from kind 0 wraps to 1, the last of the two kinds.
                            unitStats[0][0] = 1;
                        }
                        // Item 3 is refreshed too, because the style label comes from the
                        // STYLE_TEXT_IDS row of the new kind while the style index stays the same.
                        current.getSelectedItem().setText(GameCanvas.getText(KIND_TEXT_IDS[unitStats[0][0]]), current.getSelectedItem().getStyle());
                        current.getItem(3).setText(GameCanvas.getText(STYLE_TEXT_IDS[unitStats[0][0]][unitStats[0][6]]), current.getSelectedItem().getStyle());
                    } else if (current.getSelectedIndex() == 3) {
                        if (unitStats[0][6] > 0) {
                            unitStats[0][6]--;
                        } else {
                            // Wraps from style 0 to the last style, which is 5 with six styles per
                            // row.
                            unitStats[0][6] = (byte)(STYLE_TEXT_IDS[0].length - 1);
                        }
                        current.getSelectedItem().setText(GameCanvas.getText(STYLE_TEXT_IDS[unitStats[0][0]][unitStats[0][6]]), current.getSelectedItem().getStyle());
                    } else if (current.getSelectedIndex() == 5) {
                        if (traitIndex > 0) {
                            traitIndex--;
                        } else {
                            // Trait 0 wraps to 4, the last of the five TRAIT_TEXT_IDS.
                            traitIndex = 4;
                        }
                        current.getSelectedItem().setText(GameCanvas.getText(TRAIT_TEXT_IDS[traitIndex]), current.getSelectedItem().getStyle());
                    }
                    break;
                case 4:
                case 16:
                    if (current.getSelectedIndex() == 1) {
                        if (unitStats[0][0] < 1) {
                            unitStats[0][0]++;
                        } else {
                            unitStats[0][0] = 0;
                        }
                        current.getSelectedItem().setText(GameCanvas.getText(KIND_TEXT_IDS[unitStats[0][0]]), current.getSelectedItem().getStyle());
                        current.getItem(3).setText(GameCanvas.getText(STYLE_TEXT_IDS[unitStats[0][0]][unitStats[0][6]]), current.getSelectedItem().getStyle());
                    } else if (current.getSelectedIndex() == 3) {
                        if (unitStats[0][6] < (byte)(STYLE_TEXT_IDS[0].length - 1)) {
                            unitStats[0][6]++;
                        } else {
                            unitStats[0][6] = 0;
                        }
                        current.getSelectedItem().setText(GameCanvas.getText(STYLE_TEXT_IDS[unitStats[0][0]][unitStats[0][6]]), current.getSelectedItem().getStyle());
                    } else if (current.getSelectedIndex() == 5) {
                        if (traitIndex < 4) {
                            traitIndex++;
                        } else {
                            traitIndex = 0;
                        }
                        current.getSelectedItem().setText(GameCanvas.getText(TRAIT_TEXT_IDS[traitIndex]), current.getSelectedItem().getStyle());
                    }
                    break;
                case 7:
                case 15:
                    lastSelection = (byte)current.getSelectedIndex();
                    switch (current.getSelectedIndex()) {
                    case 1:
                        textId = 137;
                        break;
                    case 3:
                        textId = 136;
                        break;
                    case 5:
                        textId = 138;
                        // The help texts follow a different order from TRAIT_TEXT_IDS: traits 0 to
                        // 4 give 138, 139, 141, 142 and 140.
                        if (traitIndex == 1) {
                            textId = 139;
                        } else if (traitIndex == 2) {
                            textId = 141;
                        } else if (traitIndex == 3) {
                            textId = 142;
                        } else if (traitIndex == 4) {
                            textId = 140;
                        }
                        break;
                    }
                    queueMessage(textId, -1, 5);
                    break;
                }
            }
            // With level of 0 or more, the head and face rows are absent and body, arms and
            // legs move up to rows 1 to 3. That is why those rows subtract 3.
            if (current.screenId == 35) {
                // the face frames are split into groups of three
                byte groupCount = (byte)(FACE_FRAMES.length / 3);
                // With nine face frames, for example, groupCount is 3 and the groups span indexes
                // 0 to 2, 3 to 5 and 6 to 8.
                switch (key) {
                case 3:
                case 14:
                    // The head row and both face rows exist only while level is below 0, so they
                    // are tested only then.
                    if (level < 0 && current.getSelectedIndex() == 1) {
                        if (unitStats[0][1] > 0) {
                            unitStats[0][1]--;
                        } else {
                            unitStats[0][1] = (byte)(HEAD_FRAMES.length - 1);
                        }
                    }
                    if (level < 0 && current.getSelectedIndex() == 2) {
                        if (faceGroup > 0) {
                            faceGroup--;
                        } else {
                            faceGroup = (byte)(groupCount - 1);
                        }
                        // The face index moves by a whole group: with nine frames, index 1
                        // stepping down from group 0 goes to group 2, and 1 - 3 = -2 wraps to 9 -
                        // 2 = 7, inside 6 to 8.
                        unitStats[0][2] -= 3;
                        if (unitStats[0][2] < 0) {
                            unitStats[0][2] = (byte)(FACE_FRAMES.length - Math.abs(unitStats[0][2]));
                        }
                    }
                    if (level < 0 && current.getSelectedIndex() == 3) {
                        // The lower bound is faceGroup * length / groupCount, multiplied before
                        // dividing; with nine frames and group 2 it is 18 / 3 = 6, and stepping
                        // below it wraps to the top of the group.
                        if (unitStats[0][2] > faceGroup * FACE_FRAMES.length / groupCount) {
                            unitStats[0][2]--;
                        } else {
                            // Top of the group: (2 + 1) * 3 - 1 = 8 for group 2 with nine frames.
                            unitStats[0][2] = (byte)((faceGroup + 1) * (FACE_FRAMES.length / groupCount) - 1);
                        }
                    }
                    // Body is row 4 while level is below 0 and row 1 otherwise.
                    if (current.getSelectedIndex() == 4 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][3] > 0) {
                            unitStats[0][3]--;
                        } else {
                            unitStats[0][3] = (byte)(BODY_FRAMES.length - 1);
                        }
                    }
                    if (current.getSelectedIndex() == 5 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][4] > 0) {
                            unitStats[0][4]--;
                        } else {
                            unitStats[0][4] = (byte)(ARM_FRAMES.length - 1);
                        }
                    }
                    if (current.getSelectedIndex() == 6 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][5] > 0) {
                            unitStats[0][5]--;
                        } else {
                            unitStats[0][5] = (byte)(LEG_FRAMES.length - 1);
                        }
                    }
                    break;
                case 4:
                case 16:
                    if (level < 0 && current.getSelectedIndex() == 1) {
                        if (unitStats[0][1] < (byte)(HEAD_FRAMES.length - 1)) {
                            unitStats[0][1]++;
                        } else {
                            unitStats[0][1] = 0;
                        }
                    }
                    if (level < 0 && current.getSelectedIndex() == 2) {
                        if (faceGroup < groupCount - 1) {
                            faceGroup++;
                        } else {
                            faceGroup = 0;
                        }
                        // With nine frames, index 7 in group 2 becomes 10, which wraps to 1 as the
                        // group wraps to 0.
                        unitStats[0][2] += 3;
                        if (unitStats[0][2] > FACE_FRAMES.length - 1) {
                            unitStats[0][2] -= FACE_FRAMES.length;
                        }
                    }
                    if (level < 0 && current.getSelectedIndex() == 3) {
                        // Within the group the index wraps from the top back to the group's first
                        // index, 8 to 6 for group 2 with nine frames.
                        if (unitStats[0][2] < (byte)((faceGroup + 1) * (FACE_FRAMES.length / groupCount) - 1)) {
                            unitStats[0][2]++;
                        } else {
                            unitStats[0][2] = (byte)(faceGroup * FACE_FRAMES.length / groupCount);
                        }
                    }
                    if (current.getSelectedIndex() == 4 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][3] < (byte)(BODY_FRAMES.length - 1)) {
                            unitStats[0][3]++;
                        } else {
                            unitStats[0][3] = 0;
                        }
                    }
                    if (current.getSelectedIndex() == 5 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][4] < (byte)(ARM_FRAMES.length - 1)) {
                            unitStats[0][4]++;
                        } else {
                            unitStats[0][4] = 0;
                        }
                    }
                    if (current.getSelectedIndex() == 6 - (level < 0 ? 0 : 3)) {
                        if (unitStats[0][5] < (byte)(LEG_FRAMES.length - 1)) {
                            unitStats[0][5]++;
                        } else {
                            unitStats[0][5] = 0;
                        }
                    }
                    break;
                }
            }
            if (current.screenId == 36) {
                // Set only when a point actually moved, so the points label is rebuilt only then.
                boolean changed = false;
                switch (key) {
                case 3:
                case 14:
                    if (current.getSelectedIndex() == 1) {
                        // The floor is 1 for the favored stat and 0 for the rest; at the floor the
                        // key does nothing and no point is returned.
                        if (unitStats[0][7] > (favoredStat != 0 ? 0 : 1)) {
                            unitStats[0][7]--;
                            freePoints++;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 2) {
                        if (unitStats[0][8] > (favoredStat != 1 ? 0 : 1)) {
                            unitStats[0][8]--;
                            freePoints++;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 3) {
                        if (unitStats[0][9] > (favoredStat != 2 ? 0 : 1)) {
                            unitStats[0][9]--;
                            freePoints++;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 4) {
                        if (unitStats[0][10] > (favoredStat != 3 ? 0 : 1)) {
                            unitStats[0][10]--;
                            freePoints++;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 5) {
                        if (unitStats[0][11] > (favoredStat != 4 ? 0 : 1)) {
                            unitStats[0][11]--;
                            freePoints++;
                            changed = true;
                        }
                    }
                    break;
                case 4:
                case 16:
                    // Raising needs a spare point and a stat under 10, so each stat stays within 0
                    // to 10.
                    if (current.getSelectedIndex() == 1 && freePoints > 0) {
                        if (unitStats[0][7] < 10) {
                            unitStats[0][7]++;
                            freePoints--;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 2 && freePoints > 0) {
                        if (unitStats[0][8] < 10) {
                            unitStats[0][8]++;
                            freePoints--;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 3 && freePoints > 0) {
                        if (unitStats[0][9] < 10) {
                            unitStats[0][9]++;
                            freePoints--;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 4 && freePoints > 0) {
                        if (unitStats[0][10] < 10) {
                            unitStats[0][10]++;
                            freePoints--;
                            changed = true;
                        }
                    }
                    if (current.getSelectedIndex() == 5 && freePoints > 0) {
                        if (unitStats[0][11] < 10) {
                            unitStats[0][11]++;
                            freePoints--;
                            changed = true;
                        }
                    }
                    break;
                case 7:
                case 15:
                    lastSelection = (byte)current.getSelectedIndex();
                    // 144 is the default, used for row 1 and for any row outside 2 to 5.
                    int statTextId = 144;
                    switch (current.getSelectedIndex()) {
                    case 2:
                        statTextId = 145;
                        break;
                    case 3:
                        statTextId = 146;
                        break;
                    case 4:
                        statTextId = 147;
                        break;
                    case 5:
                        statTextId = 148;
                        break;
                    }
                    queueMessage(statTextId, -1, 5);
                    break;
                }
                // the last item shows the remaining points
                if (changed) {
                    // The label changes only while level is below 0; with freePoints 3 it reads
                    // text 132, a space, then 3.
                    if (level < 0) {
                        current.getItem(current.getItemCount() - 1)
                                .setText((GameCanvas.getText(132) + (" " + freePoints)), 
                                        current.getItem(current.getItemCount() - 1).getStyle());
                    }
                }
            }
            if (current.screenId == 59) {
                // With a single page no paging is done, and the key still reaches the menu below.
                if (pages.length > 1) {
                    switch (key) {
                    case 3:
                    case 14:
                        // Paging clamps rather than wraps, and the menu is rebuilt even at the
                        // first or last page.
                        if (pageIndex > 0) {
                            pageIndex--;
                        } else {
                            pageIndex = 0;
                        }
                        buildMenu(59);
                        break;
                    case 4:
                    case 16:
                        if (pageIndex < pages.length - 1) {
                            pageIndex++;
                        } else {
                            pageIndex = (byte)(pages.length - 1);
                        }
                        buildMenu(59);
                        break;
                    }
                }
            }
            if (current.screenId == 17) {
                // Paging needs more than one banner.
                if (adBannerCount > 1) {
                    // step to the next row that has an entry in the current column
                    switch (key) {
                    case 3:
                    case 14:
                        // Going down from row 0 wraps to the last row and ends the search there;
                        // otherwise rows whose cell for adLanguageIndex is null are passed over.
                        do {
                            if (adIndex > 0) {
                                adIndex--;
                            } else {
                                // adIndex is a byte, so adDescriptions must have no more than 128
                                // rows.
                                adIndex = (byte)(adDescriptions.length - 1);
                                break;
                            }
                        } while (adDescriptions[adIndex][adLanguageIndex] == null);
                        buildMenu(17);
                        break;
                    case 4:
                    case 16:
                        // Going up from the last row wraps to row 0 and ends the search there.
                        do {
                            if (adIndex < adDescriptions.length - 1) {
                                adIndex++;
                            } else {
                                adIndex = 0;
                                break;
                            }
                        } while (adDescriptions[adIndex][adLanguageIndex] == null);
                        buildMenu(17);
                        break;
                    }
                }
            }
            // current is the reference taken at the top, so this menu gets the key even if
            // buildMenu has set a different activeMenu, and the gameplay branch never sees a key
            // while a menu is open.
            current.keyPressed(key);
            return;
        }
        // In screenPhase 2 every key is ignored.
        if (this.screenPhase == 2) {
            return;
        }
        // The SubScreens field, list and overlay handlers get the fixed codes 1 to 4 instead of
        // the raw key, while the dialog handler gets the raw key.
        if (this.screenPhase == 4) {
            switch (key) {
                case 1:
                case 12:
                    // The cursor moves only in subState 8 of gameMode 0 while no action is chosen.
                    if (gameMode == 0 && subState == 8 && pendingActivity == -1) {
                        moveSelection(1);
                    }
                    // activeMinigame is read again before each check. If a handler switches it, the
                    // same key also reaches the handler for the new value.
                    if (activeMinigame == 0) {
                        SubScreens.fieldKeyPressed(1);
                    }
                    if (activeMinigame == 2) {
                        SubScreens.listKeyPressed(1);
                    }
                    if (activeMinigame == 3) {
                        SubScreens.overlayKeyPressed(1);
                    }
                    // Only the dialog ends the method here; for keys 3 and 4 the dialog is checked
                    // first and the overlay ends the method instead.
                    if (activeMinigame == 1) {
                        SubScreens.dialogKeyPressed(key);
                        return;
                    }
                    break;
                case 2:
                case 18:
                    if (gameMode == 0 && subState == 8 && pendingActivity == -1) {
                        moveSelection(2);
                    }
                    if (activeMinigame == 0) {
                        SubScreens.fieldKeyPressed(2);
                    }
                    if (activeMinigame == 2) {
                        SubScreens.listKeyPressed(2);
                    }
                    if (activeMinigame == 3) {
                        SubScreens.overlayKeyPressed(2);
                    }
                    if (activeMinigame == 1) {
                        SubScreens.dialogKeyPressed(key);
                    }
                    break;
                case 3:
                case 14:
                    // With an action chosen and the options open, keys 3 and 4 move menuCursor
                    // over five entries, wrapping 0 to 4 and 4 to 0; with the options closed they
                    // do nothing here.
                    if (gameMode == 0 && subState == 8) {
                        if (pendingActivity == -1) {
                            moveSelection(3);
                        } else if (optionsOpen) {
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 4;
                            }
                        }
                    }
                    if (activeMinigame == 1) {
                        SubScreens.dialogKeyPressed(key);
                    }
                    if (activeMinigame == 0) {
                        SubScreens.fieldKeyPressed(3);
                    }
                    if (activeMinigame == 2) {
                        SubScreens.listKeyPressed(3);
                    }
                    if (activeMinigame == 3) {
                        SubScreens.overlayKeyPressed(3);
                        return;
                    }
                    break;
                case 4:
                case 16:
                    if (gameMode == 0 && subState == 8) {
                        if (pendingActivity == -1) {
                            moveSelection(4);
                        } else if (optionsOpen) {
                            if (menuCursor < 4) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                        }
                    }
                    if (activeMinigame == 1) {
                        SubScreens.dialogKeyPressed(key);
                    }
                    if (activeMinigame == 0) {
                        SubScreens.fieldKeyPressed(4);
                    }
                    if (activeMinigame == 2) {
                        SubScreens.listKeyPressed(4);
                    }
                    if (activeMinigame == 3) {
                        SubScreens.overlayKeyPressed(4);
                        return;
                    }
                    break;
                case 5:
                    // Key 5 only marks this object as suspended; nothing else in this method reads
                    // the flag.
                    this.suspended = true;
                    return;
                case 6:
                    // Key 6 acts only in subStates 1 and 5, and in any other it leaves the switch
                    // with no effect.
                    if (subState == 1) {
                        // COUNTDOWN_FRAMES is final, so whether it is null is fixed once the class is
                        // loaded. With frames, the countdown restarts from 0. Without them,
                        // introPagesLeft 1 is set and the key falls through.
                        introPagesLeft = (byte) (COUNTDOWN_FRAMES != null ? 0 : 1);
                        pageTimer = 0;
                        if (COUNTDOWN_FRAMES != null) {
                            countdownFlag = 0;
                            countdown = 0;
                            return;
                        }
                        break;
                    } else if (subState == 5) {
                        // Key 6 in subState 5 sets revealedBars past count before setSoftKeys
                        // runs.
                        revealedBars = (byte) (count + 1);
                        setSoftKeys();
                        return;
                    }
                    break;
                case 7:
                case 15:
                    if (gameMode == 0) {
                        if (subState == 8) {
                            // An action opens only while none is chosen and a slot is left. With
                            // the options open, the key runs the entry under the cursor instead.
                            if (pendingActivity == -1 && turnsLeft > 0) {
                                showActionPrompt(selectedOption);
                            } else if (optionsOpen) {
                                handleMenuCommand();
                            }
                        }
                    }
                    // The overlay gets code 7 for select in any gameMode and subState.
                    if (activeMinigame == 3) {
                        SubScreens.overlayKeyPressed(7);
                        return;
                    }
                    break;
            }
        }
    }
}
