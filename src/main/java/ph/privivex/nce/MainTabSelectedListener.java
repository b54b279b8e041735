/*
 * Handles selection and reselection of the main activity's TabLayout tabs by position: 0 people, 1
 * dial pad, 2 messages, 3 moods. On selection it reattaches the activity to Common, rebuilds the
 * options menu and hides the more container. Then, only while no generic dialog is showing, it
 * copies the people views' filter, name and number into Common, runs the branch for the position
 * and resets the static list scroll positions. The branches read and write activity.currentPage,
 * the managers' state fields and static activity flags, and reselection scrolls a list to its top
 * or refreshes moods.
 */
package ph.privivex.nce;

import android.support.design.widget.TabLayout;
import android.view.View;

import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class MainTabSelectedListener implements TabLayout.OnTabSelectedListener {

    final HalfPriceAndroidClientActivity activity;

    MainTabSelectedListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        int position = tab.getPosition();
        Common.getInstance().attach(activity);

        activity.supportInvalidateOptionsMenu();

        // moreContainer is used without a null check, so it must exist whenever a tab is selected.
        activity.moreContainer.setVisibility(View.GONE);

        // actions below should be performed only if no dialog is showing at the instant
        if (!activity.isGenericDialogShowing()) {

            // Copies the contact list's filter type into Common whenever the multi-contact view
            // exists.
            if (activity.peopleManager != null && activity.peopleManager.multiContactView != null)
                Common.getInstance().setContactFilter(MultiContactView_.getFilterType());

            if (activity.peopleManager != null && activity.peopleManager.contactsView != null) {
                // A null name or number is stored as an empty string, so Common never gets null
                // from here.
                Common.getInstance().setContactName(activity.peopleManager.contactsView.contactName == null ? "" : activity.peopleManager.contactsView.contactName.toString());
                Common.getInstance().setContactNumber(activity.peopleManager.contactsView.contactNumber == null ? "" : activity.peopleManager.contactsView.contactNumber);
            }

            // Positions outside 0 to 3 match no case, so only the common steps and the position
            // resets run.
            switch (position) {

                // Moods is reset and shown only when currentPage is not already 4.
                case 3:
                    /* moods tab */
                    if (activity.currentPage != 4) {
                        activity.resetTabState();
                        activity.showMoodsPage();
                    }
                    break;

                case 0:

                    activity.setToolbarScrollFlags();

                    activity.hidePendingBar();

                    HalfPriceAndroidClientActivity.getInstance();
                    Prefs.setPreferenceP("FastScrollRecyclerView", "MultiContactView_");

                    // The people container and the toolbar are used without null checks in this
                    // branch, so both must exist.
                    activity.peopleContainer.bringToFront();
                    if (activity.peopleManager != null && activity.peopleManager.state != 3) {
                        new StringBuilder("peopleManager.getState() :: ").append(activity.peopleManager.state);
                        activity.toolbar.setTitle(StringUtils.getString(R.string.chats));
                    }
                    // Only an already shown people page in state 1, or a missing people manager,
                    // skips this block.
                    if (activity.peopleManager != null
                            && !(activity.currentPage == 1 && activity.peopleManager.state == 1)) {

                        // restore the saved people state, if any
                        if (HalfPriceAndroidClientActivity.activeState != 0) {
                            // A nonzero static activeState replaces the people state and is
                            // cleared to 0, so it applies to one selection only.
                            activity.peopleManager.state = HalfPriceAndroidClientActivity.activeState;
                            HalfPriceAndroidClientActivity.activeState = 0;
                        }

                        // With currentPage set to 1, the check below depends only on the people
                        // state after any restore.
                        activity.currentPage = 1;

                        HalfPriceAndroidClientActivity.flagP = false;
                        HalfPriceAndroidClientActivity.isFragmentRestored = false;

                        if (activity.currentPage == 1
                                && activity.peopleManager.state != 1) {

                            // The state is not 1 here. The branch clears the selected number,
                            // lastAddress and Common's number, makes sure a multi-contact view
                            // exists with Common's search query, and starts the prepare task
                            // unless the state is 3.
                            activity.resetPeopleState();

                            if (activity.peopleManager.contactsView != null)
                                activity.peopleManager.contactsView.contactNumber = null;

                            activity.lastAddress = "";

                            Common.getInstance().setContactNumber("");

                            if (activity.peopleManager.multiContactView == null)
                                activity.peopleManager.multiContactView = new MultiContactView_();

                            activity.peopleManager.multiContactView.setSearchText(Common.getInstance().getSearchQuery());

                            if (activity.peopleManager.state != 3)
                                activity.startPrepareTask();

                        } else {

                            // Here the state is 1, so the state-3 check always passes and the
                            // contacts page is shown. Example: currentPage 1, state 2 and
                            // activeState 1 enter the block, restore to 1 and land here.
                            activity.resetPeopleState();

                            if (activity.peopleManager.state != 3)
                                activity.showContactsPage();
                        }
                    }

                    // The fab is refreshed on every people selection, and a second time below when
                    // the state is not 3.
                    activity.fabButtonManager.refresh();

                    if (activity.peopleManager != null && activity.peopleManager.state != 3) {

                        activity.fabButtonManager.refresh();
                        activity.setHomeUpMode(false);
                        activity.showMainViews(false);
                    }
                    break;

                case 1:

                    // Every dial pad selection resets the cache, disables toolbar scrolling and
                    // shows the fab; only the page switch waits for currentPage to differ from 2.
                    activity.setHomeUpMode(false);
                    activity.showMainViews(false);

                    activity.hidePendingBar();

                    activity.dialPadContainer.bringToFront();
                    activity.toolbar.setTitle(StringUtils.getString(R.string.dial));
                    HalfPriceAndroidClientActivity.resetCache();

                    activity.disableToolbarScrolling();

                    activity.fabButtonManager.show();

                    if (activity.currentPage != 2)
                        activity.showDialPadPage();

                    break;

                case 2:

                    // The pending bar is hidden unless a conversation is current; a missing
                    // messages manager counts as not being in state 9 or 10.
                    if (!SmsMmsUtils.isCurrentConversation())
                        if (activity.messagesManager == null || (activity.messagesManager.state != 9
                                && activity.messagesManager.state != 10))
                            activity.hidePendingBar();

                    // Activity.runOnUiThread runs the runnable at once on the UI thread, and
                    // otherwise posts it there.
                    activity.runOnUiThread(new ContactLayoutFrontRunnable(this));

                    // Set on every messages selection, whether or not the page changes.
                    SMSDetailsView.isSpeedChatPending = true;

                    // The page work runs only when coming from another page (currentPage not 3)
                    // and a messages manager exists.
                    if ((activity.currentPage != 3) && (activity.messagesManager != null)) {

                        HalfPriceAndroidClientActivity.resetSession();

                        // State 1 sets the title from a string resource id, sets scroll flags only
                        // when the adapter has no threads, and hides the fab. States 9 and 10
                        // become 2 before the page is shown.
                        if (activity.messagesManager.state == 1) {
                            activity.toolbar.setTitle(StringUtils.getString(2131624618));
                            if (null != activity.messagesManager.threadView && null != activity.messagesManager.threadView.getThreadListAdapter()
                                    && !activity.messagesManager.threadView.getThreadListAdapter().hasThreads) activity.setToolbarScrollFlags();
                            activity.fabButtonManager.hide();

                        } else if (activity.messagesManager.state == 10
                                || activity.messagesManager.state == 9)
                            activity.messagesManager.state = 2;

                        activity.showMessagesPage();
                    }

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

    /**
     * Leaving a tab needs no work; every page change happens in onTabSelected.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // nothing to be done yet
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

        // Position 1, the dial pad, has no case and does nothing on reselect.
        switch (tab.getPosition()) {
            case 0:

                // The contact list scrolls to its top only in people state 1, and only when the
                // list view exists.
                if (activity.peopleManager != null) {
                    if (activity.peopleManager.state == 1) {
                        if (activity.peopleManager.multiContactView != null
                                && activity.peopleManager.multiContactView.contactsListView != null) {

                            activity.peopleManager.multiContactView.contactsListView.smoothScrollToPosition(0);
                        }
                    }
                }
                break;

            case 2:

                // The thread list scrolls to its top only in messages state 1, and only when a
                // recycler view exists.
                if (activity.messagesManager != null) {
                    if (activity.messagesManager.state == 1) {
                        if (activity.messagesManager.threadView != null
                                && activity.messagesManager.threadView.getRecyclerView() != null)
                            activity.messagesManager.threadView.getRecyclerView().smoothScrollToPosition(0);
                    }
                }
                break;

            case 3:

                // Reselecting moods reloads its content when the manager exists.
                if (activity.moodsManager != null)
                    activity.moodsManager.refreshMoods();
                break;

        }
    }
}
