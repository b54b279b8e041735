/*
 * Backs the favourites dialog with rows parsed from "\0"-joined strings and tracks tapped rows in
 * two places. checked marks positions for each row's selection marker, and selectedContacts
 * collects the ContactInfo objects handed to toggleContact. toggleContact flips a position,
 * updates the list and refreshes the rows; getView reads checked for the marker.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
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
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * The rows of the favourites dialog ("\0" separated: name, contact id, photo, raw contact id,
 * number, number type, number label, account type, phone id), in the dialog's mode (add or
 * remove). Tapped rows are selected; selectedContacts holds their contacts in tap order.
 */
public class NCEFavoritesAddDeleteAdapter_ extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int mode;
    /**
     * Public and replaceable by callers, which is why getCount and getItem allow null.
     */
    public List<String> items;
    public final List<ContactInfo> selectedContacts = new ArrayList<ContactInfo>();
    /**
     * Marks are keyed by row position, so they stay on a position rather than follow a row's text
     * if items changes.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    static class ViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView statusView;
        LinearLayout selectionLayout;
    }

    public NCEFavoritesAddDeleteAdapter_(Context context, int mode, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
        // A null list becomes an empty synchronized one.
        this.items = items != null ? items : Collections.synchronizedList(new ArrayList<String>());
    }

    /** Selects the row's contact, or unselects it when it is selected. */
    public final void toggleContact(int position, ContactInfo contact) {
        // Unselecting removes every entry with the same contact id, walking backward so a removal
        // never shifts an index still to visit: [A(1), B(2), A(1)] toggled off for 1 becomes
        // [B(2)].
        if (checked.get(position, false)) {
            checked.delete(position);
            for (int i = selectedContacts.size() - 1; i >= 0; i--) {
                String id = selectedContacts.get(i).getContactId();
                // When the given contact's id is null nothing is removed, yet the position is
                // still unmarked.
                if (id != null && id.equals(contact.getContactId())) {
                    selectedContacts.remove(i);
                }
            }
        } else {
            checked.put(position, true);
            // Appended even if another row already added the same contact, so one contact picked
            // from two rows appears twice.
            selectedContacts.add(contact);
        }
        // Redraws the visible rows so their markers follow checked.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && position < items.size() ? items.get(position) : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_item_2, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_txt);
            holder.statusView = (TextView) convertView.findViewById(R.id.status_txt);
            holder.selectionLayout = (LinearLayout) convertView.findViewById(R.id.selectionLayout);
            convertView.findViewById(R.id.invite_btn).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only name, contact id, photo and number of the nine fields are read here; rows with
        // fewer than five fields keep the recycled row's text.
        String[] data = ((String) getItem(position)).split("\0");
        if (data.length > 4) {
            holder.nameView.setText(ContactManager.formatDisplayName(data[0]));
            holder.statusView.setText(data[4]);
            AvatarManager.setAvatar(holder.avatar, data[2], data[1]);
        }
        // Set outside the length check, so even a short row shows its current selection state.
        holder.selectionLayout.setVisibility(checked.get(position, false) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
