import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public HighScoreMidlet game;
    private Alert alert;

    // layers
    MapLayer board;
    MapLayer[] boardLayers;
    public int[] table;
    AnimatedSprite flyer;
    AnimatedSprite bombSprite;
    AnimatedSprite banner;
    Vector blockList;
    Vector items;
    Player[] players;
    InputStream[] streams;
    static final String[] fileExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};	// filename extensions for supported media types
    short[] soundData;
    String currentMedia;
    boolean initialized;

    int frameCount, tick;
    int comboTimerTimeout;
    long lastTapTime;

    // general
    int activeIndex;
    public int bonus;
    public int counter;
    public int stage;
    int selectedCol;
    int pendingRow;
    String[] labels;
    boolean allowOverlap, cellsCollected;

    byte[][] grid;
    static final int[] cellMasks;
    int direction;
    int pieceCol, pieceRow, colorIndex;
    boolean pieceFlag;
    byte[][] pickupLayout;
    byte[][] hitMarks;
    byte[][] gridBackup;
    int columnHint;
    int clearedCount;
    int clearedIndex;
    int[] cellBuffer;
    int blockColor;
    int[] coinTiles;
    final int screenWidth;
    final int screenHeight;
    int dropTarget;
    byte[] pieceCells;
    byte settingsByte;
    byte achievementFlags;
    public boolean activeFlag;
    public boolean toggled;
    boolean dirty;
    int spriteCount;
    int animTick;
    int[] spriteTimers;
    boolean resolvePending;
    int comboMultiplier;
    int menuIndex;
    int menuOffset;
    int timer;
    int delay;
    int lines;
    int level;
    int mode;
    int highScore;
    int stepCount;
    int bonusPoints;
    public Command exitCommand;
    public Command cancelCommand2;

    public final void spawnSprites(int i, int j, int k, int l, int i1) {
        // Centre between columns i and j and rows k and l. i=j=3 gives x = 10 + 48 = 58, and k=l=5
        // gives y = 8 + 32 = 40.
        int j1 = 10 + (i + j) * 16 / 2;
        int k1 = 8 + (k + l - 6) * 16 / 2;
        flyer.setPosition(j1, k1);
        flyer.setSequence(0);
        animTick = 0;
        // i1 = 1 gives 4 sprites with timers from 6 to 13.
        spriteCount = 2 + i1 * 2;
        spriteTimers = new int[spriteCount];
        clearLayer(colorIndex);
        for (int l1 = 0; l1 < spriteCount; l1++) {
            spriteTimers[l1] = 5 + i1 + HighScoreMidlet.nextRandom(8);
            Layer layer = new AnimatedSprite(bombSprite);
            ((AnimatedSprite) layer).setSequence(0);
            layer.setPosition(j1, k1);
            // Each copy goes in at a random position of layer colorIndex, which was cleared first.
            insertIntoLayer(colorIndex, layer, HighScoreMidlet.nextRandom(layerSize(colorIndex)));
        }

    }
    boolean gameRunning;
    boolean autoPlay;

    public final boolean findMatches() {
        boolean flag = false;
        for (int i = 0; i < blockList.size(); i++) {
            TileInfo tileinfo = (TileInfo) blockList.elementAt(i);
            // Skips tiles whose index runs from 203 + bonusPoints up to 211.
            if (tileinfo.index > 203 + bonusPoints - 1 && tileinfo.index < 212) {
                continue;
            }
            // A count of -1 tries rows 0 to 4 of hitMarks; any other count tries only that row.
            for (int j = tileinfo.count != -1 ? tileinfo.count : 0; j < (tileinfo.count != -1 ? tileinfo.count + 1 : 5); j++) {
                // k slides the pattern along the row and l shifts every pattern byte right by l
                // bits. A match needs all of the pattern's bits set in hitMarks. k + i1 reaches
                // 11, so each hitMarks row needs at least 12 entries.
                for (int k = 0; k <= 12 - tileinfo.delay; k++) {
                    for (int l = 0; l <= 7 - tileinfo.layer; l++) {
                        boolean flag1 = true;
                        for (int i1 = 0; i1 < tileinfo.delay; i1++) {
                            byte byte1 = (byte) (tileinfo.cellIndices[i1] >> l);
                            if ((hitMarks[j][k + i1] & byte1) == byte1) {
                                continue;
                            }
                            flag1 = false;
                            break;
                        }

                        if (flag1) {
                            flag = true;
                            // enqueue runs once for every matching placement, so the same tile and
                            // row can be queued several times.
                            enqueue(i, j);
                        }
                    }

                }

            }

        }
        return flag;
    }

    // Moves the filled cells of each column down, stopping at the resting piece when it blocks the column.
    public final void dropColumns() {
        // The piece acts as a barrier only in mode 2, with layer columnHint empty, room below the
        // piece and allowOverlap off.
        boolean flag = layerSize(columnHint) <= 0 && mode == 2;
        if (flag && canMove(0) && !allowOverlap) {
            flag = true;
        } else {
            flag = false;
        }
        for (int i = 0; i < 7; i++) {
            int k = 14;
            // The scan runs from the bottom row up to row 3 and packs filled cells down onto write
            // row k. Rows 0 to 2 are never moved. When flag is set, the scan stops at the falling
            // piece's lowest cell. For a vertical piece (direction 0) that is column pieceCol, row
            // pieceRow+2. For a horizontal piece (direction 1) it is row pieceRow in its three
            // columns. So only cells below the piece settle.
            for (int j = 14; j >= 3 && (!flag || direction != 0 || i != pieceCol || j != pieceRow + 2) && (!flag || direction != 1 || j != pieceRow || i != pieceCol && i != pieceCol + 1 && i != pieceCol + 2); j--) {
                if (grid[j][i] != 0) {
                    grid[k][i] = grid[j][i];
                    board.setCell(i, k--, board.getCell(i, j));
                }
            }

            // Empties the rows left behind by packing, stopping at the same barrier so the piece's
            // own cells stay.
            while (k >= 3 && (!flag || direction != 0 || i != pieceCol || k != pieceRow + 2) && (!flag || direction != 1 || k != pieceRow || i != pieceCol && i != pieceCol + 1 && i != pieceCol + 2)) {
                grid[k][i] = 0;
                board.setCell(i, k--, 0);
            }

        }

        redraw();
    }

    /**
     * Takes a GameCanvas game action. DOWN (6) moves or lands the piece, and LEFT (2) and RIGHT
     * (5) shift it. Returns true only when the piece moved.
     */
    public final boolean handleKey(int keyCode) {
        boolean flag;
        int i;
        label0:
        {
            flag = false;
            if (keyCode == 6) {
                if (flag = canMove(0)) {
                    movePiece(pieceCol, pieceRow + 1);
                    break label0;
                }
                // Sound 180 plays on landing unless sound 184 or 186 is current.
                if ((i = getCurrentSound()) != 184 && i != 186) {
                    playSoundLoop(1, 180, 1, false);
                }
                for (int j = 0; j < 3; j++) {
                    // Empty cells and cells holding 6 keep their tile. Other cells are redrawn
                    // with the animated coin tile for pieceCells[j], whose values 1 to 5 index
                    // coinTiles 0 to 4.
                    if (grid[pieceRow + j * (direction != 0 ? 0 : 1)][pieceCol + j * (direction != 1 ? 0 : 1)] != 0 && grid[pieceRow + j * (direction != 0 ? 0 : 1)][pieceCol + j * (direction != 1 ? 0 : 1)] != 6) {
                        if (comboMultiplier < 0) {
                            comboMultiplier = 0;
                        }
                        board.setCell(pieceCol + j * (direction != 1 ? 0 : 1), pieceRow + j * (direction != 0 ? 0 : 1), coinTiles[pieceCells[j] - 1]);
                    }
                }

                // Resets each animated coin tile to static tile 1 to 5.
                for (int k = 0; k < 5; k++) {
                    board.setAnimatedTile(coinTiles[k], 1 + k);
                }

                // A horizontal piece can land with gaps under some of its cells. Since canMove(0)
                // failed here, dropColumns packs every column fully before lockPiece.
                if (direction == 1) {
                    dropColumns();
                }
                lockPiece();
                if (!autoPlay) {
                    resolvePending = resolveMatches(false);
                }
                break label0;
            }
            if (keyCode == 2) {
                if (flag = canMove(2)) {
                    movePiece(pieceCol - 1, pieceRow);
                }
                break label0;
            }
            if (keyCode == 5) {
                if (flag = canMove(3)) {
                    movePiece(pieceCol + 1, pieceRow);
                }
            }
        }
        return flag;
    }

    public final void showDropHint() {
        int col = HighScoreMidlet.nextRandom(7);
        int tries = 0;
        // Looks for a column whose bottom cell is filled, starting at random and wrapping, and
        // gives up after 8 checks.
        while (grid[14][col] == 0) {
            if (++col >= 7) {
                col = 0;
            }
            if (++tries > 7) {
                return;
            }
        }
        int row;
        for (row = HighScoreMidlet.nextRandom(15); row < 15 && grid[row][col] == 0; ++row) {
        }
        if (row >= 15) {
            return;
        }
        banner.setVisible(true);
        // Places the banner at the cell's centre column, half a cell above its top: column 2, row
        // 10 gives (50, 112).
        banner.setPosition(10 + col * 16 + 8, 8 + (row - 3) * 16 - 8);
        banner.setSequence(0);
    }

    public final void clearGrid() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = 0;
                // board may be null when this runs before the layers exist.
                if (board != null) {
                    board.setCell(j, i, 0);
                }
            }

        }

    }

    public final void collectFilledCells() {
        // -1 means nothing is collected. A non-negative count appends after earlier entries, so
        // cellBuffer must hold those plus up to 84 (12 rows × 7).
        if (clearedCount < 0) {
            clearedCount = 0;
            clearedIndex = 0;
        }
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j] != 0) {
                    cellsCollected = true;
                    resolvePending = true;
                    // Row-major index: row 5, column 2 gives 2 + 5*7 = 37.
                    cellBuffer[clearedCount] = j + i * 7;
                    clearedCount++;
                }
            }

        }

        if (clearedCount == 0) {
            clearedCount = -1;
            clearedIndex = -1;
        }
    }

    public final void erasePiece(int col, int row) {
        for (int i = 0; i < pieceCells.length; i++) {
            grid[row + (direction != 0 ? 0 : i)][col + (direction != 1 ? 0 : i)] = 0;
            board.setCell(col + (direction != 1 ? 0 : i), row + (direction != 0 ? 0 : i), 0);
        }

    }

    public final void placePiece(int col, int row) {
        for (int i = 0; i < pieceCells.length; i++) {
            grid[row + (direction != 0 ? 0 : i)][col + (direction != 1 ? 0 : i)] = pieceCells[i];
            // Cell value 6 is drawn with the blockColor tile.
            board.setCell(col + (direction != 1 ? 0 : i), row + (direction != 0 ? 0 : i), pieceCells[i] != 6 ? pieceCells[i] : blockColor);
        }

    }

    public final void movePiece(int col, int row) {
        // Erasing before placing keeps the cells shared by the old and new positions.
        erasePiece(pieceCol, pieceRow);
        placePiece(pieceCol = col, pieceRow = row);
    }

    // Builds a random starting board from stacked pieces and takes the next falling piece from it.
    public final void startNewPiece() {
        restart:
        while (true) {
            clearGrid();
            repaintScreen();
            int color = HighScoreMidlet.nextRandom(5) + 1;
            int col = HighScoreMidlet.nextRandom(5);
            int row = 14;
            int dir = 1;
            // The first piece lies horizontally (orient 1) on the floor, starting in columns 0 to
            // 4 so all three cells fit.
            placePieceAt(col, 14, 1, color);
            boolean placed = true;
            nextColor:
            while (true) {
                int next;
                // Each new piece must differ in color from the last one placed.
                if ((next = HighScoreMidlet.nextRandom(5) + 1) != color) {
                    int colorTries = 0;
                    nextOrient:
                    while (true) {
                        int orient = HighScoreMidlet.nextRandom(4);
                        int orientTries = 0;
                        while (true) {
                            int dy = -2;
                            int dyTries = 0;
                            while (true) {
                                // Offsets wrap within -2..2 for dx and -2..4 for dy around the
                                // last piece, starting from a random dx.
                                int dx = HighScoreMidlet.nextRandom(5) - 2;
                                int dxTries = 0;
                                do {
                                    // A placement is kept only if the board then holds exactly one
                                    // line of three. Otherwise the backup taken by placePieceAt is
                                    // restored.
                                    if (isPieceValid(dx, dy, dir, orient) && canDropAt(col + dx, row + dy, orient) && placePieceAt(col + dx, row + dy, orient, next)) {
                                        if (hasTriplePattern()) {
                                            col += dx;
                                            row += dy;
                                            dir = orient;
                                            color = next;
                                            placed = true;
                                            showGrid(true);
                                            repaintScreen();
                                        } else {
                                            restoreGrid();
                                        }
                                    } else {
                                        placed = false;
                                    }
                                    dxTries++;
                                    if (++dx >= 3) {
                                        dx -= 5;
                                    }
                                } while (!placed && dxTries < 5);
                                dyTries++;
                                if (++dy >= 5) {
                                    dy -= 7;
                                }
                                if (placed || dyTries >= 7) {
                                    orientTries++;
                                    if (++orient > 3) {
                                        orient -= 3;
                                    }
                                    if (!placed && orientTries < 4) {
                                        break;
                                    }
                                    do {
                                        colorTries++;
                                        if (++next > 5) {
                                            next -= 5;
                                        }
                                    } while (next == color);
                                    if (!placed && colorTries < 5) {
                                        continue nextOrient;
                                    }
                                    // When a full round of colors, orientations and offsets places
                                    // nothing, the last placed piece is lifted out as the falling
                                    // piece. If it cannot be lifted out, the whole board is
                                    // rebuilt.
                                    if (!placed) {
                                        pieceCells = extractPiece(col, row, dir);
                                        if (pieceCells != null) {
                                            direction = 0;
                                            // The falling piece starts vertical at column 3, row
                                            // 0, in the hidden rows above row 3.
                                            pieceCol = 3;
                                            pieceRow = 0;
                                            lastTapTime = System.currentTimeMillis();
                                            allowOverlap = false;
                                            // pickupLayout row 0 mirrors the piece and is drawn in
                                            // column 0 of boardLayers[0].
                                            System.arraycopy(pieceCells, 0, pickupLayout[0], 0, 3);
                                            for (int i = 0; i < 3; i++) {
                                                boardLayers[0].setCell(0, i, pickupLayout[0][i]);
                                            }

                                            pieceFlag = false;
                                            showGrid(false);
                                            // Drops the backup so it can be collected; backupGrid
                                            // allocates a new one on next use.
                                            gridBackup = (byte[][]) null;
                                            System.gc();
                                            return;
                                        }
                                        continue restart;
                                    }
                                    continue nextColor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Valid when one or two of the three cells pass the test, never none or all three.
     */
    public final boolean isPieceValid(int col, int row, int dir, int orient) {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if (col + j * (orient == 0 ? 0 : 1) >= 0 && col + j * (orient == 0 ? 0 : 1) <= 2 * (dir == 0 ? 0 : 1) && row + j * (orient != 3 ? orient != 1 ? 1 : 0 : -1) >= (col + j) * (dir != 3 ? dir != 1 ? 1 : 0 : -1)) {
                i++;
            }
        }

        return i > 0 && i < 3;
    }

    /**
     * Orientation steps are: 0 vertical (row +1), 1 horizontal (column +1), 2 diagonal down-right,
     * 3 diagonal up-right. All three cells must lie in columns 0..6 and rows 8..14.
     */
    public final boolean canDropAt(int col, int row, int orient) {
        int i = orient != 0 ? 1 : 0;
        int j = orient != 3 ? orient != 1 ? 1 : 0 : -1;
        if (col < 0 || col >= 7 || i == 1 && col + 2 >= 7) {
            return false;
        }
        if (row < 8 || row >= 15 || j == 1 && row + 2 >= 15 || j == -1 && row - 2 < 8) {
            return false;
        }
        // A vertical piece rests when its bottom cell is on row 14 or on a filled cell.
        if (orient == 0) {
            return row == 12 || grid[row + 3][col] != 0;
        }
        // Any other shape needs every cell on the floor or on a filled cell.
        for (int k = 2; k >= 0; k--) {
            if (row + k * j + 1 != 15 && (row + k * j + 1 > 15 || grid[row + k * j + 1][col + k * i] == 0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts lines of three through each filled visible cell (horizontal, vertical and both
     * diagonals) whose cellMasks share a bit. It returns true only for exactly one such line. On
     * row 3, the vertical and diagonal checks read hidden row 2. Grid values index cellMasks, so
     * they must stay below 12.
     */
    public final boolean hasTriplePattern() {
        int i = 0;
        for (int j = 3; j < 15; j++) {
            for (int k = 0; k < 7; k++) {
                byte byte0;
                if ((byte0 = grid[j][k]) != 0) {
                    if (k > 0 && k < 6 && (cellMasks[grid[j][k - 1]] & cellMasks[byte0] & cellMasks[grid[j][k + 1]]) != 0) {
                        i += 3;
                    }
                    if (j < 14 && (cellMasks[grid[j - 1][k]] & cellMasks[byte0] & cellMasks[grid[j + 1][k]]) != 0) {
                        i += 3;
                    }
                    if (k > 0 && k < 6 && j < 14 && (cellMasks[grid[j - 1][k - 1]] & cellMasks[byte0] & cellMasks[grid[j + 1][k + 1]]) != 0) {
                        i += 3;
                    }
                    if (k > 0 && k < 6 && j < 14 && (cellMasks[grid[j + 1][k - 1]] & cellMasks[byte0] & cellMasks[grid[j - 1][k + 1]]) != 0) {
                        i += 3;
                    }
                }
            }

        }

        return i == 3;
    }

    public final boolean placePieceAt(int col, int row, int orient, int color) {
        int i = orient != 0 ? 1 : 0;
        int j = orient != 3 ? orient != 1 ? 1 : 0 : -1;
        if (col < 0 || col >= 7 || i == 1 && col + 2 >= 7) {
            return false;
        }
        if (row < 8 || row >= 15 || j == 1 && row + 2 >= 15 || j == -1 && row - 2 < 8) {
            return false;
        }
        // The backup is taken first so a caller can undo even a successful placement with
        // restoreGrid.
        backupGrid();
        for (int k = 2; k >= 0; k--) {
            // An occupied target shifts its column, from row 8 down to the target, one row up.
            // This fails and restores the grid when row 7 of that column is already filled, since
            // row 7 would be overwritten.
            if (grid[row + k * j][col + k * i] != 0) {
                if (grid[7][col + k * i] != 0) {
                    restoreGrid();
                    return false;
                }
                for (int i1 = 8; i1 <= row + k * j; i1++) {
                    grid[i1 - 1][col + k * i] = grid[i1][col + k * i];
                }

            }
            grid[row + k * j][col + k * i] = (byte) color;
        }

        return true;
    }

    /**
     * For each of the three cells, counts the filled cells above it, not counting row 0. If any
     * cell has none above, the top filled cell of each of its three columns is removed; for a
     * vertical piece, that is the top three cells of one column. Otherwise a random column with
     * one or two cells above is picked, and its first three filled cells from row 7 down are
     * taken. Slots left unfilled stay 0. Returns null when every cell has three or more above.
     */
    public final byte[] extractPiece(int col, int row, int orient) {
        int i = orient != 0 ? 1 : 0;
        int j = orient != 3 ? orient != 1 ? 1 : 0 : -1;
        byte byte0 = 0;
        byte byte1 = 0;
        for (int k = 2; k >= 0; k--) {
            int l = 0;
            for (int i1 = row + k * j - 1; i1 > 0; i1--) {
                if (grid[i1][col + k * i] != 0) {
                    l++;
                }
            }

            if (l < 3) {
                if (l == 0) {
                    byte0 = (byte) (byte0 + (1 << k));
                } else {
                    byte1 = (byte) (byte1 + (1 << k));
                }
            }
        }

        byte abyte0[];
        if (byte0 != 0) {
            abyte0 = new byte[3];
            for (int j1 = 0; j1 < 3; j1++) {
                int k1;
                // This loop has no bound, so each column scanned must still hold a filled cell.
                for (k1 = 0; grid[k1][col + j1 * i] == 0; k1++) {
                }
                abyte0[j1] = grid[k1][col + j1 * i];
                grid[k1][col + j1 * i] = 0;
            }

        } else if (byte1 != 0) {
            int l1;
            for (l1 = HighScoreMidlet.nextRandom(3); (byte1 & (1 << l1)) == 0; l1++, l1 %= 3) {
            }
            abyte0 = new byte[3];
            int i2 = 0;
            for (int j2 = 7; j2 < 15 && i2 < 3; j2++) {
                if (grid[j2][col + l1 * i] != 0) {
                    abyte0[i2] = grid[j2][col + l1 * i];
                    grid[j2][col + l1 * i] = 0;
                    i2++;
                }
            }

        } else {
            return null;
        }
        return abyte0;
    }

    /**
     * true draws gridBackup instead of grid; hidden rows 0 to 2 are drawn too.
     */
    public final void showGrid(boolean useBackup) {
        for (int j = 0; j < 7; j++) {
            for (int i = 0; i < 15; i++) {
                board.setCell(j, i, useBackup ? gridBackup[i][j] : grid[i][j]);
            }

        }

    }

    public final void backupGrid() {
        if (gridBackup == null) {
            gridBackup = new byte[15][7];
        }
        for (int i = 0; i < 15; i++) {
            System.arraycopy(grid[i], 0, gridBackup[i], 0, 7);
        }

    }

    /**
     * Needs backupGrid to have run since gridBackup was last set to null.
     */
    public final void restoreGrid() {
        for (int i = 0; i < 15; i++) {
            System.arraycopy(gridBackup[i], 0, grid[i], 0, 7);
        }

    }

    /**
     * A space ends a word; a backslash or newline also forces a new line. Lines go into items,
     * which is emptied first.
     */
    public final void wrapText(String text, int maxWidth) {
        String s = "";
        int width = 0;
        String s1 = "";
        int i = 0;
        items.removeAllElements();
        char c = ' ';
        int len = text.length();
        for (int l = 0; l <= len; l++) {
            if (l == len || (c = text.charAt(l)) == ' ' || c == '\\' || c == '\n') {
                // A space's width is added only when the line already holds text.
                int i1 = textWidth(s1) + (width <= 0 ? 0 : textWidth(" "));
                if (width + i1 < maxWidth) {
                    s = s + (width <= 0 ? s1 : " " + s1);
                    width += i1;
                } else {
                    items.addElement(s);
                    s = s1;
                    width = i1;
                }
                if (c == '\\' || c == '\n') {
                    items.addElement(s);
                    s = "";
                    width = 0;
                }
                s1 = "";
            } else {
                s1 = s1 + c;
            }
        }

        if (s != "") {
            items.addElement(s);
        }
    }

    public final void saveSettings() {
        byte bytes[] = new byte[2];
        bytes[0] = settingsByte;
        bytes[1] = achievementFlags;
        // Record 0 holds exactly two bytes: settingsByte, then achievementFlags.
        game.putRecord(0, bytes, true);
    }

    public final void loadSettings() {
        try {
            byte bytes[] = game.getRecord(0);
            // A missing or wrong-length record gives zeros without rewriting it; a read exception
            // also saves the zeros.
            if (bytes == null || bytes.length != 2) {
                settingsByte = 0;
                achievementFlags = 0;

            } else {
                settingsByte = bytes[0];
                achievementFlags = bytes[1];

            }
        } catch (Exception _ex) {
            settingsByte = 0;
            achievementFlags = 0;
            saveSettings();
        }
    }

    // Clears the saved settings and resets the game state.
    public final void initGame() {
        settingsByte = 0;
        achievementFlags = 0;
        saveSettings();
        gameRunning = false;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        setOptionState(0, true);
        setOptionState(1, false);
        // Sound 161 starts only once game.ready is set.
        if (game.ready) {
            playSoundLoop(0, 161, -1, false);
        }
        game.resetState();
        game.saveTables();
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    public GameScreen(HighScoreMidlet midlet) throws IOException {
        // false keeps key events delivered to keyPressed and the related methods.
        super(false);
        int[] masks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        comboTimerTimeout = -1;
        selectedCol = -1;
        pendingRow = -1;
        activeIndex = -1;
        activeFlag = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        dropTarget = -1;
        initialized = false;

        // The fields above are set before loadState runs.
        loadState(midlet);
    }

    static {
        // Indexed by grid cell value. hasTriplePattern treats three cells as matching when their
        // masks share a bit.
        cellMasks = new int[] {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    }

}
