/*
 * Shows the detail page for one recents entry: the caller's name, number type and avatar, and the
 * calls of that entry's kind with the same number on the same day. It also has buttons to message,
 * call or favorite the number. The RecentsInfo entry comes from saved state, then from fragment
 * arguments, and is handed to Common; onResume then replaces it with the copy parsed from the JSON
 * preference recents_info before filling the views. Contact details come from
 * ContactDetailsManager and ContactManager's number-keyed maps, and each call list is built by
 * querying the recents table and inflating one row per record through RecentsDetailsAdapter.
 * onClick serves all seven clickable views, telling them apart by view ID.
 */
package ph.privivex.nce.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.calllogs.RecentsUtil;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Recents Details page
 *
 */
public class RecentsDetailsView extends OptimizedFragment implements View.OnClickListener {

	private static final String	TAG				= RecentsDetailsView.class.getSimpleName();

	ImageView					avatarView		= null;
	TextView					nameView		= null;
	TextView					typeView		= null;
	TextView					numberView		= null;
	TextView					missedTimeView	= null;
	TextView					outgoingTimeView= null;
	TextView					incomingTimeView= null;
	Button						smsButton		= null;
	Button						favoriteButton	= null;
	private Button				callButton;

	private HalfPriceAndroidClientActivity				activity		= null;
	private PeopleManager		peopleManager	= null;

	private static boolean		inflated		= false;

	/**
	 * Section containers: each Row field is a clickable header and each List field holds one
	 * inflated item per matching call.
	 */
	private LinearLayout		callRow			= null;
	private LinearLayout		missedList		= null;
	private LinearLayout		outgoingList	= null;
	private LinearLayout		incomingList	= null;
	private RelativeLayout		missedRow		= null;
	private RelativeLayout		outgoingRow		= null;
	private RelativeLayout		incomingRow		= null;

	private RecentsInfo			recentsInfo		= null;

	/**
	 * Set in onResume; true sends the favorite button to the add-favorite path, false sends the
	 * number to insertContact.
	 */
	private boolean isVoopee;

	/**
	 * Track whether each call list is shown; onResume sets them true when it makes the lists
	 * visible, and the header clicks flip them together with the visibility.
	 */
	private boolean				missedExpanded	= false;
	private boolean				outgoingExpanded	= false;
	private boolean				incomingExpanded	= false;

	private Handler				handler			= null;

	private ImageView voopeeIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// An entry restored here is replaced by the fragment arguments in onActivityCreated when
		// they exist, and again by the stored JSON in onResume.
		if (savedInstanceState != null) {
			recentsInfo = savedInstanceState.getParcelable("recentsInfo");
		}

		View view;

		view = inflater.inflate(R.layout.recents_call_details, container, false);

		avatarView = (ImageView) view.findViewById(R.id.detail_page_avatar);
		nameView = (TextView) view.findViewById(R.id.record_item_name_tv);
		typeView = (TextView) view.findViewById(R.id.record_item_type_tv);
		numberView = (TextView) view.findViewById(R.id.recent_detail_number);
		voopeeIcon = (ImageView) view.findViewById(R.id.lblVoopeeIcon);

		missedTimeView = (TextView) view.findViewById(R.id.missed_call_last_time);
		outgoingTimeView = (TextView) view.findViewById(R.id.outgoing_call_last_time);
		incomingTimeView = (TextView) view.findViewById(R.id.incoming_call_last_time);

		callRow = (LinearLayout) view.findViewById(R.id.recents_call_row);
		missedList = (LinearLayout) view.findViewById(R.id.recent_detail_missed_call_list);
		outgoingList = (LinearLayout) view.findViewById(R.id.recent_detail_outgoing_call_list);
		incomingList = (LinearLayout) view.findViewById(R.id.recent_detail_incoming_call_list);

		missedRow = (RelativeLayout) view.findViewById(R.id.recent_detail_missed_row);
		outgoingRow = (RelativeLayout) view.findViewById(R.id.recent_detail_outgoing_row);
		incomingRow = (RelativeLayout) view.findViewById(R.id.recent_detail_incoming_row);

