package ph.privivex.nce.moods.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.roughike.bottombar.BottomBarTab;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.view.fragment.ExpressionViewPagerFragment;
import ph.privivex.nce.moods.view.fragment.MoodsGroupInfoFragment;
import ph.privivex.nce.moods.view.fragment.MoodsGroupListFragment;
import ph.privivex.nce.moods.view.fragment.MoodsGroupSettingsFragment;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNewsFeedFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNotificationFragment;
import ph.privivex.nce.moods.view.fragment.MoodsUserWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsViewPostFragment;

/**
 * Runs the Moods page of the main screen: which Moods screen stands in the page, and the moves
 * between them. The screen is kept as a number in state: 1 news feed, 2 a post with its comments,
 * 3 a user's wall, 4 the expressions of a post, 5 a group's wall, 6 group info, 7 the group list,
 * 8 group settings, 9 notifications. The screens read the same number under the other names below.
 */
public class MoodsManager {

    public static final int STATE_FEED = 1;
    public static final int STATE_VIEW_POST = 2;
    public static final int STATE_USER_WALL = 3;
    public static final int STATE_EXPRESSIONS = 4;
    public static final int STATE_GROUP_WALL = 5;
    public static final int STATE_GROUP_INFO = 6;
    public static final int STATE_GROUPS = 7;
    public static final int STATE_GROUP_SETTINGS = 8;
    public static final int STATE_NOTIFICATIONS = 9;

    public final HalfPriceAndroidClientActivity activity;

    public int state = STATE_FEED;
    public int mode = STATE_FEED;
    public int moodState = STATE_FEED;
    public int viewMode = STATE_FEED;
    public int viewState = STATE_FEED;
    public int currentView = STATE_FEED;
    public int currentLayout = STATE_FEED;
    public int currentState = STATE_FEED;

    public MoodsNewsFeedFragment view;
    public MoodsViewPostFragment moodDetails;
    /** The user's wall that state 3 shows: its posts with their comments. */
    public MoodsUserWallFragment commentsView;
    public MoodsUserWallFragment diaryView;
    public MoodsGroupInfoFragment groupInfoFragment;
    public MoodsGroupSettingsFragment groupSettingsFragment;
    public MoodsGroupModel currentGroup;
    /** The screens whose work a Moods dialog's buttons stop (PopUpMaterialDialog), by mode. */
    public MoodsNewsFeedFragment voiceState;
    public MoodsGroupListFragment photoState;
    public MoodsNotificationFragment ringState;
    public MoodsUserWallFragment contactState;
    /** What a Moods dialog's button refreshes in mode 2: the screen that is showing. */
    public final RefreshState refreshState = new RefreshState();

    public final class RefreshState {
        public void refresh() {
            MoodsManager.this.refresh();
        }
    }

    private Bundle groupArguments;

