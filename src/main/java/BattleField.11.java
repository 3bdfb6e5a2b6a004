import javax.microedition.lcdui.Graphics;

/**
 * Battle screen logic. Most state is in static fields, so every instance shares one battle.
 */
public final class BattleField {

    private GameState activeMenu = null;

    private final GameState menuBuffer = new GameState();

    private static boolean characterScreenOpen;

    private static final int[][] styleTextIds = {
        {40, 41, 42, 43, 44, 45},
        {34, 35, 36, 37, 38, 39}
    };

    private static final int[][] answerIds = {
        {196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, 
        {211, 212}, {214, 215}, {217, 218}, {220, 221}, {223, 224},
        {226, 227}, {229, 230}, {232, 233}, {235, 236}
    };

    private static boolean messageOpen;

    private static byte messageCount;

    public static byte  level;

    private static String[][] labels;

    private static byte count;

    public static byte[][] unitStats;

    private static final int[][] rivalNameIds = {
        {55, 56, 57, 58, 59, 60, 61, 62, 63},
        {46, 47, 48, 49, 50, 51, 52, 53, 54}
    };

    private static byte     bonusLo;

    private static int countdown;

    private static byte              countdownFlag;

    private static byte       pendingActivity;

    private static byte     weekTurns;

    private static byte       turnsLeft;

    private static byte[]       turnActivities;

    private static byte[]       slotStates;

    private static byte    selectedOption;

    private static final short[] highlightIds;

    private static final short[] highlightIcons;

    private static byte     highlightSlot;

    private static byte     slot4Unlock;

    private static byte     eventStep;

    private static int highlightTimer;

    private static boolean               optionsOpen;

    private static byte    menuCursor;

    private static final short[] slotIconIds;

    private static byte[]     displaySlots;

    private static final int[] eventTitleIds;

    private static final int[][] stageEventTextIds;

    private static final int[][] eventTextIds;

    private static final short[] badgeIds;

    private static boolean awaitingAnswer;

    private static byte[][] pages;

    private static byte chosenMinigame;

    private static boolean extraPointWon;

    private static byte[] statReward;

    private final static void drawStatusBar() {

        final int topColor = 0x8ef7ff;
        final int bottomColor = 0xf7fffb;
        final int top = 0;
        final int screenHeight = GameScreen.screenHeight;
        int topBarY = screenHeight;
        // Centres the 128 pixel bar. A 176 pixel screen gives x = 24, and a narrower one gives a
        // negative x.
        int x = (GameScreen.screenWidth - 128) >> 1;

        // Clear the screen when it is wider than the 128 pixel wide bar.
        if (x > 0) {
            GameScreen.getScreenGraphics().setColor(0x000000);
            GameScreen.getScreenGraphics().fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // Draw the map background with a gradient.
        if (screenHeight - 36 -32-5 > 0) {

            // Calculate the increase in r, g, b on each step of the gradient.
            int y = screenHeight - 36 -32-5;
            Graphics g = GameScreen.getScreenGraphics();
            int width = 128;
            // Gradient step in 16.16 fixed point, 65536 divided by the row count; the guard above
            // keeps the divisor positive. With 100 rows the step is 655, so red (0x8e to 0xf7, 105
            // apart) climbs by 68775 per row and reaches 245 on the last row, just short of the
            // bottom color because of truncation.
            int step = (1 << 16) / y;
            int red = (topColor >> 16) & 0xff;
            int green = (topColor >> 8) & 0xff;
            int blue = topColor & 0xff;
            int deltaR = (((bottomColor >> 16) & 0xff) - red) * step;
            int deltaG = (((bottomColor >> 8) & 0xff) - green) * step;
            int deltaB = ((bottomColor & 0xff) - blue) * step;

            // Shift the colors to a higher range for fixed-point operations.
            red <<= 16;
            green <<= 16;
            blue <<= 16;

            for (int i = 0; i < y; i++) {
                g.setColor(red >> 16, green >> 16, blue >> 16);
                g.fillRect(x, i + top, width, 1);
                red += deltaR;
                green += deltaG;
                blue += deltaB;
            }
        }

        // Tile the top bars.
        GameScreen.drawImage(x, topBarY, 512, 36, 0);

        // Stop flashing the pending icon after a while.
        if (highlightSlot != -1 && !messageOpen ) {
            highlightTimer += GameScreen.frameTime;
            // highlightTimer grows by the frame time while an icon is pending. Past 6000 the pending
            // icon is cleared and drawn normally again.
            if (highlightTimer > 3000 * 2) {
                highlightSlot = -1;
            }
        }

        // Draw the navigation icons around the centre of the screen.
        int centerX = GameScreen.screenWidth >> 1;
        int frameId;
        int offset;
        for (int i = 0; i < 6; i++) {
            // The offset packs x in the upper 16 bits and a signed y in the lower 16, unpacked
            // below by >> 16 and the (short) cast.
            offset = GameScreen.getFrameOffset(1039, i);
            if (slotStates[i] == 0) {
                if (i != highlightSlot) {

                    // Use the highlighted frame for the selected icon.
                    frameId = selectedOption != i ? highlightIds[i] : highlightIcons[i];
                    GameScreen.drawFrame(centerX + (offset >> 16), topBarY + (short)offset, frameId, 0, false);

                } else {

                    // Flicker the option.
                    frameId = highlightTimer / 600 % 2 != 0 ? highlightIds[i] : highlightIcons[i];
                    GameScreen.drawFrame(centerX + (offset >> 16), topBarY + (short)offset, frameId, 0, false);

                }

            } else {

                // Locked icon, normal or selected.
                GameScreen.drawFrame(centerX + (offset >> 16), topBarY + (short)offset, selectedOption != i ? 1046 : 1047, 0, false);

            }
        }

        // On screens narrower than 128 the left frame is pinned to the edge rather than drawn off
        // screen.
        if (x < 0) {
            x = 0;
        }
        frameId = 514;
        GameScreen.drawFrame(x, 0, frameId, 0, false);

        x += 21;
        x += 9;

        // One icon per slot, filled for the ones still left.
        for (int i = 0; i < weekTurns; i++) {
            // Icons fill from the right. With weekTurns 3 and turnsLeft 1, only i = 2 passes 1 >= 1,
            // so the last icon is filled.
            frameId = turnsLeft >= weekTurns - i ? 324 : 513;
            GameScreen.drawFrame(x, 12, frameId, 0, false);
            x += 16;
        }
    }

    private final static void showActionPrompt(final byte action) {
        String[] messages = null;

        // Action 1 skips the checks and starts straight away with optionsOpen set. Menu entry 4
        // enters the same state with it cleared.
        if (action == 1) {
            pendingActivity = action;
            optionsOpen = true;
            GameScreen.setState(51);
        } else if (slotStates[action] != 0) {
            queueMessage(431, -1, 5);
        } else {
            boolean slotTaken = false;
            // Only the first weekTurns - 1 slots are searched, the length turnActivities keeps.
            for (byte i = 0; i < weekTurns - 1; i++) {
                if (turnActivities[i] == action) {
                    slotTaken = true;
                }
            }
            if (slotTaken) {
                queueMessage(432, -1, 5);
            } else {
                messages = null;
                // Maps the icon index to chosenMinigame: 0→0, 2→2, 3→4, 4→1, 5→3. Indices 3 and 5 both
                // read column 9.
                switch (action) {
                case 0:
                    chosenMinigame = 0;
                    if ( unitStats[0][7] < 10 ) {
                        messages = new String[] {GameScreen.formatText(441, new String[] { GameScreen.getText(68) }),
                                                 GameScreen.getText(443) };
                    } else {
                        messages = new String[] { "\n" + " " + "\n" + GameScreen.getText(442), GameScreen.getText(443) };
                    }

                    queueMessage(437, -1, messages, 1);
                    break;
                case 2:
                    chosenMinigame = 2;
                    if ( unitStats[0][8] < 10 ) {
                        messages = new String[] {GameScreen.formatText(441, new String[] { GameScreen.getText(66) }),
                                                 GameScreen.getText(443) };
                    } else {
                        messages = new String[] { "\n" + " " + "\n" + GameScreen.getText(442), GameScreen.getText(443) };
                    }

                    queueMessage(436, -1, messages, 1);
                    break;
                case 3:
                    chosenMinigame = 4;
                    if ( unitStats[0][9] < 10 ) {
                        messages = new String[] {GameScreen.formatText(441, new String[] { GameScreen.getText(67) }),
                                                 GameScreen.getText(443) };
                    } else {
                        messages = new String[] { "\n" + " " + "\n" + GameScreen.getText(442), GameScreen.getText(443) };
                    }

                    queueMessage(438, -1, messages, 1);
                    break;
                case 4:
                    chosenMinigame = 1;
                    if ( unitStats[0][10] < 10 ) {
                        messages = new String[] {GameScreen.formatText(441, new String[] { GameScreen.getText(65) }),
                                                 GameScreen.getText(443) };
                    } else {
                        messages = new String[] { "\n" + " " + "\n" + GameScreen.getText(442), GameScreen.getText(443) };
                    }

                    queueMessage(439, -1, messages, 1);
                    break;
                case 5:
                    chosenMinigame = 3;
                    if ( unitStats[0][9] < 10 ) {
                        messages = new String[] {GameScreen.formatText(441, new String[] { GameScreen.getText(67) }),
                                                 GameScreen.getText(443) };
                    } else {
                        messages = new String[] { "\n" + " " + "\n" + GameScreen.getText(442), GameScreen.getText(443) };
                    }

                    queueMessage(440, -1, messages, 1);
                    break;
                }
                pendingActivity = action;
            }
        }
    }

    /**
     * Draws the option menu with its cursor and the description of the entry under the cursor.
     */
    private final static void drawOptionList() {

        final int top = 0;
        final int bottom = GameScreen.screenHeight;
        final int w = GameScreen.screenWidth;
        final int left = 0;
        final int right = w;

        String text = "";
        int mid = right >> 1;
        Graphics g = GameScreen.getScreenGraphics();
        text = GameScreen.getText(491);

        switch (menuCursor) {
            case 1: text = GameScreen.getText(488); break;
            case 2: text = GameScreen.getText(492); break;
            case 3: text = GameScreen.getText(490); break;
            case 4: text = GameScreen.getText(493); break;
        }
        // Centres a 160 pixel high image. A 208 pixel screen gives 24, and 160 or less gives 0.
        int imgHeight = GameScreen.screenHeight <= 160 ? 0 : (GameScreen.screenHeight - 160) >> 1;
        if (right > 120 || imgHeight > top) {
            g.setColor(0x000000);
            g.fillRect(left, top, w, bottom);
        }

        // The background of the option list.
        GameScreen.drawImage(mid, imgHeight, 239, 17, 0);

        // Draw the selected options.
        if (slotIconIds != null) {
            byte i = 0;
            int labelOffset = 0;
            if (level > 1) {
                for (i = 0; i < displaySlots.length; i++) {
                    // Frame offsets 0 to 4 of 921 are cursor positions, so the slot icons start at
                    // offset 5.
                    labelOffset = GameScreen.getFrameOffset(921, i + 5);
                    GameScreen.drawFrame(mid + (labelOffset >> 16), imgHeight + (short)labelOffset, slotIconIds[displaySlots[i]], 0, false);
                }
            }
        }

        // Text description of the current option.
        if (!messageOpen && messageCount <= 0) {
            GameScreen.drawString( text, 0, text.length(), GameScreen.screenWidth >> 1, GameScreen.screenHeight - GameScreen.getFontHeight(), Graphics.HCENTER | Graphics.BOTTOM );
        }

        int offset = GameScreen.getFrameOffset(921, menuCursor);
        GameScreen.drawFrame(mid + (offset >> 16), imgHeight + (short)offset, 240, 0, false);

    }

    /**
     * Acts on the menu entry under the cursor.
     */
    private final static void handleMenuCommand() {
        switch (menuCursor) {

            case 0: 
                GameScreen.setState(46);
                break;

            case 1:
                GameScreen.setState(59);
                return;

            case 2:
                if (turnsLeft > 0) {
                    boolean slotTaken;

                    // Check whether one of the slots already holds this action.
                    slotTaken = false;
                    for (byte i = 0; i < weekTurns - 1; i++) {
                        if (turnActivities[i] == 1) {
                            slotTaken = true;
                        }
                    }
                    if (!slotTaken) {
                        // Above level 1 the prompt uses mode 1. Otherwise it uses mode 0 and
                        // is followed by message 446.
                        if ( level > 1 ) {
                            String[] messages = new String[] {
                                ( unitStats[0][10] >= 10 && unitStats[0][11] >= 10 ? "\n" + " " + "\n" + GameScreen.getText(442) + " " + GameScreen.getText(443) : GameScreen.getText( 443 ) )
                                };
                            queueMessage(435, -1, messages, 1);
                        } else {
                            String[] messages = new String[] { GameScreen.getText( 443 ) };
                            queueMessage(435, -1, messages, 0);
                            queueMessage(446, -1, 7);
                        }
                    } else {
                        queueMessage(432, -1, 5);
                    }
                } else {
                    // No slots left.
                    queueMessage(433, -1, 5);
                }
                break;

            case 3:
                GameScreen.setState(53);
                break;

            case 4:
                optionsOpen = false;
                GameScreen.setState(51);
                break;
        }
    }

    /**
     * Shows the message for an event and applies its effect.
     * @param action The event type; <code>5</code> picks a random event that has not been shown yet.
     */
    private final static void runEvent(final byte action) {

        String eventText = null;
        String titleText = null;
        byte type = action;
        boolean skipPrompt = false;
        byte target = -1;
        String[] messages = null;

        // Each run has an even chance of showing the short prompt or the longer one with the
        // prefix.
        skipPrompt = Math.abs( nextRandom() % 2 ) == 0;

        if ( action == 5 ) {
            // The remainder is taken before Math.abs, so the result stays in 0..3 even when nextRandom()
            // returns Integer.MIN_VALUE.
            type = (byte)Math.abs( nextRandom() % 4 );
            byte entry = (byte)Math.abs( nextRandom() % eventTextIds[type].length );                    
            boolean duplicateFound = false;
            if (pages != null) {
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i][1] != 2) {
                        if (type == pages[i][2] && entry == pages[i][3]) {
                            duplicateFound = true;
                        }
                    }
                }

                // Pick again until the event is not a duplicate.
                while (duplicateFound) {
                    duplicateFound = false;
                    type = (byte)Math.abs( nextRandom() % 4 );
                    entry = (byte)Math.abs( nextRandom() % eventTextIds[type].length );                    
                    for (int i = 0; i < pages.length; i++) {
                        if (pages[i][1] != 2) {
                            if (type == pages[i][2] && entry == pages[i][3]) {
                                duplicateFound = true;
                            }
                        }
                    }
                }
            }
            eventText = GameScreen.getText(eventTextIds[type][entry]);

            // Log the event.
            byte[][] copy;
            if (pages == null) {
                copy = new byte[1][4];
            }
            else {
                copy = new byte[pages.length + 1][4];
                for (int i = 0; i < pages.length; i++) {
                    copy[i] = pages[i];
                }
            }
            // Log row layout: level, 0 if the prompt is skipped or 1 if shown, event group type,
            // then entry. Earlier rows are carried over by reference.
            copy[copy.length - 1][0] = level;
            copy[copy.length - 1][1] = (byte)(skipPrompt ? 0 : 1);
            copy[copy.length - 1][2] = type;
            copy[copy.length - 1][3] = entry;
            pages = copy;
        } else {
            if (level == 7) {
                if (eventStep == 3) {
                    // Row 0 is never picked, so target is in 1..count-1. The modulus is zero if count
                    // is 1, which needs count of at least 2.
                    target = (byte)( 1 + Math.abs( nextRandom() % ( count - 1 ) ) );
                    String text = GameScreen.getText( rivalNameIds[unitStats[target][0]][unitStats[target][6]] );
                    messages = new String[] { text };
                }
            }

            // stageEventTextIds is indexed by level - 1, so level starts at 1 here.
            eventText = GameScreen.formatText( stageEventTextIds[level - 1][eventStep], messages );
        }
        titleText = GameScreen.getText( eventTitleIds[type] );

