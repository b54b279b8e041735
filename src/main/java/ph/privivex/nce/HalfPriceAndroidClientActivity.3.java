package ph.privivex.nce;
import android.app.ProgressDialog;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.List;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.TopUpPopUpMaterialDialog;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.GreetingVoicemailFragment;
import ph.privivex.nce.more.HelpAndTutorialsView;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MyInfoEdit;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.more.minimize.WhenImAbroadTemp;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.topup.CreditCardView;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Main screen activity. Pages 1, 3, 4 and 5 are driven by peopleManager, messagesManager,
 * moodsManager and moreManager, and currentPage selects among them. Much of the navigation state
 * is kept in static fields shared with other classes.
 */
public class HalfPriceAndroidClientActivity extends NCEBaseActivity
        implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        SlidingUpPanelLayout.PanelSlideListener {

    static HalfPriceAndroidClientActivity instance;
    private static Handler uiHandler;
    public static int activeCount;
    public static int activeState = 0;
    public static int callCounter = 0;
    public static boolean isRestarting = false;
    public static boolean isPaused = false;
    public static boolean isActivityVisible = false;
    public static boolean isLoggingOut = false;
    public static boolean isLaunchedFromNotification = false;
    public static boolean isCallInProgress = false;
    public static boolean isSyncing = false;
    public static boolean isRefreshPending = false;
    public static boolean isShareFromGallery = false;
    public static boolean isFirstLaunch = true;
    public static boolean isShareIntent = false;
    public static boolean isDialogShowing = false;
    public static boolean isMoodsLoaded = false;
    public static boolean isContactsLoaded = false;
    public static boolean isFragmentRestored = false;
    public static boolean exiting = false;
    public static boolean isBadgeShown = false;
    public static boolean isSearchOpen = false;
    public static boolean isDrawerOpen = false;
    public static boolean isPreviewOpen = false;
    public static boolean isLoginShown = false;
    /**
     * When true, back first collapses the contact sheet on the contacts, messages and moods pages.
     */
    public boolean isAnchored;
    public FloatingActionButton composeButton;
    public PeopleManager peopleManager;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public MoodsManager moodsManager;
    public ToolbarManager toolbarManager;
    public FrameLayout contentFrame;
    public BadgeTabLayout badgeTabLayout;
    public NonSwipeableViewPager viewPager;
    public DrawerLayout drawerLayout;
    LinearLayout callLayout;
    public String contactNumber;
    public String contactName;
    public String avatarUrl;
    public String currentSubtitle;
    public List<String> selectedRecipients;
    FacebookCallback<Sharer.Result> shareCallback;
    private int contactsState;
    public int messagesState;
    private int moreState;
    public int currentPage;
    public int sessionState;
    public String contactId;

    /**
     * Back navigation depends on the current page and on the state of that page's manager.
     */
    @Override
    public void onBackPressed() {
        // Used only by messages state 11 to reopen the selected thread.
        MessageThread thread = null;
        // With no content frame, back does nothing at all, not even finish the activity.
        if (contentFrame != null) {
            new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: state :: ").append(currentPage);
            Common.getInstance();
            Common.resetActivity(this);
            // Every handled back press resets the activity through Common and rebuilds the options
            // menu before any page-specific step.
            supportInvalidateOptionsMenu();
            // 8388611 is Gravity.START
            if (drawerLayout != null && drawerLayout.isDrawerOpen(8388611)) {
                drawerLayout.closeDrawers();
            } else if (currentPage == 4 && moodsManager != null) {
                moodsManager.closeMoodDetails();
                // Called directly so the same layout adjustments as the global layout listener run
                // after the view change.
                onGlobalLayout();
            } else {
                switch (currentPage) {
                    case 1: {
                        new StringBuilder("onBackPressed isAnchored :: ").append(isAnchored);
                        // When the contact sheet is anchored, back only collapses it and puts
                        // contacts back in state 1.
                        if (isAnchored) {
                            peopleManager.state = 1;
                            toggleContactSheet();
                            onGlobalLayout();
                            return;
                        }
                        contactsState = peopleManager.state;
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: Contacts state :: ")
                                .append(contactsState);
                        // Contacts state 1 and every unlisted state finish the activity. Only
                        // state 3 navigates back.
                        switch (contactsState) {
                            case 1:
                                finishActivity();
                                return;

                            case 3: {
                                // The details fragment's mode is read here, before the fragment is
                                // removed and nulled further down. Moving the removal above this
                                // check would always take the contact-list path. Mode 3 returns to
                                // messages and mode 4 returns to moods.
                                if (peopleManager.detailsFragment != null && peopleManager.detailsFragment.mode == 3) {
                                    new StringBuilder("mesasas.... ").append(messagesManager.state);
                                    showMessagesPage();
                                } else if (peopleManager.detailsFragment != null && peopleManager.detailsFragment.mode == 4) {
                                    resetNavigation();
                                    showMoodsPage();
                                } else {
                                    currentPage = 1;
                                    peopleManager.showContactList();
                                }

                                // Contact details are reshown unless messages is in state 9 or 10.
                                if (messagesManager.state != 9 && messagesManager.state != 10) {
                                    instance.peopleManager.showContactDetails(contactId);
                                }

                                peopleManager.state = 1;
                                new StringBuilder("onBackPressed --> PeopleManager.STATE_CONTACT_DETAILS :: messages state :: ")
                                        .append(messagesManager.state);
                                PeopleManager manager = this.peopleManager;
                                try {
                                    if (!manager.activity.isFinishing()) {
                                        FragmentTransaction fTransaction = manager.activity.getSupportFragmentManager()
                                                .beginTransaction();
                                        if (manager.detailsFragment != null) {
                                            fTransaction.remove(manager.detailsFragment);
                                            manager.detailsFragment = null;
                                        }
                                        try {
                                            // commitAllowingStateLoss is used so that a back press
                                            // arriving after the state was saved does not throw.
                                            // Any IllegalStateException is caught on its own so
                                            // the rest of the method still runs.
                                            fTransaction.commitAllowingStateLoss();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onGlobalLayout();
                                return;
                            }

                            default:
                                finishActivity();
                                return;
                        }
                    }

                    case 2:
                        finishActivity();
                        return;

                    case 3: {
                        messagesState = messagesManager.state;
                        // The toolbar lock is cleared before any messages branch runs, so it is
                        // always off after a back press on this page.
                        ToolbarManager.isLocked = false;
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: Messages state :: ")
                                .append(messagesState);
                        switch (messagesState) {
                            case 1:
                                // If a room change is in progress, back only clears the draft. If
                                // the top-up pop-up is showing, back returns to state 1 and clears
                                // that flag. Otherwise the activity finishes.
                                if (messagesManager.messagesView.isRoomChanging) {
                                    messagesManager.messagesView.clearDraftMessage();
                                    break;
                                }
                                if (TopUpPopUpMaterialDialog.isShowing) {
                                    messagesManager.switchState(1);
                                    TopUpPopUpMaterialDialog.isShowing = false;
                                    break;
                                }
                                finishActivity();
                                break;

                            case 2:
                            case 4:
                            case 7:
                            case 15:
                            case 16:
                                // Back press priority here: an open media preview, then the
                                // anchored contact sheet, then search mode, and only then the
                                // thread list (state 1). Each back press handles just one of
                                // these.
                                if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                    if (messagesManager.smsDetailsView.mmsPreviewFragment.displayMode == 1) {
                                        messagesManager.smsDetailsView.mmsPreviewFragment.displayMode = 0;
                                    }

                                    messagesManager.smsDetailsView.mmsPreviewFragment.hide();
                                    // A locked preview is hidden but kept. Only an unlocked one is
                                    // removed and its reference dropped.
                                    if (!MessagesManager.isPreviewLocked) {
                                        messagesManager.smsDetailsView.mmsPreviewFragment.removeFragment();
                                        messagesManager.smsDetailsView.mmsPreviewFragment = null;
                                        messagesManager.smsDetailsView.refreshToolbar();
                                    }
                                    break;
                                }
                                if (isAnchored) {
                                    toggleContactSheet();
                                    messagesManager.restoreToolbar();
                                    break;
                                }
                                if (SMSDetailsView.isSearchMode) {
                                    messagesManager.smsDetailsView.exitSearchMode();
                                    break;
                                }
                                messagesManager.clearSelection();
                                MessagesManager.resetDraft();
                                messagesManager.switchState(1);
                                break;

                            case 8: {
                                new StringBuilder("getMessageRecipientSelection().getMessageRecipientType():: ")
                                        .append(messagesManager.recipientSelection.recipientType);
                                if (messagesManager.recipientSelection.recipientType == 1
                                        && messagesManager.recipientSelection.recipientType != 2) {
                                    if (messagesManager.recipientSelection.mmsFragment != null) {
                                        new StringBuilder("getMmsFragment():: ")
                                                .append(messagesManager.recipientSelection.mmsFragment != null);
                                        if (messagesManager.recipientSelection.mmsFragment.displayMode == 1) {
                                            messagesManager.recipientSelection.mmsFragment.displayMode = 0;
                                        }
                                        if (!isShareFromGallery)
                                            messagesManager.recipientSelection.mmsFragment.hide();

                                        if (messagesManager.recipientSelection.mmsFragment != null)
                                            messagesManager.recipientSelection.mmsFragment.removeFragment();

                                        messagesManager.recipientSelection.mmsFragment = null;
                                        messagesManager.recipientSelection.onMmsFragmentClosed();
                                        if (NceAppSettings.Notifications.isEnabled()) {
                                        }
                                        break;
                                    }
                                    SMSDetailsView.isMmsOpened = false;
                                    try {
                                        MessageThread selectedThread;
                                        if (messagesManager.smsDetailsView != null) {
                                            selectedThread = messagesManager.smsDetailsView.selectedThread;
                                        } else {
                                            selectedThread = null;
                                        }
                                        new StringBuilder("selectedThread:: ").append(selectedThread);
                                        // Without a selected thread, messages return to state 1.
                                        // The method then returns before onGlobalLayout runs.
                                        if (selectedThread == null) {
                                            messagesManager.switchState(1);
                                            return;
                                        }
                                        String strRecipients = selectedThread.recipients;
                                        String threadID = selectedThread.threadId;
                                        CharSequence displayName = selectedThread.displayName;
                                        String loadDraftStr = selectedThread.draftText;
                                        // In this branch a thread counts as a group when its
                                        // threadId is non-empty. SMSDetailsView.isGroup is only
                                        // ever cleared here, never set.
                                        boolean isGroup = !TextUtils.isEmpty(threadID);

                                        messagesManager.state = 2;
                                        messagesManager.openThread(selectedThread, true);
                                        if (!isGroup)
                                            SMSDetailsView.isGroup = false;
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        messagesManager.switchState(1);
                                        break;
                                    }
                                }
                                new StringBuilder("isShareFromGallery :: ").append(isShareFromGallery);
                                new StringBuilder("VoopeeApplication.isFirstMessageSync() :: ")
                                        .append(VoopeeApplication.isFirstMessageSync());
                                // finishActivity does not leave this branch. The recipientType
                                // checks below still run in the same back press. currentPage is
                                // set to 1 only when the first message sync has not happened.
                                if (isShareFromGallery) {
                                    if (!VoopeeApplication.isFirstMessageSync()) {
                                        currentPage = 1;
                                    }
                                    finishActivity();
                                }
                                if (messagesManager.recipientSelection.recipientType == 5) {
                                    String recipients = messagesManager.recipientSelection.recipientData;
                                    new StringBuilder("fromstate :: ").append(peopleManager.fromState);
                                    // recipientData is split on NUL characters. It needs at least
                                    // four fields, because index 2 is read here and index 3 below.
                                    // Fewer fields throw ArrayIndexOutOfBoundsException, and
                                    // nothing in this method catches it. For "a\0b\0x,y\0c", field
                                    // 2 has two comma entries, so the single-entry path is skipped
                                    // and the code falls through to the contact list.
                                    if (peopleManager.state != 3 && !TextUtils.isEmpty(recipients)
                                            && recipients.split("\0")[2].split(",").length == 1) {
                                        messagesManager.state = peopleManager.previousMessagesState;
                                        // A fromState of 0 or 1 returns to contacts with
                                        // currentPage forced to 1. A fromState of 3 goes to
                                        // messages and 4 goes to moods. Any other value shows
                                        // contacts without touching currentPage.
                                        if (peopleManager.fromState != 1 && peopleManager.fromState != 0) {
                                            if (peopleManager.fromState == 3) {
                                                showMessagesPage();
                                            } else if (peopleManager.fromState == 4) {
                                                resetNavigation();
                                                showMoodsPage();
                                            } else {
                                                setHomeUpMode(true);
                                                showMainViews(false);
                                                showContactsPage();
                                                messagesManager.state = peopleManager.previousMessagesState;
                                            }
                                        } else {
                                            setHomeUpMode(true);
                                            showMainViews(false);
                                            showContactsPage();
                                            messagesManager.state = instance.peopleManager.previousMessagesState;
                                            instance.currentPage = 1;
                                        }
                                        // Field 3 is passed where a contact id is expected, the
                                        // same call that takes contactId in the contacts branch.
                                        peopleManager.showContactDetails(recipients.split("\0")[3]);
                                        break;
                                    }
                                    setHomeUpMode(true);
                                    showMainViews(false);
                                    showContactsPage();
                                    messagesManager.state = peopleManager.previousMessagesState;
                                    break;
                                }
                                if (messagesManager.recipientSelection.recipientType == 6) {
                                    instance.messagesManager.closeRoom();
                                    break;
                                }
                                if (messagesManager.recipientSelection.recipientType == 8) {
                                    hidePendingBar();
                                    messagesManager.state = 1;
                                    messagesManager.clearMoodShare();
                                    showMoodsPage();
                                    break;
                                }
                                if (messagesManager.recipientSelection.mmsFragment != null) {
                                    if (messagesManager.recipientSelection.mmsFragment.displayMode == 1) {
                                        messagesManager.recipientSelection.mmsFragment.displayMode = 0;
                                    }

                                    if (!isShareFromGallery)
                                        messagesManager.recipientSelection.mmsFragment.hide();

                                    // Same rule as the details view: a locked preview stays
                                    // attached and only an unlocked one is removed.
                                    if (!MessagesManager.isPreviewLocked) {
                                        messagesManager.recipientSelection.mmsFragment.removeFragment();
                                        messagesManager.recipientSelection.mmsFragment = null;
                                        messagesManager.recipientSelection.onMmsFragmentClosed();
                                    }
                                    break;
                                }
                                messagesManager.switchState(1);
                                break;
                            }

                            case 9:
                            case 10:
                                if (isAnchored) {
                                    peopleManager.state = 1;
                                    toggleContactSheet();
                                    toolbarManager.updateToolbar("HalfPriceAndroidClientActivity", (Menu) null);
                                    onGlobalLayout();
                                    return;
                                }
                                // forwardRecipients must not be null, or equals throws. A ';'
                                // means several recipients: the selected thread is reopened and
                                // marked read. A single non-empty recipient opens a conversation
                                // with that number instead.
                                if (!messagesManager.smsDetailsView.forwardRecipients.equals("")
                                        && messagesManager.smsDetailsView.forwardRecipients.contains(";")) {
                                    SmsMmsUtils.markThreadAsRead(messagesManager.smsDetailsView.selectedThread.threadId);
                                    if (messagesManager.smsDetailsView.isGroupThread)
                                        messagesManager.smsDetailsView.selectedThread.title = messagesManager.smsDetailsView.selectedThread.title;
                                    messagesManager.openThread(messagesManager.smsDetailsView.selectedThread, true);
                                    // Forwarding state is cleared here so the next back press does
                                    // not take the forward path again.
                                    messagesManager.smsDetailsView.forwardRecipients = "";
                                    SMSDetailsView.isForwarding = false;
                                    break;
                                }
                                if (!messagesManager.smsDetailsView.forwardRecipients.equals("")) {
                                    messagesManager.openConversation(messagesManager.smsDetailsView.forwardRecipients, false);
                                    SMSDetailsView.isForwarding = false;
                                    messagesManager.smsDetailsView.forwardRecipients = "";
                                    break;
                                }

                                // The new-group screen keeps its draft in static fields. They are
                                // cleared here, and the group image file is deleted, so the next
                                // new group starts empty.
                                NewGroupFragment.groupName = null;
                                NewGroupFragment.isEditing = false;
                                NewGroupFragment.isSaved = false;
                                NewGroupFragment.groupImage = null;
                                NewGroupFragment.selectedMembers = null;
                                NewGroupFragment.memberNumbers = null;
                                NewGroupFragment.isImageChanged = false;
                                NewGroupFragment.isEditing = false;

                                NCEFileUtility.deleteFile(NCEFileUtility.getGroupImageFile(false).getAbsolutePath());

                                NewGroupSaveActivity.resetListPosition();
                                // State 2 is set before the new-message view is shown. The
                                // selected thread, if there is one, is then reopened on top of it.
                                messagesManager.state = 2;
                                messagesManager.showNewMessage();

                                if (messagesManager.smsDetailsView.selectedThread != null) {
                                    if (messagesManager.smsDetailsView.isGroupThread)
                                        messagesManager.smsDetailsView.selectedThread.title = messagesManager.smsDetailsView.selectedThread.title;
                                    messagesManager.openThread(messagesManager.smsDetailsView.selectedThread, true);
                                }
                                break;

                            case 11: {
                                new StringBuilder("messagesManager.getSmsDetailsView().getMMSPreviewFragment() != null::")
                                        .append(String.valueOf(messagesManager.smsDetailsView.mmsPreviewFragment != null));
                                if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                    boolean isDelayedPosting = messagesManager.smsDetailsView.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_IMAGE) ||
                                            messagesManager.smsDetailsView.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_STICKER);
                                    messagesManager.smsDetailsView.mmsPreviewFragment.hide();
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The state change waits for the delayed run. Until it
                                            // runs, messagesManager.state stays 11, and another
                                            // back press in that window enters this case again.
                                            // The null check inside is needed because the preview
                                            // field may already have been cleared by then.
                                            messagesManager.state = 2;
                                            Common.getInstance().setStatusValue(2);
                                            if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                                messagesManager.smsDetailsView.mmsPreviewFragment.displayMode = 0;
                                                if (!messagesManager.recipientSelection.isAttachmentPending()) {
                                                    messagesManager.smsDetailsView.mmsPreviewFragment.releaseMedia();
                                                }
                                                messagesManager.smsDetailsView.mmsPreviewFragment.removeFragment();
                                                toolbarManager.updateToolbar("HalfPriceAndroidClientActivity", (Menu) null);
                                            }
                                            messagesManager.smsDetailsView.mmsPreviewFragment = null;
                                            messagesManager.smsDetailsView.refreshToolbar();
                                        }
                                    }, isDelayedPosting ? 100 : 1100);
                                    break;
                                }
                                SMSDetailsView.isMmsOpened = false;
                                new StringBuilder("messagesManager.getMessageRecipientSelection().getMmsFragment()::")
                                        .append(String.valueOf(messagesManager.recipientSelection.mmsFragment != null));
                                if (messagesManager.recipientSelection.mmsFragment != null) {
                                    toolbarManager.setToolbarSubtitle("HalfPriceAndroidClientActivity", (String) null);
                                    boolean isDelayedPosting = messagesManager.recipientSelection.mmsFragment.mediaType.equals(Constants.MEDIA_TYPE_IMAGE) ||
                                            messagesManager.recipientSelection.mmsFragment.mediaType.equals(Constants.MEDIA_TYPE_STICKER);
                                    // Unlike the details-view preview, the state goes back to 8
                                    // immediately, before any delayed removal.
                                    messagesManager.state = 8;
                                    // A share from the gallery skips the hide and removes the
                                    // fragment at once. Otherwise the fragment is hidden and
                                    // removed after the same 100 ms or 1100 ms delay used for
                                    // previews.
                                    if (!isShareFromGallery) {
                                        messagesManager.recipientSelection.mmsFragment.hide();
                                        uiHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (messagesManager.recipientSelection.mmsFragment != null) {
                                                    if (messagesManager.recipientSelection.mmsFragment.displayMode == 1) {
                                                        messagesManager.recipientSelection.mmsFragment.displayMode = 0;
                                                    }

                                                    // Media is released only when no attachment is
                                                    // pending, so a pending attachment keeps its media.
                                                    if (!messagesManager.recipientSelection.isAttachmentPending()) {
                                                        messagesManager.recipientSelection.mmsFragment.releaseMedia();
                                                    }

                                                    messagesManager.recipientSelection.mmsFragment.removeFragment();
                                                }

                                                messagesManager.recipientSelection.mmsFragment = null;
                                                messagesManager.recipientSelection.onMmsFragmentClosed();
                                            }
                                        }, isDelayedPosting ? 100 : 1100);
                                        break;
                                    }

                                    if (messagesManager.recipientSelection.mmsFragment != null) {
                                        if (messagesManager.recipientSelection.mmsFragment.displayMode == 1) {
                                            messagesManager.recipientSelection.mmsFragment.displayMode = 0;
                                        }

                                        if (!messagesManager.recipientSelection.isAttachmentPending()) {
                                            messagesManager.recipientSelection.mmsFragment.releaseMedia();
                                        }

                                        messagesManager.recipientSelection.mmsFragment.removeFragment();
                                    }

                                    messagesManager.recipientSelection.mmsFragment = null;
                                    messagesManager.recipientSelection.onMmsFragmentClosed();
                                    break;
                                }
                                try {
                                    if (messagesManager.smsDetailsView != null)
                                        thread = messagesManager.smsDetailsView.selectedThread;
                                    new StringBuilder("selectedThread:: ").append(thread);
                                    if (thread == null) {
                                        messagesManager.switchState(1);
                                        return;
                                    }
                                    String strRecipients = thread.recipients;
                                    String threadID = thread.threadId;
                                    CharSequence displayName = thread.displayName;
                                    String loadDraftStr = thread.draftText;
                                    // Here a group is detected by a ';' in the recipients. If
                                    // recipients is null, the exception is caught and messages
                                    // fall back to state 1.
                                    boolean isGroup = strRecipients.contains(";");
                                    messagesManager.state = 2;
                                    messagesManager.openThread(thread, true);
                                    if (!isGroup)
                                        SMSDetailsView.isGroup = false;
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messagesManager.switchState(1);
                                    break;
                                }
                            }

                            default:
                                finishActivity();
                                break;
                        }
                        // Every messages branch ends here except the early returns, which skip the
                        // layout pass.
                        onGlobalLayout();
                        return;
                    }

                    case 4:
                        // With the sheet anchored, back collapses it. Otherwise this page falls
                        // through to finishActivity below.
                        if (isAnchored) {
                            peopleManager.state = 1;
                            toggleContactSheet();
                            onGlobalLayout();
                            return;
                        }
                        break;

                    case 5: {
                        moreState = this.moreManager.state;
                        int commonState = Common.getInstance().getCommonState();
                        int minimizeState;
                        if (moreManager.minimizeFragment != null) {
                            minimizeState = moreManager.minimizeFragment.minimizeState;
                        } else {
                            // Without a minimize fragment, minimizeState defaults to 1. This means
                            // the minimize branches for 2, 3 and 4 only run when minimizeFragment
                            // exists, and those are the branches that dereference it.
                            minimizeState = 1;
                        }
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: moreState :: ")
                                .append(moreState);

                        // Home-up mode is switched off only when all three hold: moreState is none
                        // of 10, 17, 19, 22 or 23; no common sub-state is active (0); and the
                        // minimize view is at its first level (1).
                        if (moreState != 19 && moreState != 23 && moreState != 10 && moreState != 22
                                && moreState != 17 && commonState == 0 && minimizeState == 1) {
                            setHomeUpMode(false);
                        }

                        // States that break out of this label skip the shared tail below. States
                        // that only break out of the switch fall into the tail: 2, 6, 7, 8, 9, 11,
                        // 12, 13, 16, 20 and 21. The tail dismisses the active dialog, resets the
                        // airtime or data view, and shows the current page.
                        moreNavigation:
                        {
                            switch (moreState) {
                                case 2:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 11:
                                case 12:
                                case 13:
                                case 16:
                                case 21:
                                    break;

                                case 3:
                                    moreManager.myInfoFragment.closeFragment();
                                    break moreNavigation;

                                case 4: {
                                    TopUpManagerFragment tManager = moreManager.topUpManager;
                                    toolbarManager.setMode(3);

                                    switch (commonState) {
                                        case 0:
                                            showCurrentPage();
                                            break;

                                        case 1:
                                            tManager.showMain();
                                            if (tManager.voucherView != null) {
                                                VoucherView vVoucher = tManager.voucherView;
                                                if (vVoucher.voucherInput != null) {
                                                    // The listener is removed before the text is
                                                    // cleared, so the voucher's own watcher does not
                                                    // react to the empty text.
                                                    vVoucher.voucherInput.removeTextChangedListener(vVoucher);
                                                    vVoucher.voucherInput.setText("");
                                                    // "input_method" is the system service name for the
                                                    // input method manager. It is used here to hide the
                                                    // keyboard left open by the voucher field.
                                                    InputMethodManager inputManager = (InputMethodManager) vVoucher.context.getSystemService("input_method");
                                                    inputManager.hideSoftInputFromWindow(vVoucher.voucherInput.getWindowToken(), 0);
                                                }
                                            }
                                            HalfPriceService.isTopUpPending = false;
                                            break moreNavigation;

                                        case 2:
                                            tManager.showMain();
                                            CreditCardView.activeDialog = null;
                                            break;

                                        case 3: {
                                            tManager.showCreditCard();
                                            WebView webView = tManager.creditCardFormView.webView;
                                            if (webView != null)
                                                webView.stopLoading();
                                            ProgressDialog progressDialog = tManager.creditCardFormView.progressDialog;
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                            break;
                                        }

                                        case 4:
                                        case 5:
                                            HalfPriceService.isTopUpPending = false;
                                            // A pending transfer is reset by storing amount "0"
                                            // and an empty number.
                                            Prefs.putString(TransferView.KEY_TRANSFER_AMOUNT, "0");
                                            Prefs.putString(TransferView.KEY_TRANSFER_NUMBER, "");
                                            tManager.showMain();
                                            break;

                                        // An unlisted top-up sub-state leaves isTopUpPending as it
                                        // is. Every other sub-state clears it.
                                        default:
                                            break moreNavigation;
                                    }
                                    HalfPriceService.isTopUpPending = false;
                                    break moreNavigation;
                                }

                                case 5:
                                    switch (minimizeState) {
                                        case 1:
                                            showCurrentPage();
                                            break;

                                        case 2:
                                        case 4: {
                                            toolbarManager.setMode(4);
                                            moreManager.minimizeFragment.scrollView.fullScroll(View.FOCUS_UP);
                                            moreManager.minimizeFragment.resetMinimize();
                                            break;
                                        }

                                        case 3: {
                                            WhenImAbroadTemp whenImAbroadTemp = moreManager.minimizeFragment.abroadPanel;
                                            int currentTab = whenImAbroadTemp.currentTab;
                                            // Abroad panel tabs step back: 1 and 2 go to panel 0,
                                            // 3 and 4 go to panel 2. Tabs 1 and 4 also scroll to
                                            // the top. Any other tab resets the minimize view.
                                            if (currentTab == 1) {
                                                moreManager.minimizeFragment.abroadPanel.scrollView.fullScroll(View.FOCUS_UP);
                                                whenImAbroadTemp.showPanel(0);
                                            } else if (currentTab == 2) {
                                                whenImAbroadTemp.showPanel(0);
                                            } else if (currentTab == 3) {
                                                whenImAbroadTemp.showPanel(2);
                                            } else if (currentTab == 4) {
                                                moreManager.minimizeFragment.abroadPanel.scrollView.fullScroll(View.FOCUS_UP);
                                                whenImAbroadTemp.showPanel(2);
                                            } else {
                                                toolbarManager.setMode(4);
                                                moreManager.minimizeFragment.resetMinimize();
                                            }

                                            // Leaving the abroad panel by any route turns call
                                            // forwarding off if it was on.
                                            if (CallForwardUtility.isEnabled()) {
                                                CallForwardUtility.setEnabled(false);
                                            }
                                            break;
                                        }

                                        default:
                                            showCurrentPage();
                                            break;
                                    }
                                    break moreNavigation;

                                case 10: {
                                    moreManager.settingsView.scrollView.fullScroll(View.FOCUS_UP);
                                    moreManager.settingsView.reset();
                                    break moreNavigation;
                                }

                                // The news web view's cache and history are cleared and any
                                // loading dialog is dismissed before the news list is shown again.
                                case 14: {
                                    moreManager.newsView.webView.clearCache(true);
                                    moreManager.newsView.webView.clearHistory();

                                    ProgressDialog progressDialog = moreManager.newsView.progressDialog;
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    moreManager.newsView.webView.stopLoading();
                                    moreManager.showNews();
                                    break moreNavigation;
                                }

                                case 15:
                                    // Marked as saved before returning, so My Info is shown
                                    // without treating the edit as pending.
                                    MyInfoEdit.saved = true;
                                    moreManager.showMyInfo();
                                    break moreNavigation;

                                case 17: {
                                    moreManager.showHelp();
                                    HelpAndTutorialsView helpView = moreManager.helpView;
                                    // The help page goes back to its menu by swapping which view
                                    // is visible.
                                    helpView.menuView.setVisibility(View.VISIBLE);
                                    helpView.detailView.setVisibility(View.GONE);
                                    break moreNavigation;
                                }

                                case 18:
                                    moreManager.showAbout();
                                    break moreNavigation;

                                case 19:
                                    moreManager.backToMore();
                                    break moreNavigation;

                                case 20:
                                    if (moreManager != null && moreManager.contactsFragment != null) {
                                        MoreManager manager = this.moreManager;
                                        // The fragment is removed with commitAllowingStateLoss,
                                        // and the reference is cleared only after that commit. If
                                        // the activity is finishing, the reference is kept.
                                        // Afterwards this state falls through to the shared tail.
                                        try {
                                            if (!MoreManager.activity.isFinishing()) {
                                                FragmentTransaction fTransaction = MoreManager.activity.getSupportFragmentManager()
                                                        .beginTransaction();

                                                if (manager.contactsFragment != null) {
                                                    fTransaction.remove(manager.contactsFragment);
                                                }
                                                fTransaction.commitAllowingStateLoss();
                                                manager.contactsFragment = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;

                                case 22: {
                                    new StringBuilder("isEditing :: ").append(moreManager.greetingsFragment != null
                                            && moreManager.greetingsFragment.isEditing);
                                    // While a greeting is being edited, back only leaves edit
                                    // mode. It returns before onGlobalLayout runs.
                                    if (moreManager.greetingsFragment != null && moreManager.greetingsFragment.isEditing) {
                                        toolbarManager.setMode(24);
                                        moreManager.greetingsFragment.exitEditMode();
                                        return;
                                    }
                                    toolbarManager.setMode(5);
                                    moreManager.showGreetingsVoicemail();
                                    // Marks the greetings list for a refresh after returning from
                                    // a greeting.
                                    GreetingVoicemailFragment.needsRefresh = true;
                                    break moreNavigation;
                                }

                                case 23:
                                    moreManager.showSettings();
                                    break moreNavigation;

                                default:
                                    finishActivity();
                                    break moreNavigation;
                            }

                            if (moreManager.activeDialog != null) {
                                moreManager.activeDialog.dismiss();
                            }

                            if (moreState == 11) {
                                moreManager.airtimeView.reset();
                            } else if (moreState == 12) {
                                moreManager.dataView.reset();
                            } else if (moreState == 3) {
                                if (MoreManager.getPendingTask() != null) {
                                    MoreManager.getPendingTask().cancel();
                                    MoreManager.clearPendingTask();
                                }

                                MyInfoEdit.saved = false;
                                moreManager.myInfoFragment.resultCode = 0;

                                if (!Common.getInstance().isOfflineMode()) {
                                    VoopeeApplication.imageCache.deleteFromCache(
                                            NCEFileUtility.getAvatarFile().getAbsolutePath().contains("/") ?
                                                    NCEFileUtility.getAvatarFile().getAbsolutePath().substring(
                                                            NCEFileUtility.getAvatarFile().getAbsolutePath().lastIndexOf("/") + 1) :
                                                    NCEFileUtility.getAvatarFile().getAbsolutePath());
                                    NCEFileUtility.deleteFile(NCEFileUtility.getAvatarFile().getAbsolutePath());
                                }
                            }
                            showCurrentPage();
                        }
                        onGlobalLayout();
                        return;
                    }

                    default:
                        break;
                }
                // Reached for page 4 when there is no anchored sheet, and for any page number
                // other than 1 to 5.
                finishActivity();
            }
        }
    }

}
