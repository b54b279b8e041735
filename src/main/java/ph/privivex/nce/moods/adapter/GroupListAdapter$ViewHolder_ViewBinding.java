/*
 * Fills the ten view fields of a group row holder from the row's view and sets all ten back to
 * null on unbind. The constructor stores the holder and performs each lookup by resource id and
 * expected type. unbind drops the holder reference first, so a repeated call throws instead of
 * touching stale fields. The adapter's ViewHolder relies on these fields being set before it
 * attaches its click listeners.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.R;

public class GroupListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private GroupListAdapter.ViewHolder target;

    @UiThread
    public GroupListAdapter$ViewHolder_ViewBinding(GroupListAdapter.ViewHolder target,
            View source) {
        // The holder is kept so unbind can later clear the same fields.
        this.target = target;

        // Each lookup throws if its id is absent from the row layout or the view has a different
        // type, so a layout missing any of these views fails at bind time.
        target.groupPhoto = Utils.findRequiredViewAsType(source, R.id.group_photo, "field 'groupPhoto'", CircularImageView.class);
        target.txtGroupName = Utils.findRequiredViewAsType(source, R.id.txtGroupName, "field 'txtGroupName'", TextView.class);
        target.txtGroupPostCaption = Utils.findRequiredViewAsType(source, R.id.txtGroupPostCaption, "field 'txtGroupPostCaption'", TextView.class);
        target.txtGroupPostUserName = Utils.findRequiredViewAsType(source, R.id.txtGroupPostUserName, "field 'txtGroupPostUserName'", TextView.class);
        target.txtGroupTime = Utils.findRequiredViewAsType(source, R.id.txtGroupTime, "field 'txtGroupTime'", TextView.class);
        target.groupView = Utils.findRequiredViewAsType(source, R.id.group_view, "field 'groupView'", CardView.class);
        target.imgCamera = Utils.findRequiredViewAsType(source, R.id.imgCamera, "field 'imgCamera'", ImageView.class);
        target.imgVideo = Utils.findRequiredViewAsType(source, R.id.imgVideo, "field 'imgVideo'", ImageView.class);
        target.imgStickers = Utils.findRequiredViewAsType(source, R.id.imgStickers, "field 'imgStickers'", ImageView.class);
        target.imgAudio = Utils.findRequiredViewAsType(source, R.id.imgAudio, "field 'imgAudio'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GroupListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing every field drops the holder's references to the row's views.
        target.groupPhoto = null;
        target.txtGroupName = null;
        target.txtGroupPostCaption = null;
        target.txtGroupPostUserName = null;
        target.txtGroupTime = null;
        target.groupView = null;
        target.imgCamera = null;
        target.imgVideo = null;
        target.imgStickers = null;
        target.imgAudio = null;
    }
}
