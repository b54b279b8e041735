/*
 * Connects EmptyView's image and text fields to the views with ids img_placeholder and txt_message
 * under the source view, and clears them on unbind. A missing view or a wrong type makes the
 * lookup throw with the field name. unbind clears the target first, so calling it twice throws
 * IllegalStateException.
 */
package ph.privivex.nce.messages.stickers.stickers.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class EmptyView_ViewBinding implements Unbinder {
    private EmptyView target;

    @UiThread
    public EmptyView_ViewBinding(EmptyView target, View source) {
        this.target = target;

        target.mImage = Utils.findRequiredViewAsType(source, R.id.img_placeholder, "field 'mImage'", AppCompatImageView.class);
        target.mTxtMessage = Utils.findRequiredViewAsType(source, R.id.txt_message, "field 'mTxtMessage'", AppCompatTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EmptyView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mTxtMessage = null;
    }
}
