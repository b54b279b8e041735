package ph.privivex.nce.contacts.adapters;

import ph.privivex.nce.HalfPriceAndroidClientActivity;

/**
 * Looks up the favourite's numbers off the UI thread (into the adapter's phoneNumbers), then
 * calls or explains on the UI thread (MyPeopleAdapter$2$1$2).
 */
class MyPeopleAdapter$2$1 implements Runnable {
	final MyPeopleAdapter$2 this$1;
	final String contactId;

	MyPeopleAdapter$2$1(MyPeopleAdapter$2 outer, String contactId) {
		this.this$1 = outer;
		this.contactId = contactId;
	}

	@Override
	public void run() {
		this$1.adapter.hasMultipleNumbers(contactId);
		if (HalfPriceAndroidClientActivity.getInstance() != null) {
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new MyPeopleAdapter$2$1$2(this));
		}
	}
}
