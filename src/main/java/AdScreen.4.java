/**
 * Routes key codes either to the open menu or, in mode 4, to gameplay handlers. When menu is set,
 * handleKey first changes the choices kept in units row 0 and in static cursors, depending on
 * menu.screenId (34, 35, 36, 59 or 17). It then relabels items or rebuilds the screen, and only
 * after that passes the same key on to the menu itself. Without a menu, mode 2 drops keys, while
 * mode 4 sends them to moveHudCursor, chooseOption, activateOption or setupPrompt, depending on
 * gameMode, roundPhase and chosenOption. In mode 4 the key also goes to the Constants handler that
 * minigame selects. Nearly all choice state is static, so every instance shares it.
 */
public final class AdScreen {

    /**
     * When non-null, every key goes to this menu after the screen-specific changes, and the
     * gameplay branch is never reached.
     */
    private Menu menu = null;
    private final Menu panel = new Menu();
    /**
     * Selected item index, recorded when an item is confirmed on screen 34 or 36.
     */
    private static byte confirmedIndex;
    private static boolean paused;
    /**
     * Only 2 and 4 matter to handleKey: 2 drops keys and 4 runs gameplay handling. Any other value
     * ignores keys while no menu is open.
     */
    private int mode = 1;
    private static byte helpTopic;
    /**
     * Row of adDescriptions shown on screen 17; adColumn picks the column that is tested for null
     * while stepping.
     */
    private static byte adRow = 0;
    /**
     * Two string ids indexed by units[0][0], which is kept at 0 or 1 to match.
     */
    private static final int[] sideNameIds = {123, 122};
    /**
     * String ids: the row is units[0][0] and the column is units[0][6]. The column cycles
     * 0 to 5 using the length of row 0, so both rows need the same length.
     */
    private static final int[][] playerNameIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    /**
     * Five string ids indexed by talent; the wrap values 0 and 4 in handleKey match this
     * length.
     */
    private static final int[] talentNameIds = {118, 116, 117, 119, 120};
    /**
     * Index 0 to 4 of the screen 36 stat that cannot drop below 1; the other stats may reach 0.
     */
    private static byte mainStat;
    /**
     * Row of the faceFrames grid holding units[0][2]; the grid has faceFrames.length / 3 rows of
     * three.
     */
    private static byte faceRow;
    private boolean pauseRequested;
    public static byte gameMode;
    public static byte level;
    public static byte roundPhase;
    /**
     * Index into extraRecords chosen on screen 59, clamped at both ends rather than wrapped.
     */
    private static byte recordIndex;
    private static String[][] recordArgs;
    /**
     * Cycles 0 to 4 on screen 34 item 5 and chooses both its label and its confirm target.
     */
    private static byte talent;
    /**
     * Unspent points on screen 36. Lowering a stat adds one point and raising a stat takes one, so
     * the five stats plus this value keep the same total.
     */
    private static byte freePoints;
    private static byte unitCount;
    /**
     * Row 0 holds the menu choices: [0] picks a sideNameIds and playerNameIds row, [1] a hairFrames
     * row, [2] a faceFrames entry, [3] to [5] entries of legFrames, armFrames and gearFrames, [6] a
     * playerNameIds column, and [7] to [11] five stats from 0 to 10.
     */
    public static byte[][] units;
    private static int adColumn;
    /**
     * Screen 17 steps adRow only when this is above 1.
     */
    private static int adCount = 0;
    private static String[][] adDescriptions;
    private static int countdownTimer;
    private static byte countdownSteps;
    private static byte animStep;
    /**
     * Seven rows of four ids; units[0][1] picks a row and cycles over all seven.
     */
    private static final short[][] hairFrames = {{375, 376, 377, 374}, {379, 380, 381, 378}, {383, 384, 385, 382}, {636, 637, 638, 635}, {640, 641, 642, 639}, {644, 645, 646, 643}, {648, 649, 650, 647}};
    private static final short[][] faceFrames;
    private static final short[][] legFrames;
    private static final short[][] armFrames;
    private static final short[][] gearFrames;
    private static byte pickIndex;
    private static int effectTimer;
    private static byte fadeDirection;
    /**
     * Whether this is null decides how key 6 in round phase 1 sets countdownSteps and whether the fade
     * counters restart.
     */
    private static final short[] fadeFrames;
    /**
     * The value -1 routes step keys to moveHudCursor and lets confirm call chooseOption.
     */
    private static byte chosenOption;
    /**
     * Must be above 0 for confirm to call chooseOption.
     */
    private static byte turnsLeft;
    private static byte hudCursor;
    /**
     * While set, step keys cycle menuCursor, and confirm can fall through to activateOption.
     */
    private static boolean editing;
    /**
     * Cycles 0 to 4, wrapping both ways.
     */
    private static byte menuCursor;
    private static byte[][] extraRecords;
    /**
     * Picks which Constants key handler receives gameplay keys; only values 0 to 3 are handled.
     */
    public static byte minigame;

