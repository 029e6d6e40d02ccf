package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): only what the game calls. */
public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
