/*
 * Cool bar icon that keeps a link to its CoolBarDialog and a clickable flag; a click while the
 * flag is false shows the call-bar warning snackbar.
 */
package ph.privivex.nce.messages.emoticons;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;

public class EmoticonBarIcon extends AppCompatImageView implements View.OnClickListener {
    protected EmoticonTouchListener touchListener;
    private CoolBarDialog coolBarDialog;
    /**
     * Starts false, so clicks warn until setBarClickable(true) is called.
     */
    private boolean barClickable;

    public CoolBarDialog getCoolBarDialog() {
        return this.coolBarDialog;
    }

    public void setCoolBarDialog(CoolBarDialog coolBarDialog) {
        this.coolBarDialog = coolBarDialog;
    }

    @Override
    public void onClick(View view) {
        if (this.barClickable) {
            if (this.touchListener.active) {
            }
            return;
        }
        SnackBarManager.show(view, R.string.warning_callbar);
    }

    public void setBarClickable(boolean barClickable) {
        this.barClickable = barClickable;
    }

    protected EmoticonBarIcon() {
        super(null);
    }
}
