/*
 * Asks the user to confirm a deletion and, on yes, carries it out; the kind of deletion comes from
 * the fragment tag the dialog was shown with. The tag picks both the message text and which branch
 * of the positive button's switch runs: message threads or messages, a contact card, the cool bar
 * selection, or selected recent calls. Each branch reaches the screen it acts on through static
 * singletons such as HalfPriceAndroidClientActivity.getInstance() rather than through arguments,
 * so those screens must exist when the user answers. Both buttons end by dismissing the dialog.
 */
package ph.privivex.nce.messages.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.contacts.ContactsProfileView;
import ph.privivex.nce.contacts.ContactSheetToggleRunnable;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.MessagesDeletedListener;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sync.contacts.ContactManager;

public class DeleteConfirmationDialog extends DialogFragment {

    /**
     * Copied from the tag in onCreateDialog; the message choice and the button handler's switch
     * both read this field.
     */
    private String deletionType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tag passed to show() names the deletion; the values acted on are "messageDeletion",
        // "contactCardDeletion", "coolBarDeletion" and "recentsCallDeletion".
        if (getTag() != null) {
            this.deletionType = getTag();
            new StringBuilder("tag for deletion ::").append(this.deletionType);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only a contact card gets the favorite-group wording; every other tag, including one
        // matching no case, gets the generic selection message.
        if (this.deletionType.equals("contactCardDeletion")) {
            builder.setMessage(VoopeeApplication.getAppContext().getString(R.string.label_deletion_text_favorite_group));
        } else {
            builder.setMessage(VoopeeApplication.getAppContext().getString(R.string.label_selection_current));
        }
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tag that matches no case falls to default, so yes only dismisses.
                switch (DeleteConfirmationDialog.this.deletionType) {
                    case "messageDeletion":
                        // Message deletion acts only while currentPage is 3; the messages
                        // manager's state then tells whether the selection is in the thread list
                        // (state 1) or in an open conversation.
                        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
                            switch (HalfPriceAndroidClientActivity.getInstance().messagesManager.state) {
                                case 1:
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView.deleteSelectedThreads();
                                    break;
                                // All of these states delete the messages selected in the open
                                // conversation; any other state does nothing.
                                case 2:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                    int totalCount;
                                    SMSDetailsView detailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
                                    // The selection is read from the static set in
                                    // ThreadRecyclerAdapter; with nothing selected the whole
                                    // branch is skipped.
                                    totalCount = ThreadRecyclerAdapter.getSelectedPaths().size();
                                    if (totalCount > 0) {
                                        detailsView.mainActivity.supportInvalidateOptionsMenu();
                                        SMSDetailsView.threadAdapter.setMultiSelect(false);
                                        // totalCount is taken once above and handed to the
                                        // listener, while the task gets the paths as a new String
                                        // array built from the set when execute is called.
                                        NCEDeleteProcedure nCEDeleteProcedure = new NCEDeleteProcedure(detailsView.mainActivity, ThreadRecyclerAdapter.getSelectedPaths().size(), detailsView.getCurrentAddress2());
                                        nCEDeleteProcedure.listener = new MessagesDeletedListener(detailsView, totalCount);
                                        nCEDeleteProcedure.execute(ThreadRecyclerAdapter.getSelectedPaths().toArray(new String[ThreadRecyclerAdapter.getSelectedPaths().size()]));
                                        detailsView.exitSelectionMode();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "contactCardDeletion":
                        ContactsProfileView profileView = HalfPriceAndroidClientActivity.getInstance().peopleManager.profileView;
                        // The contact is looked up in ContactManager's map by the profile's
                        // contactId; if it is not there, nothing is deleted.
                        ContactInfo currentContact = ContactManager.getInstance().contactsMap.get(profileView.contactId);
                        // A profile view without a people manager is given the activity's one, so
                        // the check below fails on this point only if the activity has none.
                        if (profileView.peopleManager == null) {
                            profileView.peopleManager = HalfPriceAndroidClientActivity.getInstance().peopleManager;
                        }
                        if (profileView.peopleManager != null && currentContact != null) {
                            String contactId = profileView.contactId;
                            // Marks contacts as changed, deletes the contact, drops its favorite
                            // entry and removes it from the in-memory map; the delete and favorite
                            // removal then run a second time before the sheet toggle.
                            HalfPriceAndroidClientActivity.contactsUpdated = true;
                            NCEContactsServiceImpl.getInstance().deleteContact(contactId);
                            NCEFavoritesServiceImpl.getInstance();
                            NCEFavoritesServiceImpl.removeFavoriteEntry(contactId);
                            new StringBuilder("contactId :: ").append(contactId);
                            ContactManager.getInstance().contactsMap.remove(contactId);

                            HalfPriceAndroidClientActivity.contactsUpdated = true;
                            NCEContactsServiceImpl.getInstance().deleteContact(contactId);
                            NCEFavoritesServiceImpl.getInstance();
                            NCEFavoritesServiceImpl.removeFavoriteEntry(contactId);
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new ContactSheetToggleRunnable(profileView));
                        }
                        break;
                    case "coolBarDeletion":
                        CoolBarDialog coolBar;
                        new StringBuilder("mContext:: ").append(getActivity().getClass().getSimpleName());
                        // The cool bar is taken from MoodsPostActivity when the dialog sits on
                        // that activity, otherwise from the client activity; the selection is
                        // deleted only if that bar exists and has one.
                        if (getActivity() instanceof MoodsPostActivity) {
                            coolBar = MoodsPostActivity.getInstance().stickerCoolBarDialog;
                        } else {
                            coolBar = HalfPriceAndroidClientActivity.getInstance().coolBarDialog;
                        }
                        if (coolBar != null && coolBar.hasSelection()) {
                            coolBar.deleteSelection();
                        }
                        break;
                    case "recentsCallDeletion":
                        // Recent calls are deleted only while currentPage is 2.
                        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {
                            RecentsDialog.getInstance().deleteSelected();
                        }
                        break;
                    default:
                        break;
                }
                // Every case, including those that did nothing, ends by dismissing.
                DeleteConfirmationDialog.this.dismiss();
            }
        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteConfirmationDialog.this.dismiss();
            }
        });
        return builder.create();
    }
}
