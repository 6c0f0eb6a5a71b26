import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 5's goal covers the whole level with a time limit. When the limit runs out the level
 * fails into the fail screen, and retry starts it over with the goal's timer from 0. Beating the
 * last enemy in time meets it: bonus objects fall into view, the banner plays, and taking a bonus
 * object counts it.
 */
public class GoalTest {
    @Test
    public void timeLimitFailsIntoRetryThenTheGoalIsMet() throws Exception {
        Play.startLevel(4);
        Emu.waitFor("the goal", () -> Emu.getStatic("targetEntity") != null, 10000);
        int limit = Play.params(Emu.getStatic("targetEntity"))[1];
        assertTrue("a time limit", limit > 0);
        Emu.setStatic("targetTimer", (limit - 1) * 1000L);
        Emu.waitFor("the fail screen", () -> Emu.getInt("subState") == 11, 5000);
        assertEquals(42, Emu.getInt("loadState"));
        Emu.waitFrames(8);
        Emu.press(-5);
        Play.waitForPlay();
        Object goal = Emu.getStatic("targetEntity");
        assertTrue("the timer starts over", ((Number) Emu.getStatic("targetTimer")).longValue() < 3000);

        Object enemy = Play.lastEnemy();
        int doors = Play.count("doors", 4);
        Object player = Play.player();
        Play.params(enemy)[1] = 1; // one hit beats it
        Play.params(enemy)[19] = 100; // it pauses between attacks, so the player strikes first
        Play.moveTo(enemy, (Play.getInt(player, "posX") >> 8) + 20, Play.getInt(player, "posY") >> 8);
        Emu.waitFrames(3);
        assertSame(goal, Emu.getStatic("targetEntity"));
        Emu.press(-5);

        Emu.waitFor("the goal to be met", () -> Emu.getStatic("targetEntity") == null, 10000);
        // A bonus object that falls onto the player is taken at once.
        int taken = Emu.getInt("bonusTotal");
        assertEquals(Play.params(goal)[4], Play.count("doors", 4) - doors + taken);
        assertTrue("banner", ((Number) Emu.getStatic("bannerTimer")).longValue() > 0);
        assertEquals(36, Play.getInt(Emu.getStatic("bannerActor"), "animation"));
        Emu.waitFrames(3);
        Emu.screenshot("target/goal.png");

        Object bonus = null;
        for (Object d : (Object[]) Emu.getStatic("doors")) {
            if (d != null && Play.getInt(d, "type") == 4 && Play.params(d)[0] == 1) bonus = d;
        }
        Object target = bonus;
        Emu.waitFor("the bonus to be taken", () -> {
            Play.moveTo(player, Play.getInt(target, "posX") >> 8, Play.getInt(target, "posY") >> 8);
            return Emu.getInt("bonusTotal") > taken;
        }, 10000);
        assertNull(Emu.getStatic("targetEntity"));
    }
}
