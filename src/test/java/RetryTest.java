import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An enemy's hit, which leaves a trail, takes the player's last hit points: the player dies, the
 * fail screen follows, and retry reloads the level from the last snapshot (a checkpoint) with
 * full hit points and every object as it was then: moved objects where they stood, beaten ones
 * gone.
 */
public class RetryTest {
    @Test
    public void deathThenRetryRestoresTheLevel() {
        Play.startLevel();
        Object player = Play.player();
        Object[] enemies = (Object[]) Emu.getStatic("enemySprites");
        int count = Play.count("enemySprites", 3);
        Play.set(enemies[2], "type", (byte) 0);
        Play.moveTo(enemies[1], 200, 160);
        Emu.waitFrames(3);
        try {
            java.lang.reflect.Method checkpoint = Emu.cls("FontStyle").getDeclaredMethod("snapshotSprites");
            checkpoint.setAccessible(true);
            checkpoint.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Play.moveTo(enemies[1], 250, 140);
        Object enemy = enemies[0];
        int enemyX = Play.getInt(enemy, "posX");
        Emu.setStatic("Sprite.hp", 10);
        Play.moveTo(enemy, (Play.getInt(player, "posX") >> 8) + 24, Play.getInt(player, "posY") >> 8);

        boolean[] trail = {false};
        Emu.waitFor("the enemy's hit", () -> {
            trail[0] |= Play.first(13) != null;
            return Emu.getInt("Sprite.hp") == 0;
        }, 10000);
        assertTrue("its attack leaves a trail", trail[0] || Play.first(13) != null);
        assertEquals(2, Emu.getInt("Sprite.playerState"));
        Emu.waitFor("the fail screen", () -> Emu.getInt("subState") == 11, 10000);
        Emu.waitFrames(10);
        Emu.press(-5);
        Play.waitForPlay();

        assertEquals(Emu.getInt("Sprite.maxHp"), Emu.getInt("Sprite.hp"));
        assertEquals(0, Emu.getInt("Sprite.playerState"));
        Object[] again = (Object[]) Emu.getStatic("enemySprites");
        assertNotSame(enemy, again[0]);
        assertEquals(enemyX, Play.getInt(again[0], "posX"));
        assertEquals(5, Play.params(again[0])[0]);
        assertEquals(200 << 8, Play.getInt(again[1], "posX"));
        assertEquals(160 << 8, Play.getInt(again[1], "posY"));
        assertEquals(count - 1, Play.count("enemySprites", 3));
        Emu.screenshot("target/retry.png");
    }
}
