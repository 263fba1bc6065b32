// Integer atan2 (CORDIC) for the minimap goal arrow.
final class Trig {
    // atan(2^-i) in 1/65536 turn
    private static final int[] ATAN = {8192, 4836, 2555, 1297, 651, 326, 163, 81, 41, 20, 10, 5};

    // Angle of the vector (dx, dy) from the +x axis towards +y, 256 per full turn (0..255).
    static int angleOf(int dx, int dy) {
        long x = (long) dx << 16;
        long y = (long) dy << 16;
        int a = 0;
        if (x < 0) {
            x = -x;
            y = -y;
            a = 32768;
        }
        for (int i = 0; i < ATAN.length; i++) {
            long nx;
            if (y > 0) {
                nx = x + (y >> i);
                y -= x >> i;
                a += ATAN[i];
            } else {
                nx = x - (y >> i);
                y += x >> i;
                a -= ATAN[i];
            }
            x = nx;
        }
        return (a + 128 >> 8) & 255;
    }
}
