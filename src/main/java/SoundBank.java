import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects and looping music over javax.microedition.media. Players are made from resources
 * named without an extension; any call on a null Player does nothing, so missing sounds are
 * silent.
 */
final class SoundBank {

    private static final String[] EXTENSIONS = {".wav", ".mid", ".au", ".mp3", ".amr"};
    private static final String[] TYPES = {"audio/x-wav", "audio/midi", "audio/basic", "audio/mpeg", "audio/amr"};

    private gs60cpd game;

    private boolean musicEnabled = true;
    private boolean soundEnabled = true;

    private Player music;
    private String musicPath;
    private Player lastEffect;

    public SoundBank(gs60cpd game) {
        this.game = game;
    }

    /**
     * Returns a prefetched Player for the first resource path + extension that exists, or null.
     */
    public final Player load(String path) {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            InputStream in = game.getClass().getResourceAsStream(path + EXTENSIONS[i]);
            if (in == null) {
                continue;
            }
            try {
                Player player = Manager.createPlayer(in, TYPES[i]);
                if (player != null) {
                    player.realize();
                    player.prefetch();
                    return player;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Plays an effect from mediaTime (microseconds) at volume 0 to 100, stopping the one before.
     */
    public final void play(Player player, int volume, long mediaTime) {
        if (player == null || !soundEnabled) {
            return;
        }
        if (lastEffect != null && lastEffect != player) {
            stopPlayer(lastEffect);
        }
        lastEffect = player;
        try {
            player.stop();
            player.setMediaTime(mediaTime);
            setVolume(player, volume);
            player.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loops the music at path. The same music already playing goes on.
     */
    public final void playMusic(String path) {
        if (!musicEnabled) {
            return;
        }
        if (music != null && path.equals(musicPath) && music.getState() == Player.STARTED) {
            return;
        }
        stop();
        releaseSound(music);
        musicPath = path;
        music = load(path);
        if (music != null) {
            try {
                music.setLoopCount(-1);
                music.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stops the music.
     */
    public final void stop() {
        stopPlayer(music);
    }

    public final void stopAll() {
        stop();
        stopPlayer(lastEffect);
    }

    public final void pauseAll() {
        stopAll();
    }

    public final void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopPlayer(lastEffect);
        }
    }

    /**
     * Muting turns music and effects off together, as the sound question does; the save keeps it.
     */
    public final void setMuted(boolean muted) {
        setMusicEnabled(!muted);
        setSoundEnabled(!muted);
    }

    public final boolean isMuted() {
        return !soundEnabled;
    }

    public static void releaseSound(Player player) {
        if (player != null) {
            stopPlayer(player);
            try {
                player.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void stopPlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private static void setVolume(Player player, int volume) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}
