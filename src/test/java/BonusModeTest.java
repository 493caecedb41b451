/*
 * Plays mode C from the menu entry 0xdf and checks one landing that lines up three of a colour,
 * then ends the run through a top-out into its score table. Everything is read from the game's
 * fields through Game and driven through Play, so the test first stops the game loop, rebuilds the
 * well by hand, then resumes it before each drop. The first half checks the clear, the fall of the
 * piece's upper cells, the score and the energy. The second half checks the name box and the entry
 * saved in table 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Mode C (0xdf): a keyed landing that lines up three scores and fills the gauge; a top-out ends in the mode's table. */
public class BonusModeTest {
    @Test
    public void aKeyedMatchScoresAndFillsTheGaugeAndATopOutLeadsToTheTable() {
        Play.start(0xdf);
        assertEquals(2, Game.i("playMode"));

        Play.key(Emulator.LEFT);
        assertTrue(Emulator.waitFor(2000, () -> Game.i("pieceCol") == 2));
        Play.stop();
        Play.clearWell();
        byte[] c = Play.cells();
        // With the piece's bottom colour c[2] landing in column 2, these two cells make three of a
        // colour in row 14; the asserts below expect column 4 to empty.
        Play.put(14, 3, c[2], c[2]);
        // A drain this slow keeps the gauge from losing a point between the reading below and the
        // energy check.
        Play.set("drainInterval", 1000000);
        int score = Game.i("score"), energy = Game.i("energyTarget");
        Play.go();
        Play.drop();
        assertTrue("the match clears", Emulator.waitFor(5000, () -> !Game.is("comboPending") && Play.grid()[14][4] == 0));
        assertEquals("the piece's upper cells fell into the gap", c[1], Play.grid()[14][2]);
        assertEquals(c[0], Play.grid()[13][2]);
        assertEquals(0, Play.grid()[12][2]);
        // The three-cell match must earn at least 45 points.
        assertTrue(Game.i("score") - score >= 45);
        assertEquals("a point of energy a cleared cell", energy + 3, Game.i("energyTarget"));

        // The next piece has to be in and the previews done sliding before the well is rebuilt
        // again.
        assertTrue(Emulator.waitFor(3000, () -> !Game.is("newPieceDue") && Game.i("previewSlide") == -1));
        Play.stop();
        Play.clearWell();
        // Fills the piece's column from three rows below it to the floor with 4 and 5 in turn, so
        // no three of a colour line up and the next drop has nowhere to go.
        for (int r = Game.i("pieceRow") + 3; r < 15; r++) Play.grid()[r][Game.i("pieceCol")] = (byte) (4 + r % 2);
        Play.go();
        Play.drop();
        assertEquals(391, Game.i("messageId"));
        int total = Game.i("score");
        assertTrue("name entry", Emulator.waitFor(20000, () -> Emulator.current() instanceof TextBox));
        ((TextBox) Emulator.current()).setString("Bonus");
        Emulator.command("OK");
        assertTrue(Emulator.waitFor(3000, () -> Game.i("screenState") == 9 && Emulator.current() == Game.screen));
        // Mode C's entries go to the third table, index 2.
        assertEquals(2, Game.i("scoreTableIndex"));
        assertEquals("Bonus", ((String[][]) Emulator.get(Game.midlet, "entryNames"))[2][0]);
        assertEquals(total, ((int[][]) Emulator.get(Game.midlet, "entryScores"))[2][0]);
    }
}
