/*
 * Runs video playback as a bound and started service, optionally showing the player in a
 * draggable, resizable overlay window, and keeps a media-style notification and a media session in
 * sync with it. The queue is the shared `PlaybackState` singleton: `recentMedia` is the list and
 * `currentMedia` is the selected entry. Next, previous, queue-advance and shuffle navigation all
 * resolve an index into that list. They then set `currentMedia` and call `playItem`, which
 * prepares the player only when the item actually changed. Notification buttons, Bluetooth
 * commands, media-session callbacks, popup clicks and audio-focus changes all funnel into
 * `handleAction`, which also refreshes the foreground notification afterwards. Artwork is loaded
 * asynchronously, and the notification cannot be built until it has arrived.
 */
package com.evtezo.luaplayer.videoService;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.palette.graphics.Palette;

import com.evtezo.luaplayer.FirstActivity;
import com.evtezo.luaplayer.PlayVideoActivity;
import com.evtezo.luaplayer.PlaybackState;
import com.evtezo.luaplayer.PlayerManager;
import com.evtezo.luaplayer.R;
import com.evtezo.luaplayer.customizeUI.PlayPauseDrawable;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.videoUtil.AppSettings;
import com.evtezo.luaplayer.videoUtil.MediaButtonIntentReceiver;
import com.evtezo.luaplayer.videoUtil.VideoUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.Random;

/**
 * Also acts as its own audio-focus listener, so the same instance is passed to `requestAudioFocus`
 * and `abandonAudioFocus`.
 */
