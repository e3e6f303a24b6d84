/*
 * Tests VideoUtils' static helpers: sizes and durations as text, extensions and names from paths,
 * and permission requests. Each request gets a request code and its callback is kept until
 * onRequestPermissionsResult arrives with that code; a result is answered once, and a permission
 * already granted is answered at once.
 */
package com.evtezo.luaplayer.videoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.evtezo.luaplayer.TestHost;
import com.evtezo.luaplayer.permission.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {

    @Test
    public void sizesStepBy1024UpToTerabytes() {
        // Each step divides by 1024 with two decimals: 1536/1024 is 1.50 Kb, 1572864/1024/1024 is
        // 1.50 Mb, 2 << 30 is 2.00 Gb, and 1 << 40 gives an empty string.
        assertEquals("1.50 Kb", VideoUtils.formatFileSize(1536));
        assertEquals("1.50 Mb", VideoUtils.formatFileSize(1572864));
        assertEquals("2.00 Gb", VideoUtils.formatFileSize(2L << 30));
        assertEquals("", VideoUtils.formatFileSize(1L << 40));
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        // Input is seconds: 125 is 2 min 5 s, shown 2:05; 3725 is 1 h 2 min 5 s, shown 1:02:05
        // with minutes padded.
        assertEquals("2:05", VideoUtils.formatDuration(TestHost.app(), 125));
        assertEquals("1:02:05", VideoUtils.formatDuration(TestHost.app(), 3725));
    }

    @Test
    public void pathsGiveTheirExtensionAndName() {
        // The extension is the text after the last dot; a path without one comes back whole.
        assertEquals("mp4", VideoUtils.getFileExtension("/sdcard/a.b.mp4"));
        assertEquals("/sdcard/movie", VideoUtils.getFileExtension("/sdcard/movie"));
        // The name keeps its leading slash, and a null path gives Unknown File.
        assertEquals("/a.mp4", VideoUtils.getFileName("/sdcard/a.mp4"));
        assertEquals("Unknown File", VideoUtils.getFileName(null));
    }

    @Test
    public void aRequestWaitsUnderItsCodeUntilItIsAnswered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder answers = new StringBuilder();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                answers.append("granted ");
            }

            @Override
            public void onPermissionDenied() {
                answers.append("denied ");
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // Two requests for the same permission get separate codes, and no callback runs before a
        // result.
        VideoUtils.requestPermission(activity, Manifest.permission.CAMERA, callback);
        int first = shadowOf(activity).getLastRequestedPermission().requestCode;
        VideoUtils.requestPermissions(activity, camera, callback);
        int second = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals("", answers.toString());

        // first + second matches no pending code and is ignored; second is denied, first granted,
        // and the repeat of first finds nothing, as an answered request is removed.
        VideoUtils.onRequestPermissionsResult(first + second, camera, granted);
        VideoUtils.onRequestPermissionsResult(second, camera, new int[]{PackageManager.PERMISSION_DENIED});
        VideoUtils.onRequestPermissionsResult(first, camera, granted);
        VideoUtils.onRequestPermissionsResult(first, camera, granted);
        assertEquals("denied granted ", answers.toString());

        // After Robolectric grants CAMERA, a new request skips the dialog and calls
        // onPermissionGranted straight away.
        assertFalse(VideoUtils.hasPermission(Manifest.permission.CAMERA));
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(VideoUtils.hasPermissions(activity, camera));
        assertTrue(VideoUtils.getGrantedPermissions().contains(Manifest.permission.CAMERA));
        VideoUtils.requestPermission(activity, Manifest.permission.CAMERA, callback);
        assertEquals("denied granted granted ", answers.toString());
    }
}
