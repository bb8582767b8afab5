/*
 * Lifecycle callbacks that a plug-in implements. AldeLia calls onActivityResult, stopping at the
 * first listener that returns true, and onDestroy on every listener.
 */
package com.aldelia.plugin;

import android.content.Intent;

/** The host activity's life, handed on to a plug-in by {@link AldeLia}. */
public interface PluginListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onDestroy();

    boolean onBackPressed();

    /** True when this plug-in took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
