/*
 * Routes numbered commands from the menu layer to drive a game's screens: title pages, sound
 * toggles, save wipe, character creation, a staged show with performance and results, a weekly
 * activity phase, an advertisement browser and a journal. handleCommand takes a command and an
 * option. For many commands, option 0 frees and loads resources and returns 1, and option 1 then
 * builds a menu or starts play and returns 0, so those two calls must come in that order. Most
 * progress lives in static fields such as level, subState, unitStats, turnsLeft and passed, which
 * one command writes and a later one reads. Random draws come from nextRandom, and Math.abs of a
 * remainder keeps each pick inside its pool.
 */
import javax.microedition.lcdui.Image;

public final class BattleField {
	/**
	 * Menu now on screen. Case 2 option 2 sets it to null. Cases 10, 32, 38 and 61 dereference it,
	 * so those commands need a menu to be open.
	 */
	private GameState activeMenu = null;
	private final GameState menuBuffer = new GameState();
	private static byte creationStep;
	/**
	 * Menu id and selection that case 40 restores when a message closes during creation or while
	 * the character screen is open.
	 */
	private static int lastScreenId;
	private static byte lastSelection;
	/**
	 * Set by cases 44 and 46 and cleared by cases 45 and 47. Case 40 reads it to choose between
	 * restoring lastScreenId and resetting the menu.
	 */
	private static boolean characterScreenOpen;
	/**
	 * When set, the wipe in case 9 starts a new career by queuing command 6 instead of returning
	 * to menu 15.
	 */
	private static boolean startAfterWipe;
	/**
	 * Phase of the front end: case 1 sets 2, cases 5 and 62 set 3, case 6 sets 4. Case 10 option 1
	 * replays sound 64 only in phase 3 when not suspended.
	 */
	private int screenPhase = 1;
	private static byte helpTopic;
	private static byte adIndex = 0;
	private static final int[] kindTextIds = new int[] { 123, 122 };
	/**
	 * Indexed first by the player's side, unitStats[0][0], then by unitStats[0][6]. It gives the
	 * text passed into the messages of case 61 and into the journal labels of case 59.
	 */
	private static final int[][] styleTextIds = new int[][] {
			{ 40, 41, 42, 43, 44, 45 }, { 34, 35, 36, 37, 38, 39 } };
	private static byte favoredStat;
	private static final int[] stageTitleIds = new int[] { 156, 157, 158, 160, 161,
			162, 163, 164, 165, 166 };
	public static final short[] judgePortraits = new short[] { 286, 272, 293, 279 };
	private static final int[][] answerIds = new int[][] { { 196, 197 },
			{ 199, 200 }, { 202, 203 }, { 205, 206 }, { 208, 209 },
			{ 211, 212 }, { 214, 215 }, { 217, 218 }, { 220, 221 },
			{ 223, 224 }, { 226, 227 }, { 229, 230 }, { 232, 233 },
			{ 235, 236 } };
	private static final int[][] trait0AnswerIds = new int[][] {
			{ 171, 172 }, { 174, 175 } };
	private static final int[] trait4QuestionIds = new int[] { 190, 170 };
	private static int questionIndex;
	private static byte[] questionPool;
	private static final int[] barTileIds = new int[] { 16, 17, 18, 19, 20 };
	private static int blinkCounter;
	private static boolean blinkUp;
	private static int lastMenuId;
	/**
	 * Scroll offset and selection that case 32 option 1 puts back into the menu after a resume; -1
	 * and 0 mean nothing is saved.
	 */
	private static int selectedIndex = -1;
	private static int savedScroll = 0;
	private int loadingProgress = 0;
	private int pagePosition;
	private int splashIndex;
	private long splashStartTime;
	/**
	 * Page resources loaded one per option by case 1. Case 62 frees the last entry.
	 */
	private static final int[] pageResources = new int[] { 13, 14 };
	private static final int[] fadeSprites = new int[] { 238, 658 };
	private static final int[] fadeDurations = new int[] { 3000, 3000 };
	private boolean suspended;
	private static boolean messageOpen;
	private static byte messageCount;
	private static int[][] messageData = new int[5][3];
	/**
	 * gameMode 0 is the career path; case 6 treats 1 as a direct minigame session, and any other
	 * nonzero value starts chosenMinigame there.
	 */
	public static byte gameMode;
	/**
	 * Career stage. -1 means no career: case 9 sets it, case 6 then sends the player to creation,
	 * and case 38 sets 0 once the rows are generated. Case 57 raises it by one after a passed
	 * round, up to 9.
	 */
	public static byte level;
	/**
	 * Step within a career round. Case 57 option 0 moves it through -1 or 0, then 2 or 7, then 3,
	 * 4, optionally 5, then 6, and from 6 to 7 or back to 1 or 2. Case 8 also goes to 1 or 2.
	 * Cases 5, 44 and 45 use it to pick which resources to swap.
	 */
	public static byte subState;
	/**
	 * Ensures the letter message in case 54 is queued only once.
	 */
	private static boolean letterSeen = false;
	private static String[] textLines;
	private static final int[] stageHintIds = new int[] { 477, 478, 479, 480,
			481, 482, 483, 484, 485 };
	private static byte pageIndex;
	/**
	 * One row per entry of pages, holding a title, an optional style name and an entry text; built
	 * by case 59 and cleared by case 60.
	 */
	private static String[][] labels;
	private static boolean labelsBuilt = false;
	private static boolean journalSeen = false;
	private static byte traitIndex;
	/**
	 * Points still to spend during creation. Case 38 gives 3 on the trait menu and refuses to
	 * finish on menu 36 while any remain.
	 */
	private static byte freePoints;
	/**
	 * Number of unit rows that take part in scoring; it sizes barHeights and bonuses and bounds
	 * the loops of cases 41 and 57.
	 */
	private static byte count;
	/**
	 * One row per unit, with row 0 the player. Column 0 is the side (0 or 1), column 1 is drawn
	 * below bodySprites.length, column 2 below poseSprites.length, columns 3 and 4 are a grid
	 * cell, column 5 is drawn below hairSprites.length, column 6 is a name index, and columns 7 to
	 * 11 are stats.
	 */
	public static byte[][] unitStats;
	private static final int[][] rivalNameIds = new int[][] {
			{ 55, 56, 57, 58, 59, 60, 61, 62, 63 },
			{ 46, 47, 48, 49, 50, 51, 52, 53, 54 } };
	/**
	 * Rows of six, filled like unitStats columns 0 to 5 by case 57 after a passed round below
	 * level 4. Level 4 and the wipe set it to null.
	 */
	private static byte[][] partners;
	/**
	 * Language column used in every ad array, which is indexed as [banner][language]; set in case
	 * 20 from the upper-case text 17.
	 */
	private static int adLanguageIndex;
	private static int adBannerCount = 0;
	private static Image[][] adImages;
	private static int adLanguageCount = 1;
	private static String[] adLanguages = null;
	private static String[][] adImageUrls;
	private static String[][] adDescriptions;
	private static String[][] adLinks;
	private static boolean flipped;
	private static boolean resultShown;
	private static boolean advancePending;
	/**
	 * Column 0 to 3 that alone is scored at levels 1 to 4.
	 */
	public static byte stageJudge;
	/**
	 * One value per column 0 to 3, each a playerRanks entry minus one, so 0 to 4.
	 */
	public static byte[] emblemStates = new byte[4];
	private static int pageTimer;
	private static byte introPagesLeft;
	private static int animTime;
	private static int animPeriod;
	private static int barPulse;
	private static boolean pulseRising;
	private static byte revealedBars;
	private static byte headPose;
	private static byte bodyPose;
	private static final short[][] bodySprites = new short[][] {
			{ 495, 496, 497, 494 }, { 499, 500, 501, 498 }, { 503, 504, 505, 502 },
			{ 771, 772, 773, 770 }, { 775, 776, 777, 774 },
			{ 779, 780, 781, 778 }, { 783, 784, 785, 782 } };
	private static byte pose;
	private static final short[][] poseSprites;
	private static final short[][] eyeSprites;
	private static final short[][] hairSprites;
	private static byte bodyOffsetX;
	private static byte bodyOffsetY;
	private static byte headOffsetX;
	private static byte headOffsetY;
	private static byte[] cellPoses;
	public static boolean posePending;
	/**
	 * Ranks 1 to 5 for row 0, one per scoring column 0 to 3.
	 */
	private static byte[] playerRanks;
	/**
	 * Four percentages checked against the level 0 score.
	 */
	private static final byte[] percentThresholds;
	/**
	 * 1 when the round is passed. Case 57 sets it in the scoring step and again in the level 5+
	 * bar step, and reads it in subState 6.
	 */
	private static byte passed;
	/**
	 * Per scoring column, the lower and upper value bounds used to turn a value into a rank.
	 */
	private static final byte[][] rankTable;
	private static byte dialogCount;
	/**
	 * Permutation of 0 to 3 drawn for levels 0 and above 4.
	 */
	private static byte[] speakerOrder;
	/**
	 * Total score per unit row for the round; level 5+ adds the column 10 bonus before ranking.
	 */
	private static int[] barHeights;
	private static int[][] remainingTextIds;
	private static int[] bonuses;
	private static int barTotal;
	/**
	 * Row indices with the lowest totals at level 5 and above.
	 */
	private static byte[] droppedRows;
	/**
	 * Must be set for a passed round to raise the level.
	 */
	private static boolean levelUpPending;
	private static byte[] maxedStats;
	private static byte pendingActivity;
	private static byte weekTurns;
	private static byte turnsLeft;
	/**
	 * Activity recorded for each spent turn, indexed by weekTurns minus turnsLeft.
	 */
	private static byte[] turnActivities;
	private static byte[] slotStates;
	private static byte selectedOption;
	private static byte specialUnlock;
	private static byte slot4Unlock;
	private static boolean optionsOpen;
	private static byte menuCursor;
	private static final int[][] specialFirstTextIds;
	private static final int[][] specialSecondTextIds;
	private static final int[] eventTitleIds;
	private static final int[][] eventTextIds;
	/**
	 * Set while a question in the weekly phase waits for case 41 or 42.
	 */
	private static boolean awaitingAnswer;
	/**
	 * Journal rows; index 1 picks the layout, 2 the event type and 3 the entry within that type.
	 */
	private static byte[][] pages;
	public static boolean sequenceIntroPending;
	public static boolean noteIntroPending;
	/**
	 * Minigame 0 to 4 that case 52 or case 6 will start; -1 means none.
	 */
	private static byte chosenMinigame;
	public static byte activeMinigame;
	public static boolean minigameFailed;
	private static byte[] statReward;

