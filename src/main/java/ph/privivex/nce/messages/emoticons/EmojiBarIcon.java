/*
 * Cool bar icon that, on a click the bar allows, readies the linked CoolBarDialog's input. If the
 * bar is not clickable it shows a warning snackbar; if the touch listener is inactive the click
 * does nothing. With the keyboard open it hides it and polls on a Timer thread until the keyboard
 * is gone, then applies the cool bar state on the UI thread; otherwise it applies the state at
 * once. touchListener and the dialog set with setCoolBarDialog must both be present before a
 * clickable click arrives.
 */
package ph.privivex.nce.messages.emoticons;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.utils.Common;

public class EmojiBarIcon extends AppCompatImageView implements View.OnClickListener {
    protected EmoticonTouchListener touchListener;
    private CoolBarDialog coolBarDialog;

    /**
     * The running poll timer; a new click cancels the previous one, so at most one poll is active.
     */
    Timer timer;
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
                if (HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                    Common.clearFocus();
                    Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                    // Poll until the keyboard is hidden, then apply the state on the UI thread
                    if (this.timer != null) {
                        this.timer.cancel();
                    }
                    final Timer pollTimer = new Timer();
                    this.timer = pollTimer;
                    // The first check runs at once, then every 10 ms, on the Timer's own thread
                    // rather than the UI thread.
                    pollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                                pollTimer.cancel();
                                // The field is cleared only if no later click has replaced this
                                // timer.
                                if (EmojiBarIcon.this.timer == pollTimer) {
                                    EmojiBarIcon.this.timer = null;
                                }
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EmojiBarIcon.this.applyCoolBarState();
                                    }
                                });
                            }
                        }
                    }, 0, 10);
                    return;
                }
                applyCoolBarState();
                return;
            }
            return;
        }
        SnackBarManager.show(view, R.string.warning_callbar);
    }

    public void setBarClickable(boolean barClickable) {
        this.barClickable = barClickable;
    }

    public final void applyCoolBarState() {
        // While lockCoolBar is set, the dialog is marked locked and made neither dismissible nor
        // cancelable; nothing here turns these back.
        if (HalfPriceAndroidClientActivity.lockCoolBar) {
            CoolBarDialog.dismissible = false;
            this.coolBarDialog.locked = true;
            this.coolBarDialog.setCancelable(false);
        }
        if (this.coolBarDialog.inputText != null) {
            // The field is also made non-interactive and its text cleared.
            this.coolBarDialog.inputText.setGravity(Gravity.LEFT);
            this.coolBarDialog.inputText.setCursorVisible(false);
            this.coolBarDialog.inputText.setClickable(false);
            this.coolBarDialog.inputText.setHorizontalScrollBarEnabled(false);
            this.coolBarDialog.inputText.getText().clear();
        }
    }

    protected EmojiBarIcon(Context context) {
        super(context);
    }
}
