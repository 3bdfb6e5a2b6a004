import javax.microedition.lcdui.Graphics;

public final class  GameScreen
{

    private Menu           activeScreen = null;
    private final Menu           buffer            = new Menu();
    private static byte    fillStep;
    private static byte    colIndex;
    private static boolean                    active;
    private int           phase2            = 1;
    private static byte    difficulty2;
    private static byte    cursor            = 0;
    private static final int[][]  iconFrames        =  { { 40, 41, 42, 43, 44, 45 }, { 34, 35, 36, 37, 38, 39 } }; 
    private static byte    activeSlot;
    public static final short[] barIcons          = { 265,  251, 272, 258 };
    private static final int[]  codeTable2         = { 195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234 };
    private static final int[][]  animPairs        = { { 250, 251 }, { 238, 239 }, { 241, 242 }, { 247, 248 }, { 244, 245 } }; 
    private static final int[]  codeTable8         = { 190, 170 };
    private static byte[] extraData;
    private static byte    lastKey;
    private static final int[]  barTileIds     = { 759, 760, 761, 762, 763 };
    private static int    lastMenuId;
    /** Step counter of the progress bar drawn while loading. */
    private int           animTick          = 0;
    /** X-coordinate of each position of the loading animation. */
    private static int[]  menuX;
    /** Position indices of the animated sprites, newest first. */
    private static byte[] pixelBuffer;
    /** Direction of the loading animation: 1 forwards, 0 backwards. */
    private static byte    scrollDir;
    private int           offsetX;
    /** Sprite frame-ids drawn by the loading animation. */
    private static final short[]  hintTextIds     = { 298,  299, 300, 301 };
    private int           index;
    private long          startTime;
    private static final int[]  buttonIds         = { 13,   14 };
    private static final int[]  confirmIds          = { 218, 625 };
    private static final int[]  timeouts          = { 3000,  3000 };
    private boolean       dirty;
    private static boolean disabled;
    /** Number of queued messages. */
    private static byte    floorTile;
    /**
     * One row per queued message: x, y, importance.
     */
    private static int[][]  gridCells          = new int [5][3];
    /**
     * Up to five text lines per queued message, rows matching gridCells.
     */
    private static String[][]  labelGrid         = new  String [5][5];
    public static byte    phase;
    public static byte    stage;
    public static byte    stage2;
    private static byte[]  flags = new byte[ 2 ];
    private static final int[]    healthIds       = { 477,  478, 479, 480, 481, 482, 483, 484, 485 };
    private static byte   choice2;
    private static byte    coinCount;
    private static byte    cardCount;
    /**
     * cardCount rows of 12 bytes, stored by saveGameData.
     */
    public static  byte[][] units;
    private static byte[][] bonusData;
    private static int     adLocaleCount             = 1;
    private static boolean adsLoaded = false;
    private static int     centerX;
    private static int     centerY;
    public static byte    activeUnit;
    private static byte cardTop;
    private static byte aiState;
    private static byte cardKind;
    private static byte cellY;
    private static byte bombs;
    private static byte ammo;
    private static byte cellB;
    private static byte difficulty;
    private static int bonusTimer;
    private static byte bonusPhase;
    private static final short[] bonusSprites;
    /**
     * Ranges over 0 to 5.
     */
    private static byte cursorIndex;
    private static byte flagK;
    private static byte flagL;
    private static boolean confirmMode;
    private static byte[][] pageTable;
    private static byte    mode;
    public static byte    background;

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
                Commander.handleCommand(keyCode);
                return;

