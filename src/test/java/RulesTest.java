/*
 * Checks the scoring rules of each DartGame board mode, the throw that sets the playing order, and
 * GameScreen's handling of finished games, profiles and record tables. It calls their methods
 * directly instead of going through the menus. One game is started for the whole class and shared:
 * each board test builds its own DartGame bound to that game and its progress, while the
 * GameScreen tests all work on that one progress object, so they reset the slots they use before
 * filling them. Each handleHit call returns a bit set, and the tests mask out just the bits a rule
 * is meant to set or clear.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of each board (DartGame), the throwing order and the record tables, run on the
 * program's own classes inside the started MIDlet, which supplies the texts and sine table.
 */
public class RulesTest {

    /**
     * Multiplier codes for handleHit, one bit each; MISS is always paired with value 0, and the
     * order throws pass 0 instead of any code.
     */
    private static final int SINGLE = 1;
    private static final int OUTER_SINGLE = 2;
    private static final int DOUBLE = 4;
    private static final int TREBLE = 8;
    private static final int INNER_BULL = 16;
    private static final int OUTER_BULL = 32;
    private static final int MISS = 64;

    private static gs60cpd game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.toMainMenu(true);
    }

    @AfterClass
    public static void stopGame() {
        Emulator.stop();
    }

    /**
     * Sets mode and player count before reset; the tests rely on this order for the starting
     * values, such as 301 in mode 2 and target 1 in mode 7.
     */
    private static DartGame board(int mode, int players) {
        DartGame board = new DartGame();
        board.bind(game, game.progress);
        board.mode = mode;
        board.playerCount = players;
        board.reset();
        return board;
    }

    /**
     * Throws one dart with the three trailing arguments at 0; the order tests use the first of
     * them as a distance, and the target test uses the last two as the landing x and y, all
     * shifted left by 14.
     */
    private static int hit(DartGame board, int value, int multiplier) {
        return board.handleHit(value, multiplier, 0, 0, 0);
    }

    @Test
    public void x01StartsOnADoubleBustsBackAndFinishesOnADouble() {
        DartGame board = board(2, 1);
        assertEquals(301, board.scores[0]);
        // Before the opening double nothing counts, so the score stays at 301 and bit 1 stays
        // clear.
        int flags = hit(board, 20, SINGLE);
        assertEquals("only a double starts the count", 301, board.scores[0]);
        assertEquals(0, flags & 1);
        hit(board, 20, DOUBLE);
        assertEquals(261, board.scores[0]);
        flags = hit(board, 20, TREBLE);
        assertEquals(201, board.scores[0]);
        assertEquals("three darts end the turn", 8, flags & 8);
        assertEquals(1, board.round);
        // Three more trebles: 201 - 3 * 60 leaves 21.
        hit(board, 20, TREBLE);
        hit(board, 20, TREBLE);
        hit(board, 20, TREBLE);
        assertEquals(21, board.scores[0]);

        // 21 - 20 leaves 1, which cannot be finished on a double, so the dart busts; the mask
        // checks that bits 0x20 and 0x08 are set and 0x01 is clear.
        flags = hit(board, 20, SINGLE);
        assertEquals("a bust goes back to the turn's start", 21, board.scores[0]);
        assertEquals(0x28, flags & 0x29);
        assertEquals("a bust ends the turn", 3, board.round);
        // The next turn's first dart takes 21 to 20, so a single 20 would reach zero on a single.
        hit(board, 1, SINGLE);
        flags = hit(board, 20, SINGLE);
        assertEquals("zero on a single is a bust", 21, board.scores[0]);
        assertEquals(0x20, flags & 0x22);

        // Again 21 goes to 20, then double 10 finishes exactly: bit 2 is set and chosen names
        // player 0.
        hit(board, 1, SINGLE);
        flags = hit(board, 10, DOUBLE);
        assertEquals(0, board.scores[0]);
        assertEquals(2, flags & 2);
        assertEquals(0, board.chosen);

        // Mode 3 with 50 as both score and baseline, so one inner bull, counted as double 25,
        // checks out.
        DartGame bull = board(3, 1);
        bull.scores[0] = 50;
        bull.baseline = 50;
        assertEquals("the inner bull is a double 25", 2, hit(bull, 25, INNER_BULL) & 2);
    }

    @Test
    public void cricketCountsMarksScoresOnOpenNumbersAndWinsWhenAllAreClosed() {
        DartGame board = board(1, 2);
        // Clearing revealing skips the order throw, so the first dart already scores for player 0.
        board.revealing = false;
        // Marks count the hits still needed to close a number, starting at 3 and indexed from 20
        // at 0 down to the bull at 6: a treble 20 takes marks[0][0] from 3 to 0.
        int flags = hit(board, 20, TREBLE);
        assertEquals(0, board.marks[0][0]);
        assertEquals(0x400, flags & 0x400);
        // Double 19 leaves one mark; the 14 is the third dart, ending the turn and moving cursor
        // to player 1.
        hit(board, 19, DOUBLE);
        assertEquals(1, board.marks[0][1]);
        flags = hit(board, 14, SINGLE);
        assertEquals("below 15 counts nothing", 0x200, flags & 0x200);
        assertEquals(1, board.cursor);

        // Player 1's single 20 leaves 2 marks, so 20 stays open for them.
        hit(board, 20, SINGLE);
        assertEquals(2, board.marks[1][0]);
        hit(board, 0, MISS);
        hit(board, 0, MISS);
        // Player 0's double on the closed 20 adds 2 * 20 = 40.
        flags = hit(board, 20, DOUBLE);
        assertEquals("a closed number scores while a rival has it open", 40, board.scores[0]);
        assertEquals(0x1000, flags & 0x1000);
        hit(board, 0, MISS);
        hit(board, 0, MISS);

        // Player 1 closes 20 with a double, so the next 20 from player 0 scores for nobody.
        hit(board, 20, DOUBLE);
        hit(board, 0, MISS);
        hit(board, 0, MISS);
        flags = hit(board, 20, SINGLE);
        assertEquals("nobody scores on a number all have closed", 40, board.scores[0]);
        assertEquals(0x800, flags & 0x800);

        // The inner bull takes the bull from 3 marks to 1 and the outer one to 0, ending player
        // 0's turn on its third dart.
        flags = hit(board, 25, INNER_BULL);
        assertEquals("the inner bull is two marks", 1, board.marks[0][6]);
        hit(board, 25, OUTER_BULL);
        assertEquals(0, board.marks[0][6]);
        int[] others = {19, 18, 17, 16, 15};
        // Misses fill player 1's turns whenever the cursor has left player 0, so player 0 throws
        // T19, T18 and T17, then T16 and T15, closing every number while 40 to 0 ahead and
        // winning.
        for (int number : others) {
            if (board.cursor != 0) {
                hit(board, 0, MISS);
                hit(board, 0, MISS);
                hit(board, 0, MISS);
            }
            flags = hit(board, number, TREBLE);
        }
        assertEquals(2, flags & 2);
        assertEquals(0, board.chosen);
    }

    @Test
    public void cricketAimOnceAllAreClosedGoesToTheRivalsOpenNumberThenTheBull() {
        DartGame open = board(1, 3);
        open.revealing = false;
        // The aim of a fresh board, where player 0 still has every number open, serves as the
        // point of the 20.
        open.pickTarget(0, 0, 0);
        DartGame closed = board(1, 3);
        closed.revealing = false;
        // Player 0 gets 60 points and every number closed, while both rivals still have everything
        // open.
        closed.scores[0] = 60;
        Arrays.fill(closed.marks[0], 0);
        closed.pickTarget(0, 0, 0);
        assertArrayEquals("the rival's 20", new int[] {open.hitX, open.hitY}, new int[] {closed.hitX, closed.hitY});
        // Closing player 1's numbers as well moves the aim to the bull at (0, 0), even though
        // player 2 still has everything open.
        Arrays.fill(closed.marks[1], 0);
        closed.pickTarget(0, 0, 0);
        assertArrayEquals("the bull", new int[] {0, 0}, new int[] {closed.hitX, closed.hitY});
    }

    @Test
    public void roundTheClockMovesOnlyOnTheNextNumberAndEndsPastTwenty() {
        DartGame board = board(7, 1);
        assertEquals(1, board.scores[0]);
        // A 2 while the target is 1 is ignored; the right number moves the target by one whatever
        // its multiplier, so treble 1 gives 2, not 4.
        hit(board, 2, SINGLE);
        assertEquals(1, board.scores[0]);
        hit(board, 1, TREBLE);
        assertEquals(2, board.scores[0]);
        // Setting the target to 20 lets one single 20 end the game.
        board.scores[0] = 20;
        int flags = hit(board, 20, SINGLE);
        assertEquals(2, flags & 2);
        assertEquals(0, board.chosen);
    }

    @Test
    public void countUpScoresTheRoundsNumberThenBullsAndTheHighestWinsAfterNine() {
        DartGame board = board(4, 2);
        board.revealing = false;
        // Round counts from 0 and aims at round + 1: single 1 and double 1 score 1 + 2 = 3, and
        // the treble 2 misses the number and adds nothing.
        hit(board, 1, SINGLE);
        hit(board, 1, DOUBLE);
        hit(board, 2, TREBLE);
        assertEquals(3, board.scores[0]);
        assertEquals(Emulator.text(143), board.text.toString());
        hit(board, 1, TREBLE);
        assertEquals(3, board.scores[1]);
        hit(board, 0, MISS);
        hit(board, 0, MISS);

        // Round 9 is the tenth round, where only the bull scores: inner plus outer bull take 3 to
        // 6.
        board.round = 9;
        hit(board, 10, TREBLE);
        assertEquals("from round 10 only the bull counts", 3, board.scores[0]);
        hit(board, 25, INNER_BULL);
        hit(board, 25, OUTER_BULL);
        assertEquals(6, board.scores[0]);
        // Player 1 ends the last round with an outer bull and two misses, after which player 0
        // leads and wins.
        hit(board, 25, OUTER_BULL);
        hit(board, 0, MISS);
        int flags = hit(board, 0, MISS);
        assertEquals(2, flags & 2);
        assertEquals(0, board.chosen);

        // Three players go into the last round on 5, 5 and 4; nine misses, three each, end it with
        // a tie at the top.
        DartGame tie = board(4, 3);
        tie.revealing = false;
        tie.round = 9;
        tie.scores[0] = 5;
        tie.scores[1] = 5;
        tie.scores[2] = 4;
        for (int i = 0; i < 8; i++) {
            hit(tie, 0, MISS);
        }
        flags = hit(tie, 0, MISS);
        assertEquals("a tie plays on", 0, flags & 2);
        assertFalse("the lower score is out", tie.active[2]);
        assertTrue(tie.active[0] && tie.active[1]);
    }

    @Test
    public void golfKeepsTheLastDartAndTheLowestTotalWinsAfterNineHoles() {
        // Hole 1: the single 1 counts 3 strokes, a treble 7 misses the hole for 5, and the outer
        // single 1 counts 4; each dart replaces the last.
        DartGame board = board(5, 1);
        hit(board, 1, SINGLE);
        assertEquals(3, board.scores[0]);
        int flags = hit(board, 7, TREBLE);
        assertEquals("a miss of the hole is 5", 5, board.scores[0]);
        assertEquals(0x80, flags & 0x80);
        flags = hit(board, 1, OUTER_SINGLE);
        assertEquals("only the last dart counts", 4, board.scores[0]);
        assertEquals(1, board.round);
        flags = hit(board, 2, DOUBLE);
        assertEquals("a hole in one ends the turn", 5, board.scores[0]);
        assertEquals(0x48, flags & 0x48);
        assertEquals(2, board.round);
        // Each double is a hole in one that ends the turn, so one dart per hole covers holes 3 to
        // 8.
        for (int hole = 3; hole < 9; hole++) {
            hit(board, hole, DOUBLE);
        }
        // On hole 9 a treble does not end the turn; the third dart, another treble, ends the game
        // with 4 + 1 + six holes of 1 + 2.
        flags = hit(board, 9, TREBLE);
        assertEquals(0, flags & 2);
        hit(board, 0, MISS);
        flags = hit(board, 9, TREBLE);
        assertEquals(2, flags & 2);
        assertEquals(0, board.chosen);
        assertEquals(4 + 1 + 6 + 2, board.scores[0]);

        // Two players on the last hole: player 0 holes in one, and player 1's last dart is a
        // treble worth 2, so player 0 has the lower total.
        DartGame two = board(5, 2);
        two.revealing = false;
        two.round = 8;
        hit(two, 9, DOUBLE);
        hit(two, 0, MISS);
        hit(two, 0, MISS);
        flags = hit(two, 9, TREBLE);
        assertEquals("the lowest total wins", 2, flags & 2);
        assertEquals(0, two.chosen);
    }

    @Test
    public void targetScoresNearTheTargetAndNeverGoesBelowZero() {
        DartGame board = board(0, 1);
        // A landing at (200, 0), shifted by 14, scores nothing and leaves bit 1 clear.
        int flags = board.handleHit(0, MISS, 0, 200 << 14, 0);
        assertEquals(0, board.scores[0]);
        assertEquals(0, flags & 1);
        // A landing 10 units right of the anchor scores 2, sets bit 1 and touched, and moves the
        // target.
        flags = board.handleHit(0, MISS, 0, board.anchorX + (10 << 14), board.anchorY);
        assertEquals(2, board.scores[0]);
        assertEquals(1, flags & 1);
        assertTrue(board.touched);
        assertTrue("a new target is drawn", board.targetX != board.anchorX || board.targetY != board.anchorY);
    }

    @Test
    public void theOrderThrowPutsTheClosestFirstOrLastInCountUpAndGolf() {
        DartGame board = board(2, 3);
        assertTrue(board.revealing);
        // Order throws at distances 60, 2 and 30 for players 0, 1 and 2; the third one ends the
        // reveal with bits 0x08 and 0x10 set and orders closest first: 1, 2, 0.
        board.handleHit(0, 0, 60 << 14, 0, 0);
        board.handleHit(0, 0, 2 << 14, 0, 0);
        int flags = board.handleHit(0, 0, 30 << 14, 0, 0);
        assertEquals(0x18, flags & 0x18);
        assertFalse(board.revealing);
        assertArrayEquals(new int[] {1, 2, 0}, new int[] {board.order[0], board.order[1], board.order[2]});

        // In golf the same throws give the reverse, farthest first: 0 (60), 2 (30), 1 (2).
        DartGame golf = board(5, 3);
        golf.handleHit(0, 0, 60 << 14, 0, 0);
        golf.handleHit(0, 0, 2 << 14, 0, 0);
        golf.handleHit(0, 0, 30 << 14, 0, 0);
        assertArrayEquals(new int[] {0, 2, 1}, new int[] {golf.order[0], golf.order[1], golf.order[2]});
    }

    /** A profile in slot 0 after a finished game against opponent 3, won by player winner. */
    private static GameScreen finishedGame(int gameMode, int winner) throws Exception {
        // Sets up the shared progress object as after a game: slot 0 emptied and named, ranks[0]
        // at -1 and ranks[1] at the opponent, and the winner in game.chosen; pendingSave is
        // private, so it is set by reflection.
        GameScreen play = game.progress;
        play.slots[0].reset();
        play.slots[0].text.append("ZED");
        play.selectedSlot = 0;
        play.data = null;
        play.gameMode = gameMode;
        play.ranks[0] = -1;
        play.ranks[1] = 3;
        play.game.chosen = winner;
        Emulator.setField(play, "pendingSave", true);
        return play;
    }

    @Test
    public void aMoneyMatchMovesTheBalanceByTheOpponentsStake() throws Exception {
        // A win against opponent 3 moves slot field 8 from 1000 to 1060, a stake of 60.
        GameScreen play = finishedGame(2, 0);
        play.updateScore();
        assertEquals(1000 + 60, play.slots[0].get(8));
        assertEquals(60, play.slots[0].get(9));
        assertEquals(1, play.slots[0].get(10));
        assertEquals(1, play.slots[0].get(11));
        play.updateScore();
        assertEquals("a result counts once", 1, play.slots[0].get(10));

        // A loss takes the 60 off instead: 1000 - 60 = 940.
        play = finishedGame(2, 1);
        play.updateScore();
        assertEquals(1000 - 60, play.slots[0].get(8));
        assertEquals(0, play.slots[0].get(9));
        assertEquals(0, play.slots[0].get(11));
    }

    @Test
    public void aTournamentIsBestOfThreeAndItsFinalPaysAndMarksItsTrophy() throws Exception {
        GameScreen play = finishedGame(3, 0);
        // At upgradeLevel 1 with no wins yet, a first win counts towards best of three and keeps
        // the same level for the next game.
        play.upgradeLevel = 1;
        play.winsA = 0;
        play.winsB = 0;
        play.rounds = 0;
        play.updateScore();
        assertEquals(1, play.winsA);
        assertTrue(play.statusText.toString().startsWith(Emulator.text(230)));
        assertEquals("the next game is set up", 1, play.upgradeLevel);

        // With winsA already 1, this win makes two and ends the tournament: 500 * 6 is paid at
        // level 1, and field 16 gets bit 1 << upgradeLevel as the trophy.
        play = finishedGame(3, 0);
        play.upgradeLevel = 1;
        play.winsA = 1;
        play.rounds = 2;
        play.updateScore();
        assertEquals(3, play.rounds);
        assertEquals(1000 + 500 * 6, play.slots[0].get(8));
        assertEquals(1, play.slots[0].get(12));
        assertEquals(1, play.slots[0].get(13));
        assertEquals(1 << 1, play.slots[0].get(16));
        assertEquals("a finished tournament", -1, play.upgradeLevel);
        assertTrue(play.statusText.toString().startsWith(Emulator.text(227)));

        // Losing the level 4 final still pays 5000 * 2 and marks bit 1 << 4.
        play = finishedGame(3, 1);
        play.upgradeLevel = 4;
        play.winsA = 0;
        play.winsB = 1;
        play.rounds = 2;
        play.updateScore();
        assertEquals("a lost final pays twice the fee", 1000 + 5000 * 2, play.slots[0].get(8));
        assertEquals(0, play.slots[0].get(13));
        assertEquals(1 << 4, play.slots[0].get(16));
        assertTrue(play.statusText.toString().startsWith(Emulator.text(228)));
    }

    @Test
    public void newProfilesAreKeptInNameOrder() throws Exception {
        GameScreen play = game.progress;
        // The slots are emptied before and after, since the progress object is shared with the
        // other tests.
        for (int i = 0; i < 4; i++) {
            play.slots[i].reset();
        }
        // Code 54 adds a profile; entered as CAT, ANN, BOB, they end up in name order, with
        // selectedSlot 1 pointing at the newly added BOB.
        game.hud.acceptText(54, new StringBuffer("CAT"));
        game.hud.acceptText(54, new StringBuffer("ANN"));
        game.hud.acceptText(54, new StringBuffer("BOB"));
        assertEquals(1, play.selectedSlot);
        assertEquals("ANN", play.slots[0].text.toString());
        assertEquals("BOB", play.slots[1].text.toString());
        assertEquals("CAT", play.slots[2].text.toString());
        // A taken name and an empty one are refused, signalled by selectedSlot -3 and -2.
        game.hud.acceptText(54, new StringBuffer("BOB"));
        assertEquals("a taken name", -3, play.selectedSlot);
        game.hud.acceptText(54, new StringBuffer());
        assertEquals("an empty name", -2, play.selectedSlot);
        for (int i = 0; i < 4; i++) {
            play.slots[i].reset();
        }
    }

    @Test
    public void recordsKeepFiveBestInOrderWithTiesBehind() {
        GameScreen play = game.progress;
        // Board 2 (301) on difficulty 0 starts with one record, 32 darts; fewer darts is better.
        int first = 5 * (0 + 4 * 2);
        assertEquals(32, play.getRecordScore(2, 0, 0));
        // Inserting 20, 40, 32 and 50 after the starting 32 fills the five places as 20, 32, 32
        // (CCC), 40, 50.
        play.insertRecord(20, new StringBuffer("AAA"), -1, 2, 0);
        play.insertRecord(40, new StringBuffer("BBB"), -1, 2, 0);
        play.insertRecord(32, new StringBuffer("CCC"), -1, 2, 0);
        play.insertRecord(50, new StringBuffer("DDD"), -1, 2, 0);
        assertEquals("AAA", play.recordName[first].toString());
        assertEquals(32, play.getRecordScore(2, 0, 1));
        assertEquals("a tie stays behind the older record", "CCC", play.recordName[first + 2].toString());
        assertEquals(40, play.getRecordScore(2, 0, 3));
        assertEquals(50, play.getRecordScore(2, 0, 4));
        assertTrue(play.recordNew[first]);
        // With the table full, a score equal to the worst cannot qualify because ties go behind;
        // 49 can, while 60 is not taken.
        assertFalse(play.canQualify(50, 2, 0));
        assertTrue(play.canQualify(49, 2, 0));
        play.insertRecord(60, new StringBuffer("EEE"), -1, 2, 0);
        assertEquals(50, play.getRecordScore(2, 0, 4));

        // Count up (board 4) keeps the highest first.
        assertEquals(12, play.getRecordScore(4, 0, 0));
        play.insertRecord(20, new StringBuffer("FFF"), -1, 4, 0);
        assertEquals(20, play.getRecordScore(4, 0, 0));
        assertEquals(12, play.getRecordScore(4, 0, 1));
        // clearFlags resets the new-record marks set by the inserts above.
        play.clearFlags();
        assertFalse(play.recordNew[first]);
    }
}
