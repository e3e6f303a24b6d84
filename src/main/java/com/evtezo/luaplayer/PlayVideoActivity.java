/*
 * Runs full-screen playback from the shared PlaybackState. The inherited onPlayerReady hook
 * attaches the service's single player to this layout's PlayerView and plays the queue entry at
 * playback.position without the popup. The buttons only delegate to the shared state. The view is
 * detached from the player on destroy, and the player lives on in the service.
 */
package com.evtezo.luaplayer;

import android.os.Bundle;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Full-screen playback of PlaybackState's current media in the service's player, with the
 * player's own controls. "Popup" moves playback to the floating window; previous and next move
 * through the play queue.
 */
public class PlayVideoActivity extends BaseActivity {

    PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        playerView = findViewById(R.id.player_view);
        findViewById(R.id.btnPopup).setOnClickListener(v -> requestOverlayAndPlay(this, true));
        findViewById(R.id.btnPrevious).setOnClickListener(v -> playback.playPrevious());
        findViewById(R.id.btnNext).setOnClickListener(v -> playback.playNext());
    }

    @Override
    public void onPlayerReady() {
        playerView.setPlayer(playback.getPlayer());
        // false asks for playback in this screen; PopupTest passes true to open the popup window
        // instead.
        playback.service.playItem(playback.position, false);
    }

    /**
     * Once the popup plays, this screen closes.
     */
    @Override
    public void playCurrent() {
        super.playCurrent();
        if (playback.service.isPopupShowing()) {
            finish();
        }
    }

    /**
     * Leaving by back follows the popup's close: playback stops unless background audio is on.
     */
    @Override
    public void onBackPressed() {
        // The service may be null when it is not bound yet; then back only closes the screen.
        if (playback.service != null) {
            playback.service.onCloseRequested();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching lets the service's player outlive this destroyed view without holding on to
        // it.
        playerView.setPlayer(null);
    }
}
