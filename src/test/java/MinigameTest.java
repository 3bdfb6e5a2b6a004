import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Free play: main menu T95 -> screen 22 -> one of the five PuzzleGame minigames -> result screen 48
 * -> OK -> main menu. The first five tests play each minigame through the menus; the rule tests
 * then hold the minigame clock still (GameScreen.disabled, which only skips the minigame update)
 * while real keys go through GameScreen.handleKey to PuzzleGame's handlers, so every score change
 * is exact. Every test also fails if the game thread printed an exception.
 */
public class MinigameTest {
    /** Direction key for each sequence lane value (handleHit: left 0, up 1, right 2, down 3). */
    private static final int[] SEQUENCE_KEYS = {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN};
    /** Key for each rhythm button (keyCodes {3, 2, 1, 4}: left, down, up, right). */
    private static final int[] RHYTHM_KEYS = {Canvas.LEFT, Canvas.DOWN, Canvas.UP, Canvas.RIGHT};
    /** Key for each note lane: up, fire, down. */
    private static final int[] NOTE_KEYS = {Canvas.UP, Canvas.FIRE, Canvas.DOWN};

    private static final ByteArrayOutputStream errLog = new ByteArrayOutputStream();

    interface Condition {
        boolean met() throws Exception;
    }

    @BeforeClass
    public static void boot() throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (errLog) {
                    errLog.write(b);
                }
                err.write(b);
            }
        }, true));
        // A record store of its own: the minigames read the save (stage, looks) but never write it.
        GameHost.boot(new String[] {"--rms", "memory", "--usesystemclassloader", "GameMIDlet"});
        assertTrue("sound question", GameHost.waitMenu(14, 15000));
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 3000));
    }

    @Before
    public void fromMainMenu() throws Exception {
        assertTrue("main menu", GameHost.waitMenu(15, 5000));
        synchronized (errLog) {
            errLog.reset();
        }
    }

    @After
    public void backToMainMenu() throws Exception {
        // A failed test may leave a minigame running or held: end it so the next test starts at 15.
        hold(false);
        if (GameHost.menu() == 39) {
            GameHost.press(-6);
        }
        if (GameHost.menu() == -1 && GameScreen.background != -1) {
            endNow();
            GameHost.waitMenu(48, 8000);
        }
        if (GameHost.menu() == 48) {
            GameHost.press(-6);
        }
        GameHost.waitMenu(15, 3000);
        String err;
        synchronized (errLog) {
            err = errLog.toString();
        }
        assertFalse(err, err.contains("Exception"));
    }

    // ---------------------------------------------------------------- the five jobs

    @Test
    public void sequenceFreePlayScoresTheRightStepAndShowsTheResult() throws Exception {
        startFreePlay(0, 102, 71, 67);
        hold(true);
        int lane = num("pendingLane");
        assertTrue("a step waits for its key", lane >= 0);
        int before = PuzzleGame.missCount;
        GameHost.pressGame(SEQUENCE_KEYS[lane]);
        assertEquals("the right direction scores 2", before + 2, PuzzleGame.missCount);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.missCount);
    }

    @Test
    public void slotsFreePlayScoresTheTargetAndShowsTheResult() throws Exception {
        startFreePlay(1, 100, 535, 72);
        // Wait for a fresh round (the clock then has its whole press window) without a bonus tile.
        final int round = num("roundCount");
        waitFor("a new round", 8000, new Condition() {
            public boolean met() throws Exception {
                return num("roundCount") != round && !bonusTileShown();
            }
        });
        hold(true);
        int active = num("activeSlot");
        int kind = ((byte[]) obj("slotState"))[active];
        assertTrue("the round has a target", kind == 0 || kind == 4);
        moveSlotCursorTo(active % 5);
        int points = num("pointsPerHit");
        int before = PuzzleGame.hitScore;
        GameHost.pressGame(active < 5 ? Canvas.UP : Canvas.DOWN);
        assertEquals("a target scores 2, a special one 3", before + (kind == 0 ? 2 : 3) * points, PuzzleGame.hitScore);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.hitScore);
    }

    @Test
    public void mazeFreePlayMovesOnKeysAndShowsTheResult() throws Exception {
        startFreePlay(2, 101, 534, 73);
        hold(true);
        assertEquals(1, num("cursorCol"));
        assertEquals(1, num("cursorRow"));
        // Every map is open below the start cell, and the cursor runs to the last open cell.
        GameHost.pressGame(Canvas.DOWN);
        hold(false);
        waitFor("the cursor goes down", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("cursorRow") > 1;
            }
        });
        assertEquals(1, num("cursorCol"));
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.rewardTotal);
    }

    @Test
    public void rhythmFreePlayScoresThePromptAndShowsTheResult() throws Exception {
        startFreePlay(3, 103, 545, 74);
        waitFor("a prompt", 5000, new Condition() {
            public boolean met() throws Exception {
                return num("pendingKey") >= 0;
            }
        });
        hold(true);
        int key = num("pendingKey");
        boolean bonusBeat = num("holdTimer") > 0;
        int before = PuzzleGame.score;
        GameHost.pressGame(RHYTHM_KEYS[key]);
        assertEquals("the prompted key scores 2 (5 on its first beat)", before + (bonusBeat ? 5 : 2), PuzzleGame.score);
        assertEquals(-1, num("pendingKey"));
        playToResult();
        assertEquals(PuzzleGame.score, PuzzleGame.finalScore);
        resultShowsAndOkReturns(PuzzleGame.finalScore);
    }

    @Test
    public void notesFreePlayScoresTheFirstNoteAndShowsTheResult() throws Exception {
        startFreePlay(4, 99, 70, 67);
        hold(true);
        // The first note scrolls in from 3 s away: skip to it being just inside the hit window.
        put("scrollPos", (num("missLine") - 1) << 8);
        int count = num("noteCount");
        int kind = ((int[]) obj("noteKinds"))[0];
        int lane = ((int[]) obj("noteKeys"))[0];
        int before = PuzzleGame.currentScore;
        runWithKeyHeld(NOTE_KEYS[lane], count, before);
        assertEquals(count - 1, num("noteCount"));
        // The first note of a session is a normal note (+2) or a note to avoid (-1).
        assertEquals(before + (kind == 0 ? 2 : -1), PuzzleGame.currentScore);
        playToResult();
        resultShowsAndOkReturns(PuzzleGame.currentScore);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void sequenceStepsScoreRaiseTheMultiplierAndCostOnWrongOrMissedSteps() throws Exception {
        startFreePlay(0, 102, 71, 67);
        hold(true);
        put("pendingLane", 1);
        int score = PuzzleGame.missCount;
        GameHost.pressGame(Canvas.UP);
        assertEquals("hit", score + 2, PuzzleGame.missCount);
        assertTrue("hit particles", PuzzleGame.hitEffect.startTime >= 0);
        waitFor("the hit particles expire", 2000, new Condition() {
            public boolean met() {
                return PuzzleGame.hitEffect.startTime < 0;
            }
        });
        GameHost.pressGame(Canvas.UP);
        assertEquals("a second press in the same step is ignored", score + 2, PuzzleGame.missCount);

        put("pendingLane", 0);
        put("hitStreak", 5);
        put("multiplier", 2);
        score = PuzzleGame.missCount;
        GameHost.pressGame(Canvas.UP);
        assertEquals("a wrong key costs 1", score - 1, PuzzleGame.missCount);
        assertEquals(0, num("hitStreak"));
        assertEquals(1, num("multiplier"));
        assertEquals(-1, num("pendingLane"));
        assertTrue("miss particles", PuzzleGame.missEffect.startTime >= 0);

        // Ten hits keep x1; the eleventh raises the multiplier to 2 and already scores 4.
        score = PuzzleGame.missCount;
        for (int i = 0; i < 10; i++) {
            put("pendingLane", 2);
            GameHost.pressGame(Canvas.RIGHT);
        }
        assertEquals(score + 20, PuzzleGame.missCount);
        put("pendingLane", 3);
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(score + 24, PuzzleGame.missCount);
        assertEquals(2, num("multiplier"));
        assertEquals(0, num("hitStreak"));
        assertEquals("2x", PuzzleGame.textEffect.text);
        // The multiplier stops at 3.
        put("hitStreak", 10);
        put("multiplier", 3);
        put("pendingLane", 3);
        score = PuzzleGame.missCount;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals(score + 6, PuzzleGame.missCount);
        assertEquals(3, num("multiplier"));

        // A step the cursor leaves unanswered costs 1 and resets the streak.
        put("hitStreak", 4);
        put("multiplier", 2);
        put("pendingLane", 1);
        put("spawnTimer", -1);
        final int index = num("cursorIndex");
        score = PuzzleGame.missCount;
        hold(false);
        waitFor("the cursor moves on", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("cursorIndex") != index;
            }
        });
        hold(true);
        assertEquals(score - 1, PuzzleGame.missCount);
        assertEquals(0, num("hitStreak"));
        assertEquals(1, num("multiplier"));

        // With the move queue full, keys are ignored.
        put("queueTail", ((byte[]) obj("queueTypes")).length - 1);
        put("pendingLane", 1);
        score = PuzzleGame.missCount;
        GameHost.pressGame(Canvas.UP);
        assertEquals(score, PuzzleGame.missCount);
        assertEquals(1, num("pendingLane"));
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
        put("activeSlot", col);
        put("hitThisRound", 0);
        put("pointsPerHit", 1);
        int score = PuzzleGame.hitScore;
        GameHost.pressGame(Canvas.UP);
        assertEquals("upper target", score + 2, PuzzleGame.hitScore);
        assertEquals(1, state[col]);
        state[col + 5] = 4;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals("only the first hit of a round scores", score + 2, PuzzleGame.hitScore);
        put("hitThisRound", 0);
        state[col + 5] = 4;
        GameHost.pressGame(Canvas.DOWN);
        assertEquals("special target", score + 5, PuzzleGame.hitScore);
        assertEquals(2, state[col + 5]);

        // The cursor stops at the edges and ignores moves while it slides.
        put("cursorSlot", 0);
        put("targetSlot", 0);
        put("canMove", 1);
        GameHost.pressGame(Canvas.LEFT);
        assertEquals(0, num("targetSlot"));
        GameHost.pressGame(Canvas.RIGHT);
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(1, num("targetSlot"));

        // Bonus: the three choices must come in order; a wrong key is ignored, the third match scores.
        byte[] choices = (byte[]) obj("choices");
        choices[0] = 1;
        choices[1] = 3;
        choices[2] = 0;
        put("bonusSlot", 7);
        state[7] = 5;
        put("bonusActive", 1);
        put("matchCount", 0);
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
        put("bonusActive", 0);
        PuzzleGame.hitScore = 5;
        put("consecutiveHits", 7);
        endSlotRound();
        assertEquals(4, PuzzleGame.hitScore);
        assertEquals(0, num("consecutiveHits"));
        put("bonusActive", 1);
        put("matchCount", 0);
        PuzzleGame.hitScore = 2;
        endSlotRound();
        assertEquals(0, PuzzleGame.hitScore);

        // 10 hits in a row double the points, 20 triple them, each with its banner.
        put("consecutiveHits", 10);
        stepSlots();
        assertEquals(2, num("pointsPerHit"));
        assertEquals(Commander.formatText(536, new String[] {"x2"}), PuzzleGame.textEffect.text);
        put("consecutiveHits", 20);
        stepSlots();
        assertEquals(3, num("pointsPerHit"));
        assertEquals(Commander.formatText(536, new String[] {"x3"}), PuzzleGame.textEffect.text);
    }

    @Test
    public void mazeRewardsTrapsRivalsQueuedTurnsAndBounces() throws Exception {
        startFreePlay(2, 101, 534, 73);
        hold(true);
        final byte[][] map = (byte[][]) obj("currentMap");
        int[] targetCol = (int[]) obj("targetCol");
        int[] targetRow = (int[]) obj("targetRow");
        byte[] targetKind = (byte[]) obj("targetKind");
        // Rivals held still, targets parked on row 13, which the cursor never reaches here.
        put("comboHold", 1000000);
        for (int i = 0; i < 3; i++) {
            targetCol[i] = 1 + i;
            targetRow[i] = 13;
        }

        // A blocked direction stays queued and is taken at the first opening.
        GameHost.pressGame(Canvas.RIGHT);
        hold(false);
        waitFor("the cursor goes right", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("cursorCol") >= 2;
            }
        });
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
        waitFor("the queued turn", 5000, new Condition() {
            public boolean met() throws Exception {
                return num("cursorRow") > 1;
            }
        });
        hold(true);
        assertEquals(opening, num("cursorCol"));
        assertEquals(-1, num("queuedMove"));
        hold(false);
        // At the end of the column it stops, and its walk ends although it turned in mid-run.
        waitFor("the cursor stops at the end of the column", 5000, new Condition() {
            public boolean met() throws Exception {
                return num("cursorPixelY") == num("targetPixelY") && num("moveElapsed") == 0;
            }
        });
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
        assertTrue("slowed", num("speedBoostTime") > 2000);
        put("comboHold", 0);
        takeTarget(5, num("cursorCol"), num("cursorRow"));
        assertTrue("rivals frozen", num("comboHold") > 2000);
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
        put("comboHold", 1000000);
        put("moveLocked", 0);
        int direction = num("moveDirection");
        assertEquals("moving down", 1, direction);
        pieceCol[1] = num("cursorCol");
        pieceRow[1] = num("cursorRow");
        hold(false);
        waitFor("the bounce", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("moveDirection") == 0;
            }
        });
        hold(true);
        assertTrue("bounce particles", PuzzleGame.burstEffect.startTime >= 0);
    }

    @Test
    public void rhythmPromptsScoreChainAndMultiplyAndWrongKeysCost() throws Exception {
        startFreePlay(3, 103, 545, 74);
        hold(true);
        // The previewed key becomes the prompt with a one-beat bonus window; the new preview differs.
        put("holdTimer", 0);
        put("cooldown", 0);
        put("pendingKey", -1);
        put("lastKey", 2);
        hold(false);
        waitFor("a prompt", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("pendingKey") == 2;
            }
        });
        hold(true);
        assertNotEquals(2, num("lastKey"));
        assertTrue("bonus beat open", num("holdTimer") > 0);

        put("pendingKey", -1);
        int score = PuzzleGame.score;
        GameHost.pressGame(Canvas.UP);
        assertEquals("a key with no prompt costs 1", score - 1, PuzzleGame.score);
        assertEquals(Commander.getText(549), PuzzleGame.textEffect.text);

        put("holdTimer", 0);
        for (int key = 0; key < 4; key++) {
            put("pendingKey", key);
            score = PuzzleGame.score;
            GameHost.pressGame(RHYTHM_KEYS[key]);
            assertEquals("button " + key, score + 2, PuzzleGame.score);
            assertEquals(key + 1, num("chainLength"));
        }
        assertEquals(Commander.getText(547), PuzzleGame.textEffect.text);
        put("pendingKey", 0);
        put("holdTimer", 100);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.LEFT);
        assertEquals("first beat bonus", score + 5, PuzzleGame.score);
        assertEquals(Commander.getText(546), PuzzleGame.textEffect.text);
        assertEquals(1, num("chainReady"));

        // Fire cashes the full chain into x2; without a full chain it resets to x1.
        GameHost.fire();
        assertEquals(2, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));
        put("pendingKey", 3);
        put("holdTimer", 0);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(score + 4, PuzzleGame.score);
        GameHost.fire();
        assertEquals(1, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));

        // A wrong key costs 1 and breaks the chain and the multiplier; the prompt stays.
        put("multiplierLevel", 3);
        put("chainLength", 4);
        put("pendingKey", 0);
        score = PuzzleGame.score;
        GameHost.pressGame(Canvas.RIGHT);
        assertEquals(score - 1, PuzzleGame.score);
        assertEquals(1, num("multiplierLevel"));
        assertEquals(0, num("chainLength"));
        assertEquals(0, num("pendingKey"));
    }

    @Test
    public void notesScoreHitsBonusesShieldAndStreaksAndCostMissesWrongLanesAndAvoidNotes() throws Exception {
        startFreePlay(4, 99, 70, 67);
        hold(true);
        int missLine = num("missLine");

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
        put("speedBoost", 0);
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
        put("shieldTimer", 0);
        put("streak", 9);
        score = PuzzleGame.currentScore;
        playNote(1, 0, 1, missLine - 1);
        assertEquals(score + 2, PuzzleGame.currentScore);
        assertTrue(num("coolTimer") > 0);
        assertEquals(Commander.formatText(73, new String[] {"10", "2"}), PuzzleGame.textEffect.text);
        playNote(0, 0, 0, missLine - 1);
        assertEquals(score + 6, PuzzleGame.currentScore);
    }

    @Test
    public void effectParticlesMoveAreDrawnAndExpire() throws Exception {
        startFreePlay(3, 103, 545, 74);
        hold(true);
        put("pendingKey", 0);
        put("holdTimer", 0);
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
        waitFor("the text expires", 3000, new Condition() {
            public boolean met() throws Exception {
                return PuzzleGame.textEffect.startTime < 0;
            }
        });
        GameHost.frames(3);
        assertEquals("no text after expiry", 0, whitePixelsAbove(later[0], later[1]));
    }

    // ---------------------------------------------------------------- helpers

    /** From the main menu: T95 -> screen 22 -> item -> intro message -> OK -> running minigame. */
    private static void startFreePlay(int item, int label, int intro, int music) throws Exception {
        for (int i = 0; i < 10 && !focusedText().equals(Commander.getText(95)); i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        assertEquals(Commander.getText(95), focusedText());
        GameHost.fire();
        assertTrue("screen 22", GameHost.waitMenu(22, 3000));
        for (int i = 0; i < item; i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        assertEquals(Commander.getText(label), focusedText());
        GameHost.fire();
        assertTrue("intro message", GameHost.waitMenu(39, 5000));
        assertEquals(Commander.getText(intro), screen().getItem(0).getText());
        assertEquals(item, GameScreen.background);
        assertEquals(1, GameScreen.gameState);
        assertEquals(music, Commander.getCurrentMusic());
        GameHost.press(-6);
        assertTrue("message closed", GameHost.waitMenu(-1, 3000));
        waitFor("the minigame clock", 3000, new Condition() {
            public boolean met() {
                return PuzzleGame.timer > 0;
            }
        });
    }

    private static void playToResult() throws Exception {
        hold(false);
        endNow();
        assertTrue("result screen 48", GameHost.waitMenu(48, 8000));
        assertTrue("ended by its time", PuzzleGame.timer >= 30000);
    }

    private static void resultShowsAndOkReturns(int score) throws Exception {
        assertEquals(Commander.formatText(87, new String[] {"" + score}), screen().getItem(0).getText());
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 3000));
        assertEquals(-1, GameScreen.background);
        assertEquals(64, Commander.getCurrentMusic());
    }

    /** Skips to the end: the last 50 ms of the 30-s clock, or for notes the last note of the session. */
    private static void endNow() throws Exception {
        if (GameScreen.background == 4) {
            put("maxNotes", 1);
            put("noteCount", 1);
            put("scrollPos", 0);
        } else {
            PuzzleGame.timer = 29950;
        }
    }

    /** Holds or releases the minigame clock, then lets a frame in progress finish. */
    private static void hold(boolean on) throws Exception {
        GameHost.set("disabled", Boolean.valueOf(on));
        GameHost.frames(2);
    }

    private static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    private static void moveSlotCursorTo(final int col) throws Exception {
        while (num("targetSlot") != col) {
            GameHost.pressGame(num("targetSlot") < col ? Canvas.RIGHT : Canvas.LEFT);
            hold(false);
            waitFor("the slide", 2000, new Condition() {
                public boolean met() throws Exception {
                    return num("canMove") == 1;
                }
            });
            hold(true);
        }
        assertEquals(col, num("cursorSlot"));
    }

    private static boolean bonusTileShown() throws Exception {
        byte[] state = (byte[]) obj("slotState");
        for (int i = 0; i < state.length; i++) {
            if (state[i] == 5) {
                return true;
            }
        }
        return num("bonusActive") == 1;
    }

    /** Runs one slots update with the round's press window used up. */
    private static void endSlotRound() throws Exception {
        put("hitThisRound", 0);
        put("comboTimer", 0);
        put("hintTimer", 0);
        put("waitTimer", num("pressWindow"));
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
        put("moveLocked", 0);
        put("comboHold", 0);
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
        waitFor("target taken", 3000, new Condition() {
            public boolean met() {
                return targetCol[0] != c || targetRow[0] != r;
            }
        });
        hold(true);
    }

    /**
     * Puts a note of kind on lane at offset px before the line (the next note on another lane and no
     * hold running), then runs the notes with pressLane's key held (-1: none) until the note is
     * taken or the score changes.
     */
    private static void playNote(int lane, int kind, int pressLane, int offset) throws Exception {
        playNote(lane, kind, pressLane, offset, num("pixelsPerBeat"));
    }

    /** The same at a given scroll speed (0 holds the note where it is). */
    private static void playNote(int lane, int kind, int pressLane, int offset, int speed) throws Exception {
        int normalSpeed = num("pixelsPerBeat");
        put("pixelsPerBeat", speed);
        int[] keys = (int[]) obj("noteKeys");
        int[] kinds = (int[]) obj("noteKinds");
        keys[0] = lane;
        kinds[0] = kind;
        keys[1] = (lane + 1) % 3;
        kinds[1] = 1;
        put("lastNoteKey", -1);
        put("holdState", 0);
        put("missedLast", 0);
        put("scrollPos", offset << 8);
        int count = num("noteCount");
        int score = PuzzleGame.currentScore;
        if (pressLane < 0) {
            hold(false);
            waitForNote(count, score);
            hold(true);
        } else {
            runWithKeyHeld(NOTE_KEYS[pressLane], count, score);
        }
        put("pixelsPerBeat", normalSpeed);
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
        waitFor("the note", 3000, new Condition() {
            public boolean met() throws Exception {
                return num("noteCount") != count || PuzzleGame.currentScore != score;
            }
        });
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
        Field f = Commander.class.getDeclaredField("display");
        f.setAccessible(true);
        Image image = (Image) f.get(null);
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

    private static ListMenu screen() throws Exception {
        return (ListMenu) GameHost.get("activeScreen");
    }

    private static String focusedText() throws Exception {
        return screen().getFocusedItem().getText();
    }

    private static Field field(String name) throws Exception {
        Field f = PuzzleGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object obj(String name) throws Exception {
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

    private static void put(String name, int value) throws Exception {
        Field f = field(name);
        Class t = f.getType();
        if (t == byte.class) {
            f.setByte(null, (byte) value);
        } else if (t == short.class) {
            f.setShort(null, (short) value);
        } else if (t == boolean.class) {
            f.setBoolean(null, value != 0);
        } else {
            f.setInt(null, value);
        }
    }
}
