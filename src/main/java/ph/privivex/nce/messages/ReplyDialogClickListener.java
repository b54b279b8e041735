/*
 * Handles taps inside the reply dialog. The dialog is always dismissed first, and only the view
 * with id sms leads to further action.
 */
package ph.privivex.nce.messages;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.utils.Common;

class ReplyDialogClickListener implements View.OnClickListener {
    final SMSDetailsView detailsView;

    ReplyDialogClickListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void onClick(View view) {
        this.detailsView.replyDialog.dismiss();
        switch (view.getId()) {
            case R.id.sms:
                Common.getInstance();
                // Asks to become the default SMS app. Meanwhile the cannot-reply bar is shown in
                // place of the text area and emoticon bar.
                Common.requestDefaultSmsApp(HalfPriceAndroidClientActivity.getInstance());
                this.detailsView.llCantReply.setVisibility(View.VISIBLE);
                this.detailsView.textAreaBar.setVisibility(View.GONE);
                this.detailsView.emoticonBar.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }
}
