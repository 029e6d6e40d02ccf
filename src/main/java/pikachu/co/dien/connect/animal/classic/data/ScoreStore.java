/*
 * Records each score with its level and mode in an SQLite table and returns the scores as
 * formatted lines, highest first.
 */
package pikachu.co.dien.connect.animal.classic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pikachu.co.dien.connect.animal.classic.R;

import java.util.ArrayList;
import java.util.List;

public class ScoreStore extends SQLiteOpenHelper {
    /**
     * Kept to format rows through the score_row string resource.
     */
    private final Context context;

    private ScoreStore(Context context) {
        super(context, "scores.db", null, 1);
        this.context = context;
    }

    public static ScoreStore getInstance(Context context) {
        // Each call makes a new helper over the same database file.
        return new ScoreStore(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE scores (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, level INTEGER, mode TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addScore(int score, int level, String mode) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("level", level);
        values.put("mode", mode);
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Opens and closes the database for each insert.
            db.insert("scores", null, values);
        }
    }

    /** The recorded scores, highest first, each as one line with its level and mode. */
    public List<String> getScores() {
        List<String> scores = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query("scores", new String[]{"score", "level", "mode"}, null, null, null, null, "score DESC")) {
            while (c.moveToNext()) {
                // Each row passes its score, level and mode, in that order, to the format string.
                scores.add(context.getString(R.string.score_row, c.getInt(0), c.getInt(1), c.getString(2)));
            }
        }
        return scores;
    }
}
