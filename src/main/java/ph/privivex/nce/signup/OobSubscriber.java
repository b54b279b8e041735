/*
 * Handles the reply to the OOB destination request that WelcomeScreenFragment.requestOobCode
 * subscribes to, on the main thread. A GET_OOB_DEST reply with a destination stores it in Common
 * and registers the fragment's sent and delivered receivers. It then starts an SmsTimeoutTimer in
 * the shared timeoutTimer slot and texts oobCode to that destination; the sent result then drives
 * the fragment's sentReceiver. A reply without a destination, or a stream error, shows the same
 * destination error dialog, and completion only dismisses the shared progress dialog.
 */
package ph.privivex.nce.signup;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.signup.response.OOBModelResponse;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import rx.Subscriber;

class OobSubscriber extends Subscriber {

    final WelcomeScreenFragment fragment;

    OobSubscriber(WelcomeScreenFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onNext(Object reply) {
        // The observable is raw, so the reply arrives as Object and is cast; a reply of any other
        // type throws ClassCastException here.
        OOBModelResponse response = (OOBModelResponse) reply;
        new StringBuilder("requestGetOOBCode -> onNext -> ").append(response.toString());
        // Replies whose x-function is anything other than GET_OOB_DEST are ignored without a
        // dialog.
        if (response != null && response.xFunction.equals("GET_OOB_DEST")) {
            // A missing fics block or an empty oobDestination leaves no number to text, so only
            // the error dialog is shown and nothing is registered or sent.
            if (response.fics == null || TextUtils.isEmpty(response.fics.oobDestination)) {
                GenericMaterialDialog oobdestinationError = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(38);
                oobdestinationError.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                oobdestinationError.negativeText = VoopeeApplication.getAppContext().getString(2131623983);
                GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(2131624866);
                oobdestinationError.setMessage(VoopeeApplication.getAppContext().getString(2131624865)).show();
            } else {
                Common.getInstance().setOobDestination(response.fics.oobDestination);
                WelcomeScreenFragment fragment = this.fragment;
                fragment.retryCount++;
                String code = WelcomeScreenFragment.oobCode;
                // The receivers are registered on every destination reply. The SMS and sent
                // timeouts and onDestroy unregister them, swallowing the error when they are not
                // registered.
                SignUpActivity.getInstance().registerReceiver(fragment.sentReceiver, new IntentFilter(fragment.sentAction));
                SignUpActivity.getInstance().registerReceiver(fragment.deliveredReceiver, new IntentFilter(fragment.deliveredAction));
                // Both PendingIntents use request code 0 but differ in action, so they stay
                // distinct and each fires its own receiver.
                PendingIntent broadcast = PendingIntent.getBroadcast(SignUpActivity.getInstance(), 0, new Intent(fragment.sentAction), 0);
                PendingIntent broadcast1 = PendingIntent.getBroadcast(SignUpActivity.getInstance(), 0, new Intent(fragment.deliveredAction), 0);
                new StringBuilder("Sending OOB message '").append(code).append("' to ").append(Common.getInstance().getOobDestination());
                // The previous countdown is cancelled first, so only the new SMS timeout can fire.
                if (WelcomeScreenFragment.timeoutTimer != null) {
                    WelcomeScreenFragment.timeoutTimer.cancel();
                }
                (WelcomeScreenFragment.timeoutTimer = new SmsTimeoutTimer(fragment, code)).start();

                SmsManager manager = SmsManager.getDefault();
                try {
                    // A null service-center address uses the default one. The SMS body is the bare
                    // code, and the send and delivery results come back through the two
                    // PendingIntents.
                    manager.sendTextMessage(Common.getInstance().getOobDestination(), null, code, broadcast, broadcast1);
                    Bundle bundle = new Bundle();
                    bundle.putString("oob_code", code);
                    bundle.putString("destination_number", Common.getInstance().getOobDestination());
                    SignUpActivity.getInstance().analytics.logEvent("oob_init", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().showContent();
                    }

                    WelcomeScreenFragment.cancelOobRequest();
                    fragment.dismissPopUp();
                    GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                    generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                    generalerror.negativeText = "";
                    GenericMaterialDialog.title = "";
                    generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 023]").show();

                    Bundle bundle = new Bundle();
                    bundle.putString("oob_code", code);
                    bundle.putString("destination_number", Common.getInstance().getOobDestination());
                    bundle.putString("oob_error", SignUpActivity.getInstance().getString(2131624117));
                    SignUpActivity.getInstance().analytics.logEvent("oob_fail_023", bundle);
                }

            }
        }
    }

    /**
     * Completion only hides the progress dialog; the running timer is not cancelled and shows the
     * dialog again on its next tick while the fragment is started.
     */
    @Override
    public void onCompleted() {
        if (WelcomeScreenFragment.progressDialog != null) {
            WelcomeScreenFragment.progressDialog.dismiss();
        }
    }

    /**
     * Network and parse failures share the missing-destination dialog, so the user sees one
     * message for both. No counters are reset here.
     */
    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        new StringBuilder("onError -> ").append(e.getMessage());
        if (WelcomeScreenFragment.progressDialog != null) {
            WelcomeScreenFragment.progressDialog.dismiss();
        }
        GenericMaterialDialog oobdestinationError = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(38);
        oobdestinationError.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
        oobdestinationError.negativeText = VoopeeApplication.getAppContext().getString(2131623983);
        GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(2131624866);
        oobdestinationError.setMessage(VoopeeApplication.getAppContext().getString(2131624865)).show();
    }
}
