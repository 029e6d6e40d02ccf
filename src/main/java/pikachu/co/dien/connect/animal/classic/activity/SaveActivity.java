/*
 * Reads all saved games newest first and shows one formatted row for each. A tap stores the game's
 * mode and starts GameActivity with the saved fields in a bundle.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;
import pikachu.co.dien.connect.animal.classic.data.SavedGameStore;
import pikachu.co.dien.connect.animal.classic.model.SavedGame;

import java.util.ArrayList;
import java.util.List;

/** Lists the saved games; choosing one continues it. */
public class SaveActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<SavedGame> games = new SavedGameStore(this).getAll();
        List<String> rows = new ArrayList<>();
        for (SavedGame game : games) {
            rows.add(getString(R.string.saved_game_row, game.gameMode, game.level, game.score));
        }
        // A placeholder row keeps the list from looking blank, and it maps to no game.
        if (rows.isEmpty()) {
            rows.add(getString(R.string.no_saved_game));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // With no games the only row is the placeholder, so a tap on it does nothing.
            if (games.isEmpty()) {
                return;
            }
            SavedGame game = games.get(position);
            // The mode goes into the preferences and not into the bundle.
            GamePreferences.getInstance(this).setGameMode(game.gameMode);
            Bundle bundle = new Bundle();
            // The row id is narrowed to int to fit the bundle.
            bundle.putInt("id", (int) game.id);
            bundle.putInt("score", game.score);
            bundle.putInt("level", game.level);
            bundle.putString("matrix", game.matrix);
            bundle.putInt("time", game.time);
            bundle.putInt("help", game.help);
            // The bundle travels as one extra keyed by this class's simple name, and finish drops
            // the list from the back stack.
            startActivity(new Intent(this, GameActivity.class).putExtra(SaveActivity.class.getSimpleName(), bundle));
            finish();
        });
        setContentView(list);
    }
}
