import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// ─── 메인 게임 화면 ───────────────────────────────────────
// 메뉴, 옵션, 입력 처리
public final class GameScreen extends GameCanvas implements PlayerListener,
                                                             Runnable,
                                                             CommandListener {

    public HighScoreMidlet game;
    public int[] primaryTable;
    public int[] secondaryTable;
    public int status;

    // 비트마스크용 2의 거듭제곱 테이블 (0x1 ~ 0x1000000)
    private static final int[] powersOfTwo = {
        0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400,
        0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000,
        0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000
    };

    public Image logoImage;
    boolean dirty;
    int frameCounter;
    boolean suspended;
    int dropInterval = 7;
    // 메뉴에서 돌아갈 상태
    int currentMenu = 7;
    public boolean resumable;
    int animTick;
    int cursorY;
    int blinkTimer;
    int cursorX;
    int frameIndex;
    int bonusLevel;
    private int[] keyCodes = {
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2A, 0x23, 0x0, -12,
        -7, -6, -3, -4, -1, -2, -5, -5, 0x2A, 0x30, 0x23
    };

    // ── 게임 상태 (Command 버튼) ─────────────────────────

    Command cancelCommand;
    Command secondaryCommand;
    int counter;
    int selectedCol;
    int pendingRow;
    int optionIndex;
    String[] labels;
    boolean[] checkedOptions;
    private int[] counters;
    private Display display;
    public boolean activeFlag;
    private Alert alert;
    int capacity;
    int playerCount;
    int hitCount;
    // 메뉴 항목 문자열
    String continueLabel;
    String aboutTitle;
    String levelsLabel;
    String creditsLabel;
    String currentMedia;
    String backLabel;
    String backLabel2;
    public Command backCommand;
    public Command exitCommand;
    public Command cancelCommand2;
    public Command menuCommand;
    public Command toggleCommand;
    Form aboutForm;
    Form messageForm;
    Form aboutForm2;
    List optionList;
    List mainMenu;
    String currentTitle;
    final int screenWidth;
    final int screenHeight;
    int score;
    MapLayer mainBoard;
    Image gaugeImage;
    Image arrowImage3;
    String menuTitle;
    byte lastLevelIndex;
    int stage;
    int comboCount;
    int screenState;
    int altScore;
    int pendingIndex;
    int[] menuItems;
    int screenKind;
    int previousKind;
    int itemCursor;
    int layerX;
    int layerTargetX;
    int layerWidth;
    int layerMode;
    int chosenItem;
    int listScroll;
    int levelChoice;
    int previousLevel;
    int animOffset;
    int animState;
    int animSteps;
    int centerX;
    public static int difficulty;
    public static int prevScene;
    boolean inputReady;
    boolean autoSpin;
    boolean menuReady;
    boolean confirmYes;
    boolean gameStarted;
    boolean initialized;

    /**
     * For states 8 and 1, the back-type toggle command is replaced with a new label (text 9 for
     * state 1, text 0 for state 8). It is removed from the menu before being replaced. changeState
     * runs for every value.
     */
    public final void setLabelCommand(int i) {

        if (i == 8 || i == 1)
        {
            if (mainMenu != null) {
                mainMenu.removeCommand(toggleCommand);
            }
            toggleCommand = new Command(game.textOf(i == 1 ? 9 : 0), Command.BACK, 0);
            if (mainMenu != null) {
                mainMenu.addCommand(toggleCommand);
            }
        }

        changeState(i);
    }

    /**
     * Full-screen mode is turned off only while the List is created and is always on again
     * afterwards.
     */
    public final synchronized void buildMainMenu()
    {
        boolean demo = isDemo();
        setFullScreenMode(false);
        mainMenu = new List(game.textOf(0xc9), List.IMPLICIT);
        setFullScreenMode(true);
        Image[] images = getMenuImages();
        // The first entry reads text 0 when resumable, text 13 in demo, and text 31 otherwise.
        continueLabel = game.textOf(resumable ? 0 : (demo ? 13 : 31));
        mainMenu.append(continueLabel, images[0]);
        if (demo || resumable)
        {
            mainMenu.append(aboutTitle, images[0]);
        }
        Vector vector;
        if ((vector = loadExtraEntries()) != null)
        {
            // Entries come as triples (label, image, Integer flags). A trailing incomplete triple
            // is ignored by the integer division. Flag bit 1 shows the entry when not resumable,
            // and bit 2 shows it when resumable.
            for (int i = 0; i < vector.size() / 3; i++)
            {
                int i2 = ((Integer) vector.elementAt(i * 3 + 2)).intValue();
                if ((!resumable && (i2 & 1) == 1) || (resumable && (i2 & 2) == 2))
                {
                    mainMenu.append((String) vector.elementAt(i * 3),
                            (Image) vector.elementAt(i * 3 + 1));
                }
            }

        }
        mainMenu.append(levelsLabel, images[1]);
        mainMenu.append(backLabel, images[2]);
        mainMenu.append(currentMedia, images[3]);
        mainMenu.append(creditsLabel, images[1]);
        mainMenu.append(backLabel2, images[4]);
        mainMenu.setCommandListener(this);
        if (menuCommand != null)
        {
            mainMenu.addCommand(menuCommand);
        }
    }

    public final Vector loadExtraEntries()
    {
        // Always null, so buildMainMenu never appends extra entries.
        return null;
    }
    /**
     * Any exception yields null, so callers must allow a missing image.
     */
    final Image tryLoadImage(int i) {
        try
        {
            return loadImage(i);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    public final void showOptions() {
        this.showDisplayable(aboutForm2);
    }
    public final void showRecordList()
    {
        Form form = new Form(game.textOf(0x1));
        StringBuffer stringbuffer = new StringBuffer();
        // Lists the first game.stateIndex records with 1-based ranks, for example "1. name 500".
        for (int i = 0; i < game.stateIndex; i++)
        {
            stringbuffer.append(i + 1);
            stringbuffer.append(". ");
            stringbuffer.append(game.names[i]);
            stringbuffer.append(" ");
            stringbuffer.append(game.scores[i]);
            stringbuffer.append("\n");

        }

        form.append(stringbuffer.toString());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        showDisplayable(form);
    }
    /**
     * Only builds the form; rotateTextForm displays it.
     */
    public final void showMessage(String s)
    {
        messageForm = new Form(game.textOf(0x2));
        appendText(messageForm, s);
        messageForm.setCommandListener(this);
        messageForm.addCommand(backCommand);
    }
    /**
     * Any exception is dropped, leaving the form without the text.
     */
    final void appendText(Form form, String s) {
        try
        {
            form.append(s);
        }
        catch (Exception e)
        {
        }
    }
    public final void showMenu() {
        this.showDisplayable(mainMenu);
    }
    public final void showCanvas() {
        this.showDisplayable(this);
    }
    /**
     * Moves the first item to the end, then shows the form. The form must exist and hold at least
     * one item, or get(0) throws.
     */
    public final void rotateTextForm() {
        Item item = messageForm.get(0);
        messageForm.delete(0);
        messageForm.append(item);
        this.showDisplayable(messageForm);
    }
    public final void showAboutForm() {
        this.showDisplayable(aboutForm);
    }
    /**
     * An entry is added only when its field is not -1, so later entries shift up. setOptionState
     * takes these list positions as setting indices.
     */
    public final void buildOptionList()
    {
        optionList = new List(game.textOf(0x13), List.IMPLICIT);
        if (counter != -1)
        {
            optionList.append(game.textOf(0x3), null);
        }
        if (selectedCol != -1)
        {
            optionList.append(game.textOf(0x4), null);
        }
        if (pendingRow != -1)
        {
            optionList.append(game.textOf(0x5), null);
        }
        if (optionIndex != -1)
        {
            optionList.append(game.textOf(0x6), null);
        }
        if (labels != null)
        {
            for (int i = 0; i < labels.length; i++)
            {
                optionList.append(labels[i], null);
            }
        }
        optionList.setCommandListener(this);
        optionList.addCommand(backCommand);
        applySettings(checkedOptions);
        showDisplayable(optionList);
    }
    public final void setOptionState(int i, boolean flag) {
        setSetting(i, flag);
        if (optionList != null)
        {
            String string = optionList.getString(i);
            Image aimage[] = getMenuImages();
            // Image 6 marks an option as on and image 5 as off.
            optionList.set(i, string, aimage[flag ? 6 : 5]);
        }
    }
    /**
     * commandAction2 runs first for every command, before any of the handling below.
     */
    public final void commandAction(Command command, Displayable displayable) {
        commandAction2(command, displayable);
        if (displayable == mainMenu)
        {
            currentTitle = mainMenu.getString(mainMenu.getSelectedIndex());
        }
        // && binds tighter than ||: this fires when the exit entry is picked from the main menu,
        // or when the toggle command arrives while not resumable and dropInterval is not 7.
        // dropInterval is saved as the state to return to.
        if (displayable == mainMenu && currentTitle == backLabel2 || command == toggleCommand && (!resumable && dropInterval != 7))
        {
            currentMenu = dropInterval;
            currentTitle = backLabel2;
            aboutForm2.setTitle(backLabel2);
            showDisplayable(aboutForm2);
            return;
        }
        // aboutForm2 serves both as the exit confirmation and as the options form. Any command
        // other than exit cancels, and the title is restored so the form can be reused as options.
        if (displayable == aboutForm2 && currentTitle == backLabel2)
        {
            if (command == exitCommand)
            {
                exitGame();
                return;
            } else
            {
                gotoState(currentMenu);
                aboutForm2.setTitle(game.textOf(0x28));
                return;
            }

        }
        // Back and cancel change state on a separate thread through startTask, as do most menu
        // entries below.
        if (command == backCommand || command == cancelCommand2)
        {
            startTask(currentMenu);
            return;
        }
        // No return here, so after an exit command the optionList/mainMenu branches below still
        // run for the same event.
        if (command == exitCommand)
        {
            if (displayable == aboutForm2)
            {
                resumable = true;
                startTask(2);
            } else
            {
                gotoState(1);
            }
        }
        if (displayable == optionList)
        {
            int i = optionList.getSelectedIndex();
            if (command == List.SELECT_COMMAND)
            {
                setOptionState(i, !getSetting(i));
            }
        } else
        if (displayable == mainMenu)
        {
            String string = mainMenu.getString(mainMenu.getSelectedIndex());
            if (string == continueLabel)
            {
                startTask(2);
            } else
            if (string == aboutTitle)
            {
                currentMenu = 1;
                showOptions();
            } else
            if (string == levelsLabel)
            {
                startTask(4);
            } else
            if (string == currentMedia)
            {
                startTask(3);
            } else
            if (string == creditsLabel)
            {
                startTask(5);
            } else
            if (string == backLabel)
            {
                startTask(6);
            } else
            if (string == backLabel2)
            {
                exitGame();
            }
        }
    }
    Thread taskThread;
    int pendingTask;

    // 상태 전환을 별도 스레드에서 실행
    final void startTask(int i)
    {
        // pendingTask must be set before start(), because run() reads it on the new thread.
        pendingTask = i;
        taskThread = new Thread(this);
        taskThread.start();
    }
    public final void run()
    {
        // run() has two roles: the thread made by startTask performs one state change, and any
        // other thread runs the game loop.
        if (Thread.currentThread() == taskThread)
        {
            gotoState(pendingTask);
            return;
        } else
        {
            gameLoop();
            return;
        }
    }
    public final void bindMidlet(HighScoreMidlet hsm)
    {
        attachMidlet(hsm);
    }

    public final void loadMidlet(HighScoreMidlet hsm) throws IOException
    {
        bindMidlet(hsm);
        setFrameRate(12);
    }

    public final boolean isDemo()
    {
        return false;
    }


    // 메뉴 문자열 중 가장 넓은 폭을 16픽셀 타일 단위로 올림 (최소 128)
    public final int measureMenuWidth(int start, int end) {
        int widest = 0;

        for (int i = start; i <= end; i++) {
            String text = getText(i);
            int width = textWidth(text);

            // The width measured here matches the extra text paintOption draws: the yes/no suffix
            // for the confirm line, and the "n " prefix for the level entries.
            if (start == 0x29) {
                width += textWidth(" " + getText(0x184));
            } else if (start == 0x16d) {
                width += textWidth((i + 1) + " ");
            }

            if (width > widest) {
                widest = width;
            }
        }

        int tiles = widest / 16;
        if (widest % 16 != 0) {
            tiles++;
        }
        tiles += 2;
        return Math.max(tiles * 16, 0x80);
    }

    /**
     * Returns early when the mode is unchanged, so the board is not rebuilt. Modes 1-5 start fully
     * off-screen to the left with menuReady false, so updateInput slides them in. Mode 0 fills the
     * screen at 0,0.
     */
    public final void setMapMode(int mode) {
        if (layerMode == mode) {
            return;
        }

        layerMode = mode;

        int width = 0;
        int height = 0;

        switch (mode) {
        case 0:
            height = screenHeight / 16;
            width = screenWidth / 16;
            layerWidth = width * 16;
            layerX = 0;
            break;
        case 1:
        case 2:
            layerWidth = measureMenuWidth(0xdd, 0xe6);
            width = layerWidth / 16;
            height = 6;
            layerX = -layerWidth - 1;
            menuReady = false;
            break;
        case 3:
            layerWidth = measureMenuWidth(0x16d, 0x16d + lastLevelIndex);
            width = layerWidth / 16;
            height = 6;
            layerX = -layerWidth - 1;
            menuReady = false;
            break;
        case 4:
            layerWidth = measureMenuWidth(0x17e, 0x181);
            width = layerWidth / 16;
            height = 6;
            layerX = -layerWidth - 1;
            menuReady = false;
            break;
        case 5:
            layerWidth = measureMenuWidth(0x29, 0x29);
            width = layerWidth / 16;
            height = 5;
            layerX = -layerWidth - 1;
            menuReady = false;
            break;
        }

        mainBoard = new MapLayer(width, height, gaugeImage, 16, 16);
        // Menu panels sit at y 0x54; updateInput repositions them at the same y.
        mainBoard.setPosition(layerX, mode != 0 ? 0x54 : 0);

        // Keeps a 5 px left margin when the panel fits. Otherwise the panel is centred, and the
        // offset is negative if the panel is wider than the screen.
        if (mainBoard.getWidth() + 5 < screenWidth) {
            layerTargetX = 5;
        } else {
            layerTargetX = (screenWidth - mainBoard.getWidth()) / 2;
        }

        // 테두리 타일: 모서리, 가장자리, 내부
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (row == 0) {
                    mainBoard.setCell(col, row,
                            col == 0 ? 3 : (col != width - 1 ? 5 : 4));
                } else if (row == height - 1) {
                    mainBoard.setCell(col, row,
                            col == 0 ? 1 : (col != width - 1 ? 7 : 2));
                } else {
                    mainBoard.setCell(col, row,
                            col == 0 ? 8 : (col != width - 1 ? 9 : 6));
                }
            }
        }
    }

    /**
     * The old kind is kept in previousKind for the back entry (12), and the cursor is reset to the
     * first item.
     */
    public final void setScreenKind(int kind) {
        changeState2(0);

        previousKind = screenKind;
        screenKind = kind;

        menuItems = null;
        itemCursor = 0;

        switch (kind) {
        case 0:
        case 1: {
            menuTitle = getText(0x18a);
            setMapMode(1);

            int offset = 0;
            // Kind 1 puts 0xe4 first, which shifts every other entry down by one.
            if (kind == 1) {
                offset++;
            }

            menuItems = new int[10 + offset];

            if (kind == 1) {
                menuItems[0] = 0xe4;
            }

            menuItems[0 + offset] = 0xde;
            menuItems[1 + offset] = 0xdf;
            menuItems[2 + offset] = 0xdd;
            menuItems[3 + offset] = 0xe5;
            menuItems[4 + offset] = 0xe1;
            menuItems[5 + offset] = 0xe0;
            menuItems[6 + offset] = 0xe6;
            menuItems[7 + offset] = 0xe2;
            menuItems[8 + offset] = 0xa;
            menuItems[9 + offset] = 0xe3;
            break;
        }

        case 2: {
            menuTitle = getText(0x18b);
            setMapMode(2);

            menuItems = new int[4];
            menuItems[0] = 0x3;
            menuItems[1] = 0x4;
            menuItems[2] = 0x189;
            menuItems[3] = 0xc;
            break;
        }

        case 3: {
            menuTitle = getText(0x18c);
            setMapMode(3);

            // This holds one entry per level index 0..lastLevelIndex, plus the back entry 0xc at
            // the end.
            menuItems = new int[lastLevelIndex + 2];
            for (int i = 0; i < lastLevelIndex + 1; i++) {
                menuItems[i] = 0x16d + i;
            }
            menuItems[lastLevelIndex + 1] = 0xc;
            break;
        }

        case 4: {
            menuTitle = getText(0x18d);
            setMapMode(4);

            menuItems = new int[5];
            menuItems[0] = 0x17e;
            menuItems[1] = 0x17f;
            menuItems[2] = 0x180;
            menuItems[3] = 0x181;
            menuItems[4] = 0xc;
            break;
        }

        case 5: {
            // 예/아니오 확인 화면
            menuTitle = null;
            confirmYes = false;
            setMapMode(5);

            menuItems = new int[1];
            menuItems[0] = 0x29;
            break;
        }
    }

        // This is cleared even when setMapMode returned early for the same mode. Readiness then
        // comes back on the next updateInput, once layerX and centerX already sit at their
        // targets.
        menuReady = false;
    }
    /**
     * Only the entry under the cursor is drawn, centred on the panel. A title pushes that entry
     * and the arrows down 16 px.
     */
    public final void paintOption(Graphics g) {
        mainBoard.paint(g);

        int offset = 0;

        if (menuTitle != null) {
            drawText2(g, menuTitle, layerX + layerWidth / 2, 0x64, 1);
            offset = 0x10;
        }

        if (menuItems[itemCursor] == 3) {
            String line = getText(0x3) + ": "
                    + getText(game.enabled ? 0x7 : 0x8);
            drawText2(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 4) {
            String line = getText(0x4) + ": "
                    + getText(game.ready ? 0x7 : 0x8);
            drawText2(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 5) {
            String line = getText(0x5) + ": "
                    + getText(game.active ? 0x7 : 0x8);
            drawText2(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 0x29) {
            String line = getText(0x29) + " "
                    + getText(confirmYes ? 0x184 : 0x185);
            drawText2(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (screenKind == 3) {
            // The last level-list entry is the back item, so it gets no number prefix.
            if (itemCursor == menuItems.length - 1) {
                drawText2(g, getText(menuItems[itemCursor]),
                        layerX + layerWidth / 2, 0x74 + offset, 1);
            } else {
                String line = (itemCursor + 1) + " "
                        + getText(menuItems[itemCursor]);
                drawText2(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
            }
        } else {
            drawText2(g, getText(menuItems[itemCursor]),
                    layerX + layerWidth / 2, 0x74 + offset, 1);
        }

        // 위/아래 화살표 (스프라이트 시트에서 12x12 영역만 잘라 그림)
        g.setClip(layerX + layerWidth / 2 - 6,
                0x65 + offset,
                12,
                12);
        // The arrow sheet is drawn 24 px left of a 12x12 clip, so only the 12x12 frame at x 24..35
        // of the sheet shows; the lower arrow uses the frame at x 36..47.
        g.drawImage(arrowImage3,
                layerX + layerWidth / 2 - 6 - 24,
                0x65 + offset, 0);
        g.setClip(layerX + layerWidth / 2 - 6,
                0x87 + offset,
                12,
                12);
        g.drawImage(arrowImage3,
                layerX + layerWidth / 2 - 6 - 36,
                0x87 + offset, 0);
    }


    public final void updateInput() {
        long keys = getHeldKeyBits();
        if (getCurrentSound() == 0xa0 && initialized && !activeFlag) {
            playSoundLoop(0, 0xa1, -1, false);
        }

        int i3;

        // These flags are cleared every frame, so the music check above runs only on the first
        // frame after initialized is set.
        initialized = false;
        autoSpin = false;

        // animState -1 means no transition is running. inputReady is cleared on each move, so
        // holding a key moves the cursor once until inputReady is set again.
        if (animState == -1
                && menuReady
                && ((keys & 524288L) != 0L
                        || (keys & 131072L) != 0L
                        || (keys & 256L) != 0L
                        || (keys & 64L) != 0L)
                && inputReady) {
            inputReady = false;

            itemCursor++;

            // On the confirm screen there are only two choices, so any move flips yes/no.
            if (screenKind == 5) {
                confirmYes = !confirmYes;
            }

            if (!activeFlag && screenState != 7
                    && getCurrentSound() != 0xa1
                    && getCurrentSound() != 0xa6
                    && getCurrentSound() != 0xa7
                    && getCurrentSound() != 0xa8) {
                playSoundLoop(0, 0xa1, -1, false);
            }

            playSoundLoop(1, 0xb5, 1, false);
        }

        if (animState == -1
                && menuReady
                && ((keys & 262144L) != 0L
                        || (keys & 65536L) != 0L
                        || (keys & 4L) != 0L
                        || (keys & 16L) != 0L)
                && inputReady) {
            inputReady = false;

            itemCursor--;

            if (screenKind == 5) {
                confirmYes = !confirmYes;
            }

            if (!activeFlag && screenState != 7
                    && getCurrentSound() != 0xa1
                    && getCurrentSound() != 0xa6
                    && getCurrentSound() != 0xa7
                    && getCurrentSound() != 0xa8) {
                playSoundLoop(0, 0xa1, -1, false);
            }

            playSoundLoop(1, 0xb5, 1, false);
        }

        // Wraps in both directions: up from the first entry goes to the last, and down past the
        // last goes to the first.
        if (itemCursor < 0) {
        	itemCursor = (byte) (menuItems.length - 1);
        } else if (itemCursor >= menuItems.length) {
        	itemCursor = 0;
        }

        // 메뉴 패널이 목표 위치까지 미끄러져 들어옴
        if (!menuReady) {
            if (layerX < layerTargetX) {
                layerX += 15;
                if (layerX > layerTargetX) {
                    layerX = layerTargetX;
                }
                mainBoard.setPosition(layerX, 0x54);
            }

            i3 = layerX;
            menuReady = i3 == layerTargetX;

            // centerX climbs 8 per frame to 0xa0 independently of the slide. Input is accepted
            // only when both have finished.
            if (centerX < 0xa0) {
                centerX += 8;
                if (centerX < 0xa0) {
                    menuReady = false;
                }
            }
        }

            // The select sound plays even during the slide. The else branch at the end then
            // completes the slide instead of acting on the selection.
            if (animState == -1
                    && ((keys & 1048576L) != 0L
                            || (keys & 32L) != 0L
                            || (keys & 32768L) != 0L)) {
                if (!inputReady) {
                    return;
                }

                inputReady = false;

                playSoundLoop(1, 0xb6, 1, false);

                if (menuReady) {
                    if (screenKind == 0 || screenKind == 1) {
                        // In kind 1 (game in progress), the new-game entries go through the
                        // confirm screen, and chosenItem records what confirm should do. In kind 0
                        // they start at once. 0xdd sets difficulty 0 and 0xdf sets difficulty 2.
                        switch (menuItems[itemCursor]) {
                        case 10:
                            setMapMode(0);
                            String legendText = getText(0xc9) + "\\" + getText(0x2a)
                                    + " " + ((MIDlet) game).getAppProperty("MIDlet-Version")
                                    + "\n(2005/05/11 13:03h)";
                            wrapText(legendText, 0x91);
                            changeState2(0x5);
                            listScroll = 0;
                            break;

                        case 0xde:
                            chosenItem = menuItems[itemCursor];
                            setScreenKind(3);
                            break;

                        case 0xdf:
                            if (screenKind == 1) {
                                chosenItem = menuItems[itemCursor];
                                setScreenKind(5);
                                break;
                            }
                            difficulty = 2;
                            prevScene = difficulty;
                            animOffset = -16;
                            animState = 0;
                            animSteps = 3;
                            gameStarted = true;
                            break;

                        case 0xdd:
                            if (screenKind == 1) {
                                chosenItem = menuItems[itemCursor];
                                setScreenKind(5);
                                break;
                            }
                            difficulty = 0;
                            prevScene = difficulty;
                            animOffset = -16;
                            animState = 0;
                            animSteps = 3;
                            gameStarted = true;
                            break;

                        case 0xe1:
                            retryLevel();
                            break;

                        case 0xe0:
                            animSteps = 0;
                            setScreenKind(4);
                            break;

                        case 0xe2:
                            setMapMode(0);
                            String helpText = getText(0xc8) + "\\" + getText(0xc7);
                            wrapText(helpText, 0x91);
                            changeState2(0x5);
                            listScroll = 0;
                            break;

                        case 0xe6:
                            setPage(0);
                            changeState2(9);
                            break;

                        case 0xe4:
                            // Difficulty 3 is set by the kind-4 entries. Whatever the branch,
                            // difficulty ends up equal to prevScene before returning to state
                            // comboCount.
                            if (difficulty == 3 && comboCount == 1) {
                                difficulty = prevScene;
                                levelChoice = previousLevel;
                                animOffset = screenHeight / 2 - 32 - 16;
                                animState = 2;
                            } else if (difficulty == 3) {
                                difficulty = prevScene;
                            }
                            difficulty = prevScene;
                            changeState2(comboCount);
                            break;

                        case 0xe5:
                            setScreenKind(2);
                            break;

                        case 0xe3:
                            chosenItem = menuItems[itemCursor];
                            setScreenKind(5);
                            break;
                        }
                        return;
                    }

                    if (screenKind == 2) {
                        switch (menuItems[itemCursor]) {
                        case 3:
                            // The cursor position is passed as the setting index, so the entry
                            // order here must match the setting indices.
                            setOptionState(itemCursor, !game.enabled);
                            stopSounds();
                            saveSettings2();
                            break;

                        case 4:
                            setOptionState(itemCursor, !game.ready);
                            stopSounds();
                            if (game.ready) {
                                playSoundLoop(0, 0xa1, -1, false);
                            }
                            saveSettings2();
                            break;

                        case 5:
                            setOptionState(itemCursor, !game.active);
                            saveSettings2();
                            break;

                        case 393:
                            chosenItem = menuItems[itemCursor];
                            setScreenKind(5);
                            break;

                        case 12:
                            setScreenKind(previousKind);
                            break;
                        }
                        return;
                    }

                    if (screenKind == 4) {
                        // Entries 382..385 map to levelChoice 11..14. For example, 384 gives 13.
                        // The current level is saved first so the 0xe4 entry can restore it.
                        if (menuItems[itemCursor] >= 382 && menuItems[itemCursor] <= 385) {
                            animOffset = -16;
                            animState = 0;
                            previousLevel = levelChoice;
                            difficulty = 3;
                            levelChoice = menuItems[itemCursor] - 382 + 11;
                            return;
                        }

                        if (menuItems[itemCursor] == 12) {
                            setScreenKind(previousKind);
                            return;
                        }
                    } else if (screenKind == 3) {
                        // If a game is running, the picked level index waits in pendingIndex until
                        // the confirm screen copies it to altScore.
                        if (menuItems[itemCursor] != 12) {
                            pendingIndex = itemCursor;
                            if (gameStarted) {
                                setScreenKind(5);
                                return;
                            }

                            animOffset = -16;
                            animState = 0;
                            difficulty = 1;
                            prevScene = difficulty;
                            animSteps = 2;
                            altScore = pendingIndex;
                            gameStarted = true;
                            return;
                        }

                        if (menuItems[itemCursor] == 12) {
                            setScreenKind(gameStarted ? 1 : 0);
                            return;
                        }
                    } else if (screenKind == 5) {
                        // "No" returns to the menu that matches whether a game has started.
                        if (!confirmYes) {
                            setScreenKind(gameStarted ? 1 : 0);
                            return;
                        }

                        if (chosenItem == 0xdd) {
                            difficulty = 0;
                            prevScene = difficulty;
                            animOffset = -16;
                            animState = 0;
                            animSteps = 3;
                            gameStarted = true;
                            return;
                        }

                        if (chosenItem == 0xdf) {
                            difficulty = 2;
                            prevScene = difficulty;
                            animOffset = -16;
                            animState = 0;
                            animSteps = 3;
                            gameStarted = true;
                            return;
                        }

                        if (chosenItem == 0xde) {
                            animOffset = -16;
                            animState = 0;
                            difficulty = 1;
                            prevScene = difficulty;
                            animSteps = 2;
                            altScore = pendingIndex;
                            gameStarted = true;
                            return;
                        }

                        if (chosenItem == 0x189) {
                            initGame();
                            saveSettings2();
                            setScreenKind(0);
                            return;
                        }

                        if (chosenItem == 0xe3) {
                            score = 0;
                            if (getCurrentSound() != -1) {
                                stopSounds();
                            }
                            exitGame();
                        }
                    }
                } else {
                    // 애니메이션 도중 선택 키: 즉시 완료
                    menuReady = true;
                    layerX = layerTargetX;
                    mainBoard.setPosition(layerX, 0x54);
                    centerX = 0xa0;
                }
        }
    }
}
