/*
 * Gives game screens a common base: it measures play time from each resume to the following pause
 * and adds it to the stored total, loads and shows banner, interstitial and rewarded ads, and
 * shows short and long toasts. Subclasses supply the sound and restore flags and handle rewards.
 * Ads must be loaded before they are shown, because showInterstitial and showRewardAd use the ad
 * objects that loadInterstitial and loadRewardAd create, and each show starts loading the next ad.
 * Delayed shows run on the main thread through one shared handler.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import pikachu.co.dien.connect.animal.classic.board.BoardMetrics;
import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.helper.InterstitialAds;
import pikachu.co.dien.connect.animal.classic.helper.SoundManager;

import java.util.ArrayList;
import java.util.List;

/** The views, ads, sound and messages that a game screen shares. */
public abstract class BaseActivity extends Activity {
    protected AdView adView;
    protected RelativeLayout rootLayout, boardLayout;
    protected ProgressBar progressBar;
    protected ImageView backgroundImage, soundButton, effectButton;
    protected BoardView boardView;
    protected BoardMetrics boardMetrics;
    protected InterstitialAds interstitialAds;
    protected SoundManager soundManager;
    protected List<String> backgroundUrls = new ArrayList<>();
    protected boolean showInterstitialOnLoad, soundPausedByActivity;
    protected String interstitialAdUnit, rewardAdUnit;

    /**
     * It is bound to the main looper, so delayed ad shows run on the UI thread whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    /**
     * Holds the elapsed-realtime stamp of the last resume, and onPause adds the time since it to
     * the play time.
     */
    private long resumedAt;

    public abstract boolean isSoundEnabled();

    public abstract boolean isRestoring();

    public abstract void setRestoring(boolean restoring);

    protected abstract void onRewarded(RewardItem rewardItem);

    @Override
    protected void onResume() {
        super.onResume();
        // Elapsed realtime is used instead of wall time, so clock changes don't skew the measured
        // play.
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getGameData().addPlayTime(SystemClock.elapsedRealtime() - resumedAt);
    }

    /**
     * Builds a fresh preferences wrapper on each call, and all of them share the same stored
     * values.
     */
    public GamePreferences getGameData() {
        return GamePreferences.getInstance(this);
    }

    protected void logEvent(String event) {
        Log.d("gamelog", "event " + event);
    }

    /** Lets the volume keys set the music's volume. */
    protected void finishSetup() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    protected void loadBanner() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    protected void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnit);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * After delayMillis it shows the interstitial only if it has finished loading, then starts
     * loading the next one; an ad that is not ready is skipped and not retried.
     */
    protected void showInterstitial(int delayMillis, boolean onPause) {
        logEvent(onPause ? "interstitialPause" : "interstitialGameOver");
        handler.postDelayed(() -> {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                loadInterstitial();
            }
        }, delayMillis);
    }

    protected void loadRewardAd() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // Rewards reach the subclass through onRewarded.
        rewardedAd.setRewardedVideoAdListener(this::onRewarded);
        rewardedAd.loadAd(rewardAdUnit, new AdRequest.Builder().build());
    }

    /**
     * Shows the rewarded ad after delayMillis and loads a fresh one to replace it.
     */
    protected void showRewardAd(int delayMillis) {
        handler.postDelayed(() -> {
            rewardedAd.show();
            loadRewardAd();
        }, delayMillis);
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showNotice(String notice) {
        Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
    }

    /**
     * Spaces are trimmed first, so " 12 " gives 12, while "12a" gives fallback.
     */
    protected int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
