/*
 * Drives a settings panel of eighteen radio groups, arranged as first, next and last choices for
 * six kinds of setting (outgoing and incoming call, SMS and MMS), plus a call-forwarding switch.
 * setViewMode loads values into six int arrays and checks the matching buttons. The values come
 * either from the shared Common singleton (mode 0) or from one country's row in
 * CountryExceptionsTable (mode 1). Group listeners then keep the three slots of each kind distinct
 * and rebuild the text summaries. saveSettings reads the checked buttons back on a worker thread,
 * stores them, applies forwarding and sends the settings through HalfPriceService. Callers must
 * set countryIso before setViewMode(1), and must call setViewMode before saveSettings so that the
 * compared strings and exceptionCountryIso are loaded.
 */
package ph.privivex.nce.more.minimize;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.callforward.CallForwardListener;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MinimizeAbroad;

/**
 * One instance plays three listener roles, so the two onCheckedChanged overloads are told apart
 * only by parameter type. The CompoundButton one runs for next and last option buttons, and the
 * RadioGroup one runs for all eighteen groups.
 */
public class AbroadSettings implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {
    private static final String logTag = AbroadSettings.class.getSimpleName();
    /**
     * Incoming strings in the form Opt1=a;Opt2=b;Opt3=c, built by storeDefaultSettings from the
     * exception groups. saveSettings compares each one with its saved* counterpart to decide
     * whether to send it.
     */
    private String newCallSetting;
    private String newSmsSetting;
    private String newMmsSetting;
    /**
     * Outgoing strings of the same form, built from the call, SMS and MMS groups and compared
     * against the previous* fields.
     */
    private String callSettingString;
    private String smsSettingString;
    private String mmsSettingString;
    /**
     * Incoming strings read from Common.getIncomingAbroadSettings during setViewMode(0). They stay
     * as loaded until the next mode-0 load, so repeated saves compare against load-time values,
     * and null or empty forces a send.
     */
    private String savedCallSetting;
    private String savedSmsSetting;
    private String savedMmsSetting;
    /**
     * Outgoing counterparts read from Common.getOutgoingAbroadSettings in setViewMode(0), with the
     * same null-or-empty rule in saveSettings.
     */
    private String previousCallSetting;
    private String previousSmsSetting;
    private String previousMmsSetting;

    /**
     * Forwarding state loaded by setViewMode, from Common in mode 0 or from column 4 of the
     * country row in mode 1. It is pushed into forwardSwitch at the end of that method.
     */
    private boolean forwardingEnabled;
    /**
     * ISO code read from the loaded country row in mode 1, and the code attached to every
     * exception object that saveSettings sends.
     */
    private String exceptionCountryIso;
    /**
     * Set by the caller before setViewMode(1) to choose the row to load. setViewMode(0) resets it
     * to null, which applyCallForwarding treats as the default, non-country case.
     */
    public String countryIso;

    // set when a second click on the checked option of a group should clear that group
    boolean skipCallNextClick = false;
    /**
     * Each flag is disarmed by any check change of a next or last button and armed by onClick or
     * updateSkipFlags. Only next and last groups have flags, because only their buttons carry
     * click listeners.
     */
    boolean skipCallLastClick = false;
    boolean skipExceptionCallNextClick = false;
    boolean skipExceptionCallLastClick = false;
    boolean skipSmsNextClick = false;
    boolean skipSmsLastClick = false;
    boolean skipExceptionSmsNextClick = false;
    boolean skipExceptionSmsLastClick = false;
    boolean skipMmsNextClick = false;
    boolean skipMmsLastClick = false;
    boolean skipExceptionMmsNextClick = false;
    boolean skipExceptionMmsLastClick = false;

    /**
     * 0 selects the default settings path and 1 the exception-country path. It decides what
     * setViewMode loads, what saveSettings stores and sends, and which view the divert_calls row
     * opens.
     */
    private int viewMode = 0;

	private HalfPriceAndroidClientActivity activity;
	/**
	 * Supplies the title view that mode 1 writes the country name into, and the panel switching
	 * that saveSettings triggers.
	 */
	private WhenImAbroadTemp host;

	// the arrays holds the set choice descending the priority order
    // index 0 holds the "First to try" selection
    // index 1 holds the "Next to try" selection
    // index 2 holds the "Last to try" selection
	private int[] callOptions;
	/**
	 * Each slot holds 1, 2 or 3 for the chosen option, or 0 for an empty next or last slot. The
	 * same first, next, last layout applies to all six arrays, and in mode 1 they map one to one
	 * onto table columns 5 to 22.
	 */
	private int[] smsOptions;
	private int[] exceptionCallOptions;
	private int[] exceptionSmsOptions;
    private int[] mmsOptions;
    private int[] exceptionMmsOptions;

    /**
     * Changed only through taps (onClick) or setViewMode. Its checked state is what
     * storeDefaultSettings and storeExceptionSettings pass to applyCallForwarding.
     */
    private SwitchCompat forwardSwitch;
    /**
     * Tapping this row navigates to another view chosen by viewMode.
     */
    private LinearLayout abroadLayout;

    /**
     * Each group's children must be in the order option 1, option 2, option 3.
     * checkRemainingOption and checkOptionAvoidingConflict check buttons by child index (value
     * minus one).
     */
    private RadioGroup callFirstGroup;
    private RadioGroup callNextGroup;
    private RadioGroup callLastGroup;
    private RadioGroup exceptionCallFirstGroup;
    private RadioGroup exceptionCallNextGroup;
    private RadioGroup exceptionCallLastGroup;

    private RadioGroup smsFirstGroup;
    private RadioGroup smsNextGroup;
    private RadioGroup smsLastGroup;
    private RadioGroup exceptionSmsFirstGroup;
    private RadioGroup exceptionSmsNextGroup;
    private RadioGroup exceptionSmsLastGroup;

    private RadioGroup mmsFirstGroup;
    private RadioGroup mmsNextGroup;
    private RadioGroup mmsLastGroup;
    private RadioGroup exceptionMmsFirstGroup;
    private RadioGroup exceptionMmsNextGroup;
    private RadioGroup exceptionMmsLastGroup;

    // Voice call Radio Buttons
    private RadioButton callFirstOption1;
    private RadioButton callFirstOption2;
    private RadioButton callFirstOption3;
    private RadioButton callNextOption1;
    private RadioButton callNextOption2;
    private RadioButton callNextOption3;
    private RadioButton callLastOption1;
    private RadioButton callLastOption2;
    private RadioButton callLastOption3;
    private RadioButton exceptionCallFirstOption1;
    private RadioButton exceptionCallFirstOption2;
    private RadioButton exceptionCallFirstOption3;
    private RadioButton exceptionCallNextOption1;
    private RadioButton exceptionCallNextOption2;
    private RadioButton exceptionCallNextOption3;
    private RadioButton exceptionCallLastOption1;
    private RadioButton exceptionCallLastOption2;
    private RadioButton exceptionCallLastOption3;

    // SMS Radio Buttons
    private RadioButton smsFirstOption1;
    private RadioButton smsFirstOption2;
    private RadioButton smsFirstOption3;
    private RadioButton smsNextOption1;
    private RadioButton smsNextOption2;
    private RadioButton smsNextOption3;
    private RadioButton smsLastOption1;
    private RadioButton smsLastOption2;
    private RadioButton smsLastOption3;
    private RadioButton exceptionSmsFirstOption1;
    private RadioButton exceptionSmsFirstOption2;
    private RadioButton exceptionSmsFirstOption3;
    private RadioButton exceptionSmsNextOption1;
    private RadioButton exceptionSmsNextOption2;
    private RadioButton exceptionSmsNextOption3;
    private RadioButton exceptionSmsLastOption1;
    private RadioButton exceptionSmsLastOption2;
    private RadioButton exceptionSmsLastOption3;

    private RadioButton mmsFirstOption1;
    private RadioButton mmsFirstOption2;
    private RadioButton mmsFirstOption3;
    private RadioButton mmsNextOption1;
    private RadioButton mmsNextOption2;
    private RadioButton mmsNextOption3;
    private RadioButton mmsLastOption1;
    private RadioButton mmsLastOption2;
    private RadioButton mmsLastOption3;
    private RadioButton exceptionMmsFirstOption1;
    private RadioButton exceptionMmsFirstOption2;
    private RadioButton exceptionMmsFirstOption3;
    private RadioButton exceptionMmsNextOption1;
    private RadioButton exceptionMmsNextOption2;
    private RadioButton exceptionMmsNextOption3;
    private RadioButton exceptionMmsLastOption1;
    private RadioButton exceptionMmsLastOption2;
    private RadioButton exceptionMmsLastOption3;


    /**
     * Rewritten by updateSummaries after every group change and after each load.
     */
    private TextView callSummary;
    private TextView exceptionCallSummary;
    private TextView smsSummary;
    private TextView exceptionSmsSummary;
    private TextView mmsSummary;
    private TextView exceptionMmsSummary;

    private TelephonyManager telephonyManager;
    /**
     * Registered with the telephony manager for call-forwarding indicator updates. The same
     * instance is handed to CallForwardUtility.applyForwarding, which applies forwarding.
     */
    private CallForwardListener callForwardListener;

