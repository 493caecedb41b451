import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level mode (0xDE) as a new player meets it: the level list, the two first-time tips, level 1's
 * intro scene, play, the level won by a finished fever, then level 2's intro.
 */
public class LevelModeTest {

    @Test
    public void levelOneIntroPlayFeverWinLeadsToLevelTwo() {
        Object screen = Game.menu();
        Game.to(0xde);
        Game.panel(Emulator.FIRE, 3);
        assertArrayEquals(new int[] {0x16d, 0xc}, (int[]) Emulator.get(screen, "menuItems"));
        Emulator.press(Emulator.FIRE);                                  // "1 Stage one"

        // The first start of the mode plays the shared tip 11, then the level-mode tip 13 (0 skips).
        Game.await("tip 11", () -> Game.i("screenState") == 1 && Game.i("levelChoice") == 11 && Game.i("animState") == -1);
        Emulator.press('0');
        Game.await("tip 13", () -> Game.i("screenState") == 1 && Game.i("levelChoice") == 13 && Game.i("animState") == -1);
        Emulator.press('0');

        // Level 1's intro is script 144 (levelChoice 0); 5 goes on once the walkers have settled.
        Game.await("level 1 intro", () -> Game.i("screenState") == 2 && Game.i("animState") == -1);
        assertEquals(1, Game.i("levelNumber"));
        assertEquals(0, Game.i("levelChoice"));
        Game.await("walkers settled", () -> Game.is("allAligned") && Game.is("allSettled"));
        Emulator.press('5');
        Game.await("level 1 play", () -> Game.i("screenState") == 3 && Game.i("animState") == -1);

        // A full gauge (the game's addEnergy, topped up as the gauge drains a point every 3 s)
        // starts the fever; on the near-empty board it is over at once, so the level is won:
        // banner 390, and the first fever's one-time hint page 378 (screen state 8).
        for (int k = 0; k < 5 && Game.i("screenState") == 3; k++) {
            Emulator.call(screen, "addEnergy", 99);
            Emulator.waitFor(3000, () -> Game.i("screenState") == 8);
        }
        Game.await("fever hint page", () -> Game.i("screenState") == 8);
        assertEquals(390, Game.i("messageId"));
        assertTrue(Game.is("countingLevel"));
        Emulator.press('5');

        Game.await("level 2 intro", () -> Game.i("screenState") == 2 && Game.i("levelNumber") == 2);
        assertEquals(1, Game.i("levelChoice"));
        assertEquals(1, Game.i("bestLevel"));
        assertArrayEquals("best level, tip and hint flags", new byte[] {1, 4 | 16 | 1},
                (byte[]) Emulator.call(Game.midlet, "getRecord", 0));
    }
}
