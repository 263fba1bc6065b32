// Fixed game settings: HUD footer side and the actor state a collision puts a car in.
final class Config {
    static final boolean mirrored = false;   // false: race HUD footer at the bottom right
    static final int bumpedState = 3;        // timed actor state (states 0..2 are normal driving)
}
