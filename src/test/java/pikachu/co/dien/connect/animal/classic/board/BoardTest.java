/*
 * Plays restored or fresh boards through taps and checks matching, selection, level change,
 * shuffling, hints and path finding. Boards come from restore's row, column and kind triples on a
 * very easy grid with a border, so a cell's index in getMatrixBoard is row * 10 + column.
 */
package pikachu.co.dien.connect.animal.classic.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pikachu.co.dien.connect.animal.classic.GameTestBase;
import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.data.SavedGameStore;

import java.util.Arrays;
import java.util.List;

public class BoardTest extends GameTestBase {
    private List<String> cards() {
        // The non-empty kinds, sorted, so comparisons ignore where the cards sit.
        return Arrays.stream(board().getMatrixBoard().split(" ")).filter(kind -> !kind.equals("0")).sorted().toList();
    }

    @Test
    public void matchingPairGoes() {
        startGame(0);
        // Two cells as row and column. The first pair of taps removes both.
        int[][] pair = board().findPair();
        tap(pair[0][0], pair[0][1]);
        tap(pair[1][0], pair[1][1]);
        String[] cells = board().getMatrixBoard().split(" ");
        assertEquals("0", cells[pair[0][0] * 10 + pair[0][1]]);
        assertEquals("0", cells[pair[1][0] * 10 + pair[1][1]]);
        // One pair scores 10 points.
        assertEquals("10", text(R.id.textScore));
    }

    @Test
    public void tapsMoveOrClearSelection() {
        // Kind 2 at (1,1) and (6,8), kind 3 at (3,4) and (3,6).
        restore(0, 1, 900, 0, 1, 1, 2, 6, 8, 2, 3, 4, 3, 3, 6, 3);
        String start = board().getMatrixBoard();
        tap(1, 1);
        // A second tap on the same card clears the selection.
        tap(1, 1);
        tap(6, 8);
        // A card of another kind moves the selection rather than matching. The next tap moves it
        // again, to (1,1).
        tap(3, 4);
        tap(1, 1);
        assertEquals(start, board().getMatrixBoard());
        // (6,8) now matches the selected (1,1), so the kind-2 pair goes and only the two 3s
        // remain.
        tap(6, 8);
        assertEquals(List.of("3", "3"), cards());
    }

    @Test
    public void lastPairStartsNextLevel() {
        // Kind 4 at (1,1) and (1,2), the only cards on the board.
        restore(0, 1, 900, 0, 1, 1, 4, 1, 2, 4);
        tap(1, 1);
        tap(1, 2);
        assertEquals("Level 2", text(R.id.textLevel));
        ProgressBar bar = game.findViewById(R.id.progressBar);
        assertEquals(bar.getMax(), bar.getProgress());
        // The next level fills the whole 6x8 board: 48 cards.
        assertEquals(48, cards().size());
        assertEquals("5|0", text(R.id.textHelp));
        assertEquals(2, new SavedGameStore(game).getAll().get(0).level);
        assertEquals("Congratulations, your level : 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stuckCardsAreShuffled() {
        // Kind 2 at (1,1) and (2,2), kind 3 at (1,2) and (2,1), kind 5 at (6,7) and (6,8). Once
        // the 5s go, the diagonal 2s and 3s block each other.
        restore(0, 1, 900, 0, 1, 1, 2, 1, 2, 3, 2, 1, 3, 2, 2, 2, 6, 7, 5, 6, 8, 5);
        tap(6, 7);
        tap(6, 8);
        assertNotNull(board().findPair());
        // The shuffle only rearranges the cards: the same two pairs remain.
        assertEquals(List.of("2", "2", "3", "3"), cards());
    }

    @Test
    public void hintSpendsUndoThenHelpThenGift() {
        GamePreferences.getInstance(RuntimeEnvironment.getApplication()).setHelpCount(1);
        restore(0, 1, 900, 1, 1, 1, 4, 1, 2, 4);
        View help = game.findViewById(R.id.imgHelp), pause = game.findViewById(R.id.imgPause), gift = game.findViewById(R.id.imgGift);
        pause.performClick();
        // While the game is paused, a hint leaves the left count at 1.
        help.performClick();
        assertEquals("1|1", text(R.id.textHelp));
        pause.performClick();
        // Once resumed, hints lower the left count first and then the right. With both at 0, the
        // next hint starts an animation on the gift button.
        help.performClick();
        assertEquals("0|1", text(R.id.textHelp));
        help.performClick();
        assertEquals("0|0", text(R.id.textHelp));
        assertNull(gift.getAnimation());
        help.performClick();
        assertNotNull(gift.getAnimation());
        // The board counts two hints as used.
        assertEquals(2, board().getUsedHints());
        help.performLongClick();
        assertEquals("Resurrections left: 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pathsTurnAtMostTwice() {
        // Six rows of eight digits, each a card kind, with 0 for empty.
        String grid = "11111117" + "12021411" + "11111001" + "13011147" + "11316161" + "51111115";
        int[] cards = new int[144];
        for (int i = 0; i < 48; i++) {
            cards[3 * i] = i / 8 + 1;
            cards[3 * i + 1] = i % 8 + 1;
            // i = 9 gives row 2, column 2, kind 2.
            cards[3 * i + 2] = grid.charAt(i) - '0';
        }
        restore(0, 1, 900, 0, cards);
        BoardView board = board();
        assertEquals(game.getMatrix(), board.getMatrixBoard());
        // Straight across the empty (2,3).
        assertNotNull(board.findPath(2, 2, 2, 4));
        // One turn, through the empty (4,3).
        assertNotNull(board.findPath(4, 2, 5, 3));
        // Two turns, through the empty (3,6) and (3,7).
        assertNotNull(board.findPath(2, 6, 4, 7));
        // Two turns, round the empty bottom border row.
        assertNotNull(board.findPath(6, 1, 6, 8));
        // Two turns, round the empty right border column.
        assertNotNull(board.findPath(1, 8, 4, 8));
        // Both 6s are walled in by kind-1 cards on all four sides.
        assertNull(board.findPath(5, 5, 5, 7));
        // The cells touch, but (2,1) holds kind 1, not 2.
        assertNull(board.findPath(2, 2, 2, 1));
    }
}
