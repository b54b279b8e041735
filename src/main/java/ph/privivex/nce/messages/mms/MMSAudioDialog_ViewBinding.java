/*
 * Looks up each widget of the audio dialog's layout by resource id and stores it in the matching
 * field of the dialog, then clears those same fields on unbind. The constructor must run before
 * the dialog reads any of these fields. unbind may run only once per binding: a second call
 * throws, because target is already null.
 */
package ph.privivex.nce.messages.mms;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import ph.privivex.nce.R;

public class MMSAudioDialog_ViewBinding implements Unbinder {
  /**
   * Dialog whose fields are filled in; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private MMSAudioDialog target;

  @UiThread
  public MMSAudioDialog_ViewBinding(MMSAudioDialog target, View source) {
    this.target = target;

    // Each lookup is required: if the id is missing from source or the view has another type,
    // Utils throws instead of leaving the field null, and the quoted field name appears in its
    // message.
    target.mButtonContainer = Utils.findRequiredViewAsType(source, R.id.rec_btn_container, "field 'mButtonContainer'", LinearLayout.class);
    target.mBtnMic = Utils.findRequiredViewAsType(source, R.id.img_btn, "field 'mBtnMic'", Button.class);
    target.mBtnRerecord = Utils.findRequiredViewAsType(source, R.id.rec_btn, "field 'mBtnRerecord'", Button.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.more_info_title, "field 'tvTitle'", TextView.class);
    target.tvPreDescription = Utils.findRequiredViewAsType(source, R.id.pre_description, "field 'tvPreDescription'", TextView.class);
    target.tvSeconds = Utils.findRequiredViewAsType(source, R.id.sec_tv, "field 'tvSeconds'", TextView.class);
    target.tvSlide = Utils.findRequiredViewAsType(source, R.id.slide_tv, "field 'tvSlide'", TextView.class);
    target.tvInfoLength = Utils.findRequiredViewAsType(source, R.id.info_length, "field 'tvInfoLength'", TextView.class);
    target.tvInfoSize = Utils.findRequiredViewAsType(source, R.id.info_size, "field 'tvInfoSize'", TextView.class);
    target.infoLL = Utils.findRequiredViewAsType(source, R.id.info_ll, "field 'infoLL'", LinearLayout.class);
    // line is stored as a plain View, so only its presence is checked, not its type.
    target.line = Utils.findRequiredView(source, R.id.view_line, "field 'line'");
    target.cbDoNotShow = Utils.findRequiredViewAsType(source, R.id.do_not_show_cb, "field 'cbDoNotShow'", CheckBox.class);
    target.btnPlay = Utils.findRequiredViewAsType(source, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    target.visualizer = Utils.findRequiredViewAsType(source, R.id.playVisualizer, "field 'visualizer'", Visualizer.class);
    target.mDialogTitle = Utils.findRequiredViewAsType(source, R.id.dialog_title, "field 'mDialogTitle'", TextView.class);
    target.mRecordName = Utils.findRequiredViewAsType(source, R.id.record_name, "field 'mRecordName'", EditText.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MMSAudioDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the binding's own reference first makes any later unbind throw above, while the
    // local copy still lets the fields below be nulled.
    this.target = null;

    // Every field set in the constructor is nulled here, so the dialog no longer holds the views
    // after unbinding.
    target.mButtonContainer = null;
    target.mBtnMic = null;
    target.mBtnRerecord = null;
    target.tvTitle = null;
    target.tvPreDescription = null;
    target.tvSeconds = null;
    target.tvSlide = null;
    target.tvInfoLength = null;
    target.tvInfoSize = null;
    target.infoLL = null;
    target.line = null;
    target.cbDoNotShow = null;
    target.btnPlay = null;
    target.visualizer = null;
    target.mDialogTitle = null;
    target.mRecordName = null;
    target.toolbar = null;
  }
}
