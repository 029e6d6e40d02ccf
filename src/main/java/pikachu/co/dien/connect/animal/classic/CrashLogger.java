/*
 * Logs a caught exception with its stack trace to logcat.
 */
package pikachu.co.dien.connect.animal.classic;

import android.util.Log;

public class CrashLogger {
    public static void log(Exception e) {
        Log.e("gamelog", "caught", e);
    }
}
