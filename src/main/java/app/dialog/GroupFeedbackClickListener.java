/*
 * Starts a VIEW intent for the QQ group card of NoticeDialog.qqGroup on NoticeDialog.activity, so
 * the notice panel has to have set both fields before the click.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** "加群反馈" on the notice panel: the QQ group card of the notice's qqgroup. */
public class GroupFeedbackClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        String uri = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + NoticeDialog.qqGroup + "&card_type=group&source=qrcode";
        NoticeDialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
