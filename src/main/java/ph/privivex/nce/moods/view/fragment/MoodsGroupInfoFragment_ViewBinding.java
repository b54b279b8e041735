/*
 * Connects a MoodsGroupInfoFragment to the views in its inflated layout and later breaks that
 * link. The constructor finds each required view in source by resource id, casts it and stores it
 * in a field of the target. The two switches also get a checked-change listener that forwards to
 * the fragment's ChangeSwitchCompatListener. unbind clears every field and both listeners, and can
 * succeed only once per binding.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsGroupInfoFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views. unbind sets it to null, and a second unbind detects that
   * null.
   */
  private MoodsGroupInfoFragment target;

  /**
   * Holds the members-post switch so unbind can still detach its listener after the target's own
   * field has been cleared.
   */
  private View membersPostView;

  /**
   * Same role as membersPostView, but for the silence switch.
   */
  private View silenceView;

  @UiThread
  public MoodsGroupInfoFragment_ViewBinding(final MoodsGroupInfoFragment target, View source) {
    this.target = target;

    // Reused for the two switches, which need both a typed field and a raw View that keeps the
    // listener.
    View view;
    // Each lookup fails with an error naming the quoted field if source lacks the id or the view
    // has another type. A layout missing any of these views therefore fails at bind time, not on
    // first use.
    target.groupName = Utils.findRequiredViewAsType(source, R.id.group_info_group_name, "field 'groupName'", TextView.class);
    target.groupDescription = Utils.findRequiredViewAsType(source, R.id.group_info_about, "field 'groupDescription'", TextView.class);
    target.tvAddMember = Utils.findRequiredViewAsType(source, R.id.tvAddMember, "field 'tvAddMember'", TextView.class);
    target.settingsDescription = Utils.findRequiredViewAsType(source, R.id.group_info_settings_description, "field 'settingsDescription'", TextView.class);
    target.memberLabel = Utils.findRequiredViewAsType(source, R.id.group_info_member_label, "field 'memberLabel'", TextView.class);
    target.adminLabel = Utils.findRequiredViewAsType(source, R.id.group_info_admin_label, "field 'adminLabel'", TextView.class);
    target.addPhoto = Utils.findRequiredViewAsType(source, R.id.group_info_add_group_text, "field 'addPhoto'", TextView.class);
    // addPhotoBg is stored as a plain View, so no type check is made for it.
    target.addPhotoBg = Utils.findRequiredView(source, R.id.group_info_add_group_bg, "field 'addPhotoBg'");
    target.addMember = Utils.findRequiredViewAsType(source, R.id.group_info_add_member, "field 'addMember'", LinearLayout.class);
    target.muteParent = Utils.findRequiredViewAsType(source, R.id.rl_content_mute, "field 'muteParent'", LinearLayout.class);
    target.adminListView = Utils.findRequiredViewAsType(source, R.id.group_info_admin, "field 'adminListView'", LinearLayout.class);
    target.memberList = Utils.findRequiredViewAsType(source, R.id.group_info_member, "field 'memberList'", LinearLayout.class);
    target.leaveButton = Utils.findRequiredViewAsType(source, R.id.moods_info_leave_button, "field 'leaveButton'", Button.class);
    target.tv_settings = Utils.findRequiredViewAsType(source, R.id.tv_settings, "field 'tv_settings'", TextView.class);
    target.groupPhoto = Utils.findRequiredViewAsType(source, R.id.group_info_group_photo, "field 'groupPhoto'", ImageView.class);
    target.ll_group_settings = Utils.findRequiredViewAsType(source, R.id.ll_group_settings, "field 'll_group_settings'", LinearLayout.class);
    // Looked up once and then cast, because the same object becomes the sc_silence field and also
    // carries the listener. The description names both so an error message covers each use.
    view = Utils.findRequiredView(source, R.id.sc_silence, "field 'sc_silence' and method 'ChangeSwitchCompatListener'");
    target.sc_silence = Utils.castView(view, R.id.sc_silence, "field 'sc_silence'", SwitchCompat.class);
    // Kept separately because target.sc_silence is nulled in unbind before the listener is
    // removed.
    silenceView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Both switches forward to the same ChangeSwitchCompatListener, passing the button that
        // changed and its new state.
        target.ChangeSwitchCompatListener(button, checked);
      }
    });
    // Same pattern as sc_silence, applied to the members-post switch.
    view = Utils.findRequiredView(source, R.id.sc_members_post, "field 'sc_members_post' and method 'ChangeSwitchCompatListener'");
    target.sc_members_post = Utils.castView(view, R.id.sc_members_post, "field 'sc_members_post'", SwitchCompat.class);
    membersPostView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.ChangeSwitchCompatListener(button, checked);
      }
    });
    target.tv_header_notif = Utils.findRequiredViewAsType(source, R.id.tv_header_notif, "field 'tv_header_notif'", TextView.class);
    target.tv_header_admin_settings = Utils.findRequiredViewAsType(source, R.id.tv_header_admin_settings, "field 'tv_header_admin_settings'", TextView.class);
    target.ll_admin_settings = Utils.findRequiredViewAsType(source, R.id.ll_admin_settings, "field 'll_admin_settings'", LinearLayout.class);
    target.rl_settings = Utils.findRequiredViewAsType(source, R.id.rl_settings, "field 'rl_settings'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the field can be cleared first. Any later call then sees null and
    // throws IllegalStateException.
    MoodsGroupInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to views of a layout that is going away.
    target.groupName = null;
    target.groupDescription = null;
    target.tvAddMember = null;
    target.settingsDescription = null;
    target.memberLabel = null;
    target.adminLabel = null;
    target.addPhoto = null;
    target.addPhotoBg = null;
    target.addMember = null;
    target.muteParent = null;
    target.adminListView = null;
    target.memberList = null;
    target.leaveButton = null;
    target.tv_settings = null;
    target.groupPhoto = null;
    target.ll_group_settings = null;
    target.sc_silence = null;
    target.sc_members_post = null;
    target.tv_header_notif = null;
    target.tv_header_admin_settings = null;
    target.ll_admin_settings = null;
    target.rl_settings = null;

    ((CompoundButton) silenceView).setOnCheckedChangeListener(null);
    // The listener above was removed through this saved view, because target.sc_silence is already
    // null at this point. With the listener gone, the switch no longer refers back to the
    // fragment.
    silenceView = null;
    ((CompoundButton) membersPostView).setOnCheckedChangeListener(null);
    // Same cleanup for the members-post switch.
    membersPostView = null;
  }
}
