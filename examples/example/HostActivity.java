/*
 * Activity that the example builds. When created, it starts the notice panel and the config dialog
 * for itself, and it forwards its results and its destruction to the plug-ins registered with
 * AldeLia.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.dialog.DialogConfigLoader;
import app.dialog.NoticeDialog;

import com.aldelia.plugin.AldeLia;

/** An app's activity as the kit and the plug-in expect it: it shows the notice and the dialog, and hands its results on to the plug-ins. */
public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NoticeDialog.showNotice(this);
        DialogConfigLoader.loadConfig(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that a plug-in claims never reach super.
        if (!AldeLia.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Plug-ins hear of the end before the activity's own teardown runs.
        AldeLia.onDestroy();
        super.onDestroy();
    }
}
