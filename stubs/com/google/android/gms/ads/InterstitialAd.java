package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): only what the game calls. */
public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Counts as loaded at once. The SDK loads over the network first.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("ads", "interstitial " + adUnitId);
        loaded = false;
    }
}
