package com.evtezo.luaplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Owns one SimpleExoPlayer built in the constructor. After release(), the null-checked methods do
 * nothing, and only a new PlayerManager can play again.
 */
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

        // The user agent is built from the app name and is sent with every media load through this
        // factory.
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));

        // Track choice adapts to throughput measured by the bandwidth meter.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);

        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        player.a(true);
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
        player.a(ready);
    }

    /**
     * Builds the source from PlaybackState's current media name, so without current media it uses
     * the fallback string. The player is used without a null check, so this must not be called
     * after release().
     */
    public void prepare(boolean reset, boolean resetPosition) {

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(extractorsFactory)
                .createMediaSource(Uri.parse(PlaybackState.getInstance().getCurrentMediaName()));
        player.prepare(videoSource, reset, resetPosition);

    }

    public SimpleExoPlayer getPlayerInstance() {
        return player;
    }

    public boolean isPlayerPlaying() {
        if (player == null) return false;
        return player.e();
    }

    public void saveState() {
        if (player == null) {
            return;
        }
        // Saved into the shared state so a later player can resume from the same point.
        state.position = player.o();
        state.autoPlay = player.e();
    }

    public void release() {
        if (player != null) {
            // The track selector is cleared with the player, so getPlayer and getPlayerInstance
            // return null afterwards.
            player.i();
            player = null;
            trackSelector = null;
        }
    }
}
