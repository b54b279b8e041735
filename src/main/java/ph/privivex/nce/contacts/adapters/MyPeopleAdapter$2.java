package ph.privivex.nce.contacts.adapters;

import android.util.Log;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.utils.StringUtils;

/**
 * Avatar click handler that branches on currentPage. On page 3, with recipient type 6 or 8 and the
 * contact already in contactIds, it does nothing. Page 1 opens the contact screen. Any other page
 * either starts the call lookup or adds recipients.
 */
class MyPeopleAdapter$2 extends ClickGuard.GuardedOnClickListener {
	final MyPeopleAdapter adapter;
	final String contactId;
	final String entry;
	final MyPeopleAdapter.MyViewHolder holder;

	MyPeopleAdapter$2(MyPeopleAdapter myPeopleadapter,
			String s, String s1,
			MyPeopleAdapter.MyViewHolder myViewHolder) {
		adapter = myPeopleadapter;
		contactId = s;
		entry = s1;
		holder = myViewHolder;
	}

	@Override
	public final boolean onGuardedClick(View v) {
		Log.v(MyPeopleAdapter.TAG, entry);
		if (HalfPriceAndroidClientActivity.getInstance() != null) {
			if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3
					&& HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection != null
					&& (HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection.messageRecipientType == 6 || HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection.messageRecipientType == 8)
					&& (HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection.contactIds != null && HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection.contactIds
							.contains(contactId))) {
				// contact is already a recipient of the group or broadcast message
			} else if (HalfPriceAndroidClientActivity
					.getInstance().currentPage == 1) {
				// Re-splits the captured entry. Field 1 is the name and field 2 the id, the same
				// layout onBindViewHolder reads.
				String contactId = entry
						.split("\0")[2];
				HalfPriceAndroidClientActivity.getInstance().showContactScreen(contactId);
			} else {
				String contactId = entry
						.split("\0")[2];
				String name = entry
						.split("\0")[1];
				Log.i(MyPeopleAdapter.TAG, "Starting a call to a contact");
				Log.v(MyPeopleAdapter.TAG,
						"Starting a call to a contact... " + entry);
				boolean isDialpadActive = false;
				// When the find-contacts dialog is open over the dial pad, the number lookup runs
				// on a new thread instead of touching recipient selection.
				if (FindContactsDialog.getInstance() != null
						&& HalfPriceAndroidClientActivity.getInstance().dialPadView.isDialogOpen())
					isDialpadActive = true;

				if (isDialpadActive) {
					Thread t = new Thread(new MyPeopleAdapter$2$1(this, contactId));
					t.start();
				} else {
					// Otherwise the click feeds the recipient selection, if one exists.
					MessageRecipientSelectionActivity recipientSelection = adapter.recipientActivity;
					if (recipientSelection != null) {
						if (adapter.messagesManager.state == 8) {
							// A contact with exactly one cached number gets that number added as a
							// recipient, unless the number is empty or its normalized form is
							// already a recipient.
							if (adapter.messagesCache.getNumberCountByContactIdMap()
									.get(contactId) != null
									&& (Integer) adapter.messagesCache.getNumberCountByContactIdMap()
											.get(contactId) == 1) {
								final String contactNumber = adapter.messagesCache
										.currentNumberMap
										.get(contactId);
								if (adapter.messagesManager.state == 8) {
									if (!adapter.recipientActivity
											.containsNumber(StringUtils.normalizeNumber(contactNumber))
											&& !contactNumber.equals("")) {
										adapter.recipientActivity
												.addContact(
														Long.valueOf(contactId),
														name,
														contactNumber);
										adapter.recipientActivity.contactAdapter
												.notifyDataSetChanged();
									}
								}
								Log.v(MyPeopleAdapter.TAG,
										"isDuplicate -> "
												+ adapter.recipientActivity
														.containsNumber(StringUtils.normalizeNumber(contactNumber)));
							}
							Log.v(MyPeopleAdapter.TAG,
									"getNumberCountByContactIdMap :: "
											+ adapter.messagesCache
													.getNumberCountByContactIdMap()
													.get(contactId));
							final String multipleContactNumber = adapter.messagesCache
									.multipleNumberMap
									.get(contactId);
							Log.v(MyPeopleAdapter.TAG,
									"getMultipleNumberMap hasMultiple :: "
											+ multipleContactNumber);
							// In selection mode 1 the contact's multipleNumberMap number is also
							// added, under the same empty and duplicate checks.
							if (adapter.messagesManager.state == 8
									&& MessageRecipientSelectionActivity
											.getSelectionMode() == 1) {
								if (adapter.messagesCache
										.multipleNumberMap
										.get(contactId) != null
										&& !adapter.recipientActivity
												.containsNumber(StringUtils.normalizeNumber(multipleContactNumber))
										&& !multipleContactNumber
												.equals("")) {
									adapter.recipientActivity
											.addContact(
													Long.valueOf(contactId),
													name,
													multipleContactNumber);
									adapter.recipientActivity.contactAdapter
											.notifyDataSetChanged();
								}
							}
						}
						// Scrolls to the contact whether or not a recipient was added.
						recipientSelection
								.scrollToContact(contactId, null);
					}
				}

				Log.v(MyPeopleAdapter.TAG,
						"getState :: "
								+ HalfPriceAndroidClientActivity
										.getInstance().currentPage);
			}

		}
		// Every path returns false.
		return false;
	}
}
