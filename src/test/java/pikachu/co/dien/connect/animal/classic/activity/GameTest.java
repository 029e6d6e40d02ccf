/*
 * Drives GameActivity's controls and checks the screen and the kept settings after each. Most
 * tests start or restore a very easy game, click views through helpers that advance main-looper
 * time, and let the timer expire only through runOutOfTime. Settings are written to the "game"
 * shared preferences before a game starts, so that the activity reads them as it is created.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pikachu.co.dien.connect.animal.classic.GameTestBase;
import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.data.SavedGameStore;
import pikachu.co.dien.connect.animal.classic.data.ScoreStore;

import java.time.Duration;

public class GameTest extends GameTestBase {
    private View view(int id) {
        return game.findViewById(id);
    }

    private int timeLeft() {
        return ((ProgressBar) view(R.id.progressBar)).getProgress();
    }

    private void click(int id) {
        view(id).performClick();
        // 2.5 s of looper time lets delayed or animated work started by the click finish before
        // the assertions.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private SharedPreferences.Editor settings() {
        // Mode 0 is Context.MODE_PRIVATE. Each edit must be committed before startGame for the new
        // activity to see it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("game", 0).edit();
    }

    private GamePreferences preferences() {
        return GamePreferences.getInstance(game);
    }

    private void runOutOfTime() {
        // Runs every held countdown task at once, so the time runs out. idle then delivers the
        // results posted to the main thread.
        countdown.runAll();
        idle();
    }

    @Test
    public void gameOverResurrectGiftAndReplay() {
        startGame(0);
        runOutOfTime();
        assertEquals(VISIBLE, view(R.id.game_over).getVisibility());
        // A fresh very easy game starts with one resurrection.
        assertEquals("Resurrections left: 1", text(R.id.game_over_amount_resurect));
        // Back is swallowed while the game-over screen shows, so the activity keeps running.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        click(R.id.game_over_btn_resurrect);
        assertEquals(GONE, view(R.id.game_over).getVisibility());
        // Resurrecting refills the timer only to 450, not to its maximum, and uses up the single
        // resurrection.
        assertEquals(450, timeLeft());
        assertEquals(0, preferences().getResurrections());
        runOutOfTime();
        // With no resurrections left, the game-over screen also offers the gift.
        assertEquals(VISIBLE, view(R.id.game_over_layout_gift).getVisibility());
        // Resurrecting with none left keeps the game-over screen and shows the failure toast.
        click(R.id.game_over_btn_resurrect);
        assertEquals(VISIBLE, view(R.id.game_over).getVisibility());
        assertEquals(game.getString(R.string.game_over_resurrect_fail), ShadowToast.getTextOfLatestToast());
        click(R.id.game_over_gift);
        assertEquals(1, preferences().getResurrections());
        assertEquals("Resurrections left: 1", text(R.id.game_over_amount_resurect));
        // Replay closes game over and refills the timer to its maximum.
        click(R.id.game_over_btn_replay);
        assertEquals(GONE, view(R.id.game_over).getVisibility());
        assertEquals(((ProgressBar) view(R.id.progressBar)).getMax(), timeLeft());
    }

    @Test
    public void pauseStopsTheTimerAndResumeGoesOn() {
        startGame(0);
        click(R.id.imgPause);
        // Pausing hides the board and shows the pause text and the banner.
        assertEquals(GONE, board().getVisibility());
        assertEquals(VISIBLE, view(R.id.textPause).getVisibility());
        assertEquals(VISIBLE, view(R.id.av_banner).getVisibility());
        int left = timeLeft();
        // Even with every countdown task run, no game over appears while paused. The time left is
        // the same once the game is resumed.
        runOutOfTime();
        assertEquals(GONE, view(R.id.game_over).getVisibility());
        click(R.id.imgPause);
        assertEquals(VISIBLE, board().getVisibility());
        assertEquals(left, timeLeft());
        // Pausing the activity also pauses the game, marking imgPause selected.
        controller.pause();
        assertTrue(view(R.id.imgPause).isSelected());
    }

    @Test
    public void soundAndMusicTogglesAreKept() {
        // Gives ShadowMediaPlayer a duration of 1,000,000 ms and no preparation delay for the
        // music resource. Without it, the shadow player has no info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(1_000_000, 0));
        startGame(0);
        assertTrue(game.soundManager.isPlaying());
        click(R.id.imgSound);
        click(R.id.imgEffect);
        assertFalse(game.isSoundEnabled());
        assertFalse(game.soundManager.isPlaying());
        // The first activity is destroyed and a new one started, so the next assertions can only
        // pass if the toggles were kept.
        controller.pause().stop().destroy();
        startGame(0);
        assertFalse(game.isSoundEnabled());
        assertTrue(view(R.id.imgEffect).isSelected());
        assertFalse(game.soundManager.isPlaying());
    }

    @Test
    public void replayCostsTwentyPointsAHint() {
        // Score 100 with 5 hints, and kind 1 at (1,1) and (1,2).
        restore(100, 3, 300, 5, 1, 1, 1, 1, 2, 1);
        click(R.id.imgHelp);
        click(R.id.imgHelp);
        click(R.id.imgReplay);
        click(R.id.game_view_yes_no_yes);
        // Two hints at 20 points each: 100 - 2 * 20 = 60.
        assertEquals("60", text(R.id.textScore));
        // The score list's first entry starts with the 100 held before replay, not the 60 left
        // after it.
        assertTrue(ScoreStore.getInstance(game).getScores().get(0).startsWith("100 "));
    }

    @Test
    public void exitAsksThenRecordsAndSaves() {
        restore(50, 2, 300, 5, 1, 1, 1, 1, 2, 1);
        click(R.id.imgExit);
        assertEquals(VISIBLE, view(R.id.game_view_yes_no_exit_content_bottom).getVisibility());
        // The first back closes the open question.
        game.onBackPressed();
        assertEquals(GONE, view(R.id.game_view_yes_no).getVisibility());
        // A second back, with no question open, brings the exit question up again for yes to
        // confirm.
        game.onBackPressed();
        click(R.id.game_view_yes_no_yes);
        assertTrue(game.isFinishing());
        assertTrue(ScoreStore.getInstance(game).getScores().get(0).startsWith("50 "));
        // Confirming exit also leaves one saved game.
        assertEquals(1, new SavedGameStore(game).getAll().size());
    }

    @Test
    public void giftGrantsAResurrectionOrHelps() {
        startGame(0);
        click(R.id.imgGift);
        click(R.id.game_view_yes_no_yes);
        int resurrections = preferences().getResurrections(), helps = game.getHelpCount();
        // The outcome varies: either one more resurrection and no hint, or no more resurrections
        // and one to three hints.
        assertTrue(resurrections == 2 && helps == 0 || resurrections == 1 && helps >= 1 && helps <= 3);
    }

    @Test
    public void backgroundsFollowTheirSettings() {
        settings().putBoolean("background", true).putLong("playTime", 1000).commit();
        // Each case pairs a backgroundConfig value with the number of background URLs the game
        // should take from it.
        String[][] cases = {{"0-0-0-0", "0"}, {"x-x-x-x-0-bg-1-36", "0"}, {"0-0-0-0-x-bg-1-36", "0"}, {"0-0-0-0-0-bg-1-36", "36"}};
        for (String[] config : cases) {
            settings().putString("backgroundConfig", config[0]).commit();
            startGame(0);
            assertEquals(config[1], String.valueOf(game.backgroundUrls.size()));
        }
        assertEquals("https://artfiles.example/bg1.jpg", game.backgroundUrls.get(0));
        // A second of looper time later, the background view holds an opaque black ColorDrawable.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0xFF000000, ((ColorDrawable) ((ImageView) view(R.id.imgBackground)).getDrawable()).getColor());
    }

    @Test
    public void remoteAdUnitsBuildTheBannerInCode() {
        settings().putBoolean("useRemoteAdUnits", true).commit();
        startGame(0);
        // With the flag on, adView is a different view from the layout's av_banner. It is placed
        // in rootLayout.
        assertNotSame(view(R.id.av_banner), game.adView);
        assertEquals(game.rootLayout, game.adView.getParent());
        click(R.id.imgPause);
        // Pausing shows that code-built banner.
        assertEquals(VISIBLE, game.adView.getVisibility());
        assertNotNull(game.soundManager);
    }
}
