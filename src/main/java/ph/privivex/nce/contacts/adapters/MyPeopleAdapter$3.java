package ph.privivex.nce.contacts.adapters;

import android.util.Log;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;

/**
 * Clear-frequents click. The worker thread starts only when the activity, peopleManager and
 * multiContactView are all present, because the runnable dereferences that chain.
 */
class MyPeopleAdapter$3 extends ClickGuard.GuardedOnClickListener {
	final MyPeopleAdapter adapter;

	MyPeopleAdapter$3(MyPeopleAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onGuardedClick(View v) {
		if (HalfPriceAndroidClientActivity.getInstance() != null) {
			Log.v(MyPeopleAdapter.TAG, "clearFrequents current state :: "
					+ HalfPriceAndroidClientActivity.getInstance().currentPage);
			if (HalfPriceAndroidClientActivity.getInstance() != null) {
				if (HalfPriceAndroidClientActivity
						.getInstance().peopleManager != null) {
					if (HalfPriceAndroidClientActivity
					.getInstance().peopleManager.multiContactView != null) {
						Thread t = new Thread(new MyPeopleAdapter$3$1(this));
						t.start();
					}
				}
			}
		}
		return false;
	}
}
