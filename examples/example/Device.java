/*
 * Gives the example's test the device-side steps it needs under Robolectric. pointServerAt writes
 * the manifest setting that NetworkHelper.buildRequestUrl reads. waitFor runs queued main-thread
 * work between checks. answerBuyScreen delivers the store's reply to a buy screen that
 * IabHelper.launchPurchaseFlow opened.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Looper;

import app.dialog.helper.NetworkHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInStore;

/** What the device does around the app under Robolectric: its settings, its main thread, the store's buy screen. */
public class Device {
    /** Points the manifest's server setting at url. */
    public static void pointServerAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info that Robolectric hands out, so a later getApplicationInfo with
        // GET_META_DATA sees url. It must run before HostActivity is created, because its onCreate
        // starts the notice and config loading.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(NetworkHelper.SERVER_URL, url);
    }

    /** Runs the main thread's work until done holds, for 5 seconds at most; false if it never did. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make the 5 seconds. The check comes after each idle, so even
        // a condition that already holds costs one idle pass.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The store's buy screen that host last opened answers, and its answer reaches host's onActivityResult. */
    public static void answerBuyScreen(Activity host, StandInStore store) throws Exception {
        // Idling first runs anything still posted to the main thread, so the buy screen has been
        // asked for before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(host).getLastIntentSenderRequest();
        Instrumentation.ActivityResult answer = store.answer(shadowOf(host.getApplication()).getNextStartedActivity());
        // The request code recorded with the intent sender goes back unchanged, and
        // IabHelper.handleActivityResult matches it against its stored mRequestCode.
        shadowOf(host).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
    }
}
