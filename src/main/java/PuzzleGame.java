/*
 * Runs five timed minigames, one at a time, each driven by the host screen through an init method,
 * a per-frame update, a draw method and a key handler. Init resets the static state its game reads
 * and sets GameScreen.minigame; update advances timers by Commander.frameTime; draw renders only
 * from that state; the key handler turns key codes into moves or judgements. The timer, the score
 * fields and the six Effect objects are shared by all games, so each init must clear what its game
 * uses. At the end, gameMode 0 rewards through GameScreen.rewardMinigame or queues message 551:
 * most games compare against 70% of a computed maximum, the maze game against a stage bound. Other
 * modes go to Commander state 48. The maze game steers its two pieces with an A* search (findPath,
 * buildPath, isBlocked).
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of five 30-second minigames as static fields: sequence, slots, maze, rhythm and
 * notes. Each has init, draw, update and key methods. Init sets GameScreen.minigame to 0..4, and
 * the fields are shared, so only one minigame can run at a time.
 */
public final class PuzzleGame {

  /**
   * Score shared by the maze game, which copies rewardTotal into it every frame, and the rhythm
   * game, which adds to and subtracts from it directly.
   */
  public static int score=0;
  /**
   * Elapsed ms of the running game, shared by all five and reset to 0 by each init; most games end
   * at 30000, while the note game sets it to 30000 itself once its last batch has finished.
   */
  public static int timer;

  private static int[]  burstFrameIds     ={ 556, 557, 558, 559, 560 };
  private static int[]  missFrameIds     ={ 553, 554, 555 };
  private static int[]  comboFrameIds     ={ 545, 546, 547 };
  private static int[]  hitFrameIds     ={ 548, 549, 550, 551, 552 };
  private static final int[]  trailFrameIds     ={ 542, 543, 544 };

  /**
   * Effects shared by every game and cleared together by resetEffects; textEffect has no frame
   * ids, and callers set its text field just before each spawnArc.
   */
  public static Effect textEffect    = new Effect(8,0,0,0,0,1,1,new int[0]);
  public static Effect hitEffect     = new Effect(24,0,0,0,0,1,0,hitFrameIds);
  public static Effect comboEffect    = new Effect(16,0,0,0,0,1,0,comboFrameIds);
  public static Effect missEffect    = new Effect(16,0,0,0,0,1,0,missFrameIds);
  public static Effect burstEffect   = new Effect(16,0,0,0,0,1,0,burstFrameIds);
  public static Effect trailEffect    = new Effect(24,0,0,0,0,1,0,trailFrameIds);

  /**
   * Sequence game: correct presses since the multiplier last rose; the 11th in a row resets it and
   * bumps multiplier, which stops at 3.
   */
  private static byte hitStreak;
  private static byte multiplier;
  private static byte queueTail; //points to the last element with data
  /**
   * Queue of moves to animate, sized to the steps that fit in 30 s; -1 marks an empty slot and
   * index 0 is the move now playing, with queueLastFrames and queueFrameTimes kept in step.
   */
  private static byte[]  queueTypes;
  private static byte[]  queueLastFrames;
  private static int[]   queueFrameTimes;
  /**
   * Eight arrow values 0..3, one per lane; init rerolls any value equal to either of the two
   * before it, so no arrow repeats within three lanes.
   */
  private static short[] sequence    = new short[8];
  /**
   * Frames indexed by arrow value 0..3: upFrames for an idle arrow, downFrames after a hit,
   * missedFrames after a miss; upFrames.length sets the arrow range used by init.
   */
  private static final short[] upFrames={ 36, 38, 37, 35 };
  private static final short[] downFrames={ 32, 34, 33, 31 };
  private static final short[] missedFrames={ 27, 29, 28, 26 };
  private static int stepCount;
  /**
   * ms the queue head has left to play; reloaded with stepLength whenever a new head starts, and
   * frozen while the queue is empty.
   */
  private static int headTimer;
  /**
   * ms per step, 800 minus 30 per stage; stage 5 gives 650 ms.
   */
  private static int stepLength;
  /**
   * Sequence game: while positive, lane flashIndex shows a hit (flashKind 0) or missed (flashKind
   * 1) frame instead of its idle arrow.
   */
  private static int flashTimer;
  private static byte flashKind;
  private static byte flashIndex;
  public static int targetScore;
  public static int sequenceScore;
  public static byte currentType;
  public static byte currentFrame;
  public static byte lastFrame;
  private static byte pendingArrow;
  private static byte moveDir;
  private static byte cursorIndex;
  private static byte cursorTarget;
  /**
   * Cursor x in 16.16 fixed point; cursorTargetX is the next lane's x in the same format, or -1
   * while no target is set.
   */
  private static int cursorX;
  private static int cursorTargetX;
  private static short cursorSpeed;
  /**
   * ms the cursor rests on a lane; it is allowed to run below zero, and the cursor only moves
   * while it is negative.
   */
  private static short restTimer;
  private static short restTime;
  private static boolean needsNewTarget;
  private static final int trackY=Commander.screenHeight-33;
  /**
   * Eight lane centres 20 px apart across a 160 px strip centred on screen. Example: width 240
   * gives (240-160+20)>>1 = 50, so lanes sit at 50, 70, ..., 190.
   */
  private static final int[] laneX={((Commander.screenWidth-160+20)>>1),((Commander.screenWidth-160+20)>>1)+20,((Commander.screenWidth-160+20)>>1)+40,((Commander.screenWidth-160+20)>>1)+60,((Commander.screenWidth-160+20)>>1)+80,((Commander.screenWidth-160+20)>>1)+100,((Commander.screenWidth-160+20)>>1)+120,((Commander.screenWidth-160+20)>>1)+140};
  private static byte[] choices;
  private static int[] slotCenters;
  private static byte[] hits;
  private static byte matchCount;
  /**
   * Slot game timings in ms: pressWindow is a round's length, hintTime the bonus input time,
   * difficultyStep a percentage taken off both.
   */
  private static int pressWindow=0;
  private static int hintTime=0;
  private static int difficultyStep=0;
  /**
   * Highest stage this slot game has started at; difficultyStep grows by 4 for each new best stage
   * after the first.
   */
  private static byte bestLevelSeen=0;
  private static int playedTime=0;
  private static int playedTimer;
  private static int waitTimer;
  private static int hintTimer;
  /**
   * One countdown per slot (indices 0..9) followed by one per background ball; when a countdown
   * hits 0 that item is moved and the countdown reloads to 500..1499 ms.
   */
  private static int[] jitterTimers;
  private static int flashTicks;
  public static int hitScore;
  private static int maxScoreTotal;
  private static byte pointsPerHit;
  private static boolean tripleBannerShown;
  private static boolean doubleBannerShown;
  private static byte roundCount;
  private static byte difficultyLevel;
  private static byte consecutiveHits;
  private static boolean hitThisRound;
  private static byte playedKind;
  private static byte playedVariant;
  private static byte playedSide;  //right == 1 | left == 0
  private static int laneLeft;
  private static int laneRight;
  private static int slideOffset;
  private static int slideStep;
  /**
   * Slide state for the played piece: 2 slides right, 3 slides left, -1 before the first slide.
   */
  private static byte moveState;
  private static boolean canMove;
  private static byte activeSlot;
  private static byte bonusSlot;
  private static boolean bonusActive;
  private static byte bonusCounter;
  private static boolean bonusPending;
  private static int laneSpacing;
  private static byte cursorSlot;
  private static byte targetSlot;
  private static byte selectedSlot;
  private static boolean showHint;
  private static boolean showPlayHint;
  /**
   * Five x stops the played piece can stand on; stop i faces upper slot i and lower slot i+5,
   * which is how onSlotKey picks the slot.
   */
  private static int[] slotPositions;
  private static byte[] slotKind;
  private static byte[] slotVariant;
  private static int[][] slotXY;
  // 0 = target, 1 = target hit, 2 = special target hit, 3 = idle,
  // 4 = special target, 5 = key sequence, 6 = key sequence solved
  private static byte[] slotState;
  /**
   * Background balls: kind, variant, base position, jitter offset and frame per ball, all null
   * when no ball fits on screen.
   */
  private static byte[] ballKind;
  private static byte[] ballVariant;
  private static int[][] ballPos;
  private static int[][] ballOffset;
  private static byte[] ballFrame;

  /**
   * Indexed [kind 0..1][variant 0..3][frame 0..3]; baseSprites is indexed [kind][frame] and is
   * drawn beneath each of these.
   */
  private static final short[][][] tileSprites = {{{
    524,527,526,525}, {
    516,519,518,517}, {
    512,515,514,513}, {
    520,523,522,521}}, {{
      504,507,506,505}, {
        496,499,498,497}, {
          492,495,494,493}, {
            500,503,502,501}}};
  private static final short[][] baseSprites = {{ 508, 511, 510, 509 }, {
    488,491,490,489}};

  /**
   * These three tables are indexed [kind][row or side], picked in drawSlotGame by each slot's
   * state.
   */
  private static final short[][] hitSprites = {{  539,540}, {
    538,541}};
  private static final short[][] highlightSprites = {{  532,533}, {
    530,531}};
  private static final short[][] alertSprites = {{ 908,909}, {
    906,907 }};
  /**
   * Indexed [hit 0..1][choice 0..3] for the three bonus choice markers drawn at the middle stops.
   */
  private static final short[][] iconSprites = {{ 35,38,37,36}, {31,34,33,32}};
  private static final short[][] flashSprites = {{ 534,535}, {
    528,529}};

