/*
 * Plays one level to its exit, then follows the saved progress through the main menu's Continue,
 * Select level and New game. Each stage drives the game by key presses and reads its static
 * fields, and the results are also checked against the first record of the "Chuk" store.
 * PauseTest.quit returns to the main menu between stages, so each stage starts from state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A level left through its exit: the results (state 25), then the next level, unlocked and saved.
 * Back in the main menu, Continue loads the saved level as entered, Select level lists the unlocked
 * levels and asks before dropping the save, and New game asks before starting over from nothing.
 */
public class ProgressTest {
    @Test
    public void resultsNextLevelContinueLevelSelectAndNewGame() throws Exception {
        Play.startLevel();
        // Nonzero counters here let the later zero check show that entering the next level resets
        // them.
        Emu.setStatic("bonusTotal", (short) 3);
        Emu.setStatic("comboTotal", (short) 2);
        Object exit = Play.first(4);
        // Positions are fixed point with 8 fraction bits: >> 8 gives pixels, which moveTo shifts
        // back. Standing on the exit ends the level.
        Play.moveTo(Play.player(), Play.getInt(exit, "posX") >> 8, Play.getInt(exit, "posY") >> 8);
        Emu.waitFor("the results", () -> Emu.getInt("gameState") == 25, 8000);
        Emu.waitFrames(50);
        Emu.screenshot("target/results.png");
        assertEquals(2, Emu.getInt("level"));
        RecordStore store = RecordStore.openRecordStore("Chuk", false);
        // Byte 1 of the record is the unlocked level count, 2 once level 0 is cleared.
        assertEquals("unlocked count saved", 2, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[1]);
        store.closeRecordStore();
        Emu.press(-5);
        assertEquals(10, Emu.getInt("gameState"));
        assertEquals("unlocked heading", 1, Emu.getInt("headingIndex"));
        Play.waitForPlay();
        assertEquals(1, Emu.getInt("currentLevel"));
        assertEquals(0, Emu.getInt("bonusTotal") + Emu.getInt("comboTotal"));

        int x = Play.getInt(Play.player(), "posX");
        // Moving 60 pixels away after entry means a matching x on Continue proves the entry
        // position was saved, not the live one.
        Play.moveTo(Play.player(), (x >> 8) + 60, 150);
        PauseTest.quit();
        assertEquals("Continue is the default", 2, Emu.getInt("menuIndex"));
        Emu.press(-5);
        Play.waitForPlay();
        assertEquals(1, Emu.getInt("currentLevel"));
        assertEquals("as saved", x, Play.getInt(Play.player(), "posX"));

        PauseTest.quit();
        Emu.press(-2);
        Emu.press(-5);
        int[] list = (int[]) Emu.getStatic("levelMenu");
        assertSame(list, Emu.getStatic("currentMenu"));
        // Flag 0x20000 hides a row: the second level is listed, the third is not.
        assertTrue((list[2] & 0x20000) == 0 && (list[3] & 0x20000) != 0);
        Emu.screenshot("target/levels.png");
        Emu.press(-5);
        assertEquals(17, Emu.getInt("confirmTitleId"));
        PauseTest.yes();
        Play.waitForPlay();
        assertEquals(0, Emu.getInt("currentLevel"));

        Emu.setStatic("comboTotal", (short) 4);
        PauseTest.quit();
        while (Emu.getInt("menuIndex") != 1) Emu.press(-2);
        Emu.press(-5);
        assertEquals(14, Emu.getInt("confirmTitleId"));
        PauseTest.yes();
        Play.waitForPlay();
        assertEquals(0, Emu.getInt("currentLevel"));
        assertEquals(1, Emu.getInt("level"));
        assertEquals("counters start over", 0, Emu.getInt("comboTotal"));
    }
}
