/*
 * Feeds the More screen's RecyclerView. Adapter position 0 is a profile header, and every later
 * position is a menu row whose label, description and icon come from three parallel resource
 * arrays, chosen once in the constructor by a debug preference. Binding a row maps the adapter
 * position to an array index one lower, fills the row, and installs click listeners that update
 * the shared MoreManager and, for most rows, call showMore on the main activity. The presence row
 * carries a switch whose listener either publishes online status or opens a confirmation dialog.
 * The header shows the user's name, number and profile picture.
 */
package ph.privivex.nce.more.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.myconnections.ConfirmationMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * These are array indices, one less than the adapter position because position 0 is the
	 * header. As final fields with constant values, they can serve as case labels in the click
	 * switch.
	 */
	private final int menuIndex0 = 0;
	private final int menuIndex1 = 1;
	private final int menuIndex2 = 2;
	private final int menuIndex3 = 3;
	private final int menuIndex4 = 4;
	private final int menuIndex5 = 5;
	private final int menuIndex6 = 6;
	private final int menuIndex7 = 7;
	private final int menuIndex8 = 8;
	private final int menuIndex9 = 9;
	private final int menuIndex10 = 10;
	private final int menuIndex11 = 11;
	private final int menuIndex12 = 12;
	private final int menuIndex13 = 13;
	private final int menuIndex14 = 14;
	private final int menuIndex15 = 15;
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	/**
	 * One flag is shared by every row. Each item bind overwrites it from the current presence
	 * state, and the switch listener reads it later to restore the switch.
	 */
	boolean presenceEnabled = true;
	/**
	 * This is read during construction, so the main activity instance and its moreManager must
	 * already exist when the adapter is created.
	 */
	public MoreManager moreManager = HalfPriceAndroidClientActivity
			.getInstance().moreManager;
	public String[] functionNames;
	public String[] functionDefinitions;
	private Context context;
	private final LayoutInflater inflater;
	private final TypedArray functionIcons;
	ToolbarManager toolbarManager = new ToolbarManager();

	public MoreAdapter(Context c) {
		context = c;
		inflater = LayoutInflater.from(c);
		Resources resources = c.getResources();

		// read debug mode preferences
		SharedPreferences pref = c.getApplicationContext().getSharedPreferences(
				"ph.privivex.nce.DebugInfoActivity.java",
				Context.MODE_PRIVATE);
		// The debug choice is read only here, so toggling debug mode changes the menu only after a
		// new adapter is built. When no value is stored, the non-debug arrays are used.
		Boolean switchDebug = pref.getBoolean("isDebugEnabled", false);

		if (switchDebug) {
			functionNames = resources.getStringArray(R.array.functions_debug);
			functionDefinitions = resources
					.getStringArray(R.array.functions_debug_defintions);
			functionIcons = resources
					.obtainTypedArray(R.array.function_icons_debug);
		} else {
			functionNames = resources.getStringArray(2130903049);
			functionDefinitions = resources
					.getStringArray(2130903050);
			functionIcons = resources
					.obtainTypedArray(2130903052);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder;

		// Position 0 is the only header position, so every other view type gets the menu-row
		// layout.
		if (viewType == VIEW_TYPE_HEADER) {
			final View itemView = inflater.inflate(R.layout.row_header_myinfo,
					parent, false);
			viewHolder = new HeaderViewHolder(itemView);

		} else {
			final View itemView = inflater.inflate(R.layout.row_more, parent,
					false);
			viewHolder = new ItemViewHolder(itemView);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if(holder instanceof ItemViewHolder){
		final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
		// Shifts past the header: adapter position 1 becomes menu index 0, and position 16 becomes
		// index 15.
		final int itemPosition = position - 1;
		final HalfPriceAndroidClientActivity androidClientActivity = HalfPriceAndroidClientActivity
				.getInstance();
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Home-up mode and the toolbar title are set for every index except 0, 1 and 10.
				// The title index is the adapter position again, so tapping position 5 (index 4)
				// sets title 5.
				if (itemPosition != menuIndex10 && itemPosition + 1 != 1
						&& itemPosition + 1 != 2) {
					androidClientActivity.setHomeUpMode(true);
					toolbarManager.setTitleByIndex(itemPosition + 1);
				}
				// Indices 0 and 1 do nothing here; they are the network row and the presence row,
				// whose switch has its own listener. Indices 2 and 3 call MoreManager directly.
				// Indices 4 to 9 and 11 to 14 only store a state code before the showMore call
				// below.
				switch (itemPosition) {
				case menuIndex0:
					break;
				case menuIndex1:
					break;
				case menuIndex2:
					androidClientActivity.moreManager.checkBalance();
					break;
				case menuIndex3:
					androidClientActivity.moreManager.showMinimize();
					break;
				case menuIndex4:
					androidClientActivity.moreManager.state = 21;
					break;
				case menuIndex5:
					androidClientActivity.moreManager.state = 8;
					break;
				case menuIndex6:
					androidClientActivity.moreManager.state = 6;
					break;
				case menuIndex7:
					androidClientActivity.moreManager.state = 12;
					break;
				case menuIndex8:
					androidClientActivity.moreManager.state = 11;
					break;
				case menuIndex9:
					androidClientActivity.moreManager.state = 7;
					break;
				case menuIndex10:
					// The share item offers a plain-text invite through the system chooser. It
					// then also forwards the click, with the unshifted adapter position and its
					// id, to the More view's item handler.
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							StringUtils.getString(R.string.menu_shareVoopee_emailText));
					shareIntent.setType("text/plain");
					androidClientActivity
							.startActivity(Intent.createChooser(shareIntent,
									StringUtils.getString(
											R.string.menu_shareVoopee)));
					// the More menu's own dispatcher opens Tell my friends under the chooser
					MoreManager.getMoreView().onItemClick(null, v, position, getItemId(position));
					break;
				case menuIndex11:
					androidClientActivity.moreManager.state = 20;
					break;
				case menuIndex12:
					androidClientActivity.moreManager.state = 2;
					break;
				case menuIndex13:
					androidClientActivity.moreManager.state = 16;
					break;
				case menuIndex14:
					androidClientActivity.moreManager.state = 13;
					break;
				case menuIndex15:
					androidClientActivity
							.startActivity(new Intent(androidClientActivity,
									DebugInfoActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					break;
				}

				// Only indices 3 to 15, excluding the share item, reach showMore. Index 2
				// therefore gets the title and home-up change but no showMore call.
				if (itemPosition != menuIndex10 && itemPosition > menuIndex2) {
					androidClientActivity.showMore();
				}
			}

		});
		// Element 0 of the status info becomes the background drawable and element 1 becomes the
		// label text. When the info is null, both views keep whatever they last showed.
		if (BitmapUtils.getStatusInfo() != null) {
			itemViewHolder.ivStatus.setBackgroundDrawable((Drawable) (BitmapUtils.getStatusInfo())[0]);
			itemViewHolder.tvStatus.setText(String
					.valueOf((BitmapUtils.getStatusInfo())[1]));
		}

		// Rows are recycled, so the badge is hidden first and turned back on only by the label
		// checks further down.
		itemViewHolder.functionNotif.setVisibility(View.GONE);

		presenceEnabled = !Common.getInstance().isPresenceOffline();

		itemViewHolder.tbPresence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())
						&& Utils.isSipRegistered(SipManager.getInstance()
								.getHalfPriceService().getSipState())) {
					// Puts the switch back to the value read at bind time, undoing the toggle the
					// tap itself made.
					itemViewHolder.tbPresence.setChecked(presenceEnabled);
					itemViewHolder.tbPresence.invalidate();

					// Going online publishes at once, while going offline first asks for
					// confirmation. The dialog's message comes from resolveMessage on a second
					// dialog instance, not the one shown.
					if (Common.getInstance().isPresenceOffline()) {
						// publish status online
						NCEPresenceServiceImpl.publishOnline();
					} else {
						ConfirmationMaterialDialog dialog = new ConfirmationMaterialDialog(
								HalfPriceAndroidClientActivity.getInstance())
								.withListenerView(itemViewHolder.tbPresence);
						dialog.positiveText = StringUtils.getString(R.string.setPresenceOffline).toUpperCase();
						dialog.negativeText = StringUtils.getString(
														R.string.btnCancel);
						dialog.setTitle("").setMessage(
										new ConfirmationMaterialDialog(
												HalfPriceAndroidClientActivity
														.getInstance())
												.resolveMessage()).show();
					}
				} else {
					// Without a network or SIP registration, the switch is reset and a snackbar
					// shows toastPresenceMsg.
					itemViewHolder.tbPresence.setChecked(presenceEnabled);
					itemViewHolder.tbPresence.invalidate();
					SnackBarManager.show(itemViewHolder.tbPresence,
							R.string.toastPresenceMsg);
				}
			}

			
		});
		// Index 0 is the network row. Its name is the current network name, and the connection
		// block is hidden when that name equals the no-network string, compared ignoring case.
		if(itemPosition==0){
			itemViewHolder.tbPresence.setVisibility(View.GONE);
			itemViewHolder.functionImage.setImageResource(functionIcons
					.getResourceId(itemPosition, 0));
			String networkName =MoreManager.getNetworkName();
			itemViewHolder.functionName.setText(networkName);
			if(networkName.equalsIgnoreCase(StringUtils.getString(R.string.noNetwork))){
				itemViewHolder.llConnectionParent.setVisibility(View.GONE);
			}else{
				itemViewHolder.llConnectionParent.setVisibility(View.VISIBLE);
			}

		}else if (itemPosition == 1) {
			// Index 1 is the presence row. Its icon and switch follow presenceEnabled, and its
			// label is a fixed string, so the name and icon arrays are not used for this index.
			if (presenceEnabled) {
				itemViewHolder.functionImage
						.setImageResource(R.drawable.ic_novoopee_on);
			} else {
				itemViewHolder.functionImage
						.setImageResource(R.drawable.ic_novoopee_off);
			}
			itemViewHolder.functionName.setText(StringUtils
							.getString(R.string.presence));
			itemViewHolder.tbPresence.setChecked(presenceEnabled);
			itemViewHolder.tbPresence.setVisibility(View.VISIBLE);
			itemViewHolder.llConnectionParent.setVisibility(View.GONE);
		}else{
			// Each branch sets the visibility of both the switch and the connection block, so a
			// recycled row never keeps another row's state.
			itemViewHolder.functionImage.setImageResource(functionIcons
					.getResourceId(itemPosition, 0));
			itemViewHolder.llConnectionParent.setVisibility(View.GONE);
			itemViewHolder.functionName.setText(functionNames[itemPosition]);
			itemViewHolder.tbPresence.setVisibility(View.GONE);
		}

		// Badges are keyed on exact English label text, so they appear only when the name array
		// holds these strings. The About row is badged when no update badge has been shown yet and
		// the update check status is 0.
		if ((functionNames[itemPosition]).equals("About Voopee")) {
			StringBuilder logstringBuilder = new StringBuilder();
			logstringBuilder.append("SoftwareUpdate :: ").append(itemPosition).append(" --- ").append(
					Common.getInstance()
					.getUpdateCheckStatus()).append(" --- ").append(
					MoreManager.isUpdateBadgeShown());
			if ((!MoreManager.isUpdateBadgeShown())
					&& (Common.getInstance().getUpdateCheckStatus() == 0)) {
				itemViewHolder.functionNotif.setVisibility(View.VISIBLE);
			}
		}

		if ((functionNames[itemPosition]).equals("My Balance")) {
			// Any unseen transfer history entry badges the My Balance row.
			if (TransferHistoryTable.getUnseenCount() > 0)
				itemViewHolder.functionNotif.setVisibility(View.VISIBLE);
		}

		if ((functionNames[itemPosition]).equals("News")) {
			// The News row is badged when the stored news count is nonzero or the fresh-signup
			// notice flag is set.
			int news = Prefs.getInt2("news", 0);
			boolean isNotice = Prefs.getBoolean2("newsFreshSignUP");
			if (news != 0 || isNotice) {
				itemViewHolder.functionNotif.setVisibility(View.VISIBLE);
			}
		}
		// Descriptions use the same index as the names, so functionDefinitions, like
		// functionIcons, must be at least as long as functionNames.
		itemViewHolder.functionDefinition
				.setText(functionDefinitions[itemPosition]);

	}
		else if(holder instanceof HeaderViewHolder) {
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			BitmapUtils.loadProfileImage(headerViewHolder.profileImgView);

			// The name prefers Common's account info. A first or last name from it is used only
			// when it is non-null, non-empty and not the literal text "null". Otherwise, the FNAME
			// or LNAME preference, sized for emoticons, fills in that part on its own.
			MyInfo myInfo = Common.getInstance().getMyInfo();
			String firstname = Prefs.getString2("FNAME", "");
			CharSequence firstNameSpan = EmoticonParser
					.applyTextSize(firstname,
							headerViewHolder.myInfoName.getTextSize());
			String lastname = Prefs.getString2("LNAME", "");
			CharSequence lastNameSpan = EmoticonParser
					.applyTextSize(lastname,
							headerViewHolder.myInfoName.getTextSize());
			// The text is cleared first because the later parts are appended, and a recycled
			// header would otherwise keep its old name. For example, an account first name "Ana"
			// with a last name of "null" and an LNAME preference of "Cruz" shows the formatted
			// "Ana " followed by "Cruz".
			headerViewHolder.myInfoName.setText("");
			if (myInfo != null) {
				if (myInfo.getmFname() != null
						&& !myInfo.getmFname().equals("null")
						&& !TextUtils.isEmpty(myInfo.getmFname())) {
					headerViewHolder.myInfoName.setText(ContactManager
							.formatDisplayName(myInfo.getmFname() + " "));

				} else if (!TextUtils.isEmpty(firstNameSpan)) {

					headerViewHolder.myInfoName.setText(TextUtils.concat(firstNameSpan,
							" "));
				}

				if (myInfo.getmLname() != null
						&& !myInfo.getmLname().equals("null")
						&& !TextUtils.isEmpty(myInfo.getmLname())) {
					headerViewHolder.myInfoName.append(ContactManager
							.formatDisplayName(myInfo.getmLname()));
				} else {
					if (!TextUtils.isEmpty(lastNameSpan))
						headerViewHolder.myInfoName.append(lastNameSpan);
				}
			
			} else {
			if (!TextUtils.isEmpty(firstNameSpan)) {

				headerViewHolder.myInfoName.setText(TextUtils.concat(firstNameSpan, " "));
			}

			if (!TextUtils.isEmpty(lastNameSpan)) {
				headerViewHolder.myInfoName.append(lastNameSpan);
			}
			}

			// The stored user number gets a plus prefix before it is formatted.
			headerViewHolder.myInfoNumber.setText(PhoneUtils.formatPhoneNumber(
					Constants.withPlusPrefix(Common.getInstance()
							.getUserNumber())));

			// Tapping the picture follows the same steps as a menu click, using title index 0 and
			// state 3.
			headerViewHolder.profileImgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					HalfPriceAndroidClientActivity.getInstance()
							.setHomeUpMode(true);
					toolbarManager.setTitleByIndex(0);

					HalfPriceAndroidClientActivity.getInstance().moreManager.state = 3;

					HalfPriceAndroidClientActivity.getInstance()
							.showMore();
				}
			});
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions; the share item passes this id on to the More view's handler.
		return position;
	}

	@Override
	public int getItemCount() {
		// The extra slot is for the header, so a 16-name array yields 17 rows.
		return functionNames.length + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.profilePic)
		ImageView profileImgView;
		@BindView(R.id.myInfoName)
		TextView myInfoName;
		@BindView(R.id.myInfoNumber)
		TextView myInfoNumber;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			// Binding fills the annotated fields once per holder, so onBindViewHolder can use them
			// on every reuse.
			ButterKnife.bind(this, itemView);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.novoopeeNotif)
		ImageView functionNotif;
		@BindView(R.id.novoopeeImage)
		ImageView functionImage;
		@BindView(R.id.ivStatus)
		ImageView ivStatus;
		@BindView(R.id.novoopeeName)
		TextView functionName;
		@BindView(R.id.novoopeeDef)
		TextView functionDefinition;
		@BindView(R.id.tvStatus)
		TextView tvStatus;
		@BindView(R.id.llConnectionParent)
		LinearLayout llConnectionParent;
		@BindView(R.id.novoopeeSwitch)
		SwitchCompat tbPresence;

		public ItemViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}
}