	/**
	 * Returns 0 when the command has finished and a nonzero phase value otherwise. For example,
	 * case 1 returns option + 1 after loading a page, case 2 returns 1 after freeing and 2 after
	 * loading, and case 20 returns 1 and 2 for options 0 and 1. Unknown commands return 0.
	 */
	public final int handleCommand(int command, int option) {
		switch (command) {
		case 0:
			// Command 0 only queues command 2 for a later call.
			canvas.queueCommand(2);
			return 0;
		case 1:
			// Options below pageResources.length load that page and return option + 1. An option equal
			// to the length resets the view and round instead.
			if (option >= 0 && option < pageResources.length) {
				// Option 0 also resets the splash sequence and moves to phase 2 before loading the
				// first page.
				if (option == 0) {
					this.splashIndex = -1;
					screenPhase = 2;
				}
				canvas.loadResource(pageResources[option]);
				return option + 1;
			} else if (option == pageResources.length) {
				requireMenuResources();
				loadGame();
				return 0;
			}
			return 0;
		case 2:
			if (option == 0) {
				canvas.freeResource(45);
				canvas.freeResource(46);
				return 1;
			} else if (option == 1) {
				canvas.loadResource(45);
				canvas.loadResource(46);
				return 2;
			} else if (option == 2) {
				// Option 2 returns to menu 16 unless menu 12 is open or no menu is open; in those
				// cases it clears the screen and queues command 1.
				if (activeMenu != null && activeMenu.menuId != 12) {
					buildMenu(16);
				} else {
					activeMenu = null;
					canvas.resetScreen();
					canvas.queueCommand(1);
				}
				return 0;
			}
			return 0;
		case 3:
		case 4:
			// Command 3 turns both sound and effects on, command 4 turns both off; both then
			// return to menu 15.
			canvas.setSoundEnabled(command == 3);
			canvas.setEffectsEnabled(command == 3);
			buildMenu(15);
			canvas.playSound(64, -1);
			return 0;
		case 5:
			// Option 0 frees the resources of whichever part is running: a minigame if
			// activeMinigame is set, the week at subState 8, otherwise the show with both
			// performance and result sets. Option 1 then resets to the main menu.
			if (option == 0) {
				canvas.stopSound();
				if (activeMinigame != -1) {
					releaseMinigameResources();
				} else if (subState == 8) {
					releaseWeekResources();
					optionsOpen = false;
				} else {
					releaseShowResources();
					releasePerformanceResources();
					releaseResultResources();
				}
				requireMenuResources();
				return 1;
			} else if (option == 1) {
				activeMinigame = -1;
				subState = -1;
				suspended = false;
				screenPhase = 3;
				buildMenu(15);
				canvas.playSound(64, -1);
				return 0;
			}
			return 0;
		case 6:
		case 30:
			if (option == 0) {
				// Option 0 loads the save first, so the gameMode and level checks below see the
				// stored values. A missing career (gameMode 0, level below 0) needs character
				// resources; gameMode 1 needs minigame resources with subState -1.
				canvas.stopSound();
				loadGame();
				canvas.freeResource(42);
				canvas.freeResource(6);
				canvas.freeResource(21);
				canvas.freeResource(46);
				canvas.freeResource(64);
				canvas.loadResource(41);
				if (gameMode == 0 && level < 0) {
					requireCharacterResources();
				} else if (gameMode == 1) {
					subState = -1;
					requireMinigameResources();
				}
				return 1;
			} else if (option == 1) {
				activeMinigame = -1;
				// A new career starts at creation menu 34; an existing one queues command 57 to
				// resume the round; other modes start chosenMinigame. The career-resume path also
				// falls to the common reset below.
				if (gameMode == 0) {
					if (level < 0) {
						initDefaultSave();
						blinkCounter = 0;
						blinkUp = false;
						subState = 0;
						creationStep = 0;
						buildMenu(34);
						canvas.playSound(65, -1);
						return 0;
					}
					canvas.queueCommand(57);
				} else if (chosenMinigame > -1) {
					switch (chosenMinigame) {
					case 0:
						config.initSequenceGame();
						break;
					case 1:
						config.initSlotGame();
						break;
					case 2:
						config.initMazeGame();
						break;
					case 3:
						config.initRhythmGame();
						break;
					case 4:
						config.initNoteGame();
					}
				}
				chosenMinigame = -1;
				suspended = false;
				screenPhase = 4;
				resetMenu();
				return 0;
			}
			return 0;
		case 9:
			// Wipes the career: level -1 marks no career, unlock values go to -1 and the
			// per-career arrays are dropped before saveGame writes the result.
			level = -1;
			specialUnlock = -1;
			slot4Unlock = -1;
			initDefaultSave();
			partners = null;
			stageJudge = -1;
			questionPool = null;
			pages = null;
			saveGame();
			maxedStats = null;
			// startAfterWipe is consumed once: gameMode resets to 0 and command 6 is queued
			// instead of menu 15.
			if (startAfterWipe) {
				gameMode = 0;
				startAfterWipe = false;
				canvas.queueCommand(6);
			} else {
				buildMenu(15);
			}
			return 0;
		case 10:
		case 13:
			if (option == 0) {
				// Sound and effects are toggled each on its own flag. The selected label is then
				// rewritten with text 20 or 21 while keeping its value, and 1 is returned when
				// sound ends up on.
				canvas.setSoundEnabled(!canvas.isSoundEnabled());
				canvas.setEffectsEnabled(!canvas.isEffectsEnabled());
				InputState inputState;
				(inputState = activeMenu.getSelectedItem()).setLabel(
						canvas.getText(canvas.isSoundEnabled() ? 20 : 21),
						inputState.label.value);
				if (canvas.isSoundEnabled()) {
					return 1;
				}
				return 0;
			} else if (option == 1) {
				if (!suspended && screenPhase == 3) {
					canvas.playSound(64, -1);
				}
				return 0;
			}
			return 0;
		case 18:
			try {
				// Opens the link of the current banner in the current language and then exits. Any
				// exception from either call is swallowed, so on failure the app stays up and 0 is
				// returned.
				canvas.midlet.platformRequest(adLinks[adIndex][adLanguageIndex]);
				canvas.exitApp();
			} catch (Exception ignored) {
			}
			return 0;
		case 44:
			// Opens the character screen from inside a round. The resources released depend on the
			// same subState and activeMinigame tests that case 45 uses to load them back, so the
			// two commands must stay mirrored.
			if (option == 0) {
				if (subState == 8) {
					if (activeMinigame == -1) {
						releaseWeekResources();
					} else {
						releaseMinigameResources();
					}
				} else {
					releaseShowResources();
					if (subState < 4) {
						releasePerformanceResources();
					} else {
						releaseResultResources();
					}
				}
				requireCharacterResources();
				return 1;
			} else if (option == 1) {
				characterScreenOpen = true;
				buildMenu(36);
				return 0;
			}
			// falls through
		case 45:
			// Closes the character screen and reloads exactly what case 44 released.
			if (option == 0) {
				releaseCharacterResources();
				if (subState == 8) {
					if (activeMinigame == -1) {
						requireWeekResources();
					} else {
						requireMinigameResources();
					}
				} else {
					requireShowResources();
					if (subState < 4) {
						requirePerformanceResources();
					} else {
						requireResultResources();
					}
				}
				return 1;
			} else if (option == 1) {
				characterScreenOpen = false;
				resetMenu();
				return 0;
			}
			// falls through
		case 46:
			// Week-only form of case 44: stops sound, swaps week resources for character ones,
			// then shows menu 35.
			if (option == 0) {
				canvas.stopSound();
				releaseWeekResources();
				requireCharacterResources();
				return 1;
			} else if (option == 1) {
				characterScreenOpen = true;
				buildMenu(35);
				canvas.playSound(65, -1);
				return 0;
			}
			// falls through
		case 47:
			// Week-only form of case 45.
			if (option == 0) {
				releaseCharacterResources();
				requireWeekResources();
				return 1;
			} else if (option == 1) {
				characterScreenOpen = false;
				resetMenu();
				return 0;
			}
			// falls through
		case 57:
			if (option == 0) {
				canvas.stopSound();
				byte i;
				int firstBonus;
				int thirdBonus;
				switch (subState) {
				// A round begins with the performance at level 0 and with the weekly phase at
				// higher levels.
				case -1:
				case 0:
					if (level == 0) {
						requireShowResources();
						requirePerformanceResources();
						subState = 2;
					} else {
						requireWeekResources();
						subState = 7;
					}
					break;
				case 2:
					// The performance step runs the note game.
					subState = 3;
					config.initNoteGame();
					break;
				case 3:
					releasePerformanceResources();
					requireResultResources();
					subState = 4;
					barHeights = new int[count];
					int itemCount;
					if (level > 0) {
						// Percentage reached, truncated: currentScore 30 and bestScore 40 give
						// 75. The divisor must be non-zero, or integer division throws
						// ArithmeticException.
						itemCount = 100 * (config.currentScore + config.missCount)
								/ (config.bestScore + config.targetScore);
					} else {
						itemCount = 100 * config.currentScore
								/ config.bestScore;
					}
					int points = 0;
					int secondBonus = 0;
					if (level == 0) {
						int[] reached = new int[4];
						// Each of the four percentThresholds that is met sets one flag.
						for (i = 0; i < 4; ++i) {
							if (itemCount >= percentThresholds[i]) {
								reached[i] = 1;
							} else {
								reached[i] = 0;
							}
						}
						// Scoring at level 0: the first threshold is worth 15 and each other one
						// 10, and 22 is needed. The first plus one other gives 25 and passes; the
						// first alone gives 15 and fails; two others give 20 and fail; three
						// others give 30 and pass.
						passed = 0;
						for (i = 0; i < 4; ++i) {
							if (i == 0) {
								points += 15 * reached[i];
							} else {
								points += 10 * reached[i];
							}
						}
						if (points >= 22) {
							passed = 1;
						}
					}
					firstBonus = 0;
					thirdBonus = 0;
					// Above level 4 every row in unitStats gets a bar; otherwise only row 0 does.
					for (i = 0; i < (level > 4 ? count : (byte) 1); ++i) {
						if (level > 0) {
							if (i != 0) {
								// Rows after row 0 get a random base of 60 to 99, since Math.abs
								// of a remainder by 40 is 0 to 39.
								itemCount = 60
										+ Math.abs(nextRandom() % 40);
							}
							// Stat times 2.5 percent of itemCount, truncated. A stat of 2 with
							// itemCount 80 gives 2*5*80 = 800, shifted to 400, divided to 4.
							// secondBonus and thirdBonus use columns 8 and 9 the same way.
							firstBonus = unitStats[i][7] * 5 * itemCount >> 1;
							firstBonus /= 100;
							secondBonus = unitStats[i][8] * 5 * itemCount >> 1;
							secondBonus /= 100;
							thirdBonus = unitStats[i][9] * 5 * itemCount >> 1;
							thirdBonus /= 100;
							// Only the column 7 bonus is folded into itemCount. secondBonus and thirdBonus
							// are added per column below.
							itemCount += firstBonus;
							if (level <= 4) {
								passed = 0;
								// Levels 1 to 4 pass at 50 + 3 * level: level 3 needs 59 after the
								// column 7 bonus.
								if (itemCount >= 50 + level * 3) {
									passed = 1;
								}
							}
						}
						barHeights[i] = 0;
						byte from = 0;
						points = 0;
						byte to = 3;
						// Levels 1 to 4 score only the column chosen by stageJudge. Other levels
						// score columns 0 to 3 and sum them into the bar.
						if (level > 0 && level <= 4) {
							from = stageJudge;
							to = stageJudge;
						}
						for (byte j = from; j <= to; ++j) {
							int value;
							if (level > 0) {
								value = itemCount + (j == 1 ? secondBonus : (j == 2 ? thirdBonus : 0));
							} else {
								value = itemCount;
							}
							barHeights[i] += value;
							// Only row 0 records its ranks in playerRanks.
							if (i == 0) {
								// Maps value to a rank in four equal steps from rankTable[j][0] to
								// rankTable[j][1], clamped to 1..5. With bounds 40 and 80 the step
								// is 10, so value 65 gives 1 + 25/10 = 3. The range must be at least 4
								// wide, or the step is 0 and the division throws.
								points = 1 + (value - rankTable[j][0])
										/ ((rankTable[j][1] - rankTable[j][0]) / 4);
								playerRanks[j] = (byte) points;
								if (playerRanks[j] < 1) {
									playerRanks[j] = 1;
								} else if (playerRanks[j] > 5) {
									playerRanks[j] = 5;
								}
							}
						}
					}
					// Level 0 and levels above 4 shuffle the speaker order and set all four
					// emblems. Levels 1 to 4 update only the stageJudge emblem.
					if (level == 0 || level > 4) {
						dialogCount = 0;
						// four distinct random slots
						byte[] order = new byte[4];
						// Each slot redraws until it differs from all earlier ones, so speakerOrder
						// ends as a permutation of 0 to 3.
						for (i = 0; i < 4; ++i) {
							order[i] = (byte) Math.abs(nextRandom() % 4);
							if (i == 1) {
								for (; order[i] == order[i - 1]; order[i] = (byte) Math.abs(nextRandom() % 4)) {
									;
								}
							} else if (i == 2) {
								while (order[i] == order[i - 1] || order[i] == order[i - 2]) {
									order[i] = (byte) Math.abs(nextRandom() % 4);
								}
							} else if (i == 3) {
								while (order[i] == order[i - 1] || order[i] == order[i - 2] || order[i] == order[i - 3]) {
									order[i] = (byte) Math.abs(nextRandom() % 4);
								}
							}
							speakerOrder[i] = order[i];
						}
						for (i = 0; i < 4; ++i) {
							// emblemStates holds the ranks shifted to 0..4.
							emblemStates[i] = (byte) (playerRanks[i] - 1);
						}
					} else {
						emblemStates[stageJudge] = (byte) (playerRanks[stageJudge] - 1);
					}
					remainingTextIds = null;
					showNextDialog();
					break;
				case 4:
					// Above level 4 this step adds the column 10 bonus to each bar, totals them
					// and marks the lowest rows as dropped. Lower levels skip straight to
					// finishing the round.
					if (level > 4) {
						subState = 5;
						barPulse = 0;
						pulseRising = true;
						revealedBars = 0;
						setSoftKeys();
						resultShown = false;
						bonuses = new int[count];
						for (i = 0; i < count; ++i) {
							// Same 2.5 percent rule as the other bonuses: a column 10 value of 2
							// on a bar of 120 gives 600, shifted to 300, divided to 3.
							bonuses[i] = unitStats[i][10] * 5 * barHeights[i]
									>> 1;
							bonuses[i] /= 100;
						}
						barTotal = 0;
						// One row is dropped at level 8 and above, two at levels 6 and 7, four at
						// level 5.
						droppedRows = new byte[level >= 8 ? 1
								: (level >= 6 ? 2 : 4)];
						for (i = 0; i < barHeights.length; ++i) {
							barHeights[i] += bonuses[i];
							barTotal += barHeights[i];
						}
						// A bubble sort runs on a copy of the totals while order tracks row
						// indices, so order ends sorted by ascending total and its first entries
						// are the lowest rows. With bars {50, 30, 70} order becomes {1, 0, 2}.
						// Equal totals are not swapped, so the lower row index stays first.
						int[] copy = new int[barHeights.length];
						for (i = 0; i < barHeights.length; ++i) {
							copy[i] = barHeights[i];
						}
						byte[] order = new byte[count];
						for (i = 0; i < count; ++i) {
							order[i] = i;
						}
						for (i = 0; i < count; ++i) {
							for (byte j = 0; j < copy.length - 1; ++j) {
								if (copy[j] > copy[j + 1]) {
									itemCount = copy[j + 1];
									copy[j + 1] = copy[j];
									copy[j] = itemCount;
									byte temp = order[j + 1];
									order[j + 1] = order[j];
									order[j] = temp;
								}
							}
						}
						// passed stays 1 unless row 0 is among the lowest totals kept in
						// droppedRows.
						passed = 1;
						for (i = 0; i < droppedRows.length; ++i) {
							droppedRows[i] = order[i];
							if (droppedRows[i] == 0) {
								passed = 0;
							}
						}
						randomizeEmblems((byte) 1);
						break;
					}
					// Levels up to 4 have no bar step and finish at once.
					subState = 6;
					finishRound();
					break;
				case 5:
					subState = 6;
					finishRound();
					break;
				case 6:
					if (passed == 1) {
						// Builds the next layout only when passed is 1, levelUpPending is set and
						// the level is below 9; the level then advances by one.
						if (level < 9 && levelUpPending) {
							// Partner layout: four partners at levels 0 and 1, three at levels 2
							// and 3. The player's cell is first taken out of the pool of the
							// player's side, and each partner then draws a side and a cell from
							// that side's pool without replacement, so no two units share a cell.
							if (level < 4) {
								itemCount = 4;
								if (level >= 2) {
									itemCount = 3;
								}
								partners = new byte[itemCount][6];
								byte ownCell = 0;
								byte cellPick = 0;
								firstBonus = 0;
								thirdBonus = 0;
								secondBonus = 0;
								byte[][] positionsA = new byte[][] {
										{ 0, 0 }, { 0, 1 }, { 0, 2 },
										{ 1, 0 }, { 1, 1 }, { 1, 2 },
										{ 2, 0 }, { 2, 1 }, { 2, 2 } };
								byte[][] positionsB = new byte[][] {
										{ 0, 0 }, { 0, 1 }, { 0, 2 },
										{ 1, 0 }, { 1, 1 }, { 1, 2 },
										{ 2, 0 }, { 2, 1 }, { 2, 2 } };
								byte k;
								byte entry;
								byte[][] reduced;
								for (entry = 0; entry < positionsA.length; ++entry) {
									if (positionsA[entry][0] == unitStats[0][3] && positionsA[entry][1] == unitStats[0][4]) {
										ownCell = entry;
									}
								}
								if (unitStats[0][0] == 0) {
									reduced = new byte[positionsA.length - 1][2];
									for (entry = 0; entry < positionsA.length - 1; ++entry) {
										if (entry < ownCell) {
											reduced[entry] = positionsA[entry];
										} else {
											reduced[entry] = positionsA[entry + 1];
										}
									}
									positionsA = reduced;
								} else {
									reduced = new byte[positionsB.length - 1][2];
									for (entry = 0; entry < positionsB.length - 1; ++entry) {
										if (entry < ownCell) {
											reduced[entry] = positionsB[entry];
										} else {
											reduced[entry] = positionsB[entry + 1];
										}
									}
									positionsB = reduced;
								}
								for (entry = 0; entry < itemCount; ++entry) {
									partners[entry][0] = (byte) Math.abs(nextRandom() % 2);
									partners[entry][1] = (byte) Math.abs(
											nextRandom() % bodySprites.length);
									partners[entry][2] = (byte) Math.abs(
											nextRandom() % poseSprites.length);
									if (partners[entry][0] == 0) {
										cellPick = (byte) Math.abs(
												nextRandom()
														% positionsA.length);
										partners[entry][3] = positionsA[cellPick][0];
										partners[entry][4] = positionsA[cellPick][1];
										reduced = new byte[positionsA.length - 1][2];
										for (k = 0; k < positionsA.length - 1; ++k) {
											if (k < cellPick) {
												reduced[k] = positionsA[k];
											} else {
												reduced[k] = positionsA[k + 1];
											}
										}
										positionsA = reduced;
									} else {
										cellPick = (byte) Math.abs(nextRandom() % positionsB.length);
										partners[entry][3] = positionsB[cellPick][0];
										partners[entry][4] = positionsB[cellPick][1];
										reduced = new byte[positionsB.length - 1][2];
										for (k = 0; k < positionsB.length - 1; ++k) {
											if (k < cellPick) {
												reduced[k] = positionsB[k];
											} else {
												reduced[k] = positionsB[k + 1];
											}
										}
										positionsB = reduced;
									}
									partners[entry][5] = (byte) Math.abs(nextRandom() % hairSprites.length);
								}
							} else if (level == 4) {
								partners = null;
							}
							++level;
							saveGame();
							levelUpPending = false;
						}
						// A passed round moves on to the weekly phase; otherwise the round repeats
						// from its start below.
						releaseShowResources();
						releaseResultResources();
						requireWeekResources();
						subState = 7;
						break;
					}
					requireShowResources();
					requirePerformanceResources();
					// Above level 2, subState becomes 1 with a 3000 timer, and introPagesLeft is 3 at
					// level 5, 2 at level 6 and 1 otherwise. Lower levels use subState 2. Case 8
					// applies the same mapping.
					if (level > 2) {
						pageTimer = 3000;
						introPagesLeft = 1;
						if (level == 5) {
							introPagesLeft = 3;
						} else if (level == 6) {
							introPagesLeft = 2;
						}
						subState = 1;
					} else {
						if (level == 1 || level == 2) {
							// Levels 1 and 2 get a fresh four-slot cellPoses array.
							cellPoses = new byte[] { 0, 0, 0, 0 };
						}
						subState = 2;
					}
					break;
				case 8:
					// The week ends by saving and moving into the show, using the same intro
					// mapping as a repeated round.
					saveGame();
					releaseWeekResources();
					requireShowResources();
					requirePerformanceResources();
					if (level > 2) {
						pageTimer = 3000;
						introPagesLeft = 1;
						if (level == 5) {
							introPagesLeft = 3;
						} else if (level == 6) {
							introPagesLeft = 2;
						}
						subState = 1;
					} else {
						if (level == 1 || level == 2) {
							cellPoses = new byte[] { 0, 0, 0, 0 };
						}
						subState = 2;
					}
				}
				// Resource 42 is loaded only when entering a show start or the weekly phase, the
				// same states for which option 1 builds menu 58.
				if ((level > 2 && subState == 1)
						|| (level <= 2 && subState == 2) || subState == 7) {
					canvas.loadResource(42);
				}
				return 1;
			} else if (option == 1) {
				// At a show start, option 1 clears the pose and offsets, redraws the emblems,
				// resets the question index and drops any pending stat reward.
				if ((level > 2 && subState == 1)
						|| (level <= 2 && subState == 2)) {
					headPose = 0;
					bodyPose = 0;
					pose = 0;
					bodyOffsetX = 0;
					bodyOffsetY = 0;
					headOffsetX = 0;
					headOffsetY = 0;
					posePending = false;
					randomizeEmblems((byte) 1);
					questionIndex = -1;
					statReward = null;
					resetMenu();
				}
				// While suspended no sound starts. Otherwise sound 65 plays for subStates 7 and 8,
				// 66 for 1 and 2, and 67, 68 and 69 for 3, 4 and 5.
				if (!suspended) {
					if (subState != 7 && subState != 8) {
						if (subState != 1 && subState != 2) {
							if (subState == 3) {
								canvas.playSound(67, -1);
							} else if (subState == 4) {
								canvas.playSound(68, -1);
							} else if (subState == 5) {
								canvas.playSound(69, -1);
							}
						} else {
							canvas.playSound(66, -1);
						}
					} else {
						canvas.playSound(65, -1);
					}
				}
				if ((level > 2 && subState == 1)
						|| (level <= 2 && subState == 2) || subState == 7) {
					buildMenu(58);
				}
				return 0;
			}
			// falls through
		case 51:
			// Returns to the week from a minigame (subState 8) or from the show results.
			if (option == 0) {
				canvas.stopSound();
				canvas.freeResource(42);
				if (subState == 8) {
					releaseMinigameResources();
				} else {
					releaseShowResources();
					releaseResultResources();
				}
				requireWeekResources();
				return 1;
			} else if (option == 1) {
				activeMinigame = -1;
				// Leaving options only queues message 434 at level 1. Leaving an activity spends
				// the session through advanceSession.
				if (optionsOpen && level == 1) {
					queueMessage(434, -1, 5);
				}
				if (!optionsOpen) {
					advanceSession();
				}
				resetMenu();
				canvas.playSound(65, -1);
				return 0;
			}
			// falls through
		case 52:
			// Enters a minigame; career mode also frees the week resources first.
			if (option == 0) {
				canvas.stopSound();
				if (gameMode == 0) {
					releaseWeekResources();
				}
				requireMinigameResources();
				return 1;
			} else if (option == 1) {
				// A chosenMinigame outside 0 to 4 starts nothing, but it is still reset to -1.
				switch (chosenMinigame) {
				case 0:
					config.initSequenceGame();
					break;
				case 1:
					config.initSlotGame();
					break;
				case 2:
					config.initMazeGame();
					break;
				case 3:
					config.initRhythmGame();
					break;
				case 4:
					config.initNoteGame();
				}
				chosenMinigame = -1;
				return 0;
			}
			// falls through
		case 20:
			if (option == 0) {
				return 1;
			} else if (option == 1) {
				return 2;
			} else if (option == 2) {
				// If no language matches text 17 in upper case, adLanguageIndex keeps its previous value.
				String name = canvas.getText(17).toUpperCase();
				// Banners are counted by their description in the chosen language, and images are
				// loaded only where a name exists for it. Any exception while loading stores null
				// for that image.
				for (int i = 0; i < adLanguages.length; ++i) {
					if (adLanguages[i].equals(name)) {
						adLanguageIndex = i;
						break;
					}
				}
				adBannerCount = 0;
				for (int i = 0; i < adDescriptions.length; ++i) {
					if (adDescriptions[i][adLanguageIndex] != null) {
						++adBannerCount;
					}
				}
				if (adImageUrls != null) {
					for (int i = 0; i < adImageUrls.length; ++i) {
						if (adImageUrls[i][adLanguageIndex] != null) {
							try {
								adImages[i][adLanguageIndex] = Image
										.createImage(adImageUrls[i][adLanguageIndex]);
							} catch (Exception ignored) {
								adImages[i][adLanguageIndex] = null;
							}
						}
					}
				}
				adIndex = 0;
				buildMenu(17);
				return 0;
			}
			// falls through
		case 19:
			// Closing the ad browser drops every loaded image before freeing resource 44.
			for (int i = 0; i < adImages.length; ++i) {
				for (int j = 0; j < adImages[i].length; ++j) {
					adImages[i][j] = null;
				}
			}
			canvas.freeResource(44);
			buildMenu(15);
			return 0;
		case 24:
		case 25:
		case 48:
			buildMenu(command);
			return 0;
		case 32:
			if (option == 0) {
				suspended = false;
				buildMenu(lastMenuId);
				return 1;
			} else if (option == 1) {
				// Creation and character menus 34 to 36 resume with sound 65, every other menu
				// with sound 64.
				if (lastMenuId != 34 && lastMenuId != 35 && lastMenuId != 36) {
					canvas.playSound(64, -1);
				} else {
					canvas.playSound(65, -1);
				}
				// Restores the scroll offset and selection held in savedScroll and selectedIndex,
				// then resets them to 0 and -1.
				activeMenu.scrollOffset = savedScroll;
				activeMenu.setSelected(selectedIndex);
				savedScroll = 0;
				selectedIndex = -1;
				return 0;
			}
			return 0;
		case 38:
			// Trait confirm resets stats 7 to 11, gives 3 free points and raises one stat.
			// favoredStat is the raised column minus 7 in each case: trait 1 raises column 9 and
			// stores 2. A traitIndex outside 0 to 4 raises nothing and leaves favoredStat
			// unchanged.
			if (activeMenu.menuId == 34) {
				freePoints = 3;
				unitStats[0][7] = 0;
				unitStats[0][10] = 0;
				unitStats[0][11] = 0;
				unitStats[0][8] = 0;
				unitStats[0][9] = 0;
				switch (traitIndex) {
				case 0:
					++unitStats[0][7];
					favoredStat = 0;
					break;
				case 1:
					++unitStats[0][9];
					favoredStat = 2;
					break;
				case 2:
					++unitStats[0][11];
					favoredStat = 4;
					break;
				case 3:
					++unitStats[0][8];
					favoredStat = 1;
					break;
				case 4:
					++unitStats[0][10];
					favoredStat = 3;
				}
				buildMenu(35);
			} else if (activeMenu.menuId == 35) {
				buildMenu(36);
			} else if (activeMenu.menuId == 36) {
				// Rows are generated only when freePoints is 0 or less; otherwise a message is queued
				// instead.
				if (freePoints > 0) {
					queueMessage(131, -1, 5);
				} else {
					canvas.stopSound();
					// Builds every rival row. Each side has nine cells; the player's cell is
					// removed from the pool of the player's side before any draw.
					byte playerCell = 0;
					byte[][] freeCellsA = new byte[][] { { 0, 0 }, { 0, 1 },
							{ 0, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 0 },
							{ 2, 1 }, { 2, 2 } };
					byte[][] freeCellsB = new byte[][] { { 0, 0 }, { 0, 1 },
							{ 0, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 0 },
							{ 2, 1 }, { 2, 2 } };
					for (int i = 0; i < freeCellsA.length; ++i) {
						if (freeCellsA[i][0] == unitStats[0][3]
								&& freeCellsA[i][1] == unitStats[0][4]) {
							playerCell = (byte) i;
						}
					}
					int i;
					byte[][] reduced;
					if (unitStats[0][0] == 0) {
						reduced = new byte[freeCellsA.length - 1][2];
						for (i = 0; i < freeCellsA.length - 1; ++i) {
							if (i < playerCell) {
								reduced[i] = freeCellsA[i];
							} else {
								reduced[i] = freeCellsA[i + 1];
							}
						}
						freeCellsA = reduced;
					} else {
						reduced = new byte[freeCellsB.length - 1][2];
						for (i = 0; i < freeCellsB.length - 1; ++i) {
							if (i < playerCell) {
								reduced[i] = freeCellsB[i];
							} else {
								reduced[i] = freeCellsB[i + 1];
							}
						}
						freeCellsB = reduced;
					}
					// Name pools hold indices into each side's row of rivalNameIds, nine per side,
					// and are drawn without replacement per side.
					byte[] freeNamesA = new byte[rivalNameIds[0].length];
					for (i = 0; i < rivalNameIds[0].length; ++i) {
						freeNamesA[i] = (byte) i;
					}
					byte[] freeNamesB = new byte[rivalNameIds[1].length];
					for (i = 0; i < rivalNameIds[1].length; ++i) {
						freeNamesB[i] = (byte) i;
					}
					byte[] freePresets = new byte[statPresets.length];
					for (i = 0; i < statPresets.length; ++i) {
						freePresets[i] = (byte) i;
					}
					// Every row after row 0 gets a side, a cell, a card index and a stat row, each
					// drawn without replacement from its pool. statPresets needs at least
					// unitStats.length - 1 rows, or the last draw takes a remainder by zero and throws
					// ArithmeticException.
					for (i = 1; i < unitStats.length; ++i) {
						// A side stays available while it has names and, unless eyeSprites is null
						// or shorter than 3, free cells. If only side A is open the row gets 0,
						// otherwise 1.
						boolean sideAOpen = freeNamesA.length > 0
								&& (eyeSprites == null
										|| eyeSprites.length < 3
										|| freeCellsA.length > 0);
						boolean sideBOpen = freeNamesB.length > 0
								&& (eyeSprites == null
										|| eyeSprites.length < 3
										|| freeCellsB.length > 0);
						if (sideAOpen && sideBOpen) {
							unitStats[i][0] = (byte) Math
									.abs(nextRandom() % 2);
						} else if (sideAOpen) {
							unitStats[i][0] = 0;
						} else {
							unitStats[i][0] = 1;
						}
						unitStats[i][1] = (byte) Math
								.abs(nextRandom() % bodySprites.length);
						unitStats[i][2] = (byte) Math
								.abs(nextRandom() % poseSprites.length);
						byte[][] newArr;
						if (unitStats[i][0] == 0) {
							byte cellPick = (byte) Math
									.abs(nextRandom() % freeCellsA.length);
							unitStats[i][3] = freeCellsA[cellPick][0];
							unitStats[i][4] = freeCellsA[cellPick][1];
							newArr = new byte[freeCellsA.length - 1][2];
							for (int j = 0; j < freeCellsA.length - 1; ++j) {
								if (j < cellPick) {
									newArr[j] = freeCellsA[j];
								} else {
									newArr[j] = freeCellsA[j + 1];
								}
							}
							freeCellsA = newArr;
						} else {
							byte cellPick = (byte) Math
									.abs(nextRandom() % freeCellsB.length);
							unitStats[i][3] = freeCellsB[cellPick][0];
							unitStats[i][4] = freeCellsB[cellPick][1];
							newArr = new byte[freeCellsB.length - 1][2];
							for (int j = 0; j < freeCellsB.length - 1; ++j) {
								if (j < cellPick) {
									newArr[j] = freeCellsB[j];
								} else {
									newArr[j] = freeCellsB[j + 1];
								}
							}
							freeCellsB = newArr;
						}
						unitStats[i][5] = (byte) Math
								.abs(nextRandom() % hairSprites.length);
						byte[] newArray;
						if (unitStats[i][0] == 0) {
							byte namePick = (byte) Math
									.abs(nextRandom() % freeNamesA.length);
							unitStats[i][6] = freeNamesA[namePick];
							newArray = new byte[freeNamesA.length - 1];
							for (int j = 0; j < freeNamesA.length - 1; ++j) {
								if (j < namePick) {
									newArray[j] = freeNamesA[j];
								} else {
									newArray[j] = freeNamesA[j + 1];
								}
							}
							freeNamesA = newArray;
						} else {
							byte namePick = (byte) Math
									.abs(nextRandom() % freeNamesB.length);
							unitStats[i][6] = freeNamesB[namePick];
							newArray = new byte[freeNamesB.length - 1];
							for (int j = 0; j < freeNamesB.length - 1; ++j) {
								if (j < namePick) {
									newArray[j] = freeNamesB[j];
								} else {
									newArray[j] = freeNamesB[j + 1];
								}
							}
							freeNamesB = newArray;
						}
						byte presetPick = (byte) Math
								.abs(nextRandom() % freePresets.length);
						unitStats[i][7] = statPresets[freePresets[presetPick]][0];
						unitStats[i][8] = statPresets[freePresets[presetPick]][1];
						unitStats[i][9] = statPresets[freePresets[presetPick]][2];
						unitStats[i][10] = statPresets[freePresets[presetPick]][3];
						unitStats[i][11] = statPresets[freePresets[presetPick]][4];
						newArray = new byte[freePresets.length - 1];
						for (int j = 0; j < freePresets.length - 1; ++j) {
							if (j < presetPick) {
								newArray[j] = freePresets[j];
							} else {
								newArray[j] = freePresets[j + 1];
							}
						}
						freePresets = newArray;
					}
					// Creation ends at level 0, saved, with command 6 queued to start play.
					level = 0;
					saveGame();
					releaseCharacterResources();
					canvas.queueCommand(6);
				}
			}
			return 0;
		case 40:
			messageOpen = false;
			// With subState 0, or while characterScreenOpen is set, this rebuilds menu lastScreenId with lastSelection
			// selected instead of closing.
			if (subState == 0 || characterScreenOpen) {
				buildMenu(lastScreenId);
				activeMenu.setSelected(lastSelection);
				return 0;
			} else {
				// At the performance, closing a message with a stat reward pending sets
				// advancePending. In the note or sequence minigame the first close queues its
				// intro message once.
				if (subState == 2 && statReward != null) {
					advancePending = true;
				} else if (subState == 3) {
					if (activeMinigame == 4 && noteIntroPending) {
						noteIntroPending = false;
						queueMessage(70, -1, 5);
					} else if (activeMinigame == 0 && sequenceIntroPending) {
						sequenceIntroPending = false;
						queueMessage(71, -1, 5);
					}
				} else if (subState == 5 && resultShown) {
					advancePending = true;
				} else if (subState == 8) {
					// In the week, a failed minigame queues command 51 to return. Otherwise the
					// session advances only when no turns, pending activity or queued messages
					// remain.
					if (minigameFailed) {
						minigameFailed = false;
						canvas.queueCommand(51);
					} else if (subState == 8 && turnsLeft <= 0
							&& pendingActivity == -1 && messageCount <= 0) {
						advanceSession();
					}
				}
				resetMenu();
				return 0;
			}
		case 41:
			messageOpen = false;
			if (subState == 8) {
				if (chosenMinigame != -1) {
					// The turnActivities index grows as turnsLeft falls. With weekTurns 3, turnsLeft 3 writes
					// index 0 and turnsLeft 2 writes index 1; turnsLeft 1 writes nothing.
					if (turnsLeft > 1) {
						turnActivities[weekTurns - turnsLeft] = pendingActivity;
					}
					--turnsLeft;
					canvas.queueCommand(52);
				} else if (optionsOpen && menuCursor == 2) {
					queueMessage(446, -1, 7);
				} else if (awaitingAnswer) {
					awaitingAnswer = false;
					--turnsLeft;
					// Answering yes spends a turn; at levels 4 and 9 every scored row also gets
					// raiseStat on two fixed stat indices.
					if (level == 4) {
						for (byte i = 0; i < count; ++i) {
							raiseStat(i, (byte) 4, (byte) 1);
							raiseStat(i, (byte) 0, (byte) 1);
						}
					} else if (level == 9) {
						for (byte i = 0; i < count; ++i) {
							raiseStat(i, (byte) 3, (byte) 1);
							raiseStat(i, (byte) 1, (byte) 1);
						}
					}
					advanceSession();
				}
			} else if (subState == 2) {
				// flipped swaps which answer command means which value: case 41 passes 1 when
				// flipped and case 42 passes 0.
				settleAnswer((byte) (flipped ? 1 : 0));
			}
			resetMenu();
			return 0;
		case 42:
			messageOpen = false;
			if (subState == 8) {
				// Declining drops the chosen minigame and pending activity, or just the open
				// question, without spending a turn.
				if (chosenMinigame != -1) {
					chosenMinigame = -1;
					pendingActivity = -1;
				} else if (awaitingAnswer) {
					awaitingAnswer = false;
				}
			} else if (subState == 2) {
				settleAnswer((byte) (flipped ? 0 : 1));
			}
			resetMenu();
			return 0;
		case 43:
			messageOpen = false;
			// Levels 1 to 4, or a dialogCount of 4 or more, set advancePending instead of calling
			// showNextDialog again.
			if ((level != 0 && level <= 4) || dialogCount >= 4) {
				advancePending = true;
			} else {
				showNextDialog();
			}
			resetMenu();
			return 0;
		case 53:
			buildMenu(command);
			return 0;
		case 54:
			textLines = null;
			// The message is queued only the first time; nothing in this method sets letterSeen back to
			// false.
			if (!letterSeen) {
				queueMessage(489, -1, 0);
				letterSeen = true;
			}
			resetMenu();
			return 0;
		case 59:
			if (option == 0) {
				if (!labelsBuilt) {
					pageIndex = 0;
					// Labels are built once, until case 60 clears labelsBuilt. Rows of kind 1 fill
					// two labels and leave the third null; other kinds leave the row empty.
					if (pages != null) {
						labels = new String[pages.length][3];
						for (byte i = 0; i < labels.length; ++i) {
							byte layout = pages[i][1];
							byte entry = pages[i][3];
							byte type = pages[i][2];
							if (layout == 0) {
								labels[i][0] = canvas.getText(eventTitleIds[type]);
								labels[i][1] = canvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]);
								labels[i][2] = canvas.getText(eventTextIds[type][entry]);
							} else if (layout == 1) {
								labels[i][0] = canvas.getText(eventTitleIds[type]);
								labels[i][1] = canvas.getText(eventTextIds[type][entry]);
							}
						}
					}
					labelsBuilt = true;
				}
				return 1;
			} else if (option == 1) {
				// The journal opens only above level 1; at levels 0 and 1 message 487 is shown
				// instead.
				if (level <= 1) {
					queueMessage(487, -1, 0);
				} else {
					buildMenu(command);
				}
				return 0;
			}
			return 0;
		case 60:
			labels = null;
			labelsBuilt = false;
			// Closing the journal drops the labels so case 59 rebuilds them next time, and message
			// 486 is queued once.
			if (!journalSeen) {
				queueMessage(486, -1, 0);
				journalSeen = true;
			}
			resetMenu();
			return 0;
		case 61: {
			// Spends a turn like case 41, recording activity 1.
			if (turnsLeft > 1) {
				turnActivities[weekTurns - turnsLeft] = 1;
			}
			--turnsLeft;
			byte row = 0;
			if (activeMenu.getChoice() == 1) {
				raiseStat((byte) 0, (byte) 4, (byte) 1);
				// Choice 1 raises stat 4 of row 0 and choice 2 raises stat 3. The text row is
				// level - 2, wrapped once by the table length: with five rows, level 8 gives 6 and
				// wraps to 1. Choice 1 at level 1 or below instead queues message 520 and sets
				// slot 2 to 0.
				if (level > 1) {
					row = level - 2 < specialFirstTextIds.length ?
							(byte) (level - 2) :
							(byte) (level - 2 - specialFirstTextIds.length);
					for (byte i = 0; i < specialFirstTextIds[row].length; ++i) {
						queueMessage(specialFirstTextIds[row][i], -1, new String[] {
								canvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]) }, 0);
					}
				} else {
					queueMessage(520, -1,
							new String[] { canvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]) }, 0);
					selectedOption = 2;
					slotStates[2] = 0;
				}
			} else if (activeMenu.getChoice() == 2) {
				raiseStat((byte) 0, (byte) 3, (byte) 1);
				row = level - 2 < specialSecondTextIds.length ?
						(byte) (level - 2) :
						(byte) (level - 2 - specialSecondTextIds.length);
				for (byte i = 0; i < specialSecondTextIds[row].length; ++i) {
					queueMessage(specialSecondTextIds[row][i], -1, new String[] {
							canvas.getText(styleTextIds[unitStats[0][0]][unitStats[0][6]]) }, 0);
				}
			}
			messageOpen = false;
			resetMenu();
			return 0;
		}
		case 62:
			if (option == 0) {
				// Option 0 frees the last page resource; option 1 then shows menu 14 in phase 3.
				canvas.freeResource(pageResources[pageResources.length - 1]);
				return 1;
			} else if (option == 1) {
				screenPhase = 3;
				buildMenu(14);
				return 0;
			}
			return 0;
		default:
			return 0;
		}
	}
}
