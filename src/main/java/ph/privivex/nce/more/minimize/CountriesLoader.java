package ph.privivex.nce.more.minimize;

import ph.privivex.nce.more.MinimizeMyPhoneBillManager;

/**
 * The state of the abroad screen's panels, set from the threads that hand a country removal to
 * the service. setState(tab) shows that tab again while the screen is on it, so tab 2 lists the
 * countries that the table has left. Call it on the UI thread.
 */
public class CountriesLoader {

	private final WhenImAbroadTemp abroadView;

	private final MinimizeMyPhoneBillManager phoneBillManager;

	CountriesLoader(WhenImAbroadTemp abroadView) {
		this.abroadView = abroadView;
		this.phoneBillManager = null;
	}

	/**
	 * The manager's abroad screen is built after this, so it is looked up on each call.
	 */
	public CountriesLoader(MinimizeMyPhoneBillManager phoneBillManager) {
		this.abroadView = null;
		this.phoneBillManager = phoneBillManager;
	}

	public final void setState(int tab) {
		WhenImAbroadTemp view = abroadView != null ? abroadView : phoneBillManager.abroadView;
		if (view.currentTab == tab) {
			view.showPanel(tab);
		}
	}
}
