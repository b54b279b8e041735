/*
 * Lists the shared contact's numbers with their type labels, pairing numbers and numberTypes by
 * position, and keeps one chosen number in selectedNumber and selectedNumberType. The constructor
 * chooses the first number. A tap on the row or a check of its box calls select and redraws; each
 * row's box is checked when its number equals selectedNumber.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ph.privivex.nce.R;

/**
 * The numbers of the contact being shared, with their types; one of them is selected (the first
 * at the start) and is the number the shared contact card carries.
 */
public class ShareContactAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> numbers;
    private final List<String> numberTypes;
    public String selectedNumber;
    public String selectedNumberType;

    public ShareContactAdapter(List<String> numbers, List<String> numberTypes, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.numbers = numbers;
        this.numberTypes = numberTypes;
        // With no numbers nothing is selected, so selectedNumber stays null and no box is checked.
        if (numbers != null && numbers.size() > 0) {
            select(0);
        }
    }

    private void select(int position) {
        selectedNumber = numbers.get(position);
        // The type list may be null or shorter; with three numbers and two types, position 2 gets
        // "".
        selectedNumberType = numberTypes != null && position < numberTypes.size() ? numberTypes.get(position) : "";
    }

    @Override
    public int getCount() {
        return numbers != null ? numbers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
        }
        TextView typeView = (TextView) convertView.findViewById(R.id.name_listview);
        TextView numberView = (TextView) convertView.findViewById(R.id.number_listview);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.send_sms_checkbox);
        typeView.setText(numberTypes != null && position < numberTypes.size() ? numberTypes.get(position) : "");
        numberView.setText(numbers.get(position));
        // Cleared first so the old listener of a recycled row, bound to another position, is not
        // fired by the setChecked below.
        checkBox.setOnCheckedChangeListener(null);
        // Matched by value, so two equal numbers both show checked.
        checkBox.setChecked(numbers.get(position).equals(selectedNumber));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Unchecking never clears the selection; the redraw checks the selected row again,
                // so one box stays checked.
                if (isChecked) {
                    select(position);
                }
                notifyDataSetChanged();
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
