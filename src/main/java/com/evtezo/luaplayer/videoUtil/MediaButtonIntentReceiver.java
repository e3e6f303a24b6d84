/*
 * Turns media-button broadcasts into command strings and starts VideoService with each one. Stop,
 * pause, play, next and previous keys send their command at once. Headset-hook and play/pause
 * presses instead go through a static press counter and a delayed handler message, so presses less
 * than 400 ms apart add up and the final count picks the command when the message fires. A partial
 * wake lock is held while such a message waits, and the handler releases it once none remain
 * queued. All state is static, so it is shared by every receiver instance and by direct callers of
 * handleMediaButton.
 */
package com.evtezo.luaplayer.videoUtil;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.evtezo.luaplayer.videoService.VideoService;

/**
 * Forwards media button presses to {@link VideoService}. Presses of the
 * headset hook and play/pause keys are counted so that single, double and
 * triple clicks map to toggle, next and previous.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	public static final String TAG = "MediaButtonIntentReceiver";
	private static final int MSG_HEADSET_BLUTOOTH_DOUBLE_CLICK_TIMEOUT = 2;
	private static PowerManager.WakeLock wakeLock = null;
	private static int pressCount = 0;
	private static long lastEventTime = 0;

	@SuppressLint("HandlerLeak")
	private final static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message only arrives after the delay passes with no newer press, because each
			// press removes the pending message before queuing its own.
			if (msg.what == MSG_HEADSET_BLUTOOTH_DOUBLE_CLICK_TIMEOUT) {
				// arg1 holds the number of presses
				String command = null;
				// The count never exceeds 3 here, because handleMediaButton resets it to 0 once it
				// reaches 3.
				switch (msg.arg1) {
				case 1:
					command = "com.evtezo.luaplayer.togglepause";
					break;
				case 2:
					command = "com.evtezo.luaplayer.next";
					break;
				case 3:
					command = "com.evtezo.luaplayer.previous";
					break;
				}
				if (command != null) {
					sendCommand((Context) msg.obj, command);
				}
			}
			// This runs for every message, and the lock is released only if no later press has
			// queued another message.
			onMessageHandled();
		}
	};

	static void onMessageHandled() {
		releaseWakeLock();
	}

	@SuppressLint("InvalidWakeLockTag")
	private static void sendDelayed(Context context, Message msg, long delay) {
		// The lock is created lazily on first use. Reference counting is off, so a single release
		// undoes any number of acquires.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Music Player headset button");
			wakeLock.setReferenceCounted(false);
		}
		// The 10-second timeout lets the lock expire on its own even if the handler never reaches
		// releaseWakeLock.
		wakeLock.acquire(10000);
		handler.sendMessageDelayed(msg, delay);
	}

	static void sendCommand(Context context, String command) {
		startVideoService(context, command);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (handleMediaButton(context, intent)) {
			// Aborting only works on ordered broadcasts; it stops lower-priority receivers from
			// also acting on a press this code consumed.
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
		}
	}

	public static boolean handleMediaButton(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent keyEvent = intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (keyEvent == null) {
				return false;
			}

			final int keyCode = keyEvent.getKeyCode();
			final int action = keyEvent.getAction();
			final long eventTime = keyEvent.getEventTime();

			String command = null;
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command = "com.evtezo.luaplayer.close";
				break;
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				command = "com.evtezo.luaplayer.togglepause";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = "com.evtezo.luaplayer.togglepause";
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = "com.evtezo.luaplayer.next";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = "com.evtezo.luaplayer.previous";
				break;
			}
			// Only the first down event of a press acts. Up events, auto-repeats and unmapped keys
			// fall through and return false.
			if (command != null && action == KeyEvent.ACTION_DOWN
					&& keyEvent.getRepeatCount() == 0) {
				if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
						|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

					final Message msg;
					final long DOUBLE_CLICK = 400;

					long delay = DOUBLE_CLICK;

					// For example, presses at 1000 ms and 1300 ms differ by 300 ms, under 400, so
					// the count goes from 1 to 2. A press at 1800 ms differs by 500 ms, so the
					// count restarts at 1.
					long timeDiff = eventTime - lastEventTime;
					if (timeDiff >= DOUBLE_CLICK) {
						// too long since the last press, reset count
						pressCount = 0;
					}

					pressCount++;

					// Dropping the earlier message ensures only the latest count is delivered,
					// once, after the final press.
					handler.removeMessages(MSG_HEADSET_BLUTOOTH_DOUBLE_CLICK_TIMEOUT);
					msg = handler.obtainMessage(
							MSG_HEADSET_BLUTOOTH_DOUBLE_CLICK_TIMEOUT,
							pressCount, 0, context);
					// A third press is final, so "previous" is sent immediately instead of waiting
					// out the 400 ms.
					if (pressCount >= 3) {
						// send right away, don't wait
						delay = 0;
					}

					// The count restarts so that a fourth quick press begins a new sequence at 1
					// instead of reaching 4.
					if (pressCount >= 3) {
						pressCount = 0;
					}
					lastEventTime = eventTime;
					sendDelayed(context, msg, delay);
				} else {
					startVideoService(context, command);
				}
				return true;
			}
		}
		return false;
	}

	private static void releaseWakeLock() {
		// A press is still waiting to be delivered, so its wake lock must stay held.
		if (handler.hasMessages(MSG_HEADSET_BLUTOOTH_DOUBLE_CLICK_TIMEOUT)) {
			return;
		}
		if (wakeLock != null)
			wakeLock.release();
		// Clearing the field makes the next sendDelayed create a fresh lock.
		wakeLock = null;
	}

	private static void startVideoService(Context context, String command) {

		// The service reads the command from the "command" extra; the action marks the intent as
		// coming from this receiver.
		Intent intent = new Intent(context, VideoService.class);
		intent.setAction("com.evtezo.luaplayer.video_service_blutooth");
		intent.putExtra("command", command);
		// Android Oreo Background service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O on, a service started this way is expected by the platform to call
			// startForeground shortly afterwards.
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
