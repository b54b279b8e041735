/*
 * Resolves contact details for the recipients of the open thread when it is not a group, and
 * updates the header. Contact lookups run on the calling thread, while every view change is posted
 * to the view's uiHandler. A single address fills the view's contactModel and sets the title and
 * avatar. Several addresses build the contactModels list and a comma-separated recipients label,
 * unless the thread already has both a label and a title. An empty address list hides the avatar.
 */
package ph.privivex.nce.messages;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;

public class RecipientContactsRunnable implements Runnable {
    /**
     * The view whose fields this runnable reads and writes; it keeps no other state of its own.
     */
    final SMSDetailsView detailsView;

    @Override
    public void run() {
        // Group threads are skipped entirely, and a null thread is handled as one-to-one.
        if (this.detailsView.messageThread == null || !this.detailsView.messageThread.isGroup) {
            String currentAddress = this.detailsView.getCurrentAddress2();
            if (currentAddress != null) {
                // An empty address clears the title and hides the avatar, and
                // processing still continues below.
                if (currentAddress.length() == 0 && this.detailsView.uiHandler != null) {
                    this.detailsView.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RecipientContactsRunnable.this.detailsView.titleView != null) {
                                RecipientContactsRunnable.this.detailsView.titleView.setText("");
                                RecipientContactsRunnable.this.detailsView.headerAvatarView.setVisibility(View.GONE);
                                RecipientContactsRunnable.this.detailsView.updateRecipientLabel();
                            }
                        }
                    });
                }
                // The branches below depend on whether the split list holds none, one or several
                // addresses.
                List<String> addresses = SmsMmsUtils.splitSortedAddresses(currentAddress);
                if (addresses.size() > 0) {
                    String address;
                    if (addresses.size() == 1) {
                        if (this.detailsView.contactModel == null) {
                            // Created only when missing, so the short-address branch below has an
                            // object to fill in.
                            this.detailsView.contactModel = new ContactModel();
                        }
                        address = addresses.get(0);
                    } else {
                        addresses.toString().replace(" ", "");
                        // List.toString gives "[a, b]"; replacing commas gives "[a; b]", and the
                        // substring drops the brackets to leave "a; b".
                        String joined = addresses.toString().replace(",", ";");
                        address = joined.substring(1, joined.length() - 1);
                    }
                    // Addresses of three or more characters are looked up as contacts. Shorter
                    // ones keep the existing model and get the formatted number as both name and
                    // number, type -1 and an empty label.
                    if (address.length() >= 3) {
                        this.detailsView.contactModel = this.detailsView.getContactModel(address);
                    } else {
                        String formattedNumber = PhoneUtils.formatPhoneNumber(address);
                        this.detailsView.contactModel.number = formattedNumber;
                        this.detailsView.contactModel.name = formattedNumber;
                        this.detailsView.contactModel.isVoopee = this.detailsView.checkVoopeeContact(formattedNumber);
                        this.detailsView.contactModel.type = -1;
                        this.detailsView.contactModel.label = "";
                    }
                    // Only a single recipient updates the title and avatar; several recipients
                    // update the recipients view instead.
                    if (addresses.size() == 1) {
                        if (this.detailsView.uiHandler != null) {
                            this.detailsView.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The model, title view and group flag are checked again when
                                    // the post runs, not when it was queued.
                                    if (!(RecipientContactsRunnable.this.detailsView.contactModel == null || RecipientContactsRunnable.this.detailsView.titleView == null || (RecipientContactsRunnable.this.detailsView.messageThread != null && RecipientContactsRunnable.this.detailsView.messageThread.isGroup))) {
                                        RecipientContactsRunnable.this.detailsView.loadAvatar(RecipientContactsRunnable.this.detailsView.contactModel.number);
                                        TextView titleView = RecipientContactsRunnable.this.detailsView.titleView;
                                        CharSequence title;
                                        // A name that is empty or the literal text "null" falls
                                        // back to the number as the title.
                                        if (!TextUtils.isEmpty(RecipientContactsRunnable.this.detailsView.contactModel.name) && !RecipientContactsRunnable.this.detailsView.contactModel.name.equals("null")) {
                                            String name = RecipientContactsRunnable.this.detailsView.contactModel.name.toString();
                                            RecipientContactsRunnable.this.detailsView.titleView.getTextSize();
                                            title = ContactManager.formatContactName(name);
                                        } else {
                                            title = RecipientContactsRunnable.this.detailsView.contactModel.number;
                                        }
                                        titleView.setText(title);
                                        RecipientContactsRunnable.this.detailsView.headerAvatarView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } else {
                        // A fresh list replaces any earlier one on each run.
                        this.detailsView.contactModels = new ArrayList<>();
                        for (String contactAddress : addresses) {
                            // Each address is first looked up as given, then formatted. A
                            // formatted number of three or more characters is looked up again and
                            // replaces that first model; otherwise the first model is overwritten
                            // with the formatted number.
                            ContactModel contactModel = this.detailsView.getContactModel(contactAddress);
                            String formattedNumber = PhoneUtils.formatPhoneNumber(contactAddress);
                            if (formattedNumber.length() >= 3) {
                                contactModel = this.detailsView.getContactModel(formattedNumber);
                            } else {
                                contactModel.number = formattedNumber;
                                contactModel.name = formattedNumber;
                                contactModel.isVoopee = this.detailsView.checkVoopeeContact(formattedNumber);
                                contactModel.type = -1;
                                contactModel.label = "";
                            }
                            this.detailsView.contactModels.add(contactModel);
                        }
                        final StringBuilder stringBuilder = new StringBuilder();
                        for (ContactModel recipient : this.detailsView.contactModels) {
                            // Names or numbers are listed depending on each recipient's own name;
                            // every entry ends with ", ".
                            stringBuilder.append(((TextUtils.isEmpty(recipient.name) || recipient.name.equals("null")) ? recipient.number : recipient.name) + ", ");
                        }
                        if (this.detailsView.uiHandler != null) {
                            this.detailsView.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The built list is used only when the thread is null or lacks
                                    // a label or title; otherwise the thread title is used as both
                                    // the text and the tag.
                                    if (RecipientContactsRunnable.this.detailsView.messageThread == null || RecipientContactsRunnable.this.detailsView.messageThread.label == null || RecipientContactsRunnable.this.detailsView.messageThread.title == null) {
                                        try {
                                            // The trailing ", " is cut off, so "A, B, " becomes
                                            // "A, B". The tag uses the same text with commas
                                            // turned into semicolons, giving "A; B". A builder of
                                            // two or fewer characters yields an empty string.
                                            String recipients = stringBuilder.length() > 2 ? stringBuilder.toString().substring(0, stringBuilder.length() - 2) : "";
                                            RecipientContactsRunnable.this.detailsView.recipientsView.getTextSize();
                                            RecipientContactsRunnable.this.detailsView.recipientsView.setText(ContactManager.formatContactName(recipients));
                                            RecipientContactsRunnable.this.detailsView.recipientsView.setTag(stringBuilder.length() > 2 ? stringBuilder.toString().substring(0, stringBuilder.length() - 2).replace(",", ";") : "");
                                            // The builder is emptied after use, so running this
                                            // post a second time would show an empty list.
                                            stringBuilder.setLength(0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Returning here keeps the thread title below from
                                        // overwriting the built list.
                                        return;
                                    }
                                    RecipientContactsRunnable.this.detailsView.recipientsView.setText(RecipientContactsRunnable.this.detailsView.messageThread.title);
                                    RecipientContactsRunnable.this.detailsView.recipientsView.setTag(RecipientContactsRunnable.this.detailsView.messageThread.title);
                                }
                            });
                        }
                    }
                } else if (this.detailsView.uiHandler != null) {
                    // With no addresses the avatar is hidden, but the title text is left as it
                    // was.
                    this.detailsView.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RecipientContactsRunnable.this.detailsView.titleView != null) {
                                RecipientContactsRunnable.this.detailsView.headerAvatarView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    public RecipientContactsRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }
}
