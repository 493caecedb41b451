/*
 * Drives HighScoreMidlet's table methods directly by reflection, with one title-screen start
 * shared by all tests in the class. Before each test the tables and the saved name are cleared.
 * addScore blocks until the name box is answered, so add runs it on its own thread and enter fills
 * in the box and fires its command, then joins that thread and reads the result from added. The
 * tests cover the order of entries with ties and the fifth-entry limit, the short-name alert and
 * Cancel, and the tables written by saveTables and read back by loadData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

/** HighScoreMidlet's table rules (addScore with its name box) and the tables saved to RMS and read back. */
public class HighScoreRulesTest {
    /**
     * Static, so the suite is started once and later tests reuse the same MIDlet.
     */
    static Object midlet;
    /**
     * The thread running the current addScore call; enter joins it.
     */
    Thread adding;
    /**
     * addScore's return value, written by the adding thread; null until that call returns.
     */
    final AtomicReference<Object> added = new AtomicReference<>();

    @Before
    public void emptyTables() {
        if (midlet == null) { Game.title(1); midlet = Game.midlet; }
        Emulator.call(midlet, "resetState");
        Emulator.set(midlet, "savedName", null); // as on a first start
    }

    /** Starts addScore on its own thread, as the loop thread would, and waits for it to wait for the name box. */
    void add(int table, int score) {
        adding = new Thread(() -> added.set(Emulator.call(midlet, "addScore", table, score)));
        added.set(null);
        adding.start();
        // Done when addScore has returned at once without showing a box, or when it is sleeping
        // with the TextBox on screen.
        Game.check(Emulator.waitFor(3000, () -> !adding.isAlive()
                || adding.getState() == Thread.State.TIMED_WAITING && Emulator.current() instanceof TextBox), "name box");
    }

    /** Types the name and fires the box's command; returns addScore's result once it returns. */
    boolean enter(String name, String label) throws InterruptedException {
        TextBox box = (TextBox) Emulator.current();
        box.setString(name);
        Emulator.command(label);
        // If addScore has not returned within 3 s, added is still null and the unboxing below
        // throws.
        adding.join(3000);
        return (Boolean) added.get();
    }

    static Object table(String field, int t) { return ((Object[]) Emulator.get(midlet, field))[t]; }

    @Test
    public void scoresGoInOrderBelowEqualOnesAndTheFifthIsPushedOut() throws Exception {
        String[] names = {"Ann", "Bob", "Cat", "Dan", "Eve", "Fay"};
        int[] scores = {500, 900, 500, 100, 700, 800};
        // The first box is empty because savedName was cleared; each later box starts with the
        // name typed before it.
        String last = "";
        for (int k = 0; k < names.length; k++) {
            add(2, scores[k]);
            assertEquals("prefilled with the last name", last, ((TextBox) Emulator.current()).getString());
            assertTrue(enter(last = names[k], "OK"));
        }
        assertEquals(5, ((int[]) Emulator.get(midlet, "entryCounts"))[2]);
        // By score, with ties kept in the order they came: Bob 900, Fay 800, Eve 700, Ann 500, Cat
        // 500, Dan 100; Cat's 500 goes below Ann's, and Dan, the sixth, is left out.
        assertArrayEquals(new String[] {"Bob", "Fay", "Eve", "Ann", "Cat"}, (Object[]) table("entryNames", 2));
        assertArrayEquals(new int[] {900, 800, 700, 500, 500}, (int[]) table("entryScores", 2));
        assertEquals(0, ((int[]) Emulator.get(midlet, "entryCounts"))[0]);

        // Equal to the lowest of five: no name box, not added.
        add(2, 500);
        // With no box shown, addScore returns at once with false.
        adding.join(3000);
        assertEquals(false, added.get());
        assertEquals(500, ((int[]) table("entryScores", 2))[4]);
    }

    @Test
    public void aShortNameShowsTheAlertAndCancelAddsNothing() throws Exception {
        add(0, 300);
        TextBox box = (TextBox) Emulator.current();
        // Two letters are too few, so OK brings up the alert instead of ending addScore.
        box.setString("ab");
        Emulator.command("OK");
        Game.check(Emulator.waitFor(3000, () -> Emulator.current() instanceof Alert), "alert");
        Alert alert = (Alert) Emulator.current();
        assertEquals(Emulator.call(midlet, "loadCachedText", 1), alert.getTitle());
        assertEquals(Emulator.call(midlet, "loadCachedText", 23), alert.getString());
        Emulator.sleep(300);
        // The alert leaves addScore waiting for a name.
        assertTrue("still waiting for a name", adding.isAlive());
        Emulator.command("OK"); // dismisses the alert
        Game.check(Emulator.waitFor(3000, () -> Emulator.current() == box), "name box again");

        assertFalse(enter("Carl", "Cancel"));
        assertEquals(0, ((int[]) Emulator.get(midlet, "entryCounts"))[0]);
        // Even a cancelled entry leaves saveState at 2.
        assertEquals(2, ((Number) Emulator.get(midlet, "saveState")).intValue());
    }

    @Test
    public void savedTablesAreReadBackOnTheNextStart() {
        // Table 0 gets two entries, table 1 none, table 2 one; the unused slots hold null and 0.
        Emulator.set(midlet, "entryCounts", new int[] {2, 0, 1});
        Emulator.set(midlet, "entryNames", new String[][] {{"Ann", "Bob", null, null, null}, new String[5], {"Cy", null, null, null, null}});
        Emulator.set(midlet, "entryScores", new int[][] {{900, 40, 0, 0, 0}, new int[5], {7, 0, 0, 0, 0}});
        Emulator.set(midlet, "savedName", "Cy");
        Emulator.call(midlet, "saveTables");

        Emulator.set(midlet, "savedName", null);
        // Clears the tables before reading, so the values checked below come from the stores
        // written by saveTables.
        Emulator.call(midlet, "loadData"); // the start's read of the stores (clears the tables first)
        assertArrayEquals(new int[] {2, 0, 1}, (int[]) Emulator.get(midlet, "entryCounts"));
        assertArrayEquals(new String[] {"Ann", "Bob", null, null, null}, (Object[]) table("entryNames", 0));
        assertArrayEquals(new int[] {900, 40, 0, 0, 0}, (int[]) table("entryScores", 0));
        assertArrayEquals(new String[] {"Cy", null, null, null, null}, (Object[]) table("entryNames", 2));
        assertArrayEquals(new int[] {7, 0, 0, 0, 0}, (int[]) table("entryScores", 2));
        assertEquals("Cy", Emulator.get(midlet, "savedName"));
    }
}
