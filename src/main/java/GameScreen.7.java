import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	// references to resources
	public HighScoreMidlet game;
	public int[] colorBuffer;
	public int counter;
	public int hitCount;
	public int cellY;
	// signed sine table, 256 steps per turn, scaled to 127
	public byte[] dataBuffer;
	public Image logoImage;
	boolean running;
	int currentSound;
	boolean ready;
	public boolean enabled;
	int blinkTimer;
	int cellCount2;
	int marginX;
	int marginY;
	int comboMultiplier;
	int bonusState;
	int bonusLevel;
	int bonusHits;
	int bonusScore;
	public long elapsedMillis;
	int cellCount;

	static final int[] lineColors = {
		0xffffff, 0xffff00, 0xff8000, 0xff0000
	};

	final int screenWidth;
	final int screenHeight;

	// score
	int score;

	// pieces and board
	MapLayer board;
	MapLayer[] boardLayers;
	MapLayer bonusLayer;
	MapLayer[] columnLayers;
	MapLayer[] menuItems;
	MapLayer mainBoard;

	Image bgImageNight;
	Image bgImageDay;
	Image cursorImage;
	Image dialImageAlt;
	Image frameImage;
	Image barImage;
	Image bgImage;
	Image borderImage;
	Image highlightImage;
	Image bottomBar;
	Image helpImage;
	Image flashImage;

	// effects and animations
	AnimatedSprite itemSprite;
	AnimatedSprite blockSprite;
	AnimatedSprite flyer;
	AnimatedSprite bossSprite;
	AnimatedSprite counterSprite;
	AnimatedSprite barSprite;
	AnimatedSprite glow;
	AnimatedSprite countdown;
	AnimatedSprite bonusLayer2;
	AnimatedSprite intro;
	AnimatedSprite banner;
	AnimatedSprite burstSprite;

	Vector enemies;
	Vector bubbles;
	Vector blockList;
	Vector items;

	String titleText;
	String message;

	byte[][] cellRows;
	byte[] pieceColors;
	byte[] menuTiles;
	short[] cellScores;

	int progress;
	int dialTarget;
	int direction;
	int pieceCol;
	int pieceRow;
	int colorIndex;
	int effectType;
	int columnHint;
	int effectRadius;
	int[] columnTiles;
	int bonusLevel2;
	int comboStep;
	int frameCount;
	int animTick;
	int dropTarget;
	int baseLevel;
	int mode;
	int screenState;
	int lastState;
	int altScore;
	int listScroll;
	int messageId;
	int menuCursor;
	int rankThreshold;
	int animFrame;
	int animCount;
	int animDelay;
	int animOffset;
	int animState2;
	int animTick2;
	int barPos;
	int barDir;
	int[] barOffsets;
	int idleTime;
	int[][] previewPositions;

	public static int difficulty;

	long countdownStart;
	long bonusTime;
	long cooldown;
	long bonusTimer2;

	boolean inputReady;
	boolean frozen;
	boolean blinking;
	boolean destroyed;
	boolean suspended;

	static final int[] levelColors;
	static final int[] sparkColors;

	// scrolls the text list; confirm leaves the screen
	public final void updateKeys() {
		long keys = getHeldKeyBits();
		// This list always shows 11 lines.
		if (items.size() > 11) {
			if (((keys & 0x80000L) != 0L || (keys & 0x100L) != 0L) && listScroll < items.size() - 11) {
				listScroll++;
			} else if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && listScroll > 0) {
				listScroll--;
			}
		}

		if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && inputReady) {
			// Cleared so that one held press acts only once. Confirm stays inert until inputReady
			// is true again.
			inputReady = false;
			playSoundLoop(1, 182, 1, false);
			// State 5 returns to state 0, and the other states return to 3.
			changeState2((screenState == 5) ? 0 : 3);
			if ((screenState == 8) && (mode == 1)) {
				((Layer) countdown).setVisible(true);
			}
		}
	}

	public final void updateList(long delta) {
		long keys;
		if ((((keys = getHeldKeyBits()) & 0x8000L) != 0L || (keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) && inputReady) {
			inputReady = false;
			playSoundLoop(1, 182, 1, false);
			changeState2(lastState);
		}
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && inputReady && menuCursor > 0) {
			inputReady = false;
			playSoundLoop(1, 181, 1, false);
			setMenuCursor(menuCursor - 1);
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && inputReady && menuCursor < 17) {
			inputReady = false;
			playSoundLoop(1, 181, 1, false);
			setMenuCursor(menuCursor + 1);
		}
		// Counts the 16-pixel lines that fit below a 48-pixel header, above an 8-pixel margin and
		// the current picture. For example, a height of 208 with no picture gives 9.
		final int maxLines = (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) menuItems[animFrame]).getHeight() : 0)) / 16;
		if (animDelay > 0) {
			animDelay -= delta;
			// Cycles the pictures, one per second.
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
				listScroll = 0;
			}
		}
	}

	public final void setMenuCursor(int ordinal) {
		// wrap around and skip the entries from rankThreshold up to 9
		if (ordinal < 0) {
			ordinal = 17;
		} else if (ordinal > 17) {
			ordinal = ((rankThreshold > 0) ? 0 : 9);
		} else if (ordinal >= rankThreshold && ordinal < 9) {
			ordinal = ((ordinal <= menuCursor) && (rankThreshold != 0)) ? (rankThreshold - 1) : 9;
		}

		menuCursor = ordinal;
		// Title text ids start at 203 and body text ids at 231, both indexed by ordinal.
		titleText = getText(203 + ordinal);
		wrapText(getText(231 + ordinal), 145);
		listScroll = 0;

		int arrowType = -1;
		// Ordinals 11 and up pick arrow tile ordinal - 10. The others use tile 6.
		if (203 + ordinal >= 214) {
			arrowType = 203 + ordinal - 214;
		}

		if (menuItems == null) {
			// Six slots hold the largest picture set, the one for ordinal 17.
			menuItems = new MapLayer[6];
		}

		animCount = 0;
		animFrame = 0;
		animDelay = 1000;

		// the last two entries show pictures taken from menuTiles
		if (ordinal == 16 || ordinal == 17) {
			animCount = (ordinal == 16) ? 4 : 6;
			// Each picture is 4x6 tiles, 24 entries. Ordinal 17's six pictures start after ordinal
			// 16's four, at 4 * 24 = 96.
			final int offset = (ordinal == 16) ? 0 : 96;

			for (int v = 0; v < animCount; v++) {
				menuItems[v] = new MapLayer(4, 6, bgImage, 16, 16);
				for (int t = 0; t < 6; t++) {
					for (int r = 0; r < 4; r++) {
						((TiledLayer) menuItems[v]).setCell(r, t, menuTiles[v * 4 * 6 + t * 4 + r + offset]);
					}
				}
				// Centres the picture between the bottom of the list and the board height, raised
				// by 8 pixels.
				final int listBottom = Math.min(items.size(), (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) menuItems[animFrame]).getHeight() : 0)) / 16) * 16 + 48;
				final int top = listBottom + (((Layer) mainBoard).getHeight() - listBottom) / 2 - (((Layer) menuItems[v]).getHeight() / 2 + 8);
				((Layer) menuItems[v]).setPosition(screenWidth / 2 - ((Layer) menuItems[v]).getWidth() / 2, top);
			}

			return;
		}

		// Walks backwards, so pictures are numbered in reverse list order. Every ordinal from 11
		// up matches index 214.
		for (int i = blockList.size() - 1; i >= 0; i--) {
			final TileInfo tile = (TileInfo) blockList.elementAt(i);
			if (tile.index == 203 + ordinal || (tile.index == 214 && (203 + ordinal >= 214))) {
				menuItems[animCount] = new MapLayer(tile.layer, tile.delay, bgImage, 16, 16);
				for (int y = 0; y < tile.delay; y++) {
					short val = tile.cellIndices[y];
					for (int x = 0; x < tile.layer; x++) {
						// Each row's bits are read high bit first from 0x80, one bit per column. A
						// set bit places a tile.
						if ((val & 0x80) > 0) {
							((TiledLayer) menuItems[animCount]).setCell(x, y, (arrowType >= 0) ? (arrowType + 1) : 6);
						}
						val <<= 1;
					}
				}

				final int listBottom = Math.min(items.size(), (screenHeight - 48 - 8 - ((animCount > 0) ? ((Layer) menuItems[animCount]).getHeight() : 0)) / 16) * 16 + 48;
				final int top = listBottom + (((Layer) mainBoard).getHeight() - listBottom) / 2 - (((Layer) menuItems[animCount]).getHeight() / 2 + 8);
				((Layer) menuItems[animCount]).setPosition(screenWidth / 2 - ((Layer) menuItems[animCount]).getWidth() / 2, top);
				animCount++;
			}
		}
	}

	public final void updateGame2(long delta) {
		// A negative delta or a suspended or destroyed screen skips the frame entirely.
		if (destroyed || (delta < 0L) || suspended) {
			return;
		}
		frameCount++;
		switch (screenState) {
			case 0: {
				advanceRound(delta, false);
				updateInput();
				if (getCurrentSound() == 160 || getCurrentSound() == 177) {
					stopSounds();
				}
				if (animState2 != -1) {
					updateMenuSlide();
				}
				break;
			}
			case 1:
			case 2: {
				final int sound = getCurrentSound();
				// The loop is restarted only when none of these sounds is playing, so it does not
				// restart every frame.
				if ((sound != 169) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 169, -1, false);
				}
				if (getCurrentSound() == 177) {
					stopSounds();
				}
				updateReels(delta);
				if (animState2 != -1) {
					updateMenuSlide();
				}
				break;
			}
			case 3: {
				final int sound = getCurrentSound();
				if ((animState2 != 0) && (sound != 163) && (sound != 164) && (sound != 165) && (sound != 166) && (sound != 167) && (sound != 168)) {
					playSoundLoop(0, 163, -1, false);
				}
				if (dialTarget != progress) {
					// Steps progress by exactly one toward dialTarget per update, since the
					// difference divided by its own absolute value is +1 or -1. For example,
					// progress 10 and target 40 gives 11. The guard above keeps this from dividing
					// by zero.
					progress += (dialTarget - progress) / Math.abs(dialTarget - progress);
				}
				if (animState2 != -1) {
					updateMenuSlide();
					// While the menu slides, the game does not tick.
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
				updateKeys();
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
				advanceRound(delta, true);
				break;
			case 9:
				updateSelection();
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
		g.drawImage((difficulty == 0) ? bgImageDay : bgImageNight, 0, 0, 0);
		if (mode == 1 || mode == 2) {
			glow.paintAt(g, 0, 0);
		}

		// While bonusTimer2 is not negative, the clip is 10 pixels taller so the column layers
		// show.
		g.setClip(10, 8, 112, 192 + ((bonusTimer2 >= 0L) ? 10 : 0));
		if (bonusTimer2 >= 0L) {
			for (int sx = 6; sx >= 0; sx--) {
				columnLayers[sx].paintAt(g, 10 + sx * 16, -40 + cellScores[sx]);
			}
		}

		// draw map
		board.paintAt(g, 10, -40);

		if (animTick2 > 0) {
			g.setClip(10 + (pieceCol - ((direction == 1) ? 0 : 1)) * 16, 8 + (pieceRow - 3 - ((direction == 1) ? 1 : 0)) * 16, 48, 48);
			g.drawImage(highlightImage, 10 + (pieceCol - ((direction == 1) ? 0 : 1)) * 16 - ((direction == 1) ? 0 : 1) * 48, 8 + (pieceRow - 3 - ((direction == 1) ? 1 : 0)) * 16, 0);
		}


		g.setClip(0, 0, screenWidth, screenHeight);
		banner.paintAt(g, 0, 0);
		if ((direction == 0) && (pieceRow == 0)) {
			g.setClip(10 + pieceCol * 16, 8, 16, 2);
			// barImage holds one 16-pixel column per colour, with colour 1 first. The 16x2 clip
			// shows just that column's strip.
			g.drawImage(barImage, 10 + pieceCol * 16 - (pieceColors[2] - 1) * 16, 8, 0);

		} else if ((direction == 1) && (pieceRow < 3)) {
			for (int r = 2; r >= 0; r--) {
				g.setClip(10 + (pieceCol + r) * 16, 8, 16, 2);
				g.drawImage(barImage, 10 + (pieceCol + r) * 16 - (pieceColors[r] - 1) * 16, 8, 0);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bottomBar, -3, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Flashes on and off every 200 ms.
		if (blinking && System.currentTimeMillis() / 200L % 2L == 0L) {
			g.drawImage(flashImage, 21, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (difficulty != 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(cursorImage, 132, 75, 0);
			if (difficulty != 0 && comboStep != -1 && comboStep < levelColors.length) {
				bossSprite.setFrame(levelColors[comboStep]);
				bossSprite.paintAt(g, 132, 75);
			}
			// Fills the gauge upward from y 133 in proportion to progress out of 99. Progress 99
			// opens the full 54 pixels from y 79, 33 opens 18 pixels from y 115, and 0 shows
			// nothing.
			g.setClip(136, 133 - 54 * progress / 99, 12, 54);
			// Gives frame 0 to 3 for progress 0 to 99, for example 66 / 33 = 2.
			counterSprite.setFrame(progress / 33);
			counterSprite.paintAt(g, 136, 79);
		}

		// next pieces, sliding up while dropTarget runs from 0 to 6
		g.setClip(135, 8, 32, 60);
		for (int i = 0; i < boardLayers.length; i++) {
			// Moves each preview from slot i + 1 toward slot i by dropTarget / 6 of the distance.
			// At dropTarget 3 it is halfway.
			boardLayers[i].paintAt(g,
					previewPositions[i + 1][0] + ((dropTarget != -1) ? (previewPositions[i][0] - previewPositions[i + 1][0]) * dropTarget / 6 : 0),
					previewPositions[i + 1][1] + ((dropTarget != -1) ? (previewPositions[i][1] - previewPositions[i + 1][1]) * dropTarget / 6 : 0));
		}

		// The slide advances once per paint, so its speed follows the repaint rate. The rows shift
		// only when it reaches 6.
		if (dropTarget != -1) {
			dropTarget++;
			if (dropTarget == 6) {
				dropTarget = -1;
				for (int c = 0; c < 2; c++) {
					// Row 0 is dropped, rows 1 and 2 move up, and a fresh pattern fills row 2.
					cellRows[c] = cellRows[c + 1];
					for (int r = 0; r < 3; r++) {
						((TiledLayer) boardLayers[c]).setCell(0, r, ((TiledLayer) boardLayers[c + 1]).getCell(0, r));
					}
				}
				cellRows[2] = randomPattern();
				for (int r = 0; r < 3; r++) {
					((TiledLayer) boardLayers[2]).setCell(0, r, (cellRows[2][r] == 6) ? columnTiles[2] : cellRows[2][r]);
				}
			}
		}
		g.drawImage((difficulty == 0) ? frameImage : dialImageAlt, 135, 8, Graphics.LEFT | Graphics.TOP);

		// stats
		g.setClip(0, 0, screenWidth, screenHeight);
		// Shows only the last five digits, so 1234567 prints as 34567.
		drawText(g, "" + (score - (score / 100000) * 100000), 172, 128 + 16, 8);
		if (mode == 2 && System.currentTimeMillis() % 400L > 200L) {
			drawText2(g, "x2", 172, 128 + 32, 8);
		}


		g.setClip(0, 0, screenWidth, screenHeight);
		if (mode == 2) {
			bonusLayer2.paintAt(g, 0, 0);
			g.setColor(0xff0000);
			// A full cooldown of 30000 ms sweeps -359 degrees and 15000 ms sweeps -179. The arc
			// starts at the top, and negative angles run clockwise.
			final int degrees = (int) (-359L * cooldown / 30000L);
			// Skips arcs under 10 degrees, which is a cooldown of about 836 ms or less.
			if (degrees < -10) {
				g.fillArc(156, 93, 14, 14, 90, degrees);
			}
		}



		drawText(g, "" + ((difficulty == 1) ? altScore : baseLevel), 172, 120, 8);
		g.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < enemies.size(); i++) {
			final Particle particle = (Particle) enemies.elementAt(i);
			itemSprite.setFrame(particle.frame);
			itemSprite.paintAt(g, particle.x, particle.y);
		}

		if (layerSize(colorIndex) > 0 && (layerSize(columnHint) <= 0)) {
			drawLayer(colorIndex, g, 0, 0);
			// The first ring is 2 pixels smaller than animTick * effectRadius * 4, and each next
			// ring is 2 smaller again. For example, tick 2 and radius 3 gives 24, so the rings are
			// 22, 20, 18 and 16.
			int effectRadius2 = animTick * ((int) effectRadius) * 4;
			for (int i = 0; i < 4; i++) {
				g.setColor(lineColors[i]);
				effectRadius2 -= 2;
				g.drawArc(flyer.getX() - (effectRadius2 / 2), flyer.getY() - (effectRadius2 / 2), effectRadius2, effectRadius2, 0, 360);
			}
			if (!flyer.isLastFrame()) {
				flyer.paintFrame(g);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < bubbles.size(); i++) {
			final Particle particle = (Particle) bubbles.elementAt(i);

			blockSprite.setFrame(particle.frame);
			blockSprite.paintAt(g, particle.x, particle.y);
		}
		barSprite.paintAt(g, 0, 0);



		if (bonusTime != -1L) {
			// The score popup lasts one second after bonusTime is set.
			if (System.currentTimeMillis() - bonusTime > 1000L) {
				bonusTime = -1L;
			}
			if (countdownStart < 0L && !((Layer) intro).isVisible()) {
				drawScore(g, 66, 54);
			}
		}

		if (difficulty != 0 && layerSize(effectType) > 0) {
			drawLayer(effectType, g, 0, 0);
		}

		if (layerSize(columnHint) > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawLayer(columnHint, g, 0, 0);
		}

		if (countdownStart != -1L) {
			final int delta = (int) (System.currentTimeMillis() - countdownStart);
			if (barDir != 0) {
				for (int i = 0; i < 12; i++) {
					g.setColor(sparkColors[HighScoreMidlet.nextRandom(4)]);
					// Draws 12 sparks of 5 degrees each, spaced 30 degrees apart. Only
					// barOffsets[0..2] are used.
					g.fillArc(66 - barPos, 64 - barPos, 2 * barPos, 2 * barPos, barOffsets[i % 3] + i * 360 / 12, 5);
				}
			}
			countdown.paintAt(g, 0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (bonusLayer != null) {
				((TiledLayer) bonusLayer).paint(g);
			}
			// The message blinks on alternate frames for the first 1500 ms, then stays on.
			if ((delta > 1500 || (frameCount % 2) == 0)) {
				drawText(g, message, 66, 15, 1);
			}
		} else {
			intro.paintAt(g, 0, 0);

			if (((Layer) burstSprite).isVisible()) {
				for (int i = 0; i < 12; i++) {
					// dataBuffer is a sine table, so index +64 (a quarter turn) reads the cosine.
					// The 12 copies sit on a circle of radius idleTime around (66, 64), 256 * i /
					// 12 steps apart, so i = 1 is step 21.
					burstSprite.paintAt(g, 66 + idleTime * dataBuffer[(256 * i / 12 + 64) % 256] / 127, 64 + idleTime * dataBuffer[256 * i / 12 % 256] / 127);
				}
			}
		}

		if (messageId == 391) {
			drawText2(g, getText(messageId), 66, 88, 1);
		} else if (messageId > 0 && countdownStart == -1L && System.currentTimeMillis() % 600L > 300L) {
			drawText2(g, getText(messageId), 66, 12, 1);
		}
	}

	public final void paintBorders(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, animOffset);
		g.fillRect(0, screenHeight - animOffset, screenWidth, animOffset);
		// One extra 32-pixel tile covers any width left over from the division.
		for (int i = screenWidth / 32; i >= 0; i--) {
			g.drawImage(borderImage, i * 32, animOffset, Graphics.LEFT | Graphics.TOP);
			g.drawImage(borderImage, i * 32, screenHeight - 16 - animOffset, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Synchronized with the other synchronized methods. A failing frame only prints its stack
	 * trace.
	 */
	public final synchronized void paintState(Graphics g) {
		if (destroyed) {
			return;
		}
		try {
			switch (screenState) {
				case 0:
					paintPlayfield(g);
					paintOption(g);
					if (animState2 != -1) {
						paintBorders(g);
					}
					break;
				case 1:
				case 2:
					// Borders are painted under the level screen when not sliding and over it
					// while sliding.
					if (animState2 == -1) {
						paintBorders(g);
					}
					paintLevelScreen(g);
					if (animState2 != -1) {
						paintBorders(g);
					}
					break;
				// actual game
				case 3:
					paintGame(g);
					if (animState2 != -1) {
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
}
