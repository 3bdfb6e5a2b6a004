/*
 * Handles menu commands for the game, saves and restores progress as one byte record, and adds and
 * removes groups of command ids through GameCanvas for each screen. It also keeps a queue of up to
 * five messages and draws the bouncing page dots, the loading bar, the splash text and the top
 * bar. Most state is in static fields such as level, subState, unitStats and count. loadGame and
 * saveGame read and write those fields, and the require and release methods branch on them. Each
 * require/release pair branches on level or unitStats[0][0], so those values must not change
 * between the two calls. If they do, some ids stay registered.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleField {

  /**
   * handleCommand reads this for commands 56, 33 and 7, and it must be set before any of them
   * arrives.
   */
  private Menu activeMenu = null;
  private final Menu menuBuffer = new Menu();
  private static byte creationStep;
  private static byte lastSelection;
  private static boolean characterScreenOpen;
  /**
   * Read by command 7. Phase 4 restores the menu and the sound, phase 3 changes to state 32, and
   * any other phase only refreshes.
   */
  private int screenPhase = 1;
  private static byte helpTopic;
  private static byte adIndex = 0;
  private static final int[][] styleTextIds = {{40, 41, 42, 43, 44, 45}, {34, 35, 36, 37, 38, 39}};
  private static byte favoredStat;
  public static final short[] judgePortraits = {286, 272, 293, 279};
  private static final int[] questionIds = {195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
  private static final int[][] levelAnswerIds = {{250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
  private static final int[] trait4QuestionIds = {190, 170};
  /**
   * One byte per level from the current level up. It stays null until a save for a level above 0
   * is loaded.
   */
  private static byte[] questionPool;
  private static byte faceGroup;
  private static final int[] barTileIds = {16, 17, 18, 19, 20};
  /**
   * Menu that command 7 rebuilds on resume. Only 48 and 39 are acted on, and it is then set to -1.
   */
  private static int lastMenuId;
  private int loadingProgress = 0;
  /**
   * X position of each dot in the page bar. It is built once, on the first drawPageBar call, from
   * the screen width.
   */
  private static int[] pageDotX;
  /**
   * Dot indices of the last four positions, newest first. Entry b is drawn with image
   * pageDotIds[b].
   */
  private static byte[] pageTrail;
  /**
   * 1 moves the dots right and 0 moves them left. drawPageBar flips it at each end of the row.
   */
  private static byte pageDirection;
  /**
   * Counts 200 per dot, so pagePosition / 200 is the index of the current dot.
   */
  private int pagePosition;
  private static final short[] pageDotIds = {320, 321, 322, 323};
  /**
   * Index into pageResources of the page now shown. It starts at 0.
   */
  private int splashIndex;
  private long splashStartTime;
  private static final int[] pageResources = {13, 14};
  private static final int[] fadeSprites = {238, 658};
  private static final int[] fadeDurations = {3000, 3000};
  private boolean suspended;
  /**
   * Set by dismissMessage. While it is true, no further queued entry is shown.
   */
  private static boolean messageOpen;
  /**
   * Number of valid queued entries, from 0 to 5.
   */
  private static byte messageCount;
  /**
   * Each of the five slots holds text id, image id and menu kind, in that order. messageTexts
   * holds up to five lines per slot.
   */
  private static int[][] messageData = new int[5][3];
  private static String[][] messageTexts = new String[5][5];
  /**
   * 1 after command 33 and 0 after command 37. Command 7 and drawTopBar branch on it.
   */
  public static byte gameMode;
  /**
   * -1 when no record exists. Otherwise loadGame uses values up to 9 to size each part of the
   * record.
   */
  public static byte level;
  public static byte subState;
  /**
   * Two bytes stored after the question pool in the record.
   */
  private static byte[] layoutFlags = new byte[2];
  private static final int[] stageHintIds = {477, 478, 479, 480, 481, 482, 483, 484, 485};
  private static byte traitIndex;
  private static byte freePoints;
  /**
   * Number of unit rows. It is set by loadGame or initDefaultSave, and saveGame writes exactly
   * this many rows.
   */
  private static byte count;
  /**
   * Rows of 12 bytes. Entry [0][0] decides which command group the character and minigame setups
   * add.
   */
  public static byte[][] unitStats;
  /**
   * Rows of six bytes. Only loads at levels 1 to 4 fill this.
   */
  private static byte[][] partners;
  private static int adLanguageCount = 1;
  /**
   * Gates command 21 in requireMenuResources.
   */
  private static boolean adsLoaded = false;
  private static int centerX;
  private static int centerY;
  public static byte stageJudge;
  private static byte headPose;
  private static byte bodyPose;
  private static byte pose;
  private static byte bodyOffsetX;
  private static byte bodyOffsetY;
  private static byte headOffsetX;
  private static byte headOffsetY;
  private static byte passed;
  private static int countdown;
  private static byte countdownFlag;
  private static final short[] countdownFrames;
  private static byte selectedOption;
  private static byte specialUnlock;
  private static byte slot4Unlock;
  /**
   * Chooses which of the two command groups requireWeekResources keeps registered.
   */
  private static boolean optionsOpen;
  /**
   * Rows of four bytes stored at the end of the record.
   */
  private static byte[][] pages;
  /**
   * Set from the menu by command 33. A value of -1 makes requireMinigameResources fall back to
   * activeMinigame.
   */
  private static byte chosenMinigame;
  public static byte activeMinigame;
  
  /**
   * Routes a command id. Most ids pass the same number to GameCanvas.changeState or buildMenu.
   * Command 7 resumes the screen, 8 quits, and 11 and unknown ids do nothing.
   */
  public final void handleCommand(int command) {
    switch(command) {
      case 56:
        // Stored first, so the index is already set when menu 25 is built.
        helpTopic = (byte)this.activeMenu.getSelectedIndex();
        this.buildMenu(25);
        break;
      case 33:
        // requireMinigameResources uses chosenMinigame in place of activeMinigame unless it is -1.
        chosenMinigame = (byte)this.activeMenu.getSelectedIndex();
        gameMode = 1;
        GameCanvas.changeState(6);
        break;
      // Goes to the same state as command 33, but in gameMode 0. That mode lets command 7 pick a
      // sound from subState and lets drawTopBar draw the emblem header.
      case 37:
        gameMode = 0;
        GameCanvas.changeState(6);
        break;
      case 60:
      case 6:
        GameCanvas.changeState(command);
        break;
      case 5:
      case 4:
      case 2:
      case 45:
      case 3:
      case 51:
      case 44:
      case 9:
      case 25:
        GameCanvas.changeState(command);
        break;
      case 57:
        GameCanvas.changeState(command);
        break;
      case 54:
        GameCanvas.changeState(command);
        break;
      case 10:
        GameCanvas.changeState(command);
        break;
      case 47:
        GameCanvas.changeState(command);
        break;
      case 24:
        GameCanvas.changeState(command);
        break;
      case 30:
        GameCanvas.changeState(command);
        break;
      case 19:
        GameCanvas.changeState(command);
        break;
      case 13:
      case 18:
      case 20:
        GameCanvas.changeState(command);
        break;
      case 38:
        GameCanvas.changeState(command);
        break;
      case 42:
      case 61:
      case 43:
      case 41:
      case 40:
        GameCanvas.changeState(command);
        break;
      case 7:
        this.suspended = false;
        // The countdown restarts at 1000 only when the active menu is 58, so activeMenu must not
        // be null here.
        if ((countdownFrames != null) && (this.activeMenu.menuId == 58)) {
          countdownFlag = 1;
          countdown = 1000;
        }
        if (this.screenPhase == 4) {
          GameCanvas.removeCommand(42);
          this.resetMenu();
          // Only menus 48 and 39 are rebuilt. lastMenuId is reset to -1 so the menu is built
          // once.
          if ((lastMenuId == 48) || (lastMenuId == 39)) {
            this.buildMenu(lastMenuId);
            lastMenuId = -1;
          }
          // A sound starts only when none is playing, so a running track is not restarted on
          // resume.
          if (GameCanvas.getCurrentSound() == -1) {
            int soundId = -1;
            // In gameMode 0, subState 1 or 2 gives 66, 4 gives 68, 5 gives 69, 3 gives nothing and
            // any other value gives 65. For example, subState 4 with activeMinigame 2 ends at 73.
            if (gameMode == 0) {
              if ((subState != 3)) {
                if ((subState == 1) || (subState == 2)) {
                  soundId = 66;
                } else if ((subState == 4)) {
                  soundId = 68;
                } else if ((subState == 5)) {
                  soundId = 69;
                } else {
                  soundId = 65;
                }
              }
            }
            // activeMinigame 0 to 4 overrides the sound picked from subState above. With any other
            // activeMinigame that pick stands, and gameMode 1 or subState 3 then plays nothing.
            if ((activeMinigame == 0) || (activeMinigame == 4)) {
              soundId = 67;
            } else if (activeMinigame == 1) {
              soundId = 72;
            } else if (activeMinigame == 2) {
              soundId = 73;
            } else if (activeMinigame == 3) {
              soundId = 74;
            }
            if (soundId > -1) {
              GameCanvas.playSound(soundId, -1);
            }
          }
        } else {
          if (this.screenPhase == 3) {
            GameCanvas.changeState(32);
          }
        }
        // Runs for every phase, including the ones that change nothing above.
        GameCanvas.refresh();
        break;
      case 8:
        GameCanvas.quit();
        break;
      case 11:
        break;
      case 55:
      case 58:
      case 27:
      case 28:
      case 34:
      case 35:
      case 15:
      case 17:
      case 16:
      case 36:
      case 21:
      case 22:
      case 23:
      case 14:
      case 31:
        this.buildMenu(command);
        break;
      default:
        break;
    }
  }
  
  /**
   * Reads the record under the same name saveGame writes. The bytes are, in order: seven header
   * fields, unit rows, partner rows, question pool bytes, two layout bytes, then page rows of four.
   */
  private static void loadGame() {
    byte[] saveBytes;
    // The record name is built one letter at a time, and saveGame builds the same name. The two
    // must stay equal or saved data is never found.
    if ((saveBytes = GameCanvas.loadRecord
        (new StringBuffer().append("g").append("a").append("m").append("e")
        .append("x").append("f").append("a").append("c").toString())) != null) {
      // Any exception, such as a record shorter than this layout expects, is swallowed. Fields
      // read before it keep their new values and the rest keep their old ones.
      try {
        int pos = 0;
        
        // seven header bytes, then the unit rows
        level = saveBytes[(pos++)];
        passed = saveBytes[(pos++)];
        subState = saveBytes[(pos++)];
        specialUnlock = saveBytes[(pos++)];
        slot4Unlock = saveBytes[(pos++)];
        stageJudge = saveBytes[(pos++)];
        traitIndex = saveBytes[(pos++)];
        
        // saveGame writes back count rows, so this table fixes the record length for both
        // load and save. For example, a level-3 save with no pages is 7 header + 12*12 unit + 3*6
        // partner rows + 12 question pool + 2 layout bytes = 183.
        if (level <= 5) {
          count = 12;
        } else if (level == 6) {
          count = 8;
        } else if (level == 7) {
          if (subState == 6) {
            count = 6;
          } else {
            count = 5;
          }
        } else if (level == 8) {
          count = 3;
        } else if (level == 9) {
          count = 2;
        }
        
        
        unitStats = new byte[count][12];
        for (byte i = 0; i < count; i++) {
          for (byte j = 0; j < 12; j++) {
            unitStats[i][j] = saveBytes[pos++];
          }
        }
        
        // Levels 1 and 2 read four partner rows and levels 3 and 4 read three. Other levels read
        // none and leave partners as it was.
        int partnerCount = 0;
        if ((level == 1) || (level == 2)) {
          partnerCount = 4;
        }
        if ((level == 3) || (level == 4)) {
          partnerCount = 3;
        }
        if (partnerCount > 0) {
          partners = new byte[partnerCount][6];
          for (byte i = 0; i < partnerCount; i++) {
            for (byte j = 0; j < 6; j++) {
              partners[i][j] = saveBytes[pos++];
            }
          }
        }
        
        // At level 0 or below no pool bytes are read and questionPool keeps its previous value.
        if (level > 0) {
          
          // One byte per level from this one to the last of the 14 question ids. For example,
          // level 3 reads 14 - 3 + 1 = 12 bytes; level 0 reads none.
          questionPool = new byte[questionIds.length - level + 1];

          for (byte i = 0; i < questionPool.length; i++) {
            questionPool[i] = saveBytes[pos++];
          }
        }
        

        // These two bytes always follow the pool, so the parts before them must match what
        // saveGame wrote.
        layoutFlags[0] = saveBytes[pos++];
        layoutFlags[1] = saveBytes[pos++];
        
        // whatever is left is stored in groups of four bytes
        if (pos < saveBytes.length-1) {
          // The row count rounds down, so a tail shorter than four bytes is ignored. For example,
          // 9 bytes left give 2 rows and one byte unread. A single byte left gives no pages at
          // all.
          pages = new byte[(saveBytes.length - pos) / 4][4];

          for (byte i = 0; i < pages.length; i++) {
            pages[i][0] = saveBytes[pos++];
            pages[i][1] = saveBytes[pos++];
            pages[i][2] = saveBytes[pos++];
            pages[i][3] = saveBytes[pos++];
          }
        }
      }
      catch (Exception e) {}
    }
    else
    {
      // With no record, level -1 marks the absence. requireCharacterResources and the other resource setups
      // branch on it.
      level = -1;
      specialUnlock = -1;
      slot4Unlock = -1;
      stageJudge = -1;
      // Also sets count to 12 and fills unitStats, so later code that reads unitStats[0][0] has a
      // row to read.
      initDefaultSave();
      return;
    }
  }
  
  /**
   * Sizes the buffer from the current fields, then writes them in loadGame's order. count must not
   * exceed the number of rows in unitStats.
   */
  private static void saveGame() {
    int recordSize = 0;
    // Six plus the increment below make the seven header bytes, and layoutFlags adds its two. The
    // write order below must match loadGame byte for byte.
    recordSize = 6+count*12+layoutFlags.length;
    recordSize++;
    if (partners != null)
      recordSize += partners.length * 6;
    if (questionPool != null)
      recordSize += questionPool.length;
    if (pages != null) {
      recordSize += (pages.length << 2);
    }
    // For example, count 12, three partner rows, 12 pool bytes and no pages give 6 + 144 + 2 + 1 +
    // 18 + 12 = 183 bytes, the size loadGame reads back at level 3.
    byte[] saveBytes = new byte[recordSize];
    int pos = 0;
    
    saveBytes[(pos++)] = level;
    saveBytes[(pos++)] = passed;
    saveBytes[(pos++)] = subState;
    saveBytes[(pos++)] = specialUnlock;
    saveBytes[(pos++)] = slot4Unlock;
    saveBytes[(pos++)] = stageJudge;
    saveBytes[(pos++)] = traitIndex;
    
    for (byte i = 0; i < count; i++)
      for (byte j = 0; j < 12; j++) {
        saveBytes[(pos++)] = unitStats[i][j];
      }
    if (partners != null) {
      for (byte i = 0; i < partners.length; i++)
        for (byte j = 0; j < 6; j++) {
          saveBytes[(pos++)] = partners[i][j];
        }
    }
    if (questionPool != null) {
      for (byte i = 0; i < questionPool.length; i++) {
        saveBytes[(pos++)] = questionPool[i];
      }
    }
    saveBytes[(pos++)] = layoutFlags[0];
    saveBytes[(pos++)] = layoutFlags[1];
    
    if (pages != null) {
      for (byte i = 0; i < pages.length; i++)
        for (byte j = 0; j < 4; j++) {
          saveBytes[(pos++)] = pages[i][j];
        }
    }
    // A failed write is swallowed, so the caller never learns whether the record was stored.
    try {
      GameCanvas.saveRecord
      (new StringBuffer().append("g").append("a").append("m").append("e").append("x").append("f").append("a")
      .append("c").toString(), saveBytes);
    }
    catch (Exception e) {}
  }
  
  /**
   * Clears the screen to black. With pageDotIds present, it draws two end images and four dots
   * that move one position per call along a bouncing row. The other branch draws a bar that fills
   * over 20 calls.
   */
  private void drawPageBar(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (pageDotIds != null) {
      GameCanvas.drawImage(5, GameCanvas.screenHeight >> 1, 318, 6, 0);
      
      GameCanvas.drawImage(GameCanvas.screenWidth - 5, GameCanvas.screenHeight >> 1, 319, 10, 0);

      if (pageDotX == null)
      {
        // For example, a 176-pixel-wide screen gives (176 - 48) / 9 + 1 = 15 dots, at x = 28, 37,
        // and so on up to 154.
        pageDotX = new int[(GameCanvas.screenWidth - 9 - 24 - 15) / 9 + 1];
        for (byte b = 0; b < (byte)pageDotX.length; b++) {
          pageDotX[b] = (24 + b * 9 + 4);
        }
        pageDirection = 1;
        pageTrail = new byte[] { 3, 2, 1, 0 };
        // Starts at dot 3, which matches the newest entry of the starting trail.
        this.pagePosition = (pageTrail[0] * 200);
      }
      if (pageDirection == 1) {
        this.pagePosition += 200;
      }
      if (pageDirection == 0) {
        this.pagePosition -= 200;
      }
      // bounce between both ends of the dot row
      if (this.pagePosition >= pageDotX.length * 200) {
        this.pagePosition = ((pageDotX.length - 2) * 200);
        pageDirection = 0;
      }
      if (this.pagePosition <= 0) {
        this.pagePosition = 0;
        pageDirection = 1;
      }
      // Shifts the trail one place, so the four dots show the last four positions.
      pageTrail[3] = pageTrail[2];
      pageTrail[2] = pageTrail[1];
      pageTrail[1] = pageTrail[0];
      pageTrail[0] = ((byte)(this.pagePosition / 200));
      
      // Drawn oldest first, so the newest dot is painted on top.
      for (byte b = (byte)(pageTrail.length - 1); b >= 0; b--) {
        GameCanvas.drawImage(pageDotX[pageTrail[b]], GameCanvas.screenHeight >> 1, pageDotIds[b], 3, 0);
      }
      
    }
    else
    {
      graphics.setColor(0);
      graphics.fillRect((GameCanvas.screenWidth - 60) / 2, (GameCanvas.screenHeight - 10) / 2, 60, 10);
      graphics.setColor(3881017);
      graphics.fillRect(1 + (GameCanvas.screenWidth - 60) / 2, 1 + (GameCanvas.screenHeight - 10) / 2, 58, 8);
      graphics.setColor(10753573);
            
      // The width is 60 * progress / 20 - 2. Progress 10 gives 28, and progress 20 gives 58, which
      // fills the whole inner area. The next call then wraps the counter to 0.
      graphics.fillRect(1 + (GameCanvas.screenWidth - 60) / 2, 1 + (GameCanvas.screenHeight - 10) / 2, 60 * this.loadingProgress / 20 - 2, 8);
      this.loadingProgress += 1;
      if (this.loadingProgress > 20) {
        this.loadingProgress = 0;
      }
    }
  }
  
  /**
   * Moves to the next entry of pageResources once GameCanvas.loadResource returns true, then
   * restarts the splash timer and removes the previous id. If the load returns false, nothing
   * changes, so a later call retries. After the last entry it changes to state 62.
   */
  private void advancePage() {
    if (this.splashIndex + 1 < pageResources.length) {
      if (!GameCanvas.loadResource(pageResources[(this.splashIndex + 1)]))
        return;
      this.splashIndex += 1;
      this.splashStartTime = System.currentTimeMillis();
      if (this.splashIndex - 1 > -1) {
        GameCanvas.removeCommand(pageResources[(this.splashIndex - 1)]);
      }
    }
    else {
      GameCanvas.changeState(62);
    }
  }
  
  /**
   * Chooses text 89 when the screen is wider than it is tall, and 88 otherwise. The panel is three
   * quarters of the screen wide and starts one eighth in, so it is centred across. For example, a
   * 208-pixel-high screen with a 60-pixel panel puts it at y = 74.
   */
  public static void drawSplash() {
    Graphics graphics = GameCanvas.getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.selectFont(79, 1);
    int index = 88;
    if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
      index = 89;
    }
    TextPanel textPanel = new TextPanel(GameCanvas.getText(index), GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2), 79);
    
    textPanel.draw(GameCanvas.screenWidth >> 3, GameCanvas.screenHeight - textPanel.height >> 1, 16777215, 0);
  }
  
  /**
   * Sets up a fresh profile with 12 unit rows of zeros, 3 free points, and trait, face, pose and
   * offset fields at zero. It leaves partners, questionPool and pages untouched.
   */
  private static final void initDefaultSave() {
    count = 12;
    unitStats = new byte[12][12];
    unitStats[0][0] = 0;
    unitStats[0][6] = 0;
    unitStats[0][1] = 0;
    unitStats[0][2] = 0;
    
    unitStats[0][3] = 0;
    unitStats[0][4] = 0;
    unitStats[0][5] = 0;
    freePoints = 3;
    
    unitStats[0][7] = 0;
    unitStats[0][10] = 0;
    unitStats[0][11] = 0;
    unitStats[0][8] = 0;
    unitStats[0][9] = 0;
    
    traitIndex = 0;
    faceGroup = 0;
    headPose = 0;
    bodyPose = 0;
    pose = 0;
    bodyOffsetX = 0;
    bodyOffsetY = 0;
    headOffsetX = 0;
    headOffsetY = 0;
  }
  
  /**
   * Command 21 is added only when adsLoaded is set.
   */
  private static void requireMenuResources() { GameCanvas.removeCommand(41); GameCanvas.addCommand(42); GameCanvas.addCommand(6); if (adsLoaded) GameCanvas.addCommand(21); GameCanvas.addCommand(46); GameCanvas.addCommand(64); }
  
  /**
   * With no record (level below 0), it adds 1, 2 and 27 to 29, then the common tail. With a record
   * whose unitStats[0][0] is 0, it adds 1, 2, 27 to 29, 47 and 65 and returns early. Otherwise it
   * adds 1, then 0, 18 to 20, 47 and 65.
   */
  private static final void requireCharacterResources()
  { GameCanvas.addCommand(6);
    GameCanvas.addCommand(11);
    GameCanvas.addCommand(23);
    if (level < 0)
    {
      GameCanvas.addCommand(1);
      GameCanvas.addCommand(2);
      GameCanvas.addCommand(27);
      GameCanvas.addCommand(28);
      GameCanvas.addCommand(29);
    } else {
      GameCanvas.addCommand(1);
      if (unitStats[0][0] == 0) {
        GameCanvas.addCommand(2);
        GameCanvas.addCommand(27);
        GameCanvas.addCommand(28);
        GameCanvas.addCommand(29);
        GameCanvas.addCommand(47);
        GameCanvas.addCommand(65);
        return; }
    }
    GameCanvas.addCommand(0);
    
    GameCanvas.addCommand(18);
    GameCanvas.addCommand(19);
    GameCanvas.addCommand(20);
    
    GameCanvas.addCommand(47);
    GameCanvas.addCommand(65);
  }
  

  /**
   * Removes both groups that the setup may add. Command 65 is removed only at level 0 or below, so
   * at higher levels it stays registered.
   */
  private static final void releaseCharacterResources()
  {
    GameCanvas.removeCommand(6);
    GameCanvas.removeCommand(11);
    GameCanvas.removeCommand(23);
    GameCanvas.removeCommand(1);
    GameCanvas.removeCommand(2);
    GameCanvas.removeCommand(27);
    GameCanvas.removeCommand(28);
    GameCanvas.removeCommand(29);
    GameCanvas.removeCommand(0);
    GameCanvas.removeCommand(18);
    GameCanvas.removeCommand(19);
    GameCanvas.removeCommand(20);
    GameCanvas.removeCommand(47);
    if (level <= 0) {
      GameCanvas.removeCommand(65); }
  }
  
  private static final void requireWeekResources()
  {
    // The two groups exclude each other. The one not matching optionsOpen is removed first, so
    // after the flag flips only one group is left.
    if(!optionsOpen) {
      GameCanvas.removeCommand(22);
      GameCanvas.removeCommand(37);
      GameCanvas.removeCommand(78);
      GameCanvas.addCommand(12);   
    } else {
      GameCanvas.removeCommand(12);
      GameCanvas.addCommand(22);
      GameCanvas.addCommand(37);
      GameCanvas.addCommand(78);    
    }
    // These ids are added whatever optionsOpen holds.
    GameCanvas.addCommand(15);
    GameCanvas.addCommand(16);
    GameCanvas.addCommand(39);
    GameCanvas.addCommand(60);
    GameCanvas.addCommand(61);
    GameCanvas.addCommand(65);
  }
  
  /**
   * Removes both groups, so it works whichever value optionsOpen had at setup.
   */
  private static final void releaseWeekResources() {
    GameCanvas.removeCommand(12);
    GameCanvas.removeCommand(22);
    GameCanvas.removeCommand(37);
    GameCanvas.removeCommand(15);
    GameCanvas.removeCommand(16);
    GameCanvas.removeCommand(39);
    GameCanvas.removeCommand(60);
    GameCanvas.removeCommand(61);
    GameCanvas.removeCommand(78);
    GameCanvas.removeCommand(65);
  }
  
  /**
   * Adds one id chosen by level: 3 at level 0 or below, 4 at 1 or 2, 7 at 3 or 4, and 38 above
   * that. Both the 1, 2, 27 to 29 group and the 0, 18 to 20 group are then added, whatever
   * unitStats holds.
   */
  private static final void requireShowResources() {
    if (level <= 0) {
      GameCanvas.addCommand(3); 
    }else 
    if (level <= 2) {
      GameCanvas.addCommand(4);
    } else if (level <= 4) {
      GameCanvas.addCommand(7);
    } else {
      GameCanvas.addCommand(38);
    }
    GameCanvas.addCommand(17);
    GameCanvas.addCommand(23);
    GameCanvas.addCommand(24);
    GameCanvas.addCommand(25);   

    GameCanvas.addCommand(1);
    GameCanvas.addCommand(2);
    GameCanvas.addCommand(27);
    GameCanvas.addCommand(28);
    GameCanvas.addCommand(29);
    
    GameCanvas.addCommand(0);
    GameCanvas.addCommand(18);
    GameCanvas.addCommand(19);
    GameCanvas.addCommand(20);
  }
  
  private static final void releaseShowResources() {
    // All four level commands are removed, so this works even if level changed since
    // requireShowResources.
    GameCanvas.removeCommand(3);
    GameCanvas.removeCommand(4);
    GameCanvas.removeCommand(7);
    GameCanvas.removeCommand(38);
    GameCanvas.removeCommand(17);
    GameCanvas.removeCommand(23);
    GameCanvas.removeCommand(24);
    GameCanvas.removeCommand(25);
    GameCanvas.removeCommand(1);
    GameCanvas.removeCommand(2);
    GameCanvas.removeCommand(27);
    GameCanvas.removeCommand(28);
    GameCanvas.removeCommand(29);
    GameCanvas.removeCommand(0);
    GameCanvas.removeCommand(18);
    GameCanvas.removeCommand(19);
    GameCanvas.removeCommand(20);
  }
  
  /**
   * GameConfig.resetEffects runs right after id 33 is added. Level 0 adds 49 and every other level
   * adds 50.
   */
  private static final void requirePerformanceResources() {
    GameCanvas.addCommand(33);
    GameConfig.resetEffects();
    GameCanvas.addCommand(36);
    GameCanvas.addCommand(31);
    GameCanvas.addCommand(48);
    if (level == 0) {
      GameCanvas.addCommand(49);
    } else {
      GameCanvas.addCommand(50);
    }
    GameCanvas.addCommand(66);
    GameCanvas.addCommand(67);
  }
  
  private static final void releasePerformanceResources() {
    GameCanvas.removeCommand(33);
    GameCanvas.removeCommand(36);
    GameCanvas.removeCommand(31);
    GameCanvas.removeCommand(48);
    
    // Only the command for the current level is removed, so level must not change between
    // requirePerformanceResources and this call.
    if (level == 0) {
      GameCanvas.removeCommand(49);
    } else {
      GameCanvas.removeCommand(50);
    }
    GameCanvas.removeCommand(66);
    GameCanvas.removeCommand(67);
  }
  
  /**
   * For example, level 6 adds 43, 51, 57 and 68 to 71. Level 9 also adds 33 and uses 59. Any level
   * outside 0 to 4, 8 and 9, including -1, uses 57.
   */
  private static final void requireResultResources() {
    if (level == 9) {
      GameCanvas.addCommand(33);
      GameConfig.resetEffects();
    }
    if (level > 4) {
      GameCanvas.addCommand(43);
    }
    GameCanvas.addCommand(51);
    
    if (level ==  0) {
      GameCanvas.addCommand(52);
    } else if (level == 1) {
      GameCanvas.addCommand(53);
    } else if (level == 2) {
      GameCanvas.addCommand(54);
    } else if (level == 3) {
      GameCanvas.addCommand(55);
    } else if (level == 4) {
      GameCanvas.addCommand(56);
    } else if (level ==  8) {
      GameCanvas.addCommand(58);
    } else if (level ==  9) {
      GameCanvas.addCommand(59);
    } else {
      GameCanvas.addCommand(57);
    }
    
    GameCanvas.addCommand(68);
    GameCanvas.addCommand(69);
    GameCanvas.addCommand(70);
    GameCanvas.addCommand(71);
  }
  
  private static final void releaseResultResources() {
    // As with the performance resources, level must match the value seen by requireResultResources: 33 and only one
    // level command are removed by it.
    if (level == 9) {
      GameCanvas.removeCommand(33);
    }
    // Removed at every level, even at 4 or below where it was never added.
    GameCanvas.removeCommand(43);
    GameCanvas.removeCommand(51);
    if (level ==  0) {
      GameCanvas.removeCommand(52);
    } else if (level == 1) {
      GameCanvas.removeCommand(53);
    } else if (level == 2) {
      GameCanvas.removeCommand(54);
    } else if (level == 3) {
      GameCanvas.removeCommand(55);
    } else if (level == 4) {
      GameCanvas.removeCommand(56);
    } else if (level ==  8) {
      GameCanvas.removeCommand(58);
    } else if (level ==  9) {
      GameCanvas.removeCommand(59);
    } else {
      GameCanvas.removeCommand(57);
    }
    GameCanvas.removeCommand(68);
    GameCanvas.removeCommand(69);
    GameCanvas.removeCommand(70);
    GameCanvas.removeCommand(71);
  }
  private static final void requireMinigameResources() {
    GameCanvas.addCommand(23);
    byte minigame = chosenMinigame;
    // without a chosen mode, fall back to the current one
    if (minigame == -1) {
      minigame = activeMinigame; 
    }
    // Minigames 0 to 4 each add their own ids. Any other value adds none of them but still gets
    // the common ids below.
    switch(minigame) {
      case 0:
        GameCanvas.addCommand(10);
        GameCanvas.addCommand(31);
        break;
      case 1:
        GameCanvas.addCommand(5);
        GameCanvas.addCommand(32);
        GameCanvas.addCommand(31);
        GameCanvas.addCommand(72);
        break;
      case 2:
        GameCanvas.addCommand(35);
        GameCanvas.addCommand(73);
        break;
      case 3:
        GameCanvas.addCommand(9);
        GameCanvas.addCommand(34);
        GameCanvas.addCommand(74);
        break;
      case 4:
        GameCanvas.addCommand(8);
        GameCanvas.addCommand(36);
        break;
      default:
        break;
    }
    
    // Added for every minigame value, as are 33 and the reset that follows.
    GameCanvas.addCommand(62);
    
    
    GameCanvas.addCommand(33);
    GameConfig.resetEffects();
    // Only minigames 0 and 4 add the group that depends on the first record byte; releaseMinigameResources
    // removes it regardless.
    if ((minigame == 0) || (minigame == 4)) {
      GameCanvas.addCommand(1);
      if (unitStats[0][0] == 0) {
        GameCanvas.addCommand(2);
        GameCanvas.addCommand(27);
        GameCanvas.addCommand(28);
        GameCanvas.addCommand(29);
      } else {
        GameCanvas.addCommand(0);
        GameCanvas.addCommand(18);
        GameCanvas.addCommand(19);
        GameCanvas.addCommand(20);
      }
      GameCanvas.addCommand(67);
    }
  }
  
  /**
   * Removes the ids of every minigame, whichever one was set up, so a change of chosenMinigame in
   * between leaves nothing behind.
   */
  private static final void releaseMinigameResources()
  {
    GameCanvas.removeCommand(23);
    GameCanvas.removeCommand(10);
    GameCanvas.removeCommand(31);
    GameCanvas.removeCommand(5);
    GameCanvas.removeCommand(32);
    GameCanvas.removeCommand(35);
    GameCanvas.removeCommand(9);
    GameCanvas.removeCommand(34);
    GameCanvas.removeCommand(8);
    GameCanvas.removeCommand(36);
    
    GameCanvas.removeCommand(1);
    // unitStats[0][0] must hold the value setup saw, or the other group of commands stays
    // registered.
    if (unitStats[0][0] == 0)
    {
      GameCanvas.removeCommand(2);
      GameCanvas.removeCommand(27);
      GameCanvas.removeCommand(28);
      GameCanvas.removeCommand(29);
    }
    else {
      GameCanvas.removeCommand(0);
      GameCanvas.removeCommand(18);
      GameCanvas.removeCommand(19);
      GameCanvas.removeCommand(20);
    }
    GameCanvas.removeCommand(62);
    
    GameCanvas.removeCommand(33);
    GameCanvas.removeCommand(67);
    GameCanvas.removeCommand(72);
    GameCanvas.removeCommand(73);
    GameCanvas.removeCommand(74);
  }
  
  /**
   * lines is stored by reference, one element per line. Slot lines past lines.length keep whatever
   * an earlier message left there.
   */
  public static final void queueMessage(int textId, int imageId, String[] lines, int kind)
  {
    // Holds at most five entries; calls made while the queue is full are dropped. lines must
    // have no more than five entries.
    if (messageCount < 5) {
      messageData[messageCount][0] = textId;
      messageData[messageCount][1] = imageId;
      messageData[messageCount][2] = kind;
      for (int i = 0; i < lines.length; i++)
        messageTexts[messageCount][i] = lines[i];
      messageCount = ((byte)(messageCount + 1));
    }
  }
  /**
   * Leaves the slot's text lines as they were from any earlier message in that slot.
   */
  public static final void queueMessage(int textId, int imageId, int kind)
  {
    if (messageCount < 5) {
      messageData[messageCount][0] = textId;
      messageData[messageCount][1] = imageId;
      messageData[messageCount][2] = kind;
      messageCount = ((byte)(messageCount + 1));
    }
  }
  private void dismissMessage(){
    // Nothing happens while messageOpen is set or the queue is empty.
    if (messageOpen || messageCount <= 0) return;
    // Menu 39 is built before the shift, while the front entry still sits in slot 0.
    this.buildMenu(39);
    messageOpen = true;
    // shift the queue down by one entry
    for (int b = 0; b < 4; b++) {
      messageData[b][0] = messageData[(b + 1)][0];
      messageData[b][1] = messageData[(b + 1)][1];
      messageData[b][2] = messageData[(b + 1)][2];
      for (int n = 0; n < 5; n++){
        messageTexts[b][n] = messageTexts[(b + 1)][n];
      }
    }
    messageCount = ((byte)(messageCount - 1));
    
  }
  
  /**
   * Moves selectedOption within 0 to 5. Keys 3 and 4 step down and up with wraparound, so 0 with
   * key 3 becomes 5. Key 1 moves one step toward 3, so 2 becomes 3 and 5 becomes 4. Key 2 moves
   * one step toward the nearer end, so 2 becomes 1 and 3 becomes 4. 0 and 5 stay put.
   */
  private static void moveSelection(int keyCode) {
    if (keyCode == 3) {
      selectedOption -= 1;
      if (selectedOption < 0) {
        selectedOption = 5;
      }
    }
    if (keyCode == 4) {
      selectedOption += 1;
      if (selectedOption > 5) {
        selectedOption = 0;
      }
    }
    
    if (keyCode == 1) {
      if (selectedOption < 3) 
        selectedOption += 1;
      if (selectedOption > 3)
        selectedOption -= 1;
    } 
    if (keyCode == 2) {
      if ((selectedOption == 1) || (selectedOption == 2))
        selectedOption -= 1;
      if ((selectedOption == 3) || (selectedOption == 4))
        selectedOption += 1;
    }
  }
  private static final void drawTopBar() {
    int i;
    if(activeMinigame != -1) {
      for (i = 0; i < GameCanvas.screenWidth; i += 10) {
        GameCanvas.drawImage(i, 0, 245, 20, 0);
      }
      GameCanvas.drawImage(GameCanvas.screenWidth >> 1, 5, 243, 3, 0);
      GameCanvas.drawImage(0, 0, 244, 20, 0);
      // remaining time out of 30 seconds, shown as seconds.tenths
      int remaining = 30000 - GameConfig.timer >= 0 ? 30000 - GameConfig.timer : 0;
      int seconds = remaining / 1000;
      int tenths = (remaining - seconds * 1000) / 100;
      String timeText = new StringBuffer().append("").append(seconds).append(".").append(tenths).toString();
      GameCanvas.drawText(timeText, 0, timeText.length(), 12, 5, 6);
      // Shows GameConfig.score by default. Minigame 4 uses currentScore, 0 uses missCount and 1
      // uses hitScore instead.
      String scoreText = new StringBuffer().append("").append(GameConfig.score).toString();
      if (activeMinigame == 4) {
        scoreText = new StringBuffer().append("").append(GameConfig.currentScore).toString();
      } else if (activeMinigame == 0) {
        scoreText = new StringBuffer().append("").append(GameConfig.missCount).toString();
      } else if (activeMinigame == 1) {
        scoreText = new StringBuffer().append("").append(GameConfig.hitScore).toString();
      }
      GameCanvas.drawText(scoreText, 0, scoreText.length(), GameCanvas.screenWidth - 12, 5, 10);
    } else {
      for (i = 0; i < GameCanvas.screenWidth; i += 8) {
        GameCanvas.drawImage(i, 0, 242, 20, 0);
      }
      int midY = 5;
      int xshift = 9;
      // For example, a 176-pixel-wide screen gives (176 - 49 + 9) >> 1 = 68, so the five icons sit
      // at x = 68, 78, 88, 98 and 108.
      int startX = (GameCanvas.screenWidth - 49 + xshift) >> 1;
      // five progress icons: full, half or empty
      for(i = 0; i < 5; i++) {
        // Below subState 4, icon i is full when level exceeds 2i + 1 and half when it equals 2i +
        // 1. From subState 4 up, it is full from 2i + 1 and half at exactly 2i. For example, at level
        // 3 the lower subStates show full, half, empty, and subStates 4 and up show full, full, empty.
        if((((subState <= 3) && (level - i * 2 > 1)) || ((subState >= 4) && (level - i * 2 >= 1)))){
          GameCanvas.drawImage(startX + i*10, midY, 758, 3, 0);
        } else if((((subState <= 3) && (level - i * 2 > 0)) || ((subState >= 4) && (level - i * 2 >= 0)))){
          GameCanvas.drawImage(startX + i*10, midY, 759, 3, 0);
        } else {
          GameCanvas.drawImage(startX + i*10, midY, 757, 3, 0);
        }
      }
    }
    // Drawn in both branches, as a strip at y = 10 under the first row.
    for (i = 0; i < GameCanvas.screenWidth; i += 8) {
      GameCanvas.drawImage(i, 10, 241, 20, 0);
    }
    
    // The emblem header appears only in gameMode 0, and not in subState 8.
    if (gameMode == 0){
      if(subState != 8)
      drawEmblemHeader(0, 12);
    }
  }

}
