/*
 * Keeps the board as a matrix of card kinds with an empty ring of cells around the grid, so paths
 * can pass outside it. A first tap selects a card, and a tap on an equal card that findPath
 * reaches runs removePair. removePair shows the path for 300 ms, clears both cells, and then
 * either ends the level or reshuffles. findPair and shuffle keep a move available, and
 * getMatrixBoard writes the matrix in the same text form the constructor reads when restoring.
 */
package pikachu.co.dien.connect.animal.classic.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.activity.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One level's board: rows x columns cards inside an empty ring. Two equal cards go when a line of at most
 * three straight segments through empty cells joins them.
 */
public class BoardView extends View {
    /** The card kinds: kind k is drawn with CARDS[k - 1]. */
    public static final int[] CARDS = {R.drawable.card1, R.drawable.card2, R.drawable.card3, R.drawable.card4,
            R.drawable.card5, R.drawable.card6, R.drawable.card7, R.drawable.card8, R.drawable.card9,
            R.drawable.card10, R.drawable.card11, R.drawable.card12};
    /** Set while a matched pair shows its path; taps are ignored meanwhile. */
    public static boolean locked;

    private final int rows, columns, level;
    private final GameActivity activity;
    private final BoardMetrics metrics;
    /**
     * Indexed [row][column], where row 0, row rows + 1, column 0 and column columns + 1 form the
     * ring, and 0 marks an empty cell.
     */
    private final int[][] matrix;
    private final Drawable[] cards = new Drawable[CARDS.length];
    private final Paint paint = new Paint();
    private int cardsLeft, usedHints;
    private int[] selected;
    private int[][] hint, path;

