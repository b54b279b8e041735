package ph.privivex.nce.messages;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Resolves contacts for the current address and posts every view change through uiHandler.
 */
public class SMSDetailsView$55 implements Runnable {
    final SMSDetailsView this$0;

    @Override
    public void run() {
        // Group threads are skipped; only a missing thread or a non-group thread is handled.
        if (this.this$0.messageThread == null || !this.this$0.messageThread.isGroup) {
            String currentAddress = this.this$0.getCurrentAddress2();
            if (currentAddress != null) {
                // An empty address clears the title and hides the avatar (8 is GONE), and
                // processing still continues below.
                if (currentAddress.length() == 0 && this.this$0.uiHandler != null) {
                    this.this$0.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SMSDetailsView$55.this.this$0.titleView != null) {
                                SMSDetailsView$55.this.this$0.titleView.setText("");
                                SMSDetailsView$55.this.this$0.headerAvatarView.setVisibility(8);
                                SMSDetailsView$55.this.this$0.updateRecipientLabel();
                            }
                        }
                    });
                }
                List<String> addresses = SmsMmsUtils.splitSortedAddresses(currentAddress);
                if (addresses.size() > 0) {
                    String address;
                    if (addresses.size() == 1) {
                        // A blank model is created so the short-address branch below has an object
                        // to fill.
                        if (this.this$0.contactModel == null) {
                            this.this$0.contactModel = new ContactModel();
                        }
                        address = addresses.get(0);
                    } else {
                        addresses.toString().replace(" ", "");
                        // Several addresses are joined into one string: [a, b] becomes [a; b], and
                        // the brackets are then cut, giving "a; b".
                        String joined = addresses.toString().replace(",", ";");
                        address = joined.substring(1, joined.length() - 1);
                    }
                    // Addresses shorter than 3 characters are not looked up; the formatted number
                    // becomes both name and number, with type -1 and an empty label.
                    if (address.length() >= 3) {
                        this.this$0.contactModel = this.this$0.getContactModel(address);
                    } else {
                        String formattedNumber = PhoneUtils.formatPhoneNumber(address);
                        this.this$0.contactModel.number = formattedNumber;
                        this.this$0.contactModel.name = formattedNumber;
                        this.this$0.contactModel.isVoopee = this.this$0.checkVoopeeContact(formattedNumber);
                        this.this$0.contactModel.type = -1;
                        this.this$0.contactModel.label = "";
                    }
                    if (addresses.size() == 1) {
                        if (this.this$0.uiHandler != null) {
                            this.this$0.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Title and avatar are set only when a contact and a title
                                    // view exist and the thread is not a group.
                                    if (!(SMSDetailsView$55.this.this$0.contactModel == null || SMSDetailsView$55.this.this$0.titleView == null || (SMSDetailsView$55.this.this$0.messageThread != null && SMSDetailsView$55.this.this$0.messageThread.isGroup))) {
                                        SMSDetailsView$55.this.this$0.loadAvatar(SMSDetailsView$55.this.this$0.contactModel.number);
                                        TextView titleView = SMSDetailsView$55.this.this$0.titleView;
                                        CharSequence title;
                                        if (!TextUtils.isEmpty(SMSDetailsView$55.this.this$0.contactModel.name) && !SMSDetailsView$55.this.this$0.contactModel.name.equals("null")) {
                                            String name = SMSDetailsView$55.this.this$0.contactModel.name.toString();
                                            SMSDetailsView$55.this.this$0.titleView.getTextSize();
                                            title = ContactManager.formatContactName(name);
                                        } else {
                                            title = SMSDetailsView$55.this.this$0.contactModel.number;
                                        }
                                        titleView.setText(title);
                                        SMSDetailsView$55.this.this$0.headerAvatarView.setVisibility(0);
                                    }
                                }
                            });
                        }
                    } else {
                        this.this$0.contactModels = new ArrayList<>();
                        for (String contactAddress : addresses) {
                            ContactModel contactModel = this.this$0.getContactModel(contactAddress);
                            String formattedNumber = PhoneUtils.formatPhoneNumber(contactAddress);
                            // Each recipient is looked up again by its formatted number when that
                            // has 3 or more characters.
                            if (formattedNumber.length() >= 3) {
                                contactModel = this.this$0.getContactModel(formattedNumber);
                            } else {
                                contactModel.number = formattedNumber;
                                contactModel.name = formattedNumber;
                                contactModel.isVoopee = this.this$0.checkVoopeeContact(formattedNumber);
                                contactModel.type = -1;
                                contactModel.label = "";
                            }
                            this.this$0.contactModels.add(contactModel);
                        }
                        final StringBuilder stringBuilder = new StringBuilder();
                        for (ContactModel contactModel2 : this.this$0.contactModels) {
                            // Names or numbers are listed depending on each recipient's own name;
                            // every entry ends with ", ".
                            stringBuilder.append(((TextUtils.isEmpty(contactModel2.name) || contactModel2.name.equals("null")) ? contactModel2.number : contactModel2.name) + ", ");
                        }
                        if (this.this$0.uiHandler != null) {
                            this.this$0.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The joined list is used only when the thread or its label or
                                    // title is missing; otherwise the thread title fills both the
                                    // text and the tag.
                                    if (SMSDetailsView$55.this.this$0.messageThread == null || SMSDetailsView$55.this.this$0.messageThread.label == null || SMSDetailsView$55.this.this$0.messageThread.title == null) {
                                        try {
                                            // The trailing ", " is cut; for example "Ann, Bob, "
                                            // becomes "Ann, Bob", and the tag becomes "Ann; Bob".
                                            String recipients = stringBuilder.length() > 2 ? stringBuilder.toString().substring(0, stringBuilder.length() - 2) : "";
                                            SMSDetailsView$55.this.this$0.recipientsView.getTextSize();
                                            SMSDetailsView$55.this.this$0.recipientsView.setText(ContactManager.formatContactName(recipients));
                                            SMSDetailsView$55.this.this$0.recipientsView.setTag(stringBuilder.length() > 2 ? stringBuilder.toString().substring(0, stringBuilder.length() - 2).replace(",", ";") : "");
                                            // Cleared after use, so any later run of this runnable
                                            // would see an empty builder.
                                            stringBuilder.setLength(0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }
                                    SMSDetailsView$55.this.this$0.recipientsView.setText(SMSDetailsView$55.this.this$0.messageThread.title);
                                    SMSDetailsView$55.this.this$0.recipientsView.setTag(SMSDetailsView$55.this.this$0.messageThread.title);
                                }
                            });
                        }
                    }
                } else if (this.this$0.uiHandler != null) {
                    // When no addresses are parsed, only the header avatar is hidden.
                    this.this$0.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SMSDetailsView$55.this.this$0.titleView != null) {
                                SMSDetailsView$55.this.this$0.headerAvatarView.setVisibility(8);
                            }
                        }
                    });
                }
            }
        }
    }

    public SMSDetailsView$55(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }
}
