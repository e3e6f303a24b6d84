/*
 * Settings screen with a background-audio switch, a 5-column grid of ten theme colours and a
 * banner ad shown only when online. The theme index is saved at creation. If it differs on back or
 * up, FirstActivity is restarted in a cleared task, so BaseActivity.onCreate applies the new theme
 * from scratch.
 */
package com.evtezo.luaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evtezo.luaplayer.adapter.ColorAdapter;
import com.evtezo.luaplayer.customizeUI.ColorItem;
import com.evtezo.luaplayer.customizeUI.WrapContentGridLayoutManager;
import com.evtezo.luaplayer.videoUtil.AppSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    RecyclerView recyclerView;
    Switch backgroundAudioSwitch;
    AdView adView;

    AppSettings appSettings;
    ColorAdapter colorAdapter;
    int initialTheme;


    /**
     * Applies the choice to the running service first, then stores it for later sessions.
     */
    private void onBackgroundAudioToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            playback.enableBackgroundAudio();
        } else {
            playback.disableBackgroundAudio();
        }
        appSettings.setBackgroundAudioEnabled(isChecked);
    }

    /**
     * The ten indices 0..9 match the range BaseActivity.onCreate accepts and its
     * AppThemeLightBasic0..9 styles, so each item's index equals its position.
     */
    private ArrayList<ColorItem> buildColorItems() {
        ArrayList<ColorItem> colorItems = new ArrayList<>();

        colorItems.add(new ColorItem(R.color.nice_green,0));
        colorItems.add(new ColorItem(R.color.nice_pink,1));
        colorItems.add(new ColorItem(R.color.nice_pink1,2));
        colorItems.add(new ColorItem(R.color.nice_pink2,3));
        colorItems.add(new ColorItem(R.color.nice_blue,4));

        colorItems.add(new ColorItem(R.color.nice_red,5));
        colorItems.add(new ColorItem(R.color.nice_pink3,6));
        colorItems.add(new ColorItem(R.color.nice_green1,7));
        colorItems.add(new ColorItem(R.color.nice_purple,8));
        colorItems.add(new ColorItem(R.color.nice_yellow,9));

        return colorItems;
    }

    @Override
    public void onBackPressed() {

        // With an unchanged theme, this is normal back. Otherwise the whole task is cleared and
        // FirstActivity recreated, so no screen keeps the old theme.
        if(appSettings.getThemeIndex()==initialTheme){
            super.onBackPressed();
        }else {

            Intent intent=new Intent(this, FirstActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adView=findViewById(R.id.adView);

        appSettings = AppSettings.getInstance(this);
        // Snapshot compared on back and up to detect a theme change made in the grid.
        initialTheme=appSettings.getThemeIndex();


        backgroundAudioSwitch = findViewById(R.id.backgroundAudioSwitch);
        // The saved state is set before the listener is attached, so loading it does not trigger a
        // toggle.
        backgroundAudioSwitch.setChecked(appSettings.isBackgroundAudioEnabled());
        backgroundAudioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onBackgroundAudioToggled(buttonView, isChecked);
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // Offline, the ad view is removed from the layout instead of loading a request.
        if(!isNetworkAvailable(SettingsActivity.this)){

            adView.setVisibility(View.GONE);
        }

        else {

                adView.setVisibility(View.VISIBLE);
                // The request registers the device id from resources as a test device.
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.deviceId))
                        .build();
                adView.loadAd(adRequest);

        }


        recyclerView = findViewById(R.id.recyclerView);
        colorAdapter = new ColorAdapter(this);

        // Five columns, so the ten colour items fill two rows.
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this,5));
        recyclerView.setAdapter(colorAdapter);

        colorAdapter.setItems(buildColorItems());

    }



    /**
     * Unlike back, this always finishes the screen. It starts FirstActivity in a cleared task only
     * when the theme changed.
     */
    @Override
    public boolean onSupportNavigateUp() {


        if(appSettings.getThemeIndex()!=initialTheme){

            Intent intent=new Intent(this, FirstActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }


        finish();
        return true;
    }


}
