/*
 * Runs a debug screen: four tab buttons swap the visible panels, and toggles and spinners write
 * shared settings (preferences, Notifications, the Common singleton) as they change. A battery
 * test arms a one-shot alarm that broadcasts a private action to the inner AlarmReceiver. Each
 * delivery re-arms the alarm, adds intervalMinutes to elapsedMinutes and calls recordSample, which
 * appends a table row and a resultLog line, until the duration is reached and the log is saved.
 * Statistics views turn ticked checkboxes into parallel string lists sent as Intent extras to
 * StatisticGraph or StatisticTable. Every way a test ends goes through showFinishedNotification,
 * and the sticker buttons reload sticker sets through StickerRepository.
 */
package ph.privivex.nce;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.data.repository.StickerRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ph.privivex.commons.util.widget.ToastUtils;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.more.StatisticGraph;
import ph.privivex.nce.more.StatisticTable;
import ph.privivex.nce.more.settings.NceAppSettings.Notifications;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * Implements three listener interfaces so one instance handles the sticker buttons (onClick),
 * every spinner (onItemSelected) and every toggle (onCheckedChanged), each telling the firing view
 * apart by id or identity; the tab, start and statistics buttons use their own anonymous listeners
 * instead.
 */
public class DebugInfoActivity extends NCEBaseActivity implements View.OnClickListener,
    AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = DebugInfoActivity.class.getSimpleName();
    
    /**
     * Static, so it is a single flag shared by every instance and readable without a reference to
     * one; it is true between onStart and onStop, and onCreate and onDestroy also set and clear
     * it.
     */
    public static boolean isVisible = false;
    /**
     * True from the start of onCreate until onDestroy runs; like isVisible it is static, so any
     * instance being destroyed clears it for all.
     */
    public static boolean isCreated = false;

    /**
     * Private preference file opened in onCreate for the debug and Speex toggles; onCheckedChanged
     * writes through it, which works because the toggle listeners are attached only after this
     * field is set.
     */
    private SharedPreferences prefs;

    /**
     * Battery charge of the latest sample as a percentage, for example 90.0 for level 45 of scale
     * 50; 50.0 when the battery intent lacks either extra, and 0 after showFinishedNotification
     * resets it.
     */
    private float batteryLevel;
    /**
     * Raw voltage extra of the latest sample, -1 when absent; it goes to resultLog only, because
     * the on-screen table has no voltage column.
     */
    private int voltage;
    /**
     * Total PSS of the looked-up process in megabytes with two decimals, or N/A when that process
     * is not found; recordSample refreshes it on every sample.
     */
    private String voopeeMemory;
    /**
     * Minutes covered so far, grown by intervalMinutes on each alarm rather than measured from the
     * clock: with interval 15 and duration 60 the rows read 0, 15, 30, 45, 60 and the test ends at
     * 60. The first sample at start shows the current value, which showFinishedNotification
     * returns to 0.
     */
    private int elapsedMinutes = 0;
    /**
     * intervalMinutes and durationMinutes are parsed from the inputs on start and zeroed when a
     * test ends; periodHours is set by the statistics list (24 or 1) and sent as the period extra.
     */
    int intervalMinutes, periodHours, durationMinutes;
    /**
     * The PendingIntent is built once in onCreate with request code 0 and the private action;
     * every arm and cancel uses this same object, so cancel removes whatever alarm is pending for
     * it.
     */
    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    /**
     * Minutes for the sampling interval and the total test length; start accepts them only when
     * both are non-empty, both above 0 and the interval is not longer than the duration.
     */
    EditText intervalInput, durationInput;
    /**
     * Its label doubles as the test state: the start handler compares the text with the start_test
     * string to choose between starting and stopping.
     */
    Button startButton;
    /**
     * All five go to onClick(View), where the ids pick sticker actions: save empties the sticker
     * store and the other four choose a sticker hash to load, whatever the button names suggest.
     */
    private Button saveButton, clearButton, sendButton, stickerButton1, stickerButton2;
    /**
     * Hidden while a test runs and shown again by showFinishedNotification.
     */
    TextView hintView;
    private TextView systemText, connectionText;
    /**
     * Cleared at each start, then filled with one header row and one row per recordSample call.
     */
    TableLayout resultTable;
    LinearLayout summaryPanel, detailsPanel, statsPanel;
    ScrollView graphPanel;
    /**
     * Plain-text copy of the results: a five-column header that adds Voltage, which the table
     * lacks, then one line per sample; an empty log makes save and email show a message and stop.
     */
    StringBuilder resultLog;
    /**
     * The last file saved in this run, or null; set to null at each start and reused by the email
     * attachment option so that option does not write a second file.
     */
    File resultFile;
    /**
     * Registered in onCreate for the private action and unregistered in onDestroy; it is an inner
     * class, so it reads and writes this activity's test fields directly.
     */
    private AlarmReceiver alarmReceiver;
    /*
     * CheckBox
     */
    int checkedCount = 0;
    /**
     * Parallel lists filled by collectSelections: statKeys gets an entry for every ticked box, the
     * other three only for the call-statistic boxes. With sip_ringing and cd_max ticked, statKeys
     * holds two keys but functionNames, functionTypes and statLabels hold one item each, so those
     * three line up with each other, not with statKeys.
     */
    ArrayList <String> statKeys;
    ArrayList <String> functionNames;
    ArrayList <String> functionTypes;
    ArrayList <String> statLabels;
    /*
     * TABS
     */
    Button summaryTab, detailsTab, statsTab, graphTab;
    /**
     * The IMSI spinner stores its display text as the mode; the other three pass the selection
     * through Utils.fromDisplayValue before storing it.
     */
    private Spinner imsiSpinner, functionSpinner, typeSpinner, periodSpinner;
    private ToggleButton debugToggle, speexToggle;
    
    /**
     * Snapshot of Notifications.isEnabled taken at the end of onCreate; the back confirmation
     * compares against it to decide whether the theme has to be reapplied.
     */
    private boolean notificationsEnabled;

    /**
     * Each toggle is mirrored to one Notifications setter in onCheckedChanged; their starting
     * states are read from Notifications in onCreate.
     */
    private ToggleButton soundToggle, 
        vibrateToggle, 
        ledToggle, 
        popupToggle, 
        notificationsToggle, 
        previewToggle,
        badgeToggle;

    /**
     * Aggregation name sent as the method extra: COUNT for list positions 0 and 1, AVG for 2;
     * positions 3 and 4 leave whatever was set before, null if nothing was.
     */
    String statMethod;
    /**
     * True only after list position 3 is chosen; positions 0 to 2 set it false and position 4
     * leaves it unchanged.
     */
    boolean isQoS = false;

    /**
     * Creates the four selection lists so they exist before any button runs; the graph and table
     * handlers replace them with fresh lists on every click.
     */
    public DebugInfoActivity() {
        statKeys = new ArrayList<String>();
        functionNames = new ArrayList<String>();
        functionTypes = new ArrayList<String>();
        statLabels = new ArrayList<String>();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        // Paired with onStop so isVisible tracks whether the screen is on view.
        super.onStart();
        isVisible = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
    
    /**
     * Asks for confirmation instead of leaving at once; the negative button's empty handler just
     * lets the dialog close and keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(DebugInfoActivity.this, Common.getDialogTheme())
        .setIcon(R.drawable.icon_question)
        .setTitle(VoopeeApplication.getAppContext().getString(R.string.alert_on_back))
        .setPositiveButton(VoopeeApplication.getAppContext().getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When the enabled flag changed while this screen was open, the theme is
                        // reapplied to the other activity's shared instance before finishing.
                        if (notificationsEnabled != Notifications.isEnabled()) {
                            ThemeUtils.applyTheme(HalfPriceAndroidClientActivity.getInstance());
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }
    
    @Override
    protected void onDestroy() {
        // Flags are cleared first, then the alarm is cancelled so no broadcast is left pending for
        // the receiver that is unregistered below; the finished notification is removed as well.
        isVisible = false;
        isCreated = false;
                
        super.onDestroy();

        if(alarmManager != null) {
            alarmManager
                .cancel(alarmIntent);
        }
        
        cancelNotification();
        unregisterReceiver(alarmReceiver);
        
        // The same update is posted in onCreate after the flags are set; here it follows their
        // reset, and the null checks skip it when the manager or its service is absent.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().postNotificationUpdate();
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever theme it sets is in place
        // before the layout is inflated.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.debug_info);
        setTitle(R.string.debug_info);
        
        isVisible = true;
        isCreated = true;
        
        // Posted after isVisible and isCreated are set; the manager singleton or its service may
        // be null, in which case nothing is posted.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().postNotificationUpdate();
        }

        summaryPanel = (LinearLayout) findViewById(R.id.summaryPanel);
        detailsPanel = (LinearLayout) findViewById(R.id.detailsPanel);
        statsPanel = (LinearLayout) findViewById(R.id.statsPanel);
        graphPanel = (ScrollView) findViewById(R.id.graphPanel);
        imsiSpinner = (Spinner)findViewById(R.id.imsi_spinner);
        functionSpinner = (Spinner)findViewById(R.id.function_spinner);
        typeSpinner = (Spinner)findViewById(R.id.type_spinner);
        periodSpinner = (Spinner)findViewById(R.id.period_spinner);
        debugToggle = (ToggleButton) findViewById(R.id.toggledebug);
        speexToggle = (ToggleButton) findViewById(R.id.togglespeex);
        soundToggle = (ToggleButton) findViewById(R.id.notification_sound);
        vibrateToggle = (ToggleButton) findViewById(R.id.notification_vibrate);
        popupToggle = (ToggleButton) findViewById(R.id.notification_popup);
        ledToggle = (ToggleButton) findViewById(R.id.notification_led);
        notificationsToggle = (ToggleButton) findViewById(R.id.notification_enabled);
        badgeToggle = (ToggleButton) findViewById(R.id.notification_badge);
        previewToggle = (ToggleButton) findViewById(R.id.notification_preview);
        
        summaryTab = (Button) findViewById(R.id.summaryTab);
        detailsTab = (Button) findViewById(R.id.detailsTab);
        statsTab = (Button) findViewById(R.id.statsTab);
        graphTab = (Button) findViewById(R.id.graphTab);
        systemText = (TextView) findViewById(R.id.sysText);
        // Fixed label; nothing else on this screen changes it.
        systemText.setText("System: release");
        
        connectionText = (TextView) findViewById(R.id.connText);
        
        String connType = "";
        
        // SBC mode is chosen when the configured SIP domain equals either of two fixed addresses,
        // ignoring case; any other domain takes the REPRO branch.
        boolean isSBCEnabled = SettingsProvider.sipDomain.equalsIgnoreCase("203.0.113.1") || SettingsProvider.sipDomain.equalsIgnoreCase("203.0.113.2");
        

        // SBC shows the configured domain and UDP port, REPRO the address and port currently held
        // by PriorityRegList, read once here and not refreshed.
        if (isSBCEnabled) {
            connType = "SBC: " + SettingsProvider.sipDomain + ":" + SettingsProvider.udpPort;
        } else {
            connType = "REPRO: " + PriorityRegList.currentIp + ":" + PriorityRegList.currentPort;
        }

        connectionText.setText("Connection: " + connType);
        
        /** Restore preferences */
        prefs = getApplicationContext().getSharedPreferences(
                "ph.privivex.nce.DebugInfoActivity.java", 0);
        // Toggle states are restored before their listeners are attached near the end of onCreate,
        // so these setChecked calls write nothing back; both keys default to false.
        boolean isDebugEnabled = prefs.getBoolean("isDebugEnabled", false);
        debugToggle.setChecked(isDebugEnabled);

        boolean isSpeex16000Enabled = prefs.getBoolean("isSpeex16000Enabled", false);
        speexToggle.setChecked(isSpeex16000Enabled);

        // Same order rule as above: checking the toggles from Notifications before listeners exist
        // keeps onCheckedChanged from firing during setup.
        soundToggle.setChecked(Notifications.isSoundEnabled());
        vibrateToggle.setChecked(Notifications.isVibrateEnabled());
        popupToggle.setChecked(Notifications.isPopupEnabled());
        ledToggle.setChecked(Notifications.isLedEnabled());
        notificationsToggle.setChecked(Notifications.isEnabled());
        previewToggle.setChecked(Notifications.isPreviewEnabled());
        badgeToggle.setChecked(Notifications.isBadgeEnabled());
        
        // The summary tab starts as the selected one; pressed state is the only marker of the
        // selected tab, and each tab listener sets one tab pressed and the other three released.
        summaryTab.setPressed(true);        
        graphPanel.setVisibility(View.GONE);
        
        intervalInput = (EditText)findViewById(R.id.interval_hours);
        durationInput = (EditText)findViewById(R.id.duration_hours);
        startButton = (Button)findViewById(R.id.start_test);
        resultTable = (TableLayout)findViewById(R.id.table_result);
        hintView = (TextView)findViewById(R.id.hint);
        // An empty log here means save and email report that there is nothing to use until a test
        // has started.
        resultLog = new StringBuilder();
        
        // The receiver is registered and the PendingIntent built here, before the start button can
        // arm an alarm, so the first broadcast has a receiver. With flags 0, a later getBroadcast
        // with the same action and request code would return this same PendingIntent.
        alarmReceiver = new AlarmReceiver();
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(DebugInfoActivity.this, 0, new Intent("batteryChanged"), 0);
        DebugInfoActivity.this.registerReceiver(
                alarmReceiver,
                new IntentFilter("batteryChanged"));

        /*
         * Debugging Buttons
         */
        
        saveButton = (Button) findViewById(R.id.save);
        // All five debugging buttons share the activity's onClick(View), which tells them apart by
        // id.
        sendButton = (Button) findViewById(R.id.send);
        clearButton = (Button)findViewById(R.id.clear);
        stickerButton1 = (Button)findViewById(R.id.sticker_1);
        stickerButton2 = (Button)findViewById(R.id.sticker_2);

        saveButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        stickerButton1.setOnClickListener(this);
        stickerButton2.setOnClickListener(this);

        /*
         * Battery Test
         */
        startButton.setOnClickListener(new View.OnClickListener() {         
            // One handler runs both directions of the test, choosing by the button label.
            public void onClick(View v) {
                /*Hides Keyboard on button press*/
                View view = getCurrentFocus();
                // Hides the soft keyboard left open by the number inputs, using the focused view's
                // window token; with no focused view there is nothing to hide.
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                
                // A label equal to start_test means no test is running; any other label, normally
                // stop_test, takes the stop branch.
                if (startButton.getText().toString().equals(VoopeeApplication.getAppContext().getString(R.string.start_test))) {
                    
                    // Either input being empty stops here before parsing, so Integer.valueOf only
                    // sees non-empty text.
                    if (TextUtils.isEmpty(intervalInput.getText()) || TextUtils.isEmpty(durationInput.getText())) {
                        Toast.makeText(DebugInfoActivity.this, R.string.input_cannot_be_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    intervalMinutes = Integer.valueOf(intervalInput.getText().toString());
                    durationMinutes = Integer.valueOf(durationInput.getText().toString());

                    // Rejects a non-positive value or an interval longer than the duration and
                    // names the first problem found: interval 0 with duration 0 gives
                    // input_cannot_be_negative, interval 0 with duration 60 gives the interval
                    // message, interval 30 with duration 20 gives input_invalid_duration. Equal
                    // values pass and give a single alarm-driven sample after the initial one.
                    if (intervalMinutes <= 0 || durationMinutes <= 0 || intervalMinutes > durationMinutes) {
                        if (intervalMinutes <= 0 && durationMinutes <= 0) {
                            Toast.makeText(DebugInfoActivity.this, R.string.input_cannot_be_negative, Toast.LENGTH_SHORT).show();
                        } else if (intervalMinutes <= 0) {
                            Toast.makeText(DebugInfoActivity.this, R.string.input_invalid_interval_time, Toast.LENGTH_SHORT).show();
                        } else if (durationMinutes <= 0) {
                            Toast.makeText(DebugInfoActivity.this, R.string.input_invalid_min, Toast.LENGTH_SHORT).show();
                        } else if (durationMinutes < intervalMinutes) {
                            Toast.makeText(DebugInfoActivity.this, R.string.input_invalid_duration, Toast.LENGTH_SHORT).show();
                        }

                        return;
                    }
                    
                    // Starting a run clears every trace of the previous one: the old finished
                    // notification, the remembered file, the text log and the table rows.
                    cancelNotification();                    
                    // Without this reset the email attachment option would send the file of the
                    // previous run.
                    resultFile = null;
                    resultLog = new StringBuilder();
                    hintView.setVisibility(View.GONE);
                    resultTable.removeAllViews();
                    
                    // Header of four columns; the text log header below has five because voltage
                    // is only written to the log.
                    TableRow firstRow = new TableRow(DebugInfoActivity.this);
                    
                    TextView tv = new TextView(DebugInfoActivity.this);
                    tv.setText(" Timestamp ");
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(18);
                    tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    firstRow.addView(tv);
                    
                    TextView tv1 = new TextView(DebugInfoActivity.this);
                    tv1.setText(" Time ");
                    tv1.setTextColor(Color.WHITE);
                    tv1.setTextSize(18);
                    tv1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    firstRow.addView(tv1);
                    
                    TextView tv2 = new TextView(DebugInfoActivity.this);
                    tv2.setText(" Level ");
                    tv2.setTextColor(Color.WHITE);
                    tv2.setTextSize(18);
                    tv2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    firstRow.addView(tv2);
                    
                    TextView tv3 = new TextView(DebugInfoActivity.this);
                    tv3.setText(" VoopeeMem(MB) ");                    
                    tv3.setTextColor(Color.WHITE);
                    tv3.setTextSize(18);
                    tv3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    firstRow.addView(tv3);
                    
                    resultTable.addView(firstRow);
                    /*
                     *  We first append labels to the log
                     */                    
                    resultLog.append(VoopeeApplication.getAppContext().getString(R.string.timestamp) + "  ");
                    resultLog.append(VoopeeApplication.getAppContext().getString(R.string.time) + "  ");
                    resultLog.append(VoopeeApplication.getAppContext().getString(R.string.level) + "  ");
                    resultLog.append("Voltage" + "  ");
                    resultLog.append("VoopeeMem(MB)" + " ");
                    resultLog.append("\n");
                    
                    // Cancels any alarm still pending, then arms one alarm intervalMinutes ahead
                    // on the elapsed-realtime clock, which keeps counting during sleep and wakes
                    // the device: interval 15 gives 15 * 60 * 1000 = 900000 ms. From Android M on,
                    // setAndAllowWhileIdle lets it fire in Doze; each delivery re-arms the next
                    // one in AlarmReceiver.
                    if (alarmManager != null) {
                        alarmManager
                            .cancel(alarmIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime()
                                + (intervalMinutes * 60 * 1000),
                                alarmIntent);
                        } else {
                            alarmManager.set(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime()
                                + (intervalMinutes * 60 * 1000),
                                alarmIntent);
                        }
                    }
                    
                    // Record an initial level
                    recordSample();
                    
                    // Switching the label is what makes the next press take the stop branch.
                    startButton.setText(VoopeeApplication.getAppContext().getString(R.string.stop_test));                    
                } else {
                    // Stop writes the log with a dialog; saveResultFile already calls
                    // showFinishedNotification, so this second call reposts the notification under
                    // the same id and repeats the reset.
                    saveResultFile(false);
                    showFinishedNotification();
                }
            }
        });
        /*
         * Spinner of IMSI 
         */
        String[] IMSItype = {"GET FROM NETWORK", "OFF", "ON"};
        // The IMSI spinner lists three fixed strings and shows the stored mode by looking up its
        // position in the adapter.
        ArrayAdapter<String> IMSISpinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,IMSItype);
        IMSISpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imsiSpinner.setAdapter(IMSISpinnerAdapter);
        imsiSpinner.setSelection(IMSISpinnerAdapter.getPosition(Common.getInstance().getImsiMode()));
        imsiSpinner.setOnItemSelectedListener(this);
        /*
         * Spinner of Function 
         */
        ArrayAdapter<CharSequence> functionSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.function, android.R.layout.simple_spinner_item);
        functionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        functionSpinner.setAdapter(functionSpinnerAdapter);
        // The stored function setting is turned into its display text by Utils.toDisplayValue
        // before the position lookup, the reverse of the fromDisplayValue call in onItemSelected.
        functionSpinner.setSelection(functionSpinnerAdapter.getPosition(Utils.toDisplayValue(Common.getInstance().getFunctionSetting())));
        functionSpinner.setOnItemSelectedListener(this);
        /*
         * Spinner of Type 
         */
        typeSpinner.setAdapter(functionSpinnerAdapter);
        // The type spinner reuses the function spinner's adapter, so both offer the same entries
        // from R.array.function.
        typeSpinner.setSelection(functionSpinnerAdapter.getPosition(Utils.toDisplayValue(Common.getInstance().getTypeSetting())));
        typeSpinner.setOnItemSelectedListener(this);
        /*
         * Spinner of Period 
         */
        List<String> periodList = new LinkedList<String>(Arrays.asList(getResources().getStringArray(R.array.function)));
        // The period list copies the same array into a LinkedList because Arrays.asList is
        // fixed-size and would reject this insert; GET FROM NETWORK then sits at index 0, shifting
        // every other entry by one.
        periodList.add(0, "GET FROM NETWORK");
        ArrayAdapter<Object> periodSpinnerAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, periodList.toArray());
        periodSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodSpinnerAdapter);
        // The stored period setting is found by display text the same way as for the function
        // spinner.
        periodSpinner.setSelection(periodSpinnerAdapter.getPosition(Utils.toDisplayValue(Common.getInstance().getPeriodSetting())));
        periodSpinner.setOnItemSelectedListener(this);
        
        /*
         * Toggle buttons
         */
        debugToggle.setOnCheckedChangeListener(this);
        speexToggle.setOnCheckedChangeListener(this);
        
        /*
         * Notifications Toggle button
         */
        soundToggle.setOnCheckedChangeListener(this);
        vibrateToggle.setOnCheckedChangeListener(this);
        popupToggle.setOnCheckedChangeListener(this);
        ledToggle.setOnCheckedChangeListener(this);
        notificationsToggle.setOnCheckedChangeListener(this);
        previewToggle.setOnCheckedChangeListener(this);
        badgeToggle.setOnCheckedChangeListener(this);
        // Snapshot taken after all setup so onBackPressed can tell whether the notifications
        // toggle changed the setting during this visit.
        notificationsEnabled = Notifications.isEnabled();
        
