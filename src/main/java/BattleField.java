import javax.microedition.lcdui.Image;

/**
 * Most state is static and so shared by every instance. Only activeMenu, menuBuffer, lineupBox, screenPhase,
 * loadingProgress, pagePosition, splashIndex, splashStartTime and suspended belong to one instance.
 */
public final class BattleField {
    private Engine activeMenu = null;
    /**
     * Each instance creates its own Engine, while activeMenu starts as null.
     */
    private final Engine menuBuffer = new Engine();
    private static byte creationStep;
    private static int lastScreenId;
    private static byte lastSelection;
    private static boolean characterScreenOpen;
    private static boolean startAfterWipe;
    private int screenPhase = 1;
    private static byte helpTopic;
    private static byte adIndex = 0;
    private static final int[] kindTextIds = {123, 122};
    private static final int[][] styleTextIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static final int[] traitTextIds = {118, 116, 117, 119, 120};
    private static final int[] statTextIds = {68, 66, 67, 65, 69};
    private static byte favoredStat;
    private static final int[] stageTitleIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    /**
     * Each entry is the one id missing from the consecutive run in the matching emblem table: 286
     * from emblemFrames0 (284..290), 272 from emblemFrames1, 293 from emblemFrames2 and 279
     * from emblemFrames3. Keep the two groups in step if either changes.
     */
    public static final short[] judgePortraits = {286, 272, 293, 279};
    private static final int[] questionIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    /**
     * One row per questionIds entry (14 each). Each pair holds the two ids that follow its base
     * id, for example 195 -> {196, 197}.
     */
    private static final int[][] answerIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    private static final int[] levelQuestionIds = {249, 237, 240, 246, 243};
    /**
     * One row per levelQuestionIds entry, in the same order. The pair is again the two ids after the
     * base: 249 -> {250, 251}.
     */
    private static final int[][] levelAnswerIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    private static final int[] trait0QuestionIds = {170, 173};
    /**
     * Each trait*QuestionIds array has two entries with a matching two-row trait*AnswerIds array. Index both
     * with the same value.
     */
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
    private static byte[] questionPool;
    private static byte faceGroup;
    private static int blinkTimer;
    private static final int[] barTileIds = {16, 17, 18, 19, 20};
    private static byte[] barTiles;
    private static int blinkCounter;
    private static boolean blinkUp;
    private static int frameCounter;
    private static int lastMenuId;
    private static int selectedIndex = -1;
    private static int savedScroll = 0;
    private int loadingProgress = 0;
    private static int[] pageDotX;
    private static byte[] pageTrail;
    private static byte pageDirection;
    private int pagePosition;
    private static final short[] pageDotIds = {320, 321, 322, 323};
    private int splashIndex;
    private long splashStartTime;
    private static final int[] pageResources = {13, 14};
    /**
     * Both entries are 0xFFFFFF, one per entry of fadeSprites.
     */
    private static final int[] fadeColors = {16777215, 16777215};
    private static final int[] fadeSprites = {238, 658};
    /**
     * Two entries, one per fadeSprites entry.
     */
    private static final int[] fadeDurations = {3000, 3000};
    private boolean suspended;
    private static boolean messageOpen;
    private static byte menuKind;
    private static byte messageCount;
    private static int messageTextId;
    /**
     * Starts at -1, which means no badge image is shown.
     */
    private static int badgeId = -1;
    /**
     * Allocated once at class load, so its contents persist across battles unless cleared.
     */
    private static int[][] messageData = new int[5][3];
    private static String[][] messageTexts = new String[5][5];
    private static String[] messageArgs;
    public static byte gameMode;
    public static byte level;
    private static byte previousLevel;
    public static byte subState;
    private static byte[] layoutFlags = new byte[2];
    private static boolean letterSeen = false;
    private static String[] textLines;
    private static final int[] stageHintIds = {477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static final short[] hintPortraitIds = {670, 671, 672, 673, 674};
    private static byte pageIndex;
    private static String[][] labels;
    private static boolean labelsBuilt = false;
    private static boolean journalSeen = false;
    private static byte traitIndex;
    private static byte freePoints;
    private static byte count;
    public static byte[][] unitStats;
    private static final int[][] rivalNameIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
    /**
     * Thirteen presets of five stat values each, with values limited to 0, 1 and 2. A new preset
     * needs exactly five values.
     */
    private static final byte[][] statPresets = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {0, 1, 1, 0, 0}, {0, 0, 1, 0, 0},
            {0, 0, 0, 1, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 1, 0}, {1, 1, 1, 0, 0}, {1, 0, 1, 0, 1}, {0, 0, 1, 2, 0},
            {0, 2, 2, 0, 0}, {1, 1, 1, 1, 1}, {2, 0, 0, 0, 2}};
    private static byte[][] partners;
    /**
     * Five two-letter codes. preferredLanguage starts empty and adBannerCount starts at zero until
     * something else assigns them.
     */
    private static String[] languageCodes = {"EN", "FR", "ES", "DE", "IT"};
    private static String preferredLanguage = "";
    private static int adLanguageIndex;
    private static int adBannerCount = 0;
    private static Image[][] adImages;
    private static int adLanguageCount = 1;
    private static String[] adLanguages = null;
    private static String[][] adImageUrls;
    private static String[][] adDescriptions;
    private static String[][] adLinks;
    private static boolean adsLoaded = false;
    private static int centerX;
    private static int centerY;
    private static boolean needsRedraw = true;
    private static boolean flipped;
    private static boolean levelQuestion;
    private static boolean resultShown;
    private static boolean advancePending;
    public static byte stageJudge;
    public static byte[] emblemStates = new byte[4];
    private static final short[] emblemFrames0 = {288, 287, 290, 289, 284, 285};
    private static final short[] emblemFrames1 = {274, 273, 276, 275, 270, 271};
    private static final short[] emblemFrames2 = {295, 294, 297, 296, 291, 292};
    private static final short[] emblemFrames3 = {281, 280, 283, 282, 277, 278};
    private static int emblemTimer = 0;
    private Engine lineupBox;
    private static int pageTimer;
    private static byte introPagesLeft;
    private static int animTime;
    private static int animPeriod;
    private static final short[] groundTiles = {752, 753, 754, 755, 756};
    private static byte[] groundTileIndices;
    private static int barPulse;
    private static boolean pulseRising;
    private static byte revealedBars;
    private static byte headPose;
    private static final short[][] headSprites;
    private static final short[][] headSpritesAlt;
    private static byte bodyPose;
    /**
     * Rows 3..6 are the same in bodySprites and bodySpritesAlt. Only rows 0..2 have separate
     * alternate ids.
     */
    private static final short[][] bodySprites = {{495, 496, 497, 494}, {499, 500, 501, 498}, {503, 504, 505, 502},
            {771, 772, 773, 770}, {775, 776, 777, 774}, {779, 780, 781, 778}, {783, 784, 785, 782}};
    private static final short[][] bodySpritesAlt = {{223, 224, 225, 223}, {226, 227, 228, 226}, {229, 230, 231, 229},
            {771, 772, 773, 770}, {775, 776, 777, 774}, {779, 780, 781, 778}, {783, 784, 785, 782}};
    private static final short[][] stateSprites;
    private static final short[][] stateSpritesAlt;
    private static byte pose;
    private static final short[][] poseSprites;
    private static final short[][] poseSpritesAlt;
    private static final short[][] eyeSprites;
    private static final short[][] eyeSpritesAlt;
    private static final short[][] mouthSprites;
    private static final short[][] mouthSpritesAlt;
    private static final short[][] hairSprites;
    private static final short[][] hairSpritesAlt;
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
    public static int lastDrawY;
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
    private static byte[] playerRanks;
    private static final byte[] percentThresholds;
    private static byte passed;
    private static final byte[][] rankTable;
    private static byte dialogCount;
    private static byte[] speakerOrder;
    private static int[] barHeights;
    private static final int[][] level0DialogIds;
    private static final int[][][] stageDialogIds;
    private static final int[][] level8DialogIds;
    private static final int[][] level9DialogIds;
    private static final int[][] speaker1DialogIds;
    private static final int[][] speaker3DialogIds;
    private static final int[][] speaker0DialogIds;
    private static final int[][] speaker2DialogIds;
    private static int[][] remainingTextIds;
    private static int[] bonuses;
    private static int barTotal;
    private static byte[] droppedRows;
    private static boolean levelUpPending;
    private static byte[] maxedStats;
    private static long randomSeed;
    private static final short[][] panelFrames;
    private static final int[][] panelColors;
    private static int countdown;
    private static byte countdownFlag;
    private static final short[] countdownFrames;
    private static byte pendingActivity;
    private static byte weekTurns;
    private static byte turnsLeft;
    private static byte[] turnActivities;
    private static byte[] slotStates;
    private static byte selectedOption;
    private static final short[] highlightIds;
    private static final short[] highlightIcons;
    private static byte highlightSlot;
    private static final int[] maxedStatTextIds;
    private static byte specialUnlock;
    private static byte slot4Unlock;
    private static byte eventStep;
    private static int highlightTimer;
    private static boolean optionsOpen;
    private static byte menuCursor;
    private static final int[][] specialFirstTextIds;
    private static final int[][] specialSecondTextIds;
    private static final short[] slotIconIds;
    private static byte[] displaySlots;
    private static final int[] eventTitleIds;
    private static final byte[][] stageEvents;
    private static final int[][] stageEventTextIds;
    private static final int[][] eventTextIds;
    private static final short[] badgeIds;
    private static boolean awaitingAnswer;
    private static byte[][] pages;
    public static boolean sequenceIntroPending;
    public static boolean noteIntroPending;
    private static byte chosenMinigame;
    public static byte activeMinigame;
    public static boolean minigameFailed;
    private static boolean extraPointWon;
    private static byte[] statReward;