        if (!skipPrompt) {

            messages = new String[] { titleText, eventText };
            queueMessage(495, badgeIds != null ? badgeIds[type] : -1, messages, 4);

        } else {

            // The prefix text is chosen by unitStats[0][0] and unitStats[0][6], which must stay within
            // styleTextIds. The trailing null fills the fourth message slot.
            String prefix = GameScreen.getText( styleTextIds[unitStats[0][0]][unitStats[0][6]] );
            messages = new String[] { titleText, prefix, eventText, null };
            queueMessage(494, badgeIds != null ? badgeIds[type] : -1, messages, 3);

        }

        // The trigger effects.
        if (action != 5) {
            switch (level) {

                case 1:
                    if (eventStep == 0) {

                        menuCursor = 2;

                        highlightSlot = 1;
                    }
                    else if (eventStep == 1) {

                        highlightSlot = 2;
                    }
                    break;

                case 2:

                    if (eventStep == 0) {
                        menuCursor = 1;
                        highlightSlot = 1;
                    }
                    else if (eventStep == 1) {

                        slotStates[3] = 0;
                        selectedOption = 3;
                        highlightSlot = 3;
                    }
                    break;

                case 3:

                    if (eventStep == 0) {
                        selectedOption = 5;
                        highlightSlot = 5;
                    }

                    break;

                case 4:
                    if (eventStep == 0) {
                        awaitingAnswer = true;
                        }
                    else if (eventStep == 1) {

                        slotStates[0] = 0;
                        selectedOption = 0;
                        highlightSlot = 0;

                        }
                        else if (eventStep == 2) {

                            for (byte i = 0; i < count; i++) {
                                raiseStat(i, (byte)3, (byte)1);
                            }
                        }
                    break;

                case 5:
                    if (eventStep == 1) {

                        for (byte i = 0; i < count; i++) {
                            raiseStat(i, (byte)1, (byte)1);
                        }
                    }
                    break;
                case 6:
                    // Add one more slot.
                    if (eventStep == 2) {
                        weekTurns++;
                        turnsLeft++;
                        // Keeps turnActivities one shorter than weekTurns. The new slot holds -1, which
                        // matches no action, so it counts as free.
                        byte[] copy = new byte[weekTurns - 1];
                        for (byte i = 0; i < turnActivities.length; i++) {
                            copy[i] = turnActivities[i];
                        }
                        copy[copy.length - 1] = -1;
                        turnActivities = copy;
                    }
                    break;
                case 7:
                    if (eventStep == 0) {

                        for (byte i = 0; i < count; i++) {
                            raiseStat(i, (byte)0, (byte)1);
                        }

                    }
                    else if (eventStep == 2) {

                        for (byte i = 0; i < count; i++) {
                            raiseStat(i, (byte)3, (byte)1);
                        }

                        // slot4Unlock starts at -1 for this unlock to run, and setting it to 0 stops
                        // it from running again.
                        if (slot4Unlock == -1) {
                            slot4Unlock = 0;
                            selectedOption = 4;
                            highlightSlot = 4;
                            slotStates[4] = slot4Unlock;
                        }

                    }
                    else if (eventStep == 3) {

                        for (byte i = 0; i < count; i++) {
                            raiseStat(i, (byte)1, (byte)1);
                        }

                        // Remove the row picked above from unitStats.
                        byte[][] copy = new byte[--count][12];
                        for (byte i = 0; i < count; i++) {
                            if (i < target) {
                                copy[i] = unitStats[i];
                            } else {
                                copy[i] = unitStats[i + 1];
                            }
                        }
                        unitStats = copy;
                    }
                    break;
                case 8:
                    if (eventStep == 0) {

                        turnsLeft--;
                    }
                    break;
                case 9:
                    if (eventStep == 1) {
                        awaitingAnswer = true;
                    }
                    break;
            }
        }

    }

    /**
     * Applies the gain for the chosen mode, with a chance of one extra point.
     */
    public static final void rollEvent(byte mode) {

        // The chance of an extra point grows with unitStats[0][9].
        extraPointWon = false;
        int chance = 0;
        int roll = Math.abs( nextRandom() % 100 );
        if ( unitStats[0][9] == 10 ) {
            chance = 50;
        } else if ( unitStats[0][9] >= 8 ) {
            chance = 25;
        }
        else if ( unitStats[0][9] >= 6 ) {
            chance = 15;
        }
        else if ( unitStats[0][9] >= 4 ) {
            chance = 8;
        }
        else if ( unitStats[0][9] >= 2 ) {
            chance = 2;
        }

        // roll is 0..99 and the test is <=, so the odds are chance + 1 in 100. The top tier
        // gives 51%, and a value below 2 still gives 1%.
        if ( roll <= chance ) {
            extraPointWon = true;
        }

        // statReward[0] is an offset from column 7. Modes map to columns 0→7, 1→10, 2→8, 3 and 4→9,
        // the same columns showActionPrompt checks for each chosenMinigame. statReward[1] is 1 while
        // that column is below 10. Any other mode leaves statReward from the previous call.
        switch ( mode ) {
            case 0:
                statReward = new byte[] { 0, (byte)(( unitStats[0][7] < 10 ) ? 1 : 0) };
                break;
            case 1:
                statReward = new byte[] { 3, (byte)(( unitStats[0][10] < 10 ) ? 1 : 0) };
                break;
            case 2:
                statReward = new byte[] { 1, (byte)(( unitStats[0][8] < 10 ) ? 1 : 0) };
                break;
            case 3:
                statReward = new byte[] { 2, (byte)(( unitStats[0][9] < 10 ) ? 1 : 0) };
                break;
            case 4:
                statReward = new byte[] { 2, (byte)(( unitStats[0][9] < 10 ) ? 1 : 0) };
                break;
        }

        if ( extraPointWon ) {
            // The extra point only applies while the column is still below 10, so the gain is at
            // most 2 and a full column gets none.
            if ( unitStats[0][7 + statReward[0]] < 10 ) {
                statReward[1] += 1;
            } else {
                extraPointWon = false;
            }
        }
        raiseStat((byte)0, statReward[0], statReward[1]);
        GameScreen.setState( 48 );
    }

}
