/*
 * Shows a small popup list of actions and carries out the one tapped. onCreate builds the option
 * strings from two sources: the id of the anchor view, then the id of the menu item. These go into
 * a ListviewOptionAdapter, so a tapped position indexes that same combined list. onItemClick does
 * its work on a new thread and posts every view change back through the activity's runOnUiThread.
 * The work is either deleting the contacts held in NCEContactAdapter_'s static selection, deleting
 * the contact open in the profile view, or starting a contact share. onStop clears the activity's
 * pendingResult and, when the opener is a DeleteContactsDialog, that dialog's selection.
 */
package ph.privivex.nce.contacts.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.NCEContactAdapter_;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;
import ph.privivex.nce.utils.StringUtils;

/**
 * class that implements the view to the context menu popup
 */
public class ContextMenuDialog extends OptimizedDialog implements AdapterView.OnItemClickListener {
    private static final String TAG = ContextMenuDialog.class.getSimpleName();
    /**
     * The dialog that opened this menu, or null; only a DeleteContactsDialog opener gets extra
     * handling, here and after a delete.
     */
    private final Dialog dialog;
    private final Context context;
    /**
     * Built once the options are complete; its rows are in the same order as options, so
     * onItemClick's position indexes both.
     */
    ListviewOptionAdapter optionAdapter;
    private TextView titleView, subtitleView;
    private ListView listView;
    private Button cancelButton;
    /**
     * Anchor options are added before the menu-item option, so a tapped position refers to this
     * combined order.
     */
    private ArrayList<String> options;
    private ArrayList<String> pendingItems = new ArrayList<String>();
    private PeopleManager peopleManager;
    /**
     * Compared with resource strings in onCreate to pick an option set; the only constructor sets
     * it to null.
     */
    private final String contactType;
    /**
     * Its id picks the option set and the click handling; for the delete case it is the delete
     * button of DeleteContactsDialog.
     */
    private final View anchorView;
    private final MenuItem menuItem;

    /**
     * Either the anchor view or the menu item may be null; a null one skips its branch in both
     * onCreate and onItemClick.
     */
    public ContextMenuDialog(Context con, Dialog dialog, PeopleManager peopleManager, View
            mApprovedContacts, MenuItem item) {
        super(con, Common.getDialogTheme());
        this.context = con;
        this.dialog = dialog;
        this.peopleManager = peopleManager;
        this.contactType = null;
        this.anchorView = mApprovedContacts;
        this.menuItem = item;
    }

