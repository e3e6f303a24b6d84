/*
 * Checks how MediaButtonIntentReceiver.handleMediaButton turns media key intents into service
 * starts whose command extra names the action, with Robolectric collecting the started intents.
 * Plain media keys act at once on key-down; headset presses are counted and settled by a task on
 * the main looper, which the tests step through with idleFor.
 */
package com.evtezo.luaplayer.videoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.evtezo.luaplayer.PlaybackState;
import com.evtezo.luaplayer.TestHost;
import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.videoService.VideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {

    /**
     * Down time and event time are the same and repeat is 0; the result says whether the receiver
     * handled the press.
     */
    private static boolean press(int keyCode, int action, long time) {
        return MediaButtonIntentReceiver.handleMediaButton(TestHost.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, keyCode, 0)));
    }

    /**
     * Pops the next started intent, so null also proves nothing further was sent.
     */
    private static String sentCommand() {
        Intent sent = shadowOf(TestHost.app()).getNextStartedService();
        return sent == null ? null : sent.getStringExtra("command");
    }

    @Test
    public void mediaKeysSendTheirCommands() throws Exception {
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, 1000));
        assertEquals("com.evtezo.luaplayer.next", sentCommand());
        // Key-up is not handled and starts nothing.
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP, 1100));
        assertNull(sentCommand());

        assertTrue(press(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN, 1200));
        Intent stop = shadowOf(TestHost.app()).getNextStartedService();
        VideoService service = TestHost.bindService();
        PlaybackState.getInstance().currentMedia = new MediaItem(TestHost.wav(
                new File(TestHost.app().getExternalFilesDir(null), "a.mp4")).getPath());
        service.playItem(0, false);
        assertTrue(service.isPlaying());
        // The stop intent the receiver produced is fed to a playing service, which must accept the
        // form the receiver writes.
        service.onStartCommand(stop, 0, 1);
        assertFalse(service.isPlaying());
    }

    @Test
    public void headsetPressesCountOneTwoAndThree() {
        long t = 100_000;
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, t);
        // A single press is settled 400 ms after it: nothing at 399 ms, the toggle at 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertNull(sentCommand());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("com.evtezo.luaplayer.togglepause", sentCommand());

        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, t += 1000);
        // Play-pause counts with the headset hook, so two presses 100 ms apart give next; three
        // give previous and only that one command.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN, t += 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("com.evtezo.luaplayer.next", sentCommand());

        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, t += 1000);
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, t += 100);
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, t += 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.evtezo.luaplayer.previous", sentCommand());
        assertNull(sentCommand());
    }
}
