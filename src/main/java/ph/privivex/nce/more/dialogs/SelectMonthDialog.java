/*
 * Shows a fixed-width dialog with a wheel picker over twelve English month names, starting at the
 * value given to the constructor. Confirm reads the picker's value, passes it as a string to
 * MoreManager.showUsage and closes the dialog. Cancel only closes it.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.utils.Common;

public class SelectMonthDialog extends OptimizedDialog implements View.OnClickListener, NumberPickerView.OnValueChangeListener, NumberPickerView.OnValueChangeListenerInScrolling {
    private static final String TAG = SelectMonthDialog.class.getSimpleName();
    private String[] monthNames;
    private int selectedMonth;
    private NumberPickerView monthPicker;
    private Button confirmButton, cancelButton;
    private Context context = HalfPriceAndroidClientActivity.getInstance();
    private MoreManager moreManager;

    /**
     * The dialog is always built on the activity singleton with the app's dialog theme;
     * selectedMonth is applied to the picker only in onCreate.
     */
    public SelectMonthDialog(MoreManager moreManager, int selectedMonth) {
        super(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
        this.moreManager = moreManager;
        this.selectedMonth = selectedMonth;
    }

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and setContentView, because a window feature cannot
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_month);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setDimAmount(0.3f);
        // The dialog is 268 dp wide, converted to pixels, and its height wraps its content.
        int dialogSize = Utils.dpToPx(268);
        getWindow().setLayout(dialogSize, WindowManager.LayoutParams.WRAP_CONTENT);

        monthPicker = (NumberPickerView) findViewById(R.id.list);
        // Both the divider and the selected text use the current theme's accent colour.
        monthPicker.setDividerColor(Common.getTheme().getAccentColor());
        monthPicker.setSelectedTextColor(Common.getTheme().getAccentColor());
        monthPicker.setPadding(25, 25, 25, 25);

        confirmButton = (Button) findViewById(R.id.confirmButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        monthNames = new String[]{
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
        };

        monthPicker.refreshByNewDisplayedValues(monthNames);
        // Set after the displayed values, so the value applies to the new twelve-entry list.
        monthPicker.setValue(selectedMonth);
        monthPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangeListenerInScrolling(this);
    }

    @Override
    public void onClick(View v) {
        // Lets a RelativeLayout that uses this dialog as its click listener open it; such a view
        // matches neither button, so only show runs.
        if (v instanceof RelativeLayout) {
            this.show();
        }

        if (v == cancelButton) {
            dismiss();
        } else if (v == confirmButton) {
            // The picker's value is passed on as a decimal string; for example, a value of 3
            // becomes "3".
            selectedMonth = monthPicker.getValue();
            moreManager.showUsage(String.valueOf(selectedMonth));
            dismiss();
        }
    }

    @Override
    public final void onValueChange(NumberPickerView numberPickerView, int newVal) {
        // Re-applies the same month names and then the new value on every value change.
        numberPickerView.refreshByNewDisplayedValues(monthNames);
        numberPickerView.setValue(newVal);
    }
}
