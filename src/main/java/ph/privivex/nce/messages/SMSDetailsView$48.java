package ph.privivex.nce.messages;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class SMSDetailsView$48 implements Runnable {
    final SMSDetailsView this$0;

    SMSDetailsView$48(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // When not on page 3, without a manager, or in state 1, speed chat is marked pending
        // instead of the main views being hidden.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage != 3 || this.this$0.messagesManager == null || this.this$0.messagesManager.state == 1) {
            SMSDetailsView.isSpeedChatPending = true;
        } else {
            HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        }
        new StringBuilder("mThreadName :: ").append(this.this$0.titleView);
        new StringBuilder("currentContact :: ").append(this.this$0.contactModel);
        if (this.this$0.contactModel != null) {
            this.this$0.loadAvatar(this.this$0.contactModel.number);
            if (this.this$0.titleView == null) {
                // Without a title view, nothing after this line runs, including the adapter update
                // and the cursor close at the end.
                return;
            }
            // A numeric recipient outside a group gets a name or number title, the header avatar
            // and the send button state.
            if (SMSDetailsView.numericPattern.matcher(Utils.normalizeNumber(this.this$0.contactModel.number)).matches() && this.this$0.contactModel != null && this.this$0.titleView != null && (this.this$0.messageThread == null || !this.this$0.messageThread.isGroup)) {
                TextView view = this.this$0.titleView;
                CharSequence title;
                // The literal text "null" counts as no name, so the number is shown instead.
                if (!TextUtils.isEmpty(this.this$0.contactModel.name) && !this.this$0.contactModel.name.equals("null")) {
                    String name = this.this$0.contactModel.name.toString();
                    this.this$0.titleView.getTextSize();
                    title = ContactManager.formatContactName(name);
                } else {
                    title = this.this$0.contactModel.number;
                }
                view.setText(title);
                // The default phone label refreshes the recipient label; any other label only
                // makes the recipients view visible (0 is VISIBLE).
                if (PhoneUtils.getLabelForType(this.this$0.contactModel.type).equals(StringUtils.getString(R.string.smsdetailsview_phone_label))) {
                    this.this$0.updateRecipientLabel();
                } else {
                    this.this$0.recipientsView.setVisibility(0);
                }
                SmsMmsUtils.updateSendButtonState(this.this$0.getCurrentAddress2(), this.this$0.getCurrentGroupId2(), this.this$0.getMessageSendMode(), this.this$0.sendButton, null, this.this$0.headerAvatarView);
                this.this$0.headerAvatarView.setVisibility(0);
                if (this.this$0.contactModel != null) {
                    this.this$0.updateRecipientLabel();
                }
            } else {
                if (!(this.this$0.contactModel == null || this.this$0.recipientsView == null || (this.this$0.messageThread != null && this.this$0.messageThread.isGroup))) {
                    this.this$0.recipientsView.setText(this.this$0.contactModel.number);
                }
                // 8 is GONE, so non-numeric recipients and group threads show no header avatar.
                this.this$0.headerAvatarView.setVisibility(8);
                this.this$0.updateRecipientLabel();
            }
        }
        new StringBuilder("query count:: ").append(this.this$0.messageCursor != null ? this.this$0.messageCursor.getCount() : 0);
        new StringBuilder("mThreadRecyclerAdapter count:: ").append(SMSDetailsView.threadAdapter != null ? SMSDetailsView.threadAdapter.getItemCount() : 0);
        // Scroll flags change only when both cursor and adapter exist and their counts differ.
        if (!(this.this$0.messageCursor == null || SMSDetailsView.threadAdapter == null || SMSDetailsView.threadAdapter.getItemCount() == this.this$0.messageCursor.getCount())) {
            if (SMSDetailsView.isRoomChanging) {
                SMSDetailsView.isFirstLoad = true;
                SMSDetailsView.isRoomChanging = false;
            }
            // New rows arriving while the last item is visible count as a first load, which
            // scrolls to the unread position below.
            if (this.this$0.messageCursor.getCount() > SMSDetailsView.threadAdapter.getItemCount() && this.this$0.isLastItemVisible()) {
                SMSDetailsView.isFirstLoad = true;
            }
        }
        if (SMSDetailsView.isInSelectionMode) {
            this.this$0.enterSelectionMode();
        } else if (SMSDetailsView.threadAdapter != null) {
            this.this$0.smsThreadDetailsListView.setVisibility(0);
            this.this$0.smsThreadDetailsListView.setHasFixedSize(true);
            // The view cache is sized to hold every message in the list.
            this.this$0.smsThreadDetailsListView.setItemViewCacheSize(this.this$0.messages.size());
            RecyclerView.ItemAnimator animator = this.this$0.smsThreadDetailsListView.getItemAnimator();
            if (Build.VERSION.SDK_INT >= 23 && (animator instanceof SimpleItemAnimator)) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            this.this$0.smsThreadDetailsListView.getItemAnimator().setChangeDuration(0);
            // The layout manager and adapter are attached only when another adapter, or none, is
            // set, so an attached list is not reset.
            if (this.this$0.smsThreadDetailsListView.getAdapter() == null || (this.this$0.smsThreadDetailsListView.getAdapter() != null && !this.this$0.smsThreadDetailsListView.getAdapter().equals(SMSDetailsView.threadAdapter))) {
                this.this$0.smsThreadDetailsListView.setLayoutManager(this.this$0.layoutManager);
                this.this$0.smsThreadDetailsListView.setAdapter(SMSDetailsView.threadAdapter);
            }
            if (SMSDetailsView.isFirstLoad || this.this$0.isNewlyOpened) {
                this.this$0.scrollToUnreadPosition(true);
            }
            SMSDetailsView.threadAdapter.setMessages(this.this$0.messages);
        }
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
            this.this$0.showSmsLayout();
        }
        // The cursor is closed only after its count has been read above.
        if (this.this$0.messageCursor != null) {
            this.this$0.messageCursor.close();
        }
    }
}
