// Plays one animation of a Sprite at a screen position (title panels, loading spinner, race intro).
final class AudioPlayer {
    /**
     * Milliseconds each frame is shown.
     */
    static final int FRAME_MS = 76;
    private Sprite sprite;
    private int x;
    private int y;
    private int anim;
    private int loops;
    private int passes;
    private int pos;
    private int time;
    private int[] frames;

    AudioPlayer() {
    }

    AudioPlayer(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
        // Clearing frames makes the next update or draw reload them from the new sprite.
        frames = null;
    }

    Sprite getSprite() {
        return sprite;
    }

    void start(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        passes = 0;
        pos = 0;
        time = 0;
        frames = null;
    }

    void play(int anim, int loops) {
        start(anim, loops);
    }

    boolean isLoaded() {
        return frames != null;
    }

    /**
     * Copies the animation's frame indices; with no sprite frames stay null and update and draw
     * try again later.
     */
    void load() {
        if (sprite != null) {
            int n = sprite.getAnimationLength(anim);
            frames = new int[n];
            for (int i = 0; i < n; i++) {
                frames[i] = sprite.getAnimationFrame(anim, i);
            }
        }
    }

    private boolean over() {
        // Negative loop counts never end playback.
        return loops >= 0 && passes >= loops;
    }

    void update(int dt) {
        if (frames == null) {
            load();
        }
        if (frames == null || over()) {
            return;
        }
        // Accumulates dt and steps one frame per 76 ms, several frames if dt is long.
        for (time += dt; time >= FRAME_MS && !over(); time -= FRAME_MS) {
            if (++pos == frames.length) {
                passes++;
                // On the last pass the final frame stays shown; otherwise playback wraps to frame
                // 0.
                pos = over() ? pos - 1 : 0;
            }
        }
    }

    // Finite loops: all passes played; endless (-1): the first pass played.
    boolean isDone() {
        return loops < 0 ? passes > 0 : passes >= loops;
    }

    boolean isFinished() {
        return isDone();
    }

    int getAnimationIndex() {
        return anim;
    }

    int getFrameSub() {
        return pos;
    }

    void draw() {
        if (frames == null) {
            load();
        }
        if (frames != null) {
            sprite.drawFrame(GameCanvas.graphics, frames[pos], x, y, 0);
        }
    }
}
