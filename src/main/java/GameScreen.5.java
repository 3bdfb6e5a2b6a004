// Game screen: per-frame update of the active menu, prompt messages and effects.
public final class GameScreen {

    private Menu activeScreen = null;
    private final Menu buffer = new Menu();
    private static byte fillStep;
    private static byte colIndex;
    private int phase2 = 1;

    private static final int[] cornerTileIds = {
            0x7b, 0x7a
    };
    private static final int[][] iconFrames = {
            {
                    0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d
            }, {
            0x22, 0x23, 0x24, 0x25, 0x26, 0x27
    }
    };
    private static final int[] actionLabelIds = {
            0x44, 0x42, 0x43, 0x41, 0x45
    };
    private static byte activeSlot;

    private static final int[] codeTable1 = {
            0x9c, 0x9d, 0x9e, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6
    };

    /**
     * Indexed by cachedValue, which must be 0 to 3.
     */
    public static final short[] barIcons = {
            0x109, 0xfb, 0x110, 0x102
    };
    private static final int[] codeTable2 = {
            0xc3, 0xc6, 0xc9, 0xcc, 0xcf, 0xd2, 0xd5, 0xd8, 0xdb, 0xde, 0xe1, 0xe4, 0xe7, 0xea
    };

    /**
     * Rows run parallel to codeTable2, one pair of text ids per entry, 14 in all.
     */
    private static final int[][] frameRanges = {
            {
                    0xc4, 0xc5
            }, {
            0xc7, 0xc8
    }, {
            0xca, 0xcb
    }, {
            0xcd, 0xce
    }, {
            0xd0, 0xd1
    }, {
            0xd3, 0xd4
    }, {
            0xd6, 0xd7
    }, {
            0xd9, 0xda
    }, {
            0xdc, 0xdd
    }, {
            0xdf, 0xe0
    }, {
            0xe2, 0xe3
    }, {
            0xe5, 0xe6
    }, {
            0xe8, 0xe9
    }, {
            0xeb, 0xec
    }
    };
    private static final int[] animIds = {
            0xf9, 0xed, 0xf0, 0xf6, 0xf3
    };
    /**
     * Rows run parallel to animIds, one pair per entry, 5 in all.
     */
    private static final int[][] animPairs = {
            {
                    0xfa, 0xfb
            }, {
            0xee, 0xef
    }, {
            0xf1, 0xf2
    }, {
            0xf7, 0xf8
    }, {
            0xf4, 0xf5
    }
    };
    private static final int[] arrowTileIds = {
            0xaa, 0xad
    };
    private static final int[][] altPairs = {
            {
                    0xab, 0xac
            }, {
            0xae, 0xaf
    }
    };
    private static final int[] codeTable5 = {
            0xaa, 0xb2
    };
    private static final int[][] codeTablePairs4 = {
            {
                    0xb0, 0xb1
            }, {
            0xb3, 0xb4
    }
    };
    private static final int[] armorIds = {
            0xb5, 0xad
    };
    private static final int[][] armorPairs = {
            {
                    0xb6, 0xb7
            }, {
            0xb8, 0xb9
    }
    };
    private static final int[] codeTable7 = {
            0xaa, 0xad
    };
    private static final int[][] codeTablePairs6 = {
            {
                    0xba, 0xbb
            }, {
            0xbc, 0xbd
    }
    };
    private static final int[] codeTable8 = {
            0xbe, 0xaa
    };
    private static final int[][] codeTablePairs7 = {
            {
                    0xbf, 0xc0
            }, {
            0xc1, 0xc2
    }
    };
    private static int cachedValue;
    private static int chosenSlot;
    private static byte[] extraData;
    private static final int[] barTileIds = {
            0x2f7, 0x2f8, 0x2f9, 0x2fa, 0x2fb
    };
    private static byte[] buffer2;
    /**
     * Moves between 0 and 4 while the active menu is in state 34 or 35.
     */
    private static int blinkLevel;
    private static boolean paused;
    private static int counter2;
    private int animTick = 0;
    private int index;
    private long startTime;
    private boolean dirty;
    private static boolean disabled;

    private static String[] labels;
    public static byte phase;
    public static byte stage;
    public static byte stage2;
    private static String[][] labels2;
    private static byte choice2;
    private static byte cardCount;
    public static byte[][] units;

