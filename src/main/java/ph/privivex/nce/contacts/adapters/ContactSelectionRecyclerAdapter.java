/*
 * Backs a RecyclerView that lists contacts on two screens: the multi-contact screen and the
 * message-recipient selection screen. isMultiContactMode decides which one, and with it the row
 * layout, the data source and what a tap does. Each row is a "\0"-separated string in items, and
 * position 0 is a header row that hosts a nested list of favourites and frequents. loadContactList
 * builds that nested list on a background thread and hands it to a MyPeopleAdapter on the UI
 * thread. reloadContacts loads the unfiltered rows from ContactManager, while ItemFilter searches
 * the same kind of source list and publishes its matches through setItems. Recipient taps toggle
 * entries in the shared MessagesCache bubble map through cacheView, which also moves the
 * per-contact unchecked counts that loadNumbersForContact seeds.
 */
package ph.privivex.nce.contacts.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RecyclerViewFastScroller;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Filterable is served by ItemFilter, StickyHeaderAdapter by the letter headers from getHeaderId
 * and onBindHeaderViewHolder, and BubbleTextGetter by getBubbleText, which supplies the
 * fast-scroller letter.
 */
public class ContactSelectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
	Filterable, StickyHeaderAdapter<RecyclerView.ViewHolder>, RecyclerViewFastScroller.BubbleTextGetter {
    private static final String logTag = ContactSelectionRecyclerAdapter.class.getSimpleName();
    private final int emptyValue = 0;
    /** A dialog the list has opened over the compose screen; the main screen closes it on leaving. */
    public Dialog dialog;
    public boolean selectionMode = false;
    /**
     * Static, so every adapter instance shares it. In selectionMode a row shows its badge only
     * when its raw, un-normalized number is in this list.
     */
    public static List<String> selectedItems;
    protected LayoutInflater inflater;
    /**
     * Assigned in the constructor but never read here; inflation uses inflater, and the sticky
     * headers inflate from the parent's context.
     */
    private final LayoutInflater cachedInflater;

    private boolean badgesEnabled;
    private Drawable placeholderDrawable;
    private Drawable backgroundDrawable;
    /**
     * Created lazily on the UI thread by loadContactList, and also notified from header binding
     * and from updateUncheckedCount.
     */
    public MyPeopleAdapter peopleAdapter;
    private ItemFilter filter;
    private Context context;
    /**
     * The latest background loader; loadContactList interrupts it before starting a replacement.
     */
    Thread loadThread;
    private View itemView;
    /**
     * Replaced wholesale by setItems and by the constructor, so the synchronized list created here
     * only lasts until construction finishes. Index i of this list is adapter position i + 1.
     */
    public List<String> items = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Scratch output of loadNumbersForContact: formatted numbers for one contact, with duplicates
     * skipped by their formatted form.
     */
    private LinkedList<String> contactNumbers;

    /**
     * Scratch output of loadNumbersForContact: the cleaned mapped numbers found for the same
     * contact.
     */
    private LinkedList<String> voopeeNumbers;
    /**
     * Either a MultiContactView_ or a MessageRecipientSelectionActivity; the click listeners cast
     * it to the type that matches isMultiContactMode.
     */
    private OptimizedFragment host;
    public MessagesCache messagesCache;
    /**
     * The most recently bound header holder. loadContactList's UI step uses it to attach the
     * people adapter and to switch between the empty and content layouts, so nothing is attached
     * before the header has been bound once.
     */
    private VHHeader headerHolder;

    /**
     * Runs performFiltering on the Filter worker thread, and publishResults on the thread that
     * created the Filter.
     */
    class ItemFilter extends Filter {

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
	    Log.v(logTag, "ContactSearchWatcher performFiltering");

	    FilterResults results = new FilterResults();
	    List<String> mOriginalValues = Collections.synchronizedList(new ArrayList<String>());

	    if (constraint == null || constraint.equals("")) {
		return results;
	    }

	    Log.v(logTag, "ContactSearchWatcher.search" + isMultiContactMode());
	    // In multi-contact mode the filter type selects the source list: 0 all numbers, 1 the
	    // voopee-only list, 2 favourites, 3 all voopee entries. Any other value leaves the empty
	    // list created above.
	    if (isMultiContactMode()) {

		Log.v(logTag, "MultiContactView_.getContactFilterType()::" + MultiContactView_.getFilterType());
		if (MultiContactView_.getFilterType() == 0) {
		    Log.v(logTag, "All Numbers");
		    mOriginalValues = ContactManager.getInstance().getAllNumbersList();
		} else if (MultiContactView_.getFilterType() == 1) {
		    Log.v(logTag, "Voopee Only");
		    mOriginalValues = ContactManager.getInstance().getVoopeeOnlyList();

		} else if (MultiContactView_.getFilterType() == 2) {
		    Log.v(logTag, "favorites");
		    mOriginalValues = ContactManager.getInstance().getFavoritesList();
		} else if (MultiContactView_.getFilterType() == 3) {
		    Log.v(logTag, "getAllMyVoopeeList");
		    mOriginalValues = ContactManager.getInstance().getAllVoopeeList();
		}

		// ContactManager may return null; an empty list keeps the size and loop code below from
		// throwing.
		if (mOriginalValues == null) {
		    mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
		}
		Log.v(logTag, "mOriginalValues.size" + mOriginalValues.size());
	    } else {
		// Outside multi-contact mode a source list is chosen only for page 3 with messages state
		// 8. Otherwise mOriginalValues stays empty and the search finds nothing.
		if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
		    && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {

		    // Selection mode 0, or a missing selection activity, means favourites. Otherwise
		    // recipient type 6 (or 8 on the manager's selection) and the final fallback both use
		    // the all-voopee list, while type 7 narrows to the group's members.
		    int selectMode = MessageRecipientSelectionActivity.getInstance() != null
			? MessageRecipientSelectionActivity.getSelectionMode() : 0;
		    if (selectMode == 0) {
			Log.v(logTag, "onCreateMode");
			mOriginalValues = ContactManager.getInstance().getFavoritesList();
		    } else if (MessageRecipientSelectionActivity.getInstance() != null
			&& (MessageRecipientSelectionActivity.getInstance().messageRecipientType == 6
			|| HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {
			mOriginalValues = ContactManager.getInstance().getAllVoopeeList();
		    } else if (MessageRecipientSelectionActivity.getInstance() != null
			&& MessageRecipientSelectionActivity.getInstance().messageRecipientType == 7) {
			mOriginalValues = ContactManager.getInstance().getGroupMemberList(
			    MessageRecipientSelectionActivity.getInstance().groupMembers);
		    } else {
			mOriginalValues = ContactManager.getInstance().getAllVoopeeList();
		    }
		    if (mOriginalValues == null) {
			mOriginalValues = Collections.synchronizedList(new ArrayList<String>());
		    }
		}
	    }

	    results.count = mOriginalValues.size();
	    results.values = mOriginalValues;
	    Log.v(logTag, "constraint: " + constraint);
	    Log.v(logTag, "original values: " + results.values);
	    Log.v(logTag, "original count: " + results.count);
	    // The filter is skipped only while the selection activity is active with empty search
	    // text; then the whole source list is returned unchanged as the results.
	    if (!MessageRecipientSelectionActivity.active || !TextUtils.isEmpty(MessageRecipientSelectionActivity
		.getInstance().currentSearchText)) {
		String filterString = constraint.toString().toLowerCase();

		List<String> filteredItems = Collections.synchronizedList(new ArrayList<String>(
		    mOriginalValues.size()));
		List<String> itemsAdded = new ArrayList<String>();

		// Each row is split three times. A row with fewer than five fields throws here, and that
		// ends filtering for the whole call.
		for (int i = 0; i < results.count; i++) {
		    String item = ((List<String>) results.values).get(i);

		    // items are "\0"-separated: name, contact id, ..., number at index 4
		    String name = item.split("\0")[0];
		    String contactID = item.split("\0")[1];
		    String number = item.split("\0")[4];

		    // A row matches in one of three ways. Names with a letter compare normalized and
		    // lower-cased. Names that are all digits compare as cleaned numbers. The row's own
		    // number, cleaned, is matched against the normalized query. Example: name "Ana Cruz"
		    // with query "cru" matches on the first test, and a row numbered 09171234567 matches
		    // the query "1234" on the third.
		    if ((name.matches(".*[a-zA-Z]+.*") && StringUtils.normalizeName(name).toLowerCase()
			.contains(StringUtils.normalizeName(filterString)))
			|| ((name.matches("\\d+") && StringUtils.cleanNumber(name).toLowerCase()
			    .contains(StringUtils.cleanNumber(filterString))))
			|| (StringUtils.cleanNumber(number).contains(StringUtils.normalizeNumber(filterString)))) {
			// Multi-contact lists may hold one row per number. Here only the first matching row of
			// each contact id is kept, so a contact appears once in results.
			if (isMultiContactMode()) {
			    if (!itemsAdded.contains(contactID)) {
				itemsAdded.add(contactID);
				filteredItems.add(item);
			    }
			} else {
			    filteredItems.add(item);
			}
		    }
		}

		results.values = filteredItems;
		results.count = filteredItems.size();

		Log.v(logTag, "results: " + results.values);
		Log.v(logTag, "results count: " + results.count);
	    }
	    return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
	    Log.v(logTag, "publishResults");
	    if (constraint == null || constraint.equals("")) {
		return;
	    }
	    Log.v(logTag, "ContactSearchWatcher.search count::" + results.count);
	    List<String> contacts = (List<String>) results.values;
	    if (contacts != null) {
		try {
		    // Sorting is case-insensitive on the whole row string; the name comes first, so this
		    // orders rows by display name. The sort is done in place on the result list.
		    Collections.sort(contacts, String.CASE_INSENSITIVE_ORDER);
		} catch (Exception e){
		    e.printStackTrace();
		}
		Log.v(logTag, "ContactSearchWatcher.search contacts" + contacts);
		Log.v(logTag, "results: " + results.values);
		if (isMultiContactMode()) {
		    if (HalfPriceAndroidClientActivity.getInstance() != null
			&& HalfPriceAndroidClientActivity.getInstance().peopleManager != null
			&& HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null) {
			// On no matches the current rows stay in items; only the host's empty state is shown.
			if (contacts.size() == 0) {
			    HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.showEmptyState();
			} else {
			    setItems(contacts);
			    notifyDataSetChanged();
			    HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.showRecycler();
			}
		    }
		} else {
		    if (MessageRecipientSelectionActivity.getInstance() != null) {
			// On no matches the list view is hidden rather than emptied, and the activity
			// refreshes its search state.
			if (contacts.size() == 0) {
			    if (MessageRecipientSelectionActivity.getInstance().contactList != null) {
				MessageRecipientSelectionActivity.getInstance().contactList.setVisibility(View.GONE);
			    }
			    MessageRecipientSelectionActivity.getInstance().updateSearchState();
			} else {
			    setItems(contacts);
			    notifyDataSetChanged();
			    MessageRecipientSelectionActivity.getInstance().updateNoResult();
			}

		    }
		}

	    }
	}

    }

    /**
     * Requires HalfPriceAndroidClientActivity.getInstance() to be non-null, because items starts
     * as that activity's selectedRecipients list, the same list object and not a copy.
     */
    public ContactSelectionRecyclerAdapter(Context context, OptimizedFragment host) {
	this.context = context;
	this.cachedInflater = LayoutInflater.from(this.context);
	this.inflater = LayoutInflater.from(this.context);
	this.items = HalfPriceAndroidClientActivity.getInstance().selectedRecipients;
	this.badgesEnabled = true;
	this.messagesCache = MessagesCache.getInstance();
	// The bubble map is shared static state in MessagesCache; creating it here lets cacheView and
	// the badge checks run without a null map once an adapter exists.
	if (MessagesCache.getBubbleViews() == null) {
	    MessagesCache.setBubbleViews(new HashMap<String, View>());
	}

	this.backgroundDrawable = Utils.getSelectedBadgeDrawable();
	this.placeholderDrawable = context.getResources().getDrawable(R.drawable.bg_status_read);
	this.filter = new ItemFilter();
	this.host = host;
	messagesCache = MessagesCache.getInstance();

    }

    @Override
    public int getItemViewType(int position) {
	boolean isHeader = (position == 0);
	return (!isHeader) ? 1 : 0;
    }

    /**
     * Maps an adapter position to items[position - 1]. The header position and any out-of-range
     * index both give "", because the exception is printed and swallowed.
     */
    public final String getItem(int position) {
	String item = "";
	try {
	    item = (position == 0) ? "" : items.get(position - 1);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	RecyclerView.ViewHolder viewHolder = null;

	if (viewType == 1) {
	    if (isMultiContactMode()) {
		View layout = inflater.inflate(R.layout.mycontact_list_item_text, parent, false);
		// Kept in a field so that VHItem is built from the view just inflated; the field is
		// overwritten on every row creation.
		this.itemView = layout;
		// Before Lollipop the row gets a background resource from Common.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    itemView.setBackgroundResource(Common.getInstance().getItemBackgroundResource());
		}
	    } else {
		View layout = inflater.inflate(R.layout.contact_list_item_text, parent, false);
		this.itemView = layout;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    itemView.setBackgroundResource(Common.getInstance().getItemBackgroundResource());
		}
	    }
	    viewHolder = new VHItem(itemView);
	} else if (viewType == 0) {
	    View v = inflater.inflate(R.layout.layout_fast_scroller, parent, false);
	    TextView sectionText = (TextView) v.findViewById(R.id.fastscroller_section_text);
	    ImageView sectionBg = (ImageView) v.findViewById(R.id.fastscroller_section_bg);
	    // The header's section background and text colour come from Common resource ids, resolved
	    // through ContextCompat for this context.
	    sectionBg.setImageDrawable(ContextCompat.getDrawable(context, Common.getFastScrollerBackgroundResource()));
	    sectionText.setTextColor(ContextCompat.getColor(context, Common.getFastScrollerTextColorResource()));
	    viewHolder = new VHHeader(v);
	} else {
	    // no type found matching the inserted type on the adapter
	    // view item
	    Log.v(logTag, "there is no type that matches the type " + viewType
		+ " + make sure your using types correctly");
	    throw new RuntimeException("there is no type that matches the type "
		+ viewType + " + make sure your using types correctly");
	}
	return viewHolder;

    }

    @SuppressLint({ "DefaultLocale", "NewApi" })
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
	if (holder instanceof VHItem) {
	    VHItem viewHolder = (VHItem) holder;

	    try {
		if (isMultiContactMode()) {

		    if (position < getItemCount()) {
			// Multi-contact rows need at least three fields: name, contact id and photo at index
			// 2.
			if (getItem(position).contains("\0")) {
			    String [] data = getItem(position).split("\0");
			    String aitem = data[0];
			    String contactId = data[1];
			    float textSize = (viewHolder.countText != null) ? viewHolder.countText.getTextSize() : Utils
				.dpToPx(18);
			    CharSequence displayName = ContactManager.formatDisplayName(aitem);
			    // The contact id must parse as an integer. A non-numeric id throws and is caught
			    // by the outer handler, so nothing further is bound for that row.
			    int displayId = Integer.valueOf(contactId);

			    // Filter types 0 and 2 look the contact up among device contacts, 1 and 3 among
			    // voopee contacts, and any other type gives null. The result is only logged.
			    ContactInfo deviceContact = (MultiContactView_.getFilterType() == 0
				|| MultiContactView_.getFilterType() == 2 ? ContactManager.getInstance().contactsById
				.get(String.valueOf(displayId))
				: ((MultiContactView_.getFilterType() == 1 || MultiContactView_
				    .getFilterType() == 3) ? ContactManager.getInstance().voopeeContactsById
				    .get(String.valueOf(displayId)) : null));

			    String contactPhoto = data[2];
			    // The sync icon shows when the contact id has an entry in voopeeAccountsById.
			    Boolean isVoopee = ContactManager.getInstance().voopeeAccountsById.get(String.valueOf(displayId)) != null;

			    Log.v(logTag, "info is null? " + (deviceContact == null));

			    viewHolder.selectedBadge.setVisibility(View.GONE);
			    if (viewHolder.syncIcon != null) {

				if (isVoopee) {
				    viewHolder.syncIcon.setVisibility(View.VISIBLE);
				} else {
				    viewHolder.syncIcon.setVisibility(View.GONE);
				}

			    }
			    if (viewHolder.countText != null) {
				viewHolder.countText.setText(displayName);
			    }
			    AvatarManager.setAvatar(viewHolder.avatarView, contactPhoto, String.valueOf(displayId));
			    ContactManager.getInstance().setFavoriteIcon(viewHolder.favoriteIcon, String.valueOf(displayId), null);
			}
		    }

		} else {
		    Log.v(logTag, "contactItem.size()::" + getItemCount() + "viewHolder.contactName::" + ((viewHolder.nameText == null) ? false : true));
		    if (getItemCount() > 0 && position < getItemCount()) {
			// Recipient rows are bound only when split yields more than four fields, since index 4
			// holds the number; indexes 5 and 6 are read as the number type and label.
			if (getItem(position).contains("\0") && getItem(position).split("\0").length > 4) {

			    String [] data = getItem(position).split("\0");

			    String aitem = data[0];
			    float textSize = viewHolder.nameText.getTextSize();

			    CharSequence displayName = ContactManager.formatDisplayName(aitem);
			    String contactId = data[1];
			    String contactNumber = data[4];

			    // The row is greyed and disabled in two cases: when debug mode is off and the
			    // number is the user's own account number, or when the number already belongs to
			    // the current recipient selection's group members.
			    if ((!HalfPriceAndroidClientActivity
				.getInstance()
				.getApplicationContext()
				.getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java",
				    Context.MODE_PRIVATE).getBoolean("isDebugEnabled",
				    false) && StringUtils.toAccountNumber(contactNumber)
				.equals(Common.getInstance().getMyNumber()))
				|| (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
				    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupMembers != null && HalfPriceAndroidClientActivity
				    .getInstance().messagesManager.recipientSelection.groupMembers.contains(StringUtils
				    .toAccountNumber(contactNumber)))) {
				viewHolder.contactLayout.setClickable(true);
				viewHolder.contactLayout.setBackgroundColor(ContextCompat.getColor(context,
				    R.color.voopee_pink_ccc));
				viewHolder.contactLayout.setEnabled(false);
			    } else {
				viewHolder.contactLayout.setEnabled(true);
				viewHolder.contactLayout.setBackgroundColor(ContextCompat.getColor(context,
				    R.color.list_bg));
				viewHolder.contactLayout.setClickable(false);
			    }
			    String normalizedNumber = StringUtils.normalizeNumber(contactNumber);
			    // A literal "null" id gives "-1"; otherwise the photo URI is built from the
			    // numeric contact id under the Contacts content URI.
			    String contactPhotoUri = ((contactId.equals("null")) ? "-1"
				: ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId))
				    .toString());
			    String contactNumType = data[5];
			    String contactNumLabel = data[6];

			    viewHolder.nameText.setText((TextUtils
				.isEmpty(displayName)) ? StringUtils.getString(R.string.no_name) : displayName);
			    viewHolder.numberText.setText((TextUtils
				.isEmpty(contactNumber)) ? StringUtils.getString(R.string.no_name) : contactNumber);

			    try {
				// Numbers that appear in voopeeAccountsByNumber show the voopee label and nothing
				// else.
				if (ContactManager.getInstance().voopeeAccountsByNumber != null
				    && ContactManager.getInstance().voopeeAccountsByNumber.get(normalizedNumber) != null) {
				    viewHolder.labelText.setText(StringUtils
					.getString(R.string.contact_label_voopee).toLowerCase());
				} else {
				    // Label order: the custom label unless it is null or "null", then the platform
				    // label for the numeric type, then "mobile". Example: label "null" with type
				    // "2" shows PhoneUtils.getLabelForType(2) in lower case.
				    viewHolder.labelText.setText((contactNumLabel == null || contactNumLabel
					.equals("null")) ? (contactNumType == null || contactNumType
					.equals("null")) ? StringUtils.getString(R.string.contact_label_mobile).toLowerCase()
					: PhoneUtils.getLabelForType(Integer.valueOf(contactNumType))
					    .toLowerCase() : contactNumLabel);
				}
			    } catch (Exception e) {
				viewHolder.labelText.setText(StringUtils
				    .getString(R.string.contact_label_mobile).toLowerCase());
			    }

			    ContactManager.getInstance().setFavoriteIcon(viewHolder.favoriteIcon, null, normalizedNumber);

			    AvatarManager.setAvatar(viewHolder.avatarView, contactPhotoUri, contactId);

			    // Selection mode hides the label and type texts.
			    if (selectionMode) {
				viewHolder.labelText.setVisibility(View.GONE);
				viewHolder.typeText.setVisibility(View.GONE);
			    } else {
				viewHolder.labelText.setVisibility(View.VISIBLE);
				viewHolder.typeText.setVisibility(View.VISIBLE);
			    }

			    if (badgesEnabled) {
				viewHolder.selectedIcon.setBackgroundDrawable(backgroundDrawable);
				if (selectionMode) {
				    // Selection mode matches the raw number against the static selectedItems.
				    if ((selectedItems != null) && selectedItems.contains(contactNumber)) {
					viewHolder.selectedBadge.setVisibility(View.VISIBLE);
				    } else {
					viewHolder.selectedBadge.setVisibility(View.GONE);
				    }
				} else {
				    // Outside selection mode the badge tracks the shared bubble map, keyed by
				    // normalized number, so a row shows as chosen exactly while its bubble exists.
				    if (MessagesCache.getBubbleViews() != null
					&& MessagesCache.getBubbleViews().containsKey(normalizedNumber)) {
					viewHolder.selectedBadge.setVisibility(View.VISIBLE);
				    } else {
					viewHolder.selectedBadge.setVisibility(View.GONE);
				    }
				}
			    } else {

				viewHolder.selectedBadge.setVisibility(View.GONE);

			    }
			}
		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();

	    }

	    if (viewHolder.contactLayout != null) {

		// A new listener is set on every bind and captures this bind's position.
		viewHolder.contactLayout.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			boolean clickItem = false;
			if (isMultiContactMode()) {
			    MultiContactView_ multiContactView_ = (MultiContactView_) ContactSelectionRecyclerAdapter.this.host;
			    String aitem;
			    // realIndex turns the adapter position into an index into the host adapter's
			    // items, skipping the header.
			    int realIndex = position - 1;
			    if (position >= 0) {
				clickItem = true;
			    } else {
				Log.v(logTag, "onSearchMode::searchText -->" + multiContactView_.searchText);
				clickItem = (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null
				    && !HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView
				    .isIconified()) ? true : false;
			    }
			    if (clickItem) {
				// The row is read from the host view's adapter and not from this one.
				aitem = multiContactView_.adapter.items.get(realIndex);
				if (aitem != null && aitem.contains("\0")) {
				    String displayId = aitem.split("\0")[1];

				    if (ContactManager.getInstance().contactsById.get(displayId) != null) {
					if (ContactManager.getInstance().contactsById.get(displayId).getNumber() != null) {
					    String number = ContactManager.getInstance().contactsById.get(displayId).getNumber();
					    // The first number of a device contact becomes lastAddress before the
					    // profile opens.
					    HalfPriceAndroidClientActivity.getInstance().lastAddress = number;
					}
				    }
				    // The profile is opened through runOnUiThread.
				    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
					new MultiContactView_.ShowContactProfileRunnable(multiContactView_, displayId));

				    HalfPriceAndroidClientActivity.getInstance().initPrefs("FAVORITES");
				}
			    }
			} else {
			    // On the recipient screen a tap toggles the row as a recipient. The header
			    // position is handled only while compose text exists.
			    MessageRecipientSelectionActivity messageRecipientSelectionActivity = (MessageRecipientSelectionActivity) ContactSelectionRecyclerAdapter.this.host;
			    if (position != 0
				|| messageRecipientSelectionActivity.hasComposeText()) {
				messageRecipientSelectionActivity.ignoreScroll = false;
				messageRecipientSelectionActivity.lastScrollIndex = -1;
				// The row comes from the activity's contactAdapter, not necessarily this instance.
				final String aitem = messageRecipientSelectionActivity.contactAdapter.getItem(position);

				Log.v(logTag, "aitem != null::" + (aitem != null));

				Log.v(logTag, "aitem::" + ((aitem != null) ? aitem : ""));
				if (aitem != null && aitem.contains("\0")) {
				    // selectedRecipients works as a toggle: the first tap adds the exact row
				    // string, and a second tap removes it.
				    if (!messageRecipientSelectionActivity.selectedRecipients.contains(aitem)) {
					messageRecipientSelectionActivity.selectedRecipients.add(aitem);
				    } else {
					messageRecipientSelectionActivity.selectedRecipients.remove(aitem);
				    }
				    String displayId = aitem.split("\0")[1];
				    // Requires a ninth field holding a number; a missing or non-numeric value
				    // throws from Long.valueOf, and this listener has no catch.
				    long lastUsed = Long.valueOf(aitem.split("\0")[8]);
				    String displayName = aitem.split("\0")[0];
				    String contactNumber = aitem.split("\0")[4];

				    // An existing bubble for the normalized number means the tap deselects; a
				    // missing bubble means the tap adds the contact.
				    if (MessagesCache.getBubbleViews() != null
					&& MessagesCache.getBubbleViews().containsKey(StringUtils.normalizeNumber(contactNumber))) {

					String normalizedNumber = StringUtils.normalizeNumber(contactNumber);
					// With a null view, cacheView removes the mapping and returns the stored
					// bubble view, which membersContainer.removeView takes off the screen below.
					View bubbleView = ContactSelectionRecyclerAdapter.cacheView(
					    normalizedNumber, displayId, null);
					messageRecipientSelectionActivity.phoneNumberToId.remove(normalizedNumber);
					messageRecipientSelectionActivity.bubbleViews.remove(normalizedNumber);
					messageRecipientSelectionActivity.phoneIdToContactInfo.remove(normalizedNumber);

					// Recipient types 6 and 8 also keep a participant list, toggled off here with
					// the cleaned number.
					if (messageRecipientSelectionActivity.messageRecipientType == 6
					    || messageRecipientSelectionActivity.messageRecipientType == 8) {
					    messageRecipientSelectionActivity.toggleParticipant(
						StringUtils.cleanNumber(contactNumber), false, displayId);
					}
					Log.v(logTag, "phoneIdToNameNumberContactIdMappings::"
					    + messageRecipientSelectionActivity.phoneIdToContactInfo);
					Log.v(logTag, "Message State:: "
					    + messageRecipientSelectionActivity.messageRecipientType);
					messageRecipientSelectionActivity.membersContainer.removeView(bubbleView);

					// The title tracks membersContainer's child count. Share or forward shows the
					// count after the share title. Type 6 with no members shows the group-name
					// title, type 8 shows a fixed title, and every other type shows the count.
					// Example: three bubbles outside share mode and types 6 and 8 give
					// recWithCount2 formatted with 3.
					if (messageRecipientSelectionActivity.isShareOrForwardMessage()) {
					    if (messageRecipientSelectionActivity.membersContainer.getChildCount() > 0) {
						messageRecipientSelectionActivity.toolbar
						    .setTitle(StringUtils.getString(R.string.shareSelectRecipients)
							+ VoopeeApplication
							    .getAppContext()
							    .getString(
								R.string.recWithCount,
								messageRecipientSelectionActivity.membersContainer
								    .getChildCount()));
					    } else {
						messageRecipientSelectionActivity.toolbar
						    .setTitle(StringUtils.getString(R.string.shareSelectRecipients));
					    }

					} else if (messageRecipientSelectionActivity.messageRecipientType == 6) {
					    if (messageRecipientSelectionActivity.membersContainer.getChildCount() <= 0) {
						messageRecipientSelectionActivity.toolbar
						    .setTitle(StringUtils.getString(R.string.titleGroupName2));
					    } else {
						messageRecipientSelectionActivity.toolbar
						    .setTitle((String.format(
							StringUtils.getString(R.string.recWithCount2),
							messageRecipientSelectionActivity.membersContainer
							    .getChildCount())));
					    }
					} else if (messageRecipientSelectionActivity.messageRecipientType == 8) {
					    messageRecipientSelectionActivity.toolbar
						.setTitle(StringUtils.getString(R.string.bssName));
					} else {
					    messageRecipientSelectionActivity.toolbar
						.setTitle(String
						    .format(StringUtils.getString(R.string.recWithCount2),
							messageRecipientSelectionActivity.membersContainer
							    .getChildCount()));
					}

					// When no bubbles remain in the scroll view, the id and contact-info maps are
					// cleared so that stale entries do not carry into the next selection.
					if (messageRecipientSelectionActivity.bubbleScrollView.getChildCount() == 0) {
					    messageRecipientSelectionActivity.phoneNumberToId.clear();
					    messageRecipientSelectionActivity.phoneIdToContactInfo.clear();
					}

					messageRecipientSelectionActivity.updateAttachButtons();

					messageRecipientSelectionActivity.updateHeader();

					// An empty bubble map in the activity also resets the selected rows.
					if (messageRecipientSelectionActivity.bubbleViews.size() == 0) {
					    messageRecipientSelectionActivity.selectedRecipients.clear();
					}

				    } else {
					// addContact is passed the parsed contact id, the name and the raw number.
					messageRecipientSelectionActivity.addContact(Long.valueOf(displayId),
					    displayName, contactNumber);
				    }

				    // The lists are refreshed after a removal, or after an addition while fewer
				    // than 24 recipients are counted; above that the badges are not redrawn.
				    if ((MessagesCache.getBubbleViews() != null && MessagesCache.getBubbleViews()
					.containsKey(StringUtils.normalizeNumber(contactNumber)))
					|| messageRecipientSelectionActivity.getRecipientCount() < 24) {
					Log.v(logTag, "notifyDataSetChanged :: "
					    + messageRecipientSelectionActivity.phoneNumberToId.size());
					messageRecipientSelectionActivity.contactAdapter.notifyDataSetChanged();
					if (messageRecipientSelectionActivity.contactAdapter.peopleAdapter != null) {
					    messageRecipientSelectionActivity.contactAdapter.peopleAdapter.notifyDataSetChanged();
					}
				    }
				}
				// The title update runs again here, so it also covers the add path and header
				// taps.
				if (messageRecipientSelectionActivity.isShareOrForwardMessage()) {
				    if (messageRecipientSelectionActivity.membersContainer.getChildCount() > 0) {
					messageRecipientSelectionActivity.toolbar
					    .setTitle(StringUtils.getString(R.string.shareSelectRecipients)
						+ VoopeeApplication.getAppContext().getString(
						    R.string.recWithCount,
						    messageRecipientSelectionActivity.membersContainer.getChildCount()));
				    } else {
					messageRecipientSelectionActivity.toolbar
					    .setTitle(StringUtils.getString(R.string.shareSelectRecipients));
				    }
				} else if (messageRecipientSelectionActivity.messageRecipientType == 6) {
				    if (messageRecipientSelectionActivity.membersContainer.getChildCount() <= 0) {
					messageRecipientSelectionActivity.toolbar
					    .setTitle(StringUtils.getString(R.string.titleGroupName2));
				    } else {
					messageRecipientSelectionActivity.toolbar
					    .setTitle((String
						.format(StringUtils.getString(R.string.recWithCount2),
						    messageRecipientSelectionActivity.membersContainer
							.getChildCount())));
				    }
				} else if (messageRecipientSelectionActivity.messageRecipientType == 8) {
				    messageRecipientSelectionActivity.toolbar.setTitle(StringUtils
					.getString(R.string.bssName));
				} else {
				    messageRecipientSelectionActivity.toolbar
					.setTitle(String.format(StringUtils.getString(R.string.recWithCount2),
					    messageRecipientSelectionActivity.membersContainer
						.getChildCount()));
				}

				// Invalidating the activity's content view forces a redraw.
				HalfPriceAndroidClientActivity
				    .getInstance()
				    .getWindow()
				    .getDecorView()
				    .findViewById(android.R.id.content)
				    .invalidate();
			    }
			}
		    }
		});
	    }

	    if (viewHolder.contactLayout != null) {
		// Returning false leaves the long press unconsumed.
		viewHolder.contactLayout.setOnLongClickListener(new View.OnLongClickListener() {

		    @SuppressLint("NewApi")
		    @Override
		    public boolean onLongClick(View v) {
			return false;
		    }
		});
	    }

	} else if (holder instanceof VHHeader) {
	    // Stored so that a later loadContactList result can reach this header's nested list.
	    headerHolder = (VHHeader) holder;
	    boolean showEmptyState = false;

	    // The header collapses while a search is in progress: in multi-contact mode when the
	    // search text is non-empty, and on the recipient screen when compose text exists.
	    if (isMultiContactMode()) {

		if (HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null) {
		    MultiContactView_ contactView = HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView;

		    if (contactView.adapter != null && contactView.adapter.getFilter() != null
			&& contactView.searchText.length() > 0) {
			showEmptyState = true;
		    }
		}

	    } else {
		if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
		    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.hasComposeText()) {

		    showEmptyState = true;
		}
	    }

	    if (showEmptyState) {
		RecyclerView.LayoutParams empLayoutPar = (RecyclerView.LayoutParams) headerHolder.contentLayout
		    .getLayoutParams();
		// Height 0 keeps the header at position 0 while hiding it, so position arithmetic
		// elsewhere is unchanged.
		empLayoutPar.height = 0;
		headerHolder.contentLayout.setLayoutParams(empLayoutPar);
	    } else {
		// New wrap-content params undo a previous collapse, since the holder may be rebound after
		// a search ends.
		headerHolder.contentLayout.setLayoutParams(new RecyclerView.LayoutParams(
		    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (isMultiContactMode()) {
		    headerHolder.titleText.setVisibility(View.GONE);
		} else {
		    headerHolder.titleText.setText(StringUtils.getString(R.string.contacts));
		}

		// The empty-state container is made inert.
		headerHolder.emptyLayout.setClickable(false);
		headerHolder.emptyLayout.setFocusable(false);
		headerHolder.emptyLayout.setEnabled(false);

		// The people adapter is notified through runOnUiThread.
		if (peopleAdapter != null) {
		    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    try {
				peopleAdapter.notifyDataSetChanged();
			    } catch (Exception e) {
			    }
			}
		    });
		}

		// The flag on the holder stops a rebind from stacking another scroll listener on the same
		// nested list.
		if (!headerHolder.scrollListenerAdded) {
		headerHolder.scrollListenerAdded = true;
		headerHolder.recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Only the settling state, a fling, hides the keyboard and marks scrolling; any other
			// state, including dragging and idle, clears the flag.
			if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
			    Common.getInstance().hideSoftKeyboard(HalfPriceAndroidClientActivity.getInstance());
			    VoopeeApplication.scrollWatcher.setScrolling(true);
			} else {
			    VoopeeApplication.scrollWatcher.setScrolling(false);
			}
		    }

		    @Override
		    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		    }
		});
		}
	    }
	}

    }

    /**
     * Same toggle as cacheView, under another name.
     */
    public static View toggleSelection(String contactNumber, String contactId, View view) {
	return cacheView(contactNumber, contactId, view);
    }

    /**
     * Toggles a number in the shared bubble map and returns the removed view when a removal
     * happens. It returns null on an add, or when no map exists.
     */
    public static View cacheView(String contactNumber, String contactId, View view) {

	if (MessagesCache.getBubbleViews() != null) {
	    // An add needs both an absent key and a non-null view, and it lowers the contact's
	    // unchecked count by one.
	    if (!MessagesCache.getBubbleViews().containsKey(contactNumber) && view != null) {
		MessagesCache.getBubbleViews().put(contactNumber, view);
		updateUncheckedCount(contactId, true);
	    } else {
		View viewRemoved = MessagesCache.getBubbleViews().get(contactNumber);
		MessagesCache.getBubbleViews().remove(contactNumber);
		updateUncheckedCount(contactId, false);
		return viewRemoved;
	    }
	}
	return null;
    }

    /**
     * subtract true lowers the contact's count by one and false raises it. Contacts without a
     * count are left alone, and the people list is notified after each stored change.
     */
    private static void updateUncheckedCount(String contactId, boolean subtract) {
	MessagesCache messagesCache = MessagesCache.getInstance();
	if (messagesCache.uncheckedCountByContactId != null) {
	    if (messagesCache.uncheckedCountByContactId.get(contactId) != null) {
		int numberLeft = messagesCache.uncheckedCountByContactId.get(contactId);
		if (subtract) {
		    numberLeft--;
		} else {
		    numberLeft++;
		}
		// A result below zero is dropped. Example: a count of 0 with subtract stays 0, while 2
		// with subtract becomes 1.
		if (numberLeft >= 0) {

		    Log.v(logTag, "updateUncheckedCount of " + contactId + " to ---> " + numberLeft);
		    messagesCache.uncheckedCountByContactId.put(contactId, numberLeft);

		    // Dereferences MessageRecipientSelectionActivity.getInstance() without a check, so the
		    // activity instance must exist whenever a count changes.
		    if (MessageRecipientSelectionActivity.getInstance().contactAdapter != null
			&& MessageRecipientSelectionActivity.getInstance().contactAdapter.peopleAdapter != null) {
			try {
			    MessageRecipientSelectionActivity.getInstance().contactAdapter.peopleAdapter
				.notifyDataSetChanged();
			} catch (Exception e) {
			}
		    }
		}
	    }
	}
    }

    /**
     * Replaces the row list. Outside page 1 it also rebuilds the id lists that MessagesCache
     * exposes.
     */
    public final void setItems(List<String> items) {
	// A reference check, not an equality check: passing the current list object does nothing, not
	// even a cache rebuild.
	if (items != this.items) {
	    this.items = items;

	    if (HalfPriceAndroidClientActivity.getInstance().currentPage != 1) {

		// Fresh lists are assigned before the loop, so a row that fails part way leaves the caches
		// holding only the rows before it.
		messagesCache.contactIds = new ArrayList<String>();
		messagesCache.compoundContactIds = new ArrayList<String>();

		try {
		    for (String item : items) {
			String contactNumber = item.split("\0")[4];
			String contactId = item.split("\0")[1];

			contactNumber = StringUtils
			    .cleanNumber(StringUtils.normalizeNumber(contactNumber.replaceAll("\\s+", "")));

			// Each compound entry is the contact id, "\0", and the number with whitespace removed,
			// normalized and then cleaned, so two numbers of one contact give distinct entries.
			String compoundContactId = contactId + "\0" + contactNumber;
			messagesCache.compoundContactIds.add(compoundContactId);
			messagesCache.contactIds.add(contactId);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * True on page 1, or when the host is a MultiContactView_; most branches in this class depend
     * on it.
     */
    private boolean isMultiContactMode() {
	return HalfPriceAndroidClientActivity.getInstance().currentPage == 1
	    || (host != null && host instanceof MultiContactView_);
    }

    /**
     * Static synchronized, so calls from any adapter serialize on the class lock. Finds every
     * number of one contact and records single-number and count data in MessagesCache.
     */
    static synchronized void loadNumbersForContact(ContactSelectionRecyclerAdapter mListAdapter, String contactId) {

	// The adapter's scratch lists are replaced on each call, so they describe only the latest
	// contact.
	mListAdapter.contactNumbers = new LinkedList<String>();

	mListAdapter.voopeeNumbers = new LinkedList<String>();

	// Scans every known number for a matching contact id; the cost grows with the size of
	// contactsByNumber.
	for (ContactInfo contactInfo : ContactManager.getInstance().contactsByNumber.values()) {
	    if (contactInfo.getContactId() != null && contactInfo.getContactId().equals(contactId)) {

		final String contactNumber = StringUtils.cleanNumber(contactInfo.getNumber());
		String numberLabel = contactInfo.getNumberLabel();
		if (!mListAdapter.contactNumbers.contains(PhoneUtils.formatPhoneNumber(contactNumber))) {

		    // Numbers labelled "Voopee" are not listed as contact numbers themselves, though they
		    // still take part in the mapped-number lookup below.
		    if (numberLabel == null || (numberLabel != null && !numberLabel.equals("Voopee"))) {

			mListAdapter.contactNumbers.add(PhoneUtils.formatPhoneNumber(contactNumber));
		    }

		    // The lookup is keyed by normalized number. A mapped number is added to both lists
		    // once each, the contact list in formatted form.
		    if (ContactManager.getInstance().voopeeNumbersByNumber.get(StringUtils.normalizeNumber(contactNumber)) != null) {
			String voopeeNumber = ContactManager.getInstance().voopeeNumbersByNumber.get(
			    StringUtils.normalizeNumber(contactNumber));

			if (!mListAdapter.voopeeNumbers.contains(StringUtils.cleanNumber(voopeeNumber))) {
			    mListAdapter.voopeeNumbers.add(StringUtils.cleanNumber(voopeeNumber));
			}

			if (!mListAdapter.contactNumbers.contains(PhoneUtils.formatPhoneNumber(StringUtils
			    .cleanNumber(voopeeNumber)))) {
			    mListAdapter.contactNumbers.add(PhoneUtils.formatPhoneNumber(StringUtils
				.cleanNumber(voopeeNumber)));
			}
		    }
		}

	    }
	}

	// fall back to the contacts provider when no known number was found
	String voopeeLabel = "Voopee";
	// The contacts provider is queried only when the in-memory scan found no number.
	if (mListAdapter.contactNumbers.size() == 0) {
	    Cursor cursor = VoopeeApplication
		.getAppContext()
		.getContentResolver()
		.query(ContactsContract.Data.CONTENT_URI,
		    NCEContactsDBModel.NCEPhoneDBModel.phoneProjection,
		    "CAST (contact_id AS TEXT) = ? AND mimetype = ?", new String[] { contactId,
			ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
	    try {
		if (cursor != null) {

		    while (cursor.moveToNext()) {

			// Projection column 1 is read as the number and column 4 as the label.
			String contactNumber = StringUtils.cleanNumber(cursor.getString(1));
			String numLabel = cursor.getString(4);
			// The label check is part of the add condition, so a labelled row skips the
			// mapped-number lookup as well.
			if (!mListAdapter.contactNumbers.contains(PhoneUtils.formatPhoneNumber(contactNumber))
			    && (numLabel == null || (numLabel != null && !numLabel.equals(voopeeLabel)))) {
			    mListAdapter.contactNumbers.add(PhoneUtils.formatPhoneNumber(contactNumber));

			    if (ContactManager.getInstance().voopeeNumbersByNumber.get(StringUtils.normalizeNumber(contactNumber)) != null) {
				String voopeeNumber = ContactManager.getInstance().voopeeNumbersByNumber
				    .get(StringUtils.normalizeNumber(contactNumber));
				if (!mListAdapter.voopeeNumbers.contains(StringUtils.cleanNumber(voopeeNumber))) {
				    mListAdapter.voopeeNumbers.add(StringUtils.cleanNumber(voopeeNumber));
				}

				if (!mListAdapter.contactNumbers.contains(PhoneUtils.formatPhoneNumber(StringUtils
				    .cleanNumber(voopeeNumber)))) {
				    Log.v(logTag, "pasok! iadd na si " + StringUtils.cleanNumber(voopeeNumber));
				    mListAdapter.contactNumbers.add(PhoneUtils.formatPhoneNumber(StringUtils
					.cleanNumber(voopeeNumber)));
				}
			    }
			}

		    }
		}
	    } finally {
		// The cursor is closed in finally, so a failure while reading still releases it.
		if (cursor != null) {
		    cursor.close();
		}
	    }
	}

	// The four cache maps are created on first use as ConcurrentHashMaps.
	if (mListAdapter.messagesCache.uncheckedCountByContactId == null) {

	    mListAdapter.messagesCache.uncheckedCountByContactId = new ConcurrentHashMap<String, Integer>();
	}
	if (mListAdapter.messagesCache.getNumberCountByContactId() == null) {

	    mListAdapter.messagesCache.numberCountByContactId = new ConcurrentHashMap<String, Integer>();
	}
	if (mListAdapter.messagesCache.numberByContactId == null) {

	    mListAdapter.messagesCache.numberByContactId = new ConcurrentHashMap<String, String>();
	}
	if (mListAdapter.messagesCache.voopeeNumberByContactId == null) {

	    mListAdapter.messagesCache.voopeeNumberByContactId = new ConcurrentHashMap<String, String>();
	}

	// A single-number cache entry is written only when exactly one number was found; otherwise an
	// earlier entry for this id is kept.
	if (mListAdapter.contactNumbers.size() == 1) {
	    try {
		mListAdapter.messagesCache.numberByContactId.put(contactId,

		(mListAdapter.contactNumbers.size() == 1 ? mListAdapter.contactNumbers.get(0) : ""));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	// Exactly one mapped number is cached. Zero or several clear any earlier entry, so stale
	// single numbers are not reused.
	if (mListAdapter.voopeeNumbers.size() == 1) {
	    Log.v(logTag, "voopeeNum.size() == 1 " + "voopeeNum.get(0)::"
		+ (mListAdapter.voopeeNumbers.size() == 1 ? mListAdapter.voopeeNumbers.get(0) : ""));
	    if (contactId != null) {
		try {
		    mListAdapter.messagesCache.voopeeNumberByContactId
			.put(contactId,

			(mListAdapter.voopeeNumbers.size() == 1 ? mListAdapter.voopeeNumbers
			    .get(0) : ""));
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    } else {
		// A null contact id returns early and skips the count update below.
		return;
	    }
	} else {
	    mListAdapter.messagesCache.voopeeNumberByContactId.remove(contactId);
	}

	if (mListAdapter.messagesCache.getNumberCountByContactId() != null && mListAdapter.messagesCache.uncheckedCountByContactId != null) {

	    // Counts are seeded when no bubbles exist yet. Otherwise they are seeded only for
	    // recipient types 6 or 8, where several numbers of one contact may be picked.
	    boolean FOR_CONTACT_SEARCH = MessagesCache.getBubbleViews() != null
		&& mListAdapter.messagesCache.uncheckedCountByContactId != null && mListAdapter.messagesCache.getNumberCountByContactId() != null
		&& MessagesCache.getBubbleViews().size() == 0;

	    boolean FOR_MULTIPLE_RECIPIENT = !FOR_CONTACT_SEARCH
		&& mListAdapter.messagesCache.uncheckedCountByContactId != null
		&& mListAdapter.messagesCache.getNumberCountByContactId() != null
		&& MessageRecipientSelectionActivity.getInstance() != null
		&& (MessageRecipientSelectionActivity.getInstance().messageRecipientType == 6
		|| HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 8);

	    if (FOR_CONTACT_SEARCH || FOR_MULTIPLE_RECIPIENT) {
		Log.v(logTag, "adding in uncheckedCountByContactIdMap:: " + contactId + "--> "
		    + mListAdapter.contactNumbers.size());
		Log.v(logTag, "adding in numberCountByContactIdMap:: " + contactId + "--> "
		    + mListAdapter.contactNumbers.size());
		// Both maps get the number of contact numbers. Example: a contact with two numbers and no
		// bubbles gets 2 in each, and picking one number through cacheView lowers the unchecked
		// count to 1.
		mListAdapter.messagesCache.uncheckedCountByContactId.put(contactId, mListAdapter.contactNumbers.size());
		mListAdapter.messagesCache.getNumberCountByContactId().put(contactId, mListAdapter.contactNumbers.size());
	    }
	}
    }

    @Override
    public int getItemCount() {
	// An empty or null list gives 0, so the header is not shown either. Otherwise the header adds
	// one: five rows give a count of 6.
	return (items != null && !items.isEmpty()) ? (items.size() + 1) : 0;
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    class VHItem extends RecyclerView.ViewHolder {
	RelativeLayout contactLayout;
	TextView nameText, labelText, numberText, typeText, countText;
	LinearLayout selectedBadge;
	ImageView selectedIcon, avatarView, favoriteIcon, syncIcon;

	public VHItem(View v) {
	    super(v);
	    // The row container id differs between the two layouts; all other views are looked up by
	    // shared ids, and lookups the layout lacks stay null.
	    if (isMultiContactMode()) {
		contactLayout = (RelativeLayout) v.findViewById(R.id.contact_list_container);
	    } else {
		contactLayout = (RelativeLayout) v.findViewById(R.id.contacts_list_item_container);
	    }
	    nameText = (TextView) v.findViewById(R.id.contact_list_name);
	    labelText = (TextView) v.findViewById(R.id.contact_list_number_label);
	    numberText = (TextView) v.findViewById(R.id.contact_list_number);
	    typeText = (TextView) v.findViewById(R.id.contact_list_number_type);

	    selectedBadge = (LinearLayout) v.findViewById(R.id.contact_list_selected_badge_layout);
	    selectedIcon = (ImageView) v.findViewById(R.id.contact_list_selected_badge_image);

	    countText = (TextView) v.findViewById(R.id.contact_list_count);
	    avatarView = (ImageView) v.findViewById(R.id.contact_list_photo);
	    favoriteIcon = (ImageView) v.findViewById(R.id.contact_list_favorite);
	    syncIcon = (ImageView) v.findViewById(R.id.my_contact_sync_icon);

	}
    }

    class VHHeader extends RecyclerView.ViewHolder {
	LinearLayout emptyLayout, contentLayout;
	TextView titleText;
	RecyclerView recycler;
	/**
	 * Set the first time a scroll listener is added to this holder's nested list.
	 */
	boolean scrollListenerAdded;

	public VHHeader(View inflate) {
	    super(inflate);
	    emptyLayout = (LinearLayout) inflate.findViewById(R.id.empty_state_container);
	    contentLayout = (LinearLayout) inflate.findViewById(R.id.contact_selected_container);
	    titleText = (TextView) inflate.findViewById(R.id.drawer_list_item_text);
	    recycler = (RecyclerView) inflate.findViewById(R.id.recycler_view);
	}
    }

    @Override
    public final long getHeaderId(int position) {
	long id = -1;
	String item = getItem(position);
	if (!TextUtils.isEmpty(item) && item.length() > 1) {
	    id = Character.isLetter(item.charAt(0)) ? Character.toUpperCase(item.charAt(0))
		: getItem(1).charAt(0);
	}
	return id;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
	final View v = LayoutInflater.from(parent.getContext()).inflate(
	    R.layout.contacts_list_item_header, parent, false);
	return new RecyclerView.ViewHolder(v) {
	};
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
	final TextView headerText = ((TextView) viewholder.itemView);
	// Letter rows show their upper-cased first letter, and every other row shows "#".
	if (!TextUtils.isEmpty(getItem(position)) && Character.isLetter(getItem(position).charAt(0))) {
	    headerText.setText(String.valueOf((getItem(position)).charAt(0)).toUpperCase());
	} else {
	    headerText.setText("#");
	}
	Log.v(logTag, "onBindHeaderViewHolder:: " + headerText.getText());
	headerText.setTextColor(Common.getInstance().getHeaderTextColor());
	headerText.setTypeface(null, Typeface.BOLD);
	headerText.setBackgroundResource(R.drawable.contact_header_bg);
    }

    @Override
    public Filter getFilter() {
	return filter;
    }

    @Override
    public final String getBubbleText(int pos) {
	String alphabet = "#";
	if ((getItem(pos)).contains("\0")) {
	    alphabet = Character.isLetter(getItem(pos).charAt(0)) ? Character.toString((getItem(pos)).split("\0")[0]
		.toUpperCase().charAt(0)) : "#";
	}

	return alphabet;
    }

    /**
     * Synchronized on the adapter. Reloads the unfiltered rows for the current screen and leaves
     * the rows alone while a search is showing results.
     */
    public final synchronized void reloadContacts() {
	List<String> result_list = Collections.synchronizedList(new ArrayList<String>());
	if (isMultiContactMode()) {
	    // In multi-contact mode rows reload only when the view is not updating and the toolbar
	    // search is empty, so filter results are not overwritten.
	    if (!MultiContactView_.isUpdating
		&& (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView == null || TextUtils
		.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery().toString()))) {
		if (MultiContactView_.getFilterType() == 0) {
		    result_list = ContactManager.getInstance().getAllNumbersList();
		} else if (MultiContactView_.getFilterType() == 1) {
		    result_list = ContactManager.getInstance().getVoopeeOnlyList();
		} else if (MultiContactView_.getFilterType() == 2) {
		    result_list = ContactManager.getInstance().getFavoritesList();
		} else if (MultiContactView_.getFilterType() == 3) {
		    result_list = ContactManager.getInstance().getAllVoopeeList();
		}
		// A null list from ContactManager becomes an empty list, so that getItemCount returns 0.
		result_list = (result_list == null) ? Collections
		    .synchronizedList(new ArrayList<String>()) : result_list;
		setItems(result_list);
	    }
	    if ((HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null)
		&& !MultiContactView_.isUpdating) {
		HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.refreshContactList();
	    }
	    // notifyDataSetChanged runs on every call in multi-contact mode, even when no new list was
	    // set.
	    notifyDataSetChanged();
	} else if (!MultiContactView_.isUpdating) {
	    // Source selection here is the same as ItemFilter's recipient branch: favourites in
	    // selection mode 0, the group's members for type 7, and the all-voopee list otherwise.
	    if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.currentSearchText)) {
		if (MessageRecipientSelectionActivity.getInstance() != null
		    && MessageRecipientSelectionActivity.getInstance().getSelectionMode() == 0) {
		    result_list = ContactManager.getInstance().getFavoritesList();
		} else if (MessageRecipientSelectionActivity.getInstance() != null
		    && (MessageRecipientSelectionActivity.getInstance().messageRecipientType == 6 || HalfPriceAndroidClientActivity
		    .getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {
		    result_list = ContactManager.getInstance().getAllVoopeeList();
		} else if (MessageRecipientSelectionActivity.getInstance() != null
		    && MessageRecipientSelectionActivity.getInstance().messageRecipientType == 7) {
		    result_list = ContactManager.getInstance().getGroupMemberList(
			MessageRecipientSelectionActivity.getInstance().groupMembers);
		} else {
		    result_list = ContactManager.getInstance().getAllVoopeeList();
		}

		result_list = (result_list == null) ? Collections
		    .synchronizedList(new ArrayList<String>()) : result_list;

		// refresh runs before setItems below.
		HalfPriceAndroidClientActivity.getInstance().messagesManager.refresh();

		// The search text is checked again before setItems, after the messages manager has refreshed.
		if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.currentSearchText)) {
		    Log.v(logTag,
			"done updating mOriginalValues of new message selection... " + result_list.size());
		    setItems(result_list);
		}

		// The progress indicator is hidden and the empty state updated even when the search text
		// blocked setItems.
		if (MessageRecipientSelectionActivity.getInstance() != null) {
		    MessageRecipientSelectionActivity.getInstance().hideProgress();
		    MessageRecipientSelectionActivity.getInstance().updateEmptyState();
		}
	    }
	    notifyDataSetChanged();
	}
    }

    /** Reloads the rows and the favourites and frequents above them. */
    public final void refresh() {
	// The rows reload synchronously, and the favourites and frequents then reload on the
	// background thread.
	reloadContacts();
	loadContactList();
    }

    /** Shows the given rows. */
    public final void setEntries(List<String> entries) {
	setItems(entries);
	notifyDataSetChanged();
    }

    /** The rows are loaded: shows them. */
    public final void notifyLoadComplete() {
	notifyDataSetChanged();
    }

    /**
     * Builds the favourites and frequents list on a new thread and then applies it to the header's
     * nested list on the UI thread.
     */
    public final synchronized void loadContactList() {

	// The previous loader is interrupted. It stops only at its interrupt checks; otherwise it runs
	// on and may still post its own result.
	if (loadThread != null) {
	    loadThread.interrupt();
	}
	loadThread = new Thread(new Runnable() {
	    @Override
	    public void run() {

		// Thread.interrupted also clears the flag, so each check sees only interrupts since the
		// last check.
		if (Thread.interrupted()) {
		    return;
		}

		final List<String> frequentItems = Collections.synchronizedList(new ArrayList<String>());

		// The frequents cursor has the number at column 0 and the contact id at column 1.
		Cursor cursorFrequents = Frequents.getFrequents("number,contact_id");

		String contactId = null;

		if (cursorFrequents != null && cursorFrequents.moveToFirst()) {
		    Log.v(logTag, "frequents count:: " + cursorFrequents.getCount());

		    List<String> frequentIds = Collections.synchronizedList(new ArrayList<String>());
		    int frequentCount = cursorFrequents.getCount();
		    // The loop counts cursor rows and advances the cursor by hand; the break at 12
		    // collected entries can end it early.
		    for (int i = 0; i < frequentCount; i++) {
			if (Thread.interrupted()) {
			    cursorFrequents.close();
			    return;
			}

			final String frequentNumber = cursorFrequents.getString(0);
			contactId = cursorFrequents.getString(1);

			// The contact is looked up by number first and then by id.
			ContactInfo deviceContact = ContactManager.getInstance().contactsByNumber.get(frequentNumber);
			if (deviceContact == null) {
			    deviceContact = ContactManager.getInstance().contactsById.get(contactId);
			    if (deviceContact == null) {
				// the frequent entry no longer matches a known contact
				Frequents.remove(contactId);
				// The cursor is advanced here because continue skips the moveToNext at the end of
				// the loop.
				cursorFrequents.moveToNext();
				continue;
			    }
			}

			if (deviceContact != null) {
			    // The resolved contact's id replaces the cursor's id, so items and dedupe use the
			    // current id.
			    contactId = deviceContact.getContactId();
			}
			CharSequence displayName = deviceContact.getDisplayName();
			// An empty id, or one containing "null", becomes -1; otherwise Long.valueOf needs a
			// numeric id.
			String contactPhotoUri = ContentUris.withAppendedId(
			    ContactsContract.Contacts.CONTENT_URI,
			    Long.valueOf((TextUtils.isEmpty(contactId) || contactId.contains("null")) ? "-1" : contactId))
			    .toString();

			// A missing or literal "null" name falls back to the contact's number.
			if (displayName == null || (displayName != null && displayName.equals("null"))) {

			    displayName = deviceContact.getNumber();
			}
			// Frequent rows have five fields: "FR", name, id or -1, photo URI and number,
			// separated by "\0".
			StringBuilder contactItem = new StringBuilder("FR" + "\0" + displayName
			    + "\0" + ((contactId == null || contactId.equals("null")) ? "-1"
			    : contactId) + "\0" + contactPhotoUri + "\0" + frequentNumber);

			String contactItemString = contactItem.toString();

			// A row is added once per contact id, and only with a real id.
			if (!frequentItems.contains(contactItemString)
			    && !frequentIds.contains(contactId) && contactId != null
			    && !contactId.equals("null")) {

			    // Contacts that are already favourites are left out of frequents, so the same
			    // person does not appear twice.
			    if (ContactManager.getInstance().favoritesById.get(contactId) == null) {
				// A narrower rule applies on page 1 with filter type 1 or 3, and on page 3 in
				// selection mode 1. There a frequent needs a voopee contact, plus either
				// membership in the type-7 group selection or a recipient type other than 7.
				if (((HalfPriceAndroidClientActivity.getInstance().currentPage == 1 && (MultiContactView_
				    .getFilterType() == 1 || MultiContactView_.getFilterType() == 3)) ||
				    (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && MessageRecipientSelectionActivity
					.getSelectionMode() == 1))) {
				    if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null
					&& HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
					&& ContactManager.getInstance().voopeeContactsById.get(contactId) != null) {
					boolean isGroupType = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 7;
					if ((isGroupType

					&& HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds != null
					    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds
						.contains(contactId)

					    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupMembers != null && HalfPriceAndroidClientActivity
					    .getInstance().messagesManager.recipientSelection.groupMembers.contains(frequentNumber))) {

					    frequentIds.add(contactId);
					    frequentItems.add(contactItemString);
					    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

						// On page 3 each accepted contact also has its numbers loaded, seeding the
						// unchecked counts before any bubble is added.
						ContactSelectionRecyclerAdapter.loadNumbersForContact(
						    ContactSelectionRecyclerAdapter.this,
						    contactId != null
							&& !contactId.equals("null") ? contactId
							: "-1");
					    }
					} else if ((HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType != 6
					    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType != 7)
					    || (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 6 || HalfPriceAndroidClientActivity
					    .getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {
					    // Accepted when the type is neither 6 nor 7, or when it is 6 or 8; in
					    // practice every recipient type except 7.
					    frequentIds.add(contactId);
					    frequentItems.add(contactItemString);
					    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

						ContactSelectionRecyclerAdapter.loadNumbersForContact(
						    ContactSelectionRecyclerAdapter.this,
						    contactId.equals("null") ? "-1" : contactId);
					    }
					}
				    }
				} else {

				    // Outside the narrow page-and-mode cases, every frequent passing the id checks
				    // is accepted.
				    frequentIds.add(contactId);
				    frequentItems.add(contactItemString);
				    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

					ContactSelectionRecyclerAdapter.loadNumbersForContact(
					    ContactSelectionRecyclerAdapter.this,
					    contactId.equals("null") ? "-1" : contactId);
				    }
				}
			    }
			}
			// Collection stops at 12 entries, counting only accepted rows; skipped rows do not
			// count.
			if (frequentItems.size() == 12) {
			    break;
			}
			cursorFrequents.moveToNext();
		    }
		    // In multi-contact mode an empty string is added once as a separator row after the
		    // frequents.
		    if ((frequentItems.size() > 0) && !frequentItems.contains("")) {
			if (isMultiContactMode()) {

			    frequentItems.add("");
			}
		    }
		}
		if (cursorFrequents != null) {
		    cursorFrequents.close();
		}
		// Favourite rows have four fields: "FA", name, id or -1, and photo URI.
		final List<String> listFaves = Collections.synchronizedList(new ArrayList<String>());

		if (ContactManager.getInstance().favoritesById.size() > 0) {

		    // The map is changed while its entries are being iterated below.
		    for (Map.Entry<String, ContactInfo> voopeeAccount : ContactManager.getInstance().favoritesById.entrySet()) {
			final String voopeeId = voopeeAccount.getKey();
			ContactInfo deviceContact = ContactManager.getInstance().contactsById.get(voopeeId);
			final String norPhone = StringUtils.normalizeNumber(voopeeAccount.getValue().getNumber());
			if (deviceContact == null) {

			    // re-key the favorite by the contact id of its number, if still known
			    ContactManager.getInstance().favoritesById.remove(voopeeId);
			    // A favourite whose id is gone is re-keyed under the id of the contact that now
			    // holds its normalized number; without such a contact the favourite is dropped.
			    if (norPhone != null) {
				deviceContact = ContactManager.getInstance().contactsByNumber.get(norPhone);
				if (deviceContact != null) {
				    ContactManager.getInstance().favoritesById.put(deviceContact.getContactId(), deviceContact);
				}
			    }

			}
			if (deviceContact != null) {
			    // Interruption is checked only for favourites that resolved to a contact.
			    if (Thread.interrupted()) {

				return;
			    }
			    CharSequence displayName = deviceContact.getDisplayName();
			    String displayId = deviceContact.getContactId();

			    String contactPhotoUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,
				Long.valueOf((TextUtils.isEmpty(displayId) || displayId.equals("null")) ? "-1" : displayId)).toString();

			    if (displayName == null || (displayName != null && displayName.equals("null"))) {

				displayName = deviceContact.getNumber();
			    }

			    StringBuilder contactItem = new StringBuilder("FA" + "\0"
				+ displayName + "\0"
				+ ((displayId == null || displayId.equals("null")) ? "-1" : displayId)
				+ "\0" + contactPhotoUri);

			    final String contactItemString = contactItem.toString();
			    if (!listFaves.contains(contactItemString) && displayId != null
				&& !displayId.equals("null")) {
				// The same narrow page-and-mode rule as for frequents applies, checked against the
				// favourite's normalized number.
				if (((HalfPriceAndroidClientActivity.getInstance().currentPage == 1 && (MultiContactView_
				    .getFilterType() == 1 || MultiContactView_.getFilterType() == 3)) ||
				    (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && MessageRecipientSelectionActivity
					.getSelectionMode() == 1))) {

				    if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null
					&& HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
					&& ContactManager.getInstance().voopeeContactsById.get(displayId) != null) {
					boolean isGroupType = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 7;
					if ((isGroupType

					&& HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds != null
					    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds
						.contains(displayId)

					    && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupMembers != null && HalfPriceAndroidClientActivity
					    .getInstance().messagesManager.recipientSelection.groupMembers.contains(norPhone))) {

					    listFaves.add(contactItemString);
					    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

						ContactSelectionRecyclerAdapter.loadNumbersForContact(
						    ContactSelectionRecyclerAdapter.this,
						    displayId.equals("null") ? "-1" : displayId);
					    }
					} else if ((HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType != 6 && HalfPriceAndroidClientActivity
					    .getInstance().messagesManager.recipientSelection.messageRecipientType != 7)
					    || (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.messageRecipientType == 6 || HalfPriceAndroidClientActivity
					    .getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {
					    listFaves.add(contactItemString);
					    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

						ContactSelectionRecyclerAdapter.loadNumbersForContact(
						    ContactSelectionRecyclerAdapter.this,
						    displayId.equals("null") ? "-1" : displayId);
					    }
					}
				    }
				} else {

				    listFaves.add(contactItemString);
				    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
					final String contactIdFinal = displayId;

					ContactSelectionRecyclerAdapter.loadNumbersForContact(
					    ContactSelectionRecyclerAdapter.this, contactIdFinal);

				    }
				}
			    }
			}
		    }
		    // Every favourite row starts with "FA\0", so the case-insensitive sort orders them by
		    // display name.
		    try {
			Collections.sort(listFaves, String.CASE_INSENSITIVE_ORDER);
		    } catch (Exception e) {
			e.printStackTrace();
		    }

		} else if ((frequentItems.size() > 0) && (isMultiContactMode())) {
		    // With no favourites but some frequents, multi-contact mode puts an "add_faves"
		    // placeholder first.
		    listFaves.add(0, "add_faves");
		}
		// The UI step reads the final lists and touches views, so it is posted to the main thread.
		HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			if (Thread.interrupted()) {
			    return;
			}
			// listFinal starts empty, so each containsAll check fails unless the source list is
			// empty. The result is favourites followed by frequents, including any placeholder or
			// separator.
			List<String> listFinal = Collections.synchronizedList(new ArrayList<String>());
			if (!listFinal.containsAll(listFaves)) {
			    listFinal.addAll(listFaves);
			}
			if (!listFinal.containsAll(frequentItems)) {
			    listFinal.addAll(frequentItems);
			}

			if (peopleAdapter == null) {
			    peopleAdapter = new MyPeopleAdapter(HalfPriceAndroidClientActivity.getInstance());
			}
			if (headerHolder != null) {

			    if (headerHolder.recycler.getAdapter() == null) {
				headerHolder.recycler.setAdapter(peopleAdapter);
			    }
			}
			// pendingPosition 0 marks real favourites at the top, and -1 marks none or only the
			// placeholder.
			if ((listFaves.size() > 0) && !listFaves.contains("add_faves")) {
			    peopleAdapter.pendingPosition = 0;
			} else {
			    peopleAdapter.pendingPosition = -1;
			}
			// selectedPosition is where the frequents begin. Example: three favourites and two
			// frequents give five entries and selectedPosition 3.
			if (frequentItems.size() > 0) {
			    peopleAdapter.selectedPosition = listFaves.size();
			} else {
			    peopleAdapter.selectedPosition = -1;
			}

			// The adapter's list is replaced only when its contents differ.
			if (peopleAdapter.items == null || !listFinal.equals(peopleAdapter.items)) {
			    peopleAdapter.items = listFinal;
			}

			// The notify is posted again as a separate runnable and runs after this one finishes.
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				try {
				    peopleAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			    }
			});
			Log.v(logTag, "listFinal:: " + listFinal);
			if (headerHolder != null)
			if (headerHolder.recycler != null) {
			    // The empty and nested layouts switch only when the current visibility is the
			    // opposite one, so repeated results do not toggle them.
			    if (listFinal.size() > 0) {
				headerHolder.contentLayout.setVisibility(View.VISIBLE);
				if (headerHolder.emptyLayout.getVisibility() == View.VISIBLE) {
				    headerHolder.emptyLayout.setVisibility(View.GONE);
				    headerHolder.recycler.setVisibility(View.VISIBLE);
				}

			    } else {
				// The content layout stays visible either way; only its inner views swap.
				headerHolder.contentLayout.setVisibility(View.VISIBLE);
				if (headerHolder.emptyLayout.getVisibility() == View.GONE) {
				    headerHolder.emptyLayout.setVisibility(View.VISIBLE);
				    headerHolder.recycler.setVisibility(View.GONE);
				}
			    }
			}
		    }
		});
	    }
	});

	// The loader thread is started only after the loadThread field holds it, so the next call can
	// interrupt it.
	loadThread.start();
    }
}
