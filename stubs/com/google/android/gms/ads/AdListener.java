package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener; the stand-in ads never call it.
 */
public abstract class AdListener {

    /**
     * The SDK listener has more callbacks; only this exists here.
     */
    public void onAdClosed() {
    }
}
