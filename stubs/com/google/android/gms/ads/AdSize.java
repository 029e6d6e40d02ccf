package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): only what the game calls. */
public final class AdSize {
    /**
     * Has no width or height here, unlike the SDK constant.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
