/*
 * Builds and reacts to the main toolbar's menu for the app's pages. Every public method except the
 * event handler first calls loadState, which copies the activity singleton, its toolbar, current
 * page and the messages, moods, more and people managers with their state numbers into fields, so
 * each call works on a fresh snapshot. updateToolbarMenu inflates the menu that fits the messages
 * tab's state, while handleMenuItemClick dispatches a clicked item by id, then by page and
 * sub-state, to those managers, dialogs and services. The static allSelected flag ties the
 * delete-all toggle to the icon chosen on rebuild, and a GreetingsEvent restores the greetings
 * items.
 */
package ph.privivex.nce.managers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.dialogs.ContextMenuDialog;
import ph.privivex.nce.contacts.dialogs.NCEFavoritesDialog;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.events.GreetingsEvent;
import ph.privivex.nce.messages.MMSPreviewFragment;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.ReloadThreadListRunnable;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.messages.dialogs.DeleteConfirmationDialog;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.moods.event.MoodsGroupEvent;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.presenter.MoodsGroupInfoPresenter;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.moods.view.fragment.MoodsGroupInfoFragment;
import ph.privivex.nce.moods.view.fragment.MoodsGroupSettingsFragment;
import ph.privivex.nce.more.AddStopPersonFragment;
import ph.privivex.nce.more.CallForwardingView;
import ph.privivex.nce.more.ChangeFontSizeView;
import ph.privivex.nce.more.DesignView;
import ph.privivex.nce.more.GreetingVoicemailFragment;
import ph.privivex.nce.more.GreetingsManager;
import ph.privivex.nce.more.GreetingsView;
import ph.privivex.nce.more.MinimizeMyPhoneBillManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MyInfoEdit;
import ph.privivex.nce.more.MyInfoFragment;
import ph.privivex.nce.more.ProfileSaveRunnable;
import ph.privivex.nce.more.dialogs.DeleteStopThisPersonDialog;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.more.dialogs.RemoveCountriesDialog;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

/**
 * This class is responsible for handling the inflation of the menu item of the
 * toolbar.
 */

public class ToolbarManager {

    /**
     * Handed to setToolbarTitle as its class-name argument when a top-up voucher is saved.
     */
    private String className = ToolbarManager.class.getSimpleName();
    /**
     * These four are copied from the activity on every loadState and stay null while the activity
     * has no such manager, which is what the null checks below test.
     */
    public MessagesManager messagesManager;
    public MoodsManager moodsManager;
    public MoreManager moreManager;
    public PeopleManager peopleManager;

    /**
     * Holds the search view itself.
     */
    public SearchView searchView;

    /**
     * Holds the application toolbar in the main activity.
     */
    public Toolbar toolbar;

    /**
     * Holds the HalfPrice activity itself for getting other managers.
     */
    public HalfPriceAndroidClientActivity activity;

    /**
     * Holds the event bus for listening to registered events.
     */
    private EventBus eventBus;

    /**
     * Holds the current page of the application itself.
     */
    private int activityState = 0;

    /**
     * Holds the state of the people manager inside the people tab.
     */
    public int peopleMode;

    /**
     * Holds the state of the message manager inside the messages tab.
     */
    int messageState;

    /**
     * Holds the state of the mood manager inside of the mood tab.
     */
    public int moodsState;

    /**
     * Holds the state of the more manager inside of the more tab.
     */
    public int moreState;

    /**
     * Holds the state of the people manager inside the contacts tab, read when its menu is built.
     */
    public int contactsState;

    /**
     * The bar that holds the title; a conversation shows it again when it closes.
     */
    public View actionBarView;

    public static boolean isLocked = false;

    /**
     * Load of the states that is needed for the manager itself.
     */
    public final void loadState() {
        // Everything is re-read from the activity singleton instead of being kept, so after a page
        // change the next call sees the new page, toolbar and managers; getInstance must return a
        // live activity, since the next line dereferences it.
        activity = HalfPriceAndroidClientActivity.getInstance();
        activityState = activity.currentPage;
        toolbar = activity.toolbar;
        // The isRegistered guard matters because loadState runs on almost every call and EventBus
        // throws when the same subscriber is registered twice; from the first call on, this
        // instance receives GreetingsEvent posts.
        eventBus = EventBus.getDefault();
        if(!eventBus.isRegistered(this)){
            eventBus.register(this);
        }
        // Both helpers are replaced by new instances on every call, so anything they hold lasts
        // only until the next loadState.
        fabButtonManager = new FabButtonManager();
        avatarManager = new AvatarManager();
        if (activity != null) {
            messagesManager = activity.messagesManager;
            moodsManager = activity.moodsManager;
            moreManager = activity.moreManager;
            peopleManager = activity.peopleManager;
        }
        // Each sub-state is a snapshot taken now; when its manager is null the field keeps the
        // value from an earlier call, so messageState can still read 1 after the messages manager
        // is gone.
        if (peopleManager != null) {
            peopleMode = peopleManager.viewState;
        }

        if (messagesManager != null) {
            messageState = messagesManager.state;
        }

        if (moodsManager != null) {
            moodsState = moodsManager.state;
        }

        if (moreManager != null) {
            moreState = moreManager.state;
        }
    }

    /**
     * Only refreshes the snapshot; unlike resetToolbar it changes nothing on the toolbar.
     */
    public final void reset() {
        loadState();
    }

    /**
     * Clears what a previous page left on the toolbar before the current page builds its menu; its
     * items go to the activity's options handling unless the page sets its own listener.
     */
    public final void resetToolbar() {
        loadState();
        if (peopleManager != null) {
            // contactsState is refreshed only here, not in loadState, so it reflects the people
            // manager at the latest toolbar reset.
            contactsState = peopleManager.state;
        }
        // A plain copy of the toolbar field, so actionBarView is null when the activity has no
        // toolbar yet.
        actionBarView = toolbar;
        if (toolbar != null) {
            // the page's menu items go to the activity unless the page sets its own listener
            toolbar.setOnMenuItemClickListener(new ActivityMenuItemClickListener(this));
            // Clearing the subtitle drops whatever setToolbarSubtitle left from the previous page.
            toolbar.setSubtitle(null);
        }
    }

    /**
     * Sets the More page mode; its entry in the more tabs array is the toolbar title.
     */
    public final void setMode(int mode) {
        loadState();
        // The title is the entry of the more tabs string array at index mode.
        String[] titles = activity.getResources().getStringArray(R.array.more_tabs);
        // The range check keeps a bad mode from throwing: with five titles, mode 5 or -1 sets no
        // title, yet the menu is still invalidated below.
        if (toolbar != null && mode >= 0 && mode < titles.length) {
            toolbar.setTitle(titles[mode]);
        }
        // Invalidation makes the activity recreate its options menu, so the items for the new mode
        // appear on its next menu pass.
        activity.supportInvalidateOptionsMenu();
    }

