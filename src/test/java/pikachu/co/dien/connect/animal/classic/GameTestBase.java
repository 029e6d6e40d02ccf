/*
 * Base for tests that drive the game as a player would. startGame taps a mode button on the
 * launcher, and restore builds a saved-game intent from card triples. Both hand off to open, which
 * builds GameActivity, runs it to resumed, drains the main looper and stores the activity in game
 * for the other helpers. The countdown's AsyncTask work is queued in a paused executor, so time
 * only runs out when a test calls countdown.runAll().
 */
package pikachu.co.dien.connect.animal.classic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pikachu.co.dien.connect.animal.classic.activity.GameActivity;
import pikachu.co.dien.connect.animal.classic.activity.SaveActivity;
import pikachu.co.dien.connect.animal.classic.activity.StartActivity;
import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;

import java.time.Duration;
import java.util.Arrays;

/** Starts games the way a player does, with the countdown held until a test runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Shared with subclasses. Anything queued here stays pending until runAll, so the timer cannot
     * expire during setup or ordinary taps.
     */
    protected final PausedExecutorService countdown = new PausedExecutorService();
    protected ActivityController<GameActivity> controller;
    protected GameActivity game;

    @Before
    public void holdCountdown() {
        // Runs before each test, ahead of any activity, so that the first countdown task also
        // lands in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(countdown);
    }

    /** Opens the launcher and taps the button of mode 0 (very easy, 6x8) to 3 (hard). */
    protected GameActivity startGame(int mode) {
        // setupActivity creates, starts and resumes the launcher. Its mode buttons are the
        // children, in order, of the content view's first child, so index mode picks one.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((ViewGroup) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(mode).performClick();
        // The click only records the intent in Robolectric. GameActivity is built from that intent
        // here rather than launched.
        return open(shadowOf(start).getNextStartedActivity());
    }

    protected GameActivity open(Intent intent) {
        // setup carries the activity through create, start, resume and visible. The idle that
        // follows runs whatever it posted to the main looper.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        // Overwrites game, so later helpers always act on the most recently opened activity.
        return game = controller.get();
    }

    /** Opens a very easy (6x8) game restored from the given saved values, as SaveActivity hands them on. */
    protected GameActivity restore(int score, int level, int time, int help, int... cards) {
        // A very easy 6x8 board is held with a one-cell border, as 8 rows of 10 columns. Cells
        // with no card stay 0.
        int[] matrix = new int[8 * 10];
        for (int i = 0; i < cards.length; i += 3) {
            // cards comes in triples of row, column and kind. For example 1, 2, 4 puts kind 4 at
            // index 1 * 10 + 2 = 12.
            matrix[cards[i] * 10 + cards[i + 1]] = cards[i + 2];
        }
        Bundle bundle = new Bundle();
        bundle.putInt("id", -2);
        bundle.putInt("score", score);
        bundle.putInt("level", level);
        bundle.putInt("time", time);
        bundle.putInt("help", help);
        // Arrays.toString gives "[0, 0, …]". The regex strips the brackets and commas, leaving
        // kinds separated by single spaces.
        bundle.putString("matrix", Arrays.toString(matrix).replaceAll("[\\[\\],]", ""));
        // The bundle has no mode entry, so the mode preference is set to match the 8x10 matrix
        // built above.
        GamePreferences.getInstance(RuntimeEnvironment.getApplication()).setGameMode("VERY_EASY_MODE");
        return open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(SaveActivity.class.getSimpleName(), bundle));
    }

    protected BoardView board() {
        return (BoardView) ((ViewGroup) game.findViewById(R.id.layout_board)).getChildAt(0);
    }

    /** Taps the card at row, column of a very easy board; a matched pair goes after its path showed. */
    protected void tap(int row, int column) {
        BoardView board = board();
        // Touches the centre of the cell. The view spans 10 columns and 8 rows, border included.
        // On a 1000x800 view, row 1 column 1 gives x 150, y 150.
        float x = (column + 0.5f) * board.getWidth() / 10, y = (row + 0.5f) * board.getHeight() / 8;
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves main-looper time 300 ms on, so the delayed work posted by the tap, such as
        // removing a matched pair, runs before the test looks at the board.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
