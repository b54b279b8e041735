/*
 * A full-width dialog fragment shows contacts in a sectioned, searchable, multi-choice list so the
 * user can pick several contacts and add them as favorites. onCreateView builds the list around a
 * SimpleSectionAdapter that wraps an NCEContactAdapter_. onCreateOptionsMenu inflates the toolbar
 * menu and wires the search box to the section adapter's filter. Tapping a row toggles its id in
 * the selection kept through NCEContactAdapter_, and the toolbar title and done button follow the
 * selection count. The done action adds each selected contact that is not yet a favorite on a
 * background thread, then refreshes the people list and dismisses on the UI thread.
 */
package ph.privivex.nce.contacts.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.NCEContactAdapter_;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.more.settings.ISettingsChangeListener;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddFavoriteDialog extends OptimizedDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        it.sephiroth.android.library.widget.AdapterView.OnItemLongClickListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    /**
     * Created lazily by getInstance and set back to null in onDismiss, so the next getInstance
     * call builds a new dialog.
     */
    private static AddFavoriteDialog instance;
    /**
     * Static, so every instance shares it; onCreateView and createAdapters each reassign it from
     * the activity's getInstance.
     */
    protected static HalfPriceAndroidClientActivity activity;
    protected PeopleManager peopleManager;

    protected LinearLayout container;

    protected StickyListHeadersListView listView;
    public NCEContactAdapter_ contactAdapter;

    public SimpleSectionAdapter sectionAdapter;
    public SearchView searchView;
    private View emptyView;

    private TextView emptyText;

    private Toolbar toolbar;
    private MenuItem confirmItem, searchItem;

    /**
     * Creates the dialog on the first call and returns that same object until onDismiss clears it.
     */
    public static AddFavoriteDialog getInstance() {
        if (instance == null) {
            instance = new AddFavoriteDialog();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this never creates a dialog and returns null when none is live.
     */
    public static AddFavoriteDialog peekInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title style and the app's dialog theme are set here because they must be in place
        // before the dialog itself is built.
        setStyle(STYLE_NO_TITLE, Common.getDialogTheme());
    }

    @Override
    @TargetApi(14)
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width, height sized to content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pans the window instead of resizing it when the keyboard opens for the search box.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, and that is where the toolbar menu,
        // search view and done action are wired.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the window gets its content, which is
        // why it comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.fragment_people_list, container, false);

        // activity is static and shared by every instance, so it is refreshed on each view creation.
        activity = HalfPriceAndroidClientActivity.getInstance();
        View emptyView2 = layout.findViewById(R.id.emptyView2);
        emptyView2.setVisibility(View.GONE);

        toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        toolbar.setTitle(StringUtils.getString(R.string.dialog_title_addfav));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);

        listView = (StickyListHeadersListView) layout.findViewById(R.id.peopleList);
        listView.setOnItemClickListener(this);
        // Hidden at creation; updateEmptyState makes it visible and reattaches the section
        // adapter.
        listView.setVisibility(View.GONE);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnStickyHeaderChangedListener(this);
        listView.setOnStickyHeaderOffsetChangedListener(this);
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(true);

        // Any touch on the list takes focus away from the search box; returning false leaves the
        // event to the list so scrolling and row clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
                return false;
            }
        });

        emptyView = layout.findViewById(R.id.emptyView);
        emptyText = (TextView) layout.findViewById(R.id.noContactsFoundTxt);

        this.container = (LinearLayout) layout.findViewById(R.id.contacts_container);
        this.container.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.nce_dialog_background));

        // Adapters survive view recreation and are built here only when absent, so ones made
        // earlier by createAdapters are kept.
        if (contactAdapter == null) {
            contactAdapter = new NCEContactAdapter_(HalfPriceAndroidClientActivity.getInstance(), new ArrayList<ContactInfo>());
        }

        if (sectionAdapter == null) {
            sectionAdapter = new SimpleSectionAdapter(HalfPriceAndroidClientActivity.getInstance(), contactAdapter);
        }

        // Chooses sectioned or flat display from the current query and reloads contacts before the
        // adapter is attached.
        updateSearchFilter();

        if (peopleManager == null && activity != null) {
            peopleManager = activity.peopleManager;
        }

        listView.setAdapter(sectionAdapter);
        listView.setFastScrollEnabled(true);

        // Tracks scroll direction: a first visible position that moves from 5 to 8 sets up to
        // false, a move back to 3 sets it to true, and an unchanged position keeps the last value.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirstVisibleItem = 0;
            boolean up = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int currentFirstVisibleItem = listView.getFirstVisiblePosition();
                if (currentFirstVisibleItem > lastFirstVisibleItem) {
                    up = false;
                } else if (currentFirstVisibleItem < lastFirstVisibleItem) {
                    up = true;
                }
                lastFirstVisibleItem = currentFirstVisibleItem;
            }
        });


        // Registers a new settings listener on every view creation; changed info settings reload
        // the list, and general settings changes recolor the row selector.
        NceAppSettings.registerListener(new ISettingsChangeListener() {

            @Override
            public void onPrivacySettingsChanged() {

            }

            @Override
            public void onInfoSettingsChanged(boolean changed) {
                if (listView != null && changed) {

                    updateSearchFilter();
                }
            }

            @Override
            public void onGeneralSettingsChanged() {
                if (listView != null) {
                    ColorDrawable color = new ColorDrawable(Common.getInstance().getThemeColor());
                    // The selector drawable is put in the selected state so it paints with the
                    // theme color.
                    int[] state = {android.R.attr.state_selected};
                    color.setState(state);
                    listView.setSelector(color);
                }
            }
        });

        View fastScrollView = layout.findViewById(R.id.rightArrow);
        if (fastScrollView != null) {
            fastScrollView.setVisibility(View.GONE);
        }
        View menu = layout.findViewById(R.id.AddButton);
        if (menu != null) {
            menu.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.nce_dialog_background));
        }
        // Looked up by a raw numeric id; the null check makes this a no-op when the layout has no
        // such view.
        View hiddenView = layout.findViewById(2131297684);
        if (hiddenView != null) {
            hiddenView.setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * When the search box holds text, section headers are turned off so results show as a flat
     * list; an empty or absent query turns them back on. Does nothing when sectionAdapter is null.
     */
    public final void updateSearchFilter() {
        if (sectionAdapter != null) {
            if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
                sectionAdapter.showSections = false;
            } else {
                sectionAdapter.showSections = true;
            }
            sectionAdapter.reloadContacts();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (contactAdapter != null) {
            // Clears the picks so the next time the dialog opens, it starts with nothing selected.
            contactAdapter.clearSelection();
        }

        instance = null;

        // Unless MultiContactView_.ready is set, the people screen's multi-contact list is
        // refreshed on dismiss; each link of the chain is null-checked because any of them may be
        // absent.
        if (!MultiContactView_.ready) {
            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                if (HalfPriceAndroidClientActivity.getInstance().peopleManager != null) {
                    if (HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null) {
                        if (HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter != null) {
                            HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter.refresh();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Rows are strings, and only those holding a NUL separator count as contacts; the part
        // after the first NUL is the id, so "FA\0abc" gives "abc". Rows without a NUL are ignored.
        String clicked = (String) parent.getItemAtPosition(position);
        if (clicked.contains("\0")) {
            final String contactId = clicked.split("\0")[1];
            clicked = clicked.replace("FR" + "\0", "").replace("FA" + "\0", "");

            NCEContactAdapter_.toggleSelection(contactId);

            // Redraws every row so the check marks match the toggled selection.
            sectionAdapter.refreshAll();

            // With one or more picks, the title shows the count through the format string and done
            // is enabled at full alpha 255. With none, the plain title returns and done is
            // disabled and dimmed to alpha 130.
            if (NCEContactAdapter_.getSelectedIds() != null && NCEContactAdapter_.getSelectedIds().size() > 0) {
                toolbar.setTitle(String.format(StringUtils.getString(R.string.dialog_title_addfav_selected), NCEContactAdapter_.getSelectedIds().size()));
                toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                toolbar.getMenu().findItem(R.id.action_done).getIcon().setAlpha(255);
            } else {
                toolbar.setTitle(StringUtils.getString(R.string.dialog_title_addfav));
                toolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
                toolbar.getMenu().findItem(R.id.action_done).getIcon().setAlpha(130);
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    public final StickyListHeadersListView getListView() {
        return listView;
    }

    /**
     * Hides the generic empty view, shows the list, and reattaches sectionAdapter when the list
     * has no adapter or a different one.
     */
    public final void updateEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
            if (listView.getAdapter() == null) {
                listView.setAdapter(sectionAdapter);
            } else if (!(listView.getAdapter() != null && listView.getAdapter().equals(sectionAdapter))) {
                listView.setAdapter(sectionAdapter);
            }
        }

        new StringBuilder("sectionAdapter null? ").append(sectionAdapter == null);
        new StringBuilder("sectionAdapter not null, count 0 ? ").append((sectionAdapter != null && sectionAdapter.getCount() == 0));

        // The "no contacts found" text shows only while the search view is expanded and the
        // filtered adapter has zero rows; in every other case it is hidden.
        if (searchView != null && !searchView.isIconified() && sectionAdapter != null && sectionAdapter.getCount() == 0) {
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyText != null) {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    public final void initAdapters() {
        createAdapters();
    }

    /**
     * Replaces both adapters with new ones over an empty list. Because onCreateView keeps adapters
     * that already exist, calling this before the view is built decides what the list uses.
     */
    public final void createAdapters() {
        activity = HalfPriceAndroidClientActivity.getInstance();
        contactAdapter = new NCEContactAdapter_(HalfPriceAndroidClientActivity.getInstance(), new ArrayList<ContactInfo>());
        try {
            sectionAdapter = new SimpleSectionAdapter(activity, contactAdapter);
        } catch (IllegalArgumentException e) {
            // If SimpleSectionAdapter rejects its arguments, the error is printed and
            // sectionAdapter keeps its previous value.
            e.printStackTrace();
        }
    }

    // Fades the sticky header out as it is pushed off screen
    @Override
    @TargetApi(11)
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Alpha is 1 minus offset divided by header height: an offset of 20 on a header
            // measured at 80 pixels gives 0.75. setAlpha needs API 11, hence the version check.
            header.setAlpha(1.0F - (offset / (float) header.getMeasuredHeight()));
        }
    }

    @Override
    @TargetApi(11)
    public final void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A newly stuck header starts fully opaque, which undoes any fade left over from the
            // previous header.
            header.setAlpha(1.0F);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Both the fragment menu and the toolbar menu are cleared so that repeated calls don't
        // stack items; the items live on the dialog's own toolbar.
        menu.clear();

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.peoplelist_menu);

        // Uses the same enable and dim rule as onItemClick, so the done button matches any
        // selection that already exists.
        if (NCEContactAdapter_.getSelectedIds().size() > 0) {
            toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
            toolbar.getMenu().findItem(R.id.action_done).getIcon().setAlpha(255);
        } else {
            toolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
            toolbar.getMenu().findItem(R.id.action_done).getIcon().setAlpha(130);
        }

        confirmItem = toolbar.getMenu().findItem(R.id.action_done);

        searchItem = toolbar.getMenu().findItem(R.id.action_search);

        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setQueryHint("Search");
            // searchView is created here, so updateSearchFilter treats the query as empty until
            // this has run.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                // Empty text restores the sectioned, unfiltered list through updateSearchFilter;
                // any other text is passed to the section adapter's filter. Both steps are skipped
                // when there is no adapter or filter.
                @Override
                public boolean onQueryTextChange(String newText) {
                    if (sectionAdapter != null && sectionAdapter.getFilter() != null) {
                        if (newText.length() == 0) {
                            updateSearchFilter();
                        } else {
                            sectionAdapter.getFilter().filter(newText);
                        }
                    }
                    return false;
                }
            });
        }

        // The back arrow dismisses the dialog; an IllegalStateException from dismiss is printed
        // instead of propagated.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dismiss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        // Toolbar clicks are routed to onOptionsItemSelected because this toolbar is not the
        // host's action bar, so the system would not deliver them there.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // The service calls run on a new thread to keep them off the UI thread. Ids
                // already in favorites are skipped, as are ids with no contact entry; for example,
                // picking an existing favorite adds nothing for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String s : contactAdapter.getSelectedIds()) {
                            if (ContactManager.getInstance().favorites.get(s) == null) {
                                final ContactInfo contact = ContactManager.getInstance().contacts.get(s);
                                if (contact != null) {
                                    NCEFavoritesServiceImpl.getInstance().addFavorite(s, contact);
                                }
                            }
                        }
                        // The list refresh and dismiss touch views, so they are posted back to the
                        // UI thread after all adds finish.
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PeopleManager pm = HalfPriceAndroidClientActivity.getInstance().peopleManager;
                                    if (pm != null && pm.multiContactView != null && pm.multiContactView.adapter != null) {
                                        pm.multiContactView.adapter.refresh();
                                    }
                                    // dismiss can throw IllegalStateException at this point; it is
                                    // caught and printed so the background thread ends cleanly.
                                    AddFavoriteDialog.this.dismiss();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
                break;
        }

        // The done case falls through to here as well, so super's result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }
}
