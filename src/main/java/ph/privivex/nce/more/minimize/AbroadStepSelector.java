package ph.privivex.nce.more.minimize;

import android.database.Cursor;

import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.more.MinimizeMyPhoneBillManager;

/**
 * Picks a step of the abroad screen for a caller outside it, such as the call-forwarding rule
 * dialog. select(1) shows the abroad settings; for step 4 the selection's text names the exception
 * country whose settings are shown.
 */
public class AbroadStepSelector {

	/** The country exception a step is opened for, by the name its row holds. */
	public static class Selection {
		public String text;
	}

	public final Selection selection = new Selection();
	private final MinimizeMyPhoneBillManager phoneBillManager;

	public AbroadStepSelector(MinimizeMyPhoneBillManager phoneBillManager) {
		this.phoneBillManager = phoneBillManager;
	}

	public final void select(int step) {
		switch (step) {
			case 1:
				phoneBillManager.showAbroadStepOne();
				break;
			case 4:
				// The settings panel reads its row by ISO, so the named row gives it.
				Cursor cursor = CountryExceptionsTable.fetchByCountry(selection.text);
				try {
					if (cursor.moveToFirst()) {
						phoneBillManager.abroadView.abroadSettings.countryIso = cursor.getString(2);
					}
				} finally {
					cursor.close();
				}
				phoneBillManager.showAbroadStepFour();
				break;
			default:
				break;
		}
	}
}
