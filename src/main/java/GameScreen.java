/*
 * Runs a falling-column match-three game on a grid of 7 columns and 15 rows, together with its
 * title screen, in-canvas menus, LCDUI menus and forms, saved options and progress, sound playback
 * and a software pixel buffer for palette images. The constructor calls loadMidlet, which sets up
 * the sound slots and the frame rate; startGame then loads options, blocks on the sound question
 * and calls changeState(7), which starts a thread whose run() enters gameLoop. Each frame,
 * gameLoop applies key releases, calls updateState for the current screenState and then redraw,
 * which paints through drawScreen and paintState. Two state values work together: appState chooses
 * between this canvas and the LCDUI screens, and screenState chooses the scene drawn inside the
 * canvas; gotoState maps menu requests onto both. Key presses become bit masks in keyDownFlags,
 * and keyReleased sets inputReady again, so most actions fire once per press.
 */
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that composes sprites into an int ARGB buffer (frameBuffer) sized to the viewport, then blits
 * it to the screen. It also shows the start menu and keeps the option settings.
 */
public final class GameScreen  extends GameCanvas implements
     PlayerListener, 
     Runnable,
     CommandListener
{

   
    /**
     * Owner MIDlet. It supplies cached text, records and resources, and holds the soundOn, musicOn
     * and vibrationOn flags that the option, sound and vibration code reads and writes.
     */
    public HighScoreMidlet game;
    
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    /**
     * The thread currently allowed to run the frame loop. gameLoop keeps looping only while the
     * current thread is this one, so stopGameThread ends a loop by setting it to null, and
     * startGameThread replaces it with a fresh thread.
     */
    Thread gameThread;
    private int tickCount;
    static boolean hidden;
    static boolean restarting;
    /**
     * When set, updateState returns at once, so the scene does not advance even though gameLoop
     * keeps redrawing every frame.
     */
    static boolean suspended;
    /**
     * Read from resource 5 by startGame after the sound question is answered. update and paintGame
     * index it modulo 256 and divide by 127, and use entry n + 64 as the cosine of entry n.
     */
    public byte[] sineWave;
    public Image screenImage;
    public Image bufferImage;
    public Image splashImage;
    boolean loading;
    int loadStep;
    boolean loaded;
    int rowCount = 7;
    int columnCount = 7;
    public boolean gameOver;
    int colorH;
    int progressBarX;
    int progressBarY;
    int progressBarWidth;
    int progressBarHeight;
    int backgroundColor;
    int iconX;
    int iconY;
    int marginX;
    int marginY;
    public int pressedKey;
    // key codes: digits, '*', '#', then soft keys and directions
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35};
    /**
     * Which of the three score tables, 0, 1 or 2, the score screen shows. updateScoreTables cycles
     * it and paintOptionsScreen uses it to pick the heading text 221 + index.
     */
    private int scoreTableIndex;
    private Vector messages;
    public long startTime;
    long lastFrameTime;
    public boolean running;
    private boolean stopped;
    long pauseTime;
    long elapsedTime;
    /**
     * Milliseconds per frame, from setFrameRate; loadMidlet asks for 12 frames per second, giving
     * 1000 / 12 = 83. gameLoop sleeps whatever is left of it after each frame, and only yields
     * when it is 0.
     */
    int frameDelay;
    public boolean soundPending;
    private Alert alert;
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] SOUND_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Slot arrays for sounds. players, streams, formatIndexes, soundIds, lastUsed and
     * releaseWhenDone share one index, growArrays keeps them capacity entries long, and the first
     * playerCount slots are in use.
     */
    Player[] players;
    InputStream[] soundStreams;
    int[] soundLoops;
    short[] soundStarts;
    short[] soundLengths;
    boolean[] soundLoaded;
    /**
     * Sound id of the player that last reported "started", or -1 after a stop, an end or a
     * release. The update code compares it with sound ids to avoid restarting a loop that is
     * already playing.
     */
    int currentSound;
    int volume;
    int nextSound;
    int soundCount;
    int selectedItem;
    int menuTop;
    int menuCount;
    boolean menuVisible;
    int menuState;
    String title;
    String message;
    String hint;
    String playerName;
    String scoreText;
    String levelText;
    String timeText;
    public Command okCommand;
    public Command backCommand;
    public Command yesCommand;
    public Command saveCommand;
    public Command submitCommand;
    Form helpForm;
    Form aboutForm;
    Form nameForm;
    List scoreList;
    List levelList;
    Image[] icons;
    String statusText;
    Thread loaderThread;
    int loaderProgress;
    // white, yellow, orange, red
    static final int[] HEAT_COLORS = {16777215, 16776960, 16744448, 16711680};
    static final int[] TILE_SIZES = {32, 32, 24};
    int boardSize;
    Image backgroundImage;
    Image logoImage;
    Image titleImage;
    Image frameImage;
    Image cursorImage;
    Image tilesImage;
    Image digitsImage;
    Image fontImage;
    Image arrowImage;
    Image iconImage;
    Image panelImage;
    Image barImage;
    Image starImage;
    Image bonusImage;
    Image[] tileImages;
    Image boardImage;
    Image headerImage;
    Image footerImage;
    Image buttonImage;
    Image pauseImage;
    Image levelImage;
    Image scoreImage;
    Image timeImage;
    Image lifeImage;
    Image gameOverImage;
    Image winImage;
    Image menuImage;
    Image selectImage;
    Image effectImage;
    Vector effects;
    Vector popups;
    Vector fallingPieces;
    Vector pendingRemovals;
    Vector scoreEntries;
    String levelName;
    String scoreLabel;
    String bestLabel;
    String timeLabel;
    String nameLabel;
    byte[][] levels;
    byte[][] boards;
    byte[][] masks;
    byte[][] layouts;
    byte[] boardCopy;
    byte[] marks;
    byte[] colors;
    byte[] heights;
    byte[] states;
    byte[] matches;
    byte currentColor;
    byte nextColor;
    byte[] rowFill;
    byte[] columnFill;
    short[] scoreTable;
    int score;
    int highScore;
    int level;
    int lives;
    int moves;
    int combo;
    int bonusScore;
    int targetScore;
    int timeLeft;
    int[] levelScores;
    int soundByteBudget;
    int cachedSoundBytes;
    int cursorFrame;
    int[] rowCounts;
    int[] columnCounts;
    int[] colorCounts;
    int dragX;
    int dragY;
    int dropX;
    int dropY;
    int[] shakeOffsets;
    int offsetX;
    int offsetY;
    int boardX;
    int boardY;
    int tileWidth;
    int tileHeight;
    int fallSpeed;
    int fallStep;
    int animFrame;
    int animDelay;
    int flashCount;
    int flashColor;
    int scrollX;
    int scrollY;
    int[] animFrames;
    int messageX;
    int messageY;
    int messageTimer;
    int popupX;
    int popupY;
    int popupTimer;
    int popupScore;
    int bonusX;
    int bonusY;
    int bonusTimer;
    int comboTimer;
    int levelTimer;
    int hintX;
    int hintY;
    int hintTimer;
    int idleTimer;
    int shakeTimer;
    int fadeLevel;
    int fadeStep;
    int menuOffset;
    int menuScroll;
    int textX;
    int textY;
    int textWidth;
    int[] digitWidths;
    int selectedLevel;
    int unlockedLevels;
    int totalLevels;
    int[] starX;
    int[] starY;
    int[] starSpeed;
    int[] starColor;
    int removedCount;
    int fallenCount;
    int chainLength;
    int lastScore;
    int displayedScore;
    int scoreStep;
    int timeBonus;
    int levelBonus;
    int perfectBonus;
    int keyRepeat;
    int keyDelay;
    int lastKey;
    int softKey;
    int touchX;
    int touchY;
    int touchState;
    int[] keyStates;
    int loopCount;
    int frameCount;
    int fps;
    int sleepTime;
    int[][] neighbors;
    public static int lastKeyCode;
    public static int lastGameAction;
    long gameStartTime;
    long levelStartTime;
    long pauseStartTime;
    long lastKeyTime;
    long lastMoveTime;
    long lastFallTime;
    long lastBlinkTime;
    long lastHintTime;
    long lastSoundTime;
    long messageTime;
    long popupTime;
    long bonusTime;
    boolean paused;
    boolean levelDone;
    boolean levelFailed;
    boolean newHighScore;
    boolean showHint;
    boolean showMessage;
    boolean showPopup;
    boolean showBonus;
    boolean falling;
    boolean removing;
    boolean swapping;
    boolean dragging;
    boolean selecting;
    boolean shaking;
    boolean fading;
    boolean scrolling;
    boolean keyLocked;
    boolean redrawBoard;
    boolean redrawScore;
    boolean redrawAll;
    boolean soundReady;
    boolean musicPlaying;
    boolean vibrating;
    boolean menuOpen;
    boolean helpOpen;
    boolean aboutOpen;
    boolean nameEntry;
    boolean exiting;
    static final int[] CELL_MASKS;
    static final int[] BOUNCE_OFFSETS;
    static final int[] GLOW_COLORS;
    boolean initialized;
    
    static
    {
        int[] baseColors = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
        // Indexed by grid cell value 0 to 7. Values 1 to 5 get one bit each, 6 gets all bits and 0
        // and 7 get none. Three cells form a line when the AND of their masks is non-zero, so
        // equal colours match, a 6 matches any colour, and empty or 7 cells never match.
        CELL_MASKS = new int[]{0, 1, 2, 4, 8, 16, -1, 0};
        // Frame numbers for bossSprite, stepped through by comboStep in paintGame under the name
        // bounceFrames. They rise from 0 to 4 and fall back to 0.
        BOUNCE_OFFSETS = new int[]{0, 1, 2, 3, 4, 3, 2, 1, 0};
        // Colours for the sparks around a bonus countdown; paintGame picks one of the four at
        // random for each spark under the name sparkColors.
        GLOW_COLORS = new int[]{16777215, 16774548, 16109702, 15576380};
    }
    
    /**
     * Called from initGame. getHeight returns a fixed 208, so the viewport is the canvas width by
     * 208 rows. The off-screen Graphics fetched here is cached in graphics and used by redraw for
     * every frame.
     */
    public final void attachGame( HighScoreMidlet mid )
    {
        game = mid;        
        setFullScreenMode( true );
        setViewport( 0, 0, getWidth(), getHeight() );
        graphics = getGraphics();
    }
    
    
    private Graphics graphics;
    
    
    public final void setFullScreenMode( boolean enabled )
    {
        super.setFullScreenMode( enabled );
    }  
    
    
    /**
     * Paints the whole frame into the cached off-screen Graphics through drawScreen and then shows
     * it with flushGraphics. drawScreen and paintState are synchronized on this canvas, so two
     * threads cannot draw a frame at the same time.
     */
    public final void redraw()
    {
        try 
        {
            drawScreen( graphics );
            flushGraphics();
        }
        catch( Exception e )
        {
           // Any failure drops this frame and fetches a new Graphics, so the next redraw draws
           // into a fresh one instead of failing again.
           graphics = getGraphics();
        }
    }    
        
    
    /**
     * GameCanvas paints its off-screen buffer here; all drawing goes through redraw and
     * flushGraphics rather than through paint.
     */
    public final void paint( final Graphics graphics ) 
    {
        super.paint( graphics );
    }
   
    
    // viewport data
    
    public int[] frameBuffer;
    /**
     * One viewport row, copied over every row of frameBuffer after each blit. A new int array is
     * all zeros, and a zero pixel has alpha 0, so the copy leaves the buffer fully transparent for
     * the next frame.
     */
    public int[] blankRow;
    /**
     * When false, frameBuffer keeps its pixels from one frame to the next and blankRow is never
     * allocated.
     */
    protected boolean clearAfterBlit = true;
    
    public int viewportWidth;
    public int viewportHeight;
    
    public int viewportLeft;
    public int viewportTop;
    
    /**
     * Set by drawTiles and drawScaledTiles after they write frameBuffer, and cleared by
     * drawFrameAt. drawLayer blits the buffer only while it is set, so frames with no palette
     * drawing skip the blit.
     */
    public boolean dirty;
    
    /**
     * Stores the viewport origin in viewportLeft/viewportTop and its size in viewportWidth/viewportHeight. A size
     * change drops both buffers, and ensureBuffers rebuilds them on the next tile draw.
     */
    public final void setViewport( int viewportX, int viewportY, int screenW, int screenH)
    {                
        viewportLeft = viewportX;
        viewportTop = viewportY;
        
        // Only a change of size throws the buffers away; moving the origin keeps them. On the very
        // first call the size changes from 0 by 0, which leaves both buffers null until the first
        // tile draw.
        if(  screenW   != viewportWidth
          || screenH != viewportHeight )
        {
            blankRow = null;
            frameBuffer = null;     
        }
        
        viewportWidth = screenW;
        viewportHeight = screenH;
    }
    

    
    /**
     * Blits the buffer at the stored viewport origin.
     */
    public final void drawFrame(final Graphics g)
    {
        drawFrameAt( g, viewportLeft, viewportTop );
    }    
    
    
    public final void drawFrameAt(final Graphics g, int viewportX, int viewportY)
    {        
        // Nothing is blitted or cleared unless a tile draw has written to the buffer since the
        // last blit.
        if(dirty)
        { 
            int clipOffset = 0;
            int clipX = viewportX;
            int clipY = viewportY;
            int clipW = viewportWidth;
            int clipH = viewportHeight;
            
            g.setClip(clipX, clipY, viewportWidth, viewportHeight);
            
            draw:
            {
                // A viewport starting left of the screen skips its first columns: clipOffset moves
                // the read start right in each row. For example clipX -10 with width 176 reads
                // from column 10 and draws 166 columns at x 0.
                if (clipX < 0) 
                {
                    // entirely off the left edge: nothing to draw
                    if(clipX < -clipW) break draw;
                    clipOffset = -clipX;
                    clipW += clipX;
                    clipX = 0;
                }
                
                if (clipY < 0) 
                {
                    // A viewport lying wholly above the screen draws nothing at all, but the
                    // buffer is still cleared further down.
                    if(clipY >= -clipH)
                    {
                        // Skipped rows advance the offset by whole rows. clipY = -3 with viewportWidth 176
                        // adds 528.
                        clipOffset += viewportWidth * -clipY;
                        clipH += clipY;
                        clipY = 0;
                        g.drawRGB(frameBuffer, clipOffset, viewportWidth, clipX, clipY, clipW, clipH, true);
                    }
                }
                else 
                {
                   // The last argument makes drawRGB honour each pixel's alpha byte, so zero
                   // pixels leave the screen as it was.
                   g.drawRGB(frameBuffer, clipOffset, viewportWidth, clipX, clipY, clipW, clipH, true);
                }
            }
            
            // clear the frame buffer row by row with the background line
            if(clearAfterBlit)
            {
                // blankRow holds one row, and copying it every viewportWidth entries resets all
                // viewportHeight+1 rows. It is only allocated when clearAfterBlit is set, so this loop checks the
                // same flag.
                for(int i=0; i<frameBuffer.length; i+=viewportWidth)
                {
                    System.arraycopy(blankRow, 0, frameBuffer, i, viewportWidth);
                }
            }
        }
        
        // Reset even when nothing was drawn, so the next blit waits for a new tile draw.
        dirty = false;
    }   

       
        
    /**
     * Allocated lazily. frameBuffer has one row more than the viewport height. A new int array holds
     * zeros, which the alpha blit treats as fully transparent.
     */
    protected final void ensureBuffers()
    {        
        if(frameBuffer == null) 
        {
            frameBuffer = new int[viewportWidth * (viewportHeight+1)];
            if(clearAfterBlit)
            { 
               blankRow = new int[viewportWidth];
            }
        }
    }
    

     
    /**
     * Copies an indexed-color image into frameBuffer, clipped to the viewport and to the clip
     * rectangle. A palette value of 0 is transparent and leaves the pixel unchanged. clipRight and
     * clipBottom act as right and bottom edges, not sizes, since they are compared with x + width.
     */
    public final void drawTiles(
            Graphics g,
            byte[] data, boolean nibbleData, int imgWidth, int imgHeight,
            int[] palette, int screenX, int screenY, boolean flipX, boolean flipY,
            int clipX, int clipY, int clipRight, int clipBottom)
    {
        // skipY and skipX count the source rows and columns cut off at the top and left. imgWidth
        // and imgHeight shrink to the visible part, while fullWidth and fullHeight keep the source
        // size for the row strides.
        int skipY = 0;
        int skipX = 0;
        int fullWidth = imgWidth;
        int fullHeight = imgHeight;
        
        // Adds the Graphics translation and then subtracts the viewport origin, so destX and destY
        // are coordinates inside frameBuffer.
        int startX = (screenX + g.getTranslateX());
        int startY = (screenY + g.getTranslateY());

        int destX = startX - viewportLeft;
        int destY = startY - viewportTop;
        
        int cx = clipX - viewportLeft;
        int cy = clipY - viewportTop;
        int cw = clipRight - viewportLeft;
        int ch = clipBottom - viewportTop;
        
        // The clip rectangle is cut down to the viewport, so every later write stays inside the
        // visible rows of frameBuffer.
        if(cx < 0) cx = 0;
        if(cw > viewportWidth) cw = viewportWidth;
        
        if(cy < 0) cy = 0;
        if(ch > viewportHeight) ch = viewportHeight;
        
        // Clipping at the top. An image at destY -5 with clip top 0 and height 16 keeps 11 rows,
        // skips 5 source rows and starts at buffer row 0. An image wholly above the clip returns
        // before any write.
        if (destY < cy) 
        {
            imgHeight += destY - cy;
            if (imgHeight <= 0) return;
            skipY = -(destY - cy);
            destY = cy;
        }
        
        // Clipping at the bottom only shortens the height; where the source starts is unchanged.
        if (destY + imgHeight > ch) 
        {
            imgHeight = ch - destY;
            if (imgHeight <= 0) return;
        }

        // Left clipping works like top clipping and turns the hidden columns into skipX.
        if (destX < cx) 
        {
            imgWidth += destX - cx;
            if (imgWidth <= 0) return;
            skipX = -(destX - cx);
            destX = cx;
        }

        if (destX + imgWidth > cw) 
        {
            imgWidth = cw - destX;
            if (imgWidth <= 0) return;
        }

        // Index of the first destination pixel; i then walks the buffer row by row.
        int i = (destY * viewportWidth) + destX;
        // After imgWidth pixels of a row, adding lineSkip moves i to the same start column one row
        // further down.
        int lineSkip = viewportWidth - imgWidth;
        
        // The buffers must exist before the loops write frameBuffer, because the viewport may have
        // been resized since the last draw.
        ensureBuffers();
        
        // With flipY the walk starts at the mirrored row: fullHeight 16 and skipY 5 start at
        // source row 10, and the negative row step then moves upward through the source.
        if (flipY) { skipY = (fullHeight - 1) - skipY; }

        // With flipX the walk starts at the mirrored column and reads leftwards through each
        // source row.
        if (flipX) { skipX = (fullWidth - 1) - skipX; }

        int rowStep;
        int byteCount;

        if (nibbleData) 
        {
            // two pixels per byte: high nibble first, low nibble second
            boolean loneFirst = (skipX & 1) == 1;
            // loneFirst is set when the first pixel is a low nibble, loneLast when the last is a lone high
            // nibble. Both are drawn outside the pair loop. For example, skipX 1 and width 4 set
            // both flags, leave one full byte in between and read 3 bytes per row.
            boolean loneLast = ((skipX + imgWidth) & 1) == 1;
            
            // Bytes per source row, rounding odd widths up: width 5 uses 3 bytes, the last one
            // with an unused low nibble.
            int rowSize = (fullWidth + 1) >> 1;
            
            if (!flipX) 
            {
                // Bytes touched in one row, counting the byte of a leading low nibble. skipX 0 and
                // width 5 give (0 + 5 + 1) >> 1 = 3; loneLast is then set, so two full pairs are
                // read and one lone high nibble after them.
                byteCount = ((skipX & 1) + imgWidth + 1) >> 1;
                if (!flipY) 
                {
                    // rowStep is computed from the byte count before the loneFirst/loneLast decrements, so it
                    // moves from the last byte read to the first byte of the next row.
                    rowStep = rowSize - byteCount;
                }
                else 
                {
                    // Reading forwards, -rowSize - byteCount moves from the end of this row's
                    // bytes to the start of the same span in the row above.
                    rowStep = -rowSize - byteCount;
                }
            }
            else 
            {
                // Walking right to left swaps the nibble order, so loneFirst and loneLast are inverted.
                byteCount = (1 - (skipX & 1) + imgWidth + 1) >> 1;
                rowStep = (flipY ? -rowSize : rowSize) + byteCount;
                loneFirst = !loneFirst;
                loneLast = !loneLast;
            }

            // Byte holding the first pixel. skipX 3 on row 2 of a 5-byte row is byte 2 * 5 + 1 =
            // 11, and the pixel is its low nibble.
            int nibbleDataPos = skipY * rowSize + (skipX >> 1);

            // The lone edge pixels are drawn on their own, so byteCount keeps only the bytes read
            // as whole pixel pairs.
            if (loneFirst) byteCount--;
            if (loneLast) byteCount--;
                    
            if (!flipX)
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    if (loneFirst) 
                    {
                        int c;
                        // A leading lone pixel is the low nibble of its byte; the pointer then
                        // moves on to the next byte.
                        if((c = palette[data[nibbleDataPos++] & 0xf]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    for (int x = byteCount; x > 0; x--) 
                    {
                        byte pixelPair = data[nibbleDataPos++];
                        int c;
                        // The high nibble is used unshifted (pixelPair & 0xf0), so its colours sit
                        // at palette indexes 0, 16, ..., 240 while low-nibble colours sit at 0 to
                        // 15; a palette for nibble data therefore needs at least 241 entries.
                        if((c = palette[pixelPair & 0xf0]) != 0) frameBuffer[i] = c;
                        i++;

                        if((c = palette[pixelPair & 0xf]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    if (loneLast)  
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos++] & 0xf0]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    i += lineSkip;
                    nibbleDataPos += rowStep;
                }
            }
            else
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    if (loneFirst) 
                    {
                        int c;
                        // Walking leftwards, the first pixel is the high nibble of its byte, and
                        // the pair loop below reads the low nibble before the high one.
                        if((c = palette[data[nibbleDataPos--] & 0xf0]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    for (int x = byteCount; x > 0; x--) 
                    {
                        byte pixelPair = data[nibbleDataPos--];
                        int c;
                        if((c = palette[pixelPair & 0xf]) != 0) frameBuffer[i] = c;
                        i++;

                        if((c = palette[pixelPair & 0xf0]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    if (loneLast)  
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos--] & 0xf]) != 0) frameBuffer[i] = c;
                        i++;
                    }

                    i += lineSkip;
                    nibbleDataPos += rowStep;
                }
            }
        }
        else 
        {
            if (!flipX) 
            {
                if (!flipY) 
                {
                    rowStep = fullWidth
                            - imgWidth;
                }
                else 
                {
                    rowStep = -fullWidth
                            - imgWidth;
                }
            }
            else 
            {
                // The pointer has walked backwards across the row, so this moves it to the same
                // start column of the next source row, the one above with flipY.
                rowStep = (flipY ? -fullWidth : fullWidth) + imgWidth;
            }

            // Index of the first source byte, one byte per pixel in this format.
            int byteDataPos = skipY * fullWidth + skipX;   

            
            if ( !flipX) 
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    for (int x = imgWidth; x > 0; x--) 
                    {
                        int c;
                        // Each source byte is a palette index; a palette entry of 0 leaves the
                        // buffer pixel as it was, which is how transparency works here.
                        if((c = palette[data[byteDataPos++]]) != 0) frameBuffer[i] = c;
                        i++;
                    }
                    i += lineSkip;
                    byteDataPos += rowStep;
                }
            }
            else 
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    for (int x = imgWidth; x > 0; x--) 
                    {
                        int c;
                        if((c = palette[data[byteDataPos--]]) != 0) frameBuffer[i] = c;
                        i++;
                    }
                    i += lineSkip;
                    byteDataPos += rowStep;
                }
           }
        }

        // Marks the buffer for the next drawFrame or drawLayer blit.
        dirty = true;
    }
    

    public final void drawScaledTiles(Graphics g,
            byte[] data, boolean nibbleData, int imgWidth, int imgHeight,
            int[] palette, int x, int y, int scaleW, int scaleH, boolean flipX, boolean flipY,
            int clipX, int clipY, int clipRight, int clipBottom) 
    {
        // source position in 16.16 fixed point
        int srcFixedY = 0;
        int srcFixedX = 0;
        
        // A zero target size returns here, before the divisions below.
        if(scaleW == 0 || scaleH == 0) return;

        // Source pixels per destination pixel in 16.16 fixed point. A 16-pixel source drawn 32
        // high gives 16 * 65536 / 32 = 32768, half a source row for each output row.
        int stepY = imgHeight*65536 / scaleH;
        int stepX = imgWidth*65536 / scaleW;

        int startX = (x + g.getTranslateX());
        int startY = (y + g.getTranslateY());

        int destX = startX - viewportLeft;
        int destY = startY - viewportTop;
        
        int cx = clipX - viewportLeft;
        int cy = clipY - viewportTop;
        int cw = clipRight - viewportLeft;
        int ch = clipBottom - viewportTop;
        
        if(cx < 0) cx = 0;
        if(cw > viewportWidth) cw = viewportWidth;
        
        if(cy < 0) cy = 0;
        if(ch > viewportHeight) ch = viewportHeight;
        
        if (destY < cy) 
        {
            scaleH += destY - cy;
            if (scaleH <= 0) return;

            // Clipped rows advance the source position by one step each, so the visible part
            // samples the same source pixels it would without clipping.
            srcFixedY = (cy - destY) * stepY;
            destY = cy;
        }

        if (destY + scaleH > ch) 
        {
            scaleH = ch - destY;
            if (scaleH <= 0) return;
        }

        if (destX < cx) 
        {
            scaleW += destX - cx;
            if (scaleW <= 0) return;

            srcFixedX = (cx - destX) * stepX;
            destX = cx;
        }

        if (destX + scaleW > cw) 
        {
            scaleW = cw - destX;
            if (scaleW <= 0) return;
        }

        int i = (destY * viewportWidth) + destX;
        int lineSkip  =  viewportWidth  - scaleW;
        
        if (flipX) 
        {
            // Mirroring starts at the last source column plus 0xFFFF, just short of one column
            // past it, and steps backwards; shifting right by 16 then picks the mirrored column
            // for every output pixel.
            srcFixedX = ((imgWidth - 1)  << 16) + 0xFFFF - srcFixedX;
            stepX = -stepX;
        }
        if (flipY) 
        {
            srcFixedY = ((imgHeight - 1)  << 16) + 0xFFFF - srcFixedY;
            stepY = -stepY;
        }

        ensureBuffers();
        
        if (nibbleData) 
        {
            // Bytes per source row for nibble data, odd widths rounded up.
            int imgRowSize  = (imgWidth + 1) >> 1;
            for (int y0 = scaleH; y0 > 0; y0--) 
            {       
                // The integer part of the row position picks the source row for this output row.
                int bpos = (srcFixedY >> 16) * imgRowSize ; 
                int vx = srcFixedX;
                for (int x0 = scaleW; x0 > 0; x0--) 
                {    
                    int c;
                    // Bit 16 is the lowest bit of the integer column, so even columns use the high
                    // nibble and odd ones the low nibble, and vx >> 17 is the byte. Column 3, vx =
                    // 3 << 16, reads the low nibble of byte 1.
                    if ((vx & 0x00010000) == 0) 
                    {                        
                        c = palette[ data[bpos + (vx >> 17)] & 0xf0 ];
                    }
                    else 
                    {
                        c = palette[ data[bpos + (vx >> 17)] & 0x0f ];
                    }                              
                    if(c != 0) frameBuffer[i] = c;
                    i++;
                    vx += stepX;
                }
                srcFixedY += stepY;
                
                i += lineSkip;
            }
        }
        else 
        {
            for (int y0 = scaleH; y0 > 0; y0--) 
            {
                int bpos = (srcFixedY >> 16) * imgWidth ;
                int vx = srcFixedX;
                for (int x0 = scaleW; x0 > 0; x0--) 
                {    
                    int c;
                    // Byte data: vx >> 16 is the source column.
                    if((c = palette[data[bpos + (vx >> 16)]]) != 0) frameBuffer[i] = c;
                    i++;
                    vx += stepX;
                }
                srcFixedY += stepY;

                i += lineSkip;
            }
        }
      
        dirty = true;                  
    } 
    
    
    public final int getWidth()
    {
        return super.getWidth();
    }
    
    
    /**
     * A fixed 208 instead of the canvas height; screenHeight, the viewport and all screen layout
     * are based on it.
     */
    public final int getHeight()
    {
        return 208;
    }
    
    
    public final void vibrateFor( long milis )
    {
        try
        {
            // Vibrates only when game.vibrationOn is set, and any failure is ignored.
            if(game.vibrationOn)
            {
               Display.getDisplay(game).vibrate((int)milis);
            }        
        }
        catch( Exception e)
        {
        }
        
    }
    

    /**
     * Sets the colours, margins and icon position used on the splash screen. It is reached through
     * initialize from the constructor, before startGame.
     */
    public final void initGame(HighScoreMidlet midlet)
    {
        attachGame(midlet);
        
        // A progress bar of zero size; drawScreen draws it at this position with this size.
        progressBarX = 0;
        progressBarY = 0;
        
        progressBarWidth = 0;
        progressBarHeight = 0;
        
        foregroundColor = 16777215;
        backgroundColor = 16777215;
        
        marginX = 10;
        marginY = 7;
        
        // The blinking icon sits 10 pixels in from the right edge and 7 pixels up from the bottom
        // of the 208-row screen.
        iconX = getWidth()  - marginX;
        iconY = getHeight() - marginY;
        // Kept for the callSerially call in changeState.
        display = Display.getDisplay( midlet );
    }
    
    
    Command cancelCommand;
    Command cmdB;
    /**
     * Indexes into checkedOptions, or -1 when the option is absent. The constructor sets all four
     * to -1, countMenuItems gives soundOption 0 and musicOption 1, and buildOptionList lists only
     * the present ones.
     */
    int soundOption;
    int musicOption;
    int vibrationOption;
    int indexV;
    
    String[] labels;
    boolean[] checkedOptions;
    
    /**
     * Sequences compared in keyPressed with the nibble-packed keyBuffer; the index of a match goes
     * to applyCode. startGame fills the first keypadCodeCount entries.
     */
    private int[] keypadCodes;
    private int keypadCodeCount;
    private List soundQuestion;
    private Display display;
    
    
    protected final void startGame()
    {
        // setLoadProgress(0) stores 10 and redraws, so the bar is not empty from the very first
        // frame.
        setLoadProgress(0);
        // Without storage nothing else starts: no options, no sound question and no state change.
        if(!game.initStorage()) return;
        
        // Fills the first four of ten slots, leaving keypadCodeCount at 4.
        keypadCodeCount = 0;
        keypadCodes = new int[ 10 ];
        keypadCodes[ keypadCodeCount++ ] = 624064328;
        keypadCodes[ keypadCodeCount++ ] = 1401116497;
        keypadCodes[ keypadCodeCount++ ] = 926118741;
        keypadCodes[ keypadCodeCount++ ] = 1113995072;
        
        // Must run before loadOptions, which writes into the checkedOptions array created here.
        countMenuItems();
        loadOptions();

        // Blocks until the soundQuestion selection notifies this screen, so sineWave is read only after a
        // choice.
        showSoundQuestion();
        
        sineWave = HighScoreMidlet.readBytes( 5 );
        // State 7 shows this canvas and starts the game thread, whose gameLoop loads the splash
        // and the title resources.
        changeState( 7 );
    }
    
    
    /**
     * Synchronized because wait() needs this object's monitor. wait releases it, so the
     * synchronized handleBaseCommand can run on the command thread, answer the question and call
     * notifyAll.
     */
    protected final synchronized void showSoundQuestion() 
    {
        soundQuestion = new List(getText(45), 
                        List.IMPLICIT, 
                        new String[] { getText(7),
                                       getText(8)},
                        null); 
                        
        soundQuestion.setCommandListener( this );
        
        showDisplayable( soundQuestion );
        
        // blocks until the soundQuestion choice notifies this screen
        try
        {
            wait();
        }
        catch( Exception e)
        {
        }
        
        // Back on this canvas once a choice has been made.
        showDisplayable( this );
    }
    
    
    /**
     * Option 0 is soundOption and option 1 is musicOption. Without labels there are two options, with
     * labels two plus one per label. All options start false.
     */
    final int countMenuItems()
    {
        int num = 0;
        soundOption = num++;
        musicOption = num++;
        
        // With labels the count is 2 plus one per label.
        if( labels != null) num = 2 + labels.length;
        
        checkedOptions = new boolean[ num ];
        return num;
    }
    
    
    final void loadOptions()
    {                               
        String str;
        
        // Without a saved "cfg" string every option starts on.
        if( (str  = game.getText("cfg")) == null) str = "1111"; 
       
        // Reads one character per option; extra characters are ignored and options past the end of
        // the string stay false.
        for(int i= 0; i<Math.min( str.length(),checkedOptions.length ); i++)
        {
            checkedOptions[ i ] 
                          = str.charAt(i) == '1';
        }
        
        // Pushes the flags through setOptionState, which also sets game.soundOn and game.musicOn
        // and enforces their exclusion.
        applySettings( checkedOptions );
    }
    

    
    public final void saveOptions()
    {
        // One '1' or '0' per option in index order, the format loadOptions reads back.
        StringBuffer sb = new StringBuffer();
        // Nothing is written before countMenuItems has created the array.
        if(checkedOptions != null)
        {
            for(int i=0; i<checkedOptions.length; i++)
            {
                sb.append( (checkedOptions[i]) ? '1' : '0' );
            }       
            
            game.putText("cfg", sb.toString(), true);
        }
    }
    
    
   
    public final void applySettings( final boolean[] optionFlags)
    {       
        // Walks from the last option to the first. loadOptions passes checkedOptions itself, so a
        // change made by setSetting's exclusion rule can alter entries not yet visited: with sound
        // and music both set and game.soundOn false beforehand, music turns on first and then
        // sound turns it off again.
        for(int i=optionFlags.length-1; i>=0; i--)
        {
            setOptionState( i, optionFlags[i] );
        }
    }
    

    public final void setSetting(int index, boolean b)
    {
        checkedOptions[ index ] 
                      = b;

        // Options soundOption and musicOption exclude each other: turning one on while the other's
        // flag is set switches the other off. Turning either off stops sounds, with 1 for soundOption
        // and 0 for musicOption.
        if( index == soundOption) 
        {
            game.soundOn = b;
            if( b )
            {
                if( (musicOption != -1) && game.musicOn ) setOptionState( musicOption, false);
            }
            
            if( !b )
            {
                stopAllSounds(1 );
            }
        }
        else if( index == musicOption )
        {
            game.musicOn = b;
            if( b )
            {
                if( (soundOption != -1) && game.soundOn ) setOptionState( soundOption, false);
            }
            if( !b )
            {
                stopAllSounds(0 );
            }
        }
        else if( index == vibrationOption ) 
        {    
            game.vibrationOn = b;
        }
    }
    
    public final boolean getSetting( final int index)
    {
        return checkedOptions[ index ];
    }



    /**
     * One bit per keyCodes index, used by keyToMask; keyCodes has 25 entries and so does this
     * table.
     */
    private static final int[] powersOfTwo = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216
    };
    /**
     * Set by requestTransition. gameLoop in appState 2 sees it, submits the score and moves to the
     * state that submitScore returns.
     */
    static boolean transitionRequested;
    /**
     * Read when the loop resumes in appState 2 after the canvas was hidden: unless it is set, the
     * resume goes to state 8 instead of continuing.
     */
    static boolean restartRequested;
    /**
     * After the first loadSplash call, image 0 is no longer shown and drawSplash fills with
     * backgroundColor instead of white.
     */
    static boolean introShown;
    public Image bannerImage;
    boolean splashLoaded;
    int loadProgress;
    /**
     * Host state chosen through changeState; 7 is the starting state. previousState keeps the one
     * before, and back commands return to it.
     */
    int appState = 7;
    int previousState = 7;
    public boolean inGame;
    int foregroundColor;
    public int blinkPhase;
    Command introCommand;
    int selection;
    /**
     * The last digits pressed, four bits each, compared against keypadCodes.
     */
    private int keyBuffer;
    /**
     * A Vector of layers, each a Vector holding AnimatedSprite or MapLayer items; addLayer returns
     * the new layer's index, which the game keeps in fields such as orbitLayer.
     */
    private Vector layerList;
    /**
     * Milliseconds added up by each frame of gameLoop; it drives the blink phase and the
     * three-second limit of state 7. init stores the time it took, so loading counts towards that
     * limit.
     */
    public long elapsedMillis;
    public boolean canvasCurrent;
    /**
     * Set by changeState for states 1 and 8. The run queued by callSerially then builds and shows
     * the LCDUI main menu instead of running frames.
     */
    private boolean menuPending;
    /**
     * Bits of held keys. keyPressed sets a bit and clears it from keyUpFlags; keyReleased only
     * sets the bit in keyUpFlags, and gameLoop removes those bits at the start of the next frame.
     * A key pressed and released between two frames is therefore never seen by polling, only by
     * the direct handleKeyDown call.
     */
    long keyDownFlags;
    long keyUpFlags;
    /**
     * appState saved by hideNotify while the canvas was current. showNotify restarts the loop from
     * it, and gameLoop clears it to -1 after resuming state 2.
     */
    int resumeState;
    public boolean canvasHidden;
    static final String[] fileExtensions = {
        "mid", "wav", "amr", "mmf", "spf", "mp3"
    };
    static final String[] mimeTypes = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };
    InputStream[] streams;
    int[] formatIndexes;
    short[] soundIds;
    short[] lastUsed;
    boolean[] releaseWhenDone;
    int capacity;
    int playerCount;
    /**
     * maxPrefetched caps how many players are prefetched or started at once, and prefetchedCount
     * counts them; prefetchSound evicts other slots to stay under the cap.
     */
    int maxPrefetched;
    int prefetchedCount;
    /**
     * Passed as keepPlayer when prefetchSound evicts: true only stops and deallocates a player,
     * false closes it and empties its slot.
     */
    boolean deallocateOnly;
    /**
     * Plays left for the player started last. playerUpdate counts it down on end or stop events
     * and releases the sound when it is no longer above zero, while -1 loops without end.
     */
    int loopsRemaining;
    String newGameLabel;
    String helpLabel;
    String aboutLabel;
    String scoresLabel;
    String optionsLabel;
    String exitLabel;
    public Command declineCommand;
    Form confirmForm;
    Image[] menuImages;

    /**
     * Tries the PNG resource path first; any failure there falls back to the bytes from readBytes,
     * and only when both fail does the caller get an IOException.
     */
    public final Image loadImage(int resId) throws IOException {
        try {
            Image source = null;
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

    /**
     * Creates the list of layers on first use.
     */
    public final int addLayer() {
        if (layerList == null) {
            layerList = new Vector();
        }
        layerList.addElement(new Vector());
        return layerList.size() - 1;
    }

    public final int layerSize(int layerIndex) {
        return ((Vector) layerList.elementAt(layerIndex)).size();
    }

    public final void addToLayer(int layerIndex, Object item) {
        ((Vector) layerList.elementAt(layerIndex)).addElement(item);
    }

    public final void insertIntoLayer(int layerIndex, Object item, int position) {
        ((Vector) layerList.elementAt(layerIndex)).insertElementAt(item, position);
    }

    /**
     * Positions at or past the end are ignored.
     */
    public final void removeFromLayer(int layerIndex, int position) {
        Vector layer = (Vector) layerList.elementAt(layerIndex);
        if (position < layer.size()) {
            layer.removeElementAt(position);
        }
    }

    public final void clearLayer(int layerIndex) {
        ((Vector) layerList.elementAt(layerIndex)).removeAllElements();
    }

    public final AnimatedSprite getLayerWidget(int layerIndex, int position) {
        return (AnimatedSprite) ((Vector) layerList.elementAt(layerIndex)).elementAt(position);
    }

    /**
     * Items are drawn from the last to the first, so item 0 ends up on top. Whatever they wrote
     * into the frame buffer is blitted once at the end, not after each item.
     */
    public final void drawLayer(int layerIndex, Graphics context, int translateX, int translateY) {
        Vector layer = (Vector) layerList.elementAt(layerIndex);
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

    /**
     * Frame time in milliseconds; 12 frames per second gives 83.
     */
    public final void setFrameRate(int fps) {
        frameDelay = 1000 / fps;
    }

    public final void gameLoop() {
        // changeState(1) and changeState(8) set menuPending and queue this Runnable with
        // callSerially. That call arrives here, builds and shows the LCDUI main menu and returns
        // without entering the frame loop.
        if (menuPending) {
            menuPending = false;
            buildMainMenu();
            showMenu();
            return;
        }
        if (appState != 9) {
            // First entry into state 7: text, commands and forms are built, the splash is shown,
            // and init loads the title resources. initialized stays false if init throws, which
            // keeps handleKeyAction and showNotify from acting on it.
            if (appState == 7) {
                if (!initialized) {
                    buildInfoForm();
                    loadSplash();
                    try {
                        init();
                        initialized = true;
                    } catch (Exception ignored) {
                    }
                    if (introCommand != null) {
                        addCommand(introCommand);
                    }
                }
            } else if (appState == 2) {
                // Coming back to a game that was hidden: unless a restart was asked for, the
                // player is sent to state 8 instead of continuing at once.
                if (resumeState == 2) {
                    resumeState = -1;
                    if (!restartRequested) {
                        gotoState(8);
                        return;
                    }
                    restartRequested = false;
                }
                // Collection runs while holding this canvas's monitor, so no synchronized draw is
                // in progress at the same time.
                synchronized (this) {
                    System.gc();
                }
            }
        }

        // Starts the delta clock now, so time spent loading above isn't counted as the first
        // frame's delta.
        lastFrameTime = java.lang.System.currentTimeMillis();
        int soundRetry = 0;
        int menuSelection = 0;
        int demoTimer = 0;

        while (java.lang.Thread.currentThread() == gameThread) {
            long frameStart = System.currentTimeMillis();
            long deltaMillis = frameStart - lastFrameTime;
            lastFrameTime = frameStart;
            elapsedMillis += deltaMillis;
            // Switches between 0 and 3 every 250 ms: at 600 ms, 600 / 250 = 2 is even, giving 0.
            // drawIcon draws its triangle in phase 0 and the icon image in phase 3.
            blinkPhase = (elapsedMillis / 250L & 1L) == 0L ? 0 : 3;

            // State 7 moves on to state 1 by itself once more than 3000 ms have passed, counting
            // the loading time that init stored.
            if (appState == 7 && elapsedMillis > 3000L) {
                gotoState(1);
                return;
            }
            // A finished game: the score is submitted and its result chooses the next state;
            // previousState 1 then makes back commands lead to state 1.
            if (appState == 2 && transitionRequested) {
                gotoState(submitGameScore());
                previousState = 1;
                return;
            }

            // Applies the releases recorded since the last frame, before updateState reads the
            // held keys.
            keyDownFlags &= ~keyUpFlags;
            keyUpFlags = 0L;
            // Scene logic runs only in appState 2. An exception from it ends this thread's loop,
            // and the game stays still until a new thread is started.
            try {
                if (appState == 2) {
                    updateState(deltaMillis);
                }
            } catch (Exception e) {
                return;
            }

            // Drawing happens every frame in every appState, also while an LCDUI screen is shown.
            redraw();

            try {
                if (frameDelay > 0) {
                    // Sleeps the rest of the frame, at least 5 ms: with frameDelay 83 and 30 ms of
                    // work it sleeps 53.
                    long delay = Math.max(5L, frameDelay - (System.currentTimeMillis() - frameStart));
                    Thread.sleep(delay);
                } else {
                    java.lang.Thread.yield();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void setLoadProgress(int percent) {
        loadProgress = 10 + percent;
        redraw();
    }

    public final void fillBackground(Graphics context) {
        context.setColor(backgroundColor);
        context.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Before the intro the screen is filled white, afterwards with backgroundColor; on state 7
     * with no logo loaded the fill is skipped. 0x14 is TOP | LEFT, so the logo is centred by its
     * top-left corner.
     */
    public final void drawSplash(Graphics context) {
        if (logoImage != null || appState != 7) {
            if (introShown) {
                fillBackground(context);
            } else {
                context.setColor(0xFFFFFF);
                context.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        if (logoImage != null) {
            context.drawImage(logoImage,
                    (getWidth() - logoImage.getWidth()) / 2,
                    (getHeight() - logoImage.getHeight()) / 2, 0x14);
        }
    }

    /**
     * appState 2 draws the in-canvas scenes through paintState. Every other state draws the
     * splash, and state 7 adds the load bar or, once initialized, the banner and the blinking
     * icon.
     */
    public final synchronized void drawScreen(Graphics context) {
        context.setClip(0, 0, getWidth(), getHeight());

        if (appState == 2) {
            paintState(context);
            return;
        }

        drawSplash(context);

        // splashLoaded is set by loadSplash once the second logo is in place.
        if (appState == 7 && splashLoaded) {
            if (initialized) {
                if (bannerImage != null) {
                    context.drawImage(bannerImage, progressBarX, progressBarY, 0x14);
                }
                drawIcon(context);
            } else if (introShown && loadProgress > 0) {
                context.setColor(foregroundColor);
                // Width scales loadProgress over 110. setLoadProgress(50) stores 60, so with
                // progressBarWidth 110 the bar is 59 px wide; 100 percent gives 109 of 110.
                context.fillRect(progressBarX, progressBarY, (loadProgress - 1) * progressBarWidth / 110, progressBarHeight);
                context.setColor(backgroundColor);
                context.drawRect(progressBarX, progressBarY, progressBarWidth - 1, progressBarHeight - 1);
            }
        }
    }

    /**
     * Phase 0 draws a downward triangle whose rows are 9, 7, 5, 3 and 1 pixels wide, over a copy
     * shifted one pixel right and down in the background colour. Phase 3 draws iconImage if there
     * is one.
     */
    public final void drawIcon(Graphics context) {
        if (blinkPhase < 3) {
            for (int step = 0; step < 5; step++) {
                context.setColor(backgroundColor);
                context.drawLine(iconX + step + 1, iconY + step + 1, iconX + 9 - step, iconY + step + 1);
                context.setColor(foregroundColor);
                context.drawLine(iconX + step, iconY + step, iconX + 8 - step, iconY + step);
            }
        } else if (iconImage != null) {
            context.drawImage(iconImage, iconX, iconY, 0x14);
        }
    }

    /**
     * Only on the first run, image 0 is shown for 4 seconds on the calling thread. Image 2 then
     * becomes the logo, the intro counts as shown and sound 0xc7 starts.
     */
    public final void loadSplash() {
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
            splashLoaded = true;
            redraw();
            // Priority -1 passes the gate in playSoundWithVolume whenever game.musicOn or
            // game.soundOn is set.
            playSound(-1, 0xc7);
        } catch (Exception ignored) {
        }
    }

    /**
     * The return value is used by gameLoop as the next state.
     */
    public final int submitGameScore() {
        return game.submitScore(getScore());
    }

    public final void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    public final int getScreenState() {
        return appState;
    }

    public final void showDisplayable(Displayable displayable) {
        Display display = Display.getDisplay(game);
        // When the displayable is already current, key state is kept. Otherwise every key is
        // marked released for the next frame. canvasCurrent is true only while this canvas is current.
        if (display.getCurrent() == displayable) {
            return;
        }
        canvasCurrent = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
        keyDownFlags = 0L;
        keyUpFlags = -1L;
    }

    public final void changeState(int newState) {
        // The old loop is stopped first; stopGameThread only clears gameThread, so the running
        // loop ends at its next check.
        previousState = appState;
        stopGameThread();
        keyDownFlags = 0L;
        keyUpFlags = -1L;
        transitionRequested = false;

        // Case 1 has no break and falls into case 8, and case 9 falls into case 7. After the
        // switch, appState is set to newState in every case.
        switch (newState) {
            case 1:
                if (introCommand != null) {
                    removeCommand(introCommand);
                    addCommand(cancelCommand);
                }
            // Both states drop the logo and leave the canvas to the LCDUI main menu, which the
            // queued run builds.
            case 8:
                logoImage = null;
                menuPending = true;
                display.callSerially(this);
                break;
            case 2:
                // previousState 8 makes a back command from the game lead to state 8.
                previousState = 8;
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
                    // State 9 shows image -1 as the logo and is redrawn once with appState already
                    // 9, then falls through to show the canvas and start the loop.
                    logoImage = loadImage(-1);
                } catch (Exception ignored) {
                }
                appState = newState;
                redraw();
            case 7:
                showDisplayable(this);
                startGameThread();
                break;
        }
        // Set after the switch, so code run from the cases above still sees the old appState,
        // except state 9, which sets it early.
        appState = newState;
    }

    public final void handleKeyDown(long keys) {
        handleInput(keys);
    }

    /**
     * In state 7, once init has finished, any key skips to state 1. In state 2, bits 0x4000 and
     * 0x2000, which keyToMask gives for key codes -7 and -12, go to state 8.
     */
    public final void handleKeyAction(long keys) {
        if (appState == 7) {
            if (initialized) {
                gotoState(1);
                return;
            }
        } else if (appState == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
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
     * ORs the bit of every keyCodes entry equal to keyCode. Codes listed twice set two bits: 48
     * gives bits 0 and 23, that is 1 | 8388608. Codes not listed give 0.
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
        // resets the buffer to 0 first. Only the last eight digits fit. A match fires applyCode
        // once and restarts the sequence.
        keyBuffer = keyBuffer << 4 | keyIndex;
        int maskedBuffer = keyBuffer & ~0;
        for (int index = 0; index < keypadCodeCount; index++) {
            if (keypadCodes[index] == maskedBuffer) {
                applyCode(index);
                keyBuffer = 0;
                break;
            }
        }

        // Keys without a mask change no flags and are not passed on.
        int mask = keyToMask(keyCode);
        keyDownFlags |= mask;
        keyUpFlags &= ~mask;
        if (mask != 0) {
            handleKeyDown(mask);
        }
    }

    /**
     * Records the release for the next frame and, for known keys, calls onTimeElapsed, which sets
     * inputReady again. Code that clears inputReady after acting therefore acts only once per
     * press.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keyUpFlags |= mask;
        if (mask != 0) {
            onTimeElapsed(mask);
        }
    }

    /**
     * A new thread every time. The previous loop, if any, stops at its next check because
     * gameThread no longer names it. Priority 1 is Thread.MIN_PRIORITY.
     */
    final void startGameThread() {
        gameThread = new Thread(this);
        gameThread.setPriority(1);
        gameThread.start();
    }

    public final void restorePreviousState() {
        gotoState(this.previousState);
    }

    public final void stopGameThread() {
        gameThread = null;
    }

    public final void exitApp() {
        game.destroyApp(true);
    }

    /**
     * After the canvas was hidden during states 7 or 9 the loop always restarts; during state 2 it
     * restarts only when no thread is set.
     */
    public final void showNotify() {
        canvasHidden = false;
        if (initialized) {
            if (resumeState == 7 || resumeState == 9) {
                resumeState = -1;
                startGameThread();
            } else if (resumeState == 2 && gameThread == null) {
                startGameThread();
            }
        }
    }

    /**
     * Stops all sound. When the canvas itself was current, the loop is stopped and appState is
     * kept in resumeState for showNotify.
     */
    public final void hideNotify() {
        stopSounds();
        canvasHidden = true;
        if (initialized && canvasCurrent) {
            stopGameThread();
            resumeState = appState;
            canvasCurrent = false;
        }
    }

    public final String getText(int category) {
        return game.loadCachedText(category);
    }

    public final void requestTransition() {
        inGame = false;
        transitionRequested = true;
    }

    /**
     * Runs first for every command. For the sound question it sets the first two options and wakes
     * the thread waiting in showSoundQuestion.
     */
    public final synchronized void handleBaseCommand(Command command, Displayable displayable) {
        if (displayable == soundQuestion) {
            // Entry 0 of the list is the getText(7) answer.
            boolean soundWanted = soundQuestion.isSelected(0);
            soundQuestion = null;
            int optionIndex = 0;

            // Declining turns sound and music off; accepting with neither of them set turns on
            // option 0 alone.
            if (!soundWanted) {
                checkedOptions[0] = checkedOptions[1] = false;
            } else if (!checkedOptions[0] && !checkedOptions[1]) {
                checkedOptions[0] = true;
            }

            applySettings(checkedOptions);
            notifyAll();
        } else if (displayable != alert) {
            // On other displayables, the cancel and intro commands act like the key with bit
            // 0x4000.
            if (command == cancelCommand || command == introCommand) {
                handleInput(0x4000L);
            }
        }
    }

    public final void initialize(HighScoreMidlet game) {
        initGame(game);
        this.game = game;
        // Five sound slots to begin with; allocateSlot grows them by five when they are all in
        // use.
        this.growArrays(5);
        this.currentSound = -1;
        this.maxPrefetched = 6;
        this.deallocateOnly = false;
        // soundByteBudget is the byte budget for cached sound data. maxPrefetched caps how many players
        // are prefetched or started at once.
        this.soundByteBudget = 32000;
    }

    public final void playSound(int priority, int soundId) {
        playSoundLoop(priority, soundId, 1, false);
    }

    public final void playSoundLoop(int priority, int soundId, int loops, boolean loopForever) {
        playSoundWithVolume(priority, soundId, loops, loopForever, 100);
    }

    public final void playSoundWithVolume(int priority, int soundId, int loops, boolean loopForever, int volume) {
        // Priority 0 needs game.musicOn, priority 1 and above needs game.soundOn, and any priority
        // needs at least one of the two.
        if (priority == 0 && !game.musicOn || priority >= 1 && !game.soundOn || !game.musicOn && !game.soundOn) {
            return;
        }

        try {
            // Only one sound plays at a time: every player is stopped before the new one starts.
            stopSounds();
            int playerIndex = this.loadSoundSlot(soundId);
            // releaseWhenDone marks the slot to be released once its loops run out; playerUpdate
            // acts on it.
            this.releaseWhenDone[playerIndex] = loopForever;
            this.loopsRemaining = loops;
            // The MMAPI loop count: 1 plays once and -1 loops until stopped.
            this.players[playerIndex].setLoopCount(loops);

            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) this.players[playerIndex]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ignored) {
                }
            }

            try {
                // Rewinds so that a reused player starts from the beginning.
                this.players[playerIndex].setMediaTime(0L);
            } catch (Exception ignored) {
            }

            this.players[playerIndex].start();
            // lastUsed counts plays rather than time, so eviction in prefetchSound prefers the
            // slot played the fewest times.
            this.lastUsed[playerIndex] = (short) (this.lastUsed[playerIndex] + 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops every player and clears loopsRemaining and currentSound, so the next playerUpdate stop
     * events release slots marked releaseWhenDone.
     */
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

    /**
     * Listener for every player. The "started" event records which sound is playing; the end,
     * stop, device and close events clear it and handle slots marked with releaseWhenDone.
     */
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
                    // An endless loop (-1) keeps its slot at each end of media. Other end or stop
                    // events count loopsRemaining down and release the sound once it is not above
                    // zero. For example, stopAllSounds sets loopsRemaining to 0 before stopping,
                    // so the stop event drops it to -1 and the sound is released.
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

    /**
     * Finds or allocates the slot for soundId, loads its bytes once, creates its player once,
     * prefetches it and returns the slot index.
     */
    public final int loadSoundSlot(int soundId) throws MediaException, IOException {
        int playerIndex = this.findSoundSlot(soundId);
        if (playerIndex == -1) {
            playerIndex = this.allocateSlot();
            this.soundIds[playerIndex] = (short) soundId;
            this.lastUsed[playerIndex] = 0;
        }

        // Bytes are loaded only once per slot; later plays reuse the cached stream.
        if (this.streams[playerIndex] == null) {
            byte[] data = null;
            int formatIndex;

            // Bytes from readBytes use the format from game.getResourceFlag() - 3; otherwise each
            // extension in fileExtensions is tried in order, and the first one found picks the
            // format. fileExtensions and mimeTypes share indexes, so index 0 pairs "mid" with
            // "audio/midi".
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

            // cachedSoundBytes totals the bytes of cached sound data, checked against soundByteBudget in
            // prefetchSound and evictPlayer.
            this.cachedSoundBytes += data.length;
            this.streams[playerIndex] = new ByteArrayInputStream(data);
            this.formatIndexes[playerIndex] = formatIndex;
        }

        // The stream is rewound before a player is created from it, since an earlier player may
        // have read it to the end.
        this.streams[playerIndex].reset();
        if (this.players[playerIndex] == null) {
            this.players[playerIndex] = Manager.createPlayer(this.streams[playerIndex],
                    mimeTypes[this.formatIndexes[playerIndex]]);
            this.players[playerIndex].addPlayerListener(this);
        }

        // prefetchSound may evict other slots to respect the count and byte limits.
        this.prefetchSound(playerIndex);
        // Loading can take a while, so the frame clock is reset and the delay isn't counted in the
        // next frame's delta.
        this.resetFrameTimer();
        return playerIndex;
    }

    /**
     * Closes the player of soundId, drops its cached bytes and frees the slot.
     */
    public final void releaseSound(int soundId) {
        int playerIndex = this.findSoundSlot(soundId);
        if (playerIndex != -1) {
            try {
                this.currentSound = -1;
                this.evictPlayer(playerIndex, false);
                // Its cached bytes come off cachedSoundBytes, unless evictPlayer has dropped them already.
                if (this.streams[playerIndex] != null) {
                    this.streams[playerIndex].reset();
                    this.cachedSoundBytes -= this.streams[playerIndex].available();
                }
                this.streams[playerIndex] = null;
                // soundIds 0 marks the slot as free for allocateSlot.
                this.soundIds[playerIndex] = 0;
                // Only a free last slot shrinks playerCount; free slots in the middle are reused
                // by allocateSlot.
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
        short[] oldSoundIds = this.soundIds;
        short[] oldLastUsed = this.lastUsed;
        InputStream[] oldStreams = this.streams;
        int[] oldIndexes = this.formatIndexes;

        this.players = new Player[newCapacity];
        this.soundIds = new short[newCapacity];
        this.releaseWhenDone = new boolean[newCapacity];
        this.lastUsed = new short[newCapacity];
        this.streams = new InputStream[newCapacity];
        this.formatIndexes = new int[newCapacity];

        // Only the first playerCount entries are copied; on the first call there is nothing to
        // copy.
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldFlags, 0, this.releaseWhenDone, 0, this.playerCount);
            System.arraycopy(oldSoundIds, 0, this.soundIds, 0, this.playerCount);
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

    /**
     * Takes the first slot whose sound id is not positive, or appends one, growing all arrays by
     * five when capacity is reached.
     */
    private int allocateSlot() {
        int playerIndex = 0;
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
        // PREFETCHED (300) and STARTED (400) players are already counted in prefetchedCount.
        if (playerState == 300 || playerState == 400) {
            return;
        }

        // Evicts until fewer than maxPrefetched players are prefetched and the cached bytes
        // (cachedSoundBytes) fit the soundByteBudget budget. Victims are other slots in PREFETCHED (300) or STARTED
        // (400) state, or any open player while over budget, taking the lowest lastUsed count
        // first.
        while (this.prefetchedCount >= this.maxPrefetched || this.cachedSoundBytes > this.soundByteBudget) {
            // Chooses the candidate with the lowest lastUsed play count.
            int victim = -1;
            int lru = Integer.MAX_VALUE;

            for (int i = 0; i < this.playerCount; i++) {
                if (playerIndex != i && this.players[i] != null) {
                    int state = this.players[i].getState();
                    if ((state == 300 || state == 400 || this.cachedSoundBytes > this.soundByteBudget)
                            && this.lastUsed[i] < lru) {
                        victim = i;
                        lru = this.lastUsed[i];
                    }
                }
            }

            // With no candidate left it returns without prefetching, and prefetchedCount is unchanged.
            if (victim == -1) {
                return;
            }
            // Each victim either leaves the prefetched and started states or, over budget, is
            // closed and set to null, so it stops being a candidate and the loop ends.
            this.evictPlayer(victim, this.deallocateOnly);
        }

        try {
            // prefetchedCount rises only when prefetch succeeds.
            this.players[playerIndex].prefetch();
            this.prefetchedCount++;
        } catch (Exception ignored) {
        }
    }

    /**
     * prefetchedCount counts only PREFETCHED or STARTED players, so only those decrement it. With
     * keepPlayer true the player is stopped and deallocated but kept. Otherwise, and always while
     * over the byte budget, it is closed and the slot emptied.
     */
    private void evictPlayer(int playerIndex, boolean keepPlayer) {
        int playerState = this.players[playerIndex].getState();
        if (playerState == 300 || playerState == 400) {
            this.prefetchedCount--;
        }
        // Over the byte budget the player is always closed, whatever the caller asked.
        if (this.cachedSoundBytes > this.soundByteBudget) {
            keepPlayer = false;
        }

        if (keepPlayer) {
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
        // ByteArrayInputStream gives its full length, which comes off cachedSoundBytes.
        if (this.cachedSoundBytes > this.soundByteBudget) {
            try {
                this.streams[playerIndex].reset();
                this.cachedSoundBytes -= this.streams[playerIndex].available();
                this.streams[playerIndex] = null;
            } catch (Exception ignored) {
            }
        }
    }

    public final void attachMidlet(HighScoreMidlet game) {
        initialize(game);
    }

    /**
     * Seven images, ids 6 to 12, loaded once; failures leave null entries. Entries 0 to 4 decorate
     * the main menu and entries 5 and 6 show an option's cleared and set state.
     */
    private Image[] getMenuImages() {
        if (menuImages == null) {
            menuImages = new Image[7];
            for (int index = 0; index < menuImages.length; index++) {
                menuImages[index] = tryLoadImage(6 + index);
            }
        }
        return menuImages;
    }

    /**
     * Builds the commands, the menu labels, the confirm form, the help form and the about form.
     * The labels are kept as fields because commandAction compares menu strings with them by
     * identity.
     */
    protected final void buildInfoForm() {
        buildCommands();
        helpLabel = game.loadCachedText(2);
        optionsLabel = game.loadCachedText(19);
        scoresLabel = game.loadCachedText(1);
        exitLabel = game.loadCachedText(9);
        newGameLabel = game.loadCachedText(40);
        buildConfirmForm();

        // Texts 199 and 198 are appended to text 200 when present.
        String message = game.loadCachedText(200);
        String legal = game.loadCachedText(199);
        String conduct = game.loadCachedText(198);
        if (legal != null) {
            message += legal;
        }
        if (conduct != null) {
            message += conduct;
        }
        buildMessageForm(message);

        aboutLabel = game.loadCachedText(10);
        aboutForm = new Form(game.loadCachedText(10));
        String version = new StringBuffer().append(game.loadCachedText(42))
                .append(game.getAppProperty("MIDlet-Version"))
                .append("\n(2005/05/11 13:03h)")
                .toString();
        appendText(aboutForm, version);
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);
    }

    public final void buildConfirmForm() {
        confirmForm = new Form(game.loadCachedText(40));
        confirmForm.append(game.loadCachedText(41));
        confirmForm.addCommand(yesCommand);
        confirmForm.addCommand(declineCommand);
        confirmForm.setCommandListener(this);
    }

    public final void buildCommands() {
        // declineCommand and backCommand share a label but are distinct objects, so identity
        // checks can tell them apart.
        yesCommand = new Command(game.loadCachedText(35), Command.OK, 0);
        declineCommand = new Command(game.loadCachedText(12), Command.BACK, 0);
        backCommand = new Command(game.loadCachedText(12), Command.BACK, 0);
    }



    public int[] primaryTable;
    public int[] secondaryTable;
    public int status;
    int frameCounter;
    public boolean resumable;
    int animTick;
    int frameIndex;
    int bonusLevel;
    Command secondaryCommand;
    int fourthOption;
    // 메뉴 항목 문자열
    String continueLabel;
    public Command menuCommand;
    public Command toggleCommand;
    Form messageForm;
    List optionList;
    List mainMenu;
    String currentTitle;
    final int screenWidth;
    final int screenHeight;
    MapLayer panelLayer;
    Image panelTiles;
    Image arrowSheet;
    String menuTitle;
    byte bestLevel;
    int stage;
    int pausedState;
    int screenState;
    int levelNumber;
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
    int nextScreenState;
    int centerX;
    public static int playMode;
    public static int savedPlayMode;
    boolean inputReady;
    boolean autoSpin;
    boolean menuReady;
    boolean confirmYes;
    boolean gameStarted;
    boolean menuMusicPending;

    /**
     * For states 8 and 1, replaces the main menu's BACK command with a new one labelled text 0 or
     * text 9, then changes state. commandAction recognises that command by identity through
     * toggleCommand.
     */
    public final void setLabelCommand(int targetState) {

        if (targetState == 8 || targetState == 1)
        {
            if (mainMenu != null) {
                mainMenu.removeCommand(toggleCommand);
            }
            // A new Command on each call, so toggleCommand always refers to the one now on the
            // list.
            toggleCommand = new Command(game.loadCachedText(targetState == 1 ? 9 : 0), Command.BACK, 0);
            if (mainMenu != null) {
                mainMenu.addCommand(toggleCommand);
            }
        }

        changeState(targetState);
    }

    public final synchronized void buildMainMenu()
    {
        boolean demo = isDemo();
        setFullScreenMode(false);
        // A fresh List each time, so its entries follow the current resumable flag.
        mainMenu = new List(game.loadCachedText(0xc9), List.IMPLICIT);
        setFullScreenMode(true);
        Image[] images = getMenuImages();
        // The first entry is text 0 when a game can be resumed, else text 31, or text 13 when
        // isDemo is true.
        continueLabel = game.loadCachedText(resumable ? 0 : (demo ? 13 : 31));
        mainMenu.append(continueLabel, images[0]);
        // The new-game entry appears only when resuming is possible or isDemo is true, and isDemo
        // returns false.
        if (demo || resumable)
        {
            mainMenu.append(newGameLabel, images[0]);
        }
        Vector extraEntries;
        // Extra entries come as triples of label, image and flags: flag bit 1 shows an entry when
        // nothing can be resumed and bit 2 when something can. loadExtraEntries returns null, so
        // none are added.
        if ((extraEntries = loadExtraEntries()) != null)
        {
            for (int i = 0; i < extraEntries.size() / 3; i++)
            {
                int entryFlags = ((Integer) extraEntries.elementAt(i * 3 + 2)).intValue();
                if ((!resumable && (entryFlags & 1) == 1) || (resumable && (entryFlags & 2) == 2))
                {
                    mainMenu.append((String) extraEntries.elementAt(i * 3),
                            (Image) extraEntries.elementAt(i * 3 + 1));
                }
            }

        }
        // commandAction compares the chosen string with these label fields by ==, so the entries
        // must be appended with the very same String objects.
        mainMenu.append(helpLabel, images[1]);
        mainMenu.append(optionsLabel, images[2]);
        mainMenu.append(scoresLabel, images[3]);
        mainMenu.append(aboutLabel, images[1]);
        mainMenu.append(exitLabel, images[4]);
        mainMenu.setCommandListener(this);
        if (menuCommand != null)
        {
            mainMenu.addCommand(menuCommand);
        }
    }

    public final Vector loadExtraEntries()
    {
        return null;
    }
    final Image tryLoadImage(int imageId) {
        try
        {
            return loadImage(imageId);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    public final void showConfirmForm() {
        this.showDisplayable(confirmForm);
    }
    public final void showRecordList()
    {
        Form form = new Form(game.loadCachedText(0x1));
        StringBuffer stringbuffer = new StringBuffer();
        // Lists the first game.listedCount records with 1-based ranks, for example "1. name 500".
        for (int i = 0; i < game.listedCount; i++)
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
    public final void buildMessageForm(String s)
    {
        messageForm = new Form(game.loadCachedText(0x2));
        appendText(messageForm, s);
        messageForm.setCommandListener(this);
        messageForm.addCommand(backCommand);
    }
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
     * Moves item 0 to the end of messageForm and shows the form; with the single item that
     * buildMessageForm appends, the order stays the same.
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
     * Lists only present options, in index order, then the extra labels. setOptionState updates
     * row i for option i, so the row order must match checkedOptions; with only options 0 and 1
     * present it does.
     */
    public final void buildOptionList()
    {
        optionList = new List(game.loadCachedText(0x13), List.IMPLICIT);
        if (soundOption != -1)
        {
            optionList.append(game.loadCachedText(0x3), null);
        }
        if (musicOption != -1)
        {
            optionList.append(game.loadCachedText(0x4), null);
        }
        if (vibrationOption != -1)
        {
            optionList.append(game.loadCachedText(0x5), null);
        }
        if (fourthOption != -1)
        {
            optionList.append(game.loadCachedText(0x6), null);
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
        // Sets each row's icon from the current flags before the list is shown.
        applySettings(checkedOptions);
        showDisplayable(optionList);
    }
    public final void setOptionState(int i, boolean flag) {
        setSetting(i, flag);
        if (optionList != null)
        {
            String string = optionList.getString(i);
            Image menuIcons[] = getMenuImages();
            // Icon 6 marks a set option and icon 5 a cleared one.
            optionList.set(i, string, menuIcons[flag ? 6 : 5]);
        }
    }
    /**
     * handleBaseCommand runs first for every command, before any of the handling below.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Runs first, so the sound question and the cancel handling happen before anything below.
        handleBaseCommand(command, displayable);
        if (displayable == mainMenu)
        {
            // The chosen entry, later compared by identity with exitLabel.
            currentTitle = mainMenu.getString(mainMenu.getSelectedIndex());
        }
        // && binds tighter than ||: this fires when the exit entry is picked from the main menu,
        // or when the toggle command arrives while not resumable and appState is not 7.
        // appState is saved as the state to return to.
        if (displayable == mainMenu && currentTitle == exitLabel || command == toggleCommand && (!resumable && appState != 7))
        {
            previousState = appState;
            currentTitle = exitLabel;
            confirmForm.setTitle(exitLabel);
            showDisplayable(confirmForm);
            return;
        }
        // confirmForm serves both as the exit confirmation and as the new-game confirmation. Any command
        // other than exit cancels, and the title is restored so the form can be reused for a new game.
        if (displayable == confirmForm && currentTitle == exitLabel)
        {
            // Yes on the exit confirmation quits; any other command returns to the saved state.
            if (command == yesCommand)
            {
                shutdown();
                return;
            } else
            {
                gotoState(previousState);
                confirmForm.setTitle(game.loadCachedText(0x28));
                return;
            }

        }
        // Back and decline return to previousState on a new thread through startTask.
        if (command == backCommand || command == declineCommand)
        {
            startTask(previousState);
            return;
        }
        // Yes on confirmForm, when it is not an exit confirmation, starts a new game: resumable
        // becomes true and state 2 starts. Yes anywhere else goes to state 1.
        if (command == yesCommand)
        {
            if (displayable == confirmForm)
            {
                resumable = true;
                startTask(2);
            } else
            {
                gotoState(1);
            }
        }
        // Selecting an option row flips it; setOptionState also updates the game flags and the
        // row's icon.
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
            // Identity comparisons: the strings in the list are the label fields themselves.
            if (string == continueLabel)
            {
                startTask(2);
            } else
            if (string == newGameLabel)
            {
                previousState = 1;
                showConfirmForm();
            } else
            if (string == helpLabel)
            {
                startTask(4);
            } else
            if (string == scoresLabel)
            {
                startTask(3);
            } else
            if (string == aboutLabel)
            {
                startTask(5);
            } else
            if (string == optionsLabel)
            {
                startTask(6);
            } else
            if (string == exitLabel)
            {
                shutdown();
            }
        }
    }

    // 상태 전환을 별도 스레드에서 실행
    final void startTask(int targetState)
    {
        // The task travels in the thread's name, so each task thread keeps its own even when a
        // second call comes before it runs.
        new Thread(this, TASK_THREAD + targetState).start();
    }
    static final String TASK_THREAD = "task ";
    public final void run()
    {
        // run() has two roles: a thread made by startTask performs its one state change, and any
        // other thread runs the game loop.
        String name = Thread.currentThread().getName();
        if (name.startsWith(TASK_THREAD))
        {
            // The state number follows the "task " prefix, so a thread named "task 2" runs
            // gotoState(2).
            gotoState(Integer.parseInt(name.substring(TASK_THREAD.length())));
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
        // 12 frames per second.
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
            int width = stringWidth(text);

            // The confirmation line also holds " " plus text 0x184 after its question, so that
            // width is added.
            if (start == 0x29) {
                width += stringWidth(" " + getText(0x184));
            } else if (start == 0x16d) {
                // Level entries start with their number, counting from 1, and a space.
                width += stringWidth((i - start + 1) + " ");
            }

            if (width > widest) {
                widest = width;
            }
        }

        // Rounds up to whole 16-pixel tiles and adds two for the border: a widest line of 100
        // pixels gives 7 + 2 = 9 tiles, 144 pixels. Anything up to 96 pixels gives the 128-pixel
        // minimum.
        int tiles = widest / 16;
        if (widest % 16 != 0) {
            tiles++;
        }
        tiles += 2;
        return Math.max(tiles * 16, 0x80);
    }

    public final void setMapMode(int mode) {
        // Repeated calls with the same mode keep the existing panel; init sets -1 so the first
        // call always builds one.
        if (layerMode == mode) {
            return;
        }

        layerMode = mode;

        int width = 0;
        int height = 0;

        switch (mode) {
        // Mode 0 covers the whole screen in 16-pixel tiles at x 0.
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
            // Menu panels start one pixel past the left edge, fully hidden, and updateInput slides
            // them in; menuReady stays false until they arrive.
            layerX = -layerWidth - 1;
            menuReady = false;
            break;
        case 3:
            layerWidth = measureMenuWidth(0x16d, 0x16d + bestLevel);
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

        panelLayer = new MapLayer(width, height, panelTiles, 16, 16);
        // Menu panels sit 84 pixels down, the full-screen panel at the top.
        panelLayer.setPosition(layerX, mode != 0 ? 0x54 : 0);

        // A panel that fits with a 5-pixel margin stops at x 5; a wider one is centred.
        if (panelLayer.getWidth() + 5 < screenWidth) {
            layerTargetX = 5;
        } else {
            layerTargetX = (screenWidth - panelLayer.getWidth()) / 2;
        }

        // 테두리 타일: 모서리, 가장자리, 내부
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (row == 0) {
                    panelLayer.setCell(col, row,
                            col == 0 ? 3 : (col != width - 1 ? 5 : 4));
                } else if (row == height - 1) {
                    panelLayer.setCell(col, row,
                            col == 0 ? 1 : (col != width - 1 ? 7 : 2));
                } else {
                    panelLayer.setCell(col, row,
                            col == 0 ? 8 : (col != width - 1 ? 9 : 6));
                }
            }
        }
    }

    public final void setScreenKind(int kind) {
        // Switches to in-canvas state 0 first, which also picks the panel mode for the kind that
        // was shown before.
        enterScreenState(0);

        // previousKind is where the back entry, text 0xc, of the options and tip lists returns.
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
            if (kind == 1) {
                offset++;
            }

            // Kind 1 adds 0xe4 in front; updateInput handles it by returning to pausedState.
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

            // One entry per reached level, 0 up to bestLevel, plus the back entry.
            menuItems = new int[bestLevel + 2];
            for (int i = 0; i < bestLevel + 1; i++) {
                menuItems[i] = 0x16d + i;
            }
            menuItems[bestLevel + 1] = 0xc;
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
            // The confirmation always starts on no.
            confirmYes = false;
            setMapMode(5);

            menuItems = new int[1];
            menuItems[0] = 0x29;
            break;
        }
    }

        // The new panel has to slide in again before selections count.
        menuReady = false;
    }
    /**
     * Draws the panel, the optional title and only the entry under itemCursor, with a 12 by 12
     * arrow above and below it.
     */
    public final void paintOption(Graphics g) {
        panelLayer.paint(g);

        int offset = 0;

        if (menuTitle != null) {
            drawString(g, menuTitle, layerX + layerWidth / 2, 0x64, 1);
            offset = 0x10;
        }

        // Option entries add their on or off text, text 7 or 8, from the current game flags.
        if (menuItems[itemCursor] == 3) {
            String line = getText(0x3) + ": "
                    + getText(game.soundOn ? 0x7 : 0x8);
            drawString(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 4) {
            String line = getText(0x4) + ": "
                    + getText(game.musicOn ? 0x7 : 0x8);
            drawString(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 5) {
            String line = getText(0x5) + ": "
                    + getText(game.vibrationOn ? 0x7 : 0x8);
            drawString(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (menuItems[itemCursor] == 0x29) {
            String line = getText(0x29) + " "
                    + getText(confirmYes ? 0x184 : 0x185);
            drawString(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
        } else if (screenKind == 3) {
            // Level entries are numbered from 1; the back entry has no number.
            if (itemCursor == menuItems.length - 1) {
                drawString(g, getText(menuItems[itemCursor]),
                        layerX + layerWidth / 2, 0x74 + offset, 1);
            } else {
                String line = (itemCursor + 1) + " "
                        + getText(menuItems[itemCursor]);
                drawString(g, line, layerX + layerWidth / 2, 0x74 + offset, 1);
            }
        } else {
            drawString(g, getText(menuItems[itemCursor]),
                    layerX + layerWidth / 2, 0x74 + offset, 1);
        }

        // 위/아래 화살표 (스프라이트 시트에서 12x12 영역만 잘라 그림)
        g.setClip(layerX + layerWidth / 2 - 6,
                0x65 + offset,
                12,
                12);
        // Shifting the sheet left by 24 and by 36 puts frames 2 and 3 of the 12-pixel sheet into
        // the clip.
        g.drawImage(arrowSheet,
                layerX + layerWidth / 2 - 6 - 24,
                0x65 + offset, 0);
        g.setClip(layerX + layerWidth / 2 - 6,
                0x87 + offset,
                12,
                12);
        g.drawImage(arrowSheet,
                layerX + layerWidth / 2 - 6 - 36,
                0x87 + offset, 0);
    }


    /**
     * Menu logic for in-canvas state 0: moves itemCursor, slides the panel in and carries out the
     * selected entry. It runs once per frame from updateState.
     */
    public final void updateInput() {
        long keys = getHeldKeyBits();
        // Starts menu music 0xa1 while sound 0xa0, the loop init started, is current,
        // menuMusicPending is set and the canvas is visible.
        if (getCurrentSound() == 0xa0 && menuMusicPending && !canvasHidden) {
            playSoundLoop(0, 0xa1, -1, false);
        }

        // These flags are cleared every frame, so the music check above runs only on the first
        // frame after menuMusicPending is set.
        menuMusicPending = false;
        autoSpin = false;

        // Next-entry keys are the bits keyToMask gives to codes -2, -4, 56 and 54; the
        // previous-entry keys below use -1, -3, 50 and 52.
        if (animState == -1
                && menuReady
                && ((keys & 524288L) != 0L
                        || (keys & 131072L) != 0L
                        || (keys & 256L) != 0L
                        || (keys & 64L) != 0L)
                && inputReady) {
            inputReady = false;

            itemCursor++;

            if (screenKind == 5) {
                // The confirmation list has one entry, so the cursor wraps back to 0; each move
                // just flips yes and no.
                confirmYes = !confirmYes;
            }

            // Starts the menu music if none of the listed loops is playing, except during the
            // title state 7.
            if (!canvasHidden && screenState != 7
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

            if (!canvasHidden && screenState != 7
                    && getCurrentSound() != 0xa1
                    && getCurrentSound() != 0xa6
                    && getCurrentSound() != 0xa7
                    && getCurrentSound() != 0xa8) {
                playSoundLoop(0, 0xa1, -1, false);
            }

            playSoundLoop(1, 0xb5, 1, false);
        }

        // Wraps the cursor at both ends of menuItems.
        if (itemCursor < 0) {
        	itemCursor = menuItems.length - 1;
        } else if (itemCursor >= menuItems.length) {
        	itemCursor = 0;
        }

        // 메뉴 패널이 목표 위치까지 미끄러져 들어옴
        if (!menuReady) {
            // The panel moves 15 pixels a frame and stops at layerTargetX: a 144-pixel panel
            // starting at -145 reaches 5 in ten frames.
            if (layerX < layerTargetX) {
                layerX += 15;
                if (layerX > layerTargetX) {
                    layerX = layerTargetX;
                }
                panelLayer.setPosition(layerX, 0x54);
            }

            menuReady = layerX == layerTargetX;

            // centerX also moves 8 pixels a frame up to 160; menuReady only becomes true when both
            // have arrived.
            if (centerX < 0xa0) {
                centerX += 8;
                if (centerX < 0xa0) {
                    menuReady = false;
                }
            }
        }

            // Select keys are the bits for codes -5, 53 and -6.
            if (animState == -1
                    && ((keys & 1048576L) != 0L
                            || (keys & 32L) != 0L
                            || (keys & 32768L) != 0L)) {
                // While the key is still held from the last action nothing happens.
                if (!inputReady) {
                    return;
                }

                inputReady = false;

                playSoundLoop(1, 0xb6, 1, false);

                if (menuReady) {
                    if (screenKind == 0 || screenKind == 1) {
                        // In kind 1 (game in progress), the new-game entries go through the
                        // confirm screen, and chosenItem records what confirm should do. In kind 0
                        // they start at once. 0xdd sets playMode 0 and 0xdf sets playMode 2.
                        switch (menuItems[itemCursor]) {
                        // Text 0xa shows a text page built from texts 0xc9 and 0x2a and the MIDlet
                        // version, wrapped at 145 pixels, in state 5.
                        case 10:
                            setMapMode(0);
                            String legendText = getText(0xc9) + "\\" + getText(0x2a)
                                    + " " + game.getAppProperty("MIDlet-Version")
                                    + "\n(2005/05/11 13:03h)";
                            wrapText(legendText, 0x91);
                            enterScreenState(0x5);
                            listScroll = 0;
                            break;

                        // The level entry first opens the level list (kind 3) and keeps its id in
                        // chosenItem for a later confirmation.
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
                            playMode = 2;
                            savedPlayMode = playMode;
                            animOffset = -16;
                            animState = 0;
                            nextScreenState = 3;
                            gameStarted = true;
                            break;

                        case 0xdd:
                            if (screenKind == 1) {
                                chosenItem = menuItems[itemCursor];
                                setScreenKind(5);
                                break;
                            }
                            playMode = 0;
                            savedPlayMode = playMode;
                            animOffset = -16;
                            animState = 0;
                            nextScreenState = 3;
                            gameStarted = true;
                            break;

                        // Opens the catalogue in state 6; openCatalogue keeps screenState so the
                        // catalogue can return to it.
                        case 0xe1:
                            openCatalogue();
                            break;

                        // Opens the kind-4 list; its back entry returns to this menu through
                        // previousKind.
                        case 0xe0:
                            nextScreenState = 0;
                            setScreenKind(4);
                            break;

                        case 0xe2:
                            setMapMode(0);
                            String helpText = getText(0xc8) + "\\" + getText(0xc7);
                            wrapText(helpText, 0x91);
                            enterScreenState(0x5);
                            listScroll = 0;
                            break;

                        // Score tables, starting with table 0, in state 9.
                        case 0xe6:
                            showScoreTable(0);
                            enterScreenState(9);
                            break;

                        case 0xe4:
                            // Difficulty 3 is set by the kind-4 entries. Whatever the branch,
                            // playMode ends up equal to savedPlayMode before returning to state
                            // pausedState.
                            if (playMode == 3 && pausedState == 1) {
                                playMode = savedPlayMode;
                                levelChoice = previousLevel;
                                animOffset = screenHeight / 2 - 32 - 16;
                                animState = 2;
                            } else if (playMode == 3) {
                                playMode = savedPlayMode;
                            }
                            playMode = savedPlayMode;
                            enterScreenState(pausedState);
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
                        // itemCursor doubles as the option index here, since sound and music are
                        // the first two entries of this list.
                        case 3:
                            setOptionState(itemCursor, !game.soundOn);
                            stopSounds();
                            saveOptions();
                            break;

                        // The music loop starts right away when music is turned on.
                        case 4:
                            setOptionState(itemCursor, !game.musicOn);
                            stopSounds();
                            if (game.musicOn) {
                                playSoundLoop(0, 0xa1, -1, false);
                            }
                            saveOptions();
                            break;

                        case 5:
                            setOptionState(itemCursor, !game.vibrationOn);
                            saveOptions();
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
                        // Entries 382 to 385 start stages 11 to 14 in playMode 3, keeping the
                        // current levelChoice in previousLevel so 0xe4 can restore it.
                        if (menuItems[itemCursor] >= 382 && menuItems[itemCursor] <= 385) {
                            animOffset = -16;
                            animState = 0;
                            previousLevel = levelChoice;
                            playMode = 3;
                            levelChoice = menuItems[itemCursor] - 382 + 11;
                            return;
                        }

                        if (menuItems[itemCursor] == 12) {
                            setScreenKind(previousKind);
                            return;
                        }
                    } else if (screenKind == 3) {
                        // If a game is running, the picked level index waits in pendingIndex until
                        // the confirm screen copies it to levelNumber.
                        if (menuItems[itemCursor] != 12) {
                            pendingIndex = itemCursor;
                            if (gameStarted) {
                                setScreenKind(5);
                                return;
                            }

                            animOffset = -16;
                            animState = 0;
                            playMode = 1;
                            savedPlayMode = playMode;
                            nextScreenState = 2;
                            levelNumber = pendingIndex;
                            gameStarted = true;
                            return;
                        }

                        // The back entry returns to the main list for whether a game is running.
                        if (menuItems[itemCursor] == 12) {
                            setScreenKind(gameStarted ? 1 : 0);
                            return;
                        }
                    } else if (screenKind == 5) {
                        // No returns to the main list for the current game state.
                        if (!confirmYes) {
                            setScreenKind(gameStarted ? 1 : 0);
                            return;
                        }

                        if (chosenItem == 0xdd) {
                            playMode = 0;
                            savedPlayMode = playMode;
                            animOffset = -16;
                            animState = 0;
                            nextScreenState = 3;
                            gameStarted = true;
                            return;
                        }

                        if (chosenItem == 0xdf) {
                            playMode = 2;
                            savedPlayMode = playMode;
                            animOffset = -16;
                            animState = 0;
                            nextScreenState = 3;
                            gameStarted = true;
                            return;
                        }

                        if (chosenItem == 0xde) {
                            animOffset = -16;
                            animState = 0;
                            playMode = 1;
                            savedPlayMode = playMode;
                            nextScreenState = 2;
                            levelNumber = pendingIndex;
                            gameStarted = true;
                            return;
                        }

                        // Yes to the reset entry clears saved progress, stores the options and
                        // returns to the main list.
                        if (chosenItem == 0x189) {
                            resetSavedData();
                            saveOptions();
                            setScreenKind(0);
                            return;
                        }

                        // Yes to exit quits, stopping any sound first.
                        if (chosenItem == 0xe3) {
                            score = 0;
                            if (getCurrentSound() != -1) {
                                stopSounds();
                            }
                            shutdown();
                        }
                    }
                } else {
                    // 애니메이션 도중 선택 키: 즉시 완료
                    menuReady = true;
                    layerX = layerTargetX;
                    panelLayer.setPosition(layerX, 0x54);
                    centerX = 0xa0;
                }
        }
    }


    public int                      clipWidth;
    public int                      clipX;
    public int                      clipY;
    public boolean                  ready;
    static boolean                  soundOff;
    public Image                    screenBuffer;
    boolean                         redrawPending;
    int                             frameX;
    int                             frameY;
    int                             frameWidth;
    int                             frameHeight;
    int                             paintX;
    int                             paintY;
    int                             paintAnchor;
    int                             scrollSpeed;
    int                             scrollTarget;
    int                             scrollStep;
    static final int                spriteWidths[] = {32, 32, 24};
    MapLayer                        board;
    MapLayer                        previewColumns[];
    MapLayer                        columnLayers[];
    Image                           tileImage;
    Image                           bgImageNight;
    Image                           bgImageDay;
    Image                           frameImageAlt;
    Image                           debrisImage;
    Image                           charImage;
    Image                           digitImage;
    Image                           cellImage;
    Image                           pictureTileImage;
    Image                           stageImages[];
    Image                           speechBoxImage;
    Image                           scrollArrowImage;
    Image                           backgroundTile;
    Image                           headerFramesImage;
    Image                           bodyImage;
    Image                           borderImage;
    Image                           bottomBar;
    Image                           highlightImage;
    Image                           screenOverlayImage;
    Image                           flashImage;
    AnimatedSprite                  debrisSprite;
    AnimatedSprite                  blockSprite;
    AnimatedSprite                  flyer;
    AnimatedSprite                  effectTemplate;
    AnimatedSprite                  orbitSprite;
    AnimatedSprite                  bossSprite;
    AnimatedSprite                  gaugeSprite;
    AnimatedSprite                  explosionSprite;
    AnimatedSprite                  mascot;
    AnimatedSprite                  sceneSprites[];
    AnimatedSprite                  glow;
    AnimatedSprite                  countdown;
    AnimatedSprite                  bonusSprite;
    AnimatedSprite                  intro;
    AnimatedSprite                  ambientEffect;
    AnimatedSprite                  burstSprite;
    Vector                          clearDebris;
    Vector                          bubbles;
    Vector                          effectList;
    Vector                          bonusPatterns;
    Vector                          items;
    String                          fontChars;
    String                          glyphSet;
    byte                            grid[][];
    byte                            nextPieces[][];
    byte                            hitMarks[][];
    byte                            matchRows[];
    byte                            blockerRows[];
    byte                            columnFallOrder[];
    byte                            charTrim[];		// pixels trimmed from each font glyph
    byte                            levelTimes[];
    byte                            helpPictureCells[];
    byte                            bonusQueueIds[];
    byte                            bonusQueueLevels[];
    byte                            queueHead;
    byte                            queueTail;
    byte                            queueCount;
    short[]                         columnFallOffsets;
    int                             progress;
    int                             energyTarget;
    int                             baseLayer;
    int                             orbitLayer;
    int                             blockerBurstLayer;
    int                             explosionLayer;
    int                             clearQueue[];
    int                             clearedCount;
    int                             clearQueueIndex;
    int                             wildTile;
    int                             previewWildTiles[];
    int                             columnWildTiles[];
    int                             landFlashTiles[];
    int                             landFlashStep;
    int                             comboStep;
    int                             previewSlide;
    int                             chainDepth;
    int                             shownChain;
    int                             clearTotal;
    int                             baseLevel;
    int                             levelPieces;
    int                             streak;
    int                             lastState;
    int                             patternsUnlocked;
    int                             drainInterval;
    int                             spinCount;
    int                             selectedColumn;
    int                             catalogueUnlocked;
    int                             sceneStep;
    int                             tipTitleId;
    int                             levelData[];
    int                             aimX;
    int                             panelTop;
    int                             listHeight;
    int                             spriteX[];
    int                             spriteTargetX[];
    int                             spriteSequence[];
    int                             spriteActions[];
    int                             loadSteps;
    int                             headerY;
    int                             bottomScroll;
    int                             headerFrame;
    int                             bottomScrollIndex;
    int                             titleTimer;
    int                             titleSlideSpeed;
    int                             particleTimer;
    int                             bonusCount;
    int                             bonusStep;
    int                             ringRadii[];
    int                             burstRadius;
    int                             ambientDelay;
    int                             previewSlots[][];
    long                            countdownStart;
    long                            fountainStartTime;
    long                            bottomRowTimer;
    long                            feverTimeLeft;
    long                            columnFallStart;
    long                            actionTimer;
    long                            lastFrameMs;
    boolean                         newPieceDue;
    boolean                         bonusShown;
    boolean                         resultPending;
    boolean                         resultShown;
    boolean                         bonusActive;
    boolean                         allAligned;
    boolean                         cursorAtTop;
    boolean                         resourcesReady;
    boolean                         textShown;
    boolean                         achievementDirty;
    boolean                         hurryShown;
    boolean                         newPatternUnlocked;
    boolean                         aiActive;
    boolean                         boardLocked;
    boolean                         keepState;
    boolean                         finished;
    boolean                         inputBlocked;

    /**
     * Sets the in-canvas scene. States 2 and 1 load a level or tip script through startStage,
     * state 0 shows the menu panel for the current kind, and the list and text states use the
     * full-screen panel.
     */
    public final void enterScreenState(int newScreenState)
    {
        screenState = newScreenState;
        if(screenState == 2)
        {
            animState = 2;
            sceneStep = 0;
            // States 2 and 1 reset sceneStep so startStage reloads the stage data. State 2 uses
            // levelNumber - 1 and state 1 uses levelChoice.
            startStage(false, levelNumber - 1);
        }
        if(screenState == 1)
        {
            animState = 2;
            sceneStep = 0;
            startStage(false, levelChoice);
        }
        if(screenState == 0)
        {
            menuOffset = 0;
            if((screenKind == 0 || screenKind == 1) && layerMode != 1)
                setMapMode(1);
            else
            if(screenKind == 2 && layerMode != 2)
                setMapMode(2);
            else
            if(screenKind == 3 && layerMode != 3)
                setMapMode(3);
        }
        // States 5, 6, 8 and 9 show text or lists on the full-screen panel.
        if((screenState == 6 || screenState == 5 || screenState == 8 || screenState == 9) && layerMode != 0)
            setMapMode(0);
    }

    /**
     * Key press entry point, called from keyPressed through handleKeyDown with the pressed key's
     * mask.
     */
    public final void handleInput(long l)
    {
        // While inputBlocked is set, the 0x4000 key is ignored entirely.
        if((l & 0x4000L) != 0L && inputBlocked)
            return;
        // The 0x4000 key also stops any border animation.
        if((l & 0x4000L) != 0L)
            animState = -1;
        // On playMode 1 past level 10, this key only sets autoSpin while in state 2, and nothing
        // else handles it.
        if(playMode == 1 && levelNumber >= 11 && (l & 0x4000L) > 0L && screenState == 2)
        {
            autoSpin = true;
            return;
        }
        if(getScreenState() == 2 && loaded && screenState != 7 && ((l & 0x4000L) > 0L || (l & 0x2000L) > 0L))
        {
            gotoState(8);
            return;
        }
        // Only after loadGame has finished, and outside the title state 7, do other keys reach
        // handleKeyAction.
        if(loaded && screenState != 7)
            handleKeyAction(l);
    }

    /**
     * Routes a state request. Requests 1, 8 and 3 are set up as in-canvas menu scenes and then
     * turned into host state 2, so the canvas stays on screen; other requests go to
     * setLabelCommand and changeState directly.
     */
    public final void gotoState(int requestedState)
    {
        int hostState = getScreenState();
        canvasCurrent = true;
        // A request for 8 from any state outside this list only updates the label command. canvasCurrent is
        // already set by then.
        if(screenState != 3 && screenState != 2 && screenState != 6 && screenState != 9 && screenState != 1 && screenState != 5 && screenState != 8 && requestedState == 8)
        {
            // setLabelCommand(2) leaves the commands alone and calls changeState(2).
            setLabelCommand(2);
            return;
        }
        if(requestedState == 1 || requestedState == 8 || requestedState == 3)
        {
            // A request equal to the current host state sets up nothing but still ends in state 2.
            if(hostState == requestedState);
            else
            if(requestedState == 1)
            {
                setScreenKind(0);
                if(hostState == 7)
                    enterScreenState(7);
                // playMode -1 marks that no game mode is chosen on the title menu.
                playMode = -1;
            } else
            if(requestedState == 8)
            {
                // Pausing from a game scene saves it in pausedState for the return entry 0xe4;
                // from a tip scene in a started game it returns to the tip only when keepState is
                // set, and to game state 3 otherwise.
                if(screenState != 0 && screenState != 6 && screenState != 5 && screenState != 1 && screenState != 8 && screenState != 9)
                {
                    pausedState = screenState;
                } else
                if(gameStarted && screenState == 1)
                    if(keepState)
                        pausedState = screenState;
                    else
                        pausedState = 3;
                setScreenKind(gameStarted ? 1 : 0);
            } else
            if(requestedState == 3)
            {
                // The score tables open at the table of the current playMode.
                showScoreTable(playMode);
                enterScreenState(9);
            }

            requestedState = 2;
        }
        setLabelCommand(requestedState);
    }

    /**
     * Acts on a keypad sequence found in keyPressed: 0 clears the grid, 1 starts the border
     * animation in state 3 of playMode 1, 2 raises bestLevel to 10 and saves it, 3 queues bonus 1
     * at level 1.
     */
    public final void applyCode(int codeIndex)
    {
        if(codeIndex == 0)
            clearGrid();
        if(codeIndex == 1 && playMode == 1 && screenState == 3)
            animState = 0;
        if(codeIndex == 2)
        {
            bestLevel = 10;
            patternsUnlocked = bestLevel;
            saveProgress();
        }
        if(codeIndex == 3)
            queueBonus(1, 1);
    }

    /**
     * Called between resource loads: redraws the screen and, in the title state 7, advances the
     * title animation by the real time since the previous call, so it keeps moving while loading
     * holds up the loop.
     */
    public final void tick()
    {
        long l = 0L;
        // Counts loads; paintPlayfield draws loadSteps out of 48 as the bar while it is not
        // negative.
        loadSteps++;
        if(screenState == 7)
        {
            l = System.currentTimeMillis();
            updateTitle(l - lastFrameMs, false);
        }
        redraw();
        if(screenState == 7)
            lastFrameMs = l;
    }

    /**
     * Loads title resources and sets the starting values for the title. It runs once from gameLoop
     * in state 7, and the time it takes ends up in elapsedMillis.
     */
    public final void init() throws IOException
    {
        long l = System.currentTimeMillis();
        loaded = false;
        stopped = false;
        inputBlocked = false;
        menuMusicPending = true;
        // Sound 160 loops until stopped, and its slot is released when it is stopped; state 0
        // stops it once the menu appears.
        playSoundLoop(-1, 160, -1, true);
        clearDebris = new Vector();
        bubbles = new Vector();
        effectList = new Vector();
        bonusPatterns = new Vector();
        items = new Vector();
        // Random numbers are seeded from the start time.
        HighScoreMidlet.setRandomSeed(l);
        resourcesReady = false;
        setLoadProgress(0);
        loadCoreImages();
        loadTitleImages();
        mascot = AnimatedSprite.load(this, 134);
        sceneSprites = new AnimatedSprite[3];
        for(int i = 0; i < 3; i++)
            sceneSprites[i] = AnimatedSprite.load(this, 136 + i);

        readProgress();
        headerY = 69;
        bottomScroll = 109;
        headerFrame = -1;
        bottomScrollIndex = -1;
        titleTimer = 0;
        
        centerX = screenWidth / 2;
        
        titleSlideSpeed = 0;
        particleTimer = 120;
        // -1 differs from every mode, so the next setMapMode always builds a panel.
        layerMode = -1;
        // -1 hides the load bar until loadGame starts counting.
        loadSteps = -1;
        inputReady = true;
        game.initCache(50, 25);
        // fontChars gives the glyph order of drawString's font and glyphSet that of drawText's.
        fontChars = getText(386);
        glyphSet = getText(377);
        // Five colours by 12 visible rows of match bits, filled by resolveMatches; matchRows and
        // blockerRows hold one column mask per grid row.
        hitMarks = new byte[5][12];
        matchRows = new byte[15];
        blockerRows = new byte[15];
        elapsedMillis = System.currentTimeMillis() - l;
    }

    public final void loadCoreImages()
    {
        try
        {
            charTrim = HighScoreMidlet.readBytes(132);
            fontImage = loadImage(24);
            blockSprite = new AnimatedSprite(loadImage(31), 8, 8);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void loadTitleImages() {
        try {
            bodyImage = loadImage(54);
            // Each tick redraws the title between two loads.
            tick();

            headerImage = loadImage(55);
            tick();
            headerFramesImage = loadImage(56);
            tick();
            backgroundTile = loadImage(57);
            tick();
            footerImage = loadImage(58);
            tick();
            panelTiles = loadImage(25);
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

            speechBoxImage = loadImage(44);
            tick();
            scrollArrowImage = loadImage(60);
            tick();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

	/**
	 * Loads board graphics and builds the board, preview and column layers, all on the 16-pixel
	 * tiles of image 16.
	 */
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
            // 7 columns by 15 rows; rows 0 to 2 lie above the visible field.
            board = new MapLayer(7, 15, tileImage, 16, 16);
            ((TiledLayer) board).createAnimatedTile(14);
            wildTile = ((TiledLayer) board).createAnimatedTile(6);
            landFlashTiles = new int[5];
			for (int i = 1; i < 6; i++) {
                // Landing-flash animated tile k starts on static tile k, for k from 1 to 5.
                landFlashTiles[i - 1] = ((TiledLayer) board).createAnimatedTile(i);
            }
			// When a grid already exists, the board is redrawn from it.
			if (grid != null) showGrid(false);
            
            // Three one-by-three layers for the next pieces, each with its own animated wild tile.
            previewColumns = new MapLayer[3];
            previewWildTiles = new int[3];
            
            for (int i = 0; i < previewColumns.length; i++) {
                previewColumns[i] =
                        new MapLayer(1, 3, tileImage, 16, 16);
                previewWildTiles[i] =
                        ((TiledLayer) previewColumns[i]).createAnimatedTile(6);
                if (nextPieces != null && nextPieces[i] != null) {
                    for (int j = 0; j < 3; j++) {
                        ((TiledLayer) previewColumns[i]).
                                setCell(0, j, (((int) nextPieces[i][j]) == 6)
                                ? previewWildTiles[i] : (int) nextPieces[i][j]);
                    }
                }
            }
            // One 15-row column layer per grid column, used while the columns fall away in
            // resetBoard and updateColumnFall.
            columnLayers = new MapLayer[7];
            columnWildTiles = new int[7];
            for (int i = 0; i < 7; i++) {
                columnLayers[i] = new MapLayer(1, 15, tileImage, 16, 16);
                columnWildTiles[i] = ((TiledLayer) columnLayers[i]).createAnimatedTile(6);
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
            debrisImage = loadImage(21);
            tick();
            debrisSprite = new AnimatedSprite(debrisImage, 8, 8);
            tick();
            cursorImage = loadImage(22);
            tick();
            gaugeSprite = new AnimatedSprite(loadImage(23), 12, 54);
            tick();
            frameImageAlt = loadImage(26);
            tick();
            frameImage = loadImage(71);
            tick();
            bossSprite = new AnimatedSprite(loadImage(27), 20, 62);
            tick();
            barImage = loadImage(32);
            tick();
            highlightImage = loadImage(61);
            tick();
            screenOverlayImage = loadImage(63);
            tick();
            arrowImage = loadImage(65);
            tick();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads everything the game needs, ticking the load bar between steps, then sets loaded. It is
     * called from updateTitle when the title slide ends or a key is pressed.
     */
    public final void loadGame() {
        lastFrameMs = System.currentTimeMillis();
        loadSteps = 0;
        // Without headerFramesImage, paintPlayfield draws the single headerImage.
        headerFramesImage = null;
        try
        {
            // Allocated before loadTiles so the board can be drawn from it.
            grid = new byte[15][7];
            loadTiles();
            loadExtraImages();
            pictureTileImage = loadImage(38);
            tick();
            arrowSheet = loadImage(52);
            tick();
            borderImage = loadImage(47);
            tick();
            flashImage = loadImage(30);
            tick();
            flyer = AnimatedSprite.load(this, 128);
            tick();
            orbitSprite = AnimatedSprite.load(this, 129);
            tick();
            effectTemplate = AnimatedSprite.load(this, 130);
            tick();
            explosionSprite = AnimatedSprite.load(this, 133);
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
            ambientEffect = AnimatedSprite.load(this, 127);
            ambientEffect.setVisible(false);
            ambientDelay = 2500 + HighScoreMidlet.nextRandom(2500);
            tick();
            burstSprite = AnimatedSprite.load(this, 126);
            burstSprite.setVisible(false);
            burstRadius = 30;
            tick();
            // Three effect layers; blockerBurstLayer, orbitLayer and explosionLayer are their
            // indexes in layerList.
            blockerBurstLayer = addLayer();
            orbitLayer = addLayer();
            explosionLayer = addLayer();
            // Room for every visible cell, 12 rows by 7, stored as col + row * 7.
            clearQueue = new int[84];
            clearQueueIndex = -1;
            clearedCount = -1;
            tick();
            // records: 16-bit id, three bytes, payload length, payload
            byte data[] = HighScoreMidlet.readBytes(131);
			byte payloadLength = 0;
            int i = 0;
            for(; i < data.length; i += payloadLength)
            {
                int id = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                byte shapeType = data[i++];
                byte shapeWidth = data[i++];
                byte shapeColor = data[i++];
                payloadLength = data[i++];
                byte payload[] = new byte[payloadLength];
                System.arraycopy(data, i, payload, 0, payloadLength);
                bonusPatterns.addElement(new TileInfo(this, id, shapeType, shapeWidth, shapeColor, payloadLength, payload));
            }

            tick();
            helpPictureCells = HighScoreMidlet.readBytes(159);
            tick();
            int values[] = HighScoreMidlet.readIntArray(125);
            previewSlots = new int[values.length / 2][2];
            // Four slots are filled; paintGame reads slots 0 to 3 and slides each of the three
            // preview columns from slot i + 1 towards slot i.
            for(int i1 = 0; i1 < 4; i1++)
            {
                previewSlots[i1][0] = values[2 * i1];
                previewSlots[i1][1] = values[2 * i1 + 1];
            }

            tick();
            columnFallOrder = new byte[7];
            columnFallOffsets = new short[7];
            loadSteps = -1;
            animState = -1;
            keepState = false;
            ringRadii = new int[3];
            // Writes progress and options once the resources are in place.
            saveProgress();
            saveOptions();
            resourcesReady = true;
        }
        catch(Exception exception)
        {
            // A failed load returns with loaded false, so handleInput keeps ignoring keys.
            return;
        }
        loaded = true;
    }

    public final void openCatalogue()
    {
        lastState = screenState;
        enterScreenState(6);
        catalogueUnlocked = playMode == 1 ? patternsUnlocked : bestLevel;
        // With no rank the cursor goes to 9. Otherwise newPatternUnlocked selects the highest rank reached
        // and a plain retry starts at 0. newPatternUnlocked is consumed afterwards.
        showCatalogueEntry(catalogueUnlocked > 0 ? ((newPatternUnlocked) ? catalogueUnlocked - 1 : 0) : 9);
        newPatternUnlocked = false;
    }

    /**
     * Builds the lines of score table tableIndex as "1. name score", separated by backslashes,
     * which wrapText treats as line breaks; an empty table shows text 392.
     */
    public final void showScoreTable(int tableIndex)
    {
        String s = "";
        listScroll = 0;
        for(int j = 0; j < HighScoreMidlet.entryCounts[tableIndex]; j++)
            s = s + (j + 1) + ". " + HighScoreMidlet.entryNames[tableIndex][j] + " " + HighScoreMidlet.entryScores[tableIndex][j] + "\\";

        if(HighScoreMidlet.entryCounts[tableIndex] == 0)
            s = getText(392);
        scoreTableIndex = tableIndex;
        wrapText(s, 145);
    }

    /**
     * Starts a game or the next level: clears queues, timers, effects and the grid, deals new
     * preview pieces, and resets energy and speed for the mode.
     */
    public final void resetLevel(boolean freshStart)
    {
        baseLevel = 1;
        previewSlide = -1;
        comboStep = -1;
        bonusQueueIds = new byte[20];
        bonusQueueLevels = new byte[20];
        queueHead = 0;
        queueTail = 0;
        queueCount = 0;
        countdownStart = -1L;
        chainDepth = 0;
        fountainStartTime = -1L;
        bonusTime = -1L;
        newPieceDue = true;
        progress = 0;
        energyTarget = progress;
        streak = 0;
        columnFallStart = -1L;
        resultShown = false;
        resultPending = false;
        clearTotal = 0;
        levelPieces = 0;
        landFlashStep = -1;
        selectedColumn = -1;
        actionTimer = 0L;
        clearQueueIndex = -1;
        clearedCount = -1;
        bonusActive = false;
        // Modes other than 1 go straight to game state 3; mode 1 shows its level scene through
        // advanceLevel.
        if(playMode != 1)
            enterScreenState(3);
        clearGrid();
        // nextPieces is replaced, so the previews are refilled by resetNextBlocks right after.
        nextPieces = new byte[3][3];
        pieceCells = new byte[3];
        resetNextBlocks();

        spinCount = 0;
        // Energy starts at 50 in every mode; in mode 1 advanceLevel lowers it.
        progress = 50;
        energyTarget = 50;
        drainInterval = 3000;
        bonusCount = 0;
        toppedOut = false;
        newPatternUnlocked = false;
        // On playMode 1, advanceLevel overwrites the progress, energyTarget and roundTime set
        // above, and it can change the state.
        if(playMode == 1)
            advanceLevel();
        else
        if(playMode == 2)
            patternsUnlocked = bestLevel;
        // On playMode 1 the score carries over between levels unless freshStart is set.
        if(freshStart || playMode != 1)
            score = 0;
        // Applies the speed for the mode, level and slow bonus.
        updateDropInterval();
        mascot.setSequence(0);
        mascot.setPosition(138, 160);
        aiActive = true;
        boardLocked = false;
        glow.setVisible(false);
        countdown.setVisible(false);
        bonusSprite.setVisible(false);
        ambientEffect.setVisible(false);
        intro.setVisible(false);
        burstSprite.setVisible(false);
        ambientDelay = 2500 + HighScoreMidlet.nextRandom(2500);
        bonusStep = 0;
        clearDebris.removeAllElements();
        bubbles.removeAllElements();
        effectList.removeAllElements();
        clearLayer(orbitLayer);
        clearLayer(blockerBurstLayer);
        clearLayer(explosionLayer);
        bonusShown = false;
        achievementDirty = false;
        bottomRowTimer = 0L;
        feverTimeLeft = 0L;
        hurryShown = false;
        finished = false;
    }

    /**
     * Deals three new previews and draws them, wild cells with each column's own animated tile.
     */
    public final void resetNextBlocks()
    {
        for(int i = 0; i < 3; i++)
        {
            nextPieces[i] = randomPattern();
            if(previewColumns != null)
            {
                for(int j = 0; j < 3; j++)
                    previewColumns[i].setCell(0, j, nextPieces[i][j] == 6 ? previewWildTiles[i] : nextPieces[i][j]);

            }
        }
    }

    /**
     * Moves to the next level in mode 1 and opens its scene. From level 11 up it returns right
     * after the scene starts.
     */
    public final void advanceLevel()
    {
        levelNumber++;
        newPatternUnlocked = levelNumber >= 2;
        progress = 50 - levelNumber * 2;
        energyTarget = 50 - levelNumber * 2;
        // enterScreenState(2) runs startStage with levelNumber - 1, so the level's stage data is loaded
        // before its time and record are set.
        if(levelNumber < 11)
            enterScreenState(2);
        else
        if(levelNumber >= 11)
        {
            enterScreenState(2);
            return;
        }
        // levelTimes holds tenths of a second per energy point: a value of 30 drains one point
        // every 3000 ms. Levels above 10 use entry 9.
        drainInterval = levelTimes[levelNumber <= 10 ? levelNumber - 1 : 9] * 100;
        patternsUnlocked = levelNumber - 1;
        // bestLevel only rises, and only below 10, and it is saved when it does.
        if(patternsUnlocked > bestLevel && patternsUnlocked < 10)
        {
            bestLevel = (byte)patternsUnlocked;
            saveProgress();
        }
    }

    /**
     * Runs the scene script of level index. On the first call it reads the script and places the
     * three sprites, and each call then moves to the next step. Returns false when the steps are
     * used up.
     */
    public final boolean startStage(boolean fromKey, int index) {
        int speakerIndex;

        if (fromKey) {
            inputReady = false;
        }
        if (sceneStep == 0) {
            spriteX = new int[3];
            spriteTargetX = new int[3];
            spriteSequence = new int[3];
            spriteActions = new int[3];
            textShown = false;
            levelChoice = index;
            // Script layout: [0] stage image, [1] step count, [2..7] three pairs of start x in
            // percent of screenWidth and sequence, then one 11-value record per step from index 8:
            // text id, speaker, and three triples of target x percent, resting sequence and action
            // sequence.
            levelData = HighScoreMidlet.readIntArray(144 + index);
            tipTitleId = (levelChoice >= 11 && levelChoice <= 14)
                    ? (382 + (levelChoice - 11)) : -1;
            for (int i1 = 0; i1 < 3; i1++) {
                spriteX[i1] = (screenWidth * levelData[2 + (i1 * 2) + 0]) / 100;
                spriteTargetX[i1] = (spriteX[i1] * screenWidth) / 100;
                spriteSequence[i1] = levelData[2 + (i1 * 2) + 1];
                sceneSprites[i1].setSequence(spriteSequence[i1]);
                sceneSprites[i1].setPosition(spriteX[i1], 129 - sceneSprites[i1].getFrameHeight());
            }
        }
        sceneStep++;
        // Steps run from 1 to levelData[1]. Once they are used up this returns false until
        // enterScreenState resets sceneStep to 0.
        if (sceneStep > levelData[1]) {
            return false;
        }
        speakerIndex = levelData[8 + ((sceneStep - 1) * 11) + 1];
        // A negative speaker puts the panel at the top; its absolute value minus one picks the
        // sprite the pointer aims at.
        cursorAtTop = speakerIndex < 0;
        speakerIndex = Math.abs(speakerIndex) - 1;
        // textShown stays true once any earlier step had text.
        textShown = textShown || (sceneStep >= 2
                && (levelData[8 + ((sceneStep - 2) * 11) + 0] != -1));
        int textId = levelData[8 + ((sceneStep - 1) * 11) + 0];
        // A negative text id shows an empty panel.
        wrapText((textId >= 0) ? getText(textId) : "", 144);
        // Panel height: lines times 16 plus 12 when they fit, else the full 64 at the top or 80 at
        // the bottom. Two lines at the bottom give 2 * 16 + 12 = 44.
        listHeight = ((items.size()
                < (((cursorAtTop) ? 64 : 80) - 12) / 16)
                ? ((items.size() * 16) + 12) : ((cursorAtTop) ? 64 : 80));
        for (int i1 = 0; i1 < 3; i1++) {
            spriteTargetX[i1] = (screenWidth * levelData[8 + ((sceneStep - 1) * 11)
                    + (i1 * 3) + 0 + 2]) / 100;
            spriteSequence[i1] = levelData[8 + ((sceneStep - 1) * 11)
                    + (i1 * 3) + 1 + 2];
            spriteActions[i1] = levelData[8 + ((sceneStep - 1) * 11)
                    + (i1 * 3) + 2 + 2];
        }
        // This aims at the horizontal centre of target sprite speakerIndex. For speakerIndex = 2, the width is 24, so
        // the offset is 12.
        aimX = spriteTargetX[speakerIndex] + (spriteWidths[speakerIndex] / 2);
        allAligned = spriteTargetX[speakerIndex] == spriteX[speakerIndex];
        // A bottom panel ends at y 84, so a 44-pixel panel starts at 40.
        panelTop = (cursorAtTop) ? 134
                : (4 + ((cursorAtTop) ? 64 : 80)) - listHeight;
        listScroll = 0;
        return true;
    }

    /**
     * Each cell is nextRandom(min(5, 4 + baseLevel / 3)) + 1, so the colour range widens once
     * baseLevel reaches 3; three equal colours are rolled again.
     */
    public final byte[] randomPattern()
    {
        byte pattern[] = new byte[3];
        do
        {
            for(int i = 0; i < pattern.length; i++)
                pattern[i] = (byte)(HighScoreMidlet.nextRandom(Math.min(5, 4 + baseLevel / 3)) + 1);

        } while(pattern[0] == pattern[1] && pattern[0] == pattern[2]);
        // The middle cell may become wild, value 6. The threshold is clearTotal - 1, so more match
        // passes since the last pattern make it likelier; clearTotal is then reset.
        if(HighScoreMidlet.nextRandom(6) < clearTotal - 1)
            pattern[1] = 6;
        clearTotal = 0;
        return pattern;
    }

	/**
	 * Draws with the fixed 8 by 12 font in charImage, ten glyphs per row, found by position in
	 * glyphSet. Graphics.RIGHT ends the text at x and HCENTER centres it on x.
	 */
	public final void drawText(Graphics graphics, String s, int x,
            int y, int anchor) {
        
        if (anchor == Graphics.RIGHT) {
            x -= 8 * s.length();
        } else if (anchor == Graphics.HCENTER) {
			x -= (8 * s.length()) / 2;
		}

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = glyphSet.indexOf((int) c);
            graphics.setClip(x, y, 8, 12);
            // Shifts the image so glyph j lands in the 8 by 12 clip: glyph 13 is row 1, column 3.
            graphics.drawImage(charImage, x - (8 * (j % 10)),
                    y - (12 * (j / 10)), Graphics.TOP | Graphics.LEFT);
            x += 8;
        }
    }

    // draws shownChain (one or two digits) followed by the first glyph of the digit strip
    public final void drawChainCount(Graphics g, int x, int y) {
        // Counts below 2 are not shown.
        if (shownChain < 2) {
            return;
        }
        // For example, x = 100 with shownChain 12 starts at 76: the tens digit at 76, the ones
        // digit at 92 and the trailing glyph at 108. This assumes shownChain is below 100.
        x -= (shownChain < 10) ? 16 : 24;
        if (shownChain >= 10) {
            g.setClip(x, y, 16, 20);
            g.drawImage(digitImage, x - ((16 * (shownChain / 10))), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 16;
        }
        g.setClip(x, y, 16, 20);
        // Digit 0 uses frame 10, so frames 1 to 10 hold 1 to 9 and 0, and frame 0 is the trailing
        // glyph.
        g.drawImage(digitImage, x - ((16
                * ((shownChain % 10) == 0 ? 10 : (shownChain % 10)))), y,
                Graphics.TOP | Graphics.LEFT);
        x += 16;
        g.setClip(x, y, 16, 20);
        g.drawImage(digitImage, x, y, Graphics.TOP | Graphics.LEFT);
        
    }

    public int[] values;
    public int state;
    public int startX;
    public int startY;
    Thread thread;
    int screen;
    int menuSize;
    String[] texts;
    private List list;
    public long lastTime;
    long frameTime;
    int x;
    int y;
    MapLayer bonusShape;
    byte seenHintBits;
    byte currentBonus;
    int phase;
    int spriteCount;
    int energyBlinkStep;
    int[] spiralSpeeds;
    int phaseTimer;
    int lineCount;
    int dropCount;
    int chanceFeverState;
    int rainDuration;
    int rainState;
    int messageId;
    int mascotAction;
    int mascotIdle;
    int clearDelay;
    int shakeTime;
    int bonusScale;
    int bonusScaleDir;
    int bonusColor;
    long stepDelay;
    long slowStartTime = -1L;
    long feverIntroTime;
    long lastDrainTime;
    long lastRainCheck;
    long lastRainDrop;
    long bannerTimer;
    boolean comboPending;
    boolean chanceUsed;
    boolean blockLanded;
    boolean phaseStarted;
    boolean bonusClearing;
    boolean clearFinished;
    boolean mascotLooping;
    boolean mascotActionPending;
    static final int[] energyBlink = CELL_MASKS;

    /**
     * Draws with the proportional font in fontImage; each glyph's left edge is trimmed by
     * charTrim, so it advances 8 minus the trim, matching stringWidth. Anchor 8 ends the text at x
     * and anchor 1 centres it. Characters missing from fontChars are skipped.
     */
    public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        int drawX = x;
        if (anchor == 8) {
            drawX -= stringWidth(s);
        } else if (anchor == 1) {
            drawX -= stringWidth(s) / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char charAt = s.charAt(i);
            int index;
            if ((index = fontChars.indexOf(charAt)) >= 0) {
                drawX -= charTrim[index];
                // the font image holds 26 glyphs of 8x16 per row
                graphics.setClip(drawX, y, 8, 16);
                // Glyph 30, for example, is row 1, column 4 of the sheet.
                graphics.drawImage(fontImage, drawX - index % 26 * 8, y - index / 26 * 16, 20);
                drawX += 8;
            }
        }
    }

    public final int stringWidth(String s) {
        int pixelWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char charAt = s.charAt(i);
            int index;
            if ((index = fontChars.indexOf(charAt)) >= 0) {
                pixelWidth += 8 - charTrim[index];
            }
        }
        return pixelWidth;
    }

    /**
     * Clamps the target to 0 to 99; update moves progress one point per frame towards it. A rise
     * starts the blink if it isn't already running.
     */
    public final void addEnergy(int amount) {
        energyTarget = Math.min(99, Math.max(0, energyTarget + amount));
        if (energyTarget > progress && energyBlinkStep < 0) {
            energyBlinkStep = 0;
        }
    }

    /**
     * A ring of 20 entries: queueTail advances and wraps, while queueCount stops at 20. An empty
     * queue restarts both ends at 0.
     */
    public final void queueBonus(int bonusId, int bonusLevel) {
        if (getCurrentSound() != 184) {
            playSoundLoop(1, 184, 1, false);
        }
        if (queueCount == 0) {
            queueTail = 0;
            queueHead = 0;
        }
        bonusQueueIds[queueTail] = (byte) bonusId;
        bonusQueueLevels[queueTail] = (byte) bonusLevel;
        queueCount++;
        if (queueCount > 20) {
            queueCount = 20;
        }
        queueTail++;
        if (queueTail >= 20) {
            queueTail = 0;
        }
    }

    /**
     * Shows the head of the queue: its name, its shape built from rowMasks, where bit 0x80 is the
     * leftmost column, in tile colour level + 1, centred at (66, 64), and resets the countdown
     * effect values.
     */
    public final void showBonus() {
        countdown.setVisible(true);
        TileInfo bonus = (TileInfo) bonusPatterns.elementAt(bonusQueueIds[queueHead]);
        currentBonus = bonusQueueIds[queueHead];
        // Entries with text id 214 share one name set, so the colour level picks text 214 + level.
        if (bonus.nameTextId == 214) {
            message = getText(bonus.nameTextId + bonusQueueLevels[queueHead]);
        } else {
            message = ((TileInfo) bonusPatterns.elementAt(currentBonus)).name;
        }
        if (bonus.shapeWidth != 0) {
            bonusShape = new MapLayer(bonus.shapeWidth, bonus.shapeHeight, cellImage, 8, 8);
            for (int row = 0; row < bonus.shapeHeight; row++) {
                short bits = bonus.rowMasks[row];
                for (int col = 0; col < bonus.shapeWidth; col++) {
                    if ((bits & 0x80) > 0) {
                        bonusShape.setCell(col, row, bonusQueueLevels[queueHead] + 1);
                    }
                    bits <<= 1;
                }
            }
            bonusShape.setPosition(66 - bonusShape.getWidth() / 2, 64 - bonusShape.getHeight() / 2);
        }
        // The rings start 33 apart, and the scale starts growing from 33.
        bonusScale = 33;
        bonusScaleDir = 1;
        for (int i = 0; i < 3; i++) {
            ringRadii[i] = i * 33;
        }
        bonusColor = 16776960;
    }

    /**
     * Carries out the bonus at the queue head after its countdown, then pops it. Outside fever
     * each bonus also gives 5 energy. An unknown type returns without popping.
     */
    public final void applyBonus() {
        TileInfo bonus = (TileInfo) bonusPatterns.elementAt(bonusQueueIds[queueHead]);
        if (chanceFeverState != 2) {
            addEnergy(5);
        }
        switch (bonus.type) {
            case 1:
                // Type 1 queues every cell of the queued colour.
                comboPending = collectColorCells(bonusQueueLevels[queueHead] + 1);
                break;
            case 2:
                {
                    // clear the fullest row
                    int bestRow = 0;
                    int bestCount = 0;
                    for (int row = 14; row >= 0; row--) {
                        int count = 0;
                        for (int col = 0; col < 7; col++) {
                            if (grid[row][col] != 0) {
                                count++;
                            }
                        }
                        if (count > bestCount) {
                            bestCount = count;
                            bestRow = row;
                        }
                    }
                    if (bestCount > 0) {
                        if (clearedCount < 0) {
                            clearedCount = 0;
                            clearQueueIndex = 0;
                        }
                        bonusClearing = true;
                        for (int col = 0; col < 7; col++) {
                            if (grid[bestRow][col] != 0) {
                                clearQueue[clearedCount] = col + bestRow * 7;
                                clearedCount++;
                            }
                        }
                        comboPending = true;
                        if (clearedCount == 0) {
                            clearedCount = -1;
                            clearQueueIndex = -1;
                        }
                    }
                    break;
                }
            case 3:
                {
                    // clear the fullest column, preferring the middle one
                    int bestCol = 0;
                    int bestCount = 0;
                    for (int col = 6; col >= 0; col--) {
                        int count = 0;
                        for (int row = 0; row < 15; row++) {
                            if (grid[row][col] != 0) {
                                count++;
                            }
                        }
                        if (count > bestCount || count == bestCount && Math.abs(3 - col) < Math.abs(3 - bestCol)) {
                            bestCount = count;
                            bestCol = col;
                        }
                    }
                    if (bestCount > 0) {
                        if (clearedCount < 0) {
                            clearedCount = 0;
                            clearQueueIndex = 0;
                        }
                        bonusClearing = true;
                        for (int row = 0; row < 15; row++) {
                            if (grid[row][bestCol] != 0) {
                                clearQueue[clearedCount] = bestCol + row * 7;
                                clearedCount++;
                            }
                        }
                        comboPending = true;
                        if (clearedCount == 0) {
                            clearedCount = -1;
                            clearQueueIndex = -1;
                        }
                    }
                    break;
                }
            case 4:
                {
                    int bestCol = 0;
                    int bestCount = 0;
                    for (int col = 6; col >= 0; col--) {
                        int count = 0;
                        for (int row = 0; row < 15; row++) {
                            if (grid[row][col] != 0) {
                                count++;
                            }
                        }
                        if (count > bestCount || count == bestCount && Math.abs(3 - col) < Math.abs(3 - bestCol)) {
                            bestCount = count;
                            bestCol = col;
                        }
                    }
                    if (bestCount > 0) {
                        bonusClearing = true;
                        if (clearedCount < 0) {
                            clearedCount = 0;
                            clearQueueIndex = 0;
                        }
                        // bestCol + 98 is the queue index of row 14, so this type clears only the
                        // bottom cell of the fullest column.
                        clearQueue[clearedCount] = bestCol + 98;
                        clearedCount++;
                        comboPending = true;
                    }
                    break;
                }
            case 5:
                // Type 5 shuffles and checks the new layout for lines at once.
                shuffleGrid();
                comboPending = resolveMatches(false);
                break;
            case 6:
                if (chanceFeverState != 2) {
                    addEnergy(15);
                }
                break;
            case 7:
                if (chanceFeverState != 2) {
                    addEnergy(10);
                }
                break;
            case 8:
                // Type 8 slows the drop for 20 seconds from now; updateDropInterval doubles the
                // delay while it lasts.
                slowStartTime = System.currentTimeMillis();
                updateDropInterval();
                break;
            case 9:
                resetNextBlocks();
                break;
            case 11:
                {
                    replaceColor(bonusQueueLevels[queueHead] + 1);
                    comboPending = resolveMatches(false);
                    break;
                }
            default:
                return;
        }
        // Every applied bonus plays mascot action 5.
        mascotAction = 5;
        mascotActionPending = true;
        queueCount--;
        queueHead++;
        if (queueCount == 0) {
            queueTail = 0;
            queueHead = 0;
        }
    }

    public final void update(long elapsed) {
        // Wild tiles animate through five frames 7 tiles apart, changing every second frame:
        // frameCount 4 gives tile 6 + 2 * 7 = 20.
        board.setAnimatedTile(wildTile, 6 + frameCount / 2 % 5 * 7);
        for (int i = 0; i < 7; i++) {
            columnLayers[i].setAnimatedTile(columnWildTiles[i], 6 + frameCount / 2 % 5 * 7);
        }
        for (int i = 0; i < previewColumns.length; i++) {
            previewColumns[i].setAnimatedTile(previewWildTiles[i], 6 + frameCount / 2 % 5 * 7);
        }
        if (shakeTime > 0) {
            shakeTime = (int) (shakeTime - elapsed);
        }
        // A hint effect every 2.5 to 5 seconds.
        if (ambientDelay < 0) {
            showDropHint();
            ambientDelay = 2500 + HighScoreMidlet.nextRandom(2500);
        } else {
            ambientDelay = (int) (ambientDelay - elapsed);
        }
        if (ambientEffect.isVisible()) {
            ambientEffect.advance(elapsed);
            if (ambientEffect.isLastFrame()) {
                ambientEffect.setVisible(false);
            }
        }
        // The landing flash steps every second frame through six rows of the tile sheet, then puts
        // back each cell's normal tile.
        if (landFlashStep >= 0 && frameCount % 2 == 0) {
            if (landFlashStep < 6) {
                for (int i = 0; i < 5; i++) {
                    board.setAnimatedTile(landFlashTiles[i], 1 + i + landFlashStep * 7);
                }
            } else {
                landFlashStep = -1;
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 7; col++) {
                        byte cell;
                        if ((cell = grid[row][col]) > 0 && cell != 6) {
                            board.setCell(col, row, cell);
                        }
                    }
                }
            }
            landFlashStep++;
        }
        // Idle sequence by energy: 12 while it rains, 7 below 33, 0 below 66 with small chances of
        // actions 2 and 3, and 10 above.
        int previousIdle = this.mascotIdle;
        if (rainState != 0) {
            this.mascotIdle = 12;
        } else if (progress < 33) {
            this.mascotIdle = 7;
        } else if (progress < 66) {
            this.mascotIdle = 0;
            int roll;
            if ((roll = HighScoreMidlet.nextRandom(100)) < 3) {
                mascotAction = 2;
                mascotActionPending = true;
            } else if (roll < 6) {
                mascotAction = 3;
                mascotActionPending = true;
            }
        } else {
            this.mascotIdle = 10;
        }
        mascot.advance(elapsed);
        // A pending action starts when the mascot is looping or its sequence ends; when an action
        // ends, or the idle choice changes while looping, the idle sequence starts.
        if (mascotActionPending && (mascotLooping || mascot.isLastFrame())) {
            mascot.setSequence(mascotAction);
            mascotLooping = false;
            mascotActionPending = false;
        }
        if (!mascotLooping && mascot.isLastFrame() || previousIdle != this.mascotIdle && mascotLooping) {
            mascot.setSequence(this.mascotIdle);
            mascotLooping = true;
        }
        // Every second frame one queued cell is removed: explosion, up to 20 debris particles for
        // normal clears, a vibration, and the cell cleared in grid and board. Row 3 is drawn at y
        // 8, since rows 0 to 2 are hidden.
        if (frameCount % 2 == 0 && clearQueueIndex >= 0) {
            AnimatedSprite explosion = new AnimatedSprite(explosionSprite);
            explosion.setSequence(bonusClearing ? 1 : 0);
            int col = clearQueue[clearQueueIndex] % 7;
            int row = clearQueue[clearQueueIndex] / 7;
            explosion.setPosition(10 + col * 16, 8 + (row - 3) * 16);
            if (!bonusClearing) {
                for (int i = 0; i < 3; i++) {
                    Particle particle = new Particle(10 + col * 16 + HighScoreMidlet.nextRandom(8), 8 + (row - 3) * 16 + HighScoreMidlet.nextRandom(8), grid[row][col] - 1, 0, screenHeight);
                    if (this.clearDebris.size() >= 20) {
                        break;
                    }
                    this.clearDebris.addElement(particle);
                }
            }
            vibrateFor(200L);
            grid[row][col] = 0;
            board.setCell(col, row, 0);
            addToLayer(explosionLayer, explosion);
            clearQueueIndex++;
            if (clearQueueIndex == clearedCount) {
                clearQueueIndex = -1;
                clearedCount = -1;
                bonusClearing = false;
            }
        }
        // The clearing sound 177 loops while explosions are shown, unless sound 184 or 186 plays.
        if (layerSize(explosionLayer) > 0) {
            int sound;
            if ((sound = getCurrentSound()) != 177 && sound != 184 && sound != 186) {
                playSoundLoop(1, 177, -1, false);
            }
            for (int i = 0; i < layerSize(explosionLayer); i++) {
                AnimatedSprite sprite = getLayerWidget(explosionLayer, i);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromLayer(explosionLayer, i);
                    i--;
                    // clearFinished is set when the last explosion ends with nothing left queued.
                    if (layerSize(explosionLayer) == 0 && clearQueueIndex < 0) {
                        clearFinished = true;
                    }
                }
            }
        }
        int orbitSize;
        // The orbit sprites spiral out from the flyer only after all explosions and queued clears
        // are done.
        if ((orbitSize = layerSize(orbitLayer)) > 0 && layerSize(explosionLayer) <= 0 && clearQueueIndex < 0) {
            animTick++;
            flyer.advance(elapsed);
            vibrateFor(200L);
            int x = flyer.getX();
            int y = flyer.getY();
            for (int i = 0; i < orbitSize; i++) {
                AnimatedSprite sprite = getLayerWidget(orbitLayer, i);
                // spiral outwards around the center; the sine table has 256 steps per turn
                sprite.setPosition(x + animTick * spiralSpeeds[i] * sineWave[(256 * i / spriteCount + 64 + animTick * 10) % 256] / 127,
                        y - animTick * spiralSpeeds[i] * sineWave[(256 * i / spriteCount + animTick * 10) % 256] / 127);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromLayer(orbitLayer, i);
                    i--;
                    orbitSize--;
                }
            }
        }
        if (clearDelay > 0 && clearFinished && layerSize(explosionLayer) <= 0 && clearQueueIndex < 0 && layerSize(orbitLayer) <= 0) {
            clearDelay = (int) (clearDelay - elapsed);
        }
        // After clearing, columns are packed and checked again, so matches made by falling cells
        // chain on.
        if (clearFinished && clearDelay <= 0) {
            clearFinished = false;
            if (getCurrentSound() == 177) {
                stopSounds();
            }
            dropColumns();
            comboPending = resolveMatches(false);
        }
        // Bubbles rise while the fountain runs, at most 20 at a time.
        if (fountainStartTime != -1L && this.bubbles.size() < 20) {
            Particle particle = new Particle(66, screenHeight / 3, HighScoreMidlet.nextRandom(5), 1, screenHeight);
            this.bubbles.addElement(particle);
        }
        for (int i = 0; i < this.clearDebris.size(); i++) {
            Particle particle = (Particle) this.clearDebris.elementAt(i);
            if (!particle.update()) {
                this.clearDebris.removeElementAt(i);
                i--;
            }
        }
        for (int i = 0; i < this.bubbles.size(); i++) {
            Particle particle = (Particle) this.bubbles.elementAt(i);
            if (!particle.update()) {
                this.bubbles.removeElementAt(i);
                i--;
            }
        }
        if (playMode != 0) {
            for (int i = 0; i < layerSize(blockerBurstLayer); i++) {
                AnimatedSprite sprite = getLayerWidget(blockerBurstLayer, i);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromLayer(blockerBurstLayer, i);
                    i--;
                }
            }
        }
        if (clearQueueIndex < 0 && queueCount > 0 && countdownStart == -1L) {
            countdownStart = System.currentTimeMillis();
            showBonus();
        }
        if (slowStartTime != -1L && System.currentTimeMillis() - slowStartTime > 20000L) {
            slowStartTime = -1L;
        }
        if (countdownStart != -1L) {
            if (System.currentTimeMillis() - countdownStart > 3000L) {
                applyBonus();
                countdownStart = -1L;
                countdown.setVisible(false);
                intro.setVisible(true);
                intro.setSequenceFrame(0);
                burstSprite.setVisible(true);
                burstSprite.setSequence(0);
                burstRadius = 30;
            } else {
                countdown.advance(elapsed);
                if (bonusScaleDir != 0) {
                    for (int i = 0; i < 3; i++) {
                        if (i == 0) {
                            ringRadii[i] -= 5;
                        } else if (i == 1) {
                            ringRadii[i] -= 11;
                        } else if (i >= 2) {
                            ringRadii[i] -= 17;
                        }
                    }
                    bonusScale = (int) (bonusScale + bonusScaleDir * elapsed / 4L);
                    if (bonusScale <= 33) {
                        bonusScaleDir = 0;
                        bonusScale = 33;
                    }
                    if (bonusScale >= 160) {
                        bonusScaleDir *= -1;
                        bonusScale = 160;
                    }
                }
                bonusColor = (int) (bonusColor + elapsed);
                if (bonusColor > 16777215) {
                    bonusColor = 16776960;
                }
            }
        } else {
            intro.advance(elapsed);
            if (intro.isLastFrame()) {
                intro.setVisible(false);
            }
            burstSprite.advance(elapsed);
            if (burstSprite.isLastFrame()) {
                burstSprite.setVisible(false);
            } else {
                burstRadius++;
            }
        }
        // move the shown energy one step towards the target
        if (energyTarget != progress) {
            progress += (energyTarget - progress) / Math.abs(energyTarget - progress);
        }
        if (energyBlinkStep >= 0) {
            energyBlinkStep++;
            if (energyBlinkStep >= energyBlink.length) {
                energyBlinkStep = -1;
            }
        } else {
            energyBlinkStep = -1;
        }
        if (chanceFeverState == 1 || chanceFeverState == 2) {
            glow.advance(elapsed);
        }
        // Fever needs the shown energy at 99 and no danger. While chanceFeverState is 2, energy is not
        // drained or added.
        if (playMode != 0 && progress >= 99 && chanceFeverState == 0 && !isDanger()) {
            if (getCurrentSound() != 165) {
                playSoundLoop(0, 165, -1, false);
            }
            if (getCurrentSound() != 184) {
                playSoundLoop(1, 184, 1, false);
            }
            chanceFeverState = 2;
            feverIntroTime = 3000L;
            feverTimeLeft = 30000L;
            if (drainInterval > 500 && playMode != 1) {
                drainInterval -= 200;
            }
            messageId = 249;
            bannerTimer = 3000L;
            glow.setVisible(true);
            bonusSprite.setVisible(true);
            bonusSprite.setFrame(0);
            if ((seenHintBits & 1) == 0) {
                seenHintBits |= 1;
                achievementDirty = true;
            }
        }
        if (playMode != 0 && chanceFeverState == 2) {
            updateFeverMode(elapsed);
        }
        if (!comboPending) {
            chanceUsed = false;
        }
        if (messageId > 0 || bannerTimer >= 0L) {
            bannerTimer -= elapsed;
            if (bannerTimer <= 0L) {
                messageId = -1;
            }
        }
        if (playMode != 0 && (chanceFeverState == 0 || chanceFeverState == 1) && comboPending && !chanceUsed && isDanger()) {
            if (getCurrentSound() != 164) {
                playSoundLoop(0, 164, -1, false);
            }
            if (getCurrentSound() != 184) {
                playSoundLoop(1, 184, 1, false);
            }
            startChance();
            messageId = 209;
            bannerTimer = 3000L;
            glow.setVisible(true);
            chanceFeverState = 1;
            if ((seenHintBits & 2) == 0) {
                seenHintBits |= 2;
                achievementDirty = true;
            }
        }
        if (playMode != 0 && chanceFeverState == 1 && !comboPending && blockLanded) {
            if (getCurrentSound() != 163) {
                playSoundLoop(0, 163, -1, false);
            }
            chanceFeverState = 0;
            nextPieces[0] = randomPattern();
            for (int i = 0; i < 3; i++) {
                previewColumns[0].setCell(0, i, nextPieces[0][i]);
            }
            glow.setVisible(false);
            messageId = -1;
        }
        if (phase == 3 && !phaseStarted) {
            phaseTimer = 0;
            phaseStarted = true;
        }
        if (columnFallStart >= 0L) {
            updateColumnFall();
        }
        if (System.currentTimeMillis() - lastDrainTime >= drainInterval) {
            lastDrainTime = System.currentTimeMillis();
            if (chanceFeverState != 2) {
                addEnergy(-1);
            }
        }
        if ((playMode == 1 || playMode == 2) && chanceFeverState != 1 && chanceFeverState != 2 && queueCount == 0 && fountainStartTime == -1L && !comboPending && !bonusActive) {
            updateRain();
        }
    }

    /**
     * The chance makes the next piece, the preview row that spawnPiece takes, all special tiles.
     */
    public final void startChance() {
        chanceUsed = true;
        blockLanded = false;
        int next = previewSlide == -1 ? 0 : 1;
        for (int i = 0; i < 3; i++) {
            nextPieces[next][i] = 6;
            previewColumns[next].setCell(0, i, previewWildTiles[next]);
        }
    }

    public final void updateRain() {
        if (rainState == 0 && System.currentTimeMillis() - lastRainCheck >= 10000L) {
            // the lower the energy, the likelier a rain of garbage blocks
            int chance = 0;
            if (progress < 10) {
                chance = 75;
            } else if (progress < 20) {
                chance = 50;
            } else if (progress < 30) {
                chance = 30;
            }
            if (chance > 0) {
                lastRainCheck = System.currentTimeMillis();
                if (HighScoreMidlet.nextRandom(100) < chance) {
                    rainDuration = (30 - progress) * 500 / 2;
                    rainState = 2;
                    lastRainDrop = -1L;
                }
            }
            return;
        }
        if (rainState == 2) {
            if (System.currentTimeMillis() - lastRainCheck >= rainDuration) {
                rainDuration = 0;
                rainState = 0;
                lastRainCheck = System.currentTimeMillis();
                return;
            }
            if (lastRainDrop == -1L || System.currentTimeMillis() - lastRainDrop >= 500L) {
                lastRainDrop = System.currentTimeMillis();
                dropGarbageBlock();
            }
        }
    }

    public final void updateDropInterval() {
        int speed = playMode == 1 ? levelNumber : baseLevel;
        if (slowStartTime != -1L) {
            speed -= 3;
        }
        if (playMode != 1) {
            stepDelay = 2000L;
            for (int i = 0; i < baseLevel - 1; i++) {
                stepDelay = stepDelay * 90L / 100L;
                if (stepDelay < 150L) {
                    stepDelay = 150L;
                    break;
                }
            }
        } else if (speed <= 1) {
            stepDelay = 2000L;
        } else {
            stepDelay = Math.max(2000 - speed * 200, 200);
        }
        if (slowStartTime != -1L) {
            stepDelay *= 2L;
        }
    }

    public final void dropGarbageBlock() {
        int col;
        int row;
        do {
            col = HighScoreMidlet.nextRandom(7);
            for (row = 14; row > 3 && grid[row][col] != 0; row--) {}
        } while (grid[row][col] != 0);
        grid[row][col] = 7;
        board.setCell(col, row, 7);
        vibrateFor(200L);
    }


    public int bufferWidth;
    public int bufferHeight;
    boolean shown;
    int viewWidth;
    int viewHeight;
    private List lstMain;
    byte[] pieceCells;
    byte blockState;
    int direction;
    int pieceCol;
    int pieceRow;
    int chainCount;
    int maxStackHeight;
    int retryFromState;
    int turnHighlight;
    long lastStepTime;
    boolean bossActive;
    boolean toppedOut;
    boolean pieceSettled;
    boolean dialogBreak;
    boolean allSettled;
    boolean countingLevel;
    boolean showingTip;
    boolean destroyed;

    public final void resetBoard(boolean bottomRowOnly) {
        columnFallStart = System.currentTimeMillis();

        maxStackHeight = 0;
        int tallest = 0;
        int frontSlot = 0;
        int backSlot = 6;

        for (int colIndex = 6; colIndex >= 0; colIndex--) {
            int colHeight = 0;
            // Each cell is copied to its column's falling layer, bottom row first. Without bottomRowOnly
            // every cell is copied; with bottomRowOnly only the bottom one. Value 6 takes the column's own
            // colour.
            for (int x = 14; x >= 0; x--) {
                if (grid[x][colIndex] != 0) {
                    colHeight++;
                }
                ((TiledLayer) columnLayers[colIndex]).setCell(0, x, !bottomRowOnly || x == 14 ? (grid[x][colIndex] == 6 ? columnWildTiles[colIndex] : (int) grid[x][colIndex]) : 0);
                if (bottomRowOnly && x != 14) {
                    continue;
                }
                // With bottomRowOnly set, only the bottom row (14) is cleared. Columns with a filled bottom
                // cell are queued from the front and empty ones from the back, so columnFallOrder still
                // holds each column once.
                if (bottomRowOnly)
                    if (grid[x][colIndex] != 0) {
                        columnFallOrder[frontSlot] = (byte) colIndex;
                        frontSlot++;
                    } else {
                        columnFallOrder[backSlot] = (byte) colIndex;
                        backSlot--;
                    }

                grid[x][colIndex] = 0;
                ((TiledLayer) board).setCell(colIndex, x, 0);
            }

            if (colHeight > maxStackHeight) {
                maxStackHeight = colHeight;
                tallest = colIndex;
            }
            columnFallOffsets[colIndex] = 0;
        }

        if (!bottomRowOnly) {
            // columns are cleared outwards from the tallest one, the wider side first
            int left = tallest;
            int right = 6 - tallest;
            boolean rightFirst = right >= left;
            int span = rightFirst ? right : left;
            columnFallOrder[0] = (byte) tallest;
            int j = 1;
            for (int m = 1; m <= span; m++) {
                if (rightFirst && tallest + m < 7) {
                    columnFallOrder[j] = (byte) (tallest + m);
                    j++;
                }
                if (tallest - m >= 0) {
                    columnFallOrder[j] = (byte) (tallest - m);
                    j++;
                }
                if (!rightFirst && tallest + m < 7) {
                    columnFallOrder[j] = (byte) (tallest + m);
                    j++;
                }
            }
        }
    }

    public final void updateColumnFall() {
        long diff = System.currentTimeMillis() - columnFallStart;
        for (int i = 6; i >= 0; i--) {
            long fallTime = diff - i * (toppedOut ? 200 : 100);
            // Each slot in columnFallOrder starts falling 100 ms after the previous one, or 200 ms
            // apart once toppedOut. The offset grows with the square of the time: 320 ms gives
            // 320*320>>10 = 100 px.
            columnFallOffsets[columnFallOrder[i]] = (short) (fallTime > 0L ? fallTime * fallTime >> 10 : 0L);
        }
        // The fall ends once the last column has passed the tallest stack plus 10 px; maxStackHeight 5
        // gives 106. At that point -2 hands over to updateFeverMode.
        if ((maxStackHeight + 1) * 16 + 10 < columnFallOffsets[columnFallOrder[6]]) {
            columnFallStart = -2L;
            if (toppedOut) {
                gameStarted = false;
                finished = true;
            }
        }
    }

    public final void updateFeverMode(long delta) {
        bonusSprite.advance(delta);

        if (progress >= 99) {
            energyTarget = 40;
        } else if (progress <= 40) {
            energyTarget = 99;
        }

        if (comboStep < 0) {
            comboStep = 0;
        }

        if (columnFallStart == -2L && !comboPending) {
            columnFallStart = -1L;
            dropColumns();
            comboPending = resolveMatches(true);
        }
        if (!comboPending) {
            bottomRowTimer -= delta;
        }

        if (bottomRowTimer <= 0L && !comboPending) {
            resetBoard(true);
            bottomRowTimer = 3000L;
        }
        if (feverTimeLeft > 0L) {
            feverTimeLeft -= delta;
        }

        if (isBoardEmpty() || feverTimeLeft <= 0L) {
            feverTimeLeft = 0L;

            if (getCurrentSound() != 163) {
                playSoundLoop(0, 163, -1, false);
            }

            if (playMode == 1) {
                // For example, levelNumber 5 gives 40.
                energyTarget = 50 - levelNumber * 2;
            } else {
                energyTarget = 50;
            }

            bossActive = true;

            glow.setVisible(false);
            bonusSprite.setVisible(false);
            messageId = -1;

            if (playMode == 1) {
                if (getCurrentSound() != 166) {
                    playSoundLoop(0, 166, 1, false);
                }

                if (!toppedOut) {
                    messageId = 390;
                    bannerTimer = 2000L;
                }
                collectFilledCells();
                countingLevel = true;
                dialogBreak = true;
            } else {
                dropColumns();
                comboPending = resolveMatches(false);
            }

            if (toppedOut) {
                messageId = 391;
                bannerTimer = 2000L;
            }
            chanceFeverState = 0;
        }
    }

    public final void updateTitle(long delta, boolean inIntro) {
        long keysStates = getHeldKeyBits();

        titleTimer += delta;

        if (inIntro) {
            if (titleTimer >= 650 && headerFrame == 1) {
                headerFrame++;
                bottomScrollIndex = 2;
            } else if (titleTimer >= 450 && headerFrame == 0) {
                headerFrame++;
                bottomScrollIndex = 1;
            } else if (titleTimer >= 250 && headerFrame == -1) {
                headerFrame++;
                bottomScrollIndex = 0;
            }

            if (headerY > 1) {
                headerY -= titleSlideSpeed / 2;
                bottomScroll = bottomScroll - titleSlideSpeed / 2;
                titleSlideSpeed++;

                if (headerY <= 1) {
                    headerY = 1;
                    bottomScroll = 41;

                    titleTimer = 0;
                    bottomScrollIndex = 3;
                    loadGame();
                }
            }

            if (bottomScrollIndex == 2 && headerY == 1) {
                titleTimer = 0;
                bottomScrollIndex = 3;
            }

            if (keysStates != 0L && inputReady) {
                inputReady = false;
                if (bottomScrollIndex < 3) {
                    bottomScrollIndex = 3;
                }
                headerFrame = 2;
                headerY = 1;
                bottomScroll = 41;

                if (!loaded) {
                    loadGame();
                }
                enterScreenState(0);
            }
        }

        if (bottomScrollIndex >= 3 && titleTimer > 100) {
            titleTimer -= 100;
            bottomScrollIndex++;

            if (bottomScrollIndex > 5) {
                bottomScrollIndex = 3;
            }
        }

        particleTimer -= delta;
        // particleTimer serves as a 120 ms spawn timer, and at most 20 particles live at once.
        if (particleTimer < 0) {
            particleTimer = 120;
            Particle p = new Particle(HighScoreMidlet.nextRandom(screenWidth), 0, HighScoreMidlet.nextRandom(5), 2, screenHeight);
            if (effectList.size() < 20) {
                effectList.addElement(p);
            }
        }

        for (int i = 0; i < effectList.size(); i++) {
            Particle p;
            if (!(p = (Particle) effectList.elementAt(i)).update()) {
                effectList.removeElementAt(i--);
            }
        }
    }

    public final void checkFilledColumns() {
        // Any filled cell in the top three rows starts the full-board fall and sets toppedOut.
        for (int y = 2; y >= 0; y--) {
            for (int x = 6; x >= 0; x--) {
                if (grid[y][x] > 0) {
                    messageId = 391;
                    bannerTimer = 5000L;

                    if (getCurrentSound() != 168) {
                        playSoundLoop(0, 168, 1, false);
                    }

                    resetBoard(false);
                    toppedOut = true;
                }
            }
        }
    }

    public final void stopGame() {
        destroyed = true;
        stopGameThread();
        stopSounds();
    }

    public final void shutdown() {
        destroyed = true;
        stopSounds();
        running = false;
        exitApp();
    }

    public final void spawnPiece() {
        if (newPieceDue) {
            pieceSettled = false;

            // The piece starts vertical at column 3, row 0. The source row depends on whether
            // previewSlide is -1.
            System.arraycopy(nextPieces[previewSlide == -1 ? 0 : 1], 0, pieceCells, 0, pieceCells.length);

            direction = 0;
            pieceCol = 3;
            pieceRow = 0;
            movePiece(3, 0);

            lastStepTime = System.currentTimeMillis();

            levelPieces++;

            // Each level needs one more piece than the last: 14 pieces from level 1, 15 from level
            // 2, and so on up to 25 once baseLevel reaches 12. The drop interval follows the level.
            if (levelPieces == (13 + Math.min(baseLevel, 12))) {
                levelPieces = 0;
                baseLevel++;
                updateDropInterval();
            }
            newPieceDue = false;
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

            byte tmp = pieceCells[0];
            pieceCells[0] = pieceCells[1];
            pieceCells[1] = pieceCells[2];
            pieceCells[2] = tmp;

            for (int i = 0; i < 3; i++) {
                grid[pieceRow + (direction == 0 ? i : 0)][pieceCol + (direction == 1 ? i : 0)] = pieceCells[i];
                ((TiledLayer) board).setCell(pieceCol + (direction == 1 ? i : 0), pieceRow + (direction == 0 ? i : 0),
                        pieceCells[i] == 6 ? wildTile : (int) pieceCells[i]);
            }

            if (pieceRow < 3) {
                for (int i = 0; i < 3; i++) {
                    nextPieces[0][i] = pieceCells[i];
                    ((TiledLayer) previewColumns[0]).setCell(0, i, pieceCells[i] == 6 ? previewWildTiles[0] : (int) pieceCells[i]);
                }
            }
        }

        if ((keys & 0x80000L) > 0L || (keys & 0x100L) > 0L) {
            // Zeroing the last step time makes updateStepTimer step on this same frame. This is not
            // gated by inputReady, so holding the key steps every frame and scores a point each
            // time.
            lastStepTime = 0L;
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

                erasePiece(pieceCol, pieceRow);

                if (direction == 0) {
                    turnHighlight = 0xb0;
                    direction = 1;
                    byte tmp = pieceCells[0];
                    pieceCells[0] = pieceCells[2];
                    pieceCells[2] = tmp;

                    pieceCol--;
                    placePiece(pieceCol, ++pieceRow);
                    if (pieceRow < 3) {
                        for (int i = 0; i < 3; i++) {
                            nextPieces[0][i] = pieceCells[i];
                            ((TiledLayer) previewColumns[0]).setCell(0, i, pieceCells[i] == 6 ? previewWildTiles[0] : (int) pieceCells[i]);
                        }
                    }
                } else {
                    turnHighlight = 0xb0;
                    direction = 0;

                    pieceCol++;
                    placePiece(pieceCol, --pieceRow);
                }
            }
        }

        if ((keys & 0x8000L) != 0L && inputReady && playMode != 0) {
            inputReady = false;

            retryFromState = screenState;

            openCatalogue();

            return true;
        }
        return false;
    }

    public final void updateStepTimer() {
        if (System.currentTimeMillis() - lastStepTime >= stepDelay) {
            // handleKey(6) returning false means the piece could not step. The resulting
            // newPieceDue makes the next spawnPiece spawn a new piece.
            newPieceDue = !handleKey(6);
            lastStepTime = System.currentTimeMillis();
        }
    }

    public final void tick(long delta, boolean acceptKeys) {
        if (!countingLevel && !comboPending && !toppedOut && blockState == 0 && bonusTime == -1L) {
            spawnPiece();

            if (acceptKeys && handleKeys()) {
                return;
            }
            updateStepTimer();
        }

        update(delta);

        if (!comboPending && countingLevel && bannerTimer <= 0L && !toppedOut && bonusTime == -1L && blockState == 0) {
            countingLevel = false;
            animState = 0;
        }

        if (!comboPending && !toppedOut && blockState == 0 && bonusTime == -1L) {
            if (getCurrentSound() == 177) {
                stopSounds();
            }

            if (achievementDirty) {
                showHintText();
            }
        }

        if (toppedOut && finished) {
            if (bannerTimer <= 0L) {
                requestTransition();
            }
        }
    }

    public final void showHintText() {
        if (chanceFeverState == 1) {
            ((Layer) countdown).setVisible(false);
        }

        wrapText(getText(chanceFeverState == 1 ? 379 : 378), 145);
        listScroll = 0;
        enterScreenState(8);

        saveProgress();

        achievementDirty = false;
    }

    public final void updateBorders() {
        long keys = getHeldKeyBits();
        if (animState == 0) {
            if ((keys != 0L && inputReady) || animOffset >= screenHeight / 2 - 16) {
                animOffset = screenHeight / 2 - 16;

                if (screenState == 0) {
                    switch (playMode) {
                        case 0:
                            // Bit 4 marks the tip shared by play modes 0 to 2; bits 8, 16 and 32
                            // mark each playMode's own tip. Each bit is saved before its tip
                            // shows, so the tip appears only once.
                            if ((seenHintBits & 4) == 0) {
                                seenHintBits |= 4;
                                saveProgress();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                enterScreenState(1);
                            } else if ((seenHintBits & 8) == 0) {
                                seenHintBits |= 8;
                                saveProgress();
                                animState = 2;
                                levelChoice = 12;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                animState = 1;
                                resetLevel(true);
                            }
                            break;
                        case 1:
                            if ((seenHintBits & 4) == 0) {
                                seenHintBits |= 4;
                                saveProgress();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                enterScreenState(1);
                            } else if ((seenHintBits & 16) == 0) {
                                seenHintBits |= 16;
                                saveProgress();
                                animState = 2;
                                levelChoice = 13;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                animState = 2;
                                resetLevel(true);
                            }
                            break;
                        case 2:
                            if ((seenHintBits & 4) == 0) {
                                seenHintBits |= 4;
                                saveProgress();
                                animState = 2;
                                levelChoice = 11;
                                showingTip = true;
                                enterScreenState(1);
                            } else if ((seenHintBits & 32) == 0) {
                                seenHintBits |= 32;
                                saveProgress();
                                animState = 2;
                                levelChoice = 14;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                animState = 1;
                                resetLevel(true);
                            }
                            break;
                        case 3:
                            animState = 2;
                            showingTip = false;
                            enterScreenState(1);
                            break;
                        default:
                            break;
                    }
                } else if (screenState == 2) {
                    animState = 1;
                    // An levelNumber of 11 or more ends the run instead of continuing.
                    if (levelNumber < 11) {
                        enterScreenState(3);
                    } else {
                        animState = -1;
                        gameStarted = false;
                        requestTransition();
                        enterScreenState(0);
                    }

                    if (keys != 0L && inputReady) {
                        animOffset = -16;
                        animState = -1;
                    }
                } else if (screenState == 3) {
                    animState = 2;
                    if (levelNumber < 11) {
                        resetLevel(false);
                    } else {
                        animState = -1;
                        gameStarted = false;
                        requestTransition();
                        enterScreenState(0);
                    }

                    if (keys != 0L && inputReady) {
                        animOffset = screenHeight / 2 - 32;
                        animState = -1;
                    }
                } else if (screenState == 1) {
                    animState = 1;
                    switch (playMode) {
                        case 0:
                            if ((seenHintBits & 8) == 0) {
                                seenHintBits |= 8;
                                saveProgress();
                                animState = 2;
                                levelChoice = 12;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                resetLevel(false);
                            }
                            break;

                        case 1:
                            if ((seenHintBits & 16) == 0) {
                                seenHintBits |= 16;
                                saveProgress();
                                animState = 2;
                                levelChoice = 13;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                animState = 2;
                                resetLevel(true);
                            }
                            break;

                        case 2:
                            if ((seenHintBits & 32) == 0) {
                                seenHintBits |= 32;
                                saveProgress();
                                animState = 2;
                                levelChoice = 14;
                                showingTip = true;
                                enterScreenState(1);
                            } else {
                                resetLevel(false);
                            }
                            break;

                        case 3:
                            showingTip = false;
                            enterScreenState(nextScreenState);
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

    public final void updateLevelScreen(long delta) {
        if (sceneStep > levelData[1] || sceneStep < 0) {
            return;
        }

        long keys = getHeldKeyBits();

        if ((animState == -1 && (keys & 1L) != 0L && inputReady) || (autoSpin && levelNumber >= 11 && playMode == 1) ||
                (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && inputReady && allAligned &&
                        allSettled && !startStage(true, levelChoice))) {

            inputReady = false;

            if (levelNumber < 11) {
                animState = 0;
                return;
            }
            if (getCurrentSound() != 166) {
                playSoundLoop(0, 166, 1, false);
            }

            animState = 0;
            return;
        }

        if (animState == -1 && items.size() > (listHeight - 12) / 16) {
            if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || listScroll >= items.size() - (listHeight - 12) / 16) {
                if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
                    listScroll--;
                }
            } else {
                listScroll++;
            }
        }

        int i;
        for (i = 0; i < 3; i++) {
            sceneSprites[i].advance(delta);
        }

        // walk each sprite towards its target position
        allAligned = true;
        for (i = 0; i < 3; i++) {
            int k = spriteTargetX[i];
            int j = spriteX[i];
            if (j != k) {
                if (j > k) {
                    j -= 3;
                    if (j < k) {
                        j = k;
                    } else if (sceneSprites[i].getSequence() != 2) {
                        sceneSprites[i].setSequence(2);
                    }
                } else if (j < k) {
                    j += 3;
                    if (j > k) {
                        j = k;
                    } else if (sceneSprites[i].getSequence() != 3) {
                        sceneSprites[i].setSequence(3);
                    }
                }

                spriteX[i] = j;
                ((Layer) sceneSprites[i]).setPosition(j, 129 - sceneSprites[i].getFrameHeight());
            }

            allAligned = allAligned && j == k;
        }

        allSettled = true;
        for (i = 0; i < 3; i++) {
            int k = spriteTargetX[i];
            int j = spriteX[i];
            if (j == k) {
                // A non-negative spriteActions entry names a sequence that plays once all sprites are
                // aligned. When it ends, the sprite returns to its resting sequence and the entry
                // becomes -1, which is what allSettled waits for.
                if (sceneSprites[i].isLastFrame() || spriteActions[i] < 0) {
                    if (sceneSprites[i].getSequence() != spriteSequence[i]) {
                        sceneSprites[i].setSequence(spriteSequence[i]);
                        spriteActions[i] = -1;
                    }
                } else {
                    if (sceneSprites[i].getSequence() != spriteActions[i]) {
                        sceneSprites[i].setSequence(allAligned ? spriteActions[i] : spriteSequence[i]);
                    }
                }
                ((Layer) sceneSprites[i]).setPosition(j, 129 - sceneSprites[i].getFrameHeight());
            }

            allSettled = allSettled && spriteActions[i] < 0;
        }

        if (allAligned && levelData[8 + (sceneStep - 1) * 11 + 0] < 0 && allSettled) {
            if (!startStage(false, levelChoice)) {
                if (levelNumber < 11) {
                    animState = 0;
                } else {
                    if (getCurrentSound() != 167) {
                        playSoundLoop(0, 167, 1, false);
                    }
                    animState = 0;
                }

            }

            allAligned = false;
        }

        if (keys != 0L) {
            inputReady = false;
        }

    }

    public final void updateScoreTables() {
        long keys = getHeldKeyBits();

        if (HighScoreMidlet.saveState < 2) {
            showScoreTable(scoreTableIndex);

            if (HighScoreMidlet.saveState != 1) {
                return;
            }
            HighScoreMidlet.saveState = 2;
        }

        if (items.size() > 10) {
            if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || listScroll >= items.size() - 11) {
                if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
                    listScroll--;
                }
            } else {
                listScroll++;
            }
        }

        if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && inputReady) {
            inputReady = false;
            scoreTableIndex++;
            // scoreTableIndex wraps within 0 to 2 in both directions.
            if (scoreTableIndex == 3) {
                scoreTableIndex = 0;
            }
            showScoreTable(scoreTableIndex);
        }
        if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && inputReady) {
            inputReady = false;
            scoreTableIndex--;

            if (scoreTableIndex < 0) {
                scoreTableIndex = 2;
            }

            showScoreTable(scoreTableIndex);
            enterScreenState(9);
        }

        if ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) {
            if (!inputReady) {
                return;
            }

            inputReady = false;

            playSoundLoop(1, 182, 1, false);

            setScreenKind(gameStarted ? 1 : 0);

            enterScreenState(0);
        }
    }


	public boolean enabled;
	int bonusState;
	int bonusHits;

	static final int[] lineColors = {
		0xffffff, 0xffff00, 0xff8000, 0xff0000
	};
	MapLayer[] animPictures;

	String titleText;
	int effectRadius;
	int catalogueEntry;
	int animCount;
	boolean frozen;

	static final int[] bounceFrames = BOUNCE_OFFSETS;
	static final int[] sparkColors = GLOW_COLORS;

	// scrolls the text list; confirm leaves the screen
	public final void updateScrollList() {
		long keys = getHeldKeyBits();
		if (items.size() > 11) {
			if (((keys & 0x80000L) != 0L || (keys & 0x100L) != 0L) && listScroll < items.size() - 11) {
				listScroll++;
			} else if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
				listScroll--;
			}
		}

		if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && inputReady) {
			inputReady = false;
			playSoundLoop(1, 182, 1, false);
			enterScreenState((screenState == 5) ? 0 : 3);
			if ((screenState == 8) && (chanceFeverState == 1)) {
				((Layer) countdown).setVisible(true);
			}
		}
	}

	public final void updateList(long delta) {
		long keys;
		if ((((keys = getHeldKeyBits()) & 0x8000L) != 0L || (keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) && inputReady) {
			inputReady = false;
			playSoundLoop(1, 182, 1, false);
			enterScreenState(lastState);
		}
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && inputReady && catalogueEntry > 0) {
			inputReady = false;
			playSoundLoop(1, 181, 1, false);
			showCatalogueEntry(catalogueEntry - 1);
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && inputReady && catalogueEntry < 17) {
			inputReady = false;
			playSoundLoop(1, 181, 1, false);
			showCatalogueEntry(catalogueEntry + 1);
		}
		final int maxLines = (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) animPictures[animFrame]).getHeight() : 0)) / 16;
		if (animDelay > 0) {
			animDelay -= delta;
			if (animDelay <= 0) {
				animDelay = 1000;
				if (++animFrame >= animCount) {
					animFrame = 0;
				}
			}
		}
		if (items.size() > maxLines) {
			if (((keys & 0x80000L) != 0L || (keys & 0x100L) != 0L) && listScroll < items.size() - maxLines) {
				listScroll++;
			} else if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
				listScroll--;
			}
		}
	}

	public final void showCatalogueEntry(int ordinal) {
		// wrap around and skip the entries from catalogueUnlocked up to 9
		if (ordinal < 0) {
			ordinal = 17;
		} else if (ordinal > 17) {
			ordinal = ((catalogueUnlocked > 0) ? 0 : 9);
		} else if (ordinal >= catalogueUnlocked && ordinal < 9) {
			ordinal = ((ordinal <= catalogueEntry) && (catalogueUnlocked != 0)) ? (catalogueUnlocked - 1) : 9;
		}

		catalogueEntry = ordinal;
		titleText = getText(203 + ordinal);
		wrapText(getText(231 + ordinal), 145);
		listScroll = 0;

		int arrowType = -1;
		if (203 + ordinal >= 214) {
			arrowType = 203 + ordinal - 214;
		}

		if (animPictures == null) {
			animPictures = new MapLayer[6];
		}

		animCount = 0;
		animFrame = 0;
		animDelay = 1000;

		// the last two entries show pictures taken from menuTiles
		if (ordinal == 16 || ordinal == 17) {
			animCount = (ordinal == 16) ? 4 : 6;
			final int offset = (ordinal == 16) ? 0 : 96;

			for (int v = 0; v < animCount; v++) {
				animPictures[v] = new MapLayer(4, 6, pictureTileImage, 16, 16);
				for (int t = 0; t < 6; t++) {
					for (int r = 0; r < 4; r++) {
						((TiledLayer) animPictures[v]).setCell(r, t, helpPictureCells[v * 4 * 6 + t * 4 + r + offset]);
					}
				}
				final int listBottom = Math.min(items.size(), (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) animPictures[animFrame]).getHeight() : 0)) / 16) * 16 + 48;
				final int top = listBottom + (((Layer) panelLayer).getHeight() - listBottom) / 2 - (((Layer) animPictures[v]).getHeight() / 2 + 8);
				((Layer) animPictures[v]).setPosition(screenWidth / 2 - ((Layer) animPictures[v]).getWidth() / 2, top);
			}

			return;
		}

		// Walks backwards, so pictures are numbered in reverse list order. Every ordinal from 11
		// up matches nameTextId 214.
		for (int i = bonusPatterns.size() - 1; i >= 0; i--) {
			final TileInfo tile = (TileInfo) bonusPatterns.elementAt(i);
			if (tile.nameTextId == 203 + ordinal || (tile.nameTextId == 214 && (203 + ordinal >= 214))) {
				animPictures[animCount] = new MapLayer(tile.shapeWidth, tile.shapeHeight, pictureTileImage, 16, 16);
				for (int y = 0; y < tile.shapeHeight; y++) {
					short val = tile.rowMasks[y];
					for (int x = 0; x < tile.shapeWidth; x++) {
						if ((val & 0x80) > 0) {
							((TiledLayer) animPictures[animCount]).setCell(x, y, (arrowType >= 0) ? (arrowType + 1) : 6);
						}
						val <<= 1;
					}
				}

				final int listBottom = Math.min(items.size(), (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) animPictures[animCount]).getHeight() : 0)) / 16) * 16 + 48;
				final int top = listBottom + (((Layer) panelLayer).getHeight() - listBottom) / 2 - (((Layer) animPictures[animCount]).getHeight() / 2 + 8);
				((Layer) animPictures[animCount]).setPosition(screenWidth / 2 - ((Layer) animPictures[animCount]).getWidth() / 2, top);
				animCount++;
			}
		}
	}

	public final void updateState(long delta) {
		if (destroyed || (delta < 0L) || suspended) {
			return;
		}
		frameCount++;
		switch (screenState) {
			case 0: {
				updateTitle(delta, false);
				updateInput();
				if (getCurrentSound() == 160 || getCurrentSound() == 177) {
					stopSounds();
				}
				if (animState != -1) {
					updateBorders();
				}
				break;
			}
			case 1:
			case 2: {
				final int sound = getCurrentSound();
				if ((sound != 169) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 169, -1, false);
				}
				if (getCurrentSound() == 177) {
					stopSounds();
				}
				updateLevelScreen(delta);
				if (animState != -1) {
					updateBorders();
				}
				break;
			}
			case 3: {
				final int sound = getCurrentSound();
				if ((animState != 0) && (sound != 163) && (sound != 164) && (sound != 165) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 163, -1, false);
				}
				if (energyTarget != progress) {
					// Steps progress by exactly one toward energyTarget per update, since the
					// difference divided by its own absolute value is +1 or -1. For example,
					// progress 10 and target 40 gives 11. The guard above keeps this from dividing
					// by zero.
					progress += (energyTarget - progress) / Math.abs(energyTarget - progress);
				}
				if (animState != -1) {
					updateBorders();
					return;
				}

				tick(delta, !frozen);
				break;
			}
			case 5:
			case 8: {
				final int sound = getCurrentSound();
				if ((sound != 161) && (sound != 164) && (sound != 165) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 161, -1, false);
				}
				if (getCurrentSound() == 177) {
					stopSounds();
				}
				updateScrollList();
				break;
			}
			case 6: {
				final int sound = getCurrentSound();
				if ((sound != 161) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 161, -1, false);
				}
				if (getCurrentSound() == 177) {
					stopSounds();
				}
				updateList(delta);
				break;
			}
			case 7:
				updateTitle(delta, true);
				break;
			case 9:
				updateScoreTables();
				break;
			default:
				break;
		}
	}

	// paint the game
	public final void paintGame(Graphics g) {
		// bg
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage((playMode == 0) ? bgImageDay : bgImageNight, 0, 0, 0);
		if (chanceFeverState == 1 || chanceFeverState == 2) {
			glow.paintAt(g, 0, 0);
		}

		// While columnFallStart is not negative, the clip is 10 pixels taller so the column layers
		// show.
		g.setClip(10, 8, 112, 192 + ((columnFallStart >= 0L) ? 10 : 0));
		if (columnFallStart >= 0L) {
			for (int sx = 6; sx >= 0; sx--) {
				columnLayers[sx].paintAt(g, 10 + sx * 16, -40 + columnFallOffsets[sx]);
			}
		}

		// draw map
		board.paintAt(g, 10, -40);

		if (turnHighlight > 0) {
			g.setClip(10 + (pieceCol - ((direction == 1) ? 0 : 1)) * 16, 8 + (pieceRow - 3 - ((direction == 1) ? 1 : 0)) * 16, 48, 48);
			g.drawImage(highlightImage, 10 + (pieceCol - ((direction == 1) ? 0 : 1)) * 16 - ((direction == 1) ? 0 : 1) * 48, 8 + (pieceRow - 3 - ((direction == 1) ? 1 : 0)) * 16, 0);
		}


		g.setClip(0, 0, screenWidth, screenHeight);
		ambientEffect.paintAt(g, 0, 0);
		if ((direction == 0) && (pieceRow == 0)) {
			g.setClip(10 + pieceCol * 16, 8, 16, 2);
			g.drawImage(barImage, 10 + pieceCol * 16 - (pieceCells[2] - 1) * 16, 8, 0);

		} else if ((direction == 1) && (pieceRow < 3)) {
			for (int r = 2; r >= 0; r--) {
				g.setClip(10 + (pieceCol + r) * 16, 8, 16, 2);
				g.drawImage(barImage, 10 + (pieceCol + r) * 16 - (pieceCells[r] - 1) * 16, 8, 0);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bottomBar, -3, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(screenOverlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (newPatternUnlocked && System.currentTimeMillis() / 200L % 2L == 0L) {
			g.drawImage(flashImage, 21, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (playMode != 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(cursorImage, 132, 75, 0);
			if (playMode != 0 && comboStep != -1 && comboStep < bounceFrames.length) {
				bossSprite.setFrame(bounceFrames[comboStep]);
				bossSprite.paintAt(g, 132, 75);
			}
			g.setClip(136, 133 - 54 * progress / 99, 12, 54);
			gaugeSprite.setFrame(progress / 33);
			gaugeSprite.paintAt(g, 136, 79);
		}

		// next pieces, sliding up while previewSlide runs from 0 to 6
		g.setClip(135, 8, 32, 60);
		for (int i = 0; i < previewColumns.length; i++) {
			// Moves each preview from slot i + 1 toward slot i by previewSlide / 6 of the distance.
			// At previewSlide 3 it is halfway.
			previewColumns[i].paintAt(g,
					previewSlots[i + 1][0] + ((previewSlide != -1) ? (previewSlots[i][0] - previewSlots[i + 1][0]) * previewSlide / 6 : 0),
					previewSlots[i + 1][1] + ((previewSlide != -1) ? (previewSlots[i][1] - previewSlots[i + 1][1]) * previewSlide / 6 : 0));
		}

		if (previewSlide != -1) {
			previewSlide++;
			if (previewSlide == 6) {
				previewSlide = -1;
				for (int c = 0; c < 2; c++) {
					nextPieces[c] = nextPieces[c + 1];
					for (int r = 0; r < 3; r++) {
						((TiledLayer) previewColumns[c]).setCell(0, r, ((TiledLayer) previewColumns[c + 1]).getCell(0, r));
					}
				}
				nextPieces[2] = randomPattern();
				for (int r = 0; r < 3; r++) {
					((TiledLayer) previewColumns[2]).setCell(0, r, (nextPieces[2][r] == 6) ? previewWildTiles[2] : nextPieces[2][r]);
				}
			}
		}
		g.drawImage((playMode == 0) ? frameImage : frameImageAlt, 135, 8, Graphics.LEFT | Graphics.TOP);

		// stats
		g.setClip(0, 0, screenWidth, screenHeight);
		drawText(g, "" + (score - (score / 100000) * 100000), 172, 128 + 16, 8);
		if (chanceFeverState == 2 && System.currentTimeMillis() % 400L > 200L) {
			drawString(g, "x2", 172, 128 + 32, 8);
		}


		g.setClip(0, 0, screenWidth, screenHeight);
		if (chanceFeverState == 2) {
			bonusSprite.paintAt(g, 0, 0);
			g.setColor(0xff0000);
			// A full feverTimeLeft of 30000 ms sweeps -359 degrees and 15000 ms sweeps -179. The arc
			// starts at the top, and negative angles run clockwise.
			final int degrees = (int) (-359L * feverTimeLeft / 30000L);
			// Skips arcs under 10 degrees, which is a feverTimeLeft of about 836 ms or less.
			if (degrees < -10) {
				g.fillArc(156, 93, 14, 14, 90, degrees);
			}
		}



		drawText(g, "" + ((playMode == 1) ? levelNumber : baseLevel), 172, 120, 8);
		g.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < clearDebris.size(); i++) {
			final Particle particle = (Particle) clearDebris.elementAt(i);
			debrisSprite.setFrame(particle.frame);
			debrisSprite.paintAt(g, particle.x, particle.y);
		}

		if (layerSize(orbitLayer) > 0 && (layerSize(explosionLayer) <= 0)) {
			drawLayer(orbitLayer, g, 0, 0);
			int ringDiameter = animTick * effectRadius * 4;
			for (int i = 0; i < 4; i++) {
				g.setColor(lineColors[i]);
				ringDiameter -= 2;
				g.drawArc(flyer.getX() - (ringDiameter / 2), flyer.getY() - (ringDiameter / 2), ringDiameter, ringDiameter, 0, 360);
			}
			if (!flyer.isLastFrame()) {
				flyer.draw(g);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < bubbles.size(); i++) {
			final Particle particle = (Particle) bubbles.elementAt(i);

			blockSprite.setFrame(particle.frame);
			blockSprite.paintAt(g, particle.x, particle.y);
		}
		mascot.paintAt(g, 0, 0);



		if (bonusTime != -1L) {
			if (System.currentTimeMillis() - bonusTime > 1000L) {
				bonusTime = -1L;
			}
			if (countdownStart < 0L && !((Layer) intro).isVisible()) {
				drawChainCount(g, 66, 54);
			}
		}

		if (playMode != 0 && layerSize(blockerBurstLayer) > 0) {
			drawLayer(blockerBurstLayer, g, 0, 0);
		}

		if (layerSize(explosionLayer) > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawLayer(explosionLayer, g, 0, 0);
		}

		if (countdownStart != -1L) {
			final int delta = (int) (System.currentTimeMillis() - countdownStart);
			if (bonusScaleDir != 0) {
				for (int i = 0; i < 12; i++) {
					g.setColor(sparkColors[HighScoreMidlet.nextRandom(4)]);
					g.fillArc(66 - bonusScale, 64 - bonusScale, 2 * bonusScale, 2 * bonusScale, ringRadii[i % 3] + i * 360 / 12, 5);
				}
			}
			countdown.paintAt(g, 0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (bonusShape != null) {
				((TiledLayer) bonusShape).paint(g);
			}
			if ((delta > 1500 || (frameCount % 2) == 0)) {
				drawText(g, message, 66, 15, 1);
			}
		} else {
			intro.paintAt(g, 0, 0);

			if (((Layer) burstSprite).isVisible()) {
				for (int i = 0; i < 12; i++) {
					// sineWave is a sine table, so index +64 (a quarter turn) reads the cosine.
					// The 12 copies sit on a circle of radius burstRadius around (66, 64), 256 * i /
					// 12 steps apart, so i = 1 is step 21.
					burstSprite.paintAt(g, 66 + burstRadius * sineWave[(256 * i / 12 + 64) % 256] / 127, 64 + burstRadius * sineWave[256 * i / 12 % 256] / 127);
				}
			}
		}

		if (messageId == 391) {
			drawString(g, getText(messageId), 66, 88, 1);
		} else if (messageId > 0 && countdownStart == -1L && System.currentTimeMillis() % 600L > 300L) {
			drawString(g, getText(messageId), 66, 12, 1);
		}
	}

	public final void paintBorders(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, animOffset);
		g.fillRect(0, screenHeight - animOffset, screenWidth, animOffset);
		for (int i = screenWidth / 32; i >= 0; i--) {
			g.drawImage(borderImage, i * 32, animOffset, Graphics.LEFT | Graphics.TOP);
			g.drawImage(borderImage, i * 32, screenHeight - 16 - animOffset, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final synchronized void paintState(Graphics g) {
		if (destroyed) {
			return;
		}
		try {
			switch (screenState) {
				case 0:
					paintPlayfield(g);
					paintOption(g);
					if (animState != -1) {
						paintBorders(g);
					}
					break;
				case 1:
				case 2:
					if (animState == -1) {
						paintBorders(g);
					}
					paintLevelScreen(g);
					if (animState != -1) {
						paintBorders(g);
					}
					break;
				// actual game
				case 3:
					paintGame(g);
					if (animState != -1) {
						paintBorders(g);
					}
					break;
				case 5:
				case 8:
					paintScrollList(g);
					break;
				case 6:
					paintTitledList(g);
					break;
				case 7:
					paintPlayfield(g);
					break;
				case 9:
					paintOptionsScreen(g);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public int posX;
	public int posY;
	int soundIndex;
	int tick;
	int frame;
	int keyCode;
	int repeatCount;
	int stepCount;
	int waitCount;
	String[] text;
	private List menuList;
	String mediaType;
	int fallDelay;
	int pauseFrames;
	int nextPieceId;
	int flashFrames;
	boolean textHidden;
	static final int[] cellMasks;

	public final void paintLevelScreen(Graphics g) {
		//titles
		if (!textHidden && levelNumber < 11 && screenState != 1) {
			drawString(g, "Level " + levelNumber, this.screenWidth / 2, 20, 1);
			drawString(g, getText(365 + levelNumber - 1), this.screenWidth / 2, 36, 1);
		}
		if (!textHidden && this.tipTitleId > 0) {
			drawString(g, getText(224), this.screenWidth / 2, 20, 1);
			drawString(g, getText(this.tipTitleId), this.screenWidth / 2, 36, 1);
		}
		// levelData holds 11-value records starting at index 8, and sceneStep counts from 1.
		if (!this.textHidden && this.allAligned && this.levelData[8 + 11 * (this.sceneStep - 1) + 0] >= 0) {
			drawString(g, getText(380), this.screenWidth / 2, this.screenHeight - 32, 1);
		}
		if (!this.textHidden) {
			drawString(g, getText(381), this.screenWidth / 2, this.screenHeight - 16, 1);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.stageImages[this.levelData[0] < 4 ? this.levelData[0] : 0], this.screenWidth / 2, this.screenHeight / 2, 3);
		for (int i = 0; i < 3; i++) this.sceneSprites[i].paintAt(g, 0, 0);
		if (this.screenState == 1) g.drawImage(this.arrowImage, this.screenWidth - 0, this.screenHeight / 2, 10);
		if (this.allAligned) {
			if (this.levelData[8 + 11 * (this.sceneStep - 1) + 0] >= 0) {
				int i1 = this.panelTop + this.listHeight - 12;
				int k = 0;
				int k2 = 0;
				g.setColor(16777215);
				g.fillRect(25, this.panelTop, 126, this.listHeight);
				g.fillRect(13, this.panelTop + 12, 150, this.listHeight - 24);
				// speechBoxImage is a strip of 12-pixel frames, and each clip shows one frame. The
				// corners use frames 2, 3, 0 and 1; the pointer uses frame 5 at the top and frame
				// 4 at the bottom.
				g.setClip(13, this.panelTop, 12, 12);
				g.drawImage(this.speechBoxImage, -11, this.panelTop, 0);
				g.setClip(151, this.panelTop, 12, 12);
				g.drawImage(this.speechBoxImage, 115, this.panelTop, 0);
				g.setClip(13, i1, 12, 12);
				g.drawImage(this.speechBoxImage, 13, i1, 0);
				g.setClip(151, i1, 12, 12);
				g.drawImage(this.speechBoxImage, 139, i1, 0);
				g.setClip(this.aimX - 6, this.cursorAtTop ? (this.panelTop - 12) : (i1 + 12), 12, 12);
				g.drawImage(this.speechBoxImage, this.aimX - (this.cursorAtTop ? 5 : 4) * 12 - 6, this.cursorAtTop ? (this.panelTop - 12) : (i1 + 12), 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				for (k = this.listScroll, k2 = 0; k < this.items.size() && k2 < (this.listHeight - 12) / 16; k++, k2++) drawString(g, (String) this.items.elementAt(k), 19, this.panelTop + 6 + 16 * k2, 0);
				//scroll arrow
				if (this.items.size() > (this.listHeight - 12) / 16) {
					if (this.listScroll > 0) {
						g.setClip(84, this.panelTop + 2, 8, 4);
						g.drawImage(this.scrollArrowImage, 84, this.panelTop + 1, 0);
					}
					if (this.listScroll < this.items.size() - (this.listHeight - 12) / 16) {
						g.setClip(84, i1 - 1 + 11 - 4 + 1, 8, 4);
						g.drawImage(this.scrollArrowImage, 76, i1 - 2 + 11 - 4 + 1, 0);
					}
				}
			}
		}
	}
	public final void paintOptionsScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		((TiledLayer) this.panelLayer).paint(g);
		drawString(g, getText(230), this.screenWidth / 2, 12, 1);
		drawString(g, getText(221 + this.scoreTableIndex), this.screenWidth / 2, 28, 1);
		//text
		int l = this.listScroll, i2 = 0;
		while (l < this.items.size() && i2 < 10) {
			drawString(g, (String) this.items.elementAt(l), this.screenWidth / 2, 16 + (12 + 32) + 16 * i2, 1);
			l++;
			i2++;
		}
		// arrowSheet frame 0 is drawn on the left and frame 1 on the right; shifting the image by
		// 12 selects frame 1.
		g.setClip(this.screenWidth / 2 - stringWidth(getText(this.scoreTableIndex + 221)) / 2 - 12 - 2, 30, 12, 12);
		g.drawImage(this.arrowSheet, this.screenWidth / 2 - stringWidth(getText(221 + this.scoreTableIndex)) / 2 - 12 - 2, 30, 0);
		g.setClip(this.screenWidth / 2 + stringWidth(getText(221 + this.scoreTableIndex)) / 2 + 2, 30, 12, 12);
		g.drawImage(this.arrowSheet, this.screenWidth / 2 + stringWidth(getText(221 + this.scoreTableIndex)) / 2 - 12 + 2, 30, 0);
	}
	public final void paintScrollList(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		((TiledLayer) this.panelLayer).paint(g);
		if (this.items.size() > 11) {
			int x = ((Layer) this.panelLayer).getWidth() + ((Layer) this.panelLayer).getX() - 16 - 8, y = ((Layer) this.panelLayer).getHeight() + ((Layer) this.panelLayer).getY() - 16 - 8;
			if (this.listScroll < this.items.size() - 11) {
				g.setClip(x, y, 12, 12);
				g.drawImage(this.arrowSheet, x - 36, y, 0);
			}
			if (this.listScroll > 0) {
				g.setClip(x, 8 + 6, 12, 12);
				g.drawImage(this.arrowSheet, x - 24, 8 + 6, 0);
			}
		}
		int l = this.listScroll, i2 = 0;
		while (l < this.items.size() && i2 < 11) {
			drawString(g, (String) this.items.elementAt(l), 16, 16 * i2 + 8 + 8, 0);
			l++;
			i2++;
		}
	}
	public final void paintTitledList(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		((TiledLayer) this.panelLayer).paint(g);
		if (this.animCount > 0) ((TiledLayer) this.animPictures[this.animFrame]).paint(g);
		drawString(g, this.titleText, this.screenWidth / 2, 12, 1);
		drawString(g, this.catalogueEntry >= 16 ? getText(400) : this.catalogueEntry < this.catalogueUnlocked ? getText(398) : getText(399), this.screenWidth / 2, 28, 1);
		//text
		int visibleRows = (this.screenHeight - 48 - 8 - (this.animCount > 0 ? ((Layer) this.animPictures[this.animFrame]).getHeight() : 0)) / 16;
		int m = this.listScroll;
		int i2 = 0;
		while (m < this.items.size() && i2 < visibleRows) {
			drawString(g, (String) this.items.elementAt(m), 16, 16 * i2 + 16 + 32, 0);
			m++;
			i2++;
		}
		//arrows
		int halfTitleWidth = stringWidth(this.titleText) / 2;
		// No left arrow at cursor 0, or at cursor 9 when catalogueUnlocked is 0; no right arrow from
		// cursor 17 on.
		if (this.catalogueEntry > 0 && (this.catalogueUnlocked != 0 || this.catalogueEntry != 9)) {
			g.setClip(this.screenWidth / 2 - halfTitleWidth - 12 - 2, 14, 12, 12);
			g.drawImage(this.arrowSheet, this.screenWidth / 2 - halfTitleWidth - 12 - 2, 14, 0);
		}
		if (this.catalogueEntry < 17) {
			g.setClip(this.screenWidth / 2 + halfTitleWidth + 2, 14, 12, 12);
			g.drawImage(this.arrowSheet, this.screenWidth / 2 + halfTitleWidth - 12 + 2, 14, 0);
		}
		if (this.items.size() > visibleRows) {
			int x = ((Layer) this.panelLayer).getWidth() + ((Layer) this.panelLayer).getX() - 16 - 8, y = ((Layer) this.panelLayer).getHeight() + ((Layer) this.panelLayer).getY() - 16 - 8;
			if (this.listScroll < this.items.size() - visibleRows) {
				g.setClip(x, y, 12, 12);
				g.drawImage(this.arrowSheet, x - 36, y, 0);
			}
			if (this.listScroll > 0) {
				g.setClip(x, 8 + 6, 12, 12);
				g.drawImage(this.arrowSheet, x - 24, 8 + 6, 0);
			}
		}
	}
	public final void paintPlayfield(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		for (int i = this.screenWidth / 16 - 1; i >= 0; i--) g.drawImage(this.backgroundTile, i * 16, 0, 0);
		for (int i = 0; i < this.effectList.size(); i++) {
			Particle particle = (Particle) this.effectList.elementAt(i);
			this.blockSprite.setFrame(particle.frame);
			this.blockSprite.paintAt(g, particle.x, particle.y);
		}
		g.drawImage(this.footerImage, this.centerX, 50, 17);
		// The else belongs to the inner if: headerImage is drawn only when headerFrame >= 0 and
		// there is no headerFramesImage. headerFramesImage holds 70-pixel frames chosen by headerFrame.
		if (this.headerFrame >= 0) if (this.headerFramesImage != null) {
			g.setClip(1, this.headerY, 174, 70);
			g.drawImage(this.headerFramesImage, 1, this.headerY - 70 * this.headerFrame, 0);
		} else g.drawImage(this.headerImage, 1, this.headerY, 0);
		if (this.headerFrame >= 0) {
			g.setClip(37, this.bottomScroll, 102, 32);
			g.drawImage(this.bodyImage, 37, this.bottomScroll - 32 * this.bottomScrollIndex, 0);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.loadSteps >= 0) {
			g.setColor(16711680);
			// The bar fills loadSteps / 48 of the width; for example, loadSteps 24 fills half.
			g.fillRect(2, this.screenHeight - 7, (this.screenWidth - 4) * this.loadSteps / 48, 5);
			g.setColor(0);
			g.drawRect(2, this.screenHeight - 7, this.screenWidth - 4, 5);
		} else if (this.screenState == 7 && this.resourcesReady && System.currentTimeMillis() % 800L > 400L)
			drawString(g, getText(376), this.screenWidth / 2, this.screenHeight - 16 - 2, 1);	
	}
	public final void onTimeElapsed(final long millis) {
		this.inputReady = true;
	}
	public final int getScore() { return this.score; }

/*0 - идем вниз
 *1 - поворачиваем
 *2 - влево
 *3 - вправо
 *4 - ничего
 * */	
	public final boolean canMove(int input){
		if (input == 0) // down
		{
			if (this.pieceRow + (this.direction == 0 ? this.pieceCells.length : 1) >= 15) return false;
			if (this.direction == 0) // aligned vertically
			{
				if (this.grid[this.pieceRow + this.pieceCells.length][this.pieceCol] == 0) return true;
				else return false;
			}
			for (int i = 0; i < this.pieceCells.length; i++)
				if (this.grid[this.pieceRow + 1][this.pieceCol + i] != 0) return false;
		}
		else if (input == 2 || input ==3){
			if (input == 2 && this.pieceCol == 0) return false; // left = 2
            if (input == 3 && this.pieceCol + (direction == 0 ? 1 : pieceCells.length) >= 7) // right = 3
                return false;

            if(direction != 0){ // horizontal alignment
                if  (grid[pieceRow][pieceCol + (input == 2 ? - 1 : pieceCells.length)] == 0) return true;
                else return false;
            }

            for(int i = 0; i < pieceCells.length; ++i)
            {
                if(grid[pieceRow + i][pieceCol + (input == 2 ? -1 : 1)] != 0 ) return false;
            }

        }
		else if (input == 1) // rotate
		{
            if(direction == 0){
                if (this.pieceCol <= 0 || this.pieceCol >= 6) return false;
            }

            if (direction == 1 && this.pieceRow >= 14) return false;

            // only the cells the piece turns into need to be free
            for(int i = 0; i < pieceCells.length ; i+=2){
               if(grid[pieceRow + (direction == 1? i - 1 : 1)]
                       [pieceCol + (direction == 1? 1 : i - 1)]!= 0
               ) return false;
            }
        }
		return true;
	}
	/**
	 * True when a settled cell stands in rows 3 to 5, the top of the visible field.
	 */
	public final boolean isDanger() {
		for (int j = 3; j < 6; j++)
			for (int k = 0; k < 7; k++)
				if (isSettled(j, k)) return true;
		return false;
	}
	/**
	 * True when the cell is filled and not one of the falling piece's, or the piece has landed.
	 */
	final boolean isSettled(int j, int k) {
		return this.grid[j][k] != 0
				&& (((this.direction != 0 || k != this.pieceCol || j < this.pieceRow || j > this.pieceRow + 2) && (this.direction != 1 || j != this.pieceRow || k < this.pieceCol || k > this.pieceCol + 2)) || this.newPieceDue);
	}
	/**
	 * True when no cell is filled apart from the falling piece's own cells. newPieceDue makes the
	 * piece's cells count too.
	 */
	public final boolean isBoardEmpty() {
		int i = 0;
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (isSettled(j, k)) i++;
		if (i == 0) return true;
		return false;
	}
	public final boolean collectColorCells(int i) {
		if (this.clearedCount < 0) {
			this.clearedCount = 0;
			this.clearQueueIndex = 0;
		}
		boolean flag = false;
		for (int j = 3; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (this.grid[j][k] == i) {
					this.bonusClearing = true;
					this.clearQueue[this.clearedCount] = k + j * 7;
					this.clearedCount++;
					flag = true;
				}
		if (this.clearedCount == 0) {
			this.clearedCount = -1;
			this.clearQueueIndex = -1;
		}
		return flag;
	}
	/**
	 * Turns every cell of value i in rows 3 to 14 into 6 and draws it with wildTile. Always
	 * returns false.
	 */
	public final boolean replaceColor(int i) {
		int j = 0;
		for (int k = 3; k < 15; k++)
			for (int l = 0; l < 7; l++)
				if (this.grid[k][l] == i) {
					this.grid[k][l] = 6;
					((TiledLayer) this.board).setCell(l, k, this.wildTile);
				}
		return false;
	}
	/**
	 * Moves every filled cell into a random column, stacking from row 14 upward. tallestCol tracks the
	 * tallest column so far, and the next block is never put into that column.
	 */
	public final void shuffleGrid() {
		byte[] columnHeights = new byte[7];
		byte[][] shuffled = new byte[15][7];
		int tallestCol = -1;
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (this.grid[j][k] != 0) {
					int l;
					do {
						l = HighScoreMidlet.nextRandom(7);
					} while (l == tallestCol);
					columnHeights[l]++;
					if (tallestCol == -1 || columnHeights[l] > columnHeights[tallestCol]) tallestCol = l;
					shuffled[15 - columnHeights[l]][l] = this.grid[j][k];
					this.grid[j][k] = 0;
				}
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++) {
				this.grid[j][k] = shuffled[j][k];
				((TiledLayer) this.board).setCell(k, j, shuffled[j][k] == 6 ? this.wildTile : shuffled[j][k]);
			}
	}
	/**
	 * Scans rows 3 to 14 for lines of three in four directions. When skipPiece is true, the falling
	 * piece's three cells are left out, so only settled blocks can match. Returns true if anything
	 * matched; scores, clear list and blocker removal are updated as side effects.
	 */
	public final boolean resolveMatches(final boolean skipPiece) {
		boolean anyMatch = false;
		int blockersHit = 0;
		int i1 = 0;
		
		for (int i = 4; i >= 0; i--)
			for (int j = 11; j >= 0; j--) this.hitMarks[i][j] = 0;
		//5row / 12col
		for (int i = 14; i >= 0; i--) {
			this.matchRows[i] = 0;
			this.blockerRows[i] = 0;
		}
		for (int i = 3; i < 15; i++)
			for (int j = 0; j < 7; j++)
				if ((!skipPiece || ((this.direction != 0 || j != this.pieceCol || i > this.pieceRow + 2 || i < this.pieceRow) && (this.direction != 1 || i != this.pieceRow || j > this.pieceCol + 2 || j < this.pieceCol))) && this.grid[i][j] != 0 && this.grid[i][j] != 7) {
					
					if (j > 0 && j < 6 && (cellMasks[this.grid[i][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i][j + 1]]) != 0) {
						this.matchRows[i] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i] |= 1 << j + 1;
						anyMatch = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i][j - 1 + k1] != 6) this.hitMarks[this.grid[i][j - 1 + k1] - 1][i - 3] |= 1 << 7 - (j - 1 + k1);
					}
					if (i < 14 && (cellMasks[this.grid[i - 1][j]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i + 1][j]]) != 0) {
						this.matchRows[i - 1] |= 1 << j;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i + 1] |= 1 << j;
						anyMatch = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i - 1 + k1][j] != 6) this.hitMarks[this.grid[i - 1 + k1][j] - 1][i - 4 + k1] |= 1 << 7 - j;
					}
					if (j > 0 && j < 6 && i < 14 && (cellMasks[this.grid[i - 1][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i + 1][j + 1]]) != 0) {
						this.matchRows[i - 1] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i + 1] |= 1 << j + 1;
						anyMatch = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i - 1 + k1][j - 1 + k1] != 6) this.hitMarks[this.grid[i - 1 + k1][j - 1 + k1] - 1][i - 4 + k1] |= 1 << 7 - (j - 1 + k1);
					}
					if (j > 0 && j < 6 && i < 14 && (cellMasks[this.grid[i + 1][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i - 1][j + 1]]) != 0) {
						this.matchRows[i + 1] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i - 1] |= 1 << j + 1;
						anyMatch = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i + 1 - k1][j - 1 + k1] != 6) this.hitMarks[this.grid[i + 1 - k1][j - 1 + k1] - 1][i - 2 - k1] |= 1 << 7 - (j - 1 + k1);
					}
				}
		int matchPoints = 0;
		int minCol;
		int maxCol;
		// minCol and maxCol hold the minimum and maximum matched column; minRow and maxRow hold the minimum and
		// maximum matched row. They are seeded with 100 and 0 so the first matched cell sets all
		// four.
		int minRow = minCol = 100;
		int maxRow = maxCol = 0;
		
		//find matches
		
		if (anyMatch) {
			for (int i = 3; i < 15; i++)
				for (int j = 0; j < 7; j++)
					if ((this.matchRows[i] & 1 << j) != 0) {
						minCol = Math.min(j, minCol);
						minRow = Math.min(i, minRow);
						maxCol = Math.max(j, maxCol);
						maxRow = Math.max(i, maxRow);
						if (playMode != 0) {
							// Only with playMode not 0: any 7 cell orthogonally next to a
							// matched cell is marked in blockerRows and is cleared further down.
							if (j < 6 && this.grid[i][j + 1] == 7) {
								blockersHit = 1;
								this.blockerRows[i] |= 1 << j + 1;
							}
							if (j > 0 && this.grid[i][j - 1] == 7) {
								blockersHit = 1;
								this.blockerRows[i] |= 1 << j - 1;
							}
							if (i < 14 && this.grid[i + 1][j] == 7) {
								blockersHit = 1;
								this.blockerRows[i + 1] |= 1 << j;
							}
							if (i > 0 && this.grid[i - 1][j] == 7) {
								blockersHit = 1;
								this.blockerRows[i - 1] |= 1 << j;
							}
						}
						matchPoints += 15; //score
						if (this.chanceFeverState != 2) this.addEnergy(1);
						if (this.clearedCount < 0) {
							this.clearedCount = 0;
							this.clearQueueIndex = 0;
						}
						this.clearQueue[this.clearedCount] = j + i * 7;
						this.clearedCount++;
					}
			// chainDepth counts consecutive passes that found a match and goes back to 0 on the first
			// pass without one.
			this.chainDepth++;
			if (this.chainDepth >= 2) {
				if (getCurrentSound() != 184) playSoundLoop(1, 186, 1, false);
				this.pauseFrames = 0;
			}
			this.flashFrames = 300;
			this.clearTotal++;
		} else this.chainDepth = 0;
		// The multiplier is the chain length, plus 1 in chanceFeverState 2. For example, 3 cells on the first
		// pass give 45 * 1 = 45, and 3 more on the next pass give 45 * 2 = 90. With no match,
		// matchPoints is 0, so the score does not change.
		this.score += matchPoints * (this.chainDepth + (this.chanceFeverState == 2 ? 1 : 0));
		if (blockersHit != 0) {
			for (int i = 0; i < 15; i++)
				for (int j = 0; j < 7; j++)
					if ((this.blockerRows[i] & 1 << j) != 0) {
						this.grid[i][j] = 0;
						((TiledLayer) this.board).setCell(j, i, 0);
						final AnimatedSprite burst;
						(burst = new AnimatedSprite(this.effectTemplate)).setSequence(0);
						burst.setPosition(10 + j * 16 + 16 - 8, 8 + i * 16 - 32);
						addToLayer(this.blockerBurstLayer, burst);
					}
		}
		if (playMode != 0 && anyMatch && this.chanceFeverState == 0 && findBonusPatterns()) spawnSprites(minCol, maxCol, minRow, maxRow, Math.max(this.bonusLevel, 3));
		if (this.chainDepth > 1) {
			spawnSprites(minCol, maxCol, minRow, maxRow, this.chainDepth);
			this.shownChain = this.chainDepth;
			this.bonusTime = System.currentTimeMillis();
		}
		if (anyMatch) {
			if (this.progress < 33) this.nextPieceId = 8;
			else if (this.progress < 66) this.nextPieceId = HighScoreMidlet.nextRandom(2) == 0 ? 4 : 6;
			else this.nextPieceId = 9;
			this.boardLocked = true;
		}
		return anyMatch;
	}


    public int[] table;	// filename extensions for supported media types
    short[] soundData;
    boolean pieceFlag;
    byte[][] gridBackup;
    public boolean toggled;
    int timer;
    int delay;
    int lines;

    public final void spawnSprites(int minCol, int maxCol, int minRow, int maxRow, int burstSize) {
        // Centre between columns minCol and maxCol and rows minRow and maxRow. minCol=maxCol=3 gives x = 10 + 48 = 58, and minRow=maxRow=5
        // gives y = 8 + 32 = 40.
        int burstX = 10 + (minCol + maxCol) * 16 / 2;
        int burstY = 8 + (minRow + maxRow - 6) * 16 / 2;
        flyer.setPosition(burstX, burstY);
        flyer.setSequence(0);
        animTick = 0;
        // burstSize = 1 gives 4 sprites with timers from 6 to 13.
        spriteCount = 2 + burstSize * 2;
        spiralSpeeds = new int[spriteCount];
        clearLayer(orbitLayer);
        for (int l1 = 0; l1 < spriteCount; l1++) {
            spiralSpeeds[l1] = 5 + burstSize + HighScoreMidlet.nextRandom(8);
            Layer layer = new AnimatedSprite(orbitSprite);
            ((AnimatedSprite) layer).setSequence(0);
            layer.setPosition(burstX, burstY);
            // Each copy goes in at a random position of layer orbitLayer, which was cleared first.
            insertIntoLayer(orbitLayer, layer, HighScoreMidlet.nextRandom(layerSize(orbitLayer)));
        }

    }

    public final boolean findBonusPatterns() {
        boolean flag = false;
        for (int i = 0; i < bonusPatterns.size(); i++) {
            TileInfo tileinfo = (TileInfo) bonusPatterns.elementAt(i);
            // Skips tiles whose nameTextId runs from 203 + patternsUnlocked up to 211.
            if (tileinfo.nameTextId > 203 + patternsUnlocked - 1 && tileinfo.nameTextId < 212) {
                continue;
            }
            // A shapeColor of -1 tries rows 0 to 4 of hitMarks; any other shapeColor tries only that row.
            for (int j = tileinfo.shapeColor != -1 ? tileinfo.shapeColor : 0; j < (tileinfo.shapeColor != -1 ? tileinfo.shapeColor + 1 : 5); j++) {
                for (int k = 0; k <= 12 - tileinfo.shapeHeight; k++) {
                    for (int l = 0; l <= 7 - tileinfo.shapeWidth; l++) {
                        boolean patternFits = true;
                        for (int i1 = 0; i1 < tileinfo.shapeHeight; i1++) {
                            byte patternBits = (byte) (tileinfo.rowMasks[i1] >> l);
                            if ((hitMarks[j][k + i1] & patternBits) == patternBits) {
                                continue;
                            }
                            patternFits = false;
                            break;
                        }

                        if (patternFits) {
                            flag = true;
                            // queueBonus runs once for every matching placement, so the same tile and
                            // row can be queued several times.
                            queueBonus(i, j);
                        }
                    }

                }

            }

        }
        return flag;
    }

    // Moves the filled cells of each column down, stopping at the resting piece when it blocks the column.
    public final void dropColumns() {
        // The piece acts as a barrier only in chanceFeverState 2, with layer explosionLayer empty, room below the
        // piece and newPieceDue off.
        boolean pieceBarrier = layerSize(explosionLayer) <= 0 && chanceFeverState == 2;
        if (pieceBarrier && canMove(0) && !newPieceDue) {
            pieceBarrier = true;
        } else {
            pieceBarrier = false;
        }
        for (int i = 0; i < 7; i++) {
            int k = 14;
            // The scan runs from the bottom row up to row 3 and packs filled cells down onto write
            // row k. Rows 0 to 2 are never moved. When pieceBarrier is set, the scan stops at the falling
            // piece's lowest cell. For a vertical piece (direction 0) that is column pieceCol, row
            // pieceRow+2. For a horizontal piece (direction 1) it is row pieceRow in its three
            // columns. So only cells below the piece settle.
            for (int j = 14; j >= 3 && (!pieceBarrier || direction != 0 || i != pieceCol || j != pieceRow + 2) && (!pieceBarrier || direction != 1 || j != pieceRow || i != pieceCol && i != pieceCol + 1 && i != pieceCol + 2); j--) {
                if (grid[j][i] != 0) {
                    grid[k][i] = grid[j][i];
                    board.setCell(i, k--, board.getCell(i, j));
                }
            }

            while (k >= 3 && (!pieceBarrier || direction != 0 || i != pieceCol || k != pieceRow + 2) && (!pieceBarrier || direction != 1 || k != pieceRow || i != pieceCol && i != pieceCol + 1 && i != pieceCol + 2)) {
                grid[k][i] = 0;
                board.setCell(i, k--, 0);
            }

        }

        redraw();
    }

    public final boolean handleKey(int keyCode) {
        boolean pieceMoved;
        int i;
        keyHandled:
        {
            pieceMoved = false;
            if (keyCode == 6) {
                if (pieceMoved = canMove(0)) {
                    movePiece(pieceCol, pieceRow + 1);
                    break keyHandled;
                }
                if ((i = getCurrentSound()) != 184 && i != 186) {
                    playSoundLoop(1, 180, 1, false);
                }
                for (int j = 0; j < 3; j++) {
                    // Empty cells and cells holding 6 keep their tile. Other cells are redrawn
                    // with the landing-flash animated tile for pieceCells[j], whose values 1 to 5 index
                    // landFlashTiles 0 to 4.
                    if (grid[pieceRow + j * (direction != 0 ? 0 : 1)][pieceCol + j * (direction != 1 ? 0 : 1)] != 0 && grid[pieceRow + j * (direction != 0 ? 0 : 1)][pieceCol + j * (direction != 1 ? 0 : 1)] != 6) {
                        if (landFlashStep < 0) {
                            landFlashStep = 0;
                        }
                        board.setCell(pieceCol + j * (direction != 1 ? 0 : 1), pieceRow + j * (direction != 0 ? 0 : 1), landFlashTiles[pieceCells[j] - 1]);
                    }
                }

                // Resets each landing-flash animated tile to static tile 1 to 5.
                for (int k = 0; k < 5; k++) {
                    board.setAnimatedTile(landFlashTiles[k], 1 + k);
                }

                // A horizontal piece can land with gaps under some of its cells. Since canMove(0)
                // failed here, dropColumns packs every column fully before checkFilledColumns.
                if (direction == 1) {
                    dropColumns();
                }
                checkFilledColumns();
                previewSlide = 0;
                blockLanded = true;
                if (!toppedOut) {
                    comboPending = resolveMatches(false);
                }
                break keyHandled;
            }
            if (keyCode == 2) {
                if (pieceMoved = canMove(2)) {
                    movePiece(pieceCol - 1, pieceRow);
                }
                break keyHandled;
            }
            if (keyCode == 5) {
                if (pieceMoved = canMove(3)) {
                    movePiece(pieceCol + 1, pieceRow);
                }
            }
        }
        return pieceMoved;
    }

    public final void showDropHint() {
        int col = HighScoreMidlet.nextRandom(7);
        int tries = 0;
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
        ambientEffect.setVisible(true);
        // Places the ambientEffect at the cell's centre column, half a cell above its top: column 2, row
        // 10 gives (50, 112).
        ambientEffect.setPosition(10 + col * 16 + 8, 8 + (row - 3) * 16 - 8);
        ambientEffect.setSequence(0);
    }

    public final void clearGrid() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = 0;
                if (board != null) {
                    board.setCell(j, i, 0);
                }
            }

        }

    }

    public final void collectFilledCells() {
        // -1 means nothing is collected. A non-negative count appends after earlier entries, so
        // clearQueue must hold those plus up to 84 (12 rows × 7).
        if (clearedCount < 0) {
            clearedCount = 0;
            clearQueueIndex = 0;
        }
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j] != 0) {
                    bonusClearing = true;
                    comboPending = true;
                    clearQueue[clearedCount] = j + i * 7;
                    clearedCount++;
                }
            }

        }

        if (clearedCount == 0) {
            clearedCount = -1;
            clearQueueIndex = -1;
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
            // Cell value 6 is drawn with the wildTile tile.
            board.setCell(col + (direction != 1 ? 0 : i), row + (direction != 0 ? 0 : i), pieceCells[i] != 6 ? pieceCells[i] : wildTile);
        }

    }

    public final void movePiece(int col, int row) {
        erasePiece(pieceCol, pieceRow);
        placePiece(pieceCol = col, pieceRow = row);
    }

    // Builds a random starting board from stacked pieces and takes the next falling piece from it.
    public final void startNewPiece() {
        restart:
        while (true) {
            clearGrid();
            redraw();
            int color = HighScoreMidlet.nextRandom(5) + 1;
            int col = HighScoreMidlet.nextRandom(5);
            int row = 14;
            int dir = 1;
            placePieceAt(col, 14, 1, color);
            boolean placed = true;
            nextColor:
            while (true) {
                int next;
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
                                int dx = HighScoreMidlet.nextRandom(5) - 2;
                                int dxTries = 0;
                                do {
                                    if (isPieceValid(dx, dy, dir, orient) && canDropAt(col + dx, row + dy, orient) && placePieceAt(col + dx, row + dy, orient, next)) {
                                        if (hasTriplePattern()) {
                                            col += dx;
                                            row += dy;
                                            dir = orient;
                                            color = next;
                                            placed = true;
                                            showGrid(true);
                                            redraw();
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
                                        orient -= 4;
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
                                    if (!placed) {
                                        pieceCells = extractPiece(col, row, dir);
                                        if (pieceCells != null) {
                                            direction = 0;
                                            pieceCol = 3;
                                            pieceRow = 0;
                                            lastStepTime = System.currentTimeMillis();
                                            newPieceDue = false;
                                            // nextPieces row 0 mirrors the piece and is drawn in
                                            // column 0 of previewColumns[0].
                                            System.arraycopy(pieceCells, 0, nextPieces[0], 0, 3);
                                            for (int i = 0; i < 3; i++) {
                                                previewColumns[0].setCell(0, i, nextPieces[0][i]);
                                            }

                                            pieceFlag = false;
                                            showGrid(false);
                                            gridBackup = null;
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

    public final boolean isPieceValid(int col, int row, int dir, int orient) {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if (col + j * (orient == 0 ? 0 : 1) >= 0 && col + j * (orient == 0 ? 0 : 1) <= 2 * (dir == 0 ? 0 : 1) && row + j * (orient != 3 ? orient != 1 ? 1 : 0 : -1) >= (col + j) * (dir != 3 ? dir != 1 ? 1 : 0 : -1)) {
                i++;
            }
        }

        return i > 0 && i < 3;
    }

    public final boolean canDropAt(int col, int row, int orient) {
        int i = orient != 0 ? 1 : 0;
        int j = orient != 3 ? orient != 1 ? 1 : 0 : -1;
        if (col < 0 || col >= 7 || i == 1 && col + 2 >= 7) {
            return false;
        }
        if (row < 8 || row >= 15 || j == 1 && row + 2 >= 15 || j == -1 && row - 2 < 8) {
            return false;
        }
        if (orient == 0) {
            return row == 12 || grid[row + 3][col] != 0;
        }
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
     * they must stay below 8.
     */
    public final boolean hasTriplePattern() {
        int i = 0;
        for (int j = 3; j < 15; j++) {
            for (int k = 0; k < 7; k++) {
                byte cellValue;
                if ((cellValue = grid[j][k]) != 0) {
                    if (k > 0 && k < 6 && (cellMasks[grid[j][k - 1]] & cellMasks[cellValue] & cellMasks[grid[j][k + 1]]) != 0) {
                        i += 3;
                    }
                    if (j < 14 && (cellMasks[grid[j - 1][k]] & cellMasks[cellValue] & cellMasks[grid[j + 1][k]]) != 0) {
                        i += 3;
                    }
                    if (k > 0 && k < 6 && j < 14 && (cellMasks[grid[j - 1][k - 1]] & cellMasks[cellValue] & cellMasks[grid[j + 1][k + 1]]) != 0) {
                        i += 3;
                    }
                    if (k > 0 && k < 6 && j < 14 && (cellMasks[grid[j + 1][k - 1]] & cellMasks[cellValue] & cellMasks[grid[j - 1][k + 1]]) != 0) {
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
        backupGrid();
        for (int k = 2; k >= 0; k--) {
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

    public final byte[] extractPiece(int col, int row, int orient) {
        int i = orient != 0 ? 1 : 0;
        int j = orient != 3 ? orient != 1 ? 1 : 0 : -1;
        byte bareMask = 0;
        byte shallowMask = 0;
        for (int k = 2; k >= 0; k--) {
            int cellsAbove = 0;
            for (int i1 = row + k * j - 1; i1 > 0; i1--) {
                if (grid[i1][col + k * i] != 0) {
                    cellsAbove++;
                }
            }

            if (cellsAbove < 3) {
                if (cellsAbove == 0) {
                    bareMask = (byte) (bareMask + (1 << k));
                } else {
                    shallowMask = (byte) (shallowMask + (1 << k));
                }
            }
        }

        byte liftedCells[];
        if (bareMask != 0) {
            liftedCells = new byte[3];
            for (int j1 = 0; j1 < 3; j1++) {
                int k1;
                for (k1 = 0; grid[k1][col + j1 * i] == 0; k1++) {
                }
                liftedCells[j1] = grid[k1][col + j1 * i];
                grid[k1][col + j1 * i] = 0;
            }

        } else if (shallowMask != 0) {
            int l1;
            for (l1 = HighScoreMidlet.nextRandom(3); (shallowMask & (1 << l1)) == 0; l1++, l1 %= 3) {
            }
            liftedCells = new byte[3];
            int i2 = 0;
            for (int j2 = 7; j2 < 15 && i2 < 3; j2++) {
                if (grid[j2][col + l1 * i] != 0) {
                    liftedCells[i2] = grid[j2][col + l1 * i];
                    grid[j2][col + l1 * i] = 0;
                    i2++;
                }
            }

        } else {
            return null;
        }
        return liftedCells;
    }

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

    public final void restoreGrid() {
        for (int i = 0; i < 15; i++) {
            System.arraycopy(gridBackup[i], 0, grid[i], 0, 7);
        }

    }

    public final void wrapText(String text, int maxWidth) {
        String s = "";
        int width = 0;
        String wordText = "";
        int i = 0;
        items.removeAllElements();
        char c = ' ';
        int len = text.length();
        for (int l = 0; l <= len; l++) {
            if (l == len || (c = text.charAt(l)) == ' ' || c == '\\' || c == '\n') {
                int wordWidth = stringWidth(wordText) + (width <= 0 ? 0 : stringWidth(" "));
                if (width + wordWidth < maxWidth) {
                    s = s + (width <= 0 ? wordText : " " + wordText);
                    width += wordWidth;
                } else {
                    items.addElement(s);
                    s = wordText;
                    width = wordWidth;
                }
                if (c == '\\' || c == '\n') {
                    items.addElement(s);
                    s = "";
                    width = 0;
                }
                wordText = "";
            } else {
                wordText = wordText + c;
            }
        }

        if (s.length() > 0) {
            items.addElement(s);
        }
    }

    public final void saveProgress() {
        byte bytes[] = new byte[2];
        bytes[0] = bestLevel;
        bytes[1] = seenHintBits;
        // Record 0 holds exactly two bytes: bestLevel, then seenHintBits.
        game.putRecord(0, bytes, true);
    }

    public final void readProgress() {
        try {
            byte bytes[] = game.getRecord(0);
            if (bytes == null || bytes.length != 2) {
                bestLevel = 0;
                seenHintBits = 0;

            } else {
                bestLevel = bytes[0];
                seenHintBits = bytes[1];

            }
        } catch (Exception _ex) {
            bestLevel = 0;
            seenHintBits = 0;
            saveProgress();
        }
    }

    // Clears the saved settings and resets the game state.
    public final void resetSavedData() {
        bestLevel = 0;
        seenHintBits = 0;
        saveProgress();
        gameStarted = false;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        setOptionState(0, true);
        setOptionState(1, false);
        // Sound 161 starts only once game.musicOn is set.
        if (game.musicOn) {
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
        super(false);
        int[] masks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        soundOption = -1;
        musicOption = -1;
        vibrationOption = -1;
        fourthOption = -1;
        canvasHidden = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        previewSlide = -1;
        initialized = false;

        // The fields above are set before loadMidlet runs.
        loadMidlet(midlet);
    }

    static {
        cellMasks = CELL_MASKS;
    }


}
