import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music, played through the phone's MIDI player.
 */
public final class SoundPlayer {

    static Player player;

    /**
     * Makes the player for the MIDI tune at the resource name, set to loop.
     */
    static void load(String name) {
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(name), "audio/midi");
            // -1 loops the tune without end.
            player.setLoopCount(-1);
        } catch (Exception ignored) { }
    }

    /**
     * Starts, or goes on with, the tune; the game ships one, track 0.
     */
    static void play(int track) {
        try {
            // Before load, player is null; the exception is swallowed, so nothing plays. After a
            // stop, start goes on from where the tune stopped.
            player.start();
        } catch (Exception ignored) { }
    }
}
