/*
 * Butter Knife binding that finds the four views of GroupNameEdit by id in the inflated layout,
 * assigns them to its fields, and nulls them again on unbind.
 */
package ph.privivex.nce.messages.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class GroupNameEdit_ViewBinding implements Unbinder {
  private GroupNameEdit target;

  @UiThread
  public GroupNameEdit_ViewBinding(GroupNameEdit target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has another type; the quoted
    // field names go into that error message.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.grpTitle, "field 'mTitle'", TextView.class);
    target.mGroupName = Utils.findRequiredViewAsType(source, R.id.edit_groupname, "field 'mGroupName'", EditText.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.grp_name_cancel, "field 'mCancelBtn'", Button.class);
    target.mSaveBtn = Utils.findRequiredViewAsType(source, R.id.grp_name_save, "field 'mSaveBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupNameEdit target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mGroupName = null;
    target.mCancelBtn = null;
    target.mSaveBtn = null;
  }
}
