import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four keypad codes, typed in a level as a player would (each digit is also a game key). */
public class CodesTest {
    static void type(String keys) { for (char c : keys.toCharArray()) Emulator.press(c); }

    @Test
    public void eachCodeFiresOnceAndAnyOtherKeyRestartsIt() {
        Game.menu();
        Game.panel(Emulator.FIRE, 3);
        Object screen = Game.play(0x16d);
        byte[][] grid = (byte[][]) Emulator.get(screen, "grid");
        grid[14][6] = 1;                           // a block in the corner, out of the piece's way
        type("2532774");
        assertEquals(1, grid[14][6]);
        Emulator.press(Emulator.UP);               // not a digit: the sequence starts again
        type("8");
        assertEquals(1, grid[14][6]);
        type("25327748");
        assertEquals(0, grid[14][6]);

        type("42663740");
        assertTrue("a bonus shows", Emulator.waitFor(2000, () -> Game.i("currentBonus") == 1));

        type("37337355");
        assertEquals(10, Game.i("bestLevel"));

        int level = Game.i("levelNumber");
        type("53835751");
        assertTrue("the next level's intro", Emulator.waitFor(3000, () -> Game.i("levelNumber") == level + 1));

        Emulator.restart();
        Game.menu();
        Game.panel(Emulator.FIRE, 3);
        assertEquals("levels 1 to 11 and back", 12, ((int[]) Emulator.get(Game.screen, "menuItems")).length);
    }
}
