/*
 * Shows a full-width dialog of contacts under sticky section headers and lets the user tick rows
 * whose number has no letters. A toolbar menu item then sends an invitation SMS to each ticked
 * number. The view is built in onCreateView, the adapters in onActivityCreated and the send item
 * in onCreateOptionsMenu; the send item stays disabled while selectedNumbers is empty. For each
 * number, receivers follow the platform's sent and delivered results; a sent result stores the
 * message in the sent or failed SMS box and shows a snackbar or an error popup.
 * updateListVisibility swaps the loading view for the list and, when there are no rows, the empty
 * view.
 */
package ph.privivex.nce.contacts.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.tellmyfriends.adapters.SendSMSTellMyFriendsAdapter_;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectContactsDialog extends OptimizedDialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {


	/**
	 * Wraps adapter; the list shows rows through it and updateListVisibility counts its rows.
	 */
	public SimpleSectionAdapter sectionAdapter;
	StickyListHeadersListView listView;
	public ContactsLoadingListener loadingListener;
	private SendSMSTellMyFriendsAdapter_ adapter;
	/**
	 * Numbers ticked by the user, one entry per ticked row, in tap order; the send action reads
	 * it.
	 */
	private List<String> selectedNumbers;
	private View loadingView;
	private LinearLayout emptyView;
    private Toolbar toolbar;
    private MenuItem sendMenuItem;
	private String number;
	private String message;
	/**
	 * allNumbers and sentNumbers are plain concatenations of the numbers handed to SmsManager and
	 * the numbers reported sent; only their lengths are compared.
	 */
	String allNumbers = "";
	String sentNumbers = "";
	
	@Override
	public void onStop() {
		super.onStop();
		// Drops the activity's pending result when the dialog stops.
		HalfPriceAndroidClientActivity.getInstance().pendingResult = null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		selectedNumbers = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			// Window height is the screen height in pixels less Utils.dpToPx(72); if that call
			// returns 216 on a 1920-pixel screen, the dialog is 1704 pixels tall.
			int dialogHeight = VoopeeApplication.getContext().getResources()
					.getDisplayMetrics().heightPixels - Utils.dpToPx(72);
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dialogHeight);
			// The window pans instead of resizing when the soft keyboard appears, and the area
			// behind it is dimmed to 0.3.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			dialog.getWindow().setDimAmount(0.3F);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Created here, after onCreateView has set listView, and cleared again in onDestroy.
		selectedNumbers = new ArrayList<>();
		adapter = new SendSMSTellMyFriendsAdapter_(HalfPriceAndroidClientActivity.getInstance(),
				new ArrayList<String>());
		sectionAdapter = new SimpleSectionAdapter(HalfPriceAndroidClientActivity.getInstance(), adapter);
		// Draw list under header
		listView.setDrawingListUnderStickyHeader(true);
		listView.setAreHeadersSticky(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Turns on section headers before reloadContacts fills the rows.
		sectionAdapter.showSections =  true;
		sectionAdapter.reloadContacts();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling pauses the avatar fetcher; touch scrolling and idle both let it
				// run.
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					VoopeeApplication.avatarFetcher.setPaused(true);
					break;
				default:
					VoopeeApplication.avatarFetcher.setPaused(false);
				}
			}
		});
		listView.setAdapter(sectionAdapter);
		listView.setDivider(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both menus are cleared before inflating, so repeated calls do not stack duplicate items
		// on the toolbar.
		menu.clear();
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.menu_more_help);
		// The item is inflated into the toolbar, so when the cleared fragment menu lacks it, it is
		// looked up in the toolbar's own menu.
		sendMenuItem = menu.findItem(R.id.action_more_help);
		if(sendMenuItem==null&&toolbar.getMenu()!=null){
			sendMenuItem = toolbar.getMenu().findItem(R.id.action_more_help);
		}
		if(sendMenuItem!=null) {
            sendMenuItem.setVisible(true);
            // Starts disabled; onItemClick enables it once a number is selected.
            sendMenuItem.setEnabled(false);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Send the invitation SMS to every selected number
                    case R.id.action_more_help:
						String from = String.valueOf(Common.getInstance().getOwnNumber());
						from = Constants.withPlusPrefix(from);
						// Every number gets the same text: the search message, the user's own
						// number with a plus prefix, then the drop link.
						message = StringUtils.getString(R.string.search_message)+" " + from + ". "+ StringUtils.getString(R.string.search_drop_link);
						for (int i = 0; i < selectedNumbers.size(); i++) {
							number = selectedNumbers.get(i);
							if (number != null) {
								final String phoneNumber = number;
								final String messageText = message;
								String SENT = "SMS_SENT" + phoneNumber;
								String DELIVERED = "SMS_DELIVERED" + phoneNumber;
								// Number of parts the message splits into; each receiver below
								// expects up to one broadcast per part and unregisters after that
								// many. For a message that divides into 2 parts, the second
								// broadcast unregisters it.
								final int partCount = SmsManager.getDefault().divideMessage(messageText).size();

								// Each number uses its own action, so each number gets its own
								// PendingIntent and only its own receivers see its results.
								PendingIntent sentPI = PendingIntent.getBroadcast(HalfPriceAndroidClientActivity.getInstance(), 0,
										new Intent(SENT), 0);

								PendingIntent deliveredPI = PendingIntent.getBroadcast(HalfPriceAndroidClientActivity.getInstance(), 0,
										new Intent(DELIVERED), 0);

								//---when the SMS has been sent---
								HalfPriceAndroidClientActivity.getInstance().registerReceiver(new BroadcastReceiver() {
									private int received;
									@Override
									public void onReceive(Context arg0, Intent arg1) {
										// Counted before the result is read, so the last part's
										// result is still handled after unregistering.
										if (++received >= partCount) {
											arg0.unregisterReceiver(this);
										}
										switch (getResultCode()) {
											case Activity.RESULT_OK:
												SnackBarManager.show(listView, StringUtils.getString(R.string.search_message_sent));
												sentNumbers += phoneNumber;
												// Stores the message in the sent box only while the
												// reported numbers' combined length does not exceed
												// that of the numbers handed to SmsManager. For
												// example, after sending to 111 and 2222, allNumbers
												// has 7 characters; the first OK for 111 makes
												// sentNumbers 3 long, so the message is stored.
												if(allNumbers.length() >= sentNumbers.length()) {
													new StringBuilder("SMS Saved to  ---  ").append(phoneNumber);
													NCESMSServiceImpl.insertMessage(messageText, phoneNumber, "content://sms/sent", "");
												}
												break;
											// Any of these four failure codes stores the message
											// in the failed box and shows an error popup; other
											// result codes do nothing beyond counting.
											case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
											case SmsManager.RESULT_ERROR_NO_SERVICE:
											case SmsManager.RESULT_ERROR_RADIO_OFF:
											case SmsManager.RESULT_ERROR_NULL_PDU:
												NCESMSServiceImpl.insertMessage(messageText, phoneNumber, "content://sms/failed", "");
												PopUpMaterialDialog popUp = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
												popUp.setListenerCode(10);
												popUp.message = "";
												popUp.setMessage(StringUtils.getString(R.string.from_sms_error_message));
												popUp.show();
												break;
										}
									}
								}, new IntentFilter(SENT));
								//---when the SMS has been delivered---
								HalfPriceAndroidClientActivity.getInstance().registerReceiver(new BroadcastReceiver() {
									private int received;
									@Override
									public void onReceive(Context arg0, Intent arg1) {
										// The delivery receiver only counts broadcasts and
										// unregisters; a delivered result triggers nothing else.
										if (++received >= partCount) {
											arg0.unregisterReceiver(this);
										}
										switch (getResultCode()) {
											case Activity.RESULT_OK:
												break;
										}
									}
								}, new IntentFilter(DELIVERED));

								SmsManager sms = SmsManager.getDefault();
								ArrayList<String> parts = sms.divideMessage(messageText);
								ArrayList<PendingIntent> sentPIs = new ArrayList<>();
								ArrayList<PendingIntent> deliveredPIs = new ArrayList<>();
								// Each part gets the same sent and delivered PendingIntent, so all
								// of a number's part results reach the same two receivers.
								for (int index=0; index < parts.size(); index++) {
									sentPIs.add(sentPI);
									deliveredPIs.add(deliveredPI);
								}
								new StringBuilder("sms: ").append(sms).append(", phoneNumber: ").append(phoneNumber)
										.append(", parts: ").append(parts).append(", sentPIs: ").append(sentPIs)
										.append(", deliveredPIs: ").append(deliveredPIs);
								sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, deliveredPIs);
								// Appended after the message is handed to SmsManager; the sent
								// receiver compares its own total against this one.
								allNumbers += number;
							}
						}
                        break;
                    default:
						break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		// The title bar is removed before the layout is inflated; the toolbar in the layout takes
		// its place.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View rootView = inflater.inflate(R.layout.dialog_select_contacts, container, false);
		toolbar  = (Toolbar) rootView.findViewById(R.id.cse_toolbar);
		toolbar.setTitle(StringUtils.getString(R.string.bar_select_contacts));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		listView = (StickyListHeadersListView) rootView
				.findViewById(R.id.listContacts);
		emptyView = (LinearLayout) rootView
				.findViewById(R.id.emptyView);
		loadingView = rootView.findViewById(R.id.loadingView);
		// Loading stays visible and the list hidden until updateListVisibility is called.
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Closes the dialog for any view this listener is set on.
		dismiss();
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String data = (String) parent.getItemAtPosition(position);
		// Takes the fifth \0-separated field of the row string as the phone number.
		String contact = data.split("\0")[4];
		// A number containing any ASCII letter is rejected with a snackbar, and its row is left
		// unchanged.
		if (contact.matches(".*[a-zA-Z]+.*")) {
			SnackBarManager.show(listView, StringUtils.getString(R.string.toast_check_number));
		} else {
			// Toggle the checked state of the tapped row
			if (adapter.isChecked(position)) {
				adapter.checkedItems.delete(position);
			} else {
				adapter.checkedItems.put(position, true);
			}
			new StringBuilder("mBooleanArray: ").append(adapter.checkedItems.toString());
			// Redraws the rows so the new check state shows.
			sectionAdapter.refreshAll();
			// Selection follows the row's check, so two rows with the same number each add and
			// remove their own entry.
			if (!adapter.isChecked(position)){
				selectedNumbers.remove(contact);
			}
			else{
				selectedNumbers.add(contact);
			}

            if (selectedNumbers.size() > 0){
				sendMenuItem.setEnabled(true);
				// The title shows the number of selected entries through the format string, for
				// example 3 after three ticks.
				toolbar.setTitle(String.format(StringUtils.getString(R.string.title_selected_contacts), selectedNumbers.size()));
			}
			else {
				sendMenuItem.setEnabled(false);
				toolbar.setTitle(StringUtils.getString(R.string.bar_select_contacts));
			}
		}
	}

	public interface ContactsLoadingListener {}

	/**
	 * Replaces both adapters with fresh empty ones; only these two fields change, and nothing here
	 * attaches them to listView.
	 */
	public final void resetAdapters() {
		adapter = new SendSMSTellMyFriendsAdapter_(
				HalfPriceAndroidClientActivity.getInstance(), new ArrayList<String>());
		sectionAdapter = new SimpleSectionAdapter(
				HalfPriceAndroidClientActivity.getInstance(), adapter);
	}

	public final void updateListVisibility() {
		// Does nothing when the fragment has no view, since the views below belong to it.
		if (getView() != null) {
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The empty view shows only when the section adapter has no rows.
			if (sectionAdapter.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	public final boolean isDialogShowing() {
		// Reports false when the fragment has no dialog.
		return getDialog() != null ? getDialog().isShowing() : false;
	}
}
