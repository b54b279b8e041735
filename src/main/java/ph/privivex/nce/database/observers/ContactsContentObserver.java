/*
 * Listens for content changes and turns them into two kinds of work posted to one shared Handler:
 * clearing the message contact-name and thread caches and then refreshing contacts, and refreshing
 * whichever contact-showing screen or dialog is currently visible. getInstance creates the single
 * observer lazily, and its constructor stores the Handler in a static field that both
 * dispatchUpdate and onChange post to, so dispatchUpdate does nothing until getInstance has run at
 * least once. dispatchUpdate picks its target by checking the main activity's current page and
 * sub-state first, then falls back to standalone activities and dialogs flagged as visible or
 * started. Within this class, onChange is the only writer of the static suspended flag.
 */
package ph.privivex.nce.database.observers;

import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.background.MessageAlertDialog;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.NewGroupMembersActivity;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.contacts.NewGroupSaveConfirmationDialog;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.NCEContactAdapter_;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.contacts.dialogs.AddFavoriteDialog;
import ph.privivex.nce.contacts.dialogs.DeleteContactsDialog;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class ContactsContentObserver extends ContentObserver {
    public static boolean updatePending;
    /**
     * Set by onChange to true while a contact sync is running and to false otherwise; while it is
     * true no cache clear is pending.
     */
    public static boolean suspended;
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static ContactsContentObserver instance;
    /**
     * Replaced at the start of each posted update and read later by refreshRunnable, so that
     * runnable acts on whatever activity the most recent update captured.
     */
    private static HalfPriceAndroidClientActivity activity;
    /**
     * Set only by the constructor, so it stays null until getInstance first runs; every post and
     * removeCallbacks in this class goes through it.
     */
    private static Handler handler;

    public static int refreshCount = 0;
    public static int updateCount = 0;

    /**
     * Private so instances come only from getInstance; the same Handler is passed to
     * ContentObserver for change callbacks and kept statically for dispatchUpdate.
     */
    private ContactsContentObserver(Handler h) {
        super(h);
        handler = h;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the first call must come from a
     * thread that has one (it throws otherwise); later calls return the same instance whatever
     * thread they come from.
     */
    public static ContactsContentObserver getInstance() {
        if (instance == null) {
            instance = new ContactsContentObserver(new Handler());
        }
        return instance;
    }

    /**
     * Kept as one static object so dispatchUpdate can cancel a pending run with removeCallbacks
     * before posting it again; each level of the nested null checks ends the run quietly if that
     * object is missing.
     */
    static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null) {
                if (activity.messagesManager != null) {
                    if (activity.messagesManager.threadView != null) {
                        activity.messagesManager.threadView.loadThreads();
                    }
                }
            }
        }
    };

    /**
     * Posts the work instead of running it, so UI objects are touched on the handler's thread
     * whatever thread calls this; while handler is null the update is silently dropped.
     */
    public static void dispatchUpdate() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Read again on every run so a recreated activity is picked up;
                    // refreshRunnable later uses this same value.
                    activity = HalfPriceAndroidClientActivity.getInstance();
                    // When the activity is missing or flagI is false, control falls to the chain
                    // of else-if checks at the bottom, and only the first of those screens found
                    // visible or started is refreshed.
                    if (activity != null && HalfPriceAndroidClientActivity.flagI) {
                        PeopleManager peopleMan = activity.peopleManager;

                        // Runs before the page branches and independently of them, so on page 1
                        // with viewState 2 the profile is refreshed twice in one pass.
                        if (activity.isAnchored && peopleMan != null) {
                            peopleMan.refreshProfile();
                        }

                        // One branch per page value; any other page gets only the anchored profile
                        // refresh above.
                        if (activity.currentPage == 1) {
                            if (peopleMan != null) {
                                // Moves the next contacts-update time forward from now; with a
                                // delay of 5000 ms at time T the stored time becomes T + 5000.
                                Common.getInstance().setContactsUpdateTime(
                                        System.currentTimeMillis() + Common.getInstance().getContactsUpdateDelay());

                                peopleMan.profileEditable = true;

                                // Contacts list: refresh whichever list is showing
                                if (peopleMan.viewState == 1) {
                                    // Only the first match reloads: a pending
                                    // DeleteContactsDialog, then an open AddFavoriteDialog, then a
                                    // pending SelectContactsDialog, then a non-empty search query,
                                    // and otherwise the plain contact list is shown again.
                                    if (HalfPriceAndroidClientActivity.getInstance()
                                            .pendingResult != null
                                            && HalfPriceAndroidClientActivity
                                            .getInstance().pendingResult instanceof DeleteContactsDialog) {
                                        // Adapters are built here when absent so reloadContacts
                                        // below never runs on a null sectionAdapter; the section
                                        // adapter wraps a new, empty contact adapter that the
                                        // reload then fills.
                                        if (((DeleteContactsDialog) HalfPriceAndroidClientActivity
                                                .getInstance().pendingResult).sectionAdapter == null) {
                                            DeleteContactsDialog dialog =
                                                    ((DeleteContactsDialog) HalfPriceAndroidClientActivity
                                                            .getInstance().pendingResult);
                                            dialog.contactAdapter =
                                                    new NCEContactAdapter_(
                                                            HalfPriceAndroidClientActivity
                                                                    .getInstance(),
                                                            new ArrayList<>());
                                            dialog.sectionAdapter =
                                                    new SimpleSectionAdapter(
                                                            HalfPriceAndroidClientActivity
                                                                    .getInstance(),
                                                            dialog.contactAdapter);
                                        }

                                        ((DeleteContactsDialog) HalfPriceAndroidClientActivity
                                                .getInstance().pendingResult)
                                                .sectionAdapter
                                                .reloadContacts();
                                    } else if (
                                            AddFavoriteDialog.peekInstance() != null) {
                                        // peekInstance above only tests whether the dialog exists;
                                        // the calls from here on go through getInstance.
                                        if (AddFavoriteDialog.getInstance().sectionAdapter == null) {
                                            AddFavoriteDialog.getInstance().initAdapters();
                                        }
                                        AddFavoriteDialog.getInstance()
                                                .sectionAdapter
                                                .reloadContacts();
                                    } else if (HalfPriceAndroidClientActivity
                                            .getInstance()
                                            .pendingResult != null
                                            &&
                                            HalfPriceAndroidClientActivity
                                                    .getInstance()
                                                    .pendingResult instanceof SelectContactsDialog) {
                                        if (((SelectContactsDialog) HalfPriceAndroidClientActivity
                                                .getInstance().pendingResult).sectionAdapter == null) {

                                            ((SelectContactsDialog) HalfPriceAndroidClientActivity
                                                    .getInstance().pendingResult)
                                                    .resetAdapters();
                                        }

                                        ((SelectContactsDialog) HalfPriceAndroidClientActivity
                                                .getInstance().pendingResult)
                                                .sectionAdapter
                                                .reloadContacts();
                                    }
                                    // check if showing search results,
                                    // the active search window takes priority
                                    else if (HalfPriceAndroidClientActivity
                                            .getInstance().toolbarManager.searchView != null
                                            && !TextUtils
                                            .isEmpty(HalfPriceAndroidClientActivity
                                                    .getInstance().toolbarManager.searchView
                                                    .getQuery().toString())) {
                                        // With a query showing, the existing filter is rerun on
                                        // the stored search text instead of rebuilding the list,
                                        // so the query stays in place; if the adapter, its filter
                                        // or the text is null nothing is refreshed.
                                        MultiContactView_ multiContactView = peopleMan.multiContactView;
                                        if (multiContactView.adapter != null) {
                                            if (multiContactView.adapter.getFilter() != null) {
                                                if (multiContactView.searchText != null) {
                                                    multiContactView.adapter
                                                            .getFilter()
                                                            .filter(multiContactView.searchText);
                                                }
                                            }
                                        }
                                    } else {
                                        peopleMan.showMultiContactView();
                                    }
                                } else if (
                                        peopleMan.viewState == 2
                                                && peopleMan.contactsProfileView != null) {
                                    // Profile view: only the profile is refreshed, and only once
                                    // that view exists.
                                    peopleMan.refreshProfile();
                                }
                            }
                        } else if (activity.currentPage == 2) {
                            if (activity.dialPadView != null) {

                                activity.dialPadView.isDetached();
                                // The find-contacts list reloads only while the dial pad view
                                // exists and the dialog is open, with its adapters created first
                                // when missing.
                                if (FindContactsDialog
                                        .getInstance() != null) {
                                    if (FindContactsDialog
                                            .getInstance()
                                            .sectionAdapter == null) {
                                        FindContactsDialog
                                                .getInstance()
                                                .initAdapters();
                                    }
                                    FindContactsDialog.getInstance()
                                            .sectionAdapter
                                            .reloadContacts();
                                }
                            }
                        } else if (activity.currentPage == 3) {

                            if (activity.messagesManager != null) {

                                // State 1 debounces the thread list: a pending refreshRunnable is
                                // removed and a new one posted 500 ms out, so several updates
                                // within that window lead to a single loadThreads call.
                                if (activity.messagesManager.state == 1) {
                                    if (activity.messagesManager.threadView != null) {
                                        handler.removeCallbacks(refreshRunnable);
                                        handler.postDelayed(refreshRunnable, 500);
                                    }
                                } else if (SmsMmsUtils.isCurrentConversation()) {

                                    if (activity.messagesManager.smsDetailsView != null) {

                                        // An empty group id means a single-recipient conversation:
                                        // the name lookup runs on a new thread while the header is
                                        // updated at once; otherwise the group recipients line is
                                        // rebuilt here.
                                        if (TextUtils.isEmpty(activity.messagesManager.smsDetailsView.getCurrentGroupId())) {
                                            SMSDetailsView smsDetailsView = activity.messagesManager.smsDetailsView;
                                            new Thread(smsDetailsView.new ContactNameAsyncTask()).start();
                                            activity.messagesManager.smsDetailsView.updateHeader();
                                        } else {
                                            SMSDetailsView smsDetailsView = activity.messagesManager.smsDetailsView;
                                            // Runs before contactNameCache is read in the text
                                            // built below.
                                            MessagesManager.
                                                    cacheContactNames();
                                            String prefix = StringUtils.getString(2131624594) + ", ";
                                            // No thread gives prefix; a thread with no messages
                                            // and no unread ones gives the first string plus ", "
                                            // when the address splits on ';' into several parts
                                            // (for example "111;222" gives two parts), or the two
                                            // strings with spaces for a single address; a thread
                                            // with messages gives an empty start. The cached name
                                            // for the address is appended in every case.
                                            String recipientsText = (smsDetailsView.messageThread != null
                                                    ? smsDetailsView.messageThread.messageCount == 0
                                                    && smsDetailsView.messageThread.unreadCount == 0
                                                    ? smsDetailsView.getCurrentAddress().split(";").length > 1
                                                    ? StringUtils.getString(2131624594) + ", "
                                                    : StringUtils.getString(2131624594) + " "
                                                    + StringUtils.getString(2131624043) + " "
                                                    : ""
                                                    : prefix)
                                                    + MessagesCache.getInstance().contactNameCache
                                                    .get(smsDetailsView.getCurrentAddress());
                                            // The label is set only when its text differs, so an
                                            // unchanged label is left alone; a failure while
                                            // formatting is printed and updateGroupHeader below
                                            // still runs.
                                            if (smsDetailsView.recipientsView != null
                                                    && !smsDetailsView.recipientsView.getText().toString()
                                                    .equals(recipientsText)) {
                                                try {
                                                    TextView recipientsView = smsDetailsView.recipientsView;
                                                    smsDetailsView.recipientsView.getTextSize();
                                                    recipientsView.setText(
                                                            ContactManager.formatDisplayText(recipientsText));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            smsDetailsView.updateGroupHeader();
                                        }
                                    }
                                } else
                                    if (activity.messagesManager.state == 8
                                            && MessageRecipientSelectionActivity.active) {
                                    // This local name hides the static activity field for the rest
                                    // of this branch.
                                    MessageRecipientSelectionActivity activity = MessageRecipientSelectionActivity.getInstance();
                                    // Adapters are created on demand so refresh never runs on a
                                    // null contactAdapter.
                                    if (activity.contactAdapter == null) {
                                        activity.initAdapters();
                                    }
                                    activity.contactAdapter.refresh();
                                } else
                                    if (activity.messagesManager.state == 9) {
                                    if (activity.messagesManager.groupSaveView != null) {
                                        // The group thread is restarted before the contact-name
                                        // cache is rebuilt.
                                        activity.messagesManager.groupSaveView.startGroupThread();
                                        MessagesManager.cacheContactNames();
                                    }
                                } else
                                    if (activity.messagesManager.state == 10) {
                                    new StringBuilder("NewGroupFragment.hasChanges :: ")
                                            .append(NewGroupFragment.hasChanges);
                                    if (activity.messagesManager.newGroupView != null) {
                                        // Member views are rebuilt only while
                                        // NewGroupFragment.hasChanges is false; otherwise this
                                        // update leaves the view as it is.
                                        if (!NewGroupFragment.hasChanges) {
                                            activity.messagesManager.newGroupView.updateMemberViews(true);
                                            MessagesManager.cacheContactNames();
                                        }
                                    }
                                }
                            }
                        } else if (activity.currentPage == 4) {
                            if (activity.moodsManager != null) {
                                activity.moodsManager.refresh();
                            }
                        } else if (activity.currentPage == 5) {

                            // With && binding tighter than ||, this reads as: no manager, or a
                            // state that is neither 4 nor 6; for example state 3 reloads the
                            // tell-my-friends contacts dialog while state 4 or 6 reloads the
                            // TransferRecipientDialog instead.
                            if (activity.moreManager == null
                                    || (HalfPriceAndroidClientActivity.getInstance()
                                    .moreManager.state != 4) &&
                                    (HalfPriceAndroidClientActivity.getInstance()
                                            .moreManager.state != 6)) {
                                if (activity.moreManager != null) {
                                    if (activity.moreManager.tellMyFriendsView != null) {
                                        if (activity.moreManager.tellMyFriendsView.contactsDialog != null) {

                                            // The dialog's adapters are reset first when missing
                                            // so the reload has a section adapter to work on.
                                            if (activity.moreManager.tellMyFriendsView.contactsDialog.sectionAdapter == null) {
                                                activity.moreManager.tellMyFriendsView.contactsDialog.resetAdapters();
                                            }
                                            activity.moreManager.tellMyFriendsView.contactsDialog.sectionAdapter
                                                    .reloadContacts();
                                        }
                                    }
                                }
                            } else {
                                if (TransferRecipientDialog
                                        .getInstance() != null) {
                                    // Adapters are initialised on demand before the reload, as
                                    // with the other dialogs above.
                                    if (TransferRecipientDialog
                                            .getInstance().sectionAdapter == null) {
                                        TransferRecipientDialog
                                                .getInstance()
                                                .initAdapters();
                                    }
                                    TransferRecipientDialog.getInstance().sectionAdapter
                                            .reloadContacts();
                                }
                            }
                        }

                    } else
                        if (CallScreenActivity.isVisible) {
                        // Cleared before updateContactDisplay runs, so that call sees the caller
                        // info as not yet set.
                        CallScreenActivity.isCallerInfoSet = false;
                        CallScreenActivity.getInstance().updateContactDisplay();
                    } else if (NewGroupMembersActivity.isVisible) {
                        // This local name hides the static activity field inside this branch.
                        NewGroupMembersActivity activity = NewGroupMembersActivity.getInstance();
                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                        }
                    } else if (MessageAlertDialog.isShowing) {
                        MessageAlertDialog.getInstance().refresh();
                    } else if (NewGroupSaveActivity.isStarted) {
                        NewGroupSaveActivity.getInstance().startGroupThread();
                        MessagesManager.cacheContactNames();
                    } else if (NewGroupSaveConfirmationDialog.isStarted) {
                        // Only the count text is updated; no contact list is reloaded for this
                        // dialog.
                        NewGroupSaveConfirmationDialog dialog = NewGroupSaveConfirmationDialog
                                .getInstance();
                        dialog.updateCountText();
                    }
                }
            });
        }
    }

    /**
     * Returning false tells the framework this observer does not want notifications for changes it
     * caused itself.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    /**
     * Refreshes no screen itself; it only schedules cacheClearRunnable, cancelling any pending run
     * first so repeated changes restart the wait instead of stacking.
     */
    @Override
    public void onChange(boolean selfChange) {
        new StringBuilder("isContactAddedorEdited:: ").append(HalfPriceAndroidClientActivity.isContactUpdated);
        new StringBuilder("isContactDeleted:: ").append(HalfPriceAndroidClientActivity.contactsDeleted);

        // During a sync the pending clear is cancelled and none is scheduled, so changes made
        // during the sync clear nothing until a later change arrives after the sync ends.
        if (Utils.isContactSyncRunning()) {
            suspended = true;
            handler.removeCallbacks(cacheClearRunnable);
        } else {
            suspended = false;
            // For example, five unflagged changes two seconds apart leave only the run posted by
            // the last one, which fires 8000 ms after it.
            handler.removeCallbacks(cacheClearRunnable);
            // Changes flagged as added, edited or deleted are cleared after 10 ms. Other changes
            // are cleared after 8000 ms, and only once the main screen has resumed more than once
            // (resumeCount above 1). Before that, nothing is scheduled.
            if (HalfPriceAndroidClientActivity.isContactUpdated || HalfPriceAndroidClientActivity.contactsDeleted) {
                handler.postDelayed(cacheClearRunnable, 10);
            } else {
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    if (HalfPriceAndroidClientActivity.getInstance().resumeCount > 1) {
                        handler.postDelayed(cacheClearRunnable, 8000);
                    }
                }
            }
        }
    }

    /**
     * Created once per observer instance, so removeCallbacks in onChange always matches the same
     * object that was posted.
     */
    Runnable cacheClearRunnable = new Runnable() {

        @Override
        public void run() {
            if (MessagesCache.getInstance() != null) {

                //clearing contact name cache
                if (MessagesCache.getInstance().contactNameCache != null) {
                    // Evicting first empties the old cache for any code still holding a reference
                    // to it; the field then gets a new cache of 30 entries, while a null cache is
                    // left null.
                    MessagesCache.getInstance().contactNameCache.evictAll();
                    MessagesCache.getInstance().contactNameCache =
                            new LruCache<>(30);
                }
                //clearing thread cache
                if (MessagesCache.getInstance().threadCache != null) {
                    MessagesCache.getInstance().threadCache.evictAll();
                    // Replaced the same way with a new cache of 200 entries.
                    MessagesCache.getInstance().threadCache =
                            new LruCache<>(200);
                }
                // Set so the thread view queries its list again instead of relying on the thread
                // cache just emptied.
                MessagesThreadView.shouldQueryThreadList = true;
            }

            // Called even when MessagesCache.getInstance() returns null, so contacts are refreshed
            // on every run.
            ContactManager.refreshContacts();
        }
    };

}
