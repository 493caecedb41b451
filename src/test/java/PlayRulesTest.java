/*
 * Each test calls fresh to bring the shared mode C game to a quiet, stopped board, writes cells
 * into the grid, then either calls resolveMatches directly or lets the loop run with go and waits
 * on fields for the effect. s is set once and reused by every later test, so fresh has to undo
 * what an earlier test left: it waits out fever, queued shapes, countdowns and combos, clears the
 * well, parks the piece, and resets score, chain, gauge and timers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/**
 * The rules play rests on, in one running mode C game (0xdf): each test sets a board in the
 * stopped loop, lets the loop or the game's own methods act, and reads the result.
 */
public class PlayRulesTest {
    /**
     * The running game's screen, set on the first fresh call and shared by the rest.
     */
    static Object s;

    /** A quiet game in state 3 (one-time hint screens left with fire), stopped, its well empty, the piece parked at the top. */
    static void fresh() {
        if (s == null) s = Play.start(0xdf);
        // A running fever would keep the wait below from passing for up to its 30 s, so its time
        // is cut to 1 ms.
        if (Game.i("chanceFeverState") == 2) Play.set("feverTimeLeft", 1);
        Game.check(Emulator.waitFor(10000, () -> {
            // Hint screens (state 8) would hold the game, so they are dismissed with FIRE inside
            // the wait.
            if (Game.i("screenState") == 8) Play.key(Emulator.FIRE);
            return Game.i("screenState") == 3 && Game.i("chanceFeverState") != 2 && !Game.is("comboPending") && Game.i("clearQueueIndex") < 0
                    && Game.i("queueCount") == 0 && Play.l("countdownStart") == -1 && Play.l("columnFallStart") < 0
                    && Play.l("bonusTime") == -1 && !Game.is("newPieceDue");
        }), "a quiet board");
        Play.stop();
        Play.clearWell();
        // The piece is erased where it stands, its direction reset to 0, and moved with the
        // arguments 3, 0 to park it at the top.
        Emulator.call(s, "erasePiece", Game.i("pieceCol"), Game.i("pieceRow"));
        Play.set("direction", 0);
        Emulator.call(s, "movePiece", 3, 0);
        Play.set("chanceFeverState", 0);
        Play.set("rainState", 0);
        Play.set("score", 0);
        Play.set("chainDepth", 0);
        // Gauge 50 keeps away both 99, which a later test uses to start fever, and 5, which brings
        // rain; the huge drain interval and step delay keep gauge and piece still while the loop
        // runs.
        Play.set("progress", 50);
        Play.set("energyTarget", 50);
        Play.set("drainInterval", 1000000);
        Play.set("stepDelay", 1000000000L);
    }

    /**
     * Runs one match pass outside the loop and stores its result in comboPending, so after go()
     * the loop sees a pending combo and keeps resolving.
     */
    static boolean resolve() {
        boolean matched = (Boolean) Emulator.call(s, "resolveMatches", false);
        Play.set("comboPending", matched);
        return matched;
    }

    @Test
    public void aMatchScoresFifteenACellTheColumnCollapsesAndTheChainDoubles() {
        fresh();
        // Column 2 from row 10 down reads 4, 5, 4, 4, 4, and row 14 gets 5, 5 in columns 0 and 1.
        for (int r = 10; r < 15; r++) Play.grid()[r][2] = (byte) (r == 11 ? 5 : 4);
        Play.put(14, 0, 5, 5);
        // First pass: the three 4s in rows 12..14 of column 2 give 3 x 15 = 45; the 5 and the 4
        // above them stay.
        assertTrue(resolve());
        assertEquals(45, Game.i("score"));
        // Once running, the column collapses: 4 and 5 land at rows 13 and 14, so row 14 reads 5,
        // 5, 5 and clears at chain 2.
        Play.go();
        assertTrue(Emulator.waitFor(8000, () -> !Game.is("comboPending") && Game.i("clearQueueIndex") < 0));
        assertEquals("second pass: 3 cells x 15 x chain 2", 45 + 90, Game.i("score"));
        assertEquals("the 4 on top fell to the floor", 4, Play.grid()[14][2]);
        for (int r = 3; r < 15; r++) for (int c = 0; c < 7; c++) if (r != 14 || c != 2) assertEquals(0, Play.grid()[r][c]);
        assertEquals(0, Game.i("chainDepth"));
    }

