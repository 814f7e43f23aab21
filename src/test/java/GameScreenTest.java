/*
 * Checks GameScreen's menus through Play: the start path, menu wrapping, settings kept across a
 * restart, help paging, and the record screen's tabs, clearing and rate text. TextTable.wrap and
 * SpriteLoader are also checked on their own. Keys 56 and 48 are the MIDP number keys 8 and 0. A
 * new Play re-creates the canvas on the saved record store, which is how persistence is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class GameScreenTest {

    @Test
    public void startsThroughSoundPromptAndTitleToMenu() throws Exception {
        Play play = Play.fresh();
        assertEquals(4, play.state());
        // The fresh start shows the sound prompt, state 4. DOWN then FIRE chooses sound off
        // (soundLevel 0) and reaches the title, state 0, which RIGHT leaves for the menu.
        play.press(Play.DOWN, Play.FIRE);
        assertEquals(0, GameCanvas.soundLevel);
        assertEquals(0, play.state());
        play.press(Play.RIGHT);
        assertEquals(1, play.state());
    }

    @Test
    public void menuCursorWrapsAndOpensSettingsAndHelp() throws Exception {
        Play play = Play.toMenu(true);
        // UP from entry 0 wraps to 6, and key 8 moves down with the same wrap: 6, 0, 1, 2.
        play.press(Play.UP);
        assertEquals(6, Play.get(play.screen, "menuCursor"));
        play.press(56, 56, 56);
        assertEquals(2, Play.get(play.screen, "menuCursor"));
        play.press(Play.FIRE);
        assertEquals(2, play.state());
        // SOFT_RIGHT backs out to the menu, key 8 moves to entry 3, and SOFT_LEFT opens help.
        play.press(Play.SOFT_RIGHT, 56, Play.SOFT_LEFT);
        assertEquals(3, play.state());
    }

    @Test
    public void settingsToggleAndAreReadBackAfterRestart() throws Exception {
        Play play = Play.toMenu(true);
        // FIRE on the first settings row sets soundLevel to 80, and the next two rows turn music
        // and effects off while hints stay on.
        play.press(Play.DOWN, Play.DOWN, Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(80, GameCanvas.soundLevel);
        play.press(Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
        assertFalse(play.screen.musicOn);
        assertFalse(play.screen.effectsOn);
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.state());
        // The record screen's back saves them.
        Billing.setPaid(true);
        play.press(Play.UP, Play.UP, Play.FIRE, Play.SOFT_LEFT);
        assertEquals(5, play.state());
        play.press(Play.SOFT_RIGHT);
        assertEquals(6, GameCanvas.readBits(3076, 0) & 14);
        // The second Play builds a new canvas on the saved store, so the flags it shows are the
        // ones read back from the save.
        Play again = new Play();
        assertFalse(again.screen.musicOn);
        assertFalse(again.screen.effectsOn);
        assertTrue(again.screen.hintsOn);
    }

    @Test
    public void helpPagesClampAndBackReturnsToMenu() throws Exception {
        Play play = Play.toMenu(true);
        play.press(Play.UP, Play.UP, Play.UP, Play.UP, Play.FIRE);
        assertEquals(3, play.state());
        // Help has 2 pages: UP on page 0 stays at 0, and DOWN twice stops at 1.
        assertEquals(2, Play.get(play.screen, "pageCount"));
        play.press(Play.UP);
        assertEquals(0, Play.get(play.screen, "pageIndex"));
        play.press(Play.DOWN, Play.DOWN);
        assertEquals(1, Play.get(play.screen, "pageIndex"));
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.state());
    }

    @Test
    public void recordScreenShowsTabsAndClearsARecord() throws Exception {
        Play play = Play.toRecords();
        // Six presses of key 8 leave optionIndex at 5. RIGHT switches tabs and resets it to 0, and
        // character 3 is still locked.
        play.press(56, 56, 56, 56, 56, 56);
        assertEquals(5, Play.get(play.screen, "optionIndex"));
        play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT);
        assertTrue(play.screen.locked[3]);
        assertEquals(0, Play.get(play.screen, "optionIndex"));
        assertEquals("阿宝、小美各赢满5局，", play.screen.characters[3].conditions[0]);
        play.press(Play.LEFT);
        Play.set(play.screen, "funds", new int[]{0, 0, 0, 40, 0, 0, 0, 0});
        // Key 0 asks to clear the selected record, and LEFT then FIRE confirm it. readBits(4, 2)
        // then gives 100, not the 40 just put in funds.
        play.press(48);
        assertTrue(play.screen.dialogVisible);
        play.press(Play.LEFT, Play.FIRE);
        assertFalse(play.screen.dialogVisible);
        assertEquals(100, GameCanvas.readBits(4, 2));
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.state());
    }

    @Test
    public void boughtGameAndOpenedCharacterSurviveRestart() throws Exception {
        Play play = Play.toRecords();
        play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.SOFT_LEFT);
        assertFalse(play.screen.locked[3]);
        Billing.setPaid(false);
        play = Play.toMenu(false);
        play.press(Play.FIRE);
        assertEquals(5, play.state());
        assertFalse(play.screen.locked[3]);
        assertEquals(15, GameCanvas.readBits(3140, 0));
        assertEquals(8, GameCanvas.readBits(4882, 0));
    }

    @Test
    public void ratesPadTheHundredths() throws Exception {
        Play play = Play.toRecords();
        play.screen.selectedTeam[0] = 3;
        Play.set(play.screen, "landlordGames", new int[]{0, 0, 0, 11, 0, 0, 0, 0});
        Play.set(play.screen, "landlordWins", new int[]{0, 0, 0, 1, 0, 0, 0, 0});
        // 1 win in 11 games is 9.0909…%, shown with two decimals as 9.09%.
        assertEquals("已做地主11次。地主胜率：9.09%。", play.screen.getRecordText());
    }

    @Test
    public void wrapBreaksTextIntoLinesNoWiderThanTheWidth() {
        String text = "一副牌三人打，地主对两个农民，先出完牌的一方获胜。";
        byte[] lines = TextTable.wrap(text, 60, 6);
        int total = 0;
        // lines[0] is the line count and each later entry is one line's length in chars, measured
        // with the game's font against the width of 60.
        for (int i = 1; i <= lines[0]; i++) {
            assertTrue(GameCanvas.font.substringWidth(text, total, lines[i]) <= 60);
            total += lines[i];
        }
        assertTrue(lines[0] > 1);
        assertEquals(text.length(), total);
        // The last argument caps the line count, so the same text gives 2 lines; empty text gives
        // 0.
        assertEquals(2, TextTable.wrap(text, 60, 2)[0]);
        assertEquals(0, TextTable.wrap("", 60, 6)[0]);
    }

    @Test
    public void spriteFramesLoadAgainAfterRelease() {
        SpriteLoader sheet = new SpriteLoader('r', 12, 5);
        Image digits = sheet.slice(8);
        // release drops the image and select reloads it at 240 wide, while the 84-wide slice taken
        // earlier keeps its width.
        sheet.release();
        assertEquals(null, sheet.image);
        assertNotNull(sheet.select(0));
        assertEquals(240, sheet.image.getWidth());
        assertEquals(84, digits.getWidth());
    }
}
