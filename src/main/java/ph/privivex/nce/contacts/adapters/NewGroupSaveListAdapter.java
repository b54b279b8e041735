/*
 * Lists group members on the save screen, one row each with display name and number, using a view
 * holder kept in the row's tag. Besides the text views, the holder keeps the member's number and a
 * contact id string, so code that reads the row's tag gets them without the list.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.contacts.ContactPhoneModel;

/**
 * The members of a group on the group save screen: name and number of each; the row's holder
 * keeps the member's number and contact for the tap that opens it.
 */
public class NewGroupSaveListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ContactPhoneModel> members;

    public NewGroupSaveListAdapter(Context context, List<ContactPhoneModel> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public int getCount() {
        // members must not be null; getCount and getItem use it directly.
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.member_name);
            holder.number = convertView.findViewById(R.id.member_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactPhoneModel member = members.get(position);
        // The holder's address is the number field, not phoneNumber.
        holder.address = member.number;
        // contactId when set; otherwise phoneId as text when positive; otherwise "0". With
        // contactId null and phoneId 42 it is "42"; with the default phoneId 0 it is "0".
        holder.contactId = member.contactId != null ? member.contactId
                : member.phoneId != null && member.phoneId > 0 ? String.valueOf(member.phoneId) : "0";
        holder.name.setText(member.displayName);
        holder.number.setText(member.number);
        return convertView;
    }

    public static class ViewHolder {
        /**
         * Public so code outside the adapter can read them from the row's tag; both are rewritten
         * on each getView because rows are reused.
         */
        public String address;
        public String contactId;
        TextView name;
        TextView number;
    }
}
