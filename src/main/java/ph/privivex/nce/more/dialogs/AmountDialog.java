/*
 * Shows a dialog with an on-screen numeric keypad for entering a money amount, split into a
 * whole-number field and a cents field. Digit keys insert at the cursor of whichever field
 * focusedField names, backspace sends a delete key event to that field, and a switch key moves
 * between the two fields. After most clicks updateAmount rebuilds the amount from both fields,
 * turns the text red when it exceeds maxAmount rounded to two places, and enables OK only for a
 * nonzero amount. OK passes the amount to TransferView's instance and dismisses. onCreateView
 * reads wholePart, centsPart and maxAmount, so they need to be set before the view is created.
 */
package ph.privivex.nce.more.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.customviews.RobotoLightEditText;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class AmountDialog extends OptimizedDialogFragment implements View.OnClickListener,
        View.OnFocusChangeListener {
    /**
     * Set at the end of onCreateView, so it holds the most recently created dialog. Cleared when
     * that dialog is destroyed.
     */
    private static AmountDialog instance;

    /**
     * One shared ACTION_DOWN delete event, reused for every backspace press and dispatched to the
     * field named by focusedField, as a hardware delete key would be.
     */
    private static final KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DEL);

    /**
     * Hold the text placed in the fields when the view is created; updateAmount overwrites them
     * with the current field text, using "0" for an empty field.
     */
    public String wholePart;
    public String centsPart;

    /**
     * Last value computed by updateAmount; the OK button hands this value to TransferView.
     */
    private double amount;

    private TextView key1;
    private TextView key2;
    private TextView key3;
    private TextView key4;
    private TextView key5;
    private TextView key6;
    private TextView key7;
    private TextView key8;
    private TextView key9;
    private TextView key0;
    private TextView amountText;

    private LinearLayout backspaceKey;
    private LinearLayout switchFieldKey;

    EditText wholeInput;
    EditText centsInput;
    private Button okButton;
    private Button cancelButton;
    /**
     * Holds wholeField or centsField to say where digits and backspace go. onFocusChange and the
     * switch key keep it in step; it is not read back from the views' real focus.
     */
    private int focusedField;
    /**
     * Identifiers of the input fields (whole or cents)
     */
    private int wholeField = 0;
    private int centsField = 1;

    /**
     * Upper limit for the amount, shown in amountText; a value of zero or less is reset to 0.0 in
     * onCreateView.
     */
    public double maxAmount;

    /**
     * Cleared at the start of each click and set only by the ten digit keys.
     */
    private CharSequence pressedDigit;
    /**
     * True from onAttach, onCreateView or onStart until onStop, onDismiss or onDestroy sets it
     * false.
     */
    public boolean active = false;

    /**
     * Returns null before any dialog has created its view and after that dialog's onDestroy.
     */
    public static AmountDialog getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // getDialog can be null when the fragment is not shown as a dialog, and the no-title
        // feature has to be requested before the content is added.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.custom_numpad, container, false);
        active = true;
        key1 = (TextView) view.findViewById(R.id.key1);
        key2 = (TextView) view.findViewById(R.id.key2);
        key3 = (TextView) view.findViewById(R.id.key3);
        key4 = (TextView) view.findViewById(R.id.key4);
        key5 = (TextView) view.findViewById(R.id.key5);
        key6 = (TextView) view.findViewById(R.id.key6);
        key7 = (TextView) view.findViewById(R.id.key7);
        key8 = (TextView) view.findViewById(R.id.key8);
        key9 = (TextView) view.findViewById(R.id.key9);
        key0 = (TextView) view.findViewById(R.id.key0);
        backspaceKey = (LinearLayout) view.findViewById(R.id.keypad_backspace_container);
        switchFieldKey= (LinearLayout) view.findViewById(R.id.switchFieldKey);
        amountText = (TextView) view.findViewById(R.id.number_pad_amount);
        wholeInput = (RobotoLightEditText) view.findViewById(R.id.ips_account_field_whole);
        centsInput = (RobotoLightEditText) view.findViewById(R.id.ips_account_field_cents);
        okButton = (Button) view.findViewById(R.id.ok_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);

        // A limit of zero or less is shown as 0.00 in red, so no amount can fit under it.
        if (maxAmount <= 0) {
            maxAmount = 0.0;
            amountText.setTextColor(Color.RED);
        } else {
            amountText.setTextColor(Color.BLACK);
        }
        // Locale.ENGLISH keeps a dot as the decimal separator; for example, a maxAmount of 1234.5
        // shows as "RM 1234.50" followed by the asterisk string.
        amountText.setText("RM" + " " + String.format( Locale.ENGLISH, "%.2f", maxAmount)
                + StringUtils.getString(R.string.asterisk));

        // Posting waits until the field is attached. The soft keyboard is shown only when the
        // input method is not already accepting text.
        wholeInput.post(new Runnable() {
            @Override
            public void run() {
                // If a virtual keyboard is attached into the device, show it here.
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isAcceptingText()) {
                    imm.showSoftInput(wholeInput, 0);
                }
            }
        });
        wholeInput.requestFocus();

        focusedField = wholeField;
        // TYPE_NULL tells the input method that the fields are not editable text, so entry goes
        // through the on-screen keys. The cursor stays visible to show where digits will go.
        wholeInput.setInputType(InputType.TYPE_NULL);
        wholeInput.setCursorVisible(true);
        centsInput.setInputType(InputType.TYPE_NULL);
        centsInput.setCursorVisible(true);
        // A null wholePart or centsPart leaves the field empty, which updateAmount later treats as
        // "0".
        wholeInput.setText(wholePart);
        centsInput.setText(centsPart);
        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        key0.setOnClickListener(this);
        backspaceKey.setOnClickListener(this);
        switchFieldKey.setOnClickListener(this);
        amountText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        centsInput.setOnFocusChangeListener(this);
        wholeInput.setOnFocusChangeListener(this);

        // Each key gets its own drawable from a separate call. For a theme outside 0–5,
        // getKeyBackground returns null and the key ends up with no background.
        key1.setBackgroundDrawable(getKeyBackground());
        key2.setBackgroundDrawable(getKeyBackground());
        key3.setBackgroundDrawable(getKeyBackground());
        key4.setBackgroundDrawable(getKeyBackground());
        key5.setBackgroundDrawable(getKeyBackground());
        key6.setBackgroundDrawable(getKeyBackground());
        key7.setBackgroundDrawable(getKeyBackground());
        key8.setBackgroundDrawable(getKeyBackground());
        key9.setBackgroundDrawable(getKeyBackground());
        key0.setBackgroundDrawable(getKeyBackground());
        backspaceKey.setBackgroundDrawable(getKeyBackground());
        switchFieldKey.setBackgroundDrawable(getKeyBackground());

        // Set only after the view is fully wired, so getInstance never exposes a half-built
        // dialog.
        instance = this;
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        Dialog dialog = getDialog();
        if (dialog != null) {
            Context context = VoopeeApplication.getAppContext();
            int height = context.getResources().getDisplayMetrics().heightPixels;

            int width = WindowManager.LayoutParams.MATCH_PARENT;

            // The window fills the width, and its height is the screen height minus 122dp.
            height = height - Utils.dpToPx(122);
            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dialog.getWindow().setDimAmount(0.3f);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only wholeInput's focus changes act. Gaining focus selects the whole field; losing it
        // moves focus and focusedField to cents. Events from centsInput fall through with no
        // effect.
        if (view == wholeInput) {
            if (hasFocus) {
                wholeInput.requestFocus();
                focusedField = wholeField;
            } else {
                centsInput.requestFocus();
                focusedField = centsField;
               
            }
        }
    }

    @Override
    public void onClick(View view) {
        pressedDigit = null;
        if (view == key1) {
            pressedDigit = "1";
        } else if (view == key2) {
            pressedDigit = "2";
        }else if (view == key3) {
            pressedDigit = "3";
        }else if (view == key4) {
            pressedDigit = "4";
        }else if (view == key5) {
            pressedDigit = "5";
        }else if (view == key6) {
            pressedDigit = "6";
        }else if (view == key7) {
            pressedDigit = "7";
        }else if (view == key8) {
            pressedDigit = "8";
        }else if (view == key9) {
            pressedDigit = "9";
        }else if (view == key0) {
            pressedDigit = "0";
        }else if (view == okButton) {
            // Uses the amount from the last updateAmount call, and relies on
            // TransferView.getInstance() returning a live view.
            TransferView.getInstance().setAmount(amount);
            dismiss();
        } else if (view == cancelButton) {
            dismiss();
        } else if (view == backspaceKey) {
            if (focusedField == wholeField) {
                wholeInput.dispatchKeyEvent(deleteKeyEvent);
            } else {
                centsInput.dispatchKeyEvent(deleteKeyEvent);
            }
        }else if (view == switchFieldKey){
            if (focusedField == wholeField){
                centsInput.requestFocus();
                focusedField = centsField;
                // Collapses any selection to its end, so the next digit is inserted at that point
                // in the newly focused field.
                centsInput.setSelection(centsInput.getSelectionEnd());
            } else{
                wholeInput.requestFocus();
                focusedField = wholeField;
                wholeInput.setSelection(wholeInput.getSelectionEnd());
            }
        }
        if (pressedDigit != null) {
            if (focusedField == wholeField) {
                // Digits go in at the cursor, not at the end; for example, whole "12" with the
                // cursor after "1" becomes "152" when 5 is pressed.
                wholeInput.getEditableText().insert(wholeInput.getSelectionEnd(), pressedDigit);
            } else {
                centsInput.getEditableText().insert(centsInput.getSelectionEnd(), pressedDigit);
            }
        }

        // Recomputes after digit, backspace and amountText clicks. OK and cancel close the dialog,
        // and the switch key leaves the text unchanged.
        if (view != cancelButton && view != okButton && view != switchFieldKey &&
            view != wholeInput && view != centsInput) {
            updateAmount();
        }
    }

    public final void updateAmount(){
        wholePart = wholeInput.getText().toString().equals("") ? "0" : wholeInput.getText().toString();
        centsPart = centsInput.getText().toString().equals("") ? "0" : centsInput.getText().toString();

        // The two parts are joined with a dot before parsing: whole "12" with cents "5" gives
        // 12.5, that is 12.50, while cents "05" gives 12.05.
        amount = Double.valueOf(wholePart + "." + centsPart);
        // The limit is first rounded to two decimals through formatting; for example, a maxAmount
        // of 99.999 becomes 100.00, so an entry of 100.00 stays black.
        if (amount > Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", maxAmount))) {
            amountText.setTextColor(Color.RED);
            wholeInput.setTextColor(Color.RED);
            centsInput.setTextColor(Color.RED);
        } else {
            amountText.setTextColor(Color.BLACK);
            wholeInput.setTextColor(Color.BLACK);
            centsInput.setTextColor(Color.BLACK);
        }
        // Empty or all-zero fields such as "0" and "00" give 0.0 and disable OK. An amount over
        // the limit still enables it and is only coloured red.
        if (amount == 0.00){
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        active = true;
    }

    /**
     * Returns the grey key drawable for themes 0 to 5 and null for any other theme; it needs an
     * attached activity for getActivity().
     */
    private Drawable getKeyBackground() {
        Drawable drawable = null;
        switch (Common.getInstance().getSelectedTheme()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                drawable = getActivity().getResources().getDrawable(R.drawable.number_pad_keybg_grey);
                break;
            default:
                break;
        }
        return drawable;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        // Clears the static only if it still points to this dialog, so destroying an older dialog
        // does not erase a newer one's reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
