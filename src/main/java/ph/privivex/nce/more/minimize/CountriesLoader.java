package ph.privivex.nce.more.minimize;

/**
 * The state of the abroad screen's panels, set from the threads that hand a country removal to
 * the service. setState(tab) shows that tab again while the screen is on it, so tab 2 lists the
 * countries that the table has left. Call it on the UI thread.
 */
public class CountriesLoader {

	private final WhenImAbroadTemp abroadView;

	CountriesLoader(WhenImAbroadTemp abroadView) {
		this.abroadView = abroadView;
	}

	public final void setState(int tab) {
		if (abroadView.currentTab == tab) {
			abroadView.showPanel(tab);
		}
	}
}
