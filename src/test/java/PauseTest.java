import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The pause menu in play (jobs 22, 23, 24, and 30 and 32 from it): the left soft key and an
 * interruption pause, resume goes on, the career's stats, help, sound, and quitting to the main
 * menu. Free play's sequence game serves where the mode does not matter.
 */
public class PauseTest {
    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.bootToMainMenu();
    }

    @Before
    public void onMainMenu() throws Exception {
        GameHost.toMainMenu();
    }

    private static void waitPlaying() throws Exception {
        GameHost.waitFor("playing", 8000, () -> GameHost.menu() == -1 && ((Integer) GameHost.get("appPhase")).intValue() == 4);
    }

    private static void waitTimerPast(final int t) throws Exception {
        GameHost.waitFor("the game's timer runs", 8000, () -> PuzzleGame.timer > t);
    }

    // Free play's sequence game, on its intro box.
    private static void startSequenceGame() throws Exception {
        // Item 1, or 2 once a save adds "continue".
        GameHost.moveTo(GameScreen.stage < 0 ? 1 : 2);
        assertEquals(Commander.getText(95), GameHost.screen().getSelectedItem().getText());
        GameHost.fire();
        GameHost.awaitMenu(22);
        GameHost.fire();
        GameHost.awaitMenu(39);
        assertEquals(Commander.getText(71), GameHost.itemText(0));
    }

    // Pause, the last item (quit) and yes: back on the main menu.
    private static void quitFromPlay() throws Exception {
        GameHost.press(-6);
        GameHost.awaitMenu(28);
        GameHost.moveTo(GameHost.screen().getItemCount() - 1);
        GameHost.fire();
        GameHost.awaitMenu(27);
        GameHost.press(-6);
        GameHost.awaitMenu(15);
    }

    @Test
    public void leftSoftKeyPausesThePlayAndResumeGoesOn() throws Exception {
        startSequenceGame();
        GameHost.press(-6);
        waitPlaying();
        waitTimerPast(0);
        GameHost.press(-6);
        GameHost.awaitMenu(28);
        // Free play: resume, sound, help, quit (no stats).
        assertEquals(4, GameHost.screen().getItemCount());
        assertEquals(Commander.getText(18), GameHost.itemText(0));
        assertEquals(Commander.getText(32), GameHost.itemText(3));
        int t = PuzzleGame.timer;
        GameHost.frames(10);
        assertEquals("the game stands still", t, PuzzleGame.timer);
        GameHost.fire();
        waitPlaying();
        waitTimerPast(t);
        GameHost.press(-6);
        GameHost.awaitMenu(28);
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
        GameHost.awaitMenu(28);
        GameHost.canvas.showNotify();
        GameHost.frames(6);
        assertEquals(28, GameHost.menu());
        GameHost.fire();
        // The intro box that was open comes back.
        GameHost.awaitMenu(39);
        assertEquals(Commander.getText(71), GameHost.itemText(0));
        GameHost.press(-6);
        waitPlaying();
        waitTimerPast(0);
        GameHost.canvas.hideNotify();
        GameHost.frames(6);
        int t = PuzzleGame.timer;
        GameHost.frames(6);
        assertEquals("the game stands still while hidden", t, PuzzleGame.timer);
        GameHost.canvas.showNotify();
        GameHost.awaitMenu(28);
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
        assertEquals(Commander.getText(106), GameHost.itemText(0));
        GameHost.fire();
        int[] steps = {39, 34, 39, 35, 39};
        for (int i = 0; i < steps.length; i++) {
            GameHost.awaitMenu(steps[i]);
            GameHost.press(-6);
        }
        GameHost.awaitMenu(36);
        for (int i = 0; i < 3; i++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        GameHost.press(-6);
        // The show: every box goes on with the left soft key, which pauses once none is open.
        for (int i = 0; i < 30 && GameHost.menu() != 28; i++) {
            if (((Integer) GameHost.get("appPhase")).intValue() == 4) {
                GameHost.press(-6);
            }
            GameHost.frames(4);
        }
        GameHost.awaitMenu(28);
        assertEquals(5, GameHost.screen().getItemCount());
        assertEquals(Commander.getText(19), GameHost.itemText(1));
        GameHost.moveTo(1);
        GameHost.fire();
        GameHost.awaitMenu(36);
        assertEquals(6, GameHost.screen().getItemCount());
        assertEquals(Commander.getText(68), GameHost.itemText(1));
        assertEquals(Commander.getText(69), GameHost.itemText(5));
        assertTrue((Boolean) GameHost.get("characterScreenOpen"));
        GameHost.press(-7);
        // Back from the stats: the pause menu again.
        GameHost.awaitMenu(28);
        assertFalse((Boolean) GameHost.get("characterScreenOpen"));
        GameHost.moveTo(4);
        GameHost.fire();
        GameHost.awaitMenu(27);
        GameHost.press(-7);
        GameHost.awaitMenu(28);
        GameHost.moveTo(4);
        GameHost.fire();
        GameHost.awaitMenu(27);
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        // The save made at the end of creation is there to continue.
        assertEquals(Commander.getText(107), GameHost.itemText(0));
        assertEquals(64, Commander.getCurrentMusic());
        assertEquals(3, ((Integer) GameHost.get("appPhase")).intValue());
    }

    @Test
    public void pauseMenuTogglesSoundAndOpensHelp() throws Exception {
        startSequenceGame();
        GameHost.press(-6);
        waitPlaying();
        GameHost.press(-6);
        GameHost.awaitMenu(28);
        GameHost.moveTo(1);
        GameHost.fire();
        GameHost.waitFor("sound off", 8000, () -> Commander.getText(21).equals(GameHost.itemText(1)));
        assertFalse(Commander.isSoundOn());
        assertFalse(Commander.isMusicOn());
        GameHost.fire();
        GameHost.waitFor("sound on", 8000, () -> Commander.getText(20).equals(GameHost.itemText(1)));
        assertTrue(Commander.isSoundOn());
        assertTrue(Commander.isMusicOn());
        // The game's music stays; the menu music is not started in play.
        assertEquals(67, Commander.getCurrentMusic());
        GameHost.moveTo(2);
        GameHost.fire();
        GameHost.awaitMenu(55);
        GameHost.fire();
        GameHost.awaitMenu(25);
        assertEquals(Commander.getText(29), GameHost.itemText(0));
        GameHost.press(-7);
        GameHost.awaitMenu(55);
        // Help from the pause menu goes back to it.
        GameHost.press(-7);
        GameHost.awaitMenu(28);
        GameHost.fire();
        waitPlaying();
        quitFromPlay();
    }
}
