// Screen scale in 12-bit fixed point: the game is drawn 1:1 on the 320x240 screen.
final class ScreenMetrics {
    static final int scale = 1 << 12;
}
