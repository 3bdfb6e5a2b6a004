/*
 * Drives one booted game through the career by key presses and checks what it shows, the
 * GameScreen statics and the save bytes in the record store. Key -6 is the soft key labelled 0
 * (ok, yes, the left answer) and -7 the one labelled 1 (back, the right answer); menu ids 15,
 * 34-36, 39, 48 and 58 are the screens awaited. Every test begins with toMainMenu or
 * continueToShow, which write or delete the save, clear the career statics, reload the save and
 * rebuild the main menu, since the game state carries over between tests. play() runs a show by
 * watching message screen 39, and record, units, rows and pool build saves byte by byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The career (jobs 3-12 and 36): new career, creation, continue, one show from intro to result, the
 * elimination board and the save record. One booted game serves all tests; each starts on the main
 * menu with the save it needs.
 */
public class CareerTest {
    /**
     * Record store holding the career save; toMainMenu writes or deletes it and the tests read it
     * back to check what the game saved.
     */
    private static final String STORE = "gamexfac";

    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    /**
     * Booting once is why every test first resets itself through toMainMenu rather than trusting
     * where the previous test left the game.
     */
    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.bootToMainMenu();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void newCareerCreatesTheCharacterThenSavesStageZeroAndStartsTheFirstShow() throws Exception {
        // With no save the list starts with text 106, so item 1 is text 95 and fire acts on item
        // 0.
        toMainMenu(null);
        assertEquals(text(95), GameHost.itemText(1));
        GameHost.fire();
        assertEquals(133, nextMessage());
        assertEquals(0, GameScreen.gameMode);
        ok();
        GameHost.awaitMenu(34);
        assertEquals(65, Commander.getCurrentMusic());
        // Row 5 of screen 34 picks the talent; one RIGHT from talent 0 gives talent 1, whose label
        // is text 116 and which the save later stores in byte 6.
        GameHost.moveTo(5);
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(text(116), GameHost.itemText(5));
        GameHost.press(-6);
        assertEquals(134, nextMessage());
        ok();
        GameHost.awaitMenu(35);
        GameHost.press(-6);
        assertEquals(135, nextMessage());
        ok();
        GameHost.awaitMenu(36);
        // The last line of screen 36 counts the points left to spend.
        assertEquals(text(132) + " 3", lastItem());
        // Talent 1 gives stat 9 its free point.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0}, playerStats());

        // Confirming with points unspent opens message 131 and returns to screen 36 without
        // saving.
        GameHost.press(-6);
        assertEquals("points left", 131, nextMessage());
        ok();
        GameHost.awaitMenu(36);
        assertNull("nothing saved before the character is made", Commander.loadRecord(STORE));

        // DOWN moves to the row of stat 1 (the record below shows the three points landed there),
        // and three RIGHT presses spend all three points.
        GameHost.pressGame(Canvas.DOWN);
        for (int i = 0; i < 3; i++) {
            GameHost.pressGame(Canvas.RIGHT);
        }
        assertEquals(text(132) + " 0", lastItem());
        GameHost.press(-6);
        GameHost.awaitMenu(58);

        // The save is written on leaving screen 36: 153 = 7 + 12 * 12 + 2.
        byte[] rec = Commander.loadRecord(STORE);
        assertNotNull(rec);
        // 7 header bytes, 12 characters of 12 bytes, 2 flag bytes; no pool before stage 1.
        assertEquals(153, rec.length);
        assertEquals(0, rec[0]);
        assertEquals("talent", 1, rec[6]);
        // Bytes 14-18 are the player's five stats: character 0 starts at 7 and its stats at offset
        // 7 within the character.
        assertArrayEquals(new byte[] {0, 3, 1, 0, 0}, Arrays.copyOfRange(rec, 7 + 7, 7 + 12));
        // Rivals are characters 1-11; each stat sum is at most 5, and a set of their stat slices
        // proves no two rivals share a preset.
        Set<String> presets = new HashSet<String>();
        for (int u = 1; u < 12; u++) {
            int statSum = 0;
            for (int s = 7; s < 12; s++) {
                statSum += rec[7 + u * 12 + s];
            }
            assertTrue("rival " + u + " has a stat preset", statSum <= 5);
            presets.add(Arrays.toString(Arrays.copyOfRange(rec, 7 + u * 12 + 7, 7 + u * 12 + 12)));
        }
        assertEquals("each rival has a preset of its own", 11, presets.size());
        assertEquals(2, GameScreen.roundPhase);
        // The title's number is stage + 1, so stage 0 shows "1 - ".
        assertEquals(formatText(80, "1 - " + text(81)), title());
        assertEquals(text(156), GameHost.itemText(1));
    }

