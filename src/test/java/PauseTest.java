import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu (left soft key in play): sound, help and back, resume, restart the level through
 * its confirm and the loading screen, quit through its confirm and the unload state 11.
 */
public class PauseTest {
    @Test
    public void pauseMenuRestartsAndQuits() {
        Play.startLevel();
        assertEquals("only the main menu is stacked", 0, Emu.getInt("menuDepth"));
        assertEquals(2, ((int[]) Emu.getStatic("savedStates"))[0]);
        Object player = Play.player();
        int x = Play.getInt(player, "posX");

        Emu.press(-6);
        assertEquals(6, Emu.getInt("gameState"));
        assertSame(Emu.getStatic("pauseMenu"), Emu.getStatic("currentMenu"));
        Emu.screenshot("target/pause.png");
        Emu.press(-2);
        Emu.press(-2);
        boolean sound = (Boolean) Emu.getStatic("audioEnabled");
        Emu.press(-5);
        assertEquals(!sound, Emu.getStatic("audioEnabled"));
        Emu.press(-2);
        Emu.press(-5);
        assertEquals("help", 23, Emu.getInt("gameState"));
        Emu.press(-7);
        assertEquals(6, Emu.getInt("gameState"));
        Emu.press(-7);
        assertEquals("back resumes", 4, Emu.getInt("gameState"));

        Play.moveTo(player, (x >> 8) + 60, Play.getInt(player, "posY") >> 8);
        Emu.press(-6);
        Emu.press(-2);
        Emu.press(-5);
        assertEquals(31, Emu.getInt("confirmTitleId"));
        yes();
        Emu.waitFor("the loading prompt", () -> Emu.getInt("stepCounter") >= 14, 20000);
        assertNotNull("a tip", Emu.getStatic("dialogText"));
        Emu.waitFrames(2);
        Emu.screenshot("target/loading.png");
        Play.waitForPlay();
        assertEquals("restarted as entered", x, Play.getInt(Play.player(), "posX"));
        assertEquals(0, Emu.getInt("menuDepth"));

        quit();
        assertSame(Emu.getStatic("mainMenu"), Emu.getStatic("currentMenu"));
        assertTrue("Continue shown", (((int[]) Emu.getStatic("mainMenu"))[2] & 0x20000) == 0);
        Emu.screenshot("target/quit.png");
    }

    /** Row 0 of a confirm dialog (state 5) is yes; it opens on no. */
    static void yes() {
        assertEquals(5, Emu.getInt("gameState"));
        Emu.press(-1);
        Emu.press(-5);
    }

    /** Pause menu, Quit, yes: the unload state 11 runs and the main menu (state 2) returns. */
    static void quit() {
        Emu.press(-6);
        for (int i = 0; i < 4; i++) Emu.press(-2);
        Emu.press(-5);
        assertEquals(24, Emu.getInt("confirmTitleId"));
        yes();
        assertEquals(11, Emu.getInt("gameState"));
        // popMenu sets the state before it pops: wait for both, as one frame leaves them.
        Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2 && Emu.getInt("menuDepth") == -1, 10000);
        Emu.waitFrames(3);
    }
}