public class VideoService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Intent actions understood by `handleAction`. Each must differ from the others, because the
     * notification's `PendingIntent`s are told apart only by their action.
     */
    private static final String ACTION_NEXT = "com.evtezo.luaplayer.next";
    private static final String ACTION_PREVIOUS = "com.evtezo.luaplayer.previous";
    private static final String ACTION_TOGGLE_PAUSE = "com.evtezo.luaplayer.togglepause";
    private static final String ACTION_STOP = "com.evtezo.luaplayer.close";
    private static final String ACTION_PAUSE = "com.evtezo.luaplayerpause";
    private static final String ACTION_PLAY = "com.evtezo.luaplayerplay";
    private static final String ACTION_VIDEO_SERVICE_BLUTOOTH = "com.evtezo.luaplayer.video_service_blutooth";

    /**
     * The item the player was last prepared for. `playItem` compares it with `PlaybackState` to
     * decide whether a new prepare is needed.
     */
    private MediaItem currentItem = new MediaItem();
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Current step in the popup size cycle. It persists across popup removal, so a reopened popup
     * continues the cycle rather than restarting it.
     */
    PopupSize popupSize = PopupSize.SMALL;
    private PlayerManager playerController;
    /**
     * Last play state seen by the popup refresh loop. The loop redraws the play/pause icon only
     * when the player's state differs from this.
     */
    boolean wasPlaying = false;
    /**
     * Set only when playback was paused by a transient focus loss, so that regaining focus resumes
     * only in that case.
     */
    private boolean resumeOnFocus = false;
    PlaybackState appState = PlaybackState.getInstance();
    /**
     * Matches the broadcast sent when audio output is about to become noisy, such as headphones
     * being unplugged.
     */
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Pauses playback when that broadcast arrives, but only if something is playing. Registered in
     * `onCreate` and unregistered in `onDestroy`.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                if(isPlaying())
                pausePlayback();
            }

        }
    };
    private AudioManager audioManager;
    /**
     * Timestamp passed to `setWhen`. It is captured on the first build only, so rebuilt
     * notifications keep the same time and do not reorder.
     */
    private long notificationTime = 0;
    private NotificationManagerCompat notificationCompat;
    private MediaSessionCompat mediaSession;

    /**
     * Returned from `onBind` so that in-process clients can call the service's public methods
     * directly.
     */
    public class VideoBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    /**
     * The cycle order used by `cyclePopupSize`. Each value is advanced before its window
     * parameters are built, so the stored value names the size just applied.
     */
    public enum PopupSize {
        SMALL, NORMAL, LARGE, XLARGE
    }

    /**
     * Identity hash of this service instance. It is the id for `startForeground` and `cancel`, so
     * both must use this same field.
     */
    int notificationId = hashCode();
    PlayerView playerView;
    View controlContainer;
    RelativeLayout controlTop;
    private WindowManager windowManager;
    private FrameLayout popupView;
    private WindowManager.LayoutParams popupParams;
    /**
     * Window type for the overlay. It is chosen in `showPopup` before any layout parameters are
     * built, because `cyclePopupSize` copies it into them.
     */
    int windowType;
    ImageButton playPauseButton;
    ImageView fullScreenButton;
    ImageView closeButton;
    ImageView resizeButton;
    Bitmap albumArt;
    /**
     * Time of the last touch or play/pause toggle. The refresh loop hides the controls once more
     * than 4000 ms have passed since then.
     */
    private long lastTouchTime;
    AppSettings appSettings;
    /**
     * Lets the user drag the popup by its control container. The new position is the window's
     * position at touch-down plus the finger's raw screen displacement since then.
     */
    private void setupTouchDrag() {
        controlContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Record the window origin and the absolute touch point. Each move is
                        // measured from these, not from the previous move event, so rounding does
                        // not accumulate.
                        initialX = popupParams.x;
                        initialY = popupParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        lastTouchTime = System.currentTimeMillis();
                        showControls();
                        // Returning true claims the gesture; without it the listener would not
                        // receive the following `ACTION_MOVE` events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // this code is helping the widget to move around the screen with fingers

                        popupParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        popupParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        // Guards against a move event arriving after the popup has been removed.
                        if (popupView != null)
                            windowManager.updateViewLayout(popupView, popupParams);
                        v.performClick();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Advances the popup to the next size while keeping its current top-left corner, falling back
     * to the origin when no parameters exist yet.
     */
    private void resizePopup() {
        if (popupParams != null)
            cyclePopupSize(popupParams.x, popupParams.y);
        else
            cyclePopupSize(0, 0);
        // `cyclePopupSize` replaces `popupParams` with a new object, so the window must be given
        // the new parameters explicitly.
        windowManager.updateViewLayout(popupView, popupParams);

    }

    /**
     * Clearing `popupView` marks the popup as gone for `isPopupShowing`, `playItem` and the drag
     * listener.
     */
    private void removePopup() {
        if (windowManager != null && popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }
    }

    /**
     * Only called on API 26 and above (from `onCreate`), where notifications require a channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel
        String name = "Lunar Player Background Service";
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Channel id "id" must match the id given to both notification builders, or their
        // notifications would not be posted on this channel.
        NotificationChannel channel = new NotificationChannel("id", name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.WHITE);
        channel.setShowBadge(true);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.createNotificationChannel(channel);

    }

    /**
     * Permutation of indices into `recentMedia`. Position `i` in this array is the `i`-th item in
     * shuffled play order.
     */
    public int[] shuffleOrder = new int[10];

    /**
     * With no recent item, the existing array is kept unchanged.
     */
    public void createShuffleOrder() {
        if (appState.recentMedia.size() == 0) return;
        // Start from the identity order 0..n-1, then permute it. For three items, `[0,1,2]` might
        // become `[2,0,1]`.
        shuffleOrder = new int[appState.recentMedia.size()];
        for (int i = 0; i < appState.recentMedia.size(); i++) {
            shuffleOrder[i] = i;
        }
        shuffleArray(shuffleOrder);

    }

    /**
     * Returns the position of the current media within `shuffleOrder`, or -1 when the queue is
     * empty or the current item is not in it.
     */
    private int findShuffledIndex() {
        // The order is rebuilt whenever the queue size has changed, so every stored index stays
        // within `recentMedia`.
        if (shuffleOrder.length != appState.recentMedia.size())
            createShuffleOrder();
        if (appState.recentMedia.size() == 0) {
            return -1;
        } else {
            int index = -1;
            // Items are matched by `mId`. If the id appears more than once, the last match wins.
            for (int i = 0; i < appState.recentMedia.size(); i++) {
                if (appState.currentMedia.getmId().equals(appState.recentMedia.get(i).getmId()))
                    index = i;
            }
            // Maps the queue index back to its shuffled position. With order `[2,0,1]` and current
            // queue index 0, this returns 1.
            if (index != -1 && shuffleOrder.length != 0) {
                for (int i = 0; i < shuffleOrder.length; i++) {
                    if (index == shuffleOrder[i]) return i;
                }
            }

            return -1;
        }
    }

    /**
     * Builds fresh layout parameters for the next size at the given position. Dimensions are
     * fractions of the screen's short side with a 3:2 width-to-height ratio.
     */
    private void cyclePopupSize(int x, int y) {

        // In landscape the display height is used instead, so the size is always based on the
        // short side and the popup fits in either orientation.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        // Worked example for a short side of 1080 px. NORMAL is 540×360, LARGE is 675×450, XLARGE
        // is 830×553, and SMALL is 1080×720.
        if (popupSize == PopupSize.SMALL) {
            popupSize = PopupSize.NORMAL;
            popupParams = new WindowManager.LayoutParams(
                    width / 2,
                    (int) (width / 3.0),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else if (popupSize == PopupSize.NORMAL) {
            popupSize = PopupSize.LARGE;
            popupParams = new WindowManager.LayoutParams(
                    (int) (width / 1.6),
                    (int) (width / (1.6 * 1.5)),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else if (popupSize == PopupSize.LARGE) {
            popupSize = PopupSize.XLARGE;
            popupParams = new WindowManager.LayoutParams(
                    (int) (width / 1.3),
                    (int) (width / (1.3 * 1.5)),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else if (popupSize == PopupSize.XLARGE) {
            popupSize = PopupSize.SMALL;
            popupParams = new WindowManager.LayoutParams(
                    (int) (width / 1.0),
                    (int) (width / 1.5),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else return;
        // Top-left gravity makes `x` and `y` absolute offsets from the screen corner, which the
        // drag arithmetic relies on.
        popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        popupParams.x = x;
        popupParams.y = y;

    }

    /**
     * Records the pre-toggle state so the refresh loop sees a change and redraws the icon on its
     * next tick.
     */
    private void onPlayPauseClick(View view) {
        if (playerController != null) {
            wasPlaying = playerController.isPlayerPlaying();
        }

        handleAction(ACTION_TOGGLE_PAUSE);
    }

    /**
     * A load sets albumArt, or the status icon when it fails; when background play is on, it then
     * posts the foreground notification that buildNotification could not build without artwork.
     */
    private void loadArtwork(MediaItem mediaItem) {
        if (mediaItem == null) return;
        // Uses the item's `mId` as the Glide model and requests a bitmap. `submit()` starts the
        // load without binding it to a view.
        Glide.with(this)
                .asBitmap()
                .load(mediaItem.getmId())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        albumArt = resource;
                        if (appSettings.isBackgroundPlayEnabled()) {
                            // Glide calls back on its own thread; the player is read on the main one.
                            new Handler(Looper.getMainLooper()).post(() -> startForeground(notificationId, buildNotification()));
                        }
                        // Returning false lets Glide finish delivering the resource normally.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure, the status-bar icon is decoded and fed through the success
                        // path. `albumArt` therefore becomes non-null even when no artwork exists,
                        // which unblocks `buildNotification`.
                        onResourceReady(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_name), model, target, null, isFirstResource);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Fisher–Yates shuffle in place. Each position `i` from the end swaps with a random position
     * in `[0, i]`, so every permutation is equally likely.
     */
    private void shuffleArray(int[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Creates a `PendingIntent` that re-delivers the given action to this service's
     * `onStartCommand`.
     */
    private PendingIntent createActionIntent(String action) {
        ComponentName serviceName = new ComponentName(this, VideoService.class);

        Intent intent = new Intent(action);     // the action must be unique else pending intent is reused
        intent.setComponent(serviceName);

        // Request code 0 is shared by all actions. Each intent stays distinct only through its
        // action string.
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private void onResizeClick(View view) {
        resizePopup();
    }

    private void onCloseClick(View view) {
        onCloseRequested();
    }

    /**
     * Player state is saved before `onCloseRequested`, which may stop playback when background
     * play is off, so the full-screen activity can pick up where the popup was.
     */
    private void onFullScreenClick(View view) {
        playerController.saveState();
        onCloseRequested();
        Intent fullScreenIntent = new Intent(VideoService.this, PlayVideoActivity.class);
        // `NEW_TASK` is required to start an activity from a service context. `REORDER_TO_FRONT`
        // brings an existing instance forward instead of stacking a new one.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(fullScreenIntent);
    }

    private boolean canDrawOverlays() {

        // Overlay permission is a runtime setting only from API 23. Older versions grant it with
        // the manifest.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Settings.canDrawOverlays(getApplicationContext());
        }

        return true;
    }

    /**
     * Builds the overlay from scratch each time. Any existing popup is removed first, so at most
     * one window is added by this method.
     */
    private void showPopup() {
        removePopup();
        popupView = new FrameLayout(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {

                return super.onInterceptTouchEvent(ev);
            }

        };
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated directly into the `FrameLayout` root, so `view` is that root and
        // all lookups search the popup.
        View view = inflater.inflate(R.layout.popup_video, popupView);

        playerView = view.findViewById(R.id.player_view);
        // Attaching the shared player makes the popup render the same playback session, with no
        // new prepare.
        playerView.setPlayer(playerController.getPlayer());

        controlContainer = view.findViewById(R.id.layout_all_control_container);
        controlTop = view.findViewById(R.id.layout_control_top);


        fullScreenButton = view.findViewById(R.id.btnFullScreenMode);
        fullScreenButton.setOnClickListener(this::onFullScreenClick);
        closeButton = view.findViewById(R.id.btnClosePopUp);
        closeButton.setOnClickListener(this::onCloseClick);
        resizeButton = view.findViewById(R.id.btnResize);
        resizeButton.setOnClickListener(this::onResizeClick);

        playPauseButton = view.findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);
        // The pause icon is shown initially, which matches a player that is already playing.
        playPauseDrawable.showPause(false);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);

        // show the popup window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // API 26+ only allows `TYPE_APPLICATION_OVERLAY` for app overlays, while older versions
        // use `TYPE_PHONE`.
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // With `popupSize` at its initial SMALL, this first call steps it to NORMAL, so the first
        // popup opens at half the short side.
        cyclePopupSize(0, 0);
        windowManager.addView(popupView, popupParams);

        // The drag listener is attached after `addView`, so its first touch reads the parameters
        // the window is actually using.
        setupTouchDrag();

        // Self-rescheduling tick, first run after 500 ms and then every 1000 ms, posted on the
        // popup's own view. It auto-hides the controls and keeps the play/pause icon in step with
        // changes made outside the popup.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Controls therefore disappear between 4 and 5 seconds after the last touch, given
                // the one-second tick.
                if ((System.currentTimeMillis() - lastTouchTime) > 4000)
                    hideControls();

                if (playerController != null) {
                    if (wasPlaying != playerController.isPlayerPlaying()) {
                        wasPlaying = playerController.isPlayerPlaying();

                        if (wasPlaying)
                            playPauseDrawable.showPause(false);
                        else
                            playPauseDrawable.showPlay(false);
                    }
                }
                // Reposting from inside `run` keeps the loop going for as long as the view
                // processes posted callbacks.
                controlContainer.postDelayed(this, 1000);
            }
        };

        controlContainer.postDelayed(runnable, 500);
    }

    private void showControls() {
        if (playPauseButton != null)
            playPauseButton.setVisibility(View.VISIBLE);

        if (controlTop != null) {
            controlTop.setVisibility(View.VISIBLE);
        }

    }

    private void hideControls() {
        if (playPauseButton != null)
            playPauseButton.setVisibility(View.GONE);

        if (controlTop != null) {
            controlTop.setVisibility(View.GONE);
        }

    }

    /**
     * Returns null until artwork is available. The first call starts the load, and the load
     * callback later posts the notification itself.
     */
    private Notification buildNotification() {

        // Callers must handle null. `handleAction` and `resumeForeground` only call
        // `startForeground` when this returns non-null.
        if (albumArt == null) {

            loadArtwork(appState.currentMedia);
            return null;
        }
        if (PlaybackState.getInstance().currentMedia == null) return null;

        MediaItem media = PlaybackState.getInstance().currentMedia;
        String title = media.getmId();
        // The toggle button's icon reflects the current state: pause while playing, play
        // otherwise.
        int icon = playerController.isPlayerPlaying() ? R.drawable.ic_pause_white : R.drawable.ic_play_white;

        Intent resultIntent = new Intent(this, FirstActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Captured on the first build only, so the time stays fixed across rebuilds.
        if (notificationTime == 0) {
            notificationTime = System.currentTimeMillis();
        }

        // Actions are added in the order previous (0), toggle (1), next (2), stop (3). The
        // compact-view indices below refer to these positions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "id")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(albumArt)
                .setContentIntent(pending)
                .setContentTitle(media.getTitle())
                .setContentText(title)
                .setWhen(notificationTime)
                .addAction(R.drawable.ic_skip_previous_white, "", createActionIntent(ACTION_PREVIOUS))
                .addAction(icon, "", createActionIntent(ACTION_TOGGLE_PAUSE))
                .addAction(R.drawable.ic_skip_next_white, "", createActionIntent(ACTION_NEXT))
                .addAction(R.drawable.ic_btn_delete, "", createActionIntent(ACTION_STOP));

        builder.setShowWhen(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Linking the session token lets the system media controls drive this session.
        MediaStyle mediaStyle = new MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2, 3, 0);
        builder.setStyle(mediaStyle);

        // Tints the notification with the artwork's vibrant colour, falling back to the given dark
        // grey when the palette has no vibrant swatch.
        if (albumArt != null)
            builder.setColor(Palette.from(albumArt).generate().getVibrantColor(Color.parseColor("#403f4d")));
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new VideoBinder();
    }

    /**
     * Hardware media buttons are routed both to `MediaButtonIntentReceiver` and through the
     * session callback. Transport controls map onto the same private methods the notification
     * uses.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiverComponent = new ComponentName(
                getApplicationContext(),
                MediaButtonIntentReceiver.class
        );

        Intent mediaButtonReceiverIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonReceiverIntent.setComponent(mediaButtonReceiverComponent);
        // A broadcast `PendingIntent` to the receiver, used by the session to deliver media-button
        // events when the session is not active.
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                mediaButtonReceiverIntent,
                0
        );

        mediaSession = new MediaSessionCompat(this, "Music Player");
        // Each callback delegates to the same methods the popup and notification use, so all
        // control paths behave alike.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                return MediaButtonIntentReceiver.handleMediaButton(VideoService.this, intent);
            }


            @Override
            public void onPlay() {
                startPlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }


            @Override
            public void onStop() {
                // Stop only tears down the popup view. The player itself is not released here.
                releasePlayerView();
            }


        });
        // Declares that this session handles media buttons and transport controls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMediaButtonReceiver(mediaButtonReceiverPendingIntent);


    }

    /**
     * Pausing never touches audio focus, so focus is kept while paused.
     */
    private void pausePlayback() {
        if (playerController != null)
            playerController.setPlayWhenReady(false);
    }

    /**
     * Playback starts only when focus is granted. Otherwise the player is left as it is.
     */
    private void startPlayback() {
        if (playerController != null)
            if (requestAudioFocus())
                playerController.setPlayWhenReady(true);
    }

    /**
     * Does nothing when there is no previous item. Otherwise the new `currentMedia` differs from
     * `currentItem`, so `playItem` prepares it from position 0.
     */
    private void playPrevious() {
        MediaItem previousItem = getPreviousItem();
        if (previousItem == null) return;
        appState.currentMedia = previousItem;
        playItem(0, false);
    }

    private MediaItem getPreviousItem() {
        int previousIndex = getPreviousIndex();
        if (appState.recentMedia.size() != 0 && previousIndex != -1) {
            return appState.recentMedia.get(previousIndex);
        } else
            return null;
    }

    /**
     * Wraps backwards in both modes. For a five-item queue, the previous index of 0 is 4.
     */
    private int getPreviousIndex() {
        if (playerController.getPlayer().getShuffleModeEnabled()) {
            // A shuffled position of 0, or -1 when the current item is not found, wraps to the
            // last entry of the shuffled order.
            if (findShuffledIndex() <= 0)
                return shuffleOrder[shuffleOrder.length - 1];
            else
                return shuffleOrder[findShuffledIndex() - 1];

        } else {
            // `getCurrentIndex` returns -1 for an empty queue, so this becomes -2 and wraps to
            // `size() - 1`, which is also -1.
            int index = getCurrentIndex() - 1;
            if (index < 0) {
                return appState.recentMedia.size() - 1;
            }
            return index;
        }

    }


    private void playNext() {
        MediaItem nextItem = getNextItem();
        if (nextItem == null) return;
        appState.currentMedia = nextItem;
        playItem(0, false);
    }

    /**
     * Returns null for an empty queue or an index outside `recentMedia`.
     */
    private MediaItem getNextItem() {
        if ((appState.recentMedia.size() == 0) || getNextIndex() <= -1)
            return null;
        else {
            // `getNextIndex` is recomputed on each use. It gives the same value each time because
            // the shuffle order is only rebuilt when the queue size changes.
            if (getNextIndex() >= appState.recentMedia.size()) return null;
            return appState.recentMedia.get(getNextIndex());
        }

    }

    /**
     * Used for explicit skips, so it always wraps: after the last item it goes back to the first,
     * in both shuffled and linear order.
     */
    private int getNextIndex() {
        if (playerController.getPlayer().getShuffleModeEnabled()) {
            // A position of -1 (current item not found) is also below the last position, so it
            // falls to `shuffleOrder[0]`.
            if (findShuffledIndex() >= shuffleOrder.length - 1)
                return shuffleOrder[0];
            else
                return shuffleOrder[findShuffledIndex() + 1];

        } else {
            // For a three-item queue at index 2, this gives 3, which wraps to 0.
            int index = getCurrentIndex() + 1;
            if (index >= appState.recentMedia.size()) {
                return 0;
            }
            return index;
        }
    }

    /**
     * Chooses what plays automatically when an item ends. It returns -1 to stop instead of
     * wrapping when shuffled playback reaches the end of its order.
     */
    private int getQueueNextIndex() {
        if (playerController.getPlayer().getShuffleModeEnabled()) {
            // Unlike `getNextIndex`, there is no wrap here, so a shuffled pass plays each item
            // once and stops.
            if (findShuffledIndex() >= shuffleOrder.length - 1)
                return -1;
            else
                return shuffleOrder[findShuffledIndex() + 1];

        } else {
            // If the current item is not in the queue, the default of 0 restarts from the first
            // item.
            int index = 0;
            for (int i = 0; i < appState.recentMedia.size(); i++) {
                if (appState.currentMedia.getmId().equals(appState.recentMedia.get(i).getmId())) {
                    index = i + 1;
                    if (index >= appState.recentMedia.size()) {
                        // After the last item, `REPEAT_MODE_ONE` returns -1 and every other repeat
                        // mode wraps to 0. For a three-item queue at index 2, the index becomes 3
                        // and then 0 or -1.
                        if (playerController.getPlayer().getRepeatMode() == Player.REPEAT_MODE_ONE)
                            index = -1;
                        else index = 0;
                    }

                }
            }

            return index;
        }
    }

    public void setVolume(float vol) {
        if (playerController != null)
            playerController.setVolume(vol);
    }

    /**
     * Plays `PlaybackState.currentMedia`. The player is prepared only when that item differs from
     * the one last prepared. The popup is opened only on request, when none is showing and overlay
     * permission is held.
     */
    public void playItem(long pos, boolean openPopup) {
        // Without audio focus nothing happens at all, neither prepare nor popup.
        if (!requestAudioFocus()) return;
        if (playerController == null)
            initPlayer();

        // Compares by substring of `mId` against the current media name. When it matches, the
        // running playback is left alone and only the popup logic below runs.
        if (!currentItem.getmId().contains(PlaybackState.getInstance().getCurrentMediaName())) {
            currentItem = PlaybackState.getInstance().currentMedia;
            playerController.prepare(true, false);
            playerController.setPlayWhenReady(PlaybackState.getInstance().autoPlay);
            if (playerController.isPlayerPlaying()) {
                playPauseDrawable.showPause(true);
            } else {
                playPauseDrawable.showPlay(true);
            }
            // Artwork is read from external storage, so it is loaded only below API 23 or when
            // read permission is held. Otherwise `albumArt` is cleared, and the notification stays
            // unbuilt until artwork is set.
            if (Build.VERSION.SDK_INT < 23 || VideoUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                loadArtwork(PlaybackState.getInstance().currentMedia);
            else albumArt = null;
        }

        // Checking `popupView` prevents adding a second overlay window while one is showing.
        if (openPopup && popupView == null) {
            if (canDrawOverlays()) {
                showPopup();
                if (popupView != null) popupView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Central dispatcher for all control sources. It is a no-op when the action is null or no
     * player exists.
     */
    public void handleAction(String action) {
        // Any non-null action that is not STOP, including unrecognised ones, ends with a
        // notification refresh.
        if (action != null && playerController != null) {
            if (action.equals(ACTION_NEXT))
                playNext();
            else if (action.equals(ACTION_PREVIOUS))
                playPrevious();
            else if (action.equals(ACTION_TOGGLE_PAUSE)) {
                if (playerController.isPlayerPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                // Counts a toggle as interaction, keeping the popup controls visible for another
                // four seconds.
                lastTouchTime = System.currentTimeMillis();

                if (popupView != null) {
                    if (playerController.isPlayerPlaying()) {
                        playPauseDrawable.showPause(false);
                    } else {
                        playPauseDrawable.showPlay(false);
                    }

                }
            } else if (action.equals(ACTION_STOP)) {
                // Stops by removing the popup, dropping the notification and leaving foreground,
                // then pausing. The player itself stays allocated.
                releasePlayerView();
                notificationCompat.cancel(notificationId);
                this.stopForeground(true);
                playerController.setPlayWhenReady(false);
                // Returns early so the notification just cancelled is not rebuilt below.
                return;
            }
            else if (action.equals(ACTION_PAUSE)) {
                pausePlayback();
                playPauseDrawable.showPlay(false);
            } else if (action.equals(ACTION_PLAY)) {
                startPlayback();
                playPauseDrawable.showPause(false);
            }

            // The first call may only trigger an artwork load and return null. The notification is
            // posted in foreground only when background play is enabled.
            if (buildNotification() != null && appSettings.isBackgroundPlayEnabled())
                startForeground(notificationId, buildNotification());
        }
    }

    public boolean isPlaying() {
        if (playerController == null) return false;
        return playerController.isPlayerPlaying();
    }


    /**
     * Creates the player manager only if missing, then registers a listener that advances the
     * queue when an item ends and skips it on errors.
     */
    public void initPlayer() {
        if (playerController == null)
            playerController = new PlayerManager(getApplicationContext());
        // Listener callbacks invoke `handleAction` and `playItem` directly. This relies on
        // `playerController` being set before any event arrives.
        playerController.getPlayerInstance().addListener(new Player.EventListener() {
            @Override
            public void onSeekProcessed() {
                // A completed seek clears the shared `stopRequested` flag.
                PlaybackState.getInstance().stopRequested = false;

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d("VideoService", error.getCause().toString());
                // A failing item is skipped by advancing to the next one, through the same path as
                // the notification's next button.
                handleAction(ACTION_NEXT);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only the ended state triggers advancing. A -1 from `getQueueNextIndex` means the
                // queue is finished or repeat-one is active, so nothing is started.
                if (playbackState == Player.STATE_ENDED && appState.recentMedia.size() != 0 && getQueueNextIndex() != -1) {
                    if (getQueueNextIndex() >= appState.recentMedia.size()) return;
                    appState.currentMedia = appState.recentMedia.get(getQueueNextIndex());
                    playItem(0, false);
                }



            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {


            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // Toggling shuffle in either direction draws a fresh random order.
                createShuffleOrder();
            }
        });
    }

    public SimpleExoPlayer getExoPlayer() {
        return playerController.getPlayer();
    }

    /**
     * Order matters here. The player and session must exist before anything can build a
     * notification, and `audioManager` must be set before the first `playItem` requests focus.
     */
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        //create the music playerController
        initPlayer();
        setupMediaSession();
        appSettings = AppSettings.getInstance(this);
        notificationCompat = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel();
            // Enters the foreground at once with a blank notification on id 1 (not
            // `notificationId`), before any artwork or media is available.
            this.startForeground(1, new Notification.Builder(this, "id").setContentTitle("").setContentText("").build());
        }

        // Must be assigned before any call to `requestAudioFocus`, which dereferences it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Balanced by `unregisterReceiver` in `onDestroy`.
        registerReceiver(noisyReceiver, noisyFilter);
    }

    /**
     * Returns -1 for an empty queue, the last matching index by `mId`, or 0 when the current item
     * is not in the queue.
     */
    public int getCurrentIndex() {
        if (appState.recentMedia.size() == 0)
            return -1;
        // Defaulting to 0 makes an unknown current item behave as if it were the first entry for
        // linear next and previous.
        int index = 0;
        for (int i = 0; i < appState.recentMedia.size(); i++) {

            if (appState.currentMedia.getmId().equals(appState.recentMedia.get(i).getmId()))
                index = i;
        }


        return index;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the session, the receiver, the player, the foreground state, audio focus and
        // finally the popup window.
        mediaSession.release();
        unregisterReceiver(noisyReceiver);
        playerController.release();
        this.stopForeground(true);
        if (audioManager != null) audioManager.abandonAudioFocus(this);
        releasePlayerView();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call `onRebind` when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons arrive with one of the action constants. A Bluetooth intent carries
        // the real action in its "command" extra instead.
        String action = intent.getAction();

        if (action != null && action.equals(ACTION_VIDEO_SERVICE_BLUTOOTH)) {
            if (intent.getExtras() != null)
                action = intent.getExtras().getString("command");
        }
        handleAction(action);
        // `START_NOT_STICKY`: if the process is killed, the service is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Requests permanent focus on the music stream. True only when the request is granted
     * immediately.
     */
    public boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;

        }

        return false;
    }

    /**
     * Does nothing unless the player is `STATE_READY`. It leaves foreground, cancels the
     * notification, and then resumes playback only if focus is granted again.
     */
    public void releaseForeground() {

        if (playerController.getPlayer().getPlaybackState() != Player.STATE_READY) return;
        if (notificationCompat != null) {
            this.stopForeground(true);
            notificationCompat.cancel(notificationId);
            // Forcing play-when-ready off first means `startPlayback` alone decides, based on
            // focus, whether playback continues.
            playerController.getPlayer().setPlayWhenReady(false);
            startPlayback();
        }
    }

    /**
     * Reposts the foreground notification only in `STATE_READY`, and only if artwork is already
     * loaded so the build succeeds.
     */
    public void resumeForeground() {

        if (playerController.getPlayer().getPlaybackState() != Player.STATE_READY) return;
        if (buildNotification() != null)
            startForeground(notificationId, buildNotification());

    }

    /**
     * With background play on, closing only removes the overlay and playback continues. Otherwise
     * it is a full STOP.
     */
    public void onCloseRequested() {

        if (appSettings.isBackgroundPlayEnabled()) {
            removePopup();
        } else handleAction(ACTION_STOP);


    }

    public boolean isPopupShowing() {
        return popupView != null;
    }

    /**
     * Detaching the player from the view before removing the window keeps the player alive for
     * other views or for audio-only playback.
     */
    public void releasePlayerView() {
        if (playerView != null) {
            playerView.setPlayer(null);
            playerView = null;
        }
        removePopup();

    }

    /**
     * Maps focus changes to playback. Permanent loss pauses for good, transient loss pauses with
     * auto-resume, and ducking lowers the volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only if a transient loss paused playback. If it kept playing through a
                // duck, full volume is restored instead.
                if (resumeOnFocus && !isPlaying()) {
                    handleAction(ACTION_PLAY);
                } else if (isPlaying()) {
                    setVolume(1.0f);
                }
                resumeOnFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss gives focus up and clears any pending resume, so a later gain
                // does not restart playback.
                audioManager.abandonAudioFocus(this);
                resumeOnFocus = false;
                handleAction(ACTION_PAUSE);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    // Set before pausing, so the next `AUDIOFOCUS_GAIN` knows to resume.
                    resumeOnFocus = true;
                    handleAction(ACTION_PAUSE);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to 20% volume. The matching `AUDIOFOCUS_GAIN` restores it to 1.0.
                setVolume(0.2f);
                break;
            default:
                break;
        }
    }
}