    @Test
    public void theTalentStatKeepsItsFreePointAndOnlyThreePointsCanBeSpent() throws Exception {
        // The loop visits talents 0-4 in turn and returns to screen 34 after each one.
        toMainMenu(null);
        GameHost.fire();
        // awaitPast closes message 133 on the way; 134 and 135 are closed the same way below.
        awaitPast(34);
        for (int talent = 0; talent < 5; talent++) {
            GameHost.press(-6);
            awaitPast(35);
            GameHost.press(-6);
            awaitPast(36);
            byte[] stats = playerStats();
            // Talent t puts its free point on stat {0, 2, 4, 1, 3}[t]; talent 1 gives stat 2, as
            // in the first test.
            int statOfTalent = new int[] {0, 2, 4, 1, 3}[talent];
            for (int s = 0; s < 5; s++) {
                assertEquals("talent " + talent + " stat " + s, s == statOfTalent ? 1 : 0, stats[s]);
            }
            // Move to the talent's row and try to take its point away.
            GameHost.moveTo(1 + statOfTalent);
            GameHost.pressGame(Canvas.LEFT);
            assertEquals(1, playerStats()[statOfTalent]);
            assertEquals(text(132) + " 3", lastItem());
            // Only for talent 0: four RIGHT presses on stat 1 add just 3, then LEFT gives one
            // point back to the pool, showing both limits.
            if (talent == 0) {
                GameHost.pressGame(Canvas.DOWN);
                for (int i = 0; i < 4; i++) {
                    GameHost.pressGame(Canvas.RIGHT);
                }
                assertArrayEquals(new byte[] {1, 3, 0, 0, 0}, playerStats());
                assertEquals(text(132) + " 0", lastItem());
                GameHost.pressGame(Canvas.LEFT);
                assertArrayEquals(new byte[] {1, 2, 0, 0, 0}, playerStats());
                assertEquals(text(132) + " 1", lastItem());
            }
            // Back to screen 34 and on to the next talent.
            GameHost.press(-7);
            GameHost.awaitMenu(35);
            GameHost.press(-7);
            GameHost.awaitMenu(34);
            GameHost.moveTo(5);
            GameHost.pressGame(Canvas.RIGHT);
        }
        // Back on screen 34 leaves for the main menu without saving.
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        assertEquals(64, Commander.getCurrentMusic());
        assertNull(Commander.loadRecord(STORE));
    }

    @Test
    public void newCareerOverASaveAsksFirstThenWipesTheSaveAtOnce() throws Exception {
        byte[] saved = record(2, 6, units(12, 1), rows(4), pool(2));
        toMainMenu(saved);
        assertEquals(text(106), GameHost.itemText(1));
        GameHost.pressGame(Canvas.DOWN);
        GameHost.fire();
        // Screen 23 asks before overwriting; -7 backs out and the save bytes stay the same.
        GameHost.awaitMenu(23);
        assertEquals(text(112), title());
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        assertArrayEquals(saved, Commander.loadRecord(STORE));

        GameHost.pressGame(Canvas.DOWN);
        GameHost.fire();
        GameHost.awaitMenu(23);
        GameHost.press(-6);
        // Once the question is accepted, the save is rewritten before message 133 is closed: stage
        // byte -1, bytes 3-5 -1, with the 153-byte length of a save with no pool.
        assertEquals(133, nextMessage());
        byte[] wiped = Commander.loadRecord(STORE);
        assertEquals(153, wiped.length);
        assertEquals(-1, wiped[0]);
        assertEquals("specialUnlock", -1, wiped[3]);
        assertEquals("slot4Unlock", -1, wiped[4]);
        assertEquals("active category", -1, wiped[5]);
        ok();
        GameHost.awaitMenu(34);
        // Stage -1 in memory matches the wiped save byte 0.
        assertEquals(-1, GameScreen.stage);
    }

