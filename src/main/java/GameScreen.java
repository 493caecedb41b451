import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that composes sprites into an int ARGB buffer (cellMap) sized to the viewport, then blits
 * it to the screen. It also shows the start menu and keeps the option settings.
 */
public final class GameScreen  extends GameCanvas implements
     PlayerListener, 
     Runnable,
     CommandListener
{
   
    public HighScoreMidlet game;
    
    /**
     * Entry n holds 2 to the power n, from 1 up to 16777216 (n = 24).
     */
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    Thread gameThread;
    private int tickCount;
    static boolean hidden;
    static boolean restarting;
    static boolean suspended;
    public byte[] dataBuffer;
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
    int animTick3;
    int cursorY2;
    int blinkTimer;
    int cellY;
    int backgroundColor;
    int comboCount2;
    int bonusLevel2;
    int marginX;
    int marginY;
    public int pressedKey;
    // key codes: digits, '*', '#', then soft keys and directions
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35};
    private int menuIndex;
    private Vector messages;
    public long startTime;
    long lastFrameTime;
    public boolean running;
    private boolean stopped;
    long pauseTime;
    long elapsedTime;
    int frameDelay;
    public boolean soundPending;
    private Alert alert;
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] SOUND_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    Player[] players;
    InputStream[] soundStreams;
    int[] soundLoops;
    short[] soundStarts;
    short[] soundLengths;
    boolean[] soundLoaded;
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
    public Command exitCommand;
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
    final int boardWidth;
    final int boardHeight;
    int boardSize;
    GameObject hero;
    GameObject[] enemies;
    GameObject cursorObject;
    GameObject[] pieces;
    GameObject[] bonuses;
    GameObject selection;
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
    Animation introAnimation;
    Animation titleAnimation;
    Animation menuAnimation;
    Animation levelAnimation;
    Animation bonusAnimation;
    Animation explodeAnimation;
    Animation fallAnimation;
    Animation winAnimation;
    Animation loseAnimation;
    Animation[] animations;
    Animation cursorAnimation;
    Animation sparkAnimation;
    Animation comboAnimation;
    Animation starAnimation;
    Animation timeAnimation;
    Animation scoreAnimation;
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
    byte[] board;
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
    byte gameMode;
    byte difficulty;
    byte direction;
    byte phase;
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
    int cursorX;
    int cursorY;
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
    long idleTime;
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
    static final int[] FADE_STEPS;
    static final int[] BOUNCE_OFFSETS;
    static final int[] GLOW_COLORS;
    boolean initialized;
    
    static
    {
        int[] baseColors = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
        FADE_STEPS = new int[]{0, 1, 2, 4, 8, 16, -1, 0};
        BOUNCE_OFFSETS = new int[]{0, 1, 2, 3, 4, 3, 2, 1, 0};
        GLOW_COLORS = new int[]{16777215, 16774548, 16109702, 15576380};
    }
    
    public final void attachGame( HighScoreMidlet mid )
    {
        game = mid;        
        // Full-screen mode is set first so the getWidth call below reports the full-screen width
        // for the viewport.
        setFullScreenMode( true );
        setViewport( 0, 0, getWidth(), getHeight() );
        // Fetched after the mode switch. redraw fetches it again if drawing throws.
        graphics = getGraphics();
    }
    
    
    private Graphics graphics;
    
    
    public final void setFullScreenMode( boolean enabled )
    {
        super.setFullScreenMode( enabled );
    }  
    
    
    public final void redraw()
    {
        try 
        {
            // Any exception while drawing drops this frame and fetches a fresh Graphics for the
            // next one.
            drawScreen( graphics );
            flushGraphics();
        }
        catch( Exception e )
        {
           graphics = getGraphics();
        }
    }    
        
    
    public final void paint( final Graphics graphics ) 
    {
        super.paint( graphics );
    }
   
    
    // viewport data
    
    public int[] cellMap;
    public int[] colorBuffer;
    protected boolean active = true;
    
    public int bonus;
    public int height;
    
    public int cellCount2;
    public int cursorOffset;
    
    public boolean dirty;
    
    /**
     * Stores the viewport origin in cellCount2/cursorOffset and its size in bonus/height. A size
     * change drops both buffers, and ensureBuffers rebuilds them on the next tile draw.
     */
    public final void setViewport( int viewportX, int viewportY, int screenW, int screenH)
    {                
        cellCount2 = viewportX;
        cursorOffset = viewportY;
        
        if(  screenW   != bonus
          || screenH != height )
        {
            colorBuffer = null;
            cellMap = null;     
        }
        
        bonus = screenW;
        height = screenH;
    }
    

    
    public final void drawFrame(final Graphics g)
    {
        drawFrameAt( g, cellCount2, cursorOffset );
    }    
    
    
    /**
     * Blits the buffer only when a tile draw has marked it dirty, then clears it. drawRGB
     * processes alpha, so zero entries show nothing.
     */
    public final void drawFrameAt(final Graphics g, int viewportX, int viewportY)
    {        
        if(dirty)
        { 
            int clipOffset = 0;
            int clipX = viewportX;
            int clipY = viewportY;
            int clipW = bonus;
            int clipH = height;
            
            g.setClip(clipX, clipY, bonus, height);
            
            draw:
            {
                // A negative x moves the start of each source row right. For clipX = -5 the blit
                // starts at offset 5 and is 5 pixels narrower.
                if (clipX < 0) 
                {
                    // entirely off the left edge: nothing to draw
                    if(clipX < -clipW) break draw;
                    clipOffset = -clipX;
                    clipW += clipX;
                    clipX = 0;
                }
                
                // A y above minus the height leaves nothing visible, so no blit happens.
                if (clipY < 0) 
                {
                    if(clipY >= -clipH)
                    {
                        // Skipped rows advance the offset by whole rows. clipY = -3 with bonus 176
                        // adds 528.
                        clipOffset += bonus * -clipY;
                        clipH += clipY;
                        clipY = 0;
                        g.drawRGB(cellMap, clipOffset, bonus, clipX, clipY, clipW, clipH, true);
                    }
                }
                else 
                {
                   g.drawRGB(cellMap, clipOffset, bonus, clipX, clipY, clipW, clipH, true);
                }
            }
            
            // clear the frame buffer row by row with the background line
            if(active)
            {
                // colorBuffer holds one row, and copying it every bonus entries resets all
                // height+1 rows. It is only allocated when active is set, so this loop checks the
                // same flag.
                for(int i=0; i<cellMap.length; i+=bonus)
                {
                    System.arraycopy(colorBuffer, 0, cellMap, i, bonus);
                }
            }
        }
        
        // Cleared even when nothing was blitted, so the next blit waits until new tiles mark the
        // buffer dirty.
        dirty = false;
    }   

       
        
    /**
     * Allocated lazily. cellMap has one row more than the viewport height. A new int array holds
     * zeros, which the alpha blit treats as fully transparent.
     */
    protected final void ensureBuffers()
    {        
        if(cellMap == null) 
        {
            cellMap = new int[bonus * (height+1)];
            if(active)
            { 
               colorBuffer = new int[bonus];
            }
        }
    }
    

     
    /**
     * Copies an indexed-color image into cellMap, clipped to the viewport and to the clip
     * rectangle. A palette value of 0 is transparent and leaves the pixel unchanged. clipW and
     * clipH act as right and bottom edges, not sizes, since they are compared with x + width.
     */
    public final void drawTiles(
            Graphics g,
            byte[] data, boolean nibbleData, int imgWidth, int imgHeight,
            int[] palette, int screenX, int screenY, boolean flipX, boolean flipY,
            int clipX, int clipY, int clipW, int clipH)
    {
        int skipY = 0;
        int skipX = 0;
        int fullWidth = imgWidth;
        int fullHeight = imgHeight;
        
        int startX = (screenX + g.getTranslateX());
        int startY = (screenY + g.getTranslateY());

        int vx2 = startX - cellCount2;
        int vy2 = startY - cursorOffset;
        
        // Clip bounds are made viewport-relative and clamped to the buffer.
        int cx = clipX - cellCount2;
        int cy = clipY - cursorOffset;
        int cw = clipW - cellCount2;
        int ch = clipH - cursorOffset;
        
        if(cx < 0) cx = 0;
        if(cw > bonus) cw = bonus;
        
        if(cy < 0) cy = 0;
        if(ch > height) ch = height;
        
        // Rows above the clip are skipped. Drawing 4 rows above the clip cuts 4 rows off the
        // height and starts 4 rows into the image. The method returns when nothing remains.
        if (vy2 < cy) 
        {
            imgHeight += vy2 - cy;
            if (imgHeight <= 0) return;
            skipY = -(vy2 - cy);
            vy2 = cy;
        }
        
        if (vy2 + imgHeight > ch) 
        {
            imgHeight = ch - vy2;
            if (imgHeight <= 0) return;
        }

        if (vx2 < cx) 
        {
            imgWidth += vx2 - cx;
            if (imgWidth <= 0) return;
            skipX = -(vx2 - cx);
            vx2 = cx;
        }

        if (vx2 + imgWidth > cw) 
        {
            imgWidth = cw - vx2;
            if (imgWidth <= 0) return;
        }

        // i is the buffer index of the first pixel. lineSkip moves from the end of one row to the
        // start of the next.
        int i = (vy2 * bonus) + vx2;
        int lineSkip = bonus - imgWidth;
        
        // The buffers must exist before the loops write cellMap, because the viewport may have
        // been resized since the last draw.
        ensureBuffers();
        
        // Flips map the skipped offset to the opposite edge, so reading starts at the last row or
        // column and runs backwards.
        if (flipY) { skipY = (fullHeight - 1) - skipY; }

        if (flipX) { skipX = (fullWidth - 1) - skipX; }

        int rpSlope;
        int lpSlope;

        if (nibbleData) 
        {
            // two pixels per byte: high nibble first, low nibble second
            boolean od = (skipX & 1) == 1;
            // od is set when the first pixel is a low nibble, ed when the last is a lone high
            // nibble. Both are drawn outside the pair loop. For example, skipX 1 and width 4 set
            // both flags, leave one full byte in between and read 3 bytes per row.
            boolean ed = ((skipX + imgWidth) & 1) == 1;
            
            // Rows are padded to whole bytes, so width 7 takes 4 bytes.
            int rowSize = (fullWidth + 1) >> 1;
            
            if (!flipX) 
            {
                lpSlope = ((skipX & 1) + imgWidth + 1) >> 1;
                if (!flipY) 
                {
                    // rpSlope is computed from the byte count before the od/ed decrements, so it
                    // moves from the last byte read to the first byte of the next row.
                    rpSlope = rowSize - lpSlope;
                }
                else 
                {
                    // With flipY the start row is the bottom one, and this steps back one row
                    // instead.
                    rpSlope = -rowSize - lpSlope;
                }
            }
            else 
            {
                // Walking right to left swaps the nibble order, so od and ed are inverted.
                lpSlope = (1 - (skipX & 1) + imgWidth + 1) >> 1;
                rpSlope = rowSize + lpSlope;
                od = !od;
                ed = !ed;
            }

            int nibbleDataPos = skipY * rowSize + (skipX >> 1);

            if (od) lpSlope--;
            if (ed) lpSlope--;
                    
            if (!flipX)
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    if (od) 
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos++] & 0xf]) != 0) cellMap[i] = c;
                        i++;
                    }

                    for (int x = lpSlope; x > 0; x--) 
                    {
                        byte bb = data[nibbleDataPos++];
                        int c;
                        // The high nibble is used unshifted, so its colors sit at palette indexes
                        // 0, 16, ..., 240 and the low nibble's at 0..15. The palette needs at
                        // least 241 entries.
                        if((c = palette[bb & 0xf0]) != 0) cellMap[i] = c;
                        i++;

                        if((c = palette[bb & 0xf]) != 0) cellMap[i] = c;
                        i++;
                    }

                    if (ed)  
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos++] & 0xf0]) != 0) cellMap[i] = c;
                        i++;
                    }

                    i += lineSkip;
                    nibbleDataPos += rpSlope;
                }
            }
            else
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    if (od) 
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos--] & 0xf0]) != 0) cellMap[i] = c;
                        i++;
                    }

                    for (int x = lpSlope; x > 0; x--) 
                    {
                        byte bb = data[nibbleDataPos--];
                        int c;
                        if((c = palette[bb & 0xf]) != 0) cellMap[i] = c;
                        i++;

                        if((c = palette[bb & 0xf0]) != 0) cellMap[i] = c;
                        i++;
                    }

                    if (ed)  
                    {
                        int c;
                        if((c = palette[data[nibbleDataPos--] & 0xf]) != 0) cellMap[i] = c;
                        i++;
                    }

                    i += lineSkip;
                    nibbleDataPos += rpSlope;
                }
            }
        }
        else 
        {
            if (!flipX) 
            {
                if (!flipY) 
                {
                    // Skips the rest of the source row that lies outside the clip.
                    rpSlope = fullWidth
                            - imgWidth;
                }
                else 
                {
                    rpSlope = -fullWidth
                            - imgWidth;
                }
            }
            else 
            {
                // The pointer has walked backwards across the row, so this moves it to the same
                // start column of the next source row.
                rpSlope = fullWidth + imgWidth;
            }

            int byteDataPos = skipY * fullWidth + skipX;   

            
            if ( !flipX) 
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    for (int x = imgWidth; x > 0; x--) 
                    {
                        int c;
                        // Bytes are signed in Java, so pixel values must stay within 0..127 to
                        // index the palette.
                        if((c = palette[data[byteDataPos++]]) != 0) cellMap[i] = c;
                        i++;
                    }
                    i += lineSkip;
                    byteDataPos += rpSlope;
                }
            }
            else 
            {
                for (int y = imgHeight; y > 0; y--) 
                {
                    for (int x = imgWidth; x > 0; x--) 
                    {
                        int c;
                        if((c = palette[data[byteDataPos--]]) != 0) cellMap[i] = c;
                        i++;
                    }
                    i += lineSkip;
                    byteDataPos += rpSlope;
                }
           }
        }

        // Marks the buffer for the next drawFrame.
        dirty = true;
    }
    

    /**
     * Works like drawTiles but stretches the image to scaleW by scaleH. Source positions are 16.16
     * fixed point: 16 source pixels over 32 screen pixels give a step of 32768, half a pixel each.
     */
    public final void drawScaledTiles(Graphics g,
            byte[] data, boolean nibbleData, int imgWidth, int imgHeight,
            int[] palette, int x, int y, int scaleW, int scaleH, boolean flipX, boolean flipY,
            int clipX, int clipY, int clipW, int clipH) 
    {
        // source position in 16.16 fixed point
        int screenY0 = 0;
        int screenX0 = 0;
        
        // A zero target size would divide by zero below.
        if(scaleW == 0 || scaleH == 0) return;

        // imgWidth and imgHeight times 65536 must fit an int, so images stay under 32768 pixels on
        // a side.
        int stepY = imgHeight*65536 / scaleH;
        int stepX = imgWidth*65536 / scaleW;

        int startX = (x + g.getTranslateX());
        int startY = (y + g.getTranslateY());

        int vx1 = startX - cellCount2;
        int vy1 = startY - cursorOffset;
        
        int cx = clipX - cellCount2;
        int cy = clipY - cursorOffset;
        int cw = clipW - cellCount2;
        int ch = clipH - cursorOffset;
        
        if(cx < 0) cx = 0;
        if(cw > bonus) cw = bonus;
        
        if(cy < 0) cy = 0;
        if(ch > height) ch = height;
        
        if (vy1 < cy) 
        {
            scaleH += vy1 - cy;
            if (scaleH <= 0) return;

            // Each clipped row advances the source position by one step.
            screenY0 = (cy - vy1) * stepY;
            vy1 = cy;
        }

        if (vy1 + scaleH > ch) 
        {
            scaleH = ch - vy1;
            if (scaleH <= 0) return;
        }

        if (vx1 < cx) 
        {
            scaleW += vx1 - cx;
            if (scaleW <= 0) return;

            screenX0 = (cx - vx1) * stepX;
            vx1 = cx;
        }

        if (vx1 + scaleW > cw) 
        {
            scaleW = cw - vx1;
            if (scaleW <= 0) return;
        }

        int i = (vy1 * bonus) + vx1;
        int lineSkip  =  bonus  - scaleW;
        
        if (flipX) 
        {
            // A flipped read starts at the far end of the last pixel. Adding 0xFFFF keeps rounding
            // down on the same source pixels while stepping backwards.
            screenX0 = ((imgWidth - 1)  << 16) + 0xFFFF - screenX0;
            stepX = -stepX;
        }
        else if (flipY) 
        {
            screenY0 = ((imgHeight - 1)  << 16) + 0xFFFF - screenY0;
            stepY = -stepY;
        }

        ensureBuffers();
        
        if (nibbleData) 
        {
            int imgRowSize  = (imgWidth + 1) >> 1;
            for (int y0 = scaleH; y0 > 0; y0--) 
            {       
                int bpos = (screenY0 >> 16) * imgRowSize ; 
                int vx = screenX0;
                for (int x0 = scaleW; x0 > 0; x0--) 
                {    
                    int c;
                    // Bit 16 is the low bit of the source x and picks the nibble, and vx >> 17 is
                    // the byte. For x = 3 it reads byte 1, low nibble.
                    if ((vx & 0x00010000) == 0) 
                    {                        
                        c = palette[ data[bpos + (vx >> 17)] & 0xf0 ];
                    }
                    else 
                    {
                        c = palette[ data[bpos + (vx >> 17)] & 0x0f ];
                    }                              
                    if(c != 0) cellMap[i] = c;
                    i++;
                    vx += stepX;
                }
                screenY0 += stepY;
                
                i += lineSkip;
            }
        }
        else 
        {
            for (int y0 = scaleH; y0 > 0; y0--) 
            {
                int bpos = (screenY0 >> 16) * imgWidth ;
                int vx = screenX0;
                for (int x0 = scaleW; x0 > 0; x0--) 
                {    
                    int c;
                    if((c = palette[data[bpos + (vx >> 16)]]) != 0) cellMap[i] = c;
                    i++;
                    vx += stepX;
                }
                screenY0 += stepY;

                i += lineSkip;
            }
        }
      
        dirty = true;                  
    } 
    
    
    public final int getWidth()
    {
        return super.getWidth();
    }
    
    
    public final int getHeight()
    {
        // Fixed at 208 whatever the device reports. attachGame and initGame size the viewport and
        // margins from it.
        return 208;
    }
    
    
    public final void vibrate2( long milis )
    {
        try
        {
            // Vibrates only when game.active is set, and any failure is ignored.
            if(game.active)
            {
               Display.getDisplay(game).vibrate((int)milis);
            }        
        }
        catch( Exception e)
        {
        }
        
    }
    

    public final void initGame(HighScoreMidlet midlet)
    {
        attachGame(midlet);
        
        animTick3 = 0;
        cursorY2 = 0;
        
        blinkTimer = 0;
        cellY = 0;
        
        colorH = 16777215;
        backgroundColor = 16777215;
        
        marginX = 10;
        marginY = 7;
        
        // Right and bottom limits are inset by the margins: 208 - 7 gives 201 for the bottom.
        comboCount2 = getWidth()  - marginX;
        bonusLevel2 = getHeight() - marginY;
        display = Display.getDisplay( midlet );
    }
    
    
    Command cancelCommand;
    Command cmdB;
    int counter;
    int selectedCol;
    int pendingRow;
    int indexV;
    
    String[] labels;
    boolean[] checkedOptions;
    
    private int[] counters;
    private int counterBm;
    private List menu;
    private Display display;
    
    
    protected final void startGame()
    {
        setLoadProgress(0);
        // Nothing below runs if storage setup fails.
        if(!game.initStorage()) return;
        
        // Fills the first four of ten slots, leaving counterBm at 4.
        counterBm = 0;
        counters = new int[ 10 ];
        counters[ counterBm++ ] = 624064328;
        counters[ counterBm++ ] = 1401116497;
        counters[ counterBm++ ] = 926118741;
        counters[ counterBm++ ] = 1113995072;
        
        // Must run before loadSettings2, which writes into the checkedOptions array created here.
        countMenuItems();
        loadSettings2();

        // Blocks until the menu selection notifies this screen, so dataBuffer is read only after a
        // choice.
        showMainMenu();
        
        dataBuffer = HighScoreMidlet.readBytes( 5 );
    }
    
    
    /**
     * synchronized gives wait() the monitor it needs. The calling thread blocks until another
     * thread notifies this screen. Any exception, interruption included, ends the wait and shows
     * the canvas.
     */
    protected final synchronized void showMainMenu() 
    {
        menu = new List(getText(45), 
                        List.IMPLICIT, 
                        new String[] { getText(7),
                                       getText(8)},
                        null); 
                        
        menu.setCommandListener( this );
        
        showDisplayable( menu );
        
        // blocks until the menu choice notifies this screen
        try
        {
            wait();
        }
        catch( Exception e)
        {
        }
        
        showDisplayable( this );
    }
    
    
    /**
     * Option 0 is counter and option 1 is selectedCol. Without labels there are two options, with
     * labels two plus one per label. All options start false.
     */
    final int countMenuItems()
    {
        int num = 0;
        counter = num++;
        selectedCol = num++;
        
        if( labels != null) num = 2 + labels.length;
        
        checkedOptions = new boolean[ num ];
        return num;
    }
    
    
    final void loadSettings2()
    {                               
        String str;
        
        // With no stored value, all options default to on.
        if( (str  = game.getText("cfg")) == null) str = "1111"; 
       
        // Only as many characters as there are options are read. Extra ones are ignored, missing
        // ones leave options off, and any character but '1' means off.
        for(int i= 0; i<Math.min( str.length(),checkedOptions.length ); i++)
        {
            checkedOptions[ i ] 
                          = str.charAt(i) == '1';
        }
        
        applySettings( checkedOptions );
    }
    

    
    public final void saveSettings2()
    {
        // One '1' or '0' per option in index order, the format loadSettings2 reads back.
        StringBuffer sb = new StringBuffer();
        if(checkedOptions != null)
        {
            for(int i=0; i<checkedOptions.length; i++)
            {
                sb.append( (checkedOptions[i]) ? '1' : '0' );
            }       
            
            game.putText("cfg", sb.toString(), true);
        }
    }
    
    
   
    public final void applySettings( final boolean[] bb)
    {       
        // Applied from the last index down, so option 0 is set last.
        for(int i=bb.length-1; i>=0; i--)
        {
            setOptionState( i, bb[i] );
        }
    }
    

    public final void setSetting(int index, boolean b)
    {
        checkedOptions[ index ] 
                      = b;

        // Options counter and selectedCol exclude each other: turning one on while the other's
        // flag is set switches the other off. Turning either off stops sounds, with 1 for counter
        // and 0 for selectedCol.
        if( index == counter) 
        {
            game.enabled = b;
            if( b )
            {
                if( (selectedCol != -1) && game.ready ) setOptionState( selectedCol, false);
            }
            
            if( !b )
            {
                stopAllSounds(1 );
            }
        }
        else if( index == selectedCol )
        {
            game.ready = b;
            if( b )
            {
                if( (counter != -1) && game.enabled ) setOptionState( counter, false);
            }
            if( !b )
            {
                stopAllSounds(0 );
            }
        }
        else if( index == pendingRow ) 
        {    
            game.active = b;
        }
    }
    
    public final boolean getSetting( final int index)
    {
        // Throws for an index outside the options counted by countMenuItems.
        return checkedOptions[ index ];
    }

}
