/*
 * Runs one play session of a tile-matching board. It reads an optional saved game from the
 * launching intent and picks board dimensions from the stored game mode. Once the board layout has
 * been measured, it builds a BoardView for the current level and starts a background countdown
 * that drives the progress bar and ends in the game-over panel. Score, level, undo and help counts
 * live here and change through callbacks such as addScore and the decrement methods. One reusable
 * yes/no panel serves the replay, exit and rewarded-ad prompts through pendingAction, and progress
 * is written to a cache file and a SavedGameStore row on exit and whenever the activity stops.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import pikachu.co.dien.connect.animal.classic.AppConfig;
import pikachu.co.dien.connect.animal.classic.CrashLogger;
import pikachu.co.dien.connect.animal.classic.GameUtils;
import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.board.BoardMetrics;
import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.data.SavedGameStore;
import pikachu.co.dien.connect.animal.classic.data.ScoreStore;
import pikachu.co.dien.connect.animal.classic.helper.InterstitialAds;
import pikachu.co.dien.connect.animal.classic.helper.SoundManager;
import pikachu.co.dien.connect.animal.classic.model.SavedGame;

import info.hoang8f.widget.FButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class GameActivity extends BaseActivity {
    /**
     * These are static, so they outlive a single instance of this activity within the process.
     * prepareBoard and loadGameMode treat zero as meaning not yet set.
     */
    private static int rows, columns;
    /**
     * Filled by prepareBoard from the measured width of the board layout and passed to every
     * BoardView built afterwards.
     */
    private static int boardWidth;

    private int level;
    private String gameMode;
    private boolean matrixLoaded, exiting, restarting;
    private boolean restoring;
    /**
     * Long.MIN_VALUE means no database row is known yet. autoSave replaces it with the id that
     * insert returns, so later saves update that row instead of adding new ones.
     */
    private long savedId = Long.MIN_VALUE;
    /**
     * Bundle handed over under SaveActivity's simple name. The keys read are id, score, level,
     * time, help and matrix, and an empty bundle is treated as no saved game.
     */
    private Bundle savedGame;
    /**
     * undoCount is recomputed per level in refreshLevel. helpCount is loaded from and written back
     * to GamePreferences, so it carries across sessions.
     */
    private int undoCount, helpCount;

    private View gameOverView, yesNoView, giftView;
    private ImageView pauseButton;
    private TextView scoreText, levelText, pauseText, helpText;

    private KonfettiView konfettiView;
    private List<Integer> confettiColors = new ArrayList<>();
    /**
     * Levels that trigger confetti in celebrateMilestone. Any multiple of 25 also qualifies, even
     * when it is not in this list.
     */
    private int[] milestoneLevels = new int[]{2, 10, 18, 25, 31, 36, 40, 46, 55, 61, 66, 70, 100};

    private Animation scoreAnimation;
    private int score;
    /**
     * Set to false only while pauseIfPlaying clicks the pause button itself, so pauseGame can skip
     * the pause interstitial for pauses the user did not ask for.
     */
    private boolean clickable = true;

    /**
     * At most one countdown should be running; startCountdown stops the previous task before it
     * creates a new one.
     */
    private CountdownTask countdownTask;
    /**
     * Set before showYesNoDialog is called and read twice: once to fill in the panel text, and
     * again when yes is tapped to choose the action.
     */
    private DialogAction pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.game_view);
        // Clears the static lock on BoardView so a new board starts out accepting input.
        BoardView.locked = false;
        savedGame = getIntent().getBundleExtra(SaveActivity.class.getSimpleName());
        if (savedGame != null && savedGame.isEmpty()) {
            savedGame = null;
        }
        // While this stays true, startLevel takes the saved time and refreshLevel takes the saved
        // undo count instead of fresh values.
        restoring = savedGame != null;
        if (restoring) {
            // The stored id is an int widened to long. A value of -2 is mapped back to no row, so
            // the next save inserts a new one.
            savedId = savedGame.getInt("id");
            if (savedId == -2) {
                savedId = Long.MIN_VALUE;
                logEvent("bugamhai");
            }
            score = savedGame.getInt("score");
            level = savedGame.getInt("level");
        }
        // Must run before startLevel, because the static rows and columns it sets are needed to
        // build the board.
        loadGameMode();
        bindViews();
        initAds();
        // Posted so it runs after layout, when boardLayout has a real width and height for
        // prepareBoard. With no saved game, level is still 0, and startLevel turns that into level
        // 1.
        boardLayout.post(() -> startLevel(level));

        showInterstitialOnLoad = false;

        finishSetup();

        if (!StartActivity.extrasEnabled) {
            effectButton.setVisibility(View.GONE);
        }

        if (!AppConfig.giftEnabled) {
            findViewById(R.id.imgGift).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        try {
            if (giftView != null && giftView.isSelected()) {
                giftView.setSelected(false);
                final int amount = 1;
                GamePreferences.getInstance(this).addResurrections(amount);
                showMessage(String.format(getString(R.string.game_view_ads_receive_resurrect), amount));
                TextView amountResurrection = gameOverView.findViewById(R.id.game_over_amount_resurect);
                amountResurrection.setText(String.format(getString(R.string.reward_resurrect), amount));
            } else {
                Random random = new Random();
                // Negating nextBoolean still gives even odds; true selects the resurrection
                // branch.
                boolean isResurrect = !random.nextBoolean();
                String reward;
                if (isResurrect) {
                    final int amount = 1;
                    GamePreferences.getInstance(this).addResurrections(amount);
                    reward = String.format(getString(R.string.game_view_ads_receive_resurrect), amount);
                } else {
                    int amount = random.nextInt(rewardItem.getAmount()) + 1;
                    helpCount += amount;
                    reward = String.format(getString(R.string.game_view_ads_receive_free_help), amount);
                    updateHelpText();
                }
                showMessage(reward);
            }
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Chooses each ad unit from resources, or from remote values when GamePreferences asks for
     * them, and loads the banner, interstitial and rewarded ads. It then sets up sound from the
     * saved toggles and reads the saved help count.
     */
    private void initAds() {

        //region Banner
        adView = findViewById(R.id.av_banner);
        if (GamePreferences.getInstance(this).useRemoteAdUnits()) {
            try {
                AdView newAd = new AdView(this);
                newAd.setAdSize(AdSize.SMART_BANNER);
                newAd.setAdUnitId(GamePreferences.getInstance(this).getBannerAdUnit());

                //Replace the banner from the layout with a hidden one built in code
                RelativeLayout.LayoutParams currentLayout = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                // The replacement banner takes the old view's index and RelativeLayout params, so
                // any views positioned relative to it keep their place.
                int currentView = rootLayout.indexOfChild(adView);
                rootLayout.removeView(adView);
                rootLayout.addView(newAd, currentView, currentLayout);
                // The banner starts hidden, and setPlayingViewsVisible shows it only while the
                // game is paused.
                newAd.setVisibility(View.GONE);

                adView = newAd;
                Log.d("gamelog", "init AdView by code");
            } catch (Exception e) {
                CrashLogger.log(e);
            }
        }
        loadBanner();
        //endregion

        //region Interstitial
        interstitialAdUnit = getResources().getString(R.string.ad_unit_interstitial_game);
        if (GamePreferences.getInstance(this).useRemoteAdUnits()) {
            interstitialAdUnit = GamePreferences.getInstance(this).getInterstitialAdUnit();
        }
        loadInterstitial();
        //endregion

        //region Reward
        rewardAdUnit = getString(R.string.ad_unit_reward_game);
        if (GamePreferences.getInstance(this).useRemoteAdUnits()) {
            rewardAdUnit = GamePreferences.getInstance(this).getRewardAdUnit();
        }
        loadRewardAd();
        //endregion

        interstitialAds = new InterstitialAds(this);
        soundManager = new SoundManager(this);

        // Uses performClick rather than setSelected, so the button's click handling also runs and
        // its selected state and icon change together.
        if (!GamePreferences.getInstance(this).isSoundEnabled()) {
            //Turn off the tap sound
            soundButton.performClick();
        }
        // A selected effect button means effects are off; onStop saves the negation of this state.
        if (GamePreferences.getInstance(this).isEffectEnabled()) {
            soundManager.play();
        } else {
            Picasso.with(this).load(R.drawable.soundeffectmute).into(effectButton);
            effectButton.setSelected(true);
        }

        helpCount = GamePreferences.getInstance(this).getHelpCount();
        if (StartActivity.extrasEnabled) {
            // Background images load only when extras are enabled; otherwise backgroundUrls stays
            // empty and refreshLevel leaves the background untouched.
            loadBackgroundImages();
        }
    }

    /**
     * Applies three gates in order, logging the first one that fails. The config is a
     * hyphen-separated string of eight fields: level thresholds for the hard, medium, easy and
     * very easy modes, a play-time threshold, a path prefix, and the first and last image index.
     * Each numeric field is read through toInt with a default beside it. A config with fewer than
     * eight fields throws, and the catch logs it, leaving no backgrounds.
     */
    private void loadBackgroundImages() {
        try {
            boolean isBackgroundEnabled = getGameData().isBackgroundEnabled();

            // Disabled backgrounds
            if (!isBackgroundEnabled || (getGameData().getUsageTime() >= (getGameData().getBackgroundDuration() * 1000L))) {
                logEvent("hideBackground1");
                return;
            }

            String backgroundConfig = getGameData().getBackgroundConfig();
            // The icon style reads its own config string; every other style uses the general one.
            String config = getGameData().getStyle().equals("icon") ? getGameData().getIconBackgroundConfig() : backgroundConfig;
            String[] configFields = config.split("-");

            // Reaching the threshold in any one mode is enough. For example, hard level 4 passes
            // even if no other mode has been played.
            boolean showBackground = (getGameData().getReachedLevel("HARD_MODE") >= toInt(configFields[0], 4))
                    || (getGameData().getReachedLevel("MEDIUM_MODE") >= toInt(configFields[1], 6))
                    || (getGameData().getReachedLevel("EASY_MODE") >= toInt(configFields[2], 8))
                    || (getGameData().getReachedLevel("VERY_EASY_MODE") >= toInt(configFields[3], 10));
            if (!showBackground) {
                logEvent("hideBackground2");
                return;
            }

            // Play time must be strictly above the fifth field times 1000; the default is 200000
            // before scaling.
            if (getGameData().getPlayTime() <= (toInt(configFields[4], 200000) * 1000L)) {
                logEvent("hideBackground3");
                return;
            }

            String pathPrefix = configFields[5];
            int start = toInt(configFields[6], 1);
            int end = toInt(configFields[7], 36);

            // Adds one URL per index from start to end, both included, so the defaults of 1 and 36
            // give 36 images. Even and odd indices go to two different hosts, and each file name
            // is the prefix, then the index, then .jpg.
            for (int i = start; i <= end; i++) {
                backgroundUrls.add("https://" + (i % 2 == 0 ? "gamelog" : "artfiles") + ".example/" + (pathPrefix + i + ".jpg"));
            }

            logEvent("showBackground");
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Lazy and idempotent: the emptiness check stops the eight colours from being added again on
     * later milestones.
     */
    private void initConfettiColors() {
        if (konfettiView == null) {
            konfettiView = findViewById(R.id.viewKonfetti);
        }
        if (confettiColors.isEmpty()) {
            confettiColors.add(getResources().getColor(R.color.win1));
            confettiColors.add(getResources().getColor(R.color.win2));
            confettiColors.add(getResources().getColor(R.color.win3));
            confettiColors.add(getResources().getColor(R.color.win4));
            confettiColors.add(getResources().getColor(R.color.win5));
            confettiColors.add(getResources().getColor(R.color.win6));
            confettiColors.add(getResources().getColor(R.color.win7));
            confettiColors.add(getResources().getColor(R.color.win8));
        }
    }

    /**
     * Pauses only when play is active and no game-over panel is showing. clickable is dropped
     * around the click so that pauseGame shows no interstitial for this automatic pause.
     */
    private void pauseIfPlaying() {
        if (!pauseButton.isSelected() && (gameOverView == null || gameOverView.getVisibility() == View.GONE)) {
            clickable = false;
            pauseButton.performClick();
            clickable = true;
        }
    }

    /**
     * The progress bar's current value is the authoritative remaining time, in countdown units.
     * The fallback is a full level's time, which assumes nothing has elapsed.
     */
    private int getTimeLeft() {
        if (progressBar == null) {
            //Just in case
            return GameUtils.getLevelTime(level, gameMode) * 10;
        }
        return progressBar.getProgress();
    }

    /**
     * Runs on the exit path just before finish. A game still at score 0 on level 1 is not saved.
     * The cache file is written first, then the database row is updated, and if that update fails
     * a new row is inserted. The id of such a row is not kept, unlike in autoSave.
     */
    private void saveGame() {
        Log.d("gamelog", "saveGame");
        logEvent("saveGame");
        if (score == 0 && level == 1) {
            Log.d("gamelog", "return");
            logEvent("saveGameScoreZero");
            return;
        }
        try {
            String matrix = boardView.getMatrixBoard();
            int timeLeft = getTimeLeft();

            //region Save to cache file
            try {
                // Has its own try block, so a failed cache write still lets the database save go
                // ahead.
                getGameData().cacheSavedGame(new SavedGame(score, gameMode, level, matrix, undoCount, timeLeft));
            } catch (Exception e) {
                CrashLogger.log(e);
            }
            //endregion
            SavedGameStore store = new SavedGameStore(this);
            if (savedId != Long.MIN_VALUE) {
                Log.d("gamelog", "saveGameUpdate, id = " + savedId);
                if (!store.update(score, level, matrix, undoCount, timeLeft, savedId)) {
                    logEvent("saveGameUpdateError");
                    // An insert result of -1 is treated as failure and only logged.
                    if (store.insert(score, gameMode, level, matrix, undoCount, timeLeft) == -1) {
                        logEvent("saveGameUpdateErrorSaveError");
                    }
                }
            } else {
                if (store.insert(score, gameMode, level, matrix, undoCount, timeLeft) == -1) {
                    logEvent("saveGameSaveError");
                }
            }
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // exiting is set by the exit path, so a closing game is neither paused nor has its sound
        // state recorded. soundPausedByActivity marks sound that was stopped here, so onResume
        // restarts only that sound and not sound the player muted.
        if (!exiting) {
            pauseIfPlaying();
            if (soundManager.isPlaying()) {
                soundPausedByActivity = true;
                soundManager.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (soundPausedByActivity) {
            soundPausedByActivity = false;
            soundManager.play();
        }
    }

    /**
     * Persists the help count and both toggles before autoSave. A selected button means muted, so
     * the stored flags are the negation of that state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GamePreferences.getInstance(this).setHelpCount(helpCount);
        if (soundButton != null) {
            GamePreferences.getInstance(this).setSoundEnabled(!soundButton.isSelected());
        }
        if (effectButton != null) {
            GamePreferences.getInstance(this).setEffectEnabled(!effectButton.isSelected());
        }
        autoSave();
    }

    /**
     * Runs from onStop, so it can be called many times per session. It keeps the id from insert in
     * savedId so later stops update that row. When an update fails, the fallback insert's id
     * replaces savedId. It does nothing once exiting is set, because the exit path has already
     * called saveGame.
     */
    public void autoSave() {
        if (exiting) {
            return;
        }
        Log.d("gamelog", "autoSave: " + level);
        logEvent("autoSave");
        if (score == 0 && level == 1) {
            Log.d("gamelog", "return");
            logEvent("autoSaveScoreZero");
            return;
        }
        try {
            String matrix = boardView.getMatrixBoard();
            int timeLeft = getTimeLeft();

            //region Save to cache file
            try {
                getGameData().cacheSavedGame(new SavedGame(score, gameMode, level, matrix, undoCount, timeLeft));
            } catch (Exception e) {
                CrashLogger.log(e);
            }
            //endregion
            SavedGameStore store = new SavedGameStore(this);
            if (savedId != Long.MIN_VALUE) {
                Log.d("gamelog", "autoSaveUpdate, id = " + savedId);
                if (!store.update(score, level, matrix, undoCount, timeLeft, savedId)) {
                    logEvent("autoSaveUpdateError");
                    long id = store.insert(score, gameMode, level, matrix, undoCount, timeLeft);
                    if (id == -1) {
                        logEvent("autoSaveUpdateErrorSaveError");
                    } else {
                        savedId = id;
                    }
                }
            } else {
                long id = store.insert(score, gameMode, level, matrix, undoCount, timeLeft);
                Log.d("gamelog", "autoSaveSaveNew, id = " + id);
                if (id == -1) {
                    logEvent("autoSaveSaveError");
                    return;
                }
                savedId = id;
            }
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }


    /**
     * Shows the paused views and stops the countdown; the progress bar keeps the last published
     * value. The interstitial appears only for user-initiated pauses, and only when remote
     * settings enable it.
     */
    private void pauseGame() {
        try {
            logEvent("pause");
            setPlayingViewsVisible(true);
            if (countdownTask != null) {
                countdownTask.stop();
            }
            if (clickable && GamePreferences.getInstance(this).isAdOnPauseEnabled()) {
                showInterstitial(2500, true);
            }
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    private void resumeGame() {
        try {
            logEvent("play");
            setPlayingViewsVisible(false);
            // Restarts a fresh task from the progress bar's value, which continues the time left
            // when the game was paused.
            startCountdown(getTimeLeft());
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Records the score before it is reduced, then subtracts 20 points per hint used on this
     * board, never going below zero. A score of 150 with 3 hints drops to 90; 30 with 2 hints
     * would be -10 and becomes 0. Calling startLevel with the unchanged level takes its replay
     * branch. restarting tells refreshLevel to keep the current undo count.
     */
    private void restartGame() {
        restarting = true;
        saveScore();
        if (gameOverView != null) {
            gameOverView.setVisibility(View.GONE);
        }
        score -= boardView.getUsedHints() * 20;
        if (score < 0) {
            score = 0;
        }
        startLevel(level);
    }

    enum DialogAction {
        REWARD, REPLAY, EXIT_GAME
    }

    @SuppressLint("StaticFieldLeak")
    class CountdownTask extends AsyncTask<Void, Integer, Void> {
        private int timeLeft;
        private boolean running = true;

        CountdownTask(int timeLeft) {
            this.timeLeft = timeLeft;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (running && timeLeft >= 0) {
                SystemClock.sleep(300);
                timeLeft -= 3;
                publishProgress(timeLeft);
            }
            return null;
        }

        /**
         * Besides ending the loop, this stops onPostExecute from showing the game-over panel,
         * which is how pausing, restarting and onDestroy avoid a stale game over.
         */
        void stop() {
            running = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (running) {
                showGameOver();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (progressBar != null) {
                // Clamps the final negative tick to zero so the bar never receives a negative
                // progress.
                progressBar.setProgress(values[0] >= 0 ? values[0] : 0);
            }
        }
    }

    /**
     * true means paused: the banner and pause text appear, and the board and background image are
     * hidden. Hiding the board also stops tiles from being seen while the clock is stopped.
     */
    private void setPlayingViewsVisible(boolean paused) {
        if (adView != null) {
            adView.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
        if (pauseText != null) {
            pauseText.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
        if (boardView != null) {
            boardView.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
    }

    private void saveScore() {
        logEvent("saveScore");
        // Adds an entry to the score store and also keeps the score as the last one for the
        // current mode.
        ScoreStore.getInstance(this).addScore(score, level, gameMode);
        GamePreferences.getInstance(this).setLastScore(gameMode, score);
    }

    /**
     * Each call first hides every optional section and then shows only those for pendingAction, so
     * content from an earlier prompt never lingers. Listeners are attached only the first time.
     * The yes listener reads pendingAction when it is tapped, so one listener serves all three
     * actions.
     */
    private void showYesNoDialog() {
        try {
            if (yesNoView == null) {
                yesNoView = findViewById(R.id.game_view_yes_no);
            }

            yesNoView.setVisibility(View.VISIBLE);
            TextView yesText = yesNoView.findViewById(R.id.game_view_yes_no_yes);
            yesText.setText(R.string.game_yes);
            yesNoView.findViewById(R.id.game_view_yes_no_reward_content).setVisibility(View.GONE);
            yesNoView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.GONE);
            yesNoView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.GONE);
            String title = "";
            switch (pendingAction) {
                case REWARD:
                    title = getString(R.string.game_view_ads_content);
                    yesNoView.findViewById(R.id.game_view_yes_no_reward_content).setVisibility(View.VISIBLE);
                    yesText.setText(R.string.game_view_ads_ok);
                    break;
                case REPLAY:
                    title = getString(R.string.game_replay_title);
                    break;
                case EXIT_GAME:
                    title = getString(R.string.game_exit_title);

                    // The lower exit section appears only when there is a score to lose.
                    if (score == 0) {
                        yesNoView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.GONE);
                    } else {
                        yesNoView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.VISIBLE);
                    }

                    if (GamePreferences.getInstance(this).isExitContentHidden()) {
                        yesNoView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.GONE);
                    } else {
                        yesNoView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.VISIBLE);
                    }
                    yesText.setText(R.string.game_exit);
                    break;
            }
            TextView titleText = yesNoView.findViewById(R.id.game_view_yes_no_title);
            titleText.setText(title);

            // The selected flag marks that the listeners are already attached; later calls only
            // refresh the text and sections.
            if (yesNoView.isSelected()) {
                return;
            }

            FButton noButton = yesNoView.findViewById(R.id.game_view_yes_no_no);
            GameUtils.styleButton(noButton, "");
            noButton.setOnClickListener((View v) -> {
                yesNoView.setVisibility(View.GONE);
            });

            FButton yesButton = yesNoView.findViewById(R.id.game_view_yes_no_yes);
            GameUtils.styleButton(yesButton, "");
            yesButton.setOnClickListener((View v) -> {
                yesNoView.setVisibility(View.GONE);
                switch (pendingAction) {
                    case REWARD:
                        showRewardAd(2500);
                        break;
                    case REPLAY:
                        restartGame();
                        break;
                    case EXIT_GAME:
                        // exiting is set before finish, so the onPause and onStop that follow do
                        // not pause the game or autosave over the save made here.
                        exiting = true;
                        saveScore();
                        saveGame();
                        finish();
                        break;
                }
            });

            yesNoView.setSelected(true);
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    @Override
    public void onBackPressed() {
        if (gameOverView != null && gameOverView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (yesNoView != null && yesNoView.getVisibility() == View.VISIBLE) {
            yesNoView.setVisibility(View.GONE);
            return;
        }
        onClickExit(null);
    }

    @Override
    protected void onDestroy() {
        // Stopping the task ensures its onPostExecute cannot try to show the game-over panel on a
        // destroyed activity.
        if (countdownTask != null) {
            countdownTask.stop();
        }
        if (interstitialAds != null) {
            interstitialAds.destroy();
        }
        if (soundManager != null) {
            soundManager.release();
        }
        super.onDestroy();
    }

    /**
     * Looks up the views shared with the base activity. A long press on help shows the current
     * resurrection count instead of a hint.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        boardLayout = findViewById(R.id.layout_board);
        levelText = findViewById(R.id.textLevel);
        progressBar = findViewById(R.id.progressBar);
        scoreText = findViewById(R.id.textScore);
        backgroundImage = findViewById(R.id.imgBackground);
        pauseButton = findViewById(R.id.imgPause);
        soundButton = findViewById(R.id.imgSound);
        effectButton = findViewById(R.id.imgEffect);
        View helpButton = findViewById(R.id.imgHelp);
        helpButton.setOnLongClickListener(view -> {
            showNotice(String.format(getString(R.string.reward_resurrect), GamePreferences.getInstance(this).getResurrections()));
            return true;
        });
        pauseText = findViewById(R.id.textPause);
        helpText = findViewById(R.id.textHelp);
    }

    @Override
    public boolean isRestoring() {
        return restoring;
    }

    @Override
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    /**
     * The score animation is loaded once and reused for every gain.
     */
    public void addScore(int amount) {
        score += amount;
        updateScore();
        try {
            if (scoreAnimation == null) {
                scoreAnimation = AnimationUtils.loadAnimation(this, R.anim.game_score);
            }
            scoreText.startAnimation(scoreAnimation);
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    public void updateScore() {
        Log.d("gamelog", "setScore");
        if (scoreText != null) {
            scoreText.setText(String.valueOf(score));
        }
    }

    public int getHelpCount() {
        return helpCount;
    }

    public int getUndoCount() {
        return undoCount;
    }

    /**
     * Returns an empty string when there is no saved bundle, which detectModeFromMatrix then
     * splits into a single token.
     */
    public String getMatrix() {
        try {
            return savedGame.getString("matrix");
        } catch (Exception e) {
            //NPE, oh no.
            CrashLogger.log(e);
            return "";
        }
    }

    /**
     * Called from outside this class; any failure while loading the animation is logged rather
     * than thrown.
     */
    public void playGiftAnimation() {
        try {
            findViewById(R.id.imgGift).startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Handles three cases. Restoring keeps the saved level and score. A level of 0 or a different
     * level starts that level, with 0 becoming 1. The current level again counts as a replay. The
     * bar's maximum is always the full level time times 10, but a restored game starts from its
     * saved time. A new BoardView replaces the old one on every call, while prepareBoard only
     * computes metrics until they are valid.
     */
    public void startLevel(int forcedLevel) {
        if (restoring) {
            Log.d("gamelog", "Continue game ...");
            updateScore();
        } else {
            if (forcedLevel == 0 || this.level != forcedLevel) {
                //Next level.
                if (forcedLevel == 0) {
                    forcedLevel = 1;
                    updateScore();
                }
                Log.d("gamelog", "New level: " + forcedLevel);
                this.level = forcedLevel;
            } else {
                //Same level
                Log.d("gamelog", "Replay level: " + forcedLevel);
                updateScore();
            }
            logEvent("initBoard");
        }
        refreshLevel();

        GamePreferences.getInstance(this).setCurrentLevel(gameMode, this.level);
        int timeLeft = GameUtils.getLevelTime(this.level, gameMode) * 10;
        this.progressBar.setMax(timeLeft);

        // restoring is not cleared here; it changes only through setRestoring or
        // detectModeFromMatrix.
        startCountdown(restoring ? savedGame.getInt("time") : timeLeft);

        prepareBoard();
        boardView = new BoardView(rows, columns, level, this, boardMetrics, boardWidth, GamePreferences.getInstance(this).getLevelData(gameMode, level));
        boardView.setX(boardMetrics.getOffsetX());
        boardView.setY(boardMetrics.getOffsetY());
        boardLayout.removeAllViews();
        boardLayout.addView(boardView);

        setPlayingViewsVisible(false);

        // Cleared only after refreshLevel has read it, so only this one level start keeps the
        // carried-over undo count.
        restarting = false;
    }

    /**
     * A stale task is stopped first, so only one countdown writes to the bar. If the bar was not
     * yet bound, its maximum is set to this starting time.
     */
    public void startCountdown(int timeLeft) {
        if (countdownTask != null) {
            countdownTask.stop();
        }

        //Just in case
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);
            progressBar.setMax(timeLeft);
        }
        progressBar.setProgress(timeLeft);

        countdownTask = new CountdownTask(timeLeft);
        countdownTask.execute();
    }

    private void refreshLevel() {
        // A restart keeps at least 5 undos. A new level gets 5 plus up to 2 carried over: 4 left
        // gives 7, and -1 left gives 5. A restart with 3 left gives 5, and with 8 left gives 8.
        // When restoring, the saved help value overrides both.
        undoCount = restarting ? Math.max(undoCount, 5) : 5 + Math.min(2, Math.max(undoCount, 0));
        if (restoring) {
            undoCount = savedGame.getInt("help");
        }
        updateHelpText();

        try {
            if (!backgroundUrls.isEmpty()) {
                // Level n shows image n-1; levels beyond the list pick a random image.
                int selectedPosition = level - 1;

                if (selectedPosition > backgroundUrls.size() - 1) {
                    selectedPosition = new Random().nextInt(backgroundUrls.size());
                }

                Picasso.with(this).load(backgroundUrls.get(selectedPosition))
                        .placeholder(R.color.black)
                        .error(R.color.black)
                        .fit()
                        .centerCrop()
                        .into(backgroundImage);
            }
        } catch (Exception e) {
            CrashLogger.log(e);
        }

        // A new level always starts unpaused, so a paused button is reset to its playing icon.
        if (pauseButton.isSelected()) {
            pauseButton.setSelected(false);
            Picasso.with(this).load(R.drawable.play).into(pauseButton);
        }

        levelText.setText(String.format(getString(R.string.game_current_level), level));
    }

    /**
     * Returns early on API 14 exactly. Colour count is level / 10: level 2 gives 0, which becomes
     * one colour; level 55 gives 5; level 100 gives 10, more than the eight defined, so all eight
     * are used. The message is in Vietnamese when the default language is vi, and in English
     * otherwise.
     */
    public void celebrateMilestone(int level) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }
            boolean isMilestone = false;
            for (int item : milestoneLevels) {
                if (item == level) {
                    isMilestone = true;
                    break;
                }
            }
            if (level % 25 == 0) {
                isMilestone = true;
            }
            if (!isMilestone) {
                return;
            }
            initConfettiColors();
            launchConfetti(level / 10);
            String newLevelContent = Locale.getDefault().getLanguage().equals("vi") ? "Chúc mừng bạn đã đến tầng : " + level : "Congratulations, your level : " + level;
            showMessage(newLevelContent);
            logEvent("runEffect");
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Emits from a band 50 px above the view, reaching 50 px past each side, in all directions at
     * 200 particles per second for 2000 ms.
     */
    private void launchConfetti(int colorCount) {
        ParticleSystem party = konfettiView.build();
        party.addColors(getConfettiColors(colorCount));
        party.setDirection(0.0, 359.0);
        party.setSpeed(2f, 5f);
        party.setFadeOutEnabled(true);
        party.addShapes(new Shape[]{Shape.RECT, Shape.CIRCLE});
        party.addSizes(new Size[]{new Size(12, 5f)});
        party.setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f);
        party.streamFor(200, 2000L);
    }

    private void updateHelpText() {
        // Displays the two counters as undo count, a bar, then help count.
        helpText.setText(MessageFormat.format("{0}|{1}", undoCount, helpCount));
    }

    /**
     * No lower bound is enforced here; any limit has to come from the caller.
     */
    public void decrementUndoCount() {
        undoCount--;
        updateHelpText();
    }

    public void decrementHelpCount() {
        helpCount--;
        updateHelpText();
    }

    /**
     * The selected state is the paused flag, and the icon swaps with it. pauseIfPlaying and the
     * level start rely on this same flag.
     */
    public void onClickPause(View view) {
        logEvent("onClickPause");
        pauseButton.setSelected(!pauseButton.isSelected());
        if (pauseButton.isSelected()) {
            Picasso.with(this).load(R.drawable.pause).into(pauseButton);
            pauseGame();
        } else {
            Picasso.with(this).load(R.drawable.play).into(pauseButton);
            resumeGame();
        }
    }

    public void onClickEffect(View view) {
        logEvent("onClickEffect");
        // Toggles the sound manager first; afterwards, selected means effects are muted.
        soundManager.toggleEffects();
        effectButton.setSelected(!effectButton.isSelected());
        Picasso.with(this).load(effectButton.isSelected() ? R.drawable.soundeffectmute : R.drawable.soundeffect).into(effectButton);
    }

    public void onClickSound(View view) {
        logEvent("onClickSound");
        // Only flips the visual state; isSoundEnabled and onStop read the sound setting from it.
        soundButton.setSelected(!soundButton.isSelected());
        Picasso.with(this).load(soundButton.isSelected() ? R.drawable.soundmute : R.drawable.sound).into(soundButton);
    }

    @Override
    public boolean isSoundEnabled() {
        return !soundButton.isSelected();
    }

    public void onClickHelp(View view) {
        logEvent("onClickHelp");
        // Hints are ignored while paused, since the board is hidden then.
        if (!pauseButton.isSelected()) {
            boardView.showHint();
        }
    }

    /**
     * A count above the palette size returns the palette list itself. A count below 1 becomes 1.
     * Otherwise the first count colours are copied in order, so a count of 3 gives win1 to win3.
     */
    private List<Integer> getConfettiColors(int count) {
        if (count > confettiColors.size()) {
            return confettiColors;
        }
        if (count < 1) {
            count = 1;
        }
        int added = 0;
        List<Integer> results = new ArrayList<>();
        while (count-- > 0) {
            results.add(confettiColors.get(added++));
        }
        return results;
    }

    public void onClickExit(View view) {
        logEvent("onClickExit");
        pendingAction = DialogAction.EXIT_GAME;
        showYesNoDialog();
    }

    public void onClickLeaderboard(View view) {
        logEvent("onClickLeaderboard");
        startActivity(new Intent(this, LeaderboardActivity.class));
    }

    public void onClickReplay(View view) {
        logEvent("onClickReplay");
        pendingAction = DialogAction.REPLAY;
        showYesNoDialog();
    }

    public void onClickGift(View view) {
        logEvent("onClickGift");
        // Clearing the gift selection sends a reward earned from this prompt down the random
        // branch of onRewarded.
        if (giftView != null) {
            giftView.setSelected(false);
        }
        pendingAction = DialogAction.REWARD;
        showYesNoDialog();
    }

    /**
     * Hides any open prompt and shows the game-over panel. The gift offer appears only when the
     * player has no resurrections. The count text is refreshed on every call, but the button
     * listeners are attached only once, guarded by the panel's selected flag.
     */
    public void showGameOver() {
        try {
            logEvent("gameOver");

            if (yesNoView != null && yesNoView.getVisibility() == View.VISIBLE) {
                yesNoView.setVisibility(View.GONE);
            }

            interstitialAds.show(InterstitialAds.Placement.GAME_OVER);
            if (gameOverView == null) {
                gameOverView = findViewById(R.id.game_over);
            }
            gameOverView.setVisibility(View.VISIBLE);

            if (giftView == null) {
                giftView = gameOverView.findViewById(R.id.game_over_layout_gift);
            }
            int amountResurrection = GamePreferences.getInstance(this).getResurrections();
            if (amountResurrection < 1) {
                giftView.setVisibility(View.VISIBLE);
                try {
                    giftView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
                } catch (Exception e) {
                    CrashLogger.log(e);
                }
            } else {
                giftView.setVisibility(View.GONE);
            }
            TextView amountResurrectionText = gameOverView.findViewById(R.id.game_over_amount_resurect);
            amountResurrectionText.setText(String.format(getString(R.string.reward_resurrect), amountResurrection));

            showInterstitial(2500, false);

            if (gameOverView.isSelected()) {
                return;
            }

            FButton resurrect = gameOverView.findViewById(R.id.game_over_btn_resurrect);
            GameUtils.styleButton(resurrect, "");
            resurrect.setOnClickListener((View v) -> {
                // The resurrection stock is checked when the button is tapped, so resurrections
                // earned through the gift after the panel opened still count.
                if (GamePreferences.getInstance(this).getResurrections() < 1) {
                    showNotice(getString(R.string.game_over_resurrect_fail));
                    try {
                        giftView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
                    } catch (Exception e) {
                        CrashLogger.log(e);
                    }
                    return;
                }
                resumeWithBonusTime();
            });

            FButton replay = gameOverView.findViewById(R.id.game_over_btn_replay);
            GameUtils.styleButton(replay, "");
            replay.setOnClickListener((View v) -> {
                logEvent("gameOverReplay");
                restartGame();
            });

            View gift = gameOverView.findViewById(R.id.game_over_gift);
            gift.setOnClickListener((View v) -> {
                logEvent("gameOverGift");
                // Selecting giftView tells onRewarded to grant one resurrection and update this
                // panel.
                giftView.setSelected(true);
                showRewardAd(2500);
            });

            gameOverView.setSelected(true);
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Un-pauses if needed, gives 450 units (45 seconds) of fresh time, and uses up one
     * resurrection by adding -1.
     */
    private void resumeWithBonusTime() {
        logEvent("bonus2Min");
        gameOverView.setVisibility(View.GONE);
        if (pauseButton.isSelected()) {
            pauseButton.setSelected(false);
            Picasso.with(this).load(R.drawable.play).into(pauseButton);
            setPlayingViewsVisible(false);
        }
        startCountdown(450);
        showMessage(getString(R.string.game_over_bonus_time_success));
        GamePreferences.getInstance(this).addResurrections(-1);
    }

    private void prepareBoard() {
        // Metrics are computed once per instance; later levels reuse them as long as the card size
        // and the static dimensions are positive.
        if (boardMetrics != null && boardMetrics.getCardWidth() > 0 && boardMetrics.getCardHeight() > 0 && rows > 0 && columns > 0) {
            return;
        }

        //Get card information
        boardWidth = boardLayout.getWidth();
        // The static rows and columns can be zero here, so the mode is reloaded before the board
        // is measured.
        if (rows == 0 || columns == 0) {
            logEvent("row==0_" + (rows == 0));
            loadGameMode();
        }
        boardMetrics = BoardMetrics.create(boardWidth, boardLayout.getHeight(), rows, columns);
        boardMetrics.setLeft(boardLayout.getX() + boardMetrics.getOffsetX());
        boardMetrics.setTop(boardLayout.getY() + boardMetrics.getOffsetY());
        // Also saves the computed card size in GamePreferences.
        GamePreferences.getInstance(this).setCardWidth(boardMetrics.getCardWidth());
        GamePreferences.getInstance(this).setCardHeight(boardMetrics.getCardHeight());
    }

    /**
     * Maps each known mode to its rows and columns. An unknown mode falls back to hard. In that
     * case, a restoring game tries to recover the mode from its matrix, and the result is stored
     * and logged. A known mode returns early, so neither detection nor logging happens for it.
     */
    private void loadGameMode() {
        gameMode = GamePreferences.getInstance(this).getGameMode();
        boolean isModeFound = true;
        switch (gameMode) {
            case "HARD_MODE":
                rows = 9;
                columns = 16;
                break;
            case "MEDIUM_MODE":
                rows = 8;
                columns = 14;
                break;
            case "EASY_MODE":
                rows = 6;
                columns = 10;
                break;
            case "VERY_EASY_MODE":
                rows = 6;
                columns = 8;
                break;
            default:
                isModeFound = false;
                break;
        }

        if (!isModeFound) {
            rows = 9;
            columns = 16;
            gameMode = "HARD_MODE";
        }

        // Only an unknown mode is reset, stored and logged
        if (isModeFound) {
            return;
        }

        if (restoring) {
            detectModeFromMatrix();
        }

        GamePreferences.getInstance(this).setGameMode(gameMode);
        logEvent("play_m" + AppConfig.modeCode(gameMode));
        logEvent("play_" + getGameData().getStyle());
    }

    /**
     * Runs at most once. The number of space-separated tokens in the saved matrix decides the
     * mode, and each count equals (rows + 2) × (columns + 2): 11 × 18 = 198, 10 × 16 = 160, 8 × 12
     * = 96, and 8 × 10 = 80. Any other count turns off restoring, so the level starts fresh.
     */
    private void detectModeFromMatrix() {
        if (matrixLoaded) {
            return;
        }
        matrixLoaded = true;
        String[] matrixTexts = getMatrix().split(" ");
        switch (matrixTexts.length) {
            case 198:
                gameMode = "HARD_MODE";
                rows = 9;
                columns = 16;
                break;
            case 160:
                gameMode = "MEDIUM_MODE";
                rows = 8;
                columns = 14;
                break;
            case 96:
                gameMode = "EASY_MODE";
                rows = 6;
                columns = 10;
                break;
            case 80:
                gameMode = "VERY_EASY_MODE";
                rows = 6;
                columns = 8;
                break;
            default:
                restoring = false;
                break;
        }
    }
}
