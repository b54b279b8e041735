/*
 * Wires the fragment to its layout. The constructor looks up the pin view, the re-enter text and
 * the back-space image by id, stores them in the fragment's fields, and attaches debounced click
 * handlers that call reEnterPhoneNumber and deleteInput. unbind undoes all of this.
 */
package ph.privivex.nce.signup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.chaos.view.PinView;

import ph.privivex.nce.R;

public class EnterAccessCodeFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so a second unbind throws IllegalStateException.
     */
    private EnterAccessCodeFragment target;

    /**
     * The clicked views are kept only so that unbind can remove their listeners.
     */
    private View reEnterPhoneView;

    private View backSpaceView;

    @UiThread
    public EnterAccessCodeFragment_ViewBinding(final EnterAccessCodeFragment target, View source) {
        this.target = target;

        View view;
        // A required lookup throws when the id is absent, and the description string names the
        // field or method in the error message.
        target.txtPinEntry = Utils.findRequiredViewAsType(source, R.id.txt_pin_entry, "field 'txtPinEntry'", PinView.class);
        view = Utils.findRequiredView(source, R.id.accessCodeReenterPhoneText, "field 'accessCodeReenterPhoneText' and method 'reEnterPhoneNumber'");
        target.accessCodeReenterPhoneText = Utils.castView(view, R.id.accessCodeReenterPhoneText, "field 'accessCodeReenterPhoneText'", TextView.class);
        reEnterPhoneView = view;
        // A debouncing listener drops a tap that arrives while an earlier one is still being
        // handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.reEnterPhoneNumber();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_back_space, "field 'imgBackSpace' and method 'deleteInput'");
        target.imgBackSpace = Utils.castView(view, R.id.img_back_space, "field 'imgBackSpace'", AppCompatImageView.class);
        backSpaceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.deleteInput();
            }
        });
    }

    /**
     * Clears the fragment's view fields first, then removes both click listeners and drops the
     * view references.
     */
    @Override
    @CallSuper
    public void unbind() {
        EnterAccessCodeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtPinEntry = null;
        target.accessCodeReenterPhoneText = null;
        target.imgBackSpace = null;

        reEnterPhoneView.setOnClickListener(null);
        reEnterPhoneView = null;
        backSpaceView.setOnClickListener(null);
        backSpaceView = null;
    }
}
