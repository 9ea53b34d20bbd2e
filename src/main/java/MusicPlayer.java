/*
 * Loads a MIDI resource into a Player once, in the constructor, set to loop and realized up front.
 * play then only starts it, and setVolume adjusts level through the player's volume control when
 * the device offers one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A tune from a MIDI resource that loops until it is stopped.
 */
final class MusicPlayer {
    Player player;

    MusicPlayer(String path) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            // A loop count of -1 repeats the tune until the player is stopped.
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void play() {
        try {
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    // level 0-100
    void setVolume(int level) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }
}
