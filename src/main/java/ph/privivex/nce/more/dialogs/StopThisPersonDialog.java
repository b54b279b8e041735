/*
 * Lets the user add or update a blocked number. Two auto-complete fields fed by a contacts adapter
 * fill in the name and number, and a switch picks the block state. Save checks for a non-blank
 * number and for network plus a connected SIP state, then sends the block request to
 * HalfPriceService. It then updates the StopThisPersonTable row whose _id equals contactId, or
 * adds a new row, and refreshes the list through MoreManager. The fields start with no input type
 * and become text and phone fields once touched.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.stopthisperson.adapters.ContactsFilterAdapter_;

public class StopThisPersonDialog extends OptimizedDialog implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    public AutoCompleteTextView nameField, numberField;
    private SwitchCompat blockSwitch;
    private Button saveButton, cancelButton;
    private ContactsFilterAdapter_ contactsAdapter;
    private MoreManager moreManager;
    /**
     * Only an initialState of "On" checks the switch; any other value, or none, leaves it off.
     */
    private String initialName, initialNumber, initialState;
    /**
     * _id of the table row to update on save; when it is null or not found among the rows, save
     * adds a new row instead.
     */
    private String contactId;

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_stop_this_person);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setDimAmount(0.3f);

        nameField = (AutoCompleteTextView) findViewById(R.id.nameField);
        numberField = (AutoCompleteTextView) findViewById(R.id.numberField);
        blockSwitch = (SwitchCompat) findViewById(R.id.blockSwitch);
        saveButton = (Button) findViewById(R.id.confirmButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        // With TYPE_NULL the soft keyboard is not opened for these fields until onTouch gives them
        // real input types.
        nameField.setInputType(InputType.TYPE_NULL);
        numberField.setInputType(InputType.TYPE_NULL);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        nameField.setOnItemClickListener(this);
        numberField.setOnItemClickListener(this);

        nameField.setOnTouchListener(this);
        numberField.setOnTouchListener(this);

        // initialName and initialNumber prefill the fields; null leaves them empty.
        nameField.setText(initialName);
        numberField.setText(initialNumber);

        if ("On".equals(initialState)) {
            blockSwitch.setChecked(true);
        } else {
            blockSwitch.setChecked(false);
        }

        // One adapter is shared by both fields and is created only once per dialog instance.
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsFilterAdapter_(StopThisPersonDialog.this, true);
        }
        nameField.setAdapter(contactsAdapter);
        numberField.setAdapter(contactsAdapter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so that, after the input types change, the field still handles the touch
        // normally, for example by taking focus.
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            SipManager.getInstance().getHalfPriceService();
            final SipManagerState sipState = HalfPriceService.getSipState();
            // Online means both a network connection and a connected SIP state; if either is
            // missing, nothing is sent or stored.
            boolean isOnline = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isSipConnected(sipState);

            // Only a blank number is rejected here; the untrimmed text is what gets sent and
            // stored.
            if (!numberField.getText().toString().trim().equals("")) {
                new StringBuilder("service.getState() -> ").append(HalfPriceService.getSipState());
                if (isOnline) {
                    String blockState;
                    if (blockSwitch.isChecked()) {
                        blockState = "On";
                    } else {
                        blockState = "Off";
                    }

                    // The block request goes to the service before the local table is touched. The
                    // switch maps to "On" or "Off", which Constants.toStateValue converts.
                    HalfPriceService.blockCaller(new BlockCallerModel(Constants.toStateValue(blockState),
                            numberField.getText().toString()));

                    // Scans every row for contactId; a match updates that row, refreshes the list,
                    // closes the dialog and returns early.
                    Cursor mCursor = StopThisPersonTable.getStopThisPersons();

                    if (mCursor != null) {
                        try {
                            if (mCursor.moveToFirst()) {
                                int mCursorLength = mCursor.getCount();
                                for (int i = 0; i < mCursorLength; i++) {
                                    String id = mCursor.getString(mCursor.getColumnIndex("_id"));
                                    // The first row whose _id matches contactId is updated in
                                    // place; with no contactId no row matches.
                                    if (contactId != null && contactId.equals(id)) {
                                        System.out.println(contactId + "--- CLICKED ID ");
                                        System.out.println(id + "--- GET ID ");
                                        try {
                                            StopThisPersonTable.updateStopThisPerson(nameField.getText().toString(),
                                                    numberField.getText().toString(), blockState);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        new StringBuilder("service.getState() -> ").append(HalfPriceService.getSipState());
                                        moreManager.showStopThisPerson();
                                        dismiss();
                                        return;
                                    }
                                    mCursor.moveToNext();
                                }
                            }
                        } finally {
                            // Runs on the early return as well, so the cursor is closed on both
                            // the update and the add paths.
                            if (mCursor != null) {
                                mCursor.close();
                            }
                        }
                    }

                    // Reached when no row matched; the last two columns are stored as empty
                    // strings.
                    StopThisPersonTable.addStopThisPerson(nameField.getText().toString(),
                            numberField.getText().toString(), blockState, "", "");

                    moreManager.showStopThisPerson();
                    dismiss();
                } else {
                    // The dialog stays open here, so the user can retry once online.
                    SnackBarManager.showSnackBar(saveButton, R.string.voopeeConnectionRequired);
                }
            } else {
                SnackBarManager.showSnackBar(saveButton, R.string.invalidPhoneNumber);
            }
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each suggestion is a string of NUL-separated fields, where field 0 is the name and field
        // 4 the number, as in "name\0a\0b\0c\0number". A suggestion with fewer than five fields
        // makes split(...)[4] throw.
        String selection = (String) parent.getItemAtPosition(position);
        String blockPersonName = selection.split("\0")[0];
        String blockPersonNumber = selection.split("\0")[4];

        // The adapters are detached while the text is set, so setting the text starts no new
        // filtering or dropdown; they are reattached afterwards.
        nameField.setAdapter(null);
        numberField.setAdapter(null);
        nameField.setText(blockPersonName);
        numberField.setText(blockPersonNumber);
        nameField.dismissDropDown();
        numberField.dismissDropDown();
        nameField.setAdapter(contactsAdapter);
        numberField.setAdapter(contactsAdapter);
    }

    /**
     * Passes no context to the superclass and takes moreManager from the activity singleton.
     */
    protected StopThisPersonDialog() {
        super(null);
        moreManager = HalfPriceAndroidClientActivity.getInstance().moreManager;
    }
}
