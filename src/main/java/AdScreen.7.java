/*
 * Runs the game's screen and match transitions through one staged method, step, which a caller
 * drives with an event id and a stage index. Each event usually spreads its work over several
 * calls. Stage 0 typically stops music, frees or loads resources and swaps the queued key groups,
 * and stage 1 sets the new phase, builds the next screen and starts music. Progress lives in
 * static fields shared across calls and events: roundPhase, level, gameMode, units, key-group
 * choices, score arrays and the ad tables. The match flow advances roundPhase through play,
 * scoring, ranking and the result phases. Scoring and dealing use nextRandom to draw accuracy
 * values, orderings and board attributes without repeats.
 */
import javax.microedition.lcdui.Image;

public final class AdScreen {
    /**
     * Read as the screen on display: step checks its screenId, selection and choice. It is set to
     * null in event 2 just before the canvas screen is released.
     */
    private Menu menu = null;
    private final Menu panel = new Menu();
    private static byte hintCounter;
    private static int lastScreenId;
    private static byte confirmedIndex;
    private static boolean paused;
    private static boolean startAfterWipe;
    /**
     * Set to 2 when the first page of event 1 loads, 3 on returning to the main screens and 4 when
     * a match starts. Event 10 resumes music only while this is 3 and pauseRequested is false.
     */
    private int mode = 1;
    private static byte helpTopic;
    /**
     * Row index into the ad tables. Event 18 opens adUrls[adRow][adColumn], and event 20 resets it
     * to 0 before building the list.
     */
    private static byte adRow = 0;
    private static final int[] sideNameIds = {123, 122};
    /**
     * Indexed as playerNameIds[units[0][0]][units[0][6]]: the row is the player's 0/1 side and
     * the column is the player's dealt entry. The result is a text id, and its text is passed as
     * the argument of several queued entries.
     */
    private static final int[][] playerNameIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static byte mainStat;
    private static final int[] levelTextIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    public static final short[] portraitIds = {729, 719, 734, 724};
    private static final int[][] eventChoiceIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212}, {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    private static final int[][] specialEventChoiceIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    private static final int[] fifthTalentEventTextIds = {190, 170};
    /**
     * Reset to -1 every time a playing round starts in event 57.
     */
    private static int eventIndex;
    private static byte[] eventPool;
    private static final int[] idleFrames = {13, 14, 15, 16, 17};
    private static int blinkFrame;
    private static boolean blinkRising;
    /**
     * Screen id that event 32 rebuilds. Ids 34, 35 and 36 pick music 63 there, and every other id
     * picks 62.
     */
    private static int savedScreenId;
    /**
     * Selection restored by event 32 and then reset to -1, so a later return does not reuse it.
     */
    private static int savedMenuIndex = -1;
    /**
     * Holds the menu's topIndex for event 32. It is reset to 0 right after being restored.
     */
    private static int savedMenuOffset = 0;
    private int barFrame = 0;
    private int splashIndex;
    private long startTime;
    /**
     * Resource ids that event 1 loads one per stage, so the length of this array sets how many
     * loading stages run. Event 62 frees only the last entry.
     */
    private static final int[] splashResourceIds = {12, 13};
    private static final int[] splashFrameIds = {188, 538};
    private static final int[] splashTimeouts = {3000, 3000};
    /**
     * While true, music is not restarted in event 57 stage 1 or event 10 stage 1. Entering a match
     * or returning to the main screens sets it back to false.
     */
    private boolean pauseRequested;
    /**
     * Cleared by the in-match events 40, 41, 42, 43 and 61 before they resume play.
     */
    private static boolean popupShown;
    private static byte messageCount;
    public static byte gameMode;
    public static byte level;
    public static byte roundPhase;
    private static byte[] detailFlags = new byte[2];
    /**
     * Makes event 54 queue entry 489 only the first time it runs. recordsSeen plays the same role
     * for entry 486 in event 60.
     */
    private static boolean detailSeen = false;
    private static String[] detailLines;
    private static final int[] detailTextIds = {477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static byte recordIndex;
    private static String[][] recordArgs;
    /**
     * True while recordArgs holds the record lines built by event 59. Event 60 clears it so the
     * next event 59 rebuilds them.
     */
    private static boolean recordArgsBuilt = false;
    private static boolean recordsSeen = false;
    private static byte talent;
    /**
     * Counts down the entries queued on screen 36 of event 38. Dealing runs only once it is 0, and
     * choosing a slot on screen 34 sets it to 3.
     */
    private static byte freePoints;
    /**
     * Number of board rows scored, bonused and ranked in event 57. Arrays such as scores,
     * bonusScores and rowOrder are sized from it.
     */
    private static byte unitCount;
    /**
     * One row of twelve bytes per player, with row 0 being the player. Column 0 is a 0/1 side and
     * columns 3 and 4 a cell of a 3×3 grid. Columns 1, 2 and 5 index hairFrames, faceFrames and
     * gearFrames, and column 6 is an entry index. Columns 7 to 11 are copied from a statPresets row;
     * scoring uses 7 to 10 as weights.
     */
    public static byte[][] units;
    private static final int[][] companionNameIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
    /**
     * Rows of six bytes laid out like units columns 0 to 5. Event 57 deals them after a won
     * round below level 4 and sets them to null at level 4.
     */
    private static byte[][] extraUnits;
    /**
     * Column of the ad tables, chosen in event 20 by matching the upper-cased text 17 against
     * adLocales.
     */
    private static int adColumn;
    /**
     * Number of non-null adDescriptions entries in column adColumn, counted in event 20.
     */
    private static int adCount = 0;
    /**
     * Images created from adImageUrls in event 20 and all set back to null in event 19. A failed
     * load leaves its slot null.
     */
    private static Image[][] adImages;
    private static int adLocaleCount = 1;
    private static String[] adLocales = null;
    private static String[][] adImageUrls;
    private static String[][] adDescriptions;
    private static String[][] adUrls;
    private static int centerX;
    /**
     * Decides which of events 41 and 42 takes choice 1 and which takes choice 0 during phase 2.
     */
    private static boolean choicesSwapped;
    private static boolean resultShown;
    /**
     * Set by events 40 and 43 in place of their normal follow-up, for example when a cell state
     * exists in phase 2 or when resultShown is set in phase 5.
     */
    private static boolean nextPhasePending;
    public static byte activeSlot;
    /**
     * Four per-slot values, each one less than the matching grade, so each lies in
     * 0..4.
     */
    private static byte[] slotStates = new byte[4];
    private static int countdownTimer;
    private static byte countdownSteps;
    private static int animOffset;
    private static boolean animating;
    private static byte animStep;
    private static byte lowerPose;
    private static byte upperPose;
    private static final short[][] hairFrames = {{375, 376, 377, 374}, {379, 380, 381, 378}, {383, 384, 385, 382}, {636, 637, 638, 635}, {640, 641, 642, 639}, {644, 645, 646, 643}, {648, 649, 650, 647}};
    private static byte facePose;
    /**
     * Only the lengths of faceFrames and gearFrames are read here, as the bounds of random picks for
     * columns 2 and 5.
     */
    private static final short[][] faceFrames;
    private static final short[][] legFrames;
    private static final short[][] gearFrames;
    private static byte upperX;
    private static byte upperY;
    private static byte lowerX;
    private static byte lowerY;
    public static boolean forceFinalPose;
    /**
     * Per-slot grades from 1 to 5, computed from the player's points in event 57 stage 0.
     */
    private static byte[] grades;
    /**
     * Only its first four entries are read here, as accuracy thresholds that pct is compared with
     * at level 0.
     */
    private static final byte[] gradeThresholds;
    private static byte matchResult;
    /**
     * Per-slot pair [low, high]. Event 57 divides this range into quarters to map a slot's points
     * onto a grade from 1 to 5.
     */
    private static final byte[][] gradeRanges;
    private static byte pickIndex;
    private static byte[] slotOrder;
    /**
     * Total points for each board row, filled during scoring in event 57. The ranking at levels
     * above 4 adds the bonus to these totals.
     */
    private static int[] scores;
    private static int[][] messagePool;
    private static int[] bonusScores;
    /**
     * Sum of every row's total after bonuses, computed in the ranking step of event 57.
     */
    private static int totalScore;
    /**
     * Board row indices with the lowest totals, ascending. The length is 1 from level 8, 2 at
     * levels 6 and 7, and 4 at level 5.
     */
    private static byte[] eliminated;
    /**
     * Must be true for a won round to deal new extraUnits, advance the level and save. It is
     * cleared once that has happened.
     */
    private static boolean stageCleared;
    private static byte[] cappedStats;
    private static byte chosenOption;
    private static byte weekTurns;
    /**
     * Counts down in events 41 and 61. weekTurns - turnsLeft gives the slotOptions index to write, but
     * only while more than one remains.
     */
    private static byte turnsLeft;
    private static byte[] slotOptions;
    private static byte[] optionStates;
    private static byte hudCursor;
    private static byte bonusGiven;
    private static byte option4State;
    private static boolean editing;
    private static byte menuCursor;
    /**
     * Rows of text ids chosen by level - 2. When that runs past the table, the index wraps back
     * once by subtracting the table length.
     */
    private static final int[][] levelOptionIds;
    private static final int[][] alternateOptionIds;
    private static final int[] recordTitleIds;
    private static final int[][] recordTextIds;
    private static boolean confirmMode;
    /**
     * Rows in which column 1 is a layout, column 2 an index into recordTitleIds and recordTextIds, and column
     * 3 an index into recordTextIds[recordKind].
     */
    private static byte[][] extraRecords;
    public static boolean sequenceIntroPending;
    public static boolean noteIntroPending;
    /**
     * Selects which Constants event 0 to 4 to start. Every path that starts one sets it back to
     * -1, so each start happens once.
     */
    private static byte chosenMinigame;
    /**
     * -1 means no action mode. Any other value makes the exit and pause paths release the action
     * key group instead of the move and option groups.
     */
    public static byte minigame;
    public static boolean failed;
    private static byte[] statGain;

    /**
     * Runs one stage of the transition named by eventId. stage starts at 0, and
     * the value returned is the following stage, with 0 returned after the last one. Event 5
     * breaks out of the switch into the shared exit code at the bottom. Most events do their
     * teardown in stage 0 and their setup in stage 1, so keys are swapped before the new screen is
     * built.
     */
    public final int step(int eventId, int stage) {
        switch (eventId) {
            case 0:
                GameCanvas.setState(2);
                return 0;
            case 1:
                // Stage n loads splashResourceIds[n] and returns n + 1. With two entries the stages
                // run 0, 1 and 2, and stage 2 queues the default keys and loads the save.
                if (stage >= 0 && stage < splashResourceIds.length) {
                    // Only the first loading stage resets splashIndex to -1 and switches mode to 2.
                    if (stage == 0) {
                        splashIndex = -1;
                        mode = 2;
                    }
                    GameCanvas.loadResource(splashResourceIds[stage]);
                    return stage + 1;
                }
                if (stage == splashResourceIds.length) {
                    queueDefaultKeys();
                    loadSave();
                    return 0;
                }
                return 0;
            case 2:
                // The two resources are freed in one stage and loaded again in the next, so the
                // release and the reload happen on separate calls.
                if (stage == 0) {
                    GameCanvas.freeResource(43);
                    GameCanvas.freeResource(44);
                    return 1;
                }
                if (stage == 1) {
                    GameCanvas.loadResource(43);
                    GameCanvas.loadResource(44);
                    return 2;
                }
                if (stage == 2) {
                    // With no menu, or with the menu on screen 12, everything is torn down and the
                    // canvas goes to state 1. Any other screen is replaced by screen 16.
                    if (menu == null || menu.screenId == 12) {
                        menu = null;
                        GameCanvas.releaseScreen();
                        GameCanvas.setState(1);
                    } else {
                        buildScreen(16);
                    }
                    return 0;
                }
                return 0;
            case 3:
            case 4:
                // Events 3 and 4 differ only in the sound setting, on for 3 and off for 4. Both
                // then build screen 15 and request music 62.
                GameCanvas.setSoundOn(eventId == 3);
                buildScreen(15);
                GameCanvas.playMusic(62, -1);
                return 0;
            case 5:
                // handled after the switch
                break;
            case 6:
            case 30:
                // Stage 0 of entering a match: stop music, reload the save, free five resources
                // and load 39. A fresh story game (gameMode 0 with level below 0) queues the intro
                // keys, and gameMode 1 starts at roundPhase -1 with the action keys.
                if (stage == 0) {
                    GameCanvas.stopMusic();
                    loadSave();
                    GameCanvas.freeResource(40);
                    GameCanvas.freeResource(6);
                    GameCanvas.freeResource(20);
                    GameCanvas.freeResource(44);
                    GameCanvas.freeResource(62);
                    GameCanvas.loadResource(39);
                    if (gameMode == 0 && level < 0) {
                        queueIntroKeys();
                    } else if (gameMode == 1) {
                        roundPhase = -1;
                        queueActionKeys();
                    }
                    return 1;
                }
                if (stage == 1) {
                    minigame = -1;
                    // A fresh story game resets progress, blink and phases and shows screen 34
                    // with music 63. It returns early, so the chosenMinigame, mode and resetState steps
                    // below do not run for it.
                    if (gameMode == 0) {
                        if (level < 0) {
                            resetProgress();
                            blinkFrame = 0;
                            blinkRising = false;
                            roundPhase = 0;
                            hintCounter = 0;
                            buildScreen(34);
                            GameCanvas.playMusic(63, -1);
                            return 0;
                        }
                        GameCanvas.setState(57);
                    } else if (chosenMinigame > -1) {
                        switch (chosenMinigame) {
                            case 0:
                                Constants.startFirstEvent();
                                break;
                            case 1:
                                Constants.startSecondEvent();
                                break;
                            case 2:
                                Constants.startThirdEvent();
                                break;
                            case 3:
                                Constants.startFourthEvent();
                                break;
                            case 4:
                                Constants.startFifthEvent();
                                break;
                            default:
                                break;
                        }
                    }
                    // Reached by every path except the fresh story game. chosenMinigame is cleared so
                    // the event cannot start twice, and mode 4 marks the match as running.
                    chosenMinigame = -1;
                    pauseRequested = false;
                    mode = 4;
                    resetState();
                    return 0;
                }
                return 0;
            case 9:
                // Wipes progress: level -1, cleared bonus markers, no active slot and no dealt
                // extra units, event pool or extra records. saveGame runs before cappedStats is cleared.
                level = -1;
                bonusGiven = -1;
                option4State = -1;
                resetProgress();
                extraUnits = null;
                activeSlot = -1;
                eventPool = null;
                extraRecords = null;
                saveGame();
                cappedStats = null;
                // startAfterWipe is consumed only once: it forces gameMode 0 and canvas state 6. Without
                // it the main screen 15 is built.
                if (startAfterWipe) {
                    gameMode = 0;
                    startAfterWipe = false;
                    GameCanvas.setState(6);
                } else {
                    buildScreen(15);
                }
                return 0;
            case 10:
            case 13:
                if (stage == 0) {
                    // Toggles sound and relabels the selected item with text 20 when on or 21 when
                    // off, keeping the label's style. Stage 1 is requested only when sound is now
                    // on, and there music 62 resumes if mode is 3 and pauseRequested is not set.
                    GameCanvas.setSoundOn(!GameCanvas.isSoundOn());
                    MenuItem mi;
                    (mi = menu.getSelectedItem()).setText(GameCanvas.getText(GameCanvas.isSoundOn() ? 20 : 21), mi.label.style);
                    if (GameCanvas.isSoundOn()) {
                        return 1;
                    }
                    return 0;
                }
                if (stage == 1) {
                    if (!pauseRequested && mode == 3) {
                        GameCanvas.playMusic(62, -1);
                    }
                    return 0;
                }
                return 0;
            case 18:
                try {
                    // Opens the selected ad's URL through the MIDlet and exits the app. Any
                    // exception is swallowed, leaving the app running on the current screen.
                    GameCanvas.midlet.platformRequest(adUrls[adRow][adColumn]);
                    GameCanvas.exitApp();
                } catch (Exception e) {
                }
                return 0;
            case 44:
                if (stage == 0) {
                    // Pause: the key group in use is chosen from roundPhase and minigame. Phase
                    // 8 drops the option keys, or the action keys when minigame is set. Other
                    // phases drop the move keys plus the menu aux keys below phase 4, or the level
                    // keys from phase 4.
                    if (roundPhase == 8) {
                        if (minigame == -1) {
                            releaseOptionKeys();
                        } else {
                            releaseActionKeys();
                        }
                    } else {
                        releaseMoveKeys();
                        if (roundPhase < 4) {
                            releaseMenuAuxKeys();
                        } else {
                            releaseLevelKeys();
                        }
                    }
                    // Intro keys stand in during the pause. Stage 1 then sets paused and shows
                    // screen 36.
                    queueIntroKeys();
                    return 1;
                }
                if (stage == 1) {
                    paused = true;
                    buildScreen(36);
                    return 0;
                }
            case 45:
                if (stage == 0) {
                    // Resume mirrors the pause branch with the same roundPhase and minigame
                    // tests. This queues back the group the pause released, provided those values
                    // did not change while paused.
                    releaseIntroKeys();
                    if (roundPhase == 8) {
                        if (minigame == -1) {
                            queueOptionKeys();
                        } else {
                            queueActionKeys();
                        }
                    } else {
                        queueMoveKeys();
                        if (roundPhase < 4) {
                            queueMenuAuxKeys();
                        } else {
                            queueLevelKeys();
                        }
                    }
                    return 1;
                }
                if (stage == 1) {
                    paused = false;
                    resetState();
                    return 0;
                }
            case 46:
                // Pause variant for the option-key phase: stop music, swap the option keys for the
                // intro keys, then show screen 35 with music 63. Event 47 swaps them back and
                // clears paused.
                if (stage == 0) {
                    GameCanvas.stopMusic();
                    releaseOptionKeys();
                    queueIntroKeys();
                    return 1;
                }
                if (stage == 1) {
                    paused = true;
                    buildScreen(35);
                    GameCanvas.playMusic(63, -1);
                    return 0;
                }
            case 47:
                if (stage == 0) {
                    releaseIntroKeys();
                    queueOptionKeys();
                    return 1;
                }
                if (stage == 1) {
                    paused = false;
                    resetState();
                    return 0;
                }
            case 57:
                // Stage 0 moves roundPhase one step along the match. -1 or 0 goes to 2, or to 7
                // above level 0. 2 goes to 3, and 3 goes to 4 after scoring. 4 goes to 5 (ranking
                // above level 4) or 6, and 5 goes to 6. 6 goes to 7 on a win, or else back to
                // play, and 8 also goes back to play after saving.
                if (stage == 0) {
                    GameCanvas.stopMusic();
                    switch (roundPhase) {
                        case -1:
                        case 0:
                            if (level == 0) {
                                queueMoveKeys();
                                queueMenuAuxKeys();
                                roundPhase = 2;
                                break;
                            }
                            queueOptionKeys();
                            roundPhase = 7;
                            break;
                        case 2:
                            roundPhase = 3;
                            Constants.startFifthEvent();
                            break;
                        case 3:
                            {
                                releaseMenuAuxKeys();
                                queueLevelKeys();
                                roundPhase = 4;
                                // One total per board row. Scoring fills these and the ranking
                                // step adds bonuses to them.
                                scores = new int[unitCount];
                                int pct;
                                // Accuracy as a truncated whole percent. For example, 7 hits from
                                // 9 shots gives 700 / 9 = 77. Above level 0, bonus hits and bonus
                                // shots are added to both counts first.
                                if (level > 0) {
                                    pct = 100 * (Constants.hits + Constants.bonusHits) / (Constants.shots + Constants.bonusShots);
                                } else {
                                    pct = 100 * Constants.hits / Constants.shots;
                                }
                                if (level == 0) {
                                    int[] result = new int[4];
                                    // result[i] is 1 when pct reaches gradeThresholds[i]. The
                                    // weighted sum then gives 15 for threshold 0 and 10 for each
                                    // of the others.
                                    for (int i = 0; i < 4; i++) {
                                        if (pct >= gradeThresholds[i]) {
                                            result[i] = 1;
                                        } else {
                                            result[i] = 0;
                                        }
                                    }
                                    matchResult = 0;
                                    // The sum reaches 22 with threshold 0 plus at least one other
                                    // (25 or more), or with all three others (30). Two of the
                                    // others alone give 20 and do not set matchResult.
                                    if (15 * result[0] + 10 * (result[1] + result[3] + result[2]) >= 22) {
                                        matchResult = 1;
                                    }
                                }
                                int slot1Bonus = 0;
                                int slot2Bonus = 0;
                                // Scores every board row above level 4. At levels 4 and below only
                                // row 0, the player, is scored.
                                for (int player = 0; player < (level > 4 ? unitCount : 1); player++) {
                                    if (level > 0) {
                                        if (player != 0) {
                                            // Rows other than the player's get a random accuracy
                                            // of 60 to 99. The remainder of nextRandom() % 40 lies
                                            // in -39..39, and its absolute value in 0..39.
                                            pct = 60 + Math.abs(nextRandom() % 40);
                                        }
                                        // Each weight adds weight × 2.5 % of pct. For example,
                                        // weight 2 with pct 80 gives (2*5*80 >> 1) / 100 = 400 /
                                        // 100 = 4. The product is halved before the division, and
                                        // the integer result truncates.
                                        int baseBonus = (units[player][7] * 5 * pct >> 1) / 100;
                                        slot1Bonus = (units[player][8] * 5 * pct >> 1) / 100;
                                        slot2Bonus = (units[player][9] * 5 * pct >> 1) / 100;
                                        // The base bonus is folded into pct, so the slot 1 and
                                        // slot 2 bonuses later stack on top of it.
                                        pct += baseBonus;
                                        if (level <= 4) {
                                            matchResult = 0;
                                            // At levels 1 to 4 the round is won when pct reaches
                                            // 50 + 3 × level. For example, level 2 needs 56.
                                            if (pct >= 50 + level * 3) {
                                                matchResult = 1;
                                            }
                                        }
                                    }
                                    scores[player] = 0;
                                    byte start = 0;
                                    byte end = 3;
                                    // Levels 1 to 4 score only the active slot, while level 0 and
                                    // levels above 4 score all four slots.
                                    if (level > 0 && level <= 4) {
                                        start = activeSlot;
                                        end = activeSlot;
                                    }
                                    for (int i = start; i <= end; i++) {
                                        int points;
                                        if (level > 0) {
                                            points = pct + (i == 1 ? slot1Bonus : i == 2 ? slot2Bonus : 0);
                                        } else {
                                            points = pct;
                                        }
                                        scores[player] += points;
                                        if (player == 0) {
                                            // quarter of the slot's range, used to map the points onto 1..5
                                            int step = (gradeRanges[i][1] - gradeRanges[i][0]) / 4;
                                            grades[i] = (byte) (1 + (points - gradeRanges[i][0]) / step);
                                            if (grades[i] < 1) {
                                                grades[i] = 1;
                                            } else if (grades[i] > 5) {
                                                grades[i] = 5;
                                            }
                                        }
                                    }
                                }
                                // Levels 1 to 4 store only the active slot's grade, zero-based.
                                // Otherwise pickIndex restarts at 0, the four slots are reordered
                                // at random and all four grades are stored.
                                if (level != 0 && level <= 4) {
                                    slotStates[activeSlot] = (byte) (grades[activeSlot] - 1);
                                } else {
                                    pickIndex = 0;
                                    // random order of the four slots, no slot twice
                                    byte[] order = new byte[4];
                                    for (byte i = 0; i < 4; i++) {
                                        order[i] = (byte) Math.abs(nextRandom() % 4);
                                        if (i == 1) {
                                            while (order[i] == order[i - 1]) {
                                                order[i] = (byte) Math.abs(nextRandom() % 4);
                                            }
                                        } else if (i == 2) {
                                            while (order[i] == order[i - 1]
                                                    || order[i] == order[i - 2]) {
                                                order[i] = (byte) Math.abs(nextRandom() % 4);
                                            }
                                        } else if (i == 3) {
                                            while (order[i] == order[i - 1]
                                                    || order[i] == order[i - 2]
                                                    || order[i] == order[i - 3]) {
                                                order[i] = (byte) Math.abs(nextRandom() % 4);
                                            }
                                        }
                                        slotOrder[i] = order[i];
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        slotStates[i] = (byte) (grades[i] - 1);
                                    }
                                }
                                messagePool = null;
                                pickSlotMessage();
                                break;
                            }
                        case 4:
                            // Above level 4, ranking starts: phase 5 with a fresh animation. Each
                            // row gets a bonus of column 10's weight × 2.5 % of its total,
                            // computed like the slot bonuses, and totalScore gets the sum of
                            // all bonused totals.
                            if (level > 4) {
                                roundPhase = 5;
                                animOffset = 0;
                                animating = true;
                                animStep = 0;
                                setupPrompt();
                                resultShown = false;
                                bonusScores = new int[unitCount];
                                for (byte i = 0; i < unitCount; i++) {
                                    bonusScores[i] = (units[i][10] * 5 * scores[i] >> 1) / 100;
                                }
                                totalScore = 0;
                                eliminated = new byte[level >= 8 ? 1 : level >= 6 ? 2 : 4];
                                for (byte i = 0; i < scores.length; i++) {
                                    scores[i] += bonusScores[i];
                                    totalScore += scores[i];
                                }
                                // A copy is sorted, so scores keeps its row order.
                                int[] sorted = new int[scores.length];
                                for (byte i = 0; i < scores.length; i++) {
                                    sorted[i] = scores[i];
                                }
                                byte[] rowOrder = new byte[unitCount];
                                for (byte i = 0; i < unitCount; i++) {
                                    rowOrder[i] = i;
                                }
                                // sort ascending by amount, keeping the indices alongside
                                for (byte i = 0; i < unitCount; i++) {
                                    for (byte j = 0; j < sorted.length - 1; j++) {
                                        if (sorted[j] > sorted[j + 1]) {
                                            int swapScore = sorted[j + 1];
                                            sorted[j + 1] = sorted[j];
                                            sorted[j] = swapScore;
                                            byte swapRow = rowOrder[j + 1];
                                            rowOrder[j + 1] = rowOrder[j];
                                            rowOrder[j] = swapRow;
                                        }
                                    }
                                }
                                // The player wins unless row 0 is among the eliminated.length lowest
                                // totals. For example, at level 8 only the single lowest total
                                // loses.
                                matchResult = 1;
                                for (byte i = 0; i < eliminated.length; i++) {
                                    eliminated[i] = rowOrder[i];
                                    if (eliminated[i] == 0) {
                                        matchResult = 0;
                                    }
                                }
                                setSlotStates((byte) 1);
                                break;
                            }
                            // Levels 4 and below skip ranking and go straight to the result phase.
                            roundPhase = 6;
                            endRound();
                            break;
                        case 5:
                            roundPhase = 6;
                            endRound();
                            break;
                        case 6:
                            // On a win before level 9 while stageCleared is set, new extraUnits are
                            // dealt below level 4: four rows below level 2 and three at levels 2
                            // and 3. Level 4 drops them instead. The level then advances and is
                            // saved.
                            if (matchResult == 1) {
                                if (level < 9 && stageCleared) {
                                    if (level < 4) {
                                        int rowCount = 4;
                                        if (level >= 2) {
                                            rowCount = 3;
                                        }
                                        extraUnits = new byte[rowCount][6];
                                        byte ownCell = 0;
                                        // The nine cells of a 3×3 grid, one list per side. The
                                        // player's own cell is removed from its side's list so no
                                        // dealt row can take it. If no entry matches, ownCell stays 0
                                        // and the first cell is removed instead.
                                        byte[][] side0Cells = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                                        byte[][] side1Cells = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                                        for (byte i = 0; i < side0Cells.length; i++) {
                                            if (side0Cells[i][0] == units[0][3] && side0Cells[i][1] == units[0][4]) {
                                                ownCell = i;
                                            }
                                        }
                                        if (units[0][0] == 0) {
                                            byte[][] remaining = new byte[side0Cells.length - 1][2];
                                            for (byte i = 0; i < side0Cells.length - 1; i++) {
                                                if (i < ownCell) {
                                                    remaining[i] = side0Cells[i];
                                                } else {
                                                    remaining[i] = side0Cells[i + 1];
                                                }
                                            }
                                            side0Cells = remaining;
                                        } else {
                                            byte[][] remaining = new byte[side1Cells.length - 1][2];
                                            for (byte i = 0; i < side1Cells.length - 1; i++) {
                                                if (i < ownCell) {
                                                    remaining[i] = side1Cells[i];
                                                } else {
                                                    remaining[i] = side1Cells[i + 1];
                                                }
                                            }
                                            side1Cells = remaining;
                                        }
                                        for (byte i = 0; i < rowCount; i++) {
                                            // Each row gets a random side, pattern and kind, plus
                                            // a grid cell drawn from its side's list and then
                                            // removed, so rows on the same side never share a
                                            // cell. With eight cells per side and at most four
                                            // rows, the lists never run out.
                                            extraUnits[i][0] = (byte) Math.abs(nextRandom() % 2);
                                            extraUnits[i][1] = (byte) Math.abs(nextRandom() % hairFrames.length);
                                            extraUnits[i][2] = (byte) Math.abs(nextRandom() % faceFrames.length);
                                            if (extraUnits[i][0] == 0) {
                                                byte pick = (byte) Math.abs(nextRandom() % side0Cells.length);
                                                extraUnits[i][3] = side0Cells[pick][0];
                                                extraUnits[i][4] = side0Cells[pick][1];
                                                byte[][] remaining = new byte[side0Cells.length - 1][2];
                                                for (byte k = 0; k < side0Cells.length - 1; k++) {
                                                    if (k < pick) {
                                                        remaining[k] = side0Cells[k];
                                                    } else {
                                                        remaining[k] = side0Cells[k + 1];
                                                    }
                                                }
                                                side0Cells = remaining;
                                            } else {
                                                byte pick = (byte) Math.abs(nextRandom() % side1Cells.length);
                                                extraUnits[i][3] = side1Cells[pick][0];
                                                extraUnits[i][4] = side1Cells[pick][1];
                                                byte[][] remaining = new byte[side1Cells.length - 1][2];
                                                for (byte k = 0; k < side1Cells.length - 1; k++) {
                                                    if (k < pick) {
                                                        remaining[k] = side1Cells[k];
                                                    } else {
                                                        remaining[k] = side1Cells[k + 1];
                                                    }
                                                }
                                                side1Cells = remaining;
                                            }
                                            extraUnits[i][5] = (byte) Math.abs(nextRandom() % gearFrames.length);
                                        }
                                    } else if (level == 4) {
                                        extraUnits = null;
                                    }
                                    level++;
                                    saveGame();
                                    stageCleared = false;
                                }
                                // After handling a win, the round ends in phase 7 with the option
                                // keys, replacing the move and level keys.
                                releaseMoveKeys();
                                releaseLevelKeys();
                                queueOptionKeys();
                                roundPhase = 7;
                                break;
                            }
                            // A lost round returns to play with the move and aux keys. Above level
                            // 2 it enters phase 1 with 3000 ticks and countdownSteps 1, which becomes 3 at
                            // level 5 and 2 at level 6. Levels up to 2 enter phase 2.
                            queueMoveKeys();
                            queueMenuAuxKeys();
                            if (level > 2) {
                                countdownTimer = 3000;
                                countdownSteps = 1;
                                if (level == 5) {
                                    countdownSteps = 3;
                                } else if (level == 6) {
                                    countdownSteps = 2;
                                }
                                roundPhase = 1;
                                break;
                            }
                            roundPhase = 2;
                            break;
                        case 8:
                            // Leaving phase 8 saves first, then returns to play by the same level
                            // rule as a lost round.
                            saveGame();
                            releaseOptionKeys();
                            queueMoveKeys();
                            queueMenuAuxKeys();
                            if (level > 2) {
                                countdownTimer = 3000;
                                countdownSteps = 1;
                                if (level == 5) {
                                    countdownSteps = 3;
                                } else if (level == 6) {
                                    countdownSteps = 2;
                                }
                                roundPhase = 1;
                                break;
                            }
                            roundPhase = 2;
                            break;
                        default:
                            break;
                    }
                    // Resource 40 is loaded only when the new phase is the playing phase for this
                    // level or phase 7. Stage 1 tests the same condition to build screen 58.
                    if ((level > 2 && roundPhase == 1)
                            || (level <= 2 && roundPhase == 2)
                            || roundPhase == 7) {
                        GameCanvas.loadResource(40);
                    }
                    return 1;
                }
                if (stage == 1) {
                    // Entering play clears the round state: pose values, pose offsets, forceFinalPose,
                    // eventIndex and statGain, with the slot states set to 1.
                    if ((level > 2 && roundPhase == 1)
                            || (level <= 2 && roundPhase == 2)) {
                        lowerPose = 0;
                        upperPose = 0;
                        facePose = 0;
                        upperX = 0;
                        upperY = 0;
                        lowerX = 0;
                        lowerY = 0;
                        forceFinalPose = false;
                        setSlotStates((byte) 1);
                        eventIndex = -1;
                        statGain = null;
                        resetState();
                    }
                    // Music follows the new phase: 63 for phases 7 and 8, 64 for 1 and 2, and 65,
                    // 66 or 67 for phases 3, 4 and 5. Nothing is started once pauseRequested is true.
                    if (!pauseRequested) {
                        if (roundPhase != 7 && roundPhase != 8) {
                            if (roundPhase != 1 && roundPhase != 2) {
                                if (roundPhase == 3) {
                                    GameCanvas.playMusic(65, -1);
                                } else if (roundPhase == 4) {
                                    GameCanvas.playMusic(66, -1);
                                } else if (roundPhase == 5) {
                                    GameCanvas.playMusic(67, -1);
                                }
                            } else {
                                GameCanvas.playMusic(64, -1);
                            }
                        } else {
                            GameCanvas.playMusic(63, -1);
                        }
                    }
                    // Phases 3 to 6 build no new screen here. Only entering play or phase 7
                    // rebuilds screen 58.
                    if ((level > 2 && roundPhase == 1)
                            || (level <= 2 && roundPhase == 2)
                            || roundPhase == 7) {
                        buildScreen(58);
                    }
                    return 0;
                }
            case 51:
                // Stage 0 stops music, frees resource 40 and swaps the action keys, or the move
                // and level keys, for the option keys. In stage 1, an editing session at level 1
                // queues entry 434, and a session that is not editing advances the turn.
                if (stage == 0) {
                    GameCanvas.stopMusic();
                    GameCanvas.freeResource(40);
                    if (roundPhase == 8) {
                        releaseActionKeys();
                    } else {
                        releaseMoveKeys();
                        releaseLevelKeys();
                    }
                    queueOptionKeys();
                    return 1;
                }
                if (stage == 1) {
                    minigame = -1;
                    if (editing && level == 1) {
                        enqueueEntry(434, -1, 5);
                    }
                    if (!editing) {
                        advanceTurn();
                    }
                    resetState();
                    GameCanvas.playMusic(63, -1);
                    return 0;
                }
            case 52:
                // The option keys are dropped only in gameMode 0, and the action keys are always
                // queued. Stage 1 starts the chosenMinigame event once and clears it.
                if (stage == 0) {
                    GameCanvas.stopMusic();
                    if (gameMode == 0) {
                        releaseOptionKeys();
                    }
                    queueActionKeys();
                    return 1;
                }
                if (stage == 1) {
                    switch (chosenMinigame) {
                        case 0:
                            Constants.startFirstEvent();
                            break;
                        case 1:
                            Constants.startSecondEvent();
                            break;
                        case 2:
                            Constants.startThirdEvent();
                            break;
                        case 3:
                            Constants.startFourthEvent();
                            break;
                        case 4:
                            Constants.startFifthEvent();
                            break;
                        default:
                            break;
                    }
                    chosenMinigame = -1;
                    return 0;
                }
            case 20:
                // Stages 0 and 1 do no work, so the ad list is built on the third call.
                if (stage == 0) {
                    return 1;
                }
                if (stage == 1) {
                    return 2;
                }
                if (stage == 2) {
                    // adColumn becomes the first adLocales entry equal to text 17 in upper case. With
                    // no match, adColumn keeps its previous value.
                    String text = GameCanvas.getText(17).toUpperCase();
                    for (int k = 0; k < adLocales.length; k++) {
                        if (adLocales[k].equals(text)) {
                            adColumn = k;
                            break;
                        }
                    }
                    adCount = 0;
                    for (int k = 0; k < adDescriptions.length; k++) {
                        if (adDescriptions[k][adColumn] != null) {
                            adCount++;
                        }
                    }
                    // Each image URL in column adColumn is loaded. A failed load stores null rather
                    // than aborting the list.
                    if (adImageUrls != null) {
                        for (int k = 0; k < adImageUrls.length; k++) {
                            if (adImageUrls[k][adColumn] != null) {
                                try {
                                    adImages[k][adColumn] = Image.createImage(adImageUrls[k][adColumn]);
                                } catch (Exception e) {
                                    adImages[k][adColumn] = null;
                                }
                            }
                        }
                    }
                    adRow = 0;
                    buildScreen(17);
                    return 0;
                }
            case 19:
                // Every ad image is dropped and resource 42 is freed before returning to screen
                // 15.
                for (int k = 0; k < adImages.length; k++) {
                    for (int m = 0; m < adImages[k].length; m++) {
                        adImages[k][m] = null;
                    }
                }
                GameCanvas.freeResource(42);
                buildScreen(15);
                return 0;
            case 24:
            // These events just rebuild the screen whose id equals the event id.
            case 25:
            case 48:
                buildScreen(eventId);
                return 0;
            case 32:
                // Rebuilds the remembered screen. Stage 1 then restores its scroll position and
                // selection and resets the stored values to 0 and -1.
                if (stage == 0) {
                    pauseRequested = false;
                    buildScreen(savedScreenId);
                    return 1;
                }
                if (stage == 1) {
                    if (savedScreenId != 34 && savedScreenId != 35 && savedScreenId != 36) {
                        GameCanvas.playMusic(62, -1);
                    } else {
                        GameCanvas.playMusic(63, -1);
                    }
                    menu.topIndex = savedMenuOffset;
                    menu.setSelection(savedMenuIndex);
                    savedMenuOffset = 0;
                    savedMenuIndex = -1;
                    return 0;
                }
                break;
            case 38:
                // On screen 34 the chosen slot is written into the player's columns 7 to 11. All
                // five are zeroed and one is set to 1, and mainStat becomes that column minus
                // 7. For example, talent 1 sets column 9 and slot 2, and talent 3 sets
                // column 8 and slot 1. freePoints restarts at 3.
                if (menu.screenId == 34) {
                    freePoints = 3;
                    units[0][7] = 0;
                    units[0][10] = 0;
                    units[0][11] = 0;
                    units[0][8] = 0;
                    units[0][9] = 0;
                    switch (talent) {
                        case 0:
                            units[0][7]++;
                            mainStat = 0;
                            break;
                        case 1:
                            units[0][9]++;
                            mainStat = 2;
                            break;
                        case 2:
                            units[0][11]++;
                            mainStat = 4;
                            break;
                        case 3:
                            units[0][8]++;
                            mainStat = 1;
                            break;
                        case 4:
                            units[0][10]++;
                            mainStat = 3;
                            break;
                        default:
                            break;
                    }
                    buildScreen(35);
                } else if (menu.screenId == 35) {
                    buildScreen(36);
                } else if (menu.screenId == 36) {
                    // Screen 36 queues entry 131 while freePoints is above 0. Otherwise it deals
                    // the other rows, sets level 0 and enters state 6.
                    if (freePoints > 0) {
                        enqueueEntry(131, -1, 5);
                    } else {
                        GameCanvas.stopMusic();
                        byte ownCell = 0;
                        byte[][] side0Cells = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                        byte[][] side1Cells = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                        for (byte i = 0; i < side0Cells.length; i++) {
                            if (side0Cells[i][0] == units[0][3] && side0Cells[i][1] == units[0][4]) {
                                ownCell = i;
                            }
                        }
                        if (units[0][0] == 0) {
                            byte[][] remaining = new byte[side0Cells.length - 1][2];
                            for (byte i = 0; i < side0Cells.length - 1; i++) {
                                if (i < ownCell) {
                                    remaining[i] = side0Cells[i];
                                } else {
                                    remaining[i] = side0Cells[i + 1];
                                }
                            }
                            side0Cells = remaining;
                        } else {
                            byte[][] remaining = new byte[side1Cells.length - 1][2];
                            for (byte i = 0; i < side1Cells.length - 1; i++) {
                                if (i < ownCell) {
                                    remaining[i] = side1Cells[i];
                                } else {
                                    remaining[i] = side1Cells[i + 1];
                                }
                            }
                            side1Cells = remaining;
                        }
                        // Pools of entry indices 0 to 8 for each side, sized from the companionNameIds
                        // rows, and a pool of statPresets row indices. Each index is removed once
                        // drawn, so no two rows share one.
                        byte[] side0Entries = new byte[companionNameIds[0].length];
                        for (byte i = 0; i < companionNameIds[0].length; i++) {
                            side0Entries[i] = i;
                        }
                        byte[] side1Entries = new byte[companionNameIds[1].length];
                        for (byte i = 0; i < companionNameIds[1].length; i++) {
                            side1Entries[i] = i;
                        }
                        byte[] presetRows = new byte[statPresets.length];
                        for (byte i = 0; i < statPresets.length; i++) {
                            presetRows[i] = i;
                        }
                        // deal the other players random attributes, each cell and entry used once
                        for (byte i = 1; i < units.length; i++) {
                            // Side 0 is eligible while it still has item entries, and side 1
                            // likewise. When both are eligible the side is random, and when only
                            // side 0 is, it is forced to 0.
                            boolean side0Open = side0Entries.length > 0
                                    && (legFrames == null || legFrames.length < 3 || side0Cells.length > 0);
                            boolean side1Open = side1Entries.length > 0
                                    && (legFrames == null || legFrames.length < 3 || side1Cells.length > 0);
                            if (side0Open && side1Open) {
                                units[i][0] = (byte) Math.abs(nextRandom() % 2);
                            } else if (side0Open) {
                                units[i][0] = 0;
                            } else {
                                units[i][0] = 1;
                            }
                            units[i][1] = (byte) Math.abs(nextRandom() % hairFrames.length);
                            units[i][2] = (byte) Math.abs(nextRandom() % faceFrames.length);
                            // A grid cell is drawn from the chosen side's list and removed, the
                            // same way as for extraUnits.
                            if (units[i][0] == 0) {
                                byte pick = (byte) Math.abs(nextRandom() % side0Cells.length);
                                units[i][3] = side0Cells[pick][0];
                                units[i][4] = side0Cells[pick][1];
                                byte[][] remaining = new byte[side0Cells.length - 1][2];
                                for (byte k = 0; k < side0Cells.length - 1; k++) {
                                    if (k < pick) {
                                        remaining[k] = side0Cells[k];
                                    } else {
                                        remaining[k] = side0Cells[k + 1];
                                    }
                                }
                                side0Cells = remaining;
                            } else {
                                byte pick = (byte) Math.abs(nextRandom() % side1Cells.length);
                                units[i][3] = side1Cells[pick][0];
                                units[i][4] = side1Cells[pick][1];
                                byte[][] remaining = new byte[side1Cells.length - 1][2];
                                for (byte k = 0; k < side1Cells.length - 1; k++) {
                                    if (k < pick) {
                                        remaining[k] = side1Cells[k];
                                    } else {
                                        remaining[k] = side1Cells[k + 1];
                                    }
                                }
                                side1Cells = remaining;
                            }
                            units[i][5] = (byte) Math.abs(nextRandom() % gearFrames.length);
                            // The entry index comes from the same side's pool and is removed after
                            // the draw.
                            if (units[i][0] == 0) {
                                byte pick = (byte) Math.abs(nextRandom() % side0Entries.length);
                                units[i][6] = side0Entries[pick];
                                byte[] remaining = new byte[side0Entries.length - 1];
                                for (byte k = 0; k < side0Entries.length - 1; k++) {
                                    if (k < pick) {
                                        remaining[k] = side0Entries[k];
                                    } else {
                                        remaining[k] = side0Entries[k + 1];
                                    }
                                }
                                side0Entries = remaining;
                            } else {
                                byte pick = (byte) Math.abs(nextRandom() % side1Entries.length);
                                units[i][6] = side1Entries[pick];
                                byte[] remaining = new byte[side1Entries.length - 1];
                                for (byte k = 0; k < side1Entries.length - 1; k++) {
                                    if (k < pick) {
                                        remaining[k] = side1Entries[k];
                                    } else {
                                        remaining[k] = side1Entries[k + 1];
                                    }
                                }
                                side1Entries = remaining;
                            }
                            // Draws a random row index and copies five values from statPresets into
                            // columns 7 to 11, then removes that index from presetRows so the pool
                            // shrinks.
                            byte pick = (byte) Math.abs(nextRandom() % presetRows.length);
                            units[i][7] = statPresets[presetRows[pick]][0];
                            units[i][8] = statPresets[presetRows[pick]][1];
                            units[i][9] = statPresets[presetRows[pick]][2];
                            units[i][10] = statPresets[presetRows[pick]][3];
                            units[i][11] = statPresets[presetRows[pick]][4];
                            byte[] remaining = new byte[presetRows.length - 1];
                            for (byte k = 0; k < presetRows.length - 1; k++) {
                                if (k < pick) {
                                    remaining[k] = presetRows[k];
                                } else {
                                    remaining[k] = presetRows[k + 1];
                                }
                            }
                            presetRows = remaining;
                        }
                        // Dealing ends a new game: level 0 is saved, the intro keys are dropped
                        // and the canvas moves to state 6.
                        level = 0;
                        saveGame();
                        releaseIntroKeys();
                        GameCanvas.setState(6);
                    }
                }
                return 0;
            case 40:
                popupShown = false;
                // In a match and not paused, this does the phase's follow-up and resumes.
                // Otherwise it rebuilds lastScreenId and restores the selection stored in confirmedIndex.
                if (roundPhase != 0 && !paused) {
                    if (roundPhase == 2 && statGain != null) {
                        nextPhasePending = true;
                    } else if (roundPhase == 3) {
                        // In phase 3, minigame 4 with noteIntroPending queues entry 70, and
                        // minigame 0 with sequenceIntroPending queues entry 71. Each flag is cleared
                        // when used, so its entry is queued once.
                        if (minigame == 4 && noteIntroPending) {
                            noteIntroPending = false;
                            enqueueEntry(70, -1, 5);
                        } else if (minigame == 0 && sequenceIntroPending) {
                            sequenceIntroPending = false;
                            enqueueEntry(71, -1, 5);
                        }
                    } else if (roundPhase == 5 && resultShown) {
                        nextPhasePending = true;
                    } else if (roundPhase == 8) {
                        // In phase 8, a set failed flag is cleared and the canvas goes to state 51.
                        // Otherwise the turn advances only when the turns are used up, chosenOption is -1 and
                        // messageCount is 0 or below.
                        if (failed) {
                            failed = false;
                            GameCanvas.setState(51);
                        } else if (roundPhase == 8
                                && turnsLeft <= 0
                                && chosenOption == -1
                                && messageCount <= 0) {
                            advanceTurn();
                        }
                    }
                    resetState();
                    return 0;
                }
                buildScreen(lastScreenId);
                menu.setSelection(confirmedIndex);
                return 0;
            case 41:
                popupShown = false;
                if (roundPhase == 8) {
                    // With chosenMinigame set, chosenOption is recorded at slotOptions[weekTurns - turnsLeft]
                    // while more than one turn remains, then turnsLeft drops and the canvas goes to
                    // state 52. For example, with weekTurns 3, turnsLeft 3 writes slot 0 and turnsLeft 2
                    // writes slot 1.
                    if (chosenMinigame != -1) {
                        if (turnsLeft > 1) {
                            slotOptions[weekTurns - turnsLeft] = chosenOption;
                        }
                        turnsLeft--;
                        GameCanvas.setState(52);
                    } else if (editing && menuCursor == 2) {
                        enqueueEntry(446, -1, 7);
                    } else if (confirmMode) {
                        confirmMode = false;
                        turnsLeft--;
                        if (level == 4) {
                            for (byte i = 0; i < unitCount; i++) {
                                raiseStat(i, (byte) 4, (byte) 1);
                                raiseStat(i, (byte) 0, (byte) 1);
                            }
                        } else if (level == 9) {
                            for (byte i = 0; i < unitCount; i++) {
                                raiseStat(i, (byte) 3, (byte) 1);
                                raiseStat(i, (byte) 1, (byte) 1);
                            }
                        }
                        advanceTurn();
                    }
                } else if (roundPhase == 2) {
                    // Events 41 and 42 take opposite choices, and choicesSwapped decides which one
                    // takes choice 1.
                    applyEventChoice((byte) (choicesSwapped ? 1 : 0));
                }
                resetState();
                return 0;
            case 42:
                popupShown = false;
                if (roundPhase == 8) {
                    // Event 42 cancels instead: it drops chosenMinigame with chosenOption, or else
                    // clears confirmMode without spending a turn.
                    if (chosenMinigame != -1) {
                        chosenMinigame = -1;
                        chosenOption = -1;
                    } else if (confirmMode) {
                        confirmMode = false;
                    }
                } else if (roundPhase == 2) {
                    applyEventChoice((byte) (choicesSwapped ? 0 : 1));
                }
                resetState();
                return 0;
            case 43:
                popupShown = false;
                // Levels 1 to 4, or pickIndex of 4 or more, set nextPhasePending instead of picking another
                // cell.
                if ((level != 0 && level <= 4) || pickIndex >= 4) {
                    nextPhasePending = true;
                } else {
                    pickSlotMessage();
                }
                resetState();
                return 0;
            case 53:
                buildScreen(eventId);
                return 0;
            case 54:
                detailLines = null;
                if (!detailSeen) {
                    enqueueEntry(489, -1, 0);
                    detailSeen = true;
                }
                resetState();
                return 0;
            case 59:
                if (stage == 0) {
                    // Builds the record text table once per visit. Layout 0 gives three lines (title
                    // text, the player's name, record text), and layout 1 gives two, leaving the
                    // third null. Any other layout leaves its row null.
                    if (!recordArgsBuilt) {
                        recordIndex = 0;
                        if (extraRecords != null) {
                            recordArgs = new String[(byte) extraRecords.length][3];
                            for (byte k = 0; k < recordArgs.length; k++) {
                                byte layout = extraRecords[k][1];
                                byte textIndex = extraRecords[k][3];
                                byte recordKind = extraRecords[k][2];
                                if (layout == 0) {
                                    recordArgs[k][0] = GameCanvas.getText(recordTitleIds[recordKind]);
                                    recordArgs[k][1] = GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]);
                                    recordArgs[k][2] = GameCanvas.getText(recordTextIds[recordKind][textIndex]);
                                } else if (layout == 1) {
                                    recordArgs[k][0] = GameCanvas.getText(recordTitleIds[recordKind]);
                                    recordArgs[k][1] = GameCanvas.getText(recordTextIds[recordKind][textIndex]);
                                }
                            }
                        }
                        recordArgsBuilt = true;
                    }
                    return 1;
                }
                if (stage == 1) {
                    // At level 1 or below, entry 487 is queued instead of showing screen 59.
                    if (level <= 1) {
                        enqueueEntry(487, -1, 0);
                    } else {
                        buildScreen(eventId);
                    }
                    return 0;
                }
                return 0;
            case 60:
                // Dropping the table and recordArgsBuilt makes the next event 59 rebuild it. Entry 486 is
                // queued only on the first visit.
                recordArgs = null;
                recordArgsBuilt = false;
                if (!recordsSeen) {
                    enqueueEntry(486, -1, 0);
                    recordsSeen = true;
                }
                resetState();
                return 0;
            case 61:
                {
                    // Records 1 at slotOptions[weekTurns - turnsLeft] while more than one turn remains,
                    // then spends one.
                    if (turnsLeft > 1) {
                        slotOptions[weekTurns - turnsLeft] = 1;
                    }
                    turnsLeft--;
                    // Choice 1 bumps the player's counter 4. Above level 1 it queues each text of
                    // levelOptionIds row level - 2, with the player's name as argument. For
                    // example, with five rows, level 8 uses row 6 - 5 = 1. At level 1 or below it
                    // queues entry 520 and sets hudCursor 2 and optionStates[2] 0.
                    if (menu.getChoice() == 1) {
                        raiseStat((byte) 0, (byte) 4, (byte) 1);
                        if (level > 1) {
                            int row = level - 2 < levelOptionIds.length ? level - 2 : level - 2 - levelOptionIds.length;
                            for (byte i = 0; i < levelOptionIds[row].length; i++) {
                                enqueueTextEntry(levelOptionIds[row][i], -1, new String[]{
                                        GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                            }
                        } else {
                            enqueueTextEntry(520, -1, new String[]{
                                    GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                            hudCursor = 2;
                            optionStates[2] = 0;
                        }
                    } else if (menu.getChoice() == 2) {
                        // Choice 2 bumps counter 3 and queues the alternateOptionIds row, chosen
                        // by the same wrapping rule. Any other choice only spends the turn.
                        raiseStat((byte) 0, (byte) 3, (byte) 1);
                        int row = level - 2 < alternateOptionIds.length ? level - 2 : level - 2 - alternateOptionIds.length;
                        for (byte i = 0; i < alternateOptionIds[row].length; i++) {
                            enqueueTextEntry(alternateOptionIds[row][i], -1, new String[]{
                                    GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                        }
                    }
                    popupShown = false;
                    resetState();
                    return 0;
                }
            case 62:
                if (stage == 0) {
                    // Frees only the last loaded page resource, then shows screen 14 with mode 3
                    // in the next stage.
                    GameCanvas.freeResource(splashResourceIds[splashResourceIds.length - 1]);
                    return 1;
                }
                if (stage == 1) {
                    mode = 3;
                    buildScreen(14);
                    return 0;
                }
                return 0;
            default:
                return 0;
        }
        // Shared exit from a match, reached by event 5. Stage 0 drops the key group in use: the
        // action keys when minigame is set, the option keys in phase 8 (which also ends
        // editing), or else the move, aux and level keys. The default keys are then queued.
        if (stage == 0) {
            GameCanvas.stopMusic();
            if (minigame != -1) {
                releaseActionKeys();
            } else if (roundPhase == 8) {
                releaseOptionKeys();
                editing = false;
            } else {
                releaseMoveKeys();
                releaseMenuAuxKeys();
                releaseLevelKeys();
            }
            queueDefaultKeys();
            return 1;
        }
        // Stage 1 clears minigame and roundPhase to -1 so the next match starts from the
        // beginning, then shows screen 15 with music 62 and mode 3.
        if (stage == 1) {
            minigame = -1;
            roundPhase = -1;
            pauseRequested = false;
            mode = 3;
            buildScreen(15);
            GameCanvas.playMusic(62, -1);
            return 0;
        }
        return 0;
    }
}
