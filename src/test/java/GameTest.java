/*
 * Plays quick and multiplayer games in the emulator, from the main menu through location, board
 * and settings screens into the play screen, and on to a result, a seating order or a pause. Menus
 * are walked by key presses, with a wait for each expected hud.state. Inside a game,
 * Emulator.playUntil presses through messages and hands each dart to a Thrower: WILD for quick
 * throws, HINTED or STEADY for aimed ones. Progress is checked on the DartGame held by the play
 * screen, through fields such as counts, scores, attempts and chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Quick games and multiplayer games, played in the emulator from the menu to the result. */
public class GameTest {

    /**
     * Ends the MIDlet after every test, failed ones included.
     */
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** From the board screen (state 38 or 43), steps right to the board and goes on. */
    private static void chooseBoard(int board, int boardState) throws Exception {
        // Each RIGHT advances the board by one from mode 0; the wait only sees the same screen
        // again, so the assertion below is what proves the steps landed.
        for (int i = 0; i < board; i++) {
            Emulator.key(Emulator.RIGHT);
            Emulator.waitFor("board " + (i + 1), () -> Emulator.game().hud.state == boardState);
        }
        assertEquals(board, Emulator.game().progress.game.mode);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    /** Main menu, play, quick game: location, board, then the settings list (state 39). */
    private static void toQuickGameSettings(int board) throws Exception {
        Emulator.toMainMenu(true);
        Emulator.pickRow(0);
        Emulator.waitState(9);
        // Row 0 of the play menu is quick game: state 37 picks the location and SOFT_RIGHT keeps
        // the one shown.
        Emulator.pickRow(0);
        Emulator.waitState(37);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(38);
        chooseBoard(board, 38);
        Emulator.waitState(39);
    }

    private static boolean onGameScreen() {
        return Emulator.game().currentScreen instanceof GameScreen;
    }

    /**
     * State 20 with an empty popupBody: the game waits for a dart and no message is in the way.
     */
    private static boolean aiming() throws Exception {
        return onGameScreen() && Emulator.playState() == 20
                && ((StringBuffer) Emulator.field(Emulator.game().progress, "popupBody")).length() == 0;
    }

    @Test
    public void quickGameAgainstTheComputerIsPlayedToItsResult() throws Exception {
        toQuickGameSettings(2);
        // The player count row takes left and right: two players means a computer opponent.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertEquals(Arrays.asList("Difficulty:", "Normal", "Players:", "2 players"), Emulator.rows());
        // FIRE starts the game; state 101 names the opponent, whose text id is 175 plus the play
        // screen's selectedItem.
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(101);
        GameScreen play = Emulator.game().progress;
        String opponent = Emulator.text(175 + play.selectedItem);
        assertTrue(Emulator.message(), Emulator.message().contains(opponent));
        Emulator.key(Emulator.SOFT_RIGHT);
        DartGame board = play.game;
        // The order throws come first, while revealing is set.
        Emulator.waitFor("the order throws", () -> onGameScreen() && board.revealing);

        // Play goes on past the order throws and the player's turn until the computer's count
        // reaches 3, a whole turn.
        Emulator.playUntil(() -> onGameScreen() && !board.revealing && board.counts[1] >= 3, Emulator.HINTED);
        assertTrue("the computer threw a turn", board.counts[1] >= 3);
        Emulator.playUntil(() -> onGameScreen() && Emulator.playState() == 70, Emulator.HINTED);
        // At state 70, chosen is the winner's seat, whose score has come down to 0.
        int winner = board.chosen;
        assertTrue(winner == 0 || winner == 1);
        assertEquals(0, board.scores[winner]);
        assertTrue(board.text.toString(), board.text.toString().startsWith(Emulator.text(123)));
        assertTrue(((StringBuffer) Emulator.field(play, "hintText")).toString().startsWith(play.names[winner].toString()));

        // FIRE leaves the result for state 95, where Main menu is row 1.
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(95);
        assertEquals(Arrays.asList("Rematch", "Main menu"), Emulator.rows());
        Emulator.pickRow(1);
        Emulator.waitState(6);
    }

    @Test
    public void multiplayerNamesAreTypedCheckedAndSeatedByTheOrderThrow() throws Exception {
        Emulator.toMainMenu(true);
        Emulator.pickRow(0);
        Emulator.waitState(9);
        // Row 2 of the play menu is multiplayer, with its own location, board and settings states,
        // 42 to 44.
        Emulator.pickRow(2);
        Emulator.waitState(42);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(43);
        chooseBoard(2, 43);
        Emulator.waitState(44);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        // RIGHT on the count row raises it; row 1 then reads 3.
        Emulator.key(Emulator.RIGHT);
        assertEquals("3", Emulator.rows().get(1));
        Emulator.key(Emulator.FIRE);

        Emulator.waitState(45);
        assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "Enter name"), Emulator.rows());
        // Row 4, Enter name, opens the keypad in state 48; a typed name seats player 1, so the
        // title moves on to player 2.
        Emulator.pickRow(4);
        Emulator.waitState(48);
        Emulator.type("ABC");
        Emulator.waitState(45);
        assertEquals("Name of player 2", Emulator.title());
        Emulator.pickRow(4);
        Emulator.waitState(48);
        // Done with nothing typed gives a refusal in state 49, and typing ABC again, a name
        // already seated, gives another.
        Emulator.tapKey(16, 3, 2);
        Emulator.waitState(49);
        assertEquals(Emulator.text(48), Emulator.message());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(48);
        Emulator.type("ABC");
        Emulator.waitState(49);
        assertEquals(Emulator.text(71), Emulator.message());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(45);
        // Picking a listed name seats it: P1 becomes player 2, and row 0 then gives P2, as the
        // summary in state 102 shows.
        Emulator.pickRow(0);
        Emulator.waitState(45);
        assertEquals("Name of player 3", Emulator.title());
        Emulator.pickRow(0);
        Emulator.waitState(102);
        assertTrue(Emulator.message(), Emulator.message().contains("ABC, P1,\\P2"));

