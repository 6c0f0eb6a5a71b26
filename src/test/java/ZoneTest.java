import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 4's arena: entering its zone locks the camera inside it (camera-zone trigger, type 106)
 * and wakes the enemy a wake-up trigger (type 100) held asleep; once no enemy is left in the zone
 * the camera follows the player on.
 */
public class ZoneTest {
    @Test
    public void arenaHoldsTheCameraAndWakesItsEnemy() {
        Play.startLevel(3);
        Object zone = trigger(106);
        Object held = ((Object[]) Emu.getStatic("spriteRegistry"))[Play.params(trigger(100))[4]];
        assertEquals(3, Play.getInt(held, "type"));
        assertTrue("asleep", (Play.getInt(held, "flags") & 0x40000) != 0);
        int z = Play.params(zone)[3];
        int left = ((int[]) Emu.getStatic("Sprite.zoneLeft"))[z] >> 8;
        int right = ((int[]) Emu.getStatic("Sprite.zoneRight"))[z] >> 8;
        Emu.setStatic("Sprite.cheatMode", true); // the enemies do not stop the walk
        Play.moveTo(Play.player(), left + 4, Play.getInt(Play.player(), "posY") >> 8);
        Emu.waitFor("the zone lock", () -> Emu.getStatic("Sprite.lockedActor") == Play.player(), 10000);
        assertSame(zone, Emu.getStatic("Sprite.zoneOwner"));
        assertEquals("awake", 0, Play.getInt(held, "flags") & 0x40000);

        Object camera = Emu.getStatic("Sprite.camera");
        Play.hold(-4, 60);
        Play.hold(-4, 40);
        assertEquals("view ends at the zone's right edge", 128 - right, Play.getInt(camera, "posX") >> 8);
        assertTrue(Play.getInt(Play.player(), "posX") < right << 8);

        Play.set(Play.lastEnemy(), "type", (byte) 0); // every enemy beaten
        Emu.waitFor("the lock to end", () -> Emu.getStatic("Sprite.lockedActor") == null, 10000);
        assertNull(Emu.getStatic("Sprite.zoneOwner"));
        Play.hold(-4, 30);
        assertTrue("camera moves on", (Play.getInt(camera, "posX") >> 8) < 128 - right);
    }

    static Object trigger(int type) {
        Object[] all = (Object[]) Emu.getStatic("extraSprites");
        for (int i = 0; i < Emu.getInt("extraSpriteCount"); i++) {
            if (Play.getInt(all[i], "type") == type) return all[i];
        }
        throw new AssertionError("no trigger " + type);
    }
}
