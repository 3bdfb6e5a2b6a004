/**
 * Runs one frame of a timed, phase-driven event sequence. First it animates the open menu with
 * random idle frames or a 0..3 blink. When no menu is open, or the level 9 result menu 39 stays
 * up, it runs a phase machine: phase 1 counts down, phase 2 builds a random two-choice prompt with
 * "(+1 stat)" suffixes, and phase 5 queues the ranking result. It then steps the player pose frames
 * and every particle layer held in Constants. Nearly all state is static and shared across
 * instances, and eliminated and units are read without null checks, so they must be filled before
 * phase 2 or 5 runs.
 */
public final class AdScreen {
    /**
     * While non-null, this menu is updated and animated each tick, and the phase machine is
     * skipped unless level 9's result menu 39 is showing.
     */
    private Menu menu = null;
    private final Menu panel = new Menu();
    private static byte hintCounter;
    private static byte confirmedIndex;
    /**
     * Starts at 1. Only the value 4 lets the phase machine, poses and particles run, and 2 ends
     * the tick early once no menu is open.
     */
    private int mode = 1;
    private static final int[] sideNameIds = {123, 122};
    /**
     * Read as playerNameIds[units[0][0]][units[0][6]], so the first index must be 0 or 1
     * and the second 0..5.
     */
    private static final int[][] playerNameIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    /**
     * Maps a reward stat index to its name text id, so every entry of the reward stat tables below
     * must lie in 0..4.
     */
    private static final int[] statNameIds = {68, 66, 67, 65, 69};
    private static byte mainStat;
    private static final int[] levelTextIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    /**
     * portraitIndex picks one of these four ids, either activeSlot or a random 0..3, to go with
     * a prompt.
     */
    public static final short[] portraitIds = {729, 719, 734, 724};
    /**
     * Runs parallel to eventChoiceIds and eventRewardStats (14 entries each), and eventPool holds
     * indices into all three.
     */
    private static final int[] eventTextIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    private static final int[][] eventChoiceIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    /**
     * Indexed by level - 5, so levels 5..9 use entries 0..4; runs parallel to
     * specialEventChoiceIds and specialRewardStats.
     */
    private static final int[] specialEventTextIds = {249, 237, 240, 246, 243};
    private static final int[][] specialEventChoiceIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    /**
     * Talents 0..4 each have a two-event text table with matching choice and reward tables, and the
     * talent switch in tick picks the trio.
     */
    private static final int[] firstTalentEventTextIds = {170, 173};
    private static final int[][] firstTalentChoiceIds = {{171, 172}, {174, 175}};
    private static final int[] secondTalentEventTextIds = {170, 178};
    private static final int[][] secondTalentChoiceIds = {{176, 177}, {179, 180}};
    private static final int[] thirdTalentEventTextIds = {181, 173};
    private static final int[][] thirdTalentChoiceIds = {{182, 183}, {184, 185}};
    private static final int[] fourthTalentEventTextIds = {170, 173};
    private static final int[][] fourthTalentChoiceIds = {{186, 187}, {188, 189}};
    private static final int[] fifthTalentEventTextIds = {190, 170};
    private static final int[][] fifthTalentChoiceIds = {{191, 192}, {193, 194}};
    private static int portraitIndex;
    /**
     * Index into whichever event table was used last. Phase 2 builds a prompt only while this is
     * negative, and setting it stops further prompts.
     */
    private static int eventIndex;
    /**
     * Event indices drawn for ordinary prompts; its length is the modulo divisor, so it must not
     * be empty.
     */
    private static byte[] eventPool;
    private static final int[] idleFrames = {13, 14, 15, 16, 17};
    /**
     * Each slot receives a random index 0..4 into idleFrames every 240 ms while a non-blink menu
     * is animated.
     */
    private static byte[] idleFrameIndices;
    /**
     * Ping-pongs through 0..3 every 60 ms on menus 34 and 35. Trace: 0,1,2,3, then a tick that
     * stays at 3 and flips direction, then 2,1,0, then a tick at 0 that flips back.
     */
    private static int blinkFrame;
    private static boolean blinkRising;
    /**
     * Sums GameCanvas.frameTime. It resets to 0 rather than subtracting the threshold, so any
     * overshoot past 60 or 240 ms is dropped.
     */
    private static int animTimer;
    private int barFrame = 0;
    private long startTime;
    private static final int[] splashFrameIds = {188, 538};
    /**
     * When set in state 4 with no menu open, the tick calls buildScreen(28) and
     * GameCanvas.returnToMenu and returns before any other work.
     */
    private boolean pauseRequested;
    private static boolean popupShown;
    private static String[][] messageArgs = new String[5][5];
    private static String[] popupArgs;
    /**
     * The phase machine runs only while this is 0. Pose and particle updates still run whatever
     * its value.
     */
    public static byte gameMode;
    /**
     * Level 0 draws from the talent tables. Levels 1..4 fix the portrait to activeSlot, levels
     * 5..9 may raise a special event, and level 9 ends with a single name and fireworks.
     */
    public static byte level;
    /**
     * 1 counts down, 2 builds a prompt, 5 queues the result, and 4 stops non-idle animation sets
     * from zeroing facePose.
     */
    public static byte roundPhase;
    private static String[] detailLines;
    private static final short[] detailIconIds = new short[]{550, 551, 552, 553};
    private static String[][] recordArgs;
    private static byte talent;
    /**
     * The result is queued in phase 5 only when animStep equals unitCount + 1.
     */
    private static byte unitCount;
    /**
     * Row 0 is the player. Column 0 picks the name table variant and column 6 the name within it,
     * and columns 7..11 are compared with 5 for levels 5..9.
     */
    public static byte[][] units;
    private static final int[][] companionNameIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
    private static int scrollOffset;
    /**
     * True when slot 0 shows choice 1 and slot 1 shows choice 0, after the coin flip in phase 2.
     */
    private static boolean choicesSwapped;
    private static boolean specialEvent;
    /**
     * Makes the phase 5 result get queued once. Together with level 9 and eliminated[0] != 0, it also
     * keeps the fireworks going and lets the phase machine run under menu 39.
     */
    private static boolean resultShown;
    /**
     * One-shot flag, cleared before playSound(57) so the sound starts only once.
     */
    private static boolean nextPhasePending;
    public static byte activeSlot;
    /**
     * Milliseconds left until the next countdown step; set back to 3000 after each step.
     */
    private static int countdownTimer;
    private static byte countdownSteps;
    private static byte animStep;
    private static byte lowerPose;
    private static byte upperPose;
    private static byte facePose;
    public static final byte[] poseThreeBodyFrames;
    private static final byte[] poseOneArmFramesA;
    private static final byte[] poseOneArmFramesB;
    public static final byte[] poseOneBodyFrames;
    private static final byte[] poseTwoArmFramesA;
    private static final byte[] poseTwoArmFramesB;
    public static final byte[] poseTwoBodyFrames;
    private static final byte[] poseZeroArmFrames;
    public static final byte[] poseZeroBodyFramesA;
    public static final byte[] poseZeroBodyFramesB;
    private static final byte[][] upperOffsetsA;
    private static final byte[][] upperOffsetsB;
    /**
     * Offsets read from GameCanvas.getFrameOffset are cast to byte, so only values in -128..127
     * keep their value.
     */
    private static byte upperX;
    private static byte upperY;
    private static byte lowerX;
    private static byte lowerY;
    private static int poseTimer;
    /**
     * In the dance set this is re-rolled after each head change to 300, 400 or 500 ms.
     */
    public static int poseDelay;
    /**
     * One-shot request: the next dance change sets facePose 4, which then holds for 800 ms
     * instead of poseDelay.
     */
    public static boolean forceFinalPose;
    /**
     * For each event and each choice, an index into statNameIds that is shown as that choice's
     * "(+1 stat)" suffix.
     */
    private static final byte[][] eventRewardStats;
    private static final byte[][] specialRewardStats;
    private static final byte[][] firstTalentRewardStats;
    private static final byte[][] secondTalentRewardStats;
    private static final byte[][] thirdTalentRewardStats;
    private static final byte[][] fourthTalentRewardStats;
    private static final byte[][] fifthTalentRewardStats;
    /**
     * Indices into units. A 0 entry stands for the player row, and any other value names a
     * companion row.
     */
    private static byte[] eliminated;
    /**
     * While fadeFrames exists and this is positive, tick returns at once, even before the
     * menu update. The fade countdown sets it to 1000.
     */
    private static int effectTimer;
    /**
     * Two-step fade: the timed step sets this to 0 and waits 1000 ms, then the follow-up
     * check sets it to 1, waits again and only then decrements countdownSteps.
     */
    private static byte fadeDirection;
    private static final short[] fadeFrames;
    /**
     * 0 calls Constants.updateIdle, 1 updateWalk, 2 updateJump, 3 updateCheer and 4 updateDance.
     * Only sets 0 and 4 drive pose frames here.
     */
    public static byte minigame;

