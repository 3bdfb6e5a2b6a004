import javax.microedition.lcdui.Image;

/**
 * Almost all state here is static, so every GameScreen shares it and creating a new one does not
 * reset it. Only activeScreen, buffer, phase2, animTick, offsetX, index, startTime, dirty and
 * highlightItem belong to each instance. Ids in these tables reach 1061, well past the byte limit
 * of 127, so id tables are int or short while small codes use byte.
 */
public final class GameScreen {
    private Menu activeScreen = null;
    private final Menu buffer = new Menu();
    private static byte scratchF;
    private static int lastScreenId;
    private static byte scratchG;
    private static boolean active;
    private static boolean musicEnabled;
    private int phase2 = 1;
    private static byte hintLevel;
    private static byte cursor = (byte) 0;
    private static final int[] cornerTileIds = new int[]{123, 122};
    /**
     * Two rows of six consecutive ids, 40 to 45 and 34 to 39.
     */
    private static final int[][] iconFrames = new int[][]{new int[]{40, 41, 42, 43, 44, 45}, new int[]{34, 35, 36, 37, 38, 39}};
    /**
     * buttonTileIds and actionLabelIds both hold five entries, so an index in range for one is in
     * range for the other.
     */
    private static final int[] buttonTileIds = new int[]{118, 116, 117, 119, 120};
    private static final int[] actionLabelIds = new int[]{68, 66, 67, 65, 69};
    private static byte activeSlot;
    private static final int[] codeTable1 = new int[]{156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    public static final short[] barIcons = new short[]{265, 251, 272, 258};
    private static final int[] codeTable2 = new int[]{195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    /**
     * Row i holds codeTable2[i] + 1 and + 2, so for i = 3, 204 gives {205, 206}. Both arrays have
     * 14 entries, as does pathTableA.
     */
    private static final int[][] frameRanges = new int[][]{new int[]{196, 197}, new int[]{199, 200}, new int[]{202, 203}, new int[]{205, 206}, new int[]{208, 209}, new int[]{211, 212}, new int[]{214, 215}, new int[]{217, 218}, new int[]{220, 221}, new int[]{223, 224}, new int[]{226, 227}, new int[]{229, 230}, new int[]{232, 233}, new int[]{235, 236}};
    private static final int[] animIds = new int[]{249, 237, 240, 246, 243};
    /**
     * Each pair follows the animIds entry at the same index: 249 gives {250, 251}, 237 gives {238,
     * 239}. Both arrays have five entries.
     */
    private static final int[][] animPairs = new int[][]{new int[]{250, 251}, new int[]{238, 239}, new int[]{241, 242}, new int[]{247, 248}, new int[]{244, 245}};
    private static final int[] arrowTileIds = new int[]{170, 173};
    /**
     * Row i holds arrowTileIds[i] + 1 and + 2: 170 gives {171, 172}, 173 gives {174, 175}.
     */
    private static final int[][] altPairs = new int[][]{new int[]{171, 172}, new int[]{174, 175}};
    private static final int[] codeTable5 = new int[]{170, 178};
    /**
     * Row 1 is codeTable5[1] + 1 and + 2 (178 gives {179, 180}). Row 0 is not derived from 170
     * this way.
     */
    private static final int[][] codeTablePairs4 = new int[][]{new int[]{176, 177}, new int[]{179, 180}};
    private static final int[] armorIds = new int[]{181, 173};
    /**
     * Row 0 is armorIds[0] + 1 and + 2 (181 gives {182, 183}). Row 1 is not derived from 173 this
     * way.
     */
    private static final int[][] armorPairs = new int[][]{new int[]{182, 183}, new int[]{184, 185}};
    private static final int[] codeTable7 = new int[]{170, 173};
    private static final int[][] codeTablePairs6 = new int[][]{new int[]{186, 187}, new int[]{188, 189}};
    private static final int[] codeTable8 = new int[]{190, 170};
    /**
     * Row 0 is codeTable8[0] + 1 and + 2 (190 gives {191, 192}). Row 1 is not derived from 170
     * this way.
     */
    private static final int[][] codeTablePairs7 = new int[][]{new int[]{191, 192}, new int[]{193, 194}};
    private static int cachedValue;
    private static int chosenSlot;
    private static byte[] extraData;
    private static byte lastKey;
    private static int frameDelay;
    /**
     * Five consecutive ids, 759 to 763.
     */
    private static final int[] barTileIds = new int[]{759, 760, 761, 762, 763};
    private static byte[] buffer2;
    private static int blinkLevel;
    private static boolean paused;
    private static int counter2;
    private static int lastMenuId;
    /**
     * Starts at -1, outside any array's index range, until a real value is stored. badgeId,
     * lastAction2, flagK and flagL start the same way.
     */
    private static int lastMenuIndex = -1;
    private static int mapIndex = 0;
    private int animTick = 0;
    private static int[] menuX;
    private static byte[] pixelBuffer;
    private static byte scrollDir;
    private int offsetX;
    private static final short[] hintTextIds = new short[]{(short) 298, (short) 299, (short) 300, (short) 301};
    private int index;
    private long startTime;
    private static final int[] buttonIds = new int[]{13, 14};
    /**
     * buttonIds, backgroundColors, confirmIds and timeouts each hold two entries. Both entries are
     * equal here and in timeouts.
     */
    private static final int[] backgroundColors = new int[]{16777215, 16777215};
    private static final int[] confirmIds = new int[]{218, 625};
    private static final int[] timeouts = new int[]{3000, 3000};
    private boolean dirty;
    private static boolean disabled;
    private static byte menuVariant;
    private static byte floorTile;
    private static int lastTouchX;
    private static int badgeId = -1;
    /**
     * Allocated once with the class. Because it is static, its contents carry over between screens
     * unless overwritten.
     */
    private static int[][] gridCells = new int[5][3];
    private static String[][] labelGrid = new String[5][5];
    private static String[] labels;
    public static byte gameState;
    public static byte stage;
    private static byte bossState;
    public static byte controlKey;
    private static byte[] flags = new byte[2];
    private static boolean keyHeld = false;
    private static String[] commandNames;
    private static final int[] healthIds = new int[]{477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static final short[] portraitIds = new short[]{(short) 637, (short) 638, (short) 639, (short) 640, (short) 641};
    private static byte entryIndex;
    private static String[][] labels2;
    private static boolean inMenu = false;
    private static boolean inGame = false;
    private static byte choice2;
    private static byte coinCount;
    private static byte cardCount;
    public static byte[][] units;
    /**
     * Two rows of nine consecutive ids, 55 to 63 and 46 to 54, the same count as healthIds.
     */
    private static final int[][] codeTablePairs8 = new int[][]{new int[]{55, 56, 57, 58, 59, 60, 61, 62, 63}, new int[]{46, 47, 48, 49, 50, 51, 52, 53, 54}};
    /**
     * Thirteen rows of five, holding only the values 0, 1 and 2.
     */
    private static final byte[][] collisionMap = new byte[][]{new byte[]{0, 0, 0, 0, 0}, new byte[]{1, 0, 0, 0, 0}, new byte[]{0, 1, 1, 0, 0}, new byte[]{0, 0, 1, 0, 0}, new byte[]{0, 0, 0, 1, 1}, new byte[]{1, 1, 0, 0, 1}, new byte[]{1, 1, 0, 1, 0}, new byte[]{1, 1, 1, 0, 0}, new byte[]{1, 0, 1, 0, 1}, new byte[]{0, 0, 1, 2, 0}, new byte[]{0, 2, 2, 0, 0}, new byte[]{1, 1, 1, 1, 1}, new byte[]{2, 0, 0, 0, 2}};
    private static byte[][] bonusData;
    private static String[] languageCodes = new String[]{"EN", "FR", "ES", "DE", "IT"};
    private static String currentText = "";
    private static int columnIndex;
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
    private static boolean needsRedraw = true;
    private static boolean reverse;
    private static boolean bonusFlag;
    private static boolean boardDone;
    private static int lastAction2 = -1;
    private static boolean dealt;
    public static byte activeUnit;
    public static byte[] levels = new byte[4];
    private static final short[] iconIds = new short[]{(short) 267, (short) 266, (short) 269, (short) 268, (short) 263, (short) 264};
    private static final short[] buttonTextIds = new short[]{(short) 253, (short) 252, (short) 255, (short) 254, (short) 912, (short) 250};
    private static final short[] slotIconsC = new short[]{(short) 913, (short) 273, (short) 275, (short) 274, (short) 270, (short) 271};
    /**
     * Each entry is the iconIds entry at the same index minus 7: 267 gives 260, 263 gives 256.
     * iconIds, buttonTextIds, slotIconsC and footerIds all hold six entries.
     */
    private static final short[] footerIds = new short[]{(short) 260, (short) 259, (short) 262, (short) 261, (short) 256, (short) 257};
    private static int tickCounter = 0;
    private Menu highlightItem;
    private static int lastEventTime;
    private static byte difficulty3;
    private static int animPhase;
    private static int animLimit;
    private static final short[] badgeIds = new short[]{(short) 721, (short) 722, (short) 723, (short) 724, (short) 725};
    private static byte[] mapData;
    private static int counter;
    private static boolean isPlayingSound;
    private static byte maxStep;
    private static byte cardTop;
    /**
     * Three rows of 18. In every row columns 5 to 8 repeat columns 1 to 4, and column 15 repeats
     * column 14. Row 0 has 308, 309, 310, 311 twice, then 918, 918. cellTopA, cellBottomA and
     * cellSideA follow the same pattern.
     */
    private static final short[][] tierTable = new short[][]{new short[]{(short) 303, (short) 308, (short) 309, (short) 310, (short) 311, (short) 308, (short) 309, (short) 310, (short) 311, (short) 921, (short) 305, (short) 306, (short) 307, (short) 304, (short) 918, (short) 918, (short) 312, (short) 930}, new short[]{(short) 915, (short) 934, (short) 936, (short) 938, (short) 940, (short) 934, (short) 936, (short) 938, (short) 940, (short) 923, (short) 925, (short) 927, (short) 929, (short) 917, (short) 920, (short) 920, (short) 942, (short) 932}, new short[]{(short) 914, (short) 933, (short) 935, (short) 937, (short) 939, (short) 933, (short) 935, (short) 937, (short) 939, (short) 922, (short) 924, (short) 926, (short) 928, (short) 916, (short) 919, (short) 919, (short) 941, (short) 931}};
    /**
     * Same pattern as tierTable but with 17 columns, as in cellTopB, cellBottomB and cellSideB.
     * Column 17 exists only in the A-suffixed tables.
     */
    private static final short[][] tileImagesB = new short[][]{new short[]{(short) 70, (short) 76, (short) 77, (short) 78, (short) 79, (short) 76, (short) 77, (short) 78, (short) 79, (short) 71, (short) 72, (short) 73, (short) 74, (short) 75, (short) 778, (short) 778, (short) 80}, new short[]{(short) 767, (short) 782, (short) 784, (short) 786, (short) 788, (short) 782, (short) 784, (short) 786, (short) 788, (short) 769, (short) 771, (short) 773, (short) 775, (short) 777, (short) 780, (short) 780, (short) 790}, new short[]{(short) 766, (short) 781, (short) 783, (short) 785, (short) 787, (short) 781, (short) 783, (short) 785, (short) 787, (short) 768, (short) 770, (short) 772, (short) 774, (short) 776, (short) 779, (short) 779, (short) 789}};
    private static byte tierIndex;
    /**
     * Seven rows of four. Rows 3 to 6 are identical to those in cellIconsB, while rows 0 to 2
     * differ.
     */
    private static final short[][] cellIconsA = new short[][]{new short[]{(short) 460, (short) 461, (short) 462, (short) 459}, new short[]{(short) 464, (short) 465, (short) 466, (short) 463}, new short[]{(short) 468, (short) 469, (short) 470, (short) 467}, new short[]{(short) 740, (short) 741, (short) 742, (short) 739}, new short[]{(short) 744, (short) 745, (short) 746, (short) 743}, new short[]{(short) 748, (short) 749, (short) 750, (short) 747}, new short[]{(short) 752, (short) 753, (short) 754, (short) 751}};
    private static final short[][] cellIconsB = new short[][]{new short[]{(short) 207, (short) 208, (short) 209, (short) 207}, new short[]{(short) 210, (short) 211, (short) 212, (short) 210}, new short[]{(short) 213, (short) 214, (short) 215, (short) 213}, new short[]{(short) 740, (short) 741, (short) 742, (short) 739}, new short[]{(short) 744, (short) 745, (short) 746, (short) 743}, new short[]{(short) 748, (short) 749, (short) 750, (short) 747}, new short[]{(short) 752, (short) 753, (short) 754, (short) 751}};
    /**
     * Nine rows of four. Each row mirrors itself, with column 3 equal to column 0 and column 2
     * equal to column 1 (1031, 471, 471, 1031). cellOverlayB has the same shape and symmetry.
     */
    private static final short[][] cellOverlayA = new short[][]{new short[]{(short) 1031, (short) 471, (short) 471, (short) 1031}, new short[]{(short) 472, (short) 1038, (short) 1038, (short) 472}, new short[]{(short) 1041, (short) 1044, (short) 1044, (short) 1041}, new short[]{(short) 1033, (short) 1035, (short) 1035, (short) 1033}, new short[]{(short) 1037, (short) 1040, (short) 1040, (short) 1037}, new short[]{(short) 1043, (short) 1046, (short) 1046, (short) 1043}, new short[]{(short) 1032, (short) 1034, (short) 1034, (short) 1032}, new short[]{(short) 1036, (short) 1039, (short) 1039, (short) 1036}, new short[]{(short) 1042, (short) 1045, (short) 1045, (short) 1042}};
    private static final short[][] cellOverlayB = new short[][]{new short[]{(short) 216, (short) 892, (short) 892, (short) 216}, new short[]{(short) 895, (short) 217, (short) 217, (short) 895}, new short[]{(short) 900, (short) 903, (short) 903, (short) 900}, new short[]{(short) 891, (short) 894, (short) 894, (short) 891}, new short[]{(short) 897, (short) 899, (short) 899, (short) 897}, new short[]{(short) 902, (short) 905, (short) 905, (short) 902}, new short[]{(short) 890, (short) 893, (short) 893, (short) 890}, new short[]{(short) 896, (short) 898, (short) 898, (short) 896}, new short[]{(short) 901, (short) 904, (short) 904, (short) 901}};
    private static byte overlayIndex;
    /**
     * Nine rows of 13, the same shape as cellLayerB.
     */
    private static final short[][] cellLayerA = new short[][]{new short[]{(short) 431, (short) 427, (short) 432, (short) 425, (short) 426, (short) 428, (short) 956, (short) 957, (short) 962, (short) 965, (short) 429, (short) 430, (short) 972}, new short[]{(short) 444, (short) 435, (short) 445, (short) 433, (short) 434, (short) 436, (short) 437, (short) 438, (short) 439, (short) 440, (short) 441, (short) 442, (short) 443}, new short[]{(short) 457, (short) 448, (short) 458, (short) 446, (short) 447, (short) 449, (short) 450, (short) 451, (short) 452, (short) 453, (short) 454, (short) 455, (short) 456}, new short[]{(short) 976, (short) 953, (short) 978, (short) 949, (short) 951, (short) 955, (short) 961, (short) 959, (short) 964, (short) 967, (short) 969, (short) 971, (short) 974}, new short[]{(short) 1002, (short) 984, (short) 1004, (short) 980, (short) 982, (short) 986, (short) 990, (short) 988, (short) 992, (short) 994, (short) 996, (short) 998, (short) 1000}, new short[]{(short) 1028, (short) 1010, (short) 1030, (short) 1006, (short) 1008, (short) 1012, (short) 1016, (short) 1014, (short) 1018, (short) 1020, (short) 1022, (short) 1024, (short) 1026}, new short[]{(short) 975, (short) 952, (short) 977, (short) 948, (short) 950, (short) 954, (short) 960, (short) 958, (short) 963, (short) 966, (short) 968, (short) 970, (short) 973}, new short[]{(short) 1001, (short) 983, (short) 1003, (short) 979, (short) 981, (short) 985, (short) 989, (short) 987, (short) 991, (short) 993, (short) 995, (short) 997, (short) 999}, new short[]{(short) 1027, (short) 1009, (short) 1029, (short) 1005, (short) 1007, (short) 1011, (short) 1015, (short) 1013, (short) 1017, (short) 1019, (short) 1021, (short) 1023, (short) 1025}};
    private static final short[][] cellLayerB = new short[][]{new short[]{(short) 821, (short) 797, (short) 192, (short) 791, (short) 794, (short) 800, (short) 189, (short) 803, (short) 190, (short) 810, (short) 813, (short) 816, (short) 191}, new short[]{(short) 855, (short) 831, (short) 858, (short) 193, (short) 828, (short) 194, (short) 836, (short) 837, (short) 195, (short) 844, (short) 847, (short) 196, (short) 852}, new short[]{(short) 205, (short) 199, (short) 206, (short) 197, (short) 198, (short) 200, (short) 869, (short) 870, (short) 201, (short) 202, (short) 203, (short) 881, (short) 204}, new short[]{(short) 823, (short) 799, (short) 825, (short) 793, (short) 796, (short) 802, (short) 807, (short) 805, (short) 809, (short) 812, (short) 815, (short) 818, (short) 820}, new short[]{(short) 857, (short) 833, (short) 860, (short) 827, (short) 830, (short) 835, (short) 841, (short) 839, (short) 843, (short) 846, (short) 849, (short) 851, (short) 854}, new short[]{(short) 887, (short) 866, (short) 889, (short) 862, (short) 864, (short) 868, (short) 874, (short) 872, (short) 876, (short) 878, (short) 880, (short) 883, (short) 885}, new short[]{(short) 822, (short) 798, (short) 824, (short) 792, (short) 795, (short) 801, (short) 806, (short) 804, (short) 808, (short) 811, (short) 814, (short) 817, (short) 819}, new short[]{(short) 856, (short) 832, (short) 859, (short) 826, (short) 829, (short) 834, (short) 840, (short) 838, (short) 842, (short) 845, (short) 848, (short) 850, (short) 853}, new short[]{(short) 886, (short) 865, (short) 888, (short) 861, (short) 863, (short) 867, (short) 873, (short) 871, (short) 875, (short) 877, (short) 879, (short) 882, (short) 884}};
    /**
     * Reads the same both ways (13, 14, 15, 14, 13). The reference is final, but the array is
     * public, so other classes can still change its contents; the same holds for every public
     * static final array here.
     */
    public static final byte[] damageTable = new byte[]{(byte) 13, (byte) 14, (byte) 15, (byte) 14, (byte) 13};
    /**
     * pathB, flipTable, directionTable, pathE, anchorTable and pathG each hold four entries.
     */
    private static final byte[] pathB = new byte[]{(byte) 1, (byte) 1, (byte) 0, (byte) 0};
    private static final byte[] flipTable = new byte[]{(byte) 0, (byte) 1, (byte) 0, (byte) 0};
    public static final byte[] directionTable = new byte[]{(byte) 1, (byte) 2, (byte) 3, (byte) 4};
    private static final byte[] pathE = new byte[]{(byte) 2, (byte) 2, (byte) 0, (byte) 0};
    private static final byte[] anchorTable = new byte[]{(byte) 0, (byte) 2, (byte) 0, (byte) 0};
    public static final byte[] pathG = new byte[]{(byte) 5, (byte) 6, (byte) 7, (byte) 8};
    /**
     * hitboxTable, frameTable and durationTable each hold six entries.
     */
    private static final byte[] hitboxTable = new byte[]{(byte) 0, (byte) 1, (byte) 3, (byte) 3, (byte) 2, (byte) 0};
    public static final byte[] frameTable = new byte[]{(byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 17, (byte) 8};
    public static final byte[] durationTable = new byte[]{(byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 11, (byte) 9};
    /**
     * Rows hold 6, 4, 4 and 5 entries. offsetTable has the same row lengths, so one row and column
     * index fits both.
     */
    private static final byte[][] animSequences = new byte[][]{new byte[]{(byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte) 7}, new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3}, new byte[]{(byte) 4, (byte) 5, (byte) 6, (byte) 7}, new byte[]{(byte) 8, (byte) 9, (byte) 10, (byte) 9, (byte) 8}};
    /**
     * Entries run from -1 to 9, and -1 occurs only in rows 0 to 2.
     */
    private static final byte[][] offsetTable = new byte[][]{new byte[]{(byte) -1, (byte) -1, (byte) 2, (byte) 2, (byte) 2, (byte) -1}, new byte[]{(byte) -1, (byte) 0, (byte) 1, (byte) 2}, new byte[]{(byte) -1, (byte) 3, (byte) 4, (byte) 5}, new byte[]{(byte) 6, (byte) 7, (byte) 9, (byte) 7, (byte) 6}};
    private static final short[][] cellTopA = new short[][]{new short[]{(short) 399, (short) 407, (short) 408, (short) 409, (short) 410, (short) 407, (short) 408, (short) 409, (short) 410, (short) 402, (short) 403, (short) 404, (short) 405, (short) 400, (short) 401, (short) 401, (short) 411, (short) 406}, new short[]{(short) 365, (short) 946, (short) 370, (short) 371, (short) 372, (short) 946, (short) 370, (short) 371, (short) 372, (short) 368, (short) 943, (short) 944, (short) 369, (short) 366, (short) 367, (short) 367, (short) 373, (short) 945}, new short[]{(short) 374, (short) 382, (short) 383, (short) 384, (short) 385, (short) 382, (short) 383, (short) 384, (short) 385, (short) 377, (short) 378, (short) 379, (short) 380, (short) 375, (short) 376, (short) 376, (short) 386, (short) 381}};
    private static final short[][] cellTopB = new short[][]{new short[]{(short) 129, (short) 136, (short) 137, (short) 138, (short) 139, (short) 136, (short) 137, (short) 138, (short) 139, (short) 130, (short) 131, (short) 132, (short) 133, (short) 134, (short) 135, (short) 135, (short) 140}, new short[]{(short) 81, (short) 88, (short) 89, (short) 90, (short) 91, (short) 88, (short) 89, (short) 90, (short) 91, (short) 82, (short) 83, (short) 84, (short) 85, (short) 86, (short) 87, (short) 87, (short) 92}, new short[]{(short) 117, (short) 124, (short) 125, (short) 126, (short) 127, (short) 124, (short) 125, (short) 126, (short) 127, (short) 118, (short) 119, (short) 120, (short) 121, (short) 122, (short) 123, (short) 123, (short) 128}};
    private static final short[][] cellBottomA = new short[][]{new short[]{(short) 387, (short) 394, (short) 395, (short) 396, (short) 397, (short) 394, (short) 395, (short) 396, (short) 397, (short) 390, (short) 391, (short) 392, (short) 393, (short) 388, (short) 389, (short) 389, (short) 398, (short) 947}, new short[]{(short) 339, (short) 347, (short) 348, (short) 349, (short) 350, (short) 347, (short) 348, (short) 349, (short) 350, (short) 342, (short) 343, (short) 344, (short) 345, (short) 340, (short) 341, (short) 341, (short) 351, (short) 346}, new short[]{(short) 313, (short) 321, (short) 322, (short) 323, (short) 324, (short) 321, (short) 322, (short) 323, (short) 324, (short) 316, (short) 317, (short) 318, (short) 319, (short) 314, (short) 315, (short) 315, (short) 325, (short) 320}};
    private static final short[][] cellBottomB = new short[][]{new short[]{(short) 105, (short) 112, (short) 113, (short) 114, (short) 115, (short) 112, (short) 113, (short) 114, (short) 115, (short) 106, (short) 107, (short) 108, (short) 109, (short) 110, (short) 111, (short) 111, (short) 116}, new short[]{(short) 141, (short) 148, (short) 149, (short) 150, (short) 151, (short) 148, (short) 149, (short) 150, (short) 151, (short) 142, (short) 143, (short) 144, (short) 145, (short) 146, (short) 147, (short) 147, (short) 152}, new short[]{(short) 153, (short) 160, (short) 161, (short) 162, (short) 163, (short) 160, (short) 161, (short) 162, (short) 163, (short) 154, (short) 155, (short) 156, (short) 157, (short) 158, (short) 159, (short) 159, (short) 164}};
    private static final short[][] cellSideA = new short[][]{new short[]{(short) 352, (short) 360, (short) 361, (short) 362, (short) 363, (short) 360, (short) 361, (short) 362, (short) 363, (short) 355, (short) 356, (short) 357, (short) 358, (short) 353, (short) 354, (short) 354, (short) 364, (short) 359}, new short[]{(short) 412, (short) 420, (short) 421, (short) 422, (short) 423, (short) 420, (short) 421, (short) 422, (short) 423, (short) 415, (short) 416, (short) 417, (short) 418, (short) 413, (short) 414, (short) 414, (short) 424, (short) 419}, new short[]{(short) 326, (short) 334, (short) 335, (short) 336, (short) 337, (short) 334, (short) 335, (short) 336, (short) 337, (short) 329, (short) 330, (short) 331, (short) 332, (short) 327, (short) 328, (short) 328, (short) 338, (short) 333}};
    private static final short[][] cellSideB = new short[][]{new short[]{(short) 93, (short) 100, (short) 101, (short) 102, (short) 103, (short) 100, (short) 101, (short) 102, (short) 103, (short) 94, (short) 95, (short) 96, (short) 97, (short) 98, (short) 99, (short) 99, (short) 104}, new short[]{(short) 177, (short) 184, (short) 185, (short) 186, (short) 187, (short) 184, (short) 185, (short) 186, (short) 187, (short) 178, (short) 179, (short) 180, (short) 181, (short) 182, (short) 183, (short) 183, (short) 188}, new short[]{(short) 165, (short) 172, (short) 173, (short) 174, (short) 175, (short) 172, (short) 173, (short) 174, (short) 175, (short) 166, (short) 167, (short) 168, (short) 169, (short) 170, (short) 171, (short) 171, (short) 176}};
    private static byte cellY;
    private static byte bombs;
    private static byte ammo;
    private static byte cellB;
    private static byte[] cacheBuffer;
    public static int globalScore;
    private static int elapsed;
    public static int highScore;
    public static boolean debugMode;
    private static int frameCounter;
    /**
     * Fourteen rows of two with values 0 to 4. pathTableB to pathTableG share the two-column
     * shape: B has five rows, and C to G have two each.
     */
    private static final byte[][] pathTableA = new byte[][]{new byte[]{(byte) 3, (byte) 4}, new byte[]{(byte) 0, (byte) 2}, new byte[]{(byte) 1, (byte) 4}, new byte[]{(byte) 3, (byte) 2}, new byte[]{(byte) 2, (byte) 1}, new byte[]{(byte) 0, (byte) 4}, new byte[]{(byte) 0, (byte) 1}, new byte[]{(byte) 3, (byte) 0}, new byte[]{(byte) 3, (byte) 0}, new byte[]{(byte) 2, (byte) 1}, new byte[]{(byte) 1, (byte) 2}, new byte[]{(byte) 3, (byte) 0}, new byte[]{(byte) 4, (byte) 2}, new byte[]{(byte) 3, (byte) 1}};
    private static final byte[][] pathTableB = new byte[][]{new byte[]{(byte) 3, (byte) 0}, new byte[]{(byte) 3, (byte) 1}, new byte[]{(byte) 2, (byte) 0}, new byte[]{(byte) 2, (byte) 4}, new byte[]{(byte) 3, (byte) 2}};
    private static final byte[][] pathTableC = new byte[][]{new byte[]{(byte) 4, (byte) 3}, new byte[]{(byte) 4, (byte) 2}};
    private static final byte[][] pathTableD = new byte[][]{new byte[]{(byte) 2, (byte) 3}, new byte[]{(byte) 4, (byte) 1}};
    private static final byte[][] pathTableE = new byte[][]{new byte[]{(byte) 0, (byte) 3}, new byte[]{(byte) 0, (byte) 2}};
    private static final byte[][] pathTableF = new byte[][]{new byte[]{(byte) 2, (byte) 3}, new byte[]{(byte) 0, (byte) 2}};
    private static final byte[][] pathTableG = new byte[][]{new byte[]{(byte) 0, (byte) 3}, new byte[]{(byte) 3, (byte) 2}};
    private static final int[] fontSizes = new int[]{149, 150};
    private static byte[] rollResults = new byte[4];
    private static final byte[] thresholds = new byte[]{(byte) 60, (byte) 30, (byte) 50, (byte) 50};
    private static byte chanceIndex;
    /**
     * Four rows, the same count as thresholds, rollResults and chanceCounters. In every row the
     * first value is below the second (20 and 90 in row 0), and all values fit a byte.
     */
    private static final byte[][] chanceTable = new byte[][]{new byte[]{(byte) 20, (byte) 90}, new byte[]{(byte) 15, (byte) 87}, new byte[]{(byte) 15, (byte) 90}, new byte[]{(byte) 15, (byte) 85}};
    private static byte fadeLevel;
    private static byte[] chanceCounters = new byte[4];
    private static int[] cellIds;
    /**
     * Five rows of consecutive ids, numbered from the last row up. Row 4 holds 255 to 260 (six
     * entries), and rows 3 to 0 hold five each up to 280, 26 in all. Rows differ in length, so a
     * row has to be walked by its own length.
     */
    private static final int[][] cellIdTable = new int[][]{new int[]{276, 277, 278, 279, 280}, new int[]{271, 272, 273, 274, 275}, new int[]{266, 267, 268, 269, 270}, new int[]{261, 262, 263, 264, 265}, new int[]{255, 256, 257, 258, 259, 260}};
    /**
     * Four groups of five pairs covering 281 to 320. Each group spans ten ids, and its first pair
     * holds the top two (289, 290 in group 0).
     */
    private static final int[][][] deckB = new int[][][]{new int[][]{new int[]{289, 290}, new int[]{287, 288}, new int[]{285, 286}, new int[]{283, 284}, new int[]{281, 282}}, new int[][]{new int[]{299, 300}, new int[]{297, 298}, new int[]{295, 296}, new int[]{293, 294}, new int[]{291, 292}}, new int[][]{new int[]{309, 310}, new int[]{307, 308}, new int[]{305, 306}, new int[]{303, 304}, new int[]{301, 302}}, new int[][]{new int[]{319, 320}, new int[]{317, 318}, new int[]{315, 316}, new int[]{313, 314}, new int[]{311, 312}}};
    /**
     * Same shape as cellIdTable, covering 375 to 400.
     */
    private static final int[][] cellIdTableB = new int[][]{new int[]{396, 397, 398, 399, 400}, new int[]{391, 392, 393, 394, 395}, new int[]{386, 387, 388, 389, 390}, new int[]{381, 382, 383, 384, 385}, new int[]{375, 376, 377, 378, 379, 380}};
    /**
     * Same shape as cellIdTable, covering 401 to 426.
     */
    private static final int[][] cellIdTableC = new int[][]{new int[]{422, 423, 424, 425, 426}, new int[]{417, 418, 419, 420, 421}, new int[]{412, 413, 414, 415, 416}, new int[]{407, 408, 409, 410, 411}, new int[]{401, 402, 403, 404, 405, 406}};
    /**
     * Rows hold 3, 2, 3, 3 and 2 ids, together 321 to 333, with the highest ids in row 0. E, F and
     * G continue the run to 374, each with its own row lengths (F: 3, 4, 3, 2, 2). No fixed column
     * count fits all rows.
     */
    private static final int[][] cellIdTableD = new int[][]{new int[]{331, 332, 333}, new int[]{329, 330}, new int[]{326, 327, 328}, new int[]{323, 324, 325}, new int[]{321, 322}};
    private static final int[][] cellIdTableE = new int[][]{new int[]{345, 346, 347}, new int[]{342, 343, 344}, new int[]{339, 340, 341}, new int[]{337, 338}, new int[]{334, 335, 336}};
    private static final int[][] cellIdTableF = new int[][]{new int[]{359, 360, 361}, new int[]{355, 356, 357, 358}, new int[]{352, 353, 354}, new int[]{350, 351}, new int[]{348, 349}};
    private static final int[][] cellIdTableG = new int[][]{new int[]{373, 374}, new int[]{369, 370, 371, 372}, new int[]{366, 367, 368}, new int[]{364, 365}, new int[]{362, 363}};
    private static int[][] cellLayout;
    private static int[] cellOrder;
    private static int cellCount;
    private static byte[] cellStates;
    private static boolean cellsReady;
    private static byte[] cellFlags;
    /**
     * Set when the class is initialised, not when a screen starts. Any time in between is included
     * in the first difference taken from it.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    /**
     * Six rows of ten. Rows 3 to 5 end in -1 where rows 0 to 2 hold an id, so column 9 has no id
     * in those rows.
     */
    private static final short[][] cardFrames = new short[][]{new short[]{(short) 688, (short) 689, (short) 693, (short) 696, (short) 687, (short) 691, (short) 690, (short) 695, (short) 694, (short) 692}, new short[]{(short) 698, (short) 699, (short) 703, (short) 706, (short) 697, (short) 701, (short) 700, (short) 705, (short) 704, (short) 702}, new short[]{(short) 729, (short) 731, (short) 734, (short) 737, (short) 730, (short) 733, (short) 732, (short) 736, (short) 735, (short) 738}, new short[]{(short) 56, (short) 57, (short) 60, (short) 63, (short) 55, (short) 59, (short) 58, (short) 62, (short) 61, (short) -1}, new short[]{(short) 708, (short) 709, (short) 712, (short) 715, (short) 707, (short) 711, (short) 710, (short) 714, (short) 713, (short) -1}, new short[]{(short) 636, (short) 627, (short) 630, (short) 633, (short) 626, (short) 629, (short) 628, (short) 632, (short) 631, (short) -1}};
    /**
     * One row of two ints for each of the six cardFrames rows.
     */
    private static final int[][] cardColors = new int[][]{new int[]{11345700, 16639240}, new int[]{11345700, 11345700}, new int[]{11866395, 13186619}, new int[]{16579836, 12632256}, new int[]{12632256, 9474192}, new int[]{16179653, 0}};
    private static int cardTimer;
    private static byte cardStyle;
    private static final short[] bonusSprites = new short[]{(short) 64, (short) 65, (short) 66, (short) 67, (short) 68, (short) 69};
    private static byte iconRow;
    private static byte iconColumn;
    private static byte iconState;
    private static byte[] iconSlots;
    private static byte[] iconValues;
    private static byte iconIndex;
    private static final short[] iconsOff = new short[]{(short) 1060, (short) 1050, (short) 1058, (short) 1052, (short) 1048, (short) 1056};
    /**
     * Each entry is the iconsOff entry at the same index plus one: 1060 gives 1061, 1048 gives
     * 1049.
     */
    private static final short[] enemyIds = new short[]{(short) 1061, (short) 1051, (short) 1059, (short) 1053, (short) 1049, (short) 1057};
    private static byte enemyIndex;
    /**
     * The ids 514 to 518 in a shuffled order, each appearing once.
     */
    private static final int[] bonusIds = new int[]{514, 517, 516, 518, 515};
    private static byte flagK = (byte) -1;
    private static byte flagL = (byte) -1;
    private static byte scoreStep;
    private static int scoreTimer;
    private static boolean scoreVisible;
    private static byte bonusStep;
    /**
     * Eight pairs of consecutive ids, 449 to 464. bonusRanges continues the run at 465, and
     * healthIds runs on from 477 to 485.
     */
    private static final int[][] scoreRanges = new int[][]{new int[]{449, 450}, new int[]{451, 452}, new int[]{453, 454}, new int[]{455, 456}, new int[]{457, 458}, new int[]{459, 460}, new int[]{461, 462}, new int[]{463, 464}};
    private static final int[][] bonusRanges = new int[][]{new int[]{465, 466}, new int[]{467, 468}, new int[]{469, 470}, new int[]{471, 472}, new int[]{473, 474}, new int[]{475, 476}};
    private static final short[] bossIds = new short[]{(short) 39, (short) 40, (short) 41};
    private static byte[] bossData;
    private static final int[] cursorIds = new int[]{496, 497, 498, 499};
    /**
     * Nine rows, like choiceTexts, but row lengths do not always agree: row 4 has three entries
     * here and two there, and row 8 has four here and two there. Rows 6 and 8 contain -1.
     */
    private static final byte[][] directionMap = new byte[][]{new byte[]{(byte) 2, (byte) 3}, new byte[]{(byte) 3, (byte) 1}, new byte[]{(byte) 0, (byte) 1}, new byte[]{(byte) 2, (byte) 3, (byte) 1}, new byte[]{(byte) 0, (byte) 3, (byte) 5}, new byte[]{(byte) 5, (byte) 5, (byte) 3}, new byte[]{(byte) 0, (byte) -1, (byte) 1, (byte) 3}, new byte[]{(byte) 0, (byte) 2, (byte) 0}, new byte[]{(byte) 2, (byte) 3, (byte) -1, (byte) 5}};
    /**
     * Rows 5 and 6 contain -1 among the ids.
     */
    private static final int[][] choiceTexts = new int[][]{new int[]{519, 521}, new int[]{522, 523}, new int[]{524, 525}, new int[]{532, 526, 503}, new int[]{527, 509}, new int[]{-1, -1, 531}, new int[]{510, -1, 502, 508}, new int[]{511, 528, 529}, new int[]{530, 533}};
    private static final int[][] eventTexts = new int[][]{new int[]{500}, new int[]{501}, new int[]{504, 505}, new int[]{506, 507}};
    private static final short[] alertIds = new short[]{(short) 643, (short) 644, (short) 645, (short) 646};
    private static boolean awaiting;
    private static byte[][] pageTable;
    public static boolean hintShown;
    public static boolean bonusShown;
    private static byte mode;
    public static byte background;
    public static boolean promptShown;
    private static boolean eventTriggered;
    private static byte[] actionIndices;
}
