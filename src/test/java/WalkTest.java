import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Holding a direction walks the player over the tile map; an empty map cell stops it. */
public class WalkTest {
    @Test
    public void walksWhileHeldAndStopsAtAWall() {
        Play.startLevel();
        Object player = Play.player();
        int x0 = Play.getInt(player, "posX");
        int y = Play.getInt(player, "posY") >> 8;
        // An empty cell (255) three tiles right of the player's tile is a wall.
        int wallCol = (x0 >> 8) / 12 + 3;
        byte[] map = (byte[]) Emu.getStatic("tileMap");
        map[y / 12 * Emu.getInt("mapWidth") + wallCol] = (byte) 255;

        Play.hold(-4, 8);
        int x1 = Play.getInt(player, "posX");
        assertTrue("moved right", x1 > x0);
        assertEquals(0, Play.getInt(player, "facing"));
        Emu.waitFrames(5);
        assertEquals("stops when the key is up", x1, Play.getInt(player, "posX"));

        Play.hold(-4, 40);
        int[] body = (int[]) Play.call(player, "getRect");
        assertTrue("stopped before the wall", body[2] <= wallCol * 12);
        assertTrue("walked up to it", body[2] > wallCol * 12 - 3);
        assertEquals(y << 8, Play.getInt(player, "posY"));
        Emu.screenshot("target/walk.png");
    }
}
