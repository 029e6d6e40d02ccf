/*
 * Stores saved games as rows of an SQLite table, one per save, and returns them as SavedGame
 * objects, newest first. Each method opens the database and closes it when done, so no connection
 * outlives a call.
 */
package pikachu.co.dien.connect.animal.classic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pikachu.co.dien.connect.animal.classic.model.SavedGame;

import java.util.ArrayList;
import java.util.List;

public class SavedGameStore extends SQLiteOpenHelper {
    public SavedGameStore(Context context) {
        super(context, "saved_games.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id autoincrements, so ids keep rising and the newest save sorts first by id.
        db.execSQL("CREATE TABLE saved (id INTEGER PRIMARY KEY AUTOINCREMENT, mode TEXT, score INTEGER,"
                + " level INTEGER, matrix TEXT, help INTEGER, time INTEGER)");
    }

    /**
     * Schema version 1 has nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** @return the new row id, or -1 on failure */
    public long insert(int score, String mode, int level, String matrix, int help, int time) {
        // The mode is set only here, so update leaves a row's mode unchanged.
        ContentValues values = values(score, level, matrix, help, time);
        values.put("mode", mode);
        try (SQLiteDatabase db = getWritableDatabase()) {
            return db.insert("saved", null, values);
        }
    }

    /** @return whether a row with that id was changed */
    public boolean update(int score, int level, String matrix, int help, int time, long id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Rewrites the score, level, matrix, help and time of the row with that id; an unknown
            // id changes nothing and gives false.
            return db.update("saved", values(score, level, matrix, help, time), "id = ?",
                    new String[]{String.valueOf(id)}) > 0;
        }
    }

    public List<SavedGame> getAll() {
        List<SavedGame> games = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query("saved", new String[]{"id", "score", "mode", "level", "matrix", "help", "time"},
                     null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                // Column indexes follow the projection order: 1 score, 2 mode, 3 level, 4 matrix,
                // 5 help, 6 time. The id is set after construction.
                SavedGame game = new SavedGame(c.getInt(1), c.getString(2), c.getInt(3), c.getString(4), c.getInt(5), c.getInt(6));
                game.id = c.getLong(0);
                games.add(game);
            }
        }
        return games;
    }

    private static ContentValues values(int score, int level, String matrix, int help, int time) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("level", level);
        values.put("matrix", matrix);
        values.put("help", help);
        values.put("time", time);
        return values;
    }
}
