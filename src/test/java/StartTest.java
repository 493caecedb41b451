import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: trial check passes on fresh stores, sound question, splash, title, a key, the main menu. */
public class StartTest {
    @Test
    public void startLeadsThroughTitleToMainMenu() {
        Object screen = Game.menu();
        assertEquals(0, Game.i("screenKind"));
        assertEquals(0xde, ((int[]) Emulator.get(screen, "menuItems"))[0]);
        assertTrue(Game.is("initialized"));
    }
}
