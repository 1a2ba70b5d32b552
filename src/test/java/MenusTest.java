/*
 * Drives the running game through its main menu with simulated keys and taps sent through
 * Emulator, then checks the reached menu state, the shown title, rows and message, and private
 * fields read by reflection. Every test starts from Emulator.toMainMenu, and tearDown stops the
 * emulator so the next test gets a fresh game. Each input is followed by waitState or waitFor,
 * which block until the menu has moved to the expected state, so no assertion reads a screen that
 * has not changed yet. Where no change is expected, a short sleep is used instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The main menu's jobs: sound settings, help, stats, high scores and exit. */
public class MenusTest {

    /**
     * Runs after each test so the next one starts a new game rather than from the menu state this
     * one left.
     */
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Reads a field of the game's sounds object by name, boxed, so it can be compared with Boolean
     * or String values.
     */
    private static Object sound(String name) throws Exception {
        return Emulator.field(Emulator.game().sounds, name);
    }

    @Test
    public void soundChoiceTurnsMusicAndEffectsOnAndOff() throws Exception {
        // With sound off at the start, no music path is loaded yet.
        Emulator.toMainMenu(false);
        assertEquals(false, sound("soundEnabled"));
        assertNull("no music while sound is off", sound("musicPath"));
        Emulator.tapRow(1);
        Emulator.waitState(20);
        Emulator.tapRow(0);
        Emulator.waitState(22);
        // On opening, the choice list marks the current setting, row 1 (Off); picking row 0 then
        // turns both sound and music on.
        assertEquals(1, Emulator.field(Emulator.game().currentScreen, "groupIndex"));
        Emulator.pickRow(0);
        Emulator.waitState(20);
        assertEquals(true, sound("soundEnabled"));
        assertEquals(true, sound("musicEnabled"));
        // The music path is checked after the left soft key has led back to the main menu, state
        // 6.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
        assertEquals("/m_music", sound("musicPath"));
    }

    @Test
    public void showHintsAgainClearsTheSeenHints() throws Exception {
        gs60cpd game = Emulator.toMainMenu(true);
        // Sets the low 23 bits of progress.score, where the test expects the seen hints to be
        // kept, so that the reset to 0 by the sound menu's second row shows.
        game.progress.score = 0x7fffff;
        Emulator.pickRow(1);
        Emulator.waitState(20);
        Emulator.pickRow(1);
        Emulator.waitState(21);
        assertEquals(0, game.progress.score);
        assertEquals(Emulator.text(100), Emulator.message());
        // The right soft key dismisses the message back to the sound menu, state 20.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(20);
    }

    @Test
    public void exitAsksThenSavesAndEndsAndARestartReadsTheSave() throws Exception {
        gs60cpd game = Emulator.toMainMenu(false);
        // The left soft key on the main menu opens the exit question, state 34.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        assertEquals(Emulator.text(95), Emulator.message());
        // Key code -8 backs out of the question to the main menu; only the second attempt
        // confirms, with the right soft key.
        Emulator.key(-8);
        Emulator.waitState(6);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        Emulator.key(Emulator.SOFT_RIGHT);
        // The end is detected by polling until the game's hud is null, not by a state number.
        Emulator.waitFor("the MIDlet to end", () -> game.hud == null);
        assertTrue(game.quitting);

        // Sound was off when the game saved on exit, so a fresh start that marks Off shows the
        // save was read back.
        Emulator.start(true);
        Emulator.skipToSoundQuestion();
        // The saved choice, sound off, is back: the question marks "Off" and sound stays off.
        assertFalse(Emulator.game().soundOn);
        assertEquals(1, Emulator.field(Emulator.game().currentScreen, "groupIndex"));
        assertEquals(false, sound("soundEnabled"));
    }

