import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The engine canvas as the running game uses it: frame loop and command queue, keys, soft keys,
 * texts, frames, resources, sound flags, the record store and the lifecycle events. One booted
 * game serves all tests; each starts and ends on the main menu (15).
 */
public class EngineTest {
    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.bootToMainMenu();
    }

    // ---------------------------------------------------------------- helpers

    private static Image offscreen() throws Exception {
        return (Image) GameHost.engineField("offscreen");
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Hides the canvas and waits until the game has been told (it opens the pause menu 31). */
    private static void suspend() throws Exception {
        GameHost.canvas.hideNotify();
        GameHost.awaitMenu(31);
    }

    /** Shows the canvas again and confirms the pause menu, which restores the main menu. */
    private static void resume() throws Exception {
        GameHost.canvas.showNotify();
        GameHost.frames(4);
        assertEquals("the pause menu stays after the return", 31, GameHost.menu());
        GameHost.press(-6);
        GameHost.awaitMenu(15);
    }

    // ---------------------------------------------------------------- start-up and commands

    @Test
    public void yesOnTheSoundQuestionTurnsSoundOnWithTheMenuMusic() throws Exception {
        assertTrue(Commander.isSoundOn());
        assertEquals(64, Commander.getCurrentMusic());
    }

    @Test
    public void aCommandRunsEveryStepItReturnsAndTheCommandsItQueues() throws Exception {
        // Command 0 (posted at start-up) queues command 2, which releases the language texts 45
        // and 46 on step 0, requires them on step 1 and, on step 2, opens Options (16) from a menu.
        Commander.releaseResource(46);
        Commander.setState(0);
        GameHost.awaitMenu(16);
        assertTrue(Commander.isResourceReady(45));
        assertTrue(Commander.isResourceReady(46));
        // Command 5: step 0 requires the menu set, step 1 rebuilds menu 15.
        Commander.setState(5);
        GameHost.awaitMenu(15);
        GameHost.waitFor("step 1 ran", 10000, () -> GameScreen.roundPhase == -1);
        assertTrue(Commander.isResourceReady(42));
        assertTrue(Commander.isResourceReady(64));
    }

    // ---------------------------------------------------------------- keys

    @Test
    public void keysMapToTheGameCodes() throws Exception {
        // Keys that menu 15 ignores: held keys read back through isKeyHeld under their game code.
        int[][] held = {
            {GameHost.canvas.getKeyCode(Canvas.LEFT), 3}, {GameHost.canvas.getKeyCode(Canvas.RIGHT), 4},
            {Canvas.KEY_NUM2, 12}, {Canvas.KEY_NUM4, 14}, {Canvas.KEY_NUM5, 15}, {Canvas.KEY_NUM6, 16},
            {Canvas.KEY_NUM8, 18}};
        GameHost.waitFor("no key held", 10000, () -> {
            for (int code = 1; code <= 24; code++) {
                if (Commander.isKeyHeld(code)) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < held.length; i++) {
            final int code = held[i][1];
            GameHost.canvas.keyPressed(held[i][0]);
            assertTrue("held " + code, Commander.isKeyHeld(code));
            for (int other = 1; other <= 24; other++) {
                assertEquals("only " + code + " is held, not " + other, other == code, Commander.isKeyHeld(other));
            }
            GameHost.canvas.keyReleased(held[i][0]);
            GameHost.waitFor("released " + code, 10000, () -> !Commander.isKeyHeld(code));
        }
        // (MenuTest drives up, down, fire and the soft and clear keys through the menus.)
        assertEquals(15, GameHost.menu());
    }

    @Test
    public void aShortTapIsSeenForAFrameAndThenDropped() throws Exception {
        // Press and release with no frame between: the notes minigame polls isKeyHeld once a
        // frame, so the tap must show up in a frame, and only for a short while.
        for (int i = 0; i < 5; i++) {
            GameHost.canvas.keyPressed(Canvas.KEY_NUM4);
            GameHost.canvas.keyReleased(Canvas.KEY_NUM4);
            long end = System.currentTimeMillis() + 5000;
            while (!Commander.isKeyHeld(14)) {
                assertTrue("tap seen", System.currentTimeMillis() < end);
                Thread.yield();
            }
            GameHost.waitFor("tap dropped", 10000, () -> !Commander.isKeyHeld(14));
            Thread.sleep(7 * i);
        }
        assertEquals(15, GameHost.menu());
    }

    // ---------------------------------------------------------------- soft keys

    @Test
    public void softKeysComeFromTheMenuAndSizeTheBar() throws Exception {
        assertEquals(Commander.getText(4), Commander.getSoftKeyLabel(0));
        assertEquals(Commander.getText(5), Commander.getSoftKeyLabel(1));
        assertEquals(0, Commander.getSoftKeyType(0));
        assertEquals(2, Commander.getBarLayout());
        int bar = Commander.getFontHeight(83) + 4;
        assertEquals(bar, GameScreen.getBorderWidth());
        assertEquals(bar, Commander.getSoftKeyHeight());
        assertEquals(bar, Commander.getBottomMargin());
        assertEquals(bar, Commander.getTopBarHeight());
        assertEquals(0, Commander.getSideBarWidth());
        // About (24) has only a right key.
        GameHost.moveTo(4);
        GameHost.fire();
        GameHost.awaitMenu(24);
        assertNull(Commander.getSoftKeyLabel(0));
        assertEquals(Commander.getText(7), Commander.getSoftKeyLabel(1));
        GameHost.press(-7);
        GameHost.awaitMenu(15);
    }

    // ---------------------------------------------------------------- texts

    @Test
    public void textsFormatAndShowMissingIds() throws Exception {
        assertEquals("#9999", Commander.getText(9999));
        assertEquals("EN", Commander.getText(17));
        assertEquals("T73 a b", Commander.formatText(73, new String[] {"a", "b"}));
        assertEquals("a marker without an argument stays", "T73 a %1", Commander.formatText(73, new String[] {"a"}));
        assertEquals("T113\nx", Commander.formatText(113, new String[] {"x"}));
        String[][] table = Commander.getTextTable();
        assertEquals("EN", table[Commander.getCurrentIndex()][0]);
        assertEquals("English", table[Commander.getCurrentIndex()][3]);
    }

    // ---------------------------------------------------------------- frames

    @Test
    public void framesAreSizedPlacedAtTheirHotspotAndMirrored() throws Exception {
        assertEquals(120, Commander.getImageSize(218, 0));
        assertEquals(60, Commander.getImageSize(218, 1));
        assertEquals("range line", 7, Commander.getImageSize(486, 1));
        assertEquals("default frame", 16, Commander.getImageSize(9999, 0));
        int p = Commander.getFrameOffset(910, 5);
        assertEquals(-70, p >> 16);
        assertEquals(170, (short) p);
        assertEquals("past the table", 0, Commander.getFrameOffset(910, 99));
        // Draw while the game is suspended, so the frame loop does not paint over it.
        suspend();
        try {
            Image img = offscreen();
            Commander.getGraphics().setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
            Commander.getGraphics().setColor(0xFF0000);
            Commander.getGraphics().fillRect(0, 0, 120, 120);
            // Star 726: 13 x 13 with its hotspot at (6, 6): the box starts at (44, 44).
            Commander.drawFrame(50, 50, 726, 0, false);
            assertEquals(0xFF0000, pixel(img, 43, 50));
            assertEquals(0x808080, pixel(img, 44, 44));
            assertEquals(0x808080, pixel(img, 56, 56));
            assertEquals(0xFF0000, pixel(img, 57, 50));
            // Mirrored about the hotspot: x + 6 - 13 = 43 to 55.
            Commander.getGraphics().setColor(0xFF0000);
            Commander.getGraphics().fillRect(0, 0, 120, 120);
            Commander.drawFrame(50, 50, 726, 2, true);
            assertEquals(0x808080, pixel(img, 43, 50));
            assertEquals(0x808080, pixel(img, 55, 50));
            assertEquals(0xFF0000, pixel(img, 56, 50));
            // Animation 1121 frame 1 is frame 1122 (30 x 40, hotspot at its bottom right); a
            // frame past the end draws the last one (1123, the same box).
            Commander.getGraphics().setColor(0xFF0000);
            Commander.getGraphics().fillRect(0, 0, 120, 120);
            Commander.drawAnimation(100, 100, 1121, 9);
            assertEquals(0x808080, pixel(img, 70, 60));
            assertEquals(0x808080, pixel(img, 99, 99));
            assertEquals(0xFF0000, pixel(img, 100, 100));
            assertEquals(0xFF0000, pixel(img, 69, 80));
        } finally {
            resume();
        }
    }

    // ---------------------------------------------------------------- resources and sound

    @Test
    public void resourcesLoadAndReleaseAndUnplayableSoundsAreQuiet() throws Exception {
        assertFalse(Commander.isResourceReady(44));
        Commander.releaseResource(44);
        assertFalse("never required", Commander.isResourceReady(44));
        Commander.requireResource(72);
        GameHost.waitFor("loaded", 10000, () -> Commander.isResourceReady(72));
        Commander.releaseResource(72);
        assertFalse(Commander.isResourceReady(72));
        Commander.releaseResource(72);
        // This machine has no sound device, so no player can be made: music is still remembered
        // and jingles are dropped.
        Commander.playMusic(70, 1);
        assertEquals(64, Commander.getCurrentMusic());
        Commander.playMusic(66, -1);
        assertEquals(66, Commander.getCurrentMusic());
        Commander.stopMusic();
        assertEquals(-1, Commander.getCurrentMusic());
        Commander.playMusic(64, -1);
        assertEquals(15, GameHost.menu());
    }

    // ---------------------------------------------------------------- record store

    @Test
    public void recordsAreNullWhenAbsentAndOverwritten() throws Exception {
        try {
            RecordStore.deleteRecordStore("enginetest");
        } catch (Exception e) {
            // not there
        }
        assertNull(Commander.loadRecord("enginetest"));
        Commander.saveRecord("enginetest", new byte[] {1, 2, 3});
        Commander.saveRecord("enginetest", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, Commander.loadRecord("enginetest"));
        RecordStore rs = RecordStore.openRecordStore("enginetest", false);
        try {
            assertEquals("one record, overwritten", 1, rs.getNumRecords());
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- lifecycle and exit

    @Test
    public void hidingSuspendsTheGameAndShowingResumesIt() throws Exception {
        // (MenuTest checks the game's side: the pause menu 31 and what it restores.)
        GameHost.canvas.keyPressed(GameHost.canvas.getKeyCode(Canvas.LEFT));
        assertTrue(Commander.isKeyHeld(3));
        suspend();
        assertFalse("keys are dropped on a hide", Commander.isKeyHeld(3));
        assertEquals(Commander.getText(9), Commander.getSoftKeyLabel(0));
        // No frame runs while hidden: a posted command waits for the return.
        Commander.setState(5);
        GameHost.frames(4);
        assertEquals(31, GameHost.menu());
        GameHost.canvas.keyReleased(GameHost.canvas.getKeyCode(Canvas.LEFT));
        GameHost.canvas.showNotify();
        // The queued command 5 runs now and goes back to the main menu. The start-up event is not
        // sent again (it would post command 0, which ends on Options from a menu).
        GameHost.awaitMenu(15);
        GameHost.frames(6);
        assertEquals(15, GameHost.menu());
        assertEquals(64, Commander.getCurrentMusic());
    }

    @Test
    public void turningTheScreenSuspendsTheGameBehindTheTurnBackText() throws Exception {
        final int w = Commander.screenWidth;
        final int h = Commander.screenHeight;
        GameHost.canvas.sizeChanged(h, w);
        try {
            GameHost.awaitMenu(31);
            // The engine draws the intro text (88: the screen is laid out for portrait), white on
            // black, instead of the game's frames.
            final Image img = offscreen();
            GameHost.waitFor("the turn-back text", 10000, () -> {
                // One line of text in the middle of the screen, nothing lit outside it.
                int lh = Commander.getFontHeight(85);
                int inside = 0;
                int outside = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if ((pixel(img, x, y) & 0x808080) == 0x808080) {
                            if (y >= ((h - lh) >> 1) - 2 && y <= ((h + lh) >> 1) + 2) {
                                inside++;
                            } else {
                                outside++;
                            }
                        }
                    }
                }
                return inside > 10 && outside == 0;
            });
            assertEquals(w, Commander.screenWidth);
        } finally {
            GameHost.canvas.sizeChanged(w, h);
        }
        GameHost.frames(4);
        assertEquals(31, GameHost.menu());
        GameHost.press(-6);
        GameHost.awaitMenu(15);
    }
}
