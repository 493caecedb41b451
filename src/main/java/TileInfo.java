final class TileInfo {
        public TileInfo(GameScreen parent, int ntxt, byte nprior, byte nlen, byte nvis, byte ndelay, byte[] nfrms) {
                this.prior = nprior;
                this.delay = ndelay;
                this.visible = nvis;
                // Frame bytes widen unsigned, so 0xFF becomes 255. A null array stays null rather
                // than empty.
                if (nfrms != null) {
                        this.frms = new short[nfrms.length];
                        for (int ii = 0; ii < nfrms.length; ++ii) {
                                frms[ii] = (short) (nfrms[ii] & 0xFF);
                        }
                } else {
                        this.frms = null;
                }
                this.txt = ntxt;
                this.text = parent.getText(ntxt);
                this.len = nlen;
        }

        byte prior;
        int len;
        int visible,    txt;
        int delay;
        short[] frms;
        String text;
;
}
