import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsThroughSplashAndSoundQuestionToTheMainMenu() throws Exception {
        GameHost.boot();
        assertTrue("sound question", GameHost.waitMenu(14, 15000));
        GameHost.press(-6);
        assertTrue("main menu", GameHost.waitMenu(15, 3000));
        assertTrue(Commander.isSoundOn());
        assertEquals(64, Commander.getCurrentMusic());
    }
}
