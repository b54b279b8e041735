/*
 * Feeds an ExpandableListView. Groups are PermissionHeader entries and children are message
 * strings found in childrenMap under the header's title. Each child row shows its message and a
 * switch mirroring the header's granted flag. Toggling the switch picks a permission by comparing
 * the row's text to string resources and asks PermissionUtils to request it when it is still
 * missing. The list and map passed in are stored as given, so the owner changes them and then
 * calls notifyDataSetChanged.
 */
package ph.privivex.nce.signup.permission_dialog;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class PermissionAdapter extends BaseExpandableListAdapter {


    private Context context;
    /**
     * Group order is the order of this shared list.
     */
    private List<PermissionHeader> headers;
    // child data in format of header title, child title
    private HashMap<String, List<String>> childrenMap;

    public PermissionAdapter(Context context, List<PermissionHeader> headers,
                             HashMap<String, List<String>> childrenMap) {
        this.context = context;
        this.headers = headers;
        this.childrenMap = childrenMap;
    }

    @Override
    public int getGroupCount() {
        return this.headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header title must be a key of childrenMap; otherwise get returns null and size()
        // throws.
        return this.childrenMap.get(this.headers
                .get(groupPosition).title).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.childrenMap.get(this.headers.get(groupPosition).title)
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, and hasStableIds returning false tells the list they do not
        // survive data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        PermissionHeader headerTitle = (PermissionHeader) getGroup(groupPosition);
        // Recycled row views are reused and inflated only when none is offered.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(2131427489, null);
        }
        TextView headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);
        // Bold and text are set on every bind, because a reused view still carries the previous
        // group's text.
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setText(headerTitle.title);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The child text also serves as the key that decides which permission the switch requests.
        final String childName =  (String) getChild(groupPosition, childPosition);
        final PermissionHeader permissionHeader = (PermissionHeader) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =  infalInflater.inflate(2131427490, parent, false);
        }

        TextView itemTextView = (TextView) convertView.findViewById(2131297152);
        SwitchCompat switchCompat = (SwitchCompat) convertView.findViewById(R.id.switchCompat);

        itemTextView.setText(childName);

        itemTextView.getText().toString();

        // REMOVE FIRST OTHERWISE IT WILL BE TRIGGERED WHEN CheckChanged API is called again
        switchCompat.setOnCheckedChangeListener(null);


        // A granted row is locked on, while an ungranted row stays off and can be tapped.
        if (permissionHeader.granted) {
            switchCompat.setChecked(true);
            switchCompat.setClickable(false);
        }
        else {
            switchCompat.setChecked(false);
            switchCompat.setClickable(true);
        }

        // The listener fires for both directions; isChecked is not read, so turning it off also
        // requests again if the permission is still missing.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // This matches only when the text in childrenMap came from the same string
                // resources, as CustomPermissionDialog's messages do.
                if (childName.equals(context.getString(2131625544))) {
                    if (!PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
                        // The request passes a rationale string, two request codes and the sign-up
                        // view identifier to PermissionUtils.
                        PermissionUtils.requestPermissionWithSettings(SignUpActivity.getInstance(),
                                Manifest.permission.READ_PHONE_STATE,
                                (StringUtils.getString(2131625105)),
                                803, 803,
                                PermissionUtils.VIEW_SIGN_UP_ACCOUNT);
                    }
                }

                else if (childName.equals(context.getString(2131625540))) {
                    // nothing is requested for this entry
                }

                else if (childName.equals(context.getString(2131625536))) {
                    if (!PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_CONTACTS)) {
                        PermissionUtils.requestPermissionWithSettings(SignUpActivity.getInstance(),
                                Manifest.permission.READ_CONTACTS,
                                StringUtils.getString(2131625101),
                                801, 801,
                                PermissionUtils.VIEW_SIGN_UP_ACCOUNT);
                    }
                }

                else if (childName.equals(context.getString(2131625541))) {
                    if (!PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Unlike the telephone and contacts rows, storage passes two different
                        // request codes.
                        PermissionUtils.requestPermissionWithSettings(SignUpActivity.getInstance(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                StringUtils.getString(2131625109),
                                889, 890,
                                PermissionUtils.VIEW_SIGN_UP_ACCOUNT);
                    }
                }
                else if (childName.equals(context.getString(2131625535))) {

                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row reports as selectable.
        return true;
    }
}
