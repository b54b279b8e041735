/*
 * Drives the Minimize My Phone Bill screen inside the given root layout. The constructor looks up
 * the views, builds the in-my-country and abroad sub-views, and registers this object as click
 * listener on the start, abroad, back and option views. It finishes by showing the home screen.
 * Each screen switch records a numeric state both in the field and in Common, toggles the content
 * and alternate layouts and the bottom option bar, and hides the activity's main views. onClick
 * reads that state, and in state 3 the abroad view's current tab, to decide what check and reset
 * do. saveProfile separately writes the profile values to Prefs.
 */
package ph.privivex.nce.more;

import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.minimize.AbroadStepSelector;
import ph.privivex.nce.more.minimize.CountriesLoader;
import ph.privivex.nce.more.minimize.WhenImAbroadTemp;
import ph.privivex.nce.more.minimize.WhenImInMyCountryViewTemp;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Handles all Minimize My Phone Bill touch events and its states.
 */
@SuppressWarnings("deprecation")
public class MinimizeMyPhoneBillManager implements View.OnClickListener {
    public static final String simpleName = MinimizeMyPhoneBillManager.class.getSimpleName();
    public final HalfPriceAndroidClientActivity activity;
    public final MoreManager moreManager;
    public final LinearLayout rootView;
    /* Layouts */
    private LinearLayout backLayout;
    private LinearLayout contentLayout;
    private LinearLayout alternateLayout;
    public ScrollView scrollView;
    private LinearLayout startLayout;
    /* Action bar bottom buttons */
    private Button backButton;
    private LinearLayout optionsLayout;
    private Button firstButton;
    private Button secondButton;
    private Button checkButton;
    private Button resetButton;
    /* Views */
    private TextView sameCountryText;
    private TextView otherCountryText;
    private TextView countryText;
    private LinearLayout abroadLayout;
    private TelephonyManager telephonyManager;
    public WhenImInMyCountryViewTemp inMyCountryView;
    public WhenImAbroadTemp abroadView;
    /** Shows the abroad screen's countries again once a removal is handed to the service. */
    public CountriesLoader loader;
    /** Opens an abroad step for callers outside this screen, such as the forwarding rule dialog. */
    public final AbroadStepSelector selector = new AbroadStepSelector(this);
    public ToolbarManager toolbarManager;
    private String homeCountryIso;
    private String homeCountryName;
    /**
     * Screen state, kept equal to the value passed to Common on each switch: 1 for home, 3 for
     * every abroad step, 4 for the summary. onClick treats 2 like 4, but no method in this class
     * assigns 2, though the field is public. It starts at 0, but the constructor's showHome call
     * sets it to 1.
     */
    public int state = 0;

    public MinimizeMyPhoneBillManager(final HalfPriceAndroidClientActivity activity,
            final MoreManager moreManager, final LinearLayout rootView) {

        this.activity = activity;
        this.moreManager = moreManager;
        this.rootView = rootView;

        // showHome compares this ISO with the network's country ISO to choose the hint text. The
        // derived name is the country label shown when no COUNTRY preference is stored.
        this.homeCountryIso = Common.getInstance().getHomeCountryIso();
        this.homeCountryName = Utils.getCountryName(this.homeCountryIso);
        /* Layouts */
        this.backLayout = (LinearLayout) this.rootView.findViewById(R.id.back_layout);
        this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.content_layout);
        this.alternateLayout = (LinearLayout) this.rootView.findViewById(R.id.alternate_layout);
        this.scrollView = (ScrollView) this.rootView.findViewById(R.id.scroller_view);
        this.startLayout = (LinearLayout) this.rootView.findViewById(R.id.layout_minimize_start);
        /* Action bar bottom buttons */
        this.backButton = (Button) this.rootView.findViewById(R.id.back_button);
        this.optionsLayout = (LinearLayout) this.rootView.findViewById(R.id.options_layout);
        this.firstButton = (Button) this.rootView.findViewById(R.id.first_button);
        // Hidden from the start, and nothing in this class makes it visible again, since
        // showOptionButtons only reveals the container, check and reset.
        this.firstButton.setVisibility(View.GONE);
        this.secondButton = (Button) this.rootView.findViewById(R.id.second_button);
        this.checkButton = (Button) this.rootView.findViewById(R.id.check_button);
        this.resetButton = (Button) this.rootView.findViewById(R.id.reset_button);
        /* Views */
        this.sameCountryText = (TextView) this.rootView.findViewById(
                R.id.minimize_home_country_text1);
        this.otherCountryText = (TextView) this.rootView.findViewById(
                R.id.minimize_home_country_text2);
        this.countryText = (TextView) this.rootView.findViewById(
                R.id.text_home_country);
        this.abroadLayout = (LinearLayout) this.rootView.findViewById(R.id.abroadLayout);

