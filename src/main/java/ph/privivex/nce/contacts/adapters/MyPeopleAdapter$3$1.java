package ph.privivex.nce.contacts.adapters;

import android.util.Log;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.database.Frequents;

/**
 * Clears frequents off the UI thread. Filter types 0 and 2 clear everything. Other filter types
 * clear only the items in this adapter.
 */
class MyPeopleAdapter$3$1 implements Runnable {
	final MyPeopleAdapter$3 outer;

	MyPeopleAdapter$3$1(MyPeopleAdapter$3 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		Log.v(MyPeopleAdapter.TAG, "clearFrequents current state");
		if (MultiContactView_.getFilterType() == 0
				|| MultiContactView_
						.getFilterType() == 2) {
			Frequents.clearAll();
		} else {
			Frequents.clear(outer.adapter.items);
		}
		// The list is refreshed only while MultiContactView_ is not ready.
		if (!MultiContactView_.ready) {
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter.refresh();
				}
			});
		}
	}
}
