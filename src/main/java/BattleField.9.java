/*
 * Draws a game screen out of four parts: a framed header of emblem counters, level or minigame
 * scenery, a row of layered figures, and a set of animated height bars. All of it runs on static
 * fields that other code sets, such as level, gameMode, subState, count and unitStats, plus timers
 * advanced here by GameCanvas.frameTime. drawBackground must run before drawHeightBars in a frame,
 * because it stores centerY and the figures are placed from it. drawHeightBars draws its figures
 * through drawUnit. drawUnitFrom builds a figure from head, hair, mouth, eye, state, pose and body
 * tables, indexed by the bytes of one unit row. randomizeEmblems sets the counters that
 * drawEmblemHeader turns into frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The drawing helpers are static and read static fields. drawHeightBars is the one instance
 * method, and it is the only code here that reads the instance flag suspended.
 */
public final class BattleField
{
    private GameState activeMenu = null;
    private final GameState menuBuffer = new GameState();
    /**
     * When set, drawUnitFrom draws every cell, partners included, with pose 0 and zero offsets,
     * unless one of the subState 1 or level 9 result cases applies first.
     */
    private static boolean characterScreenOpen;
    private static final int[] traitTextIds = {
        118, 116, 117, 119, 120
    };
    public static final short[] judgePortraits = {
        286, 272, 293, 279
    };
    private static final int[][] answerIds = {
        {
            196, 197
        }, {
            199, 200
        }, {
            202, 203
        }, {
            205, 206
        }, {
            208, 209
        }, {
            211, 212
        }, {
            214, 215
        }, {
            217, 218
        }, {
            220, 221
        }, {
            223, 224
        }, {
            226, 227
        }, {
            229, 230
        }, {
            232, 233
        }, {
            235, 236
        }
    };
    private static final int[][] levelAnswerIds = {
        {
            250, 251
        }, {
            238, 239
        }, {
            241, 242
        }, {
            247, 248
        }, {
            244, 245
        }
    };
    /**
     * While true, drawHeightBars stops advancing barPulse and revealedBars but still draws the
     * bars at their current state.
     */
    private boolean suspended;
    private static String[] messageArgs;
    /**
     * Together with subState this picks the background. gameMode 0 with subState other than 8
     * gives level scenery and a 500 ms period. Anything else gives the activeMinigame backgrounds
     * and a 1500 ms period.
     */
    public static byte gameMode;
    /**
     * Picks the scenery and header style in bands: 0, 1 to 2, 3 to 4, and above 4. Levels 1 to 4
     * show a single emblem, and level 9 enables the result poses in drawUnitFrom.
     */
    public static byte level;
    /**
     * Value 1 freezes animTime at the end of the period and forces pose 1. Value 8 switches to
     * minigame backgrounds. Value 5 with level 9 and resultShown selects the result poses.
     */
    public static byte subState;
    /**
     * Number of units and bars. drawHeightBars reads barHeights and bonuses at indices 0 to count
     * - 1, so both arrays need at least count entries.
     */
    private static byte count;
    /**
     * One row per unit, each at least six bytes long, as drawUnitFrom reads columns 0 to 5.
     */
    public static byte[][] unitStats;
    /**
     * Compared by reference in drawUnitFrom. Passing this exact array is what marks the drawn
     * cells as partners.
     */
    private static byte[][] partners;
    /**
     * Both fields are rewritten at the end of every drawBackground call. drawHeightBars places its
     * figures 7 px above centerY.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Read only together with level 9 and subState 5 to switch drawUnitFrom into the result poses.
     */
    private static boolean resultShown;
    /**
     * At levels 1 to 4 this chooses which of the four emblem tables is drawn. A value outside 0 to
     * 3 draws no emblem at those levels.
     */
    public static byte stageJudge;
    /**
     * Written by randomizeEmblems and read by drawEmblemHeader. The array is public, so any other
     * writer must respect the range given for the frame tables.
     */
    public static byte[] emblemStates = new byte[4];
    /**
     * Each of these six-entry tables is indexed by a counter value from 0 to 4 plus a 0 or 1 blink
     * step, so emblemStates must stay within 0..4.
     */
    private static final short[] emblemFrames0 = {
        288, 287, 290, 289, 284, 285
    };
    private static final short[] emblemFrames1 = {
        274, 273, 276, 275, 270, 271
    };
    private static final short[] emblemFrames2 = {
        295, 294, 297, 296, 291, 292
    };
    private static final short[] emblemFrames3 = {
        281, 280, 283, 282, 277, 278
    };
    /**
     * Milliseconds summed from frameTime. It resets to 0 once it passes 600.
     */
    private static int emblemTimer;
    /**
     * Both are recomputed in each drawBackground call. animTime wraps at animPeriod and drives the
     * two-frame animations and the reshuffle of groundTileIndices.
     */
    private static int animTime;
    private static int animPeriod;
    /**
     * Icons for the random row above level 4. Indices come from nextRandom modulo this length, so
     * they stay within 0 to 4.
     */
    private static final short[] groundTiles = {
        752, 753, 754, 755, 756
    };
    /**
     * Holds width / 7 + 1 entries. It is rebuilt when null, or when animTime is exactly 0, which
     * follows each wrap of the period.
     */
    private static byte[] groundTileIndices;
    /**
     * Drives the height of every bar that is not yet finished, as barPulse * maxBarHeight / 1000.
     * pulseRising gives its direction.
     */
    private static int barPulse;
    private static boolean pulseRising;
    /**
     * Count of bars shown at final height, counted from the left. drawHeightBars stops animating
     * once it exceeds count.
     */
    private static byte revealedBars;
    /**
     * Column of the head, hair, mouth and eye tables. Values 5 to 8 and 15 draw those parts with
     * mode 2 and flag true. In the main set, 12 does the same for the body sprite.
     */
    private static byte headPose;
    /**
     * The first index, 0 to 2, is chosen from the band that unit column 2 falls in. The second
     * index is headPose.
     */
    private static final short[][] headSprites;
    private static final short[][] headSpritesAlt;
    /**
     * Column of the state and body tables. Their rows have four entries, so it must be 0 to 3.
     * Only 0 adds the pose overlay, and 2 switches the state sprite to mode 2.
     */
    private static byte bodyPose;
    /**
     * Seven rows, chosen by unit column 1, so that column must be 0 to 6. Each row has one id per
     * bodyPose.
     */
    private static final short[][] bodySprites = {
        {
            495, 496, 497, 494
        }, {
            499, 500, 501, 498
        }, {
            503, 504, 505, 502
        }, {
            771, 772, 773, 770
        }, {
            775, 776, 777, 774
        }, {
            779, 780, 781, 778
        }, {
            783, 784, 785, 782
        }
    };
    /**
     * Same shape as bodySprites, and its last four rows are identical to them. In the first three
     * rows, column 3 repeats column 0.
     */
    private static final short[][] bodySpritesAlt = {
        {
            223, 224, 225, 223
        }, {
            226, 227, 228, 226
        }, {
            229, 230, 231, 229
        }, {
            771, 772, 773, 770
        }, {
            775, 776, 777, 774
        }, {
            779, 780, 781, 778
        }, {
            783, 784, 785, 782
        }
    };
    /**
     * Rows are chosen by unit column 2 and columns by bodyPose. Units whose column 0 is non-zero
     * use the Alt table.
     */
    private static final short[][] stateSprites;
    private static final short[][] stateSpritesAlt;
    /**
     * Column of poseSprites for the animated main cell. drawUnitFrom copies it to a local and
     * overrides it for other cells.
     */
    private static byte pose;
    /**
     * Rows are chosen by unit column 2. Its length divided by the head table length sets the width
     * of each head band.
     */
    private static final short[][] poseSprites;
    private static final short[][] poseSpritesAlt;
    /**
     * Rows are chosen by unit column 3 and columns by headPose.
     */
    private static final short[][] eyeSprites;
    private static final short[][] eyeSpritesAlt;
    /**
     * Rows are chosen by unit column 4 and columns by headPose.
     */
    private static final short[][] mouthSprites;
    private static final short[][] mouthSpritesAlt;
    /**
     * Rows are chosen by unit column 5 and columns by headPose.
     */
    private static final short[][] hairSprites;
    private static final short[][] hairSpritesAlt;
    /**
     * Added to x and y for the state, pose and body sprites of the main cell. Every other cell
     * gets zero.
     */
    private static byte bodyOffsetX;
    private static byte bodyOffsetY;
    /**
     * Added to x and y for the head parts of the main cell only.
     */
    private static byte headOffsetX;
    private static byte headOffsetY;
    /**
     * Pose per row, used for partner cells at level 2 or below when characterScreenOpen is unset.
     */
    private static byte[] cellPoses;
    /**
     * Set to the y argument of each drawUnitFrom call, so it always holds the most recent figure's
     * y.
     */
    public static int lastDrawY;
    /**
     * barHeights and bonuses are parallel arrays with one entry per unit. Both are scaled by
     * barTotal / (count / 2).
     */
    private static int[] barHeights;
    private static int[] bonuses;
    private static int barTotal;
    /**
     * Only element 0 is read. It names the one row that gets pose 2 in the level 9 result view.
     */
    private static byte[] droppedRows;
    /**
     * Picks the background when the scenery case does not apply: values 0 to 4. Any other value
     * draws no background, but centerX and centerY are still stored.
     */
    public static byte activeMinigame;

