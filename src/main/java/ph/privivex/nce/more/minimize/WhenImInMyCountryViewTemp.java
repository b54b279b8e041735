/*
 * Binds a settings screen to option codes kept in the Common singleton and sends changed settings
 * through HalfPriceService. The screen has six sets of three radio groups, and each set's call,
 * sms and mms groups feed Opt1, Opt2 and Opt3 of one stored string such as "Opt1=1;Opt2=2;Opt3=3".
 * loadSelections parses the stored in and out MinimizeHC strings into per-option codes, checks the
 * matching buttons and remembers the raw strings. saveSelections reads the groups back into codes,
 * then rebuilds the strings on a background thread and sends only those that differ from the
 * remembered ones. While the user edits, the group listener keeps each set's three groups on
 * distinct codes and rewrites the summaries, and the button click and checked-change listeners
 * together let a second tap on a checked sms or mms button clear its group.
 */
package ph.privivex.nce.more.minimize;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MinimizeHC;

/**
 * A view of When I'm In My Country settings.
 */
public class WhenImInMyCountryViewTemp implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = WhenImInMyCountryViewTemp.class.getSimpleName();

    /**
     * Read at the end of saveSelections to choose where to go next: when true the call forwarding
     * screen is refreshed and shown, otherwise the minimize home screen is shown. Being static, it
     * is shared by every instance of this view.
     */
    public static boolean sReloadRequired = false;
    private final boolean initialized = true;

    /**
     * Layout passed in by the caller; every findViewById lookup below and the confirmation
     * snackbar in saveSelections go through it.
     */
    private final LinearLayout rootView;

    private final HalfPriceAndroidClientActivity activity;
    /**
     * Supplies navigation after saving and receives the read-more title when the country row is
     * clicked.
     */
    private final MoreManager moreManager;

    /**
     * Row whose click is routed to onClick, which recognises it by its id and sets the read-more
     * title.
     */
    private LinearLayout countryLayout;

    /**
     * Set one groups; saveSelections writes their codes to OutCallOpt1, OutCallOpt2 and
     * OutCallOpt3, and loadSelections reads them back from the same fields.
     */
    private RadioGroup setOneCallGroup;
    private RadioGroup setOneSmsGroup;
    private RadioGroup setOneMmsGroup;

    /**
     * Set two groups, stored as InCallOpt1 to InCallOpt3 and sent as the in-call string.
     */
    private RadioGroup setTwoCallGroup;
    private RadioGroup setTwoSmsGroup;
    private RadioGroup setTwoMmsGroup;

    /**
     * Set three groups, stored as OutSmsOpt1 to OutSmsOpt3.
     */
    private RadioGroup setThreeCallGroup;
    private RadioGroup setThreeSmsGroup;
    private RadioGroup setThreeMmsGroup;

    /**
     * Set five groups, declared ahead of set four, stored as OutMmsOpt1 to OutMmsOpt3.
     */
    private RadioGroup setFiveCallGroup;
    private RadioGroup setFiveSmsGroup;
    private RadioGroup setFiveMmsGroup;

    /**
     * Set four groups, stored as InSmsOpt1 to InSmsOpt3.
     */
    private RadioGroup setFourCallGroup;
    private RadioGroup setFourSmsGroup;
    private RadioGroup setFourMmsGroup;

    /**
     * Set six groups, stored as InMmsOpt1 to InMmsOpt3.
     */
    private RadioGroup setSixCallGroup;
    private RadioGroup setSixSmsGroup;
    private RadioGroup setSixMmsGroup;

    /**
     * Button fields are numbered by a running count, not by set, so their names do not match the
     * groups; in each triple OptionOne, OptionTwo and OptionThree stand for codes "1", "2" and
     * "3". These three belong to the set one call group.
     */
    private RadioButton setOneOptionOne;
    private RadioButton setOneOptionTwo;
    private RadioButton setOneOptionThree;

    /**
     * Buttons of the set one sms group.
     */
    private RadioButton setTwoOptionOne;
    private RadioButton setTwoOptionTwo;
    private RadioButton setTwoOptionThree;

    /**
     * Buttons of the set one mms group.
     */
    private RadioButton setThreeOptionOne;
    private RadioButton setThreeOptionTwo;
    private RadioButton setThreeOptionThree;

    /**
     * Buttons of the set two call group.
     */
    private RadioButton setFourCallOptionOne;
    private RadioButton setFourCallOptionTwo;
    private RadioButton setFourCallOptionThree;

    /**
     * Buttons of the set two sms group.
     */
    private RadioButton setFiveOptionOne;
    private RadioButton setFiveOptionTwo;
    private RadioButton setFiveOptionThree;

    /**
     * Buttons of the set two mms group; OptionThree here is the only button that setOptionEnabled
     * toggles.
     */
    private RadioButton setSixOptionOne;
    private RadioButton setSixOptionTwo;
    private RadioButton setSixOptionThree;

    /**
     * Buttons of the set three call group, despite the "Four" in their names.
     */
    private RadioButton setFourOptionOne;
    private RadioButton setFourOptionTwo;
    private RadioButton setFourOptionThree;

    /**
     * Buttons of the set three sms group.
     */
    private RadioButton setSevenOptionOne;
    private RadioButton setSevenOptionTwo;
    private RadioButton setSevenOptionThree;

    /**
     * Buttons of the set three mms group.
     */
    private RadioButton setEightOptionOne;
    private RadioButton setEightOptionTwo;
    private RadioButton setEightOptionThree;

    /**
     * Buttons of the set four call group.
     */
    private RadioButton setNineOptionOne;
    private RadioButton setNineOptionTwo;
    private RadioButton setNineOptionThree;

    /**
     * Buttons of the set four sms group.
     */
    private RadioButton setTenOptionOne;
    private RadioButton setTenOptionTwo;
    private RadioButton setTenOptionThree;

    /**
     * Buttons of the set four mms group.
     */
    private RadioButton setElevenOptionOne;
    private RadioButton setElevenOptionTwo;
    private RadioButton setElevenOptionThree;

    /**
     * Buttons of the set five call group.
     */
    private RadioButton setTwelveOptionOne;
    private RadioButton setTwelveOptionTwo;
    private RadioButton setTwelveOptionThree;

    /**
     * Buttons of the set five sms group.
     */
    private RadioButton setThirteenOptionOne;
    private RadioButton setThirteenOptionTwo;
    private RadioButton setThirteenOptionThree;

    /**
     * Buttons of the set five mms group.
     */
    private RadioButton setFourteenOptionOne;
    private RadioButton setFourteenOptionTwo;
    private RadioButton setFourteenOptionThree;

    /**
     * Buttons of the set six call group.
     */
    private RadioButton setFifteenOptionOne;
    private RadioButton setFifteenOptionTwo;
    private RadioButton setFifteenOptionThree;

    /**
     * Buttons of the set six sms group.
     */
    private RadioButton setSixteenOptionOne;
    private RadioButton setSixteenOptionTwo;
    private RadioButton setSixteenOptionThree;

    /**
     * Buttons of the set six mms group.
     */
    private RadioButton setSeventeenOptionOne;
    private RadioButton setSeventeenOptionTwo;
    private RadioButton setSeventeenOptionThree;

    /**
     * One summary line per set, rebuilt from the checked buttons by updateSummaries each time any
     * group's selection changes and at the end of loadSelections.
     */
    private TextView setOneSummary;
    private TextView setTwoSummary;
    private TextView setThreeSummary;
    private TextView setFourSummary;
    private TextView setFiveSummary;
    private TextView setSixSummary;

    /**
     * Looks up every view, fixes which buttons can be tapped, registers this object as all three
     * kinds of listener, and finally loads the stored selections. The listeners must be in place
     * before loadSelections, because its setChecked calls rely on the group listener to run the
     * set syncing and on the button listener to reset the toggle flags.
     */
    public WhenImInMyCountryViewTemp(HalfPriceAndroidClientActivity activity, MoreManager manager, LinearLayout layout) {
        this.rootView = layout;
        this.activity = activity;
        this.moreManager = manager;

        // Initialize the UI elements
        countryLayout = (LinearLayout) rootView.findViewById(2131297288);

        // Group ids found here are the same ids that onCheckedChanged and the syncSet methods
        // switch on, so a layout change must update both places.
        setOneCallGroup = (RadioGroup) rootView.findViewById(2131297874);
        setOneSmsGroup = (RadioGroup) rootView.findViewById(2131297876);
        setOneMmsGroup = (RadioGroup) rootView.findViewById(2131297875);

        setTwoCallGroup = (RadioGroup) rootView.findViewById(2131297880);
        setTwoSmsGroup = (RadioGroup) rootView.findViewById(2131297882);
        setTwoMmsGroup = (RadioGroup) rootView.findViewById(2131297881);

        setThreeCallGroup = (RadioGroup) rootView.findViewById(2131297889);
        setThreeSmsGroup = (RadioGroup) rootView.findViewById(2131297891);
        setThreeMmsGroup = (RadioGroup) rootView.findViewById(2131297890);

        setFiveCallGroup = (RadioGroup) rootView.findViewById(2131297877);
        setFiveSmsGroup = (RadioGroup) rootView.findViewById(2131297879);
        setFiveMmsGroup = (RadioGroup) rootView.findViewById(2131297878);

        setFourCallGroup = (RadioGroup) rootView.findViewById(2131297886);
        setFourSmsGroup = (RadioGroup) rootView.findViewById(2131297888);
        setFourMmsGroup = (RadioGroup) rootView.findViewById(2131297887);

        setSixCallGroup = (RadioGroup) rootView.findViewById(2131297883);
        setSixSmsGroup = (RadioGroup) rootView.findViewById(2131297885);
        setSixMmsGroup = (RadioGroup) rootView.findViewById(2131297884);

        // Button ids found here reappear as case labels in updateSummaries, saveSelections, the
        // syncSet methods and updateWasChecked; the id-to-code mapping must stay the same in all
        // of them.
        setOneOptionOne = (RadioButton) rootView.findViewById(2131297816);
        setOneOptionTwo = (RadioButton) rootView.findViewById(2131297814);
        setOneOptionThree = (RadioButton) rootView.findViewById(2131297815);

        setTwoOptionOne = (RadioButton) rootView.findViewById(2131297822);
        setTwoOptionTwo = (RadioButton) rootView.findViewById(2131297820);
        setTwoOptionThree = (RadioButton) rootView.findViewById(2131297821);

        setThreeOptionOne = (RadioButton) rootView.findViewById(2131297819);
        setThreeOptionTwo = (RadioButton) rootView.findViewById(2131297817);
        setThreeOptionThree = (RadioButton) rootView.findViewById(2131297818);

        setFourCallOptionOne = (RadioButton) rootView.findViewById(2131297836);
        setFourCallOptionTwo = (RadioButton) rootView.findViewById(2131297834);
        setFourCallOptionThree = (RadioButton) rootView.findViewById(2131297835);

        setFiveOptionOne = (RadioButton) rootView.findViewById(2131297842);
        setFiveOptionTwo = (RadioButton) rootView.findViewById(2131297840);
        setFiveOptionThree = (RadioButton) rootView.findViewById(2131297841);

        setSixOptionOne = (RadioButton) rootView.findViewById(2131297839);
        setSixOptionTwo = (RadioButton) rootView.findViewById(2131297837);
        setSixOptionThree = (RadioButton) rootView.findViewById(2131297838);

        setFourOptionOne = (RadioButton) rootView.findViewById(2131297863);
        setFourOptionTwo = (RadioButton) rootView.findViewById(2131297861);
        setFourOptionThree = (RadioButton) rootView.findViewById(2131297862);

        setSevenOptionOne = (RadioButton) rootView.findViewById(2131297869);
        setSevenOptionTwo = (RadioButton) rootView.findViewById(2131297867);
        setSevenOptionThree = (RadioButton) rootView.findViewById(2131297868);

        setEightOptionOne = (RadioButton) rootView.findViewById(2131297866);
        setEightOptionTwo = (RadioButton) rootView.findViewById(2131297864);
        setEightOptionThree = (RadioButton) rootView.findViewById(2131297865);

        setNineOptionOne = (RadioButton) rootView.findViewById(2131297854);
        setNineOptionTwo = (RadioButton) rootView.findViewById(2131297852);
        setNineOptionThree = (RadioButton) rootView.findViewById(2131297853);

        setTenOptionOne = (RadioButton) rootView.findViewById(2131297860);
        setTenOptionTwo = (RadioButton) rootView.findViewById(2131297858);
        setTenOptionThree = (RadioButton) rootView.findViewById(2131297859);

        setElevenOptionOne = (RadioButton) rootView.findViewById(2131297857);
        setElevenOptionTwo = (RadioButton) rootView.findViewById(2131297855);
        setElevenOptionThree = (RadioButton) rootView.findViewById(2131297856);

        setTwelveOptionOne = (RadioButton) rootView.findViewById(2131297826);
        setTwelveOptionTwo = (RadioButton) rootView.findViewById(2131297824);
        setTwelveOptionThree = (RadioButton) rootView.findViewById(2131297825);

        setThirteenOptionOne = (RadioButton) rootView.findViewById(2131297832);
        setThirteenOptionTwo = (RadioButton) rootView.findViewById(2131297830);
        setThirteenOptionThree = (RadioButton) rootView.findViewById(2131297831);

        setFourteenOptionOne = (RadioButton) rootView.findViewById(2131297829);
        setFourteenOptionTwo = (RadioButton) rootView.findViewById(2131297827);
        setFourteenOptionThree = (RadioButton) rootView.findViewById(2131297828);

        setFifteenOptionOne = (RadioButton) rootView.findViewById(2131297845);
        setFifteenOptionTwo = (RadioButton) rootView.findViewById(2131297843);
        setFifteenOptionThree = (RadioButton) rootView.findViewById(2131297844);

        setSixteenOptionOne = (RadioButton) rootView.findViewById(2131297851);
        setSixteenOptionTwo = (RadioButton) rootView.findViewById(2131297849);
        setSixteenOptionThree = (RadioButton) rootView.findViewById(2131297850);

        setSeventeenOptionOne = (RadioButton) rootView.findViewById(2131297848);
        setSeventeenOptionTwo = (RadioButton) rootView.findViewById(2131297846);
        setSeventeenOptionThree = (RadioButton) rootView.findViewById(2131297847);

        // Disabling follows one pattern in all six sets: the call and sms groups lose their code
        // "3" button and the mms group loses codes "1" and "2", so by tapping the user can only
        // pick codes 1 or 2 for call and sms and code 3 for mms. setChecked from code still works
        // on disabled buttons.
        try {
            setOneOptionThree.setEnabled(false);
            setTwoOptionThree.setEnabled(false);
            setThreeOptionTwo.setEnabled(false);
            setThreeOptionOne.setEnabled(false);
            setFourOptionThree.setEnabled(false);
            setSevenOptionThree.setEnabled(false);
            setEightOptionTwo.setEnabled(false);
            setEightOptionOne.setEnabled(false);
            setTwelveOptionThree.setEnabled(false);
            setThirteenOptionThree.setEnabled(false);
            setFourteenOptionTwo.setEnabled(false);
            setFourteenOptionOne.setEnabled(false);
            setFourCallOptionThree.setEnabled(false);
            setFiveOptionThree.setEnabled(false);
            setSixOptionTwo.setEnabled(false);
            setSixOptionOne.setEnabled(false);
            setNineOptionThree.setEnabled(false);
            setTenOptionThree.setEnabled(false);
            setElevenOptionTwo.setEnabled(false);
            setElevenOptionOne.setEnabled(false);
            setFifteenOptionThree.setEnabled(false);
            setSixteenOptionThree.setEnabled(false);
            setSeventeenOptionTwo.setEnabled(false);
            setSeventeenOptionOne.setEnabled(false);

            // Click listeners let onClick clear an sms or mms group when its already checked
            // button is tapped again. The set one call buttons and a few others are not
            // registered, so tapping them never reaches onClick.
            setTwoOptionOne.setOnClickListener(this);
            setTwoOptionTwo.setOnClickListener(this);
            setTwoOptionThree.setOnClickListener(this);
            setThreeOptionOne.setOnClickListener(this);
            setThreeOptionTwo.setOnClickListener(this);
            setThreeOptionThree.setOnClickListener(this);
            setFourCallOptionThree.setOnClickListener(this);
            setFiveOptionOne.setOnClickListener(this);
            setFiveOptionTwo.setOnClickListener(this);
            setFiveOptionThree.setOnClickListener(this);
            setSixOptionOne.setOnClickListener(this);
            setSixOptionTwo.setOnClickListener(this);
            setSixOptionThree.setOnClickListener(this);
            setSevenOptionOne.setOnClickListener(this);
            setSevenOptionTwo.setOnClickListener(this);
            setSevenOptionThree.setOnClickListener(this);
            setEightOptionOne.setOnClickListener(this);
            setEightOptionTwo.setOnClickListener(this);
            setEightOptionThree.setOnClickListener(this);
            setTenOptionOne.setOnClickListener(this);
            setTenOptionTwo.setOnClickListener(this);
            setTenOptionThree.setOnClickListener(this);
            setElevenOptionOne.setOnClickListener(this);
            setElevenOptionTwo.setOnClickListener(this);
            setElevenOptionThree.setOnClickListener(this);
            setTwelveOptionOne.setOnClickListener(this);
            setTwelveOptionTwo.setOnClickListener(this);
            setTwelveOptionThree.setOnClickListener(this);
            setThirteenOptionOne.setOnClickListener(this);
            setThirteenOptionTwo.setOnClickListener(this);
            setThirteenOptionThree.setOnClickListener(this);
            setFourteenOptionOne.setOnClickListener(this);
            setFourteenOptionTwo.setOnClickListener(this);
            setFourteenOptionThree.setOnClickListener(this);
            setFifteenOptionOne.setOnClickListener(this);
            setFifteenOptionTwo.setOnClickListener(this);
            setFifteenOptionThree.setOnClickListener(this);
            setSixteenOptionOne.setOnClickListener(this);
            setSixteenOptionTwo.setOnClickListener(this);
            setSixteenOptionThree.setOnClickListener(this);
            setSeventeenOptionOne.setOnClickListener(this);
            setSeventeenOptionTwo.setOnClickListener(this);
            setSeventeenOptionThree.setOnClickListener(this);

            // Any checked-state change on these buttons runs onCheckedChanged(CompoundButton),
            // which lowers all the toggle flags. This is what makes the first tap on a new button
            // select it instead of clearing it.
            setTwoOptionOne.setOnCheckedChangeListener(this);
            setTwoOptionTwo.setOnCheckedChangeListener(this);
            setTwoOptionThree.setOnCheckedChangeListener(this);
            setThreeOptionOne.setOnCheckedChangeListener(this);
            setThreeOptionTwo.setOnCheckedChangeListener(this);
            setThreeOptionThree.setOnCheckedChangeListener(this);
            setFiveOptionOne.setOnCheckedChangeListener(this);
            setFiveOptionTwo.setOnCheckedChangeListener(this);
            setFiveOptionThree.setOnCheckedChangeListener(this);
            setSixOptionOne.setOnCheckedChangeListener(this);
            setSixOptionTwo.setOnCheckedChangeListener(this);
            setSixOptionThree.setOnCheckedChangeListener(this);
            setSevenOptionOne.setOnCheckedChangeListener(this);
            setSevenOptionTwo.setOnCheckedChangeListener(this);
            setSevenOptionThree.setOnCheckedChangeListener(this);
            setEightOptionOne.setOnCheckedChangeListener(this);
            setEightOptionTwo.setOnCheckedChangeListener(this);
            setEightOptionThree.setOnCheckedChangeListener(this);
            setTenOptionOne.setOnCheckedChangeListener(this);
            setTenOptionTwo.setOnCheckedChangeListener(this);
            setTenOptionThree.setOnCheckedChangeListener(this);
            setElevenOptionOne.setOnCheckedChangeListener(this);
            setElevenOptionTwo.setOnCheckedChangeListener(this);
            setElevenOptionThree.setOnCheckedChangeListener(this);
            setThirteenOptionOne.setOnCheckedChangeListener(this);
            setThirteenOptionTwo.setOnCheckedChangeListener(this);
            setThirteenOptionThree.setOnCheckedChangeListener(this);
            setFourteenOptionOne.setOnCheckedChangeListener(this);
            setFourteenOptionTwo.setOnCheckedChangeListener(this);
            setFourteenOptionThree.setOnCheckedChangeListener(this);
            setSixteenOptionOne.setOnCheckedChangeListener(this);
            setSixteenOptionTwo.setOnCheckedChangeListener(this);
            setSixteenOptionThree.setOnCheckedChangeListener(this);
            setSeventeenOptionOne.setOnCheckedChangeListener(this);
            setSeventeenOptionTwo.setOnCheckedChangeListener(this);
            setSeventeenOptionThree.setOnCheckedChangeListener(this);

            // Shares onClick with the buttons; onClick tells the row apart by its id.
            countryLayout.setOnClickListener(this);

            // Summary views are looked up inside the try, after the listener setup, so they are
            // only assigned if none of the calls above throws.
            setOneSummary = (TextView) rootView.findViewById(2131298188);
            setTwoSummary = (TextView) rootView.findViewById(2131298189);
            setThreeSummary = (TextView) rootView.findViewById(2131298190);
            setFourSummary = (TextView) rootView.findViewById(2131298184);
            setFiveSummary = (TextView) rootView.findViewById(2131298187);
            setSixSummary = (TextView) rootView.findViewById(2131298186);

            // Every group reports to onCheckedChanged(RadioGroup, int), which keeps the set's
            // three codes distinct and refreshes the summaries.
            setOneCallGroup.setOnCheckedChangeListener(this);
            setOneSmsGroup.setOnCheckedChangeListener(this);
            setOneMmsGroup.setOnCheckedChangeListener(this);

            setTwoCallGroup.setOnCheckedChangeListener(this);
            setTwoSmsGroup.setOnCheckedChangeListener(this);
            setTwoMmsGroup.setOnCheckedChangeListener(this);

            setThreeCallGroup.setOnCheckedChangeListener(this);
            setThreeSmsGroup.setOnCheckedChangeListener(this);
            setThreeMmsGroup.setOnCheckedChangeListener(this);

            setFourCallGroup.setOnCheckedChangeListener(this);
            setFourSmsGroup.setOnCheckedChangeListener(this);
            setFourMmsGroup.setOnCheckedChangeListener(this);

            setFiveCallGroup.setOnCheckedChangeListener(this);
            setFiveSmsGroup.setOnCheckedChangeListener(this);
            setFiveMmsGroup.setOnCheckedChangeListener(this);

            setSixCallGroup.setOnCheckedChangeListener(this);
            setSixSmsGroup.setOnCheckedChangeListener(this);
            setSixMmsGroup.setOnCheckedChangeListener(this);

        } catch (Exception e) {
            // A failure while wiring is only printed; construction carries on and still calls
            // loadSelections.
            e.printStackTrace();
        }

        // Runs last so the screen opens showing the stored codes.
        loadSelections();
    }

    /**
     * Rebuilds the screen from Common. The order is: clear all groups, set the enabled state from
     * roaming, parse the stored MinimizeHC strings into per-option codes, check the matching
     * buttons, then refresh the summaries and toggle flags. Each getXxxOpt getter must return a
     * non-null string, because its result is compared with equals directly.
     */
    public final <MatchCollection> void loadSelections() {
        // Re-enables the roaming-dependent button first, so a previous disabled state does not
        // carry over before the roaming check below decides again.
        setOptionEnabled(true);

        // Clearing every group first means a code that matches no button leaves its group empty,
        // instead of keeping a selection from an earlier load.
        setOneCallGroup.clearCheck();
        setOneSmsGroup.clearCheck();
        setOneMmsGroup.clearCheck();

        setTwoCallGroup.clearCheck();
        setTwoSmsGroup.clearCheck();
        setTwoMmsGroup.clearCheck();

        setThreeCallGroup.clearCheck();
        setThreeSmsGroup.clearCheck();
        setThreeMmsGroup.clearCheck();

        setFourCallGroup.clearCheck();
        setFourSmsGroup.clearCheck();
        setFourMmsGroup.clearCheck();

        setFiveCallGroup.clearCheck();
        setFiveSmsGroup.clearCheck();
        setFiveMmsGroup.clearCheck();

        setSixCallGroup.clearCheck();
        setSixSmsGroup.clearCheck();
        setSixMmsGroup.clearCheck();

        // Roaming state comes from the service's local profile and decides, together with the
        // roaming-check setting, whether the set two mms code "3" button is usable.
        boolean isCurrentlyRoaming = HalfPriceService.localProfile.isRoaming();

        boolean enableRoamingCheck = Common.getInstance().isRoamingCheckEnabled();

        // Disabled while the roaming check is on and the device is not roaming
        if (enableRoamingCheck && !isCurrentlyRoaming) {
            // With the check on and the device not roaming, the button is disabled. In every other
            // combination it stays enabled.
            setOptionEnabled(false);
        } else {
            setOptionEnabled(true);
        }

        // The in-call string is split on ";" and then on "=". For example, "Opt1=1;Opt2=2;Opt3=3"
        // gives the parts "Opt1=1", "Opt2=2" and "Opt3=3", and index 1 of each gives "1", "2" and
        // "3". The string must have at least three ";" parts, each containing "=", or the indexing
        // throws.
        if (Common.getInstance().getInMinimizeHC() != null && Common.getInstance().getInMinimizeHC().getmCallHC() != null) {
            // Kept so that saveSelections can send this setting again only when the rebuilt string
            // differs. The field stays null when no in HC is stored, and saving then treats the
            // setting as changed.
            previousCallHc = Common.getInstance().getInMinimizeHC().getmCallHC();
            final String itemsToIterate = previousCallHc;
            final String[] items = itemsToIterate.split(";");
            final String optionValue1 = items[0];
            final String optionValue2 = items[1];
            final String optionValue3 = items[2];
            String[] optionValue1Result = optionValue1.split("=");
            String[] optionValue2Result = optionValue2.split("=");
            String[] optionValue3Result = optionValue3.split("=");
            // Only the value after "=" is kept; the key text before it is not checked, so the
            // position of each part alone decides which option it sets.
            Common.getInstance().setInCallOpt1(optionValue1Result[1]);
            Common.getInstance().setInCallOpt2(optionValue2Result[1]);
            Common.getInstance().setInCallOpt3(optionValue3Result[1]);
            // The sms and mms in-strings are parsed only inside the in-call branch. When no
            // in-call string is stored they are not read, and the In sms and mms codes keep
            // whatever Common held before.
            if (Common.getInstance().getInMinimizeHC() != null && Common.getInstance().getInMinimizeHC().getmSMSHC() != null) {
                previousSmsHc = Common.getInstance().getInMinimizeHC().getmSMSHC();
                final String itemsToIterateOne = previousSmsHc;
                final String[] itemsOne = itemsToIterateOne.split(";");
                final String optionValue1Two = itemsOne[0];
                final String optionValue2Two = itemsOne[1];
                final String optionValue3Two = itemsOne[2];
                String[] optionValue1TwoResult = optionValue1Two.split("=");
                String[] optionValue2TwoResult = optionValue2Two.split("=");
                String[] optionValue3TwoResult = optionValue3Two.split("=");
                Common.getInstance().setInSmsOpt1(optionValue1TwoResult[1]);
                Common.getInstance().setInSmsOpt2(optionValue2TwoResult[1]);
                Common.getInstance().setInSmsOpt3(optionValue3TwoResult[1]);
            }
            // Same parse for the in mms string, filling InMmsOpt1 to InMmsOpt3 and remembering
            // previousMmsHc.
            if (Common.getInstance().getInMinimizeHC() != null && Common.getInstance().getInMinimizeHC().getmMMSHC() != null) {
                previousMmsHc = Common.getInstance().getInMinimizeHC().getmMMSHC();
                final String itemsToIterateOne = previousMmsHc;
                final String[] itemsOne = itemsToIterateOne.split(";");
                final String optionValue1Two = itemsOne[0];
                final String optionValue2Two = itemsOne[1];
                final String optionValue3Two = itemsOne[2];
                String[] optionValue1TwoResult = optionValue1Two.split("=");
                String[] optionValue2TwoResult = optionValue2Two.split("=");
                String[] optionValue3TwoResult = optionValue3Two.split("=");
                Common.getInstance().setInMmsOpt1(optionValue1TwoResult[1]);
                Common.getInstance().setInMmsOpt2(optionValue2TwoResult[1]);
                Common.getInstance().setInMmsOpt3(optionValue3TwoResult[1]);
            }

        }

        // Out strings are parsed the same way into the Out codes. Again, the sms and mms parts are
        // read only when an out-call string exists.
        if (Common.getInstance().getOutMinimizeHC() != null && Common.getInstance().getOutMinimizeHC().getmCallHC() != null) {
            previousCallHc2 = Common.getInstance().getOutMinimizeHC().getmCallHC();
            final String itemsToIterate = previousCallHc2;
            final String[] items = itemsToIterate.split(";");
            final String optionValue1 = items[0];
            final String optionValue2 = items[1];
            final String optionValue3 = items[2];
            String[] optionValue1Result = optionValue1.split("=");
            String[] optionValue2Result = optionValue2.split("=");
            String[] optionValue3Result = optionValue3.split("=");
            Common.getInstance().setOutCallOpt1(optionValue1Result[1]);
            Common.getInstance().setOutCallOpt2(optionValue2Result[1]);
            Common.getInstance().setOutCallOpt3(optionValue3Result[1]);
            if (Common.getInstance().getOutMinimizeHC() != null && Common.getInstance().getOutMinimizeHC().getmSMSHC() != null) {
                previousSmsHc2 = Common.getInstance().getOutMinimizeHC().getmSMSHC();
                final String itemsToIterateOne = previousSmsHc2;
                final String[] itemsOne = itemsToIterateOne.split(";");
                final String optionValue1Two = itemsOne[0];
                final String optionValue2Two = itemsOne[1];
                final String optionValue3Two = itemsOne[2];
                String[] optionValue1TwoResult = optionValue1Two.split("=");
                String[] optionValue2TwoResult = optionValue2Two.split("=");
                String[] optionValue3TwoResult = optionValue3Two.split("=");
                Common.getInstance().setOutSmsOpt1(optionValue1TwoResult[1]);
                Common.getInstance().setOutSmsOpt2(optionValue2TwoResult[1]);
                Common.getInstance().setOutSmsOpt3(optionValue3TwoResult[1]);
            }
            if (Common.getInstance().getOutMinimizeHC() != null && Common.getInstance().getOutMinimizeHC().getmMMSHC() != null) {
                previousMmsHc2 = Common.getInstance().getOutMinimizeHC().getmMMSHC();
                final String itemsToIterateOne = previousMmsHc2;
                final String[] itemsOne = itemsToIterateOne.split(";");
                final String optionValue1Two = itemsOne[0];
                final String optionValue2Two = itemsOne[1];
                final String optionValue3Two = itemsOne[2];
                String[] optionValue1TwoResult = optionValue1Two.split("=");
                String[] optionValue2TwoResult = optionValue2Two.split("=");
                String[] optionValue3TwoResult = optionValue3Two.split("=");
                Common.getInstance().setOutMmsOpt1(optionValue1TwoResult[1]);
                Common.getInstance().setOutMmsOpt2(optionValue2TwoResult[1]);
                Common.getInstance().setOutMmsOpt3(optionValue3TwoResult[1]);
            }

        }


        // Codes "1", "2" and "3" check the first, second or third button of the group. Checking a
        // button inside a RadioGroup unchecks its siblings and fires the group listener, which may
        // re-pick a sibling group through the syncSet methods.
        if (Common.getInstance().getOutCallOpt1().equals("1")) {
            setOneOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt1().equals("2")) {
            setOneOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt1().equals("3")) {
            setOneOptionThree.setChecked(true);
        } else {
            // Any other code, such as the "0" written for an empty group, lands here. The groups
            // were already cleared above, so the group stays empty.
            setOneOptionTwo.setChecked(false);
            setOneOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutCallOpt2().equals("1")) {
            setTwoOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt2().equals("2")) {
            setTwoOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt2().equals("3")) {
            setTwoOptionThree.setChecked(true);
        } else {
            setTwoOptionOne.setChecked(false);
            setTwoOptionTwo.setChecked(false);
            setTwoOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutCallOpt3().equals("1")) {
            setThreeOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt3().equals("2")) {
            setThreeOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutCallOpt3().equals("3")) {
            setThreeOptionThree.setChecked(true);
        } else {
            setThreeOptionOne.setChecked(false);
            setThreeOptionTwo.setChecked(false);
            setThreeOptionThree.setChecked(false);
        }

        // The In codes drive sets two, four and six and the Out codes drive sets one, three and
        // five, matching the fields saveSelections writes.
        if (Common.getInstance().getInCallOpt1().equals("1")) {
            setFourCallOptionOne.setChecked(true);
        } else if (Common.getInstance().getInCallOpt1().equals("2")) {
            setFourCallOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInCallOpt1().equals("3")) {
            setFourCallOptionThree.setChecked(true);
        } else {
            setFourCallOptionTwo.setChecked(false);
            setFourCallOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInCallOpt2().equals("1")) {
            setFiveOptionOne.setChecked(true);
        } else if (Common.getInstance().getInCallOpt2().equals("2")) {
            setFiveOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInCallOpt2().equals("3")) {
            setFiveOptionThree.setChecked(true);
        } else {
            setFiveOptionOne.setChecked(false);
            setFiveOptionTwo.setChecked(false);
            setFiveOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInCallOpt3().equals("1")) {
            setSixOptionOne.setChecked(true);
        } else if (Common.getInstance().getInCallOpt3().equals("2")) {
            setSixOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInCallOpt3().equals("3")) {
            setSixOptionThree.setChecked(true);
        } else {
            setSixOptionOne.setChecked(false);
            setSixOptionTwo.setChecked(false);
            setSixOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutSmsOpt1().equals("1")) {
            setFourOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt1().equals("2")) {
            setFourOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt1().equals("3")) {
            setFourOptionThree.setChecked(true);
        } else {
            setFourOptionTwo.setChecked(false);
            setFourOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutSmsOpt2().equals("1")) {
            setSevenOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt2().equals("2")) {
            setSevenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt2().equals("3")) {
            setSevenOptionThree.setChecked(true);
        } else {
            setSevenOptionOne.setChecked(false);
            setSevenOptionTwo.setChecked(false);
            setSevenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutSmsOpt3().equals("1")) {
            setEightOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt3().equals("2")) {
            setEightOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutSmsOpt3().equals("3")) {
            setEightOptionThree.setChecked(true);
        } else {
            setEightOptionOne.setChecked(false);
            setEightOptionTwo.setChecked(false);
            setEightOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInSmsOpt1().equals("1")) {
            setNineOptionOne.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt1().equals("2")) {
            setNineOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt1().equals("3")) {
            setNineOptionThree.setChecked(true);
        } else {
            setNineOptionTwo.setChecked(false);
            setNineOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInSmsOpt2().equals("1")) {
            setTenOptionOne.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt2().equals("2")) {
            setTenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt2().equals("3")) {
            setTenOptionThree.setChecked(true);
        } else {
            setTenOptionOne.setChecked(false);
            setTenOptionTwo.setChecked(false);
            setTenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInSmsOpt3().equals("1")) {
            setElevenOptionOne.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt3().equals("2")) {
            setElevenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInSmsOpt3().equals("3")) {
            setElevenOptionThree.setChecked(true);
        } else {
            setElevenOptionOne.setChecked(false);
            setElevenOptionTwo.setChecked(false);
            setElevenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutMmsOpt1().equals("1")) {
            setTwelveOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt1().equals("2")) {
            setTwelveOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt1().equals("3")) {
            setTwelveOptionThree.setChecked(true);
        } else {
            setTwelveOptionOne.setChecked(false);
            setTwelveOptionTwo.setChecked(false);
            setTwelveOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutMmsOpt2().equals("1")) {
            setThirteenOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt2().equals("2")) {
            setThirteenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt2().equals("3")) {
            setThirteenOptionThree.setChecked(true);
        } else {
            setThirteenOptionOne.setChecked(false);
            setThirteenOptionTwo.setChecked(false);
            setThirteenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getOutMmsOpt3().equals("1")) {
            setFourteenOptionOne.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt3().equals("2")) {
            setFourteenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getOutMmsOpt3().equals("3")) {
            setFourteenOptionThree.setChecked(true);
        } else {
            setFourteenOptionOne.setChecked(false);
            setFourteenOptionTwo.setChecked(false);
            setFourteenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInMmsOpt1().equals("1")) {
            setFifteenOptionOne.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt1().equals("2")) {
            setFifteenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt1().equals("3")) {
            setFifteenOptionThree.setChecked(true);
        } else {
            setFifteenOptionOne.setChecked(false);
            setFifteenOptionTwo.setChecked(false);
            setFifteenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInMmsOpt2().equals("1")) {
            setSixteenOptionOne.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt2().equals("2")) {
            setSixteenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt2().equals("3")) {
            setSixteenOptionThree.setChecked(true);
        } else {
            setSixteenOptionOne.setChecked(false);
            setSixteenOptionTwo.setChecked(false);
            setSixteenOptionThree.setChecked(false);
        }

        if (Common.getInstance().getInMmsOpt3().equals("1")) {
            setSeventeenOptionOne.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt3().equals("2")) {
            setSeventeenOptionTwo.setChecked(true);
        } else if (Common.getInstance().getInMmsOpt3().equals("3")) {
            setSeventeenOptionThree.setChecked(true);
        } else {
            setSeventeenOptionOne.setChecked(false);
            setSeventeenOptionTwo.setChecked(false);
            setSeventeenOptionThree.setChecked(false);
        }

        // Summaries are rebuilt once more after all setChecked calls, so they reflect the final
        // state even when a sync step changed a group after its own listener had run.
        updateSummaries();

        // Must come after the setChecked calls: those fire the button listener, which clears every
        // toggle flag, and this call raises the flags again for buttons that are already checked.
        updateWasChecked();
    }

    /**
     * Builds one sentence per set from resource strings. The pattern is a prefix, then the label
     * for the call code, then a separator and the sms label if any, then another separator and the
     * mms label if any, then ".". Code "3" also appends an extra resource suffix. For example,
     * call 2, sms empty and mms 3 gives prefix + label("2") + mmsSeparator + label("3") + suffix +
     * ".".
     */
    private void updateSummaries() {
        String setOneText = StringUtils.getString(2131624955);
        // Switching on the checked button id, not on stored codes, means the summary shows the
        // on-screen choice before it is saved. An empty group returns -1 and falls to default,
        // which adds nothing.
        switch (setOneCallGroup.getCheckedRadioButtonId()) {
            case 2131297814:
                setOneText = setOneText + labelForCode("2");
                break;
            case 2131297815:
                // Code "3" adds a trailing resource string after its label. Sets one and two use
                // one suffix string and sets three and four use a different one.
                setOneText = setOneText + labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297816:
                setOneText = setOneText + labelForCode("1");
                break;
            default:
                break;
        }
        // Starts empty so the check below can tell whether the sms group had a selection; with no
        // selection, no separator is added.
        String setOneSmsText = "";
        switch (setOneSmsGroup.getCheckedRadioButtonId()) {
            case 2131297820:
                setOneSmsText = labelForCode("2");
                break;
            case 2131297821:
                setOneSmsText = labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297822:
                setOneSmsText = labelForCode("1");
                break;
            default:
                break;
        }
        // The sms separator is added only when an sms label exists, so an empty sms group does not
        // leave a dangling joiner.
        if (!setOneSmsText.equals("")) {
            setOneText = setOneText + StringUtils.getString(2131625282) + setOneSmsText;
        }
        String setOneMmsText = "";
        switch (setOneMmsGroup.getCheckedRadioButtonId()) {
            case 2131297817:
                setOneMmsText = labelForCode("2");
                break;
            case 2131297818:
                setOneMmsText = labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297819:
                setOneMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        // The mms part uses its own separator string, and the closing "." is added in both
        // branches.
        setOneSummary.setText((!setOneMmsText.equals("") ? setOneText + StringUtils.getString(2131624535) + setOneMmsText : setOneText) + ".");

        // Set two follows the same pattern, using the set two button ids and its own prefix.
        String setTwoText = StringUtils.getString(2131624996);
        switch (setTwoCallGroup.getCheckedRadioButtonId()) {
            case 2131297834:
                setTwoText = setTwoText + labelForCode("2");
                break;
            case 2131297835:
                setTwoText = setTwoText + labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297836:
                setTwoText = setTwoText + labelForCode("1");
                break;
            default:
                break;
        }
        String setTwoSmsText = "";
        switch (setTwoSmsGroup.getCheckedRadioButtonId()) {
            case 2131297840:
                setTwoSmsText = labelForCode("2");
                break;
            case 2131297841:
                setTwoSmsText = labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297842:
                setTwoSmsText = labelForCode("1");
                break;
            default:
                break;
        }
        if (!setTwoSmsText.equals("")) {
            setTwoText = setTwoText + StringUtils.getString(2131625282) + setTwoSmsText;
        }
        String setTwoMmsText = "";
        switch (setTwoMmsGroup.getCheckedRadioButtonId()) {
            case 2131297837:
                setTwoMmsText = labelForCode("2");
                break;
            case 2131297838:
                setTwoMmsText = labelForCode("3") + StringUtils.getString(2131624078);
                break;
            case 2131297839:
                setTwoMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        setTwoSummary.setText((!setTwoMmsText.equals("") ? setTwoText + StringUtils.getString(2131624535) + setTwoMmsText : setTwoText) + ".");

        // Sets three and four use a different code "3" suffix from sets one and two; the rest of
        // the pattern is the same.
        String setThreeText = StringUtils.getString(2131624923);
        switch (setThreeCallGroup.getCheckedRadioButtonId()) {
            case 2131297861:
                setThreeText = setThreeText + labelForCode("2");
                break;
            case 2131297862:
                setThreeText = setThreeText + labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297863:
                setThreeText = setThreeText + labelForCode("1");
                break;
            default:
                break;
        }
        String setThreeSmsText = "";
        switch (setThreeSmsGroup.getCheckedRadioButtonId()) {
            case 2131297867:
                setThreeSmsText = labelForCode("2");
                break;
            case 2131297868:
                setThreeSmsText = labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297869:
                setThreeSmsText = labelForCode("1");
                break;
            default:
                break;
        }
        if (!setThreeSmsText.equals("")) {
            setThreeText = setThreeText + StringUtils.getString(2131625282) + setThreeSmsText;
        }
        String setThreeMmsText = "";
        switch (setThreeMmsGroup.getCheckedRadioButtonId()) {
            case 2131297864:
                setThreeMmsText = labelForCode("2");
                break;
            case 2131297865:
                setThreeMmsText = labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297866:
                setThreeMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        setThreeSummary.setText((!setThreeMmsText.equals("") ? setThreeText + StringUtils.getString(2131624535) + setThreeMmsText : setThreeText) + ".");

        // Set four summary, built with the same steps as set three.
        String setFourText = StringUtils.getString(2131624505);
        switch (setFourCallGroup.getCheckedRadioButtonId()) {
            case 2131297852:
                setFourText = setFourText + labelForCode("2");
                break;
            case 2131297853:
                setFourText = setFourText + labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297854:
                setFourText = setFourText + labelForCode("1");
                break;
            default:
                break;
        }
        String setFourSmsText = "";
        switch (setFourSmsGroup.getCheckedRadioButtonId()) {
            case 2131297858:
                setFourSmsText = labelForCode("2");
                break;
            case 2131297859:
                setFourSmsText = labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297860:
                setFourSmsText = labelForCode("1");
                break;
            default:
                break;
        }
        if (!setFourSmsText.equals("")) {
            setFourText = setFourText + StringUtils.getString(2131625282) + setFourSmsText;
        }
        String setFourMmsText = "";
        switch (setFourMmsGroup.getCheckedRadioButtonId()) {
            case 2131297855:
                setFourMmsText = labelForCode("2");
                break;
            case 2131297856:
                setFourMmsText = labelForCode("3") + StringUtils.getString(2131624651);
                break;
            case 2131297857:
                setFourMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        setFourSummary.setText((!setFourMmsText.equals("") ? setFourText + StringUtils.getString(2131624535) + setFourMmsText : setFourText) + ".");

        // The set five call switch has no case for code "3", so a checked third button adds no
        // label and the text stays at the prefix.
        String setFiveText = StringUtils.getString(2131624632);
        switch (setFiveCallGroup.getCheckedRadioButtonId()) {
            case 2131297824:
                setFiveText = setFiveText + labelForCode("2");
                break;
            case 2131297826:
                setFiveText = setFiveText + labelForCode("1");
                break;
            default:
                break;
        }
        String setFiveSmsText = "";
        switch (setFiveSmsGroup.getCheckedRadioButtonId()) {
            case 2131297830:
                // The sms label is skipped when the call text already contains the same label. For
                // example, call code 1 and sms code 1 give prefix + label("1"), not the label
                // twice. The sms switch also has no code "3" case.
                if (!setFiveText.contains(labelForCode("2"))) {
                    setFiveSmsText = labelForCode("2");
                }
                break;
            case 2131297832:
                if (!setFiveText.contains(labelForCode("1"))) {
                    setFiveSmsText = labelForCode("1");
                }
                break;
            default:
                break;
        }
        if (!setFiveSmsText.equals("")) {
            setFiveText = setFiveText + StringUtils.getString(2131625282) + setFiveSmsText;
        }
        String setFiveMmsText = "";
        switch (setFiveMmsGroup.getCheckedRadioButtonId()) {
            case 2131297827:
                setFiveMmsText = labelForCode("2");
                break;
            case 2131297828:
                // The set five mms code "3" uses a dedicated resource string instead of
                // labelForCode("3") plus a suffix.
                setFiveMmsText = StringUtils.getString(2131624657);
                break;
            case 2131297829:
                setFiveMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        setFiveSummary.setText((!setFiveMmsText.equals("") ? setFiveText + StringUtils.getString(2131624535) + setFiveMmsText : setFiveText) + ".");

        // Set six mirrors set five for call and sms, including the duplicate-label check, and its
        // mms switch has no case for code "3".
        String setSixText = StringUtils.getString(2131624504);
        switch (setSixCallGroup.getCheckedRadioButtonId()) {
            case 2131297843:
                setSixText = setSixText + labelForCode("2");
                break;
            case 2131297845:
                setSixText = setSixText + labelForCode("1");
                break;
            default:
                break;
        }
        String setSixSmsText = "";
        switch (setSixSmsGroup.getCheckedRadioButtonId()) {
            case 2131297849:
                if (!setSixText.contains(labelForCode("2"))) {
                    setSixSmsText = labelForCode("2");
                }
                break;
            case 2131297851:
                if (!setSixText.contains(labelForCode("1"))) {
                    setSixSmsText = labelForCode("1");
                }
                break;
            default:
                break;
        }
        if (!setSixSmsText.equals("")) {
            setSixText = setSixText + StringUtils.getString(2131625282) + setSixSmsText;
        }
        String setSixMmsText = "";
        switch (setSixMmsGroup.getCheckedRadioButtonId()) {
            case 2131297846:
                setSixMmsText = labelForCode("2");
                break;
            case 2131297848:
                setSixMmsText = labelForCode("1");
                break;
            default:
                break;
        }
        setSixSummary.setText((!setSixMmsText.equals("") ? setSixText + StringUtils.getString(2131624535) + setSixMmsText : setSixText) + ".");
    }

    /**
     * Maps a code to its label resource; any other input, including "0", yields the empty string,
     * which appends nothing to a summary.
     */
    private static String labelForCode(String code) {
        String action = "";
        if (code.equals("1")) {
            action = StringUtils.getString(2131625557);
        } else if (code.equals("2")) {
            action = StringUtils.getString(2131624656);
        } else if (code.equals("3")) {
            action = StringUtils.getString(2131625012);
        }

        return action;
    }

    /**
     * Implements tap-again-to-clear for the sms and mms groups. A CompoundButton toggles before
     * its click listener runs, so tapping an unchecked button first checks it and fires
     * onCheckedChanged(CompoundButton), which lowers every flag. This method then finds the id
     * matching but the flag low, and only raises the flag. On a second tap the radio button stays
     * checked, no change fires, the flag is high, and the group is cleared.
     */
    @Override
    public void onClick(View v) {

        // The country row shares this listener; it sets the read-more title and then falls through
        // the checks below, none of which match its id.
        if (v.getId() == 2131297288) {
            moreManager.setReadMoreTitle("WhenInCountryView");
        }

        // Clearing the group fires the group listener, which refreshes the summaries.
        // updateWasChecked then re-raises flags for groups that still hold a checked button.
        if (v.getId() == setOneSmsGroup.getCheckedRadioButtonId() && wasSetOneSmsChecked == true) {
            setOneSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            // Reached for every click that is not a second tap on this group's checked button,
            // including clicks on other groups. The flag is raised here, so any later
            // checked-state change must lower it again before a tap can select rather than clear.
            wasSetOneSmsChecked = true;
        }

        // The same pattern repeats for each sms and mms group of the six sets. Call groups get no
        // clear step, so they cannot be emptied by tapping.
        if (v.getId() == setOneMmsGroup.getCheckedRadioButtonId() && wasSetOneMmsChecked == true) {
            setOneMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetOneMmsChecked = true;
        }

        if (v.getId() == setTwoSmsGroup.getCheckedRadioButtonId() && wasSetTwoSmsChecked == true) {
            setTwoSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetTwoSmsChecked = true;
        }

        if (v.getId() == setTwoMmsGroup.getCheckedRadioButtonId() && wasSetTwoMmsChecked == true) {
            setTwoMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetTwoMmsChecked = true;
        }

        if (v.getId() == setThreeSmsGroup.getCheckedRadioButtonId() && wasSetThreeSmsChecked == true) {
            setThreeSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetThreeSmsChecked = true;
        }

        if (v.getId() == setThreeMmsGroup.getCheckedRadioButtonId() && wasSetThreeMmsChecked == true) {
            setThreeMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetThreeMmsChecked = true;
        }

        if (v.getId() == setFourSmsGroup.getCheckedRadioButtonId() && wasSetFourSmsChecked == true) {
            setFourSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetFourSmsChecked = true;
        }

        if (v.getId() == setFourMmsGroup.getCheckedRadioButtonId() && wasSetFourMmsChecked == true) {
            setFourMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetFourMmsChecked = true;
        }

        if (v.getId() == setFiveSmsGroup.getCheckedRadioButtonId() && wasSetFiveSmsChecked == true) {
            setFiveSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetFiveSmsChecked = true;
        }

        if (v.getId() == setFiveMmsGroup.getCheckedRadioButtonId() && wasSetFiveMmsChecked == true) {
            setFiveMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetFiveMmsChecked = true;
        }

        if (v.getId() == setSixSmsGroup.getCheckedRadioButtonId() && wasSetSixSmsChecked == true) {
            setSixSmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetSixSmsChecked = true;
        }

        if (v.getId() == setSixMmsGroup.getCheckedRadioButtonId() && wasSetSixMmsChecked == true) {
            setSixMmsGroup.clearCheck();
            updateWasChecked();
        } else {
            wasSetSixMmsChecked = true;
        }
    }

    /**
     * Fires for each registered button whose checked state changes, whether from a tap or from
     * setChecked in code. Lowering all flags makes the next onClick treat the tapped button as a
     * fresh selection instead of clearing it.
     */
    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        wasSetOneSmsChecked = false;
        wasSetOneMmsChecked = false;

        wasSetTwoSmsChecked = false;
        wasSetTwoMmsChecked = false;

        wasSetThreeSmsChecked = false;
        wasSetThreeMmsChecked = false;

        wasSetFourSmsChecked = false;
        wasSetFourMmsChecked = false;

        wasSetFiveSmsChecked = false;
        wasSetFiveMmsChecked = false;

        wasSetSixSmsChecked = false;
        wasSetSixMmsChecked = false;
    }

    /**
     * Writes the on-screen choices into Common, shows a snackbar, hands the string building and
     * sending to a background thread, and navigates away. Codes are written on this thread before
     * the worker starts, so the worker reads the values set here.
     */
    public final void saveSelections() {

        // A code "3" pick in either the set one sms or mms group skips the notification settings
        // update. Any other combination, including both groups empty, runs it.
        boolean setNotificationStateOn = (setOneSmsGroup.getCheckedRadioButtonId() == 2131297821 || setOneMmsGroup.getCheckedRadioButtonId() == 2131297818);

        if (!setNotificationStateOn) {
            NceAppSettings.Notifications.update();
        }

        // Maps each button id back to its code with the same mapping loadSelections uses. The set
        // one, two and four call switches have no default, so an empty call group leaves the
        // previous stored code in place.
        switch (setOneCallGroup.getCheckedRadioButtonId()) {
            case 2131297816:
                Common.getInstance().setOutCallOpt1("1");
                break;
            case 2131297814:
                Common.getInstance().setOutCallOpt1("2");
                break;
            case 2131297815:
                Common.getInstance().setOutCallOpt1("3");
                break;
            default:
                break;
        }

        // Every sms and mms group, and the set three, five and six call groups, store "0" when
        // nothing is checked. loadSelections then leaves that group empty, and labelForCode gives
        // "0" no label.
        switch (setOneSmsGroup.getCheckedRadioButtonId()) {
            case 2131297822:
                Common.getInstance().setOutCallOpt2("1");
                break;
            case 2131297820:
                Common.getInstance().setOutCallOpt2("2");
                break;
            case 2131297821:
                Common.getInstance().setOutCallOpt2("3");
                break;
            default:
                Common.getInstance().setOutCallOpt2("0");
        }

        switch (setOneMmsGroup.getCheckedRadioButtonId()) {
            case 2131297819:
                Common.getInstance().setOutCallOpt3("1");
                break;
            case 2131297817:
                Common.getInstance().setOutCallOpt3("2");
                break;
            case 2131297818:
                Common.getInstance().setOutCallOpt3("3");
                break;
            default:
                Common.getInstance().setOutCallOpt3("0");
        }

        // Set two writes the In call codes.
        switch (setTwoCallGroup.getCheckedRadioButtonId()) {
            case 2131297836:
                Common.getInstance().setInCallOpt1("1");
                break;
            case 2131297834:
                Common.getInstance().setInCallOpt1("2");
                break;
            case 2131297835:
                Common.getInstance().setInCallOpt1("3");
                break;
            default:
                break;
        }

        switch (setTwoSmsGroup.getCheckedRadioButtonId()) {
            case 2131297842:
                Common.getInstance().setInCallOpt2("1");
                break;
            case 2131297840:
                Common.getInstance().setInCallOpt2("2");
                break;
            case 2131297841:
                Common.getInstance().setInCallOpt2("3");
                break;
            default:
                Common.getInstance().setInCallOpt2("0");
        }

        switch (setTwoMmsGroup.getCheckedRadioButtonId()) {
            case 2131297839:
                Common.getInstance().setInCallOpt3("1");
                break;
            case 2131297837:
                Common.getInstance().setInCallOpt3("2");
                break;
            case 2131297838:
                Common.getInstance().setInCallOpt3("3");
                break;
            default:
                Common.getInstance().setInCallOpt3("0");
        }

        // Set four writes the In sms codes, checked ahead of set three.
        switch (setFourCallGroup.getCheckedRadioButtonId()) {
            case 2131297854:
                Common.getInstance().setInSmsOpt1("1");
                break;
            case 2131297852:
                Common.getInstance().setInSmsOpt1("2");
                break;
            case 2131297853:
                Common.getInstance().setInSmsOpt1("3");
                break;
            default:
                break;
        }

        switch (setFourSmsGroup.getCheckedRadioButtonId()) {
            case 2131297860:
                Common.getInstance().setInSmsOpt2("1");
                break;
            case 2131297858:
                Common.getInstance().setInSmsOpt2("2");
                break;
            case 2131297859:
                Common.getInstance().setInSmsOpt2("3");
                break;
            default:
                Common.getInstance().setInSmsOpt2("0");
        }

        switch (setFourMmsGroup.getCheckedRadioButtonId()) {
            case 2131297857:
                Common.getInstance().setInSmsOpt3("1");
                break;
            case 2131297855:
                Common.getInstance().setInSmsOpt3("2");
                break;
            case 2131297856:
                Common.getInstance().setInSmsOpt3("3");
                break;
            default:
                Common.getInstance().setInSmsOpt3("0");
        }

        // Set three writes the Out sms codes. Unlike sets one, two and four, its call group has a
        // default of "0".
        switch (setThreeCallGroup.getCheckedRadioButtonId()) {
            case 2131297863:
                Common.getInstance().setOutSmsOpt1("1");
                break;
            case 2131297861:
                Common.getInstance().setOutSmsOpt1("2");
                break;
            case 2131297862:
                Common.getInstance().setOutSmsOpt1("3");
                break;
            default:
                Common.getInstance().setOutSmsOpt1("0");
        }

        switch (setThreeSmsGroup.getCheckedRadioButtonId()) {
            case 2131297869:
                Common.getInstance().setOutSmsOpt2("1");
                break;
            case 2131297867:
                Common.getInstance().setOutSmsOpt2("2");
                break;
            case 2131297868:
                Common.getInstance().setOutSmsOpt2("3");
                break;
            default:
                Common.getInstance().setOutSmsOpt2("0");
        }

        switch (setThreeMmsGroup.getCheckedRadioButtonId()) {
            case 2131297866:
                Common.getInstance().setOutSmsOpt3("1");
                break;
            case 2131297864:
                Common.getInstance().setOutSmsOpt3("2");
                break;
            case 2131297865:
                Common.getInstance().setOutSmsOpt3("3");
                break;
            default:
                Common.getInstance().setOutSmsOpt3("0");
        }

        // Set five writes the Out mms codes.
        switch (setFiveCallGroup.getCheckedRadioButtonId()) {
            case 2131297826:
                Common.getInstance().setOutMmsOpt1("1");
                break;
            case 2131297824:
                Common.getInstance().setOutMmsOpt1("2");
                break;
            case 2131297825:
                Common.getInstance().setOutMmsOpt1("3");
                break;
            default:
                Common.getInstance().setOutMmsOpt1("0");
        }

        switch (setFiveSmsGroup.getCheckedRadioButtonId()) {
            case 2131297832:
                Common.getInstance().setOutMmsOpt2("1");
                break;
            case 2131297830:
                Common.getInstance().setOutMmsOpt2("2");
                break;
            case 2131297831:
                Common.getInstance().setOutMmsOpt2("3");
                break;
            default:
                Common.getInstance().setOutMmsOpt2("0");
        }

        switch (setFiveMmsGroup.getCheckedRadioButtonId()) {
            case 2131297829:
                Common.getInstance().setOutMmsOpt3("1");
                break;
            case 2131297827:
                Common.getInstance().setOutMmsOpt3("2");
                break;
            case 2131297828:
                Common.getInstance().setOutMmsOpt3("3");
                break;
            default:
                Common.getInstance().setOutMmsOpt3("0");
        }

        // Set six writes the In mms codes.
        switch (setSixCallGroup.getCheckedRadioButtonId()) {
            case 2131297845:
                Common.getInstance().setInMmsOpt1("1");
                break;
            case 2131297843:
                Common.getInstance().setInMmsOpt1("2");
                break;
            case 2131297844:
                Common.getInstance().setInMmsOpt1("3");
                break;
            default:
                Common.getInstance().setInMmsOpt1("0");
        }

        switch (setSixSmsGroup.getCheckedRadioButtonId()) {
            case 2131297851:
                Common.getInstance().setInMmsOpt2("1");
                break;
            case 2131297849:
                Common.getInstance().setInMmsOpt2("2");
                break;
            case 2131297850:
                Common.getInstance().setInMmsOpt2("3");
                break;
            default:
                Common.getInstance().setInMmsOpt2("0");
        }

        switch (setSixMmsGroup.getCheckedRadioButtonId()) {
            case 2131297848:
                Common.getInstance().setInMmsOpt3("1");
                break;
            case 2131297846:
                Common.getInstance().setInMmsOpt3("2");
                break;
            case 2131297847:
                Common.getInstance().setInMmsOpt3("3");
                break;
            default:
                Common.getInstance().setInMmsOpt3("0");
        }

        // The confirmation shows right away, before the background sends below have finished.
        SnackBarManager.show(rootView, 2131625111);

        // Runs the send calls and their pauses off the calling thread. Navigation below happens
        // without waiting for this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the string in the same "Opt1=a;Opt2=b;Opt3=c" form that loadSelections
                // parses. For example, codes 1, 2 and 0 give "Opt1=1;Opt2=2;Opt3=0".
                String CallHC = "Opt1=" + Common.getInstance().getInCallOpt1() + ";Opt2=" + Common.getInstance().getInCallOpt2() + ";Opt3=" + Common.getInstance().getInCallOpt3();
                MinimizeHC currentNumberCountry = new MinimizeHC();
                currentNumberCountry.setmCallHC(CallHC);
                String SMSHC = "Opt1=" + Common.getInstance().getInSmsOpt1() + ";Opt2=" + Common.getInstance().getInSmsOpt2() + ";Opt3=" + Common.getInstance().getInSmsOpt3();
                currentNumberCountry.setmSMSHC(SMSHC);

                // The same MinimizeHC object is stored before and after its mms string is set, so
                // Common ends up holding the object with all three strings filled in.
                Common.getInstance().setInMinimizeHC(currentNumberCountry);

                String MMSHC = "Opt1=" + Common.getInstance().getInMmsOpt1() + ";Opt2=" + Common.getInstance().getInMmsOpt2() + ";Opt3=" + Common.getInstance().getInMmsOpt3();
                currentNumberCountry.setmMMSHC(MMSHC);
                Common.getInstance().setInMinimizeHC(currentNumberCountry);

                // The out object is built the same way from the Out codes and stored in Common.
                String OutCallHC = "Opt1=" + Common.getInstance().getOutCallOpt1() + ";Opt2=" + Common.getInstance().getOutCallOpt2() + ";Opt3=" + Common.getInstance().getOutCallOpt3();
                MinimizeHC newObject = new MinimizeHC();
                newObject.setmCallHC(OutCallHC);
                String OutSMSHC = "Opt1=" + Common.getInstance().getOutSmsOpt1() + ";Opt2=" + Common.getInstance().getOutSmsOpt2() + ";Opt3=" + Common.getInstance().getOutSmsOpt3();
                newObject.setmSMSHC(OutSMSHC);
                Common.getInstance().setOutMinimizeHC(newObject);

                String OutMMSHC = "Opt1=" + Common.getInstance().getOutMmsOpt1() + ";Opt2=" + Common.getInstance().getOutMmsOpt2() + ";Opt3=" + Common.getInstance().getOutMmsOpt3();
                newObject.setmMMSHC(OutMMSHC);
                Common.getInstance().setOutMinimizeHC(newObject);

                SipManager.getInstance().getHalfPriceService();
                // Only settings that changed since loading are sent
                if(TextUtils.isEmpty(previousCallHc) || !previousCallHc.equals(CallHC)){
                    // Sends only when this string differs from the one remembered at load. A null
                    // or empty remembered string, meaning nothing was stored, counts as changed.
                    // For example, a stored "Opt1=1;Opt2=2;Opt3=3" rebuilt unchanged is not sent.
                    HalfPriceService.sendInCallHcSettings();
                    // Each send except the last is followed by a 500 ms pause before the next
                    // check, so consecutive sends are spaced out.
                    SystemClock.sleep(500);
                }
                if(TextUtils.isEmpty(previousSmsHc) || !previousSmsHc.equals(SMSHC)){
                    HalfPriceService.sendInSmsHcSettings();
                    SystemClock.sleep(500);
                }
                if(TextUtils.isEmpty(previousMmsHc) || !previousMmsHc.equals(MMSHC)){
                    HalfPriceService.sendInMmsHcSettings();
                    SystemClock.sleep(500);
                }
                // The out strings are compared with the previous*2 fields, which loadSelections
                // filled from the out HC.
                if(TextUtils.isEmpty(previousCallHc2) || !previousCallHc2.equals(OutCallHC)){
                    HalfPriceService.sendOutCallHcSettings();
                    SystemClock.sleep(500);
                }
                if(TextUtils.isEmpty(previousSmsHc2) || !previousSmsHc2.equals(OutSMSHC)){
                    HalfPriceService.sendOutSmsHcSettings();
                    SystemClock.sleep(500);
                }
                if(TextUtils.isEmpty(previousMmsHc2) || !previousMmsHc2.equals(OutMMSHC)){
                    HalfPriceService.sendOutMmsHcSettings();
                }
            }
        }).start();

        // Navigation depends on the static flag. When the call forwarding view exists and is
        // added, it is refreshed before being shown.
        if (sReloadRequired) {
            if (moreManager.callForwardingView != null && moreManager.callForwardingView.isAdded()) {
                moreManager.callForwardingView.refreshView();
            }
            moreManager.showCallForwarding();
        } else {
            // Without the flag, control returns to the minimize home screen.
            moreManager.minimizeManager.showHome();
        }
    }

    /**
     * Toggles only the set two mms code "3" button. The constructor has already disabled its two
     * siblings, so this decides whether that group has any tappable option.
     */
    private void setOptionEnabled(boolean enable){
        setSixOptionThree.setEnabled(enable);
    }

    /**
     * Raw strings captured by loadSelections and compared in saveSelections; the "2" fields hold
     * the out strings. Each stays null until its HC is found, and a null value forces a send on
     * save.
     */
    private String previousCallHc;
    private String previousSmsHc;
    private String previousMmsHc;
    private String previousCallHc2;
    private String previousSmsHc2;
    private String previousMmsHc2;

    /**
     * @param id
     *            checked button id of the set five sms group
     * @return option code for the given button, or null
     */
    private static String codeForSetFiveSms(final int id) {
        // Same id-to-code mapping as the set five sms switch in saveSelections; an empty group's
        // id of -1 returns null.
        String code = null;
        switch (id) {
            case 2131297832:
                code = "1";
                break;
            case 2131297830:
                code = "2";
                break;
            case 2131297831:
                code = "3";
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * @param id
     *            checked button id of the set five mms group
     * @return option code for the given button, or null
     */
    private static String codeForSetFiveMms(final int id) {
        // The null return for an empty group tells checkOptionAndLinked that the mms group gives
        // nothing to take over.
        String code = null;
        switch (id) {
            case 2131297829:
                code = "1";
                break;
            case 2131297827:
                code = "2";
                break;
            case 2131297828:
                code = "3";
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * @param id
     *            checked button id of the set six sms group
     * @return option code for the given button, or null
     */
    private static String codeForSetSixSms(final int id) {
        // Same mapping as the set six sms switch in saveSelections.
        String code = null;
        switch (id) {
            case 2131297851:
                code = "1";
                break;
            case 2131297849:
                code = "2";
                break;
            case 2131297850:
                code = "3";
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * @param id
     *            checked button id of the set six mms group
     * @return option code for the given button, or null
     */
    private static String codeForSetSixMms(final int id) {
        // Same mapping as the set six mms switch in saveSelections.
        String code = null;
        switch (id) {
            case 2131297848:
                code = "1";
                break;
            case 2131297846:
                code = "2";
                break;
            case 2131297847:
                code = "3";
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * @param excludeOne
     *            one of the options
     * @param excludeTwo
     *            one of the options
     * @return the other (remaining) option code, or null if none is left
     */
    private static String pickRemainingOption(final String excludeOne, final String excludeTwo) {
        // Returns the first of "1", "2" and "3" that matches neither argument, checking them in
        // that order. For example, excluding "1" and "3" gives "2", and excluding "2" and null
        // gives "1".
        String candidate;
        final String[] options = new String[] {
                "1", "2", "3"
        };
        for (int i = 0; i < options.length; i++) {
            candidate = options[i];
            // if the candidate option is not one of the exclude options, then
            // use it
            if (!candidate.equals(excludeOne) && !candidate.equals(excludeTwo)) {
                return candidate;
            }
        }

        // Three candidates against at most two exclusions always leaves one, so the callers in
        // this class never receive null.
        return null;
    }

    /**
     * Checks the group's button for the remaining code by position: code 1 is child 0, code 2 is
     * child 1, code 3 is child 2. The layout must keep the buttons in code order as the group's
     * first three children. Checking fires the group listener again for the changed group.
     */
    private static void checkOption(final String excludeOne, final String excludeTwo, final RadioGroup group) {
        final String theOption = pickRemainingOption(excludeOne, excludeTwo);

        // The result is never null here, because the exclusions leave a code free.
        if (theOption.equals("1")) {
            ((RadioButton) group.getChildAt(0)).setChecked(true);
        } else if (theOption.equals("2")) {
            ((RadioButton) group.getChildAt(1)).setChecked(true);
        } else {
            // option 3 is the last one
            ((RadioButton) group.getChildAt(2)).setChecked(true);
        }
    }

    /**
     * Given two options to exclude and the group being updated, checks the
     * remaining option. When option 3 remains for the set five or set six call
     * group, the selection is taken over from the linked sms or mms group
     * instead.
     *
     * @param excludeOne
     *            one of the options
     * @param excludeTwo
     *            one of the options
     * @param theLinkedGroup
     *            the group to update
     */
    private void checkOptionAndLinked(final String excludeOne, final String excludeTwo, final RadioGroup theLinkedGroup) {
        // Like checkOption, except for a remaining code of "3" in the set five or six call group.
        // There it moves the call group to the code held by the sms group, or if the sms group is
        // empty, by the mms group, and unchecks that sibling's button.
        final String theOptionCode = pickRemainingOption(excludeOne, excludeTwo);

        if (theOptionCode.equals("1")) {
            ((RadioButton) theLinkedGroup.getChildAt(0)).setChecked(true);
        } else if (theOptionCode.equals("2")) {
            ((RadioButton) theLinkedGroup.getChildAt(1)).setChecked(true);
        } else {
            // Example: set five with sms on code "2" and a remaining code of "3" for the call
            // group. Here the sms second button is unchecked and the call second button is
            // checked, so call takes code 2.
            if (theLinkedGroup == setFiveCallGroup) {
                String codeLinkedSms = codeForSetFiveSms(setFiveSmsGroup.getCheckedRadioButtonId());
                String codeLinkedMms = codeForSetFiveMms(setFiveMmsGroup.getCheckedRadioButtonId());

                // The sms group takes precedence. Any sms code other than "2" is handled as code
                // 1, using child 0 in both groups.
                if (codeLinkedSms != null) {
                    if (codeLinkedSms.equals("2")) {
                        ((RadioButton) setFiveSmsGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) setFiveCallGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) setFiveSmsGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) setFiveCallGroup.getChildAt(0)).setChecked(true);
                    }
                } else if (codeLinkedMms != null) {
                    if (codeLinkedMms.equals("2")) {
                        ((RadioButton) setFiveMmsGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) setFiveCallGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) setFiveMmsGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) setFiveCallGroup.getChildAt(0)).setChecked(true);
                    }
                }
            } else if (theLinkedGroup == setSixCallGroup) {
                // Set six follows the same steps with its own groups and id mappings.
                String codeLinkedSms = codeForSetSixSms(setSixSmsGroup.getCheckedRadioButtonId());
                String codeLinkedMms = codeForSetSixMms(setSixMmsGroup.getCheckedRadioButtonId());
                if (codeLinkedSms != null) {
                    if (codeLinkedSms.equals("2")) {
                        ((RadioButton) setSixSmsGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) setSixCallGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) setSixSmsGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) setSixCallGroup.getChildAt(0)).setChecked(true);
                    }
                } else if (codeLinkedMms != null) {
                    if (codeLinkedMms.equals("2")) {
                        ((RadioButton) setSixMmsGroup.getChildAt(1)).setChecked(false);
                        ((RadioButton) setSixCallGroup.getChildAt(1)).setChecked(true);
                    } else {
                        ((RadioButton) setSixMmsGroup.getChildAt(0)).setChecked(false);
                        ((RadioButton) setSixCallGroup.getChildAt(0)).setChecked(true);
                    }
                }
            } else {
                // option 3 is the last one
                ((RadioButton) theLinkedGroup.getChildAt(2)).setChecked(true);
            }

        }
    }

    /**
     * Keeps the three groups of set one on different options.
     *
     * @param id
     *            id of the group that changed
     */
    private synchronized void syncSetOne(final int id) {
        // Keeps the three set one groups on different codes after the group with the given id
        // changes. Each group's code is read, and if the changed group now matches a sibling, that
        // sibling is moved to the code that neither of the other two uses. The move fires this
        // method again, which stops once there is no match.
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        // Codes come from the checked button ids with the same mapping saveSelections uses; an
        // empty group leaves its code null.
        switch (setOneCallGroup.getCheckedRadioButtonId()) {
            case 2131297816:
                callCode = "1";
                break;
            case 2131297814:
                callCode = "2";
                break;
            case 2131297815:
                callCode = "3";
                break;
            default:
                break;
        }

        switch (setOneSmsGroup.getCheckedRadioButtonId()) {
            case 2131297822:
                smsCode = "1";
                break;
            case 2131297820:
                smsCode = "2";
                break;
            case 2131297821:
                smsCode = "3";
                break;
            default:
                ;
        }

        switch (setOneMmsGroup.getCheckedRadioButtonId()) {
            case 2131297819:
                mmsCode = "1";
                break;
            case 2131297817:
                mmsCode = "2";
                break;
            case 2131297818:
                mmsCode = "3";
                break;
            default:
                break;
        }

        // update one of the options only if there is the same value
        switch (id) {
            // Example: call "1", sms "2", mms "3", and the user moves sms to "1". The sms branch
            // finds sms equal to call, and checkOption("1", "3", call group) moves call to "2".
            // The re-entry finds call "2", sms "1" and mms "3" distinct and stops. A null code
            // never equals another, so empty groups do not cause a move.
            case 2131297874:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOption(callCode, mmsCode, setOneSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOption(callCode, smsCode, setOneMmsGroup);
                    }
                }
                break;
            case 2131297876:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOption(smsCode, mmsCode, setOneCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOption(smsCode, callCode, setOneMmsGroup);
                    }
                }
                break;
            case 2131297875:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOption(mmsCode, smsCode, setOneCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOption(mmsCode, callCode, setOneSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Set two version of syncSetOne, using the set two ids; the logic is the same.
     */
    private synchronized void syncSetTwo(final int id) {
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        switch (setTwoCallGroup.getCheckedRadioButtonId()) {
            case 2131297836:
                callCode = "1";
                break;
            case 2131297834:
                callCode = "2";
                break;
            case 2131297835:
                callCode = "3";
                break;
            default:
                break;
        }

        switch (setTwoSmsGroup.getCheckedRadioButtonId()) {
            case 2131297842:
                smsCode = "1";
                break;
            case 2131297840:
                smsCode = "2";
                break;
            case 2131297841:
                smsCode = "3";
                break;
            default:
                ;
        }

        switch (setTwoMmsGroup.getCheckedRadioButtonId()) {
            case 2131297839:
                mmsCode = "1";
                break;
            case 2131297837:
                mmsCode = "2";
                break;
            case 2131297838:
                mmsCode = "3";
                break;
            default:
                break;
        }

        // update one of the options only if there is the same value
        switch (id) {
            // The changed group is compared first with call, then with the other sibling. Only one
            // sibling is moved per call, and any further clash is handled when the moved group
            // fires the listener.
            case 2131297880:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOption(callCode, mmsCode, setTwoSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOption(callCode, smsCode, setTwoMmsGroup);
                    }
                }
                break;
            case 2131297882:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOption(smsCode, mmsCode, setTwoCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOption(smsCode, callCode, setTwoMmsGroup);
                    }
                }
                break;
            case 2131297881:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOption(mmsCode, smsCode, setTwoCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOption(mmsCode, callCode, setTwoSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Set three version of syncSetOne, using the set three ids.
     */
    private synchronized void syncSetThree(final int id) {
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        switch (setThreeCallGroup.getCheckedRadioButtonId()) {
            case 2131297863:
                callCode = "1";
                break;
            case 2131297861:
                callCode = "2";
                break;
            case 2131297862:
                callCode = "3";
                break;
            default:
                break;
        }

        switch (setThreeSmsGroup.getCheckedRadioButtonId()) {
            case 2131297869:
                smsCode = "1";
                break;
            case 2131297867:
                smsCode = "2";
                break;
            case 2131297868:
                smsCode = "3";
                break;
            default:
                ;
        }

        switch (setThreeMmsGroup.getCheckedRadioButtonId()) {
            case 2131297866:
                mmsCode = "1";
                break;
            case 2131297864:
                mmsCode = "2";
                break;
            case 2131297865:
                mmsCode = "3";
                break;
            default:
                break;
        }

        // update one of the options only if there is the same value
        switch (id) {
            case 2131297889:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOption(callCode, mmsCode, setThreeSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOption(callCode, smsCode, setThreeMmsGroup);
                    }
                }
                break;
            case 2131297891:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOption(smsCode, mmsCode, setThreeCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOption(smsCode, callCode, setThreeMmsGroup);
                    }
                }
                break;
            case 2131297890:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOption(mmsCode, smsCode, setThreeCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOption(mmsCode, callCode, setThreeSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Set four version of syncSetOne, using the set four ids.
     */
    private synchronized void syncSetFour(final int id) {
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        switch (setFourCallGroup.getCheckedRadioButtonId()) {
            case 2131297854:
                callCode = "1";
                break;
            case 2131297852:
                callCode = "2";
                break;
            case 2131297853:
                callCode = "3";
                break;
            default:
                break;
        }

        switch (setFourSmsGroup.getCheckedRadioButtonId()) {
            case 2131297860:
                smsCode = "1";
                break;
            case 2131297858:
                smsCode = "2";
                break;
            case 2131297859:
                smsCode = "3";
                break;
            default:
                ;
        }

        switch (setFourMmsGroup.getCheckedRadioButtonId()) {
            case 2131297857:
                mmsCode = "1";
                break;
            case 2131297855:
                mmsCode = "2";
                break;
            case 2131297856:
                mmsCode = "3";
                break;
            default:
                break;
        }

        // update one of the options only if there is the same value
        switch (id) {
            case 2131297886:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOption(callCode, mmsCode, setFourSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOption(callCode, smsCode, setFourMmsGroup);
                    }
                }
                break;
            case 2131297888:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOption(smsCode, mmsCode, setFourCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOption(smsCode, callCode, setFourMmsGroup);
                    }
                }
                break;
            case 2131297887:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOption(mmsCode, smsCode, setFourCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOption(mmsCode, callCode, setFourSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Set five version, using checkOptionAndLinked so that a remaining code "3" for the call group
     * is replaced by the code taken from the sms or mms group.
     */
    private synchronized void syncSetFive(final int id) {
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        // The case order differs from saveSelections, but the mapping is the same: 824 gives "2",
        // 825 gives "3" and 826 gives "1".
        switch (setFiveCallGroup.getCheckedRadioButtonId()) {
            case 2131297824:
                callCode = "2";
                break;
            case 2131297825:
                callCode = "3";
                break;
            case 2131297826:
                callCode = "1";
                break;
            default:
                break;
        }

        // The sms and mms codes come from the shared helpers that checkOptionAndLinked also uses,
        // so both read the same mapping.
        smsCode = codeForSetFiveSms(setFiveSmsGroup.getCheckedRadioButtonId());
        mmsCode = codeForSetFiveMms(setFiveMmsGroup.getCheckedRadioButtonId());

        // update one of the options only if there is the same value
        switch (id) {
            case 2131297877:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOptionAndLinked(callCode, mmsCode, setFiveSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOptionAndLinked(callCode, smsCode, setFiveMmsGroup);
                    }
                }
                break;
            case 2131297879:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOptionAndLinked(smsCode, mmsCode, setFiveCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOptionAndLinked(smsCode, callCode, setFiveMmsGroup);
                    }
                }
                break;
            case 2131297878:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOptionAndLinked(mmsCode, smsCode, setFiveCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOptionAndLinked(mmsCode, callCode, setFiveSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Set six version of syncSetFive, using checkOptionAndLinked with the set six groups.
     */
    private synchronized void syncSetSix(final int id) {
        String callCode = null;
        String smsCode = null;
        String mmsCode = null;

        switch (setSixCallGroup.getCheckedRadioButtonId()) {
            case 2131297843:
                callCode = "2";
                break;
            case 2131297844:
                callCode = "3";
                break;
            case 2131297845:
                callCode = "1";
                break;
            default:
                break;
        }

        smsCode = codeForSetSixSms(setSixSmsGroup.getCheckedRadioButtonId());
        mmsCode = codeForSetSixMms(setSixMmsGroup.getCheckedRadioButtonId());

        // update one of the options only if there is the same value
        switch (id) {
            case 2131297883:
                if (callCode != null) {
                    if (callCode.equals(smsCode)) {
                        checkOptionAndLinked(callCode, mmsCode, setSixSmsGroup);
                    } else if (callCode.equals(mmsCode)) {
                        checkOptionAndLinked(callCode, smsCode, setSixMmsGroup);
                    }
                }
                break;
            case 2131297885:
                if (smsCode != null) {
                    if (smsCode.equals(callCode)) {
                        checkOptionAndLinked(smsCode, mmsCode, setSixCallGroup);
                    } else if (smsCode.equals(mmsCode)) {
                        checkOptionAndLinked(smsCode, callCode, setSixMmsGroup);
                    }
                }
                break;
            case 2131297884:
                if (mmsCode != null) {
                    if (mmsCode.equals(callCode)) {
                        checkOptionAndLinked(mmsCode, smsCode, setSixCallGroup);
                    } else if (mmsCode.equals(smsCode)) {
                        checkOptionAndLinked(mmsCode, callCode, setSixSmsGroup);
                    }
                }
                break;
        }
    }

    /**
     * Fires for each group whenever its checked button changes, including changes from clearCheck
     * and from setChecked inside loadSelections and the sync helpers.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group id, not the checked button id, selects which set's sync routine runs; the
        // routine then reads the checked buttons itself.
        final int groupId = group.getId();
        switch (groupId) {
            case 2131297874:
            case 2131297876:
            case 2131297875:
                syncSetOne(groupId);
                break;
            case 2131297880:
            case 2131297882:
            case 2131297881:
                syncSetTwo(groupId);
                break;
            case 2131297889:
            case 2131297891:
            case 2131297890:
                syncSetThree(groupId);
            case 2131297886:
            case 2131297888:
            case 2131297887:
                syncSetFour(groupId);
            case 2131297877:
            case 2131297879:
            case 2131297878:
                syncSetFive(groupId);
            case 2131297883:
            case 2131297885:
            case 2131297884:
                syncSetSix(groupId);
        }

        // Summaries follow the current selections
        updateSummaries();
    }

    /**
     * Toggle flags, one per sms and mms group. A high flag means the group's current checked
     * button has already been seen by onClick or updateWasChecked, so the next tap on it clears
     * the group. onCheckedChanged(CompoundButton) lowers them all.
     */
    boolean wasSetOneSmsChecked = false;
    boolean wasSetOneMmsChecked = false;

    boolean wasSetTwoSmsChecked = false;
    boolean wasSetTwoMmsChecked = false;

    boolean wasSetThreeSmsChecked = false;
    boolean wasSetThreeMmsChecked = false;

    boolean wasSetFourSmsChecked = false;
    boolean wasSetFourMmsChecked = false;

    boolean wasSetFiveSmsChecked = false;
    boolean wasSetFiveMmsChecked = false;

    boolean wasSetSixSmsChecked = false;
    boolean wasSetSixMmsChecked = false;

    /**
     * Raises flags for groups whose checked button is one of the listed ids, and never lowers any.
     * For sms groups the listed ids are codes 1 and 2; for mms groups a single id is listed.
     */
    private void updateWasChecked() {

        // A group with no checked button returns -1 and is skipped, leaving its flag as it was.
        if (setOneSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setOneSmsGroup.getCheckedRadioButtonId()) {
                case 2131297822:
                    wasSetOneSmsChecked = true;
                    break;

                case 2131297820:
                    wasSetOneSmsChecked = true;
                    break;
            }
        }

        // For the set one mms group only the code "3" button raises the flag, which is the one
        // button the constructor left enabled there.
        if (setOneMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setOneMmsGroup.getCheckedRadioButtonId()) {
                case 2131297818:
                    wasSetOneMmsChecked = true;
                    break;
            }
        }

        if (setTwoSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setTwoSmsGroup.getCheckedRadioButtonId()) {
                case 2131297842:
                    wasSetTwoSmsChecked = true;
                    break;

                case 2131297840:
                    wasSetTwoSmsChecked = true;
                    break;
            }
        }

        // Same rule for set two mms, using its code "3" id.
        if (setTwoMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setTwoMmsGroup.getCheckedRadioButtonId()) {
                case 2131297838:
                    wasSetTwoMmsChecked = true;
                    break;
            }
        }

        if (setThreeSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setThreeSmsGroup.getCheckedRadioButtonId()) {
                case 2131297869:
                    wasSetThreeSmsChecked = true;
                    break;

                case 2131297867:
                    wasSetThreeSmsChecked = true;
                    break;
            }
        }

        if (setThreeMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setThreeMmsGroup.getCheckedRadioButtonId()) {
                case 2131297865:
                    wasSetThreeMmsChecked = true;
                    break;
            }
        }

        if (setFourSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setFourSmsGroup.getCheckedRadioButtonId()) {
                case 2131297860:
                    wasSetFourSmsChecked = true;
                    break;

                case 2131297858:
                    wasSetFourSmsChecked = true;
                    break;
            }
        }

        if (setFourMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setFourMmsGroup.getCheckedRadioButtonId()) {
                case 2131297856:
                    wasSetFourMmsChecked = true;
                    break;
            }
        }

        if (setFiveSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setFiveSmsGroup.getCheckedRadioButtonId()) {
                case 2131297832:
                    wasSetFiveSmsChecked = true;
                    break;

                case 2131297830:
                    wasSetFiveSmsChecked = true;
                    break;
            }
        }

        // Set five mms uses the code "3" id, which the constructor left enabled.
        if (setFiveMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setFiveMmsGroup.getCheckedRadioButtonId()) {
                case 2131297828:
                    wasSetFiveMmsChecked = true;
                    break;
            }
        }

        if (setSixSmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setSixSmsGroup.getCheckedRadioButtonId()) {
                case 2131297851:
                    wasSetSixSmsChecked = true;
                    break;

                case 2131297849:
                    wasSetSixSmsChecked = true;
                    break;
            }
        }

        // In set six the id listed for mms is the code "3" button, as in the other sets.
        if (setSixMmsGroup.getCheckedRadioButtonId() != -1) {
            switch (setSixMmsGroup.getCheckedRadioButtonId()) {
                case 2131297847:
                    wasSetSixMmsChecked = true;
                    break;
            }
        }
    }
}
