import javax.microedition.lcdui.Image;

/**
 * Holds the menu and round state as statics and turns menu commands into screen, key-set and phase
 * changes. The phase and stage values set here decide which branch every later command takes.
 */
public final class GameScreen {
    private Menu activeScreen = null;
    private final Menu buffer = new Menu();
    private static byte fillStep;
    private static int lastScreenId;
    private static byte colIndex;
    private static boolean active;
    private static boolean musicEnabled;
    private int phase2 = 1;
    private static byte difficulty2;
    private static byte cursor = 0;
    private static final int[] headerTextIds = {123, 122};
    private static final int[][] characterNameIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static byte activeSlot;
    private static final int[] itemTextIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    public static final short[] iconIds = {265, 251, 272, 258};
    private static final int[][] framePairs = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    private static final int[][] extraFramePairs = {{171, 172}, {174, 175}};
    private static final int[] barIds = {190, 170};
    private static int chosenSlot;
    private static byte[] extraData;
    private static final int[] levelTextIds = {759, 760, 761, 762, 763};
    private static int blinkLevel;
    private static boolean paused;
    private static int lastMenuId;
    private static int lastMenuIndex = -1;
    private static int mapIndex = 0;
    private int animTick = 0;
    private int offsetX;
    private int index;
    private long startTime;
    private static final int[] introCommands = {13, 14};
    private static final int[] delayTextIds = {218, 625};
    private static final int[] delayTimes = {3000, 3000};
    private boolean dirty;
    private static boolean disabled;
    private static byte floorTile;
    private static int[][] gridCells = new int[5][3];
    public static byte gameMode;
    public static byte stage;
    public static byte phase;
    private static boolean keyHeld = false;
    private static String[] commandNames;
    private static final int[] hintTextIds = {477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static byte entryIndex;
    private static String[][] labels2;
    private static boolean inMenu = false;
    private static boolean inGame = false;
    private static byte choice2;
    private static byte coinCount;
    private static byte cardCount;
    /**
     * One row per character, player first. Column 0 is the type (0 or 1), which picks the pair
     * pool and the characterNameIds and professionIconIds row. Columns 1 and 2 index bodyFrames
     * and headFrames, 3 and 4 hold one pair, 5 indexes backgroundFrames, 6 is an index drawn from
     * the professionIconIds row of the type, and 7 to 11 are stats.
     */
    public static byte[][] units;
    private static final int[][] professionIconIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
    private static byte[][] bonusData;
    private static int languageIndex;
    private static int adCount = 0;
    private static Image[][] adImages;
    private static int scrollStep = 1;
    private static String[] adLocales = null;
    private static String[][] adImageProps;
    private static String[][] adDescriptions;
    private static String[][] adUrls;
    private static boolean reverse;
    private static boolean boardDone;
    private static int pendingMenu = -1;
    private static boolean awaiting;
    public static byte activeUnit;
    /**
     * There is one rating per category, equal to the grade minus one, so each lies in 0 to 4.
     */
    public static byte[] ratings = new byte[4];
    private static int timer;
    private static byte roundType;
    private static int elapsed;
    private static int totalTime;
    private static int bonusTimer;
    private static boolean showBonus;
    private static byte bonusStep;
    private static byte moveCount;
    private static byte hitCount;
    private static final short[][] bodyFrames = {{460, 461, 462, 459}, {464, 465, 466, 463}, {468, 469, 470, 467},
            {740, 741, 742, 739}, {744, 745, 746, 743}, {748, 749, 750, 747}, {752, 753, 754, 751}};
    private static byte missCount;
    private static final short[][] headFrames;
    private static final short[][] cellTopA;
    private static final short[][] backgroundFrames;
    private static byte comboCount;
    private static byte bestCombo;
    private static byte selRow;
    private static byte selCol;
    private static byte[] roundScores;
    public static boolean roundStarted;
    private static byte[] grades;
    /**
     * There is one percentage per category; reaching it sets that category's flag in the stage 0
     * pass check.
     */
    private static final byte[] gradeThresholds;
    private static byte passed;
    /**
     * Per category, [0] is the value that earns grade 1 and [1] the top. The top must exceed the
     * low value by at least 4 so the grade step is not zero.
     */
    private static final byte[][] gradeRanges;
    private static byte drawCount;
    private static byte[] drawOrder;
    private static int[] scores;
    private static int[][] scoreTable;
    private static int[] luckBonus;
    private static int totalScore;
    private static byte[] eliminated;
    private static boolean stageCleared;
    private static byte[] pendingData;
    private static byte lastAction;
    private static byte roundNumber;
    private static byte depth;
    private static byte[] inputBuffer;
    private static byte[] flags2;
    private static byte cursorIndex;
    private static byte firstPick;
    private static byte secondPick;
    private static boolean confirmMode;
    private static byte actionCount;
    private static final int[][] acceptMessages;
    private static final int[][] declineMessages;
    private static final int[] journalTitleIds;
    private static final int[][] journalEntryIds;
    private static boolean confirmPending;
    private static byte[][] pageTable;
    public static boolean hintShown;
    public static boolean bonusShown;
    private static byte mode;
    public static byte background;
    public static boolean promptShown;
    private static byte[] pendingInput;

    // Handles a menu command; commands done in several steps are called with arg1 = 0, 1, ...
    // and return the next step to run, or 0 when done.
    public final int onCommand(int commandId, int arg1) {
        switch (commandId) {
            case 0:
                Engine.setState(2);
                return 0;
            case 1:
                // Steps 0 to introCommands.length - 1 push one intro command each, and the step
                // after the last sets menu keys and loads data. With two entries, steps 0 and 1
                // push and step 2 finishes.
                if (arg1 >= 0 && arg1 < introCommands.length) {
                    if (arg1 == 0) {
                        this.index = -1;
                        phase2 = 2;
                    }
                    Engine.pushCommand(introCommands[arg1]);
                    return arg1 + 1;
                }
                if (arg1 == introCommands.length) {
                    setMenuKeys();
                    loadGameData();
                    return 0;
                }
                return 0;
            case 2:
                if (arg1 == 0) {
                    Engine.addCommand(45);
                    Engine.addCommand(46);
                    return 1;
                }
                if (arg1 == 1) {
                    Engine.pushCommand(45);
                    Engine.pushCommand(46);
                    return 2;
                }
                if (arg1 == 2) {
                    // Screen 12, or no screen at all, leaves the menus: the screen reference is
                    // dropped, the engine is cleared and state 1 is entered. Any other screen goes
                    // back to menu 16.
                    if (activeScreen != null && activeScreen.screenId != 12) {
                        buildScreen(16);
                    } else {
                        activeScreen = null;
                        Engine.clearAll();
                        Engine.setState(1);
                    }
                    return 0;
                }
                return 0;
            case 3:
            case 4:
                // Command 3 turns both sound and music on and command 4 turns both off. Menu 15 is
                // rebuilt before screen 64 is shown.
                Engine.setSoundOn(commandId == 3);
                Engine.setMusicOn(commandId == 3);
                buildScreen(15);
                Engine.showScreen(64, -1);
                return 0;
            // This leaves the switch, so the shared two-step return to menu 15 at the end of the
            // method runs.
            case 5:
                break;
            case 6:
                if (arg1 == 0) {
                    Engine.clearScreen();
                    loadGameData();
                    Engine.addCommand(42);
                    Engine.addCommand(6);
                    Engine.addCommand(21);
                    Engine.addCommand(46);
                    Engine.addCommand(64);
                    Engine.pushCommand(41);
                    // Command 9 leaves stage at -1, so a fresh game in mode 0 gets the level keys
                    // for screens 34 to 36. Mode 1 instead starts with phase -1 and tab keys.
                    if (gameMode == 0 && stage < 0) {
                        setLevelKeys();
                    } else if (gameMode == 1) {
                        phase = -1;
                        setTabKeys();
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    background = -1;
                    // In mode 0 with no progress, the save is reset and screen 34 opens, the first
                    // of the 34, 35, 36 sequence driven by command 38; with progress, state 57 is
                    // entered. Mode 1 runs whichever start routine mode names.
                    if (gameMode == 0) {
                        if (stage < 0) {
                            resetSaveData();
                            blinkLevel = 0;
                            paused = false;
                            phase = 0;
                            fillStep = 0;
                            buildScreen(34);
                            Engine.showScreen(65, -1);
                            return 0;
                        }
                        Engine.setState(57);
                    } else if (mode > -1) {
                        switch (mode) {
                            case 0:
                                GameLogic.startGame();
                                break;
                            case 1:
                                GameLogic.setupLevel();
                                break;
                            case 2:
                                GameLogic.startPuzzle();
                                break;
                            case 3:
                                GameLogic.startRound();
                                break;
                            case 4:
                                GameLogic.startChallenge();
                                break;
                            default:
                                break;
                        }
                    }
                    // mode is cleared after any dispatch, so a later command 52 finds -1 and does
                    // not rerun the routine.
                    mode = -1;
                    dirty = false;
                    phase2 = 4;
                    resetScreen();
                    return 0;
                }
                return 0;
            // This wipes progress. Stage -1 makes command 6 treat the next start as new, and the
            // per-stage data is dropped before saveGameData runs.
            case 9:
                stage = -1;
                firstPick = -1;
                secondPick = -1;
                resetSaveData();
                bonusData = null;
                activeUnit = -1;
                extraData = null;
                pageTable = null;
                saveGameData();
                pendingData = null;
                // musicEnabled is consumed here. When it is set, it is cleared, gameMode goes back
                // to 0 and state 6 is entered instead of menu 15.
                if (musicEnabled) {
                    gameMode = 0;
                    musicEnabled = false;
                    Engine.setState(6);
                } else {
                    buildScreen(15);
                }
                return 0;
            case 10:
            case 13:
                // Sound and music are flipped together, and the current item is relabelled from
                // the sound state. Step 1 runs only when sound ended up on, and activeScreen must
                // not be null.
                if (arg1 == 0) {
                    Engine.setSoundOn(!Engine.isSoundOn());
                    Engine.setMusicOn(!Engine.isMusicOn());
                    MenuItem menuItem = activeScreen.currentItem();
                    menuItem.setLabel(Engine.text(Engine.isSoundOn() ? 20 : 21), menuItem.style.color);
                    if (Engine.isSoundOn()) {
                        return 1;
                    }
                    return 0;
                }
                if (arg1 == 1) {
                    // Screen 64 is shown again only when dirty is false and phase2 is 3.
                    if (!dirty && phase2 == 3) {
                        Engine.showScreen(64, -1);
                    }
                    return 0;
                }
                return 0;
            case 18: // open the selected link
                try {
                    // If the request or finish throws, the exception is dropped and the midlet
                    // keeps running. finish is reached only when the request returned.
                    Engine.midlet.platformRequest(adUrls[cursor][languageIndex]);
                    Engine.finish();
                } catch (Exception ex) {
                }
                return 0;
            case 44:
                // Step 0 swaps the key set the current phase uses for the level keys. Command 45
                // undoes exactly this swap, so the two branches must stay mirrored.
                if (arg1 == 0) {
                    if (phase == 8) {
                        if (background == -1) {
                            clearItemKeys();
                        } else {
                            clearTabKeys();
                        }
                    } else {
                        clearBattleKeys();
                        if (phase < 4) {
                            clearMapKeys();
                        } else {
                            clearResultKeys();
                        }
                    }
                    setLevelKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = true;
                    buildScreen(36);
                    return 0;
                }
            case 45:
                // This restores the key set command 44 removed. In phase 8 that is item keys
                // without a background and tab keys with one. Otherwise it is battle keys plus map
                // keys before phase 4, or result keys from phase 4 on.
                if (arg1 == 0) {
                    clearLevelKeys();
                    if (phase == 8) {
                        if (background == -1) {
                            setItemKeys();
                        } else {
                            setTabKeys();
                        }
                    } else {
                        setBattleKeys();
                        if (phase < 4) {
                            setMapKeys();
                        } else {
                            setResultKeys();
                        }
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    active = false;
                    resetScreen();
                    return 0;
                }
            case 46:
                // Commands 46 and 47 form the same pair for the item keys alone: 46 switches to
                // level keys and opens screen 35, and 47 switches back.
                if (arg1 == 0) {
                    Engine.clearScreen();
                    clearItemKeys();
                    setLevelKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = true;
                    buildScreen(35);
                    Engine.showScreen(65, -1);
                    return 0;
                }
            case 47:
                if (arg1 == 0) {
                    clearLevelKeys();
                    setItemKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = false;
                    resetScreen();
                    return 0;
                }
            case 57:
                // Step 0 advances the phase and sets the keys for the new one. Step 1 resets the
                // round counters when play starts and shows the screen for the phase reached.
                if (arg1 == 0) {
                    Engine.clearScreen();
                    switch (phase) {
                        case -1:
                        case 0:
                            // From phase -1 or 0, stage 0 goes straight to play in phase 2; any
                            // other stage goes to phase 7 with item keys.
                            if (stage == 0) {
                                setBattleKeys();
                                setMapKeys();
                                phase = 2;
                                break;
                            }
                            setItemKeys();
                            phase = 7;
                            break;
                        case 2:
                            phase = 3;
                            GameLogic.startChallenge();
                            break;
                        case 3: {
                            clearMapKeys();
                            setResultKeys();
                            phase = 4;
                            // Moving from phase 3 to 4 turns the round result into per-player
                            // scores, a pass flag and per-category grades.
                            scores = new int[cardCount];
                            int percent;
                            // This is the percent of the possible score, with the bonus counted
                            // from stage 1 on. For example 30 + 10 out of 50 + 30 gives 100 * 40 /
                            // 80 = 50. The maxima must not sum to zero.
                            if (stage > 0) {
                                percent = 100 * (GameLogic.playerScore + GameLogic.bonusScore)
                                        / (GameLogic.maxPlayerScore + GameLogic.maxBonusScore);
                            } else {
                                percent = 100 * GameLogic.playerScore / GameLogic.maxPlayerScore;
                            }
                            if (stage == 0) {
                                int[] reached = new int[4];
                                for (int k = 0; k < 4; k++) {
                                    if (percent >= gradeThresholds[k]) {
                                        reached[k] = 1;
                                    } else {
                                        reached[k] = 0;
                                    }
                                }
                                passed = 0;
                                // Category 0 is worth 15 and each other category 10, and 22 is
                                // needed. Category 0 plus any one other (25) passes, as do any
                                // three others (30). Category 0 alone (15) or two others (20)
                                // fail.
                                int points = 15 * reached[0] + 10 * (reached[1] + reached[3] + reached[2]);
                                if (points >= 22) {
                                    passed = 1;
                                }
                            }
                            int secondBonus = 0;
                            int thirdBonus = 0;
                            // From stage 5 on every player is scored; up to stage 4 only player 0
                            // is.
                            for (int player = 0; player < (stage > 4 ? cardCount : (byte) 1); player++) {
                                if (stage > 0) {
                                    if (player != 0) {
                                        // Other players get a random percent from 60 to 99. The
                                        // modulo is taken before abs, so the added part stays in
                                        // 0..39.
                                        percent = 60 + Math.abs(nextRandom() % 40);
                                    }
                                    // Each bonus is stat times 2.5 percent of percent, rounded
                                    // down. Stat 4 at 80 gives 4 * 5 * 80 = 1600, shifted to 800,
                                    // divided to 8. The shift applies after both multiplications,
                                    // since * binds tighter than >>.
                                    int firstBonus = (units[player][7] * 5 * percent >> 1) / 100;
                                    secondBonus = (units[player][8] * 5 * percent >> 1) / 100;
                                    thirdBonus = (units[player][9] * 5 * percent >> 1) / 100;
                                    // The first bonus is folded into percent, so it counts for the
                                    // pass check and for every category. The second and third
                                    // bonuses add only to categories 1 and 2.
                                    percent += firstBonus;
                                    if (stage <= 4) {
                                        passed = 0;
                                        // Stages 1 to 4 need 50 plus 3 per stage, for example 56
                                        // at stage 2.
                                        if (percent >= 50 + stage * 3) {
                                            passed = 1;
                                        }
                                    }
                                }
                                scores[player] = 0;
                                byte from = 0;
                                byte to = 3;
                                // Stages 1 to 4 score only the active unit's category; other
                                // stages score all four.
                                if (stage > 0 && stage <= 4) {
                                    from = activeUnit;
                                    to = activeUnit;
                                }
                                for (int cat = from; cat <= to; cat++) {
                                    int value;
                                    if (stage > 0) {
                                        value = percent + (cat == 1 ? secondBonus : cat == 2 ? thirdBonus : 0);
                                    } else {
                                        value = percent;
                                    }
                                    scores[player] += value;
                                    if (player == 0) {
                                        // Grades split the category range into four steps and
                                        // clamp to 1..5. With a range of 40 to 100 the step is 15:
                                        // 70 gives 1 + 30 / 15 = 3, 100 gives 5, and 20 gives 1 +
                                        // (-20 / 15) = 0, which is clamped to 1.
                                        int gradeStep = (gradeRanges[cat][1] - gradeRanges[cat][0]) / 4;
                                        grades[cat] = (byte) (1 + (value - gradeRanges[cat][0]) / gradeStep);
                                        if (grades[cat] < 1) {
                                            grades[cat] = 1;
                                        } else if (grades[cat] > 5) {
                                            grades[cat] = 5;
                                        }
                                    }
                                }
                            }
                            // Stages 1 to 4 rate only the active unit. Otherwise a fresh draw
                            // order is made and all four categories are rated.
                            if (stage != 0 && stage <= 4) {
                                ratings[activeUnit] = (byte) (grades[activeUnit] - 1);
                            } else {
                                drawCount = 0;
                                // random order of the four categories, no repeats
                                byte[] order = new byte[4];
                                for (byte k = 0; k < 4; k++) {
                                    order[k] = (byte) Math.abs(nextRandom() % 4);
                                    if (k == 1) {
                                        // Each position redraws until it differs from every
                                        // earlier one, so order always ends as a permutation of 0
                                        // to 3.
                                        while (order[k] == order[k - 1]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    } else if (k == 2) {
                                        while (order[k] == order[k - 1] || order[k] == order[k - 2]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    } else if (k == 3) {
                                        while (order[k] == order[k - 1] || order[k] == order[k - 2]
                                                || order[k] == order[k - 3]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    }
                                    drawOrder[k] = order[k];
                                }
                                for (int k = 0; k < 4; k++) {
                                    ratings[k] = (byte) (grades[k] - 1);
                                }
                            }
                            scoreTable = null;
                            nextDraw();
                            break;
                        }
                        case 4:
                            // From stage 5 on, phase 5 adds each player's luck bonus and
                            // eliminates the lowest scorers. Earlier stages go straight to the
                            // results.
                            if (stage > 4) {
                                phase = 5;
                                bonusTimer = 0;
                                showBonus = true;
                                bonusStep = 0;
                                initBonus();
                                boardDone = false;
                                luckBonus = new int[cardCount];
                                for (byte k = 0; k < cardCount; k++) {
                                    // This uses the same 2.5 percent rule as the stage bonuses,
                                    // applied to the player's score and stat 10.
                                    luckBonus[k] = (units[k][10] * 5 * scores[k] >> 1) / 100;
                                }
                                totalScore = 0;
                                // One player is eliminated from stage 8 on, two at stages 6 and 7,
                                // and four at stage 5. cardCount must be at least this count, or
                                // the copy from ranking runs out of bounds.
                                eliminated = new byte[stage >= 8 ? 1 : stage >= 6 ? 2 : 4];
                                for (byte k = 0; k < scores.length; k++) {
                                    scores[k] += luckBonus[k];
                                    totalScore += scores[k];
                                }
                                int[] sorted = new int[scores.length];
                                for (byte k = 0; k < scores.length; k++) {
                                    sorted[k] = scores[k];
                                }
                                byte[] ranking = new byte[cardCount];
                                for (byte k = 0; k < cardCount; k++) {
                                    ranking[k] = k;
                                }
                                // sort scores ascending, keeping the players' indices alongside
                                for (byte pass = 0; pass < cardCount; pass++) {
                                    for (byte k = 0; k < sorted.length - 1; k++) {
                                        // The strict comparison keeps equal scores in index order,
                                        // so on a tie the lower index sorts lower and is
                                        // eliminated first. cardCount passes are enough for a full
                                        // sort.
                                        if (sorted[k] > sorted[k + 1]) {
                                            int swapScore = sorted[k + 1];
                                            sorted[k + 1] = sorted[k];
                                            sorted[k] = swapScore;
                                            byte swapIndex = ranking[k + 1];
                                            ranking[k + 1] = ranking[k];
                                            ranking[k] = swapIndex;
                                        }
                                    }
                                }
                                // Player 0 fails only if it is among the eliminated.length lowest
                                // scores.
                                passed = 1;
                                for (byte k = 0; k < eliminated.length; k++) {
                                    eliminated[k] = ranking[k];
                                    if (eliminated[k] == 0) {
                                        passed = 0;
                                    }
                                }
                                beginRound((byte) 1);
                                break;
                            }
                            phase = 6;
                            showResults();
                            break;
                        case 5:
                            phase = 6;
                            showResults();
                            break;
                        case 6:
                            // A pass moves on to phase 7. A first clear below stage 9 also builds
                            // bonus offers, advances the stage and saves it.
                            if (passed == 1) {
                                if (stage < 9 && stageCleared) {
                                    if (stage < 4) {
                                        // There are four offers at stages 0 and 1 and three at
                                        // stages 2 and 3; stage 4 drops them.
                                        int count = 4;
                                        if (stage >= 2) {
                                            count = 3;
                                        }
                                        bonusData = new byte[count][6];
                                        byte ownIndex = 0;
                                        byte[][] StatePerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0},
                                                {2, 1}, {2, 2}};
                                        byte[][] CostReductionPerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2},
                                                {2, 0}, {2, 1}, {2, 2}};
                                        // This finds the player's own pair. If none matches,
                                        // ownIndex stays 0 and the first pair is the one removed.
                                        for (byte k = 0; k < StatePerStat.length; k++) {
                                            if (StatePerStat[k][0] == units[0][3] && StatePerStat[k][1] == units[0][4]) {
                                                ownIndex = k;
                                            }
                                        }
                                        // The own pair is removed only from the pool of the
                                        // player's type, and each offer removes its pick from its
                                        // pool, so offers of one type never repeat a pair. Each
                                        // pool starts at 9 and loses at most 5, so the modulo
                                        // never sees zero.
                                        if (units[0][0] == 0) {
                                            byte[][] temp = new byte[StatePerStat.length - 1][2];
                                            for (byte k = 0; k < StatePerStat.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    temp[k] = StatePerStat[k];
                                                } else {
                                                    temp[k] = StatePerStat[k + 1];
                                                }
                                            }
                                            StatePerStat = temp;
                                        } else {
                                            byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                            for (byte k = 0; k < CostReductionPerStat.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    temp[k] = CostReductionPerStat[k];
                                                } else {
                                                    temp[k] = CostReductionPerStat[k + 1];
                                                }
                                            }
                                            CostReductionPerStat = temp;
                                        }
                                        for (byte k = 0; k < count; k++) {
                                            bonusData[k][0] = (byte) Math.abs(nextRandom() % 2);
                                            bonusData[k][1] = (byte) Math.abs(nextRandom() % bodyFrames.length);
                                            bonusData[k][2] = (byte) Math.abs(nextRandom() % headFrames.length);
                                            if (bonusData[k][0] == 0) {
                                                byte pick = (byte) Math.abs(nextRandom() % StatePerStat.length);
                                                bonusData[k][3] = StatePerStat[pick][0];
                                                bonusData[k][4] = StatePerStat[pick][1];
                                                byte[][] temp = new byte[StatePerStat.length - 1][2];
                                                for (byte m = 0; m < StatePerStat.length - 1; m++) {
                                                    if (m < pick) {
                                                        temp[m] = StatePerStat[m];
                                                    } else {
                                                        temp[m] = StatePerStat[m + 1];
                                                    }
                                                }
                                                StatePerStat = temp;
                                            } else {
                                                byte pick = (byte) Math.abs(nextRandom() % CostReductionPerStat.length);
                                                bonusData[k][3] = CostReductionPerStat[pick][0];
                                                bonusData[k][4] = CostReductionPerStat[pick][1];
                                                byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                                for (byte m = 0; m < CostReductionPerStat.length - 1; m++) {
                                                    if (m < pick) {
                                                        temp[m] = CostReductionPerStat[m];
                                                    } else {
                                                        temp[m] = CostReductionPerStat[m + 1];
                                                    }
                                                }
                                                CostReductionPerStat = temp;
                                            }
                                            bonusData[k][5] = (byte) Math.abs(nextRandom() % backgroundFrames.length);
                                        }
                                    } else if (stage == 4) {
                                        bonusData = null;
                                    }
                                    // stage is incremented before saveGameData is called.
                                    // stageCleared is reset so this block runs once per clear.
                                    stage++;
                                    saveGameData();
                                    stageCleared = false;
                                }
                                clearBattleKeys();
                                clearResultKeys();
                                setItemKeys();
                                phase = 7;
                                break;
                            }
                            // On failure the stage is replayed. From stage 3 on, play starts in
                            // phase 1 with a 3000 timer and round type 1, or 3 at stage 5 and 2 at
                            // stage 6. Stages up to 2 start in phase 2, with fresh round scores at
                            // stages 1 and 2.
                            setBattleKeys();
                            setMapKeys();
                            if (stage > 2) {
                                timer = 3000;
                                roundType = 1;
                                if (stage == 5) {
                                    roundType = 3;
                                } else if (stage == 6) {
                                    roundType = 2;
                                }
                                phase = 1;
                                break;
                            }
                            if (stage == 1 || stage == 2) {
                                roundScores = new byte[]{0, 0, 0, 0};
                            }
                            phase = 2;
                            break;
                        case 8:
                            // Phase 8 saves and then starts play the same way a failed phase 6
                            // does.
                            saveGameData();
                            clearItemKeys();
                            setBattleKeys();
                            setMapKeys();
                            if (stage > 2) {
                                timer = 3000;
                                roundType = 1;
                                if (stage == 5) {
                                    roundType = 3;
                                } else if (stage == 6) {
                                    roundType = 2;
                                }
                                phase = 1;
                                break;
                            }
                            if (stage != 1 && stage != 2) {
                                phase = 2;
                                break;
                            }
                            roundScores = new byte[]{0, 0, 0, 0};
                            phase = 2;
                            break;
                        default:
                            break;
                    }
                    // && binds tighter than ||, so command 42 is pushed when play is entered for
                    // this stage or when phase 7 is reached.
                    if (stage > 2 && phase == 1 || stage <= 2 && phase == 2 || phase == 7) {
                        Engine.pushCommand(42);
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    // The counters are reset only when play is entered; other phases keep them.
                    if (stage > 2 && phase == 1 || stage <= 2 && phase == 2) {
                        moveCount = 0;
                        hitCount = 0;
                        missCount = 0;
                        comboCount = 0;
                        bestCombo = 0;
                        selRow = 0;
                        selCol = 0;
                        roundStarted = false;
                        beginRound((byte) 1);
                        chosenSlot = -1;
                        pendingInput = null;
                        resetScreen();
                    }
                    // Phases 7 and 8 use screen 65, play phases 66, and phases 3 to 5 use 67 to
                    // 69; phase 6 shows none here. All of this is skipped while dirty is set.
                    if (!dirty) {
                        if (phase != 7 && phase != 8) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 3) {
                                    Engine.showScreen(67, -1);
                                } else if (phase == 4) {
                                    Engine.showScreen(68, -1);
                                } else if (phase == 5) {
                                    Engine.showScreen(69, -1);
                                }
                            } else {
                                Engine.showScreen(66, -1);
                            }
                        } else {
                            Engine.showScreen(65, -1);
                        }
                    }
                    if (stage > 2 && phase == 1 || stage <= 2 && phase == 2 || phase == 7) {
                        buildScreen(58);
                    }
                    return 0;
                }
            case 51:
                // This returns from phase 8 or the results to phase 7 with item keys. The turn is
                // finished only outside confirmMode.
                if (arg1 == 0) {
                    Engine.clearScreen();
                    Engine.addCommand(42);
                    if (phase == 8) {
                        clearTabKeys();
                    } else {
                        clearBattleKeys();
                        clearResultKeys();
                    }
                    setItemKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    background = -1;
                    if (confirmMode && stage == 1) {
                        addMessage(434, -1, 5);
                    }
                    if (!confirmMode) {
                        finishTurn();
                    }
                    resetScreen();
                    Engine.showScreen(65, -1);
                    return 0;
                }
            case 52:
                if (arg1 == 0) {
                    Engine.clearScreen();
                    if (gameMode == 0) {
                        clearItemKeys();
                    }
                    setTabKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    // This runs the start routine chosen by mode, then clears mode. A value of -1,
                    // or any value not listed, runs nothing.
                    switch (mode) {
                        case 0:
                            GameLogic.startGame();
                            break;
                        case 1:
                            GameLogic.setupLevel();
                            break;
                        case 2:
                            GameLogic.startPuzzle();
                            break;
                        case 3:
                            GameLogic.startRound();
                            break;
                        case 4:
                            GameLogic.startChallenge();
                            break;
                        default:
                            break;
                    }
                    mode = -1;
                    return 0;
                }
            case 20:
                // Steps 0 and 1 only pass on to the next step; the work happens in step 2.
                if (arg1 == 0) {
                    return 1;
                }
                if (arg1 == 1) {
                    return 2;
                }
                if (arg1 == 2) {
                    // The locale text is matched against adLocales. With no match, languageIndex
                    // keeps its previous value.
                    final String lang = Engine.text(17).toUpperCase();
                    for (int i = 0; i < adLocales.length; i++) {
                        if (adLocales[i].equals(lang)) {
                            languageIndex = i;
                            break;
                        }
                    }
                    adCount = 0;
                    // adCount counts only entries that have a description in the chosen language.
                    for (int i = 0; i < adDescriptions.length; i++) {
                        if (adDescriptions[i][languageIndex] != null) {
                            adCount++;
                        }
                    }
                    if (adImageProps != null) {
                        for (int i = 0; i < adImageProps.length; i++) {
                            if (adImageProps[i][languageIndex] != null) {
                                // An image that fails to load leaves a null slot instead of
                                // aborting the command.
                                try {
                                    adImages[i][languageIndex] = Image.createImage(adImageProps[i][languageIndex]);
                                } catch (final Exception e) {
                                    adImages[i][languageIndex] = null;
                                }
                            }
                        }
                    }
                    cursor = 0;
                    buildScreen(17);
                    return 0;
                }
            case 19:
                // Every loaded image is dropped, for all languages, before returning to menu 15.
                for (int i = 0; i < adImages.length; i++) {
                    for (int j = 0; j < adImages[i].length; j++) {
                        adImages[i][j] = null;
                    }
                }
                Engine.addCommand(44);
                buildScreen(15);
                return 0;
            case 24:
            case 25:
            case 48:
                buildScreen(commandId);
                return 0;
            case 30:
                if (arg1 == 0) {
                    Engine.setMusicOn(!Engine.isMusicOn());
                    MenuItem menuItem = activeScreen.currentItem();
                    menuItem.setLabel(Engine.text(Engine.isMusicOn() ? 22 : 23), menuItem.style.color);
                    return 0;
                }
                return 0;
            case 32:
                // Step 0 rebuilds the remembered menu. Step 1 restores its position, then resets
                // mapIndex to 0 and lastMenuIndex to -1 so no stale position carries over.
                if (arg1 == 0) {
                    dirty = false;
                    buildScreen(lastMenuId);
                    return 1;
                }
                if (arg1 == 1) {
                    // Screens 34 to 36 go with screen 65; all others go with 64.
                    if (lastMenuId != 34 && lastMenuId != 35 && lastMenuId != 36) {
                        Engine.showScreen(64, -1);
                    } else {
                        Engine.showScreen(65, -1);
                    }
                    activeScreen.savedIndex = mapIndex;
                    activeScreen.restoreMenu(lastMenuIndex);
                    mapIndex = 0;
                    lastMenuIndex = -1;
                    return 0;
                }
                break;
            case 38:
                // Screens 34, 35 and 36 run in sequence, and this command moves one step forward
                // each time. activeScreen must not be null here.
                if (activeScreen.screenId == 34) {
                    // Fields 7 to 11 are reset and the chosen one gets a single point. activeSlot
                    // is always that field minus 7; for example, choice 1 raises field 9 and sets
                    // slot 2.
                    coinCount = 3;
                    units[0][7] = 0;
                    units[0][10] = 0;
                    units[0][11] = 0;
                    units[0][8] = 0;
                    units[0][9] = 0;
                    switch (choice2) {
                        case 0:
                            units[0][7]++;
                            activeSlot = 0;
                            break;
                        case 1:
                            units[0][9]++;
                            activeSlot = 2;
                            break;
                        case 2:
                            units[0][11]++;
                            activeSlot = 4;
                            break;
                        case 3:
                            units[0][8]++;
                            activeSlot = 1;
                            break;
                        case 4:
                            units[0][10]++;
                            activeSlot = 3;
                            break;
                        default:
                            break;
                    }
                    buildScreen(35);
                } else if (activeScreen.screenId == 35) {
                    buildScreen(36);
                } else if (activeScreen.screenId == 36) {
                    // Creation cannot finish while coins remain; message 131 is shown instead.
                    if (coinCount > 0) {
                        addMessage(131, -1, 5);
                    } else {
                        Engine.clearScreen();
                        byte currentIndex = 0;

                        byte[][] StatePerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                        byte[][] CostReductionPerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1},
                                {2, 2}};

