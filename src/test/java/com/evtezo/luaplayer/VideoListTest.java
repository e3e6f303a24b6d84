/*
 * Runs the video list and the full-screen player end to end with storage granted. Test files are
 * written to the emulated external storage, the list scans them into the shared queue, and taps
 * drive PlaybackState and the service's real player. The tests cover the scan filter, share and
 * play from a row, wrapping next and previous, back with and without background audio, and the
 * menu with empty storage.
 */
package com.evtezo.luaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtezo.luaplayer.videoUtil.AppSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    PlaybackState playback;

    @Before
    public void grantStorage() throws Exception {
        TestHost.bindService();
        playback = PlaybackState.getInstance();
        // Granted before any screen opens, so the list's storage request succeeds at once and the
        // scan runs when the list is created.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Idling the main looper lets posted work, such as the permission answer and the row layout,
     * finish before the rows are read.
     */
    private RecyclerView openList() {
        FirstActivity list = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list.recyclerView;
    }

    private String title(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsTheVideosAndPlaysTheTappedOneInFullScreen() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // WAV content under video names: the scan goes by extension only, and the player can still
        // decode the data. The uppercase MKV checks the lowercase match, and the txt file must be
        // left out.
        TestHost.wav(new File(storage, "Movies/clip.mp4"));
        TestHost.wav(new File(storage, "show.MKV"));
        TestHost.wav(new File(storage, "notes.txt"));

        RecyclerView rows = openList();
        assertEquals(2, rows.getChildCount());
        assertEquals(2, playback.recentMedia.size());
        // Compared as a set because the walk follows listFiles order, which is not fixed.
        Set<String> titles = new HashSet<>();
        titles.add(title(rows, 0));
        titles.add(title(rows, 1));
        assertEquals(Set.of("clip.mp4", "show.MKV"), titles);

        // Finds clip.mp4's row whichever order the scan produced.
        int row = title(rows, 0).equals("clip.mp4") ? 0 : 1;
        // A long press must open a chooser that wraps a send intent, and must not start playback.
        rows.getChildAt(row).performLongClick();
        Intent share = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        rows.getChildAt(row).performClick();
        // The tap sets the current media before the player screen exists.
        assertEquals("clip.mp4", playback.currentMedia.getTitle());
        Intent play = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());

        playback.autoPlay = false; // holds the item at READY, before it ends and the queue moves on
        PlayVideoActivity screen = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleExoPlayer player = playback.getPlayer();
        // The screen's view shows the service's single player, and the player's current item uri
        // is the tapped file's path.
        assertSame(player, ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer());
        assertEquals(new File(storage, "Movies/clip.mp4").getPath(),
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Waits on real threads for the player to prepare the file.
        assertTrue(TestHost.reaches(player, Player.STATE_READY));
    }

    /**
     * Writes three files and taps row 0, which is queue entry 0 because rows are bound by queue
     * position.
     */
    private PlayVideoActivity playFirstOfThree() throws Exception {
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            TestHost.wav(new File(Environment.getExternalStorageDirectory(), name));
        }
        openList().getChildAt(0).performClick();
        Intent play = shadowOf(TestHost.app()).getNextStartedActivity();
        PlayVideoActivity screen = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void fullScreenNextAndPreviousMoveThroughTheQueueAndWrap() throws Exception {
        PlayVideoActivity screen = playFirstOfThree();
        assertSame(playback.recentMedia.get(0), playback.currentMedia);
        screen.findViewById(R.id.btnNext).performClick();
        assertSame(playback.recentMedia.get(1), playback.currentMedia);
        assertEquals(playback.currentMedia.getPath(), playback.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        screen.findViewById(R.id.btnPrevious).performClick();
        // Two steps back from index 1 pass 0 and wrap to the last entry, 2; one step forward from
        // 2 wraps back to 0.
        screen.findViewById(R.id.btnPrevious).performClick();
        assertSame(playback.recentMedia.get(2), playback.currentMedia);
        screen.findViewById(R.id.btnNext).performClick();
        assertSame(playback.recentMedia.get(0), playback.currentMedia);
        // Moving through the queue keeps one player, so the view never needs rebinding.
        assertSame(playback.getPlayer(), ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer());
    }

    @Test
    public void backStopsPlaybackUnlessBackgroundAudioIsOn() throws Exception {
        // Enabled before the screen opens; back must then leave playback running.
        AppSettings.getInstance(TestHost.app()).setBackgroundAudioEnabled(true);
        PlayVideoActivity screen = playFirstOfThree();
        assertTrue(playback.isPlaying());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(playback.isPlaying());

        AppSettings.getInstance(TestHost.app()).setBackgroundAudioEnabled(false);
        // Opened with no intent, since the screen works only from the shared state left by the
        // first one.
        screen = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        assertFalse(playback.isPlaying());
    }

    @Test
    public void menuOpensSettingsAndAnEmptyStorageListsNothing() {
        // No file is written, so the scan finds nothing and the queue stays empty.
        RecyclerView rows = openList();
        assertEquals(0, rows.getChildCount());
        assertTrue(playback.recentMedia.isEmpty());

        FirstActivity list = (FirstActivity) rows.getContext();
        // Item id 1 is the settings entry.
        shadowOf(list).clickMenuItem(1);
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
