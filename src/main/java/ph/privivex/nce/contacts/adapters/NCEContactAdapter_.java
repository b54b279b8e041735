/*
 * Shows contacts for the add-favourites and delete-contacts dialogs; each item is a "\0"-joined
 * string that getView splits into name, number, photo and ids. The selection is a static list of
 * contact ids, so it outlives any one adapter and every instance reads the same ids.
 * toggleSelection flips an id, getView shows each row's selection marker from the list, and
 * clearSelection empties it for all instances.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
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
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * The contacts of the add-favourites and delete-contacts dialogs, one row a contact ("\0"
 * separated: name, contact id, photo, raw contact id, number, ...). Tapped contacts are selected
 * by contact id; the selection is shared by the dialogs.
 */
public class NCEContactAdapter_ extends BaseAdapter {

    /**
     * Static, so the selection is shared across instances; the synchronized wrapper guards each
     * single call such as add or contains.
     */
    private static final List<String> selectedIds = Collections.synchronizedList(new ArrayList<String>());

    private final LayoutInflater inflater;
    /**
     * Public and replaceable by callers, which is why getCount and getItem allow null.
     */
    public List<String> contacts = Collections.synchronizedList(new ArrayList<String>());

    static class ViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView statusView;
        ImageView appBadge;
        LinearLayout selectionLayout;
    }

    public NCEContactAdapter_(Context context, List<?> items) {
        inflater = LayoutInflater.from(context);
        // Only String items are kept; for ["a", 5] the list gets one row.
        if (items != null) {
            for (Object item : items) {
                if (item instanceof String) {
                    contacts.add((String) item);
                }
            }
        }
    }

    /** Selects the contact, or unselects it when it is selected. */
    public static void toggleSelection(String contactId) {
        // An id is added only when absent, so toggling keeps at most one copy of it and remove
        // takes that copy.
        if (selectedIds.contains(contactId)) {
            selectedIds.remove(contactId);
        } else {
            selectedIds.add(contactId);
        }
    }

    /**
     * Returns the live shared list, so changes made through it reach every adapter;
     * getSelectedContacts hands out a copy instead.
     */
    public static List<String> getSelectedIds() {
        return selectedIds;
    }

    public static List<String> getSelectedContacts() {
        return new ArrayList<String>(selectedIds);
    }

    public static void clearSelection() {
        selectedIds.clear();
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields "", which splits into one field, so getView leaves that
        // row unchanged.
        return contacts != null && position < contacts.size() ? contacts.get(position) : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated once and its views are cached in a holder in the tag; the invite
            // button is hidden here and nothing in this adapter shows it again on reuse.
            convertView = inflater.inflate(R.layout.contact_item_2, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_txt);
            holder.statusView = (TextView) convertView.findViewById(R.id.status_txt);
            holder.appBadge = (ImageView) convertView.findViewById(R.id.appBadge);
            holder.selectionLayout = (LinearLayout) convertView.findViewById(R.id.selectionLayout);
            convertView.findViewById(R.id.invite_btn).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // String.split drops trailing empty fields, so a row needs five fields with a non-empty
        // fifth: "Ann\0 7\0 p\0 3\0 0917" gives data[4] = "0917". With fewer, the recycled row
        // keeps its old text, image and marker.
        String[] data = ((String) getItem(position)).split("\0");
        if (data.length > 4) {
            String contactId = data[1];
            String number = data[4];
            holder.nameView.setText(ContactManager.formatDisplayName(data[0]));
            holder.statusView.setText(number);
            AvatarManager.setAvatar(holder.avatar, data[2], contactId);
            // The badge lookup uses the normalized number, while the row shows the number as
            // stored.
            ContactManager.getInstance().showAppBadge(holder.appBadge, contactId, StringUtils.normalizeNumber(number));
            holder.selectionLayout.setVisibility(selectedIds.contains(contactId) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
}
