/*
 * Exercises VideoService under Robolectric by binding it through TestHost and driving it with
 * action intents, handleAction and direct listener calls. Each test starts from a three-file queue
 * shared with the service through the PlaybackState singleton, whose currentMedia and recentMedia
 * the service reads and moves. Results are read from which MediaItem object currentMedia holds,
 * the URI the ExoPlayer plays and the notification posted under notificationId. Several checks
 * idle the main looper or use TestHost.runUntil, since the service finishes work after the call
 * returns.
 */
package com.evtezo.luaplayer.videoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evtezo.luaplayer.PlaybackState;
import com.evtezo.luaplayer.R;
import com.evtezo.luaplayer.SettingsActivity;
import com.evtezo.luaplayer.TestHost;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.videoUtil.AppSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
    VideoService service;
    PlaybackState playback;
    /**
     * Holds the same MediaItem objects handed to PlaybackState, so assertSame tells which one the
     * service made current.
     */
    ArrayList<MediaItem> queue = new ArrayList<>();
    File storage = Environment.getExternalStorageDirectory();

    /**
     * Marks the middle item current before playItem(0, false); the tests expect playback to follow
     * currentMedia, since one next command then lands on queue item 2.
     */
    @Before
    public void threeItemsTheMiddleOneCurrent() throws Exception {
        service = TestHost.bindService();
        playback = PlaybackState.getInstance();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            queue.add(new MediaItem(TestHost.wav(new File(storage, name)).getPath()));
        }
        // A separate list over the same items, so inserting into recentMedia shifts its indexes
        // without moving queue's.
        playback.recentMedia = new ArrayList<>(queue);
        playback.currentMedia = queue.get(1);
        service.playItem(0, false);
    }

    /**
     * Delivers an action as a started-service call would, with flags 0 and start id 1.
     */
    private void command(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    /**
     * Null means no notification is up, so this also shows that one was cancelled.
     */
    private Notification posted() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(service.notificationId);
    }

    /**
     * Checked against getPath so a test sees the player itself switch, not only PlaybackState.
     */
    private String playerUri() {
        return service.getExoPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /**
     * From the middle item: next goes 1 to 2, next wraps 2 to 0, previous wraps 0 back to 2.
     */
    @Test
    public void nextAndPreviousWrapRoundTheQueue() {
        command("com.evtezo.luaplayer.next");
        assertSame(queue.get(2), playback.currentMedia);
        assertEquals(queue.get(2).getPath(), playerUri());
        command("com.evtezo.luaplayer.next");
        assertSame(queue.get(0), playback.currentMedia);
        command("com.evtezo.luaplayer.previous");
        assertSame(queue.get(2), playback.currentMedia);
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        service.getExoPlayer().setShuffleModeEnabled(true);
        // The service learns of the shuffle change through the player, so the looper is idled
        // before shuffleOrder is read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] order = service.shuffleOrder;
        assertEquals(3, order.length);
        // Finds where the current item, index 1, sits; next must take the entry after it,
        // wrapping, so order {2, 1, 0} gives at 1 and next item 0.
        int at = 0;
        while (order[at] != 1) at++;
        command("com.evtezo.luaplayer.next");
        assertSame(queue.get(order[(at + 1) % 3]), playback.currentMedia);

        // With a one-item list, previous stays on that item.
        playback.recentMedia = new ArrayList<>(queue.subList(0, 1));
        playback.currentMedia = queue.get(0);
        command("com.evtezo.luaplayer.previous");
        assertSame(queue.get(0), playback.currentMedia);
    }

    @Test
    public void anEndedItemGoesOnToTheNextAndAnErrorSkipsIt() throws Exception {
        // No command is sent: the middle item must play to its end and the service advance to item
        // 2 by itself.
        assertTrue(TestHost.runUntil(() -> playback.currentMedia == queue.get(2)));
        assertEquals(queue.get(2).getPath(), playerUri());

        File broken = new File(storage, "broken.mp4");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a video");
        }
        // The text file goes first in recentMedia only, so the item after it is queue item 0,
        // which the service must skip to.
        playback.recentMedia.add(0, new MediaItem(broken.getPath()));
        playback.currentMedia = playback.recentMedia.get(0);
        service.playItem(0, false);
        assertTrue(TestHost.runUntil(() -> playback.currentMedia == queue.get(0)));
    }

    @Test
    public void backgroundAudioPostsTheNotificationAndItsCloseStops() throws Exception {
        // Reading the file needs storage permission; art.mp4 is a copied PNG from which the test
        // expects albumArt to be set.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File art = new File(storage, "art.mp4");
        Files.copy(Paths.get("src/main/res/drawable/ic_stat_name.png"), art.toPath());
        playback.currentMedia = new MediaItem(art.getPath());
        playback.recentMedia.add(playback.currentMedia);

        service.handleAction("com.evtezo.luaplayer.togglepause");
        TestHost.runUntil(() -> service.albumArt != null);
        assertTrue(service.albumArt != null);
        // Background audio is still off, so toggling sets albumArt but posts nothing.
        assertNull(posted());

        AppSettings.getInstance(service).setBackgroundAudioEnabled(true);
        service.handleAction("com.evtezo.luaplayer.togglepause");
        Notification posted = posted();
        assertEquals(4, posted.actions.length);

        assertTrue(service.isPlaying());
        // The fourth action's PendingIntent is replayed through onStartCommand as a tap would; it
        // must stop playback and remove the notification.
        service.onStartCommand(shadowOf(posted.actions[3].actionIntent).getSavedIntent(), 0, 1);
        assertFalse(service.isPlaying());
        assertNull(posted());

        service.albumArt = null;
        playback.autoPlay = false;
        command("com.evtezo.luaplayer.next");
        // Even with albumArt cleared and autoPlay off, next must post a notification once the
        // looper runs.
        assertTrue(TestHost.runUntil(() -> posted() != null));
    }

    @Test
    public void theSettingsSwitchPutsTheNotificationUpAndTakesItDown() throws Exception {
        playback.autoPlay = false;
        playback.currentMedia = queue.get(0);
        service.playItem(0, false);
        assertTrue(TestHost.reaches(service.getExoPlayer(), Player.STATE_READY));
        // Supplies albumArt directly, after waiting for the player to be ready, so no art has to
        // be read from the file.
        service.albumArt = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        // The switch in SettingsActivity must reach the running service: one click posts the
        // notification, a second takes it down.
        View toggle = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.backgroundAudioSwitch);
        shadowOf(Looper.getMainLooper()).idle();
        toggle.performClick();
        assertNotNull(posted());
        toggle.performClick();
        assertNull(posted());
    }

    @Test
    public void audioFocusAndNoisyOutputRuleThePlayback() {
        SimpleExoPlayer player = service.getExoPlayer();
        // Ducking sets the volume to 0.2 and a regain restores 1.0.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getVolume(), 0.001);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getVolume(), 0.001);

        // A transient loss pauses and a regain resumes, while a full loss stays paused until play
        // is toggled.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());

        command("com.evtezo.luaplayer.togglepause");
        assertTrue(service.isPlaying());
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is delivered on the main looper, so it is idled before the pause is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
    }
}