    public BoardView(int rows, int columns, int level, GameActivity activity, BoardMetrics metrics, int boardWidth, int levelData) {
        super(activity);
        this.rows = rows;
        this.columns = columns;
        this.level = level;
        this.activity = activity;
        this.metrics = metrics;
        matrix = new int[rows + 2][columns + 2];
        for (int i = 0; i < CARDS.length; i++) {
            cards[i] = activity.getDrawable(CARDS[i]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // Restoring reads the activity's matrix text in row-major order and counts the non-zero
        // cells. It then clears the flag so later boards are dealt fresh.
        if (activity.isRestoring()) {
            String[] kinds = activity.getMatrix().split(" ");
            for (int i = 0; i < kinds.length; i++) {
                matrix[i / (columns + 2)][i % (columns + 2)] = Integer.parseInt(kinds[i]);
                if (!kinds[i].equals("0")) {
                    cardsLeft++;
                }
            }
            activity.setRestoring(false);
        } else {
            // Consecutive cells share a kind, wrapping after levelData kinds: with levelData 12,
            // cells 0 and 1 get kind 1, and cell 25 gets 25 / 2 % 12 + 1 = 1. The loop leaves
            // cardsLeft at rows * columns.
            for (cardsLeft = 0; cardsLeft < rows * columns; cardsLeft++) {
                matrix[cardsLeft / columns + 1][cardsLeft % columns + 1] = cardsLeft / 2 % levelData + 1;
            }
            shuffle();
        }
    }

    /** Deals the remaining cards anew until some pair connects. */
    void shuffle() {
        // Only the kinds move: the occupied cells stay where they are and are refilled in
        // row-major order.
        List<Integer> kinds = new ArrayList<>();
        for (int[] row : matrix) {
            for (int kind : row) {
                if (kind != 0) {
                    kinds.add(kind);
                }
            }
        }
        // Deals again until findPair finds a connectable pair, so a move always exists.
        do {
            Collections.shuffle(kinds);
            int next = 0;
            for (int[] row : matrix) {
                for (int c = 0; c < row.length; c++) {
                    if (row[c] != 0) {
                        row[c] = kinds.get(next++);
                    }
                }
            }
        } while (findPair() == null);
    }

    /** A connectable pair as {{row, column}, {row, column}}, or null. */
    int[][] findPair() {
        int width = columns + 2, cells = width * (rows + 2);
        // Returns the first connecting pair i < j in row-major order. findPath rejects pairs of
        // different kinds, which also turns away an empty cell as j.
        for (int i = 0; i < cells; i++) {
            for (int j = i + 1; j < cells; j++) {
                if (matrix[i / width][i % width] != 0 && findPath(i / width, i % width, j / width, j % width) != null) {
                    return new int[][]{{i / width, i % width}, {j / width, j % width}};
                }
            }
        }
        return null;
    }

    /** The four corner points of a path joining two equal cards with at most two turns, or null. */
    int[][] findPath(int r1, int c1, int r2, int c2) {
        if (matrix[r1][c1] != matrix[r2][c2] || (r1 == r2 && c1 == c2)) {
            return null;
        }
        // Tries a shared row r first, then a shared column c, and both ranges include the ring.
        // For example, (1,1) and (1,3) with (1,2) filled connect through r = 0 as (1,1), (0,1),
        // (0,3), (1,3) when row 0 is empty there.
        for (int r = 0; r < rows + 2; r++) {
            int[][] points = {{r1, c1}, {r, c1}, {r, c2}, {r2, c2}};
            if (isOpen(points)) {
                return points;
            }
        }
        for (int c = 0; c < columns + 2; c++) {
            int[][] points = {{r1, c1}, {r1, c}, {r2, c}, {r2, c2}};
            if (isOpen(points)) {
                return points;
            }
        }
        return null;
    }

    /**
     * Each corner must be either empty or one of the two cards, and every cell strictly between
     * consecutive points must be empty. A corner that falls on a card, as when r equals r1, gives
     * a path with fewer turns.
     */
    private boolean isOpen(int[][] points) {
        for (int k = 1; k < 3; k++) {
            if (matrix[points[k][0]][points[k][1]] != 0 && !Arrays.equals(points[k], points[0]) && !Arrays.equals(points[k], points[3])) {
                return false;
            }
        }
        for (int k = 0; k < 3; k++) {
            // Segments are straight, so the signum values step one cell along a row or a column.
            int dr = Integer.signum(points[k + 1][0] - points[k][0]), dc = Integer.signum(points[k + 1][1] - points[k][1]);
            for (int r = points[k][0] + dr, c = points[k][1] + dc; r != points[k + 1][0] || c != points[k + 1][1]; r += dr, c += dc) {
                if (matrix[r][c] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int r = (int) (event.getY() / metrics.getCardHeight()), c = (int) (event.getX() / metrics.getCardWidth());
        // Every event is consumed, but only a down on a filled grid cell, while no pair is being
        // removed, has any effect.
        if (event.getAction() != MotionEvent.ACTION_DOWN || locked || r < 1 || r > rows || c < 1 || c > columns || matrix[r][c] == 0) {
            return true;
        }
        if (activity.isSoundEnabled()) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        // Tapping the selected card drops it, tapping a reachable equal card stores the path and
        // starts removal, and anything else becomes the new selection. Because path is assigned
        // inside the test, a miss also clears it.
        if (selected != null && selected[0] == r && selected[1] == c) {
            selected = null;
        } else if (selected != null && (path = findPath(selected[0], selected[1], r, c)) != null) {
            removePair();
        } else {
            selected = new int[]{r, c};
        }
        invalidate();
        return true;
    }

    /** Shows the path for a moment, then takes the pair off and moves the game on. */
    private void removePair() {
        // locked is static, so while any board shows a path, every board ignores taps.
        locked = true;
        postDelayed(() -> {
            matrix[path[0][0]][path[0][1]] = 0;
            matrix[path[3][0]][path[3][1]] = 0;
            cardsLeft -= 2;
            locked = false;
            path = null;
            selected = null;
            hint = null;
            activity.addScore(10);
            // A cleared board starts the next level and autosaves, and a board that still has
            // cards but no move is reshuffled at once.
            if (cardsLeft == 0) {
                activity.startLevel(level + 1);
                activity.celebrateMilestone(level + 1);
                activity.autoSave();
            } else if (findPair() == null) {
                shuffle();
            }
            invalidate();
        }, 300);
    }

    /** Marks a connectable pair, paid with a level hint, else a stored help; with neither the gift calls. */
    public void showHint() {
        // Level hints are spent before stored helps. With neither, the gift plays and nothing is
        // marked or counted.
        if (activity.getUndoCount() > 0) {
            activity.decrementUndoCount();
        } else if (activity.getHelpCount() > 0) {
            activity.decrementHelpCount();
        } else {
            activity.playGiftAnimation();
            return;
        }
        // On a board with no move findPair gives null, and onDraw then marks nothing.
        hint = findPair();
        usedHints++;
        invalidate();
    }

    public int getUsedHints() {
        return usedHints;
    }

    /** (rows + 2) x (columns + 2) card kinds, row by row, 0 for an empty cell. */
    public String getMatrixBoard() {
        // For example, a 2 x 2 grid gives 16 numbers, with the ring as zeros.
        return Arrays.stream(matrix).flatMapToInt(Arrays::stream).mapToObj(String::valueOf).collect(Collectors.joining(" "));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and takes exactly the grid plus its ring.
        setMeasuredDimension((columns + 2) * metrics.getCardWidth(), (rows + 2) * metrics.getCardHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = metrics.getCardWidth(), h = metrics.getCardHeight();
        for (int r = 0; r < rows + 2; r++) {
            for (int c = 0; c < columns + 2; c++) {
                if (matrix[r][c] != 0) {
                    // Kinds above CARDS.length wrap around, so kind 13 draws CARDS[0].
                    Drawable card = cards[(matrix[r][c] - 1) % CARDS.length];
                    card.setBounds(c * w, r * h, (c + 1) * w, (r + 1) * h);
                    card.draw(canvas);
                }
            }
        }
        // Outlines are drawn after the cards so they stay on top, and the path is drawn as red
        // lines between cell centres.
        paint.setColor(Color.MAGENTA);
        for (int[] cell : hint == null ? new int[0][] : hint) {
            canvas.drawRect(cell[1] * w, cell[0] * h, (cell[1] + 1) * w, (cell[0] + 1) * h, paint);
        }
        paint.setColor(Color.BLUE);
        if (selected != null) {
            canvas.drawRect(selected[1] * w, selected[0] * h, (selected[1] + 1) * w, (selected[0] + 1) * h, paint);
        }
        paint.setColor(Color.RED);
        for (int k = 0; path != null && k < 3; k++) {
            canvas.drawLine((path[k][1] + 0.5f) * w, (path[k][0] + 0.5f) * h, (path[k + 1][1] + 0.5f) * w, (path[k + 1][0] + 0.5f) * h, paint);
        }
    }
}
