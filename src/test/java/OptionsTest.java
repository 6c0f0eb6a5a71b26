import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (sound, erase progress, save on leaving) and hiding/showing the canvas in menu and play. */
public class OptionsTest {
    /** Byte i of the save record "Chuk": 1 is the unlocked level count, 2 the sound setting. */
    static int saved(int i) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Chuk", false);
        try {
            return rs.enumerateRecords(null, null, false).nextRecord()[i];
        } finally {
            rs.closeRecordStore();
        }
    }

    static void shot(String name) {
        Emu.waitFrames(2);
        Emu.screenshot("target/options-" + name + ".png");
    }

    /** Shows a form, then the canvas again, as an incoming call would. */
    static void interrupt(Runnable whileHidden) {
        Displayable canvas = Emu.current();
        Emu.display().setCurrent(new Form("call"));
        Emu.waitFor("the pause", () -> (Boolean) Emu.getStatic("gamePaused"), 10000);
        whileHidden.run();
        Emu.display().setCurrent(canvas);
        Emu.waitFor("the resume", () -> !(Boolean) Emu.getStatic("gamePaused"), 10000);
        Emu.waitFrames(3);
    }

    @Test
    public void optionsEraseAndInterruptions() throws Exception {
        Emu.start();
        Emu.toMainMenu();
        Emu.setStatic("level", 3); // as if three levels were unlocked
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        int[] options = (int[]) Emu.getStatic("optionsMenu");
        assertEquals(options, Emu.getStatic("currentMenu"));

        Emu.press(-2); // Erase progress, enabled with three levels; the confirm starts on "no"
        Emu.press(-5);
        assertEquals(5, Emu.getInt("gameState"));
        Emu.press(-1);
        Emu.press(-5);
        assertEquals(24, Emu.getInt("gameState"));
        assertEquals(1, Emu.getInt("level"));
        assertEquals(1, saved(1));
        shot("erased");
        Emu.waitFrames(10);
        Emu.press('5');
        assertEquals(2, Emu.getInt("gameState"));
        assertEquals(options, Emu.getStatic("currentMenu"));
        assertEquals("erase greyed again", 0x90000, options[2] & 0x90000);
        assertEquals(1, Emu.getInt("menuIndex"));

        Emu.press(-5); // sound on: the label changes and sound 7 plays; saved only on leaving
        assertEquals(true, Emu.getStatic("audioEnabled"));
        assertNotNull(Emu.getStatic("musicPlayer"));
        shot("sound-on");
        assertEquals(0, saved(2));
        Emu.press(-7);
        assertEquals(1, saved(2));
        assertEquals(5, Emu.getInt("menuIndex"));

        // Hidden in the menu: the loop stops and the music with it; shown: it runs again.
        interrupt(() -> {
            assertNull(Emu.getStatic("musicPlayer"));
            int frames = 0;
            try {
                Thread.sleep(200); // the frame under way and the form's own paint end first
                frames = Emu.frames;
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            assertEquals("no frame while hidden", frames, Emu.frames);
        });
        assertEquals(2, Emu.getInt("gameState"));

        Emu.press(-1); // up to New game, over the greyed Select level
        Emu.press(-1);
        assertEquals(1, Emu.getInt("menuIndex"));
        Emu.press(-5);
        Play.waitForPlay();
        interrupt(() -> assertNull(Emu.getStatic("musicPlayer")));
        Emu.waitFor("the pause menu", () -> Emu.getInt("gameState") == 6, 10000);
        shot("paused");
    }
}