        // The order throw: ABC throws 60 px from the bull, P1 at it and P2 30 px from it, so P1
        // throws first, then P2, then ABC.
        Emulator.key(Emulator.SOFT_RIGHT);
        GameScreen play = Emulator.game().progress;
        DartGame board = play.game;
        // Offsets are in screen pixels and shift by 14 into Q14 for aimAt: 60 px is 60 << 14 =
        // 983040.
        int[] offsets = {60, 0, 30};
        for (int player = 0; player < 3; player++) {
            Emulator.playUntil(GameTest::aiming, Emulator.WILD);
            // attempts counts the order throws made so far, so it equals the seat about to throw.
            assertEquals(player, board.attempts);
            Emulator.aimAt(20250624 + (offsets[player] << 14), 9142272);
            Emulator.STEADY.dart();
        }
        // State 5 shows the seating as popup text, the caption then the names in throwing order,
        // and the names array is reordered to match.
        Emulator.playUntil(() -> onGameScreen() && Emulator.playState() == 5, Emulator.WILD);
        assertEquals("P1", play.names[0].toString());
        assertEquals("P2", play.names[1].toString());
        assertEquals("ABC", play.names[2].toString());
        assertEquals(Emulator.text(161) + "\\P1\\P2\\ABC", Emulator.field(play, "popupBody").toString());
    }

    @Test
    public void aPausedQuickGameResumesAndContinuesFromTheMenu() throws Exception {
        toQuickGameSettings(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(101);
        Emulator.key(Emulator.SOFT_RIGHT);
        GameScreen play = Emulator.game().progress;
        DartGame board = play.game;
        // One hinted dart, then play on until aiming with attempts at 1; the score at that point
        // must survive both pauses below.
        Emulator.playUntil(GameTest::aiming, Emulator.WILD);
        Emulator.HINTED.dart();
        Emulator.playUntil(() -> aiming() && board.attempts == 1, Emulator.WILD);
        int score = board.scores[0];

        // The right soft key shows the score board; fire goes back to aiming.
        Emulator.key(Emulator.SOFT_RIGHT);
        // This is play state 10, the score board, not hud state 10.
        Emulator.waitFor("the score board", () -> Emulator.playState() == 10);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("aiming", GameTest::aiming);

        // Raw key -8 opens the pause menu, hud state 10; Resume returns to aiming with attempts
        // unchanged.
        Emulator.key(-8);
        Emulator.waitState(10);
        assertEquals(Arrays.asList("Resume", "Sound", "Help", "Main menu"), Emulator.rows());
        Emulator.pickRow(0);
        Emulator.waitFor("the game", () -> onGameScreen() && Emulator.playState() == 20);
        assertEquals(1, board.attempts);

        Emulator.key(-8);
        Emulator.waitState(10);
        // Main menu keeps the game: play, then quick game, offers Continue in state 40, which
        // comes back through the intro to aiming with the same attempts and score.
        Emulator.pickRow(3);
        Emulator.waitState(6);
        Emulator.pickRow(0);
        Emulator.waitState(9);
        Emulator.pickRow(0);
        Emulator.waitState(40);
        assertEquals(Arrays.asList("Continue", "New game"), Emulator.rows());
        Emulator.pickRow(0);
        Emulator.waitState(101);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the game", () -> onGameScreen() && Emulator.playState() == 20);
        assertEquals(1, board.attempts);
        assertEquals(score, board.scores[0]);
    }
}
