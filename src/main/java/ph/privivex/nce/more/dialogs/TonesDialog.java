/*
 * Lets the user pick an incoming-call, SMS or speed-chat tone from a scrolling picker, plays a
 * preview when scrolling stops, and saves the chosen picker index through Common. The constructor
 * stores the tone kind. onCreate builds the views, creates a RingtoneManager, fills the picker
 * from that manager's cursor for the chosen kind and selects the saved index. onScrollStateChange
 * plays the entry under the selector. onClick, onBackPressed and onStop stop playback and
 * vibration and null the static ringtone and ringtoneManager. For call ringtones, picker index 0
 * is an extra bundled tone, so every system tone sits one index higher than its cursor row.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import java.util.ArrayList;

import ph.privivex.commons.util.system.VibrationUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.utils.Common;

public class TonesDialog extends OptimizedDialog implements View.OnClickListener,
        NumberPickerView.OnScrollListener, NumberPickerView.OnValueChangeListener,
        NumberPickerView.OnValueChangeListenerInScrolling {
    /**
     * Static, so every instance shares it. It is created in onCreate and set to null when the
     * dialog closes, which is why later callbacks check it for null.
     */
    public static RingtoneManager ringtoneManager;
    /**
     * Static. Holds the tone now previewing; it is stopped and replaced on each new preview and
     * cleared on close.
     */
    public static Ringtone ringtone;
    private NumberPickerView picker;
    private Button confirmButton, cancelButton;
    /**
     * Titles given to the picker; a picker value is an index into this list.
     */
    private ArrayList<String> toneNames;
    /**
     * Stays -1 until the confirm button copies the picker value into it.
     */
    private int selectedPosition = -1;
    private AudioManager audioManager;
    /**
     * Only "ringtone", "smsTone" and "speedchatTone" load a list; any other value leaves the
     * picker empty. onStop sets it to null, which makes onScrollStateChange skip playback.
     */
    private String toneType;
    private HalfPriceAndroidClientActivity activity;


    /**
     * The same activity is used as the dialog's parent and later for RingtoneManager, playback and
     * vibration.
     */
    public TonesDialog(HalfPriceAndroidClientActivity context, String ringToneType) {
        super(context, Common.getDialogTheme());
        this.activity = context;
        toneType = ringToneType;
    }

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tones_layout);
        getWindow().setDimAmount(0.3f);


        // Fixed width of 268 dp converted to pixels; the height wraps the content.
        int width = Utils.dpToPx(268);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        audioManager = (AudioManager) VoopeeApplication.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);

        toneNames = new ArrayList<String>();

        confirmButton = (Button) this.findViewById(R.id.yesButton_BTN);
        cancelButton = (Button) this.findViewById(R.id.cancelButton_BTN);

        picker = (NumberPickerView) this.findViewById(R.id.picker);
        picker.setDividerColor(Common.getInstance().getThemeColor());
        picker.setSelectedTextColor(Common.getInstance().getThemeColor());
        picker.setPadding(25, 25, 25, 25);
        picker.setOnValueChangeListenerInScrolling(this);
        picker.setOnValueChangedListener(this);
        picker.setOnScrollListener(this);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        // Must be created before the load methods below, which set its type and read its cursor.
        ringtoneManager = new RingtoneManager(activity);

        if (toneType.equals("ringtone")) {
            loadRingtoneList();
        } else if (toneType.equals("smsTone")) {
            loadSmsTones();
        } else if (toneType.equals("speedchatTone")) {
            loadSpeedchatTones();
        }

    }

    /**
     * Builds the call-ringtone list: the bundled tone at index 0, then one title per row of the
     * system ringtone cursor, so cursor row n appears at picker index n+1. Example: with 3 system
     * ringtones the picker shows 4 entries, and index 2 means cursor row 1.
     */
    private void loadRingtoneList() {

        toneNames.add("Voopee Ringtone");
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE); //The number indicates which kind of sounds you want

        // Stops any tone this manager already started, and makes the manager stop the previous
        // tone each time it hands out a new one.
        ringtoneManager.stopPreviousRingtone();
        ringtoneManager.setStopPreviousRingtone(true);

        Cursor cursor = ringtoneManager.getCursor(); //Here you'll have the sound list

        // A null or empty cursor leaves only the bundled entry in the list.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                toneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                cursor.moveToNext();
            }
        }

        String[] finalToneNames = toneNames.toArray(new String[toneNames.size()]);
        picker.refreshByNewDisplayedValues(finalToneNames);

        log("Fetching Position :: " + Common.getInstance().getRingtonePosition());

        // Selects the last confirmed index as the starting value.
        picker.setValue(Common.getInstance().getRingtonePosition());

    }

    /**
     * Works like loadRingtoneList but reads notification sounds and adds no extra first entry, so
     * the picker index equals the cursor row.
     */
    private void loadSmsTones() {

        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION); //The number indicates which kind of sounds you want

        ringtoneManager.stopPreviousRingtone();
        ringtoneManager.setStopPreviousRingtone(true);

        Cursor cursor = ringtoneManager.getCursor(); //Here you'll have the sound list

        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                toneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                cursor.moveToNext();
            }
        }

        String[] finalToneNames = toneNames.toArray(new String[toneNames.size()]);
        picker.refreshByNewDisplayedValues(finalToneNames);

        // -1 means nothing has been saved yet, so the first notification sound is selected.
        if (Common.getInstance().getSmsTonePosition() == -1) {
            picker.setValue(0);
        } else {
            picker.setValue(Common.getInstance().getSmsTonePosition());
        }
    }

    /**
     * Same as loadSmsTones, except the starting index comes from the speed-chat setting; both
     * lists show the same notification sounds.
     */
    private void loadSpeedchatTones() {
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION); //The number indicates which kind of sounds you want

        ringtoneManager.stopPreviousRingtone();
        ringtoneManager.setStopPreviousRingtone(true);

        Cursor cursor = ringtoneManager.getCursor(); //Here you'll have the sound list

        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                toneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                cursor.moveToNext();
            }
        }

        String[] finalToneNames = toneNames.toArray(new String[toneNames.size()]);
        picker.refreshByNewDisplayedValues(finalToneNames);

        if (Common.getInstance().getSpeedchatTonePosition() == -1) {
            picker.setValue(0);
        } else {
            picker.setValue(Common.getInstance().getSpeedchatTonePosition());
        }
    }

    /**
     * Runs when the dialog stops, however it was closed. Nulling toneType first keeps a late
     * scroll callback from starting a new preview.
     */
    @Override
    protected void onStop() {
        super.onStop();
        toneType = null;
        System.out.println("    pasok    ");
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }

        if (ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
            ringtoneManager.setStopPreviousRingtone(true);
            // Closes the cursor that the load method opened to read the titles.
            if (ringtoneManager.getCursor() != null) {
                ringtoneManager.getCursor().close();
            }
            // Cleared so the next dialog builds its own manager in onCreate.
            ringtoneManager = null;
        }

        VibrationUtils.cancel();
    }

    /**
     * Confirm saves the picker index for the current tone kind. Both buttons then stop the preview
     * and vibration, clear the statics and dismiss.
     */
    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            selectedPosition = picker.getValue();
            if (toneType.equals("ringtone")) {
                log("Tone ::::  " + toneType + " ----  " + selectedPosition);
                Common.getInstance().setRingtonePosition(selectedPosition);
                log("Saving Position :: " + selectedPosition);
                // Only call ringtones also store a URI. Index 0 maps to the bundled raw resource;
                // any other index n maps to system ringtone n-1. Example: index 3 stores
                // getRingtoneUri(2). SMS and speed-chat tones store only the index.
                if (selectedPosition == 0) {
                    Uri voopeeUri = Uri.parse("android.resource://" + "ph.privivex.nce" + "/" + R.raw.voopee_tone);
                    Common.getInstance().setRingtoneUri(voopeeUri);
                } else {
                    int position = selectedPosition;
                    if (selectedPosition != 0) {
                        position = selectedPosition - 1;
                    }
                    Common.getInstance().setRingtoneUri(ringtoneManager.getRingtoneUri(position));
                }
            } else if (toneType.equals("smsTone")) {
                Common.getInstance().setSmsTonePosition(selectedPosition);
            } else if (toneType.equals("speedchatTone")) {
                Common.getInstance().setSpeedchatTonePosition(selectedPosition);
            }
        }

        // Stops the current preview before the static fields are cleared below.
        if (ringtone != null) {
            ringtone.stop();
            ringtoneManager.stopPreviousRingtone();
            ringtoneManager.setStopPreviousRingtone(true);
        }
        VibrationUtils.cancel();
        ringtone = null;
        // With both statics null, the onStop that follows dismiss has nothing left to stop or
        // close.
        ringtoneManager = null;
        this.dismiss();
    }

    /**
     * Same cleanup as onStop, done before dismissing: stop the preview, close the manager's
     * cursor, drop both statics and cancel vibration.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (ringtone != null) {
            ringtone.stop();
        }

        ringtone = null;

        if (ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
            ringtoneManager.setStopPreviousRingtone(true);
            if (ringtoneManager.getCursor() != null) {
                ringtoneManager.getCursor().close();
            }
        }

        ringtoneManager = null;

        VibrationUtils.cancel();
        this.dismiss();
    }

    /**
     * Adds a vibration to the preview only when the ringer is in vibrate mode.
     */
    private void vibrateIfVibrateMode() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            VibrationUtils.vibrate(activity, VibrationUtils.DEFAULT_PATTERN);
    }


    /**
     * Passes the current names to the picker again, then sets the new value.
     */
    @Override
    public final void onValueChange(NumberPickerView picker,
                        int newVal) {
        // Builds the array from toneNames on each change, so the picker keeps showing the titles
        // loaded in onCreate.
        String[] finalToneNames = toneNames.toArray(new String[toneNames.size()]);
        picker.refreshByNewDisplayedValues(finalToneNames);
        picker.setValue(newVal);
    }

    /**
     * Any scroll state other than idle stops the current preview and vibration. Idle plays the
     * entry under the selector, using the same index mapping as onClick: for call ringtones index
     * 0 is the bundled resource and index n is system tone n-1; for the notification kinds index n
     * is cursor row n.
     */
    @Override
    public final void onScrollStateChange(NumberPickerView picker, int scrollState) {

        // 0 is the idle scroll state
        if (scrollState == 0) {
            // toneType is null after onStop, so an idle event that arrives after close plays
            // nothing.
            if (toneType != null) {

                if (ringtone != null) {
                    ringtone.stop();
                    ringtoneManager.stopPreviousRingtone();
                    ringtoneManager.setStopPreviousRingtone(true);
                }
                if (toneType.equals("ringtone")) {
                    if (picker.getValue() == 0) {
                        Uri uri = Uri.parse("android.resource://" + "ph.privivex.nce" + "/" + R.raw.voopee_tone);
                        // Uses the static RingtoneManager.getRingtone with a URI, because the
                        // bundled resource is not a row in the manager's cursor.
                        ringtone = RingtoneManager.getRingtone(activity, uri);
                        ringtone.play();
                        vibrateIfVibrateMode();
                    } else {
                        // ringtoneManager is null once the dialog has closed; this check guards
                        // the getRingtone call.
                        if (ringtoneManager != null) {
                            ringtone = ringtoneManager.getRingtone(picker.getValue() - 1);
                            if (ringtone != null) {
                                ringtone.play();
                            }
                            vibrateIfVibrateMode();
                        }
                    }
                } else {
                    if (ringtoneManager != null) {
                        ringtone = ringtoneManager.getRingtone(picker.getValue());
                        if (ringtone != null) {
                            ringtone.play();
                        }
                        vibrateIfVibrateMode();
                    }
                }
            }
        } else {
            if (ringtone != null) {
                ringtone.stop();
                ringtoneManager.stopPreviousRingtone();
                ringtoneManager.setStopPreviousRingtone(true);
            }
            VibrationUtils.cancel();
        }
    }

    /**
     * No-op; calls to it have no effect.
     */
    private void log(String tag) {
        // logging is disabled
    }
}
