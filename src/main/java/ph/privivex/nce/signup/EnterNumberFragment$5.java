package ph.privivex.nce.signup;

import android.os.Bundle;

import org.json.JSONObject;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Handles the GetVerificationCode reply. Every outcome calls cancelTimerAndDialog first, which
 * stops the timeout and its spinner.
 */
class EnterNumberFragment$5 implements EnterNumberFragment.GetVerificationCodeInterface {
    final EnterNumberFragment enterNumberFragment;

    EnterNumberFragment$5(EnterNumberFragment enterNumberFragment) {
        this.enterNumberFragment = enterNumberFragment;
    }

    @Override
    public final void onCodeResponse(JSONObject response) {
        try {
            // A null reply, or one without x-function, shows 048. A missing FICS object makes
            // getJSONObject throw, which ends in the 049 branch.
            if (response == null || ! response.has("x-function") || response.getJSONObject("FICS") == null) {
                // PROBLEM WITH FICS

                enterNumberFragment.cancelTimerAndDialog();

                new Bundle();
                SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_048", null);

                GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                        .setDialogType(35);
                dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
                dialog.positiveText         = StringUtils.getString(R.string.ok);
                dialog.negativeText         = "";
                dialog
                        .setIcon(R.drawable.ic_dialog_network)
                        .setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 048]")
                        .show();
            } else {
                new StringBuilder("result: ").append(response.toString(2));
                if (response.get("x-function") != null) {
                    new StringBuilder("x-function: ").append(response.get("x-function").toString());
                }
                if (response.getJSONObject("FICS") != null) {
                    // A present BODY1 is compared as text: two exact strings mark refusals, and
                    // anything else counts as success.
                    if (! response.getJSONObject("FICS").has("BODY1") || response.getJSONObject("FICS").get("BODY1") == null) {

                        enterNumberFragment.cancelTimerAndDialog();

                        // BODY1 missing from the response
                        new Bundle();
                        SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_047", null);

                        GenericMaterialDialog dialog2 = new GenericMaterialDialog(SignUpActivity.getInstance())
                                .setDialogType(35);
                        dialog2.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
                        dialog2.positiveText         = StringUtils.getString(R.string.ok);
                        dialog2.negativeText         = "";
                        dialog2
                                .setIcon(R.drawable.ic_dialog_network)
                                .setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 047]")
                                .show();
                    } else {
                        enterNumberFragment.cancelTimerAndDialog();

                        String message = response
                                .getJSONObject("FICS")
                                .get("BODY1")
                                .toString();

                        // INFO, blacklisted
                        if ("not valid to sign-up".equals(message)) {
                            Bundle params = new Bundle();
                            SignUpActivity.getInstance().analytics.logEvent("blacklisted_045", null);

                            GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                                    .setDialogType(26);
                            dialog.positiveText                 = StringUtils.getString(R.string.ok);
                            dialog.negativeText                 = "";
                            dialog.title                        = StringUtils.getString(R.string.notice_header);
                            dialog.setMessage(StringUtils.getString(R.string.sign_up_blacklisted) + " [Ref: 045]").show();
                        }
                        // INFO, exceeded maximum signup
                        else if ("not valid to sign-up!!!".equals(message)) {
                            new Bundle();
                            SignUpActivity.getInstance().analytics.logEvent("max_signup_046", null);
                            GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                                    .setDialogType(37);
                            dialog.positiveText                 = StringUtils.getString(R.string.ok);
                            dialog.negativeText                 = "";
                            dialog.title                        = "";
                            dialog.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_message_cannot_signup) + " [Ref: 046]").show();
                        }
                        // SUCCESS
                        else {
                            Bundle params = new Bundle();
                            SignUpActivity.getInstance().analytics.logEvent("get_verification_code_success", null);

                            // extract the msisdn transparent to the user
                            if (message != null && message.contains("MSISDN=")) {
                                new StringBuilder("MSISDN: ").append(message.split("MSISDN=")[1]);
                                // set user msisdn from a formal verification code response
                                Common.getInstance().setMsisdn(message.split("MSISDN=")[1]);
                            }
                            // advance to the next view
                            Common.getInstance().setSignUpState(12);

                            SignUpActivity.getInstance().showFragment(2);
                            SignUpActivity.getInstance().disableNextButton();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON or runtime failure above ends here with the 049 dialog.
            e.printStackTrace();
            enterNumberFragment.cancelTimerAndDialog();

            new Bundle();
            SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_049", null);

            GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
                    .setDialogType(35);
            dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
            dialog.positiveText         = StringUtils.getString(R.string.ok);
            dialog.negativeText         = "";
            dialog
                    .setIcon(R.drawable.ic_dialog_network)
                    .setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 049]")
                    .show();
        }
    }
}
