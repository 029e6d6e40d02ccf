/*
 * Shows every recorded score, highest first, in a plain list built in code, with ScoreStore
 * formatting each row.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import pikachu.co.dien.connect.animal.classic.data.ScoreStore;

/** The recorded scores, highest first. */
public class LeaderboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // All rows are read once, at creation, so scores added later show only when the screen is
        // opened again.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ScoreStore.getInstance(this).getScores()));
        setContentView(list);
    }
}
