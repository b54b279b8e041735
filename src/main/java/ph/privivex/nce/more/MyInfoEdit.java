/*
 * Edits one profile field (first name, last name or email) in a dialog and writes the result back
 * into the MyInfoFragment held by the activity's MoreManager. A caller sets the field name and
 * starting text with setFieldValue before the dialog is shown. onCreateView reads both to choose
 * the input rules, fill the header and prefill the box. Save copies the entered text into the
 * fragment's field and label, sets the static saved flag and closes the dialog. Cancel re-applies
 * the fragment's stored first name and email to their labels. The soft keyboard is forced open on
 * creation and hidden again on save, cancel, pause and stop.
 */
package ph.privivex.nce.more;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class MyInfoEdit extends OptimizedDialogFragment {
    public static final String TAG = null;
    /**
     * Holds the last dialog whose view was built, and is set at the end of onCreateView.
     * getInstance returns null before any dialog has been shown, and keeps returning the latest
     * one after it is dismissed.
     */
    private static MyInfoEdit instance;
    /**
     * This flag is static, so all dialogs share it. In this class it is only ever set to true, on
     * save; nothing here sets it back to false.
     */
    public static boolean saved = false;
    public String extraValue1;
    public String extraValue2;
    public String extraValue3;
    public String extraValue4;
    public String extraValue5;
    public String extraValue6;
    public String fieldName;
    Button cancelButton;
    EditText inputField;
    MyInfoFragment infoFragment;
    private LinearLayout contentLayout;
    TextView headerText;
    Button saveButton;
    /**
     * Holds the text the field opened with; it is never null after setFieldValue. Save replaces it
     * with the trimmed input, and Cancel writes it back into the box.
     */
    public String value;
    private final String emojiPattern = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";
    // Drops digits, emoji and other symbols typed into name fields
    private InputFilter symbolFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            new StringBuilder("source:: ").append(source);
            // matches needs the whole inserted chunk to match a single-character class, so only
            // one-character insertions are tested. Typing '5', '@' or an accented letter is
            // dropped, because each is a digit or falls outside A-Z, a-z, 0-9 and space. A
            // multi-character source such as a paste is kept as it is.
            if (source.toString().matches("\\d") || source.toString().matches("[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]") || source.toString()
                    .matches("[^A-Za-z0-9 ]")) {
                // Returning an empty string discards the inserted text, while returning source
                // unchanged keeps it.
                return "";
            }
            return source;
        }
    };

    /**
     * Every value starts null, so setFieldValue must run before onCreateView; otherwise
     * fieldName.equals and value.length have nothing to work on.
     */
    public MyInfoEdit() {
        this.extraValue1 = null;
        this.extraValue2 = null;
        this.extraValue3 = null;
        this.extraValue4 = null;
        this.extraValue5 = null;
        this.extraValue6 = null;
        this.value = null;
        this.fieldName = null;
    }

    public static MyInfoEdit getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so the window feature is
        // only requested for a real dialog. requestFeature has to happen before the window gets
        // its content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().requestFeature(1);
        }
        View v = inflater.inflate(R.layout.myinfo_edit, container, false);
        // The fragment to update is looked up once here, through the activity singleton's
        // MoreManager.
        this.infoFragment = HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment;
        this.contentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);
        this.headerText = (TextView) v.findViewById(R.id.headerText);
        this.saveButton = (Button) v.findViewById(R.id.saveButton);
        this.cancelButton = (Button) v.findViewById(R.id.edit_cancel_button);
        this.inputField = (EditText) v.findViewById(R.id.inputField);
        InputMethodManager mgr = (InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService("input_method");
        if (mgr != null) {
            // SHOW_FORCED opens the keyboard as soon as the dialog appears.
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        HalfPriceAndroidClientActivity.getInstance().getSystemService("input_method");
        // The email field gets a 40 character cap and the email keyboard. Every other field gets a
        // 20 character cap, symbolFilter and word capitalisation. setFilters replaces the whole
        // filter array, so the second call leaves only the 40 cap in place.
        if (this.fieldName.equals(StringUtils.getString(R.string.unused_myinfo__label_email))) {
            InputFilter[] FilterArray25 = new InputFilter[1];
            FilterArray25[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
            this.inputField.setFilters(FilterArray25);
            InputFilter[] FilterArray26 = new InputFilter[1];
            FilterArray26[0] = new InputFilter.LengthFilter(40);
            this.inputField.setFilters(FilterArray26);
            this.inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            // Filters run in array order, each on the previous one's output, so the 20 character
            // cap is applied before symbolFilter.
            InputFilter[] FilterArray27 = new InputFilter[2];
            FilterArray27[0] = new InputFilter.LengthFilter(20);
            FilterArray27[1] = this.symbolFilter;
            this.inputField.setFilters(FilterArray27);
            this.inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        this.headerText.setText(this.fieldName);
        // The prefill is posted to run after the current pass. The cursor is placed after the last
        // character, which relies on value being non-null, as setFieldValue ensures.
        this.inputField.post(new Runnable() {
            @Override
            public void run() {
                MyInfoEdit.this.inputField.setText(MyInfoEdit.this.value);
                MyInfoEdit.this.inputField.setSelection(MyInfoEdit.this.value.length());
            }
        });
        this.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Gives live feedback for Email only. While the typed address fails
                // Utils.isValidEmail the text takes one colour, and it switches back once the
                // address passes. Other fields ignore changes.
                switch (MyInfoEdit.this.fieldName) {
                    case "Email":
                        if (!Utils.isValidEmail(MyInfoEdit.this.inputField.getText().toString())) {
                            MyInfoEdit.this.inputField.setTextColor(-65536);
                            return;
                        }
                        MyInfoEdit.this.inputField.setTextColor(-16777216);
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String saveString;
                // The trimmed value is what the email check tests. The fragment fields below copy
                // the untrimmed box text.
                MyInfoEdit.this.value = MyInfoEdit.this.inputField.getText().toString().trim();
                switch (MyInfoEdit.this.fieldName) {
                    // For a name, the raw text is stored on the fragment and shown. The shown
                    // label is then rewritten with every match of invalidNameRegex removed, while
                    // firstName itself keeps the unstripped text.
                    case "First Name":
                        if (MyInfoEdit.this.infoFragment != null) {
                            MyInfoEdit.this.infoFragment.firstName = MyInfoEdit.this.inputField.getText().toString();
                            MyInfoEdit.this.infoFragment.text_fname.setText(MyInfoEdit.this.infoFragment.firstName);
                            saveString = MyInfoEdit.this.infoFragment.text_fname.getText().toString().replaceAll(MyInfoEdit.this.infoFragment.invalidNameRegex, "");
                            MyInfoEdit.this.infoFragment.text_fname.setText(saveString);
                            break;
                        }
                        break;
                    // Follows the same steps as First Name, for the last name field and label.
                    case "Last Name":
                        if (MyInfoEdit.this.infoFragment != null) {
                            MyInfoEdit.this.infoFragment.lastName = MyInfoEdit.this.inputField.getText().toString();
                            MyInfoEdit.this.infoFragment.text_lname.setText(MyInfoEdit.this.infoFragment.lastName);
                            saveString = MyInfoEdit.this.infoFragment.text_lname.getText().toString().replaceAll(MyInfoEdit.this.infoFragment.invalidNameRegex, "");
                            MyInfoEdit.this.infoFragment.text_lname.setText(saveString);
                            break;
                        }
                        break;
                    case "Email":
                        // An empty email skips every update but still falls through to close the
                        // dialog, leaving the stored email unchanged.
                        if (MyInfoEdit.this.value != null && !MyInfoEdit.this.value.equals("")) {
                            if (Utils.isValidEmail(MyInfoEdit.this.value) && MyInfoEdit.this.infoFragment != null) {
                                MyInfoEdit.this.infoFragment.email = MyInfoEdit.this.inputField.getText().toString();
                                MyInfoEdit.this.infoFragment.text_email.setText(MyInfoEdit.this.infoFragment.email);
                                break;
                            }
                            // For an invalid address, a toast and the shared error state are
                            // shown. The method then returns without dismissing, so the dialog
                            // stays open for correction.
                            Toast.makeText(MyInfoEdit.this.getContext(), R.string.signup_myinfoview_emailtext_invalidemail, Toast.LENGTH_SHORT).show();
                            Common.resetErrorState();
                            Common.showErrorState(MyInfoEdit.this.getActivity());
                            return;
                        }
                        break;
                }
                // Reached by every case that did not return: names, a valid or empty email, and
                // any other field name, which changes nothing but still closes.
                MyInfoEdit.this.hideKeyboard();
                MyInfoEdit.saved = true;
                MyInfoEdit.this.dismiss();
                System.out.println("++++++++++++ SAVE ++++++++++++++++");
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel never changes value, so putting it back restores the text the dialog
                // opened with. The first name and email labels are then re-set from the fragment's
                // stored values.
                MyInfoEdit.this.inputField.setText(MyInfoEdit.this.value);
                if (MyInfoEdit.this.infoFragment.firstName != null) {
                    MyInfoEdit.this.infoFragment.text_fname.setText(MyInfoEdit.this.infoFragment.firstName);
                }
                if (MyInfoEdit.this.infoFragment.email != null) {
                    MyInfoEdit.this.infoFragment.text_email.setText(MyInfoEdit.this.infoFragment.email);
                }
                MyInfoEdit.this.hideKeyboard();
                MyInfoEdit.this.dismiss();
            }
        });
        instance = this;
        return v;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle bundle) {
        // The dialog is built on the activity singleton with the shared dialog theme. Back press
        // only dismisses, without the label restore that Cancel performs.
        return new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
    }

    /**
     * The keyboard was forced open in onCreateView, so it is also hidden whenever the dialog
     * leaves the foreground, not only from the buttons.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Uses inputField's window token, so this only works after onCreateView has bound inputField.
     */
    public final void hideKeyboard() {
        ((InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService("input_method")).hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
    }

    /**
     * Must be called before the dialog's view is created. A null value becomes an empty string, so
     * the later setText and length calls always get text.
     */
    public final void setFieldValue(String value, String fieldName) {
        String nonNullValue;
        this.fieldName = fieldName;
        if (value == null) {
            nonNullValue = "";
        } else {
            nonNullValue = value;
        }
        this.value = nonNullValue;
    }
}
