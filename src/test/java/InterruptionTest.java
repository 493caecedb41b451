import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * An interruption in play, as MicroEmulator's window sends it on minimise and restore (pauseApp,
 * then startApp): the loop stops with the game kept, and the return shows the in-game panel.
 */
public class InterruptionTest {
    @Test
    public void pauseAppStopsTheGameAndStartAppShowsTheInGamePanel() throws Exception {
        Game.menu();
        Object screen = Game.play(0xdd);
        MIDletAccess app = MIDletBridge.getMIDletAccess(Game.midlet);
        app.pauseApp();
        assertNull(Emulator.get(screen, "gameThread"));
        String board = Game.board();
        int row = Game.i("pieceRow");
        Emulator.sleep(2000);
        assertEquals(board, Game.board());
        assertEquals(row, Game.i("pieceRow"));

        app.startApp();
        assertTrue(Emulator.waitFor(2000, () -> Game.i("screenState") == 0 && Emulator.get(screen, "menuItems") != null));
        assertEquals(1, Game.i("screenKind"));
        assertEquals(0xe4, ((int[]) Emulator.get(screen, "menuItems"))[Game.i("itemCursor")]);
        assertEquals(board, Game.board());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(2000, () -> Game.i("screenState") == 3));
        assertTrue(Game.i("pieceRow") - row <= 1);
    }
}
