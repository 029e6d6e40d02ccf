/*
 * Checks what the game keeps across activities: the auto-saved game row, the score list and the
 * reached level. Each test restores a game, drives it through pause and stop or a confirmed
 * dialog, then reads the result back through SavedGameStore, GamePreferences or the list screens.
 * Because the countdown is held, the time in a restored game stays at the value it was given.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pikachu.co.dien.connect.animal.classic.GameTestBase;
import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.data.SavedGameStore;

public class DataTest extends GameTestBase {
    /**
     * Reads the same application storage the activities write, so counts reflect what the game
     * saved.
     */
    private final SavedGameStore store = new SavedGameStore(RuntimeEnvironment.getApplication());
    private final GamePreferences preferences = GamePreferences.getInstance(RuntimeEnvironment.getApplication());

    private static ListView list(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Clicks the button, then the yes button of the question it brings up.
     */
    private void confirm(int button) {
        game.findViewById(button).performClick();
        game.findViewById(R.id.game_view_yes_no_yes).performClick();
    }

    @Test
    public void autoSaveUpdatesOneRowThatContinues() {
        // Two pairs: kind 2 at (1,1) and (1,2), kind 3 at (2,1) and (2,2).
        restore(30, 3, 500, 4, 1, 1, 2, 1, 2, 2, 2, 1, 3, 2, 2, 3);
        // A first stop auto-saves. The second stop, further down, must update that same row rather
        // than add another.
        controller.pause().stop();
        controller.restart().resume();
        // Pausing the activity leaves the game paused (imgPause selected, as GameTest checks), so
        // this click resumes it before the taps.
        game.findViewById(R.id.imgPause).performClick();
        tap(1, 1);
        // Removing the kind-2 pair gives 30 + 10 = 40, which the reloaded game must show.
        tap(1, 2);
        controller.pause().stop();
        assertEquals(1, store.getAll().size());
        String matrix = board().getMatrixBoard();
        // Set to another mode so the final assertion proves that loading the save brings its own
        // mode back.
        preferences.setGameMode("HARD_MODE");
        SaveActivity save = Robolectric.setupActivity(SaveActivity.class);
        list(save).performItemClick(null, 0, 0);
        open(shadowOf(save).getNextStartedActivity());
        assertEquals(matrix, board().getMatrixBoard());
        assertEquals("40", text(R.id.textScore));
        assertEquals("Level 3", text(R.id.textLevel));
        // The held countdown leaves the restored 500 untouched through the save and the reload.
        assertEquals(500, ((ProgressBar) game.findViewById(R.id.progressBar)).getProgress());
        assertEquals("4|0", text(R.id.textHelp));
        assertEquals("VERY_EASY_MODE", preferences.getGameMode());
    }

    @Test
    public void leaderboardListsScoresHighestFirst() {
        // The first game is recorded by confirming replay and the second by confirming exit. The
        // list must then put 120 ahead of 50.
        restore(50, 2, 500, 5);
        confirm(R.id.imgReplay);
        restore(120, 4, 500, 5);
        confirm(R.id.imgExit);
        ListView scores = list(Robolectric.setupActivity(LeaderboardActivity.class));
        assertEquals(2, scores.getCount());
        assertEquals("120 – level 4 – VERY_EASY_MODE", scores.getItemAtPosition(0));
        assertEquals("50 – level 2 – VERY_EASY_MODE", scores.getItemAtPosition(1));
    }

    @Test
    public void saveBranches() {
        // With nothing saved, the list holds one placeholder row.
        assertEquals("No saved game", list(Robolectric.setupActivity(SaveActivity.class)).getItemAtPosition(0));
        Intent intent = restore(10, 3, 500, 5).getIntent();
        // getBundleExtra hands back the bundle inside the intent, so the id of 99 goes into the
        // reopened game.
        intent.getBundleExtra(SaveActivity.class.getSimpleName()).putInt("id", 99);
        open(intent);
        controller.pause().stop();
        // Two more stops still leave a single row.
        controller.restart().resume().pause().stop();
        assertEquals(1, store.getAll().size());
        // After this score-0, level-1 game stops, the row count stays at 1.
        restore(0, 1, 500, 5);
        controller.pause().stop();
        assertEquals(1, store.getAll().size());
        // The reached level recorded for the mode is 3, the level of the earlier restored game.
        assertEquals(3, preferences.getReachedLevel("VERY_EASY_MODE"));
    }
}