    @Test
    public void continueLoadsTheSavedShowAndSavesTheSameRecordBack() throws Exception {
        byte[][] us = units(12, 4);
        // Stage 3, phase 8, three partner rows, the 12-byte pool(3) and two journal rows.
        byte[] saved = record(3, 8, us, rows(3), pool(3), new byte[][] {{1, 2, 0, 3}, {2, 0, 1, 1}});
        continueToShow(saved);
        assertEquals(3, GameScreen.stage);
        // From stage 3 a save at phase 8 resumes at phase 1, the line-up, while stage 0 and 2
        // saves resume at phase 2.
        assertEquals("line-up first from stage 3", 1, GameScreen.roundPhase);
        assertEquals(formatText(80, "4 - " + text(83)), title());
        assertEquals(text(160), GameHost.itemText(1));
        assertEquals(2, GameScreen.stageJudge);
        assertArrayEquals(us[0], GameScreen.units[0]);
        assertArrayEquals(us[11], GameScreen.units[11]);
        // Partner rows, dilemma pool and journal are read back with the lengths written: 3 rows,
        // 15 - 3 = 12 dilemmas and 2 rows.
        assertEquals(3, ((byte[][]) GameHost.get("partners")).length);
        assertEquals(12, ((byte[]) GameHost.get("dilemmaPool")).length);
        assertEquals(2, ((byte[][]) GameHost.get("journal")).length);
        // Starting the show saves again: loading and saving are mirror images.
        assertArrayEquals(saved, Commander.loadRecord(STORE));
        assertEquals(66, Commander.getCurrentMusic());

        // A save made by a pass (phase 6) continues with the week after that show.
        continueToShow(record(3, 6, us, rows(3), pool(3)));
        // A phase 6 save shows the stage's own number (3) with text 430 and music 65 rather than
        // the next show's "4 - " title.
        assertEquals(7, GameScreen.roundPhase);
        assertEquals(formatText(80, "3 - " + text(430)), title());
        assertEquals(65, Commander.getCurrentMusic());
    }

    @Test
    public void aStageZeroShowRunsIntroDilemmaNotesJudgesAndResult() throws Exception {
        byte[][] us = units(12, 0);
        // A stage 0 save has no partner rows and no pool.
        continueToShow(record(0, 0, us, null, null));
        assertEquals(2, GameScreen.roundPhase);
        ok();
        // Notes score 100 of 100, no sequence score, left answer to the dilemma.
        Show show = play(100, 0, true);
        assertNull("no sequence minigame at stage 0", show.sequenceIntro);
        assertEquals("one comment per category", 4, show.judges.size());
        for (int i = 0; i < 4; i++) {
            int id = show.judges.get(i).intValue();
            // With full marks every comment id lies in 255-260.
            assertTrue("a top-grade comment: " + id, id >= 255 && id <= 260);
        }
        GameHost.awaitMenu(48);
        assertEquals(text(252), GameHost.itemText(0));
        assertEquals(formatText(87, "100"), GameHost.itemText(1));
        // Item 2 names the answered stat; stat index s maps to text {68, 66, 67, 65, 69}[s].
        assertEquals(text(new int[] {68, 66, 67, 65, 69}[show.stat]), GameHost.itemText(2));

        // The answered stat has grown by one with the pass.
        int before = us[0][7 + show.stat];
        assertEquals(before + 1, GameScreen.units[0][7 + show.stat]);
        ok();
        GameHost.awaitMenu(58);
        assertEquals("the week begins", 7, GameScreen.roundPhase);
        byte[] rec = Commander.loadRecord(STORE);
        // 7 + 144 + 4 partner rows of 6 + a pool of 14 + 2 flag bytes.
        assertEquals(191, rec.length);
        assertEquals(1, rec[0]);
        // Byte 2 holds the round phase; the save is written at phase 6.
        assertEquals(6, rec[2]);
        assertEquals(before + 1, rec[7 + 7 + show.stat]);
        // The pool starts at 7 + 144 + 4 * 6 = 175.
        assertArrayEquals(pool(1), Arrays.copyOfRange(rec, 175, 189));
    }

