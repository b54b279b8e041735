/*
 * Handles bottom-bar tab selection for the main activity by switching pages and keeping shared
 * state in step. Every selection reattaches the activity to the Common singleton, rebuilds the
 * options menu and hides the more container. The rest runs only while no generic dialog is
 * showing: it copies the people views' filter, name and number into Common, expands the app bar,
 * and runs the branch for the chosen tab id. Those branches read and write activity.currentPage,
 * the managers' state fields and static activity flags. Finally it resets the static scroll
 * positions of the contact and message lists.
 */
package ph.privivex.nce;

import android.support.annotation.IdRes;
import android.view.View;

import com.roughike.bottombar.OnTabSelectListener;

import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class MainBottomTabSelectListener implements OnTabSelectListener {

    final HalfPriceAndroidClientActivity activity;

    MainBottomTabSelectListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override public void onTabSelected(@IdRes int tabId) {

        // This step and the two after it run on every selection, even while a dialog is showing.
        Common.getInstance().attach(activity);

        activity.supportInvalidateOptionsMenu();

        if (activity.moreContainer != null) activity.moreContainer.setVisibility(View.GONE);

        // actions below should be performed only if no dialog is showing at the instant
        if (!activity.isGenericDialogShowing()) {

            // Leaving for any tab other than moods refreshes the moods feed, but only when both
            // the manager and its view exist.
            if (tabId != R.id.moods_container) {
                if (activity.moodsManager != null && activity.moodsManager.view != null) activity.moodsManager.view.refreshFeed();
            }

            // Copies the contact list's current filter type into Common whenever the multi-contact
            // view exists.
            if (activity.peopleManager != null && activity.peopleManager.multiContactView != null)
                Common.getInstance().setContactFilter(MultiContactView_.getFilterType());

            if (activity.peopleManager != null && activity.peopleManager.contactsView != null) {
                // A null name or number is stored as an empty string, so Common never gets null
                // from here; the name is turned into a String with toString().
                Common.getInstance().setContactName(activity.peopleManager.contactsView.contactName == null ? "" : activity.peopleManager.contactsView.contactName.toString());
                Common.getInstance().setContactNumber(activity.peopleManager.contactsView.contactNumber == null ? "" : activity.peopleManager.contactsView.contactNumber);
            }

            // show app bar layout when
            // selecting tabs
            activity.appBarLayout.setExpanded(true);

            // Ids other than these four cases change nothing in the switch, but the position
            // resets after it still run.
            switch (tabId) {

                case R.id.moods_container:

                    // The call layout comes to the front on every moods selection; the page is
                    // reset and shown only when currentPage is not already 4.
                    activity.callLayout.bringToFront();

                    if (activity.currentPage != 4) {
                        activity.resetTabState();
                        activity.showMoodsPage();
                    }

                    break;

                case R.id.contacts_container:

                    activity.setToolbarScrollFlags();

                    activity.hidePendingBar();

                    HalfPriceAndroidClientActivity.getInstance();
                    Prefs.setPreferenceP("FastScrollRecyclerView", "MultiContactView_");

                    if (activity.peopleContainer != null) activity.peopleContainer.bringToFront();
                    // The toolbar title becomes the chats string unless the people state is 3; a
                    // null toolbar or people container is skipped.
                    if (activity.peopleManager != null && activity.peopleManager.state != 3) {
                        new StringBuilder("peopleManager.getState() :: ").append(activity.peopleManager.state);
                        if (activity.toolbar != null) activity.toolbar.setTitle(StringUtils.getString(R.string.chats));
                    }
                    // Because && binds tighter than ||, the block runs when the current page is
                    // not 1, or when a people manager exists whose state is not 1. For example,
                    // currentPage 1 with state 1 skips it, while currentPage 2 always enters it.
                    if (activity.currentPage != 1 || activity.peopleManager != null && activity.peopleManager.state != 1) {

                        // restore the saved people state, if any
                        if (HalfPriceAndroidClientActivity.activeState != 0) {
                            // A nonzero static activeState replaces the people state and is then
                            // cleared to 0, so it is applied on one selection only.
                            activity.peopleManager.state = HalfPriceAndroidClientActivity.activeState;
                            HalfPriceAndroidClientActivity.activeState = 0;
                        }

                        // Setting currentPage to 1 here makes the first half of the check below
                        // always true, so the branch depends only on the people state after any
                        // restore.
                        activity.currentPage = 1;

                        // Both static flags are cleared on each entry into this block.
                        HalfPriceAndroidClientActivity.flagP = false;
                        HalfPriceAndroidClientActivity.isFragmentRestored = false;

                        if (activity.currentPage == 1
                                && (activity.peopleManager != null && activity.peopleManager.state != 1)) {

                            // The state is not 1 here. The branch clears the selected number in
                            // the view, lastAddress and Common. It makes sure a multi-contact view
                            // exists, hands it Common's search query, and starts the prepare task
                            // unless the state is 3. Example: a restored activeState of 2 lands
                            // here.
                            activity.resetPeopleState();

                            if (activity.peopleManager.contactsView != null) activity.peopleManager.contactsView.contactNumber = null;

                            activity.lastAddress = "";

                            Common.getInstance().setContactNumber("");

                            if (activity.peopleManager.multiContactView == null) activity.peopleManager.multiContactView = new MultiContactView_();

                            activity.peopleManager.multiContactView.setSearchText(Common.getInstance().getSearchQuery());

                            if (activity.peopleManager.state != 3) activity.startPrepareTask();

                        } else {

                            // Reached when the people state is 1 or there is no people manager;
                            // the contacts page is shown only when a manager exists with a state
                            // other than 3.
                            activity.resetPeopleState();

                            if (activity.peopleManager != null && activity.peopleManager.state != 3)
                                activity.showContactsPage();
                        }
                    }

                    // With state 3 none of these run, so the fab, home-up mode and main views are
                    // left as they were.
                    if (activity.peopleManager != null && activity.peopleManager.state != 3) {

                        activity.fabButtonManager.refresh();
                        activity.setHomeUpMode(false);
                        activity.showMainViews(false);
                    }

                    // Refreshes the fab whenever the compose button exists, so with a state other
                    // than 3 the refresh can run twice.
                    if (activity.composeButton != null) activity.fabButtonManager.refresh();

                    break;

                case R.id.messages_container:

                    // The pending bar is hidden unless a conversation is current or the messages
                    // state is 9 or 10.
                    if (!SmsMmsUtils.isCurrentConversation())
                        if (activity.messagesManager.state != 9
                                && activity.messagesManager.state != 10)
                            activity.hidePendingBar();

                    // Activity.runOnUiThread runs the task at once when called on the UI thread,
                    // and otherwise posts it to that thread.
                    activity.runOnUiThread(new ContactLayoutFrontTask(this));

                    // Set on every messages selection, whether or not the page changes.
                    SMSDetailsView.isSpeedChatPending = true;

                    // The page work below runs only when coming from another page (currentPage not
                    // 3) and a messages manager exists.
                    if ((activity.currentPage != 3) && (activity.messagesManager != null)) {
                        HalfPriceAndroidClientActivity.resetSession();

                        // In state 1 the title comes from a string resource id, scroll flags are
                        // set only when the thread adapter reports no threads, and the fab is
                        // hidden. States 9 and 10 become 2 before the page is shown; other states
                        // are shown as they are.
                        if (activity.messagesManager.state == 1) {
                            activity.toolbar.setTitle(StringUtils.getString(2131624618));
                            if (null != activity.messagesManager.threadView && null != activity.messagesManager.threadView.getThreadListAdapter()
                                    && !activity.messagesManager.threadView.getThreadListAdapter().hasThreads) activity.setToolbarScrollFlags();
                            activity.fabButtonManager.hide();

                            activity.setHomeUpMode(false);
                            activity.showMainViews(false);

                        } else if (activity.messagesManager.state == 10
                                || activity.messagesManager.state == 9)
                            activity.messagesManager.state = 2;
                        activity.showMessagesPage();
                    }
                    break;

                case R.id.dialpad_container:

                    // These steps and the fab show run on every dial pad selection; only the cache
                    // reset, page switch and scroll disabling wait for currentPage to differ from
                    // 2.
                    activity.setHomeUpMode(false);
                    activity.showMainViews(false);
                    activity.hidePendingBar();
                    activity.dialPadContainer.bringToFront();
                    activity.toolbar.setTitle(StringUtils.getString(R.string.dial));

                    if (activity.currentPage != 2) {
                        HalfPriceAndroidClientActivity.resetCache();
                        activity.showDialPadPage();
                        activity.disableToolbarScrolling();
                    }

                    activity.fabButtonManager.show();

                    break;
            }

            // ----------------------------
            // reset all adapters' positions
            // ----------------------------
            MultiContactView_.resetAllPosition();
            MultiContactView_.resetVoopeePosition();
            MessagesThreadView.resetFirstVisiblePosition();
            MessagesThreadView.resetFirstVisibleOffset();
            MessagesThreadView.resetToolbarShown();
        }
    }
}
