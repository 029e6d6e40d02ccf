package com.google.android.gms.ads.reward;

/** Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): only what the game calls. */
public interface RewardedVideoAdListener {
    /**
     * The SDK's listener has more callbacks.
     */
    void onRewarded(RewardItem reward);
}
