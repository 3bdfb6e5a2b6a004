import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state here is static, so every GameScreen shares it and creating a new one does not
 * reset it. Only activeScreen, buffer, phase2, animTick, offsetX, index, startTime, dirty and
 * highlightItem belong to each instance. Ids in these tables reach 1061, well past the byte limit
 * of 127, so id tables are int or short while small codes use byte.
 */
public final class GameScreen {
    // Either null or buffer: buildScreen points it at buffer, and resetScreen and onCommand set it back to null.
    // Menu currently shown on the screen
    private ListMenu activeScreen = null;
    private final ListMenu buffer = new ListMenu();
    private static byte scratchF;
    // Screen rebuilt when the game resumes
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
    // Same text ids, in the same order, as the action items on screen 36.
    private static final int[] actionLabelIds = new int[]{68, 66, 67, 65, 69};
    // Index 0 to 4 of the entry in units[0][7..11] that cannot fall below 1 on screen 36.
    private static byte activeSlot;
    private static final int[] codeTable1 = new int[]{156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
    // Indexed by cachedValue, which must be 0 to 3.
    public static final short[] barIcons = new short[]{265, 251, 272, 258};
    private static final int[] codeTable2 = new int[]{195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    /**
     * Row i holds codeTable2[i] + 1 and + 2, so for i = 3, 204 gives {205, 206}. Both arrays have
     * 14 entries, as does pathTableA.
     */
    // Rows run parallel to codeTable2, one pair of text ids per entry, 14 in all.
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
    // On screen 35 this holds the group index chosen on row 2, from 0 to cellLayerA.length / 3 - 1.
    private static byte lastKey;
    private static int frameDelay;
    /**
     * Five consecutive ids, 759 to 763.
     */
    private static final int[] barTileIds = new int[]{759, 760, 761, 762, 763};
    private static byte[] buffer2;
    // Moves between 0 and 4 while the active menu is menu 34 or 35 (tick).
    private static int blinkLevel;
    private static boolean paused;
    private static int counter2;
    // Menu id saved when the game is interrupted (handleEvent 3)
    private static int lastMenuId;
    /**
     * Starts at -1, outside any array's index range, until a real value is stored. badgeId,
     * lastAction2, flagK and flagL start the same way.
     */
    // Focus index of the menu saved when the game is interrupted (handleEvent 3)
    private static int lastMenuIndex = -1;
    // Scroll offset of the menu saved when the game is interrupted (handleEvent 3)
    private static int mapIndex = 0;
    // Step counter of the progress bar drawn while loading (0 to 20, then back to 0).
    private int animTick = 0;
    // X-coordinate of each position of the loading animation.
    private static int[] menuX;
    // Position indices of the animated sprites, newest first.
    private static byte[] pixelBuffer;
    // Direction of the loading animation: 1 forwards, 0 backwards.
    private static byte scrollDir;
    private int offsetX;
    // Sprite frame-ids drawn by the loading animation; entry k marks the sprite k frames old.
    private static final short[] hintTextIds = new short[]{(short) 298, (short) 299, (short) 300, (short) 301};
    private int index;
    private long startTime;
    private static final int[] buttonIds = new int[]{13, 14};
    /**
     * buttonIds, backgroundColors, confirmIds and timeouts each hold two entries. Both entries are
     * equal here and in timeouts.
     */
    // Display color (white) filled behind the confirmIds image while phase2 is 2
    private static final int[] backgroundColors = new int[]{16777215, 16777215};
    private static final int[] confirmIds = new int[]{218, 625};
    // backgroundColors, confirmIds and timeouts are all indexed by this.index, so they must keep the same length.
    private static final int[] timeouts = new int[]{3000, 3000};
    private boolean dirty;
    private static boolean disabled;
    private static byte menuVariant;
    // Number of queued messages (at most five).
    private static byte floorTile;
    private static int lastTouchX;
    private static int badgeId = -1;
    /**
     * Allocated once with the class. Because it is static, its contents carry over between screens
     * unless overwritten.
     */
    // One row per queued message, holding the three int arguments of addMessage in order; screen 39 reads row 0.
    private static int[][] gridCells = new int[5][3];
    // Up to five text lines per queued message, rows matching gridCells.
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
    // Points still free to spend on units[0][7..11] on screen 36.
    private static byte coinCount;
    private static byte cardCount;
    // Row 0 holds the values edited on screens 34 to 36.
    // One row per character, player first. Column 0 is the type (0 or 1), which picks the pair pool and the iconFrames and codeTablePairs8 row. Columns 1 and 2 index cellIconsA and cellLayerA, 3 and 4 hold one pair, 5 indexes cellSideA, 6 is a name index (the player's into its iconFrames row; for the others it is drawn from the codeTablePairs8 row of the type), and 7 to 11 are stats.
    // cardCount rows of 12 bytes, stored by saveGameData.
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
    private static boolean reverse;
    private static boolean bonusFlag;
    private static boolean boardDone;
    // -1 means no jingle is waiting; tick plays a pending id (75 to 80) once with Commander.playMusic(id, 1) and resets it to -1.
    private static int lastAction2 = -1;
    private static boolean dealt;
    public static byte activeUnit;
    // One rating per category, equal to the grade minus one, so each lies in 0 to 4 (written by onCommand).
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
    private ListMenu highlightItem;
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
    // One percentage per category; reaching it sets that category's flag in the stage 0 pass check.
    private static final byte[] thresholds = new byte[]{(byte) 60, (byte) 30, (byte) 50, (byte) 50};
    private static byte chanceIndex;
    /**
     * Four rows, the same count as thresholds, rollResults and chanceCounters. In every row the
     * first value is below the second (20 and 90 in row 0), and all values fit a byte.
     */
    // Per category, [0] is the value that earns grade 1 and [1] the top. The top must exceed the low value by at least 4 so the grade step is not zero.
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
    // Ranges over 0 to 5.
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
        this.buffer.spacing = screenId;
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
                // musicEnabled becomes true only here with stage > -1, and screen 16 sets it false
                // under the same condition.
                if (stage > -1) {
                    this.buffer.addItem(new MenuItem(Commander.getText(107), -1, this.buffer, 37));
                    this.buffer.addItem(new MenuItem(Commander.getText(106), -1, this.buffer, 23));
                    musicEnabled = true;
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
                    musicEnabled = false;
                }
                this.buffer.addItem((new MenuItem(Commander.getText(Commander.isSoundOn() ? 20 : 21), -1, this.buffer, 10)));
                break;

            case 17:
                this.buffer.setStyleValue(9, 83);
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setTitle(null, -1, 1);

                this.buffer.setLayoutValue(6, Commander.getFontHeight(Commander.getDefaultFont()));
                // adImages, adUrls and adDescriptions must be allocated with cursor and columnIndex
                // in range. A null entry only skips its part of the screen.
                if (adImages[cursor][columnIndex] != null) {
                    this.buffer.setLayoutValue(7, adImages[cursor][columnIndex].getHeight() + Commander.getFontHeight(Commander.getDefaultFont()));
                }

                this.buffer.setSoftKey(0, Commander.getText(7), 2, 19, false);

                if (adUrls[cursor][columnIndex] != null) {
                    this.buffer.setSoftKey(1, Commander.getText(10), 2, 21, true);
                }
                if (adDescriptions[cursor][columnIndex] != null) {
                    String adRate = adDescriptions[cursor][columnIndex];
                    this.buffer.addItem(new MenuItem(adRate, -1, this.buffer, -1));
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
                if (phase2 == 4) {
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
                switch (hintLevel) {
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
                if (phase2 == 3) {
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
                if (gameState == 0) {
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
                // units[0][0] must be 0 or 1, units[0][6] 0..5, and choice2 0..4 to
                // stay inside these tables.
                this.buffer.addItem(new MenuItem(Commander.getText(cornerTileIds[units[0][0]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(124), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[units[0][0]][units[0][6]]), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(115), -1, this.buffer, -1)));

                this.buffer.addItem(new MenuItem(Commander.getText(buttonTileIds[choice2]), -1, this.buffer, 29));
                // every other item is a caption line without an icon
                for (byte index = 0; index < this.buffer.getItemCount() - 1; index += 2) {
                    this.buffer.getItem(index).setStyle(13, 1);
                    this.buffer.getItem(index).setStyle(14, 1);
                    this.buffer.getItem(index).setText(this.buffer.getItem(index).getText(), -1);
                }
                // scratchF moves 0 to 1 to 2 to 3 only through screens 34, 35 and 36 in that
                // order, so hints 133, 134 and 135 each appear once. Visiting a later screen first
                // shows no hint there.
                if (scratchF == 0) {
                    addMessage(133, -1, 5);
                    scratchF++;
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
                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[units[0][0]][units[0][6]]), -1, this.buffer, -1));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(Commander.getText(125), -1, this.buffer, 29));
                    // Item 127 appears only when tierTable has more than one row.
                    if (tierTable.length > 1) {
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
                if (scratchF == 1) {
                    addMessage(134, -1, 5);
                    scratchF++;
                }
                break;

            case 36:
                this.buffer.setTitle("", -1, 1);

                if (stage < 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 38, false);
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, 35, false);
                } else {
                    this.buffer.setSoftKey(1, Commander.getText(7), 0, dirty ? 45 : 47, false);
                }
                this.buffer.addItem(new MenuItem(Commander.getText(iconFrames[units[0][0]][units[0][6]]), -1, this.buffer, -1));

                this.buffer.addItem(new MenuItem(Commander.getText(68), -1, this.buffer, 29));
                this.buffer.addItem(new MenuItem(Commander.getText(66), -1, this.buffer, 29));

                this.buffer.addItem(new MenuItem(Commander.getText(67), -1, this.buffer, 29));
                this.buffer.addItem((new MenuItem(Commander.getText(65), -1, this.buffer, 29)));
                this.buffer.addItem((new MenuItem(Commander.getText(69), -1, this.buffer, 29)));
                if (stage < 0) {
                    this.buffer.addItem(new MenuItem(new StringBuffer().append(Commander.getText(132)).append(" ").append(coinCount).toString(), -1, this.buffer, -1));
                }
                // Every selectable item gets the menu's item style 12 plus 13 as its own bottom
                // padding.
                for (int index = 0; index < this.buffer.getItemCount(); index++) {
                    if (this.buffer.getItem(index).isSelectable()) {
                        this.buffer.getItem(index).setStyle(12, this.buffer.getColorAttr(12) + 13);
                    }
                }
                if (scratchF == 2) {
                    addMessage(135, -1, 5);
                    scratchF++;
                }
                break;

            case 39:
                this.buffer.setTitle(null, -1, 1);
                this.buffer.setStyleValue(9, 86);
                // Values are reloaded from gridCells[0] and labelGrid[0] only when lastMenuId
                // differs from 39. Otherwise a rebuild keeps the variant, text id, badge and
                // labels from the previous build.
                if (lastMenuId != screenId) {
                    menuVariant = (byte) gridCells[0][2];
                    lastTouchX = gridCells[0][0];
                    badgeId = gridCells[0][1];
                    // labels is a fresh array with the same length as labelGrid[0], so later
                    // reassignments inside labelGrid[0] do not change it.
                    labels = new String[labelGrid[0].length];

                    for (byte index = 0; index < labels.length; index++) {
                        labels[index] = labelGrid[0][index];
                    }

                }
                // Variants 3 and 4 get paddings 19/8 and 5/9; every other variant uses 8/8.
                if (menuVariant != 3 && menuVariant != 4) {
                    this.buffer.setLayoutValue(17, 8);
                    this.buffer.setLayoutValue(18, 8);
                } else {
                    this.buffer.setLayoutValue(17, menuVariant == 4 ? 5 : 19);
                    this.buffer.setLayoutValue(18, menuVariant == 4 ? 9 : 8);
                }
                // minHeight is the badge height plus both paddings. Column width is badge width
                // plus screenWidth / 32; a 40-pixel badge on a 240 screen gives 47. Without a
                // badge, width 240 gives layout 9 = 15 and layout 11 = 210.
                if (badgeId > -1) {
                    minHeight = Commander.getImageSize(badgeId, 1) + this.buffer.getLayoutValue(17) + this.buffer.getLayoutValue(18);
                    int badgeWidth = Commander.getImageSize(badgeId, 0) + (Commander.screenWidth >> 5);
                    this.buffer.setStyleValue(13, badgeWidth);
                } else {
                    this.buffer.setLayoutValue(9, Commander.screenWidth >> 4);
                    this.buffer.setLayoutValue(11, Commander.screenWidth - (Commander.screenWidth >> 3));
                }

                if (menuVariant == 0) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 5) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 2) {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 43, true);
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 1) {
                    this.buffer.setSoftKey(0, Commander.getText(mode == -1 && !scoreVisible ? 13 : 10), 0, 41, false);
                    // The right soft key is dropped only when stage is 1, controlKey is 8 and mode
                    // is -1 together.
                    if (stage != 1 || controlKey != 8 || mode != -1) {
                        this.buffer.setSoftKey(1, Commander.getText(mode == -1 && !scoreVisible ? 14 : 11), 0, 42, false);
                    }
                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 3 || menuVariant == 4) {
                    this.buffer.setStyleValue(1, 0);
                    if (!awaiting) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 40, true);
                    } else {
                        this.buffer.setSoftKey(0, Commander.getText(10), 0, 41, false);
                        this.buffer.setSoftKey(1, Commander.getText(11), 0, 42, false);
                    }

                    this.buffer.addItem((new MenuItem(Commander.formatText(lastTouchX, labels), -1, this.buffer, -1)));
                }

                if (menuVariant == 7) {
                    this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                    this.buffer.addItem((new MenuItem(Commander.getText(446), -1, this.buffer, -1)));
                    this.buffer.addItem((new MenuItem(Commander.getText(447), -1, this.buffer, 61)));
                    if (flagK == 0) {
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
                if (menuVariant == 0 || menuVariant == 2 || menuVariant == 1 || menuVariant == 7) {
                    this.buffer.setLayoutValue(10, Commander.screenHeight - (this.buffer.getRegionHeight(1) + (Commander.getMargin() << 1)));
                } else {
                    this.buffer.setLayoutValue(4, 64);
                }
                break;

            case 48:
                // frameDelay restarts at 0 each time screen 48 is built.
                frameDelay = 0;
                this.buffer.setStyleValue(5, 0);
                this.buffer.setTitle("", -1, 1);

                this.buffer.setStyleValue(9, 86);
                if (gameState == 0) {
                    if (controlKey == 8) {
                        this.buffer.setSoftKey(0, Commander.getText(9), 0, 51, true);
                        // actionIndices[0] must be 0..4 to index actionLabelIds.
                        this.buffer.addItem((new MenuItem(Commander.getText(actionLabelIds[actionIndices[0]]), -1, this.buffer, -1)));
                        if (eventTriggered) {
                            this.buffer.addItem((new MenuItem(Commander.getText(550), -1, this.buffer, -1)));
                        }
                        this.buffer.getItem(0).setStyle(12, 13);
                    } else if (controlKey == 6) {
                        if (chanceIndex == 1) {
                            this.buffer.setSoftKey(0, Commander.getText(9), 0, bossState == 9 ? 5 : 57, true);
                            int textId = 252;
                            if (bossState == 9) {
                                textId = 428;
                            }
                            this.buffer.addItem((new MenuItem(Commander.getText(textId), -1, this.buffer, -1)));
                            // The reward is cellIds[0], quartered with integer division when stage
                            // is 0 or above 4; 10 becomes 2.
                            int reward = cellIds[0];
                            if (stage == 0 || stage > 4) {
                                reward /= 4;
                            }
                            this.buffer.addItem((new MenuItem(Commander.formatText(87, new String[]{new StringBuffer().append("").append(reward).toString()}), -1, this.buffer, -1)));
                            this.buffer.addItem((new MenuItem(Commander.getText(actionLabelIds[actionIndices[0]]), -1, this.buffer, -1)));
                            this.buffer.getItem(2).setStyle(12, 13);
                        } else {
                            this.buffer.setSoftKey(0, Commander.getText(10), 0, 57, false);
                            this.buffer.setSoftKey(1, Commander.getText(11), 0, 5, false);
                            this.buffer.addItem((new MenuItem(Commander.getText(253), -1, this.buffer, -1)));
                        }
                    }
                } else {
                    this.buffer.setSoftKey(0, Commander.getText(9), 0, 5, true);
                    // background 1 to 4 picks a matching bonus; any other value keeps
                    // sequenceScore, the sequence game's score.
                    int bonus = PuzzleGame.sequenceScore;
                    if (background == 1) {
                        bonus = PuzzleGame.hitScore;
                    } else if (background == 2) {
                        bonus = PuzzleGame.rewardTotal;
                    } else if (background == 3) {
                        bonus = PuzzleGame.finalScore;
                    } else if (background == 4) {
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
                if (phase2 == 4) {
                    if (this.buffer.getContentHeight() < Commander.screenHeight * 6 / 10) {
                        this.buffer.setLayoutValue(3, 32);
                    } else {
                        this.buffer.setLayoutValue(12, Commander.screenHeight * 60 / 100);
                    }
                    this.buffer.setLayoutValue(4, 64);
                }
                this.buffer.setSoftKey(0, Commander.getText(4), 0, -2, true);
                this.buffer.setSoftKey(1, Commander.getText(7), 0, phase2 == 4 ? 28 : 15, true);
                this.buffer.setTitle(Commander.getText(24), -1, 1);
                this.buffer.addItem(new MenuItem(Commander.getText(25), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(26), -1, this.buffer, 56));
                this.buffer.addItem(new MenuItem(Commander.getText(28), -1, this.buffer, 56));
                // Cleared here so screen 25 shows no text until a choice sets it again.
                hintLevel = -1;
                break;

            case 58:
                this.buffer.setLayoutValue(13, 84);
                this.buffer.setStyleValue(9, 86);
                // level is stage minus one when controlKey is 7. Names map 0 to 81, up to 2 to
                // 82 (negative values included, e.g. stage 0 with controlKey 7), up to 4 to 83, 8
                // to 85, 9 to 86, and anything else to 84.
                byte level = stage;
                if (controlKey == 7) {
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
                switch (controlKey) {
                    case 1:
                    case 2:
                        // This indexes by stage, not level, so stage must be 0..9 for the ten
                        // entries.
                        description = Commander.getText(codeTable1[stage]);
                        break;

                    case 7:
                        // For controlKey 7 the level name moves into the description and the
                        // title uses text 430 instead.
                        description = Commander.formatText(429, new String[]{levelName});
                        levelName = Commander.getText(430);
                        break;
                }
                // The title shows level + 1, so level 0 reads as 1.
                this.buffer.setTitle(Commander.formatText(80, new String[]{new StringBuffer().append(level + 1).append(" - ").append(levelName).toString()}), -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, controlKey != 7 ? 7 : 51, true);
                // Three quarters of the font height: font 16 gives 12.
                this.buffer.setStyleValue(11, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.setStyleValue(12, 3 * Commander.getFontHeight(86) / 4);
                this.buffer.addItem((new MenuItem("", 4, this.buffer, -1)));
                this.buffer.addItem((new MenuItem(description, -1, this.buffer, -1)));
                break;

            case 59: // 59
                this.buffer.setTitle("", -1, 1);
                this.buffer.setSoftKey(0, Commander.getText(9), 0, 60, true);
                // Column 2 of the page row indexes alertIds and column 1 is the alert type. Only
                // types 0 and 1 add a message item; any other type leaves only the soft key.
                byte alertIndex = pageTable[entryIndex][2];
                byte alertType = pageTable[entryIndex][1];
                int messageId = -1;
                // Example: width 240 with images 5 and 6 each 20 wide gives innerWidth 200, layout
                // 11 = 180 and layout 9 = 30 (one and a half times leftWidth).
                int innerWidth = Commander.screenWidth - (Commander.getImageSize(5, 0) + Commander.getImageSize(6, 0));
                int leftWidth = Commander.getImageSize(5, 0);
                this.buffer.setLayoutValue(11, innerWidth - leftWidth);
                this.buffer.setLayoutValue(9, leftWidth + (leftWidth >> 1));
                badgeId = -1;
                int iconWidth = 0;
                if (alertType == 1 || alertType == 0) {
                    // With alertIds null, badgeId stays -1 and the icon width is 0.
                    if (alertIds != null) {
                        badgeId = alertIds[alertIndex];
                        iconWidth = Commander.getImageSize(badgeId, 0);
                    }
                    this.buffer.setStyleValue(13, iconWidth);
                }
                if (alertType == 1) {
                    this.buffer.setStyleValue(11, 5);
                    this.buffer.setStyleValue(12, 9);
                    messageId = 495;
                } else if (alertType == 0) {
                    this.buffer.setStyleValue(11, 19);
                    this.buffer.setStyleValue(12, 8);
                    messageId = 494;
                }
                if (alertType == 1 || alertType == 0) {
                    this.buffer.setStyleValue(1, 0);
                    this.buffer.setStyleValue(9, 86);
                    this.buffer.addItem((new MenuItem(Commander.formatText(messageId, labels2[entryIndex]), -1, this.buffer, -1)));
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
        drawHeader();
        Commander.setScreenMode(2);
        Commander.refresh();
        needsRedraw = true;
    }

    /**
     * Sets the soft key labels for the current stage.
     */
    private static final void drawHeader() {
        Commander.clearSoftKeys();
        Commander.setSoftKey(0, Commander.getText(12), 1);
        // The second soft key appears only on controlKey 1, or on controlKey 5 while maxStep is at
        // most cardCount.
        if (controlKey == 1 || (controlKey == 5 && maxStep < cardCount + 1)) {
            Commander.setSoftKey(1, Commander.getText(15), 0);
        }
    }

    /**
     * Draws the menu and handles input for it.
     */
    public final boolean handleEvent(ListMenu menu, MenuItem item, int eventType, int clipX, int clipY, int clipW, int clipH) {
        Graphics graphics = Commander.getGraphics();
        // Only draw events for menu 48 advance the blink timer used by drawRating.
        if (menu.spacing == 48 && eventType == 1) {
            frameDelay += Commander.frameTime;
        }
        if (eventType == 1) {
            // With phase2 at 4 (except menus 34 to 36), and for menus 39, 17 and 21, the screen is
            // not cleared. Only the panels below are drawn over it.
            if ((phase2 == 4 && (menu.spacing != 34 && menu.spacing != 35 && menu.spacing != 36)) || menu.spacing == 39 || menu.spacing == 17 || menu.spacing == 21) {
                if (menu.spacing == 48) {
                    drawCard(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                } else if (menu.spacing == 58) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                } else if (this.highlightItem != null && menu == this.highlightItem) {
                    drawCard(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            } else {
                Graphics screen = graphics;
                graphics.setColor(0);
                screen.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                for (byte slot = 0; slot < buffer2.length; slot++) {
                    // Each buffer2 value indexes barTileIds, so it must be 0 to 4. Slots are 12 px
                    // apart and anchored BOTTOM|LEFT (36) on the screen's bottom edge.
                    Commander.drawImage(slot * 12, Commander.screenHeight, barTileIds[buffer2[slot]], 36, 0);
                }
                if (menu.spacing == 34 || menu.spacing == 35 || menu.spacing == 36) {
                    // Addition binds tighter than the shift, so this is (clipH + 95) / 2.
                    Commander.drawFrame(menu.getLayoutValue(15) >> 1, clipH + 95 >> 1, 15, 0, false);
                    drawFirstUnit(menu.getLayoutValue(15) >> 1, clipH + 95 >> 1);
                }
            }
            if (menu.spacing == 53) {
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
                short portrait = portraitIds[flags[0]];
                Commander.setFont(85, 1);
                commandNames = Commander.wrapText(Commander.getText(healthIds[stage - 1]), panelWidth - 8, 85);
                int textY = 0;
                int textX = 0;
                int portraitY = 0;
                int lineCount = 0;
                int lineHeight = Commander.getFontHeight(85);
                // Portrait and text at the top, free area below
                if (flags[1] == 0) {
                    // The 19 px skip clears the title sprite drawn at panelY + 4.
                    portraitY = panelY + 19 + 8;
                    if (commandNames != null) {
                        for (int line = 1; line < commandNames.length; line++) {
                            if (commandNames[line] != null) {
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
                if (flags[1] == 1) {
                    portraitY = (panelY + panelHeight) - Commander.getImageSize(portrait, 1) - 4;
                    if (commandNames != null) {
                        for (int line = 1; line < commandNames.length; line++) {
                            if (commandNames[line] != null) {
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
                drawCard(panelX, panelY, panelWidth, panelHeight, (byte) 5, graphics);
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
                if (commandNames != null) {
                    for (int line = 0; line < lineCount; line++) {
                        if (commandNames[line + 1] != null) {
                            Commander.drawString(commandNames[line + 1], 0, commandNames[line + 1].length(), textX, textY + (line * lineHeight), 20);
                        }
                    }
                }
                graphics.setClip(panelX + 4, areaY, panelWidth - 8, areaHeight);
                if (flags[1] == 0) {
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
            if (menu.spacing == 59) {
                drawTiles(0, 0, Commander.screenWidth, Commander.screenHeight, 44, graphics);
                drawTiles(0, (Commander.screenHeight - 173) >> 1, Commander.screenWidth, 173, 45, graphics);
                // The end caps are anchored TOP|LEFT (20) and TOP|RIGHT (24), so they sit flush on
                // both screen edges of the centred 173 px band.
                Commander.drawImage(0, (Commander.screenHeight - 173) >> 1, 42, 20, 0);
                Commander.drawImage(Commander.screenWidth, (Commander.screenHeight - 173) >> 1, 43, 24, 0);
                // Column 1 of a pageTable row selects the layout (0 to 2). Column 0 indexes
                // healthIds and column 3 indexes portraitIds.
                if (pageTable[entryIndex][1] == 0) {
                    drawCard(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                }
                if (pageTable[entryIndex][1] == 1) {
                    drawCard(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                }
                if (pageTable[entryIndex][1] == 2) {
                    int textIndex = pageTable[entryIndex][0];
                    short portrait = portraitIds[pageTable[entryIndex][3]];
                    drawCard(clipX, clipY, clipW, clipH, (byte) 5, graphics);
                    int lineHeight = Commander.getFontHeight(85);
                    int textId = healthIds[textIndex];
                    int textX = clipX + 8 + Commander.getImageSize(portrait, 0);
                    int textY = clipY + 4;
                    int textWidth = (clipX + clipW - textX - 4);
                    int drawnLines = 0;
                    commandNames = Commander.wrapText(Commander.getText(textId), textWidth, 85);
                    Commander.setFont(85, 1);
                    int line = 1;
                    while (line < commandNames.length) {
                        if (commandNames[line] != null) {
                            Commander.drawString(commandNames[line], 0, commandNames[line].length(), textX, textY + ((line - 1) * lineHeight), 20);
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
                if (entryIndex > 0) {
                    Commander.drawFrame(clipX - 8, clipY + (clipH >> 1), 5, 0, false);
                }
                if (entryIndex < pageTable.length - 1) {
                    Commander.drawFrame(clipX + (clipW + 8), clipY + (clipH >> 1), 6, 0, false);
                }
            }
            if (menu.spacing == 17 || menu.spacing == 21) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
                if (menu.spacing == 17 && adCount > 0) {
                    if (adCount > 1) {
                        graphics.setColor(16777215);
                        Commander.drawFrame(0, Commander.screenHeight >> 1, 2, 0, false);
                        Commander.drawFrame(Commander.screenWidth - 4, Commander.screenHeight >> 1, 3, 0, false);
                    }
                    if (adImages != null) {
                        int imageIndex = 0;
                        // cursor selects the image row to show, and each image is centred
                        // horizontally.
                        while (imageIndex < adImages[cursor].length) {
                            if (adImages[cursor][imageIndex] != null) {
                                graphics.drawImage(adImages[cursor][imageIndex], (Commander.screenWidth - adImages[cursor][imageIndex].getWidth()) >> 1, menu.getLayoutValue(6), 20);
                            }
                            imageIndex++;
                        }
                    }
                }
            }
            if (menu.spacing == 39 || menu.spacing == 28 || (phase2 == 4 && (menu.spacing == 55 || menu.spacing == 25 || menu.spacing == 27))) {
                // The soft key bar is redrawn only when controlKey is 0 or active is set. The clip
                // is then reset to the item clip, not to a saved one.
                if (controlKey == 0 || active) {
                    graphics.setClip(0, Commander.screenHeight - Commander.getSoftKeyHeight(), Commander.screenWidth, Commander.getSoftKeyHeight());
                    int tileLimit = Commander.screenWidth;
                    int tileX = 0;
                    while (tileX < tileLimit) {
                        Commander.drawImage(tileX, Commander.screenHeight, 759, 36, 0);
                        tileX += 12;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                if (menu.spacing == 39) {
                    if (menuVariant == 3 || menuVariant == 4) {
                        if (menuVariant == 3) {
                            drawCard(clipX, clipY, clipW, clipH, (byte) 3, graphics);
                        } else if (menuVariant == 4) {
                            drawCard(clipX, clipY, clipW, clipH, (byte) 4, graphics);
                        }
                    } else {
                        drawCard(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                    }
                } else {
                    drawCard(clipX, clipY, clipW, clipH, (byte) 2, graphics);
                }
            }
            return false;
        } else if (eventType == 2) {
            return false;
        } else if (eventType == 8) {
            if ((menu.spacing == 34 || menu.spacing == 35 || menu.spacing == 36) && item.isSelectable()) {
                if (item != menu.getSelectedItem()) {
                    clipX -= 8;
                    clipW += 16;
                    // Unselected items of menus 34 to 36 get a frame widened 8 px on each side. It
                    // is drawn only when the current clip is no taller than the item.
                    if (graphics.getClipHeight() <= clipH) {
                        drawCard(clipX, graphics.getClipY(), clipW, graphics.getClipHeight(), (byte) 1, graphics);
                    }
                }
                if (menu.spacing == 36) {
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
            } else if (menu.spacing == 48 && (controlKey == 8 || chanceIndex == 1)) {
                int ratingIndex = -1;
                int ratingDrop = 0;
                // The controlKey == 6 case can only be reached when chanceIndex is 1, because of
                // the outer condition.
                if ((controlKey == 8 && item == menu.getItem(0)) || (controlKey == 6 && item == menu.getItem(2))) {
                    ratingIndex = actionIndices[0];
                    ratingDrop = actionIndices[1];
                }
                if (ratingIndex > -1) {
                    // actionIndices[0] is an offset from column 7 of units[0], and
                    // actionIndices[1] is the blink drop.
                    drawRating(units[0][ratingIndex + 7], (byte) ratingDrop, clipX, clipY, clipW, clipH);
                }
            }
            // Event 8 and unhandled types return true; events 1, 2 and 9 return false.
            return true;
        } else if (eventType == 9) {
            drawCard(clipX - 8, clipY, clipW + 16, clipH, (byte) 0, graphics);
            if ((menu.spacing == 34 || menu.spacing == 35) && (item == menu.getSelectedItem())) {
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
    private static final void drawRating(byte score, byte rank, int clipX, int clipY, int clipW, int clipH) {
        // The star row blinks only while frameDelay is below 4000: every 400 units the phase
        // flips, and in the even phase the score is lowered by rank. Only draw events for menu 48
        // advance frameDelay.
        boolean z = (frameDelay / 400) % 2 == 0;
        if (frameDelay < 4000 && z) {
            score -= rank;
        }
        // This centres a 69-wide row of five stars spaced 14 apart. For example, clipW 129 puts
        // the first star at clipX + 36, and the row sits 9 above the clip bottom.
        int i2 = clipX + 6 + ((clipW - 69) >> 1);
        int i3 = (clipY + clipH) - 9;
        for (byte b = 0; b < 5; b++) {
            // Score counts half-stars, two points per star. For example, a score of 7 gives three
            // full stars (727), one half star (728) and one empty star (726).
            if (score - (b * 2) > 1) {
                Commander.drawFrame(i2 + (b * 14), i3, 727, 0, false);
            } else if (score - (b * 2) > 0) {
                Commander.drawFrame(i2 + (b * 14), i3, 728, 0, false);
            } else {
                Commander.drawFrame(i2 + (b * 14), i3, 726, 0, false);
            }
        }
    }

    /**
     * Sets the title of menus 12 and 13 when they gain focus (isWait true).
     */
    public static void applyItemHint(ListMenu menu, boolean isWait) {
        if (isWait && (menu.spacing == 13 || menu.spacing == 12)) {
            String[][] names = Commander.getTextTable();
            // Menu 12 takes the title from column 3 of the row at its focus index, and menu 13 from
            // the row at Commander.getCurrentIndex().
            if (menu.spacing == 12) {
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
            if (screen.spacing == 34){
                switch (key){
                    case 3:
                    case 14:
                        if (screen.getFocusIndex() == 1){
                            // units[0][0] cycles between 0 and 1, matching the two entries of
                            // cornerTileIds and the two rows of iconFrames.
                            if (units[0][0] > 0){
                                units[0][0]--;
                            }else{
                                units[0][0]= 1;}
                            screen.getSelectedItem().setText(Commander.getText(cornerTileIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            // Item 3 shows iconFrames[units[0][0]][units[0][6]], so changing row 1
                            // has to refresh it too.
                            screen.getItem(3).setText(Commander.getText(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 3){
                            if (units[0][6] > 0){
                                units[0][6]--;
                            }else{
                                // Every iconFrames row has 6 entries, so the wrap bound taken from
                                // row 0 fits either row.
                                units[0][6]= (byte)(iconFrames[0].length -1);}
                            screen.getSelectedItem().setText(Commander.getText(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 5){
                            if (choice2 > 0){
                                choice2--;
                            }else{
                                // choice2 cycles 0 to 4, one value per entry of buttonTileIds.
                                choice2 = 4;}
                            screen.getSelectedItem().setText(Commander.getText(buttonTileIds[choice2]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 4:
                    case 16:
                        if (screen.getFocusIndex() == 1){
                            if (units[0][0] < 1){
                                units[0][0]++;
                            }else{
                                units[0][0]= 0;}
                            screen.getSelectedItem().setText(Commander.getText(cornerTileIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            screen.getItem(3).setText(Commander.getText(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 3){
                            if (units[0][6] < (byte)(iconFrames[0].length -1)){
                                units[0][6]++;
                            }else{
                                units[0][6]= 0;}
                            screen.getSelectedItem().setText(Commander.getText(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getFocusIndex() == 5){
                            if (choice2 < 4){
                                choice2++;
                            }else{
                                choice2= 0;}
                            screen.getSelectedItem().setText(Commander.getText(buttonTileIds[choice2]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 7:
                    case 15:
                        // Rows other than 1, 3 and 5 post with commandIndex left at -1.
                        int commandIndex = -1;
                        // scratchG keeps the row the command was posted from.
                        scratchG = (byte)screen.getFocusIndex();
                        switch (screen.getFocusIndex()){
                            case 1: commandIndex = 137; break;
                            case 3: commandIndex = 136; break;
                            case 5:
                                // choice2 0 gives 138, 1 gives 139, 2 gives 141, 3 gives 142 and 4
                                // gives 140.
                                commandIndex = 138;
                                if (choice2 == 1){
                                    commandIndex = 139;
                                }else if (choice2 == 2){
                                    commandIndex = 141;
                                }else if (choice2 == 3){
                                    commandIndex = 142;
                                }else if (choice2 ==4){
                                    commandIndex = 140;}
                                break;
                        }
                        addMessage(commandIndex, -1, 5);
                        break;

                }
            }if (screen.spacing == 35){
                // cellLayerA is split into j groups. lastKey picks the group and units[0][2]
                // indexes the whole array. With 9 entries j is 3, and group 1 covers 3 to 5.
                byte j = (byte)(cellLayerA.length /3);
                switch (key){
                    case 3:
                    case 14:
                        if (stage < 0 && screen.getFocusIndex() == 1){
                            if (units[0][1] > 0){
                                units[0][1]--;
                            }else{
                                units[0][1]= (byte)(cellIconsA.length - 1);}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 2){
                            if (lastKey > 0){
                                lastKey--;
                            }else{
                                lastKey=(byte)(j-1);}
                            // Row 2 moves units[0][2] by a whole group of 3, so its place inside
                            // the group stays the same. This keeps it inside group lastKey only
                            // while cellLayerA.length is a multiple of 3.
                            units[0][2] -= 3;
                            if (units[0][2] < 0){
                                // Wraps to the same place in the last group. With 9 entries, 1 - 3
                                // = -2 becomes 9 - 2 = 7.
                                units[0][2]= (byte)(cellLayerA.length -  Math.abs(units[0][2]));}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 3){
                            // Row 3 cycles units[0][2] inside group lastKey only. With 9 entries
                            // and lastKey 1 it runs 3, 4, 5 and wraps back to 3.
                            if (units[0][2] > lastKey * cellLayerA.length / j){
                                units[0][2]--;
                            }else{
                                units[0][2]= (byte)((lastKey + 1) * (cellLayerA.length / j) - 1);}
                        }
                        // When stage is 0 or more, rows 1 to 3 are not edited and the last three
                        // values move up to rows 1 to 3, so units[0][3] follows row 1.
                        if (screen.getFocusIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] > 0){
                                units[0][3]--;
                            }else{
                                units[0][3]= (byte)(cellTopA.length - 1);}
                        }
                        if (screen.getFocusIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] > 0){
                                units[0][4]--;
                            }else{
                                units[0][4]= (byte)(cellBottomA.length - 1);}
                        }
                        if (screen.getFocusIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] > 0){
                                units[0][5]--;
                            }else{
                                units[0][5]= (byte)(cellSideA.length - 1);}
                        }
                        break;
                    case 4:
                    case 16:
                        if (stage < 0 && screen.getFocusIndex() == 1){
                            if (units[0][1] < (byte)(cellIconsA.length - 1)){
                                units[0][1]++;
                            }else{
                                units[0][1]= 0;}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 2){
                            if (lastKey < j - 1){
                                lastKey++;
                            }else{
                                lastKey= 0;}
                            units[0][2] += 3;
                            if (units[0][2] > cellLayerA.length - 1){
                                // Wraps to the same place in the first group. With 9 entries, 8 +
                                // 3 = 11 becomes 2.
                                units[0][2]-= cellLayerA.length;}
                        }
                        if (stage < 0 && screen.getFocusIndex() == 3){
                            if (units[0][2] < (byte)((lastKey + 1) * (cellLayerA.length / j) - 1)){
                                units[0][2]++;
                            }else{
                                units[0][2]= (byte)(lastKey * cellLayerA.length / j);}
                        }
                        if (screen.getFocusIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] < (byte)(cellTopA.length - 1)){
                                units[0][3]++;
                            }else{
                                units[0][3]= 0;}
                        }
                        if (screen.getFocusIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] < (byte)(cellBottomA.length - 1)){
                                units[0][4]++;
                            }else{
                                units[0][4]= 0;}
                        }
                        if (screen.getFocusIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] < (byte)(cellSideA.length - 1)){
                                units[0][5]++;
                            }else{
                                units[0][5]= 0;}
                        }
                        break;
                }
            }if (screen.spacing == 36){
                // Set only when a point actually moved, so the points label is not rewritten for
                // refused steps.
                boolean macro = false;
                switch (key){
                    case 3:
                    case 14:
                        // Each of units[0][7..11] can drop to 0, except the one picked by
                        // activeSlot (0 maps to 7, 4 maps to 11), which keeps at least 1. Every
                        // point taken off goes back to coinCount.
                        if (screen.getFocusIndex() == 1 && units[0][7] > (byte)(activeSlot == 0?1:0)){
                            units[0][7]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getFocusIndex() == 2 && units[0][8] > (byte)(activeSlot == 1?1:0)){
                            units[0][8]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getFocusIndex() == 3 && units[0][9] > (byte)(activeSlot == 2?1:0)){
                            units[0][9]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getFocusIndex() == 4 && units[0][10] > (byte)(activeSlot == 3?1:0)){
                            units[0][10]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getFocusIndex() == 5 && units[0][11] > (byte)(activeSlot == 4?1:0)){
                            units[0][11]--;
                            coinCount++;
                            macro = true;
                        }
                        break;
                    case 4:
                    case 16:
                        // Raising needs a free point and stops at 10, so the sum of
                        // units[0][7..11] and coinCount never changes on this screen.
                        if (screen.getFocusIndex() == 1 && coinCount > 0 && units[0][7] < 10){
                            units[0][7]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getFocusIndex() == 2 && coinCount > 0 && units[0][8] < 10){
                            units[0][8]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getFocusIndex() == 3 && coinCount > 0 && units[0][9] < 10){
                            units[0][9]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getFocusIndex() == 4 && coinCount > 0 && units[0][10] < 10){
                            units[0][10]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getFocusIndex() == 5 && coinCount > 0 && units[0][11] < 10){
                            units[0][11]++;
                            coinCount--;
                            macro = true;
                        }
                        break;
                    case 7:
                    case 15:
                        scratchG = (byte)screen.getFocusIndex();
                        // Row 1 and any row not listed below post 144.
                        int commands = 144;
                        switch (screen.getFocusIndex()){
                            case 2: commands = 145; break;
                            case 3: commands = 146; break;
                            case 4: commands = 147; break;
                            case 5: commands = 148; break;
                        }
                        addMessage(commands, -1, 5);
                        break;
                }
                //refresh the last item with the points left
                if (macro && stage < 0){
                    screen.getItem(screen.getItemCount() - 1).setText(new StringBuffer().append(Commander.getText(132)).append(" ").append(coinCount).toString(),
                            screen.getItem(screen.getItemCount() - 1).getIcon());
                }
            }if (screen.spacing == 59 && pageTable.length > 1){
                switch (key){
                    case 3:
                    case 14:
                        // Unlike the other lists, paging stops at the first and last page instead
                        // of wrapping. The screen is rebuilt even when the index did not move.
                        if (entryIndex > 0){
                            entryIndex--;
                        }else{
                            entryIndex= (byte)0;}
                        buildScreen(59);
                        break;
                    case 4:
                    case 16:
                        if (entryIndex < pageTable.length - 1){
                            entryIndex++;
                        }else{
                            entryIndex= (byte)(pageTable.length - 1);}
                        buildScreen(59);
                        break;
                }
            }if (screen.spacing == 17 && adCount > 1){
                switch (key){
                    case 3:
                    case 14:
                        //skip empty entries; wrapping around ends the search
                        do {
                            if (cursor > 0){
                                cursor--;
                            }else{
                                // After the wrap the loop ends at once, so the last entry is shown
                                // even when its column is null.
                                cursor = (byte)(adDescriptions.length -1);
                                break;}
                        }while (adDescriptions[cursor][columnIndex] == null);
                        buildScreen(17);
                        break;
                    case 4:
                    case 16:
                        do{
                            if (cursor < adDescriptions.length -1){
                                cursor++;
                            }else{
                                // Likewise, the first entry is taken after a wrap without checking
                                // for null.
                                cursor= 0;
                                break;}
                        }while (adDescriptions[cursor][columnIndex] == null);
                        buildScreen(17);
                        break;
                }
            }
            // Every key still reaches the screen after the changes above. This reads the field, so
            // the key goes to whatever activeScreen holds after the rebuilds.
            activeScreen.handleKey(key);
        }else if (phase2 == 4){
            switch (key){
                case 1:
                case 12:
                    // The cursor moves only in gameState 0 with controlKey 8 and iconRow -1. The
                    // PuzzleGame handler below gets the key either way.
                    if (gameState == 0 && controlKey == 8 && iconRow == -1){
                        navigateCursor(1);
                    }
                    // At most one branch runs for a given background value. Modes 0, 2 and 3 get a
                    // direction code from 1 to 4, while mode 1 gets the raw key code.
                    if (background == 0){
                        PuzzleGame.onSequenceKey(1);
                    }if (background == 2){
                        PuzzleGame.onMazeKey(1);
                    }if (background == 3){
                        PuzzleGame.onRhythmKey(1);
                    }if (background == 1){
                        PuzzleGame.onSlotKey(key);
                    }
                    break;
                case 2:
                case 18:
                    if (gameState == 0 && controlKey == 8 && iconRow == -1){
                        navigateCursor(2);
                    }
                    if (background == 0){
                        PuzzleGame.onSequenceKey(2);
                    }if (background == 2){
                        PuzzleGame.onMazeKey(2);
                    }if (background == 3){
                        PuzzleGame.onRhythmKey(2);
                    }if (background == 1){
                        PuzzleGame.onSlotKey(key);
                    }
                    break;
                case 3:
                case 14:
                    if (gameState == 0 && controlKey == 8){
                        if (iconRow == -1){
                            navigateCursor(3);
                        }else if (scoreVisible){
                            if (bonusStep > 0){
                                bonusStep--;
                            }else{
                                bonusStep = 4;}
                        }
                    }
                    if (background == 1){
                        PuzzleGame.onSlotKey(key);
                    }if (background == 0){
                        PuzzleGame.onSequenceKey(3);
                    }if (background == 2){
                        PuzzleGame.onMazeKey(3);
                    }if (background == 3){
                        PuzzleGame.onRhythmKey(3);
                    }
                    break;
                case 4:
                case 16:
                    if (gameState == 0 && controlKey == 8){
                        if (iconRow == -1){
                            navigateCursor(4);
                        }else if (scoreVisible){
                            if (bonusStep < 4){
                                bonusStep++;
                            }else{
                                bonusStep = 0;}
                        }
                    }
                    if (background == 1){
                        PuzzleGame.onSlotKey(key);
                    }if (background == 0){
                        PuzzleGame.onSequenceKey(4);
                    }if (background == 2){
                        PuzzleGame.onMazeKey(4);
                    }if (background == 3){
                        PuzzleGame.onRhythmKey(4);
                    }
                    break;
                case 5:
                    // Key 5 only sets dirty; nothing else reacts to it here.
                    dirty = true;
                    break;
                case 6:
                    if (controlKey == 1){
                        // bonusSprites is fixed once the class is loaded, so difficulty3 always
                        // gets the same value here: 0 with sprites, 1 without.
                        difficulty3 = (byte)(bonusSprites!=null?0:1);
                        lastEventTime = 0;
                        if (bonusSprites!=null){
                            cardStyle = 0;
                            cardTimer = 0;
                        }
                    }else if (controlKey == 5){
                        // The byte cast wraps, so a cardCount of 127 gives -128.
                        maxStep = (byte)(cardCount+1);
                        drawHeader();
                    }
                    break;
                case 7:
                case 15:
                    if (gameState == 0 && controlKey == 8){
                        // An entry opens (handleSoftKey) only when iconRow is -1 and iconState is
                        // above 0. In every other case scoreVisible decides whether activateOption
                        // runs.
                        if (iconRow == -1 && iconState > 0){
                            handleSoftKey(iconIndex);
                        }else if (scoreVisible){
                            activateOption();
                        }
                    }
                    // Only mode 3 receives key 7.
                    if (background == 3){
                        PuzzleGame.onRhythmKey(7);
                    }
                    break;
            }
        }
    }

    /**
     * Returns 0 on every path.
     */
    public final int tick(int token) {
        // While a bonus countdown runs, the whole frame is skipped, including advancing the active
        // menu.
        if (bonusSprites != null && cardTimer > 0) {
            return 0;
        }
        if (activeScreen != null) {
            if (activeScreen.spacing == 34 || activeScreen.spacing == 35 || activeScreen.spacing == 36) {
                dismissMessage();
            }
            // Menus 34 and 35 always animate. Other menus animate unless phase2 is 4 or the
            // menu is 36.
            if ((phase2 != 4 && activeScreen.spacing != 36) || activeScreen.spacing == 34 || activeScreen.spacing == 35) {
                counter2 += Commander.frameTime;
                final int ANIM = 4;
                // The threshold is in frameTime units (ms): 4 * 15 = 60 for the blinking menus 34
                // and 35, and 4 * 60 = 240 for all others.
                int max = (activeScreen.spacing != 34 && activeScreen.spacing != 35) ? (ANIM * 60) : (ANIM * 15);
                if (counter2 > max
                ) {
                    if (activeScreen.spacing == 34 || activeScreen.spacing == 35) {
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
            activeScreen.updateAnimation();
            activeScreen.paint();
        }
        // The || makes activeScreen.spacing read only when activeScreen is non-null. On the
        // finished last stage, the game and effects keep updating behind menu 39.
        if ((activeScreen == null) || ((stage == 9 && boardDone)
                && cellStates[0] != 0 && activeScreen.spacing == 39)) {
            if (phase2 == 2) {
                return 0;
            } else if (phase2 == 4) {
                // A dirty screen is rebuilt instead of updating the game, so no game or effect
                // update happens that frame.
                if (dirty) {
                    buildScreen(28);
                    Commander.clearKeys();
                } else {
                    if (gameState == 0) {
                        // dealt is cleared right after command 57 (the next round phase) is
                        // posted, so it is posted once per deal.
                        if (dealt) {
                            dealt = false;
                            Commander.setState(0x39);
                        }
                        // A prompt is built only while chosenSlot is negative. Each case 0 to 4
                        // and the stage-5-and-up branch set it to a non-negative index, so the
                        // next frame builds no second prompt. If choice2 is outside 0 to 4,
                        // chosenSlot stays negative and labelId stays -1.
                        if (controlKey == 2 && chosenSlot < 0) {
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
                                        options[0] = Commander.formatText(altPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableC[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(altPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableC[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 1:
                                        chosenSlot = Math.abs(nextRandom() % codeTable5.length);
                                        labelId = codeTable5[chosenSlot];
                                        options[0] = Commander.formatText(codeTablePairs4[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableD[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(codeTablePairs4[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableD[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 2:
                                        chosenSlot = Math.abs(nextRandom() % armorIds.length);
                                        labelId = armorIds[chosenSlot];
                                        options[0] = Commander.formatText(armorPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableE[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(armorPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableE[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 3:
                                        chosenSlot = Math.abs(nextRandom() % codeTable7.length);
                                        labelId = codeTable7[chosenSlot];
                                        options[0] = Commander.formatText(codeTablePairs6[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableF[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(codeTablePairs6[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableF[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    case 4:
                                        chosenSlot = Math.abs(nextRandom() % codeTable8.length);
                                        labelId = codeTable8[chosenSlot];
                                        options[0] = Commander.formatText(codeTablePairs7[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableG[chosenSlot][sel ? 1 : 0]]) + ")"});
                                        options[1] = Commander.formatText(codeTablePairs7[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableG[chosenSlot][sel ? 0 : 1]]) + ")"});
                                        break;
                                    default:
                                        break;
                                }
                            } else if (stage >= 5 && units[0][7 + stage - 5] >= 5 && Math.abs(nextRandom() % 3) == 0) {
                                chosenSlot = stage - 5;
                                labelId = animIds[chosenSlot];
                                options[0] = Commander.formatText(animPairs[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableB[chosenSlot][sel ? 1 : 0]]) + ")"});
                                options[1] = Commander.formatText(animPairs[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableB[chosenSlot][sel ? 0 : 1]]) + ")"});
                                bonusFlag = true;
                            } else {
                                // Entries of extraData index codeTable2, frameRanges and
                                // pathTableA, so they must be 0 to 13.
                                int rnd = Math.abs(nextRandom() % extraData.length);
                                chosenSlot = extraData[rnd];
                                labelId = codeTable2[chosenSlot];
                                options[0] = Commander.formatText(frameRanges[chosenSlot][sel ? 1 : 0], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableA[chosenSlot][sel ? 1 : 0]]) + ")"});
                                options[1] = Commander.formatText(frameRanges[chosenSlot][sel ? 0 : 1], new String[]{"(+1 " + Commander.getText(actionLabelIds[pathTableA[chosenSlot][sel ? 0 : 1]]) + ")"});
                            }

                            if (barIcons != null) {
                                icon = barIcons[cachedValue];
                            }

                            addMessage(labelId, icon, options, 1);
                        } else if (controlKey == 1) {
                            // lastEventTime counts down by frameTime. Each expiry with difficulty3
                            // above zero restarts it at 3000.
                            lastEventTime -= Commander.frameTime;
                            if (difficulty3 > 0 && lastEventTime <= 0) {
                                // With bonusSprites present, difficulty3 is not decremented here.
                                // It is decremented at the end of the following bonus phase.
                                if (bonusSprites != null) {
                                    cardStyle = 0;
                                    cardTimer = 1000;
                                } else {
                                    difficulty3--;
                                    if (difficulty3 <= 0) {
                                        controlKey = 2;
                                        drawHeader();
                                    }
                                }

                                lastEventTime = 3000;
                            }

                            // This runs only after the 1000 timer from phase 0 has run out,
                            // because the early return at the top skips frames while cardTimer is
                            // positive. When difficulty3 reaches zero, controlKey becomes 2 and
                            // prompts start next frame.
                            if (bonusSprites != null && cardTimer <= 0 && cardStyle == 0) {
                                cardStyle = 1;
                                cardTimer = 1000;
                                --difficulty3;
                                if (difficulty3 <= 0) {
                                    controlKey = 2;
                                    drawHeader();
                                }
                            }
                        } else if (controlKey == 5 && maxStep == cardCount + 1 && !boardDone) {
                            if (stage < 9) {
                                StringBuffer names = new StringBuffer();

                                for (byte slot = 0; slot < cellStates.length; ++slot) {
                                    if (cellStates[slot] != 0) {
                                        // units[x][0] selects one of the two rows of
                                        // codeTablePairs8 and must be 0 or 1. units[x][6] selects
                                        // a column and must be 0 to 8.
                                        names.append(Commander.getText(codeTablePairs8[units[cellStates[slot]][0]][units[cellStates[slot]][6]]));
                                    } else {
                                        // A zero entry in cellStates stands for units[0], whose
                                        // name comes from iconFrames, so units[0][6] must be 0 to
                                        // 5.
                                        names.append(Commander.getText(iconFrames[units[0][0]][units[0][6]]));
                                    }

                                    // The separator goes between names only, never after the last
                                    // one.
                                    if (slot < cellStates.length - 1) {
                                        names.append(", ");
                                    }
                                }

                                addMessage(254, -1, new String[]{names.toString()}, 0);
                            } else {
                                String name = null;
                                // randomizeEmblems runs only when cellStates[0] is non-zero, after
                                // the name has been read from units[0].
                                if (cellStates[0] != 0) {
                                    name = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
                                    randomizeEmblems((byte) 0);
                                } else {
                                    name = Commander.getText(codeTablePairs8[units[1][0]][units[1][6]]);
                                }

                                addMessage(427, -1, new String[]{name}, 0);
                            }

                            boardDone = true;
                        }

                        // Each effect is relaunched with 25 particles only once its startTime has
                        // gone negative, so bursts repeat while this end state lasts.
                        if (stage == 9 && controlKey == 5 && boardDone && cellStates[0] != 0) {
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

                    // disabled skips the background update and updateTimers, but the effects below
                    // still update.
                    if (!disabled) {
                        // A background value outside 0 to 4 runs no updater, but updateTimers still
                        // runs.
                        if (background == 0) {
                            PuzzleGame.updateSequenceGame();
                        } else if (background == 4) {
                            PuzzleGame.updateNoteGame();
                        } else if (background == 3) {
                            PuzzleGame.updateRhythmGame();
                        } else if (background == 2) {
                            PuzzleGame.updateMazeGame();
                        } else if (background == 1) {
                            PuzzleGame.updateSlotGame();
                        }

                        updateTimers();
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

                    // The message is dismissed every game frame here. A pending jingle in
                    // lastAction2 is played once and reset to -1.
                    dismissMessage();
                    if (lastAction2 > -1) {
                        Commander.playMusic(lastAction2, 1);
                        lastAction2 = -1;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

	/**
	 * Update type 1 draws a game frame, type 2 repaints the screen, and phase2 2 shows prompts
	 * instead. The method always returns 0.
	 */
	public final int updateAndDraw(int nElapsedTicks, int nUpdateType) {
		//Acquire the Graphics.
		Graphics g = Commander.getGraphics();

		if (phase2 == 2) {
			//If there is no update prompt to be shown...
			if (this.index < 0) {
				paintScreen(g);

				//Update the displayed screen.
				advancePage();
			} else {
				//Fill in the background according to the current prompt.
				g.setColor(backgroundColors[this.index]);
				g.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);

				//Draw the prompt image centered.
				int imgId = confirmIds[this.index];
				// Centers the image using info 0 and 1 as its size and adds info 2 and 3 as
				// offsets. On a 240 wide screen, a size of 100 gives x 70 plus the offset.
				Commander.drawFrame(
					((Commander.screenWidth - Commander.getImageSize(imgId, 0)) / 2) + Commander.getImageSize(imgId, 2),
					((Commander.screenHeight - Commander.getImageSize(imgId, 1)) / 2) + Commander.getImageSize(imgId, 3),
					imgId, 0, false);

				//If the displaying time for the image is over...
				if ((System.currentTimeMillis() - this.startTime) > timeouts[this.index]) {
					//Update the displayed screen.
					advancePage();
				}
			}
		} else if (nUpdateType == 1) {
			// Game drawing needs phase2 4, a nonzero controlKey and active unset. The menu refresh
			// and transition below run regardless.
			if ((phase2 == 4) && (controlKey != 0) && (!active)) {
				Graphics g2 = Commander.getGraphics();

				// While disabled or while a menu is open, the whole screen is repainted every
				// frame.
				if ((disabled) || (this.activeScreen != null)) {
					//The entire screen is updated.
					needsRedraw = true;
				}

				if (gameState == 0) {
					// controlKey 7 and 8 skip the background and status bar here. controlKey 8
					// draws them in the background block below instead.
					if ((controlKey != 7) && (controlKey != 8)) {
						//Draw the background.
						drawBackground(g2);

						//Draw the status bar.
						drawStatusBar();

						if ((stage != 1) && (stage != 2)) {
							if ((stage == 9) && (boardDone) && (cellStates[0] != 0)) {
								PuzzleGame.hitEffect.draw();
								PuzzleGame.burstEffect.draw();
								PuzzleGame.comboEffect.draw();
							}
						} else {
							int[] aTileX = new int[] {
								centerX - 23, centerX + 23, centerX - 47, centerX + 47
							};
							int[] aTileY = new int[] {
								centerY - 11, centerY - 11, centerY, centerY
							};
							// Only four positions exist, so bonusData must hold at most four
							// entries or the lookup runs past the arrays.
							for (byte nCell = 0; nCell < bonusData.length; nCell++) {
								drawUnitFrom(aTileX[nCell], aTileY[nCell], nCell, bonusData);
							}
						}

						if ((controlKey != 1) && (controlKey != 5)) {
							drawFirstUnit(centerX, centerY);
						}
					}

					switch (controlKey) {
						case 1: {
							//Create the information box only when no menu is shown.
							highlightItem = null;
							if (this.activeScreen == null) {
								highlightItem = new ListMenu();
								highlightItem.setTitle("", -1, 1);
								highlightItem.setStyleValue(9, 86);
							}
							StringBuffer textPrefix = new StringBuffer();
							int[] aTileX, aTileY;

							switch (stage) {
								case 3:
								case 4:
									{
										int nTileOffsetX = centerX + 9;
										int nTileOffsetY = centerY + 22;
										aTileX = new int[] {
											nTileOffsetX - 57, nTileOffsetX - 19, nTileOffsetX + 19,
											nTileOffsetX - 38, nTileOffsetX, nTileOffsetX + 38
										};
										aTileY = new int[] {
											nTileOffsetY - 11, nTileOffsetY - 11, nTileOffsetY - 11,
											nTileOffsetY, nTileOffsetY, nTileOffsetY
										};

										// Of the six positions, the first three hold bonusData
										// units and the last three (3 + i) hold units 0 to 2.
										for (byte nCornerTileIndex = 0; nCornerTileIndex < 3; nCornerTileIndex++)
										{
											drawUnitFrom(aTileX[nCornerTileIndex], aTileY[nCornerTileIndex], nCornerTileIndex, bonusData);
										}

										for (byte nCardTileIndex = 0; nCardTileIndex < 3; nCardTileIndex++)
										{
											drawUnit(aTileX[3 + nCardTileIndex], aTileY[3 + nCardTileIndex], nCardTileIndex);
										}
										break;
									}
								case 5:
								case 6:
									{
										int nBasePosOffsetX = centerX - 19;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 38, nBasePosOffsetX, nBasePosOffsetX + 38, nBasePosOffsetX + 76
										};
										aTileY = new int[] {
											nBasePosOffsetY - 11, nBasePosOffsetY, nBasePosOffsetY, nBasePosOffsetY - 11
										};

										//The first tile shown depends on the difficulty.
										int nCornerTileIdBegin = 0;
										if (difficulty3 == 3) {
											nCornerTileIdBegin = 8;
										} else if (difficulty3 == 2) {
											nCornerTileIdBegin = 4;
										}

										for (byte nTileIndex = 0; nTileIndex < 4; nTileIndex++)
										{
											drawUnit(aTileX[nTileIndex], aTileY[nTileIndex], (byte)(nTileIndex + nCornerTileIdBegin));

											String strTileInfoText;
											// Only overall index 0 uses iconFrames, which has 6
											// columns; the others use codeTablePairs8, which has
											// 9. In both, units[i][0] picks row 0 or 1 and
											// units[i][6] picks the column.
											if (nTileIndex + nCornerTileIdBegin != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex + nCornerTileIdBegin][0]][units[nTileIndex + nCornerTileIdBegin][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											// Entries are separated by commas. After the fourth
											// entry, ".." is appended only when difficulty3 is
											// above 1.
											if (nTileIndex < 3) {
												textPrefix.append(", ");
											} else if (difficulty3 > 1) {
												textPrefix.append("..");
											}
										}
										break;
									}
								case 7:
									{
										int nBasePosOffsetX = centerX - 19;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 19, nBasePosOffsetX + 19, nBasePosOffsetX + 57,
											nBasePosOffsetX, nBasePosOffsetX + 38
										};
										aTileY = new int[] {
											nBasePosOffsetY - 11, nBasePosOffsetY - 11, nBasePosOffsetY - 11,
											nBasePosOffsetY, nBasePosOffsetY
										};

										for (byte nTileIndex = 0; nTileIndex < 5; nTileIndex++)
										{
											drawUnit(aTileX[nTileIndex], aTileY[nTileIndex], nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex][0]][units[nTileIndex][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 4) {
												// A line break after the third entry splits the five
												// names into lines of three and two.
												textPrefix.append(((nTileIndex != 2) ? ", " : ",\n "));
											}
										}
										break;
									}
								case 8:
									{
										int nBasePosOffsetX = centerX;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 38, nBasePosOffsetX, nBasePosOffsetX + 38
										};

										for (byte nTileIndex = 0; nTileIndex < 3; nTileIndex++)
										{
											drawUnit(aTileX[nTileIndex], nBasePosOffsetY, nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[nTileIndex][0]][units[nTileIndex][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 2)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								case 9:
									{
										int nBasePosOffsetX = centerX;
										int nBasePosOffsetY = centerY;
										aTileX = new int[] {
											nBasePosOffsetX - 19, nBasePosOffsetX + 19
										};

										for (byte nTileIndex = 0; nTileIndex < 2; nTileIndex++)
										{
											drawUnit(aTileX[nTileIndex], nBasePosOffsetY, nTileIndex);

											String strTileInfoText;
											if (nTileIndex != 0) {
												strTileInfoText = Commander.getText(codeTablePairs8[units[1][0]][units[1][6]]);
											} else {
												strTileInfoText = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
											}
											textPrefix.append(strTileInfoText);
											if (nTileIndex < 1)
											{
												textPrefix.append(", ");
											}
										}
										break;
									}
								default:
									break;
							}

							if (highlightItem != null)
							{
								if (stage >= 5)
								{
									// The card count line is left out for stage 5 below difficulty
									// 3 and for stage 6 below difficulty 2. From stage 7 on it is
									// always shown.
									if (((stage != 5) || (difficulty3 >= 3)) && ((stage != 6) || (difficulty3 >= 2))) {
										highlightItem.addItem(new MenuItem(Commander.formatText(169,
											new String[] { String.valueOf(cardCount) }), -1, highlightItem, -1));
									}
									highlightItem.addItem(new MenuItem(textPrefix.toString(), -1, highlightItem, -1));
								}
								else
								{
									highlightItem.addItem(new MenuItem(Commander.getText(159), -1, highlightItem, -1));
								}
								highlightItem.setLayoutValue(3, 32);
								// Items are added before getRegionHeight is read, so the box height
								// includes them. The box's bottom then sits on the bottom margin:
								// for a 320 high screen, 60 high box and 8 margin, y is 252.
								highlightItem.setLayoutValue(10, Commander.screenHeight - (highlightItem.getRegionHeight(1) + Commander.getBottomMargin()));
								highlightItem.setLayoutValue(2, 0);
								highlightItem.paint();
							}
							break;
						}
						case 5:
							drawSquadAndBars();
							break;

						case 8:
							// Confirm mode takes precedence, and the HUD is drawn only when no
							// background is selected.
							if (scoreVisible) {
								drawOptions();
								break;
							}
							if (background == -1) {
								drawHud();
							}
							break;

						default:
							break;
					}//end::switch(controlKey)
				}

				if (background != -1) {
					if ((gameState == 1) || (controlKey == 8)) {
						//Draw the background.
						drawBackground(g2);
					}

					switch (background) {
						case 0:
							PuzzleGame.drawSequenceGame();
							if ((gameState == 1) || (controlKey == 8)) {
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
							if ((gameState == 1) || (controlKey == 8)) {
								drawFirstUnit(centerX, centerY);
							}
							Commander.drawFrame(centerX, centerY, 619, 0, false);
							PuzzleGame.drawNoteGame(g2);
							break;

						default:
							break;
					}

					if ((gameState == 1) || (controlKey == 8)) {
						//Draw the status bar.
						drawStatusBar();
					}

					// Cleared only after a background was drawn. With background -1 the flag keeps
					// its value.
					needsRedraw = false;
				}

				// Effects are hidden while the screen is suspended (dirty).
				if ((background != -1) && (!this.dirty)) {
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
			if ((bonusSprites != null) && (cardTimer > 0)) {
				cardTimer -= Commander.frameTime;

				//Pick the frame from the remaining time; cardStyle 0 plays it backwards.
				int nNextFrameIndex = ((cardTimer * bonusSprites.length) - 1) / 1000;
				if (cardStyle == 0) {
					// cardStyle 0 mirrors the index, so 1000 ms left with 5 frames gives frame 0
					// instead of 4, and the sequence runs from first to last as time runs out.
					nNextFrameIndex = (bonusSprites.length - 1) - (((cardTimer * bonusSprites.length) - 1) / 1000);
				}

				if ((nNextFrameIndex >= 0) && (nNextFrameIndex < bonusSprites.length)) {
					drawTiles(0, 0, Commander.screenWidth, Commander.screenHeight, bonusSprites[nNextFrameIndex], g);
				}
			}
		} else if (nUpdateType == 2) {
			paintScreen(g);
		}

		return 0;
	}//end method updateAndDraw()

	/**
	 * Types are checked separately: 0 draws text, 1 draws a sprite chosen by anchor, and 2 draws a
	 * sprite only for index 0 or 1. Any other value draws nothing.
	 */
	public static void drawLabel(int nIndex, String s, int nType, int x, int y, int nAnchor) {
		if (nType == 1) {
			// (nAnchor | 0x10) equals 16 only when nAnchor is 0 or 16; any other anchor picks
			// sprite 485.
			Commander.drawImage(x, y, ((nAnchor | 0x10) == 16) ? 486 : 485, nAnchor, 0);
		}
		if (nType == 2) {
			if (nIndex == 0) {
				Commander.drawImage(x, y, 0, nAnchor, 0);
			} else if (nIndex == 1) {
				Commander.drawImage(x, y, 1, nAnchor, 0);
			}
		}
		if (nType == 0) {
			Commander.setFont(83, 1);
			Commander.setTextColor(0, 0xFFFFFF);
			Commander.setTextColor(1, 0x000000);
			Commander.drawString(s, 0, s.length(), x, y, nAnchor);
		}
	}

	public static int getBorderWidth()
	{
		//Return the width of the wider soft key with margins.
		final int BORDER_MARGIN = 4;
		int nBorderWidth1 = 0;
		int nBorderWidth2 = 0;
		/* Acquire the width of each soft key that exists.
		 * Then return the width of the larger one among the
		 * two soft keys. */
		//Acquire the width of soft key 0.
		if (Commander.getSoftKeyType(0) > 0 || Commander.getSoftKeyLabel(0) != null) {
			if (Commander.getSoftKeyType(0) > 0) {
				switch (Commander.getSoftKeyType(0)) {
					case 1:
						nBorderWidth1 = 7;
						break;

					case 2:
						nBorderWidth1 = 11;
						break;
				}
			} else {
				// A soft key with a label but no type takes the height of font 83.
				nBorderWidth1 = Commander.getFontHeight(83);
			}
		}
		//Acquire the width of soft key 1.
		if (Commander.getSoftKeyType(1) > 0 || Commander.getSoftKeyLabel(1) != null) {
			if (Commander.getSoftKeyType(1) > 0) {
				switch (Commander.getSoftKeyType(1)) {
					case 1:
						nBorderWidth2 = 7;
						break;

					case 2:
						nBorderWidth2 = 11;
						break;
				}
			} else {
				nBorderWidth2 = Commander.getFontHeight(83);
			}
		}

		// Takes the wider of the two soft keys plus the margin. A type 2 soft key facing an absent
		// one gives 11 + 4 = 15. Soft key types other than 1 or 2 add 0.
		return ((nBorderWidth1 > nBorderWidth2) ? nBorderWidth1 : nBorderWidth2) + BORDER_MARGIN;
	}

	/**
	 * Event 1 loads resources and ad properties, event 3 pauses and saves the open menu, and event
	 * 2 resumes.
	 */
	public final void handleEvent(int nEvent) {
		if (nEvent == 1) {
			counter2 = 0;
			// One byte per 12 pixel column plus one for the remainder; a 240 wide screen gives 21.
			buffer2 = new byte[Commander.screenWidth / 12 + 1];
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
				Vector vector = new Vector(codes.length);
				// Slots 0 to 3 are probed for every code; an image, a description or a URL
				// registers it. The contains check adds each locale once, and columnIndex records
				// the position of the code equal to currentText.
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
						if (value != null && !vector.contains(code)) {
							vector.addElement(code);
							if (code.equals(currentText)) {
								columnIndex = vector.indexOf(code);
							}
						}
					}
				}
				if (vector.isEmpty()) {
					adLocales = null;
				} else {
					adLocales = new String[vector.size()];
					vector.copyInto(adLocales);
					vector.removeAllElements();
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

		if (nEvent == 3) {
			if (phase2 == 4) {
				// && binds tighter than ||, so menu 48 is saved whatever active is, while menu 39
				// is saved only when active is not set.
				if (activeScreen != null && (activeScreen.spacing == 48 || activeScreen.spacing == 39 && !active)) {
					lastMenuId = activeScreen.spacing;
					Commander.clearKeys();
					buildScreen(28);
				}
				dirty = true;
			} else if (phase2 == 3 && buffer.spacing != 12 && buffer.spacing != 14 && buffer.spacing != 31) {
				Commander.clearKeys();
				// For menus 34, 35, 36 and 39, lastMenuId falls back to lastScreenId, and
				// lastMenuIndex and mapIndex keep their earlier values.
				if (activeScreen.spacing != 34 && activeScreen.spacing != 35 && activeScreen.spacing != 36 && activeScreen.spacing != 39) {
					//Remember the menu so it can be restored.
					lastMenuId = activeScreen.spacing;
					lastMenuIndex = activeScreen.getFocusIndex();
					mapIndex = activeScreen.scrollOffset;
				} else {
					disabled = false;
					lastMenuId = lastScreenId;
				}
				buildScreen(31);
			}
		}

		// Event 2 is ignored in phases 1 and 2. In phase 4 with no menu open, the screen only
		// stays suspended and nothing is rebuilt.
		if (nEvent == 2 && phase2 != 1 && phase2 != 2) {
			if (phase2 == 4 && activeScreen == null) {
				dirty = true;
				return;
			}
			// Rebuilds lastScreenId only when controlKey is 0 or active is set; otherwise the
			// current menu stays as it is. controlKey is also 0 on the menus after a start with no
			// save or with one saved at the end of creation, before any of 34 to 36 was built:
			// lastScreenId 0 then keeps menu 31.
			if ((controlKey == 0 || active) && lastScreenId != 0) {
				disabled = false;
				buildScreen(lastScreenId);
			}
		}
	}

    // Handles a menu command; commands done in several steps are called with arg1 = 0, 1, ...
    // and return the next step to run, or 0 when done.
    public final int onCommand(int commandId, int arg1) {
        switch (commandId) {
            case 0:
                Commander.setState(2);
                return 0;
            case 1:
                // Steps 0 to buttonIds.length - 1 require one intro resource each, and the step
                // after the last sets menu keys and loads data. With two entries, steps 0 and 1
                // require and step 2 finishes.
                if (arg1 >= 0 && arg1 < buttonIds.length) {
                    if (arg1 == 0) {
                        this.index = -1;
                        phase2 = 2;
                    }
                    Commander.requireResource(buttonIds[arg1]);
                    return arg1 + 1;
                }
                if (arg1 == buttonIds.length) {
                    setMenuKeys();
                    loadGameData();
                    return 0;
                }
                return 0;
            case 2:
                if (arg1 == 0) {
                    Commander.releaseResource(45);
                    Commander.releaseResource(46);
                    return 1;
                }
                if (arg1 == 1) {
                    Commander.requireResource(45);
                    Commander.requireResource(46);
                    return 2;
                }
                if (arg1 == 2) {
                    // Screen 12, or no screen at all, leaves the menus: the screen reference is
                    // dropped, the engine is cleared and command 1 is posted. Any other screen goes
                    // back to menu 16.
                    if (activeScreen != null && activeScreen.spacing != 12) {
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
                if (arg1 == 0) {
                    Commander.stopMusic();
                    loadGameData();
                    Commander.releaseResource(42);
                    Commander.releaseResource(6);
                    Commander.releaseResource(21);
                    Commander.releaseResource(46);
                    Commander.releaseResource(64);
                    Commander.requireResource(41);
                    // Command 9 leaves stage at -1, so a fresh game in mode 0 gets the level keys
                    // for screens 34 to 36. Mode 1 instead starts with phase -1 and tab keys.
                    if (gameState == 0 && stage < 0) {
                        setLevelKeys();
                    } else if (gameState == 1) {
                        controlKey = -1;
                        setTabKeys();
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    background = -1;
                    // In mode 0 with no progress, the save is reset and screen 34 opens, the first
                    // of the 34, 35, 36 sequence driven by command 38; with progress, command 57
                    // is posted. Mode 1 runs whichever start routine mode names.
                    if (gameState == 0) {
                        if (stage < 0) {
                            resetSaveData();
                            blinkLevel = 0;
                            paused = false;
                            controlKey = 0;
                            scratchF = 0;
                            buildScreen(34);
                            Commander.playMusic(65, -1);
                            return 0;
                        }
                        Commander.setState(57);
                    } else if (mode > -1) {
                        switch (mode) {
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
                    // mode is cleared after any dispatch, so a later command 52 finds -1 and does
                    // not rerun the routine.
                    mode = -1;
                    dirty = false;
                    phase2 = 4;
                    resetScreen();
                    return 0;
                }
                return 0;
            // This wipes progress. Stage -1 makes command 6 treat the next start as new, and the
            // per-stage data is dropped before saveGameData runs.
            case 9:
                stage = -1;
                flagK = -1;
                flagL = -1;
                resetSaveData();
                bonusData = null;
                activeUnit = -1;
                extraData = null;
                pageTable = null;
                saveGameData();
                cellFlags = null;
                // musicEnabled is consumed here. When it is set, it is cleared, gameState goes back
                // to 0 and command 6 is posted instead of building menu 15.
                if (musicEnabled) {
                    gameState = 0;
                    musicEnabled = false;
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
                if (arg1 == 0) {
                    Commander.setSoundOn(!Commander.isSoundOn());
                    Commander.setMusicOn(!Commander.isMusicOn());
                    MenuItem menuItem = activeScreen.getSelectedItem();
                    menuItem.setText(Commander.getText(Commander.isSoundOn() ? 20 : 21), menuItem.getIcon());
                    if (Commander.isSoundOn()) {
                        return 1;
                    }
                    return 0;
                }
                if (arg1 == 1) {
                    // Music 64 restarts only when dirty is false and phase2 is 3.
                    if (!dirty && phase2 == 3) {
                        Commander.playMusic(64, -1);
                    }
                    return 0;
                }
                return 0;
            case 18: // open the selected link
                try {
                    // If the request or exitApp throws, the exception is dropped and the midlet
                    // keeps running. exitApp is reached only when the request returned.
                    Commander.midlet.platformRequest(adUrls[cursor][columnIndex]);
                    Commander.exitApp();
                } catch (Exception ex) {
                }
                return 0;
            case 44:
                // Step 0 swaps the key set the current phase uses for the level keys. Command 45
                // undoes exactly this swap, so the two branches must stay mirrored.
                if (arg1 == 0) {
                    if (controlKey == 8) {
                        if (background == -1) {
                            clearShopKeys();
                        } else {
                            clearTabKeys();
                        }
                    } else {
                        clearBattleKeys();
                        if (controlKey < 4) {
                            clearMapKeys();
                        } else {
                            clearItemKeys();
                        }
                    }
                    setLevelKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = true;
                    buildScreen(36);
                    return 0;
                }
            case 45:
                // This restores the key set command 44 removed. In phase 8 that is shop keys
                // without a background and tab keys with one. Otherwise it is battle keys plus map
                // keys before phase 4, or item keys from phase 4 on.
                if (arg1 == 0) {
                    clearLevelKeys();
                    if (controlKey == 8) {
                        if (background == -1) {
                            setShopKeys();
                        } else {
                            setTabKeys();
                        }
                    } else {
                        setBattleKeys();
                        if (controlKey < 4) {
                            setMapKeys();
                        } else {
                            setItemKeys();
                        }
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    active = false;
                    resetScreen();
                    return 0;
                }
            case 46:
                // Commands 46 and 47 form the same pair for the shop keys alone: 46 switches to
                // level keys and opens screen 35, and 47 switches back.
                if (arg1 == 0) {
                    Commander.stopMusic();
                    clearShopKeys();
                    setLevelKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = true;
                    buildScreen(35);
                    Commander.playMusic(65, -1);
                    return 0;
                }
            case 47:
                if (arg1 == 0) {
                    clearLevelKeys();
                    setShopKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    active = false;
                    resetScreen();
                    return 0;
                }
            case 57:
                // Step 0 advances the phase and sets the keys for the new one. Step 1 resets the
                // pose fields when play starts and starts the music for the phase reached.
                if (arg1 == 0) {
                    Commander.stopMusic();
                    switch (controlKey) {
                        case -1:
                        case 0:
                            // From phase -1 or 0, stage 0 goes straight to play in phase 2; any
                            // other stage goes to phase 7 with shop keys.
                            if (stage == 0) {
                                setBattleKeys();
                                setMapKeys();
                                controlKey = 2;
                                break;
                            }
                            setShopKeys();
                            controlKey = 7;
                            break;
                        case 2:
                            controlKey = 3;
                            PuzzleGame.initNoteGame();
                            break;
                        case 3: {
                            clearMapKeys();
                            setItemKeys();
                            controlKey = 4;
                            // Moving from phase 3 to 4 turns the round result into per-player
                            // scores, a pass flag and per-category grades.
                            cellIds = new int[cardCount];
                            int percent;
                            // This is the percent of the possible score, with the bonus counted
                            // from stage 1 on. For example 30 + 10 out of 50 + 30 gives 100 * 40 /
                            // 80 = 50. The maxima must not sum to zero.
                            if (stage > 0) {
                                percent = 100 * (PuzzleGame.currentScore + PuzzleGame.sequenceScore)
                                        / (PuzzleGame.bestScore + PuzzleGame.targetScore);
                            } else {
                                percent = 100 * PuzzleGame.currentScore / PuzzleGame.bestScore;
                            }
                            if (stage == 0) {
                                int[] reached = new int[4];
                                for (int k = 0; k < 4; k++) {
                                    if (percent >= thresholds[k]) {
                                        reached[k] = 1;
                                    } else {
                                        reached[k] = 0;
                                    }
                                }
                                chanceIndex = 0;
                                // Category 0 is worth 15 and each other category 10, and 22 is
                                // needed. Category 0 plus any one other (25) passes, as do any
                                // three others (30). Category 0 alone (15) or two others (20)
                                // fail.
                                int points = 15 * reached[0] + 10 * (reached[1] + reached[3] + reached[2]);
                                if (points >= 22) {
                                    chanceIndex = 1;
                                }
                            }
                            int secondBonus = 0;
                            int thirdBonus = 0;
                            // From stage 5 on every player is scored; up to stage 4 only player 0
                            // is.
                            for (int player = 0; player < (stage > 4 ? cardCount : (byte) 1); player++) {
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
                                        chanceIndex = 0;
                                        // Stages 1 to 4 need 50 plus 3 per stage, for example 56
                                        // at stage 2.
                                        if (percent >= 50 + stage * 3) {
                                            chanceIndex = 1;
                                        }
                                    }
                                }
                                cellIds[player] = 0;
                                byte from = 0;
                                byte to = 3;
                                // Stages 1 to 4 score only the active unit's category; other
                                // stages score all four.
                                if (stage > 0 && stage <= 4) {
                                    from = activeUnit;
                                    to = activeUnit;
                                }
                                for (int cat = from; cat <= to; cat++) {
                                    int value;
                                    if (stage > 0) {
                                        value = percent + (cat == 1 ? secondBonus : cat == 2 ? thirdBonus : 0);
                                    } else {
                                        value = percent;
                                    }
                                    cellIds[player] += value;
                                    if (player == 0) {
                                        // Grades split the category range into four steps and
                                        // clamp to 1..5. With a range of 40 to 100 the step is 15:
                                        // 70 gives 1 + 30 / 15 = 3, 100 gives 5, and 20 gives 1 +
                                        // (-20 / 15) = 0, which is clamped to 1.
                                        int gradeStep = (chanceTable[cat][1] - chanceTable[cat][0]) / 4;
                                        rollResults[cat] = (byte) (1 + (value - chanceTable[cat][0]) / gradeStep);
                                        if (rollResults[cat] < 1) {
                                            rollResults[cat] = 1;
                                        } else if (rollResults[cat] > 5) {
                                            rollResults[cat] = 5;
                                        }
                                    }
                                }
                            }
                            // Stages 1 to 4 rate only the active unit. Otherwise a fresh draw
                            // order is made and all four categories are rated.
                            if (stage != 0 && stage <= 4) {
                                levels[activeUnit] = (byte) (rollResults[activeUnit] - 1);
                            } else {
                                fadeLevel = 0;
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
                                    chanceCounters[k] = order[k];
                                }
                                for (int k = 0; k < 4; k++) {
                                    levels[k] = (byte) (rollResults[k] - 1);
                                }
                            }
                            cellLayout = null;
                            pickSlot();
                            break;
                        }
                        case 4:
                            // From stage 5 on, phase 5 adds each player's luck bonus and
                            // eliminates the lowest scorers. Earlier stages go straight to the
                            // results.
                            if (stage > 4) {
                                controlKey = 5;
                                counter = 0;
                                isPlayingSound = true;
                                maxStep = 0;
                                drawHeader();
                                boardDone = false;
                                cellOrder = new int[cardCount];
                                for (byte k = 0; k < cardCount; k++) {
                                    // This uses the same 2.5 percent rule as the stage bonuses,
                                    // applied to the player's score and stat 10.
                                    cellOrder[k] = (units[k][10] * 5 * cellIds[k] >> 1) / 100;
                                }
                                cellCount = 0;
                                // One player is eliminated from stage 8 on, two at stages 6 and 7,
                                // and four at stage 5. cardCount must be at least this count, or
                                // the copy from ranking runs out of bounds.
                                cellStates = new byte[stage >= 8 ? 1 : stage >= 6 ? 2 : 4];
                                for (byte k = 0; k < cellIds.length; k++) {
                                    cellIds[k] += cellOrder[k];
                                    cellCount += cellIds[k];
                                }
                                int[] sorted = new int[cellIds.length];
                                for (byte k = 0; k < cellIds.length; k++) {
                                    sorted[k] = cellIds[k];
                                }
                                byte[] ranking = new byte[cardCount];
                                for (byte k = 0; k < cardCount; k++) {
                                    ranking[k] = k;
                                }
                                // sort scores ascending, keeping the players' indices alongside
                                for (byte pass = 0; pass < cardCount; pass++) {
                                    for (byte k = 0; k < sorted.length - 1; k++) {
                                        // The strict comparison keeps equal scores in index order,
                                        // so on a tie the lower index sorts lower and is
                                        // eliminated first. cardCount passes are enough for a full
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
                                // Player 0 fails only if it is among the cellStates.length lowest
                                // scores.
                                chanceIndex = 1;
                                for (byte k = 0; k < cellStates.length; k++) {
                                    cellStates[k] = ranking[k];
                                    if (cellStates[k] == 0) {
                                        chanceIndex = 0;
                                    }
                                }
                                randomizeEmblems((byte) 1);
                                break;
                            }
                            controlKey = 6;
                            startLevel();
                            break;
                        case 5:
                            controlKey = 6;
                            startLevel();
                            break;
                        case 6:
                            // A pass moves on to phase 7. A first clear below stage 9 also builds
                            // bonus offers, advances the stage and saves it.
                            if (chanceIndex == 1) {
                                if (stage < 9 && cellsReady) {
                                    if (stage < 4) {
                                        // There are four offers at stages 0 and 1 and three at
                                        // stages 2 and 3; stage 4 drops them.
                                        int count = 4;
                                        if (stage >= 2) {
                                            count = 3;
                                        }
                                        bonusData = new byte[count][6];
                                        byte ownIndex = 0;
                                        byte[][] StatePerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0},
                                                {2, 1}, {2, 2}};
                                        byte[][] CostReductionPerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2},
                                                {2, 0}, {2, 1}, {2, 2}};
                                        // This finds the player's own pair. If none matches,
                                        // ownIndex stays 0 and the first pair is the one removed.
                                        for (byte k = 0; k < StatePerStat.length; k++) {
                                            if (StatePerStat[k][0] == units[0][3] && StatePerStat[k][1] == units[0][4]) {
                                                ownIndex = k;
                                            }
                                        }
                                        // The own pair is removed only from the pool of the
                                        // player's type, and each offer removes its pick from its
                                        // pool, so offers of one type never repeat a pair. Each
                                        // pool starts at 9 and loses at most 5, so the modulo
                                        // never sees zero.
                                        if (units[0][0] == 0) {
                                            byte[][] temp = new byte[StatePerStat.length - 1][2];
                                            for (byte k = 0; k < StatePerStat.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    temp[k] = StatePerStat[k];
                                                } else {
                                                    temp[k] = StatePerStat[k + 1];
                                                }
                                            }
                                            StatePerStat = temp;
                                        } else {
                                            byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                            for (byte k = 0; k < CostReductionPerStat.length - 1; k++) {
                                                if (k < ownIndex) {
                                                    temp[k] = CostReductionPerStat[k];
                                                } else {
                                                    temp[k] = CostReductionPerStat[k + 1];
                                                }
                                            }
                                            CostReductionPerStat = temp;
                                        }
                                        for (byte k = 0; k < count; k++) {
                                            bonusData[k][0] = (byte) Math.abs(nextRandom() % 2);
                                            bonusData[k][1] = (byte) Math.abs(nextRandom() % cellIconsA.length);
                                            bonusData[k][2] = (byte) Math.abs(nextRandom() % cellLayerA.length);
                                            if (bonusData[k][0] == 0) {
                                                byte pick = (byte) Math.abs(nextRandom() % StatePerStat.length);
                                                bonusData[k][3] = StatePerStat[pick][0];
                                                bonusData[k][4] = StatePerStat[pick][1];
                                                byte[][] temp = new byte[StatePerStat.length - 1][2];
                                                for (byte m = 0; m < StatePerStat.length - 1; m++) {
                                                    if (m < pick) {
                                                        temp[m] = StatePerStat[m];
                                                    } else {
                                                        temp[m] = StatePerStat[m + 1];
                                                    }
                                                }
                                                StatePerStat = temp;
                                            } else {
                                                byte pick = (byte) Math.abs(nextRandom() % CostReductionPerStat.length);
                                                bonusData[k][3] = CostReductionPerStat[pick][0];
                                                bonusData[k][4] = CostReductionPerStat[pick][1];
                                                byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                                for (byte m = 0; m < CostReductionPerStat.length - 1; m++) {
                                                    if (m < pick) {
                                                        temp[m] = CostReductionPerStat[m];
                                                    } else {
                                                        temp[m] = CostReductionPerStat[m + 1];
                                                    }
                                                }
                                                CostReductionPerStat = temp;
                                            }
                                            bonusData[k][5] = (byte) Math.abs(nextRandom() % cellSideA.length);
                                        }
                                    } else if (stage == 4) {
                                        bonusData = null;
                                    }
                                    // stage is incremented before saveGameData is called.
                                    // cellsReady is reset so this block runs once per clear.
                                    stage++;
                                    saveGameData();
                                    cellsReady = false;
                                }
                                clearBattleKeys();
                                clearItemKeys();
                                setShopKeys();
                                controlKey = 7;
                                break;
                            }
                            // On failure the stage is replayed. From stage 3 on, play starts in
                            // phase 1 with lastEventTime 3000 and difficulty3 1, or 3 at stage 5
                            // and 2 at stage 6. Stages up to 2 start in phase 2, with fresh round
                            // scores at stages 1 and 2.
                            setBattleKeys();
                            setMapKeys();
                            if (stage > 2) {
                                lastEventTime = 3000;
                                difficulty3 = 1;
                                if (stage == 5) {
                                    difficulty3 = 3;
                                } else if (stage == 6) {
                                    difficulty3 = 2;
                                }
                                controlKey = 1;
                                break;
                            }
                            if (stage == 1 || stage == 2) {
                                cacheBuffer = new byte[]{0, 0, 0, 0};
                            }
                            controlKey = 2;
                            break;
                        case 8:
                            // Phase 8 saves and then starts play the same way a failed phase 6
                            // does.
                            saveGameData();
                            clearShopKeys();
                            setBattleKeys();
                            setMapKeys();
                            if (stage > 2) {
                                lastEventTime = 3000;
                                difficulty3 = 1;
                                if (stage == 5) {
                                    difficulty3 = 3;
                                } else if (stage == 6) {
                                    difficulty3 = 2;
                                }
                                controlKey = 1;
                                break;
                            }
                            if (stage != 1 && stage != 2) {
                                controlKey = 2;
                                break;
                            }
                            cacheBuffer = new byte[]{0, 0, 0, 0};
                            controlKey = 2;
                            break;
                        default:
                            break;
                    }
                    // && binds tighter than ||, so resource 42 is required when play is entered for
                    // this stage or when phase 7 is reached.
                    if (stage > 2 && controlKey == 1 || stage <= 2 && controlKey == 2 || controlKey == 7) {
                        Commander.requireResource(42);
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    // The pose fields are reset only when play is entered; other phases keep them.
                    if (stage > 2 && controlKey == 1 || stage <= 2 && controlKey == 2) {
                        cardTop = 0;
                        tierIndex = 0;
                        overlayIndex = 0;
                        cellY = 0;
                        bombs = 0;
                        ammo = 0;
                        cellB = 0;
                        debugMode = false;
                        randomizeEmblems((byte) 1);
                        chosenSlot = -1;
                        actionIndices = null;
                        resetScreen();
                    }
                    // Phases 7 and 8 use music 65, play phases 66, and phases 3 to 5 use 67 to
                    // 69; phase 6 starts none here. All of this is skipped while dirty is set.
                    if (!dirty) {
                        if (controlKey != 7 && controlKey != 8) {
                            if (controlKey != 1 && controlKey != 2) {
                                if (controlKey == 3) {
                                    Commander.playMusic(67, -1);
                                } else if (controlKey == 4) {
                                    Commander.playMusic(68, -1);
                                } else if (controlKey == 5) {
                                    Commander.playMusic(69, -1);
                                }
                            } else {
                                Commander.playMusic(66, -1);
                            }
                        } else {
                            Commander.playMusic(65, -1);
                        }
                    }
                    if (stage > 2 && controlKey == 1 || stage <= 2 && controlKey == 2 || controlKey == 7) {
                        buildScreen(58);
                    }
                    return 0;
                }
            case 51:
                // This returns from phase 8 or the results to phase 7 with shop keys. The turn is
                // finished only outside scoreVisible.
                if (arg1 == 0) {
                    Commander.stopMusic();
                    Commander.releaseResource(42);
                    if (controlKey == 8) {
                        clearTabKeys();
                    } else {
                        clearBattleKeys();
                        clearItemKeys();
                    }
                    setShopKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    background = -1;
                    if (scoreVisible && stage == 1) {
                        addMessage(434, -1, 5);
                    }
                    if (!scoreVisible) {
                        updateRound();
                    }
                    resetScreen();
                    Commander.playMusic(65, -1);
                    return 0;
                }
            case 52:
                if (arg1 == 0) {
                    Commander.stopMusic();
                    if (gameState == 0) {
                        clearShopKeys();
                    }
                    setTabKeys();
                    return 1;
                }
                if (arg1 == 1) {
                    // This runs the start routine chosen by mode, then clears mode. A value of -1,
                    // or any value not listed, runs nothing.
                    switch (mode) {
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
                    mode = -1;
                    return 0;
                }
            case 20:
                // Steps 0 and 1 only pass on to the next step; the work happens in step 2.
                if (arg1 == 0) {
                    return 1;
                }
                if (arg1 == 1) {
                    return 2;
                }
                if (arg1 == 2) {
                    // The locale text is matched against adLocales. With no match, columnIndex
                    // keeps its previous value; with only the plain ad keys adLocales is null and
                    // column 0 holds them.
                    final String lang = Commander.getText(17).toUpperCase();
                    for (int i = 0; adLocales != null && i < adLocales.length; i++) {
                        if (adLocales[i].equals(lang)) {
                            columnIndex = i;
                            break;
                        }
                    }
                    adCount = 0;
                    // adCount counts only entries that have a description in the chosen language.
                    for (int i = 0; i < adDescriptions.length; i++) {
                        if (adDescriptions[i][columnIndex] != null) {
                            adCount++;
                        }
                    }
                    if (adImageProps != null) {
                        for (int i = 0; i < adImageProps.length; i++) {
                            if (adImageProps[i][columnIndex] != null) {
                                // An image that fails to load leaves a null slot instead of
                                // aborting the command.
                                try {
                                    adImages[i][columnIndex] = Image.createImage(adImageProps[i][columnIndex]);
                                } catch (final Exception e) {
                                    adImages[i][columnIndex] = null;
                                }
                            }
                        }
                    }
                    cursor = 0;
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
                if (arg1 == 0) {
                    Commander.setMusicOn(!Commander.isMusicOn());
                    MenuItem menuItem = activeScreen.getSelectedItem();
                    menuItem.setText(Commander.getText(Commander.isMusicOn() ? 22 : 23), menuItem.getIcon());
                    return 0;
                }
                return 0;
            case 32:
                // Step 0 rebuilds the remembered menu. Step 1 restores its position, then resets
                // mapIndex to 0 and lastMenuIndex to -1 so no stale position carries over.
                if (arg1 == 0) {
                    dirty = false;
                    buildScreen(lastMenuId);
                    return 1;
                }
                if (arg1 == 1) {
                    // Menus 34 to 36 go with music 65; all others go with 64.
                    if (lastMenuId != 34 && lastMenuId != 35 && lastMenuId != 36) {
                        Commander.playMusic(64, -1);
                    } else {
                        Commander.playMusic(65, -1);
                    }
                    activeScreen.scrollOffset = mapIndex;
                    activeScreen.setFocusIndex(lastMenuIndex);
                    mapIndex = 0;
                    lastMenuIndex = -1;
                    return 0;
                }
                break;
            case 38:
                // Screens 34, 35 and 36 run in sequence, and this command moves one step forward
                // each time. activeScreen must not be null here.
                if (activeScreen.spacing == 34) {
                    // Fields 7 to 11 are reset and the chosen one gets a single point. activeSlot
                    // is always that field minus 7; for example, choice 1 raises field 9 and sets
                    // slot 2.
                    coinCount = 3;
                    units[0][7] = 0;
                    units[0][10] = 0;
                    units[0][11] = 0;
                    units[0][8] = 0;
                    units[0][9] = 0;
                    switch (choice2) {
                        case 0:
                            units[0][7]++;
                            activeSlot = 0;
                            break;
                        case 1:
                            units[0][9]++;
                            activeSlot = 2;
                            break;
                        case 2:
                            units[0][11]++;
                            activeSlot = 4;
                            break;
                        case 3:
                            units[0][8]++;
                            activeSlot = 1;
                            break;
                        case 4:
                            units[0][10]++;
                            activeSlot = 3;
                            break;
                        default:
                            break;
                    }
                    buildScreen(35);
                } else if (activeScreen.spacing == 35) {
                    buildScreen(36);
                } else if (activeScreen.spacing == 36) {
                    // Creation cannot finish while coins remain; message 131 is shown instead.
                    if (coinCount > 0) {
                        addMessage(131, -1, 5);
                    } else {
                        Commander.stopMusic();
                        byte currentIndex = 0;

                        byte[][] StatePerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
                        byte[][] CostReductionPerStat = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1},
                                {2, 2}};

                        // If no pair matches, currentIndex stays 0 and the first pair is removed.
                        for (byte i = 0; i < StatePerStat.length; i++) {
                            if (StatePerStat[i][0] == units[0][3] && StatePerStat[i][1] == units[0][4]) {
                                currentIndex = i;
                            }
                        }

                        if (units[0][0] == 0) {
                            final byte[][] temp = new byte[StatePerStat.length - 1][2];
                            for (byte i = 0; i < StatePerStat.length - 1; i++) {
                                if (i < currentIndex) {
                                    temp[i] = StatePerStat[i];
                                } else {
                                    temp[i] = StatePerStat[i + 1];
                                }
                            }
                            StatePerStat = temp;
                        } else {
                            final byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                            for (byte i = 0; i < CostReductionPerStat.length - 1; i++) {
                                if (i < currentIndex) {
                                    temp[i] = CostReductionPerStat[i];
                                } else {
                                    temp[i] = CostReductionPerStat[i + 1];
                                }
                            }
                            CostReductionPerStat = temp;
                        }

                        byte[] AgeOptions = new byte[codeTablePairs8[0].length];
                        for (byte i = 0; i < codeTablePairs8[0].length; i++) {
                            AgeOptions[i] = i;
                        }

                        byte[] AgeOptions2 = new byte[codeTablePairs8[1].length];
                        for (byte i = 0; i < codeTablePairs8[1].length; i++) {
                            AgeOptions2[i] = i;
                        }

                        byte[] skillOptions = new byte[collisionMap.length];
                        for (byte i = 0; i < collisionMap.length; i++) {
                            skillOptions[i] = i;
                        }

                        // the other characters get random, distinct slots, icons and stat presets
                        for (byte u = 1; u < units.length; u++) {
                            final boolean canBeAMage = AgeOptions.length > 0
                                    && (cellTopA == null || cellTopA.length < 3 || StatePerStat.length > 0);
                            final boolean canBeAPriest = AgeOptions2.length > 0
                                    && (cellTopA == null || cellTopA.length < 3 || CostReductionPerStat.length > 0);

                            if (canBeAMage && canBeAPriest) {
                                // The type is random when both types are allowed; otherwise it is
                                // the allowed one.
                                units[u][0] = (byte) Math.abs(nextRandom() % 2);
                            } else if (canBeAMage) {
                                units[u][0] = 0;
                            } else {
                                units[u][0] = 1;
                            }

                            units[u][1] = (byte) Math.abs(nextRandom() % cellIconsA.length);
                            units[u][2] = (byte) Math.abs(nextRandom() % cellLayerA.length);

                            if (units[u][0] == 0) {
                                final byte i = (byte) Math.abs(nextRandom() % StatePerStat.length);
                                units[u][3] = StatePerStat[i][0];
                                units[u][4] = StatePerStat[i][1];

                                final byte[][] temp = new byte[StatePerStat.length - 1][2];
                                for (byte j = 0; j < StatePerStat.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = StatePerStat[j];
                                    } else {
                                        temp[j] = StatePerStat[j + 1];
                                    }
                                }
                                StatePerStat = temp;
                            } else {
                                final byte i = (byte) Math.abs(nextRandom() % CostReductionPerStat.length);
                                units[u][3] = CostReductionPerStat[i][0];
                                units[u][4] = CostReductionPerStat[i][1];

                                final byte[][] temp = new byte[CostReductionPerStat.length - 1][2];
                                for (byte j = 0; j < CostReductionPerStat.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = CostReductionPerStat[j];
                                    } else {
                                        temp[j] = CostReductionPerStat[j + 1];
                                    }
                                }
                                CostReductionPerStat = temp;
                            }

                            units[u][5] = (byte) Math.abs(nextRandom() % cellSideA.length);

                            if (units[u][0] == 0) {
                                final byte i = (byte) Math.abs(nextRandom() % AgeOptions.length);
                                units[u][6] = AgeOptions[i];

                                final byte[] temp = new byte[AgeOptions.length - 1];
                                for (byte j = 0; j < AgeOptions.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = AgeOptions[j];
                                    } else {
                                        temp[j] = AgeOptions[j + 1];
                                    }
                                }
                                AgeOptions = temp;
                            } else {
                                final byte i = (byte) Math.abs(nextRandom() % AgeOptions2.length);
                                units[u][6] = AgeOptions2[i];

                                final byte[] temp = new byte[AgeOptions2.length - 1];
                                for (byte j = 0; j < AgeOptions2.length - 1; j++) {
                                    if (j < i) {
                                        temp[j] = AgeOptions2[j];
                                    } else {
                                        temp[j] = AgeOptions2[j + 1];
                                    }
                                }
                                AgeOptions2 = temp;
                            }

                            final byte i = (byte) Math.abs(nextRandom() % skillOptions.length);
                            units[u][7] = collisionMap[skillOptions[i]][0];
                            units[u][8] = collisionMap[skillOptions[i]][1];
                            units[u][9] = collisionMap[skillOptions[i]][2];
                            units[u][10] = collisionMap[skillOptions[i]][3];
                            units[u][11] = collisionMap[skillOptions[i]][4];

                            final byte[] temp = new byte[skillOptions.length - 1];
                            for (byte j = 0; j < skillOptions.length - 1; j++) {
                                if (j < i) {
                                    temp[j] = skillOptions[j];
                                } else {
                                    temp[j] = skillOptions[j + 1];
                                }
                            }
                            skillOptions = temp;
                        }

                        // Stage 0 marks the game as started, so command 6 posts command 57 instead
                        // of resetting on the next start.
                        stage = 0;
                        saveGameData();
                        clearLevelKeys();
                        Commander.setState(6);
                    }
                }
                return 0;
            case 40:
                disabled = false;
                // Outside phase 0 and level-key mode, dismissing resumes the current phase.
                // Otherwise the remembered screen is rebuilt at its saved column.
                if (controlKey != 0 && !active) {
                    if (controlKey == 2 && actionIndices != null) {
                        dealt = true;
                    } else if (controlKey == 3) {
                        // Each of these messages is shown only while its flag is set, and showing
                        // it clears the flag.
                        if (background == 4 && bonusShown) {
                            bonusShown = false;
                            addMessage(70, -1, 5);
                        } else if (background == 0 && hintShown) {
                            hintShown = false;
                            addMessage(71, -1, 5);
                        }
                    } else if (controlKey == 5 && boardDone) {
                        dealt = true;
                    } else if (controlKey == 8) {
                        if (promptShown) {
                            promptShown = false;
                            Commander.setState(51);
                        } else if (controlKey == 8 && iconState <= 0 && iconRow == -1 && floorTile <= 0) {
                            updateRound();
                        }
                    }
                    resetScreen();
                    return 0;
                }
                buildScreen(lastScreenId);
                activeScreen.setFocusIndex(scratchG);
                return 0;
            case 41:
                disabled = false;
                if (controlKey == 8) {
                    if (mode != -1) {
                        // The action is stored at iconColumn - iconState before iconState drops.
                        // With iconColumn 5 and iconState 3 it lands in slot 2; an iconState of 1
                        // or less stores nothing.
                        if (iconState > 1) {
                            iconSlots[iconColumn - iconState] = iconRow;
                        }
                        iconState--;
                        Commander.setState(52);
                    } else if (scoreVisible && bonusStep == 2) {
                        addMessage(446, -1, 7);
                    } else if (awaiting) {
                        awaiting = false;
                        iconState--;
                        // At stages 4 and 9, every card gains 1 in two stats (4 and 0, or 3 and 1)
                        // before the turn ends.
                        if (stage == 4) {
                            for (byte i = 0; i < cardCount; i++) {
                                addCount(i, (byte) 4, (byte) 1);
                                addCount(i, (byte) 0, (byte) 1);
                            }
                        } else if (stage == 9) {
                            for (byte i = 0; i < cardCount; i++) {
                                addCount(i, (byte) 3, (byte) 1);
                                addCount(i, (byte) 1, (byte) 1);
                            }
                        }
                        updateRound();
                    }
                } else if (controlKey == 2) {
                    // reverse swaps which of commands 41 and 42 settles choice 0.
                    final byte choice = (byte) (reverse ? 1 : 0);
                    prepareCell(choice);
                }
                resetScreen();
                return 0;
            case 42:
                disabled = false;
                if (controlKey == 8) {
                    if (mode != -1) {
                        mode = -1;
                        iconRow = -1;
                    } else if (awaiting) {
                        awaiting = false;
                    }
                } else if (controlKey == 2) {
                    final byte choice = (byte) (reverse ? 0 : 1);
                    prepareCell(choice);
                }
                resetScreen();
                return 0;
            case 43:
                disabled = false;
                // Stages 1 to 4 have no draws, and drawing stops after four draws; in both cases
                // dealt is set, so the next tick posts command 57 (the next round phase).
                if (stage != 0 && stage <= 4 || fadeLevel >= 4) {
                    dealt = true;
                } else {
                    pickSlot();
                }
                resetScreen();
                return 0;
            case 53:
                buildScreen(commandId);
                return 0;
            case 54:
                commandNames = null;
                // Message 489 is shown only the first time; keyHeld stays set afterwards.
                if (!keyHeld) {
                    addMessage(489, -1, 0);
                    keyHeld = true;
                }
                resetScreen();
                return 0;
            case 59:
                if (arg1 == 0) {
                    if (!inMenu) {
                        entryIndex = 0;
                        // Labels are built once per visit, and command 60 clears them along with
                        // inMenu. In a pageTable row, [1] is the kind, [2] the title index and [3]
                        // the entry index. Kind 0 gives title, player name and entry; kind 1 gives
                        // title and entry and leaves the third label null. Any other kind leaves
                        // the row null.
                        if (pageTable != null) {
                            labels2 = new String[(byte) pageTable.length][3];
                            for (byte i = 0; i < labels2.length; i++) {
                                final byte val = pageTable[i][1];
                                final byte val2 = pageTable[i][3];
                                final byte val3 = pageTable[i][2];
                                if (val == 0) {
                                    labels2[i][0] = Commander.getText(cursorIds[val3]);
                                    labels2[i][1] = Commander.getText(iconFrames[units[0][0]][units[0][6]]);
                                    labels2[i][2] = Commander.getText(eventTexts[val3][val2]);
                                } else if (val == 1) {
                                    labels2[i][0] = Commander.getText(cursorIds[val3]);
                                    labels2[i][1] = Commander.getText(eventTexts[val3][val2]);
                                }
                            }
                        }
                        inMenu = true;
                    }
                    return 1;
                }
                if (arg1 == 1) {
                    // Up to stage 1, a message replaces the screen and command 60 never runs, so
                    // inMenu is cleared here to build the labels again on the next visit.
                    if (stage <= 1) {
                        inMenu = false;
                        addMessage(487, -1, 0);
                    } else {
                        buildScreen(commandId);
                    }
                    return 0;
                }
                return 0;
            case 60:
                labels2 = null;
                inMenu = false;
                // Message 486 is shown only on the first close.
                if (!inGame) {
                    addMessage(486, -1, 0);
                    inGame = true;
                }
                resetScreen();
                return 0;
            case 61: {
                // This records 1 using the same slot rule as command 41: index iconColumn -
                // iconState, and only while iconState is above 1.
                if (iconState > 1) {
                    iconSlots[iconColumn - iconState] = 1;
                }
                iconState--;
                if (activeScreen.getFocusIndex() == 1) {
                    addCount((byte) 0, (byte) 4, (byte) 1);

                    if (stage > 1) {
                        // stage - 2 wraps only once past the table end: with 4 rows, stage 7 uses
                        // row 1. Stages must stay below 2 plus twice the row count.
                        final int scoreIdx = stage - 2 < scoreRanges.length ? stage - 2 : stage - 2 - scoreRanges.length;
                        for (byte i = 0; i < scoreRanges[scoreIdx].length; i++) {
                            addMessage(scoreRanges[scoreIdx][i], -1,
                                    new String[]{Commander.getText(iconFrames[units[0][0]][units[0][6]])}, 0);
                        }
                    } else {
                        // Stages 0 and 1 get a single message, set iconIndex to 2 and clear
                        // iconValues[2].
                        addMessage(520, -1, new String[]{Commander.getText(iconFrames[units[0][0]][units[0][6]])}, 0);
                        iconIndex = 2;
                        iconValues[2] = 0;
                    }
                } else if (activeScreen.getFocusIndex() == 2) {
                    addCount((byte) 0, (byte) 3, (byte) 1);

                    // This uses the same single wrap as the accept messages.
                    final int bonusIdx = stage - 2 < bonusRanges.length ? stage - 2 : stage - 2 - bonusRanges.length;
                    for (byte i = 0; i < bonusRanges[bonusIdx].length; i++) {
                        addMessage(bonusRanges[bonusIdx][i], -1,
                                new String[]{Commander.getText(iconFrames[units[0][0]][units[0][6]])}, 0);
                    }
                }
                lastAction2 = 78;
                disabled = false;
                resetScreen();
                return 0;
            }
            case 62:
                if (arg1 == 0) {
                    // Only the last intro resource is released before menu 14 is built with
                    // phase2 3.
                    Commander.releaseResource(buttonIds[buttonIds.length - 1]);
                    return 1;
                }
                if (arg1 == 1) {
                    phase2 = 3;
                    buildScreen(14);
                    return 0;
                }
                return 0;
            default:
                return 0;
        }
        // This is the shared tail for case 5. Step 0 removes the keys of the current mode and sets
        // the menu keys. Step 1 resets phase and background and returns to menu 15.
        if (arg1 == 0) {
            Commander.stopMusic();
            if (background != -1) {
                clearTabKeys();
            } else if (controlKey == 8) {
                clearShopKeys();
                scoreVisible = false;
            } else {
                clearBattleKeys();
                clearMapKeys();
                clearItemKeys();
            }
            setMenuKeys();
            return 1;
        }
        if (arg1 == 1) {
            background = -1;
            controlKey = -1;
            dirty = false;
            phase2 = 3;
            buildScreen(15);
            Commander.playMusic(64, -1);
            return 0;
        }
        return 0;
    }

    /**
     * Handles a command by its id.
     */
    public final void onKeyPressed(int keyCode)
    {
        switch (keyCode) {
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
                Commander.setState(keyCode);
                return;

            case 7: {
                dirty = false;
                // The bonus starts only on screen 58 and only when bonusSprites is set.
                if (bonusSprites != null && activeScreen.spacing == 58) {
                    cardStyle = 1;
                    cardTimer = 1000;
                }
                if (phase2 == 4) {
                    Commander.releaseResource(42);
                    resetScreen();
                    // Menus 48 and 39 are rebuilt after the reset, then lastMenuId is cleared so
                    // this happens once.
                    if (lastMenuId == 48 || lastMenuId == 39) {
                        buildScreen(lastMenuId);
                        lastMenuId = -1;
                    }
                    // Music is chosen only when none is playing.
                    if (Commander.getCurrentMusic() == -1) {
                        int panelIdx = -1;
                        if (gameState == 0 && controlKey != 3) {
                            if (controlKey == 1 || controlKey == 2) {
                                panelIdx = 66;
                            } else if (controlKey == 4) {
                                panelIdx = 68;
                            } else if (controlKey == 5) {
                                panelIdx = 69;
                            } else {
                                panelIdx = 65;
                            }
                        }
                        // A background of 0 to 4 overrides the choice made from controlKey.
                        if (background == 0 || background == 4) {
                            panelIdx = 67;
                        } else if (background == 1) {
                            panelIdx = 72;
                        } else if (background == 2) {
                            panelIdx = 73;
                        } else if (background == 3) {
                            panelIdx = 74;
                        }
                        if (panelIdx > -1) {
                            Commander.playMusic(panelIdx, -1);
                        }
                    }
                } else if (phase2 == 3) {
                    Commander.setState(32);
                }
                // Runs for every phase2, after either branch.
                Commander.refresh();
                break;
            }

            case 8: {
                Commander.exitApp();
                return;
            }

            case 11: {
                // Key 11 is ignored.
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
                buildScreen(keyCode);
                return;
            }

            case 33: {
                // mode later picks the resource set in setTabKeys; gameState 1 hides the emblem
                // header in drawStatusBar.
                mode = (byte) activeScreen.getFocusIndex();
                gameState = 1;
                Commander.setState(6);
                return;
            }

            case 37: {
                gameState = 0;
                Commander.setState(6);
                return;
            }

            case 38: {
                Commander.setState(keyCode);
                return;
            }

            case 40:
            case 41:
            case 42:
            case 43:
            case 61: {
                Commander.setState(keyCode);
                return;
            }

            case 56: {
                // hintLevel is stored before screen 25 is built.
                hintLevel = (byte) activeScreen.getFocusIndex();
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
        // Record layout, in this order: seven header bytes, cardCount rows of 12 unit bytes, rows
        // of 6 bonus bytes for stages 1 to 4, extraData bytes for stages above 0, two flag bytes,
        // then rows of 4. saveGameData must write the same order.
        if ((buf = Commander.loadRecord("gamexfac")) != null) {
            // A record shorter than this layout ends in a swallowed exception; fields read before
            // it keep their new values, the rest keep their old ones.
            try {
                int idx = 0;
                stage       = buf[idx++];
                chanceIndex  = buf[idx++];
                controlKey      = buf[idx++];
                flagK      = buf[idx++];
                flagL     = buf[idx++];
                activeUnit         = buf[idx++];
                choice2         = buf[idx++];
                // Number of saved rows depends on the stage reached.
                if (stage <= 5) {
                    // Stages 5 and below, negative ones included, use 12 rows; a stage above 9
                    // leaves cardCount as it was.
                    cardCount = 12;
                } else if (stage == 6) {
                    cardCount = 8;
                } else if (stage == 7) {
                    if (controlKey == 6) {
                        cardCount = 6;
                    } else {
                        cardCount = 5;
                    }
                } else if (stage == 8) {
                    cardCount = 3;
                } else if (stage == 9) {
                    cardCount = 2;
                }
                int length  = 0;
                int length2 = 0;
                units = new byte[cardCount][12];
                for (byte row = 0; row < cardCount; ++row) {
                    for (byte col = 0; col < 12; ++col) {
                        units[row][col] = buf[idx++];
                    }
                }
                int num4 = 0;
                if ((stage == 1) || (stage == 2)) {
                    num4 = 4;
                }
                if ((stage == 3) || (stage == 4)) {
                    num4 = 3;
                }
                // For stages other than 1 to 4, bonusData keeps its previous contents.
                if (num4 > 0) {
                    bonusData = new byte[num4][6];
                    for (byte row = 0; row < num4; ++row) {
                        for (byte col = 0; col < 6; ++col) {
                            bonusData[row][col] = buf[idx++];
                        }
                    }
                }
                if (stage > 0) {
                    // codeTable2 has 14 entries, so stage 1 reads 14 bytes and stage 3 reads 12.
                    int num6  = codeTable2.length - stage + 1;
                    extraData = new byte[num6];
                    for (byte row = 0; row < extraData.length; ++row) {
                        extraData[row] = buf[idx++];
                    }
                }
                flags[0] = buf[idx++];
                flags[1] = buf[idx++];
                // The rest of the record holds rows of four bytes.
                if (idx < (buf.length - 1)) {
                    // Read only when at least two bytes remain; a remainder short of four bytes is
                    // ignored, and when nothing is read pageTable keeps its previous contents.
                    int num8 = ((buf.length - idx) / 4);
                    pageTable = new byte[ num8 ][ 4 ];
                    for (byte row = 0; row < pageTable.length; ++row) {
                        pageTable[row][0] = buf[idx++];
                        pageTable[row][1] = buf[idx++];
                        pageTable[row][2] = buf[idx++];
                        pageTable[row][3] = buf[idx++];
                    }
                }
            } catch (Exception ex) { }

            return;
        }
        // Without a record, stage -1 marks that no game is saved; setLevelKeys tests stage below
        // 0.
        stage  = -1;
        flagK  = -1;
        flagL  = -1;
        activeUnit     = -1;
        resetSaveData();
    }

    /**
     * Serialise all game state and write it to the "gamexfac" record store.
     */
    private static void saveGameData()
    {
        // 6 + flags.length + 1 covers the seven header bytes and the two flag bytes. With 12 unit
        // rows, three bonus rows, 12 extra bytes and no pageTable: 9 + 144 + 18 + 12 = 183 bytes.
        int length   = 6 + (cardCount * 12) + flags.length + 1;
        // Sections are written when non-null, while loadGameData decides them from stage; both
        // must agree or later bytes land in the wrong fields.
        if (bonusData != null) {
            length += bonusData.length * 6;
        }
        if (extraData != null) {
            length += extraData.length;
        }
        if (pageTable != null) {
            length += (pageTable.length << 2);
        }
        byte[] buf  = new byte[ length ];
        int    idx = 0;
        buf[idx++]  = stage;
        buf[idx++]  = chanceIndex;
        buf[idx++]  = controlKey;
        buf[idx++]  = flagK;
        buf[idx++] = flagL;
        buf[idx++]  = activeUnit;
        buf[idx++]  = choice2;
        int length2  = 0;
        int length3  = 0;
        for (byte row = 0; row < cardCount; ++row) {
            for (byte col = 0; col < 12; ++col) {
                buf[idx++] = units[row][col];
            }
        }
        if (bonusData != null) {
            for (byte row = 0; row < bonusData.length; ++row) {
                for (byte col = 0; col < 6; ++col) {
                    buf[idx++] = bonusData[row][col];
                }
            }
        }
        if (extraData != null) {
            for (byte row = 0; row < extraData.length; ++row) {
                buf[idx++] = extraData[row];
            }
        }
        buf[idx++] = flags[0];
        buf[idx++] = flags[1];
        if (pageTable != null) {
            for (byte row = 0; row < pageTable.length; ++row) {
                for (byte col = 0; col < 4; ++col) {
                    buf[idx++] = pageTable[row][col];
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
    private void paintScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
        if (hintTextIds != null) {
            Commander.drawImage(5, Commander.screenHeight >> 1,   296, 6, 0);
            Commander.drawImage(Commander.screenWidth - 5, Commander.screenHeight >> 1, 297, 10, 0);
            if (menuX == null) {
                int num = Commander.screenWidth - 32 * 2;
                // One position per 12 pixels between 32-pixel margins, centred in its cell; a
                // 176-pixel screen gives 112 / 12 + 1 = 10 positions at x 38, 50, ..., 146.
                menuX = new int[(num / 12) + 1];
                for (byte idx = 0; idx < (byte) menuX.length; idx += 1) {
                    menuX[idx] = 32 + (idx * 12) + 6;
                }
                scrollDir  = 1;
                // The start trail reads positions 3 to 0, so the screen must give at least four
                // positions, a width of 100 pixels or more, or menuX[3] is out of range.
                pixelBuffer = new byte[] { 3, 2, 1, 0 };
                // offsetX counts 200 per position, so each frame moves the head by exactly one
                // position.
                offsetX = pixelBuffer[0] * (200);
            }
            if (scrollDir == 1) {
                offsetX += 200;
            }
            if (scrollDir == 0) {
                offsetX -= 200;
            }
            // Past the last position the head bounces to the one before it, keeping the index
            // within 0 to menuX.length - 1; with 10 positions, 9 is followed by 8.
            if (offsetX >= menuX.length * (200)) {
                offsetX  = (menuX.length - 2) * (200);
                scrollDir = 0;
            }
            if (offsetX <= 0) {
                offsetX = 0;
                scrollDir = 1;
            }
            // Shift the trail so that element k holds the position from k frames ago.
            pixelBuffer[3] = pixelBuffer[2];
            pixelBuffer[2] = pixelBuffer[1];
            pixelBuffer[1] = pixelBuffer[0];
            pixelBuffer[0]     = (byte)(offsetX / (200));
            // Oldest first, so the newest sprite ends on top; sprite hintTextIds[k] marks age k.
            for (byte idx = (byte)(pixelBuffer.length - 1); idx >= 0; idx -= 1) {
                Commander.drawImage(menuX[pixelBuffer[idx]], Commander.screenHeight >> 1, hintTextIds[idx], 3, 0);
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
        // With two entries in buttonIds, the step after index 1 hands over command 62.
        if (index + 1 < buttonIds.length) {
            // Not ready yet: stay on the current page; the next call tries again.
            if (!Commander.isResourceReady(buttonIds[index + 1])) {
                return;
            }
            ++index;
            // startTime marks when the new page became current.
            startTime = System.currentTimeMillis();
            if (index - 1 > -1) {
                // The previous page's resource is released only once the next one is current.
                Commander.releaseResource(buttonIds[index - 1]);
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
        int index;
        // Landscape screens use text 89, portrait ones text 88.
        if (Commander.screenWidth > Commander.screenHeight) {
            index = 89;
        } else {
            index = 88;
        }
        // The block is three quarters of the screen wide and drawn at one eighth, which centres
        // it; a 240-pixel screen gives 180 pixels at x 30.
        TextBlock image     = new TextBlock(Commander.getText(index), Commander.screenWidth - (Commander.screenWidth >> 2), 86);
        // Subtraction binds tighter than the shift, so y is (screenHeight - image.extraHeight)
        // / 2, centring the block vertically.
        image.draw(Commander.screenWidth >> 3, Commander.screenHeight - image.extraHeight >> 1, 16777215, 0);
    }

    /*
     * Reset the saved progress to the values of a new game.
     */
    private static final void resetSaveData()
    {
        // cardCount must match the 12 rows of units, since saveGameData writes cardCount rows.
        cardCount         = 12;
        // A new array is already zero-filled; row 0 is set again and coinCount becomes 3.
        units     = new byte[12][12];
        units[0][0] = 0;
        units[0][6] = 0;
        units[0][1]         = 0;
        units[0][2]  = 0;
        units[0][3]     = 0;
        units[0][4] = 0;
        units[0][5]   = 0;
        coinCount        = 3;
        units[0][7] = 0;
        units[0][10]    = 0;
        units[0][11]     = 0;
        units[0][8] = 0;
        units[0][9]         = 0;
        choice2   = 0;
        lastKey    = 0;
        cardTop   = 0;
        tierIndex   = 0;
        overlayIndex = 0;
        cellY   = 0;
        bombs     = 0;
        ammo     = 0;
        cellB   = 0;
    }

    private static void setMenuKeys()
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

    private static final void setLevelKeys()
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

    private static final void clearLevelKeys()
    {
        // Both alternative sets are released, since the choice made in setLevelKeys is not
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

    private static final void setShopKeys()
    {
        // The other mode's set is released before this one is required, so switching scoreVisible
        // never holds both.
        if (!scoreVisible) {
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

    private static final void clearShopKeys()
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

    private static final void setBattleKeys()
    {
        // Exactly one of 3, 4, 7 and 38 by stage; clearBattleKeys releases all four, so a stage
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

    private static final void clearBattleKeys()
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

    private static final void setMapKeys()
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

    private static final void clearMapKeys()
    {
        Commander.releaseResource(33);
        Commander.releaseResource(36);
        Commander.releaseResource(31);
        Commander.releaseResource(48);
        // Picks 49 or 50 by stage as setMapKeys did; stage must not change between the two calls,
        // or the other resource stays held.
        if (stage == 0) {
            Commander.releaseResource(49);
        } else {
            Commander.releaseResource(50);
        }
        Commander.releaseResource(66);
        Commander.releaseResource(67);
    }

    private static final void setItemKeys()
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

    private static final void clearItemKeys()
    {
        // Same rule as in clearMapKeys: stage must match the one seen by setItemKeys; 43 is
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
     * The set depends on mode, or on background while mode is -1.
     */
    private static final void setTabKeys()
    {
        Commander.requireResource(23);
        byte panelIdx;
        // mode -1 falls back to background; a value outside 0 to 4 requires only the common
        // resources.
        if ((panelIdx = mode) == -1) {
            panelIdx = background;
        }
        switch (panelIdx) {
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
        // Panels 0 and 4 also take the unit set chosen by units[0][0].
        if ((panelIdx == 0) || (panelIdx == 4)) {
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

    private static final void clearTabKeys()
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
        // units[0][0] must hold the same value as when setTabKeys ran, or the other unit set is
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
    public static final void addMessage(int x, int y, String[] targetList, int importance)
    {
        // Five slots; further messages are dropped silently.
        if (floorTile < 5) {
            gridCells[floorTile][0] = x;
            gridCells[floorTile][1] = y;
            gridCells[floorTile][2] = importance;
            // More than five lines throws ArrayIndexOutOfBoundsException; lines past
            // targetList.length keep earlier strings.
            for (int idx = 0; idx < targetList.length; ++idx) {
                labelGrid[floorTile][idx] = targetList[idx];
            }
            floorTile += 1;
        }
    }

    /*
     * Queue a message without text lines; at most five are kept.
     */
    public static final void addMessage(int x, int y, int importance)
    {
        // The slot's text lines are left as they were.
        if (floorTile < 5) {
            gridCells[floorTile][0] = x;
            gridCells[floorTile][1] = y;
            gridCells[floorTile][2] = importance;
            floorTile += 1;
        }
    }

    /*
     * Show screen 39 for the queued messages and drop the first one
     * by shifting the rest forward.
     */
    private void dismissMessage()
    {
        // disabled blocks a second screen 39 until it is set false again.
        if (!disabled && floorTile > 0) {
            buildScreen(39);
            disabled         = true;
            // Row 4 is not cleared and keeps a copy of the last entry; only floorTile bounds the
            // valid rows.
            for (int row = 0; row < 4; row += 1) {
                gridCells[row][0]     = gridCells[row + 1][0];
                gridCells[row][1]     = gridCells[row + 1][1];
                gridCells[row][2]     = gridCells[row + 1][2];
                for (int col = 0; col < 5; col += 1) {
                    labelGrid[row][col] = labelGrid[row + 1][col];
                }
            }
            floorTile -= 1;
        }
    }

    /*
     * Move the cursor among six positions: 3 and 4 step back and forth with
     * wrap-around, 1 and 2 move towards or away from position 3.
     */
    private static void navigateCursor(int direction)
    {
        if (direction == 3 && --iconIndex < 0) {
            iconIndex = 5;
        }
        if (direction == 4 && ++iconIndex > 5) {
            iconIndex = 0;
        }
        // Towards position 3: 0 to 1, 2 to 3, 5 to 4, 4 to 3; 3 stays.
        if (direction == 1) {
            if (iconIndex < 3) {
                iconIndex += 1;
            }
            if (iconIndex > 3) {
                iconIndex -= 1;
            }
        }
        // Away from position 3: 1 to 0, 2 to 1, 3 to 4, 4 to 5; 0 and 5 stay.
        if (direction == 2) {
            if (iconIndex == 1 || iconIndex == 2) {
                iconIndex -= 1;
            }
            if (iconIndex == 3 || iconIndex == 4) {
                iconIndex += 1;
            }
        }
    }

    /*
     * Draw the top status bar: progress icons while background is -1,
     * otherwise the remaining time and a value chosen by background.
     */
    private static final void drawStatusBar()
    {
        int total = 0;

        if (background == -1) {
            for (int idx = 0; idx < Commander.screenWidth; idx += 14) {
                Commander.drawImage(idx, 0, 222, 20, 0);
            }

            int length2 = 0;
            // 69 - 13 = 56 spans the five centres 14 apart, so the first centre is (screenWidth -
            // 56) / 2; 176 pixels give centres 60 to 116 around 88.
            int num6 = (Commander.screenWidth - 69 + 13) >> 1;
            for (int idx = 0; idx < 5; ++idx) {
                // Each icon covers two stages and shows full, half or empty; controlKey of 4 or
                // more counts one stage further. At stage 3, controlKey 2 gives full, half, then
                // empty; controlKey 5 gives full, full, then empty.
                if ( ( controlKey <= 3
                         && (stage - (idx * 2)) > 1 )
                         || ( controlKey >= 4
                         && ( stage - (idx * 2) ) >= 1 ) ) {
                    Commander.drawImage(num6 + (idx * 14), 7, 727, 3, 0);
                } else if ( (( controlKey <= 3
                    && (stage - (idx * 2)) > 0 )
                    || ( controlKey >= 4
                    && (stage - (idx * 2)) >= 0 ) )) {
                    Commander.drawImage(num6 + (idx * 14), 7, 728, 3, 0);
                } else {
                    Commander.drawImage(num6 + (idx * 14), 7, 726, 3, 0);
                }
            }
        } else {
            for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
                Commander.drawImage(idx, 0, 225, 20, 0);
            }
            Commander.drawImage(Commander.screenWidth >> 1, 7, 223, 3, 0);
            Commander.drawImage(0, 0, 224, 20, 0);
            // Remaining time out of 30000 ms, shown as seconds and tenths.
            int num8 = (30000 - PuzzleGame.timer >= 0) ? (30000 - PuzzleGame.timer) : 0;
            int num9 = num8 / 1000;
            num8 -= num9 * 1000;
            // Tenths are truncated: timer 12345 leaves 17655 ms, shown as "17.6"; a timer past
            // 30000 shows "0.0".
            num8 /= 100;
            String targetBuffer = new StringBuffer().append("").append(num9).append(".").append(num8).toString();
            Commander.drawString(targetBuffer, 0, targetBuffer.length(), 16, 7, 6);
            String buffer = new StringBuffer().append("").append(PuzzleGame.score).toString();
            // score by default; background 4 shows currentScore, 0 sequenceScore, 1 hitScore.
            if (background == 4) {
                buffer = new StringBuffer().append("").append(PuzzleGame.currentScore).toString();
            } else if (background == 0) {
                buffer = new StringBuffer().append("").append(PuzzleGame.sequenceScore).toString();
            } else if (background == 1) {
                buffer = new StringBuffer().append("").append(PuzzleGame.hitScore).toString();
            }

            Commander.drawString(buffer, 0, buffer.length(), Commander.screenWidth - 16, 7, 10);
        }

        for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
            Commander.drawImage(idx, 15, 221, 20, 0);
        }

        // The emblem header is drawn only in gameState 0, which key 37 sets.
        if (gameState == 0 && controlKey != 8) {
            drawEmblemHeader(0, 17);
        }
    }

	private static final void drawEmblemHeader(int paramInt1, int paramInt2) {
		int blink = 0;
		if ((tickCounter += Commander.frameTime) > 600) {
			tickCounter = 0;
		}
		int middle = 0 + (Commander.screenWidth >> 1);
		int headerWidth = 176 > Commander.screenWidth >> 2 ? 176 : Commander.screenWidth;
		Graphics localGraphics;
		(localGraphics = Commander.getGraphics()).setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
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
			localGraphics.setClip(plateX, 17, plateWidth, 56);
			for (int k = 0; k <= plateWidth; k++) {
				Commander.drawFrame(plateX + k, 73, 239, 0, false);
			}
			int plateEnd = plateX + plateWidth;
			localGraphics.setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
			Commander.drawImage(plateEnd, 73, 240, 36, 0);
		}
		if (stage != 0 && stage <= 4) {
			// only the selected emblem is shown
			int emblemX = middle;
			if (activeUnit == 0) {
				// A state of 4 alternates with the next frame (index 5) every 300 ms of the 600 ms
				// cycle. Emblems 0 and 3 use one half of the cycle and 1 and 2 the other, so in
				// the row layout neighbouring emblems blink out of step.
				if (levels[0] == 4 && tickCounter < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, iconIds[levels[0] + blink], 0, false);
			} else if (activeUnit == 1) {
				if (levels[1] == 4 && tickCounter > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, buttonTextIds[levels[1] + blink], 0, false);
			} else if (activeUnit == 2) {
				if (levels[2] == 4 && tickCounter > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, slotIconsC[levels[2] + blink], 0, false);
			} else if (activeUnit == 3) {
				if (levels[3] == 4 && tickCounter < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, footerIds[levels[3] + blink], 0, false);
			}
		} else {
			// all four emblems side by side
			int emblemX = middle - 17;
			if (levels[1] == 4 && tickCounter < 300) {
				blink = 1;
			}
			Commander.drawFrame(emblemX, 73, buttonTextIds[levels[1] + blink], 0, false);
			int leftX = emblemX - 35;
			int leftBlink = 0;
			if (levels[0] == 4 && tickCounter > 300) {
				leftBlink = 1;
			}
			Commander.drawFrame(leftX, 73, iconIds[levels[0] + leftBlink], 0, false);
			int rightX = middle + 17;
			int rightBlink = 0;
			if (levels[3] == 4 && tickCounter > 300) {
				rightBlink = 1;
			}
			Commander.drawFrame(rightX, 73, footerIds[levels[3] + rightBlink], 0, false);
			rightX += 35;
			rightBlink = 0;
			if (levels[2] == 4) {
				if (tickCounter < 300) {
					rightBlink = 1;
				}
			}
			Commander.drawFrame(rightX, 73, slotIconsC[levels[2] + rightBlink], 0, false);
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
		localGraphics.setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
	}

	public static final void randomizeEmblems(byte paramByte) {
		// In stages 1 to 4, only the selected emblem changes. Otherwise, all four change.
		byte first = stage != 0 && stage <= 4 ? activeUnit : (byte) 0;
		byte end = stage != 0 && stage <= 4 ? (byte) (activeUnit + 1) : (byte) 4;
		switch (paramByte) {
		// Case 0 picks 3 or 4, case 1 sets 2, and case 2 picks 0 or 1. Any other value leaves the
		// states unchanged.
		case 0:
			for (byte k = first; k < end; k++) {
				// abs keeps the coin flip at 0 or 1 even for negative random values.
				levels[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 3 : (byte) 4;
			}
			return;
		case 1:
			for (byte k = first; k < end; k++) {
				levels[k] = 2;
			}
			return;
		case 2:
			for (byte k = first; k < end; k++) {
				levels[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 1 : (byte) 0;
			}
			break;
		default:
			break;
		}
	}

	private static final void drawBackground(Graphics paramGraphics) {
		// Stage scenes animate over 500 ms, and the other backdrops over 1500 ms.
		if (gameState == 0 && controlKey != 8) {
			animLimit = 500;
		} else {
			animLimit = 1500;
		}
		if (controlKey != 1) {
			if ((animPhase += Commander.frameTime) > animLimit) {
				animPhase = 0;
			}
		} else {
			// controlKey 1 freezes the animation at its last step.
			animPhase = animLimit;
		}
		int width = Commander.screenWidth;
		// The horizon sits 45% down the area below the 15 px top strip. For example, a height of
		// 208 gives 45*193/100 = 86.
		int horizon = 45 * (Commander.screenHeight - 15) / 100;
		if (gameState == 0 && controlKey != 8) {
			if (stage == 0) {
				if (horizon > 31) {
					drawTiles(0, 15, width, horizon - 31, 14, paramGraphics);
				}
				for (int k = 0; k <= width / 15; k++) {
					Commander.drawImage(k * 15, horizon + 15, 13, 36, 0);
				}
				if (Commander.screenHeight > horizon + 15) {
					drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 8, paramGraphics);
				}
				Commander.drawImage(width >> 1,
						horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100, 9, 3, 0);
			} else if (stage <= 2) {
				if (horizon > 85) {
					drawTiles(0, 15, width, horizon - 85, 22, paramGraphics);
				}
				for (int k = 0; k <= width / 8; k++) {
					Commander.drawImage(k << 3, horizon + 15, 21, 36, 0);
				}
				drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 18, paramGraphics);
				int leftX = Math.abs(-21);
				int rightX = width - 26 - Math.abs(-21);
				for (int k = 0; k <= horizon / 12; k++) {
					Commander.drawImage(leftX, 15 + k * 12, 20, 20, 0);
					Commander.drawImage(rightX, 15 + k * 12, 20, 20, 0);
				}
				Commander.drawFrame(0, horizon + 15 - 1, 19, 0, false);
				Commander.drawImage(width - 40 - Math.abs(-14), horizon + 15 - 1, 19, 20, 0);
			} else if (stage <= 4) {
				// This keeps at least 39 px between horizon - 56 and the ground by forcing horizon
				// to 95 when it is lower.
				if (39 > horizon - 56) {
					horizon = 95;
				}
				drawTiles(0, 15, width, horizon, 228, paramGraphics);
				drawTiles(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 229, paramGraphics);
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
				Commander.drawAnimation(width, horizon + 15, 1121, ((animPhase << 1) - 1) / animLimit);
				Commander.drawFrame(width, horizon + 15, 234, 0, false);
				Commander.drawFrame(width, horizon + 15, 232, 0, false);
				Commander.drawFrame(width, horizon + 15, 231, 0, false);
			} else {
				paramGraphics.setColor(2822145);
				paramGraphics.fillRect(0, 15, width, horizon);
				if (badgeIds != null) {
					// The ground pattern is rerolled whenever the timer wraps to 0. While controlKey
					// 1 pins the timer at the period, the first pattern stays. There is one entry
					// per 10 px plus one, to cover the right edge.
					if (mapData == null || animPhase == 0) {
						mapData = new byte[width / 10 + 1];
						for (int k = 0; k < mapData.length; k++) {
							// The remainder can be negative, so abs keeps the index in range.
							mapData[k] = (byte) Math.abs(nextRandom() % badgeIds.length);
						}
					}
					for (int k = 0; k < mapData.length; k++) {
						Commander.drawImage(k * 10, horizon + 15, badgeIds[mapData[k]], 36, 0);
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
							paramGraphics);
				}
				Commander.drawFrame(width >> 1, horizon + 15 + 75, 716, 0, false);
			}
		} else if (background == 0) {
			for (int k = 0; k <= width; k += 24) {
				Commander.drawImage(k, horizon + 15, 294, 36, 0);
			}
			if (horizon > 101) {
				drawTiles(0, 15, Commander.screenWidth, horizon - 101, 294, paramGraphics);
			}
			for (int k = 0; k <= width; k += 24) {
				Commander.drawImage(k, horizon + 15, 290, 20, 0);
			}
			if (Commander.screenHeight > horizon + 15 + 134) {
				drawTiles(0, horizon + 15 + 134, Commander.screenWidth, Commander.screenHeight - (horizon + 15 + 134),
						289, paramGraphics);
			}
			if (horizon > 31) {
				drawTiles(0, 15, 27, horizon - 31, 292, paramGraphics);
			}
			Commander.drawFrame(0, horizon + 15, 291, 0, false);
			Commander.drawFrame(27, horizon + 15, 293, 0, false);
			Commander.drawFrame(width, 15, 288, 0, false);
			drawTiles(width - 42, 76, 43, horizon - 61, 287, paramGraphics);
			Commander.drawFrame(width, horizon + 15 - 1, 286, 0, false);
		} else if (background == 1) {
			drawTiles(0, 15, width, Commander.screenHeight - 15, 48, paramGraphics);
		} else if (background == 2) {
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
		} else if (background == 3) {
			drawTiles(0, 15, Commander.screenWidth, Commander.screenHeight, 660, paramGraphics);
			Commander.drawFrame(0, 15, 661, 0, false);
			Commander.drawFrame(width, 15, 1066, 0, false);
		} else if (background == 4) {
			horizon = 92;
			drawTiles(0, 15, width, 92, 285, paramGraphics);
			drawTiles(0, 107, width, Commander.screenHeight - 92, 284, paramGraphics);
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
			Commander.drawAnimation(width, 15, 1124, ((animPhase << 1) - 1) / animLimit);
		}
		centerX = width >> 1;
		// The units' centre is 40% down the area below the horizon. For example, with a height of
		// 208 and horizon 86: 101 + 40*107/100 = 143.
		centerY = horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100;
		if (stage > 0 && stage <= 2) {
			centerY += 5;
		}
	}

	private final void drawSquadAndBars() {
		// bars are revealed one after another while the timer rises and falls
		if (!dirty && maxStep < cardCount + 1) {
			// While dirty is set, the bar animation holds its state.
			if (isPlayingSound) {
				if ((counter += Commander.frameTime) > 1000) {
					isPlayingSound = false;
				}
			} else if ((counter -= Commander.frameTime) < 0) {
				isPlayingSound = true;
				// Each fall of the timer below zero reveals bars. The first jumps straight to
				// cardCount - 1, then one more per cycle. Revealing stops once the count reaches
				// cardCount + 1.
				if (maxStep < cardCount - 1) {
					maxStep = (byte) (cardCount - 1);
				} else {
					maxStep++;
				}
			}
		}
		int visible = cardCount < Commander.screenWidth / 38 + 1 ? (int) cardCount : Commander.screenWidth / 38 + 1;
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
		int barsWidth = cardCount * 12;
		int barX = Commander.screenWidth - barsWidth >> 1;
		int barY = Commander.screenHeight - 4 - barHeight - (barHeight >> 2);
		byte drawn = 0;
		for (int k = cardCount - 1; k >= 0; k--) {
			drawn++;
			int fill;
			// The fill is scaled so that cellCount / (cardCount / 2) fills a whole bar, then
			// clamped. For example, with value 30, barHeight 52, cellCount 120 and cardCount 4, the
			// fill is 30*52/60 = 26 px.
			if ((fill = cellIds[k] * barHeight / (cellCount / (cardCount >> 1))) > barHeight) {
				fill = barHeight;
			}
			Graphics localGraphics = Commander.getGraphics();
			drawTiles(barX, barY, 8, barHeight + 1, 757, localGraphics);
			// Bars are counted from the last index. The first maxStep bars drawn show real
			// values, and the rest show the rising and falling timer fill. For example, counter
			// 500 with barHeight 52 gives 26 px.
			if (drawn <= maxStep) {
				drawTiles(barX, barY + (barHeight - fill), 8, fill, 755, localGraphics);
				drawTiles(barX, barY + (barHeight - fill), 8, cellOrder[k] * barHeight / (cellCount / (cardCount >> 1)),
						758, localGraphics);
			} else {
				drawTiles(barX, barY + barHeight - counter * barHeight / 1000, 8, counter * barHeight / 1000, 755,
						localGraphics);
			}
			// The marker goes under the bar for index 0, which is drawn last and is the rightmost.
			if (k == 0) {
				Commander.drawFrame(barX + 4, barY + barHeight, 727, 0, false);
			}
			// Each bar is 8 px wide with a 4 px gap, matching barsWidth = cardCount * 12.
			barX += 12;
		}
	}

	private static final void drawFirstUnit(int paramInt1, int paramInt2) {
		drawUnitFrom(paramInt1, paramInt2, (byte) 0, units);
	}

	private static final void drawUnit(int paramInt1, int paramInt2, byte paramByte) {
		drawUnitFrom(paramInt1, paramInt2, paramByte, units);
	}

	private static final void drawUnitFrom(int paramInt1, int paramInt2, byte paramByte, byte[][] paramArrayOfByte) {
		byte faceFrame = overlayIndex;
		byte headFrame = tierIndex;
		byte bodyFrame = cardTop;
		byte headX = cellY;
		byte headY = bombs;
		byte bodyX = ammo;
		byte bodyY = cellB;
		// The y of the last unit drawn stays readable by other classes.
		globalScore = paramInt2;
		if (controlKey != 1 && (stage != 9 || controlKey != 5 || !boardDone)) {
			// Only unit 0 of units takes the live poses and offsets, and only when active is
			// off. Every other unit is drawn in pose 0 at its anchor. In stage 2 or lower,
			// bonusData instead takes a per-unit face from cacheBuffer.
			if (active || paramArrayOfByte == bonusData || paramByte != 0) {
				if (!active && paramArrayOfByte == bonusData && stage <= 2) {
					faceFrame = cacheBuffer[paramByte];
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
		} else if (controlKey != 1 && (cellStates == null || cellStates[0] == paramByte)) {
			faceFrame = 2;
		} else {
			faceFrame = 1;
		}
		// Column 0 selects frame set A (0) or B (other). The other columns are: 1 hair, 2 head,
		// face and body band, 3 legs, 4 arms, 5 gear.
		if (paramArrayOfByte[paramByte][0] == 0) {
			// these body poses are drawn mirrored
			if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
				// The body row comes from the unit's column 2 in bands of cellLayerA.length /
				// tierTable.length. For example, with a band of 3, values 0-2 use row 0, 3-5
				// use row 1, and the rest use row 2.
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						tierTable[paramArrayOfByte[paramByte][2] < cellLayerA.length / tierTable.length ? 0
								: paramArrayOfByte[paramByte][2] < 2 * (cellLayerA.length / tierTable.length) ? 1
										: 2][bodyFrame],
						0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellSideA[paramArrayOfByte[paramByte][5]][bodyFrame], 0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellBottomA[paramArrayOfByte[paramByte][4]][bodyFrame], 0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellTopA[paramArrayOfByte[paramByte][3]][bodyFrame], 0, false);
			} else {
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						tierTable[paramArrayOfByte[paramByte][2] < cellLayerA.length / tierTable.length ? 0
								: paramArrayOfByte[paramByte][2] < 2 * (cellLayerA.length / tierTable.length) ? 1
										: 2][bodyFrame],
						2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellSideA[paramArrayOfByte[paramByte][5]][bodyFrame], 2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellBottomA[paramArrayOfByte[paramByte][4]][bodyFrame], 2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						cellTopA[paramArrayOfByte[paramByte][3]][bodyFrame], 2, true);
			}
			// Head pose 2 is drawn mirrored and without a face. The face layer is drawn only for
			// head pose 0.
			if (headFrame != 2) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						cellOverlayA[paramArrayOfByte[paramByte][2]][headFrame], 0, false);
				if (headFrame == 0) {
					Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
							cellLayerA[paramArrayOfByte[paramByte][2]][faceFrame], 0, false);
				}
			} else {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						cellOverlayA[paramArrayOfByte[paramByte][2]][headFrame], 2, true);
			}
			// Hair follows the body's mirroring only for body pose 12, and only in set A. Set B
			// never mirrors hair.
			if (bodyFrame != 12) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						cellIconsA[paramArrayOfByte[paramByte][1]][headFrame], 0, false);
				return;
			}
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					cellIconsA[paramArrayOfByte[paramByte][1]][headFrame], 2, true);
			return;
		}
		// Set B draws arms before gear, while set A draws gear before arms. The later layer covers
		// the earlier one, so swapping the order changes which part shows on top.
		if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					tileImagesB[paramArrayOfByte[paramByte][2] < cellLayerB.length / tileImagesB.length ? 0
							: paramArrayOfByte[paramByte][2] < 2 * (cellLayerB.length / tileImagesB.length) ? 1
									: 2][bodyFrame],
					0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellBottomB[paramArrayOfByte[paramByte][4]][bodyFrame], 0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellSideB[paramArrayOfByte[paramByte][5]][bodyFrame], 0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellTopB[paramArrayOfByte[paramByte][3]][bodyFrame], 0, false);
		} else {
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					tileImagesB[paramArrayOfByte[paramByte][2] < cellLayerB.length / tileImagesB.length ? 0
							: paramArrayOfByte[paramByte][2] < 2 * (cellLayerB.length / tileImagesB.length) ? 1
									: 2][bodyFrame],
					2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellBottomB[paramArrayOfByte[paramByte][4]][bodyFrame], 2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellSideB[paramArrayOfByte[paramByte][5]][bodyFrame], 2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					cellTopB[paramArrayOfByte[paramByte][3]][bodyFrame], 2, true);
		}
		if (headFrame != 2) {
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					cellOverlayB[paramArrayOfByte[paramByte][2]][headFrame], 0, false);
			if (headFrame == 0) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						cellLayerB[paramArrayOfByte[paramByte][2]][faceFrame], 0, false);
			}
		} else {
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					cellOverlayB[paramArrayOfByte[paramByte][2]][headFrame], 2, true);
		}
		Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
				cellIconsB[paramArrayOfByte[paramByte][1]][headFrame], 0, false);
	}

	private static final void updateTimers() {
		//timer
		GameScreen.elapsed += Commander.frameTime;
		if (GameScreen.background == 4 && PuzzleGame.timer > 3000) {
			// overlayIndex 4 uses a fixed 800 ms interval. Other values wait for the randomly
			// chosen highScore.
			if (GameScreen.elapsed > (GameScreen.overlayIndex != 4 ? GameScreen.highScore : 800)) {
				if (GameScreen.debugMode) {
					overlayIndex = (byte)(4);
					GameScreen.cardTop = 16;
					GameScreen.debugMode = false;
				} else {
					// Math.abs of a value mod 8 gives 0-7, so overlayIndex becomes 5-12.
					GameScreen.overlayIndex = (byte)(5 + Math.abs(nextRandom() % 8));
					if (GameScreen.cardTop == 16) {
						GameScreen.cardTop = 0;
					}
				}
				if (Math.abs(nextRandom() % 5) == 0) {
					if (GameScreen.bombs == 0) {
						GameScreen.bombs = 1;
					} else {
						GameScreen.bombs = 0;
					}
				}
				
				// The next interval is 300, 400 or 500 ms.
				GameScreen.highScore = 300 + Math.abs(nextRandom() % 3) * 100;
				GameScreen.elapsed = 0;
			}
		} else if (GameScreen.background == 0) {
			if (GameScreen.elapsed > GameScreen.highScore) {
				// The lane can reach currentLength, so every lane table needs currentLength+1
				// entries. Past the end, currentType -1 sends the switch to its clearing default.
				if (PuzzleGame.currentLane < PuzzleGame.currentLength) {
					PuzzleGame.currentLane++;
				} else {
					PuzzleGame.currentType = -1;
				}
				GameScreen.elapsed = 0;
			}
			switch (PuzzleGame.currentType) {
			case 0: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.cardTop = GameScreen.frameTable[PuzzleGame.currentLane];
						GameScreen.tierIndex = GameScreen.hitboxTable[PuzzleGame.currentLane];
					} else {
						GameScreen.cardTop = GameScreen.durationTable[PuzzleGame.currentLane];
						GameScreen.tierIndex = 0;
					}
					GameScreen.overlayIndex = 0;
				}
				break;

			case 1: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.tierIndex = GameScreen.pathB[PuzzleGame.currentLane];
					} else {
						GameScreen.tierIndex = GameScreen.flipTable[PuzzleGame.currentLane];
					}
					GameScreen.overlayIndex = 0;
					GameScreen.cardTop = GameScreen.directionTable[PuzzleGame.currentLane];
				}
				break;

			case 2: {
					if (GameScreen.units[0][0] == 0) {
						GameScreen.tierIndex = GameScreen.pathE[PuzzleGame.currentLane];
					} else {
						GameScreen.tierIndex = GameScreen.anchorTable[PuzzleGame.currentLane];
					}
					GameScreen.overlayIndex = 0;
					GameScreen.cardTop = GameScreen.pathG[PuzzleGame.currentLane];
				}
				break;

			case 3: {
					GameScreen.cardTop = GameScreen.damageTable[PuzzleGame.currentLane];
					GameScreen.overlayIndex = 0;
				}
				break;

			default: {
					GameScreen.cardTop = 0;
					GameScreen.tierIndex = 0;
					GameScreen.overlayIndex = 0;
				}
				break;
			}
			
			GameScreen.cellY = 0;
			GameScreen.bombs = 0;
			GameScreen.ammo = 0;
			GameScreen.cellB = 0;
			// Unit 0's first byte chooses between two sets of lane tables and frame-offset
			// tables, 1064 and 1063.
			if (GameScreen.units[0][0] == 0) {
				// A table entry of -1 means no offset for that lane. The packed offset gives the
				// high 16 bits to cellY and the low 16 bits to bombs, each cut to a byte.
				if( PuzzleGame.currentType != -1 && animSequences[PuzzleGame.currentType][PuzzleGame.currentLane] > -1) {
					GameScreen.cellY = (byte) (Commander.getFrameOffset(1064, animSequences[PuzzleGame.currentType][PuzzleGame.currentLane]) >> 16);
					GameScreen.bombs = (byte) (Commander.getFrameOffset(1064, animSequences[PuzzleGame.currentType][PuzzleGame.currentLane]) & 0xFFFF);
				}
			} else {
				if( PuzzleGame.currentType != -1 && offsetTable[PuzzleGame.currentType][PuzzleGame.currentLane] > -1) {
					GameScreen.cellY = (byte) (Commander.getFrameOffset(1063, offsetTable[PuzzleGame.currentType][PuzzleGame.currentLane]) >> 16);
					GameScreen.bombs = (byte) (Commander.getFrameOffset(1063, offsetTable[PuzzleGame.currentType][PuzzleGame.currentLane]) & 0xFFFF);
				}

				if (PuzzleGame.currentType == 3 && GameScreen.cardTop == 15) {
					GameScreen.ammo = (byte) (Commander.getFrameOffset(1063, 8) >> 16);
					GameScreen.cellB = (byte) (Commander.getFrameOffset(1063, 8) & 0xFFFF);
				}
			}
			
		} else {
			GameScreen.cellY = 0;
			GameScreen.bombs = 0;
			GameScreen.ammo = 0;
			GameScreen.cellB = 0;
			GameScreen.cardTop = 0;
			GameScreen.tierIndex = 0;
			// overlayIndex is kept while controlKey is 4.
			if (GameScreen.controlKey != 4) {
				GameScreen.overlayIndex = 0;
			}
		}
		
		// animate field
		if ((GameScreen.stage == 1 || GameScreen.stage == 2) && GameScreen.controlKey == 3) {
			frameCounter += Commander.frameTime;
			// About every 1200 ms, each entry has a one-in-three chance of being set to 0, 1 or 2.
			if (frameCounter > 1200) {
				byte shift;
				for (byte i = 0; i < cacheBuffer.length; i++) {					
					if (Math.abs(nextRandom() % 3) == 0) {
						shift = (byte)(Math.abs(nextRandom() %3));
						cacheBuffer[i] = (shift);
					}
				}
				frameCounter = 0;
			}
		}
	}
	
	private static final void prepareCell(final byte slot) {
		actionIndices = new byte[2];
		if (stage == 0) {
			actionIndices[0] = pathTableC[chosenSlot][slot];
			switch (GameScreen.choice2) {
				case 1:
					actionIndices[0] = pathTableD[chosenSlot][slot];
					break;
				case 2:
					actionIndices[0] = pathTableE[chosenSlot][slot];
					break;
				case 3:
					actionIndices[0] = pathTableF[chosenSlot][slot];
					break;
				case 4:
					actionIndices[0] = pathTableG[chosenSlot][slot];
					break;
				default:
					break;
			}
		} else {
			actionIndices[0] = !bonusFlag ? pathTableA[chosenSlot][slot] : pathTableB[chosenSlot][slot];
		}
		actionIndices[1] = 1;
		// actionIndices[1] becomes 0 when unit 0 already holds 10 of that jewel.
		if (units[0][7+actionIndices[0]] >= 10) {//full
			actionIndices[1] = 0;
		}
		short icon = -1;
		if (barIcons != null) {
			// cachedValue indexes barIcons, so it must be 0-3.
			icon = barIcons[cachedValue];
		}
		addMessage(fontSizes[Math.abs(nextRandom() % fontSizes.length)], icon, 0);
	}
	
	private static final void pickSlot() {
		int cardId = -1;
		byte defaultType = 0;
		byte type = 0;
		
		if( stage != 0 && stage <= 4) {
			type = activeUnit;
		} else {
			type = chanceCounters[fadeLevel];
		}
		if( stage != 0 && stage <= 4) {
			defaultType = levels[activeUnit];
		} else {
			defaultType = levels[fadeLevel];
		}
		
		// Stages 5-7 leave cellLayout null, and the draw then falls back to the fixed tables
		// chosen by type.
		if (cellLayout == null) {
			if( stage == 0) {
				cellLayout = new int[cellIdTable.length][];
				for( int k = 0; k < cellLayout.length; k++) {
					cellLayout[k] = new int[cellIdTable[k].length];
					System.arraycopy(cellIdTable[k], 0, cellLayout[k], 0, cellLayout[k].length);
				}
			} else
			if( stage < 5) {
				cellLayout = new int[deckB[stage-1].length][];
				for( int k = 0; k < cellLayout.length; k++) {
					cellLayout[k] = new int[deckB[stage-1][k].length];
					System.arraycopy(deckB[stage-1][k], 0, cellLayout[k], 0, cellLayout[k].length);
				}
			} else
			if( stage == 8) {
				cellLayout = new int[cellIdTableB.length][];
				for( int k = 0; k < cellLayout.length; k++) {
					cellLayout[k] = new int[cellIdTableB[k].length];
					System.arraycopy(cellIdTableB[k], 0, cellLayout[k], 0, cellLayout[k].length);
				}
			} else
			if( stage == 9) {
				cellLayout = new int[cellIdTableC.length][];
				for( int k = 0; k < cellLayout.length; k++) {
					cellLayout[k] = new int[cellIdTableC[k].length];
					System.arraycopy(cellIdTableC[k], 0, cellLayout[k], 0, cellLayout[k].length);
				}
			}
		}
		
		if( cellLayout != null) {
			// Rows are copied before this point, so removing ids below never alters the static
			// tables. A row emptied by earlier picks has length 0, and the modulo would then throw
			// ArithmeticException, so callers must not draw more ids than a row holds.
			int index = Math.abs(nextRandom()) % cellLayout[defaultType].length;
			cardId = cellLayout[defaultType][index];
			//remove the picked id
			if( stage == 0 || stage >=8) {
				int[] tempCardSetB = new int[cellLayout[defaultType].length-1];
				for( byte i = 0; i < tempCardSetB.length; i++) {
					if( i < index) {
						tempCardSetB[i] = cellLayout[defaultType][i];
					} else {
						tempCardSetB[i] = cellLayout[defaultType][i+1];
					}
				}
				cellLayout[defaultType] = tempCardSetB;
			}
		    
		} else {
			if (type == 0) {
				cardId = cellIdTableF[defaultType][Math.abs(nextRandom()) % cellIdTableF[defaultType].length];
			} else if (type == 1) {
				cardId = cellIdTableD[defaultType][Math.abs(nextRandom()) % cellIdTableD[defaultType].length];
			} else if (type == 2) {
				cardId = cellIdTableG[defaultType][Math.abs(nextRandom()) % cellIdTableG[defaultType].length];
			} else if (type == 3) {
				cardId = cellIdTableE[defaultType][Math.abs(nextRandom()) % cellIdTableE[defaultType].length];
			}
		}
		
		short icon = -1;
		if (barIcons != null) {
			icon = barIcons[type];
		}
		// Example: levels 3-4 give overlayIndex 1, levels 1-2 give 2, and anything else gives 3.
		if( defaultType == 4 || defaultType == 3) {
			overlayIndex = (byte)(1);
			lastAction2 = 76;
		} else
		if( defaultType == 2 || defaultType == 1) {
			overlayIndex = (byte)(2);
			lastAction2 = 77;
		} else {
			overlayIndex = (byte)(3);
			lastAction2 = 75;
		}
		addMessage(cardId, icon, 2);
		// Advancing fadeLevel makes the next call outside stages 1-4 use the next lane's suit and
		// level.
		fadeLevel++;
	}
	
	
	private static void startLevel() {
		int imageId = 0;
		int messageId = 70;
		bossState = stage;
		
		if( chanceIndex == 1) {
			if( stage == 0) {
				activeUnit = (byte) (Math.abs(nextRandom() % 4));
				extraData = new byte[codeTable2.length];
				for( byte i = 0; i < extraData.length; i++) {
					extraData[i] = (byte) (i);
				}
				if (portraitIds != null) {
					flags[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				flags[1] = (byte) (Math.abs((nextRandom() % 2)));
			} else {
				//drop the units listed in cellStates
				if( stage > 4) {
					byte k = 0;
					// cellStates must hold distinct unit indexes below cardCount. Otherwise the new
					// array size does not match the number of units kept.
					byte[][] updateScreenB = new byte[cardCount-cellStates.length][12];
					for( byte i = 0; i < cardCount; i++) {
						boolean skip = false;
						for( byte j = 0; j < cellStates.length; j++) {
							if( i == cellStates[j]) {
								skip = true;
							}
						}
						if( !skip) {
							updateScreenB[k] = units[i];
							k++;
						}
					}
					cardCount -= cellStates.length;
					units = updateScreenB;
				}
				//remove chosen slot: chosenSlot holds the dilemma's number, not its place in the pool
				// (outside bonus dilemmas), so the entry holding that number is the one removed.
				int at = chosenSlot;
				for( byte i = 0; !bonusFlag && i < extraData.length; i++) {
					if( extraData[i] == chosenSlot) {
						at = i;
					}
				}
				byte[] updateScreenB = new byte[extraData.length-1];
				for( byte i = 0; i < updateScreenB.length; i++) {
					if( i < at) {
						updateScreenB[i] = extraData[i];
					} else {
						updateScreenB[i] = extraData[i+1];
					}
				}
				extraData = updateScreenB;
				//append a page entry
				byte[][] updateScreen;
				if( pageTable == null) {
					updateScreen = new byte[1][4];
				} else {
					updateScreen = new byte[pageTable.length+1][4];
					for( byte i = 0; i < pageTable.length; i++) {
						updateScreen[i] = pageTable[i];
					}
				}
				// Column 3 stores flags[0] before it is re-rolled below. Column 2 is left at 0.
				updateScreen[updateScreen.length-1][0] = (byte) (stage-1);
				updateScreen[updateScreen.length-1][1] = 2;
				updateScreen[updateScreen.length-1][3] = flags[0];
				pageTable = updateScreen;
				
				if (portraitIds != null) {
					flags[0] = (byte)(Math.abs(nextRandom() % portraitIds.length));
				}
				flags[1] = (byte) (Math.abs((nextRandom() % 2)));
			}
			
			int h = 0;
			for( byte i = 0; i < units.length; i++) {
				byte jewelType;
				if (i != 0) {
					jewelType = (byte)(Math.abs(nextRandom()%5));
				} else {
					// Unit 0 gets the jewel picked by prepareCell, so prepareCell must run before
					// startLevel.
					jewelType = actionIndices[0];
				}
				if( jewelType > -1) {
					addCount(i, jewelType, (byte) 1);
				}
			}
			
			if (stage < 9) {
				cellsReady = true;
			}

		} else {
			messageId = 71;
		}
		controlKey = 6;
		if( stage < 9 || chanceIndex == 0) {
			Commander.setState(48);
			if( messageId > -1) {
				Commander.playMusic(messageId, 1);	
			}
		} else {
			Commander.setState(5);
		}
	}
	
	private static final void addCount( byte unitId, byte index, byte count) {
		if( unitId == 0 && cellFlags == null) {
			cellFlags = new byte[]{-1,-1};
		}
		// Counts are kept from column 7 onward and capped at 10. A count already at 10 ignores
		// further adds.
		if( units[unitId][index+7]< 10) {
			units[unitId][index+7] += count;
			if( units[unitId][index+7] >= 10) {
				// Only unit 0 records which jewels reached the cap, and at most two. A third one
				// in the same round overwrites cellFlags[1].
				if( unitId == 0) {
					if( cellFlags[0] == -1) {
						cellFlags[0] = index;
					} else {
						cellFlags[1] = index;
					}
				}
				units[unitId][index+7] = 10;
			}
		}
	}
	
	// 48-bit linear congruential generator, returns the upper 32 bits
	public static final int nextRandom() {
		// The seed lives in lastFrameTime and uses the same multiplier, increment and 48-bit mask
		// as java.util.Random, so a given seed always replays the same sequence. The result can be
		// negative, which is why callers wrap it in Math.abs.
		lastFrameTime *= 25214903917L;
		lastFrameTime += 11L;
		return (int)((lastFrameTime &= 281474976710655L) >>> 16);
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
			int kX = Commander.getImageSize(resId, 0);
			int kY = Commander.getImageSize(resId, 1);
			// Image width and height must be positive, or this loop never ends. Tiles overrun the
			// last row and column, and the clip set above trims them.
			while (true) {
				if (currentX < x + w) {
					Commander.drawImage(currentX, currentY, resId, Graphics.LEFT | Graphics.TOP, 0);
					currentX += kX;
					continue;
				}
				if (currentY + kY >= y + h) {
					// The caller's clip is restored before returning.
					g.setClip(clipX, clipY, clipW, clipH);
					return;
				}
				currentY += kY;
				currentX = x;
			}
		}
	}

	// nine-patch frame, or a plain rectangle when no frame images are set
	private final void drawCard(int x, int y, int w, int h, byte type, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Row layout: [0] center tile, [1] top edge, [2] bottom edge, [3] left edge, [4] right
		// edge, [5-8] corners in the order top-left, top-right, bottom-left, bottom-right, and [9]
		// an optional caption.
		if( cardFrames != null && cardFrames[type][0] > -1) {
			int innerX = x + Commander.getImageSize(cardFrames[type][5], 0);
			int innerY = y + Commander.getImageSize(cardFrames[type][5], 1);
			// Example: w=100 with 8-pixel left and right corners gives innerW=84.
			int innerW = w - (Commander.getImageSize(cardFrames[type][5], 0) + Commander.getImageSize(cardFrames[type][6], 0));
			int innerH = h - (Commander.getImageSize(cardFrames[type][5], 1) + Commander.getImageSize(cardFrames[type][7], 1));
			//center
			g.setClip(innerX, innerY, innerW, innerH);
			
			drawTiles(innerX, innerY, innerW, innerH, cardFrames[type][0], g);
			
			//horizontal
			g.setClip(innerX, y, innerW, h);
			for( int u = innerX; u < innerX+innerW; u+= Commander.getImageSize(cardFrames[type][1], 0)) {
				Commander.drawImage(u, y, cardFrames[type][1], Graphics.LEFT | Graphics.TOP, 0);
				Commander.drawImage(u, y+h, cardFrames[type][2], Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			//vertical
			g.setClip(x, innerY, w, innerH);
			for( int u = innerY; u < innerY+innerH; u+= Commander.getImageSize(cardFrames[type][3], 1)) {
				Commander.drawImage(x, u, cardFrames[type][3], Graphics.LEFT | Graphics.TOP, 0);
				Commander.drawImage(x+w, u, cardFrames[type][4], Graphics.RIGHT | Graphics.TOP, 0);
			}
			//corners
			g.setClip(x, y, w, h);
			Commander.drawImage(x, y, (cardFrames[type][5]), Graphics.LEFT | Graphics.TOP, 0);
			Commander.drawImage(x+w, y, (cardFrames[type][6]), Graphics.RIGHT | Graphics.TOP, 0);
			Commander.drawImage(x, y+h, (cardFrames[type][7]), Graphics.BOTTOM | Graphics.LEFT, 0);
			Commander.drawImage(x+w, y+h, (cardFrames[type][8]), Graphics.BOTTOM | Graphics.RIGHT, 0);

			// caption
			g.setClip(innerX, innerY, innerW, innerH);
			if (cardFrames[type][9] > -1) {
				Commander.drawImage(x+(w>>1), y+(h>>1), cardFrames[type][9],Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			g.setClip(x, y, w, h);
		} else {
			//draw default
			g.setColor(cardColors[type][0]);
			g.fillRect(x, y, w, h);
			g.setColor(cardColors[type][1]);
			g.drawRect(x, y, w-1, h-1);
			
		}

		// badge
		if (activeScreen != null && ( activeScreen.spacing == 59 || activeScreen.spacing == 39)) {
			if (badgeId > -1) {
				if (menuVariant == 3) {
					y += 5;
				}
				// The badge sits at 1/32 of the width from the left edge. It drops by 5 pixels for
				// menu variant 3.
				Commander.drawImage(x + (w >> 5), y + (h >> 1), badgeId, Graphics.VCENTER | Graphics.LEFT, 0);
			}
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	private static final void updateRound() {
		iconRow = (-1);
		enemyIndex = (-1);
		bonusStep = 0;
		boolean updateScreen = true;
		
		// controlKey != 8 means this is the first call of the round. Setting controlKey to 8 below
		// makes later calls skip this setup.
		if (controlKey != 8) {
			//first round
			iconIndex = 1;
			// Example: stages 0-3 give 2 rounds, stages 4-6 give 3, and later stages give 4.
			iconColumn = (byte)(stage < 4 ? 2 : (stage < 7 ? 3 : 4));
			if (stage > 1) {
				if (bossIds != null) {
					bossData = new byte[stage-1];
					for( byte i = 0; i < bossData.length; i++) {
						bossData[i] = (byte)(Math.abs(nextRandom() % bossIds.length));
					}
				}
			}
			
			iconState = iconColumn;
			iconSlots = new byte[iconColumn-1];
			for( byte i = 0; i < iconSlots.length; i++) {
				iconSlots[i] = (-1);
			}
			iconValues = new byte[6];
			iconValues[1] = (0);
			if( stage > 1) {
				iconValues[2] = (0);
			} else {
				iconValues[2] = (-1);
			}
			if( stage > 2) {
				iconValues[3] = (0);
			} else {
				iconValues[3] = (-1);
			}
			if( stage >= 3) {
				iconValues[5] = (0);
			} else {
				iconValues[5] = (-1);
			}
			if( stage > 4) {
				iconValues[0] = (0);
			} else {
				// -1 marks a slot the current stage has not unlocked. 0 marks an open slot.
				iconValues[0] = (-1);
			}
			iconValues[4] = flagL;
			controlKey = 8;
			scoreStep = (0);
			updateScreen = false;
		}

		if( iconState > 0) {
			if( iconColumn-iconState == 1 && scoreStep < 1) {
				scoreStep = (1);
				updateScreen = false;
			} else
			if( iconColumn-iconState == 2 && scoreStep < 2) {
				scoreStep = (2);
				updateScreen = false;
			} else
			if( iconColumn-iconState == 3 && scoreStep < 3) {
				scoreStep = (3);
				updateScreen = false;
			}
		} else {
			// iconState reaches 0 after the last round and shows the closing text once. The
			// decrement to -1 makes the next call deal jewels to the other units instead.
			if( iconState == 0) {
				if( stage == 2 ||  stage == 3) {
					applyChoice((byte) 5);
				}
				scoreStep = (-1);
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
				iconState--;
			} else {
				for( int i = 1; i < units.length; i++) {
					for( int k = 0; k < iconColumn; k++) {
						byte index = (byte)(Math.abs(nextRandom()%6));
						int jewelId = (-1);
						if( index == 1) {
							if( Math.abs(nextRandom()%2) == 0) {
								jewelId = 11;
							} else {
								jewelId = 10;
							}
						} else {
							// The roll is 60-99, so 30 of its 40 values pass, a 75% chance.
							if( (60+Math.abs(nextRandom()%40)) >= 70)  {
								switch (index) {
									case 0:jewelId = 7;
									break;
									case 2:jewelId = 8;
									break;
									case 3:jewelId = 9;
									break;
									case 4:
									case 5:jewelId = 9;
									break;
									default:
									break;
								}
							}
						}
						if(jewelId > -1) {
							units[i][jewelId]++;
							if( units[i][jewelId] > 10) {
								units[i][jewelId] = 10;
							}
						}
					}
				}
				dealt = true;
			}
		}
		
		//auto
		if( scoreStep > -1 && updateScreen == false) {
			// scoreStep > -1 here requires stage >= 1, since directionMap is indexed by stage-1.
			if( scoreStep < directionMap[stage-1].length) {
				if( directionMap[stage-1][scoreStep] != -1) {
					applyChoice(directionMap[stage-1][scoreStep]);
				}
			}
		}

		if( stage > 1 && iconState > 0) {
			if( units[0][10] >= 5) {
				// flagK and flagL are -1 until triggered, so each unlock message fires only once.
				if( flagK == -1) {
					flagK = (0);
					bonusStep = 2;
					enemyIndex = 1;
					addMessage(513, -1, 5);
				}
			}
			
			if( units[0][11] >= 5) {
				if( flagL == -1) {
					flagL = (0);
					iconIndex = 4;
					enemyIndex = 4;
					iconValues[4] = flagL;
					addMessage(512, -1, 5);
				}
			}
		}

		if( enemyIndex != -1) {
			scoreTimer = 0;
		}
		
		// cellFlags is filled by addCount and reported once here. Clearing it lets the next
		// round collect fresh entries.
		if( cellFlags != null) {
			if( cellFlags[0] > -1) {
				addMessage(bonusIds[cellFlags[0]], -1, 5);
			}
			if( cellFlags[1] > -1) {
				addMessage(bonusIds[cellFlags[1]], -1, 5);
			}
			cellFlags = null;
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

		if(enemyIndex != -1)
		{
			if(!disabled)
			{
				scoreTimer += Commander.frameTime;
				// While not disabled, the highlighted icon blinks for 6000 units of frame time and
				// then the highlight is dropped.
				if(scoreTimer > 6000)
				{
					enemyIndex = -1;
				}
			}
		}
		int xInset = 0;
		int xCountOffset = Commander.screenWidth >> 1;
		for(int i = 0; i < 6; i++)
		{
			// The frame offset packs x in the high 16 bits and a signed y in the low 16 bits, so
			// the y part must go through a short cast.
			int info = Commander.getFrameOffset(1047, i);
			if(iconValues[i] == 0)
			{
				if(i != enemyIndex)
				{
					Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, iconIndex != i ? iconsOff[i] : (int) enemyIds[i], 0, false);
				}
				else
				{
					// The icon toggles between its off and on frames every 600 units of scoreTimer.
					Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, scoreTimer / 600 % 2 != 0 ? iconsOff[i] : enemyIds[i], 0, false);
				}
			}
			else
			{
				// A slot whose iconValues entry is nonzero ignores the icon tables and shows
				// frame 0x41F under the cursor and 0x41E elsewhere.
				Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, iconIndex != i ? 0x41E : 0x41F, 0, false);
			}
		}
		// On screens narrower than 176 px, the top bar starts at 0 instead of a negative x.
		xOffset = xOffset >= 0 ? xOffset : 0;
		Commander.drawFrame(xOffset, 0, 475, 0, false);
		xOffset += 30;

		// The round markers start 42 px in from the bar and are spaced 23 px apart.
		xOffset += 12;
		for(int i = 0; i < iconColumn; i++)
		{
			// The condition holds for i >= iconColumn - iconState, so the rightmost iconState
			// markers use frame 302. With iconColumn 3 and iconState 1, only the third marker
			// does.
			Commander.drawFrame(xOffset, 17, iconState >= iconColumn - i ? 302 : 474, 0, false);
			xOffset += 23;
		}
	}

	private static final void handleSoftKey(byte index)
	{
		// Index 1 skips the enabled and duplicate checks, sets scoreVisible and always posts
		// command 51.
		if(index == 1)
		{
			iconRow = index;
			scoreVisible = true;
			Commander.setState(51);
			return;
		}
		String[] arrayOfString1;
		if(iconValues[index] == 0)
		{
			byte b1 = 0;
			// Only the first iconColumn - 1 entries count as chosen. Picking a key already among
			// them shows message 432 and leaves iconRow unchanged.
			for(byte b3 = 0; b3 < iconColumn - 1; b3++)
			{
				if(iconSlots[b3] == index)
				{
					b1 = 1;
				}
			}
			if(b1 != 0)
			{
				addMessage(432, -1, 5);
			}
			else
			{
				switch(index)
				{
					case 0:
						mode = 0;
						// 10 acts as the cap: at 10 or more, the first entry becomes text 442
						// preceded by two blank lines instead of the formatted offer.
						arrayOfString1 = units[0][7] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(68) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(437, -1, arrayOfString1, 1);
				
						break;
					case 2:
						mode = 2;
						arrayOfString1 = units[0][8] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(66) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(436, -1, arrayOfString1, 1);
				
				
						break;
					case 3:
						mode = 4;
						arrayOfString1 = units[0][9] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(67) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(438, -1, arrayOfString1, 1);
				
				
						break;
					case 4:
						mode = 1;
						arrayOfString1 = units[0][10] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(65) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(439, -1, arrayOfString1, 1);
				
						break;
					case 5:
						mode = 3;
						arrayOfString1 = units[0][9] < 10 ? new String[] { Commander.formatText(441, new String[] { Commander.getText(67) }), Commander.getText(443) } : new String[] { "\n \n" + Commander.getText(442), Commander.getText(443) };
				
						addMessage(440, -1, arrayOfString1, 1);
				
						break;
					default:
						break;
				}
				iconRow = index;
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
        String str = Commander.getText(491);
        Graphics g = Commander.getGraphics();
        switch(bonusStep)
        {
            case 0:
                break;
            case 1:
                str = Commander.getText(488);
                break;
            case 2:
                str = Commander.getText(492);
                break;
            case 3:
                str = Commander.getText(490);
                break;
            case 4:
                str = Commander.getText(493);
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
        int x;
        int y;
        int info;
        if(bossIds != null)
        {
            if(stage > 1)
            {
                for(byte b1 = 0; b1 < bossData.length; b1++)
                {
                    info = Commander.getFrameOffset(910, b1 + 5);
                    x = xOffset + (info >> 16);
                    y = yOffset + (short)info;
                    Commander.drawFrame(x, y, bossIds[bossData[b1]], 0, false);
                }
            }
        }
        // The label is hidden while disabled or while floorTile is positive.
        if(!disabled && floorTile <= 0)
        {
            Commander.drawString(str, 0, str.length(), xOffset, Commander.screenHeight - Commander.getBottomMargin(), 33);
        }
        // bonusStep 0..4 picks both the label and the cursor slot. Boss icons use the slots from
        // 5 up, so the two never share an offset.
        info = Commander.getFrameOffset(910, bonusStep);
        Commander.drawFrame(xOffset + (info >> 16), yOffset + (short)info, 220, 0, false);
    }

    public static final void rollEvent(byte option)
    {
        eventTriggered = false;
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
            eventTriggered = true;
        }
        // actionIndices holds the column offset from 7, then the number of points to add. Options
        // 3 and 4 give the same result. Any other option keeps the array from the previous call.
        switch(option)
        {
            case 0:
                actionIndices = new byte[] { 0, (byte)(units[0][7] < 10 ? 1 : 0) };
                break;
            case 1:
                actionIndices = new byte[] { 3, (byte)(units[0][10] < 10 ? 1 : 0) };
                break;
            case 2:
                actionIndices = new byte[] { 1, (byte)(units[0][8] < 10 ? 1 : 0) };
                break;
            case 3:
                actionIndices = new byte[] { 2, (byte)(units[0][9] < 10 ? 1 : 0) };
                break;
            case 4:
                actionIndices = new byte[] { 2, (byte)(units[0][9] < 10 ? 1 : 0) };
                break;
            default:
                break;
        }
        if(eventTriggered)
        {
            // The bonus step applies only while the column is still below the cap of 10. Otherwise
            // the event is cancelled, so eventTriggered always tells whether the extra point was
            // given.
            if(units[0][7 + actionIndices[0]] < 10)
            {
                actionIndices[1]++;
            }
            else
            {
                eventTriggered = false;
            }
        }
        addCount((byte)0, actionIndices[0], actionIndices[1]);
        Commander.setState(48);
    }

    private static final void activateOption()
    {
        switch(bonusStep)
        {
            case 0:
                Commander.setState(46);
                return;
            case 1:
                Commander.setState(59);
                return;
            case 2:
                // Needs iconState above 0 and key 1 not yet chosen this round. Otherwise message
                // 433 or 432 is shown and lastAction2 stays unchanged.
                if(iconState > 0)
                {
                    boolean flag = false;
                    for(byte b1 = 0; b1 < iconColumn - 1; b1++)
                    {
                        if(iconSlots[b1] == 1)
                        {
                            flag = true;
                        }
                    }
                    if(!flag)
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
                        // This is one less than the value applyChoice leaves in lastAction2.
                        lastAction2 = 79;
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
                scoreVisible = false;
                Commander.setState(51);
                return;
            default:
                return;
        }
    }

    private static final void applyChoice(byte type) {
        final boolean randomEvent = type == 5;
        String[] arrayOfString1 = null;
        String str = null;
        short alertId = -1;
        // type2 picks the message layout: 0 is the four-field form with the unit's text, and 1 is
        // the two-field form.
        int type2 = Math.abs(nextRandom() % 2) == 0 ? 0 : 1;
        byte target = -1;
        if(type != 5) {
            if(stage == 7 && scoreStep == 3) {
                // target is always in 1..cardCount-1, so unit 0 is never picked. cardCount must be
                // at least 2 here, because 1 would divide by zero. Stage 7 scoreStep 3 below removes
                // this same target.
                target = (byte)(1 + Math.abs(nextRandom() % (cardCount - 1)));
                arrayOfString1 = new String[] { Commander.getText(codeTablePairs8[units[target][0]][units[target][6]]) };
            }
            str = Commander.formatText(choiceTexts[stage - 1][scoreStep], arrayOfString1);
        } else {
            // Pick a random event text that no earlier entry of the page table has taken
            type = (byte)Math.abs(nextRandom() % 4);
            // Event texts are drawn at random until the (type, textIndex) pair is not held by any
            // page table entry whose column 1 is something other than 2.
            byte textIndex = (byte)Math.abs(nextRandom() % eventTexts[type].length);
            boolean used = false;
            if(pageTable != null) {
                for (byte aB = 0; aB < pageTable.length; aB++) {
                    if(pageTable[aB][1] != 2 &&
                            type == pageTable[aB][2] &&
                            textIndex == pageTable[aB][3])
                    {
                        used = true;
                    }
                }
                while(used)
                {
                    used = false;
                    type = (byte)Math.abs(nextRandom() % 4);
                    textIndex = (byte)Math.abs(nextRandom() % eventTexts[type].length);
                    for(byte aB = 0; aB < pageTable.length; aB++)
                    {
                        if(pageTable[aB][1] != 2 &&
                                type == pageTable[aB][2] &&
                                textIndex == pageTable[aB][3])
                        {
                            used = true;
                        }
                    }

                }

            }
            str = Commander.getText(eventTexts[type][textIndex]);
            byte[][] data;
            if(pageTable == null)
            {
                data = new byte[1][4];
            }
            else
            {
                data = new byte[pageTable.length + 1][4];
                for(byte aB = 0; aB < pageTable.length; aB++)
                {
                    data[aB] = pageTable[aB];
                }
            }
            // Each event appends one row of {stage, type2, type, textIndex}. Existing rows are
            // carried over by reference.
            data[data.length - 1][0] = stage;
            data[data.length - 1][1] = (byte)type2;
            data[data.length - 1][2] = type;
            data[data.length - 1][3] = textIndex;
            pageTable = data;
        }


        String title = Commander.getText(cursorIds[type]);
        if(alertIds != null)
        {
            alertId = alertIds[type];
        }
        if(type2 == 0)
        {
            arrayOfString1 =new String[] {title,
                            Commander.getText(iconFrames[units[0][0]][units[0][6]]),
                            str,
                            null};
            addMessage(494, alertId, arrayOfString1 , 3);
        }
        else
        {
            arrayOfString1 = new String[] { title,
                            str };
            addMessage(495, alertId, arrayOfString1, 4);
        }
        if(!randomEvent)
        {
            switch(stage)
            {
                case 1:
                    if(scoreStep == 0)
                    {
                        bonusStep = 2;
                        enemyIndex = 1;
                    }
                    else if(scoreStep == 1)
                    {
                        enemyIndex = 2;
                    }
                    break;
                case 2:
                    if(scoreStep == 0)
                    {
                        bonusStep = 1;
                        enemyIndex = 1;
                    }
                    else if(scoreStep == 1)
                    {
                        iconValues[3] = 0;
                        enemyIndex = 3;
                        iconIndex = 3;
                    }
                    break;
                case 3:
                    if(scoreStep == 0)
                    {
                        enemyIndex = 5;
                        iconIndex = 5;
                    }
                    break;
                case 4:
                    switch(scoreStep)
                    {
                        case 0:
                            awaiting = true;
                            break;
                        case 1:
                            iconValues[0] = 0;
                            iconIndex = 0;
                            enemyIndex = 0;
                            break;
                        case 2:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                addCount(aB, (byte)3, (byte)1);
                            }
                            break;
                    }
                    break;
                case 5:
                    if(scoreStep == 1)
                    {
                        for(byte aB = 0; aB < cardCount; aB++)
                        {
                            addCount(aB, (byte)1, (byte)1);

                        }
                    }
                    break;
                case 6:
                    if(scoreStep == 2)
                    {
                        iconColumn = (byte)(iconColumn + 1);
                        iconState = (byte)(iconState + 1);
                        // iconSlots must hold exactly the old iconColumn - 1 entries. The new
                        // last slot gets -1, which matches no soft key index, so the duplicate
                        // checks ignore it.
                        byte[] buffer1 = new byte[iconColumn - 1];
                        for(byte aB = 0; aB < iconSlots.length; aB++)
                        {
                            buffer1[aB] = iconSlots[aB];
                        }
                        buffer1[buffer1.length - 1] =  -1;
                        iconSlots = buffer1;
                    }
                    break;
                case 7:
                    byte[][] arrayOfByte1;
                    switch(scoreStep)
                    {
                        case 0:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                addCount(aB, (byte)0, (byte)1);
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                addCount(aB, (byte)3, (byte)1);
                            }
                            // Slot 4 is unlocked only the first time, while flagL is still -1.
                            if(flagL == -1)
                            {
                                flagL = 0;
                                enemyIndex = 4;
                                iconValues[enemyIndex] = flagL;
                                iconIndex = 4;
                            }
                            break;
                        case 3:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                addCount(aB, (byte)1, (byte)1);
                            }
                            // cardCount is decremented before the loop. Units after target shift
                            // down by one, and the allocated rows are replaced by references to
                            // the existing ones.
                            arrayOfByte1 = new byte[--cardCount][12];
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                if(aB < target)
                                {
                                    arrayOfByte1[aB] = units[aB];
                                }
                                else
                                {
                                    arrayOfByte1[aB] = units[aB + 1];
                                }
                            }
                            units = arrayOfByte1;
                            break;
                    }
                    break;
                case 8:
                    if(scoreStep == 0)
                    {
                        iconState = (byte)(iconState - 1);
                    }
                    break;
                case 9:
                    if(scoreStep == 1)
                    {
                        awaiting = true;
                    }
                    break;
            }
        }
        lastAction2 = 80;
    }
}
