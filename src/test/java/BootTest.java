import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The real MIDlet starts, shows FontStyle, and the canvas runs the boot steps of state 0 to the sound question. */
public class BootTest {
    @Test
    public void bootsPastStateZero() {
        Emu.start();
        Emu.waitFor("FontStyle on screen", () -> Emu.current() != null
                && Emu.current().getClass().getName().equals("FontStyle"), 10000);
        assertEquals(Emu.cls("FontStyle"), Emu.current().getClass());
        Emu.waitFor("stepCounter to advance", () -> Emu.getInt("stepCounter") > 1
                || Emu.getInt("gameState") != 0, 10000);
        Emu.waitFor("the sound question (state 5)", () -> Emu.getInt("gameState") == 5, 30000);
        Emu.screenshot("target/boot.png");
    }
}
