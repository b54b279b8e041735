/*
 * Connects a NewGroupFragment to its layout's views. The constructor finds each view in source by
 * id and assigns it to the fragment field, and unbind, which may run only once, nulls the same
 * fifteen fields.
 */
package ph.privivex.nce.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class NewGroupFragment_ViewBinding implements Unbinder {
  /**
   * Held from construction until unbind; null marks the bindings as cleared.
   */
  private NewGroupFragment target;

  @UiThread
  public NewGroupFragment_ViewBinding(NewGroupFragment target, View source) {
    this.target = target;

    // A missing id or a view of another class makes the lookup throw, so the layout must supply
    // all of these ids.
    target.btnLeave = Utils.findRequiredViewAsType(source, R.id.btn_leave, "field 'btnLeave'", Button.class);
    target.tvMuteLabel = Utils.findRequiredViewAsType(source, R.id.tv_mute_label, "field 'tvMuteLabel'", TextView.class);
    // Several fields are bound to ids with other names: settingsContainer to rl_settings,
    // settingsLabel to tv_mute_label2, imgBG to contact_thumb, membersCountField to count,
    // groupNameField to user_name and addMember to add_member_container.
    target.settingsContainer = Utils.findRequiredViewAsType(source, R.id.rl_settings, "field 'settingsContainer'", LinearLayout.class);
    target.settingsLabel = Utils.findRequiredViewAsType(source, R.id.tv_mute_label2, "field 'settingsLabel'", TextView.class);
    target.addPhoto = Utils.findRequiredViewAsType(source, R.id.add_photo, "field 'addPhoto'", TextView.class);
    target.imgBG = Utils.findRequiredViewAsType(source, R.id.contact_thumb, "field 'imgBG'", ImageView.class);
    target.muteToggle = Utils.findRequiredViewAsType(source, R.id.mute_toggle, "field 'muteToggle'", SwitchCompat.class);
    target.membersCountField = Utils.findRequiredViewAsType(source, R.id.count, "field 'membersCountField'", TextView.class);
    target.groupNameField = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'groupNameField'", TextView.class);
    // findRequiredView checks only that the view is present, not its class, so addPhotoBG can be
    // any view.
    target.addPhotoBG = Utils.findRequiredView(source, R.id.add_photo_bg, "field 'addPhotoBG'");
    target.newMembersContainer = Utils.findRequiredViewAsType(source, R.id.new_member_container, "field 'newMembersContainer'", LinearLayout.class);
    target.editParticipantsParent = Utils.findRequiredViewAsType(source, R.id.lay_edit_participants, "field 'editParticipantsParent'", LinearLayout.class);
    target.addMember = Utils.findRequiredViewAsType(source, R.id.add_member_container, "field 'addMember'", LinearLayout.class);
    target.addParticipants = Utils.findRequiredViewAsType(source, R.id.add_participants, "field 'addParticipants'", TextView.class);
    target.editAdmin = Utils.findRequiredViewAsType(source, R.id.edit_admin, "field 'editAdmin'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewGroupFragment target = this.target;
    // Calling unbind a second time throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the same fields the constructor set, so the fragment no longer references the old
    // views.
    target.btnLeave = null;
    target.tvMuteLabel = null;
    target.settingsContainer = null;
    target.settingsLabel = null;
    target.addPhoto = null;
    target.imgBG = null;
    target.muteToggle = null;
    target.membersCountField = null;
    target.groupNameField = null;
    target.addPhotoBG = null;
    target.newMembersContainer = null;
    target.editParticipantsParent = null;
    target.addMember = null;
    target.addParticipants = null;
    target.editAdmin = null;
  }
}
