import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state here is static, so every GameScreen shares it and creating a new one does not
 * reset it. Only activeScreen, buffer, appPhase, animTick, loaderPos, splashIndex, splashStart, suspended and
 * lineupBox belong to each instance. Ids in these tables reach 1061, well past the byte limit
 * of 127, so id tables are int or short while small codes use byte.
 */
public final class GameScreen {
    // Either null or buffer: buildScreen points it at buffer, and resetScreen and onCommand set it back to null.
    // Menu currently shown on the screen
    private ListMenu activeScreen = null;
    private final ListMenu buffer = new ListMenu();
    private static byte creationHintStep;
    // Screen rebuilt when the game resumes
    private static int lastScreenId;
    private static byte postedRow;
    private static boolean characterScreenOpen;
    private static boolean startAfterWipe;
    private int appPhase = 1;
    private static byte helpTopic;
    private static byte adIndex = 0;
    private static final int[] typeTextIds = new int[]{123, 122};
    /**
     * Two rows of six consecutive ids, 40 to 45 and 34 to 39.
     */
    private static final int[][] playerNameIds = new int[][]{new int[]{40, 41, 42, 43, 44, 45}, new int[]{34, 35, 36, 37, 38, 39}};
    /**
     * talentTextIds and statTextIds both hold five entries, so an index in range for one is in
     * range for the other.
     */
    private static final int[] talentTextIds = new int[]{118, 116, 117, 119, 120};
    // Same text ids, in the same order, as the action items on screen 36.
    private static final int[] statTextIds = new int[]{68, 66, 67, 65, 69};
    // Index 0 to 4 of the entry in units[0][7..11] that cannot fall below 1 on screen 36.
    private static byte talentStat;
    private static final int[] stageTextIds = new int[]{156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    // Indexed by judgeIndex, which must be 0 to 3.
    public static final short[] judgeIcons = new short[]{265, 251, 272, 258};
    private static final int[] dilemmaIds = new int[]{195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    /**
     * Row i holds dilemmaIds[i] + 1 and + 2, so for i = 3, 204 gives {205, 206}. Both arrays have
     * 14 entries, as does dilemmaStats.
     */
    // Rows run parallel to dilemmaIds, one pair of text ids per entry, 14 in all.
    private static final int[][] dilemmaAnswerIds = new int[][]{new int[]{196, 197}, new int[]{199, 200}, new int[]{202, 203}, new int[]{205, 206}, new int[]{208, 209}, new int[]{211, 212}, new int[]{214, 215}, new int[]{217, 218}, new int[]{220, 221}, new int[]{223, 224}, new int[]{226, 227}, new int[]{229, 230}, new int[]{232, 233}, new int[]{235, 236}};
    private static final int[] statDilemmaIds = new int[]{249, 237, 240, 246, 243};
    /**
     * Each pair follows the statDilemmaIds entry at the same index: 249 gives {250, 251}, 237 gives {238,
     * 239}. Both arrays have five entries.
     */
    private static final int[][] statDilemmaAnswerIds = new int[][]{new int[]{250, 251}, new int[]{238, 239}, new int[]{241, 242}, new int[]{247, 248}, new int[]{244, 245}};
    private static final int[] talentDilemmaIds0 = new int[]{170, 173};
    /**
     * Row i holds talentDilemmaIds0[i] + 1 and + 2: 170 gives {171, 172}, 173 gives {174, 175}.
     */
    private static final int[][] talentAnswerIds0 = new int[][]{new int[]{171, 172}, new int[]{174, 175}};
    private static final int[] talentDilemmaIds1 = new int[]{170, 178};
    /**
     * Row 1 is talentDilemmaIds1[1] + 1 and + 2 (178 gives {179, 180}). Row 0 is not derived from 170
     * this way.
     */
    private static final int[][] talentAnswerIds1 = new int[][]{new int[]{176, 177}, new int[]{179, 180}};
    private static final int[] talentDilemmaIds2 = new int[]{181, 173};
    /**
     * Row 0 is talentDilemmaIds2[0] + 1 and + 2 (181 gives {182, 183}). Row 1 is not derived from 173 this
     * way.
     */
    private static final int[][] talentAnswerIds2 = new int[][]{new int[]{182, 183}, new int[]{184, 185}};
    private static final int[] talentDilemmaIds3 = new int[]{170, 173};
    private static final int[][] talentAnswerIds3 = new int[][]{new int[]{186, 187}, new int[]{188, 189}};
    private static final int[] talentDilemmaIds4 = new int[]{190, 170};
    /**
     * Row 0 is talentDilemmaIds4[0] + 1 and + 2 (190 gives {191, 192}). Row 1 is not derived from 170
     * this way.
     */
    private static final int[][] talentAnswerIds4 = new int[][]{new int[]{191, 192}, new int[]{193, 194}};
    private static int judgeIndex;
    private static int dilemmaIndex;
    private static byte[] dilemmaPool;
    // On screen 35 this holds the group index chosen on row 2, from 0 to faceFramesA.length / 3 - 1.
    private static byte faceGroup;
    private static int starBlinkTimer;
    /**
     * Five consecutive ids, 759 to 763.
     */
    private static final int[] barTileIds = new int[]{759, 760, 761, 762, 763};
    private static byte[] barTiles;
    // Moves between 0 and 4 while the active menu is menu 34 or 35 (tick).
    private static int blinkLevel;
    private static boolean blinkRising;
    private static int menuAnimTimer;
    // Menu id saved when the game is interrupted (handleEvent 3)
    private static int savedMenuId;
    /**
     * Starts at -1, outside any array's index range, until a real value is stored. messageIcon,
     * pendingJingle, specialUnlock and slot4Unlock start the same way.
     */
    // Focus index of the menu saved when the game is interrupted (handleEvent 3)
    private static int savedMenuIndex = -1;
    // Scroll offset of the menu saved when the game is interrupted (handleEvent 3)
    private static int savedMenuScroll = 0;
    // Step counter of the progress bar drawn while loading (0 to 20, then back to 0).
    private int animTick = 0;
    // X-coordinate of each position of the loading animation.
    private static int[] loaderX;
    // Position indices of the animated sprites, newest first.
    private static byte[] loaderTrail;
    // Direction of the loading animation: 1 forwards, 0 backwards.
    private static byte loaderDir;
    private int loaderPos;
    // Sprite frame-ids drawn by the loading animation; entry k marks the sprite k frames old.
    private static final short[] loaderSpriteIds = new short[]{298, 299, 300, 301};
    private int splashIndex;
    private long splashStart;
    private static final int[] splashResources = new int[]{13, 14};
    /**
     * splashResources, splashColors, splashImages and splashTimes each hold two entries. Both entries are
     * equal here and in splashTimes.
     */
    // Display color (white) filled behind the splashImages image while appPhase is 2
    private static final int[] splashColors = new int[]{16777215, 16777215};
    private static final int[] splashImages = new int[]{218, 625};
    // splashColors, splashImages and splashTimes are all indexed by this.splashIndex, so they must keep the same length.
    private static final int[] splashTimes = new int[]{3000, 3000};
    private boolean suspended;
    private static boolean messageOpen;
    private static byte messageVariant;
    // Number of queued messages (at most five).
    private static byte queuedCount;
    private static int messageTextId;
    private static int messageIcon = -1;
    /**
     * Allocated once with the class. Because it is static, its contents carry over between screens
     * unless overwritten.
     */
    // One row per queued message, holding the three int arguments of addMessage in order; screen 39 reads row 0.
    private static int[][] queuedMessages = new int[5][3];
    // Up to five text lines per queued message, rows matching queuedMessages.
    private static String[][] queuedArgs = new String[5][5];
    private static String[] messageArgs;
    public static byte gameMode;
    public static byte stage;
    private static byte resultStage;
    public static byte roundPhase;
    private static byte[] letterInfo = new byte[2];
    private static boolean letterSeen = false;
    private static String[] letterLines;
    private static final int[] letterTextIds = new int[]{477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static final short[] portraitIds = new short[]{637, 638, 639, 640, 641};
    private static byte journalPage;
    private static String[][] journalLines;
    private static boolean journalBuilt = false;
    private static boolean journalSeen = false;
    private static byte talent;
    // Points still free to spend on units[0][7..11] on screen 36.
    private static byte freePoints;
    private static byte unitCount;
    // Row 0 holds the values edited on screens 34 to 36.
    // One row per character, player first. Column 0 is the type (0 or 1), which picks the pair pool and the playerNameIds and rivalNameIds row. Columns 1 and 2 index hairFramesA and faceFramesA, 3 and 4 hold one pair, 5 indexes gearFramesA, 6 is a name index (the player's into its playerNameIds row; for the others it is drawn from the rivalNameIds row of the type), and 7 to 11 are stats.
    // unitCount rows of 12 bytes, stored by saveGameData.
    public static byte[][] units;
    /**
     * Two rows of nine consecutive ids, 55 to 63 and 46 to 54, the same count as letterTextIds.
     */
    private static final int[][] rivalNameIds = new int[][]{new int[]{55, 56, 57, 58, 59, 60, 61, 62, 63}, new int[]{46, 47, 48, 49, 50, 51, 52, 53, 54}};
    /**
     * Thirteen rows of five, holding only the values 0, 1 and 2.
     */
    private static final byte[][] statPresets = new byte[][]{new byte[]{0, 0, 0, 0, 0}, new byte[]{1, 0, 0, 0, 0}, new byte[]{0, 1, 1, 0, 0}, new byte[]{0, 0, 1, 0, 0}, new byte[]{0, 0, 0, 1, 1}, new byte[]{1, 1, 0, 0, 1}, new byte[]{1, 1, 0, 1, 0}, new byte[]{1, 1, 1, 0, 0}, new byte[]{1, 0, 1, 0, 1}, new byte[]{0, 0, 1, 2, 0}, new byte[]{0, 2, 2, 0, 0}, new byte[]{1, 1, 1, 1, 1}, new byte[]{2, 0, 0, 0, 2}};
    private static byte[][] partners;
    private static String[] languageCodes = new String[]{"EN", "FR", "ES", "DE", "IT"};
    private static String currentLanguage = "";
    private static int adLocaleIndex;
    // Advertisements read from the application properties (adCount is the number of ad slots with an image or a description)
    private static int adCount = 0;
    private static Image[][] adImages;
    private static int adLocaleCount = 1;
    private static String[] adLocales = null;
    private static String[][] adImageProps;
    private static String[][] adDescriptions;
    private static String[][] adUrls;
    private static boolean adsLoaded = false;
    private static int centerX;
    private static int centerY;
    // Force redrawing of entire screen flag
    private static boolean needsRedraw = true;
    private static boolean answersSwapped;
    private static boolean statDilemma;
    private static boolean boardDone;
    // -1 means no jingle is waiting; tick plays a pending id (75 to 80) once with Commander.playMusic(id, 1) and resets it to -1.
    private static int pendingJingle = -1;
    private static boolean advancePending;
    public static byte stageJudge;
    // One rating per category, equal to the grade minus one, so each lies in 0 to 4 (written by onCommand).
    public static byte[] emblemStates = new byte[4];
    private static final short[] emblemFrames0 = new short[]{267, 266, 269, 268, 263, 264};
    private static final short[] emblemFrames1 = new short[]{253, 252, 255, 254, 912, 250};
    private static final short[] emblemFrames2 = new short[]{913, 273, 275, 274, 270, 271};
    /**
     * Each entry is the emblemFrames0 entry at the same index minus 7: 267 gives 260, 263 gives 256.
     * emblemFrames0, emblemFrames1, emblemFrames2 and emblemFrames3 all hold six entries.
     */
    private static final short[] emblemFrames3 = new short[]{260, 259, 262, 261, 256, 257};
    private static int emblemTimer = 0;
    private ListMenu lineupBox;
    private static int lineupPageTimer;
    private static byte lineupPages;
    private static int backgroundTimer;
    private static int backgroundPeriod;
    private static final short[] groundTiles = new short[]{721, 722, 723, 724, 725};
    private static byte[] groundTileIndices;
    private static int barTimer;
    private static boolean barGrowing;
    private static byte revealedBars;
    private static byte bodyPose;
    /**
     * Three rows of 18. In every row columns 5 to 8 repeat columns 1 to 4, and column 15 repeats
     * column 14. Row 0 has 308, 309, 310, 311 twice, then 918, 918. legsFramesA, armsFramesA and
     * gearFramesA follow the same pattern.
     */
    private static final short[][] bodyFramesA = new short[][]{new short[]{303, 308, 309, 310, 311, 308, 309, 310, 311, 921, 305, 306, 307, 304, 918, 918, 312, 930}, new short[]{915, 934, 936, 938, 940, 934, 936, 938, 940, 923, 925, 927, 929, 917, 920, 920, 942, 932}, new short[]{914, 933, 935, 937, 939, 933, 935, 937, 939, 922, 924, 926, 928, 916, 919, 919, 941, 931}};
    /**
     * Same pattern as bodyFramesA but with 17 columns, as in legsFramesB, armsFramesB and gearFramesB.
     * Column 17 exists only in the A-suffixed tables.
     */
    private static final short[][] bodyFramesB = new short[][]{new short[]{70, 76, 77, 78, 79, 76, 77, 78, 79, 71, 72, 73, 74, 75, 778, 778, 80}, new short[]{767, 782, 784, 786, 788, 782, 784, 786, 788, 769, 771, 773, 775, 777, 780, 780, 790}, new short[]{766, 781, 783, 785, 787, 781, 783, 785, 787, 768, 770, 772, 774, 776, 779, 779, 789}};
    private static byte headPose;
    /**
     * Seven rows of four. Rows 3 to 6 are identical to those in hairFramesB, while rows 0 to 2
     * differ.
     */
    private static final short[][] hairFramesA = new short[][]{new short[]{460, 461, 462, 459}, new short[]{464, 465, 466, 463}, new short[]{468, 469, 470, 467}, new short[]{740, 741, 742, 739}, new short[]{744, 745, 746, 743}, new short[]{748, 749, 750, 747}, new short[]{752, 753, 754, 751}};
    private static final short[][] hairFramesB = new short[][]{new short[]{207, 208, 209, 207}, new short[]{210, 211, 212, 210}, new short[]{213, 214, 215, 213}, new short[]{740, 741, 742, 739}, new short[]{744, 745, 746, 743}, new short[]{748, 749, 750, 747}, new short[]{752, 753, 754, 751}};
    /**
     * Nine rows of four. Each row mirrors itself, with column 3 equal to column 0 and column 2
     * equal to column 1 (1031, 471, 471, 1031). headFramesB has the same shape and symmetry.
     */
    private static final short[][] headFramesA = new short[][]{new short[]{1031, 471, 471, 1031}, new short[]{472, 1038, 1038, 472}, new short[]{1041, 1044, 1044, 1041}, new short[]{1033, 1035, 1035, 1033}, new short[]{1037, 1040, 1040, 1037}, new short[]{1043, 1046, 1046, 1043}, new short[]{1032, 1034, 1034, 1032}, new short[]{1036, 1039, 1039, 1036}, new short[]{1042, 1045, 1045, 1042}};
    private static final short[][] headFramesB = new short[][]{new short[]{216, 892, 892, 216}, new short[]{895, 217, 217, 895}, new short[]{900, 903, 903, 900}, new short[]{891, 894, 894, 891}, new short[]{897, 899, 899, 897}, new short[]{902, 905, 905, 902}, new short[]{890, 893, 893, 890}, new short[]{896, 898, 898, 896}, new short[]{901, 904, 904, 901}};
    private static byte facePose;
    /**
     * Nine rows of 13, the same shape as faceFramesB.
     */
    private static final short[][] faceFramesA = new short[][]{new short[]{431, 427, 432, 425, 426, 428, 956, 957, 962, 965, 429, 430, 972}, new short[]{444, 435, 445, 433, 434, 436, 437, 438, 439, 440, 441, 442, 443}, new short[]{457, 448, 458, 446, 447, 449, 450, 451, 452, 453, 454, 455, 456}, new short[]{976, 953, 978, 949, 951, 955, 961, 959, 964, 967, 969, 971, 974}, new short[]{1002, 984, 1004, 980, 982, 986, 990, 988, 992, 994, 996, 998, 1000}, new short[]{1028, 1010, 1030, 1006, 1008, 1012, 1016, 1014, 1018, 1020, 1022, 1024, 1026}, new short[]{975, 952, 977, 948, 950, 954, 960, 958, 963, 966, 968, 970, 973}, new short[]{1001, 983, 1003, 979, 981, 985, 989, 987, 991, 993, 995, 997, 999}, new short[]{1027, 1009, 1029, 1005, 1007, 1011, 1015, 1013, 1017, 1019, 1021, 1023, 1025}};
    private static final short[][] faceFramesB = new short[][]{new short[]{821, 797, 192, 791, 794, 800, 189, 803, 190, 810, 813, 816, 191}, new short[]{855, 831, 858, 193, 828, 194, 836, 837, 195, 844, 847, 196, 852}, new short[]{205, 199, 206, 197, 198, 200, 869, 870, 201, 202, 203, 881, 204}, new short[]{823, 799, 825, 793, 796, 802, 807, 805, 809, 812, 815, 818, 820}, new short[]{857, 833, 860, 827, 830, 835, 841, 839, 843, 846, 849, 851, 854}, new short[]{887, 866, 889, 862, 864, 868, 874, 872, 876, 878, 880, 883, 885}, new short[]{822, 798, 824, 792, 795, 801, 806, 804, 808, 811, 814, 817, 819}, new short[]{856, 832, 859, 826, 829, 834, 840, 838, 842, 845, 848, 850, 853}, new short[]{886, 865, 888, 861, 863, 867, 873, 871, 875, 877, 879, 882, 884}};
    /**
     * Reads the same both ways (13, 14, 15, 14, 13). The reference is final, but the array is
     * public, so other classes can still change its contents; the same holds for every public
     * static final array here.
     */
    public static final byte[] move3BodyPoses = new byte[]{13, 14, 15, 14, 13};
    /**
     * move1HeadPosesA, move1HeadPosesB, move1BodyPoses, move2HeadPosesA, move2HeadPosesB and move2BodyPoses each hold four entries.
     */
    private static final byte[] move1HeadPosesA = new byte[]{1, 1, 0, 0};
    private static final byte[] move1HeadPosesB = new byte[]{0, 1, 0, 0};
    public static final byte[] move1BodyPoses = new byte[]{1, 2, 3, 4};
    private static final byte[] move2HeadPosesA = new byte[]{2, 2, 0, 0};
    private static final byte[] move2HeadPosesB = new byte[]{0, 2, 0, 0};
    public static final byte[] move2BodyPoses = new byte[]{5, 6, 7, 8};
    /**
     * move0HeadPosesA, move0BodyPosesA and move0BodyPosesB each hold six entries.
     */
    private static final byte[] move0HeadPosesA = new byte[]{0, 1, 3, 3, 2, 0};
    public static final byte[] move0BodyPosesA = new byte[]{9, 10, 11, 12, 17, 8};
    public static final byte[] move0BodyPosesB = new byte[]{9, 10, 11, 12, 11, 9};
    /**
     * Rows hold 6, 4, 4 and 5 entries. moveOffsetsB has the same row lengths, so one row and column
     * index fits both.
     */
    private static final byte[][] moveOffsetsA = new byte[][]{new byte[]{11, 12, 13, 14, 15, 7}, new byte[]{0, 1, 2, 3}, new byte[]{4, 5, 6, 7}, new byte[]{8, 9, 10, 9, 8}};
    /**
     * Entries run from -1 to 9, and -1 occurs only in rows 0 to 2.
     */
    private static final byte[][] moveOffsetsB = new byte[][]{new byte[]{-1, -1, 2, 2, 2, -1}, new byte[]{-1, 0, 1, 2}, new byte[]{-1, 3, 4, 5}, new byte[]{6, 7, 9, 7, 6}};
    private static final short[][] legsFramesA = new short[][]{new short[]{399, 407, 408, 409, 410, 407, 408, 409, 410, 402, 403, 404, 405, 400, 401, 401, 411, 406}, new short[]{365, 946, 370, 371, 372, 946, 370, 371, 372, 368, 943, 944, 369, 366, 367, 367, 373, 945}, new short[]{374, 382, 383, 384, 385, 382, 383, 384, 385, 377, 378, 379, 380, 375, 376, 376, 386, 381}};
    private static final short[][] legsFramesB = new short[][]{new short[]{129, 136, 137, 138, 139, 136, 137, 138, 139, 130, 131, 132, 133, 134, 135, 135, 140}, new short[]{81, 88, 89, 90, 91, 88, 89, 90, 91, 82, 83, 84, 85, 86, 87, 87, 92}, new short[]{117, 124, 125, 126, 127, 124, 125, 126, 127, 118, 119, 120, 121, 122, 123, 123, 128}};
    private static final short[][] armsFramesA = new short[][]{new short[]{387, 394, 395, 396, 397, 394, 395, 396, 397, 390, 391, 392, 393, 388, 389, 389, 398, 947}, new short[]{339, 347, 348, 349, 350, 347, 348, 349, 350, 342, 343, 344, 345, 340, 341, 341, 351, 346}, new short[]{313, 321, 322, 323, 324, 321, 322, 323, 324, 316, 317, 318, 319, 314, 315, 315, 325, 320}};
    private static final short[][] armsFramesB = new short[][]{new short[]{105, 112, 113, 114, 115, 112, 113, 114, 115, 106, 107, 108, 109, 110, 111, 111, 116}, new short[]{141, 148, 149, 150, 151, 148, 149, 150, 151, 142, 143, 144, 145, 146, 147, 147, 152}, new short[]{153, 160, 161, 162, 163, 160, 161, 162, 163, 154, 155, 156, 157, 158, 159, 159, 164}};
    private static final short[][] gearFramesA = new short[][]{new short[]{352, 360, 361, 362, 363, 360, 361, 362, 363, 355, 356, 357, 358, 353, 354, 354, 364, 359}, new short[]{412, 420, 421, 422, 423, 420, 421, 422, 423, 415, 416, 417, 418, 413, 414, 414, 424, 419}, new short[]{326, 334, 335, 336, 337, 334, 335, 336, 337, 329, 330, 331, 332, 327, 328, 328, 338, 333}};
    private static final short[][] gearFramesB = new short[][]{new short[]{93, 100, 101, 102, 103, 100, 101, 102, 103, 94, 95, 96, 97, 98, 99, 99, 104}, new short[]{177, 184, 185, 186, 187, 184, 185, 186, 187, 178, 179, 180, 181, 182, 183, 183, 188}, new short[]{165, 172, 173, 174, 175, 172, 173, 174, 175, 166, 167, 168, 169, 170, 171, 171, 176}};
    private static byte headOffsetX;
    private static byte headOffsetY;
    private static byte bodyOffsetX;
    private static byte bodyOffsetY;
    private static byte[] partnerFaces;
    public static int lastUnitY;
    private static int poseTimer;
    public static int poseInterval;
    public static boolean bonusPosePending;
    private static int faceTimer;
    /**
     * Fourteen rows of two with values 0 to 4. statDilemmaStats to talentStats4 share the two-column
     * shape: B has five rows, and C to G have two each.
     */
    private static final byte[][] dilemmaStats = new byte[][]{new byte[]{3, 4}, new byte[]{0, 2}, new byte[]{1, 4}, new byte[]{3, 2}, new byte[]{2, 1}, new byte[]{0, 4}, new byte[]{0, 1}, new byte[]{3, 0}, new byte[]{3, 0}, new byte[]{2, 1}, new byte[]{1, 2}, new byte[]{3, 0}, new byte[]{4, 2}, new byte[]{3, 1}};
    private static final byte[][] statDilemmaStats = new byte[][]{new byte[]{3, 0}, new byte[]{3, 1}, new byte[]{2, 0}, new byte[]{2, 4}, new byte[]{3, 2}};
    private static final byte[][] talentStats0 = new byte[][]{new byte[]{4, 3}, new byte[]{4, 2}};
    private static final byte[][] talentStats1 = new byte[][]{new byte[]{2, 3}, new byte[]{4, 1}};
    private static final byte[][] talentStats2 = new byte[][]{new byte[]{0, 3}, new byte[]{0, 2}};
    private static final byte[][] talentStats3 = new byte[][]{new byte[]{2, 3}, new byte[]{0, 2}};
    private static final byte[][] talentStats4 = new byte[][]{new byte[]{0, 3}, new byte[]{3, 2}};
    private static final int[] dilemmaIntroIds = new int[]{149, 150};
    private static byte[] grades = new byte[4];
    // One percentage per category; reaching it sets that category's flag in the stage 0 pass check.
    private static final byte[] passThresholds = new byte[]{60, 30, 50, 50};
    private static byte passed;
    /**
     * Four rows, the same count as passThresholds, grades and judgeOrder. In every row the
     * first value is below the second (20 and 90 in row 0), and all values fit a byte.
     */
    // Per category, [0] is the value that earns grade 1 and [1] the top. The top must exceed the low value by at least 4 so the grade step is not zero.
    private static final byte[][] gradeRanges = new byte[][]{new byte[]{20, 90}, new byte[]{15, 87}, new byte[]{15, 90}, new byte[]{15, 85}};
    private static byte judgeTurn;
    private static byte[] judgeOrder = new byte[4];
    private static int[] scores;
    /**
     * Five rows of consecutive ids, numbered from the last row up. Row 4 holds 255 to 260 (six
     * entries), and rows 3 to 0 hold five each up to 280, 26 in all. Rows differ in length, so a
     * row has to be walked by its own length.
     */
    private static final int[][] commentIds0 = new int[][]{new int[]{276, 277, 278, 279, 280}, new int[]{271, 272, 273, 274, 275}, new int[]{266, 267, 268, 269, 270}, new int[]{261, 262, 263, 264, 265}, new int[]{255, 256, 257, 258, 259, 260}};
    /**
     * Four groups of five pairs covering 281 to 320. Each group spans ten ids, and its first pair
     * holds the top two (289, 290 in group 0).
     */
    private static final int[][][] commentIdsByStage = new int[][][]{new int[][]{new int[]{289, 290}, new int[]{287, 288}, new int[]{285, 286}, new int[]{283, 284}, new int[]{281, 282}}, new int[][]{new int[]{299, 300}, new int[]{297, 298}, new int[]{295, 296}, new int[]{293, 294}, new int[]{291, 292}}, new int[][]{new int[]{309, 310}, new int[]{307, 308}, new int[]{305, 306}, new int[]{303, 304}, new int[]{301, 302}}, new int[][]{new int[]{319, 320}, new int[]{317, 318}, new int[]{315, 316}, new int[]{313, 314}, new int[]{311, 312}}};
    /**
     * Same shape as commentIds0, covering 375 to 400.
     */
    private static final int[][] commentIds8 = new int[][]{new int[]{396, 397, 398, 399, 400}, new int[]{391, 392, 393, 394, 395}, new int[]{386, 387, 388, 389, 390}, new int[]{381, 382, 383, 384, 385}, new int[]{375, 376, 377, 378, 379, 380}};
    /**
     * Same shape as commentIds0, covering 401 to 426.
     */
    private static final int[][] commentIds9 = new int[][]{new int[]{422, 423, 424, 425, 426}, new int[]{417, 418, 419, 420, 421}, new int[]{412, 413, 414, 415, 416}, new int[]{407, 408, 409, 410, 411}, new int[]{401, 402, 403, 404, 405, 406}};
    /**
     * Rows hold 3, 2, 3, 3 and 2 ids, together 321 to 333, with the highest ids in row 0. E, F and
     * G continue the run to 374, each with its own row lengths (F: 3, 4, 3, 2, 2). No fixed column
     * count fits all rows.
     */
    private static final int[][] judge1Comments = new int[][]{new int[]{331, 332, 333}, new int[]{329, 330}, new int[]{326, 327, 328}, new int[]{323, 324, 325}, new int[]{321, 322}};
    private static final int[][] judge3Comments = new int[][]{new int[]{345, 346, 347}, new int[]{342, 343, 344}, new int[]{339, 340, 341}, new int[]{337, 338}, new int[]{334, 335, 336}};
    private static final int[][] judge0Comments = new int[][]{new int[]{359, 360, 361}, new int[]{355, 356, 357, 358}, new int[]{352, 353, 354}, new int[]{350, 351}, new int[]{348, 349}};
    private static final int[][] judge2Comments = new int[][]{new int[]{373, 374}, new int[]{369, 370, 371, 372}, new int[]{366, 367, 368}, new int[]{364, 365}, new int[]{362, 363}};
    private static int[][] commentPool;
    private static int[] luckBonus;
    private static int scoreTotal;
    private static byte[] eliminated;
    private static boolean stageCleared;
    private static byte[] maxedStats;
    /**
     * Set when the class is initialised, not when a screen starts. Any time in between is included
     * in the first difference taken from it.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Six rows of ten. Rows 3 to 5 end in -1 where rows 0 to 2 hold an id, so column 9 has no id
     * in those rows.
     */
    private static final short[][] panelFrames = new short[][]{new short[]{688, 689, 693, 696, 687, 691, 690, 695, 694, 692}, new short[]{698, 699, 703, 706, 697, 701, 700, 705, 704, 702}, new short[]{729, 731, 734, 737, 730, 733, 732, 736, 735, 738}, new short[]{56, 57, 60, 63, 55, 59, 58, 62, 61, -1}, new short[]{708, 709, 712, 715, 707, 711, 710, 714, 713, -1}, new short[]{636, 627, 630, 633, 626, 629, 628, 632, 631, -1}};
    /**
     * One row of two ints for each of the six panelFrames rows.
     */
    private static final int[][] panelColors = new int[][]{new int[]{11345700, 16639240}, new int[]{11345700, 11345700}, new int[]{11866395, 13186619}, new int[]{16579836, 12632256}, new int[]{12632256, 9474192}, new int[]{16179653, 0}};
    private static int transitionTimer;
    private static byte transitionPhase;
    private static final short[] transitionFrames = new short[]{64, 65, 66, 67, 68, 69};
    private static byte pendingActivity;
    private static byte weekTurns;
    private static byte turnsLeft;
    private static byte[] turnActivities;
    private static byte[] slotStates;
    // Ranges over 0 to 5.
    private static byte hudCursor;
    private static final short[] slotIconsOff = new short[]{1060, 1050, 1058, 1052, 1048, 1056};
    /**
     * Each entry is the slotIconsOff entry at the same index plus one: 1060 gives 1061, 1048 gives
     * 1049.
     */
    private static final short[] slotIconsOn = new short[]{1061, 1051, 1059, 1053, 1049, 1057};
    private static byte highlightSlot;
    /**
     * The ids 514 to 518 in a shuffled order, each appearing once.
     */
    private static final int[] maxedStatTextIds = new int[]{514, 517, 516, 518, 515};
    private static byte specialUnlock = -1;
    private static byte slot4Unlock = -1;
    private static byte eventStep;
    private static int highlightTimer;
    private static boolean optionsOpen;
    private static byte optionsCursor;
    /**
     * Eight pairs of consecutive ids, 449 to 464. specialSecondTexts continues the run at 465, and
     * letterTextIds runs on from 477 to 485.
     */
    private static final int[][] specialFirstTexts = new int[][]{new int[]{449, 450}, new int[]{451, 452}, new int[]{453, 454}, new int[]{455, 456}, new int[]{457, 458}, new int[]{459, 460}, new int[]{461, 462}, new int[]{463, 464}};
    private static final int[][] specialSecondTexts = new int[][]{new int[]{465, 466}, new int[]{467, 468}, new int[]{469, 470}, new int[]{471, 472}, new int[]{473, 474}, new int[]{475, 476}};
    private static final short[] stageIconIds = new short[]{39, 40, 41};
    private static byte[] stageIcons;
    private static final int[] journalTitleIds = new int[]{496, 497, 498, 499};
    /**
     * Nine rows, like weekEventTexts, but row lengths do not always agree: row 4 has three entries
     * here and two there, and row 8 has four here and two there. Rows 6 and 8 contain -1.
     */
    private static final byte[][] weekEvents = new byte[][]{new byte[]{2, 3}, new byte[]{3, 1}, new byte[]{0, 1}, new byte[]{2, 3, 1}, new byte[]{0, 3, 5}, new byte[]{5, 5, 3}, new byte[]{0, -1, 1, 3}, new byte[]{0, 2, 0}, new byte[]{2, 3, -1, 5}};
    /**
     * Rows 5 and 6 contain -1 among the ids.
     */
    private static final int[][] weekEventTexts = new int[][]{new int[]{519, 521}, new int[]{522, 523}, new int[]{524, 525}, new int[]{532, 526, 503}, new int[]{527, 509}, new int[]{-1, -1, 531}, new int[]{510, -1, 502, 508}, new int[]{511, 528, 529}, new int[]{530, 533}};
    private static final int[][] eventTextIds = new int[][]{new int[]{500}, new int[]{501}, new int[]{504, 505}, new int[]{506, 507}};
    private static final short[] alertIds = new short[]{643, 644, 645, 646};
    private static boolean eventChoicePending;
    private static byte[][] journal;
    public static boolean sequenceIntroPending;
    public static boolean noteIntroPending;
    private static byte chosenMinigame;
    public static byte minigame;
    public static boolean hudReturnPending;
    private static boolean extraPointWon;
    private static byte[] statGain;

    /**
     * Rebuilds the one shared buffer for screenId and makes it the active screen. Because the same
     * ListMenu is reused, every setting from the previous screen must be cleared first.
     */
    private void buildScreen(int screenId) {
        // Clears items, soft keys, style values and layout values left by the previous screen
        // before any new value is set.
        this.buffer.clear();
        this.buffer.clearSoftKey(0);
        this.buffer.clearSoftKey(1);
        this.buffer.styleBits = null;
        this.buffer.layoutBits = null;
        this.buffer.screenId = screenId;
        // Stays 0 except on screen 39 with a badge, so the height checks there only bind when a
        // badge exists.
        int minHeight = 0;
        this.buffer.setStyleValue(9, 84);
        this.buffer.setLayoutValue(13, 84);
        if (screenId != 21 && screenId != 17 && screenId != 48) {
            this.buffer.setLayoutValue(2, 0);
        }
        if (screenId == 13 || screenId == 22 || screenId == 15 || screenId == 28 || screenId == 16 || screenId == 55 || screenId == 12) {
            this.buffer.setLayoutValue(5, 128);
        }
        this.buffer.setStyleValue(5, 256);
        if (screenId == 34 || screenId == 35 || screenId == 36) {
            // Read as a byte from layout 16; lastScreenId is recorded only for screens 34 to 36.
            byte padding = (byte) this.buffer.getLayoutValue(16);
            lastScreenId = screenId;
            // Layout 15 is the larger of padding + 57 and half the screen width minus padding.
            // Width 240 with padding 10 gives max(67, 110) = 110; width 128 gives max(67, 54) =
            // 67.
            this.buffer.setLayoutValue(15, padding + 57 >= (Commander.screenWidth >> 1) - padding ? padding + 57 : (Commander.screenWidth >> 1) - padding);
            this.buffer.setStyleValue(9, 86);
            this.buffer.setStyleValue(5, 0);
            if (screenId != 34 && screenId != 35) {
                this.buffer.setStyleValue(13, 1);
                this.buffer.setStyleValue(14, 1);
            } else {
                this.buffer.setStyleValue(13, 12);
                this.buffer.setStyleValue(14, 12);
                if (Commander.getFontHeight(86) < 14) {
                    // Shift binds looser than minus, so this is 1 + ((14 - h) >> 1). A font 10
                    // pixels high pads 3 above and 3 below, bringing rows near 14 pixels.
                    this.buffer.setStyleValue(11, 1 + (14 - Commander.getFontHeight(86) >> 1));
                    this.buffer.setStyleValue(12, 1 + (14 - Commander.getFontHeight(86) >> 1));
                }
            }
            this.buffer.setStyleValue(8, 0);
            this.buffer.setStyleValue(10, (Commander.screenWidth >> 1) - padding);
        }
        switch (screenId) {
            case 14:
                this.buffer.setTitle(Commander.getText(16), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 3, false);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 4, false);
                this.buffer.addItem(new MenuItem(Commander.getText(105), -1, this.buffer, -1));
                break;

            case 15:
                this.buffer.setStyleValue(9, 84);
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setTitle(null, 4, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(5), 0, 27, false);
                // startAfterWipe becomes true only here with stage > -1, and screen 16 sets it false
                // under the same condition.
                if (stage > -1) {
                    this.buffer.addItem(new MenuItem(Commander.getText(107), -1, this.buffer, 37));
                    this.buffer.addItem(new MenuItem(Commander.getText(106), -1, this.buffer, 23));
                    startAfterWipe = true;
                } else {
                    this.buffer.addItem(new MenuItem(Commander.getText(106), -1, this.buffer, 37));
                }
                this.buffer.addItem(new MenuItem(Commander.getText(95), -1, this.buffer, 22));
                this.buffer.addItem(new MenuItem(Commander.getText(109), -1, this.buffer, 16));
                this.buffer.addItem(new MenuItem(Commander.getText(24), -1, this.buffer, 55));
                this.buffer.addItem(new MenuItem(Commander.getText(110), -1, this.buffer, 24));
                if (adsLoaded)
                    this.buffer.addItem(new MenuItem(Commander.getText(104), -1, this.buffer, 20));
                this.buffer.addItem(new MenuItem(Commander.getText(5), -1, this.buffer, 27));
                break;

            case 16:
                this.buffer.setTitle(Commander.getText(109), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);
                if (stage > -1) {
                    this.buffer.addItem(new MenuItem(Commander.getText(112), -1, this.buffer, 23));
                    startAfterWipe = false;
                }
                this.buffer.addItem((new MenuItem(Commander.getText(Commander.isSoundOn() ? 20 : 21), -1, this.buffer, 10)));
                break;

            case 17:
                this.buffer.setStyleValue(9, 83);
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setTitle(null, -1, 1);

                this.buffer.setLayoutValue(6, Commander.getFontHeight(Commander.getDefaultFont()));
                // adImages, adUrls and adDescriptions must be allocated with adIndex and adLocaleIndex
                // in range. A null entry only skips its part of the screen.
                if (adImages[adIndex][adLocaleIndex] != null) {
                    this.buffer.setLayoutValue(7, adImages[adIndex][adLocaleIndex].getHeight() + Commander.getFontHeight(Commander.getDefaultFont()));
                }

                this.buffer.setSoftKey(0, Commander.getText(7), 2, 19, false);

                if (adUrls[adIndex][adLocaleIndex] != null) {
                    this.buffer.setSoftKey(1, Commander.getText(10), 2, 21, true);
                }
                if (adDescriptions[adIndex][adLocaleIndex] != null) {
                    this.buffer.addItem(new MenuItem(adDescriptions[adIndex][adLocaleIndex], -1, this.buffer, -1));
                }
                break;

            case 21:
                this.buffer.setStyleValue(9, 83);
                this.buffer.setLayoutValue(13, 84);

                this.buffer.setTitle("", -1, 1);

                this.buffer.setLayoutValue(6, Commander.getFontHeight(Commander.getDefaultFont()));
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 18, true);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 17, false);
                this.buffer.addItem(new MenuItem(Commander.getText(111), -1, this.buffer, -1));
                break;

            case 22:
                this.buffer.setTitle(Commander.getText(93), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);
                this.buffer.addItem(new MenuItem(Commander.getText(102), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(100), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(101), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(103), -1, this.buffer, 33));
                this.buffer.addItem(new MenuItem(Commander.getText(99), -1, this.buffer, 33));
                break;

            case 23:
                this.buffer.setTitle(Commander.getText(112), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(10), 0, 9, false);
                this.buffer.setSoftKey(1, Commander.getText(11), 0, 15, true);
                this.buffer.addItem((new MenuItem(Commander.getText(33), -1, this.buffer, -1)));
                break;

            case 24:
                this.buffer.setStyleValue(9, 86);
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setTitle(Commander.getText(110), -1, 1);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 15, true);

                // getAppProperty gives null when the attribute is absent, and StringBuffer then
                // appends the text "null".
                this.buffer.addItem((new MenuItem(Commander.formatText(113,
                        new String[]{
                                new StringBuffer().append(Commander.getText(16)).append("\n").append(Commander.midlet.getAppProperty("MIDlet-Version")).toString()
                        }), -1, this.buffer, -1)));
                this.buffer.addItem((new MenuItem(Commander.getText(114), -1, this.buffer, -1)));
                break;

            case 25:
                this.buffer.setStyleValue(9, 86);
                this.buffer.setLayoutValue(13, 84);
                if (appPhase == 4) {
                    // screenHeight * 6 / 10 and * 60 / 100 give the same integer; 320 yields 192
                    // in both.
                    if (this.buffer.getContentHeight() < Commander.screenHeight * 6 / 10) {
                        this.buffer.setLayoutValue(3, 32);
                    } else {
                        this.buffer.setLayoutValue(12, Commander.screenHeight * 60 / 100);
                    }
                    this.buffer.setLayoutValue(4, 64);
                }
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 55, true);
                this.buffer.setTitle((Commander.getText(24)), -1, 1);
                // Values other than 0..2, such as the -1 that screen 55 stores, add no item.
                switch (helpTopic) {
                    case 0:
                        this.buffer.addItem(new MenuItem(Commander.getText(29), -1, this.buffer, -1));
                        break;

                    case 1:
                        this.buffer.addItem(new MenuItem(Commander.getText(30), -1, this.buffer, -1));
                        break;

                    case 2:
                        this.buffer.addItem(new MenuItem(Commander.getText(31), -1, this.buffer, -1));
                        break;
                }
                break;

