/*
 * Shows a dialog that lists contacts as checkable rows, gathers the tapped ones as ContactInfo
 * objects and hands them to NCEFavoritesProcedure, along with the dialog's mode, when the action
 * button is pressed. onCreate picks the list source by mode. One branch builds the rows on a
 * background thread from ContactManager's contacts map and attaches the adapters back on the UI
 * thread. The other fills the adapter straight from ContactManager's list. Each row is one string
 * of \0-separated fields, which onItemClick splits back apart. The action button stays disabled
 * until a tap leaves at least one contact selected, and onStop clears the dialog's entries in the
 * main activity.
 */
package ph.privivex.nce.contacts.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEFavoritesProcedure;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.contacts.adapters.NCEFavoritesAddDeleteAdapter_;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

public class NCEFavoritesDialog extends OptimizedDialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {
			
	private static final String TAG = NCEFavoritesDialog.class.getSimpleName();
	ListView listView;	
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	private Button actionButton;
	private Button cancelButton;
	private LinearLayout footerLayout;
	private View loadingView;
	/**
	 * Row adapter wrapped by sectionAdapter; it holds the row strings in items and the selection
	 * in selectedContacts, which onItemClick toggles and onClick reads.
	 */
	NCEFavoritesAddDeleteAdapter_ adapter;
	/**
	 * Set on every row tap to a synchronized view of adapter.selectedContacts; onClick turns it
	 * into the array passed to the procedure.
	 */
	private List<ContactInfo> selectedContacts;
	private NCEFavoritesProcedure procedure;
	private SimpleSectionAdapter sectionAdapter;
	int maxDisplayCount = 10;
	int scrollThreshold = 100;

	int requestCode = -535810032;
	final Context context;
	/**
	 * Fixed in the constructor; it picks the onCreate branch and is passed to both the adapter and
	 * NCEFavoritesProcedure.
	 */
	final int mode;

	public NCEFavoritesDialog(Context context) {
		super(context);
		this.context = context;
		mode = R.id.favoritesAdd;
	}   

