/*
 * Shows the country picker layout preset to a given row, and on confirm writes the chosen country
 * name into MyInfoFragment fields and its country text view. Only the names array is loaded, so
 * the picker value indexes countryNames directly.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.more.MyInfoFragment;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class MyInfoSelectCountryDialog extends OptimizedDialog implements View.OnClickListener {
    private Button confirmButton;
    private Button cancelButton;
    private NumberPickerView picker;
    private String[] countryNames;
    private Context context;
    private MyInfoFragment fragment;
    /**
     * Holds the row index into country_names shown at start. It is overwritten with the row the
     * user confirms.
     */
    private int selectedPosition;

    public MyInfoSelectCountryDialog(Context context, MyInfoFragment fragment, int selectedPosition) {
        super(context, Common.getDialogTheme());
        this.context = context;
        this.fragment = fragment;
        this.selectedPosition = selectedPosition;
    }

    @TargetApi(14)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_minimize_select_country);
        // Adjust-pan moves the window instead of resizing it when the soft keyboard appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.getWindow().setDimAmount(0.3F);
        int width = Utils.toDp(268);
        this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        this.picker = (NumberPickerView) findViewById(R.id.picker);
        this.picker.setDividerColor(Common.getSettings().getAccentColor());
        this.picker.setSelectedTextColor(Common.getSettings().getAccentColor());
        this.picker.setPadding(25, 25, 25, 25);

        this.confirmButton = (Button) findViewById(R.id.dialog_done_button);
        this.cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        Resources resources = context.getResources();
        this.countryNames = resources.getStringArray(R.array.country_names);

        // The row is set after the values are refreshed, so the picker already holds the full name
        // list when the saved position is applied.
        this.picker.refreshByNewDisplayedValues(this.countryNames);
        this.picker.setValue(this.selectedPosition);

    }

    @Override
    public void onClick(View view) {
        // Only the confirm button updates the fragment. Cancel and any other view just dismiss.
        if (view != this.cancelButton && view == this.confirmButton) {
            this.selectedPosition = this.picker.getValue();
            String selected = this.countryNames[this.selectedPosition];
            // After these assignments, previousLastName and previousFirstName both hold the
            // country name and selectedCountryPos holds its row. For example, confirming row 3
            // stores countryNames[3] in both fields and 3 as the position.
            this.fragment.previousLastName = selected;
            this.fragment.previousFirstName = this.fragment.previousLastName;
            this.fragment.selectedCountryPos = this.selectedPosition;
            this.fragment.previousFirstName = this.fragment.previousLastName;
            // The country name is passed into the myinfo_first_name format string before being
            // shown in the fragment's country text view.
            this.fragment.text_country.setText(StringUtils.format(StringUtils.getString(R.string.myinfo_first_name), this.fragment.previousFirstName));
            new StringBuilder().append("Selected Country ").append(this.fragment.previousFirstName).toString();
        }
        this.dismiss();
    }
}
