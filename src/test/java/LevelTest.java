import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A level loaded from the packs: its objects stand where the records put them and are drawn. */
public class LevelTest {
    @Test
    public void objectsStandWhereTheRecordsPutThemAndAreDrawn() throws Exception {
        Play.startLevel();
        Object player = Play.player();
        assertEquals(2, Play.getInt(player, "type"));
        // Screen 0's records: player at (24, 150), an enemy (type 3) at 30% of the 48-tile map.
        assertEquals(24 << 8, Play.getInt(player, "posX"));
        assertEquals(150 << 8, Play.getInt(player, "posY"));
        Object enemy = Play.first(3);
        assertNotNull(enemy);
        assertEquals(48 * 12 * 3 / 10 << 8, Play.getInt(enemy, "posX"));
        assertEquals(3, Play.count("projectiles", 3));
        // Generated sprites never share an id with a record.
        Object helper = Emu.getStatic("Sprite.mRect");
        assertTrue(Play.getInt(helper, "id") > 8);

        // The player is drawn: hiding it changes the screen inside its body rectangle.
        int[] body = (int[]) Play.call(player, "getRect");
        Object camera = Emu.getStatic("Sprite.camera");
        int sx = (Play.getInt(camera, "posX") >> 8) + (body[0] + body[2]) / 2;
        int sy = (Play.getInt(camera, "posY") >> 8) + (body[1] + body[3]) / 2 + Emu.getInt("hudY");
        Emu.waitFrames(2);
        int shown = pixel("target/level-shown.png", sx, sy);
        Play.set(player, "flags", Play.getInt(player, "flags") | 0x40000);
        Emu.waitFrames(3);
        int hidden = pixel("target/level-hidden.png", sx, sy);
        assertNotEquals(shown, hidden);
    }

    static int pixel(String path, int x, int y) throws Exception {
        Emu.screenshot(path);
        BufferedImage image = ImageIO.read(new File(path));
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
