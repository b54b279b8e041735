/*
 * Wires a view holder's widget fields to views in a list-item layout and later detaches them. The
 * constructor looks up each view by id inside the given item view and stores it in the matching
 * holder field. The quoted field name goes into the error raised when a required view is absent or
 * of the wrong class. unbind nulls those same fields and forgets the holder, so the two calls must
 * run in that order, once each.
 */
package ph.privivex.nce.contacts.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.R;

public class MyPeopleAdapter$MyViewHolder_ViewBinding implements Unbinder {
    /**
     * The holder whose fields are filled; unbind sets this to null, which is how a second unbind
     * is detected.
     */
    private MyPeopleAdapter.MyViewHolder target;

    @UiThread
    public MyPeopleAdapter$MyViewHolder_ViewBinding(MyPeopleAdapter.MyViewHolder target, View source) {
        // Stored before any lookup so unbind can reach the holder; if a lookup throws partway, the
        // fields bound so far stay set.
        this.target = target;

        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
        target.listSelector = Utils.findRequiredViewAsType(source, R.id.layoutListSelector, "field 'listSelector'", RelativeLayout.class);
        target.tvType = Utils.findRequiredViewAsType(source, R.id.tvType, "field 'tvType'", TextView.class);
        target.ivProfileImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'ivProfileImage'", ImageView.class);
        target.tvDisplayName = Utils.findRequiredViewAsType(source, R.id.tvDisplayName, "field 'tvDisplayName'", TextView.class);
        target.ivIsSelected = Utils.findRequiredViewAsType(source, R.id.image_is_selected, "field 'ivIsSelected'", ImageView.class);
        target.isSelectedBg = Utils.findRequiredViewAsType(source, R.id.selected_bg, "field 'isSelectedBg'", LinearLayout.class);
        target.clearFrequents = Utils.findRequiredViewAsType(source, R.id.clearFrequents, "field 'clearFrequents'", ImageButton.class);
        target.clearFrequentsLayout = Utils.findRequiredViewAsType(source, R.id.clearFrequentsLayout, "field 'clearFrequentsLayout'", LinearLayout.class);
        target.addFavorites = Utils.findRequiredViewAsType(source, R.id.addToFavorites, "field 'addFavorites'", ImageButton.class);
        target.addFavoritesLayout = Utils.findRequiredViewAsType(source, R.id.addToFavoritesLayout, "field 'addFavoritesLayout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyPeopleAdapter.MyViewHolder target = this.target;
        // A second unbind is treated as an error rather than silently ignored.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the holder's references to the item's views, mirroring the
        // constructor's assignments one for one.
        target.layout = null;
        target.listSelector = null;
        target.tvType = null;
        target.ivProfileImage = null;
        target.tvDisplayName = null;
        target.ivIsSelected = null;
        target.isSelectedBg = null;
        target.clearFrequents = null;
        target.clearFrequentsLayout = null;
        target.addFavorites = null;
        target.addFavoritesLayout = null;
    }
}
