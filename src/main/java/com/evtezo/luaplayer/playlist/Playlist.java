package com.evtezo.luaplayer.playlist;

/**
 * The type of PlaybackState.playlist; the play queue itself is PlaybackState.recentMedia.
 */
public class Playlist {
}
