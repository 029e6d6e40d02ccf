/*
 * Keeps the mode names in difficulty order and maps a name to its index.
 */
package pikachu.co.dien.connect.animal.classic;

import java.util.Arrays;

public class AppConfig {
    /** The game modes, easiest first; a mode's code is its index here. */
    public static final String[] MODES = {"VERY_EASY_MODE", "EASY_MODE", "MEDIUM_MODE", "HARD_MODE"};
    public static boolean giftEnabled = true;

    /**
     * Gives -1 for an unknown name.
     */
    public static int modeCode(String mode) {
        return Arrays.asList(MODES).indexOf(mode);
    }
}
