/*
 * Shows a nearly full-screen list of contacts, grouped under sticky section headers, where tapping
 * rows toggles them into a selection. The selection is stored statically in NCEContactAdapter_,
 * which ContextMenuDialog also reads. The delete button shows the selected count and opens a
 * ContextMenuDialog anchored on itself, which performs the deletion while this dialog is hidden.
 * onStop closes the cursor, clears the selection and pendingResult, and redraws the people
 * manager's contact list. The static isVisible flag tells other code whether this dialog is
 * showing.
 */
package ph.privivex.nce.contacts.dialogs;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.NCEContactAdapter_;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the contacts so that some of them can be selected for deletion.
 */
public class DeleteContactsDialog extends OptimizedDialog implements
        View.OnClickListener, AdapterView.OnItemClickListener,

        StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener
{
    /**
     * Public because ContextMenuDialog clears its selection through it; onStop sets it to null.
     */
    public NCEContactAdapter_ contactAdapter;
    public StickyListHeadersListView contactList;
    public View progressView;
    public SimpleSectionAdapter sectionAdapter;
    /**
     * Static, so it reflects the most recent instance: set true in onCreate and onStart, false in
     * onStop.
     */
    public static boolean isVisible = false;
    private static final String TAG = DeleteContactsDialog.class.getSimpleName();
    private Button deleteButton, cancelButton;
    private Cursor cursor;
    private HalfPriceAndroidClientActivity activity;
    /**
     * Refreshed from the static selection on each row tap.
     */
    private List<String> selectedContacts;
    private PeopleManager peopleManager;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427406);
        peopleManager = HalfPriceAndroidClientActivity.getInstance().peopleManager;
        // Screen height minus 72 dp. If 72 dp converts to 216 px on a 1920 px-tall screen, the
        // window is 1704 px tall.
        int xHeight = (VoopeeApplication.getAppContext()
                .getResources().getDisplayMetrics().heightPixels) - Utils.dpToPx(72);

        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                xHeight);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setDimAmount(0.3f);
        isVisible = true;
        contactList = (StickyListHeadersListView) findViewById(2131297386);
        deleteButton = (Button) findViewById(2131296538);
        cancelButton = (Button) findViewById(2131296523);
        progressView = findViewById(2131297793);



        this.contactAdapter = new NCEContactAdapter_(
                HalfPriceAndroidClientActivity.getInstance(),
                new ArrayList<String>());
        // Starts with the progress view shown and the list hidden.
        progressView.setVisibility(View.VISIBLE);
        contactList.setVisibility(View.GONE);

        // the adapter that will be used to populate the list view, with sections shown
        this.sectionAdapter = new SimpleSectionAdapter(HalfPriceAndroidClientActivity
                .getInstance(), this.contactAdapter);
        this.sectionAdapter.showSections = true;

        /*
        Set up the list with the necessary listeners
         */
        this.contactList.setOnStickyHeaderChangedListener(this);
        this.contactList.setOnStickyHeaderOffsetChangedListener(this);
        this.contactList.setDrawingListUnderStickyHeader(true);
        this.contactList.setAreHeadersSticky(true);

        // apply the toolbar's search query, if any; otherwise load all contacts
        this.contactList.setAdapter(this.sectionAdapter);
        // A non-empty toolbar search query filters the list so it matches the current search; an
        // empty query, or no search view, loads all contacts.
        if(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null) {
            if(!TextUtils.isEmpty(HalfPriceAndroidClientActivity
                    .getInstance().toolbarManager.searchView.getQuery().toString()) ) {
                sectionAdapter.getFilter().filter(HalfPriceAndroidClientActivity
                        .getInstance().toolbarManager.searchView.getQuery().toString());
            } else {
                this.sectionAdapter.reloadContacts();
            }
        } else {
            this.sectionAdapter.reloadContacts();
        }

        this.contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // Multiple choice mode lets several rows be ticked before one delete.
        this.contactList.setFastScrollEnabled(true);
        // allow selecting multiple contacts to delete at a time
        this.contactList
                .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.contactList.setOnItemClickListener(this);
        // The button stays disabled until onItemClick sees at least one selected contact.
        this.deleteButton.setEnabled(false);
        this.deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on each start, as well as in onCreate.
        isVisible = true;
    }

    protected DeleteContactsDialog() {
        super(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
        // Closed and set to null, so a second onStop does not close it again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if(this.contactAdapter != null) {
            // Clears the static selection shared with ContextMenuDialog, so a later list opens
            // with nothing selected.
            NCEContactAdapter_.clearSelection();
        }
        this.contactAdapter = null;
        HalfPriceAndroidClientActivity.getInstance().pendingResult = null;
        if (peopleManager != null) {
            // Redraws the contact list so it reflects any deletions.
            peopleManager.showMultiContactView();
        }
    }

    @Override
    public void onClick(View view) {
        // Anchoring on deleteButton makes ContextMenuDialog show its single delete option.
        if( view == deleteButton ) {
            // open the context menu to confirm the deletion
            ContextMenuDialog menuDialog =
                    new ContextMenuDialog(
                            activity,
                            this,
                            this.peopleManager,
                            this.deleteButton,
                            null);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.show();
            // hide keeps this dialog and its adapter alive, so the menu can still clear the
            // selection through them.
            this.hide();
        } else if(view == cancelButton) {
            this.dismiss();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final
    long id) {
        String row = (String) parent.getItemAtPosition(position);
        // The part after the first NUL character in the row string is the selection key. For
        // example, "Ann\0k42" toggles "k42", while a row with no NUL would throw.
        String selectionKey = row.split("\0")[1];
        NCEContactAdapter_.toggleSelection(selectionKey); // add this to remove list
        // Redraws every row so the checked states match the new selection.
        sectionAdapter.refreshAll();
        this.selectedContacts = NCEContactAdapter_.getSelectedContacts();
        if(NCEContactAdapter_.getSelectedContacts() != null && this.selectedContacts.size() > 0) {
            // The count fills the format string, so three selected contacts give that label with
            // 3; it is enabled and recolored. With no selection the plain label, disabled state
            // and other color come back.
            deleteButton.setText( String.format( StringUtils.getString(2131625239),
                    NCEContactAdapter_.getSelectedContacts().size()) );
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(VoopeeApplication.getAppContext().getResources()
                    .getColor(2131099674));
        } else {
            deleteButton.setText(
                    StringUtils.getString(2131623987) );
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(VoopeeApplication.getAppContext().getResources()
                    .getColor(2131099835));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, final View view, final int y) {
        // use the system api to change animations
        // if we are running on SDK == Honeycomb 11 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // fade out the the view as we scroll up
            float alpha = 1.0f - (float) y / (float) view.getMeasuredHeight();
            // Alpha is 1 − y/height: 1 at offset 0 and 0.5 at half the header's height, so the
            // header fades as it is pushed up.
            view.setAlpha(alpha);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // use the system api to change animations
        // if we are running on SDK == Honeycomb 11 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A newly stuck header starts fully opaque, undoing any fade left by the offset
            // callback.
            header.setAlpha(1.0f);
        }
    }
}
