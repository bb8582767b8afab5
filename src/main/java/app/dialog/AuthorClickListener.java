/*
 * Opens a QQ chat with NoticeDialog.qqNum through NoticeDialog.activity. Both are static fields
 * that the notice panel must set before the click, and a null qqNum goes into the URI as the text
 * null.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** "联系作者" on the notice panel: the QQ chat with the notice's qqnum. */
public class AuthorClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        String uri = "mqqwpa://im/chat?chat_type=wpa&uin=" + NoticeDialog.qqNum;
        NoticeDialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
