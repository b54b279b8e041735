/*
 * Shows the greeting and voicemail on/off switches along with the active greeting name. When the
 * shared GreetingVoicemail from Common has a greeting value, onActivityCreated turns its "1"/other
 * flags into "true"/"false" strings. It caches them in preferences as "greeting;voicemail",
 * records the active name and update time, and aligns the greetings table. Otherwise it falls back
 * to the cached preferences. The static pendingSettings and restoreSettings carry unsaved switch
 * states across a trip to the greetings list. Each switch click is pushed on a background thread
 * when the device is online and registered; otherwise the switches revert.
 */
package ph.privivex.nce.more;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.GreetingVoicemail;

public class GreetingVoicemailFragment extends OptimizedFragment implements View.OnClickListener {


    /**
     * When true and pendingSettings holds "a;b", the next onActivityCreated uses those states
     * instead of the server or cached ones, then clears both.
     */
    public static boolean restoreSettings = false;
    SwitchCompat greetingSwitch, voicemailSwitch;

    TextView summaryView;
    /**
     * Holds "true" or "false" and is parsed with Boolean.parseBoolean, so any other text shows as
     * off.
     */
    String greetingEnabled;

    String voicemailEnabled;

    /**
     * Text for the summary view; empty values become Constants.labelAA before display.
     */
    String activeName = "";
    private Button okButton, cancelButton;


    private RelativeLayout rootLayout;
    private RelativeLayout greetingLayout;

    private LinearLayout settingsLayout;

    private TextView greetingLabel;
    private TextView voicemailLabel;
    private LinearLayout contentLayout;
    private ToolbarManager toolbarManager;


    GreetingsManager greetingsManager;

    GreetingVoicemail greetingVoicemail;

