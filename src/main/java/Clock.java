// Current times (ms) the HUD race timer subtracts its start time from (A: mode 16, B: mode 7).
final class Clock {
    static long elapsedA;
    static long elapsedB;
}
