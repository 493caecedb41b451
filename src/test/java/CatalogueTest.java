import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play outside mode 0 the left soft key opens the bonus-pattern catalogue; it pages, cycles pictures and returns to the game. */
public class CatalogueTest {
    @Test
    public void leftSoftInPlayOpensTheCatalogueWhichPagesAndGoesBack() {
        Game.menu();
        Object screen = Game.play(0xdf);
        Emulator.press(Emulator.SOFT1);
        assertTrue(Emulator.waitFor(2000, () -> Game.i("screenState") == 6));
        int cells = Game.cells(), score = Game.i("score");
        // Nothing reached yet: the first open page is 9, with its name, guide text and caption.
        assertEquals(9, Game.i("catalogueEntry"));
        assertEquals(Emulator.call(screen, "getText", 212), Emulator.get(screen, "titleText"));
        assertTrue(((java.util.Vector<?>) Emulator.get(screen, "items")).size() > 0);
        assertTrue(Game.i("animCount") > 0);
        // A page longer than the room below its title scrolls down, and up a line at a time.
        Emulator.call(screen, "wrapText", Emulator.call(screen, "getText", 200) + " " + Emulator.call(screen, "getText", 200), 145);
        Emulator.hold(Emulator.DOWN, 600);
        int scrolled = Game.i("listScroll");
        assertTrue(scrolled > 3);
        Emulator.press(Emulator.UP);
        assertTrue(Game.i("listScroll") > 0 && Game.i("listScroll") < scrolled);

        for (int k = 10; k <= 16; k++) {
            Emulator.press(Emulator.RIGHT);
            final int page = k;
            assertTrue("page " + k, Emulator.waitFor(1000, () -> Game.i("catalogueEntry") == page));
        }
        assertEquals(Emulator.call(screen, "getText", 219), Emulator.get(screen, "titleText"));
        assertEquals(4, Game.i("animCount"));
        int frame = Game.i("animFrame");
        assertTrue("pictures cycle", Emulator.waitFor(2500, () -> Game.i("animFrame") != frame));
        Emulator.press(Emulator.LEFT);
        assertTrue(Emulator.waitFor(1000, () -> Game.i("catalogueEntry") == 15));

        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(2000, () -> Game.i("screenState") == 3));
        assertEquals(cells, Game.cells());
        assertEquals(score, Game.i("score"));
    }
}
