import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that runs the 15-row by 7-column grid, the 20-slot bonus ring queue, the clear
 * queue, effects and energy. Time fields use -1 for inactive.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, 
	Runnable, CommandListener
{
    public GameMidlet midlet;
    public int[] values;
    public int state;
    public int startX;
    public int startY;
    Thread thread;
    public byte[] sineTable;
    public Image backgroundImage;
    boolean active;
    int screen;
    int menuIndex;
    int menuTop;
    int menuSize;
    String[] texts;
    private List list;
    public long lastTime;
    private boolean initialized;
    long frameTime;
    private Alert alert;
    Player[] players;
    int x;
    int y;
    String message;
    final int screenHeight;
    MapLayer board;
    MapLayer[] previewLayers;
    MapLayer bonusShape;
    MapLayer[] columnLayers;
    Image fontImage;
    Image cellImage;
    AnimatedSprite orbitCenter;
    AnimatedSprite explosionTemplate;
    AnimatedSprite mascot;
    AnimatedSprite feverSprite;
    AnimatedSprite bonusPopup;
    AnimatedSprite feverBanner;
    AnimatedSprite bonusFlash;
    AnimatedSprite ambientSprite;
    AnimatedSprite bonusText;
    Vector debrisParticles;
    Vector fountainParticles;
    Vector bonusTypes;
    String fontChars;
    String bonusName;
    byte[][] grid;
    byte[][] nextBlocks;
    byte[] charTrim; // pixels trimmed from each font glyph
    byte hintFlags;
    byte[] bonusQueueIds;
    byte[] bonusQueueLevels;
    byte queueTail;
    byte queueHead;
    byte queueCount;
    byte currentBonus;
    int energy;
    int targetEnergy;
    int score;
    int combo;
    int phase;
    int orbitGroup;
    int effectGroup;
    int explosionGroup;
    int orbitSlots;
    int[] clearQueue;
    int clearQueueSize;
    int clearQueueIndex;
    int boardAnimTile;
    int[] previewAnimTiles;
    int[] columnAnimTiles;
    int[] flashAnimTiles;
    int flashStep;
    int energyBlinkStep;
    int tick;
    int orbitStep;
    int[] orbitRadii;
    int phaseTimer;
    int bonusCount;
    int lineCount;
    int dropCount;
    int level;
    int feverState;
    int speedLevel;
    int drainInterval;
    int rainDuration;
    int rainState;
    int messageId;
    int mascotAction;
    int mascotIdle;
    int clearDelay;
    int shakeTime;
    int bonusScale;
    int bonusScaleDir;
    int[] ringRadii;
    int bonusColor;
    int bonusTextFrames;
    int ambientDelay;
    public static int gameMode;
    long dropInterval;
    long bonusStartTime;
    long fountainStartTime;
    long slowStartTime;
    long feverIntroTime;
    long feverTime;
    long lockTime;
    long lastDrainTime;
    long lastRainCheck;
    long lastRainDrop;
    long messageTime;
    boolean blockLanded;
    boolean comboPending;
    boolean chanceUsed;
    boolean busy;
    boolean phaseStarted;
    boolean bonusClearing;
    boolean clearFinished;
    boolean showHint;
    boolean mascotLooping;
    boolean mascotActionPending;
    static final int[] energyBlink;

    /**
     * Anchor 8 (RIGHT) and 1 (HCENTER) shift the start; any other value draws from x. Characters
     * missing from fontChars are skipped and take no width. The clip is left on the last glyph's
     * box.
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
                // The glyph is pulled left by its trim, so each character advances 8 - trim
                // pixels, matching stringWidth.
                drawX -= charTrim[index];
                // the font image holds 26 glyphs of 8x16 per row
                graphics.setClip(drawX, y, 8, 16);
                // Glyph 30 sits at column 4, row 1, so the image is drawn at (drawX - 32, y - 16)
                // under the clip. 20 is TOP | LEFT.
                graphics.drawImage(fontImage, drawX - index % 26 * 8, y - index / 26 * 16, 20);
                drawX += 8;
            }
        }
    }

    public final int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char charAt = s.charAt(i);
            int index;
            if ((index = fontChars.indexOf(charAt)) >= 0) {
                width += 8 - charTrim[index];
            }
        }
        return width;
    }

    public final void addEnergy(int amount) {
        // Target energy stays within 0..99.
        targetEnergy = Math.min(99, Math.max(0, targetEnergy + amount));
        // A blink starts only when the target rises above the shown energy and no blink is
        // running.
        if (targetEnergy > energy && energyBlinkStep < 0) {
            energyBlinkStep = 0;
        }
    }

    public final void queueBonus(int bonusId, int bonusLevel) {
        if (currentSound() != 184) {
            playSound(1, 184, 1, false);
        }
        // An empty queue rewinds both indices to slot 0.
        if (queueCount == 0) {
            queueTail = 0;
            queueHead = 0;
        }
        // When 20 entries are queued, queueTail equals queueHead, so this write lands on the head
        // slot and the count stays at 20.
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

    public final void showBonus() {
        bonusPopup.setVisible(true);
        BonusType bonus = (BonusType) bonusTypes.elementAt(bonusQueueIds[queueHead]);
        currentBonus = bonusQueueIds[queueHead];
        // For text 214, the shown name is picked by adding the bonus level to the text id.
        if (bonus.textId == 214) {
            bonusName = getText(bonus.textId + bonusQueueLevels[queueHead]);
        } else {
            bonusName = ((BonusType) bonusTypes.elementAt(currentBonus)).name;
        }
        if (bonus.width != 0) {
            bonusShape = new MapLayer(bonus.width, bonus.height, cellImage, 8, 8);
            for (int row = 0; row < bonus.height; row++) {
                short bits = bonus.rows[row];
                for (int col = 0; col < bonus.width; col++) {
                    // Bit 0x80 is the leftmost column, so a shape is at most 8 wide. Filled cells
                    // use tile level + 1.
                    if ((bits & 0x80) > 0) {
                        bonusShape.setCell(col, row, bonusQueueLevels[queueHead] + 1);
                    }
                    bits <<= 1;
                }
            }
            // Centres the shape on (66, 64).
            bonusShape.setPosition(66 - bonusShape.getWidth() / 2, 64 - bonusShape.getHeight() / 2);
        }
        bonusScale = 33;
        bonusScaleDir = 1;
        for (int i = 0; i < 3; i++) {
            // The rings start at radii 0, 33 and 66; later updates shrink them by 5, 11 and 17.
            ringRadii[i] = i * 33;
        }
        bonusColor = 16776960;
    }

    public final void applyBonus() {
        BonusType bonus = (BonusType) bonusTypes.elementAt(bonusQueueIds[queueHead]);
        if (feverState != 2) {
            addEnergy(5);
        }
        switch (bonus.type) {
            case 1:
                comboPending = clearRows(bonusQueueLevels[queueHead] + 1);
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
                        // The scan runs from the bottom row up and needs a strictly larger count,
                        // so ties keep the lower row.
                        if (count > bestCount) {
                            bestCount = count;
                            bestRow = row;
                        }
                    }
                    if (bestCount > 0) {
                        // A size of -1 means the clear queue is idle. It restarts at 0; otherwise
                        // cells are appended to the clear in progress.
                        if (clearQueueSize < 0) {
                            clearQueueSize = 0;
                            clearQueueIndex = 0;
                        }
                        bonusClearing = true;
                        for (int col = 0; col < 7; col++) {
                            if (grid[bestRow][col] != 0) {
                                clearQueue[clearQueueSize] = col + bestRow * 7;
                                clearQueueSize++;
                            }
                        }
                        comboPending = true;
                        if (clearQueueSize == 0) {
                            clearQueueSize = -1;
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
                        // The scan runs from column 6 down, and a tie only moves to a column
                        // strictly nearer 3. Between columns 4 and 2 with equal counts, 4 is kept.
                        if (count > bestCount || count == bestCount && Math.abs(3 - col) < Math.abs(3 - bestCol)) {
                            bestCount = count;
                            bestCol = col;
                        }
                    }
                    if (bestCount > 0) {
                        if (clearQueueSize < 0) {
                            clearQueueSize = 0;
                            clearQueueIndex = 0;
                        }
                        bonusClearing = true;
                        for (int row = 0; row < 15; row++) {
                            if (grid[row][bestCol] != 0) {
                                clearQueue[clearQueueSize] = bestCol + row * 7;
                                clearQueueSize++;
                            }
                        }
                        comboPending = true;
                        if (clearQueueSize == 0) {
                            clearQueueSize = -1;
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
                        if (clearQueueSize < 0) {
                            clearQueueSize = 0;
                            clearQueueIndex = 0;
                        }
                        // 98 is 14 * 7, so this queues only the bottom cell (row 14) of the chosen
                        // column.
                        clearQueue[clearQueueSize] = bestCol + 98;
                        clearQueueSize++;
                        comboPending = true;
                    }
                    break;
                }
            case 5:
                shuffleBoard();
                comboPending = checkMatches(false);
                break;
            case 6:
                if (feverState != 2) {
                    addEnergy(15);
                }
                break;
            case 7:
                if (feverState != 2) {
                    addEnergy(10);
                }
                break;
            case 8:
                slowStartTime = System.currentTimeMillis();
                updateDropInterval();
                break;
            case 9:
                resetNextBlocks();
                break;
            case 11:
                {
                    convertBlocks(bonusQueueLevels[queueHead] + 1);
                    comboPending = checkMatches(false);
                    break;
                }
            // Any other type returns before the mascot reaction and the dequeue, so its entry
            // stays at the head.
            default:
                return;
        }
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
        // The frame changes every 2 ticks and cycles through 5 frames that are 7 tiles apart: 6,
        // 13, 20, 27, 34.
        board.setAnimatedTile(boardAnimTile, 6 + tick / 2 % 5 * 7);
        for (int i = 0; i < 7; i++) {
            columnLayers[i].setAnimatedTile(columnAnimTiles[i], 6 + tick / 2 % 5 * 7);
        }
        for (int i = 0; i < previewLayers.length; i++) {
            previewLayers[i].setAnimatedTile(previewAnimTiles[i], 6 + tick / 2 % 5 * 7);
        }
        if (shakeTime > 0) {
            shakeTime = (int) (shakeTime - elapsed);
        }
        if (ambientDelay < 0) {
            playAmbient();
            ambientDelay = 2500 + GameMidlet.random(2500);
        } else {
            ambientDelay = (int) (ambientDelay - elapsed);
        }
        if (ambientSprite.isVisible()) {
            ambientSprite.advance(elapsed);
            if (ambientSprite.isLastFrame()) {
                ambientSprite.setVisible(false);
            }
        }
        // The flash runs on every other tick. After step 5 the real cell colours are written back,
        // skipping empty cells and value 6.
        if (flashStep >= 0 && tick % 2 == 0) {
            if (flashStep < 6) {
                for (int i = 0; i < 5; i++) {
                    board.setAnimatedTile(flashAnimTiles[i], 1 + i + flashStep * 7);
                }
            } else {
                flashStep = -1;
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 7; col++) {
                        byte cell;
                        if ((cell = grid[row][col]) > 0 && cell != 6) {
                            board.setCell(col, row, cell);
                        }
                    }
                }
            }
            flashStep++;
        }
        int previousIdle = this.mascotIdle;
        if (rainState != 0) {
            this.mascotIdle = 12;
        } else if (energy < 33) {
            this.mascotIdle = 7;
        } else if (energy < 66) {
            this.mascotIdle = 0;
            int roll;
            if ((roll = GameMidlet.random(100)) < 3) {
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
        // A pending action starts only when the mascot is in its looping idle or at the last frame
        // of its current sequence.
        if (mascotActionPending && (mascotLooping || mascot.isLastFrame())) {
            mascot.setSequence(mascotAction);
            mascotLooping = false;
            mascotActionPending = false;
        }
        // When the idle choice changes during a loop, the new idle starts at once.
        if (!mascotLooping && mascot.isLastFrame() || previousIdle != this.mascotIdle && mascotLooping) {
            mascot.setSequence(this.mascotIdle);
            mascotLooping = true;
        }
        // One queued cell explodes every 2 ticks. Entries encode col + row * 7.
        if (tick % 2 == 0 && clearQueueIndex >= 0) {
            AnimatedSprite explosion = new AnimatedSprite(explosionTemplate);
            explosion.setSequence(bonusClearing ? 1 : 0);
            int col = clearQueue[clearQueueIndex] % 7;
            int row = clearQueue[clearQueueIndex] / 7;
            // Rows 0 to 2 sit above the drawn area, so row 3 lands at y 8. For example, col 2, row
            // 5 is placed at (42, 40).
            explosion.setPosition(10 + col * 16, 8 + (row - 3) * 16);
            if (!bonusClearing) {
                for (int i = 0; i < 3; i++) {
                    // The particle colour is read from the grid before the cell is zeroed below,
                    // so this must stay ahead of the clear.
                    Particle particle = new Particle(10 + col * 16 + GameMidlet.random(8), 8 + (row - 3) * 16 + GameMidlet.random(8), grid[row][col] - 1, 0, screenHeight);
                    if (this.debrisParticles.size() >= 20) {
                        break;
                    }
                    this.debrisParticles.addElement(particle);
                }
            }
            vibrate(200L);
            grid[row][col] = 0;
            board.setCell(col, row, 0);
            addToGroup(explosionGroup, explosion);
            clearQueueIndex++;
            // Once the last queued cell is taken, the queue returns to its idle -1 state.
            if (clearQueueIndex == clearQueueSize) {
                clearQueueIndex = -1;
                clearQueueSize = -1;
                bonusClearing = false;
            }
        }
        if (groupSize(explosionGroup) > 0) {
            int sound;
            // The explosion loop does not cut off sounds 184 or 186.
            if ((sound = currentSound()) != 177 && sound != 184 && sound != 186) {
                playSound(1, 177, -1, false);
            }
            for (int i = 0; i < groupSize(explosionGroup); i++) {
                AnimatedSprite sprite = groupSprite(explosionGroup, i);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromGroup(explosionGroup, i);
                    i--;
                    // The clear counts as finished only when the last explosion ends and nothing
                    // is left queued.
                    if (groupSize(explosionGroup) == 0 && clearQueueIndex < 0) {
                        clearFinished = true;
                    }
                }
            }
        }
        int orbitSize;
        // Orbiting sprites only move once all explosions and queued clears are done.
        if ((orbitSize = groupSize(orbitGroup)) > 0 && groupSize(explosionGroup) <= 0 && clearQueueIndex < 0) {
            orbitStep++;
            orbitCenter.advance(elapsed);
            vibrate(200L);
            int x = orbitCenter.getX();
            int y = orbitCenter.getY();
            for (int i = 0; i < orbitSize; i++) {
                AnimatedSprite sprite = groupSprite(orbitGroup, i);
                // spiral outwards around the center; the sine table has 256 steps per turn
                sprite.setPosition(x + orbitStep * orbitRadii[i] * sineTable[(256 * i / orbitSlots + 64 + orbitStep * 10) % 256] / 127,
                        y - orbitStep * orbitRadii[i] * sineTable[(256 * i / orbitSlots + orbitStep * 10) % 256] / 127);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromGroup(orbitGroup, i);
                    i--;
                    orbitSize--;
                }
            }
        }
        // The delay only counts down after every explosion and orbit has ended. The board then
        // collapses and is checked for new matches.
        if (clearDelay > 0 && clearFinished && groupSize(explosionGroup) <= 0 && clearQueueIndex < 0 && groupSize(orbitGroup) <= 0) {
            clearDelay = (int) (clearDelay - elapsed);
        }
        if (clearFinished && clearDelay <= 0) {
            clearFinished = false;
            if (currentSound() == 177) {
                stopSound();
            }
            collapseBoard();
            comboPending = checkMatches(false);
        }
        if (fountainStartTime != -1L && this.fountainParticles.size() < 20) {
            Particle particle = new Particle(66, screenHeight / 3, GameMidlet.random(5), 1, screenHeight);
            this.fountainParticles.addElement(particle);
        }
        for (int i = 0; i < this.debrisParticles.size(); i++) {
            Particle particle = (Particle) this.debrisParticles.elementAt(i);
            if (!particle.update()) {
                this.debrisParticles.removeElementAt(i);
                i--;
            }
        }
        for (int i = 0; i < this.fountainParticles.size(); i++) {
            Particle particle = (Particle) this.fountainParticles.elementAt(i);
            if (!particle.update()) {
                this.fountainParticles.removeElementAt(i);
                i--;
            }
        }
        if (gameMode != 0) {
            for (int i = 0; i < groupSize(effectGroup); i++) {
                AnimatedSprite sprite = groupSprite(effectGroup, i);
                sprite.advance(elapsed);
                if (sprite.isLastFrame()) {
                    removeFromGroup(effectGroup, i);
                    i--;
                }
            }
        }
        // A queued bonus is only shown while no clear is running and no other bonus is on screen.
        // It is applied 3 s later.
        if (clearQueueIndex < 0 && queueCount > 0 && bonusStartTime == -1L) {
            bonusStartTime = System.currentTimeMillis();
            showBonus();
        }
        // The slow bonus lasts 20 s.
        if (slowStartTime != -1L && System.currentTimeMillis() - slowStartTime > 20000L) {
            slowStartTime = -1L;
        }
        if (bonusStartTime != -1L) {
            if (System.currentTimeMillis() - bonusStartTime > 3000L) {
                applyBonus();
                bonusStartTime = -1L;
                bonusPopup.setVisible(false);
                bonusFlash.setVisible(true);
                bonusFlash.setSequenceFrame(0);
                bonusText.setVisible(true);
                bonusText.setSequence(0);
                bonusTextFrames = 30;
            } else {
                bonusPopup.advance(elapsed);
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
                    // The scale changes by elapsed / 4 per update; 40 ms adds 10. It rises to 160,
                    // turns back, and then stops at 33.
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
                // The colour starts at 0xFFFF00, creeps up by the elapsed ms, and goes back to
                // 0xFFFF00 when it passes 0xFFFFFF.
                if (bonusColor > 16777215) {
                    bonusColor = 16776960;
                }
            }
        } else {
            bonusFlash.advance(elapsed);
            if (bonusFlash.isLastFrame()) {
                bonusFlash.setVisible(false);
            }
            bonusText.advance(elapsed);
            if (bonusText.isLastFrame()) {
                bonusText.setVisible(false);
            } else {
                bonusTextFrames++;
            }
        }
        // move the shown energy one step towards the target
        if (targetEnergy != energy) {
            // The shown energy moves one unit per update towards targetEnergy, and the blink and
            // fever checks read the shown value. From 40 to a target of 45 takes five updates.
            energy += (targetEnergy - energy) / Math.abs(targetEnergy - energy);
        }
        if (energyBlinkStep >= 0) {
            energyBlinkStep++;
            if (energyBlinkStep >= energyBlink.length) {
                energyBlinkStep = -1;
            }
        } else {
            energyBlinkStep = -1;
        }
        if (feverState == 1 || feverState == 2) {
            feverSprite.advance(elapsed);
        }
        // Fever needs the shown energy at 99 and no danger. While feverState is 2, energy is not
        // drained or added.
        if (gameMode != 0 && energy >= 99 && feverState == 0 && !isDanger()) {
            if (currentSound() != 165) {
                playSound(0, 165, -1, false);
            }
            if (currentSound() != 184) {
                playSound(1, 184, 1, false);
            }
            feverState = 2;
            feverIntroTime = 3000L;
            feverTime = 30000L;
            // Each fever start shortens the drain interval by 200 ms while it is above 500, except
            // in mode 1.
            if (drainInterval > 500 && gameMode != 1) {
                drainInterval -= 200;
            }
            messageId = 249;
            messageTime = 3000L;
            feverSprite.setVisible(true);
            feverBanner.setVisible(true);
            feverBanner.setFrame(0);
            // Each of these hint bits triggers its hint only once.
            if ((hintFlags & 1) == 0) {
                hintFlags |= 1;
                showHint = true;
            }
        }
        if (gameMode != 0 && feverState == 2) {
            updateFever(elapsed);
        }
        // chanceUsed clears whenever no combo is pending, so the chance can only come again in a
        // later combo.
        if (!comboPending) {
            chanceUsed = false;
        }
        if (messageId > 0 || messageTime >= 0L) {
            messageTime -= elapsed;
            if (messageTime <= 0L) {
                messageId = -1;
            }
        }
        if (gameMode != 0 && (feverState == 0 || feverState == 1) && comboPending && !chanceUsed && isDanger()) {
            if (currentSound() != 164) {
                playSound(0, 164, -1, false);
            }
            if (currentSound() != 184) {
                playSound(1, 184, 1, false);
            }
            startChance();
            messageId = 209;
            messageTime = 3000L;
            feverSprite.setVisible(true);
            feverState = 1;
            if ((hintFlags & 2) == 0) {
                hintFlags |= 2;
                showHint = true;
            }
        }
        // The chance state ends when the combo is over and a block has landed. The next block is
        // rerolled and its preview column redrawn.
        if (gameMode != 0 && feverState == 1 && !comboPending && blockLanded) {
            if (currentSound() != 163) {
                playSound(0, 163, -1, false);
            }
            feverState = 0;
            nextBlocks[0] = randomBlock();
            for (int i = 0; i < 3; i++) {
                previewLayers[0].setCell(0, i, nextBlocks[0][i]);
            }
            feverSprite.setVisible(false);
            messageId = -1;
        }
        if (phase == 3 && !phaseStarted) {
            phaseTimer = 0;
            phaseStarted = true;
        }
        if (lockTime >= 0L) {
            updateLock();
        }
        // One energy point drains every drainInterval ms, except during fever.
        if (System.currentTimeMillis() - lastDrainTime >= drainInterval) {
            lastDrainTime = System.currentTimeMillis();
            if (feverState != 2) {
                addEnergy(-1);
            }
        }
        // Rain only runs in modes 1 and 2 when nothing else is happening on the board.
        if ((gameMode == 1 || gameMode == 2) && feverState != 1 && feverState != 2 && queueCount == 0 && fountainStartTime == -1L && !comboPending && !busy) {
            updateRain();
        }
    }

    public final void updateRain() {
        // lastRainCheck only moves when there is a chance, so at energy 30 or more the check runs
        // again on every call.
        if (rainState == 0 && System.currentTimeMillis() - lastRainCheck >= 10000L) {
            // the lower the energy, the likelier a rain of garbage blocks
            int chance = 0;
            if (energy < 10) {
                chance = 75;
            } else if (energy < 20) {
                chance = 50;
            } else if (energy < 30) {
                chance = 30;
            }
            if (chance > 0) {
                lastRainCheck = System.currentTimeMillis();
                if (GameMidlet.random(100) < chance) {
                    // The duration is (30 - energy) * 250 ms; energy 5 gives 6250 ms. It is timed
                    // from lastRainCheck, which was just set.
                    rainDuration = (30 - energy) * 500 / 2;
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
            // The first drop falls at once, then one every 500 ms.
            if (lastRainDrop == -1L || System.currentTimeMillis() - lastRainDrop >= 500L) {
                lastRainDrop = System.currentTimeMillis();
                dropGarbageBlock();
            }
        }
    }

    public final void updateDropInterval() {
        int speed = gameMode == 1 ? speedLevel : level;
        if (slowStartTime != -1L) {
            speed -= 3;
        }
        if (gameMode != 1) {
            dropInterval = 2000L;
            // Outside mode 1 only the level counts, and the slow bonus's -3 is not used here. Each
            // level above 1 takes 10% off, with a floor of 150 ms; level 3 gives 2000, then 1800,
            // then 1620.
            for (int i = 0; i < level - 1; i++) {
                dropInterval = dropInterval * 90L / 100L;
                if (dropInterval < 150L) {
                    dropInterval = 150L;
                    break;
                }
            }
        } else if (speed <= 1) {
            dropInterval = 2000L;
        } else {
            // Speed 5 gives 1000 ms, and the floor is 200 ms.
            dropInterval = Math.max(2000 - speed * 200, 200);
        }
        if (slowStartTime != -1L) {
            // The slow bonus doubles the interval in every mode for its 20 s.
            dropInterval *= 2L;
        }
    }

    public final void dropGarbageBlock() {
        int col;
        int row;
        do {
            col = GameMidlet.random(7);
            // The search starts at row 14 and stops at row 3. If row 3 of that column is also
            // filled, the outer loop tries another random column.
            for (row = 14; row > 3 && grid[row][col] != 0; row--) {}
        } while (grid[row][col] != 0);
        grid[row][col] = 7;
        board.setCell(col, row, 7);
        vibrate(200L);
    }
}
