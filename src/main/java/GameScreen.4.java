import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener 
{
    public HighScoreMidlet          game;
    public int[]                    cellMap;
    public int[]                    colorBuffer;
    public int                      clipWidth;
    public int                      clipX;
    public int                      clipY;
    public boolean                  ready;
    static boolean                  soundOff;
    public Image                    screenBuffer;
    boolean                         redrawAll;
    boolean                         redrawPending;
    int                             frameX;
    int                             frameY;
    int                             frameWidth;
    int                             frameHeight;
    int                             paintX;
    int                             paintY;
    int                             paintAnchor;
    public long                     elapsedMillis;
    public boolean                  busy;
    int                             scrollX;
    int                             scrollY;
    int                             scrollSpeed;
    int                             scrollTarget;
    int                             scrollStep;
    static final int                lineWidths[] = {32, 32, 24};
    final int                       screenWidth;
    final int                       screenHeight;
    int                             score;
    MapLayer                        board;
    MapLayer                        boardLayers[];
    MapLayer                        columnLayers[];
    Image                           tileImage;
    Image                           bgImageNight;
    Image                           bgImageDay;
    Image                           cursorImage;
    Image                           dialImageAlt;
    Image                           frameImage;
    Image                           itemImage;
    Image                           fontImage;
    Image                           charImage;
    Image                           digitImage;
    Image                           hudImage;
    Image                           cellImage;
    Image                           barImage;
    Image                           bgImage;
    Image                           stageImages[];
    Image                           arrowImage;
    Image                           flashImage;
    Image                           arrowImage3;
    Image                           overlayImage;
    Image                           backgroundTile;
    Image                           logoImage;
    Image                           backdropImage;
    Image                           bodyImage;
    Image                           footerImage;
    Image                           floorTile;
    Image                           bottomBar;
    Image                           popupImage;
    Image                           helpImage;
    Image                           flashImage2;
    AnimatedSprite                  itemSprite;
    AnimatedSprite                  blockSprite;
    AnimatedSprite                  flyer;
    AnimatedSprite                  effectTemplate;
    AnimatedSprite                  bombSprite;
    AnimatedSprite                  countdownLayer;
    AnimatedSprite                  counterSprite;
    AnimatedSprite                  coinSprite;
    AnimatedSprite                  indicatorSprite;
    AnimatedSprite                  blockSprites[];
    AnimatedSprite                  glow;
    AnimatedSprite                  countdown;
    AnimatedSprite                  bonusSprite;
    AnimatedSprite                  intro;
    AnimatedSprite                  banner;
    AnimatedSprite                  burstSprite;
    Vector                          enemies;
    Vector                          bubbles;
    Vector                          effectList;
    Vector                          blockList;
    Vector                          items;
    String                          charset;
    String                          glyphSet;
    byte                            grid[][];
    byte                            pickupLayout[][];
    byte                            hitMarks[][];
    byte                            reelStates[];
    byte                            rowFlags[];
    byte                            rowMarks[];
    byte                            columnFlags[];
    byte                            coreData[];
    byte                            levelTimes[];
    byte                            costTable[];
    byte                            bestLevel;
    byte                            queueKinds[];
    byte                            queueParams[];
    byte                            queueHead;
    byte                            queueTail;
    byte                            queueSize;
    short[]                         cellScores;
    int                             progress;
    int                             dialTarget;
    int                             baseLayer;
    int                             colorIndex;
    int                             pieceRow;
    int                             columnHint;
    int                             clearedCells[];
    int                             clearedCount;
    int                             clearedIndex;
    int                             specialTile;
    int                             reelTiles[];
    int                             columnFrames[];
    int                             coinTiles[];
    int                             comboMultiplier;
    int                             comboStep;
    int                             dropTarget;
    int                             ammo;
    int                             cellCount;
    int                             clearTotal;
    int                             baseLevel;
    int                             extraLives;
    int                             streak;
    int                             resumeState;
    int                             screenState;
    int                             lastState;
    int                             bonusPoints;
    int                             altScore;
    int                             screenKind;
    int                             menuOffset;
    int                             layerMode;
    int                             listScroll;
    int                             roundTime;
    int                             spinCount;
    int                             selectedColumn;
    int                             rankThreshold;
    int                             reelIndex;
    int                             levelChoice;
    int                             bonusValue;
    int                             levelData[];
    int                             aimX;
    int                             panelTop;
    int                             listHeight;
    int                             spriteX[];
    int                             spriteTargetX[];
    int                             spriteSequence[];
    int                             spriteAction[];
    int                             animState;
    int                             frameTick;
    int                             headerY;
    int                             bottomScroll;
    int                             cursorPos;
    int                             bottomScrollIndex;
    int                             progress2;
    int                             centerX;
    int                             roundSpeedFactor;
    int                             barWidth;		// countdown bar length
    int                             bonusCount;
    int                             bonusStep;
    int                             reelCounters[];
    int                             burstDelay;
    int                             bannerDelay;
    int                             highScoreMode;
    int                             anchorPoints[][];
    public static int               difficulty;
    long                            countdownStart;
    long                            bonusTime;
    long                            hurryStart;
    long                            elapsedMs;
    long                            cooldown;
    long                            bonusTimer2;
    long                            actionTimer;
    long                            lastFrameMs;
    boolean                         allowOverlap;
    boolean                         inputReady;
    boolean                         autoSpin;
    boolean                         bonusShown;
    boolean                         resultPending;
    boolean                         resultShown;
    boolean                         bonusActive;
    boolean                         allAligned;
    boolean                         cursorAtTop;
    boolean                         timeUp;
    boolean                         resourcesReady;
    boolean                         textShown;
    boolean                         gameActive;
    boolean                         achievementDirty;
    boolean                         hurryShown;
    boolean                         blinking;
    boolean                         aiActive;
    boolean                         boardLocked;
    boolean                         keepState;
    boolean                         loaded;
    boolean                         finished;
    boolean                         stopped;
    boolean                         inputBlocked;
    boolean                         initialized;

    public final void changeState2(int i)
    {
        screenState = i;
        if(screenState == 2)
        {
            animState = 2;
            reelIndex = 0;
            // States 2 and 1 reset reelIndex so startStage reloads the stage data. State 2 uses
            // altScore - 1 and state 1 uses levelChoice.
            startStage(false, altScore - 1);
        }
        if(screenState == 1)
        {
            animState = 2;
            reelIndex = 0;
            startStage(false, levelChoice);
        }
        if(screenState == 0)
        {
            menuOffset = 0;
            // The map mode is only switched when it differs from the one needed for screenKind.
            if((screenKind == 0 || screenKind == 1) && layerMode != 1)
                setMapMode(1);
            else
            if(screenKind == 2 && layerMode != 2)
                setMapMode(2);
            else
            if(screenKind == 3 && layerMode != 3)
                setMapMode(3);
        }
        // These states always use map mode 0.
        if((screenState == 6 || screenState == 5 || screenState == 8 || screenState == 9) && layerMode != 0)
            setMapMode(0);
    }

    public final void handleInput(long l)
    {
        // The blocked check must stay first. Otherwise a blocked key would still reset animState
        // below.
        if((l & 0x4000L) != 0L && inputBlocked)
            return;
        if((l & 0x4000L) != 0L)
            animState = -1;
        // On difficulty 1 past level 10, this key only sets autoSpin while in state 2, and nothing
        // else handles it.
        if(difficulty == 1 && altScore >= 11 && (l & 0x4000L) > 0L && screenState == 2)
        {
            autoSpin = true;
            return;
        }
        // getScreenState() is tested here, separately from the screenState field. Either key bit
        // leaves that state through gotoState(8).
        if(getScreenState() == 2 && loaded && screenState != 7 && ((l & 0x4000L) > 0L || (l & 0x2000L) > 0L))
        {
            gotoState(8);
            return;
        }
        if(loaded && screenState != 7)
            handleKeyAction(l);
    }

    public final void gotoState(int i)
    {
        int i1 = getScreenState();
        busy = true;
        // A request for 8 from any state outside this list only updates the label command. busy is
        // already set by then.
        if(screenState != 3 && screenState != 2 && screenState != 6 && screenState != 9 && screenState != 1 && screenState != 5 && screenState != 8 && i == 8)
        {
            setLabelCommand(2);
            return;
        }
        if(i == 1 || i == 8 || i == 3)
        {
            // Re-requesting the current state skips the setup but still sends label command 2.
            if(i1 == i);
            else
            if(i == 1)
            {
                setScreenKind(0);
                if(i1 == 7)
                    changeState2(7);
                difficulty = -1;
            } else
            if(i == 8)
            {
                // The check above has returned unless screenState is 3 or 2 at this point, so only
                // those states are saved for resuming.
                if(screenState != 0 && screenState != 6 && screenState != 5 && screenState != 1 && screenState != 8 && screenState != 9)
                {
                    resumeState = screenState;
                } else
                if(gameActive && screenState == 1)
                    if(keepState)
                        resumeState = screenState;
                    else
                        resumeState = 3;
                setScreenKind(gameActive ? 1 : 0);
            } else
            if(i == 3)
            {
                showLevelMenu(difficulty);
                changeState2(9);
            }

            // Requests for 1, 8 and 3 all send label command 2 after their setup.
            i = 2;
        }
        setLabelCommand(i);
    }

    public final void onLayerEvent(int i)
    {
        if(i == 0)
            clearGrid();
        if(i == 1 && difficulty == 1 && screenState == 3)
            animState = 0;
        if(i == 2)
        {
            // Event 2 raises the best level to 10 and saves it.
            bestLevel = 10;
            bonusPoints = bestLevel;
            saveSettings();
        }
        if(i == 3)
            enqueue(1, 1);
    }

    public final void tick()
    {
        long l = 0L;
        frameTick++;
        // The round only advances in state 7, by the milliseconds since the previous frame.
        // lastFrameMs is updated after redraw so the next delta covers the draw too.
        if(screenState == 7)
        {
            l = System.currentTimeMillis();
            advanceRound(l - lastFrameMs, false);
        }
        redraw();
        if(screenState == 7)
            lastFrameMs = l;
    }

    public final void init() throws IOException
    {
        long l = System.currentTimeMillis();
        loaded = false;
        stopped = false;
        inputBlocked = false;
        initialized = true;
        // This must run before the lists below are created.
        canDropAt(-1, 160, -1, true);
        enemies = new Vector();
        bubbles = new Vector();
        effectList = new Vector();
        blockList = new Vector();
        items = new Vector();
        HighScoreMidlet.setRandomSeed(lastFrameMs);
        resourcesReady = false;
        setLoadProgress(0);
        loadCoreImages();
        loadSprites();
        indicatorSprite = AnimatedSprite.load(this, 134);
        blockSprites = new AnimatedSprite[3];
        for(int i = 0; i < 3; i++)
            blockSprites[i] = AnimatedSprite.load(this, 136 + i);

        loadSettings();
        headerY = 69;
        bottomScroll = 109;
        cursorPos = -1;
        bottomScrollIndex = -1;
        progress2 = 0;
        
        centerX = screenWidth / 2;
        
        roundSpeedFactor = 0;
        barWidth = 120;
        layerMode = -1;
        frameTick = -1;
        inputReady = true;
        game.initCache(50, 25);
        // glyphSet is needed by drawText, so nothing may draw text before this line.
        charset = getText(386);
        glyphSet = getText(377);
        hitMarks = new byte[5][12];
        rowFlags = new byte[15];
        rowMarks = new byte[15];
        // This records how long init took.
        elapsedMillis = System.currentTimeMillis() - l;
    }

    public final void loadCoreImages()
    {
        try
        {
            coreData = HighScoreMidlet.readBytes(132);
            fontImage = loadImage(24);
            blockSprite = new AnimatedSprite(loadImage(31), 8, 8);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void loadSprites() {
        try {
            bodyImage = loadImage(54);
            // The tick after each load keeps the screen redrawing during loading. Any exception
            // stops the remaining loads and leaves those fields null.
            tick();

            logoImage = loadImage(55);
            tick();
            backdropImage = loadImage(56);
            tick();
            backgroundTile = loadImage(57);
            tick();
            footerImage = loadImage(58);
            tick();
            hudImage = loadImage(25);
            tick();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void loadExtraImages() {
        try {
            stageImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                stageImages[i] = loadImage(39 + i);
                tick();
            }

            flashImage = loadImage(44);
            tick();
            overlayImage = loadImage(60);
            tick();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

	public final void loadTiles() 
    {
        try {
			tick();
            charImage = loadImage(29);
            tick();
            digitImage = loadImage(35);
            tick();
            tileImage = loadImage(16);
            tick();
            // The board is 7 columns by 15 rows of 16-pixel tiles, matching grid[15][7] and the
            // seven 15-row column layers.
            board = new MapLayer(7, 15, tileImage, 16, 16);
            ((TiledLayer) board).createAnimatedTile(14);
            specialTile = ((TiledLayer) board).createAnimatedTile(6);
            coinTiles = new int[5];
			for (int i = 1; i < 6; i++) {
                // Coin animated tile k starts on static tile k, for k from 1 to 5.
                coinTiles[i - 1] = ((TiledLayer) board).createAnimatedTile(i);
            }
			// grid is only non-null when called from loadGame, which allocates it before calling
			// loadTiles.
			if (grid != null) showGrid(false);
            
            boardLayers = new MapLayer[3];
            reelTiles = new int[3];
            
            for (int i = 0; i < boardLayers.length; i++) {
                boardLayers[i] =
                        new MapLayer(1, 3, tileImage, 16, 16);
                reelTiles[i] =
                        ((TiledLayer) boardLayers[i]).createAnimatedTile(6);
                if (pickupLayout != null && pickupLayout[i] != null) {
                    for (int j = 0; j < 3; j++) {
                        ((TiledLayer) boardLayers[i]).
                                setCell(0, j, (((int) pickupLayout[i][j]) == 6)
                                ? reelTiles[i] : (int) pickupLayout[i][j]);
                    }
                }
            }
            columnLayers = new MapLayer[7];
            columnFrames = new int[7];
            for (int i = 0; i < 7; i++) {
                columnLayers[i] = new MapLayer(1, 15, tileImage, 16, 16);
                columnFrames[i] = ((TiledLayer) columnLayers[i]).createAnimatedTile(6);
            }

            tick();
            bgImageNight = loadImage(17);
            tick();
            bgImageDay = loadImage(69);
            tick();
            bottomBar = loadImage(28);
            tick();
            cellImage = loadImage(31);
            tick();
            itemImage = loadImage(21);
            tick();
            itemSprite = new AnimatedSprite(itemImage, 8, 8);
            tick();
            cursorImage = loadImage(22);
            tick();
            counterSprite = new AnimatedSprite(loadImage(23), 12, 54);
            tick();
            dialImageAlt = loadImage(26);
            tick();
            frameImage = loadImage(71);
            tick();
            countdownLayer = new AnimatedSprite(loadImage(27), 20, 62);
            tick();
            barImage = loadImage(32);
            tick();
            popupImage = loadImage(61);
            tick();
            helpImage = loadImage(63);
            tick();
            arrowImage = loadImage(65);
            tick();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void loadGame() {
        lastFrameMs = System.currentTimeMillis();
        frameTick = 0;
        backdropImage = null;
        try
        {
            // grid must exist before loadTiles so the board is filled from it.
            grid = new byte[15][7];
            loadTiles();
            loadExtraImages();
            bgImage = loadImage(38);
            tick();
            arrowImage3 = loadImage(52);
            tick();
            floorTile = loadImage(47);
            tick();
            flashImage2 = loadImage(30);
            tick();
            flyer = AnimatedSprite.load(this, 128);
            tick();
            bombSprite = AnimatedSprite.load(this, 129);
            tick();
            effectTemplate = AnimatedSprite.load(this, 130);
            tick();
            coinSprite = AnimatedSprite.load(this, 133);
            tick();
            levelTimes = HighScoreMidlet.readBytes(135);
            tick();
            glow = AnimatedSprite.load(this, 140);
            glow.setPosition(41, 119);
            glow.setSequence(0);
            glow.setVisible(false);
            tick();
            countdown = AnimatedSprite.load(this, 141);
            countdown.setPosition(33, 31);
            countdown.setSequence(0);
            countdown.setVisible(false);
            tick();
            tick();
            bonusSprite = AnimatedSprite.load(this, 142);
            bonusSprite.setPosition(151, 88);
            bonusSprite.setSequence(0);
            bonusSprite.setVisible(false);
            tick();
            intro = AnimatedSprite.load(this, 143);
            intro.setPosition(42, 36);
            intro.setSequence(0);
            intro.setVisible(false);
            tick();
            banner = AnimatedSprite.load(this, 127);
            banner.setVisible(false);
            bannerDelay = 2500 + HighScoreMidlet.nextRandom(2500);
            tick();
            burstSprite = AnimatedSprite.load(this, 126);
            burstSprite.setVisible(false);
            burstDelay = 30;
            tick();
            pieceRow = addLayer();
            colorIndex = addLayer();
            columnHint = addLayer();
            clearedCells = new int[84];
            clearedIndex = -1;
            clearedCount = -1;
            tick();
            // records: 16-bit id, three bytes, payload length, payload
            byte data[] = HighScoreMidlet.readBytes(131);
			byte itemOverlayCount = 0;
            int i = 0;
            // Each record is six header bytes followed by its payload, so the index steps by 6
            // here and by the payload length at the loop end. For example, a payload of 3 takes 9
            // bytes. The length is read as a signed byte.
            for(; i < data.length; i += itemOverlayCount)
            {
                // The id is big-endian, and masking with 0xff stops sign extension. For example,
                // bytes 0x01 and 0x2C give 300.
                int id = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                byte flags = data[i++];
                byte column = data[i++];
                byte row = data[i++];
                itemOverlayCount = data[i++];
                byte payload[] = new byte[itemOverlayCount];
                System.arraycopy(data, i, payload, 0, itemOverlayCount);
                blockList.addElement(new TileInfo(this, id, flags, column, row, itemOverlayCount, payload));
            }

            tick();
            costTable = HighScoreMidlet.readBytes(159);
            tick();
            int values[] = HighScoreMidlet.readIntArray(125);
            anchorPoints = new int[values.length / 2][2];
            // The array holds values.length / 2 rows, but exactly four are filled. Resource 125
            // needs at least 8 ints, or the exception handler below runs.
            for(int i1 = 0; i1 < 4; i1++)
            {
                anchorPoints[i1][0] = values[2 * i1];
                anchorPoints[i1][1] = values[2 * i1 + 1];
            }

            tick();
            columnFlags = new byte[7];
            cellScores = new short[7];
            frameTick = -1;
            animState = -1;
            keepState = false;
            reelCounters = new int[3];
            saveSettings();
            saveSettings2();
            resourcesReady = true;
        }
        catch(Exception exception)
        {
            // Any load failure returns before loaded is set. handleInput then ignores every key,
            // because it checks loaded.
            return;
        }
        loaded = true;
    }

    public final void retryLevel()
    {
        lastState = screenState;
        changeState2(6);
        rankThreshold = difficulty == 1 ? bonusPoints : bestLevel;
        // With no rank the cursor goes to 9. Otherwise blinking selects the highest rank reached
        // and a plain retry starts at 0. blinking is consumed afterwards.
        setMenuCursor(rankThreshold > 0 ? ((blinking) ? rankThreshold - 1 : 0) : 9);
        blinking = false;
    }

    public final void showLevelMenu(int i)
    {
        String s = "";
        listScroll = 0;
        for(int j = 0; j < HighScoreMidlet.entryCounts[i]; j++)
            s = s + (j + 1) + ". " + HighScoreMidlet.entryNames[i][j] + " " + HighScoreMidlet.entryScores[i][j] + "\\";

        // An empty table shows text 392 instead.
        if(HighScoreMidlet.entryCounts[i] == 0)
            s = getText(392);
        highScoreMode = i;
        wrapText(s, 145);
    }

    public final void resetLevel(boolean flag)
    {
        baseLevel = 1;
        dropTarget = -1;
        comboStep = -1;
        queueKinds = new byte[20];
        queueParams = new byte[20];
        queueHead = 0;
        queueTail = 0;
        queueSize = 0;
        countdownStart = -1L;
        ammo = 0;
        hurryStart = -1L;
        bonusTime = -1L;
        allowOverlap = true;
        progress = 0;
        dialTarget = progress;
        streak = 0;
        bonusTimer2 = -1L;
        resultShown = false;
        resultPending = false;
        clearTotal = 0;
        extraLives = 0;
        comboMultiplier = -1;
        selectedColumn = -1;
        actionTimer = 0L;
        clearedIndex = -1;
        clearedCount = -1;
        bonusActive = false;
        // This state change must happen before clearGrid and the pattern refill below.
        if(difficulty != 1)
            changeState2(3);
        clearGrid();
        pickupLayout = new byte[3][3];
        reelStates = new byte[3];
        for(int i = 0; i < 3; i++)
        {
            pickupLayout[i] = randomPattern();
            if(boardLayers != null)
            {
                for(int j = 0; j < 3; j++)
                    ((TiledLayer)boardLayers[i]).setCell(0, j, ((int)pickupLayout[i][j] == 6) ? reelTiles[i] : (int)pickupLayout[i][j]);

            }
        }

        spinCount = 0;
        progress = 50;
        dialTarget = 50;
        roundTime = 3000;
        bonusCount = 0;
        timeUp = false;
        blinking = false;
        // On difficulty 1, advanceLevel overwrites the progress, dialTarget and roundTime set
        // above, and it can change the state.
        if(difficulty == 1)
            advanceLevel();
        else
        if(difficulty == 2)
            bonusPoints = bestLevel;
        // On difficulty 1 the score carries over between levels unless flag is set.
        if(flag || difficulty != 1)
            score = 0;
        updateDelay();
        indicatorSprite.setSequence(0);
        indicatorSprite.setPosition(138, 160);
        aiActive = true;
        boardLocked = false;
        glow.setVisible(false);
        countdown.setVisible(false);
        bonusSprite.setVisible(false);
        banner.setVisible(false);
        intro.setVisible(false);
        burstSprite.setVisible(false);
        bannerDelay = 2500 + HighScoreMidlet.nextRandom(2500);
        bonusStep = 0;
        enemies.removeAllElements();
        bubbles.removeAllElements();
        effectList.removeAllElements();
        clearLayer(colorIndex);
        clearLayer(pieceRow);
        clearLayer(columnHint);
        bonusShown = false;
        achievementDirty = false;
        elapsedMs = 0L;
        cooldown = 0L;
        hurryShown = false;
        finished = false;
    }

    public final void advanceLevel()
    {
        altScore++;
        blinking = altScore >= 2;
        // Each level lowers the starting progress by 2, so level 3 starts at 44.
        progress = 50 - altScore * 2;
        dialTarget = 50 - altScore * 2;
        // changeState2(2) runs startStage with altScore - 1, so the level's stage data is loaded
        // before its time and record are set.
        if(altScore < 11)
            changeState2(2);
        else
        if(altScore >= 11)
        {
            changeState2(2);
            return;
        }
        // Stored times are scaled by 100, so a byte of 25 gives 3000. Levels above 10 reuse entry
        // 9, though the branch above returns before this line for those levels.
        roundTime = levelTimes[altScore <= 10 ? altScore - 1 : 9] * 100;
        bonusPoints = altScore - 1;
        // The best level only rises, stays below 10, and is saved each time it changes.
        if(bonusPoints > bestLevel && bonusPoints < 10)
        {
            bestLevel = (byte)bonusPoints;
            saveSettings();
        }
    }

    public final boolean startStage(boolean restart, int index) {
        int i;

        if (restart) {
            inputReady = false;
        }
        // Level data and starting positions load only on the first step. Later calls only advance
        // the step. Indices 2 to 7 hold the x percent and sequence pairs for the three sprites.
        if (reelIndex == 0) {
            spriteX = new int[3];
            spriteTargetX = new int[3];
            spriteSequence = new int[3];
            spriteAction = new int[3];
            textShown = false;
            levelChoice = index;
            levelData = HighScoreMidlet.readIntArray(144 + index);
            // Only levels 11 to 14 have a bonus text, using ids 382 to 385. All others use -1.
            bonusValue = (levelChoice >= 11 && levelChoice <= 14)
                    ? (382 + (levelChoice - 11)) : -1;
            for (int i1 = 0; i1 < 3; i1++) {
                spriteX[i1] = (screenWidth * levelData[2 + (i1 * 2) + 0]) / 100;
                spriteTargetX[i1] = (spriteX[i1] * screenWidth) / 100;
                spriteSequence[i1] = levelData[2 + (i1 * 2) + 1];
                blockSprites[i1].setSequence(spriteSequence[i1]);
                // Sprites are placed with their bottom edge on y = 129.
                blockSprites[i1].setPosition(spriteX[i1], 129 - blockSprites[i1].getFrameHeight());
            }
        }
        reelIndex++;
        // Steps run from 1 to levelData[1]. Once they are used up this returns false until
        // changeState2 resets reelIndex to 0.
        if (reelIndex > levelData[1]) {
            return false;
        }
        // Each step holds 11 ints starting at index 8: a text id, then a signed 1-based sprite
        // index, then three triples of x percent, sequence and action. Step 2 therefore starts at
        // index 19. A negative index puts the cursor at the top.
        i = levelData[8 + ((reelIndex - 1) * 11) + 1];
        cursorAtTop = i < 0;
        i = Math.abs(i) - 1;
        // Once any earlier step had a text id other than -1, textShown stays true until the level
        // reloads.
        textShown = textShown || (reelIndex >= 2
                && (levelData[8 + ((reelIndex - 2) * 11) + 0] != -1));
        int textId = levelData[8 + ((reelIndex - 1) * 11) + 0];
        wrapText((textId >= 0) ? getText(textId) : "", 144);
        // The box is 64 pixels tall with the cursor at the top and 80 otherwise. It fits (box -
        // 12) / 16 rows, which is 3 or 4. With fewer items the height shrinks to items * 16 + 12,
        // so 2 items give 44.
        listHeight = (int) ((items.size()
                < (((cursorAtTop) ? 64 : 80) - 12) / 16)
                ? ((items.size() * 16) + 12) : ((cursorAtTop) ? 64 : 80));
        for (int i1 = 0; i1 < 3; i1++) {
            spriteTargetX[i1] = (screenWidth * levelData[8 + ((reelIndex - 1) * 11)
                    + (i1 * 3) + 0 + 2]) / 100;
            spriteSequence[i1] = levelData[8 + ((reelIndex - 1) * 11)
                    + (i1 * 3) + 1 + 2];
            spriteAction[i1] = levelData[8 + ((reelIndex - 1) * 11)
                    + (i1 * 3) + 2 + 2];
        }
        // This aims at the horizontal centre of target sprite i. For i = 2, the width is 24, so
        // the offset is 12.
        aimX = spriteTargetX[i] + (lineWidths[i] / 2);
        allAligned = spriteTargetX[i] == spriteX[i];
        // The inner test is always false in the else branch, so the list's bottom edge sits at 84.
        // For example, listHeight 44 gives panelTop 40.
        panelTop = (cursorAtTop) ? 134
                : (4 + ((cursorAtTop) ? 64 : 80)) - listHeight;
        listScroll = 0;
        return true;
    }

    public final byte[] randomPattern()
    {
        byte pattern[] = new byte[3];
        do
        {
            for(int i = 0; i < pattern.length; i++)
                pattern[i] = (byte)(HighScoreMidlet.nextRandom(Math.min(5, 4 + baseLevel / 3)) + 1);

        } while(pattern[0] == pattern[1] && pattern[0] == pattern[2]);
        // A higher clearTotal makes a special middle tile (value 6) more likely. clearTotal is
        // used up by every pattern.
        if(HighScoreMidlet.nextRandom(6) < clearTotal - 1)
            pattern[1] = 6;
        clearTotal = 0;
        return pattern;
    }

	public final void drawText(Graphics graphics, String s, int x,
            int y, int anchor) {
        
        // Only RIGHT and HCENTER move the start. Any other anchor draws from x as the left edge.
        if (anchor == Graphics.RIGHT) {
            x -= 8 * s.length();
        } else if (anchor == Graphics.HCENTER) {
			x -= (8 * s.length()) / 2;
		}

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Glyphs are 8 by 12 pixels in rows of 10. Glyph 23 is column 3 of row 2, so the image
            // is shifted by -24 and -36.
            int j = glyphSet.indexOf((int) c);
            // The clip is left set to the last glyph, so callers must reset it before drawing
            // anything else.
            graphics.setClip(x, y, 8, 12);
            graphics.drawImage(charImage, x - (8 * (j % 10)),
                    y - (12 * (j / 10)), Graphics.TOP | Graphics.LEFT);
            x += 8;
        }
    }

    // draws cellCount (one or two digits) followed by the first glyph of the digit strip
    public final void drawScore(Graphics g, int x, int y) {
        if (cellCount < 2) {
            return;
        }
        // For example, x = 100 with cellCount 12 starts at 76: the tens digit at 76, the ones
        // digit at 92 and the trailing glyph at 108. This assumes cellCount is below 100.
        x -= (cellCount < 10) ? 16 : 24;
        if (cellCount >= 10) {
            g.setClip(x, y, 16, 20);
            g.drawImage(digitImage, x - ((16 * (cellCount / 10))), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 16;
        }
        g.setClip(x, y, 16, 20);
        // Frames 1 to 9 hold the digits 1 to 9 and frame 10 holds 0. Frame 0 is the glyph drawn
        // last.
        g.drawImage(digitImage, x - ((16
                * ((cellCount % 10) == 0 ? 10 : (cellCount % 10)))), y,
                Graphics.TOP | Graphics.LEFT);
        x += 16;
        g.setClip(x, y, 16, 20);
        g.drawImage(digitImage, x, y, Graphics.TOP | Graphics.LEFT);
        
    }
}
