/*
 * Shows a scrolling picker of countries and, when the user confirms, saves the chosen country as a
 * country exception. The picker is built from three parallel string-array resources: country
 * names, codes and prefixes. On confirm, the code checks the connection state and network
 * availability, then looks the country code up in CountryExceptionsTable. If a row already exists,
 * a "country exists" snackbar is shown. Otherwise the country is inserted and a background thread
 * sends six disabled abroad-exception settings for that code to the service. Stopping the dialog
 * tells the minimize manager to show its next abroad step.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import java.util.ArrayList;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.minimize.CountryExceptionModel;
import ph.privivex.nce.more.minimize.IncomingCallAbroadException;
import ph.privivex.nce.more.minimize.IncomingMMSAbroadException;
import ph.privivex.nce.more.minimize.IncomingSMSAbroadException;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

/**
 * Index i means the same country in names, codes, prefixes, exceptionModels and the picker row,
 * and onClick relies on this.
 */
public class MinimizeSelectCountryDialog extends OptimizedDialog implements View.OnClickListener {
    private Button confirmButton;
    private Button cancelButton;
    private NumberPickerView picker;
    private HalfPriceAndroidClientActivity activity;
    private String[] names;
    private String[] codes;
    private String[] prefixes;
    private ArrayList<CountryExceptionModel> exceptionModels;
    private CountryExceptionModel[] modelArray;
    private MoreManager moreManager;
    /**
     * -1 means no model has been marked yet. Otherwise it holds the last confirmed row, so its
     * selected flag can be cleared on the next confirm and this dialog marks at most one model.
     */
    private int selectedIndex = -1;

    public MinimizeSelectCountryDialog(HalfPriceAndroidClientActivity activity, MoreManager moreManager) {
        super(activity, Common.getDialogTheme());
        this.activity = activity;
        this.moreManager = moreManager;
    }