    @Test
    public void aLineNeedsOneColourOrTheJokerAndGarbageBesideAMatchGoesWithIt() {
        fresh();
        Play.put(14, 0, 1, 2, 3);
        assertFalse("three colours", resolve());
        Play.put(14, 0, 2, 6, 2);
        assertTrue("the special tile 6 matches any colour", resolve());
        Play.clearWell();
        Play.set("score", 0);
        Play.set("chainDepth", 0);
        // 4, 4, 4 scores 3 x 15 = 45, so the 7 in column 3 adds nothing, yet it is emptied because
        // it touches the line.
        Play.put(14, 0, 4, 4, 4, 7);
        assertTrue(resolve());
        assertEquals("the garbage is no part of the line", 45, Game.i("score"));
        assertEquals("but is cleared beside it", 0, Play.grid()[14][3]);
        Play.go();
    }

    @Test
    public void aFullGaugeStartsAThirtySecondFeverThatScoresOneChainMoreAndEndsWithItsTime() {
        fresh();
        // Column 6 alternates 4 and 5 (even rows 4, odd rows 5), so the board has cells but no
        // match.
        for (int r = 10; r < 15; r++) Play.grid()[r][6] = (byte) (4 + r % 2);
        // Gauge 99 lets the running loop start fever: chanceFeverState 2, message 249, bonusSprite
        // shown, and just under 30000 ms left when read.
        Play.set("progress", 99);
        Play.set("energyTarget", 99);
        Play.go();
        assertTrue(Emulator.waitFor(2000, () -> Game.i("chanceFeverState") == 2));
        assertEquals(249, Game.i("messageId"));
        assertTrue(Play.l("feverTimeLeft") > 25000 && Play.l("feverTimeLeft") <= 30000);
        assertTrue((Boolean) Emulator.call(Emulator.get(s, "bonusSprite"), "isVisible"));

        Play.stop();
        Play.set("score", 0);
        Play.set("chainDepth", 0);
        Play.put(8, 0, 1, 1, 1);
        assertTrue(resolve());
        assertEquals("45 x (chain 1 + 1)", 90, Game.i("score"));
        // With 1 ms left, fever ends on the next update: the gauge target goes back to 50, and the
        // message and sprite are cleared.
        Play.set("feverTimeLeft", 1);
        Play.go();
        assertTrue(Emulator.waitFor(3000, () -> {
            if (Game.i("screenState") == 8) Play.key(Emulator.FIRE);    // the one-time fever hint
            return Game.i("chanceFeverState") == 0;
        }));
        assertEquals(50, Game.i("energyTarget"));
        assertEquals(-1, Game.i("messageId"));
        assertFalse((Boolean) Emulator.call(Emulator.get(s, "bonusSprite"), "isVisible"));
    }

