import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** Test helper: starts the suite in MicroEmulator and walks its start as a player does. */
final class Game {
    static MIDlet midlet;
    static Object screen;

    /** Answers the sound question (0 = on, 1 = off) and waits for the loaded title screen. */
    static Object title(int sound) {
        midlet = Emulator.start("HighScoreMidlet");
        check(Emulator.waitFor(10000, () -> Emulator.current() instanceof List), "sound question");
        Emulator.choose(sound);
        screen = Emulator.get(midlet, "mainScreen");
        check(Emulator.waitFor(30000, () -> i("screenState") == 7 && is("loaded")), "title");
        return screen;
    }

    /** From the start, sound off, to the main menu panel, slid in and taking keys. */
    static Object menu() { return menu(1); }

    static Object menu(int sound) {
        title(sound);
        Emulator.press(Emulator.FIRE);
        check(Emulator.waitFor(5000, () -> i("screenState") == 0 && is("menuReady")), "main menu");
        return screen;
    }

    /** The entry under the menu panel's cursor. */
    static int item() { return ((int[]) Emulator.get(screen, "menuItems"))[i("itemCursor")]; }

    /** Moves the panel's cursor to that entry, a key at a time, the shorter way round. */
    static void to(int item) {
        int[] items = (int[]) Emulator.get(screen, "menuItems");
        int at = i("itemCursor"), to = 0;
        while (items[to] != item) to++;
        int down = (to - at + items.length) % items.length;
        int key = down <= items.length / 2 ? Emulator.DOWN : Emulator.UP;
        for (int n = Math.min(down, items.length - down); n > 0; n--) {
            int from = i("itemCursor");
            Emulator.press(key);
            check(Emulator.waitFor(2000, () -> i("itemCursor") != from), "a cursor move");
        }
        check(item() == item, "menu entry " + item);
    }

    /** Presses the key and waits for the menu panel of that kind, slid in. */
    static void panel(int key, int kind) {
        Emulator.press(key);
        check(Emulator.waitFor(3000, () -> i("screenState") == 0 && i("screenKind") == kind && is("menuReady")), "menu panel " + kind);
    }

    /** Picks that entry of the panel on screen, skips the scenes before play with 0, and waits for a piece. */
    static Object play(int entry) {
        to(entry);
        Emulator.press(Emulator.FIRE);
        check(Emulator.waitFor(30000, () -> {
            if (i("screenState") == 1 || i("screenState") == 2) Emulator.press('0');
            return i("screenState") == 3 && cells() > 0;
        }), "play");
        return screen;
    }

    /** Filled cells of the board, the falling piece's included. */
    static int cells() {
        int n = 0;
        for (byte[] row : (byte[][]) Emulator.get(screen, "grid")) for (byte v : row) if (v != 0) n++;
        return n;
    }

    /** The board's cells, row by row, as text. */
    static String board() { return java.util.Arrays.deepToString((byte[][]) Emulator.get(screen, "grid")); }

    static int i(String field) { return ((Number) Emulator.get(screen, field)).intValue(); }

    static boolean is(String field) { return (Boolean) Emulator.get(screen, field); }

    /** Waits up to 15 s for the condition, else fails naming what was awaited. */
    static void await(String what, java.util.function.BooleanSupplier c) { check(Emulator.waitFor(15000, c), what); }

    static void check(boolean ok, String what) { if (!ok) throw new AssertionError("did not reach " + what); }
}
