import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The week between two shows (jobs 13 to 20): each test continues a career from a save record
 * written into the game's record store (the save a pass leaves: round phase 6, the stage already
 * advanced), then plays the week through keys. Minigames are ended by moving their timer to the
 * end with a winning or a losing score.
 */
public class WeekTest {
    // Stats in save order: units[0][7..11] (texts 68, 66, 67, 65, 69).
    private static final int[] FOURS = {4, 4, 4, 4, 4};

    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.bootToMainMenu();
    }

    /**
     * A save as loadGameData reads it: header, one 12-byte row per character left at this stage,
     * the partner rows of stages 1 to 4, the unused dilemmas, portrait and letter layout, then the
     * journal rows a career to this stage has (a letter per stage passed, an event at the end of
     * weeks 2 and 3). Rivals alternate type and have distinct names and stats 3.
     */
    private static byte[] record(int stage, int rp, int specialUnlock, int slot4Unlock, int[] stats) {
        int cards = stage <= 5 ? 12 : stage == 6 ? 8 : stage == 7 ? (rp == 6 ? 6 : 5) : stage == 8 ? 3 : 2;
        int partners = stage == 1 || stage == 2 ? 4 : stage == 3 || stage == 4 ? 3 : 0;
        int unused = stage > 0 ? 15 - stage : 0;
        int pages = stage >= 4 ? stage + 1 : stage == 3 ? 3 : stage == 2 ? 1 : 0;
        byte[] b = new byte[7 + cards * 12 + partners * 6 + unused + 2 + pages * 4];
        int i = 0;
        b[i++] = (byte) stage; b[i++] = 1; b[i++] = (byte) rp; b[i++] = (byte) specialUnlock; b[i++] = (byte) slot4Unlock; b[i++] = 0; b[i++] = 0;
        for (int u = 0; u < cards; u++) {
            b[i++] = (byte) (u % 2); b[i++] = 0; b[i++] = 0; b[i++] = 0; b[i++] = (byte) (u == 0 ? 0 : 1); b[i++] = 0;
            b[i++] = (byte) (u == 0 ? 0 : (u - 1) / 2);
            for (int s = 0; s < 5; s++) {
                b[i++] = (byte) (u == 0 ? stats[s] : 3);
            }
        }
        for (int r = 0; r < partners; r++) {
            b[i++] = (byte) (r % 2); b[i++] = 1; b[i++] = 1; b[i++] = 1; b[i++] = 2; b[i++] = 1;
        }
        for (int e = 0; e < unused; e++) {
            b[i++] = (byte) e;
        }
        b[i++] = 1; b[i++] = 0;
        for (int st = 1; st < stage; st++) {
            if (st == 2 || st == 3) {
                b[i++] = (byte) st; b[i++] = (byte) (st % 2); b[i++] = (byte) (st - 2); b[i++] = 0;
            }
            b[i++] = (byte) (st - 1); b[i++] = 2; b[i++] = 0; b[i++] = (byte) (st % 5);
        }
        return b;
    }

    private static int num(String name) throws Exception {
        return ((Number) GameHost.get(name)).intValue();
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) GameHost.get(name)).booleanValue();
    }

    /** Text of the open message box (menu 39), or null. */
    private static String box() throws Exception {
        ListMenu m = GameHost.screen();
        return m != null && m.screenId == 39 && m.getItemCount() > 0 ? m.getItem(0).getText() : null;
    }

    private static void waitBox(final int textId) throws Exception {
        GameHost.waitFor("message " + textId, 15000, () -> GameHost.menu() == 39 && num("messageTextId") == textId);
    }

    private static void waitHud() throws Exception {
        GameHost.waitFor("the week HUD", 15000, () -> GameHost.menu() == -1 && GameScreen.roundPhase == 8 && GameScreen.minigame == -1 && !flag("optionsOpen"));
    }

    private static void waitOptions() throws Exception {
        GameHost.waitFor("the week options", 15000, () -> GameHost.menu() == -1 && GameScreen.roundPhase == 8 && flag("optionsOpen"));
    }

    /** Presses OK on each message box until none is open; returns their texts. */
    private static List<String> okAll() throws Exception {
        List<String> seen = new ArrayList<String>();
        for (int n = 0; n < 20; n++) {
            GameHost.frames(3);
            final String text = box();
            if (text == null && num("queuedCount") == 0) {
                return seen;
            }
            if (text != null) {
                seen.add(text);
                GameHost.press(-6);
                GameHost.waitFor("the box to close", 15000, () -> box() != text || num("queuedCount") > 0);
            }
        }
        throw new AssertionError("message boxes keep coming: " + seen);
    }

    /** Back to the main menu, writes the save and continues it (action 37) to the week's HUD. */
    private static List<String> startWeek(byte[] rec) throws Exception {
        continueToFirstBox(rec);
        List<String> seen = okAll();
        waitHud();
        return seen;
    }

    private static void cursorTo(int slot) throws Exception {
        for (int n = 0; n < 6 && num("hudCursor") != slot; n++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        assertEquals(slot, num("hudCursor"));
    }

    /** In the options: moves to entry n and opens it. */
    private static void option(int n) throws Exception {
        for (int k = 0; k < 5 && num("optionsCursor") != n; k++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        assertEquals(n, num("optionsCursor"));
        GameHost.fire();
    }

    private static void openOptions() throws Exception {
        cursorTo(1);
        GameHost.fire();
        waitOptions();
    }

    /** Ends the running minigame now, with a score far above or at nothing. */
    private static void endMinigame(boolean pass) throws Exception {
        int v = pass ? 100000 : 0;
        switch (GameScreen.minigame) {
            case 0: PuzzleGame.sequenceScore = v; PuzzleGame.timer = 30000; break;
            case 1: PuzzleGame.hitScore = v; PuzzleGame.timer = 30000; break;
            case 2: PuzzleGame.rewardTotal = v; PuzzleGame.timer = 30000; break;
            case 3: PuzzleGame.score = v; PuzzleGame.timer = 30000; break;
            case 4:
                PuzzleGame.currentScore = v;
                GameHost.putMinigame("endTimer", 1);
                break;
            default: throw new AssertionError("no minigame runs");
        }
    }

    private static final int[] OFFERS = {437, -1, 436, 438, 439, 440};
    private static final int[] MINIGAME = {0, -1, 2, 4, 1, 3};

    /** Picks slot, accepts the offer, plays the minigame to its intro and ends it. */
    private static void train(int slot, boolean pass) throws Exception {
        cursorTo(slot);
        GameHost.fire();
        waitBox(OFFERS[slot]);
        GameHost.press(-6);
        GameHost.waitFor("the minigame's intro", 15000, () -> GameScreen.minigame != -1 && GameHost.menu() == 39);
        assertEquals(MINIGAME[slot], GameScreen.minigame);
        GameHost.press(-6);
        GameHost.waitFor("the minigame", 15000, () -> GameHost.menu() == -1);
        endMinigame(pass);
        if (pass) {
            GameHost.awaitMenu(48);
        } else {
            waitBox(551);
        }
    }

    private static int stat(int k) {
        return GameScreen.units[0][7 + k];
    }

    private static int rivalStats() {
        int sum = 0;
        for (int u = 1; u < GameScreen.units.length; u++) {
            for (int s = 7; s < 12; s++) {
                sum += GameScreen.units[u][s];
            }
        }
        return sum;
    }

    private static String text(int id) {
        return Commander.getText(id);
    }

    private static boolean contains(List<String> texts, String part) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).indexOf(part) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Jobs 13 and 16: two turns at stage 2 with a story event per turn, then the closing text, a
     * save and the next show; an outfit changed in the wardrobe (only the outfit rows) on the way
     * costs no turn and is saved.
     */
    @Test
    public void weekGivesTurnsAndStoryEventsThenSavesTheOutfitAndStartsTheShow() throws Exception {
        List<String> first = startWeek(record(2, 6, -1, -1, FOURS));
        assertTrue(first.toString(), contains(first, text(522)));
        assertEquals(65, Commander.getCurrentMusic());
        assertEquals("turns at stage 2", 2, num("weekTurns"));
        assertEquals(2, num("turnsLeft"));
        assertArrayEquals(new byte[] {-1, 0, 0, -1, -1, -1}, (byte[]) GameHost.get("slotStates"));
        int rivals = rivalStats();

        openOptions();
        option(0);
        GameHost.awaitMenu(35);
        assertEquals(4, GameHost.screen().getItemCount());
        assertEquals(1, GameHost.screen().getFocusIndex());
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.pressGame(Canvas.DOWN);
        GameHost.pressGame(Canvas.LEFT);
        GameHost.pressGame(Canvas.DOWN);
        GameHost.pressGame(Canvas.RIGHT);
        byte[] looks = {GameScreen.units[0][3], GameScreen.units[0][4], GameScreen.units[0][5]};
        assertArrayEquals(new byte[] {1, 2, 1}, looks);
        GameHost.press(-7);
        waitOptions();
        assertFalse(flag("characterScreenOpen"));
        option(4);
        okAll();
        waitHud();

        train(2, true);
        GameHost.press(-6);
        List<String> second = okAll();
        waitHud();
        assertTrue(second.toString(), contains(second, text(523)));
        assertEquals(1, num("turnsLeft"));
        assertEquals("the second event opens slot 3", 0, ((byte[]) GameHost.get("slotStates"))[3]);

        train(3, true);
        GameHost.press(-6);
        GameHost.waitFor("the closing event", 15000, () -> GameHost.menu() == 39 && num("messageTextId") >= 494);
        assertEquals("the closing event highlights no slot", -1, num("highlightSlot"));
        List<String> last = okAll();
        assertTrue(last.toString(), contains(last, Commander.formatText(444, new String[] {text(82)})));
        GameHost.awaitMenu(58);
        assertEquals("stage 2 starts with the dilemma", 2, GameScreen.roundPhase);
        assertEquals(2, GameScreen.stage);
        assertTrue("rivals trained too", rivalStats() > rivals);
        byte[] saved = Commander.loadRecord("gamexfac");
        assertEquals(2, saved[0]);
        assertEquals("saved before the show", 8, saved[2]);
        assertArrayEquals(looks, new byte[] {saved[7 + 3], saved[7 + 4], saved[7 + 5]});
    }

    /** Job 14: a passed minigame raises its stat (two points exactly when T550 shows); a maxed stat is offered as such and stays. */
    @Test
    public void passedTrainingRaisesItsStatAndShowsTheResult() throws Exception {
        startWeek(record(3, 6, -1, -1, new int[] {4, 10, 4, 4, 4}));
        int before = stat(2);
        train(3, true);
        ListMenu result = GameHost.screen();
        assertEquals(text(67), result.getItem(0).getText());
        boolean extra = result.getItemCount() == 2;
        if (extra) {
            assertEquals(text(550), result.getItem(1).getText());
        }
        assertEquals(before + (extra ? 2 : 1), stat(2));
        GameHost.press(-6);
        okAll();
        waitHud();
        assertEquals("a turn is used", 1, num("turnsLeft"));

        cursorTo(2);
        GameHost.fire();
        waitBox(436);
        assertTrue(box(), box().indexOf(text(442)) >= 0);
        GameHost.press(-6);
        GameHost.waitFor("the maze", 15000, () -> GameScreen.minigame == 2 && GameHost.menu() == 39);
        GameHost.press(-6);
        GameHost.frames(3);
        endMinigame(true);
        GameHost.awaitMenu(48);
        assertEquals(text(66), GameHost.itemText(0));
        assertEquals("nothing past 10 and no bonus", 1, GameHost.screen().getItemCount());
        assertEquals(10, stat(1));
        GameHost.press(-6);
        okAll();
    }

    /** Job 14: a declined offer costs nothing; a failed minigame shows T551 and loses the turn without a result screen. */
    @Test
    public void declinedOrFailedTrainingKeepsTheStat() throws Exception {
        startWeek(record(3, 6, -1, -1, FOURS));
        cursorTo(2);
        GameHost.fire();
        waitBox(436);
        GameHost.press(-7);
        waitHud();
        assertEquals(2, num("turnsLeft"));
        assertEquals(-1, num("pendingActivity"));

        train(2, false);
        GameHost.press(-6);
        okAll();
        waitHud();
        assertEquals(4, stat(1));
        assertEquals("the turn is lost", 1, num("turnsLeft"));
        assertEquals(-1, GameScreen.minigame);
    }

    /** Job 13: locked slot T431, a slot already trained this week T432, and no turns left T433 (special event as the last turn). */
    @Test
    public void refusedChoicesLeaveTheWeekAsItWas() throws Exception {
        startWeek(record(2, 6, -1, -1, FOURS));
        cursorTo(0);
        GameHost.fire();
        waitBox(431);
        GameHost.press(-6);
        waitHud();

        train(2, true);
        GameHost.press(-6);
        okAll();
        waitHud();
        cursorTo(2);
        GameHost.fire();
        waitBox(432);
        GameHost.press(-6);
        waitHud();
        assertEquals(1, num("turnsLeft"));

        openOptions();
        int before = stat(4);
        option(2);
        waitBox(435);
        GameHost.press(-6);
        waitBox(446);
        assertEquals("no 448 before it is unlocked", 2, GameHost.screen().getItemCount());
        GameHost.fire();
        List<String> texts = okAll();
        assertTrue(texts.toString(), contains(texts, Commander.formatText(449, new String[] {text(40)})));
        assertEquals(before + 1, stat(4));
        assertEquals(0, num("turnsLeft"));
        waitOptions();
        GameHost.fire();
        waitBox(433);
        GameHost.press(-6);
        waitOptions();
        option(4);
        List<String> end = okAll();
        assertTrue(end.toString(), contains(end, Commander.formatText(444, new String[] {text(82)})));
        GameHost.awaitMenu(58);
    }

    /**
     * Jobs 13, 15, 17 and 18 at stage 1: only the options are open, T434 on opening them, the
     * journal is empty (T487), the special event has no No and opens slot 2; then T432.
     */
    @Test
    public void firstWeekLeadsToTheSpecialEvent() throws Exception {
        List<String> first = startWeek(record(1, 6, -1, -1, new int[] {2, 2, 2, 2, 2}));
        assertTrue(first.toString(), contains(first, text(519)));
        assertArrayEquals(new byte[] {-1, 0, -1, -1, -1, -1}, (byte[]) GameHost.get("slotStates"));
        cursorTo(1);
        GameHost.fire();
        waitBox(434);
        GameHost.press(-6);
        waitOptions();
        assertEquals("the event points at the special event", 2, num("optionsCursor"));
        option(1);
        waitBox(487);
        GameHost.press(-6);
        waitOptions();
        option(2);
        waitBox(435);
        assertEquals("no No key at stage 1", null, Commander.getSoftKeyLabel(1));
        GameHost.press(-6);
        waitBox(446);
        GameHost.fire();
        List<String> texts = okAll();
        assertTrue(texts.toString(), contains(texts, Commander.formatText(520, new String[] {text(40)})));
        assertEquals(3, stat(4));
        assertEquals(0, ((byte[]) GameHost.get("slotStates"))[2]);
        assertEquals(1, num("turnsLeft"));
        waitOptions();
        GameHost.fire();
        waitBox(432);
        GameHost.press(-6);
        waitOptions();
        option(4);
        okAll();
        waitHud();
        assertEquals("leaving uses no turn", 1, num("turnsLeft"));
    }

    /** Jobs 15, 18 and 20: entries wrap both ways; the special event can be declined; once unlocked, T448 raises stat 10. */
    @Test
    public void optionsCycleAndOfferTheUnlockedSpecialChoice() throws Exception {
        startWeek(record(3, 6, 0, -1, FOURS));
        openOptions();
        for (int n = 0; n < 5 && num("optionsCursor") != 0; n++) {
            GameHost.pressGame(Canvas.LEFT);
        }
        GameHost.pressGame(Canvas.LEFT);
        assertEquals(4, num("optionsCursor"));
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(0, num("optionsCursor"));

        option(2);
        waitBox(435);
        GameHost.press(-7);
        waitOptions();
        assertEquals("declining keeps the turn", 2, num("turnsLeft"));

        int before = stat(3);
        GameHost.fire();
        waitBox(435);
        GameHost.press(-6);
        waitBox(446);
        assertEquals(3, GameHost.screen().getItemCount());
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(text(448), GameHost.screen().getSelectedItem().getText());
        GameHost.fire();
        List<String> texts = okAll();
        assertTrue(texts.toString(), contains(texts, Commander.formatText(467, new String[] {text(40)})));
        assertTrue(texts.toString(), contains(texts, Commander.formatText(468, new String[] {text(40)})));
        assertEquals(before + 1, stat(3));
        assertEquals(1, num("turnsLeft"));

        option(4);
        okAll();
        waitHud();
        assertEquals(1, num("turnsLeft"));
    }

    /** Job 17: the journal pages through letters and events, stops at both ends, and thanks once (T486). */
    @Test
    public void journalPagesStopAtTheEnds() throws Exception {
        startWeek(record(4, 6, -1, -1, FOURS));
        openOptions();
        option(1);
        GameHost.awaitMenu(59);
        assertEquals(0, num("journalPage"));
        GameHost.pressGame(Canvas.LEFT);
        assertEquals(0, num("journalPage"));
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(1, num("journalPage"));
        assertEquals("the event page", 1, GameHost.screen().getItemCount());
        String[] page = ((String[][]) GameHost.get("journalLines"))[1];
        assertNotNull(page[0]);
        assertEquals(Commander.formatText(494, page), GameHost.itemText(0));
        for (int n = 0; n < 5; n++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        assertEquals(4, num("journalPage"));
        GameHost.press(-6);
        waitBox(486);
        GameHost.press(-6);
        waitOptions();
        option(1);
        GameHost.awaitMenu(59);
        assertEquals(0, num("journalPage"));
        GameHost.press(-6);
        waitOptions();
        assertEquals(0, num("queuedCount"));
    }

    /** Job 19: the letter of this stage, OK closes it with T489 the first time only. */
    @Test
    public void letterShowsAndThanksOnce() throws Exception {
        startWeek(record(5, 6, -1, -1, FOURS));
        openOptions();
        option(3);
        GameHost.awaitMenu(53);
        GameHost.frames(3);
        assertNotNull("the letter was drawn", GameHost.get("letterLines"));
        GameHost.press(-6);
        waitBox(489);
        GameHost.press(-6);
        waitOptions();
        GameHost.fire();
        GameHost.awaitMenu(53);
        GameHost.press(-6);
        waitOptions();
        assertEquals(0, num("queuedCount"));
        assertEquals(3, num("turnsLeft"));
    }

    /** Story events that change the week: stage 4 asks first (Yes costs a turn and trains everyone), then opens slot 0. */
    @Test
    public void stageFourEventAsksAndThenOpensSlotZero() throws Exception {
        continueToFirstBox(record(4, 6, 0, 0, FOURS));
        assertTrue(box(), box().indexOf(text(532)) >= 0);
        assertTrue(flag("eventChoicePending"));
        assertEquals(text(10), Commander.getSoftKeyLabel(0));
        assertEquals(text(11), Commander.getSoftKeyLabel(1));
        int rival11 = GameScreen.units[1][11];
        GameHost.press(-6);
        List<String> next = okAll();
        waitHud();
        assertFalse(flag("eventChoicePending"));
        assertEquals(2, num("turnsLeft"));
        assertEquals(5, stat(4));
        assertEquals(5, stat(0));
        assertEquals(rival11 + 1, GameScreen.units[1][11]);
        assertTrue(next.toString(), contains(next, text(526)));
        assertEquals(0, ((byte[]) GameHost.get("slotStates"))[0]);
    }

    /**
     * Job 21, winning the career: the last show (stage 9) from the save taken before it, played
     * with top scores in both performances, ends with the winner's text (T427) over fireworks and
     * then the main menu.
     */
    @Test
    public void winningTheLastShowShowsTheWinnerThenTheMainMenu() throws Exception {
        continueSave(record(9, 8, 0, 0, new int[] {6, 6, 6, 6, 6}));
        assertEquals(1, GameScreen.roundPhase);
        assertEquals(2, GameScreen.units.length);
        GameHost.press(-6);
        boolean[] played = new boolean[5];
        String winner = null;
        for (int n = 0; n < 200 && winner == null; n++) {
            GameHost.frames(4);
            int menu = GameHost.menu();
            String box = box();
            if (box != null && num("messageTextId") == 427) {
                winner = box;
            } else if (box != null) {
                GameHost.press(-6);
            } else if (menu == -1 && (GameScreen.roundPhase == 1 || GameScreen.roundPhase == 5)) {
                GameHost.press(-7);
            } else if (menu == -1 && GameScreen.roundPhase == 3 && GameScreen.minigame != -1 && !played[GameScreen.minigame]) {
                played[GameScreen.minigame] = true;
                endMinigame(true);
            }
        }
        assertTrue("both performances were played", played[4] && played[0]);
        assertEquals(Commander.formatText(427, new String[] {text(40)}), winner);
        assertEquals(5, GameScreen.roundPhase);
        assertEquals("the player is not eliminated", 1, ((byte[]) GameHost.get("eliminated"))[0]);
        GameHost.waitFor("fireworks", 15000, () -> PuzzleGame.comboEffect.startTime >= 0
                && PuzzleGame.hitEffect.startTime >= 0 && PuzzleGame.burstEffect.startTime >= 0);
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        assertEquals(64, Commander.getCurrentMusic());
        assertEquals(-1, GameScreen.roundPhase);
    }

    /**
     * Closes what a previous test left open, quits to the main menu (command 5, as the pause
     * menu's quit does), writes the save and continues it (action 37) to its intro (screen 58).
     */
    private static void continueSave(byte[] rec) throws Exception {
        while (box() != null) {
            if (num("messageVariant") == 7) {
                GameHost.fire();
            } else {
                GameHost.press(-6);
            }
            GameHost.frames(3);
        }
        Commander.setState(5);
        GameHost.awaitMenu(15);
        Commander.saveRecord("gamexfac", rec);
        GameHost.fire();
        GameHost.awaitMenu(58);
    }

    /** Continues the save through the week's intro to the first story event. */
    private static void continueToFirstBox(byte[] rec) throws Exception {
        continueSave(rec);
        assertEquals(7, GameScreen.roundPhase);
        assertTrue(GameHost.itemText(1), GameHost.itemText(1).startsWith(text(429).substring(0, 4)));
        GameHost.press(-6);
        GameHost.waitFor("the week to begin", 15000, () -> GameScreen.roundPhase == 8 && GameHost.menu() == 39);
    }
}
