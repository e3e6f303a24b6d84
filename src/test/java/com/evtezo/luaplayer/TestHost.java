/*
 * Test helpers shared by the Robolectric tests. bindService clears static state by reflection and
 * routes bindService calls to a real VideoService's binder. wav writes a small playable file under
 * any name, and the list scan treats it as video by its extension alone. runUntil alternates
 * between advancing the main looper's fake clock and sleeping in real time, so the player's
 * background threads make progress.
 */
package com.evtezo.luaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.evtezo.luaplayer.videoService.VideoService;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: what Android does and Robolectric does not (a real binder for bindService), a
 * fresh PlaybackState for each test, media files, and time for the player's threads.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts each test as a new process would (no PlaybackState, no FileProvider roots of an earlier test's
     * storage), then creates the real VideoService and hands its binder to bindService, as Android would.
     */
    public static VideoService bindService() throws Exception {
        clear(PlaybackState.class, "instance");
        clear(FileProvider.class, "sCache");
        VideoService service = Robolectric.buildService(VideoService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), VideoService.class), service.onBind(null));
        return service;
    }

    /**
     * A HashMap field is emptied in place and any other field is set to null; setAccessible allows
     * non-public fields.
     */
    private static void clear(Class<?> owner, String staticField) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        if (field.getType() == HashMap.class) ((HashMap<?, ?>) field.get(null)).clear();
        else field.set(null, null);
    }

    /** Writes half a second of silent 8 kHz 16-bit mono PCM as a WAV file. */
    public static File wav(File file) throws IOException {
        file.getParentFile().mkdirs();
        // 8000 data bytes: 8000 samples per second × 2 bytes × 0.5 s.
        int bytes = 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV numbers are little-endian and DataOutputStream writes big-endian, so each number
            // is byte-reversed. The RIFF size counts everything after it: 36 header bytes plus the
            // data, 36 + 8000 = 8036.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format code 1 is PCM, followed by a channel count of 1.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // The byte rate is 8000 × 2 = 16000, then a block align of 2 bytes per frame and 16
            // bits per sample.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Lets the main looper's clock and the player's threads run until the condition holds (at most 10 s). */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, so up to 10 s of both fake and real time. The final
        // check returns false if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    public static boolean reaches(SimpleExoPlayer player, int state) throws InterruptedException {
        return runUntil(() -> player.getPlaybackState() == state);
    }
}
