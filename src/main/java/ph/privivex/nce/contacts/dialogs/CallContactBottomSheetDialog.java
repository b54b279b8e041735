/*
 * A bottom sheet lists one contact's phone numbers and places a call to whichever one is tapped.
 * The constructor keeps parallel number and label lists, and onCreate passes them to
 * MultipleNumbersAdapter. The title names the contact found by normalizing the first number. With
 * no numbers, the list holds a single centered done row that only closes the sheet. After a tap,
 * this sheet and any open FindContactsDialog are dismissed, and a layout listener caps the content
 * height.
 */
package ph.privivex.nce.contacts.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.adapters.MultipleNumbersAdapter;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

public class CallContactBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleView;
    private TextView cancelButton;
    private ListView listView;
    private HalfPriceAndroidClientActivity activity;
    private LinkedList<String> numbers;
    private LinkedList<String> labels;

    public CallContactBottomSheetDialog(@NonNull Context context, LinkedList<String> numbers, LinkedList<String> labels) {
        super(context);
        // The context must be a HalfPriceAndroidClientActivity; any other context fails this cast
        // with a ClassCastException.
        activity = (HalfPriceAndroidClientActivity) context;
        this.numbers = numbers;
        this.labels = labels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_call_contact_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Dims the screen behind the sheet to 30 percent.
        getWindow().setDimAmount(0.3f);

        LinearLayout bottom_sheet_linear_layout = (LinearLayout) findViewById(R.id.bottom_sheet_linear_layout);

        bottom_sheet_linear_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnViewGlobalLayoutListener(bottom_sheet_linear_layout));

        titleView = (TextView) findViewById(R.id.toolbar);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.numbersListView);
        listView.setOnItemClickListener(this);

        if (numbers.size() > 0) {
            // The contact name is added to the title only when the normalized first number matches
            // a known contact; otherwise the layout's own title text stays.
            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(numbers.get(0))) != null) {
                titleView.setText(StringUtils.getString(R.string.dialog_callnumbers_title) + " \"" + StringUtils.normalizeName(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(numbers.get(0))).getDisplayName()) + "\"");
            }
            MultipleNumbersAdapter adapter = new MultipleNumbersAdapter(activity, numbers, labels);
            listView.setAdapter(adapter);
        } else {
            // Without numbers, a single done row stands in, and onItemClick recognizes it by
            // comparing its text.
            String[] values = new String[1];
            values[0] = activity.getString(R.string.button_done);

            ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, values) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getItemAtPosition(position) != null) {

            // Any row other than done is a number, and its position indexes numbers directly, so
            // adapter rows must line up with that list. A blank number shows a snackbar and
            // returns without dismissing.
            if (!parent.getItemAtPosition(position).toString().equals(activity.getString(R.string.button_done))) {
                String number = numbers.get(position);
                if (TextUtils.isEmpty(number)) {
                    SnackBarManager.show(titleView, R.string.editnumberdialog_header);
                    return;
                }
                // Spaces are stripped before dialing, so "0917 123 4567" becomes "09171234567".
                String formattedMobileNumber = number.replace(" ", "");
                NCECallServiceImpl.getInstance().makeCall(formattedMobileNumber, "");
            } else if (parent.getItemAtPosition(position).toString().equals("")
                    || parent.getItemAtPosition(position).toString().replace(" ", "").equals("")) {
                SnackBarManager.show(titleView, R.string.editnumberdialog_header);
            }

            // Both a dialed number and the done row reach this point, and the sheet closes; any
            // error while dismissing FindContactsDialog is printed.
            dismiss();
            try {
                if (FindContactsDialog.getInstance() != null) {
                    FindContactsDialog.getInstance().dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Caps the bottom sheet content height after the first layout pass
    static class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * 280 dp is converted to pixels once, when the class loads.
         */
        private static final int maxHeight = Utils.dpToPx(280);
        private View view;

        public OnViewGlobalLayoutListener(View target) {
            view = target;
        }

        @Override
        public void onGlobalLayout() {
            // Content taller than the cap is clamped, so a sheet measuring 350 dp gets a height of
            // 280 dp. The listener then removes itself so later layouts skip the check.
            if (view.getHeight() > maxHeight) {
                view.getLayoutParams().height = maxHeight;
            }
            if (view != null) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
