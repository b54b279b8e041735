package ph.privivex.nce.contacts.adapters;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.contacts.dialogs.AddFavoriteDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Add-favorites click. With an empty contactList it shows a snackbar instead of the dialog.
 */
class MyPeopleAdapter$4 extends ClickGuard.GuardedOnClickListener {
	final MyPeopleAdapter adapter;
	final MyPeopleAdapter.MyViewHolder holder;

	MyPeopleAdapter$4(MyPeopleAdapter myPeopleadapter,
			MyPeopleAdapter.MyViewHolder myViewHolder) {
		this.adapter = myPeopleadapter;
		this.holder = myViewHolder;
	}

	@Override
	public final boolean onGuardedClick(View v) {
		if (adapter.activity == null) {
			adapter.activity = HalfPriceAndroidClientActivity.getInstance();
		}

		if (ContactManager.getInstance().contactList.size() > 0) {
			try {
				if (HalfPriceAndroidClientActivity
						.getInstance().currentPage == 1) {
					// A fresh dialog is created on each click, and only on page 1. Exceptions
					// while showing it are printed and swallowed, so a failed show leaves no
					// dialog and no message.
					adapter.addFavoriteDialog = AddFavoriteDialog.getInstance();
					if (!adapter.addFavoriteDialog
							.isAdded()
							&& !adapter.addFavoriteDialog.isVisible()) {
						adapter.addFavoriteDialog.show(adapter.activity.peopleManager.multiContactView
								.getChildFragmentManager(), "addFavorite");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SnackBarManager.show(holder.ivProfileImage, StringUtils.getString(2131624705));

		}
		return false;
	}
}
