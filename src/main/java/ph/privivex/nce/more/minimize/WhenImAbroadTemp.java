/*
 * Wires the abroad screen's clickable views to panel switching and to navigation through the
 * phone-bill and More managers. The constructor looks up every view from the given root, registers
 * this object as their click listener, and builds the settings and country-list helpers around the
 * matching panels, passing itself so they can call back. onClick maps each view to a tab number or
 * a manager call. showPanel turns that number into visibility changes, a toolbar title index and
 * the option-button state. currentTab is public and holds the last number passed to showPanel,
 * including 3, which opens a dialog without changing panels.
 */
package ph.privivex.nce.more.minimize;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.MinimizeMyPhoneBillManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.dialogs.MinimizeSelectCountryDialog;

/**
 * Drives the abroad screen from one root layout. The current, settings and countries panels are
 * shown one at a time by showPanel, and a click on a registered view selects the tab.
 */
public class WhenImAbroadTemp implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String tag = WhenImAbroadTemp.class.getSimpleName();
	TextView titleView;
	public int currentTab = 0;
	private ToolbarManager toolbarManager;
	private int lastTab = -1;
	private HalfPriceAndroidClientActivity activity;
	private LinearLayout countrySelectSetting;
	public ScrollView scrollView;
	private Button enableButton;
	public CountriesException countriesException;
	private CurrentCountriesException currentCountries;
	public AbroadSettings abroadSettings;
	private LinearLayout rootView;
	private LinearLayout currentLayout;
	private LinearLayout settingsPanel;
	private View countriesPanel;
	private View countrySelectView;
	private View disableView;
	private LinearLayout travellingLayout;
	private LinearLayout abroadOptionLayout;
	private LinearLayout countryOptionLayout;
	private MoreManager moreManager;
	private MinimizeMyPhoneBillManager phoneBillManager;
	private MinimizeSelectCountryDialog countryDialog;
	/** Shows a panel again once a country removal is handed to the service. */
	public final CountriesLoader statusIndicator = new CountriesLoader(this);

	/**
	 * rootView must contain every id looked up here; if findViewById returns null, the
	 * setOnClickListener calls below throw a NullPointerException.
	 */
	public WhenImAbroadTemp(HalfPriceAndroidClientActivity activity, MoreManager moreManager, LinearLayout rootView, MinimizeMyPhoneBillManager phoneBillManager) {
		this.rootView = rootView;
		this.settingsPanel = (LinearLayout) rootView.findViewById(R.id.settingsLayout);
		this.scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		titleView = (TextView) rootView.findViewById(R.id.title);
		this.activity = activity;
		this.moreManager = moreManager;
		this.phoneBillManager = phoneBillManager;
		this.toolbarManager = new ToolbarManager();
		travellingLayout = (LinearLayout) this.rootView.findViewById(R.id.travellingLayout);
		enableButton = (Button) this.rootView.findViewById(R.id.enableButton);
		abroadOptionLayout = (LinearLayout) this.rootView.findViewById(R.id.abroadOptionLayout);
		countryOptionLayout = (LinearLayout) this.rootView.findViewById(R.id.countryOptionLayout);
		travellingLayout.setOnClickListener(this);
		enableButton.setOnClickListener(this);
		abroadOptionLayout.setOnClickListener(this);
		countryOptionLayout.setOnClickListener(this);
		// Both panels start hidden until showPanel picks a tab.
		settingsPanel.setVisibility(View.GONE);
		this.currentLayout = (LinearLayout) this.rootView.findViewById(R.id.currentLayout);
		this.countriesPanel = this.rootView.findViewById(R.id.countriesToBeEnabled);
		this.countriesPanel.setVisibility(View.GONE);
		// The same id is looked up again, this time inside countriesPanel; onClick compares views
		// by reference, so the result of each lookup decides whether a click reaches tab 2 or tab
		// 3.
		countrySelectView = countriesPanel.findViewById(R.id.countryOptionLayout);
		disableView = countriesPanel.findViewById(R.id.disableButton);
		countrySelectView.setOnClickListener(this);
		disableView.setOnClickListener(this);
		// The helpers are built last because they receive panels that have already been looked up
		// and hidden.
		this.abroadSettings = new AbroadSettings(this.activity, this, settingsPanel);
		currentCountries = new CurrentCountriesException(this.activity, this, this.countriesPanel);
	}

	@Override
	public void onClick(View v) {
		// Matching is by reference, and the first match wins, so the order of these branches
		// matters if two fields point at the same view; travellingLayout alone is matched by id,
		// and any other view does nothing.
		if (v == abroadOptionLayout) {
			showPanel(1);
		} else if (v == countryOptionLayout) {
			showPanel(2);
		} else if (v == countrySelectView) {
			showPanel(3);
		} else if (v == this.enableButton) {
			phoneBillManager.showHome();
		} else if (v.getId() == R.id.travellingLayout) {
			moreManager.setReadMoreTitle("WhenTravellingView");
		} else if (v == disableView) {
			phoneBillManager.showAbroadStepZero();
		}
	}

	/**
	 * Any number outside 0 to 4 is still stored in currentTab and still invalidates the menu, but
	 * it changes no panel.
	 */
	public final void showPanel(int currentTab) {
		// Invalidating first makes the options menu rebuild for the tab being set below.
		HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
		this.currentTab = currentTab;
		switch (this.currentTab) {
			// Tab 0 shows only the current panel and hides the option buttons.
			case 0:
				toolbarManager.setTitleByIndex(21);
				currentLayout.setVisibility(LinearLayout.VISIBLE);
				settingsPanel.setVisibility(LinearLayout.GONE);
				countriesPanel.setVisibility(LinearLayout.GONE);
				phoneBillManager.hideOptionButtons();
				break;
			case 1:
				toolbarManager.setTitleByIndex(22);
				currentLayout.setVisibility(LinearLayout.GONE);
				settingsPanel.setVisibility(LinearLayout.VISIBLE);
				titleView.setText(VoopeeApplication.getAppContext().getString(R.string.abroadSettings));
				countriesPanel.setVisibility(LinearLayout.GONE);
				phoneBillManager.showOptionButtons();
				abroadSettings.setViewMode(0);
				break;
			// The countries are loaded before the size check, so the selector background reflects
			// the freshly loaded list: selected when at least one country is present, not selected
			// when the list is empty.
			case 2:
				toolbarManager.setTitleByIndex(23);
				currentLayout.setVisibility(LinearLayout.GONE);
				settingsPanel.setVisibility(LinearLayout.GONE);
				countriesPanel.setVisibility(LinearLayout.VISIBLE);
				phoneBillManager.hideOptionButtons();
				currentCountries.loadCountries();


				if (currentCountries.countries.size() != 0) {
					countrySelectView.setBackgroundResource(R.drawable.bgrmclr_countries_selected);
				} else {
					countrySelectView.setBackgroundResource(R.drawable.bgrmclr_countries_not_selected);
				}
				break;
			case 3:
				// A new dialog is created only when none exists or the last one has closed, so
				// repeated clicks do not stack dialogs; the panels and toolbar title stay as they
				// were.
				if (countryDialog != null && countryDialog.isShowing()) {
				} else {
					countryDialog = new MinimizeSelectCountryDialog(activity, moreManager);
					countryDialog.show();
				}

				break;
			// Tab 4 uses the same panel layout as tab 1 but puts the settings in view mode 1, and
			// it leaves the toolbar and title text unchanged.
			case 4:
				currentLayout.setVisibility(LinearLayout.GONE);
				settingsPanel.setVisibility(LinearLayout.VISIBLE);
				countriesPanel.setVisibility(LinearLayout.GONE);
				phoneBillManager.showOptionButtons();
				abroadSettings.setViewMode(1);

				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Only visibility changes here; currentTab and the option buttons keep their state.
	 */
	public final void hideAllPanels() {
		currentLayout.setVisibility(LinearLayout.GONE);
		settingsPanel.setVisibility(LinearLayout.GONE);
		countriesPanel.setVisibility(LinearLayout.GONE);
	}

	public final AbroadSettings getAbroadSettings() {
		return abroadSettings;
	}

	public final ScrollView getScrollView() {
		return scrollView;
	}
}
