/*
 * Connects a MoreAdapter.HeaderViewHolder to its row views. The constructor looks up the profile
 * picture, name and number views by id in source and stores them in the holder's fields. Unbind
 * later nulls those fields and drops the holder reference, and each of the two calls is meant to
 * run once, in that order.
 */
package ph.privivex.nce.more.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoreAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private MoreAdapter.HeaderViewHolder target;

  @UiThread
  public MoreAdapter$HeaderViewHolder_ViewBinding(MoreAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.profileImgView = Utils.findRequiredViewAsType(source, R.id.profilePic, "field 'profileImgView'", ImageView.class);
    target.myInfoName = Utils.findRequiredViewAsType(source, R.id.myInfoName, "field 'myInfoName'", TextView.class);
    target.myInfoNumber = Utils.findRequiredViewAsType(source, R.id.myInfoNumber, "field 'myInfoNumber'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoreAdapter.HeaderViewHolder target = this.target;
    // On a second unbind, target is already null, so the call fails here rather than silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImgView = null;
    target.myInfoName = null;
    target.myInfoNumber = null;
  }
}
