// Game completion read from the saved route progress.
final class Progress {
    // Same test updateStage() uses to start the ending: last route row reached and its final level done.
    static boolean isGameFinished() {
        // Both the last route row and the finished flag are required.
        return GameCanvas.currentRouteRow == GameCanvas.cursorData.length - 1 && GameCanvas.gameFinished;
    }
}
