import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's attack (the attack box of the generated player sheet) hits an enemy in reach;
 * beaten, it leaves the level and counts on the HUD.
 */
public class AttackTest {
    @Test
    public void attackHitsAndBeatsAnEnemy() {
        Play.startLevel();
        Object player = Play.player();
        Object enemy = Play.first(3);
        int enemies = Play.count("enemySprites", 3);
        Play.params(enemy)[1] = 2; // two hits
        Play.params(enemy)[19] = 100; // it pauses between attacks, so the player strikes first
        Play.moveTo(enemy, (Play.getInt(player, "posX") >> 8) + 20, Play.getInt(player, "posY") >> 8);
        Emu.waitFrames(2);

        Emu.press(-5);
        Emu.waitFor("the hit", () -> Play.params(enemy)[1] == 1, 10000);
        assertTrue("hit count shown over it", Play.params(enemy)[16] > 0);
        assertEquals(1, Play.params(enemy)[15]);
        assertTrue("power gauge fills", Emu.getInt("Sprite.power") > 0);
        Emu.waitFor("the attack to end", () -> Emu.getInt("Sprite.playerState") == 0, 10000);

        Emu.waitFrames(10);
        Emu.press(-5);
        Emu.waitFor("the enemy to go", () -> Play.getInt(enemy, "type") == 0, 10000);
        assertEquals(enemies - 1, Play.count("enemySprites", 3));
        assertEquals(1, Emu.getInt("comboTotal"));
        Emu.screenshot("target/attack.png");
    }
}