/*************************************************************************************
  TAB LISTENERS                                                                                          
*************************************************************************************/
        //Summary Tab Listener
        summaryTab.setOnTouchListener(new View.OnTouchListener() {
            // Only ACTION_UP reaches the tab switch below. On the already selected tab,
            // ACTION_DOWN is left unconsumed and other non-UP events are consumed; on an
            // unselected tab, ACTION_DOWN is consumed and other non-UP events are not. The switch
            // sets pressed state by hand and returns true, so the Button's own touch handling does
            // not see that UP.
            public boolean onTouch(View v, MotionEvent event) {
                if (summaryTab.isPressed()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return false;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                }

                /* perform actions when a new tab is pressed */
                summaryTab.setPressed(true);
                // Every tab listener sets all four tabs' pressed state and the visibility of all
                // panels, so adding a tab means updating each listener.
                detailsTab.setPressed(false);
                summaryPanel.setVisibility(View.VISIBLE);
                detailsPanel.setVisibility(View.GONE);
                statsTab.setPressed(false);
                graphTab.setPressed(false);
                statsPanel.setVisibility(View.GONE);                
                graphPanel.setVisibility(View.GONE);
                // The statistics list and its navigation area are shown only by the stats and
                // graph tabs, so they are hidden here explicitly.
                findViewById(R.id.graphNav).setVisibility(View.GONE);
                findViewById(R.id.statsList).setVisibility(View.GONE);
                // the action bar prepares the menu again, which this panel does not show
                supportInvalidateOptionsMenu();
                
                return true;
            }

        });
        //Detail Tab Listener
        detailsTab.setOnTouchListener(new View.OnTouchListener() {
            // Same touch filtering as the summary tab; only ACTION_UP switches to the details
            // panel.
            public boolean onTouch(View v, MotionEvent event) {

                if (detailsTab.isPressed()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return false;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                }

                /* perform actions when a new tab is pressed */
                summaryTab.setPressed(false);
                detailsTab.setPressed(true);
                detailsPanel.setVisibility(View.VISIBLE);
                summaryPanel.setVisibility(View.GONE);
                statsTab.setPressed(false);
                graphTab.setPressed(false);
                statsPanel.setVisibility(View.GONE);                
                graphPanel.setVisibility(View.GONE);
                findViewById(R.id.graphNav).setVisibility(View.GONE);
                findViewById(R.id.statsList).setVisibility(View.GONE);
                // the action bar prepares the menu again, which this panel does not show
                supportInvalidateOptionsMenu();
                
                return true;
            }

        });
        //Stats Tab Listener
        statsTab.setOnTouchListener(new View.OnTouchListener() {
            // Same touch filtering; on ACTION_UP it shows the stats panel and the list of
            // statistic views, rebuilt with a fresh adapter each time, and unticks every statistic
            // checkbox.
            public boolean onTouch(View v, MotionEvent event) {

                if (statsTab.isPressed()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return false;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                }

                /* perform actions when a new tab is pressed */
                summaryTab.setPressed(false);
                detailsTab.setPressed(false);
                statsTab.setPressed(true);
                graphTab.setPressed(false);
                statsPanel.setVisibility(View.VISIBLE);                
                graphPanel.setVisibility(View.GONE);
                // the action bar prepares the menu again, which this panel does not show
                supportInvalidateOptionsMenu();
                detailsPanel.setVisibility(View.GONE);
                summaryPanel.setVisibility(View.GONE);
                findViewById(R.id.statsList).setVisibility(View.VISIBLE);
                findViewById(R.id.graphNav).setVisibility(View.GONE);
                

                // Entry order is the contract with onItemClick below, which branches on positions
                // 0 to 4; reordering these strings changes what each entry opens.
                String[] list = new String[]{"Last 24hrs", "Last 1hr", "Call Statistics", "Call QoS", "QoS Count"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(VoopeeApplication.getAppContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list);
                ListView listView = (ListView) findViewById(R.id.statsList);
                listView.setAdapter(adapter);
                
                /*
                 * Reset selections
                 */
                clearSelections();
                return true;
            }

        });
        
        //Graph Tab Listener
        graphTab.setOnTouchListener(new View.OnTouchListener() {
            // Same touch filtering; on ACTION_UP it shows the graph panel together with the
            // statistic list and rebuilds the list like the stats tab does.
            public boolean onTouch(View v, MotionEvent event) {

                if (graphTab.isPressed()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return false;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;
                    else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                }
                /* perform actions when a new tab is pressed */
                summaryTab.setPressed(false);
                detailsTab.setPressed(false);
                statsTab.setPressed(false);
                graphTab.setPressed(true);
                statsPanel.setVisibility(View.GONE);                
                // A visible graph panel is what makes onPrepareOptionsMenu return true, so the
                // delete and email menu items appear only on this tab after the invalidate below.
                graphPanel.setVisibility(View.VISIBLE);
                // the action bar prepares the menu again, so its overflow shows
                supportInvalidateOptionsMenu();
                detailsPanel.setVisibility(View.GONE);
                summaryPanel.setVisibility(View.GONE);
                findViewById(R.id.statsList).setVisibility(View.VISIBLE);
                findViewById(R.id.graphNav).setVisibility(View.GONE);
                
                // Same five entries as the stats tab, so position numbers mean the same thing from
                // either tab.
                String[] list = new String[]{"Last 24hrs", "Last 1hr", "Call Statistics", "Call QoS", "QoS Count"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(VoopeeApplication.getAppContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list);
                ListView listView = (ListView) findViewById(R.id.statsList);
                listView.setAdapter(adapter);
                
                /*
                 * Reset selections
                 */
                clearSelections();
                return true;
            }
        });   
/*************************************************************************************
  END OF TAB LISTENERS                                                                                          
*************************************************************************************/
        
/*************************************************************************************
  STATS LIST OPTIONS
*************************************************************************************/
        ListView lv = (ListView) findViewById(R.id.statsList);
        // Choosing an entry hides the list, shows the navigation area and one settings group, and
        // sets periodHours, isQoS and statMethod for the graph and table buttons. For example,
        // position 2 shows callStats with periodHours 1 and method AVG.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                
                findViewById(R.id.graphNav).setVisibility(View.VISIBLE);
                findViewById(R.id.statsList).setVisibility(View.GONE);
                // Position 0: counts over 24 hours using the statSettings group.
                if (position == 0) {
                    isQoS = false;
                    periodHours = 24;
                    findViewById(R.id.callStats).setVisibility(View.GONE);                    
                    findViewById(R.id.statSettings).setVisibility(View.VISIBLE);
                    findViewById(R.id.qosStats).setVisibility(View.GONE);
                    findViewById(R.id.countStats).setVisibility(View.GONE);
                    findViewById(R.id.graphButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableButton).setVisibility(View.VISIBLE);

                    statMethod = "COUNT";                    
                } else if (position == 1) {
                    isQoS = false;
                    periodHours = 1;
                    findViewById(R.id.callStats).setVisibility(View.GONE);                    
                    findViewById(R.id.statSettings).setVisibility(View.VISIBLE);
                    findViewById(R.id.qosStats).setVisibility(View.GONE);
                    findViewById(R.id.countStats).setVisibility(View.GONE);
                    findViewById(R.id.graphButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableButton).setVisibility(View.VISIBLE);

                    statMethod = "COUNT";
                } else if (position == 2) {
                    isQoS = false;
                    periodHours = 1;
                    findViewById(R.id.statSettings).setVisibility(View.GONE);                    
                    findViewById(R.id.callStats).setVisibility(View.VISIBLE);
                    findViewById(R.id.qosStats).setVisibility(View.GONE);
                    findViewById(R.id.countStats).setVisibility(View.GONE);
                    findViewById(R.id.graphButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableButton).setVisibility(View.VISIBLE);

                    statMethod = "AVG";
                } else if (position == 3) {
                    isQoS = true;
                    periodHours = 24;
                    findViewById(R.id.statSettings).setVisibility(View.GONE);                    
                    findViewById(R.id.qosStats).setVisibility(View.VISIBLE);
                    findViewById(R.id.callStats).setVisibility(View.GONE);
                    findViewById(R.id.countStats).setVisibility(View.GONE);
                    findViewById(R.id.graphButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableButton).setVisibility(View.INVISIBLE);
                } else if (position == 4) {
                    findViewById(R.id.statSettings).setVisibility(View.GONE);
                    findViewById(R.id.callStats).setVisibility(View.GONE);
                    findViewById(R.id.qosStats).setVisibility(View.GONE);
                    findViewById(R.id.graphButton).setVisibility(View.GONE);
                    findViewById(R.id.countStats).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableButton).setVisibility(View.INVISIBLE);
                    TextView countView = (TextView) findViewById(R.id.countStatsView);
                    countView.setText(AppStatistics.getCountSummary());
                }

            }
        });
