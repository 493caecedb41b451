/*
 * Opens the quit confirmation from the main panel twice. The first time, FIRE on the default No
 * returns to screenKind 0 with the MIDlet alive. The second time, UP selects Yes, and FIRE must
 * destroy the MIDlet, clear the screen's gameThread and leave it no longer the bridge's current
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit asks first: No goes back to the main panel, Yes ends the MIDlet and its loop. */
public class QuitTest {
    @Test
    public void quitAsksThenEndsTheMidlet() {
        Object screen = Game.menu();
        Game.to(0xe3);
        Game.panel(Emulator.FIRE, 5);
        assertEquals(0x29, Game.item());
        assertFalse(Game.is("confirmYes"));
        Game.panel(Emulator.FIRE, 0);
        assertFalse((Boolean) Emulator.get(Game.midlet, "destroyed"));

        Game.to(0xe3);
        Game.panel(Emulator.FIRE, 5);
        Emulator.press(Emulator.UP);
        assertTrue(Game.is("confirmYes"));
        Emulator.press(Emulator.FIRE);
        Game.check(Emulator.waitFor(2000, () -> (Boolean) Emulator.get(Game.midlet, "destroyed")), "the end");
        assertTrue(Game.is("destroyed"));
        assertNull(Emulator.get(screen, "gameThread"));
        assertTrue(MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
