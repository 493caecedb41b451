/*
 * Drives the menu panels from the main panel with key presses and reads the screen's fields to
 * check cursor moves, panel switches, text screens and the reset confirmation. screen and midlet
 * are fetched once in mainMenu and shared by every test, so each test must end back on the main
 * panel for the next one to start there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-canvas menu panels, driven by keys; each test starts and ends on the slid-in main panel. */
public class MenuTest {
    /**
     * The menu canvas; its fields are read and set through Emulator.get and Emulator.set.
     */
    static Object screen;
    static Object midlet;

    @BeforeClass
    public static void mainMenu() {
        screen = Game.menu();
        midlet = Game.midlet;
    }

    /**
     * Loads a text by id through the MIDlet's own cached loader, so expected strings match what
     * the screen was built from.
     */
    static String text(int id) { return (String) Emulator.call(midlet, "loadCachedText", id); }

    /**
     * The lines the current text screen shows.
     */
    static Vector<?> lines() { return (Vector<?>) Emulator.get(screen, "items"); }

    /** Every key updateInput reads moves the cursor one entry, wrapping at both ends; a select during the slide ends it. */
    @Test
    public void cursorKeysMoveAndWrapAndSelectCompletesTheSlide() {
        Game.to(0xde);
        // Index of the last entry, where UP lands when it wraps from entry 0.
        int last = ((int[]) Emulator.get(screen, "menuItems")).length - 1;
        int[] keys = {Emulator.UP, Emulator.DOWN, '8', '2', Emulator.RIGHT, Emulator.LEFT, '6', '4'};
        // Starting on entry 0: UP wraps to last, DOWN wraps back to 0, then '8', RIGHT and '6'
        // each step forward to 1, and '2', LEFT and '4' each step back to 0.
        int[] cursor = {last, 0, 1, 0, 1, 0, 1, 0};
        for (int k = 0; k < keys.length; k++) {
            Emulator.press(keys[k]);
            assertEquals("key " + keys[k], cursor[k], Game.i("itemCursor"));
        }

        Game.to(0xe5);
        // The first FIRE opens the panel with screenKind 2 while menuReady is still false. A
        // second FIRE during the slide snaps layerX to layerTargetX and readies the menu without
        // acting on an entry, since screenKind stays 2.
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Game.i("screenKind"));
        assertFalse(Game.is("menuReady"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.is("menuReady"));
        assertEquals(Game.i("layerTargetX"), Game.i("layerX"));
        assertEquals(2, Game.i("screenKind"));
        // The new panel's cursor is on entry 3; UP from it reaches 0xc, the entry each test
        // selects to leave a panel.
        assertEquals(3, Game.item());

        Emulator.press(Emulator.UP);
        assertEquals(0xc, Game.item());
        Game.panel(Emulator.FIRE, 0);
    }

    /** Levels, tips, catalogue, high scores, help and about open their screens and come back. */
    @Test
    @SuppressWarnings("unchecked")
    public void entriesOpenTheirScreensAndComeBack() {
        Game.to(0xde);
        Game.panel(Emulator.FIRE, 3);
        // Only 0x16d and 0xc are listed, because no level has been reached in this run;
        // LevelUnlockTest sees 0x16e added after finishing level 1.
        assertArrayEquals(new int[] {0x16d, 0xc}, (int[]) Emulator.get(screen, "menuItems"));
        Game.to(0xc);
        Game.panel(Emulator.FIRE, 0);

        Game.to(0xe0);
        Game.panel(Emulator.FIRE, 4);
        assertArrayEquals(new int[] {0x17e, 0x17f, 0x180, 0x181, 0xc}, (int[]) Emulator.get(screen, "menuItems"));
        Game.to(0xc);
        Game.panel(Emulator.FIRE, 0);

        Game.to(0xe1);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Game.i("screenState"));
        Game.panel(Emulator.FIRE, 0);

        Game.to(0xe6);
        Emulator.press(Emulator.FIRE);
        assertEquals(9, Game.i("screenState"));
        // The first line must be text 392 exactly as the MIDlet loads it.
        assertEquals(text(392), lines().get(0));
        Game.panel(Emulator.FIRE, 0);

