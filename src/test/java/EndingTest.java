import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last level's boss: its zone makes a kind-8 goal, and beating the boss meets it (the other
 * enemies leave, script group 365 plays). The exit (target 1000) then ends the game: the save
 * marker is cleared and the ending (state 100) scrolls its text; a key shows the bonus text, the
 * next opens More games (state 21), and closing that unloads the level (state 11) back to the
 * main menu, without Continue.
 */
public class EndingTest {
    @Test
    public void bossBeatenThenTheLastExitShowsTheEnding() {
        Play.startLevel(5);
        Object boss = Emu.getStatic("spareSprite");
        Object player = Play.player();
        Object exit = Play.first(4);
        int y = Play.getInt(player, "posY") >> 8;
        Play.placePlayer((Play.getInt(exit, "posX") >> 8) - 100, y);
        Emu.waitFor("the goal", () -> Emu.getStatic("targetEntity") != null, 10000);
        assertEquals(8, Play.params(Emu.getStatic("targetEntity"))[2]);
        Play.params(boss)[1] = 1; // one hit beats it
        Play.params(boss)[19] = 100; // it pauses between attacks, so the player strikes first
        Play.moveTo(boss, (Play.getInt(player, "posX") >> 8) + 20, y);
        Emu.waitFrames(3);
        Emu.press(-5);
        Emu.waitFor("the goal to be met", () -> Emu.getStatic("targetEntity") == null, 10000);
        assertEquals(0, Play.getInt(boss, "type"));
        assertEquals("script group 365", 110, Emu.getInt("subState"));
        for (Object enemy : (Object[]) Emu.getStatic("enemySprites")) {
            if (enemy != null && Play.getInt(enemy, "type") == 3) assertEquals("leaves", 21, Play.params(enemy)[0]);
        }
        Emu.waitFor("play", () -> Emu.getInt("subState") == 0, 10000);

        Play.moveTo(player, Play.getInt(exit, "posX") >> 8, Play.getInt(exit, "posY") >> 8);
        Emu.waitFor("the ending", () -> Emu.getInt("gameState") == 100, 8000);
        assertEquals(-1, Emu.getInt("continueLevel"));
        Emu.waitFrames(32);
        Emu.screenshot("target/ending.png");
        Emu.press(-5);
        assertEquals(100, Emu.getInt("gameState"));
        Emu.waitFrames(30);
        Emu.press(-5);
        assertEquals(21, Emu.getInt("gameState"));
        Emu.press(-7);
        Emu.waitFor("the unload", () -> Emu.getInt("gameState") == 11, 3000);
        Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2 && Emu.getInt("menuDepth") == -1, 10000);
        assertSame(Emu.getStatic("mainMenu"), Emu.getStatic("currentMenu"));
        assertTrue("no Continue", (((int[]) Emu.getStatic("mainMenu"))[2] & 0x20000) != 0);
    }
}