    public MoodsManager(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = mode = moodState = viewMode = viewState = currentView = currentLayout = currentState = newState;
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Puts the screen into the Moods page. With addToBackStack, back returns to the screen shown
     * before.
     */
    private void show(Fragment fragment, Bundle arguments, int newState, boolean addToBackStack) {
        if (arguments != null && !fragment.isAdded()) {
            fragment.setArguments(arguments);
        }
        setState(newState);
        if (activity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.moods_screen, fragment, String.valueOf(newState));
        if (addToBackStack) {
            transaction.addToBackStack(String.valueOf(newState));
        }
        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showNewsFeed(boolean reload, boolean clearStack) {
        if (clearStack) {
            clearBackStack();
        }
        if (view == null || reload) {
            view = new MoodsNewsFeedFragment();
        }
        voiceState = view;
        show(view, null, STATE_FEED, false);
    }

    public void showMoods(int page, boolean reload, boolean clearStack) {
        showNewsFeed(reload, clearStack);
    }

    public void showMoodView(boolean reload) {
        if (state == STATE_FEED || view == null) {
            showNewsFeed(reload, false);
        }
    }

    public void refreshFeed(Bundle arguments) {
        showNewsFeed(true, true);
    }

    public void reloadMoods() {
        showNewsFeed(true, false);
    }

    public void refreshMoods() {
        refresh();
    }

    /**
     * After a post was deleted (MoodsDeleteConfirmationDialog): the post's own page closes for the
     * list it was opened from; the feed and a group's wall are kept, as the row leaves on the
     * removal's post event (built again, they would end that event's work); any other screen is
     * built again.
     */
    public void refresh(boolean reload) {
        if (reload) {
            reloadMoods();
        } else if (state == STATE_VIEW_POST && moodDetails != null) {
            moodDetails.closeView();
        } else if (state != STATE_FEED && state != STATE_GROUP_WALL) {
            refresh();
        }
    }

    /**
     * Builds the screen that is showing again from its state.
     */
    public void refresh() {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.moods_screen);
        if (current == null || activity.isFinishing()) {
            return;
        }
        try {
            activity.getSupportFragmentManager().beginTransaction().detach(current).attach(current)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void openPost(Bundle arguments, boolean addToBackStack) {
        moodDetails = new MoodsViewPostFragment();
        show(moodDetails, arguments, STATE_VIEW_POST, true);
    }

    public void openViewPost(Bundle arguments, boolean addToBackStack) {
        openPost(arguments, addToBackStack);
    }

    public void showViewPost(Bundle arguments, boolean addToBackStack) {
        openPost(arguments, addToBackStack);
    }

    public void showPostDetails(Bundle arguments, boolean addToBackStack) {
        openPost(arguments, addToBackStack);
    }

    public void openUserWall(Bundle arguments, boolean addToBackStack) {
        contactState = diaryView = commentsView = new MoodsUserWallFragment();
        show(diaryView, arguments, STATE_USER_WALL, true);
    }

    public void showUserWall(Bundle arguments) {
        openUserWall(arguments, true);
    }

    public void showUserWall(Bundle arguments, boolean addToBackStack) {
        openUserWall(arguments, addToBackStack);
    }

    public void openUserProfile(Bundle arguments, boolean addToBackStack) {
        openUserWall(arguments, addToBackStack);
    }

    public void showProfile(Bundle arguments, boolean addToBackStack) {
        openUserWall(arguments, addToBackStack);
    }

    public MoodsUserWallFragment getDiaryView() {
        return diaryView;
    }

    public void openExpressionList(Bundle arguments) {
        show(new ExpressionViewPagerFragment(), arguments, STATE_EXPRESSIONS, true);
    }

    public void showExpressionList(Bundle arguments) {
        openExpressionList(arguments);
    }

    /**
     * A group's wall; the group (groupId, groupName, groupDesc, groupImg) becomes currentGroup, the
     * group a post from the compose button goes to (HalfPriceAndroidClientActivity.openMoodsPost).
     */
    public void openGroup(Bundle arguments, boolean addToBackStack) {
        groupArguments = arguments;
        currentGroup = new MoodsGroupModel();
        currentGroup.setId(arguments.getString("groupId"));
        currentGroup.setTitle(arguments.getString("groupName"));
        currentGroup.setDescription(arguments.getString("groupDesc"));
        currentGroup.setPhotoUrl(arguments.getString("groupImg"));
        show(new MoodsGroupWallFragment(), arguments, STATE_GROUP_WALL, true);
    }

    public void openGroupFeed(Bundle arguments, boolean addToBackStack) {
        openGroup(arguments, addToBackStack);
    }

    public void showGroupChat(Bundle arguments, boolean addToBackStack) {
        openGroup(arguments, addToBackStack);
    }

    public void showGroupDetails(Bundle arguments, boolean addToBackStack) {
        groupInfoFragment = new MoodsGroupInfoFragment();
        show(groupInfoFragment, arguments, STATE_GROUP_INFO, true);
    }

    public MoodsGroupInfoFragment getGroupInfoFragment() {
        return groupInfoFragment;
    }

    public void clearGroupInfo() {
        groupInfoFragment = null;
    }

    public void showGroupSettings(Bundle arguments) {
        groupSettingsFragment = new MoodsGroupSettingsFragment();
        show(groupSettingsFragment, arguments, STATE_GROUP_SETTINGS, true);
    }

    /**
     * The group list; with reload it asks the service for the groups.
     */
    public void showGroups(boolean reload, boolean addToBackStack) {
        MoodsGroupListFragment groups = new MoodsGroupListFragment();
        groups.refreshData = reload;
        show(photoState = groups, null, STATE_GROUPS, addToBackStack);
    }

    public void showGroupList(boolean reload, boolean addToBackStack) {
        showGroups(reload, addToBackStack);
    }

    /**
     * The Moods notifications, which the badge item of the Moods toolbar opens. The list is new
     * each time, so it always asks the service for the notifications.
     */
    public void openSearch(boolean reload, boolean addToBackStack) {
        MoodsNotificationFragment notifications = new MoodsNotificationFragment();
        notifications.refreshRequested = true;
        show(ringState = notifications, null, STATE_NOTIFICATIONS, addToBackStack);
    }

    /**
     * The edit item of the group wall's toolbar: the group's info.
     */
    public void showMoodsMenu() {
        if (state == STATE_GROUP_WALL) {
            showGroupDetails(groupArguments, true);
        }
    }

    public void openComposer(Object arguments) {
        activity.openMoodsPost();
    }

    public void openComposer(boolean fromToolbar, boolean animate) {
        activity.openMoodsPost();
    }

    public void openGroupComposer(boolean fromToolbar, boolean animate) {
        activity.openMoodsPost();
    }

    /**
     * Back inside the Moods page: the screen shown before, or the feed when none is left.
     */
    public void closeCurrent() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // the screen below resumes in its own state (each screen's onResume sets itself up
            // only in it): the one its back stack entry was added in, or the feed under them all
            setState(count > 1 ? Integer.parseInt(fragmentManager.getBackStackEntryAt(count - 2).getName()) : STATE_FEED);
            try {
                fragmentManager.popBackStackImmediate();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            Fragment current = fragmentManager.findFragmentById(R.id.moods_screen);
            if (current instanceof MoodsUserWallFragment) {
                commentsView = (MoodsUserWallFragment) current;
            }
            // a closed post is no longer the one the group wall's menu asks about
            if (current != moodDetails) {
                moodDetails = null;
            }
            setState(current != null && current.getTag() != null ? Integer.parseInt(current.getTag()) : STATE_FEED);
        } else {
            showNewsFeed(false, false);
        }
    }

    public void closeCurrentView() {
        closeCurrent();
    }

    public void closeMoodDetails() {
        closeCurrent();
    }

    public void closeCreateGroup() {
        closeCurrent();
    }

    public void goBack() {
        closeCurrent();
    }

    /**
     * Leaving the Moods page: with clearStack the page goes back to the feed next time.
     */
    public void resetMoodView(int page, boolean clearStack, boolean keepFeed) {
        if (clearStack && state != STATE_FEED && activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            clearBackStack();
            setState(STATE_FEED);
        }
    }

    private void clearBackStack() {
        moodDetails = null;
        try {
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The unread Moods count on the feed tab of the bottom bar.
     */
    public void updateBadge(int count) {
        if (activity.bottomBar == null) {
            return;
        }
        BottomBarTab tab = activity.bottomBar.getTabWithId(2131296452);
        if (tab != null) {
            if (count > 0) {
                tab.setBadgeCount(count);
            } else {
                tab.removeBadge();
            }
        }
    }
}
