final class TileInfo {
        public TileInfo(GameScreen parent, int ntxt, byte nprior, byte nlen, byte nvis, byte ndelay, byte[] nfrms) {
                this.type = nprior;
                this.delay = ndelay;
                this.count = nvis;
                // Frame bytes widen unsigned, so 0xFF becomes 255. A null array stays null rather
                // than empty.
                if (nfrms != null) {
                        this.cellIndices = new short[nfrms.length];
                        for (int ii = 0; ii < nfrms.length; ++ii) {
                                cellIndices[ii] = (short) (nfrms[ii] & 0xFF);
                        }
                } else {
                        this.cellIndices = null;
                }
                this.index = ntxt;
                this.name = parent.getText(ntxt);
                this.layer = nlen;
        }

        byte type;
        int layer;
        int count,    index;
        int delay;
        short[] cellIndices;
        String name;
;
}
