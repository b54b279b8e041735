/*
 * Binds call-log cursor rows to a recents list, reading the number from column 1, the call type
 * from column 2, a label source from column 3 and the date from column 4. Each row shows a contact
 * name or a fallback string, the number type and number, a formatted date, a photo, a type icon,
 * and a call-type icon and label, with missed calls in red. In selection mode, a row is marked
 * checked when its date string is in one of two synchronized lists chosen by showMissed, and the
 * call and add-contact buttons are hidden. Outside selection mode, the call button opens a message
 * thread once READ_CONTACTS is granted, and an unsaved number gets a
 * DialPadAddContactMaterialBottomSheet.
 */
package ph.privivex.nce.call.adapters;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.call.DialPadAddContactMaterialBottomSheet;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.calllogs.RecentsUtil;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class RecentsDialogAdapter extends CursorAdapter {

	private final LayoutInflater inflater;

	/**
	 * Created once in the constructor and used to load the photo on every bind.
	 */
	private ContactCache contactCache;

	/**
	 * Read only in bindView, so rows that are already bound keep their old look until they are
	 * rebound.
	 */
	public boolean selectionMode = false;

	private boolean deleteEnabled = false;

	/**
	 * Holds call dates as strings, matched in bindView through String.valueOf(date). The adapter's
	 * own methods hold the adapter lock around each contains-then-change pair.
	 */
	public List<String> deleteList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Uses the same date-string format; bindView checks this list instead of deleteList when
	 * showMissed is false.
	 */
	public List<String> missedDeleteList = Collections.synchronizedList(new ArrayList<String>());

	private Drawable rowBackground;
	private Drawable placeholderIcon;

	/**
	 * Defaults to true, so deleteList is the list checked until setShowMissed(false) is called.
	 */
	private boolean showMissed = true;

	Cursor cursor = null;

	// -- Constructor ------------------------------------------------------------------------------------------------

	public RecentsDialogAdapter(Context context) {

		// Starts with no cursor and without auto-requery, so no rows appear until a cursor is
		// supplied.
		super(context, null, false);

		inflater = (LayoutInflater) HalfPriceAndroidClientActivity.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contactCache = new ContactCache();

		// A single drawable is applied as the background of every row's background view in
		// bindView.
		rowBackground = Utils.getRowBackground();

		placeholderIcon = context.getResources().getDrawable(2131232349);
	}

	// -- Properties -------------------------------------------------------------------------------------------------

	public final void setShowMissed(Boolean showMissed) {
		// The Boolean is auto-unboxed, so passing null throws NullPointerException.
		this.showMissed = showMissed;
	}

	/**
	 * Flips membership: an absent id is added and a present one is removed, so two calls with the
	 * same id leave the list unchanged.
	 */
	public final synchronized void toggleDelete(String id) {
		if (!deleteList.contains(id)) {
			new StringBuilder().append("Adding ").append(id).append(" to the delete list");
			deleteList.add(id);

		} else {
			new StringBuilder().append("Removing ").append(id).append(" to the delete list");
			deleteList.remove(id);
		}
	}

	/**
	 * Same toggle as toggleDelete, applied to missedDeleteList.
	 */
	public final synchronized void toggleMissedDelete(String id) {
		if (!missedDeleteList.contains(id)) {
			new StringBuilder().append("Adding ").append(id).append(" to the delete list missedListDelete");
			missedDeleteList.add(id);

		} else {
			new StringBuilder().append("Removing ").append(id).append(" to the delete list missedListDelete");
			missedDeleteList.remove(id);
		}
	}

	/**
	 * Adds only if absent, so repeated calls never create duplicates, and unlike toggleDelete it
	 * never removes.
	 */
	public final synchronized void addToDelete(String id) {
		if (!deleteList.contains(id)) {
			new StringBuilder().append("Adding ").append(id).append(" to the delete list");
			deleteList.add(id);

		}
	}

	/**
	 * Same add-if-absent rule as addToDelete, applied to missedDeleteList.
	 */
	public final synchronized void addToMissedDelete(String id) {
		if (!missedDeleteList.contains(id)) {
			new StringBuilder().append("Adding ").append(id).append(" to the delete list missedListDelete");
			missedDeleteList.add(id);

		}
	}

	// -- Adapter ----------------------------------------------------------------------------------------------------

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {

		// Relies on newView having stored the holder. bindView runs for new and recycled rows
		// alike, so every view changed here is set on each pass.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		viewHolder.rowBackgroundView.setBackgroundDrawable(rowBackground);
		// Columns are read by fixed index, so the cursor must be queried with the number at 1,
		// type at 2, label source at 3 and date at 4. The date also serves as the row's selection
		// id.
		final String number = cursor.getString(1);
		final long date = cursor.getLong(4);
		// An empty or null number skips the contact lookup and shows a fixed string resource as
		// the name.
		if (!TextUtils.isEmpty(number)) {
			String name = ContactCache.getDisplayName(number).toString();
			viewHolder.nameView.getTextSize();
			viewHolder.nameView.setText(ContactManager.toDisplayText(name));

		} else {

			viewHolder.nameView.setText(StringUtils.getString(2131625488));
		}
		viewHolder.typeView.setText(ContactCache.getNumberType(number).toLowerCase());
		viewHolder.dateView.setText(Utils.formatDate(date, true));

		new StringBuilder().append("type :: ").append(ContactCache.getNumberType(number).toLowerCase());

		// The number is appended as " - N" unless the number type equals the same fallback string
		// used for an empty number.
		if (!ContactCache.getNumberType(number).equals(StringUtils.getString(2131625488))) {

			viewHolder.numberView.setText(" - " + number);

		} else {
			viewHolder.numberView.setText("");
		}

		contactCache.loadPhoto(viewHolder.photoView, number);

		ContactCache.setTypeIcon(viewHolder.typeIconView, number);

		// Set the call type label
		int callType = cursor.getInt(2);

		// Missed calls get a fixed label and a red name. Every other type takes its label from
		// column 3 and resets the name to black, which a recycled row may need.
		if (callType == android.provider.CallLog.Calls.MISSED_TYPE) {

			viewHolder.callTypeLabel.setText(StringUtils.getString(2131624643));

			viewHolder.nameView.setTextColor(Color.RED);

		} else {

			viewHolder.callTypeLabel.setText(RecentsUtil.getCallLabel(cursor.getString(3)));
			viewHolder.nameView.setTextColor(Color.BLACK);
		}

		// The call type indexes CALL_TYPE_ICONS directly; a value outside the array's range
		// throws, and the icon at index 1 is used instead.
		try {

			viewHolder.callTypeIcon.setBackgroundResource(RecentsUtil.CALL_TYPE_ICONS[callType]);
		} catch (Exception e) {

			viewHolder.callTypeIcon.setBackgroundResource(RecentsUtil.CALL_TYPE_ICONS[1]);
			e.printStackTrace();
		}

		// Shown only for numbers that are not saved contacts, and only outside selection mode.
		if (!ContactCache.isSavedContact(number) && !selectionMode) {

			viewHolder.addContactButton.setVisibility(View.VISIBLE);

			viewHolder.addContactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Without READ_CONTACTS the tap only requests the permission; the sheet opens
					// on a later tap once the permission is granted.
					if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(),
							Manifest.permission.READ_CONTACTS)) {
						PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(),
								Manifest.permission.READ_CONTACTS,
								HalfPriceAndroidClientActivity.getInstance().getResources()
										.getString(2131625101),
								801, 777,
								PermissionUtils.VIEW_CALL_SCREEN);

					} else {
						BottomSheet.Builder dialpadBuilder = new DialPadAddContactMaterialBottomSheet(
								HalfPriceAndroidClientActivity.getInstance());

						// The sheet title is a fixed string followed directly by the number.
						dialpadBuilder.title(StringUtils.getString(2131624943) + number);

						dialpadBuilder.sheet(2131492873);
						dialpadBuilder.listener(
								new DialPadAddContactMaterialBottomSheet.dialpadMaterialSheetListener(0, number));
						dialpadBuilder.show();
					}
				}
			});

		} else {
			viewHolder.addContactButton.setVisibility(View.GONE);
		}

		// With a row date of 1000, the row is checked when "1000" is in deleteList (showMissed
		// true) or in missedDeleteList (showMissed false).
		if (selectionMode) {
			boolean checked;

			if (showMissed) {
				checked = deleteList.contains(String.valueOf(date));

			} else {
				checked = missedDeleteList.contains(String.valueOf(date));
			}

			if (checked) {
				viewHolder.selectionContainer.setVisibility(View.VISIBLE);

			} else {
				viewHolder.selectionContainer.setVisibility(View.GONE);
			}

			viewHolder.callButton.setVisibility(View.GONE);
		} else {
			viewHolder.selectionContainer.setVisibility(View.GONE);

			// The row's number is normalized before it is compared with the own number, which then
			// hides the call button.
			if (StringUtils.normalizeNumber(number).equals(Common.getInstance().getOwnNumber())) {
				viewHolder.callButton.setVisibility(View.GONE);

			} else {
				viewHolder.callButton.setVisibility(View.VISIBLE);
			}
		}

		// The listener is attached even in selection mode, where the button is hidden.
		viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(),
						Manifest.permission.READ_CONTACTS)) {
					PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(),
							Manifest.permission.READ_CONTACTS,
							HalfPriceAndroidClientActivity.getInstance().getResources()
									.getString(2131625101),
							801, 777,
							PermissionUtils.VIEW_CALL_SCREEN);

				} else {
					if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(),
							Manifest.permission.READ_CONTACTS)) {
						// Dismiss errors are printed and ignored, and then the same open-thread,
						// state, reset and show sequence runs as in the suggestion adapter's
						// action button.
						try {

							if (RecentsDialog.getInstance() != null) {
								RecentsDialog.getInstance().dismiss();

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
						messagesManager.openThread(number, true);
						messagesManager.state = 16;

						HalfPriceAndroidClientActivity.getInstance().resetSession();

						HalfPriceAndroidClientActivity.getInstance().showMessagesPage();

					}

				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(2131427455, parent, false);

		// The list-item background is applied only below Lollipop; on newer versions the layout's
		// own background stays.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			Common.getInstance();
			view.setBackgroundResource(Common.getListItemBackground());
		}
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nameView = (TextView) view.findViewById(R.id.name);
		viewHolder.numberView = (TextView) view.findViewById(R.id.number);
		viewHolder.dateView = (TextView) view.findViewById(R.id.date);
		viewHolder.callTypeIcon = (ImageView) view.findViewById(R.id.call_type_icon);
		viewHolder.typeView = (TextView) view.findViewById(R.id.type);
		viewHolder.callTypeLabel = (TextView) view.findViewById(R.id.call_type_label);
		viewHolder.photoView = (ImageView) view.findViewById(R.id.photo);
		viewHolder.typeIconView = (ImageView) view.findViewById(R.id.type_icon);
		viewHolder.callButton = (ImageButton) view.findViewById(R.id.action_button);
		viewHolder.callButton.setImageResource(Common.getActionButtonIcon());
		viewHolder.addContactButton = (ImageButton) view.findViewById(R.id.add_contact_button);

		viewHolder.selectionContainer = (LinearLayout) view.findViewById(R.id.selection_container);
		viewHolder.rowBackgroundView = (ImageView) view.findViewById(R.id.row_bg);
		// Stores the holder so bindView can reach the child views without repeated lookups.
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Caches the child views of one row, filled once in newView and read on every bindView.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView numberView;
		ImageView callTypeIcon;
		TextView typeView;
		TextView dateView;
		TextView callTypeLabel;
		ImageView photoView;
		ImageView typeIconView;
		ImageButton callButton;
		ImageButton addContactButton;
		LinearLayout selectionContainer;
		ImageView rowBackgroundView;
	}
}
