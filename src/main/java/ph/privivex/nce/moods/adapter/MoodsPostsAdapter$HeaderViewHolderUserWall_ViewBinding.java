/*
 * ButterKnife binding for the user-wall header holder. The constructor looks up ten views in the
 * item view by id and stores them in the holder's fields. unbind sets all ten back to null and
 * drops the holder reference. The constructor is marked to run on the UI thread.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsPostsAdapter$HeaderViewHolderUserWall_ViewBinding implements Unbinder {
    private MoodsPostsAdapter.HeaderViewHolderUserWall target;

    @UiThread
    public MoodsPostsAdapter$HeaderViewHolderUserWall_ViewBinding(final MoodsPostsAdapter.HeaderViewHolderUserWall target, final View view) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view is not of the given
        // class, and the quoted field name is used in that error message.
        target.txtName = Utils.findRequiredViewAsType(view, R.id.txt_name_userwall, "field 'txtName'", TextView.class);
        target.txtWallDescription = Utils.findRequiredViewAsType(view, R.id.txt_description_userwall, "field 'txtWallDescription'", TextView.class);
        target.txtVoopee = Utils.findRequiredViewAsType(view, R.id.txt_voopee, "field 'txtVoopee'", TextView.class);
        target.rlPresence = Utils.findRequiredViewAsType(view, R.id.rl_presence, "field 'rlPresence'", RelativeLayout.class);
        target.imageProfile = Utils.findRequiredViewAsType(view, R.id.image_profile_userwall, "field 'imageProfile'", ImageView.class);
        target.userPresence = Utils.findRequiredViewAsType(view, R.id.user_presence, "field 'userPresence'", ImageView.class);
        // line is looked up with findRequiredView and kept as a plain View, with no type check.
        target.line = Utils.findRequiredView(view, R.id.line_details, "field 'line'");
        target.img_more = Utils.findRequiredViewAsType(view, R.id.img_more, "field 'img_more'", ImageView.class);
        target.postCallUserWall = Utils.findRequiredViewAsType(view, R.id.action_call_userwall, "field 'postCallUserWall'", ImageView.class);
        target.postSmsUserWall = Utils.findRequiredViewAsType(view, R.id.action_text_userwall, "field 'postSmsUserWall'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        final MoodsPostsAdapter.HeaderViewHolderUserWall target = this.target;
        if (target == null) {
            // A second unbind finds target already null and throws instead of clearing the fields
            // twice.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Every field set in the constructor is cleared here, so a field added above must also be
        // set to null here.
        target.txtName = null;
        target.txtWallDescription = null;
        target.txtVoopee = null;
        target.rlPresence = null;
        target.imageProfile = null;
        target.userPresence = null;
        target.line = null;
        target.img_more = null;
        target.postCallUserWall = null;
        target.postSmsUserWall = null;
    }
}
