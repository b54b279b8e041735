/*
 * Counts down the wait for a GetCode reply after WelcomeScreenFragment.requestOobCode starts it on
 * the path that sends no OOB SMS. Every tick clears the shared timedOut flag and raises the shared
 * progress dialog if it is missing. Finishing sets timedOut, which makes the fragment drop late
 * GetCode replies. It also dismisses the dialog, resets the fragment's retry and error counters,
 * and shows an error dialog tagged Ref 016. A GetCode success or a new request cancels it first
 * through the static timeoutTimer slot.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

class GetCodeTimer extends CountDownTimer {

    final WelcomeScreenFragment fragment;

    GetCodeTimer(WelcomeScreenFragment fragment) {
        // 60000 ms in total with 1000 ms ticks, so the dialog check runs about once a second for
        // one minute.
        super(60000L, 1000L);
        this.fragment = fragment;
    }

    // Function to handle GetCode timeout
    @Override
    public final void onFinish() {
        WelcomeScreenFragment.timedOut = true;
        if (WelcomeScreenFragment.progressDialog != null) {
            WelcomeScreenFragment.progressDialog.dismiss();
        }

        fragment.errorCount = 0;
        fragment.retryCount = 0;

        // The content reset and dialog only run while a SignUpActivity instance exists; the
        // analytics event below is likewise skipped without one.
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().showContent();

            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
            generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
            generalerror.negativeText = "";
            GenericMaterialDialog.title = "";
            generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 016]").show();
        }

        Bundle extras = new Bundle();
        extras.putString("oob_code", WelcomeScreenFragment.oobCode);
        // content_type falls back in order: getVoopeeNumber() if non-empty, else the MSISDN, else
        // oobCode. With an empty number and MSISDN "12345" it logs "12345".
        extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? WelcomeScreenFragment.oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
        SignUpActivity activity = SignUpActivity.getInstance();
        if (activity != null) {
            extras.putString("get_code_timeout", activity.getString(2131624866));
            activity.analytics.logEvent("get_code_fail_016", extras);
        }
    }

    // Function to process a tick of OOB still pending
    @Override
    public final void onTick(final long millisUntilFinished) {
        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
        WelcomeScreenFragment.timedOut = false;
        if ((WelcomeScreenFragment.progressDialog == null || !WelcomeScreenFragment.progressDialog.isShowing()) && fragment.isStarted && SignUpActivity.getInstance() != null && !SignUpActivity.getInstance().isFinishing()) {
            try {
                WelcomeScreenFragment.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), VoopeeApplication.getAppContext().getString(2131624719), SignUpActivity.getInstance().getString(2131625153), true);
                WelcomeScreenFragment.progressDialog.setCancelable(false);
                WelcomeScreenFragment.progressDialog.setOnCancelListener(new GetCodeCancelListener(this));

            } catch (Exception e) {

            }
        }
    }
}
