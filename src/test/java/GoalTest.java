import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level-goal trigger (type 101) becomes the goal when the player enters its camera zone; beating
 * the last enemy meets it: bonus objects fall into view, the banner plays, and taking a bonus
 * object counts it.
 */
public class GoalTest {
    @Test
    public void goalMetSpawnsBonusObjectsAndTheBanner() throws Exception {
        Play.startLevel();
        // Camera zone n: x 0..256, y 0..180 (24.8); the goal: no time limit, clear-all, zone n,
        // 3 bonus objects, no text.
        int n = Emu.getInt("Sprite.zoneCount");
        ((int[]) Emu.getStatic("Sprite.zoneRight"))[n] = 256 << 8;
        ((int[]) Emu.getStatic("Sprite.zoneBottom"))[n] = 180 << 8;
        Emu.setStatic("Sprite.zoneCount", n + 1);
        java.lang.reflect.Constructor<?> make = Emu.cls("Sprite").getDeclaredConstructor(byte.class, int[].class,
                int.class, int.class, int.class, int.class);
        make.setAccessible(true);
        Object goal = make.newInstance((byte) 101, new int[] {0, -1, 0, n, 3, -1}, -1, 10, 10, 99);
        Object[] extra = (Object[]) Emu.getStatic("extraSprites");
        int count = Emu.getInt("extraSpriteCount");
        extra[count] = goal;
        Emu.setStatic("extraSpriteCount", count + 1);
        Emu.waitFor("the goal", () -> Emu.getStatic("targetEntity") == goal, 10000);

        Object enemy = Play.lastEnemy();
        for (Object pickup : (Object[]) Emu.getStatic("bulletSprites")) {
            if (pickup != null) Play.params(pickup)[0] = 0; // none the goal waits for
        }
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
        int taken = Emu.getInt("shortA");
        assertEquals(3, Play.count("doors", 4) - doors + taken);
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
            return Emu.getInt("shortA") > taken;
        }, 10000);
        assertNull(Emu.getStatic("targetEntity"));
    }
}
