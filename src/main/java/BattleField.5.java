/**
 * Stores the question, answer, name and portrait tables and the shared state for a stat-building
 * event screen, and advances that screen one frame per call to tick. Text ids from the tables
 * become strings through GameCanvas.getText and formatText, and queueMessage receives them with a
 * portrait sprite. tick first animates the open menu, either by rerolling the bar tiles or by
 * stepping the blink counter. When no menu is open, or on the level 9 result menu 39, phase 4 then
 * moves a subState machine through intro pages, a two-choice question and a result message,
 * updates the selected minigame and resets each existing effect. Nearly all state is static, so it
 * is shared by every instance and kept between calls, and the countdown fields freeze whole frames
 * while they run.
 */
public final class BattleField {
   /**
    * Null means no menu is open, which is the usual condition for tick to reach the event logic.
    */
   private GameState activeMenu = null;
   private final GameState menuBuffer = new GameState();
   private static byte creationStep;
   private static byte lastSelection;
   /**
    * tick returns at once in phase 2 and runs the event logic only in phase 4; other values only
    * animate menus.
    */
   private int screenPhase = 1;
   private static final int[] kindTextIds = {123, 122};
   /**
    * Indexed as styleTextIds[unitStats[0][0]][unitStats[0][6]], so those two stats must stay in
    * 0..1 and 0..5.
    */
   private static final int[][] styleTextIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
   /**
    * Values stored in the answer stat tables index this array, so they must stay in 0..4.
    */
   private static final int[] statTextIds = {68, 66, 67, 65, 69};
   private static byte favoredStat;
   private static final int[] stageTitleIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
   public static final short[] judgePortraits = {286, 272, 293, 279};
   /**
    * questionIds and answerIds are parallel: index i gives the prompt id and its two answer text
    * ids.
    */
   private static final int[] questionIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
   private static final int[][] answerIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
         {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
   /**
    * levelQuestionIds and levelAnswerIds are parallel and indexed by level - 5.
    */
   private static final int[] levelQuestionIds = {249, 237, 240, 246, 243};
   private static final int[][] levelAnswerIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
   /**
    * The five trait tables are chosen by traitIndex 0..4 when level is 0, and each offers two
    * questions, so the random pick is 0 or 1.
    */
   private static final int[] trait0QuestionIds = {170, 173};
   private static final int[][] trait0AnswerIds = {{171, 172}, {174, 175}};
   private static final int[] trait1QuestionIds = {170, 178};
   private static final int[][] trait1AnswerIds = {{176, 177}, {179, 180}};
   private static final int[] trait2QuestionIds = {181, 173};
   private static final int[][] trait2AnswerIds = {{182, 183}, {184, 185}};
   private static final int[] trait3QuestionIds = {170, 173};
   private static final int[][] trait3AnswerIds = {{186, 187}, {188, 189}};
   private static final int[] trait4QuestionIds = {190, 170};
   private static final int[][] trait4AnswerIds = {{191, 192}, {193, 194}};
   private static int portraitIndex;
   private static int questionIndex;
   /**
    * Must be non-empty whenever the general question is drawn, because a modulo by a zero length
    * throws ArithmeticException.
    */
   private static byte[] questionPool;
   private static final int[] barTileIds = {16, 17, 18, 19, 20};
   /**
    * Each entry indexes barTileIds, and the array must exist before tick animates a menu other
    * than 34 or 35.
    */
   private static byte[] barTiles;
   /**
    * blinkCounter and blinkUp form a ping-pong from 0 to 3 and back, one step per 60 ms period; a
    * step that flips direction leaves the counter unchanged.
    */
   private static int blinkCounter;
   private static boolean blinkUp;
   /**
    * Milliseconds accumulated from GameCanvas.frameTime since the last animation step.
    */
   private static int frameCounter;
   private int loadingProgress = 0;
   private int splashIndex;
   private long splashStartTime;
   private boolean suspended;
   private static boolean messageOpen;
   private static String[] messageArgs;
   public static byte gameMode;
   public static byte level;
   public static byte subState;
   private static String[][] labels;
   private static byte traitIndex;
   private static byte count;
   /**
    * Row 0 pairs with styleTextIds and other rows with rivalNameIds; columns 0 and 6 pick the
    * name, and column 7 + level - 5 (7 for level 5, 11 for level 9) gates the level question.
    */
   public static byte[][] unitStats;
   /**
    * Two rows of nine names, indexed the same way as styleTextIds but by a unitStats row other
    * than 0.
    */
   private static final int[][] rivalNameIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
   private static int centerX;
   private static boolean flipped;
   private static boolean levelQuestion;
   /**
    * Set once the result message is queued, so the message is not queued again on later frames.
    */
   private static boolean resultShown;
   /**
    * Consumed on the next mode-0 frame in phase 4 with no menu open, which then switches
    * GameCanvas to state 57.
    */
   private static boolean advancePending;
   public static byte stageJudge;
   /**
    * Milliseconds left before the next intro page; each expiry restarts it at 3000.
    */
   private static int pageTimer;
   private static byte introPagesLeft;
   /**
    * Compared with count + 1 to decide when the result is ready.
    */
   private static byte revealedBars;
   private static final byte[][] answerStats;
   private static final byte[][] levelAnswerStats;
   private static final byte[][] trait0AnswerStats;
   private static final byte[][] trait1AnswerStats;
   private static final byte[][] trait2AnswerStats;
   private static final byte[][] trait3AnswerStats;
   private static final byte[][] trait4AnswerStats;
   private static byte[] droppedRows;
   private static int countdown;
   /**
    * 0 means a page countdown is armed and the page is not yet taken; 1 means the page was taken
    * and a second countdown is running.
    */
   private static byte countdownFlag;
   /**
    * When null, the countdown path is disabled and intro pages advance directly on the page timer.
    */
   private static final short[] countdownFrames;
   public static byte activeMinigame;

   // Per-frame update: animation counters, event prompts, minigame update and effect resets.
   public final int tick(int step) {
      // Every path returns 0 and step is never read. While countdownFrames exists and countdown is
      // positive, the whole frame is skipped, including menu animation.
      if (countdownFrames != null && countdown > 0) {
         return 0;
      } else {
         if (this.activeMenu != null) {
            if (this.activeMenu.menuId == 34 || this.activeMenu.menuId == 35 || this.activeMenu.menuId == 36) {
               // Menus 34, 35 and 36 close any open message on every frame they are shown.
               this.dismissMessage();
            }

            // Java binds && tighter than ||, so menus 34 and 35 always animate, while other
            // menus animate only outside mode 4 and when not in menu 36.
            if (this.screenPhase != 4 && this.activeMenu.menuId != 36 || this.activeMenu.menuId == 34 || this.activeMenu.menuId == 35) {
               frameCounter += GameCanvas.frameTime;
               // Milliseconds between animation steps; with a frameTime of 50, frameCounter first
               // exceeds 240 after 5 frames, at 250.
               int delay = 240;
               if (this.activeMenu.menuId == 34 || this.activeMenu.menuId == 35) {
                  delay = 60;
               }

               if (frameCounter > delay) {
                  if (this.activeMenu.menuId != 34 && this.activeMenu.menuId != 35) {
                     for(byte i = 0; i < barTiles.length; ++i) {
                        // nextRandom may be negative, but a remainder by 5 has magnitude below 5,
                        // so abs yields 0..4.
                        barTiles[i] = (byte)Math.abs(nextRandom() % barTileIds.length);
                     }
                  } else if (blinkUp) {
                     if (blinkCounter < 3) {
                        ++blinkCounter;
                     } else {
                        blinkUp = !blinkUp;
                     }
                  } else if (blinkCounter > 0) {
                     --blinkCounter;
                  } else {
                     blinkUp = !blinkUp;
                  }

                  // Reset to 0 rather than reduced by delay, so any overshoot is dropped and the
                  // period restarts from this frame.
                  frameCounter = 0;
               }
            }

            // Both calls run for any open menu, even on frames where the animation condition above
            // fails.
            this.activeMenu.stepFrame();
            this.activeMenu.updateTimers();
         }

         // Read as activeMenu == null || (level 9 && resultShown && droppedRows[0] != 0 && menu
         // 39); a null menu short-circuits before any menu id is read.
         if (this.activeMenu == null || level == 9 && resultShown && droppedRows[0] != 0 && this.activeMenu.menuId == 39) {
            if (this.screenPhase == 2) {
               return 0;
            }

            if (this.screenPhase == 4) {
               // While suspended, each frame opens menu 28 and clears input before any event
               // logic; this branch does not clear suspended.
               if (this.suspended) {
                  this.buildMenu(28);
                  GameCanvas.clearInput();
                  return 0;
               }

               // Event prompts, results and particle spawns apply only in game mode 0; the
               // minigame update and effect resets below run in every mode.
               if (gameMode == 0) {
                  if (advancePending) {
                     advancePending = false;
                     GameCanvas.setState(57);
                  }

                  // A prompt is built only while questionIndex is negative; every branch below leaves
                  // it at a non-negative index, so later frames skip this block until it is set
                  // negative again.
                  if (subState == 2 && questionIndex < 0) {
                     int messageId = -1;
                     short spriteId = -1;
                     // Levels 1 to 4 take the sprite from stageJudge, which therefore must stay in
                     // 0..3 to index judgePortraits. Level 0 and levels above 4 pick at random.
                     if (level != 0 && level <= 4) {
                        portraitIndex = stageJudge;
                     } else {
                        // abs of a remainder by 4 keeps the index in 0..3, inside judgePortraits.
                        portraitIndex = Math.abs(nextRandom() % 4);
                     }

                     // first and second choose which answer column goes in each option slot; a
                     // roll of 1 swaps them, so with flipped true options[0] shows answer 1.
                     byte first = 0;
                     byte second = 1;
                     flipped = false;
                     String[] options = new String[2];
                     if (Math.abs(nextRandom() % 2) == 1) {
                        first = 1;
                        second = 0;
                        flipped = true;
                     }

                     levelQuestion = false;
                     // Only traitIndex 0 to 4 is handled; any other value leaves messageId at -1 and
                     // both options null.
                     if (level == 0) {
                        switch(traitIndex) {
                           case 0:
                              questionIndex = Math.abs(nextRandom() % trait0QuestionIds.length);
                              messageId = trait0QuestionIds[questionIndex];
                              // Each option is its answer text formatted with a suffix like "(+1 "
                              // + stat name + ")", where the stat name is looked up through
                              // statTextIds.
                              options[0] = GameCanvas.formatText(trait0AnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait0AnswerStats[questionIndex][first]]) + ")"});
                              options[1] = GameCanvas.formatText(trait0AnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait0AnswerStats[questionIndex][second]]) + ")"});
                              break;
                           case 1:
                              questionIndex = Math.abs(nextRandom() % trait1QuestionIds.length);
                              messageId = trait1QuestionIds[questionIndex];
                              options[0] = GameCanvas.formatText(trait1AnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait1AnswerStats[questionIndex][first]]) + ")"});
                              options[1] = GameCanvas.formatText(trait1AnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait1AnswerStats[questionIndex][second]]) + ")"});
                              break;
                           case 2:
                              questionIndex = Math.abs(nextRandom() % trait2QuestionIds.length);
                              messageId = trait2QuestionIds[questionIndex];
                              options[0] = GameCanvas.formatText(trait2AnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait2AnswerStats[questionIndex][first]]) + ")"});
                              options[1] = GameCanvas.formatText(trait2AnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait2AnswerStats[questionIndex][second]]) + ")"});
                              break;
                           case 3:
                              questionIndex = Math.abs(nextRandom() % trait3QuestionIds.length);
                              messageId = trait3QuestionIds[questionIndex];
                              options[0] = GameCanvas.formatText(trait3AnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait3AnswerStats[questionIndex][first]]) + ")"});
                              options[1] = GameCanvas.formatText(trait3AnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait3AnswerStats[questionIndex][second]]) + ")"});
                              break;
                           case 4:
                              questionIndex = Math.abs(nextRandom() % trait4QuestionIds.length);
                              messageId = trait4QuestionIds[questionIndex];
                              options[0] = GameCanvas.formatText(trait4AnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait4AnswerStats[questionIndex][first]]) + ")"});
                              options[1] = GameCanvas.formatText(trait4AnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[trait4AnswerStats[questionIndex][second]]) + ")"});
                        }
                     } else if (level >= 5 && unitStats[0][7 + level - 5] >= 5 && Math.abs(nextRandom() % 3) == 0) {
                        // Levels 5..9 map to 0..4, so level must stay at most 9 on this path to
                        // fit the five-entry level tables.
                        questionIndex = level - 5;
                        messageId = levelQuestionIds[questionIndex];
                        options[0] = GameCanvas.formatText(levelAnswerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[levelAnswerStats[questionIndex][first]]) + ")"});
                        options[1] = GameCanvas.formatText(levelAnswerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[levelAnswerStats[questionIndex][second]]) + ")"});
                        levelQuestion = true;
                     } else {
                        // questionPool entries must be indexes 0..13 into questionIds, answerIds and
                        // answerStats.
                        questionIndex = questionPool[Math.abs(nextRandom() % questionPool.length)];
                        messageId = questionIds[questionIndex];
                        options[0] = GameCanvas.formatText(answerIds[questionIndex][first], new String[]{"(+1 " + GameCanvas.getText(statTextIds[answerStats[questionIndex][first]]) + ")"});
                        options[1] = GameCanvas.formatText(answerIds[questionIndex][second], new String[]{"(+1 " + GameCanvas.getText(statTextIds[answerStats[questionIndex][second]]) + ")"});
                     }

                     if (judgePortraits != null) {
                        spriteId = judgePortraits[portraitIndex];
                     }

                     // The question is queued with a last argument of 1, while the result messages
                     // below pass 0.
                     this.queueMessage(messageId, spriteId, options, 1);
                  } else if (subState == 1) {
                     // The timer falls by frameTime on each subState 1 frame, even after no intro
                     // pages remain.
                     pageTimer -= GameCanvas.frameTime;
                     if (introPagesLeft > 0 && pageTimer <= 0) {
                        // With countdownFrames present, the decrement is deferred: a 1000 countdown is
                        // armed with flag 0, which also freezes tick at the top until the
                        // countdown runs out.
                        if (countdownFrames != null) {
                           countdownFlag = 0;
                           countdown = 1000;
                        } else {
                           --introPagesLeft;
                           if (introPagesLeft <= 0) {
                              subState = 2;
                              setSoftKeys();
                           }
                        }

                        // The 3000 ms period restarts in both branches, so introPagesLeft drops at
                        // most once per period.
                        pageTimer = 3000;
                     }

                     // Runs after an armed countdown is no longer positive: it sets flag 1, arms
                     // another 1000 countdown that freezes tick again, and only now takes the
                     // page, moving to subState 2 once none remain.
                     if (countdownFrames != null && countdown <= 0 && countdownFlag == 0) {
                        countdownFlag = 1;
                        countdown = 1000;
                        --introPagesLeft;
                        if (introPagesLeft <= 0) {
                           subState = 2;
                           setSoftKeys();
                        }
                     }
                  } else if (subState == 5 && revealedBars == count + 1 && !resultShown) {
                     if (level < 9) {
                        // For levels below 9, every droppedRows entry contributes one name, joined
                        // with ", ", and the list fills message 254.
                        StringBuffer names = new StringBuffer();

                        // A non-zero entry names the unitStats row to use; zero falls back to
                        // row 0. Column 0 picks the table row (0 or 1) and column 6 the entry.
                        for(byte i = 0; i < droppedRows.length; ++i) {
                           if (droppedRows[i] != 0) {
                              names.append(GameCanvas.getText(rivalNameIds[unitStats[droppedRows[i]][0]][unitStats[droppedRows[i]][6]]));
                           } else {
                              names.append(GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]));
                           }

                           if (i < droppedRows.length - 1) {
                              names.append(", ");
                           }
                        }

                        this.queueMessage(254, (short)-1, new String[]{names.toString()}, 0);
                     } else {
                        String name;
                        // At level 9 the rule is inverted from the loop above: a non-zero
                        // droppedRows[0] names unitStats row 0 through styleTextIds and calls
                        // randomizeEmblems(0), while zero names row 1 through rivalNameIds.
                        if (droppedRows[0] != 0) {
                           name = GameCanvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
                           randomizeEmblems((byte)0);
                        } else {
                           name = GameCanvas.getText(rivalNameIds[unitStats[1][0]][unitStats[1][6]]);
                        }

                        this.queueMessage(427, (short)-1, new String[]{name}, 0);
                     }

                     // Set after either branch, so the subState 5 condition fails on every later
                     // frame until resultShown is cleared.
                     resultShown = true;
                  }

                  // On a level 9 result with a non-zero droppedRows[0], each effect whose
                  // startTime is negative gets a fresh batch of particles on that frame.
                  if (level == 9 && subState == 5 && resultShown && droppedRows[0] != 0) {
                     if (GameConfig.comboEffect.startTime < 0) {
                        // 25 particles per empty effect. Y stays above the bottom eighth, e.g.
                        // screenHeight 240 gives 0..209.
                        for(byte i = 0; i < 25; ++i) {
                           int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                           int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                           GameConfig.comboEffect.spawn(14, spawnX, spawnY, 14, 7, 1000, 500);
                        }
                     }

                     // Same random placement as above, with its own spawn arguments.
                     if (GameConfig.hitEffect.startTime < 0) {
                        for(byte i = 0; i < 25; ++i) {
                           int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                           int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                           GameConfig.hitEffect.spawn(10, spawnX, spawnY, 10, 5, 1000, 500);
                        }
                     }

                     // Same random placement again, mixing the size values used by the two effects
                     // above.
                     if (GameConfig.burstEffect.startTime < 0) {
                        for(byte i = 0; i < 25; ++i) {
                           int spawnX = Math.abs(nextRandom() % GameCanvas.screenWidth);
                           int spawnY = Math.abs(nextRandom() % (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3)));
                           GameConfig.burstEffect.spawn(10, spawnX, spawnY, 14, 7, 1000, 500);
                        }
                     }
                  }
               }

               // updateAnimation still runs for minigame values outside 0..4, with no update call.
               if (!messageOpen) {
                  // Minigames are not updated while a message is open, so a queued question or
                  // result pauses them.
                  if (activeMinigame == 0) {
                     GameConfig.updateSequenceGame();
                  } else if (activeMinigame == 4) {
                     GameConfig.updateNoteGame();
                  } else if (activeMinigame == 3) {
                     GameConfig.updateRhythmGame();
                  } else if (activeMinigame == 2) {
                     GameConfig.updateMazeGame();
                  } else if (activeMinigame == 1) {
                     GameConfig.updateSlotGame();
                  }

                  updateAnimation();
               }

               // In mode 4 every existing effect is reset each frame after the event logic above.
               if (GameConfig.trailEffect != null) {
                  GameConfig.trailEffect.reset();
               }

               if (GameConfig.hitEffect != null) {
                  GameConfig.hitEffect.reset();
               }

               if (GameConfig.missEffect != null) {
                  GameConfig.missEffect.reset();
               }

               if (GameConfig.burstEffect != null) {
                  GameConfig.burstEffect.reset();
               }

               if (GameConfig.comboEffect != null) {
                  GameConfig.comboEffect.reset();
               }

               if (GameConfig.textEffect != null) {
                  GameConfig.textEffect.reset();
               }

               // Every phase 4 frame that reaches here also closes any open message before
               // returning.
               this.dismissMessage();
               return 0;
            }
         }

         // Frames with an open menu (other than the level 9 case) and phases other than 2 and 4
         // only animate the menu.
         return 0;
      }
   }
}
