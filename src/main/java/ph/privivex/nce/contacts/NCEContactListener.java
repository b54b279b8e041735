/*
 * Handles taps from the contacts screen on behalf of a PeopleManager. A click on a list row reads
 * the row's NUL-separated String key and takes the contact id from it. When ContactManager knows
 * that contact, its number is recorded in the client activity's lastAddress, and then the contact
 * profile is opened. Button clicks either clear the search or show a contacts-selection dialog
 * that PeopleManager keeps in its contactsDialog field and reuses across clicks.
 */
package ph.privivex.nce.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.sync.contacts.ContactManager;

public class NCEContactListener implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = NCEContactListener.class.getSimpleName();

    private Context context;
    /**
     * Shared with the caller: onClick reads and sets its contactsDialog field and calls its
     * clearSearch.
     */
    private PeopleManager peopleManager;

    public NCEContactListener(Context context, PeopleManager peopleManager) {
        this.context = context;
        this.peopleManager = peopleManager;
    }

    /**
     * Scroll events are accepted but do nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    /**
     * Called when an item is clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows must hold String keys; any other item type makes this cast throw.
        String clickedKey = (String) parent.getItemAtPosition(position);
        if (clickedKey != null) {
            if (clickedKey.contains("\0")) {
                // Keys are NUL-separated; the contact id is the second field, or the second-to-last one in longer keys
                String clickedID;

                // String.split drops trailing empty fields, so the count excludes them. For a key
                // with the four fields a, b, c, d, index is 1 and the id is c; with the three
                // fields a, b, c it is b.
                if (clickedKey.split("\0").length > 3) {
                    int index = clickedKey.split("\0").length-3;
                    clickedID = clickedKey.split("\0")[index+1];
                } else {
                    clickedID = clickedKey.split("\0")[1];
                }

                // lastAddress changes only when the id belongs to a known contact with a number;
                // otherwise it keeps its previous value.
                if (ContactManager.getInstance().contactsById.get(clickedID) != null) {
                    if (ContactManager.getInstance().contactsById.get(clickedID).getNumber() != null) {
                        String contact_number = ContactManager.getInstance().contactsById.get(clickedID).getNumber();
                        HalfPriceAndroidClientActivity.getInstance().lastAddress = contact_number;
                    }
                }

                // The profile is opened for the parsed id even when ContactManager has no such
                // contact.
                peopleManager.showContactProfile(clickedID);
                HalfPriceAndroidClientActivity.getInstance().initPrefs("FAVORITES");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_contact:
                peopleManager.clearSearch();
                break;

            case R.id.btn_add_voopee_contact:

                // Created lazily once and then reused, so a later click reshows the same dialog
                // fragment.
                if (peopleManager.contactsDialog == null) {
                    peopleManager.contactsDialog = new SelectContactsDialog();
                }

                // Only when the dialog is not already showing is it registered as pendingResult
                // and shown; a repeated tap skips both steps.
                if (!peopleManager.contactsDialog.isDialogShowing()) {
                    HalfPriceAndroidClientActivity.getInstance().pendingResult = peopleManager.contactsDialog;
                    peopleManager.contactsDialog.show(HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager(), "tellmyfriends");
                    // Runs the show transaction now instead of later, so the getDialog check below
                    // runs after the fragment has been added.
                    HalfPriceAndroidClientActivity.getInstance().getSupportFragmentManager().executePendingTransactions();
                }

                // getDialog() stays null until the fragment has built its dialog, so the dismiss
                // listener is attached only when it already exists. It replaces the fragment's own
                // listener, so it hands the dismiss on to the fragment, which then removes itself.
                if (peopleManager.contactsDialog.getDialog() != null) {
                    // This runs even when the dialog was already showing, replacing any listener
                    // set by an earlier click.
                    peopleManager.contactsDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            peopleManager.contactsDialog.onDismiss(dialog);
                            peopleManager.clearSearch();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }
}
