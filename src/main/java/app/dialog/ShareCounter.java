/*
 * Reads and writes one int, count, in the app's private "share_counter" preferences; a count that
 * was never written reads as 0.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;

/** The launch count that the config dialog's share_delay waits for, kept in the app's preferences. */
public class ShareCounter {
    private static final String PREFERENCES = "share_counter";
    private static final String COUNT = "count";

    public static int getCount(Activity activity) {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(COUNT, 0);
    }

    public static void setCount(Activity activity, int count) {
        // commit writes to storage before returning; its boolean result is not checked here.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(COUNT, count).commit();
    }
}
