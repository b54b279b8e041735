/*
 * Wraps a BaseAdapter whose items are strings, passes row count, items and views straight through,
 * and groups the rows into alphabetical sections by each item's uppercased first character, with
 * every non-letter grouped under "#". The parallel lists sectionPositions and sectionLetters feed
 * the SectionIndexer fast-scroll methods, while getHeaderId and getHeaderView feed the sticky list
 * headers. rebuildSections must run after the inner list changes so these stay in step.
 * reloadContacts first picks a contact list from ContactManager according to the app's current
 * page and open dialogs, then hands it to the concrete inner adapter, rebuilds sections and
 * notifies. ItemFilter searches a freshly fetched list, publishes the matches into the inner
 * adapter, and turns showSections off while a query is active.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.dialogs.AddFavoriteDialog;
import ph.privivex.nce.contacts.dialogs.DeleteContactsDialog;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.tellmyfriends.adapters.SendSMSTellMyFriendsAdapter_;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Wraps a ListAdapter object and adds letter markers for each new alphabet.
 *
 */
public class SimpleSectionAdapter extends BaseAdapter implements Filterable, SectionIndexer, StickyListHeadersAdapter {

    //region Fields
    final static String TAG = SimpleSectionAdapter.class.getSimpleName();
    /**
     * Public flag that ItemFilter switches off during a non-empty search and back on for an empty
     * one; while false, header views are GONE and getHeaderId returns -1.
     */
    public boolean showSections = true;
    /**
     * Created once in the constructor, so getFilter hands out the same filter on every call.
     */
    private ItemFilter itemFilter;
    private LayoutInflater inflater;
    /**
     * Receives every count, item and row view request. Its items are cast to String throughout, so
     * it must hold strings.
     */
    private BaseAdapter innerAdapter;
    /**
     * Start index of each section in ascending order, parallel to sectionLetters. The first entry
     * is always 0 when the list is non-empty.
     */
    private ArrayList<Integer> sectionPositions;
    /**
     * One label per section ("A", "B", "#", ...) at the same index as its start in
     * sectionPositions.
     */
    private ArrayList<String> sectionLetters;

    //endregion

    //region Constructor

