/*
 * Exercises the settings screen on a new service. It checks the colour grid of ten cells in five
 * columns, the theme index a tap saves, the background audio switch, and how leaving behaves.
 * Leaving after a change must restart the video list as a new task; leaving unchanged only
 * finishes. open drains the main looper so the grid is laid out before its children are counted.
 */
package com.evtezo.luaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.evtezo.luaplayer.videoUtil.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppSettings settings;

    @Before
    public void bind() throws Exception {
        TestHost.bindService();
        settings = AppSettings.getInstance(TestHost.app());
    }

    private SettingsActivity open() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Resolves colorPrimary from the screen's theme with references followed, so value.data holds
     * the final colour.
     */
    private static int primaryColor(Activity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void aChosenColourRestartsFromTheListInItsTheme() {
        SettingsActivity screen = open();
        assertEquals(10, screen.recyclerView.getChildCount());
        assertEquals(5, ((GridLayoutManager) screen.recyclerView.getLayoutManager()).getSpanCount());
        // Child 4 saves theme index 4, and the reopened screen below must show that theme as
        // nice_blue.
        screen.recyclerView.getChildAt(4).performClick();
        assertEquals(4, settings.getThemeIndex());

        screen.onBackPressed();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags must be set, so the restart clears the old task and rebuilds the list in the
        // new theme.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(screen.isFinishing());

        SettingsActivity again = open();
        assertEquals(ContextCompat.getColor(again, R.color.nice_blue), primaryColor(again));
        // A second change, left by the up arrow instead of back, also restarts the list.
        again.recyclerView.getChildAt(7).performClick();
        again.onSupportNavigateUp();
        assertEquals(FirstActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingUnchangedJustFinishes() {
        // With no active network, the screen is expected to hide its ad view.
        shadowOf(TestHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SettingsActivity screen = open();
        assertEquals(View.GONE, screen.adView.getVisibility());
        screen.onBackPressed();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());

        screen = open();
        screen.onSupportNavigateUp();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchSavesBackgroundAudioAndAnUnknownThemeFallsBackToTheFirst() {
        // 12 is outside the theme indices, and the screen must fall back to nice_green.
        settings.setThemeIndex(12);
        SettingsActivity screen = open();
        assertEquals(ContextCompat.getColor(screen, R.color.nice_green), primaryColor(screen));
        screen.backgroundAudioSwitch.performClick();
        assertTrue(settings.isBackgroundPlayEnabled());
    }
}
