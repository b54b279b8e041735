package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;
import android.os.CountDownTimer;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.StringUtils;

/**
 * Timeout for the verification code request. It ticks every second while waiting; onFinish
 * dismisses the spinner and shows the 043 error.
 */
class EnterNumberFragment$3 extends CountDownTimer {
    final EnterNumberFragment enterNumberFragment;

    EnterNumberFragment$3(EnterNumberFragment enterNumberFragment, long millisInFuture) {
        // The interval is fixed at one second. Only millisInFuture comes from the caller.
        super(millisInFuture, 1000L);
        this.enterNumberFragment = enterNumberFragment;
    }

    // Callback fired on regular interval
    @Override
    public final void onTick(long millisUntilFinished) {
        new StringBuilder("onTick   --->  ")
                .append(millisUntilFinished / 1000L);

        // On each tick the spinner is shown again when it is null, or when it is not showing and
        // the activity isn't finishing, so it stays up for the whole wait.
        if (enterNumberFragment.progressDialog == null
                || (!SignUpActivity.getInstance().isFinishing() && !enterNumberFragment.progressDialog.isShowing()) && !SignUpActivity.getInstance().isFinishing()) {
            enterNumberFragment.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.hold_on_loading), true);
            enterNumberFragment.progressDialog.setCancelable(false);
            enterNumberFragment.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.out.println("onCancel");
                }
            });
        }
    }

    // Callback fired when the time is up
    @Override
    public final void onFinish() {
        new StringBuilder("Showing options... ")
                .append(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT)
                .append("seconds timer has expired.");

        if (enterNumberFragment.progressDialog != null)
            enterNumberFragment.progressDialog.dismiss();

        Bundle params = new Bundle();
        SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_043", params);

        GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                .setDialogType(35);
        dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
        dialog.positiveText         = StringUtils.getString(R.string.ok);
        dialog.negativeText         = "";
        dialog
                .setIcon(R.drawable.ic_dialog_network)
                .setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 043]")
                .show();
    }
}
