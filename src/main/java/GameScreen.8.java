import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public HighScoreMidlet game;
	public int[] values;
	public int posX;
	public int posY;
	public Image bufferImage;
	int soundIndex;
	int columnCount = 7;
	int tick;
	int frame;
	int keyCode;
	int lastKeyCode;
	int repeatCount;
	int stepCount;
	int waitCount;
	String[] text;
	private List menuList;
	long startTime;
	private Alert alert;
	static final String[] fileExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
	Player[] players;
	String mediaType;
	public Command exitCommand;
	final int screenWidth;
	final int screenHeight;
	int score;
	MapLayer board;
	MapLayer[] menuItems;
	MapLayer mainBoard;
	Image[] backgroundImages;
	Image arrowImage;
	Image arrowImage2;
	Image arrowImage3;
	Image scrollArrowImage;
	Image backgroundTile;
	Image headerImage;
	Image backdropImage;
	Image bodyImage;
	Image footerImage;
	AnimatedSprite blockSprite;
	AnimatedSprite effectTemplate;
	AnimatedSprite[] blockSprites;
	Vector effectList;
	Vector items;
	String titleText;
	byte[][] grid;
	byte[][] hitMarks;
	byte[] pieceCells;
	byte[] matchRows;
	byte[] blockerRows;
	byte bonusLevel;
	int progress;
	int direction;
	int pieceCol;
	int pieceRow;
	int effectType;
	int[] clearedCells;
	int clearedCount;
	int clearedIndex;
	int blockColor;
	int fallDelay;
	int ammo;
	int cellCount;
	int clearTotal;
	int mode;
	int screenState;
	int altScore;
	int listScroll;
	int pauseFrames;
	int nextPieceId;
	int menuCursor;
	int rankThreshold;
	int animFrame;
	int animCount;
	int reelIndex;
	int bonusValue;
	int[] levelData;
	int aimX;
	int panelTop;
	int listHeight;
	int frameTick;
	int headerY;
	int bottomScroll;
	int cursorPos;
	int bottomScrollIndex;
	int centerX;
	int flashFrames;
	int menuIndex;
	public static int difficulty;
	long bonusTime;
	boolean allowOverlap;
	boolean inputReady;
	boolean cellsCollected;
	boolean allAligned;
	boolean cursorAtTop;
	boolean showPrompt;
	boolean textHidden;
	boolean boardLocked;
	static final int[] cellMasks;

	public final void paintLevelScreen(Graphics g) {
		//titles
		if (!textHidden && altScore < 11 && screenState != 1) {
			drawText2(g, "Level " + altScore, this.screenWidth / 2, 20, 1);
			drawText2(g, getText(365 + altScore - 1), this.screenWidth / 2, 36, 1);
		}
		if (!textHidden && this.bonusValue > 0) {
			drawText2(g, getText(224), this.screenWidth / 2, 20, 1);
			drawText2(g, getText(this.bonusValue), this.screenWidth / 2, 36, 1);
		}
		// levelData holds 11-value records starting at index 8, and reelIndex counts from 1.
		if (!this.textHidden && this.allAligned && this.levelData[8 + 11 * (this.reelIndex - 1) + 0] >= 0) {
			drawText2(g, getText(380), this.screenWidth / 2, this.screenHeight - 32, 1);
		}
		if (!this.textHidden) {
			drawText2(g, getText(381), this.screenWidth / 2, this.screenHeight - 16, 1);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Only background indices 0 to 3 are used; any other levelData[0] falls back to 0.
		g.drawImage(this.backgroundImages[this.levelData[0] < 4 ? this.levelData[0] : 0], this.screenWidth / 2, this.screenHeight / 2, 3);
		for (int i = 0; i < 3; i++) this.blockSprites[i].paintAt(g, 0, 0);
		if (this.screenState == 1) g.drawImage(this.arrowImage, this.screenWidth - 0, this.screenHeight / 2, 10);
		if (this.allAligned) {
			if (this.levelData[8 + 11 * (this.reelIndex - 1) + 0] >= 0) {
				int i1 = this.panelTop + this.listHeight - 12;
				int k = 0;
				int k2 = 0;
				g.setColor(16777215);
				g.fillRect(25, this.panelTop, 126, this.listHeight);
				g.fillRect(13, this.panelTop + 12, 150, this.listHeight - 24);
				// arrowImage2 is a strip of 12-pixel frames, and each clip shows one frame. The
				// corners use frames 2, 3, 0 and 1; the pointer uses frame 5 at the top and frame
				// 4 at the bottom.
				g.setClip(13, this.panelTop, 12, 12);
				g.drawImage(this.arrowImage2, -11, this.panelTop, 0);
				g.setClip(151, this.panelTop, 12, 12);
				g.drawImage(this.arrowImage2, 115, this.panelTop, 0);
				g.setClip(13, i1, 12, 12);
				g.drawImage(this.arrowImage2, 13, i1, 0);
				g.setClip(151, i1, 12, 12);
				g.drawImage(this.arrowImage2, 139, i1, 0);
				g.setClip(this.aimX - 6, this.cursorAtTop ? (this.panelTop - 12) : (i1 + 12), 12, 12);
				g.drawImage(this.arrowImage2, this.aimX - (this.cursorAtTop ? 5 : 4) * 12 - 6, this.cursorAtTop ? (this.panelTop - 12) : (i1 + 12), 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				// Visible rows are (listHeight - 12) / 16; for example, listHeight 108 gives 6
				// rows.
				for (k = this.listScroll, k2 = 0; k < this.items.size() && k2 < (this.listHeight - 12) / 16; k++, k2++) drawText2(g, (String) this.items.elementAt(k), 19, this.panelTop + 6 + 16 * k2, 0);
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
		((TiledLayer) this.mainBoard).paint(g);
		drawText2(g, getText(230), this.screenWidth / 2, 12, 1);
		drawText2(g, getText(221 + this.menuIndex), this.screenWidth / 2, 28, 1);
		//text
		int l = this.listScroll, i2 = 0;
		while (l < this.items.size() && i2 < 10) {
			drawText2(g, (String) this.items.elementAt(l), this.screenWidth / 2, 16 + (12 + 32) + 16 * i2, 1);
			l++;
			i2++;
		}
		// arrowImage3 frame 0 is drawn on the left and frame 1 on the right; shifting the image by
		// 12 selects frame 1.
		g.setClip(this.screenWidth / 2 - textWidth(getText(this.menuIndex + 221)) / 2 - 12 - 2, 30, 12, 12);
		g.drawImage(this.arrowImage3, this.screenWidth / 2 - textWidth(getText(221 + this.menuIndex)) / 2 - 12 - 2, 30, 0);
		g.setClip(this.screenWidth / 2 + textWidth(getText(221 + this.menuIndex)) / 2 + 2, 30, 12, 12);
		g.drawImage(this.arrowImage3, this.screenWidth / 2 + textWidth(getText(221 + this.menuIndex)) / 2 - 12 + 2, 30, 0);
	}
	public final void paintScrollList(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		((TiledLayer) this.mainBoard).paint(g);
		if (this.items.size() > 11) {
			int x = ((Layer) this.mainBoard).getWidth() + ((Layer) this.mainBoard).getX() - 16 - 8, y = ((Layer) this.mainBoard).getHeight() + ((Layer) this.mainBoard).getY() - 16 - 8;
			if (this.listScroll < this.items.size() - 11) {
				g.setClip(x, y, 12, 12);
				// Shifting by 36 shows frame 3 for the down arrow; shifting by 24 shows frame 2
				// for the up arrow.
				g.drawImage(this.arrowImage3, x - 36, y, 0);
			}
			if (this.listScroll > 0) {
				g.setClip(x, 8 + 6, 12, 12);
				g.drawImage(this.arrowImage3, x - 24, 8 + 6, 0);
			}
		}
		int l = this.listScroll, i2 = 0;
		while (l < this.items.size() && i2 < 11) {
			drawText2(g, (String) this.items.elementAt(l), 16, 16 * i2 + 8 + 8, 0);
			l++;
			i2++;
		}
	}
	public final void paintTitledList(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		((TiledLayer) this.mainBoard).paint(g);
		if (this.animCount > 0) ((TiledLayer) this.menuItems[this.animFrame]).paint(g);
		drawText2(g, this.titleText, this.screenWidth / 2, 12, 1);
		drawText2(g, this.menuCursor >= 16 ? getText(400) : this.menuCursor < this.rankThreshold ? getText(398) : getText(399), this.screenWidth / 2, 28, 1);
		//text
		int i = (this.screenHeight - 48 - 8 - (this.animCount > 0 ? ((Layer) this.menuItems[this.animFrame]).getHeight() : 0)) / 16;
		int m = this.listScroll;
		int i2 = 0;
		while (m < this.items.size() && i2 < i) {
			drawText2(g, (String) this.items.elementAt(m), 16, 16 * i2 + 16 + 32, 0);
			m++;
			i2++;
		}
		//arrows
		int solvedByIndex = textWidth(this.titleText) / 2;
		// No left arrow at cursor 0, or at cursor 9 when rankThreshold is 0; no right arrow from
		// cursor 17 on.
		if (this.menuCursor > 0 && (this.rankThreshold != 0 || this.menuCursor != 9)) {
			g.setClip(this.screenWidth / 2 - solvedByIndex - 12 - 2, 14, 12, 12);
			g.drawImage(this.arrowImage3, this.screenWidth / 2 - solvedByIndex - 12 - 2, 14, 0);
		}
		if (this.menuCursor < 17) {
			g.setClip(this.screenWidth / 2 + solvedByIndex + 2, 14, 12, 12);
			g.drawImage(this.arrowImage3, this.screenWidth / 2 + solvedByIndex - 12 + 2, 14, 0);
		}
		if (this.items.size() > i) {
			int x = ((Layer) this.mainBoard).getWidth() + ((Layer) this.mainBoard).getX() - 16 - 8, y = ((Layer) this.mainBoard).getHeight() + ((Layer) this.mainBoard).getY() - 16 - 8;
			if (this.listScroll < this.items.size() - i) {
				g.setClip(x, y, 12, 12);
				g.drawImage(this.arrowImage3, x - 36, y, 0);
			}
			if (this.listScroll > 0) {
				g.setClip(x, 8 + 6, 12, 12);
				g.drawImage(this.arrowImage3, x - 24, 8 + 6, 0);
			}
		}
	}
	public final void paintPlayfield(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		for (int i = (int) this.screenWidth / 16 - 1; i >= 0; i--) g.drawImage(this.backgroundTile, i * 16, 0, 0);
		for (int i = 0; i < this.effectList.size(); i++) {
			Particle particle = (Particle) this.effectList.elementAt(i);
			this.blockSprite.setFrame(particle.frame);
			this.blockSprite.paintAt(g, particle.x, particle.y);
		}
		g.drawImage(this.footerImage, this.centerX, 50, 17);
		// The else belongs to the inner if: headerImage is drawn only when cursorPos >= 0 and
		// there is no backdropImage. backdropImage holds 70-pixel frames chosen by cursorPos.
		if (this.cursorPos >= 0) if (this.backdropImage != null) {
			g.setClip(1, this.headerY, 174, 70);
			g.drawImage(this.backdropImage, 1, this.headerY - 70 * this.cursorPos, 0);
		} else g.drawImage(this.headerImage, 1, this.headerY, 0);
		if (this.cursorPos >= 0) {
			g.setClip(37, this.bottomScroll, 102, 32);
			g.drawImage(this.bodyImage, 37, this.bottomScroll - 32 * this.bottomScrollIndex, 0);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.frameTick >= 0) {
			g.setColor(16711680);
			// The bar fills frameTick / 48 of the width; for example, frameTick 24 fills half.
			g.fillRect(2, this.screenHeight - 7, (this.screenWidth - 4) * this.frameTick / 48, 5);
			g.setColor(0);
			g.drawRect(2, this.screenHeight - 7, this.screenWidth - 4, 5);
		} else if (this.screenState == 7 && this.showPrompt && System.currentTimeMillis() % 800L > 400L)
			drawText2(g, getText(376), this.screenWidth / 2, this.screenHeight - 16 - 2, 1);	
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
			// The cell below the piece's lowest cell must still be inside the 15 rows.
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
                // A horizontal piece only needs the single cell past its left or right end to be
                // free. A vertical piece needs all three neighbouring cells free.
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
                // A vertical piece turns around its middle cell into columns pieceCol - 1 to
                // pieceCol + 1, so pieceCol must lie between 1 and 5.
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
	 * True when no cell is filled apart from the falling piece's own cells. allowOverlap makes the
	 * piece's cells count too.
	 */
	public final boolean isBoardEmpty() {
		int i = 0;
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (this.grid[j][k] != 0
				&& (((this.direction != 0 || k != this.pieceCol || j < this.pieceRow || j > this.pieceRow + 2) && (this.direction != 1 || j != this.pieceRow || k < this.pieceCol || k > this.pieceCol + 2)) || this.allowOverlap)) i++;
		if (i == 0) return true;
		return false;
	}
	/**
	 * Adds every cell of value i in rows 3 to 14 to the clear list and returns whether this call
	 * found any. The list falls back to the -1 state only if it is still empty.
	 */
	public final boolean collectColorCells(int i) {
		if (this.clearedCount < 0) {
			this.clearedCount = 0;
			this.clearedIndex = 0;
		}
		boolean flag = false;
		for (int j = 3; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (this.grid[j][k] == i) {
					this.cellsCollected = true;
					this.clearedCells[this.clearedCount] = k + j * 7;
					this.clearedCount++;
					flag = true;
				}
		if (this.clearedCount == 0) {
			this.clearedCount = -1;
			this.clearedIndex = -1;
		}
		return flag;
	}
	/**
	 * Turns every cell of value i in rows 3 to 14 into 6 and draws it with blockColor. Always
	 * returns false.
	 */
	public final boolean replaceColor(int i) {
		int j = 0;
		for (int k = 3; k < 15; k++)
			for (int l = 0; l < 7; l++)
				if (this.grid[k][l] == i) {
					this.grid[k][l] = 6;
					((TiledLayer) this.board).setCell(l, k, this.blockColor);
				}
		return false;
	}
	/**
	 * Moves every filled cell into a random column, stacking from row 14 upward. i tracks the
	 * tallest column so far, and the next block is never put into that column.
	 */
	public final void shuffleGrid() {
		byte[] columnHeights = new byte[7];
		byte[][] shuffled = new byte[15][7];
		int i = -1;
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++)
				if (this.grid[j][k] != 0) {
					int l;
					do {
						l = HighScoreMidlet.nextRandom(7);
					} while (l == i);
					columnHeights[l]++;
					if (i == -1 || columnHeights[l] > columnHeights[i]) i = l;
					// For example, a column's first block lands in row 14 and its second in row
					// 13.
					shuffled[15 - columnHeights[l]][l] = this.grid[j][k];
					this.grid[j][k] = 0;
				}
		for (int j = 0; j < 15; j++)
			for (int k = 0; k < 7; k++) {
				this.grid[j][k] = shuffled[j][k];
				((TiledLayer) this.board).setCell(k, j, shuffled[j][k] == 6 ? this.blockColor : shuffled[j][k]);
			}
	}
	/**
	 * Scans rows 3 to 14 for lines of three in four directions. When flag is true, the falling
	 * piece's three cells are left out, so only settled blocks can match. Returns true if anything
	 * matched; scores, clear list and blocker removal are updated as side effects.
	 */
	public final boolean resolveMatches(final boolean flag) {
		boolean flag2 = false;
		int k = 0;
		int i1 = 0;
		
		// hitMarks, matchRows and blockerRows are only ever OR-ed into below, so they must be
		// zeroed first or marks from the previous pass would carry over.
		for (int i = 4; i >= 0; i--)
			for (int j = 11; j >= 0; j--) this.hitMarks[i][j] = 0;
		//5row / 12col
		for (int i = 14; i >= 0; i--) {
			this.matchRows[i] = 0;
			this.blockerRows[i] = 0;
		}
		for (int i = 3; i < 15; i++)
			for (int j = 0; j < 7; j++)
				if ((!flag || ((this.direction != 0 || j != this.pieceCol || i > this.pieceRow + 2 || i < this.pieceRow) && (this.direction != 1 || i != this.pieceRow || j > this.pieceCol + 2 || j < this.pieceCol))) && this.grid[i][j] != 0 && this.grid[i][j] != 7) {
					
					// Three cells match when their cellMasks share at least one bit. Cells of
					// value 0 (empty) and 7 are never the centre of a match.
					if (j > 0 && j < 6 && (cellMasks[this.grid[i][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i][j + 1]]) != 0) {
						this.matchRows[i] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i] |= 1 << j + 1;
						flag2 = true;
						// hitMarks is indexed by cell value minus 1 and by row minus 3, and column
						// c sets bit 7 - c (column 0 is bit 7, column 6 is bit 1). Cells of value
						// 6 are not recorded.
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i][j - 1 + k1] != 6) this.hitMarks[this.grid[i][j - 1 + k1] - 1][i - 3] |= 1 << 7 - (j - 1 + k1);
					}
					// i starts at 3, so i - 1 is at least 2; i < 14 keeps i + 1 inside the 15
					// rows.
					if (i < 14 && (cellMasks[this.grid[i - 1][j]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i + 1][j]]) != 0) {
						this.matchRows[i - 1] |= 1 << j;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i + 1] |= 1 << j;
						flag2 = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i - 1 + k1][j] != 6) this.hitMarks[this.grid[i - 1 + k1][j] - 1][i - 4 + k1] |= 1 << 7 - j;
					}
					if (j > 0 && j < 6 && i < 14 && (cellMasks[this.grid[i - 1][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i + 1][j + 1]]) != 0) {
						this.matchRows[i - 1] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i + 1] |= 1 << j + 1;
						flag2 = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i - 1 + k1][j - 1 + k1] != 6) this.hitMarks[this.grid[i - 1 + k1][j - 1 + k1] - 1][i - 4 + k1] |= 1 << 7 - (j - 1 + k1);
					}
					if (j > 0 && j < 6 && i < 14 && (cellMasks[this.grid[i + 1][j - 1]] & cellMasks[this.grid[i][j]] & cellMasks[this.grid[i - 1][j + 1]]) != 0) {
						this.matchRows[i + 1] |= 1 << j - 1;
						this.matchRows[i] |= 1 << j;
						this.matchRows[i - 1] |= 1 << j + 1;
						flag2 = true;
						for (int k1 = 0; k1 < 3; k1++) if (this.grid[i + 1 - k1][j - 1 + k1] != 6) this.hitMarks[this.grid[i + 1 - k1][j - 1 + k1] - 1][i - 2 - k1] |= 1 << 7 - (j - 1 + k1);
					}
				}
		int matches = 0;
		int rows;
		int cols;
		// rows and cols hold the minimum and maximum matched column; l and y hold the minimum and
		// maximum matched row. They are seeded with 100 and 0 so the first matched cell sets all
		// four.
		int l = rows = 100;
		int y = cols = 0;
		
		//find matches
		
		if (flag2) {
			for (int i = 3; i < 15; i++)
				for (int j = 0; j < 7; j++)
					if ((this.matchRows[i] & 1 << j) != 0) {
						rows = Math.min(j, rows);
						l = Math.min(i, l);
						cols = Math.max(j, cols);
						y = Math.max(i, y);
						if (difficulty != 0) {
							// Only with difficulty not 0: any 7 cell orthogonally next to a
							// matched cell is marked in blockerRows and is cleared further down.
							if (j < 6 && this.grid[i][j + 1] == 7) {
								k = 1;
								this.blockerRows[i] |= 1 << j + 1;
							}
							if (j > 0 && this.grid[i][j - 1] == 7) {
								k = 1;
								this.blockerRows[i] |= 1 << j - 1;
							}
							if (i < 14 && this.grid[i + 1][j] == 7) {
								k = 1;
								this.blockerRows[i + 1] |= 1 << j;
							}
							if (i > 0 && this.grid[i - 1][j] == 7) {
								k = 1;
								this.blockerRows[i - 1] |= 1 << j;
							}
						}
						// Each matched cell is worth 15 points before the multiplier. A cell
						// shared by two lines is counted once, because matchRows is a bitmask.
						matches += 15; //score
						if (this.mode != 2) this.addEnergy(1);
						// A clearedCount of -1 means the clear list is unused. It is reset to 0
						// before the first cell index (col + row * 7) is stored.
						if (this.clearedCount < 0) {
							this.clearedCount = 0;
							this.clearedIndex = 0;
						}
						this.clearedCells[this.clearedCount] = j + i * 7;
						this.clearedCount++;
					}
			// ammo counts consecutive passes that found a match and goes back to 0 on the first
			// pass without one.
			this.ammo++;
			if (this.ammo >= 2) {
				final int i2;
				if ((i2 = getCurrentSound()) != 184) playSoundLoop(1, 186, 1, false);
				this.pauseFrames = 0;
			}
			this.flashFrames = 300;
			this.clearTotal++;
		} else this.ammo = 0;
		// The multiplier is the chain length, plus 1 in mode 2. For example, 3 cells on the first
		// pass give 45 * 1 = 45, and 3 more on the next pass give 45 * 2 = 90. With no match,
		// matches is 0, so the score does not change.
		this.score += matches * (this.ammo + (this.mode == 2 ? 1 : 0));
		if (k != 0) {
			for (int i = 0; i < 15; i++)
				for (int j = 0; j < 7; j++)
					if ((this.blockerRows[i] & 1 << j) != 0) {
						this.grid[i][j] = 0;
						((TiledLayer) this.board).setCell(j, i, 0);
						final AnimatedSprite aidd;
						(aidd = new AnimatedSprite(this.effectTemplate)).setSequence(0);
						aidd.setPosition(10 + j * 16 + 16 - 8, 8 + i * 16 - 32);
						addToLayer(this.effectType, aidd);
					}
		}
		if (difficulty != 0 && flag2 && this.mode == 0 && findMatches()) spawnSprites(rows, cols, l, y, Math.max(this.bonusLevel, 3));
		if (this.ammo > 1) {
			spawnSprites(rows, cols, l, y, this.ammo);
			this.cellCount = this.ammo;
			this.bonusTime = System.currentTimeMillis();
		}
		if (flag2) {
			// The next piece id depends on progress: below 33 it is 8, below 66 it is 4 or 6 at
			// random, otherwise 9.
			if (this.progress < 33) this.nextPieceId = 8;
			else if (this.progress < 66) this.nextPieceId = HighScoreMidlet.nextRandom(2) == 0 ? 4 : 6;
			else this.nextPieceId = 9;
			this.boardLocked = true;
		}
		return flag2;
	}
}
