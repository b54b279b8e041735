/*
 * Connects MMSPreviewFragment's view fields to its layout. The constructor looks up fifteen views
 * by id in source and assigns them. unbind nulls the same fields once and throws
 * IllegalStateException on a second call.
 */
package ph.privivex.nce.messages;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MMSPreviewFragment_ViewBinding implements Unbinder {

    private MMSPreviewFragment target;

    /**
     * Field names and ids differ in places: imagePreview is ivPreview, timerGroup is radioGroup,
     * tvCharCount is tvcharcount and mmsScroll is mms_scroll. Renaming an id in the layout
     * therefore means changing it here too. A missing id, or a view of another class, makes
     * findRequiredViewAsType throw with the field named in the message.
     */
    @UiThread
    public MMSPreviewFragment_ViewBinding(MMSPreviewFragment target, View source) {
        this.target = target;

        target.btnSend = Utils.findRequiredViewAsType(source, R.id.btnSend, "field 'btnSend'", ImageButton.class);
        target.mmsComposeMessage = Utils.findRequiredViewAsType(source, R.id.mmsComposeMessage, "field 'mmsComposeMessage'", EditText.class);
        target.imagePreview = Utils.findRequiredViewAsType(source, R.id.ivPreview, "field 'imagePreview'", ImageView.class);
        target.ivVideoPreview = Utils.findRequiredViewAsType(source, R.id.ivVideoPreview, "field 'ivVideoPreview'", ImageView.class);
        // The four radio buttons with ids timer_off, timer_3, timer_7 and timer_1 are bound as
        // separate fields, apart from the RadioGroup bound after them.
        target.timerOff = Utils.findRequiredViewAsType(source, R.id.timer_off, "field 'timerOff'", RadioButton.class);
        target.timer3 = Utils.findRequiredViewAsType(source, R.id.timer_3, "field 'timer3'", RadioButton.class);
        target.timer7 = Utils.findRequiredViewAsType(source, R.id.timer_7, "field 'timer7'", RadioButton.class);
        target.timer1 = Utils.findRequiredViewAsType(source, R.id.timer_1, "field 'timer1'", RadioButton.class);
        target.timerGroup = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'timerGroup'", RadioGroup.class);
        target.tvCharCount = Utils.findRequiredViewAsType(source, R.id.tvcharcount, "field 'tvCharCount'", TextView.class);
        target.mmsScroll = Utils.findRequiredViewAsType(source, R.id.mms_scroll, "field 'mmsScroll'", ScrollView.class);
        target.emojiBarIcon = Utils.findRequiredViewAsType(source, R.id.emoji_icon, "field 'emojiBarIcon'", ImageView.class);
        target.descriptionBar = Utils.findRequiredViewAsType(source, R.id.descriptionBar, "field 'descriptionBar'", LinearLayout.class);
        target.timerOption = Utils.findRequiredViewAsType(source, R.id.timerOption, "field 'timerOption'", LinearLayout.class);
        target.tvViewTime = Utils.findRequiredViewAsType(source, R.id.tvViewTime, "field 'tvViewTime'", TextView.class);
    }

    /**
     * The target reference is dropped before the fields are cleared, so any later call fails the
     * null check instead of nulling the fields again.
     */
    @Override
    @CallSuper
    public void unbind() {
        MMSPreviewFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnSend = null;
        target.mmsComposeMessage = null;
        target.imagePreview = null;
        target.ivVideoPreview = null;
        target.timerOff = null;
        target.timer3 = null;
        target.timer7 = null;
        target.timer1 = null;
        target.timerGroup = null;
        target.tvCharCount = null;
        target.mmsScroll = null;
        target.emojiBarIcon = null;
        target.descriptionBar = null;
        target.timerOption = null;
        target.tvViewTime = null;
    }
}
