package ph.privivex.nce.more;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.managers.ToolbarManager;

/**
 * Hides the splash and applies the theme of the pager's current page. It then rebuilds the menu,
 * views and toolbar with tab 1 selected.
 */
public class DesignView$1 implements Runnable {

    final DesignView view;


    public DesignView$1(DesignView designView) {
        super();
        view = designView;
    }

    @Override
    public void run() {
        view.bgSplash.setVisibility(View.GONE);
        DesignView.applySelectedTheme();
        HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        // Without a main container the theme is still applied, but no UI is refreshed.
        if(activity.contentFrame != null) {
            activity.supportInvalidateOptionsMenu();
            activity.moreManager.refreshViews();
            if(activity.overlayView != null) {
                activity.overlayView.setVisibility(View.GONE);
            }

            if(activity.toolbar == null) {
                activity.supportInvalidateOptionsMenu();
            }

            activity.selectedTab = 1;
            ToolbarManager toolbarManager = activity.toolbarManager;
            toolbarManager.reset();
            toolbarManager.toolbar.setVisibility(View.VISIBLE);
            activity.refreshToolbar();
            activity.applyThemeColors();
        }
    }

}
