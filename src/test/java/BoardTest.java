/*
 * Plays whole hands through the Play harness and checks the board's rules. It covers which card
 * sets form a combination and what key they get, what beats what, how the stake doubles and is
 * paid, how seat 1 answers, and what follows a hand. Tests set private board fields by reflection,
 * give seats exact cards with Play.hand, then press keys and paint frames. The helpers play and
 * answer set up one turn and report its outcome.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class BoardTest {

    @Test
    public void trialHandIsPlayedToItsEndAndSpendsTheTrial() throws Exception {
        // On a fresh, unpaid save, DOWN and FIRE from the menu deal a trial hand straight to state
        // 16 with no purchase page.
        Play play = Play.toMenu(true);
        play.press(Play.DOWN, Play.FIRE);
        play.frames(1);
        assertEquals(16, play.state());
        assertFalse(play.screen.locked[play.screen.selectedTeam[0]]);
        assertEquals(17, ((int[]) Play.get(play.board(), "handSize"))[0]);
        play.becomeLandlord();
        play.hand(0, "3 4 4");
        play.hand(1, "5 7");
        play.hand(2, "6 8");
        // FIRE raises the 3, then RIGHT and FIRE raise a 4; a 3 with a 4 is no combination, so
        // SOFT_LEFT leaves all 3 cards in hand.
        play.press(Play.FIRE, Play.RIGHT, Play.FIRE, Play.SOFT_LEFT);
        assertEquals(3, ((int[]) Play.get(play.board(), "handSize"))[0]);
        play.press(Play.FIRE, Play.SOFT_LEFT);
        assertEquals(2, ((int[]) Play.get(play.board(), "handSize"))[0]);
        play.frames(30);
        play.press(Play.DOWN);
        play.frames(30);
        // The hand ends in phase 3 with no dialog, unlike the redeal dialog of a bought game's
        // hand, and FIRE goes back to state 1.
        assertEquals(3, Play.get(play.board(), "phase"));
        assertFalse(play.screen.dialogVisible);
        play.press(Play.FIRE);
        play.frames(1);
        assertEquals(1, play.state());

        // After a restart on the same save, the same keys open a page instead of dealing, so the
        // trial stays spent.
        play = Play.toMenu(false);
        play.press(Play.DOWN, Play.FIRE);
        assertTrue(SceneController.transitionFrames > 0);
    }

    @Test
    public void normalHandIsSavedThenDealtAgainOrLeft() throws Exception {
        Play play = Play.toTable();
        play.becomeLandlord();
        play.hand(0, "3");
        play.press(Play.FIRE, Play.SOFT_LEFT);
        // A spring doubles the stake of 10; the player, landlord, wins it.
        assertEquals(120, GameCanvas.readBits(4, 0));
        assertEquals(1, GameCanvas.readBits(516, 0));
        assertEquals(1, GameCanvas.readBits(1028, 0));
        assertEquals(1, GameCanvas.readBits(2564, 0));
        play.frames(31);
        assertTrue(play.screen.dialogVisible);
        play.press(Play.FIRE);
        assertEquals(1, Play.get(play.board(), "phase"));
        assertEquals(17, ((int[]) Play.get(play.board(), "handSize"))[0]);

        play.becomeLandlord();
        play.hand(0, "3");
        play.press(Play.FIRE, Play.SOFT_LEFT);
        play.frames(31);
        play.press(Play.DOWN, Play.FIRE);
        play.frames(1);
        assertEquals(5, play.state());
        assertEquals(2, GameCanvas.readBits(2564, 0));
    }

    @Test
    public void pauseMenuResumesTheHandAndLeavesIt() throws Exception {
        Play play = Play.toTable();
        int[] hand = ((int[][]) Play.get(play.board(), "hands"))[0].clone();
        // SOFT_RIGHT opens the pause menu, state 7. Its cursor is kept between openings: DOWN from
        // the settings entry reaches help. UP from the first entry wraps to the last, which leaves
        // to state 5 and sets phase to 0.
        play.press(Play.SOFT_RIGHT);
        assertEquals(7, play.state());
        play.press(Play.FIRE);
        play.frames(8);
        assertEquals(16, play.state());
        assertArrayEquals(hand, ((int[][]) Play.get(play.board(), "hands"))[0]);
        play.press(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        play.frames(8);
        assertEquals(2, play.state());
        play.press(Play.SOFT_RIGHT);
        assertEquals(7, play.state());
        play.press(Play.DOWN, Play.FIRE);
        play.frames(8);
        assertEquals(3, play.state());
        play.press(Play.SOFT_RIGHT, Play.UP, Play.UP, Play.FIRE);
        play.frames(8);
        assertEquals(16, play.state());
        play.press(Play.SOFT_RIGHT, Play.UP, Play.FIRE);
        play.frames(8);
        assertEquals(5, play.state());
        assertEquals(0, Play.get(play.board(), "phase"));
    }

    @Test
    public void reachingTheConditionOpensTheNextCharacter() throws Exception {
        Play play = Play.toRecords();
        // One landlord win with the character chosen by RIGHT lifts the second count from 4 to 5,
        // which unlocks character 3.
        Play.set(play.screen, "landlordWins", new int[]{5, 4, 0, 0, 0, 0, 0, 0});
        play.press(Play.RIGHT, Play.FIRE);
        play.becomeLandlord();
        play.hand(0, "3");
        play.press(Play.FIRE, Play.SOFT_LEFT);
        assertFalse(play.screen.locked[3]);
        play.frames(31);
        play.press(Play.DOWN, Play.FIRE);
        play.frames(1);
        assertEquals(5, play.state());
        assertFalse(play.screen.locked[3]);
        assertEquals(15, GameCanvas.readBits(3140, 0));
    }

    /** The player, to move against the table given, raises all of ranks and plays them: the type played, or 0. */
    private static int play(Play play, String ranks, int tableType, int tableSize, int tableKey) throws Exception {
        // Phase 2 with seat 1 as last to play makes the player answer the table given. tableType 0
        // is a free lead.
        Board board = play.board();
        Play.set(board, "phase", 2);
        Play.set(board, "landlord", 0);
        Play.set(board, "turn", 0);
        Play.set(board, "lastSeat", 1);
        Play.set(board, "tableType", tableType);
        Play.set(board, "tableSize", tableSize);
        Play.set(board, "tableKey", tableKey);
        play.hand(0, ranks);
        // Raising every card sends the whole hand, so the play counts only if handSize drops to 0.
        Arrays.fill((boolean[]) Play.get(board, "raised"), true);
        play.press(Play.SOFT_LEFT);
        return ((int[]) Play.get(board, "handSize"))[0] == 0 ? (Integer) Play.get(board, "tableType") : 0;
    }

    @Test
    public void namesEveryCombinationAndRefusesTheRest() throws Exception {
        Play play = Play.toTable();
        // The expected type is the index plus 1: from single, pair and triple up through runs,
        // triples with attachments and four with two, to bomb (13) and rocket (14).
        String[] plays = {"X", "9 9", "2 2 2", "3 3 3 K", "A A A 4 4", "3 4 5 6 7 8", "5 5 6 6 7 7",
                "8 8 8 9 9 9", "3 3 3 4 4 4 5 K", "J J J Q Q Q 3 3 4 4", "6 6 6 6 3 2", "7 7 7 7 3 3 x x",
                "4 4 4 4", "x X"};
        // A key is a rank index in the order 3 to X (3 is 0, 2 is 12, X is 14) of the deciding
        // part. For runs that is the highest rank; otherwise it is the triple or four, not its
        // attachments. For example, the run up to 8 is 5, and J J J Q Q Q 3 3 4 4 is 9.
        int[] keys = {14, 6, 12, 0, 11, 5, 4, 6, 1, 9, 3, 4, 1, 14};
        for (int i = 0; i < plays.length; i++) {
            assertEquals(plays[i], i + 1, play(play, plays[i], 0, 0, 0));
            assertEquals(plays[i], keys[i], Play.get(play.board(), "tableKey"));
        }
        String[] refused = {"3 4", "3 3 4 4", "J Q K A 2", "3 4 5 6", "3 3 3 4 4 4 5", "x X 3", "5 5 5 7 7 7", "6 6 6 6 3"};
        for (String ranks : refused) {
            assertEquals(ranks, 0, play(play, ranks, 0, 0, 0));
        }
    }

    @Test
    public void beatsWithTheSameTypeAndSizeOrABombOrTheRocket() throws Exception {
        Play play = Play.toTable();
        // Key 5 is the rank 8, so pair 9 (key 6) wins and pair 5 (key 2) does not. A six-card run
        // cannot answer a five-card one, nor a triple a pair.
        assertEquals(2, play(play, "9 9", 2, 2, 5));
        assertEquals(0, play(play, "5 5", 2, 2, 5));
        assertEquals(0, play(play, "4 5 6 7 8 9", 6, 5, 5));
        assertEquals(0, play(play, "9 9 9", 2, 2, 5));
        // A bomb beats any non-bomb, and between bombs the higher rank wins: key 3 over 2, but not
        // key 1. The rocket beats a bomb and nothing beats it.
        assertEquals(13, play(play, "3 3 3 3", 6, 5, 11));
        assertEquals(13, play(play, "6 6 6 6", 13, 4, 2));
        assertEquals(0, play(play, "4 4 4 4", 13, 4, 2));
        assertEquals(14, play(play, "x X", 13, 4, 12));
        assertEquals(0, play(play, "2 2 2 2", 14, 2, 14));
    }

    @Test
    public void bombsAndSpringsDoubleTheStakeAndLosersPayHalf() throws Exception {
        Play play = Play.toTable();
        play.becomeLandlord();
        play.hand(0, "3 3 3 3 4");
        play.hand(1, "5 6");
        play.hand(2, "7 8");
        play.press(Play.FIRE, Play.RIGHT, Play.FIRE, Play.RIGHT, Play.FIRE, Play.RIGHT, Play.FIRE, Play.SOFT_LEFT);
        play.frames(30);
        play.press(Play.FIRE, Play.SOFT_LEFT);
        // The bomb doubles the stake of 10 to 20, and the spring doubles it again to 40; the saved
        // value at 4 then reads 140.
        assertEquals(40, Play.get(play.board(), "stake"));
        assertEquals(140, GameCanvas.readBits(4, 0));

        play.frames(31);
        play.press(Play.FIRE);
        // Seat 1 is made landlord and plays its last card on its own turn. The player, now a
        // farmer, pays half the stake of 20, so the saved value at 4 falls from 140 to 130.
        Board board = play.board();
        Play.set(board, "landlord", 1);
        Play.set(board, "phase", 2);
        Play.set(board, "turn", 1);
        Play.set(board, "lastSeat", 1);
        play.hand(1, "5");
        play.frames(12);
        assertEquals(20, Play.get(board, "stake"));
        assertEquals(130, GameCanvas.readBits(4, 0));
        assertEquals(1, GameCanvas.readBits(1540, 0));
        assertEquals(0, GameCanvas.readBits(2052, 0));
    }

    /** Seat 1 answers the player's play given (landlord the seat given): the cards it plays, or "pass". */
    private static String answer(Play play, String ranks, int tableType, int tableSize, int tableKey, int landlord) throws Exception {
        // lastSeat 0 puts the player's play on the table for seat 1, and delay 0 lets seat 1 move
        // on the first painted frame. A negative shownSize is read as a pass.
        Board board = play.board();
        Play.set(board, "phase", 2);
        Play.set(board, "landlord", landlord);
        Play.set(board, "turn", 1);
        Play.set(board, "lastSeat", 0);
        Play.set(board, "tableType", tableType);
        Play.set(board, "tableSize", tableSize);
        Play.set(board, "tableKey", tableKey);
        board.delay = 0;
        play.hand(1, ranks);
        play.frames(1);
        int size = ((int[]) Play.get(board, "shownSize"))[1];
        int[] shown = ((int[][]) Play.get(board, "shown"))[1];
        String played = size < 0 ? "pass" : "";
        for (int i = 0; i < size; i++) {
            played += (i > 0 ? " " : "") + shown[i];
        }
        return played;
    }

    @Test
    public void computerPlaysItsWeakestWinningCombination() throws Exception {
        Play play = Play.toTable();
        // Cards are numbered rank * 4 + suit: 4 is 4 to 7, 5 is 8 to 11, 6 is 12 to 15.
        assertEquals("12", answer(play, "3 6 6 9 X", 1, 1, 2, 0));
        // No pair beats a pair of aces (key 11), so the bomb of 5s, cards 8 to 11, answers.
        assertEquals("8 9 10 11", answer(play, "3 3 5 5 5 5 9", 2, 2, 11, 0));
        // Only the rocket beats a bomb of 2s: jokers are numbered 39 plus their rank index, so 52
        // and 53.
        assertEquals("52 53", answer(play, "3 x X", 13, 4, 12, 0));
        assertEquals("pass", answer(play, "3 9 10", 6, 5, 6, 0));
        // With seat 2 as landlord, seats 0 and 1 are partners, and seat 1 passes even though its A
        // would beat the 5.
        assertEquals("pass", answer(play, "3 A", 1, 1, 2, 2));
        assertEquals("4 5", answer(play, "4 4 7 9", 0, 0, 0, 0));
    }
}
