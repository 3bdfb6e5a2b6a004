/*
 * Keeps the static state of one stage screen and drives its turns, drawing and option handling.
 * advanceTurn runs once per turn: on the first call it sets up the turns, slots and the six option
 * flags, then it advances the stage counter, applies stage and bonus events, and queues messages.
 * drawHud and drawOptions draw the two views, and chooseOption and activateOption act on the icon
 * or menu entry picked. applyResult shows an outcome and applies level-specific effects, and
 * rollChallenge makes a chance roll on one stat. Row 0 of units holds the player's values,
 * with stats at indices 7 to 11 capped at 10.
 */
import javax.microedition.lcdui.Graphics;

public final class AdScreen {
    private Menu menu = null;
    private static boolean paused;
    /**
     * Indexed first by units[0][0], then by units[0][6], to pick the text id of the
     * player's name in applyResult.
     */
    private static final int[][] playerNameIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
    private static final int[][] eventChoiceIds = {{196, 197}, {199, 200}, {202, 203}, {205, 206}, {208, 209}, {211, 212},
            {214, 215}, {217, 218}, {220, 221}, {223, 224}, {226, 227}, {229, 230}, {232, 233}, {235, 236}};
    private static boolean popupShown;
    private static byte messageCount;
    public static byte level;
    public static byte roundPhase;
    private static String[][] recordArgs;
    private static byte unitCount;
    /**
     * Row 0 is the player; the other rows are rivals. Indices 7 to 11 hold counters that advanceTurn
     * clamps to at most 10.
     */
    public static byte[][] units;
    /**
     * Text ids for a unit's name, indexed by the unit's byte 0 and then its byte 6.
     */
    private static final int[][] companionNameIds = {{55, 56, 57, 58, 59, 60, 61, 62, 63}, {46, 47, 48, 49, 50, 51, 52, 53, 54}};
    private static boolean nextPhasePending;
    private static byte lowerX;
    private static byte lowerY;
    private static byte matchResult;
    private static byte pickIndex;
    /**
     * Two indexes into cappedStatTextIds, -1 meaning none; advanceTurn queues both once and then sets the
     * array to null.
     */
    private static byte[] cappedStats;
    private static byte chosenOption;
    private static byte weekTurns;
    private static byte turnsLeft;
    /**
     * One entry per extra slot, always weekTurns - 1 long, starting at -1; chooseOption and
     * activateOption refuse an option whose number is already stored here.
     */
    private static byte[] slotOptions;
    /**
     * Availability of the six options, indexed like the HUD icons: 0 means open and -1 means
     * locked.
     */
    private static byte[] optionStates;
    private static byte hudCursor;
    private static final short[] iconNormal;
    private static final short[] iconSelected;
    /**
     * Index of the icon that blinks in drawHud, or -1 for none.
     */
    private static byte blinkingIcon;
    private static final int[] cappedStatTextIds;
    private static byte bonusGiven;
    private static byte option4State;
    private static byte stageIndex;
    /**
     * Blink timer that drawHud adds frameTime to; advanceTurn resets it to 0 whenever an icon
     * is highlighted.
     */
    private static int blinkTimer;
    private static boolean editing;
    private static byte menuCursor;
    private static final short[] itemImages;
    private static byte[] shownItems;
    private static final int[] recordTitleIds;
    /**
     * Indexed [level - 1][stageIndex]; a value other than -1 is passed to applyResult when the
     * stage advances.
     */
    private static final byte[][] stageEvents;
    /**
     * Text ids for stage results, indexed [level - 1][stageIndex], so applyResult needs stageIndex
     * to be 0 or more.
     */
    private static final int[][] stageTextIds;
    /**
     * Four groups of record text ids, indexed by a kind from 0 to 3 and then a position in that
     * group.
     */
    private static final int[][] recordTextIds;
    private static final short[] recordImageIds;
    private static boolean confirmMode;
    /**
     * One row per record text drawn in applyResult: level, the 0 or 1 roll, kind, and position in that
     * kind's group.
     */
    private static byte[][] extraRecords;
    private static byte chosenMinigame;
    private static boolean rolled;
    /**
     * Holds two bytes: the stat offset from index 7, then the amount passed to raiseStat.
     */
    private static byte[] statGain;

