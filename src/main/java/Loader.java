import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: tracks 0..2 are the music of stages 1..3, track 3 the title's
 * (and stage 4's), track 4 the sound of the options. Only one plays at a time, and
 * nothing plays while the music is off.
 */
public class Loader {

    private static final int TRACKS = 5;

    private final GameView game;
    private byte[][] sounds;
    private Player player;
    /** The track playing, or -1. */
    int track = -1;

    public Loader(GameView game) {
        this.game = game;
    }

    /** Reads the sound resources /snd/{track}.mid. */
    public void init() {
        sounds = new byte[TRACKS][];
        for (int i = 0; i < TRACKS; i++) {
            try {
                InputStream in = Loader.class.getResourceAsStream("/snd/" + i + ".mid");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A missing resource throws on the null stream, and its track is left empty.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
                sounds[i] = out.toByteArray();
            } catch (Exception e) {
                // An empty track makes createPlayer fail, and playSound stays silent.
                sounds[i] = new byte[0];
            }
        }
    }

    /** Plays a track in place of the one playing: the music loops, the option sound plays once. */
    public void playSound(int track) {
        // With music off, whatever is playing keeps playing, and track is left as it was.
        if (!game.musicOn) {
            return;
        }
        // stopAudio resets track to -1, so the new track is stored after it.
        stopAudio();
        this.track = track;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/midi");
            // A loop count of -1 repeats forever.
            player.setLoopCount(track == 4 ? 1 : -1);
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silent
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }

    public void stopAudio() {
        track = -1;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
