package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK, which no registry serves here: there is no ad service to set up.
 */
public class MobileAds {

    /**
     * Ignores both arguments; the SDK starts its ad service.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
