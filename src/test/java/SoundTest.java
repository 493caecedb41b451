import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound: with effects on, turning the piece in mode A makes a player for its effect (179) and starts it; with both options off, none. */
public class SoundTest {
    /** The game's sound slot that holds that id, or -1. */
    static int slot(int id) {
        short[] ids = (short[]) Emulator.get(Game.screen, "soundIds");
        for (int k = 0; k < Game.i("playerCount"); k++) if (ids[k] == id) return k;
        return -1;
    }

    @Test
    public void aTurnPlaysItsEffectOnlyWithSoundOn() throws Exception {
        Play.start(0xdd, 0);
        assertTrue("effects on", OptionsTest.sound());
        Play.key(Emulator.FIRE);
        assertTrue("turned", Emulator.waitFor(3000, () -> Game.i("direction") == 1));
        int k = slot(179);
        assertTrue("a slot for 179", k >= 0);
        assertNotNull("its player", ((Object[]) Emulator.get(Game.screen, "players"))[k]);
        assertTrue("started", ((short[]) Emulator.get(Game.screen, "lastUsed"))[k] > 0);
        // The title music (160) is released when stopped, and its bytes leave the cache's count.
        assertEquals(-1, slot(160));
        int cached = 0;
        for (java.io.InputStream s : (java.io.InputStream[]) Emulator.get(Game.screen, "streams")) {
            if (s != null) { s.reset(); cached += s.available(); }
        }
        assertEquals(cached, Game.i("cachedSoundBytes"));

        Emulator.restart();
        Play.start(0xdd, 1);
        Play.key(Emulator.FIRE);
        assertTrue("turned", Emulator.waitFor(3000, () -> Game.i("direction") == 1));
        assertEquals("no slot", -1, slot(179));
        for (Object p : (Object[]) Emulator.get(Game.screen, "players")) assertNull("no player", p);
    }
}
