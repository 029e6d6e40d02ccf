package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): a rewarded ad that, once shown,
 * reports a reward of {@link #AMOUNT} to its listener.
 */
public final class RewardedVideoAd {
    public static final int AMOUNT = 3;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // Only onRewarded is called, and at once. The SDK also reports opening and closing.
            listener.onRewarded(() -> AMOUNT);
        }
    }
}
