/*
 * Backs a contact list whose rows are strings of NUL-separated fields. It inflates or reuses each
 * row view through a ViewHolder and fills the name, number, avatar and app badge from fields 0, 1,
 * 4 and 6. Selection state lives in the public checkedItems array, keyed by position, and a row's
 * selection overlay shows only while selection is enabled and that position is checked. Because
 * items and checkedItems are public, callers can change them directly between redraws.
 */
package ph.privivex.nce.tellmyfriends.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class SendSMSTellMyFriendsAdapter_ extends BaseAdapter {

	private final LayoutInflater inflater;
	private String tag = SendSMSTellMyFriendsAdapter_.class.getSimpleName();
	private int contactCount = 0;
	/**
	 * The constructor replaces this list with the caller's list as given.
	 */
	public List<String> items = Collections.synchronizedList(new ArrayList<String>());
	public SparseBooleanArray checkedItems;
	private Drawable defaultAvatar;
	private Drawable placeholderDrawable;
	/**
	 * Never changed in this class, so the overlay depends only on checkedItems.
	 */
	private boolean selectionEnabled = true;

	static class ViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView statusView;
		ImageView appBadge;
		ImageView inviteButton;
		LinearLayout selectionLayout;
		ImageView avatarBackground;
		
		public ViewHolder() {
			super();
		}
	}

	public SendSMSTellMyFriendsAdapter_(Context context, List<String> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
        // The selection array is sized from the contact manager's contact count, not from items.
        // SparseBooleanArray grows as needed, so this is only an initial capacity.
        contactCount = ContactManager.getInstance().contacts.size();
		checkedItems = new SparseBooleanArray(contactCount);
		defaultAvatar = Utils.getDefaultAvatar();
		placeholderDrawable = context.getResources().getDrawable(R.drawable.drawer_shadow);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list or a position at or past the end gives an empty string instead of throwing.
		return items!=null && position < items.size() ? items.get(position): "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// View lookups are done once, on first inflation. Recycled views carry the holder in their
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item_2, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.name_txt);
			holder.statusView = (TextView) convertView.findViewById(R.id.status_txt);
			holder.appBadge = (ImageView) convertView.findViewById(R.id.appBadge);
			holder.inviteButton = (ImageView) convertView.findViewById(R.id.invite_btn);
			holder.selectionLayout = (LinearLayout) convertView.findViewById(R.id.selectionLayout);
			holder.avatarBackground = (ImageView) convertView.findViewById(R.id.avatarBackground);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Below Lollipop, each row gets the shared list selector resource as its background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Common.getInstance();
			convertView.setBackgroundResource(Common.getListSelectorResource());
		}

		// Set on every bind, before any data, so every row gets the default avatar backdrop.
		holder.avatarBackground.setBackgroundDrawable(defaultAvatar);

		// items.size() is called directly here, so items is assumed non-null once rows are drawn.
		if(items.size() > 0 && position<items.size()){
			
			
				// Visibility is set in every branch so that a recycled row never keeps the
				// previous row's overlay.
				if (this.selectionEnabled) {
					if (isChecked(position)) {
						holder.selectionLayout.setVisibility(View.VISIBLE);
					} else {
						holder.selectionLayout.setVisibility(View.GONE);
					}
				} else {
					holder.selectionLayout.setVisibility(View.GONE);
				}
				
				holder.inviteButton.setVisibility(View.GONE);//make it VISIBLE if you want show the Invite button
					
					// entries are "\0"-separated fields
					try{
					// A row with fewer than seven fields or a non-numeric id throws here. The
					// catch then clears the name, number, avatar and badge views.
					String[] splitter = items.get(position).split("\0");
					// For example, "Ann\042\0a\0b\00917\0c\0tag" gives name Ann, id 42, number
					// 0917 and tag "tag". Fields 2, 3 and 5 are not read.
					String name = splitter[0];
					
					holder.nameView.getTextSize();

					CharSequence cs = ContactManager.formatDisplayName(name);
					String id = splitter[1];
					String origNumber = splitter[4];
					String tag = splitter[6];
					// The id must parse as a long. It builds the contact's content URI, which is
					// passed to the avatar loader together with the raw id.
					String uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id)).toString();
					
					holder.nameView.setText(cs);
					holder.statusView.setText(origNumber);
					AvatarManager.loadAvatar(holder.avatar, uri, id);
					
					// Only a tag equal to the fixed tag string, ignoring case, gets the badge,
					// which is looked up by the normalized number. Any other tag clears and hides
					// the badge so a recycled row cannot keep it.
					if(tag!= null&& "Voopee".toLowerCase().equals(tag.toLowerCase())){
						ContactManager.getInstance().showAppBadge(holder.appBadge, null, StringUtils.normalizeNumber(origNumber));
					}else{
						holder.appBadge.setImageResource(0);
						holder.appBadge.setVisibility(View.GONE);
					}
					
					}catch(Exception e){
						// Clearing every bound view stops a recycled row from showing the previous
						// contact's data.
						holder.nameView.setText("");
						holder.statusView.setText("");
						holder.avatar.setImageDrawable(null);
						holder.appBadge.setImageResource(0);
						holder.appBadge.setVisibility(View.GONE);
					}
				
		}
	
		return convertView;
	}
	
	/**
	 * Positions never set count as unchecked.
	 */
	public final boolean isChecked(int position) {
		return checkedItems.get(position, false); 
	}
}
