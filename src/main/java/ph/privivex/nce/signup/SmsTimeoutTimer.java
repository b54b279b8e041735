/*
 * Counts down the wait for the OOB SMS to report as sent; OobSubscriber starts it just before
 * sending and passes in the code that was texted. It runs to its end only when nothing cancels it
 * first. The sentReceiver replaces it with a SentTimeoutTimer on RESULT_OK and cancels it on a
 * send error. Finishing mirrors SentTimeoutTimer: timedOut is set, the counters are reset, the
 * receivers are unregistered, and Ref 022 is shown and logged, but the analytics carry its own
 * code.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

class SmsTimeoutTimer extends CountDownTimer {

    /**
     * Holds the SMS text captured at send time; the analytics use it instead of the static
     * oobCode, which initViews can regenerate in the meantime.
     */
    private final String code;
    final WelcomeScreenFragment fragment;


    SmsTimeoutTimer(WelcomeScreenFragment fragment, final String code) {
        super(60000L, 1000L);
        this.fragment = fragment;
        this.code = code;
    }

    // Function to handle OOB timeout
    @Override
    public final void onFinish() {
        WelcomeScreenFragment.timedOut = true;
        if (WelcomeScreenFragment.progressDialog != null) {
            WelcomeScreenFragment.progressDialog.dismiss();
        }

        fragment.errorCount = 0;
        fragment.retryCount = 0;

        // Unregister failures are swallowed so the dialog below still appears.
        try {
            if (SignUpActivity.getInstance() != null) {
                SignUpActivity.getInstance().unregisterReceiver(fragment.sentReceiver);
                SignUpActivity.getInstance().unregisterReceiver(fragment.deliveredReceiver);
            }
        } catch (Exception e) {
        }

        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().showContent();
        }

        // Falls back to the fragment's context when no SignUpActivity instance exists, so this
        // dialog does not depend on the activity singleton as the other two timers' dialogs do.
        GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance() != null ? SignUpActivity.getInstance() : fragment.getContext()).setDialogType(4);
        generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
        generalerror.negativeText = "";
        GenericMaterialDialog.title = "";
        generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 022]").show();
        Bundle extras = new Bundle();
        extras.putString("oob_code", code);
        extras.putString("destination_number", Common.getInstance().getOobDestination());
        extras.putString("get_code_timeout", VoopeeApplication.getAppContext().getString(2131624866));
        // content_type falls back to the captured code when both getVoopeeNumber() and the MSISDN
        // are empty.
        extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? code : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().analytics.logEvent("get_code_fail_022", extras);
        }
    }

    // When OOB still pending
    @Override
    public final void onTick(final long millisUntilFinished) {
        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000L);
        WelcomeScreenFragment.timedOut = false;
        // Same guard as the other timers: a non-cancelable progress dialog is shown only when none
        // is showing, the fragment is started and the activity is not finishing.
        if ((WelcomeScreenFragment.progressDialog == null || !WelcomeScreenFragment.progressDialog.isShowing()) && fragment.isStarted && SignUpActivity.getInstance() != null && !SignUpActivity.getInstance().isFinishing()) {
            try {
                WelcomeScreenFragment.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), VoopeeApplication.getAppContext().getString(2131624719), SignUpActivity.getInstance().getString(2131625153), true);
                WelcomeScreenFragment.progressDialog.setCancelable(false);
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