    public final void setToolbarSubtitle(String className, String subtitle) {
        loadState();
        // A null subtitle removes the line, as resetToolbar does; with no toolbar the call does
        // nothing.
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Has the activity build the toolbar menu again for the current page.
     */
    public final void updateToolbar(String className, Menu menu) {
        loadState();
        // Only invalidates, which makes the activity recreate its options menu for the page it is
        // on.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Inflates the toolbar menu that fits the current state of the messages tab.
     * @param item  a tag that is only written to the log.
     * @param menu  the menu of the toolbar.
     */
    public final boolean updateToolbarMenu(String item, Menu menu) {
        // The return value is true for every handled state that reaches its break and false for
        // unhandled states and the anchored case below; state 8, for example, returns true even
        // when it inflated nothing.
        boolean isFragmentView = false;
        // messageState comes from this refresh, so the branch taken follows messagesManager.state
        // at call time.
        loadState();
        new StringBuilder().append("messageToolbar: ")
                .append(item)
                .append(" ")
                .append(messageState);
        switch (messageState) {

            // State 1 is the thread list: a selection menu while a preview shows, threads are
            // being selected or the title view is visible, otherwise the normal messages menu with
            // its search field.
            case 1:

                // if conversation preview layout is showing
                // or selection is on going on chat thread
                if ((messagesManager.threadView != null && MessagesThreadView.isPreviewShowing())
                        || messagesManager.threadView.isSelecting
                        || activity.messagesManager.getTitleView().getVisibility() == View.VISIBLE) {
                    // inflateMenu adds to toolbar.getMenu(), while the lookups below go through
                    // menu, so the caller must pass the toolbar's own menu for these items to be
                    // found.
                    toolbar.inflateMenu(R.menu.menu_conversations_selection);
                    menu.findItem(R.id.action_delete_all).setVisible(true);
                    // The icon mirrors the static allSelected flag that the delete-all click
                    // toggles, so a rebuilt menu keeps the toggle's look.
                    menu.findItem(R.id.action_delete_all).setIcon(allSelected
                            ? R.drawable.icn_delete_all_toggle_on_2x
                            : R.drawable.icn_delete_all_toggle_off_2x);
                    // Thread count decides what stays: with 3 threads both 2131297543 and call
                    // forwarding go, with 1 only call forwarding goes, with 0 both stay here but
                    // 2131297543 is dropped in the branch below. Removing an id that is already
                    // gone does nothing.
                    if (messagesManager.threadView.getThreadCount() > 1) {
                        menu.removeItem(2131297543);
                        menu.removeItem(R.id.action_call_forwarding);
                    } else if (messagesManager.threadView.getThreadCount() == 1) {
                        menu.removeItem(R.id.action_call_forwarding);
                    }
                    // Any thread present removes cancel; with none, cancel is shown and 2131297543
                    // and the delete item are dropped, leaving cancel and delete all for an empty
                    // list.
                    if (messagesManager.threadView.getThreadCount() > 0) {
                        menu.removeItem(R.id.action_cancel); // remove cancel button
                    } else {
                        menu.findItem(R.id.action_cancel).setVisible(true);
                        menu.removeItem(2131297543);
                        menu.removeItem(R.id.action_delete_item);
                    }
                    // A selected thread whose address is not all digits, or has no address but a
                    // non-zero groupType, loses 2131297543 and call forwarding: address 12345
                    // keeps them, +12345 drops them because the plus sign is not a digit.
                    if(messagesManager.threadView.selectedThread != null){
                        if ((!TextUtils.isEmpty(messagesManager.threadView.selectedThread.address)
                                && !messagesManager.threadView.selectedThread.address.matches("\\d+"))
                                || (TextUtils.isEmpty(messagesManager.threadView.selectedThread.address)
                                && messagesManager.threadView.selectedThread.groupType != 0)) {
                            menu.removeItem(2131297543);
                            menu.removeItem(R.id.action_call_forwarding);
                        }

                    }
                    isFragmentView = true;
                } else {
                    // inflate when otherwise
                    toolbar.inflateMenu(R.menu.menu_messages);

                    // inflate the search view and collapse view
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    // A menu without a search item gets no search listeners.
                    if (searchItem != null) {
                        // The search item's action view is the SearchView kept in the searchView
                        // field.
                        searchView = (SearchView)
                                MenuItemCompat.getActionView(searchItem);
                        searchView.setQueryHint(StringUtils.getString(R.string.search_conversation_hint));
                        searchView.setFocusable(true);
                        // Typed query text goes to the activity, which is the query listener.
                        searchView.setOnQueryTextListener(activity);

                        // Opening search hides the main views and switches the floating button to
                        // the thread view's search mode before any reload.
                        searchView.setOnSearchClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // set view mode for the activity
                                activity.hideMainViews();

                                fabButtonManager.updateForFragment(MessagesThreadView.class.getSimpleName(), true);

                                // activityState is the field stored by the most recent loadState,
                                // read when the click happens, while messagesManager.state is read
                                // live; the reload runs only for page 3 with the thread list
                                // (state 1) showing.
                                if(activityState == 3 && messagesManager != null
                                        && messagesManager.threadView != null
                                        && messagesManager.state == 1){
                                    // The flag is set before the reload so the reload runs with
                                    // filtering suppressed.
                                    messagesManager.threadView.isFilterSuppressed = true;
                                    // Without contacts permission the reload goes through
                                    // ReloadThreadListRunnable on the UI thread instead of
                                    // loadThreads.
                                    if(PermissionUtils.hasPermission(activity, "android.permission.READ_CONTACTS")){
                                        // force filter read
                                        messagesManager.threadView.loadThreads();
                                    }else{
                                        MessagesThreadView threadView = messagesManager.threadView;
                                        HalfPriceAndroidClientActivity.getInstance()
                                                .runOnUiThread(new ReloadThreadListRunnable(threadView));
                                    }
                                }

                            }
                        });
                        // Closing matches ContactsSearchCloseListener but for the thread view's
                        // floating button; false keeps the SearchView's default close, which
                        // clears the query and collapses it.
                        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                            @Override
                            public boolean onClose() {
                                activity.setHomeUpMode(false);
                                activity.showMainViews(true);
                                fabButtonManager.updateForFragment(MessagesThreadView.class.getSimpleName(), false);
                                return false;
                            }
                        });

                        // Expansion is always allowed; collapse brings back the main views and
                        // shows the thread view's floating button, returning true so the collapse
                        // proceeds.
                        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                // on Collapse
                                activity.setHomeUpMode(false);
                                activity.showMainViews(true);
                                fabButtonManager.showFabButton(MessagesThreadView.class.getSimpleName(), true);
                                return true;
                            }
                        });
                    }


                    // set on item listener item for handling clicks
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item clicks go to the activity, the same routing resetToolbar
                            // installs, set again after this menu is inflated.
                            return activity.onOptionsItemSelected(item);
                        }
                    });
                    isFragmentView = true;
                }
                break;

            // States 2, 4 to 7 and 13 to 16 share the conversation menu.
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
                // While the activity is anchored these states, except 4, build nothing and return
                // false: state 5 anchored stops here, state 4 anchored carries on.
                if ((activity.isAnchored && messageState != 4)) {
                    break;
                }

                // The static selection flag picks the selection menu with the delete item hidden
                // and cancel and delete all shown; 2131297543 and call forwarding are removed
                // through menu, the rest set through toolbar.getMenu().
                if(SMSDetailsView.isInSelectionMode){
                    toolbar.inflateMenu(R.menu.menu_conversations_selection);
                    menu.removeItem(2131297543);
                    menu.removeItem(R.id.action_call_forwarding);
                    toolbar.getMenu().findItem(R.id.action_delete_item).setVisible(false);
                    toolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_delete_all).setVisible(true);
                }else{
                    // Outside selection the details menu is inflated and its clicks forwarded to
                    // the activity.
                    toolbar.inflateMenu(R.menu.menu_sms_details);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return activity.onOptionsItemSelected(item);
                        }
                    });

                    // Any exception while trimming items is printed and swallowed, leaving the
                    // menu as far as it got; the method still returns true.
                    try{
                        if(messagesManager != null && messagesManager.smsDetailsView != null){
                            messagesManager.smsDetailsView.getRecipientAddresses();
                            // After normalizing, the current address must match numericPattern;
                            // otherwise 2131297533 and 2131297537 are removed.
                            if(!SMSDetailsView.numericPattern.matcher(Utils.normalizeNumber(SMSDetailsView.currentAddress)).matches()){
                                menu.removeItem(2131297533);
                                menu.removeItem(2131297537);
                            }

                            // Of 2131297533, 2131297534, 2131297536 and 2131297537: on-net with
                            // threadType 1 and a numeric address only 2131297537 is left; off-net
                            // with a numeric address 2131297533 and 2131297534 are left; off-net
                            // with a non-numeric address only 2131297534 is left.
                            if(Common.getInstance().isOnNetMessaging()){
                                menu.removeItem(2131297533);
                                menu.removeItem(2131297534);
                                if(messagesManager.smsDetailsView.messageThread != null
                                        && messagesManager.smsDetailsView.messageThread.threadType == 1){
                                    menu.removeItem(2131297536);
                                }else{
                                    menu.removeItem(2131297537);
                                }

                            }else{
                                menu.removeItem(2131297537);
                                menu.removeItem(2131297536);
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                isFragmentView = true;
                break;

            // new group conversation - selection
            case 8:
                // A title and done menu are set only for a share or forward in selection mode 0 or
                // 1, or for recipient type 6 or 8; any other case inflates nothing but still
                // returns true.
                if((messagesManager.recipientSelection.isShareOrForwardMessage()
                        && (MessageRecipientSelectionActivity.getSelectionMode() == 0
                        || MessageRecipientSelectionActivity.getSelectionMode() == 1
                        ))
                        || messagesManager.recipientSelection.messageRecipientType == 6
                        || messagesManager.recipientSelection.messageRecipientType == 8) {

                    if(messagesManager.recipientSelection.isShareOrForwardMessage()){
                        // For share or forward, recipient type 1 uses the select-people wording
                        // and every other type the move-to wording; with at least one recipient
                        // the formatted count string is appended.
                        if(messagesManager.recipientSelection.getRecipientCount() > 0){
                            if(messagesManager.recipientSelection.messageRecipientType != 1){
                                toolbar.setTitle( StringUtils.getString(R.string.title_move_to) + VoopeeApplication.getAppContext().getString(
                                        R.string.title_people_conversation_selected, messagesManager.recipientSelection.getRecipientCount()));
                            }else{
                                toolbar.setTitle(StringUtils.getString(R.string.tag_select_people) +
                                        VoopeeApplication.getAppContext().getString(R.string.title_people_conversation_selected,
                                                messagesManager.recipientSelection.getRecipientCount()));
                            }

                        }else{
                            if(messagesManager.recipientSelection.messageRecipientType != 1){
                                toolbar.setTitle(StringUtils.getString(R.string.title_move_to));
                            }else{
                                toolbar.setTitle(StringUtils.getString(R.string.tag_select_people));
                            }

                        }

                    }else if(messagesManager.recipientSelection.messageRecipientType == 6) {
                        // Type 6 fills the add-members format with the count, so 3 selected puts 3
                        // into it; with none the plain members title shows.
                        if (messagesManager.recipientSelection.getRecipientCount() > 0) {
                            toolbar.setTitle(String.format(StringUtils.getString(R.string.add_members), messagesManager.recipientSelection.getRecipientCount()));
                        } else {
                            toolbar.setTitle(StringUtils.getString(R.string.title_members));
                        }
                    }else if(messagesManager.recipientSelection.messageRecipientType == 8){
                        // Type 8 sets a title only when no one is selected; with a selection the
                        // current title stays.
                        if (messagesManager.recipientSelection.getRecipientCount() <= 0) {
                            toolbar.setTitle(StringUtils.getString(R.string.title_moods_post_members));
                        }
                    }

                    // The done menu is picked by comparing the action button's shown text with the
                    // move and participants strings, both read from resources in the current
                    // language; anything else gets the chat menu.
                    if(messagesManager.recipientSelection.getActionButtonText().equals(StringUtils.getString(R.string.move))){
                        toolbar.inflateMenu(R.menu.menu_done_next);
                    }else if(messagesManager.recipientSelection.getActionButtonText().equals(StringUtils.getString(R.string.title_participants))){
                        toolbar.inflateMenu(R.menu.menu_done_participants);
                    }else{
                        toolbar.inflateMenu(R.menu.menu_done_chat);
                    }


                }
                isFragmentView = true;
                break;

            // sms details view
            case 9:
            case 10:
                // Send mode 1 shows the template title and any other mode the main SMS title; both
                // get the done-next menu.
                if(messagesManager.smsDetailsView.getMessageSendMode() == 1){
                    toolbar.setTitle(StringUtils.getString(R.string.sms_template_title));
                }else{
                    toolbar.setTitle(StringUtils.getString(R.string.sms_title_main));
                }
                toolbar.inflateMenu(R.menu.menu_done_next);
                isFragmentView = true;
                break;

            // MMS preview fragment
            case 11:
                // The recipient selection's preview fragment wins when it exists; otherwise the
                // details view's is used.
                MMSPreviewFragment mmsPreviewFragment = null;

                if(messagesManager.recipientSelection != null && messagesManager.recipientSelection.mmsPreviewFragment != null){
                    mmsPreviewFragment = messagesManager.recipientSelection.mmsPreviewFragment;
                }else{
                    mmsPreviewFragment = messagesManager.smsDetailsView.mmsPreviewFragment;
                }

                new StringBuilder().append("mmsPreviewFragment :: ")
                        .append(mmsPreviewFragment);

                if(mmsPreviewFragment != null){
                    // The path is the fragment's filePath, else the path key of the recipient
                    // selection's shared JSON, and stays empty when neither is present.
                    String path = "";
                    if(!TextUtils.isEmpty(mmsPreviewFragment.filePath)){
                        path = mmsPreviewFragment.filePath;
                    }else{
                        if(messagesManager.recipientSelection != null){
                            path = SmsMmsUtils.getJsonValue(messagesManager.recipientSelection.sharedPath, "path");
                        }
                    }
                    if(!TextUtils.isEmpty(path)){
                        // The menu is chosen in the callback: a true result gets the participants
                        // done menu, false the important menu. isFragmentView becomes true whether
                        // or not the callback has run yet, and a null result would throw when
                        // unboxed.
                        SmsMmsUtils.checkAnimatedByMime(path, null, new Callback() {
                            @Override
                            public final void onResult(Object show){
                                if((Boolean) show){
                                    toolbar.inflateMenu(R.menu.menu_done_participants);

                                }else{
                                    toolbar.inflateMenu(R.menu.menu_important);
                                }
                            }
                        });
                    }else{
                        // No usable path falls back to the important menu, as does a missing
                        // preview fragment below.
                        toolbar.inflateMenu(R.menu.menu_important);

                    }
                }else{
                    toolbar.inflateMenu(R.menu.menu_important);
                }

                isFragmentView = true;
                break;

            default:
                break;
        }
        return isFragmentView;
    }

    /**
     * Update the title of the toolbar with the entry of the more tabs
     * string array at the given index, or with the home title when
     * the index is -1.
     * @param index     the index in the string array.
     */
    public final void setTitleByIndex(int index){
        // Index -1 picks the home title; any other index reads more tabs with no range check, so
        // an index past the array's end throws ArrayIndexOutOfBoundsException. The minimize flow
        // below passes 4.
        loadState();
        if(index == -1){
            toolbar.setTitle(StringUtils.getString(R.string.home));
        }else{
            toolbar.setTitle(activity.getResources().getStringArray(R.array.more_tabs)[index]);
        }
    }

    /**
     * Set the toolbar title.
     * @param className     the current manager class name, only logged.
     * @param message        the message to be displayed on the toolbar
     */
    public final void setToolbarTitle(String className, String message){
        new StringBuilder().append("setToolbarTitle: ")
                .append(className)
                .append(" ")
                .append(message);
        loadState();
        // toolbar must already be set; unlike setToolbarSubtitle there is no null check.
        toolbar.setTitle(message);
    }

    /**
     * Menu item click for every toolbar item.
     * @param selectedItem  the item selected.
     * @param rootView      the view base.
     */
    public final boolean handleMenuItemClick(MenuItem selectedItem, final FrameLayout rootView) {
        loadState();
        // page is the activity's current page at click time, the same value loadState just copied
        // into activityState.
        int page = activity.currentPage;
        // Dispatch goes by item id, then by page and the tab manager's state. Only conversation
        // info and edit contact return true; every other path, handled or not, ends at the false
        // below.
        switch (selectedItem.getItemId()) {
            case R.id.action_save_item:
                // Only page 5 reacts: more state 5 opens abroad panel 3, state 22 records a
                // greeting once the microphone permission is held.
                if (page == 5) {
                    switch (moreManager.getCurrentState()) {
                        case 5:
                            if (moreManager.getMinimizeManager() != null
                                    && moreManager.getMinimizeManager().getAbroadView() != null) {
                                moreManager.getMinimizeManager().getAbroadView().showPanel(3);
                            }
                            break;
                        case 22:
                            // Without the permission a request is made with code 806 and nothing
                            // is recorded on this click.
                            if (!PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                                    PermissionUtils.MICROPHONE)) {
                                PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(),
                                        "android.permission.RECORD_AUDIO",
                                        StringUtils.getString(R.string.permission_denied_record_audio),
                                        806,
                                        806,
                                        PermissionUtils.GREETINGS);
                                break;
                            }
                            if (moreManager.getGreetingsView() != null) {
                                moreManager.getGreetingsView().recordGreeting();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 2131297505:
                // The fragment's fields are blanked to empty strings, not null, before it is
                // shown; the save path for more state 18 calls equals on contactId and
                // contactName.
                if (page == 5) {
                    AddStopPersonFragment addStopPersonFragment = moreManager.addStopPersonFragment;
                    addStopPersonFragment.contactName = "";
                    addStopPersonFragment.contactId = "";
                    addStopPersonFragment.contactNumber = "";
                    addStopPersonFragment.title = StringUtils.getString(2131623992);
                    moreManager.showAddStopPerson();
                }
                break;

            case R.id.action_go_to_nce_contacts:
                if (page == 1) {
                    // With favorites the dialog is also kept in the activity's favoritesDialog and
                    // the break skips the snackbar; with none only the no-favorites snackbar
                    // shows.
                    if (ContactManager.getInstance().favorites.size() > 0) {
                        NCEFavoritesDialog nceFavoritesDialog = new NCEFavoritesDialog(HalfPriceAndroidClientActivity.getInstance());
                        HalfPriceAndroidClientActivity.getInstance().favoritesDialog = nceFavoritesDialog;
                        nceFavoritesDialog.show();
                        break;
                    }
                    SnackBarManager.showText(rootView, StringUtils.getString(R.string.tag_no_favorites));
                }
                break;

            case 2131297508:
                // Only page 5, and only when the stop-this-person fragment exists.
                if (page == 5 && moreManager.getStopThisPersonFragment() != null) {
                    moreManager.getStopThisPersonFragment().showTransferDialog();
                }
                break;

            case R.id.action_discard:
                // Discard works only for message state 11: the details view's preview goes back
                // first, and only when it has none does the recipient selection's preview go back.
                switch(messageState){
                    case 11:
                        if (messagesManager.getSmsDetailsView2() != null &&
                                (messagesManager.getSmsDetailsView2().getMMSPreviewFragment() != null)) {
                            messagesManager.getSmsDetailsView2().getMMSPreviewFragment().handleBack();
                            break;
                        }
                        if(messagesManager.getRecipientSelection() != null &&
                                (messagesManager.getRecipientSelection().getPreviewFragment() != null)) {
                            messagesManager.getRecipientSelection().getPreviewFragment().handleBack();
                        }
                        break;
                    default:
                        break;
                }
                break;

            // the conversation's selection menu offers 2131297519 while messages are selected
            // (SMSDetailsView.updateMenuIcons), the greetings menu while a greeting is active
            case 2131297519:
            case R.id.action_delete_item:
                // Page 3 opens the deletion confirmation through the framework fragment manager;
                // page 5 in greetings state 22 leaves edit mode and, when exitEditMode returns
                // true, shows select all again.
                switch (page) {
                    case 3:
                        new DeleteConfirmationDialog().show(activity.getFragmentManager(), "messageDeletion");
                        break;
                    case 5:
                        switch (moreState) {
                            case 22:
                                if(moreManager.getGreetingsView() != null && moreManager
                                        .getGreetingsView().exitEditMode()){
                                    toolbar.getMenu().findItem(R.id.action_selectall).setVisible(true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case R.id.action_delete_all:
                switch (page) {
                    case 3:
                        new StringBuilder().append("deleteall: ").append(allSelected);
                        new StringBuilder().append("MessageManager state: ").append(messagesManager.getState());
                        MenuItem deleteAllItem = toolbar.getMenu().findItem(R.id.action_delete_all);
                        // The toggle runs on the static allSelected: when false everything is
                        // selected and the flag set, when true everything is deselected and the
                        // flag cleared; the icon follows the flag.
                        if (!allSelected) {
                            // State 1 selects whole threads; any other state selects messages
                            // inside the open conversation through the details adapter.
                            if (messagesManager.getState() == 1) {
                                messagesManager.getThreadView().selectAllThreads();
                            } else {
                                SMSDetailsView smsDetailsView = messagesManager.getSmsDetailsView2();
                                SMSDetailsView.isInSelectionMode = true;
                                SMSDetailsView.threadAdapter.selectAll();
                                SMSDetailsView.updateMenuIcons();
                                // The title counts the shared selected-items list: 4 selected
                                // gives string 2131625073 followed by (4), 0 selected gives string
                                // 2131625386.
                                activity.setToolbarTitle(ThreadRecyclerAdapter.getSelectedItems().size() == 0
                                        ? StringUtils.getString(2131625386)
                                        : StringUtils.getString(2131625073) + " (" + ThreadRecyclerAdapter.getSelectedItems().size() + ")");
                            }
                            deleteAllItem.setIcon(R.drawable.icn_delete_all_toggle_on_2x);
                            allSelected = true;
                            break;
                        }
                        if (messagesManager.getState() == 1) {
                            messagesManager.getThreadView().deselectAllThreads();
                        } else {
                            SMSDetailsView smsDetailsView = messagesManager.getSmsDetailsView2();
                            // Deselecting still sets selection mode, so the conversation stays in
                            // its selection menu with nothing selected.
                            SMSDetailsView.isInSelectionMode = true;
                            SMSDetailsView.threadAdapter.deselectAll();
                            SMSDetailsView.updateMenuIcons();
                            activity.setToolbarTitle(ThreadRecyclerAdapter.getSelectedItems().size() == 0
                                    ? StringUtils.getString(2131625386)
                                    : StringUtils.getString(2131625073) + " (" + ThreadRecyclerAdapter.getSelectedItems().size() + ")");
                        }
                        deleteAllItem.setIcon(R.drawable.icn_delete_all_toggle_off_2x);
                        allSelected = false;
                        break;
                    default:
                        break;
                }
                break;

            case 2131297521:
                // The delete dialog opens only when the table has at least one row; the cursor is
                // closed in finally even if showing the dialog throws.
                if (page == 5) {
                    Cursor cursor = StopThisPersonTable.getStopThisPersons();
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            DialogFragment deletePersonDialog = new DeleteStopThisPersonDialog();
                            activity.setActiveDialogFragment(deletePersonDialog);
                            deletePersonDialog.show(activity.getSupportFragmentManager(), "deletePerson");
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;

            case R.id.action_conversation_info:
                // On page 1 a context menu dialog for the clicked item is shown and kept as
                // activity.pendingResult, with requestWindowFeature called before show. The click
                // counts as consumed on any page.
                if (page == 1) {
                    Dialog conversationInfoDialog = new ContextMenuDialog(activity,
                            null, peopleManager, null, selectedItem);
                    activity.pendingResult = conversationInfoDialog;
                    conversationInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    conversationInfoDialog.show();
                }
                return true;

            case R.id.action_save:
                switch (page) {
                    case 3:
                        new StringBuilder().append("messageState :: ").append(messagesManager.getState());

                        // Page 3 with messages state 8 finishes a recipient selection; state 10
                        // saves the new-group view.
                        if(messagesManager != null){
                            switch (messagesManager.getState()){
                                case 8:
                                    MessageRecipientSelectionActivity recipientSelection = messagesManager.getRecipientSelection();
                                    new StringBuilder().append("getMessageRecipientType :: ").append(recipientSelection.getMessageRecipientType());
                                    // Type 6 returns to the new-group screen; the user's own
                                    // number is added to tempMembers at most once.
                                    if (recipientSelection.getMessageRecipientType() == 6) {
                                        if(!recipientSelection.tempMembers.contains(Common.getInstance().getMyNumber())){
                                            //you need to add yourself to list tempMembers to make the changes show in the group info.
                                            recipientSelection.tempMembers.add(Common.getInstance().getMyNumber());
                                        }

                                        // Newly toggled numbers are merged with
                                        // NewGroupFragment.addedMembers and stored back: toggled
                                        // {A} plus added {B} gives {A, B}. With nothing toggled
                                        // addedMembers is left as it was.
                                        if(recipientSelection.toggledNumbers.size() > 0){
                                            //combine it with previously toggled numbers just in case if there is any.
                                            if((NewGroupFragment.addedMembers != null && NewGroupFragment.addedMembers.size() > 0)){
                                                recipientSelection.toggledNumbers.addAll(NewGroupFragment.addedMembers);
                                            }

                                            new StringBuilder().append("combined :: ").append(NewGroupFragment.addedMembers);
                                            new StringBuilder().append("addedMembers :: ").append(recipientSelection.toggledNumbers);
                                            new StringBuilder().append("addedMembers :: ").append(recipientSelection.tempMembers);

                                            NewGroupFragment.setAddedMembers(recipientSelection.toggledNumbers);
                                        }

                                        NewGroupFragment.setTempMembers(recipientSelection.tempMembers);
                                        HalfPriceAndroidClientActivity.getInstance().getMessagesManager().showNewGroupFragment();
                                        break;
                                    }

                                    new StringBuilder().append("added group members :: ").append(recipientSelection.toggledNumbers);
                                    // Other types set the messages state back to 1 first, then,
                                    // when a moods manager exists, open the moods group and post
                                    // the toggled numbers as a members-selected event.
                                    recipientSelection.messagesManager.state = 1;

                                    if(HalfPriceAndroidClientActivity.getInstance().getMoodsManager() != null){
                                        HalfPriceAndroidClientActivity.getInstance().openMoodsGroup();
                                        recipientSelection.eventBus.post(
                                                new MoodsGroupEvent(MoodsGroupEvent.TYPE_MEMBERS_SELECTED,
                                                        recipientSelection.toggledNumbers,
                                                        null));
                                    }
                                    break;
                                case 10:
                                    messagesManager.newGroupView.saveChanges();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    case 4:
                        // Page 4 with moods state 6 saves group info; state 8 saves settings for a
                        // group being created.
                        switch (moodsManager.getState()) {
                            case 6:
                                if (moodsManager.getGroupInfoFragment() != null) {
                                    MoodsGroupInfoFragment moodsGroupInfoFragment = moodsManager.getGroupInfoFragment();

                                    // BackedFromGroupInfo is written with a synchronous commit
                                    // before the title and member checks, so it is true even when
                                    // the save is then refused.
                                    SharedPreferences.Editor editor = HalfPriceAndroidClientActivity.getInstance().getSharedPreferences("MyData",
                                            Context.MODE_PRIVATE).edit();

                                    editor.putBoolean("BackedFromGroupInfo", true);
                                    editor.commit();

                                    new StringBuilder().append("log: setup :: ").append(moodsGroupInfoFragment.hasChanges);
                                    new StringBuilder().append("log: adminList :: ").append(MoodsGroupInfoFragment.adminNumbers);
                                    new StringBuilder().append("log: oldMoodsGroupModel: ").append(moodsGroupInfoFragment.groupModel);
                                    new StringBuilder().append("log: removedMemberNumbers :: ").append(MoodsGroupInfoFragment.removedMemberNumbers);
                                    new StringBuilder().append("log: addedMemberNumbers :: ").append(MoodsGroupInfoFragment.addedMemberNumbers);
                                    new StringBuilder().append("log: mMoodsSetGroupSettingsModel :: ").append(moodsGroupInfoFragment.groupSettings);
                                    new StringBuilder().append("log: hasNoChanges :: ").append(moodsGroupInfoFragment.isUnchanged());
                                    new StringBuilder().append("log: groupMembers :: ").append(MoodsGroupInfoFragment.groupMembers);
                                    new StringBuilder().append("log: adminlistchildcount :: ").append(moodsGroupInfoFragment.adminListView.getChildCount());
                                    new StringBuilder().append("log: memberlistchildcount :: ").append(moodsGroupInfoFragment.memberList.getChildCount());

                                    // Both counts are child views of the two lists, not sizes of
                                    // the member collections.
                                    final int adminCount = moodsGroupInfoFragment.adminListView.getChildCount();
                                    final int memberCount = moodsGroupInfoFragment.memberList.getChildCount();
                                    // An empty group title ends with the same no-admins snackbar
                                    // as the member check.
                                    if (!TextUtils.isEmpty(MoodsGroupInfoFragment.groupTitle)) {

                                        // An unchanged group needs more than one admin row or at
                                        // least one member row: 1 admin and 0 members shows the
                                        // snackbar. Otherwise it opens group details with the
                                        // group's id, name, description and image, clears group
                                        // info and posts a group-updated event holding the old
                                        // model and one built from the static fields.
                                        if (moodsGroupInfoFragment.isUnchanged()) {
                                            if (adminCount <= 1 && memberCount <= 0) {
                                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().getContentFrame(),
                                                        R.string.moods_no_admins);
                                                break;
                                            }

                                            try {
                                                // create bundle to set and pass data on GroupDetailsFragment
                                                Bundle bundle = new Bundle();
                                                bundle.putString("groupId", MoodsGroupInfoFragment.groupId);
                                                bundle.putString("groupName", MoodsGroupInfoFragment.groupTitle);
                                                bundle.putString("groupDesc", MoodsGroupInfoFragment.groupDesc);
                                                bundle.putString("groupImg", MoodsGroupInfoFragment.groupImg);
                                                bundle.putString("oldMoodsPostModel", null);
                                                bundle.putBoolean("fromNotif", false);
                                                HalfPriceAndroidClientActivity.getInstance().moodsManager.showGroupDetails(bundle, true);
                                                HalfPriceAndroidClientActivity.getInstance().moodsManager.clearGroupInfo();

                                                MoodsGroupModel moodsGroupModel = new MoodsGroupModel();
                                                moodsGroupModel.setId(MoodsGroupInfoFragment.groupId);
                                                moodsGroupModel.setTitle(MoodsGroupInfoFragment.groupTitle);
                                                moodsGroupModel.setDescription(MoodsGroupInfoFragment.groupDesc);
                                                moodsGroupModel.setPhotoUrl(MoodsGroupInfoFragment.groupImg);

                                                // Being sticky, the event also reaches subscribers
                                                // that register after it is posted.
                                                moodsGroupInfoFragment.eventBus.postSticky(new MoodsGroupEvent(MoodsGroupEvent.TYPE_GROUP_UPDATED,
                                                        moodsGroupInfoFragment.groupModel, moodsGroupModel));
                                                break;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        }

                                        // A changed group passes the same member check, then a
                                        // one-second guard: with timestamp at t, a click at t +
                                        // 400 ms is ignored and one at t + 1000 ms goes through
                                        // and becomes the new timestamp.
                                        if (adminCount <= 1 && memberCount <= 0) {
                                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().getContentFrame(),
                                                    R.string.moods_no_admins);
                                        } else {
                                            long dif = SystemClock.elapsedRealtime() - moodsGroupInfoFragment.timestamp;
                                            if (dif >= 1000L) {
                                                moodsGroupInfoFragment.timestamp = SystemClock
                                                        .elapsedRealtime();

                                                // Offline, any progress dialog is dismissed and
                                                // nothing is sent, with no message. Online, the
                                                // progress dialog is shown unless one is already
                                                // showing.
                                                if (NetworkUtils.isConnected(moodsGroupInfoFragment.getContext())) {
                                                    // if uploading text changes, present dialog
                                                    if (MoodsGroupInfoFragment.progressDialog == null
                                                            || !MoodsGroupInfoFragment.progressDialog.isShowing()) {
                                                        MoodsGroupInfoFragment.progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(),
                                                                "", Utils.getString(VoopeeApplication.getAppContext(),
                                                                        R.string.moods_group_update_progress),
                                                                true, false);
                                                        MoodsGroupInfoFragment.progressDialog.setCancelable(false);
                                                    }

                                                    final File mTempAvatarFile = NCEFileUtility.getTempAvatarFile(true);
                                                    // A non-empty temp avatar with a group bitmap is
                                                    // uploaded first, named by groupId or, for a new
                                                    // group, by the current time in milliseconds; the
                                                    // waiter started from the presenter is kept in
                                                    // uploadSubscription.
                                                    if (mTempAvatarFile.exists() &&
                                                            mTempAvatarFile.length() > 0L && MoodsGroupInfoFragment.groupBitmap != null) {
                                                        MoodsGroupInfoPresenter presenter = moodsGroupInfoFragment.presenter;
                                                        String groupId = MoodsGroupInfoFragment.groupId;
                                                        File avatarFile = NCEFileUtility.getTempAvatarFile(true);
                                                        if (avatarFile.exists() && avatarFile.length() > 0L) {
                                                            NCETimers.getInstance().resetIdleTimer();
                                                            SipManager.getInstance().getHalfPriceService().uploadPhoto(avatarFile, false,
                                                                    TextUtils.isEmpty(groupId) ? String.valueOf(System.currentTimeMillis()) : groupId,
                                                                    "m");
                                                            MoodsGroupInfoPresenter.uploadSubscription = new MoodsGroupInfoPresenter.PhotoUploadWaiter(presenter).start();
                                                        }
                                                    } else if (MoodsGroupInfoFragment.photoChanged
                                                            && !TextUtils.isEmpty(MoodsGroupInfoFragment.groupId)) {
                                                        // A changed photo with no new file on an existing
                                                        // group calls uploadPhoto with no file and true as
                                                        // its second argument.
                                                        SipManager.getInstance().getHalfPriceService().uploadPhoto(null, true, MoodsGroupInfoFragment.groupId, "m");
                                                    } else if (TextUtils.isEmpty(MoodsGroupInfoFragment.groupId)) {

                                                        // A group with no id is created when it has members
                                                        // or more than one admin row; the user's own number
                                                        // is appended to adminNumbers first and the lists go
                                                        // out as their toString() text. With neither, the
                                                        // dialog is dismissed and the user is asked to pick
                                                        // participants.
                                                        if (!TextUtils.isEmpty(MoodsGroupInfoFragment.groupTitle)
                                                                && MoodsGroupInfoFragment.groupMembers != null
                                                                && MoodsGroupInfoFragment.groupMembers.size() > 0) {
                                                            MoodsGroupInfoFragment.adminNumbers.add(Common.getInstance().getMyNumber());
                                                            moodsGroupInfoFragment.createGroupSubscription = moodsGroupInfoFragment.presenter.createGroup(MoodsGroupInfoFragment.groupTitle,
                                                                    MoodsGroupInfoFragment.groupDesc, "",
                                                                    moodsGroupInfoFragment.groupSettings.toString(), MoodsGroupInfoFragment.adminNumbers.toString(), MoodsGroupInfoFragment.groupMemberNumbers.toString());
                                                        } else if (adminCount > 1) {
                                                            MoodsGroupInfoFragment.adminNumbers.add(Common.getInstance().getMyNumber());
                                                            moodsGroupInfoFragment.createGroupSubscription = moodsGroupInfoFragment.presenter.createGroup(MoodsGroupInfoFragment.groupTitle,
                                                                    MoodsGroupInfoFragment.groupDesc, "",
                                                                    moodsGroupInfoFragment.groupSettings.toString(), MoodsGroupInfoFragment.adminNumbers.toString(), MoodsGroupInfoFragment.groupMemberNumbers.toString());
                                                        } else {
                                                            if (MoodsGroupInfoFragment.progressDialog != null) {
                                                                MoodsGroupInfoFragment.progressDialog.dismiss();
                                                            }
                                                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().getContentFrame(),
                                                                    R.string.select_group_participants);
                                                        }

                                                    } else {
                                                        // An existing group is updated: admins send the
                                                        // settings as they are, others send
                                                        // toUnfollowGroup() of them, and null member or
                                                        // admin lists go out as empty strings.
                                                        moodsGroupInfoFragment.updateSubscription = moodsGroupInfoFragment.presenter.updateGroup(MoodsGroupInfoFragment.groupId, MoodsGroupInfoFragment.groupTitle, MoodsGroupInfoFragment.groupDesc, MoodsGroupInfoFragment.groupImg,
                                                                MoodsGroupInfoFragment.isAdmin ? moodsGroupInfoFragment.groupSettings.toString() : moodsGroupInfoFragment.groupSettings.toUnfollowGroup().toString(),
                                                                MoodsGroupInfoFragment.addedMemberNumbers != null ? MoodsGroupInfoFragment.addedMemberNumbers.toString() : "",
                                                                MoodsGroupInfoFragment.removedMemberNumbers != null ? MoodsGroupInfoFragment.removedMemberNumbers.toString() : "",
                                                                MoodsGroupInfoFragment.adminNumbers != null ? MoodsGroupInfoFragment.adminNumbers.toString() : "");
                                                    }
                                                } else {
                                                    if (MoodsGroupInfoFragment.progressDialog != null) {
                                                        MoodsGroupInfoFragment.progressDialog.dismiss();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().getContentFrame(),
                                                R.string.moods_no_admins);
                                    }
                                }
                                break;
                            case 8:
                                // Settings are posted only in add mode, when the settings fragment
                                // has arguments and no groupId: a sticky settings-set event
                                // carries them and the screen closes. With a groupId nothing
                                // happens here.
                                if (moodsManager.getGroupInfoFragment() != null) {
                                    MoodsGroupSettingsFragment groupSettingsFragment = moodsManager.groupSettingsFragment;
                                    if (groupSettingsFragment.getArguments() != null) {
                                        new StringBuilder().append("onSetGroupSettings -> ").append(groupSettingsFragment.settingsModel.toString());
                                        // for add mode

                                        if (groupSettingsFragment.groupId == null || TextUtils.isEmpty(groupSettingsFragment.groupId)) {
                                            MoodsGroupEvent moodsGroupEvent = new MoodsGroupEvent(MoodsGroupEvent.TYPE_SETTINGS_SET,
                                                    null, groupSettingsFragment.settingsModel.toString());
                                            groupSettingsFragment.eventBus.postSticky(moodsGroupEvent);
                                            HalfPriceAndroidClientActivity.getInstance().getMoodsManager().closeCurrent();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;

                    case 5:
                        switch (moreState) {
                            case 3:
                            case 15:
                                if (moreManager.getMyInfoFragment() != null) {
                                    MyInfoFragment myInfoFragment = moreManager.getMyInfoFragment();
                                    // Coming from top-up with both name fields empty, the dialog
                                    // is shown instead of saving.
                                    if (myInfoFragment.isFromTopUp && myInfoFragment.text_fname.length() == 0
                                            && myInfoFragment.text_lname.length() == 0) {
                                        myInfoFragment.materialDialog.show();
                                    } else {
                                        // Otherwise the pending my-info timer is cancelled and
                                        // cleared, the pending flags and count reset, and
                                        // ProfileSaveRunnable queued on the UI thread.
                                        if(MoreManager.getMyInfoTimer() != null){
                                            MoreManager.getMyInfoTimer().cancel();
                                            MoreManager.clearMyInfoTimer();
                                        }

                                        MyInfoFragment.hasPendingChanges = false;
                                        MyInfoEdit.saved = false;
                                        myInfoFragment.pendingUpdates = 0;
                                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new ProfileSaveRunnable(myInfoFragment));
                                    }
                                }

                                // This runs after either branch above: when MyInfoIsEmpty is false
                                // the current page is shown and the flag written false again; when
                                // true the user stays here.
                                boolean isMyInfoEmpty = Utils.getBoolean(HalfPriceAndroidClientActivity.getInstance(), "MyInfoIsEmpty");
                                if (!isMyInfoEmpty)
                                {
                                    activity.showCurrentPage();
                                    Utils.putBoolean(HalfPriceAndroidClientActivity.getInstance(), "MyInfoIsEmpty", false);
                                }
                                break;

                            case 4:
                                if (moreManager.getTopUpManager() != null) {

                                    switch (moreManager.getTopUpManager().currentState) {
                                        case 1:
                                            // In top-up state 1 the trimmed code goes into the
                                            // static voucherCode; it is sent and onRedeem called
                                            // only when the network is connected and the SIP state
                                            // counts as registered, otherwise the voucher view
                                            // shows its dialog. Title and keyboard are reset
                                            // either way.
                                            VoucherView tv = moreManager.getTopUpManager().voucherView;

                                            SipManager.getInstance().getHalfPriceService();
                                            SipManagerState sipManagerState = HalfPriceService.getSipState();
                                            final boolean hasInternetConnecion = NetworkUtils.isConnected(VoopeeApplication.getAppContext())
                                                    && Utils.isRegistered(sipManagerState);

                                            VoucherView.voucherCode = tv.codeInput.getText().toString().trim();
                                            if (hasInternetConnecion) {
                                                HalfPriceService.sendVoucher(VoucherView.voucherCode);
                                                tv.redeemListener.onRedeem();
                                            } else {
                                                tv.showDialog();
                                            }

                                            setToolbarTitle(className,
                                                    StringUtils.getString(R.string.menu_top_up));

                                            Common.getInstance().hideSoftKeyboard(HalfPriceAndroidClientActivity.getInstance());
                                            break;
                                        default:
                                            break;
                                    }
                                    // This break means showCurrentPage below runs only when there
                                    // is no top-up manager.
                                    break;
                                }
                                activity.showCurrentPage();
                                break;

                            case 5:
                                if (moreManager.getMinimizeManager() != null) {
                                    MinimizeMyPhoneBillManager mimizeManager = moreManager.getMinimizeManager();
                                    SipManager.getInstance().getHalfPriceService();
                                    boolean hasInternetConnecion = Utils.isRegistered(HalfPriceService.getSipState());
                                    boolean validateCallForwarding = CallForwardUtility.isForwardingValid(CallForwardUtility.isForwardingEnabled());

                                    // Not being registered is reported before invalid forwarding;
                                    // with both conditions met, a missing connection is reported
                                    // next.
                                    if (hasInternetConnecion && validateCallForwarding) {
                                        if (!NetworkUtils.isConnected(mimizeManager.activity)) {
                                            SnackBarManager.show(
                                                    mimizeManager.rootView,
                                                    R.string.error_no_internet_connection);
                                        } else if (mimizeManager.state != 2 && mimizeManager.state != 4) {
                                            // States 2 and 4 take the else branch; state 3 steps
                                            // back by abroad tab: tab 1 to step zero, tab 4 to
                                            // step two, both after scrolling up, tab 3 to step two
                                            // without scrolling. Other tabs and states do nothing.
                                            if (mimizeManager.state == 3) {
                                                int step = mimizeManager.abroadView.currentTab;
                                                if (step == 1) {
                                                    mimizeManager.abroadView.getScrollView().fullScroll(View.FOCUS_UP);
                                                    mimizeManager.abroadView.getAbroadSettings().setViewMode(0);
                                                    mimizeManager.showAbroadStepZero();
                                                } else if (step == 4) {
                                                    mimizeManager.abroadView.getScrollView().fullScroll(View.FOCUS_UP);
                                                    mimizeManager.abroadView.getAbroadSettings().setViewMode(0);
                                                    mimizeManager.showAbroadStepTwo();
                                                } else if (step == 3) {
                                                    mimizeManager.abroadView.getAbroadSettings().setViewMode(0);
                                                    mimizeManager.showAbroadStepTwo();
                                                }
                                            }
                                        } else {
                                            // For states 2 and 4 the view scrolls to the top,
                                            // reloads in-my-country selections, refreshes the
                                            // abroad panel with -1 and sets the title to more tabs
                                            // index 4.
                                            mimizeManager.scrollView.fullScroll(View.FOCUS_UP);
                                            mimizeManager.inMyCountryView.loadSelections();
                                            mimizeManager.moreManager.getMinimizeManager().getAbroadView().showPanel(-1); // update abroad state
                                            mimizeManager.toolbarManager.setTitleByIndex(4);
                                        }
                                    } else if (!hasInternetConnecion) {
                                        SnackBarManager.show(
                                                mimizeManager.rootView,
                                                R.string.network_state_not_registered);
                                    } else if (!validateCallForwarding) {
                                        SnackBarManager.show(
                                                mimizeManager.rootView,
                                                R.string.med_fwd_disabled_street);
                                    }
                                }
                                break;

                            case 11:
                                if (moreManager.getDesignView() != null) {
                                    DesignView designView = moreManager.getDesignView();
                                    // The activity's toolbarManager is refreshed and its toolbar
                                    // hidden, with the splash shown until the delayed theme
                                    // runnable runs.
                                    ToolbarManager toolbarManager = HalfPriceAndroidClientActivity.getInstance().toolbarManager;
                                    toolbarManager.loadState();
                                    // The toolbar is hidden and the splash shown; ApplyThemeRunnable
                                    // runs 1000 ms later on this thread's looper.
                                    toolbarManager.toolbar.setVisibility(View.GONE);
                                    designView.bgSplash.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new DesignView.ApplyThemeRunnable(designView), 1000L);
                                }
                                break;

                            case 12:
                                if (moreManager.getCallForwardingView() != null) {
                                    CallForwardingView callForwardingView =
                                            moreManager.getCallForwardingView();
                                    SipManager.getInstance()
                                            .getHalfPriceService();
                                    boolean hasInternetConnecion = Utils
                                            .isRegistered(HalfPriceService
                                                    .getSipState());
                                    boolean validateCallForwarding = CallForwardUtility
                                            .isForwardingValid(callForwardingView.callForwardingBtn.isChecked());

                                    // Registered with valid forwarding and online: a checked
                                    // divert needs a non-blank field holding a number or USSD
                                    // code, else the error shows and divert is unchecked; an
                                    // unchecked divert saves when the field is blank or valid.
                                    // Offline only shows a message.
                                    if (hasInternetConnecion && validateCallForwarding) {
                                        final boolean hasInternet = NetworkUtils.isConnected(VoopeeApplication
                                                .getAppContext());
                                        if (hasInternet) {
                                            if (callForwardingView.callDivertBtn.isChecked()) {
                                                if ("".equals(callForwardingView.divertEdTxt
                                                        .getText().toString().trim())) {

                                                    SnackBarManager.showText(
                                                            callForwardingView.countryCodeTV,
                                                            StringUtils.getString(R.string.number_not_enter_text_field));
                                                    callForwardingView.callDivertBtn.setChecked(false);

                                                } else {
                                                    if (CallForwardingView.isNumberOrUssdCode(callForwardingView.divertEdTxt
                                                            .getText().toString())) {
                                                        callForwardingView.saveCallForwarddivertInfo();
                                                        HalfPriceAndroidClientActivity.getInstance()
                                                                .showCurrentPage();
                                                    } else {
                                                        SnackBarManager
                                                                .showText(callForwardingView.countryCodeTV,
                                                                        StringUtils.getString(R.string.number_not_valid));
                                                        callForwardingView.callDivertBtn.setChecked(false);
                                                    }
                                                }
                                            } else {
                                                if (CallForwardingView.isNumberOrUssdCode(callForwardingView.divertEdTxt
                                                        .getText().toString())
                                                        || "".equals(callForwardingView.divertEdTxt
                                                        .getText().toString().trim())) {
                                                    callForwardingView.saveCallForwarddivertInfo();
                                                    HalfPriceAndroidClientActivity.getInstance()
                                                            .showCurrentPage();
                                                } else {
                                                    SnackBarManager.showText(callForwardingView.countryCodeTV,
                                                            StringUtils.getString(R.string.number_not_valid));
                                                    callForwardingView.callDivertBtn.setChecked(false);
                                                }
                                            }
                                            Common.getInstance().hideSoftKeyboard(HalfPriceAndroidClientActivity.getInstance());
                                        } else {
                                            SnackBarManager
                                                    .showText(callForwardingView.countryCodeTV,
                                                            StringUtils.getString(R.string.error_no_internet_connection));
                                        }

                                    } else if (!hasInternetConnecion) {
                                        SnackBarManager
                                                .showText(callForwardingView.countryCodeTV,
                                                        StringUtils.getString(R.string.network_state_not_registered));
                                    } else if (!validateCallForwarding) {
                                        // Registered but with forwarding not valid still saves and
                                        // returns to the page.
                                        callForwardingView.saveCallForwarddivertInfo();
                                        HalfPriceAndroidClientActivity.getInstance().showCurrentPage();
                                    }
                                }
                                break;

                            case 18:
                                if (moreManager.getAddStopPersonFragment() != null) {
                                    AddStopPersonFragment addStopPersonFragment = moreManager.getAddStopPersonFragment();
                                    SipManager.getInstance().getHalfPriceService();
                                    SipManagerState sipManagerState = HalfPriceService.getSipState();
                                    boolean hasInternetConnecion = NetworkUtils.isConnected(VoopeeApplication.getAppContext())
                                            && Utils.isRegistered(sipManagerState);

                                    // Adding needs connection and registration, then a non-blank
                                    // number that passes isValidNumber; each failure shows its own
                                    // snackbar.
                                    if (hasInternetConnecion) {

                                        if (!addStopPersonFragment.numberField.getText().toString().trim().equals("")) {
                                            if (Utils.isValidNumber(addStopPersonFragment.numberField.getText().toString().trim())) {

                                                if (addStopPersonFragment.isNewEntry) {

                                                    // New entries are looked up with only spaces removed
                                                    // but blocked and stored with spaces and dashes
                                                    // removed: 555-12 34 is looked up as 555-1234 and
                                                    // stored as 5551234.
                                                    Cursor cursor = StopThisPersonTable.findByNumber(addStopPersonFragment.numberField.getText().toString().replace(" ", ""));

                                                    try {
                                                        if (cursor != null && cursor.moveToFirst()) {
                                                            SnackBarManager.show(
                                                                    HalfPriceAndroidClientActivity.getInstance()
                                                                            .getContentFrame(),
                                                                    R.string.already_exist);
                                                        } else {

                                                            // An unknown number is blocked with the On status
                                                            // value, inserted with status On, the keyboard
                                                            // hidden for both fields and the list shown.
                                                            HalfPriceService.blockCaller(new
                                                                    BlockCallerModel(Constants.onStringToInt("On"),
                                                                    addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", "")));
                                                            StopThisPersonTable.insert(addStopPersonFragment.nameField.getText().toString(),
                                                                    addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", ""), "On", "", "");

                                                            InputMethodManager imm = (InputMethodManager)addStopPersonFragment.activity
                                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(addStopPersonFragment.numberField.getWindowToken(), 0);
                                                            imm.hideSoftInputFromWindow(addStopPersonFragment.nameField.getWindowToken(), 0);

                                                            addStopPersonFragment.moreManager.showStopThisPerson();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (cursor != null)
                                                            cursor.close();
                                                    }
                                                    // The break keeps a new entry out of the
                                                    // existing-entry path below.
                                                    break;
                                                }

                                                new StringBuilder().append("ID -> ").append(addStopPersonFragment.contactId);
                                                //check if name and number already blocked, don't allow block that
                                                try {
                                                    new StringBuilder().append("isNumeric44 ").append(addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", ""));
                                                    // Existing entries are looked up with spaces and
                                                    // dashes removed.
                                                    Cursor cursor = StopThisPersonTable
                                                            .findByNumber(addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", ""));
                                                    try {
                                                        new StringBuilder().append("count -> ").append(cursor.getCount());

                                                        if (cursor != null &&
                                                                cursor.moveToFirst()) {
                                                            new StringBuilder().append("isNumeric5 ")
                                                                    .append(cursor.getString(cursor
                                                                            .getColumnIndex("_id")));
                                                            new StringBuilder().append("cursor ID -> ")
                                                                    .append(cursor.getString(cursor
                                                                            .getColumnIndex("_id")));

                                                            // A row with the same id, or the same name and
                                                            // number, whose status is not On is switched back
                                                            // on. Otherwise a non-empty contactName just returns
                                                            // to the list, and an empty one shows the
                                                            // already-exists snackbar.
                                                            if ((addStopPersonFragment.contactId.equals(cursor.getString(cursor.getColumnIndex(
                                                                    "_id"))) ||
                                                                    (addStopPersonFragment.contactName.equals(cursor.getString(cursor.getColumnIndex(
                                                                            "name")))
                                                                            && addStopPersonFragment.contactNumber.equals(cursor.getString(cursor.getColumnIndex(
                                                                            "number"))))
                                                            ) &&
                                                                    !"On".equals(
                                                                            cursor.getString(cursor.getColumnIndex(
                                                                                    "status")))) {
                                                                HalfPriceService.blockCaller(new
                                                                        BlockCallerModel(Constants.onStringToInt("On"),
                                                                        addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", "")));
                                                                StopThisPersonTable.updateStopThisPerson(addStopPersonFragment.nameField.getText().toString(),
                                                                        addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", ""), "On");
                                                                InputMethodManager imm = (InputMethodManager)addStopPersonFragment.activity
                                                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                imm.hideSoftInputFromWindow(addStopPersonFragment.numberField.getWindowToken(), 0);
                                                                imm.hideSoftInputFromWindow(addStopPersonFragment.nameField.getWindowToken(), 0);

                                                                addStopPersonFragment.moreManager.showStopThisPerson();

                                                            } else if (!addStopPersonFragment.contactName.equals("")) {
                                                                addStopPersonFragment.moreManager.showStopThisPerson();

                                                            } else {
                                                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance()
                                                                        .getContentFrame(), R.string.already_exist);
                                                            }

                                                        } else {
                                                            // With no row for the number the caller is blocked,
                                                            // updateStopThisPerson is called with status On and
                                                            // the list is shown.
                                                            HalfPriceService.blockCaller(new
                                                                    BlockCallerModel(Constants.onStringToInt("On"),
                                                                    addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", "")));
                                                            StopThisPersonTable.updateStopThisPerson(addStopPersonFragment.nameField.getText().toString(),
                                                                    addStopPersonFragment.numberField.getText().toString().replace(" ", "").replace("-", ""), "On");
                                                            InputMethodManager imm = (InputMethodManager)addStopPersonFragment.activity
                                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(addStopPersonFragment.numberField.getWindowToken(), 0);
                                                            imm.hideSoftInputFromWindow(addStopPersonFragment.nameField.getWindowToken(), 0);
                                                            addStopPersonFragment.moreManager.showStopThisPerson();

                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (cursor != null)
                                                            cursor.close();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            }
                                            SnackBarManager.showText(
                                                    HalfPriceAndroidClientActivity.getInstance()
                                                            .getContentFrame(),
                                                    StringUtils.getString(R.string.number_not_valid));
                                        } else {
                                            SnackBarManager.show(
                                                    HalfPriceAndroidClientActivity.getInstance()
                                                            .getContentFrame(),
                                                    R.string.number_not_enter_text_field);
                                        }
                                    } else {
                                        SnackBarManager.show(
                                                HalfPriceAndroidClientActivity.getInstance()
                                                        .getContentFrame(),
                                                R.string.network_state_not_registered);
                                    }
                                }
                                break;

                            case 19:
                                if (moreManager.getFontSizeView() != null) {
                                    ChangeFontSizeView csv = moreManager.getFontSizeView();
                                    // Both caches are emptied, then the seek bar progress is
                                    // stored as the messaging font size and general settings are
                                    // shown.
                                    ContactManager.getInstance().photoCache.evictAll();
                                    MessagesCache.getInstance().cache.evictAll();
                                    NceAppSettings.Messaging
                                            .setFontSize(
                                                    csv.getActivity(),
                                                    csv.fontSizeSeekBar.getProgress());
                                    HalfPriceAndroidClientActivity.getInstance().
                                            getMoreManager().
                                            showGeneralSettings();
                                }
                                break;

                            case 20:
                                break;

                            case 22:
                                if(moreManager.getGreetingsView() != null){
                                    GreetingsView greetingsView = moreManager.getGreetingsView();
                                    greetingsView.getActivity();
                                    // The active greeting is applied only when it is set and
                                    // differs from the stored GreetingVoicemailView value, which
                                    // defaults to labelAA; the screen closes and restoreSettings
                                    // is set either way.
                                    if(!Prefs.getString("GreetingVoicemailView", Constants.labelAA)
                                            .equals(greetingsView
                                                    .activeGreeting) && greetingsView
                                            .activeGreeting != null){

                                        greetingsView.applyGreeting(greetingsView.activeId);
                                    }
                                    HalfPriceAndroidClientActivity.getInstance().getMoreManager().closeGreetings();

                                    GreetingVoicemailFragment.restoreSettings = true;

                                }
                                break;
                            default:
                                // Any other more state returns to the current page; state 20 does
                                // nothing.
                                activity.showCurrentPage();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case R.id.action_selectall:
                new StringBuilder().append("moreState :: ").append(moreState);
                // Select all is chosen by moreState alone, with no page check.
                switch (moreState) {
                    case 22:
                        if(moreManager.getGreetingsView() != null){
                            GreetingsView greetingsView = moreManager.getGreetingsView();
                            boolean isSent;
                            //check for sending
                            if(GreetingsManager.sendingGreetings.size() == 0){

                                //no other greetings are sending
                                if(greetingsView.greetingsAdapter != null && greetingsView.greetingsAdapter.getCount() > 1){
                                    // Manage mode starts only when nothing is sending and the
                                    // adapter holds more than one greeting: with 1 greeting the
                                    // delete-none snackbar shows, and a greeting still sending
                                    // shows the warning.
                                    greetingsView.isManageGreetingMode = true;
                                    greetingsView.greetingsAdapter.setEditMode(true);
                                    greetingsView.recordGreetingButton.setEnabled(false);
                                    greetingsView.recordGreetingButton.setTextColor(greetingsView.getResources().getColor(R.color.blue_05));
                                    greetingsView.greetingsListView.setOnItemClickListener(null);
                                    greetingsView.cancelButton.setText(R.string.cancel);
                                    greetingsView.deleteButton.setVisibility(View.VISIBLE);
                                    isSent = true;
                                }else{
                                    SnackBarManager.show(
                                            greetingsView.greetingsListView,
                                            R.string.greetings_delete_none);
                                    isSent = false;
                                }

                            }else{

                                SnackBarManager.show(
                                        greetingsView.greetingsListView,
                                        R.string.greetings_delete_warning);
                                isSent = false;

                            }


                            // On entering manage mode delete is shown and save hidden; a
                            // GreetingsEvent of type 1 turns them back.
                            if(isSent){
                                toolbar.getMenu().findItem(R.id.action_delete_item)
                                        .setVisible(true);
                                toolbar.getMenu().findItem(R.id.action_save_item).
                                        setVisible(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case R.id.action_edit_contact:
                if (page == 1) {
                    // Edit contact acts only on page 1 but counts as consumed on any page.
                    activity.editContact();
                }
                return true;

            case R.id.action_view_all_countries:
                // No page check here.
                moreManager.openReadMore();
                break;

            case 2131297533:
                // The call needs the record-audio permission; without it a request with code 806
                // is made and no call is placed on this click.
                if (!PermissionUtils.hasPermission(activity, "android.permission.RECORD_AUDIO")) {
                    PermissionUtils.requestPermissionWithSettings(activity,
                            "android.permission.RECORD_AUDIO",
                            StringUtils.getString(R.string.permission_denied_record_audio),
                            806,
                            806,
                            PermissionUtils.VIEW_CHAT);
                    break;
                }
                messagesManager.getSmsDetailsView2().callContact();
                break;

            case 2131297534:
                // The draft is saved before the call starts.
                messagesManager.smsDetailsView.saveDraft();
                activity.startCall();
                break;

            case 2131297535:
                if (page == 3) {
                    // The send runs 50 ms later on the current thread's looper. With at least one
                    // recipient it enters selection mode, disables the compose button when send
                    // lock is on, stores the pending address, sends, hides the keyboard and stops
                    // any playing audio; with none it shows a snackbar.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new StringBuilder().append("count::").append(messagesManager.smsDetailsView.getRecipientCount());
                            if (messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.getRecipientCount() > 0) {
                                SMSDetailsView.isInSelectionMode = true;
                                if (activity.composeButton != null) {
                                    if (NceAppSettings.Notifications.isSendLockEnabled()) {
                                        activity.composeButton.setEnabled(false);
                                    }
                                }
                                messagesManager.smsDetailsView.storePendingAddress();
                                activity.sendMessage();
                                Common.getInstance().hideSoftKeyboard(activity);
                                if (SMSDetailsView.getThreadAdapter().mediaPlayer.isPlaying()) {
                                    SMSDetailsView.getThreadAdapter().stopPlayback();
                                }
                            } else {
                                SnackBarManager.showText(rootView, StringUtils.getString(2131625201));
                            }
                        }
                    }, 50L);
                }
                break;

            case 2131297536:
            case 2131297537:
                if (page == 3) {
                    // 20 ms later, and only when the details list has child views, the messages
                    // state becomes 10 and the new-group screen opens with the thread's recipients
                    // and mute time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isOneToOne = true;
                            if(messagesManager.smsDetailsView.smsThreadDetailsListView.getChildCount() > 0){
                                messagesManager.state = 10;

                                //default values
                                SMSDetailsView.goToGroupDetails = true;
                                SMSDetailsView.isSpeedChatPending = true;

                                if(messagesManager != null && messagesManager.smsDetailsView != null){
                                    String[] contactNumbers = messagesManager.smsDetailsView.getRecipientAddresses();
                                    String thisDisplayName = messagesManager.smsDetailsView.getCurrentAddress2();
                                    // isOneToOne stays true only for an existing thread with
                                    // threadType 0; muteDuration is 0 when there is no thread.
                                    if (messagesManager.smsDetailsView.messageThread == null
                                            || messagesManager.smsDetailsView.messageThread.threadType != 0) {
                                        isOneToOne = false;
                                    }

                                    // the details' mute time (showNewGroup's aMuteTime), as the bar under the conversation hands it on
                                    long muteDuration = messagesManager.smsDetailsView.messageThread != null ? messagesManager.smsDetailsView.messageThread.muteDuration : 0L;

                                    // A thread with a groupId passes thisDisplayName as the
                                    // display name; otherwise the display name is empty and at
                                    // least one recipient address is needed, else a no-recipient
                                    // snackbar shows.
                                    if(messagesManager.smsDetailsView.messageThread != null && messagesManager.smsDetailsView.messageThread.groupId != null){
                                        messagesManager.showNewGroup(messagesManager.smsDetailsView.getRecipientAddresses(),
                                            thisDisplayName,
                                            messagesManager.smsDetailsView.getCurrentAddress2(),
                                            isOneToOne,
                                            muteDuration);

                                        activity.overridePendingTransition(0, 0);

                                    }else{
                                        if(contactNumbers != null && contactNumbers.length != 0){
                                            messagesManager.showNewGroup(contactNumbers,
                                                    "",
                                                    messagesManager.smsDetailsView.getCurrentAddress2(),
                                                    isOneToOne,
                                                    muteDuration);
                                            activity.overridePendingTransition(0, 0);

                                        }else{
                                            SnackBarManager.showText(rootView,
                                                    StringUtils.getString(R.string.group_none_recipient));
                                        }

                                    }

                                }
                            }


                        }
                    }, 20L);
                }
                break;

            case R.id.action_moods_post:
                if (page == 4 && moodsManager != null) {
                    new StringBuilder().append("moodsManager.getState():: ").append(moodsManager.getState());
                    // In state 3, viewing one's own diary with no post being edited, the button
                    // closes the view; numbers are compared after formatNumber.
                    if (moodsManager.getState() == 3 && moodsManager.getDiaryView() != null
                            && moodsManager.getDiaryView().editingPost == null && moodsManager.getDiaryView().getOwnerNumber() != null &&
                            StringUtils.formatNumber(moodsManager.getDiaryView().getOwnerNumber()).equals(StringUtils.formatNumber(Common.getInstance().getMyNumber()))) {
                        moodsManager.closeCurrent();
                        break;
                    }
                    // State 5 opens the group composer; any other state the normal composer.
                    if (moodsManager.getState() == 5) {
                        moodsManager.openGroupComposer(true, true);
                        break;
                    }
                    moodsManager.openComposer(true, true);
                }
                break;

            case 2131297539:
                if (page == 4) {
                    MyInfo myInfo = Common.getInstance().getMyInfo();
                    String myNumber = Common.getInstance().getMyNumber();
                    // The name is first name, a space, then last name; a name that is null or the
                    // text null or (null) counts as missing, and a missing last name falls back to
                    // the self contact's display name, then the number. First A, last (null), no
                    // self contact and number 123 give A 123.
                    String displayName = new StringBuilder()
                            .append(myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null")
                                    && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() : "").append(" ")
                            .append(myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null")
                                    && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname()
                                    : ContactDetailsManager.hasContact(PermissionUtils.selfContact)
                                    && ContactDetailsManager.hasDisplayName(PermissionUtils.selfContact)
                                    ? ContactDetailsManager.getDisplayName2(PermissionUtils.selfContact) : myNumber).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("userFollowee", myNumber);
                    // Because of the space the string is never empty; with nothing known it is a
                    // single space, trims to empty and the user's number is used.
                    bundle.putString("userName",
                            !TextUtils.isEmpty(displayName) && (displayName == null || !TextUtils.isEmpty(displayName.trim()))
                                    ? displayName : myNumber);
                    // The photo path is added only when a photo is set and the avatar file exists.
                    if (!Common.getInstance().hasNoPhoto() && NCEFileUtility.getAvatarFile().exists()) {
                        bundle.putString("userPhoto", NCEFileUtility.getAvatarFile().getAbsolutePath());
                    }
                    moodsManager.showProfile(bundle, true);
                }
                break;

            case 2131297540:
                if (page == 4 && HalfPriceAndroidClientActivity.getInstance() != null) {
                    // An incomplete profile gets the popup and nothing else; otherwise online
                    // refreshes the feed and offline shows a snackbar.
                    if (Common.getInstance().isProfileIncomplete()) {
                        PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(),
                                moreManager, (byte) 0).setListenerCode(0);
                        popUpDialog.positiveText = StringUtils.getString(2131624431);
                        popUpDialog.setTitle(StringUtils.getString(2131624809))
                                .setMessage(StringUtils.getString(2131624808)).show();
                        break;
                    }
                    if (NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance())) {
                        Common.getInstance().hideSoftKeyboard(HalfPriceAndroidClientActivity.getInstance());
                        HalfPriceAndroidClientActivity.getInstance().getMoodsManager().refreshFeed(null);
                        break;
                    }
                    SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().getContentFrame(),
                            StringUtils.getString(2131624880));
                }
                break;

            case 2131297541:
                if (page == 4 && HalfPriceAndroidClientActivity.getInstance() != null) {
                    HalfPriceAndroidClientActivity.getInstance().showMoodsMenu();
                }
                break;

            case 2131297542:
                // Only shows a message, on page 1 with no shared contacts; otherwise nothing.
                if (page == 1 && ContactManager.getInstance().sharedContacts.size() == 0) {
                    SnackBarManager.showText(rootView, StringUtils.getString(2131624689));
                }
                break;

            case 2131297543:
                if (messagesManager.getThreadView().getSelectedThread() != null) {
                    MessageThread thread = messagesManager.getThreadView().getSelectedThread();
                    // The flag written is 1 when the selected thread's threadId is 0 and 0 for any
                    // other threadId, then the thread view is refreshed; with no selected thread
                    // nothing happens.
                    if (thread.threadId == 0L) {
                        messagesManager.getThreadView().updateThreadFlag(thread, "1");
                    } else {
                        messagesManager.getThreadView().updateThreadFlag(thread, "0");
                    }
                    messagesManager.getThreadView().refresh();
                }
                break;

            case 2131297547:
            case 2131297552:
                // People selection mode 1 (set once a card went out, until the card sender closes)
                // takes precedence over every page check below: the contact selection confirms, as
                // it sends the card.
                if (activity.peopleManager.mode == 1) {
                    messagesManager.getRecipientSelection().onSendPressed();
                    break;
                }
                // On page 5 only more state 4 submits the voucher; other states do nothing.
                if (page == 5) {
                    switch (moreManager.getCurrentState()) {
                        case 4:
                            moreManager.getTopUpManager().voucherView.submit();
                            break;
                        default:
                            break;
                    }
                    break;
                }

                new StringBuilder().append("messageState :: ").append(messagesManager.getState());

                if(messagesManager != null){
                    switch (messagesManager.getState()){

                        case 11:
                            // if opened from thumbnail viewer
                            MMSPreviewFragment mmsPreviewFragment = null;
                            if(messagesManager.getRecipientSelection() != null && messagesManager.getRecipientSelection().getPreviewFragment() != null){
                                mmsPreviewFragment = messagesManager.getRecipientSelection().getPreviewFragment();
                            }else{
                                mmsPreviewFragment =  messagesManager.getSmsDetailsView2().getMMSPreviewFragment();
                            }
                            new StringBuilder().append("mmsPreviewFragment onclick :: ").append(mmsPreviewFragment);
                            if(mmsPreviewFragment != null){

                                // With file info turned off the item sends; otherwise it shows the
                                // file info.
                                if(!NceAppSettings.Messaging.showsFileInfo()){
                                    String addresses =  mmsPreviewFragment.addresses;

                                    String groupId =  mmsPreviewFragment.groupId;

                                    // A semicolon means several recipients, tried in order: a
                                    // groupId holding a letter on a type 1 thread sends to it; a
                                    // type 0 thread with selected 0 prepares a group send; a
                                    // lettered groupId on a type 0 thread creates a room and
                                    // sends; any other non-empty groupId sends to it; none creates
                                    // a room. Groupid 12345 on a type 0 thread with selected 1
                                    // sends to 12345. One recipient sends with no groupId.
                                    if(addresses.contains(";")){
                                        //multisend

                                        if(!TextUtils.isEmpty(groupId) && (groupId.matches(".*[a-zA-Z]+.*"))
                                                && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread() != null
                                                && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread().threadType == 1){
                                            mmsPreviewFragment.sendMessage(null, groupId, false);
                                            break;
                                        }
                                        if(HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2().getMessageThread() != null
                                                && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread().threadType == 0 && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread().selected == 0){
                                            mmsPreviewFragment.prepareGroupSend();
                                            break;
                                        }
                                        if(!TextUtils.isEmpty(groupId) && (groupId.matches(".*[a-zA-Z]+.*"))
                                                && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread() != null
                                                && HalfPriceAndroidClientActivity.getInstance()
                                                .getMessagesManager()
                                                .getSmsDetailsView2()
                                                .getMessageThread().threadType == 0){
                                            mmsPreviewFragment.createRoomAndSend();
                                            break;
                                        }
                                        if(!TextUtils.isEmpty(groupId)){
                                            mmsPreviewFragment.sendMessage(null, groupId, false);
                                            break;
                                        }

                                        mmsPreviewFragment.createRoomAndSend();
                                        break;

                                    }

                                    //single send then.
                                    mmsPreviewFragment.sendMessage(null, null, false);
                                    break;
                                }

                                mmsPreviewFragment.showFileInfo();
                            }
                            break;

                        default:
                            // Every other messages state confirms the recipient selection.
                            messagesManager.getRecipientSelection().onSendPressed();
                            break;
                    }
                }
                break;

            case 2131297548:
                if (page == 4 && moodsManager != null) {
                    moodsManager.openSearch(false, true);
                }
                break;

            case 2131297550:
                if (page == 5) {
                    // The remove dialog opens only when the country exceptions table has a row;
                    // the cursor is closed in finally.
                    Cursor cursor = CountryExceptionsTable.getAll();
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            DialogFragment removeCountriesDialog = new RemoveCountriesDialog();
                            activity.setActiveDialogFragment(removeCountriesDialog);
                            removeCountriesDialog.show(activity.getSupportFragmentManager(), "deleteCountry");
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;

            case R.id.action_share_contact:
                // Share contact has no page check; the dialog is registered with setActiveDialog,
                // not pendingResult.
                Dialog shareContactDialog = new ContextMenuDialog(activity,
                        null, peopleManager, null, selectedItem);
                shareContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                activity.setActiveDialog(shareContactDialog);
                shareContactDialog.show();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Holds the avatar manager itself.
     */
    private AvatarManager avatarManager;

    /**
     * Static, so every instance shares it; only the delete-all toggle changes it, and the
     * conversations selection menu reads it for its icon.
     */
    public static boolean allSelected = false;

    /**
     * Holds the fab button manager inside of toolbar manager.
     */
    FabButtonManager fabButtonManager;

    /**
     * Listens for the registered event by the eventbus itself.
     *  @param greetingsEvent      the UI event itself.
     */
    @Subscribe
    public void onEvent(GreetingsEvent greetingsEvent) {
        new StringBuilder().append("toolbar onEvent::").append(greetingsEvent.type);
        // Only type 1 is handled: it reverses select all by hiding delete and showing save and
        // select all.
        if(greetingsEvent.type == 1){
            // EventBus runs a plain @Subscribe method on the posting thread, so the menu change is
            // moved to the UI thread; activity was already non-null when loadState registered this
            // instance.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.getMenu().findItem(R.id.action_delete_item).setVisible(false);
                    toolbar.getMenu().findItem(R.id.action_save_item).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_selectall).setVisible(true);

                }
            });

        }
    }

}
