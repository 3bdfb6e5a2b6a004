import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus (ListMenu, MenuItem) and the jobs of the main menu: options with sound and reset, help,
 * about, more games, an interruption on a menu, and exit. The game runs on a 128x128 screen, so
 * the main menu is taller than its viewport, with app properties from a JAD made here and a save
 * of its own. It is started with "No" on the sound question. Tests run by name; the exit test
 * ends the app, so its name sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final String LONG_AD = "A long description of another game that needs several lines on a small screen";
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    interface Cond {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void bootGame() throws Exception {
        // Exceptions the engine catches in its frame loop are printed; keep them to check.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        // EN ads without any URL: slot 0 with an image and a long text, slot 1 with a text only.
        File jad = File.createTempFile("menutest", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Version: 2.3.4\n"
                + "NAMCO-AD-EN-Img0: /ad0.png\n"
                + "NAMCO-AD-EN-Desc0: " + LONG_AD + "\n"
                + "NAMCO-AD-EN-Desc1: Second game\n").getBytes("UTF-8"));
        out.close();
        GameHost.boot(new String[] {"--rms", "memory", "--resizableDevice", "128", "128",
                "--usesystemclassloader", "GameMIDlet", "--propertiesjad", jad.getAbsolutePath()});
        assertTrue("sound question", GameHost.waitMenu(14, 20000));
        GameHost.press(-7);
        assertTrue("main menu", GameHost.waitMenu(15, 5000));
    }

    @Before
    public void onMainMenu() throws Exception {
        if (GameHost.menu() != 15) {
            // A failed test may leave another menu open: command 5 is the way back to menu 15.
            Commander.setState(5);
        }
        assertTrue(GameHost.waitMenu(15, 5000));
        synchronized (errors) {
            errors.reset();
        }
    }

    @After
    public void noExceptions() {
        synchronized (errors) {
            assertEquals("", errors.toString());
        }
    }

    private static ListMenu menu() throws Exception {
        return (ListMenu) GameHost.get("activeScreen");
    }

    private static void waitFor(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void open(int id) throws Exception {
        assertTrue("menu " + id + ", not " + GameHost.menu(), GameHost.waitMenu(id, 5000));
    }

    private static String text(int index) throws Exception {
        return menu().getItem(index).getText();
    }

    private static void moveTo(int index) throws Exception {
        for (int i = menu().getFocusIndex(); i < index; i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        for (int i = menu().getFocusIndex(); i > index; i--) {
            GameHost.pressGame(Canvas.UP);
        }
        assertEquals(index, menu().getFocusIndex());
    }

    private static void choose(int index) throws Exception {
        moveTo(index);
        GameHost.fire();

    }

    private static int itemTop(ListMenu m, int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += m.getItem(i).getHeight() + m.getLayoutValue(19);
        }
        return y;
    }

    private static Object engine(String name) throws Exception {
        Field f = Commander.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        choose(4);
        open(24);
        assertEquals(Commander.formatText(113, new String[] {Commander.getText(16) + "\n2.3.4"}), text(0));
        assertEquals(Commander.getText(114), text(1));
        GameHost.press(-7);
        open(15);
    }

    @Test
    public void helpOpensEachTopicAndBackReturns() throws Exception {
        choose(3);
        open(55);
        assertEquals(3, menu().getItemCount());
        // Topics T25, T26 and T28 show T29, T30 and T31.
        for (int topic = 0; topic < 3; topic++) {
            for (int i = 0; i < topic; i++) {
                GameHost.pressGame(Canvas.DOWN);
            }
            GameHost.fire();
            open(25);
            assertEquals(1, menu().getItemCount());
            assertEquals(Commander.getText(29 + topic), text(0));
            GameHost.press(-7);
            open(55);
        }
        GameHost.press(-7);
        open(15);
    }

    @Test
    public void interruptionOnAMenuShowsResumeAndRestoresTheMenu() throws Exception {
        // controlKey is 0 on the menus after a first start, or a start with a save made at the end
        // of creation (the career's value before the first show).
        GameScreen.controlKey = 0;
        moveTo(4);
        ListMenu m = menu();
        int scroll = m.scrollOffset;
        assertTrue(scroll > 0);
        GameHost.canvas.hideNotify();
        open(31);
        GameHost.canvas.showNotify();
        GameHost.frames(8);
        // Returning must keep the resume screen (it was rebuilt as an empty menu 0 with no keys).
        assertEquals(31, GameHost.menu());
        assertEquals(Commander.getText(9), Commander.getSoftKeyLabel(0));
        GameHost.press(-6);
        open(15);
        assertEquals(4, menu().getFocusIndex());
        assertEquals(scroll, menu().scrollOffset);
        assertEquals(64, Commander.getCurrentMusic());
    }

    @Test
    public void mainMenuFocusScrollsOverTheItemsAndWrapsAround() throws Exception {
        moveTo(0);
        ListMenu m = menu();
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
        assertEquals(Commander.getText(104), text(5));
        choose(5);
        open(17);
        assertEquals(LONG_AD, text(0));
        // The text wraps to the box instead of running off the screen.
        assertTrue(menu().getItem(0).label.boxWidth <= menu().getInnerWidth());
        assertTrue(menu().getItem(0).label.extraHeight >= 2 * Commander.getFontHeight(83));
        // No URL: no right soft key, and pressing it does nothing.
        assertNull(Commander.getSoftKeyLabel(1));
        GameHost.press(-7);
        assertEquals(17, GameHost.menu());
        GameHost.pressGame(Canvas.RIGHT);
        waitFor("second ad", new Cond() {
            public boolean ok() throws Exception {
                return "Second game".equals(text(0));
            }
        });
        GameHost.pressGame(Canvas.RIGHT);
        waitFor("first ad again", new Cond() {
            public boolean ok() throws Exception {
                return LONG_AD.equals(text(0));
            }
        });
        GameHost.pressGame(Canvas.LEFT);
        waitFor("second ad from the left", new Cond() {
            public boolean ok() throws Exception {
                return "Second game".equals(text(0));
            }
        });
        GameHost.press(-6);
        open(15);
        Object[][] images = (Object[][]) GameHost.get("adImages");
        assertNull(images[0][0]);
    }

    @Test
    public void resetProgressWipesTheSaveAfterYes() throws Exception {
        choose(2);
        open(16);
        // No save: the options hold the sound item only.
        assertEquals(1, menu().getItemCount());
        GameHost.press(-7);
        open(15);
        // As if a save of stage 4 had been loaded (the options are item 2 still).
        GameScreen.stage = 4;
        choose(2);
        open(16);
        assertEquals(Commander.getText(112), text(0));
        GameHost.fire();
        open(23);
        GameHost.press(-7);
        open(15);
        assertEquals(4, GameScreen.stage);
        // With the save the menu starts with Continue, and the options move to item 3.
        assertEquals(Commander.getText(107), text(0));
        choose(3);
        open(16);
        GameHost.fire();
        open(23);
        GameHost.press(-6);
        open(15);
        assertEquals(-1, GameScreen.stage);
        assertEquals(Commander.getText(106), text(0));
        byte[] record = Commander.loadRecord("gamexfac");
        assertNotNull(record);
        assertEquals(-1, record[0]);
    }

    @Test
    public void softKeysFireTheirCommandsAndTheFocusedItem() throws Exception {
        // Fire stands for a left soft key marked "hide" (-2: the focused item's action).
        choose(2);
        open(16);
        // Clear stands for a right soft key marked "hide" (back to 15).
        GameHost.press(-8);
        open(15);
        // The main menu's right soft key (exit) is not marked: clear does nothing.
        GameHost.press(-8);
        assertEquals(15, GameHost.menu());
        // The left soft key fires the focused item too.
        moveTo(3);
        GameHost.press(-6);
        open(55);
        GameHost.press(-7);
        open(15);
        GameHost.press(-7);
        open(27);
        // The exit question takes only the soft keys.
        GameHost.fire();
        assertEquals(27, GameHost.menu());
        GameHost.press(-7);
        open(15);
    }

    @Test
    public void soundItemTurnsSoundAndMusicOnAndOff() throws Exception {
        // "No" on the sound question turned both off; menu music 64 stays the current music.
        // (The headless device has no players, so only the engine's flags can be seen.)
        assertFalse(Commander.isSoundOn());
        assertFalse(Commander.isMusicOn());
        assertEquals(64, Commander.getCurrentMusic());
        choose(2);
        open(16);
        assertEquals(Commander.getText(21), text(0));
        GameHost.fire();
        waitFor("sound on", new Cond() {
            public boolean ok() throws Exception {
                return Commander.getText(20).equals(text(0));
            }
        });
        assertTrue(Commander.isSoundOn());
        assertTrue(Commander.isMusicOn());
        assertEquals(64, Commander.getCurrentMusic());
        GameHost.fire();
        waitFor("sound off", new Cond() {
            public boolean ok() throws Exception {
                return Commander.getText(21).equals(text(0));
            }
        });
        assertFalse(Commander.isSoundOn());
        assertFalse(Commander.isMusicOn());
        GameHost.press(-7);
        open(15);
    }

    @Test
    public void yesOnTheExitQuestionEndsTheApp() throws Exception {
        GameHost.pressGame(Canvas.UP);
        assertEquals(Commander.getText(5), menu().getSelectedItem().getText());
        GameHost.fire();
        open(27);
        GameHost.press(-7);
        open(15);
        GameHost.pressGame(Canvas.UP);
        GameHost.fire();
        open(27);
        GameHost.press(-6);
        waitFor("the game loop ends", new Cond() {
            public boolean ok() throws Exception {
                return !((Boolean) engine("running")).booleanValue();
            }
        });
    }
}
