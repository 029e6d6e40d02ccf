/*
 * Keeps one interstitial loaded for the game-over placement and replaces it with a new load each
 * time it is shown.
 */
package pikachu.co.dien.connect.animal.classic.helper;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import pikachu.co.dien.connect.animal.classic.R;

/** An interstitial ad for each placement, loaded ahead and loaded again once shown. */
public class InterstitialAds {
    public enum Placement {
        GAME_OVER
    }

    private final Context context;
    private InterstitialAd gameOverAd;

    public InterstitialAds(Context context) {
        this.context = context;
        gameOverAd = load();
    }

    private InterstitialAd load() {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(context.getString(R.string.ad_unit_interstitial_game));
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    public void show(Placement placement) {
        // Every placement uses the one game-over ad. An ad that is still loading, or none at all
        // after destroy, is skipped without a retry.
        if (gameOverAd != null && gameOverAd.isLoaded()) {
            gameOverAd.show();
            gameOverAd = load();
        }
    }

    public void destroy() {
        // After this, show does nothing.
        gameOverAd = null;
    }
}
