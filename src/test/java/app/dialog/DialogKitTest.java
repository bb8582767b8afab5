/*
 * Robolectric tests that start the host activity against a local HTTP server serving a JSON file,
 * then check the notice panel and the config dialog through the static fields the dialog classes
 * expose. Each test writes the server's answer with serve, then calls launch, which clears those
 * statics and waits for both answers before views, dialogs and started intents are inspected. The
 * server and its temporary file live for one test: startServer creates them and points the device
 * at the server, and stopServer removes them.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.dialog.helper.NetworkHelper;

import com.xkcopyrightpage.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import example.Device;
import example.HostActivity;
import standin.AppServer;

/** The notice panel and the config dialog, as an app's activity shows them from the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class DialogKitTest {
    private Path json;
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // The file starts empty, so the server answers 404 until serve writes it.
        json = Files.createTempFile("info", ".json");
        server = new AppServer(json);
        Device.pointServerAt(server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(json);
    }

    /** Serves the notice and the dialog (switch 0 unless overridden), with the given keys and values over them. */
    private void serve(Object... overrides) throws Exception {
        // By default state 1 shows the notice panel and switch 0 shows no dialog, and
        // dialog_button1 to 3 pick button actions 1, 2 and 3.
        JSONObject info = new JSONObject()
                .put("state", 1).put("content", "公告内容").put("qqnum", "10001").put("qqgroup", "20002")
                .put("switch", 0).put("open", 1).put("dialog_open", 1).put("dialog_type", true).put("share_delay", 0)
                .put("dialog_text", "对话框内容").put("dialog_title_color", "#FF0000").put("dialog_text_color", "#00FF00")
                .put("dialog_button_color", "#0000FF").put("dialog_theme", 0)
                .put("dialog_button1", 1).put("dialog_button2", 2).put("dialog_button3", 3);
        // Overrides come as key, value pairs: serve("state", 0, "switch", 1) changes two keys. A
        // null value removes the key, because JSONObject.put drops a key given null, and an odd
        // count of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            info.put((String) overrides[i], overrides[i + 1]);
        }
        // Both answers are read from the object under "info".
        Files.write(json, new JSONObject().put("info", info).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the host activity and waits until both answers were read or it finished (or for a while, when no request is made). */
    private HostActivity launch() throws Exception {
        // These statics keep their values between launches in one test, so they are cleared here;
        // otherwise the wait below would be satisfied by the previous launch's answers.
        NoticeDialog.rootLayout = null;
        NoticeDialog.qqGroup = null;
        DialogConfigLoader.buttonColor = null;
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The wait also ends when the host is finishing, which is the failed-notice path where the
        // answers may never be filled in.
        Device.waitFor(() -> NoticeDialog.qqGroup != null && DialogConfigLoader.buttonColor != null || host.isFinishing());
        // This gives work that follows the answers time to post to the main looper, then runs what
        // was posted, so that panels and dialogs exist before the asserts.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static String nextStartedUri(HostActivity host) {
        // The started intents are consumed in start order, so successive calls return successive
        // intents; when none is left the intent is null and getAction throws.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void nonzeroStateLaysThePanelOverTheActivity() throws Exception {
        serve();
        HostActivity host = launch();
        // The panel is added inside the activity's own content frame rather than in a separate
        // window, and no alert dialog appears because switch is 0.
        assertSame(host.findViewById(android.R.id.content), NoticeDialog.rootLayout.getParent());
        assertEquals("公告内容", NoticeDialog.contentText.getText().toString());
        assertEquals("联系作者", NoticeDialog.authorText.getText().toString());
        assertEquals("加群反馈", NoticeDialog.groupFeedbackText.getText().toString());
        assertEquals(View.GONE, NoticeDialog.rightColumn.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void panelButtonsOpenTheAuthorsChatAndTheGroupCard() throws Exception {
        serve();
        HostActivity host = launch();
        NoticeDialog.authorText.performClick();
        // qqnum 10001 becomes the uin of the chat URI, and qqgroup 20002 becomes the uin of the
        // group card URI.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", nextStartedUri(host));
        NoticeDialog.groupFeedbackText.performClick();
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=20002&card_type=group&source=qrcode",
                nextStartedUri(host));
    }

    @Test
    public void stateZeroAndSwitchZeroShowNothing() throws Exception {
        serve("state", 0);
        HostActivity host = launch();
        assertNull(NoticeDialog.rootLayout);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With nothing to show, the host stays open.
        assertFalse(host.isFinishing());
    }

    @Test
    public void aFailedNoticeOpensMainActivityAndFinishes() throws Exception {
        // The null removes qqgroup from the answer, and the notice counts as failed: the host
        // starts MainActivity and finishes, and no panel is made.
        serve("qqgroup", null);
        HostActivity host = launch();
        assertTrue(host.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertNull(NoticeDialog.rootLayout);
    }

    @Test
    public void theDialogShowsWithItsTextColoursAndButtonLabels() throws Exception {
        serve("state", 0, "switch", 1);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("对话框内容", shadowOf(dialog).getMessage().toString());
        // Button actions 1, 2 and 3 from serve's defaults label the neutral, negative and positive
        // buttons in that order.
        assertEquals("不在显示", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("官网", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("加入Q群", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // dialog_button_color "#0000FF" is Color.BLUE; the title and text colours are not
        // asserted.
        assertEquals(Color.BLUE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void shareDelayShowsTheDialogOnceTheLaunchCountReachesIt() throws Exception {
        // Shared preferences persist across launches within one test, so the launch count builds
        // up: after two launches no dialog exists, and after the third the count reads 2 and the
        // dialog is showing.
        serve("state", 0, "switch", 1, "share_delay", 2);
        launch();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ShareCounter.getCount(launch()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void buttonsOpenTheSiteTheGroupAndTheAuthor() throws Exception {
        // Actions 2, 3 and 4 go to neutral, negative and positive. With qqnum a plain number, the
        // site (2) and the author (4) are both expected to open the chat for 10001, and the group
        // (3) the group card.
        serve("state", 0, "switch", 1, "dialog_button1", 2, "dialog_button2", 3, "dialog_button3", 4);
        HostActivity host = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle runs all three clicks, and the intents are then read back in click order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", nextStartedUri(host));
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=20002&card_type=group&source=qrcode",
                nextStartedUri(host));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", nextStartedUri(host));
    }

    @Test
    public void contactingTheAuthorAtAWebAddressToastsAndTheSiteOpensIt() throws Exception {
        // qqnum holds a web address here, so the author button (positive, action 4) is expected to
        // toast instead of starting anything, while the site button (neutral, action 2) opens the
        // address.
        serve("state", 0, "switch", 1, "qqnum", "https://example.org", "dialog_button1", 2, "dialog_button3", 4);
        HostActivity host = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("配置错误!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org", nextStartedUri(host));
    }

    @Test
    public void dontShowAgainStopsBothRequests() throws Exception {
        // The flag is expected to stop the requests only while a network is up, so this guard
        // makes sure the second launch exercises that path.
        assertTrue("a network interface besides loopback is up", NetworkHelper.isNetworkAvailable());
        // Action 0 on the negative button only closes the dialog; the neutral button keeps action
        // 1, which sets the flag.
        serve("switch", 1, "dialog_button2", 0);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The neutral button is clicked after the dialog has been closed, and it still writes
        // show=1 into the "dialog_info" preferences.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("dialog_info", Context.MODE_PRIVATE).getInt("show", 0));

        // Neither static gets filled on this launch, so launch waits out its time limit.
        launch();
        assertNull(NoticeDialog.rootLayout);
        // The latest dialog is still the first one, meaning this launch made none.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
