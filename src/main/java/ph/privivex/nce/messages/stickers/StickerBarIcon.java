/*
 * Image button on the sticker bar: a click closes the cool bar dialog, first hiding the soft
 * keyboard and waiting for it to disappear if it is showing. When the bar is not clickable, a
 * snackbar message is shown instead. A java.util.Timer polls keyboard visibility every 10 ms and
 * hands the close to the UI thread, and pollTimer keeps only the latest poll alive. dismissCoolBar
 * keeps the static isOpen flag on CoolBarDialog in step.
 */
package ph.privivex.nce.messages.stickers;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.EmoticonTouchListener;
import ph.privivex.nce.utils.Common;

public class StickerBarIcon extends AppCompatImageView implements View.OnClickListener {

    private CoolBarDialog coolBarDialog;
    protected EmoticonTouchListener touchListener;
    /**
     * Set through setBarClickable; it gates onClick separately from the view's own clickable
     * state.
     */
    private boolean clickable;
    /**
     * Timer of the poll currently waiting for the keyboard to hide, or null when none is running.
     */
    Timer pollTimer;

    @Override
    public void onClick(View v) {
        if (clickable) {
            // A click does nothing unless the touch listener is active and the activity flag is
            // set.
            if (touchListener.active && HalfPriceAndroidClientActivity.flagG) {
                // In messages state 8 with the contact panel shown, the bar is left as it is when
                // updateAddresses(true) returns false.
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8 &&
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown() &&
                    !HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.updateAddresses(true)) {
                    return;
                }
                if (HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                    Common.getInstance();
                    Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                    // wait until the keyboard is gone before opening the bar
                    if (pollTimer != null) {
                        pollTimer.cancel();
                    }
                    final Timer timer = new Timer();
                    pollTimer = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread every 10 ms, starting at once, until
                            // the keyboard is reported hidden.
                            if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                                timer.cancel();
                                // A newer click may have replaced pollTimer, so the field is
                                // cleared only if it still refers to this timer.
                                if (pollTimer == timer) {
                                    pollTimer = null;
                                }
                                // The dialog is closed on the UI thread, because this code runs on
                                // the timer thread.
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissCoolBar();
                                    }
                                });
                            }
                        }
                    }, 0, 10);
                } else {
                    dismissCoolBar();
                }
            }
        } else {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.coolBar_icon_clickable);
        }
    }

    public void setBarClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public CoolBarDialog getCoolBarDialog() {
        return coolBarDialog;
    }

    public void setCoolBarDialog(CoolBarDialog coolBarDialog) {
        this.coolBarDialog = coolBarDialog;
    }

    /**
     * With no dialog set, it only marks the bar closed. Otherwise the dialog is flagged as closing
     * and made non-cancelable, then dismissed only if CoolBarDialog.isOpen says it is open. It is
     * reset afterwards when needsReset is set.
     */
    public final void dismissCoolBar() {
        if (coolBarDialog == null) {
            CoolBarDialog.isOpen = false;
            return;
        }
        coolBarDialog.closing = true;
        coolBarDialog.setCancelable(false);
        if ((CoolBarDialog.isOpen) && (coolBarDialog != null)) {
            coolBarDialog.dismiss();
        }
        CoolBarDialog.isOpen = false;
        if (CoolBarDialog.needsReset) {
            coolBarDialog.resetState();
        }
    }

    protected StickerBarIcon() {
        super(null);
    }
}
