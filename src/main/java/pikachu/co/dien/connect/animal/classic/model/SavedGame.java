/*
 * Holds one saved game: score, mode, level, the board matrix as text, hints and time. Every field
 * is final except id, which stays settable after construction.
 */
package pikachu.co.dien.connect.animal.classic.model;

public class SavedGame {
    public long id;
    public final int score, level, help, time;
    public final String gameMode, matrix;

    public SavedGame(int score, String gameMode, int level, String matrix, int help, int time) {
        this.score = score;
        this.gameMode = gameMode;
        this.level = level;
        this.matrix = matrix;
        this.help = help;
        this.time = time;
    }
}
