import java.util.Arrays;

/** Test helper for modes A and C: starts a game from the main menu and sets up boards. */
final class Play {
    static Object screen;

    /** From the start to a running game of that main-menu entry (0xdd or 0xdf), its piece falling. */
    static Object start(int entry) { return start(entry, 1); }

    /** The same, with that answer to the sound question (0 = on, 1 = off). */
    static Object start(int entry, int sound) {
        Game.menu(sound);
        screen = Game.play(entry);
        Game.check(Emulator.waitFor(5000, () -> Game.i("animState") == -1 && !Game.is("newPieceDue")), "a falling piece");
        return screen;
    }

    static void key(int k) { Emulator.press(k); }

    /** Stops the loop's updates (it still paints) so the board can be set; go() lets it run again. */
    static void stop() {
        Emulator.set(screen, "suspended", true);
        Emulator.sleep(200);
    }

    static void go() { Emulator.set(screen, "suspended", false); }

    static byte[][] grid() { return (byte[][]) Emulator.get(screen, "grid"); }

    /** Empties rows 3..14, leaving the falling piece in the hidden rows 0..2. */
    static void clearWell() {
        for (int r = 3; r < 15; r++) Arrays.fill(grid()[r], (byte) 0);
    }

    /** Puts the values into row r from column c on. */
    static void put(int r, int c, int... v) {
        for (int k = 0; k < v.length; k++) grid()[r][c + k] = (byte) v[k];
    }

    /** Sets an int, byte, long or boolean field from a number or boolean. */
    static void set(String field, Object v) {
        Object old = Emulator.get(screen, field);
        if (old instanceof Byte) v = ((Number) v).byteValue();
        else if (old instanceof Long) v = ((Number) v).longValue();
        Emulator.set(screen, field, v);
    }

    static long l(String field) { return ((Number) Emulator.get(screen, field)).longValue(); }

    static byte[] cells() { return ((byte[]) Emulator.get(screen, "pieceCells")).clone(); }

    static byte[][] next() { return (byte[][]) Emulator.get(screen, "nextPieces"); }

    /** Holds down until the falling piece lands (the landing starts the preview slide). */
    static void drop() {
        Emulator.display().keyPressed(Emulator.DOWN);
        Game.check(Emulator.waitFor(5000, () -> Game.i("previewSlide") != -1 || Game.is("toppedOut")), "a landing");
        Emulator.display().keyReleased(Emulator.DOWN);
        Emulator.sleep(100);
    }
}
