/*
 * Shows one contact's card: a parallax avatar header, the name as a subtitle, and a list of the
 * contact's numbers with labels, plus toolbar actions for favorites, messaging, calling, editing,
 * deleting and removing from frequents. Opening and refreshing both go through loadContact, which
 * records the id, shows the loading view and calls reloadProfile; that cancels any running
 * ReloadProfileAsyncTask and starts a new one. The task fills the name, photo and number lists in
 * the background, either from profileJson or from the contact manager's caches plus the system
 * contacts provider. On the UI thread it then hands the lists to updateContactCard. Collecting
 * numbers also consumes pending new-sign-up records in memory and in the database, and their
 * hashes go into a static list shared across cards until it is reset.
 */
package ph.privivex.nce.contacts;

import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.contacts.adapters.ContactCardAdapter;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.ParallaxScrollListView;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.database.NewSignUp;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.events.GeneralEvent;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.dialogs.DeleteConfirmationDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Contact card screen showing the name, avatar and phone numbers of a contact.
 */
public class ContactsProfileView extends OptimizedFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    public static boolean forceReload;
    /**
     * Static, so every card instance shares it; resetProfile puts it back to -1.
     */
    public static long lastUpdateTime = -1L;
    /**
     * Static cache of the main activity. onDestroyView nulls it, and onCreateView,
     * onActivityCreated and loadContact fetch it again from the activity singleton; the navigation
     * listener checks it for null before use.
     */
    private static HalfPriceAndroidClientActivity activity;
    /**
     * Logger Tag.
     */
    public String logTag = ContactsProfileView.class.getSimpleName();
    /**
     * Hashes of numbers whose pending sign-up was consumed while collecting numbers.
     * collectPhoneNumbers creates it lazily as a synchronized list, and updateContactCard gives it
     * to the adapter. Being static, it is shared by every card until resetProfile,
     * clearNewSignUpNumbers or onDestroyView sets it to null.
     */
    private static List<String> newSignUpNumbers = null;
    /**
     * Its numbers and sources lists are replaced wholesale by updateContactCard and read back when
     * building the contacts insert or edit intent.
     */
    public ContactCardAdapter cardAdapter;
    /**
     * The last lists published by collectPhoneNumbers's finally block; the message action checks
     * for exactly one number.
     */
    private LinkedList<String> phoneNumbers;
    private LinkedList<String> phoneLabels;
    /**
     * Provider cursor reused by collectPhoneNumbers, which closes it and sets it to null in its
     * finally block.
     */
    Cursor dataCursor;
    /**
     * Pixel size from 250 dp, passed to AvatarManager.loadAvatar as the target size.
     */
    int avatarSize;

    private String lastNumber = "";

    /**
     * Selected contact id.
     */
    public String contactId = "";

    /**
     * onScroll moves this strip vertically so it tracks the header and then sticks at the top.
     */
    private LinearLayout stickyInfoLayout;
    /**
     * Selected person display name.
     */
    public CharSequence displayName;
    private ImageView actionIcon;
    private TextView subtitleText;
    /**
     * A click on this view starts a call through the activity (see onClick).
     */
    private TextView editButton;
    private ParallaxScrollListView listView;
    private View headerView;
    private View headerInfoView;
    private View loadingView;
    private LinearLayout actionLayout;
    /**
     * Last value of firstVisibleItem + visibleItemCount seen by onScroll; it keeps the strip reset
     * to one time per new end index.
     */
    private int lastVisibleItem;
    /**
     * Selected person avatar.
     */
    public ImageView avatarImage;
    private Bitmap avatarBitmap;
    private String photoUrl;
    private String telJson;
    /**
     * Number the card was opened with.
     */
    public String phoneNumber;
    /**
     * PeopleManager of the main activity.
     */
    public PeopleManager peopleManager;
    /**
     * Holds the avatar's visible top plus 50 from the last parallax update. onScroll skips the
     * alpha and offset update only when the new visible top equals this value.
     */
    private int lastParallaxOffset = 0;
    /**
     * Size of the new-sign-ups map when loadContact ran. updateContactCard compares it with the
     * size after collection to flag a change.
     */
    private int contactCountBefore;
    private Toolbar toolbar;
    /**
     * Color drawable whose alpha onScroll keeps between 150 and 255; it starts at 150.
     */
    private Drawable toolbarBackground;
    /**
     * EventBus instance for publishing state changes.
     */
    private EventBus eventBus;
    private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;

    /**
     * At most one reload task is kept; reloadProfile cancels the old one and starts a replacement.
     */
    private ReloadProfileAsyncTask reloadTask;
    /**
     * When true, the reload task reads name, photo and numbers from profileJson instead of the
     * caches and provider, and a click on the action icon opens the insert-or-edit contacts
     * screen.
     */
    boolean isRemoteProfile = false;

    /**
     * Read with the keys dn for the name, photo for the image, and tel for an array of objects
     * whose n and t values are a number and its type label.
     */
    String profileJson;

    /** Set when the card opens for a contact that is not saved yet. */
    public boolean isNewContact;
    /** The contact whose sign-up is pending, from the last sign-up event. */
    public String pendingContactId;
    /** The number a call from the card goes to: the card's first number. */
    public String contactNumber;
    /** Where the card was opened from: 3 messages, 4 Moods, anything else the contacts page. */
    public int mode;
    /** The shown contact's name and photo view, for the screens that share the contact. */
    public CharSequence contactName;
    /**
     * The same view as avatarImage, assigned in onCreateView.
     */
    public ImageView contactImage;

    /** Forgets what is shared between cards, so the next card starts afresh. */
    public static void resetProfile() {
        newSignUpNumbers = null;
        lastUpdateTime = -1L;
    }

    /** Loads the shown contact again. */
    public final void refresh() {
        // A non-null toolbar shows onCreateView has run; loadContact rebuilds the menu through the
        // toolbar and would fail before that.
        if (toolbar != null) {
            loadContact(contactId);
        }
    }

    public final void refreshDetails() {
        refresh();
    }

    /**
     * Resets the {@link #newSignUpNumbers} to null.
     */
    public static void clearNewSignUpNumbers() {
        newSignUpNumbers = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Restored values are read first, but onActivityCreated overwrites both from the arguments
        // or from Common.
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("contactId");
            phoneNumber = savedInstanceState.getString("number");
        }

        final View myView = inflater.inflate(2131427404, viewGroup, false);

        // An earlier card's onDestroyView may have nulled the static activity, so it is fetched
        // again here.
        if (ContactsProfileView.activity == null) {
            ContactsProfileView.activity = HalfPriceAndroidClientActivity.getInstance();
        }

        LayoutInflater activityInflater = LayoutInflater.from(ContactsProfileView.activity);

        // The card has its own toolbar, and its menu is built by calling onCreateOptionsMenu by
        // hand.
        toolbar = (Toolbar) myView.findViewById(R.id.contact_card_toolbar);
        toolbar.setNavigationIcon(2131231669);
        toolbar.hideOverflowMenu();

        loadingView = myView.findViewById(R.id.progress_bar_placeholder);
        listView = (ParallaxScrollListView) myView.findViewById(R.id.contact_list_view);
        // The header is inflated with no parent so it can be added to the list as a header view.
        headerView = activityInflater.inflate(2131427488, null);

        actionLayout = (LinearLayout) myView.findViewById(R.id.contact_card_action);
        actionLayout.setOnClickListener(this);
        actionIcon = (ImageView) myView.findViewById(R.id.contact_card_action_icon);
        actionIcon.setOnClickListener(this);
        subtitleText = (TextView) myView.findViewById(R.id.contact_card_subtitle);

        // The avatar lives in the list header, so it scrolls with the list and serves as the
        // parallax image.
        avatarImage = (ImageView) headerView.findViewById(R.id.contact_card_details_dp);
        contactImage = avatarImage;
        editButton = (TextView) myView.findViewById(R.id.contact_card_action_edit);
        editButton.setOnClickListener(this);

        // 250 dp converted to pixels for the avatar loader.
        avatarSize = Utils.dpToPx(250);

        listView.setParallaxImageView(avatarImage);
        listView.setViewsBounds(1);
        // The header is added before setAdapter below, since older ListView versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(headerView);

        headerInfoView = headerView.findViewById(R.id.details_layout);
        stickyInfoLayout = (LinearLayout) myView.findViewById(R.id.info);

        // onScroll later moves this alpha between 150 and 255.
        toolbarBackground = new ColorDrawable(getResources().getColor(2131099699));
        toolbarBackground.setAlpha(150);

        listView.setOnScrollListener(this);

        // The adapter starts with empty lists so the list has an adapter before any data loads;
        // updateContactCard swaps in the collected lists.
        cardAdapter = new ContactCardAdapter(HalfPriceAndroidClientActivity.getInstance(), new LinkedList<String>(),
                new LinkedList<String>(), new ArrayList<String>());

        listView.setAdapter(cardAdapter);

        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity and its people manager are always fetched again, because a previous card's
        // onDestroyView may have nulled the static field.
        activity = HalfPriceAndroidClientActivity.getInstance();
        peopleManager = activity.peopleManager;

        // Arguments win. Without them, the card reopens the last contact and number kept in
        // Common.
        if(getArguments() != null) {
            contactId = getArguments().getString("contactId");
            phoneNumber = getArguments().getString("number");
        } else {
            contactId = Common.getInstance().getLastContactId();
            phoneNumber = Common.getInstance().getLastNumber();
        }

        // The null inflater is fine here, since onCreateOptionsMenu only uses the toolbar's own
        // menu.
        onCreateOptionsMenu(toolbar.getMenu(), null);

        // Null is stored as an empty string, so a later card opened without arguments reopens this
        // contact.
        Common.getInstance().setLastContactId(contactId == null ? "" : contactId);
        Common.getInstance().setLastNumber(phoneNumber == null ? "" : phoneNumber);

        loadContact(contactId);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreateView reads back.
        outState.putString("contactId", contactId);
        outState.putString("number", phoneNumber);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (HalfPriceAndroidClientActivity.hideKeyboardOnResume) {
            //change the mood of the soft keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The getInstance result is discarded; the static onActivityResumed does the work.
        Common.getInstance(); Common.onActivityResumed(HalfPriceAndroidClientActivity.getInstance());
        // Both the toolbar manager and its search view are checked for null before focus is
        // cleared.
        if (HalfPriceAndroidClientActivity.getInstance().toolbarManager != null
                && HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null) {
            HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.clearFocus();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // These clears are why the create paths and loadContact fetch the activity again and why
        // collectPhoneNumbers recreates the shared list.
        activity = null;
        newSignUpNumbers = null;
        HalfPriceAndroidClientActivity.getInstance().currentProfileView = null;
    }

    @Override
    public void onClick(View v) {
        // Both the icon and the layout are listeners, but only an icon click on a remote profile
        // acts: it opens insert-or-edit with the card's current numbers and labels.
        if (v == actionIcon || v == actionLayout) {
            if (isRemoteProfile && v != actionLayout) {
                launchContactIntent(true, displayName, cardAdapter.numbers, cardAdapter.sources);
            }
        } else if (v == editButton) {
            HalfPriceAndroidClientActivity.getInstance().callContact();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        // Does nothing, not even the super call, until onCreateView has set the toolbar.
        if (toolbar != null) {
            // Cleared first because this runs again after menu actions and on each loadContact;
            // without clearing, inflating would stack duplicate items.
            toolbar.getMenu().clear();

            // With an id there are two menus, one for a contact that is frequent but not a
            // favorite and one for every other case; without an id a third menu is used.
            if (!TextUtils.isEmpty(contactId)) {
                if (ContactManager.getInstance().favorites.get(contactId) == null
                        && Frequents.isFrequent(contactId)) {
                    toolbar.inflateMenu(2131492883);
                } else {
                    toolbar.inflateMenu(2131492882);
                }

                // The icon reflects whether the id is in the favorites map. Both id menus must
                // contain addFavorites, because findItem's result is used without a null check.
                if (ContactManager.getInstance().favorites.get(contactId) == null) {
                    toolbar.getMenu().findItem(R.id.addFavorites).setIcon(2131232319);
                } else {
                    toolbar.getMenu().findItem(R.id.addFavorites).setIcon(2131232320);
                }
            } else {
                toolbar.inflateMenu(2131492884);
            }

            // The navigation click closes the sheet through the static activity and is skipped
            // once onDestroyView has nulled it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.toggleContactSheet();
                    }
                }
            });

            // Toolbar item clicks are routed through onOptionsItemSelected, since this toolbar's
            // menu is not managed by the activity.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Adding happens only when the contacts cache has a ContactInfo for the id, because
            // the favorites service takes it; removing needs only the id. The icon is swapped here
            // directly, and the menu is not rebuilt.
            case R.id.addFavorites:
                if (ContactManager.getInstance().favorites.get(contactId) == null) {
                    ContactInfo contactInfo = ContactManager.getInstance().contacts.
                            get(contactId);
                    if (contactInfo != null) {
                        NCEFavoritesServiceImpl nceFavoritesService =
                                NCEFavoritesServiceImpl.getInstance();

                        nceFavoritesService.addFavorite(contactId, contactInfo);
                        item.setIcon(2131232320);
                    }
                } else {
                    item.setIcon(2131232319);

                    NCEFavoritesServiceImpl nceFavoritesService =
                            NCEFavoritesServiceImpl.getInstance();

                    nceFavoritesService.removeFavorite(contactId);
                }

                // The multi-contact list is refreshed, if it exists, so it sees the favorite
                // change.
                if (peopleManager.multiContactView != null
                        && peopleManager.multiContactView.adapter != null) {
                    peopleManager.multiContactView.adapter.refresh();
                }
                break;
            case R.id.message:
                eventBus = EventBus.getDefault();
                fabButtonManager.resetFab();

                // With exactly one number, the recipient is set and the messages page opens.
                // Otherwise the people manager's mode is set to 3, and the activity either
                // switches to messaging or, when its state is 1, shows the conversation view built
                // from the card's adapter.
                if (phoneNumbers != null && phoneNumbers.size() == 1) {
                    eventBus.post(new GeneralEvent(GeneralEvent.COMPOSER_MODE,
                            "", HalfPriceAndroidClientActivity.getInstance().messagesManager.state));
                    eventBus.post(new GeneralEvent(GeneralEvent.ACTIVITY_STATE,
                            "", activity.state));
                    // If the reload has not set displayName yet, the name comes from the contacts
                    // cache, and the cache entry must then exist.
                    CharSequence name = displayName == null ?
                            ContactManager.getInstance().contacts.get(contactId).getDisplayName()
                            : displayName;
                    // Fields are joined with NUL characters in the order labels, name, numbers,
                    // id. The two lists go in through their toString form, e.g. a single label
                    // Mobile becomes [Mobile].
                    String details = phoneLabels + "\0" + name + "\0" + phoneNumbers + "\0" + contactId;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.showRecipient("", 5, details);
                    HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
                } else {
                    eventBus.post(new GeneralEvent(GeneralEvent.ACTIVITY_STATE,
                            "", activity.state));
                    eventBus.post(new GeneralEvent(GeneralEvent.COMPOSER_MODE,
                            "", HalfPriceAndroidClientActivity.getInstance().messagesManager.state));
                    activity.peopleManager.mode = 3;
                    if (activity.state != 1) {
                        activity.switchToMessaging();
                    } else {
                        activity.peopleManager.showContactConversation(cardAdapter, displayName,
                                avatarImage.getDrawable());
                    }
                }

                // Both branches close the sheet and rebuild the menu afterwards.
                activity.toggleContactSheet();
                onCreateOptionsMenu(toolbar.getMenu(), null);
                break;
            case R.id.call:
                activity.callContact();
                break;
            case R.id.edit:
                // Edit and edit-name act on the people manager's current card. Edit opens
                // insert-or-edit; editname opens a plain insert with the display name prefilled.
                if (peopleManager.contactsProfileView != null) {
                    peopleManager.contactsProfileView.editContact(true);
                }
                break;
            case R.id.editname:
                if (peopleManager.contactsProfileView != null) {
                    peopleManager.contactsProfileView.editContact(false);
                }
                break;
            case R.id.delete:
                // This case only shows the confirmation dialog and rebuilds the menu.
                if (peopleManager.contactsProfileView != null) {
                    FragmentManager fm = activity.getFragmentManager();
                    DeleteConfirmationDialog deleteConfirmationDialog = new
                            DeleteConfirmationDialog();
                    deleteConfirmationDialog.show(fm, "contactCardDeletion");
                    onCreateOptionsMenu(toolbar.getMenu(), null);
                }
                break;
            // Removes the contact from frequents, refreshes the multi-contact list and rebuilds
            // the menu, so the frequent-only menu is replaced by the normal one.
            case 2131297515:
                Frequents.remove(contactId);
                if (peopleManager.multiContactView != null
                        && peopleManager.multiContactView.adapter != null) {
                    peopleManager.multiContactView.adapter.refresh();
                }
                onCreateOptionsMenu(toolbar.getMenu(), null);
                break;
        }

        // Every case falls through to the super result, which the toolbar listener returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads {@link #contactId} and sets it to {@link HalfPriceAndroidClientActivity#selectedContactId}
     * to compare when fetching information of the contact.
     * @param contactId selected contact id.
     */
    public final void loadContact(String contactId) {
        // The field is set before anything else, because the reload task and the menu builder both
        // read it.
        this.contactId = contactId;
        HalfPriceAndroidClientActivity.getInstance().getApplicationContext()
                .getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE)
                .getBoolean("isDebugEnabled", false);

        // The activity is fetched again if onDestroyView nulled it.
        if (ContactsProfileView.activity == null) {
            ContactsProfileView.activity = HalfPriceAndroidClientActivity.getInstance();
        }

        activity.selectedContactId = this.contactId;
        // The loading view covers the card until onPostExecute hides it after a successful load.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
        }

        Common.getInstance().setLastContactId(contactId == null ? "" : contactId);

        // Snapshot taken before collection consumes sign-ups; updateContactCard compares against
        // it.
        contactCountBefore = ContactManager.getInstance().getNewSignUps().size();

        reloadProfile();
        // The menu is rebuilt at once, so it reflects the new id's favorite and frequent state
        // before the load finishes.
        onCreateOptionsMenu(toolbar.getMenu(), null);
    }

    /**
     * Refreshes the model list of contact card and
     * dismiss progress dialog.
     */
    @SuppressWarnings("unchecked")
    public final void reloadProfile() {
        // A cancelled task gets onCancelled instead of onPostExecute, so it never updates the
        // card.
        if (reloadTask != null) {
            reloadTask.cancel(true);
        }
        // Clearing displayName matters, because onPostExecute treats a null name as a contact that
        // was not found.
        photoUrl = null;
        telJson = null;
        displayName = null;
        avatarBitmap = null;

        // An AsyncTask can run only once, so a new object is built each time. RUNNING falls
        // through to the other two cases, so every status ends with a fresh task started.
        if (reloadTask == null) {
            reloadTask = new ReloadProfileAsyncTask();
            reloadTask.execute();
        } else {
            switch (reloadTask.getStatus()) {
                case RUNNING:
                    reloadTask.cancel(true);
                case FINISHED:
                case PENDING:
                    reloadTask = null;
                    reloadTask = new ReloadProfileAsyncTask();
                    reloadTask.execute();
                    break;
            }
        }
    }

    /**
     * Collects the phone numbers of the selected contact.
     * @param phoneNumbers collected phone numbers.
     * @param phoneTypes label for each number.
     * @param phoneIds ID for each number.
     */
    public final void collectPhoneNumbers(LinkedList<String> phoneNumbers,
                                          LinkedList<String> phoneTypes, LinkedList<String> phoneIds) {

        // Creates the shared list on first use, synchronized because this runs on the task's
        // thread while the adapter holds the same list.
        List<String> newSignUpNumbers = ContactsProfileView.newSignUpNumbers;
        if(newSignUpNumbers == null) {
            newSignUpNumbers = Collections.synchronizedList(new ArrayList<String>());
            ContactsProfileView.newSignUpNumbers = newSignUpNumbers;
        }

        // An empty id falls back to the last id in Common. If that is empty too, the method
        // returns before the try, so the lists stay empty and the finally cleanup is skipped.
        if (TextUtils.isEmpty(contactId)) {
            contactId = Common.getInstance().getLastContactId();
        }
        if (TextUtils.isEmpty(contactId)) {
            return;
        }

        // Counts numbers added from the cache as plain entries, meaning every path except the
        // registered-number one. If the provider holds more phone rows than this count, a second
        // pass walks the provider for the rest.
        int signUpCount = 0;
        if (ContactManager.getInstance().contactPhoneIds != null) {
            // Each entry is a contact id and a phone id joined by v@@v, e.g. 42v@@v7; entries of
            // other contacts are skipped.
            for (String contactIdPhoneId : ContactManager.getInstance().contactPhoneIds) {
                if (contactIdPhoneId != null && contactIdPhoneId.split("v@@v").length > 1
                        && contactIdPhoneId.contains("v@@v")) {
                    String contactId = contactIdPhoneId.split("v@@v")[0];
                    String phoneId = contactIdPhoneId.split("v@@v")[1];
                    if (contactId.equals(this.contactId)) {
                        ContactInfo contactInfo = ContactDetailsManager.getContactInfo(phoneId);

                        // A missing ContactInfo for any of this contact's phone ids ends the whole
                        // method here. The provider pass and the finally block are skipped, and
                        // the fields keep their previous lists.
                        if (contactInfo == null) {
                            return;
                        }

                        String number = contactInfo.getNumber();
                        String phoneType = contactInfo.getNumberType();
                        String phoneLabel = contactInfo.getNumberLabel();
                        String hashPhoneId = contactInfo.getPhoneId();
                        String hashPhoneNumber = StringUtils.hash(number);

                        // A number containing letters stops the cache loop (break, not continue),
                        // so later cache entries for the contact are not examined; the provider
                        // pass still runs.
                        if (number.matches(".*[a-zA-Z]+.*")) {
                            break;
                        }

                        // Duplicates are found by formatted number or by phone id.
                        if (phoneNumbers.contains(PhoneUtils.formatPhoneNumber(number))
                                || phoneIds.contains(hashPhoneId)) {
                            continue;
                        }

                        // True only when the label exactly equals the app's own label literal.
                        if (phoneLabel != null && (phoneLabel == null || phoneLabel.equals("Voopee"))) {
                            // A registered number, looked up by hash, is listed under the app's
                            // label in a rewritten form. An unregistered one is listed in
                            // formatted form under a string-resource label and counted.
                            if (ContactManager.getInstance().registeredNumbers.get(StringUtils.hash(number)) != null) {
                                // A pending sign-up for this hash is consumed: the hash is
                                // remembered in the shared list and removed from the in-memory map
                                // and the NewSignUp table, and every invited-contact entry whose
                                // list holds the hash is dropped from both as well.
                                if (ContactManager.getInstance().getNewSignUps().get(hashPhoneNumber) != null) {
                                    if (!newSignUpNumbers.contains(hashPhoneNumber)) {
                                        newSignUpNumbers.add(hashPhoneNumber);
                                    }

                                    ContactManager.getInstance().getNewSignUps().remove(hashPhoneNumber);
                                    NewSignUp.delete("number='" + hashPhoneNumber + "'");
                                    for (Map.Entry<String, ArrayList<String>> invitedContactsEntry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                        String keyContactNumber = invitedContactsEntry.getKey();
                                        ArrayList<String> valueContactNumber = invitedContactsEntry.getValue();
                                        if (valueContactNumber.contains(hashPhoneNumber)) {
                                            ContactManager.getInstance().invitedContacts.remove(keyContactNumber);
                                            NewSignUp.delete("contact_id='" + keyContactNumber + "'");
                                        }
                                    }

                                }

                                // ContactDetailsManager supplies the form when it knows the
                                // number; otherwise the number is normalized and given a plus
                                // prefix.
                                String hashNumber = null;
                                if (ContactDetailsManager.hasContact(number)) {
                                    hashNumber = ContactDetailsManager.getNumber2(number);
                                } else {
                                    hashNumber = StringUtils.normalizeNumber(number);
                                    hashNumber = Constants.withPlusPrefix(hashNumber);
                                }

                                // Checked again because the rewritten form can differ from the raw
                                // formatted number tested above.
                                if (!phoneNumbers.contains(PhoneUtils.
                                        formatPhoneNumber(hashNumber))) {
                                    phoneNumbers.add(PhoneUtils.
                                            formatPhoneNumber(hashNumber));
                                    phoneIds.add(hashPhoneId);
                                    phoneTypes.add("Voopee");
                                }
                            } else {
                                signUpCount++;
                                phoneNumbers.add(PhoneUtils.formatPhoneNumber(number));
                                phoneIds.add(hashPhoneId);
                                phoneTypes.add(StringUtils.getString(2131624915));
                            }
                        } else {
                            // The stored type is parsed as an int, and a null or non-numeric value
                            // becomes -2 before the label lookup.
                            int type;
                            try {
                                if (phoneType != null) {
                                    type = Integer.parseInt(phoneType);
                                } else {
                                    type = -2;
                                }
                            } catch (NumberFormatException e) {
                                type = -2;
                            }
                            // Numbers whose type maps to one particular string-resource label skip
                            // the registration check and are listed and counted as plain entries.
                            if (!PhoneUtils.getLabelForType(type).equals(StringUtils.getString(2131625488))) {
                                if (ContactManager.getInstance().registeredNumbers.get(StringUtils.hash(number)) != null) {
                                    if (ContactManager.getInstance().getNewSignUps().get(hashPhoneNumber) != null) {
                                        if (!newSignUpNumbers.contains(hashPhoneNumber)) {
                                            newSignUpNumbers.add(hashPhoneNumber);
                                        }

                                        ContactManager.getInstance().getNewSignUps().remove(hashPhoneNumber);
                                        NewSignUp.delete("number='" + hashPhoneNumber + "'");
                                        for (Map.Entry<String, ArrayList<String>> entry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                            String key = entry.getKey();
                                            ArrayList<String> invitedHashes = entry.getValue();
                                            if (invitedHashes.contains(hashPhoneNumber)) {
                                                ContactManager.getInstance().invitedContacts.remove(key);
                                                NewSignUp.delete("contact_id='" + key + "'");
                                            }
                                        }
                                    }

                                    String hashNumber = null;
                                    if (ContactDetailsManager.hasContact(number)) {
                                        hashNumber = ContactDetailsManager.getNumber2(number);
                                    } else {
                                        hashNumber = StringUtils.normalizeNumber(number);
                                        hashNumber = Constants.withPlusPrefix(hashNumber);
                                    }

                                    if (!phoneNumbers.contains(PhoneUtils.
                                            formatPhoneNumber(hashNumber))) {
                                        phoneNumbers.add(PhoneUtils.
                                                formatPhoneNumber(hashNumber));
                                        phoneIds.add(hashPhoneId);
                                        phoneTypes.add("Voopee");
                                    }
                                } else {
                                    signUpCount++;
                                    phoneNumbers.add(PhoneUtils.formatPhoneNumber(number));
                                    phoneIds.add(hashPhoneId);
                                    // A custom label takes precedence over the default label for
                                    // the type.
                                    if (!TextUtils.isEmpty(phoneLabel)) {
                                        phoneTypes.add(phoneLabel);
                                    } else {
                                        phoneTypes.add(PhoneUtils.getLabelForType(type));
                                    }
                                }
                            } else {
                                signUpCount++;
                                phoneNumbers.add(PhoneUtils.formatPhoneNumber(number));
                                phoneIds.add(hashPhoneId);
                                if (!TextUtils.isEmpty(phoneLabel)) {
                                    phoneTypes.add(phoneLabel);
                                } else {
                                    phoneTypes.add(PhoneUtils.getLabelForType(type));
                                }
                            }
                        }

                        // A number linked under this number's hash is added under the app's label
                        // if it is not listed yet, and its own pending sign-up is consumed the
                        // same way. No phone id is added for it, so phoneIds can be shorter than
                        // the other two lists, which stay aligned.
                        if (ContactManager.getInstance().linkedNumbers.get(StringUtils.hash(number)) != null) {
                            String code = ContactManager.getInstance().linkedNumbers.get(StringUtils.hash(number));
                            if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(code))) {
                                String codeHash = StringUtils.hash(code);
                                if (ContactManager.getInstance().getNewSignUps() != null) {
                                    if (ContactManager.getInstance().getNewSignUps().get(codeHash) != null) {
                                        if (newSignUpNumbers != null) {
                                            if(!newSignUpNumbers.contains(codeHash)) {
                                                newSignUpNumbers.add(codeHash);
                                            }
                                        }
                                        ContactManager.getInstance().getNewSignUps().remove(codeHash);
                                        NewSignUp.delete("number='" + codeHash + "'");
                                        for (Map.Entry<String, ArrayList<String>> entry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                            String key = entry.getKey();
                                            ArrayList<String> invitedHashes = entry.getValue();
                                            if (invitedHashes.contains(codeHash)) {
                                                ContactManager.getInstance().invitedContacts.remove(key);
                                                NewSignUp.delete("contact_id='" + key + "'");
                                            }
                                        }
                                    }
                                }

                                phoneNumbers.add(PhoneUtils.formatPhoneNumber(code));
                                phoneTypes.add("Voopee");
                            }
                        }
                    }
                }
            }
        }

        // Any cursor left from an earlier call is closed before the field is reused.
        if (dataCursor != null) {
            dataCursor.close();
        }

        // get contact's phones if there are any
        dataCursor = VoopeeApplication.getAppContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{"_count"},
                "CAST (contact_id AS TEXT) = ? AND mimetype = ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null);

        // The first query asks only for _count, so this becomes the number of phone rows for the
        // id, matched as text. It stays 0 when the cursor is null or empty.
        int phoneCount = 0;

        try {
            if(dataCursor != null) {
                if(dataCursor.moveToFirst()) {
                    phoneCount = dataCursor.getInt(0);
                }
            }

            if (dataCursor != null) {
                // Example: 3 provider rows and 1 counted cache entry gives 1 < 3, so the provider
                // is walked and already listed numbers are skipped; with 3 counted entries no
                // second pass runs.
                if (signUpCount < phoneCount) {
                    dataCursor.close();
                    dataCursor = VoopeeApplication.getAppContext().getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            NCEContactsDBModel.NCEPhoneDBModel.phoneProjection,
                            "CAST (contact_id AS TEXT) = ? AND mimetype = ?",
                            new String[]{this.contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                            null);
                    String number;
                    String phoneType;
                    String phoneId;
                    String label;
                    if (dataCursor != null) {
                        // Columns are read by position from phoneProjection: 1 number, 2 phone id,
                        // 3 type, 4 label. Reordering the projection changes what lands where.
                        while (dataCursor.moveToNext()) {
                            number = dataCursor.getString(1);
                            phoneType = dataCursor.getString(3);
                            label = dataCursor.getString(4);
                            phoneId = dataCursor.getString(2);
                            String hashPhoneNumber = StringUtils.hash(number);

                            // Rows already listed from the cache, by formatted number or id, are
                            // skipped. The logic below repeats the cache pass, except that nothing
                            // is counted here.
                            if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(number)) && !phoneIds.contains(phoneId)) {

                                if (label != null && (label == null || label.equals("Voopee"))) {
                                    if (ContactManager.getInstance().registeredNumbers.get(StringUtils.hash(number)) != null) {
                                        if (ContactManager.getInstance().getNewSignUps().get(hashPhoneNumber) != null) {
                                            if (!newSignUpNumbers.contains(hashPhoneNumber)) {
                                                newSignUpNumbers.add(hashPhoneNumber);
                                            }

                                            ContactManager.getInstance().getNewSignUps().remove(hashPhoneNumber);
                                            NewSignUp.delete("number='" + hashPhoneNumber + "'");
                                            for (Map.Entry<String, ArrayList<String>> invitedContactsEntry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                                String keyContactNumber = invitedContactsEntry.getKey();
                                                ArrayList<String> valueContactNumber = invitedContactsEntry.getValue();
                                                if (valueContactNumber.contains(hashPhoneNumber)) {
                                                    ContactManager.getInstance().invitedContacts.remove(keyContactNumber);
                                                    NewSignUp.delete("contact_id='" + keyContactNumber + "'");
                                                }
                                            }

                                        }

                                        String hashNumber = null;
                                        if (ContactDetailsManager.hasContact(number)) {
                                            hashNumber = ContactDetailsManager.getNumber2(number);
                                        } else {
                                            hashNumber = StringUtils.normalizeNumber(number);
                                            hashNumber = Constants.withPlusPrefix(hashNumber);
                                        }

                                        if (!phoneNumbers.contains(PhoneUtils.
                                                formatPhoneNumber(hashNumber))) {
                                            phoneNumbers.add(PhoneUtils.
                                                    formatPhoneNumber(hashNumber));
                                            phoneIds.add(phoneId);
                                            phoneTypes.add("Voopee");
                                        }
                                    } else {
                                        phoneNumbers.add(PhoneUtils.formatPhoneNumber(number));
                                        phoneIds.add(phoneId);
                                        phoneTypes.add(StringUtils.getString(2131624915));
                                    }
                                } else {
                                    int type;
                                    try {
                                        if (phoneType != null) {
                                            type = Integer.parseInt(phoneType);
                                        } else {
                                            type = -2;
                                        }
                                    } catch (NumberFormatException e) {
                                        type = -2;
                                    }
                                    if (!PhoneUtils.getLabelForType(type).equals(StringUtils.getString(2131625488))) {
                                        if (ContactManager.getInstance().registeredNumbers.get(StringUtils.hash(number)) != null) {
                                            if (ContactManager.getInstance().getNewSignUps().get(hashPhoneNumber) != null) {
                                                if (!newSignUpNumbers.contains(hashPhoneNumber)) {
                                                    newSignUpNumbers.add(hashPhoneNumber);
                                                }

                                                ContactManager.getInstance().getNewSignUps().remove(hashPhoneNumber);
                                                NewSignUp.delete("number='" + hashPhoneNumber + "'");
                                                for (Map.Entry<String, ArrayList<String>> entry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                                    String key = entry.getKey();
                                                    ArrayList<String> invitedHashes = entry.getValue();
                                                    if (invitedHashes.contains(hashPhoneNumber)) {
                                                        ContactManager.getInstance().invitedContacts.remove(key);
                                                        NewSignUp.delete("contact_id='" + key + "'");
                                                    }
                                                }
                                            }

                                            String hashNumber = null;
                                            if (ContactDetailsManager.hasContact(number)) {
                                                hashNumber = ContactDetailsManager.getNumber2(number);
                                            } else {
                                                hashNumber = StringUtils.normalizeNumber(number);
                                                hashNumber = Constants.withPlusPrefix(hashNumber);
                                            }

                                            if (!phoneNumbers.contains(PhoneUtils.
                                                    formatPhoneNumber(hashNumber))) {
                                                phoneNumbers.add(PhoneUtils.
                                                        formatPhoneNumber(hashNumber));
                                                phoneIds.add(phoneId);
                                                phoneTypes.add("Voopee");
                                            }
                                        } else {
                                            phoneNumbers.add(
                                                    PhoneUtils.formatPhoneNumber(number));
                                            phoneIds.add(phoneId);
                                            if (!TextUtils.isEmpty(label)) {
                                                phoneTypes.add(label);
                                            } else {
                                                phoneTypes.add(PhoneUtils.getLabelForType(type));
                                            }
                                        }
                                    } else {
                                        phoneNumbers.add(
                                                PhoneUtils.formatPhoneNumber(number));
                                        phoneIds.add(phoneId);
                                        if (!TextUtils.isEmpty(label)) {
                                            phoneTypes.add(label);
                                        } else {
                                            phoneTypes.add(PhoneUtils.getLabelForType(type));
                                        }
                                    }
                                }

                                // Linked numbers are handled as in the cache pass and add no phone
                                // id.
                                if (ContactManager.getInstance().linkedNumbers.get(StringUtils.hash(number)) != null) {
                                    String code = ContactManager.getInstance().linkedNumbers.get(StringUtils.hash(number));
                                    if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(code))) {
                                        String codeHash = StringUtils.hash(code);
                                        if (ContactManager.getInstance().getNewSignUps().get(codeHash) != null) {
                                            if(!newSignUpNumbers.contains(codeHash)) {
                                                newSignUpNumbers.add(codeHash);
                                            }
                                            ContactManager.getInstance().getNewSignUps().remove(codeHash);
                                            NewSignUp.delete("number='" + codeHash + "'");
                                            for (Map.Entry<String, ArrayList<String>> entry : ContactManager.getInstance().invitedContacts.entrySet()) {
                                                String key = entry.getKey();
                                                ArrayList<String> invitedHashes = entry.getValue();
                                                if (invitedHashes.contains(codeHash)) {
                                                    ContactManager.getInstance().invitedContacts.remove(key);
                                                    NewSignUp.delete("contact_id='" + key + "'");
                                                }
                                            }
                                        }

                                        phoneNumbers.add(PhoneUtils.formatPhoneNumber(code));
                                        phoneTypes.add("Voopee");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the provider pass is printed, and the lists keep what was
            // collected so far.
            e.printStackTrace();
        } finally {
            // Publishes the lists to the fields read by the message action, then closes the cursor
            // and clears the field.
            this.phoneNumbers = phoneNumbers;
            this.phoneLabels = phoneTypes;
            if (dataCursor != null) {
                dataCursor.close();
            }
            dataCursor = null;
            // When no number carries the app's label, the contact's invitation and its cached
            // status, mood, presence, numbers, labels, profile and photo entries are removed, and
            // its NewSignUp rows are deleted.
            if (!phoneTypes.contains("Voopee")) {
                ContactManager.getInstance().invitedContacts.remove(contactId);
                ContactManager.getInstance().contactStatuses.remove(contactId);
                ContactManager.getInstance().contactMoods.remove(contactId);
                ContactManager.getInstance().contactPresence.remove(contactId);
                ContactManager.getInstance().contactNumbers.remove(contactId);
                ContactManager.getInstance().contactLabels.remove(contactId);
                ContactManager.getInstance().contactProfiles.remove(contactId);
                ContactManager.getInstance().contactPhotos.remove(contactId);
                NewSignUp.delete("contact_id='" + contactId + "'");
            }
        }

    }


    /**
     * Updates the contact card list with the given numbers and labels.
     */
    private synchronized void updateContactCard(LinkedList<String> numbers, LinkedList<String> labels) {

        // The adapter is recreated if missing and attached to the list view when one exists.
        if (cardAdapter == null) {
            cardAdapter = new ContactCardAdapter(HalfPriceAndroidClientActivity.getInstance(),
                    new LinkedList<String>(),
                    new LinkedList<String>(),
                    new ArrayList<String>());

            if (listView != null) {
                listView.setAdapter(cardAdapter);
            }
        }

        // The lists are assigned by reference, so the task's lists become the adapter's data.
        cardAdapter.numbers = numbers;
        cardAdapter.sources = labels;
        // The call target is the first collected number, or the number the card was opened with
        // when none were collected.
        contactNumber = numbers.isEmpty() ? phoneNumber : numbers.getFirst();
        // The adapter gets the shared static list, which is null after clearNewSignUpNumbers or
        // onDestroyView.
        cardAdapter.voopeeNumbers = newSignUpNumbers;

        cardAdapter.notifyDataSetChanged();
        // The notification shows the remaining count and is flagged changed when collection
        // altered it since loadContact, e.g. 4 before and 3 after gives true.
        PeopleManager.updateSignUpNotification(ContactManager.getInstance().getNewSignUps().size(),
                contactCountBefore != ContactManager.getInstance().getNewSignUps().size() ? true : false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Does nothing unless the contact sheet is open.
        if(HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().isContactSheetOpen) {
            // Header effects apply only while the header row is the first visible item.
            if (listView.getFirstVisiblePosition() == 0) {
                int scrollY = 0;
                View child = listView.getChildAt(0);
                if (child != null) {
                    scrollY = child.getTop();
                }
                int headerBottom = headerInfoView.getTop();
                int infoHeight = stickyInfoLayout.getHeight();

                // The strip's y is the top of the first child plus the gap between the details
                // view's top and the strip's height, clamped at 0. E.g. top -100, details 400,
                // height 80 gives 220; top -400 gives -80, clamped to 0, so the strip sticks.
                int finalY = Math.max(0, scrollY + (headerBottom - infoHeight));
                stickyInfoLayout.setY(finalY);

                View parallaxImage = avatarImage;

                Rect bounds = new Rect();
                // The avatar's local visible top grows as the header scrolls off-screen, and it
                // drives both the alpha and the parallax.
                parallaxImage.getLocalVisibleRect(bounds);
                if (lastParallaxOffset != bounds.top) {
                    int offset = 50;
                    lastParallaxOffset = bounds.top + offset;
                    // bounds.top clamped to 150..255, e.g. 90 gives 150, 200 stays 200, 300 gives
                    // 255.
                    int alpha = bounds.top >= 255 ? 255 : (bounds.top <= 150 ? 150 : bounds.top);

                    toolbarBackground.setAlpha(alpha);
                    // Moving the image down by half its hidden height makes it scroll at half the
                    // list's speed.
                    parallaxImage.setY((float) (bounds.top / 2.0));
                    if(isRemoteProfile && alpha == 255) {
                        parallaxImage.requestLayout();
                    }
                }
            }

            // Once the list end is visible, the strip is reset to y 0 on the first scroll with a
            // new end index whose first child is not at the top. While the end is out of view, the
            // index is only tracked.
            int currentLastVisibleItem = firstVisibleItem + visibleItemCount;
            if(currentLastVisibleItem == totalItemCount) {
                if (lastVisibleItem != currentLastVisibleItem) {
                    //the last item is visible and no changes has been made.
                    if(listView.getChildCount() != 0) {
                        if (listView.getChildAt(0).getTop() != 0) {
                            //if the first visible item is not at the top
                            lastVisibleItem = currentLastVisibleItem;
                            //reset the y to zero
                            stickyInfoLayout.setY(0);
                        }
                    }
                }
            } else {
                lastVisibleItem = currentLastVisibleItem;
            }
        }
    }

    /**
     * Calls {@link #launchContactIntent(boolean, CharSequence, List, List)} method to edit the contact to Contacts application.
     */
    private void editContact(boolean isEditMode) {
        launchContactIntent(isEditMode, displayName, cardAdapter.numbers, cardAdapter.sources);
    }

    /**
     * Launches intent to edit or add the {@link #contactId} to Contacts application.
     */
    private void launchContactIntent(boolean editMode, CharSequence displayName,
                                     List<String> numbers, List<String> numberSources) {
        ArrayList<ContentValues> data = new ArrayList<>();
        Intent intent;

        // Edit mode opens the insert-or-edit picker for the contact item type; otherwise a new
        // contact is inserted with the name prefilled.
        if (editMode) {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        } else {
            // Inserting New Contact
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }

        // One phone data row per number, with its type looked up from the label at the same index,
        // so numberSources must be at least as long as numbers.
        for (int i = 0; i < numbers.size(); i++) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers.get(i));
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    PhoneUtils.getTypeForLabel(numberSources.get(i)));
            // The custom type needs an explicit LABEL.
            if (PhoneUtils.getTypeForLabel(numberSources.get(i)) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                row.put(ContactsContract.CommonDataKinds.Phone.LABEL, StringUtils.getString(2131625532));
            }
            data.add(row);
        }

        // The rows travel as the Insert.DATA extra of the contacts intent.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        // Request code 8 identifies this launch when its result comes back to the fragment.
        startActivityForResult(intent, 8);
    }

    /**
     * Loads the name, avatar and numbers of the contact and updates the contact card.
     */
    class ReloadProfileAsyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Fresh lists for each task instance, so a new load never appends to an earlier one's
         * lists; after the run they become the adapter's lists.
         */
        LinkedList<String> phoneNumbers = new LinkedList<>();
        LinkedList<String> phoneTypes = new LinkedList<>();
        LinkedList<String> phoneIds = new LinkedList<>();


        @Override
        protected Object doInBackground(Object... params) {
            return loadProfileInBackground();
        }

        @Override
        protected void onPostExecute(final Object o) {
            super.onPostExecute((Void) o);

            // A cancelled task leaves the card untouched.
            if(!isCancelled()) {
                // A null name, meaning neither the cache nor the provider has the contact, closes
                // the open sheet and shows a snack bar, and the loading view stays up. If the
                // sheet is closed, the card updates with the subtitle hidden.
                if (displayName == null && HalfPriceAndroidClientActivity.getInstance().isContactSheetOpen) {
                    HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();
                    SnackBarManager.show(
                            HalfPriceAndroidClientActivity.getInstance().contentFrame
                            , StringUtils.getString(2131624218));
                } else {
                    subtitleText.setVisibility(View.GONE);
                    contactName = displayName;
                    if (displayName != null) {
                        subtitleText.setText(ContactManager
                                .formatName(displayName.toString()));
                        subtitleText.setVisibility(View.VISIBLE);
                    } else {
                        subtitleText.setVisibility(View.GONE);
                    }

                    // The card is updated first and the loading view hidden afterwards.
                    updateContactCard(phoneNumbers, phoneTypes);
                    if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }
        }

        private Void loadProfileInBackground() {
            // AsyncTask threads come from a pool, so the name stays on that thread after this
            // task.
            Thread.currentThread().setName("ContactCardReloadProfileAsyncTask");
            try {
                if (isRemoteProfile) {

                    displayName = SmsMmsUtils.getJsonValue(profileJson,"dn");

                    final String photo = SmsMmsUtils.getJsonValue(profileJson, "photo");

                    // Image display is posted to the UI thread through the static activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VoopeeApplication.avatarFetcher.displayImage(photo, avatarImage, true);
                        }
                    });

                    String tel =  SmsMmsUtils.getJsonValue(profileJson, "tel");
                    // tel holds a JSON array. A malformed array ends the load through the
                    // JSONException catch, keeping whatever was added before it.
                    JSONArray telJsonArray = new JSONArray(tel);


                    for(int i=0;i<telJsonArray.length();i++) {
                        String number = SmsMmsUtils.getJsonValue(telJsonArray.get(i).toString(), "n");
                        String type = SmsMmsUtils.getJsonValue(telJsonArray.get(i).toString(), "t");
                        phoneNumbers.add(PhoneUtils.formatPhoneNumber(number));
                        phoneTypes.add(type);
                    }

                } else {

                    // Local path: name, then photo, then numbers, with 100 ms pauses between
                    // steps.
                    displayName = retrieveDisplayName();
                    SystemClock.sleep(100);

                    retrievePhoto();

                    SystemClock.sleep(100);
                    collectPhoneNumbers(phoneNumbers, phoneTypes, phoneIds);
                    // If the shared list holds any consumed sign-up, from this card or an earlier
                    // one since it is static, the multi-contact list reloads its contacts.
                    if(activity != null && activity.peopleManager != null) {
                        if (activity.peopleManager.multiContactView != null) {
                            if (activity.peopleManager.multiContactView.adapter != null) {
                                if(newSignUpNumbers != null) {
                                    if(newSignUpNumbers.size() > 0) {
                                        activity.peopleManager.multiContactView.reloadContacts();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // onPostExecute casts this null result to Void.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Retrieves the name of the contact using the {@link #contactId}.
     * @return the display name of the contact.
     */
    @SuppressWarnings({"OverlyLongMethod", "OverlyNestedMethod"})
    private CharSequence retrieveDisplayName() {
        // The contacts cache is checked first; otherwise the provider's Contacts table is queried
        // by _id cast to text, and the result is null when neither has the contact.
        if (ContactManager.getInstance().contacts.get(contactId) != null) {
            return ContactManager.getInstance().contacts.get(contactId).getDisplayName();
        } else {
            CharSequence result = null;

            Cursor cursor = null;
            try {
                cursor = VoopeeApplication.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                        "CAST (_id AS TEXT) = ? ", new String[]{contactId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // nothing found? doesn't matter
            return result;
        }
    }

    /**
     * Retrieves photo using the {@link #contactId}.
     */
    @SuppressWarnings("OverlyNestedMethod")
    private void retrievePhoto() {
        try {
            // With an opened number, the avatar is looked up by the number's hash on the UI
            // thread. Otherwise the provider photo URI is loaded, which needs a numeric id.
            if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new CachedAvatarRunnable(this));
            } else if (!"".equals(contactId)) {
                // A non-numeric or null id makes Long.valueOf throw NumberFormatException, which
                // is caught below; a null id passes the check above and ends here.
                final Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                AvatarManager.loadAvatar(avatarImage, photoUri.toString(), contactId,
                        -1, avatarSize, true);
            }
        } catch (NumberFormatException nfe) {
            // do nothing, just default
        } finally {
            // Posted in every case and last, so on the UI queue it runs after the cached-avatar
            // runnable posted above.
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new DefaultAvatarRunnable(this));
        }
    }
}
