/*
 * Runnable that puts a red dot badge on the tab at index 1 of the badge tab layout. It sets
 * hasBadge on the builder before calling apply(), and does nothing when the layout is absent.
 */
package ph.privivex.nce;

import ph.privivex.nce.customviews.BadgeTabLayout;

class ShowTabBadgeRunnable implements Runnable {

    final HalfPriceAndroidClientActivity activity;

    ShowTabBadgeRunnable(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.badgeTabLayout != null) {
            BadgeTabLayout.Builder builder = activity.badgeTabLayout.getTab(1).setIcon(R.drawable.ic_badge_dot_red);
            builder.hasBadge = true;
            builder.apply();
        }
    }
}
