/**
 * A short-lived moving point with a frame number, created with a kind and stepped by update once
 * per tick until update returns false. Kinds 0 and 1 start with a random velocity and then fall
 * under gravity, while kind 2 drops straight down at a constant random speed.
 */
final class Particle {

        public int x,    y, dx, dy,     baseFrame, step, phase,     tick, frame,     kind, limit;

        public Particle(int _x, int _y, int _baseFrame, int _kind, int _limit) {
                this.x = _x;
                this.y = _y;
                switch (_kind) {
                        case 0:
                                dx = -3 + HighScoreMidlet.nextRandom(7);
                                dy = -5 + HighScoreMidlet.nextRandom(7);
                                break;
                        case 1:
                                dx = -3 + HighScoreMidlet.nextRandom(7);
                                dy = -10 + HighScoreMidlet.nextRandom(7);
                                break;
                        case 2:
                                dx = 0;
                                dy = 3 + HighScoreMidlet.nextRandom(3);
                                break;
                }
                this.baseFrame = _baseFrame;
                this.frame = _baseFrame;
                this.phase = HighScoreMidlet.nextRandom(6);
                this.tick = 0;
                this.step = 0;
                this.kind = _kind;
                this.limit = _limit;
        }

        public final boolean update() {
                ++tick;
                if (kind == 0) {
                        // Only kind 0 animates, and its frame is computed before step advances, so
                        // baseFrame 2, phase 4 and step 1 give 12 + 4 + 36 = 52.
                        frame = baseFrame * 6 + phase + step * 6 * 6;
                }
                if (tick % 2 == 0) {

                        ++step;
                }

                switch (kind) {
                        case 0:
                        case 1:
                                // dy grows by one after each move, so the particle is pulled down
                                // harder each tick.
                                y += dy++;
                                x += dx;
                                break;

                        case 2:
                                y += dy;
                                break;
                }

                // step rises every second tick, so kinds 0 and 1 return false on their 16th
                // update; kind 2 ends once y reaches limit, and any other kind ends on the first
                // call.
                return ((kind == 0 || kind == 1) && step < 8 || kind == 2 && y < limit);
        }
}
