/*
 * Wraps one private SharedPreferences file named game, which holds settings, counters, per-mode
 * progress and a cached copy of the last save. Each getter supplies its own default, so a missing
 * key reads as that default. Each setter applies its change in memory at once and writes it to
 * disk in the background. The first wrapper ever built stamps the first-start time that
 * getUsageTime measures from.
 */
package pikachu.co.dien.connect.animal.classic.data;

import android.content.Context;
import android.content.SharedPreferences;

import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.model.SavedGame;

/**
 * The game's settings and counters. The remote-config-like settings (ad units, pause ad, exit text,
 * backgrounds, style, extras, level data) are read here with plain defaults; nothing in the app writes them.
 */
public class GamePreferences {
    private final SharedPreferences prefs;

    private GamePreferences(Context context) {
        prefs = context.getSharedPreferences("game", Context.MODE_PRIVATE);
        // Written only when absent, so the stamp keeps the very first start.
        if (!prefs.contains("firstStart")) {
            prefs.edit().putLong("firstStart", System.currentTimeMillis()).apply();
        }
    }

    public static GamePreferences getInstance(Context context) {
        // Every call makes a new wrapper, and all of them read and write the same file.
        return new GamePreferences(context);
    }

    public String getGameMode() {
        // An unset mode reads as HARD_MODE.
        return prefs.getString("gameMode", "HARD_MODE");
    }

    public void setGameMode(String mode) {
        prefs.edit().putString("gameMode", mode).apply();
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound", true);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("sound", enabled).apply();
    }

    public boolean isEffectEnabled() {
        return prefs.getBoolean("effect", true);
    }

    public void setEffectEnabled(boolean enabled) {
        prefs.edit().putBoolean("effect", enabled).apply();
    }

    public int getHelpCount() {
        return prefs.getInt("helpCount", 0);
    }

    public void setHelpCount(int count) {
        prefs.edit().putInt("helpCount", count).apply();
    }

    public int getResurrections() {
        // A fresh install starts with one resurrection.
        return prefs.getInt("resurrections", 1);
    }

    public void addResurrections(int amount) {
        // Adds to the stored count, so a negative amount lowers it.
        prefs.edit().putInt("resurrections", getResurrections() + amount).apply();
    }

    public boolean useRemoteAdUnits() {
        return prefs.getBoolean("useRemoteAdUnits", false);
    }

    public String getBannerAdUnit() {
        return prefs.getString("bannerAdUnit", "banner-game");
    }

    public String getInterstitialAdUnit() {
        return prefs.getString("interstitialAdUnit", "interstitial-game");
    }

    public String getRewardAdUnit() {
        return prefs.getString("rewardAdUnit", "reward-game");
    }

    public boolean isAdOnPauseEnabled() {
        return prefs.getBoolean("adOnPause", true);
    }

    public boolean isExitContentHidden() {
        return prefs.getBoolean("hideExitContent", false);
    }

    public boolean isExtrasEnabled() {
        return prefs.getBoolean("extras", true);
    }

    public boolean isBackgroundEnabled() {
        return prefs.getBoolean("background", false);
    }

    /** Seconds since the first start during which backgrounds may show. */
    public int getBackgroundDuration() {
        // Thirty days, counted in seconds.
        return prefs.getInt("backgroundDuration", 30 * 24 * 3600);
    }

    /** Level thresholds (hard, medium, easy, very easy), play seconds, path prefix, first and last index. */
    public String getBackgroundConfig() {
        // The fields are dash-separated, and the default's fields follow the order above.
        return prefs.getString("backgroundConfig", "4-6-8-10-200000-bg-1-36");
    }

    public String getIconBackgroundConfig() {
        // Falls back to the background config when unset.
        return prefs.getString("iconBackgroundConfig", getBackgroundConfig());
    }

    public String getStyle() {
        return prefs.getString("style", "card");
    }

    /** Different card kinds that a level deals. */
    public int getLevelData(String mode, int level) {
        // Keyed per mode and level, for example levelData_EASY_MODE_3, and an unset key gives all
        // twelve kinds.
        return prefs.getInt("levelData_" + mode + "_" + level, BoardView.CARDS.length);
    }

    public long getUsageTime() {
        // Gives milliseconds since the first start, and the constructor has always stored the
        // stamp by this point.
        return System.currentTimeMillis() - prefs.getLong("firstStart", 0);
    }

    public long getPlayTime() {
        return prefs.getLong("playTime", 0);
    }

    public void addPlayTime(long millis) {
        // Accumulates milliseconds of play.
        prefs.edit().putLong("playTime", getPlayTime() + millis).apply();
    }

    public void setCurrentLevel(String mode, int level) {
        // Always stores the current level, but raises the reached level only when the new level
        // passes it: with reached 5, setting 3 leaves it at 5, and setting 7 makes it 7.
        SharedPreferences.Editor editor = prefs.edit().putInt("level_" + mode, level);
        if (level > getReachedLevel(mode)) {
            editor.putInt("reached_" + mode, level);
        }
        editor.apply();
    }

    public int getReachedLevel(String mode) {
        // Stays 0 until a level of this mode is stored.
        return prefs.getInt("reached_" + mode, 0);
    }

    public void setLastScore(String mode, int score) {
        prefs.edit().putInt("lastScore_" + mode, score).apply();
    }

    public void setCardWidth(int width) {
        prefs.edit().putInt("cardWidth", width).apply();
    }

    public void setCardHeight(int height) {
        prefs.edit().putInt("cardHeight", height).apply();
    }

    /** Keeps a copy of the last saved game beside the database. */
    public void cacheSavedGame(SavedGame game) {
        // Fields are separated by spaces with the matrix last, since the matrix text has spaces of
        // its own and the earlier fields keep fixed places.
        prefs.edit().putString("cachedGame", game.gameMode + " " + game.level + " " + game.score + " "
                + game.help + " " + game.time + " " + game.matrix).apply();
    }
}
