/*
 * Cancel listener for the progress dialog raised by the sent-SMS receiver in
 * WelcomeScreenFragment; onCancel just prints a line to standard output.
 */
package ph.privivex.nce.signup;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final WelcomeScreenFragment fragment;

    ProgressCancelListener(WelcomeScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        System.out.println("onCancel");
    }
}
