/*
 * Shows one contact's name, avatar and phone numbers so the user can pick a number to send as a
 * contact card. On view creation it binds an adapter kept from an earlier load, or else starts a
 * background task. That task resolves the display name from the ContactManager cache or the
 * Contacts provider. It then builds parallel number and type lists, first from cached ContactInfo
 * entries for the selected id, then from the provider's phone rows when the cache added fewer
 * non-registered numbers than the provider counts. onPostExecute wraps the lists in a
 * ShareContactAdapter on the UI thread, and shareContact reads that adapter's selection.
 */
package ph.privivex.nce.contacts;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import android.os.AsyncTask;
import ph.privivex.nce.contacts.adapters.ShareContactAdapter;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.events.GeneralEvent;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Fields persist for the fragment instance, so a recreated view can reuse the adapter and name
 * from an earlier load instead of querying again.
 */
public class ShareContactFragment extends OptimizedFragment implements View.OnClickListener {
	private ListView listView;
	private TextView nameText;
	private ImageView avatarView;
	private View progressView;
	/**
	 * The load started by onCreateView, kept so that a later onCreateView can cancel or replace
	 * it.
	 */
	private LoadContactAsynTask loadTask;
	Drawable contactDrawable;
	/**
	 * Null until the first load finishes; shareContact dereferences it, so it may only be called
	 * after onPostExecute has run.
	 */
	ShareContactAdapter adapter;
	/**
	 * Written on the background thread by retrieveDisplayName and read on the UI thread; stays
	 * null if neither the cache nor the provider yields a name.
	 */
	CharSequence contactName;
	/**
	 * Provider contact _id as text; loadAvatar needs it to be numeric text or empty, because it
	 * parses it with Long.valueOf.
	 */
	String contactId;
	/**
	 * Shared by the count query and the phone query in fillPhoneNumbers, whose finally block
	 * always closes it and resets it to null.
	 */
	Cursor cursor;
	/**
	 * Read from the arguments bundle, so the fragment must be created with arguments or getInt is
	 * called on null.
	 */
	public int fromState;
	private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;

    /**
     * Simple class name, used as the key when setting the toolbar title.
     */
    private String tag = ShareContactFragment.class.getSimpleName();

