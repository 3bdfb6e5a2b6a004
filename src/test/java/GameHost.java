import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless device (one game a JVM; surefire
 * forks a JVM for each test class), presses keys on the engine canvas and reads the game's fields.
 */
final class GameHost {
    static Commander canvas;

    static void boot() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && (Commander.midlet == null || Display.getDisplay(Commander.midlet).getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        canvas = (Commander) Display.getDisplay(Commander.midlet).getCurrent();
    }

    /**
     * Boots with MicroEmulator arguments, e.g. {"--rms", "memory", "--usesystemclassloader",
     * "GameMIDlet", "--propertiesjad", path} for a save of its own and app properties. The canvas
     * is read from Commander: asking Display for it from this thread while the MIDlet starts
     * sometimes (about one boot in six) never sees the canvas become current.
     */
    static void boot(final String[] args) throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        Field f = Commander.class.getDeclaredField("canvas");
        f.setAccessible(true);
        for (int i = 0; i < 400 && (Commander.listener == null || f.get(null) == null); i++) {
            Thread.sleep(50);
        }
        canvas = (Commander) f.get(null);
    }

    /** Boots and answers the sound question, leaving the game on the main menu (15). */
    static void bootToMainMenu() throws Exception {
        boot();
        waitMenu(14, 15000);
        press(-6);
        waitMenu(15, 3000);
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

    static int menu() throws Exception {
        ListMenu m = (ListMenu) get("activeScreen");
        return m == null ? -1 : m.spacing;
    }

    static boolean waitMenu(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (menu() == id) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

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

    private GameHost() {
    }
}
