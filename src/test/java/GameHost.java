import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless device with an in-memory record
 * store (one game a JVM; surefire forks a JVM for each test class), keeps what is printed to
 * System.err (the frame loop prints the exceptions it catches), presses keys and reads the game's
 * fields.
 */
final class GameHost {
    static Commander canvas;
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Boots with "--rms memory" and extraArgs, e.g. "--propertiesjad", path. The canvas is read from
     * Commander: asking Display for it while the MIDlet starts sometimes never sees it become current.
     */
    static void boot(String... extraArgs) throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        String[] args = Arrays.copyOf(new String[] {"--rms", "memory", "--usesystemclassloader", "GameMIDlet"}, 4 + extraArgs.length);
        System.arraycopy(extraArgs, 0, args, 4, extraArgs.length);
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
        waitFor("the canvas", 60000, () -> Commander.listener != null && engineField("canvas") != null);
        canvas = (Commander) engineField("canvas");
    }

    /** Writes a JAD with these app properties, for "--propertiesjad"; returns its path. */
    static String jad(String properties) throws Exception {
        Path jad = Files.createTempFile("game", ".jad");
        jad.toFile().deleteOnExit();
        Files.write(jad, properties.getBytes("UTF-8"));
        return jad.toString();
    }

    /** Boots and answers "Yes" to the sound question, leaving the game on the main menu (15). */
    static void bootToMainMenu(String... extraArgs) throws Exception {
        boot(extraArgs);
        waitFor("the sound question", 60000, () -> menu() == 14);
        press(-6);
        awaitMenu(15);
    }

    /** Goes back to the main menu (command 5) unless it is open: a failed test may leave another screen. */
    static void toMainMenu() throws Exception {
        if (menu() != 15) {
            Commander.setState(5);
        }
        awaitMenu(15);
    }

    /** For a @Rule: fails each test on anything printed to System.err while it ran (its @After too). */
    static TestRule noErrorOutput() {
        return new ExternalResource() {
            private int mark;

            @Override
            protected void before() {
                synchronized (errors) {
                    mark = errors.size();
                }
            }

            @Override
            protected void after() {
                String out;
                synchronized (errors) {
                    out = new String(errors.toByteArray(), mark, errors.size() - mark);
                }
                assertEquals("printed to System.err", "", out);
            }
        };
    }

    static void waitFor(String what, long ms, Cond c) throws Exception {
        poll(what, ms, 2, c);
    }

    private static void poll(String what, long ms, long every, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what + (Commander.listener == null ? "" : " (menu " + menu() + ", RP " + GameScreen.roundPhase + ")"));
            }
            Thread.sleep(every);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(4);
    }

    static void pressGame(int gameAction) throws InterruptedException {
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() throws InterruptedException {
        pressGame(Canvas.FIRE);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 45L);
    }

    static ListMenu screen() throws Exception {
        return (ListMenu) get("activeScreen");
    }

    static String itemText(int index) throws Exception {
        return screen().getItem(index).getText();
    }

    /** The open menu's id, or -1. */
    static int menu() throws Exception {
        ListMenu m = screen();
        return m == null ? -1 : m.screenId;
    }

    /** Waits for menu id, polling as slowly as the tests always did (a menu is filled after its id is set). */
    static void awaitMenu(int id) throws Exception {
        poll("menu " + id, 15000, 20, () -> menu() == id);
    }

    /** Moves the focus of the open menu to item index with up and down. */
    static void moveTo(int index) throws Exception {
        for (int i = screen().getFocusIndex(); i < index; i++) {
            pressGame(Canvas.DOWN);
        }
        for (int i = screen().getFocusIndex(); i > index; i--) {
            pressGame(Canvas.UP);
        }
        assertEquals(index, screen().getFocusIndex());
    }

    /** A field of the game (GameScreen). */
    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Commander.listener);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Commander.listener, value);
    }

    /** Sets a static field of the minigames (PuzzleGame) of any number type or boolean (not 0). */
    static void putMinigame(String name, int value) throws Exception {
        Field f = PuzzleGame.class.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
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

    /** A static field of the engine (Commander). */
    static Object engineField(String name) throws Exception {
        Field f = Commander.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private GameHost() {
    }
}
