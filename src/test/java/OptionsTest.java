/*
 * Toggles the two sound options in the options panel, checks the MIDlet's soundOn and musicOn
 * flags and the stored cfg string after each press, then restarts the emulator to see the choice
 * reloaded. cfg holds sound, then music, as two digits, so "10" means sound only.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options: sound effects and music toggle, exclude each other, are saved in "cfg" and come back on the next start. */
public class OptionsTest {
    static boolean sound() { return (Boolean) Emulator.get(Game.midlet, "soundOn"); }

    static boolean music() { return (Boolean) Emulator.get(Game.midlet, "musicOn"); }

    static Object cfg() { return Emulator.call(Game.midlet, "getText", "cfg"); }

    @Test
    public void optionsExcludeEachOtherAndAreKeptForTheNextStart() {
        Game.menu();
        Game.to(0xe5);
        Game.panel(Emulator.FIRE, 2);
        assertEquals(3, Game.item());
        Emulator.press(Emulator.FIRE);
        // From both off, FIRE on entry 3 turns sound on.
        assertEquals("sound on", "10", (sound() ? "1" : "0") + (music() ? "1" : "0"));
        assertEquals("10", cfg());
        Emulator.press(Emulator.DOWN);
        assertEquals(4, Game.item());
        // Turning music on turns sound off, so the two are never on together.
        Emulator.press(Emulator.FIRE);
        assertEquals("music on, sound off", "01", (sound() ? "1" : "0") + (music() ? "1" : "0"));
        assertEquals("01", cfg());

        Emulator.restart();
        // After the restart, reaching the title is enough for the flags to be back.
        Game.title(0);
        assertEquals("music kept", "01", (sound() ? "1" : "0") + (music() ? "1" : "0"));
    }
}