    @Test
    public void aShapeOfMatchedCellsIsQueuedShownByNameAndApplied() {
        fresh();
        // Rows 12..14 form a U of colour 3: sides in columns 0 and 2 joined by row 14's 3, 3, 3;
        // the 3 in column 5 lies outside the shape and is cleared later by its effect.
        Play.put(12, 0, 3, 0, 3);
        Play.put(13, 0, 3, 0, 3);
        Play.put(14, 0, 3, 3, 3, 0, 0, 3);
        assertTrue(resolve());
        assertEquals(1, Game.i("queueCount"));
        // The queued id indexes bonusPatterns; the pattern's name text 214 identifies the shape.
        Object shape = ((Vector<?>) Emulator.get(s, "bonusPatterns")).elementAt(((byte[]) Emulator.get(s, "bonusQueueIds"))[0]);
        assertEquals("the U shape, any colour", 214, ((Number) Emulator.get(shape, "nameTextId")).intValue());
        assertEquals("found in colour 3", 2, ((byte[]) Emulator.get(s, "bonusQueueLevels"))[0]);
        Play.go();
        // Running, the queue starts a countdown and shows text 216; after about 3 s the effect
        // empties the colour-3 cell at row 14, column 5, and the queue is empty.
        assertTrue(Emulator.waitFor(3000, () -> Play.l("countdownStart") != -1));
        assertEquals(Emulator.call(s, "getText", 216), Emulator.get(s, "message"));
        assertTrue("3 s on, its effect clears colour 3", Emulator.waitFor(6000, () -> Game.i("queueCount") == 0 && Play.grid()[14][5] == 0));
    }

    @Test
    public void aComboInDangerGivesTheChanceAndTheNextPieceIsAllSpecialTiles() {
        fresh();
        // Column 0 is filled with alternating 4 and 5 from row 5 to 14, high enough to count as
        // danger; two copies of the piece's third cell sit in row 14, columns 4 and 5, so the
        // piece dropped at column 3 can line up with them.
        for (int r = 5; r < 15; r++) Play.grid()[r][0] = (byte) (4 + r % 2);
        byte[] c = Play.cells();
        Play.put(14, 4, c[2], c[2]);
        Play.go();
        Play.drop();
        // The combo in danger sets chanceFeverState 1 and message 209, and the piece that follows
        // is three special tiles (6).
        assertTrue(Emulator.waitFor(2000, () -> Game.i("chanceFeverState") == 1));
        assertEquals(209, Game.i("messageId"));
        assertTrue("the next piece", Emulator.waitFor(8000, () -> {
            if (Game.i("screenState") == 8) Play.key(Emulator.FIRE);    // the one-time chance hint
            return Game.i("screenState") == 3 && !Game.is("newPieceDue") && Game.i("pieceRow") == 0;
        }));
        assertArrayEquals(new byte[] {6, 6, 6}, Play.cells());
    }

    @Test
    public void aLowGaugeBringsGarbageRainAndEveryLevelDropsFaster() {
        fresh();
        // Gauge 5 allows rain, but each check is a 75% roll, so lastRainCheck is reset to 0 while
        // rainState is still 0, forcing new rolls until it reaches 2 and garbage (7) shows up in
        // the grid.
        Play.set("progress", 5);
        Play.set("energyTarget", 5);
        Play.go();
        assertTrue("rain, 75% a roll", Emulator.waitFor(3000, () -> {
            if (Game.i("rainState") == 0) Play.set("lastRainCheck", 0);
            return Game.i("rainState") == 2;
        }));
        assertTrue("garbage falls", Emulator.waitFor(2000, () -> {
            for (byte[] row : Play.grid()) for (byte v : row) if (v == 7) return true;
            return false;
        }));

        fresh();
        int level = Game.i("baseLevel");
        // levelPieces is set to 12 plus the level capped at 12, and a new piece is requested, so
        // the next spawn raises baseLevel by one.
        Play.set("slowStartTime", -1);
        Play.set("levelPieces", 12 + Math.min(level, 12));
        Play.set("newPieceDue", true);
        Play.go();
        assertTrue(Emulator.waitFor(2000, () -> Game.i("baseLevel") == level + 1));
        // Expected delay: 2000 ms cut to 90% once per level reached, never below 150; from level 1
        // to 2, one cut gives 1800.
        long delay = 2000;
        for (int k = 1; k < level + 1; k++) delay = Math.max(150, delay * 90 / 100);
        assertEquals(delay, Play.l("stepDelay"));
    }
}
