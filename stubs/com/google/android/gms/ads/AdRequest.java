package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's request: it carries nothing, as no ad is ever served.
 */
public class AdRequest {

    public static class Builder {

        /**
         * The id is ignored; the SDK marks that device for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
