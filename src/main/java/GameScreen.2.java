import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Game canvas that renders frames and owns the MIDP game loop.
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public HighScoreMidlet game;
    public int[] cellMap;
    public int[] colorBuffer;
    public int bonus;
    public int height;
    public int cellCount2;
    public int cursorOffset;
    public boolean dirty;
    protected boolean active = true;
    private static final int[] powersOfTwo = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216
    };
    Thread gameThread;
    private int frameDelay;
    static boolean transitionRequested;
    static boolean restartRequested;
    static boolean introShown;
    public byte[] dataBuffer;
    public Image logoImage;
    public Image bannerImage;
    public Image iconImage;
    boolean dirty2;
    int loadProgress;
    boolean initialized;
    int dropInterval = 7;
    int currentMenu = 7;
    public boolean inGame;
    int foregroundColor;
    int animTick3;
    int cursorY2;
    int blinkTimer;
    int cellY;
    int backgroundColor;
    int comboCount2;
    int bonusLevel2;
    int marginX;
    int marginY;
    public int blinkPhase;
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42,
            48, 35};
    Command cancelCommand;
    Command introCommand;
    int selection;
    boolean[] checkedOptions;
    private int keyBuffer;
    private int[] counters;
    private int counterCount;
    private List menu;
    private Vector itemVector;
    private Display display;
    public long elapsedMillis;
    long lastFrameTime;
    public boolean busy;
    private boolean menuPending;
    long keyDownFlags;
    long keyUpFlags;
    int resumeState;
    public boolean activeFlag;
    private Alert alert;
    static final String[] fileExtensions = {
        "mid", "wav", "amr", "mmf", "spf", "mp3"
    };
    static final String[] mimeTypes = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };
    Player[] players;
    InputStream[] streams;
    int[] formatIndexes;
    short[] soundIds;
    short[] lastUsed;
    boolean[] releaseWhenDone;
    int capacity;
    int playerCount;
    int maxPrefetched;
    int hitCount;
    int cursorX;
    int cursorY;
    int currentSound;
    boolean deallocateOnly;
    int loopsRemaining;
    String aboutTitle;
    String levelsLabel;
    String creditsLabel;
    String currentMedia;
    String backLabel;
    String backLabel2;
    public Command backCommand;
    public Command exitCommand;
    public Command cancelCommand2;
    Form aboutForm;
    Form aboutForm2;
    Image[] menuImages;

    public final Image loadImage(int resId) throws IOException {
        try {
            Image source = null;
            // Tries the PNG resource first, then raw bytes for the same id, and throws IOException
            // if neither yields an image.
            if ((source = Image.createImage(HighScoreMidlet.resourcePath(resId, "png"))) != null) {
                return source;
            }
        } catch (Exception ignored) {
            
        }
        byte[] data = null;
        if ((data = HighScoreMidlet.readBytes(resId)) != null) {
            return Image.createImage(data, 0, data.length);
        }
        throw new IOException();
    }

    public final int addLayer() {
        if (itemVector == null) {
            itemVector = new Vector();
        }
        itemVector.addElement(new Vector());
        return itemVector.size() - 1;
    }

    public final int layerSize(int layerIndex) {
        return ((Vector) itemVector.elementAt(layerIndex)).size();
    }

    public final void addToLayer(int layerIndex, Object item) {
        ((Vector) itemVector.elementAt(layerIndex)).addElement(item);
    }

    public final void insertIntoLayer(int layerIndex, Object item, int position) {
        ((Vector) itemVector.elementAt(layerIndex)).insertElementAt(item, position);
    }

    public final void removeFromLayer(int layerIndex, int position) {
        Vector layer = (Vector) itemVector.elementAt(layerIndex);
        // Positions at or past the end are ignored.
        if (position < layer.size()) {
            layer.removeElementAt(position);
        }
    }

    public final void clearLayer(int layerIndex) {
        ((Vector) itemVector.elementAt(layerIndex)).removeAllElements();
    }

    public final AnimatedSprite getLayerWidget(int layerIndex, int position) {
        return (AnimatedSprite) ((Vector) itemVector.elementAt(layerIndex)).elementAt(position);
    }

    public final void drawLayer(int layerIndex, Graphics context, int translateX, int translateY) {
        Vector layer = (Vector) itemVector.elementAt(layerIndex);
        // Walks from the last element down, so element 0 is painted last and lands on top. Items
        // that are not AnimatedSprite must be MapLayer.
        for (int index = layer.size() - 1; index >= 0; index--) {
            Object item = layer.elementAt(index);
            if (item instanceof AnimatedSprite) {
                ((AnimatedSprite) item).render(this, context, translateX, translateY);
            } else {
                ((MapLayer) item).paintAt(context, translateX, translateY);
            }
        }
        if (dirty) {
            drawFrame(context);
        }
    }

    public final void setFrameRate(int fps) {
        // Integer division: 30 fps gives 33 ms. Above 1000 fps this is 0 and the loop yields
        // instead of sleeping. An fps of 0 throws ArithmeticException.
        frameDelay = 1000 / fps;
    }

    public final void gameLoop() {
        if (menuPending) {
            menuPending = false;
            buildMainMenu();
            showMenu();
            return;
        }
        if (dropInterval != 9) {
            if (dropInterval == 7) {
                if (!initialized) {
                    buildInfoForm();
                    loadSplash();
                    try {
                        init();
                        // initialized stays false if init throws, so the next entry in state 7
                        // repeats the whole setup.
                        initialized = true;
                    } catch (Exception ignored) {
                    }
                    if (introCommand != null) {
                        addCommand(introCommand);
                    }
                }
            } else if (dropInterval == 2) {
                // Coming back to state 2 after hideNotify goes to state 8, unless restartRequested
                // is set. That flag is consumed here.
                if (resumeState == 2) {
                    resumeState = -1;
                    if (!restartRequested) {
                        gotoState(8);
                        return;
                    }
                    restartRequested = false;
                }
                // Runs under this monitor, which the synchronized drawScreen also takes.
                synchronized (this) {
                    System.gc();
                }
            }
        }

        lastFrameTime = java.lang.System.currentTimeMillis();
        int soundRetry = 0;
        int menuSelection = 0;
        int demoTimer = 0;

        // Runs until stopGameThread or startGameThread replaces gameThread. The old loop then
        // exits after its current frame.
        while (java.lang.Thread.currentThread() == gameThread) {
            long frameStart = System.currentTimeMillis();
            long deltaMillis = frameStart - lastFrameTime;
            lastFrameTime = frameStart;
            elapsedMillis += deltaMillis;
            // Toggles every 250 ms: elapsed 0-249 gives 0, 250-499 gives 3, and so on.
            blinkPhase = (elapsedMillis / 250L & 1L) == 0L ? 0 : 3;

            // The splash state moves on after 3 seconds of loop time.
            if (dropInterval == 7 && elapsedMillis > 3000L) {
                gotoState(1);
                return;
            }
            if (dropInterval == 2 && transitionRequested) {
                gotoState(getStateFlags());
                currentMenu = 1;
                return;
            }

            // Releases since the last frame are cleared before the update, so polled state drops a
            // key one frame after release. keyPressed clears the key's up bit, so pressing again
            // before this point keeps it held.
            keyDownFlags &= ~keyUpFlags;
            keyUpFlags = 0L;
            try {
                if (dropInterval == 2) {
                    updateGame2(deltaMillis);
                }
            } catch (Exception e) {
                return;
            }

            redraw();

            try {
                if (frameDelay > 0) {
                    // Sleeps the rest of the frame budget, but at least 5 ms. At 20 fps (50 ms), a
                    // 12 ms frame sleeps 38 ms and a 60 ms frame sleeps 5 ms.
                    long delay = Math.max(5L, (long) frameDelay - (System.currentTimeMillis() - frameStart));
                    Thread.sleep(delay);
                } else {
                    java.lang.Thread.yield();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void setLoadProgress(int percent) {
        // Stored offset by 10, matching the 110 divisor in drawScreen.
        loadProgress = 10 + percent;
        redraw();
    }

    public final void fillBackground(Graphics context) {
        context.setColor(backgroundColor);
        context.fillRect(0, 0, getWidth(), getHeight());
    }

    public final void drawSplash(Graphics context) {
        // In state 7 with no logo, the screen is not cleared. Until the intro has been shown, the
        // fill is white rather than backgroundColor.
        if (logoImage != null || dropInterval != 7) {
            if (introShown) {
                fillBackground(context);
            } else {
                context.setColor(0xFFFFFF);
                context.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        if (logoImage != null) {
            // Centered on screen; anchor 0x14 is TOP | LEFT.
            context.drawImage(logoImage,
                    (getWidth() - logoImage.getWidth()) / 2,
                    (getHeight() - logoImage.getHeight()) / 2, 0x14);
        }
    }

    public final synchronized void drawScreen(Graphics context) {
        context.setClip(0, 0, getWidth(), getHeight());

        if (dropInterval == 2) {
            paintState(context);
            return;
        }

        drawSplash(context);

        if (dropInterval == 7 && dirty2) {
            if (initialized) {
                if (bannerImage != null) {
                    context.drawImage(bannerImage, animTick3, cursorY2, 0x14);
                }
                drawIcon(context);
            } else if (introShown && loadProgress > 0) {
                context.setColor(foregroundColor);
                // Width scales loadProgress over 110. setLoadProgress(50) stores 60, so with
                // blinkTimer 110 the bar is 59 px wide; 100 percent gives 109 of 110.
                context.fillRect(animTick3, cursorY2, (loadProgress - 1) * blinkTimer / 110, cellY);
                context.setColor(backgroundColor);
                context.drawRect(animTick3, cursorY2, blinkTimer - 1, cellY - 1);
            }
        }
    }

    public final void drawIcon(Graphics context) {
        if (blinkPhase < 3) {
            for (int step = 0; step < 5; step++) {
                context.setColor(backgroundColor);
                // Five rows shrinking from 9 px to 1 px form a downward triangle, with a
                // background-colored copy one pixel down and right. It alternates with iconImage
                // every 250 ms.
                context.drawLine(comboCount2 + step + 1, bonusLevel2 + step + 1, comboCount2 + 9 - step, bonusLevel2 + step + 1);
                context.setColor(foregroundColor);
                context.drawLine(comboCount2 + step, bonusLevel2 + step, comboCount2 + 8 - step, bonusLevel2 + step);
            }
        } else if (iconImage != null) {
            context.drawImage(iconImage, comboCount2, bonusLevel2, 0x14);
        }
    }

    public final void loadSplash() {
        // Image 0 is shown for 4 seconds on the calling thread. introShown is set only once image
        // 2 loads, so if that load fails this runs again next time.
        if (!introShown) {
            try {
                logoImage = loadImage(0);
                redraw();
                Thread.sleep(4000L);
            } catch (Exception ignored) {
            }
        }
        try {
            logoImage = loadImage(2);
            introShown = true;
            dirty2 = true;
            redraw();
            // Priority -1 passes the gate in playSoundWithVolume whenever game.ready or
            // game.enabled is set.
            playSound(-1, 0xc7);
        } catch (Exception ignored) {
        }
    }

    public final int getStateFlags() {
        return game.submitScore(getScore());
    }

    public final void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    public final int getScreenState() {
        return dropInterval;
    }

    public final void showDisplayable(Displayable displayable) {
        Display display = Display.getDisplay(game);
        // When the displayable is already current, key state is kept. Otherwise every key is
        // marked released for the next frame. busy is true only while this canvas is current.
        if (display.getCurrent() == displayable) {
            return;
        }
        busy = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
        keyDownFlags = 0L;
        keyUpFlags = -1L;
    }

    public final void changeState(int newState) {
        // Records the state being left for restorePreviousState; state 2 overrides it with 8.
        // Stopping the thread ends the old loop.
        currentMenu = dropInterval;
        stopGameThread();
        keyDownFlags = 0L;
        keyUpFlags = -1L;
        transitionRequested = false;

        // Case 1 has no break and falls into case 8, and case 9 falls into case 7. After the
        // switch, dropInterval is set to newState in every case.
        switch (newState) {
            case 1:
                if (introCommand != null) {
                    removeCommand(introCommand);
                    addCommand(cancelCommand);
                }
            case 8:
                logoImage = null;
                menuPending = true;
                display.callSerially(this);
                break;
            case 2:
                currentMenu = 8;
                inGame = true;
                startGameThread();
                showCanvas();
                break;
            case 3:
                showRecordList();
                break;
            case 4:
                rotateTextForm();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                buildOptionList();
                break;
            case 9:
                try {
                    logoImage = loadImage(-1);
                } catch (Exception ignored) {
                }
                // Set early so the redraw below already paints in state 9 before falling through
                // to show the canvas and start the loop.
                dropInterval = newState;
                redraw();
            case 7:
                showDisplayable(this);
                startGameThread();
                break;
        }
        dropInterval = newState;
    }

    public final void handleKeyDown(long keys) {
        handleInput(keys);
    }

    public final void handleKeyAction(long keys) {
        if (dropInterval == 7) {
            if (initialized) {
                gotoState(1);
                return;
            }
        } else if (dropInterval == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            gotoState(8);
        }
    }

    public final long getHeldKeyBits() {
        return getHeldKeyMask();
    }

    public final long getHeldKeyMask() {
        return keyDownFlags;
    }

    /**
     * Bit i of the mask stands for keyCodes[i]. Codes listed twice (42, 48, 35, -5) set two bits;
     * for example, 48 gives bits 0 and 23, 0x800001.
     */
    final int keyToMask(int keyCode) {
        int mask = 0;
        for (int index = 0; index < keyCodes.length; index++) {
            if (keyCode == keyCodes[index]) {
                mask |= powersOfTwo[index];
            }
        }
        return mask;
    }

    public final void keyPressed(int keyCode) {
        int keyIndex = 0;
        switch (keyCode) {
            case 35: keyIndex = 11; break;
            case 42: keyIndex = 10; break;
            case 48: keyIndex = 0; break;
            case 49: keyIndex = 1; break;
            case 50: keyIndex = 2; break;
            case 51: keyIndex = 3; break;
            case 52: keyIndex = 4; break;
            case 53: keyIndex = 5; break;
            case 54: keyIndex = 6; break;
            case 55: keyIndex = 7; break;
            case 56: keyIndex = 8; break;
            case 57: keyIndex = 9; break;
            default: keyBuffer = 0; break;
        }

        // Each digit shifts a 4-bit nibble in, so pressing 1, 2, 3 gives 0x123. Any other key
        // resets the buffer to 0 first. Only the last eight digits fit. A match fires onLayerEvent
        // once and restarts the sequence.
        keyBuffer = keyBuffer << 4 | keyIndex;
        int maskedBuffer = keyBuffer & ~0;
        for (int index = 0; index < counterCount; index++) {
            if (counters[index] == maskedBuffer) {
                onLayerEvent(index);
                keyBuffer = 0;
                break;
            }
        }

        int mask = keyToMask(keyCode);
        keyDownFlags |= mask;
        keyUpFlags &= ~mask;
        if (mask != 0) {
            handleKeyDown(mask);
        }
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keyUpFlags |= mask;
        if (mask != 0) {
            onTimeElapsed(mask);
        }
    }

    final void startGameThread() {
        // Priority 1 is Thread.MIN_PRIORITY.
        gameThread = new Thread(this);
        gameThread.setPriority(1);
        gameThread.start();
    }

    public final void restorePreviousState() {
        gotoState(this.currentMenu);
    }

    public final void stopGameThread() {
        gameThread = null;
    }

    public final void exitApp() {
        game.destroyApp(true);
    }

    public final void showNotify() {
        activeFlag = false;
        if (initialized) {
            // States 7 and 9 always restart the loop. State 2 restarts it only if no loop thread
            // exists, and gameLoop then handles the resume.
            if (resumeState == 7 || resumeState == 9) {
                resumeState = -1;
                startGameThread();
            } else if (resumeState == 2 && gameThread == null) {
                startGameThread();
            }
        }
    }

    public final void hideNotify() {
        stopSounds();
        activeFlag = true;
        // Sounds always stop. The loop is stopped and its state kept for showNotify only if this
        // canvas was current.
        if (initialized && busy) {
            stopGameThread();
            resumeState = dropInterval;
            busy = false;
        }
    }

    public final String getText(int category) {
        return game.loadCachedText(category);
    }

    public final void requestTransition() {
        inGame = false;
        transitionRequested = true;
    }

    public final synchronized void commandAction2(Command command, Displayable displayable) {
        if (displayable == menu) {
            boolean anySelected = menu.isSelected(0);
            menu = null;
            int optionIndex = 0;

            // If the first list item is unchecked, both options are cleared. If it is checked
            // while neither option is set, option 0 is turned on.
            if (!anySelected) {
                checkedOptions[0] = checkedOptions[1] = false;
            } else if (!checkedOptions[0] && !checkedOptions[1]) {
                checkedOptions[0] = true;
            }

            applySettings(checkedOptions);
            ((Object) this).notifyAll();
        } else if (displayable != alert) {
            if (command == cancelCommand || command == introCommand) {
                // Sends the bit of keyCodes[14], so these commands act like that key.
                handleInput(0x4000L);
            }
        }
    }

    public final void initialize(HighScoreMidlet game) {
        initGame(game);
        this.game = game;
        // Sound slot arrays start with room for 5 and grow by 5.
        this.growArrays(5);
        this.currentSound = -1;
        this.maxPrefetched = 6;
        this.deallocateOnly = false;
        // cursorX is the byte budget for cached sound data. maxPrefetched caps how many players
        // are prefetched or started at once.
        this.cursorX = 32000;
    }

    public final void playSound(int priority, int soundId) {
        playSoundLoop(priority, soundId, 1, false);
    }

    public final void playSoundLoop(int priority, int soundId, int loops, boolean loopForever) {
        playSoundWithVolume(priority, soundId, loops, loopForever, 100);
    }

    public final void playSoundWithVolume(int priority, int soundId, int loops, boolean loopForever, int volume) {
        // Priority 0 needs game.ready, priority 1 and above needs game.enabled, and any priority
        // needs at least one of the two.
        if (priority == 0 && !game.ready || priority >= 1 && !game.enabled || !game.ready && !game.enabled) {
            return;
        }

        try {
            // Only one sound plays at a time because every player is stopped first. Any failure
            // while loading or starting is swallowed.
            stopSounds();
            int playerIndex = this.loadSoundSlot(soundId);
            this.releaseWhenDone[playerIndex] = loopForever;
            this.loopsRemaining = loops;
            this.players[playerIndex].setLoopCount(loops);

            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) this.players[playerIndex]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ignored) {
                }
            }

            try {
                this.players[playerIndex].setMediaTime(0L);
            } catch (Exception ignored) {
            }

            this.players[playerIndex].start();
            // Per-slot play count. prefetchSound evicts the slot with the lowest count first.
            this.lastUsed[playerIndex] = (short) (this.lastUsed[playerIndex] + 1);
        } catch (Exception ignored) {
        }
    }

    public final void stopAllSounds(int fadeType) {
        this.loopsRemaining = 0;

        for (int index = 0; index < this.playerCount; index++) {
            if (this.players[index] != null) {
                try {
                    this.players[index].stop();
                } catch (MediaException ignored) {
                }
            }
        }

        this.currentSound = -1;
    }

    public final void stopSounds() {
        stopAllSounds(0);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("started")) {
            int playerIndex = 0;
            while (playerIndex < this.playerCount && this.players[playerIndex] != player) {
                playerIndex++;
            }
            if (playerIndex < this.playerCount) {
                this.currentSound = this.soundIds[playerIndex];
            }
        }

        if (event.equals("endOfMedia") || event.equals("stopped")
                || event.equals("deviceUnavailable") || event.equals("closed")) {
            int playerIndex = 0;
            while (playerIndex < this.playerCount && this.players[playerIndex] != player) {
                playerIndex++;
            }
            if (playerIndex < this.playerCount) {
                this.currentSound = -1;
                if (this.releaseWhenDone[playerIndex]) {
                    // With loopsRemaining -1, a slot flagged releaseWhenDone ignores endOfMedia.
                    // Otherwise each end event counts down, and the sound is released when the
                    // count reaches 0.
                    if (event.equals("endOfMedia") && this.loopsRemaining == -1) {
                        return;
                    }
                    this.loopsRemaining--;
                    if (this.loopsRemaining > 0) {
                        return;
                    }
                    this.releaseWhenDone[playerIndex] = false;
                    this.releaseSound(this.soundIds[playerIndex]);
                }
            }
        }
    }

    public final int getCurrentSound() {
        return this.currentSound;
    }

    public final int loadSoundSlot(int soundId) throws MediaException, IOException {
        int playerIndex = this.findSoundSlot(soundId);
        if (playerIndex == -1) {
            playerIndex = this.allocateSlot();
            this.soundIds[playerIndex] = (short) soundId;
            this.lastUsed[playerIndex] = 0;
        }

        if (this.streams[playerIndex] == null) {
            byte[] data = null;
            int formatIndex;

            // Raw bytes take their format from getResourceFlag() - 3, which must fall in 0..5 to
            // index mimeTypes. Otherwise extensions are tried in order, and the first resource
            // found fixes the format.
            if ((data = HighScoreMidlet.readBytes(soundId)) != null) {
                formatIndex = game.getResourceFlag() - 3;
            } else {
                formatIndex = 0;
                while (formatIndex < fileExtensions.length
                        && (data = HighScoreMidlet.readResource(HighScoreMidlet.resourcePath(soundId, fileExtensions[formatIndex]))) == null) {
                    formatIndex++;
                }
                if (data == null) {
                    throw new IOException();
                }
            }

            // cursorY totals the bytes of cached sound data, checked against cursorX in
            // prefetchSound and evictPlayer.
            this.cursorY += data.length;
            this.streams[playerIndex] = new ByteArrayInputStream(data);
            this.formatIndexes[playerIndex] = formatIndex;
        }

        // Rewinds the cached stream so a new player reads from the start.
        this.streams[playerIndex].reset();
        if (this.players[playerIndex] == null) {
            this.players[playerIndex] = Manager.createPlayer(this.streams[playerIndex],
                    mimeTypes[this.formatIndexes[playerIndex]]);
            this.players[playerIndex].addPlayerListener(this);
        }

        this.prefetchSound(playerIndex);
        // Load time is not counted as frame delta.
        this.resetFrameTimer();
        return playerIndex;
    }

    public final void releaseSound(int soundId) {
        int playerIndex = this.findSoundSlot(soundId);
        if (playerIndex != -1) {
            try {
                this.currentSound = -1;
                this.evictPlayer(playerIndex, false);
                this.streams[playerIndex] = null;
                // An id of 0 marks the slot free for allocateSlot. playerCount shrinks only when
                // the last slot is freed.
                this.soundIds[playerIndex] = 0;
                if (playerIndex == this.playerCount - 1) {
                    this.playerCount--;
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void growArrays(int newCapacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldFlags = this.releaseWhenDone;
        short[] oldShorts = this.soundIds;
        short[] oldLastUsed = this.lastUsed;
        InputStream[] oldStreams = this.streams;
        int[] oldIndexes = this.formatIndexes;

        this.players = new Player[newCapacity];
        this.soundIds = new short[newCapacity];
        this.releaseWhenDone = new boolean[newCapacity];
        this.lastUsed = new short[newCapacity];
        this.streams = new InputStream[newCapacity];
        this.formatIndexes = new int[newCapacity];

        if (oldPlayers != null) {
            // Only the first playerCount entries are live and copied.
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldFlags, 0, this.releaseWhenDone, 0, this.playerCount);
            System.arraycopy(oldShorts, 0, this.soundIds, 0, this.playerCount);
            System.arraycopy(oldLastUsed, 0, this.lastUsed, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldIndexes, 0, this.formatIndexes, 0, this.playerCount);
        }

        this.capacity = newCapacity;
    }

    private int findSoundSlot(int soundId) {
        int playerIndex = 0;
        while (playerIndex < this.playerCount && this.soundIds[playerIndex] != soundId) {
            playerIndex++;
        }
        return playerIndex < this.playerCount ? playerIndex : -1;
    }

    private int allocateSlot() {
        int playerIndex = 0;
        // Reuses the first slot whose id is not positive. Otherwise it appends, growing the arrays
        // by 5 when full.
        while (playerIndex < this.playerCount && this.soundIds[playerIndex] > 0) {
            playerIndex++;
        }
        if (playerIndex == this.playerCount) {
            if (this.playerCount == this.capacity) {
                this.growArrays(this.capacity + 5);
            }
            this.playerCount++;
        }
        return playerIndex;
    }

    private void prefetchSound(int playerIndex) {
        int playerState = this.players[playerIndex].getState();
        // PREFETCHED (300) and STARTED (400) players are already counted in hitCount.
        if (playerState == 300 || playerState == 400) {
            return;
        }

        // Evicts until fewer than maxPrefetched players are prefetched and the cached bytes
        // (cursorY) fit the cursorX budget. Victims are other slots in PREFETCHED (300) or STARTED
        // (400) state, or any open player while over budget, taking the lowest lastUsed count
        // first.
        while (this.hitCount >= this.maxPrefetched || this.cursorY > this.cursorX) {
            int victim = -1;
            int lru = Integer.MAX_VALUE;

            for (int i = 0; i < this.playerCount; i++) {
                if (playerIndex != i && this.players[i] != null) {
                    int state = this.players[i].getState();
                    if ((state == 300 || state == 400 || this.cursorY > this.cursorX)
                            && this.lastUsed[i] < lru) {
                        victim = i;
                        lru = this.lastUsed[i];
                    }
                }
            }

            // With no candidate left it returns without prefetching, and hitCount is unchanged.
            if (victim == -1) {
                return;
            }
            this.evictPlayer(victim, this.deallocateOnly);
        }

        try {
            // hitCount rises only when prefetch succeeds.
            this.players[playerIndex].prefetch();
            this.hitCount++;
        } catch (Exception ignored) {
        }
    }

    /**
     * hitCount counts only PREFETCHED or STARTED players, so only those decrement it. With
     * evictBySize true the player is stopped and deallocated but kept. Otherwise, and always while
     * over the byte budget, it is closed and the slot emptied.
     */
    private void evictPlayer(int playerIndex, boolean evictBySize) {
        int playerState = this.players[playerIndex].getState();
        if (playerState == 300 || playerState == 400) {
            this.hitCount--;
        }
        if (this.cursorY > this.cursorX) {
            evictBySize = false;
        }

        if (evictBySize) {
            try {
                this.players[playerIndex].stop();
                this.players[playerIndex].deallocate();
            } catch (Exception ignored) {
            }
        } else {
            this.players[playerIndex].close();
            this.players[playerIndex] = null;
        }

        // Over budget, the cached data is dropped too. reset() then available() on the
        // ByteArrayInputStream gives its full length, which comes off cursorY.
        if (this.cursorY > this.cursorX) {
            try {
                this.streams[playerIndex].reset();
                this.cursorY -= this.streams[playerIndex].available();
                this.streams[playerIndex] = null;
            } catch (Exception ignored) {
            }
        }
    }

    public final void attachMidlet(HighScoreMidlet game) {
        initialize(game);
    }

    private Image[] getMenuImages() {
        if (menuImages == null) {
            menuImages = new Image[7];
            for (int index = 0; index < menuImages.length; index++) {
                // Loaded once, from resource ids 6 to 12.
                menuImages[index] = tryLoadImage(6 + index);
            }
        }
        return menuImages;
    }

    protected final void buildInfoForm() {
        startGame();
        buildCommands();
        levelsLabel = game.loadCachedText(2);
        backLabel = game.loadCachedText(19);
        currentMedia = game.loadCachedText(1);
        backLabel2 = game.loadCachedText(9);
        aboutTitle = game.loadCachedText(40);
        buildAboutForm();

        String message = game.loadCachedText(200);
        String legal = game.loadCachedText(199);
        String conduct = game.loadCachedText(198);
        // Legal and conduct texts are appended only when present.
        if (legal != null) {
            message += legal;
        }
        if (conduct != null) {
            message += conduct;
        }
        showMessage(message);

        creditsLabel = game.loadCachedText(10);
        aboutForm = new Form(game.loadCachedText(10));
        String version = new StringBuffer().append(game.loadCachedText(42))
                .append(((MIDlet) game).getAppProperty("MIDlet-Version"))
                .append("\n(2005/05/11 13:03h)")
                .toString();
        appendText(aboutForm, version);
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);
    }

    public final void buildAboutForm() {
        aboutForm2 = new Form(game.loadCachedText(40));
        aboutForm2.append(game.loadCachedText(41));
        aboutForm2.addCommand(exitCommand);
        aboutForm2.addCommand(cancelCommand2);
        aboutForm2.setCommandListener(this);
    }

    public final void buildCommands() {
        // Command types 4 and 2 are EXIT and BACK. cancelCommand2 and backCommand share a label
        // but are distinct objects, so identity checks can tell them apart.
        exitCommand = new Command(game.loadCachedText(35), 4, 0);
        cancelCommand2 = new Command(game.loadCachedText(12), 2, 0);
        backCommand = new Command(game.loadCachedText(12), 2, 0);
    }

}
