/*
 * Shows the members of a group or speed-send list and lets the user open a conversation with one
 * of them. onActivityCreated reads the phone numbers and group settings from the fragment
 * arguments, then starts a background GroupThread. That thread resolves each number against
 * ContactManager's contactsByNumber map into a ContactPhoneModel and publishes the list through
 * Common. It then posts the adapter, count, title, action label and avatar updates to the UI
 * thread. Static fields hold the list scroll position, the main activity and the started flag for
 * all instances to share.
 */
package ph.privivex.nce.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.contacts.adapters.NewGroupSaveListAdapter;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.ContactModel;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class NewGroupSaveActivity extends OptimizedFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	static ImageView groupAvatar;

	private static NewGroupSaveActivity instance;

	/**
	 * Holds the first visible row, captured in onPause and restored after the list is rebuilt;
	 * resetListPosition sets it back to 0 so the next load starts at the top.
	 */
	static int savedListPosition = 0;

	public static void resetListPosition() {
		savedListPosition = 0;
	}

	public static NewGroupSaveActivity getInstance() {
		return instance;
	}

	List<ContactPhoneModel> contactModels = new ArrayList<ContactPhoneModel>();

	TextView titleView;
	TextView countView;
	TextView actionView;

	private View backButton;
	ListView contactList;
	private String[] phoneNumbers;
	private boolean isGroupMsg;

	/**
	 * Here I handle the thread used to fetch the list of contacts for smooth
	 * contact loading
	 */

	private Thread groupThread;

	/**
	 * Set when startGroupThread finds a loader already running, so that loader calls
	 * startGroupThread again after it finishes and the newest request is still processed.
	 */
	private boolean restartRequested;

	/**
	 * Guards GroupThread.run so only one load fills contactModels at a time; both branches of run
	 * clear it at the end.
	 */
	private boolean isLoading;

	static HalfPriceAndroidClientActivity mainActivity;

	/**
	 * True only between onStart and onStop.
	 */
	public static boolean isStarted = false;

	private String currentNumber;

	String groupName;
	String groupAddress;
	boolean isSpeedChat;

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isStarted = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Depends on onCreateView having bound contactList, since this dereferences it directly.
		savedListPosition = contactList.getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates the layout and binds the views of the group contact list
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_group_save, container, false);

		titleView = (TextView) v.findViewById(R.id.title);
		countView = (TextView) v.findViewById(R.id.count);
		actionView = (TextView) v.findViewById(R.id.actionView);

		countView.setText(StringUtils
				.getString(R.string.praise_you_contact_have));

		backButton = v.findViewById(R.id.backBtn);
		contactList = (ListView) v.findViewById(R.id.contactList);

		groupAvatar = (ImageView) v.findViewById(R.id.avatar);

		// The avatar is sized to 75dp, the same size later passed to loadAvatarBasic.
		int avaSize = Utils.dpToPx(75);
		groupAvatar.setLayoutParams(new RelativeLayout.LayoutParams(avaSize,
				avaSize));

		backButton.setOnClickListener(this);
		contactList.setOnItemClickListener(this);

		// A theme index of -1 means none was chosen, so index 0 is stored and applied as the
		// default.
		if (Common.getInstance().getThemeIndex() != -1) {
			int theme = Common.getInstance().getThemeIndex();
			ThemeUtils.applyTheme(HalfPriceAndroidClientActivity.getInstance(), theme);
		} else {
			Common.getInstance().setThemeIndex(0);
			ThemeUtils.applyTheme(HalfPriceAndroidClientActivity.getInstance(), 0);
		}

		return v;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * When a load is already running on another thread, it is interrupted and a restart is flagged
	 * instead of starting a second loader. run checks the interrupt only before it starts, so an
	 * in-progress load still completes before restarting. When GroupThread itself calls this at
	 * the end of its run, groupThread equals the current thread, so the else branch starts a fresh
	 * thread.
	 */
	public final void startGroupThread() {

		if (groupThread != null && groupThread.isAlive()
				&& groupThread != Thread.currentThread()) {
			groupThread.interrupt();
			restartRequested = true;
		} else {
			restartRequested = false;
			groupThread = new GroupThread("GroupThread");
			groupThread.start();
		}
		SMSDetailsView.lastGroupId = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Cached statically because onClick and GroupThread's UI-thread post both go through it.
		mainActivity = HalfPriceAndroidClientActivity.getInstance();

		// Loading only starts when arguments are present; otherwise phoneNumbers stays unset and
		// the list is never filled.
		if (getArguments() != null) {
			phoneNumbers = getArguments().getStringArray("phoneNumbers");
			isGroupMsg = getArguments().getBoolean("isGroupMsg", false);
			groupName = getArguments().getString("group_name");
			groupAddress = getArguments().getString("groupAddress");
			isSpeedChat = getArguments().getBoolean("isSpeedChat");
			new StringBuilder("isSpeedSend messagethread::")
					.append(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null ? HalfPriceAndroidClientActivity
							.getInstance().messagesManager.smsDetailsView.messageThread.speedSendType
							: "");
			new StringBuilder("isSpeedSend::").append(isSpeedChat);
			startGroupThread();
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			HalfPriceAndroidClientActivity.getInstance().onBackPressed();
		default:
			break;

		}
		// Runs for every clicked view and passes 0 for both animations, so any transition happens
		// without animation.
		mainActivity.overridePendingTransition(0, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MessagesManager messagesManager = HalfPriceAndroidClientActivity
				.getInstance().messagesManager;
		
		if (messagesManager.state == 8) {
			MessagesManager.clearState();
			messagesManager.state = 2;
		}

		NewGroupSaveListAdapter.ViewHolder holder = (NewGroupSaveListAdapter.ViewHolder) view
				.getTag();

		// The id from contactsByNumber, looked up by the normalized address, takes precedence; the
		// row's own contactId is used only when there is no entry.
		String contactId = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(holder.address)) == null ? holder.contactId
				: ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(holder.address))
						.getContactId();
		// The pending address is set before handleContactChange, so the details view already has
		// it while the switch happens.
		messagesManager.smsDetailsView.pendingAddress = holder.address;

		HalfPriceAndroidClientActivity.getInstance().handleContactChange(holder.address,
				contactId);

		// Check if alphanumeric
		ContactModel cm = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.contactModel;
		// The check runs on the contact model after the switch. A number containing any letter,
		// such as "INFO", or equal to the dimdim string without its '+' gets a snackbar saying it
		// cannot be replied to.
		if (cm != null
				&& (cm.number.matches(".*[a-zA-Z]+.*") || cm.number
						.equals(StringUtils
								.getString(R.string.dimdim)
								.replace("+", "")))) {
			SnackBarManager.show(contactList,
					StringUtils.getString(R.string.alps_cant_reply));
		}

	}

	/**
	 * This thread is used to fetch the contacts off the UI thread
	 * 
	 */

	class GroupThread extends Thread {
		public GroupThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			if (!interrupted() && !isLoading) {

				// Begin concurrent processing, don't allow process if any is
				// running
				isLoading = true;
				// The list is cleared and refilled in place, so Common and the adapter receive
				// this same list object.
				contactModels.clear();

				// Null entries are skipped. currentNumber tracks the number being processed and
				// feeds the fallback branch.
				for (String phoneNumber : phoneNumbers) {
					if (phoneNumber != null) {
						currentNumber = phoneNumber;
					} else {
						continue;
					}

					try {
						ContactPhoneModel contactPhone = new ContactPhoneModel();
						// The contact branch is taken only when an entry exists and has a display
						// name; anything else is treated as an unknown number.
						if (ContactManager.getInstance().contactsByNumber.get(StringUtils
								.normalizeNumber(phoneNumber)) != null
								&& ContactManager.getInstance().contactsByNumber.get(StringUtils
										.normalizeNumber(phoneNumber)).getDisplayName() != null) {

							new StringBuilder("adding contact model :: ")
									.append(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber))
											.getDisplayName())
									.append("; ")
									.append(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber))
											.getNumber());

							contactPhone.phoneId = Long.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getPhoneId());

							contactPhone.displayName = ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getDisplayName();

							contactPhone.number = ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getNumber();

							// A known contact with no number type gets -2, which keeps it distinct
							// from the -1 given below to numbers with no contact entry.
							contactPhone.numberType = ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getNumberType() == null ? -2
									: Integer.valueOf(ContactManager.getInstance().contactsByNumber
											.get(StringUtils
													.normalizeNumber(phoneNumber))
											.getNumberType());

							contactPhone.numberLabel = ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getNumberLabel();

							// A missing photo id or the literal string "null" becomes "-1L", the
							// same value used for unknown numbers.
							contactPhone.photoId = ContactManager.getInstance().contactsByNumber.get(StringUtils
									.normalizeNumber(phoneNumber)).getPhotoId() == null
									|| ContactManager.getInstance().contactsByNumber.get(StringUtils
											.normalizeNumber(phoneNumber)).getPhotoId()
											.equals("null") ? "-1L"
									: ContactManager.getInstance().contactsByNumber.get(StringUtils
											.normalizeNumber(phoneNumber)).getPhotoId();
	
							contactModels.add(contactPhone);
						} else {
							contactPhone.phoneId = 0L;
							// For unknown numbers, dashes are removed before formatting, so
							// "555-0100" becomes formatNumber("5550100"). The same text serves as
							// both display name and number.
							contactPhone.displayName = PhoneUtils
									.formatNumber(currentNumber
											.replace("-", ""));
							contactPhone.number = PhoneUtils
									.formatNumber(currentNumber
											.replace("-", ""));
							contactPhone.numberType = -1;
							contactPhone.numberLabel = "";
							contactPhone.photoId = "-1L";
							contactModels.add(contactPhone);
						}

					} catch (Exception e) {
						// A failure on one number drops only that number; the loop continues with
						// the rest.
						e.printStackTrace();
					}
				}

				Common.getInstance().setGroupContacts(contactModels);

				// The view updates are posted to the UI thread because this loop runs on the
				// worker thread.
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						contactList.setAdapter(new NewGroupSaveListAdapter(
								mainActivity.getApplicationContext(),
								contactModels));

						contactList.setSelection(savedListPosition);
						countView
								.setText(mainActivity.getString(isSpeedChat ? R.string.there_are_x_contact_in_your_speed_send_list
										: R.string.new_text_you_have_x_contact_in_your_group,
										contactModels.size()));
						// A null or empty groupName falls back to the speed-send label or the
						// new-group label, depending on isSpeedChat.
						titleView
								.setText("".equals(NullChecker.defaultIfNull(
										groupName, "")) ? (isSpeedChat ? StringUtils
										.getString(R.string.speedsend)
										: StringUtils
												.getString(R.string.new_text_new_group))
										: groupName);
						actionView
								.setText(isSpeedChat ? StringUtils
										.getString(R.string.save_speed_send)
										: StringUtils
												.getString(R.string.save_group));

						// Group address
						String groupAddress =NewGroupSaveActivity.this.groupAddress;
						// The avatar is loaded at the same 75dp size, with only the speed-chat
						// flag and no further arguments.
						SmsMmsUtils.loadAvatarBasic(
								groupAvatar,
								Utils.dpToPx(75),
								isSpeedChat, null, null
								
								);

					}
				});

				// This is cleared right after posting, so it can happen before the UI runnable has
				// run.
				isLoading = false;

				// Honours a startGroupThread call that arrived during this load. It starts a new
				// thread, because groupThread is the current thread here.
				if (restartRequested) {
					startGroupThread();
				}

			} else {
				// Reached when the thread was interrupted before starting, or when isLoading was
				// already set.
				isLoading = false;
			}
		}
	}

}
