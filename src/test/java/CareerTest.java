/*
 * Drives the career side of the MIDlet through Emulator, from the main menu into the profile list
 * and on, and checks what lands in the selected profile's StatTable. Each test begins from fresh
 * records with toMainMenu, moves between screens by pressing keys and waiting for the expected
 * hud.state, and reads texts and fields by reflection. The helpers expect particular starting
 * states: toCareer the main menu, newProfile the profile list. One test ends the MIDlet and
 * restarts it on the kept in-memory records to show that a profile is still there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Career: profiles, money matches, entry checks, codes, deletion and saved progress. */
public class CareerTest {

    /**
     * Runs after every test, failed ones included, so no MIDlet is left running into the next
     * test.
     */
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Returns the selected slot's StatTable itself, so a set here changes the profile the game
     * uses; among its fields, 8 holds the balance and 14 the difficulty.
     */
    private static StatTable profile() {
        GameScreen play = Emulator.game().progress;
        return play.slots[play.selectedSlot];
    }

    /** From the main menu: play, career, then the profile list (state 50). */
    private static void toCareer() throws Exception {
        Emulator.pickRow(0);
        Emulator.waitState(9);
        Emulator.pickRow(1);
        Emulator.waitState(50);
    }

    /** On the profile list: new profile, difficulty row, then done, into the profile menu. */
    private static void newProfile(int difficulty) throws Exception {
        // New profile is the last row of the list, as the asserted rows show, so UP reaches it
        // however many profiles sit above it.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(57);
        // The picked row becomes the profile's difficulty in field 14: row 1 reads back 1, and row
        // 2 reads back 2 after a restart.
        Emulator.pickRow(difficulty);
        Emulator.waitState(64);
        Emulator.pickRow(0);
        Emulator.waitState(51);
    }

    /** Makes C1 (easy) and C2 of the given difficulty and comes back to the profile list. */
    private static void twoProfiles(int difficulty) throws Exception {
        Emulator.toMainMenu(true);
        toCareer();
        // Profiles are named in creation order, so this one is listed as C1 and the next as C2.
        newProfile(0);
        // SOFT_LEFT leaves the profile menu (51) for the list (50), where newProfile must start.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(50);
        newProfile(difficulty);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(50);
    }

    @Test
    public void aNewProfilePlaysAMoneyMatchForItsStake() throws Exception {
        Emulator.toMainMenu(true);
        toCareer();
        assertEquals(Arrays.asList("New profile"), Emulator.rows());
        newProfile(1);
        assertEquals("C1: $1000", Emulator.title());
        assertEquals(1, profile().get(14));

        // Money match is row 0 while the profile has money; state 77 chooses the location and 73
        // the board.
        Emulator.pickRow(0);
        Emulator.waitState(77);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(73);
        // One RIGHT on the board screen sets mode 2, which the wait calls 301.
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("301", () -> Emulator.game().progress.game.mode == 2 && Emulator.game().hud.state == 73);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(74);
        assertEquals(Emulator.text(193), Emulator.message());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(103);
        // The stake is $15: a win leaves 1000 + 15 = 1015 and a loss 1000 - 15 = 985, as checked
        // at the end.
        assertTrue(Emulator.message(), Emulator.message().contains("$15"));
        Emulator.key(Emulator.SOFT_RIGHT);

        GameScreen play = Emulator.game().progress;
        // State 70 is the result the play screen stops on; HINTED throws aimed darts rather than
        // wild ones.
        Emulator.playUntil(() -> Emulator.game().currentScreen instanceof GameScreen && Emulator.playState() == 70,
                Emulator.HINTED);
        // Seat 0 is the profile's player, so chosen 0 means the profile won; turns[0] is the dart
        // count the results page and stats show.
        boolean won = play.game.chosen == 0;
        int darts = play.game.turns[0];
        Emulator.key(Emulator.FIRE);
        // The condition itself dismisses the results page: once state 99 is idle it checks the
        // profile's row and presses SOFT_RIGHT, then polls until the profile menu is back with no
        // change queued.
        Emulator.waitFor("the profile menu", () -> {
            int state = Emulator.game().hud.state;
            if (state == 99 && Emulator.game().nextScreen == null && Emulator.game().screenState == 0) {
                assertTrue(Emulator.message(), Emulator.message().contains("C1  " + darts + " <--"));
                Emulator.key(Emulator.SOFT_RIGHT);
            }
            return state == 51 && Emulator.game().nextScreen == null;
        });
        // Field 8 is the balance, 10 the matches played, 11 the wins, and 2 the darts of a won
        // match, staying 0 on a loss.
        assertEquals(won ? 1015 : 985, profile().get(8));
        assertEquals(1, profile().get(10));
        assertEquals(won ? 1 : 0, profile().get(11));
        assertEquals(won ? darts : 0, profile().get(2));
        assertEquals("C1: $" + (won ? 1015 : 985), Emulator.title());
    }

