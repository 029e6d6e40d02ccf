/*
 * Divides an area into equal card cells for a grid plus its one-cell ring and keeps the leftover
 * pixels as centring offsets.
 */
package pikachu.co.dien.connect.animal.classic.board;

/** Card size and board offsets for a grid of rows x columns cards and its empty ring. */
public class BoardMetrics {
    private final int cardWidth, cardHeight, offsetX, offsetY;
    private float left, top;

    private BoardMetrics(int cardWidth, int cardHeight, int offsetX, int offsetY) {
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Sizes the cards so that the grid with its ring fits width x height, and centres it. */
    public static BoardMetrics create(int width, int height, int rows, int columns) {
        // The +2 makes room for the ring on each side, and integer division drops the remainder.
        int cardWidth = width / (columns + 2), cardHeight = height / (rows + 2);
        // For example, width 1090 with 6 columns gives cards of 1090 / 8 = 136 and a grid of 1088,
        // so offsetX = 1, half the leftover.
        return new BoardMetrics(cardWidth, cardHeight, (width - cardWidth * (columns + 2)) / 2, (height - cardHeight * (rows + 2)) / 2);
    }

    public int getCardWidth() {
        return cardWidth;
    }

    public int getCardHeight() {
        return cardHeight;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
