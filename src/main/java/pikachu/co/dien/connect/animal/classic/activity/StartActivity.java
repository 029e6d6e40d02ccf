/*
 * Builds the launcher in code, with one button per mode that stores the mode and opens
 * GameActivity, and one button that opens SaveActivity.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import pikachu.co.dien.connect.animal.classic.AppConfig;
import pikachu.co.dien.connect.animal.classic.R;
import pikachu.co.dien.connect.animal.classic.data.GamePreferences;

/** The launcher: one button per mode, and one that continues a saved game. */
public class StartActivity extends Activity {
    /**
     * Copied from the preferences each time this screen is created.
     */
    public static boolean extrasEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extrasEnabled = GamePreferences.getInstance(this).isExtrasEnabled();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] names = getResources().getStringArray(R.array.modes);
        // The i-th display name from R.array.modes picks AppConfig.MODES[i], so that array must
        // list the modes in the same order and have no more entries than MODES.
        for (int i = 0; i < names.length; i++) {
            // A fresh local on each pass, so each listener keeps its own mode.
            String mode = AppConfig.MODES[i];
            addButton(layout, names[i]).setOnClickListener(v -> {
                GamePreferences.getInstance(this).setGameMode(mode);
                startActivity(new Intent(this, GameActivity.class));
            });
        }
        addButton(layout, getString(R.string.continue_game)).setOnClickListener(v -> startActivity(new Intent(this, SaveActivity.class)));
        setContentView(layout);
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }
}
