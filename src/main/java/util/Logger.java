package util;

import android.util.Log;

import de.briremex.bmi_weight_control.BuildConfig;

/** Debug logging: written to the log in debug builds only. */
public class Logger {

    public static void debug(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }
}
