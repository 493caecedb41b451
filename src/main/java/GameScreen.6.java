import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Main gameplay canvas. */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public HighScoreMidlet game;
    public int[] colorBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public byte[] dataBuffer;
    public Image bufferImage;
    boolean initialized;
    int frameCounter;
    boolean shown;
    public boolean running;
    int lastKey;
    int keyRepeat;
    int offsetX;
    int offsetY;
    int viewWidth;
    int viewHeight;
    private List lstMain;
    long startTime;
    static final String[] fileExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    Player[] players;
    String currentMedia;
    final int screenWidth;
    final int screenHeight;
    int score;
    MapLayer board;
    MapLayer[] spinLayers;
    MapLayer[] lastLayer;
    AnimatedSprite[] blitter2;
    AnimatedSprite modal;
    AnimatedSprite countdown;
    AnimatedSprite bonusLayer2;
    Vector effectList;
    Vector itemsList;
    /**
     * Indexed grid[row][column]: rows 0 to 14 by columns 0 to 6. New pieces appear in row 0, and 0
     * marks an empty cell. Cell value 6 is drawn with a colour held elsewhere instead of its own
     * tile.
     */
    byte[][] grid;
    byte[][] animMapping;
    byte[] pieceCells;
    byte[] clearOrder;
    byte achievementFlags;
    byte blockState;
    short[] columnOffsets;
    int progress;
    int dialTarget;
    int direction;
    int pieceCol;
    int pieceRow;
    int comboCount;
    int clearedCount;
    int chainCount;
    int bonusCount;
    int lineCount;
    int blockColor;
    int[] previewColors;
    int[] columnColors;
    int fallSpeed;
    int comboStep;
    int dropTarget;
    int cellCount;
    int levelSteps;
    int stepIntervalRaise;
    int extraLives;
    int mode;
    int bonusLevel3;
    int screenState;
    int altScore;
    int listScroll;
    int messageId;
    int currentLevel;
    int levelChoice;
    int[] levelData;
    int listBottom;
    int[] spriteX;
    int[] spriteTargetX;
    int[] frameIndices;
    int[] hitDelays;
    int animOffset;
    int animState;
    int returnState;
    int headerY;
    int bottomScroll;
    int cursorPos;
    int bottomScrollIndex;
    int progress2;
    int roundSpeed;
    int barWidth;
    int animTick;
    int menuIndex;
    public static int difficulty;
    long lastTapTime;
    long stepDelay;
    long bonusTime;
    long elapsedMs;
    long cooldown;
    /**
     * Start time of the column fall. -2 marks a finished fall that is waiting for updateGame, and
     * -1 means idle.
     */
    long bonusTimer2;
    long bannerTimer;
    boolean allowOverlap;
    boolean inputReady;
    boolean autoSpin;
    boolean resolving;
    boolean bossActive;
    boolean autoPlay;
    boolean pieceSettled;
    boolean dialogBreak;
    boolean allAligned;
    boolean allSettled;
    boolean loaded;
    boolean gameInProgress;
    boolean achievementDirty;
    boolean countingLevel;
    boolean showingTip;
    boolean finished;
    boolean destroyed;

    public final void resetBoard(boolean flag) {
        bonusTimer2 = System.currentTimeMillis();

        levelSteps = 0;
        int tallest = 0;
        int i = 0;
        int q = 6;

        for (int y = 6; y >= 0; y--) {
            int h = 0;
            // Each cell is copied to its column's falling layer, bottom row first. Without flag
            // every cell is copied; with flag only the bottom one. Value 6 takes the column's own
            // colour.
            for (int x = 14; x >= 0; x--) {
                if (grid[x][y] != 0) {
                    h++;
                }
                ((TiledLayer) lastLayer[y]).setCell(0, x, !flag || x == 14 ? (grid[x][y] == 6 ? columnColors[y] : (int) grid[x][y]) : 0);
                if (flag && x != 14) {
                    continue;
                }
                // With flag set, only the bottom row (14) is cleared. Columns with a filled bottom
                // cell are queued from the front and empty ones from the back, so clearOrder still
                // holds each column once.
                if (flag)
                    if (grid[x][y] != 0) {
                        clearOrder[i] = (byte) y;
                        i++;
                    } else {
                        clearOrder[q] = (byte) y;
                        q--;
                    }

                grid[x][y] = 0;
                ((TiledLayer) board).setCell(y, x, 0);
            }

            // Columns are scanned from 6 down, so the strict comparison keeps the highest-numbered
            // column among equally tall ones. The height counts every filled cell, even when only
            // the bottom row is being cleared.
            if (h > levelSteps) {
                levelSteps = h;
                tallest = y;
            }
            columnOffsets[y] = 0;
        }

        if (!flag) {
            // columns are cleared outwards from the tallest one, the wider side first
            int left = tallest;
            int right = 6 - tallest;
            boolean rightFirst = right >= left;
            int span = rightFirst ? right : left;
            // With tallest 2 the right side is wider, giving 2, 3, 1, 4, 0, 5, 6. Every column
            // appears exactly once.
            clearOrder[0] = (byte) tallest;
            int j = 1;
            for (int m = 1; m <= span; m++) {
                if (rightFirst && tallest + m < 7) {
                    clearOrder[j] = (byte) (tallest + m);
                    j++;
                }
                if (tallest - m >= 0) {
                    clearOrder[j] = (byte) (tallest - m);
                    j++;
                }
                if (!rightFirst && tallest + m < 7) {
                    clearOrder[j] = (byte) (tallest + m);
                    j++;
                }
            }
        }
    }

    public final void updateCellScores() {
        long diff = System.currentTimeMillis() - bonusTimer2;
        for (int i = 6; i >= 0; i--) {
            long glowTime = diff - i * (autoPlay ? 200 : 100);
            // Each slot in clearOrder starts falling 100 ms after the previous one, or 200 ms
            // apart in auto-play. The offset grows with the square of the time: 320 ms gives
            // 320*320>>10 = 100 px.
            columnOffsets[clearOrder[i]] = (short) (int) (glowTime > 0L ? glowTime * glowTime >> 10 : 0L);
        }
        // The fall ends once the last column has passed the tallest stack plus 10 px; levelSteps 5
        // gives 106. At that point -2 hands over to updateGame.
        if ((levelSteps + 1) * 16 + 10 < columnOffsets[clearOrder[6]]) {
            bonusTimer2 = -2L;
            if (autoPlay) {
                gameInProgress = false;
                finished = true;
            }
        }
    }

    public final void updateGame(long delta) {
        bonusLayer2.advance(delta);

        // The target flips only when progress reaches an end of the 40..99 range, so it does not
        // toggle every frame.
        if (progress >= 99) {
            dialTarget = 40;
        } else if (progress <= 40) {
            dialTarget = 99;
        }

        if (comboStep < 0) {
            comboStep = 0;
        }

        // -2 is consumed only when no resolve is running. Setting -1 makes the drop and match run
        // once.
        if (bonusTimer2 == -2L && !resolving) {
            bonusTimer2 = -1L;
            dropColumns();
            resolving = resolveMatches(true);
        }
        if (!resolving) {
            // The 3 s bottom-row timer is paused while matches resolve.
            elapsedMs -= delta;
        }

        if (elapsedMs <= 0L && !resolving) {
            resetBoard(true);
            elapsedMs = 3000L;
        }
        if (cooldown > 0L) {
            cooldown -= delta;
        }

        if (isBoardEmpty() || cooldown <= 0L) {
            cooldown = 0L;

            if (getCurrentSound() != 163) {
                playSoundLoop(0, 163, -1, false);
            }

            if (difficulty == 1) {
                // For example, altScore 5 gives 40.
                dialTarget = 50 - altScore * 2;
            } else {
                dialTarget = 50;
            }

            bossActive = true;

            ((Layer) modal).setVisible(false);
            ((Layer) bonusLayer2).setVisible(false);
            messageId = -1;

            if (difficulty == 1) {
                if (getCurrentSound() != 166) {
                    playSoundLoop(0, 166, 1, false);
                }

                if (!autoPlay) {
                    messageId = 390;
                    bannerTimer = 2000L;
                }
                collectFilledCells();
                countingLevel = true;
                dialogBreak = true;
            } else {
                dropColumns();
                resolving = resolveMatches(false);
            }

            if (autoPlay) {
                messageId = 391;
                bannerTimer = 2000L;
            }
            mode = 0;
        }
    }

    public final void advanceRound(long delta, boolean flag) {
        long keysStates = getHeldKeyBits();

        progress2 += delta;

        if (flag) {
            // Checked from the last step back and chained with else, so at most one step advances
            // per call, even after a long frame.
            if (progress2 >= 650 && cursorPos == 1) {
                cursorPos++;
                bottomScrollIndex = 2;
            } else if (progress2 >= 450 && cursorPos == 0) {
                cursorPos++;
                bottomScrollIndex = 1;
            } else if (progress2 >= 250 && cursorPos == -1) {
                cursorPos++;
                bottomScrollIndex = 0;
            }

            if (headerY > 1) {
                // The speed grows by one each frame, so the slide accelerates. headerY is then
                // clamped to 1 and the game is loaded once.
                headerY -= roundSpeed / 2;
                bottomScroll = bottomScroll - roundSpeed / 2;
                roundSpeed++;

                if (headerY < 1) {
                    headerY = 1;
                    bottomScroll = 41;

                    progress2 = 0;
                    bottomScrollIndex = 3;
                    loadGame();
                }
            }

            if (bottomScrollIndex == 2 && headerY == 1) {
                progress2 = 0;
                bottomScrollIndex = 3;
            }

            // Any key skips the intro straight to its end state. The game is loaded only if the
            // slide had not already done so.
            if (keysStates != 0L && inputReady) {
                inputReady = false;
                if (bottomScrollIndex < 3) {
                    bottomScrollIndex = 3;
                }
                cursorPos = 2;
                headerY = 1;
                bottomScroll = 41;

                if (!loaded) {
                    loadGame();
                }
                changeState2(0);
            }
        }

        // After the intro, indices 3 to 5 cycle, one step every 100 ms.
        if (bottomScrollIndex >= 3 && progress2 > 100) {
            progress2 -= 100;
            bottomScrollIndex++;

            if (bottomScrollIndex > 5) {
                bottomScrollIndex = 3;
            }
        }

        barWidth -= delta;
        // barWidth serves as a 120 ms spawn timer, and at most 20 particles live at once.
        if (barWidth < 0) {
            barWidth = 120;
            Particle p = new Particle(HighScoreMidlet.nextRandom(screenWidth), 0, HighScoreMidlet.nextRandom(5), 2, screenHeight);
            if (effectList.size() < 20) {
                effectList.addElement(p);
            }
        }

        for (int i = 0; i < effectList.size(); i++) {
            Particle p;
            if (!(p = (Particle) effectList.elementAt(i)).update()) {
                // Stepping i back keeps the element that shifted into this slot from being
                // skipped.
                effectList.removeElementAt(i--);
            }
        }
    }

    public final void checkFilledColumns() {
        // Any filled cell in the top three rows starts the full-board fall and auto-play.
        for (int y = 2; y >= 0; y--) {
            for (int x = 6; x >= 0; x--) {
                if (grid[y][x] > 0) {
                    messageId = 391;
                    bannerTimer = 5000L;

                    if (getCurrentSound() != 168) {
                        playSoundLoop(0, 168, 1, false);
                    }

                    // resetBoard(false) empties the grid. The remaining iterations then find
                    // nothing, so this fires at most once per call.
                    resetBoard(false);
                    autoPlay = true;
                }
            }
        }
    }

    public final void shutdown() {
        destroyed = true;
        stopSounds();
        running = false;
        exitApp();
    }

    public final void stepRoll() {
        if (allowOverlap) {
            pieceSettled = false;

            // The piece starts vertical at column 3, row 0. The source row depends on whether
            // dropTarget is -1.
            System.arraycopy(animMapping[dropTarget == -1 ? 0 : 1], 0, pieceCells, 0, pieceCells.length);

            direction = 0;
            pieceCol = 3;
            pieceRow = 0;
            movePiece(3, 0);

            lastTapTime = System.currentTimeMillis();

            extraLives++;

            // Each raise needs one more piece than the last: 13 pieces for the first, 14 for the
            // second, and so on up to 25 once stepIntervalRaise reaches 12.
            if (extraLives == (13 + Math.min(stepIntervalRaise, 12))) {
                extraLives = 0;
                stepIntervalRaise++;
            }
            allowOverlap = false;
        }
    }

    public final boolean handleKeys() {
        long keys = getHeldKeyBits();

        if (((keys & 0x40000L) > 0L || (keys & 4L) > 0L) && inputReady) {
            inputReady = false;

            int sound = getCurrentSound();
            if (sound != 184 && sound != 186) {
                playSoundLoop(1, 178, 1, false);
            }

            // Cycles the three cells: 0 takes 1, 1 takes 2, and 2 takes the old 0.
            byte tmp = pieceCells[0];
            pieceCells[0] = pieceCells[1];
            pieceCells[1] = pieceCells[2];
            pieceCells[2] = tmp;

            for (int i = 0; i < 3; i++) {
                grid[pieceRow + (direction == 0 ? i : 0)][pieceCol + (direction == 1 ? i : 0)] = pieceCells[i];
                ((TiledLayer) board).setCell(pieceCol + (direction == 1 ? i : 0), pieceRow + (direction == 0 ? i : 0),
                        pieceCells[i] == 6 ? blockColor : (int) pieceCells[i]);
            }

            // While the piece is still in the top three rows, the change is mirrored into
            // animMapping[0] and its preview layer.
            if (pieceRow < 3) {
                for (int i = 0; i < 3; i++) {
                    animMapping[0][i] = pieceCells[i];
                    ((TiledLayer) spinLayers[0]).setCell(0, i, pieceCells[i] == 6 ? previewColors[0] : (int) pieceCells[i]);
                }
            }
        }

        if ((keys & 0x80000L) > 0L || (keys & 0x100L) > 0L) {
            // Zeroing the last step time makes updateTapTimer step on this same frame. This is not
            // gated by inputReady, so holding the key steps every frame and scores a point each
            // time.
            lastTapTime = 0L;
            score++;
        }

        if (((keys & 0x10000L) > 0L || (keys & 0x10L) > 0L) && inputReady) {
            inputReady = false;
            handleKey(2);
        } else if (((keys & 0x20000L) > 0L || (keys & 0x40L) > 0L) && inputReady) {
            inputReady = false;
            handleKey(5);
        }

        if (((keys & 0x100000L) > 0L || (keys & 0x20L) > 0L) && inputReady) {
            inputReady = false;
            if (canMove(1)) {
                int sound = getCurrentSound();
                if (sound != 184 && sound != 186) {
                    playSoundLoop(1, 179, 1, false);
                }

                // Must run before pieceCol and pieceRow change, because it erases at the old
                // position.
                erasePiece(pieceCol, pieceRow);

                if (direction == 0) {
                    animTick = 0xb0;
                    direction = 1;
                    byte tmp = pieceCells[0];
                    pieceCells[0] = pieceCells[2];
                    pieceCells[2] = tmp;

                    pieceCol--;
                    // Vertical to horizontal pivots on the middle cell. Rows r..r+2 of column c
                    // become columns c-1..c+1 of row r+1, so the middle stays at (r+1, c). Cells 0
                    // and 2 swap only on this turn, so two turns leave the vertical piece reversed
                    // and four turns restore it.
                    placePiece(pieceCol, ++pieceRow);
                    if (pieceRow < 3) {
                        for (int i = 0; i < 3; i++) {
                            animMapping[0][i] = pieceCells[i];
                            ((TiledLayer) spinLayers[0]).setCell(0, i, pieceCells[i] == 6 ? previewColors[0] : (int) pieceCells[i]);
                        }
                    }
                } else {
                    animTick = 0xb0;
                    direction = 0;

                    pieceCol++;
                    // The inverse shift (column +1, row -1) keeps the same middle cell.
                    placePiece(pieceCol, --pieceRow);
                }
            }
        }

        if ((keys & 0x8000L) != 0L && inputReady && difficulty != 0) {
            inputReady = false;

            bonusLevel3 = screenState;

            retryLevel();

            return true;
        }
        return false;
    }

    public final void updateTapTimer() {
        if (System.currentTimeMillis() - lastTapTime >= stepDelay) {
            // handleKey(6) returning false means the piece could not step. The resulting
            // allowOverlap makes the next stepRoll spawn a new piece.
            allowOverlap = !handleKey(6);
            lastTapTime = System.currentTimeMillis();
        }
    }

    public final void tick(long delta, boolean addScore) {
        if (!countingLevel && !resolving && !autoPlay && blockState == 0 && bonusTime == -1L) {
            // Runs before key handling so a freshly spawned piece takes input on the same frame.
            stepRoll();

            if (addScore && handleKeys()) {
                // Returning here also skips update(delta) for this frame.
                return;
            }
            updateTapTimer();
        }

        update(delta);

        if (!resolving && countingLevel && bannerTimer <= 0L && !autoPlay && bonusTime == -1L && blockState == 0) {
            countingLevel = false;
            animState = 0;
        }

        if (!resolving && !autoPlay && blockState == 0 && bonusTime == -1L) {
            if (getCurrentSound() == 177) {
                stopSounds();
            }

            if (achievementDirty) {
                showResultMessage();
            }
        }

        if (autoPlay && finished) {
            if (bannerTimer <= 0L) {
                requestTransition();
            }
        }
    }

    public final void showResultMessage() {
        if (mode == 1) {
            ((Layer) countdown).setVisible(false);
        }

        wrapText(getText(mode == 1 ? 379 : 378), 145);
        listScroll = 0;
        changeState2(8);

        saveSettings();

        achievementDirty = false;
    }

    public final void updateMenuSlide() {
        long keys = getHeldKeyBits();
        if (animState == 0) {
            // The banner slides down 6 px per frame to screenHeight/2 - 16, which is 144 on a 320
            // px screen. Any key while input is ready jumps to the end at once.
            if ((keys != 0L && inputReady) || animOffset >= screenHeight / 2 - 16) {
                animOffset = screenHeight / 2 - 16;

                if (screenState == 0) {
                    switch (difficulty) {
                        case 0:
                            // Bit 4 marks the tip shared by difficulties 0 to 2; bits 8, 16 and 32
                            // mark each difficulty's own tip. Each bit is saved before its tip
                            // shows, so the tip appears only once.
                            if ((achievementFlags & 4) == 0) {
                                achievementFlags |= 4;
                                saveSettings();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                changeState2(1);
                            } else if ((achievementFlags & 8) == 0) {
                                achievementFlags |= 8;
                                saveSettings();
                                animState = 2;
                                levelChoice = 12;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                animState = 1;
                                resetLevel(true);
                            }
                            break;
                        case 1:
                            if ((achievementFlags & 4) == 0) {
                                achievementFlags |= 4;
                                saveSettings();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                changeState2(1);
                            } else if ((achievementFlags & 16) == 0) {
                                achievementFlags |= 16;
                                saveSettings();
                                animState = 2;
                                levelChoice = 13;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                animState = 2;
                                resetLevel(true);
                            }
                            break;
                        case 2:
                            if ((achievementFlags & 4) == 0) {
                                achievementFlags |= 4;
                                saveSettings();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                changeState2(1);
                            } else if ((achievementFlags & 32) == 0) {
                                achievementFlags |= 32;
                                saveSettings();
                                animState = 2;
                                levelChoice = 14;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                animState = 1;
                                resetLevel(true);
                            }
                            break;
                        case 3:
                            animState = 2;
                            showingTip = false;
                            changeState2(1);
                            break;
                        default:
                            break;
                    }
                } else if (screenState == 2) {
                    animState = 1;
                    // An altScore of 11 or more ends the run instead of continuing.
                    if (altScore < 11) {
                        changeState2(3);
                    } else {
                        animState = -1;
                        gameInProgress = false;
                        requestTransition();
                        changeState2(0);
                    }

                    if (keys != 0L && inputReady) {
                        animOffset = -16;
                        animState = -1;
                    }
                } else if (screenState == 3) {
                    animState = 2;
                    if (altScore < 11) {
                        resetLevel(false);
                    } else {
                        animState = -1;
                        gameInProgress = false;
                        requestTransition();
                        changeState2(0);
                    }

                    if (keys != 0L && inputReady) {
                        animOffset = screenHeight / 2 - 32;
                        animState = -1;
                    }
                } else if (screenState == 1) {
                    animState = 1;
                    switch (difficulty) {
                        case 0:
                            if ((achievementFlags & 8) == 0) {
                                achievementFlags |= 8;
                                saveSettings();
                                animState = 2;
                                levelChoice = 12;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                resetLevel(false);
                            }
                            break;

                        case 1:
                            if ((achievementFlags & 16) == 0) {
                                achievementFlags |= 16;
                                saveSettings();
                                animState = 2;
                                levelChoice = 13;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                animState = 2;
                                resetLevel(true);
                            }
                            break;

                        case 2:
                            if ((achievementFlags & 32) == 0) {
                                achievementFlags |= 32;
                                saveSettings();
                                animState = 2;
                                levelChoice = 14;
                                showingTip = true;
                                changeState2(1);
                            } else {
                                resetLevel(false);
                            }
                            break;

                        case 3:
                            showingTip = false;
                            changeState2(returnState);
                            break;

                        default:
                            break;
                    }
                }
            }

            animOffset += 6;
            if (animOffset > screenHeight / 2 - 16) {
                animOffset = screenHeight / 2 - 16;
            }
        } else if (animState == 1) {
            animOffset -= 6;
            if ((keys != 0L && inputReady) || animOffset < -16) {
                animOffset = -16;
                animState = -1;
            }
        } else if (animState == 2) {
            animOffset -= 6;
            if ((keys != 0L && inputReady) || animOffset < screenHeight / 2 - 32 - 16) {
                animOffset = screenHeight / 2 - 32 - 16;
                animState = -1;
            }
        }
    }

    public final void updateReels(long delta) {
        if (currentLevel > levelData[1] || currentLevel < 0) {
            return;
        }

        long keys = getHeldKeyBits();

        // Operands are evaluated left to right and stop early. So startStage(true, ...) is called
        // only when a key is held, input is ready and every sprite has arrived and settled.
        if ((animState == -1 && (keys & 1L) != 0L && inputReady) || (autoSpin && altScore >= 11 && difficulty == 1) ||
                (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && inputReady && allAligned &&
                        allSettled && !startStage(true, levelChoice))) {

            inputReady = false;

            if (altScore < 11) {
                animState = 0;
                return;
            }
            if (getCurrentSound() != 166) {
                playSoundLoop(0, 166, 1, false);
            }

            animState = 0;
            return;
        }

        // The list shows (listBottom - 12) / 16 rows; listBottom 172 gives 10. Scrolling down wins
        // when both directions are held.
        if (animState == -1 && itemsList.size() > (listBottom - 12) / 16) {
            if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || listScroll >= itemsList.size() - (listBottom - 12) / 16) {
                if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
                    listScroll--;
                }
            } else {
                listScroll++;
            }
        }

        int i;
        for (i = 0; i < 3; i++) {
            blitter2[i].advance(delta);
        }

        // walk each sprite towards its target position
        allAligned = true;
        for (i = 0; i < 3; i++) {
            int k = spriteTargetX[i];
            int j = spriteX[i];
            if (j != k) {
                if (j > k) {
                    // Moves 3 px per frame, clamped so it never overshoots. Sequence 2 plays while
                    // moving left and 3 while moving right.
                    j -= 3;
                    if (j < k) {
                        j = k;
                    } else if (blitter2[i].getSequence() != 2) {
                        blitter2[i].setSequence(2);
                    }
                } else if (j < k) {
                    j += 3;
                    if (j > k) {
                        j = k;
                    } else if (blitter2[i].getSequence() != 3) {
                        blitter2[i].setSequence(3);
                    }
                }

                // The sprite's bottom edge stays at y = 129 whatever its frame height.
                spriteX[i] = j;
                ((Layer) blitter2[i]).setPosition(j, 129 - blitter2[i].getFrameHeight());
            }

            allAligned = allAligned && j == k;
        }

        allSettled = true;
        for (i = 0; i < 3; i++) {
            int k = spriteTargetX[i];
            int j = spriteX[i];
            if (j == k) {
                // A non-negative hitDelays entry names a sequence that plays once all sprites are
                // aligned. When it ends, the sprite returns to its resting sequence and the entry
                // becomes -1, which is what allSettled waits for.
                if (blitter2[i].isLastFrame() || hitDelays[i] < 0) {
                    if (blitter2[i].getSequence() != frameIndices[i]) {
                        blitter2[i].setSequence(frameIndices[i]);
                        hitDelays[i] = -1;
                    }
                } else {
                    if (blitter2[i].getSequence() != hitDelays[i]) {
                        blitter2[i].setSequence(allAligned ? hitDelays[i] : frameIndices[i]);
                    }
                }
                ((Layer) blitter2[i]).setPosition(j, 129 - blitter2[i].getFrameHeight());
            }

            allSettled = allSettled && hitDelays[i] < 0;
        }

        // Level records are 11 ints starting at index 8, with currentLevel counted from 1, so
        // level 2 reads index 19. A negative first value lets the stage start without a key press.
        if (allAligned && levelData[8 + (currentLevel - 1) * 11 + 0] < 0 && allSettled) {
            if (!startStage(false, levelChoice)) {
                if (altScore < 11) {
                    animState = 0;
                } else {
                    if (getCurrentSound() != 167) {
                        playSoundLoop(0, 167, 1, false);
                    }
                    animState = 0;
                }

            }

            // The key-triggered start at the top of the next call reads allAligned before it is
            // recomputed. Clearing it here stops both paths starting a stage from the same
            // alignment.
            allAligned = false;
        }

        // Any held key consumes input for this frame.
        if (keys != 0L) {
            inputReady = false;
        }

    }

    public final void updateSelection() {
        long keys = getHeldKeyBits();

        // Until loading reports 1, the menu is only redrawn. 1 is promoted to 2 once, so this
        // branch stops running.
        if (HighScoreMidlet.saveState < 2) {
            showLevelMenu(menuIndex);

            if (HighScoreMidlet.saveState != 1) {
                return;
            }
            HighScoreMidlet.saveState = 2;
        }

        if (itemsList.size() > 10) {
            // The list shows 11 rows; with 15 items it can scroll to 4.
            if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || listScroll >= itemsList.size() - 11) {
                if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
                    listScroll--;
                }
            } else {
                listScroll++;
            }
        }

        if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && inputReady) {
            inputReady = false;
            menuIndex++;
            // menuIndex wraps within 0 to 2 in both directions.
            if (menuIndex == 3) {
                menuIndex = 0;
            }
            showLevelMenu(menuIndex);
        }
        if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && inputReady) {
            inputReady = false;
            menuIndex--;

            if (menuIndex < 0) {
                menuIndex = 2;
            }

            showLevelMenu(menuIndex);
            changeState2(9);
        }

        if ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) {
            if (!inputReady) {
                return;
            }

            inputReady = false;

            playSoundLoop(1, 182, 1, false);

            setScreenKind(gameInProgress ? 1 : 0);

            changeState2(0);
        }
    }
}
