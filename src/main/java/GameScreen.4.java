/**
 * Routes key codes to the editor screens while a screen is active. Otherwise, when phase2 is 4, it
 * routes them to the cursor and Puzzle handlers.
 */
public final class GameScreen {
    private Screen activeScreen = null;
    private final Screen mainScreen = new Screen();
    private static byte colIndex;
    private static boolean stateFlag;
    private int phase2 = 1;
    private static byte cursor = 0;
    private static final int[] cornerTileIds = {123,122};
    private static final int[][] iconFrames = {{40,41,42,43,44,45},{34,35,36,37,38,39}};
    private static final int[] buttonTileIds = {118,116,117,119,120};
    /**
     * Index 0 to 4 of the entry in units[0][7..11] that cannot fall below 1 on screen 36.
     */
    private static byte activeSlot;
    /**
     * On screen 35 this holds the group index, from 0 to j-1, chosen on row 2.
     */
    private static byte lastKey;
    private boolean dirty;
    public static byte phase;
    public static byte stage;
    public static byte stage2;
    private static byte entryIndex;
    private static String[][] labels2;
    private static byte choice2;
    private static byte coinCount; //points still free to spend on units[0][7..11]
    private static byte cardCount;
    public static byte[][] units; //row 0 holds the values edited on screens 34 to 36
    private static int columnIndex;
    private static int adCount = 0;
    private static String[][] adDescriptions;
    private static int lastEventTime;
    private static byte difficulty3;
    private static byte maxStep;
    private static final short[][] cellIconsA = {{460,461,462,459}, {464,465,466,463},{468,469,470,467},{740,741,742,739},{744,745,746,743},
            {748,749,750,747},{752,753,754,751}};
    private static final short[][] cellLayerA;
    private static final short[][] cellTopA;
    private static final short[][] cellBottomA;
    private static final short[][] cellSideA;
    private static int frameCounter;
    private static int bonusTimer;
    private static byte bonusPhase;
    private static final short[] bonusSprites;
    private static byte lastAction;
    private static byte depth;
    private static byte cursorIndex;
    private static boolean confirmMode;
    private static byte actionCount;
    private static byte[][] pageTable;
    public static byte background;