                        // If no pair matches, currentIndex stays 0 and the first pair is removed.
                        for (byte i = 0; i < StatePerStat.length; i++) {
                            if (StatePerStat[i][0] == units[0][3] && StatePerStat[i][1] == units[0][4]) {
                                currentIndex = i;
                            }
                        }

                        if (units[0][0] == 0) {
                            final byte[][] temp = new byte[StatePerStat.length - 1][2];
                            for (byte i = 0; i < StatePerStat.length - 1; i++) {
                                if (i < currentIndex) {
                                    temp[i] = StatePerStat[i];
                                } else {
                                    temp[i] = StatePerStat[i + 1];
                                }
                            }
                            StatePerStat = temp;
                        } else {
                            final byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                            for (byte i = 0; i < CostReductionPerStat.length - 1; i++) {
                                if (i < currentIndex) {
                                    temp[i] = CostReductionPerStat[i];
                                } else {
                                    temp[i] = CostReductionPerStat[i + 1];
                                }
                            }
                            CostReductionPerStat = temp;
                        }

                        byte[] AgeOptions = new byte[professionIconIds[0].length];
                        for (byte i = 0; i < professionIconIds[0].length; i++) {
                            AgeOptions[i] = i;
                        }

                        byte[] AgeOptions2 = new byte[professionIconIds[1].length];
                        for (byte i = 0; i < professionIconIds[1].length; i++) {
                            AgeOptions2[i] = i;
                        }

