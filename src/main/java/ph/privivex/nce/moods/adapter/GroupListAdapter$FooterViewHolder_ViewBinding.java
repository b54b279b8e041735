/*
 * Fills the footer holder's loading-indicator field from the footer's view and clears it again on
 * unbind. The constructor performs the lookup, and unbind can succeed only once per binding.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class GroupListAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private GroupListAdapter.FooterViewHolder target;

    @UiThread
    public GroupListAdapter$FooterViewHolder_ViewBinding(GroupListAdapter.FooterViewHolder target,
            View source) {
        this.target = target;

        // Fails at once if the layout has no moods_loading view or it is not a RelativeLayout,
        // naming the field in the error.
        target.moodsLoading = Utils.findRequiredViewAsType(source, R.id.moods_loading, "field 'moodsLoading'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GroupListAdapter.FooterViewHolder target = this.target;
        // A second unbind call throws, because the target reference is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.moodsLoading = null;
    }
}