    /**
     * Keys 3 and 14 lower a value, 4 and 16 raise it, and 7 and 15 post a command. Each action
     * accepts two codes.
     */
    public final void handleKey(int key) {
        if (activeScreen!= null){
            //the checks below keep using the screen that was active when the key arrived
            Screen screen = activeScreen;
            if (screen.id == 34){
                switch (key){
                    case 3:
                    case 14:
                        if (screen.getSelectedIndex() == 1){
                            // units[0][0] cycles between 0 and 1, matching the two entries of
                            // cornerTileIds and the two rows of iconFrames.
                            if (units[0][0] > 0){
                                units[0][0]--;
                            }else{
                                units[0][0]= 1;}
                            screen.getSelectedItem().setText(Texts.get(cornerTileIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            // Item 3 shows iconFrames[units[0][0]][units[0][6]], so changing row 1
                            // has to refresh it too.
                            screen.getItem(3).setText(Texts.get(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getSelectedIndex() == 3){
                            if (units[0][6] > 0){
                                units[0][6]--;
                            }else{
                                // Every iconFrames row has 6 entries, so the wrap bound taken from
                                // row 0 fits either row.
                                units[0][6]= (byte)(iconFrames[0].length -1);}
                            screen.getSelectedItem().setText(Texts.get(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getSelectedIndex() == 5){
                            if (choice2 > 0){
                                choice2--;
                            }else{
                                // choice2 cycles 0 to 4, one value per entry of buttonTileIds.
                                choice2 = 4;}
                            screen.getSelectedItem().setText(Texts.get(buttonTileIds[choice2]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 4:
                    case 16:
                        if (screen.getSelectedIndex() == 1){
                            if (units[0][0] < 1){
                                units[0][0]++;
                            }else{
                                units[0][0]= 0;}
                            screen.getSelectedItem().setText(Texts.get(cornerTileIds[units[0][0]]), screen.getSelectedItem().getIcon());
                            screen.getItem(3).setText(Texts.get(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getSelectedIndex() == 3){
                            if (units[0][6] < (byte)(iconFrames[0].length -1)){
                                units[0][6]++;
                            }else{
                                units[0][6]= 0;}
                            screen.getSelectedItem().setText(Texts.get(iconFrames[units[0][0]][units[0][6]]), screen.getSelectedItem().getIcon());
                        }else if (screen.getSelectedIndex() == 5){
                            if (choice2 < 4){
                                choice2++;
                            }else{
                                choice2= 0;}
                            screen.getSelectedItem().setText(Texts.get(buttonTileIds[choice2]), screen.getSelectedItem().getIcon());
                        }
                        break;
                    case 7:
                    case 15:
                        // Rows other than 1, 3 and 5 post with commandIndex left at -1.
                        int commandIndex = -1;
                        // colIndex keeps the row the command was posted from.
                        colIndex = (byte)screen.getSelectedIndex();
                        switch (screen.getSelectedIndex()){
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
            }if (screen.id == 35){
                // cellLayerA is split into j groups. lastKey picks the group and units[0][2]
                // indexes the whole array. With 9 entries j is 3, and group 1 covers 3 to 5.
                byte j = (byte)(cellLayerA.length /3);
                switch (key){
                    case 3:
                    case 14:
                        if (stage < 0 && screen.getSelectedIndex() == 1){
                            if (units[0][1] > 0){
                                units[0][1]--;
                            }else{
                                units[0][1]= (byte)(cellIconsA.length - 1);}
                        }
                        if (stage < 0 && screen.getSelectedIndex() == 2){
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
                        if (stage < 0 && screen.getSelectedIndex() == 3){
                            // Row 3 cycles units[0][2] inside group lastKey only. With 9 entries
                            // and lastKey 1 it runs 3, 4, 5 and wraps back to 3.
                            if (units[0][2] > lastKey * cellLayerA.length / j){
                                units[0][2]--;
                            }else{
                                units[0][2]= (byte)((lastKey + 1) * (cellLayerA.length / j) - 1);}
                        }
                        // When stage is 0 or more, rows 1 to 3 are not edited and the last three
                        // values move up to rows 1 to 3, so units[0][3] follows row 1.
                        if (screen.getSelectedIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] > 0){
                                units[0][3]--;
                            }else{
                                units[0][3]= (byte)(cellTopA.length - 1);}
                        }
                        if (screen.getSelectedIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] > 0){
                                units[0][4]--;
                            }else{
                                units[0][4]= (byte)(cellBottomA.length - 1);}
                        }
                        if (screen.getSelectedIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] > 0){
                                units[0][5]--;
                            }else{
                                units[0][5]= (byte)(cellSideA.length - 1);}
                        }
                        break;
                    case 4:
                    case 16:
                        if (stage < 0 && screen.getSelectedIndex() == 1){
                            if (units[0][1] < (byte)(cellIconsA.length - 1)){
                                units[0][1]++;
                            }else{
                                units[0][1]= 0;}
                        }
                        if (stage < 0 && screen.getSelectedIndex() == 2){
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
                        if (stage < 0 && screen.getSelectedIndex() == 3){
                            if (units[0][2] < (byte)((lastKey + 1) * (cellLayerA.length / j) - 1)){
                                units[0][2]++;
                            }else{
                                units[0][2]= (byte)(lastKey * cellLayerA.length / j);}
                        }
                        if (screen.getSelectedIndex() == 4 - (stage < 0?0:3)){
                            if (units[0][3] < (byte)(cellTopA.length - 1)){
                                units[0][3]++;
                            }else{
                                units[0][3]= 0;}
                        }
                        if (screen.getSelectedIndex() == 5 - (stage < 0?0:3)){
                            if (units[0][4] < (byte)(cellBottomA.length - 1)){
                                units[0][4]++;
                            }else{
                                units[0][4]= 0;}
                        }
                        if (screen.getSelectedIndex() == 6 - (stage < 0?0:3)){
                            if (units[0][5] < (byte)(cellSideA.length - 1)){
                                units[0][5]++;
                            }else{
                                units[0][5]= 0;}
                        }
                        break;
                }
            }if (screen.id == 36){
                // Set only when a point actually moved, so the points label is not rewritten for
                // refused steps.
                boolean macro = false;
                switch (key){
                    case 3:
                    case 14:
                        // Each of units[0][7..11] can drop to 0, except the one picked by
                        // activeSlot (0 maps to 7, 4 maps to 11), which keeps at least 1. Every
                        // point taken off goes back to coinCount.
                        if (screen.getSelectedIndex() == 1 && units[0][7] > (byte)(activeSlot == 0?1:0)){
                            units[0][7]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getSelectedIndex() == 2 && units[0][8] > (byte)(activeSlot == 1?1:0)){
                            units[0][8]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getSelectedIndex() == 3 && units[0][9] > (byte)(activeSlot == 2?1:0)){
                            units[0][9]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getSelectedIndex() == 4 && units[0][10] > (byte)(activeSlot == 3?1:0)){
                            units[0][10]--;
                            coinCount++;
                            macro = true;
                        }if (screen.getSelectedIndex() == 5 && units[0][11] > (byte)(activeSlot == 4?1:0)){
                            units[0][11]--;
                            coinCount++;
                            macro = true;
                        }
                        break;
                    case 4:
                    case 16:
                        // Raising needs a free point and stops at 10, so the sum of
                        // units[0][7..11] and coinCount never changes on this screen.
                        if (screen.getSelectedIndex() == 1 && coinCount > 0 && units[0][7] < 10){
                            units[0][7]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getSelectedIndex() == 2 && coinCount > 0 && units[0][8] < 10){
                            units[0][8]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getSelectedIndex() == 3 && coinCount > 0 && units[0][9] < 10){
                            units[0][9]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getSelectedIndex() == 4 && coinCount > 0 && units[0][10] < 10){
                            units[0][10]++;
                            coinCount--;
                            macro = true;
                        }if (screen.getSelectedIndex() == 5 && coinCount > 0 && units[0][11] < 10){
                            units[0][11]++;
                            coinCount--;
                            macro = true;
                        }
                        break;
                    case 7:
                    case 15:
                        colIndex = (byte)screen.getSelectedIndex();
                        // Row 1 and any row not listed below post 144.
                        int commands = 144;
                        switch (screen.getSelectedIndex()){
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
                    screen.getItem(screen.getItemCount() - 1).setText(new StringBuffer().append(Texts.get(132)).append(" ").append(coinCount).toString(),
                            screen.getItem(screen.getItemCount() - 1).getIcon());
                }
            }if (screen.id == 59 && pageTable.length > 1){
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
            }if (screen.id == 17 && adCount > 1){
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
            activeScreen.keyPressed(key);
        }else if (phase2 == 4){
            switch (key){
                case 1:
                case 12:
                    // The cursor moves only in phase 0 with stage2 8 and lastAction -1. The Puzzle
                    // handler below gets the key either way.
                    if (phase == 0 && stage2 == 8 && lastAction == -1){
                        navigateCursor(1);
                    }
                    // At most one branch runs for a given background value. Modes 0, 2 and 3 get a
                    // direction code from 1 to 4, while mode 1 gets the raw key code.
                    if (background == 0){
                        Puzzle.onKeyMode0(1);
                    }if (background == 2){
                        Puzzle.onKeyMode2(1);
                    }if (background == 3){
                        Puzzle.onKeyMode3(1);
                    }if (background == 1){
                        Puzzle.onKeyMode1(key);
                    }
                    break;
                case 2:
                case 18:
                    if (phase == 0 && stage2 == 8 && lastAction == -1){
                        navigateCursor(2);
                    }
                    if (background == 0){
                        Puzzle.onKeyMode0(2);
                    }if (background == 2){
                        Puzzle.onKeyMode2(2);
                    }if (background == 3){
                        Puzzle.onKeyMode3(2);
                    }if (background == 1){
                        Puzzle.onKeyMode1(key);
                    }
                    break;
                case 3:
                case 14:
                    if (phase == 0 && stage2 == 8){
                        if (lastAction == -1){
                            navigateCursor(3);
                        }else if (confirmMode){
                            if (actionCount > 0){
                                actionCount--;
                            }else{
                                actionCount = 4;}
                        }
                    }
                    if (background == 1){
                        Puzzle.onKeyMode1(key);
                    }if (background == 0){
                        Puzzle.onKeyMode0(3);
                    }if (background == 2){
                        Puzzle.onKeyMode2(3);
                    }if (background == 3){
                        Puzzle.onKeyMode3(3);
                    }
                    break;
                case 4:
                case 16:
                    if (phase == 0 && stage2 == 8){
                        if (lastAction == -1){
                            navigateCursor(4);
                        }else if (confirmMode){
                            if (actionCount < 4){
                                actionCount++;
                            }else{
                                actionCount = 0;}
                        }
                    }
                    if (background == 1){
                        Puzzle.onKeyMode1(key);
                    }if (background == 0){
                        Puzzle.onKeyMode0(4);
                    }if (background == 2){
                        Puzzle.onKeyMode2(4);
                    }if (background == 3){
                        Puzzle.onKeyMode3(4);
                    }
                    break;
                case 5:
                    // Key 5 only sets dirty; nothing else reacts to it here.
                    dirty = true;
                    break;
                case 6:
                    if (stage2 == 1){
                        // bonusSprites is fixed once the class is loaded, so difficulty3 always
                        // gets the same value here: 0 with sprites, 1 without.
                        difficulty3 = (byte)(bonusSprites!=null?0:1);
                        lastEventTime = 0;
                        if (bonusSprites!=null){
                            bonusPhase = 0;
                            bonusTimer = 0;
                        }
                    }else if (stage2 == 5){
                        // The byte cast wraps, so a cardCount of 127 gives -128.
                        maxStep = (byte)(cardCount+1);
                        drawHeader();
                    }
                    break;
                case 7:
                case 15:
                    if (phase == 0 && stage2 == 8){
                        // An entry opens only when lastAction is -1 and depth is above 0. In every
                        // other case confirmMode decides whether handleSoftKey runs.
                        if (lastAction == -1 && depth > 0){
                            openEntry(cursorIndex);
                        }else if (confirmMode){
                            handleSoftKey();
                        }
                    }
                    // Only mode 3 receives key 7.
                    if (background == 3){
                        Puzzle.onKeyMode3(7);
                    }
                    break;
            }
        }
    }
}
