/*
 * Owns one SimpleExoPlayer, built in the constructor with an adaptive track selector and a
 * bandwidth meter. prepare builds a progressive source from PlaybackState's current media path.
 * saveState writes the player's time and play flag back into that shared state. After release, the
 * player is null, so the null-checked methods do nothing and the getters return null.
 */
package com.evtezo.luaplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerManager {
    PlaybackState state = PlaybackState.getInstance();
    Context context;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;

    public PlayerManager(Context c) {
        context = c;
        initPlayer();
    }

    private void initPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Built once and reused by every prepare call. The user agent is derived from the app name
        // string.
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        // Set at build time, so the first prepared source starts playing without a separate call.
        player.setPlayWhenReady(true);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setVolume(float vol) {
        if (player == null)
            return;
        player.setVolume(vol);
    }

    public void setPlayWhenReady(boolean ready) {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(ready);
    }

    /**
     * Each call builds a new source for whatever PlaybackState holds at that moment. The two flags
     * pass straight to player.prepare to reset the position and the state.
     */
    public void prepare(boolean reset, boolean resetPosition) {

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(Uri.parse(PlaybackState.getInstance().getCurrentMediaName()));
        player.prepare(videoSource, reset, resetPosition);

    }

    public SimpleExoPlayer getPlayerInstance() {
        return player;
    }

    /**
     * Reports the play flag, not actual rendering; for example it is already true while buffering.
     */
    public boolean isPlayerPlaying() {
        if (player == null) return false;
        return player.getPlayWhenReady();
    }

    /**
     * Saves the current playback time in milliseconds and the play flag. playCurrent in
     * BaseActivity later passes this position on.
     */
    public void saveState() {
        if (player == null) {
            return;
        }
        state.position = player.getCurrentPosition();
        state.autoPlay = player.getPlayWhenReady();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }
}