        // Both sub-views share this root layout. The abroad view also gets this manager, so its
        // panels can call back into the step methods.
        this.inMyCountryView = new WhenImInMyCountryViewTemp(this.activity, this.moreManager, this.rootView);
        this.abroadView = new WhenImAbroadTemp(this.activity, this.moreManager, this.rootView, this);
        // A plain reference copy, so loader and abroadView.statusIndicator are the same object.
        this.loader = this.abroadView.statusIndicator;
        // Must be assigned before the showHome call at the end of the constructor, which reads the
        // network country ISO from it.
        this.telephonyManager = (TelephonyManager) (this.activity
                .getSystemService(HalfPriceAndroidClientActivity.TELEPHONY_SERVICE));
        // onClick identifies these views by comparing references with the fields, except the back
        // layout, which it matches by id.
        this.startLayout.setOnClickListener(this);
        this.abroadLayout.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.firstButton.setOnClickListener(this);
        this.secondButton.setOnClickListener(this);
        this.checkButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
        this.backLayout.setOnClickListener(this);
        this.toolbarManager = new ToolbarManager();
        /* Set default layout at start */
        showHome();
    }

    /**
     * Shows the activation summary.
     */
    public final void showSummary() {
        /* State */
        this.state = 4;
        Common.getInstance().setMinimizeState(this.state);
        /* Layout */
        this.contentLayout.setVisibility(View.GONE);
        // The summary lives in the alternate layout. Hiding the abroad panels keeps a previously
        // opened abroad step from showing underneath it.
        this.alternateLayout.setVisibility(View.VISIBLE);
        this.abroadView.hideAllPanels();
        /* Action bar bottom buttons: check saves the selections in this state */
        this.showOptionButtons();
        /* Main top bar */
        this.activity.hideMainViews();
    }

    /**
     * Actions to ensure buttons in action bar are hidden.
     */
    public final void hideOptionButtons() {
        /* Linear layout */
        this.optionsLayout.setVisibility(View.GONE);
        /* Buttons */
        this.firstButton.setVisibility(View.GONE);
        this.secondButton.setVisibility(View.GONE);
        this.checkButton.setVisibility(View.GONE);
        this.resetButton.setVisibility(View.GONE);
    }

    /**
     * Shows the action bar with the check and reset buttons of the abroad settings.
     */
    public final void showOptionButtons() {
        this.optionsLayout.setVisibility(View.VISIBLE);
        this.checkButton.setVisibility(View.VISIBLE);
        this.resetButton.setVisibility(View.VISIBLE);
    }

    public static void doNothing() {
    }

    public final void showHome() {
        // COUNTRY is the value saveProfile stores. An empty default means none is stored, and the
        // home country name is shown instead.
        String uiCountrySetting = Prefs.getString2("COUNTRY", "");
        String countryIso = this.telephonyManager.getNetworkCountryIso();

        if ("".equals(uiCountrySetting)) {
            this.countryText.setText(this.homeCountryName);
        } else {
            // A stored country is upper-cased, and its length picks the text size. For example, a
            // 31-character name gets size 13 and a 12-character name gets 15. The empty-preference
            // branch does not reset the size, so the text keeps whatever size an earlier call set.
            this.countryText.setText(uiCountrySetting.toUpperCase());
            if (uiCountrySetting.length() > 30) {
                this.countryText.setTextSize(13);
            } else {
                this.countryText.setTextSize(15);
            }
        }

        // The match is exact and case-sensitive. Equal codes show the same-country text. Any other
        // network ISO, including an empty one when no network is registered, shows the
        // other-country text.
        if (countryIso.equals(homeCountryIso)) {
            this.sameCountryText.setVisibility(View.VISIBLE);
            this.otherCountryText.setVisibility(View.GONE);
        } else {
            this.sameCountryText.setVisibility(View.GONE);
            this.otherCountryText.setVisibility(View.VISIBLE);
        }

        /* State */
        this.state = 1;
        Common.getInstance().setMinimizeState(this.state);
        /* Layout */
        this.contentLayout.setVisibility(View.VISIBLE);
        this.alternateLayout.setVisibility(View.GONE);
        // The abroad panels are hidden so only the content layout shows on the home screen.
        this.abroadView.hideAllPanels();
        /* Action bar bottom buttons */
        this.hideOptionButtons();
        /* Main top bar */
        this.activity.hideMainViews();
    }

    /* When I am Abroad */

    /**
     * Shows the first step of the abroad setup.
     */
    public final void showAbroadStepZero() {
        /* State */
        this.state = 3;
        // Every abroad step records state 3, so onClick tells the steps apart by
        // abroadView.currentTab, not by state.
        Common.getInstance().setMinimizeState(this.state);

        /* Layout */
        this.abroadView.showPanel(0);
        // Both main layouts are hidden so only the selected abroad panel is visible.
        this.contentLayout.setVisibility(View.GONE);
        this.alternateLayout.setVisibility(View.GONE);
        this.activity.hideMainViews();

        /* Action bar bottom buttons */

        this.optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Same as step zero, but opens abroad panel 1.
     */
    public final void showAbroadStepOne() {
        /* State */
        this.state = 3;
        Common.getInstance().setMinimizeState(this.state);

        /* Layout */
        this.abroadView.showPanel(1);
        this.contentLayout.setVisibility(View.GONE);
        this.alternateLayout.setVisibility(View.GONE);
        this.activity.hideMainViews();
        /* Action bar bottom buttons */

        this.optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Same as step zero, but opens abroad panel 2. onClick returns here after saving from tab 4 or
     * adding an exception on tab 3.
     */
    public final void showAbroadStepTwo() {
        /* State */
        this.state = 3;
        Common.getInstance().setMinimizeState(this.state);

        /* Layout */
        this.abroadView.showPanel(2);
        this.contentLayout.setVisibility(View.GONE);
        this.alternateLayout.setVisibility(View.GONE);
        this.activity.hideMainViews();
        /* Action bar bottom buttons */

        this.optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Opens abroad panel 4. The main views are hidden before the layouts here, but the resulting
     * visibility matches the other steps.
     */
    public final void showAbroadStepFour() {
        /* State */
        this.state = 3;
        Common.getInstance().setMinimizeState(this.state);

        /* Layout */
        this.abroadView.showPanel(4);
        /* Main top bar */
        this.activity.hideMainViews();
        /* Layout */
        this.contentLayout.setVisibility(View.GONE);
        this.alternateLayout.setVisibility(View.GONE);
        /* Action bar bottom buttons */
        this.optionsLayout.setVisibility(View.GONE);
    }


    /**
     * Forgets the country a previous abroad step was opened for.
     */
    public final void clearSelections() {
        // Only the selection's text is cleared. The selector itself is final and is kept.
        this.selector.selection.text = null;
    }

    /**
     * Leaves the abroad settings without a chosen exception row until a step picks one.
     */
    public final void resetState() {
        // Only the country ISO is cleared. The visible panel and the state are left unchanged.
        this.abroadView.abroadSettings.countryIso = null;
    }

    /**
     * Shows the home-country summary with its stored selections again, as starting the activation
     * does.
     */
    public final void reload() {
        // Delegates fully, so reload also resets the toolbar title and the state to 4.
        startActivation();
    }

    /**
     * Triggers the Start Activation process.
     */
    public final void startActivation() {
        // The title is set first. showSummary then switches to state 4, and the stored
        // home-country selections are loaded into the now-visible summary.
        this.toolbarManager.setTitleByIndex(20);
        showSummary();
        this.inMyCountryView.loadSelections();
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the back layout's, before dispatch.
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        // The early return keeps back-layout clicks out of the reference comparisons below.
        if (v.getId() == R.id.back_layout) {
            this.moreManager.setReadMoreTitle("MinimizeMainView");
            return;
        }
        if (v == this.startLayout) {
            this.startActivation();
        } else if (v == this.abroadLayout) {
            this.showAbroadStepZero();
        } else if (v == this.checkButton) {
            SipManager manager = SipManager.getInstance();
            HalfPriceService halfPriceService = manager.getHalfPriceService();
            SipManagerState sipState = HalfPriceService.getSipState();

            // SIP readiness and forwarding readiness are both required before anything is saved.
            // If both fail, only the SIP message shows, because that branch is tested first.
            boolean isSipReady = Utils.isSipReady(sipState);
            boolean isForwardReady = CallForwardUtility.isForwardReady(CallForwardUtility.isForwardingActive());

            if (isSipReady && isForwardReady) {
                // proceed
                if (!NetworkUtils.isConnected(this.activity)) {
                    SnackBarManager.show(this.rootView, R.string.no_network_connection_available);
                } else if (state == 2 || state == 4) {
                    this.scrollView.fullScroll(ScrollView.FOCUS_UP);
                    this.inMyCountryView.saveSelections();
                } else if (this.state == 3) {
                    if (this.abroadView.currentTab == 1) {
                        this.abroadView.scrollView.fullScroll(ScrollView.FOCUS_UP);
                        this.abroadView.abroadSettings.saveSettings();
                        this.showAbroadStepZero();
                    } else if (this.abroadView.currentTab == 4) {
                        this.abroadView.scrollView.fullScroll(ScrollView.FOCUS_UP);
                        this.abroadView.abroadSettings.saveSettings();
                        this.showAbroadStepTwo();
                    } else if (this.abroadView.currentTab == 3) {
                        abroadView.countriesException.addException();
                        this.showAbroadStepTwo();
                    }
                }
            } else if (!isSipReady) {
                SnackBarManager.show(rootView, R.string.ready_to_send);
            } else if (!isForwardReady) {
                SnackBarManager.show(rootView, R.string.error_number);
            }
        } else if (v == this.resetButton) {
            // In states 2 and 4, reset goes back home. showHome then sets state 1 and hides the
            // option buttons.
            if (this.state == 2 || state == 4) {
                this.scrollView.fullScroll(ScrollView.FOCUS_UP);
                this.showHome();
            } else if (this.state == 3) {
                // Reset steps back inside the abroad flow by calling showPanel directly, so the
                // state stays 3. Tabs 3 and 4 return to panel 2, and every other tab returns to
                // panel 0. Tab 3 is the only branch that does not scroll to the top.
                if (this.abroadView.currentTab == 3) {
                    this.abroadView.showPanel(2);
                } else if (this.abroadView.currentTab == 4) {
                    this.abroadView.scrollView.fullScroll(ScrollView.FOCUS_UP);
                    this.abroadView.showPanel(2);
                } else {
                    this.abroadView.scrollView.fullScroll(ScrollView.FOCUS_UP);
                    this.abroadView.showPanel(0);
                }
            }
            // Runs after every reset click, whatever the state, so the forwarding-active flag
            // always ends up false.
            if (CallForwardUtility.isForwardingActive()) {
                CallForwardUtility.setForwardingActive(false);
            }
        } else if (v == this.backButton) {
            // Returns to the More screen without changing state or Common.
            this.moreManager.showMore();
        }
    }

    public final WhenImAbroadTemp getAbroadView() {
        return this.abroadView;
    }

    /**
     * Helper method for saving user profile. The argument is an array having 5 index.
     *
     * @param values the profile values
     */
    public final void saveProfile(String[] values) {
        // An array of any other length is ignored without writing anything. Index 0 is the first
        // name, 1 the last name, 2 the email, 3 the country and 4 the expiration.
        if (values.length == 5) {
            Prefs.putString2("FNAME", StringUtils.valueOrDefault("", values[0]));
            Prefs.putString2("LNAME", StringUtils.valueOrDefault("", values[1]));
            // Email and country are written only when non-empty, so an empty value keeps the
            // previously stored one. Expiration is always overwritten.
            if (!TextUtils.isEmpty(values[2])) {
                Prefs.putString2("EMAIL", values[2]);
            }
            if (!TextUtils.isEmpty(values[3])) {
                Prefs.putString2("COUNTRY", values[3]);
            }
            Prefs.putString2("EXPIRATION", values[4]);
            // Marks the profile as synced as soon as the values are written.
            Prefs.putBoolean2("INFO_SYNCED", true);
            // SAVE COUNTRY
            String[] countryList = this.activity.getResources().getStringArray(
                    R.array.country_list);
            // Searches country_list for the stored COUNTRY, which may be the older value if
            // values[3] was empty. The first exact match's index is saved. For example, with a
            // list of A, B, C and COUNTRY B, COUNTRY_POS becomes 1. With no match, COUNTRY_POS is
            // left unchanged.
            for (int pos = 0; pos < countryList.length; pos++) {
                if (countryList[pos].equals(Prefs.getString2("COUNTRY", ""))) {
                    Prefs.putInt2("COUNTRY_POS", pos);
                    break;
                }
            }
        }
    }
}
