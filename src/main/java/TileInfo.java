/**
 * Holds one tile's shape data and display name, looking the name up through parent.getText when it
 * is built; rowBytes, if given, are kept as unsigned values in rowMasks.
 */
final class TileInfo {
        public TileInfo(GameScreen parent, int nameTextId, byte shapeType, byte shapeWidth, byte shapeColor, byte shapeHeight, byte[] rowBytes) {
                this.type = shapeType;
                this.shapeHeight = shapeHeight;
                this.shapeColor = shapeColor;
                if (rowBytes != null) {
                        this.rowMasks = new short[rowBytes.length];
                        // Masking with 0xFF keeps each row unsigned, so a byte of -1 becomes 255.
                        for (int ii = 0; ii < rowBytes.length; ++ii) {
                                rowMasks[ii] = (short) (rowBytes[ii] & 0xFF);
                        }
                } else {
                        this.rowMasks = null;
                }
                this.nameTextId = nameTextId;
                this.name = parent.getText(nameTextId);
                this.shapeWidth = shapeWidth;
        }

        byte type;
        int shapeWidth;
        int shapeColor,    nameTextId;
        int shapeHeight;
        short[] rowMasks;
        String name;
;
}
