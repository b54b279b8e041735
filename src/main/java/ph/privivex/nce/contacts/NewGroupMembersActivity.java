/*
 * Lets the user pick members for a group from the favorites contacts list. A loader queries the
 * favorites, filtered by the text in the search box, into a ListView. Tapping a row adds a
 * removable bubble for that contact to a horizontal strip, and any preselected ids passed in the
 * "selections" extra become bubbles when the activity starts. Three maps keyed by the contact id
 * string track the bubbles, and bubbleData's keys are what the done button returns in the
 * "selections" result extra.
 */
package ph.privivex.nce.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.commons.ui.view.OnSelectionCountChangeListener;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.contacts.adapters.ContactSelectionCursorAdapter;
import ph.privivex.nce.customviews.OptimizedImageButton;
import ph.privivex.nce.database.model.NCEContactsDBModel.NCEFavoritesDBModel;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ContactsInputFilter;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class NewGroupMembersActivity extends NCEBaseActivity implements LoaderManager.LoaderCallbacks, TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, OnSelectionCountChangeListener {

    /**
     * Private and set only in onCreate, so getInstance returns the most recently created instance,
     * or null before any has been created.
     */
    private static NewGroupMembersActivity instance;
    private static final String TAG = NewGroupMembersActivity.class.getSimpleName();

	private ProgressBar progressBar;
	private View backButton;
	private View doneButton;
	private OptimizedImageButton clearButton;
	private TextView titleView;
	private ListView contactList;
    LinearLayout bubbleContainer;
    HorizontalScrollView bubbleScroller;
	private EditText searchInput;
	private String searchKeyword = "";
	private final String placeholder = "";
    /**
     * True from onCreate or onStart until onStop; shared by all instances because it is static.
     */
    public static boolean isVisible = false;

	/**
	 * Set once by the first onCreateLoader and not reset in this class, so only the first load
	 * shows the progress bar.
	 */
	private boolean loaderShowing = false;
    /**
     * Maps the contact id string to the int from column 1 of the favorites row. It keeps insertion
     * order but, unlike the two maps below, is not synchronized.
     */
    final Map<String, Integer> bubbleTypes = new LinkedHashMap<String, Integer>();
    /**
     * Maps the contact id string to its bubble view; containsKey on this map is the duplicate
     * check for taps and preselections.
     */
    final Map<String, View> bubbleViews = Collections.synchronizedMap(new HashMap<String, View>());
    /**
     * Maps the contact id string to {display name, number, column 1 int}; its key set becomes the
     * returned selection.
     */
    final Map<String, Object[]> bubbleData = Collections.synchronizedMap(new HashMap<String, Object[]>());
	public ContactSelectionCursorAdapter adapter;
	private String title = "";
    HorizontalScrollView selectedScroller;
    String [] preselectedIds;

    static void refreshBubbles(){}

    /**
     * The progress bar is hidden even for a null cursor. The first non-null cursor builds the
     * adapter and makes this activity its selection listener; later cursors, from search restarts,
     * are swapped into that same adapter.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object o) {
        Cursor cursor = (Cursor) o;

        progressBar.setVisibility(View.GONE);
        if (cursor != null) {
                if (adapter == null) {
                    adapter = new ContactSelectionCursorAdapter(this, cursor);
                    adapter.selectionListener = this;
                    contactList.setAdapter(adapter);
                } else {
                    adapter.changeCursor(cursor);
                }
        }
    }

    public static NewGroupMembersActivity getInstance() {
        return instance;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // requestWindowFeature must come before any content is set, so it runs first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	    NewGroupMembersActivity.instance = this;
        isVisible = true;

        // -1 is treated as no theme chosen: index 0 is stored and applied instead.
        if (Common.getInstance().getThemeIndex() != -1) {
            ThemeUtils.applyTheme(this, Common.getInstance().getThemeIndex());
        } else {
            Common.getInstance().setThemeIndex(0);
            ThemeUtils.applyTheme(this, 0);
        }

        setContentView(R.layout.new_groupmembers_activity);

        // A missing or empty group_name extra formats the title with an empty string.
        if (TextUtils.isEmpty(getIntent().getStringExtra("group_name"))) {
            title = VoopeeApplication.getAppContext().getString(R.string.group_members_title_format, "");
        } else {
            title = VoopeeApplication.getAppContext().getString(R.string.group_members_title_format, getIntent().getStringExtra("group_name"));
        }

        backButton = findViewById(R.id.contact_selection_bar);
        backButton.setVisibility(View.GONE);

        bubbleContainer = (LinearLayout) findViewById(R.id.bubbleContainer);
        bubbleContainer.setVisibility(View.VISIBLE);
        bubbleScroller = (HorizontalScrollView) findViewById(R.id.bubbleScroller);

        TextView grpName = (TextView) findViewById(R.id.group_name);
        grpName.setText("");
        findViewById(R.id.group_name).setPadding(0,0,0,0);

	    progressBar = (ProgressBar) findViewById(R.id.contact_selection_progress_bar);
	    doneButton = findViewById(R.id.done_button);
	    clearButton = (OptimizedImageButton) findViewById(R.id.search_clear_icon);
	    clearButton.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
	    contactList = (ListView) findViewById(R.id.contact_selection_list);
        contactList.setOnItemClickListener(this);

        searchInput = (EditText) findViewById (R.id.search_input);
        searchInput.setFilters(new InputFilter[]{new ContactsInputFilter()});
        // Uses the same id as bubbleScroller, so both fields refer to one view.
        selectedScroller = (HorizontalScrollView) findViewById(R.id.bubbleScroller);
        preselectedIds = getIntent().getStringArrayExtra("selections");

        if (preselectedIds != null && preselectedIds.length > 0) {
            // onCreate already runs on the UI thread, so runOnUiThread executes this at once,
            // before the loader is started below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i<preselectedIds.length; i++) {
                        // Skips ids that already have a bubble, so repeated ids in the extra give
                        // only one bubble each.
                        if (!bubbleViews.containsKey(String.valueOf(preselectedIds[i]))) {

                            // Name and number are read by column positions 3 and 8, so
                            // favoritesProjection must keep that order. A non-numeric id makes
                            // parseInt throw; the finally block still closes the cursor.
                            Cursor group = queryFavoriteById(preselectedIds[i]);
                            try {
                                if (group != null) {
                                    if (group.moveToFirst()) {

                                        String contactName = group.getString(3);
                                        String contactNumber = group.getString(8);
                                        int id = Integer.parseInt(preselectedIds[i]);
                                        // An index equal to the child count appends the bubble at
                                        // the end of the strip.
                                        addBubble(createContactBubble(id, contactName, contactNumber), bubbleContainer.getChildCount());
                                    }
                                }
                            } finally {
                                if (group != null) {
                                    group.close();
                                }
                            }
                        }
                    }
                    refreshBubbles();
                }
            });
        }

        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if(SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    ((InputMethodManager) NewGroupMembersActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (bubbleContainer.getWindowToken(), 0);
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        searchInput.addTextChangedListener(this);
        // Null args give the unfiltered favorites list; restartSearch reuses id 39201, so it
        // replaces this loader.
        getSupportLoaderManager().initLoader(39201, null, this);
	}

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }


    /**
     * The id is inserted into the selection text as is, so callers pass a numeric id string. The
     * resolver may return null.
     */
    protected static Cursor queryFavoriteById(String id) {
        return VoopeeApplication.getAppContext().getContentResolver()
                .query(NCEFavoritesDBModel.dataUri,
                        NCEFavoritesDBModel.favoritesProjection,
                        "_id=" + id + " AND " + NCEFavoritesDBModel.favoritesSelection,
                        null,
                        "display_name COLLATE LOCALIZED ASC");
    }

	@Override
	public void onClick (View view) {
		// Every click that reaches here finishes the activity. Only the done button sets RESULT_OK
		// with the selected ids, so the back and clear buttons leave no result.
		switch (view.getId()) {
			case R.id.done_button:
				setResult(Activity.RESULT_OK, new Intent()
						.putExtra("selections", getSelectedIds())
						.putExtra("from_selections", true));
				break;

            default:
                break;
		}
		finish();
		// Zero resource ids turn off the closing animation.
		overridePendingTransition (0, 0);
	}

	private void restartSearch(String keyword) {
		Bundle args = new Bundle();
		args.putString ("keyword", keyword);
		// Restarting under the same id drops the previous query and calls onCreateLoader again
		// with the new args.
		getSupportLoaderManager().restartLoader (39201, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (!loaderShowing) {
			progressBar.setVisibility(View.VISIBLE);
			loaderShowing = true;
		}

		Loader<Cursor> loader;
		// A non-empty keyword adds a LIKE match on display_name or data1; for the keyword "an",
		// both arguments are "%an%". A null or empty keyword loads all favorites.
		if ((args != null && (args != null
                && !TextUtils.isEmpty(args.getString("keyword")))))
		{
			final String keyword = args.getString("keyword");
			loader = new CursorLoader(
					getApplicationContext(),
					NCEFavoritesDBModel.dataUri,
					NCEFavoritesDBModel.favoritesProjection,
					NCEFavoritesDBModel.favoritesSelection
							+ " AND (display_name LIKE ? OR data1 LIKE ?)",
					new String[]{"%" + keyword + "%", "%" + keyword + "%",},
					"display_name COLLATE LOCALIZED ASC");
		}
		else
		{
            // return a cursor for all contacts
			loader = new CursorLoader(
					getApplicationContext(),
					NCEFavoritesDBModel.dataUri,
					NCEFavoritesDBModel.favoritesProjection,
					NCEFavoritesDBModel.favoritesSelection,
					null,
					"display_name COLLATE LOCALIZED ASC");
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
        progressBar.setVisibility(View.GONE);
		adapter.changeCursor(null);
	}

    /**
     * Builds a bubble for one favorite. It inflates bubble_view, shows the name and wires the
     * remove button, then looks the favorite up by number and _id. On a match it records the type
     * in bubbleTypes, tags the view with {id string, number, type} and loads the contact image.
     * With no matching row it returns null. For id 42 and number "555", the tag is {"42", "555",
     * type}.
     */
    final View createContactBubble(final long contactId, final String contactName, final String contactNumber) {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View bubble = inflater.inflate(R.layout.bubble_view, null);
        ((TextView)bubble.findViewById(R.id.bubble_text_view)).setText(contactName);
        final View ibRemove = bubble.findViewById(R.id.remove_bubble);

        ibRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Tag element 0 is the id string, the key of all three maps, so removal undoes
                    // what createContactBubble and addBubble recorded.
                    bubbleTypes.remove(((Object[])bubble.getTag())[0]);
                    bubbleViews.remove(((Object[])bubble.getTag())[0]);
                    bubbleData.remove(((Object[])bubble.getTag())[0]);

                    bubbleContainer.removeView(bubble);

                if (selectedScroller.getChildCount() == 0) {
                    bubbleTypes.clear();
                }

                refreshBubbles();
            }
        });

        Cursor _cursor = getContentResolver()
                .query(NCEFavoritesDBModel.dataUri, NCEFavoritesDBModel.favoritesProjection,
                        "data1=? AND _id=" + contactId + " "
                        + "AND " + NCEFavoritesDBModel.favoritesSelection,
                        new String[]{contactNumber},
                        "display_name COLLATE LOCALIZED ASC");
        try {
            if (_cursor != null && _cursor.moveToFirst()) {
                bubbleTypes.put(String.valueOf(contactId), _cursor.getInt(1));
                bubble.setTag(new Object[]{String.valueOf(contactId), contactNumber, _cursor.getInt(1)});
                // The image is looked up by the normalized number from column 8 of the matched
                // row.
                ContactManager.getInstance().loadContactImage(bubble, StringUtils.normalizeNumber(_cursor.getString(8)));
                return bubble;
            }
        } finally {
            if (_cursor != null) {
                _cursor.close();
            }
        }
        return null;
    }

    /**
     * Registers the bubble in bubbleViews and bubbleData and adds it hidden at index. About 100 ms
     * later it is shown on the UI thread and the strip scrolls to its right end. The view must
     * carry the tag from createContactBubble; if the view is null or untagged, the first lookup
     * throws and the catch leaves the maps and strip unchanged.
     */
    final void addBubble(final View bubble, int index) {
        try {
            bubbleViews.put((String) ((Object[]) bubble.getTag())[0], bubble);
            bubbleData.put((String) ((Object[]) bubble.getTag())[0],
                    new Object[]{((TextView) bubble.findViewById(R.id.bubble_text_view)).getText().toString(),
                            ((Object[]) bubble.getTag())[1], ((Object[]) bubble.getTag())[2]});

            bubble.setVisibility(View.GONE);

            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the one-shot task ends the Timer's thread after this run.
                    t.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bubble.setVisibility(View.VISIBLE);
                            // Posted to the scroller, so the scroll happens after the now-visible
                            // bubble has been laid out and reaches the new right edge.
                            bubbleScroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    bubbleScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                }
                            });
                        }
                    });
                }
            }, 100);

            bubbleContainer.addView(bubble, index);

            bubbleContainer.invalidate();
        } catch (Exception ex) { }
    }

    /**
     * bubbleData wraps a HashMap, so the ids come back in no set order, not in the order the
     * bubbles were added.
     */
    private String [] getSelectedIds() {
        String[] headBubbleIds = new String[bubbleData.size()];
        String[] keys = bubbleData.keySet().toArray(new String[0]);

        for (int i = 0; i < bubbleData.size(); i++) {
            headBubbleIds[i] = keys[i];
        }

        return headBubbleIds;
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void afterTextChanged(Editable s) {
        // Every edit restarts the search; an empty box gives the unfiltered list.
        searchKeyword = searchInput.getText().toString();
        restartSearch(searchKeyword);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's cursor is moved to the tapped position before its columns are read; if it
        // cannot get there, this throws.
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null) {
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            // Column 5 becomes the bubble id, and createContactBubble then needs a row whose _id
            // equals this value and whose data1 equals the number.
            final int phoneId = cursor.getInt(5);
            final String contactName = cursor.getString(3);
            final String contactNumber = cursor.getString(8);

            if ((bubbleViews.containsKey(String.valueOf(phoneId)))) {
                SnackBarManager.show(bubbleContainer, StringUtils.getString(R.string.multicontactsview_duplicate_contact));
            } else {
                // Rows with no name or no number get a message instead of a bubble.
                if (!TextUtils.isEmpty(contactNumber) && !TextUtils.isEmpty(contactName)) {
                    addBubble(createContactBubble(phoneId, contactName, contactNumber), bubbleContainer.getChildCount());
                    // Clearing the box fires afterTextChanged, which restarts with an empty
                    // keyword; restartSearch(null) then loads the unfiltered list again.
                    searchInput.setText("");
                    searchInput.requestFocus();
                    restartSearch(null);
                } else {
                    SnackBarManager.show(bubbleContainer, StringUtils.getString(R.string.multicontactsview_number_invalid));
                }
            }
        }
    }

	@Override
	public void onSelectionCountChanged(int newCount) {
	}

    @Override
    public void onBackPressed() {
        // Back leaves without setting a result and without a closing animation.
        super.onBackPressed();
        overridePendingTransition (0, 0);
    }
}
