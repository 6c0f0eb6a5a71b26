import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2's goal met plays the cut-scene its params[5] names: the view narrows to a letterbox and
 * the hidden companion appears; it plays to its end, where its script event 200 is a checkpoint,
 * and the companion then follows the player. '0' skips it only once it has been seen. Last, Exit
 * from the pause menu ends the MIDlet.
 */
public class CutsceneTest {
    @Test
    public void goalCutsceneShowsTheCompanionAndSkipsToTheCheckpoint() throws Exception {
        // Reached as a player does, through level 1's exit: level 2 then gives its companion the
        // id its script names.
        Play.startLevel();
        Object exit = Play.first(4);
        Play.moveTo(Play.player(), Play.getInt(exit, "posX") >> 8, Play.getInt(exit, "posY") >> 8);
        Emu.waitFor("the results", () -> Emu.getInt("gameState") == 25, 8000);
        Emu.waitFrames(50);
        Emu.press(-5);
        Play.waitForPlay();
        Object companion = Emu.getStatic("Sprite.partner");
        assertTrue("hidden", (Play.getInt(companion, "flags") & 0x40000) != 0);
        Object player = Play.player();
        meetTheGoal(player);
        assertEquals("letterbox", 22, Emu.getInt("hudY"));
        assertEquals("the companion shown", 0, Play.getInt(companion, "flags") & 0x40000);
        Emu.screenshot("target/cutscene.png");
        Object saved = Emu.getStatic("extraData");
        Emu.press('0');
        assertEquals("not skipped the first time", 110, Emu.getInt("subState"));
        Emu.waitFor("the cut-scene's end", () -> Emu.getInt("subState") == 0, 10000);
        assertEquals(14, Emu.getInt("hudY"));
        assertTrue("checkpoint message", Emu.getInt("messageTimer") > 0);
        assertNotSame("checkpoint saved", saved, Emu.getStatic("extraData"));
        assertTrue("the stage recorded as seen", ((short[]) Emu.getStatic("seenStages"))[0] != 0);
        int beside = Play.getInt(player, "posX") - 24 * 256;
        Emu.waitFor("the companion beside the player", () -> Math.abs(Play.getInt(companion, "posX") - beside) < 256, 10000);

        // Seen once, the cut-scene can be skipped: play level 2 again from Select level.
        PauseTest.quit();
        MainMenuTest.choose(3);
        Emu.press(-2);
        Emu.press(-5);
        PauseTest.yes(); // the checkpoint save is discarded
        Play.waitForPlay();
        meetTheGoal(Play.player());
        Emu.screenshot("target/cutscene-seen.png");
        Emu.press('0');
        assertEquals("skipped", 0, Emu.getInt("subState"));
        assertEquals(14, Emu.getInt("hudY"));

        pause();
        while (Emu.getInt("menuIndex") != 6) Emu.press(-2);
        Emu.press(-5);
        assertEquals(21, Emu.getInt("confirmTitleId"));
        java.lang.reflect.Field finished = Emu.cls("FontStyle").getDeclaredField("finished");
        finished.setAccessible(true);
        Emu.press(-1);
        Emu.display().keyPressed(-5); // the MIDlet ends: no more frames
        Emu.waitFor("the exit", () -> {
            try {
                return finished.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 3000);
    }

    /** Places the player in the goal's zone, beats every enemy and waits for the cut-scene. */
    static void meetTheGoal(Object player) {
        Play.placePlayer((Play.getInt(Play.first(4), "posX") >> 8) - 44, Play.getInt(player, "posY") >> 8);
        Play.set(Play.lastEnemy(), "type", (byte) 0); // every enemy beaten
        Emu.waitFor("the cut-scene", () -> Emu.getInt("subState") == 110, 10000);
        Emu.waitFrames(8);
    }

    static void pause() {
        Emu.waitFor("the pause menu", () -> {
            Emu.press(-6);
            return Emu.getInt("gameState") == 6;
        }, 10000);
    }
}
