/*
 * Cancel listener for the progress dialog that GetCodeTimer shows; its onCancel prints a single
 * line to standard output.
 */
package ph.privivex.nce.signup;

import android.content.DialogInterface;

class GetCodeCancelListener implements DialogInterface.OnCancelListener {

    final GetCodeTimer timer;

    GetCodeCancelListener(GetCodeTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        System.out.println("onCancel");
    }

}
