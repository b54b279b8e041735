/*
 * Drives the main activity's floating compose button: its visibility, icon, click action and
 * scroll-linked behaviour across the people, messages and moods pages. Nearly every method first
 * calls refresh, which re-reads the activity singleton, its current page, its compose button and
 * the moods state, so the fields match the activity at call time. show and hide store the wanted
 * state in visible and post the animation to the UI thread. visibilityListener then reverses an
 * animation that ends in the other state, so the last request wins even when calls overlap. One
 * RecyclerViewScrollDetectorImpl is created lazily and dropped on detach.
 */
package ph.privivex.nce.managers;

import android.Manifest;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.customviews.fab.RecyclerViewScrollDetectorImpl;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.moods.view.MoodsManager;

public class FabButtonManager {

    private String tag = FabButtonManager.class.getSimpleName();


    /**
     * Set by refresh and by initFab and setupMessagesFab; null before the first of them runs.
     */
    private HalfPriceAndroidClientActivity activity;

    private FloatingActionButton fab;

    private RecyclerViewScrollDetectorImpl scrollDetector;

    /**
     * Copy of the activity's currentPage. showFabButton never shows the button on pages 2 and 5
     * unless forced.
     */
    private int activityMode = 0;

    /**
     * Wanted visibility, written before the animation is posted and read by visibilityListener
     * when the animation ends.
     */
    boolean visible;

    /**
     * Type values for setScalingAnimation; any value other than SCALE_HIDE shows the button.
     */
    public static final int SCALE_HIDE = 0;
    public static final int SCALE_SHOW = 1;

    /**
     * Moods state seen at the last refresh, and the count the moods screens last put on the button.
     */
    public int state;
    public int badgeCount;


    /**
     * Requires the activity singleton to exist, since currentPage is read without a null check.
     */
    public void refresh()
    {
        activity = HalfPriceAndroidClientActivity.getInstance();
        activityMode = activity.currentPage;
        fab = activity.composeButton;
        if (activity.moodsManager != null) {
            state = activity.moodsManager.state;
        }
    }

    /**
     * Only stores the number; nothing is redrawn here.
     */
    public void setBadgeCount(int count)
    {
        badgeCount = count;
    }

    /**
     * Moves the button up by offset pixels from its place, so it clears a banner of that height.
     */
    public void setMoveFabUpAnimator(int offset)
    {
        refresh();
        if (fab != null) {
            // translationY is absolute, not added: calling with 50 twice leaves the button 50
            // pixels up, not 100.
            fab.animate().translationY(-offset).start();
        }
    }

    public void setMoveFabDownAnimator(int offset)
    {
        refresh();
        if (fab != null) {
            // Sets the offset below the rest position; after moving up by 50, a call with 50 ends
            // at +50, and the rest position is translation 0.
            fab.animate().translationY(offset).start();
        }
    }

    public void setScalingAnimation(int type, boolean animate, boolean hasBanner)
    {
        // Only type is read.
        if (type == SCALE_HIDE) {
            hide();
        } else {
            show();
        }
    }

    public void initFab()
    {
        if(activity == null)
            activity = HalfPriceAndroidClientActivity.getInstance();
        refresh();

        // The button starts visible only when the people view state is 1.
        final int mode = activity.peopleManager.viewState;
        fab.setImageResource(2131231758);
        fab.setPadding(0, 0, 0, 0);
        if (mode == 1) {
            show();
        } else {
            hide();
        }

        fab.setOnClickListener(new ClickGuard.GuardedOnClickListener() {


            @Override
            public boolean onGuardedClick(View v)
            {
                // Without READ_CONTACTS, a click asks for the permission instead of adding a
                // contact.
                if (!PermissionUtils.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
                    PermissionUtils.requestPermission(activity, Manifest.permission.READ_CONTACTS, StringUtils.getString(2131625101), 801, 777, PermissionUtils.VIEW_CALL_SCREEN);
                } else {
                    FabButtonManager.this.activity.peopleManager.addContact();
                }
                return false;
            }
        });
    }

    public void resetFab()
    {
        refresh();
        hide();
    }