    /**
     * Prepares and advances one turn. State shared with the other methods must already be set:
     * level, units, unitCount and option4State.
     */
    private static final void advanceTurn() {
        chosenOption = -1;
        blinkingIcon = -1;
        // cleared when the stage advances, so the stage's event fires once
        boolean stageUnchanged = true;
        menuCursor = 0;
        if (roundPhase != 8) {
            hudCursor = 1;
            // weekTurns depends on level: levels 1 to 3 get 2, 4 to 6 get 3, and 7 and up get 4.
            weekTurns = (byte)(level < 4 ? 2 : (level < 7 ? 3 : 4));
            if (level > 1 && itemImages != null) {
                // Draws one random item index per level above 1, so level 3 shows two items in
                // drawOptions.
                shownItems = new byte[level - 1];
                for (byte row = 0; row < shownItems.length; row = (byte)(row + 1)) {
                    AdScreen.shownItems[row] = (byte)Math.abs(AdScreen.nextRandom() % itemImages.length);
                }
            }
            turnsLeft = weekTurns;
            // One fewer slot than turns, so weekTurns 2 gives one slot.
            slotOptions = new byte[weekTurns - 1];
            byte i = 0;
            while (i < slotOptions.length) {
                AdScreen.slotOptions[i] = -1;
                i = (byte)(i + 1);
            }
            // Options open up with level: option 1 is always open, 2 from level 2, 3 and 5 from
            // level 3, and 0 from level 5. Option 4 follows option4State.
            optionStates = new byte[6];
            AdScreen.optionStates[1] = 0;
            if (level > 1) {
                AdScreen.optionStates[2] = 0;
            } else {
                AdScreen.optionStates[2] = -1;
            }
            if (level > 2) {
                AdScreen.optionStates[3] = 0;
            } else {
                AdScreen.optionStates[3] = -1;
            }
            if (level >= 3) {
                AdScreen.optionStates[5] = 0;
            } else {
                AdScreen.optionStates[5] = -1;
            }
            if (level > 4) {
                AdScreen.optionStates[0] = 0;
            } else {
                AdScreen.optionStates[0] = -1;
            }
            AdScreen.optionStates[4] = option4State;
            // Marks setup as done, so later calls skip this block until roundPhase changes again.
            roundPhase = 8;
            stageIndex = 0;
            stageUnchanged = false;
        }
        // weekTurns - turnsLeft is the number of turns spent. The stage moves up to that number only if
        // it is behind, so a repeated call with the same turnsLeft leaves stageUnchanged true. Example:
        // weekTurns 3 and turnsLeft 1 mean 2 spent, so stageIndex becomes 2.
        if (turnsLeft > 0) {
            if (weekTurns - turnsLeft == 1 && stageIndex < 1) {
                stageIndex = 1;
                stageUnchanged = false;
            } else if (weekTurns - turnsLeft == 2 && stageIndex < 2) {
                stageIndex = 2;
                stageUnchanged = false;
            } else if (weekTurns - turnsLeft == 3 && stageIndex < 3) {
                stageIndex = 3;
                stageUnchanged = false;
            }
        } else if (turnsLeft == 0) {
            if (level == 2 || level == 3) {
                AdScreen.applyResult((byte) 5);
            }
            stageIndex = -1;
            String levelName = GameCanvas.getText(84);
            // The final message depends on level: up to 2 gives 82, 3 or 4 gives 83, 8 gives 85, 9
            // gives 86, and any other level keeps 84.
            if (level <= 2) {
                levelName = GameCanvas.getText(82);
            } else if (level <= 4) {
                levelName = GameCanvas.getText(83);
            } else if (level == 8) {
                levelName = GameCanvas.getText(85);
            } else if (level == 9) {
                levelName = GameCanvas.getText(86);
            }
            AdScreen.enqueueTextEntry(444, -1, new String[]{levelName}, 5);
            turnsLeft = (byte)(turnsLeft - 1);
        } else {
            // Grows every unit except row 0, with weekTurns tries per unit. Each try draws a kind
            // from 0 to 5.
            for (int unit = 1; unit < units.length; unit++) {
                for (int attempt = 0; attempt < weekTurns; attempt++) {
                    byte kind = (byte)Math.abs(AdScreen.nextRandom() % 6);
                    int stat = -1;
                    if (kind == 1) {
                        stat = Math.abs(AdScreen.nextRandom() % 2) == 0 ? 11 : 10;
                    } else if (60 + Math.abs(AdScreen.nextRandom() % 40) >= 70) {
                        switch (kind) {
                            case 0: {
                                stat = 7;
                                break;
                            }
                            case 2: {
                                stat = 8;
                                break;
                            }
                            case 3: {
                                stat = 9;
                                break;
                            }
                            case 4: {
                                stat = 9;
                                break;
                            }
                            case 5: {
                                stat = 9;
                            }
                        }
                    }
                    if (stat <= -1) continue;
                    // Each hit adds 1 and is clamped to 10, so a counter already at 10 stays
                    // there.
                    units[unit][stat] = (byte)(units[unit][stat] + 1);
                    if (units[unit][stat] <= 10) continue;
                    units[unit][stat] = 10;
                }
            }
            nextPhasePending = true;
        }
        // Stage events fire only on the call where the stage changed, and only for stages that
        // stageEvents covers with a value other than -1.
        if (stageIndex > -1 && !stageUnchanged && stageIndex < AdScreen.stageEvents[AdScreen.level - 1].length && AdScreen.stageEvents[AdScreen.level - 1][stageIndex] != -1) {
            AdScreen.applyResult(stageEvents[level - 1][stageIndex]);
        }
        if (level > 1 && turnsLeft > 0) {
            // Bonuses need level above 1 and turns left. bonusGiven and option4State go from -1 to 0 once,
            // so each bonus is granted once after its counter reaches 5.
            if (units[0][10] >= 5 && bonusGiven == -1) {
                bonusGiven = 0;
                menuCursor = 2;
                blinkingIcon = 1;
                AdScreen.enqueueEntry(513, -1, 5);
            }
            // Opens option 4 by copying option4State into optionStates[4], and moves the HUD highlight
            // there.
            if (units[0][11] >= 5 && option4State == -1) {
                option4State = 0;
                hudCursor = 4;
                blinkingIcon = 4;
                AdScreen.optionStates[4] = option4State;
                AdScreen.enqueueEntry(512, -1, 5);
            }
        }
        // Restarts the blink timer, so the new highlight blinks for a full period before
        // drawHud clears it.
        if (blinkingIcon != -1) {
            blinkTimer = 0;
        }
        if (cappedStats != null) {
            if (cappedStats[0] > -1) {
                AdScreen.enqueueEntry(cappedStatTextIds[cappedStats[0]], -1, 5);
            }
            if (cappedStats[1] > -1) {
                AdScreen.enqueueEntry(cappedStatTextIds[cappedStats[1]], -1, 5);
            }
            cappedStats = null;
        }
    }

