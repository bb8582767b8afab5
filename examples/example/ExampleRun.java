/*
 * Runs the whole example in one test. HostActivity loads its notice and config from AppServer
 * while Device.waitFor drives the main looper, and the outcome is printed. The same activity then
 * hosts AldeLiaIAPGooglePlay, with billing bound to a StandInStore. Every plug-in result arrives
 * through the IAPWrapper listener, which records its kind in results; the later waits key off
 * those kinds, so the listener has to be set before initIAP. Nothing is asserted, so the test
 * passes unless a step throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import app.dialog.DialogConfigLoader;
import app.dialog.NoticeDialog;

import com.aldelia.plugin.AldeLiaIAPGooglePlay;
import com.aldelia.plugin.IAPWrapper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppServer;
import standin.StandInStore;

/**
 * The example: an app's activity under Robolectric with the stand-in server on examples/info.json
 * (the notice panel and the config dialog), then the plug-in driven as a game's engine would drive
 * it, over the stand-in store. Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Kinds reported through IAPWrapper, in arrival order; the waits below only test whether a
     * kind is present.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(Paths.get("examples/info.json"));
        // The address is set before buildActivity, since onCreate starts the loading that reads
        // it.
        Device.pointServerAt(server.url());
        // setup() drives create, start and resume, so onCreate has run by the time get() returns.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = controller.get();
        // Both requests are answered once the fields that each reads last are set.
        Device.waitFor(() -> NoticeDialog.qqGroup != null && DialogConfigLoader.buttonColor != null);
        // Pauses after both fields are set, then runs one more idle pass, so work posted to the
        // main thread during the pause runs before the results are read.
        Thread.sleep(200);
        // A condition that always holds makes waitFor idle exactly once and return true.
        Device.waitFor(() -> true);

        // Peeked rather than taken, so the intent stays queued; it is only printed when the host
        // is finishing.
        Intent started = shadowOf(host).peekNextStartedActivity();
        if (host.isFinishing()) {
            System.out.println("notice failed: the host finished and opened " + started.getComponent().getClassName());
        } else if (NoticeDialog.rootLayout == null) {
            System.out.println("notice panel: none");
        } else {
            System.out.println("notice panel: " + NoticeDialog.contentText.getText() + " [" + NoticeDialog.authorText.getText()
                    + "] [" + NoticeDialog.groupFeedbackText.getText() + "]");
        }
        // The latest alert dialog Robolectric recorded, or null when none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("dialog: none");
        } else {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " / ["
                    + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
        // The purchase part below does not use the server, so it stops here.
        server.stop();

        // The plug-in, as the engine drives it.
        StandInStore store = new StandInStore(host);
        store.addProduct("coins_100", "100 coins", "A bag of coins", 990000, "USD");
        store.addProduct("remove_ads", "Remove ads", "No more ads", 2990000, "USD");
        // Registers store as the service Robolectric gives out for this component, so that binding
        // the billing service reaches it.
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        // The listener has to be in place before the plug-in is created and initialised, because
        // IAPWrapper calls it without a null check.
        IAPWrapper.setResultListener((kind, code, info) -> {
            results.add(kind);
            System.out.println("IAPWrapper " + kind + " " + code + " " + Arrays.toString(info));
        });
        AldeLiaIAPGooglePlay iap = new AldeLiaIAPGooglePlay(host);
        Map<String, String> cpInfo = new HashMap<>();
        cpInfo.put("key", store.getPublicKey());
        // items maps the engine's names to store ids; only remove_ads is marked non-consumable.
        cpInfo.put("items", "{\"coins\": {\"id\": \"coins_100\"}, \"noads\": {\"id\": \"remove_ads\", \"type\": \"non-consumable\"}}");
        iap.initIAP(cpInfo, "coins_100,remove_ads");
        // Waits for the "request" result, so the purchase is not started before initialisation has
        // reported.
        Device.waitFor(() -> results.contains("request"));
        iap.purchase("coins_100", 0);
        // The answer reaches the plug-in through HostActivity.onActivityResult and AldeLia, and
        // the "pay" result follows from it.
        Device.answerBuyScreen(host, store);
        Device.waitFor(() -> results.contains("pay"));
        // restorePurchase is not waited on; destroy then runs the host's onDestroy, which calls
        // AldeLia.onDestroy.
        iap.restorePurchase();
        controller.destroy();
    }
}
