package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the Google Mobile Ads SDK (not served, ads are not rebuilt): only what the game calls. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size is ignored here, while the SDK's AdView keeps it.
     */
    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Shows a plain grey banner in place of an ad. */
    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFBDBDBD);
    }
}