/*************************************************************************************
  END OF STATS LIST OPTIONS
*************************************************************************************/

/*************************************************************************************
  STATS GRAPH BUTTON
*************************************************************************************/
        findViewById(R.id.graphButton).setOnClickListener(new View.OnClickListener() {
            // Collects the ticked boxes into fresh lists and opens StatisticGraph when at most
            // nine series are chosen; with none ticked it still opens the graph with empty arrays.
            public void onClick(View v) {    
                // checkedCount must be zeroed and the lists replaced before collectSelections,
                // which only appends; without this a second click would add to the first click's
                // selections.
                checkedCount = 0;
                statKeys = new ArrayList<String>();
                functionNames = new ArrayList<String>();
                functionTypes = new ArrayList<String>();
                statLabels = new ArrayList<String>();
                
                collectSelections();
                
                // checkedCount equals statKeys.size() because collectSelections increments it with
                // every add, so toArray fills these exact-size arrays and returns them.
                String[] keys = new String[checkedCount];
                String[] fns = new String[functionNames.size()];
                String[] types = new String[functionTypes.size()];
                String[] qos = new String[statLabels.size()];
                keys = statKeys.toArray(keys);
                fns = functionNames.toArray(fns);
                types = functionTypes.toArray(types);
                qos = statLabels.toArray(qos);

                // Ten or more selections show the max_plot message and open nothing; nine is the
                // largest accepted count.
                if (checkedCount > 9) {
                    Toast.makeText(v.getContext(), StringUtils.getString(R.string.max_plot), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Extras: key, function, type and QoS carry the four lists as arrays, plus
                    // period, the isQoS flag and method from the chosen list entry.
                    Intent i = new Intent(VoopeeApplication.getAppContext(), StatisticGraph.class);
                    i.putExtra("key", keys);
                    i.putExtra("period", periodHours);
                    i.putExtra("function", fns);
                    i.putExtra("type", types);
                    i.putExtra("isQoS", isQoS);
                    i.putExtra("QoS", qos);
                    i.putExtra("method", statMethod);
                    startActivity(i);
                }
            }
        });
/*************************************************************************************
  END OF STATS GRAPH BUTTON
*************************************************************************************/

/*************************************************************************************
  STATS TABLE BUTTON
*************************************************************************************/
        findViewById(R.id.tableButton).setOnClickListener(new View.OnClickListener() {
            // Same collection and nine-item limit as the graph button, but StatisticTable receives
            // only the keys, period and method.
            public void onClick(View v) {
                checkedCount = 0;
                statKeys = new ArrayList<String>();
                functionNames = new ArrayList<String>();
                functionTypes = new ArrayList<String>();
                statLabels = new ArrayList<String>();
                
                collectSelections();
                
                String[] keys = new String[checkedCount];
                String[] fns = new String[functionNames.size()];
                String[] types = new String[functionTypes.size()];
                String[] qos = new String[statLabels.size()];
                keys = statKeys.toArray(keys);
                fns = functionNames.toArray(fns);
                types = functionTypes.toArray(types);
                qos = statLabels.toArray(qos);

                if (checkedCount > 9) {
                    Toast.makeText(v.getContext(), StringUtils.getString(R.string.max_plot),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(VoopeeApplication.getAppContext(), StatisticTable.class);
                    i.putExtra("key", keys);
                    i.putExtra("period", periodHours);
                    i.putExtra("method", statMethod);
                    startActivity(i);
                }
            }
        });
/*************************************************************************************
  END OF STATS TABLE BUTTON
*************************************************************************************/
        
        detailsPanel.setVisibility(View.GONE);

        // Each press reverses the stored IMSI string and shows the result, so two presses restore
        // it: 12345 becomes 54321 and then 12345 again. A null IMSI is left as it is and displayed
        // as IMSI: null.
        Button imsiButton = (Button) findViewById(R.id.imsi);
        
        TextView imsiText = (TextView) findViewById(R.id.imsiText);
        imsiText.setText("IMSI: " + Common.getInstance().getImsi());
        imsiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * Reverse the stored IMSI
                 */
                String oldIMSI = Common.getInstance().getImsi();
                if (oldIMSI != null) {
                    StringBuilder imsiNewReverse = new StringBuilder(oldIMSI);
                    oldIMSI = imsiNewReverse.reverse().toString();
                    Common.getInstance().setImsi(oldIMSI);
                }

                String newIMSI = Common.getInstance().getImsi();
                TextView imsiText = (TextView) findViewById(R.id.imsiText);
                imsiText.setText("IMSI: " + newIMSI);
            }
        });
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // All four spinners share this listener and are told apart by view id; the IMSI spinner
        // stores its text unconverted, the others convert it with Utils.fromDisplayValue first.
        final int parentId = parent.getId();
        if (parentId == R.id.imsi_spinner) {
            String value = (String)parent.getSelectedItem();
            Common.getInstance().setImsiMode(value);
        } else {
            String data = Utils.fromDisplayValue((String)parent.getSelectedItem());
            switch (parentId) {
            case R.id.type_spinner:
                Common.getInstance().setTypeSetting(data);
                break;
            case R.id.function_spinner:
                Common.getInstance().setFunctionSetting(data);
                break;
            case R.id.period_spinner:
                // An empty converted period is stored as GET FROM NETWORK rather than as an empty
                // string.
                if (data.length() == 0) {
                    data = "GET FROM NETWORK";
                }
                Common.getInstance().setPeriodSetting(data);
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Views are compared by identity to find which toggle fired. The debug toggle persists its
        // state and shows or hides an overflow item on the other activity's shared instance; the
        // Speex toggle only persists; every other toggle forwards the new state to the matching
        // Notifications setter.
        if (debugToggle == buttonView) {
            if (isChecked) {
                // Saving is left to AbstractPrefsPersistStrategy.persist, which receives the
                // editor holding the new value.
                AbstractPrefsPersistStrategy.persist(prefs.edit().putBoolean("isDebugEnabled", true));
                // Requires getInstance() to return an instance while this screen is open.
                HalfPriceAndroidClientActivity.getInstance().setOverflowItemVisible(true);
            } else {
                AbstractPrefsPersistStrategy.persist(prefs.edit().putBoolean("isDebugEnabled", false));
                HalfPriceAndroidClientActivity.getInstance().setOverflowItemVisible(false);
            }
        } else if (speexToggle == buttonView) {
            if (isChecked) {
                AbstractPrefsPersistStrategy.persist(prefs.edit().putBoolean("isSpeex16000Enabled", true));
            } else {
                AbstractPrefsPersistStrategy.persist(prefs.edit().putBoolean("isSpeex16000Enabled", false));
            }
        } else if (soundToggle == buttonView) {
            if (isChecked) {
                Notifications.setSoundEnabled(true);
            } else {
                Notifications.setSoundEnabled(false);
            }
        } else if (notificationsToggle == buttonView) {
            // This is the setting onBackPressed compares against its snapshot when deciding
            // whether to reapply the theme.
            if (isChecked) {
                Notifications.setEnabled(true);
            } else {
                Notifications.setEnabled(false);
            }
        } else if (previewToggle == buttonView) {
            if (isChecked) {
                Notifications.setPreviewEnabled(true);
            } else {
                Notifications.setPreviewEnabled(false);
            }
        } else if (badgeToggle == buttonView) {
            if (isChecked) {
                Notifications.setBadgeEnabled(true);
            } else {
                Notifications.setBadgeEnabled(false);
            }
        } else if (vibrateToggle == buttonView) {
            if (isChecked) {
                Notifications.setVibrateEnabled(true);
            } else {
                Notifications.setVibrateEnabled(false);
            }
        } else if (popupToggle == buttonView) {
            if (isChecked) {
                Notifications.setPopupEnabled(true);
            } else {
                Notifications.setPopupEnabled(false);
            }
        } else if (ledToggle == buttonView) {
            if (isChecked) {
                Notifications.setLedEnabled(true);
            } else {
                Notifications.setLedEnabled(false);
            }
        }
    }
    
    /**
     * Reads every statistic checkbox by id and appends to the field lists and checkedCount; it
     * never clears them, so callers reset them first, as the graph and table buttons do. Keys in
     * the first group are the checkboxes' display text, so editing a label in the layout changes
     * the key sent on.
     */
    public final void collectSelections() {
        if (((CheckBox) findViewById(R.id.sip_ringing)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_ringing)).getText().toString());
            checkedCount++;
        }
    
        if (((CheckBox) findViewById(R.id.sip_established)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_established)).getText().toString());
            checkedCount++;
        }
        
        if (((CheckBox) findViewById(R.id.sip_connecting)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_connecting)).getText().toString());
            checkedCount++;
        }

        if (((CheckBox) findViewById(R.id.sip_disconnecting)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_disconnecting)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.sip_navId)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_navId)).getText().toString());
            checkedCount++;
        }

        if (((CheckBox) findViewById(R.id.sip_callingId)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_callingId)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.sip_calledId)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_calledId)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.sip_signallingId)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_signallingId)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.sip_signalId)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.sip_signalId)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_idle)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_idle)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_callsettingup)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_callsettingup)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_callalerting)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_callalerting)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_callactive)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_callactive)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_servicewating)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_servicewating)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.gsma_servicereconfig)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.gsma_servicereconfig)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.signal_air)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.signal_air)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.signal_mos)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.signal_mos)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.signal_rssi)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.signal_rssi)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.signal_dbm)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.signal_dbm)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.qos_nosharing)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.qos_nosharing)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.qos_diffsharing)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.qos_diffsharing)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.voipcond_checkbox)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.voipcond_checkbox)).getText().toString());
            checkedCount++;
        }
        if (((CheckBox) findViewById(R.id.videocond_checkbox)).isChecked()) {
            statKeys.add(((CheckBox) findViewById(R.id.videocond_checkbox)).getText().toString());
            checkedCount++;
        }
        /*
         * Call statistics, each with its own function, type and label
         */
        if (((CheckBox) findViewById(R.id.voip_checkbox)).isChecked()) {
            // Call-statistic boxes add a fixed key plus a function, type and label. voip_checkbox
            // counts call attempts.
            statKeys.add("TS_Call_Attempt");
            checkedCount++;
            functionNames.add("count");
            functionTypes.add("count");
            statLabels.add("Call Attempt");
        }
        // video_checkbox counts established calls under the localized call_established label.
        if (((CheckBox) findViewById(R.id.video_checkbox)).isChecked()) {
            statKeys.add("TS_Established");
            checkedCount++;
            functionNames.add("count");
            functionTypes.add("count");
            statLabels.add(VoopeeApplication.getAppContext().getString(R.string.call_established));
        }
        // dropped_checkbox asks for the shortcall function of type time on the ringing key.
        if (((CheckBox) findViewById(R.id.dropped_checkbox)).isChecked()) {
            statKeys.add("TS_Ringing");
            checkedCount++;
            functionNames.add("shortcall");
            functionTypes.add("time");
            statLabels.add("Short Call");
        }
        // The sa_ boxes apply average, max, min and std over time to the call-attempt key, with
        // labels describing attempt to ringing.
        if (((CheckBox) findViewById(R.id.sa_average)).isChecked()) {
            statKeys.add("TS_Call_Attempt");
            checkedCount++;
            functionNames.add("average");
            functionTypes.add("time");
            statLabels.add("Ave Attempt to Ringing");
        }
        if (((CheckBox) findViewById(R.id.sa_max)).isChecked()) {
            statKeys.add("TS_Call_Attempt");
            checkedCount++;
            functionNames.add("max");
            functionTypes.add("time");
            statLabels.add("Max Attempt to Ringing");        
        }
        if (((CheckBox) findViewById(R.id.sa_min)).isChecked()) {
            statKeys.add("TS_Call_Attempt");
            checkedCount++;
            functionNames.add("min");
            functionTypes.add("time");
            statLabels.add("Min Attempt to Ringing");
        }
        if (((CheckBox) findViewById(R.id.sa_std)).isChecked()) {
            statKeys.add("TS_Call_Attempt");
            checkedCount++;
            functionNames.add("std");
            functionTypes.add("time");
            statLabels.add("Std Attempt to Ringing");
        }
        // The cd_ boxes apply the same four functions to the established key, labelled as call
        // duration.
        if (((CheckBox) findViewById(R.id.cd_average)).isChecked()) {
            statKeys.add("TS_Established");
            checkedCount++;
            functionNames.add("average");
            functionTypes.add("time");
            statLabels.add("Ave Call Duration");
        }
        if (((CheckBox) findViewById(R.id.cd_max)).isChecked()) {
            statKeys.add("TS_Established");
            checkedCount++;
            functionNames.add("max");
            functionTypes.add("time");
            statLabels.add("Max Call Duration");
        }
        if (((CheckBox) findViewById(R.id.cd_min)).isChecked()) {
            statKeys.add("TS_Established");
            checkedCount++;
            functionNames.add("min");
            functionTypes.add("time");
            statLabels.add("Min Call Duration");
        }
        if (((CheckBox) findViewById(R.id.cd_std)).isChecked()) {
            statKeys.add("TS_Established");
            checkedCount++;
            functionNames.add("std");
            functionTypes.add("time");
            statLabels.add("Std Call Duration");
        }
        // The ring_ boxes apply the same four functions to the ringing key.
        if (((CheckBox) findViewById(R.id.ring_average)).isChecked()) {
            statKeys.add("TS_Ringing");
            checkedCount++;
            functionNames.add("average");
            functionTypes.add("time");
            statLabels.add("Ave Ringing");
        }
        if (((CheckBox) findViewById(R.id.ring_max)).isChecked()) {
            statKeys.add("TS_Ringing");
            checkedCount++;
            functionNames.add("max");
            functionTypes.add("time");
            statLabels.add("Max Ringing");
        }
        if (((CheckBox) findViewById(R.id.ring_min)).isChecked()) {
            statKeys.add("TS_Ringing");
            checkedCount++;
            functionNames.add("min");
            functionTypes.add("time");
            statLabels.add("Min Ringing");
        }
        if (((CheckBox) findViewById(R.id.ring_std)).isChecked()) {
            statKeys.add("TS_Ringing");
            checkedCount++;
            functionNames.add("std");
            functionTypes.add("time");
            statLabels.add("Std Ringing");
        }
    }
    
    /**
     * Unticks every checkbox that collectSelections reads, so a checkbox added to one method must
     * be added to the other; the stats and graph tabs call it so each visit starts with nothing
     * selected.
     */
    public final void clearSelections() {
        ((CheckBox) findViewById(R.id.sip_ringing)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_established)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_disconnecting)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_connecting)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_navId)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_callingId)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_signallingId)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_calledId)).setChecked(false);
        ((CheckBox) findViewById(R.id.sip_signalId)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_idle)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_callsettingup)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_callalerting)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_callactive)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_servicewating)).setChecked(false);
        ((CheckBox) findViewById(R.id.gsma_servicereconfig)).setChecked(false);
        ((CheckBox) findViewById(R.id.signal_air)).setChecked(false);
        ((CheckBox) findViewById(R.id.signal_mos)).setChecked(false);
        ((CheckBox) findViewById(R.id.signal_rssi)).setChecked(false);
        ((CheckBox) findViewById(R.id.signal_dbm)).setChecked(false);
        ((CheckBox) findViewById(R.id.qos_nosharing)).setChecked(false);
        ((CheckBox) findViewById(R.id.qos_diffsharing)).setChecked(false);
        ((CheckBox) findViewById(R.id.voipcond_checkbox)).setChecked(false);
        ((CheckBox) findViewById(R.id.videocond_checkbox)).setChecked(false);
        ((CheckBox) findViewById(R.id.video_checkbox)).setChecked(false);
        ((CheckBox) findViewById(R.id.voip_checkbox)).setChecked(false);
        ((CheckBox) findViewById(R.id.dropped_checkbox)).setChecked(false);
        ((CheckBox) findViewById(R.id.sa_average)).setChecked(false);
        ((CheckBox) findViewById(R.id.sa_max)).setChecked(false);
        ((CheckBox) findViewById(R.id.sa_min)).setChecked(false);
        ((CheckBox) findViewById(R.id.sa_std)).setChecked(false);
        ((CheckBox) findViewById(R.id.cd_average)).setChecked(false);
        ((CheckBox) findViewById(R.id.cd_max)).setChecked(false);
        ((CheckBox) findViewById(R.id.cd_min)).setChecked(false);
        ((CheckBox) findViewById(R.id.cd_std)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_average)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_max)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_min)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_std)).setChecked(false);
    }
    
    // Record the battery level as a table row.
    final void recordSample() {              
          
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast registers
        // nothing and returns the last battery intent, giving a one-off reading with no listener
        // to remove. Samples are taken once at start and once per alarm.
        Intent batteryChangedIntent = registerReceiver(
                null,
                new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
        
        // level over scale gives the percentage: level 45 and scale 50 give 90.0. If either extra
        // is missing, the sample shows 50.0.
        int rawlevel = batteryChangedIntent.getIntExtra("level", -1);
        int scale = batteryChangedIntent.getIntExtra("scale", -1);
        
        if (rawlevel != -1 && scale != -1) {
            batteryLevel = (((float)rawlevel / (float)scale) * 100.0f);
        } else {
            batteryLevel = 50.0f;
        }
        
        // Store the current voltage.
        voltage = batteryChangedIntent.getIntExtra("voltage", -1);
        
        // Memory is looked up on every sample, so each row shows the process size at that moment.
        voopeeMemory = getVoopeeMemory();
        
        new StringBuilder("level:: ").append(
            String.valueOf(batteryLevel));
        new StringBuilder("voltage:: ").append(
            String.valueOf(voltage));     
        new StringBuilder("voopee memory:: ").append(
            voopeeMemory);
        
        /*
         * Set current time and battery level on the table.
         */
        TableRow tbrow = new TableRow(this);
        
        TextView t1v = new TextView(this);
        // hh is the 12-hour clock and the pattern has no AM/PM marker, so 1 pm and 1 am both show
        // as 01.
        CharSequence time = 
            DateFormat.format("hh:mm:ss", System.currentTimeMillis());
        t1v.setText(time);
        t1v.setTextColor(Color.WHITE);
        t1v.setGravity(Gravity.CENTER);
        t1v.setTextSize(16);
        tbrow.addView(t1v);
        
        TextView t2v = new TextView(this);
        // The Time column is elapsedMinutes, the scheduled minutes since start, not a measured
        // duration.
        t2v.setText(String.valueOf(elapsedMinutes));
        t2v.setTextColor(Color.WHITE);
        t2v.setGravity(Gravity.CENTER);
        t2v.setTextSize(16);
        tbrow.addView(t2v);
        
        TextView t3v = new TextView(this);
        // Printed as a float, such as 90.0.
        t3v.setText(String.valueOf(batteryLevel));
        t3v.setTextColor(Color.WHITE);
        t3v.setGravity(Gravity.CENTER);
        t3v.setTextSize(16);
        tbrow.addView(t3v);
        
        TextView t4v = new TextView(this);
        t4v.setText(String.valueOf(voopeeMemory));
        t4v.setTextColor(Color.WHITE);
        t4v.setGravity(Gravity.CENTER);
        t4v.setTextSize(16);
        tbrow.addView(t4v);
        
        resultTable.addView(tbrow);
        /*
         * Record to log
         */
        resultLog.append("   " + time + "  ");
        resultLog.append("     " + String.valueOf(elapsedMinutes) + "    ");
        resultLog.append("   " + String.valueOf(batteryLevel) + "   ");
        resultLog.append("  " + String.valueOf(voltage));
        resultLog.append("  " + voopeeMemory);
        resultLog.append("\n");
    }
    
    /**
     * Looks up the running process whose name equals this class's package, ignoring case; if
     * several match, the last one wins, and if none does the pid stays 0 and the result is N/A.
     */
    private String getVoopeeMemory() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);         
        List< ActivityManager.RunningAppProcessInfo > procInfos = activityManager.getRunningAppProcesses();          
        // 0 is the not-found marker.
        int voopeePID = 0;
        for(int i = 0; i < procInfos.size(); i++)    {             
            
            if(procInfos.get(i).processName.equalsIgnoreCase("ph.privivex.nce")) {                 
                voopeePID = procInfos.get(i).pid;                
            }         
        }
        
        String voopeeMemory = "N/A";
        
        if(voopeePID != 0) {
            new StringBuilder("Voopee PID [").append(
                (voopeePID)).append("]");     
            // One pid in gives one MemoryInfo back, read at index 0.
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{voopeePID});
            Debug.MemoryInfo pidMemoryInfo = memoryInfo[0];
            // getTotalPss is in kilobytes; dividing by 1024 gives megabytes, so 51200 KB becomes
            // 50.00. String.format uses the default locale, so some devices print a comma as the
            // decimal separator.
            voopeeMemory = String.format("%.2f",((double) pidMemoryInfo.getTotalPss() / (double) 1024));
        }
        
        return voopeeMemory;
        
    }
    
    /**
     * True only for MEDIA_MOUNTED; read-only media report MEDIA_MOUNTED_READ_ONLY and count as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Writes the text log to a timestamped file in a fixed folder on external storage. Returns
     * null when the log is empty, storage is not mounted or the write fails. silent skips the confirmation dialog
     * and is used when the file is only needed as an email attachment.
     */
    final File saveResultFile(boolean silent) {
        // An empty log leaves the test state untouched: no notification and no reset.
        if (resultLog == null || TextUtils.isEmpty(resultLog)) {
            Toast.makeText(this, "Nothing to save!", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        // The test ends before the write is attempted, so the alarm is cancelled and the button
        // label restored even when storage is missing or the write fails.
        showFinishedNotification();
        
        File file = null;
        
        if (isStorageMounted()) {
            // The name has one-second resolution; two saves within the same second use the same
            // name, and the second write replaces the first file.
            String fileName = "battery_test_result_" +
                DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()) + ".txt";
            // Same folder path as the delete menu item uses; the two strings must match for delete
            // to find these files.
            String baseDirectory = Environment.getExternalStorageDirectory() + "/Voopee Battery Test";
            File voopeeFolder = new File(baseDirectory);
            // If mkdirs fails, the failure shows up as an exception when the stream opens below,
            // and the catch turns it into a null result.
            if (!voopeeFolder.exists()) {
                voopeeFolder.mkdirs();
            }
            
            file = new File(baseDirectory, fileName);
            // A failed write removes the file and returns null, so nothing is remembered.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // getBytes uses the platform default charset.
                fos.write(resultLog.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                file.delete();
                Toast.makeText(this, "Could not save file!", Toast.LENGTH_SHORT).show();
                return null;
            }
            
            // Only the email attachment option passes true here; stopping by hand and the
            // alarm-driven end pass false and show the dialog with the full path.
            if (!silent) {
                new AlertDialog.Builder(DebugInfoActivity.this, Common.getDialogTheme())
                .setMessage(String.format(VoopeeApplication.getAppContext().getString(R.string.message_file_saved), file.getAbsolutePath()))
                .setIcon(R.drawable.icon_question)
                .setTitle("File saved!")
                .setPositiveButton(VoopeeApplication.getAppContext().getString(R.string.yes).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog,
                            int which) {
                        }
                    })
                .create().show();
            }
            
            // Remembered only after a successful write, so the email option can attach it without
            // saving again.
            this.resultFile = file;
        } else {
            // Without mounted storage the method returns null, after the test has already been
            // ended above.
            Toast.makeText(this, R.string.sd_card_not_available, Toast.LENGTH_SHORT).show();
        }
        
        return file;
    }
    
    /**
     * Posts notification id 1 and ends the test: zeroes the sample fields, cancels the alarm and
     * restores the start label. Every way a test stops goes through here, including save and
     * email.
     */
    final void showFinishedNotification() {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens this activity; FLAG_ACTIVITY_NEW_TASK is set on the
        // intent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
        // request code 0.
        Intent backIntent = new Intent(this, DebugInfoActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mContentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0, backIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Channel id 1 must match the channel created below for Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "1");
        builder.setContentIntent(mContentIntent)
        .setSmallIcon(R.drawable.ic_stat_voopee)
        .setWhen(System.currentTimeMillis());
        builder.setContentText("Battery testing finished!")
        .setContentTitle("Voopee Battery Test");
        builder.setTicker("Battery testing finished!");
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);
        builder.setColor(Common.getInstance().getNotificationColor());
        builder.build();
        // On O and later a notification needs an existing channel, so it is created before notify;
        // creating it again with the same id on later calls does not add a second one. A null
        // sound makes the channel silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create or update. */
            NotificationChannel channel = new NotificationChannel("1",
                    "Battery test",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
        // The fixed id 1 replaces any earlier battery notification and is the id
        // cancelNotification removes.
        nm.notify(1, builder.build());

        // Reset the test state
        batteryLevel = 0;
        voltage = 0;
        // Zeroing elapsedMinutes makes the next run's rows start from 0; interval and duration are
        // read from the inputs again on start.
        elapsedMinutes = 0;
        intervalMinutes = 0;
        durationMinutes = 0;

        hintView.setVisibility(View.VISIBLE);
        
        // Cancelling here stops the chain, because only the receiver re-arms the alarm after it
        // fires.
        if (alarmManager != null) {
            alarmManager
                .cancel(alarmIntent);
        }
        
        // Restoring this label is what sends the next press of the start button down the start
        // branch.
        startButton.setText(VoopeeApplication.getAppContext().getString(R.string.start_test));        
    }
    
    /** Shows the options menu only while the graph panel is visible. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from being shown; the tab listeners call
        // supportInvalidateOptionsMenu so this check runs again after each panel change.
        if (graphPanel.getVisibility() == View.VISIBLE) {            
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from piling up if the menu is created again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_debug_info_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_battery_test:
                // Deletes each entry in the test folder and then the folder itself; the toast
                // reports the number of names listed, not the number actually deleted.
                if (isStorageMounted()) {
                    String baseDirectory = Environment.getExternalStorageDirectory() + "/Voopee Battery Test";
                    final File voopeeFolder = new File(baseDirectory);
                    if (voopeeFolder.exists() && voopeeFolder.isDirectory()) {
                        String[] files = voopeeFolder.list();
                        // With entries, each one is deleted before the folder; an empty folder is
                        // just removed and the no_file_deleted message names its path.
                        if(files.length > 0) {
                            for(int i = 0; i < files.length; i++)
                            {
                                File myFile = new File(voopeeFolder, files[i]);
                                myFile.delete();
                                new StringBuilder("deleted ").append(
                                    files[i]);
                            }
                            new StringBuilder("deleted ").append(
                                voopeeFolder);
                            voopeeFolder.delete();
                            Toast.makeText(this, 
                                String.format(getResources().getString(R.string.file_deleted), files.length),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            new StringBuilder("deleted ").append(
                                voopeeFolder);
                            voopeeFolder.delete();
                            Toast.makeText(this, 
                                String.format(VoopeeApplication.getAppContext().getString(R.string.no_file_deleted), baseDirectory),
                                Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No folder means no results have been saved yet.
                        Toast.makeText(this, R.string.folder_doesnt_exist, 
                            Toast.LENGTH_SHORT).show();            
                    }
                } else {
                    Toast.makeText(this, R.string.external_storage_not_available, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.email_battery_test:
                // An empty log means no test has started since the screen opened.
                if (resultLog == null || TextUtils.isEmpty(resultLog)) {
                    Toast.makeText(this, VoopeeApplication.getAppContext().getString(R.string.no_result_exists), Toast.LENGTH_SHORT).show();
                    break;
                }
            
                // Choosing email ends any running test first, so the log stops growing before it
                // is sent.
                showFinishedNotification();
            
                // One intent serves both buttons; each sets its own type and payload before
                // starting the chooser.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Battery Test Result");
            
                new AlertDialog.Builder(DebugInfoActivity.this, Common.getDialogTheme()).setIcon(R.drawable.icon_question)
                .setTitle(VoopeeApplication.getAppContext().getString(R.string.send_result))
                .setPositiveButton(R.string.email, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // message/rfc822 narrows the chooser to mail-capable apps, and the
                                // log goes in as body text.
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, resultLog.toString());
                                try {
                                    startActivity(Intent.createChooser(emailIntent,"Send mail..."));  
                                } catch(android.content.ActivityNotFoundException ex) {  
                                    // Click handlers already run on the UI thread, where
                                    // runOnUiThread runs the toast at once.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(DebugInfoActivity.this, R.string.no_email_client, Toast.LENGTH_SHORT).show();    
                                        }
                                    });
                                
                                }
                            }
                        })
                .setNegativeButton("Email attachment", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                emailIntent.setType("text/plain");
                                Uri uri = null;
                                // Reuses the file saved during this run, otherwise saves silently;
                                // a null from saveResultFile has already shown its own toast, so
                                // the handler just returns.
                                if (resultFile != null) {
                                    uri = Uri.fromFile(resultFile);
                                } else {
                                    File savedFile = saveResultFile(true);
                                    if (savedFile == null) {
                                        return;
                                    }
                                    uri = Uri.fromFile(savedFile);
                                }
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                try {
                                    startActivity(Intent.createChooser(emailIntent,"Send mail..."));  
                                } catch(android.content.ActivityNotFoundException ex) {  
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(DebugInfoActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();    
                                        }
                                    });
                                
                                } 
                            }
                        })
                .create().show();
                break;
        }
        
        // true is returned for every item, handled or not.
        return true;
    }
    
    /**
     * Removes notification id 1, the one showFinishedNotification posts.
     */
    final void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
    }

    /*
     * Sticker debugging buttons
     */
    @Override
    public void onClick(View v) {
        // Each button id selects a fixed sticker hash to load, except save, which empties the
        // sticker cache and table and returns. A hash equal to the current one is skipped;
        // otherwise loading runs on the io scheduler and results come back on the main thread,
        // where the toasts are shown.
        StickerRepository repository = StickerRepository.Companion.getInstance(this);

        // Kept only for an id outside the switch; the five buttons using this listener all set
        // their own hash or return.
        String stickerHash = "hash";

        switch (v.getId()) {
            case R.id.clear:
                stickerHash = "base20180913";
                break;
            case R.id.send:
                stickerHash = "diwali2018";
                break;
            case R.id.sticker_1:
                stickerHash = "broken";
                break;
            case R.id.sticker_2:
                stickerHash = "brokenjson";
                break;
            case R.id.save:
                StickersLocalDataSource dataSource = repository.localDataSource;
                dataSource.stickerCache.clear();
                dataSource.stickerDao.deleteAll();
                ToastUtils.show(this, "Sticker successfully clear");
                return;
        }

        // Skips a reload when the repository already holds this hash.
        if (repository.getCurrentHash().equals(stickerHash)) {
            Toast.makeText(getApplicationContext(), "No need to reload same sticker hash", Toast.LENGTH_LONG).show();
            return;
        }

        final String finalStickerHash = stickerHash;
        repository.loadStickers(true, stickerHash)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Consumer() {
                @Override
                public void accept(
                        Object o) throws Exception {
                    // On success the hash is recorded as current only after loading has finished.
                    repository.setCurrentHash(finalStickerHash);
                    Toast.makeText(getApplicationContext(), "Sticker Successfully changed to " + finalStickerHash, Toast.LENGTH_LONG).show();
                }
            }, new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    Throwable throwable = (Throwable) o;

                    // The hash is recorded on failure too, so pressing the same button again hits
                    // the same-hash check above. For brokenjson the failure is reported as a
                    // success; any other failure shows the error message.
                    repository.setCurrentHash(finalStickerHash);                  

                    if (finalStickerHash.equals("brokenjson")) {
                        Toast.makeText(getApplicationContext(), "Sticker Successfully changed to " + finalStickerHash, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    }
                }
            });
    }
    
    /**
     * Non-static inner class, so it reads and updates the activity's test fields; the constructor
     * is private, and the single instance is created in onCreate.
     */
    class AlarmReceiver extends BroadcastReceiver {
        private AlarmReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the private action triggers a sample; the intent filter registered in onCreate
            // admits no other.
            if (intent.getAction().equals("batteryChanged")) {
                
                // Re-arms the next one-shot alarm before recording, the same way the start button
                // armed the first; this chain is how sampling repeats.
                if (alarmManager != null) {
                    alarmManager
                        .cancel(alarmIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime()
                                + (intervalMinutes * 60 * 1000),
                            alarmIntent);
                    } else {
                            alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime()
                                + (intervalMinutes * 60 * 1000),
                            alarmIntent);
                    }
                }
                
                // Worked run: interval 20 and duration 50 record at 20, 40 and 60 minutes; 60 is
                // the first value not below 50, so the test ends after that row.
                elapsedMinutes = elapsedMinutes + intervalMinutes;
                recordSample();
                                
                // The final save writes the log with a dialog and also ends the test, cancelling
                // the alarm just re-armed above; the next call posts the notification and resets
                // once more.
                if (elapsedMinutes >= durationMinutes) {
                    saveResultFile(false);
                    showFinishedNotification();
                }
            }
        }
    }
}
