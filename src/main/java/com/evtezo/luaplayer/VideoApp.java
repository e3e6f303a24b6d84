/*
 * Sets up the application: MultiDex is installed in attachBaseContext, before onCreate. onCreate
 * then stores the running instance, initialises VideoUtils with it, and starts the Mobile Ads SDK
 * with the app id from resources.
 */
package com.evtezo.luaplayer;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.evtezo.luaplayer.videoUtil.VideoUtils;
import com.google.android.gms.ads.MobileAds;

public class VideoApp extends Application {

    private static VideoApp instance = new VideoApp();
    private String licenseKey = "YOUR_BASE64_LICENSE_KEY";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VideoUtils.init(this);
        MobileAds.initialize(this, getString(R.string.app_id));
    }
}