	@Override  
	protected void onStop() {
		super.onStop();  
		// Clears the activity's pending result and its reference to this dialog once the dialog
		// stops, so the activity no longer reaches a dialog that is not shown.
		HalfPriceAndroidClientActivity.getInstance().pendingResult = null;
		HalfPriceAndroidClientActivity.getInstance().favoritesDialog = null;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nce_dialog_favorites_add_delete);
		headerLayout = (LinearLayout) findViewById(R.id.headerView);
		contentLayout = (LinearLayout) findViewById(R.id.contentView);
		listView = (ListView) findViewById(R.id.favoritesLV);
		actionButton = (Button) findViewById(R.id.actionButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		loadingView = findViewById(R.id.loadingView);
		footerLayout = (LinearLayout) findViewById(R.id.favoritesfooterView);

		// The loading view stays until a branch calls showList; the add branch does so at once,
		// the background branch only after its rows are built.
		showLoading();
		// Sets up the list and the main button based on the mode
		switch (mode) {
		case R.id.favoritesDelete:
			showLoading();
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
			actionButton.setText(R.string.dialog_contacts_delete);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Rows are built off the UI thread; only the adapter setup posted below
					// touches views.
					final List<String> contactResult = Collections.synchronizedList(new ArrayList<String>());
					if (ContactManager.getInstance().contacts.size() > 0) {
						for (Map.Entry<String, ContactInfo> set : ContactManager.getInstance().contacts.entrySet()) {
                            String contactKey = set.getKey();
                            ContactInfo value = set.getValue();
                            CharSequence contactName = value.getDisplayName();
                            String contactId = value.getContactId();
                            String photoId = value.getPhotoId();
                            String rawContactId = value.getRawContactId();
                            String number = value.getNumber();
                            String numberType = value.getNumberType();
                            String numberLabel = value.getNumberLabel();
                            String acctType = value.getAcctType();
                            String phoneId = value.getPhoneId();
							// Contacts whose contactId is null or the literal text "null" are left
							// out.
							if (!contactResult.contains(contactKey)
									&& (contactId != null && !contactId.equals("null"))) {
								// Record layout by index: 0 display name (the number when the name
								// is null or "null"), 1 contact id, 2 photo id, 3 raw contact id
								// ("-1" when null or "null"), 4 number, 5 number type, 6 number
								// label, 7 account type, 8 phone id. onItemClick reads every field
								// except index 7 by these positions, so this order must stay in
								// step with it.
								contactResult.add((contactName == null
										|| contactName.equals("null") ? value
										.getNumber() : contactName)
										+ "\0"
										+ (contactId == null
												|| contactId.equals("null") ? "-1"
												: contactId)
										+ "\0"
										+ photoId
										+ "\0"
										+ (rawContactId == null
												|| rawContactId.equals("null") ? "-1"
												: rawContactId)
										+ "\0"
										+ number
										+ "\0"
										+ numberType
										+ "\0"
										+ numberLabel
										+ "\0"
										+ acctType + "\0" + phoneId);
							}
						}
						// Each record begins with the display name, so this orders rows by name
						// ignoring case, with the later fields deciding ties.
						Collections.sort(contactResult,
								String.CASE_INSENSITIVE_ORDER);
					}
					HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
							new Runnable() {

								@Override
								public void run() {
									// Attaches adapters only if the list has none yet; if it
									// already has one, these rows are dropped.
									if(listView.getAdapter() == null) {
										adapter = new NCEFavoritesAddDeleteAdapter_(
												context, mode, contactResult);
										sectionAdapter = new SimpleSectionAdapter(
												HalfPriceAndroidClientActivity
														.getInstance(), adapter);
										listView.setAdapter(sectionAdapter);
										sectionAdapter.reloadContacts();
										showList();
									}
								}
							});
				}
			}).start();
			break;
		case R.id.favoritesAdd:
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			actionButton.setText(StringUtils.getString(R.string.add_favorite));
			adapter = new NCEFavoritesAddDeleteAdapter_(context, mode,
					new ArrayList<String>());
			// the rows are the app's contacts, shown as in the delete mode
			adapter.items.addAll(ContactManager.getInstance().getListContacts());
			sectionAdapter = new SimpleSectionAdapter(HalfPriceAndroidClientActivity.getInstance(), adapter);
			listView.setAdapter(sectionAdapter);
			sectionAdapter.reloadContacts();
			showList();
			break;
		}
		// Pauses the shared avatar fetcher while the list is dragged or flung and resumes it once
		// scrolling stops.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {  
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					VoopeeApplication.avatarFetcher.setPaused(false);
					break;
				case SCROLL_STATE_FLING:
					VoopeeApplication.avatarFetcher.setPaused(true);
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					VoopeeApplication.avatarFetcher.setPaused(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		contentLayout.setVisibility(View.VISIBLE);
		listView.setFastScrollEnabled(true);
		// Starts disabled; onItemClick is the only place that enables it.
		actionButton.setEnabled(false);
		listView.setOnItemClickListener(this);
		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		cancelButton.setEnabled(true);
		footerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Builds a ContactInfo from the tapped row's record; if the item is null, an empty
		// ContactInfo is toggled instead.
		ContactInfo info = new ContactInfo();
		String data = (String) parent.getItemAtPosition(position);
		String photo_id = null;
		String raw_contact_id = null;
		String contact_id = null;
		String display_name = null;
		String phoneId = null;
		String number=null;
		String numberLabel=null;
		// Fallback number type, kept when field 5 is not an integer.
		int numberType = 2;
		if (data != null){
			photo_id = data.split("\0")[2];
			raw_contact_id = data.split("\0")[3];
			contact_id = data.split("\0")[1];
			display_name = data.split("\0")[0];
			phoneId = data.split("\0")[8];
			try {
				// Field 5 is parsed as an integer; text such as "null" throws, is logged and
				// leaves the type at 2.
				numberType = Integer.valueOf(data.split("\0")[5]);
			} catch (Exception e) {
				e.printStackTrace();
				numberType = 2;
			}
		    numberLabel = data.split("\0")[6];
			number = data.split("\0")[4];
			if (photo_id!=null)
			info.setPhotoId(photo_id);
			info.setRawContactId(raw_contact_id);
			info.setContactId(contact_id);
			info.setDisplayName(display_name);
			info.setPhoneId(phoneId);
			info.setNumberType(String.valueOf(numberType));
			// A stored label is kept only for type 0 with a non-null number and a non-empty label.
			// Otherwise it is replaced by the platform's label for the type. For example, type 2
			// with label "Work" gets type 2's standard label, while type 0 with label "Gym" keeps
			// "Gym".
			if(numberType!=0||number==null||TextUtils.isEmpty(numberLabel)){
				numberLabel = context.getString(Phone.getTypeLabelResource(numberType));
			}
			if(numberLabel!=null){
				info.setNumberLabel(numberLabel);
			}
			// The number is stored as formatted by PhoneUtils, not as held in the record.
			info.setNumber(PhoneUtils.formatPhoneNumber(number));
		}
		// The adapter adds this contact to its selection for this row, or removes it.
		adapter.toggleContact(position, info);
		// Wraps the adapter's own list rather than copying it, so later toggles show up here too.
		selectedContacts = Collections.synchronizedList(adapter.selectedContacts);
		// The button is enabled exactly while at least one contact is selected.
		if (selectedContacts != null && selectedContacts.size() > 0) {
			new StringBuilder("Favorites add size :: ").append(selectedContacts.size());
			actionButton.setEnabled(true);
		} else {
			actionButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == actionButton) {
			new StringBuilder("Favorites get button name:: ").append((Object) actionButton.getText());
			// The procedure runs only when the button text equals one of the labels set in onCreate.
			// With any other text, the tap does nothing and the dialog stays open.
			if (StringUtils.getString(R.string.add_favorite).equals(actionButton.getText().toString())) {
				// Both branches pass the selected count and the mode, run the procedure on the
				// selected contacts and close the dialog. selectedContacts is already set here
				// because the button can only become enabled from onItemClick.
				procedure = new NCEFavoritesProcedure(context,adapter.selectedContacts.size(), mode);
				procedure.execute(selectedContacts.toArray(new ContactInfo[selectedContacts
						.size()]));
				this.dismiss();
			} else if (context.getString(R.string.dialog_contacts_delete).equals(actionButton.getText().toString())) {
				procedure = new NCEFavoritesProcedure(context,adapter.selectedContacts.size(), mode);
				procedure.execute(selectedContacts.toArray(new ContactInfo[selectedContacts
						.size()]));
				this.dismiss();
			}
		} else if (v == cancelButton) {
			// Cancel closes the dialog without running the procedure.
			this.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Show the loading view
	 */
	private void showLoading() {
		// Only one of the loading view and the list is visible at a time; showList reverses these
		// two settings.
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Show the result list
	 */
	public final void showList() {
		loadingView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
}