	public static void noop() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_contact_details, container, false);

        // Refreshed from the shared selection on every view creation, before loadAvatar or the
        // task reads it.
        contactId = Common.getInstance().getSelectedContactId();

		HalfPriceAndroidClientActivity.getInstance().showBanner();

		fromState = getArguments().getInt("fromState");
        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();

		listView = (ListView) view.findViewById(R.id.contact_details_list);	
		nameText = (TextView) view.findViewById(R.id.contact_details_name);
		avatarView = (ImageView)view.findViewById(R.id.contact_details_avatar);
		progressView = view.findViewById(R.id.loading_layout);

        fabButtonManager.hideFabNow();
        toolbarManager.setToolbarTitle(tag, StringUtils.getString(R.string.str_share_contact));

		new StringBuilder("mAdapter :: ").append(adapter);
		// The progress view is shown first and hidden only after an adapter is bound, either right
		// below when reusing one or in onPostExecute.
		if (progressView != null)
			progressView.setVisibility(View.VISIBLE);
		// An adapter kept from an earlier load means the lists are already built, so no query runs
		// and the view is bound at once.
		if (adapter != null) {
			nameText.setText(StringUtils.toDisplayText(contactName));
			listView.setAdapter(adapter);
			loadAvatar();
			
			if (progressView != null && progressView.getVisibility() == View.VISIBLE)
				progressView.setVisibility(View.GONE);
		} else {
			new StringBuilder("detailsTask :: ").append(loadTask);
			// No task yet, so this is the first load for this fragment instance.
			if (loadTask == null) {
				loadTask = new LoadContactAsynTask();
				loadTask.execute();
			} else {
				// A running load is cancelled and replaced; a pending or finished task is
				// replaced too, because an AsyncTask can only be executed once.
				switch (loadTask.getStatus()) {
					case RUNNING: {
						loadTask.cancel(true);
						loadTask = new LoadContactAsynTask();
						loadTask.execute();
						break;
					}
					case PENDING:
					case FINISHED: {
						loadTask = null;
						loadTask = new LoadContactAsynTask();
						loadTask.execute();
						break;
					}
					default: break;
				}
			}
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The FAB is hidden again on every resume, not only when the view is created.
        fabButtonManager.hideFabNow();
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
	}
	
	/**
	 * Builds the Contacts provider URI for this id and passes its string form to AvatarManager; an
	 * empty id skips the lookup entirely. A non-numeric or null id makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public final void loadAvatar() {
		if (!"".equals(contactId)) {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));

            String photoUris = contactUri.toString();

            // Width and height are both 60 dp converted to pixels.
            AvatarManager.displayAvatar(avatarView, photoUris, contactId,
                    Utils.dpToPx(60),
                    Utils.dpToPx(60), true);
		}
	}

	/**
	 * Returns the Data rows of the given contact with the phone mimetype, using the projection
	 * defined in NCEPhoneDBModel. contact_id is cast to text so it can match the string id
	 * argument. fillPhoneNumbers reads columns 1, 3 and 4 by position, so it depends on that
	 * projection's order.
	 */
	private Cursor getPhoneNumbers(String contactId) {
        String selection = "CAST (contact_id AS TEXT) = ? AND mimetype = ?";
        return VoopeeApplication.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                NCEContactsDBModel.NCEPhoneDBModel.phoneProjection,
                selection,
                new String[]{
                        (contactId),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE

                }, null);
	}

	/**
	 * Raw AsyncTask whose lists are filled on the background thread and handed to the adapter on
	 * the UI thread; each instance can execute once.
	 */
	class LoadContactAsynTask extends AsyncTask {
		private List<String> numbers = new LinkedList<String>();
		private List<String> numberTypes = new LinkedList<String>();

		@Override
		protected Object doInBackground(Object... uri) {
			return loadContactInBackground();
		}
		
		@Override
		protected void onPostExecute(Object v) {
			// loadContactInBackground always returns null, so the cast to Void always succeeds.
			super.onPostExecute((Void)v);
			
			nameText.setText(StringUtils.toDisplayText(contactName));
			// Both lists come from the same task, so index i of numbers and index i of numberTypes
			// describe the same entry.
			adapter = new ShareContactAdapter(numbers, numberTypes, HalfPriceAndroidClientActivity.getInstance());
			listView.setAdapter(adapter);
			
			if (progressView != null && progressView.getVisibility() == View.VISIBLE)
				progressView.setVisibility(View.GONE);
		}

		/**
		 * Runs name, avatar, then numbers. An exception at any step skips the later steps but
		 * still returns null, so onPostExecute still binds whatever the lists hold. For example, a
		 * failure in retrieveDisplayName leaves both lists empty and shows an empty list.
		 */
		private Void loadContactInBackground() {
			try {
                retrieveDisplayName();
                loadAvatar();
				fillPhoneNumbers(numbers, numberTypes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

        private void retrieveDisplayName() {
            // The cached ContactInfo wins; the provider is queried only when the cache has no
            // entry for this id.
            if (ContactManager.getInstance().contactsById.get(contactId) != null) {
                contactName = (ContactManager.getInstance().contactsById.get(contactId)).getDisplayName();
            }
            else {
                String selection = "CAST (_id AS TEXT) = ? ";
                // Phone.DISPLAY_NAME names the same display_name column as the Contacts table, so
                // it works in this Contacts projection.
                Cursor c = VoopeeApplication.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{

                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        }
                        , selection, new String[]{contactId}, null);

                try {
                    if (c != null) {
                        // Only the first row is read; with no row, contactName keeps its earlier
                        // value.
                        if (c.moveToFirst()) {
                            contactName = (c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                            new StringBuilder("retrieveDisplayName ").append(contactName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
            }
            new StringBuilder("retrieveDisplayName ").append(contactName);
        }
	}
	
	/**
	 * Appends to numbers and numberTypes in matching pairs, so every add to one list is followed
	 * by one add to the other. An entry is skipped when its formatted number is already present.
	 * It runs one pass over cached ContactInfo entries and an optional second pass over provider
	 * phone rows.
	 */
	public final void fillPhoneNumbers(List<String> numbers, List<String> numberTypes) {
		// An empty id falls back to the shared selection, so a direct call still has an id to
		// match.
		if (TextUtils.isEmpty(contactId))
			contactId = Common.getInstance().getSelectedContactId();
		
		// Insert Voopee numbers. There could be more than one, so we check as well first so we
		// won't have duplicates
		int othersCount = 0;
        // contactsByNumber is keyed by number, so the whole map is scanned and filtered by contact
        // id.
        Collection<ContactInfo> temps = ContactManager.getInstance().contactsByNumber.values();
        for (ContactInfo c : temps) {
            if (c != null && c.getContactId() != null && c.getContactId().equals(contactId)) {
                String phoneNumber = c.getNumber();
                String numberType = c.getNumberType();
                String phoneLabel = c.getNumberLabel();
                c.getPhoneId();
                StringUtils.normalizeNumber(phoneNumber);
				if (!numbers.contains(PhoneUtils.formatPhoneNumber(phoneNumber))) {
					// For the fixed label, a registered number is replaced by the number stored in
					// contactsByNumber under its normalized key. If that key is missing, it is
					// replaced by the cleaned number with a plus prefix.
					if (phoneLabel != null && phoneLabel.equals("Voopee")) {
						if (ContactManager.getInstance().registeredNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
							String finalPhoneNumber = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)) != null ? ContactManager
									.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)).getNumber() : Constants.withPlusPrefix(StringUtils.cleanNumber(phoneNumber));
							if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
								numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
								numberTypes.add("Voopee");
							}
						} else {
							// othersCount counts only non-registered entries and is compared later
							// with the provider's row count.
							othersCount++;
							numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
							numberTypes.add("Others");
						}
					} else {
						// A type that is missing or not an integer becomes -2. For example, "abc"
						// throws NumberFormatException and falls back to -2 before the label
						// lookup.
						int type = -2;
						try {
							if (numberType != null) {
								type = Integer.parseInt(numberType);
							}
						} catch (NumberFormatException e) {
							type = -2;
						}
						// A type whose label is not the unknown string gets the registered-number
						// check. An unknown type skips that check and always adds the raw
						// formatted number.
						if (!PhoneUtils.getLabelForType(type).equals(StringUtils.getString(R.string.str_unknown))) {
							if (ContactManager.getInstance().registeredNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
								String finalPhoneNumber = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)) != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)).getNumber() : Constants.withPlusPrefix(StringUtils.cleanNumber(phoneNumber));
								if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
									numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
									numberTypes.add("Voopee");
								}
							} else {
								othersCount++;
								numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
								// A custom label from the entry takes precedence over the label
								// derived from the type code.
								if (!TextUtils.isEmpty(phoneLabel)) {
									numberTypes.add(phoneLabel);
								} else {
									numberTypes.add(PhoneUtils.getLabelForType(type));
								}
							}
						} else {
							othersCount++;
							numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
							if (!TextUtils.isEmpty(phoneLabel)) {
								numberTypes.add(phoneLabel);
							} else {
								numberTypes.add(PhoneUtils.getLabelForType(type));
							}
						}
					}
					// A number with a mapping in voopeeNumbers adds a second entry with the mapped
					// number and the fixed label, unless that formatted number is already listed.
					if (ContactManager.getInstance().voopeeNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
						String finalPhoneNumber = ContactManager.getInstance().voopeeNumbers.get(StringUtils.normalizeNumber(phoneNumber));
						if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
							numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
							numberTypes.add("Voopee");
						}
					}
				}
            }
        }
		// Insert the rest of the numbers but only if this is a new number
        if (cursor != null) {
            cursor.close();
        }
		// The first column of the first row is read as this contact's phone row count; a missing
		// cursor or no row leaves count at 0.
		cursor = VoopeeApplication.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{"_count"},
                "CAST (contact_id AS TEXT) = ? AND mimetype = ?",
                new String[]{contactId,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null);
        int count = 0;
		try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            if (cursor != null) {
                // The provider pass runs only while the cache added fewer non-registered numbers
                // than the provider reports. For example, 2 others against 3 rows triggers it, and
                // 3 against 3 skips it. Registered entries never raise othersCount, so a contact
                // with 2 registered numbers and 2 rows still gets a pass, and duplicates are
                // dropped by the contains checks.
                if (othersCount < count) {
                    cursor.close();
                    cursor = getPhoneNumbers(contactId);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Positions 1, 3 and 4 hold the number, type code and label, by the
                            // projection order in getPhoneNumbers.
                            String phoneNumber = cursor.getString(1);
                            String numberType = cursor.getString(3);
                            String phoneLabel = cursor.getString(4);
                            cursor.getString(2);
                            StringUtils.normalizeNumber(phoneNumber);
                            // Follows the same classification as the cache pass. Here, however, a
                            // non-registered number with the fixed label is typed with the
                            // localized str_others string, and othersCount is no longer updated.
                            if (!numbers.contains(PhoneUtils.formatPhoneNumber(phoneNumber))) {
                                if (phoneLabel != null && phoneLabel.equals("Voopee")) {
                                    if (ContactManager.getInstance().registeredNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
                                        String finalPhoneNumber = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)) != null ? ContactManager
                                                .getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)).getNumber() : Constants.withPlusPrefix(StringUtils.cleanNumber(phoneNumber));
                                        if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
                                            numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
                                            numberTypes.add("Voopee");
                                        }
                                    } else {
                                        numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
                                        numberTypes.add(StringUtils.getString(R.string.str_others));
                                    }
                                } else {
                                    int type = -2;
                                    try {
                                        if (numberType != null) {
                                            type = Integer.parseInt(numberType);
                                        }
                                    } catch (NumberFormatException e) {
                                        type = -2;
                                    }
                                    if (!PhoneUtils.getLabelForType(type).equals(StringUtils.getString(R.string.str_unknown))) {
                                        if (ContactManager.getInstance().registeredNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
                                            String finalPhoneNumber = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)) != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(phoneNumber)).getNumber() : Constants.withPlusPrefix(
                                                    StringUtils.cleanNumber(phoneNumber));
                                            if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
                                                numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
                                                numberTypes.add("Voopee");
                                            }
                                        } else {
                                            numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
                                            if (!TextUtils.isEmpty(phoneLabel)) {
                                                numberTypes.add(phoneLabel);
                                            } else {
                                                numberTypes.add(PhoneUtils.getLabelForType(type));
                                            }
                                        }
                                    } else {
                                        numbers.add(PhoneUtils.formatPhoneNumber(phoneNumber));
                                        if (!TextUtils.isEmpty(phoneLabel)) {
                                            numberTypes.add(phoneLabel);
                                        } else {
                                            numberTypes.add(PhoneUtils.getLabelForType(type));
                                        }
                                    }
                                }
                                if (ContactManager.getInstance().voopeeNumbers.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
                                    String finalPhoneNumber = ContactManager.getInstance().voopeeNumbers.get(StringUtils.normalizeNumber(phoneNumber));
                                    if (!numbers.contains(PhoneUtils.formatPhoneNumber(finalPhoneNumber))) {
                                        StringUtils.normalizeNumber(finalPhoneNumber);
                                        numbers.add(PhoneUtils.formatPhoneNumber(finalPhoneNumber));
                                        numberTypes.add("Voopee");
                                    }
                                }
                            }
                        }
                    }
                }
            }
		}
		finally {
			// Closing and nulling here leaves the field empty for the next call, even when a query
			// or read throws.
			if (cursor != null)
				cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Posts a SEND_MESSAGE event for the current recipient, then builds the card payload from the
	 * adapter's selection. Finally it shows the recipient, resets the people state and switches to
	 * the messages page.
	 */
	public final void shareContact() {
		EventBus.getDefault().post(new GeneralEvent(GeneralEvent.SEND_MESSAGE, "", HalfPriceAndroidClientActivity.getInstance().messagesManager.currentRecipient));
		ContactInfo cachedContact = ContactManager.getInstance().contactsById.get(contactId);
		// The name falls back from the loaded field to the cached contact to an empty string, so
		// the payload never holds the text null for the name.
		CharSequence name = contactName != null ? contactName : (cachedContact != null ? cachedContact.getDisplayName() : "");
		
		// Four fields are joined by NUL characters in this order: number type, name, selected
		// number, contact id, the order the card sender reads. The local variable shadows the
		// contactName field.
		String contactName = adapter.selectedNumberType + "\0" + name + "\0" + adapter.selectedNumber + "\0" +contactId;
		// With type Work, name Sam, number 555 and id 7, the payload is those four values joined
		// by three NUL characters. It is passed with an empty first argument and the code 5.
		HalfPriceAndroidClientActivity.getInstance().messagesManager.showRecipient("", 5, contactName);
		HalfPriceAndroidClientActivity.getInstance().resetPeopleState();
		HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
	}
}