            case 7: {
                dirty = false;
                // The bonus starts only on screen 58 and only when bonusSprites is set.
                if (bonusSprites != null && activeScreen.screenId == 58) {
                    bonusPhase = 1;
                    bonusTimer = 1000;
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
                    // A hint is chosen only when none is showing.
                    if (Commander.getCurrentHint() == -1) {
                        int panelIdx = -1;
                        if (phase == 0 && stage2 != 3) {
                            if (stage2 == 1 || stage2 == 2) {
                                panelIdx = 66;
                            } else if (stage2 == 4) {
                                panelIdx = 68;
                            } else if (stage2 == 5) {
                                panelIdx = 69;
                            } else {
                                panelIdx = 65;
                            }
                        }
                        // A background of 0 to 4 overrides the choice made from stage2.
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
                            Commander.showHint(panelIdx, -1);
                        }
                    }
                } else if (phase2 == 3) {
                    Commander.handleCommand(32);
                }
                // Runs for every phase2, after either branch.
                Commander.flushResources();
                break;
            }

            case 8: {
                Commander.handleBack();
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
                // mode later picks the resource set in setTabKeys; phase 1 hides the slot bar in
                // drawStatusBar.
                mode = (byte) activeScreen.getSelection();
                phase = 1;
                Commander.handleCommand(6);
                return;
            }

            case 37: {
                phase = 0;
                Commander.handleCommand(6);
                return;
            }

            case 38: {
                Commander.handleCommand(keyCode);
                return;
            }

            case 40:
            case 41:
            case 42:
            case 43:
            case 61: {
                Commander.handleCommand(keyCode);
                return;
            }

            case 56: {
                // difficulty2 is stored before screen 25 is built.
                difficulty2 = (byte) activeScreen.getSelection();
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
                difficulty  = buf[idx++];
                stage2      = buf[idx++];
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
                    if (stage2 == 6) {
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
        buf[idx++]  = difficulty;
        buf[idx++]  = stage2;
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
            Commander.drawSprite(5, Commander.screenHeight >> 1,   296, 6, 0);
            Commander.drawSprite(Commander.screenWidth - 5, Commander.screenHeight >> 1, 297, 10, 0);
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
                Commander.drawSprite(menuX[pixelBuffer[idx]], Commander.screenHeight >> 1, hintTextIds[idx], 3, 0);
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
            Commander.handleCommand(62);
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
        Commander.loadTexts(86, 1);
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
        // Subtraction binds tighter than the shift, so y is (screenHeight - image.height) / 2,
        // centring the block vertically.
        image.draw(Commander.screenWidth >> 3, Commander.screenHeight - image.height >> 1, 16777215, 0);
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
        aiState   = 0;
        cardKind = 0;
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
        // The other mode's set is released before this one is required, so switching confirmMode
        // never holds both.
        if (!confirmMode) {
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
        if (direction == 3 && --cursorIndex < 0) {
            cursorIndex = 5;
        }
        if (direction == 4 && ++cursorIndex > 5) {
            cursorIndex = 0;
        }
        // Towards position 3: 0 to 1, 2 to 3, 5 to 4, 4 to 3; 3 stays.
        if (direction == 1) {
            if (cursorIndex < 3) {
                cursorIndex += 1;
            }
            if (cursorIndex > 3) {
                cursorIndex -= 1;
            }
        }
        // Away from position 3: 1 to 0, 2 to 1, 3 to 4, 4 to 5; 0 and 5 stay.
        if (direction == 2) {
            if (cursorIndex == 1 || cursorIndex == 2) {
                cursorIndex -= 1;
            }
            if (cursorIndex == 3 || cursorIndex == 4) {
                cursorIndex += 1;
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
                Commander.drawSprite(idx, 0, 222, 20, 0);
            }

            int length2 = 0;
            // 69 - 13 = 56 spans the five centres 14 apart, so the first centre is (screenWidth -
            // 56) / 2; 176 pixels give centres 60 to 116 around 88.
            int num6 = (Commander.screenWidth - 69 + 13) >> 1;
            for (int idx = 0; idx < 5; ++idx) {
                // Each icon covers two stages and shows full, half or empty; stage2 of 4 or more
                // counts one stage further. At stage 3, stage2 2 gives full, half, then empty;
                // stage2 5 gives full, full, then empty.
                if ( ( stage2 <= 3
                         && (stage - (idx * 2)) > 1 )
                         || ( stage2 >= 4
                         && ( stage - (idx * 2) ) >= 1 ) ) {
                    Commander.drawSprite(num6 + (idx * 14), 7, 727, 3, 0);
                } else if ( (( stage2 <= 3
                    && (stage - (idx * 2)) > 0 )
                    || ( stage2 >= 4
                    && (stage - (idx * 2)) >= 0 ) )) {
                    Commander.drawSprite(num6 + (idx * 14), 7, 728, 3, 0);
                } else {
                    Commander.drawSprite(num6 + (idx * 14), 7, 726, 3, 0);
                }
            }
        } else {
            for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
                Commander.drawSprite(idx, 0, 225, 20, 0);
            }
            Commander.drawSprite(Commander.screenWidth >> 1, 7, 223, 3, 0);
            Commander.drawSprite(0, 0, 224, 20, 0);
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
            // score by default; background 4 shows currentScore, 0 missCount, 1 hitScore.
            if (background == 4) {
                buffer = new StringBuffer().append("").append(PuzzleGame.currentScore).toString();
            } else if (background == 0) {
                buffer = new StringBuffer().append("").append(PuzzleGame.missCount).toString();
            } else if (background == 1) {
                buffer = new StringBuffer().append("").append(PuzzleGame.hitScore).toString();
            }

            Commander.drawString(buffer, 0, buffer.length(), Commander.screenWidth - 16, 7, 10);
        }

        for (int idx = 0; idx < Commander.screenWidth; idx += 11) {
            Commander.drawSprite(idx, 15, 221, 20, 0);
        }

        // The slot bar is drawn only in phase 0, which key 37 sets.
        if (phase == 0 && stage2 != 8) {
            drawSlotBar(0, 17);
        }
    }
}
