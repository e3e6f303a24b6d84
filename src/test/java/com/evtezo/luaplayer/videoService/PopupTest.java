/*
 * Drives the real VideoService's popup window with overlay permission granted and one WAV file
 * queued. It checks window size and position, play and pause with the matching icon, drag, resize,
 * controls hiding after idle time, and full screen. It also checks close with and without
 * background audio, and the overlay permission request made from the full-screen screen. Windows
 * are read back from Robolectric's window manager shadow.
 */
package com.evtezo.luaplayer.videoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evtezo.luaplayer.PlayVideoActivity;
import com.evtezo.luaplayer.PlaybackState;
import com.evtezo.luaplayer.R;
import com.evtezo.luaplayer.TestHost;
import com.evtezo.luaplayer.customizeUI.PlayPauseDrawable;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.videoUtil.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    VideoService service;
    PlaybackState playback;
    /**
     * The system display width, used as the short edge. The normal popup is half of it wide and a
     * third of it high, and the large one is width / 1.6 wide: for 320 px, that is 160 by 106,
     * then 200.
     */
    int shortEdge = Resources.getSystem().getDisplayMetrics().widthPixels;

    @Before
    public void currentItem() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service = TestHost.bindService();
        playback = PlaybackState.getInstance();
        MediaItem item = new MediaItem(TestHost.wav(new File(Environment.getExternalStorageDirectory(), "a.mp4")).getPath());
        playback.currentMedia = item;
        // The item is both the current media and the only queue entry, so playItem(0, ...) plays
        // it.
        playback.recentMedia.add(item);
    }

    private List<View> popups() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private WindowManager.LayoutParams popupParams() {
        return (WindowManager.LayoutParams) popups().get(0).getLayoutParams();
    }

    /**
     * Reports whether draw calls drawPath, which only the play triangle uses; the pause bars use
     * drawRect.
     */
    private static boolean drawsPlay(PlayPauseDrawable drawable) {
        boolean[] triangle = {false};
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                triangle[0] = true;
            }
        });
        return triangle[0];
    }

    /**
     * Touches go through the control container's dispatch, so both its drag handling and its
     * show-controls handling receive them.
     */
    private void touch(int action, float x, float y) {
        service.controlContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void popupOpensAtNormalSizeAndItsControlsWork() throws InterruptedException {
        service.playItem(0, true);
        assertEquals(1, popups().size());
        // The width uses integer division; the height is computed in floating point, then
        // truncated.
        assertEquals(shortEdge / 2, popupParams().width);
        assertEquals((int) (shortEdge / 3.0), popupParams().height);

        assertTrue(service.isPlaying());
        service.playPauseButton.performClick();
        assertFalse(service.isPlaying());
        // Paused shows the play triangle, and playing shows the pause bars.
        assertTrue(drawsPlay(service.playPauseDrawable));
        service.playPauseButton.performClick();
        assertTrue(service.isPlaying());
        assertFalse(drawsPlay(service.playPauseDrawable));

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 40, 60);
        // A drag from (10, 10) to (40, 60) moves the window by the difference, (30, 50).
        assertEquals(30, popupParams().x);
        assertEquals(50, popupParams().y);

        service.resizeButton.performClick();
        assertEquals(VideoService.PopupSize.LARGE, service.popupSize);
        assertEquals((int) (shortEdge / 1.6), popupParams().width);
        // Resizing keeps the position the drag set.
        assertEquals(30, popupParams().x);
        assertEquals(50, popupParams().y);

        Thread.sleep(4100); // the popup times its controls by the wall clock
        // After the real wait and 1.5 s more of fake time, the play button is hidden; a new touch
        // must bring the controls back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, service.playPauseButton.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, service.controlTop.getVisibility());

        // Full screen starts PlayVideoActivity from the service.
        service.fullScreenButton.performClick();
        assertEquals(PlayVideoActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeKeepsPlayingOnlyWithBackgroundAudio() {
        AppSettings.getInstance(service).setBackgroundAudioEnabled(true);
        service.playItem(0, true);
        // Closing removes the window in both cases; only whether playback continues depends on the
        // setting.
        service.closeButton.performClick();
        assertTrue(popups().isEmpty());
        assertTrue(service.isPlaying());

        AppSettings.getInstance(service).setBackgroundAudioEnabled(false);
        service.playItem(0, true);
        service.closeButton.performClick();
        assertTrue(popups().isEmpty());
        assertFalse(service.isPlaying());
    }

    @Test
    public void withoutOverlayPermissionPopupAsksForItAndItsResultStartsThePopup() {
        // Without overlay permission, the popup button must ask through the system settings screen
        // for this package and must not open the window.
        ShadowSettings.setCanDrawOverlays(false);
        PlayVideoActivity screen = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int windows = popups().size();
        screen.findViewById(R.id.btnPopup).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.evtezo.luaplayer", ask.getDataString());
        assertFalse(service.isPopupShowing());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted and the settings result arrives, the screen must open the
        // popup and then finish.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(windows + 1, popups().size());
        assertTrue(service.isPopupShowing());
        assertTrue(screen.isFinishing());
    }
}
