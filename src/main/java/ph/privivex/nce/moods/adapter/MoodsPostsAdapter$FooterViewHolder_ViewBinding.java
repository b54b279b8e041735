/*
 * ButterKnife binding for the list footer. The constructor finds the load_more_moods1 layout in
 * the item view and stores it in the holder's moodsLoading field, failing if the view is absent.
 * unbind clears that field.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsPostsAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private MoodsPostsAdapter.FooterViewHolder target;

    @UiThread
    public MoodsPostsAdapter$FooterViewHolder_ViewBinding(final MoodsPostsAdapter.FooterViewHolder target, final View view) {
        this.target = target;
        target.moodsLoading = Utils.findRequiredViewAsType(view, R.id.load_more_moods1, "field 'moodsLoading'", RelativeLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        final MoodsPostsAdapter.FooterViewHolder target = this.target;
        if (target == null) {
            // target is set to null on the first unbind, so a second call reaches this throw.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.moodsLoading = null;
    }
}
