import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/**
 * The menus (ListMenu, MenuItem) and the jobs of the main menu: options with sound and reset, help,
 * about, more games, an interruption on a menu, and exit. On a 128x128 screen (the main menu is
 * taller than its viewport), with app properties from a JAD made here and "No" on the sound
 * question. Tests run by name; the exit test ends the app, so its name sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final String LONG_AD = "A long description of another game that needs several lines on a small screen";

    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @BeforeClass
    public static void bootGame() throws Exception {
        // EN ads without any URL: slot 0 with an image and a long text, slot 1 with a text only.
        GameHost.boot("--resizableDevice", "128", "128", "--propertiesjad", GameHost.jad("MIDlet-Version: 2.3.4\n"
                + "NAMCO-AD-EN-Img0: /ad0.png\n"
                + "NAMCO-AD-EN-Desc0: " + LONG_AD + "\n"
                + "NAMCO-AD-EN-Desc1: Second game\n"));
        GameHost.waitFor("the sound question", 60000, () -> GameHost.menu() == 14);
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    @Before
    public void onMainMenu() throws Exception {
        GameHost.toMainMenu();
    }

    private static void choose(int index) throws Exception {
        GameHost.moveTo(index);
        GameHost.fire();
    }

    private static int itemTop(ListMenu m, int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += m.getItem(i).getHeight() + m.getLayoutValue(19);
        }
        return y;
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        choose(4);
        GameHost.awaitMenu(24);
        assertEquals(Commander.formatText(113, new String[] {Commander.getText(16) + "\n2.3.4"}), GameHost.itemText(0));
        assertEquals(Commander.getText(114), GameHost.itemText(1));
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    @Test
    public void helpOpensEachTopicAndBackReturns() throws Exception {
        choose(3);
        GameHost.awaitMenu(55);
        assertEquals(3, GameHost.screen().getItemCount());
        // Topics T25, T26 and T28 show T29, T30 and T31.
        for (int topic = 0; topic < 3; topic++) {
            for (int i = 0; i < topic; i++) {
                GameHost.pressGame(Canvas.DOWN);
            }
            GameHost.fire();
            GameHost.awaitMenu(25);
            assertEquals(1, GameHost.screen().getItemCount());
            assertEquals(Commander.getText(29 + topic), GameHost.itemText(0));
            GameHost.press(-7);
            GameHost.awaitMenu(55);
        }
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    @Test
    public void interruptionOnAMenuShowsResumeAndRestoresTheMenu() throws Exception {
        // roundPhase is 0 on the menus after a first start, or a start with a save made at the end
        // of creation (the career's value before the first show).
        GameScreen.roundPhase = 0;
        GameHost.moveTo(4);
        ListMenu m = GameHost.screen();
        int scroll = m.scrollOffset;
        assertTrue(scroll > 0);
        GameHost.canvas.hideNotify();
        GameHost.awaitMenu(31);
        GameHost.canvas.showNotify();
        GameHost.frames(8);
        // Returning must keep the resume screen (it was rebuilt as an empty menu 0 with no keys).
        assertEquals(31, GameHost.menu());
        assertEquals(Commander.getText(9), Commander.getSoftKeyLabel(0));
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        assertEquals(4, GameHost.screen().getFocusIndex());
        assertEquals(scroll, GameHost.screen().scrollOffset);
        assertEquals(64, Commander.getCurrentMusic());
    }

    @Test
    public void mainMenuFocusScrollsOverTheItemsAndWrapsAround() throws Exception {
        GameHost.moveTo(0);
        ListMenu m = GameHost.screen();
        int count = m.getItemCount();
        assertEquals(7, count);
        int view = m.getViewportHeight();
        int over = m.getContentHeight() - view;
        assertTrue("the menu is taller than its viewport", over > 0);
        assertEquals(0, m.getFocusIndex());
        assertEquals(0, m.scrollOffset);
        for (int i = 1; i < count; i++) {
            GameHost.pressGame(Canvas.DOWN);
            assertEquals(i, m.getFocusIndex());
            int top = itemTop(m, i);
            assertTrue("item " + i + " in view", top >= m.scrollOffset
                    && top + m.getItem(i).getHeight() <= m.scrollOffset + view);
        }
        assertEquals(over, m.scrollOffset);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(0, m.getFocusIndex());
        assertEquals(0, m.scrollOffset);
        GameHost.pressGame(Canvas.UP);
        assertEquals(count - 1, m.getFocusIndex());
        assertEquals(over, m.scrollOffset);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(0, m.getFocusIndex());
    }

    @Test
    public void moreGamesShowsTheJadAdsAndCyclesThem() throws Exception {
        // The EN ads have no URL: the locale must still count (only -URL<n> registered it).
        assertEquals(Commander.getText(104), GameHost.itemText(5));
        choose(5);
        GameHost.awaitMenu(17);
        assertEquals(LONG_AD, GameHost.itemText(0));
        // The text wraps to the box instead of running off the screen.
        assertTrue(GameHost.screen().getItem(0).label.boxWidth <= GameHost.screen().getInnerWidth());
        assertTrue(GameHost.screen().getItem(0).label.height >= 2 * Commander.getFontHeight(83));
        // No URL: no right soft key, and pressing it does nothing.
        assertNull(Commander.getSoftKeyLabel(1));
        GameHost.press(-7);
        assertEquals(17, GameHost.menu());
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.waitFor("second ad", 5000, () -> "Second game".equals(GameHost.itemText(0)));
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.waitFor("first ad again", 5000, () -> LONG_AD.equals(GameHost.itemText(0)));
        GameHost.pressGame(Canvas.LEFT);
        GameHost.waitFor("second ad from the left", 5000, () -> "Second game".equals(GameHost.itemText(0)));
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        Object[][] images = (Object[][]) GameHost.get("adImages");
        assertNull(images[0][0]);
    }

    @Test
    public void resetProgressWipesTheSaveAfterYes() throws Exception {
        choose(2);
        GameHost.awaitMenu(16);
        // No save: the options hold the sound item only.
        assertEquals(1, GameHost.screen().getItemCount());
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        // As if a save of stage 4 had been loaded (the options are item 2 still).
        GameScreen.stage = 4;
        choose(2);
        GameHost.awaitMenu(16);
        assertEquals(Commander.getText(112), GameHost.itemText(0));
        GameHost.fire();
        GameHost.awaitMenu(23);
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        assertEquals(4, GameScreen.stage);
        // With the save the menu starts with Continue, and the options move to item 3.
        assertEquals(Commander.getText(107), GameHost.itemText(0));
        choose(3);
        GameHost.awaitMenu(16);
        GameHost.fire();
        GameHost.awaitMenu(23);
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        assertEquals(-1, GameScreen.stage);
        assertEquals(Commander.getText(106), GameHost.itemText(0));
        byte[] record = Commander.loadRecord("gamexfac");
        assertNotNull(record);
        assertEquals(-1, record[0]);
    }

    @Test
    public void softKeysFireTheirCommandsAndTheFocusedItem() throws Exception {
        // Fire stands for a left soft key marked "hide" (-2: the focused item's action).
        choose(2);
        GameHost.awaitMenu(16);
        // Clear stands for a right soft key marked "hide" (back to 15).
        GameHost.press(-8);
        GameHost.awaitMenu(15);
        // The main menu's right soft key (exit) is not marked: clear does nothing.
        GameHost.press(-8);
        assertEquals(15, GameHost.menu());
        // The left soft key fires the focused item too.
        GameHost.moveTo(3);
        GameHost.press(-6);
        GameHost.awaitMenu(55);
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        GameHost.press(-7);
        GameHost.awaitMenu(27);
        // The exit question takes only the soft keys.
        GameHost.fire();
        assertEquals(27, GameHost.menu());
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    @Test
    public void soundItemTurnsSoundAndMusicOn() throws Exception {
        // "No" on the sound question turned both off; menu music 64 stays the current music.
        // (The headless device has no players, so only the engine's flags can be seen.)
        assertFalse(Commander.isSoundOn());
        assertFalse(Commander.isMusicOn());
        assertEquals(64, Commander.getCurrentMusic());
        choose(2);
        GameHost.awaitMenu(16);
        assertEquals(Commander.getText(21), GameHost.itemText(0));
        GameHost.fire();
        GameHost.waitFor("sound on", 5000, () -> Commander.getText(20).equals(GameHost.itemText(0)));
        assertTrue(Commander.isSoundOn());
        assertTrue(Commander.isMusicOn());
        assertEquals(64, Commander.getCurrentMusic());
        // (PauseTest turns them off with the same item.)
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    @Test
    public void yesOnTheExitQuestionEndsTheApp() throws Exception {
        GameHost.pressGame(Canvas.UP);
        assertEquals(Commander.getText(5), GameHost.screen().getSelectedItem().getText());
        GameHost.fire();
        GameHost.awaitMenu(27);
        GameHost.press(-6);
        GameHost.waitFor("the game loop ends", 5000, () -> !((Boolean) GameHost.engineField("running")).booleanValue());
    }
}
