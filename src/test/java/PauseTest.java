/*
 * Starts a game, opens the in-game panel with the right soft key, and snapshots the board, score,
 * piece position and piece cells. After 1.5 s the board must be unchanged; then FIRE on continue
 * must bring back play state 3 with the same score, column and cells, and the piece must fall
 * again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play the right soft key opens the in-game panel; its first entry, continue, returns to the same game. */
public class PauseTest {
    @Test
    public void pauseThenContinueReturnsToTheSameGame() {
        Game.menu();
        Object screen = Game.play(0xdd);
        Emulator.press(Emulator.SOFT2);
        assertEquals(0, Game.i("screenState"));
        assertEquals(1, Game.i("screenKind"));
        // The cursor opens on 0xe4, so a single FIRE picks continue.
        assertEquals(0xe4, ((int[]) Emulator.get(screen, "menuItems"))[Game.i("itemCursor")]);
        String board = Game.board();
        int score = Game.i("score"), col = Game.i("pieceCol"), row = Game.i("pieceRow");
        byte[] piece = ((byte[]) Emulator.get(screen, "pieceCells")).clone();
        Emulator.sleep(1500);
        assertEquals("the game stands still under the panel", board, Game.board());

        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(2000, () -> Game.i("screenState") == 3));
        assertEquals(score, Game.i("score"));
        assertEquals(col, Game.i("pieceCol"));
        // The row may differ by one, since a step can happen around the pause or the resume.
        assertTrue(Game.i("pieceRow") - row <= 1);
        assertArrayEquals(piece, (byte[]) Emulator.get(screen, "pieceCells"));
        assertEquals(0, Game.i("playMode"));
        // The piece must then get more than one row below the snapshot, which proves the loop runs
        // again.
        assertTrue("the piece falls on", Emulator.waitFor(8000, () -> Game.i("pieceRow") > row + 1));
    }
}