    /**
     * Constructor.
     *
     * @param context      The context.
     * @param listAdapter  ListAdapter object to wrap around.
     */
    public SimpleSectionAdapter(Context context, BaseAdapter listAdapter) {
        // Both arguments are checked up front because the inflater and every delegated call depend
        // on them.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (listAdapter == null) {
            throw new IllegalArgumentException("listAdapter cannot be null.");
        }
        this.inflater = LayoutInflater.from(context);
        this.innerAdapter = listAdapter;
        this.itemFilter = new ItemFilter();
        this.sectionPositions = new ArrayList<>();
        this.sectionLetters = new ArrayList<>();
        // Sections are built at construction so the indexer answers correctly before the first
        // refresh. This also calls notifyDataSetChanged on the wrapped adapter.
        rebuildSections();
    }



    //endregion

    //region Overriden Methods

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Headers are drawn by the sticky list library rather than inserted as rows, so the count
        // is exactly the inner count and positions map one to one.
        return this.innerAdapter.getCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int i) {
        return this.innerAdapter.getItem(i);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever filtering or reloading reorders
        // the list.
        return i;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions are not shifted, because no header rows are mixed into the row list.
        return this.innerAdapter.getView(position, convertView, parent);
    }

    /**
     * Recycles convertView through the HeaderViewHolder stored in its tag, so the inflate, lookup
     * and text-color setup only run on first creation. Visibility, background and text are then
     * reapplied on every call, because a recycled header may carry another section's state.
     */
    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = this.inflater.inflate(R.layout.restricted_list_section_divider, parent, false);
            // The found TextView is cached in the holder so recycled headers skip the lookup.
            holder.headerText = (TextView) convertView.findViewById(2131298400);
            holder.headerText.setTextColor(Common.getInstance().getHeaderTextColor());
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        if (this.showSections)	{
            convertView.setVisibility(View.VISIBLE);
            holder.headerText.setVisibility(View.VISIBLE);

                // Picks the tinted background when MessageRecipientSelectionActivity is not active
                // and either the page is not 1 or an AddFavoriteDialog or DeleteContactsDialog is
                // showing. Every other case gets the plain background.
                if (!MessageRecipientSelectionActivity.active && (HalfPriceAndroidClientActivity.getInstance().currentPage != 1 || (AddFavoriteDialog.peekInstance() != null
                        || DeleteContactsDialog.isVisible))) {
                    holder.headerText.setBackgroundResource(R.drawable.ic_section_header_background_tinted);
                } else {
                    holder.headerText.setBackgroundResource(R.drawable.ic_section_header_background);
                }

            // Label derivation: "bob" gives 'B' and "émile" gives 'É', both letters, while "9
            // Lives" gives '9', which is shown as "#". An empty item leaves whatever text the
            // recycled view already had.
            if (this.innerAdapter.getCount() > 0 && ((String) this.innerAdapter.getItem(position)).length() > 0) {
                char c = ((String) this.innerAdapter.getItem(position)).toUpperCase().subSequence(0,1).charAt(0);
                if (Character.isLetter(c)) {
                    holder.headerText.setText(String.valueOf(c));
                } else {
                    holder.headerText.setText("#");
                }
            }
        } else {
            // With sections off, the header collapses entirely and its background is cleared, so
            // no empty strip shows above rows.
            convertView.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.headerText.setBackgroundResource(0);
        }

        return convertView;
    }

    /**
     * Header id is the first letter of the item, '#' for non-letters, or -1 when sections are hidden.
     */
    @Override
    public final long getHeaderId(int position) {
        // The id is the label character's code, so 'A' gives 65 and every non-letter gives 35
        // ('#'). The sticky list merges consecutive rows that share an id under one header. It
        // returns -1 when sections are hidden or the item is empty. The count check guards against
        // an empty list, not against an out-of-range position.
        if (this.showSections && this.innerAdapter.getCount() > 0
                && ((String) this.innerAdapter.getItem(position)).length() > 0) {
            char c = ((String) this.innerAdapter.getItem(position)).toUpperCase().subSequence(0, 1).charAt(0);
            return Character.isLetter(c) ? c : '#';
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int section) {
        // With no sections built (empty inner list), every section maps to the top row.
        if (this.sectionPositions.size() == 0) {
            return 0;
        }
        int position = 0;
        // Clamps the section into range. With starts [0, 3, 7] for A, B, C, section 5 gives row 7
        // and section -2 gives row 0.
        if (section >= this.sectionPositions.size()) {
            position = sectionPositions.size() - 1;
        } else if (section < 0) {
            position = 0;
        } else {
            position = section;
        }
        return this.sectionPositions.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int position) {
        if (this.sectionPositions.size() == 0) {
            return 0;
        }
        // Linear scan for the first section starting after the position. With starts [0, 3, 7],
        // position 4 stops at index 2 and returns section 1 (B), while position 9 passes all
        // entries and returns 2.
        for (int x = 0; x < this.sectionPositions.size(); x++) {
            if (position < this.sectionPositions.get(x)) {
                return x - 1;
            }
        }

        return this.sectionPositions.size() - 1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        // Labels come back in section order, so index i of this array matches section i of the
        // other indexer methods.
        return this.sectionLetters.toArray(new String[this.sectionLetters.size()]);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Reports one more view type than the wrapped adapter.
        return this.innerAdapter.getViewTypeCount() + 1;
    }

    /**
     * Call this whenever the ListAdapter has been changed.
     */
    public final void refreshAll() {
        // Order matters: the inner adapter is notified first so its data is current, sections are
        // then rebuilt from it, and finally list observers are told through BaseAdapter directly,
        // bypassing this class's overridden notifyDataSetChanged.
        this.innerAdapter.notifyDataSetChanged();
        rebuildSections();
        super.notifyDataSetChanged();
    }

    /**
     * Reloads the contacts for the current screen and hands them to the wrapped adapter.
     */
    public final synchronized void reloadContacts() {
        // Synchronized on the adapter so concurrent reloads run one at a time. Any exception is
        // caught, and the finally block still rebuilds sections and notifies, so the indexer
        // always matches whatever the inner adapter holds.
        try {
            // Nothing is fetched or assigned while MultiContactView_.ready is true; only the
            // finally block runs.
            if (!MultiContactView_.ready) {
                // Empty default list, so branches that choose nothing still leave a non-null list.
                List<String> tempContacts = Collections.synchronizedList(new ArrayList<String>());
                new StringBuilder("HalfPriceAndroidClientActivity.getMainInstance().getState():: ")
                        .append(HalfPriceAndroidClientActivity.getInstance().currentPage)
                        .append(" HalfPriceAndroidClientActivity.getMainInstance().getMessagesManager().getState():: ")
                        .append(HalfPriceAndroidClientActivity.getInstance().messagesManager.state);
                // First of two passes. This one only chooses the source list from the page,
                // display mode and open dialogs. The second pass, further down, repeats the same
                // conditions to decide which adapter receives it.
                if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1) {

                    if (HalfPriceAndroidClientActivity.getInstance().peopleManager.displayMode == 1) {

                        // A pending SelectContactsDialog gets the full getContacts list.
                        if ((HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof SelectContactsDialog)) { // from select contacts dialog
                            tempContacts = ContactManager.getInstance().getContacts();
                            // ContactManager getters can return null here; each is replaced with
                            // an empty list so later size calls and assignments do not fail.
                            if (tempContacts == null) {
                                tempContacts = Collections.synchronizedList(new ArrayList<String>());
                            }
                        } else if (AddFavoriteDialog.peekInstance() != null
                                || (HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof DeleteContactsDialog)) {
                            // Filter types 0 and 2 use getListContacts; any other filter type uses
                            // getAllListContacts.
                            if (MultiContactView_.getFilterType() == 0
                                    || MultiContactView_.getFilterType() == 2) {
                                tempContacts = ContactManager.getInstance().getListContacts();
                            } else {
                                tempContacts = ContactManager.getInstance().getAllListContacts();
                            }
                            if (tempContacts == null) {
                                tempContacts = Collections.synchronizedList(new ArrayList<String>());
                            }
                        } else if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView == null
                                || (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery()))) {
                            // Reached when no dialog applies and the toolbar search is absent or
                            // empty. With a query typed, nothing is chosen, which keeps the
                            // filtered results.
                            if (MultiContactView_.getFilterType() == 0
                                    || MultiContactView_.getFilterType() == 2) {
                                tempContacts = ContactManager.getInstance().getListContacts();
                            } else {
                                tempContacts = ContactManager.getInstance().getAllListContacts();
                            }
                            if (tempContacts == null) {
                                tempContacts = Collections.synchronizedList(new ArrayList<String>());
                            }
                        }
                    } else {
                        // the favorites dialog's rows: one row a contact
                        tempContacts = ContactManager.getInstance().getListContacts();
                        if (tempContacts == null) {
                            tempContacts = Collections.synchronizedList(new ArrayList<String>());
                        }
                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                        && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {
                    // Loads only while the recipient search text is empty. Selection mode 0, or no
                    // activity, gives all contacts. Recipient type 6 or 8 gives number contacts,
                    // type 7 gives the group's members, and anything else also gives number
                    // contacts.
                    if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.currentSearchText)) {
                        if (MessageRecipientSelectionActivity.getInstance() == null
                                || (MessageRecipientSelectionActivity.getInstance() != null && MessageRecipientSelectionActivity.getSelectionMode() == 0)) {
                            tempContacts = ContactManager.getInstance().getContacts();
                        } else {
                            if (MessageRecipientSelectionActivity.getInstance() != null
                                    && (MessageRecipientSelectionActivity.getInstance().messageRecipientType == 6
                                    || HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {

                                tempContacts = ContactManager.getInstance().getNumberContacts();
                            } else if (MessageRecipientSelectionActivity.getInstance() != null
                                    && MessageRecipientSelectionActivity.getInstance().messageRecipientType == 7) {
                                tempContacts = ContactManager.getInstance().getGroupContacts(MessageRecipientSelectionActivity.getInstance().groupMembers);
                            } else {
                                tempContacts = ContactManager.getInstance().getNumberContacts();
                            }
                        }

                        if (tempContacts == null) {
                            tempContacts = Collections.synchronizedList(new ArrayList<String>());
                        }
                        // The messages manager is refreshed right after loading.
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.refresh();
                    }

                } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {

                    // Tab 0 of the find dialog lists all contacts and other tabs list number
                    // contacts. With no dialog open, the list stays empty.
                    if (FindContactsDialog.getInstance() != null) {
                        if (FindContactsDialog.getTabMode() == 0) {
                            tempContacts = ContactManager.getInstance().getContacts();
                        } else {
                            tempContacts = ContactManager.getInstance().getNumberContacts();
                        }
                        if (tempContacts == null) {

                            tempContacts = Collections.synchronizedList(new ArrayList<String>());
                        }

                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4
                        || HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6)	{

                    // State 6 lists all contacts and state 4 lists number contacts.
                    if (TransferRecipientDialog.getInstance() != null) {
                        if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6) {
                            tempContacts = ContactManager.getInstance().getContacts();
                        } else {
                            tempContacts = ContactManager.getInstance().getNumberContacts();
                        }
                        if (tempContacts == null) {
                            tempContacts = Collections.synchronizedList(new ArrayList<String>());
                        }


                        new StringBuilder("mOriginalValues 2 :: ").append(tempContacts.size());
                    }
                    // selectedRecipients receives this list even when no TransferRecipientDialog
                    // is showing, in which case it is the empty default.
                    HalfPriceAndroidClientActivity.getInstance().selectedRecipients = tempContacts;
                } else {
                    // Every other page falls back to all contacts.
                    tempContacts = ContactManager.getInstance().getContacts();
                    if (tempContacts == null) {
                        tempContacts = Collections.synchronizedList(new ArrayList<String>());
                    }
                }

                // Second pass: mirrors the first pass and assigns the chosen list only when the
                // inner adapter is of the concrete type that screen uses.
                if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1) {

                    if (HalfPriceAndroidClientActivity.getInstance().peopleManager.displayMode == 1) { // contacts

                        if ((HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof SelectContactsDialog)) { // from select contacts dialog
                            // Assigned only when the inner adapter is a
                            // SendSMSTellMyFriendsAdapter_.
                            if (this.innerAdapter instanceof SendSMSTellMyFriendsAdapter_) {
                                ((SendSMSTellMyFriendsAdapter_)this.innerAdapter).items = tempContacts;
                            }
                        } else if (AddFavoriteDialog.peekInstance() != null) {
                            // Replaces the favorites dialog's contacts only while its own search
                            // box is empty, so a typed search keeps its filtered rows.
                            if (AddFavoriteDialog.getInstance().searchView == null
                                    || (AddFavoriteDialog.getInstance().searchView != null && TextUtils.isEmpty(AddFavoriteDialog.getInstance().searchView.getQuery()))) {
                                if (this.innerAdapter instanceof NCEContactAdapter_) {
                                    ((NCEContactAdapter_)this.innerAdapter).contacts = tempContacts;
                                }
                            }
                        } else if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView == null
                                || (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery()))) {
                            // Also reached when a DeleteContactsDialog is pending, since that
                            // dialog has no branch of its own in this pass. Contacts are assigned
                            // only while the toolbar query is empty.
                            if (this.innerAdapter instanceof NCEContactAdapter_) {
                                ((NCEContactAdapter_)this.innerAdapter).contacts = tempContacts;
                            }
                        }
                    } else if (this.innerAdapter instanceof NCEFavoritesAddDeleteAdapter_) {
                        ((NCEFavoritesAddDeleteAdapter_)this.innerAdapter).items = tempContacts;

                        // The same list object is also published as selectedRecipients, so changes
                        // to one are seen through the other.
                        HalfPriceAndroidClientActivity.getInstance().selectedRecipients = tempContacts;
                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                        && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {
                    if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.currentSearchText)) {

                        // Entries are replaced only while the recipient search text is empty.
                        if (this.innerAdapter instanceof ContactSelectionCursorAdapter_) {
                            ((ContactSelectionCursorAdapter_)this.innerAdapter).setEntries(tempContacts);
                        }
                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) { // find contacts

                    if (FindContactsDialog.getInstance() != null) {
                        if (FindContactsDialog.getInstance().searchView == null
                                || (FindContactsDialog.getInstance().searchView != null && TextUtils.isEmpty(FindContactsDialog.getInstance().searchView.getQuery()))) {
                            // Entries are replaced only while the find dialog's search box is
                            // absent or empty.
                            if (this.innerAdapter instanceof ContactSelectionCursorAdapter_) {
                                ((ContactSelectionCursorAdapter_)this.innerAdapter).setEntries(tempContacts);
                            }
                        }

                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4
                        || HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6) {

                    if (TransferRecipientDialog.getInstance() != null) {
                        if (TransferRecipientDialog.getInstance().searchView == null
                                || (TransferRecipientDialog.getInstance().searchView != null && TextUtils.isEmpty(TransferRecipientDialog.getInstance().searchView.getQuery()))) {
                            // Entries are replaced only while the transfer dialog's search box is
                            // absent or empty.
                            if (this.innerAdapter instanceof ContactSelectionCursorAdapter_) {
                                ((ContactSelectionCursorAdapter_)this.innerAdapter).setEntries(tempContacts);
                            }
                        }

                    }
                } else {
                    // Pages not matched above feed the tell-my-friends adapter when that is the
                    // wrapped type.
                    if (this.innerAdapter instanceof SendSMSTellMyFriendsAdapter_) {
                        ((SendSMSTellMyFriendsAdapter_) this.innerAdapter).items = tempContacts;
                    }
                }
            }

        } catch (Exception e) {
            // The exception is printed and swallowed; the finally block below still runs.
            e.printStackTrace();
        } finally {
            // Runs even when nothing was loaded. The notifyDataSetChanged call is this class's
            // override, which updates the visible screen's progress and empty state.
            rebuildSections();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Stored in each header view's tag so recycled headers reuse the cached TextView.
     */
    class HeaderViewHolder {
        TextView headerText;
    }

    /**
     * Go through the list of items to see where we have to add the letter markers.
     */
    private void rebuildSections() {
        // The inner adapter is notified first so the count and items read below reflect its
        // current data.
        this.innerAdapter.notifyDataSetChanged();
        // Built into local lists and assigned to the fields only at the end, so the fields are not
        // left partly filled during the scan.
        ArrayList<Integer> sectionPositions = new ArrayList<>();
        ArrayList<String> sectionLetters = new ArrayList<>();

        if (this.innerAdapter.getCount() > 0) {

            // The first item always opens section 0, with a non-letter mapped to '#' so it
            // compares equal to later "#" labels.
            char lastLetter = ((String)this.innerAdapter.getItem(0)).toUpperCase().charAt(0);
            if (Character.isLetter(lastLetter)) {
                sectionLetters.add(String.valueOf(lastLetter));
            } else {
                sectionLetters.add("#");
                lastLetter = '#';
            }

            sectionPositions.add(0);

            // A new section starts only where the label differs from the previous row's, so sorted
            // input is assumed. Example: ["alice", "Bob", "bea", "42 Club", "Carl"] gives starts
            // [0, 1, 3, 4] and labels ["A", "B", "#", "C"]. Unsorted input such as ["Ann", "#1",
            // "Amy"] yields two separate A sections.
            for (int i = 1; i < this.innerAdapter.getCount(); i++) {
                char c = ((String)this.innerAdapter.getItem(i)).toUpperCase().charAt(0);
                String letter = "";
                if (Character.isLetter(c)) {
                    letter = String.valueOf(c);
                } else {
                    letter = "#";
                }
                // Labels are compared as strings against the last label, so case is already folded
                // by toUpperCase.
                if (!letter.equals(String.valueOf(lastLetter))) {
                    sectionPositions.add(i);
                    sectionLetters.add(letter);
                    lastLetter = letter.charAt(0);
                }
            }
        }

        this.sectionLetters = sectionLetters;
        this.sectionPositions = sectionPositions;
        // Notifies list observers through BaseAdapter directly; this class's override below does
        // not do that.
        super.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        new StringBuilder("MultiContactView_.isReloadingContacts: ").append(MultiContactView_.ready);
        // Does not call BaseAdapter's notifyDataSetChanged. Instead it updates the screen
        // currently shown, such as hiding progress or updating empty states, so observers are only
        // told through rebuildSections and refreshAll. Each action runs only while
        // MultiContactView_.ready is false.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1) {
            if (HalfPriceAndroidClientActivity.getInstance().peopleManager.displayMode == 1) {

                // In display mode 1, a pending DeleteContactsDialog has its progress hidden and
                // its list shown.
                if ((HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof DeleteContactsDialog)) { // from delete contacts dialog
                    if (!MultiContactView_.ready) {
                        DeleteContactsDialog delScreen = ((DeleteContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult);
                        delScreen.progressView.setVisibility(View.GONE);
                        delScreen.contactList.setVisibility(View.VISIBLE);
                    }
                } else if (
                        AddFavoriteDialog.peekInstance() != null
                        ) {
                    if (!MultiContactView_.ready) {
                        AddFavoriteDialog.getInstance().updateEmptyState();
                    }
                } else if ((HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof SelectContactsDialog)) { // from select contacts dialog
                    if (!MultiContactView_.ready) {
                        ((SelectContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult).updateListVisibility();
                    }
                } else if (HalfPriceAndroidClientActivity.getInstance().peopleManager.contactsView != null) {
                    if (!MultiContactView_.ready) {
                        HalfPriceAndroidClientActivity.getInstance().peopleManager.contactsView.refresh();
                    }
                }
            } else if ((HalfPriceAndroidClientActivity.getInstance().favoritesDialog != null)) {
                if (!MultiContactView_.ready) {
                    HalfPriceAndroidClientActivity.getInstance().favoritesDialog.showList();
                }
            }
        } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
            // On page 3 in messages state 8, the recipient screen hides its progress and refreshes
            // its empty state.
            if (!MultiContactView_.ready) {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8
                        && MessageRecipientSelectionActivity.getInstance() != null) {

                    MessageRecipientSelectionActivity.getInstance().hideProgress();
                    MessageRecipientSelectionActivity.getInstance().updateEmptyState();
                }
            }
        } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {	// find contacts
            // On page 2, the open find dialog updates its visibility.
            if (FindContactsDialog.getInstance() != null) {
                if (!MultiContactView_.ready) {
                    FindContactsDialog.getInstance().updateVisibility();
                }

            }
        } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 9
                && HalfPriceAndroidClientActivity.getInstance().moreManager.tellMyFriendsView != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager.tellMyFriendsView.contactsDialog != null) {
            // In more-state 9 with the tell-my-friends contacts dialog open, that dialog updates
            // its list visibility.
            if (!MultiContactView_.ready) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.tellMyFriendsView.contactsDialog.updateListVisibility();
            }
        } else if (((HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4
                && HalfPriceAndroidClientActivity.getInstance().moreManager.transferView != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.getRecipientDialog() != null)
                || (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6
                && HalfPriceAndroidClientActivity.getInstance().moreManager.stopThisPersonFragment != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager.stopThisPersonFragment.getTransferDialog() != null))) {
            // In more-state 4 or 6 with the matching transfer dialog present, it refreshes that
            // dialog's empty state, choosing the stop-this-person dialog for state 6 and the
            // transfer view's dialog otherwise.
            if (!MultiContactView_.ready) {
                if (TransferRecipientDialog.getInstance() != null) {
                    if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6) {
                        HalfPriceAndroidClientActivity.getInstance().moreManager.stopThisPersonFragment.getTransferDialog().updateEmptyState();
                    } else {
                        if (HalfPriceAndroidClientActivity.getInstance().moreManager.transferView != null) {
                            HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.getRecipientDialog().updateEmptyState();
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Filtering

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter() {

        // Always the single instance created in the constructor.
        return this.itemFilter;
    }

    /**
     * Filter class for the adapter.
     *
     */
    class ItemFilter extends Filter {

        /**
         * Per Android's Filter, this runs on a worker thread. It fetches a fresh source list for
         * the current screen rather than reading the inner adapter, then keeps the entries that
         * match the constraint.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
            List<String> mOriginalValues = Collections.synchronizedList(new ArrayList<String>());

            // A null or empty constraint turns sections back on and returns empty results with
            // null values, which publishResults also treats as a reset.
            if (constraint == null || constraint.equals("")) {
                SimpleSectionAdapter.this.showSections = true;

                return results;
            }
            // Sections are switched off here, before results are published, so headers hide as
            // soon as a query starts.
            SimpleSectionAdapter.this.showSections = false;

            // On page 1 in display mode 1, filter types 0 and 2 search all contacts and any other
            // filter type searches number contacts.
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1
                    && HalfPriceAndroidClientActivity.getInstance().peopleManager.displayMode == 1) {
                if (MultiContactView_.getFilterType() == 0
                        ||  MultiContactView_.getFilterType() == 2) {
                    mOriginalValues = ContactManager.getInstance().getContacts();
                } else {
                    mOriginalValues = ContactManager.getInstance().getNumberContacts();
                }
                if (mOriginalValues == null) {
                    mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
                }
            } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {
                // Defaults to mode 0 (all contacts) when no recipient activity exists. Other modes
                // follow the same recipient-type rules as reloadContacts.
                int selectionMode = 0;
                if (MessageRecipientSelectionActivity.getInstance() != null) {
                    selectionMode = MessageRecipientSelectionActivity.getSelectionMode();
                }
                if (selectionMode == 0) {
                    mOriginalValues = ContactManager.getInstance().getContacts();
                } else {
                    if (MessageRecipientSelectionActivity.getInstance() != null
                            && (MessageRecipientSelectionActivity.getInstance().messageRecipientType == 6
                            || HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {

                        mOriginalValues = ContactManager.getInstance().getNumberContacts();
                    } else if (MessageRecipientSelectionActivity.getInstance() != null
                            && MessageRecipientSelectionActivity.getInstance().messageRecipientType == 7) {

                        mOriginalValues = ContactManager.getInstance().getGroupContacts(MessageRecipientSelectionActivity.getInstance().groupMembers);
                    } else {
                        mOriginalValues = ContactManager.getInstance().getNumberContacts();
                    }
                }

                if (mOriginalValues == null) {
                    mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
                }

            } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {	// find contacts
                // The find dialog's tab 0 searches all contacts and other tabs search number
                // contacts.
                if (FindContactsDialog.getTabMode() == 0) {
                    mOriginalValues = ContactManager.getInstance().getContacts();
                } else {
                    mOriginalValues = ContactManager.getInstance().getNumberContacts();
                }
                if (mOriginalValues == null) {
                    mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
                }
            } else if (HalfPriceAndroidClientActivity.getInstance().currentPage != 1
                    && HalfPriceAndroidClientActivity.getInstance().currentPage != 3
                    && HalfPriceAndroidClientActivity.getInstance().currentPage != 2
                    && (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4
                    || HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6)) {

                // This branch applies only off pages 1, 2 and 3. Any other combination, such as
                // page 1 outside display mode 1, keeps the empty list and so matches nothing.
                if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6) {
                    mOriginalValues = ContactManager.getInstance().getContacts();
                } else {
                    mOriginalValues = ContactManager.getInstance().getNumberContacts();
                }
                if (mOriginalValues == null) {
                    mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
                }

                new StringBuilder("mOriginalValues 1 :: ").append(mOriginalValues.size());
            }

            // Results start as the whole source list and are replaced below only when matching
            // runs.
            results.count = mOriginalValues.size();
            results.values = mOriginalValues;
            new StringBuilder("constraint: ").append((Object) constraint);
            new StringBuilder("original values: ").append(results.values);
            new StringBuilder("original count: ").append(results.count);

            // Matching is skipped only when the recipient activity is active with empty search
            // text; then the whole source list is returned.
            if (!MessageRecipientSelectionActivity.active || !TextUtils.isEmpty(MessageRecipientSelectionActivity.getInstance().currentSearchText)) {

                // The query is lowercased and matched anywhere inside the field through contains,
                // not only at its start.
                String prefix = constraint.toString().toLowerCase();
                List<String> newValues = Collections.synchronizedList(new ArrayList<String>(mOriginalValues.size()));
                for (int i = 0; i < results.count; i++) {
                    // Entries are NUL-separated; field 0 is matched as text, field 4 as a number
                    String value = ((List<String>) results.values).get(i);
                    String valueText = value.split("\0")[0];

                    // The number field is also searched unless the page is 5 and the more-state is
                    // not 6.
                    if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6
                            || HalfPriceAndroidClientActivity.getInstance().currentPage != 5) {
                        String number = value.split("\0")[4];
                        // A field 0 holding any ASCII letter, such as "Ann Lee", is compared with
                        // normalizeText. One without, such as "555-0100", is compared with
                        // normalizeNumber. Field 4 is compared with normalizeNumber against
                        // normalizeNumberQuery applied to the query.
                        if ((valueText.matches(".*[a-zA-Z]+.*") && StringUtils.normalizeText(valueText).toLowerCase().contains(StringUtils.normalizeText(prefix)))
                                || (!valueText.matches(".*[a-zA-Z]+.*") && StringUtils.normalizeNumber(valueText).toLowerCase().contains(StringUtils.normalizeNumber(prefix)))
                                || StringUtils.normalizeNumber(number).contains(StringUtils.normalizeNumberQuery(prefix))) {

                            newValues.add(value);
                        }
                    } else {
                        if ((valueText.matches(".*[a-zA-Z]+.*") && StringUtils.normalizeText(valueText).toLowerCase().contains(StringUtils.normalizeText(prefix)))
                                || (!valueText.matches(".*[a-zA-Z]+.*") && StringUtils.normalizeNumber(valueText).toLowerCase().contains(StringUtils.normalizeNumber(prefix)))) {

                            // Page 5 outside more-state 6 matches on field 0 only.
                            newValues.add(value);
                        }
                    }
                }
                // Matches replace the full source list in the results.
                results.values = newValues;
                results.count = newValues.size();
                new StringBuilder("results: ").append(results.values);
                new StringBuilder("results count: ").append(results.count);
            }

            return results;
        }

        /**
         * Per Android's Filter, this runs on the UI thread. It sorts the matches
         * case-insensitively, pushes them into the inner adapter and the screen's own adapter,
         * rebuilds sections and scrolls to the top.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Reset case: sections return, but the adapter's rows are not reloaded here.
            if (constraint == null || constraint.equals("")) {
                SimpleSectionAdapter.this.showSections = true;

                return;
            }
            SimpleSectionAdapter.this.showSections = false;

            List<String> values = (List<String>) results.values;
            // No values means there is nothing to publish.
            if (values == null) {
                return;
            }

            // Sorting is done in place on the result list. Any exception from it is printed and
            // the unsorted list is used.
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1
                    && HalfPriceAndroidClientActivity.getInstance().peopleManager.displayMode == 1) {
                try {
                    Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new StringBuilder("results: ").append(results.values);
                // For a pending DeleteContactsDialog, the same list goes to the inner adapter
                // (cast to NCEContactAdapter_) and to the dialog's adapter. Sections are rebuilt,
                // the list is moved to the top, observers are notified and the adapter is set
                // again on the list view.
                if ((HalfPriceAndroidClientActivity.getInstance().pendingResult != null && HalfPriceAndroidClientActivity.getInstance().pendingResult instanceof DeleteContactsDialog)) {
                    if (((DeleteContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult).contactList != null) {
                        ((NCEContactAdapter_) innerAdapter).contacts = values;
                        ((DeleteContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult).contactAdapter.contacts = values;
                        rebuildSections();
                        ((DeleteContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult).contactList.setSelection(0);


                        SimpleSectionAdapter.this.notifyDataSetChanged();
                        ((DeleteContactsDialog) HalfPriceAndroidClientActivity.getInstance().pendingResult).contactList.setAdapter(SimpleSectionAdapter.this);
                    }
                } else if (AddFavoriteDialog.peekInstance() != null) {
                    // Same sequence for the favorites dialog, applied only when its list view
                    // exists.
                    if ((AddFavoriteDialog.getInstance().getListView() != null)) {
                        ((NCEContactAdapter_) innerAdapter).contacts = values;
                        AddFavoriteDialog.getInstance().contactAdapter.contacts = values;
                        rebuildSections();
                        AddFavoriteDialog.getInstance().getListView().setSelection(0);

                        SimpleSectionAdapter.this.notifyDataSetChanged();
                        AddFavoriteDialog.getInstance().getListView().setAdapter(SimpleSectionAdapter.this);
                    }
                }
            } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
                // Published only while the recipient activity is active in messages state 8 and
                // its search text is non-empty.
                if (MessageRecipientSelectionActivity.active && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {
                    if (!TextUtils.isEmpty(MessageRecipientSelectionActivity.getInstance().currentSearchText)) {
                        try {
                            Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new StringBuilder("results: ").append(results.values);

                        ((ContactSelectionCursorAdapter_) innerAdapter).setEntries(values);

                        if (MessageRecipientSelectionActivity.getInstance() != null) {
                            // With no matches, the contact list is hidden and the search state is
                            // updated.
                            if (values.size() == 0) {
                                MessageRecipientSelectionActivity.getInstance().updateSearchState();
                                if (MessageRecipientSelectionActivity.getInstance().contactList != null) {
                                    MessageRecipientSelectionActivity.getInstance().contactList.setVisibility(View.GONE);
                                }

                                MessageRecipientSelectionActivity.getInstance().updateSearchState();

                            } else {
                                // With matches, the activity's adapter gets the same list,
                                // sections are rebuilt, the list scrolls to the top and the
                                // no-result state is updated.
                                if (MessageRecipientSelectionActivity.getInstance().contactAdapter != null) {
                                    MessageRecipientSelectionActivity.getInstance().contactAdapter.setEntries(values);
                                }
                                rebuildSections();
                                if (MessageRecipientSelectionActivity.getInstance().contactList != null) {
                                    MessageRecipientSelectionActivity.getInstance().contactList.scrollToPosition(0);
                                }
                                MessageRecipientSelectionActivity.getInstance().updateNoResult();
                                SimpleSectionAdapter.this.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {	// find contacts

                // Entries go to both the inner adapter (cast to ContactSelectionCursorAdapter_)
                // and the find dialog's cursor adapter. Then sections are rebuilt and the list is
                // moved to the top and reattached.
                if (FindContactsDialog.getInstance() != null) {
                    try {
                        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new StringBuilder("results: ").append(results.values);

                    ((ContactSelectionCursorAdapter_) innerAdapter).setEntries(values);

                    if (FindContactsDialog.getInstance().cursorAdapter != null) {
                        FindContactsDialog.getInstance().cursorAdapter.setEntries(values);
                    }

                    rebuildSections();

                    if (FindContactsDialog.getInstance().getListView() != null) {
                        FindContactsDialog.getInstance().getListView().setSelection(0);
                    }

                    SimpleSectionAdapter.this.notifyDataSetChanged();

                    if (FindContactsDialog.getInstance().getListView() != null) {
                        FindContactsDialog.getInstance().getListView().setAdapter(SimpleSectionAdapter.this);
                    }

                }
            } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4
                    || HalfPriceAndroidClientActivity.getInstance().moreManager.state == 6) {
                new StringBuilder("results: ").append(results.values);

                // Runs only with a transfer dialog and its list view present. Entries are replaced
                // and sections rebuilt, which also notifies observers through BaseAdapter, then
                // the list is moved to the top.
                if (TransferRecipientDialog.getInstance() != null && TransferRecipientDialog.getInstance().getListView() != null) {

                    ((ContactSelectionCursorAdapter_) innerAdapter).setEntries(values);
                    rebuildSections();
                    TransferRecipientDialog.getInstance().getListView().setSelection(0);
                }
            }
        }

    }


    //endregion
}