    public void setupMessagesFab()
    {
        refresh();

        activity = HalfPriceAndroidClientActivity.getInstance();
        // Defaults to 1 when there is no messages manager. In that case the button is set up but
        // hidden, because the show test below also needs the manager.
        int mode =1;
        if(activity.messagesManager != null)
            mode = activity.messagesManager.state;
        if(mode == 1)
        {

            // Only the icon change is posted to the UI thread; the listener below is set directly.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setImageResource(2131232327);
                    fab.setPadding(0, 0, 0, 0);
                }
            });
            // Shown only when the thread view exists, no selection is in progress and search is
            // closed.
            if(activity.messagesManager != null && activity.messagesManager.threadView != null && !activity.messagesManager.threadView.isSelecting && !MessagesThreadView.isSearchActive())
                show();
            else {
                hide();
            }
            fab.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public boolean onGuardedClick(View v) {
                    if (!PermissionUtils.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
                        PermissionUtils.requestPermission(activity, Manifest.permission.READ_CONTACTS, StringUtils.getString(2131625101), 801, 777, PermissionUtils.VIEW_CALL_SCREEN);
                    }
                    else if (PermissionUtils.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
                        activity.messagesManager.prepareNewConversation();
                        hide();
                        activity.hideMainViews();
                        // The recipient screen opens 500 ms after the main views are hidden. The
                        // Handler uses the looper of the clicking thread, which is the UI thread
                        // for a click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.messagesManager.showRecipient("", 0, "");
                                activity.overridePendingTransition(0, 0);
                            }
                        }, 500);
                    }
                    return false;
                }
            });
        }

        else
        {
            hide();
        }
    }

    public void updateFabForState()
    {
        refresh();
        // moodsManager must be non-null here. States 1 and 7 set their own icon and show the
        // button, the listed states hide it, and any other state leaves the button as it is.
        switch (activity.moodsManager.moodState) {
            case 1:
                HalfPriceAndroidClientActivity.getInstance().composeButton.setImageResource(2131232300);
                show();
                break;
            case 7:
                HalfPriceAndroidClientActivity.getInstance().composeButton.setImageResource(2131231769);
                show();
                break;
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
                hide();
                break;

            default:
                break;
        }
    }

    public void updateForFragment(String utilityClassStr, boolean added)
    {
        refresh();
        // Fragments are matched by simple class name. Adding a people or thread fragment detaches
        // the scroll listener from that fragment's list and hides the button, and removing it
        // reattaches the listener and shows the button. Other names only hide or show.
        if(added)
        {
            if(utilityClassStr != null && utilityClassStr.equals(MultiContactView_.class.getSimpleName()))
            {
                detachScrollListener(activity.peopleManager.multiContactView.contactsListView);
            }
            else if(utilityClassStr != null && utilityClassStr.equals(MessagesThreadView.class.getSimpleName()))
            {
                detachScrollListener(activity.messagesManager.threadView.getRecyclerView());
            }
            hide();
        }
        else
        {
            if(utilityClassStr != null && utilityClassStr.equals(MultiContactView_.class.getSimpleName()))
            {
                attachScrollListener(activity.peopleManager.multiContactView.contactsListView);
            }
            else if(utilityClassStr != null && utilityClassStr.equals(MessagesThreadView.class.getSimpleName()))
            {
                attachScrollListener(activity.messagesManager.threadView.getRecyclerView());
            }
            show();
        }
    }

    public void hideFabNow()
    {
        refresh();

        hide();
    }

    /**
     * Resolves overlapping animations. Example: show() then hide() right away means the show
     * animation finishes with visible false, so onShown hides the button again.
     */
    private FloatingActionButton.OnVisibilityChangedListener visibilityListener = new FloatingActionButton.OnVisibilityChangedListener()
    {
        @Override
        public void onShown(FloatingActionButton fab) {
            super.onShown(fab);
            if(!visible)
                fab.hide();
        }

        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            if(visible)
                fab.show();
        }
    };




    public void showFabButton(String tag, final boolean forceShow)
    {
        // The tag parameter shadows the field, so the class tag is reached through
        // FabButtonManager.this.
        Log.d(FabButtonManager.this.tag, "showFabButton: " + tag + ", force:: " + forceShow);

        refresh();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                // A forced show still runs the check below, which may call show a second time.
                // Without force, an open search, page 2 or 5, or people state 3 with messages
                // state 8 ends the runnable.
                if (forceShow)
                    show();
                else if ((activity.toolbarManager.searchView != null && !activity.toolbarManager.searchView.isIconified())
                        || activityMode == 2 || activityMode == 5
                        || (activity.peopleManager != null && activity.peopleManager.viewState == 3
                        && activity.messagesManager != null && activity.messagesManager.state == 8))
                    return;

                // Shows when search is closed on a page other than 2 or 5, or on page 4 while
                // moods is in the feed, groups or group wall state.
                if ((activityMode != 2 && activityMode != 5
                        && (activity.toolbarManager.searchView == null || activity.toolbarManager.searchView.isIconified()))
                        || (activityMode == 4 && activity.moodsManager != null
                        && (activity.moodsManager.moodState == MoodsManager.STATE_FEED || activity.moodsManager.moodState == MoodsManager.STATE_GROUPS || activity.moodsManager.moodState == MoodsManager.STATE_GROUP_WALL)))
                    show();
            }
        });
    }

    public void hide()
    {
        refresh();
        visible = false;
        // Tolerates a missing activity and button, unlike show, which needs both.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fab != null) {
                        fab.hide(visibilityListener);
                    }
                }
            });
        }
    }

    public void show()
    {
        refresh();
        visible = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs a non-null button, as no null check is made.
                fab.show(visibilityListener);
            }
        });

    }

    public void attachScrollListener(@NonNull final RecyclerView recyclerView)
    {
        refresh();
        // Built once and reused for every list attached until the next detach. It takes the button
        // and page current at creation and reacts to scrolls past 4dp.
        if(scrollDetector == null)
        {
            scrollDetector = new RecyclerViewScrollDetectorImpl();
            scrollDetector.otherViews = null;
            scrollDetector.fab = fab;
            scrollDetector.dismissAnimation = null;
            scrollDetector.host = HalfPriceAndroidClientActivity.getInstance();
            scrollDetector.activityType = scrollDetector.host.currentPage;
            scrollDetector.setScrollThreshold(Utils.dpToPx(4));
        }
        recyclerView.addOnScrollListener(scrollDetector);
    }

    public void detachScrollListener(@NonNull final RecyclerView recyclerView)
    {
        recyclerView.removeOnScrollListener(scrollDetector);
        // Clearing the field makes the next attach build a fresh detector that picks up the
        // current button and page.
        scrollDetector = null;
    }
}
