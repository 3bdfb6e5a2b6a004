import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 21, winning the career: the last show (stage 9) from the save taken before it, played
 * through keys with top scores in both performances, ends with the winner's text (T427) over
 * fireworks and then the main menu.
 */
public class WeekFinaleTest {
    @Test
    public void winningTheLastShowShowsTheWinnerThenTheMainMenu() throws Exception {
        WeekTest.bootMemory();
        Commander.saveRecord("gamexfac", WeekTest.record(9, 8, 0, 0, new int[] {6, 6, 6, 6, 6}));
        GameHost.fire();
        assertTrue("the final show's intro", GameHost.waitMenu(58, 10000));
        assertEquals(1, GameScreen.controlKey);
        assertEquals(2, GameScreen.units.length);
        GameHost.press(-6);
        boolean[] played = new boolean[5];
        String winner = null;
        for (int n = 0; n < 200 && winner == null; n++) {
            GameHost.frames(4);
            int menu = GameHost.menu();
            String box = WeekTest.box();
            if (box != null && WeekTest.num("lastTouchX") == 427) {
                winner = box;
            } else if (box != null) {
                GameHost.press(-6);
            } else if (menu == -1 && (GameScreen.controlKey == 1 || GameScreen.controlKey == 5)) {
                GameHost.press(-7);
            } else if (menu == -1 && GameScreen.controlKey == 3 && GameScreen.background != -1 && !played[GameScreen.background]) {
                played[GameScreen.background] = true;
                WeekTest.endMinigame(true);
            }
        }
        assertTrue("both performances were played", played[4] && played[0]);
        assertEquals(Commander.formatText(427, new String[] {Commander.getText(40)}), winner);
        assertEquals(5, GameScreen.controlKey);
        assertEquals("the player is not eliminated", 1, ((byte[]) WeekTest.field("cellStates"))[0]);
        WeekTest.until("fireworks", new WeekTest.Cond() {
            public boolean ok() {
                return PuzzleGame.comboEffect.startTime >= 0 && PuzzleGame.hitEffect.startTime >= 0
                        && PuzzleGame.burstEffect.startTime >= 0;
            }
        });
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 10000));
        assertEquals(64, Commander.getCurrentMusic());
        assertEquals(-1, GameScreen.controlKey);
    }
}
