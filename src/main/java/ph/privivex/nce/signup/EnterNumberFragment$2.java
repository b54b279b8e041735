package ph.privivex.nce.signup;

import android.content.DialogInterface;

import ph.privivex.nce.utils.Common;

/**
 * Returns focus to the phone number field.
 */
class EnterNumberFragment$2 implements DialogInterface.OnClickListener {
    final EnterNumberFragment enterNumberFragment;

    EnterNumberFragment$2(EnterNumberFragment enterNumberFragment) {
        this.enterNumberFragment = enterNumberFragment;
    }

    /**
     * Dismisses the dialog, puts focus back in the number field and opens the keyboard so the user
     * can correct the number.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EnterNumberFragment enterNumberFragment = this.enterNumberFragment;
        dialogInterface.dismiss();
        enterNumberFragment.etPhoneNumber.requestFocus();

        Common.getInstance();
        Common.showKeyboard(enterNumberFragment.getActivity());
    }
}
