/*
 * Puts the player of a freshly started level onto its first kind-4 object, checks that the leaving
 * state records that object's params[1] as its target, then that the results screen makes it the
 * current level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touching the level's exit plays the leaving state 60, then the results screen (state 25) opens. */
public class ExitTest {
    @Test
    public void exitLeadsToTheResults() {
        Play.startLevel();
        Object exit = Play.first(4);
        assertEquals(2, Play.params(exit)[0]);
        Object player = Play.player();
        // posX and posY hold 256ths of a unit, so >> 8 gives the whole units that moveTo takes.
        Play.moveTo(player, Play.getInt(exit, "posX") >> 8, Play.getInt(exit, "posY") >> 8);
        Emu.waitFor("the leaving state", () -> Emu.getInt("Sprite.playerState") == 60, 10000);
        assertEquals(Play.params(exit)[1], Emu.getInt("Sprite.exitTarget"));
        Emu.screenshot("target/exit.png");
        Emu.waitFor("the results", () -> Emu.getInt("gameState") == 25, 10000);
        assertEquals(Play.params(exit)[1], Emu.getInt("currentLevel"));
    }
}
