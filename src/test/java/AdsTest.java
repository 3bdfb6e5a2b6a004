import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * More games with the plain ad keys (no language in the key names) from a JAD made here: the ad
 * opens, its link question goes back on "No", and "Yes" hands the URL to the phone and ends the
 * app. One test, since it ends the app.
 */
public class AdsTest {
    @Test
    public void plainAdKeysOpenTheAdAndYesOnItsLinkEndsTheApp() throws Exception {
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        File jad = File.createTempFile("adstest", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Version: 1.0.0\n"
                + "NAMCO-AD-Img0: /ad0.png\n"
                + "NAMCO-AD-Desc0: Plain ad\n"
                + "NAMCO-AD-URL0: http://localhost:8080/\n").getBytes("UTF-8"));
        out.close();
        GameHost.boot(new String[] {"--rms", "memory", "--usesystemclassloader", "GameMIDlet",
                "--propertiesjad", jad.getAbsolutePath()});
        assertTrue("sound question", GameHost.waitMenu(14, 20000));
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 5000));
        ListMenu menu = (ListMenu) GameHost.get("activeScreen");
        for (int i = 0; i < 5; i++) {
            GameHost.pressGame(Canvas.DOWN);
        }
        assertEquals(Commander.getText(104), menu.getSelectedItem().getText());
        GameHost.fire();
        // Without language keys the command used to stop on the missing locale list.
        assertTrue("ad screen", GameHost.waitMenu(17, 5000));
        assertEquals("Plain ad", menu.getItem(0).getText());
        assertEquals(Commander.getText(10), Commander.getSoftKeyLabel(1));
        GameHost.press(-7);
        assertTrue("link question", GameHost.waitMenu(21, 5000));
        GameHost.press(-7);
        assertTrue("back to the ad", GameHost.waitMenu(17, 5000));
        GameHost.press(-7);
        assertTrue(GameHost.waitMenu(21, 5000));
        GameHost.fire();
        Field running = Commander.class.getDeclaredField("running");
        running.setAccessible(true);
        for (int i = 0; i < 100 && ((Boolean) running.get(null)).booleanValue(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.FALSE, running.get(null));
        synchronized (errors) {
            assertEquals("", errors.toString());
        }
    }
}
