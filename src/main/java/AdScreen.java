/*
 * Declares the state and constant tables of one class that has no methods here. A few per-instance
 * fields (the two Menu references, mode, barFrame and the splash fields) sit beside a large set
 * of static fields, so counters, flags, cursors and progress arrays are shared by every instance
 * and outlive any one of them. Most of the code is final int or short tables whose rows line up by
 * position, such as text ids with their two-entry choice pairs, or slot frame rows with the
 * portrait list. Mutable arrays like grades, detailFlags and messageQueue are sized here and start
 * filled with Java defaults: zeros, false or null.
 */
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can add to or override this state; anything that needs these
 * tables works through this class.
 */
public final class AdScreen 
{
     
    /**
     * Starts null, unlike panel, so it holds nothing until assigned.
     */
    private Menu       menu    = null;
    /**
     * Field initializers run before any constructor body, so each new AdScreen builds its own Menu
     * here; the reference can never be replaced afterwards.
     */
    private final Menu panel    = new Menu();
    private static byte hintCounter;
    private static int lastScreenId;
    private static byte confirmedIndex;
    private static boolean paused;
    private static boolean startAfterWipe;
    /**
     * Instance field starting at 1, so every new AdScreen begins at this value, while the static
     * fields keep whatever an earlier instance left in them.
     */
    private int mode = 1;
    private static byte helpTopic;
    private static byte adRow = 0;
    private static final int[] sideNameIds = { 123, 122 };
    /**
     * Two rows of six consecutive ids; the first row, 40 to 45, holds higher values than the
     * second, 34 to 39.
     */
    private static final int[][] playerNameIds = { 
        { 40, 41, 42, 43, 44, 45 }, 
        { 34, 35, 36, 37, 38, 39 } 
    };
    private static final int[] talentNameIds = { 118, 116, 117, 119, 120 };
    private static final int[] statNameIds = { 68, 66, 67, 65, 69 };
    private static byte mainStat;
    private static final int[] levelTextIds = { 156, 157, 158, 160, 161, 162, 163, 164, 165, 166 };
    /**
     * Each entry equals index 2 of the matching slot frame table, for example 729 is
     * slot0FrameIds[2] and 719 is slot1FrameIds[2]. Being public and final only fixes
     * the reference; other code can still overwrite the shorts inside.
     */
    public static final short[] portraitIds = { 729, 719, 734, 724 };
    /**
     * Fourteen entries, matching the fourteen pairs in eventChoiceIds; each pair holds the two ids
     * right after its text id, for example 195 is followed by {196, 197}.
     */
    private static final int[] eventTextIds = {195,198,201,204,207,210,213,216,219,222,225,228,231,234};
    private static final int[][] eventChoiceIds = { {196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
    {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236} };
    /**
     * Entries are not in ascending order, but each still pairs with the next two ids in
     * specialEventChoiceIds at the same index, for example 249 with {250, 251}.
     */
    private static final int[] specialEventTextIds = { 249, 237, 240, 246, 243 };
    private static final int[][] specialEventChoiceIds = { {250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245} };
    /**
     * The text-plus-next-two pattern only partly holds across the talent tables: here 170 goes with
     * {171, 172}, but in secondTalentEventTextIds the same 170 sits beside {176, 177}.
     */
    private static final int[] firstTalentEventTextIds = { 170, 173 };
    private static final int[][] firstTalentChoiceIds = { {171, 172}, {174, 175} };
    private static final int[] secondTalentEventTextIds = { 170, 178 };
    private static final int[][] secondTalentChoiceIds = { {176, 177}, {179, 180} };
    private static final int[] thirdTalentEventTextIds = { 181, 173 };
    private static final int[][] thirdTalentChoiceIds = { {182, 183}, {184, 185} };
    /**
     * Holds the same ids as firstTalentEventTextIds but is a separate array with its own choice
     * pairs, so changing one does not change the other.
     */
    private static final int[] fourthTalentEventTextIds = { 170, 173 };
    private static final int[][] fourthTalentChoiceIds = { {186, 187}, {188, 189} };
    private static final int[] fifthTalentEventTextIds = { 190, 170 };
    private static final int[][] fifthTalentChoiceIds = { {191, 192}, {193, 194} };
    private static int portraitIndex;
    private static int eventIndex;
    private static byte[] eventPool;
    private static byte faceRow;
    private static int gaugeTimer;
    private static final int[] idleFrames = { 13, 14, 15, 16, 17 };
    private static byte[] idleFrameIndices;
    private static int blinkFrame;
    private static boolean blinkRising;
    private static int animTimer;
    private static int savedScreenId;
    /**
     * Starts at -1, unlike the other int state that Java zero-fills, so this starting value is
     * distinct from a menu index of 0.
     */
    private static int savedMenuIndex = -1;
    private static int savedMenuOffset = 0;
    private int barFrame = 0;
    /**
     * Final and null, so this field is always null.
     */
    private static final short[] emptyIds = null;
    private int splashIndex;
    private long startTime;
    /**
     * One of four parallel two-entry arrays with splashColors, splashFrameIds and splashTimeouts; all
     * four must keep the same length so that a single step index can address each of them.
     */
    private static final int[] splashResourceIds = { 12, 13 };
    private static final int[] splashColors = { 0xFFFFFF, 0xFFFFFF };
    private static final int[] splashFrameIds = { 188, 538 };
    private static final int[] splashTimeouts = { 3000, 3000 };
    private boolean pauseRequested;
    private static boolean popupShown;
    private static byte popupType;
    private static byte messageCount;
    private static int popupMessageId;
    /**
     * Starts at -1 rather than the zero default, so image id 0 is not taken for an image when
     * there is none.
     */
    private static int popupImageId = -1;
    /**
     * Five rows of three ints, all zero at start; messageArgs has five rows of five Strings,
     * all null until they are filled in.
     */
    private static int[][] messageQueue = new int[5][3];
    private static String[][] messageArgs = new String[5][5];
    private static String[] popupArgs;
    public static byte gameMode; 
    public static byte level;
    private static byte roundLevel;
    public static byte roundPhase;
    private static byte[] detailFlags = new byte[2]; 
    private static boolean detailSeen = false; 
    private static String[] detailLines;
    /**
     * Nine consecutive ids written in hex, from 0x01dd to 0x01e5.
     */
    private static final int[] detailTextIds = { 0x01dd, 0x01de, 0x01df, 0x01e0, 0x01e1, 0x01e2, 0x01e3, 0x01e4, 0x01e5 };
    private static final short[] detailIconIds = new short[]{ 550, 551, 552, 553};
    private static byte recordIndex;
    private static String[][] recordArgs; 
    private static boolean recordArgsBuilt = false;
    private static boolean recordsSeen = false;
    private static byte talent;
    private static byte freePoints;
    private static byte unitCount;
    public static byte[][] units;
    private static final int[][] companionNameIds = { 
        { 55, 56, 57, 58, 59, 60, 61, 62, 63 },
        { 46, 47, 48, 49, 50, 51, 52, 53, 54 }
    };
    /**
     * Thirteen rows of five bytes, using only the values 0, 1 and 2; every row must keep five
     * entries for anything that indexes across it by column.
     */
    private static final byte[][] statPresets = {
        { 0, 0, 0, 0, 0 },
        { 1, 0, 0, 0, 0 },
        { 0, 1, 1, 0, 0 },
        { 0, 0, 1, 0, 0 },
        { 0, 0, 0, 1, 1 },
        { 1, 1, 0, 0, 1 },
        { 1, 1, 0, 1, 0 },
        { 1, 1, 1, 0, 0 },
        { 1, 0, 1, 0, 1 },
        { 0, 0, 1, 2, 0 },
        { 0, 2, 2, 0, 0 },
        { 1, 1, 1, 1, 1 },
        { 2, 0, 0, 0, 2 },
    };
    private static byte[][] extraUnits;
    /**
     * Not final, so the array reference itself can be replaced, and its five two-letter codes can
     * be edited in place.
     */
    private static String[] languageCodes = { "EN", "FR", "ES", "DE", "IT" };
    private static String defaultLanguage = "";
    private static int adColumn;
    private static int adCount = 0;
    private static Image[][] adImages; 
    /**
     * Starts at 1 while adCount starts at 0, so the two counters do not begin in step with each
     * other.
     */
    private static int adLocaleCount = 1; 
    private static String[] adLocales = null; 
    private static String[][] adImageUrls; 
    private static String[][] adDescriptions; 
    private static String[][] adUrls; 
    private static boolean adsLoaded = false;
    private static int centerX;
    private static int baseY;
    private static boolean needsRedraw = true;
    private static boolean choicesSwapped;
    private static boolean specialEvent;
    private static boolean resultShown;
    private static boolean nextPhasePending;
    public static byte activeSlot;
    private static byte[] slotStates = new byte[4];
    /**
     * Six entries per slot; index 2 of each of these four arrays is repeated in
     * portraitIds, so edits there must be mirrored.
     */
    private static final short[] slot0FrameIds = new short[]{235, 727, 729, 728, 725, 726};
    private static final short[] slot1FrameIds = new short[]{221, 717, 719, 718, 715, 716};
    private static final short[] slot2FrameIds = new short[]{242, 732, 734, 733, 730, 731};
    private static final short[] slot3FrameIds = new short[]{228, 722, 724, 723, 720, 721};
    private static int slotBlinkTime = 0;
    private Menu infoBox;
    private static int countdownTimer;
    private static byte countdownSteps;
    private static final short groundTileIds[] = { 618, 619, 620, 621, 622 };
    private static byte[] groundTiles;
    private static int animOffset;
    private static boolean animating;
    private static byte animStep;
    private static byte lowerPose;
    /**
     * Each row has ten ids in which positions 1 and 3, 2 and 4, and 7 and 8 repeat, for example
     * 270, 271, 270, 271. altBodyFrames and the leg, arm and gear tables follow the same repeat
     * pattern in rows of nine or ten.
     */
    private static final short bodyFrames[][] = {
        { 265, 270, 271, 270, 271, 267, 268, 266, 266, 269 },
        { 735, 740, 741, 740, 741, 737, 738, 736, 736, 739 }
    };
    private static final short altBodyFrames[][] = {
        { 74, 78, 79, 78, 79, 75, 76, 77, 77 },
        { 658, 662, 663, 662, 663, 659, 660, 661, 661 }
    };
    private static byte upperPose;
    /**
     * Seven rows of four ids; rows 3 to 6 are identical in hairFrames and altHairFrames, and
     * only rows 0 to 2 differ.
     */
    private static final short hairFrames[][] = {
        { 375, 376, 377, 374 }, { 379, 380, 381, 378 }, { 383, 384, 385, 382 },
        { 636, 637, 638, 635 }, { 640, 641, 642, 639 }, { 644, 645, 646, 643 }, { 648, 649, 650, 647 }
    };
    private static final short altHairFrames[][] = {
        { 173, 174, 175, 173 }, { 176, 177, 178, 176 }, { 179, 180, 181, 179 },
        { 636, 637, 638, 635 }, { 640, 641, 642, 639 }, { 644, 645, 646, 643 }, { 648, 649, 650, 647 }
    };
    /**
     * Each row starts and ends on the same id with the middle two equal, for example {386, 387,
     * 387, 386}, so it runs forward and back.
     */
    private static final short headFrames[][] = {
        { 386, 387, 387, 386 }, { 388, 389, 389, 388 }, { 390, 391, 391, 390 },
        { 781, 782, 782, 781 }, { 783, 784, 784, 783 }, { 785, 786, 786, 785 }
    };
    private static final short altHeadFrames[][] = {
        { 182, 183, 183, 182 }, { 184, 185, 185, 184 }, { 186, 187, 187, 186 },
        { 703, 704, 704, 703 }, { 705, 706, 706, 705 }, { 707, 708, 708, 707 }
    };
    private static byte facePose;
    /**
     * Six rows of thirteen ids each; the small table has the same shape, so a row and column pair
     * that is valid in one is valid in the other.
     */
    private static final short faceFrames[][] = {
        { 346, 337, 347, 335, 336, 338, 339, 340, 341, 342, 343, 344, 345 },
        { 359, 350, 360, 348, 349, 351, 352, 353, 354, 355, 356, 357, 358 },
        { 372, 363, 373, 361, 362, 364, 365, 366, 367, 368, 369, 370, 371 },
        { 753, 744, 754, 742, 743, 745, 747, 746, 748, 749, 750, 751, 752 },
        { 766, 757, 767, 755, 756, 758, 760, 759, 761, 762, 763, 764, 765 },
        { 779, 770, 780, 768, 769, 771, 773, 772, 774, 775, 776, 777, 778 }
    };
    private static final short altFaceFrames[][] = {
        { 145, 136, 146, 134, 135, 137, 138, 139, 140, 141, 142, 143, 144 },
        { 158, 149, 159, 147, 148, 150, 151, 152, 153, 154, 155, 156, 157 },
        { 171, 162, 172, 160, 161, 163, 164, 165, 166, 167, 168, 169, 170 },
        { 675, 666, 676, 664, 665, 667, 669, 668, 670, 671, 672, 673, 674 },
        { 688, 679, 689, 677, 678, 680, 682, 681, 683, 684, 685, 686, 687 },
        { 701, 692, 702, 690, 691, 693, 695, 694, 696, 697, 698, 699, 700 }
    };
    /**
     * Three rows per leg, arm or gear table, each built like bodyFrames, so the same frame position
     * addresses every one of these tables.
     */
    private static final short[][] legFrames = new short[][]{
        { 321, 326, 327, 326, 327, 323, 324, 322, 322, 325 },
        { 300, 305, 306, 305, 306, 302, 303, 301, 301, 304 },
        { 307, 312, 313, 312, 313, 309, 310, 308, 308, 311 }
    };
    private static final short[][] altLegFrames = new short[][]{
        {104, 108, 109, 108, 109, 105, 106, 107, 107},
        {80, 84, 85, 84, 85, 81, 82, 83, 83},
        {98, 102, 103, 102, 103, 99, 100, 101, 101}
    };
    private static final short[][] armFrames = new short[][]{
        { 314, 319, 320, 319, 320, 316, 317, 315, 315, 318 },
        { 286, 291, 292, 291, 292, 288, 289, 287, 287, 290 },
        { 272, 277, 278, 277, 278, 274, 275, 273, 273, 276 }
    };
    private static final short[][] altArmFrames = new short[][]{
        {92, 96, 97, 96, 97, 93, 94, 95, 95},
        {110, 114, 115, 114, 115, 111, 112, 113, 113},
        {116, 120, 121, 120, 121, 117, 118, 119, 119}
    };
    private static final short[][] gearFrames = new short[][]{
        { 293, 298, 299, 298, 299, 295, 296, 294, 294, 297 },
        { 328, 333, 334, 333, 334, 330, 331, 329, 329, 332 },
        { 279, 284, 285, 284, 285, 281, 282, 280, 280, 283 }
    };
    private static final short[][] altGearFrames = new short[][]{
        {86, 90, 91, 90, 91, 87, 88, 89, 89},
        {128, 132, 133, 132, 133, 129, 130, 131, 131},
        {122, 126, 127, 126, 127, 123, 124, 125, 125}
    };
    /**
     * Public and final, but the bytes inside can still be overwritten by other code.
     */
    public static final byte poseThreeBodyFrames[] = {0x7, 0x8, 0x7};
    private static final byte poseOneArmFramesA[] = {0x1, 0x0};
    private static final byte poseOneArmFramesB[] = {0x0, 0x0};
    public static final byte poseOneBodyFrames[] = {0x1, 0x2};
    private static final byte poseTwoArmFramesA[] = {0x2, 0x0};
    private static final byte poseTwoArmFramesB[] = {0x0, 0x0};
    public static final byte poseTwoBodyFrames[] = {0x3, 0x4};
    private static final byte poseZeroArmFrames[] = {0x1, 0x3, 0x2};
    public static final byte poseZeroBodyFramesA[] = {0x5, 0x6, 0x9};
    public static final byte poseZeroBodyFramesB[] = {0x5, 0x6};
    /**
     * Row lengths here are 3, 2, 2 and 3, while upperOffsetsB rows are 2, 2, 2 and 3, so
     * the two tables line up only in their last row.
     */
    private static final byte upperOffsetsA[][] = {{0xC, 0xE, 0xF},
                                    {0x0, 0x2},
                                    {0x4, 0x6},
                                    {0x9, 0xA, 0x9}};
    private static final byte upperOffsetsB[][] = {{-0x1, 0x2},
                                    {-0x1, 0x1},
                                    {-0x1, 0x4},
                                    {0x7, 0x9, 0x7}};
    private static byte upperX;
    private static byte upperY;
    private static byte lowerX;
    private static byte lowerY;
    public static int lastY;
    private static int poseTimer;
    public static int poseDelay;
    public static boolean forceFinalPose;
    /**
     * Fourteen rows of two bytes each, the same count as eventTextIds, with values from 0 to 4.
     */
    private static final byte[][] eventRewardStats = new byte[][]{
                    {0x3, 0x4}, {0x0, 0x2},
                    {0x1, 0x4}, {0x3, 0x2},
                    {0x2, 0x1}, {0x0, 0x4},
                    {0x0, 0x1}, {0x3, 0x0},
                    {0x3, 0x0}, {0x2, 0x1},
                    {0x1, 0x2}, {0x3, 0x0},
                    {0x4, 0x2}, {0x3, 0x1},
                 }; 
    /**
     * Five rows, the same count as specialEventTextIds and specialEventChoiceIds.
     */
    private static final byte[][] specialRewardStats = new byte[][]{{0x3, 0x0}, {0x3, 0x1}, {0x2, 0x0}, {0x2, 0x4}, {0x3, 0x2}};
    private static final byte[][] firstTalentRewardStats = new byte[][]{{0x4, 0x3}, {0x4, 0x2}};
    private static final byte[][] secondTalentRewardStats = new byte[][]{{0x2, 0x3}, {0x4, 0x1}};
    private static final byte[][] thirdTalentRewardStats = new byte[][]{{0x0, 0x3}, {0x0, 0x2}};
    private static final byte[][] fourthTalentRewardStats = new byte[][]{{0x2, 0x3}, {0x0, 0x2}};
    private static final byte[][] fifthTalentRewardStats = new byte[][]{{0x0, 0x3}, {0x3, 0x2}};
    private static final int[] reactionTextIds = {149, 150};
    private static byte grades[] = new byte[4];
    /**
     * Four entries, like grades, slotOrder, slotStates and the rows of gradeRanges, so one
     * index covers all five arrays.
     */
    private static final byte gradeThresholds[] = {60, 30, 50, 50};
    private static byte matchResult;
    /**
     * In every pair the first value is below the second, for example {20, 90}.
     */
    private static final byte gradeRanges[][] = new byte[][]{{20, 90},{15, 87},{15, 90},{15, 85}};
    private static byte pickIndex;
    private static byte slotOrder[] = new byte[4];
    private static int[] scores;

    /**
     * Five rows with six ids in the last one, while earlyLevelMessageIds has only four rows of five
     * pairs.
     */
    private static final int[][] level0MessageIds = new int[][]{
           {276, 277, 278, 279, 280},
           {271, 272, 273, 274, 275},
           {266, 267, 268, 269, 270},
           {261, 262, 263, 264, 265},
           {255, 256, 257, 258, 259, 260},
           };
    private static final int[][][] earlyLevelMessageIds = new int[][][]{
           {{289, 290}, {287, 288}, {285, 286}, {283, 284}, {281, 282}},
           {{299, 300}, {297, 298}, {295, 296}, {293, 294}, {291, 292}},
           {{309, 310}, {307, 308}, {305, 306}, {303, 304}, {301, 302}},
           {{319, 320}, {317, 318}, {315, 316}, {313, 314}, {311, 312}},
           };

    private static final int[][] level8MessageIds = new int[][]{
           {396, 397, 398, 399, 400},
           {391, 392, 393, 394, 395},
           {386, 387, 388, 389, 390},
           {381, 382, 383, 384, 385},
           {375, 376, 377, 378, 379, 380}
           };

    /**
     * Has the same shape as level8MessageIds, and every entry is 26 above the level8MessageIds entry
     * at the same place, for example 396 + 26 = 422 and 375 + 26 = 401.
     */
    private static final int[][] level9MessageIds = new int[][]{
           {422, 423, 424, 425, 426},
           {417, 418, 419, 420, 421},
           {412, 413, 414, 415, 416},
           {407, 408, 409, 410, 411},
           {401, 402, 403, 404, 405, 406}
           };

    /**
     * Each tree has five rows of unequal length, so a row must be bounded by its own length, not
     * by a fixed size.
     */
    private static final int[][] slot1MessageIds = new int[][]{{331, 332, 333}, {329, 330}, {326, 327, 328}, {323, 324, 325}, {321, 322}};
    private static final int[][] slot3MessageIds = new int[][]{{345, 346, 347}, {342, 343, 344}, {339, 340, 341}, {337, 338}, {334, 335, 336}};
    private static final int[][] slot0MessageIds = new int[][]{{359, 360, 361}, {355, 356, 357, 358}, {352, 353, 354}, {350, 351}, {348, 349}};
    private static final int[][] slot2MessageIds = new int[][]{{373, 374}, {369,370,371, 372}, {366, 367, 368}, {364, 365}, {362, 363}};
    private static int[][] messagePool;
    private static int[] bonusScores;
    private static int totalScore;
    private static byte[] eliminated;
    private static boolean stageCleared;
    private static byte[] cappedStats;
    /**
     * Set once, when the class is first initialized rather than when an instance is made, and
     * shared by every AdScreen.
     */
    private static long seed = System.currentTimeMillis();
    /**
     * Six rows of ten; only the last entry of each row is negative, with -1 in the last three
     * rows. frameColors has the same six rows.
     */
    private static final short[][] frameStyles = new short[][]{{588, 589, 592, 595, 587, 591, 590, 594, 593, -614}, {597, 598, 601, 604, 596, 600, 599, 603, 602, -615}, {626, 628, 631, 634, 627, 630, 629, 633, 632, -618}, {60, 61, 64, 67, 59,63,62,66,65, -1}, {606, 607, 610, 613,605,609,608,612,611, -1}, {549, 540, 543, 546, 539, 542, 541, 545, 544, -1}};
    private static final int[][] frameColors = new int[][]{{0xAD1E24, 0xFDE608},{0xAD1E24, 0xAD1E24},{0xB5121B, 0xC9373B},{0xFCFCFC,0xC0C0C0},{0xC0C0C0, 0x909090},{0xF6E1C5, 0x000000}};
    private static int effectTimer;
    private static byte fadeDirection;
    private static final short[] fadeFrames = new short[]{0x44, 0x45, 0x46, 0x47, 0x48, 0x49};
    private static byte chosenOption;
    private static byte weekTurns;
    private static byte turnsLeft;
    private static byte[] slotOptions;
    private static byte[] optionStates;
    private static byte hudCursor;
    private static final short[] iconNormal = new short[]{0x320, 0x316, 0x31E, 0x318, 0x314, 0x31C};
    /**
     * Each entry is one above the iconNormal entry at the same index, for example 0x320 and 0x321.
     */
    private static final short[] iconSelected = new short[]{0x321, 0x317, 0x31F, 0x319, 0x315, 0x31D};
    private static byte blinkingIcon;
    private static final int[] cappedStatTextIds = new int[]{514, 517, 516, 518, 515};
    /**
     * Both start at -1, not at 0, so neither the bonus nor option 4 counts as given yet.
     */
    private static byte bonusGiven = -1;
    private static byte option4State = -1;
    private static byte stageIndex;
    private static int blinkTimer;
    private static boolean editing;
    private static byte menuCursor;
    /**
     * Eight pairs of consecutive ids running from 449 to 464; alternateOptionIds continues the run
     * from 465 to 476 in six pairs.
     */
    private static final int[][] levelOptionIds = new int[][]{{449, 450}, {451, 452}, {453, 454}, {455, 456}, {457, 458}, {459, 460}, {461, 462},
            {463, 464}};
    private static final int[][] alternateOptionIds = new int[][]{{465, 466}, {467, 468}, {469, 470}, {471, 472}, {473, 474}, {475, 476}};
    private static final short[] itemImages = new short[]{43, 44, 45};
    private static byte[] shownItems;
    private static final int[] recordTitleIds = new int[]{496, 497, 498, 499};
    /**
     * Nine rows of uneven length, some of which contain -1; stageTextIds also has nine rows,
     * and its rows contain -1 as well.
     */
    private static final byte[][] stageEvents = new byte[][]{{2, 3}, {3, 1}, {0, 1}, {2, 3, 1}, {0, 3, 5}, {5, 5, 3}, {0, -1, 1, 3}, {0, 2, 0},
            {2, 3, -1, 5}};
    private static final int[][] stageTextIds = new int[][]{{519, 521}, {522, 523}, {524, 525}, {532, 526, 503}, {527, 509}, {-1, -1, 531},
            {510, -1, 502, 508}, {511, 528, 529}, {530, 533}};
    private static final int[][] recordTextIds = new int[][]{{500}, {501}, {504, 505}, {506, 507}};
    private static final short[] recordImageIds = new short[]{555, 556, 557, 558};
    private static boolean confirmMode;
    private static byte[][] extraRecords;
    /**
     * The public flags sequenceIntroPending, noteIntroPending and failed start false by Java default and can be set from
     * outside this class.
     */
    public static boolean sequenceIntroPending;
    public static boolean noteIntroPending;
    private static byte chosenMinigame;
    public static byte minigame;
    public static boolean failed;
    private static boolean rolled;
    private static byte[] statGain;
}
