/*
 * Counts down the sign-up wait started by Submit, ticking once per second. Each tick clears
 * timeoutExpired and keeps the blocking progress dialog on screen. When time runs out it sets the
 * flag, so SignUpResultHandler ignores later replies, and swaps the progress dialog for a
 * two-button dialog.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;

import ph.privivex.nce.GenericMaterialDialog;
import android.os.CountDownTimer;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.StringUtils;

class SignUpTimeoutTimer
  extends CountDownTimer
{
  final TermsAndConditionsActivity activity;

  SignUpTimeoutTimer(TermsAndConditionsActivity activity, long millisInFuture)
  {
    // With a 1000 ms interval, a timeout of 60000 ms gives about 60 ticks before onFinish.
    super(millisInFuture, 1000L);
    this.activity = activity;
  }
  
  public final void onFinish()
  {
    new StringBuilder().append("Showing options... ").append(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT / 1000).append(" second timer has expired.");
    // Set before the dialog appears, so any reply from this point on is discarded.
    TermsAndConditionsActivity.timeoutExpired = true;
    if (this.activity.signUpProgressDialog != null) {
      this.activity.signUpProgressDialog.dismiss();
    }
    GenericMaterialDialog dialog = new GenericMaterialDialog(this.activity).setDialogType(9);
    GenericMaterialDialog.title = "";
    dialog.positiveText = StringUtils.getString(2131625457);
    dialog.negativeText = StringUtils.getString(2131624110);
    dialog.setMessage(StringUtils.getString(2131624236)).show();
  }
  
  public final void onTick(long millisUntilFinished)
  {
    new StringBuilder().append("onTick   --->  ").append(millisUntilFinished / 1000L);
    TermsAndConditionsActivity.timeoutExpired = false;
    // Re-shows the dialog if it was never created, or if it was closed while the activity is not
    // finishing.
    if ((this.activity.signUpProgressDialog == null) || ((this.activity.signUpProgressDialog != null) && (!this.activity.signUpProgressDialog.isShowing()) && (!this.activity.isFinishing())))
    {
      this.activity.signUpProgressDialog = ProgressDialog.show(this.activity, "", StringUtils.getString(2131624235), true, false);
      this.activity.signUpProgressDialog.setCancelable(false);
    }
  }
}
