import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last level's exit (target 1000) ends the game: the save marker is cleared and the ending
 * (state 100) scrolls its text; a key shows the bonus text, the next opens More games (state 21),
 * and closing that unloads the level (state 11) back to the main menu, without Continue.
 */
public class EndingTest {
    @Test
    public void lastExitShowsTheEndingThenTheMainMenu() {
        Play.startLevel();
        Object exit = Play.first(4);
        Play.params(exit)[1] = 1000;
        Play.moveTo(Play.player(), Play.getInt(exit, "posX") >> 8, Play.getInt(exit, "posY") >> 8);
        Emu.waitFor("the ending", () -> Emu.getInt("gameState") == 100, 8000);
        assertEquals(-1, Emu.getInt("extraMarker"));
        Emu.waitFrames(32);
        Emu.screenshot("target/ending.png");
        Emu.press(-5);
        assertEquals(100, Emu.getInt("gameState"));
        Emu.waitFrames(30);
        Emu.press(-5);
        assertEquals(21, Emu.getInt("gameState"));
        Emu.press(-7);
        Emu.waitFor("the unload", () -> Emu.getInt("gameState") == 11, 3000);
        Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2, 10000);
        assertSame(Emu.getStatic("keyCodeTable"), Emu.getStatic("activeKeyCodes"));
        assertEquals(-1, Emu.getInt("queueSize"));
        assertTrue("no Continue", (((int[]) Emu.getStatic("keyCodeTable"))[2] & 0x20000) != 0);
    }
}
