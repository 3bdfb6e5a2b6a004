import javax.microedition.lcdui.Graphics;

public final class BattleField
{
    private GameState activeMenu = null;
    private final GameState boardState = new GameState();
    private static boolean paused;
    private static final int[] buttonLabels = {
        118, 116, 117, 119, 120
    };
    public static final short[] barSprites = {
        286, 272, 293, 279
    };
    private static final int[][] frameRanges = {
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
    private static final int[][] buttonFrames = {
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
    private boolean redrawNeeded;
    private static String[] messageArgs;
    public static byte playerSide;
    public static byte level;
    public static byte subState;
    private static byte count;
    public static byte[][] unitStats;
    private static byte[][] extraGrid;
    private static int timer;
    private static int timerLimit;
    private static boolean resultShown;
    public static byte activeUnit;
    public static byte[] counters = new byte[4];
    /**
     * Each of these six-entry tables is indexed by a counter value from 0 to 4 plus a 0 or 1 blink
     * step, so counters must stay within 0..4.
     */
    private static final short[] bulletIds = {
        288, 287, 290, 289, 284, 285
    };
    private static final short[] explosionIds = {
        274, 273, 276, 275, 270, 271
    };
    private static final short[] tileIds = {
        295, 294, 297, 296, 291, 292
    };
    private static final short[] shipIds = {
        281, 280, 283, 282, 277, 278
    };
    private static int frameTick;
    private static int offsetY;
    private static int advanceRound;
    private static final short[] iconIds = {
        752, 753, 754, 755, 756
    };
    private static byte[] soundBuffer;
    private static int bonusTotal;
    private static boolean connected;
    private static byte roundIndex;
    private static byte frameIndex;
    private static final short[][] fontGlyphIds;
    private static final short[][] headSpritesAlt;
    private static byte cellState;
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
     * Rows 3 to 6 are the same as in bodySprites, so both sets share those bodies. In rows 0 to 2
     * the fourth column repeats the first.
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
    private static final short[][] iconFrames2;
    private static final short[][] panelFrames;
    private static byte pose;
    private static final short[][] digitFrames;
    private static final short[][] letterFrames;
    private static final short[][] eyeSprites;
    private static final short[][] barFrames;
    private static final short[][] boxFrames;
    private static final short[][] mouthSpritesAlt;
    private static final short[][] arrowFrames;
    private static final short[][] hairSpritesAlt;
    private static byte effectHi;
    private static byte effectLo;
    private static byte bonusHi;
    private static byte bonusLo;
    private static byte[] cellPoses;
    public static int currentLevelId;
    private static int[] barHeights;
    private static int[] bonuses;
    private static int mapWidth;
    private static byte[] droppedRows;
    public static byte activeMode;

    private static final void drawChoiceWheel(final int n, final int n2) {
        // frameTick wraps at 600, and the checks against 300 below split each cycle into two
        // halves that alternate a choice between two frames.
        if ((BattleField.frameTick += GameCanvas.adTick) > 600) {
            BattleField.frameTick = 0;
        }
        final int n3 = 0 + (GameCanvas.width >> 1);
        // If a quarter of the width is under 128 the frame is 128 px wide, otherwise it takes the
        // full width. For example, width 240 gives 60, so the frame is 128; width 600 gives 150,
        // so the frame is 600.
        final int n4 = (128 > GameCanvas.width >> 2) ? 128 : GameCanvas.width;
        final Graphics graphics = GameCanvas.getGraphics();
        // The shift binds after the subtraction, so the left edge is (width - frame) / 2. For
        // example, (240 - 128) / 2 = 56.
        graphics.setClip(GameCanvas.width - n4 >> 1, 12, n4, 37);
        int n5 = 751;
        if (BattleField.level == 0) {
            n5 = 12;
        }
        else if (BattleField.level <= 2) {
            n5 = 22;
        }
        else if (BattleField.level <= 4) {
            n5 = 247;
        }
        tileSprite(GameCanvas.width - n4 >> 1, 12, n4, 37, n5, GameCanvas.getGraphics());
        if (BattleField.level == 0) {
            GameCanvas.drawSprite(GameCanvas.width - n4 >> 1, 12, 10, 0, false);
            GameCanvas.drawSprite(GameCanvas.width - (GameCanvas.width - n4 >> 1), 12, 11, 0, false);
        }
        if (BattleField.level == 1 || BattleField.level == 2) {
            GameCanvas.drawSpriteAnchored(GameCanvas.width >> 1, 30, 21, 3, 0);
        }
        int n6 = 0;
        int n7 = 0;
        // The selection bar is skipped only on narrow screens for levels 3 and 4
        if (BattleField.level <= 2 || BattleField.level > 4 || 128 <= GameCanvas.width >> 1) {
            int n8;
            if (BattleField.level != 0 && BattleField.level <= 4) {
                n8 = 50;
            }
            else {
                n8 = 110;
            }
            int n9;
            GameCanvas.drawSpriteAnchored(n9 = n3 - (n8 >> 1), 49, 258, 40, 0);
            graphics.setClip(n9, 12, n8, 37);
            // The loop draws one tile past n8 / 10. For example, with n8 = 50 it draws 6 tiles
            // over 60 px, and the clip set just before cuts the last one to 50 px.
            for (int b = 0; b <= n8 / 10; ++b) {
                GameCanvas.drawSprite(n9 + b * 10, 49, 259, 0, false);
            }
            n9 += n8;
            // Restores the frame clip after the narrower bar clip, so the right cap and the border
            // are not cut off.
            graphics.setClip(GameCanvas.width - n4 >> 1, 12, n4, 37);
            GameCanvas.drawSpriteAnchored(n9, 49, 260, 36, 0);
        }
        if (BattleField.level != 0 && BattleField.level <= 4) {
            final int n10 = n3;
            if (BattleField.activeUnit == 0) {
                // A counter of 4 blinks between entries 4 and 5 each half cycle. Some units show
                // the second frame in the first half, others in the second half.
                if (BattleField.counters[0] == 4 && BattleField.frameTick < 300) {
                    n6 = 1;
                }
                GameCanvas.drawSprite(n10, 49, BattleField.bulletIds[BattleField.counters[0] + n6], 0, false);
            }
            else if (BattleField.activeUnit == 1) {
                if (BattleField.counters[1] == 4 && BattleField.frameTick > 300) {
                    n6 = 1;
                }
                GameCanvas.drawSprite(n10, 49, BattleField.explosionIds[BattleField.counters[1] + n6], 0, false);
            }
            else if (BattleField.activeUnit == 2) {
                if (BattleField.counters[2] == 4 && BattleField.frameTick > 300) {
                    n6 = 1;
                }
                GameCanvas.drawSprite(n10, 49, BattleField.tileIds[BattleField.counters[2] + n6], 0, false);
            }
            else if (BattleField.activeUnit == 3) {
                if (BattleField.counters[3] == 4 && BattleField.frameTick < 300) {
                    n6 = 1;
                }
                GameCanvas.drawSprite(n10, 49, BattleField.shipIds[BattleField.counters[3] + n6], 0, false);
            }
        }
        else {
            // With level 0 or above 4, all four counters are shown at once, spaced 25 px
            // apart around the centre. The two halves of the blink are staggered between
            // neighbours.
            final int n11 = n3 - 12;
            if (BattleField.counters[1] == 4 && BattleField.frameTick < 300) {
                n6 = 1;
            }
            GameCanvas.drawSprite(n11, 49, BattleField.explosionIds[BattleField.counters[1] + n6], 0, false);
            final int n12 = n11 - 25;
            if (BattleField.counters[0] == 4 && BattleField.frameTick > 300) {
                n7 = 1;
            }
            GameCanvas.drawSprite(n12, 49, BattleField.bulletIds[BattleField.counters[0] + n7], 0, false);
            final int n13 = n3 + 12;
            n7 = 0;
            if (BattleField.counters[3] == 4 && BattleField.frameTick > 300) {
                n7 = 1;
            }
            GameCanvas.drawSprite(n13, 49, BattleField.shipIds[BattleField.counters[3] + n7], 0, false);
            final int n14 = n13 + 25;
            n7 = 0;
            if (BattleField.counters[2] == 4) {
                if (BattleField.frameTick < 300) {
                    n7 = 1;
                }
            }
            GameCanvas.drawSprite(n14, 49, BattleField.tileIds[BattleField.counters[2] + n7], 0, false);
        }
        final int n15 = GameCanvas.width - n4 >> 1;
        // The bottom border is stepped 2 px at a time. For example, a 128 px frame takes 65 draws.
        for (int b2 = 0; b2 <= n4 / 2; ++b2) {
            GameCanvas.drawSpriteAnchored(n15 + (b2 << 1), 49, 265, 36, 0);
        }
        // 18 rows of 2 px cover the 37 px frame height from y = 12 down to the bar at y = 49.
        for (int b3 = 0; b3 <= 17; ++b3) {
            GameCanvas.drawSpriteAnchored(n15, 12 + (b3 << 1), 268, 20, 0);
            GameCanvas.drawSpriteAnchored(n15 + n4, 12 + (b3 << 1), 261, 24, 0);
        }
        GameCanvas.drawSpriteAnchored(n15, 49, 267, 36, 0);
        GameCanvas.drawSpriteAnchored(n15 + n4, 49, 266, 40, 0);
        GameCanvas.drawSpriteAnchored(n15 + 4, 16, 269, 20, 0);
        // Resets the clip to the whole screen so later drawing is not confined to the frame.
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }
    
    public static final void setChoices(final byte b) {
        // Levels 1 to 4 change only the counter of the active unit. Any other level
        // changes all four counters.
        final byte b2 = (BattleField.level != 0 && BattleField.level <= 4) ? BattleField.activeUnit : 0;
        final byte b3 = (BattleField.level != 0 && BattleField.level <= 4) ? (byte)(BattleField.activeUnit + 1) : 4;
        switch (b) {
            case 0: {
                for (byte b4 = b2; b4 < b3; ++b4) {
                    // Math.abs is needed because the remainder of a negative random value is -1.
                    // Case 0 sets 3 or 4, case 1 sets 2, case 2 sets 0 or 1, and any other value
                    // leaves the counters unchanged.
                    BattleField.counters[b4] = ((Math.abs(BattleField.nextRandom() % 2) == 0) ? (byte)3 : (byte)4);
                }
                return;
            }
            case 1: {
                for (byte b5 = b2; b5 < b3; ++b5) {
                    BattleField.counters[b5] = 2;
                }
                return;
            }
            case 2: {
                for (byte b6 = b2; b6 < b3; ++b6) {
                    BattleField.counters[b6] = ((Math.abs(BattleField.nextRandom() % 2) == 0) ? (byte)1 : (byte)0);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private static final void drawPanel(final Graphics graphics) {
        // The animation period is 500 ticks in this layout and 1500 in the others.
        if (BattleField.playerSide == 0 && BattleField.subState != 8) {
            BattleField.advanceRound = 500;
        }
        else {
            BattleField.advanceRound = 1500;
        }
        // offsetY wraps back to 0 after one period. Character class 1 holds it at the end of the
        // period instead of animating.
        if (BattleField.subState != 1) {
            if ((BattleField.offsetY += GameCanvas.adTick) > BattleField.advanceRound) {
                BattleField.offsetY = 0;
            }
        }
        else {
            BattleField.offsetY = BattleField.advanceRound;
        }
        final int width = GameCanvas.width;
        // The ground line lies 45 % down the area below the 10 px top strip. For example, height
        // 320 gives 45 * 310 / 100 = 139.
        int n = 45 * (GameCanvas.height - 10) / 100;
        if (BattleField.playerSide == 0 && BattleField.subState != 8) {
            if (BattleField.level == 0) {
                if (n > 22) {
                    tileSprite(0, 10, width, n - 22, 14, graphics);
                }
                for (int b = 0; b <= width / 6; ++b) {
                    GameCanvas.drawSpriteAnchored(b * 6, n + 10, 13, 36, 0);
                }
                for (int b2 = 0; b2 <= width / 6; ++b2) {
                    GameCanvas.drawSpriteAnchored(b2 * 6, n + 10, 9, 20, 0);
                }
                if (GameCanvas.height > n + 10 + 96) {
                    tileSprite(0, n + 10 + 96, width, GameCanvas.height - (n + 10 + 96), 7, graphics);
                }
                GameCanvas.drawSpriteAnchored(width >> 1, n + 10 + 40 * (GameCanvas.height - (n + 10)) / 100, 8, 3, 0);
            }
            else if (BattleField.level <= 2) {
                if (n > 57) {
                    tileSprite(0, 10, width, n - 57, 27, graphics);
                }
                for (int b3 = 0; b3 <= width / 6; ++b3) {
                    GameCanvas.drawSpriteAnchored(b3 * 6, n + 10, 26, 36, 0);
                }
                tileSprite(0, n + 10, width, GameCanvas.height - (n + 10), 23, graphics);
                final int n2 = Math.abs(-13);
                final int n3 = width - 19 - Math.abs(-13);
                for (int b4 = 0; b4 <= n / 7; ++b4) {
                    GameCanvas.drawSpriteAnchored(n2, 10 + b4 * 7, 25, 20, 0);
                    GameCanvas.drawSpriteAnchored(n3, 10 + b4 * 7, 25, 20, 0);
                }
                GameCanvas.drawSprite(0, n + 10, 24, 0, false);
                GameCanvas.drawSpriteAnchored(width - 27 - Math.abs(-10), n + 10, 24, 20, 0);
            }
            else if (BattleField.level <= 4) {
                // This is true when n is below 65, so n is raised to 65.
                if (28 > n - 37) {
                    n = 65;
                }
                tileSprite(0, 10, width, n, 248, graphics);
                tileSprite(0, n + 10, width, GameCanvas.height - (n + 10), 249, graphics);
                for (int b5 = 0; b5 <= width; b5 += 21) {
                    GameCanvas.drawSpriteAnchored(b5, n + 10, 246, 6, 0);
                }
                GameCanvas.drawSprite(0, n + 10, 255, 0, false);
                GameCanvas.drawSprite(0, n + 10, 250, 0, false);
                GameCanvas.drawSprite(0, n + 10, 253, 0, false);
                // This yields frame 0 for the first half of the period and 1 for the second. For
                // example, with a period of 500: offsetY 250 gives 499 / 500 = 0, offsetY 251
                // gives 501 / 500 = 1, and offsetY 0 gives -1 / 500, which truncates to 0.
                GameCanvas.drawAnimationFrame(width, n + 10, 1110, ((BattleField.offsetY << 1) - 1) / BattleField.advanceRound);
                GameCanvas.drawSprite(width, n + 10, 254, 0, false);
                GameCanvas.drawSprite(width, n + 10, 252, 0, false);
                GameCanvas.drawSprite(width, n + 10, 251, 0, false);
            }
            else {
                graphics.setColor(2822145);
                graphics.fillRect(0, 10, width, n);
                if (BattleField.iconIds != null) {
                    // Pick a new random row of icons when the cycle restarts
                    if (BattleField.soundBuffer == null || BattleField.offsetY == 0) {
                        // One random icon index is made for every 7 px column plus one extra, so
                        // the row reaches the right edge.
                        BattleField.soundBuffer = new byte[width / 7 + 1];
                        for (int b6 = 0; b6 < BattleField.soundBuffer.length; ++b6) {
                            BattleField.soundBuffer[b6] = (byte)Math.abs(BattleField.nextRandom() % BattleField.iconIds.length);
                        }
                    }
                    for (int b7 = 0; b7 < BattleField.soundBuffer.length; ++b7) {
                        GameCanvas.drawSpriteAnchored(b7 * 7, n + 10, BattleField.iconIds[BattleField.soundBuffer[b7]], 36, 0);
                    }
                }
                else {
                    for (int b8 = 0; b8 <= width / 7; ++b8) {
                        GameCanvas.drawSpriteAnchored(b8 * 7, n + 10, 752, 36, 0);
                    }
                }
                for (int b9 = 0; b9 <= width; b9 += 8) {
                    GameCanvas.drawSprite(b9, n + 10, 748, 0, false);
                }
                for (int b10 = 0; b10 <= width; b10 += 8) {
                    GameCanvas.drawSprite(b10, n + 10 + 42, 750, 0, false);
                }
                if (83 < GameCanvas.height - (10 - n)) {
                    tileSprite(0, n + 10 + 42 + 41, width, GameCanvas.height - (n + 10 + 42 + 41), 749, graphics);
                }
                GameCanvas.drawSprite(width >> 1, n + 10 + 42, 747, 0, false);
            }
        }
        else if (BattleField.activeMode == 0) {
            for (int b11 = 0; b11 <= width; b11 += 16) {
                GameCanvas.drawSpriteAnchored(b11, n + 10, 316, 36, 0);
            }
            if (n > 69) {
                tileSprite(0, 10, GameCanvas.width, n - 69, 316, graphics);
            }
            for (int b12 = 0; b12 <= width; b12 += 16) {
                GameCanvas.drawSpriteAnchored(b12, n + 10, 312, 20, 0);
            }
            if (GameCanvas.height > n + 10 + 88) {
                tileSprite(0, n + 10 + 88, GameCanvas.width, GameCanvas.height - (n + 10 + 88), 311, graphics);
            }
            if (n > 21) {
                tileSprite(0, 10, 19, n - 21, 314, graphics);
            }
            GameCanvas.drawSprite(0, n + 10, 313, 0, false);
            GameCanvas.drawSprite(19, n + 10, 315, 0, false);
            GameCanvas.drawSprite(width, 10, 310, 0, false);
            tileSprite(width - 32, 56, 33, n - 46, 309, graphics);
            GameCanvas.drawSprite(width, n + 10, 308, 0, false);
        }
        else if (BattleField.activeMode == 1) {
            tileSprite(0, 10, width, GameCanvas.height - 10, 53, graphics);
        }
        else if (BattleField.activeMode == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        }
        else if (BattleField.activeMode == 3) {
            tileSprite(0, 10, GameCanvas.width, GameCanvas.height, 695, graphics);
            GameCanvas.drawSprite(0, 10, 696, 0, false);
            GameCanvas.drawSprite(width, 10, 680, 0, false);
        }
        else if (BattleField.activeMode == 4) {
            n = 63;
            tileSprite(0, 10, width, n, 307, graphics);
            tileSprite(0, 10 + n, width, GameCanvas.height - n, 306, graphics);
            for (int b13 = 0; b13 <= width; ++b13) {
                GameCanvas.drawSpriteAnchored(b13, 10 + n, 303, 6, 0);
            }
            for (int b14 = 0; b14 <= width; b14 += 20) {
                GameCanvas.drawSpriteAnchored(b14, GameCanvas.height, 300, 36, 0);
            }
            for (int b15 = 0; b15 <= width; b15 += 20) {
                GameCanvas.drawSpriteAnchored(b15, GameCanvas.height - 16, 305, 36, 0);
            }
            GameCanvas.drawSprite(width >> 1, 10, 304, 0, false);
            GameCanvas.drawSpriteAnchored(0, 10, 299, 20, 0);
            GameCanvas.drawSpriteAnchored(0, 10 + n, 298, 20, 0);
            GameCanvas.drawSpriteAnchored(width, 10, 299, 24, 2);
            GameCanvas.drawSpriteAnchored(width, 10 + n, 298, 24, 2);
            GameCanvas.drawAnimationFrame(width, 10, 1113, ((BattleField.offsetY << 1) - 1) / BattleField.advanceRound);
        }
        // The stored point is the screen centre, 40 % of the way down the area below the ground
        // line. For level 0 this is where sprite 8 is drawn.
        BattleField.timer = width >> 1;
        BattleField.timerLimit = n + 10 + 40 * (GameCanvas.height - (n + 10)) / 100;
        if (BattleField.level > 0 && BattleField.level <= 2) {
            // In this layout the point sits 3 px lower.
            BattleField.timerLimit += 3;
        }
    }
    
    private final void drawHeightBars() {
        // bonusTotal swings between 0 and 1000, with the connected flag as its direction. Each
        // time it drops below 0, one more bar is finished. A lagging roundIndex first jumps to
        // count - 1. Animation stops once roundIndex passes count or a redraw is pending.
        if (!this.redrawNeeded && BattleField.roundIndex < BattleField.count + 1) {
            if (BattleField.connected) {
                if ((BattleField.bonusTotal += GameCanvas.adTick) > 1000) {
                    BattleField.connected = false;
                }
            }
            else if ((BattleField.bonusTotal -= GameCanvas.adTick) < 0) {
                BattleField.connected = true;
                if (BattleField.roundIndex < BattleField.count - 1) {
                    BattleField.roundIndex = (byte)(BattleField.count - 1);
                }
                else {
                    ++BattleField.roundIndex;
                }
            }
        }
        // Only as many cells as fit at 27 px spacing are drawn, at most width / 27 + 1.
        final int n = (BattleField.count < GameCanvas.width / 27 + 1) ? BattleField.count : (GameCanvas.width / 27 + 1);
        // This centres the cells. For example, width 240 and 4 cells give (240 - 108 + 27) / 2 =
        // 79.
        int n2 = GameCanvas.width - n * 27 + 27 >> 1;
        final int n3 = BattleField.timerLimit - 7;
        // Cells go right to left by index as x grows, so cell 0 ends up rightmost.
        for (int n4 = n - 1; n4 >= 0; --n4) {
            drawFrame(n2, n3, (byte)n4);
            n2 += 27;
        }
        // Each bar may be at most a quarter of the screen height. The bars start 3 px plus a
        // further sixteenth of the height above the bottom.
        final int n5 = GameCanvas.height >> 2;
        final int n6 = BattleField.count * 9;
        int n7 = GameCanvas.width - n6 >> 1;
        final int n8 = GameCanvas.height - 3 - n5 - (n5 >> 2);
        int n10;
        for (int i = BattleField.count - 1, j = n10 = 0; i >= 0; --i, ++j) {
            int n9;
            // Heights scale by mapWidth / (count / 2). This needs count of at least 2 and mapWidth
            // of at least count / 2, or the integer division by zero throws. The result is clamped
            // to the full bar height.
            if ((n9 = BattleField.barHeights[i] * n5 / (BattleField.mapWidth / (BattleField.count >> 1))) > n5) {
                n9 = n5;
            }
            final Graphics graphics;
            tileSprite(n7, n8, 6, n5 + 1, 788, graphics = GameCanvas.getGraphics());
            // Bars are finished from the left. Those with j below roundIndex show their final
            // height with the bonus part over it, and the rest follow the pulse.
            if (j + 1 <= BattleField.roundIndex) {
                tileSprite(n7, n8 + (n5 - n9), 6, n9, 786, graphics);
                tileSprite(n7, n8 + (n5 - n9), 6, BattleField.bonuses[i] * n5 / (BattleField.mapWidth / (BattleField.count >> 1)), 789, graphics);
            }
            else {
                // Bar still animating: height follows the pulsing counter
                tileSprite(n7, n8 + n5 - BattleField.bonusTotal * n5 / 1000, 6, BattleField.bonusTotal * n5 / 1000, 786, graphics);
            }
            // The marker goes under the bar for index 0, which is drawn last and so sits
            // rightmost.
            if (i == 0) {
                GameCanvas.drawSprite(n7 + 3, n8 + n5, 758, 0, false);
            }
            n7 += 9;
        }
    }
    
    private static final void drawBaseFrame(final int n, final int n2) {
        drawCell(n, n2, (byte)0, BattleField.unitStats);
    }
    
    private static final void drawFrame(final int n, final int n2, final byte b) {
        drawCell(n, n2, b, BattleField.unitStats);
    }
    
    /**
     * The second argument is the y position and is also stored in currentLevelId. Row layout: [0]
     * picks the sprite set, [1] the body row, [2] the main index, and [3] to [5] the part rows.
     */
    private static final void drawCell(final int n, int currentLevelId, final byte b, final byte[][] array) {
        // The pose fields are copied to locals so the neutral pose set below never changes the
        // shared animation state.
        byte pose = BattleField.pose;
        byte cellState = BattleField.cellState;
        byte frameIndex = BattleField.frameIndex;
        byte effectHi = BattleField.effectHi;
        byte effectLo = BattleField.effectLo;
        byte bonusHi = BattleField.bonusHi;
        byte bonusLo = BattleField.bonusLo;
        BattleField.currentLevelId = currentLevelId;
        // subState 1 always shows pose 1. In the result case, cells other than the one
        // at droppedRows[0] show 1 and that one shows 2.
        if (BattleField.subState == 1 || (BattleField.level == 9 && BattleField.subState == 5 && BattleField.resultShown)) {
            if (BattleField.subState == 1 || (BattleField.droppedRows != null && BattleField.droppedRows[0] != b)) {
                pose = 1;
            }
            else {
                pose = 2;
            }
        }
        else if (BattleField.paused || array == BattleField.extraGrid || b != 0) {
            // Only the animated main cell keeps its current pose and offsets
            if (!BattleField.paused && array == BattleField.extraGrid && BattleField.level <= 2) {
                // The extra grid keeps its own per-cell pose from cellPoses, but only when not paused
                // and at level 2 or below.
                pose = BattleField.cellPoses[b];
            }
            else {
                pose = 0;
            }
            cellState = 0;
            frameIndex = 0;
            effectHi = 0;
            effectLo = 0;
            bonusHi = 0;
            bonusLo = 0;
        }
        // A 0 in column 0 selects the first sprite set, and any other value selects the alternate
        // tables.
        if (array[b][0] == 0) {
            // These five frame indexes draw the layered parts with mode 2 and flag true, where
            // other frames use 0 and false.
            if (frameIndex == 5 || frameIndex == 6 || frameIndex == 7 || frameIndex == 8 || frameIndex == 15) {
                // Column 2 is split into three bands, each the size of the frame table rows
                // divided by the glyph rows. For example, 9 rows over 3 give bands 0-2, 3-5 and 6
                // and up.
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.fontGlyphIds[(array[b][2] < BattleField.digitFrames.length / BattleField.fontGlyphIds.length) ? 0 : ((array[b][2] < 2 * (BattleField.digitFrames.length / BattleField.fontGlyphIds.length)) ? 1 : 2)][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.arrowFrames[array[b][5]][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.boxFrames[array[b][4]][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.eyeSprites[array[b][3]][frameIndex], 2, true);
            }
            else {
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.fontGlyphIds[(array[b][2] < BattleField.digitFrames.length / BattleField.fontGlyphIds.length) ? 0 : ((array[b][2] < 2 * (BattleField.digitFrames.length / BattleField.fontGlyphIds.length)) ? 1 : 2)][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.arrowFrames[array[b][5]][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.boxFrames[array[b][4]][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.eyeSprites[array[b][3]][frameIndex], 0, false);
            }
            // The pose overlay is drawn only in cellState 0. CellState 2 draws the icon with
            // mode 2 and flag true and adds no overlay.
            if (cellState != 2) {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.iconFrames2[array[b][2]][cellState], 0, false);
                if (cellState == 0) {
                    GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.digitFrames[array[b][2]][pose], 0, false);
                }
            }
            else {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.iconFrames2[array[b][2]][cellState], 2, true);
            }
            // Frame 12 changes the body draw mode only in the first set. The alternate set always
            // draws its body plainly.
            if (frameIndex != 12) {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.bodySprites[array[b][1]][cellState], 0, false);
            }
            else {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.bodySprites[array[b][1]][cellState], 2, true);
            }
        }
        else {
            if (frameIndex == 5 || frameIndex == 6 || frameIndex == 7 || frameIndex == 8 || frameIndex == 15) {
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.headSpritesAlt[(array[b][2] < BattleField.letterFrames.length / BattleField.headSpritesAlt.length) ? 0 : ((array[b][2] < 2 * (BattleField.letterFrames.length / BattleField.headSpritesAlt.length)) ? 1 : 2)][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.mouthSpritesAlt[array[b][4]][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.hairSpritesAlt[array[b][5]][frameIndex], 2, true);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.barFrames[array[b][3]][frameIndex], 2, true);
            }
            else {
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.headSpritesAlt[(array[b][2] < BattleField.letterFrames.length / BattleField.headSpritesAlt.length) ? 0 : ((array[b][2] < 2 * (BattleField.letterFrames.length / BattleField.headSpritesAlt.length)) ? 1 : 2)][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.mouthSpritesAlt[array[b][4]][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.hairSpritesAlt[array[b][5]][frameIndex], 0, false);
                GameCanvas.drawSprite(n + bonusHi, currentLevelId + bonusLo, BattleField.barFrames[array[b][3]][frameIndex], 0, false);
            }
            if (cellState != 2) {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.panelFrames[array[b][2]][cellState], 0, false);
                if (cellState == 0) {
                    GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.letterFrames[array[b][2]][pose], 0, false);
                }
            }
            else {
                GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.panelFrames[array[b][2]][cellState], 2, true);
            }
            GameCanvas.drawSprite(n + effectHi, currentLevelId + effectLo, BattleField.bodySpritesAlt[array[b][1]][cellState], 0, false);
        }
    }
}
