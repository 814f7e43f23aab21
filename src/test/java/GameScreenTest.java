import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class GameScreenTest {

    @Test
    public void startsThroughSoundPromptAndTitleToMenu() throws Exception {
        Play play = Play.fresh();
        assertEquals(4, play.state());
        play.press(Play.FIRE);
        assertEquals(80, GameCanvas.soundLevel);
        assertEquals(0, play.state());
        play.press(Play.FIRE);
        assertEquals(1, play.state());
    }
}