    /**
     * Draws the main HUD for a 176-pixel-wide layout centred on the canvas. It also runs the
     * highlight timer, because blinkingIcon is cleared here once time runs out.
     */
    private static final void drawHud() {
        int hudLeft;
        int bottomY = GameCanvas.canvasHeight;
        // Half the spare width, used as the left edge of the 176-pixel layout. It is negative on
        // narrower screens and then clamped to 0 for the turn row.
        int hudX = hudLeft = GameCanvas.canvasWidth - 176 >> 1;
        if (hudX > 0) {
            GameCanvas.getGraphics().setColor(0);
            GameCanvas.getGraphics().fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        // Draws the sky above an 86-pixel bottom area, and only when the canvas is taller than
        // that.
        if (GameCanvas.canvasHeight - 86 > 0) {
            int width = 176;
            int height = GameCanvas.canvasHeight - 86;
            int x = hudX;
            int y = 0;
            Graphics g = GameCanvas.getGraphics();
            // vertical gradient in 16.16 fixed point, from (142, 247, 255) to (247, 255, 251)
            int step = 65536 / height;
            // The steps are the per-channel differences (+105, +8, -4) times 1/height in 16.16.
            // Example: height 122 gives step 537, so red rises by about 0.86 per row. Integer
            // division makes the last row end slightly short of the target.
            int redStep = step * 105;
            int greenStep = step * 8;
            int blueStep = step * -4;
            int red = 142 << 16;
            int green = 247 << 16;
            int blue = 255 << 16;
            for (int line = 0; line < height; ++line) {
                g.setColor(red >> 16, green >> 16, blue >> 16);
                g.fillRect(x, y + line, width, 1);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
        }
        GameCanvas.drawAnchoredSprite(hudLeft, bottomY, 392, 36, 0);
        // The timer runs only while no popup is shown. After 6000 frame-time units the highlight ends.
        if (blinkingIcon != -1 && !popupShown && (blinkTimer += GameCanvas.frameTime) > 6000) {
            blinkingIcon = -1;
        }
        int centerX = GameCanvas.canvasWidth >> 1;
        for (int i = 0; i < 6; ++i) {
            // Each packed position keeps the x offset in the high 16 bits and a signed y offset in
            // the low 16 bits.
            int offset = GameCanvas.getPosition(787, i);
            int posX = centerX + (offset >> 16);
            if (AdScreen.optionStates[i] == 0) {
                if (i != blinkingIcon) {
                    // An open icon uses its iconSelected sprite when it is the hudCursor option, and its
                    // iconNormal sprite otherwise.
                    GameCanvas.drawSprite(posX, bottomY + (short)offset, hudCursor != i ? AdScreen.iconNormal[i] : AdScreen.iconSelected[i], 0, false);
                    continue;
                }
                // the highlighted icon blinks
                int spriteId = blinkTimer / 600 % 2 != 0 ? AdScreen.iconNormal[i] : AdScreen.iconSelected[i];
                GameCanvas.drawSprite(posX, bottomY + (short)offset, spriteId, 0, false);
                continue;
            }
            // Locked options show a shared sprite: 795 for the hudCursor option and 794 for the rest.
            GameCanvas.drawSprite(posX, bottomY + (short)offset, hudCursor != i ? 794 : 795, 0, false);
        }
        hudX = hudX < 0 ? 0 : hudX;
        hudX += 12;
        int turn = 0;
        while (turn < AdScreen.weekTurns) {
            // Filled sprites take the rightmost positions. Example: weekTurns 3 and turnsLeft 2 give
            // empty, filled, filled.
            GameCanvas.drawSprite(hudX, 12, AdScreen.turnsLeft >= AdScreen.weekTurns - turn ? 264 : 393, 0, false);
            hudX += 23;
            ++turn;
        }
    }

    /**
     * Handles a tap on one of the six HUD options. Option 1 opens screen 51 in editing mode.
     */
    private static final void chooseOption(byte option) {
        // Option 1 skips the open and slot checks that the other options must pass.
        if (option == 1) {
            chosenOption = option;
            editing = true;
            GameCanvas.setScreen(51);
            return;
        }
        if (AdScreen.optionStates[option] == 0) {
            boolean placed = false;
            byte slot = 0;
            // Scans every slot for this option number, so an option already placed in a slot gets
            // message 432.
            while (slot < weekTurns - 1) {
                if (AdScreen.slotOptions[slot] == option) {
                    placed = true;
                }
                slot = (byte)(slot + 1);
            }
            if (placed) {
                AdScreen.enqueueEntry(432, -1, 5);
                return;
            }
            String[] message = null;
            // Each option sets chosenMinigame and a confirmation. For these values, the stat it checks
            // matches the one rollChallenge reads: a stat below 10 shows a formatted prompt, and
            // one at 10 shows text 442. Options 3 and 5 both check stat 9.
            switch (option) {
                case 0: {
                    AdScreen.chosenMinigame = 0;
                    message = units[0][7] < 10 ? new String[]{GameCanvas.formatText(441, new String[]{GameCanvas.getText(68)}), GameCanvas.getText(443)} : new String[]{"\n \n" + GameCanvas.getText(442), GameCanvas.getText(443)};
                    AdScreen.enqueueTextEntry(437, -1, message, 1);
                    break;
                }
                case 2: {
                    AdScreen.chosenMinigame = 2;
                    message = units[0][8] < 10 ? new String[]{GameCanvas.formatText(441, new String[]{GameCanvas.getText(66)}), GameCanvas.getText(443)} : new String[]{"\n \n" + GameCanvas.getText(442), GameCanvas.getText(443)};
                    AdScreen.enqueueTextEntry(436, -1, message, 1);
                    break;
                }
                case 3: {
                    AdScreen.chosenMinigame = 4;
                    message = units[0][9] < 10 ? new String[]{GameCanvas.formatText(441, new String[]{GameCanvas.getText(67)}), GameCanvas.getText(443)} : new String[]{"\n \n" + GameCanvas.getText(442), GameCanvas.getText(443)};
                    AdScreen.enqueueTextEntry(438, -1, message, 1);
                    break;
                }
                case 4: {
                    AdScreen.chosenMinigame = 1;
                    message = units[0][10] < 10 ? new String[]{GameCanvas.formatText(441, new String[]{GameCanvas.getText(65)}), GameCanvas.getText(443)} : new String[]{"\n \n" + GameCanvas.getText(442), GameCanvas.getText(443)};
                    AdScreen.enqueueTextEntry(439, -1, message, 1);
                    break;
                }
                case 5: {
                    AdScreen.chosenMinigame = 3;
                    message = units[0][9] < 10 ? new String[]{GameCanvas.formatText(441, new String[]{GameCanvas.getText(67)}), GameCanvas.getText(443)} : new String[]{"\n \n" + GameCanvas.getText(442), GameCanvas.getText(443)};
                    AdScreen.enqueueTextEntry(440, -1, message, 1);
                }
            }
            chosenOption = option;
        } else {
            // A locked option only shows message 431.
            AdScreen.enqueueEntry(431, -1, 5);
        }
    }

    /**
     * Draws the menu view for a 176 by 220 layout. It has the hint for the entry under the cursor
     * menuCursor, the items shown this stage, and the cursor sprite.
     */
    private static final void drawOptions() {
        int centerX = GameCanvas.canvasWidth >> 1;
        int extra = 0;
        Graphics g = GameCanvas.getGraphics();
        String hint = GameCanvas.getText(491);
        // Entries 1 to 4 have their own hint; entry 0 and any other value keep text 491.
        switch (menuCursor) {
            case 1: {
                hint = GameCanvas.getText(488);
                break;
            }
            case 2: {
                hint = GameCanvas.getText(492);
                break;
            }
            case 3: {
                hint = GameCanvas.getText(490);
                break;
            }
            case 4: {
                hint = GameCanvas.getText(493);
            }
        }
        // Vertical margin that centres a 220-pixel-tall layout; it is 0 on shorter screens.
        int bottomY = GameCanvas.canvasHeight <= 220 ? 0 : GameCanvas.canvasHeight - 220 >> 1;
        if (GameCanvas.canvasWidth > 176 || bottomY > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        GameCanvas.drawAnchoredSprite(centerX, bottomY, 189, 17, 0);
        int size = 0;
        if (itemImages != null && level > 1) {
            for (byte i = 0; i < shownItems.length; i = (byte)(i + 1)) {
                // Item positions start at entry 5 of table 713, after the five cursor positions 0
                // to 4.
                int offset = GameCanvas.getPosition(713, i + 5);
                GameCanvas.drawSprite(centerX + (offset >> 16), bottomY + (short)offset, itemImages[shownItems[i]], 0, false);
            }
        }
        if (!popupShown && AdScreen.messageCount <= 0) {
            GameCanvas.drawString(hint, 0, hint.length(), GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - GameCanvas.getFontHeight(), 33);
        }
        // The cursor sprite uses the position of entry menuCursor.
        int offset = GameCanvas.getPosition(713, AdScreen.menuCursor);
        GameCanvas.drawSprite(centerX + (offset >> 16), bottomY + (short)offset, 190, 0, false);
    }

    /**
     * Acts on the menu entry under the cursor. Entries 0, 1 and 3 open screens 46, 59 and 53, and
     * entry 4 opens screen 51 with editing cleared.
     */
    private static final void activateOption() {
        switch (menuCursor) {
            case 0: {
                GameCanvas.setScreen(46);
                return;
            }
            case 1: {
                GameCanvas.setScreen(59);
                return;
            }
            // Entry 2 needs turns left and option 1 not placed in any slot, the same slot rule
            // chooseOption applies.
            case 2: {
                if (turnsLeft <= 0) {
                    AdScreen.enqueueEntry(433, -1, 5);
                    return;
                }
                boolean placed = false;
                byte slot = 0;
                while (slot < weekTurns - 1) {
                    if (AdScreen.slotOptions[slot] == 1) {
                        placed = true;
                    }
                    slot = (byte)(slot + 1);
                }
                if (placed) {
                    AdScreen.enqueueEntry(432, -1, 5);
                    return;
                }
                // Above level 1, the confirmation adds text 442 only when counters 10 and 11 are
                // both at 10.
                if (level > 1) {
                    AdScreen.enqueueTextEntry(435, -1, new String[]{units[0][10] >= 10 && units[0][11] >= 10 ? "\n \n" + GameCanvas.getText(442) + " " + GameCanvas.getText(443) : GameCanvas.getText(443)}, 1);
                    break;
                }
                // Level 1 queues the confirmation with mode 0, followed by entry 446 with mode 7.
                AdScreen.enqueueTextEntry(435, -1, new String[]{GameCanvas.getText(443)}, 0);
                AdScreen.enqueueEntry(446, -1, 7);
                break;
            }
            case 3: {
                GameCanvas.setScreen(53);
                return;
            }
            case 4: {
                editing = false;
                GameCanvas.setScreen(51);
            }
        }
    }

    /**
     * Shows an outcome message and applies its effect. Type 5 draws a fresh record text and records
     * it. Any other type uses the stageTextIds text for the current level and stage.
     */
    private static final void applyResult(byte type) {
        String[] texts = null;
        byte unit = -1;
        short imageId = -1;
        boolean isSpecial = type == 5;
        // A coin flip: 0 shows the four-text message 494 with the player's name, and 1 shows
        // the two-text message 495.
        int layout = Math.abs(AdScreen.nextRandom() % 2) == 0 ? 0 : 1;
        String text = null;
        if (type != 5) {
            String[] args = null;
            if (level == 7 && stageIndex == 3) {
                // At level 7, stage 3, it picks a unit from 1 to unitCount - 1 to name in the text.
                // unitCount must be at least 2, since the draw takes a remainder by unitCount - 1.
                unit = (byte)(1 + Math.abs(AdScreen.nextRandom() % (unitCount - 1)));
                args = new String[]{GameCanvas.getText(AdScreen.companionNameIds[units[unit][0]][units[unit][6]])};
            }
            text = GameCanvas.formatText(AdScreen.stageTextIds[level - 1][stageIndex], args);
        } else {
            // draws a random record text not yet recorded; the drawn kind replaces the type
            type = (byte)Math.abs(AdScreen.nextRandom() % 4);
            byte textIndex = (byte)Math.abs(AdScreen.nextRandom() % recordTextIds[type].length);
            boolean used = false;
            if (extraRecords != null) {
                byte i = 0;
                while (i < extraRecords.length) {
                    if (extraRecords[i][1] != 2 && type == extraRecords[i][2] && textIndex == extraRecords[i][3]) {
                        used = true;
                    }
                    i = (byte)(i + 1);
                }
                while (used) {
                    used = false;
                    type = (byte)Math.abs(AdScreen.nextRandom() % 4);
                    textIndex = (byte)Math.abs(AdScreen.nextRandom() % recordTextIds[type].length);
                    byte j = 0;
                    while (j < extraRecords.length) {
                        if (extraRecords[j][1] != 2 && type == extraRecords[j][2] && textIndex == extraRecords[j][3]) {
                            used = true;
                        }
                        j = (byte)(j + 1);
                    }
                }
            }
            text = GameCanvas.getText(recordTextIds[type][textIndex]);
            // Builds a new table one row longer. Old rows are kept by reference, and the new last
            // row records this text.
            byte[][] records = extraRecords == null ? new byte[1][4] : new byte[extraRecords.length + 1][4];
            if (extraRecords != null) {
                byte s = 0;
                while (s < extraRecords.length) {
                    records[s] = extraRecords[s];
                    ++s;
                }
            }
            records[records.length - 1][0] = level;
            records[records.length - 1][1] = (byte)layout;
            records[records.length - 1][2] = type;
            records[records.length - 1][3] = textIndex;
            extraRecords = records;
        }
        // Here type is either the caller's value or the record kind from 0 to 3 drawn above. It
        // picks the title text and, when recordImageIds exists, the image.
        String titleText = GameCanvas.getText(AdScreen.recordTitleIds[type]);
        if (AdScreen.recordImageIds != null) {
            imageId = AdScreen.recordImageIds[type];
        }

        if (layout == 0) {
            texts = new String[]{titleText, GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]), text, null};
            AdScreen.enqueueTextEntry(494, imageId, texts, 3);
        } else {
            AdScreen.enqueueTextEntry(495, imageId, new String[]{titleText, text}, 4);
        }

        // From here, the effect depends on level and the current stageIndex. Several cases return
        // early after moving the cursor or the highlight.
        if (!isSpecial) {
            switch (level) {
                case 1: {
                    if (stageIndex == 0) {
                        menuCursor = 2;
                        blinkingIcon = 1;
                        return;
                    }
                    if (stageIndex != 1) break;
                    blinkingIcon = 2;
                    break;
                }
                case 2: {
                    if (stageIndex == 0) {
                        menuCursor = 1;
                        blinkingIcon = 1;
                        return;
                    }
                    if (stageIndex != 1) break;
                    optionStates[3] = 0;
                    hudCursor = 3;
                    blinkingIcon = 3;
                    break;
                }
                case 3: {
                    if (stageIndex == 0) {
                        hudCursor = 5;
                        blinkingIcon = 5;
                        return;
                    }
                    break;
                }
                // Level 4: stage 0 sets confirmMode, stage 1 opens option 0 and highlights it, and
                // stage 2 adds 1 to stat 3 of every unit.
                case 4: {
                    if (stageIndex == 0) {
                        AdScreen.confirmMode = true;
                        return;
                    }
                    if (stageIndex == 1) {
                        optionStates[0] = 0;
                        hudCursor = 0;
                        blinkingIcon = 0;
                        return;
                    }
                    if (stageIndex != 2) break;
                    byte i = 0;
                    while (i < unitCount) {
                        AdScreen.raiseStat(i, (byte) 3, (byte) 1);
                        i = (byte)(i + 1);
                    }
                    break;
                }
                case 5: {
                    if (stageIndex != 1) break;
                    byte i = 0;
                    while (i < unitCount) {
                        AdScreen.raiseStat(i, (byte) 1, (byte) 1);
                        i = (byte)(i + 1);
                    }
                    break;
                }
                case 6: {
                    if (stageIndex != 2) break;
                    // Adds a turn and a slot together, keeping slotOptions at weekTurns - 1 entries.
                    // Old entries are copied and the new slot starts empty at -1.
                    AdScreen.weekTurns = (byte)(AdScreen.weekTurns + 1);
                    AdScreen.turnsLeft = (byte)(AdScreen.turnsLeft + 1);
                    byte[] slots = new byte[AdScreen.weekTurns - 1];
                    byte i = 0;
                    while (i < AdScreen.slotOptions.length) {
                        slots[i] = AdScreen.slotOptions[i];
                        i = (byte)(i + 1);
                    }
                    slots[slots.length - 1] = -1;
                    AdScreen.slotOptions = slots;
                    break;
                }
                // Level 7: stage 0 raises stat 0 on all units, and stage 2 raises stat 3 and opens
                // option 4 once. Stage 3 raises stat 1 and then removes the unit named in the
                // text.
                case 7: {
                    if (stageIndex == 0) {
                        byte i = 0;
                        while (i < unitCount) {
                            AdScreen.raiseStat(i, (byte) 0, (byte) 1);
                            i = (byte)(i + 1);
                        }
                        return;
                    }
                    if (stageIndex == 2) {
                        byte i = 0;
                        while (i < unitCount) {
                            AdScreen.raiseStat(i, (byte) 3, (byte) 1);
                            i = (byte)(i + 1);
                        }
                        if (option4State != -1) break;
                        option4State = 0;
                        hudCursor = 4;
                        blinkingIcon = 4;
                        AdScreen.optionStates[4] = option4State;
                        break;
                    }
                    if (stageIndex != 3) break;
                    byte i = 0;
                    while (i < unitCount) {
                        AdScreen.raiseStat(i, (byte) 1, (byte) 1);
                        i = (byte)(i + 1);
                    }
                    // removes the chosen unit from the board
                    byte[][] remaining = new byte[--AdScreen.unitCount][12];
                    // Rows before the removed unit stay in place and later rows shift down by one.
                    // Example: unitCount 4 with unit 2 becomes rows 0, 1 and 3.
                    byte m = 0;
                    while (m < AdScreen.unitCount) {
                        if (m < unit) {
                            remaining[m] = units[m];
                        } else {
                            remaining[m] = units[m + 1];
                        }
                        m = (byte)(m + 1);
                    }
                    units = remaining;
                    break;
                }
                case 8: {
                    if (stageIndex != 0) break;
                    // Level 8, stage 0 costs one extra turn.
                    AdScreen.turnsLeft = (byte)(AdScreen.turnsLeft - 1);
                    break;
                }
                case 9: {
                    if (stageIndex != 1) break;
                    AdScreen.confirmMode = true;
                }
            }
        }
    }

    /**
     * Makes a chance roll whose odds depend on stat 9 of row 0. It then adds to the stat chosen by
     * type and opens screen 48.
     */
    public static final void rollChallenge(byte type) {
        rolled = false;
        int threshold = 0;
        // The draw runs from 0 to 99, and a draw up to threshold succeeds, so even threshold 0
        // passes on a 0. Example: stat 7 gives threshold 15, which is 16 chances in 100.
        int random = Math.abs(AdScreen.nextRandom() % 100);
        if (units[0][9] == 10) {
            threshold = 50;
        } else if (units[0][9] >= 8) {
            threshold = 25;
        } else if (units[0][9] >= 6) {
            threshold = 15;
        } else if (units[0][9] >= 4) {
            threshold = 8;
        } else if (units[0][9] >= 2) {
            threshold = 2;
        }
        if (random <= threshold) {
            rolled = true;
        }
        // Types 3 and 4 both target stat offset 2. The amount starts at 1, or 0 if that stat is
        // already 10.
        switch (type) {
            case 0: {
                statGain = new byte[]{0, (byte)(units[0][7] < 10 ? 1 : 0)};
                break;
            }
            case 1: {
                statGain = new byte[]{3, (byte)(units[0][10] < 10 ? 1 : 0)};
                break;
            }
            case 2: {
                statGain = new byte[]{1, (byte)(units[0][8] < 10 ? 1 : 0)};
                break;
            }
            case 3: {
                statGain = new byte[]{2, (byte)(units[0][9] < 10 ? 1 : 0)};
                break;
            }
            case 4: {
                statGain = new byte[]{2, (byte)(units[0][9] < 10 ? 1 : 0)};
            }
        }
        // A success doubles the amount to 2 while the stat is below 10. A maxed stat cancels the
        // success, so rolled reports only gains that apply.
        if (AdScreen.rolled) {
            if (units[0][7 + statGain[0]] < 10) {
                statGain[1] = (byte)(statGain[1] + 1);
            } else {
                AdScreen.rolled = false;
            }
        }
        // Applies the amount to unit 0, the player, at the chosen stat offset.
        AdScreen.raiseStat((byte) 0, statGain[0], statGain[1]);
        GameCanvas.setScreen(48);
    }
}