    private static final void drawEmblemHeader(final int x, final int y) {
        // emblemTimer wraps at 600, and the checks against 300 below split each cycle into two
        // halves that alternate a choice between two frames.
        if ((BattleField.emblemTimer += GameCanvas.frameTime) > 600) {
            BattleField.emblemTimer = 0;
        }
        // Centre of the screen. It is the x of the single emblem and the pivot for the four-emblem
        // layout.
        final int midX = 0 + (GameCanvas.screenWidth >> 1);
        // Narrow screens get a 128 px frame, wide ones the full width. For example, width 240
        // gives 240 >> 2 = 60, and 128 > 60, so 128. Width 640 gives 160, so the frame is 640.
        final int frameWidth = (128 > GameCanvas.screenWidth >> 2) ? 128 : GameCanvas.screenWidth;
        final Graphics graphics = GameCanvas.getGraphics();
        // The frame box is centred and spans y 12 to 49. With width 240 and frame 128 its left
        // edge is (240 - 128) >> 1 = 56.
        graphics.setClip(GameCanvas.screenWidth - frameWidth >> 1, 12, frameWidth, 37);
        // 751 covers levels above 4. Lower levels replace it with their own tile.
        int backdrop = 751;
        if (BattleField.level == 0) {
            backdrop = 12;
        }
        else if (BattleField.level <= 2) {
            backdrop = 22;
        }
        else if (BattleField.level <= 4) {
            backdrop = 247;
        }
        tileSprite(GameCanvas.screenWidth - frameWidth >> 1, 12, frameWidth, 37, backdrop, GameCanvas.getGraphics());
        if (BattleField.level == 0) {
            // The right sprite's x mirrors the left edge. With the numbers above, 240 - 56 = 184,
            // which equals 56 + 128.
            GameCanvas.drawSprite(GameCanvas.screenWidth - frameWidth >> 1, 12, 10, 0, false);
            GameCanvas.drawSprite(GameCanvas.screenWidth - (GameCanvas.screenWidth - frameWidth >> 1), 12, 11, 0, false);
        }
        if (BattleField.level == 1 || BattleField.level == 2) {
            GameCanvas.drawSpriteAnchored(GameCanvas.screenWidth >> 1, 30, 21, 3, 0);
        }
        int blinkStep = 0;
        int blinkStep2 = 0;
        // The selection bar is skipped only on narrow screens for levels 3 and 4
        if (BattleField.level <= 2 || BattleField.level > 4 || 128 <= GameCanvas.screenWidth >> 1) {
            int barWidth;
            // One emblem needs a 50 px bar, and the four-emblem row needs 110 px.
            if (BattleField.level != 0 && BattleField.level <= 4) {
                barWidth = 50;
            }
            else {
                barWidth = 110;
            }
            int barX;
            // The bar is centred on midX. For example, 120 - 25 = 95 for a 50 px bar on a 240 px
            // screen.
            GameCanvas.drawSpriteAnchored(barX = midX - (barWidth >> 1), 49, 258, 40, 0);
            graphics.setClip(barX, 12, barWidth, 37);
            // The loop draws one tile past barWidth / 10. For example, with barWidth = 50 it draws 6 tiles
            // over 60 px, and the clip set just before cuts the last one to 50 px.
            for (int i = 0; i <= barWidth / 10; ++i) {
                GameCanvas.drawSprite(barX + i * 10, 49, 259, 0, false);
            }
            // barX moves to the bar's right end. The frame clip is restored first so the end cap
            // at that x is not cut off by the narrower bar clip.
            barX += barWidth;
            graphics.setClip(GameCanvas.screenWidth - frameWidth >> 1, 12, frameWidth, 37);
            GameCanvas.drawSpriteAnchored(barX, 49, 260, 36, 0);
        }
        // Levels 1 to 4 draw one emblem at midX, taken from the table that stageJudge selects.
        if (BattleField.level != 0 && BattleField.level <= 4) {
            if (BattleField.stageJudge == 0) {
                // A counter of 4 blinks between entries 4 and 5 each half cycle. Some units show
                // the second frame in the first half, others in the second half.
                if (BattleField.emblemStates[0] == 4 && BattleField.emblemTimer < 300) {
                    blinkStep = 1;
                }
                GameCanvas.drawSprite(midX, 49, BattleField.emblemFrames0[BattleField.emblemStates[0] + blinkStep], 0, false);
            }
            else if (BattleField.stageJudge == 1) {
                if (BattleField.emblemStates[1] == 4 && BattleField.emblemTimer > 300) {
                    blinkStep = 1;
                }
                GameCanvas.drawSprite(midX, 49, BattleField.emblemFrames1[BattleField.emblemStates[1] + blinkStep], 0, false);
            }
            else if (BattleField.stageJudge == 2) {
                if (BattleField.emblemStates[2] == 4 && BattleField.emblemTimer > 300) {
                    blinkStep = 1;
                }
                GameCanvas.drawSprite(midX, 49, BattleField.emblemFrames2[BattleField.emblemStates[2] + blinkStep], 0, false);
            }
            else if (BattleField.stageJudge == 3) {
                if (BattleField.emblemStates[3] == 4 && BattleField.emblemTimer < 300) {
                    blinkStep = 1;
                }
                GameCanvas.drawSprite(midX, 49, BattleField.emblemFrames3[BattleField.emblemStates[3] + blinkStep], 0, false);
            }
        }
        else {
            // With level 0 or above 4, all four emblemStates are shown at once, spaced 25 px
            // apart around the centre. The two halves of the blink are staggered between
            // neighbours.
            final int secondX = midX - 12;
            if (BattleField.emblemStates[1] == 4 && BattleField.emblemTimer < 300) {
                blinkStep = 1;
            }
            GameCanvas.drawSprite(secondX, 49, BattleField.emblemFrames1[BattleField.emblemStates[1] + blinkStep], 0, false);
            final int firstX = secondX - 25;
            if (BattleField.emblemStates[0] == 4 && BattleField.emblemTimer > 300) {
                blinkStep2 = 1;
            }
            GameCanvas.drawSprite(firstX, 49, BattleField.emblemFrames0[BattleField.emblemStates[0] + blinkStep2], 0, false);
            final int fourthX = midX + 12;
            // The reset is required because blinkStep2 is reused. A 1 left over from emblem 0
            // would otherwise shift emblem 3 by one frame.
            blinkStep2 = 0;
            if (BattleField.emblemStates[3] == 4 && BattleField.emblemTimer > 300) {
                blinkStep2 = 1;
            }
            GameCanvas.drawSprite(fourthX, 49, BattleField.emblemFrames3[BattleField.emblemStates[3] + blinkStep2], 0, false);
            final int thirdX = fourthX + 25;
            blinkStep2 = 0;
            if (BattleField.emblemStates[2] == 4) {
                if (BattleField.emblemTimer < 300) {
                    blinkStep2 = 1;
                }
            }
            GameCanvas.drawSprite(thirdX, 49, BattleField.emblemFrames2[BattleField.emblemStates[2] + blinkStep2], 0, false);
        }
        // The border has a bottom edge of frameWidth / 2 + 1 tiles every 2 px, sides of 18 tiles
        // every 2 px from y 12 to 46, then corner pieces and one extra sprite near the top left.
        final int frameX = GameCanvas.screenWidth - frameWidth >> 1;
        for (int i = 0; i <= frameWidth / 2; ++i) {
            GameCanvas.drawSpriteAnchored(frameX + (i << 1), 49, 265, 36, 0);
        }
        for (int i = 0; i <= 17; ++i) {
            GameCanvas.drawSpriteAnchored(frameX, 12 + (i << 1), 268, 20, 0);
            GameCanvas.drawSpriteAnchored(frameX + frameWidth, 12 + (i << 1), 261, 24, 0);
        }
        GameCanvas.drawSpriteAnchored(frameX, 49, 267, 36, 0);
        GameCanvas.drawSpriteAnchored(frameX + frameWidth, 49, 266, 40, 0);
        GameCanvas.drawSpriteAnchored(frameX + 4, 16, 269, 20, 0);
        // Resets to the full screen so that later drawing is not confined to the header box.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    public static final void randomizeEmblems(final byte mode) {
        // Levels 1 to 4 change only the emblem of the stage judge. Any other level
        // changes all four emblemStates.
        final byte first = (BattleField.level != 0 && BattleField.level <= 4) ? BattleField.stageJudge : 0;
        final byte end = (BattleField.level != 0 && BattleField.level <= 4) ? (byte)(BattleField.stageJudge + 1) : 4;
        switch (mode) {
            case 0: {
                for (byte i = first; i < end; ++i) {
                    // Math.abs is needed because the remainder of a negative random value is -1.
                    // Case 0 sets 3 or 4, case 1 sets 2, case 2 sets 0 or 1, and any other value
                    // leaves the emblemStates unchanged.
                    BattleField.emblemStates[i] = ((Math.abs(BattleField.nextRandom() % 2) == 0) ? (byte)3 : (byte)4);
                }
                return;
            }
            case 1: {
                for (byte i = first; i < end; ++i) {
                    BattleField.emblemStates[i] = 2;
                }
                return;
            }
            case 2: {
                for (byte i = first; i < end; ++i) {
                    BattleField.emblemStates[i] = ((Math.abs(BattleField.nextRandom() % 2) == 0) ? (byte)1 : (byte)0);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private static final void drawBackground(final Graphics graphics) {
        // The period is chosen again on every call, so a change of gameMode or subState takes
        // effect on the next frame.
        if (BattleField.gameMode == 0 && BattleField.subState != 8) {
            BattleField.animPeriod = 500;
        }
        else {
            BattleField.animPeriod = 1500;
        }
        // animTime wraps back to 0 after one period. subState 1 holds it at the end of the
        // period instead of animating.
        if (BattleField.subState != 1) {
            if ((BattleField.animTime += GameCanvas.frameTime) > BattleField.animPeriod) {
                BattleField.animTime = 0;
            }
        }
        else {
            BattleField.animTime = BattleField.animPeriod;
        }
        final int width = GameCanvas.screenWidth;
        // groundY is 45 % of the screen below a 10 px top band. For example, height 320 gives 45 *
        // 310 / 100 = 139, and the ground line is drawn at groundY + 10.
        int groundY = 45 * (GameCanvas.screenHeight - 10) / 100;
        if (BattleField.gameMode == 0 && BattleField.subState != 8) {
            if (BattleField.level == 0) {
                // The sky is tiled only when its height, groundY - 22, is positive.
                if (groundY > 22) {
                    tileSprite(0, 10, width, groundY - 22, 14, graphics);
                }
                // Both strips use width / 6 + 1 tiles, enough to reach or pass the right edge.
                for (int i = 0; i <= width / 6; ++i) {
                    GameCanvas.drawSpriteAnchored(i * 6, groundY + 10, 13, 36, 0);
                }
                for (int i = 0; i <= width / 6; ++i) {
                    GameCanvas.drawSpriteAnchored(i * 6, groundY + 10, 9, 20, 0);
                }
                // Below groundY + 106 a filler is tiled, but only when some screen height remains.
                if (GameCanvas.screenHeight > groundY + 10 + 96) {
                    tileSprite(0, groundY + 10 + 96, width, GameCanvas.screenHeight - (groundY + 10 + 96), 7, graphics);
                }
                // The same point is computed again as centerY at the end of this method.
                GameCanvas.drawSpriteAnchored(width >> 1, groundY + 10 + 40 * (GameCanvas.screenHeight - (groundY + 10)) / 100, 8, 3, 0);
            }
            else if (BattleField.level <= 2) {
                if (groundY > 57) {
                    tileSprite(0, 10, width, groundY - 57, 27, graphics);
                }
                for (int i = 0; i <= width / 6; ++i) {
                    GameCanvas.drawSpriteAnchored(i * 6, groundY + 10, 26, 36, 0);
                }
                tileSprite(0, groundY + 10, width, GameCanvas.screenHeight - (groundY + 10), 23, graphics);
                // The two posts sit at x 13 and width - 32. Each is a column of groundY / 7 + 1
                // sprites spaced 7 px from y 10. For example, groundY 139 gives 20 sprites.
                final int leftPostX = Math.abs(-13);
                final int rightPostX = width - 19 - Math.abs(-13);
                for (int i = 0; i <= groundY / 7; ++i) {
                    GameCanvas.drawSpriteAnchored(leftPostX, 10 + i * 7, 25, 20, 0);
                    GameCanvas.drawSpriteAnchored(rightPostX, 10 + i * 7, 25, 20, 0);
                }
                GameCanvas.drawSprite(0, groundY + 10, 24, 0, false);
                GameCanvas.drawSpriteAnchored(width - 27 - Math.abs(-10), groundY + 10, 24, 20, 0);
            }
            else if (BattleField.level <= 4) {
                // This is true when groundY is below 65, so groundY is raised to 65.
                if (28 > groundY - 37) {
                    groundY = 65;
                }
                // Sky and ground are two tiled areas that meet at groundY + 10.
                tileSprite(0, 10, width, groundY, 248, graphics);
                tileSprite(0, groundY + 10, width, GameCanvas.screenHeight - (groundY + 10), 249, graphics);
                // Edge sprites are placed every 21 px, including one at or before x = width.
                for (int i = 0; i <= width; i += 21) {
                    GameCanvas.drawSpriteAnchored(i, groundY + 10, 246, 6, 0);
                }
                GameCanvas.drawSprite(0, groundY + 10, 255, 0, false);
                GameCanvas.drawSprite(0, groundY + 10, 250, 0, false);
                GameCanvas.drawSprite(0, groundY + 10, 253, 0, false);
                // This yields frame 0 for the first half of the period and 1 for the second. For
                // example, with a period of 500: animTime 250 gives 499 / 500 = 0, animTime 251
                // gives 501 / 500 = 1, and animTime 0 gives -1 / 500, which truncates to 0.
                GameCanvas.drawAnimationFrame(width, groundY + 10, 1110, ((BattleField.animTime << 1) - 1) / BattleField.animPeriod);
                GameCanvas.drawSprite(width, groundY + 10, 254, 0, false);
                GameCanvas.drawSprite(width, groundY + 10, 252, 0, false);
                GameCanvas.drawSprite(width, groundY + 10, 251, 0, false);
            }
            else {
                // Above level 4 a flat colour fills the sky, and the icon row then covers the
                // ground line.
                graphics.setColor(2822145);
                graphics.fillRect(0, 10, width, groundY);
                if (BattleField.groundTiles != null) {
                    // Pick a new random row of icons when the cycle restarts
                    if (BattleField.groundTileIndices == null || BattleField.animTime == 0) {
                        BattleField.groundTileIndices = new byte[width / 7 + 1];
                        for (int i = 0; i < BattleField.groundTileIndices.length; ++i) {
                            BattleField.groundTileIndices[i] = (byte)Math.abs(BattleField.nextRandom() % BattleField.groundTiles.length);
                        }
                    }
                    for (int i = 0; i < BattleField.groundTileIndices.length; ++i) {
                        GameCanvas.drawSpriteAnchored(i * 7, groundY + 10, BattleField.groundTiles[BattleField.groundTileIndices[i]], 36, 0);
                    }
                }
                else {
                    for (int i = 0; i <= width / 7; ++i) {
                        GameCanvas.drawSpriteAnchored(i * 7, groundY + 10, 752, 36, 0);
                    }
                }
                // Two rows of 8 px tiles run along the ground line and 42 px below it.
                for (int i = 0; i <= width; i += 8) {
                    GameCanvas.drawSprite(i, groundY + 10, 748, 0, false);
                }
                for (int i = 0; i <= width; i += 8) {
                    GameCanvas.drawSprite(i, groundY + 10 + 42, 750, 0, false);
                }
                if (83 < GameCanvas.screenHeight - (10 - groundY)) {
                    tileSprite(0, groundY + 10 + 42 + 41, width, GameCanvas.screenHeight - (groundY + 10 + 42 + 41), 749, graphics);
                }
                // The centre sprite sits on the lower tile row at half the screen width.
                GameCanvas.drawSprite(width >> 1, groundY + 10 + 42, 747, 0, false);
            }
        }
        else if (BattleField.activeMinigame == 0) {
            for (int i = 0; i <= width; i += 16) {
                GameCanvas.drawSpriteAnchored(i, groundY + 10, 316, 36, 0);
            }
            if (groundY > 69) {
                tileSprite(0, 10, GameCanvas.screenWidth, groundY - 69, 316, graphics);
            }
            for (int i = 0; i <= width; i += 16) {
                GameCanvas.drawSpriteAnchored(i, groundY + 10, 312, 20, 0);
            }
            if (GameCanvas.screenHeight > groundY + 10 + 88) {
                tileSprite(0, groundY + 10 + 88, GameCanvas.screenWidth, GameCanvas.screenHeight - (groundY + 10 + 88), 311, graphics);
            }
            if (groundY > 21) {
                tileSprite(0, 10, 19, groundY - 21, 314, graphics);
            }
            GameCanvas.drawSprite(0, groundY + 10, 313, 0, false);
            GameCanvas.drawSprite(19, groundY + 10, 315, 0, false);
            GameCanvas.drawSprite(width, 10, 310, 0, false);
            // A column 33 px wide at the right edge spans y 56 down to the ground line, groundY +
            // 10.
            tileSprite(width - 32, 56, 33, groundY - 46, 309, graphics);
            GameCanvas.drawSprite(width, groundY + 10, 308, 0, false);
        }
        else if (BattleField.activeMinigame == 1) {
            tileSprite(0, 10, width, GameCanvas.screenHeight - 10, 53, graphics);
        }
        else if (BattleField.activeMinigame == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        else if (BattleField.activeMinigame == 3) {
            tileSprite(0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, 695, graphics);
            GameCanvas.drawSprite(0, 10, 696, 0, false);
            GameCanvas.drawSprite(width, 10, 680, 0, false);
        }
        else if (BattleField.activeMinigame == 4) {
            // Minigame 4 fixes groundY at 63, so centerY is computed from 63 as well. For example,
            // height 320 gives 73 + 40 * 247 / 100 = 171.
            groundY = 63;
            tileSprite(0, 10, width, groundY, 307, graphics);
            tileSprite(0, 10 + groundY, width, GameCanvas.screenHeight - groundY, 306, graphics);
            // This loop steps by 1 px, so it draws width + 1 sprites.
            for (int i = 0; i <= width; ++i) {
                GameCanvas.drawSpriteAnchored(i, 10 + groundY, 303, 6, 0);
            }
            for (int i = 0; i <= width; i += 20) {
                GameCanvas.drawSpriteAnchored(i, GameCanvas.screenHeight, 300, 36, 0);
            }
            for (int i = 0; i <= width; i += 20) {
                GameCanvas.drawSpriteAnchored(i, GameCanvas.screenHeight - 16, 305, 36, 0);
            }
            GameCanvas.drawSprite(width >> 1, 10, 304, 0, false);
            GameCanvas.drawSpriteAnchored(0, 10, 299, 20, 0);
            GameCanvas.drawSpriteAnchored(0, 10 + groundY, 298, 20, 0);
            GameCanvas.drawSpriteAnchored(width, 10, 299, 24, 2);
            GameCanvas.drawSpriteAnchored(width, 10 + groundY, 298, 24, 2);
            // Uses the same two-frame formula as the level 3 to 4 scenery.
            GameCanvas.drawAnimationFrame(width, 10, 1113, ((BattleField.animTime << 1) - 1) / BattleField.animPeriod);
        }
        // The stored point is the screen centre, 40 % of the way down the area below the ground
        // line. For level 0 this is where sprite 8 is drawn.
        BattleField.centerX = width >> 1;
        BattleField.centerY = groundY + 10 + 40 * (GameCanvas.screenHeight - (groundY + 10)) / 100;
        // Only level is checked here, so levels 1 and 2 shift the point down 3 px over the
        // minigame backgrounds too.
        if (BattleField.level > 0 && BattleField.level <= 2) {
            BattleField.centerY += 3;
        }
    }
    
    private final void drawHeightBars() {
        // barPulse swings between 0 and 1000, with the pulseRising flag as its direction. Each
        // time it drops below 0, one more bar is finished. A lagging revealedBars first jumps to
        // count - 1. Animation stops once revealedBars passes count or a redraw is pending.
        if (!this.suspended && BattleField.revealedBars < BattleField.count + 1) {
            if (BattleField.pulseRising) {
                if ((BattleField.barPulse += GameCanvas.frameTime) > 1000) {
                    BattleField.pulseRising = false;
                }
            }
            else if ((BattleField.barPulse -= GameCanvas.frameTime) < 0) {
                BattleField.pulseRising = true;
                // For example, with count 5 and revealedBars 0, the first wrap sets 4, so bars 0
                // to 3 from the left finish. Later wraps give 5, which finishes all bars, then 6,
                // which stops the animation.
                if (BattleField.revealedBars < BattleField.count - 1) {
                    BattleField.revealedBars = (byte)(BattleField.count - 1);
                }
                else {
                    ++BattleField.revealedBars;
                }
            }
        }
        // Only as many units as fit at 27 px spacing are drawn, at most width / 27 + 1.
        final int shownCount = (BattleField.count < GameCanvas.screenWidth / 27 + 1) ? BattleField.count : (GameCanvas.screenWidth / 27 + 1);
        // This centres the units. For example, width 240 and 4 units give (240 - 108 + 27) / 2 =
        // 79.
        int unitX = GameCanvas.screenWidth - shownCount * 27 + 27 >> 1;
        final int unitY = BattleField.centerY - 7;
        // Units go right to left by index as x grows, so unit 0 ends up rightmost.
        for (int unit = shownCount - 1; unit >= 0; --unit) {
            drawUnit(unitX, unitY, (byte)unit);
            unitX += 27;
        }
        // The bar height is a quarter of the screen. For example, height 320 gives 80 px.
        final int maxBarHeight = GameCanvas.screenHeight >> 2;
        // Bars are 6 px wide on a 9 px pitch. For example, width 240 and 4 bars give a left edge
        // of (240 - 36) >> 1 = 102.
        int barX = GameCanvas.screenWidth - BattleField.count * 9 >> 1;
        // With height 320 the bars start at y 320 - 3 - 80 - 20 = 217 and end at 297.
        final int barY = GameCanvas.screenHeight - 3 - maxBarHeight - (maxBarHeight >> 2);
        int first;
        // i counts down while j counts up, so the bar for unit count - 1 is leftmost and unit 0 is
        // rightmost, the same order as the figures.
        for (int i = BattleField.count - 1, j = first = 0; i >= 0; --i, ++j) {
            int barHeight;
            // Heights scale by barTotal / (count / 2). This needs count of at least 2 and barTotal
            // of at least count / 2, or the integer division by zero throws. The result is clamped
            // to the full bar height.
            if ((barHeight = BattleField.barHeights[i] * maxBarHeight / (BattleField.barTotal / (BattleField.count >> 1))) > maxBarHeight) {
                barHeight = maxBarHeight;
            }
            final Graphics graphics;
            // A full-height track of sprite 788 is laid down first, and the fill is drawn over it.
            tileSprite(barX, barY, 6, maxBarHeight + 1, 788, graphics = GameCanvas.getGraphics());
            // Bars are finished from the left. Those with j below revealedBars show their final
            // height with the bonus part over it, and the rest follow the pulse.
            if (j + 1 <= BattleField.revealedBars) {
                tileSprite(barX, barY + (maxBarHeight - barHeight), 6, barHeight, 786, graphics);
                // The bonus part starts at the same top as the bar and uses the same divisor.
                tileSprite(barX, barY + (maxBarHeight - barHeight), 6, BattleField.bonuses[i] * maxBarHeight / (BattleField.barTotal / (BattleField.count >> 1)), 789, graphics);
            }
            else {
                // Bar still animating: height follows the pulsing counter
                tileSprite(barX, barY + maxBarHeight - BattleField.barPulse * maxBarHeight / 1000, 6, BattleField.barPulse * maxBarHeight / 1000, 786, graphics);
            }
            if (i == 0) {
                // Only the rightmost bar gets the marker, centred under it at barX + 3.
                GameCanvas.drawSprite(barX + 3, barY + maxBarHeight, 758, 0, false);
            }
            barX += 9;
        }
    }
    
    private static final void drawFirstUnit(final int x, final int y) {
        // Row 0 is the main cell. It is the only row that keeps the animated pose, head and body
        // poses and offsets, unless characterScreenOpen or the partners array applies.
        drawUnitFrom(x, y, (byte)0, BattleField.unitStats);
    }
    
    private static final void drawUnit(final int x, final int y, final byte row) {
        // This always reads unitStats. Partner cells must call drawUnitFrom with partners directly
        // for the reference check there to match.
        drawUnitFrom(x, y, row, BattleField.unitStats);
    }
    
    /**
     * The second argument is the y position and is also stored in lastDrawY. Row layout: [0]
     * picks the sprite set, [1] the body row, [2] the main index, and [3] to [5] the part rows.
     */
    private static final void drawUnitFrom(final int x, int y, final byte row, final byte[][] units) {
        // The statics are copied into locals so that the overrides for non-main cells do not
        // change the animation state for the next figure.
        byte pose = BattleField.pose;
        byte bodyPose = BattleField.bodyPose;
        byte headPose = BattleField.headPose;
        byte bodyOffsetX = BattleField.bodyOffsetX;
        byte bodyOffsetY = BattleField.bodyOffsetY;
        byte headOffsetX = BattleField.headOffsetX;
        byte headOffsetY = BattleField.headOffsetY;
        BattleField.lastDrawY = y;
        // subState 1 always shows pose 1. In the result case, cells other than the one
        // at droppedRows[0] show 1 and that one shows 2.
        if (BattleField.subState == 1 || (BattleField.level == 9 && BattleField.subState == 5 && BattleField.resultShown)) {
            // If droppedRows is null in the result case, every cell gets pose 2.
            if (BattleField.subState == 1 || (BattleField.droppedRows != null && BattleField.droppedRows[0] != row)) {
                pose = 1;
            }
            else {
                pose = 2;
            }
        }
        else if (BattleField.characterScreenOpen || units == BattleField.partners || row != 0) {
            // Only the animated main cell keeps its current pose and offsets
            if (!BattleField.characterScreenOpen && units == BattleField.partners && BattleField.level <= 2) {
                // The partners keep their own per-cell pose from cellPoses, but only when characterScreenOpen is unset
                // and at level 2 or below.
                pose = BattleField.cellPoses[row];
            }
            else {
                pose = 0;
            }
            bodyPose = 0;
            headPose = 0;
            bodyOffsetX = 0;
            bodyOffsetY = 0;
            headOffsetX = 0;
            headOffsetY = 0;
        }
        // Column 0 chooses the sprite set: 0 uses the main tables, and any other value uses the
        // Alt tables.
        if (units[row][0] == 0) {
            if (headPose == 5 || headPose == 6 || headPose == 7 || headPose == 8 || headPose == 15) {
                // Column 2 is split into three bands, each the size of the pose table rows
                // divided by the head rows. For example, 9 rows over 3 give bands 0-2, 3-5 and 6
                // and up.
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.headSprites[(units[row][2] < BattleField.poseSprites.length / BattleField.headSprites.length) ? 0 : ((units[row][2] < 2 * (BattleField.poseSprites.length / BattleField.headSprites.length)) ? 1 : 2)][headPose], 2, true);
                // The main set draws head, hair, mouth, then eyes. Column 2 also chooses rows of
                // stateSprites and poseSprites, so it must be below the length of both.
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.hairSprites[units[row][5]][headPose], 2, true);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.mouthSprites[units[row][4]][headPose], 2, true);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.eyeSprites[units[row][3]][headPose], 2, true);
            }
            else {
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.headSprites[(units[row][2] < BattleField.poseSprites.length / BattleField.headSprites.length) ? 0 : ((units[row][2] < 2 * (BattleField.poseSprites.length / BattleField.headSprites.length)) ? 1 : 2)][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.hairSprites[units[row][5]][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.mouthSprites[units[row][4]][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.eyeSprites[units[row][3]][headPose], 0, false);
            }
            // The pose overlay is drawn only in bodyPose 0. A bodyPose of 2 draws the icon with
            // mode 2 and flag true and adds no overlay.
            if (bodyPose != 2) {
                // The state sprite is drawn in both branches. Only its mode depends on whether
                // bodyPose is 2.
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.stateSprites[units[row][2]][bodyPose], 0, false);
                if (bodyPose == 0) {
                    GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.poseSprites[units[row][2]][pose], 0, false);
                }
            }
            else {
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.stateSprites[units[row][2]][bodyPose], 2, true);
            }
            // A headPose of 12 changes only the mode of the body sprite, and only in the main set.
            if (headPose != 12) {
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.bodySprites[units[row][1]][bodyPose], 0, false);
            }
            else {
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.bodySprites[units[row][1]][bodyPose], 2, true);
            }
        }
        else {
            // The Alt set draws mouth before hair, the reverse of the main set.
            if (headPose == 5 || headPose == 6 || headPose == 7 || headPose == 8 || headPose == 15) {
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.headSpritesAlt[(units[row][2] < BattleField.poseSpritesAlt.length / BattleField.headSpritesAlt.length) ? 0 : ((units[row][2] < 2 * (BattleField.poseSpritesAlt.length / BattleField.headSpritesAlt.length)) ? 1 : 2)][headPose], 2, true);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.mouthSpritesAlt[units[row][4]][headPose], 2, true);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.hairSpritesAlt[units[row][5]][headPose], 2, true);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.eyeSpritesAlt[units[row][3]][headPose], 2, true);
            }
            else {
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.headSpritesAlt[(units[row][2] < BattleField.poseSpritesAlt.length / BattleField.headSpritesAlt.length) ? 0 : ((units[row][2] < 2 * (BattleField.poseSpritesAlt.length / BattleField.headSpritesAlt.length)) ? 1 : 2)][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.mouthSpritesAlt[units[row][4]][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.hairSpritesAlt[units[row][5]][headPose], 0, false);
                GameCanvas.drawSprite(x + headOffsetX, y + headOffsetY, BattleField.eyeSpritesAlt[units[row][3]][headPose], 0, false);
            }
            if (bodyPose != 2) {
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.stateSpritesAlt[units[row][2]][bodyPose], 0, false);
                if (bodyPose == 0) {
                    GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.poseSpritesAlt[units[row][2]][pose], 0, false);
                }
            }
            else {
                GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.stateSpritesAlt[units[row][2]][bodyPose], 2, true);
            }
            // In the Alt set the body is always drawn with mode 0, whatever headPose is.
            GameCanvas.drawSprite(x + bodyOffsetX, y + bodyOffsetY, BattleField.bodySpritesAlt[units[row][1]][bodyPose], 0, false);
        }
    }
}
