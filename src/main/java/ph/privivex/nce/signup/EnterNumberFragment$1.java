package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Get verification code button
 */
class EnterNumberFragment$1 implements DialogInterface.OnClickListener {
    final EnterNumberFragment enterNumberFragment;

    EnterNumberFragment$1(EnterNumberFragment enterNumberFragment) {
        this.enterNumberFragment = enterNumberFragment;
    }

    /**
     * Starts the code request: a non-cancelable spinner, then the timeout timer, then the
     * background post. With no network it shows the 044 dialog instead.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EnterNumberFragment instance = this.enterNumberFragment;

        Bundle params = new Bundle();

        SignUpActivity.getInstance().analytics.logEvent("get_verification_code_init", params);

        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
            if (instance.halfPriceService == null) {
                instance.halfPriceService =
                        SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService
                                : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
            }

            // Dismisses any earlier spinner first, so repeated taps don't stack dialogs.
            if (instance.progressDialog != null)
                instance.progressDialog.dismiss();

            instance.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.hold_on_loading), true, false);

            // Only one timeout runs at a time. The old timer is cancelled so its onFinish can't
            // show a stale 043 error.
            if (instance.countDownTimer != null) {
                instance.countDownTimer.cancel();
                instance.countDownTimer = null;
            }
            // If no reply arrives within HTTP_SIGNUP_WS_TIMEOUT milliseconds, the timer's onFinish
            // shows the 043 error.
            instance.countDownTimer = new EnterNumberFragment$3(instance, SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT);
            instance.countDownTimer.start();

            // Prefix plus the typed digits, e.g. "+63" + "9171234567".
            String formatMobile = StringUtils.formatMobileNumber(instance.tvNumberPrefix.getText().toString() + instance.etPhoneNumber.getText().toString());

            // Gives, e.g., "<callerName>_Android_28_<manufacturer>-<model>".
            String USER_AGENT       =
                    HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + Build.MANUFACTURER + "-" + Build.MODEL;

            instance.new HttpPostGetCodeAsyncTask(new EnterNumberFragment$5(instance))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{formatMobile, USER_AGENT});
        } else {
            // no network connection
            SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_044", params);

            GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                    .setDialogType(11);
            dialog.title                    = StringUtils.getString(R.string.dialog_network_required_header);
            dialog.positiveText             = StringUtils.getString(R.string.ok);
            dialog.negativeText             = "";
            dialog
                    .setIcon(R.drawable.ic_dialog_network)
                    .setMessage(StringUtils.getString(R.string.www_connection_error) + " [Ref: 044]")
                    .show();
        }
    }
}
