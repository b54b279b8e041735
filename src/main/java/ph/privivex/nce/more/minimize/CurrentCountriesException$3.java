package ph.privivex.nce.more.minimize;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.SipManager;

/**
 * Sends removal of one country's six abroad exception settings (incoming and outgoing call, SMS
 * and MMS) from a background thread, then drops the owner's country list.
 */
class CurrentCountriesException$3 implements Runnable {

	final String countryIso;

	final CurrentCountriesException owner;

	CurrentCountriesException$3(CurrentCountriesException owner,
			String countryIso) {
		this.owner = owner;
		this.countryIso = countryIso;
	}

	@Override
	public void run() {
		SipManager.getInstance().getHalfPriceService();
		IncomingCallAbroadException inCallAbEx = new IncomingCallAbroadException();
		IncomingSMSAbroadException inSmsAbEx = new IncomingSMSAbroadException();
		IncomingMMSAbroadException inMMSAbEx = new IncomingMMSAbroadException();
		IncomingCallAbroadException outCallAbEx = new IncomingCallAbroadException();
		IncomingSMSAbroadException outSmsAbEx = new IncomingSMSAbroadException();
		IncomingMMSAbroadException outMmsAbEx = new IncomingMMSAbroadException();
		// The status indicator is a view, so its state change is posted to the UI thread.
		HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						HalfPriceAndroidClientActivity
								.getInstance().moreManager.abroadView.statusIndicator
								.setState(2);
					}
				});
		// Settings are sent one by one with a short pause in between
		inCallAbEx.removed = true;
		inCallAbEx.countryIso = this.countryIso;
		HalfPriceService.setInCallAbExSettings(inCallAbEx);
		try {
			// The 500 ms pauses space out the six sends, so a run takes at least 2.5 s. An
			// interrupted pause is printed and the next send still goes out.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		inSmsAbEx.removed = true;
		inSmsAbEx.countryIso = this.countryIso;
		HalfPriceService.setInSmsAbExSettings(inSmsAbEx);
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		inMMSAbEx.removed = true;
		inMMSAbEx.countryIso = this.countryIso;
		HalfPriceService.setInMmsAbExSettings(inMMSAbEx);
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		outCallAbEx.removed = true;
		outCallAbEx.countryIso = this.countryIso;
		HalfPriceService.setOutCallAbExSettings(outCallAbEx);
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e4) {
			e4.printStackTrace();
		}
		outSmsAbEx.removed = true;
		outSmsAbEx.countryIso = this.countryIso;
		HalfPriceService.setOutSmsAbExSettings(outSmsAbEx);
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e5) {
			e5.printStackTrace();
		}
		outMmsAbEx.removed = true;
		outMmsAbEx.countryIso = this.countryIso;
		HalfPriceService.setOutMmsAbExSettings(outMmsAbEx);
		// Written from this thread. Until the next loadCountries, onLongClick sees null and
		// ignores long presses.
		this.owner.countries = null;
	}
}