    public final void handleKey(int key) {
        if (this.menu != null) {
            // A local reference is used throughout, so the final menu.handleKey goes to the menu
            // present on entry, even if buildScreen runs in between.
            Menu menu = this.menu;
            // Stays -1 unless item 1, 3 or 5 is confirmed on screen 34.
            int target = -1;
            // Screen 34: codes 3 and 14 step the selected choice down and codes 4 and 16 step it
            // up, wrapping both ways; codes 7 and 15 confirm.
            if (menu.screenId == 34) {
                switch (key) {
                    default:
                        break;
                    case 3:
                    case 14:
                        // Item 1 flips units[0][0] between its two values. Item 3 is relabeled
                        // too, because its text comes from the playerNameIds row that this value
                        // selects.
                        if (menu.getSelectedIndex() == 1) {
                            if (units[0][0] > 0) {
                                units[0][0]--;
                            } else {
                                units[0][0] = 1;
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(sideNameIds[units[0][0]]), menu.getSelectedItem().getStyle());
                            menu.getItem(3).setText(GameCanvas.getString(playerNameIds[units[0][0]][units[0][6]]), menu.getSelectedItem().getStyle());
                        } else if (menu.getSelectedIndex() == 3) {
                            // Item 3 wraps from 0 to 5, the last column of row 0.
                            if (units[0][6] > 0) {
                                units[0][6]--;
                            } else {
                                units[0][6] = (byte) (playerNameIds[0].length - 1);
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(playerNameIds[units[0][0]][units[0][6]]), menu.getSelectedItem().getStyle());
                        } else if (menu.getSelectedIndex() == 5) {
                            // Item 5 wraps from 0 to 4, the last talentNameIds entry.
                            if (talent > 0) {
                                talent--;
                            } else {
                                talent = 4;
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(talentNameIds[talent]), menu.getSelectedItem().getStyle());
                        }
                        break;
                    case 7:
                    case 15:
                        confirmedIndex = (byte) menu.getSelectedIndex();
                        // Item 1 maps to 137 and item 3 to 136. Item 5 maps talent 0 to 4 onto
                        // 138, 139, 141, 142 and 140, in that order.
                        switch (menu.getSelectedIndex()) {
                            case 1:
                                target = 137;
                                break;
                            case 3:
                                target = 136;
                                break;
                            case 5:
                                target = 138;
                                if (talent == 1) {
                                    target = 139;
                                    break;
                                } else if (talent == 2) {
                                    target = 141;
                                    break;
                                } else if (talent == 3) {
                                    target = 142;
                                    break;
                                } else if (talent == 4) {
                                    target = 140;
                                    break;
                                }
                                break;
                        }
                        // Called even when target is still -1 because a different item is
                        // selected.
                        enqueueEntry(target, -1, 5);
                        break;
                    case 4:
                    case 16:
                        if (menu.getSelectedIndex() == 1) {
                            // Stepping up flips the same two values, so 1 goes back to 0.
                            if (units[0][0] < 1) {
                                units[0][0]++;
                            } else {
                                units[0][0] = 0;
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(sideNameIds[units[0][0]]), menu.getSelectedItem().getStyle());
                            menu.getItem(3).setText(GameCanvas.getString(playerNameIds[units[0][0]][units[0][6]]), menu.getSelectedItem().getStyle());
                        } else if (menu.getSelectedIndex() == 3) {
                            // Item 3 wraps from 5 back to 0.
                            if (units[0][6] < (byte) (playerNameIds[0].length - 1)) {
                                units[0][6]++;
                            } else {
                                units[0][6] = 0;
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(playerNameIds[units[0][0]][units[0][6]]), menu.getSelectedItem().getStyle());
                        } else if (menu.getSelectedIndex() == 5) {
                            if (talent < 4) {
                                talent++;
                            } else {
                                talent = 0;
                            }
                            menu.getSelectedItem().setText(GameCanvas.getString(talentNameIds[talent]), menu.getSelectedItem().getStyle());
                        }
                        break;
                }
            }

            // Screen 35: with a negative level, items 1 to 6 edit units[0][1] to [0][5].
            // Otherwise the first three choices are absent, and items 1 to 3 edit [0][3] to
            // [0][5], which is why those indices subtract 3.
            if (menu.screenId == 35) {
                // faceFrames is treated as a grid of rows of three; for example, 12 entries give 4
                // rows.
                byte rowCount = (byte) (faceFrames.length / 3);
                switch (key) {
                    case 3:
                    case 14:
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 1) {
                            if (units[0][1] > 0) {
                                units[0][1]--;
                            } else {
                                units[0][1] = (byte) (hairFrames.length - 1);
                            }
                        }
                        // Item 2 moves to the same column in the previous row: the index drops by
                        // 3 and wraps by the table length. For example, with 12 entries, index 1
                        // becomes -2 and then 10, while faceRow wraps from 0 to 3.
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 2) {
                            if (faceRow > 0) {
                                faceRow--;
                            } else {
                                faceRow = (byte) (rowCount - 1);
                            }
                            units[0][2] -= 3;
                            if (units[0][2] < 0) {
                                units[0][2] = (byte) (faceFrames.length - Math.abs(units[0][2]));
                            }
                        }
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 3) {
                            // Item 3 moves only within the current row. With rows of three and
                            // faceRow at 2, the range is 6 to 8, and stepping down from 6 wraps
                            // to 8.
                            if (units[0][2] > (faceRow * faceFrames.length) / rowCount) {
                                units[0][2]--;
                            } else {
                                units[0][2] = (byte) (((faceRow + 1) * (faceFrames.length / rowCount)) - 1);
                            }
                        }
                        // This is item 1 when level is 0 or more, and item 4 when level is
                        // negative.
                        if (menu.getSelectedIndex() == 4 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][3] > 0) {
                                units[0][3]--;
                            } else {
                                units[0][3] = (byte) (legFrames.length - 1);
                            }
                        }
                        if (menu.getSelectedIndex() == 5 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][4] > 0) {
                                units[0][4]--;
                            } else {
                                units[0][4] = (byte) (armFrames.length - 1);
                            }
                        }
                        if (menu.getSelectedIndex() == 6 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][5] > 0) {
                                units[0][5]--;
                                // This break only leaves the switch, as the later one would.
                                break;
                            } else {
                                units[0][5] = (byte) (gearFrames.length - 1);
                            }
                        }
                        break;
                    case 4:
                    case 16:
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 1) {
                            if (units[0][1] < (byte) (hairFrames.length - 1)) {
                                units[0][1]++;
                            } else {
                                units[0][1] = 0;
                            }
                        }
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 2) {
                            if (faceRow < rowCount - 1) {
                                faceRow++;
                            } else {
                                faceRow = 0;
                            }
                            // Moves forward one row in the same column. For example, with 12
                            // entries, index 10 becomes 13 and wraps to 1.
                            units[0][2] += 3;
                            if (units[0][2] > faceFrames.length - 1) {
                                units[0][2] -= faceFrames.length;
                            }
                        }
                        if (AdScreen.level < 0 && menu.getSelectedIndex() == 3) {
                            if (units[0][2] < (byte) (((faceRow + 1) * (faceFrames.length / rowCount)) - 1)) {
                                units[0][2]++;
                            } else {
                                // Past the row's last entry, wraps to the row's first, faceRow
                                // * faceFrames.length / rowCount.
                                units[0][2] = (byte) (faceRow * faceFrames.length / rowCount);
                            }
                        }
                        if (menu.getSelectedIndex() == 4 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][3] < (byte) (legFrames.length - 1)) {
                                units[0][3]++;
                            } else {
                                units[0][3] = 0;
                            }
                        }
                        if (menu.getSelectedIndex() == 5 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][4] < (byte) (armFrames.length - 1)) {
                                units[0][4]++;
                            } else {
                                units[0][4] = 0;
                            }
                        }
                        if (menu.getSelectedIndex() == 6 - (AdScreen.level < 0 ? 0 : 3)) {
                            if (units[0][5] < (byte) (gearFrames.length - 1)) {
                                units[0][5]++;
                                break;
                            } else {
                                units[0][5] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Screen 36: points are shared among five stats in units[0][7] to [0][11], edited
            // by items 1 to 5.
            if (menu.screenId == 36) {
                // Set only when a stat really moves, so the remaining-points label is redrawn only
                // after a change.
                int changed = 0;
                switch (key) {
                    case 3:
                    case 14:
                        // A stat may drop to 0, except the one matching mainStat (item index
                        // minus 1), which stops at 1. For example, with mainStat at 2, item 3
                        // cannot go below 1.
                        if (menu.getSelectedIndex() == 1 && units[0][7] > (mainStat != 0 ? 0 : 1)) {
                            units[0][7]--;
                            freePoints++;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 2 && units[0][8] > (mainStat != 1 ? 0 : 1)) {
                            units[0][8]--;
                            freePoints++;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 3 && units[0][9] > (mainStat != 2 ? 0 : 1)) {
                            units[0][9]--;
                            freePoints++;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 4 && units[0][10] > (mainStat != 3 ? 0 : 1)) {
                            units[0][10]--;
                            freePoints++;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 5 && units[0][11] > (mainStat != 4 ? 0 : 1)) {
                            units[0][11]--;
                            freePoints++;
                            changed = 1;
                        }
                        break;
                    case 4:
                    case 16:
                        // Raising a stat needs an unspent point and stops at 10.
                        if (menu.getSelectedIndex() == 1 && freePoints > 0 && units[0][7] < 10) {
                            units[0][7]++;
                            freePoints--;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 2 && freePoints > 0 && units[0][8] < 10) {
                            units[0][8]++;
                            freePoints--;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 3 && freePoints > 0 && units[0][9] < 10) {
                            units[0][9]++;
                            freePoints--;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 4 && freePoints > 0 && units[0][10] < 10) {
                            units[0][10]++;
                            freePoints--;
                            changed = 1;
                        }
                        if (menu.getSelectedIndex() == 5 && freePoints > 0 && units[0][11] < 10) {
                            units[0][11]++;
                            freePoints--;
                            changed = 1;
                        }
                        break;
                    case 7:
                    case 15:
                        confirmedIndex = (byte) menu.getSelectedIndex();
                        // Item 1, or any index outside 2 to 5, confirms with 144; items 2 to 5 use
                        // 145 to 148.
                        int messageId = 144;
                        switch (menu.getSelectedIndex()) {
                            case 2:
                                messageId = 145;
                                break;

                            case 3:
                                messageId = 146;
                                break;

                            case 4:
                                messageId = 147;
                                break;

                            case 5:
                                messageId = 148;
                                break;

                            default:
                                break;
                        }
                        enqueueEntry(messageId, -1, 5);
                        break;
                    default:
                        break;
                }
                // Refresh the label of the last item with the remaining points
                if (changed != 0 && AdScreen.level < 0) {
                    menu.getItem(menu.getItemCount() - 1).setText(new StringBuffer().append(GameCanvas.getString(132)).append(" ").append(freePoints).toString(), menu.getItem(menu.getItemCount() - 1).getStyle());
                }
            }
            // Screen 59 reacts only when there are at least two extraRecords. recordIndex stops at
            // either end, and the screen is rebuilt on every step key, even when the value did not
            // change.
            if (menu.screenId == 59 && extraRecords.length > 1) {
                switch (key) {
                    case 3:
                    case 14:
                            if (recordIndex > 0) {
                                recordIndex--;
                            } else {
                                recordIndex = 0;
                            }
                            buildScreen(59);
                        break;
                    case 4:
                    case 16:
                            if (recordIndex < extraRecords.length - 1) {
                                recordIndex++;
                            } else {
                                recordIndex = (byte) (extraRecords.length - 1);
                            }
                            buildScreen(59);
                        break;
                    default:
                        break;
                }
            }
            // Screen 17 reacts only when adCount is above 1.
            if (menu.screenId == 17 && adCount > 1) {
                switch (key) {
                    case 3:
                    case 14:
                        // Step back to the previous non-empty entry, wrapping to the end
                        do {
                            if (adRow > 0) {
                                adRow--;
                            } else {
                                // Wrapping leaves the loop at once, so the last entry is taken
                                // without the null check. This break also ends the search when
                                // every entry in column adColumn is null.
                                adRow = (byte) (adDescriptions.length - 1);
                                break;
                            }
                        } while (adDescriptions[adRow][adColumn] == null);
                        buildScreen(17);
                        break;
                    case 4:
                    case 16:
                        // Step forward to the next non-empty entry, wrapping to the start
                        do {
                            if (adRow < adDescriptions.length - 1) {
                                adRow++;
                            } else {
                                // Wrapping to the first entry likewise stops without testing it
                                // for null.
                                adRow = 0;
                                break;
                            }
                        } while (adDescriptions[adRow][adColumn] == null);
                        buildScreen(17);
                        break;
                    default:
                        break;
                }
            }
            // The menu gets the key only after the screen-specific changes above, so those changes
            // are already made when it runs.
            menu.handleKey(key);
            return;
        }
        // Mode 2 drops keys. The next test reduces to mode 4, so every other mode, including 3,
        // does nothing.
        if (this.mode == 2) {
            return;
        }
        if (this.mode != 3 && this.mode == 4) {
            switch (key) {
                // Keys 1/12 and 2/18 go to moveHudCursor in round phase 8 of game mode 0 with
                // chosenOption at -1. Then minigame 0, 2 or 3 receives the normalized 1 or 2, while
                // minigame 1 receives the raw key.
                case 1:
                case 12:
                    if (gameMode == 0 && roundPhase == 8 && chosenOption == -1) {
                        moveHudCursor(1);
                    }
                    if (minigame == 0) {
                        Constants.keyMode0(1);
                    }
                    if (minigame == 2) {
                        Constants.keyMode2(1);
                    }
                    if (minigame == 3) {
                        Constants.keyMode3(1);
                    }
                    if (minigame == 1) {
                        Constants.keyMode1(key);
                        return;
                    }
                    return;
                case 2:
                case 18:
                    if (gameMode == 0 && roundPhase == 8 && chosenOption == -1) {
                        moveHudCursor(2);
                    }
                    if (minigame == 0) {
                        Constants.keyMode0(2);
                    }
                    if (minigame == 2) {
                        Constants.keyMode2(2);
                    }
                    if (minigame == 3) {
                        Constants.keyMode3(2);
                    }
                    if (minigame == 1) {
                        Constants.keyMode1(key);
                        return;
                    }
                    return;
                case 3:
                case 14:
                    // Keys 3/14 and 4/16 work the same way, except that while editing with chosenOption
                    // other than -1 they cycle menuCursor through 0 to 4 instead of calling
                    // moveHudCursor.
                    if (gameMode == 0 && roundPhase == 8) {
                        if (chosenOption == -1) {
                            moveHudCursor(3);
                        } else if (editing) {
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 4;
                            }
                        }
                    }
                    // Only one handler runs, since minigame holds a single value; minigame 1
                    // again gets the raw key.
                    if (minigame == 1) {
                        Constants.keyMode1(key);
                    }
                    if (minigame == 0) {
                        Constants.keyMode0(3);
                    }
                    if (minigame == 2) {
                        Constants.keyMode2(3);
                    }
                    if (minigame == 3) {
                        Constants.keyMode3(3);
                        return;
                    }
                    return;
                case 4:
                case 16:
                    if (gameMode == 0 && roundPhase == 8) {
                        if (chosenOption == -1) {
                            moveHudCursor(4);
                        } else if (editing) {
                            if (menuCursor < 4) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                        }
                    }
                    if (minigame == 1) {
                        Constants.keyMode1(key);
                    }
                    if (minigame == 0) {
                        Constants.keyMode0(4);
                    }
                    if (minigame == 2) {
                        Constants.keyMode2(4);
                    }
                    if (minigame == 3) {
                        Constants.keyMode3(4);
                        return;
                    }
                    return;
                // Key 5 only sets pauseRequested.
                case 5:
                    pauseRequested = true;
                    return;
                case 6:
                    // In round phase 1, key 6 resets countdownTimer. It sets countdownSteps to 0 and restarts
                    // fadeDirection and effectTimer when fadeFrames exists, or sets countdownSteps to 1 when
                    // it is null. In phase 5 it sets animStep one past unitCount and calls
                    // setupPrompt.
                    if (roundPhase == 1) {
                        countdownSteps = (byte) (fadeFrames != null ? 0 : 1);
                        countdownTimer = 0;
                        if (fadeFrames != null) {
                            fadeDirection = 0;
                            effectTimer = 0;
                            return;
                        }
                        return;
                    } else if (roundPhase == 5) {
                        animStep = (byte) (unitCount + 1);
                        setupPrompt();
                        return;
                    } else {
                        return;
                    }
                case 7:
                case 15:
                    // Confirm in round phase 8 of game mode 0 calls chooseOption with hudCursor when
                    // chosenOption is -1 and turns remain. Otherwise, including chosenOption at -1 with no turns left,
                    // it calls activateOption if editing is set.
                    if (gameMode == 0) {
                        switch (roundPhase) {
                            case 8:
                                if (chosenOption == -1 && turnsLeft > 0) {
                                    chooseOption(hudCursor);
                                    break;
                                } else if (editing) {
                                    activateOption();
                                    break;
                                }
                                break;
                        }
                    }
                    // Of the minigame handlers, only minigame 3 is told about confirm, as code 7.
                    if (minigame == 3) {
                        Constants.keyMode3(7);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