    @Test
    public void helpPagesRulesAndAbout() throws Exception {
        Emulator.toMainMenu(true);
        Emulator.pickRow(3);
        Emulator.waitState(14);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(15);
        assertEquals(Arrays.asList("Controls", "Aiming", "Throwing", "Rules", "Scoring", "Career", "Touch"),
                Emulator.rows());
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(16);
        assertEquals("Controls", Emulator.title());
        Object page = Emulator.game().currentScreen;
        // Pages run from 0 to pageCount - 1; FIRE and DOWN go forward, UP goes back.
        int pages = (Integer) Emulator.field(page, "pageCount");
        assertTrue("the controls page is long", pages >= 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("page 2", () -> (Integer) Emulator.field(page, "page") == 1);
        Emulator.key(Emulator.UP);
        Emulator.waitFor("page 1", () -> (Integer) Emulator.field(page, "page") == 0);
        // With 3 pages this sends two DOWN presses and ends on page index 2; there is no wait
        // between presses, so the final waitFor also catches a lost press.
        for (int i = 1; i < pages; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.waitFor("the last page", () -> (Integer) Emulator.field(page, "page") == pages - 1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(15);

        // Row 3 of the topic list, Rules, opens a further list (state 17) whose row 2 shows a
        // titled message.
        Emulator.pickRow(3);
        Emulator.waitState(17);
        Emulator.pickRow(2);
        Emulator.waitState(18);
        assertEquals(Emulator.text(244), Emulator.title());
        assertEquals(Emulator.text(257), Emulator.message());
        // Backing out goes one level at a time: -8 to the rules list, then the left soft key to
        // the topics, and again to the Info menu, state 14.
        Emulator.key(-8);
        Emulator.waitState(17);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(15);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(14);

        // Row 1 of the Info menu shows the about message, which must carry the version string.
        Emulator.pickRow(1);
        Emulator.waitState(19);
        assertTrue(Emulator.message().contains("1.3.2"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(14);
    }

    @Test
    public void statsWithoutProfilesAndHighScoresByBoard() throws Exception {
        Emulator.toMainMenu(true);
        Emulator.pickRow(2);
        Emulator.waitState(25);
        // Without profiles, FIRE on the statistics menu leads to a message page that the left soft
        // key closes.
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(29);
        assertEquals(Emulator.text(13), Emulator.message());
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(25);

        // Row 1 and then row 1 again open the high-score tables, state 31, where hud.selectedItem
        // is the board shown.
        Emulator.pickRow(1);
        Emulator.waitState(30);
        Emulator.pickRow(1);
        Emulator.waitState(31);
        MenuScreen hud = Emulator.game().hud;
        // Board 0 has no table, so the first table shown is cricket's, here for difficulty 1.
        assertEquals(1, hud.selectedItem);
        assertTrue(Emulator.message(), Emulator.message().contains("Fay  51"));
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("board 2", () -> hud.selectedItem == 2 && hud.state == 31);
        // A tap near the top left steps back one board, like LEFT.
        Emulator.tap(90, 44);
        Emulator.waitFor("board 1", () -> hud.selectedItem == 1 && hud.state == 31);
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor("board 7 (board 0 is skipped)", () -> hud.selectedItem == 7 && hud.state == 31);
        // A tap at the bottom left leaves the tables for state 30.
        Emulator.tap(20, 610);
        Emulator.waitState(30);
    }

    @Test
    public void messageKeysFollowTheGivenSoftKeys() throws Exception {
        Emulator.toMainMenu(true);
        Emulator.pickRow(1);
        Emulator.waitState(20);
        Emulator.pickRow(1);
        Emulator.waitState(21);
        // No left soft key on this page: it does nothing, while back still leaves.
        Emulator.key(Emulator.SOFT_LEFT);
        // No state change is expected, so a fixed pause stands in for waitState before the check
        // that the page is still state 21.
        Thread.sleep(300);
        assertEquals(21, Emulator.game().hud.state);
        Emulator.key(-8);
        Emulator.waitState(20);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
        Emulator.pickRow(2);
        Emulator.waitState(25);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(29);
        // No right soft key here: it does nothing, while fire on the last page goes on.
        Emulator.key(Emulator.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(29, Emulator.game().hud.state);
        // A tap at the bottom right, the mirror of the bottom-left tap that left the tables, is
        // ignored as well.
        Emulator.tap(330, 610);
        Thread.sleep(300);
        assertEquals(29, Emulator.game().hud.state);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(25);
    }
}
