// Timing constants of the actor state machine (fixed point, 4096 = 1 s, like the frame step).
final class Tuning {
    static final int stateTime = (1000 << 12) / 1000;   // length of a timed actor state (state 3)
}
