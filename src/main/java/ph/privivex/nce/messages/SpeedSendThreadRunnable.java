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

class SpeedSendThreadRunnable implements Runnable {
    final SMSDetailsView detailsView;
    final String address;
    final String groupId;
    final CharSequence label;
    final String calendarId;
    final int threadId;
    final boolean isNew;

    SpeedSendThreadRunnable(SMSDetailsView detailsView, String address, String groupId, CharSequence label, String calendarId, boolean isNew) {
        this.detailsView = detailsView;
        this.address = address;
        this.groupId = groupId;
        this.label = label;
        this.calendarId = calendarId;
        this.threadId = -1;
        this.isNew = isNew;
    }

    @Override
    public void run() {
        String tag = SMSDetailsView.logTag;
        String address;
        if (TextUtils.isEmpty(this.address) && this.detailsView.recipientsView != null) {
            address = (String) this.detailsView.recipientsView.getTag();
        } else {
            address = this.address;
        }
        if (address == null) {
            address = "";
        }
        if (this.detailsView.messageThread == null) {
            tag = SMSDetailsView.logTag;
            MessageThread.Builder newBuilder = new MessageThread.Builder();
            StringBuilder sb = new StringBuilder();
            newBuilder.isNew = true;
            newBuilder.groupId = this.groupId;
            newBuilder.label = this.label;
            newBuilder.extra = (TextUtils.isEmpty(this.calendarId) || this.calendarId.split("\u0000").length <= 1 || TextUtils.isEmpty(this.calendarId.split("\u0000")[1]) || this.calendarId.split("\u0000")[1].equals("null")) ? 0 : Integer.parseInt(this.calendarId.split("\u0000")[1]);
            newBuilder.threadId = this.threadId < 0 ? NCEMessageServiceImpl.getInstance().findThreadId(address, this.groupId) : this.threadId;
            newBuilder.lastUpdated = System.currentTimeMillis() + Common.getInstance().getReminderDelay();
            for (String number : address.split(";")) {
                ContactModel contactModel = this.detailsView.getContactModel(number);
                if (address.length() < 3) {
                    contactModel.number = PhoneUtils.formatPhoneNumber(number);
                    contactModel.name = PhoneUtils.formatPhoneNumber(number);
                    contactModel.isVoopee = this.detailsView.checkVoopeeContact(number);
                    contactModel.type = -1;
                    contactModel.label = "";
                }
                sb.append(contactModel.name);
                sb.append("\u0000");
            }
            newBuilder.addresses = SmsMmsUtils.sortAndJoinAddresses(address);
            new StringBuilder("updateThreadToSpeedSend setAddresses:: ").append(address.replace("[", "").replace("]", "").replace(",", ";").replace(" ", ""));
            String names = sb.substring(0, sb.length() - 1);
            newBuilder.title = this.label != null ? this.label : new StringBuilder().append(names.split("\u0000").length > 1 ? new StringBuilder().append(StringUtils.getString(R.string.contact_picker_recipients)).append(", ").toString() : new StringBuilder().append(StringUtils.getString(R.string.contact_picker_recipients)).append(" ").append(StringUtils.getString(R.string.smsdetailsview_for)).append(" ").toString()).append(SmsMmsUtils.formatContactNames(names)).toString();
            newBuilder.draftId = -1;
            sb.setLength(0);
            newBuilder.status = 1;
            this.detailsView.setMessageThread(newBuilder.build());
        }
        SMSDetailsView.lastGroupId = this.groupId;
        String contactAddress = address == null ? "" : address;
        ConcurrentHashMap contacts = (ConcurrentHashMap) (SMSDetailsView.contactMappings = ContactsDataAccess.getInstance().loadContactMap(contactAddress));
        this.detailsView.setGroupContacts(contacts);
    }
}