            case 27: // 27
                if (appPhase == 3) {
                    this.buffer.setTitle((Commander.getText(5)), -1, 1);
                    this.buffer.setSoftKey(0, Commander.getText(10), 0, 8, false);
                    this.buffer.setSoftKey(1, Commander.getText(11), 0, 15, true);
                } else {
                    this.buffer.setLayoutValue(4, 64);
                    this.buffer.setLayoutValue(3, 32);
                    this.buffer.setTitle((Commander.getText(32)), -1, 1);
                    this.buffer.setSoftKey(0, Commander.getText(10), 0, 5, false);
                    this.buffer.setSoftKey(1, Commander.getText(11), 0, 28, true);
                }
                this.buffer.addItem((new MenuItem(Commander.getText(33), -1, this.buffer, -1)));
                break;

            case 28:
                this.buffer.setLayoutValue(4, 64);
                this.buffer.setLayoutValue(3, 32);
                this.buffer.setTitle(Commander.getText(16), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 7, true);
                this.buffer.addItem(new MenuItem(Commander.getText(18), -1, this.buffer, 7));
                if (gameMode == 0) {
                    this.buffer.addItem(new MenuItem(Commander.getText(19), -1, this.buffer, 44));
                }
                this.buffer.addItem(new MenuItem(Commander.getText(Commander.isSoundOn() ? 20 : 21), -1, this.buffer, 10));
                this.buffer.addItem(new MenuItem(Commander.getText(24), -1, this.buffer, 55));
                this.buffer.addItem(new MenuItem(Commander.getText(32), -1, this.buffer, 27));
                break;

            case 31:
                this.buffer.setTitle(Commander.getText(18), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 7, false);
                break;