		smsButton = (Button) view.findViewById(R.id.recent_detail_sms_button);
		favoriteButton = (Button) view.findViewById(R.id.recent_detail_favorite_button);
		callButton = (Button) view.findViewById(R.id.recent_detail_call_button);

		// All seven clickable views share this fragment as their listener.
		smsButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		callButton.setOnClickListener(this);
		callRow.setOnClickListener(this);
		missedRow.setOnClickListener(this);
		outgoingRow.setOnClickListener(this);
		incomingRow.setOnClickListener(this);

		inflated = false;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a HalfPriceAndroidClientActivity; its peopleManager, messagesManager
		// and page methods are used from here on.
		this.activity = (HalfPriceAndroidClientActivity) this.getActivity();
		this.peopleManager = this.activity.peopleManager;

		// Arguments take precedence over the restored value; with no arguments the restored value,
		// possibly null, is what reaches Common.
		if (this.getArguments() != null)
			recentsInfo = this.getArguments().getParcelable("recentsInfo");

		Common.getInstance().saveRecentsInfo(recentsInfo);

	}

	@Override
	public void onResume() {
		super.onResume();

		Common common = Common.getInstance();

		String gson = common.preferences.getString("recents_info", null);
		Type typeOfObject = new TypeToken<RecentsInfo>() {
		}.getType();

		// Gson returns null for a null string, so a missing preference leaves recentsInfo null
		// below and no view is filled.
		RecentsInfo info = common.gson.fromJson(gson, typeOfObject);

		// The views exist only after onCreateView. Clearing the three lists first keeps rows from
		// piling up each time the fragment resumes.
		if (this.missedList != null) {
			this.missedList.removeAllViews();
			this.outgoingList.removeAllViews();
			this.incomingList.removeAllViews();

			recentsInfo = info;

			if (recentsInfo != null) {

				String number = recentsInfo.getNumber();

				this.numberView.setText(number);
				// A contact known to ContactDetailsManager supplies the display name; otherwise
				// the name saved with the recents entry is shown.
				this.nameView.setText(ContactDetailsManager.hasContact(number) ? ContactDetailsManager.getDisplayName2(number)
						: recentsInfo.getName());

				// -2 stays when the contact's type string is not an integer; only -1 leads to the
				// unknown branch below, so -2 is handled like a typed number.
				int phoneType = -2;
				try {
					if (ContactDetailsManager.hasContact(number)) {
						phoneType = Integer.valueOf(ContactDetailsManager.getNumberType2(number));
					}
					else {
						phoneType = this.recentsInfo.getPhoneType();
					}
				} catch (NumberFormatException e) {

				}

				String numberLabel = null;

				// The number is normalized before each map lookup so formatted and bare forms find
				// the same contact; a hit supplies the label and contact ID, a miss falls back to
				// the recents entry.
				if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number)) != null) {
					numberLabel = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number)).getNumberLabel();
				}
				else {
					numberLabel = recentsInfo.getLabel();
				}
				String contactId = null;

				if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number)) != null) {
					contactId = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number)).getContactId();
				}
				else {
					contactId = recentsInfo.getRawContactId();
				}

				//Change option to indicate that the number belongs to a autoconnect voopee handler
				if (ContactManager.getInstance().voopeeStatusByNumber.get(StringUtils.normalizeNumber(number)) != null) {
					// A number present in voopeeStatusByNumber skips the phone-type logic in the
					// else branch.
					typeView.setText("Voopee");
					this.isVoopee = true;
					
					if(ContactManager.getInstance().voopeeStatusByNumber.get(StringUtils.normalizeNumber(number)) != null){
						this.voopeeIcon.setVisibility(View.VISIBLE);
						// The stored status is unboxed and compared with 1; any other value shows
						// the offline icon.
						if(ContactManager.getInstance().voopeeStatusByNumber.get(StringUtils.normalizeNumber(number)) == 1){
							this.voopeeIcon.setImageResource(R.drawable.voopee_available_small);
						}else{
							this.voopeeIcon.setImageResource(R.drawable.voopee_offline_small);
						}
					}
					
					// "-1" and "-1L" both mark a missing contact ID. A real ID is appended to
					// Contacts.CONTENT_URI for the avatar lookup, while the missing case passes
					// "-1" as both URI and ID.
					if (contactId != null && !contactId.equals("-1L") && !contactId.equals("-1")) {
						Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(contactId));
						AvatarManager.setAvatarImage(this.avatarView, contactUri.toString(), contactId,
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar),
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar), true);
					}
					else {
						AvatarManager.setAvatarImage(this.avatarView, "-1", "-1",
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar),
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar), true);
					}
				}
				else {
					if (phoneType != -1) {
						this.favoriteButton.setText(StringUtils.getString(R.string.watchboard_add_favorites));
						// Type 0 is TYPE_CUSTOM in ContactsContract, so the custom label is shown,
						// with the string resource as fallback when no label is known; other types
						// use the platform's label for that type.
						if (phoneType == 0) {
							typeView.setText((numberLabel == null) ? StringUtils.getString(2131624914) : numberLabel);
						}
						else {
							typeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType));
						}
						// A typed number gets the same favorite behaviour as a status-map hit, so
						// both branches set the flag true.
						this.isVoopee = true;
						if (contactId != null && (!contactId.equals("-1L") && !contactId.equals("-1"))) {
							Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(contactId));
							AvatarManager.setAvatarImage(this.avatarView, contactUri.toString(), contactId,
									(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar),
									(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar), true);
						}
						else {
							AvatarManager.setAvatarImage(this.avatarView, "-1", "-1",
									(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar),
									(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar), true);
						}
					}
					else {

						// Only phoneType -1 reaches here: the favorite button becomes an
						// add-contact action and the avatar gets the "-2" key instead of "-1".
						this.isVoopee = false;
						typeView.setText(StringUtils.getString(R.string.unknown));
						this.favoriteButton.setText(StringUtils.getString(R.string.watchboard_add_favorite));

						AvatarManager.setAvatarImage(this.avatarView, "-2", "-1",
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar),
								(int) VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contact_details_avatar), true);
					}
				}

				// Lists start visible, so the expansion flags are reset to true to stay in step
				// with the next toggle in onClick.
				missedList.setVisibility(View.VISIBLE);
				outgoingList.setVisibility(View.VISIBLE);
				incomingList.setVisibility(View.VISIBLE);

				missedExpanded = true;
				outgoingExpanded = true;
				incomingExpanded = true;

				// Only the section for the entry's own call type is filled and shown; an unlisted
				// call type leaves all lists empty and the rows' visibility unchanged.
				switch (recentsInfo.getCallType()) {
				case CallLog.Calls.MISSED_TYPE:
					this.loadMissedCalls(number);
					this.outgoingRow.setVisibility(View.GONE);
					this.incomingRow.setVisibility(View.GONE);
					this.missedRow.setVisibility(View.VISIBLE);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					this.loadOutgoingCalls(number);
					this.missedRow.setVisibility(View.GONE);
					this.incomingRow.setVisibility(View.GONE);
					this.outgoingRow.setVisibility(View.VISIBLE);
					break;
				case CallLog.Calls.INCOMING_TYPE:
				// Call type 5 shares the incoming section; because the query below uses the
				// entry's own call type, it lists type 5 rows there, not incoming ones.
				case 5:

					Cursor cursor = null;

					// Inline counterpart of loadMissedCalls for the incoming section: an empty
					// number skips the query and leaves the time text as it was.
					if (number != null && !number.equals("")) {
						try {
							// same number ignoring spaces, dashes, parentheses and '+', same call type, same day
							cursor = RecentsDb
									.getDatabase()
									.query("recents",
											new String[] { "_id", "epochTime", "duration" },
											"trim(replace(replace(replace(replace(replace(number,' ', ''), '-', ''), '(', ''), ')', ''),'+','')) LIKE ?"
													+ " AND (callType ='" + recentsInfo.getCallType()
													+ "') AND DATE(DATETIME(epochTime / 1000, 'unixepoch')) = DATE(DATETIME("
													+ recentsInfo.getEpochTime() + " / 1000, 'unixepoch'))",
											new String[] { "%" + StringUtils.normalizeNumber(number) }, null, null,
											"epochTime DESC");

							if (cursor != null) {
								int count = cursor.getCount();

								// Rows are ordered newest first, so the first row's time becomes
								// the section's last-call time.
								if (cursor.moveToFirst()) {
									String epochTimeText = RecentsUtil.formatTime(cursor.getString(1));
									if ((incomingTimeView != null) && (epochTimeText != null))
										incomingTimeView.setText(epochTimeText);

									RecentsDetailsAdapter adapter = new RecentsDetailsAdapter(activity, cursor);

									// The adapter moves the cursor to position i and binds each
									// row, which is added at once. Closing the cursor in finally
									// is fine because the bound views hold only the text copied
									// into them.
									for (int i = 0; i < count; i++) {
										View view = adapter.getView(i, null, null);
										incomingList.addView(view);
									}
								}
								else {
									incomingTimeView.setText("");
								}
							}
							else {
								incomingTimeView.setText("");
							}
						} catch (SQLiteException ex) {
							// A query failure is logged and the section keeps whatever it held.
							ex.printStackTrace();
						} finally {
							if (cursor != null)
								cursor.close();
						}
					}

					this.missedRow.setVisibility(View.GONE);
					this.outgoingRow.setVisibility(View.GONE);
					this.incomingRow.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.recent_detail_sms_button:

			// Opens the thread for this number, then sets the manager's state and resets the
			// session before switching to the messages page.
			String address = recentsInfo.getNumber();
			SMSDetailsView.isSpeedChatPending = false;
			MessagesManager messagesManager = this.activity.messagesManager;
			messagesManager.openThread(address, true);
			messagesManager.state = 14;
			HalfPriceAndroidClientActivity.resetSession();
			activity.showMessagesPage();
			break;

		case R.id.recent_detail_favorite_button:
			// Saves the number as a favorite built from ContactDetailsManager's data, but only if
			// it is in contactsByNumber; otherwise nothing happens. When isVoopee is false the
			// number goes to insertContact instead.
			if (isVoopee) {
				String number = recentsInfo.getNumber();
				ContactInfo contactInfo = new ContactInfo();

				if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number)) != null) {
					// A missing raw ID, contact ID or photo is stored as "-1".
					contactInfo.setRawContactId(ContactDetailsManager.hasRawContactId(number) ? ContactDetailsManager.getRawContactId2(number)
							: "-1");

					contactInfo.setContactId(ContactDetailsManager.hasContactId(number) ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(number))
							.getContactId() : "-1");

					contactInfo.setDisplayName(ContactDetailsManager.getDisplayName2(number));
					contactInfo.setPhotoId(ContactDetailsManager.hasNoPhoto(number) ? "-1" : ContactDetailsManager.getPhotoId2(number));
					contactInfo.setPhoneId(ContactDetailsManager.getPhoneId2(number));
					contactInfo.setNumberType(ContactDetailsManager.getNumberType2(number));
					contactInfo.setNumberLabel(ContactDetailsManager.getNumberLabel2(number));
					contactInfo.setNumber(number);
					// Favorites are keyed by contact ID; an existing entry is left unchanged and
					// only the second alert is shown.
					if (ContactManager.getInstance().favorites.get(contactInfo.getContactId()) == null) { // add favorites
						NCEFavoritesServiceImpl.getInstance().addFavorite(contactInfo.getContactId(), contactInfo);
						SnackBarManager.show(this.avatarView,	StringUtils.getString(R.string.activity_contact_details_favorite_alert));
					}
					else {
						SnackBarManager.show(this.avatarView, StringUtils.getString(R.string.activity_remove_contact_alert));
					}
				}
			}
			else {
				String number = ((RecentsInfo) recentsInfo).getNumber();
				activity.insertContact(number);
			}
			break;

		case R.id.recent_detail_call_button:

			// After cleanNumber the number may have leading '+' signs and must then contain only
			// digits, e.g. "+15550100" passes and "555*01" fails.
			boolean matches = phonePattern.matcher(Utils.cleanNumber(recentsInfo.getNumber())).matches();

			// The raw number must also be non-empty and differ from the voicemail string with its
			// '+' removed; a failing number only shows the invalid-number message.
			if (!TextUtils.isEmpty(recentsInfo.getNumber()) && matches && !recentsInfo.getNumber().equals(StringUtils.getString(R.string.watchboard_voicemail).replace("+", ""))) {
				NCECallServiceImpl.getInstance().makeCall(
						recentsInfo.getNumber(), "");
			}
			else {
				SnackBarManager.show(this.avatarView, StringUtils.getString(R.string.contact_details_number_invalid));
			}
			break;

		case R.id.recents_call_row:

			// The call row passes the entry's name along with the number and skips the pattern and
			// voicemail checks the call button applies.
			String disNumber = recentsInfo.getNumber();
			String name = recentsInfo.getName();

			SipManager.getInstance().getHalfPriceService();
			HalfPriceService.getSipState();
			NCECallServiceImpl.getInstance().makeCall(disNumber, name);

			break;

		case R.id.recent_detail_missed_row:
			// A header click hides its list when expanded and shows it otherwise, flipping the
			// flag so the next click reverses it.
			this.missedList.setVisibility((missedExpanded) ? View.GONE : View.VISIBLE);
			missedExpanded = (missedExpanded) ? false : true;
			break;

		case R.id.recent_detail_outgoing_row:
			this.outgoingList.setVisibility((outgoingExpanded) ? View.GONE : View.VISIBLE);
			outgoingExpanded = (outgoingExpanded) ? false : true;
			break;

		case R.id.recent_detail_incoming_row:
			this.incomingList.setVisibility((incomingExpanded) ? View.GONE : View.VISIBLE);
			incomingExpanded = (incomingExpanded) ? false : true;
			break;

		}
	}

	/**
	 * Matches any number of leading '+' characters followed by at least one digit and nothing
	 * else.
	 */
	private static final Pattern	phonePattern		= Pattern.compile("^\\+*\\d+$");

	/**
	 * Fills the missed section with type 3 calls, CallLog's MISSED_TYPE, for this number on the
	 * same UTC calendar day as the entry, newest first; recentsInfo must already be set.
	 */
	private void loadMissedCalls(String number) {
		Cursor cursor = null;

		// A null or empty number returns before touching the time view, so it keeps its previous
		// text.
		if (number == null || number.equals(""))
			return;

		// The stripped number column is matched with LIKE against '%' plus the normalized number,
		// so any stored number ending with it matches; e.g. "+1 (555) 0100" strips to "15550100",
		// which ends with "5550100". epochTime is in milliseconds, hence the division by 1000
		// before the day comparison.
		try {
			// same number ignoring spaces, dashes, parentheses and '+', missed calls, same day
			cursor = RecentsDb
					.getDatabase()
					.query("recents",
							new String[] { "_id", "epochTime", "duration" },
							"trim(replace(replace(replace(replace(replace(number,' ', ''), '-', ''), '(', ''), ')', ''),'+','')) LIKE ?"
									+ " AND callType ='3' AND DATE(DATETIME(epochTime / 1000, 'unixepoch')) = DATE(DATETIME("
									+ recentsInfo.getEpochTime() + " / 1000, 'unixepoch'))",
							new String[] { "%" + StringUtils.normalizeNumber(number) }, null, null,
							"epochTime DESC");
			// A null cursor clears the last-call time.
			if (cursor == null) {
				this.missedTimeView.setText("");
				return;
			}

			// The count is read before the loop because getView repositions the cursor for each
			// index.
			int count = cursor.getCount();

			if (cursor.moveToFirst()) {

				String epochTimeText = RecentsUtil.formatTime(cursor.getString(1));
				if ((this.missedTimeView != null) && (epochTimeText != null))
					this.missedTimeView.setText(epochTimeText);

				RecentsDetailsAdapter adapter = new RecentsDetailsAdapter(activity, cursor);

				for (int i = 0; i < count; i++) {
					View view = adapter.getView(i, null, null);
					this.missedList.addView(view);
				}
			}
			else {
				this.missedTimeView.setText("");
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Follows the same steps as loadMissedCalls for type 2 calls, CallLog's OUTGOING_TYPE, writing
	 * to the outgoing views.
	 */
	private void loadOutgoingCalls(String number) {
		Cursor cursor = null;

		if (number == null || number.equals(""))
			return;

		try {
			// same number ignoring spaces, dashes, parentheses and '+', outgoing calls, same day
			cursor = RecentsDb
					.getDatabase()
					.query("recents",
							new String[] { "_id", "epochTime", "duration" },
							"trim(replace(replace(replace(replace(replace(number,' ', ''), '-', ''), '(', ''), ')', ''),'+','')) LIKE ?"
									+ " AND callType ='2' AND DATE(DATETIME(epochTime / 1000, 'unixepoch')) = DATE(DATETIME("
									+ recentsInfo.getEpochTime() + " / 1000, 'unixepoch'))",
							new String[] { "%" + StringUtils.normalizeNumber(number) }, null, null,
							"epochTime DESC");
			if (cursor == null) {
				this.outgoingTimeView.setText("");
				return;
			}

			int count = cursor.getCount();

			if (cursor.moveToFirst()) {

				String epochTimeText = RecentsUtil.formatTime(cursor.getString(1));
				if ((this.outgoingTimeView != null) && (epochTimeText != null))
					this.outgoingTimeView.setText(epochTimeText);

				RecentsDetailsAdapter adapter = new RecentsDetailsAdapter(activity, cursor);

				for (int i = 0; i < count; i++) {
					View view = adapter.getView(i, null, null);
					this.outgoingList.addView(view);
				}
			}
			else {
				this.outgoingTimeView.setText("");
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Binds recents rows that have epochTime and duration columns to detail items. Here it is
	 * never attached to a list; it only builds rows one at a time through getView.
	 */
	static class RecentsDetailsAdapter extends CursorAdapter {

		private final LayoutInflater	inflater;

		public RecentsDetailsAdapter(Context context, Cursor c) {
			// The third argument turns on auto-requery for the cursor.
			super(context, c, true);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// epochTimeText starts as the raw epochTime string; the date is formatted from it
			// before it is overwritten with the formatted time further down.
			String epochTimeText = cursor.getString(cursor.getColumnIndex("epochTime"));

			// get date
			String epochDateText = RecentsUtil.formatDate(epochTimeText);
			TextView textView = null;

			// Child views come from the tags set in newView; a missing view or a null formatted
			// value leaves that field untouched.
			textView = (TextView) view.getTag(R.id.recent_detail_item_date);
			if ((textView != null) && (epochDateText != null))
				textView.setText(epochDateText);

			// get duration
			String duratinoText = RecentsUtil.formatDuration(cursor.getString(cursor.getColumnIndex("duration")));

			textView = (TextView) view.getTag(R.id.recent_detail_item_duration);
			if ((textView != null) && (duratinoText != null))
				textView.setText(duratinoText);

			// get time
			epochTimeText = RecentsUtil.formatTime(epochTimeText);

			textView = (TextView) view.getTag(R.id.recent_detail_item_time);
			if ((textView != null) && (epochTimeText != null))
				textView.setText(epochTimeText);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view;

			view = inflater.inflate(R.layout.recents_call_detailsitem, parent, false);

			// Each child view is stored as a tag under its own ID, so bindView can reach it
			// without searching the hierarchy.
			view.setTag(R.id.recent_detail_item_date, view.findViewById(R.id.recent_detail_item_date));
			view.setTag(R.id.recent_detail_item_duration, view.findViewById(R.id.recent_detail_item_duration));
			view.setTag(R.id.recent_detail_item_time, view.findViewById(R.id.recent_detail_item_time));

			return view;
		}

	}
}
