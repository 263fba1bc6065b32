/*
 * Loads MIDI data from resource pack /9 into a byte array per sound id and makes a realized,
 * prefetched Player from it on first play. init followed by repeated loadNext calls loads the
 * sounds one per call, closing the pack once none remain. play stops the current player before
 * starting another, so one sound is heard at a time. For race music, update turns stopRequested
 * and resumeMusic into the queued id, and play() starts that id.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds: MIDI entries of pack /9 (sound id = entry index), one sound at a time, plus the race-music queue.
final class SoundPlayer {
    static final int COUNT = 35;
    static int currentTrack;
    static int queuedSound = -1;
    static boolean stopRequested;
    static boolean resumeMusic;
    private static byte[][] sounds = new byte[COUNT][];
    private static Player[] players = new Player[COUNT];
    private static Player current;
    /**
     * Starting at COUNT makes loadNext do nothing until init resets it.
     */
    private static int nextLoad = COUNT;

    static void init() {
        nextLoad = 0;
    }

    static boolean loadNext() {
        // Skips ids already loaded.
        while (nextLoad < COUNT && sounds[nextLoad] != null) {
            nextLoad++;
        }
        if (nextLoad < COUNT) {
            load("/9", nextLoad++);
        }
        // Returns true while sounds remain; the call that loads the last one already returns false
        // and closes the pack.
        if (nextLoad < COUNT) {
            return true;
        }
        GameCanvas.closeResource();
        return false;
    }

    static int getLoadedCount() {
        int n = 0;
        for (int id = 0; id < COUNT; id++) {
            if (sounds[id] != null) {
                n++;
            }
        }
        return n;
    }

    static void load(String pack, int id) {
        // A failed load leaves the slot null, so a later call tries again.
        if (sounds[id] == null) {
            try {
                GameCanvas.openResource(pack);
                sounds[id] = GameCanvas.loadBytes(id);
            } catch (Exception e) {
            }
        }
    }

    static void unload(int id) {
        if (players[id] != null) {
            if (current == players[id]) {
                current = null;
            }
            try {
                players[id].close();
            } catch (Exception e) {
            }
            players[id] = null;
        }
        sounds[id] = null;
    }

    static void releaseAll() {
        for (int id = 0; id < COUNT; id++) {
            unload(id);
        }
        nextLoad = COUNT;
    }

    private static Player player(int id) {
        // A player is built once per id and cached; on failure the partly made player is closed
        // and null returned.
        if (players[id] == null && sounds[id] != null) {
            Player p = null;
            try {
                p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
                p.realize();
                p.prefetch();
                players[id] = p;
            } catch (Exception e) {
                if (p != null) p.close();
            }
        }
        return players[id];
    }

    static void play(int id, int x, int loops) {
        Player p = player(id);
        if (p != null) {
            stop();
            current = p;
            try {
                // Rewinds so a cached player restarts from the beginning.
                p.setMediaTime(0);
                p.setLoopCount(loops);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    static void playSound(int id, int x, int loops) {
        play(id, x, loops);
    }

    /**
     * Only the current player is stopped; it stays cached for reuse.
     */
    static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
        }
    }

    static void stopAll() {
        for (int id = 0; id < COUNT; id++) {
            if (players[id] != null) {
                try {
                    players[id].stop();
                } catch (Exception e) {
                }
            }
        }
        queuedSound = -1;
    }

    static boolean isPlaying() {
        return current != null && current.getState() == Player.STARTED;
    }

    // Race music: called every frame with the sound the scene wants; play() (re)starts the queued sound.
    static void update(int id) {
        if (stopRequested) {
            stopRequested = false;
            queuedSound = -1;
            stop();
        } else if (resumeMusic) {
            resumeMusic = false;
            queuedSound = id;
        }
    }

    static Player getPlayer() {
        return queuedSound < 0 ? null : player(queuedSound);
    }

    static int getQueuedSound() {
        return queuedSound;
    }

    static void play() {
        // Plays the queued sound once; with nothing queued the id is -1.
        play(queuedSound, 0, 1);
    }
}
