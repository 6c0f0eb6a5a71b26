import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A scripted cut-scene narrows the view to a letterbox and '0' skips it to its end; its script
 * event 200 is a checkpoint. A level goal's time limit then fails the level, and retry restores
 * it as it was at the checkpoint. Last, Exit from the pause menu ends the MIDlet.
 */
public class CutsceneTest {
    @Test
    public void skippedCutsceneCheckpointThenTimeLimitRetry() throws Exception {
        Play.startLevel();
        // One script group, id 7: one camera entry with a keyframe at tick 1 and, at tick 200,
        // opcode 37 = event 200. It replaces the level's (empty) script while the level reloads.
        byte[] script = {1, 7, 0, 1, 1, 0, 2, 0, 1, 0, 0, (byte) 200, 0, 1, 37, (byte) 200, 0};
        Emu.press(-6);
        Emu.press(-2);
        Emu.press(-5);
        PauseTest.yes();
        Object lock = Emu.cls("FontStyle");
        boolean[] set = {false};
        Emu.waitFor("the script read", () -> {
            synchronized (lock) { // holds the game loop (its update is static synchronized)
                int step = Emu.getInt("stepCounter");
                set[0] |= Emu.getInt("gameState") == 10 && step > 3 && step < 14;
                if (set[0]) Emu.setStatic("levelData", script);
            }
            return set[0];
        }, 10000);
        Play.waitForPlay();

        Object player = Play.player();
        int x = (Play.getInt(player, "posX") >> 8) + 40;
        Play.moveTo(player, x, Play.getInt(player, "posY") >> 8);
        Emu.setStatic("pendingSelect", 7);
        Emu.setStatic("actionPending", true);
        Emu.waitFrames(8);
        assertEquals(110, Emu.getInt("subState"));
        assertEquals("letterbox", 22, Emu.getInt("hudY"));
        Emu.screenshot("target/cutscene.png");
        Emu.press('0');
        assertEquals(0, Emu.getInt("subState"));
        assertEquals(14, Emu.getInt("hudY"));
        assertTrue("checkpoint message", Emu.getInt("messageTimer") > 0);

        Play.moveTo(player, x + 40, Play.getInt(player, "posY") >> 8);
        java.lang.reflect.Constructor<?> make = Emu.cls("Sprite").getDeclaredConstructor(byte.class, int[].class,
                int.class, int.class, int.class, int.class);
        make.setAccessible(true);
        Emu.setStatic("targetEntity", make.newInstance((byte) 101, new int[] {0, 1, 0, 0, 0, -1}, -1, 10, 10, 99));
        Emu.waitFor("the fail screen", () -> Emu.getInt("subState") == 11, 3000);
        assertEquals(42, Emu.getInt("loadState"));
        Emu.waitFrames(8);
        Emu.press(-5);
        Play.waitForPlay();
        assertEquals("back at the checkpoint", x << 8, Play.getInt(Play.player(), "posX"));

        Emu.press(-6);
        while (Emu.getInt("menuIndex") != 6) Emu.press(-2);
        Emu.press(-5);
        assertEquals(21, Emu.getInt("lastX"));
        java.lang.reflect.Field finished = ((Class<?>) lock).getDeclaredField("finished");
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
}