    static {
        // Every blank static final above must be assigned exactly once here, or the class will not
        // compile. Field initializers with values, such as selectedIndex = -1, run before this block
        // because they come first in the text. "final" fixes only the array reference, so any code
        // in the class can still overwrite the contents.
        headSprites = new short[][]{{325, 333, 334, 335, 336, 333, 334, 335, 336, 328, 329, 330, 331, 326, 327, 327, 337, 332},
                {924, 940, 942, 944, 946, 940, 942, 944, 946, 930, 932, 934, 936, 926, 928, 928, 948, 938},
                {923, 939, 941, 943, 945, 939, 941, 943, 945, 929, 931, 933, 935, 925, 927, 927, 947, 937}};
        // Rows of every *SpritesAlt table hold 17 entries and rows of the matching *Sprites table
        // hold 18. An index of 17 is valid only in the *Sprites tables. In both, entries 5..8 repeat
        // entries 1..4 and entries 14 and 15 are equal: 327, 327 in row 0 of headSprites.
        headSpritesAlt = new short[][]{{75, 82, 83, 84, 812, 82, 83, 84, 812, 76, 77, 78, 79, 80, 81, 81, 815},
                {793, 807, 809, 811, 814, 807, 809, 811, 814, 795, 797, 799, 801, 803, 805, 805, 817},
                {792, 806, 808, 810, 813, 806, 808, 810, 813, 794, 796, 798, 800, 802, 804, 804, 816}};
        // Nine rows of four. Each row reads a, b, b, a, so the outer and inner entries must be
        // edited in pairs.
        stateSprites = new short[][]{{506, 507, 507, 506}, {508, 509, 509, 508}, {510, 511, 511, 510}, {1028, 1030, 1030, 1028},
                {1032, 1034, 1034, 1032}, {1036, 1038, 1038, 1036}, {1027, 1029, 1029, 1027}, {1031, 1033, 1033, 1031},
                {1035, 1037, 1037, 1035}};
        stateSpritesAlt = new short[][]{{232, 233, 233, 232}, {234, 235, 235, 234}, {236, 237, 237, 236}, {906, 908, 908, 906},
                {910, 912, 912, 910}, {914, 916, 916, 914}, {905, 907, 907, 905}, {909, 911, 911, 909},
                {913, 915, 915, 913}};
        poseSprites = new short[][]{{466, 457, 467, 455, 456, 458, 459, 460, 461, 462, 463, 464, 465},
                {479, 470, 480, 468, 469, 471, 472, 473, 474, 475, 476, 477, 478},
                {492, 483, 493, 481, 482, 484, 485, 486, 487, 488, 489, 490, 491},
                {972, 954, 974, 950, 952, 956, 960, 958, 962, 964, 966, 968, 970},
                {998, 980, 1000, 976, 978, 982, 986, 984, 988, 990, 992, 994, 996},
                {1024, 1006, 1026, 1002, 1004, 1008, 1012, 1010, 1014, 1016, 1018, 1020, 1022},
                {971, 953, 973, 949, 951, 955, 959, 957, 961, 963, 965, 967, 969},
                {997, 979, 999, 975, 977, 981, 985, 983, 987, 989, 991, 993, 995},
                {1023, 1005, 1025, 1001, 1003, 1007, 1011, 1009, 1013, 1015, 1017, 1019, 1021}};
        poseSpritesAlt = new short[][]{{847, 824, 197, 818, 821, 827, 193, 830, 194, 837, 840, 195, 196},
                {208, 200, 209, 198, 199, 201, 860, 202, 203, 204, 205, 206, 207},
                {221, 212, 222, 210, 211, 213, 214, 215, 216, 217, 218, 219, 220},
                {849, 826, 851, 820, 823, 829, 834, 832, 836, 839, 842, 844, 846},
                {876, 857, 878, 853, 855, 859, 864, 862, 866, 868, 870, 872, 874},
                {902, 884, 904, 880, 882, 886, 890, 888, 892, 894, 896, 898, 900},
                {848, 825, 850, 819, 822, 828, 833, 831, 835, 838, 841, 843, 845},
                {875, 856, 877, 852, 854, 858, 863, 861, 865, 867, 869, 871, 873},
                {901, 883, 903, 879, 881, 885, 889, 887, 891, 893, 895, 897, 899}};
        // The values rise and fall again, so playing the sequence end to end returns to the start
        // value.
        type3Frames = new byte[]{13, 14, 15, 14, 13};
        type1StatesA = new byte[]{1, 1, 0, 0};
        type1StatesB = new byte[]{0, 1, 0, 0};
        type1Frames = new byte[]{1, 2, 3, 4};
        type2StatesA = new byte[]{2, 2, 0, 0};
        type2StatesB = new byte[]{0, 2, 0, 0};
        type2Frames = new byte[]{5, 6, 7, 8};
        // Six entries, parallel to type0FramesA. type0FramesB has the same length.
        type0StatesA = new byte[]{0, 1, 3, 3, 2, 0};
        type0FramesA = new byte[]{9, 10, 11, 12, 17, 8};
        type0FramesB = new byte[]{9, 10, 11, 12, 11, 9};
        offsetStepsA = new byte[][]{{11, 12, 13, 14, 15, 7}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 9, 8}};
        // Parallel to offsetStepsA: each row must have the same length as the offsetStepsA row
        // at the same index (6, 4, 4, 5). Entries of -1 mark steps that carry no offset.
        offsetStepsB = new byte[][]{{-1, -1, 2, 2, 2, -1}, {-1, 0, 1, 2}, {-1, 3, 4, 5}, {6, 7, 9, 7, 6}};
        eyeSprites = new short[][]{{429, 437, 438, 439, 440, 437, 438, 439, 440, 432, 433, 434, 435, 430, 431, 431, 441, 436},
                {390, 398, 399, 400, 401, 398, 399, 400, 401, 393, 394, 395, 396, 391, 392, 392, 402, 397},
                {403, 411, 412, 413, 414, 411, 412, 413, 414, 406, 407, 408, 409, 404, 405, 405, 415, 410}};
        eyeSpritesAlt = new short[][]{{133, 140, 141, 142, 143, 140, 141, 142, 143, 134, 135, 136, 137, 138, 139, 139, 144},
                {85, 92, 93, 94, 95, 92, 93, 94, 95, 86, 87, 88, 89, 90, 91, 91, 96},
                {121, 128, 129, 130, 131, 128, 129, 130, 131, 122, 123, 124, 125, 126, 127, 127, 132}};
        mouthSprites = new short[][]{{416, 424, 425, 426, 427, 424, 425, 426, 427, 419, 420, 421, 422, 417, 418, 418, 428, 423},
                {364, 372, 373, 374, 375, 372, 373, 374, 375, 367, 368, 369, 370, 365, 366, 366, 376, 371},
                {338, 346, 347, 348, 349, 346, 347, 348, 349, 341, 342, 343, 344, 339, 340, 340, 350, 345}};
        mouthSpritesAlt = new short[][]{{109, 116, 117, 118, 119, 116, 117, 118, 119, 110, 111, 112, 113, 114, 115, 115, 120},
                {145, 152, 153, 154, 155, 152, 153, 154, 155, 146, 147, 148, 149, 150, 151, 151, 156},
                {157, 164, 165, 166, 167, 164, 165, 166, 167, 158, 159, 160, 161, 162, 163, 163, 168}};
        hairSprites = new short[][]{{377, 385, 386, 387, 388, 385, 386, 387, 388, 380, 381, 382, 383, 378, 379, 379, 389, 384},
                {442, 450, 451, 452, 453, 450, 451, 452, 453, 445, 446, 447, 448, 443, 444, 444, 454, 449},
                {351, 359, 360, 361, 362, 359, 360, 361, 362, 354, 355, 356, 357, 352, 353, 353, 363, 358}};
        hairSpritesAlt = new short[][]{{97, 104, 105, 106, 107, 104, 105, 106, 107, 98, 99, 100, 101, 102, 103, 103, 108},
                {181, 188, 189, 190, 191, 188, 189, 190, 191, 182, 183, 184, 185, 186, 187, 187, 192},
                {169, 176, 177, 178, 179, 176, 177, 178, 179, 170, 171, 172, 173, 174, 175, 175, 180}};
        // Fourteen pairs with both values in 0..4. levelAnswerStats uses the same 0..4 range over
        // five rows.
        answerStats = new byte[][]{{3, 4}, {0, 2}, {1, 4}, {3, 2}, {2, 1}, {0, 4}, {0, 1}, {3, 0}, {3, 0}, {2, 1}, {1, 2},
                {3, 0}, {4, 2}, {3, 1}};
        levelAnswerStats = new byte[][]{{3, 0}, {3, 1}, {2, 0}, {2, 4}, {3, 2}};
        trait0AnswerStats = new byte[][]{{4, 3}, {4, 2}};
        trait1AnswerStats = new byte[][]{{2, 3}, {4, 1}};
        trait2AnswerStats = new byte[][]{{0, 3}, {0, 2}};
        trait3AnswerStats = new byte[][]{{2, 3}, {0, 2}};
        trait4AnswerStats = new byte[][]{{0, 3}, {3, 2}};
        replyTextIds = new int[]{149, 150};
        playerRanks = new byte[4];
        // percentThresholds, rankTable, playerRanks and speakerOrder all have four slots, so they can
        // share one index in the range 0..3.
        percentThresholds = new byte[]{60, 30, 50, 50};
        rankTable = new byte[][]{{20, 90}, {15, 87}, {15, 90}, {15, 85}};
        speakerOrder = new byte[4];
        // Four rows of five entries and a last row of six. level8DialogIds and level9DialogIds have
        // the same shape, so a row and column valid in one is valid in the others.
        level0DialogIds = new int[][]{{276, 277, 278, 279, 280}, {271, 272, 273, 274, 275}, {266, 267, 268, 269, 270},
                {261, 262, 263, 264, 265}, {255, 256, 257, 258, 259, 260}};
        // Four groups of five pairs, one group per level 1 to 4 and one pair of text ids per
        // dialog group.
        stageDialogIds = new int[][][]{{{289, 290}, {287, 288}, {285, 286}, {283, 284}, {281, 282}},
                {{299, 300}, {297, 298}, {295, 296}, {293, 294}, {291, 292}},
                {{309, 310}, {307, 308}, {305, 306}, {303, 304}, {301, 302}},
                {{319, 320}, {317, 318}, {315, 316}, {313, 314}, {311, 312}}};
        level8DialogIds = new int[][]{{396, 397, 398, 399, 400}, {391, 392, 393, 394, 395}, {386, 387, 388, 389, 390},
                {381, 382, 383, 384, 385}, {375, 376, 377, 378, 379, 380}};
        level9DialogIds = new int[][]{{422, 423, 424, 425, 426}, {417, 418, 419, 420, 421}, {412, 413, 414, 415, 416},
                {407, 408, 409, 410, 411}, {401, 402, 403, 404, 405, 406}};
        speaker1DialogIds = new int[][]{{331, 332, 333}, {329, 330}, {326, 327, 328}, {323, 324, 325}, {321, 322}};
        speaker3DialogIds = new int[][]{{345, 346, 347}, {342, 343, 344}, {339, 340, 341}, {337, 338}, {334, 335, 336}};
        speaker0DialogIds = new int[][]{{359, 360, 361}, {355, 356, 357, 358}, {352, 353, 354}, {350, 351}, {348, 349}};
        speaker2DialogIds = new int[][]{{373, 374}, {369, 370, 371, 372}, {366, 367, 368}, {364, 365}, {362, 363}};
        // Taken once, when the class is initialized, not when a battle starts. nextRandom starts
        // its sequence from it.
        randomSeed = System.currentTimeMillis();
        // Six rows of ten frames each. Rows 3..5 end in -1, so any index into the last column must
        // handle that value before it is used as a frame.
        panelFrames = new short[][]{{719, 720, 724, 727, 718, 722, 721, 726, 725, 723},
                {729, 730, 734, 737, 728, 732, 731, 736, 735, 733}, {760, 762, 765, 768, 761, 764, 763, 767, 766, 769},
                {61, 62, 65, 68, 60, 64, 63, 67, 66, -1}, {739, 740, 743, 746, 738, 742, 741, 745, 744, -1},
                {669, 660, 663, 666, 659, 662, 661, 665, 664, -1}};
        panelColors = new int[][]{{11345700, 16639240}, {11345700, 11345700}, {11866395, 13186619}, {16579836, 12632256},
                {12632256, 9474192}, {16179653, 0}};
        countdownFrames = new short[]{69, 70, 71, 72, 73, 74};
        highlightIds = new short[]{1052, 1042, 1050, 1044, 1040, 1048};
        // Each entry is the matching highlightIds entry plus one (1052 -> 1053, 1042 -> 1043), so
        // the two tables must keep the same order.
        highlightIcons = new short[]{1053, 1043, 1051, 1045, 1041, 1049};
        maxedStatTextIds = new int[]{514, 517, 516, 518, 515};
        // These fields have no initializer, so -1 is set here: neither unlock has happened
        // yet.
        specialUnlock = -1;
        slot4Unlock = -1;
        // Eight pairs of consecutive ids, 449..464. specialSecondTextIds continues the run from 465 to
        // 476.
        specialFirstTextIds = new int[][]{{449, 450}, {451, 452}, {453, 454}, {455, 456}, {457, 458}, {459, 460}, {461, 462},
                {463, 464}};
        specialSecondTextIds = new int[][]{{465, 466}, {467, 468}, {469, 470}, {471, 472}, {473, 474}, {475, 476}};
        slotIconIds = new short[]{44, 45, 46};
        eventTitleIds = new int[]{496, 497, 498, 499};
        // Both this table and stageEventTextIds have nine rows, but their row lengths do not always
        // match. Entries of -1 appear in both.
        stageEvents = new byte[][]{{2, 3}, {3, 1}, {0, 1}, {2, 3, 1}, {0, 3, 5}, {5, 5, 3}, {0, -1, 1, 3}, {0, 2, 0},
                {2, 3, -1, 5}};
        stageEventTextIds = new int[][]{{519, 521}, {522, 523}, {524, 525}, {532, 526, 503}, {527, 509}, {-1, -1, 531},
                {510, -1, 502, 508}, {511, 528, 529}, {530, 533}};
        eventTextIds = new int[][]{{500}, {501}, {504, 505}, {506, 507}};
        badgeIds = new short[]{676, 677, 678, 679};
    }
}
