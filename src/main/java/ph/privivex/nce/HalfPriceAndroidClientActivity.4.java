package ph.privivex.nce;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.EventBus;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.contacts.ContactPhotoLoader;
import ph.privivex.nce.contacts.ContactsProfileView;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.database.BannerTable;
import ph.privivex.nce.events.GeneralEvent;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.ContactModel;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {
    /**
     * sendMessage and loadBanners read this static field rather than this, so it must point to a
     * live activity whenever they run.
     */
    static HalfPriceAndroidClientActivity instance;
    public static int activeCount;

    public static int activeState = 0;
    public static int callCounter = 0;
    public static boolean startupDone = false;
    public static boolean syncPending = false;
    public static boolean isKeyboardShown = false;
    public static boolean isOnScreen = false;
    public static boolean refreshPending = false;
    public static boolean reloadPending = false;
    public static boolean dialogPending = false;
    public static boolean firstStart = true;
    public static boolean isContactUpdated = false;
    public static boolean updatePending = false;
    public static boolean logoutPending = false;
    public static boolean exiting = false;
    public static boolean restartPending = false;
    public static boolean permissionsPending = false;

    public boolean isAnchored;
    EventBus eventBus;
    public FloatingActionButton composeButton;
    public PeopleManager peopleManager;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public MoodsManager moodsManager;
    public FabButtonManager fabButtonManager;
    public FrameLayout contentFrame;
    public ImageView bannerView;
    public DrawerLayout drawerLayout;
    public SlidingUpPanelLayout slidingPanel;
    private CallbackManager callbackManager;
    private BannerAsyncTask bannerTask;
    private Cursor bannerCursor;
    private PrepareEverything prepareTask;
    private FrameLayout bannerContainer;
    public String contactNumber;
    public String avatarUrl;
    public Uri sharedUri;
    public String[] recipientArray;
    public boolean finishing;
    private int bannerIndex;
    public int currentPage;
    public int previousPage;
    private String bannerText;
    public String contactId;
    private long bannerDelayMs;
    public Object pendingResult;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Outside a generic dialog, every click stores the contact list position and the last profile
     * name and number. It then resets the remembered scroll positions. A banner tap also leads to
     * the More page news.
     */
    @Override
    public void onClick(View v) {
        Common.getInstance();
        Common.hideKeyboard(this);

        supportInvalidateOptionsMenu();

        if (!isGenericDialogShowing()) {

            if (peopleManager != null && peopleManager.multiContactView != null) {

                Common.getInstance().setContactsListPosition(MultiContactView_.getListPosition());
            }

            if (peopleManager != null && peopleManager.contactsView != null) {

                // Null name and number are stored as empty strings, so readers never get null.
                Common.getInstance().setLastProfileName(peopleManager.contactsView.displayName == null ? "" : peopleManager.contactsView.displayName);

                Common.getInstance().setLastProfileNumber(peopleManager.contactsView.phoneNumber == null ? "" : peopleManager.contactsView.phoneNumber);

            }

            // The draft is saved before leaving the conversation page so that typed text is kept
            // when the More page opens.
            if (v == bannerView) {
                if (currentPage == 3) {
                    if (SmsMmsUtils.isCurrentConversation()) {
                        messagesManager.smsDetailsView.saveDraft();
                    }
                } else if (currentPage == 5) {
                    if (moreManager != null) {
                        if (moreManager.socialView != null) {
                            if (moreManager.state == 3) {
                                moreManager.socialView.close();
                            }
                        }
                    }
                }

                // These static flags are set before the page switch.
                SMSDetailsView.goToGroupDetails = true;
                SMSDetailsView.isSpeedChatPending = true;
                MessageRecipientSelectionActivity.pendingLoad = true;
                showMorePage();
                moreManager.showNews();
            }
            MultiContactView_.resetVoopeePosition();
            MultiContactView_.resetAllPosition();
            MessagesThreadView.resetFirstVisiblePosition();
            MessagesThreadView.resetFirstVisibleOffset();
            MessagesThreadView.resetToolbarShown();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (SmsMmsUtils.isCurrentConversation()) {
            }
        }

        // Consuming MENU makes the hardware menu key do nothing here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Collapsing hides the panel completely (height 0), removes the profile fragment, resets the
     * profile and then re-runs the layout evaluation.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        isAnchored = false;
        slidingPanel.setTouchEnabled(true);
        if (slidingPanel != null) {
            slidingPanel.setPanelHeight(0);
        }
        eventBus.d(new GeneralEvent(GeneralEvent.PANEL_COLLAPSED, "", currentPage));
        if (peopleManager != null) {
            if (!peopleManager.activity.isFinishing()) {
                FragmentTransaction transaction = peopleManager.activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(peopleManager.contactsView);
                try {
                    // commitAllowingStateLoss lets the removal go through even after state has
                    // been saved. Any IllegalStateException that is still thrown is only logged.
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        if (peopleManager != null && peopleManager.contactsView != null) {
            ContactsProfileView.resetProfile();
        }

        // On the people page, state 3 survives a collapse and any other state returns to 1.
        if (currentPage == 1) {
            if (peopleManager.state != 3) {
                peopleManager.state = 1;
            }
        }

        // Called directly so the main views and FAB are recomputed for the collapsed panel.
        onGlobalLayout();
    }

    /**
     * An expansion that was not anchored is undone at once by collapsing. An anchored one makes
     * the profile header overlay the drag handle and locks the drawer closed.
     */
    @Override
    public void onPanelExpanded(View panel) {
        new StringBuilder("isAnchored : ").append(isAnchored);
        if (!isAnchored) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            if (currentPage == 1) {
                if (peopleManager.state != 3) {
                    peopleManager.state = 1;
                }
            }
        } else {
            slidingPanel.setDragView(findViewById(R.id.profile_header_overlay));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            isAnchored = true;
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        new StringBuilder("onPanelAnchored : ").append(slidingPanel.getAnchorPoint());
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        supportInvalidateOptionsMenu();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Glide.a((Context) this).a(level);
    }

    /**
     * Clears every app-level image cache. ImageLoader is touched only once it is initialised, and
     * ContactPhotoLoader only when an instance exists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Glide.a((Context) this).a();
        VoopeeApplication.photoCache.clearCache();
        VoopeeApplication.thumbnailCache.clearCache();
        VoopeeApplication.avatarCache.clearCache();
        VoopeeApplication.bitmapCache.clearCache();

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().d();
        }

        if (ContactPhotoLoader.getInstance() != null) {
            ContactPhotoLoader.getInstance().clearCache();
        }
    }

    /**
     * Acts only on page 3. A non-null recipient array leads to the group save fragment, and a null
     * one goes through the single-contact path below.
     */
    public final void sendMessage() {

        if (currentPage == 3 && messagesManager != null) {
            SMSDetailsView.isSpeedChatPending = true;
            String[] phoneNumbers = messagesManager.smsDetailsView.getRecipientAddresses();

            CharSequence groupName = null;
            if (messagesManager.smsDetailsView.messageThread != null) {
                groupName = messagesManager.smsDetailsView.messageThread.title;
            }
            String groupAddress = messagesManager.smsDetailsView.getCurrentAddress2();
            // True only when a thread exists and its chatType is 1.
            boolean isSpeedChat = (messagesManager.smsDetailsView.messageThread != null && messagesManager.smsDetailsView.messageThread.chatType == 1) ? true
                    : false;
            if (phoneNumbers != null) {
                if (phoneNumbers.length > 0) {
                    if (messagesManager.groupSaveFragment == null) {
                        messagesManager.groupSaveFragment = new NewGroupSaveActivity();
                    }
                    // Arguments are set only while the fragment is not added, because setArguments
                    // on an added fragment throws IllegalStateException. The fragment is created
                    // once and reused.
                    if (messagesManager.groupSaveFragment != null && !messagesManager.groupSaveFragment.isAdded()) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArray("phoneNumbers", phoneNumbers);
                        bundle.putCharSequence("group_name", groupName);
                        bundle.putString("groupAddress", groupAddress);
                        bundle.putBoolean("isGroupMsg", true);
                        bundle.putBoolean("isSpeedChat", isSpeedChat);
                        messagesManager.groupSaveFragment.setArguments(bundle);
                        messagesManager.showGroupSaveFragment();
                    }
                }
            } else {
                ContactModel contactDetailsManager = messagesManager.smsDetailsView.contactDetailsManager;
                if (contactDetailsManager != null) {
                    String address = contactDetailsManager.address;
                    // Accepts only addresses without letters that also differ from the
                    // managed-team string with its "+" removed. A purely numeric address passes,
                    // while any address with a letter shows the empty-recipient snackbar.
                    if (!address.matches(".*[a-zA-Z]+.*") && !address.equals(HalfPriceAndroidClientActivity.instance.getString(R.string.msg_title_message_managed_team_nce).replace("+", ""))) {

                        if (messagesManager.smsDetailsView != null) {
                            messagesManager.smsDetailsView.saveDraft();
                        }

                        // retry once the keyboard has been hidden
                        if (isKeyboardShown) {
                            Common.getInstance();
                            Common.hideKeyboard(instance);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            }, 100);
                        }
                        handleContactChange(contactDetailsManager.address, String.valueOf(contactDetailsManager.id));
                    } else {
                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.msg_error_empty_recipient));
                    }
                }
            }

            // While the draft audio is playing, the recorder is opened instead.
            if (messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.getThreadItemCount() > 0) {
                if (SMSDetailsView.getAdapter().isDraftLoading.isPlaying()) {
                    SMSDetailsView.getAdapter().openAudioRecorder();
                    return;
                }
            }
        }

    }

    /**
     * A fresh task is created on every call because an AsyncTask cannot be executed twice. The
     * loading step is set before it starts.
     */
    public final void startPrepareTask() {
        VoopeeApplication.initialLoadingStep = 3;
        prepareTask = null;
        prepareTask = new PrepareEverything();
        prepareTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback manager receives every result before any routing by page or request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // On page 3 the conversation view handles every result except codes 8, 9 and 10, which
        // always fall through to the switch below.
        if (currentPage == 3 && messagesManager != null && messagesManager.smsDetailsView != null
                && requestCode != 8 && requestCode != 9 && requestCode != 10) {
            messagesManager.smsDetailsView.handleActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 30583:
                    if (resultCode == Activity.RESULT_OK) {
                        startActivity(new Intent(HalfPriceAndroidClientActivity.this, NewGroupFragment.class).putExtras(data));
                        overridePendingTransition(0, 0);
                    }
                    break;
                case 8:
                    if (resultCode == Activity.RESULT_OK) {
                        isContactUpdated = true;
                        new StringBuilder("isContactInfoFromDialPad::").append(exiting);
                        // The exiting flag is consumed here, so the last state is restored only
                        // once.
                        if (exiting) {
                            exiting = false;
                            restoreLastState();
                        } else {
                            if (peopleManager != null && peopleManager.multiContactView == null) {
                                peopleManager.multiContactView = new MultiContactView_();
                            }
                            NCEPresenceSync.lastSyncKey = "";
                        }

                    } else {
                        // On a cancelled result the soft keyboard is kept hidden.
                        isContactUpdated = false;
                        getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }

                    break;
                case 9:

                    if (resultCode == Activity.RESULT_OK) {
                        isContactUpdated = true;
                        if (peopleManager != null && peopleManager.multiContactView != null) {

                            peopleManager.multiContactView.refresh();
                        }
                        NCEPresenceSync.lastSyncKey = "";

                        if (peopleManager != null && peopleManager.contactsView != null) {
                            peopleManager.contactsView.refreshDetails();
                        }
                    } else {
                        isContactUpdated = false;
                    }
                    break;
                case 10:
                    if (resultCode == Activity.RESULT_OK) {
                        // Only the first row of the returned contact is read, and contactId is set
                        // before editContact() is called.
                        Uri contactData = data.getData();
                        Cursor c = getContentResolver().query(contactData, null, null,
                                null, null);
                        if (c.moveToFirst()) {
                            contactId = c.getString(c
                                    .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                            editContact();
                        }
                    }

                    break;
                case 64206:
                    // A result code of 0 is Activity.RESULT_CANCELED. Only that case shows the
                    // write error.
                    if (resultCode == 0) {

                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.err_occurred_write_to_card));
                        break;
                    }
                    break;

                case 777:

                    // After the permission flow, the current page reloads its content when
                    // READ_CONTACTS is granted and otherwise shows its no-permission state. Page 3
                    // reloads threads only in messages state 1.
                    if (currentPage == 1) {
                        if (peopleManager != null) {
                            if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

                                peopleManager.multiContactView.resume();
                                peopleManager.multiContactView.refresh();
                                peopleManager.multiContactView.reload();

                                ContactManager.getInstance().startSync();
                            } else if (peopleManager != null) {

                                peopleManager.multiContactView.showNoPermission();
                            }
                        }
                    } else if (currentPage == 2) {
                    } else if (currentPage == 3) {
                        if (messagesManager != null && messagesManager.state == 1) {
                            messagesManager.threadView.reloadThreads();

                            ContactManager.getInstance().startSync();

                        }
                    } else if (currentPage == 4) {

                    }
                    break;

                case 803:
                    if (instance != null) {
                        checkSimState();
                    }
                    break;

                case 802:

                    if (FindContactsDialog.getInstance() != null) {
                        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

                            FindContactsDialog.getInstance().resume();
                            FindContactsDialog.getInstance().refresh();
                            FindContactsDialog.getInstance().reload();

                            ContactManager.getInstance().startSync();

                            FindContactsDialog.getInstance().reload();
                        } else if (FindContactsDialog.getInstance() != null) {

                            FindContactsDialog.getInstance().showNoPermission();

                        }
                    }
                    break;

                case 112:
                    // If any one of the listed permissions is missing, the prepare task is
                    // deferred. Once all of them are granted it starts.
                    if (!PermissionUtils.hasPermissions(this, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {

                        permissionsPending = true;
                    } else {

                        permissionsPending = false;
                        startPrepareTask();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A NullPointerException from handleIntent is caught and logged, so a malformed intent
        // cannot end the activity.
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public void onGlobalLayout() {

        // The keyboard test compares the root view height with the bottom of the visible frame.
        // For example, a 2000 px root with a visible bottom of 1300 gives a difference of 700,
        // which is above 300, so the keyboard counts as shown. With no contentFrame, both values
        // stay 0 and the keyboard counts as hidden.
        Rect r = new Rect();
        //r will be populated with the coordinates of the area of the view that is still visible.
        int heightDiff = 0;
        int viewHeight = 0;
        if (contentFrame != null) {
            contentFrame.getWindowVisibleDisplayFrame(r);
            viewHeight = contentFrame.getRootView().getHeight();
            heightDiff = viewHeight - r.bottom;
        }

        // the soft keyboard is taken as shown when it covers more than 15% of the root view
        if (heightDiff > viewHeight * 0.15) {
            isKeyboardShown = true;

            if (currentPage == 3 && messagesManager != null) {
                if (SmsMmsUtils.isCurrentConversation()) {

                    if (messagesManager.smsDetailsView != null) {
                        RecyclerView mRecyclerView = messagesManager.smsDetailsView.smsThreadDetailsListView;
                        if (mRecyclerView != null && SMSDetailsView.getAdapter() != null) {
                            // Jumps to the last message only on the first keyboard appearance
                            // after a list load. Clearing isListLoaded keeps later layouts from
                            // scrolling again.
                            if (!SMSDetailsView.isKeyboardVisible && SMSDetailsView.isListLoaded) {
                                mRecyclerView.smoothScrollToPosition(SMSDetailsView.getAdapter().getItemCount() - 1);
                                SMSDetailsView.isListLoaded = false;
                            }
                        }
                    }
                    SMSDetailsView.isKeyboardVisible = true;
                }
            }

            // Since && binds tighter than ||, main views are hidden in an open conversation on any
            // page, or on any page other than 4 while the moods state is not 1, 5, 7 or 9.
            if (SmsMmsUtils.isCurrentConversation()
                    || currentPage != 4 && moodsManager != null && moodsManager.state != 1
                    && moodsManager.state != 7
                    && moodsManager.state != 9
                    && moodsManager.state != 5) {
                hideMainViews();
            }

            // The FAB is hidden on every layout pass where the keyboard is up.
            fabButtonManager.hideFabNow();

        } else {
            // When the keyboard hides inside a conversation, only the flag is cleared and the main
            // views stay as they are. On the list states named below, the main views come back,
            // and home-up mode is on only for moods state 5 or 9.
            if (currentPage == 3 && messagesManager != null && SmsMmsUtils.isCurrentConversation()) {
                SMSDetailsView.isKeyboardVisible = false;
            } else if (currentPage == 1 && peopleManager != null && peopleManager.state == 1
                    || currentPage == 2
                    || currentPage == 3 && messagesManager != null && messagesManager.state == 1 && messagesManager.threadView != null && messagesManager.threadView.getThreadListAdapter() != null && !messagesManager.threadView.getThreadListAdapter().isSelectionMode
                    || (currentPage == 4 && (moodsManager != null && (moodsManager.state == 1 || moodsManager.state == 7 || moodsManager.state == 9 || moodsManager.state == 5))) || (currentPage == 5 && moreManager.state == 1)) {

                if (currentPage == 4) {
                    if (currentPage == 4 && moodsManager != null
                            && moodsManager.state != 9) {
                    }
                }

                showMainViews(false);

                if (currentPage == 4
                        && moodsManager != null
                        && (moodsManager.state == 5 || moodsManager.state == 9)) {
                    setHomeUpMode(true);
                } else {
                    setHomeUpMode(false);
                }

            } else {
                // On the moods page, any state outside 1, 2, 6, 7 and 8 keeps the main views with
                // home-up mode. Every other remaining case hides them.
                if (currentPage == 4
                        && moodsManager != null
                        && moodsManager.state != 1
                        && moodsManager.state != 7
                        && moodsManager.state != 6
                        && moodsManager.state != 8
                        && moodsManager.state != 2) {
                    setHomeUpMode(true);
                    showMainViews(false);
                } else {
                    hideMainViews();
                }

                // The FAB and toolbar scrolling stay enabled only for moods state 3 with
                // scrollable comments. Everything else disables toolbar scrolling and hides the
                // FAB at once.
                if (currentPage == 4 && moodsManager != null && moodsManager.state == 3 && moodsManager.commentsView.isScrollable()) {
                    fabButtonManager.updateFabForState();
                    setToolbarScrollFlags();
                } else {
                    disableToolbarScrolling();
                    fabButtonManager.hideFabNow();
                }

            }
            // Cleared last so the flag matches the layout that was just evaluated.
            isKeyboardShown = false;
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            int hardKeyboardHidden = newConfig.hardKeyboardHidden;
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        return false;
    }

    /**
     * Returns false so the SearchView keeps its default handling. Contacts are filtered on page 1
     * and threads on page 3, and both require READ_CONTACTS.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        if (currentPage == 1) {
            if (peopleManager != null && peopleManager.multiContactView != null) {

                if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                    peopleManager.multiContactView.filter(query);
                    peopleManager.multiContactView.resume();
                } else {
                    peopleManager.multiContactView.showNoPermission();
                    peopleManager.multiContactView.hideResults();
                }
            }
        } else if (currentPage == 3) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                if (messagesManager != null && messagesManager.threadView != null) {
                    messagesManager.threadView.filterThreads(query);
                }
            }
        }
        return false;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // True only when the app bar is fully expanded, that is, at offset 0.
        finishing = verticalOffset == 0;
    }

    /**
     * Starts the banner task, or restarts it after cancelling it when it is still running.
     */
    private synchronized void reloadBanner() {

        // Synchronized so that concurrent callers cannot start two banner tasks.
        if (bannerTask == null) {
            bannerTask = new BannerAsyncTask();
            bannerTask.execute();
        } else {
            new StringBuilder("reloading status:: ").append(bannerTask.getStatus());
            switch (bannerTask.getStatus()) {
                case RUNNING:
                    bannerTask.cancel(true);
                    // falls through to start a new task
                case PENDING:
                // An AsyncTask instance can execute only once, so a pending or finished task is
                // replaced rather than re-run.
                case FINISHED:
                    bannerTask = null;
                    bannerTask = new BannerAsyncTask();
                    bannerTask.execute();
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    }

    public static void resetStaticState() {
    }

    /**
     * Does nothing when banners are disabled in settings. The visibility change is posted to the
     * container's own queue after switching to the UI thread.
     */
    public final void showBanner() {

        if (NceAppSettings.Notifications.isBannersEnabled()) {
            new StringBuilder("Show banner Messages state :: ").append(messagesManager == null ? "" : messagesManager.state);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerContainer != null) {
                        bannerContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                bannerContainer.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                }
            });
        }
    }


    /**
     * Reloads the banner cursor and resets the rotation index and interval. An empty or missing
     * banner table is seeded from the bundled assets and the default banner text. The method
     * always ends by restarting the banner task.
     */
    private void loadBanners() {

        new StringBuilder("doInBackground isOnScreen :: ").append(isOnScreen);

        bannerIndex = 0;
        bannerDelayMs = Common.getInstance().getBannerInterval();

        try {
            // The previous cursor is closed before it is replaced, so only one stays open.
            if (bannerCursor != null) {
                bannerCursor.close();
                bannerCursor = null;
            }

            bannerCursor = BannerTable.getBanners();
            if (bannerCursor == null || bannerCursor.getCount() == 0) {

                if (!NCEFileUtility.exists(NCEFileUtility.bannersDir)) {
                    NCEFileUtility.createDir(NCEFileUtility.rootDir, "/voopee/banners");
                }

                NCEFileUtility.copyAssets(instance, "banners", NCEFileUtility.bannersDir);

                bannerText = Common.getInstance().getDefaultBanner();
                // A default banner row is inserted only when the default text is non-empty. The
                // same text fills both text fields, and the configured interval is its delay.
                if (!TextUtils.isEmpty(bannerText)) {
                    new StringBuilder("displayBanner:: get count before insert::").append(bannerCursor.getCount());

                    BannerTable.insertBanner(bannerText, bannerText, bannerDelayMs, "", "", "default");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bannerCursor == null) {

                    if (!NCEFileUtility.exists(NCEFileUtility.bannersDir)) {
                        NCEFileUtility.createDir(NCEFileUtility.rootDir, "/voopee/banners");
                    }

                    NCEFileUtility.copyAssets(instance, "banners", NCEFileUtility.bannersDir);

                    bannerText = Common.getInstance().getDefaultBanner();
                    if (!TextUtils.isEmpty(bannerText)) {
                        new StringBuilder("displayBanner:: get count before insert::").append(bannerCursor.getCount());

                        BannerTable.insertBanner(bannerText, bannerText, bannerDelayMs, "", "", "default");
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Runs even when seeding failed, so the banner task is restarted on every call.
        reloadBanner();

    }


}
