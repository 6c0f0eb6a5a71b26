import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The generated packs serve every load step: the boot loads (sound, fonts, title, strings, marker,
 * HUD sheets) reach the main menu with readable labels, and each of the six levels loads through
 * the level-select list and the loading screen (state 10) to play (state 4), then the quit path
 * reloads the title sheet and returns to the menu. Nothing the game prints may be a stack trace.
 */
public class PacksTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void bootsToMenuAndPlaysEveryLevel() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Emu.start();
            Emu.waitFor("the sound question", () -> Emu.getInt("gameState") == 5, 20000);
            assertEquals(Emu.getStatic("BitmapFont.charTable"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()%*#=<>&$_@");
            assertTrue(((byte[][]) Emu.getStatic("stringTable")).length > 288);
            Emu.setStatic("level", 6); // all six levels unlocked, before the menu greys its items
            Emu.press(FIRE);
            Emu.waitFor("the title", () -> Emu.getInt("gameState") == 1 && Emu.getInt("stageIndex") == -2, 20000);
            Emu.waitFor("the title prompt", () -> Emu.getInt("animTick") % 10 == 3, 10000);
            Emu.screenshot("target/packs-title.png");
            Emu.press(FIRE);
            Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2, 10000);
            Object[] sheets = (Object[]) Emu.getStatic("sprites");
            for (int i : new int[] {7, 8, 11, 12, 42, 43, 44, 47}) {
                assertNotNull("sheet " + i, sheets[i]);
            }
            Emu.waitFrames(3);
            Emu.screenshot("target/packs-menu.png");
            for (int s = 0; s < 6; s++) {
                if (s == 0) {
                    Emu.press(DOWN); // Select level (where the menu is left on return)
                }
                Emu.press(FIRE);
                for (int i = 0; i < s; i++) {
                    Emu.press(DOWN);
                }
                Emu.press(FIRE);
                if (s > 0) { // a game is saved now: discard it
                    Emu.waitFor("the discard question", () -> Emu.getInt("gameState") == 5, 10000);
                    Emu.press(UP);
                    Emu.press(FIRE);
                }
                Emu.waitFor("the loading screen", () -> Emu.getInt("gameState") == 10, 10000);
                Play.waitForPlay();
                assertEquals(s, Emu.getInt("currentLevel"));
                assertTrue(Emu.getInt("mapWidth") >= 12 && Emu.getInt("mapHeight") >= 14);
                assertNotNull(Emu.getStatic("player"));
                assertTrue("enemies", Emu.getInt("enemyTotal") >= 3);
                Emu.waitFrames(10);
                Emu.screenshot("target/packs-level" + s + ".png");
                Emu.press(LEFT_SOFT); // pause menu
                Emu.waitFor("the pause menu", () -> Emu.getInt("gameState") == 6, 10000);
                for (int i = 0; i < 4; i++) {
                    Emu.press(DOWN); // Quit
                }
                Emu.press(FIRE);
                Emu.waitFor("the quit question", () -> Emu.getInt("gameState") == 5, 10000);
                Emu.press(UP); // Yes
                Emu.press(FIRE);
                Emu.waitFor("the main menu again", () -> Emu.getInt("gameState") == 2, 20000);
                assertNotNull(((Object[]) Emu.getStatic("sprites"))[44]);
            }
        } finally {
            System.setErr(oldErr);
            oldErr.print(err);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
