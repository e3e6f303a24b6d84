/*
 * Static helpers for sharing videos through VideoPlayerProvider, for formatting sizes, durations
 * and names, and for runtime permissions. The permission helpers share a static context,
 * preferences and a list of pending requests. init must run before hasPermission,
 * getGrantedPermissions or saveGrantedPermissions. requestPermissions either calls back at once or
 * queues a PermissionRequest and asks the activity. onRequestPermissionsResult later finds that
 * request by its code, calls its callback, removes it and stores the granted set in preferences.
 */
package com.evtezo.luaplayer.videoUtil;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.evtezo.luaplayer.R;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.permission.PermissionCallback;
import com.evtezo.luaplayer.permission.PermissionRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for runtime permissions, sharing videos and formatting sizes and durations.
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * Both fields are set by init(). Permission checks throw until then, and
     * saveGrantedPermissions() needs prefs as well.
     */
    private static Context context = null;
    /**
     * Requests waiting for a result; entries are added in requestPermissions and removed in
     * onRequestPermissionsResult.
     */
    private static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();
    private static SharedPreferences prefs;

    public static Intent createShareIntent(Context context, MediaItem mediaItem) {
        Intent shareIntent = new Intent();
        // For a null item, a null path or a missing file, the caller gets an empty Intent with no
        // action, type or stream.
        if (mediaItem == null) {
            return shareIntent;
        }
        String path = mediaItem.getPath();
        if (path == null) {
            return shareIntent;
        }
        File file = new File(path);
        if (!file.exists()) {
            return shareIntent;
        }
        Uri uri = null;
        // The extension is the text after the last dot, as getFileExtension splits it.
        String filetype = getFileExtension(path);
        if (file.exists()) {
            try {
                if (filetype.equals("Mp4") || filetype.equals("mp4") || filetype.equals("MP4")) {
                    uri = VideoPlayerProvider.getShareUri(context, file);
                    shareIntent = new Intent().setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setType("video/mp4");
                } else {
                    uri = VideoPlayerProvider.getShareUri(context, file);
                    shareIntent = new Intent().setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setType("file/*");
                }
            } catch (IllegalArgumentException e) {
                // When getShareUri rejects the file, shareIntent was never reassigned, so the
                // empty Intent is returned after the toast.
                e.printStackTrace();
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return shareIntent;
    }


    /**
     * Units are binary: 1536 bytes gives 1.50 Kb and 5,242,880 gives 5.00 Mb. Anything under 1 Mb,
     * including 0, is shown in Kb, and 1024^4 bytes or more returns an empty string.
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKb = 1024.0f;
        float sizeMg = sizeKb * sizeKb;
        float sizeGb = sizeMg * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        if (size < sizeMg)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMg) + " Mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";

        return "";
    }

    public static String formatDuration(Context context, long duration) {
        long h, m, s;
        // For example, 3725 seconds gives h = 1, m = 125 / 60 = 2 and s = 5, which selects the
        // long format.
        h = duration / 3600;  // duration is in seconds
        m = (duration % 3600) / 60;  // get remainder of h, convert to minutes
        s = (duration % 3600) % 60;  // get remainder of m, convert to seconds

        // use the short format when there are no hours
        String durationStr;
        if (h == 0) {
            // h is passed even though it is 0, so the short format string decides which of the
            // three values it shows.
            durationStr = String.format(context.getResources().getString(R.string.durationformatshort), h, m, s);
        } else {
            durationStr = String.format(context.getResources().getString(R.string.durationformatlong), h, m, s);
        }
        return durationStr;
    }

    /**
     * Get all currently granted permissions
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static ArrayList<String> getGrantedPermissions() {
        // context is set only by init, so this throws until init has run.
        if (context == null) { throw new RuntimeException("Must call init() earlier"); }
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> allPermissions = new ArrayList<>();

        allPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        allPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        allPermissions.add(Manifest.permission.WRITE_CALENDAR);
        allPermissions.add(Manifest.permission.READ_CALENDAR);

        allPermissions.add(Manifest.permission.CAMERA);

        allPermissions.add(Manifest.permission.WRITE_CONTACTS);
        allPermissions.add(Manifest.permission.READ_CONTACTS);
        allPermissions.add(Manifest.permission.GET_ACCOUNTS);

        allPermissions.add(Manifest.permission.RECORD_AUDIO);

        allPermissions.add(Manifest.permission.CALL_PHONE);

        allPermissions.add(Manifest.permission.READ_PHONE_STATE);
        // Several permissions are added only above fixed API levels (16 and 20); the rest are
        // always checked.
        if (Build.VERSION.SDK_INT >= 16) {
            allPermissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            allPermissions.add(Manifest.permission.WRITE_CALL_LOG);
        }
        // This permission is added by its literal name, not a Manifest constant.
        allPermissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        allPermissions.add(Manifest.permission.USE_SIP);
        allPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);

        if (Build.VERSION.SDK_INT >= 20) {
            allPermissions.add(Manifest.permission.BODY_SENSORS);
        }

        allPermissions.add(Manifest.permission.SEND_SMS);
        allPermissions.add(Manifest.permission.READ_SMS);
        allPermissions.add(Manifest.permission.RECEIVE_SMS);
        allPermissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
        allPermissions.add(Manifest.permission.RECEIVE_MMS);

        if (Build.VERSION.SDK_INT >= 16) {
            allPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        allPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Check permissions
        for (String permission : allPermissions)
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                result.add(permission);

        // The result lists only granted permissions, in the order they were added above.
        return result;
    }

    /**
     * Stores the context and opens the preferences used for remembering permissions
     */
    public static void init(Context context) {
        // These preferences hold only the "previous_permissions" set, which saveGrantedPermissions
        // writes.
        prefs = context.getSharedPreferences(
                "com.evtezo.luaplayer.runtimepermissionhelper", Context.MODE_PRIVATE);
        // The given context is stored as-is and used for every later permission check.
        VideoUtils.context = context;
    }

    /**
     * Share all videos to other applications
     */
    public static void shareVideos(Context context, List<MediaItem> mediaFileList) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (MediaItem item : mediaFileList) {
            File file = new File(item.getPath());
            // Files that are missing, or that the provider rejects, are skipped without any
            // message.
            if (file.exists()) {
                Uri uri = null;
                try {
                    uri = VideoPlayerProvider.getShareUri(context, file);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (uri != null) uris.add(uri);
            }
        }
        // When no file produced a URI, no chooser is shown.
        if (uris.size() > 0) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.putExtra(Intent.EXTRA_SUBJECT, "Share all video files.");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("file/*");
                context.startActivity(Intent.createChooser(share, "Share To"));
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }

    public static String getFileExtension(String path) {
        // The dot is escaped because split takes a regex. "/a/b.clip.mp4" gives "mp4", and a path
        // with no dot returns the whole path.
        String getext[] = path.split("\\.");
        return getext[getext.length - 1];
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {return "Unknown File";}

        // The kept part starts at the last slash, so "/sdcard/a.mp4" gives "/a.mp4".
        int firstIndex = filePath.lastIndexOf("/");
        String result;

        // Root directory
        if (firstIndex == 0)
            result = filePath;
        else
            result = filePath.substring(firstIndex);

        return result;
    }

    /**
     * Returns true if all given permissions are granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Activity context, String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty results array returns true.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean result = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static void saveGrantedPermissions() {
        // This needs init first, because it relies on both context and prefs. Each call replaces
        // the whole stored set.
        ArrayList<String> permissions = getGrantedPermissions();
        Set<String> set = new HashSet<>();
        for (String s : permissions)
            set.add(s);
        prefs.edit().putStringSet("previous_permissions", set).apply();
    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * If you want to check one permission. I suggest you use it.
     * Check only what you need
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(String permission) {
        // This check is effectively limited to API 23 (M) and above, where checkSelfPermission
        // exists on Context.
        if (context == null) { throw new RuntimeException("Before comparing permissions you need to call videoUtils.init(context)"); }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Call on onRequestPermissionsResult() method to handle result
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matching depends on how PermissionRequest compares a request built from only a code with
        // the stored ones.
        PermissionRequest permissionRequest = new PermissionRequest(requestCode);
        if (pendingRequests.contains(permissionRequest)) {
            PermissionRequest request = pendingRequests.get(pendingRequests.indexOf(permissionRequest));

            if (allGranted(grantResults))
                request.getCallback().onPermissionGranted();
            else
                request.getCallback().onPermissionDenied();

            // Removing the request means a repeated result for the same code finds nothing and
            // fires no callback.
            pendingRequests.remove(permissionRequest);
        }
        // The granted set is saved even when no pending request matched the code.
        saveGrantedPermissions();
    }

    /**
     * Calls the callback at once if the permission is already granted, otherwise requests it.
     * The activity must pass its results to onRequestPermissionsResult()
     */
    public static void requestPermission(Activity activity, String permission,
                                         PermissionCallback callback) {
        requestPermissions(activity, new String[] {permission}, callback);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, String[] permissions,
                                          PermissionCallback callback) {
        // With a null callback, nothing is checked or requested.
        if (callback == null) { return; }
        if (hasPermissions(activity, permissions)) {
            callback.onPermissionGranted();
        } else {
            // The request's code is passed to the system and comes back in
            // onRequestPermissionsResult, where it finds this entry again.
            PermissionRequest request = new PermissionRequest(new ArrayList<>(Arrays.asList(permissions)), callback);
            pendingRequests.add(request);
            activity.requestPermissions(permissions, request.getRequestCode());
        }
    }
}
