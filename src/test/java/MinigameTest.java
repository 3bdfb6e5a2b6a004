import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Free play: main menu T95 -> screen 22 -> one of the five PuzzleGame minigames -> result screen 48
 * -> OK -> main menu. Each minigame's test holds the minigame clock still (GameScreen.messageOpen,
 * which only skips the minigame update) while real keys go through GameScreen.handleKey to
 * PuzzleGame's handlers, so every score change is exact, then plays on to the result.
 */
public class MinigameTest {
    /** Direction key for each sequence lane value (judgeArrow: left 0, up 1, right 2, down 3). */
    private static final int[] SEQUENCE_KEYS = {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN};
    /** Key for each rhythm button (keyCodes {3, 2, 1, 4}: left, down, up, right). */
    private static final int[] RHYTHM_KEYS = {Canvas.LEFT, Canvas.DOWN, Canvas.UP, Canvas.RIGHT};
    /** Key for each note lane: up, fire, down. */
    private static final int[] NOTE_KEYS = {Canvas.UP, Canvas.FIRE, Canvas.DOWN};

    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.bootToMainMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        // A failed test may leave a minigame running or held: end it so the next test starts at 15.
        hold(false);
        if (GameHost.menu() == 39) {
            GameHost.press(-6);
        }
        if (GameHost.menu() == -1 && GameScreen.minigame != -1) {
            endNow();
            GameHost.awaitMenu(48);
        }
        if (GameHost.menu() == 48) {
            GameHost.press(-6);
        }
        GameHost.toMainMenu();
    }

    // ---------------------------------------------------------------- the five minigames

    @Test
    public void sequenceStepsScoreRaiseTheMultiplierAndCostOnWrongOrMissedSteps() throws Exception {
        startFreePlay(0, 102, 71, 67);
        hold(true);
        assertTrue("a step waits for its key", num("pendingArrow") >= 0);
        GameHost.putMinigame("pendingArrow", 1);
        int score = PuzzleGame.sequenceScore;
        GameHost.pressGame(Canvas.UP);
        assertEquals("hit", score + 2, PuzzleGame.sequenceScore);
        assertTrue("hit particles", PuzzleGame.hitEffect.startTime >= 0);
        GameHost.waitFor("the hit particles expire", 2000, () -> PuzzleGame.hitEffect.startTime < 0);
        GameHost.pressGame(Canvas.UP);
        assertEquals("a second press in the same step is ignored", score + 2, PuzzleGame.sequenceScore);

        GameHost.putMinigame("pendingArrow", 0);
        GameHost.putMinigame("hitStreak", 5);
        GameHost.putMinigame("multiplier", 2);
        score = PuzzleGame.sequenceScore;
        GameHost.pressGame(Canvas.UP);
        assertEquals("a wrong key costs 1", score - 1, PuzzleGame.sequenceScore);
        assertEquals(0, num("hitStreak"));
        assertEquals(1, num("multiplier"));
        assertEquals(-1, num("pendingArrow"));
        assertTrue("miss particles", PuzzleGame.missEffect.startTime >= 0);

        // Ten hits keep x1; the eleventh raises the multiplier to 2 and already scores 4.
        score = PuzzleGame.sequenceScore;
        for (int i = 0; i < 10; i++) {
            GameHost.putMinigame("pendingArrow", i % 4);
            GameHost.pressGame(SEQUENCE_KEYS[i % 4]);
        }
        assertEquals(score + 20, PuzzleGame.sequenceScore);
        GameHost.putMinigame("pendingArrow", 3);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(score + 24, PuzzleGame.sequenceScore);
        assertEquals(2, num("multiplier"));
        assertEquals(0, num("hitStreak"));
        assertEquals("2x", PuzzleGame.textEffect.text);
        // The multiplier stops at 3.
        GameHost.putMinigame("hitStreak", 10);
        GameHost.putMinigame("multiplier", 3);
        GameHost.putMinigame("pendingArrow", 3);
        score = PuzzleGame.sequenceScore;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(score + 6, PuzzleGame.sequenceScore);
        assertEquals(3, num("multiplier"));

        // A step the cursor leaves unanswered costs 1 and resets the streak.
        GameHost.putMinigame("hitStreak", 4);
        GameHost.putMinigame("multiplier", 2);
        GameHost.putMinigame("pendingArrow", 1);
        GameHost.putMinigame("restTimer", -1);
        final int index = num("cursorIndex");
        score = PuzzleGame.sequenceScore;
        hold(false);
        GameHost.waitFor("the cursor moves on", 3000, () -> num("cursorIndex") != index);
        hold(true);
        assertEquals(score - 1, PuzzleGame.sequenceScore);
        assertEquals(0, num("hitStreak"));
        assertEquals(1, num("multiplier"));

        // With the move queue full, keys are ignored.
        GameHost.putMinigame("queueTail", ((byte[]) obj("queueTypes")).length - 1);
        GameHost.putMinigame("pendingArrow", 1);
        score = PuzzleGame.sequenceScore;
        GameHost.pressGame(Canvas.UP);
        assertEquals(score, PuzzleGame.sequenceScore);
        assertEquals(1, num("pendingArrow"));
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.sequenceScore);
    }

    @Test
    public void slotsScoreOncePerRoundCostUnhitRoundsAndTakeTheBonusCombo() throws Exception {
        startFreePlay(1, 100, 535, 72);
        hold(true);
        byte[] state = (byte[]) obj("slotState");
        for (int i = 0; i < 10; i++) {
            state[i] = 3;
        }
        int col = num("cursorSlot");
        state[col] = 0;
        GameHost.putMinigame("activeSlot", col);
        GameHost.putMinigame("hitThisRound", 0);
        GameHost.putMinigame("pointsPerHit", 1);
        int score = PuzzleGame.hitScore;
        GameHost.pressGame(Canvas.UP);
        assertEquals("upper target", score + 2, PuzzleGame.hitScore);
        assertEquals(1, state[col]);
        state[col + 5] = 4;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals("only the first hit of a round scores", score + 2, PuzzleGame.hitScore);
        GameHost.putMinigame("hitThisRound", 0);
        state[col + 5] = 4;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals("special target", score + 5, PuzzleGame.hitScore);
        assertEquals(2, state[col + 5]);

        // The cursor stops at the edges and ignores moves while it slides.
        GameHost.putMinigame("cursorSlot", 0);
        GameHost.putMinigame("targetSlot", 0);
        GameHost.putMinigame("canMove", 1);
        GameHost.pressGame(Canvas.LEFT);
        assertEquals(0, num("targetSlot"));
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(1, num("targetSlot"));
        hold(false);
        GameHost.waitFor("the slide", 2000, () -> num("canMove") == 1);
        hold(true);
        assertEquals(1, num("cursorSlot"));

        // Bonus: the three choices must come in order; a wrong key is ignored, the third match scores.
        byte[] choices = (byte[]) obj("choices");
        choices[0] = 1;
        choices[1] = 3;
        choices[2] = 0;
        GameHost.putMinigame("bonusSlot", 7);
        state[7] = 5;
        GameHost.putMinigame("bonusActive", 1);
        GameHost.putMinigame("matchCount", 0);
        score = PuzzleGame.hitScore;
        GameHost.pressGame(Canvas.UP);
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.pressGame(Canvas.LEFT);
        assertEquals(2, num("matchCount"));
        assertEquals(score, PuzzleGame.hitScore);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(score + 1, PuzzleGame.hitScore);
        assertEquals(6, state[7]);

        // A round that ends without a hit costs 1 and ends the streak; an open bonus costs 2 more,
        // and the score stops at 0.
        GameHost.putMinigame("bonusActive", 0);
        PuzzleGame.hitScore = 5;
        GameHost.putMinigame("consecutiveHits", 7);
        endSlotRound();
        assertEquals(4, PuzzleGame.hitScore);
        assertEquals(0, num("consecutiveHits"));
        int target = state[num("activeSlot")];
        assertTrue("the new round has a target", target == 0 || target == 4);
        GameHost.putMinigame("bonusActive", 1);
        GameHost.putMinigame("matchCount", 0);
        PuzzleGame.hitScore = 2;
        endSlotRound();
        assertEquals(0, PuzzleGame.hitScore);

        // 10 hits in a row double the points, 20 triple them, each with its banner.
        GameHost.putMinigame("consecutiveHits", 10);
        stepSlots();
        assertEquals(2, num("pointsPerHit"));
        assertEquals(Commander.formatText(536, new String[] {"x2"}), PuzzleGame.textEffect.text);
        GameHost.putMinigame("consecutiveHits", 20);
        stepSlots();
        assertEquals(3, num("pointsPerHit"));
        assertEquals(Commander.formatText(536, new String[] {"x3"}), PuzzleGame.textEffect.text);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.hitScore);
    }

    @Test
    public void mazeRewardsTrapsRivalsQueuedTurnsAndBounces() throws Exception {
        startFreePlay(2, 101, 534, 73);
        hold(true);
        assertEquals(1, num("cursorCol"));
        assertEquals(1, num("cursorRow"));
        final byte[][] map = (byte[][]) obj("currentMap");
        assertEquals("every map is open below the start cell", 0, map[2][1]);
        int[] targetCol = (int[]) obj("targetCol");
        int[] targetRow = (int[]) obj("targetRow");
        byte[] targetKind = (byte[]) obj("targetKind");
        // Rivals held still, targets parked on row 13, which the cursor never reaches here.
        GameHost.putMinigame("pieceFreezeTimer", 1000000);
        for (int i = 0; i < 3; i++) {
            targetCol[i] = 1 + i;
            targetRow[i] = 13;
        }

        // A blocked direction stays queued and is taken at the first opening.
        GameHost.pressGame(Canvas.RIGHT);
        hold(false);
        GameHost.waitFor("the cursor goes right", 3000, () -> num("cursorCol") >= 2);
        hold(true);
        int col = num("cursorCol");
        assertTrue("the map is closed below", map[2][col] != 0);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(1, num("queuedMove"));
        assertEquals(1, num("cursorRow"));
        int opening = col;
        while (map[2][opening] != 0) {
            opening++;
        }
        hold(false);
        GameHost.waitFor("the queued turn", 5000, () -> num("cursorRow") > 1);
        hold(true);
        assertEquals(opening, num("cursorCol"));
        assertEquals(-1, num("queuedMove"));
        hold(false);
        // At the end of the column it stops, and its walk ends although it turned in mid-run.
        GameHost.waitFor("the cursor stops at the end of the column", 5000, () -> num("cursorPixelY") == num("targetPixelY") && num("moveElapsed") == 0);
        hold(true);

        // Taking a reward gives 3 and puts a new reward elsewhere; the special kinds 4-6 slow the
        // cursor, freeze the rivals or cost 1, and are replaced by special kinds.
        int score = PuzzleGame.rewardTotal;
        takeTarget(0, num("cursorCol"), num("cursorRow"));
        assertEquals(score + 3, PuzzleGame.rewardTotal);
        assertTrue(targetKind[0] >= 0 && targetKind[0] <= 3);
        assertTrue("reward particles", PuzzleGame.hitEffect.startTime >= 0);
        score = PuzzleGame.rewardTotal;
        takeTarget(6, num("cursorCol"), num("cursorRow"));
        assertEquals(score - 1, PuzzleGame.rewardTotal);
        assertTrue(targetKind[0] >= 4 && targetKind[0] <= 6);
        takeTarget(4, num("cursorCol"), num("cursorRow"));
        assertTrue("slowed", num("cursorSlowTimer") > 2000);
        GameHost.putMinigame("pieceFreezeTimer", 0);
        takeTarget(5, num("cursorCol"), num("cursorRow"));
        assertTrue("rivals frozen", num("pieceFreezeTimer") > 2000);
        assertEquals(score - 1, PuzzleGame.rewardTotal);

        // A rival that takes a reward costs the player 1; one that takes a penalty gives 3.
        int[] pieceCol = (int[]) obj("pieceCol");
        int[] pieceRow = (int[]) obj("pieceRow");
        score = PuzzleGame.rewardTotal;
        stopRivalInItsCell();
        takeTarget(1, pieceCol[0], pieceRow[0]);
        assertEquals(score - 1, PuzzleGame.rewardTotal);
        stopRivalInItsCell();
        takeTarget(6, pieceCol[0], pieceRow[0]);
        assertEquals(score + 2, PuzzleGame.rewardTotal);

        // Touching a rival bounces the cursor back the way it came.
        GameHost.putMinigame("pieceFreezeTimer", 1000000);
        GameHost.putMinigame("moveLocked", 0);
        int direction = num("moveDirection");
        assertEquals("moving down", 1, direction);
        pieceCol[1] = num("cursorCol");
        pieceRow[1] = num("cursorRow");
        hold(false);
        GameHost.waitFor("the bounce", 3000, () -> num("moveDirection") == 0);
        hold(true);
        assertTrue("bounce particles", PuzzleGame.burstEffect.startTime >= 0);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.rewardTotal);
    }

    @Test
    public void rhythmPromptsScoreChainAndMultiplyAndWrongKeysCost() throws Exception {
        startFreePlay(3, 103, 545, 74);
        hold(true);
        // The previewed key becomes the prompt with a one-beat bonus window; the new preview differs.
        GameHost.putMinigame("bonusTimer", 0);
        GameHost.putMinigame("cooldown", 0);
        GameHost.putMinigame("pendingKey", -1);
        GameHost.putMinigame("previewKey", 2);
        hold(false);
        GameHost.waitFor("a prompt", 3000, () -> num("pendingKey") == 2);
        hold(true);
        assertNotEquals(2, num("previewKey"));
        assertTrue("bonus beat open", num("bonusTimer") > 0);

        GameHost.putMinigame("pendingKey", -1);
        int score = PuzzleGame.score;
        GameHost.pressGame(Canvas.UP);
        assertEquals("a key with no prompt costs 1", score - 1, PuzzleGame.score);
        assertEquals(Commander.getText(549), PuzzleGame.textEffect.text);

        GameHost.putMinigame("bonusTimer", 0);
        for (int key = 0; key < 4; key++) {
            GameHost.putMinigame("pendingKey", key);
            score = PuzzleGame.score;
            GameHost.pressGame(RHYTHM_KEYS[key]);
            assertEquals("button " + key, score + 2, PuzzleGame.score);
            assertEquals(key + 1, num("chainLength"));
            assertEquals("the prompt is answered", -1, num("pendingKey"));
        }
        assertEquals(Commander.getText(547), PuzzleGame.textEffect.text);
        GameHost.putMinigame("pendingKey", 0);
        GameHost.putMinigame("bonusTimer", 100);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.LEFT);
        assertEquals("first beat bonus", score + 5, PuzzleGame.score);
        assertEquals(Commander.getText(546), PuzzleGame.textEffect.text);
        assertEquals(1, num("chainReady"));

        // Fire cashes the full chain into x2; without a full chain it resets to x1.
        GameHost.fire();
        assertEquals(2, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));
        GameHost.putMinigame("pendingKey", 3);
        GameHost.putMinigame("bonusTimer", 0);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(score + 4, PuzzleGame.score);
        GameHost.fire();
        assertEquals(1, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));

        // A wrong key costs 1 and breaks the chain and the multiplier; the prompt stays.
        GameHost.putMinigame("multiplierLevel", 3);
        GameHost.putMinigame("chainLength", 4);
        GameHost.putMinigame("pendingKey", 0);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(score - 1, PuzzleGame.score);
        assertEquals(1, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));
        assertEquals(0, num("pendingKey"));
        playToResult();
        assertEquals(PuzzleGame.score, PuzzleGame.finalScore);
        resultShowsAndOkReturns(PuzzleGame.finalScore);
    }

    @Test
    public void notesScoreHitsBonusesShieldAndStreaksAndCostMissesWrongLanesAndAvoidNotes() throws Exception {
        startFreePlay(4, 99, 70, 67);
        hold(true);
        int firstKind = ((int[]) obj("noteKinds"))[0];
        assertTrue("the first note is a normal note or one to avoid", firstKind == 0 || firstKind == 1);
        int missLine = num("hitRange");

        int score = PuzzleGame.currentScore;
        playNote(1, 0, 1, missLine - 1);
        assertEquals("hit", score + 2, PuzzleGame.currentScore);
        assertTrue(num("streak") > 0);

        // A wrong lane costs 1 on the press and leaves the note; the note then passes unplayed: 1 more.
        score = PuzzleGame.currentScore;
        int count = num("noteCount");
        playNote(0, 0, 2, missLine - 1, 0);
        assertEquals(score - 1, PuzzleGame.currentScore);
        assertEquals(count, num("noteCount"));
        assertEquals(0, num("streak"));
        playNote(0, 0, -1, 1);
        assertEquals(score - 2, PuzzleGame.currentScore);
        assertEquals(count - 1, num("noteCount"));

        // A note to avoid: pressed it costs 1 and speeds the lane up; left alone it costs nothing.
        score = PuzzleGame.currentScore;
        playNote(2, 1, 2, missLine - 1);
        assertEquals(score - 1, PuzzleGame.currentScore);
        assertTrue("speed-up", num("speedBoost") > 2000);
        assertEquals(Commander.getText(76), PuzzleGame.textEffect.text);
        GameHost.putMinigame("speedBoost", 0);
        playNote(2, 1, -1, 1);
        assertEquals(score - 1, PuzzleGame.currentScore);

        // Bonus note +5; shield note: the next hits count x3.
        score = PuzzleGame.currentScore;
        playNote(1, 2, 1, missLine - 1);
        assertEquals(score + 5, PuzzleGame.currentScore);
        playNote(0, 3, 0, missLine - 1);
        assertEquals(score + 5, PuzzleGame.currentScore);
        assertEquals(Commander.getText(75), PuzzleGame.textEffect.text);
        playNote(2, 0, 2, missLine - 1);
        assertEquals(score + 11, PuzzleGame.currentScore);

        // The tenth note in a row starts double points.
        GameHost.putMinigame("shieldTimer", 0);
        GameHost.putMinigame("streak", 9);
        score = PuzzleGame.currentScore;
        playNote(1, 0, 1, missLine - 1);
        assertEquals(score + 2, PuzzleGame.currentScore);
        assertTrue(num("doubleTimer") > 0);
        assertEquals(Commander.formatText(73, new String[] {"10", "2"}), PuzzleGame.textEffect.text);
        playNote(0, 0, 0, missLine - 1);
        assertEquals(score + 6, PuzzleGame.currentScore);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.currentScore);
    }

    @Test
    public void effectParticlesMoveAreDrawnAndExpire() throws Exception {
        startFreePlay(3, 103, 545, 74);
        hold(true);
        GameHost.putMinigame("pendingKey", 0);
        GameHost.putMinigame("bonusTimer", 0);
        PuzzleGame.textEffect.reset();
        GameHost.pressGame(Canvas.LEFT);
        // The effects keep running while the minigame clock is held.
        assertTrue("text particle", PuzzleGame.textEffect.startTime >= 0);
        int[] at = liveParticle(PuzzleGame.textEffect);
        GameHost.frames(4);
        int[] later = liveParticle(PuzzleGame.textEffect);
        assertEquals(at[0], later[0]);
        assertTrue("text floats up", later[1] < at[1]);
        assertTrue("text drawn", whitePixelsAbove(later[0], later[1]) > 0);
        GameHost.waitFor("the text expires", 3000, () -> PuzzleGame.textEffect.startTime < 0);
        GameHost.frames(3);
        assertEquals("no text after expiry", 0, whitePixelsAbove(later[0], later[1]));
    }

    // ---------------------------------------------------------------- helpers

    /** From the main menu: T95 -> screen 22 -> item -> intro message -> OK -> running minigame. */
    static void startFreePlay(int item, int label, int intro, int music) throws Exception {
        for (int i = 0; i < 10 && !focusedText().equals(Commander.getText(95)); i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        assertEquals(Commander.getText(95), focusedText());
        GameHost.fire();
        GameHost.awaitMenu(22);
        for (int i = 0; i < item; i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        assertEquals(Commander.getText(label), focusedText());
        GameHost.fire();
        GameHost.awaitMenu(39);
        assertEquals(Commander.getText(intro), GameHost.itemText(0));
        assertEquals(item, GameScreen.minigame);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(music, Commander.getCurrentMusic());
        GameHost.press(-6);
        GameHost.awaitMenu(-1);
        GameHost.waitFor("the minigame clock", 3000, () -> PuzzleGame.timer > 0);
    }

    private static void playToResult() throws Exception {
        hold(false);
        endNow();
        GameHost.awaitMenu(48);
        assertTrue("ended by its time", PuzzleGame.timer >= 30000);
    }

    private static void resultShowsAndOkReturns(int score) throws Exception {
        assertEquals(Commander.formatText(87, new String[] {"" + score}), GameHost.itemText(0));
        GameHost.press(-6);
        GameHost.awaitMenu(15);
        assertEquals(-1, GameScreen.minigame);
        assertEquals(64, Commander.getCurrentMusic());
    }

    /** Skips to the end: the last 50 ms of the 30-s clock, or for notes the last note of the session. */
    private static void endNow() throws Exception {
        if (GameScreen.minigame == 4) {
            GameHost.putMinigame("notesLeft", 1);
            GameHost.putMinigame("noteCount", 1);
            GameHost.putMinigame("scrollPos", 0);
        } else {
            PuzzleGame.timer = 29950;
        }
    }

    /** Holds or releases the minigame clock, then lets a frame in progress finish. */
    private static void hold(boolean on) throws Exception {
        GameHost.set("messageOpen", Boolean.valueOf(on));
        GameHost.frames(2);
    }

    /** Runs one slots update with the round's press window used up. */
    private static void endSlotRound() throws Exception {
        GameHost.putMinigame("hitThisRound", 0);
        GameHost.putMinigame("playedTimer", 0);
        GameHost.putMinigame("hintTimer", 0);
        GameHost.putMinigame("waitTimer", num("pressWindow"));
        stepSlots();
        assertTrue("a new round began", num("waitTimer") < num("pressWindow"));
    }

    /** Lets the slots run for a few frames. */
    private static void stepSlots() throws Exception {
        hold(false);
        hold(true);
    }

    /** Sets rival 0 down at its cell centre, arrived, with the rivals free to act. */
    private static void stopRivalInItsCell() throws Exception {
        int[] pieceX = (int[]) obj("pieceX");
        int[] pieceY = (int[]) obj("pieceY");
        int[] pieceCol = (int[]) obj("pieceCol");
        int[] pieceRow = (int[]) obj("pieceRow");
        pieceX[0] = pieceCol[0] * 11 + 5;
        pieceY[0] = pieceRow[0] * 11 + 5;
        ((int[]) obj("pieceTargetX"))[0] = pieceX[0];
        ((int[]) obj("pieceTargetY"))[0] = pieceY[0];
        GameHost.putMinigame("moveLocked", 0);
        GameHost.putMinigame("pieceFreezeTimer", 0);
    }

    /** Puts maze target 0 of kind on a cell and lets the game run until it is taken (and replaced). */
    private static void takeTarget(int kind, int col, int row) throws Exception {
        final int[] targetCol = (int[]) obj("targetCol");
        final int[] targetRow = (int[]) obj("targetRow");
        ((byte[]) obj("targetKind"))[0] = (byte) kind;
        targetCol[0] = col;
        targetRow[0] = row;
        final int c = col;
        final int r = row;
        hold(false);
        GameHost.waitFor("target taken", 3000, () -> targetCol[0] != c || targetRow[0] != r);
        hold(true);
    }

    /**
     * Puts a note of kind on lane at offset px before the line (the next note on another lane and no
     * hold running), then runs the notes with pressLane's key held (-1: none) until the note is
     * taken or the score changes.
     */
    private static void playNote(int lane, int kind, int pressLane, int offset) throws Exception {
        playNote(lane, kind, pressLane, offset, num("scrollSpeed"));
    }

    /** The same at a given scroll speed (0 holds the note where it is). */
    private static void playNote(int lane, int kind, int pressLane, int offset, int speed) throws Exception {
        int normalSpeed = num("scrollSpeed");
        GameHost.putMinigame("scrollSpeed", speed);
        int[] keys = (int[]) obj("noteKeys");
        int[] kinds = (int[]) obj("noteKinds");
        keys[0] = lane;
        kinds[0] = kind;
        keys[1] = (lane + 1) % 3;
        kinds[1] = 1;
        GameHost.putMinigame("lastNoteKey", -1);
        GameHost.putMinigame("holdState", 0);
        GameHost.putMinigame("keyHeldLast", 0);
        GameHost.putMinigame("scrollPos", offset << 8);
        int count = num("noteCount");
        int score = PuzzleGame.currentScore;
        if (pressLane < 0) {
            hold(false);
            waitForNote(count, score);
            hold(true);
        } else {
            runWithKeyHeld(NOTE_KEYS[pressLane], count, score);
        }
        GameHost.putMinigame("scrollSpeed", normalSpeed);
    }

    private static void runWithKeyHeld(int gameAction, int count, int score) throws Exception {
        int code = GameHost.canvas.getKeyCode(gameAction);
        GameHost.canvas.keyPressed(code);
        try {
            hold(false);
            waitForNote(count, score);
            hold(true);
        } finally {
            GameHost.canvas.keyReleased(code);
        }
    }

    private static void waitForNote(final int count, final int score) throws Exception {
        GameHost.waitFor("the note", 3000, () -> num("noteCount") != count || PuzzleGame.currentScore != score);
    }

    /** x, y (px) of the one live particle of an effect. */
    private static int[] liveParticle(Effect effect) throws Exception {
        int[] life = (int[]) effectField(effect, "life");
        int[] x = (int[]) effectField(effect, "posX");
        int[] y = (int[]) effectField(effect, "posY");
        for (int i = 0; i < life.length; i++) {
            if (life[i] != 0) {
                return new int[] {x[i] >> 8, y[i] >> 8};
            }
        }
        throw new AssertionError("no live particle");
    }

    /** White (text) pixels in the 60x20 box above (x, y) of the picture on the display. */
    private static int whitePixelsAbove(int x, int y) throws Exception {
        Image image = (Image) GameHost.engineField("display");
        int x0 = Math.max(0, x - 30);
        int y0 = Math.max(0, y - 20);
        int w = Math.min(60, image.getWidth() - x0);
        int h = Math.min(20, image.getHeight() - y0);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x0, y0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    private static Object effectField(Effect effect, String name) throws Exception {
        Field f = Effect.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(effect);
    }

    private static String focusedText() throws Exception {
        return GameHost.screen().getFocusedItem().getText();
    }

    private static Field field(String name) throws Exception {
        Field f = PuzzleGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object obj(String name) throws Exception {
        return field(name).get(null);
    }

    /** A PuzzleGame number or flag (true = 1). */
    private static int num(String name) throws Exception {
        Object v = obj(name);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        return ((Number) v).intValue();
    }

}
