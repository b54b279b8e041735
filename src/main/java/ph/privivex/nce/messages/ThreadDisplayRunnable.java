/*
 * Applies a loaded conversation to the thread screen. It either marks a speed chat as pending or
 * hides the main views. It then fills the header from the contact model, decides whether the list
 * must scroll, and hands the messages to the shared static thread adapter. It reads both fields of
 * the details view and static state of SMSDetailsView. The message cursor is closed last, after
 * its count has been compared with the adapter's.
 */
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

class ThreadDisplayRunnable implements Runnable {
    final SMSDetailsView detailsView;

    ThreadDisplayRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        // Off page 3, with no messages manager, or in state 1, the main views stay and
        // isSpeedChatPending is set instead.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage != 3 || this.detailsView.messagesManager == null || this.detailsView.messagesManager.state == 1) {
            SMSDetailsView.isSpeedChatPending = true;
        } else {
            HalfPriceAndroidClientActivity.getInstance().hideMainViews();
        }
        new StringBuilder("mThreadName :: ").append(this.detailsView.titleView);
        new StringBuilder("currentContact :: ").append(this.detailsView.contactModel);
        if (this.detailsView.contactModel != null) {
            this.detailsView.loadAvatar(this.detailsView.contactModel.number);
            // With no title view, everything after this point is skipped, the list setup included.
            if (this.detailsView.titleView == null) {
                return;
            }
            // The full header is used only when the normalized number matches
            // SMSDetailsView.numericPattern and the thread is not a group. It sets the title, the
            // label, the send button state and a visible avatar. Other numbers and group threads
            // take the else branch.
            if (SMSDetailsView.numericPattern.matcher(Utils.normalizeNumber(this.detailsView.contactModel.number)).matches() && this.detailsView.contactModel != null && this.detailsView.titleView != null && (this.detailsView.messageThread == null || !this.detailsView.messageThread.isGroup)) {
                TextView view = this.detailsView.titleView;
                CharSequence title;
                // An empty name, or the literal text null, is not shown; the number becomes the
                // title instead.
                if (!TextUtils.isEmpty(this.detailsView.contactModel.name) && !this.detailsView.contactModel.name.equals("null")) {
                    String name = this.detailsView.contactModel.name.toString();
                    this.detailsView.titleView.getTextSize();
                    title = ContactManager.formatContactName(name);
                } else {
                    title = this.detailsView.contactModel.number;
                }
                view.setText(title);
                // If the type's label equals the phone-label string, the recipient label is
                // refreshed; otherwise the recipients view is made visible (0 is View.VISIBLE).
                if (PhoneUtils.getLabelForType(this.detailsView.contactModel.type).equals(StringUtils.getString(R.string.smsdetailsview_phone_label))) {
                    this.detailsView.updateRecipientLabel();
                } else {
                    this.detailsView.recipientsView.setVisibility(0);
                }
                SmsMmsUtils.updateSendButtonState(this.detailsView.getCurrentAddress2(), this.detailsView.getCurrentGroupId2(), this.detailsView.getMessageSendMode(), this.detailsView.sendButton, null, this.detailsView.headerAvatarView);
                this.detailsView.headerAvatarView.setVisibility(0);
                if (this.detailsView.contactModel != null) {
                    this.detailsView.updateRecipientLabel();
                }
            } else {
                // Outside group threads the recipients view shows the raw number. In this branch
                // the avatar is always hidden (8 is View.GONE).
                if (!(this.detailsView.contactModel == null || this.detailsView.recipientsView == null || (this.detailsView.messageThread != null && this.detailsView.messageThread.isGroup))) {
                    this.detailsView.recipientsView.setText(this.detailsView.contactModel.number);
                }
                this.detailsView.headerAvatarView.setVisibility(8);
                this.detailsView.updateRecipientLabel();
            }
        }
        new StringBuilder("query count:: ").append(this.detailsView.messageCursor != null ? this.detailsView.messageCursor.getCount() : 0);
        new StringBuilder("mThreadRecyclerAdapter count:: ").append(SMSDetailsView.threadAdapter != null ? SMSDetailsView.threadAdapter.getItemCount() : 0);
        // These checks run only when the counts differ. A pending room change forces a first-load
        // scroll once. A grown cursor also forces one if the last item is visible; for example,
        // adapter 10, cursor 12 and last row shown set isFirstLoad.
        if (!(this.detailsView.messageCursor == null || SMSDetailsView.threadAdapter == null || SMSDetailsView.threadAdapter.getItemCount() == this.detailsView.messageCursor.getCount())) {
            if (SMSDetailsView.isRoomChanging) {
                SMSDetailsView.isFirstLoad = true;
                SMSDetailsView.isRoomChanging = false;
            }
            if (this.detailsView.messageCursor.getCount() > SMSDetailsView.threadAdapter.getItemCount() && this.detailsView.isLastItemVisible()) {
                SMSDetailsView.isFirstLoad = true;
            }
        }
        if (SMSDetailsView.isInSelectionMode) {
            this.detailsView.enterSelectionMode();
        } else if (SMSDetailsView.threadAdapter != null) {
            this.detailsView.smsThreadDetailsListView.setVisibility(0);
            this.detailsView.smsThreadDetailsListView.setHasFixedSize(true);
            this.detailsView.smsThreadDetailsListView.setItemViewCacheSize(this.detailsView.messages.size());
            RecyclerView.ItemAnimator animator = this.detailsView.smsThreadDetailsListView.getItemAnimator();
            // Change animations are off from API 23 on, while the change duration is zeroed on
            // every version.
            if (Build.VERSION.SDK_INT >= 23 && (animator instanceof SimpleItemAnimator)) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            this.detailsView.smsThreadDetailsListView.getItemAnimator().setChangeDuration(0);
            // The layout manager and adapter are attached only when the list has no adapter or a
            // different one.
            if (this.detailsView.smsThreadDetailsListView.getAdapter() == null || (this.detailsView.smsThreadDetailsListView.getAdapter() != null && !this.detailsView.smsThreadDetailsListView.getAdapter().equals(SMSDetailsView.threadAdapter))) {
                this.detailsView.smsThreadDetailsListView.setLayoutManager(this.detailsView.layoutManager);
                this.detailsView.smsThreadDetailsListView.setAdapter(SMSDetailsView.threadAdapter);
            }
            // The scroll to the unread position happens before the adapter receives the new
            // messages.
            if (SMSDetailsView.isFirstLoad || this.detailsView.isNewlyOpened) {
                this.detailsView.scrollToUnreadPosition(true);
            }
            SMSDetailsView.threadAdapter.setMessages(this.detailsView.messages);
        }
        // The SMS layout is shown only while the activity and its messages manager exist.
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
            this.detailsView.showSmsLayout();
        }
        if (this.detailsView.messageCursor != null) {
            this.detailsView.messageCursor.close();
        }
    }
}
