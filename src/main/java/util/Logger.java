/*
 * Writes messages to the Android log at debug, error or warning level, under the Mitanix tag
 * unless one is given. String.valueOf turns a null message into the text "null".
 */
package util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Mitanix";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
