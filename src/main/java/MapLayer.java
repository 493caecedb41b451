/*
 * A TiledLayer that can be filled from a byte array of cell indices and drawn shifted from its own
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

final public class MapLayer extends TiledLayer {

	public final void loadCells(final int columns, int rows, Image image, final int tileWidth, final int tileHeight, byte cells[]) {
		if (cells == null) {
			return;
		}
		// Cells are read row by row with each byte unsigned, so the array needs columns times rows
		// entries; a null array leaves the cells unchanged.
		int index = 0;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				super.setCell(column, row, cells[index++] & 0xff);
			}
		}

	}

	final public void paintAt(Graphics g, int x, int y) {
		int bx = super.getX();
		int by = super.getY();
		// The layer is moved for the paint and its position restored afterward.
		super.setPosition(bx + x, by + y);
		super.paint(g);
		super.setPosition(bx, by);
	}

	public MapLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		super(columns, rows, image, tileWidth, tileHeight);
		loadCells(columns, rows, image, tileWidth, tileHeight, null);
	}
}
