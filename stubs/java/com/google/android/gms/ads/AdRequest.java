// Stand-in for the Google Mobile Ads AdRequest (the ads library is not served by any registry here); nothing is ever sent with it.
package com.google.android.gms.ads;

public class AdRequest {

    /** The name under which callers ask for test ads on an emulator. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static class Builder {

        /** Test devices matter only to a real ad service, which is not rebuilt: the id is dropped. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
