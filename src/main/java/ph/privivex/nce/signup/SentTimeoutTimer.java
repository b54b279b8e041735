/*
 * Counts down the wait for the GetCode outcome after the OOB SMS reports as sent;
 * WelcomeScreenFragment's sentReceiver starts it in the shared timeoutTimer slot on RESULT_OK.
 * Ticks keep timedOut false and keep the shared progress dialog up while the fragment is started.
 * Finishing resets the counters and sets timedOut, so late GetCode replies are dropped. It then
 * unregisters the SMS receivers and shows and logs an error tagged Ref 022.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

class SentTimeoutTimer extends CountDownTimer {

    final WelcomeScreenFragment fragment;


    SentTimeoutTimer(WelcomeScreenFragment fragment) {
        // A 60-second window that ticks every second; a GetCode success cancels it before it
        // finishes.
        super(60000L, 1000L);
        this.fragment = fragment;
    }

    // Function to handle OOB timeout
    @Override
    public final void onFinish() {
        fragment.retryCount = 0;
        fragment.errorCount = 0;
        WelcomeScreenFragment.timedOut = true;
        if (WelcomeScreenFragment.progressDialog != null) {
            WelcomeScreenFragment.progressDialog.dismiss();
        }

        // Unregistering throws if a receiver is not currently registered. The exception is
        // swallowed so that the dialog and the logging below still run.
        try {
            if (SignUpActivity.getInstance() != null) {
                SignUpActivity.getInstance().unregisterReceiver(fragment.sentReceiver);
                SignUpActivity.getInstance().unregisterReceiver(fragment.deliveredReceiver);
            }
        } catch (Exception err) {
            // Ignore.
        }
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().showContent();

            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
            generalerror.positiveText = Utils.getString(VoopeeApplication.getAppContext(), 2131624907);
            generalerror.negativeText = "";
            GenericMaterialDialog.title = "";
            generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 022]").show();
        }
        Bundle extras = new Bundle();
        extras.putString("oob_code", WelcomeScreenFragment.oobCode);
        extras.putString("destination_number", Common.getInstance().getOobDestination());
        extras.putString("get_code_timeout", Utils.getString(VoopeeApplication.getAppContext(), 2131624866));
        // content_type prefers getVoopeeNumber(), then the MSISDN, then oobCode when both are
        // empty.
        extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? WelcomeScreenFragment.oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().analytics.logEvent("get_code_fail_022", extras);
        }
    }

    // When OOB still pending
    @Override
    public final void onTick(long millisUntilFinished) {
        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
        WelcomeScreenFragment.timedOut = false;
        // The dialog is only recreated when none is showing, so repeated ticks do not stack
        // dialogs. Failures of ProgressDialog.show are swallowed.
        if ((WelcomeScreenFragment.progressDialog == null || !WelcomeScreenFragment.progressDialog.isShowing()) && fragment.isStarted && SignUpActivity.getInstance() != null && !SignUpActivity.getInstance().isFinishing()) {
            try {
                WelcomeScreenFragment.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), Utils.getString(VoopeeApplication.getAppContext(), 2131624719), Utils.getString(VoopeeApplication.getAppContext(), 2131625153), true);
                WelcomeScreenFragment.progressDialog.setCancelable(false);
                // The dialog is not cancelable, so the back key does not cancel it; this listener
                // only runs if cancel is called from code.
                WelcomeScreenFragment.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.out.println("onCancel");
                    }
                });

            } catch (Exception e) {

            }
        }
    }
}
