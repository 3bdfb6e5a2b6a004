import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {
    private GameState activeMenu = null;
    private final GameState menuBuffer = new GameState();
    private static boolean characterScreenOpen;
    public static final short[] judgePortraits = {286, 272, 293, 279};
    private static final int[] questionIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    private static final int[][] answerIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    private static int portraitIndex;
    private static int questionIndex;
    private static byte[] questionPool;
    private static byte menuKind;
    private static int badgeId = -1;
    public static byte level;
    private static byte previousLevel;
    public static byte subState;
    private static byte[] layoutFlags = new byte[2];
    private static final short[] hintPortraitIds = {670, 671, 672, 673, 674};
    private static String[][] labels;
    private static byte traitIndex;
    private static byte count;
    public static byte[][] unitStats;
    private static Image[][] adImages;
    private static boolean levelQuestion;
    private static boolean advancePending;
    public static byte stageJudge;
    public static byte[] emblemStates = new byte[4];
    private static int pageTimer;
    private static int animTime;
    private static int animPeriod;
    private static int barPulse;
    private static byte headPose;
    private static byte bodyPose;
    private static byte pose;
    public static final byte[] type3Frames;
    private static final byte[] type1StatesA;
    private static final byte[] type1StatesB;
    public static final byte[] type1Frames;
    private static final byte[] type2StatesA;
    private static final byte[] type2StatesB;
    public static final byte[] type2Frames;
    private static final byte[] type0StatesA;
    public static final byte[] type0FramesA;
    public static final byte[] type0FramesB;
    private static final byte[][] offsetStepsA;
    private static final byte[][] offsetStepsB;
    private static byte bodyOffsetX;
    private static byte bodyOffsetY;
    private static byte headOffsetX;
    private static byte headOffsetY;
    private static byte[] cellPoses;
    private static int poseTimer;
    public static int poseInterval;
    public static boolean posePending;
    private static int poseRerollTimer;
    private static final byte[][] answerStats;
    private static final byte[][] levelAnswerStats;
    private static final byte[][] trait0AnswerStats;
    private static final byte[][] trait1AnswerStats;
    private static final byte[][] trait2AnswerStats;
    private static final byte[][] trait3AnswerStats;
    private static final byte[][] trait4AnswerStats;
    private static final int[] replyTextIds;
    private static byte passed;
    private static byte dialogCount;
    private static byte[] speakerOrder;
    private static final int[][] level0DialogIds;
    private static final int[][][] stageDialogIds;
    private static final int[][] level8DialogIds;
    private static final int[][] level9DialogIds;
    private static final int[][] speaker1DialogIds;
    private static final int[][] speaker3DialogIds;
    private static final int[][] speaker0DialogIds;
    private static final int[][] speaker2DialogIds;
    private static int[][] remainingTextIds;
    private static byte[] droppedRows;
    private static boolean levelUpPending;
    private static byte[] maxedStats;
    private static long randomSeed;
    private static final short[][] panelFrames;
    private static final int[][] panelColors;
    private static byte pendingActivity;
    private static byte weekTurns;
    private static byte turnsLeft;
    private static byte[] turnActivities;
    private static byte[] slotStates;
    private static byte selectedOption;
    private static byte highlightSlot;
    private static final int[] maxedStatTextIds;
    private static byte specialUnlock;
    private static byte slot4Unlock;
    private static byte eventStep;
    private static int highlightTimer;
    private static byte menuCursor;
    private static final short[] slotIconIds;
    private static byte[] displaySlots;
    private static final byte[][] stageEvents;
    private static byte[][] pages;
    public static byte activeMinigame;
    private static byte[] statReward;

    private static final void updateAnimation() {
        poseTimer += GameCanvas.frameTime;
        if (activeMinigame == 4 && Script.timer > 3000) {
            // poseTimer accumulates frame ticks. A new idle pose is chosen once it passes the
            // current poseInterval, or 800 ticks while pose 4 is showing.
            if (poseTimer > (pose != 4 ? poseInterval : 800)) {
                // A set posePending forces pose 4 with frame 16 once. Otherwise the pose is 5..12
                // and frame 16 is cleared, so that frame only lasts for pose 4.
                if (posePending) {
                    pose = 4;
                    headPose = 16;
                    posePending = false;
                } else {
                    pose = (byte) (5 + Math.abs(nextRandom() % 8));
                    if (headPose == 16) {
                        headPose = 0;
                    }
                }
                // One chance in five to flip bodyOffsetY between 0 and 1.
                if (Math.abs(nextRandom() % 5) == 0) {
                    if (bodyOffsetY == 0) {
                        bodyOffsetY = 1;
                    } else {
                        bodyOffsetY = 0;
                    }
                }
                // The next wait is 300, 400 or 500 ticks.
                poseInterval = 300 + Math.abs(nextRandom() % 3) * 100;
                poseTimer = 0;
            }
        } else if (activeMinigame == 0) {
            // Step through the scripted sequence.
            if (poseTimer > poseInterval) {
                // Steps advance on the same tick timer. After the last step, currentType becomes -1 and
                // the default case zeroes the pose.
                if (Script.currentLane < Script.currentLength) {
                    Script.currentLane++;
                } else {
                    Script.currentType = -1;
                }
                poseTimer = 0;
            }
            // Per-step tables are indexed by Script.currentLane, so each needs at least Script.currentLength +
            // 1 entries. unitStats[0][0] chooses between the two table sets.
            switch (Script.currentType) {
                case 0:
                    if (unitStats[0][0] == 0) {
                        headPose = type0FramesA[Script.currentLane];
                        bodyPose = type0StatesA[Script.currentLane];
                    } else {
                        headPose = type0FramesB[Script.currentLane];
                        bodyPose = 0;
                    }
                    pose = 0;
                    break;
                case 1:
                    if (unitStats[0][0] == 0) {
                        bodyPose = type1StatesA[Script.currentLane];
                    } else {
                        bodyPose = type1StatesB[Script.currentLane];
                    }
                    pose = 0;
                    headPose = type1Frames[Script.currentLane];
                    break;
                case 2:
                    if (unitStats[0][0] == 0) {
                        bodyPose = type2StatesA[Script.currentLane];
                    } else {
                        bodyPose = type2StatesB[Script.currentLane];
                    }
                    pose = 0;
                    headPose = type2Frames[Script.currentLane];
                    break;
                case 3:
                    headPose = type3Frames[Script.currentLane];
                    pose = 0;
                    break;
                default:
                    headPose = 0;
                    bodyPose = 0;
                    pose = 0;
                    break;
            }
            bodyOffsetX = 0;
            bodyOffsetY = 0;
            headOffsetX = 0;
            headOffsetY = 0;
            if (unitStats[0][0] == 0) {
                // The packed offset holds one value in the high 16 bits and one in the low 16, and
                // both are cast to byte. A negative route entry means no offset for that step.
                if (Script.currentType != -1 && offsetStepsA[Script.currentType][Script.currentLane] > -1) {
                    bodyOffsetX = (byte) (GameCanvas.getPackedOffset(1056, offsetStepsA[Script.currentType][Script.currentLane]) >> 16);
                    bodyOffsetY = (byte) (GameCanvas.getPackedOffset(1056, offsetStepsA[Script.currentType][Script.currentLane]) & 0xffff);
                }
            } else {
                if (Script.currentType != -1 && offsetStepsB[Script.currentType][Script.currentLane] > -1) {
                    bodyOffsetX = (byte) (GameCanvas.getPackedOffset(1055, offsetStepsB[Script.currentType][Script.currentLane]) >> 16);
                    bodyOffsetY = (byte) (GameCanvas.getPackedOffset(1055, offsetStepsB[Script.currentType][Script.currentLane]) & 0xffff);
                }
                if (Script.currentType == 3 && headPose == 15) {
                    headOffsetX = (byte) (GameCanvas.getPackedOffset(1055, 8) >> 16);
                    headOffsetY = (byte) (GameCanvas.getPackedOffset(1055, 8) & 0xffff);
                }
            }
        } else {
            bodyOffsetX = 0;
            bodyOffsetY = 0;
            headOffsetX = 0;
            headOffsetY = 0;
            headPose = 0;
            bodyPose = 0;
            // Outside minigames 0 and 4 everything resets, but the pose is kept while subState is 4.
            if (subState != 4) {
                pose = 0;
            }
        }
        // Because of the && order, poseRerollTimer only accumulates while level is 1 or 2 and subState
        // is 3. Every 1200 ticks each cellPoses entry has a one-in-three chance of being rerolled to
        // 0..2.
        if ((level == 1 || level == 2) && subState == 3 && (poseRerollTimer += GameCanvas.frameTime) > 1200) {
            for (byte i = 0; i < cellPoses.length; i++) {
                if (Math.abs(nextRandom() % 3) == 0) {
                    cellPoses[i] = (byte) Math.abs(nextRandom() % 3);
                }
            }
            poseRerollTimer = 0;
        }
    }

    private static final void settleAnswer(byte slot) {
        // statReward[0] is a stat index taken from row questionIndex of a slot table. On level 0,
        // a traitIndex of 1..4 replaces the default table.
        statReward = new byte[2];
        if (level == 0) {
            statReward[0] = trait0AnswerStats[questionIndex][slot];
            switch (traitIndex) {
                case 1:
                    statReward[0] = trait1AnswerStats[questionIndex][slot];
                    break;
                case 2:
                    statReward[0] = trait2AnswerStats[questionIndex][slot];
                    break;
                case 3:
                    statReward[0] = trait3AnswerStats[questionIndex][slot];
                    break;
                case 4:
                    statReward[0] = trait4AnswerStats[questionIndex][slot];
                    break;
                default:
                    break;
            }
        } else {
            statReward[0] = !levelQuestion ? answerStats[questionIndex][slot] : levelAnswerStats[questionIndex][slot];
        }
        // statReward[1] is 0 when that stat of row 0, stored at column 7 + index, has already
        // reached the cap of 10. finishRound later raises this same stat for row 0.
        statReward[1] = 1;
        if (unitStats[0][7 + statReward[0]] >= 10) {
            statReward[1] = 0;
        }
        short sprite = -1;
        if (judgePortraits != null) {
            // portraitIndex must be 0..3 to index judgePortraits.
            sprite = judgePortraits[portraitIndex];
        }
        queueMessage(replyTextIds[Math.abs(nextRandom() % replyTextIds.length)], sprite, 0);
    }

    private static final void showNextDialog() {
        int textId = -1;
        short sprite = -1;
        // On levels 1..4, speaker and group come from stageJudge. Otherwise they are read from
        // speakerOrder and emblemStates at dialogCount, which advances by one per call.
        byte speaker = level != 0 && level <= 4 ? stageJudge : speakerOrder[dialogCount];
        byte group = level != 0 && level <= 4 ? emblemStates[stageJudge] : emblemStates[dialogCount];
        // Tables are copied on first use so entries can be removed without changing the static
        // sources. Levels 5..7 and above 9 leave remainingTextIds null and fall back to the per-speaker
        // tables.
        if (remainingTextIds == null) {
            if (level == 0) {
                remainingTextIds = new int[level0DialogIds.length][];
                for (int i = 0; i < remainingTextIds.length; i++) {
                    remainingTextIds[i] = new int[level0DialogIds[i].length];
                    System.arraycopy(level0DialogIds[i], 0, remainingTextIds[i], 0, remainingTextIds[i].length);
                }
            } else if (level < 5) {
                remainingTextIds = new int[stageDialogIds[level - 1].length][];
                for (int i = 0; i < remainingTextIds.length; i++) {
                    remainingTextIds[i] = new int[stageDialogIds[level - 1][i].length];
                    System.arraycopy(stageDialogIds[level - 1][i], 0, remainingTextIds[i], 0, remainingTextIds[i].length);
                }
            } else if (level == 8) {
                remainingTextIds = new int[level8DialogIds.length][];
                for (int i = 0; i < remainingTextIds.length; i++) {
                    remainingTextIds[i] = new int[level8DialogIds[i].length];
                    System.arraycopy(level8DialogIds[i], 0, remainingTextIds[i], 0, remainingTextIds[i].length);
                }
            } else if (level == 9) {
                remainingTextIds = new int[level9DialogIds.length][];
                for (int i = 0; i < remainingTextIds.length; i++) {
                    remainingTextIds[i] = new int[level9DialogIds[i].length];
                    System.arraycopy(level9DialogIds[i], 0, remainingTextIds[i], 0, remainingTextIds[i].length);
                }
            }
        }
        if (remainingTextIds != null) {
            int pick = Math.abs(nextRandom()) % remainingTextIds[group].length;
            textId = remainingTextIds[group][pick];
            // On level 0 and 8 or more, picks are drawn without replacement. A group can be drawn
            // at most as many times as it had entries, since an empty group makes the modulo
            // divide by zero.
            if (level == 0 || level >= 8) {
                // Remove the picked entry so it is not shown again.
                int[] remaining = new int[remainingTextIds[group].length - 1];
                for (byte i = 0; i < remaining.length; i++) {
                    if (i < pick) {
                        remaining[i] = remainingTextIds[group][i];
                    } else {
                        remaining[i] = remainingTextIds[group][i + 1];
                    }
                }
                remainingTextIds[group] = remaining;
            }
        } else if (speaker == 0) {
            textId = speaker0DialogIds[group][Math.abs(nextRandom()) % speaker0DialogIds[group].length];
        } else if (speaker == 1) {
            textId = speaker1DialogIds[group][Math.abs(nextRandom()) % speaker1DialogIds[group].length];
        } else if (speaker == 2) {
            textId = speaker2DialogIds[group][Math.abs(nextRandom()) % speaker2DialogIds[group].length];
        } else if (speaker == 3) {
            textId = speaker3DialogIds[group][Math.abs(nextRandom()) % speaker3DialogIds[group].length];
        }
        if (judgePortraits != null) {
            sprite = judgePortraits[speaker];
        }
        // Groups 3 and 4 give pose 1, groups 1 and 2 give pose 2, and any other group gives pose
        // 3.
        if (group != 4 && group != 3) {
            if (group != 2 && group != 1) {
                pose = 3;
            } else {
                pose = 2;
            }
        } else {
            pose = 1;
        }
        queueMessage(textId, sprite, 2);
        dialogCount++;
    }

    private static void finishRound() {
        int soundId = 70;
        previousLevel = level;
        // passed == 1 takes the progress path. Any other value only switches the sound to 71.
        if (passed == 1) {
            if (level == 0) {
                stageJudge = (byte) Math.abs(nextRandom() % 4);
                // A fresh pool holds i at entry i, one per item id, so 14 entries.
                questionPool = new byte[questionIds.length];
                for (byte i = 0; i < questionPool.length; i++) {
                    questionPool[i] = i;
                }
                if (hintPortraitIds != null) {
                    layoutFlags[0] = (byte) Math.abs(nextRandom() % hintPortraitIds.length);
                }
                layoutFlags[1] = (byte) Math.abs(nextRandom() % 2);
            } else {
                if (level > 4) {
                    // Drop the rows listed in droppedRows.
                    byte kept = 0;
                    // droppedRows must list distinct rows below count, or the new array size and
                    // the kept count disagree.
                    byte[][] remaining = new byte[count - droppedRows.length][12];
                    for (byte row = 0; row < count; row++) {
                        int removed = 0;
                        for (byte k = 0; k < droppedRows.length; k++) {
                            if (row == droppedRows[k]) {
                                removed = 1;
                            }
                        }
                        if (removed == 0) {
                            remaining[kept] = unitStats[row];
                            kept++;
                        }
                    }
                    count -= droppedRows.length;
                    unitStats = remaining;
                }
                // Removes the pool entry at questionIndex, e.g. [0,1,2,3] with questionIndex 1 gives
                // [0,2,3].
                byte[] data = new byte[questionPool.length - 1];
                for (byte i = 0; i < data.length; i++) {
                    if (i < questionIndex) {
                        data[i] = questionPool[i];
                    } else {
                        data[i] = questionPool[i + 1];
                    }
                }
                questionPool = data;
                byte[][] history;
                if (pages == null) {
                    history = new byte[1][4];
                } else {
                    history = new byte[pages.length + 1][4];
                    for (byte i = 0; i < pages.length; i++) {
                        history[i] = pages[i];
                    }
                }
                // The new history row holds level - 1, then 2, then column 2 left at 0, then
                // layoutFlags[0] as it was before the reroll below. The reroll must stay after
                // this row is filled.
                history[history.length - 1][0] = (byte) (level - 1);
                history[history.length - 1][1] = 2;
                history[history.length - 1][3] = layoutFlags[0];
                pages = history;
                if (hintPortraitIds != null) {
                    layoutFlags[0] = (byte) Math.abs(nextRandom() % hintPortraitIds.length);
                }
                layoutFlags[1] = (byte) Math.abs(nextRandom() % 2);
            }
            // Row 0 gains the stat chosen in settleAnswer, so statReward must already be set.
            // Other rows gain a random stat 0..4. Each gain is one point.
            for (byte row = 0; row < unitStats.length; row++) {
                byte stat;
                if (row != 0) {
                    stat = (byte) Math.abs(nextRandom() % 5);
                } else {
                    stat = statReward[0];
                }
                if (stat > -1) {
                    raiseStat(row, stat, (byte) 1);
                }
            }
            if (level < 9) {
                levelUpPending = true;
            }
        } else {
            soundId = 71;
        }
        subState = 6;
        // Level 9 or more with passed nonzero goes to state 5 without a sound. Otherwise the state
        // becomes 48 and the round sound plays.
        if (level >= 9 && passed != 0) {
            GameCanvas.setState(5);
        } else {
            GameCanvas.setState(48);
            if (soundId > -1) {
                GameCanvas.playSound(soundId, 1);
                return;
            }
        }
    }

    // Raises a stat (capped at 10) and remembers which of the player's stats got maxed.
    private static final void raiseStat(byte row, byte stat, byte amount) {
        // Stat indices 0..4 map to columns 7..11. Only row 0's maxed stats are recorded. maxedStats
        // keeps up to two, and a third overwrites maxedStats[1]. The record persists until
        // advanceSession reports and clears it.
        if (row == 0 && maxedStats == null) {
            maxedStats = new byte[]{-1, -1};
        }
        if (unitStats[row][stat + 7] < 10) {
            unitStats[row][stat + 7] += amount;
            if (unitStats[row][stat + 7] >= 10) {
                if (row == 0) {
                    if (maxedStats[0] == -1) {
                        maxedStats[0] = stat;
                    } else {
                        maxedStats[1] = stat;
                    }
                }
                // Clamps an overshoot, e.g. 9 plus 2 gives 10.
                unitStats[row][stat + 7] = 10;
            }
        }
    }

    // 48-bit linear congruential generator.
    public static final int nextRandom() {
        // The multiplier and addend are those of java.util.Random. State stays within 48 bits and
        // the top 32 are returned, so the result may be negative. Callers reduce it with
        // Math.abs(x % n) to land in 0..n-1.
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
    }

    // Tiles the sprite over the rectangle, clipped to it.
    private static void tileSprite(int x, int y, int width, int height, int spriteId, Graphics graphics) {
        // The caller's clip is saved and restored. Rows are drawn left to right until they pass
        // the right edge, and drawing stops after the row whose bottom reaches the rectangle's
        // bottom. Tile width and height must be positive, or the loop never ends.
        if (spriteId > -1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(x, y, width, height);
            int drawX = x;
            int drawY = y;
            int tileWidth = GameCanvas.getSpriteSize(spriteId, 0);
            int tileHeight = GameCanvas.getSpriteSize(spriteId, 1);
            while (true) {
                if (drawX < x + width) {
                    // 20 equals Graphics.TOP | Graphics.LEFT.
                    GameCanvas.drawSprite(drawX, drawY, spriteId, 20, 0);
                    drawX += tileWidth;
                    continue;
                }
                if (drawY + tileHeight >= y + height) {
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
                drawY += tileHeight;
                drawX = x;
            }
        }
    }

    // Draws a framed panel from sprites, or a plain filled box when no frame is set.
    private final void drawPanel(int x, int y, int width, int height, byte style, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // panelFrames[style] holds: 0 fill, 1 top edge, 2 bottom edge, 3 left edge, 4 right
        // edge, 5..8 the top-left, top-right, bottom-left and bottom-right corners, and 9 an
        // optional centre sprite. A -1 in slot 0 selects the plain box.
        if (panelFrames != null && panelFrames[style][0] > -1) {
            // The inner area is the box minus the corner sizes, e.g. width 100 with 8-pixel
            // corners gives an inner width of 84 starting at x + 8.
            int innerX = x + GameCanvas.getSpriteSize(panelFrames[style][5], 0);
            int innerY = y + GameCanvas.getSpriteSize(panelFrames[style][5], 1);
            int innerWidth = width - (GameCanvas.getSpriteSize(panelFrames[style][5], 0) + GameCanvas.getSpriteSize(panelFrames[style][6], 0));
            int innerHeight = height - (GameCanvas.getSpriteSize(panelFrames[style][5], 1) + GameCanvas.getSpriteSize(panelFrames[style][7], 1));
            graphics.setClip(innerX, innerY, innerWidth, innerHeight);
            tileSprite(innerX, innerY, innerWidth, innerHeight, panelFrames[style][0], graphics);
            // Edges are clipped to the span between the corners, so a partial last tile cannot
            // cover them. Corners are drawn afterwards.
            graphics.setClip(innerX, y, innerWidth, height);
            for (int edgeX = innerX; edgeX < innerX + innerWidth; edgeX += GameCanvas.getSpriteSize(panelFrames[style][1], 0)) {
                GameCanvas.drawSprite(edgeX, y, panelFrames[style][1], 20, 0);
                GameCanvas.drawSprite(edgeX, y + height, panelFrames[style][2], 36, 0);
            }
            graphics.setClip(x, innerY, width, innerHeight);
            for (int edgeY = innerY; edgeY < innerY + innerHeight; edgeY += GameCanvas.getSpriteSize(panelFrames[style][3], 1)) {
                GameCanvas.drawSprite(x, edgeY, panelFrames[style][3], 20, 0);
                GameCanvas.drawSprite(x + width, edgeY, panelFrames[style][4], 24, 0);
            }
            graphics.setClip(x, y, width, height);
            GameCanvas.drawSprite(x, y, panelFrames[style][5], 20, 0);
            // Anchors 24, 36 and 40 equal TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so the right
            // and bottom pieces align to x + width and y + height.
            GameCanvas.drawSprite(x + width, y, panelFrames[style][6], 24, 0);
            GameCanvas.drawSprite(x, y + height, panelFrames[style][7], 36, 0);
            GameCanvas.drawSprite(x + width, y + height, panelFrames[style][8], 40, 0);
            graphics.setClip(innerX, innerY, innerWidth, innerHeight);
            if (panelFrames[style][9] > -1) {
                GameCanvas.drawSprite(x + (width >> 1), y + (height >> 1), panelFrames[style][9], 3, 0);
            }
            graphics.setClip(x, y, width, height);
        } else {
            graphics.setColor(panelColors[style][0]);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(panelColors[style][1]);
            // width - 1 and height - 1 keep the outline inside the filled box.
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        // In menus 59 and 39 a badgeId sprite is overlaid near the left edge, 3 pixels lower for
        // menu kind 3.
        if (activeMenu != null && (activeMenu.menuId == 59 || activeMenu.menuId == 39) && badgeId > -1) {
            if (menuKind == 3) {
                y += 3;
            }
            GameCanvas.drawSprite(x + (width >> 5), y + (height >> 1), badgeId, 6, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static final void advanceSession() {
        pendingActivity = -1;
        highlightSlot = -1;
        menuCursor = 0;
        int announced = 1;
        // Entering the session, when subState is not yet 8, sets it up once. There are 2, 3 or 4
        // stages depending on level, and turnsLeft counts them down.
        if (subState != 8) {
            selectedOption = 1;
            weekTurns = (byte) (level < 4 ? 2 : level < 7 ? 3 : 4);
            if (level > 1 && slotIconIds != null) {
                displaySlots = new byte[level - 1];
                for (byte i = 0; i < displaySlots.length; i++) {
                    displaySlots[i] = (byte) Math.abs(nextRandom() % slotIconIds.length);
                }
            }
            turnsLeft = weekTurns;
            turnActivities = new byte[weekTurns - 1];
            for (byte i = 0; i < turnActivities.length; i++) {
                turnActivities[i] = -1;
            }
            (slotStates = new byte[6])[1] = 0;
            // slotStates has six cells, and cell 1 is always 0. -1 marks a cell disabled at this
            // level, and cell 4 mirrors slot4Unlock.
            if (level > 1) {
                slotStates[2] = 0;
            } else {
                slotStates[2] = -1;
            }
            if (level > 2) {
                slotStates[3] = 0;
            } else {
                slotStates[3] = -1;
            }
            if (level >= 3) {
                slotStates[5] = 0;
            } else {
                slotStates[5] = -1;
            }
            if (level > 4) {
                slotStates[0] = 0;
            } else {
                slotStates[0] = -1;
            }
            slotStates[4] = slot4Unlock;
            subState = 8;
            eventStep = 0;
            announced = 0;
        }
        // While stages remain, eventStep follows the stage reached (weekTurns - turnsLeft, 1..3).
        // announced is cleared only when a new stage is reached, so each stage event fires once.
        if (turnsLeft > 0) {
            if (weekTurns - turnsLeft == 1 && eventStep < 1) {
                eventStep = 1;
                announced = 0;
            } else if (weekTurns - turnsLeft == 2 && eventStep < 2) {
                eventStep = 2;
                announced = 0;
            } else if (weekTurns - turnsLeft == 3 && eventStep < 3) {
                eventStep = 3;
                announced = 0;
            }
        } else if (turnsLeft == 0) {
            // At turnsLeft 0 the closing message is shown once, then turnsLeft goes to -1 so the next call
            // takes the last branch. The default text 84 covers levels 5..7 and above 9.
            if (level == 2 || level == 3) {
                runEvent((byte) 5);
            }
            eventStep = -1;
            String message = GameCanvas.getText(84);
            if (level <= 2) {
                message = GameCanvas.getText(82);
            } else if (level <= 4) {
                message = GameCanvas.getText(83);
            } else if (level == 8) {
                message = GameCanvas.getText(85);
            } else if (level == 9) {
                message = GameCanvas.getText(86);
            }
            queueMessage(444, -1, new String[]{message}, 5);
            turnsLeft--;
        } else {
            // Other rows gain random stat points.
            for (int row = 1; row < unitStats.length; row++) {
                for (int step = 0; step < weekTurns; step++) {
                    // Roll 1 raises stat 10 or 11 evenly. Other rolls pass only when 60 plus 0..39
                    // is at least 70, which is 30 of 40 outcomes. Roll 0 maps to 7, roll 2 to 8,
                    // and rolls 3..5 to 9.
                    byte roll = (byte) Math.abs(nextRandom() % 6);
                    int stat = -1;
                    if (roll == 1) {
                        if (Math.abs(nextRandom() % 2) == 0) {
                            stat = 11;
                        } else {
                            stat = 10;
                        }
                    } else if (60 + Math.abs(nextRandom() % 40) >= 70) {
                        switch (roll) {
                            case 0:
                                stat = 7;
                                break;
                            case 2:
                                stat = 8;
                                break;
                            case 3:
                                stat = 9;
                                break;
                            case 4:
                            case 5:
                                stat = 9;
                                break;
                            default:
                                break;
                        }
                    }
                    if (stat > -1) {
                        unitStats[row][stat]++;
                        if (unitStats[row][stat] > 10) {
                            unitStats[row][stat] = 10;
                        }
                    }
                }
            }
            advancePending = true;
        }
        // Requires level 1 or more, since stageEvents is indexed by level - 1. eventStep -1
        // after the last stage suppresses the event.
        if (eventStep > -1 && announced == 0 && eventStep < stageEvents[level - 1].length && stageEvents[level - 1][eventStep] != -1) {
            runEvent(stageEvents[level - 1][eventStep]);
        }
        if (level > 1 && turnsLeft > 0) {
            // specialUnlock and slot4Unlock use -1 for not yet unlocked. Each unlock and its message
            // therefore happen once, when row 0's stat reaches 5.
            if (unitStats[0][10] >= 5 && specialUnlock == -1) {
                specialUnlock = 0;
                menuCursor = 2;
                highlightSlot = 1;
                queueMessage(513, -1, 5);
            }
            if (unitStats[0][11] >= 5 && slot4Unlock == -1) {
                slot4Unlock = 0;
                selectedOption = 4;
                highlightSlot = 4;
                slotStates[4] = slot4Unlock;
                queueMessage(512, -1, 5);
            }
        }
        if (highlightSlot != -1) {
            highlightTimer = 0;
        }
        // Reports the stats maxed by raiseStat since the last call, then clears the record.
        if (maxedStats != null) {
            if (maxedStats[0] > -1) {
                queueMessage(maxedStatTextIds[maxedStats[0]], -1, 5);
            }
            if (maxedStats[1] > -1) {
                queueMessage(maxedStatTextIds[maxedStats[1]], -1, 5);
            }
            maxedStats = null;
        }
    }
}