	/**
	 * Looks up every view inside v, so v must contain all the ids used below; findViewById returns
	 * null for a missing id, and the later calls would then throw. It also wires every listener
	 * and registers for forwarding indicator updates. The option arrays start as zeros, which
	 * means nothing is chosen until setViewMode loads values.
	 */
	public AbroadSettings(HalfPriceAndroidClientActivity activity, WhenImAbroadTemp host, LinearLayout v) {
		this.activity = activity;
		this.host = host;
		// Three slots per kind: index 0 first, 1 next, 2 last.
		callOptions = new int[3];
		smsOptions = new int[3];
		exceptionCallOptions = new int[3];
		exceptionSmsOptions = new int[3];
        mmsOptions = new int[3];
        exceptionMmsOptions = new int[3];

        forwardSwitch = (SwitchCompat) v.findViewById(R.id.divert_calls_switch);
        abroadLayout = (LinearLayout) v.findViewById(R.id.divert_calls);
        abroadLayout.setOnClickListener(this);
        // These group ids are what onCheckedChanged switches on and what the resolve methods
        // receive as groupId.
        callFirstGroup = (RadioGroup)v.findViewById(R.id.callFirst);
        callNextGroup = (RadioGroup)v.findViewById(R.id.callNext);
        callLastGroup = (RadioGroup)v.findViewById(R.id.callLast);
        exceptionCallFirstGroup = (RadioGroup)v.findViewById(R.id.exceptionCallFirst);
        exceptionCallNextGroup = (RadioGroup)v.findViewById(R.id.exceptionCallNext);
        exceptionCallLastGroup= (RadioGroup)v.findViewById(R.id.exceptionCallLast);
        smsFirstGroup = (RadioGroup)v.findViewById(R.id.smsFirst);
        smsNextGroup = (RadioGroup)v.findViewById(R.id.smsNext);
        smsLastGroup = (RadioGroup)v.findViewById(R.id.smsLast);
        exceptionSmsFirstGroup= (RadioGroup)v.findViewById(R.id.exceptionSmsFirst);
        exceptionSmsNextGroup= (RadioGroup)v.findViewById(R.id.exceptionSmsNext);
        exceptionSmsLastGroup= (RadioGroup)v.findViewById(R.id.exceptionSmsLast);
        mmsFirstGroup = (RadioGroup)v.findViewById(R.id.mmsFirst);
        mmsNextGroup = (RadioGroup)v.findViewById(R.id.mmsNext);
        mmsLastGroup = (RadioGroup)v.findViewById(R.id.mmsLast);
        exceptionMmsFirstGroup= (RadioGroup)v.findViewById(R.id.exceptionMmsFirst);
        exceptionMmsNextGroup= (RadioGroup)v.findViewById(R.id.exceptionMmsNext);
        exceptionMmsLastGroup= (RadioGroup)v.findViewById(R.id.exceptionMmsLast);

        // Each button id maps to an option number by its suffix; the store, resolve and summary
        // switches rely on that mapping.
        callFirstOption1 = (RadioButton)v.findViewById(R.id.callFirstOption1);
        callFirstOption2 = (RadioButton)v.findViewById(R.id.callFirstOption2);
        callFirstOption3 = (RadioButton)v.findViewById(R.id.callFirstOption3);
        callNextOption1 = (RadioButton)v.findViewById(R.id.callNextOption1);
        callNextOption2 = (RadioButton)v.findViewById(R.id.callNextOption2);
        callNextOption3 = (RadioButton)v.findViewById(R.id.callNextOption3);
        callLastOption1 = (RadioButton)v.findViewById(R.id.callLastOption1);
        callLastOption2 = (RadioButton)v.findViewById(R.id.callLastOption2);
        callLastOption3 = (RadioButton)v.findViewById(R.id.callLastOption3);
        exceptionCallFirstOption1 = (RadioButton)v.findViewById(R.id.exceptionCallFirstOption1);
        exceptionCallFirstOption2 = (RadioButton)v.findViewById(R.id.exceptionCallFirstOption2);
        exceptionCallFirstOption3 = (RadioButton)v.findViewById(R.id.exceptionCallFirstOption3);
        exceptionCallNextOption1 = (RadioButton)v.findViewById(R.id.exceptionCallNextOption1);
        exceptionCallNextOption2 = (RadioButton)v.findViewById(R.id.exceptionCallNextOption2);
        exceptionCallNextOption3 = (RadioButton)v.findViewById(R.id.exceptionCallNextOption3);
        exceptionCallLastOption1 = (RadioButton)v.findViewById(R.id.exceptionCallLastOption1);
        exceptionCallLastOption2 = (RadioButton)v.findViewById(R.id.exceptionCallLastOption2);
        exceptionCallLastOption3 = (RadioButton)v.findViewById(R.id.exceptionCallLastOption3);

        smsFirstOption1 = (RadioButton)v.findViewById(R.id.smsFirstOption1);
        smsFirstOption2 = (RadioButton)v.findViewById(R.id.smsFirstOption2);
        smsFirstOption3 = (RadioButton)v.findViewById(R.id.smsFirstOption3);
        smsNextOption1 = (RadioButton)v.findViewById(R.id.smsNextOption1);
        smsNextOption2 = (RadioButton)v.findViewById(R.id.smsNextOption2);
        smsNextOption3 = (RadioButton)v.findViewById(R.id.smsNextOption3);
        smsLastOption1 = (RadioButton)v.findViewById(R.id.smsLastOption1);
        smsLastOption2 = (RadioButton)v.findViewById(R.id.smsLastOption2);
        smsLastOption3 = (RadioButton)v.findViewById(R.id.smsLastOption3);
        exceptionSmsFirstOption1 = (RadioButton)v.findViewById(R.id.exceptionSmsFirstOption1);
        exceptionSmsFirstOption2 = (RadioButton)v.findViewById(R.id.exceptionSmsFirstOption2);
        exceptionSmsFirstOption3 = (RadioButton)v.findViewById(R.id.exceptionSmsFirstOption3);
        exceptionSmsNextOption1 = (RadioButton)v.findViewById(R.id.exceptionSmsNextOption1);
        exceptionSmsNextOption2 = (RadioButton)v.findViewById(R.id.exceptionSmsNextOption2);
        exceptionSmsNextOption3 = (RadioButton)v.findViewById(R.id.exceptionSmsNextOption3);
        exceptionSmsLastOption1 = (RadioButton)v.findViewById(R.id.exceptionSmsLastOption1);
        exceptionSmsLastOption2 = (RadioButton)v.findViewById(R.id.exceptionSmsLastOption2);
        exceptionSmsLastOption3 = (RadioButton)v.findViewById(R.id.exceptionSmsLastOption3);

        mmsFirstOption1 = (RadioButton)v.findViewById(R.id.mmsFirstOption1);
        mmsFirstOption2 = (RadioButton)v.findViewById(R.id.mmsFirstOption2);
        mmsFirstOption3 = (RadioButton)v.findViewById(R.id.mmsFirstOption3);
        mmsNextOption1 = (RadioButton)v.findViewById(R.id.mmsNextOption1);
        mmsNextOption2 = (RadioButton)v.findViewById(R.id.mmsNextOption2);
        mmsNextOption3 = (RadioButton)v.findViewById(R.id.mmsNextOption3);
        mmsLastOption1 = (RadioButton)v.findViewById(R.id.mmsLastOption1);
        mmsLastOption2 = (RadioButton)v.findViewById(R.id.mmsLastOption2);
        mmsLastOption3 = (RadioButton)v.findViewById(R.id.mmsLastOption3);
        exceptionMmsFirstOption1 = (RadioButton)v.findViewById(R.id.exceptionMmsFirstOption1);
        exceptionMmsFirstOption2 = (RadioButton)v.findViewById(R.id.exceptionMmsFirstOption2);
        exceptionMmsFirstOption3 = (RadioButton)v.findViewById(R.id.exceptionMmsFirstOption3);
        exceptionMmsNextOption1 = (RadioButton)v.findViewById(R.id.exceptionMmsNextOption1);
        exceptionMmsNextOption2 = (RadioButton)v.findViewById(R.id.exceptionMmsNextOption2);
        exceptionMmsNextOption3 = (RadioButton)v.findViewById(R.id.exceptionMmsNextOption3);
        exceptionMmsLastOption1 = (RadioButton)v.findViewById(R.id.exceptionMmsLastOption1);
        exceptionMmsLastOption2 = (RadioButton)v.findViewById(R.id.exceptionMmsLastOption2);
        exceptionMmsLastOption3 = (RadioButton)v.findViewById(R.id.exceptionMmsLastOption3);

        // Disabled buttons cannot be tapped but can still be checked from code, which setViewMode
        // and the conflict helpers do. After this block users can pick only options 1 or 2 in
        // first and next groups, and only option 3 in last groups. Incoming MMS last is the
        // exception, with all three options off. setOptionEnabled later toggles incoming call last
        // option 3.
        callFirstOption3.setEnabled(false);
        callNextOption3.setEnabled(false);
        callLastOption2.setEnabled(false);
        callLastOption1.setEnabled(false);
        smsFirstOption3.setEnabled(false);
        smsNextOption3.setEnabled(false);
        smsLastOption2.setEnabled(false);
        smsLastOption1.setEnabled(false);
        mmsFirstOption3.setEnabled(false);
        mmsNextOption3.setEnabled(false);
        mmsLastOption2.setEnabled(false);
        mmsLastOption1.setEnabled(false);
        exceptionCallFirstOption3.setEnabled(false);
        exceptionCallNextOption3.setEnabled(false);
        exceptionCallLastOption2.setEnabled(false);
        exceptionCallLastOption1.setEnabled(false);
        exceptionSmsFirstOption3.setEnabled(false);
        exceptionSmsNextOption3.setEnabled(false);
        exceptionSmsLastOption2.setEnabled(false);
        exceptionSmsLastOption1.setEnabled(false);
        exceptionMmsFirstOption3.setEnabled(false);
        exceptionMmsNextOption3.setEnabled(false);
        exceptionMmsLastOption2.setEnabled(false);
        exceptionMmsLastOption1.setEnabled(false);
        exceptionMmsLastOption3.setEnabled(false);

		// Shows the stored preference right away; setViewMode later overwrites it with its own
		// forwardingEnabled. A click listener is used, so only user taps reach onClick, not
		// setChecked calls from code.
		forwardSwitch.setChecked(Common.getInstance().isForwardingEnabled());
		forwardSwitch.setOnClickListener(this);
        // Only next and last buttons get click listeners. The tap-again-to-clear behaviour in
        // onClick therefore applies only to those groups, and first groups cannot be cleared by
        // tapping.
        callNextOption1.setOnClickListener(this);
        callNextOption2.setOnClickListener(this);
        callNextOption3.setOnClickListener(this);
        callLastOption1.setOnClickListener(this);
        callLastOption2.setOnClickListener(this);
        callLastOption3.setOnClickListener(this);
        exceptionCallNextOption1.setOnClickListener(this);
        exceptionCallNextOption2.setOnClickListener(this);
        exceptionCallNextOption3.setOnClickListener(this);
        exceptionCallLastOption1.setOnClickListener(this);
        exceptionCallLastOption2.setOnClickListener(this);
        exceptionCallLastOption3.setOnClickListener(this);
        smsNextOption1.setOnClickListener(this);
        smsNextOption2.setOnClickListener(this);
        smsNextOption3.setOnClickListener(this);
        smsLastOption1.setOnClickListener(this);
        smsLastOption2.setOnClickListener(this);
        smsLastOption3.setOnClickListener(this);
        exceptionSmsNextOption1.setOnClickListener(this);
        exceptionSmsNextOption2.setOnClickListener(this);
        exceptionSmsNextOption3.setOnClickListener(this);
        exceptionSmsLastOption1.setOnClickListener(this);
        exceptionSmsLastOption2.setOnClickListener(this);
        exceptionSmsLastOption3.setOnClickListener(this);
        mmsNextOption1.setOnClickListener(this);
        mmsNextOption2.setOnClickListener(this);
        mmsNextOption3.setOnClickListener(this);
        mmsLastOption1.setOnClickListener(this);
        mmsLastOption2.setOnClickListener(this);
        mmsLastOption3.setOnClickListener(this);
        exceptionMmsNextOption1.setOnClickListener(this);
        exceptionMmsNextOption2.setOnClickListener(this);
        exceptionMmsNextOption3.setOnClickListener(this);
        exceptionMmsLastOption1.setOnClickListener(this);
        exceptionMmsLastOption2.setOnClickListener(this);
        exceptionMmsLastOption3.setOnClickListener(this);

        // These per-button listeners disarm every skip flag whenever a next or last button changes
        // state, whether from a tap or from code. Android checks a tapped button before delivering
        // the click, so a tap that chooses a new option arms its group instead of clearing it.
        callNextOption1.setOnCheckedChangeListener(this);
        callNextOption2.setOnCheckedChangeListener(this);
        callNextOption3.setOnCheckedChangeListener(this);
        callLastOption1.setOnCheckedChangeListener(this);
        callLastOption2.setOnCheckedChangeListener(this);
        callLastOption3.setOnCheckedChangeListener(this);
        exceptionCallNextOption1.setOnCheckedChangeListener(this);
        exceptionCallNextOption2.setOnCheckedChangeListener(this);
        exceptionCallNextOption3.setOnCheckedChangeListener(this);
        exceptionCallLastOption1.setOnCheckedChangeListener(this);
        exceptionCallLastOption2.setOnCheckedChangeListener(this);
        exceptionCallLastOption3.setOnCheckedChangeListener(this);
        smsNextOption1.setOnCheckedChangeListener(this);
        smsNextOption2.setOnCheckedChangeListener(this);
        smsNextOption3.setOnCheckedChangeListener(this);
        smsLastOption1.setOnCheckedChangeListener(this);
        smsLastOption2.setOnCheckedChangeListener(this);
        smsLastOption3.setOnCheckedChangeListener(this);
        exceptionSmsNextOption1.setOnCheckedChangeListener(this);
        exceptionSmsNextOption2.setOnCheckedChangeListener(this);
        exceptionSmsNextOption3.setOnCheckedChangeListener(this);
        exceptionSmsLastOption1.setOnCheckedChangeListener(this);
        exceptionSmsLastOption2.setOnCheckedChangeListener(this);
        exceptionSmsLastOption3.setOnCheckedChangeListener(this);
        mmsNextOption1.setOnCheckedChangeListener(this);
        mmsNextOption2.setOnCheckedChangeListener(this);
        mmsNextOption3.setOnCheckedChangeListener(this);
        mmsLastOption1.setOnCheckedChangeListener(this);
        mmsLastOption2.setOnCheckedChangeListener(this);
        mmsLastOption3.setOnCheckedChangeListener(this);
        exceptionMmsNextOption1.setOnCheckedChangeListener(this);
        exceptionMmsNextOption2.setOnCheckedChangeListener(this);
        exceptionMmsNextOption3.setOnCheckedChangeListener(this);
        exceptionMmsLastOption1.setOnCheckedChangeListener(this);
        exceptionMmsLastOption2.setOnCheckedChangeListener(this);
        exceptionMmsLastOption3.setOnCheckedChangeListener(this);

        callSummary = (TextView)v.findViewById(R.id.callSummary);
        exceptionCallSummary = (TextView)v.findViewById(R.id.exceptionCallSummary);
        smsSummary = (TextView)v.findViewById(R.id.smsSummary);
        exceptionSmsSummary = (TextView)v.findViewById(R.id.exceptionSmsSummary);
        mmsSummary = (TextView)v.findViewById(R.id.mmsSummary);
        exceptionMmsSummary = (TextView)v.findViewById(R.id.exceptionMmsSummary);
        // Group listeners run conflict resolution and the summary refresh on every change of
        // checked id, including clearCheck and setChecked calls made by this class.
        callFirstGroup.setOnCheckedChangeListener(this);
        callNextGroup.setOnCheckedChangeListener(this);
        callLastGroup.setOnCheckedChangeListener(this);
        exceptionCallFirstGroup.setOnCheckedChangeListener(this);
        exceptionCallNextGroup.setOnCheckedChangeListener(this);
        exceptionCallLastGroup.setOnCheckedChangeListener(this);
        smsFirstGroup.setOnCheckedChangeListener(this);
        smsNextGroup.setOnCheckedChangeListener(this);
        smsLastGroup.setOnCheckedChangeListener(this);
        exceptionSmsFirstGroup.setOnCheckedChangeListener(this);
        exceptionSmsNextGroup.setOnCheckedChangeListener(this);
        exceptionSmsLastGroup.setOnCheckedChangeListener(this);
        mmsFirstGroup.setOnCheckedChangeListener(this);
        mmsNextGroup.setOnCheckedChangeListener(this);
        mmsLastGroup.setOnCheckedChangeListener(this);
        exceptionMmsFirstGroup.setOnCheckedChangeListener(this);
        exceptionMmsNextGroup.setOnCheckedChangeListener(this);
        exceptionMmsLastGroup.setOnCheckedChangeListener(this);

        // Registration uses LISTEN_CALL_FORWARDING_INDICATOR so that callForwardListener receives
        // the network's forwarding indicator.
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        callForwardListener = new CallForwardListener();
        telephonyManager.listen(callForwardListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
	}

	/**
	 * Loads settings for mode 0 (defaults held in Common) or mode 1 (the row named by countryIso)
	 * into the six arrays. It then mirrors them in the buttons, summaries and skip flags. For any
	 * other mode value nothing is loaded, and buttons are checked from whatever the arrays already
	 * hold. It changes views, so it must run on the UI thread.
	 */
	public final void setViewMode(int mode) {
        // clear previous selection of the radiogroups before loading the settings
        callFirstGroup.clearCheck();
        callNextGroup.clearCheck();
        callLastGroup.clearCheck();
        exceptionCallFirstGroup.clearCheck();
        exceptionCallNextGroup.clearCheck();
        exceptionCallLastGroup.clearCheck();
        smsFirstGroup.clearCheck();
        smsNextGroup.clearCheck();
        smsLastGroup.clearCheck();
        exceptionSmsFirstGroup.clearCheck();
        exceptionSmsNextGroup.clearCheck();
        exceptionSmsLastGroup.clearCheck();
        mmsFirstGroup.clearCheck();
        mmsNextGroup.clearCheck();
        mmsLastGroup.clearCheck();
        exceptionMmsFirstGroup.clearCheck();
        exceptionMmsNextGroup.clearCheck();
        exceptionMmsLastGroup.clearCheck();

        // Stored before loading, so later saves and divert_calls taps follow the same mode.
        viewMode = mode;

        switch (viewMode) {
            case 0:  // When Im Abroad Default Mode
                // Default mode. Clearing countryIso here makes applyCallForwarding update the
                // default instead of a country row, and a later setViewMode(1) needs countryIso
                // set again.
                forwardingEnabled = Common.getInstance().isForwardingEnabled();
                countryIso = null;
                // The options are enabled exactly when forwarding is off, but setOptionEnabled
                // touches only incoming call last option 3.
                if (forwardingEnabled) {
                    setOptionEnabled(false);
                } else {
                    setOptionEnabled(true);
                }
                // Each outgoing string, such as Opt1=2;Opt2=1;Opt3=0, is split on ';' and then on
                // '='. The part after '=' becomes the Common value, so this example gives first
                // "2", next "1" and last "0". The string must have at least three ';' parts, each
                // containing '=', which is the form storeDefaultSettings builds. The raw string
                // stays in previous* for the change test in saveSettings.
                if(Common.getInstance().getOutgoingAbroadSettings() != null) {
                    if (Common.getInstance().getOutgoingAbroadSettings().getmCallAb() != null) {
                        previousCallSetting = Common.getInstance().getOutgoingAbroadSettings().getmCallAb();
                        String[] saValues = previousCallSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setOutCallFirst(saFirstVals[1]);
                        Common.getInstance().setOutCallNext(saSecondVals[1]);
                        Common.getInstance().setOutCallLast(saThirdVals[1]);
                    }

                    if (Common.getInstance().getOutgoingAbroadSettings().getmSMSAb() != null) {
                        previousSmsSetting = Common.getInstance().getOutgoingAbroadSettings().getmSMSAb();
                        String[] saValues = previousSmsSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setOutSmsFirst(saFirstVals[1]);
                        Common.getInstance().setOutSmsNext(saSecondVals[1]);
                        Common.getInstance().setOutSmsLast(saThirdVals[1]);
                    }

                    // MMS uses the same three-part form. If any of the three strings is null, that
                    // kind's Common values are left untouched.
                    if (Common.getInstance().getOutgoingAbroadSettings().getmMMSAb() != null) {
                        previousMmsSetting = Common.getInstance().getOutgoingAbroadSettings().getmMMSAb();
                        String[] saValues = previousMmsSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setOutMmsFirst(saFirstVals[1]);
                        Common.getInstance().setOutMmsNext(saSecondVals[1]);
                        Common.getInstance().setOutMmsLast(saThirdVals[1]);
                    }
                }

                // Common values must be numeric text, because Integer.parseInt throws
                // NumberFormatException on null or non-digits. With no outgoing settings object,
                // whatever Common already holds is used.
                callOptions[0] = Integer.parseInt(Common.getInstance().getOutCallFirst());
                callOptions[1] = Integer.parseInt(Common.getInstance().getOutCallNext());
                callOptions[2] = Integer.parseInt(Common.getInstance().getOutCallLast());
                smsOptions[0] = Integer.parseInt(Common.getInstance().getOutSmsFirst());
                smsOptions[1] = Integer.parseInt(Common.getInstance().getOutSmsNext());
                smsOptions[2] = Integer.parseInt(Common.getInstance().getOutSmsLast());
                mmsOptions[0] = Integer.parseInt(Common.getInstance().getOutMmsFirst());
                mmsOptions[1] = Integer.parseInt(Common.getInstance().getOutMmsNext());
                mmsOptions[2] = Integer.parseInt(Common.getInstance().getOutMmsLast());

                // Incoming strings are parsed the same way into the Common "In" values and kept in
                // saved* for the change test.
                if(Common.getInstance().getIncomingAbroadSettings() != null) {

                    if (Common.getInstance().getIncomingAbroadSettings().getmCallAb() != null) {
                        savedCallSetting = Common.getInstance().getIncomingAbroadSettings().getmCallAb();
                        String[] saValues = savedCallSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setInCallFirst(saFirstVals[1]);
                        Common.getInstance().setInCallNext(saSecondVals[1]);
                        Common.getInstance().setInCallLast(saThirdVals[1]);
                    }

                    if (Common.getInstance().getIncomingAbroadSettings().getmSMSAb() != null) {
                        savedSmsSetting = Common.getInstance().getIncomingAbroadSettings().getmSMSAb();
                        String[] saValues = savedSmsSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setInSmsFirst(saFirstVals[1]);
                        Common.getInstance().setInSmsNext(saSecondVals[1]);
                        Common.getInstance().setInSmsLast(saThirdVals[1]);
                    }

                    if (Common.getInstance().getIncomingAbroadSettings().getmMMSAb() != null) {
                        savedMmsSetting = Common.getInstance().getIncomingAbroadSettings().getmMMSAb();
                        String[] saValues = savedMmsSetting.split(";");
                        String[] saFirstVals = saValues[0].split("=");
                        String[] saSecondVals = saValues[1].split("=");
                        String[] saThirdVals = saValues[2].split("=");
                        Common.getInstance().setInMmsFirst(saFirstVals[1]);
                        Common.getInstance().setInMmsNext(saSecondVals[1]);
                        Common.getInstance().setInMmsLast(saThirdVals[1]);
                    }
                }

                // Incoming slots come only from Common, so values parsed just above take effect
                // here.
                exceptionCallOptions[0] = Integer.parseInt(Common.getInstance().getInCallFirst());
                exceptionCallOptions[1] = Integer.parseInt(Common.getInstance().getInCallNext());
                exceptionCallOptions[2] = Integer.parseInt(Common.getInstance().getInCallLast());
                exceptionSmsOptions[0] = Integer.parseInt(Common.getInstance().getInSmsFirst());
                exceptionSmsOptions[1] = Integer.parseInt(Common.getInstance().getInSmsNext());
                exceptionSmsOptions[2] = Integer.parseInt(Common.getInstance().getInSmsLast());
                exceptionMmsOptions[0] = Integer.parseInt(Common.getInstance().getInMmsFirst());
                exceptionMmsOptions[1] = Integer.parseInt(Common.getInstance().getInMmsNext());
                exceptionMmsOptions[2] = Integer.parseInt(Common.getInstance().getInMmsLast());
                break;
            case 1:  // When Im Abroad Exceptions Edit Country Mode
                new StringBuilder("fetchExceptionCountryIso:: ").append(countryIso);
                // Exception-edit mode; countryIso must already name a row. If the cursor is null
                // or empty, the arrays, forwardingEnabled and the title keep their previous
                // values, and the buttons below are checked from those.
                Cursor cursor = CountryExceptionsTable.fetchByCountryIso(countryIso);
                if (cursor != null) {
                    try {
                        // Only the first row is read. Column 1 holds the country name and column 2
                        // the ISO code. Column 4 is the forward flag (non-zero means on). Columns
                        // 5 to 22 hold the eighteen slot values in triples: outgoing call,
                        // outgoing SMS, incoming call, incoming SMS, outgoing MMS, incoming MMS.
                        if (cursor.moveToFirst()) {
                            // Country ISO
                            exceptionCountryIso = cursor.getString(2);
                            // countryIso is replaced with the row's own code, which is what
                            // storeExceptionSettings later passes to applyCallForwarding and
                            // updateOptions.
                            this.countryIso = exceptionCountryIso;

                            // Country
                            String country = cursor.getString(1);
                            // The title resource is a format string whose placeholder receives the
                            // country name from column 1.
                            host.titleView.setText(String.format(StringUtils.getString(R.string.ph_privivex_nce_my_account_when_im_abroad_title_exceptions_edit), country));

                            // forward flag
                            forwardingEnabled = cursor.getInt(4) != 0;
                            if (forwardingEnabled) {
                                setOptionEnabled(false);
                            } else {
                                setOptionEnabled(true);
                            }

                            // Outbound Calls
                            callOptions[0] = cursor.getInt(5);
                            callOptions[1] = cursor.getInt(6);
                            callOptions[2] = cursor.getInt(7);

                            // Outbound SMS
                            smsOptions[0] = cursor.getInt(8);
                            smsOptions[1] = cursor.getInt(9);
                            smsOptions[2] = cursor.getInt(10);

                            // Inbound Calls exception country choice list
                            exceptionCallOptions[0] = cursor.getInt(11);
                            exceptionCallOptions[1] = cursor.getInt(12);
                            exceptionCallOptions[2] = cursor.getInt(13);

                            // Inbound SMS exception country choice list
                            exceptionSmsOptions[0] = cursor.getInt(14);
                            exceptionSmsOptions[1] = cursor.getInt(15);
                            exceptionSmsOptions[2] = cursor.getInt(16);

                            //OUT MMS
                            mmsOptions[0] = cursor.getInt(17);
                            mmsOptions[1] = cursor.getInt(18);
                            mmsOptions[2] = cursor.getInt(19);

                            //IN MMS
                            exceptionMmsOptions[0] = cursor.getInt(20);
                            exceptionMmsOptions[1] = cursor.getInt(21);
                            exceptionMmsOptions[2] = cursor.getInt(22);

                            new StringBuilder("loadSavedSetting():: inCall[Constants.TRY_FIRST]: ")
                                    .append(cursor.getInt(11)).append(", inCall[Constants.TRY_NEXT]: ")
                                    .append(cursor.getInt(12)).append(", inCall[Constants.TRY_LAST]: ")
                                    .append(cursor.getInt(13));
                            new StringBuilder("loadSavedSetting():: inSMS[Constants.TRY_FIRST]: ")
                                    .append(cursor.getInt(14)).append(", inSMS[Constants.TRY_NEXT]: ")
                                    .append(cursor.getInt(15)).append(", inSMS[Constants.TRY_LAST]: ")
                                    .append(cursor.getInt(16));
                            new StringBuilder("loadSavedSetting():: inMMS[Constants.TRY_FIRST]: ")
                                    .append(cursor.getInt(20)).append(", inMMS[Constants.TRY_NEXT]: ")
                                    .append(cursor.getInt(21)).append(", inMMS[Constants.TRY_LAST]: ")
                                    .append(cursor.getInt(22));
                        }
                    } finally {
                        // The finally block closes the cursor even when a column read throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
        }

        // Pushes the loaded forwarding state into the switch. setChecked from code does not fire
        // onClick, so CallForwardUtility is not called during loading.
        forwardSwitch.setChecked(forwardingEnabled);

        // check default options
        // check default option on call first
        if(callOptions[0] == 1){
            callFirstOption1.setChecked(true);
        } else if (callOptions[0] == 2){
            callFirstOption2.setChecked(true);
        } else if (callOptions[0] == 3){
            callFirstOption3.setChecked(true);
        } else {
            // For any value other than 1 to 3, such as 0, nothing is checked, because clearCheck
            // emptied the group at the start.
            callFirstOption2.setChecked(false);
            callFirstOption3.setChecked(false);
        }

        // check default option on call next
        if(callOptions[1] == 1) {
            callNextOption1.setChecked(true);
        }else if(callOptions[1] == 2){
            callNextOption2.setChecked(true);
        }else if(callOptions[1] == 3){
            callNextOption3.setChecked(true);
        } else{
            // A stored 0 in a next or last slot means the slot was empty when saved, and the group
            // stays empty.
            callNextOption1.setChecked(false);
            callNextOption2.setChecked(false);
            callNextOption3.setChecked(false);
        }

        // check default option on call last
        if(callOptions[2] == 1) {
            // Reached even though option 1 of this group is disabled for taps. setChecked ignores
            // the enabled state, so any stored value from 1 to 3 is shown.
            callLastOption1.setChecked(true);
        }else if(callOptions[2] == 2){
            callLastOption2.setChecked(true);
        }else if(callOptions[2] == 3){
            callLastOption3.setChecked(true);
        } else{
            callLastOption1.setChecked(false);
            callLastOption2.setChecked(false);
            callLastOption3.setChecked(false);
        }

        // check default option on exception call first
        if(exceptionCallOptions[0] == 1) {
            // The incoming call slots load the same way from exceptionCallOptions.
            exceptionCallFirstOption1.setChecked(true);
        } else if (exceptionCallOptions[0] == 2){
            exceptionCallFirstOption2.setChecked(true);
        } else if (exceptionCallOptions[0] == 3){
            exceptionCallFirstOption3.setChecked(true);
        } else {
            exceptionCallFirstOption2.setChecked(false);
            exceptionCallFirstOption3.setChecked(false);
        }

        // check default option on exception call next
        if(exceptionCallOptions[1] == 1) {
            exceptionCallNextOption1.setChecked(true);
        }else if(exceptionCallOptions[1] == 2){
            exceptionCallNextOption2.setChecked(true);
        }else if(exceptionCallOptions[1] == 3){
            exceptionCallNextOption3.setChecked(true);
        } else{
            exceptionCallNextOption1.setChecked(false);
            exceptionCallNextOption2.setChecked(false);
            exceptionCallNextOption3.setChecked(false);
        }

        new StringBuilder("doLoadSettings():: inCall[Constants.TRY_FIRST]: ").append(String.valueOf(exceptionCallOptions[0]))
                .append(", inCall[Constants.TRY_NEXT]: ").append(String.valueOf(exceptionCallOptions[1]))
                .append(", inCall[Constants.TRY_LAST]: ").append(String.valueOf(exceptionCallOptions[2]));

        // check default option on exception call last
        if(exceptionCallOptions[2] == 1) {
            exceptionCallLastOption1.setChecked(true);
        }else if(exceptionCallOptions[2] == 2){
            exceptionCallLastOption2.setChecked(true);
        }else if(exceptionCallOptions[2] == 3){
            exceptionCallLastOption3.setChecked(true);
        } else{
            exceptionCallLastOption1.setChecked(false);
            exceptionCallLastOption2.setChecked(false);
            exceptionCallLastOption3.setChecked(false);
        }

        // check default option on sms first
        if(smsOptions[0] == 1) {
            // SMS slots use the same value-to-button rule.
            smsFirstOption1.setChecked(true);
        } else if (smsOptions[0] == 2){
            smsFirstOption2.setChecked(true);
        } else if (smsOptions[0] == 3){
            smsFirstOption3.setChecked(true);
        } else {
            smsFirstOption2.setChecked(false);
            smsFirstOption3.setChecked(false);
        }

        // check default option on sms next
        if(smsOptions[1] == 1) {
            smsNextOption1.setChecked(true);
        }else if(smsOptions[1] == 2){
            smsNextOption2.setChecked(true);
        }else if(smsOptions[1] == 3){
            smsNextOption3.setChecked(true);
        } else{
            smsNextOption1.setChecked(false);
            smsNextOption2.setChecked(false);
            smsNextOption3.setChecked(false);
        }

        // check default option on sms last
        if(smsOptions[2] == 1) {
            smsLastOption1.setChecked(true);
        }else if(smsOptions[2] == 2){
            smsLastOption2.setChecked(true);
        }else if(smsOptions[2] == 3){
            smsLastOption3.setChecked(true);
        } else{
            smsLastOption1.setChecked(false);
            smsLastOption2.setChecked(false);
            smsLastOption3.setChecked(false);
        }

        new StringBuilder("doLoadSettings():: inSMS[Constants.TRY_FIRST]: ").append(String.valueOf(exceptionSmsOptions[0]))
                .append(", inSMS[Constants.TRY_NEXT]: ").append(String.valueOf(exceptionSmsOptions[1]))
                .append(", inSMS[Constants.TRY_LAST]: ").append(String.valueOf(exceptionSmsOptions[2]));

        // check default option on exception sms first
        if(exceptionSmsOptions[0] == 1) {
            exceptionSmsFirstOption1.setChecked(true);
        } else if (exceptionSmsOptions[0] == 2){
            exceptionSmsFirstOption2.setChecked(true);
        } else if (exceptionSmsOptions[0] == 3){
            exceptionSmsFirstOption3.setChecked(true);
        } else {
            exceptionSmsFirstOption2.setChecked(false);
            exceptionSmsFirstOption3.setChecked(false);
        }

        // check default option on exception sms next
        if(exceptionSmsOptions[1] == 1) {
            exceptionSmsNextOption1.setChecked(true);
        }else if(exceptionSmsOptions[1] == 2){
            exceptionSmsNextOption2.setChecked(true);
        }else if(exceptionSmsOptions[1] == 3){
            exceptionSmsNextOption3.setChecked(true);
        } else{
            exceptionSmsNextOption1.setChecked(false);
            exceptionSmsNextOption2.setChecked(false);
            exceptionSmsNextOption3.setChecked(false);
        }

        // check default option on exception sms last
        if(exceptionSmsOptions[2] == 1) {
            exceptionSmsLastOption1.setChecked(true);
        }else if(exceptionSmsOptions[2] == 2){
            exceptionSmsLastOption2.setChecked(true);
        }else if(exceptionSmsOptions[2] == 3){
            exceptionSmsLastOption3.setChecked(true);
        } else{
            exceptionSmsLastOption1.setChecked(false);
            exceptionSmsLastOption2.setChecked(false);
            exceptionSmsLastOption3.setChecked(false);
        }

        // check default option on mms first
        if(mmsOptions[0] == 1) {
            // MMS first option 3 can be checked here from a stored 3, even though taps and
            // checkOptionAvoidingConflict never choose it.
            mmsFirstOption1.setChecked(true);
        } else if (mmsOptions[0] == 2){
            mmsFirstOption2.setChecked(true);
        } else if (mmsOptions[0] == 3){
            mmsFirstOption3.setChecked(true);
        } else {
            mmsFirstOption2.setChecked(false);
            mmsFirstOption3.setChecked(false);
        }

        // check default option on mms next
        if(mmsOptions[1] == 1) {
            mmsNextOption1.setChecked(true);
        }else if(mmsOptions[1] == 2){
            mmsNextOption2.setChecked(true);
        }else if(mmsOptions[1] == 3){
            mmsNextOption3.setChecked(true);
        } else{
            mmsNextOption1.setChecked(false);
            mmsNextOption2.setChecked(false);
            mmsNextOption3.setChecked(false);
        }

        // check default option on mms last
        if(mmsOptions[2] == 1) {
            mmsLastOption1.setChecked(true);
        }else if(mmsOptions[2] == 2){
            mmsLastOption2.setChecked(true);
        }else if(mmsOptions[2] == 3){
            mmsLastOption3.setChecked(true);
        } else{
            mmsLastOption1.setChecked(false);
            mmsLastOption2.setChecked(false);
            mmsLastOption3.setChecked(false);
        }

        // check default option on exception mms first
        if(exceptionMmsOptions[0] == 1) {
            // Incoming MMS slots follow the same rule; stored values of 1 to 3 are checked even in
            // the fully disabled last group.
            exceptionMmsFirstOption1.setChecked(true);
        } else if (exceptionMmsOptions[0] == 2){
            exceptionMmsFirstOption2.setChecked(true);
        } else if (exceptionMmsOptions[0] == 3){
            exceptionMmsFirstOption3.setChecked(true);
        } else {
            exceptionMmsFirstOption2.setChecked(false);
            exceptionMmsFirstOption3.setChecked(false);
        }

        // check default option on exception mms next
        if(exceptionMmsOptions[1] == 1) {
            exceptionMmsNextOption1.setChecked(true);
        }else if(exceptionMmsOptions[1] == 2){
            exceptionMmsNextOption2.setChecked(true);
        }else if(exceptionMmsOptions[1] == 3){
            exceptionMmsNextOption3.setChecked(true);
        } else{
            exceptionMmsNextOption1.setChecked(false);
            exceptionMmsNextOption2.setChecked(false);
            exceptionMmsNextOption3.setChecked(false);
        }

        // check default option on exception mms last
        if(exceptionMmsOptions[2] == 1) {
            exceptionMmsLastOption1.setChecked(true);
        }else if(exceptionMmsOptions[2] == 2){
            exceptionMmsLastOption2.setChecked(true);
        }else if(exceptionMmsOptions[2] == 3){
            exceptionMmsLastOption3.setChecked(true);
        } else{
            exceptionMmsLastOption1.setChecked(false);
            exceptionMmsLastOption2.setChecked(false);
            exceptionMmsLastOption3.setChecked(false);
        }

        // Summaries are rebuilt once more after all groups are set, because the per-change calls
        // made by the group listener saw partly loaded state.
        updateSummaries();
        // Must come after every setChecked above, because each button change disarmed all flags.
        // It re-arms next groups holding option 1 or 2 and last groups holding option 3, so the
        // first tap on such a loaded option clears it.
        updateSkipFlags();
    }

    /**
     * Handles taps on the forwarding switch, the next and last option buttons, and the
     * divert_calls row. Every tap runs all three parts; parts that don't match the tapped view
     * only arm flags.
     */
    @Override
	public void onClick(View v) {
        if(v.getId() == forwardSwitch.getId()) {
            // The switch has already flipped by the time onClick runs, so isChecked is the newly
            // requested state.
            boolean forward = forwardSwitch.isChecked();

            // Forwarding may not be turned on while option 3 is chosen in any incoming call slot.
            boolean _referenceForwardError = exceptionCallFirstOption3.isChecked() || exceptionCallNextOption3.isChecked() || exceptionCallLastOption3.isChecked();

            if (forward && _referenceForwardError) {
                String message = StringUtils.getString(R.string.ph_privivex_nce_check_verify_number);
                PopUpMaterialDialog validationDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), activity.moreManager).setListenerCode(2);
                validationDialog.positiveText = StringUtils.getString(R.string.ph_privivex_ncc_btn_back).toUpperCase();
                validationDialog.setMessage(message).show();
                // On refusal the switch is forced back off, and CallForwardUtility is told
                // forwarding is disabled whatever its earlier state was.
                forwardSwitch.setChecked(false);
                CallForwardUtility.setForwardEnabled(false);
            } else {
                // Setting the switch to its own state does not fire onClick again.
                forwardSwitch.setChecked(forward);
                CallForwardUtility.setForwardEnabled(forward);
                // setOptionEnabled runs only when the button's enabled state equals forward,
                // meaning the two are out of step. For example, turning forwarding on while option
                // 3 is enabled disables it; turning it off while option 3 is disabled enables it.
                if (exceptionCallLastOption3.isEnabled() == forward) {
                    setOptionEnabled(!forward);
                }
            }
        }
		// Tap-to-clear for each next and last group. The first tap on an unchecked option checks
		// it, the button listener disarms all flags, this test fails, and the else branch arms
		// skipCallNextClick. A second tap leaves the radio checked, so no check change disarms the
		// flag, and the group is cleared. updateSkipFlags then re-arms groups that still hold a
		// choice.
		if(v.getId() == callNextGroup.getCheckedRadioButtonId() && skipCallNextClick){
            callNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            // Every tap that does not clear this group arms its flag, even a tap in another group.
            // A later tap on this group's checked button then clears it, unless a check change
            // happens in between.
            skipCallNextClick = true;
        }
        if(v.getId() == callLastGroup.getCheckedRadioButtonId() && skipCallLastClick){
            callLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipCallLastClick = true;
        }
        // The incoming call, SMS and MMS next and last groups below use the same pattern with
        // their own flags.
        if(v.getId() == exceptionCallNextGroup.getCheckedRadioButtonId() && skipExceptionCallNextClick){
            exceptionCallNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionCallNextClick = true;
        }
        if(v.getId() == exceptionCallLastGroup.getCheckedRadioButtonId() && skipExceptionCallLastClick){
            exceptionCallLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionCallLastClick = true;
        }
        if(v.getId() == smsNextGroup.getCheckedRadioButtonId() && skipSmsNextClick){
            smsNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipSmsNextClick = true;
        }
        if(v.getId() == smsLastGroup.getCheckedRadioButtonId() && skipSmsLastClick){
            smsLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipSmsLastClick = true;
        }
        if(v.getId() == exceptionSmsNextGroup.getCheckedRadioButtonId() && skipExceptionSmsNextClick){
            exceptionSmsNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionSmsNextClick = true;
        }
        if(v.getId() == exceptionSmsLastGroup.getCheckedRadioButtonId() && skipExceptionSmsLastClick){
            exceptionSmsLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionSmsLastClick = true;
        }
        if(v.getId() == mmsNextGroup.getCheckedRadioButtonId() && skipMmsNextClick){
            mmsNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipMmsNextClick = true;
        }
        if(v.getId() == mmsLastGroup.getCheckedRadioButtonId() && skipMmsLastClick){
            mmsLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipMmsLastClick = true;
        }
        if(v.getId() == exceptionMmsNextGroup.getCheckedRadioButtonId() && skipExceptionMmsNextClick){
            exceptionMmsNextGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionMmsNextClick = true;
        }
        if(v.getId() == exceptionMmsLastGroup.getCheckedRadioButtonId() && skipExceptionMmsLastClick){
            exceptionMmsLastGroup.clearCheck();
            updateSkipFlags();
        } else {
            skipExceptionMmsLastClick = true;
        }

        // Tapping the divert_calls row opens the view tied to the current mode; modes other than 0
        // and 1 open nothing.
        if(v.getId() == R.id.divert_calls){
            switch(viewMode) {
                case 0:
                    activity.moreManager.showView("WhenTravellingDefaultView");
                    break;
                case 1:
                    activity.moreManager.showView("WhenTravellingExceptionsEditView");
                    break;
            }
        }
    }

    /**
     * Runs for every state change of a next or last button, from taps and from code. It disarms
     * all twelve flags so that no group clears on the tap that chose a new option; onClick, which
     * runs afterwards, re-arms them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        skipCallNextClick = false;
        skipCallLastClick = false;
        skipExceptionCallNextClick = false;
        skipExceptionCallLastClick = false;
        skipSmsNextClick = false;
        skipSmsLastClick = false;
        skipExceptionSmsNextClick = false;
        skipExceptionSmsLastClick = false;
        skipMmsNextClick = false;
        skipMmsLastClick = false;
        skipExceptionMmsNextClick = false;
        skipExceptionMmsLastClick = false;
    }

	// stores the selected options and sends the changed settings on a background thread
	public final void saveSettings() {
        final HalfPriceService service = SipManager.getInstance().getHalfPriceService();
        // The work runs on a new thread so the 500 ms pauses between sends don't block the UI.
        // View updates inside are posted back with runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // viewMode is read when the thread runs, not when saveSettings is called.
                if (viewMode == 0) {
                    // Storing comes first: it rebuilds the new* and *SettingString fields that the
                    // change tests below compare.
                    storeDefaultSettings();

                    // Switches the host back to panel 0 while the sends continue in the
                    // background.
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.showPanel(0);
                        }
                    });

                    // A setting is sent only if its load-time string is null or empty or differs
                    // from the new one. For example, saved Opt1=1;Opt2=2;Opt3=0 against an
                    // identical new string skips sendInCallAbSettings and its pause.
                    if (TextUtils.isEmpty(savedCallSetting) || !savedCallSetting.equals(newCallSetting)) {
                        HalfPriceService.sendInCallAbSettings();
                        // Each pause spaces one send from the next.
                        SystemClock.sleep(500);
                    }
                    if (TextUtils.isEmpty(savedSmsSetting) || !savedSmsSetting.equals(newSmsSetting)) {
                        HalfPriceService.sendInSmsAbSettings();
                        SystemClock.sleep(500);
                    }

                    if (TextUtils.isEmpty(savedMmsSetting) || !savedMmsSetting.equals(newMmsSetting)) {
                        HalfPriceService.sendInMmsAbSettings();
                        SystemClock.sleep(500);
                    }

                    // Outgoing strings compare previous* against *SettingString. The last send has
                    // no pause after it because nothing follows.
                    if (TextUtils.isEmpty(previousCallSetting) || !previousCallSetting.equals(callSettingString)) {
                        HalfPriceService.sendOutCallAbSettings();
                        SystemClock.sleep(500);
                    }

                    if (TextUtils.isEmpty(previousSmsSetting) || !previousSmsSetting.equals(smsSettingString)) {
                        HalfPriceService.sendOutSmsAbSettings();
                        SystemClock.sleep(500);
                    }

                    if (TextUtils.isEmpty(previousMmsSetting) || !previousMmsSetting.equals(mmsSettingString)) {
                        HalfPriceService.sendOutMmsAbSettings();
                    }
                } else if (viewMode == 1) {
                    // Exception mode writes the row, shows panel 2, and then sends all six objects
                    // with no change test.
                    storeExceptionSettings();

                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.showPanel(2);
                        }
                    });

                    // Each object carries exceptionCountryIso from the loaded row, deleted=false,
                    // and the three slots as decimal strings. For example, array {1,2,0} gives
                    // tryFirst "1", tryNext "2", tryLast "0".
                    IncomingCallAbroadException exceptionToRoam1 = new IncomingCallAbroadException();
                    exceptionToRoam1.countryIso = exceptionCountryIso;
                    exceptionToRoam1.deleted = false;
                    exceptionToRoam1.tryFirst = exceptionCallOptions[0] + "";
                    exceptionToRoam1.tryNext = exceptionCallOptions[1] + "";
                    exceptionToRoam1.tryLast = exceptionCallOptions[2] + "";
                    HalfPriceService.setInCallAbExSettings(exceptionToRoam1);
                    SystemClock.sleep(500);
                    IncomingSMSAbroadException exceptionToRoam2 = new IncomingSMSAbroadException();
                    exceptionToRoam2.deleted = false;
                    exceptionToRoam2.countryIso = exceptionCountryIso;
                    exceptionToRoam2.tryFirst = exceptionSmsOptions[0] + "";
                    exceptionToRoam2.tryNext = exceptionSmsOptions[1] + "";
                    exceptionToRoam2.tryLast = exceptionSmsOptions[2] + "";
                    HalfPriceService.setInSmsAbExSettings(exceptionToRoam2);
                    SystemClock.sleep(500);

                    IncomingMMSAbroadException exceptionToRoam3 = new IncomingMMSAbroadException();
                    exceptionToRoam3.deleted = false;
                    exceptionToRoam3.countryIso = exceptionCountryIso;
                    exceptionToRoam3.tryFirst = exceptionMmsOptions[0] + "";
                    exceptionToRoam3.tryNext = exceptionMmsOptions[1] + "";
                    exceptionToRoam3.tryLast = exceptionMmsOptions[2] + "";
                    HalfPriceService.setInMmsAbExSettings(exceptionToRoam3);
                    SystemClock.sleep(500);

                    // The outgoing arrays are sent with the same object types, through the setOut*
                    // methods.
                    IncomingCallAbroadException exceptionHome1 = new IncomingCallAbroadException();
                    exceptionHome1.countryIso = exceptionCountryIso;
                    exceptionHome1.deleted = false;
                    exceptionHome1.tryFirst = callOptions[0] + "";
                    exceptionHome1.tryNext = callOptions[1] + "";
                    exceptionHome1.tryLast = callOptions[2] + "";
                    HalfPriceService.setOutCallAbExSettings(exceptionHome1);
                    SystemClock.sleep(500);
                    IncomingSMSAbroadException exceptionHome2 = new IncomingSMSAbroadException();
                    exceptionHome2.deleted = false;
                    exceptionHome2.countryIso = exceptionCountryIso;
                    exceptionHome2.tryFirst = smsOptions[0] + "";
                    exceptionHome2.tryNext = smsOptions[1] + "";
                    exceptionHome2.tryLast = smsOptions[2] + "";
                    HalfPriceService.setOutSmsAbExSettings(exceptionHome2);
                    SystemClock.sleep(500);

                    IncomingMMSAbroadException exceptionHome3 = new IncomingMMSAbroadException();
                    exceptionHome3.deleted = false;
                    exceptionHome3.countryIso = exceptionCountryIso;
                    exceptionHome3.tryFirst = mmsOptions[0] + "";
                    exceptionHome3.tryNext = mmsOptions[1] + "";
                    exceptionHome3.tryLast = mmsOptions[2] + "";
                    HalfPriceService.setOutMmsAbExSettings(exceptionHome3);
                }

                // The confirmation shows after the sends of either mode finish. It also shows when
                // viewMode is neither 0 nor 1, in which case nothing is stored or sent.
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.ph_privivex_nce_check_saving_ok_message);
                    }
                });
            }
        }).start();
	}

    // stores the selected default options and builds the setting strings sent to the service
    private void storeDefaultSettings() {
        // Forwarding is applied first. countryIso is null after setViewMode(0), so the default
        // preference is updated instead of a country row.
        applyCallForwarding(forwardSwitch.isChecked(), countryIso);
        // Each first group writes only when a button is checked and otherwise keeps Common's old
        // value. Next and last groups write "0" when empty.
        switch (callFirstGroup.getCheckedRadioButtonId()) {
            case R.id.callFirstOption2:
                Common.getInstance().setOutCallFirst("2");
                break;
            case R.id.callFirstOption3:
                Common.getInstance().setOutCallFirst("3");
                break;
            case R.id.callFirstOption1:
                Common.getInstance().setOutCallFirst("1");
                break;
            default:
                break;
        }
        // An empty next group stores "0", which setViewMode later reads back as an empty slot.
        switch (callNextGroup.getCheckedRadioButtonId()) {
            case R.id.callNextOption2:
                Common.getInstance().setOutCallNext("2");
                break;
            case R.id.callNextOption3:
                Common.getInstance().setOutCallNext("3");
                break;
            case R.id.callNextOption1:
                Common.getInstance().setOutCallNext("1");
                break;
            default:
                Common.getInstance().setOutCallNext("0");
                break;
        }
        switch (callLastGroup.getCheckedRadioButtonId()) {
            case R.id.callLastOption2:
                Common.getInstance().setOutCallLast("2");
                break;
            case R.id.callLastOption3:
                Common.getInstance().setOutCallLast("3");
                break;
            case R.id.callLastOption1:
                Common.getInstance().setOutCallLast("1");
                break;
            default:
                Common.getInstance().setOutCallLast("0");
                break;
        }
        // Incoming call slots go into the Common "In" values with the same rule: first kept when
        // empty, next and last set to "0".
        switch (exceptionCallFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallFirstOption2:
                Common.getInstance().setInCallFirst("2");
                break;
            case R.id.exceptionCallFirstOption3:
                Common.getInstance().setInCallFirst("3");
                break;
            case R.id.exceptionCallFirstOption1:
                Common.getInstance().setInCallFirst("1");
                break;
            default:
                break;
        }
        switch (exceptionCallNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallNextOption2:
                Common.getInstance().setInCallNext("2");
                break;
            case R.id.exceptionCallNextOption3:
                Common.getInstance().setInCallNext("3");
                break;
            case R.id.exceptionCallNextOption1:
                Common.getInstance().setInCallNext("1");
                break;
            default:
                Common.getInstance().setInCallNext("0");
                break;
        }
        switch (exceptionCallLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallLastOption2:
                Common.getInstance().setInCallLast("2");
                break;
            case R.id.exceptionCallLastOption3:
                Common.getInstance().setInCallLast("3");
                break;
            case R.id.exceptionCallLastOption1:
                Common.getInstance().setInCallLast("1");
                break;
            default:
                Common.getInstance().setInCallLast("0");
                break;
        }
        // SMS and MMS groups below follow the same mapping into their own Common values.
        switch (smsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.smsFirstOption2:
                Common.getInstance().setOutSmsFirst("2");
                break;
            case R.id.smsFirstOption3:
                Common.getInstance().setOutSmsFirst("3");
                break;
            case R.id.smsFirstOption1:
                Common.getInstance().setOutSmsFirst("1");
                break;
            default:
                break;
        }
        switch (smsNextGroup.getCheckedRadioButtonId()) {
            case R.id.smsNextOption2:
                Common.getInstance().setOutSmsNext("2");
                break;
            case R.id.smsNextOption3:
                Common.getInstance().setOutSmsNext("3");
                break;
            case R.id.smsNextOption1:
                Common.getInstance().setOutSmsNext("1");
                break;
            default:
                Common.getInstance().setOutSmsNext("0");
                break;
        }
        switch (smsLastGroup.getCheckedRadioButtonId()) {
            case R.id.smsLastOption2:
                Common.getInstance().setOutSmsLast("2");
                break;
            case R.id.smsLastOption3:
                Common.getInstance().setOutSmsLast("3");
                break;
            case R.id.smsLastOption1:
                Common.getInstance().setOutSmsLast("1");
                break;
            default:
                Common.getInstance().setOutSmsLast("0");
                break;
        }
        switch (exceptionSmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsFirstOption2:
                Common.getInstance().setInSmsFirst("2");
                break;
            case R.id.exceptionSmsFirstOption3:
                Common.getInstance().setInSmsFirst("3");
                break;
            case R.id.exceptionSmsFirstOption1:
                Common.getInstance().setInSmsFirst("1");
                break;
            default:
                break;
        }
        switch (exceptionSmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsNextOption2:
                Common.getInstance().setInSmsNext("2");
                break;
            case R.id.exceptionSmsNextOption3:
                Common.getInstance().setInSmsNext("3");
                break;
            case R.id.exceptionSmsNextOption1:
                Common.getInstance().setInSmsNext("1");
                break;
            default:
                Common.getInstance().setInSmsNext("0");
                break;
        }
        switch (exceptionSmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsLastOption2:
                Common.getInstance().setInSmsLast("2");
                break;
            case R.id.exceptionSmsLastOption3:
                Common.getInstance().setInSmsLast("3");
                break;
            case R.id.exceptionSmsLastOption1:
                Common.getInstance().setInSmsLast("1");
                break;
            default:
                Common.getInstance().setInSmsLast("0");
                break;
        }
        switch (mmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.mmsFirstOption2:
                Common.getInstance().setOutMmsFirst("2");
                break;
            case R.id.mmsFirstOption3:
                Common.getInstance().setOutMmsFirst("3");
                break;
            case R.id.mmsFirstOption1:
                Common.getInstance().setOutMmsFirst("1");
                break;
            default:
                break;
        }
        switch (mmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.mmsNextOption2:
                Common.getInstance().setOutMmsNext("2");
                break;
            case R.id.mmsNextOption3:
                Common.getInstance().setOutMmsNext("3");
                break;
            case R.id.mmsNextOption1:
                Common.getInstance().setOutMmsNext("1");
                break;
            default:
                Common.getInstance().setOutMmsNext("0");
                break;
        }
        switch (mmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.mmsLastOption2:
                Common.getInstance().setOutMmsLast("2");
                break;
            case R.id.mmsLastOption3:
                Common.getInstance().setOutMmsLast("3");
                break;
            case R.id.mmsLastOption1:
                Common.getInstance().setOutMmsLast("1");
                break;
            default:
                Common.getInstance().setOutMmsLast("0");
                break;
        }
        switch (exceptionMmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsFirstOption2:
                Common.getInstance().setInMmsFirst("2");
                break;
            case R.id.exceptionMmsFirstOption3:
                Common.getInstance().setInMmsFirst("3");
                break;
            case R.id.exceptionMmsFirstOption1:
                Common.getInstance().setInMmsFirst("1");
                break;
            default:
                break;
        }
        switch (exceptionMmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsNextOption2:
                Common.getInstance().setInMmsNext("2");
                break;
            case R.id.exceptionMmsNextOption3:
                Common.getInstance().setInMmsNext("3");
                break;
            case R.id.exceptionMmsNextOption1:
                Common.getInstance().setInMmsNext("1");
                break;
            default:
                Common.getInstance().setInMmsNext("0");
                break;
        }
        switch (exceptionMmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsLastOption2:
                Common.getInstance().setInMmsLast("2");
                break;
            case R.id.exceptionMmsLastOption3:
                Common.getInstance().setInMmsLast("3");
                break;
            case R.id.exceptionMmsLastOption1:
                Common.getInstance().setInMmsLast("1");
                break;
            default:
                Common.getInstance().setInMmsLast("0");
                break;
        }

        // Example: outgoing call first 2, next 1, last empty gives Opt1=2;Opt2=1;Opt3=0. This is
        // the exact form setViewMode splits again on ';' and '='.
        callSettingString = "Opt1=" + Common.getInstance().getOutCallFirst() + ";Opt2=" + Common.getInstance().getOutCallNext()
                + ";Opt3=" + Common.getInstance().getOutCallLast();
        // One MinimizeAbroad object collects all three outgoing strings. It is handed to Common
        // both before and after the MMS string is added; both calls pass the same object.
        MinimizeAbroad outgoing = new MinimizeAbroad();
        outgoing.setmCallAb(callSettingString);
        smsSettingString = "Opt1=" + Common.getInstance().getOutSmsFirst() + ";Opt2=" + Common.getInstance().getOutSmsNext()
                + ";Opt3=" + Common.getInstance().getOutSmsLast();
        outgoing.setmSMSAb(smsSettingString);
        Common.getInstance().setOutgoingAbroadSettings(outgoing);
        mmsSettingString = "Opt1=" + Common.getInstance().getOutMmsFirst() + ";Opt2=" + Common.getInstance().getOutMmsNext()
                + ";Opt3=" + Common.getInstance().getOutMmsLast();
        outgoing.setmMMSAb(mmsSettingString);
        Common.getInstance().setOutgoingAbroadSettings(outgoing);

        // Incoming strings come from the exception groups and stay in new* for the change test in
        // saveSettings.
        newCallSetting = "Opt1=" + Common.getInstance().getInCallFirst() + ";Opt2=" + Common.getInstance().getInCallNext()
                + ";Opt3=" + Common.getInstance().getInCallLast();
        MinimizeAbroad incoming = new MinimizeAbroad();
        incoming.setmCallAb(newCallSetting);
        newSmsSetting = "Opt1=" + Common.getInstance().getInSmsFirst() + ";Opt2=" + Common.getInstance().getInSmsNext()
                + ";Opt3=" + Common.getInstance().getInSmsLast();
        incoming.setmSMSAb(newSmsSetting);
        Common.getInstance().setIncomingAbroadSettings(incoming);
        newMmsSetting = "Opt1=" + Common.getInstance().getInMmsFirst() + ";Opt2=" + Common.getInstance().getInMmsNext()
                + ";Opt3=" + Common.getInstance().getInMmsLast();
        incoming.setmMMSAb(newMmsSetting);
        Common.getInstance().setIncomingAbroadSettings(incoming);
    }

    // stores the selected options of the edited exception country
    private void storeExceptionSettings() {
        // The switch is read once, and that value goes both to applyCallForwarding and to the
        // table write, so the two agree.
        boolean forward = forwardSwitch.isChecked();
        applyCallForwarding(forward, countryIso);
        // Writes into the option arrays instead of Common. A first slot keeps its loaded value
        // when nothing is checked; next and last slots become 0.
        switch (callFirstGroup.getCheckedRadioButtonId()) {
            case R.id.callFirstOption2:
                callOptions[0] = 2;
                break;
            case R.id.callFirstOption3:
                callOptions[0] = 3;
                break;
            case R.id.callFirstOption1:
                callOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (callNextGroup.getCheckedRadioButtonId()) {
            case R.id.callNextOption2:
                callOptions[1] = 2;
                break;
            case R.id.callNextOption3:
                callOptions[1] = 3;
                break;
            case R.id.callNextOption1:
                callOptions[1] = 1;
                break;
            default:
                callOptions[1] = 0;
                break;
        }
        switch (callLastGroup.getCheckedRadioButtonId()) {
            case R.id.callLastOption2:
                callOptions[2] = 2;
                break;
            case R.id.callLastOption3:
                callOptions[2] = 3;
                break;
            case R.id.callLastOption1:
                callOptions[2] = 1;
                break;
            default:
                callOptions[2] = 0;
                break;
        }
        switch (exceptionCallFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallFirstOption2:
                exceptionCallOptions[0] = 2;
                break;
            case R.id.exceptionCallFirstOption3:
                exceptionCallOptions[0] = 3;
                break;
            case R.id.exceptionCallFirstOption1:
                exceptionCallOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (exceptionCallNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallNextOption2:
                exceptionCallOptions[1] = 2;
                break;
            case R.id.exceptionCallNextOption3:
                exceptionCallOptions[1] = 3;
                break;
            case R.id.exceptionCallNextOption1:
                exceptionCallOptions[1] = 1;
                break;
            default:
                exceptionCallOptions[1] = 0;
                break;
        }
        switch (exceptionCallLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionCallLastOption2:
                exceptionCallOptions[2] = 2;
                break;
            case R.id.exceptionCallLastOption3:
                exceptionCallOptions[2] = 3;
                break;
            case R.id.exceptionCallLastOption1:
                exceptionCallOptions[2] = 1;
                break;
            default:
                exceptionCallOptions[2] = 0;
                break;
        }
        switch (smsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.smsFirstOption2:
                smsOptions[0] = 2;
                break;
            case R.id.smsFirstOption3:
                smsOptions[0] = 3;
                break;
            case R.id.smsFirstOption1:
                smsOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (smsNextGroup.getCheckedRadioButtonId()) {
            case R.id.smsNextOption2:
                smsOptions[1] = 2;
                break;
            case R.id.smsNextOption3:
                smsOptions[1] = 3;
                break;
            case R.id.smsNextOption1:
                smsOptions[1] = 1;
                break;
            default:
                smsOptions[1] = 0;
                break;
        }
        switch (smsLastGroup.getCheckedRadioButtonId()) {
            case R.id.smsLastOption2:
                smsOptions[2] = 2;
                break;
            case R.id.smsLastOption3:
                smsOptions[2] = 3;
                break;
            case R.id.smsLastOption1:
                smsOptions[2] = 1;
                break;
            default:
                smsOptions[2] = 0;
                break;
        }
        switch (exceptionSmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsFirstOption2:
                exceptionSmsOptions[0] = 2;
                break;
            case R.id.exceptionSmsFirstOption3:
                exceptionSmsOptions[0] = 3;
                break;
            case R.id.exceptionSmsFirstOption1:
                exceptionSmsOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (exceptionSmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsNextOption2:
                exceptionSmsOptions[1] = 2;
                break;
            case R.id.exceptionSmsNextOption3:
                exceptionSmsOptions[1] = 3;
                break;
            case R.id.exceptionSmsNextOption1:
                exceptionSmsOptions[1] = 1;
                break;
            default:
                exceptionSmsOptions[1] = 0;
                break;
        }
        switch (exceptionSmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionSmsLastOption2:
                exceptionSmsOptions[2] = 2;
                break;
            case R.id.exceptionSmsLastOption3:
                exceptionSmsOptions[2] = 3;
                break;
            case R.id.exceptionSmsLastOption1:
                exceptionSmsOptions[2] = 1;
                break;
            default:
                exceptionSmsOptions[2] = 0;
                break;
        }
        switch (mmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.mmsFirstOption2:
                mmsOptions[0] = 2;
                break;
            case R.id.mmsFirstOption3:
                mmsOptions[0] = 3;
                break;
            case R.id.mmsFirstOption1:
                mmsOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (mmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.mmsNextOption2:
                mmsOptions[1] = 2;
                break;
            case R.id.mmsNextOption3:
                mmsOptions[1] = 3;
                break;
            case R.id.mmsNextOption1:
                mmsOptions[1] = 1;
                break;
            default:
                mmsOptions[1] = 0;
                break;
        }
        switch (mmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.mmsLastOption2:
                mmsOptions[2] = 2;
                break;
            case R.id.mmsLastOption3:
                mmsOptions[2] = 3;
                break;
            case R.id.mmsLastOption1:
                mmsOptions[2] = 1;
                break;
            default:
                mmsOptions[2] = 0;
                break;
        }
        switch (exceptionMmsFirstGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsFirstOption2:
                exceptionMmsOptions[0] = 2;
                break;
            case R.id.exceptionMmsFirstOption3:
                exceptionMmsOptions[0] = 3;
                break;
            case R.id.exceptionMmsFirstOption1:
                exceptionMmsOptions[0] = 1;
                break;
            default:
                break;
        }
        switch (exceptionMmsNextGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsNextOption2:
                exceptionMmsOptions[1] = 2;
                break;
            case R.id.exceptionMmsNextOption3:
                exceptionMmsOptions[1] = 3;
                break;
            case R.id.exceptionMmsNextOption1:
                exceptionMmsOptions[1] = 1;
                break;
            default:
                exceptionMmsOptions[1] = 0;
                break;
        }
        switch (exceptionMmsLastGroup.getCheckedRadioButtonId()) {
            case R.id.exceptionMmsLastOption2:
                exceptionMmsOptions[2] = 2;
                break;
            case R.id.exceptionMmsLastOption3:
                exceptionMmsOptions[2] = 3;
                break;
            case R.id.exceptionMmsLastOption1:
                exceptionMmsOptions[2] = 1;
                break;
            default:
                exceptionMmsOptions[2] = 0;
                break;
        }
        // Persists forwarding and all eighteen slot values for countryIso in one call. Any
        // exception is printed and dropped, so saveSettings still sends the arrays and shows the
        // success message.
        try {
            CountryExceptionsTable.updateOptions(countryIso, forward, callOptions, smsOptions, exceptionCallOptions,
                    exceptionSmsOptions, mmsOptions, exceptionMmsOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the checked id of the MMS next group to "1", "2" or "3". Any other id, including -1 for
     * nothing checked, gives null.
     */
    private static String valueForCallNextId(int checkedId){
        String value = null;
        switch(checkedId){
            case R.id.mmsNextOption2:
                value = "2";
                break;
            case R.id.mmsNextOption3:
                value = "3";
                break;
            case R.id.mmsNextOption1:
                value = "1";
                break;
        }
        return value;
    }

    /**
     * Same mapping for the MMS last group.
     */
    private static String valueForCallLastId(int checkedId){
        String value = null;
        switch(checkedId){
            case R.id.mmsLastOption2:
                value = "2";
                break;
            case R.id.mmsLastOption3:
                value = "3";
                break;
            case R.id.mmsLastOption1:
                value = "1";
                break;
        }
        return value;
    }

    /**
     * Same mapping for the incoming MMS next group.
     */
    private static String valueForExceptionMmsNextId(int checkedId){
        String value = null;
        switch(checkedId){
            case R.id.exceptionMmsNextOption2:
                value = "2";
                break;
            case R.id.exceptionMmsNextOption3:
                value = "3";
                break;
            case R.id.exceptionMmsNextOption1:
                value = "1";
                break;
        }
        return value;
    }

    /**
     * Same mapping for the incoming MMS last group.
     */
    private static String valueForExceptionMmsLastId(int checkedId){
        String value = null;
        switch(checkedId){
            case R.id.exceptionMmsLastOption2:
                value = "2";
                break;
            case R.id.exceptionMmsLastOption3:
                value = "3";
                break;
            case R.id.exceptionMmsLastOption1:
                value = "1";
                break;
        }
        return value;
    }

    /**
     * Returns the lowest of "1", "2" and "3" that equals neither argument; a null argument
     * excludes nothing. For example, ("1","3") gives "2" and ("2", null) gives "1". Two arguments
     * can exclude at most two values, so one always remains and null is never returned.
     */
    private static String pickRemainingValue(String exclusion1, String exclusion2) {
        String[] options = {"1", "2", "3"};
        for (String option : options)
            if (!option.equals(exclusion1) && !option.equals(exclusion2))
                return option;
        return null;
    }

    /**
     * Checks the button at child index value minus one. Checking it fires the group listener,
     * which re-runs conflict resolution for the group just changed.
     */
    private static void checkRemainingOption(String exclusion1, String exclusion2, RadioGroup group) {
        // check remaining option
        final String remainingOption = pickRemainingValue(exclusion1, exclusion2);
        // remainingOption cannot be null here, as pickRemainingValue always finds a free value.
        if (remainingOption.equals("1"))
            ((RadioButton) group.getChildAt(0)).setChecked(true);
        else if (remainingOption.equals("2"))
            ((RadioButton) group.getChildAt(1)).setChecked(true);
        else
            ((RadioButton) group.getChildAt(2)).setChecked(true);
    }

    /**
     * Works like checkRemainingOption unless the free value is 3 and the target is a first MMS
     * group, whose option 3 is disabled for taps. In that case it reads next's value, or last's if
     * next is empty. A value of 2 is unchecked there and option 2 is checked in first; any other
     * value unchecks child 0 there and checks option 1 in first. If neither slot holds a value,
     * nothing is checked.
     */
    private void checkOptionAvoidingConflict(String exclusion1, String exclusion2, RadioGroup group){
        // check remaining option
        final String remainingOption = pickRemainingValue(exclusion1, exclusion2);
        if(remainingOption.equals("1"))
            ((RadioButton)group.getChildAt(0)).setChecked(true);
        else if(remainingOption.equals("2"))
            ((RadioButton)group.getChildAt(1)).setChecked(true);
        else {
            if(group == mmsFirstGroup){
                String mmsnextval = valueForCallNextId(mmsNextGroup.getCheckedRadioButtonId());
                String mmslastval = valueForCallLastId(mmsLastGroup.getCheckedRadioButtonId());
                // Example: first 1, next 2, last 1 after last changed. The free value is 3, so
                // next's option 2 is unchecked and first becomes option 2.
                if(mmsnextval!=null) {
                    if (mmsnextval.equals("2")) {
                        ((RadioButton) mmsNextGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) mmsFirstGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) mmsNextGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) mmsFirstGroup.getChildAt(0)).setChecked(true);
                    }
                } else if(mmslastval!=null){
                    if (mmslastval.equals("2")) {
                        ((RadioButton) mmsLastGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) mmsFirstGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) mmsLastGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) mmsFirstGroup.getChildAt(0)).setChecked(true);
                    }
                }
            }else if(group == exceptionMmsFirstGroup){
                String mmsnextval = valueForExceptionMmsNextId(exceptionMmsNextGroup.getCheckedRadioButtonId());
                String mmslastval = valueForExceptionMmsLastId(exceptionMmsLastGroup.getCheckedRadioButtonId());
                if(mmsnextval!=null) {
                    if (mmsnextval.equals("2")) {
                        ((RadioButton) exceptionMmsNextGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) exceptionMmsFirstGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) exceptionMmsNextGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) exceptionMmsFirstGroup.getChildAt(0)).setChecked(true);
                    }
                } else if(mmslastval!=null){
                    if (mmslastval.equals("2")) {
                        ((RadioButton) exceptionMmsLastGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) exceptionMmsFirstGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) exceptionMmsLastGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) exceptionMmsFirstGroup.getChildAt(0)).setChecked(true);
                    }
                }
            }else
                ((RadioButton)group.getChildAt(2)).setChecked(true);
        }
    }

    /**
     * Keeps the three outgoing call slots distinct after a change in groupId: if the changed slot
     * now equals another, that other slot moves to the value neither uses. Empty slots read as
     * null and never conflict. synchronized locks are reentrant, so the nested call made through
     * the listener on the same thread does not block.
     */
    private synchronized void resolveCallConflicts(int groupId) {
        // Checked ids are read fresh, so the method sees the change that triggered it.
        int callfirstval = callFirstGroup.getCheckedRadioButtonId();
        int callnextval = callNextGroup.getCheckedRadioButtonId();
        int calllastval = callLastGroup.getCheckedRadioButtonId();

        String callFirstValue = null;
        String callNextValue = null;
        String callLastValue = null;

        switch (callfirstval) {
            case R.id.callFirstOption2:
                callFirstValue = "2";
                break;
            case R.id.callFirstOption3:
                callFirstValue = "3";
                break;
            case R.id.callFirstOption1:
                callFirstValue = "1";
                break;
        }
        switch (callnextval) {
            case R.id.callNextOption2:
                callNextValue = "2";
                break;
            case R.id.callNextOption3:
                callNextValue = "3";
                break;
            case R.id.callNextOption1:
                callNextValue = "1";
                break;
        }
        switch (calllastval) {
            case R.id.callLastOption2:
                callLastValue = "2";
                break;
            case R.id.callLastOption3:
                callLastValue = "3";
                break;
            case R.id.callLastOption1:
                callLastValue = "1";
                break;
        }

        // Only the changed group is compared with the other two. At most one other group is moved
        // per call, and that move fires the listener again for the moved group.
        switch (groupId) {
            case R.id.callFirst:
                // check if callFirstGroup has conflict with callNextGroup or callLastGroup
                if (callFirstValue != null) {
                    // Trace: first 2, next 2, last 3 after first changed. The free value excluding
                    // 2 and 3 is 1, so next gets option 1. The nested call for next then finds no
                    // match and stops.
                    if (callFirstValue.equals(callNextValue)) {
                        checkRemainingOption(callFirstValue, callLastValue, callNextGroup);
                        return; // return after conflict resolution
                    } else if (callFirstValue.equals(callLastValue)) {
                        // Example: first 3, next 1, last 3. The free value excluding 3 and 1 is 2,
                        // so last gets option 2.
                        checkRemainingOption(callFirstValue, callNextValue, callLastGroup);
                    }
                }
                break;
            // When last matches first, first is the group moved; last keeps the option just
            // chosen.
            case R.id.callLast:
                if (callLastValue != null) {
                    if (callLastValue.equals(callFirstValue)) {
                        checkRemainingOption(callLastValue, callNextValue, callFirstGroup);
                        return;
                    } else if (callLastValue.equals(callNextValue)) {
                        checkRemainingOption(callLastValue, callFirstValue, callNextGroup);
                    }
                }
                break;
            // When next matches first, first moves; when it matches last, last moves.
            case R.id.callNext:
                if (callNextValue != null) {
                    if (callNextValue.equals(callFirstValue)) {
                        checkRemainingOption(callNextValue, callLastValue, callFirstGroup);
                        return;
                    } else if (callNextValue.equals(callLastValue)) {
                        checkRemainingOption(callNextValue, callFirstValue, callLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Same rule for the incoming call groups, using the exception button ids.
     */
    private synchronized void resolveExceptionCallConflicts(int groupId) {
        int callfirstval = exceptionCallFirstGroup.getCheckedRadioButtonId();
        int callnextval = exceptionCallNextGroup.getCheckedRadioButtonId();
        int calllastval = exceptionCallLastGroup.getCheckedRadioButtonId();

        String callFirstValue = null;
        String callNextValue = null;
        String callLastValue = null;

        switch (callfirstval) {
            case R.id.exceptionCallFirstOption2:
                callFirstValue = "2";
                break;
            case R.id.exceptionCallFirstOption3:
                callFirstValue = "3";
                break;
            case R.id.exceptionCallFirstOption1:
                callFirstValue = "1";
                break;
        }
        switch (callnextval) {
            case R.id.exceptionCallNextOption2:
                callNextValue = "2";
                break;
            case R.id.exceptionCallNextOption3:
                callNextValue = "3";
                break;
            case R.id.exceptionCallNextOption1:
                callNextValue = "1";
                break;
        }
        switch (calllastval) {
            case R.id.exceptionCallLastOption2:
                callLastValue = "2";
                break;
            case R.id.exceptionCallLastOption3:
                callLastValue = "3";
                break;
            case R.id.exceptionCallLastOption1:
                callLastValue = "1";
                break;
        }

        switch (groupId) {
            case R.id.exceptionCallFirst:
                // check if exceptionCallFirstGroup has conflict with exceptionCallNextGroup or exceptionCallLastGroup
                if (callFirstValue != null) {
                    if (callFirstValue.equals(callNextValue)) {
                        checkRemainingOption(callFirstValue, callLastValue, exceptionCallNextGroup);
                        return; // return after conflict resolution
                    } else if (callFirstValue.equals(callLastValue)) {
                        checkRemainingOption(callFirstValue, callNextValue, exceptionCallLastGroup);
                    }
                }
                break;
            case R.id.exceptionCallLast:
                if (callLastValue != null) {
                    if (callLastValue.equals(callFirstValue)) {
                        checkRemainingOption(callLastValue, callNextValue, exceptionCallFirstGroup);
                        return;
                    } else if (callLastValue.equals(callNextValue)) {
                        checkRemainingOption(callLastValue, callFirstValue, exceptionCallNextGroup);
                    }
                }
                break;
            case R.id.exceptionCallNext:
                if (callNextValue != null) {
                    if (callNextValue.equals(callFirstValue)) {
                        checkRemainingOption(callNextValue, callLastValue, exceptionCallFirstGroup);
                        return;
                    } else if (callNextValue.equals(callLastValue)) {
                        checkRemainingOption(callNextValue, callFirstValue, exceptionCallLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Same rule for the outgoing SMS groups.
     */
    private synchronized void resolveSmsConflicts(int groupId) {
        int smsfirstval = smsFirstGroup.getCheckedRadioButtonId();
        int smsnextval = smsNextGroup.getCheckedRadioButtonId();
        int smslastval = smsLastGroup.getCheckedRadioButtonId();

        String smsFirstValue = null;
        String smsNextValue = null;
        String smsLastValue = null;

        switch(smsfirstval){
            case R.id.smsFirstOption2:
                smsFirstValue = "2";
                break;
            case R.id.smsFirstOption3:
                smsFirstValue = "3";
                break;
            case R.id.smsFirstOption1:
                smsFirstValue = "1";
                break;
        }
        switch(smsnextval){
            case R.id.smsNextOption2:
                smsNextValue = "2";
                break;
            case R.id.smsNextOption3:
                smsNextValue = "3";
                break;
            case R.id.smsNextOption1:
                smsNextValue = "1";
                break;
        }
        switch(smslastval){
            case R.id.smsLastOption2:
                smsLastValue = "2";
                break;
            case R.id.smsLastOption3:
                smsLastValue = "3";
                break;
            case R.id.smsLastOption1:
                smsLastValue = "1";
                break;
        }

        switch(groupId){
            case R.id.smsFirst:
                // check if smsFirstGroup has conflict with smsNextGroup or smsLastGroup
                if(smsFirstValue != null) {
                    if (smsFirstValue.equals(smsNextValue)) {
                        checkRemainingOption(smsFirstValue, smsLastValue, smsNextGroup);
                        return; // return after conflict resolution
                    } else if (smsFirstValue.equals(smsLastValue)) {
                        checkRemainingOption(smsFirstValue, smsNextValue, smsLastGroup);
                    }
                }
                break;
            case R.id.smsLast:
                // check if smsLastGroup has conflict with smsFirstGroup or smsNextGroup
                if(smsLastValue != null) {
                    if (smsLastValue.equals(smsFirstValue)) {
                        checkRemainingOption(smsLastValue, smsNextValue, smsFirstGroup);
                        return; // return after conflict resolution
                    } else if (smsLastValue.equals(smsNextValue)) {
                        checkRemainingOption(smsLastValue, smsFirstValue, smsNextGroup);
                    }
                }
                break;
            case R.id.smsNext:
                // check if smsNextGroup has conflict with smsFirstGroup or smsLastGroup
                if(smsNextValue != null) {
                    if (smsNextValue.equals(smsFirstValue)) {
                        checkRemainingOption(smsNextValue, smsLastValue, smsFirstGroup);
                        return; // return after conflict resolution
                    } else if (smsNextValue.equals(smsLastValue)) {
                        checkRemainingOption(smsNextValue, smsFirstValue, smsLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Same rule for the incoming SMS groups.
     */
    private synchronized void resolveExceptionSmsConflicts(int groupId) {
        int smsfirstval = exceptionSmsFirstGroup.getCheckedRadioButtonId();
        int smsnextval = exceptionSmsNextGroup.getCheckedRadioButtonId();
        int smslastval = exceptionSmsLastGroup.getCheckedRadioButtonId();

        String smsFirstValue = null;
        String smsNextValue = null;
        String smsLastValue = null;

        switch(smsfirstval){
            case R.id.exceptionSmsFirstOption2:
                smsFirstValue = "2";
                break;
            case R.id.exceptionSmsFirstOption3:
                smsFirstValue = "3";
                break;
            case R.id.exceptionSmsFirstOption1:
                smsFirstValue = "1";
                break;
        }
        switch(smsnextval){
            case R.id.exceptionSmsNextOption2:
                smsNextValue = "2";
                break;
            case R.id.exceptionSmsNextOption3:
                smsNextValue = "3";
                break;
            case R.id.exceptionSmsNextOption1:
                smsNextValue = "1";
                break;
        }
        switch(smslastval){
            case R.id.exceptionSmsLastOption2:
                smsLastValue = "2";
                break;
            case R.id.exceptionSmsLastOption3:
                smsLastValue = "3";
                break;
            case R.id.exceptionSmsLastOption1:
                smsLastValue = "1";
                break;
        }

        switch(groupId){
            case R.id.exceptionSmsFirst:
                // check if exceptionSmsFirstGroup has conflict with exceptionSmsNextGroup or exceptionSmsLastGroup
                if(smsFirstValue != null) {
                    if (smsFirstValue.equals(smsNextValue)) {
                        checkRemainingOption(smsFirstValue, smsLastValue, exceptionSmsNextGroup);
                        return; // return after conflict resolution
                    } else if (smsFirstValue.equals(smsLastValue)) {
                        checkRemainingOption(smsFirstValue, smsNextValue, exceptionSmsLastGroup);
                    }
                }
                break;
            case R.id.exceptionSmsLast:
                if(smsLastValue != null) {
                    if (smsLastValue.equals(smsFirstValue)) {
                        checkRemainingOption(smsLastValue, smsNextValue, exceptionSmsFirstGroup);
                        return; // return after conflict resolution
                    } else if (smsLastValue.equals(smsNextValue)) {
                        checkRemainingOption(smsLastValue, smsFirstValue, exceptionSmsNextGroup);
                    }
                }
                break;
            case R.id.exceptionSmsNext:
                if(smsNextValue != null) {
                    if (smsNextValue.equals(smsFirstValue)) {
                        checkRemainingOption(smsNextValue, smsLastValue, exceptionSmsFirstGroup);
                        return; // return after conflict resolution
                    } else if (smsNextValue.equals(smsLastValue)) {
                        checkRemainingOption(smsNextValue, smsFirstValue, exceptionSmsLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Same comparisons, but moves go through checkOptionAvoidingConflict, so this path never gives
     * a first MMS group option 3.
     */
    private synchronized void resolveMmsConflicts(int groupId) {
        int mmsfirstval = mmsFirstGroup.getCheckedRadioButtonId();
        int callnextval = mmsNextGroup.getCheckedRadioButtonId();
        int calllastval = mmsLastGroup.getCheckedRadioButtonId();

        String callFirstValue = null;
        String callNextValue = null;
        String callLastValue = null;

        switch (mmsfirstval) {
            case R.id.mmsFirstOption2:
                callFirstValue = "2";
                break;
            case R.id.mmsFirstOption3:
                callFirstValue = "3";
                break;
            case R.id.mmsFirstOption1:
                callFirstValue = "1";
                break;
        }
        switch (callnextval) {
            case R.id.mmsNextOption2:
                callNextValue = "2";
                break;
            case R.id.mmsNextOption3:
                callNextValue = "3";
                break;
            case R.id.mmsNextOption1:
                callNextValue = "1";
                break;
        }
        switch (calllastval) {
            case R.id.mmsLastOption2:
                callLastValue = "2";
                break;
            case R.id.mmsLastOption3:
                callLastValue = "3";
                break;
            case R.id.mmsLastOption1:
                callLastValue = "1";
                break;
        }

        switch (groupId) {
            case R.id.mmsFirst:
                // check if mmsFirstGroup has conflict with mmsNextGroup or mmsLastGroup
                if(callFirstValue != null) {
                    if (callFirstValue.equals(callNextValue)) {
                        checkOptionAvoidingConflict(callFirstValue, callLastValue, mmsNextGroup);
                        return; // return after conflict resolution
                    } else if (callFirstValue.equals(callLastValue)) {
                        checkOptionAvoidingConflict(callFirstValue, callNextValue, mmsLastGroup);
                    }
                }
                break;
            case R.id.mmsLast:
                if(callLastValue != null) {
                    if (callLastValue.equals(callFirstValue)) {
                        // Moving the first MMS group is the case where
                        // checkOptionAvoidingConflict's special path can apply.
                        checkOptionAvoidingConflict(callLastValue, callNextValue, mmsFirstGroup);
                        return;
                    } else if (callLastValue.equals(callNextValue)) {
                        checkOptionAvoidingConflict(callLastValue, callFirstValue, mmsNextGroup);
                    }
                }
                break;
            case R.id.mmsNext:
                if(callNextValue != null) {
                    if (callNextValue.equals(callFirstValue)) {
                        checkOptionAvoidingConflict(callNextValue, callLastValue, mmsFirstGroup);
                        return;
                    } else if (callNextValue.equals(callLastValue)) {
                        checkOptionAvoidingConflict(callNextValue, callFirstValue, mmsLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Same as resolveMmsConflicts for the incoming MMS groups and their buttons.
     */
    private synchronized void resolveExceptionMmsConflicts(int groupId) {
        int mmsfirstval = exceptionMmsFirstGroup.getCheckedRadioButtonId();
        int callnextval = exceptionMmsNextGroup.getCheckedRadioButtonId();
        int calllastval = exceptionMmsLastGroup.getCheckedRadioButtonId();

        String callFirstValue = null;
        String callNextValue = null;
        String callLastValue = null;

        switch (mmsfirstval) {
            case R.id.exceptionMmsFirstOption2:
                callFirstValue = "2";
                break;
            case R.id.exceptionMmsFirstOption3:
                callFirstValue = "3";
                break;
            case R.id.exceptionMmsFirstOption1:
                callFirstValue = "1";
                break;
        }
        switch (callnextval) {
            case R.id.exceptionMmsNextOption2:
                callNextValue = "2";
                break;
            case R.id.exceptionMmsNextOption3:
                callNextValue = "3";
                break;
            case R.id.exceptionMmsNextOption1:
                callNextValue = "1";
                break;
        }
        switch (calllastval) {
            case R.id.exceptionMmsLastOption2:
                callLastValue = "2";
                break;
            case R.id.exceptionMmsLastOption3:
                callLastValue = "3";
                break;
            case R.id.exceptionMmsLastOption1:
                callLastValue = "1";
                break;
        }

        switch (groupId) {
            case R.id.exceptionMmsFirst:
                // check if exceptionMmsFirstGroup has conflict with exceptionMmsNextGroup or exceptionMmsLastGroup
                if(callFirstValue != null) {
                    if (callFirstValue.equals(callNextValue)) {
                        checkOptionAvoidingConflict(callFirstValue, callLastValue, exceptionMmsNextGroup);
                        return; // return after conflict resolution
                    } else if (callFirstValue.equals(callLastValue)) {
                        checkOptionAvoidingConflict(callFirstValue, callNextValue, exceptionMmsLastGroup);
                    }
                }
                break;
            case R.id.exceptionMmsLast:
                if(callLastValue != null) {
                    if (callLastValue.equals(callFirstValue)) {
                        checkOptionAvoidingConflict(callLastValue, callNextValue, exceptionMmsFirstGroup);
                        return;
                    } else if (callLastValue.equals(callNextValue)) {
                        checkOptionAvoidingConflict(callLastValue, callFirstValue, exceptionMmsNextGroup);
                    }
                }
                break;
            case R.id.exceptionMmsNext:
                if(callNextValue != null) {
                    if (callNextValue.equals(callFirstValue)) {
                        checkOptionAvoidingConflict(callNextValue, callLastValue, exceptionMmsFirstGroup);
                        return;
                    } else if (callNextValue.equals(callLastValue)) {
                        checkOptionAvoidingConflict(callNextValue, callFirstValue, exceptionMmsLastGroup);
                    }
                }
                break;
        }
    }

    /**
     * Runs on every change of a group's checked id, including clearCheck (checkedId -1) and
     * setChecked from code. With an empty changed group, the resolvers see null and change
     * nothing, and the summaries are still rebuilt.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // the switch helps us to identify the radio which is changed rather than on initialization state
        switch(group.getId()){
            case R.id.callFirst:
            case R.id.callNext:
            case R.id.callLast:
                resolveCallConflicts(group.getId());
                break;
            case R.id.smsFirst:
            case R.id.smsNext:
            case R.id.smsLast:
                resolveSmsConflicts(group.getId());
            case R.id.exceptionSmsFirst:
            case R.id.exceptionSmsNext:
            case R.id.exceptionSmsLast:
                resolveExceptionSmsConflicts(group.getId());
            case R.id.mmsFirst:
            case R.id.mmsNext:
            case R.id.mmsLast:
                resolveMmsConflicts(group.getId());
            case R.id.exceptionMmsFirst:
            case R.id.exceptionMmsNext:
            case R.id.exceptionMmsLast:
                resolveExceptionMmsConflicts(group.getId());
                break;
            case R.id.exceptionCallFirst:
            case R.id.exceptionCallNext:
            case R.id.exceptionCallLast:
                resolveExceptionCallConflicts(group.getId());
                break;
        }

        // now we introduce the summary while the radiogroup is changed
        updateSummaries();
    }

    /**
     * Rebuilds all six summary texts from the checked buttons, not from the arrays, so unsaved
     * changes show. Each text is a prefix string, then the first choice label, then next-label
     * plus choice and last-label plus choice when those slots are set, then a final period.
     */
    private void updateSummaries() {
        TextView summary = callSummary;
        String summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_divert_call_summary);
        {
            switch (callFirstGroup.getCheckedRadioButtonId()) {
                case R.id.callFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.callFirstOption3:
                    // Option 3 for calls also appends a string fetched by its numeric resource id.
                    summaryFormatText += describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.callFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            // An empty string means no checked button, and only then is the next-label left out.
            String optionSecond = "";
            switch (callNextGroup.getCheckedRadioButtonId()) {
                case R.id.callNextOption2:
                    optionSecond = describeValue("2");
                    break;
                case R.id.callNextOption3:
                    optionSecond = describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.callNextOption1:
                    optionSecond = describeValue("1");
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (callLastGroup.getCheckedRadioButtonId()) {
                case R.id.callLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.callLastOption3:
                    optionLast = describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.callLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            // The period is added even when no slot is set, giving just the prefix followed by
            // '.'.
            summary.setText(summaryFormatText + ".");
        }

        summary = exceptionCallSummary;
        // Incoming call summary, built the same way with its own prefix.
        summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_calls_summary);
        {
            switch (exceptionCallFirstGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionCallFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.exceptionCallFirstOption3:
                    summaryFormatText += describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.exceptionCallFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            String optionSecond = "";
            switch (exceptionCallNextGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionCallNextOption2:
                    optionSecond = describeValue("2");
                    break;
                case R.id.exceptionCallNextOption3:
                    optionSecond = describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.exceptionCallNextOption1:
                    optionSecond = describeValue("1");
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (exceptionCallLastGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionCallLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.exceptionCallLastOption3:
                    optionLast = describeValue("3") + StringUtils.getString(2131624078);
                    break;
                case R.id.exceptionCallLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            summary.setText(summaryFormatText + ".");
        }

        // SMS summaries use the same layout; option 3 appends a different numeric-id string.
        summary = smsSummary;
        summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_sms_summary);
        {
            switch (smsFirstGroup.getCheckedRadioButtonId()) {
                case R.id.smsFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.smsFirstOption3:
                    summaryFormatText += describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.smsFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            String optionSecond = "";
            switch (smsNextGroup.getCheckedRadioButtonId()) {
                case R.id.smsNextOption2:
                    optionSecond = describeValue("2");
                    break;
                case R.id.smsNextOption3:
                    optionSecond = describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.smsNextOption1:
                    optionSecond = describeValue("1");
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (smsLastGroup.getCheckedRadioButtonId()) {
                case R.id.smsLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.smsLastOption3:
                    optionLast = describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.smsLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            summary.setText(summaryFormatText + ".");
        }

        summary = exceptionSmsSummary;
        summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_exception_sms_summary);
        {
            switch (exceptionSmsFirstGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionSmsFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.exceptionSmsFirstOption3:
                    summaryFormatText += describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.exceptionSmsFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            String optionSecond = "";
            switch (exceptionSmsNextGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionSmsNextOption2:
                    optionSecond = describeValue("2");
                    break;
                case R.id.exceptionSmsNextOption3:
                    optionSecond = describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.exceptionSmsNextOption1:
                    optionSecond = describeValue("1");
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (exceptionSmsLastGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionSmsLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.exceptionSmsLastOption3:
                    optionLast = describeValue("3") + StringUtils.getString(2131624651);
                    break;
                case R.id.exceptionSmsLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            summary.setText(summaryFormatText + ".");
        }

        summary = mmsSummary;
        summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_mms_exception_summary);
        {
            // MMS first handles only options 1 and 2, so a checked option 3 adds no label.
            switch (mmsFirstGroup.getCheckedRadioButtonId()) {
                case R.id.mmsFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.mmsFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            String optionSecond = "";
            switch (mmsNextGroup.getCheckedRadioButtonId()) {
                case R.id.mmsNextOption2:
                    // The next choice is left out when its label already appears in the text, so
                    // first and next naming the same option show it once.
                    if (!summaryFormatText.contains(describeValue("2"))) {
                        optionSecond = describeValue("2");
                    }
                    break;
                case R.id.mmsNextOption1:
                    if (!summaryFormatText.contains(describeValue("1"))) {
                        optionSecond = describeValue("1");
                    }
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (mmsLastGroup.getCheckedRadioButtonId()) {
                case R.id.mmsLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.mmsLastOption3:
                    // Option 3 in the last MMS slot shows a string fetched by numeric id instead
                    // of describeValue("3").
                    optionLast = StringUtils.getString(2131624657);
                    break;
                case R.id.mmsLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            summary.setText(summaryFormatText + ".");
        }

        summary = exceptionMmsSummary;
        summaryFormatText = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_mms_summary);
        {
            // Incoming MMS summaries recognise only options 1 and 2 in each slot; a checked option
            // 3 adds nothing.
            switch (exceptionMmsFirstGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionMmsFirstOption2:
                    summaryFormatText += describeValue("2");
                    break;
                case R.id.exceptionMmsFirstOption1:
                    summaryFormatText += describeValue("1");
                    break;
            }

            String optionSecond = "";
            switch (exceptionMmsNextGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionMmsNextOption2:
                    if (!summaryFormatText.contains(describeValue("2"))) {
                        optionSecond = describeValue("2");
                    }
                    break;
                case R.id.exceptionMmsNextOption1:
                    if (!summaryFormatText.contains(describeValue("1"))) {
                        optionSecond = describeValue("1");
                    }
                    break;
            }
            if (!optionSecond.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_next) + optionSecond;
            }

            String optionLast = "";
            switch (exceptionMmsLastGroup.getCheckedRadioButtonId()) {
                case R.id.exceptionMmsLastOption2:
                    optionLast = describeValue("2");
                    break;
                case R.id.exceptionMmsLastOption1:
                    optionLast = describeValue("1");
                    break;
            }
            if (!optionLast.equals("")) {
                summaryFormatText += StringUtils.getString(R.string.ph_privivex_nce_divert_call_last) + optionLast;
            }
            summary.setText(summaryFormatText + ".");
        }
        }

        // returns the label of the given option value ("1", "2" or "3")
        private static String describeValue(String value){
            // Returns "" for any value other than "1", "2" or "3".
            String option = "";
            if(value.equals("1")){
                option = StringUtils.getString(R.string.ph_privivex_nce_countries_list_dialog_calls_act_network_summary);
            }
            else if(value.equals("2")){
                option = StringUtils.getString(R.string.ph_privivex_nce_calling_settings_ISP_settings_ext_txt);
            }
            else if(value.equals("3")){
                option = StringUtils.getString(R.string.ph_privivex_nce_calling_settings_fwd_divert_number_txt);
            }

            return option;
        }

        /**
         * Decides whether forwarding is changed through CallForwardUtility.applyForwarding or only
         * recorded. applyForwarding runs only while roaming: for the default case (countryIso
         * null) when the master country's forwarding hint is inactive, and for the master
         * country's own row when the hint is active. In both cases its boolean result, not the
         * requested value, is what gets stored.
         */
        private void applyCallForwarding(boolean forward, String countryIso) {
            // Roaming is read from HalfPriceService's localProfile at the time of the call.
            boolean isRoaming = HalfPriceService.localProfile.isRoaming();
            final String MASTER_COUNTRY_ISO = Common.getInstance().getMasterCountryIso();

            // The hint is looked up for the master country, whatever countryIso is.
            boolean forwardingHintActive = CallForwardUtility.isForwardingActive(MASTER_COUNTRY_ISO);

            if(isRoaming) {
                // Default case with the hint inactive: the result is stored as both the active and
                // the enabled flag in Common.
                if (countryIso == null && !forwardingHintActive) {
                    boolean reverted = CallForwardUtility.applyForwarding(activity, callForwardListener, forward);
                    Common.getInstance().setCallForwardingActive(reverted);
                    Common.getInstance().setForwardingEnabled(reverted);
                } else if (countryIso == null && forwardingHintActive) {
                    Common.getInstance().setForwardingEnabled(forward);
                } else if (MASTER_COUNTRY_ISO.equals(countryIso) && forwardingHintActive) {
                    boolean reverted = CallForwardUtility.applyForwarding(activity, callForwardListener, forward);
                    Common.getInstance().setCallForwardingActive(reverted);
                    CountryExceptionsTable.setForward(countryIso, reverted);
                } else {
                    CountryExceptionsTable.setForward(countryIso, forward);
                }
            } else {
                // When not roaming nothing is applied. The request goes into Common for the
                // default case or into the country row otherwise.
                if(countryIso == null){
                    Common.getInstance().setForwardingEnabled(forward);
                } else {
                    CountryExceptionsTable.setForward(countryIso, forward);
                }

            }
        }

        // sets whether divert option list will be enabled
        private void setOptionEnabled(boolean enabled) {
	        // Only incoming call last option 3 follows this flag. Every other button keeps the
	        // enabled state set in the constructor.
	        exceptionCallLastOption3.setEnabled(enabled);
	    }

	/**
	 * Arms flags but never disarms them. A next flag is set when its group holds option 1 or 2,
	 * and a last flag when its group holds option 3. Groups holding another option, or none, leave
	 * their flag as it is.
	 */
	private void updateSkipFlags(){
        // -1 is RadioGroup's id for no checked button, so empty groups are skipped.
        if(callNextGroup.getCheckedRadioButtonId() != -1){
            int call = callNextGroup.getCheckedRadioButtonId();
            if(call == R.id.callNextOption1){
                skipCallNextClick = true;
            } else if (call == R.id.callNextOption2){
                skipCallNextClick = true;
            }
        }
        // Last groups arm only on option 3, the one the constructor leaves tappable in most last
        // groups.
        if(callLastGroup.getCheckedRadioButtonId() != -1){
            if(callLastGroup.getCheckedRadioButtonId() == R.id.callLastOption3){
                skipCallLastClick = true;
            }
        }
        if(exceptionCallNextGroup.getCheckedRadioButtonId() != -1){
            int call = exceptionCallNextGroup.getCheckedRadioButtonId();
            if(call == R.id.exceptionCallNextOption1){
                skipExceptionCallNextClick = true;
            } else if (call == R.id.exceptionCallNextOption2){
                skipExceptionCallNextClick = true;
            }
        }
        if(exceptionCallLastGroup.getCheckedRadioButtonId() != -1){
            if(exceptionCallLastGroup.getCheckedRadioButtonId() == R.id.exceptionCallLastOption3){
                skipExceptionCallLastClick = true;
            }
        }
        if(smsNextGroup.getCheckedRadioButtonId() != -1){
            int sms = smsNextGroup.getCheckedRadioButtonId();
            if(sms == R.id.smsNextOption1){
                skipSmsNextClick = true;
            } else if (sms == R.id.smsNextOption2){
                skipSmsNextClick = true;
            }
        }
        if(smsLastGroup.getCheckedRadioButtonId() != -1){
            if(smsLastGroup.getCheckedRadioButtonId() == R.id.smsLastOption3){
                skipSmsLastClick = true;
            }
        }
        if(exceptionSmsNextGroup.getCheckedRadioButtonId() != -1){
            int sms = exceptionSmsNextGroup.getCheckedRadioButtonId();
            if(sms == R.id.exceptionSmsNextOption1){
                skipExceptionSmsNextClick = true;
            } else if (sms == R.id.exceptionSmsNextOption2){
                skipExceptionSmsNextClick = true;
            }
        }
        if(exceptionSmsLastGroup.getCheckedRadioButtonId() != -1){
            if(exceptionSmsLastGroup.getCheckedRadioButtonId() == R.id.exceptionSmsLastOption3){
                skipExceptionSmsLastClick = true;
            }
        }
        if(mmsNextGroup.getCheckedRadioButtonId() != -1){
            int mms = mmsNextGroup.getCheckedRadioButtonId();
            if(mms == R.id.mmsNextOption1){
                skipMmsNextClick = true;
            } else if (mms == R.id.mmsNextOption2){
                skipMmsNextClick = true;
            }
        }
        if(mmsLastGroup.getCheckedRadioButtonId() != -1){
            if(mmsLastGroup.getCheckedRadioButtonId() == R.id.mmsLastOption3){
                skipMmsLastClick = true;
            }
        }
        if(exceptionMmsNextGroup.getCheckedRadioButtonId() != -1){
            int mms = exceptionMmsNextGroup.getCheckedRadioButtonId();
            if(mms == R.id.exceptionMmsNextOption1){
                skipExceptionMmsNextClick = true;
            } else if (mms == R.id.exceptionMmsNextOption2){
                skipExceptionMmsNextClick = true;
            }
        }
        if(exceptionMmsLastGroup.getCheckedRadioButtonId() != -1){
            if(exceptionMmsLastGroup.getCheckedRadioButtonId() == R.id.exceptionMmsLastOption3){
                skipExceptionMmsLastClick = true;
            }
        }
    }
}
