/*
 * Base screen for the player. Before the view is created, it applies the stored colour theme, then
 * starts VideoService and binds to it. When the service connects, it is stored in the shared
 * PlaybackState, so all screens and helpers reach the same service. Playback may then start at
 * once, or go through the overlay-permission screen, whose result comes back in onActivityResult.
 * Storage permissions are requested in a chain: read first, then write, through one callback that
 * VideoUtils calls back.
 */
package com.evtezo.luaplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.evtezo.luaplayer.listener.DefaultOrientationListener;
import com.evtezo.luaplayer.listener.OrientationListener;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.permission.PermissionCallback;
import com.evtezo.luaplayer.videoService.VideoService;
import com.evtezo.luaplayer.videoUtil.AppSettings;
import com.evtezo.luaplayer.videoUtil.VideoUtils;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Same singleton object that onServiceConnected fills with the service. State written here is
     * visible to every other screen.
     */
    PlaybackState playback = PlaybackState.getInstance();
    /**
     * Static, so it is shared by every BaseActivity instance. playCurrent treats it being non-null
     * as the sign that some screen has already started the service.
     */
    static protected Intent serviceIntent;
    /**
     * Set only in onActivityResult for the overlay request code, whatever result code comes back.
     */
    boolean overlayGranted = false;
    OrientationListener orientationListener = new DefaultOrientationListener();
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because this connection is only bound to VideoService in
            // startPlaybackService.
            VideoService.VideoBinder binder = (VideoService.VideoBinder) service;
            PlaybackState.getInstance().service = binder.getService();
            onPlayerReady();
            // Plays on connect only if this activity already came back from the overlay settings
            // screen. Otherwise the subclass starts playback itself.
            if (overlayGranted) {
                playCurrent();
            }

            // One-shot flag, cleared before use so a later reconnection does not repeat the
            // resume. It plays item 0 without autoplay, then goes through the overlay check with
            // userRequested true, and closes this screen.
            if (playback.pendingResume) {
                playback.pendingResume = false;
                playback.service.playItem(0, false);
                requestOverlayAndPlay(BaseActivity.this, true);
                finish();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so onDestroy skips unbindService. PlaybackState.service
            // keeps its last value.
            serviceBound = false;
        }
    };
    boolean serviceBound = false;
    int overlayRequestCode = 1;
    public int permissionRequestCode = 2;
    /**
     * Runs first after READ is granted. If WRITE is still missing, it asks for WRITE with this
     * same callback, so it runs again. If READ is missing while WRITE is granted, nothing further
     * happens. Any denial closes the screen.
     */
    protected final PermissionCallback storagePermissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            if (VideoUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && VideoUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                onStoragePermissionGranted();
            } else if (!VideoUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                VideoUtils.requestPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        storagePermissionCallback);
            }
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    /**
     * At API 22 and below there is no runtime overlay permission, so it plays at once. From API 23
     * it plays if canDrawOverlays is already true. Otherwise it opens the settings page for this
     * package, but only when userRequested is true; with false and no permission, nothing plays.
     */
    @SuppressLint("NewApi")
    public void requestOverlayAndPlay(Context context, boolean userRequested) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            playCurrent();
            return;
        }
        // Checks if app already has permission to draw overlays
        if (Settings.canDrawOverlays(context)) {
            playCurrent();
        } else {
            // If permission is not given, it shows the Permission screen
            if (userRequested) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())),
                        overlayRequestCode);
            }
        }
    }

    /**
     * Empty hook. It is called once both READ and WRITE storage are granted, either directly or
     * from storagePermissionCallback.
     */
    protected void onStoragePermissionGranted() {
    }

    /**
     * Empty hook, called on every service connection before any autoplay.
     */
    public void onPlayerReady() {
    }

    public void onPlaylistLoaded(ArrayList<MediaItem> media) {
    }

    /**
     * Asks only for READ here; the callback then asks for WRITE if needed.
     */
    protected void requestStoragePermissions() {
        if (VideoUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && VideoUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onStoragePermissionGranted();
        } else {
            VideoUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    storagePermissionCallback);
        }
    }

    /**
     * True only for a non-null context with a connected active network. Any exception is logged
     * and treated as offline.
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() { //Toolbar back button
        finish();
        return true;
    }

    public void onPlaybackStopped() {
    }

    /**
     * From Android O the service is started as a foreground service. An IllegalStateException from
     * the start call is logged and returns without binding, leaving serviceBound false.
     * serviceBound takes bindService's return value.
     */
    public void startPlaybackService() {
        serviceIntent = new Intent(this, VideoService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Any return from the overlay settings screen sets overlayGranted and tries to play, without
     * reading resultCode.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (overlayRequestCode == requestCode) {
            overlayGranted = true;
            playCurrent();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes the new orientation constant to the listener. The default is
     * DefaultOrientationListener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientationListener != null) {
            orientationListener.onOrientationChanged(newConfig.orientation);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme is read before super.onCreate because setTheme must run before views are
        // inflated.
        int theme= AppSettings.getInstance(this).getThemeIndex();


        // Indices outside 0..9 fall back to 0; for example a stored 12 becomes
        // AppThemeLightBasic0.
        if (theme < 0 || theme > 9) {
            theme = 0;
        }

        // Each index 0..9 selects the AppThemeLightBasic style with the same number.
        int style;
        if (theme == 0) {
            style = R.style.AppThemeLightBasic0;
            setTheme(style);
        } else if (theme == 1) {
            style = R.style.AppThemeLightBasic1;
            setTheme(style);
        }


        if (theme == 2){
            style=R.style.AppThemeLightBasic2;
            setTheme(style);
        }

        if (theme == 3){
            style=R.style.AppThemeLightBasic3;
            setTheme(style);
        }

        if (theme == 4){
            style=R.style.AppThemeLightBasic4;
            setTheme(style);
        }

        if (theme == 5){
            style=R.style.AppThemeLightBasic5;
            setTheme(style);
        }

        if (theme == 6){
            style=R.style.AppThemeLightBasic6;
            setTheme(style);
        }

        if (theme == 7){
            style=R.style.AppThemeLightBasic7;
            setTheme(style);
        }

        if (theme == 8){
            style=R.style.AppThemeLightBasic8;
            setTheme(style);
        }

        if (theme == 9){
            style=R.style.AppThemeLightBasic9;
            setTheme(style);
        }

        super.onCreate(savedInstanceState);
        // Runs for every subclass on every creation, so each screen starts and binds the service
        // itself.
        startPlaybackService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when this screen bound the service.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to VideoUtils. SplashActivity calls this through super
        // before its own handling.
        VideoUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Guards only on the static serviceIntent. It passes the position saved in PlaybackState by
     * PlayerManager.saveState, with autoplay true.
     */
    public void playCurrent() {
        if (serviceIntent != null) {
            PlaybackState.getInstance().service.playItem(playback.position, true);
        }
    }
}
