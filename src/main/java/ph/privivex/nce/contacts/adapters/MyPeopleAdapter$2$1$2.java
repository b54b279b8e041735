package ph.privivex.nce.contacts.adapters;

import android.text.TextUtils;
import android.util.Log;

import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Runs after the background number lookup. It dials directly only when exactly one non-empty
 * number was found. Otherwise it shows a snackbar on the avatar.
 */
class MyPeopleAdapter$2$1$2 implements Runnable {
	final MyPeopleAdapter$2$1 parent;

	MyPeopleAdapter$2$1$2(MyPeopleAdapter$2$1 myPeopleadapter2) {
		parent = myPeopleadapter2;
	}

	@Override
	public void run() {
		// The find-contacts dialog is dismissed before any call is attempted.
		if (FindContactsDialog.getInstance() != null) {
			FindContactsDialog.getInstance().dismiss();
			Log.v(MyPeopleAdapter.TAG, "ContactsFragment makecall in");
		}
		Log.v(MyPeopleAdapter.TAG, "phoneNum"
				+ parent.this$1.adapter.phoneNumbers);
		Log.v(MyPeopleAdapter.TAG, "phoneNum.size"
				+ parent.this$1.adapter.phoneNumbers.size());
		if (parent.this$1.adapter.phoneNumbers.size() == 1
				&& !TextUtils.isEmpty(parent.this$1.adapter.phoneNumbers
						.get(0))) {
			Log.i(MyPeopleAdapter.TAG, "ContactsFragment makecall in single");
			NCECallServiceImpl.getInstance().makeCall(
					parent.this$1.adapter.phoneNumbers.get(0),
					"");
		} else {
			Log.v(MyPeopleAdapter.TAG, "No call is possible.");
			SnackBarManager.show(parent.this$1.holder.ivProfileImage, StringUtils.getString(2131624867));
		}
	}
}