    @TargetApi(14)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_minimize_select_country);
        this.getWindow().setDimAmount(0.3F);
        int width = Utils.toDp(268);
        this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        picker = (NumberPickerView) findViewById(R.id.picker);
        picker.setDividerColor(Common.getSettings().getAccentColor());
        picker.setSelectedTextColor(Common.getSettings().getAccentColor());
        picker.setPadding(25, 25, 25, 25);

        confirmButton = (Button) findViewById(R.id.dialog_done_button);
        cancelButton = (Button) findViewById(R.id.dialog_cancel_button);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Resources resources = activity.getResources();
        names = resources.getStringArray(R.array.country_names);
        codes = resources.getStringArray(R.array.country_codes);
        prefixes = resources.getStringArray(R.array.country_prefixes);
        exceptionModels = new ArrayList<>();

        // Builds one model per name. It assumes codes and prefixes have at least as many entries
        // as names, or indexing throws ArrayIndexOutOfBoundsException. For example, row 2 becomes
        // a model from names[2], codes[2] and prefixes[2].
        for (int i = 0; i < names.length; i++) {
            exceptionModels.add(new CountryExceptionModel(names[i], codes[i], prefixes[i]));
        }

        picker.setMinimumHeight(24);
        modelArray = exceptionModels.toArray(new CountryExceptionModel[exceptionModels.size()]);
        // The picker rows are the names in resource order, so picker.getValue() can index
        // exceptionModels directly.
        picker.refreshByNewDisplayedValues(names);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the dialog stops, after a cancel as well as after a save, so the next
        // minimize step is shown whatever the outcome.
        moreManager.minimizeManager.showAbroadStepTwo();
    }

    @Override
    public void onClick(View view) {
        // This reduces to a click on the confirm button. A cancel click, or any other view, skips
        // straight to dismiss.
        if (view != cancelButton && view == confirmButton) {
            // Any connection state other than 1 shows the no-network snackbar and closes the
            // dialog without recording anything.
            if (NCEUpdateConnections.connectionState != 1) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.error_no_network);
                dismiss();
                return;
            }
            // The picker value is the row index, which is also the index of the matching model.
            final CountryExceptionModel selected = exceptionModels.get(picker.getValue());
            if (selectedIndex != -1) {
                exceptionModels.get(selectedIndex).selected = false;
            }
            selectedIndex = picker.getValue();
            selected.selected = true;

            final Cursor cursor;
            // The cursor is opened before the try/finally, so the early-return path below must
            // close it itself.
            cursor = CountryExceptionsTable.queryByCode(selected.countryCode);

            // Unlike the connection-state check, this path returns without calling dismiss, so the
            // dialog stays open.
            if (!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.error_no_network);
                if (null != cursor) {
                    cursor.close();
                }
                return;
            }

            try {

                // At least one row means this code is already stored. A null or empty cursor falls
                // through to the insert.
                if (null != cursor && cursor.moveToFirst()) {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.error_country_exists);
                } else {
                    // The local row is written before any settings go to the service, and whether
                    // that sync succeeds has no effect on it.
                    CountryExceptionsTable.insert(selected);

                    // Sends incoming call, SMS and MMS settings, then outgoing call, SMS and MMS
                    // settings, each disabled for the selected code. The outgoing calls reuse the
                    // Incoming* model classes. The five 500 ms sleeps add about 2.5 s, which is
                    // why this runs off the UI thread.
                    final Runnable syncSettings = new Runnable() {

                        @Override
                        public void run() {
                            IncomingCallAbroadException settings = new IncomingCallAbroadException();
                            settings.countryCode = selected.countryCode;
                            settings.enabled = false;
                            // "selected" is a final reference captured at confirm time, so the
                            // thread always sends this model's code even if later confirms move
                            // the selected flag.
                            SipManager.getInstance().getHalfPriceService().setInCallAbExSettings(settings);

                            SystemClock.sleep(500);

                            IncomingSMSAbroadException smsAbExSettings = new IncomingSMSAbroadException();
                            smsAbExSettings.enabled = false;
                            smsAbExSettings.countryCode = selected.countryCode;
                            SipManager.getInstance().getHalfPriceService().setInSmsAbExSettings(smsAbExSettings);

                            SystemClock.sleep(500);

                            IncomingMMSAbroadException mmsAbExSettings = new IncomingMMSAbroadException();
                            mmsAbExSettings.enabled = false;
                            mmsAbExSettings.countryCode = selected.countryCode;
                            SipManager.getInstance().getHalfPriceService().setInMmsAbExSettings(mmsAbExSettings);

                            SystemClock.sleep(500);

                            IncomingCallAbroadException outCallSettings = new IncomingCallAbroadException();
                            outCallSettings.countryCode = selected.countryCode;
                            outCallSettings.enabled = false;
                            SipManager.getInstance().getHalfPriceService().setOutCallAbExSettings(outCallSettings);

                            SystemClock.sleep(500);

                            IncomingSMSAbroadException outSmsAbExSettings = new IncomingSMSAbroadException();
                            outSmsAbExSettings.enabled = false;
                            outSmsAbExSettings.countryCode = selected.countryCode;
                            SipManager.getInstance().getHalfPriceService().setOutSmsAbExSettings(outSmsAbExSettings);

                            SystemClock.sleep(500);

                            IncomingMMSAbroadException outMmsAbExSettings = new IncomingMMSAbroadException();
                            outMmsAbExSettings.enabled = false;
                            outMmsAbExSettings.countryCode = selected.countryCode;
                            SipManager.getInstance().getHalfPriceService().setOutMmsAbExSettings(outMmsAbExSettings);
                        }
                    };
                    // The thread is fire-and-forget: the dialog dismisses right away and nothing
                    // reports the result back.
                    new Thread(syncSettings).start();
                }
            } finally {
                // Closes the cursor on both branches, and also if the insert throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        dismiss();
    }
}
