package ph.privivex.nce;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.utils.Common;

/**
 * The owner receives the drawer updates; the activity argument is only passed to the base toggle.
 */
class MainDrawerToggle extends ActionBarDrawerToggle {

    final HalfPriceAndroidClientActivity activity;

    MainDrawerToggle(HalfPriceAndroidClientActivity owner, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        this.activity = owner;
    }

    /**
     * Called when a drawer has settled in a completely open state. The drawer is interactive at this point.
     *
     * @param drawerView The drawer view that was opened.
     */
    @Override
    public void onDrawerOpened(View drawerView) {

        // The base call runs first so the toggle's indicator reflects the open drawer.
        super.onDrawerOpened(drawerView);

        // Moods are shown again each time the drawer opens, if the manager exists.
        if (activity.moodsManager != null) activity.moodsManager.showMoods(0, false, false);

        // To show badge in top more menu.
        if (activity.navigationView != null) {

            // Items 2, 12 and 14 must each have an action view with menu_badge; reordering the
            // menu moves these badges.
            ImageView menuTransfer = (ImageView) activity.navigationView.getMenu().getItem(2).getActionView().findViewById(R.id.menu_badge);
            ImageView menuTasks = (ImageView) activity.navigationView.getMenu().getItem(12).getActionView().findViewById(R.id.menu_badge);
            ImageView menuNews = (ImageView) activity.navigationView.getMenu().getItem(14).getActionView().findViewById(R.id.menu_badge);

            if (null != menuTransfer) {

                if (TransferHistoryTable.getCount() > 0)
                    menuTransfer.setVisibility(View.VISIBLE);
                else
                    menuTransfer.setVisibility(View.GONE);
            }

            if (null != menuTasks) {

                // The tasks badge shows only when the update badge is not shown and something is
                // unread.
                if (!MoreManager.isUpdateBadgeShown() && Common.getInstance().getUnreadCount() > 0)
                    menuTasks.setVisibility(View.VISIBLE);
                else
                    menuTasks.setVisibility(View.GONE);
            }

            if (null != menuNews) {

                if (NewsTable.getCount() > 0)
                    menuNews.setVisibility(View.VISIBLE);
                else
                    menuNews.setVisibility(View.GONE);
            }

        }

        // The profile picture and name are reloaded on every open.
        activity.loadProfilePicture();
        activity.updateNameDisplay();
    }
}
