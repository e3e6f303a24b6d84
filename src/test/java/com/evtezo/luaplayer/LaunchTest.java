/*
 * Checks the launch path. The splash screen must pick up the bound VideoService, wait three
 * seconds, and then ask for storage with request code 101. A grant then opens the video list, and
 * a denial only closes the splash. Setup advances the main looper in two steps to pin down that
 * timing.
 */
package com.evtezo.luaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evtezo.luaplayer.videoService.VideoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    SplashActivity splash;

    @Before
    public void launch() throws Exception {
        assertTrue(TestHost.app() instanceof VideoApp);
        VideoService service = TestHost.bindService();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertSame(service, PlaybackState.getInstance().service);
        // At 2900 ms nothing has been requested yet; after 100 ms more, 3000 ms in all, the
        // request with code 101 has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
    }

    @Test
    public void grantedStorageOpensTheVideoList() {
        // The grant is recorded on the shadow app so a later permission check sees it. The result
        // itself is delivered by hand because no dialog runs.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FirstActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedStorageClosesTheSplash() {
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
