/*
 * Checks the pages SceneController puts over the menu: purchase pages that Billing refuses while
 * unpaid, link pages whose addresses reach Play.host, a page that closes when its frames run out,
 * and the exit page. A transitionFrames value above 0 is read as a page being open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class SceneControllerTest {

    @Test
    public void purchasePagesAreRefusedWhileUnpaid() throws Exception {
        Play play = Play.toMenu(true);
        play.press(Play.FIRE);
        // SOFT_LEFT buys, Billing answers unpaid, and the page closes with a toast while the value
        // at 3332 stays 0.
        assertTrue(SceneController.transitionFrames > 0);
        play.press(Play.SOFT_LEFT);
        assertEquals(0, SceneController.transitionFrames);
        assertEquals("购买未成功！", Play.get(play.screen, "toastText"));
        assertEquals(0, GameCanvas.readBits(3332, 1));
        play.press(Play.FIRE, Play.SOFT_RIGHT);
        assertEquals(0, SceneController.transitionFrames);
        assertEquals(1, play.state());
        // Once the byte at 4913 is written as -1, DOWN and FIRE open a page rather than dealing
        // the trial hand.
        GameCanvas.writeByte((byte) -1, 4913);
        play.press(Play.DOWN, Play.FIRE);
        assertTrue(SceneController.transitionFrames > 0);

        play = Play.toRecords();
        Billing.setPaid(false);
        play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE);
        assertTrue(SceneController.transitionFrames > 0);
        play.press(Play.SOFT_LEFT);
        assertTrue(play.screen.locked[3]);
        assertEquals(5, play.state());
    }

    @Test
    public void linkPagesHandTheirAddressesToThePhone() throws Exception {
        Play play = Play.toMenu(true);
        Play.host.clear();
        play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.SOFT_LEFT);
        play.press(Play.DOWN, Play.FIRE, Play.SOFT_LEFT);
        // Each link page's SOFT_LEFT passes its address to platformRequest and closes back to the
        // menu; the value at 3268 reads 2 after the two visits.
        assertEquals("[http://localhost/tdy, http://localhost/ucweb]", Play.host.toString());
        assertEquals(0, SceneController.transitionFrames);
        assertEquals(1, play.state());
        assertEquals(2, GameCanvas.readBits(3268, 0));
    }

    @Test
    public void pageClosesByItselfWhenItsFramesRunOut() throws Exception {
        Play play = Play.toMenu(true);
        play.press(Play.FIRE);
        // With 3 frames set, three paints close the page and advance Timing.counter once each. The
        // menu then takes DOWN again, moving the cursor from 0 to 1.
        SceneController.transitionFrames = 3;
        Timing.counter = 0;
        play.frames(3);
        assertEquals(0, SceneController.transitionFrames);
        assertEquals(3, Timing.counter);
        play.press(Play.DOWN);
        assertEquals(1, Play.get(play.screen, "menuCursor"));
    }

    @Test
    public void exitPageEndsTheMidletOrKeepsTheMenu() throws Exception {
        Play play = Play.toMenu(true);
        // UP wraps the cursor to the exit entry, and SOFT_RIGHT declines, keeping the menu.
        play.press(Play.UP, Play.FIRE, Play.SOFT_RIGHT);
        assertEquals(0, SceneController.transitionFrames);
        assertEquals(1, play.state());
        Play.host.clear();
        play.press(Play.FIRE, Play.SOFT_LEFT);
        // The game's own frame loop sees the stop and ends the MIDlet.
        for (int i = 0; i < 40 && Play.host.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[destroyed]", Play.host.toString());
    }
}
