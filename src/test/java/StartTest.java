import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The start: trial check passes on fresh stores, sound question, splash, title, a key, the main
 * menu; a pause and a start again resume it.
 */
public class StartTest {
    @Test
    public void startLeadsThroughTitleToMainMenuAndResumesAfterAPause() throws Exception {
        Object screen = Game.menu();
        assertEquals(0, Game.i("screenKind"));
        assertEquals(0xde, ((int[]) Emulator.get(screen, "menuItems"))[0]);
        assertTrue(Game.is("initialized"));
        // The answer "Off" turned both options off and is kept in "cfg".
        assertFalse((Boolean) Emulator.get(Game.midlet, "soundOn"));
        assertFalse((Boolean) Emulator.get(Game.midlet, "musicOn"));
        assertEquals("00", Emulator.call(Game.midlet, "getText", "cfg"));
        // Texts, data entries and sprite definitions came through the game's own loaders.
        Object pattern = ((Vector<?>) Emulator.get(screen, "bonusPatterns")).elementAt(0);
        assertNotNull(Emulator.get(pattern, "name"));
        assertEquals(Emulator.call(Game.midlet, "loadCachedText", Emulator.get(pattern, "nameTextId")), Emulator.get(pattern, "name"));
        assertEquals(256, ((byte[]) Emulator.get(screen, "sineWave")).length);
        assertTrue(((boolean[]) Emulator.get(Emulator.get(screen, "mascot"), "loops")).length > 0);
        // init seeds the random numbers from the clock: the state is none that seed 0 reaches.
        long state = (Long) Emulator.get(Game.midlet, "randomSeed");
        for (long s = 0, n = 0; n < 100000; n++, s = s * 1091289595L + 2542161L) assertTrue(s != state);

        Emulator.press(Emulator.DOWN);
        Game.check(Emulator.waitFor(2000, () -> Game.i("itemCursor") == 1), "the second entry");
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Game.midlet);
        phone.pauseApp();
        assertNull(Emulator.get(screen, "gameThread"));
        phone.startApp();
        Game.check(Emulator.waitFor(3000, () -> Emulator.get(screen, "gameThread") != null && Game.is("menuReady")), "the menu again");
        assertSame(screen, Emulator.current());
        assertEquals(0, Game.i("screenState"));
        assertEquals(1, Game.i("itemCursor"));
    }
}
