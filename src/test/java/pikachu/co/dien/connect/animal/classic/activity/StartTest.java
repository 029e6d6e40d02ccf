/*
 * Starts a game from each launcher button and checks the fresh board size, level, score and full
 * timer.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;

import org.junit.Test;

import pikachu.co.dien.connect.animal.classic.GameTestBase;
import pikachu.co.dien.connect.animal.classic.R;

public class StartTest extends GameTestBase {
    @Test
    public void eachModeOpensItsBoard() {
        // Each count includes a one-cell border round the board. Very easy 6x8 becomes 8 * 10 = 80
        // cells.
        int[] cells = {8 * 10, 8 * 12, 10 * 16, 11 * 18};
        for (int mode = 0; mode < 4; mode++) {
            startGame(mode);
            // getMatrixBoard separates cells with single spaces, so the split length is the cell
            // count.
            assertEquals(cells[mode], board().getMatrixBoard().split(" ").length);
            assertEquals("Level 1", text(R.id.textLevel));
            assertEquals("0", text(R.id.textScore));
            ProgressBar bar = game.findViewById(R.id.progressBar);
            assertEquals(bar.getMax(), bar.getProgress());
        }
    }
}
