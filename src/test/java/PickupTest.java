import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Walking into a pickup takes it: the hit points refill and the HUD bar is redrawn full. */
public class PickupTest {
    @Test
    public void pickupRefillsTheHudBar() throws Exception {
        Play.startLevel();
        Emu.setStatic("Sprite.hp", 20);
        Emu.setStatic("hpRedraw", true);
        Emu.waitFrames(3);
        assertTrue("bar end is white at 20 hp", isWhite(red("target/pickup-before.png")));

        Object pickup = Play.first(6);
        Object player = Play.player();
        Play.moveTo(player, (Play.getInt(pickup, "posX") >> 8) - 20, Play.getInt(pickup, "posY") >> 8);
        Play.hold(-4, 15);
        assertEquals(0, Play.getInt(pickup, "type"));
        assertEquals(Emu.getInt("Sprite.maxHp"), Emu.getInt("Sprite.hp"));
        Emu.waitFrames(2);
        assertTrue("bar end is red when full", !isWhite(red("target/pickup-after.png")));
    }

    /** The pixel near the right end of the HP bar (x 50 of 14..52, y 7). */
    static int red(String path) throws Exception {
        Emu.screenshot(path);
        BufferedImage image = ImageIO.read(new File(path));
        return image.getRGB(50, 7) & 0xFFFFFF;
    }

    static boolean isWhite(int rgb) {
        return (rgb & 0xF0F0F0) == 0xF0F0F0;
    }
}
