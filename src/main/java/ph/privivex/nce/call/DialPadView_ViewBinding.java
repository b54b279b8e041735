/*
 * Connects the dial pad's views to the fields of a DialPadView and later releases them, through
 * the Unbinder interface. The constructor looks up each view in the source view by resource id and
 * stores it on the target. unbind sets the same fields back to null and drops the target, so it
 * works once per binding. Fields used as plain View are looked up without a type check; the others
 * are checked against the widget class given in each call.
 */
package ph.privivex.nce.call;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.R;

public class DialPadView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null afterwards marks the binding as cleared.
   */
  private DialPadView target;

  @UiThread
  public DialPadView_ViewBinding(DialPadView target, View source) {
    this.target = target;

    // The twelve key labels, digits 0 to 9 plus asterisk and hash, are bound as TextView and
    // checked against that class.
    target.pad0 = Utils.findRequiredViewAsType(source, 2131297735, "field 'pad0'", TextView.class);
    target.pad1 = Utils.findRequiredViewAsType(source, 2131297736, "field 'pad1'", TextView.class);
    target.pad2 = Utils.findRequiredViewAsType(source, 2131297737, "field 'pad2'", TextView.class);
    target.pad3 = Utils.findRequiredViewAsType(source, 2131297738, "field 'pad3'", TextView.class);
    target.pad4 = Utils.findRequiredViewAsType(source, 2131297739, "field 'pad4'", TextView.class);
    target.pad5 = Utils.findRequiredViewAsType(source, 2131297740, "field 'pad5'", TextView.class);
    target.pad6 = Utils.findRequiredViewAsType(source, 2131297741, "field 'pad6'", TextView.class);
    target.pad7 = Utils.findRequiredViewAsType(source, 2131297742, "field 'pad7'", TextView.class);
    target.pad8 = Utils.findRequiredViewAsType(source, 2131297743, "field 'pad8'", TextView.class);
    target.pad9 = Utils.findRequiredViewAsType(source, 2131297744, "field 'pad9'", TextView.class);
    target.padAsterisk = Utils.findRequiredViewAsType(source, 2131297745, "field 'padAsterisk'", TextView.class);
    target.padHash = Utils.findRequiredViewAsType(source, 2131297746, "field 'padHash'", TextView.class);
    // The twelve line fields are bound as plain View, so any view type at these ids is accepted.
    target.line0 = Utils.findRequiredView(source, 2131297194, "field 'line0'");
    // line1 and line3 take their ids from the imported R class, not from numeric literals like the
    // other lines.
    target.line1 = Utils.findRequiredView(source, R.id.line1, "field 'line1'");
    target.line2 = Utils.findRequiredView(source, 2131297196, "field 'line2'");
    target.line3 = Utils.findRequiredView(source, R.id.line3, "field 'line3'");
    target.line4 = Utils.findRequiredView(source, 2131297198, "field 'line4'");
    target.line5 = Utils.findRequiredView(source, 2131297199, "field 'line5'");
    target.line6 = Utils.findRequiredView(source, 2131297200, "field 'line6'");
    target.line7 = Utils.findRequiredView(source, 2131297201, "field 'line7'");
    target.line8 = Utils.findRequiredView(source, 2131297202, "field 'line8'");
    target.line9 = Utils.findRequiredView(source, 2131297203, "field 'line9'");
    target.lineAsterisk = Utils.findRequiredView(source, 2131297204, "field 'lineAsterisk'");
    target.lineHash = Utils.findRequiredView(source, 2131297205, "field 'lineHash'");
    // The twelve key buttons are bound as RelativeLayout containers, not as Button widgets.
    target.btnZero = Utils.findRequiredViewAsType(source, 2131296491, "field 'btnZero'", RelativeLayout.class);
    target.btnOne = Utils.findRequiredViewAsType(source, 2131296492, "field 'btnOne'", RelativeLayout.class);
    target.btnTwo = Utils.findRequiredViewAsType(source, 2131296493, "field 'btnTwo'", RelativeLayout.class);
    target.btnThree = Utils.findRequiredViewAsType(source, 2131296494, "field 'btnThree'", RelativeLayout.class);
    target.btnFour = Utils.findRequiredViewAsType(source, 2131296495, "field 'btnFour'", RelativeLayout.class);
    target.btnFive = Utils.findRequiredViewAsType(source, 2131296496, "field 'btnFive'", RelativeLayout.class);
    target.btnSix = Utils.findRequiredViewAsType(source, 2131296497, "field 'btnSix'", RelativeLayout.class);
    target.btnSeven = Utils.findRequiredViewAsType(source, 2131296498, "field 'btnSeven'", RelativeLayout.class);
    target.btnEight = Utils.findRequiredViewAsType(source, 2131296499, "field 'btnEight'", RelativeLayout.class);
    target.btnNine = Utils.findRequiredViewAsType(source, 2131296500, "field 'btnNine'", RelativeLayout.class);
    target.btnAsterisk = Utils.findRequiredViewAsType(source, 2131296512, "field 'btnAsterisk'", RelativeLayout.class);
    target.btnHash = Utils.findRequiredViewAsType(source, 2131296558, "field 'btnHash'", RelativeLayout.class);
    target.relState = Utils.findRequiredViewAsType(source, 2131297907, "field 'relState'", RelativeLayout.class);
    // These four controls are ImageButton. Only btnCall below is bound as Button.
    target.btnAddContact = Utils.findRequiredViewAsType(source, 2131296507, "field 'btnAddContact'", ImageButton.class);
    target.btnBackSpace = Utils.findRequiredViewAsType(source, 2131296513, "field 'btnBackSpace'", ImageButton.class);
    target.btnRecents = Utils.findRequiredViewAsType(source, 2131296605, "field 'btnRecents'", ImageButton.class);
    target.btnFind = Utils.findRequiredViewAsType(source, 2131296552, "field 'btnFind'", ImageButton.class);
    target.btnCall = Utils.findRequiredViewAsType(source, 2131296519, "field 'btnCall'", Button.class);
    // The four suggestion fields are all TextView.
    target.tvNameSuggestion = Utils.findRequiredViewAsType(source, 2131297689, "field 'tvNameSuggestion'", TextView.class);
    target.tvNumberSuggestion = Utils.findRequiredViewAsType(source, 2131297728, "field 'tvNumberSuggestion'", TextView.class);
    target.tvTypeSuggestion = Utils.findRequiredViewAsType(source, 2131296756, "field 'tvTypeSuggestion'", TextView.class);
    target.tvSuggestionCount = Utils.findRequiredViewAsType(source, 2131298237, "field 'tvSuggestionCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is copied and the field nulled first, so a second unbind finds null and throws
    // IllegalStateException.
    DialPadView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field set in the constructor, in the same order. A binding added above needs a
    // matching null here.
    target.pad0 = null;
    target.pad1 = null;
    target.pad2 = null;
    target.pad3 = null;
    target.pad4 = null;
    target.pad5 = null;
    target.pad6 = null;
    target.pad7 = null;
    target.pad8 = null;
    target.pad9 = null;
    target.padAsterisk = null;
    target.padHash = null;
    target.line0 = null;
    target.line1 = null;
    target.line2 = null;
    target.line3 = null;
    target.line4 = null;
    target.line5 = null;
    target.line6 = null;
    target.line7 = null;
    target.line8 = null;
    target.line9 = null;
    target.lineAsterisk = null;
    target.lineHash = null;
    target.btnZero = null;
    target.btnOne = null;
    target.btnTwo = null;
    target.btnThree = null;
    target.btnFour = null;
    target.btnFive = null;
    target.btnSix = null;
    target.btnSeven = null;
    target.btnEight = null;
    target.btnNine = null;
    target.btnAsterisk = null;
    target.btnHash = null;
    target.relState = null;
    target.btnAddContact = null;
    target.btnBackSpace = null;
    target.btnRecents = null;
    target.btnFind = null;
    target.btnCall = null;
    target.tvNameSuggestion = null;
    target.tvNumberSuggestion = null;
    target.tvTypeSuggestion = null;
    target.tvSuggestionCount = null;
  }
}
