/*
 * Handles a menu and advert screen flow. handleAction maps menu action ids either to
 * GameCanvas.performAction or to buildScreen, and on confirm it chooses a key to push from
 * gameMode, roundPhase and minigame. loadSave and saveGame keep progress in the "gamexfac"
 * record as one flat byte array, so both must read and write fields in the same order. Each queue
 * method adds a set of numbered keys on GameCanvas chosen by level, units[0][0], chosenMinigame or
 * minigame, and its release method takes the same keys away. A five-slot entry queue
 * (messageQueue, messageArgs, messageCount) is filled by the enqueue methods and drained one slot at
 * a time by dequeueEntry.
 */
import javax.microedition.lcdui.Graphics;

public final class AdScreen {
    private Menu menu = null;
    private final Menu panel = new Menu();
    private static byte hintCounter = 0;
    private static byte confirmedIndex = 0;
    private static boolean paused = false;
    /**
     * The confirm branch of handleAction reads this value: 4 runs the key-selection path and 3
     * performs action 32.
     */
    private int mode = 1;
    private static byte helpTopic = 0;
    private static byte adRow = 0;
    private static final int[][] playerNameIds = new int[][]{{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static final int[] statNameIds = new int[]{68, 66, 67, 65, 69};
    private static byte mainStat = 0;
    private static final int[] eventTextIds = new int[]{195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
    private static final int[][] specialEventChoiceIds = new int[][]{{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
    private static final int[] fifthTalentEventTextIds = new int[]{190, 170};
    /**
     * Loaded only when level > 0, with a length of eventTextIds.length - level + 1 bytes.
     */
    private static byte[] eventPool;
    private static byte faceRow;
    private static final int[] idleFrames = new int[]{13, 14, 15, 16, 17};
    /**
     * A pending screen id; the confirm path replays buildScreen only for 48 or 39 and then sets
     * this to -1 so it runs once.
     */
    private static int savedScreenId = 0;
    /**
     * Cycles from 0 through 20 across drawProgressBar calls.
     */
    private int barFrame = 0;
    private int splashIndex = 0;
    private long startTime = 0L;
    /**
     * Key ids that advancePage checks and releases in order, one per page.
     */
    private static final int[] splashResourceIds = new int[]{12, 13};
    private static final int[] splashFrameIds = new int[]{188, 538};
    private static final int[] splashTimeouts = new int[]{3000, 3000};
    private boolean pauseRequested = false;
    private static boolean popupShown = false;
    /**
     * Number of occupied slots in messageQueue and messageArgs, from 0 to 5; enqueue methods raise
     * it and dequeueEntry lowers it.
     */
    private static byte messageCount = 0;
    /**
     * Five queued entries, each holding message id, image id and popup type at indexes 0, 1 and 2.
     */
    private static int[][] messageQueue = new int[5][3];
    /**
     * Up to five text lines for each queued entry, sharing its slot index with messageQueue.
     */
    private static String[][] messageArgs = new String[5][5];
    public static byte gameMode = 0;
    public static byte level;
    public static byte roundPhase = 0;
    private static byte[] detailFlags = new byte[2];
    private static final int[] detailTextIds = new int[]{477, 478, 479, 480, 481, 482, 483, 484, 485};
    private static byte talent = 0;
    private static byte freePoints = 0;
    /**
     * Row count of units, chosen from level in loadSave and set to 12 by resetProgress.
     */
    private static byte unitCount;
    public static byte[][] units;
    /**
     * Six-byte rows present only for levels 1 to 4; saveGame writes them only when non-null.
     */
    private static byte[][] extraUnits;
    private static int adLocaleCount = 1;
    private static boolean adsLoaded = false;
    private static int centerX;
    private static int baseY;
    public static byte activeSlot = 0;
    private static byte lowerPose = 0;
    private static byte upperPose = 0;
    private static byte facePose;
    private static byte upperX = 0;
    private static byte upperY = 0;
    private static byte lowerX = 0;
    private static byte lowerY = 0;
    private static byte matchResult = 0;
    private static int effectTimer = 0;
    private static byte fadeDirection = 0;
    private static final short[] fadeFrames;
    private static byte hudCursor = 0;
    private static byte bonusGiven = 0;
    private static byte option4State;
    private static boolean editing = false;
    /**
     * Trailing four-byte records of the save, rebuilt from however many bytes remain after the
     * fixed fields.
     */
    private static byte[][] extraRecords;
    /**
     * queueActionKeys uses this in place of minigame unless it is -1.
     */
    private static byte chosenMinigame;
    public static byte minigame = 0;

    /**
     * Ids in the first group go straight to GameCanvas.performAction, 7 is the confirm path, the
     * 14–58 group rebuilds through buildScreen, and 11 or any unlisted id does nothing.
     */
    public final void handleAction(int action) {
        switch (action) {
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
                GameCanvas.performAction(action);
                break;
            case 7:
                pauseRequested = false;
                // Starts a fade with a 1000 flash timer, but only when fadeFrames exists and the
                // selected menu item has id 58.
                if (fadeFrames != null && menu.selectedId == 58) {
                    fadeDirection = 1;
                    effectTimer = 1000;
                }

                if (mode == 4) {
                    // Releases key 40 and resets first, then replays a pending screen, before a
                    // new key is chosen.
                    GameCanvas.releaseKey(40);
                    resetState();
                    if (savedScreenId == 48 || savedScreenId == 39) {
                        buildScreen(savedScreenId);
                        savedScreenId = -1;
                    }

                    // Only picks a key when none is current. For gameMode 0, roundPhase 0 or an
                    // unknown phase gives 63, 1 or 2 gives 64, 3 gives none, 4 gives 66 and 5
                    // gives 67.
                    if (GameCanvas.currentKey() == -1) {
                        int targetKey = -1;
                        switch (gameMode) {
                            case 0:
                                switch (roundPhase) {
                                    case 0:
                                    default:
                                        targetKey = 63;
                                        break;
                                    case 1:
                                    case 2:
                                        targetKey = 64;
                                        break;
                                    case 3:
                                        targetKey = -1;
                                        break;
                                    case 4:
                                        targetKey = 66;
                                        break;
                                    case 5:
                                        targetKey = 67;
                                }
                                break;
                        }

                        // Runs after the gameMode choice and overrides it for minigame 0 to 4.
                        // For example, roundPhase 4 with minigame 2 pushes 71, not 66; the
                        // earlier result survives only for other minigame values.
                        switch (minigame) {
                            case 0:
                            case 4:
                                targetKey = 65;
                                break;
                            case 1:
                                targetKey = 70;
                                break;
                            case 2:
                                targetKey = 71;
                                break;
                            case 3:
                                targetKey = 72;
                        }

                        // -1 means no key; pushKey always gets -1 as its second argument here.
                        if (targetKey > -1) {
                            GameCanvas.pushKey(targetKey, -1);
                        }
                    }
                } else if (mode == 3) {
                    GameCanvas.performAction(32);
                }

                // Refresh runs for every mode after a confirm, not only modes 3 and 4.
                GameCanvas.refresh();
                break;
            case 8:
                GameCanvas.goBack();
                break;
            case 11:
                break;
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
            case 58:
                buildScreen(action);
                break;
            case 33:
                // The selected index becomes chosenMinigame, which later decides queueActionKeys' key
                // set, before gameMode switches to 1 and action 6 runs.
                chosenMinigame = (byte)menu.selectedIndex();
                gameMode = 1;
                GameCanvas.performAction(6);
                break;
            case 37:
                // Same action 6 as case 33, but it returns to gameMode 0 and leaves chosenMinigame as
                // it was.
                gameMode = 0;
                GameCanvas.performAction(6);
                break;
            case 38:
                GameCanvas.performAction(action);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 61:
                GameCanvas.performAction(action);
                break;
            case 56:
                // The selected index is kept in helpTopic before screen 25 is built.
                helpTopic = (byte)menu.selectedIndex();
                buildScreen(25);
        }

    }

    /**
     * Layout: 7 header bytes, unitCount rows of 12 board bytes, optional 6-byte extra unit rows, optional
     * eventPool bytes, two detailFlags, then any 4-byte extra records; this order must match
     * saveGame.
     */
    private static void loadSave() {
        byte[] data = GameCanvas.loadRecord("gamexfac");
        if (data != null) {
            int pt = 0;

            try {
                level = data[pt++];
                matchResult = data[pt++];
                roundPhase = data[pt++];
                bonusGiven = data[pt++];
                option4State = data[pt++];
                activeSlot = data[pt++];
                talent = data[pt++];
                // Rows by level: up to 5 gives 12, 6 gives 8, 7 gives 6 when roundPhase is 6 and
                // 5 otherwise, 8 gives 3, 9 gives 2; a level above 9 keeps the unitCount already set.
                if (level > 5) {
                    if (level == 6) {
                        unitCount = 8;
                    } else if (level == 7) {
                        if (roundPhase == 6) {
                            unitCount = 6;
                        } else {
                            unitCount = 5;
                        }
                    } else if (level == 8) {
                        unitCount = 3;
                    } else if (level == 9) {
                        unitCount = 2;
                    }
                } else {
                    unitCount = 12;
                }

                int extraUnitCount = 0;
                units = new byte[unitCount][12];

                for(byte i = 0; i < unitCount; ++i) {
                    for(byte j = 0; j < 12; ++j) {
                        units[i][j] = data[pt++];
                    }
                }

                extraUnitCount = 0;
                // Levels 1 and 2 store four extra unit rows and levels 3 and 4 store three; other
                // levels read none.
                if (level == 1 || level == 2) {
                    extraUnitCount = 4;
                }

                if (level == 3 || level == 4) {
                    extraUnitCount = 3;
                }

                if (extraUnitCount > 0) {
                    extraUnits = new byte[extraUnitCount][6];

                    for(byte i = 0; i < extraUnitCount; ++i) {
                        for(byte j = 0; j < 6; ++j) {
                            extraUnits[i][j] = data[pt++];
                        }
                    }
                }

                if (level > 0) {
                    // For example, level 3 reads 14 - 3 + 1 = 12 bytes and level 9 reads 6.
                    eventPool = new byte[eventTextIds.length - level + 1];

                    for(byte i = 0; i < eventPool.length; ++i) {
                        eventPool[i] = data[pt++];
                    }
                }

                detailFlags[0] = data[pt++];
                detailFlags[1] = data[pt++];
                // Runs only when at least two bytes remain; the rest is split into whole 4-byte
                // records, so 9 leftover bytes give 2 records and the last byte is not read.
                if (pt < data.length - 1) {
                    extraRecords = new byte[(data.length - pt) / 4][4];

                    for(byte i = 0; i < extraRecords.length; ++i) {
                        extraRecords[i][0] = data[pt++];
                        extraRecords[i][1] = data[pt++];
                        extraRecords[i][2] = data[pt++];
                        extraRecords[i][3] = data[pt++];
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // With no record, -1 marks level, bonusGiven, option4State and activeSlot as unset, and
            // resetProgress builds a fresh board.
            level = -1;
            bonusGiven = -1;
            option4State = -1;
            activeSlot = -1;
            resetProgress();
        }
    }

    private static void saveGame() {
        // Equals 7 header bytes plus unitCount*12 plus the 2 detail bytes; with unitCount 12 and no
        // optional parts that is 153 bytes.
        int len = 6 + unitCount * 12 + detailFlags.length + 1;
        if (extraUnits != null) {
            len += extraUnits.length * 6;
        }

        if (eventPool != null) {
            len += eventPool.length;
        }

        if (extraRecords != null) {
            // Each extra record adds 4 bytes; shifting left by 2 multiplies by 4.
            len += extraRecords.length << 2;
        }

        byte[] data = new byte[len];
        int pt = 0;
        data[pt++] = level;
        data[pt++] = matchResult;
        data[pt++] = roundPhase;
        data[pt++] = bonusGiven;
        data[pt++] = option4State;
        data[pt++] = activeSlot;
        data[pt++] = talent;

        for(byte i = 0; i < unitCount; ++i) {
            for(byte j = 0; j < 12; ++j) {
                data[pt++] = units[i][j];
            }
        }

        if (extraUnits != null) {
            for(byte i = 0; i < extraUnits.length; ++i) {
                for(byte j = 0; j < 6; ++j) {
                    data[pt++] = extraUnits[i][j];
                }
            }
        }

        if (eventPool != null) {
            for(byte i = 0; i < eventPool.length; ++i) {
                data[pt++] = eventPool[i];
            }
        }

        data[pt++] = detailFlags[0];
        data[pt++] = detailFlags[1];
        if (extraRecords != null) {
            for(byte i = 0; i < extraRecords.length; ++i) {
                for(byte j = 0; j < 4; ++j) {
                    data[pt++] = extraRecords[i][j];
                }
            }
        }

        // A storage failure is ignored, so the caller is never told the save did not happen.
        try {
            GameCanvas.saveRecord("gamexfac", data);
        } catch (Exception e) {
        }

    }

    /**
     * Draws a 60x10 box centred over a cleared screen, then a 58x8 track, then a fill of width
     * 60*barFrame/20 - 2 that grows 3 pixels a frame; barFrame 10 gives 28 and barFrame 20 fills
     * all 58.
     */
    private void drawProgressBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0);
        g.fillRect((GameCanvas.width - 60) / 2, (GameCanvas.height - 10) / 2, 60, 10);
        g.setColor(3881017);
        g.fillRect((GameCanvas.width - 60) / 2 + 1, (GameCanvas.height - 10) / 2 + 1, 58, 8);
        g.setColor(10753573);
        g.fillRect((GameCanvas.width - 60) / 2 + 1, (GameCanvas.height - 10) / 2 + 1, 60 * this.barFrame / 20 - 2, 8);
        // Each call draws the current frame and then advances it, wrapping to 0 once it passes 20.
        ++this.barFrame;
        if (this.barFrame > 20) {
            this.barFrame = 0;
        }

    }

    /**
     * If a next entry exists, it moves on only when GameCanvas reports that entry's key ready. It
     * then restarts the timer and releases the previous entry's key; at the last entry it performs
     * action 62. From splashIndex 0 it waits on 13, then releases 12, and the next call performs 62.
     */
    private void advancePage() {
        if (this.splashIndex + 1 < splashResourceIds.length) {
            if (GameCanvas.isPageReady(splashResourceIds[this.splashIndex + 1])) {
                ++this.splashIndex;
                this.startTime = System.currentTimeMillis();
                if (this.splashIndex - 1 > -1) {
                    GameCanvas.releaseKey(splashResourceIds[this.splashIndex - 1]);
                }

                return;
            }
        } else {
            GameCanvas.performAction(62);
        }

    }

    public static void showSplash() {
        Graphics g = GameCanvas.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.setScreenState(77, 1);
        int subTextId = 88;
        // Landscape screens, where width exceeds height, use text 89 instead of 88.
        if (GameCanvas.width > GameCanvas.height) {
            subTextId = 89;
        }

        // The banner wraps text to three quarters of the screen width.
        Banner subtitle = new Banner(GameCanvas.getText(subTextId), GameCanvas.width - (GameCanvas.width >> 2), 77);
        // Drawn from an eighth of the width, vertically centred: minus binds before shift, so the
        // y value is (height - banner height) / 2.
        subtitle.draw(GameCanvas.width >> 3, GameCanvas.height - subtitle.height >> 1, 16777215, 0);
    }

    private static final void resetProgress() {
        unitCount = 12;
        // A new array is already all zero, so the explicit row 0 writes leave its values unchanged
        // and the other eleven rows stay zero too.
        units = new byte[unitCount][12];
        units[0][0] = 0;
        units[0][6] = 0;
        units[0][1] = 0;
        units[0][2] = 0;
        units[0][3] = 0;
        units[0][4] = 0;
        units[0][5] = 0;
        // freePoints is the only field reset to a value other than zero.
        freePoints = 3;
        units[0][7] = 0;
        units[0][10] = 0;
        units[0][11] = 0;
        units[0][8] = 0;
        units[0][9] = 0;
        talent = 0;
        faceRow = 0;
        lowerPose = 0;
        upperPose = 0;
        facePose = 0;
        upperX = 0;
        upperY = 0;
        lowerX = 0;
        lowerY = 0;
    }

    private static void queueDefaultKeys() {
        // Key 39 is released before the default set is queued; key 20 joins only when adsLoaded is
        // set.
        GameCanvas.releaseKey(39);
        GameCanvas.queueKey(40);
        GameCanvas.queueKey(6);
        if (adsLoaded) {
            GameCanvas.queueKey(20);
        }

        GameCanvas.queueKey(44);
        GameCanvas.queueKey(62);
    }

    /**
     * Keys 6 and 22 are always queued. With no save (level < 0), 1, 2 and 25–27 are followed by
     * the shared tail, so both board sets get queued. A save with units[0][0] == 0 gets 1, 2,
     * 25–27, 45 and 63 and returns early. Any other save gets 1 plus the tail 0, 17–19, 45, 63.
     */
    private static final void queueIntroKeys() {
        GameCanvas.queueKey(6);
        GameCanvas.queueKey(22);
        if (level < 0) {
            GameCanvas.queueKey(1);
            GameCanvas.queueKey(2);
            GameCanvas.queueKey(25);
            GameCanvas.queueKey(26);
            GameCanvas.queueKey(27);
        } else {
            GameCanvas.queueKey(1);
            if (units[0][0] == 0) {
                GameCanvas.queueKey(2);
                GameCanvas.queueKey(25);
                GameCanvas.queueKey(26);
                GameCanvas.queueKey(27);
                GameCanvas.queueKey(45);
                GameCanvas.queueKey(63);
                return;
            }
        }

        GameCanvas.queueKey(0);
        GameCanvas.queueKey(17);
        GameCanvas.queueKey(18);
        GameCanvas.queueKey(19);
        GameCanvas.queueKey(45);
        GameCanvas.queueKey(63);
    }

    private static final void releaseIntroKeys() {
        GameCanvas.releaseKey(6);
        GameCanvas.releaseKey(22);
        GameCanvas.releaseKey(1);
        GameCanvas.releaseKey(2);
        GameCanvas.releaseKey(25);
        GameCanvas.releaseKey(26);
        GameCanvas.releaseKey(27);
        GameCanvas.releaseKey(0);
        GameCanvas.releaseKey(17);
        GameCanvas.releaseKey(18);
        GameCanvas.releaseKey(19);
        GameCanvas.releaseKey(45);
        // Key 63 is released only for level 0 or below, although queueIntroKeys queues it on every
        // path.
        if (level <= 0) {
            GameCanvas.releaseKey(63);
        }

    }

    private static final void queueOptionKeys() {
        // Key 11 and the set 21, 35, 76 are exclusive: the other side is released before one side
        // is queued, depending on editing.
        if (!editing) {
            GameCanvas.releaseKey(21);
            GameCanvas.releaseKey(35);
            GameCanvas.releaseKey(76);
            GameCanvas.queueKey(11);
        } else {
            GameCanvas.releaseKey(11);
            GameCanvas.queueKey(21);
            GameCanvas.queueKey(35);
            GameCanvas.queueKey(76);
        }

        GameCanvas.queueKey(14);
        GameCanvas.queueKey(15);
        GameCanvas.queueKey(37);
        GameCanvas.queueKey(58);
        GameCanvas.queueKey(59);
        GameCanvas.queueKey(63);
    }

    /**
     * Releases both sides of the editing choice, so it works whatever editing was at queue time.
     */
    private static final void releaseOptionKeys() {
        GameCanvas.releaseKey(11);
        GameCanvas.releaseKey(21);
        GameCanvas.releaseKey(35);
        GameCanvas.releaseKey(14);
        GameCanvas.releaseKey(15);
        GameCanvas.releaseKey(37);
        GameCanvas.releaseKey(58);
        GameCanvas.releaseKey(59);
        GameCanvas.releaseKey(76);
        GameCanvas.releaseKey(63);
    }

    private static final void queueMoveKeys() {
        // The first key depends on level: 0 or below gives 3, 1–2 gives 4, 3–4 gives 7, higher
        // gives 36. The shared keys follow.
        if (level <= 0) {
            GameCanvas.queueKey(3);
        } else if (level <= 2) {
            GameCanvas.queueKey(4);
        } else if (level <= 4) {
            GameCanvas.queueKey(7);
        } else {
            GameCanvas.queueKey(36);
        }

        GameCanvas.queueKey(16);
        GameCanvas.queueKey(22);
        GameCanvas.queueKey(23);
        GameCanvas.queueKey(24);
        GameCanvas.queueKey(1);
        GameCanvas.queueKey(2);
        GameCanvas.queueKey(25);
        GameCanvas.queueKey(26);
        GameCanvas.queueKey(27);
        GameCanvas.queueKey(0);
        GameCanvas.queueKey(17);
        GameCanvas.queueKey(18);
        GameCanvas.queueKey(19);
    }

    private static final void releaseMoveKeys() {
        // All four level-dependent keys are released, since this method does not check which one
        // was queued.
        GameCanvas.releaseKey(3);
        GameCanvas.releaseKey(4);
        GameCanvas.releaseKey(7);
        GameCanvas.releaseKey(36);
        GameCanvas.releaseKey(16);
        GameCanvas.releaseKey(22);
        GameCanvas.releaseKey(23);
        GameCanvas.releaseKey(24);
        GameCanvas.releaseKey(1);
        GameCanvas.releaseKey(2);
        GameCanvas.releaseKey(25);
        GameCanvas.releaseKey(26);
        GameCanvas.releaseKey(27);
        GameCanvas.releaseKey(0);
        GameCanvas.releaseKey(17);
        GameCanvas.releaseKey(18);
        GameCanvas.releaseKey(19);
    }

    private static final void queueMenuAuxKeys() {
        GameCanvas.queueKey(31);
        // Constants.reload runs right after key 31 is queued and before the rest of the set.
        Constants.reload();
        GameCanvas.queueKey(34);
        GameCanvas.queueKey(29);
        GameCanvas.queueKey(46);
        // Level 0 takes 47 and any other level 48. The release method tests level again, so level
        // must not change between the two calls or the queued key stays.
        if (level == 0) {
            GameCanvas.queueKey(47);
        } else {
            GameCanvas.queueKey(48);
        }

        GameCanvas.queueKey(64);
        GameCanvas.queueKey(65);
    }

    private static final void releaseMenuAuxKeys() {
        GameCanvas.releaseKey(31);
        GameCanvas.releaseKey(34);
        GameCanvas.releaseKey(29);
        GameCanvas.releaseKey(46);
        if (level == 0) {
            GameCanvas.releaseKey(47);
        } else {
            GameCanvas.releaseKey(48);
        }

        GameCanvas.releaseKey(64);
        GameCanvas.releaseKey(65);
    }

    private static final void queueLevelKeys() {
        // Level 9 adds key 31 with a Constants.reload, and levels above 4 add 41.
        if (level == 9) {
            GameCanvas.queueKey(31);
            Constants.reload();
        }

        if (level > 4) {
            GameCanvas.queueKey(41);
        }

        GameCanvas.queueKey(49);
        // The per-level key is 50–54 for levels 0–4, 56 for 8, 57 for 9, and 55 for 5–7 or any
        // other value, negatives included.
        if (level == 0) {
            GameCanvas.queueKey(50);
        } else if (level == 1) {
            GameCanvas.queueKey(51);
        } else if (level == 2) {
            GameCanvas.queueKey(52);
        } else if (level == 3) {
            GameCanvas.queueKey(53);
        } else if (level == 4) {
            GameCanvas.queueKey(54);
        } else if (level == 8) {
            GameCanvas.queueKey(56);
        } else if (level == 9) {
            GameCanvas.queueKey(57);
        } else {
            GameCanvas.queueKey(55);
        }

        GameCanvas.queueKey(66);
        GameCanvas.queueKey(67);
        GameCanvas.queueKey(68);
        GameCanvas.queueKey(69);
    }

    private static final void releaseLevelKeys() {
        if (level == 9) {
            GameCanvas.releaseKey(31);
        }

        // Key 41 is released for every level, whether it was queued or not.
        GameCanvas.releaseKey(41);
        GameCanvas.releaseKey(49);
        if (level == 0) {
            GameCanvas.releaseKey(50);
        } else if (level == 1) {
            GameCanvas.releaseKey(51);
        } else if (level == 2) {
            GameCanvas.releaseKey(52);
        } else if (level == 3) {
            GameCanvas.releaseKey(53);
        } else if (level == 4) {
            GameCanvas.releaseKey(54);
        } else if (level == 8) {
            GameCanvas.releaseKey(56);
        } else if (level == 9) {
            GameCanvas.releaseKey(57);
        } else {
            GameCanvas.releaseKey(55);
        }

        GameCanvas.releaseKey(66);
        GameCanvas.releaseKey(67);
        GameCanvas.releaseKey(68);
        GameCanvas.releaseKey(69);
    }

    private static final void queueActionKeys() {
        GameCanvas.queueKey(22);
        // chosenMinigame picks the key set, with -1 falling back to minigame. Only 0–4 add keys of
        // their own; other values get just 22, 60 and 31.
        byte activeMinigame = chosenMinigame;
        if (chosenMinigame == -1) {
            activeMinigame = minigame;
        }

        switch (activeMinigame) {
            case 0:
                GameCanvas.queueKey(10);
                GameCanvas.queueKey(29);
                break;
            case 1:
                GameCanvas.queueKey(5);
                GameCanvas.queueKey(30);
                GameCanvas.queueKey(29);
                GameCanvas.queueKey(70);
                break;
            case 2:
                GameCanvas.queueKey(33);
                GameCanvas.queueKey(71);
                break;
            case 3:
                GameCanvas.queueKey(9);
                GameCanvas.queueKey(32);
                GameCanvas.queueKey(72);
                break;
            case 4:
                GameCanvas.queueKey(8);
                GameCanvas.queueKey(34);
        }

        GameCanvas.queueKey(60);
        GameCanvas.queueKey(31);
        Constants.reload();
        // Only modes 0 and 4 add the board set, chosen by units[0][0], plus key 65.
        if (activeMinigame == 0 || activeMinigame == 4) {
            GameCanvas.queueKey(1);
            if (units[0][0] == 0) {
                GameCanvas.queueKey(2);
                GameCanvas.queueKey(25);
                GameCanvas.queueKey(26);
                GameCanvas.queueKey(27);
            } else {
                GameCanvas.queueKey(0);
                GameCanvas.queueKey(17);
                GameCanvas.queueKey(18);
                GameCanvas.queueKey(19);
            }

            GameCanvas.queueKey(65);
        }

    }

    private static final void releaseActionKeys() {
        GameCanvas.releaseKey(22);
        GameCanvas.releaseKey(10);
        GameCanvas.releaseKey(29);
        GameCanvas.releaseKey(5);
        GameCanvas.releaseKey(30);
        GameCanvas.releaseKey(33);
        GameCanvas.releaseKey(9);
        GameCanvas.releaseKey(32);
        GameCanvas.releaseKey(8);
        GameCanvas.releaseKey(34);
        GameCanvas.releaseKey(1);
        // The board set is chosen by units[0][0] as it is now; if that changed since queueing,
        // the other set's keys stay queued.
        if (units[0][0] == 0) {
            GameCanvas.releaseKey(2);
            GameCanvas.releaseKey(25);
            GameCanvas.releaseKey(26);
            GameCanvas.releaseKey(27);
        } else {
            GameCanvas.releaseKey(0);
            GameCanvas.releaseKey(17);
            GameCanvas.releaseKey(18);
            GameCanvas.releaseKey(19);
        }

        GameCanvas.releaseKey(60);
        GameCanvas.releaseKey(31);
        GameCanvas.releaseKey(65);
        GameCanvas.releaseKey(70);
        GameCanvas.releaseKey(71);
        GameCanvas.releaseKey(72);
    }

    public static final void enqueueTextEntry(int messageId, int imageId, String[] lines, int popupType) {
        // Entries arriving while all five slots are full are dropped without notice.
        if (messageCount < 5) {
            messageQueue[messageCount][0] = messageId;
            messageQueue[messageCount][1] = imageId;
            messageQueue[messageCount][2] = popupType;

            // lines may hold at most five strings, since each slot in messageArgs has room for five.
            for(int i = 0; i < lines.length; ++i) {
                messageArgs[messageCount][i] = lines[i];
            }

            ++messageCount;
        }

    }

    /**
     * Stores only the three numbers; the slot's messageArgs keep whatever they already held.
     */
    public static final void enqueueEntry(int messageId, int imageId, int popupType) {
        if (messageCount < 5) {
            messageQueue[messageCount][0] = messageId;
            messageQueue[messageCount][1] = imageId;
            messageQueue[messageCount][2] = popupType;
            ++messageCount;
        }

    }

    private void dequeueEntry() {
        // Does nothing while popupShown is set, so one entry is taken per clear of that flag.
        if (!popupShown) {
            if (messageCount > 0) {
                // The screen is built before the shift, while slot 0 still holds the head entry.
                buildScreen(39);
                popupShown = true;

                // Slots 1–4 move down to 0–3; slot 4 keeps its old values but now lies beyond
                // messageCount. With messageCount 3, the old slot 1 becomes the head and
                // messageCount becomes 2.
                for(int i = 0; i < 4; ++i) {
                    messageQueue[i][0] = messageQueue[i + 1][0];
                    messageQueue[i][1] = messageQueue[i + 1][1];
                    messageQueue[i][2] = messageQueue[i + 1][2];

                    for(int j = 0; j < 5; ++j) {
                        messageArgs[i][j] = messageArgs[i + 1][j];
                    }
                }

                --messageCount;
            }
        }
    }

    /**
     * Directions 3 and 4 step hudCursor around a ring of 0 to 5, so 0 steps back to 5 and 5 forward to 0.
     */
    private static void moveHudCursor(int direction) {
        if (direction == 3) {
            --hudCursor;
            if (hudCursor < 0) {
                hudCursor = 5;
            }
        }

        if (direction == 4) {
            ++hudCursor;
            if (hudCursor > 5) {
                hudCursor = 0;
            }
        }

        // Direction 1 moves hudCursor one step toward 3: 0→1, 2→3, 4→3, 5→4, and 3 stays.
        if (direction == 1) {
            if (hudCursor < 3) {
                ++hudCursor;
            }

            if (hudCursor > 3) {
                --hudCursor;
            }
        }

        // Direction 2 moves hudCursor one step away from the middle: 1→0, 2→1, 3→4, 4→5, with 0 and 5 left
        // unchanged.
        if (direction == 2) {
            if (hudCursor == 1 || hudCursor == 2) {
                --hudCursor;
            }

            if (hudCursor == 3 || hudCursor == 4) {
                ++hudCursor;
            }
        }

    }
}
