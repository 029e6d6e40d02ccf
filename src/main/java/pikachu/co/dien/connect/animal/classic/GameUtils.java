/*
 * Computes a level's time limit and gives FButtons one green, shadowed style.
 */
package pikachu.co.dien.connect.animal.classic;

import info.hoang8f.widget.FButton;

public class GameUtils {
    /** Seconds for a level: a minute more for each bigger mode, 5 s less a level, never under a minute. */
    public static int getLevelTime(int level, String mode) {
        return Math.max(60, 180 + 60 * AppConfig.modeCode(mode) - 5 * (level - 1));
    }

    public static void styleButton(FButton button, String text) {
        // An empty text keeps the button's current label.
        if (!text.isEmpty()) {
            button.setText(text);
        }
        button.setButtonColor(0xFF43A047);
        button.setShadowColor(0xFF1B5E20);
        button.setShadowEnabled(true);
        button.setShadowHeight(6);
        button.setCornerRadius(12);
    }
}
