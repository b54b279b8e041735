/*
 * Lets the user rename a voicemail greeting in a dialog. The public fields greetingPath and
 * originalName must be assigned before the dialog is shown, because onCreateView and onClick read
 * them. On save, the trimmed name must be non-empty and the device must be online and
 * SIP-registered. A background thread then updates the stored active name if the renamed greeting
 * was the active one. It closes the dialog and refreshes the greetings list on the UI thread, and
 * sends the rename through GreetingsManager if the name changed.
 */
package ph.privivex.nce.more;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.GreetingVoicemail;

public class GreetingEdit extends OptimizedDialogFragment implements View.OnClickListener {

    /**
     * Passed unchanged to renameGreeting; nothing else in this dialog reads it.
     */
    public String greetingPath;
    /**
     * Prefills the edit box and is compared with both the new name and the stored active name. The
     * file name sent is this plus ".m4a", so "Hello" is sent as "Hello.m4a".
     */
    public String originalName;
    private Button cancelButton;
    EditText nameEdit;
    private Button saveButton;
    TextView titleView;


    public static GreetingEdit newInstance() {
        return new GreetingEdit();
    }

    public GreetingEdit() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog. The
        // title feature must be requested before the content view is added.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_greeting, container, false);

        nameEdit = (EditText) view.findViewById(R.id.editText1);
        saveButton = (Button) view.findViewById(R.id.save_btn);
        cancelButton = (Button) view.findViewById(R.id.cancel_button_pw);
        titleView = (TextView) view.findViewById(R.id.text_title);
        // The shared layout's restore control is hidden because this dialog only edits the name.
        view.findViewById(R.id.restore).setVisibility(View.GONE);
        nameEdit.setVisibility(View.VISIBLE);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Deferred to the view's message queue so the text, focus and keyboard are applied after
        // the view is attached and the fragment has its activity.
        nameEdit.post(new Runnable() {
            @Override
            public void run() {
                nameEdit.setText(originalName);
                nameEdit.requestFocus();
                // Puts the caret after the last character, e.g. position 5 for "Hello".
                nameEdit.setSelection(nameEdit.getText().length());
                titleView.setText(R.string.nce_record_voicemail_greeting);
                Common.getInstance();
                Common.showKeyboard(getActivity());
            }
        });
        return view;
    }



    @Override
    public void onClick(View v) {
        Common.getInstance();
        // Runs for every click, so cancel also closes the keyboard.
        Common.hideKeyboard(getActivity());
        if (v == saveButton) {

            // Trimmed, so "  Hi " saves as "Hi". A name made only of spaces becomes empty and is
            // rejected below.
            final String newName = nameEdit.getText().toString().trim();
            if (newName.isEmpty()) {
                SnackBarManager.show(nameEdit, R.string.nce_greeting_update_failed);
                return;
            }
            // Captured on the UI thread because the worker dismisses the fragment, and a detached
            // fragment's getActivity() returns null.
            final Activity activity = getActivity();


            // Both connectivity and SIP registration are required; otherwise nothing is changed
            // and only the failure snackbar appears.
            if (ph.privivex.commons.util.net.NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())
                    && Utils.isRegistered(SipManager
                    .getInstance()
                    .getHalfPriceService().getSipState())) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String isActiveGtName = Prefs.getString2("GreetingVoicemailView", Constants.labelAA);


                        // the renamed greeting is the active one, so the active name follows it
                        if (isActiveGtName.equals(originalName) && !newName.equals(originalName)) {
                            HalfPriceAndroidClientActivity.getInstance();
                            // The new active name goes to preferences, the shared
                            // GreetingVoicemail object and the greetings table, so each reader
                            // sees the same value.
                            Prefs.putString2("GreetingVoicemailView", newName);

                            GreetingVoicemail grtVoicemail = Common.getInstance().getGreetingVoicemail();
                            grtVoicemail.setActiveName(newName);
                            Common.getInstance().setGreetingVoicemail(grtVoicemail);

                            GreetingsTable.setActiveGreeting(newName);


                        }

                        // Dismissing and refreshing touch views, so they are posted to the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The isAdded check skips dismiss for a fragment that has already
                                // been removed.
                                if (isAdded())
                                    dismiss();
                                // The list is refreshed only while the greetings screen is up.
                                if (HalfPriceAndroidClientActivity
                                        .getInstance().moreManager.greetingsView != null
                                        && HalfPriceAndroidClientActivity
                                        .getInstance().moreManager.greetingsView.isAdded())
                                    HalfPriceAndroidClientActivity
                                            .getInstance().moreManager.greetingsView
                                            .loadGreetings(true);
                            }
                        });


                        // An unchanged name, e.g. "Hello" saved as "Hello", sends no rename, but
                        // the dialog still closes and the list still refreshes.
                        if (!newName.equals(originalName))
                            GreetingsManager.getInstance().renameGreeting(
                                    originalName + ".m4a",
                                    newName,
                                    GreetingsManager.TYPE_RENAME,
                                    greetingPath);
                    }
                }).start();
            } else {
                SnackBarManager.show(nameEdit, R.string.nce_greeting_update_failed);
            }
        } else if (v == cancelButton) {
            // Cancel discards the typed name without storing anything.
            dismiss();
        }

    }

}
