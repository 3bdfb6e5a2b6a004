import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The slots minigame on a tall screen (360x640), whose background holds more than 127 balls. */
public class TallScreenTest {
    @Rule
    public final TestRule noErrorOutput = GameHost.noErrorOutput();

    @Test
    public void slotsFillATallScreenWithBalls() throws Exception {
        GameHost.bootToMainMenu("--resizableDevice", "360", "640");
        assertEquals(640, Commander.screenHeight);
        MinigameTest.startFreePlay(1, 100, 535, 72);
        assertTrue(((int[][]) MinigameTest.obj("ballPos")).length > 127);
        GameHost.frames(10);
    }
}
