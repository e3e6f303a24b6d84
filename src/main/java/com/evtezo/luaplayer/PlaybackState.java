/*
 * Process-wide singleton, created on first getInstance call, holding playback flags, the current
 * media, playlist, saved position and the bound VideoService. Screens, PlayerManager and the
 * service connection all read and write the same public fields. Each helper forwards to the
 * service and becomes a no-op, or returns null, false or -1, while no service is bound.
 */
package com.evtezo.luaplayer;

import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.playlist.Playlist;
import com.evtezo.luaplayer.videoService.VideoService;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

public class PlaybackState {
    private static PlaybackState instance;
    public boolean ready = false;
    public MediaItem currentMedia;
    public Playlist playlist;
    public VideoService service;
    public long position = 0;
    public boolean autoPlay = true;
    public boolean shuffle = false;
    public boolean pendingResume = false;
    public ArrayList<MediaItem> recentMedia = new ArrayList<>();
    public ArrayList<MediaItem> favorites = new ArrayList<>();
    public boolean stopRequested = false;

    private PlaybackState() {
    }

    public static PlaybackState getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new PlaybackState();
        return instance;
    }

    /**
     * PlayerManager.prepare parses this result as the media Uri. Without current media it returns
     * a fixed literal instead of a path.
     */
    public String getCurrentMediaName() {

        if (currentMedia != null) {
            return currentMedia.getPath();
        }
        else
            return "77777777777";
    }

    public SimpleExoPlayer getPlayer() {
        if (service == null)
            return null;
        return service.getExoPlayer();
    }

    public boolean isPlaying() {
        if (service == null)
            return false;
        return service.isPlaying();
    }

    /**
     * Next, previous and pause toggling are sent as action strings to the service's handleAction.
     */
    public void playNext() {
        if (service == null)
            return;
        service.handleAction("com.evtezo.luaplayer.next");
    }

    public void playPrevious() {
        if (service == null)
            return;
        service.handleAction("com.evtezo.luaplayer.previous");
    }

    /**
     * SettingsActivity calls this and enableBackgroundAudio when the background-audio switch
     * changes.
     */
    public void disableBackgroundAudio() {
        if (service == null) {
            return;
        }
        service.releaseForeground();
    }

    public void enableBackgroundAudio() {
        if (service == null) {
            return;
        }
        service.resumeForeground();
    }

    public void togglePause() {
        if (service == null) {
            return;
        }
        service.handleAction("com.evtezo.luaplayer.togglepause");
    }

    /**
     * Returns the service's current item index, unlike the position field, which holds a player
     * time saved by PlayerManager.
     */
    public int getPosition() {
        if (service == null) {
            return -1;
        }
        return service.getCurrentIndex();
    }
}
