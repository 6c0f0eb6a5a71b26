import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Sound question, title, main menu cursor, Help, About, More games, Exit, and the save on restart. */
public class MainMenuTest {
    static void choose(int index) {
        for (int n = 0; n < 9 && Emu.getInt("menuIndex") != index; n++) {
            Emu.press(-2);
        }
        Emu.press(-5);
    }

    static void shot(String name) {
        Emu.waitFrames(2);
        Emu.screenshot("target/menu-" + name + ".png");
    }

    @Test
    public void mainMenuItemsExitAndRestart() {
        Emu.start();
        Emu.waitFor("the sound question", () -> Emu.getInt("gameState") == 5, 30000);
        assertEquals("the dialog starts on no", 1, Emu.getInt("menuIndex"));
        Emu.press(-1);
        shot("sound");
        Emu.press(-5);
        assertEquals(true, Emu.getStatic("audioEnabled"));
        Emu.waitFor("the title", () -> Emu.getInt("gameState") == 1 && Emu.getInt("stageIndex") == -2
                && Emu.getInt("stepCounter") == 10, 20000);
        shot("title");
        Emu.press('7');
        Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2, 10000);
        // Continue (2) is hidden and Select level (3) greyed with one level: the cursor skips both,
        // and the right soft key, which has no label here, does nothing.
        Emu.press(-2);
        assertEquals(4, Emu.getInt("menuIndex"));
        Emu.press(-7);
        Emu.press(-1);
        assertEquals(1, Emu.getInt("menuIndex"));
        assertEquals(2, Emu.getInt("gameState"));
        shot("main");

        choose(6); // Help: three pages, left and right wrap
        assertEquals(23, Emu.getInt("gameState"));
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            Emu.press(i < 3 ? -4 : -3);
            pages[i] = Emu.getInt("menuPos");
        }
        assertEquals("[1, 2, 0, 2]", java.util.Arrays.toString(pages));
        shot("help");
        // A newline code ends a line without eating the next line's first character.
        short[] lines = (short[]) Play.call(Emu.getStatic("textFont"), "wrapText", "AB\\NAB", 120);
        assertEquals("line widths", lines[2], lines[4]);
        Emu.press(-11); // device code -11 acts as the right soft key
        assertEquals(2, Emu.getInt("gameState"));
        assertEquals(6, Emu.getInt("menuIndex"));

        Emu.press(-2);
        Emu.press(-8); // About through the Select soft key (-8 as -6); the version comes from the descriptor
        assertEquals(23, Emu.getInt("gameState"));
        assertEquals(3, Emu.getInt("menuSize"));
        assertEquals("1.0.0", Emu.getStatic("versionString"));
        shot("about");
        Emu.press(-7);
        assertEquals(7, Emu.getInt("menuIndex"));

        // More games: a page turns, the right soft key leaves through the unload state 11, which
        // reloads the menu art, back to the main menu; the "new" marker is off from then on.
        Object art = ((Object[]) Emu.getStatic("sprites"))[44];
        choose(4);
        assertEquals(21, Emu.getInt("gameState"));
        Emu.waitFor("the first page", () -> Emu.getInt("Dialog.mode") == 1, 10000);
        Emu.press(-4);
        assertEquals(1, Emu.getInt("Dialog.currentPage"));
        shot("more");
        Emu.press(-7);
        Emu.waitFor("the main menu", () -> Emu.getInt("gameState") == 2 && Emu.getInt("menuDepth") == -1, 10000);
        assertNotSame(art, ((Object[]) Emu.getStatic("sprites"))[44]);
        assertEquals(4, Emu.getInt("menuIndex"));
        assertEquals(true, Emu.getStatic("promoSeen"));

        choose(8); // Exit, "no" (the default row) returns to the menu
        assertEquals(5, Emu.getInt("gameState"));
        Emu.press(-5);
        assertEquals(2, Emu.getInt("gameState"));
        assertEquals(8, Emu.getInt("menuIndex"));
        Emu.setStatic("level", 3); // as if three levels were unlocked
        Emu.press(-5);
        Emu.press(-1);
        Emu.display().keyPressed(-5); // "yes": the loop ends, and no frame follows
        Emu.waitFor("the MIDlet to end", () -> !"GloftCHUK".equals(
                org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()), 10000);

        Emu.restart(); // destroyApp saved; the new game loads the record at boot step 4
        Emu.waitFor("the save to load", () -> Emu.getInt("gameState") != 0 || Emu.getInt("stepCounter") > 4, 10000);
        assertEquals(3, Emu.getInt("level"));
        assertEquals(true, Emu.getStatic("audioEnabled"));
    }
}