    @Test
    public void stageZeroPassesFromHalfThePossibleScoreAndAFailCanBeRetried() throws Exception {
        continueToShow(record(0, 0, units(12, 0), null, null));
        ok();
        // 49 of 100 is below half and fails; 50 below then passes.
        play(49, 0, true);
        GameHost.awaitMenu(48);
        assertEquals(text(253), GameHost.itemText(0));
        // A failed result offers text 10 on the ok key and text 11 on the back key; ok retries.
        assertEquals(text(10), Commander.getSoftKeyLabel(0));
        assertEquals(text(11), Commander.getSoftKeyLabel(1));
        GameHost.press(-6);
        GameHost.awaitMenu(58);
        assertEquals("retry the same stage", 0, GameScreen.stage);
        assertEquals(2, GameScreen.roundPhase);
        ok();
        play(50, 0, false);
        GameHost.awaitMenu(48);
        assertEquals(text(252), GameHost.itemText(0));
    }

    @Test
    public void fromStageOneTheSequenceFollowsAndTheFirstStatAddsToThePercent() throws Exception {
        // Stage 2 needs 56 %: 50 % + 4 * 2.5 % of 50 = 55 fails, 51 % + 5 = 56 passes.
        byte[][] us = units(12, 0);
        // Stat 0 of the player, the one the percentage rule above counts.
        us[0][7] = 4;
        // The pool in reverse order, so a dilemma's position differs from its number.
        byte[] pool = new byte[13];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = (byte) (13 - i);
        }
        continueToShow(record(2, 8, us, rows(4), pool));
        assertEquals(2, GameScreen.roundPhase);
        ok();
        Show show = play(30, 20, true);
        assertNotNull("the sequence follows the notes", show.sequenceIntro);
        // Only one comment at stage 2 against four at stages 0 and 5.
        assertEquals("one category is judged", 1, show.judges.size());
        GameHost.awaitMenu(48);
        assertEquals(text(253), GameHost.itemText(0));
        // ok after a fail retries the same show from its intro.
        GameHost.press(-6);
        GameHost.awaitMenu(58);
        ok();
        show = play(30, 21, true);
        GameHost.awaitMenu(48);
        assertEquals(text(252), GameHost.itemText(0));
        ok();
        GameHost.awaitMenu(58);
        byte[] rec = Commander.loadRecord(STORE);
        assertEquals(3, rec[0]);
        // 7 + 144 + 3 partner rows of 6 + the pool less the answered dilemma + 2 + a journal row.
        assertEquals(7 + 144 + 18 + 12 + 2 + 4, rec.length);
        // The pool follows the 3 partner rows: 7 + 144 + 18 = 169, and 12 bytes remain of 13.
        byte[] left = Arrays.copyOfRange(rec, 169, 181);
        List<Byte> expected = new ArrayList<Byte>();
        for (int i = 0; i < pool.length; i++) {
            // show.dilemma holds the value read from dilemmaIndex, so the check removes by value;
            // the remaining dilemmas must keep their order.
            if (pool[i] != show.dilemma) {
                expected.add(Byte.valueOf(pool[i]));
            }
        }
        assertEquals("dilemma " + show.dilemma + " leaves the pool", expected.toString(), asList(left).toString());
    }

    @Test
    public void theEliminationBoardDropsTheLowestFourAndAFailCanBeLeft() throws Exception {
        byte[][] us = units(12, 0);
        // Stage 5, no partner rows and pool(5): dilemmas 4-13.
        byte[] saved = record(5, 8, us, null, pool(5));
        continueToShow(saved);
        ok();
        // Scoring 0 fails and puts the player among the eliminated on the board (text 43 is the
        // player's name).
        Show show = play(0, 0, true);
        assertEquals(4, show.judges.size());
        assertEquals("the player's name is listed", true, show.eliminated.indexOf(text(43)) >= 0);
        GameHost.awaitMenu(48);
        assertEquals(text(253), GameHost.itemText(0));
        // Back on a failed result returns to the main menu without touching the save.
        GameHost.press(-7);
        GameHost.awaitMenu(15);
        assertArrayEquals("a failed show changes no save", saved, Commander.loadRecord(STORE));

        // Item 0 is the continue line again, so fire resumes the same show from its saved state.
        GameHost.fire();
        GameHost.awaitMenu(58);
        ok();
        show = play(500, 500, true);
        byte[] out = (byte[]) GameHost.get("eliminated");
        int[] scores = (int[]) GameHost.get("scores");
        assertEquals(4, out.length);
        // Every eliminated character scored no more than any survivor, so the four dropped are the
        // lowest scores, ties included.
        for (int e = 0; e < out.length; e++) {
            for (int u = 0; u < scores.length; u++) {
                if (!isIn(out, u)) {
                    assertTrue("eliminated " + out[e] + " scored no more than " + u, scores[out[e]] <= scores[u]);
                }
            }
        }
        // With 500 and 500 the player survives.
        assertFalse(isIn(out, 0));
        GameHost.awaitMenu(48);
        assertEquals(text(252), GameHost.itemText(0));
        ok();
        GameHost.awaitMenu(58);
        byte[] rec = Commander.loadRecord(STORE);
        assertEquals(6, rec[0]);
        // 8 characters, the pool less one, the flags and a journal row.
        assertEquals(7 + 8 * 12 + 9 + 2 + 4, rec.length);
        int row = 0;
        // Survivors keep their order: the survivor row counter advances only past characters not
        // eliminated, and their type and name bytes must match.
        for (int u = 0; u < 12; u++) {
            if (!isIn(out, u)) {
                assertEquals("survivor " + u + " name", us[u][6], rec[7 + row * 12 + 6]);
                assertEquals("survivor " + u + " type", us[u][0], rec[7 + row * 12]);
                row++;
            }
        }
        assertEquals(8, row);
    }

    // ---------------------------------------------------------------- playing a show

    static final class Show {
        /**
         * Id of the sequence intro message (153 or 154); null when the show had no sequence.
         */
        Integer sequenceIntro;
        /**
         * Stat index the dilemma answer raised, read from statGain after answering.
         */
        int stat = -1;
        byte dilemma = -1;
        List<Integer> judges = new ArrayList<Integer>();
        /**
         * First argument of message 254, the elimination board text.
         */
        String eliminated = "";
    }

    /**
     * Plays from the closed intro to the result screen: answers the dilemma (left), ends the notes
     * minigame with notesScore of 100 possible and the sequence with sequenceScore of 0 possible,
     * and reads the judges and the elimination board.
     */
    private static Show play(int notesScore, int sequenceScore, boolean left) throws Exception {
        // seen holds the messageArgs array of the last handled message; a new message brings a new
        // array, so an identical reference means it is still the one already handled.
        Show show = new Show();
        Object seen = null;
        // Fails after 60 s so a stuck show cannot hang the suite.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (GameHost.menu() == 48) {
                return show;
            }
            // Phase 1 with no menu is the line-up; -7 moves it on.
            if (GameScreen.roundPhase == 1 && GameHost.menu() == -1) {
                GameHost.press(-7);
                continue;
            }
            // Phase 5 with no menu is the elimination board; -7 until its boardDone flag is set.
            if (GameScreen.roundPhase == 5 && GameHost.menu() == -1 && !((Boolean) GameHost.get("boardDone")).booleanValue()) {
                GameHost.press(-7);
                continue;
            }
            Object labels = GameHost.get("messageArgs");
            if (GameHost.menu() != 39 || labels == seen) {
                Thread.sleep(20);
                continue;
            }
            seen = labels;
            int id = ((Integer) GameHost.get("messageTextId")).intValue();
            int variant = ((Byte) GameHost.get("messageVariant")).intValue();
            // Variant 1 is the dilemma: soft keys read texts 13 and 14, and its index is read
            // before the answer closes the message.
            if (variant == 1) {
                assertEquals(text(13), Commander.getSoftKeyLabel(0));
                assertEquals(text(14), Commander.getSoftKeyLabel(1));
                show.dilemma = (byte) ((Integer) GameHost.get("dilemmaIndex")).intValue();
                String answer = ((String[]) labels)[left ? 0 : 1];
                GameHost.press(left ? -6 : -7);
                show.stat = ((byte[]) GameHost.get("statGain"))[0];
                // Each soft key takes the answer shown on its side, with the stat it names.
                String named = "(+1 " + text(new int[] {68, 66, 67, 65, 69}[show.stat]) + ")";
                assertTrue(answer + " names " + named, answer.indexOf(named) >= 0);
                // The answer press closed the message, so no ok follows.
                continue;
            }
            // Variant 2 is a judge comment; its icon must be one of GameScreen.judgeIcons.
            if (variant == 2) {
                show.judges.add(Integer.valueOf(id));
                assertTrue("judge icon", isIn(GameScreen.judgeIcons, ((Integer) GameHost.get("messageIcon")).intValue()));
            }
            // Ids 151 and 152 open the notes minigame (phase 3, minigame 4, music 67): set 50
            // plain notes, the score, and an end timer of 1 so the game ends with that score.
            if (id == 151 || id == 152) {
                assertEquals(3, GameScreen.roundPhase);
                assertEquals(4, GameScreen.minigame);
                assertEquals(67, Commander.getCurrentMusic());
                // The minigame is held while its intro is open: end it with the given score.
                GameHost.putMinigame("normalNoteCount", 50);
                GameHost.putMinigame("bonusNoteCount", 0);
                GameHost.putMinigame("shieldNoteCount", 0);
                PuzzleGame.currentScore = notesScore;
                GameHost.putMinigame("endTimer", 1);
            }
            // Ids 153 and 154 with minigame 0 open the sequence; one step, no new target and 30000
            // on both timers make it run out with the given score.
            if ((id == 153 || id == 154) && GameScreen.minigame == 0) {
                show.sequenceIntro = Integer.valueOf(id);
                GameHost.putMinigame("stepCount", 1);
                GameHost.putMinigame("needsNewTarget", 0);
                GameHost.putMinigame("restTimer", 30000);
                PuzzleGame.sequenceScore = sequenceScore;
                PuzzleGame.timer = 30000;
            }
            if (id == 254) {
                show.eliminated = ((String[]) GameHost.get("messageArgs"))[0];
            }
            // Closes the message; dilemma answers skip this by continuing earlier.
            ok();
        }
        fail("the show did not reach its result: menu " + GameHost.menu() + " RP " + GameScreen.roundPhase);
        // fail throws, so this return only satisfies the compiler.
        return show;
    }

    // ---------------------------------------------------------------- save records

    /** The record layout: header, characters, partner rows, dilemma pool, two flags, journal rows. */
    private static byte[] record(int stage, int rp, byte[][] us, byte[][] partners, byte[] pool, byte[][] journal) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header: stage, 1, round phase, -1, -1, 2, talent 0; write(int) keeps the low 8 bits, so
        // -1 is stored as 0xFF.
        b.write(stage);
        b.write(1);
        b.write(rp);
        b.write(-1);
        b.write(-1);
        b.write(2);
        b.write(0);
        // Exactly 12 bytes per character, 6 per partner row and 4 per journal row are copied;
        // longer arrays are cut.
        for (int u = 0; u < us.length; u++) {
            b.write(us[u], 0, 12);
        }
        for (int r = 0; partners != null && r < partners.length; r++) {
            b.write(partners[r], 0, 6);
        }
        if (pool != null) {
            b.write(pool, 0, pool.length);
        }
        // The two flag bytes sit between the pool and the journal.
        b.write(2);
        b.write(1);
        for (int r = 0; journal != null && r < journal.length; r++) {
            b.write(journal[r], 0, 4);
        }
        return b.toByteArray();
    }

    private static byte[] record(int stage, int rp, byte[][] us, byte[][] partners, byte[] pool) {
        return record(stage, rp, us, partners, pool, null);
    }

    /** n characters; the player (type 0, name 3) has stats {stat, 1, 1, 1, 1}, the others {2, 1, 1, 1, 1}. */
    private static byte[][] units(int n, int stat) {
        byte[][] us = new byte[n][];
        for (int u = 0; u < n; u++) {
            // Bytes 0-6 vary with u so that characters differ; byte 6 is the name, 3 for the
            // player, and bytes 7-11 are the five stats.
            us[u] = new byte[] {(byte) (u % 2), (byte) (u % 7), (byte) (u % 9), (byte) (u % 3), (byte) ((u + 1) % 3),
                    (byte) (u % 3), (byte) (u == 0 ? 3 : u % 9), (byte) (u == 0 ? stat : 2), 1, 1, 1, 1};
        }
        us[0][0] = 0;
        return us;
    }

    private static byte[][] rows(int n) {
        byte[][] r = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Rows whose bytes vary with i; the last byte is always 1.
            r[i] = new byte[] {(byte) (i % 2), (byte) i, (byte) (i + 1), (byte) (i % 3), (byte) ((i + 2) % 3), 1};
        }
        return r;
    }

    /** The unused dilemmas at a stage: 15 - stage of the 14, here the last ones. */
    private static byte[] pool(int stage) {
        // pool(1) gives 14 bytes 0-13; pool(5) gives 10 bytes 4-13.
        byte[] p = new byte[15 - stage];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (i + stage - 1);
        }
        return p;
    }

    // ---------------------------------------------------------------- helpers

    /** Leaves whatever runs for the main menu, with rec saved (none when null) and read as at start-up. */
    private static void toMainMenu(byte[] rec) throws Exception {
        // State 5 is the main menu, reached before the save is changed.
        Commander.setState(5);
        GameHost.awaitMenu(15);
        if (rec == null) {
            try {
                RecordStore.deleteRecordStore(STORE);
            } catch (Exception e) {
                // none saved
            }
        } else {
            Commander.saveRecord(STORE, rec);
        }
        // As at start-up: no message queued, no career data in memory but what the save holds.
        GameHost.set("queuedCount", Byte.valueOf((byte) 0));
        GameHost.set("messageOpen", Boolean.FALSE);
        GameHost.set("partners", null);
        GameHost.set("dilemmaPool", null);
        GameHost.set("journal", null);
        GameHost.set("stageCleared", Boolean.FALSE);
        // loadGameData is private, so reflection calls it to read the new save as the game does at
        // start-up.
        Method load = GameScreen.class.getDeclaredMethod("loadGameData");
        load.setAccessible(true);
        load.invoke(null);
        // The rebuilt menu refills its items in place, so a new item 0 object marks that the
        // rebuild has run.
        final MenuItem old = GameHost.screen().getItem(0);
        Commander.setState(5);
        // A save with stage 0 or more lists continue (text 107) first; no save or a wiped one
        // (stage -1) lists text 106.
        final String first = text(rec == null || rec[0] < 0 ? 106 : 107);
        GameHost.waitFor("main menu rebuilt", 15000, () -> GameHost.menu() == 15 && GameHost.screen().getItem(0) != old
                && GameHost.screen().getItem(0) != null);
        // The menu is refilled in place during a frame: let that frame end.
        GameHost.frames(2);
        assertEquals(first, GameHost.itemText(0));
    }

    /** Continues rec from the main menu (action 37) to the show's intro (58). */
    private static void continueToShow(byte[] rec) throws Exception {
        toMainMenu(rec);
        // Item 0 is continue, since every save passed here has stage 0 or more.
        GameHost.fire();
        GameHost.awaitMenu(58);
    }

    private static int nextMessage() throws Exception {
        GameHost.awaitMenu(39);
        return ((Integer) GameHost.get("messageTextId")).intValue();
    }

    /** Waits for the menu, closing the hints shown over it on the way. */
    private static void awaitPast(int menuId) throws Exception {
        GameHost.waitFor("menu " + menuId, 15000, () -> {
            if (GameHost.menu() == 39 && menuId != 39) {
                ok();
            }
            return GameHost.menu() == menuId;
        });
    }

    private static void ok() throws InterruptedException {
        GameHost.press(-6);
    }

    /**
     * ListMenu keeps its title as a private TextBlock, read through two reflected fields.
     */
    private static String title() throws Exception {
        Field f = ListMenu.class.getDeclaredField("title");
        f.setAccessible(true);
        Object block = f.get(GameHost.screen());
        Field t = TextBlock.class.getDeclaredField("text");
        t.setAccessible(true);
        return (String) t.get(block);
    }

    /**
     * On screen 36 the last line is the points-left count.
     */
    private static String lastItem() throws Exception {
        return GameHost.screen().getItem(GameHost.screen().getItemCount() - 1).getText();
    }

    private static byte[] playerStats() {
        // copyOfRange copies, so the returned stats do not change with later key presses.
        return Arrays.copyOfRange(GameScreen.units[0], 7, 12);
    }

    private static String text(int id) {
        return Commander.getText(id);
    }

    private static String formatText(int id, String arg) {
        return Commander.formatText(id, new String[] {arg});
    }

    private static boolean isIn(byte[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short version for GameScreen.judgeIcons.
     */
    private static boolean isIn(short[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boxes the bytes so the list's toString matches that of the expected List<Byte>.
     */
    private static List<Byte> asList(byte[] a) {
        List<Byte> l = new ArrayList<Byte>();
        for (int i = 0; i < a.length; i++) {
            l.add(Byte.valueOf(a[i]));
        }
        return l;
    }
}
