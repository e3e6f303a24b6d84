/*
 * Tests sharing: VideoUtils.createShareIntent builds a send intent for one MediaItem, shareVideos
 * puts several in a chooser, and VideoPlayerProvider serves the content URIs they carry. Files are
 * written under external storage by TestHost.wav with the given names.
 */
package com.evtezo.luaplayer.videoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;
import com.evtezo.luaplayer.TestHost;
import com.evtezo.luaplayer.model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    File storage = Environment.getExternalStorageDirectory();

    @Before
    public void freshProcess() throws Exception {
        TestHost.bindService();
    }

    private MediaItem video(String name) throws Exception {
        return new MediaItem(TestHost.wav(new File(storage, name)).getPath());
    }

    @Test
    public void oneVideoIsSharedThroughTheProvider() throws Exception {
        Intent mp4 = VideoUtils.createShareIntent(TestHost.app(), video("clip.mp4"));
        assertEquals(Intent.ACTION_SEND, mp4.getAction());
        assertEquals("video/mp4", mp4.getType());
        Uri uri = mp4.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtezo.luaplayer.provider", uri.getAuthority());
        assertEquals("file/*", VideoUtils.createShareIntent(TestHost.app(), video("clip.mkv")).getType());
        // A missing file or a null item still yields an Intent, only with no action, so a null
        // check would not catch it.
        assertNull(VideoUtils.createShareIntent(TestHost.app(), new MediaItem(storage + "/gone.mp4")).getAction());
        assertNull(VideoUtils.createShareIntent(TestHost.app(), null).getAction());

        // The provider must be created before the URI built above can be resolved.
        Robolectric.buildContentProvider(VideoPlayerProvider.class).create();
        try (Cursor cursor = TestHost.app().getContentResolver().query(uri, null, null, null, null)) {
            // Results come back wrapped in LegacyCompatCursorWrapper, with the file's display name
            // and size in bytes.
            assertTrue(cursor instanceof LegacyCompatCursorWrapper);
            assertTrue(cursor.moveToFirst());
            assertEquals("clip.mp4", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(8044, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void shareVideosSendsOnlyTheFilesThatExist() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        items.add(new MediaItem(storage + "/gone.mp4"));
        VideoUtils.shareVideos(TestHost.app(), items);
        // With only a missing file, no activity is started at all.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        items.add(video("a.mp4"));
        items.add(video("b.webm"));
        // The missing item is dropped; the two existing ones, of different types, go out as one
        // SEND_MULTIPLE inside a chooser.
        VideoUtils.shareVideos(TestHost.app(), items);
        Intent chooser = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