    /**
     * called when dialog is ready for closing
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every close, whether an option was chosen or the menu was cancelled.
        HalfPriceAndroidClientActivity.getInstance().pendingResult = null;

        if (dialog != null) {
            // set multi select to off
            if (dialog instanceof DeleteContactsDialog) {
                // Checked because DeleteContactsDialog sets its adapter to null in its own onStop.
                if (((DeleteContactsDialog) dialog).contactAdapter != null) {
                    ((DeleteContactsDialog) dialog).contactAdapter.clearSelection();
                }
            }
        }
    }

    /**
     * called when dialog is activated (created)
     *
     * @param savedInstanceState bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(2131427491);
        // Fixed width of 268 dp converted to pixels; the height wraps the option list.
        int dialogWidth = Utils.dpToPx(268);
        getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setDimAmount(0.3f);
        titleView = (TextView) findViewById(2131296828);
        subtitleView = (TextView) findViewById(2131296826);
        listView = (ListView) findViewById(2131296829);
        cancelButton = (Button) findViewById(2131296523);
        // Row taps go to onItemClick below; only the cancel button closes the menu without acting.
        listView.setOnItemClickListener(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(); // close
            }
        });
        // Only the option list and the cancel button are shown.
        subtitleView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        options = new ArrayList<String>();
        if (anchorView != null) {
            // populate item list and display
            switch (anchorView.getId()) {
                // Three fixed options; onItemClick only logs for this anchor id, then closes.
                case 2131297244:
                    options.add(StringUtils.getString(2131625113));
                    options.add(StringUtils.getString(2131625115));
                    options.add(StringUtils.getString(2131625114));
                    break;
                case 2131296538:
                    // delete button of the delete contacts dialog
                    options.add(StringUtils.getString(2131624935));
                    break;

                // With a null contactType nothing is added. Otherwise the matching string picks
                // one of four fixed lists, and a tapped entry is later written into the anchor
                // TextView.
                case 2131298293:
                    if (contactType == null) break;
                    if (contactType.equals(StringUtils.getString(2131624940))) {
                        options.add(StringUtils.getString(2131624489));
                        options.add(StringUtils.getString(2131624655));
                        options.add(StringUtils.getString(2131625559));
                        options.add(StringUtils.getString(2131624914));
                        options.add(StringUtils.getString(2131625532));
                    } else if (contactType.equals(StringUtils.getString(2131624333))) {
                        options.add(StringUtils.getString(2131624489));
                        options.add(StringUtils.getString(2131625559));
                        options.add(StringUtils.getString(2131624914));
                        options.add(StringUtils.getString(2131624655));
                    } else if (contactType.equals(StringUtils.getString(2131624511))) {
                        options.add(StringUtils.getString(2131624038));
                        options.add(StringUtils.getString(2131625558));
                        options.add(StringUtils.getString(2131625564));
                        options.add(StringUtils.getString(2131625196));
                        options.add(StringUtils.getString(2131624988));
                        options.add(StringUtils.getString(2131624437));
                        options.add(StringUtils.getString(2131624491));
                        options.add(StringUtils.getString(2131624527));
                        options.add(StringUtils.getString(2131624247));
                    } else if (contactType.equals(StringUtils.getString(2131624032))) {
                        options.add(StringUtils.getString(2131624489));
                        options.add(StringUtils.getString(2131625559));
                        options.add(StringUtils.getString(2131624914));
                    }
                    break;
                case 1:
                    if (contactType.equals(StringUtils.getString(2131625028))) {
                        Cursor existingTones = null;
                        // Lists the device ringtones by title, in cursor order;
                        // stopPreviousRingtone stops anything this manager started.
                        RingtoneManager ring = new RingtoneManager(context);
                        ring.setType(RingtoneManager.TYPE_RINGTONE);
                        ring.stopPreviousRingtone();
                        ring.setStopPreviousRingtone(true);
                        try {
                            // Column 1 of RingtoneManager's cursor is its title column. For three
                            // ringtones the loop adds three titles.
                            existingTones = ring.getCursor();
                            if (existingTones != null && existingTones.moveToFirst()) {
                                for (int count = 0; count < existingTones.getCount(); count++) {
                                    options.add(existingTones.getString(1));
                                    existingTones.moveToNext();
                                }
                            }
                        } finally {
                            // The finally block closes the cursor even if reading a row throws.
                            if (existingTones != null)
                                existingTones.close();
                        }
                    }
                    break;
                case 2:
                    if (contactType.equals(StringUtils.getString(2131625202))) {
                        Cursor existingTones = null;
                        // Same as the ringtone case above, but it lists notification sounds.
                        RingtoneManager ring = new RingtoneManager(context);
                        ring.setType(RingtoneManager.TYPE_NOTIFICATION);
                        ring.stopPreviousRingtone();
                        ring.setStopPreviousRingtone(true);
                        try {
                            existingTones = ring.getCursor();
                            if (existingTones != null && existingTones.moveToFirst()) {
                                for (int count = 0; count < existingTones.getCount(); count++) {
                                    options.add(existingTones.getString(1));
                                    existingTones.moveToNext();
                                }
                            }
                        } finally {
                            if (existingTones != null)
                                existingTones.close();
                        }
                    }
                    break;
            }
        }
        // context menu on contact list options
        if (this.menuItem != null) {
            // Appended after any anchor options, so with no anchor this option is at position 0.
            switch (this.menuItem.getItemId()) {
                case 2131297522:
                    // add delete item
                    options.add(StringUtils.getString(2131624934));
                    break;

                case 2131297584:
                    // add new item
                    options.add(StringUtils.getString(2131624936));
                    break;

                case R.id.action_share_contact:
                    // share the contact's card with the number picked on the share contact page
                    options.add(StringUtils.getString(R.string.mi_action_share_contact));
                    break;
            }
        }


        // Uses the activity singleton as context rather than the context passed to the
        // constructor.
        optionAdapter = new ListviewOptionAdapter(HalfPriceAndroidClientActivity.getInstance(), options);
        listView.setAdapter(optionAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The service calls run off the UI thread. Each view change, including dismiss, is posted
        // back through runOnUiThread.
        Thread x = new Thread(new Runnable() {
            @Override
            public void run() {

                if (anchorView != null) {
                    switch (anchorView.getId()) {
                        // The delete button's menu has one option, so position 0 is the confirm.
                        case 2131296538:
                            switch (position) {
                                case 0:
                                    // delete selected contacts
                                    // 1. check multi selection
                                    if (NCEContactAdapter_.getSelectedContacts() != null) {
                                        // Deletion runs only when the shared selection is
                                        // non-empty; the snackbar and the list refresh below are
                                        // posted either way.
                                        if (NCEContactAdapter_.getSelectedContacts().size() > 0) {
                                            HalfPriceAndroidClientActivity.contactsDeleted = true;
                                            // remove a list from contacts and favorites
                                            NCEContactsServiceImpl.getInstance().deleteByList(NCEContactAdapter_.getSelectedContacts());
                                            // The same selected list goes to the favorites
                                            // service, so deleted contacts also leave favorites.
                                            // The selection is then cleared through the opener's
                                            // adapter, which relies on the opener being the
                                            // DeleteContactsDialog.
                                            NCEFavoritesServiceImpl.getInstance().deleteFavorites(NCEContactAdapter_.getSelectedContacts());
                                            // clear the selection
                                            ((DeleteContactsDialog) dialog).contactAdapter.clearSelection();
                                        }
                                    }
                                    // show confirmation
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the confirmation on the activity's
                                            // contentFrame.
                                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624279));
                                            dismiss();
                                        }
                                    });

                                    // refresh the contact view and dismiss popup
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // refresher
                                            peopleManager.profileEditable = true;
                                            // Sets profileEditable before redrawing the contact
                                            // list so the refreshed view picks it up.
                                            peopleManager.showMultiContactView();
                                            dismiss();
                                        }
                                    });
                                    break;

                                // Any other position just closes the menu.
                                default:
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    });
                                    break;
                            }
                            break;
                        case 2131297244:
                            // Only logs; the closing dismiss at the end of run still closes the
                            // menu.
                            System.out.println("SHARE <---------");
                            break;
                        case 2131298293:
                            // show selection to textview
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) anchorView).setText(options.get(position).toString());
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }

                if (menuItem != null) {
                    switch (menuItem.getItemId()) {
                        case 2131297522:
                            switch (position) {

                                case 0:
                                    // delete user
                                    System.out.println(" DELETE <---------");
                                    if (peopleManager == null) {
                                        // With no manager passed in, it falls back to the
                                        // activity's own peopleManager.
                                        peopleManager = HalfPriceAndroidClientActivity.getInstance().peopleManager;
                                    }
                                    if (peopleManager != null) {
                                        HalfPriceAndroidClientActivity.contactsDeleted = true;
                                        // local delete contact and favorites and remove on rows
                                        NCEContactsServiceImpl.getInstance().deleteContact(peopleManager.contactsProfileView.contactId);
                                        NCEFavoritesServiceImpl.getInstance().removeFavoriteEntry(peopleManager.contactsProfileView.contactId);
                                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Toggles the contact sheet, then sleeps 250 ms on
                                                // the UI thread before refreshing the list and
                                                // showing the snackbar.
                                                HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();
                                                try {
                                                    Thread.sleep(250);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // refresher
                                                peopleManager.profileEditable = true;
                                                peopleManager.showMultiContactView();
                                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624278));
                                                dismiss();
                                            }
                                        });
                                        // Breaking out here reaches the closing dismiss after the
                                        // switch.
                                        break;
                                    }
                                    // no people manager available: leave without dismissing
                                    return;

                                default:
                                    break;
                            }
                            break;

                        case R.id.action_share_contact:
                            // the card goes to a recipient chosen on the message screen
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the activity's peopleManager rather than this dialog's
                                    // field.
                                    HalfPriceAndroidClientActivity.getInstance().peopleManager.shareContactFragment.shareContact();
                                }
                            });
                            break;

                        default:
                            break;
                    }
                }

                // Reached by every path except the early return when no people manager exists.
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });
        // onItemClick returns at once; the chosen action finishes later on the new thread.
        x.start();

    }
}
