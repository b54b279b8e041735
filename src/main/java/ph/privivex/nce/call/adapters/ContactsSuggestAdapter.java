/*
 * Shows one suggestion row for each string in the supplied list. Each entry is the key for the
 * contact-name lookup, photo, type icon and number-type label, and the query text is highlighted
 * in both the name and the raw entry. Rows are inflated once and then reused through a ViewHolder
 * kept in the row tag, so each bind resets every view it touches. Tapping a row's action button
 * dismisses any AutoSuggestDialog instance, opens a message thread for that entry in the
 * activity's MessagesManager, sets its state to 16, resets the session and shows the messages
 * page.
 */
package ph.privivex.nce.call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.call.dialogs.AutoSuggestDialog;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class ContactsSuggestAdapter extends BaseAdapter {

	/**
	 * Held as passed, not copied; getCount, getItem and getView all read it directly, and an
	 * empty-string entry renders as a blank row.
	 */
	private final List<String> names;

	private final LayoutInflater inflater;
	/**
	 * Passed unchanged to StringUtils.highlight for both the contact name and the detail text.
	 */
	private final String query;
	private int selectedIndex = 0;

	public ContactsSuggestAdapter(Context context, List<String> names, String query) {
		this.names = names;
		this.query = query;

		new StringBuilder().append(" names size match ").append(names.size());

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they change whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// New rows are inflated and wired here once; recycled rows take the holder from the tag,
		// so both branches below must set or clear the same views.
		if (convertView == null) {

			convertView = inflater.inflate(2131427375, parent, false);
			Common.getInstance();
			convertView.setBackgroundResource(Common.getListItemBackground());
			viewHolder = new ViewHolder();

			// Set ids
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.nameTextView);
			viewHolder.detailView = (TextView) convertView.findViewById(R.id.handleTextView);
			viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photoImageView);
			viewHolder.typeIconView = (ImageView) convertView.findViewById(R.id.simImageView);
			viewHolder.labelView = (TextView) convertView.findViewById(R.id.labelTextView);
			viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.action_button);

			viewHolder.actionButton.setImageResource(Common.getActionButtonIcon());

			// Cache views
			convertView.setTag(viewHolder);

			new StringBuilder().append("getView ").append("else").append(names.get(position));

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		// An empty entry has its text, photo and click listener cleared.
		if (!names.get(position).equals("")) {

			ContactCache contactCache = new ContactCache();
			new StringBuilder().append("getView ").append("else").append(names.get(position));

			// Highlighting runs on the full name before it is truncated to 20, so the query is
			// located before the name is cut.
			String name = StringUtils.truncate(
					StringUtils.highlight(contactCache.getContactName(names.get(position)).toString(), query, false).toString(), 20);
			viewHolder.nameView.getTextSize();
			viewHolder.nameView.setText(ContactManager.toDisplayText(name));
			viewHolder.detailView.setText(StringUtils.highlight(names.get(position), query, true));

			// Load image
			ContactManager.getInstance().loadPhoto(viewHolder.photoView, null, StringUtils.toLookupKey(names.get(position).toString()));

			ContactCache.setTypeIcon(viewHolder.typeIconView, names.get(position));

			// The label gets a trailing separator: a type string T is shown as "T - ".
			viewHolder.labelView.setText(ContactCache.getNumberType(names.get(position)) + " - ");

			// The action button is hidden when the entry equals the user's own number with the
			// plus prefix added. Visibility is set in both branches because a recycled row may
			// carry the previous state.
			if (names.get(position).equals(Constants.withPlusPrefix(Common.getInstance().getOwnNumber()))) {
				viewHolder.actionButton.setVisibility(View.GONE);
			} else {
				viewHolder.actionButton.setVisibility(View.VISIBLE);
			}

			// A fresh listener is attached on every bind and captures the final position, so a
			// click acts on this row's current entry.
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Dismiss failures are printed and swallowed so the thread still opens.
					try {

						if (AutoSuggestDialog.getInstance() != null) {
							AutoSuggestDialog.getInstance().dismiss();

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
					messagesManager.openThread(names.get(position), true);
					// The state is assigned after openThread returns, and the session is reset
					// before the messages page is shown.
					messagesManager.state = 16;

					HalfPriceAndroidClientActivity.getInstance().resetSession();

					HalfPriceAndroidClientActivity.getInstance().showMessagesPage();

				}
			});
		} else {
			// Clearing every view and the listener stops a recycled row from showing or acting on
			// its previous entry.
			viewHolder.nameView.setText("");
			viewHolder.detailView.setText("");
			viewHolder.labelView.setText("");
			viewHolder.photoView.setImageDrawable(null);
			viewHolder.typeIconView.setImageDrawable(null);
			viewHolder.actionButton.setOnClickListener(null);
			viewHolder.actionButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Keeps the row's child views in its tag so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView detailView;
		ImageView photoView;
		ImageView typeIconView;
		TextView labelView;
		ImageButton actionButton;
	}
}