                        byte[] skillOptions = new byte[statPresets.length];
                        for (byte i = 0; i < statPresets.length; i++) {
                            skillOptions[i] = i;
                        }

                        // the other characters get random, distinct slots, icons and stat presets
                        for (byte u = 1; u < units.length; u++) {
                            final boolean canBeAMage = AgeOptions.length > 0
                                    && (cellTopA == null || cellTopA.length < 3 || StatePerStat.length > 0);
                            final boolean canBeAPriest = AgeOptions2.length > 0
                                    && (cellTopA == null || cellTopA.length < 3 || CostReductionPerStat.length > 0);

                            if (canBeAMage && canBeAPriest) {
                                // The type is random when both types are allowed; otherwise it is
                                // the allowed one.
                                units[u][0] = (byte) Math.abs(nextRandom() % 2);
                            } else if (canBeAMage) {
                                units[u][0] = 0;
                            } else {
                                units[u][0] = 1;
                            }

                            units[u][1] = (byte) Math.abs(nextRandom() % bodyFrames.length);
                            units[u][2] = (byte) Math.abs(nextRandom() % headFrames.length);

                            if (units[u][0] == 0) {
                                final byte i = (byte) Math.abs(nextRandom() % StatePerStat.length);
                                units[u][3] = StatePerStat[i][0];
                                units[u][4] = StatePerStat[i][1];

                                final byte[][] temp = new byte[StatePerStat.length - 1][2];
                                for (byte j = 0; j < StatePerStat.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = StatePerStat[j];
                                    } else {
                                        temp[j] = StatePerStat[j + 1];
                                    }
                                }
                                StatePerStat = temp;
                            } else {
                                final byte i = (byte) Math.abs(nextRandom() % CostReductionPerStat.length);
                                units[u][3] = CostReductionPerStat[i][0];
                                units[u][4] = CostReductionPerStat[i][1];

                                final byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                for (byte j = 0; j < CostReductionPerStat.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = CostReductionPerStat[j];
                                    } else {
                                        temp[j] = CostReductionPerStat[j + 1];
                                    }
                                }
                                CostReductionPerStat = temp;
                            }

                            units[u][5] = (byte) Math.abs(nextRandom() % backgroundFrames.length);

                            if (units[u][0] == 0) {
                                final byte i = (byte) Math.abs(nextRandom() % AgeOptions.length);
                                units[u][6] = AgeOptions[i];

                                final byte[] temp = new byte[AgeOptions.length - 1];
                                for (byte j = 0; j < AgeOptions.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = AgeOptions[j];
                                    } else {
                                        temp[j] = AgeOptions[j + 1];
                                    }
                                }
                                AgeOptions = temp;
                            } else {
                                final byte i = (byte) Math.abs(nextRandom() % AgeOptions2.length);
                                units[u][6] = AgeOptions2[i];

                                final byte[] temp = new byte[AgeOptions2.length - 1];
                                for (byte j = 0; j < AgeOptions2.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = AgeOptions2[j];
                                    } else {
                                        temp[j] = AgeOptions2[j + 1];
                                    }
                                }
                                AgeOptions2 = temp;
                            }

                            final byte i = (byte) Math.abs(nextRandom() % skillOptions.length);
                            units[u][7] = statPresets[i][0];
                            units[u][8] = statPresets[i][1];
                            units[u][9] = statPresets[i][2];
                            units[u][10] = statPresets[i][3];
                            units[u][11] = statPresets[i][4];

                            final byte[] temp = new byte[skillOptions.length - 1];
                            for (byte j = 0; j < skillOptions.length - 1; j++) {
                                if (j < i) {
                                    temp[j] = skillOptions[j];
                                } else {
                                    temp[j] = skillOptions[j + 1];
                                }
                            }
                            skillOptions = temp;
                        }

                        // Stage 0 marks the game as started, so command 6 enters state 57 instead
                        // of resetting on the next start.
                        stage = 0;
                        saveGameData();
                        clearLevelKeys();
                        Engine.setState(6);
                    }
                }
                return 0;
            case 40:
                disabled = false;
                // Outside phase 0 and level-key mode, dismissing resumes the current phase.
                // Otherwise the remembered screen is rebuilt at its saved column.
                if (phase != 0 && !active) {
                    if (phase == 2 && pendingInput != null) {
                        awaiting = true;
                    } else if (phase == 3) {
                        // Each of these messages is shown only while its flag is set, and showing
                        // it clears the flag.
                        if (background == 4 && bonusShown) {
                            bonusShown = false;
                            addMessage(70, -1, 5);
                        } else if (background == 0 && hintShown) {
                            hintShown = false;
                            addMessage(71, -1, 5);
                        }
                    } else if (phase == 5 && boardDone) {
                        awaiting = true;
                    } else if (phase == 8) {
                        if (promptShown) {
                            promptShown = false;
                            Engine.setState(51);
                        } else if (phase == 8 && depth <= 0 && lastAction == -1 && floorTile <= 0) {
                            finishTurn();
                        }
                    }
                    resetScreen();
                    return 0;
                }
                buildScreen(lastScreenId);
                activeScreen.restoreMenu(colIndex);
                return 0;
            case 41:
                disabled = false;
                if (phase == 8) {
                    if (mode != -1) {
                        // The action is stored at roundNumber - depth before depth drops. With
                        // roundNumber 5 and depth 3 it lands in slot 2; a depth of 1 or less
                        // stores nothing.
                        if (depth > 1) {
                            inputBuffer[roundNumber - depth] = lastAction;
                        }
                        depth--;
                        Engine.setState(52);
                    } else if (confirmMode && actionCount == 2) {
                        addMessage(446, -1, 7);
                    } else if (confirmPending) {
                        confirmPending = false;
                        depth--;
                        // At stages 4 and 9, two tiles are drawn for every card before the turn
                        // ends.
                        if (stage == 4) {
                            for (byte i = 0; i < cardCount; i++) {
                                drawTile(i, (byte) 4, (byte) 1);
                                drawTile(i, (byte) 0, (byte) 1);
                            }
                        } else if (stage == 9) {
                            for (byte i = 0; i < cardCount; i++) {
                                drawTile(i, (byte) 3, (byte) 1);
                                drawTile(i, (byte) 1, (byte) 1);
                            }
                        }
                        finishTurn();
                    }
                } else if (phase == 2) {
                    // reverse swaps which of commands 41 and 42 settles choice 0.
                    final byte choice = (byte) (reverse ? 1 : 0);
                    settleCards(choice);
                }
                resetScreen();
                return 0;
            case 42:
                disabled = false;
                if (phase == 8) {
                    if (mode != -1) {
                        mode = -1;
                        lastAction = -1;
                    } else if (confirmPending) {
                        confirmPending = false;
                    }
                } else if (phase == 2) {
                    final byte choice = (byte) (reverse ? 0 : 1);
                    settleCards(choice);
                }
                resetScreen();
                return 0;
            case 43:
                disabled = false;
                // Stages 1 to 4 have no draws, and drawing stops after four draws; in both cases
                // the screen waits for input.
                if (stage != 0 && stage <= 4 || drawCount >= 4) {
                    awaiting = true;
                } else {
                    nextDraw();
                }
                resetScreen();
                return 0;
            case 53:
                buildScreen(commandId);
                return 0;
            case 54:
                commandNames = null;
                // Message 489 is shown only the first time; keyHeld stays set afterwards.
                if (!keyHeld) {
                    addMessage(489, -1, 0);
                    keyHeld = true;
                }
                resetScreen();
                return 0;
            case 59:
                if (arg1 == 0) {
                    if (!inMenu) {
                        entryIndex = 0;
                        // Labels are built once per visit, and command 60 clears them along with
                        // inMenu. In a pageTable row, [1] is the kind, [2] the title index and [3]
                        // the entry index. Kind 0 gives title, player name and entry; kind 1 gives
                        // title and entry and leaves the third label null. Any other kind leaves
                        // the row null.
                        if (pageTable != null) {
                            labels2 = new String[(byte) pageTable.length][3];
                            for (byte i = 0; i < labels2.length; i++) {
                                final byte val = pageTable[i][1];
                                final byte val2 = pageTable[i][3];
                                final byte val3 = pageTable[i][2];
                                if (val == 0) {
                                    labels2[i][0] = Engine.text(journalTitleIds[val3]);
                                    labels2[i][1] = Engine.text(characterNameIds[units[0][0]][units[0][6]]);
                                    labels2[i][2] = Engine.text(journalEntryIds[val3][val2]);
                                } else if (val == 1) {
                                    labels2[i][0] = Engine.text(journalTitleIds[val3]);
                                    labels2[i][1] = Engine.text(journalEntryIds[val3][val2]);
                                }
                            }
                        }
                        inMenu = true;
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    // Up to stage 1, a message replaces the screen.
                    if (stage <= 1) {
                        addMessage(487, -1, 0);
                    } else {
                        buildScreen(commandId);
                    }
                    return 0;
                }
                return 0;
            case 60:
                labels2 = null;
                inMenu = false;
                // Message 486 is shown only on the first close.
                if (!inGame) {
                    addMessage(486, -1, 0);
                    inGame = true;
                }
                resetScreen();
                return 0;
            case 61: {
                // This records 1 using the same slot rule as command 41: index roundNumber -
                // depth, and only while depth is above 1.
                if (depth > 1) {
                    inputBuffer[roundNumber - depth] = 1;
                }
                depth--;
                if (activeScreen.currentState() == 1) {
                    drawTile((byte) 0, (byte) 4, (byte) 1);

                    if (stage > 1) {
                        // stage - 2 wraps only once past the table end: with 4 rows, stage 7 uses
                        // row 1. Stages must stay below 2 plus twice the row count.
                        final int scoreIdx = stage - 2 < acceptMessages.length ? stage - 2 : stage - 2 - acceptMessages.length;
                        for (byte i = 0; i < acceptMessages[scoreIdx].length; i++) {
                            addFormattedMessage(acceptMessages[scoreIdx][i], -1,
                                    new String[]{Engine.text(characterNameIds[units[0][0]][units[0][6]])}, 0);
                        }
                    } else {
                        // Stages 0 and 1 get a single message, set cursorIndex to 2 and clear
                        // flags2[2].
                        addFormattedMessage(520, -1, new String[]{Engine.text(characterNameIds[units[0][0]][units[0][6]])}, 0);
                        cursorIndex = 2;
                        flags2[2] = 0;
                    }
                } else if (activeScreen.currentState() == 2) {
                    drawTile((byte) 0, (byte) 3, (byte) 1);

                    // This uses the same single wrap as the accept messages.
                    final int bonusIdx = stage - 2 < declineMessages.length ? stage - 2 : stage - 2 - declineMessages.length;
                    for (byte i = 0; i < declineMessages[bonusIdx].length; i++) {
                        addFormattedMessage(declineMessages[bonusIdx][i], -1,
                                new String[]{Engine.text(characterNameIds[units[0][0]][units[0][6]])}, 0);
                    }
                }
                pendingMenu = 78;
                disabled = false;
                resetScreen();
                return 0;
            }
            case 62:
                if (arg1 == 0) {
                    // Only the last intro command is added again before menu 14 is built with
                    // phase2 3.
                    Engine.addCommand(introCommands[introCommands.length - 1]);
                    return 1;
                }
                if (arg1 == 1) {
                    phase2 = 3;
                    buildScreen(14);
                    return 0;
                }
                return 0;
            default:
                return 0;
        }
        // This is the shared tail for case 5. Step 0 removes the keys of the current mode and sets
        // the menu keys. Step 1 resets phase and background and returns to menu 15.
        if (arg1 == 0) {
            Engine.clearScreen();
            if (background != -1) {
                clearTabKeys();
            } else if (phase == 8) {
                clearItemKeys();
                confirmMode = false;
            } else {
                clearBattleKeys();
                clearMapKeys();
                clearResultKeys();
            }
            setMenuKeys();
            return 1;
        }
        if (arg1 == 1) {
            background = -1;
            phase = -1;
            dirty = false;
            phase2 = 3;
            buildScreen(15);
            Engine.showScreen(64, -1);
            return 0;
        }
        return 0;
    }
}
