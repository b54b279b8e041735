/*
 * Binds the fragment's four view fields to views found by id in the inflated layout;
 * ButterKnife.bind in onCreateView uses this class. Each lookup fails when a view is missing or
 * has the wrong type. unbind nulls the fields again.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class ExpressionViewPagerFragment_ViewBinding implements Unbinder {
    private ExpressionViewPagerFragment target;

    @UiThread
    public ExpressionViewPagerFragment_ViewBinding(ExpressionViewPagerFragment target, View source) {
        this.target = target;

        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar_moods, "field 'progressBar'", RelativeLayout.class);
        target.errorLayout = Utils.findRequiredViewAsType(source, R.id.error_layout, "field 'errorLayout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ExpressionViewPagerFragment target = this.target;
        // A second unbind throws, since the target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the fragment's references to the destroyed view tree.
        target.tabLayout = null;
        target.viewPager = null;
        target.progressBar = null;
        target.errorLayout = null;
    }
}