    private static final int[][] codeTablePairs8 = {
        {
            0x37, 0x38, 0x39, 0x3a, 0x3b, 0x3c, 0x3d, 0x3e, 0x3f
        }, {
        0x2e, 0x2f, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36
    }
};
    private static int centerX;
    private static boolean reverse;
    private static boolean bonusFlag;
    private static boolean boardDone;
    /**
     * -1 means no sound is waiting to be stopped.
     */
    private static int lastAction2 = -1;
    private static boolean dealt;
    public static byte activeUnit;
    private static int tickCounter = 0;

    private static int lastEventTime;
    private static byte difficulty3;
    private static byte maxStep;
    private static final byte pathTableA[][];
    private static final byte pathTableB[][];
    private static final byte pathTableC[][];
    private static final byte pathTableD[][];
    private static final byte pathTableE[][];
    private static final byte pathTableF[][];
    private static final byte pathTableG[][];
    private static byte[] cursorRow;
    private static int bonusTimer;
    private static byte bonusPhase;
    private static final short[] bonusIcons;
    public static byte background;

    /**
     * Returns 0 on every path.
     */
    public final int tick(int token) {
        // While a bonus countdown runs, the whole frame is skipped, including advancing the active
        // menu.
        if (bonusIcons != null && bonusTimer > 0) {
            return 0;
        }
        if (activeScreen != null) {
            if (activeScreen.state == 34 || activeScreen.state == 35 || activeScreen.state == 36) {
                dismissMessage();
            }
            // States 34 and 35 always animate. Other states animate unless phase2 is 4 or the
            // state is 36.
            if ((phase2 != 4 && activeScreen.state != 36) || activeScreen.state == 34 || activeScreen.state == 35) {
                counter2 += GameCanvas.tickStep;
                final int ANIM = 4;
                // The threshold is counted in tickStep units: 4 * 15 = 60 for the blinking states
                // 34 and 35, and 4 * 60 = 240 for all others.
                int max = (activeScreen.state != 34 && activeScreen.state != 35) ? (ANIM * 60) : (ANIM * 15);
                if (counter2 > max
                ) {
                    if (activeScreen.state == 34 || activeScreen.state == 35) {
                        // Blink level swings back and forth between 0 and ANIM
                        if (!paused) {
                            if (blinkLevel > 0) {
                                blinkLevel--;
                            } else {
                                paused = !paused;
                            }
                        } else if (blinkLevel < ANIM) {
                            blinkLevel++;
                        } else {
                            paused = !paused;
                        }
                    } else {
                        for (byte j = 0; j < buffer2.length; j++) {
                            // Java % keeps the sign of the dividend, and its magnitude is below
                            // the divisor, so Math.abs yields 0 to length-1 here and in every draw
                            // below.
                            buffer2[j] = (byte) (Math.abs(nextRandom() % barTileIds.length));
                        }
                    }
                    // The counter resets to zero instead of subtracting max, so any overshoot past
                    // the threshold is dropped.
                    counter2 = 0;
                }
            }
            // The menu advances before refresh, so refresh draws this frame's state.
            activeScreen.advance();
            activeScreen.refresh();
        }
        // The || makes activeScreen.state read only when activeScreen is non-null. On the finished
        // last stage, the game and effects keep updating behind a menu in state 39.
        if ((activeScreen == null) || ((stage == 9 && boardDone)
                && cursorRow[0] != 0 && activeScreen.state == 39)) {
            if (phase2 == 2) {
                return 0;
            } else if (phase2 == 4) {
                // A dirty screen is rebuilt instead of updating the game, so no game or effect
                // update happens that frame.
                if (dirty) {
                    buildScreen(28);
                    GameCanvas.clearHover();
                } else {
                    if (phase == 0) {
                        // dealt is cleared right after the sound plays, so the sound fires once
                        // per deal.
                        if (dealt) {
                            dealt = false;
                            GameCanvas.playSound(0x39);
                        }
                        // A prompt is built only while chosenSlot is negative. Each case 0 to 4
                        // and the stage-5-and-up branch set it to a non-negative index, so the
                        // next frame builds no second prompt. If choice2 is outside 0 to 4,
                        // chosenSlot stays negative and labelId stays -1.
                        if (stage2 == 2 && chosenSlot < 0) {
                            int labelId = -1;
                            short icon = -1;
                            // cachedValue later indexes barIcons, which has four entries, so
                            // activeUnit must be 0 to 3 in stages 1 to 4.
                            if (stage != 0 && stage <= 4) {
                                cachedValue = activeUnit;
                            } else {
                                cachedValue = Math.abs(nextRandom() % 4);
                            }
                            boolean sel = false;
                            reverse = false;
                            String[] options = new String[2];
                            // Randomly swap which of the two texts comes first
                            if (Math.abs(nextRandom() % 2) == 1) {
                                sel = true;
                                reverse = true;
                            }

                            bonusFlag = false;
                            if (stage == 0) {
                                switch (choice2) {
                                    case 0:
                                        chosenSlot = Math.abs(nextRandom() % arrowTileIds.length);
                                        labelId = arrowTileIds[chosenSlot];
                                        options[0] = GameCanvas.text(altPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableC[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = GameCanvas.text(altPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableC[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 1:
                                        chosenSlot = Math.abs(nextRandom() % codeTable5.length);
                                        labelId = codeTable5[chosenSlot];
                                        options[0] = GameCanvas.text(codeTablePairs4[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableD[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = GameCanvas.text(codeTablePairs4[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableD[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 2:
                                        chosenSlot = Math.abs(nextRandom() % armorIds.length);
                                        labelId = armorIds[chosenSlot];
                                        options[0] = GameCanvas.text(armorPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableE[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = GameCanvas.text(armorPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableE[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 3:
                                        chosenSlot = Math.abs(nextRandom() % codeTable7.length);
                                        labelId = codeTable7[chosenSlot];
                                        options[0] = GameCanvas.text(codeTablePairs6[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableF[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = GameCanvas.text(codeTablePairs6[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableF[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 4:
                                        chosenSlot = Math.abs(nextRandom() % codeTable8.length);
                                        labelId = codeTable8[chosenSlot];
                                        options[0] = GameCanvas.text(codeTablePairs7[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableG[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = GameCanvas.text(codeTablePairs7[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableG[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    default:
                                        break;
                                }
                            } else if (stage >= 5 && units[0][7 + stage - 5] >= 5 && Math.abs(nextRandom() % 3) == 0) {
                                chosenSlot = stage - 5;
                                labelId = animIds[chosenSlot];
                                options[0] = GameCanvas.text(animPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableB[chosenSlot][sel ? 1 : 0]]) + ")"});
                                options[1] = GameCanvas.text(animPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableB[chosenSlot][sel ? 0 : 1]]) + ")"});
                                bonusFlag = true;
                            } else {
                                // Entries of extraData index codeTable2, frameRanges and
                                // pathTableA, so they must be 0 to 13.
                                int rnd = Math.abs(nextRandom() % extraData.length);
                                chosenSlot = extraData[rnd];
                                labelId = codeTable2[chosenSlot];
                                options[0] = GameCanvas.text(frameRanges[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableA[chosenSlot][sel ? 1 : 0]]) + ")"});
                                options[1] = GameCanvas.text(frameRanges[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + GameCanvas.describe(actionLabelIds[pathTableA[chosenSlot][sel ? 0 : 1]]) + ")"});
                            }

                            if (barIcons != null) {
                                icon = barIcons[cachedValue];
                            }

                            addMessage(labelId, icon, options, 1);
                        } else if (stage2 == 1) {
                            // lastEventTime counts down by tickStep. Each expiry with difficulty3
                            // above zero restarts it at 3000.
                            lastEventTime -= GameCanvas.tickStep;
                            if (difficulty3 > 0 && lastEventTime <= 0) {
                                // With bonusIcons present, difficulty3 is not decremented here. It
                                // is decremented at the end of the following bonus phase.
                                if (bonusIcons != null) {
                                    bonusPhase = 0;
                                    bonusTimer = 1000;
                                } else {
                                    difficulty3--;
                                    if (difficulty3 <= 0) {
                                        stage2 = 2;
                                        drawHeader();
                                    }
                                }

                                lastEventTime = 3000;
                            }

                            // This runs only after the 1000 timer from phase 0 has run out,
                            // because the early return at the top skips frames while bonusTimer is
                            // positive. When difficulty3 reaches zero, stage2 becomes 2 and
                            // prompts start next frame.
                            if (bonusIcons != null && bonusTimer <= 0 && bonusPhase == 0) {
                                bonusPhase = 1;
                                bonusTimer = 1000;
                                --difficulty3;
                                if (difficulty3 <= 0) {
                                    stage2 = 2;
                                    drawHeader();
                                }
                            }
                        } else if (stage2 == 5 && maxStep == cardCount + 1 && !boardDone) {
                            if (stage < 9) {
                                StringBuffer names = new StringBuffer();

                                for (byte slot = 0; slot < cursorRow.length; ++slot) {
                                    if (cursorRow[slot] != 0) {
                                        // units[x][0] selects one of the two rows of
                                        // codeTablePairs8 and must be 0 or 1. units[x][6] selects
                                        // a column and must be 0 to 8.
                                        names.append(GameCanvas.describe(codeTablePairs8[units[cursorRow[slot]][0]][units[cursorRow[slot]][6]]));
                                    } else {
                                        // A zero entry in cursorRow stands for units[0], whose
                                        // name comes from iconFrames, so units[0][6] must be 0 to
                                        // 5.
                                        names.append(GameCanvas.describe(iconFrames[units[0][0]][units[0][6]]));
                                    }

                                    // The separator goes between names only, never after the last
                                    // one.
                                    if (slot < cursorRow.length - 1) {
                                        names.append(", ");
                                    }
                                }

                                addMessage(254, -1, new String[]{names.toString()}, 0);
                            } else {
                                String name = null;
                                // shuffleSlots runs only when cursorRow[0] is non-zero, after the
                                // name has been read from units[0].
                                if (cursorRow[0] != 0) {
                                    name = GameCanvas.describe(iconFrames[units[0][0]][units[0][6]]);
                                    shuffleSlots((byte) 0);
                                } else {
                                    name = GameCanvas.describe(codeTablePairs8[units[1][0]][units[1][6]]);
                                }

                                addMessage(427, -1, new String[]{name}, 0);
                            }

                            boardDone = true;
                        }

                        // Each effect is relaunched with 25 particles only once its startTime has
                        // gone negative, so bursts repeat while this end state lasts.
                        if (stage == 9 && stage2 == 5 && boardDone && cursorRow[0] != 0) {
                            // Restart idle effects with bursts at random positions
                            if (PuzzleGame.comboEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % GameCanvas.columns);
                                    // The bottom eighth of the rows is excluded. With 160 rows, py
                                    // ranges over 0 to 139.
                                    int py = Math.abs(nextRandom() % (GameCanvas.rows - (GameCanvas.rows >> 3)));
                                    PuzzleGame.comboEffect.spawnParticle(14, px, py, 14, 7, 1000, 500);
                                }
                            }

                            if (PuzzleGame.hitEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % GameCanvas.columns);
                                    int py = Math.abs(nextRandom() % (GameCanvas.rows - (GameCanvas.rows >> 3)));
                                    PuzzleGame.hitEffect.spawnParticle(10, px, py, 10, 5, 1000, 500);
                                }
                            }

                            if (PuzzleGame.burstEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % GameCanvas.columns);
                                    int py = Math.abs(nextRandom() % (GameCanvas.rows - (GameCanvas.rows >> 3)));
                                    PuzzleGame.burstEffect.spawnParticle(10, px, py, 14, 7, 1000, 500);
                                }
                            }
                        }
                    }

                    // disabled skips the background update and refreshView, but the effects below
                    // still update.
                    if (!disabled) {
                        // A background value outside 0 to 4 runs no updater, but refreshView still
                        // runs.
                        if (background == 0) {
                            PuzzleGame.updateFrame();
                        } else if (background == 4) {
                            PuzzleGame.updateRound();
                        } else if (background == 3) {
                            PuzzleGame.updateHud();
                        } else if (background == 2) {
                            PuzzleGame.updatePuzzle();
                        } else if (background == 1) {
                            PuzzleGame.updateBoard();
                        }

                        refreshView();
                    }

                    if (PuzzleGame.trailEffect != null) {
                        PuzzleGame.trailEffect.update();
                    }

                    if (PuzzleGame.hitEffect != null) {
                        PuzzleGame.hitEffect.update();
                    }

                    if (PuzzleGame.missEffect != null) {
                        PuzzleGame.missEffect.update();
                    }

                    if (PuzzleGame.burstEffect != null) {
                        PuzzleGame.burstEffect.update();
                    }

                    if (PuzzleGame.comboEffect != null) {
                        PuzzleGame.comboEffect.update();
                    }

                    if (PuzzleGame.textEffect != null) {
                        PuzzleGame.textEffect.update();
                    }

                    // The message is dismissed every game frame here. A pending sound in
                    // lastAction2 is stopped once and reset to -1.
                    dismissMessage();
                    if (lastAction2 > -1) {
                        GameCanvas.stopSound(lastAction2);
                        lastAction2 = -1;
                    }
                }
                return 0;
            }
        }
        return 0;
    }
}
