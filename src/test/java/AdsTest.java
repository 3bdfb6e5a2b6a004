import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * More games with the plain ad keys (no language in the key names) from a JAD made here: the ad
 * opens, its link question goes back on "No", and "Yes" hands the URL to the phone and ends the
 * app. One test, since it ends the app.
 */
public class AdsTest {
    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @Test
    public void plainAdKeysOpenTheAdAndYesOnItsLinkEndsTheApp() throws Exception {
        GameHost.bootToMainMenu("--propertiesjad", GameHost.jad("MIDlet-Version: 1.0.0\n"
                + "NAMCO-AD-Img0: /ad0.png\n"
                + "NAMCO-AD-Desc0: Plain ad\n"
                + "NAMCO-AD-URL0: http://localhost:8080/\n"));
        GameHost.moveTo(5);
        assertEquals(Commander.getText(104), GameHost.screen().getSelectedItem().getText());
        GameHost.fire();
        // Without language keys the command used to stop on the missing locale list.
        GameHost.awaitMenu(17);
        assertEquals("Plain ad", GameHost.itemText(0));
        assertEquals(Commander.getText(10), Commander.getSoftKeyLabel(1));
        GameHost.press(-7);
        GameHost.awaitMenu(21);
        GameHost.press(-7);
        GameHost.awaitMenu(17);
        GameHost.press(-7);
        GameHost.awaitMenu(21);
        GameHost.fire();
        GameHost.waitFor("the app ends", 5000, () -> !((Boolean) GameHost.engineField("running")).booleanValue());
    }
}
