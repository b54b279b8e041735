/*
 * Keeps the bottom bar in step with the view pager: each selected page selects the bottom-bar tab
 * at the same position when the bar exists, and scroll callbacks are ignored.
 */
package ph.privivex.nce;

import android.support.v4.view.ViewPager;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {

    final HalfPriceAndroidClientActivity activity;

    MainPageChangeListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override public void onPageSelected(int position) {

        if (activity.bottomBar != null) {
            activity.bottomBar.selectTabAtPosition(position, true);
        }
    }

    @Override public void onPageScrollStateChanged(int state) {

    }
}