    /**
     * Always returns 0. The order of work is: the fade gate, menu animation, the phase
     * machine, poses, particle layers, then dequeueEntry.
     */
    public final int tick(int elapsed) {
        if (fadeFrames != null && effectTimer > 0) {
            return 0;
        }
        if (menu != null) {
            // Menus 34..36 call dequeueEntry every tick, before the menu's own update.
            if (menu.screenId == 34 || menu.screenId == 35 || menu.screenId == 36) {
                dequeueEntry();
            }
            // By precedence this reads (mode != 4 && not 36) || 34 || 35. So menu 36 never
            // animates, 34 and 35 always do, and other menus animate unless the state is 4.
            if (mode != 4 && menu.screenId != 36 || menu.screenId == 34 || menu.screenId == 35) {
                animTimer += GameCanvas.frameTime;
                // The fast 60 ms period drives the blink on menus 34 and 35, and the slow 240 ms
                // period re-rolls idle frames elsewhere.
                int period = menu.screenId != 34 && menu.screenId != 35 ? 240 : 60;
                if (animTimer > period) {
                    if (menu.screenId != 34 && menu.screenId != 35) {
                        for (byte slot = 0; slot < idleFrameIndices.length; slot++) {
                            // The remainder keeps the sign of nextRandom(), so Math.abs is what
                            // keeps the index in 0..4.
                            idleFrameIndices[slot] = (byte) Math.abs(nextRandom() % idleFrames.length);
                        }
                    } else if (blinkRising) {
                        if (blinkFrame < 3) {
                            blinkFrame++;
                        } else {
                            blinkRising = !blinkRising;
                        }
                    } else if (blinkFrame > 0) {
                        blinkFrame--;
                    } else {
                        blinkRising = !blinkRising;
                    }
                    animTimer = 0;
                }
            }
            menu.update();
            menu.animate();
        }
        // Also enters when level 9's result menu 39 is open with eliminated[0] not the player, so the
        // fireworks keep updating behind it.
        if (menu == null || level == 9 && resultShown && eliminated[0] != 0 && menu.screenId == 39) {
            // State 2 returns before the pose and particle updates, so they freeze.
            if (mode == 2) {
                return 0;
            }
            if (mode == 4) {
                if (pauseRequested) {
                    buildScreen(28);
                    GameCanvas.returnToMenu();
                    return 0;
                }
                if (gameMode == 0) {
                    if (nextPhasePending) {
                        nextPhasePending = false;
                        GameCanvas.playSound(57);
                    }
                    // Builds exactly one prompt, because eventIndex becomes non-negative here.
                    if (roundPhase == 2 && eventIndex < 0) {
                        int textId = -1;
                        short portraitId = -1;
                        // Example: level 3 uses activeSlot, while level 0 or 7 picks a random
                        // 0..3.
                        portraitIndex = level != 0 && level <= 4 ? activeSlot : Math.abs(nextRandom() % 4);
                        int firstColumn = 0;
                        int secondColumn = 1;
                        choicesSwapped = false;
                        String[] choices = new String[2];
                        // A coin flip decides whether the two choices are shown in reverse order.
                        // firstColumn and secondColumn are the table columns for display slots 0 and 1.
                        if (Math.abs(nextRandom() % 2) == 1) {
                            firstColumn = 1;
                            secondColumn = 0;
                            choicesSwapped = true;
                        }
                        specialEvent = false;
                        if (level == 0) {
                            switch (talent) {
                                case 0:
                                    eventIndex = Math.abs(nextRandom() % firstTalentEventTextIds.length);
                                    textId = firstTalentEventTextIds[eventIndex];
                                    // The "(+1 name)" suffix comes from the reward stat. For
                                    // example, a reward of 2 shows getText(statNameIds[2]), which
                                    // is text 67.
                                    choices[0] = GameCanvas.formatText(firstTalentChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[firstTalentRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                                    choices[1] = GameCanvas.formatText(firstTalentChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[firstTalentRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                                    break;
                                case 1:
                                    eventIndex = Math.abs(nextRandom() % secondTalentEventTextIds.length);
                                    textId = secondTalentEventTextIds[eventIndex];
                                    choices[0] = GameCanvas.formatText(secondTalentChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[secondTalentRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                                    choices[1] = GameCanvas.formatText(secondTalentChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[secondTalentRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                                    break;
                                case 2:
                                    eventIndex = Math.abs(nextRandom() % thirdTalentEventTextIds.length);
                                    textId = thirdTalentEventTextIds[eventIndex];
                                    choices[0] = GameCanvas.formatText(thirdTalentChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[thirdTalentRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                                    choices[1] = GameCanvas.formatText(thirdTalentChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[thirdTalentRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                                    break;
                                case 3:
                                    eventIndex = Math.abs(nextRandom() % fourthTalentEventTextIds.length);
                                    textId = fourthTalentEventTextIds[eventIndex];
                                    choices[0] = GameCanvas.formatText(fourthTalentChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[fourthTalentRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                                    choices[1] = GameCanvas.formatText(fourthTalentChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[fourthTalentRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                                    break;
                                case 4:
                                    eventIndex = Math.abs(nextRandom() % fifthTalentEventTextIds.length);
                                    textId = fifthTalentEventTextIds[eventIndex];
                                    choices[0] = GameCanvas.formatText(fifthTalentChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[fifthTalentRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                                    choices[1] = GameCanvas.formatText(fifthTalentChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[fifthTalentRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                                    break;
                                default:
                                    break;
                            }
                        } else if (level >= 5 && units[0][7 + level - 5] >= 5 && Math.abs(nextRandom() % 3) == 0) {
                            eventIndex = level - 5;
                            textId = specialEventTextIds[eventIndex];
                            choices[0] = GameCanvas.formatText(specialEventChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[specialRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                            choices[1] = GameCanvas.formatText(specialEventChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[specialRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                            specialEvent = true;
                        } else {
                            // An ordinary event: a random pool slot gives the index into the three
                            // parallel event tables.
                            eventIndex = eventPool[Math.abs(nextRandom() % eventPool.length)];
                            textId = eventTextIds[eventIndex];
                            choices[0] = GameCanvas.formatText(eventChoiceIds[eventIndex][firstColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[eventRewardStats[eventIndex][firstColumn]])).append(")").toString()});
                            choices[1] = GameCanvas.formatText(eventChoiceIds[eventIndex][secondColumn], new String[]{new StringBuffer().append("(+1 ").append(GameCanvas.getText(statNameIds[eventRewardStats[eventIndex][secondColumn]])).append(")").toString()});
                        }
                        // portraitIds is a static final non-null array, so portraitId always takes the
                        // selected portrait id here.
                        if (portraitIds != null) {
                            portraitId = portraitIds[portraitIndex];
                        }
                        // The prompt is queued with mode 1, while the phase 5 results below use 0.
                        enqueueTextEntry(textId, portraitId, choices, 1);
                    } else if (roundPhase == 1) {
                        // frameTime is subtracted every tick in phase 1, even after the steps run
                        // out.
                        countdownTimer -= GameCanvas.frameTime;
                        // Without fadeFrames, each expiry costs one step. With 3 steps left, phase
                        // 2 and setupPrompt follow three expiries later, each 3000 ms apart after
                        // the first.
                        if (countdownSteps > 0 && countdownTimer <= 0) {
                            // With fadeFrames the expiry only starts the 1000 ms fade, and the
                            // decrement happens in the handshake below.
                            if (fadeFrames != null) {
                                fadeDirection = 0;
                                effectTimer = 1000;
                            } else if (--countdownSteps <= 0) {
                                roundPhase = 2;
                                setupPrompt();
                            }
                            countdownTimer = 3000;
                        }
                        // Runs only when effectTimer has been brought to 0 or below, since positive
                        // values already returned at the top of the tick.
                        if (fadeFrames != null && effectTimer <= 0 && fadeDirection == 0) {
                            fadeDirection = 1;
                            effectTimer = 1000;
                            if (--countdownSteps <= 0) {
                                roundPhase = 2;
                                setupPrompt();
                            }
                        }
                    } else if (roundPhase == 5 && animStep == unitCount + 1 && !resultShown) {
                        // Before level 9 the result lists every eliminated row, separated by ", ".
                        // For example, eliminated {0, 2} gives the player's name, then row 2's companion
                        // name.
                        if (level < 9) {
                            StringBuffer stringBuffer = new StringBuffer();
                            for (byte member = 0; member < eliminated.length; member++) {
                                if (eliminated[member] != 0) {
                                    // The companion's name comes from companionNameIds[its column
                                    // 0][its column 6], so column 6 must be 0..8.
                                    stringBuffer.append(GameCanvas.getText(companionNameIds[units[eliminated[member]][0]][units[eliminated[member]][6]]));
                                } else {
                                    stringBuffer.append(GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]));
                                }
                                if (member < eliminated.length - 1) {
                                    stringBuffer.append(", ");
                                }
                            }
                            enqueueTextEntry(254, -1, new String[]{stringBuffer.toString()}, 0);
                        } else {
                            String name;
                            if (eliminated[0] != 0) {
                                name = GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]);
                                setSlotStates((byte) 0);
                            } else {
                                name = GameCanvas.getText(companionNameIds[units[1][0]][units[1][6]]);
                            }
                            enqueueTextEntry(427, -1, new String[]{name}, 0);
                        }
                        resultShown = true;
                    }
                    // Fireworks keep going only on level 9's result when eliminated[0] is a companion.
                    if (level == 9 && roundPhase == 5 && resultShown && eliminated[0] != 0) {
                        // refill each firework layer once it has burnt out
                        if (Constants.bigBursts.timeLeft < 0) {
                            for (byte spark = 0; spark < 25; spark++) {
                                // X covers the full width and Y the top 7/8 of the height. For
                                // example, a height of 320 gives 320 - 40 = 280, so Y falls in
                                // 0..279.
                                int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                                int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                                Constants.bigBursts.spawn(14, spawnX, spawnY, 14, 7, 1000, 500);
                            }
                        }
                        if (Constants.smallBursts.timeLeft < 0) {
                            for (byte spark = 0; spark < 25; spark++) {
                                int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                                int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                                Constants.smallBursts.spawn(10, spawnX, spawnY, 10, 5, 1000, 500);
                            }
                        }
                        if (Constants.mixedBursts.timeLeft < 0) {
                            for (byte spark = 0; spark < 25; spark++) {
                                int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                                int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                                Constants.mixedBursts.spawn(10, spawnX, spawnY, 14, 7, 1000, 500);
                            }
                        }
                    }
                }
                // A shown popup stops the pose stepping but not the particle layers below.
                if (!popupShown) {
                    if (minigame == 0) {
                        Constants.updateIdle();
                    } else if (minigame == 4) {
                        Constants.updateDance();
                    } else if (minigame == 3) {
                        Constants.updateCheer();
                    } else if (minigame == 2) {
                        Constants.updateJump();
                    } else if (minigame == 1) {
                        Constants.updateWalk();
                    }
                    poseTimer += GameCanvas.frameTime;
                    // The dance set holds its current head until Constants.elapsed passes 3000.
                    if (minigame == 4 && Constants.elapsed > 3000) {
                        if (poseTimer > (facePose != 4 ? poseDelay : 800)) {
                            if (forceFinalPose) {
                                facePose = 4;
                                forceFinalPose = false;
                            } else {
                                // A random dance head from 5..12, never 4 unless forceFinalPose
                                // asked for it.
                                facePose = (byte) (5 + Math.abs(nextRandom() % 8));
                            }
                            // A 1-in-5 roll toggles upperY between 0 and 1. In the dance set it
                            // is used as a flag, not an offset.
                            if (Math.abs(nextRandom() % 5) == 0) {
                                if (upperY == 0) {
                                    upperY = 1;
                                } else {
                                    upperY = 0;
                                }
                            }
                            poseDelay = 300 + Math.abs(nextRandom() % 3) * 100;
                            poseTimer = 0;
                        }
                    } else if (minigame == 0) {
                        // The idle set steps poseStep up to poseStepCount, then sets poseType to
                        // -1, which picks the all-zero default below.
                        if (poseTimer > poseDelay) {
                            if (Constants.poseStep < Constants.poseStepCount) {
                                Constants.poseStep++;
                            } else {
                                Constants.poseType = -1;
                            }
                            poseTimer = 0;
                        }
                        // Every pose table is indexed by poseStep, so each must hold at least
                        // poseStepCount + 1 entries.
                        switch (Constants.poseType) {
                            case 0:
                                if (units[0][0] == 0) {
                                    lowerPose = poseZeroBodyFramesA[Constants.poseStep];
                                    upperPose = poseZeroArmFrames[Constants.poseStep];
                                } else {
                                    lowerPose = poseZeroBodyFramesB[Constants.poseStep];
                                    upperPose = 0;
                                }
                                facePose = 0;
                                break;
                            case 1:
                                if (units[0][0] == 0) {
                                    upperPose = poseOneArmFramesA[Constants.poseStep];
                                } else {
                                    upperPose = poseOneArmFramesB[Constants.poseStep];
                                }
                                facePose = 0;
                                lowerPose = poseOneBodyFrames[Constants.poseStep];
                                break;
                            case 2:
                                if (units[0][0] == 0) {
                                    upperPose = poseTwoArmFramesA[Constants.poseStep];
                                } else {
                                    upperPose = poseTwoArmFramesB[Constants.poseStep];
                                }
                                facePose = 0;
                                lowerPose = poseTwoBodyFrames[Constants.poseStep];
                                break;
                            case 3:
                                lowerPose = poseThreeBodyFrames[Constants.poseStep];
                                facePose = 0;
                                break;
                            default:
                                lowerPose = 0;
                                upperPose = 0;
                                facePose = 0;
                                break;
                        }
                        // Offsets are cleared first so a step with no offset entry draws no
                        // offset.
                        upperX = 0;
                        upperY = 0;
                        lowerX = 0;
                        lowerY = 0;
                        // offsets are packed as (x << 16) | y
                        if (units[0][0] == 0) {
                            // An entry of -1 marks a step with no offset, and poseType -1 is
                            // excluded before it could index the table.
                            if (Constants.poseType != -1 && upperOffsetsA[Constants.poseType][Constants.poseStep] > -1) {
                                upperX = (byte) (GameCanvas.getFrameOffset(805, upperOffsetsA[Constants.poseType][Constants.poseStep]) >> 16);
                                upperY = (byte) (GameCanvas.getFrameOffset(805, upperOffsetsA[Constants.poseType][Constants.poseStep]) & 0xFFFF);
                            }
                        } else {
                            if (Constants.poseType != -1 && upperOffsetsB[Constants.poseType][Constants.poseStep] > -1) {
                                upperX = (byte) (GameCanvas.getFrameOffset(804, upperOffsetsB[Constants.poseType][Constants.poseStep]) >> 16);
                                upperY = (byte) (GameCanvas.getFrameOffset(804, upperOffsetsB[Constants.poseType][Constants.poseStep]) & 0xFFFF);
                            }
                            // Only the second side, in pose 3 at body frame 8, gets an
                            // extra lower offset from frame 8 of 804.
                            if (Constants.poseType == 3 && lowerPose == 8) {
                                lowerX = (byte) (GameCanvas.getFrameOffset(804, 8) >> 16);
                                lowerY = (byte) (GameCanvas.getFrameOffset(804, 8) & 0xFFFF);
                            }
                        }
                    } else {
                        // Sets 1..3, and set 4 during its first 3000 ms, zero the frames.
                        // facePose is kept in phase 4.
                        upperX = 0;
                        upperY = 0;
                        lowerX = 0;
                        lowerY = 0;
                        lowerPose = 0;
                        upperPose = 0;
                        if (roundPhase != 4) {
                            facePose = 0;
                        }
                    }
                }
                // Every existing particle layer advances every tick in state 4, whether or not the
                // animation is paused or gameMode is set.
                if (Constants.trailEffect != null) {
                    Constants.trailEffect.update();
                }
                if (Constants.smallBursts != null) {
                    Constants.smallBursts.update();
                }
                if (Constants.dustEffect != null) {
                    Constants.dustEffect.update();
                }
                if (Constants.mixedBursts != null) {
                    Constants.mixedBursts.update();
                }
                if (Constants.bigBursts != null) {
                    Constants.bigBursts.update();
                }
                if (Constants.glowEffect != null) {
                    Constants.glowEffect.update();
                }
                // The queue is serviced once per state 4 tick, after the phase machine may have
                // queued a new entry.
                dequeueEntry();
                return 0;
            }
        }
        return 0;
    }
}
