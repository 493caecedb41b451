/*
 * Opens the three score tables from the main menu and flips through them with wrap-around, then
 * goes back to the menu. It then starts a mode 0xdd run and ends it at once with a set score. The
 * name box that follows must show the expected title and a 12-character limit. After OK, the test
 * waits for the rebuilt table and the finished save before it checks the first line and the RSHS7
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** High scores from the menu (0xE6), then a run of mode 0xDD ends with a score: name box, table, RMS. */
public class HighScoreTest {
    /**
     * The text lines that the table screen draws.
     */
    static Vector<?> lines() { return (Vector<?>) Emulator.get(Game.screen, "items"); }

    @Test
    public void tablesFromMenuAndNameEntryAtTheEndOfARun() {
        Object screen = Game.menu();
        Game.to(0xe6);
        Emulator.press(Emulator.FIRE);
        Game.check(Emulator.waitFor(3000, () -> Game.i("screenState") == 9), "tables");
        // The menu opens the first table; its first line is text 392.
        assertEquals(0, Game.i("scoreTableIndex"));
        assertEquals(Emulator.call(Game.midlet, "loadCachedText", 392), lines().get(0));
        Emulator.press(Emulator.RIGHT);
        Game.check(Emulator.waitFor(1000, () -> Game.i("scoreTableIndex") == 1), "table 1");
        Emulator.press(Emulator.LEFT);
        Game.check(Emulator.waitFor(1000, () -> Game.i("scoreTableIndex") == 0), "table 0");
        Emulator.press(Emulator.LEFT);
        // Left from table 0 wraps to table 2, so there are three tables.
        Game.check(Emulator.waitFor(1000, () -> Game.i("scoreTableIndex") == 2), "table 2 (wrapped)");
        Game.panel(Emulator.FIRE, 0);

        Game.to(0xdd);
        Emulator.press(Emulator.FIRE);
        // '0' skips the first-time tip scenes.
        Game.check(Emulator.waitFor(20000, () -> {
            if (Game.i("screenState") == 1) Emulator.press('0');
            return Game.i("screenState") == 3;
        }), "play");
        // A score of 1234 and a forced transition end the run without playing it.
        Emulator.set(screen, "score", 1234);
        Emulator.call(screen, "requestTransition");

        Game.check(Emulator.waitFor(5000, () -> Emulator.current() instanceof TextBox), "name box");
        TextBox box = (TextBox) Emulator.current();
        assertEquals(Emulator.call(Game.midlet, "loadCachedText", 18), box.getTitle());
        assertEquals(12, box.getMaxSize());
        box.setString("Alice");
        Emulator.command("OK");

        // The table is rebuilt every frame until the save reports done (saveState 2).
        Game.check(Emulator.waitFor(5000, () -> Emulator.current() == screen && Game.i("screenState") == 9
                && ((Number) Emulator.get(Game.midlet, "saveState")).intValue() == 2), "table");
        assertEquals(0, Game.i("scoreTableIndex"));
        // Each line reads as rank, name and score.
        assertEquals("1. Alice 1234", lines().get(0));
        assertNotNull(Emulator.call(Game.midlet, "readStore", "RSHS7"));
        Emulator.press(Emulator.FIRE);
        // Fire leaves the table for the main menu.
        assertTrue(Emulator.waitFor(3000, () -> Game.i("screenState") == 0));
    }
}
