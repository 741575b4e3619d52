/*
 * Plays one music resource at a time through a static MMAPI Player: play creates it from
 * /music/<name>, loop starts it at volume 50, fadeOut lowers the level in steps of 5, and stop
 * releases it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

    /**
     * play stops any existing player first, so only one track exists at a time.
     */
    public static Player player = null;
    public int volume;

    public MusicPlayer() {
    }

    /**
     * Creates the player but does not start it; call loop afterwards.
     */
    public final void play(final String name) {
        if (MusicPlayer.player != null) {
            stop();
        }
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/music/" + name);
        try {
            // Names ending in mid play as MIDI, anything else as WAV.
            MusicPlayer.player = Manager.createPlayer(resourceAsStream, name.endsWith("mid") ? "audio/midi" : "audio/x-wav");
        }
        catch (Exception ex) {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Resets the level to 50 on every call.
     */
    public final void loop(final int loopCount) {
        try {
            MusicPlayer.player.realize();
            MusicPlayer.player.setLoopCount(loopCount);
            this.setVolume(50);
            MusicPlayer.player.start();
        }
        catch (Exception ex) {}
    }

    /**
     * If any step throws, player keeps its old value.
     */
    public static void stop() {
        try {
            MusicPlayer.player.stop();
            MusicPlayer.player.deallocate();
            MusicPlayer.player.close();
            MusicPlayer.player = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Clamps to 0..100; volume is recorded even without a VolumeControl.
     */
    private void setVolume(int volume) {
        if (MusicPlayer.player != null) {
            VolumeControl volumeControl = (VolumeControl)MusicPlayer.player.getControl("VolumeControl");
            if (volumeControl != null) {
                if (volume < 0) {
                    volume = 0;
                }
                else if (volume > 100) {
                    volume = 100;
                }
                volumeControl.setLevel(volume);
            }
            this.volume = volume;
        }
    }

    /**
     * Example: 12 becomes 7, then 2, then 0, where it stays.
     */
    public final void fadeOut() {
        this.volume = ((this.volume - 5 < 0) ? 0 : (this.volume - 5));
        this.setVolume(this.volume);
    }
}
