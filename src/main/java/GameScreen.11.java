import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	private Menu activeScreen = null;

	private final Menu buffer = new Menu();

	private static boolean active;

	private static final int[][] iconFrames = {
        { 40, 41, 42, 43, 44, 45 },
        { 34, 35, 36, 37, 38, 39 }};

	private static final int[][] frameRanges = {
		{ 196, 197 },
		{ 199, 200 },
		{ 202, 203 },
		{ 205, 206 },
		{ 208, 209 },
		{ 211, 212 },
		{ 214, 215 },
		{ 217, 218 },
		{ 220, 221 },
		{ 223, 224 },
		{ 226, 227 },
		{ 229, 230 },
		{ 232, 233 },
		{ 235, 236 } };

	private static boolean disabled;

	private static byte floorTile;

	public static byte stage;

	private static String[][] textRows;

	private static byte cardCount;

	public static byte[][] units;

	private static final int[][] codeTablePairs8 = {
		{ 55, 56, 57, 58, 59, 60, 61, 62, 63 },
		{ 46, 47, 48, 49, 50, 51, 52, 53, 54 }};

	private static int counter = -1;

	private static int elapsed;

	private static int frameCounter;

	private static int stepCounter;

	private static byte lastAction;

	private static byte roundNumber;

	private static byte depth;

	private static byte[] inputBuffer;

	private static byte[] flags2;

	private static byte cursorIndex;

	private static final short[] iconsOff;

	private static final short[] enemyIds;

	private static byte focusIndex;

	private static byte flagL;

	private static byte choice;

	private static int animTicks;

	private static final short[] bossIds;

	private static byte[] optionOrder;

	private static final int[] cursorIds;

	private static final int[][] choiceTexts;

	private static final int[][] eventTexts;

	private static final short[] alertIds;

	private static boolean awaiting;

	private static byte[][] pageTable;

	private static byte mode;

	private static boolean eventTriggered;

	private static byte[] actionIndices;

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

		if(focusIndex != -1)
		{
			if(!disabled)
			{
				animTicks += Commander.frameTime;
				// While not disabled, the highlighted icon blinks for 6000 units of frame time and
				// then the highlight is dropped.
				if(animTicks > 6000)
				{
					focusIndex = -1;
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
			if(flags2[i] == 0)
			{
				if(i != focusIndex)
				{
					Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, cursorIndex != i ? iconsOff[i] : (int) enemyIds[i], 0, false);
				}
				else
				{
					// The icon toggles between its off and on frames every 600 units of animTicks.
					Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, animTicks / 600 % 2 != 0 ? iconsOff[i] : enemyIds[i], 0, false);
				}
			}
			else
			{
				// A slot whose flags2 entry is nonzero ignores the icon tables and shows frame
				// 0x41F under the cursor and 0x41E elsewhere.
				Commander.drawFrame(xCountOffset + (info >> 16), yOffset + (short) info, cursorIndex != i ? 0x41E : 0x41F, 0, false);
			}
		}
		// On screens narrower than 176 px, the top bar starts at 0 instead of a negative x.
		xOffset = xOffset >= 0 ? xOffset : 0;
		Commander.drawFrame(xOffset, 0, 475, 0, false);
		xOffset += 30;

		// The round markers start 42 px in from the bar and are spaced 23 px apart.
		xOffset += 12;
		for(int i = 0; i < roundNumber; i++)
		{
			// The condition holds for i >= roundNumber - depth, so the rightmost depth markers use
			// frame 302. With roundNumber 3 and depth 1, only the third marker does.
			Commander.drawFrame(xOffset, 17, depth >= roundNumber - i ? 302 : 474, 0, false);
			xOffset += 23;
		}
	}

	private static final void handleSoftKey(byte index)
	{
		// Index 1 skips the enabled and duplicate checks and always opens state 51 in confirm
		// mode.
		if(index == 1)
		{
			lastAction = index;
			confirmMode = true;
			Commander.setState(51);
			return;
		}
		String[] arrayOfString1;
		if(flags2[index] == 0)
		{
			byte b1 = 0;
			// Only the first roundNumber - 1 entries count as chosen. Picking a key already among
			// them shows message 432 and leaves lastAction unchanged.
			for(byte b3 = 0; b3 < roundNumber - 1; b3++)
			{
				if(inputBuffer[b3] == index)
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
				lastAction = index;
			}
		}
		else
		{
			addMessage(431, -1, 5);
		}
	}

	private static boolean confirmMode;

	private static byte actionCount;

	private static final void drawOptions()
    {
        int maxWidth = Commander.screenWidth;
        int xOffset = maxWidth >> 1;
        int yOffset = 0;
        String str = Commander.getText(491);
        Graphics g = Commander.getGraphics();
        switch(actionCount)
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
                for(byte b1 = 0; b1 < optionOrder.length; b1++)
                {
                    info = Commander.getFrameOffset(910, b1 + 5);
                    x = xOffset + (info >> 16);
                    y = yOffset + (short)info;
                    Commander.drawFrame(x, y, bossIds[optionOrder[b1]], 0, false);
                }
            }
        }
        // The label is hidden while disabled or while floorTile is positive.
        if(!disabled && floorTile <= 0)
        {
            Commander.drawText(str, 0, str.length(), xOffset, Commander.screenHeight - Commander.getLineHeight(), 33);
        }
        // actionCount 0..4 picks both the label and the cursor slot. Boss icons use the slots from
        // 5 up, so the two never share an offset.
        info = Commander.getFrameOffset(910, actionCount);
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
        setUnitState((byte)0, actionIndices[0], actionIndices[1]);
        Commander.setState(48);
    }

    private static final void activateOption()
    {
        switch(actionCount)
        {
            case 0:
                Commander.setState(46);
                return;
            case 1:
                Commander.setState(59);
                return;
            case 2:
                // Needs at least one unit of depth and key 1 not yet chosen this round. Otherwise
                // message 433 or 432 is shown and counter stays unchanged.
                if(depth > 0)
                {
                    boolean flag = false;
                    for(byte b1 = 0; b1 < roundNumber - 1; b1++)
                    {
                        if(inputBuffer[b1] == 1)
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
                        // This is one less than the value applyChoice leaves in counter.
                        counter = 79;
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
                confirmMode = false;
                Commander.setState(51);
                return;
            default:
                return;
        }
    }

    private static final void applyChoice(byte type) {
        String[] arrayOfString1 = null;
        String str = null;
        short alertId = -1;
        // type2 picks the message layout: 0 is the four-field form with the unit's text, and 1 is
        // the two-field form.
        int type2 = Math.abs(nextRandom() % 2) == 0 ? 0 : 1;
        byte target = -1;
        if(type != 5) {
            if(stage == 7 && choice == 3) {
                // target is always in 1..cardCount-1, so unit 0 is never picked. cardCount must be
                // at least 2 here, because 1 would divide by zero. Stage 7 choice 3 below removes
                // this same target.
                target = (byte)(1 + Math.abs(nextRandom() % (cardCount - 1)));
                arrayOfString1 = new String[] { Commander.getText(codeTablePairs8[units[target][0]][units[target][6]]) };
            }
            str = Commander.formatText(choiceTexts[stage - 1][choice], arrayOfString1);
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
        if(type != 5)
        {
            switch(stage)
            {
                case 1:
                    if(choice == 0)
                    {
                        actionCount = 2;
                        focusIndex = 1;
                    }
                    else if(choice == 1)
                    {
                        focusIndex = 2;
                    }
                    break;
                case 2:
                    if(choice == 0)
                    {
                        actionCount = 1;
                        focusIndex = 1;
                    }
                    else if(choice == 1)
                    {
                        flags2[3] = 0;
                        focusIndex = 3;
                        cursorIndex = 3;
                    }
                    break;
                case 3:
                    if(choice == 0)
                    {
                        focusIndex = 5;
                        cursorIndex = 5;
                    }
                    break;
                case 4:
                    switch(choice)
                    {
                        case 0:
                            awaiting = true;
                            break;
                        case 1:
                            flags2[0] = 0;
                            cursorIndex = 0;
                            focusIndex = 0;
                            break;
                        case 2:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                setUnitState(aB, (byte)3, (byte)1);
                            }
                            break;
                    }
                    break;
                case 5:
                    if(choice == 1)
                    {
                        for(byte aB = 0; aB < cardCount; aB++)
                        {
                            setUnitState(aB, (byte)1, (byte)1);

                        }
                    }
                    break;
                case 6:
                    if(choice == 2)
                    {
                        roundNumber = (byte)(roundNumber + 1);
                        depth = (byte)(depth + 1);
                        // inputBuffer must hold exactly the old roundNumber - 1 entries. The new
                        // last slot gets -1, which matches no soft key index, so the duplicate
                        // checks ignore it.
                        byte[] buffer1 = new byte[roundNumber - 1];
                        for(byte aB = 0; aB < inputBuffer.length; aB++)
                        {
                            buffer1[aB] = inputBuffer[aB];
                        }
                        buffer1[buffer1.length - 1] =  -1;
                        inputBuffer = buffer1;
                    }
                    break;
                case 7:
                    byte[][] arrayOfByte1;
                    switch(choice)
                    {
                        case 0:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                setUnitState(aB, (byte)0, (byte)1);
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                setUnitState(aB, (byte)3, (byte)1);
                            }
                            // Slot 4 is unlocked only the first time, while flagL is still -1.
                            if(flagL == -1)
                            {
                                flagL = 0;
                                focusIndex = 4;
                                flags2[focusIndex] = flagL;
                                cursorIndex = 4;
                            }
                            break;
                        case 3:
                            for(byte aB = 0; aB < cardCount; aB++)
                            {
                                setUnitState(aB, (byte)1, (byte)1);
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
                    if(choice == 0)
                    {
                        depth = (byte)(depth - 1);
                    }
                    break;
                case 9:
                    if(choice == 1)
                    {
                        awaiting = true;
                    }
                    break;
            }
        }
        counter = 80;
    }
}
