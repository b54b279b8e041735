/*
 * Connects a MoodsGroupSettingsFragment to its progress bar, settings containers, headers and two
 * switches, and later removes that connection. The constructor stores each view in the matching
 * fragment field and routes both switches' checked changes to the fragment's
 * ChangeSwitchCompatListener, which uses the button id to decide which flag changed. unbind nulls
 * the fields, detaches both listeners, and can succeed only once.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsGroupSettingsFragment_ViewBinding implements Unbinder {
  private MoodsGroupSettingsFragment target;

  /**
   * Both saved switch views exist so their listeners can be detached after the target fields are
   * nulled.
   */
  private View membersPostView;

  private View silenceView;

  @UiThread
  public MoodsGroupSettingsFragment_ViewBinding(final MoodsGroupSettingsFragment target,
      View source) {
    this.target = target;

    View view;
    // Uses the Google Play services progressBar id, matching the fragment's @BindView.
    target.progressBar = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.ll_group_settings = Utils.findRequiredViewAsType(source, R.id.ll_group_settings, "field 'll_group_settings'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.sc_silence, "field 'sc_silence' and method 'ChangeSwitchCompatListener'");
    target.sc_silence = Utils.castView(view, R.id.sc_silence, "field 'sc_silence'", SwitchCompat.class);
    // From here on, every checked change reaches ChangeSwitchCompatListener, including changes
    // made by the fragment's own setChecked calls.
    silenceView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.ChangeSwitchCompatListener(button, checked);
      }
    });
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
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsGroupSettingsFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.ll_group_settings = null;
    target.sc_silence = null;
    target.sc_members_post = null;
    target.tv_header_notif = null;
    target.tv_header_admin_settings = null;
    target.ll_admin_settings = null;

    ((CompoundButton) silenceView).setOnCheckedChangeListener(null);
    // Detaching the listeners stops the switches from calling into a fragment whose view was
    // destroyed.
    silenceView = null;
    ((CompoundButton) membersPostView).setOnCheckedChangeListener(null);
    membersPostView = null;
  }
}