  private static int trackStartY;
  private static int trackHeight;
  private static int[][] rewardSlotXY;
  /**
   * Frames for reward row icons; rewardIcons stores indices into this array, -1 for none.
   */
  private static final short[] bonusIcons={ 49, 50, 51, 52 };
  private static byte[][] rewardIcons;
  private static byte[][] rewardKinds;
  private static byte[][] rewardVariants;
  private static byte[] tileKinds;
  private static byte[] tileVariants;
  // tile map: 0=open, other values=wall variants
  private static final byte[][][] levelMaps={{{ 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 7, 2, 2, 2, 8, 0, 6, 2, 2, 2, 8, 0, 1 }, { 1, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 4, 0, 1 }, { 1, 0, 0, 0, 3, 0, 0, 0, 0, 7, 5, 0, 0, 0, 1 }, { 1, 0, 3, 0, 1, 0, 6, 2, 2, 10, 0, 0, 3, 0, 1 }, { 1, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0, 6, 10, 0, 1 }, { 1, 0, 1, 0, 0, 0, 3, 0, 7, 5, 0, 0, 0, 0, 1 }, { 1, 0, 9, 2, 2, 2, 10, 0, 1, 0, 0, 6, 8, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1 }, { 1, 0, 7, 5, 0, 6, 2, 2, 10, 0, 3, 0, 1, 0, 1 }, { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1 }, { 1, 0, 9, 2, 2, 5, 0, 6, 2, 2, 10, 0, 4, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 9, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 10 }}, {{ 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1 }, { 1, 0, 7, 2, 2, 5, 0, 0, 0, 3, 0, 0, 4, 0, 1 }, { 1, 0, 4, 0, 0, 0, 0, 3, 0, 1, 0, 0, 0, 0, 1 }, { 1, 0, 0, 0, 0, 6, 2, 10, 0, 1, 0, 7, 5, 0, 1 }, { 1, 0, 6, 5, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0, 1 }, { 1, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, 0, 1 }, { 1, 2, 5, 0, 6, 10, 0, 9, 2, 2, 5, 0, 6, 2, 1 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 7, 2, 8, 0, 3, 0, 6, 2, 5, 0, 0, 3, 1 }, { 1, 0, 1, 0, 4, 0, 1, 0, 0, 0, 0, 0, 7, 10, 1 }, { 1, 0, 1, 0, 0, 0, 4, 0, 0, 3, 0, 0, 4, 0, 1 }, { 1, 0, 9, 2, 5, 0, 0, 0, 6, 2, 5, 0, 0, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 9, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 10 }}, {{ 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 7, 5, 0, 6, 2, 2, 2, 5, 0, 6, 8, 0, 1 }, { 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 1 }, { 1, 0, 0, 0, 0, 7, 5, 0, 6, 8, 0, 0, 0, 0, 1 }, { 1, 0, 6, 5, 0, 4, 0, 0, 0, 4, 0, 6, 5, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 7, 2, 2, 8, 0, 1, 0, 7, 5, 0, 6, 2, 1 }, { 1, 0, 4, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 1 }, { 1, 0, 0, 0, 6, 10, 0, 1, 0, 9, 5, 0, 6, 2, 1 }, { 1, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 6, 8, 0, 3, 0, 0, 0, 3, 0, 7, 5, 0, 1 }, { 1, 0, 0, 4, 0, 9, 5, 0, 6, 10, 0, 4, 0, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, { 9, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 10 }}};
  /**
   * Indexed by map value: entry 0 is a floor frame drawn under every cell, entries 1..10 are wall
   * frames.
   */
  private static final short[] cellSprites = {572,606, 599,600, 603,607, 598,602, 601,605, 604 };
  /**
   * Map in play; initMazeGame picks one of three at random, and mapX, mapY and the A* arrays sized
   * from the first map fit all three because they share 15x15.
   */
  private static byte[][] currentMap=levelMaps[0];
  /**
   * Left edge of the 11 px grid, centring 15 columns. Example: width 240 gives (240-165)>>1 = 37.
   */
  private static final int mapX=((Commander.screenWidth-((currentMap[0]).length*11))>>1);
  private static final int mapY=((Commander.screenHeight-((currentMap.length)*11))>>1);
  private static int walkCycleTime;
  private static final short[] cursorSprites={ 567,564,565,566 };
  private static byte moveDirection; //0=up 1=down 2=left 3=right
  /**
   * Maze timers in ms: cursorFreezeTimer stops the cursor, pieceFreezeTimer stops both pieces,
   * cursorSlowTimer halves cursor speed.
   */
  private static int cursorFreezeTimer;
  private static int pieceFreezeTimer;
  private static int cursorSlowTimer;
  /**
   * Cursor position in map pixels with cell centres at col*11+5; startPixel is where the current
   * slide began and targetPixel where it must stop.
   */
  private static int cursorPixelX;
  private static int cursorPixelY;
  private static int startPixelX;
  private static int startPixelY;
  private static int targetPixelX;
  private static int targetPixelY;
  private static int cursorCol;
  private static int cursorRow;
  private static int moveElapsed;
  private static final short[] unusedCursorSprites=null;
  private static final short[] cursorWalkSprites={ 1106,1091,1096,1101 };
  private static byte[] pieceDirections=new byte[2]; //0=up 1=down 2=left 3=right, aligned with moveDirection
  private static int[] pieceX=new int[2];
  private static int[] pieceY=new int[2];
  private static int[] pieceStartX=new int[2];
  private static int[] pieceStartY=new int[2];
  private static int[] pieceTargetX=new int[2];
  private static int[] pieceTargetY=new int[2];
  private static int[] pieceCol=new int[2];
  private static int[] pieceRow=new int[2];
  /**
   * ms into each piece's current one-cell move; pieceSlowTimer halves how fast it grows.
   */
  private static int[] pieceMoveTime=new int[2];
  private static int[] pieceSlowTimer=new int[2];
  private static final short[] unusedPieceSprites=null;
  private static final short[] pieceWalkSprites={ 1086,1071,1076,1081 };
  /**
   * Timer value at the last cursor and piece bump; moveLocked holds for 260 ms after it so one
   * contact is handled once and pieces don't pick a new route.
   */
  private static int bumpTime;
  private static boolean moveLocked;
  /**
   * Direction from the last key, or -1; update retries it every frame until tryMove can act on it,
   * so a turn can be pressed ahead of a junction.
   */
  private static byte queuedMove;
  /**
   * Indexed by targetKind 0..6.
   */
  private static final int[] rewardSprites={  568,569,570,571,563,609,597 };
  /**
   * Three targets on the map; slots 0 and 1 begin as rewards and slot 2 as a trap, and each is
   * refilled in place with the same class when taken.
   */
  private static int[] targetCol=new int[3];
  private static int[] targetRow=new int[3];
  private static byte[] targetKind=new byte[3];  //0-3 = reward, 4 = slow down, 5 = freeze, 6 = penalty
  public static int rewardTotal;
  /**
   * Adds 3 for every reward placed.
   */
  private static int offeredRewards;
  /**
   * Key code expected for each prompt index 0..3; onRhythmKey compares the pressed code with
   * keyCodes[pendingKey].
   */
  private static int[] keyCodes={ 3,2,1,4 };
  /**
   * Rhythm prompts: pendingKey is the prompt to answer now, previewKey the next one, selectedKey
   * the button last pressed; -1 means none.
   */
  private static int pendingKey=-1;
  private static int previewKey=-1;
  private static int selectedKey=-1;
  /**
   * ms per beat, 265 minus 5 per stage; a prompt comes every four beats, one of bonus window and
   * three of cooldown.
   */
  private static int beatLength;
  /**
   * bonusTimer counts the bonus window of the current prompt; cooldown counts down to the next
   * prompt and absorbs any overshoot.
   */
  private static int bonusTimer;
  private static int cooldown;
  private static int hitFlash;
  private static int missFlash;
  private static int okFlash;
  private static int hitCount;
  private static int misses;
  private static int promptCount;
  /**
   * Rhythm chain of 0..5 hits; at 5 chainReady lets key 7 raise multiplierLevel, which runs 1..5.
   */
  private static int chainLength;
  private static int multiplierLevel;
  private static boolean bonusHit;
  private static boolean chainReady;
  private static boolean chainCashed;
  private static int comboDisplayTime;
  /**
   * Rhythm game maximum: 6 per prompt, set when time ends.
   */
  private static int possibleScore;
  public static int finalScore;
  private static short[] keyUpSprites={ 651,648,657,654 };
  private static short[] keyDownSprites={ 650,647,656,653 };
  private static short[] countSprites={ 671,672,673,674,675 };
  /**
   * Note game hits in a row; each tenth starts doubleTimer. shieldTimer gives triple points for
   * 5000 ms after a shield note.
   */
  private static int streak;
  private static int shieldTimer;
  private static int panelX;
  private static int panelY;
  public static int possibleNoteScore;
  public static int currentScore;
  /**
   * ms of scrolling a new batch starts away from the hit line.
   */
  private static int leadTime;
  private static int noteCount;
  private static int noteSpacing;
  private static int speedBoost;
  private static int batchCount;
  /**
   * Note queue of the current batch, head at index 0; a batch is at most 20 notes and the shift
   * reads one past noteCount, which fits in 30.
   */
  private static int[] noteKeys=new int[30];
  private static int[] noteKinds=new int[30];   //0 = normal, 1 = avoid, 2 = bonus, 3 = shield
  /**
   * laneWidth is the scrolling width in px, hitRange an eighth of it: the distance from the line
   * in which a press counts.
   */
  private static int laneWidth;
  private static int hitRange;
  private static int laneOffsetX;
  private static int scrollSpeed;
  private static boolean keyHeldLast;
  /**
   * Head note's x past laneOffsetX with 8 fraction bits; it falls each frame and is pushed back
   * one note gap when the head is consumed.
   */
  private static int scrollPos;
  private static int notesLeft;
  /**
   * ms of doubled points after every tenth streak hit.
   */
  private static int doubleTimer;
  /**
   * Kind and lane of the note consumed last; a normal head in the same lane after a normal note
   * forms a hold.
   */
  private static int lastNoteKind;
  private static int lastNoteKey;
  /**
   * 0 no hold, 1 hold in progress and held on every frame so far, 2 released during the hold; only
   * a hold that ends in state 1 scores.
   */
  private static int holdState;
  private static int noteMultiplier;
  private static boolean holdLit;
  private static int endTimer;
  private static int bonusNoteCount;
  private static int shieldNoteCount;
  private static int normalNoteCount;
  private static int avoidNoteCount;
  /**
   * ms each of the three lanes stays lit after a hit or while held.
   */
  private static int[] laneFlash=new int[3];
  /**
   * Lanes of the last three generated notes, -1 at start, used to stop one lane coming up four
   * times running.
   */
  private static int[] recentKeys=new int[3];
  /**
   * A* arrays with one entry per cell, indexed row*width+col; hCost fits in a byte as a 15x15
   * Manhattan distance is at most 28.
   */
  private static short[] gScore=new short[currentMap.length*currentMap[0].length];
  private static byte[] hCost=new byte[currentMap.length*currentMap[0].length];
  private static short[] cameFrom=new short[currentMap.length*currentMap[0].length];
  /**
   * 1-based binary heap of open cell indices, sized for every cell plus the unused slot 0 and one
   * spare.
   */
  private static short[] openHeap=new short[((currentMap.length*currentMap[0].length)+2)];
  private static byte[] nodeState=new byte[currentMap.length*currentMap[0].length];  // 0 = none, 1 = closed, 2 = open
  /**
   * Cell index where the last findPath stopped: the goal when found, else the start.
   */
  private static short lastNode;
  private static int closedCount;
  private static int openCount;
  /**
   * Per-piece routes of cells from start to goal; buildPath writes at most 49 entries, and
   * routeIndex is the entry being walked toward.
   */
  private static int[][] routeCols=new int[3][50];
  private static int[][] routeRows=new int[3][50];
  private static int[] routeLength=new int[3];
  private static int[] routeIndex=new int[3];

  /**
   * Clears every shared effect; called before handing control to state 57 or to the sequence game
   * so leftover particles don't carry over.
   */
  public static void resetEffects() {
    burstEffect.reset();
    comboEffect.reset();
    missEffect.reset();
    hitEffect.reset();
    textEffect.reset();
    trailEffect.reset();
  }

  /**
   * Resets the sequence game, picks eight arrows and starts the cursor on lane 3; in roundPhase 3
   * it posts a judge message and returns before the music and message 71.
   */
  public static final void initSequenceGame() {
    stepCount=0;

    hitStreak=0;
    multiplier=1;
    queueTail=-1;

    timer=0;
    headTimer=0;
    stepLength=800-(GameScreen.stage*30);

    sequenceScore=0;
    targetScore=0;
    GameScreen.minigame=0;

    // One queue slot per step in 30 s. Example: 800 ms steps give 37 slots, 650 ms give 46.
    queueTypes=new byte[30000/stepLength];
    queueLastFrames=new byte[30000/stepLength];
    queueFrameTimes=new int[30000/stepLength];
    for(int i=0; i<queueTypes.length; i++) {
      queueTypes[i]=-1;
      queueLastFrames[i]=0;
      queueFrameTimes[i]=0;
    }

    for(int i=0; i<sequence.length; i++) {
      // A repeat steps i back so the same slot is drawn again.
      sequence[i]=(short)(Math.abs(GameScreen.nextRandom())%upFrames.length);

      // roll again when equal to one of the two previous entries
      if(i>0 && sequence[i-1]==sequence[i])
        i--;
      else if(i>1 && sequence[i-2]==sequence[i])
        i--;

    }

    currentType=-1;
    lastFrame=-1;
    GameScreen.poseInterval=-1;
    // Lane 3's x shifted into 16.16 fixed point.
    cursorX=(laneX[3]<<16)&0xFFFF0000;
    cursorTargetX=-1;
    cursorSpeed=150;
    restTime=950;
    restTimer=950;
    cursorIndex=cursorTarget=3;
    flashTimer=0;
    flashKind=-1;
    // Lets the first update choose a direction and target even though restTimer delays the move
    // itself.
    needsNewTarget=true;
    // Arrow expected on the starting lane; -1 later means this lane has been judged.
    pendingArrow=(byte)sequence[cursorIndex];

    if(GameScreen.roundPhase==3) {
      int msgTxtIdx=(Math.abs(GameScreen.nextRandom()%2)==0)?153:154;
      short messageImage=-1;

      if(GameScreen.judgeIcons!=null) {
        // Stages 1..4 use that stage's judge icon, others a random one of four.
        if(GameScreen.stage>0 && GameScreen.stage<=4) messageImage=GameScreen.judgeIcons[GameScreen.stageJudge];
        else messageImage=GameScreen.judgeIcons[Math.abs((GameScreen.nextRandom()%4))];
      }

      GameScreen.addMessage(msgTxtIdx,messageImage,new String[] {Commander.getText(168)},0);

      if(GameScreen.stage==1) GameScreen.sequenceIntroPending=true;
      if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)1);
      return;
    }

    if(Commander.getCurrentMusic()!=67) Commander.playMusic(67,-1);

