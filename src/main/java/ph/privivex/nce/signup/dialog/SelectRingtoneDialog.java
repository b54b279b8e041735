/*
 * Shows a picker whose first entry is a bundled default tone and whose other entries are the
 * device ringtones, in cursor order. When the picker settles, it plays that entry and starts a
 * repeating vibration. Both are stopped when scrolling starts again or the dialog closes. OK saves
 * the chosen index and ringtone URI in the shared settings, hands the ringtone to the owning
 * activity and starts HalfPriceService. Cancel, Back and onStop only stop playback and vibration.
 * A picker index greater than 0 is one ahead of its RingtoneManager cursor row because of the
 * default entry.
 */
package ph.privivex.nce.signup.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import java.util.ArrayList;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.signup.RingtoneActivity;
import ph.privivex.nce.utils.Common;

public class SelectRingtoneDialog extends OptimizedDialog implements View.OnClickListener, NumberPickerView.OnScrollListener, NumberPickerView.OnValueChangeListener {

    private final RingtoneActivity activity;
    private final Vibrator vibrator;
    private Button cancelButton;
    private Button okButton;

    /**
     * The pattern alternates off and on times: start at once, buzz 1000 ms, pause 200 ms, buzz
     * 1000 ms, pause 200 ms. startVibration passes repeat index 0, so the pattern loops until
     * cancel().
     */
    private static final long[] vibratePattern = {0, 1000, 200, 1000, 200};

    /**
     * Created in onCreate and set to null by onBackPressed and onStop, which is why the scroll and
     * back handlers check it for null.
     */
    private RingtoneManager ringtoneManager;
    private ArrayList<String> ringtoneTitles;

    private NumberPickerView picker;
    /**
     * Picker value read on OK: 0 is the bundled default, and n > 0 is cursor row n - 1.
     */
    private int selectedPosition;

    /**
     * Holds the ringtone being previewed or chosen. Each close path stops it so a preview does not
     * keep sounding after the dialog goes away.
     */
    private Ringtone currentRingtone;

    /**
     * Kept so onValueChange can re-apply the same display values.
     */
    private String[] titleArray;

    public SelectRingtoneDialog(final RingtoneActivity activity, final Ringtone selectedRingtone) {
        super(activity, Common.getDialogTheme());
        this.activity = activity;
        currentRingtone = selectedRingtone;
        //get vibrator service
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    @TargetApi(14)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_ringtone_dialog);
        getWindow().setDimAmount(0.3f);

        // Set to Desired
        int desiredWidth = Utils.dpToPx(268);
        // Width is fixed at 268 dp converted to pixels, and height follows the content.
        getWindow().setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        picker = (NumberPickerView) findViewById(R.id.c_numberPickerLoadAmount2);
        picker.setPadding(25,25,25,25);

        picker.setDividerColor(Common.getSettings().getThemeColor());
        picker.setSelectedTextColor(Common.getSettings().getThemeColor());

        cancelButton = (Button) findViewById(R.id.c_btnCancel);
        okButton = (Button) findViewById(R.id.c_btnOk);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        picker.setOnScrollListener(this);
        picker.setOnValueChangedListener(this);

        ringtoneManager = new RingtoneManager(activity);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        // With this flag set, fetching a new ringtone stops the one fetched before, and
        // stopPreviousRingtone() can end a preview.
        ringtoneManager.setStopPreviousRingtone(true);

        ringtoneTitles = new ArrayList<>();