    private String logTag = GreetingVoicemailFragment.class.getSimpleName();
    /**
     * Server update time as text, "0" when absent. It is passed to Long.valueOf, which throws
     * NumberFormatException for anything but a whole number.
     */
    private String updatedTime;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_greetings_voicemail, parent, false);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        toolbarManager = new ToolbarManager();

        greetingsManager = GreetingsManager.getInstance();



        settingsLayout = (LinearLayout) getView().findViewById(R.id.layout_lines_main);
        rootLayout = (RelativeLayout) getView().findViewById(R.id.detailRoot);

        greetingLayout = (RelativeLayout) getView().findViewById(R.id.greeting_layout);


        greetingSwitch = (SwitchCompat) getView().findViewById(R.id.user_greeting_switch);
        voicemailSwitch = (SwitchCompat) getView().findViewById(R.id.user_voicemail_switch);
        cancelButton = (Button) getView().findViewById(R.id.button_cancel);

        okButton = (Button) getView().findViewById(R.id.button_save);

        summaryView = (TextView) getView().findViewById(R.id.greeting_summary);

        greetingLabel = (TextView) getView().findViewById(R.id.greeting_text);
        voicemailLabel = (TextView) getView().findViewById(R.id.voicemail_text);
        contentLayout = (LinearLayout)getView().findViewById(R.id.content_layout);



        contentLayout.setGravity(Gravity.CENTER);

        cancelButton.setGravity(Gravity.CENTER);


        greetingLabel.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));

        voicemailLabel.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));



        settingsLayout.setOnClickListener(this);
        settingsLayout.setVisibility(View.GONE);

        rootLayout.setOnClickListener(this);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        greetingSwitch.setOnClickListener(this);
        voicemailSwitch.setOnClickListener(this);

        greetingVoicemail = Common.getInstance().getGreetingVoicemail();

        if (greetingVoicemail != null && greetingVoicemail.getGreeting() != null) {
            // Server "1" maps to "true"; any other value maps to "false".
            greetingEnabled = greetingVoicemail.getGreeting().equals("1") ? "true" : "false";

            voicemailEnabled = greetingVoicemail.getVoicemail().equals("1") ? "true" : "false";


            activeName = greetingVoicemail.getActiveName() != null ? greetingVoicemail.getActiveName() : Constants.labelAA;

            updatedTime = greetingVoicemail.getUpdated() != null ? greetingVoicemail.getUpdated() : "0";

            // This "true;false"-style cache is the fallback when the server object is missing and
            // the baseline that switch clicks compare against.
            Prefs.putString2( "GreetingVoicemailSettings", greetingEnabled + ";" + voicemailEnabled);


            int count = GreetingsTable.getCount();

            // Seeded only when no update time is stored yet and the table is empty. For example, a
            // first run with updatedTime "1700" stores 1700, and later runs keep that value.
            if ( Prefs.getLong2("GreetingUpdate", 0)==0 && count == 0) {
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putLong2("GreetingUpdate", Long.valueOf(updatedTime));
            }



            // Covers a server object that returns an empty, non-null active name.
            if (activeName.equals("")) activeName = Constants.labelAA;


            Prefs.putString2( "GreetingVoicemailView", activeName);


            // The table is corrected only when its active greeting is non-empty and differs; an
            // empty table value is left as is.
            if (!GreetingsTable.getActiveGreeting().equals(activeName) && !GreetingsTable.getActiveGreeting().equals(""))
                GreetingsTable.setActiveGreeting(activeName);



            new StringBuilder().append("Updated :: ").append(updatedTime);




            new StringBuilder().append("Updated before :: ").append(Prefs.getLong2("GreetingUpdate", 0));



        } else {
            // No usable server data, so the last cached states and name are shown instead.
            SnackBarManager.show(settingsLayout, R.string.incompatible_server);



            // Defaults to both switches on when nothing is cached.
            String setting = Prefs.getString2( "GreetingVoicemailSettings", "true;true");

            String[] temp = setting.split(";");

            greetingEnabled = temp[0];
            voicemailEnabled = temp[1];


            activeName = Prefs.getString2( "GreetingVoicemailView", Constants.labelAA);

        }
        new StringBuilder("setting : ").append(greetingEnabled).append(";").append(voicemailEnabled).append(";").append(activeName);

        // switch states kept from before the greeting list was opened
        if (restoreSettings && !pendingSettings.equals("")
                && pendingSettings.contains(";")) {

            // The first part becomes the greeting state and the second the voicemail state,
            // matching the order written in onClick.
            String[] temp = pendingSettings.split(";");

            greetingEnabled = temp[0];
            voicemailEnabled = temp[1];

            restoreSettings = false;
            pendingSettings = "";
        }

        // Set after layout. setChecked does not fire the click listeners registered above, so
        // restoring states sends no update.
        greetingLayout.post(new Runnable() {
            @Override
            public void run() {
                greetingSwitch.setChecked(Boolean.parseBoolean(greetingEnabled));
                voicemailSwitch.setChecked(Boolean.parseBoolean(voicemailEnabled));
                summaryView.setText(activeName);
            }
        });
    }


    /**
     * Snapshot such as "true;false", taken when the greetings list is opened from rootLayout and
     * emptied by OK or cancel.
     */
    public static String pendingSettings = "";


    @Override
    public void onClick(View v) {
        if (v == settingsLayout) {
            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moreManager != null) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.showView("GreetingVoicemailView");
            }
        } else if (v == okButton) {
            // OK sends nothing because each switch change was already sent when it was clicked.
            HalfPriceAndroidClientActivity.getInstance().moreManager.goBack();
            pendingSettings = "";

        } else if (v == cancelButton) {
            HalfPriceAndroidClientActivity.getInstance().moreManager.goBack();
            pendingSettings = "";
        } else if (v == rootLayout) {
            toolbarManager.setMode(24);
            HalfPriceAndroidClientActivity.getInstance().moreManager.showGreetings();
            // Only records the states; restoreSettings is not set here.
            pendingSettings = greetingSwitch.isChecked() + ";" + voicemailSwitch.isChecked();
        } else if (v == greetingSwitch || v == voicemailSwitch) {

            // A switch toggles before its click listener runs, so these are the new states.
            final boolean greeting = greetingSwitch.isChecked();
            final boolean voicemail = voicemailSwitch.isChecked();

            String newSetting = greeting + ";" + voicemail;

            // An unchanged pair such as "true;true" against a cached "true;true" does nothing. The
            // "false;false" default applies only when nothing is cached.
            if ( !Prefs.getString2( "GreetingVoicemailSettings", "false;false").equals(newSetting)) {

                if (ph.privivex.commons.util.net.NetworkUtils
                        .isNetworkAvailable(VoopeeApplication.getAppContext())
                        && Utils.isRegistered(SipManager
                        .getInstance()
                        .getHalfPriceService().getSipState()))

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-read on the worker thread; a fresh object is created if Common
                            // holds none.
                            greetingVoicemail = Common.getInstance().getGreetingVoicemail();
                            if (greetingVoicemail == null) {
                                greetingVoicemail = new GreetingVoicemail();
                            }

                            greetingVoicemail.setGreeting(greeting ? "1" : "0");
                            greetingVoicemail.setVoicemail(voicemail ? "1" : "0");

                            Common.getInstance().setGreetingVoicemail(greetingVoicemail);

                            // The cache is written before updateSettings is called, so the next
                            // click compares against these states.
                            Prefs.putString2( "GreetingVoicemailSettings", greeting + ";" + voicemail);

                            // The flags are sent as "1" for on and "0" for off.
                            greetingsManager.updateSettings("", GreetingsManager.TYPE_SETTINGS, "", greeting ? "1" : "0", voicemail ? "1" : "0");

                        }
                    }).start();
                else {
                    // The switches go back to the last stored states, not to the last toggled state.
                    String[] stored = Prefs.getString2( "GreetingVoicemailSettings", greetingEnabled + ";" + voicemailEnabled).split(";");
                    // The fallback default is the states loaded in onActivityCreated.
                    greetingSwitch.setChecked(Boolean.parseBoolean(stored[0]));
                    voicemailSwitch.setChecked(Boolean.parseBoolean(stored[1]));

                    // Tells the user the change was not sent.
                    SnackBarManager.show(settingsLayout, R.string.nce_greeting_update_failed);
                }
            }
        }
    }


}
