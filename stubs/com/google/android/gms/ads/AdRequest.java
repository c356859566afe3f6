/*
 * Stand-in for the Google Mobile Ads AdRequest (ads are not rebuilt here): an empty request
 * built from the test device ids.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
