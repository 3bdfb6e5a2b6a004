import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu in play (jobs 22, 23, 24, and 30 and 32 from it): the left soft key and an
 * interruption pause, resume goes on, the career's stats, help, sound, and quitting to the main
 * menu. Free play's sequence game serves where the mode does not matter. A save of its own.
 */
public class PauseTest {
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
        GameHost.boot(new String[] {"--rms", "memory", "--usesystemclassloader", "GameMIDlet"});
        assertTrue("sound question", GameHost.waitMenu(14, 20000));
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 5000));
    }

    @Before
    public void onMainMenu() throws Exception {
        if (GameHost.menu() != 15) {
            // A failed test may leave the game running: command 5 is the way back to menu 15.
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
        long end = System.currentTimeMillis() + 8000;
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void open(int id) throws Exception {
        assertTrue("menu " + id + ", not " + GameHost.menu(), GameHost.waitMenu(id, 8000));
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

    private static String text(int index) throws Exception {
        return menu().getItem(index).getText();
    }

    private static void waitPlaying() throws Exception {
        waitFor("playing", new Cond() {
            public boolean ok() throws Exception {
                return GameHost.menu() == -1 && ((Integer) GameHost.get("phase2")).intValue() == 4;
            }
        });
    }

    private static void waitTimerPast(final int t) throws Exception {
        waitFor("the game's timer runs", new Cond() {
            public boolean ok() throws Exception {
                return PuzzleGame.timer > t;
            }
        });
    }

    //Free play's sequence game, on its intro box.
    private static void startSequenceGame() throws Exception {
        // Item 1, or 2 once a save adds "continue".
        moveTo(GameScreen.stage < 0 ? 1 : 2);
        assertEquals(Commander.getText(95), menu().getSelectedItem().getText());
        GameHost.fire();
        open(22);
        GameHost.fire();
        open(39);
        assertEquals(Commander.getText(71), text(0));
    }

    //Pause, the last item (quit) and yes: back on the main menu.
    private static void quitFromPlay() throws Exception {
        GameHost.press(-6);
        open(28);
        moveTo(menu().getItemCount() - 1);
        GameHost.fire();
        open(27);
        GameHost.press(-6);
        open(15);
    }

    @Test
    public void leftSoftKeyPausesThePlayAndResumeGoesOn() throws Exception {
        startSequenceGame();
        GameHost.press(-6);
        waitPlaying();
        waitTimerPast(0);
        GameHost.press(-6);
        open(28);
        // Free play: resume, sound, help, quit (no stats).
        assertEquals(4, menu().getItemCount());
        assertEquals(Commander.getText(18), text(0));
        assertEquals(Commander.getText(32), text(3));
        int t = PuzzleGame.timer;
        GameHost.frames(10);
        assertEquals("the game stands still", t, PuzzleGame.timer);
        GameHost.fire();
        waitPlaying();
        waitTimerPast(t);
        GameHost.press(-6);
        open(28);
        // The right soft key (back) resumes too.
        t = PuzzleGame.timer;
        GameHost.press(-7);
        waitPlaying();
        waitTimerPast(t);
        quitFromPlay();
    }

    @Test
    public void interruptionPausesThePlayAndKeepsAnOpenBox() throws Exception {
        startSequenceGame();
        GameHost.canvas.hideNotify();
        open(28);
        GameHost.canvas.showNotify();
        GameHost.frames(6);
        assertEquals(28, GameHost.menu());
        GameHost.fire();
        // The intro box that was open comes back.
        open(39);
        assertEquals(Commander.getText(71), text(0));
        GameHost.press(-6);
        waitPlaying();
        waitTimerPast(0);
        GameHost.canvas.hideNotify();
        GameHost.frames(6);
        int t = PuzzleGame.timer;
        GameHost.frames(6);
        assertEquals("the game stands still while hidden", t, PuzzleGame.timer);
        GameHost.canvas.showNotify();
        open(28);
        assertEquals(t, PuzzleGame.timer);
        GameHost.fire();
        waitPlaying();
        waitTimerPast(t);
        assertEquals(67, Commander.getCurrentMusic());
        quitFromPlay();
    }

    @Test
    public void careerPauseShowsTheStatsAndQuitReturnsToTheMainMenu() throws Exception {
        // New career (no save yet in this game): the hint boxes, 34 and 35 with Next, 36 with the
        // three points spent.
        assertEquals(Commander.getText(106), text(0));
        GameHost.fire();
        int[] steps = {39, 34, 39, 35, 39};
        for (int i = 0; i < steps.length; i++) {
            open(steps[i]);
            GameHost.press(-6);
        }
        open(36);
        for (int i = 0; i < 3; i++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        GameHost.press(-6);
        // The show: every box goes on with the left soft key, which pauses once none is open.
        for (int i = 0; i < 30 && GameHost.menu() != 28; i++) {
            if (((Integer) GameHost.get("phase2")).intValue() == 4) {
                GameHost.press(-6);
            }
            GameHost.frames(4);
        }
        open(28);
        assertEquals(5, menu().getItemCount());
        assertEquals(Commander.getText(19), text(1));
        moveTo(1);
        GameHost.fire();
        open(36);
        assertEquals(6, menu().getItemCount());
        assertEquals(Commander.getText(68), text(1));
        assertEquals(Commander.getText(69), text(5));
        assertTrue((Boolean) GameHost.get("active"));
        GameHost.press(-7);
        // Back from the stats: the pause menu again.
        open(28);
        assertFalse((Boolean) GameHost.get("active"));
        moveTo(4);
        GameHost.fire();
        open(27);
        GameHost.press(-7);
        open(28);
        moveTo(4);
        GameHost.fire();
        open(27);
        GameHost.press(-6);
        open(15);
        // The save made at the end of creation is there to continue.
        assertEquals(Commander.getText(107), text(0));
        assertEquals(64, Commander.getCurrentMusic());
        assertEquals(3, ((Integer) GameHost.get("phase2")).intValue());
    }

    @Test
    public void pauseMenuTogglesSoundAndOpensHelp() throws Exception {
        startSequenceGame();
        GameHost.press(-6);
        waitPlaying();
        GameHost.press(-6);
        open(28);
        moveTo(1);
        GameHost.fire();
        waitFor("sound off", new Cond() {
            public boolean ok() throws Exception {
                return Commander.getText(21).equals(text(1));
            }
        });
        assertFalse(Commander.isSoundOn());
        assertFalse(Commander.isMusicOn());
        GameHost.fire();
        waitFor("sound on", new Cond() {
            public boolean ok() throws Exception {
                return Commander.getText(20).equals(text(1));
            }
        });
        assertTrue(Commander.isSoundOn());
        assertTrue(Commander.isMusicOn());
        // The game's music stays; the menu music is not started in play.
        assertEquals(67, Commander.getCurrentMusic());
        moveTo(2);
        GameHost.fire();
        open(55);
        GameHost.fire();
        open(25);
        assertEquals(Commander.getText(29), text(0));
        GameHost.press(-7);
        open(55);
        // Help from the pause menu goes back to it.
        GameHost.press(-7);
        open(28);
        GameHost.fire();
        waitPlaying();
        quitFromPlay();
    }
}