    GameScreen.addMessage(71,-1,5);
  }

  /**
   * Draws the key strip, each lane's idle arrow, then the flash frame for the judged lane, and
   * finally the cursor on top.
   */
  public static final void drawSequenceGame() {
    int btnX=laneX[0]-10;
    Commander.drawImage(btnX,trackY,23,10,0);  //first key

    // Clips the repeated 16 px tiles (eleven cover 176 px) to the 160 px strip, then restores the
    // full-screen clip.
    Commander.getGraphics().setClip(btnX,trackY-16,160,33);
    for(int i=0; i<=10; i++) {
      Commander.drawImage(btnX+(i<<4),trackY,24,6,0);
    }

    Commander.getGraphics().setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
    btnX=laneX[7]+10;
    Commander.drawImage(btnX,trackY,25,6,0); //last key

    for(int i=0; i<sequence.length; i++) {
      short frame=upFrames[sequence[i]];

      // The flashing lane is skipped so its idle arrow isn't drawn beneath the hit or missed
      // frame.
      if(flashTimer<=0 || flashIndex!=i)
        Commander.drawFrame(laneX[i],trackY,frame,0, false);
    }

    if(flashTimer>0) {
      // flashKind 0 = hit, 1 = missed
      short frame=-1;

      if(flashKind==0) frame=downFrames[sequence[flashIndex]];
      if(flashKind==1) frame=missedFrames[sequence[flashIndex]];

      Commander.drawFrame(laneX[flashIndex],trackY,frame,0, false);
    }

    // Integer pixel from the 16.16 cursor.
    Commander.drawFrame(cursorX>>16,trackY,30,0, false);
  }

  /**
   * Per frame: drops the queue head after stepLength, moves the cursor once restTimer runs out,
   * charges an unanswered arrow on arrival, picks the next lane, and at 30 s computes targetScore
   * and ends the round.
   */
  public static final void updateSequenceGame() {
    int frameTime=Commander.frameTime;

    // The short circuit means headTimer only counts while a move is playing, so a newly queued
    // move always gets a full step.
    if(queueTypes[0]>-1 && (headTimer-=frameTime)<0) {
      int shiftIndex=0;

      // Shifts every entry left by one; the freed last slot is then cleared.
      while(shiftIndex<queueTypes.length-1) {
        queueTypes[shiftIndex]=queueTypes[shiftIndex+1];
        queueLastFrames[shiftIndex]=queueLastFrames[shiftIndex+1];
        queueFrameTimes[shiftIndex]=queueFrameTimes[shiftIndex+1];
        shiftIndex++;
      }

      queueTypes[shiftIndex]=-1;
      queueLastFrames[shiftIndex]=-1;
      queueFrameTimes[shiftIndex]=-1;
      queueTail--;

      // Starts the next queued move and hands its frame interval to GameScreen.
      if(queueTypes[0]>-1) {
        currentFrame=0;
        currentType=queueTypes[0];
        lastFrame=queueLastFrames[0];
        GameScreen.poseInterval=queueFrameTimes[0];
        headTimer=stepLength;
      }
    }

    if(restTimer<0) {
      // Advances cursorSpeed px per second in 16.16. Example: 50 ms at 150 px/s gives 7.5 px,
      // which is 491520 in fixed point.
      cursorX+=(((moveDir*frameTime)*cursorSpeed)<<16)/1000;

      // The cursor has passed its target lane; an arrow still pending on the lane it left costs a
      // point and resets the streak and multiplier.
      if((moveDir>0 && cursorX>cursorTargetX) || (moveDir<0 && cursorX<cursorTargetX)) {

        if(pendingArrow!=-1) {
          missEffect.spawn(8,laneX[cursorIndex],trackY,30,0,400,100);
          hitStreak=0;
          multiplier=1;

          // sequenceScore is the running score. A hit adds 2*multiplier, a miss
          // subtracts 1, and the result is compared to 70% of targetScore.
          sequenceScore--;
        }

        cursorX=cursorTargetX;
        cursorTargetX=-1;
        needsNewTarget=true;
        // cursorIndex moves to the new lane only here, so presses during the slide are judged
        // against the lane just left.
        cursorIndex=cursorTarget;
        pendingArrow=(byte)sequence[cursorIndex];
        restTimer=restTime;
      }
    }

    if(needsNewTarget) {
      // Random -1 or +1, from (r%2)*2-1.
      moveDir=(byte)(((Math.abs(GameScreen.nextRandom())%2<<1)-1));   //+1|-1
      // Lanes 0 and 7 force an inward step so cursorTarget stays in 0..7.
      if(cursorIndex==0) moveDir=1;
      if(cursorIndex==7) moveDir=-1;

      cursorTarget+=moveDir;
      cursorTargetX=(laneX[(cursorTarget)])<<16;
      needsNewTarget=false;

      // Counts every lane the cursor heads for, the first one included, which is why the target
      // total uses stepCount-1.
      stepCount++;
    }

    flashTimer-=frameTime;
    restTimer-=frameTime;

    if((timer+=frameTime)>=30000) {

      // Each step after the first is worth 2 points, steps past 10 are worth 4, and steps past 20
      // are worth 6. Example: stepCount 26 gives 25 steps: 10*2 + 10*4 + 5*6 = 90.
      int countLeft=stepCount-1;
      targetScore=countLeft<<1;

      if(countLeft>10) {
        countLeft-=10;
        targetScore+=(countLeft<<1);
      }
      if(countLeft>10) {
        countLeft-=10;
        targetScore+=(countLeft<<1);
      }

      // Clears the minigame slot except in gameMode 1 or roundPhase 8.
      if(GameScreen.gameMode!=1 && GameScreen.roundPhase!=8) GameScreen.minigame=-1;

      // In gameMode 0 only roundPhase 8 is scored; other phases reset effects and go to state 57.
      if(GameScreen.gameMode==0) {
        if(GameScreen.roundPhase!=8) {
          resetEffects();
          Commander.setState(57);
          return;
        }
        // Needs 70% of the target. Example: targetScore 90 needs 63.
        if(sequenceScore>=(targetScore*70)/100) {
          GameScreen.rewardMinigame((byte)0);
          return;
        }
        GameScreen.hudReturnPending=true;
        GameScreen.addMessage(551,-1,5);
        return;
      }

      Commander.setState(48);
    }
  }

  /**
   * Judges a press against the current lane's arrow: the right arrow adds 2 per multiplier step,
   * any other costs 1; once judged the lane ignores further presses.
   */
  private static final void judgeArrow(int arrow) {
    // pendingArrow is set to -1 once judged. Extra presses in the same step neither score nor cost.
    if(arrow==pendingArrow) {
      flashTimer=restTime;
      flashKind=0;
      flashIndex=cursorIndex;
      pendingArrow=-1;

      if(GameScreen.roundPhase==3 && multiplier==1) GameScreen.randomizeEmblems((byte)1);

      hitEffect.spawn(8,cursorX>>16,trackY,10,0,400,100);

      // The 11th hit in a row raises the multiplier, since the streak resets after passing 10.
      if(++hitStreak>10) {
        hitStreak=0;

        // At the cap of 3 no banner is shown, but the streak still restarts.
        if(++multiplier>3) multiplier=3;
        else {
          if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)0);
          textEffect.text=(multiplier)+"x";
          textEffect.spawnArc(1,cursorX>>16,trackY,40,0,180,0,1000,0);
          burstEffect.spawnArea(16,Commander.getUsableWidth()>>1,GameScreen.lastUnitY-89,30,40,5,180,100,1000,0);
        }
      }

      // Example: multiplier 2 adds 4.
      sequenceScore+=2*multiplier;
      return;
    }

    if(pendingArrow!=-1) {
      flashTimer=restTime;
      flashIndex=cursorIndex;
      flashKind=1;
      pendingArrow=-1;

      if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)2);

      missEffect.spawn(8,cursorX>>16,trackY,15,5,400,100);

      hitStreak=0;
      multiplier=1;

      sequenceScore--;
    }
  }

  /**
   * Key codes 1, 2, 3, 4 queue a move of type 0, 3, 1, 2 and judge arrows 1, 3, 0, 2; other codes
   * do nothing, and a full queue ignores the key, judgement included.
   */
  public static final void onSequenceKey(int keyCode) {
    if(queueTail>=queueTypes.length-1) return; //reached max capacity

    switch(keyCode) {
      //queue types: 0=piece 1=swarm 2=bonus 3=trap
      case 1:
        queueTail++;
        queueTypes[queueTail]=0;
        // Last pose index for the move, chosen by the player's unit kind; the interval spreads one
        // step over lastFrame+1 poses. Example: 800 ms and 4 poses gives 200 ms each.
        queueLastFrames[queueTail]=(byte)(((GameScreen.units[0][0]==0)?GameScreen.move0BodyPosesA.length:GameScreen.move0BodyPosesB.length)-1);
        queueFrameTimes[queueTail]=(stepLength/(queueLastFrames[queueTail]+1));

        judgeArrow(1);
      break;
      case 2:
        queueTail++;
        queueTypes[queueTail]=3;
        queueLastFrames[queueTail]=(byte)(GameScreen.move3BodyPoses.length-1);
        queueFrameTimes[queueTail]=(stepLength/(queueLastFrames[queueTail]+1));

        judgeArrow(3);
      break;
      case 3:
        queueTail++;
        queueTypes[queueTail]=1;
        queueLastFrames[queueTail]=(byte)(GameScreen.move1BodyPoses.length-1);
        queueFrameTimes[queueTail]=(stepLength/(queueLastFrames[queueTail]+1));

        judgeArrow(0);
      break;
      case 4:
        queueTail++;
        queueTypes[queueTail]=2;
        queueLastFrames[queueTail]=(byte)(GameScreen.move2BodyPoses.length-1);
        queueFrameTimes[queueTail]=(stepLength/(queueLastFrames[queueTail]+1));

        judgeArrow(2);
      break;
      default:
        return;
    }

    // A move queued into an empty queue starts at once, since update only promotes a head when the
    // previous one expires.
    if(queueTail==0) {
      currentFrame=0;
      currentType=queueTypes[0];
      lastFrame=queueLastFrames[0];
      GameScreen.poseInterval=queueFrameTimes[0];
      headTimer=stepLength;
    }

  }

  /**
   * Builds the slot board: three top tiles, three reward rows, background balls filling the space
   * above and below the track, ten slots in two rows of five and the played piece, then resets
   * scoring and starts the music.
   */
  public static final void initSlotGame() {
    // Only gameMode 0 raises difficulty; the first stage seen is only recorded.
    if(GameScreen.gameMode==0 && GameScreen.stage>bestLevelSeen) {
      if(bestLevelSeen>0) difficultyStep+=4;
      bestLevelSeen=GameScreen.stage;
    }

    // Example: difficultyStep 8 gives pressWindow 2300 ms, hintTime 2760 ms and playedTime 575
    // ms.
    pressWindow=(2500-((2500*difficultyStep)/100));
    hintTime=3000-((3000*difficultyStep)/100);
    // Example: difficultyStep 0 gives pressWindow 2500, hintTime 3000 and playedTime 625 ms.
    playedTime=(pressWindow>>2);

    trackHeight=54;
    // Track centred vertically 15 px lower; the clamp below keeps it from starting above y 97.
    trackStartY=15+((Commander.screenHeight-trackHeight)>>1);
    tileKinds=new byte[3];
    tileVariants=new byte[3];
    for(byte i=0; i<3; i++) {
      tileKinds[i]=(byte)Math.abs(GameScreen.nextRandom()%2);
      tileVariants[i]=(byte)Math.abs(GameScreen.nextRandom()%4);
    }

    if(trackStartY<97) trackStartY=97;

    rewardSlotXY=(new int[3][2]);
    // Fixed anchors for the three reward rows, measured from the right and bottom edges.
    rewardSlotXY[0][0]=Commander.screenWidth-3;
    rewardSlotXY[0][1]=18;
    rewardSlotXY[1][0]=31;
    rewardSlotXY[1][1]=Commander.screenHeight-7;
    rewardSlotXY[2][0]=Commander.screenWidth-7;
    rewardSlotXY[2][1]=Commander.screenHeight-29;

    rewardKinds=new byte[3][4];
    rewardVariants=new byte[3][4];
    for(byte i=0; i<rewardKinds.length; i++) {
      for(byte index=0; index<4; index++) {
        rewardKinds[i][index]=(byte)Math.abs(GameScreen.nextRandom()%2);
        rewardVariants[i][index]=(byte)Math.abs(GameScreen.nextRandom()%4);
      }
    }

    if(bonusIcons!=null) {
      rewardIcons=new byte[3][4];

      for(byte i=0; i<rewardSlotXY.length; i++) {
        // Each reward row shows 1..4 bonus icons, the remaining entries set to -1.
        byte iconCount=(byte)(1+Math.abs(GameScreen.nextRandom()%4));
        for(byte index=0; index<4; index++) {
          if(index<iconCount) rewardIcons[i][index]=(byte)Math.abs(GameScreen.nextRandom()%bonusIcons.length);
          else rewardIcons[i][index]=-1;
        }
      }
    }

    laneLeft=Commander.screenWidth>>3;
    laneRight=Commander.screenWidth-(Commander.screenWidth>>3);

    //FILL AREA ABOVE THE TRACK
    int partA_width=Commander.screenWidth-91-31;
    int partA_areaHeight=trackStartY-26;
    // Whole 22 px cells that fit. Example: width 240 gives 118/22 = 5 columns.
    int partA_cols=partA_width/22;
    int partA_rows=partA_areaHeight/22;

    int partACount=partA_cols*partA_rows;
    int[][] partA=null;
    if(partACount>0) {
      partA=new int[partACount][2];
      // Rows are aligned to the bottom of the area, leaving leftover space at the top.
      int partA_startY=26+(partA_areaHeight-partA_rows*22);

      int currentCol=0;
      int currentRow=0;
      for(int i=0; i<partACount; i++) {
        // Wraps to the next row once another 22 px column would pass the area width.
        if(currentCol*22>partA_width-22) {
          currentCol=0;
          currentRow++;
        }

        // Each column step is 22 px plus up to 1 on even indices or minus up to 1 on odd ones,
        // multiplied by the column, so the spread grows to the right.
        partA[i][0]=91+currentCol*(22+((i%2==0)?Math.abs(GameScreen.nextRandom()%2):-Math.abs(GameScreen.nextRandom()%2)));
        partA[i][1]=partA_startY+currentRow*22;

        currentCol++;
      }
    }

    //FILL AREA BELOW THE TRACK
    int partB_width=Commander.screenWidth-73-31;
    int partB_startY=trackStartY+trackHeight+22;
    int partB_areaHeight=Commander.screenHeight-partB_startY;

    // Columns times rows, each from integer division.
    int partBCount=partB_width/22*(partB_areaHeight/22);
    int[][] partB=null;
    if(partBCount>0) {
      partB=new int[partBCount][2];

      int currentCol=0;
      int currentRow=0;
      for(int i=0; i<partBCount; i++) {
        if(currentCol*22>partB_width-22) {
          currentCol=0;
          currentRow++;
        }

        partB[i][0]=73+currentCol*(22+((i%2==0)?Math.abs(GameScreen.nextRandom()%2):-Math.abs(GameScreen.nextRandom()%2)));
        partB[i][1]=partB_startY+currentRow*22;

        currentCol++;
      }
    }

    int totalBalls=0;
    if(partA!=null) totalBalls+=partA.length;
    if(partB!=null) totalBalls+=partB.length;

    if(totalBalls>0) {
      ballVariant=new byte[totalBalls];
      ballKind=new byte[totalBalls];
      ballOffset=new int[totalBalls][2];
      ballPos=new int[totalBalls][2];
      ballFrame=new byte[totalBalls];
    } else {
      ballVariant=null;
      ballKind=null;
      ballOffset=null;
      ballPos=null;
      ballFrame=null;
    }

    if(totalBalls>0) {
      for(int i=0; i<totalBalls; i++) {
        ballVariant[i]=(byte)Math.abs(GameScreen.nextRandom()%4);
        ballKind[i]=(byte)Math.abs(GameScreen.nextRandom()%2);
        if(partA!=null && i<partA.length) {
          ballPos[i][0]=partA[i][0];
          ballPos[i][1]=partA[i][1];
        } else {
          ballPos[i][0]=partB[i-((partA!=null)?partA.length:0)][0];
          ballPos[i][1]=partB[i-((partA!=null)?partA.length:0)][1];
        }
        ballFrame[i]=(byte)Math.abs(GameScreen.nextRandom()%4);
      }
    }

    // Ten slot timers first, then one per ball, matching the index split in updateSlotGame.
    jitterTimers=new int[totalBalls+10];
    for(int i=0; i<totalBalls+10; i++) jitterTimers[i]=Math.abs(GameScreen.nextRandom()%1000)+500;

    choices=new byte[3];
    hits=new byte[3];
    slotCenters=new int[3];
    slotState=new byte[10];
    slotKind=new byte[10];
    slotVariant=new byte[10];
    slotXY=new int[10][2];
    // Width between the 1/8 margins in five columns. Example: width 240 gives (210-30)/5 = 36 px.
    laneSpacing=(laneRight-laneLeft)/5;

    int slotX=laneLeft;
    for(byte i=0; i<10; i++) {
      slotState[i]=3;
      byte kind=(byte)Math.abs(GameScreen.nextRandom()%2);
      slotKind[i]=kind;
      slotVariant[i]=(byte)Math.abs(GameScreen.nextRandom()%tileSprites[kind].length);

      int slotWidth=Commander.getImageSize(baseSprites[kind][(i<5)?0:1],0)+3;

      // Slots 0..4 form the upper row and 5..9 the lower; each row restarts at laneLeft.
      if(i==5||i==0) slotX=laneLeft;

      // Random x inside the slot's column; the modulus requires laneSpacing to exceed slotWidth.
      slotXY[i][0]=(slotX+(slotWidth>>1))+Math.abs(GameScreen.nextRandom()%(laneSpacing-slotWidth));
      slotXY[i][1]=(i<5)?trackStartY:trackStartY+trackHeight;

      slotX+=laneSpacing;
    }

    // playedKind and playedVariant are the tile kind (0 or 1) and the variant index for the
    // played piece.
    playedKind=GameScreen.units[0][0];
    playedVariant=(byte)(GameScreen.units[0][1]/2);
    playedSide=(byte)Math.abs(GameScreen.nextRandom()%2);

    // Half the piece width, so a stop sits half a piece inside its column.
    int spriteHalf=Commander.getImageSize(baseSprites[playedKind][playedSide], 0)>>1;
    slotPositions=new int[5];
    // Stops follow the columns, not the jittered slot positions.
    for(byte i=0; i<slotPositions.length; i++) slotPositions[i]=laneLeft+spriteHalf+(i*laneSpacing);

    // The middle three stops become the bonus marker centres.
    for(byte i=1; i<slotPositions.length-1; i++) {
      slotCenters[i-1]=slotPositions[i];
    }

    for(byte i=0; i<hits.length; i++) hits[i]=0;
    slideStep=(laneSpacing/2);
    targetSlot=cursorSlot=(byte)Math.abs(GameScreen.nextRandom()%(slotPositions.length));
    hitScore=0;
    maxScoreTotal=0;

    difficultyLevel=1;
    pointsPerHit=1;
    consecutiveHits=0;
    roundCount=0;
    bonusCounter=0;
    slideOffset=0;
    moveState=-1;
    matchCount=0;
    hitThisRound=true; //blocks the first round
    bonusActive=false;
    bonusPending=false;
    canMove=true;
    tripleBannerShown=false;
    doubleBannerShown=false;
    showHint=false;
    showPlayHint=false;

    playedTimer=0;
    // waitTimer starts full so the first update opens a round at once, and hitThisRound keeps that
    // opening from costing a point.
    waitTimer=pressWindow;
    flashTicks=0;
    timer=0;

    GameScreen.minigame=1;
    GameScreen.addMessage(535,-1,5);
    Commander.playMusic(72,-1);
  }

  /**
   * Draws the top tiles, track, reward rows, the ten slots by state, the balls, then the played
   * piece either on a hit slot, sliding on the track, or parked by the bonus slot.
   */
  public static final void drawSlotGame() {
    Commander.drawFrame(0,15,47,0,false);

    for(byte i=0; i<tileKinds.length; i++) {
      // getFrameOffset packs x in the high 16 bits and y in the low 16, read back with >>16 and a
      // short cast.
      int offset=Commander.getFrameOffset(765,i);
      Commander.drawFrame((offset>>16),15+(short)offset,baseSprites[tileKinds[i]][3],0,false);
      Commander.drawFrame((offset>>16),15+(short)offset,tileSprites[tileKinds[i]][tileVariants[i]][3],0,false);
    }

    for(int i=0; i<=Commander.screenWidth/35; i++) {
      Commander.drawImage(i*35,trackStartY,46,20,0);
    }

    int iconFrame=0;

    if(rewardSlotXY!=null) {
      for(int row=0; row<rewardSlotXY.length; row++) {
        int slotX=rewardSlotXY[row][0];
        int slotY=rewardSlotXY[row][1];
        Commander.drawFrame(slotX,slotY,54,0,false);

        // Draw row icons
        for(int col=4; col<4+rewardKinds[row].length; col++) {
          int offset=Commander.getFrameOffset(1070,col);
          // Columns 4..7 map to frames 0, 3, 1, 2.
          switch(col) {
            case 4: iconFrame=0; break;
            case 5: iconFrame=3; break;
            case 6: iconFrame=1; break;
            case 7: iconFrame=2; break;
            default: break;
          }
          Commander.drawFrame(slotX+(offset>>16),slotY+(short)offset,baseSprites[rewardKinds[row][col-4]][iconFrame],0,false);
          Commander.drawFrame(slotX+(offset>>16),slotY+(short)offset,tileSprites[rewardKinds[row][col-4]][rewardVariants[row][col-4]][iconFrame],0,false);
        }

        if(bonusIcons!=null && rewardIcons!=null) {
          // Draw bonus icons
          for(int col=0; col<rewardIcons[row].length; col++) {
            if(rewardIcons[row][col]>-1) {
              int offset=Commander.getFrameOffset(1070,col);
              Commander.drawFrame(slotX+(offset>>16),slotY+(short)offset,bonusIcons[rewardIcons[row][col]],0,false);
            }
          }
        }
      }
    }

    for(byte i=0; i<10; i++) {
      int row=0;

      if(i>=5) row=1; //lower row
      int[] xy=slotXY[i];
      // For the first 1/16 of a round slots are drawn plain, hiding their states. Example:
      // pressWindow 2500 gives about 156 ms.
      if(waitTimer>=pressWindow>>4) {
        if(slotState[i]==0||slotState[i]==1)
          Commander.drawFrame(xy[0],xy[1],highlightSprites[slotKind[i]][row],0,false);
        else if(slotState[i]==4||slotState[i]==2)
          Commander.drawFrame(xy[0],xy[1],hitSprites[slotKind[i]][row],0,false);
        else if(slotState[i]==5 && bonusActive)
          Commander.drawFrame(xy[0],xy[1],flashSprites[slotKind[i]][row],0,false);
        else
          Commander.drawFrame(xy[0],xy[1],baseSprites[slotKind[i]][row],0,false);

        Commander.drawFrame(xy[0],xy[1],tileSprites[slotKind[i]][slotVariant[i]][row],0,false);

        // In the last eighth of the round the active target, while still unhit, gets an extra
        // marker.
        if((waitTimer>(pressWindow*7)>>3)&&(slotState[activeSlot]==0||slotState[activeSlot]==4)) {
          int[] activeSlotXY=slotXY[activeSlot];
          Commander.drawFrame(activeSlotXY[0],activeSlotXY[1],487,0,false);
        }
      } else {
        Commander.drawFrame(xy[0],xy[1],baseSprites[slotKind[i]][row],0,false);
        Commander.drawFrame(xy[0],xy[1],tileSprites[slotKind[i]][slotVariant[i]][row],0,false);
      }
    }

    if(ballPos!=null) {
      for(int i=0; i<ballPos.length; i++) {
        int[] ballPos=PuzzleGame.ballPos[i];
        int[] ballOffset=PuzzleGame.ballOffset[i];

        Commander.drawFrame(ballPos[0]+ballOffset[0],ballPos[1]+ballOffset[1],baseSprites[ballKind[i]][ballFrame[i]],0,false);
        Commander.drawFrame(ballPos[0]+ballOffset[0],ballPos[1]+ballOffset[1],tileSprites[ballKind[i]][ballVariant[i]][ballFrame[i]],0,false);
      }
    }

    // selectedSlot equals activeSlot only when the last press landed on this round's target.
    if(selectedSlot==activeSlot) {
      if((slotState[activeSlot]==0||slotState[activeSlot]==1)&&playedTimer>0) {
        // PLAYED TILE
        int row=(activeSlot>4)?1:0;
        short slotAlertSprite=alertSprites[slotKind[activeSlot]][row];

        // Offsets of the slot's and the piece's alert frames, used to place the piece against the
        // slot.
        int slotYOffset=Math.abs((short)Commander.getFrameOffset(slotAlertSprite,0));
        int slotXOffset=Math.abs((Commander.getFrameOffset(slotAlertSprite,0)>>16));
        short playedAlertSprite=alertSprites[playedKind][playedSide];
        int playedYOffset=Math.abs((short)Commander.getFrameOffset(playedAlertSprite,0));
        int playedXOffset=Math.abs((Commander.getFrameOffset(playedAlertSprite,0)>>16));

        int offsetY;
        int offsetX;
        // Side 0 is set by the lower-row key and side 1 by the upper-row key, so the piece is
        // drawn pushed toward the slot pressed.
        if(playedSide==0) {
          offsetY=(slotXY[activeSlot][1]-(trackStartY+(trackHeight>>1)))-(playedYOffset+slotYOffset);
          offsetX=playedXOffset+slotXOffset;
        } else {
          offsetY=-((trackStartY+(trackHeight>>1)-slotXY[activeSlot][1])-(playedYOffset+slotYOffset));
          offsetX=-(playedXOffset+slotXOffset);
        }

        int drawX=slotXY[activeSlot][0];
        Commander.drawFrame(drawX+offsetX,(trackStartY+(trackHeight>>1))+offsetY,highlightSprites[playedKind][playedSide],0,false);
        Commander.drawFrame(drawX+offsetX,(trackStartY+(trackHeight>>1))+offsetY,tileSprites[playedKind][playedVariant][playedSide],0,false);
      } else if(slotState[activeSlot]==2) {
        // On a special hit the piece stays on its stop; while flashTicks runs it is drawn on the
        // slot instead, with the frame chosen by row.
        int playedX=slotPositions[cursorSlot]+slideOffset;
        if(flashTicks>0) {
          playedX=slotXY[activeSlot][0];
          int errorIcon=(activeSlot>4)?537:536;
          Commander.drawFrame(slotXY[activeSlot][0],slotXY[activeSlot][1],errorIcon,0,false);
        }

        Commander.drawFrame(playedX,trackStartY+(trackHeight>>1),baseSprites[playedKind][playedSide],0,false);
        Commander.drawFrame(playedX,trackStartY+(trackHeight>>1),tileSprites[playedKind][playedVariant][playedSide],0,false);
      }
    } else {
      // During a bonus the piece sits a quarter track height toward the bonus slot and the three
      // choice markers are shown.
      if(bonusActive) {
        int renderOffsetY;
        if(bonusSlot>4) renderOffsetY=(trackHeight>>2);
        else renderOffsetY=-(trackHeight>>2);
        int bonusSlotX=slotXY[bonusSlot][0];
        Commander.drawFrame(bonusSlotX,(trackStartY+(trackHeight>>1))+renderOffsetY,baseSprites[playedKind][playedSide],0,false);
        Commander.drawFrame(bonusSlotX,(trackStartY+(trackHeight>>1))+renderOffsetY,tileSprites[playedKind][playedVariant][playedSide],0,false);

        // Each marker shows the choice value and whether it has been matched.
        for(byte i=0; i<3; i++) Commander.drawFrame(slotPositions[i+1],trackStartY+(trackHeight>>1),iconSprites[hits[i]][choices[i]],0,false);
      } else {
        Commander.drawFrame(slotPositions[cursorSlot]+slideOffset,trackStartY+(trackHeight>>1),baseSprites[playedKind][playedSide],0,false);
        Commander.drawFrame(slotPositions[cursorSlot]+slideOffset,trackStartY+(trackHeight>>1),tileSprites[playedKind][playedVariant][playedSide],0,false);
      }
    }
  }

  /**
   * Per frame for 30 s: runs round, hint and display timers, jitters slots and balls, shows hints
   * and banners, slides the piece, sets points per hit from the streak, and at the end of each
   * round scores it and deals the next; after 30 s judges hitScore against 70% of maxScoreTotal.
   */
  public static final void updateSlotGame() {

    if((timer+=Commander.frameTime)<30000) {

      // waitTimer pauses while a hit is being shown or the bonus hint runs.
      if(playedTimer==0 && hintTimer==0) waitTimer+=Commander.frameTime;

      if(hintTimer>0) hintTimer-=Commander.frameTime;
      else {
        // When hint time runs out with two or more choices matched, bonus input closes.
        if(matchCount>=2) bonusActive=false;

        hintTimer=0;
      }

      if(playedTimer>0) playedTimer-=Commander.frameTime;
      else {
        playedTimer=0;

        // A plain hit returns to idle when its display ends and fills waitTimer, ending the round
        // on this same frame.
        if(slotState[activeSlot]==1) {
          slotState[activeSlot]=3;
          waitTimer=pressWindow;
        }
      }

      for(int i=0; i<(((ballPos!=null)?ballPos.length:0)+10); i++) {
        if(jitterTimers[i]<=0) jitterTimers[i]=0;
        else jitterTimers[i]-=Commander.frameTime;
      }

      // Counts down one per frame.
      if(flashTicks<=0) flashTicks=0;
      else flashTicks--;

      int columnX=laneLeft;
      for(int index=0; index<(((ballPos!=null)?ballPos.length:0)+10); index++) {
        if(index<10) {
          if(index==5) columnX=laneLeft;

          // Only idle slots, or a bonus slot while the bonus is not active, are moved.
          if(jitterTimers[index]==0) {
            if(slotState[index]==3||(slotState[index]==5&&!bonusActive)) {
              int slotWidth=Commander.getImageSize(baseSprites[slotKind[index]][(index<5)?0:1],0);
              // Half of a random 0..laneSpacing-slotWidth-1 px offset inside the column.
              int xOffset=Math.abs(GameScreen.nextRandom()%(laneSpacing-slotWidth))>>1;
              slotXY[index][0]=columnX+(slotWidth>>1)+xOffset;
            }
            jitterTimers[index]=Math.abs(GameScreen.nextRandom()%1000)+500;
          }

          columnX+=laneSpacing;
        } else { //BALLS
          int ballIndex=index-10;
          if(jitterTimers[index]==0) {

            // Each ball gets a new offset of up to 4 px on both axes.
            int xJitter=Math.abs(GameScreen.nextRandom()%5);
            int yJitter=Math.abs(GameScreen.nextRandom()%5);
            byte sign=(byte)Math.abs(GameScreen.nextRandom()%2);
            int[] ballOffset=PuzzleGame.ballOffset[ballIndex];
            ballOffset[0]=ballPos[ballIndex][0]+sign==0?-xJitter:xJitter;

            sign=(byte)Math.abs(GameScreen.nextRandom()%2);
            ballOffset[1]=ballPos[ballIndex][1]+sign==0?-yJitter:yJitter;

            jitterTimers[index]=Math.abs(GameScreen.nextRandom()%1000)+500;
          }

        }
      }

      // Shows the special-target banner once per special round, after the piece has hit it.
      if(showHint && slotState[activeSlot]==2) {
        textEffect.text=Commander.getText(537);
        textEffect.spawnArc(1,Commander.screenWidth>>1,Commander.screenHeight>>2,20,0,180,10,2000,0);
        burstEffect.spawnArc(16,slotPositions[cursorSlot],trackStartY+(trackHeight>>1),23,2,(activeSlot>=5)?(180):(360),90,2000,500);
        showHint=false;
      }

      // May show a random hint at the target once, when the piece faces a plain target.
      if(showPlayHint && slotState[cursorSlot]==0) {
        int messageText;
        if(Math.abs(GameScreen.nextRandom()%2)>0) messageText=538;
        else messageText=539;

        textEffect.text=Commander.getText(messageText);
        textEffect.spawnArc(1,slotXY[activeSlot][0],slotXY[activeSlot][1],20,0,180,10,2000,0);
        showPlayHint=false;
      }

      // Opens bonus input once the board is visible and the piece faces the bonus slot; matchCount
      // 3 marks a fresh bonus and is reset to count the choices.
      if(((slotState[cursorSlot]==5)||(slotState[(cursorSlot+5)]==5))&&waitTimer>=(pressWindow>>4)&&matchCount==3) {
        bonusActive=true;
        matchCount=0;
        hintTimer=hintTime;
        if(bonusPending) {
          textEffect.text=Commander.getText(540);
          textEffect.spawnArc(1,Commander.screenWidth>>1,Commander.screenHeight>>2,20,0,180,10,2000,0);
          bonusPending=false;
        }
      }

//SINGLE ROW SLIDING
      if(moveState==2) {
        // Slides half a column per frame and snaps onto the stop when reached, which allows the
        // next move.
        slideOffset+=slideStep;
        if((slotPositions[cursorSlot]+slideOffset)>=slotPositions[targetSlot]) {
          cursorSlot=targetSlot;
          canMove=true;
          slideOffset=0;
        }
      } else if(moveState==3) {
        slideOffset-=slideStep;

        if((slotPositions[cursorSlot]+slideOffset)<=slotPositions[targetSlot]) {
          cursorSlot=targetSlot;
          canMove=true;
          slideOffset=0;
        }
      }

      // 20 streak hits give triple points and 10 give double; each banner shows once per game.
      if(consecutiveHits>=20) {
        pointsPerHit=3;
        if(!tripleBannerShown) {
          textEffect.text=Commander.formatText(536,new String[] {"x3"});
          textEffect.spawnArc(1,Commander.screenWidth>>1,Commander.screenHeight>>2,20,0,180,10,2000,0);

          burstEffect.spawnArc(16,slotPositions[(cursorSlot)],trackStartY+(trackHeight>>1),23,2,180,90,2000,500);
          tripleBannerShown=true;
        }
      } else if(consecutiveHits>=10) {
        pointsPerHit=2;
        if(!doubleBannerShown) {
          textEffect.text=Commander.formatText(536,new String[] {"x2"});
          textEffect.spawnArc(1,Commander.screenWidth>>1,Commander.screenHeight>>2,20,0,180,10,2000,0);

          burstEffect.spawnArc(16,slotPositions[cursorSlot],trackStartY+(trackHeight>>1),23,2,180,90,2000,500);
          doubleBannerShown=true;
        }
      } else pointsPerHit=1;

      // The round is over.
      if(waitTimer>=pressWindow) {
        // A round without a hit costs 1 and breaks the streak, an active bonus costs 2 more, and
        // the score never drops below 0.
        if(!hitThisRound) {
          hitScore--;
          consecutiveHits=0;
        }

        if(bonusActive) hitScore-=2;
        if(hitScore<=0) hitScore=0;

        for(byte i=0; i<10; i++) slotState[i]=3;

        byte nextSlot;
        // Picks a different slot from last round.
        while((nextSlot=(byte)Math.abs(GameScreen.nextRandom()%10))==activeSlot) {}
        activeSlot=nextSlot;
        roundCount++;

        // 15 in 20 rounds get a plain target worth 2 per point step, the rest a special target
        // worth 3.
        if(Math.abs(GameScreen.nextRandom()%20)<=14) {
          slotState[activeSlot]=0;
          showPlayHint=(Math.abs((GameScreen.nextRandom()%2))>0);
        } else {
          slotState[activeSlot]=4;
          showHint=true;
        }

        // The first bonus comes in the fifth round and then every fourth round; it picks a bonus
        // slot and three random choices.
        if(bonusCounter>=4) {
          byte nextBonusSlot;

          while((nextBonusSlot=(byte)Math.abs(GameScreen.nextRandom()%10))==activeSlot) {}
          roundCount++;

          bonusSlot=nextBonusSlot;
          bonusCounter=0;

          for(byte i=0; i<3; i++) {
            choices[i]=(byte)Math.abs(GameScreen.nextRandom()%4);
            hits[i]=0;
          }

          slotState[bonusSlot]=5;
          bonusPending=true;
          matchCount=3;
        }

        // Level from rounds played: 1 below 10, 2 below 20, 3 after.
        if(roundCount>=20) difficultyLevel=3;
        else if(roundCount>=10) difficultyLevel=2;
        else difficultyLevel=1;

        // Adds the most each new slot can earn at this level: 2, 3 or 1 per level for a target,
        // special target or bonus. Example: level 2 with a special target and a bonus adds 8.
        for(byte i=0; i<slotState.length; i++) {
          if(slotState[i]==0) maxScoreTotal+=(difficultyLevel<<1);
          else if(slotState[i]==4) maxScoreTotal+=(difficultyLevel*3);
          if(slotState[i]==5) maxScoreTotal+=difficultyLevel;
        }

        // Opens the next round with no hit and no selection.
        waitTimer=0;
        bonusCounter++;
        hitThisRound=false;
        bonusActive=false;
        selectedSlot=-1;
      }
      return;
    }

    System.out.println("Max Score: "+maxScoreTotal+" Score: "+hitScore);
    if(GameScreen.gameMode!=1 && GameScreen.roundPhase!=8) GameScreen.minigame=-1;

    if(GameScreen.gameMode==0) {
      // Example: maxScoreTotal 100 needs hitScore 70.
      if(hitScore>=(maxScoreTotal*70)/100) {
        GameScreen.rewardMinigame((byte)1);
        return;
      }
      GameScreen.hudReturnPending=true;
      GameScreen.addMessage(551,-1,5);
      return;
    }
    Commander.setState(48);
  }

  /**
   * Keys 1/12 play the piece into the upper slot it faces, 2/18 into the lower slot, 3/14 and 4/16
   * slide it left or right; while the bonus is active the same keys enter choice 1, 0, 3 or 2
   * instead.
   */
  public static final void onSlotKey(int keyCode) {
    int choiceKey=-1;

    switch(keyCode) {
      case 1:
      case 12:
        if(bonusActive) {
          choiceKey=1;
          break;
        }

        selectedSlot=cursorSlot;
        playedSide=1;

        // A new press ends the display of an earlier hit.
        if(slotState[activeSlot]==1||slotState[activeSlot]==2) {
          playedTimer=0;
          flashTicks=0;
        }

        if(slotState[selectedSlot]==0) {
          slotState[selectedSlot]=1;
          playedTimer=playedTime;

          // Only the first hit in a round scores; hitThisRound blocks repeats.
          if(!hitThisRound) {
            hitThisRound=true;
            hitScore+=(pointsPerHit<<1);
            consecutiveHits++;
          }
        }

        if(slotState[selectedSlot]==4) {
          slotState[selectedSlot]=2;
          // A special hit shows for a quarter of the round length, counted in frames.
          flashTicks=(pressWindow>>2);

          if(!hitThisRound) {
            hitThisRound=true;
            hitScore+=(pointsPerHit*3);
            consecutiveHits++;
          }
        }

        break;
      case 2:
      case 18:
        if(bonusActive) {
          choiceKey=0;
          break;
        }

        selectedSlot=(byte)(cursorSlot+5);
        playedSide=0;

        if(slotState[activeSlot]==1||slotState[activeSlot]==2) {
          playedTimer=0;
          flashTicks=0;
        }

        if(slotState[selectedSlot]==0) {
          slotState[selectedSlot]=1;
          playedTimer=playedTime;

          if(!hitThisRound) {
            hitThisRound=true;
            hitScore+=(pointsPerHit<<1);
            consecutiveHits++;
          }
        }

        if(slotState[selectedSlot]==4) {
          slotState[selectedSlot]=2;
          flashTicks=(pressWindow>>2);

          if(!hitThisRound) {
            hitThisRound=true;
            hitScore+=(pointsPerHit*3);
            consecutiveHits++;
          }
        }

        break;
      case 3:
      case 14:
        if(bonusActive) {
          choiceKey=3;
          break;
        }

        if(canMove) {
          // targetSlot stays in 0..4; a slide only starts away from the edge, and canMove blocks
          // another until it ends.
          if(targetSlot<=0) targetSlot=0;
          else {
            targetSlot--;
            moveState=3;
            slideOffset=0;
            canMove=false;
          }

          playedTimer=0;
          flashTicks=0;
        }

        break;
      case 4:
      case 16:
        if(bonusActive) {
          choiceKey=2;
          break;
        }

        if(canMove) {
          if(targetSlot>=4) targetSlot=4;
          else {
            targetSlot++;
            moveState=2;
            slideOffset=0;
            canMove=false;
          }

          playedTimer=0;
          flashTicks=0;
        }

        break;
      default:
        break;
    }

    // Choices must be entered in order; a wrong key leaves matchCount as it is. Completing all
    // three marks the bonus slot solved and adds pointsPerHit.
    if(bonusActive && matchCount<=2) {
      if(choiceKey==choices[matchCount]) {
        hits[matchCount]=1;
        matchCount++;
      }

      if(matchCount>2) {
        hintTimer=0;
        slotState[bonusSlot]=6;
        hitScore+=pointsPerHit;
        consecutiveHits++;
      }
    }
  }

  /**
   * Picks one of three maps, puts the cursor on cell (1,1) and two pieces in the second-to-last
   * column, one near the bottom and one near the top, places two rewards and a trap, then routes
   * piece i to target i.
   */
  public static final void initMazeGame() {
    timer=0;
    walkCycleTime=0;

    cursorFreezeTimer=0;
    cursorSlowTimer=0;
    currentMap=levelMaps[Math.abs(GameScreen.nextRandom()) % 3];
    cursorCol=1;
    cursorRow=1;

    // Cell centre in map pixels: col*11+5.
    cursorPixelX=(cursorCol*11)+5;
    cursorPixelY=(cursorRow*11)+5;
    startPixelX=cursorPixelX;
    startPixelY=cursorPixelY;
    targetPixelX=cursorPixelX;
    targetPixelY=cursorPixelY;
    moveDirection=0;   //UP
    queuedMove=-1;

    moveElapsed=0;
    // Pieces are placed before the targets so placeTarget can keep targets off their cells.
    pieceCol[0]=currentMap[0].length-2;
    pieceRow[0]=currentMap.length-2;

    pieceCol[1]=currentMap[0].length-2;
    pieceRow[1]=2;
    for(int i=0; i<2; i++) {
      pieceX[i]=pieceCol[i]*11+5;
      pieceY[i]=pieceRow[i]*11+5;
      pieceStartX[i]=pieceX[i];
      pieceStartY[i]=pieceY[i];
      pieceTargetX[i]=pieceX[i];
      pieceTargetY[i]=pieceY[i];
      pieceDirections[i]=2;        //LEFT
      pieceMoveTime[i]=0;
      pieceSlowTimer[i]=0;
    }

    pieceFreezeTimer=0;
    rewardTotal=0;
    offeredRewards=0;
    score=0;
    moveLocked=false;

    for(int i=0; i<3; i++) {
      targetKind[i]=-1;
    }

    // Targets must exist before the first findPath, which reads their cells.
    placeTarget(0,false);
    placeTarget(1,false);
    placeTarget(2,true);
    for(int i=0; i<2; i++) {
      findPath((byte)pieceCol[i],(byte)pieceRow[i],(byte)targetCol[i],(byte)targetRow[i],i);
      buildPath(i);
    }

    GameScreen.minigame=2;
    GameScreen.addMessage(534,-1,5);
    Commander.playMusic(73,-1);

  }

  /**
   * Draws floor and walls, the targets, the cursor and both pieces; the direction frame goes under
   * the walk animation, except facing down, when it goes on top.
   */
  public static final void drawMazeGame() {
    if(cellSprites[0]<-1) {
      Commander.getGraphics().setColor(9158098);
      Commander.getGraphics().fillRect(mapX,mapY,(currentMap[0]).length*11,(currentMap.length)*11);
    }

    for(byte row=0; row<currentMap.length; row++) {
      int drawY=mapY+(row*11);
      for(byte col=0; col<currentMap[row].length; col++) {
        int drawX=mapX+(col*11);
        byte floorType=currentMap[row][col];
        if(cellSprites[0]>-1) Commander.drawFrame(drawX,drawY,cellSprites[0],0,false);
        if(floorType!=0) Commander.drawFrame(drawX,drawY,cellSprites[floorType],0,false);
      }
    }

    for(int i=0; i<3; i++) {
      if(targetKind[i]>-1) Commander.drawFrame(mapX+(targetCol[i]*11)+5,mapY+(targetRow[i]*11)+5,rewardSprites[targetKind[i]],0,false);
    }

    // The walk cycle has 4 frames over 400 ms; the clamp covers walkCycleTime reaching exactly
    // 400.
    int cursorFrame=(walkCycleTime<<2)/400;
    if(cursorFrame>3) cursorFrame=3;
    else if(timer>=30000) cursorFrame=1;

    int cursorRenderX=mapX+cursorPixelX;
    int cursorRenderY=mapY+cursorPixelY;

    if(moveDirection!=1) Commander.drawFrame(cursorRenderX,cursorRenderY,cursorSprites[moveDirection],0,false);

    // Frame 1 is shown while not moving.
    if(cursorWalkSprites!=null) Commander.drawAnimation(cursorRenderX,cursorRenderY,cursorWalkSprites[moveDirection],(moveElapsed>0)?cursorFrame:1);
    else Commander.drawFrame(cursorRenderX,cursorRenderY,unusedCursorSprites[moveDirection],0,false);

    if(moveDirection==1) Commander.drawFrame(cursorRenderX,cursorRenderY,cursorSprites[moveDirection],0,false);

    // In the first 3 s a marker blinks above the cursor, on during each odd 300 ms slice.
    if(timer<3000 && (((timer/300)&0x0001)==0x0001)) {
      Commander.drawFrame(cursorRenderX ,cursorRenderY-10,562,0,false);
    }

    for(int i=0; i<2; i++) {
      byte dir=pieceDirections[i];
      int pieceRenderX=pieceX[i];
      int pieceRenderY=pieceY[i];

      if(dir!=1) Commander.drawFrame(mapX+pieceRenderX,mapY+pieceRenderY,cursorSprites[dir],0,false);

      // Pieces share the cursor's frame counter.
      if(pieceWalkSprites!=null) Commander.drawAnimation(mapX+pieceRenderX,mapY+pieceRenderY,pieceWalkSprites[dir],(pieceMoveTime[i]>0)?cursorFrame:1);
      else Commander.drawFrame(mapX+pieceRenderX,mapY+pieceRenderY,unusedPieceSprites[dir],0,false);

      if(dir==1) Commander.drawFrame(mapX+pieceRenderX,mapY+pieceRenderY,cursorSprites[dir],0,false);
    }
  }

  /**
   * Per frame: handles a bump between the cursor and a piece, slides the cursor, collects the
   * target under it, then unless pieces are frozen moves each along its route and lets it take
   * targets; at 30 s judges rewardTotal against a stage bound.
   */
  public static final void updateMazeGame() {
    timer+=Commander.frameTime;
    walkCycleTime+=Commander.frameTime;
    if(timer<30000) {
      // walkCycleTime cycles within 0..400 to drive the animation frames.
      if(walkCycleTime>(400)) walkCycleTime=0;

      // The lock lasts 260 ms after a bump.
      if(moveLocked && timer>(bumpTime+260)) moveLocked=false;

      int bumpedPiece=-1;
      for(int i=0; i<2; i++) {
        if(cursorCol==pieceCol[i] && cursorRow==pieceRow[i]) {
          bumpedPiece=i;
          break;
        }
      }

      if(!moveLocked&&bumpedPiece>-1) {
        bumpTime=timer;
        moveLocked=true;
        burstEffect.spawn(8,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,1000,500);
        // A piece facing a different way is re-routed to the adjacent open cell chosen by its
        // facing, and its slide restarts from where it stands.
        if(moveDirection!=pieceDirections[bumpedPiece]) {
          int checkCol=pieceCol[bumpedPiece];
          int checkRow=pieceRow[bumpedPiece];

          switch(pieceDirections[bumpedPiece]) {
            case 0:  //UP
              if(currentMap[(checkRow+1)][checkCol]==0) {
                findPath((byte)checkCol,(byte)checkRow,(byte)checkCol,(byte)(checkRow+1),bumpedPiece);
                buildPath(bumpedPiece);
                pieceDirections[bumpedPiece]=0;
              }
              break;
            case 1:  //DOWN
              if(currentMap[(checkRow-1)][checkCol]==0) {
                findPath((byte)checkCol,(byte)checkRow,(byte)checkCol,(byte)(checkRow-1),bumpedPiece);
                buildPath(bumpedPiece);
                pieceDirections[bumpedPiece]=1;
              }
              break;
            case 2:  //LEFT
              if(currentMap[checkRow][(checkCol-1)]==0) {
                findPath((byte)checkCol,(byte)checkRow,(byte)(checkCol-1),(byte)checkRow,bumpedPiece);
                buildPath(bumpedPiece);
                pieceDirections[bumpedPiece]=2;
              }
              break;
            case 3:  //RIGHT
              if(currentMap[checkRow][(checkCol+1)]==0) {
                findPath((byte)checkCol,(byte)checkRow,(byte)(checkCol+1),(byte)checkRow,bumpedPiece);
                buildPath(bumpedPiece);
                pieceDirections[bumpedPiece]=3;
              }
              break;
            default:
              break;
          }

          // The target is the first route entry, as buildPath rewinds routeIndex to 0.
          pieceTargetX[bumpedPiece]=(routeCols[bumpedPiece][routeIndex[bumpedPiece]])*11+5;
          pieceTargetY[bumpedPiece]=(routeRows[bumpedPiece][routeIndex[bumpedPiece]])*11+5;
          pieceStartX[bumpedPiece]=pieceX[bumpedPiece];
          pieceStartY[bumpedPiece]=pieceY[bumpedPiece];
          pieceMoveTime[bumpedPiece]=0;
        }
        // bounce the cursor back the way it came
        switch(moveDirection) {
          case 0 : tryMove((byte)1); break;
          case 1 : tryMove((byte)0); break;
          case 2 : tryMove((byte)3); break;
          case 3 : tryMove((byte)2); break;
          default : break;
        }

        moveElapsed=0;
      }

      // A frozen cursor neither moves nor collects targets.
      if(cursorFreezeTimer>0) cursorFreezeTimer-=Commander.frameTime;
      else {
        // tryMove only acts when at least one open cell lies that way, then restarts the slide
        // from the current pixel.
        tryMove(queuedMove);
        if(cursorPixelX==targetPixelX && cursorPixelY==targetPixelY) {
          moveElapsed=0;
        } else {
          int moveDelta=Commander.frameTime;

          if(cursorSlowTimer>0) {
            cursorSlowTimer-=moveDelta;
            // A slowed cursor gains half the frame time.
            moveDelta>>=1;
          }

          moveElapsed+=moveDelta;

          if(moveDirection==0){       //UP
            // 11 px per 260 ms, clamped at the target. Example: 130 ms in gives 5 px.
            cursorPixelY=(startPixelY-(((moveElapsed*11)/260)));
            if (cursorPixelY<targetPixelY) cursorPixelY=targetPixelY;
          } else if (moveDirection==1){  //DOWN
            cursorPixelY=(startPixelY+(((moveElapsed*11)/260)));
            if(cursorPixelY>targetPixelY) cursorPixelY=targetPixelY;
          } else if (moveDirection==2){  //LEFT
            cursorPixelX=startPixelX-(((moveElapsed*11)/260));
            if (cursorPixelX<targetPixelX) cursorPixelX=targetPixelX;
          } else if (moveDirection==3){  //RIGHT
            cursorPixelX=startPixelX+(((moveElapsed*11)/260));
            if (cursorPixelX>targetPixelX) cursorPixelX=targetPixelX;
          }
          // Cells come from integer division; with centres at +5, the cell changes 6 px into a
          // step.
          cursorCol=cursorPixelX/11;
          cursorRow=cursorPixelY/11;
        }
        int targetIdx;
        // The cursor takes a target on its cell.
        if ((targetIdx=findTarget(cursorCol,cursorRow))>-1){
          boolean trap=true;
          switch(targetKind[targetIdx]){
            case 0:
            case 1:
            case 2:
            case 3:
              // Rewards add 3 and are replaced by a reward; traps are replaced by a trap, so the
              // mix of two rewards and one trap holds.
              rewardTotal+=3;
              trap=false;
              hitEffect.spawn(6,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,400,100);
            break;
            case 4:
              cursorSlowTimer=3000;
              missEffect.spawn(8,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,700,300);
            break;
            case 5:
              pieceFreezeTimer=2500;
              comboEffect.spawn(8,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,700,300);
            break;
            case 6:
              rewardTotal--;
              missEffect.spawn(4,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,700,300);
            break;
            default:
            break;
          }
          targetKind[targetIdx]=-1;
          placeTarget(targetIdx,trap);
        }
        score=rewardTotal;
      }
      // Frozen pieces skip both moving and taking targets.
      if(pieceFreezeTimer>0) { //pieces are frozen
        pieceFreezeTimer-=Commander.frameTime;
        return;
      }
      for (int i=0; i<2; i++){
        if(pieceX[i]!=pieceTargetX[i]||pieceY[i]!=pieceTargetY[i]){
          // first piece that shares its cell with the other one, -1 if none
          int sharedIdx=-1;
          search:
          for (int piece=0; piece<2; piece++){
            for (int other=0; other<2; other++){
              if(other!=piece&&pieceCol[other]==pieceCol[piece]&&pieceRow[other]==pieceRow[piece]){
                sharedIdx=piece;
                break search;
              }
            }
          }
          // While both share a cell the lower index pauses so they separate.
          if(i!=sharedIdx) {
            int pieceDelta=Commander.frameTime;

            if(pieceSlowTimer[i]>0) {
              pieceSlowTimer[i]-=pieceDelta;
              pieceDelta>>=1;
            }

            pieceMoveTime[i]+=pieceDelta;
          }
          // Pieces cover 11 px per 390 ms, slower than the cursor's 260.
          int pieceTravel=(pieceMoveTime[i]*11)/390;
          if(pieceDirections[i]==0){       //UP
            pieceY[i]=pieceStartY[i]-pieceTravel;
            if (pieceY[i]<pieceTargetY[i]) pieceY[i]=pieceTargetY[i];
          } else if (pieceDirections[i]==1){  //DOWN
            pieceY[i]=pieceStartY[i]+pieceTravel;
            if(pieceY[i]>pieceTargetY[i]) pieceY[i]=pieceTargetY[i];
          } else if (pieceDirections[i]==2){  //LEFT
            pieceX[i]=pieceStartX[i]-pieceTravel;
            if (pieceX[i]<pieceTargetX[i]) pieceX[i]=pieceTargetX[i];
          } else if (pieceDirections[i]==3){  //RIGHT
            pieceX[i]=pieceStartX[i]+pieceTravel;
            if (pieceX[i]>pieceTargetX[i]) pieceX[i]=pieceTargetX[i];
          }
          pieceCol[i]=pieceX[i]/11;
          pieceRow[i]=pieceY[i]/11;
        } else if(!moveLocked) {    //SNAP TO GRID
          pieceMoveTime[i]=0;
          // At the end of its route a piece heads for a random target; otherwise it steps to the
          // next route cell.
          if(routeIndex[i]>=routeLength[i]-1) {
            // destination reached, pick a new random target
            int targetIdx=Math.abs(GameScreen.nextRandom())%3;

            findPath((byte)pieceCol[i],(byte)pieceRow[i],(byte)targetCol[targetIdx],(byte)targetRow[targetIdx],i);
            buildPath(i);
          } else routeIndex[i]++;

          pieceTargetX[i]=(routeCols[i][routeIndex[i]])*11+5;
          pieceTargetY[i]=(routeRows[i][routeIndex[i]])*11+5;
          // The facing comes from the next cell, vertical checks first.
          if(pieceY[i]>pieceTargetY[i]) pieceDirections[i]=0;
          else if(pieceY[i]<pieceTargetY[i]) pieceDirections[i]=1;
          else if(pieceX[i]>pieceTargetX[i]) pieceDirections[i]=2;
          else if(pieceX[i]<pieceTargetX[i]) pieceDirections[i]=3;
          pieceStartX[i]=pieceX[i];
          pieceStartY[i]=pieceY[i];
        }
        int targetIdx;

        // Pieces take targets with reversed effects: a reward costs the player 1, slow hits the
        // piece, freeze hits the cursor for 2 s, and the penalty trap gives the player 3.
        if((targetIdx=findTarget(pieceCol[i],pieceRow[i]))>-1) {
          boolean trap=true;
          switch(targetKind[targetIdx]) {
            case 0:
            case 1:
            case 2:
            case 3:
              rewardTotal--;
              trap=false;
            break;
            case 4:
              pieceSlowTimer[i]=3000;
              missEffect.spawn(8,(mapX+pieceX[i]),(mapY+pieceY[i]),8,4,700,300);
            break;
            case 5:
              cursorFreezeTimer=2000;
              comboEffect.spawn(8,(mapX+pieceX[i]),(mapY+pieceY[i]),8,4,700,300);
              missEffect.spawn(8,(mapX+cursorPixelX),(mapY+cursorPixelY),4,4,1800,200);
              comboEffect.spawn(4,(mapX+cursorPixelX),(mapY+cursorPixelY),8,4,1000,300);
            break;
            case 6:
              rewardTotal+=3;
              missEffect.spawn(8,(mapX+pieceX[i]),(mapY+pieceY[i]),8,4,700,300);
            break;
            default:
            break;
          }
          targetKind[targetIdx]=-1;
          placeTarget(targetIdx,trap);
        }
      }
    } else {
      if(GameScreen.gameMode==0) {
        // Bound 9, 12 from stage 2, 15 from stage 3.
        int rewardBound=9;
        if(GameScreen.stage==2) rewardBound=12;
        if(GameScreen.stage>=3) rewardBound=15;
        if(rewardTotal<rewardBound) {
          GameScreen.hudReturnPending=true;
          GameScreen.addMessage(551,-1,5);
          return;
        }
        GameScreen.rewardMinigame((byte)2);
      } else	Commander.setState(48);
    }
  }

  /**
   * Sets target index to a random reward kind 0..3, or 4..6 for a trap, then rerolls its cell
   * until it is open and not under the cursor, a piece or another target.
   */
  private static final void placeTarget (int index,boolean isTrap){
    int kind=Math.abs(GameScreen.nextRandom())%4;
    if(isTrap) kind=4+(Math.abs(GameScreen.nextRandom())%3);
    targetCol[index]=Math.abs(GameScreen.nextRandom()%currentMap[0].length);
    targetRow[index]=Math.abs(GameScreen.nextRandom()%currentMap.length);
    targetKind[index]=(byte)kind;

    // reroll until the cell is free
    boolean reroll=true;
    while(reroll){
      targetCol[index]=Math.abs(GameScreen.nextRandom()%currentMap[0].length);
      targetRow[index]=Math.abs(GameScreen.nextRandom()%currentMap.length);
      reroll=false;

      if(currentMap[targetRow[index]][targetCol[index]]!=0){
        reroll=true;
      }
      if(cursorCol==targetCol[index]&&cursorRow==targetRow[index]){
        reroll=true;
      }
      for (int piece=0; piece<2; piece++){
        if(pieceCol[piece]==targetCol[index]&&pieceRow[piece]==targetRow[index]){
          reroll=true;
        }
      }
      for (int other=0; other<3; other++){
        if(other!=index&&targetCol[index]==targetCol[other]&&targetRow[index]==targetRow[other]){
          reroll=true;
        }
      }
    }

    // Each placed reward adds 3.
    if (!isTrap) offeredRewards+=3;
  }

  /**
   * First target index on (col,row), or -1.
   */
  private static final int findTarget (int col,int row) {
    for (int i=0; i<3; i++){
      if(targetCol[i]==col&&targetRow[i]==row) return i;
    }
    return -1;
  }

  /**
   * Codes 1..4 queue up, down, left or right; the turn itself happens in update.
   */
  public static final void onMazeKey(int keyCode) {
    switch(keyCode) {
      case 1:
        queuedMove=0; //UP
      return;
      case 2:
        queuedMove=1; //DOWN
      return;
      case 3:
        queuedMove=2; //LEFT
      return;
      case 4:
        queuedMove=3; //RIGHT
      return;
      default:
      return;
    }
  }

  /**
   * Slides the cursor as far as open cells reach that way: scans to the last open cell before a
   * wall and, if it is at least one cell off, sets the direction, snaps the cross axis to the cell
   * centre and sets targetPixel. A -1 or blocked move changes nothing and leaves the move queued.
   */
  private static final void tryMove(byte newMove) {
    boolean moved=false;

    switch(newMove) {
      // up
      case 0: {
        // Walks up while the cell above is open.
        int checkRow=cursorRow;
        while(checkRow>0 && currentMap[checkRow-1][(cursorCol)]==0) checkRow--;
        if(checkRow<cursorRow) {
          moveDirection=0;
          targetPixelX=cursorPixelX=(cursorCol*11)+5;
          targetPixelY=(checkRow*11)+5;
          moved=true;
        }
      } break;
      // down
      case 1: {
        int checkRow=cursorRow;
        while(checkRow<currentMap.length-1 && currentMap[checkRow+1][(cursorCol)]==0) checkRow++;
        if(checkRow>cursorRow) {
          moveDirection=1;
          targetPixelX=cursorPixelX=(cursorCol*11)+5;
          targetPixelY=(checkRow*11)+5;
          moved=true;
        }
      } break;
      // left
      case 2: {
        int checkCol=cursorCol;
        while(checkCol>0 && currentMap[cursorRow][(checkCol-1)]==0) checkCol--;
        if(checkCol<cursorCol) {
          moveDirection=2;
          targetPixelX=(checkCol*11)+5;
          targetPixelY=cursorPixelY=(cursorRow*11)+5;
          moved=true;
        }
      } break;
      // right
      case 3: {
        int checkCol=cursorCol;
        while(checkCol<currentMap[cursorCol].length-1 && currentMap[cursorRow][(checkCol+1)]==0) checkCol++;
        if(checkCol>cursorCol) {
          moveDirection=3;
          targetPixelX=checkCol*11+5;
          targetPixelY=cursorPixelY=cursorRow*11+5;
          moved=true;
        }
      } break;
      default:
      break;
    }

    // Restarts the slide from here and clears the queue.
    if(moved) {
      startPixelX=cursorPixelX;
      startPixelY=cursorPixelY;
      moveElapsed=0;
      queuedMove=-1;
    }
  }

  /**
   * Resets the prompt game; the first prompt comes after three beats of cooldown.
   */
  public static final void initRhythmGame() {
    beatLength=265-(5*GameScreen.stage);
    bonusTimer=0;
    // Example: stage 3 gives 250 ms beats and a 750 ms first cooldown.
    cooldown=beatLength*3;
    hitFlash=0;
    missFlash=0;
    okFlash=0;
    comboDisplayTime=0;
    timer=0;
    hitCount=0;
    misses=0;
    chainLength=0;
    multiplierLevel=1;
    promptCount=0;
    bonusHit=false;
    pendingKey=-1;
    previewKey=-1;

    GameScreen.minigame=3;
    score=0;
    possibleScore=0;
    chainReady=false;
    chainCashed=false;
    GameScreen.addMessage(545,-1,5);
    Commander.playMusic(74,-1);
  }

  /**
   * Draws the button panel anchored at the bottom centre, animating by beat count, then the
   * multiplier icon and chain pips at the top.
   */
  public static final void drawRhythmGame() {
    // BUTTONS
    int centerX=Commander.screenWidth>>1;
    int baseY=Commander.screenHeight;
    Commander.drawFrame(centerX,baseY,1068,0,false);

    int frame = 0;

    if (okFlash>0 && selectedKey==0) {
      // Cycles through four frames, one per beat.
      frame = (timer/beatLength)%4;
    }
    int offset=Commander.getFrameOffset(1065,0);
    Commander.drawAnimation(centerX+(offset>>16),baseY+(short)offset,1116,frame);

    frame=(timer/beatLength)%2;
    offset=Commander.getFrameOffset(1065,4);
    Commander.drawAnimation(centerX+(offset>>16),baseY+(short)offset,1144,frame);

    if (chainReady||(chainCashed&&comboDisplayTime>0)) {
      offset=Commander.getFrameOffset(1065,7);
      Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,561,0,false);
    }

    frame = 0;
    if (comboDisplayTime>0) {
      frame=(timer/beatLength)%4;
    }

    offset=Commander.getFrameOffset(1065,6);
    Commander.drawAnimation(centerX+(offset>>16),baseY+(short)offset,1127,frame);

    if(previewKey>-1){
      offset=Commander.getFrameOffset(1065,previewKey);
      Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,keyDownSprites[previewKey],0,false);
    }
    if(pendingKey>-1){
      offset=Commander.getFrameOffset(1065,pendingKey);
      Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,keyUpSprites[pendingKey],0,false);
    }

    if(missFlash>0){
      offset=Commander.getFrameOffset(1065,selectedKey);
      // missFlash starts at two beats minus 1 ms, so this is frame 0 in the first beat and 1 in
      // the second.
      Commander.drawAnimation(centerX+(offset>>16),baseY+(short)offset,1135,1-(missFlash/beatLength));
    }

    if(okFlash>0){
      int okSprite=1138;
      if(bonusHit) okSprite=1141;
      offset=Commander.getFrameOffset(1065,selectedKey);
      Commander.drawAnimation(centerX+(offset>>16),baseY+(short)offset,okSprite,1-(okFlash/beatLength));
    }

    offset=Commander.getFrameOffset(1065,4);
    Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,((timer/beatLength)&0x0001)==0x0001?665:664,0,false);

    int auraSprite;
    if(hitFlash>0){
      offset=Commander.getFrameOffset(1065,selectedKey);
      auraSprite=662;
    } else {
      offset=Commander.getFrameOffset(1065,5);
      auraSprite=663;
    }
    Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,auraSprite,0,false);

    //GUI
    centerX=Commander.getUsableWidth()>>1;
    baseY=0;
    Commander.drawFrame(centerX,baseY,1067,0,false);
    offset=Commander.getFrameOffset(1067,0);
    // multiplierLevel 1..5 picks one of five frames.
    Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,countSprites[multiplierLevel-1],0,false);
    for(int i=0;i<chainLength;i++){
      offset=Commander.getFrameOffset(1067,i+1);
      Commander.drawFrame(centerX+(offset>>16),baseY+(short)offset,659,0,false);
    }

  }

  /**
   * Per frame: runs the flash timers, then counts down either the open prompt's bonus window or
   * the cooldown to the next prompt; at 30 s judges score against possibleScore.
   */
  public static final void updateRhythmGame() {
    int centerX=Commander.screenWidth>>1;
    int baseY=Commander.screenHeight;
    int frameTime=Commander.frameTime;

    timer+=frameTime;
    hitFlash-=frameTime;
    missFlash-=frameTime;
    okFlash-=frameTime;
    comboDisplayTime-=frameTime;

    // Fires once, on the frame comboDisplayTime crosses zero after a chain was cashed.
    if (chainCashed && comboDisplayTime+frameTime>0 && comboDisplayTime<0){
      chainCashed=false;
      int offset=Commander.getFrameOffset(1065,7);
      burstEffect.spawn(10,centerX+(offset>>16),(baseY+(short)offset),25,5,1000,100);
    }
    if(okFlash<0) bonusHit=false;

    // When the bonus window runs out the overshoot is taken off the cooldown so prompts keep their
    // spacing.
    if(bonusTimer>0){
      if((bonusTimer-=frameTime)<=0){
        cooldown+=bonusTimer;
      }
    } else if((cooldown-=frameTime)<0){
      // Starts a prompt: the window is one beat less the cooldown overshoot. The preview becomes
      // the pending prompt, replacing any unanswered one with no penalty.
      bonusTimer=beatLength+cooldown;
      cooldown=beatLength*3;

      pendingKey=previewKey;
      // Draws a new preview that differs from the pending prompt; with both at -1 the first cycle
      // only sets a preview.
      while(pendingKey==previewKey){
        previewKey=(Math.abs(GameScreen.nextRandom()))%keyCodes.length;
      }

      promptCount++;
    }

    if(timer>=30000){
      if (GameScreen.gameMode!=1 && GameScreen.roundPhase!=8) GameScreen.minigame=-1;

      finalScore=score;
      if (GameScreen.gameMode==0) {
        // 6 per prompt. Example: 30 prompts give 180, needing 126.
        possibleScore=(promptCount<<1)*3;
        if(finalScore>=(possibleScore*70)/100) {
          GameScreen.rewardMinigame((byte)3);
          return;
        }
        GameScreen.hudReturnPending=true;
        GameScreen.addMessage(551,-1,5);
        return;
      }
      Commander.setState(48);
    }
  }

  /**
   * Keys 1..4 press buttons 2, 1, 0, 3 and are judged against the pending prompt; key 7 cashes a
   * full chain into the next multiplier level or, without one, resets the chain and multiplier.
   */
  public static final void onRhythmKey(int keyCode) {
    int centerX=Commander.screenWidth>>1;
    int baseY=Commander.screenHeight;
    int offset;

    switch(keyCode){
      case 1 : offset=Commander.getFrameOffset(1065,2); selectedKey=2; break;
      case 2 : offset=Commander.getFrameOffset(1065,1); selectedKey=1; break;
      case 3 : offset=Commander.getFrameOffset(1065,0); selectedKey=0; break;
      case 4 : offset=Commander.getFrameOffset(1065,3); selectedKey=3; break;
      case 7 :
        if (chainReady){
          // At level 5 the chain stays full, so the next hit makes it ready again.
          if (++multiplierLevel>5) { multiplierLevel=5; }
          else chainLength=0;
          chainCashed=true;
        } else {
          chainLength=0;
          multiplierLevel=1;
        }
        chainReady=false;
        comboDisplayTime=(beatLength<<1)-1;
        return;
      default :
        return;
    }
    // A hit needs the code for the pending prompt; clearing pendingKey stops it scoring twice.
    if (pendingKey>-1 && keyCode==keyCodes[pendingKey]){
      hitCount++;
      if(chainLength<5) chainLength++;
      if(chainLength>=5) chainReady=true;
      hitFlash=beatLength;
      okFlash=(beatLength<<1)-1;
      pendingKey=-1;

      // 2 per level, plus 3 per level inside the bonus window. Example: level 3 in the window
      // gives 6+9 = 15.
      score+=2*multiplierLevel;
      if(bonusTimer>0){
        score+=(3*multiplierLevel);
        bonusHit=true;
      }

      if(bonusTimer>0){
        textEffect.text="+"+(3*multiplierLevel);
        textEffect.spawnArc(1,centerX+(offset>>16),baseY+(short)offset,40,0,180,0,beatLength<<2,0);
        textEffect.text=Commander.getText(546);
        textEffect.spawnArc(1,centerX+(offset>>16),baseY+(short)offset-15,40,0,180,0,beatLength<<2,0);
        return;
      }

      textEffect.text=Commander.getText(547);
      textEffect.spawnArc(1,centerX+(offset>>16),baseY+(short)offset,40,0,180,0,beatLength<<2,0);
      return;
    }
    // Any other press resets the chain and multiplier and costs 1.
    chainLength=0;
    multiplierLevel=1;
    chainReady=false;
    misses++;
    hitFlash=beatLength;
    missFlash=(beatLength<<1)-1;

    score--;

    textEffect.text=Commander.getText(549);
    textEffect.spawnArc(1,centerX+(offset>>16),baseY+(short)offset,40,0,180,0,beatLength<<2,0);
  }

  /**
   * Builds the next batch of notes, each in lane 0..2, with one in four avoid notes, ending with a
   * bonus note or hiding a shield note inside, then rewinds scrollPos to leadTime.
   */
  private static void generateNotes() {
    // 15..20 notes, capped at notesLeft.
    if((noteCount=Math.abs(GameScreen.nextRandom()%6)+15)>notesLeft) noteCount=notesLeft;
    Math.abs(GameScreen.nextRandom()%2); // consumes a random value
    int specialKind;
    // specialKind 2 ends the batch with a bonus note (kind 2); specialKind 3 puts a shield note
    // (kind 3) inside it.
    if(noteCount>3&&noteCount!=notesLeft) specialKind=(Math.abs(GameScreen.nextRandom()%2))+2;
    else specialKind=2;

    int fillCount=noteCount-1;
    int shieldIndex=-1;

    if (specialKind==3){
      fillCount++;
      // With specialKind 3, fillCount equals noteCount and the shield sits at index
      // 1..noteCount-4. The noteCount>3 check keeps the modulus positive.
      shieldIndex=(Math.abs(GameScreen.nextRandom()%(fillCount-4))+1);
    }

    for(int i=0;i<fillCount;i++){
      boolean differs;
      do {
        // Redraws while the lane equals all three recent lanes, so no lane comes four times
        // running.
        noteKeys[i]=Math.abs(GameScreen.nextRandom()%3);
        differs=false;
        for(int recent=0;recent<3;recent++){
          if(noteKeys[i]!=recentKeys[recent]) differs=true;
        }
      } while (!differs);

      for(int recent=0;recent<2;recent++){
        recentKeys[recent]=recentKeys[recent+1];
      }
      recentKeys[2]=noteKeys[i];

      if(specialKind==3&&i==shieldIndex) {
        noteKinds[i]=specialKind;
        shieldNoteCount++;
      } else {
        if(Math.abs(GameScreen.nextRandom()%4)==0){
          noteKinds[i]=1;
          avoidNoteCount++;
        } else {
          noteKinds[i]=0;
          normalNoteCount++;
        }

      }
    }
    if(specialKind==2){
      // The bonus note takes any lane.
      noteKeys[noteCount-1]=Math.abs(GameScreen.nextRandom()%3);
      noteKinds[noteCount-1]=specialKind;
      bonusNoteCount++;
    }
    batchCount++;
    // scrollPos has 8 fraction bits and starts leadTime ms of scrolling right of the hit line.
    // Example: 91 px/s over 3000 ms is 273 px.
    scrollPos=(scrollSpeed*(leadTime)<<8)/1000;
  }

  /**
   * Lays out the note lane beside the optional side bar, derives speed and spacing from the lane
   * width and stage, builds the first batch and sets a 300 ms pose interval.
   */
  public static final void initNoteGame() {

    panelX=(Commander.getBarLayout()==3 )?(Commander.getSideBarWidth()):(0);
    // Lane start is 64% of the panel x plus the frame offset.
    laneOffsetX=((panelX+(Commander.getFrameOffset(1062,0)>>16))<<6)/100;
    int laneScale=95;

    if(GameScreen.stage>5) laneScale+=5;

    recentKeys[0]=-1;
    recentKeys[1]=-1;
    recentKeys[2]=-1;

    keyHeldLast=false;
    batchCount=-1;
    leadTime=3000;
    speedBoost=0;
    // Example: width 240 and offset 0 give hitRange 30 and scrollSpeed 96 scaled to 91 px/s at
    // 95%.
    laneWidth=Commander.screenWidth-laneOffsetX;
    hitRange=laneWidth/8;
    scrollSpeed=2*laneWidth/5;
    scrollSpeed=(scrollSpeed*laneScale)/100;
    noteSpacing=600-(GameScreen.stage*24);
    // ms between notes, 600 minus 24 per stage, stretched so notes keep their pixel gap. Example:
    // stage 1 gives 576*96/91 = 607.
    noteSpacing=(noteSpacing*(2*laneWidth/5 ))/scrollSpeed;
    // Notes in the session. Example: 607 ms spacing gives 42.
    notesLeft=25500/noteSpacing;

    shieldTimer=0;
    streak=0;
    doubleTimer=0;
    lastNoteKind=-1;
    lastNoteKey=-1;
    holdState=0;
    noteMultiplier=1;
    holdLit=false;
    endTimer=0;

    bonusNoteCount=0;
    shieldNoteCount=0;
    normalNoteCount=0;
    avoidNoteCount=0;
    laneFlash[0]=0;
    laneFlash[1]=0;
    laneFlash[2]=0;

    generateNotes();
    // Same start as leadTime 3000 in generateNotes.
    scrollPos=(scrollSpeed*3000<<8)/1000;

    timer=0;
    currentScore=0;
    possibleNoteScore=0;

    // Panel sits 54 px above the bottom, above the top bar in layout 2.
    panelY=Commander.screenHeight-((Commander.getBarLayout()==2)?(Commander.getTopBarHeight()):(0))-54;
    GameScreen.poseInterval=300;
    GameScreen.minigame=4;

    if(GameScreen.roundPhase==3) {
      int msgTxtIdx=(Math.abs(GameScreen.nextRandom()%2)==0)?151:152;
      short messageImage=-1;

      if(GameScreen.judgeIcons!=null) {
        if(GameScreen.stage>0 && GameScreen.stage<=4) messageImage=GameScreen.judgeIcons[GameScreen.stageJudge];
        else messageImage=GameScreen.judgeIcons[Math.abs((GameScreen.nextRandom()%4))];
      }

      GameScreen.addMessage(msgTxtIdx,messageImage,new String[] {Commander.getText(167)},0);

      if(GameScreen.stage==0) GameScreen.noteIntroPending=true;
      if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)1);
      return;
    }

    if(Commander.getCurrentMusic()!=67) Commander.playMusic(67,-1);

    GameScreen.addMessage(70,-1,5);
  }

  /**
   * When the head continues a hold, draws the stretch from the previous note to it, as a bar or as
   * fill frames to match the two passes in drawNoteGame.
   */
  private static final void drawHeldNote(int panelTop,boolean drawBars) {
    if(noteKeys[0]==lastNoteKey&&noteKinds[0]==0&&lastNoteKind==0){
      int noteX=(scrollPos>>8)+laneOffsetX;
      int noteY=panelTop+(short)Commander.getFrameOffset(1062,lastNoteKey);
      int spacingX=Commander.getImageSize(617,0)*6/5;
      // Gap in px. Example: 607 ms at 91 px/s gives 55 px.
      int noteGap=noteSpacing*scrollSpeed/1000;
      if (drawBars) {
        drawHoldBar(noteX-noteGap+(spacingX>>2),noteX+(spacingX>>1)+spacingX,noteY,true);
        return;
      }
      for(int x=noteX+spacingX-noteGap;x<noteX;x+=spacingX)
        Commander.drawFrame(x,noteY,617,0,false);
    }
  }

  /**
   * Draws each note at its scroll x; a normal note followed by a normal note in the same lane is
   * drawn as a hold, bar in the first pass and fill frames in the second.
   */
  private static final void drawNotes(int panelTop,boolean drawBars) {
    int noteGap=noteSpacing*scrollSpeed/1000;
    for(int i=0;i<noteCount;i++){
      int noteX=(scrollPos>>8)+noteGap*i+laneOffsetX;
      int noteY=panelTop+(short)Commander.getFrameOffset(1062,noteKeys[i]);
      if(noteKinds[i]==0){
        if(i<noteCount-1&&noteKeys[i]==noteKeys[i+1]&&noteKinds[i]==0&&noteKinds[i+1]==0){
          int spacingX=Commander.getImageSize(617,0)*6/5;
          boolean headHold=false;
          // Marks the hold that starts at the head and is being played now.
          if(noteKeys[0]==lastNoteKey&&noteKinds[0]==0&&lastNoteKind==0&&i==0
             &&noteKeys[0]==noteKeys[i]&&noteKeys[i]==noteKeys[i+1]
             &&noteKinds[i]==0&&noteKinds[i+1]==0){
            headHold=true;
          }
          if (drawBars) {
            drawHoldBar(noteX+(spacingX>>2),(noteX+noteGap)+(spacingX>>1)+spacingX,noteY,headHold);
          }
          else{
            for(int x=noteX+spacingX;x<noteX+noteGap;x+=spacingX)
              Commander.drawFrame(x,noteY,617,0,false);
          }
        }
        Commander.drawFrame(noteX,noteY,617,0,false);
      }
      else if(noteKinds[i]==1) Commander.drawFrame(noteX,noteY,618,0,false);
      else if (noteKinds[i]==2) Commander.drawFrame(noteX,noteY,623,0,false);
      else if (noteKinds[i]==3) Commander.drawFrame(noteX,noteY,624,0,false);
    }
  }

  /**
   * Draws the panel, lit lanes and separators, then notes clipped to the lane in two passes so
   * bars lie beneath heads, then the multiplier.
   */
  public static final void drawNoteGame(Graphics g) {
    int screenX=panelX;
    int screenY=panelY;

    Commander.drawFrame(screenX,screenY,620,0,false);

    for(int i=0; i<3; i++){
      if (laneFlash[i]>0){
        Commander.drawFrame(panelX+(Commander.getFrameOffset(1062,i)>>16),panelY+(short)Commander.getFrameOffset(1062,i),610,0,false);
      }
    }

    //lane separators
    screenX+=37;
    // Clips to the scrolling area right of the hit line.
    g.setClip(screenX,screenY,Commander.screenWidth-screenX,Commander.screenHeight-screenY);
    for(int x=screenX;x<Commander.screenWidth;x+=18){
      Commander.drawFrame(x,screenY,621,0,false);
    }
    // Bars first, heads second.
    drawHeldNote(screenY,true);
    drawNotes(screenY,true);
    drawHeldNote(screenY,false);
    drawNotes(screenY,false);

    //RESET CLIPPING
    g.setClip(0,0,Commander.screenWidth,Commander.screenHeight);
    int displayX=22;
    int displayY=panelY-34-(16);
    Commander.drawFrame(displayX,displayY,1067,0,false);
    int offset=Commander.getFrameOffset(1067,0);
    Commander.drawFrame(displayX+(offset>>16),displayY+(short)offset,countSprites[noteMultiplier-1],0,false);
  }

  /**
   * Tiles the bar from startX to endX, lit only for the hold being played while held.
   */
  private static void drawHoldBar(int startX,int endX,int centerY,boolean headHold) {
    int barSprite=615;

    if(holdLit&&headHold) barSprite=612;

    int step=Commander.getImageSize(barSprite,0);
    for(int x=startX;x<endX;x+=step) Commander.drawFrame(x,centerY,barSprite,0,false);
  }

  /**
   * Per frame: scrolls notes, judges the head against held keys, scores, consumes it and advances
   * the batch; when all notes are gone, waits 1.5 s, computes the possible score and judges.
   */
  public static final void updateNoteGame() {
    boolean finished=false;

    for(int i=0;i<3;i++){
      laneFlash[i]-=Commander.frameTime;
      if(laneFlash[i]<0) laneFlash[i]=0;
    }

    if(endTimer==0){
      if(shieldTimer>0){
        shieldTimer-=Commander.frameTime;
      }
      if(doubleTimer>0){
        doubleTimer-=Commander.frameTime;
      }

      // During a speed boost scrolling doubles and the clock runs 1.5 times as fast.
      timer+=Commander.frameTime+((speedBoost>0)?(Commander.frameTime/2):(0));
      scrollPos-=(Commander.frameTime*scrollSpeed<<8)/1000;
      if(speedBoost>0) scrollPos-=(Commander.frameTime*scrollSpeed<<8)/1000;
      int offsetX=scrollPos>>8;

      int headKey=noteKeys[0];
      int headKind=noteKinds[0];

      // Lane 0 uses keys 1/12, lane 1 keys 7/15, lane 2 keys 2/18.
      boolean anyKeyHeld=Commander.isKeyHeld(1)||Commander.isKeyHeld(2)||Commander.isKeyHeld(7)||Commander.isKeyHeld(12)||Commander.isKeyHeld(15)||Commander.isKeyHeld(18);
      boolean consumed=false;
      boolean penalised=false;
      boolean hit=false;
      boolean avoidHit=false;
      boolean holdDone=false;
      boolean onHold=false;
      holdLit=false;
      // The head is a hold's second note; holding its lane keeps state 1 and lights the lane.
      if(noteKeys[0]==lastNoteKey&&noteKinds[0]==0&&lastNoteKind==0){
        onHold=true;
        if(holdState==0) holdState=1;
        if((headKey==0&&(Commander.isKeyHeld(1)||Commander.isKeyHeld(12)))||(headKey==1&&(Commander.isKeyHeld(7)||Commander.isKeyHeld(15)))||(headKey==2&&(Commander.isKeyHeld(2)||Commander.isKeyHeld(18))))
        {
          hitEffect.spawn(8,panelX+37,panelY+(short)Commander.getFrameOffset(1062,headKey),8,4,400,250);
          holdLit=true;
          laneFlash[headKey]=500;
        } else holdState=2;
      } else{
        // A hold scores on the frame it ends, only if never released.
        if (holdState==1) holdDone=true;
        holdState=0;
      }
      if ((speedBoost-=Commander.frameTime)<0) speedBoost=0;
      // A press while the head note is within hitRange px of the line: the right lane hits, but an
      // avoid note penalises. A wrong lane costs only on the press itself, not while a key stays
      // down.
      if(!onHold && offsetX<=hitRange && anyKeyHeld){
        if((headKey==0&&(Commander.isKeyHeld(1)||Commander.isKeyHeld(12)))||(headKey==1&&(Commander.isKeyHeld(7)||Commander.isKeyHeld(15)))||(headKey==2&&(Commander.isKeyHeld(2)||Commander.isKeyHeld(18)))){
          if (headKind!=1){
            hit=true;
            consumed=true;
          } else {
            avoidHit=true;
            penalised=true;
            consumed=true;
          }

        } else if(!keyHeldLast){
          penalised=true;
        }
      }
      // A head reaching the line is consumed; a missed normal, bonus or shield costs 1, while
      // passed avoid notes and holds cost nothing.
      if(offsetX<=0) {
        consumed=true;
        if(headKind!=1&&!onHold){
          penalised=true;
        }
      }

      // Shield triples and double doubles, capped at 3.
      noteMultiplier=1;

      if(shieldTimer>0) noteMultiplier*=3;
      if(doubleTimer>0) noteMultiplier<<=1;
      if(noteMultiplier>3) noteMultiplier=3;

      if(holdDone){
        currentScore+=2*noteMultiplier;
        if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)0);
      }
      else if(hit){
        byte judgeIndex=(GameScreen.stage!=0&&GameScreen.stage<=4)?GameScreen.stageJudge:0;
        if(GameScreen.roundPhase==3&&(GameScreen.emblemStates[judgeIndex]==1||GameScreen.emblemStates[judgeIndex]==0)) GameScreen.randomizeEmblems((byte)1);
        // Normal 2 per multiplier, bonus a flat 5, shield starts 5 s of triple points.
        if(headKind==0){
          currentScore+=2*noteMultiplier;
          streak++;
        }
        if(headKind==2){
          currentScore+=5;
          streak++;
          GameScreen.bonusPosePending=true;
          String text=Commander.formatText(74,new String[] {"5"});
          textEffect.text=text;
          textEffect.spawnArc(1,panelX+37+(Commander.getStringWidth(83,text,0,text.length())>>1),panelY,20,0,180,10,2000,0);
          if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)0);
        }
        if(headKind==3){
          shieldTimer=5000;
          streak++;
          GameScreen.bonusPosePending=true;
          textEffect.text=Commander.getText(75);
          textEffect.spawnArc(1,panelX+37+(Commander.getStringWidth(83,Commander.getText(75),0,Commander.getText(75).length())>>1),panelY,20,0,180,10,2000,0);
          if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)0);
        }
        hitEffect.spawn(8,panelX+37,panelY+(short)Commander.getFrameOffset(1062,headKey),8,4,400,250);
        // Every tenth streak hit starts 5 s of double points; banners only for 10 and 20.
        if(streak%10==0&&streak!=0){
          doubleTimer=5000;
          if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)0);
          if(streak/10<=2){
            textEffect.text=Commander.formatText(73,new String[] {(streak/10)+"0","2"});
            int textX=panelX+37+(Commander.getStringWidth(83,Commander.getText(73),0,Commander.getText(73).length())>>1);
            textEffect.spawnArc(1,textX,panelY,30,0,180,10,2000,0);
            burstEffect.spawnArc(16,textX,panelY+(short)Commander.getFrameOffset(1062,headKey),23,2,180,90,2000,500);
          }
        }

      }
      else if(penalised){
        currentScore--;
        streak=0;
        if(GameScreen.roundPhase==3) GameScreen.randomizeEmblems((byte)2);
      }

      if(consumed){
        if(headKind==1&&penalised&&avoidHit){
          textEffect.text=Commander.getText(76);
          textEffect.spawnArc(1,panelX+37+(Commander.getStringWidth(83,Commander.getText(76),0,Commander.getText(76).length())>>1),panelY,20,0,180,10,2000,0);
          trailEffect.spawn(8,panelX+37,panelY+(short)Commander.getFrameOffset(1062,headKey),8,4,600,200);
          shieldTimer=0;
          doubleTimer=0;
        }
        // Consuming shifts the batch left, so scrollPos moves back one gap to keep the new head in
        // place.
        scrollPos+=(noteSpacing*scrollSpeed<<8)/1000;

        lastNoteKind=noteKinds[0];
        lastNoteKey=noteKeys[0];
        if(hit) laneFlash[lastNoteKey]=500;
        //SLIDE LEFT
        for(int shiftIdx=0;shiftIdx<noteCount+1;shiftIdx++){
          noteKeys[shiftIdx]=noteKeys[shiftIdx+1];
          noteKinds[shiftIdx]=noteKinds[shiftIdx+1];
        }
        noteCount--;
        // notesLeft counts notes left in the session. At zero the game ends 1.5 s later; otherwise
        // a new batch starts.
        notesLeft--;
        // When the batch empties a new one starts, or with no notes left the 1.5 s end wait
        // begins.
        if(noteCount<=0){
          if(notesLeft==0){
            endTimer=1500;
          } else generateNotes();
        }
      }
      if(avoidHit) speedBoost=3000;

      keyHeldLast=anyKeyHeld;
    }
    if(endTimer>0&&(endTimer-=Commander.frameTime)<=0){
      finished=true;
    }
    //TIME ENDED
    if(finished){
      timer=30000;
      // Example: leadTime 3000 and spacing 607 give longBonus 2 and shortBonus 0.
      int longBonus=(5000-leadTime)/noteSpacing*75/100;
      int shortBonus=(2500-leadTime)/noteSpacing*75/100;
      int extraStreaks=normalNoteCount/10-1;
      if(extraStreaks<0) extraStreaks=0;
      int extraShields=shieldNoteCount-1;
      if(extraShields<0) extraShields=0;
      possibleNoteScore=0;
      // 2 per normal, 5 per bonus, plus streak and shield extras.
      possibleNoteScore=possibleNoteScore+(normalNoteCount<<1);
      possibleNoteScore=possibleNoteScore+bonusNoteCount*5;
      possibleNoteScore=possibleNoteScore+(extraStreaks*shortBonus<<1);
      possibleNoteScore=possibleNoteScore+(extraShields*longBonus<<2);

      if(currentScore>possibleNoteScore) possibleNoteScore=currentScore;

      if(GameScreen.gameMode!=1&&GameScreen.roundPhase!=8) GameScreen.minigame=-1;

      if(GameScreen.gameMode==0) {
        // In roundPhase 3 the sequence game follows for stages above 0; stage 0 goes to state 57.
        if(GameScreen.roundPhase==3){
          resetEffects();
          if(GameScreen.stage>0) {
            initSequenceGame();
            return;
          }
          Commander.setState(57);
          return;
        }
        // possibleNoteScore is at least currentScore; passing needs 70% of it.
        if(currentScore>=(possibleNoteScore*70)/100) {
          GameScreen.rewardMinigame((byte)4);
          return;
        }
        GameScreen.hudReturnPending=true;
        GameScreen.addMessage(551,-1,5);
        return;
      }
      Commander.setState(48);
    }
  }

  // A* search with a binary heap of open nodes (1-based)
  private static boolean findPath(byte startX, byte startY, byte endX, byte endY, int pieceIdx) {
    // A* search from (startX,startY) to (endX,endY) over currentMap, on behalf of piece pieceIdx.
    // The ranking is hCost*10+gScore, with hCost a Manhattan distance in cells, so it is scaled by
    // 10 to match the 10-per-step cost. It returns true once the goal is first discovered, not
    // when it is popped. On return lastNode is the goal's index, or the start index if no route
    // exists.
    byte mapW = (byte) currentMap[0].length;
    byte mapH = (byte) currentMap.length;
    short startIndex = (short) (startY * mapW + startX);

    // Only nodeState is cleared; gScore, hCost and cameFrom are written for each cell when it is
    // opened, before they are read.
    for(int idx = 0; idx < mapW * mapH; idx++) nodeState[idx] = 0;

    hCost[startIndex] = (byte) (Math.abs(endX - startX) + Math.abs(endY - startY));
    gScore[startIndex] = 0;
    cameFrom[startIndex] = startIndex;
    nodeState[startIndex] = 2;
    openHeap[1] = startIndex;
    openCount = 1;
    closedCount = 0;
    lastNode = startIndex;

    while(openCount != 0) {
      short currentIndex = openHeap[1];
      byte currentRow = (byte) (currentIndex / mapW);
      byte currentCol = (byte) (currentIndex % mapW);

      nodeState[currentIndex] = 1;
      closedCount++;
      openCount--;

      // POPS TOP VALUE
      openHeap[1] = openHeap[openCount + 1];
      short heapChild = 1;

      // HEAP DOWN
      while(true) {
        short heapParent = heapChild;
        if((heapParent << 1) + 1 <= openCount) {
          // Picks the smaller child by hCost*10+gScore; ties move down.
          if(hCost[openHeap[heapParent]] * 10 + gScore[openHeap[heapParent]] >= hCost[openHeap[heapParent << 1]] * 10 + gScore[openHeap[heapParent << 1]])
            heapChild = (short) (heapParent << 1);
          if(hCost[openHeap[heapChild]] * 10 + gScore[openHeap[heapChild]] >= hCost[openHeap[(heapParent << 1) + 1]] * 10 + gScore[openHeap[(heapParent << 1) + 1]])
            heapChild = (short) ((heapParent << 1) + 1);
        } else if(heapParent << 1 <= openCount
            && hCost[openHeap[heapParent]] * 10 + gScore[openHeap[heapParent]] >= hCost[openHeap[heapParent << 1]] * 10 + gScore[openHeap[heapParent << 1]]) {
          heapChild = (short) (heapParent << 1);
        }

        if(heapParent == heapChild) break;

        // SWAP
        short swap = openHeap[heapParent];
        openHeap[heapParent] = openHeap[heapChild];
        openHeap[heapChild] = swap;
      }

      for(byte oy = -1; oy <= 1; oy++) {
        for(byte ox = -1; ox <= 1; ox++) {
          // No self, no corners
          if((oy != 0 || ox != 0) && (oy != -1 || ox != -1) && (oy != 1 || ox != -1)
              && (oy != -1 || ox != 1) && (oy != 1 || ox != 1)) {
            byte nx = (byte) (currentCol + ox);
            byte ny = (byte) (currentRow + oy);
            short neighborIndex = (short) (ny * mapW + nx);

            // For the four straight steps ox==±oy never holds, so only the plain blocked test
            // applies.
            if(!isBlocked(nx, ny, pieceIdx) && (ox != oy && ox != -oy || !isBlocked(nx, currentRow, pieceIdx) && !isBlocked(currentCol, ny, pieceIdx))
                && nodeState[neighborIndex] != 1) {
              int stepCost;
              // Straight steps cost 10.
              if(nx != currentCol && ny != currentRow) stepCost = 14;
              else stepCost = 10;
              short candidateG = (short) (stepCost + gScore[currentIndex]);

              if(nodeState[neighborIndex] == 2) { //already open
                // A cheaper route to an open cell re-parents it and sifts it up.
                if(candidateG < gScore[neighborIndex]) {
                  gScore[neighborIndex] = candidateG;
                  cameFrom[neighborIndex] = currentIndex;
                  for(short sortPos = 1; sortPos <= openCount; sortPos++) {
                    if(openHeap[sortPos] == neighborIndex) {
                      // HEAP UP
                      for(short up = sortPos; up != 1 && hCost[openHeap[up]] * 10 + gScore[openHeap[up]]
                          < hCost[openHeap[up >> 1]] * 10 + gScore[openHeap[up >> 1]]; up >>= 1) {
                        short swap = openHeap[up >> 1];
                        openHeap[up >> 1] = openHeap[up];
                        openHeap[up] = swap;
                      }
                      break;
                    }
                  }
                }
              } else {
                // The goal is closed as soon as it is reached.
                if(nx == endX && ny == endY) {
                  cameFrom[neighborIndex] = currentIndex;
                  nodeState[neighborIndex] = 1;
                  gScore[neighborIndex] = 0;
                  hCost[neighborIndex] = 0;
                  closedCount++;
                  lastNode = neighborIndex;
                  return true;
                }

                short heapPos = (short) (openCount + 1);
                openHeap[heapPos] = neighborIndex;
                nodeState[neighborIndex] = 2;
                gScore[neighborIndex] = candidateG;
                hCost[neighborIndex] = (byte) (Math.abs(endX - nx) + Math.abs(endY - ny));
                cameFrom[neighborIndex] = currentIndex;
                // HEAP UP
                for(; heapPos != 1 && hCost[openHeap[heapPos]] * 10 + gScore[openHeap[heapPos]]
                    <= hCost[openHeap[heapPos >> 1]] * 10 + gScore[openHeap[heapPos >> 1]]; heapPos >>= 1) {
                  short swap = openHeap[heapPos >> 1];
                  openHeap[heapPos >> 1] = openHeap[heapPos];
                  openHeap[heapPos] = swap;
                }
                openCount++;
              }
            }
          }
        }
      }
    }
    // No route; lastNode is still the start.
    return false;
  }

  /**
   * Copies the route found by findPath into routeCols/routeRows[pieceIdx], from start to goal. It
   * sets routeLength and rewinds routeIndex to 0.
   */
  private static boolean buildPath(int pieceIdx) {
    int[] colArr = routeCols[pieceIdx];
    int[] rowArr = routeRows[pieceIdx];
    byte mapW = (byte)currentMap[0].length;
    int routeEnd;

    short probe = lastNode;
    // Counts nodes back to the start, whose cameFrom is itself. Example: a goal two steps away
    // gives 3. Index 0 is a wall corner.
    if (probe>0){
      int count=0;
      while(true){
        count++;
        if(probe==cameFrom[probe]) break;
        probe=cameFrom[probe];
      }
      routeEnd=count;
    } else routeEnd=1;

    int chainNodes=routeEnd;
    if(routeEnd <= 0) return false;

    // nodes beyond the route capacity are skipped, the rest is written from the back
    int extra = chainNodes - (colArr.length - 1);
    if(extra > 0) {
      routeEnd = colArr.length - 1;
    } else {
      routeEnd = chainNodes;
    }
    routeLength[pieceIdx] = routeEnd;
    routeIndex[pieceIdx] = 0;

    short node = lastNode;
    routeEnd--;
    while(true) {
      if(extra <= 0) {
        // Converts a cell index back to column and row.
        colArr[routeEnd] = node % mapW;
        rowArr[routeEnd] = node / mapW;
        routeEnd--;
      } else {
        extra--;
      }
      if(node == cameFrom[node]) return true;
      node = cameFrom[node];
    }
  }

  /**
   * True for cells outside the map or with a nonzero map value. The cursor's cell also counts as
   * blocked while piece pieceIdx is close to it. Without this, every off-map neighbour would be
   * indexed.
   */
  private static boolean isBlocked(int nx,int ny,int pieceIdx){
    byte mapW = (byte)currentMap[0].length;
    byte mapH = (byte)currentMap.length;

    // Off-map cells count as blocked.
    if(nx >= 0 && ny >= 0 && nx < mapW && ny < mapH){
      if(currentMap[ny][nx] != 0) {
        return true;
      }
      if(nx == cursorCol && ny == cursorRow) {
        int dx = pieceCol[pieceIdx] - cursorCol;
        int dy = pieceRow[pieceIdx] - cursorRow;
        int d2 = dx * dx + dy * dy;
        // Within two cells straight or one diagonal.
        if(d2 < 5) {
          return true;
        }
      }
      return false;
    }

    return true;
  }
}