        loadRingtones();
    }

    private void loadRingtones() {
        // The default label takes index 0 ahead of the device titles, which creates the minus-one
        // mapping used in onClick and onScrollStateChange.
        ringtoneTitles.add(getContext().getString(R.string.nce_settings_half_price_default_ringtone));

        final Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // Column 1 of a RingtoneManager cursor is its title column.
                ringtoneTitles.add(cursor.getString(1));

                cursor.moveToNext();
            }
        }

        titleArray = ringtoneTitles.toArray(new String[ringtoneTitles.size()]);

        picker.refreshByNewDisplayedValues(titleArray);
        // Restores the index saved by an earlier OK. It is a picker index, so 0 selects the
        // default entry.
        picker.setValue(Common.getSettings().getRingtoneIndex());

    }

    @Override
    public void onClick(final View v) {
        // Cancel saves nothing and falls through to the shared cleanup below.
        if (v==cancelButton) {

        } else if (v == okButton) {

            selectedPosition = picker.getValue();
            Common.getSettings().setRingtoneIndex(selectedPosition);

            // Example: picker value 3 saves the ringtone and URI of cursor row 2.
            if(selectedPosition > 0) {
                currentRingtone = ringtoneManager.getRingtone(selectedPosition - 1);
                Common.getSettings().setRingtoneUri(ringtoneManager.getRingtoneUri(selectedPosition - 1));
            } else if(selectedPosition == 0) {

                // The default entry saves a URI to the bundled raw resource instead of a manager
                // row, and currentRingtone is left unchanged.
                Common.getSettings().setRingtoneUri(Uri.parse("android.resource://ph.privivex.nce/"+R.raw.halfpricedialertoneringtone));
            } else if(currentRingtone != null) {
                currentRingtone.stop();
                currentRingtone = null;
            }

            // try to put selected ringtone to halfpriceservice.
            activity.currentRingtone = currentRingtone;
            // The service is started only after the settings are written. Any exception from
            // starting it is printed, and the dialog still closes.
            Intent serviceIntent = new Intent(activity, HalfPriceService.class);
            try {
                // From Android 8.0, startForegroundService is used while the app is in the
                // background, and plain startService otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(NceAppSettings.Core.isInBackground()) {
                        VoopeeApplication.getAppContext().startForegroundService(serviceIntent);
                    } else {
                        VoopeeApplication.getAppContext().startService(serviceIntent);
                    }
                } else {
                    VoopeeApplication.getAppContext().startService(serviceIntent);
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }


        // vibrator cancel
        if(currentRingtone != null) {
            // Shared cleanup for both buttons. The activity already holds its own reference, so
            // clearing this field does not clear the activity's.
            currentRingtone.stop();
        }
        ringtoneManager.stopPreviousRingtone();
        ringtoneManager.setStopPreviousRingtone(true);
        vibrator.cancel();
        currentRingtone = null;
        dismiss();
    }

    private void startVibration() {
        // Any running pattern is cancelled before the loop starts again from the beginning.
        vibrator.cancel();
        vibrator.vibrate(vibratePattern, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (currentRingtone != null) {
            currentRingtone.stop();
        }
        // ringtone manager ayusin na din.
        if(ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
            ringtoneManager.setStopPreviousRingtone(true);
        }
        vibrator.cancel();
        // After Back the manager is gone, so later scroll callbacks skip every manager step.
        ringtoneManager = null;
        currentRingtone = null;
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(currentRingtone != null) {
            currentRingtone.stop();
            currentRingtone = null;
        }
        // ringtone manager ayusin na din.
        if(ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
            ringtoneManager.setStopPreviousRingtone(true);
            ringtoneManager = null;
        }
        vibrator.cancel();
    }

    @Override
    public final void onScrollStateChange(NumberPickerView picker, int scrollState) {
        // Only state 0 plays a preview of the entry the picker settled on. Any other state cancels
        // vibration only.
        if(scrollState == 0) {

            if (currentRingtone != null) {
                currentRingtone.stop();
            }

            // ringtone manager ayusin na din.
            if(ringtoneManager != null) {
                ringtoneManager.stopPreviousRingtone();
                ringtoneManager.setStopPreviousRingtone(true);
            }

            // Entry 0 plays the bundled raw tone through a static lookup. It does not need the
            // manager, so it still runs after the manager has been nulled.
            if(picker.getValue() == 0) {

                final Uri uri = Uri.parse("android.resource://ph.privivex.nce/"+R.raw.halfpricedialertoneringtone);
                currentRingtone = RingtoneManager.getRingtone(activity, uri);
                currentRingtone.play();

                startVibration();

            } else if(ringtoneManager != null) {

                // Other entries map to cursor row value - 1. A null ringtone is skipped, but the
                // vibration still starts.
                currentRingtone = ringtoneManager.getRingtone(picker.getValue() - 1);
                if (currentRingtone != null) {
                    currentRingtone.play();
                }

                startVibration();
            }

        } else {
            // vibrator cancel
            vibrator.cancel();
        }
    }

    @Override
    public final void onValueChange(NumberPickerView picker, int value) {
        // Re-applies the stored titles and the new value on every change so the picker shows the
        // titleArray list.
        this.picker.refreshByNewDisplayedValues(titleArray);
        this.picker.setValue(value);
    }
}