    @Test
    public void entriesBeyondTheBalanceAreRefused() throws Exception {
        Emulator.toMainMenu(true);
        toCareer();
        newProfile(0);
        // The arena's money matches start at $1500.
        Emulator.pickRow(0);
        Emulator.waitState(77);
        // One LEFT from the starting location reaches location 2, the arena.
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor("the arena", () -> Emulator.game().progress.location == 2 && Emulator.game().hud.state == 77);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(76);
        // The refusal names the $1000 balance and the $1500 entry it falls short of; FIRE returns
        // to the location screen without entering.
        assertEquals(Emulator.text(78) + "$1000" + Emulator.text(79) + "$1500" + Emulator.text(82), Emulator.message());
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(77);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(51);

        // The club's tournaments start at $2500.
        Emulator.pickRow(1);
        Emulator.waitState(78);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("the club", () -> Emulator.game().progress.location == 1 && Emulator.game().hud.state == 78);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(85);
        // The club's $2500 entry is also above $1000, so state 85 refuses it and SOFT_LEFT goes
        // back.
        assertTrue(Emulator.message(), Emulator.message().contains("$2500"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(78);
        Emulator.key(Emulator.LEFT);
        // The pub, location 0, is one LEFT back from the club; its $250 entry fits the balance, so
        // the flow goes on to state 81 with mode 2 set.
        Emulator.waitFor("the pub", () -> Emulator.game().progress.location == 0 && Emulator.game().hud.state == 78);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(81);
        assertEquals(Emulator.text(211), Emulator.message());
        assertEquals(2, Emulator.game().progress.game.mode);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(104);
        assertTrue(Emulator.message(), Emulator.message().contains("$250"));
    }

    @Test
    public void codesAreCheckedAndTheProfileIsThereAfterARestart() throws Exception {
        Emulator.toMainMenu(true);
        toCareer();
        newProfile(2);
        // Row 4 of the profile menu is Options, state 64, whose rows are asserted next.
        Emulator.pickRow(4);
        Emulator.waitState(64);
        assertEquals(Arrays.asList("Balance", "Get money", "Delete profile", "Enter code"), Emulator.rows());
        Emulator.pickRow(3);
        Emulator.waitState(70);
        // A wrong code gives the refusal in state 71; FIRE goes back to the keypad for another
        // try.
        Emulator.type("darts");
        Emulator.waitState(71);
        assertEquals(Emulator.text(74), Emulator.message());
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(70);
        Emulator.type("gs60darts");
        Emulator.waitState(72);
        // The accepted code adds 500 to the balance: 1000 becomes 1500.
        assertEquals(1500, profile().get(8));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(64);
        // Its last row is Enter code, now disabled.
        MenuItem codeRow = (MenuItem) ((java.util.Vector<?>) Emulator.field(Emulator.game().currentScreen, "items")).lastElement();
        assertFalse("a used code cannot be entered again", codeRow.enabled);
        Emulator.pickRow(0);
        Emulator.waitState(67);
        assertTrue(Emulator.message(), Emulator.message().contains("$1500"));

        // SOFT_LEFT walks back through options, profile menu, profile list, play menu and main
        // menu to state 34, where SOFT_RIGHT ends the MIDlet.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(64);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(51);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(50);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(9);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        gs60cpd before = Emulator.game();
        Emulator.key(Emulator.SOFT_RIGHT);
        // Emulator treats a null hud as an ended MIDlet, so this waits on the old instance.
        Emulator.waitFor("the MIDlet to end", () -> before.hud == null);

        // toMainMenu always starts on fresh records, so the restart is done by hand: start keeps
        // the in-memory record stores, and DOWN, FIRE answer the sound question with sound on as
        // toMainMenu(true) does.
        Emulator.start(true);
        Emulator.skipToSoundQuestion();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6);
        toCareer();
        // The list rebuilt from the records shows the profile with the balance the code gave it.
        assertEquals(Arrays.asList("C1: $1500", "New profile"), Emulator.rows());
        Emulator.pickRow(0);
        Emulator.waitState(51);
        // Both fields come back from the records, 14 holding the difficulty 2 picked when the
        // profile was made.
        assertEquals(2, profile().get(14));
        assertEquals(1, profile().get(15));
    }

    @Test
    public void profilesStayInNameOrderAndOneCanBeDeleted() throws Exception {
        // C1 is made easy and C2 at difficulty 3; both start at $1000.
        twoProfiles(3);
        assertEquals(Arrays.asList("C1: $1000", "C2: $1000", "New profile"), Emulator.rows());

        // Stats from the profile menu step between the two profiles.
        Emulator.pickRow(1);
        Emulator.waitState(51);
        // Row 2 of the profile menu is Stats, state 90, titled with the profile's name.
        Emulator.pickRow(2);
        Emulator.waitState(90);
        assertEquals("C2", Emulator.title());
        assertTrue(Emulator.message(), Emulator.message().startsWith(Emulator.text(19) + " " + Emulator.text(52)));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(51);

        Emulator.pickRow(4);
        Emulator.waitState(64);
        // Options row 2 is Delete profile; SOFT_RIGHT asks for confirmation in state 66, and FIRE
        // deletes and returns to the list.
        Emulator.pickRow(2);
        Emulator.waitState(65);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(66);
        assertEquals(Emulator.text(77), Emulator.message());
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(50);
        assertEquals(Arrays.asList("C1: $1000", "New profile"), Emulator.rows());
        // C2 sat in slot 1, which is now empty.
        assertFalse(Emulator.game().progress.slots[1].hasText());
    }

    @Test
    public void aBrokeProfileGetsMoneyAndTrophiesShowTheWonOnes() throws Exception {
        Emulator.toMainMenu(true);
        toCareer();
        newProfile(0);
        // With the balance at 10 and field 16 at 1, the trophies check below finds an image loaded
        // for index 1 only.
        profile().set(8, 10);
        profile().set(16, 1);
        // The menu on screen was built before these sets, so row 4 is still Options; going there
        // and back rebuilds the profile menu, which now begins with Get money.
        Emulator.pickRow(4);
        Emulator.waitState(64);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(51);
        assertEquals(Arrays.asList("Get money", "Money match", "Tournament", "Stats", "Trophies", "Options"),
                Emulator.rows());
        // Get money takes a broke profile back to $1000: the page names the current $10, and after
        // confirming the balance reads 1000.
        Emulator.pickRow(0);
        Emulator.waitState(68);
        assertTrue(Emulator.message(), Emulator.message().contains("$10"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(69);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(51);
        assertEquals(1000, profile().get(8));

        // With Get money first the rows shift down one, so Trophies is row 3.
        Emulator.pickRow(3);
        Emulator.waitState(61);
        gs60cpd game = Emulator.game();
        assertEquals(0, game.trophyIndex);
        assertTrue(Emulator.message().startsWith(Emulator.text(54) + "\\" + Emulator.text(129)));
        // Images can arrive after the screen is up, hence the waits; at first only the won entry
        // has one.
        Emulator.waitFor("the won trophy", () -> game.trophyImages[1] != null);
        assertEquals(null, game.trophyImages[0]);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("the next trophy", () -> game.trophyIndex == 1 && game.hud.state == 61
                && game.trophyImages[0] != null);
        // Two LEFTs go from 1 to 0 and then wrap to 8.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor("the last trophy", () -> game.trophyIndex == 8 && game.hud.state == 61);
    }

    @Test
    public void profileStatsFromTheMainMenuStepThroughTheProfiles() throws Exception {
        twoProfiles(1);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(9);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
        // From the main menu, row 2 leads to state 25, whose row 0 shows profile stats in state
        // 26.
        Emulator.pickRow(2);
        Emulator.waitState(25);
        Emulator.pickRow(0);
        Emulator.waitState(26);
        assertEquals("C1", Emulator.title());
        // RIGHT and LEFT step through the profiles and wrap at both ends: C1, C2, back to C1, then
        // LEFT to C2.
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("the next profile", () -> Emulator.game().hud.state == 26 && "C2".equals(Emulator.title()));
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("back to the first", () -> Emulator.game().hud.state == 26 && "C1".equals(Emulator.title()));
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor("the last profile", () -> Emulator.game().hud.state == 26 && "C2".equals(Emulator.title()));
        assertTrue(Emulator.message().contains(Emulator.text(220) + "$1000"));
    }
}
