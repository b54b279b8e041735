/*
 * Image view for one sticker in the cool bar; setup binds it to the activity, dialog and sticker
 * and installs the click handler. A click records the sticker as recent and sends its text as an
 * MMS when the message details view is in compose state 1 or 3, showing a snackbar otherwise. The
 * cool bar dialog closes either way. setup must run before the view can be clicked.
 */
package ph.privivex.nce.messages.stickers;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;

public class StickerClickable extends AppCompatImageView {

    CoolBarDialog coolBarDialog;
    Sticker sticker;
    private HalfPriceAndroidClientActivity activity;

    public void setup(HalfPriceAndroidClientActivity activity, final CoolBarDialog coolBarDialog, final Sticker sticker) {
        this.activity = activity;
        this.coolBarDialog = coolBarDialog;
        this.sticker = sticker;

        // The details view is captured once at setup, so later clicks use it even if the manager's
        // field changes.
        final SMSDetailsView detailsView = this.activity.messagesManager.smsDetailsView;

        setPadding(2, 2, 2, 2);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker is recorded as recent before the send check, so it counts even when
                // nothing is sent.
                RecentEmoticonsTable.addRecentSticker(StickerClickable.this.sticker);

                int state = detailsView.composeState;
                if (state == 1 || state == 3) {
                    detailsView.sendMmsMessage(StickerClickable.this.sticker.getText(), true, null, "");
                } else {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, getContext().getString(R.string.coolBar_icon_clickable_message_not_sent));
                }

                // The dialog closes whether or not the message was sent.
                StickerClickable.this.coolBarDialog.dismiss();
            }
        });
    }

    public StickerClickable(Context context) {
        super(context);
    }

    public StickerClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerClickable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
