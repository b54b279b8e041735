/*
 * Connects the activity's toolbar and pager fields to the views with those ids under source, and
 * clears them again on unbind. findRequiredViewAsType fails when a view is missing or has the
 * wrong type.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.ViewPagerCards.ExtendedViewPager;

public class MoodsImageViewerActivity_ViewBinding implements Unbinder {
    private MoodsImageViewerActivity target;

    @UiThread
    public MoodsImageViewerActivity_ViewBinding(MoodsImageViewerActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.extendedViewPager = Utils.findRequiredViewAsType(source, R.id.extendedViewPager, "field 'extendedViewPager'", ExtendedViewPager.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        MoodsImageViewerActivity target = this.target;
        // unbind works once: target is nulled, so a second call throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.extendedViewPager = null;
    }
}
