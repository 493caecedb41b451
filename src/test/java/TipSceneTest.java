/*
 * Opens the tip list, picks the first tip and follows its scene: playMode 3, the first sprite
 * walking toward its target, the speech line, then one key back to the list. The list must come
 * back with the cursor on the same tip and no hint bits set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Tutorial 0xE0: the tip list; tip 1 plays script 155 (walk in, speech, walk off) and returns to the list. */
public class TipSceneTest {

    @Test
    public void tipScenePlaysItsScriptAndReturnsToTheList() {
        Object screen = Game.menu();
        Game.to(0xe0);
        Game.panel(Emulator.FIRE, 4);
        assertArrayEquals(new int[] {382, 383, 384, 385, 0xc}, (int[]) Emulator.get(screen, "menuItems"));
        Emulator.press(Emulator.FIRE);                                  // 382

        Game.await("tip scene", () -> Game.i("screenState") == 1);
        assertEquals(11, Game.i("levelChoice"));                       // data 144 + 11 = 155
        assertEquals(3, Emulator.get(screen, "playMode"));
        int[] x = (int[]) Emulator.get(screen, "spriteX"), target = (int[]) Emulator.get(screen, "spriteTargetX");
        assertTrue("walks in", x[0] < target[0]);
        // Speech starts only once every sprite is aligned and settled and no animation runs.
        Game.await("speech", () -> Game.is("allAligned") && Game.is("allSettled") && Game.i("animState") == -1);
        String line = (String) ((Vector<?>) Emulator.get(screen, "items")).get(0);
        // Only a prefix is checked, since the shown line may be just the start of text 261.
        assertTrue(line, ((String) Emulator.call(screen, "getText", 261)).startsWith(line));

        Emulator.press('5');                                            // the last step ends by itself
        Game.await("back to the tip list", () -> Game.i("screenState") == 0 && Game.i("animState") == -1);
        assertEquals(4, Game.i("screenKind"));
        assertEquals(382, Game.item());
        // Playing a tip from this list sets no hint bits, unlike the tips met when a level starts
        // in LevelUnlockTest.
        assertEquals("a listed tip marks nothing", 0, Game.i("seenHintBits"));
    }
}
