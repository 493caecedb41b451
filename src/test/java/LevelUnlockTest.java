/*
 * Plays level 1 to its end from the menu, checks that record 0 then holds the best level and the
 * tip bits, and restarts the emulator to read the same values back. The first run waits through
 * two tips (levelChoice 11, then 13), the intro (state 2) and play (state 3) before the keypad
 * code ends the level. The second run starts from the extra list entry and must go straight to
 * level 2's intro, with no tip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The best level reached and the tip flags are saved in record "_0"; on the next start the level
 * list holds one more level, and the mode starts without the first-time tips.
 */
public class LevelUnlockTest {

    static void type(String keys) { for (char c : keys.toCharArray()) Emulator.press(c); }

    @Test
    public void levelReachedIsKeptAndListedAfterARestart() {
        Game.menu();
        Game.to(0xde);
        Game.panel(Emulator.FIRE, 3);
        Emulator.press(Emulator.FIRE);                                  // level 1
        // Each wait also needs animState -1, so a key is pressed only once the screen's animation
        // value is back at -1.
        Game.await("tip 11", () -> Game.i("screenState") == 1 && Game.i("levelChoice") == 11 && Game.i("animState") == -1);
        Emulator.press('0');
        Game.await("tip 13", () -> Game.i("screenState") == 1 && Game.i("levelChoice") == 13 && Game.i("animState") == -1);
        Emulator.press('0');
        Game.await("level 1 intro", () -> Game.i("screenState") == 2 && Game.i("animState") == -1);
        Emulator.press('0');
        Game.await("level 1 play", () -> Game.i("screenState") == 3 && Game.i("animState") == -1);
        type("53835751");                                               // keypad code 1: finish the level
        Game.await("level 2 intro", () -> Game.i("screenState") == 2 && Game.i("levelNumber") == 2);
        // Record 0 holds two bytes: best level 1, and the hint bits 4 | 16 = 20 set by the two
        // tips passed above.
        assertArrayEquals(new byte[] {1, 4 | 16}, (byte[]) Emulator.call(Game.midlet, "getRecord", 0));

        Emulator.restart();
        Game.menu();
        assertEquals(1, Game.i("bestLevel"));
        assertEquals(4 | 16, Game.i("seenHintBits"));
        Game.to(0xde);
        Game.panel(Emulator.FIRE, 3);
        // With bestLevel 1, 0x16e joins the list between 0x16d and 0xc; selecting it must start
        // level 2.
        assertArrayEquals(new int[] {0x16d, 0x16e, 0xc}, (int[]) Emulator.get(Game.screen, "menuItems"));
        Game.to(0x16e);
        Emulator.press(Emulator.FIRE);
        Game.await("a start", () -> Game.i("screenState") != 0);
        assertEquals("level 2's intro, no tip", 2, Game.i("screenState"));
        assertEquals(2, Game.i("levelNumber"));
    }
}
