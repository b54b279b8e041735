package ph.privivex.nce.messages;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.R;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class SMSDetailsView$52 implements Runnable {
    final SMSDetailsView this$0;
    final String val$address;
    final String val$groupId;
    final CharSequence val$label;
    final String val$calendarId;
    final int val$threadId;
    final boolean val$isnew;

    SMSDetailsView$52(SMSDetailsView this$0, String address, String groupId, CharSequence label, String calendarId, boolean isNew) {
        this.this$0 = this$0;
        this.val$address = address;
        this.val$groupId = groupId;
        this.val$label = label;
        this.val$calendarId = calendarId;
        this.val$threadId = -1;
        this.val$isnew = isNew;
    }

    @Override
    public void run() {
        String tag = SMSDetailsView.logTag;
        String address;
        if (TextUtils.isEmpty(this.val$address) && this.this$0.recipientsView != null) {
            address = (String) this.this$0.recipientsView.getTag();
        } else {
            address = this.val$address;
        }
        if (address == null) {
            address = "";
        }
        if (this.this$0.messageThread == null) {
            tag = SMSDetailsView.logTag;
            MessageThread.Builder newBuilder = new MessageThread.Builder();
            StringBuilder sb = new StringBuilder();
            newBuilder.isNew = true;
            newBuilder.groupId = this.val$groupId;
            newBuilder.label = this.val$label;
            newBuilder.extra = (TextUtils.isEmpty(this.val$calendarId) || this.val$calendarId.split("\u0000").length <= 1 || TextUtils.isEmpty(this.val$calendarId.split("\u0000")[1]) || this.val$calendarId.split("\u0000")[1].equals("null")) ? 0 : Integer.parseInt(this.val$calendarId.split("\u0000")[1]);
            newBuilder.threadId = this.val$threadId < 0 ? NCEMessageServiceImpl.getInstance().findThreadId(address, this.val$groupId) : this.val$threadId;
            newBuilder.lastUpdated = System.currentTimeMillis() + Common.getInstance().getReminderDelay();
            for (String number : address.split(";")) {
                ContactModel contactModel = this.this$0.getContactModel(number);
                if (address.length() < 3) {
                    contactModel.number = PhoneUtils.formatPhoneNumber(number);
                    contactModel.name = PhoneUtils.formatPhoneNumber(number);
                    contactModel.isVoopee = this.this$0.checkVoopeeContact(number);
                    contactModel.type = -1;
                    contactModel.label = "";
                }
                sb.append(contactModel.name);
                sb.append("\u0000");
            }
            newBuilder.addresses = SmsMmsUtils.sortAndJoinAddresses(address);
            new StringBuilder("updateThreadToSpeedSend setAddresses:: ").append(address.replace("[", "").replace("]", "").replace(",", ";").replace(" ", ""));
            String names = sb.substring(0, sb.length() - 1);
            newBuilder.title = this.val$label != null ? this.val$label : new StringBuilder().append(names.split("\u0000").length > 1 ? new StringBuilder().append(StringUtils.getString(R.string.contact_picker_recipients)).append(", ").toString() : new StringBuilder().append(StringUtils.getString(R.string.contact_picker_recipients)).append(" ").append(StringUtils.getString(R.string.smsdetailsview_for)).append(" ").toString()).append(SmsMmsUtils.formatContactNames(names)).toString();
            newBuilder.draftId = -1;
            sb.setLength(0);
            newBuilder.status = 1;
            this.this$0.setMessageThread(newBuilder.build());
        }
        SMSDetailsView.lastGroupId = this.val$groupId;
        String contactAddress = address == null ? "" : address;
        ConcurrentHashMap contacts = (ConcurrentHashMap) (SMSDetailsView.contactMappings = ContactsDataAccess.getInstance().loadContactMap(contactAddress));
        this.this$0.setGroupContacts(contacts);
    }
}
