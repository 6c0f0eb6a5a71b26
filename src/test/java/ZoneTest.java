import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/**
 * A camera-zone trigger (type 106) holds the camera inside its zone (x 0..200) while an enemy is
 * in it; once that enemy is gone the camera follows the player on.
 */
public class ZoneTest {
    @Test
    public void cameraStaysInTheZoneUntilItsEnemyIsGone() throws Exception {
        Play.startLevel();
        int n = Emu.getInt("Sprite.zoneCount");
        ((int[]) Emu.getStatic("Sprite.zoneRight"))[n] = 200 << 8;
        ((int[]) Emu.getStatic("Sprite.zoneBottom"))[n] = 180 << 8;
        Emu.setStatic("Sprite.zoneCount", n + 1);
        Constructor<?> make = Emu.cls("Sprite").getDeclaredConstructor(byte.class, int[].class, int.class,
                int.class, int.class, int.class);
        make.setAccessible(true);
        Object zone = make.newInstance((byte) 106, new int[] {0, 0, 0, n}, -1, 10, 10, 99);
        Object[] extra = (Object[]) Emu.getStatic("extraSprites");
        int count = Emu.getInt("extraSpriteCount");
        extra[count] = zone;
        Emu.setStatic("extraSpriteCount", count + 1);
        Emu.waitFor("the zone lock", () -> Emu.getStatic("Sprite.mainActor") == Play.player(), 10000);
        assertSame(zone, Emu.getStatic("Sprite.zoneOwner"));

        Object enemy = Play.lastEnemy();
        Play.moveTo(enemy, 190, 100);
        Object camera = Emu.getStatic("Sprite.camera");
        Play.hold(-4, 60);
        Play.hold(-4, 40);
        assertEquals("view ends at the zone's right edge", 128 - 200, Play.getInt(camera, "posX") >> 8);
        assertTrue(Play.getInt(Play.player(), "posX") < 200 << 8);

        Play.set(enemy, "type", (byte) 0);
        Emu.waitFor("the lock to end", () -> Emu.getStatic("Sprite.mainActor") == null, 10000);
        assertNull(Emu.getStatic("Sprite.zoneOwner"));
        Play.hold(-4, 30);
        assertTrue("camera moves on", (Play.getInt(camera, "posX") >> 8) < 128 - 200);
    }
}
