import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player (GameCanvas.music): one media Player for the track GameCanvas.track of the
 * sound bank /sa. No failure leaves a member, because the callers have no try; a player that could
 * not be made reports state 0 and GameCanvas.startMusic makes a new one the next time.
 */
public final class MusicPlayer {

    private Player player;

    /**
     * Makes and prefetches a player for the current track, the MIDI file at
     * GameCanvas.trackOffsets[track] with length GameCanvas.trackLengths[track] in the bank
     * GameCanvas.trackData, which GameCanvas.startMusic chooses just before.
     */
    MusicPlayer(String contentType) {
        try {
            int track = GameCanvas.track;
            player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.trackData,
                    GameCanvas.trackOffsets[track], GameCanvas.trackLengths[track]), contentType);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            // no bank, no such track or no player: the music stays silent
        }
    }

    /** Stops playback; a stopped player keeps its place. */
    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /** The Player state (CLOSED 0, UNREALIZED 100 ... STARTED 400), 0 when there is none. */
    int state() {
        return player == null ? 0 : player.getState();
    }

    /** Closes the player and frees what it holds; the caller drops this object next. */
    void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    /** Applies the music setting GameCanvas.musicSetting: above 0 plays the track looping, 0 stops it. */
    void applySetting(int setting) {
        if (player == null) {
            return;
        }
        try {
            if (setting <= 0) {
                player.stop();
            } else if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            // a closed player, or a sequencer without its sequence (bad track data)
        }
    }
}
