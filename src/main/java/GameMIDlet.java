import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the engine canvas (before the game object, which needs the screen size),
 * hands it the MIDlet and the game, shows it and starts the game thread.
 */
public class GameMIDlet extends MIDlet {
    private Commander canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new Commander();
            Commander.midlet = this;
            Commander.listener = new GameScreen();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setPaused(false);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.setPaused(true);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
