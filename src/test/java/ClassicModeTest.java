/*
 * Plays mode A from the menu entry 0xdd one key at a time and checks each key's effect on the
 * falling piece through the game's fields. It then drops the piece and checks the landing and the
 * roll of the three previews, and checks that a full gauge starts no fever in this mode. It ends
 * the run with a forced top-out and follows it through the name box to table 0. The until helper
 * gives every step the same 3 s wait and a label that names the failed step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Mode A (0xdd): keys move, turn, recolour and drop the piece; it lands, the previews roll; a top-out ends in the table. */
public class ClassicModeTest {
    static void until(BooleanSupplier c, String what) { assertTrue(what, Emulator.waitFor(3000, c)); }

    @Test
    public void keysPlayAPieceAndATopOutLeadsThroughNameEntryToTheTable() {
        Play.start(0xdd);
        assertEquals(0, Game.i("playMode"));
        // A new piece starts in column 3.
        assertEquals(3, Game.i("pieceCol"));

        Play.key(Emulator.LEFT);
        until(() -> Game.i("pieceCol") == 2, "left");
        Play.key('6');
        until(() -> Game.i("pieceCol") == 3, "6 = right");
        Play.key('4');
        until(() -> Game.i("pieceCol") == 2, "4 = left");
        Play.key(Emulator.RIGHT);
        until(() -> Game.i("pieceCol") == 3, "right");

        byte[] c = Play.cells();
        Play.key(Emulator.UP);
        // Up rotates the colours one step: with cells a, b, c it becomes b, c, a.
        until(() -> Play.cells()[0] == c[1] && Play.cells()[1] == c[2] && Play.cells()[2] == c[0], "up cycles the colours");
        Play.key('5');
        // Turning flat about the middle cell moves the piece's column from 3 to 2.
        until(() -> Game.i("direction") == 1 && Game.i("pieceCol") == 2, "5 turns it flat about its middle");
        Play.key(Emulator.FIRE);
        until(() -> Game.i("direction") == 0 && Game.i("pieceCol") == 3, "fire turns it upright");

        int row = Game.i("pieceRow"), score = Game.i("score");
        Play.key(Emulator.DOWN);
        assertTrue(Game.i("pieceRow") > row);
        // Soft drop scores one point for each row the piece moved down.
        assertEquals("a point a row dropped", Game.i("pieceRow") - row, Game.i("score") - score);

        // Copies of the second and third previews, so the checks after the roll compare against
        // the values from before it.
        byte[] landed = Play.cells(), second = Play.next()[1].clone(), third = Play.next()[2].clone();
        Play.drop();
        // Dropped in column 3, the upright piece fills rows 12 to 14 in its own order.
        for (int k = 0; k < 3; k++) assertEquals(landed[k], Play.grid()[12 + k][3]);
        until(() -> Game.i("previewSlide") == -1, "the previews roll on");
        assertArrayEquals(second, Play.cells());
        assertArrayEquals(second, Play.next()[0]);
        assertArrayEquals(third, Play.next()[1]);

        // Both values are pushed to 99 so that a fever would start if this mode allowed one;
        // chanceFeverState must stay 0.
        Play.set("progress", 99);
        Play.set("energyTarget", 99);
        Emulator.sleep(300);
        assertEquals("no fever in mode A", 0, Game.i("chanceFeverState"));

        Play.stop();
        Play.clearWell();
        // Same top-out setup as in the other mode test: alternating 4 and 5 under column 3, so
        // nothing clears.
        for (int r = Game.i("pieceRow") + 3; r < 15; r++) Play.grid()[r][3] = (byte) (4 + r % 2);
        Play.go();
        Play.drop();
        assertTrue(Game.is("toppedOut"));
        assertEquals(391, Game.i("messageId"));
        int total = Game.i("score");
        assertTrue(total > 0);

        assertTrue("name entry", Emulator.waitFor(20000, () -> Emulator.current() instanceof TextBox));
        ((TextBox) Emulator.current()).setString("Tester");
        Emulator.command("OK");
        until(() -> Game.i("screenState") == 9 && Emulator.current() == Game.screen, "the tables");
        // Mode A's entries go to the first table, index 0.
        assertEquals(0, Game.i("scoreTableIndex"));
        assertEquals("Tester", ((String[][]) Emulator.get(Game.midlet, "entryNames"))[0][0]);
        assertEquals(total, ((int[][]) Emulator.get(Game.midlet, "entryScores"))[0][0]);
    }
}
