import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A level loaded from the packs: its objects stand where the records put them and are drawn, and
 * its message trigger shows its text.
 */
public class LevelTest {
    @Test
    public void objectsStandWhereTheRecordsPutThemAndAreDrawn() throws Exception {
        Play.startLevel();
        Object player = Play.player();
        // Each record: u8 n, i16 type, id, x, y, n - 4 values, i16 point count, 3 shorts a point.
        byte[] data = (byte[]) Emu.getStatic("objectRecords");
        int checked = 0;
        int maxId = 0;
        for (int p = 0; p < data.length; p += 3 + 2 * (data[p] & 255) + 6 * s(data, p + 1 + 2 * (data[p] & 255))) {
            int type = s(data, p + 1);
            int id = s(data, p + 3);
            int x = s(data, p + 5) << 8;
            int y = s(data, p + 7) << 8;
            maxId = Math.max(maxId, id);
            // Record types 2, 4, 7 and 12 build the player, exits or bonus objects, pickups and
            // items: objects that keep still until the player comes.
            int kind = type == 7 ? 6 : type;
            if (kind != 2 && kind != 4 && kind != 6 && kind != 12) continue;
            Object sprite = kind == 2 ? player : byId(id);
            assertNotNull("record " + id, sprite);
            assertEquals(kind, Play.getInt(sprite, "type"));
            assertEquals(x, Play.getInt(sprite, "posX"));
            assertEquals(y, Play.getInt(sprite, "posY"));
            checked++;
        }
        assertTrue(checked > 1);
        // The message trigger over the start shows its text in a box.
        Object message = Emu.getStatic("activeEffect");
        assertEquals(107, Play.getInt(message, "type"));
        assertEquals(0xFFFFFF, pixel("target/level-message.png", 4, 22));
        // Generated sprites never share an id with a record.
        assertTrue(Play.getInt(Emu.getStatic("Sprite.helper"), "id") > maxId);

        // The player is drawn: hiding it changes the screen inside its body rectangle.
        int[] body = (int[]) Play.call(player, "getRect");
        Object camera = Emu.getStatic("Sprite.camera");
        int sx = (Play.getInt(camera, "posX") >> 8) + (body[0] + body[2]) / 2;
        int sy = (Play.getInt(camera, "posY") >> 8) + (body[1] + body[3]) / 2 + Emu.getInt("hudY");
        int shown = pixel("target/level-shown.png", sx, sy);
        Play.set(player, "flags", Play.getInt(player, "flags") | 0x40000);
        Emu.waitFrames(3);
        int hidden = pixel("target/level-hidden.png", sx, sy);
        assertNotEquals(shown, hidden);
    }

    static int s(byte[] b, int i) {
        return (short) ((b[i] & 255) | (b[i + 1] & 255) << 8);
    }

    static Object byId(int id) {
        Object[] all = (Object[]) Emu.getStatic("activeSprites");
        for (int i = 0; i < Emu.getInt("sortedCount"); i++) {
            if (Play.getInt(all[i], "id") == id) return all[i];
        }
        return null;
    }

    static int pixel(String path, int x, int y) throws Exception {
        Emu.screenshot(path);
        BufferedImage image = ImageIO.read(new File(path));
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
