/*
 * Takes the main menu's last entry, reached by wrapping UP from entry 0, into state 25. Right soft
 * returns to the menu with that entry still selected, and left soft ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Job 19: the exit prompt; its test JVM ends with the MIDlet. */
public class ExitTest {
    @Test
    public void exitPromptRightSoftGoesBackLeftSoftEndsTheMidlet() throws Exception {
        GameScreen screen = Emu.start();
        Emu.mainMenu();
        Emu.press(Emu.UP);
        assertEquals(5, screen.selection);
        Emu.press(Emu.FIRE);
        Emu.awaitState(25);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(2);
        assertEquals(5, screen.selection);
        Emu.press(Emu.FIRE);
        Emu.awaitState(25);
        Emu.press(Emu.LEFT_SOFT);
        // Exit is detected when the bridge stops reporting the Midlet that Emu.start captured,
        // since nothing else in the screen's state changes.
        Emu.until(() -> MIDletBridge.getCurrentMIDlet() != Emu.midlet, 5000);
        assertNotSame(Emu.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