        // Help: text 200, then 199 from a new line, scrolled by up/down, left by 5.
        Game.to(0xe2);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Game.i("screenState"));
        // Joining the lines with single spaces must give the two texts joined by one space, so the
        // wrapping splits only at spaces and loses no word.
        assertEquals(text(200) + " " + text(199), String.join(" ", (Vector<String>) lines()));
        // More than 11 lines, so the screen has something to scroll.
        assertTrue(lines().size() > 11);
        // Holding DOWN for 400 ms scrolls forward; a single '2' press must then scroll back by at
        // least one step.
        Emulator.hold(Emulator.DOWN, 400);
        int scrolled = Game.i("listScroll");
        assertTrue(scrolled > 0);
        Emulator.press('2');
        assertTrue(Game.i("listScroll") < scrolled);
        Game.panel('5', 0);

        // About: title text, version from the JAD, build date; left by the left soft key.
        Game.to(10);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Game.i("screenState"));
        // The version is read from the application properties at run time, so the check holds for
        // whatever version the JAD carries.
        String version = (String) Emulator.call(midlet, "getAppProperty", "MIDlet-Version");
        assertEquals(java.util.Arrays.asList(text(201), text(42) + " " + version, "(2005/05/11 13:03h)"), lines());
        Game.panel(Emulator.SOFT1, 0);
    }

    /** Reset data asks first: No keeps everything, Yes clears settings, best level and scores. */
    @Test
    public void resetDataAsksThenClearsSettingsBestLevelAndScores() throws Exception {
        // Every kind of saved data is set first: best level 3 in record 0, option 1 on in cfg, and
        // a one-entry table 1 holding ABC with 500, written by saveTables.
        Emulator.set(screen, "bestLevel", (byte) 3);
        Emulator.call(screen, "saveProgress");
        Emulator.call(screen, "setOptionState", 1, true);
        Emulator.call(screen, "saveOptions");
        ((int[]) Emulator.get(midlet, "entryCounts"))[1] = 1;
        ((String[][]) Emulator.get(midlet, "entryNames"))[1][0] = "ABC";
        ((int[][]) Emulator.get(midlet, "entryScores"))[1][0] = 500;
        Emulator.set(midlet, "savedName", "ABC");
        Emulator.call(midlet, "saveTables");

        // The same steps run twice, first answering No, then Yes, so the No pass proves nothing is
        // lost before Yes clears it.
        for (boolean yes : new boolean[] {false, true}) {
            Game.to(0xe5);
            Game.panel(Emulator.FIRE, 2);
            Game.to(0x189);
            Game.panel(Emulator.FIRE, 5);
            // The confirmation panel lists only 0x29 and opens with confirmYes false, the No
            // answer.
            assertArrayEquals(new int[] {0x29}, (int[]) Emulator.get(screen, "menuItems"));
            assertFalse(Game.is("confirmYes"));
            if (yes) {
                // DOWN turns the answer to Yes; QuitTest does the same with UP.
                Emulator.press(Emulator.DOWN);
                assertTrue(Game.is("confirmYes"));
            }
            Game.panel(Emulator.FIRE, 0);
            // After No: best level 3, one table entry, cfg "01". After Yes: best level 0, no
            // entries and cfg "10", so the reset turns sound back on and music off, as the last
            // two asserts also read.
            assertEquals(yes ? 0 : 3, ((Number) Emulator.get(screen, "bestLevel")).intValue());
            assertEquals(yes ? 0 : 1, ((int[]) Emulator.get(midlet, "entryCounts"))[1]);
            assertEquals(yes ? "10" : "01", Emulator.call(midlet, "getText", "cfg"));
        }
        // The stores agree: record 0 is back to two zero bytes, and the first three bytes of RSHS7
        // are zero.
        assertArrayEquals(new byte[] {0, 0}, (byte[]) Emulator.call(midlet, "getRecord", 0));
        byte[] tables = (byte[]) Emulator.call(midlet, "readStore", "RSHS7");
        assertArrayEquals(new byte[] {0, 0, 0}, java.util.Arrays.copyOf(tables, 3));
        assertTrue((Boolean) Emulator.get(midlet, "soundOn"));
        assertFalse((Boolean) Emulator.get(midlet, "musicOn"));
    }
}