            case 34:
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(8), 0, 38, false);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, 5, false);
                this.buffer.setStyleValue(9, 86);
                this.buffer.addItem((new MenuItem(Commander.getText(121), -1, this.buffer, -1)));
                // units[0][0] must be 0 or 1, units[0][6] 0..5, and talent 0..4 to
                // stay inside these tables.
                this.buffer.addItem(new MenuItem(Commander.getText(typeTextIds[units[0][0]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(124), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(115), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(talentTextIds[talent]), -1, this.buffer, 29));
                // every other item is a caption line without an icon
                for (byte index = 0; index < this.buffer.getItemCount() - 1; index += 2) {
                    this.buffer.getItem(index).setStyle(13, 1);
                    this.buffer.getItem(index).setStyle(14, 1);
                    this.buffer.getItem(index).setText(this.buffer.getItem(index).getText(), -1);
                }
                // creationHintStep moves 0 to 1 to 2 to 3 only through screens 34, 35 and 36 in that
                // order, so hints 133, 134 and 135 each appear once. Visiting a later screen first
                // shows no hint there.
                if (creationHintStep == 0) {
                    addMessage(133, -1, 5);
                    creationHintStep++;
                }
                break;

            case 35:
                this.buffer.setTitle("", -1, 1);
                if (stage < 0) {
                    this.buffer.setSoftKey(0, Commander.getText(8), 0, 38, false);
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 34, false);
                } else {
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 47, false);
                }
                this.buffer.addItem(new MenuItem(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), -1, this.buffer, -1));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(Commander.getText(125), -1, this.buffer, 29));
                    // Item 127 appears only when bodyFramesA has more than one row.
                    if (bodyFramesA.length > 1) {
                        this.buffer.addItem(new MenuItem(Commander.getText(127), -1, this.buffer, 29));
                    }
                    this.buffer.addItem((new MenuItem(Commander.getText(126), -1, this.buffer, 29)));
                }
                this.buffer.addItem((new MenuItem(Commander.getText(128), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(129), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(130), -1, this.buffer, 29)));
                this.buffer.getItem(0).setStyle(13, 1);
                this.buffer.getItem(0).setStyle(14, 1);
                this.buffer.getItem(0).setText(this.buffer.getItem(0).getText(), -1);
                if (creationHintStep == 1) {
                    addMessage(134, -1, 5);
                    creationHintStep++;
                }
                break;

            case 36:
                this.buffer.setTitle("", -1, 1);

                if (stage < 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 38, false);
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 35, false);
                } else {
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, suspended ? 45 : 47, false);
                }
                this.buffer.addItem(new MenuItem(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), -1, this.buffer, -1));

                this.buffer.addItem(new MenuItem(Commander.getText(68), -1, this.buffer, 29));
                this.buffer.addItem(new MenuItem(Commander.getText(66), -1, this.buffer, 29));

                this.buffer.addItem(new MenuItem(Commander.getText(67), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(65), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(69), -1, this.buffer, 29)));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(new StringBuffer().append(Commander.getText(132)).append(" ").append(freePoints).toString(), -1, this.buffer, -1));
                }
                // Every selectable item gets the menu's item style 12 plus 13 as its own bottom
                // padding.
                for (int index = 0; index < this.buffer.getItemCount(); index++) {
                    if (this.buffer.getItem(index).isSelectable()) {
                        this.buffer.getItem(index).setStyle(12, this.buffer.getStyleValue(12) + 13);
                    }
                }
                if (creationHintStep == 2) {
                    addMessage(135, -1, 5);
                    creationHintStep++;
                }
                break;

            case 39:
                this.buffer.setTitle(null, -1, 1);
                this.buffer.setStyleValue(9, 86);
                // Values are reloaded from queuedMessages[0] and queuedArgs[0] only when savedMenuId
                // differs from 39. Otherwise a rebuild keeps the variant, text id, badge and
                // messageArgs from the previous build.
                if (savedMenuId != screenId) {
                    messageVariant = (byte) queuedMessages[0][2];
                    messageTextId = queuedMessages[0][0];
                    messageIcon = queuedMessages[0][1];
                    // messageArgs is a fresh array with the same length as queuedArgs[0], so later
                    // reassignments inside queuedArgs[0] do not change it.
                    messageArgs = new String[queuedArgs[0].length];

                    for (byte index = 0; index < messageArgs.length; index++) {
                        messageArgs[index] = queuedArgs[0][index];
                    }

                }
                // Variants 3 and 4 get paddings 19/8 and 5/9; every other variant uses 8/8.
                if (messageVariant != 3 && messageVariant != 4) {
                    this.buffer.setLayoutValue(17, 8);
                    this.buffer.setLayoutValue(18, 8);
                } else {
                    this.buffer.setLayoutValue(17, messageVariant == 4 ? 5 : 19);
                    this.buffer.setLayoutValue(18, messageVariant == 4 ? 9 : 8);
                }
                // minHeight is the badge height plus both paddings. Column width is badge width
                // plus screenWidth / 32; a 40-pixel badge on a 240 screen gives 47. Without a
                // badge, width 240 gives layout 9 = 15 and layout 11 = 210.
                if (messageIcon > -1) {
                    minHeight = Commander.getImageSize(messageIcon, 1) + this.buffer.getLayoutValue(17) + this.buffer.getLayoutValue(18);
                    int badgeWidth = Commander.getImageSize(messageIcon, 0) + (Commander.screenWidth >> 5);
                    this.buffer.setStyleValue(13, badgeWidth);
                } else {
                    this.buffer.setLayoutValue(9, Commander.screenWidth >> 4);
                    this.buffer.setLayoutValue(11, Commander.screenWidth - (Commander.screenWidth >> 3));
                }

                if (messageVariant == 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageTextId, messageArgs), -1, this.buffer, -1)));
                }

                if (messageVariant == 5) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageTextId, messageArgs), -1, this.buffer, -1)));
                }

                if (messageVariant == 2) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 43, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageTextId, messageArgs), -1, this.buffer, -1)));
                }

                if (messageVariant == 1) {
                    this.buffer.setSoftKey(0, Commander.getText(chosenMinigame == -1 && !optionsOpen ? 13 : 10), 0, 41, false);
                    // The right soft key is dropped only when stage is 1, roundPhase is 8 and chosenMinigame
                    // is -1 together.
                    if (stage != 1 || roundPhase != 8 || chosenMinigame != -1) {
                        this.buffer.setSoftKey(1, Commander.getText(chosenMinigame == -1 && !optionsOpen ? 14 : 11), 0, 42, false);
                    }
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageTextId, messageArgs), -1, this.buffer, -1)));
                }

                if (messageVariant == 3 || messageVariant == 4) {
                    this.buffer.setStyleValue(1, 0);
                    if (!eventChoicePending) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    } else {
                        this.buffer.setSoftKey(0, Commander.getText(10), 0, 41, false);
                        this.buffer.setSoftKey(1, Commander.getText(11), 0, 42, false);
                    }

                    this.buffer.addItem((new MenuItem(Commander.formatText(messageTextId, messageArgs), -1, this.buffer, -1)));
                }

                if (messageVariant == 7) {
                    this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                    this.buffer.addItem((new MenuItem(Commander.getText(446), -1, this.buffer, -1)));
                    this.buffer.addItem((new MenuItem(Commander.getText(447), -1, this.buffer, 61)));
                    if (specialUnlock == 0) {
                        this.buffer.addItem((new MenuItem(Commander.getText(448), -1, this.buffer, 61)));
                    }
                }

                int contentHeight;
                // contentHeight is the content plus the top and bottom paddings from layout 17 and
                // 18, and one line of font 86 is added before each test. If that fits under 60% of
                // the screen and reaches minHeight, layout 3 is set. If it falls short of
                // minHeight, the height is raised to minHeight, even above the 60% cap. Otherwise
                // the height is capped at 60%. Example: a 320-pixel screen gives a cap of 192;
                // content 100 with paddings 8 and 8 and font 14 gives 130, so layout 3 is used
                // when minHeight is 0, but the height becomes 166 when a 150-pixel badge sets
                // minHeight to 166.
                if ((contentHeight = this.buffer.getContentHeight() + this.buffer.getLayoutValue(17) + this.buffer.getLayoutValue(18)) + Commander.getFontHeight(86) < Commander.screenHeight * 60 / 100
                        && contentHeight + Commander.getFontHeight(86) >= minHeight) {
                    this.buffer.setLayoutValue(3, 32);
                } else if (contentHeight + Commander.getFontHeight(86) < minHeight) {
                    this.buffer.setLayoutValue(12, minHeight);
                } else {
                    this.buffer.setLayoutValue(12, Commander.screenHeight * 60 / 100);
                }
                // Variants 0, 1, 2 and 7 set layout 10 to the screen height less bar 1 and twice
                // the margin; the others get layout 4 instead.
                if (messageVariant == 0 || messageVariant == 2 || messageVariant == 1 || messageVariant == 7) {
                    this.buffer.setLayoutValue(10, Commander.screenHeight - (this.buffer.getRegionHeight(1) + (Commander.getMargin() << 1)));
                } else {
                    this.buffer.setLayoutValue(4, 64);
                }
                break;

            case 48:
                // starBlinkTimer restarts at 0 each time screen 48 is built.
                starBlinkTimer = 0;
                this.buffer.setStyleValue(5, 0);
                this.buffer.setTitle("", -1, 1);

                this.buffer.setStyleValue(9, 86);
                if (gameMode == 0) {
                    if (roundPhase == 8) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 51, true);
                        // statGain[0] must be 0..4 to index statTextIds.
                        this.buffer.addItem((new MenuItem(Commander.getText(statTextIds[statGain[0]]), -1, this.buffer, -1)));
                        if (extraPointWon) {
                            this.buffer.addItem((new MenuItem(Commander.getText(550), -1, this.buffer, -1)));
                        }
                        this.buffer.getItem(0).setStyle(12, 13);
                    } else if (roundPhase == 6) {
                        if (passed == 1) {
                            this.buffer.setSoftKey(0, Commander.getText(9), 0, resultStage == 9 ? 5 : 57, true);
                            int textId = 252;
                            if (resultStage == 9) {
                                textId = 428;
                            }
                            this.buffer.addItem((new MenuItem(Commander.getText(textId), -1, this.buffer, -1)));
                            // The reward is scores[0], quartered with integer division when stage
                            // is 0 or above 4; 10 becomes 2.
                            int reward = scores[0];
                            if (stage == 0 || stage > 4) {
                                reward /= 4;
                            }
                            this.buffer.addItem((new MenuItem(Commander.formatText(87, new String[]{new StringBuffer().append("").append(reward).toString()}), -1, this.buffer, -1)));
                            this.buffer.addItem((new MenuItem(Commander.getText(statTextIds[statGain[0]]), -1, this.buffer, -1)));
                            this.buffer.getItem(2).setStyle(12, 13);
                        } else {
                            this.buffer.setSoftKey(0, Commander.getText(10), 0, 57, false);
                            this.buffer.setSoftKey(1, Commander.getText(11), 0, 5, false);
                            this.buffer.addItem((new MenuItem(Commander.getText(253), -1, this.buffer, -1)));
                        }
                    }
                } else {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 5, true);
                    // minigame 1 to 4 picks a matching bonus; any other value keeps
                    // sequenceScore, the sequence game's score.
                    int bonus = PuzzleGame.sequenceScore;
                    if (minigame == 1) {
                        bonus = PuzzleGame.hitScore;
                    } else if (minigame == 2) {
                        bonus = PuzzleGame.rewardTotal;
                    } else if (minigame == 3) {
                        bonus = PuzzleGame.finalScore;
                    } else if (minigame == 4) {
                        bonus = PuzzleGame.currentScore;
                    }
                    this.buffer.addItem((new MenuItem(Commander.formatText(87, new String[]{new StringBuffer().append("").append(bonus).toString()}), -1, this.buffer, -1)));
                }
                this.buffer.setLayoutValue(3, 32);
                this.buffer.setLayoutValue(4, 64);
                break;

            case 53:
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 54, true);
                break;

            case 55:
                if (appPhase == 4) {
                    if (this.buffer.getContentHeight() < Commander.screenHeight * 6 / 10) {
                        this.buffer.setLayoutValue(3, 32);
                    } else {
                        this.buffer.setLayoutValue(12, Commander.screenHeight * 60 / 100);
                    }
                    this.buffer.setLayoutValue(4, 64);
                }
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, appPhase == 4 ? 28 : 15, true);
                this.buffer.setTitle(Commander.getText(24), -1, 1);
                this.buffer.addItem(new MenuItem(Commander.getText(25), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(26), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(28), -1, this.buffer, 56));
                // Cleared here so screen 25 shows no text until a choice sets it again.
                helpTopic = -1;
                break;

            case 58:
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setStyleValue(9, 86);
                // level is stage minus one when roundPhase is 7. Names map 0 to 81, up to 2 to
                // 82 (negative values included, e.g. stage 0 with roundPhase 7), up to 4 to 83, 8
                // to 85, 9 to 86, and anything else to 84.
                byte level = stage;
                if (roundPhase == 7) {
                    level--;
                }
                String levelName = Commander.getText(84);
                if (level == 0) {
                    levelName = Commander.getText(81);
                } else if (level <= 2) {
                    levelName = Commander.getText(82);
                } else if (level <= 4) {
                    levelName = Commander.getText(83);
                } else if (level == 8) {
                    levelName = Commander.getText(85);
                } else if (level == 9) {
                    levelName = Commander.getText(86);
                }
                String description = "";
                switch (roundPhase) {
                    case 1:
                    case 2:
                        // This indexes by stage, not level, so stage must be 0..9 for the ten
                        // entries.
                        description = Commander.getText(stageTextIds[stage]);
                        break;

                    case 7:
                        // For roundPhase 7 the level name moves into the description and the
                        // title uses text 430 instead.
                        description = Commander.formatText(429, new String[]{levelName});
                        levelName = Commander.getText(430);
                        break;
                }
                // The title shows level + 1, so level 0 reads as 1.
                this.buffer.setTitle(Commander.formatText(80, new String[]{new StringBuffer().append(level + 1).append(" - ").append(levelName).toString()}), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, roundPhase != 7 ? 7 : 51, true);
                // Three quarters of the font height: font 16 gives 12.
                this.buffer.setStyleValue(11, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.setStyleValue(12, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.addItem((new MenuItem("", 4, this.buffer, -1)));
                this.buffer.addItem((new MenuItem(description, -1, this.buffer, -1)));
                break;

            case 59: // 59
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 60, true);
                // Column 2 of the page row indexes alertIds and column 1 is the page layout. Only
                // layouts 0 and 1 add a message item; any other layout leaves only the soft key.
                byte alertIndex = journal[journalPage][2];
                byte pageLayout = journal[journalPage][1];
                int messageId = -1;
                // Example: width 240 with images 5 and 6 each 20 wide gives innerWidth 200, layout
                // 11 = 180 and layout 9 = 30 (one and a half times leftWidth).
                int innerWidth = Commander.screenWidth - (Commander.getImageSize(5, 0) + Commander.getImageSize(6, 0));
                int leftWidth = Commander.getImageSize(5, 0);
                this.buffer.setLayoutValue(11, innerWidth - leftWidth);
                this.buffer.setLayoutValue(9, leftWidth + (leftWidth >> 1));
                messageIcon = -1;
                int iconWidth = 0;
                if (pageLayout == 1 || pageLayout == 0) {
                    // With alertIds null, messageIcon stays -1 and the icon width is 0.
                    if (alertIds != null) {
                        messageIcon = alertIds[alertIndex];
                        iconWidth = Commander.getImageSize(messageIcon, 0);
                    }
                    this.buffer.setStyleValue(13, iconWidth);
                }
                if (pageLayout == 1) {
                    this.buffer.setStyleValue(11, 5);
                    this.buffer.setStyleValue(12, 9);
                    messageId = 495;
                } else if (pageLayout == 0) {
                    this.buffer.setStyleValue(11, 19);
                    this.buffer.setStyleValue(12, 8);
                    messageId = 494;
                }
                if (pageLayout == 1 || pageLayout == 0) {
                    this.buffer.setStyleValue(1, 0);
                    this.buffer.setStyleValue(9, 86);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageId, journalLines[journalPage]), -1, this.buffer, -1)));
                }
                // Both values are cast to short, which keeps the y half of each packed offset, and
                // height is the difference between points 1 and 0 of offset table 764.
                int top = (short) Commander.getFrameOffset(764, 0);
                int height = (short) Commander.getFrameOffset(764, 1) - (short) top;
                // When the content is taller than the area, top moves down by the height of image
                // 485, and the area shrinks by the heights of images 485 and 486.
                if (this.buffer.getContentHeight() > height) {
                    top += Commander.getImageSize(485, 1);
                    height -= Commander.getImageSize(485, 1) + Commander.getImageSize(486, 1);
                }
                // Offset by half of (screenHeight - 173); a 320-pixel screen adds 73 to top.
                int y = top + (Commander.screenHeight - 173 >> 1);
                this.buffer.setLayoutValue(10, y);
                this.buffer.setLayoutValue(12, height);
                break;
        }
        switch (screenId) {
            case 34:
            case 35:
            case 36:
                if (screenId != 36) {
                    for (int index = 0; index < this.buffer.getItemCount(); index++) {
                        if (this.buffer.getItem(index).isSelectable()) {
                            // This reads (21 - h) >> 1 per side; a 13-pixel font gives 4 above and
                            // 4 below. Screen 36 is excluded because it already adds 13 to the
                            // bottom of its selectable items.
                            this.buffer.getItem(index).setStyle(11, 21 - Commander.getFontHeight(Commander.getDefaultFont()) >> 1);
                            this.buffer.getItem(index).setStyle(12, 21 - Commander.getFontHeight(Commander.getDefaultFont()) >> 1);
                        }
                    }

                }
                // center the content vertically when it is shorter than the available space
                if (this.buffer.getContentHeight() < this.buffer.getViewportHeight()) {
                    this.buffer.setLayoutValue(17, this.buffer.getViewportHeight() - this.buffer.getContentHeight() >> 1);
                }
                break;
        }
        this.activeScreen = this.buffer;
        // updateSoftKeys runs only after every item and layout value is set, and before the mode
        // switch and refresh.
        this.activeScreen.updateSoftKeys();
        Commander.setScreenMode(2);
        Commander.refresh();
    }

    /**
     * Resets the screen state so the next draw rebuilds the background.
     */
    private void resetScreen() {
        this.activeScreen = null;
        // The soft keys are set before the mode switch and refresh. needsRedraw is raised last so
        // the next draw rebuilds the background.
        setRoundSoftKeys();
        Commander.setScreenMode(2);
        Commander.refresh();
        needsRedraw = true;
    }

    /**
     * Sets the soft key labels for the current stage.
     */
    private static final void setRoundSoftKeys() {
        Commander.clearSoftKeys();
        Commander.setSoftKey(0, Commander.getText(12), 1);
        // The second soft key appears only on roundPhase 1, or on roundPhase 5 while revealedBars is at
        // most unitCount.
        if (roundPhase == 1 || (roundPhase == 5 && revealedBars < unitCount + 1)) {
            Commander.setSoftKey(1, Commander.getText(15), 0);
        }
    }

    /**
     * Draws the menu and handles input for it.
     */
    public final boolean handleEvent(ListMenu menu, MenuItem item, int eventType, int clipX, int clipY, int clipW, int clipH) {
        Graphics graphics = Commander.getGraphics();
        // Only draw events for menu 48 advance the blink timer used by drawRating.
        if (menu.screenId == 48 && eventType == 1) {
            starBlinkTimer += Commander.frameTime;
        }
        if (eventType == 1) {
            // With appPhase at 4 (except menus 34 to 36), and for menus 39, 17 and 21, the screen is
            // not cleared. Only the panels below are drawn over it.
            if ((appPhase == 4 && (menu.screenId != 34 && menu.screenId != 35 && menu.screenId != 36)) || menu.screenId == 39 || menu.screenId == 17 || menu.screenId == 21) {
                if (menu.screenId == 48) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                } else if (menu.screenId == 58) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                } else if (this.lineupBox != null && menu == this.lineupBox) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                for (byte slot = 0; slot < barTiles.length; slot++) {
                    // Each barTiles value indexes barTileIds, so it must be 0 to 4. Slots are 12 px
                    // apart and anchored BOTTOM|LEFT (36) on the screen's bottom edge.
                    Commander.drawImage(slot * 12, Commander.screenHeight, barTileIds[barTiles[slot]], 36, 0);
                }
                if (menu.screenId == 34 || menu.screenId == 35 || menu.screenId == 36) {
                    // Addition binds tighter than the shift, so this is (clipH + 95) / 2.
                    Commander.drawFrame(menu.getLayoutValue(15) >> 1, clipH + 95 >> 1, 15, 0, false);
                    drawFirstUnit(menu.getLayoutValue(15) >> 1, clipH + 95 >> 1);
                }
            }
            if (menu.screenId == 53) {
                // The panel starts 1/8 of the width from the left and is 3/4 of the width wide.
                // For example, a 240-wide screen gives x 30 and width 180. It reaches down to the
                // top of the soft key bar.
                int panelX = Commander.screenWidth >> 3;
                int panelY = Commander.screenHeight >> 4;
                int panelWidth = Commander.screenWidth - (Commander.screenWidth >> 2);
                int panelHeight = Commander.screenHeight - Commander.getSoftKeyHeight() - panelY;
                int areaY = 0;
                int areaHeight = 0;
                int savedFont = Commander.getFont();
                short portrait = portraitIds[letterInfo[0]];
                Commander.setFont(85, 1);
                letterLines = Commander.wrapText(Commander.getText(letterTextIds[stage - 1]), panelWidth - 8, 85);
                int textY = 0;
                int textX = 0;
                int portraitY = 0;
                int lineCount = 0;
                int lineHeight = Commander.getFontHeight(85);
                // Portrait and text at the top, free area below
                if (letterInfo[1] == 0) {
                    // The 19 px skip clears the title sprite drawn at panelY + 4.
                    portraitY = panelY + 19 + 8;
                    if (letterLines != null) {
                        for (int line = 1; line < letterLines.length; line++) {
                            if (letterLines[line] != null) {
                                lineCount++;
                            }
                        }
                        textX = panelX + 4;
                        textY = portraitY + Commander.getImageSize(portrait, 1);
                    }
                    areaY = textY + (lineHeight * lineCount) + 4;
                    areaHeight = (panelY + panelHeight) - areaY - 4;
                }
                // Portrait and text at the bottom, free area above
                if (letterInfo[1] == 1) {
                    portraitY = (panelY + panelHeight) - Commander.getImageSize(portrait, 1) - 4;
                    if (letterLines != null) {
                        for (int line = 1; line < letterLines.length; line++) {
                            if (letterLines[line] != null) {
                                lineCount++;
                            }
                        }
                        textX = panelX + 4;
                        textY = portraitY - (lineHeight * lineCount) - 4;
                    }
                    areaY = panelY + 19 + 4;
                    areaHeight = textY - areaY;
                }
                // The clip is saved before any narrowing, so it can be restored after both the
                // portrait strip and the free area.
                int savedClipY = graphics.getClipY();
                int savedClipX = graphics.getClipX();
                int savedClipHeight = graphics.getClipHeight();
                int savedClipWidth = graphics.getClipWidth();
                drawPanel(panelX, panelY, panelWidth, panelHeight, (byte) 5, graphics);
                Commander.drawImage(panelX + (panelWidth >> 1), panelY + 4, 642, 17, 0);
                Commander.drawImage(panelX + 4, portraitY, portrait, 20, 0);
                int barX = panelX + 4 + Commander.getImageSize(portrait, 0) + 4;
                graphics.setClip(barX, portraitY, panelX + panelWidth - (barX + 4), Commander.getImageSize(portrait, 1));
                int tileX = 0;
                int tileLimit = panelX + panelWidth;
                // The loop limit is absolute while tileX is relative to barX, so tiles run past
                // the panel edge. The clip above confines them.
                while (tileX < tileLimit) {
                    Commander.drawImage(barX + tileX, portraitY, 634, 20, 0);
                    tileX += 32;
                }
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                if (letterLines != null) {
                    for (int line = 0; line < lineCount; line++) {
                        if (letterLines[line + 1] != null) {
                            Commander.drawString(letterLines[line + 1], 0, letterLines[line + 1].length(), textX, textY + (line * lineHeight), 20);
                        }
                    }
                }
                graphics.setClip(panelX + 4, areaY, panelWidth - 8, areaHeight);
                if (letterInfo[1] == 0) {
                    int stripX = panelX + 4;
                    int stripLimit = panelX + panelWidth;
                    int stripOffset = 0;
                    while (stripOffset < stripLimit) {
                        Commander.drawImage(stripX + stripOffset, areaY, 635, 20, 0);
                        stripOffset += 15;
                    }
                    // The 4 px stripe at the top of the area is kept out of the tile fill below
                    // it.
                    areaHeight -= 4;
                    areaY += 4;
                }
                drawTiles(panelX + 4, areaY, panelWidth - 8, areaHeight, 634, graphics);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                // The caller's font is restored only on this path.
                Commander.setFont(savedFont, 1);
            }
            if (menu.screenId == 59) {
                drawTiles(0, 0, Commander.screenWidth, Commander.screenHeight, 44, graphics);
                drawTiles(0, (Commander.screenHeight - 173) >> 1, Commander.screenWidth, 173, 45, graphics);
                // The end caps are anchored TOP|LEFT (20) and TOP|RIGHT (24), so they sit flush on
                // both screen edges of the centred 173 px band.
                Commander.drawImage(0, (Commander.screenHeight - 173) >> 1, 42, 20, 0);
                Commander.drawImage(Commander.screenWidth, (Commander.screenHeight - 173) >> 1, 43, 24, 0);
                // Column 1 of a journal row selects the layout (0 to 2). Column 0 indexes
                // letterTextIds and column 3 indexes portraitIds.
                if (journal[journalPage][1] == 0) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                }
                if (journal[journalPage][1] == 1) {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                }
                if (journal[journalPage][1] == 2) {
                    int textIndex = journal[journalPage][0];
                    short portrait = portraitIds[journal[journalPage][3]];
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 5, graphics);
                    int lineHeight = Commander.getFontHeight(85);
                    int textId = letterTextIds[textIndex];
                    int textX = clipX + 8 + Commander.getImageSize(portrait, 0);
                    int textY = clipY + 4;
                    int textWidth = (clipX + clipW - textX - 4);
                    int drawnLines = 0;
                    letterLines = Commander.wrapText(Commander.getText(textId), textWidth, 85);
                    Commander.setFont(85, 1);
                    int line = 1;
                    while (line < letterLines.length) {
                        if (letterLines[line] != null) {
                            Commander.drawString(letterLines[line], 0, letterLines[line].length(), textX, textY + ((line - 1) * lineHeight), 20);
                            drawnLines++;
                        }
                        line++;
                    }
                    int savedClipY = graphics.getClipY();
                    int savedClipX = graphics.getClipX();
                    int savedClipHeight = graphics.getClipHeight();
                    int savedClipWidth = graphics.getClipWidth();
                    // The gap runs from just below the text to the bottom of the portrait. It is
                    // negative when the text is taller than the portrait.
                    int gapHeight = (Commander.getImageSize(portrait, 1) - (drawnLines * lineHeight)) - 8;
                    int gapY = textY + ((drawnLines * lineHeight) + 4);
                    int barY = gapY + 3;
                    graphics.setClip(textX, barY, textWidth, gapHeight);
                    int stripOffset = 0;
                    int stripLimit = textX + textWidth;
                    while (stripOffset < stripLimit) {
                        Commander.drawImage(textX + stripOffset, barY, 635, 20, 0);
                        stripOffset += 15;
                    }
                    int fillY = barY + 4;
                    drawTiles(textX, fillY, textWidth, gapHeight, 634, graphics);
                    // The lower region is everything below the portrait and its 8 px margin.
                    int lowerHeight = clipH - (Commander.getImageSize(portrait, 1) + 8);
                    graphics.setClip(clipX + 4, clipY + (clipH - lowerHeight), clipW - 8, lowerHeight - 4);
                    drawTiles(clipX + 4, clipY + (clipH - lowerHeight), clipW - 8, lowerHeight - 4, 634, graphics);
                    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    Commander.drawImage(clipX + 4, clipY + 4, portrait, 20, 0);
                }
                // Arrows appear only when there is a page before or after this one.
                if (journalPage > 0) {
                    Commander.drawFrame(clipX - 8, clipY + (clipH >> 1), 5, 0, false);
                }
                if (journalPage < journal.length - 1) {
                    Commander.drawFrame(clipX + (clipW + 8), clipY + (clipH >> 1), 6, 0, false);
                }
            }
            if (menu.screenId == 17 || menu.screenId == 21) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                if (menu.screenId == 17 && adCount > 0) {
                    if (adCount > 1) {
                        graphics.setColor(16777215);
                        Commander.drawFrame(0, Commander.screenHeight >> 1, 2, 0, false);
                        Commander.drawFrame(Commander.screenWidth - 4, Commander.screenHeight >> 1, 3, 0, false);
                    }
                    if (adImages != null) {
                        int imageIndex = 0;
                        // adIndex selects the image row to show, and each image is centred
                        // horizontally.
                        while (imageIndex < adImages[adIndex].length) {
                            if (adImages[adIndex][imageIndex] != null) {
                                graphics.drawImage(adImages[adIndex][imageIndex], (Commander.screenWidth - adImages[adIndex][imageIndex].getWidth()) >> 1, menu.getLayoutValue(6), 20);
                            }
                            imageIndex++;
                        }
                    }
                }
            }
            if (menu.screenId == 39 || menu.screenId == 28 || (appPhase == 4 && (menu.screenId == 55 || menu.screenId == 25 || menu.screenId == 27))) {
                // The soft key bar is redrawn only when roundPhase is 0 or characterScreenOpen is set. The clip
                // is then reset to the item clip, not to a saved one.
                if (roundPhase == 0 || characterScreenOpen) {
                    graphics.setClip(0, Commander.screenHeight - Commander.getSoftKeyHeight(), Commander.screenWidth, Commander.getSoftKeyHeight());
                    int tileLimit = Commander.screenWidth;
                    int tileX = 0;
                    while (tileX < tileLimit) {
                        Commander.drawImage(tileX, Commander.screenHeight, 759, 36, 0);
                        tileX += 12;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                if (menu.screenId == 39) {
                    if (messageVariant == 3 || messageVariant == 4) {
                        if (messageVariant == 3) {
                            drawPanel(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                        } else if (messageVariant == 4) {
                            drawPanel(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                        }
                    } else {
                        drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                    }
                } else {
                    drawPanel(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            }
            return false;
        } else if (eventType == 2) {
            return false;
        } else if (eventType == 8) {
            if ((menu.screenId == 34 || menu.screenId == 35 || menu.screenId == 36) && item.isSelectable()) {
                if (item != menu.getSelectedItem()) {
                    clipX -= 8;
                    clipW += 16;
                    // Unselected items of menus 34 to 36 get a frame widened 8 px on each side. It
                    // is drawn only when the current clip is no taller than the item.
                    if (graphics.getClipHeight() <= clipH) {
                        drawPanel(clipX, graphics.getClipY(), clipW, graphics.getClipHeight(), (byte) 1, graphics);
                    }
                }
                if (menu.screenId == 36) {
                    // Items 2 to 5 read unit columns 8 to 11. Any other item reads column 7.
                    byte rating = units[0][7];
                    if (item == menu.getItem(2)) {
                        rating = units[0][8];
                    } else if (item == menu.getItem(3)) {
                        rating = units[0][9];
                    } else if (item == menu.getItem(4)) {
                        rating = units[0][10];
                    } else if (item == menu.getItem(5)) {
                        rating = units[0][11];
                    }
                    drawRating(rating, (byte) 0, clipX, clipY, clipW, clipH);
                }
            } else if (menu.screenId == 48 && (roundPhase == 8 || passed == 1)) {
                int ratingIndex = -1;
                int ratingDrop = 0;
                // The roundPhase == 6 case can only be reached when passed is 1, because of
                // the outer condition.
                if ((roundPhase == 8 && item == menu.getItem(0)) || (roundPhase == 6 && item == menu.getItem(2))) {
                    ratingIndex = statGain[0];
                    ratingDrop = statGain[1];
                }
                if (ratingIndex > -1) {
                    // statGain[0] is an offset from column 7 of units[0], and
                    // statGain[1] is the blink drop.
                    drawRating(units[0][ratingIndex + 7], (byte) ratingDrop, clipX, clipY, clipW, clipH);
                }
            }
            // Event 8 and unhandled types return true; events 1, 2 and 9 return false.
            return true;
        } else if (eventType == 9) {
            drawPanel(clipX - 8, clipY, clipW + 16, clipH, (byte) 0, graphics);
            if ((menu.screenId == 34 || menu.screenId == 35) && (item == menu.getSelectedItem())) {
                // blinkLevel pushes the selection arrows further inward. They are anchored
                // VCENTER|LEFT (6) and VCENTER|RIGHT (10).
                int inset = 1 + blinkLevel;
                Commander.drawImage(clipX + inset, clipY + (clipH >> 1), 5, 6, 0);
                Commander.drawImage(clipX + clipW - inset, clipY + (clipH >> 1), 6, 10, 0);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws a five-star rating; while the timer is below 4000 the rating
     * blinks between the full value and the value lowered by the given rank.
     */
    private static final void drawRating(byte score, byte drop, int clipX, int clipY, int clipW, int clipH) {
        // The star row blinks only while starBlinkTimer is below 4000: every 400 units the phase
        // flips, and in the even phase the score is lowered by drop. Only draw events for menu 48
        // advance starBlinkTimer.
        if (starBlinkTimer < 4000 && (starBlinkTimer / 400) % 2 == 0) {
            score -= drop;
        }
        // This centres a 69-wide row of five stars spaced 14 apart. For example, clipW 129 puts
        // the first star at clipX + 36, and the row sits 9 above the clip bottom.
        int starX = clipX + 6 + ((clipW - 69) >> 1);
        int starY = (clipY + clipH) - 9;
        for (byte star = 0; star < 5; star++) {
            // Score counts half-stars, two points per star. For example, a score of 7 gives three
            // full stars (727), one half star (728) and one empty star (726).
            if (score - (star * 2) > 1) {
                Commander.drawFrame(starX + (star * 14), starY, 727, 0, false);
            } else if (score - (star * 2) > 0) {
                Commander.drawFrame(starX + (star * 14), starY, 728, 0, false);
            } else {
                Commander.drawFrame(starX + (star * 14), starY, 726, 0, false);
            }
        }
    }

    /**
     * Sets the title of menus 12 and 13 when they gain focus (focused true).
     */
    public static void applyItemHint(ListMenu menu, boolean focused) {
        if (focused && (menu.screenId == 13 || menu.screenId == 12)) {
            String[][] names = Commander.getTextTable();
            // Menu 12 takes the title from column 3 of the row at its focus index, and menu 13 from
            // the row at Commander.getCurrentIndex().
            if (menu.screenId == 12) {
                menu.setTitle(names[menu.getFocusIndex()][3], -1, 1);
            } else {
                menu.setTitle(names[Commander.getCurrentIndex()][3], -1, 1);
            }
        }
    }

    /**
     * Keys 3 and 14 lower a value, 4 and 16 raise it, and 7 and 15 post a command. Each action
     * accepts two codes.
     */
    public final void handleKey(int key) {
        if (activeScreen!= null){
            //the checks below keep using the screen that was active when the key arrived
            ListMenu screen = activeScreen;
            if (screen.screenId == 34){
                switch (key){
                    case 3:
                    case 14:
                        if (screen.getFocusIndex() == 1){
                            // units[0][0] cycles between 0 and 1, matching the two entries of
                            // typeTextIds and the two rows of playerNameIds.
                            if (units[0][0] > 0){
                                units[0][0]--;
                            }else{
                                units[0][0]= 1;}
                            screen.getSelectedItem().setText(Commander.getText(typeTextIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            // Item 3 shows playerNameIds[units[0][0]][units[0][6]], so changing row 1
                            // has to refresh it too.
                            screen.getItem(3).setText(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 3){
                            if (units[0][6] > 0){
                                units[0][6]--;
                            }else{
                                // Every playerNameIds row has 6 entries, so the wrap bound taken from
                                // row 0 fits either row.
                                units[0][6]= (byte)(playerNameIds[0].length -1);}
                            screen.getSelectedItem().setText(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 5){
                            if (talent > 0){
                                talent--;
                            }else{
                                // talent cycles 0 to 4, one value per entry of talentTextIds.
                                talent = 4;}
                            screen.getSelectedItem().setText(Commander.getText(talentTextIds[talent]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 4:
                    case 16:
                        if (screen.getFocusIndex() == 1){
                            if (units[0][0] < 1){
                                units[0][0]++;
                            }else{
                                units[0][0]= 0;}
                            screen.getSelectedItem().setText(Commander.getText(typeTextIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            screen.getItem(3).setText(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 3){
                            if (units[0][6] < playerNameIds[0].length -1){
                                units[0][6]++;
                            }else{
                                units[0][6]= 0;}
                            screen.getSelectedItem().setText(Commander.getText(playerNameIds[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 5){
                            if (talent < 4){
                                talent++;
                            }else{
                                talent= 0;}
                            screen.getSelectedItem().setText(Commander.getText(talentTextIds[talent]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 7:
                    case 15:
                        // Rows other than 1, 3 and 5 post with textId left at -1.
                        int textId = -1;
                        // postedRow keeps the row the command was posted from.
                        postedRow = (byte)screen.getFocusIndex();
                        switch (screen.getFocusIndex()){
                            case 1: textId = 137; break;
                            case 3: textId = 136; break;
                            case 5:
                                // talent 0 gives 138, 1 gives 139, 2 gives 141, 3 gives 142 and 4
                                // gives 140.
                                textId = 138;
                                if (talent == 1){
                                    textId = 139;
                                }else if (talent == 2){
                                    textId = 141;
                                }else if (talent == 3){
                                    textId = 142;
                                }else if (talent ==4){
                                    textId = 140;}
                                break;
                        }
                        addMessage(textId, -1, 5);
                        break;

                }
            }if (screen.screenId == 35){
                // faceFramesA is split into groupCount groups. faceGroup picks the group and units[0][2]
                // indexes the whole array. With 9 entries groupCount is 3, and group 1 covers 3 to 5.
                byte groupCount = (byte)(faceFramesA.length /3);
                switch (key){
                    case 3:
                    case 14:
                        if (stage < 0 && screen.getFocusIndex() == 1){
                            if (units[0][1] > 0){
                                units[0][1]--;
                            }else{
                                units[0][1]= (byte)(hairFramesA.length - 1);}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 2){
                            if (faceGroup > 0){
                                faceGroup--;
                            }else{
                                faceGroup=(byte)(groupCount-1);}
                            // Row 2 moves units[0][2] by a whole group of 3, so its place inside
                            // the group stays the same. This keeps it inside group faceGroup only
                            // while faceFramesA.length is a multiple of 3.
                            units[0][2] -= 3;
                            if (units[0][2] < 0){
                                // Wraps to the same place in the last group. With 9 entries, 1 - 3
                                // = -2 becomes 9 - 2 = 7.
                                units[0][2]= (byte)(faceFramesA.length -  Math.abs(units[0][2]));}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 3){
                            // Row 3 cycles units[0][2] inside group faceGroup only. With 9 entries
                            // and faceGroup 1 it runs 3, 4, 5 and wraps back to 3.
                            if (units[0][2] > faceGroup * faceFramesA.length / groupCount){
                                units[0][2]--;
                            }else{
                                units[0][2]= (byte)((faceGroup + 1) * (faceFramesA.length / groupCount) - 1);}
                        }
                        // When stage is 0 or more, rows 1 to 3 are not edited and the last three
                        // values move up to rows 1 to 3, so units[0][3] follows row 1.
                        if (screen.getFocusIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] > 0){
                                units[0][3]--;
                            }else{
                                units[0][3]= (byte)(legsFramesA.length - 1);}
                        }
                        if (screen.getFocusIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] > 0){
                                units[0][4]--;
                            }else{
                                units[0][4]= (byte)(armsFramesA.length - 1);}
                        }
                        if (screen.getFocusIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] > 0){
                                units[0][5]--;
                            }else{
                                units[0][5]= (byte)(gearFramesA.length - 1);}
                        }
                        break;
                    case 4:
                    case 16:
                        if (stage < 0 && screen.getFocusIndex() == 1){
                            if (units[0][1] < hairFramesA.length - 1){
                                units[0][1]++;
                            }else{
                                units[0][1]= 0;}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 2){
                            if (faceGroup < groupCount - 1){
                                faceGroup++;
                            }else{
                                faceGroup= 0;}
                            units[0][2] += 3;
                            if (units[0][2] > faceFramesA.length - 1){
                                // Wraps to the same place in the first group. With 9 entries, 8 +
                                // 3 = 11 becomes 2.
                                units[0][2]-= faceFramesA.length;}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 3){
                            if (units[0][2] < (faceGroup + 1) * (faceFramesA.length / groupCount) - 1){
                                units[0][2]++;
                            }else{
                                units[0][2]= (byte)(faceGroup * faceFramesA.length / groupCount);}
                        }
                        if (screen.getFocusIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] < legsFramesA.length - 1){
                                units[0][3]++;
                            }else{
                                units[0][3]= 0;}
                        }
                        if (screen.getFocusIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] < armsFramesA.length - 1){
                                units[0][4]++;
                            }else{
                                units[0][4]= 0;}
                        }
                        if (screen.getFocusIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] < gearFramesA.length - 1){
                                units[0][5]++;
                            }else{
                                units[0][5]= 0;}
                        }
                        break;
                }
            }if (screen.screenId == 36){
                // Set only when a point actually moved, so the points label is not rewritten for
                // refused steps.
                boolean pointMoved = false;
                switch (key){
                    case 3:
                    case 14:
                        // Each of units[0][7..11] can drop to 0, except the one picked by
                        // talentStat (0 maps to 7, 4 maps to 11), which keeps at least 1. Every
                        // point taken off goes back to freePoints.
                        if (screen.getFocusIndex() == 1 && units[0][7] > (byte)(talentStat == 0?1:0)){
                            units[0][7]--;
                            freePoints++;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 2 && units[0][8] > (byte)(talentStat == 1?1:0)){
                            units[0][8]--;
                            freePoints++;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 3 && units[0][9] > (byte)(talentStat == 2?1:0)){
                            units[0][9]--;
                            freePoints++;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 4 && units[0][10] > (byte)(talentStat == 3?1:0)){
                            units[0][10]--;
                            freePoints++;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 5 && units[0][11] > (byte)(talentStat == 4?1:0)){
                            units[0][11]--;
                            freePoints++;
                            pointMoved = true;
                        }
                        break;
                    case 4:
                    case 16:
                        // Raising needs a free point and stops at 10, so the sum of
                        // units[0][7..11] and freePoints never changes on this screen.
                        if (screen.getFocusIndex() == 1 && freePoints > 0 && units[0][7] < 10){
                            units[0][7]++;
                            freePoints--;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 2 && freePoints > 0 && units[0][8] < 10){
                            units[0][8]++;
                            freePoints--;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 3 && freePoints > 0 && units[0][9] < 10){
                            units[0][9]++;
                            freePoints--;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 4 && freePoints > 0 && units[0][10] < 10){
                            units[0][10]++;
                            freePoints--;
                            pointMoved = true;
                        }if (screen.getFocusIndex() == 5 && freePoints > 0 && units[0][11] < 10){
                            units[0][11]++;
                            freePoints--;
                            pointMoved = true;
                        }
                        break;
                    case 7:
                    case 15:
                        postedRow = (byte)screen.getFocusIndex();
                        // Row 1 and any row not listed below post 144.
                        int textId = 144;
                        switch (screen.getFocusIndex()){
                            case 2: textId = 145; break;
                            case 3: textId = 146; break;
                            case 4: textId = 147; break;
                            case 5: textId = 148; break;
                        }
                        addMessage(textId, -1, 5);
                        break;
                }
                //refresh the last item with the points left
                if (pointMoved && stage < 0){
                    screen.getItem(screen.getItemCount() - 1).setText(new StringBuffer().append(Commander.getText(132)).append(" ").append(freePoints).toString(),
                            screen.getItem(screen.getItemCount() - 1).getIcon());
                }
            }if (screen.screenId == 59 && journal.length > 1){
                switch (key){
                    case 3:
                    case 14:
                        // Unlike the other lists, paging stops at the first and last page instead
                        // of wrapping. The screen is rebuilt even when the index did not move.
                        if (journalPage > 0){
                            journalPage--;
                        }else{
                            journalPage= 0;}
                        buildScreen(59);
                        break;
                    case 4:
                    case 16:
                        if (journalPage < journal.length - 1){
                            journalPage++;
                        }else{
                            journalPage= (byte)(journal.length - 1);}
                        buildScreen(59);
                        break;
                }
            }if (screen.screenId == 17 && adCount > 1){
                switch (key){
                    case 3:
                    case 14:
                        //skip empty entries; wrapping around ends the search
                        do {
                            if (adIndex > 0){
                                adIndex--;
                            }else{
                                // After the wrap the loop ends at once, so the last entry is shown
                                // even when its column is null.
                                adIndex = (byte)(adDescriptions.length -1);
                                break;}
                        }while (adDescriptions[adIndex][adLocaleIndex] == null);
                        buildScreen(17);
                        break;
                    case 4:
                    case 16:
                        do{
                            if (adIndex < adDescriptions.length -1){
                                adIndex++;
                            }else{
                                // Likewise, the first entry is taken after a wrap without checking
                                // for null.
                                adIndex= 0;
                                break;}
                        }while (adDescriptions[adIndex][adLocaleIndex] == null);
                        buildScreen(17);
                        break;
                }
            }
            // Every key still reaches the screen after the changes above. This reads the field, so
            // the key goes to whatever activeScreen holds after the rebuilds.
            activeScreen.handleKey(key);
        }else if (appPhase == 4){
            switch (key){
                case 1:
                case 12:
                    // The cursor moves only in gameMode 0 with roundPhase 8 and pendingActivity -1. The
                    // PuzzleGame handler below gets the key either way.
                    if (gameMode == 0 && roundPhase == 8 && pendingActivity == -1){
                        navigateCursor(1);
                    }
                    // At most one branch runs for a given minigame value. Minigames 0, 2 and 3 get a
                    // direction code from 1 to 4, while minigame 1 gets the raw key code.
                    if (minigame == 0){
                        PuzzleGame.onSequenceKey(1);
                    }if (minigame == 2){
                        PuzzleGame.onMazeKey(1);
                    }if (minigame == 3){
                        PuzzleGame.onRhythmKey(1);
                    }if (minigame == 1){
                        PuzzleGame.onSlotKey(key);
                    }
                    break;
                case 2:
                case 18:
                    if (gameMode == 0 && roundPhase == 8 && pendingActivity == -1){
                        navigateCursor(2);
                    }
                    if (minigame == 0){
                        PuzzleGame.onSequenceKey(2);
                    }if (minigame == 2){
                        PuzzleGame.onMazeKey(2);
                    }if (minigame == 3){
                        PuzzleGame.onRhythmKey(2);
                    }if (minigame == 1){
                        PuzzleGame.onSlotKey(key);
                    }
                    break;
                case 3:
                case 14:
                    if (gameMode == 0 && roundPhase == 8){
                        if (pendingActivity == -1){
                            navigateCursor(3);
                        }else if (optionsOpen){
                            if (optionsCursor > 0){
                                optionsCursor--;
                            }else{
                                optionsCursor = 4;}
                        }
                    }
                    if (minigame == 1){
                        PuzzleGame.onSlotKey(key);
                    }if (minigame == 0){
                        PuzzleGame.onSequenceKey(3);
                    }if (minigame == 2){
                        PuzzleGame.onMazeKey(3);
                    }if (minigame == 3){
                        PuzzleGame.onRhythmKey(3);
                    }
                    break;
                case 4:
                case 16:
                    if (gameMode == 0 && roundPhase == 8){
                        if (pendingActivity == -1){
                            navigateCursor(4);
                        }else if (optionsOpen){
                            if (optionsCursor < 4){
                                optionsCursor++;
                            }else{
                                optionsCursor = 0;}
                        }
                    }
                    if (minigame == 1){
                        PuzzleGame.onSlotKey(key);
                    }if (minigame == 0){
                        PuzzleGame.onSequenceKey(4);
                    }if (minigame == 2){
                        PuzzleGame.onMazeKey(4);
                    }if (minigame == 3){
                        PuzzleGame.onRhythmKey(4);
                    }
                    break;
                case 5:
                    // Key 5 only sets suspended; nothing else reacts to it here.
                    suspended = true;
                    break;
                case 6:
                    if (roundPhase == 1){
                        // transitionFrames is fixed once the class is loaded, so lineupPages always
                        // gets the same value here: 0 with sprites, 1 without.
                        lineupPages = (byte)(transitionFrames!=null?0:1);
                        lineupPageTimer = 0;
                        if (transitionFrames!=null){
                            transitionPhase = 0;
                            transitionTimer = 0;
                        }
                    }else if (roundPhase == 5){
                        // The byte cast wraps, so a unitCount of 127 gives -128.
                        revealedBars = (byte)(unitCount+1);
                        setRoundSoftKeys();
                    }
                    break;
                case 7:
                case 15:
                    if (gameMode == 0 && roundPhase == 8){
                        // An entry opens (selectSlot) only when pendingActivity is -1 and turnsLeft is
                        // above 0. In every other case optionsOpen decides whether activateOption
                        // runs.
                        if (pendingActivity == -1 && turnsLeft > 0){
                            selectSlot(hudCursor);
                        }else if (optionsOpen){
                            activateOption();
                        }
                    }
                    // Only minigame 3 receives key 7.
                    if (minigame == 3){
                        PuzzleGame.onRhythmKey(7);
                    }
                    break;
            }
        }
    }

    /**
     * Returns 0 on every path.
     */
    public final int tick(int frameTime) {
        // While a transition countdown runs, the whole frame is skipped, including advancing the active
        // menu.
        if (transitionFrames != null && transitionTimer > 0) {
            return 0;
        }
        if (activeScreen != null) {
            if (activeScreen.screenId == 34 || activeScreen.screenId == 35 || activeScreen.screenId == 36) {
                showNextMessage();
            }
            // Menus 34 and 35 always animate. Other menus animate unless appPhase is 4 or the
            // menu is 36.
            if ((appPhase != 4 && activeScreen.screenId != 36) || activeScreen.screenId == 34 || activeScreen.screenId == 35) {
                menuAnimTimer += Commander.frameTime;
                final int BLINK_STEPS = 4;
                // The threshold is in frameTime units (ms): 4 * 15 = 60 for the blinking menus 34
                // and 35, and 4 * 60 = 240 for all others.
                int max = (activeScreen.screenId != 34 && activeScreen.screenId != 35) ? (BLINK_STEPS * 60) : (BLINK_STEPS * 15);
                if (menuAnimTimer > max
                ) {
                    if (activeScreen.screenId == 34 || activeScreen.screenId == 35) {
                        // Blink level swings back and forth between 0 and BLINK_STEPS
                        if (!blinkRising) {
                            if (blinkLevel > 0) {
                                blinkLevel--;
                            } else {
                                blinkRising = !blinkRising;
                            }
                        } else if (blinkLevel < BLINK_STEPS) {
                            blinkLevel++;
                        } else {
                            blinkRising = !blinkRising;
                        }
                    } else {
                        for (byte j = 0; j < barTiles.length; j++) {
                            // Java % keeps the sign of the dividend, and its magnitude is below
                            // the divisor, so Math.abs yields 0 to length-1 here and in every draw
                            // below.
                            barTiles[j] = (byte) (Math.abs(nextRandom() % barTileIds.length));
                        }
                    }
                    // The counter resets to zero instead of subtracting max, so any overshoot past
                    // the threshold is dropped.
                    menuAnimTimer = 0;
                }
            }
            // The menu advances before refresh, so refresh draws this frame's state.
            activeScreen.updateAnimation();
            activeScreen.paint();
        }
        // The || makes activeScreen.screenId read only when activeScreen is non-null. On the
        // finished last stage, the game and effects keep updating behind menu 39.
        if ((activeScreen == null) || ((stage == 9 && boardDone)
                && eliminated[0] != 0 && activeScreen.screenId == 39)) {
            if (appPhase == 2) {
                return 0;
            } else if (appPhase == 4) {
                // A dirty screen is rebuilt instead of updating the game, so no game or effect
                // update happens that frame.
                if (suspended) {
                    buildScreen(28);
                    Commander.clearKeys();
                } else {
                    if (gameMode == 0) {
                        // advancePending is cleared right after command 57 (the next round phase) is
                        // posted, so it is posted once per deal.
                        if (advancePending) {
                            advancePending = false;
                            Commander.setState(0x39);
                        }
                        // A prompt is built only while dilemmaIndex is negative. Each case 0 to 4
                        // and the stage-5-and-up branch set it to a non-negative index, so the
                        // next frame builds no second prompt. If talent is outside 0 to 4,
                        // dilemmaIndex stays negative and labelId stays -1.
                        if (roundPhase == 2 && dilemmaIndex < 0) {
                            int labelId = -1;
                            short icon = -1;
                            // judgeIndex later indexes judgeIcons, which has four entries, so
                            // stageJudge must be 0 to 3 in stages 1 to 4.
                            if (stage != 0 && stage <= 4) {
                                judgeIndex = stageJudge;
                            } else {
                                judgeIndex = Math.abs(nextRandom() % 4);
                            }
                            boolean swapped = false;
                            answersSwapped = false;
                            String[] options = new String[2];
                            // Randomly swap which of the two texts comes first
                            if (Math.abs(nextRandom() % 2) == 1) {
                                swapped = true;
                                answersSwapped = true;
                            }

                            statDilemma = false;
                            if (stage == 0) {
                                switch (talent) {
                                    case 0:
                                        dilemmaIndex = Math.abs(nextRandom() % talentDilemmaIds0.length);
                                        labelId = talentDilemmaIds0[dilemmaIndex];
                                        options[0] = Commander.formatText(talentAnswerIds0[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats0[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(talentAnswerIds0[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats0[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                        break;
                                    case 1:
                                        dilemmaIndex = Math.abs(nextRandom() % talentDilemmaIds1.length);
                                        labelId = talentDilemmaIds1[dilemmaIndex];
                                        options[0] = Commander.formatText(talentAnswerIds1[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats1[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(talentAnswerIds1[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats1[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                        break;
                                    case 2:
                                        dilemmaIndex = Math.abs(nextRandom() % talentDilemmaIds2.length);
                                        labelId = talentDilemmaIds2[dilemmaIndex];
                                        options[0] = Commander.formatText(talentAnswerIds2[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats2[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(talentAnswerIds2[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats2[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                        break;
                                    case 3:
                                        dilemmaIndex = Math.abs(nextRandom() % talentDilemmaIds3.length);
                                        labelId = talentDilemmaIds3[dilemmaIndex];
                                        options[0] = Commander.formatText(talentAnswerIds3[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats3[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(talentAnswerIds3[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats3[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                        break;
                                    case 4:
                                        dilemmaIndex = Math.abs(nextRandom() % talentDilemmaIds4.length);
                                        labelId = talentDilemmaIds4[dilemmaIndex];
                                        options[0] = Commander.formatText(talentAnswerIds4[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats4[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(talentAnswerIds4[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[talentStats4[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                        break;
                                    default:
                                        break;
                                }
                            } else if (stage >= 5 && units[0][7 + stage - 5] >= 5 && Math.abs(nextRandom() % 3) == 0) {
                                dilemmaIndex = stage - 5;
                                labelId = statDilemmaIds[dilemmaIndex];
                                options[0] = Commander.formatText(statDilemmaAnswerIds[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[statDilemmaStats[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                options[1] = Commander.formatText(statDilemmaAnswerIds[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[statDilemmaStats[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                                statDilemma = true;
                            } else {
                                // Entries of dilemmaPool index dilemmaIds, dilemmaAnswerIds and
                                // dilemmaStats, so they must be 0 to 13.
                                dilemmaIndex = dilemmaPool[Math.abs(nextRandom() % dilemmaPool.length)];
                                labelId = dilemmaIds[dilemmaIndex];
                                options[0] = Commander.formatText(dilemmaAnswerIds[dilemmaIndex][swapped ? 1 : 0], new String[]{"(+1 " + Commander.getText(statTextIds[dilemmaStats[dilemmaIndex][swapped ? 1 : 0]]) + ")"});
                                options[1] = Commander.formatText(dilemmaAnswerIds[dilemmaIndex][swapped ? 0 : 1], new String[]{"(+1 " + Commander.getText(statTextIds[dilemmaStats[dilemmaIndex][swapped ? 0 : 1]]) + ")"});
                            }

                            if (judgeIcons != null) {
                                icon = judgeIcons[judgeIndex];
                            }

                            addMessage(labelId, icon, options, 1);
                        } else if (roundPhase == 1) {
                            // lineupPageTimer counts down by frameTime. Each expiry with lineupPages
                            // above zero restarts it at 3000.
                            lineupPageTimer -= Commander.frameTime;
                            if (lineupPages > 0 && lineupPageTimer <= 0) {
                                // With transitionFrames present, lineupPages is not decremented here.
                                // It is decremented at the end of the following transition.
                                if (transitionFrames != null) {
                                    transitionPhase = 0;
                                    transitionTimer = 1000;
                                } else {
                                    lineupPages--;
                                    if (lineupPages <= 0) {
                                        roundPhase = 2;
                                        setRoundSoftKeys();
                                    }
                                }

                                lineupPageTimer = 3000;
                            }

                            // This runs only after the 1000 timer from phase 0 has run out,
                            // because the early return at the top skips frames while transitionTimer is
                            // positive. When lineupPages reaches zero, roundPhase becomes 2 and
                            // prompts start next frame.
                            if (transitionFrames != null && transitionTimer <= 0 && transitionPhase == 0) {
                                transitionPhase = 1;
                                transitionTimer = 1000;
                                --lineupPages;
                                if (lineupPages <= 0) {
                                    roundPhase = 2;
                                    setRoundSoftKeys();
                                }
                            }
                        } else if (roundPhase == 5 && revealedBars == unitCount + 1 && !boardDone) {
                            if (stage < 9) {
                                StringBuffer names = new StringBuffer();

                                for (byte slot = 0; slot < eliminated.length; ++slot) {
                                    if (eliminated[slot] != 0) {
                                        // units[x][0] selects one of the two rows of
                                        // rivalNameIds and must be 0 or 1. units[x][6] selects
                                        // a column and must be 0 to 8.
                                        names.append(Commander.getText(rivalNameIds[units[eliminated[slot]][0]][units[eliminated[slot]][6]]));
                                    } else {
                                        // A zero entry in eliminated stands for units[0], whose
                                        // name comes from playerNameIds, so units[0][6] must be 0 to
                                        // 5.
                                        names.append(Commander.getText(playerNameIds[units[0][0]][units[0][6]]));
                                    }

                                    // The separator goes between names only, never after the last
                                    // one.
                                    if (slot < eliminated.length - 1) {
                                        names.append(", ");
                                    }
                                }

                                addMessage(254, -1, new String[]{names.toString()}, 0);
                            } else {
                                String name = null;
                                // randomizeEmblems runs only when eliminated[0] is non-zero, after
                                // the name has been read from units[0].
                                if (eliminated[0] != 0) {
                                    name = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
                                    randomizeEmblems((byte) 0);
                                } else {
                                    name = Commander.getText(rivalNameIds[units[1][0]][units[1][6]]);
                                }

                                addMessage(427, -1, new String[]{name}, 0);
                            }

                            boardDone = true;
                        }

                        // Each effect is relaunched with 25 particles only once its startTime has
                        // gone negative, so bursts repeat while this end state lasts.
                        if (stage == 9 && roundPhase == 5 && boardDone && eliminated[0] != 0) {
                            // Restart idle effects with bursts at random positions
                            if (PuzzleGame.comboEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % Commander.screenWidth);
                                    // The bottom eighth of the screen height is excluded. With a
                                    // height of 160, py ranges over 0 to 139.
                                    int py = Math.abs(nextRandom() % (Commander.screenHeight - (Commander.screenHeight >> 3)));
                                    PuzzleGame.comboEffect.spawn(14, px, py, 14, 7, 1000, 500);
                                }
                            }

                            if (PuzzleGame.hitEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % Commander.screenWidth);
                                    int py = Math.abs(nextRandom() % (Commander.screenHeight - (Commander.screenHeight >> 3)));
                                    PuzzleGame.hitEffect.spawn(10, px, py, 10, 5, 1000, 500);
                                }
                            }

                            if (PuzzleGame.burstEffect.startTime < 0) {
                                for (byte i = 0; i < 25; i++) {
                                    int px = Math.abs(nextRandom() % Commander.screenWidth);
                                    int py = Math.abs(nextRandom() % (Commander.screenHeight - (Commander.screenHeight >> 3)));
                                    PuzzleGame.burstEffect.spawn(10, px, py, 14, 7, 1000, 500);
                                }
                            }
                        }
                    }

                    // messageOpen skips the minigame update and updatePoses, but the effects below
                    // still update.
                    if (!messageOpen) {
                        // A minigame value outside 0 to 4 runs no updater, but updatePoses still
                        // runs.
                        if (minigame == 0) {
                            PuzzleGame.updateSequenceGame();
                        } else if (minigame == 4) {
                            PuzzleGame.updateNoteGame();
                        } else if (minigame == 3) {
                            PuzzleGame.updateRhythmGame();
                        } else if (minigame == 2) {
                            PuzzleGame.updateMazeGame();
                        } else if (minigame == 1) {
                            PuzzleGame.updateSlotGame();
                        }

                        updatePoses();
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

                    // The next queued message is shown every game frame here. A pending jingle in
                    // pendingJingle is played once and reset to -1.
                    showNextMessage();
                    if (pendingJingle > -1) {
                        Commander.playMusic(pendingJingle, 1);
                        pendingJingle = -1;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

	/**
	 * Update type 1 draws a game frame, type 2 repaints the screen, and appPhase 2 shows prompts
	 * instead. The method always returns 0.
	 */
	public final int updateAndDraw(int frameTime, int updateType) {
		//Acquire the Graphics.
		Graphics g = Commander.getGraphics();

		if (appPhase == 2) {
			//If there is no update prompt to be shown...
			if (this.splashIndex < 0) {
				drawLoadingScreen(g);

				//Update the displayed screen.
				advancePage();
			} else {
				//Fill in the background according to the current prompt.
				g.setColor(splashColors[this.splashIndex]);
				g.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);

				//Draw the prompt image centered.
				int imgId = splashImages[this.splashIndex];
				// Centers the image using info 0 and 1 as its size and adds info 2 and 3 as
				// offsets. On a 240 wide screen, a size of 100 gives x 70 plus the offset.
				Commander.drawFrame(
					((Commander.screenWidth - Commander.getImageSize(imgId, 0)) / 2) + Commander.getImageSize(imgId, 2),
					((Commander.screenHeight - Commander.getImageSize(imgId, 1)) / 2) + Commander.getImageSize(imgId, 3),
					imgId, 0, false);

				//If the displaying time for the image is over...
				if ((System.currentTimeMillis() - this.splashStart) > splashTimes[this.splashIndex]) {
					//Update the displayed screen.
					advancePage();
				}
			}
		} else if (updateType == 1) {
			// Game drawing needs appPhase 4, a nonzero roundPhase and characterScreenOpen unset. The menu refresh
			// and transition below run regardless.
			if ((appPhase == 4) && (roundPhase != 0) && (!characterScreenOpen)) {

				// While messageOpen is set or while a menu is open, the whole screen is repainted every
				// frame.
				if ((messageOpen) || (this.activeScreen != null)) {
					//The entire screen is updated.
					needsRedraw = true;
				}

				if (gameMode == 0) {
					// roundPhase 7 and 8 skip the background and status bar here. roundPhase 8
					// draws them in the background block below instead.
					if ((roundPhase != 7) && (roundPhase != 8)) {
						//Draw the background.
						drawBackground(g);

						//Draw the status bar.
						drawStatusBar();

						if ((stage != 1) && (stage != 2)) {
							if ((stage == 9) && (boardDone) && (eliminated[0] != 0)) {
								PuzzleGame.hitEffect.draw();
								PuzzleGame.burstEffect.draw();
								PuzzleGame.comboEffect.draw();
							}
						} else {
							int[] unitX = new int[] {
								centerX - 23, centerX + 23, centerX - 47, centerX + 47
							};
							int[] unitY = new int[] {
								centerY - 11, centerY - 11, centerY, centerY
							};
							// Only four positions exist, so partners must hold at most four
							// entries or the lookup runs past the arrays.
							for (byte partnerIndex = 0; partnerIndex < partners.length; partnerIndex++) {
								drawUnitFrom(unitX[partnerIndex], unitY[partnerIndex], partnerIndex, partners);
							}
						}

						if ((roundPhase != 1) && (roundPhase != 5)) {
							drawFirstUnit(centerX, centerY);
						}
					}

					switch (roundPhase) {
						case 1: {
							//Create the information box only when no menu is shown.
							lineupBox = null;
							if (this.activeScreen == null) {
								lineupBox = new ListMenu();
								lineupBox.setTitle("", -1, 1);
								lineupBox.setStyleValue(9, 86);
							}
							StringBuffer textPrefix = new StringBuffer();
							int[] unitX, unitY;

							switch (stage) {
								case 3:
								case 4:
									{
										int baseX = centerX + 9;
										int baseY = centerY + 22;
										unitX = new int[] {
											baseX - 57, baseX - 19, baseX + 19,
											baseX - 38, baseX, baseX + 38
										};
										unitY = new int[] {
											baseY - 11, baseY - 11, baseY - 11,
											baseY, baseY, baseY
										};

										// Of the six positions, the first three hold partners
										// units and the last three (3 + i) hold units 0 to 2.
										for (byte partnerIndex = 0; partnerIndex < 3; partnerIndex++)
										{
											drawUnitFrom(unitX[partnerIndex], unitY[partnerIndex], partnerIndex, partners);
										}

										for (byte unitIndex = 0; unitIndex < 3; unitIndex++)
										{
											drawUnit(unitX[3 + unitIndex], unitY[3 + unitIndex], unitIndex);
										}
										break;
									}
								case 5:
								case 6:
									{
										int baseX = centerX - 19;
										int baseY = centerY;
										unitX = new int[] {
											baseX - 38, baseX, baseX + 38, baseX + 76
										};
										unitY = new int[] {
											baseY - 11, baseY, baseY, baseY - 11
										};

										//The first unit shown depends on lineupPages.
										int firstUnit = 0;
										if (lineupPages == 3) {
											firstUnit = 8;
										} else if (lineupPages == 2) {
											firstUnit = 4;
										}

										for (byte pos = 0; pos < 4; pos++)
										{
											drawUnit(unitX[pos], unitY[pos], (byte)(pos + firstUnit));

											String name;
											// Only overall index 0 uses playerNameIds, which has 6
											// columns; the others use rivalNameIds, which has
											// 9. In both, units[i][0] picks row 0 or 1 and
											// units[i][6] picks the column.
											if (pos + firstUnit != 0) {
												name = Commander.getText(rivalNameIds[units[pos + firstUnit][0]][units[pos + firstUnit][6]]);
											} else {
												name = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
											}
											textPrefix.append(name);
											// Entries are separated by commas. After the fourth
											// entry, ".." is appended only when lineupPages is
											// above 1.
											if (pos < 3) {
												textPrefix.append(", ");
											} else if (lineupPages > 1) {
												textPrefix.append("..");
											}
										}
										break;
									}
								case 7:
									{
										int baseX = centerX - 19;
										int baseY = centerY;
										unitX = new int[] {
											baseX - 19, baseX + 19, baseX + 57,
											baseX, baseX + 38
										};
										unitY = new int[] {
											baseY - 11, baseY - 11, baseY - 11,
											baseY, baseY
										};

										for (byte pos = 0; pos < 5; pos++)
										{
											drawUnit(unitX[pos], unitY[pos], pos);

											String name;
											if (pos != 0) {
												name = Commander.getText(rivalNameIds[units[pos][0]][units[pos][6]]);
											} else {
												name = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
											}
											textPrefix.append(name);
											if (pos < 4) {
												// A line break after the third entry splits the five
												// names into lines of three and two.
												textPrefix.append(((pos != 2) ? ", " : ",\n "));
											}
										}
										break;
									}
								case 8:
									{
										int baseX = centerX;
										int baseY = centerY;
										unitX = new int[] {
											baseX - 38, baseX, baseX + 38
										};

										for (byte pos = 0; pos < 3; pos++)
										{
											drawUnit(unitX[pos], baseY, pos);

											String name;
											if (pos != 0) {
												name = Commander.getText(rivalNameIds[units[pos][0]][units[pos][6]]);
											} else {
												name = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
											}
											textPrefix.append(name);
											if (pos < 2)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								case 9:
									{
										int baseX = centerX;
										int baseY = centerY;
										unitX = new int[] {
											baseX - 19, baseX + 19
										};

										for (byte pos = 0; pos < 2; pos++)
										{
											drawUnit(unitX[pos], baseY, pos);

											String name;
											if (pos != 0) {
												name = Commander.getText(rivalNameIds[units[1][0]][units[1][6]]);
											} else {
												name = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
											}
											textPrefix.append(name);
											if (pos < 1)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								default:
									break;
							}

							if (lineupBox != null)
							{
								if (stage >= 5)
								{
									// The unit count line is left out for stage 5 below lineupPages
									// 3 and for stage 6 below lineupPages 2. From stage 7 on it is
									// always shown.
									if (((stage != 5) || (lineupPages >= 3)) && ((stage != 6) || (lineupPages >= 2))) {
										lineupBox.addItem(new MenuItem(Commander.formatText(169,
											new String[] { String.valueOf(unitCount) }), -1, lineupBox, -1));
									}
									lineupBox.addItem(new MenuItem(textPrefix.toString(), -1, lineupBox, -1));
								}
								else
								{
									lineupBox.addItem(new MenuItem(Commander.getText(159), -1, lineupBox, -1));
								}
								lineupBox.setLayoutValue(3, 32);
								// Items are added before getRegionHeight is read, so the box height
								// includes them. The box's bottom then sits on the bottom margin:
								// for a 320 high screen, 60 high box and 8 margin, y is 252.
								lineupBox.setLayoutValue(10, Commander.screenHeight - (lineupBox.getRegionHeight(1) + Commander.getBottomMargin()));
								lineupBox.setLayoutValue(2, 0);
								lineupBox.paint();
							}
							break;
						}
						case 5:
							drawLineupAndBars();
							break;

						case 8:
							// Confirm mode takes precedence, and the HUD is drawn only when no
							// minigame is selected.
							if (optionsOpen) {
								drawOptions();
								break;
							}
							if (minigame == -1) {
								drawHud();
							}
							break;

						default:
							break;
					}
				}

				if (minigame != -1) {
					if ((gameMode == 1) || (roundPhase == 8)) {
						//Draw the background.
						drawBackground(g);
					}

					switch (minigame) {
						case 0:
							PuzzleGame.drawSequenceGame();
							if ((gameMode == 1) || (roundPhase == 8)) {
								drawFirstUnit(centerX, centerY);
							}
							break;

						case 1:
							PuzzleGame.drawSlotGame();
							break;

						case 2:
							PuzzleGame.drawMazeGame();
							break;

						case 3:
							PuzzleGame.drawRhythmGame();
							break;

						case 4:
							if ((gameMode == 1) || (roundPhase == 8)) {
								drawFirstUnit(centerX, centerY);
							}
							Commander.drawFrame(centerX, centerY, 619, 0, false);
							PuzzleGame.drawNoteGame(g);
							break;

						default:
							break;
					}

					if ((gameMode == 1) || (roundPhase == 8)) {
						//Draw the status bar.
						drawStatusBar();
					}

					// Cleared only after a background was drawn. With minigame -1 the flag keeps
					// its value.
					needsRedraw = false;
				}

				// Effects are hidden while the screen is suspended.
				if ((minigame != -1) && (!this.suspended)) {
					//Draw the effects.
					PuzzleGame.textEffect.draw();
					PuzzleGame.hitEffect.draw();
					PuzzleGame.missEffect.draw();
					PuzzleGame.burstEffect.draw();
					PuzzleGame.comboEffect.draw();
					PuzzleGame.trailEffect.draw();
				}
			}

			if (activeScreen != null) {
				//Update the menu.
				activeScreen.paint();
			}

			//If a transition screen is running...
			if ((transitionFrames != null) && (transitionTimer > 0)) {
				transitionTimer -= Commander.frameTime;

				//Pick the frame from the remaining time; transitionPhase 0 plays it backwards.
				int frameIndex = ((transitionTimer * transitionFrames.length) - 1) / 1000;
				if (transitionPhase == 0) {
					// transitionPhase 0 mirrors the index, so 1000 ms left with 5 frames gives frame 0
					// instead of 4, and the sequence runs from first to last as time runs out.
					frameIndex = (transitionFrames.length - 1) - (((transitionTimer * transitionFrames.length) - 1) / 1000);
				}

				if ((frameIndex >= 0) && (frameIndex < transitionFrames.length)) {
					drawTiles(0, 0, Commander.screenWidth, Commander.screenHeight, transitionFrames[frameIndex], g);
				}
			}
		} else if (updateType == 2) {
			drawLoadingScreen(g);
		}

		return 0;
	}

	/**
	 * Types are checked separately: 0 draws text, 1 draws a sprite chosen by anchor, and 2 draws a
	 * sprite only for index 0 or 1. Any other value draws nothing.
	 */
	public static void drawLabel(int softKey, String text, int type, int x, int y, int anchor) {
		if (type == 1) {
			// (anchor | 0x10) equals 16 only when anchor is 0 or 16; any other anchor picks
			// sprite 485.
			Commander.drawImage(x, y, ((anchor | 0x10) == 16) ? 486 : 485, anchor, 0);
		}
		if (type == 2) {
			if (softKey == 0) {
				Commander.drawImage(x, y, 0, anchor, 0);
			} else if (softKey == 1) {
				Commander.drawImage(x, y, 1, anchor, 0);
			}
		}
		if (type == 0) {
			Commander.setFont(83, 1);
			Commander.setTextColor(0, 0xFFFFFF);
			Commander.setTextColor(1, 0x000000);
			Commander.drawString(text, 0, text.length(), x, y, anchor);
		}
	}

	public static int getBorderWidth()
	{
		//Return the width of the wider soft key with margins.
		final int BORDER_MARGIN = 4;
		int key0Width = 0;
		int key1Width = 0;
		/* Acquire the width of each soft key that exists.
		 * Then return the width of the larger one among the
		 * two soft keys. */
		//Acquire the width of soft key 0.
		if (Commander.getSoftKeyType(0) > 0 || Commander.getSoftKeyLabel(0) != null) {
			if (Commander.getSoftKeyType(0) > 0) {
				switch (Commander.getSoftKeyType(0)) {
					case 1:
						key0Width = 7;
						break;

					case 2:
						key0Width = 11;
						break;
				}
			} else {
				// A soft key with a label but no type takes the height of font 83.
				key0Width = Commander.getFontHeight(83);
			}
		}
		//Acquire the width of soft key 1.
		if (Commander.getSoftKeyType(1) > 0 || Commander.getSoftKeyLabel(1) != null) {
			if (Commander.getSoftKeyType(1) > 0) {
				switch (Commander.getSoftKeyType(1)) {
					case 1:
						key1Width = 7;
						break;

					case 2:
						key1Width = 11;
						break;
				}
			} else {
				key1Width = Commander.getFontHeight(83);
			}
		}

		// Takes the wider of the two soft keys plus the margin. A type 2 soft key facing an absent
		// one gives 11 + 4 = 15. Soft key types other than 1 or 2 add 0.
		return ((key0Width > key1Width) ? key0Width : key1Width) + BORDER_MARGIN;
	}

	/**
	 * Event 1 loads resources and ad properties, event 3 pauses and saves the open menu, and event
	 * 2 resumes.
	 */
	public final void handleEvent(int event) {
		if (event == 1) {
			menuAnimTimer = 0;
			// One byte per 12 pixel column plus one for the remainder; a 240 wide screen gives 21.
			barTiles = new byte[Commander.screenWidth / 12 + 1];
			Commander.loadResource(30);
			Commander.loadResource(26);
			Commander.preload(200);
			Commander.loadResource(6);
			Commander.loadResource(40);
			Commander.loadResource(86);
			Commander.loadResource(84);
			Commander.loadResource(83);

			//Collect the languages that have advertisements.
			String[] codes;
			if ((codes = languageCodes) != null && codes.length >= 1) {
				Vector locales = new Vector(codes.length);
				// Slots 0 to 3 are probed for every code; an image, a description or a URL
				// registers it. The contains check adds each locale once, and adLocaleIndex records
				// the position of the code equal to currentLanguage.
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					for (int nCode = 0; nCode < codes.length; nCode++) {
						String value = null;
						String code = codes[nCode].toUpperCase();
						try {
							value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-Img")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						try {
							if (value == null)
								value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-Desc")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						try {
							if (value == null)
								value = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(code).append("-URL")
									.append(nSlot).toString());
						} catch (NullPointerException ex) {}
						if (value != null && !locales.contains(code)) {
							locales.addElement(code);
							if (code.equals(currentLanguage)) {
								adLocaleIndex = locales.indexOf(code);
							}
						}
					}
				}
				if (locales.isEmpty()) {
					adLocales = null;
				} else {
					adLocales = new String[locales.size()];
					locales.copyInto(adLocales);
					locales.removeAllElements();
				}
			} else {
				adLocales = null;
			}
			// When no locale has entries, adLocaleCount stays 1, so the plain properties below
			// fill column 0 (adLocaleCount - 1).
			if (adLocales != null) {
				adLocaleCount = adLocales.length;
			}

			// Each table always has four rows, one per ad slot, whether or not the slot is filled.
			String[][] imageNames = new String[4][adLocaleCount];
			String[][] descriptions = new String[4][adLocaleCount];
			String[][] urls = new String[4][adLocaleCount];
			if (adLocales != null) {
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					int nFound = 0;
					for (int nLocale = 0; nLocale < adLocaleCount; nLocale++) {
						try {
							imageNames[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adLocales[nLocale])
									.append("-Img").append(nSlot).toString());
							if (imageNames[nSlot][nLocale] != null) {
								nFound = 1;
							}
						} catch (NullPointerException ex) {
							imageNames[nSlot][nLocale] = null;
						}
						try {
							descriptions[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adLocales[nLocale])
									.append("-Desc").append(nSlot).toString());
							if (descriptions[nSlot][nLocale] != null) {
								nFound = 1;
							}
						} catch (NullPointerException ex) {
							descriptions[nSlot][nLocale] = null;
						}
						try {
							urls[nSlot][nLocale] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(adLocales[nLocale])
									.append("-URL").append(nSlot).toString());
						} catch (NullPointerException ex) {
							urls[nSlot][nLocale] = null;
						}
					}
					// A slot counts when any locale has an image or a description for it. A URL
					// alone does not count.
					if (nFound != 0) {
						adCount++;
					}
				}
			} else {
				//No language specific entries: use the plain properties.
				for (int nSlot = 0; nSlot < 4; nSlot++) {
					try {
						imageNames[nSlot][adLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-Img").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						imageNames[nSlot][adLocaleCount - 1] = null;
					}
					try {
						descriptions[nSlot][adLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-Desc").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						descriptions[nSlot][adLocaleCount - 1] = null;
					}
					try {
						urls[nSlot][adLocaleCount - 1] = Commander.midlet.getAppProperty(new StringBuffer().append("NAMCO-AD-URL").append(nSlot)
								.toString());
					} catch (NullPointerException ex) {
						urls[nSlot][adLocaleCount - 1] = null;
					}
					if (imageNames[nSlot][adLocaleCount - 1] != null || descriptions[nSlot][adLocaleCount - 1] != null) {
						adCount++;
					}
				}
			}

			// The ad tables are created only when at least one slot was counted.
			if (adCount > 0) {
				adImageProps = new String[adCount][adLocaleCount];
				adImages = new Image[adCount][adLocaleCount];
				adDescriptions = new String[adCount][adLocaleCount];
				adUrls = new String[adCount][adLocaleCount];
				for (int nSlot = 0; nSlot < adCount; nSlot++) {
					for (int nLocale = 0; nLocale < adLocaleCount; nLocale++) {
						if (imageNames[nSlot] != null || descriptions[nSlot] != null) {
							if (imageNames[nSlot] != null) {
								adImageProps[nSlot][nLocale] = imageNames[nSlot][nLocale];
							} else {
								adImageProps[nSlot][nLocale] = null;
							}
							if (descriptions[nSlot] != null) {
								adDescriptions[nSlot][nLocale] = descriptions[nSlot][nLocale];
							} else {
								adDescriptions[nSlot][nLocale] = null;
							}
							if (urls[nSlot] != null) {
								adUrls[nSlot][nLocale] = urls[nSlot][nLocale];
							} else {
								adUrls[nSlot][nLocale] = null;
							}
						}
					}
				}
			}
			if (adImageProps != null || adDescriptions != null) {
				adsLoaded = true;
			}
			// Reached only after every resource and ad property has been read.
			Commander.setState(0);
		}

		if (event == 3) {
			if (appPhase == 4) {
				// && binds tighter than ||, so menu 48 is saved whatever characterScreenOpen is, while menu 39
				// is saved only when characterScreenOpen is not set.
				if (activeScreen != null && (activeScreen.screenId == 48 || activeScreen.screenId == 39 && !characterScreenOpen)) {
					savedMenuId = activeScreen.screenId;
					Commander.clearKeys();
					buildScreen(28);
				}
				suspended = true;
			} else if (appPhase == 3 && buffer.screenId != 12 && buffer.screenId != 14 && buffer.screenId != 31) {
				Commander.clearKeys();
				// For menus 34, 35, 36 and 39, savedMenuId falls back to lastScreenId, and
				// savedMenuIndex and savedMenuScroll keep their earlier values.
				if (activeScreen.screenId != 34 && activeScreen.screenId != 35 && activeScreen.screenId != 36 && activeScreen.screenId != 39) {
					//Remember the menu so it can be restored.
					savedMenuId = activeScreen.screenId;
					savedMenuIndex = activeScreen.getFocusIndex();
					savedMenuScroll = activeScreen.scrollOffset;
				} else {
					messageOpen = false;
					savedMenuId = lastScreenId;
				}
				buildScreen(31);
			}
		}

		// Event 2 is ignored in phases 1 and 2. In phase 4 with no menu open, the screen only
		// stays suspended and nothing is rebuilt.
		if (event == 2 && appPhase != 1 && appPhase != 2) {
			if (appPhase == 4 && activeScreen == null) {
				suspended = true;
				return;
			}
			// Rebuilds lastScreenId only when roundPhase is 0 or characterScreenOpen is set; otherwise the
			// current menu stays as it is. roundPhase is also 0 on the menus after a start with no
			// save or with one saved at the end of creation, before any of 34 to 36 was built:
			// lastScreenId 0 then keeps menu 31.
			if ((roundPhase == 0 || characterScreenOpen) && lastScreenId != 0) {
				messageOpen = false;
				buildScreen(lastScreenId);
			}
		}
	}

    // Handles a menu command; commands done in several steps are called with step = 0, 1, ...
    // and return the next step to run, or 0 when done.
    public final int onCommand(int commandId, int step) {
        switch (commandId) {
            case 0:
                Commander.setState(2);
                return 0;
            case 1:
                // Steps 0 to splashResources.length - 1 require one intro resource each, and the step
                // after the last sets menu resources and loads data. With two entries, steps 0 and 1
                // require and step 2 finishes.
                if (step >= 0 && step < splashResources.length) {
                    if (step == 0) {
                        this.splashIndex = -1;
                        appPhase = 2;
                    }
                    Commander.requireResource(splashResources[step]);
                    return step + 1;
                }
                if (step == splashResources.length) {
                    requireMenuResources();
                    loadGameData();
                    return 0;
                }
                return 0;
            case 2:
                if (step == 0) {
                    Commander.releaseResource(45);
                    Commander.releaseResource(46);
                    return 1;
                }
                if (step == 1) {
                    Commander.requireResource(45);
                    Commander.requireResource(46);
                    return 2;
                }
                if (step == 2) {
                    // Screen 12, or no screen at all, leaves the menus: the screen reference is
                    // dropped, the engine is cleared and command 1 is posted. Any other screen goes
                    // back to menu 16.
                    if (activeScreen != null && activeScreen.screenId != 12) {
                        buildScreen(16);
                    } else {
                        activeScreen = null;
                        Commander.clearAll();
                        Commander.setState(1);
                    }
                    return 0;
                }
                return 0;
            case 3:
            case 4:
                // Command 3 turns both sound and music on and command 4 turns both off. Menu 15 is
                // rebuilt before music 64 starts.
                Commander.setSoundOn(commandId == 3);
                Commander.setMusicOn(commandId == 3);
                buildScreen(15);
                Commander.playMusic(64, -1);
                return 0;
            // This leaves the switch, so the shared two-step return to menu 15 at the end of the
            // method runs.
            case 5:
                break;
            case 6:
                if (step == 0) {
                    Commander.stopMusic();
                    loadGameData();
                    Commander.releaseResource(42);
                    Commander.releaseResource(6);
                    Commander.releaseResource(21);
                    Commander.releaseResource(46);
                    Commander.releaseResource(64);
                    Commander.requireResource(41);
                    // Command 9 leaves stage at -1, so a fresh game in mode 0 gets the character resources
                    // for screens 34 to 36. Mode 1 instead starts with phase -1 and minigame resources.
                    if (gameMode == 0 && stage < 0) {
                        requireCharacterResources();
                    } else if (gameMode == 1) {
                        roundPhase = -1;
                        requireMinigameResources();
                    }
                    return 1;
                }
                if (step == 1) {
                    minigame = -1;
                    // In mode 0 with no progress, the save is reset and screen 34 opens, the first
                    // of the 34, 35, 36 sequence driven by command 38; with progress, command 57
                    // is posted. Mode 1 runs whichever start routine chosenMinigame names.
                    if (gameMode == 0) {
                        if (stage < 0) {
                            resetSaveData();
                            blinkLevel = 0;
                            blinkRising = false;
                            roundPhase = 0;
                            creationHintStep = 0;
                            buildScreen(34);
                            Commander.playMusic(65, -1);
                            return 0;
                        }
                        Commander.setState(57);
                    } else if (chosenMinigame > -1) {
                        switch (chosenMinigame) {
                            case 0:
                                PuzzleGame.initSequenceGame();
                                break;
                            case 1:
                                PuzzleGame.initSlotGame();
                                break;
                            case 2:
                                PuzzleGame.initMazeGame();
                                break;
                            case 3:
                                PuzzleGame.initRhythmGame();
                                break;
                            case 4:
                                PuzzleGame.initNoteGame();
                                break;
                            default:
                                break;
                        }
                    }
                    // chosenMinigame is cleared after any dispatch, so a later command 52 finds -1 and does
                    // not rerun the routine.
                    chosenMinigame = -1;
                    suspended = false;
                    appPhase = 4;
                    resetScreen();
                    return 0;
                }
                return 0;
            // This wipes progress. Stage -1 makes command 6 treat the next start as new, and the
            // per-stage data is dropped before saveGameData runs.
            case 9:
                stage = -1;
                specialUnlock = -1;
                slot4Unlock = -1;
                resetSaveData();
                partners = null;
                stageJudge = -1;
                dilemmaPool = null;
                journal = null;
                saveGameData();
                maxedStats = null;
                // startAfterWipe is consumed here. When it is set, it is cleared, gameMode goes back
                // to 0 and command 6 is posted instead of building menu 15.
                if (startAfterWipe) {
                    gameMode = 0;
                    startAfterWipe = false;
                    Commander.setState(6);
                } else {
                    buildScreen(15);
                }
                return 0;
            case 10:
            case 13:
                // Sound and music are flipped together, and the current item is relabelled from
                // the sound state. Step 1 runs only when sound ended up on, and activeScreen must
                // not be null.
                if (step == 0) {
                    Commander.setSoundOn(!Commander.isSoundOn());
                    Commander.setMusicOn(!Commander.isMusicOn());
                    MenuItem menuItem = activeScreen.getSelectedItem();
                    menuItem.setText(Commander.getText(Commander.isSoundOn() ? 20 : 21), menuItem.getIcon());
                    if (Commander.isSoundOn()) {
                        return 1;
                    }
                    return 0;
                }
                if (step == 1) {
                    // Music 64 restarts only when suspended is false and appPhase is 3.
                    if (!suspended && appPhase == 3) {
                        Commander.playMusic(64, -1);
                    }
                    return 0;
                }
                return 0;
            case 18: // open the selected link
                try {
                    // If the request or exitApp throws, the exception is dropped and the midlet
                    // keeps running. exitApp is reached only when the request returned.
                    Commander.midlet.platformRequest(adUrls[adIndex][adLocaleIndex]);
                    Commander.exitApp();
                } catch (Exception ex) {
                }
                return 0;
            case 44:
                // Step 0 swaps the resource set the current phase uses for the character resources. Command 45
                // undoes exactly this swap, so the two branches must stay mirrored.
                if (step == 0) {
                    if (roundPhase == 8) {
                        if (minigame == -1) {
                            releaseWeekResources();
                        } else {
                            releaseMinigameResources();
                        }
                    } else {
                        releaseShowResources();
                        if (roundPhase < 4) {
                            releasePerformanceResources();
                        } else {
                            releaseResultResources();
                        }
                    }
                    requireCharacterResources();
                    return 1;
                }
                if (step == 1) {
                    characterScreenOpen = true;
                    buildScreen(36);
                    return 0;
                }
            case 45:
                // This restores the resource set command 44 removed. In phase 8 that is week resources
                // without a minigame and minigame resources with one. Otherwise it is show resources plus performance
                // resources before phase 4, or result resources from phase 4 on.
                if (step == 0) {
                    releaseCharacterResources();
                    if (roundPhase == 8) {
                        if (minigame == -1) {
                            requireWeekResources();
                        } else {
                            requireMinigameResources();
                        }
                    } else {
                        requireShowResources();
                        if (roundPhase < 4) {
                            requirePerformanceResources();
                        } else {
                            requireResultResources();
                        }
                    }
                    return 1;
                }
                if (step == 1) {
                    characterScreenOpen = false;
                    resetScreen();
                    return 0;
                }
            case 46:
                // Commands 46 and 47 form the same pair for the week resources alone: 46 switches to
                // character resources and opens screen 35, and 47 switches back.
                if (step == 0) {
                    Commander.stopMusic();
                    releaseWeekResources();
                    requireCharacterResources();
                    return 1;
                }
                if (step == 1) {
                    characterScreenOpen = true;
                    buildScreen(35);
                    Commander.playMusic(65, -1);
                    return 0;
                }
            case 47:
                if (step == 0) {
                    releaseCharacterResources();
                    requireWeekResources();
                    return 1;
                }
                if (step == 1) {
                    characterScreenOpen = false;
                    resetScreen();
                    return 0;
                }
            case 57:
                // Step 0 advances the phase and sets the keys for the new one. Step 1 resets the
                // pose fields when play starts and starts the music for the phase reached.
                if (step == 0) {
                    Commander.stopMusic();
                    switch (roundPhase) {
                        case -1:
                        case 0:
                            // From phase -1 or 0, stage 0 goes straight to play in phase 2; any
                            // other stage goes to phase 7 with week resources.
                            if (stage == 0) {
                                requireShowResources();
                                requirePerformanceResources();
                                roundPhase = 2;
                                break;
                            }
                            requireWeekResources();
                            roundPhase = 7;
                            break;
                        case 2:
                            roundPhase = 3;
                            PuzzleGame.initNoteGame();
                            break;
                        case 3: {
                            releasePerformanceResources();
                            requireResultResources();
                            roundPhase = 4;
                            // Moving from phase 3 to 4 turns the round result into per-player
                            // scores, a pass flag and per-category grades.
                            scores = new int[unitCount];
                            int percent;
                            // This is the percent of the possible score, with the bonus counted
                            // from stage 1 on. For example 30 + 10 out of 50 + 30 gives 100 * 40 /
                            // 80 = 50. The maxima must not sum to zero.
                            if (stage > 0) {
                                percent = 100 * (PuzzleGame.currentScore + PuzzleGame.sequenceScore)
                                        / (PuzzleGame.possibleNoteScore + PuzzleGame.targetScore);
                            } else {
                                percent = 100 * PuzzleGame.currentScore / PuzzleGame.possibleNoteScore;
                            }
                            if (stage == 0) {
                                int[] reached = new int[4];
                                for (int k = 0; k < 4; k++) {
                                    if (percent >= passThresholds[k]) {
                                        reached[k] = 1;
                                    } else {
                                        reached[k] = 0;
                                    }
                                }
                                passed = 0;
                                // Category 0 is worth 15 and each other category 10, and 22 is
                                // needed. Category 0 plus any one other (25) passes, as do any
                                // three others (30). Category 0 alone (15) or two others (20)
                                // fail.
                                int points = 15 * reached[0] + 10 * (reached[1] + reached[3] + reached[2]);
                                if (points >= 22) {
                                    passed = 1;
                                }
                            }
                            int secondBonus = 0;
                            int thirdBonus = 0;
                            // From stage 5 on every player is scored; up to stage 4 only player 0
                            // is.
                            for (int player = 0; player < (stage > 4 ? unitCount : 1); player++) {
                                if (stage > 0) {
                                    if (player != 0) {
                                        // Other players get a random percent from 60 to 99. The
                                        // modulo is taken before abs, so the added part stays in
                                        // 0..39.
                                        percent = 60 + Math.abs(nextRandom() % 40);
                                    }
                                    // Each bonus is stat times 2.5 percent of percent, rounded
                                    // down. Stat 4 at 80 gives 4 * 5 * 80 = 1600, shifted to 800,
                                    // divided to 8. The shift applies after both multiplications,
                                    // since * binds tighter than >>.
                                    int firstBonus = (units[player][7] * 5 * percent >> 1) / 100;
                                    secondBonus = (units[player][8] * 5 * percent >> 1) / 100;
                                    thirdBonus = (units[player][9] * 5 * percent >> 1) / 100;
                                    // The first bonus is folded into percent, so it counts for the
                                    // pass check and for every category. The second and third
                                    // bonuses add only to categories 1 and 2.
                                    percent += firstBonus;
                                    if (stage <= 4) {
                                        passed = 0;
                                        // Stages 1 to 4 need 50 plus 3 per stage, for example 56
                                        // at stage 2.
                                        if (percent >= 50 + stage * 3) {
                                            passed = 1;
                                        }
                                    }
                                }
                                scores[player] = 0;
                                byte from = 0;
                                byte to = 3;
                                // Stages 1 to 4 score only the stage judge's category; other
                                // stages score all four.
                                if (stage > 0 && stage <= 4) {
                                    from = stageJudge;
                                    to = stageJudge;
                                }
                                for (int category = from; category <= to; category++) {
                                    int value;
                                    if (stage > 0) {
                                        value = percent + (category == 1 ? secondBonus : category == 2 ? thirdBonus : 0);
                                    } else {
                                        value = percent;
                                    }
                                    scores[player] += value;
                                    if (player == 0) {
                                        // Grades split the category range into four steps and
                                        // clamp to 1..5. With a range of 40 to 100 the step is 15:
                                        // 70 gives 1 + 30 / 15 = 3, 100 gives 5, and 20 gives 1 +
                                        // (-20 / 15) = 0, which is clamped to 1.
                                        int gradeStep = (gradeRanges[category][1] - gradeRanges[category][0]) / 4;
                                        grades[category] = (byte) (1 + (value - gradeRanges[category][0]) / gradeStep);
                                        if (grades[category] < 1) {
                                            grades[category] = 1;
                                        } else if (grades[category] > 5) {
                                            grades[category] = 5;
                                        }
                                    }
                                }
                            }
                            // Stages 1 to 4 rate only the stage judge. Otherwise a fresh draw
                            // order is made and all four categories are rated.
                            if (stage != 0 && stage <= 4) {
                                emblemStates[stageJudge] = (byte) (grades[stageJudge] - 1);
                            } else {
                                judgeTurn = 0;
                                // random order of the four categories, no repeats
                                byte[] order = new byte[4];
                                for (byte k = 0; k < 4; k++) {
                                    order[k] = (byte) Math.abs(nextRandom() % 4);
                                    if (k == 1) {
                                        // Each position redraws until it differs from every
                                        // earlier one, so order always ends as a permutation of 0
                                        // to 3.
                                        while (order[k] == order[k - 1]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    } else if (k == 2) {
                                        while (order[k] == order[k - 1] || order[k] == order[k - 2]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    } else if (k == 3) {
                                        while (order[k] == order[k - 1] || order[k] == order[k - 2]
                                                || order[k] == order[k - 3]) {
                                            order[k] = (byte) Math.abs(nextRandom() % 4);
                                        }
                                    }
                                    judgeOrder[k] = order[k];
                                }
                                for (int k = 0; k < 4; k++) {
                                    emblemStates[k] = (byte) (grades[k] - 1);
                                }
                            }
                            commentPool = null;
                            addJudgeComment();
                            break;
                        }
                        case 4:
                            // From stage 5 on, phase 5 adds each player's luck bonus and
                            // eliminates the lowest scorers. Earlier stages go straight to the
                            // results.
                            if (stage > 4) {
                                roundPhase = 5;
                                barTimer = 0;
                                barGrowing = true;
                                revealedBars = 0;
                                setRoundSoftKeys();
                                boardDone = false;
                                luckBonus = new int[unitCount];
                                for (byte k = 0; k < unitCount; k++) {
                                    // This uses the same 2.5 percent rule as the stage bonuses,
                                    // applied to the player's score and stat 10.
                                    luckBonus[k] = (units[k][10] * 5 * scores[k] >> 1) / 100;
                                }
                                scoreTotal = 0;
                                // One player is eliminated from stage 8 on, two at stages 6 and 7,
                                // and four at stage 5. unitCount must be at least this count, or
                                // the copy from ranking runs out of bounds.
                                eliminated = new byte[stage >= 8 ? 1 : stage >= 6 ? 2 : 4];
                                for (byte k = 0; k < scores.length; k++) {
                                    scores[k] += luckBonus[k];
                                    scoreTotal += scores[k];
                                }
                                int[] sorted = new int[scores.length];
                                for (byte k = 0; k < scores.length; k++) {
                                    sorted[k] = scores[k];
                                }
                                byte[] ranking = new byte[unitCount];
                                for (byte k = 0; k < unitCount; k++) {
                                    ranking[k] = k;
                                }
                                // sort scores ascending, keeping the players' indices alongside
                                for (byte pass = 0; pass < unitCount; pass++) {
                                    for (byte k = 0; k < sorted.length - 1; k++) {
                                        // The strict comparison keeps equal scores in index order,
                                        // so on a tie the lower index sorts lower and is
                                        // eliminated first. unitCount passes are enough for a full
                                        // sort.
                                        if (sorted[k] > sorted[k + 1]) {
                                            int swapScore = sorted[k + 1];
                                            sorted[k + 1] = sorted[k];
                                            sorted[k] = swapScore;
                                            byte swapIndex = ranking[k + 1];
                                            ranking[k + 1] = ranking[k];
                                            ranking[k] = swapIndex;
                                        }
                                    }
                                }
                                // Player 0 fails only if it is among the eliminated.length lowest
                                // scores.
                                passed = 1;
                                for (byte k = 0; k < eliminated.length; k++) {
                                    eliminated[k] = ranking[k];
                                    if (eliminated[k] == 0) {
                                        passed = 0;
                                    }
                                }
                                randomizeEmblems((byte) 1);
                                break;
                            }
                            roundPhase = 6;
                            showStageResult();
                            break;
                        case 5:
                            roundPhase = 6;
                            showStageResult();
                            break;
                        case 6:
                            // A pass moves on to phase 7. A first clear below stage 9 also builds
                            // bonus offers, advances the stage and saves it.
                            if (passed == 1) {
                                if (stage < 9 && stageCleared) {
                                    if (stage < 4) {
                                        // There are four offers at stages 0 and 1 and three at
                                        // stages 2 and 3; stage 4 drops them.
                                        int count = 4;
                                        if (stage >= 2) {
                                            count = 3;
                                        }
                                        partners = new byte[count][6];
                                        byte ownIndex = 0;
                                        byte[][] pairPoolA = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0},
                                                {2, 1}, {2, 2}};
                                        byte[][] pairPoolB = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2},
                                                {2, 0}, {2, 1}, {2, 2}};
                                        // This finds the player's own pair. If none matches,
                                        // ownIndex stays 0 and the first pair is the one removed.
                                        for (byte k = 0; k < pairPoolA.length; k++) {
                                            if (pairPoolA[k][0] == units[0][3] && pairPoolA[k][1] == units[0][4]) {
                                                ownIndex = k;
                                            }
                                        }
                                        // The own pair is removed only from the pool of the
                                        // player's type, and each offer removes its pick from its
                                        // pool, so offers of one type never repeat a pair. Each
                                        // pool starts at 9 and loses at most 5, so the modulo
                                        // never sees zero.
                                        if (units[0][0] == 0) {
                                            byte[][] remaining = new byte[pairPoolA.length - 1][2];
                                            for (byte k = 0; k < pairPoolA.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    remaining[k] = pairPoolA[k];
                                                } else {
                                                    remaining[k] = pairPoolA[k + 1];
                                                }
                                            }
                                            pairPoolA = remaining;
                                        } else {
                                            byte[][] remaining = new byte[pairPoolB.length - 1][2];
                                            for (byte k = 0; k < pairPoolB.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    remaining[k] = pairPoolB[k];
                                                } else {
                                                    remaining[k] = pairPoolB[k + 1];
                                                }
                                            }
                                            pairPoolB = remaining;
                                        }
                                        for (byte k = 0; k < count; k++) {
                                            partners[k][0] = (byte) Math.abs(nextRandom() % 2);
                                            partners[k][1] = (byte) Math.abs(nextRandom() % hairFramesA.length);
                                            partners[k][2] = (byte) Math.abs(nextRandom() % faceFramesA.length);
                                            if (partners[k][0] == 0) {
                                                byte pick = (byte) Math.abs(nextRandom() % pairPoolA.length);
                                                partners[k][3] = pairPoolA[pick][0];
                                                partners[k][4] = pairPoolA[pick][1];
                                                byte[][] remaining = new byte[pairPoolA.length - 1][2];
                                                for (byte m = 0; m < pairPoolA.length - 1; m++) {
                                                    if (m < pick) {
                                                        remaining[m] = pairPoolA[m];
                                                    } else {
                                                        remaining[m] = pairPoolA[m + 1];
                                                    }
                                                }
                                                pairPoolA = remaining;
                                            } else {
                                                byte pick = (byte) Math.abs(nextRandom() % pairPoolB.length);
                                                partners[k][3] = pairPoolB[pick][0];
                                                partners[k][4] = pairPoolB[pick][1];
                                                byte[][] remaining = new byte[pairPoolB.length - 1][2];
                                                for (byte m = 0; m < pairPoolB.length - 1; m++) {
                                                    if (m < pick) {
                                                        remaining[m] = pairPoolB[m];
                                                    } else {
                                                        remaining[m] = pairPoolB[m + 1];
                                                    }
                                                }
                                                pairPoolB = remaining;
                                            }
                                            partners[k][5] = (byte) Math.abs(nextRandom() % gearFramesA.length);
                                        }
                                    } else if (stage == 4) {
                                        partners = null;
                                    }
                                    // stage is incremented before saveGameData is called.
                                    // stageCleared is reset so this block runs once per clear.
                                    stage++;
                                    saveGameData();
                                    stageCleared = false;
                                }
                                releaseShowResources();
                                releaseResultResources();
                                requireWeekResources();
                                roundPhase = 7;
                                break;
                            }
                            // On failure the stage is replayed. From stage 3 on, play starts in
                            // phase 1 with lineupPageTimer 3000 and lineupPages 1, or 3 at stage 5
                            // and 2 at stage 6. Stages up to 2 start in phase 2, with fresh round
                            // scores at stages 1 and 2.
                            requireShowResources();
                            requirePerformanceResources();
                            if (stage > 2) {
                                lineupPageTimer = 3000;
                                lineupPages = 1;
                                if (stage == 5) {
                                    lineupPages = 3;
                                } else if (stage == 6) {
                                    lineupPages = 2;
                                }
                                roundPhase = 1;
                                break;
                            }
                            if (stage == 1 || stage == 2) {
                                partnerFaces = new byte[]{0, 0, 0, 0};
                            }
                            roundPhase = 2;
                            break;
                        case 8:
                            // Phase 8 saves and then starts play the same way a failed phase 6
                            // does.
                            saveGameData();
                            releaseWeekResources();
                            requireShowResources();
                            requirePerformanceResources();
                            if (stage > 2) {
                                lineupPageTimer = 3000;
                                lineupPages = 1;
                                if (stage == 5) {
                                    lineupPages = 3;
                                } else if (stage == 6) {
                                    lineupPages = 2;
                                }
                                roundPhase = 1;
                                break;
                            }
                            if (stage != 1 && stage != 2) {
                                roundPhase = 2;
                                break;
                            }
                            partnerFaces = new byte[]{0, 0, 0, 0};
                            roundPhase = 2;
                            break;
                        default:
                            break;
                    }
                    // && binds tighter than ||, so resource 42 is required when play is entered for
                    // this stage or when phase 7 is reached.
                    if (stage > 2 && roundPhase == 1 || stage <= 2 && roundPhase == 2 || roundPhase == 7) {
                        Commander.requireResource(42);
                    }
                    return 1;
                }
                if (step == 1) {
                    // The pose fields are reset only when play is entered; other phases keep them.
                    if (stage > 2 && roundPhase == 1 || stage <= 2 && roundPhase == 2) {
                        bodyPose = 0;
                        headPose = 0;
                        facePose = 0;
                        headOffsetX = 0;
                        headOffsetY = 0;
                        bodyOffsetX = 0;
                        bodyOffsetY = 0;
                        bonusPosePending = false;
                        randomizeEmblems((byte) 1);
                        dilemmaIndex = -1;
                        statGain = null;
                        resetScreen();
                    }
                    // Phases 7 and 8 use music 65, play phases 66, and phases 3 to 5 use 67 to
                    // 69; phase 6 starts none here. All of this is skipped while suspended is set.
                    if (!suspended) {
                        if (roundPhase != 7 && roundPhase != 8) {
                            if (roundPhase != 1 && roundPhase != 2) {
                                if (roundPhase == 3) {
                                    Commander.playMusic(67, -1);
                                } else if (roundPhase == 4) {
                                    Commander.playMusic(68, -1);
                                } else if (roundPhase == 5) {
                                    Commander.playMusic(69, -1);
                                }
                            } else {
                                Commander.playMusic(66, -1);
                            }
                        } else {
                            Commander.playMusic(65, -1);
                        }
                    }
                    if (stage > 2 && roundPhase == 1 || stage <= 2 && roundPhase == 2 || roundPhase == 7) {
                        buildScreen(58);
                    }
                    return 0;
                }
            case 51:
                // This returns from phase 8 or the results to phase 7 with week resources. The turn is
                // finished only outside optionsOpen.
                if (step == 0) {
                    Commander.stopMusic();
                    Commander.releaseResource(42);
                    if (roundPhase == 8) {
                        releaseMinigameResources();
                    } else {
                        releaseShowResources();
                        releaseResultResources();
                    }
                    requireWeekResources();
                    return 1;
                }
                if (step == 1) {
                    minigame = -1;
                    if (optionsOpen && stage == 1) {
                        addMessage(434, -1, 5);
                    }
                    if (!optionsOpen) {
                        updateRound();
                    }
                    resetScreen();
                    Commander.playMusic(65, -1);
                    return 0;
                }
            case 52:
                if (step == 0) {
                    Commander.stopMusic();
                    if (gameMode == 0) {
                        releaseWeekResources();
                    }
                    requireMinigameResources();
                    return 1;
                }
                if (step == 1) {
                    // This runs the start routine chosen by chosenMinigame, then clears chosenMinigame. A value of -1,
                    // or any value not listed, runs nothing.
                    switch (chosenMinigame) {
                        case 0:
                            PuzzleGame.initSequenceGame();
                            break;
                        case 1:
                            PuzzleGame.initSlotGame();
                            break;
                        case 2:
                            PuzzleGame.initMazeGame();
                            break;
                        case 3:
                            PuzzleGame.initRhythmGame();
                            break;
                        case 4:
                            PuzzleGame.initNoteGame();
                            break;
                        default:
                            break;
                    }
                    chosenMinigame = -1;
                    return 0;
                }
            case 20:
                // Steps 0 and 1 only pass on to the next step; the work happens in step 2.
                if (step == 0) {
                    return 1;
                }
                if (step == 1) {
                    return 2;
                }
                if (step == 2) {
                    // The locale text is matched against adLocales. With no match, adLocaleIndex
                    // keeps its previous value; with only the plain ad keys adLocales is null and
                    // column 0 holds them.
                    final String lang = Commander.getText(17).toUpperCase();
                    for (int i = 0; adLocales != null && i < adLocales.length; i++) {
                        if (adLocales[i].equals(lang)) {
                            adLocaleIndex = i;
                            break;
                        }
                    }
                    adCount = 0;
                    // adCount counts only entries that have a description in the chosen language.
                    for (int i = 0; i < adDescriptions.length; i++) {
                        if (adDescriptions[i][adLocaleIndex] != null) {
                            adCount++;
                        }
                    }
                    if (adImageProps != null) {
                        for (int i = 0; i < adImageProps.length; i++) {
                            if (adImageProps[i][adLocaleIndex] != null) {
                                // An image that fails to load leaves a null slot instead of
                                // aborting the command.
                                try {
                                    adImages[i][adLocaleIndex] = Image.createImage(adImageProps[i][adLocaleIndex]);
                                } catch (final Exception e) {
                                    adImages[i][adLocaleIndex] = null;
                                }
                            }
                        }
                    }
                    adIndex = 0;
                    buildScreen(17);
                    return 0;
                }
            case 19:
                // Every loaded image is dropped, for all languages, before returning to menu 15.
                for (int i = 0; i < adImages.length; i++) {
                    for (int j = 0; j < adImages[i].length; j++) {
                        adImages[i][j] = null;
                    }
                }
                Commander.releaseResource(44);
                buildScreen(15);
                return 0;
            case 24:
            case 25:
            case 48:
                buildScreen(commandId);
                return 0;
            case 30:
                if (step == 0) {
                    Commander.setMusicOn(!Commander.isMusicOn());
                    MenuItem menuItem = activeScreen.getSelectedItem();
                    menuItem.setText(Commander.getText(Commander.isMusicOn() ? 22 : 23), menuItem.getIcon());
                    return 0;
                }
                return 0;
            case 32:
                // Step 0 rebuilds the remembered menu. Step 1 restores its position, then resets
                // savedMenuScroll to 0 and savedMenuIndex to -1 so no stale position carries over.
                if (step == 0) {
                    suspended = false;
                    buildScreen(savedMenuId);
                    return 1;
                }
                if (step == 1) {
                    // Menus 34 to 36 go with music 65; all others go with 64.
                    if (savedMenuId != 34 && savedMenuId != 35 && savedMenuId != 36) {
                        Commander.playMusic(64, -1);
                    } else {
                        Commander.playMusic(65, -1);
                    }
                    activeScreen.scrollOffset = savedMenuScroll;
                    activeScreen.setFocusIndex(savedMenuIndex);
                    savedMenuScroll = 0;
                    savedMenuIndex = -1;
                    return 0;
                }
                break;
            case 38:
                // Screens 34, 35 and 36 run in sequence, and this command moves one step forward
                // each time. activeScreen must not be null here.
                if (activeScreen.screenId == 34) {
                    // Fields 7 to 11 are reset and the chosen one gets a single point. talentStat
                    // is always that field minus 7; for example, choice 1 raises field 9 and sets
                    // slot 2.
                    freePoints = 3;
                    units[0][7] = 0;
                    units[0][10] = 0;
                    units[0][11] = 0;
                    units[0][8] = 0;
                    units[0][9] = 0;
                    switch (talent) {
                        case 0:
                            units[0][7]++;
                            talentStat = 0;
                            break;
                        case 1:
                            units[0][9]++;
                            talentStat = 2;
                            break;
                        case 2:
                            units[0][11]++;
                            talentStat = 4;
                            break;
                        case 3:
                            units[0][8]++;
                            talentStat = 1;
                            break;
                        case 4:
                            units[0][10]++;
                            talentStat = 3;
                            break;
                        default:
                            break;
                    }
                    buildScreen(35);
                } else if (activeScreen.screenId == 35) {
                    buildScreen(36);
                } else if (activeScreen.screenId == 36) {
                    // Creation cannot finish while freePoints remain; message 131 is shown instead.
                    if (freePoints > 0) {
                        addMessage(131, -1, 5);
                    } else {
                        Commander.stopMusic();
                        byte ownIndex = 0;

                        byte[][] pairPoolA = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                        byte[][] pairPoolB = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1},
                                {2, 2}};

                        // If no pair matches, ownIndex stays 0 and the first pair is removed.
                        for (byte i = 0; i < pairPoolA.length; i++) {
                            if (pairPoolA[i][0] == units[0][3] && pairPoolA[i][1] == units[0][4]) {
                                ownIndex = i;
                            }
                        }

                        if (units[0][0] == 0) {
                            final byte[][] remaining = new byte[pairPoolA.length - 1][2];
                            for (byte i = 0; i < pairPoolA.length - 1; i++) {
                                if (i < ownIndex) {
                                    remaining[i] = pairPoolA[i];
                                } else {
                                    remaining[i] = pairPoolA[i + 1];
                                }
                            }
                            pairPoolA = remaining;
                        } else {
                            final byte[][] remaining = new byte[pairPoolB.length - 1][2];
                            for (byte i = 0; i < pairPoolB.length - 1; i++) {
                                if (i < ownIndex) {
                                    remaining[i] = pairPoolB[i];
                                } else {
                                    remaining[i] = pairPoolB[i + 1];
                                }
                            }
                            pairPoolB = remaining;
                        }

                        byte[] namePoolA = new byte[rivalNameIds[0].length];
                        for (byte i = 0; i < rivalNameIds[0].length; i++) {
                            namePoolA[i] = i;
                        }

                        byte[] namePoolB = new byte[rivalNameIds[1].length];
                        for (byte i = 0; i < rivalNameIds[1].length; i++) {
                            namePoolB[i] = i;
                        }

                        byte[] presetPool = new byte[statPresets.length];
                        for (byte i = 0; i < statPresets.length; i++) {
                            presetPool[i] = i;
                        }

                        // the other characters get random, distinct slots, icons and stat presets
                        for (byte u = 1; u < units.length; u++) {
                            final boolean typeAPossible = namePoolA.length > 0
                                    && (legsFramesA == null || legsFramesA.length < 3 || pairPoolA.length > 0);
                            final boolean typeBPossible = namePoolB.length > 0
                                    && (legsFramesA == null || legsFramesA.length < 3 || pairPoolB.length > 0);

                            if (typeAPossible && typeBPossible) {
                                // The type is random when both types are allowed; otherwise it is
                                // the allowed one.
                                units[u][0] = (byte) Math.abs(nextRandom() % 2);
                            } else if (typeAPossible) {
                                units[u][0] = 0;
                            } else {
                                units[u][0] = 1;
                            }

                            units[u][1] = (byte) Math.abs(nextRandom() % hairFramesA.length);
                            units[u][2] = (byte) Math.abs(nextRandom() % faceFramesA.length);

                            if (units[u][0] == 0) {
                                final byte pick = (byte) Math.abs(nextRandom() % pairPoolA.length);
                                units[u][3] = pairPoolA[pick][0];
                                units[u][4] = pairPoolA[pick][1];

                                final byte[][] remaining = new byte[pairPoolA.length - 1][2];
                                for (byte j = 0; j < pairPoolA.length - 1; j++) {
                                    if (j < pick) {
                                        remaining[j] = pairPoolA[j];
                                    } else {
                                        remaining[j] = pairPoolA[j + 1];
                                    }
                                }
                                pairPoolA = remaining;
                            } else {
                                final byte pick = (byte) Math.abs(nextRandom() % pairPoolB.length);
                                units[u][3] = pairPoolB[pick][0];
                                units[u][4] = pairPoolB[pick][1];

                                final byte[][] remaining = new byte[pairPoolB.length - 1][2];
                                for (byte j = 0; j < pairPoolB.length - 1; j++) {
                                    if (j < pick) {
                                        remaining[j] = pairPoolB[j];
                                    } else {
                                        remaining[j] = pairPoolB[j + 1];
                                    }
                                }
                                pairPoolB = remaining;
                            }

                            units[u][5] = (byte) Math.abs(nextRandom() % gearFramesA.length);

                            if (units[u][0] == 0) {
                                final byte pick = (byte) Math.abs(nextRandom() % namePoolA.length);
                                units[u][6] = namePoolA[pick];

                                final byte[] remaining = new byte[namePoolA.length - 1];
                                for (byte j = 0; j < namePoolA.length - 1; j++) {
                                    if (j < pick) {
                                        remaining[j] = namePoolA[j];
                                    } else {
                                        remaining[j] = namePoolA[j + 1];
                                    }
                                }
                                namePoolA = remaining;
                            } else {
                                final byte pick = (byte) Math.abs(nextRandom() % namePoolB.length);
                                units[u][6] = namePoolB[pick];

                                final byte[] remaining = new byte[namePoolB.length - 1];
                                for (byte j = 0; j < namePoolB.length - 1; j++) {
                                    if (j < pick) {
                                        remaining[j] = namePoolB[j];
                                    } else {
                                        remaining[j] = namePoolB[j + 1];
                                    }
                                }
                                namePoolB = remaining;
                            }

                            final byte pick = (byte) Math.abs(nextRandom() % presetPool.length);
                            units[u][7] = statPresets[presetPool[pick]][0];
                            units[u][8] = statPresets[presetPool[pick]][1];
                            units[u][9] = statPresets[presetPool[pick]][2];
                            units[u][10] = statPresets[presetPool[pick]][3];
                            units[u][11] = statPresets[presetPool[pick]][4];

                            final byte[] remaining = new byte[presetPool.length - 1];
                            for (byte j = 0; j < presetPool.length - 1; j++) {
                                if (j < pick) {
                                    remaining[j] = presetPool[j];
                                } else {
                                    remaining[j] = presetPool[j + 1];
                                }
                            }
                            presetPool = remaining;
                        }

                        // Stage 0 marks the game as started, so command 6 posts command 57 instead
                        // of resetting on the next start.
                        stage = 0;
                        saveGameData();
                        releaseCharacterResources();
                        Commander.setState(6);
                    }
                }
                return 0;
            case 40:
                messageOpen = false;
                // Outside phase 0 and character-resource mode, dismissing resumes the current phase.
                // Otherwise the remembered screen is rebuilt at its saved column.
                if (roundPhase != 0 && !characterScreenOpen) {
                    if (roundPhase == 2 && statGain != null) {
                        advancePending = true;
                    } else if (roundPhase == 3) {
                        // Each of these messages is shown only while its flag is set, and showing
                        // it clears the flag.
                        if (minigame == 4 && noteIntroPending) {
                            noteIntroPending = false;
                            addMessage(70, -1, 5);
                        } else if (minigame == 0 && sequenceIntroPending) {
                            sequenceIntroPending = false;
                            addMessage(71, -1, 5);
                        }
                    } else if (roundPhase == 5 && boardDone) {
                        advancePending = true;
                    } else if (roundPhase == 8) {
                        if (hudReturnPending) {
                            hudReturnPending = false;
                            Commander.setState(51);
                        } else if (roundPhase == 8 && turnsLeft <= 0 && pendingActivity == -1 && queuedCount <= 0) {
                            updateRound();
                        }
                    }
                    resetScreen();
                    return 0;
                }
                buildScreen(lastScreenId);
                activeScreen.setFocusIndex(postedRow);
                return 0;
            case 41:
                messageOpen = false;
                if (roundPhase == 8) {
                    if (chosenMinigame != -1) {
                        // The action is stored at weekTurns - turnsLeft before turnsLeft drops.
                        // With weekTurns 5 and turnsLeft 3 it lands in slot 2; a turnsLeft of 1
                        // or less stores nothing.
                        if (turnsLeft > 1) {
                            turnActivities[weekTurns - turnsLeft] = pendingActivity;
                        }
                        turnsLeft--;
                        Commander.setState(52);
                    } else if (optionsOpen && optionsCursor == 2) {
                        addMessage(446, -1, 7);
                    } else if (eventChoicePending) {
                        eventChoicePending = false;
                        turnsLeft--;
                        // At stages 4 and 9, every unit gains 1 in two stats (4 and 0, or 3 and 1)
                        // before the turn ends.
                        if (stage == 4) {
                            for (byte i = 0; i < unitCount; i++) {
                                raiseStat(i, (byte) 4, (byte) 1);
                                raiseStat(i, (byte) 0, (byte) 1);
                            }
                        } else if (stage == 9) {
                            for (byte i = 0; i < unitCount; i++) {
                                raiseStat(i, (byte) 3, (byte) 1);
                                raiseStat(i, (byte) 1, (byte) 1);
                            }
                        }
                        updateRound();
                    }
                } else if (roundPhase == 2) {
                    // answersSwapped swaps which of commands 41 and 42 settles choice 0.
                    answerDilemma((byte) (answersSwapped ? 1 : 0));
                }
                resetScreen();
                return 0;
            case 42:
                messageOpen = false;
                if (roundPhase == 8) {
                    if (chosenMinigame != -1) {
                        chosenMinigame = -1;
                        pendingActivity = -1;
                    } else if (eventChoicePending) {
                        eventChoicePending = false;
                    }
                } else if (roundPhase == 2) {
                    answerDilemma((byte) (answersSwapped ? 0 : 1));
                }
                resetScreen();
                return 0;
            case 43:
                messageOpen = false;
                // Stages 1 to 4 have no draws, and drawing stops after four draws; in both cases
                // advancePending is set, so the next tick posts command 57 (the next round phase).
                if (stage != 0 && stage <= 4 || judgeTurn >= 4) {
                    advancePending = true;
                } else {
                    addJudgeComment();
                }
                resetScreen();
                return 0;
            case 53:
                buildScreen(commandId);
                return 0;
            case 54:
                letterLines = null;
                // Message 489 is shown only the first time; letterSeen stays set afterwards.
                if (!letterSeen) {
                    addMessage(489, -1, 0);
                    letterSeen = true;
                }
                resetScreen();
                return 0;
            case 59:
                if (step == 0) {
                    if (!journalBuilt) {
                        journalPage = 0;
                        // Labels are built once per visit, and command 60 clears them along with
                        // journalBuilt. In a journal row, [1] is the kind, [2] the title index and [3]
                        // the entry index. Kind 0 gives title, player name and entry; kind 1 gives
                        // title and entry and leaves the third label null. Any other kind leaves
                        // the row null.
                        if (journal != null) {
                            journalLines = new String[(byte) journal.length][3];
                            for (byte i = 0; i < journalLines.length; i++) {
                                final byte kind = journal[i][1];
                                final byte entry = journal[i][3];
                                final byte title = journal[i][2];
                                if (kind == 0) {
                                    journalLines[i][0] = Commander.getText(journalTitleIds[title]);
                                    journalLines[i][1] = Commander.getText(playerNameIds[units[0][0]][units[0][6]]);
                                    journalLines[i][2] = Commander.getText(eventTextIds[title][entry]);
                                } else if (kind == 1) {
                                    journalLines[i][0] = Commander.getText(journalTitleIds[title]);
                                    journalLines[i][1] = Commander.getText(eventTextIds[title][entry]);
                                }
                            }
                        }
                        journalBuilt = true;
                    }
                    return 1;
                }
                if (step == 1) {
                    // Up to stage 1, a message replaces the screen and command 60 never runs, so
                    // journalBuilt is cleared here to build the labels again on the next visit.
                    if (stage <= 1) {
                        journalBuilt = false;
                        addMessage(487, -1, 0);
                    } else {
                        buildScreen(commandId);
                    }
                    return 0;
                }
                return 0;
            case 60:
                journalLines = null;
                journalBuilt = false;
                // Message 486 is shown only on the first close.
                if (!journalSeen) {
                    addMessage(486, -1, 0);
                    journalSeen = true;
                }
                resetScreen();
                return 0;
            case 61: {
                // This records 1 using the same slot rule as command 41: index weekTurns -
                // turnsLeft, and only while turnsLeft is above 1.
                if (turnsLeft > 1) {
                    turnActivities[weekTurns - turnsLeft] = 1;
                }
                turnsLeft--;
                if (activeScreen.getFocusIndex() == 1) {
                    raiseStat((byte) 0, (byte) 4, (byte) 1);

                    if (stage > 1) {
                        // stage - 2 wraps only once past the table end: with 4 rows, stage 7 uses
                        // row 1. Stages must stay below 2 plus twice the row count.
                        final int textRow = stage - 2 < specialFirstTexts.length ? stage - 2 : stage - 2 - specialFirstTexts.length;
                        for (byte i = 0; i < specialFirstTexts[textRow].length; i++) {
                            addMessage(specialFirstTexts[textRow][i], -1,
                                    new String[]{Commander.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                        }
                    } else {
                        // Stages 0 and 1 get a single message, set hudCursor to 2 and clear
                        // slotStates[2].
                        addMessage(520, -1, new String[]{Commander.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                        hudCursor = 2;
                        slotStates[2] = 0;
                    }
                } else if (activeScreen.getFocusIndex() == 2) {
                    raiseStat((byte) 0, (byte) 3, (byte) 1);

                    // This uses the same single wrap as the accept messages.
                    final int textRow = stage - 2 < specialSecondTexts.length ? stage - 2 : stage - 2 - specialSecondTexts.length;
                    for (byte i = 0; i < specialSecondTexts[textRow].length; i++) {
                        addMessage(specialSecondTexts[textRow][i], -1,
                                new String[]{Commander.getText(playerNameIds[units[0][0]][units[0][6]])}, 0);
                    }
                }
                pendingJingle = 78;
                messageOpen = false;
                resetScreen();
                return 0;
            }
            case 62:
                if (step == 0) {
                    // Only the last intro resource is released before menu 14 is built with
                    // appPhase 3.
                    Commander.releaseResource(splashResources[splashResources.length - 1]);
                    return 1;
                }
                if (step == 1) {
                    appPhase = 3;
                    buildScreen(14);
                    return 0;
                }
                return 0;
            default:
                return 0;
        }
        // This is the shared tail for case 5. Step 0 removes the resources of the current mode and sets
        // the menu resources. Step 1 resets phase and minigame and returns to menu 15.
        if (step == 0) {
            Commander.stopMusic();
            if (minigame != -1) {
                releaseMinigameResources();
            } else if (roundPhase == 8) {
                releaseWeekResources();
                optionsOpen = false;
            } else {
                releaseShowResources();
                releasePerformanceResources();
                releaseResultResources();
            }
            requireMenuResources();
            return 1;
        }
        if (step == 1) {
            minigame = -1;
            roundPhase = -1;
            suspended = false;
            appPhase = 3;
            buildScreen(15);
            Commander.playMusic(64, -1);
            return 0;
        }
        return 0;
    }

    /**
     * Handles a command by its id.
     */
    public final void onKeyPressed(int commandId)
    {
        switch (commandId) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 13:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 30:
            case 44:
            case 45:
            case 47:
            case 51:
            case 54:
            case 57:
            case 60:
                Commander.setState(commandId);
                return;

            case 7: {
                suspended = false;
                // The transition starts only on screen 58 and only when transitionFrames is set.
                if (transitionFrames != null && activeScreen.screenId == 58) {
                    transitionPhase = 1;
                    transitionTimer = 1000;
                }
                if (appPhase == 4) {
                    Commander.releaseResource(42);
                    resetScreen();
                    // Menus 48 and 39 are rebuilt after the reset, then savedMenuId is cleared so
                    // this happens once.
                    if (savedMenuId == 48 || savedMenuId == 39) {
                        buildScreen(savedMenuId);
                        savedMenuId = -1;
                    }
                    // Music is chosen only when none is playing.
                    if (Commander.getCurrentMusic() == -1) {
                        int musicId = -1;
                        if (gameMode == 0 && roundPhase != 3) {
                            if (roundPhase == 1 || roundPhase == 2) {
                                musicId = 66;
                            } else if (roundPhase == 4) {
                                musicId = 68;
                            } else if (roundPhase == 5) {
                                musicId = 69;
                            } else {
                                musicId = 65;
                            }
                        }
                        // A minigame of 0 to 4 overrides the choice made from roundPhase.
                        if (minigame == 0 || minigame == 4) {
                            musicId = 67;
                        } else if (minigame == 1) {
                            musicId = 72;
                        } else if (minigame == 2) {
                            musicId = 73;
                        } else if (minigame == 3) {
                            musicId = 74;
                        }
                        if (musicId > -1) {
                            Commander.playMusic(musicId, -1);
                        }
                    }
                } else if (appPhase == 3) {
                    Commander.setState(32);
                }
                // Runs for every appPhase, after either branch.
                Commander.refresh();
                break;
            }

            case 8: {
                Commander.exitApp();
                return;
            }

            case 11: {
                // Command 11 is ignored.
                return;
            }

            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
            case 22:
            case 23:
            case 27:
            case 28:
            case 31:
            case 34:
            case 35:
            case 36:
            case 55:
            case 58: {
                buildScreen(commandId);
                return;
            }

            case 33: {
                // chosenMinigame later picks the resource set in requireMinigameResources; gameMode 1 hides the emblem
                // header in drawStatusBar.
                chosenMinigame = (byte) activeScreen.getFocusIndex();
                gameMode = 1;
                Commander.setState(6);
                return;
            }

            case 37: {
                gameMode = 0;
                Commander.setState(6);
                return;
            }

            case 38: {
                Commander.setState(commandId);
                return;
            }

            case 40:
            case 41:
            case 42:
            case 43:
            case 61: {
                Commander.setState(commandId);
                return;
            }

            case 56: {
                // helpTopic is stored before screen 25 is built.
                helpTopic = (byte) activeScreen.getFocusIndex();
                buildScreen(25);
                return;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Load all saved game state from the "gamexfac" record store,
     * or reset it when no record exists.
     */
    private static void loadGameData()
    {
        byte[] buf;
        // Record layout, in this order: seven header bytes, unitCount rows of 12 unit bytes, rows
        // of 6 partner bytes for stages 1 to 4, dilemmaPool bytes for stages above 0, two flag bytes,
        // then rows of 4. saveGameData must write the same order.
        if ((buf = Commander.loadRecord("gamexfac")) != null) {
            // A record shorter than this layout ends in a swallowed exception; fields read before
            // it keep their new values, the rest keep their old ones.
            try {
                int idx = 0;
                stage       = buf[idx++];
                passed  = buf[idx++];
                roundPhase      = buf[idx++];
                specialUnlock      = buf[idx++];
                slot4Unlock     = buf[idx++];
                stageJudge         = buf[idx++];
                talent         = buf[idx++];
                // Number of saved rows depends on the stage reached.
                if (stage <= 5) {
                    // Stages 5 and below, negative ones included, use 12 rows; a stage above 9
                    // leaves unitCount as it was.
                    unitCount = 12;
                } else if (stage == 6) {
                    unitCount = 8;
                } else if (stage == 7) {
                    if (roundPhase == 6) {
                        unitCount = 6;
                    } else {
                        unitCount = 5;
                    }
                } else if (stage == 8) {
                    unitCount = 3;
                } else if (stage == 9) {
                    unitCount = 2;
                }
                units = new byte[unitCount][12];
                for (byte row = 0; row < unitCount; ++row) {
                    for (byte col = 0; col < 12; ++col) {
                        units[row][col] = buf[idx++];
                    }
                }
                int partnerCount = 0;
                if ((stage == 1) || (stage == 2)) {
                    partnerCount = 4;
                }
                if ((stage == 3) || (stage == 4)) {
                    partnerCount = 3;
                }
                // For stages other than 1 to 4, partners keeps its previous contents.
                if (partnerCount > 0) {
                    partners = new byte[partnerCount][6];
                    for (byte row = 0; row < partnerCount; ++row) {
                        for (byte col = 0; col < 6; ++col) {
                            partners[row][col] = buf[idx++];
                        }
                    }
                }
                if (stage > 0) {
                    // dilemmaIds has 14 entries, so stage 1 reads 14 bytes and stage 3 reads 12.
                    int poolSize  = dilemmaIds.length - stage + 1;
                    dilemmaPool = new byte[poolSize];
                    for (byte row = 0; row < dilemmaPool.length; ++row) {
                        dilemmaPool[row] = buf[idx++];
                    }
                }
                letterInfo[0] = buf[idx++];
                letterInfo[1] = buf[idx++];
                // The rest of the record holds rows of four bytes.
                if (idx < (buf.length - 1)) {
                    // Read only when at least two bytes remain; a remainder short of four bytes is
                    // ignored, and when nothing is read journal keeps its previous contents.
                    int pageCount = ((buf.length - idx) / 4);
                    journal = new byte[ pageCount ][ 4 ];
                    for (byte row = 0; row < journal.length; ++row) {
                        journal[row][0] = buf[idx++];
                        journal[row][1] = buf[idx++];
                        journal[row][2] = buf[idx++];
                        journal[row][3] = buf[idx++];
                    }
                }
            } catch (Exception ex) { }

            return;
        }
        // Without a record, stage -1 marks that no game is saved; requireCharacterResources tests stage below
        // 0.
        stage  = -1;
        specialUnlock  = -1;
        slot4Unlock  = -1;
        stageJudge     = -1;
        resetSaveData();
    }

    /**
     * Serialise all game state and write it to the "gamexfac" record store.
     */
    private static void saveGameData()
    {
        // 6 + letterInfo.length + 1 covers the seven header bytes and the two flag bytes. With 12 unit
        // rows, three partner rows, 12 extra bytes and no journal: 9 + 144 + 18 + 12 = 183 bytes.
        int length   = 6 + (unitCount * 12) + letterInfo.length + 1;
        // Sections are written when non-null, while loadGameData decides them from stage; both
        // must agree or later bytes land in the wrong fields.
        if (partners != null) {
            length += partners.length * 6;
        }
        if (dilemmaPool != null) {
            length += dilemmaPool.length;
        }
        if (journal != null) {
            length += (journal.length << 2);
        }
        byte[] buf  = new byte[ length ];
        int    idx = 0;
        buf[idx++]  = stage;
        buf[idx++]  = passed;
        buf[idx++]  = roundPhase;
        buf[idx++]  = specialUnlock;
        buf[idx++] = slot4Unlock;
        buf[idx++]  = stageJudge;
        buf[idx++]  = talent;
        for (byte row = 0; row < unitCount; ++row) {
            for (byte col = 0; col < 12; ++col) {
                buf[idx++] = units[row][col];
            }
        }
        if (partners != null) {
            for (byte row = 0; row < partners.length; ++row) {
                for (byte col = 0; col < 6; ++col) {
                    buf[idx++] = partners[row][col];
                }
            }
        }
        if (dilemmaPool != null) {
            for (byte row = 0; row < dilemmaPool.length; ++row) {
                buf[idx++] = dilemmaPool[row];
            }
        }
        buf[idx++] = letterInfo[0];
        buf[idx++] = letterInfo[1];
        if (journal != null) {
            for (byte row = 0; row < journal.length; ++row) {
                for (byte col = 0; col < 4; ++col) {
                    buf[idx++] = journal[row][col];
                }
            }
        }
        // Write errors are swallowed, so the caller is not told.
        try {
            Commander.saveRecord("gamexfac", buf);
        } catch (Exception ex) { }
    }

    /**
     * Draw the loading screen: a sprite animation moving back and forth,
     * or a progress bar when no animation sprites are set.
     */
    private void drawLoadingScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
        if (loaderSpriteIds != null) {
            Commander.drawImage(5, Commander.screenHeight >> 1,   296, 6, 0);
            Commander.drawImage(Commander.screenWidth - 5, Commander.screenHeight >> 1, 297, 10, 0);
            if (loaderX == null) {
                int trackWidth = Commander.screenWidth - 32 * 2;
                // One position per 12 pixels between 32-pixel margins, centred in its cell; a
                // 176-pixel screen gives 112 / 12 + 1 = 10 positions at x 38, 50, ..., 146.
                loaderX = new int[(trackWidth / 12) + 1];
                for (byte idx = 0; idx < (byte) loaderX.length; idx += 1) {
                    loaderX[idx] = 32 + (idx * 12) + 6;
                }
                loaderDir  = 1;
                // The start trail reads positions 3 to 0, so the screen must give at least four
                // positions, a width of 100 pixels or more, or loaderX[3] is out of range.
                loaderTrail = new byte[] { 3, 2, 1, 0 };
                // loaderPos counts 200 per position, so each frame moves the head by exactly one
                // position.
                loaderPos = loaderTrail[0] * (200);
            }
            if (loaderDir == 1) {
                loaderPos += 200;
            }
            if (loaderDir == 0) {
                loaderPos -= 200;
            }
            // Past the last position the head bounces to the one before it, keeping the index
            // within 0 to loaderX.length - 1; with 10 positions, 9 is followed by 8.
            if (loaderPos >= loaderX.length * (200)) {
                loaderPos  = (loaderX.length - 2) * (200);
                loaderDir = 0;
            }
            if (loaderPos <= 0) {
                loaderPos = 0;
                loaderDir = 1;
            }
            // Shift the trail so that element k holds the position from k frames ago.
            loaderTrail[3] = loaderTrail[2];
            loaderTrail[2] = loaderTrail[1];
            loaderTrail[1] = loaderTrail[0];
            loaderTrail[0]     = (byte)(loaderPos / (200));
            // Oldest first, so the newest sprite ends on top; sprite loaderSpriteIds[k] marks age k.
            for (byte idx = (byte)(loaderTrail.length - 1); idx >= 0; idx -= 1) {
                Commander.drawImage(loaderX[loaderTrail[idx]], Commander.screenHeight >> 1, loaderSpriteIds[idx], 3, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect((Commander.screenWidth - 60) / 2, (Commander.screenHeight - 10) / 2, 60, 10);
            graphics.setColor(3881017);
            graphics.fillRect((Commander.screenWidth - 60) / 2 + 1, (Commander.screenHeight - 10) / 2 + 1, 60 - 2, 10 - 2);
            graphics.setColor(10753573);
            graphics.fillRect((Commander.screenWidth - 60) / 2 + 1, (Commander.screenHeight - 10) / 2 + 1, (60 * animTick) / 20 - 2, 10 - 2);
            ++animTick;
            if (animTick > 20) {
                animTick = 0;
            }
        }
    }

    /*
     * Move on to the next page once its resource is ready and release the
     * previous one; after the last page, hand over command 62.
     */
    private void advancePage()
    {
        // With two entries in splashResources, the step after index 1 hands over command 62.
        if (splashIndex + 1 < splashResources.length) {
            // Not ready yet: stay on the current page; the next call tries again.
            if (!Commander.isResourceReady(splashResources[splashIndex + 1])) {
                return;
            }
            ++splashIndex;
            // splashStart marks when the new page became current.
            splashStart = System.currentTimeMillis();
            if (splashIndex - 1 > -1) {
                // The previous page's resource is released only once the next one is current.
                Commander.releaseResource(splashResources[splashIndex - 1]);
            }
        } else {
            Commander.setState(62);
        }
    }

    /*
     * Clear the screen and draw a text block chosen by the screen's orientation.
     */
    public static void showIntroImage()
    {
        Graphics graphics = Commander.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
        Commander.setFont(86, 1);
        int textId;
        // Landscape screens use text 89, portrait ones text 88.
        if (Commander.screenWidth > Commander.screenHeight) {
            textId = 89;
        } else {
            textId = 88;
        }
        // The block is three quarters of the screen wide and drawn at one eighth, which centres
        // it; a 240-pixel screen gives 180 pixels at x 30.
        TextBlock block     = new TextBlock(Commander.getText(textId), Commander.screenWidth - (Commander.screenWidth >> 2), 86);
        // Subtraction binds tighter than the shift, so y is (screenHeight - block.height)
        // / 2, centring the block vertically.
        block.draw(Commander.screenWidth >> 3, Commander.screenHeight - block.height >> 1, 16777215, 0);
    }

    /*
     * Reset the saved progress to the values of a new game.
     */
    private static final void resetSaveData()
    {
        // unitCount must match the 12 rows of units, since saveGameData writes unitCount rows.
        unitCount         = 12;
        // A new array is already zero-filled; row 0 is set again and freePoints becomes 3.
        units     = new byte[12][12];
        units[0][0] = 0;
        units[0][6] = 0;
        units[0][1]         = 0;
        units[0][2]  = 0;
        units[0][3]     = 0;
        units[0][4] = 0;
        units[0][5]   = 0;
        freePoints        = 3;
        units[0][7] = 0;
        units[0][10]    = 0;
        units[0][11]     = 0;
        units[0][8] = 0;
        units[0][9]         = 0;
        talent   = 0;
        faceGroup    = 0;
        bodyPose   = 0;
        headPose   = 0;
        facePose = 0;
        headOffsetX   = 0;
        headOffsetY     = 0;
        bodyOffsetX     = 0;
        bodyOffsetY   = 0;
    }

    private static void requireMenuResources()
    {
        Commander.releaseResource(41);
        Commander.requireResource(42);
        Commander.requireResource(6);
        // Resource 21 is only required when adsLoaded is set.
        if (adsLoaded) {
            Commander.requireResource(21);
        }
        Commander.requireResource(46);
        Commander.requireResource(64);
    }

    private static final void requireCharacterResources()
    {
        Commander.requireResource(6);
        Commander.requireResource(11);
        Commander.requireResource(23);
        // With no saved game this set is required and the code falls through to 0, 18, 19, 20, 47
        // and 65 as well.
        if (stage < 0) {
            Commander.requireResource(1);
            Commander.requireResource(2);
            Commander.requireResource(27);
            Commander.requireResource(28);
            Commander.requireResource(29);
        } else {
            Commander.requireResource(1);
            // units[0][0] of 0 picks 2, 27, 28, 29 in place of 0, 18, 19, 20.
            if (units[0][0] == 0) {
                Commander.requireResource(2);
                Commander.requireResource(27);
                Commander.requireResource(28);
                Commander.requireResource(29);
                Commander.requireResource(47);
                Commander.requireResource(65);
                return;
            }
        }
        Commander.requireResource(0);
        Commander.requireResource(18);
        Commander.requireResource(19);
        Commander.requireResource(20);
        Commander.requireResource(47);
        Commander.requireResource(65);
    }

    private static final void releaseCharacterResources()
    {
        // Both alternative sets are released, since the choice made in requireCharacterResources is not
        // recorded.
        Commander.releaseResource(6);
        Commander.releaseResource(11);
        Commander.releaseResource(23);
        Commander.releaseResource(1);
        Commander.releaseResource(2);
        Commander.releaseResource(27);
        Commander.releaseResource(28);
        Commander.releaseResource(29);
        Commander.releaseResource(0);
        Commander.releaseResource(18);
        Commander.releaseResource(19);
        Commander.releaseResource(20);
        Commander.releaseResource(47);
        // Resource 65 stays held for stages above 0.
        if (stage <= 0) {
            Commander.releaseResource(65);
        }
    }

    private static final void requireWeekResources()
    {
        // The other mode's set is released before this one is required, so switching optionsOpen
        // never holds both.
        if (!optionsOpen) {
            Commander.releaseResource(22);
            Commander.releaseResource(37);
            Commander.releaseResource(85);
            Commander.releaseResource(78);
            Commander.releaseResource(79);
            Commander.requireResource(12);
            Commander.requireResource(80);
        } else {
            Commander.releaseResource(12);
            Commander.releaseResource(80);
            Commander.requireResource(22);
            Commander.requireResource(37);
            Commander.requireResource(85);
            Commander.requireResource(78);
            Commander.requireResource(79);
        }
        Commander.requireResource(15);
        Commander.requireResource(16);
        Commander.requireResource(39);
        Commander.requireResource(60);
        Commander.requireResource(61);
        Commander.requireResource(65);
    }

    private static final void releaseWeekResources()
    {
        Commander.releaseResource(12);
        Commander.releaseResource(22);
        Commander.releaseResource(37);
        Commander.releaseResource(15);
        Commander.releaseResource(16);
        Commander.releaseResource(39);
        Commander.releaseResource(60);
        Commander.releaseResource(61);
        Commander.releaseResource(85);
        Commander.releaseResource(65);
        Commander.releaseResource(78);
        Commander.releaseResource(79);
        Commander.releaseResource(80);
    }

    private static final void requireShowResources()
    {
        // Exactly one of 3, 4, 7 and 38 by stage; releaseShowResources releases all four, so a stage
        // change between the calls leaves none held.
        if (stage <= 0) {
            Commander.requireResource(3);
        } else if (stage <= 2) {
            Commander.requireResource(4);
        } else if (stage <= 4) {
            Commander.requireResource(7);
        } else {
            Commander.requireResource(38);
        }
        Commander.requireResource(17);
        Commander.requireResource(23);
        Commander.requireResource(24);
        Commander.requireResource(25);
        Commander.requireResource(1);
        Commander.requireResource(2);
        Commander.requireResource(27);
        Commander.requireResource(28);
        Commander.requireResource(29);
        Commander.requireResource(0);
        Commander.requireResource(18);
        Commander.requireResource(19);
        Commander.requireResource(20);
    }

    private static final void releaseShowResources()
    {
        Commander.releaseResource(3);
        Commander.releaseResource(4);
        Commander.releaseResource(7);
        Commander.releaseResource(38);
        Commander.releaseResource(17);
        Commander.releaseResource(23);
        Commander.releaseResource(24);
        Commander.releaseResource(25);
        Commander.releaseResource(1);
        Commander.releaseResource(2);
        Commander.releaseResource(27);
        Commander.releaseResource(28);
        Commander.releaseResource(29);
        Commander.releaseResource(0);
        Commander.releaseResource(18);
        Commander.releaseResource(19);
        Commander.releaseResource(20);
    }

    private static final void requirePerformanceResources()
    {
        Commander.requireResource(33);
        PuzzleGame.resetEffects();
        Commander.requireResource(36);
        Commander.requireResource(31);
        Commander.requireResource(48);
        if (stage == 0) {
            Commander.requireResource(49);
        } else {
            Commander.requireResource(50);
        }
        Commander.requireResource(66);
        Commander.requireResource(67);
    }

    private static final void releasePerformanceResources()
    {
        Commander.releaseResource(33);
        Commander.releaseResource(36);
        Commander.releaseResource(31);
        Commander.releaseResource(48);
        // Picks 49 or 50 by stage as requirePerformanceResources did; stage must not change between the two calls,
        // or the other resource stays held.
        if (stage == 0) {
            Commander.releaseResource(49);
        } else {
            Commander.releaseResource(50);
        }
        Commander.releaseResource(66);
        Commander.releaseResource(67);
    }

    private static final void requireResultResources()
    {
        if (stage == 9) {
            Commander.requireResource(33);
            PuzzleGame.resetEffects();
        }
        if (stage > 4) {
            Commander.requireResource(43);
        }
        Commander.requireResource(51);
        if (stage == 0) {
            Commander.requireResource(52);
        } else if (stage == 1) {
            Commander.requireResource(53);
        } else if (stage == 2) {
            Commander.requireResource(54);
        } else if (stage == 3) {
            Commander.requireResource(55);
        } else if (stage == 4) {
            Commander.requireResource(56);
        } else if (stage == 8) {
            Commander.requireResource(58);
        } else if (stage == 9) {
            Commander.requireResource(59);
        } else {
            Commander.requireResource(57);
        }
        Commander.requireResource(68);
        Commander.requireResource(69);
        Commander.requireResource(70);
        Commander.requireResource(71);
        Commander.requireResource(75);
        Commander.requireResource(76);
        Commander.requireResource(77);
    }

    private static final void releaseResultResources()
    {
        // Same rule as in releasePerformanceResources: stage must match the one seen by requireResultResources; 43 is
        // released regardless.
        if (stage == 9) {
            Commander.releaseResource(33);
        }
        Commander.releaseResource(43);
        Commander.releaseResource(51);
        if (stage == 0) {
            Commander.releaseResource(52);
        } else if (stage == 1) {
            Commander.releaseResource(53);
        } else if (stage == 2) {
            Commander.releaseResource(54);
        } else if (stage == 3) {
            Commander.releaseResource(55);
        } else if (stage == 4) {
            Commander.releaseResource(56);
        } else if (stage == 8) {
            Commander.releaseResource(58);
        } else if (stage == 9) {
            Commander.releaseResource(59);
        } else {
            Commander.releaseResource(57);
        }
        Commander.releaseResource(68);
        Commander.releaseResource(69);
        Commander.releaseResource(70);
        Commander.releaseResource(71);
        Commander.releaseResource(75);
        Commander.releaseResource(76);
        Commander.releaseResource(77);
    }

    /*
     * The set depends on chosenMinigame, or on minigame while chosenMinigame is -1.
     */
    private static final void requireMinigameResources()
    {
        Commander.requireResource(23);
        byte game;
        // chosenMinigame -1 falls back to minigame; a value outside 0 to 4 requires only the common
        // resources.
        if ((game = chosenMinigame) == -1) {
            game = minigame;
        }
        switch (game) {
            case 0: {
                Commander.requireResource(10);
                Commander.requireResource(31);
                break;
            }

            case 1: {
                Commander.requireResource(5);
                Commander.requireResource(32);
                Commander.requireResource(31);
                Commander.requireResource(72);
                break;
            }

            case 2: {
                Commander.requireResource(35);
                Commander.requireResource(73);
                break;
            }

            case 3: {
                Commander.requireResource(9);
                Commander.requireResource(34);
                Commander.requireResource(74);
                break;
            }

            case 4: {
                Commander.requireResource(8);
                Commander.requireResource(36);
                break;
            }

            default:
                break;
        }
        Commander.requireResource(62);
        Commander.requireResource(33);
        PuzzleGame.resetEffects();
        // Games 0 and 4 also take the unit set chosen by units[0][0].
        if ((game == 0) || (game == 4)) {
            Commander.requireResource(1);
            if (units[0][0] == 0) {
                Commander.requireResource(2);
                Commander.requireResource(27);
                Commander.requireResource(28);
                Commander.requireResource(29);
            } else {
                Commander.requireResource(0);
                Commander.requireResource(18);
                Commander.requireResource(19);
                Commander.requireResource(20);
            }
            Commander.requireResource(67);
        }
    }

    private static final void releaseMinigameResources()
    {
        Commander.releaseResource(23);
        Commander.releaseResource(10);
        Commander.releaseResource(31);
        Commander.releaseResource(5);
        Commander.releaseResource(32);
        Commander.releaseResource(35);
        Commander.releaseResource(9);
        Commander.releaseResource(34);
        Commander.releaseResource(8);
        Commander.releaseResource(36);
        Commander.releaseResource(1);
        // units[0][0] must hold the same value as when requireMinigameResources ran, or the other unit set is
        // released.
        if (units[0][0] == 0) {
            Commander.releaseResource(2);
            Commander.releaseResource(27);
            Commander.releaseResource(28);
            Commander.releaseResource(29);
        } else {
            Commander.releaseResource(0);
            Commander.releaseResource(18);
            Commander.releaseResource(19);
            Commander.releaseResource(20);
        }
        Commander.releaseResource(62);
        Commander.releaseResource(33);
        Commander.releaseResource(67);
        Commander.releaseResource(72);
        Commander.releaseResource(73);
        Commander.releaseResource(74);
    }

    /*
     * Queue a message with its text lines; at most five are kept.
     */
    public static final void addMessage(int textId, int iconId, String[] args, int variant)
    {
        // Five slots; further messages are dropped silently.
        if (queuedCount < 5) {
            queuedMessages[queuedCount][0] = textId;
            queuedMessages[queuedCount][1] = iconId;
            queuedMessages[queuedCount][2] = variant;
            // More than five lines throws ArrayIndexOutOfBoundsException; lines past
            // args.length keep earlier strings.
            for (int idx = 0; idx < args.length; ++idx) {
                queuedArgs[queuedCount][idx] = args[idx];
            }
            queuedCount += 1;
        }
    }

    /*
     * Queue a message without text lines; at most five are kept.
     */
    public static final void addMessage(int textId, int iconId, int variant)
    {
        // The slot's text lines are left as they were.
        if (queuedCount < 5) {
            queuedMessages[queuedCount][0] = textId;
            queuedMessages[queuedCount][1] = iconId;
            queuedMessages[queuedCount][2] = variant;
            queuedCount += 1;
        }
    }

    /*
     * Show screen 39 for the queued messages and drop the first one
     * by shifting the rest forward.
     */
    private void showNextMessage()
    {
        // messageOpen blocks a second screen 39 until it is set false again.
        if (!messageOpen && queuedCount > 0) {
            buildScreen(39);
            messageOpen         = true;
            // Row 4 is not cleared and keeps a copy of the last entry; only queuedCount bounds the
            // valid rows.
            for (int row = 0; row < 4; row += 1) {
                queuedMessages[row][0]     = queuedMessages[row + 1][0];
                queuedMessages[row][1]     = queuedMessages[row + 1][1];
                queuedMessages[row][2]     = queuedMessages[row + 1][2];
                for (int col = 0; col < 5; col += 1) {
                    queuedArgs[row][col] = queuedArgs[row + 1][col];
                }
            }
            queuedCount -= 1;
        }
    }

    /*
     * Move the cursor among six positions: 3 and 4 step back and forth with
     * wrap-around, 1 and 2 move towards or away from position 3.
     */
    private static void navigateCursor(int direction)
    {
        if (direction == 3 && --hudCursor < 0) {
            hudCursor = 5;
        }
        if (direction == 4 && ++hudCursor > 5) {
            hudCursor = 0;
        }
        // Towards position 3: 0 to 1, 2 to 3, 5 to 4, 4 to 3; 3 stays.
        if (direction == 1) {
            if (hudCursor < 3) {
                hudCursor += 1;
            }
            if (hudCursor > 3) {
                hudCursor -= 1;
            }
        }
        // Away from position 3: 1 to 0, 2 to 1, 3 to 4, 4 to 5; 0 and 5 stay.
        if (direction == 2) {
            if (hudCursor == 1 || hudCursor == 2) {
                hudCursor -= 1;
            }
            if (hudCursor == 3 || hudCursor == 4) {
                hudCursor += 1;
            }
        }
    }

    /*
     * Draw the top status bar: progress icons while minigame is -1,
     * otherwise the remaining time and a value chosen by minigame.
     */
    private static final void drawStatusBar()
    {
        if (minigame == -1) {
            for (int idx = 0; idx < Commander.screenWidth; idx += 14) {
                Commander.drawImage(idx, 0, 222, 20, 0);
            }

            // 69 - 13 = 56 spans the five centres 14 apart, so the first centre is (screenWidth -
            // 56) / 2; 176 pixels give centres 60 to 116 around 88.
            int starsX = (Commander.screenWidth - 69 + 13) >> 1;
            for (int idx = 0; idx < 5; ++idx) {
                // Each icon covers two stages and shows full, half or empty; roundPhase of 4 or
                // more counts one stage further. At stage 3, roundPhase 2 gives full, half, then
                // empty; roundPhase 5 gives full, full, then empty.
                if ( ( roundPhase <= 3
                         && (stage - (idx * 2)) > 1 )
                         || ( roundPhase >= 4
                         && ( stage - (idx * 2) ) >= 1 ) ) {
                    Commander.drawImage(starsX + (idx * 14), 7, 727, 3, 0);
                } else if ( (( roundPhase <= 3
                    && (stage - (idx * 2)) > 0 )
                    || ( roundPhase >= 4
                    && (stage - (idx * 2)) >= 0 ) )) {
                    Commander.drawImage(starsX + (idx * 14), 7, 728, 3, 0);
                } else {
                    Commander.drawImage(starsX + (idx * 14), 7, 726, 3, 0);
                }
            }
        } else {
            for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
                Commander.drawImage(idx, 0, 225, 20, 0);
            }
            Commander.drawImage(Commander.screenWidth >> 1, 7, 223, 3, 0);
            Commander.drawImage(0, 0, 224, 20, 0);
            // Remaining time out of 30000 ms, shown as seconds and tenths.
            int timeLeft = (30000 - PuzzleGame.timer >= 0) ? (30000 - PuzzleGame.timer) : 0;
            int seconds = timeLeft / 1000;
            timeLeft -= seconds * 1000;
            // Tenths are truncated: timer 12345 leaves 17655 ms, shown as "17.6"; a timer past
            // 30000 shows "0.0".
            timeLeft /= 100;
            String timeText = new StringBuffer().append("").append(seconds).append(".").append(timeLeft).toString();
            Commander.drawString(timeText, 0, timeText.length(), 16, 7, 6);
            String scoreText = new StringBuffer().append("").append(PuzzleGame.score).toString();
            // score by default; minigame 4 shows currentScore, 0 sequenceScore, 1 hitScore.
            if (minigame == 4) {
                scoreText = new StringBuffer().append("").append(PuzzleGame.currentScore).toString();
            } else if (minigame == 0) {
                scoreText = new StringBuffer().append("").append(PuzzleGame.sequenceScore).toString();
            } else if (minigame == 1) {
                scoreText = new StringBuffer().append("").append(PuzzleGame.hitScore).toString();
            }

            Commander.drawString(scoreText, 0, scoreText.length(), Commander.screenWidth - 16, 7, 10);
        }

        for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
            Commander.drawImage(idx, 15, 221, 20, 0);
        }

        // The emblem header is drawn only in gameMode 0, which key 37 sets.
        if (gameMode == 0 && roundPhase != 8) {
            drawEmblemHeader(0, 17);
        }
    }

	private static final void drawEmblemHeader(int x, int y) {
		int blink = 0;
		if ((emblemTimer += Commander.frameTime) > 600) {
			emblemTimer = 0;
		}
		int middle = Commander.screenWidth >> 1;
		int headerWidth = 176 > Commander.screenWidth >> 2 ? 176 : Commander.screenWidth;
		Graphics graphics;
		(graphics = Commander.getGraphics()).setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
		int tile = 720;
		if (stage == 0) {
			tile = 12;
		} else if (stage <= 2) {
			tile = 17;
		} else if (stage <= 4) {
			tile = 227;
		}
		drawTiles(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56, tile, Commander.getGraphics());
		if (stage == 0) {
			Commander.drawFrame(Commander.screenWidth - headerWidth >> 1, 17, 10, 0, false);
			Commander.drawFrame(Commander.screenWidth - (Commander.screenWidth - headerWidth >> 1), 17, 11, 0, false);
		}
		if (stage == 1 || stage == 2) {
			Commander.drawImage(Commander.screenWidth >> 1, 45, 16, 3, 0);
		}
		if (stage <= 2 || stage > 4 || 176 <= Commander.screenWidth >> 1) {
			int plateWidth;
			if (stage != 0 && stage <= 4) {
				plateWidth = 68;
			} else {
				plateWidth = 146;
			}
			int plateX;
			Commander.drawImage(plateX = middle - (plateWidth >> 1), 73, 238, 40, 0);
			// The plate's 1 px strips are clipped to the plate, then the clip is returned to the
			// header box.
			graphics.setClip(plateX, 17, plateWidth, 56);
			for (int k = 0; k <= plateWidth; k++) {
				Commander.drawFrame(plateX + k, 73, 239, 0, false);
			}
			int plateEnd = plateX + plateWidth;
			graphics.setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
			Commander.drawImage(plateEnd, 73, 240, 36, 0);
		}
		if (stage != 0 && stage <= 4) {
			// only the selected emblem is shown
			int emblemX = middle;
			if (stageJudge == 0) {
				// A state of 4 alternates with the next frame (index 5) every 300 ms of the 600 ms
				// cycle. Emblems 0 and 3 use one half of the cycle and 1 and 2 the other, so in
				// the row layout neighbouring emblems blink out of step.
				if (emblemStates[0] == 4 && emblemTimer < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, emblemFrames0[emblemStates[0] + blink], 0, false);
			} else if (stageJudge == 1) {
				if (emblemStates[1] == 4 && emblemTimer > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, emblemFrames1[emblemStates[1] + blink], 0, false);
			} else if (stageJudge == 2) {
				if (emblemStates[2] == 4 && emblemTimer > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, emblemFrames2[emblemStates[2] + blink], 0, false);
			} else if (stageJudge == 3) {
				if (emblemStates[3] == 4 && emblemTimer < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, emblemFrames3[emblemStates[3] + blink], 0, false);
			}
		} else {
			// all four emblems side by side
			int emblemX = middle - 17;
			if (emblemStates[1] == 4 && emblemTimer < 300) {
				blink = 1;
			}
			Commander.drawFrame(emblemX, 73, emblemFrames1[emblemStates[1] + blink], 0, false);
			int leftX = emblemX - 35;
			int leftBlink = 0;
			if (emblemStates[0] == 4 && emblemTimer > 300) {
				leftBlink = 1;
			}
			Commander.drawFrame(leftX, 73, emblemFrames0[emblemStates[0] + leftBlink], 0, false);
			int rightX = middle + 17;
			int rightBlink = 0;
			if (emblemStates[3] == 4 && emblemTimer > 300) {
				rightBlink = 1;
			}
			Commander.drawFrame(rightX, 73, emblemFrames3[emblemStates[3] + rightBlink], 0, false);
			rightX += 35;
			rightBlink = 0;
			if (emblemStates[2] == 4) {
				if (emblemTimer < 300) {
					rightBlink = 1;
				}
			}
			Commander.drawFrame(rightX, 73, emblemFrames2[emblemStates[2] + rightBlink], 0, false);
		}
		int left = Commander.screenWidth - headerWidth >> 1;
		// The bottom edge is tiled every 3 px, and the sides get 18 tiles covering 54 of the 56
		// px.
		for (int k = 0; k <= headerWidth / 3; k++) {
			Commander.drawImage(left + k * 3, 73, 245, 36, 0);
		}
		for (int k = 0; k <= 17; k++) {
			Commander.drawImage(left, 17 + k * 3, 248, 20, 0);
			Commander.drawImage(left + headerWidth, 17 + k * 3, 241, 24, 0);
		}
		Commander.drawImage(left, 73, 247, 36, 0);
		Commander.drawImage(left + headerWidth, 73, 246, 40, 0);
		Commander.drawImage(left + 4, 21, 249, 20, 0);
		// The full-screen clip is restored so later drawing is not cut to the header.
		graphics.setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
	}

	public static final void randomizeEmblems(byte reaction) {
		// In stages 1 to 4, only the selected emblem changes. Otherwise, all four change.
		byte first = stage != 0 && stage <= 4 ? stageJudge : 0;
		byte end = stage != 0 && stage <= 4 ? (byte) (stageJudge + 1) : 4;
		switch (reaction) {
		// Case 0 picks 3 or 4, case 1 sets 2, and case 2 picks 0 or 1. Any other value leaves the
		// states unchanged.
		case 0:
			for (byte k = first; k < end; k++) {
				// abs keeps the coin flip at 0 or 1 even for negative random values.
				emblemStates[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 3 : (byte) 4;
			}
			return;
		case 1:
			for (byte k = first; k < end; k++) {
				emblemStates[k] = 2;
			}
			return;
		case 2:
			for (byte k = first; k < end; k++) {
				emblemStates[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 1 : (byte) 0;
			}
			break;
		default:
			break;
		}
	}

	private static final void drawBackground(Graphics g) {
		// Stage scenes animate over 500 ms, and the other backdrops over 1500 ms.
		if (gameMode == 0 && roundPhase != 8) {
			backgroundPeriod = 500;
		} else {
			backgroundPeriod = 1500;
		}
		if (roundPhase != 1) {
			if ((backgroundTimer += Commander.frameTime) > backgroundPeriod) {
				backgroundTimer = 0;
			}
		} else {
			// roundPhase 1 freezes the animation at its last step.
			backgroundTimer = backgroundPeriod;
		}
		int width = Commander.screenWidth;
		// The horizon sits 45% down the area below the 15 px top strip. For example, a height of
		// 208 gives 45*193/100 = 86.
		int horizon = 45 * (Commander.screenHeight - 15) / 100;
		if (gameMode == 0 && roundPhase != 8) {
			if (stage == 0) {
				if (horizon > 31) {
					drawTiles(0, 15, width, horizon - 31, 14, g);
				}
				for (int k = 0; k <= width / 15; k++) {
					Commander.drawImage(k * 15, horizon + 15, 13, 36, 0);
				}
				if (Commander.screenHeight > horizon + 15) {
					drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 8, g);
				}
				Commander.drawImage(width >> 1,
						horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100, 9, 3, 0);
			} else if (stage <= 2) {
				if (horizon > 85) {
					drawTiles(0, 15, width, horizon - 85, 22, g);
				}
				for (int k = 0; k <= width / 8; k++) {
					Commander.drawImage(k << 3, horizon + 15, 21, 36, 0);
				}
				drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 18, g);
				int leftX = 21;
				int rightX = width - 26 - 21;
				for (int k = 0; k <= horizon / 12; k++) {
					Commander.drawImage(leftX, 15 + k * 12, 20, 20, 0);
					Commander.drawImage(rightX, 15 + k * 12, 20, 20, 0);
				}
				Commander.drawFrame(0, horizon + 15 - 1, 19, 0, false);
				Commander.drawImage(width - 40 - 14, horizon + 15 - 1, 19, 20, 0);
			} else if (stage <= 4) {
				// This keeps at least 39 px between horizon - 56 and the ground by forcing horizon
				// to 95 when it is lower.
				if (39 > horizon - 56) {
					horizon = 95;
				}
				drawTiles(0, 15, width, horizon, 228, g);
				drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 229, g);
				for (int k = 0; k <= width; k += 29) {
					Commander.drawImage(k, horizon + 15, 226, 6, 0);
				}
				Commander.drawFrame(0, horizon + 15, 235, 0, false);
				Commander.drawFrame(0, horizon + 15, 230, 0, false);
				Commander.drawFrame(0, horizon + 15, 233, 0, false);
				// With a timer running from 0 to the period, this yields only frames 0 and 1.
				// Division truncates toward zero, so timer 0 gives -1/500 = 0. With a period of
				// 500, timer 250 gives 499/500 = 0, timer 251 gives 501/500 = 1, and timer 500
				// gives 999/500 = 1.
				Commander.drawAnimation(width, horizon + 15, 1121, ((backgroundTimer << 1) - 1) / backgroundPeriod);
				Commander.drawFrame(width, horizon + 15, 234, 0, false);
				Commander.drawFrame(width, horizon + 15, 232, 0, false);
				Commander.drawFrame(width, horizon + 15, 231, 0, false);
			} else {
				g.setColor(2822145);
				g.fillRect(0, 15, width, horizon);
				if (groundTiles != null) {
					// The ground pattern is rerolled whenever the timer wraps to 0. While roundPhase
					// 1 pins the timer at the period, the first pattern stays. There is one entry
					// per 10 px plus one, to cover the right edge.
					if (groundTileIndices == null || backgroundTimer == 0) {
						groundTileIndices = new byte[width / 10 + 1];
						for (int k = 0; k < groundTileIndices.length; k++) {
							// The remainder can be negative, so abs keeps the index in range.
							groundTileIndices[k] = (byte) Math.abs(nextRandom() % groundTiles.length);
						}
					}
					for (int k = 0; k < groundTileIndices.length; k++) {
						Commander.drawImage(k * 10, horizon + 15, groundTiles[groundTileIndices[k]], 36, 0);
					}
				} else {
					for (int k = 0; k <= width / 10; k++) {
						Commander.drawImage(k * 10, horizon + 15, 721, 36, 0);
					}
				}
				for (int k = 0; k <= width; k += 12) {
					Commander.drawFrame(k, horizon + 15, 717, 0, false);
				}
				for (int k = 0; k <= width; k += 12) {
					Commander.drawFrame(k, horizon + 15 + 75, 719, 0, false);
				}
				if (145 < Commander.screenHeight - (15 - horizon)) {
					drawTiles(0, horizon + 15 + 75 + 70, width, Commander.screenHeight - (horizon + 15 + 75 + 70), 718,
							g);
				}
				Commander.drawFrame(width >> 1, horizon + 15 + 75, 716, 0, false);
			}
		} else if (minigame == 0) {
			for (int k = 0; k <= width; k += 24) {
				Commander.drawImage(k, horizon + 15, 294, 36, 0);
			}
			if (horizon > 101) {
				drawTiles(0, 15, Commander.screenWidth, horizon - 101, 294, g);
			}
			for (int k = 0; k <= width; k += 24) {
				Commander.drawImage(k, horizon + 15, 290, 20, 0);
			}
			if (Commander.screenHeight > horizon + 15 + 134) {
				drawTiles(0, horizon + 15 + 134, Commander.screenWidth, Commander.screenHeight - (horizon + 15 + 134),
						289, g);
			}
			if (horizon > 31) {
				drawTiles(0, 15, 27, horizon - 31, 292, g);
			}
			Commander.drawFrame(0, horizon + 15, 291, 0, false);
			Commander.drawFrame(27, horizon + 15, 293, 0, false);
			Commander.drawFrame(width, 15, 288, 0, false);
			drawTiles(width - 42, 76, 43, horizon - 61, 287, g);
			Commander.drawFrame(width, horizon + 15 - 1, 286, 0, false);
		} else if (minigame == 1) {
			drawTiles(0, 15, width, Commander.screenHeight - 15, 48, g);
		} else if (minigame == 2) {
			g.setColor(0);
			g.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
		} else if (minigame == 3) {
			drawTiles(0, 15, Commander.screenWidth, Commander.screenHeight, 660, g);
			Commander.drawFrame(0, 15, 661, 0, false);
			Commander.drawFrame(width, 15, 1066, 0, false);
		} else if (minigame == 4) {
			horizon = 92;
			drawTiles(0, 15, width, 92, 285, g);
			drawTiles(0, 107, width, Commander.screenHeight - 92, 284, g);
			for (int k = 0; k <= width; k++) {
				Commander.drawImage(k, 107, 281, 6, 0);
			}
			for (int k = 0; k <= width; k += 29) {
				Commander.drawImage(k, Commander.screenHeight, 278, 36, 0);
			}
			for (int k = 0; k <= width; k += 29) {
				Commander.drawImage(k, Commander.screenHeight - 23, 283, 36, 0);
			}
			Commander.drawFrame(width >> 1, 15, 282, 0, false);
			Commander.drawImage(0, 15, 277, 20, 0);
			Commander.drawImage(0, 107, 276, 20, 0);
			Commander.drawImage(width, 15, 277, 24, 2);
			Commander.drawImage(width, 107, 276, 24, 2);
			Commander.drawAnimation(width, 15, 1124, ((backgroundTimer << 1) - 1) / backgroundPeriod);
		}
		centerX = width >> 1;
		// The units' centre is 40% down the area below the horizon. For example, with a height of
		// 208 and horizon 86: 101 + 40*107/100 = 143.
		centerY = horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100;
		if (stage > 0 && stage <= 2) {
			centerY += 5;
		}
	}

	private final void drawLineupAndBars() {
		// bars are revealed one after another while the timer rises and falls
		if (!suspended && revealedBars < unitCount + 1) {
			// While suspended is set, the bar animation holds its state.
			if (barGrowing) {
				if ((barTimer += Commander.frameTime) > 1000) {
					barGrowing = false;
				}
			} else if ((barTimer -= Commander.frameTime) < 0) {
				barGrowing = true;
				// Each fall of the timer below zero reveals bars. The first jumps straight to
				// unitCount - 1, then one more per cycle. Revealing stops once the count reaches
				// unitCount + 1.
				if (revealedBars < unitCount - 1) {
					revealedBars = (byte) (unitCount - 1);
				} else {
					revealedBars++;
				}
			}
		}
		int visible = unitCount < Commander.screenWidth / 38 + 1 ? unitCount : Commander.screenWidth / 38 + 1;
		// Units are spaced 38 px apart and centred. The visible count is capped at screenWidth/38
		// + 1. For example, with width 176 and 4 units: (176 - 152 + 38) >> 1 = 31.
		int unitX = Commander.screenWidth - visible * 38 + 38 >> 1;
		int unitY = centerY - 11;
		// Units are drawn from the last index to the first, going left to right.
		for (int k = visible - 1; k >= 0; k--) {
			drawUnit(unitX, unitY, (byte) k);
			unitX += 38;
		}
		int barHeight = Commander.screenHeight >> 2;
		int barsWidth = unitCount * 12;
		int barX = Commander.screenWidth - barsWidth >> 1;
		int barY = Commander.screenHeight - 4 - barHeight - (barHeight >> 2);
		byte drawn = 0;
		for (int k = unitCount - 1; k >= 0; k--) {
			drawn++;
			int fill;
			// The fill is scaled so that scoreTotal / (unitCount / 2) fills a whole bar, then
			// clamped. For example, with value 30, barHeight 52, scoreTotal 120 and unitCount 4, the
			// fill is 30*52/60 = 26 px.
			if ((fill = scores[k] * barHeight / (scoreTotal / (unitCount >> 1))) > barHeight) {
				fill = barHeight;
			}
			Graphics graphics = Commander.getGraphics();
			drawTiles(barX, barY, 8, barHeight + 1, 757, graphics);
			// Bars are counted from the last index. The first revealedBars bars drawn show real
			// values, and the rest show the rising and falling timer fill. For example, barTimer
			// 500 with barHeight 52 gives 26 px.
			if (drawn <= revealedBars) {
				drawTiles(barX, barY + (barHeight - fill), 8, fill, 755, graphics);
				drawTiles(barX, barY + (barHeight - fill), 8, luckBonus[k] * barHeight / (scoreTotal / (unitCount >> 1)),
						758, graphics);
			} else {
				drawTiles(barX, barY + barHeight - barTimer * barHeight / 1000, 8, barTimer * barHeight / 1000, 755,
						graphics);
			}
			// The marker goes under the bar for index 0, which is drawn last and is the rightmost.
			if (k == 0) {
				Commander.drawFrame(barX + 4, barY + barHeight, 727, 0, false);
			}
			// Each bar is 8 px wide with a 4 px gap, matching barsWidth = unitCount * 12.
			barX += 12;
		}
	}

	private static final void drawFirstUnit(int x, int y) {
		drawUnitFrom(x, y, (byte) 0, units);
	}

	private static final void drawUnit(int x, int y, byte unit) {
		drawUnitFrom(x, y, unit, units);
	}

	private static final void drawUnitFrom(int x, int y, byte unit, byte[][] roster) {
		byte faceFrame = facePose;
		byte headFrame = headPose;
		byte bodyFrame = bodyPose;
		byte headX = headOffsetX;
		byte headY = headOffsetY;
		byte bodyX = bodyOffsetX;
		byte bodyY = bodyOffsetY;
		// The y of the last unit drawn stays readable by other classes.
		lastUnitY = y;
		if (roundPhase != 1 && (stage != 9 || roundPhase != 5 || !boardDone)) {
			// Only unit 0 of units takes the live poses and offsets, and only when characterScreenOpen is
			// off. Every other unit is drawn in pose 0 at its anchor. In stage 2 or lower,
			// partners instead takes a per-unit face from partnerFaces.
			if (characterScreenOpen || roster == partners || unit != 0) {
				if (!characterScreenOpen && roster == partners && stage <= 2) {
					faceFrame = partnerFaces[unit];
				} else {
					faceFrame = 0;
				}
				headFrame = 0;
				bodyFrame = 0;
				headX = 0;
				headY = 0;
				bodyX = 0;
				bodyY = 0;
			}
		} else if (roundPhase != 1 && (eliminated == null || eliminated[0] == unit)) {
			faceFrame = 2;
		} else {
			faceFrame = 1;
		}
		// Column 0 selects frame set A (0) or B (other). The other columns are: 1 hair, 2 head,
		// face and body band, 3 legs, 4 arms, 5 gear.
		if (roster[unit][0] == 0) {
			// these body poses are drawn mirrored
			if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
				// The body row comes from the unit's column 2 in bands of faceFramesA.length /
				// bodyFramesA.length. For example, with a band of 3, values 0-2 use row 0, 3-5
				// use row 1, and the rest use row 2.
				Commander.drawFrame(x + bodyX, y + bodyY,
						bodyFramesA[roster[unit][2] < faceFramesA.length / bodyFramesA.length ? 0
								: roster[unit][2] < 2 * (faceFramesA.length / bodyFramesA.length) ? 1
										: 2][bodyFrame],
						0, false);
				Commander.drawFrame(x + bodyX, y + bodyY,
						gearFramesA[roster[unit][5]][bodyFrame], 0, false);
				Commander.drawFrame(x + bodyX, y + bodyY,
						armsFramesA[roster[unit][4]][bodyFrame], 0, false);
				Commander.drawFrame(x + bodyX, y + bodyY,
						legsFramesA[roster[unit][3]][bodyFrame], 0, false);
			} else {
				Commander.drawFrame(x + bodyX, y + bodyY,
						bodyFramesA[roster[unit][2] < faceFramesA.length / bodyFramesA.length ? 0
								: roster[unit][2] < 2 * (faceFramesA.length / bodyFramesA.length) ? 1
										: 2][bodyFrame],
						2, true);
				Commander.drawFrame(x + bodyX, y + bodyY,
						gearFramesA[roster[unit][5]][bodyFrame], 2, true);
				Commander.drawFrame(x + bodyX, y + bodyY,
						armsFramesA[roster[unit][4]][bodyFrame], 2, true);
				Commander.drawFrame(x + bodyX, y + bodyY,
						legsFramesA[roster[unit][3]][bodyFrame], 2, true);
			}
			// Head pose 2 is drawn mirrored and without a face. The face layer is drawn only for
			// head pose 0.
			if (headFrame != 2) {
				Commander.drawFrame(x + headX, y + headY,
						headFramesA[roster[unit][2]][headFrame], 0, false);
				if (headFrame == 0) {
					Commander.drawFrame(x + headX, y + headY,
							faceFramesA[roster[unit][2]][faceFrame], 0, false);
				}
			} else {
				Commander.drawFrame(x + headX, y + headY,
						headFramesA[roster[unit][2]][headFrame], 2, true);
			}
			// Hair follows the body's mirroring only for body pose 12, and only in set A. Set B
			// never mirrors hair.
			if (bodyFrame != 12) {
				Commander.drawFrame(x + headX, y + headY,
						hairFramesA[roster[unit][1]][headFrame], 0, false);
				return;
			}
			Commander.drawFrame(x + headX, y + headY,
					hairFramesA[roster[unit][1]][headFrame], 2, true);
			return;
		}
		// Set B draws arms before gear, while set A draws gear before arms. The later layer covers
		// the earlier one, so swapping the order changes which part shows on top.
		if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
			Commander.drawFrame(x + bodyX, y + bodyY,
					bodyFramesB[roster[unit][2] < faceFramesB.length / bodyFramesB.length ? 0
							: roster[unit][2] < 2 * (faceFramesB.length / bodyFramesB.length) ? 1
									: 2][bodyFrame],
					0, false);
			Commander.drawFrame(x + bodyX, y + bodyY,
					armsFramesB[roster[unit][4]][bodyFrame], 0, false);
			Commander.drawFrame(x + bodyX, y + bodyY,
					gearFramesB[roster[unit][5]][bodyFrame], 0, false);
			Commander.drawFrame(x + bodyX, y + bodyY,
					legsFramesB[roster[unit][3]][bodyFrame], 0, false);
		} else {
			Commander.drawFrame(x + bodyX, y + bodyY,
					bodyFramesB[roster[unit][2] < faceFramesB.length / bodyFramesB.length ? 0
							: roster[unit][2] < 2 * (faceFramesB.length / bodyFramesB.length) ? 1
									: 2][bodyFrame],
					2, true);
			Commander.drawFrame(x + bodyX, y + bodyY,
					armsFramesB[roster[unit][4]][bodyFrame], 2, true);
			Commander.drawFrame(x + bodyX, y + bodyY,
					gearFramesB[roster[unit][5]][bodyFrame], 2, true);
			Commander.drawFrame(x + bodyX, y + bodyY,
					legsFramesB[roster[unit][3]][bodyFrame], 2, true);
		}
		if (headFrame != 2) {
			Commander.drawFrame(x + headX, y + headY,
					headFramesB[roster[unit][2]][headFrame], 0, false);
			if (headFrame == 0) {
				Commander.drawFrame(x + headX, y + headY,
						faceFramesB[roster[unit][2]][faceFrame], 0, false);
			}
		} else {
			Commander.drawFrame(x + headX, y + headY,
					headFramesB[roster[unit][2]][headFrame], 2, true);
		}
		Commander.drawFrame(x + headX, y + headY,
				hairFramesB[roster[unit][1]][headFrame], 0, false);
	}

	private static final void updatePoses() {
		//timer
		GameScreen.poseTimer += Commander.frameTime;
		if (GameScreen.minigame == 4 && PuzzleGame.timer > 3000) {
			// facePose 4 uses a fixed 800 ms interval. Other values wait for the randomly
			// chosen poseInterval.
			if (GameScreen.poseTimer > (GameScreen.facePose != 4 ? GameScreen.poseInterval : 800)) {
				if (GameScreen.bonusPosePending) {
					facePose = 4;
					GameScreen.bodyPose = 16;
					GameScreen.bonusPosePending = false;
				} else {
					// Math.abs of a value mod 8 gives 0-7, so facePose becomes 5-12.
					GameScreen.facePose = (byte)(5 + Math.abs(nextRandom() % 8));
					if (GameScreen.bodyPose == 16) {
						GameScreen.bodyPose = 0;
					}
				}
				if (Math.abs(nextRandom() % 5) == 0) {
					if (GameScreen.headOffsetY == 0) {
						GameScreen.headOffsetY = 1;
					} else {
						GameScreen.headOffsetY = 0;
					}
				}
				
				// The next interval is 300, 400 or 500 ms.
				GameScreen.poseInterval = 300 + Math.abs(nextRandom() % 3) * 100;
				GameScreen.poseTimer = 0;
			}
		} else if (GameScreen.minigame == 0) {
			if (GameScreen.poseTimer > GameScreen.poseInterval) {
				// The frame can reach lastFrame, so every frame table needs lastFrame+1
				// entries. Past the end, currentType -1 sends the switch to its clearing default.
				if (PuzzleGame.currentFrame < PuzzleGame.lastFrame) {
					PuzzleGame.currentFrame++;
				} else {
					PuzzleGame.currentType = -1;
				}
				GameScreen.poseTimer = 0;
			}
			switch (PuzzleGame.currentType) {
			case 0: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.bodyPose = GameScreen.move0BodyPosesA[PuzzleGame.currentFrame];
						GameScreen.headPose = GameScreen.move0HeadPosesA[PuzzleGame.currentFrame];
					} else {
						GameScreen.bodyPose = GameScreen.move0BodyPosesB[PuzzleGame.currentFrame];
						GameScreen.headPose = 0;
					}
					GameScreen.facePose = 0;
				}
				break;

			case 1: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.headPose = GameScreen.move1HeadPosesA[PuzzleGame.currentFrame];
					} else {
						GameScreen.headPose = GameScreen.move1HeadPosesB[PuzzleGame.currentFrame];
					}
					GameScreen.facePose = 0;
					GameScreen.bodyPose = GameScreen.move1BodyPoses[PuzzleGame.currentFrame];
				}
				break;

			case 2: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.headPose = GameScreen.move2HeadPosesA[PuzzleGame.currentFrame];
					} else {
						GameScreen.headPose = GameScreen.move2HeadPosesB[PuzzleGame.currentFrame];
					}
					GameScreen.facePose = 0;
					GameScreen.bodyPose = GameScreen.move2BodyPoses[PuzzleGame.currentFrame];
				}
				break;

			case 3: {
					GameScreen.bodyPose = GameScreen.move3BodyPoses[PuzzleGame.currentFrame];
					GameScreen.facePose = 0;
				}
				break;

			default: {
					GameScreen.bodyPose = 0;
					GameScreen.headPose = 0;
					GameScreen.facePose = 0;
				}
				break;
			}
			
			GameScreen.headOffsetX = 0;
			GameScreen.headOffsetY = 0;
			GameScreen.bodyOffsetX = 0;
			GameScreen.bodyOffsetY = 0;
			// Unit 0's first byte chooses between two sets of pose offset tables and frame-offset
			// tables, 1064 and 1063.
			if (GameScreen.units[0][0] == 0) {
				// A table entry of -1 means no offset for that frame. The packed offset gives the
				// high 16 bits to headOffsetX and the low 16 bits to headOffsetY, each cut to a byte.
				if( PuzzleGame.currentType != -1 && moveOffsetsA[PuzzleGame.currentType][PuzzleGame.currentFrame] > -1) {
					GameScreen.headOffsetX = (byte) (Commander.getFrameOffset(1064, moveOffsetsA[PuzzleGame.currentType][PuzzleGame.currentFrame]) >> 16);
					GameScreen.headOffsetY = (byte) (Commander.getFrameOffset(1064, moveOffsetsA[PuzzleGame.currentType][PuzzleGame.currentFrame]) & 0xFFFF);
				}
			} else {
				if( PuzzleGame.currentType != -1 && moveOffsetsB[PuzzleGame.currentType][PuzzleGame.currentFrame] > -1) {
					GameScreen.headOffsetX = (byte) (Commander.getFrameOffset(1063, moveOffsetsB[PuzzleGame.currentType][PuzzleGame.currentFrame]) >> 16);
					GameScreen.headOffsetY = (byte) (Commander.getFrameOffset(1063, moveOffsetsB[PuzzleGame.currentType][PuzzleGame.currentFrame]) & 0xFFFF);
				}

				if (PuzzleGame.currentType == 3 && GameScreen.bodyPose == 15) {
					GameScreen.bodyOffsetX = (byte) (Commander.getFrameOffset(1063, 8) >> 16);
					GameScreen.bodyOffsetY = (byte) (Commander.getFrameOffset(1063, 8) & 0xFFFF);
				}
			}
			
		} else {
			GameScreen.headOffsetX = 0;
			GameScreen.headOffsetY = 0;
			GameScreen.bodyOffsetX = 0;
			GameScreen.bodyOffsetY = 0;
			GameScreen.bodyPose = 0;
			GameScreen.headPose = 0;
			// facePose is kept while roundPhase is 4.
			if (GameScreen.roundPhase != 4) {
				GameScreen.facePose = 0;
			}
		}
		
		// animate field
		if ((GameScreen.stage == 1 || GameScreen.stage == 2) && GameScreen.roundPhase == 3) {
			faceTimer += Commander.frameTime;
			// About every 1200 ms, each entry has a one-in-three chance of being set to 0, 1 or 2.
			if (faceTimer > 1200) {
				for (byte i = 0; i < partnerFaces.length; i++) {					
					if (Math.abs(nextRandom() % 3) == 0) {
						partnerFaces[i] = (byte)(Math.abs(nextRandom() %3));
					}
				}
				faceTimer = 0;
			}
		}
	}
	
	private static final void answerDilemma(final byte slot) {
		statGain = new byte[2];
		if (stage == 0) {
			statGain[0] = talentStats0[dilemmaIndex][slot];
			switch (GameScreen.talent) {
				case 1:
					statGain[0] = talentStats1[dilemmaIndex][slot];
					break;
				case 2:
					statGain[0] = talentStats2[dilemmaIndex][slot];
					break;
				case 3:
					statGain[0] = talentStats3[dilemmaIndex][slot];
					break;
				case 4:
					statGain[0] = talentStats4[dilemmaIndex][slot];
					break;
				default:
					break;
			}
		} else {
			statGain[0] = !statDilemma ? dilemmaStats[dilemmaIndex][slot] : statDilemmaStats[dilemmaIndex][slot];
		}
		statGain[1] = 1;
		// statGain[1] becomes 0 when unit 0 already holds 10 in that stat.
		if (units[0][7+statGain[0]] >= 10) {//full
			statGain[1] = 0;
		}
		short icon = -1;
		if (judgeIcons != null) {
			// judgeIndex indexes judgeIcons, so it must be 0-3.
			icon = judgeIcons[judgeIndex];
		}
		addMessage(dilemmaIntroIds[Math.abs(nextRandom() % dilemmaIntroIds.length)], icon, 0);
	}
	
	private static final void addJudgeComment() {
		int commentId = -1;
		byte level = 0;
		byte judge = 0;
		
		if( stage != 0 && stage <= 4) {
			judge = stageJudge;
		} else {
			judge = judgeOrder[judgeTurn];
		}
		if( stage != 0 && stage <= 4) {
			level = emblemStates[stageJudge];
		} else {
			level = emblemStates[judgeTurn];
		}
		
		// Stages 5-7 leave commentPool null, and the draw then falls back to the fixed tables
		// chosen by judge.
		if (commentPool == null) {
			if( stage == 0) {
				commentPool = new int[commentIds0.length][];
				for( int k = 0; k < commentPool.length; k++) {
					commentPool[k] = new int[commentIds0[k].length];
					System.arraycopy(commentIds0[k], 0, commentPool[k], 0, commentPool[k].length);
				}
			} else
			if( stage < 5) {
				commentPool = new int[commentIdsByStage[stage-1].length][];
				for( int k = 0; k < commentPool.length; k++) {
					commentPool[k] = new int[commentIdsByStage[stage-1][k].length];
					System.arraycopy(commentIdsByStage[stage-1][k], 0, commentPool[k], 0, commentPool[k].length);
				}
			} else
			if( stage == 8) {
				commentPool = new int[commentIds8.length][];
				for( int k = 0; k < commentPool.length; k++) {
					commentPool[k] = new int[commentIds8[k].length];
					System.arraycopy(commentIds8[k], 0, commentPool[k], 0, commentPool[k].length);
				}
			} else
			if( stage == 9) {
				commentPool = new int[commentIds9.length][];
				for( int k = 0; k < commentPool.length; k++) {
					commentPool[k] = new int[commentIds9[k].length];
					System.arraycopy(commentIds9[k], 0, commentPool[k], 0, commentPool[k].length);
				}
			}
		}
		
		if( commentPool != null) {
			// Rows are copied before this point, so removing ids below never alters the static
			// tables. A row emptied by earlier picks has length 0, and the modulo would then throw
			// ArithmeticException, so callers must not draw more ids than a row holds.
			int index = Math.abs(nextRandom()) % commentPool[level].length;
			commentId = commentPool[level][index];
			//remove the picked id
			if( stage == 0 || stage >=8) {
				int[] newRow = new int[commentPool[level].length-1];
				for( byte i = 0; i < newRow.length; i++) {
					if( i < index) {
						newRow[i] = commentPool[level][i];
					} else {
						newRow[i] = commentPool[level][i+1];
					}
				}
				commentPool[level] = newRow;
			}
		    
		} else {
			if (judge == 0) {
				commentId = judge0Comments[level][Math.abs(nextRandom()) % judge0Comments[level].length];
			} else if (judge == 1) {
				commentId = judge1Comments[level][Math.abs(nextRandom()) % judge1Comments[level].length];
			} else if (judge == 2) {
				commentId = judge2Comments[level][Math.abs(nextRandom()) % judge2Comments[level].length];
			} else if (judge == 3) {
				commentId = judge3Comments[level][Math.abs(nextRandom()) % judge3Comments[level].length];
			}
		}
		
		short icon = -1;
		if (judgeIcons != null) {
			icon = judgeIcons[judge];
		}
		// Example: levels 3-4 give facePose 1, levels 1-2 give 2, and anything else gives 3.
		if( level == 4 || level == 3) {
			facePose = 1;
			pendingJingle = 76;
		} else
		if( level == 2 || level == 1) {
			facePose = 2;
			pendingJingle = 77;
		} else {
			facePose = 3;
			pendingJingle = 75;
		}
		addMessage(commentId, icon, 2);
		// Advancing judgeTurn makes the next call outside stages 1-4 use the next judge and
		// level.
		judgeTurn++;
	}
	
	
	private static void showStageResult() {
		int musicId = 70;
		resultStage = stage;
		
		if( passed == 1) {
			if( stage == 0) {
				stageJudge = (byte) (Math.abs(nextRandom() % 4));
				dilemmaPool = new byte[dilemmaIds.length];
				for( byte i = 0; i < dilemmaPool.length; i++) {
					dilemmaPool[i] = i;
				}
				if (portraitIds != null) {
					letterInfo[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				letterInfo[1] = (byte) (Math.abs((nextRandom() % 2)));
			} else {
				//drop the units listed in eliminated
				if( stage > 4) {
					byte k = 0;
					// eliminated must hold distinct unit indexes below unitCount. Otherwise the new
					// array size does not match the number of units kept.
					byte[][] survivors = new byte[unitCount-eliminated.length][12];
					for( byte i = 0; i < unitCount; i++) {
						boolean skip = false;
						for( byte j = 0; j < eliminated.length; j++) {
							if( i == eliminated[j]) {
								skip = true;
							}
						}
						if( !skip) {
							survivors[k] = units[i];
							k++;
						}
					}
					unitCount -= eliminated.length;
					units = survivors;
				}
				//remove chosen slot: dilemmaIndex holds the dilemma's number, not its place in the pool
				// (outside stat dilemmas), so the entry holding that number is the one removed.
				int removeIndex = dilemmaIndex;
				for( byte i = 0; !statDilemma && i < dilemmaPool.length; i++) {
					if( dilemmaPool[i] == dilemmaIndex) {
						removeIndex = i;
					}
				}
				byte[] newPool = new byte[dilemmaPool.length-1];
				for( byte i = 0; i < newPool.length; i++) {
					if( i < removeIndex) {
						newPool[i] = dilemmaPool[i];
					} else {
						newPool[i] = dilemmaPool[i+1];
					}
				}
				dilemmaPool = newPool;
				//append a page entry
				byte[][] newJournal;
				if( journal == null) {
					newJournal = new byte[1][4];
				} else {
					newJournal = new byte[journal.length+1][4];
					for( byte i = 0; i < journal.length; i++) {
						newJournal[i] = journal[i];
					}
				}
				// Column 3 stores letterInfo[0] before it is re-rolled below. Column 2 is left at 0.
				newJournal[newJournal.length-1][0] = (byte) (stage-1);
				newJournal[newJournal.length-1][1] = 2;
				newJournal[newJournal.length-1][3] = letterInfo[0];
				journal = newJournal;
				
				if (portraitIds != null) {
					letterInfo[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				letterInfo[1] = (byte) (Math.abs((nextRandom() % 2)));
			}
			
			for( byte i = 0; i < units.length; i++) {
				byte statIndex;
				if (i != 0) {
					statIndex = (byte)(Math.abs(nextRandom()%5));
				} else {
					// Unit 0 gets the stat picked by answerDilemma, so answerDilemma must run before
					// showStageResult.
					statIndex = statGain[0];
				}
				if( statIndex > -1) {
					raiseStat(i, statIndex, (byte) 1);
				}
			}
			
			if (stage < 9) {
				stageCleared = true;
			}

		} else {
			musicId = 71;
		}
		roundPhase = 6;
		if( stage < 9 || passed == 0) {
			Commander.setState(48);
			if( musicId > -1) {
				Commander.playMusic(musicId, 1);	
			}
		} else {
			Commander.setState(5);
		}
	}
	
	private static final void raiseStat( byte unitId, byte stat, byte count) {
		if( unitId == 0 && maxedStats == null) {
			maxedStats = new byte[]{-1,-1};
		}
		// Counts are kept from column 7 onward and capped at 10. A count already at 10 ignores
		// further adds.
		if( units[unitId][stat+7]< 10) {
			units[unitId][stat+7] += count;
			if( units[unitId][stat+7] >= 10) {
				// Only unit 0 records which stats reached the cap, and at most two. A third one
				// in the same round overwrites maxedStats[1].
				if( unitId == 0) {
					if( maxedStats[0] == -1) {
						maxedStats[0] = stat;
					} else {
						maxedStats[1] = stat;
					}
				}
				units[unitId][stat+7] = 10;
			}
		}
	}
	
	// 48-bit linear congruential generator, returns the upper 32 bits
	public static final int nextRandom() {
		// The seed lives in randomSeed and uses the same multiplier, increment and 48-bit mask
		// as java.util.Random, so a given seed always replays the same sequence. The result can be
		// negative, which is why callers wrap it in Math.abs.
		randomSeed *= 25214903917L;
		randomSeed += 11L;
		return (int)((randomSeed &= 281474976710655L) >>> 16);
	}
	
	private static void drawTiles( int x, int y, int w, int h, int resId, Graphics g) {
		if( resId > -1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.setClip(x, y, w, h);
			
			int currentX = x;
			int currentY = y;
			int tileWidth = Commander.getImageSize(resId, 0);
			int tileHeight = Commander.getImageSize(resId, 1);
			// Image width and height must be positive, or this loop never ends. Tiles overrun the
			// last row and column, and the clip set above trims them.
			while (true) {
				if (currentX < x + w) {
					Commander.drawImage(currentX, currentY, resId, Graphics.LEFT | Graphics.TOP, 0);
					currentX += tileWidth;
					continue;
				}
				if (currentY + tileHeight >= y + h) {
					// The caller's clip is restored before returning.
					g.setClip(clipX, clipY, clipW, clipH);
					return;
				}
				currentY += tileHeight;
				currentX = x;
			}
		}
	}

	// nine-patch frame, or a plain rectangle when no frame images are set
	private final void drawPanel(int x, int y, int w, int h, byte type, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Row layout: [0] center tile, [1] top edge, [2] bottom edge, [3] left edge, [4] right
		// edge, [5-8] corners in the order top-left, top-right, bottom-left, bottom-right, and [9]
		// an optional caption.
		if( panelFrames != null && panelFrames[type][0] > -1) {
			int innerX = x + Commander.getImageSize(panelFrames[type][5], 0);
			int innerY = y + Commander.getImageSize(panelFrames[type][5], 1);
			// Example: w=100 with 8-pixel left and right corners gives innerW=84.
			int innerW = w - (Commander.getImageSize(panelFrames[type][5], 0) + Commander.getImageSize(panelFrames[type][6], 0));
			int innerH = h - (Commander.getImageSize(panelFrames[type][5], 1) + Commander.getImageSize(panelFrames[type][7], 1));
			//center
			g.setClip(innerX, innerY, innerW, innerH);
			
			drawTiles(innerX, innerY, innerW, innerH, panelFrames[type][0], g);
			
			//horizontal
			g.setClip(innerX, y, innerW, h);
			for( int tileX = innerX; tileX < innerX+innerW; tileX+= Commander.getImageSize(panelFrames[type][1], 0)) {
				Commander.drawImage(tileX, y, panelFrames[type][1], Graphics.LEFT | Graphics.TOP, 0);
				Commander.drawImage(tileX, y+h, panelFrames[type][2], Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			//vertical
			g.setClip(x, innerY, w, innerH);
			for( int tileY = innerY; tileY < innerY+innerH; tileY+= Commander.getImageSize(panelFrames[type][3], 1)) {
				Commander.drawImage(x, tileY, panelFrames[type][3], Graphics.LEFT | Graphics.TOP, 0);
				Commander.drawImage(x+w, tileY, panelFrames[type][4], Graphics.RIGHT | Graphics.TOP, 0);
			}
			//corners
			g.setClip(x, y, w, h);
			Commander.drawImage(x, y, (panelFrames[type][5]), Graphics.LEFT | Graphics.TOP, 0);
			Commander.drawImage(x+w, y, (panelFrames[type][6]), Graphics.RIGHT | Graphics.TOP, 0);
			Commander.drawImage(x, y+h, (panelFrames[type][7]), Graphics.BOTTOM | Graphics.LEFT, 0);
			Commander.drawImage(x+w, y+h, (panelFrames[type][8]), Graphics.BOTTOM | Graphics.RIGHT, 0);

			// caption
			g.setClip(innerX, innerY, innerW, innerH);
			if (panelFrames[type][9] > -1) {
				Commander.drawImage(x+(w>>1), y+(h>>1), panelFrames[type][9],Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			g.setClip(x, y, w, h);
		} else {
			//draw default
			g.setColor(panelColors[type][0]);
			g.fillRect(x, y, w, h);
			g.setColor(panelColors[type][1]);
			g.drawRect(x, y, w-1, h-1);
			
		}

		// badge
		if (activeScreen != null && ( activeScreen.screenId == 59 || activeScreen.screenId == 39)) {
			if (messageIcon > -1) {
				if (messageVariant == 3) {
					y += 5;
				}
				// The badge sits at 1/32 of the width from the left edge. It drops by 5 pixels for
				// menu variant 3.
				Commander.drawImage(x + (w >> 5), y + (h >> 1), messageIcon, Graphics.VCENTER | Graphics.LEFT, 0);
			}
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	private static final void updateRound() {
		pendingActivity = -1;
		highlightSlot = -1;
		optionsCursor = 0;
		boolean stepUnchanged = true;
		
		// roundPhase != 8 means this is the first call of the round. Setting roundPhase to 8 below
		// makes later calls skip this setup.
		if (roundPhase != 8) {
			//first round
			hudCursor = 1;
			// Example: stages 0-3 give 2 rounds, stages 4-6 give 3, and later stages give 4.
			weekTurns = (byte)(stage < 4 ? 2 : (stage < 7 ? 3 : 4));
			if (stage > 1) {
				if (stageIconIds != null) {
					stageIcons = new byte[stage-1];
					for( byte i = 0; i < stageIcons.length; i++) {
						stageIcons[i] = (byte)(Math.abs(nextRandom() % stageIconIds.length));
					}
				}
			}
			
			turnsLeft = weekTurns;
			turnActivities = new byte[weekTurns-1];
			for( byte i = 0; i < turnActivities.length; i++) {
				turnActivities[i] = -1;
			}
			slotStates = new byte[6];
			slotStates[1] = 0;
			if( stage > 1) {
				slotStates[2] = 0;
			} else {
				slotStates[2] = -1;
			}
			if( stage > 2) {
				slotStates[3] = 0;
			} else {
				slotStates[3] = -1;
			}
			if( stage >= 3) {
				slotStates[5] = 0;
			} else {
				slotStates[5] = -1;
			}
			if( stage > 4) {
				slotStates[0] = 0;
			} else {
				// -1 marks a slot the current stage has not unlocked. 0 marks an open slot.
				slotStates[0] = -1;
			}
			slotStates[4] = slot4Unlock;
			roundPhase = 8;
			eventStep = 0;
			stepUnchanged = false;
		}

		if( turnsLeft > 0) {
			if( weekTurns-turnsLeft == 1 && eventStep < 1) {
				eventStep = 1;
				stepUnchanged = false;
			} else
			if( weekTurns-turnsLeft == 2 && eventStep < 2) {
				eventStep = 2;
				stepUnchanged = false;
			} else
			if( weekTurns-turnsLeft == 3 && eventStep < 3) {
				eventStep = 3;
				stepUnchanged = false;
			}
		} else {
			// turnsLeft reaches 0 after the last round and shows the closing text once. The
			// decrement to -1 makes the next call deal stats to the other units instead.
			if( turnsLeft == 0) {
				if( stage == 2 ||  stage == 3) {
					runEvent((byte) 5);
				}
				eventStep = -1;
				String label = Commander.getText(84);
				if( stage <= 2) {
					label = Commander.getText(82);
				} else
				if( stage <= 4) {
					label = Commander.getText(83);
				} else
				if( stage == 8) {
					label = Commander.getText(85);
				} else
				if( stage == 9) {
					label = Commander.getText(86);
				}
				addMessage(444, -1, new String[] { label } , 5);
				turnsLeft--;
			} else {
				for( int i = 1; i < units.length; i++) {
					for( int k = 0; k < weekTurns; k++) {
						byte activity = (byte)(Math.abs(nextRandom()%6));
						int statColumn = -1;
						if( activity == 1) {
							if( Math.abs(nextRandom()%2) == 0) {
								statColumn = 11;
							} else {
								statColumn = 10;
							}
						} else {
							// The roll is 60-99, so 30 of its 40 values pass, a 75% chance.
							if( (60+Math.abs(nextRandom()%40)) >= 70)  {
								switch (activity) {
									case 0:statColumn = 7;
									break;
									case 2:statColumn = 8;
									break;
									case 3:statColumn = 9;
									break;
									case 4:
									case 5:statColumn = 9;
									break;
									default:
									break;
								}
							}
						}
						if(statColumn > -1) {
							units[i][statColumn]++;
							if( units[i][statColumn] > 10) {
								units[i][statColumn] = 10;
							}
						}
					}
				}
				advancePending = true;
			}
		}
		
		//auto
		if( eventStep > -1 && stepUnchanged == false) {
			// eventStep > -1 here requires stage >= 1, since weekEvents is indexed by stage-1.
			if( eventStep < weekEvents[stage-1].length) {
				if( weekEvents[stage-1][eventStep] != -1) {
					runEvent(weekEvents[stage-1][eventStep]);
				}
			}
		}

		if( stage > 1 && turnsLeft > 0) {
			if( units[0][10] >= 5) {
				// specialUnlock and slot4Unlock are -1 until triggered, so each unlock message fires only once.
				if( specialUnlock == -1) {
					specialUnlock = 0;
					optionsCursor = 2;
					highlightSlot = 1;
					addMessage(513, -1, 5);
				}
			}
			
			if( units[0][11] >= 5) {
				if( slot4Unlock == -1) {
					slot4Unlock = 0;
					hudCursor = 4;
					highlightSlot = 4;
					slotStates[4] = slot4Unlock;
					addMessage(512, -1, 5);
				}
			}
		}

		if( highlightSlot != -1) {
			highlightTimer = 0;
		}
		
		// maxedStats is filled by raiseStat and reported once here. Clearing it lets the next
		// round collect fresh entries.
		if( maxedStats != null) {
			if( maxedStats[0] > -1) {
				addMessage(maxedStatTextIds[maxedStats[0]], -1, 5);
			}
			if( maxedStats[1] > -1) {
				addMessage(maxedStatTextIds[maxedStats[1]], -1, 5);
			}
			maxedStats = null;
		}
	}

	private static final void drawHud()
	{
		// Subtraction binds tighter than the shift, so this centres the 176 px artwork: a 240 px
		// width gives 32. It turns negative on narrower screens.
		int xOffset = Commander.screenWidth - 176 >> 1;

		int yOffset = Commander.screenHeight;

		// Clear the screen when it is wider than the 176 px artwork
		if(xOffset > 0)
		{
			Commander.getGraphics().setColor(0x000000);
			Commander.getGraphics().fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
		}

		int stripHeight = Commander.screenHeight - 101;
		if(stripHeight > 0)
		{
			// Vertical gradient starting at (142, 247, 255), colours kept in 16.16 fixed point
			Graphics g = Commander.getGraphics();
			// Colours are kept in 16.16 fixed point; each channel moves by its coefficient over
			// the whole strip. For a 220 px screen the strip is 119 lines and step is 550, so red
			// climbs from 142 to about 246, green from 247 to about 254, and blue falls from 255
			// to about 251.
			int step = 65536 / stripHeight;
			int redStep = step * 105;
			int greenStep = step * 8;
			int blueStep = step * -4;
			int red = 142 << 16;
			int green = 247 << 16;
			int blue = 255 << 16;
			for(int line = 0; line < stripHeight; line++)
			{
				g.setColor(red >> 16, green >> 16, blue >> 16);
				g.fillRect(xOffset, line, 176, 1);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		Commander.drawImage(xOffset, yOffset, 473, 36, 0);

		if(highlightSlot != -1)
		{
			if(!messageOpen)
			{
				highlightTimer += Commander.frameTime;
				// While messageOpen is unset, the highlighted icon blinks for 6000 units of frame time and
				// then the highlight is dropped.
				if(highlightTimer > 6000)
				{
					highlightSlot = -1;
				}
			}
		}
		int slotsX = Commander.screenWidth >> 1;
		for(int i = 0; i < 6; i++)
		{
			// The frame offset packs x in the high 16 bits and a signed y in the low 16 bits, so
			// the y part must go through a short cast.
			int offset = Commander.getFrameOffset(1047, i);
			if(slotStates[i] == 0)
			{
				if(i != highlightSlot)
				{
					Commander.drawFrame(slotsX + (offset >> 16), yOffset + (short) offset, hudCursor != i ? slotIconsOff[i] : slotIconsOn[i], 0, false);
				}
				else
				{
					// The icon toggles between its off and on frames every 600 units of highlightTimer.
					Commander.drawFrame(slotsX + (offset >> 16), yOffset + (short) offset, highlightTimer / 600 % 2 != 0 ? slotIconsOff[i] : slotIconsOn[i], 0, false);
				}
			}
			else
			{
				// A slot whose slotStates entry is nonzero ignores the icon tables and shows
				// frame 0x41F under the cursor and 0x41E elsewhere.
				Commander.drawFrame(slotsX + (offset >> 16), yOffset + (short) offset, hudCursor != i ? 0x41E : 0x41F, 0, false);
			}
		}
		// On screens narrower than 176 px, the top bar starts at 0 instead of a negative x.
		xOffset = xOffset >= 0 ? xOffset : 0;
		Commander.drawFrame(xOffset, 0, 475, 0, false);
		xOffset += 30;

		// The round markers start 42 px in from the bar and are spaced 23 px apart.
		xOffset += 12;
		for(int i = 0; i < weekTurns; i++)
		{
			// The condition holds for i >= weekTurns - turnsLeft, so the rightmost turnsLeft
			// markers use frame 302. With weekTurns 3 and turnsLeft 1, only the third marker
			// does.
			Commander.drawFrame(xOffset, 17, turnsLeft >= weekTurns - i ? 302 : 474, 0, false);
			xOffset += 23;
		}
	}

	private static final void selectSlot(byte index)
	{
		// Index 1 skips the enabled and duplicate checks, sets optionsOpen and always posts
		// command 51.
		if(index == 1)
		{
			pendingActivity = index;
			optionsOpen = true;
			Commander.setState(51);
			return;
		}
		String[] textArgs;
		if(slotStates[index] == 0)
		{
			byte alreadyChosen = 0;
			// Only the first weekTurns - 1 entries count as chosen. Picking a key already among
			// them shows message 432 and leaves pendingActivity unchanged.
			for(byte turn = 0; turn < weekTurns - 1; turn++)
			{
				if(turnActivities[turn] == index)
				{
					alreadyChosen = 1;
				}
			}
			if(alreadyChosen != 0)
			{
				addMessage(432, -1, 5);
			}
			else
			{
				switch(index)
				{
					case 0:
						chosenMinigame = 0;
						// 10 acts as the cap: at 10 or more, the first entry becomes text 442
						// preceded by two blank lines instead of the formatted offer.
						textArgs = units[0][7] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(68) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(437, -1, textArgs, 1);
				
						break;
					case 2:
						chosenMinigame = 2;
						textArgs = units[0][8] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(66) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(436, -1, textArgs, 1);
				
				
						break;
					case 3:
						chosenMinigame = 4;
						textArgs = units[0][9] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(67) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(438, -1, textArgs, 1);
				
				
						break;
					case 4:
						chosenMinigame = 1;
						textArgs = units[0][10] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(65) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(439, -1, textArgs, 1);
				
						break;
					case 5:
						chosenMinigame = 3;
						textArgs = units[0][9] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(67) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(440, -1, textArgs, 1);
				
						break;
					default:
						break;
				}
				pendingActivity = index;
			}
		}
		else
		{
			addMessage(431, -1, 5);
		}
	}

	private static final void drawOptions()
    {
        int maxWidth = Commander.screenWidth;
        int xOffset = maxWidth >> 1;
        int yOffset = 0;
        String label = Commander.getText(491);
        Graphics g = Commander.getGraphics();
        switch(optionsCursor)
        {
            case 0:
                break;
            case 1:
                label = Commander.getText(488);
                break;
            case 2:
                label = Commander.getText(492);
                break;
            case 3:
                label = Commander.getText(490);
                break;
            case 4:
                label = Commander.getText(493);
                break;
            default:
                break;
        }
        // This centres 220 px tall artwork vertically: a 260 px height gives 20, and anything up
        // to 220 gives 0.
        yOffset = Commander.screenHeight <= 220 ? 0 : Commander.screenHeight - 220 >> 1;
        if(maxWidth > 176 || yOffset > 0)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, maxWidth, Commander.screenHeight);
        }
        Commander.drawImage(xOffset, yOffset, 219, 17, 0);
        int offset;
        if(stageIconIds != null)
        {
            if(stage > 1)
            {
                for(byte i = 0; i < stageIcons.length; i++)
                {
                    offset = Commander.getFrameOffset(910, i + 5);
                    Commander.drawFrame(xOffset + (offset >> 16), yOffset + (short)offset, stageIconIds[stageIcons[i]], 0, false);
                }
            }
        }
        // The label is hidden while messageOpen is set or while queuedCount is positive.
        if(!messageOpen && queuedCount <= 0)
        {
            Commander.drawString(label, 0, label.length(), xOffset, Commander.screenHeight - Commander.getBottomMargin(), 33);
        }
        // optionsCursor 0..4 picks both the label and the cursor slot. Stage icons use the slots from
        // 5 up, so the two never share an offset.
        offset = Commander.getFrameOffset(910, optionsCursor);
        Commander.drawFrame(xOffset + (offset >> 16), yOffset + (short)offset, 220, 0, false);
    }

    public static final void rewardMinigame(byte game)
    {
        extraPointWon = false;
        int chance = 0;
        // rand is 0..99. Because the test is <=, each level gets one extra percent: level 10 fires
        // on 51 of 100 rolls, and a level below 2 still fires on rand 0.
        int rand = Math.abs(nextRandom() % 100);
        if(units[0][9] == 10)
        {
            chance = 50;
        }
        else if(units[0][9] >= 8)
        {
            chance = 25;
        }
        else if(units[0][9] >= 6)
        {
            chance = 15;
        }
        else if(units[0][9] >= 4)
        {
            chance = 8;
        }
        else if(units[0][9] >= 2)
        {
            chance = 2;
        }
        if(rand <= chance)
        {
            extraPointWon = true;
        }
        // statGain holds the column offset from 7, then the number of points to add. Games
        // 3 and 4 give the same result. Any other game keeps the array from the previous call.
        switch(game)
        {
            case 0:
                statGain = new byte[] { 0, (byte)(units[0][7] < 10 ? 1 : 0) };
                break;
            case 1:
                statGain = new byte[] { 3, (byte)(units[0][10] < 10 ? 1 : 0) };
                break;
            case 2:
                statGain = new byte[] { 1, (byte)(units[0][8] < 10 ? 1 : 0) };
                break;
            case 3:
                statGain = new byte[] { 2, (byte)(units[0][9] < 10 ? 1 : 0) };
                break;
            case 4:
                statGain = new byte[] { 2, (byte)(units[0][9] < 10 ? 1 : 0) };
                break;
            default:
                break;
        }
        if(extraPointWon)
        {
            // The bonus step applies only while the column is still below the cap of 10. Otherwise
            // the event is cancelled, so extraPointWon always tells whether the extra point was
            // given.
            if(units[0][7 + statGain[0]] < 10)
            {
                statGain[1]++;
            }
            else
            {
                extraPointWon = false;
            }
        }
        raiseStat((byte)0, statGain[0], statGain[1]);
        Commander.setState(48);
    }

    private static final void activateOption()
    {
        switch(optionsCursor)
        {
            case 0:
                Commander.setState(46);
                return;
            case 1:
                Commander.setState(59);
                return;
            case 2:
                // Needs turnsLeft above 0 and key 1 not yet chosen this round. Otherwise message
                // 433 or 432 is shown and pendingJingle stays unchanged.
                if(turnsLeft > 0)
                {
                    boolean alreadyChosen = false;
                    for(byte turn = 0; turn < weekTurns - 1; turn++)
                    {
                        if(turnActivities[turn] == 1)
                        {
                            alreadyChosen = true;
                        }
                    }
                    if(!alreadyChosen)
                    {
                        if(stage > 1)
                        {
                            addMessage(435, -1, new String[] { units[0][10] >= 10 && units[0][11] >= 10 ? "\n \n" + Commander.getText(442) + " " + Commander.getText(443) : Commander.getText(443) }, 1);
                        }
                        else
                        {
                            addMessage(435, -1, new String[] { Commander.getText(443) }, 0);
                            addMessage(446, -1, 7);

                        }
                        // This is one less than the value runEvent leaves in pendingJingle.
                        pendingJingle = 79;
                    }
                    else
                    {
                        addMessage(432, -1, 5);
                        return;
                    }
                }
                else
                {
                    addMessage(433, -1, 5);
                    return;
                 }
                return;
            case 3:
                Commander.setState(53);
                return;
            case 4:
                optionsOpen = false;
                Commander.setState(51);
                return;
            default:
                return;
        }
    }

    private static final void runEvent(byte type) {
        final boolean randomEvent = type == 5;
        String[] textArgs = null;
        String eventText = null;
        short alertId = -1;
        // layout picks the message layout: 0 is the four-field form with the unit's text, and 1 is
        // the two-field form.
        int layout = Math.abs(nextRandom() % 2) == 0 ? 0 : 1;
        byte target = -1;
        if(type != 5) {
            if(stage == 7 && eventStep == 3) {
                // target is always in 1..unitCount-1, so unit 0 is never picked. unitCount must be
                // at least 2 here, because 1 would divide by zero. Stage 7 eventStep 3 below removes
                // this same target.
                target = (byte)(1 + Math.abs(nextRandom() % (unitCount - 1)));
                textArgs = new String[] { Commander.getText(rivalNameIds[units[target][0]][units[target][6]]) };
            }
            eventText = Commander.formatText(weekEventTexts[stage - 1][eventStep], textArgs);
        } else {
            // Pick a random event text that no earlier entry of the page table has taken
            type = (byte)Math.abs(nextRandom() % 4);
            // Event texts are drawn at random until the (type, textIndex) pair is not held by any
            // page table entry whose column 1 is something other than 2.
            byte textIndex = (byte)Math.abs(nextRandom() % eventTextIds[type].length);
            boolean used = false;
            if(journal != null) {
                for (byte i = 0; i < journal.length; i++) {
                    if(journal[i][1] != 2 &&
                            type == journal[i][2] &&
                            textIndex == journal[i][3])
                    {
                        used = true;
                    }
                }
                while(used)
                {
                    used = false;
                    type = (byte)Math.abs(nextRandom() % 4);
                    textIndex = (byte)Math.abs(nextRandom() % eventTextIds[type].length);
                    for(byte i = 0; i < journal.length; i++)
                    {
                        if(journal[i][1] != 2 &&
                                type == journal[i][2] &&
                                textIndex == journal[i][3])
                        {
                            used = true;
                        }
                    }

                }

            }
            eventText = Commander.getText(eventTextIds[type][textIndex]);
            byte[][] newJournal;
            if(journal == null)
            {
                newJournal = new byte[1][4];
            }
            else
            {
                newJournal = new byte[journal.length + 1][4];
                for(byte i = 0; i < journal.length; i++)
                {
                    newJournal[i] = journal[i];
                }
            }
            // Each event appends one row of {stage, layout, type, textIndex}. Existing rows are
            // carried over by reference.
            newJournal[newJournal.length - 1][0] = stage;
            newJournal[newJournal.length - 1][1] = (byte)layout;
            newJournal[newJournal.length - 1][2] = type;
            newJournal[newJournal.length - 1][3] = textIndex;
            journal = newJournal;
        }


        String title = Commander.getText(journalTitleIds[type]);
        if(alertIds != null)
        {
            alertId = alertIds[type];
        }
        if(layout == 0)
        {
            textArgs =new String[] {title,
                            Commander.getText(playerNameIds[units[0][0]][units[0][6]]),
                            eventText,
                            null};
            addMessage(494, alertId, textArgs , 3);
        }
        else
        {
            textArgs = new String[] { title,
                            eventText };
            addMessage(495, alertId, textArgs, 4);
        }
        if(!randomEvent)
        {
            switch(stage)
            {
                case 1:
                    if(eventStep == 0)
                    {
                        optionsCursor = 2;
                        highlightSlot = 1;
                    }
                    else if(eventStep == 1)
                    {
                        highlightSlot = 2;
                    }
                    break;
                case 2:
                    if(eventStep == 0)
                    {
                        optionsCursor = 1;
                        highlightSlot = 1;
                    }
                    else if(eventStep == 1)
                    {
                        slotStates[3] = 0;
                        highlightSlot = 3;
                        hudCursor = 3;
                    }
                    break;
                case 3:
                    if(eventStep == 0)
                    {
                        highlightSlot = 5;
                        hudCursor = 5;
                    }
                    break;
                case 4:
                    switch(eventStep)
                    {
                        case 0:
                            eventChoicePending = true;
                            break;
                        case 1:
                            slotStates[0] = 0;
                            hudCursor = 0;
                            highlightSlot = 0;
                            break;
                        case 2:
                            for(byte i = 0; i < unitCount; i++)
                            {
                                raiseStat(i, (byte)3, (byte)1);
                            }
                            break;
                    }
                    break;
                case 5:
                    if(eventStep == 1)
                    {
                        for(byte i = 0; i < unitCount; i++)
                        {
                            raiseStat(i, (byte)1, (byte)1);

                        }
                    }
                    break;
                case 6:
                    if(eventStep == 2)
                    {
                        weekTurns = (byte)(weekTurns + 1);
                        turnsLeft = (byte)(turnsLeft + 1);
                        // turnActivities must hold exactly the old weekTurns - 1 entries. The new
                        // last slot gets -1, which matches no soft key index, so the duplicate
                        // checks ignore it.
                        byte[] activities = new byte[weekTurns - 1];
                        for(byte i = 0; i < turnActivities.length; i++)
                        {
                            activities[i] = turnActivities[i];
                        }
                        activities[activities.length - 1] =  -1;
                        turnActivities = activities;
                    }
                    break;
                case 7:
                    byte[][] survivors;
                    switch(eventStep)
                    {
                        case 0:
                            for(byte i = 0; i < unitCount; i++)
                            {
                                raiseStat(i, (byte)0, (byte)1);
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            for(byte i = 0; i < unitCount; i++)
                            {
                                raiseStat(i, (byte)3, (byte)1);
                            }
                            // Slot 4 is unlocked only the first time, while slot4Unlock is still -1.
                            if(slot4Unlock == -1)
                            {
                                slot4Unlock = 0;
                                highlightSlot = 4;
                                slotStates[highlightSlot] = slot4Unlock;
                                hudCursor = 4;
                            }
                            break;
                        case 3:
                            for(byte i = 0; i < unitCount; i++)
                            {
                                raiseStat(i, (byte)1, (byte)1);
                            }
                            // unitCount is decremented before the loop. Units after target shift
                            // down by one, and the allocated rows are replaced by references to
                            // the existing ones.
                            survivors = new byte[--unitCount][12];
                            for(byte i = 0; i < unitCount; i++)
                            {
                                if(i < target)
                                {
                                    survivors[i] = units[i];
                                }
                                else
                                {
                                    survivors[i] = units[i + 1];
                                }
                            }
                            units = survivors;
                            break;
                    }
                    break;
                case 8:
                    if(eventStep == 0)
                    {
                        turnsLeft = (byte)(turnsLeft - 1);
                    }
                    break;
                case 9:
                    if(eventStep == 1)
                    {
                        eventChoicePending = true;
                    }
                    break;
            }
        }
        pendingJingle = 80;
    }
}
