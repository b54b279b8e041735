/*
 * Builds the on-screen list of countries that have abroad exceptions, one row per country, and
 * lets the user open or remove each entry. loadCountries reads an incoming and an outgoing JSON
 * list from preferences. When both lists parsed and the incoming list is non-empty, it rebuilds
 * CountryExceptionsTable from them, turning each setting string into three ints. Otherwise it
 * draws rows from the table's cursor, or shows a hint with an inline add icon. Models in countries
 * are added in the same order as their rows, so a row's child index selects its model. A confirmed
 * long-press deletes the country locally, reloads the list and starts a thread that sends six
 * removal messages to the service.
 */
package ph.privivex.nce.more.minimize;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.IncomingAbroadExceptionsType;
import ph.privivex.nce.utils.OutgoingAbroadExceptionsType;
import ph.privivex.nce.webservice.MinimizeAbroadException;

public class CurrentCountriesException implements View.OnClickListener,
		View.OnLongClickListener {

	private static final String TAG = CurrentCountriesException.class
			.getSimpleName();
	/**
	 * Holds models in the same order their rows are added to container; onClick and onLongClick
	 * index it by child position, and the removal runnable sets it to null.
	 */
	ArrayList<CountryExceptionModel> countries;
	/**
	 * Seeded from the cursor's row count before a JSON rebuild, then post-incremented for each new
	 * row to give its model an id; with 3 stored rows, the new ids are 3, 4, 5 and so on.
	 */
	private int rowCount = 0;
	private LinearLayout container;
	private LayoutInflater inflater;
	private HalfPriceAndroidClientActivity activity;
	private TextView emptyView;
	private WhenImAbroadTemp parent;
	private ToolbarManager toolbarManager;
	private AbroadSettings abroadSettings;
	private LinearLayout addButton;
	/**
	 * Holds the ISO codes already handled in the current load, so a country listed twice in the
	 * JSON only gets one row and one insert.
	 */
	private List<String> countryNames;

	/**
	 * Looks up the list container, empty view and add button under root, and reuses the parent's
	 * AbroadSettings instance so that a country picked here is seen by the parent's panels.
	 */
	public CurrentCountriesException(HalfPriceAndroidClientActivity activity,
			WhenImAbroadTemp parent, View root) {
		this.activity = activity;
		this.parent = parent;
		container = (LinearLayout) root.findViewById(R.id.listView);
		emptyView = (TextView) root.findViewById(R.id.emptyView);
		this.abroadSettings = parent.abroadSettings;
		toolbarManager = new ToolbarManager();
		inflater = LayoutInflater.from(activity);

		addButton = (LinearLayout) root.findViewById(R.id.add_imageView);
		addButton.setOnClickListener(this);

	}

	/**
	 * Rebuilds rows and models from scratch on every call, including the call made right after a
	 * removal; the cursor is opened before the branch choice and closed in finally whichever
	 * branch runs.
	 */
	public final void loadCountries() {
		container.removeAllViews();
		countries = new ArrayList<CountryExceptionModel>();
		countryNames = new ArrayList<String>();
		Cursor cursor = CountryExceptionsTable.getAll();
		try {
			Common common = Common.getInstance();
			String jsonString = common.preferences.getString("minimize_inABEX", "");
			Type type = new IncomingAbroadExceptionsType(common).getType();
			List<MinimizeAbroadException> listInAbEx = (List) common.gson
					.fromJson(jsonString, type);
			common = Common.getInstance();
			jsonString = common.preferences.getString("minimize_outABEX", "");
			type = new OutgoingAbroadExceptionsType(common).getType();
			List<MinimizeAbroadException> listOutAbEx = (List) common.gson
					.fromJson(jsonString, type);
			// Entries of the two JSON lists are paired by position: the outgoing entry at index i
			// is read alongside the incoming entry at the same index.
			if (listInAbEx != null && listOutAbEx != null
					&& listInAbEx.size() > 0) {
				// The count is taken before deleteAll, so new ids continue from the old number of
				// rows while the table is refilled from the JSON.
				rowCount = cursor.getCount();
				CountryExceptionsTable.deleteAll();
				for (int i = 0; i < listInAbEx.size(); i++) {
					String countryIso = "";
					MinimizeAbroadException inAbEx = (MinimizeAbroadException) listInAbEx
							.get(i);
					MinimizeAbroadException outAbEx = (MinimizeAbroadException) listOutAbEx
							.get(i);
					countryIso = inAbEx.getmCountry();
					// Each array takes the three values of one setting string, with pair t stored
					// at position t.
					int inCallAbEx[] = new int[3];
					int inSMSAbEx[] = new int[3];
					int outCallAbEx[] = new int[3];
					int outSMSAbEx[] = new int[3];
					int inMMSAbEx[] = new int[3];
					int outMMSAbEx[] = new int[3];

					// Each setting string has the form "key=value;key=value;key=value"
					if (listOutAbEx != null) {
						if (outAbEx.getmSMSAbEx() != null) {
							String smsEx[] = outAbEx.getmSMSAbEx().split(";");
							for (int t = 0; t < smsEx.length; t++) {
								String split[] = smsEx[t].split("=");
								// Only the part after '=' is kept and the keys are ignored, so
								// "a=1;b=0;c=2" becomes {1, 0, 2}.
								outSMSAbEx[t] = Integer.valueOf(split[1]);
							}
						} else {
							// A missing setting string becomes the default {1, 0, 0}; each of the
							// six settings uses this same default.
							outSMSAbEx[0] = 1;
							outSMSAbEx[1] = 0;
							outSMSAbEx[2] = 0;
						}
					}

					if (listOutAbEx != null) {
						if (outAbEx.getmCallAbEx() != null) {
							String smsEx[] = outAbEx.getmCallAbEx().split(";");
							for (int t = 0; t < smsEx.length; t++) {
								String split[] = smsEx[t].split("=");
								outCallAbEx[t] = Integer.valueOf(split[1]);
							}
						} else {
							outCallAbEx[0] = 1;
							outCallAbEx[1] = 0;
							outCallAbEx[2] = 0;
						}
					}

					if (listOutAbEx != null) {
						if (outAbEx.getmMMSAbEx() != null) {
							String smsEx[] = outAbEx.getmMMSAbEx().split(";");
							for (int t = 0; t < smsEx.length; t++) {
								String split[] = smsEx[t].split("=");
								outMMSAbEx[t] = Integer.valueOf(split[1]);
							}
						} else {
							outMMSAbEx[0] = 1;
							outMMSAbEx[1] = 0;
							outMMSAbEx[2] = 0;
						}
					}

					// The incoming settings are parsed the same way as the outgoing ones, with the
					// same {1, 0, 0} default.
					if (inAbEx.getmSMSAbEx() != null) {
						String smsEx[] = inAbEx.getmSMSAbEx().split(";");
						for (int t = 0; t < smsEx.length; t++) {
							String split[] = smsEx[t].split("=");
							inSMSAbEx[t] = Integer.valueOf(split[1]);
						}
					} else {
						inSMSAbEx[0] = 1;
						inSMSAbEx[1] = 0;
						inSMSAbEx[2] = 0;
					}
					if (inAbEx.getmCallAbEx() != null) {
						String callEx[] = inAbEx.getmCallAbEx().split(";");
						for (int t = 0; t < callEx.length; t++) {
							String split[] = callEx[t].split("=");
							inCallAbEx[t] = Integer.valueOf(split[1]);
						}
					} else {
						inCallAbEx[0] = 1;
						inCallAbEx[1] = 0;
						inCallAbEx[2] = 0;
					}
					if (inAbEx.getmMMSAbEx() != null) {
						String mmsEx[] = inAbEx.getmMMSAbEx().split(";");
						for (int t = 0; t < mmsEx.length; t++) {
							String split[] = mmsEx[t].split("=");
							inMMSAbEx[t] = Integer.valueOf(split[1]);
						}
					} else {
						inMMSAbEx[0] = 1;
						inMMSAbEx[1] = 0;
						inMMSAbEx[2] = 0;
					}

					// Only a non-empty ISO that has not been seen yet in this load gets a new row
					// and an insert; a repeated or empty ISO goes to the update branch instead.
					if (countryIso != null && !countryIso.equals("")
							&& !countryNames.contains(countryIso)) {

						View root = inflater.inflate(
								R.layout.item_country_accessible, null);
						// Retrieve controls
						TextView country = (TextView) root
								.findViewById(R.id.country);
						int id = rowCount++;
						String countryName = "";
						String countryNumCode = "";
						String countryIsos[] = VoopeeApplication
								.getAppContext().getResources()
								.getStringArray(R.array.countries_keys);
						String localizedNames[] = VoopeeApplication
								.getAppContext().getResources()
								.getStringArray(R.array.country_names);
						String countryNumCodes[] = VoopeeApplication
								.getAppContext().getResources()
								.getStringArray(R.array.country_num_codes);

						// Matches the ISO without regard to case, then reads the name and numeric
						// code at the same index, so the three resource arrays must stay parallel;
						// when nothing matches, both stay empty.
						for (int index = 0; index < countryIsos.length; index++) {
							if (countryIsos[index].toLowerCase().equals(
									countryIso.toLowerCase())) {
								countryName = localizedNames[index];
								countryNumCode = countryNumCodes[index];
								break;
							}
						}

						// A row and a model are added only when a localized name was found, but
						// the insert below runs in either case.
						if (countryName != null && !countryName.equals("")) {
							countryNames.add(countryIso);
							countries.add(new CountryExceptionModel(id,
									countryName, countryIso, countryNumCode));

							country.setText(countryName);
							// Add the view to the container
							container.addView(root);
							root.setOnClickListener(this);
							root.setOnLongClickListener(this);
						}
						CountryExceptionsTable.insert(countryName, countryIso,
								Integer.valueOf(countryNumCode), outCallAbEx,
								outSMSAbEx, inCallAbEx, inSMSAbEx, outMMSAbEx,
								inMMSAbEx);
					} else {
						CountryExceptionsTable.update(countryIso, false,
								outCallAbEx, outSMSAbEx, inCallAbEx,
								inSMSAbEx, outMMSAbEx, inMMSAbEx);
					}
				}
				// Reached only after the whole loop has finished; an exception inside the loop
				// goes to the catch and skips this step.
				common = Common.getInstance();
				common.setAbroadExceptions(null);
			} else if (cursor != null && cursor.moveToFirst()) {
				do {
					View root = inflater.inflate(
							R.layout.item_country_accessible, null);
					// Retrieve controls
					TextView country = (TextView) root
							.findViewById(R.id.country);
					int pos = cursor.getPosition();
					int id = cursor.getInt(0);
					String countryName = cursor.getString(1);
					String countryIso = cursor.getString(2);
					String countryNumCode = cursor.getString(3);
					int inCallTryFirst = cursor.getInt(cursor
							.getColumnIndex("in_call_try_first"));
					int inCallTryNext = cursor.getInt(cursor
							.getColumnIndex("in_call_try_next"));
					int inCallTryLast = cursor.getInt(cursor
							.getColumnIndex("in_call_try_last"));
					int inSmsTryFirst = cursor.getInt(cursor
							.getColumnIndex("in_sms_try_first"));
					int inSmsTryNext = cursor.getInt(cursor
							.getColumnIndex("in_sms_try_next"));
					int inSmsTryLast = cursor.getInt(cursor
							.getColumnIndex("in_sms_try_last"));

					if (countryName != null && !countryName.equals("")) {
						countryNames.add(countryIso);
						countries.add(new CountryExceptionModel(id,
								countryName, countryIso, countryNumCode));

						country.setText(countryName);
						// Add the view to the container
						container.addView(root);
						root.setOnClickListener(this);
						root.setOnLongClickListener(this);
					}
				} while (cursor.moveToNext());
			} else {
				// The hint view is put inside the same container as the rows, so it is removed by
				// the next removeAllViews.
				container.addView(emptyView);
				emptyView.setVisibility(View.VISIBLE);
				String string = "Tap  @  to add country exceptions.";
				SpannableString ss = new SpannableString(string);
				Resources res = HalfPriceAndroidClientActivity.getInstance()
						.getResources();
				Drawable addDrawable = res
						.getDrawable(R.drawable.add_small_icon_shadowed);
				addDrawable.setBounds(0, 0, addDrawable.getIntrinsicWidth(),
						addDrawable.getIntrinsicHeight());
				// Replace the "@" placeholder with the add icon
				ss.setSpan(new ImageSpan(addDrawable, ImageSpan.ALIGN_BOTTOM),
						ss.toString().indexOf("@"), ss.toString()
								.indexOf("@") + 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				emptyView.setText(ss);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The add button opens a separate view by name; any other clicked view is treated as a country
	 * row and found by its index among container's children.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {

		case R.id.add_imageView: // Add requested
			activity.moreManager.showView("WhenTravellingExceptionsView");
			break;
		default:
			if (container.getChildCount() > 0) {
				// Get the item position in the container
				int i = container.indexOfChild(view);
				// Get the item entity
				CountryExceptionModel country = countries.get(i);
				String title = String.format(VoopeeApplication
						.getAppContext().getResources()
						.getString(R.string.whenimabroad_exceptions_details_title),
						country.name);
				toolbarManager.setToolbarTitle(TAG, title);
				// The ISO is stored in the shared settings before showPanel(4), so the panel being
				// opened knows which country to show.
				abroadSettings.countryIso = country.countryIso;
				parent.showPanel(4);
			}

		}

	}

	/**
	 * Asks for confirmation, then removes the pressed country; returning true marks the long-press
	 * as consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (countries != null && countries.size() > 0) {
			int i = container.indexOfChild(view);
			final CountryExceptionModel country = countries.get(i);

			new AlertDialog.Builder(activity)
					.setTitle(
							VoopeeApplication
									.getAppContext()
									.getString(
											R.string.whenimabroad_exceptions_removecountry_button_label))
					.setMessage(
							String.format(
									VoopeeApplication
											.getAppContext()
											.getString(
													R.string.whenimabroad_exceptions_removecountry_msg),
									country.name))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int m) {
									// Removal goes ahead only when connectionState is 1 and a
									// network is available; otherwise a snackbar is shown and
									// nothing is deleted.
									if (NCEUpdateConnections.connectionState == 1
											&& NetworkUtils
													.isNetworkAvailable(VoopeeApplication
															.getAppContext())) {
										// The local row is deleted and the list reloaded at once,
										// without waiting for the background sends to finish.
										CountryExceptionsTable
												.delete(country.countryIso);
										Thread thread = new Thread(
												new CountryExceptionRemovalRunnable(
														CurrentCountriesException.this,
														country.countryIso));
										thread.start();
										loadCountries();

									} else {
										SnackBarManager
												.show(HalfPriceAndroidClientActivity
														.getInstance().contentFrame,
														R.string.internet_connection_required);
									}
									dialogInterface.dismiss();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									// do nothing
								}
							}).show();
		}
		return true;
	}

	/**
	 * Sends removal notices for one ISO to HalfPriceService: incoming call, SMS and MMS first,
	 * then outgoing call, SMS and MMS, each object flagged removed.
	 */
	static class CountryExceptionRemovalRunnable implements Runnable {

		final String countryIso;

		final CurrentCountriesException owner;

		CountryExceptionRemovalRunnable(CurrentCountriesException owner,
				String countryIso) {
			this.owner = owner;
			this.countryIso = countryIso;
		}

		@Override
		public void run() {
			SipManager.getInstance().getHalfPriceService();
			IncomingCallAbroadException inCallAbEx = new IncomingCallAbroadException();
			IncomingSMSAbroadException inSmsAbEx = new IncomingSMSAbroadException();
			IncomingMMSAbroadException inMMSAbEx = new IncomingMMSAbroadException();
			IncomingCallAbroadException outCallAbEx = new IncomingCallAbroadException();
			IncomingSMSAbroadException outSmsAbEx = new IncomingSMSAbroadException();
			IncomingMMSAbroadException outMmsAbEx = new IncomingMMSAbroadException();
			// The status indicator is a view, so its state is set through runOnUiThread rather
			// than from this worker thread.
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							HalfPriceAndroidClientActivity
									.getInstance().moreManager.abroadView.statusIndicator
									.setState(2);
						}
					});
			// Settings are sent one by one with a short pause in between
			inCallAbEx.removed = true;
			inCallAbEx.countryIso = this.countryIso;
			HalfPriceService.setInCallAbExSettings(inCallAbEx);
			try {
				// There are five 500 ms pauses, so the last send starts at least 2.5 s after the
				// first; an interrupt is printed and the next send goes ahead.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			inSmsAbEx.removed = true;
			inSmsAbEx.countryIso = this.countryIso;
			HalfPriceService.setInSmsAbExSettings(inSmsAbEx);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			inMMSAbEx.removed = true;
			inMMSAbEx.countryIso = this.countryIso;
			HalfPriceService.setInMmsAbExSettings(inMMSAbEx);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			outCallAbEx.removed = true;
			outCallAbEx.countryIso = this.countryIso;
			HalfPriceService.setOutCallAbExSettings(outCallAbEx);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			outSmsAbEx.removed = true;
			outSmsAbEx.countryIso = this.countryIso;
			HalfPriceService.setOutSmsAbExSettings(outSmsAbEx);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e5) {
				e5.printStackTrace();
			}
			outMmsAbEx.removed = true;
			outMmsAbEx.countryIso = this.countryIso;
			HalfPriceService.setOutMmsAbExSettings(outMmsAbEx);
			// Runs after the final send; until the next loadCountries, the null check in
			// onLongClick then ignores long-presses.
			this.owner.countries = null;
		}
	}

}
