/*
 * Splash screen that starts loading an interstitial ad, then waits 3000 ms. After the wait, it
 * checks write-storage permission from Android M, requesting it with code 101 when missing. A
 * grant opens FirstActivity; a denial closes the app screen. openFirstActivity starts the next
 * screen, finishes this one and shows the ad only if it has loaded by then.
 */
package com.evtezo.luaplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends BaseActivity {

    InterstitialAd interstitialAd;

    /**
     * Creates the ad only once. After each close, it loads a fresh ad with a test-device request,
     * so a later show can find one ready.
     */
    private void loadInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.intra_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.deviceId)).build());
                }

            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadInterstitialAd();


        //Initializing a new handler to start the next activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the delayed work if the screen was destroyed during the 3000 ms, for
                // example by pressing back. isDestroyed exists only from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    } else {
                        openFirstActivity();
                    }
                } else {
                    // Storage permission is granted at install time before Android M
                    openFirstActivity();
                }
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super forwards the result to VideoUtils first.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // grantResults can be empty when the request is interrupted, which is treated like
                // a denial. On a grant, the permission is checked again and asked for once more if
                // still missing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    } else {
                        openFirstActivity();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Returns true only when an ad exists and isLoaded() reports true; otherwise returns false and shows
     * nothing.
     */
    public boolean showInterstitialIfLoaded() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    public void openFirstActivity() {

         Intent intent=new Intent(SplashActivity.this, FirstActivity.class);
        startActivity(intent);
        finish();
        // Called after startActivity and finish, so a loaded ad appears over FirstActivity.
        // Without a loaded ad, the switch happens with no ad.
        showInterstitialIfLoaded();


    }

}
