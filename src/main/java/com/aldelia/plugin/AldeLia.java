/*
 * Static registry that joins plug-ins to the host activity. Plug-ins add themselves as listeners,
 * and the host's onActivityResult and onDestroy are passed to them in the order they were added.
 * runOnMainThread queues work on the main looper.
 */
package com.aldelia.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Joins the plug-ins to the host: the main thread, and the host activity's results and end. */
public class AldeLia {
    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    public static void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs on a later pass of the
        // loop and never inside this call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void addListener(PluginListener listener) {
        // A listener already present (by equals) is not added twice, so it hears each event once.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    /** Called by the host activity's onActivityResult: hands the result on until a plug-in takes it. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterating over a copy lets a listener add or remove listeners during its callback; the
        // first listener that returns true ends the loop.
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** Called by the host activity's onDestroy. */
    public static void onDestroy() {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onDestroy();
        }
    }
}
