/*
 * Runs one game screen: timed splash pages first, then the round board with its team list, the
 * BattleView layers, any open menu and a tiled fade, plus reading ad images, descriptions and
 * links from the application properties. update paints one frame, and mode and the type argument
 * choose which of those parts run. handleEvent handles setup (event 1), which loads resources,
 * fills the ad tables and hands control back with changeState(0); events 3 and 2 rebuild screens
 * through buildScreen. Nearly all state is static, so every instance shares it, and it is read
 * alongside BattleView and GameCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdScreen {
  /**
   * Menu currently open, or null. update paints it over the scene, and handleEvent reads its id to
   * choose which screen to rebuild.
   */
  private Menu menu = null;
  private final Menu panel = new Menu();
  private static byte hintCounter;
  private static int lastScreenId;
  private static boolean paused;
  /**
   * Starts at 1. update treats 2 as the splash sequence and 4 as round drawing; handleEvent also
   * acts on 3.
   */
  private int mode = 1;
  private static byte helpTopic;
  private static byte adRow = 0;
  private static final int[] sideNameIds = {123, 122};
  /**
   * Text ids for entry 0 of a team list, indexed by that entry's units[...][0] (row, 0 or 1)
   * and units[...][6] (column, 0 to 5).
   */
  private static final int[][] playerNameIds = {
    {40, 41, 42, 43, 44, 45},
    {34, 35, 36, 37, 38, 39}};
  private static final int[] talentNameIds = {118, 116, 117, 119, 120};
  private static final int[] statNameIds = {68, 66, 67, 65, 69};
  private static final int[] levelTextIds = {156, 157, 158, 160, 161, 162, 163, 164, 165, 166};
  public static final short[] portraitIds = {729, 719, 734, 724};
  private static final int[] eventTextIds = {
    195, 198, 201, 204, 207, 210,
    213, 216, 219, 222, 225, 228,
    231, 234};
  private static final int[][] eventChoiceIds = {
    {196,197}, {199,200}, {202,203}, {205,206}, {208,209},
    {211,212}, {214,215}, {217,218}, {220,221}, {223,224},
    {226,227}, {229,230}, {232,233}, {235,236}};
  private static final int[][] specialEventChoiceIds = {
    {250, 251}, {238, 239}, {241, 242}, {247, 248}, {244, 245}};
  private static final int[] idleFrames = {
    13,      14,  15,  16,  17};
  /**
   * Allocated in handleEvent event 1 with one byte per 8 screen pixels plus one.
   */
  private static byte[] idleFrameIndices;
  private static int animTimer;
  
  private static int savedScreenId;
  /**
   * Together with savedMenuOffset, holds the menu selection and offset captured when event 3
   * rebuilds screen 31.
   */
  private static int savedMenuIndex = -1;
  private static int savedMenuOffset = 0;
  
  private static final short[] emptyIds = null;
  
  /**
   * Index into splashColors, splashFrameIds and splashTimeouts, so it must stay below 2; a negative
   * value means no splash page is left.
   */
  private int splashIndex;
  private long startTime;
  private static final int[] splashColors = {0xFFFFFF, 0xFFFFFF};
  /**
   * Passed to drawFrame and getFrameInfo as frame ids for the splash pages.
   */
  private static final int[] splashFrameIds = {188, 538};
  /**
   * Milliseconds each splash page stays up, measured from startTime.
   */
  private static final int[] splashTimeouts = {3000, 3000};
  
  private boolean pauseRequested;
  private static boolean popupShown;
  
  private static String[][] messageArgs = new String[5][5];
  private static String[] popupArgs;
  public static byte gameMode;
  public static byte level;
  public static byte roundPhase;
  
  private static String[][] recordArgs;
  
  private static byte unitCount;
  
  /**
   * One row per team member; column 0 picks the row and column 6 the column in companionNameIds or
   * playerNameIds.
   */
  public static byte[][] units;
  
  /**
   * Text ids for team list entries other than entry 0, indexed the same way as playerNameIds but with
   * columns 0 to 8.
   */
  private static final int[][] companionNameIds = {
    {55, 56, 57, 58, 59, 60, 61, 62, 63},
    {46, 47, 48, 49, 50, 51, 52, 53, 54}};
  
  /**
   * Passed to drawUnitFrom. Levels 1 and 2 loop over its length with four-entry position arrays, so
   * it must have at most four rows.
   */
  private static byte[][] extraUnits;
  
  private static String[] languageCodes = {"EN", "FR", "ES", "DE", "IT"};
  /**
   * If this code is among the languages that have ads, adColumn becomes its index in adLocales.
   */
  private static String defaultLanguage = "";
  private static int adColumn;
  /**
   * Number of ad slots (0 to 3) that have an image or a description; handleEvent only ever
   * increments it.
   */
  private static int adCount = 0;
  private static Image[][] adImages;
  
  /**
   * One column per language with ads, or 1 when there are none, in which case column 0 holds the
   * properties that have no language code.
   */
  private static int adLocaleCount = 1;
  private static String[] adLocales = null;
  private static String[][] adImageUrls;
  private static String[][] adDescriptions;
  private static String[][] adUrls;
  
  private static boolean adsLoaded = false;
  private static int centerX;
  private static int baseY;
  /**
   * Set whenever a popup or a menu is open, and cleared after a battle view frame is
   * painted.
   */
  private static boolean needsRedraw = true;
  
  private static boolean resultShown;
  private static int slotBlinkTime = 0;
  private Menu infoBox;
  private static int countdownTimer;
  private static byte countdownSteps;
  
  private static byte matchResult;
  private static byte pickIndex;
  private static byte[] eliminated;
  
  /**
   * Milliseconds left in the fade; update subtracts frameTime on each painted frame.
   */
  private static int effectTimer;
  private static byte fadeDirection;
  
  /**
   * Tile ids for the fade, one per step. The fade is skipped when this is null.
   */
  private static final short[] fadeFrames;
  
  private static boolean editing;
  public static byte minigame;
  
  /**
   * Paints one frame and always returns 0. In mode 2 only the splash runs; otherwise type 1 paints
   * the full scene and type 2 paints just the progress bar.
   */
  public final int update(int elapsed, final int type) {
    Graphics g = GameCanvas.getGraphics();
    
    // Splash screens: show each image until its timeout has passed
    if (mode == 2) {
      // Once the splash pages are used up, the progress bar is shown while advancePage moves on.
      if (splashIndex < 0) {
        drawProgressBar(g);
        advancePage();
      } else {
        g.setColor(splashColors[splashIndex]);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        final int frameId = splashFrameIds[splashIndex];
        // Centres the frame, treating info 0 and 1 as its width and height and adding 2 and 3 as
        // offsets. With a 240-wide screen, width 100 and offset 0, x is 70.
        GameCanvas.drawFrame((GameCanvas.screenWidth-GameCanvas.getFrameInfo(frameId, 0))/2+GameCanvas.getFrameInfo(frameId, 2), (GameCanvas.screenHeight-GameCanvas.getFrameInfo(frameId, 1))/2+GameCanvas.getFrameInfo(frameId, 3), frameId, 0, false);
        // The page advances on the first frame after the timeout has strictly passed; with 3000
        // that is just over 3 s.
        if (System.currentTimeMillis() - startTime > splashTimeouts[splashIndex]) {
          advancePage();
        }
      }
      // Returns early so the splash owns the whole screen.
      return 0;
    }
    
    if (type == 1) {
      // The round scene is painted only in mode 4, while a round phase is set and the game is
      // not paused.
      if ((mode == 4) && (roundPhase != 0) && (!paused)) {
        byte b;
        final Graphics graphics = GameCanvas.getGraphics();
        if ((popupShown) || (menu != null)) {
          needsRedraw = true;
        }
        if (gameMode == 0) {
          // Phases 7 and 8 skip the board background; the battle view branch below paints its own
          // in phase 8.
          if ((roundPhase != 7) && (roundPhase != 8)) {
            drawBackground(graphics);
            drawHeader();
            switch (level) {
              case 1:
              case 2:
                // Level 1 and 2 positions: an inner pair 34 px apart raised by 7 px, and an outer
                // pair 70 px apart on the base line.
                final int[] x = {centerX - 17, centerX + 17, centerX - 35, centerX + 35};
                final int[] y = {baseY - 7, baseY - 7, baseY, baseY};
                for (b = 0; b < extraUnits.length; ++b) {
                  drawUnitFrom(x[b], y[b], b, extraUnits);
                }
                break;
              case 9:
                if ((resultShown) && (eliminated[0] != 0)) {
                  BattleView.leftLayer.refresh();
                  BattleView.rightLayer.refresh();
                  BattleView.centerLayer.refresh();
                }
                break;
            }
            // Phases 1 and 5 leave the centre cell undrawn.
            if ((roundPhase != 1) && (roundPhase != 5)) {
              drawFirstUnit(centerX, baseY);
            }
          }
          switch (roundPhase) {
            case 1:
              // The list panel is rebuilt on every frame, and only when no menu is open, so an
              // open menu hides it.
              infoBox = null;
              if (menu == null) {
                infoBox = new Menu();
                infoBox.setTitle("", -1, 1);
                infoBox.setLayout(9, 0x4D);
              }
              final StringBuffer sb = new StringBuffer();
              // Place the team icons and build the line listing their names
              switch (level) {
                case 3:
                case 4: {
                  final int originX = centerX + 7;
                  final int originY = baseY + 14;
                  final int[] x = {originX - 42, originX - 14, originX + 14, originX - 28, originX, originX + 28};
                  final int[] y = {originY - 7, originY - 7, originY - 7, originY, originY, originY};
                  for (b = 0; b < 3; ++b) {
                    drawUnitFrom(x[b], y[b], b, extraUnits);
                  }
                  for (b = 0; b < 3; ++b) {
                    drawUnit(x[b + 3], y[b + 3], b);
                  }
                  break;
                }
                case 5:
                case 6: {
                  final int originX = centerX - 14;
                  final int originY = baseY;
                  final int[] x = {originX - 28, originX, originX + 28, originX + 56};
                  final int[] y = {originY - 7, originY, originY, originY - 7};
                  int firstRow = 0;
                  // At levels 5 and 6, countdownSteps picks which block of four board rows is shown: 3 gives
                  // rows 8 to 11, 2 gives rows 4 to 7, anything else gives rows 0 to 3.
                  if (countdownSteps == 3) {
                    firstRow = 8;
                  } else if (countdownSteps == 2) {
                    firstRow = 4;
                  } else {
                    firstRow = 0;
                  }
                  for (b = 0; b < 4; ++b) {
                    drawUnit(x[b], y[b], (byte)(b + firstRow));
                    // Only board row 0 takes its name from playerNameIds; every other row uses
                    // companionNameIds.
                    if (b + firstRow != 0) {
                      sb.append(GameCanvas.getText(companionNameIds[units[b + firstRow][0]][units[b + firstRow][6]]));
                    } else {
                      sb.append(GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]));
                    }
                    if (b < 3) {
                      sb.append(", ");
                    } else if (countdownSteps > 1) {
                      sb.append("..");
                    }
                  }
                  break;
                }
                case 8: {
                  final int originX = centerX;
                  final int originY = baseY;
                  final int[] x = {originX - 28, originX, originX + 28};
                  for (b = 0; b < 3; ++b) {
                    drawUnit(x[b], originY, b);
                    if (b != 0) {
                      sb.append(GameCanvas.getText(companionNameIds[units[b][0]][units[b][6]]));
                    } else {
                      sb.append(GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]));
                    }
                    if (b < 2) {
                      sb.append(", ");
                    }
                  }
                  break;
                }
                case 7: {
                  final int originX = centerX - 14;
                  final int originY = baseY;
                  final int[] x = {originX - 14, originX + 14, originX + 42, originX, originX + 28};
                  final int[] y = {originY - 7, originY - 7, originY - 7, originY, originY};
                  for (b = 0; b < 5; ++b) {
                    drawUnit(x[b], y[b], b);
                    if (b != 0) {
                      sb.append(GameCanvas.getText(companionNameIds[units[b][0]][units[b][6]]));
                    } else {
                      sb.append(GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]));
                    }
                    if (b < 4) {
                      // At level 7 a line break follows the third name, giving "A, B, C,\n D, E".
                      sb.append((b != 2) ? ", " : ",\n ");
                    }
                  }
                  break;
                }
                case 9: {
                  final int originX = centerX;
                  final int originY = baseY;
                  final int[] x = {originX - 14, originX + 14};
                  for (b = 0; b < 2; ++b) {
                    drawUnit(x[b], originY, b);
                    if (b != 0) {
                      sb.append(GameCanvas.getText(companionNameIds[units[1][0]][units[1][6]]));
                    } else {
                      sb.append(GameCanvas.getText(playerNameIds[units[0][0]][units[0][6]]));
                    }
                    if (b < 1) {
                      sb.append(", ");
                    }
                  }
                  break;
                }
                default:
                  break;
              }
              if (infoBox != null) {
                if (level >= 5) {
                  // A count line comes before the names at levels 5 and up, except at level 5 with
                  // countdownSteps below 3 and level 6 with countdownSteps below 2. Levels below 5 show fixed text 159
                  // instead of the names.
                  if (((level != 5) || (countdownSteps >= 3)) && ((level != 6) || (countdownSteps >= 2))) {
                    infoBox.addItem(new MenuItem(GameCanvas.formatText(169, new String[] { "" + unitCount }), -1, infoBox, -1));
                  }
                  infoBox.addItem(new MenuItem(sb.toString(), -1, infoBox, -1));
                } else {
                  infoBox.addItem(new MenuItem(GameCanvas.getText(159), -1, infoBox, -1));
                }
                infoBox.setAttribute(3, 32);
                // Attribute 10 gets the screen height minus attribute 1 and the footer height: 320
                // - (40 + 20) = 260.
                infoBox.setAttribute(10, GameCanvas.screenHeight - (infoBox.getAttribute(1) + GameCanvas.getFooterHeight()));
                infoBox.setAttribute(2, 0);
                infoBox.paint();
              }
              break;
            case 5: {
              drawRanking();
              break;
            }
            case 8:
              // In phase 8, edit mode shows only the hint. Otherwise the HUD is drawn, and only
              // while no battle view mode is active.
              if (editing) {
                drawOptions();
                break;
              }
              if (minigame == -1) {
                drawHud();
                break;
              }
              break;
            default:
              break;
          }
        }
        // In game mode 1, or in phase 8, the board branch above drew nothing, so this branch
        // paints the background, the centre cell and the header itself around the battle view.
        if (minigame != -1) {
          if ((gameMode == 1) || (roundPhase == 8)) {
            drawBackground(graphics);
          }
          switch (minigame) {
            case 0: {
              BattleView.paintStart();
              if ((gameMode == 1) || (roundPhase == 8)) {
                drawFirstUnit(centerX, baseY);
                break;
              }
              break;
            }
            case 1: {
              BattleView.paintAction();
              break;
            }
            case 2: {
              BattleView.paintReaction();
              break;
            }
            case 3: {
              BattleView.paintResult();
              break;
            }
            case 4: {
              if ((gameMode == 1) || (roundPhase == 8)) {
                drawFirstUnit(centerX, baseY);
              }
              GameCanvas.drawFrame(centerX, baseY, 802, 0, false);
              BattleView.paintFinish(graphics);
              break;
            }
            default:
              break;
          }
          if ((gameMode == 1) || (roundPhase == 8)) {
            drawHeader();
          }
          // needsRedraw is cleared only after a battle view frame has been painted.
          needsRedraw = false;
        }
        // The layers are refreshed in this fixed order on every frame until pauseRequested is set.
        if ((minigame != -1) && (!pauseRequested)) {
          BattleView.stageLayer.refresh();
          BattleView.leftLayer.refresh();
          BattleView.effectLayer.refresh();
          BattleView.rightLayer.refresh();
          BattleView.centerLayer.refresh();
          BattleView.overlayLayer.refresh();
        }
      }
      // The menu is painted after the scene so it sits on top, and before the fade so the fade
      // covers both.
      if (menu != null) {
        menu.paint();
      }
      // Screen transition: pick the fade frame from the remaining time
      if ((fadeFrames != null) && (effectTimer > 0)) {
        effectTimer -= GameCanvas.frameTime;
        // The fade step comes from the remaining time on a 1000 ms scale. With 5 frames and 400 ms
        // left, (2000 - 1) / 1000 = 1; direction 0 reverses this to 5 - 1 - 1 = 3. At 0 ms, Java
        // division truncates -1/1000 to 0, so the end frame is still drawn.
        int frame = (effectTimer * fadeFrames.length - 1) / 1000;
        if (fadeDirection == 0) {
          frame = fadeFrames.length - 1 - (effectTimer * fadeFrames.length - 1) / 1000;
        }
        // Frames are dropped while more than 1000 ms remain, because the index then reaches the
        // array length.
        if ((frame >= 0) && (frame < fadeFrames.length)) {
          tileArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, fadeFrames[frame], g);
        }
      }
    }
    else if (type == 2) {
      drawProgressBar(g);
    }
    
    return 0;
  }
  
  /**
   * type selects what to draw at (x, y) with anchor. 1 draws sprite 404 when anchor is 0 or 0x10
   * and 403 otherwise; 2 draws sprite 0 or 1 as chosen by index; 0 draws text in font 75 with
   * colours 0xFFFFFF and 0, so text must not be null.
   */
  public static void drawMessage(final int index, final String text, final int type, final int x, final int y, int anchor) {
    if (type == 1) {
      GameCanvas.drawSprite(x, y, ((anchor | 0x10) == 0x10) ? 404 : 403, anchor, 0);
    }
    if (type == 2) {
      if (index == 0) {
        GameCanvas.drawSprite(x, y, 0, anchor, 0);
      } else if (index == 1) {
        GameCanvas.drawSprite(x, y, 1, anchor, 0);
      }
    }
    if (type == 0) {
      GameCanvas.setFont(75, 1);
      GameCanvas.setColor(0, 0xFFFFFF);
      GameCanvas.setColor(1, 0);
      
      GameCanvas.drawString(text, 0, text.length(), x, y, anchor);
    }
  }
  
  // Height of the taller softkey bar plus a small gap
  public static int getMarginHeight() {
    int rightHeight = 0;
    int leftHeight = 0;
    // For each softkey, icon 1 counts 5 px, icon 2 counts 8 px, any other positive icon counts 0,
    // and a label with no icon counts the height of font 75. For example, icon 2 and a 12 px label
    // give 12 + 4 = 16.
    if ((GameCanvas.getSoftkeyIcon(0) > 0) || (GameCanvas.getSoftkeyLabel(0) != null)) {
      if (GameCanvas.getSoftkeyIcon(0) > 0) {
        switch (GameCanvas.getSoftkeyIcon(0)) {
          case 1: {
            leftHeight = 5;
            break;
          }
          case 2: {
            leftHeight = 8;
            break;
          }
        }
      } else {
        leftHeight = GameCanvas.getFontHeight(75);
      }
    }
    if ((GameCanvas.getSoftkeyIcon(1) > 0) || (GameCanvas.getSoftkeyLabel(1) != null)) {
      if (GameCanvas.getSoftkeyIcon(1) > 0) {
        switch (GameCanvas.getSoftkeyIcon(1)) {
          case 1: {
            rightHeight = 5;
            break;
          }
          case 2: {
            rightHeight = 8;
            break;
          }
        }
      } else {
        rightHeight = GameCanvas.getFontHeight(75);
      }
    }
    return ((leftHeight > rightHeight) ? leftHeight : rightHeight) + 4;
  }
  
  /**
   * Event 1 runs one-time setup; event 3 saves menu state and rebuilds a screen; event 2 returns
   * to lastScreenId or requests a pause.
   */
  public final void handleEvent(final int event) {
    if (event == 1) {
      animTimer = 0;
      // For a 240-pixel screen this is 240 / 8 + 1 = 31 bytes.
      idleFrameIndices = new byte[GameCanvas.screenWidth / 8 + 1];
      GameCanvas.loadResource(28);
      GameCanvas.loadResource(6);
      GameCanvas.loadResource(38);
      GameCanvas.loadResource(77);
      GameCanvas.loadResource(78);
      GameCanvas.loadResource(75);
      // Collect the languages that have ad entries in the application properties
      if ((languageCodes != null) && (languageCodes.length >= 1)) {
        final Vector vector = new Vector(languageCodes.length);
        // A language is recorded if any of its image, description or link keys exists for slots 0
        // to 3, so adLocales keeps the order in which languages are first found. A
        // NullPointerException leaves property null, so the next key is tried.
        for (int i = 0; i < 4; ++i) {
          for (int j = 0; j < languageCodes.length; ++j) {
            String property = null;
            final String code = languageCodes[j].toUpperCase();
            try {
              property = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-Img" + i);
            }
            catch (NullPointerException e) {}
            try {
              if (property == null) {
                property = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-Desc" + i);
              }
            }
            catch (NullPointerException e) {}
            try {
              if (property == null) {
                property = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + code + "-URL" + i);
              }
            }
            catch (NullPointerException e) {}
            if ((property != null) && (!vector.contains(code))) {
              vector.addElement(code);
              // adColumn changes only when the default language is found; otherwise it keeps its
              // earlier value.
              if (code.equals(defaultLanguage)) {
                adColumn = vector.indexOf(code);
              }
            }
          }
        }
        if (vector.isEmpty()) {
          adLocales = null;
        } else {
          vector.copyInto(adLocales = new String[vector.size()]);
          vector.removeAllElements();
        }
      } else {
        adLocales = null;
      }
      if (adLocales != null) {
        adLocaleCount = adLocales.length;
      }
      // Three parallel tables indexed [slot][language]: image, description, link.
      final String[][] imageUrls = new String[4][adLocaleCount];
      final String[][] descriptions = new String[4][adLocaleCount];
      final String[][] urls = new String[4][adLocaleCount];
      if (adLocales != null) {
        for (int k = 0; k < 4; ++k) {
          // A slot counts toward adCount when any language has an image or a description; a link
          // alone does not count.
          boolean hasContent = false;
          for (int l = 0; l < adLocaleCount; ++l) {
            try {
              imageUrls[k][l] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLocales[l] + "-Img" + k);
              if (imageUrls[k][l] != null) {
                hasContent = true;
              }
            } catch (NullPointerException e) {
              imageUrls[k][l] = null;
            }
            try {
              descriptions[k][l] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLocales[l] + "-Desc" + k);
              if (descriptions[k][l] != null) {
                hasContent = true;
              }
            } catch (NullPointerException e) {
              descriptions[k][l] = null;
            }
            try {
              urls[k][l] = GameCanvas.midlet.getAppProperty("NAMCO-AD-" + adLocales[l] + "-URL" + k);
            } catch (NullPointerException e) {
              urls[k][l] = null;
            }
          }
          if (hasContent) {
            ++adCount;
          }
        }
      } else {
        // Without language codes, the properties without a language prefix go into the last
        // column, which is column 0 because adLocaleCount is 1.
        for (int slot = 0; slot < 4; ++slot) {
          try {
            imageUrls[slot][adLocaleCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-Img" + slot);
          } catch (NullPointerException e) {
            imageUrls[slot][adLocaleCount - 1] = null;
          }
          try {
            descriptions[slot][adLocaleCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-Desc" + slot);
          } catch (NullPointerException e) {
            descriptions[slot][adLocaleCount - 1] = null;
          }
          try {
            urls[slot][adLocaleCount - 1] = GameCanvas.midlet.getAppProperty("NAMCO-AD-URL" + slot);
          } catch (NullPointerException e) {
            urls[slot][adLocaleCount - 1] = null;
          }
          if ((imageUrls[slot][adLocaleCount - 1] != null) || (descriptions[slot][adLocaleCount - 1] != null)) {
            ++adCount;
          }
        }
      }
      if (adCount > 0) {
        adImageUrls = new String[adCount][adLocaleCount];
        adImages = new Image[adCount][adLocaleCount];
        adDescriptions = new String[adCount][adLocaleCount];
        adUrls = new String[adCount][adLocaleCount];
        // Slots 0 to adCount - 1 of the temporary tables are copied straight into the final tables,
        // row for row.
        for (int slot = 0; slot < adCount; ++slot) {
          for (int column = 0; column < adLocaleCount; ++column) {
            if ((imageUrls[slot] != null) || (descriptions[slot] != null)) {
              if (imageUrls[slot] != null) {
                adImageUrls[slot][column] = imageUrls[slot][column];
              } else {
                adImageUrls[slot][column] = null;
              }
              if (descriptions[slot] != null) {
                adDescriptions[slot][column] = descriptions[slot][column];
              } else {
                adDescriptions[slot][column] = null;
              }
              if (urls[slot] != null) {
                adUrls[slot][column] = urls[slot][column];
              } else {
                adUrls[slot][column] = null;
              }
            }
          }
        }
      }
      // adsLoaded is set when the final tables exist, which needs adCount above 0.
      if ((adImageUrls != null) || (adDescriptions != null)) {
        adsLoaded = true;
      }
      // Setup ends by switching the canvas to state 0.
      GameCanvas.changeState(0);
    }
    if (event == 3) {
      if (mode == 4) {
        // The && binds tighter, so this reads: menu 48, or menu 39 while not paused. Either one
        // saves its id in savedScreenId and rebuilds screen 28.
        if ((menu != null) && ((menu.id == 48) || (menu.id == 39) && (!paused))) {
          savedScreenId = menu.id;
          GameCanvas.clearKeys();
          buildScreen(28);
        }
        pauseRequested = true;
      } else if ((mode == 3) && (panel.id != 12) && (panel.id != 14) && (panel.id != 31)) {
        GameCanvas.clearKeys();
        if ((menu.id != 34) && (menu.id != 35) && (menu.id != 36) && (menu.id != 39)) {
          savedScreenId = menu.id;
          savedMenuIndex = menu.getSelection();
          savedMenuOffset = menu.offset;
        } else {
          popupShown = false;
          savedScreenId = lastScreenId;
        }
        buildScreen(31);
      }
    }
    if (event == 2) {
      // Event 2 does nothing in modes 1 and 2. In mode 4 with no menu it requests a pause; during
      // an active, unpaused round phase it is ignored; otherwise it clears popupShown and
      // rebuilds lastScreenId.
      if ((mode != 1) && (mode != 2)) {
        if ((mode == 4) && (menu == null)) {
          pauseRequested = true;
          return;
        }
        if ((roundPhase != 0) && (!paused)) {
          return;
        }
        popupShown = false;
        buildScreen(lastScreenId);
      }
    }
  }
}
