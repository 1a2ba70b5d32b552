/*
 * Starts the game and follows it through splash and loading to the sound question, checking that
 * loading has already built the bitmap font and the play screen. It then answers the question and
 * checks the main menu's title and rows. The emulator is stopped after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void startReachesTheMainMenuThroughSplashLoadingAndSoundQuestion() throws Exception {
        gs60cpd game = Emulator.start(false);
        Emulator.skipToSoundQuestion();
        // Loading has run before the question: the bitmap fonts and the play screen are ready.
        assertFalse(game.fontMain.isSystemFont);
        assertEquals("a code below the font's range takes glyph 0", game.fontMain.stringWidth(" ", 0, 1),
                game.fontMain.stringWidth("\t", 0, 1));
        assertNotNull(game.progress);
        assertTrue(game.currentScreen instanceof MenuList);
        assertEquals(Arrays.asList("On", "Off"), Emulator.rows());
        // DOWN moves to Off, and FIRE confirms it and leads to the main menu, state 6.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6);
        assertEquals("Main menu", Emulator.title());
        assertEquals(Arrays.asList("Play", "Sound", "Statistics", "Info", "Exit"), Emulator.rows());
    }
}
