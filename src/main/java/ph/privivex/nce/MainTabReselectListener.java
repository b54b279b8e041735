/*
 * Handles a bottom-bar tab being tapped again while it is already selected. Moods refreshes its
 * content. People and messages smoothly scroll their lists back to the first item, but only when
 * their manager's state is 1 and the list exists. The dial pad and any other id do nothing.
 */
package ph.privivex.nce;

import android.support.annotation.IdRes;

import com.roughike.bottombar.OnTabReselectListener;

class MainTabReselectListener implements OnTabReselectListener {

    final HalfPriceAndroidClientActivity activity;

    MainTabReselectListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override public void onTabReSelected(@IdRes int tabId) {

        switch (tabId) {

            case R.id.moods_container:

                if (activity.moodsManager != null) {
                    activity.moodsManager.refreshMoods();
                }
                break;

            case R.id.contacts_container:

                if (activity.peopleManager != null) {
                    // In any people state other than 1 the list is left where it is.
                    if (activity.peopleManager.state == 1) {
                        if (activity.peopleManager.multiContactView != null)
                            if (activity.peopleManager.multiContactView != null
                                    && activity.peopleManager.multiContactView.contactsListView != null) {

                                activity.peopleManager.multiContactView.contactsListView.smoothScrollToPosition(0);
                            }
                    }
                }
                break;

            case R.id.messages_container:
                if (activity.messagesManager != null) {
                    // Only the thread list in messages state 1 scrolls; other states, or a missing
                    // recycler view, do nothing.
                    if (activity.messagesManager.state == 1) {
                        if (activity.messagesManager.threadView != null
                                && activity.messagesManager.threadView.getRecyclerView() != null)
                            activity.messagesManager.threadView.getRecyclerView().smoothScrollToPosition(0);
                    }
                }
                break;
        }
    }
}
