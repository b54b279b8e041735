/*
 * Feeds a RecyclerView with people cells and handles taps on them. Each string in items is either
 * a NUL-separated contact record, shown with name, avatar and selection badge, or a marker for a
 * clear-frequents or add-favorites button cell. onCreateViewHolder inflates one layout for every
 * cell, and onBindViewHolder switches views on per entry, reading shared singletons (the main
 * activity, MessagesCache, ContactManager) for selection state and name colour. Tapping a photo
 * opens the contact, adds its number to the message recipient screen, or, while the dial pad
 * dialog is open, runs hasMultipleNumbers on a worker thread and then dials from the UI thread
 * when exactly one number results.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.dialogs.AddFavoriteDialog;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

public class MyPeopleAdapter extends RecyclerView.Adapter {
	/**
	 * Log tag shared by the nested listener and runnable classes.
	 */
	static final String TAG = MyPeopleAdapter.class.getSimpleName();

	private final LayoutInflater inflater;
	MessagesManager messagesManager;
	/**
	 * Filled by hasMultipleNumbers; index i here, in numberTypes and in numberLabels describes the
	 * same number, and LookupCallRunnable reads it after the lookup thread finishes.
	 */
	LinkedList<String> phoneNumbers;
	private LinkedList<String> numberTypes;
	LinkedList<String> numberLabels;
	private Drawable checkedDrawable;
	/**
	 * Cell entries; null gives an empty list. The contact branch splits an entry on NUL and reads
	 * the name at index 1, the contact id at 2 and the photo URI at 3; other entries are empty or
	 * the add_faves marker.
	 */
	public List<String> items;
	/**
	 * Adapter positions whose cell shows one of two status captions in tvType; -1 matches no
	 * position.
	 */
	public int selectedPosition = -1;
	public int pendingPosition = -1;

	/**
	 * These references are resolved in the constructor only on page 3, otherwise lazily during
	 * binding.
	 */
	HalfPriceAndroidClientActivity activity;

	MessageRecipientSelectionActivity recipientActivity;
	MessagesCache messagesCache;

	AddFavoriteDialog addFavoriteDialog;

	public MyPeopleAdapter(HalfPriceAndroidClientActivity view) {
		inflater = LayoutInflater.from(view);
		items = null;
		activity = view;
		// The badge drawable is mutated before tinting so the accent colour filter applies to this
		// instance and not to other users of the same resource.
		checkedDrawable = HalfPriceAndroidClientActivity.getInstance().getResources()
				.getDrawable(2131231889);
		checkedDrawable.mutate();
		checkedDrawable.setColorFilter(new PorterDuffColorFilter(
				MMSAudioDialog.getAccentColor(), PorterDuff.Mode.MULTIPLY));

		// Message-related references are captured up front only when the activity shows page 3;
		// elsewhere they stay null until a bind fills them.
		if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
			messagesManager = activity.messagesManager;
			recipientActivity = messagesManager.recipientSelection;
			messagesCache = MessagesCache.getInstance();
		}
	}

	@Override
	public long getItemId(int i) {
		// Ids are the positions themselves, so an item's id changes whenever items shift.
		return i;
	}

	@Override
	public int getItemCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
		MyViewHolder holder = (MyViewHolder) holders;
		// Backgrounds are reapplied on every bind so a recycled holder picks up the current values
		// from Common.
		if (holder != null) {
			holder.clearFrequents
					.setBackgroundResource(Common.getClearFrequentsBackground());
			holder.addFavorites.setBackgroundResource(Common.getAddFavoritesBackground());
		}
		if (items != null) {
			// With 5 items, position 0 gets 8dp on the left, position 4 gets 8dp on the right and
			// the rest get none; with a single item only the left padding applies because the
			// first test wins.
			if (position == 0) {
				holder.itemView.setPadding(Utils.dpToPx(8), 0, 0, 0);
			} else if (position == items.size() - 1) {
				holder.itemView.setPadding(0, 0, Utils.dpToPx(8), 0);
			} else {
				holder.itemView.setPadding(0, 0, 0, 0);
			}
			final String entry = items.get(position);
			// A NUL in the entry marks a contact record; entries without one are button markers
			// handled in the else branch.
			if (entry.split("\0").length > 1) {

				// Every visibility is set explicitly because the holder may last have shown a
				// button cell.
				holder.tvType.setVisibility(View.VISIBLE);
				holder.listSelector.setVisibility(View.VISIBLE);
				holder.tvDisplayName.setVisibility(View.VISIBLE);
				holder.clearFrequentsLayout.setVisibility(View.GONE);
				holder.clearFrequents.setVisibility(View.GONE);
				holder.addFavoritesLayout.setVisibility(View.GONE);
				holder.addFavorites.setVisibility(View.GONE);
				final String data[] = entry.split("\0");
				String name = data[1];
				holder.tvDisplayName.getTextSize();
				CharSequence displayName = ContactManager.formatName(name);
				final String contactId = data[2];
				final String contactURI = data[3];

				// selectedPosition wins when both positions match; otherwise the caption is made
				// INVISIBLE rather than GONE, so it still takes up its space in the layout.
				if (selectedPosition == position) {
					holder.tvType.setVisibility(View.VISIBLE);
					holder.tvType.setText(StringUtils.getString(2131624419));
				} else if (pendingPosition == position) {
					holder.tvType.setVisibility(View.VISIBLE);
					holder.tvType.setText(StringUtils.getString(2131624390));
				} else {
					holder.tvType.setVisibility(View.INVISIBLE);
				}

				// Listeners are recreated on each bind so they carry this position's contact, not
				// the one the recycled holder showed before.
				holder.ivProfileImage.setOnTouchListener(new ProfileImageTouchListener(this, holder, contactURI, contactId));

				holder.ivProfileImage
						.setOnClickListener(new ProfileImageClickListener(this, contactId, entry, holder));
				// The avatar is requested at 60dp square.
				AvatarManager
						.setAvatarImage(holder.ivProfileImage, contactURI,
								contactId, Utils.dpToPx(60),
								Utils.dpToPx(60), true);
				// Badge and dimming are cleared first because a recycled holder may carry them
				// from another contact; the branches below turn them back on.
				holder.ivIsSelected.setVisibility(View.GONE);
				holder.isSelectedBg.setVisibility(View.GONE);
				holder.ivProfileImage.clearAnimation();
				// Resolves references the constructor skipped when it ran off page 3;
				// recipientActivity stays null while no recipient selection exists.
				if (activity == null) {
					activity = HalfPriceAndroidClientActivity.getInstance();
				}
				if (messagesManager == null) {
					messagesManager = activity.messagesManager;
				}
				if (recipientActivity == null && messagesManager != null) {
					if (messagesManager.recipientSelection != null) {
						recipientActivity = messagesManager.recipientSelection;
					}
				}
				if (messagesCache == null) {
					messagesCache = MessagesCache.getInstance();
				}
				// Selection badges are only considered on page 3.
				if (activity != null
						&& activity.currentPage == 3
						&& messagesCache != null) {
					if (messagesCache
							.getNumberCountByContactIdMap() != null && messagesCache.uncheckedCountMap != null) {
						Log.v(TAG, "get MyPeople Number Count:: " + displayName + " ("
								+ contactId + ") --> "
								+ messagesCache.getNumberCountByContactIdMap().get(contactId));
						Log.v(TAG,
								"get MyPeople Unchecked Count::" + displayName + " ("
										+ contactId + ") --> "
										+ messagesCache.uncheckedCountMap
												.get(contactId));
					}
					// Count-based case: when both count maps exist and this contact has an
					// unchecked count, the badge uses the tinted drawable.
					if (messagesCache.getNumberCountByContactIdMap() != null
							&& messagesCache.uncheckedCountMap != null
							&& messagesCache.uncheckedCountMap.get(contactId) != null
							&& (messagesCache.getNumberCountByContactIdMap() == null || messagesCache
									.getNumberCountByContactIdMap().get(contactId) != null)
							&& messagesCache
									.getNumberCountByContactIdMap().get(contactId) != messagesCache.uncheckedCountMap
									.get(contactId)) {
						holder.ivIsSelected
								.setBackgroundDrawable(checkedDrawable);
						// An unchecked count of 0 (say total 2, unchecked 0) shows the full badge;
						// a total above the unchecked count (say 3 against 1) shows the badge and
						// also dims the photo.
						if (messagesCache.getNumberCountByContactIdMap()
								.containsKey(contactId)
								&& messagesCache.uncheckedCountMap.get(contactId) == 0) {
							holder.ivIsSelected.setVisibility(View.VISIBLE);
							holder.isSelectedBg.setVisibility(View.VISIBLE);
						} else if ((Integer) messagesCache
								.getNumberCountByContactIdMap().get(contactId) > messagesCache.uncheckedCountMap
								.get(contactId)) {
							holder.ivIsSelected.setVisibility(View.VISIBLE);
							holder.isSelectedBg.setVisibility(View.VISIBLE);
							// An AlphaAnimation from 0.5 to 0.5 with zero duration and fillAfter
							// holds the photo at half opacity until clearAnimation is called on a
							// later bind.
							AlphaAnimation anim = new AlphaAnimation(0.5F,
									0.5F);
							anim.setDuration(0);
							anim.setFillAfter(true);
							holder.ivProfileImage.startAnimation(anim);
						}
					} else if ((HalfPriceAndroidClientActivity
							.getInstance().messagesManager.recipientSelection != null)
							&& (HalfPriceAndroidClientActivity
									.getInstance().messagesManager.recipientSelection.messageRecipientType == 6 || HalfPriceAndroidClientActivity
									.getInstance().messagesManager.recipientSelection.messageRecipientType == 8)
							&& (HalfPriceAndroidClientActivity
									.getInstance().messagesManager.recipientSelection.contactIds != null && (HalfPriceAndroidClientActivity
									.getInstance().messagesManager.recipientSelection.contactIds
									.contains(contactId) || HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.toggledNames
										.contains(contactId)))) {
						// Reached when the counts do not apply: with recipient type 6 or 8, a
						// contact found in contactIds or toggledNames gets the plain badge.
						Log.v(TAG, "checked... " + displayName);
						holder.ivIsSelected.setVisibility(View.VISIBLE);
						holder.isSelectedBg.setVisibility(View.VISIBLE);
						holder.ivIsSelected
								.setBackgroundDrawable(checkedDrawable);
					} else {
						// Unselect alll
						Log.v(TAG, "Unselect alll... " + displayName);
						holder.ivIsSelected.setVisibility(View.GONE);
						holder.isSelectedBg.setVisibility(View.GONE);
						holder.ivProfileImage.clearAnimation();
					}
				}
				holder.tvDisplayName.setText(displayName);
				// The name takes one of three colours: status 1, any other status, or no entry at
				// all in contactStatusMap.
				if (ContactManager.getInstance().contactStatusMap.get(contactId) != null) {
					if (ContactManager.getInstance().contactStatusMap.get(
							contactId) == 1) {
						holder.tvDisplayName
								.setTextColor(VoopeeApplication
										.getAppContext().getResources()
										.getColor(2131099845));
					} else {
						holder.tvDisplayName
								.setTextColor(VoopeeApplication
										.getAppContext().getResources()
										.getColor(2131099847));
					}
				} else {
					holder.tvDisplayName.setTextColor(VoopeeApplication
							.getAppContext().getResources()
							.getColor(2131099844));
				}
			} else {
				// An empty entry shows only the clear-frequents button.
				if (TextUtils.isEmpty(entry)) {
					holder.tvType.setVisibility(View.GONE);
					holder.listSelector.setVisibility(View.GONE);
					holder.clearFrequentsLayout.setVisibility(View.VISIBLE);
					holder.clearFrequents.setVisibility(View.VISIBLE);
					holder.addFavoritesLayout.setVisibility(View.GONE);
					holder.addFavorites.setVisibility(View.GONE);
					holder.tvType.setVisibility(View.GONE);
					holder.tvDisplayName.setVisibility(View.GONE);
					holder.ivIsSelected.setVisibility(View.GONE);
					holder.isSelectedBg.setVisibility(View.GONE);
					holder.clearFrequents
							.setOnClickListener(new ClearFrequentsClickListener(this));
				} else if (entry.equals("add_faves")) {
					// The add_faves marker shows only the add-favorites button; any other entry
					// without a NUL leaves the holder's visibilities as they were.
					holder.tvType.setVisibility(View.GONE);
					holder.listSelector.setVisibility(View.GONE);
					holder.clearFrequentsLayout.setVisibility(View.GONE);
					holder.clearFrequents.setVisibility(View.GONE);
					holder.addFavoritesLayout.setVisibility(View.VISIBLE);
					holder.addFavorites.setVisibility(View.VISIBLE);
					holder.tvType.setVisibility(View.GONE);
					holder.tvDisplayName.setVisibility(View.GONE);
					holder.ivIsSelected.setVisibility(View.GONE);
					holder.isSelectedBg.setVisibility(View.GONE);

					holder.addFavorites
							.setOnClickListener(new AddFavoritesClickListener(this, holder));
				}
			}

		}
	}

	/**
	 * access database to check if there are multiple numbers.
	 */
	final boolean hasMultipleNumbers(String contactId) {
		// Each call replaces all three lists, discarding an earlier lookup; they stay in step
		// because every branch appends to all three together.
		phoneNumbers = new LinkedList<String>();
		numberTypes = new LinkedList<String>();
		numberLabels = new LinkedList<String>();
		// First source: the cached ContactInfo entries whose contact id matches, found by scanning
		// the whole map.
		Collection<ContactInfo> infos = ContactManager.getInstance().contactInfoMap
				.values();
		Log.v(TAG, "infos size :: " + infos.size());

		Iterator<ContactInfo> iter = infos.iterator();
		while (iter.hasNext()) {
			ContactInfo infoValues = iter.next();
			if (infoValues != null
					&& infoValues.getContactId().equals(contactId)) {
				String phoneNumber = infoValues.getNumber();
				String numberTypeString = infoValues
						.getNumberType();
				String numberLabel = infoValues.getNumberLabel();
				// Numbers are compared in formatted form, so spellings that format alike are
				// listed once.
				if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(phoneNumber))) {
					// Entries already labelled Voopee skip this step; the linked-number step below
					// can still add them.
					if (!(numberLabel != null && numberLabel
							.equals("Voopee"))) {
						// A missing or non-numeric type, such as "x", leaves the type at -2 before
						// getLabelForType is asked for its name.
						int _typeInt = -2;
						if (numberTypeString != null) {
							try {
								_typeInt = Integer.parseInt(numberTypeString);
							} catch (NumberFormatException e) {
								_typeInt = -2;
							}
						}
						String _typeName = PhoneUtils
								.getLabelForType(_typeInt);
						// For a known type, a number found in registeredNumberMap is stored
						// plus-prefixed under type 0 and label Voopee; otherwise, and for Unknown
						// types, the number keeps its own type and label, falling back to the
						// type's name when the label is empty.
						if (!_typeName.equals("Unknown")) {
							if (ContactManager.getInstance().registeredNumberMap.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
								phoneNumbers.add(PhoneUtils.formatPhoneNumber(Constants.withPlusPrefix(StringUtils.cleanNumber(phoneNumber))));
								numberTypes.add("0");
								numberLabels.add("Voopee");
							} else {
								phoneNumbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
								numberTypes.add(numberTypeString);
								if (!TextUtils.isEmpty(numberLabel)) {
									numberLabels.add(numberLabel);
								} else {
									numberLabels
											.add(PhoneUtils
													.getLabelForType(_typeInt));
								}
							}
						} else {
							phoneNumbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
							numberTypes.add(numberTypeString);
							if (!TextUtils.isEmpty(numberLabel)) {
								numberLabels.add(numberLabel);
							} else {
								numberLabels.add(PhoneUtils
										.getLabelForType(_typeInt));
							}
						}
					}
					// A number in linkedNumberMap adds its linked number as an extra type 0 Voopee
					// entry; an unlinked number is added under type 0 and Voopee only if its
					// formatted form is not yet present, as with a number skipped above for its
					// Voopee label.
					if (ContactManager.getInstance().linkedNumberMap
							.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
						String hpNumber = ContactManager.getInstance().linkedNumberMap
								.get(StringUtils.normalizeNumber(phoneNumber));
						if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(hpNumber))) {
							phoneNumbers.add(PhoneUtils.formatPhoneNumber(hpNumber));
							numberTypes.add("0");
							numberLabels.add("Voopee");
						}
					} else {
						Log.v(TAG,
								"PhoneUtils.formatNumber(mPhoneNumber) "
										+ PhoneUtils.formatPhoneNumber(phoneNumber));
						if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(phoneNumber))) {
							phoneNumbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
							numberTypes.add("0");
							numberLabels.add("Voopee");
						}
					}
				}
			}
		}
		Log.v(TAG, "phoneNum.size() :: " + phoneNumbers.size());
		// Second source, used only when the cache gave nothing: the phone rows for this contact in
		// the platform contacts provider.
		if (phoneNumbers.size() == 0) {
			Cursor c = null;
			ContentResolver cr = VoopeeApplication
					.getAppContext().getContentResolver();
			try {
				// contact_id is cast to text so it compares equal to the string id passed as the
				// argument; only phone-type data rows match.
				c = cr.query(
						ContactsContract.Data.CONTENT_URI,
						NCEContactsDBModel.NCEPhoneDBModel.phoneProjection,
						"CAST (contact_id AS TEXT) = ? AND mimetype = ?",
						new String[] { contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
						null);
				if (c != null) {
					while (c.moveToNext()) {
						// Columns 1, 3 and 4 of phoneProjection are read as number, type and
						// label.
						String phoneNumber = c.getString(1);
						String numberTypeString = c.getString(3);
						String numberLabel = c.getString(4);
						// Same rules as the cache pass, except that a Voopee-labelled row is
						// skipped entirely and an unlinked number gets no extra Voopee entry.
						if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(phoneNumber))
								&& !(numberLabel != null && numberLabel
										.equals("Voopee"))) {
							int _typeInt = -2;
							if (numberTypeString != null) {
								try {
									_typeInt = Integer.parseInt(numberTypeString);
								} catch (NumberFormatException e) {
									_typeInt = -2;// assumes unknown
								}
							}
							String _typeName = PhoneUtils
									.getLabelForType(_typeInt);
							if (!_typeName.equals("Unknown")) {
								if (ContactManager.getInstance().registeredNumberMap.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
									phoneNumbers.add(PhoneUtils.formatPhoneNumber(Constants.withPlusPrefix(StringUtils.cleanNumber(phoneNumber))));
									numberTypes.add("0");
									numberLabels.add("Voopee");
								} else {
									phoneNumbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
									numberTypes.add(numberTypeString);
									if (!TextUtils.isEmpty(numberLabel)) {
										numberLabels.add(numberLabel);
									} else {
										numberLabels
												.add(PhoneUtils
														.getLabelForType(_typeInt));
									}
								}
							} else {
								phoneNumbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
								numberTypes.add(numberTypeString);
								if (!TextUtils.isEmpty(numberLabel)) {
									numberLabels.add(numberLabel);
								} else {
									numberLabels.add(PhoneUtils
											.getLabelForType(_typeInt));
								}
							}
							if (ContactManager.getInstance().linkedNumberMap
									.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
								String hpNumber = ContactManager.getInstance().linkedNumberMap
										.get(StringUtils.normalizeNumber(phoneNumber));
								if (!phoneNumbers.contains(PhoneUtils.formatPhoneNumber(hpNumber))) {
									phoneNumbers.add(PhoneUtils.formatPhoneNumber(hpNumber));
									numberTypes.add("0");
									numberLabels.add("Voopee");
								}
							}
						}
					}
				}
			} finally {
				// The cursor is closed in finally, even when reading a row throws.
				if (c != null) {
					c.close();
				}
			}
		}

		// Example: one mobile number linked in linkedNumberMap to a second number yields two
		// entries and true; a contact with no numbers in either source yields empty lists and
		// false.
		Log.v(TAG, "phoneNum.size()2 :: " + phoneNumbers.size());
		// Check if the contact has multiple phone numbers
		return (phoneNumbers.size() > 1);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// One layout serves every cell type, and viewType is not consulted; false lets the
		// RecyclerView attach the view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(2131427631, parent, false);
		return new MyViewHolder(v);
	}

	/**
	 * Holds one cell's views; the same holder serves contact cells and both button cells, with
	 * visibility deciding which parts show.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.layout)
		LinearLayout layout;

		@BindView(R.id.layoutListSelector)
		RelativeLayout listSelector;

		@BindView(R.id.tvType)
		TextView tvType;

		@BindView(R.id.image)
		ImageView ivProfileImage;

		@BindView(R.id.tvDisplayName)
		TextView tvDisplayName;

		@BindView(R.id.image_is_selected)
		ImageView ivIsSelected;

		@BindView(R.id.selected_bg)
		LinearLayout isSelectedBg;

		@BindView(R.id.clearFrequents)
		ImageButton clearFrequents;

		@BindView(R.id.clearFrequentsLayout)
		LinearLayout clearFrequentsLayout;

		@BindView(R.id.addToFavorites)
		ImageButton addFavorites;

		@BindView(R.id.addToFavoritesLayout)
		LinearLayout addFavoritesLayout;

		MyViewHolder(View v) {
			super(v);
			// Fills the @BindView fields through the generated binding class, which throws here if
			// a required view is missing.
			ButterKnife.bind(this, v);
		}
	}

	/**
	 * Shows the favourite's cell pressed while the finger is on its photo; the tap itself goes on to
	 * the click listener.
	 */
	static class ProfileImageTouchListener implements View.OnTouchListener {
		final MyPeopleAdapter adapter;
		final MyPeopleAdapter.MyViewHolder holder;
		final String contactURI;
		final String contactId;

		ProfileImageTouchListener(MyPeopleAdapter adapter, MyPeopleAdapter.MyViewHolder holder, String contactURI, String contactId) {
			this.adapter = adapter;
			this.holder = holder;
			this.contactURI = contactURI;
			this.contactId = contactId;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					holder.listSelector.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
				// CANCEL also clears the pressed state, so the highlight does not stick when the
				// gesture is taken over.
				case MotionEvent.ACTION_CANCEL:
					holder.listSelector.setPressed(false);
					break;
				default:
					break;
			}
			return false;
		}
	}

	/**
	 * Routes a photo tap by the activity's current page; it is built per bind with the entry it
	 * belongs to.
	 */
	static class ProfileImageClickListener extends ClickGuard.GuardedOnClickListener {
		final MyPeopleAdapter adapter;
		final String contactId;
		final String entry;
		final MyPeopleAdapter.MyViewHolder holder;

		ProfileImageClickListener(MyPeopleAdapter myPeopleadapter,
				String contactId, String entry,
				MyPeopleAdapter.MyViewHolder myViewHolder) {
			adapter = myPeopleadapter;
			this.contactId = contactId;
			this.entry = entry;
			holder = myViewHolder;
		}

		@Override
		public final boolean onGuardedClick(View v) {
			Log.v(MyPeopleAdapter.TAG, entry);
			if (HalfPriceAndroidClientActivity.getInstance() != null) {
				// Page 3 with a group or broadcast recipient type (6 or 8) and the contact already
				// among contactIds: the tap does nothing.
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
					// Page 1 opens the contact's screen; field 2 of the entry is the same contact
					// id the listener was built with.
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
					// The dial pad path needs both a FindContactsDialog instance and an open dial
					// pad dialog.
					boolean isDialpadActive = false;
					if (FindContactsDialog.getInstance() != null
							&& HalfPriceAndroidClientActivity.getInstance().dialPadView.isDialogOpen())
						isDialpadActive = true;

					if (isDialpadActive) {
						// hasMultipleNumbers may query the contacts provider, so it runs on its
						// own thread; the call is placed afterwards by LookupCallRunnable.
						Thread t = new Thread(new NumberLookupRunnable(this, contactId));
						t.start();
					} else {
						// Otherwise the tap feeds the recipient screen, if one exists: numbers are
						// added only while the messages manager's state is 8, and the screen
						// scrolls to the contact either way.
						MessageRecipientSelectionActivity recipientSelection = adapter.recipientActivity;
						if (recipientSelection != null) {
							// A contact with exactly one number adds currentNumberMap's number,
							// unless it is empty or the normalized form is already listed.
							if (adapter.messagesManager.state == 8) {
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
								// In selection mode 1 the number from multipleNumberMap is also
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
			return false;
		}
	}

	/**
	 * Looks up the favourite's numbers off the UI thread (into the adapter's phoneNumbers), then
	 * calls or explains on the UI thread (LookupCallRunnable).
	 */
	static class NumberLookupRunnable implements Runnable {
		final ProfileImageClickListener clickListener;
		final String contactId;

		NumberLookupRunnable(ProfileImageClickListener clickListener, String contactId) {
			this.clickListener = clickListener;
			this.contactId = contactId;
		}

		@Override
		public void run() {
			// The return value is ignored; LookupCallRunnable reads the lists this call fills.
			clickListener.adapter.hasMultipleNumbers(contactId);
			if (HalfPriceAndroidClientActivity.getInstance() != null) {
				// Posting to the UI thread only after the lookup completes ensures the lists are
				// filled before they are read; nothing runs if the activity is gone.
				HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new LookupCallRunnable(this));
			}
		}
	}

	static class LookupCallRunnable implements Runnable {
		final NumberLookupRunnable parent;

		LookupCallRunnable(NumberLookupRunnable lookupRunnable) {
			parent = lookupRunnable;
		}

		@Override
		public void run() {
			// The find-contacts dialog is closed before dialling or showing the message.
			if (FindContactsDialog.getInstance() != null) {
				FindContactsDialog.getInstance().dismiss();
				Log.v(MyPeopleAdapter.TAG, "ContactsFragment makecall in");
			}
			Log.v(MyPeopleAdapter.TAG, "phoneNum"
					+ parent.clickListener.adapter.phoneNumbers);
			Log.v(MyPeopleAdapter.TAG, "phoneNum.size"
					+ parent.clickListener.adapter.phoneNumbers.size());
			// Only a single non-empty number dials; two or more numbers, or none, show a snackbar
			// anchored to the tapped photo.
			if (parent.clickListener.adapter.phoneNumbers.size() == 1
					&& !TextUtils.isEmpty(parent.clickListener.adapter.phoneNumbers
							.get(0))) {
				Log.i(MyPeopleAdapter.TAG, "ContactsFragment makecall in single");
				NCECallServiceImpl.getInstance().makeCall(
						parent.clickListener.adapter.phoneNumbers.get(0),
						"");
			} else {
				Log.v(MyPeopleAdapter.TAG, "No call is possible.");
				SnackBarManager.show(parent.clickListener.holder.ivProfileImage, StringUtils.getString(2131624867));
			}
		}
	}

	/**
	 * Clear-frequents click. The worker thread starts only when the activity, peopleManager and
	 * multiContactView are all present, because the runnable dereferences that chain.
	 */
	static class ClearFrequentsClickListener extends ClickGuard.GuardedOnClickListener {
		final MyPeopleAdapter adapter;

		ClearFrequentsClickListener(MyPeopleAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public final boolean onGuardedClick(View v) {
			if (HalfPriceAndroidClientActivity.getInstance() != null) {
				Log.v(MyPeopleAdapter.TAG, "clearFrequents current state :: "
						+ HalfPriceAndroidClientActivity.getInstance().currentPage);
				if (HalfPriceAndroidClientActivity.getInstance() != null) {
					if (HalfPriceAndroidClientActivity
							.getInstance().peopleManager != null) {
						if (HalfPriceAndroidClientActivity
						.getInstance().peopleManager.multiContactView != null) {
							// The runnable keeps the listener so it can reach adapter.items.
							Thread t = new Thread(new ClearFrequentsRunnable(this));
							t.start();
						}
					}
				}
			}
			return false;
		}
	}

	static class ClearFrequentsRunnable implements Runnable {
		final ClearFrequentsClickListener outer;

		ClearFrequentsRunnable(ClearFrequentsClickListener outer) {
			this.outer = outer;
		}

		@Override
		public void run() {
			Log.v(MyPeopleAdapter.TAG, "clearFrequents current state");
			// Filter types 0 and 2 clear every frequent entry; any other filter clears only the
			// entries this adapter shows.
			if (MultiContactView_.getFilterType() == 0
					|| MultiContactView_
							.getFilterType() == 2) {
				Frequents.clearAll();
			} else {
				Frequents.clear(outer.adapter.items);
			}
			// When MultiContactView_ is not ready the list is refreshed, posted to the UI thread
			// because this code runs on the worker.
			if (!MultiContactView_.ready) {
				HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter.refresh();
					}
				});
			}
		}
	}

	/**
	 * Opens the add-favorite dialog from the add_faves cell.
	 */
	static class AddFavoritesClickListener extends ClickGuard.GuardedOnClickListener {
		final MyPeopleAdapter adapter;
		final MyPeopleAdapter.MyViewHolder holder;

		AddFavoritesClickListener(MyPeopleAdapter myPeopleadapter,
				MyPeopleAdapter.MyViewHolder myViewHolder) {
			this.adapter = myPeopleadapter;
			this.holder = myViewHolder;
		}

		@Override
		public final boolean onGuardedClick(View v) {
			// The activity is resolved lazily because it hosts the dialog below.
			if (adapter.activity == null) {
				adapter.activity = HalfPriceAndroidClientActivity.getInstance();
			}

			// With no contacts loaded the dialog is not offered, and a snackbar appears on the
			// cell instead.
			if (ContactManager.getInstance().contactList.size() > 0) {
				try {
					if (HalfPriceAndroidClientActivity
							.getInstance().currentPage == 1) {
						adapter.addFavoriteDialog = AddFavoriteDialog.getInstance();
						// The dialog is a shared instance, so it is shown only when not already
						// added or visible; showing an already added fragment again would throw.
						if (!adapter.addFavoriteDialog
								.isAdded()
								&& !adapter.addFavoriteDialog.isVisible()) {
							adapter.addFavoriteDialog.show(adapter.activity.peopleManager.multiContactView
									.getChildFragmentManager(), "addFavorite");
						}
					}
				} catch (Exception e) {
					// Failures while showing the dialog are printed and the click otherwise has no
					// effect.
					e.printStackTrace();
				}
			} else {
				SnackBarManager.show(holder.ivProfileImage, StringUtils.getString(2131624705));

			}
			return false;
		}
	}
}
