/*
 * Records a voice clip while the user holds the mic button, then lets the user review, re-record
 * and send it as a message, save it as a greeting, or attach it to a mood post. On ACTION_DOWN the
 * dialog takes audio focus and plays a ready tone; when the tone completes, the recorder starts
 * along with two handler loops: a clock every 200 ms and a level meter every 50 ms. Releasing the
 * mic, or the clock reaching maxDurationMs, calls finishRecording, which stops the recorder 200 ms
 * later and then either shows the review state or sends at once. The mode comes from the "flag"
 * argument or the fragment tag, and decides the title, the time limit and what the send item does.
 * Multi-recipient sends ask for a chat room first, with a progress dialog and a 30 s timer, and
 * then go out through the main activity's messagesManager.
 */
package ph.privivex.nce.messages.mms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.GreetingsManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Acts as the touch listener for the mic button (holding it records) and as the click listener for
 * the re-record button and the checkbox.
 */
public class MMSAudioDialog extends OptimizedDialogFragment implements View.OnClickListener, View.OnTouchListener {


    /**
     * Points at the dialog made by the last newInstance call, and is set back to null in
     * onDestroy.
     */
    private static MMSAudioDialog instance;
    /**
     * The touch handler, the tone callback, stopRecording and the call-event subscriber all read
     * recording to tell whether capture is under way. maxReached is set when the clock hits the
     * limit and cleared on each ACTION_DOWN. dialogShowing is true from onStart until dismiss or
     * onStop.
     */
    public static boolean recording, maxReached, dialogShowing;
    /** Mirrors hasRecording of the dialog last shown: a finished recording waits to be sent. */
    public static boolean recordingDone;
    /**
     * Mode codes compared against mode. Only the "flag" argument can select modeMoods, because the
     * tag fallback yields greetings or message only.
     */
    public static int modeMoods = 2323;
    public static int modeMessage = 1234;
    public static int modeGreetings = 4321;
    /**
     * Static, so it is shared by every instance; onActivityCreated sets it to 30000 ms for
     * greetings and 60200 ms otherwise, and the clock task compares against it.
     */
    static int maxDurationMs;
    /**
     * Rebuilt in each onCreateView; the checked drawable is tinted with the accent colour, and
     * onClick swaps between the two to match the checkbox state.
     */
    private static Drawable checkedDrawable;
    private static Drawable uncheckedDrawable;

    @BindView(R.id.mButton_Mic)
    Button mBtnMic;
    @BindView(R.id.mButton_Container)
    LinearLayout mButtonContainer;
    @BindView(R.id.mButton_Rerecord)
    Button mBtnRerecord;

    @BindView(R.id.mButton_Play)
    ImageButton btnPlay;

    @BindView(R.id.mDialog_Title)
    TextView mDialogTitle;
    @BindView(R.id.line)
    View line;
    @BindView(R.id.mRecord_Name)
    EditText mRecordName;
    @BindView(R.id.tv_pre_recording)
    TextView tvPreDescription;
    @BindView(R.id.tv_recording)
    TextView tvTitle;
    @BindView(R.id.layout_visual_seconds)
    TextView tvSeconds;
    @BindView(R.id.tv_slide)
    TextView tvSlide;
    @BindView(R.id.vis_visualizer)
    Visualizer visualizer;
    @BindView(R.id.layout_info)
    LinearLayout infoLL;
    @BindView(R.id.layout_app_bar_title)
    TextView tvInfoLength;
    @BindView(R.id.layout_app_bar_subtitle)
    TextView tvInfoSize;
    @BindView(R.id.layout_save_this_recording)
    CheckBox cbDoNotShow;
    @BindView(R.id.aa_TOOLBAR)
    Toolbar toolbar;
    /**
     * Built once with the view and again in onActivityCreated, where the mode is known;
     * resetRecorder can also replace it.
     */
    NCEMediaRecorder recorder;
    Handler timerHandler;
    private Runnable timerTask;
    Handler visualizerHandler;
    Runnable visualizerTask;
    int mode;
    /**
     * Zero means the clock has not started; the first tick of timerTask stamps the current time
     * here.
     */
    long startTime;
    /**
     * Together with minutes, holds the rounded elapsed time shown by the clock and used later for
     * the duration label sent with the clip.
     */
    int seconds;
    int minutes;
    public boolean hasRecording;
    /** The recording was sent. */
    public boolean isSent;
    /** The recording was thrown away through the toolbar's back button. */
    public boolean cancelled;
    /**
     * Guards a room request for 30 s; requestRoomStatus and sendToRecipients both assign it, and
     * cancelPendingSend cancels it and sets it back to null.
     */
    CountDownTimer timeoutTimer;
    ProgressDialog progressDialog;
    /**
     * Set while a room request from sendToRecipients is pending, so a second call does nothing
     * until cancelPendingSend clears it.
     */
    private boolean requesting;
    /**
     * Set to the recorder's output file once finishRecording completes; deleteRecording removes
     * this file.
     */
    private File audioFile;
    /**
     * Plays back the finished clip through btnPlay; it is built in finishRecording and stopped by
     * stopPlayback, onClick and the back button.
     */
    private NCEMediaPlayer mediaPlayer;
    /**
     * Holds the short press, release and mic-ready tones, not the recorded clip.
     */
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it; the
     * deferred finish, the call-event work and the touch follow-ups all run through it, in posting
     * order.
     */
    Handler uiHandler = new Handler();
    private EventBus eventBus;
    /**
     * Hidden until a recording completes; when it is null, resetUi and finishRecording look it up
     * again from the toolbar menu.
     */
    private MenuItem sendMenuItem;

    private Unbinder unbinder;

    public static MMSAudioDialog newInstance() {
        // Each call replaces the static instance, so only the newest dialog is reachable through
        // it.
        instance = new MMSAudioDialog();
        return instance;
    }

    public final boolean isShowing2() {
        // Returns false before the dialog exists and after it is gone, so callers can test
        // visibility without a null check.
        Dialog dialog = getDialog();
        return dialog != null ? getDialog().isShowing() : false;
    }

    public static int getAccentColor() {
        // Needs the main activity instance to exist; otherwise the call fails.
        return HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.material_blue_500);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title bar and applies the app's current theme style.
        setStyle(STYLE_NO_TITLE, Common.getThemeStyle());

    }

    @Override
    public void onStart() {
        super.onStart();
        dialogShowing = true;
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The height is fixed at dpToPx(342), and the width is the full screen width in pixels
            // minus dpToPx(40).
            params.height = Utils.dpToPx(342);
            params.width = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(40);
            params.dimAmount = 0.30f;
            dialog.getWindow().setAttributes(params);
            // Pans the window instead of resizing it when the soft keyboard opens for the greeting
            // name field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Touches outside the dialog do not cancel it; it closes only through the back button,
            // the send paths or dismiss.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_voice_recorder_pullup, container, false);
        // The unbinder is released in onDestroyView; any bound view used after that point is no
        // longer valid.
        unbinder = ButterKnife.bind(this, view);
        toolbar.hideOverflowMenu();
        toolbar.setNavigationIcon(R.drawable.ic_back_btn_ic_in);
        cbDoNotShow.setVisibility(View.GONE);
        recorder = new NCEMediaRecorder(MMSAudioDialog.this);
        seconds = 0;
        minutes = 0;
        startTime = 0l;
        timerHandler = new Handler();
        // Each tick derives the clock from wall time: millis is the elapsed time plus 500 ms,
        // which rounds to the nearest second. For example, 1,700 ms elapsed gives millis 2,200, so
        // minutes 0 and seconds 2, shown as "00:02". With the message limit of 60200, recording
        // stops once the elapsed time reaches 59,700 ms; for greetings (limit 30000) it stops at
        // 29,500 ms.
        timerTask = new Runnable() {
            @Override
            public void run() {
                if (startTime == 0l)
                    startTime = System.currentTimeMillis();
                long millis = System.currentTimeMillis() - startTime + 500;
                minutes = (int) Math.floor(millis / 60000);
                seconds = (int) Math.floor((millis % 60000) / 1000);

                // Once minutes reaches 1 the label is pinned to "01:00" and seconds is zeroed, so
                // the duration strings built later also read 01:00.
                if (seconds == 60 || minutes == 1) {
                    tvSeconds.setText("01:00");
                    seconds = 0;

                } else {
                    tvSeconds.setText(Common.getInstance().formatTwoDigits(minutes) + ":"
                            + Common.getInstance().formatTwoDigits(seconds));
                }
                // Reaching the limit ends the clip here without waiting for the finger to lift;
                // maxReached tells the later ACTION_UP that the clip has already been finished.
                if (millis >= maxDurationMs) {
                    mBtnMic.setKeepScreenOn(false);
                    maxReached = true;
                    finishRecording(true);
                } else
                    timerHandler.postDelayed(this, 200);
            }
        };
        audioFile = null;
        visualizerHandler = new Handler();
        // Copies the recorder's peak level into the visualizer every 50 ms; the loop runs until
        // finishRecording or startRecording removes the callback.
        visualizerTask = new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    visualizer.setAmplitude(recorder.peakLevel);
                }
                visualizerHandler.postDelayed(visualizerTask, 50);
            }
        };
        // Every new view starts with no clip: these flags, including the static recordingDone
        // mirror, are cleared here.
        recording = false;
        hasRecording = false;
        recordingDone = false;
        cancelled = false;
        cbDoNotShow.setOnClickListener(this);
        mBtnMic.setOnTouchListener(this);
        mBtnRerecord.setOnClickListener(this);
        checkedDrawable = Utils.getCheckedBoxDrawable();
        uncheckedDrawable = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.ic_checkbox_off_ic);
        Common.getInstance().tintDrawable(checkedDrawable, getAccentColor());
        // The toolbar belongs to the dialog's own layout, so its menu is built directly here;
        // onCreateOptionsMenu works on the toolbar and ignores the null inflater.
        onCreateOptionsMenu(toolbar.getMenu(), null);
        return view;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // A "flag" argument decides the mode outright. Without arguments, a tag equal to
            // "greetings" gives modeGreetings and anything else gives modeMessage; for example,
            // showing with tag "greetings" gives a 30 s limit and the greeting title.
            mode = getArguments().getInt("flag");
            StringBuilder builder = new StringBuilder();
            builder.append("arg : ").append(mode);
        } else
            mode = (!TextUtils.isEmpty(getTag()) && getTag().equals("greetings")) ? modeGreetings : modeMessage;
        // made again now that the mode is known: the recorder takes its folder from the mode, and
        // the one made with the view saw none (its clips went to the greetings folder)
        recorder = new NCEMediaRecorder(MMSAudioDialog.this);
        setHasOptionsMenu(true);
        // Audio focus is requested and abandoned through the service's audio manager and focus
        // listener, so the service must be available at this point.
        audioManager = SipManager.getInstance().getHalfPriceService().getAudioManager();
        eventBus = EventBus.getDefault();
        // The check prevents a double registration if the dialog is re-created; onDestroy
        // unregisters it.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        if (mode == modeGreetings) {
            mDialogTitle.setText(StringUtils.getString(R.string.mRecord_record_greetings));
            tvPreDescription.setText(StringUtils.getString(R.string.mRecordholdmic));
            maxDurationMs = 30000;
        } else {
            mDialogTitle.setText(StringUtils.getString(R.string.send_audio));
            tvPreDescription.setText(StringUtils.getString(R.string.mmessage_durations));
            maxDurationMs = 60200;
        }
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
            isRecipientSelectionShown();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Does nothing until the views are bound, so it only takes effect when called from
        // onCreateView.
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_this_conversation);
            sendMenuItem = toolbar.getMenu().findItem(R.id.action_this_conversation_send);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button marks the clip as cancelled, closes the dialog, stops any
                    // preview, deletes the recorded file and releases the tones.
                    cancelled = true;
                    dismiss();
                    stopPlayback();
                    recorder.deleteOutputFile();
                    releasePlayer();
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Sends toolbar item clicks into onOptionsItemSelected, so they take the same
                    // path as fragment menu clicks.
                    return onOptionsItemSelected(item);
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // modeMessage sends the clip. Every other mode, moods included, takes the greeting
            // branch: it saves greetings_temp.m4a under the typed name on a background thread,
            // refreshes the greetings list if that view exists, and then applies the saved file.
            case R.id.action_this_conversation_send:
                if (mode == modeMessage) {
                    sendAudio();
                } else {
                    // read before dismiss() lets the view (and its bound fields) go
                    final String recordName = mRecordName.getText() == null ? "" : mRecordName.getText().toString();
                    dismiss();
                    // Save the recording as a greeting
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GreetingsManager manager = GreetingsManager.getInstance();
                            File file = manager.saveGreeting("greetings_temp.m4a", recordName,
                                    GreetingsManager.greetingType, "");
                            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moreManager != null
                                    && HalfPriceAndroidClientActivity.getInstance().moreManager.greetingsView != null) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.greetingsView.loadGreetings(true);
                            }
                            manager.applyGreeting(file);
                        }
                    }).start();
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void dismiss() {
        // The static flag is cleared before the fragment goes away, so other classes stop seeing a
        // visible dialog.
        dialogShowing = false;
        super.dismiss();
    }

    public final void sendAudio() {
        // isSent is set even when no file exists and the method only shows an error.
        isSent = true;
        if (recorder != null && recorder.getOutputFile() != null && recorder.getOutputFile().getPath() != null) {
            // The checkbox is read here, before the background thread starts, so the thread never
            // touches the view.
            final boolean doNotShow = cbDoNotShow.isChecked();
            new Thread(new Runnable() {
                public void run() {
                    StringBuilder durationBuilder = new StringBuilder();
                    // The duration label is "mm:ss", with seconds forced to 00 once minutes is 1.
                    // For example, minutes 0 and seconds 7 give "00:07".
                    durationBuilder.append(Common.getInstance().formatTwoDigits(minutes)).append(":").append(Common.getInstance().formatTwoDigits(minutes == 1 ? 0 : seconds));

                    if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
                        // While the recipient picker is shown, recipients come from it. Empty or
                        // single addresses (no ";") go out through sendMessageWithRoom and the
                        // dialog closes. Multiple addresses either ask for the room status, when
                        // the current thread has speedSend 0 and roomState 0, or go through
                        // sendToRecipients; those paths close the dialog themselves.
                        if (isRecipientSelectionShown()) {

                            String recipients = MessageRecipientSelectionActivity.getInstance().getCurrentAddress();
                            String groupId = MessageRecipientSelectionActivity.getInstance().groupId;

                            if (TextUtils.isEmpty(recipients) || !recipients.contains(";")) {
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMessageWithRoom(durationBuilder.toString(), recipients, false, recorder.getOutputFile().getPath(), null, "", "", null, groupId, "");
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
                                dismiss();
                            } else {

                                if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.speedSend == 0 && HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.roomState == 0) {
                                    requestRoomStatus(recipients);
                                } else {
                                    sendToRecipients(recipients);
                                }
                            }
                        } else {
                            // From a conversation view, single recipients, threads whose group id
                            // contains letters and have speedSend 1, and views with no message
                            // thread all get a plain MMS. Other multi-recipient threads ask for
                            // the room status when speedSend and roomState are both 0, use
                            // sendToRecipients when the group id has letters and speedSend is 0,
                            // and otherwise fall back to MMS.
                            String recipients = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress();
                            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null) {
                                if (!recipients.contains(";")) {
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMmsMessage(durationBuilder.toString(), false, recorder.getOutputFile().getPath(), "");
                                } else if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId()) || !HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId().matches(".*[a-zA-Z]+.*") || HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.speedSend != 1) {
                                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.speedSend == 0 && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.roomState == 0) {
                                        requestRoomStatus(recipients);
                                    } else if (!TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId()) && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId().matches(".*[a-zA-Z]+.*") && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.speedSend == 0) {
                                        sendToRecipients(recipients);
                                    } else {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMmsMessage(durationBuilder.toString(), false, recorder.getOutputFile().getPath(), "");
                                    }
                                } else {
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMmsMessage(durationBuilder.toString(), false, recorder.getOutputFile().getPath(), "");
                                }
                            } else {
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMmsMessage(durationBuilder.toString(), false, recorder.getOutputFile().getPath(), "");
                            }
                            dismiss();
                        }
                    }
                    // The preview player is released once the clip has been handed off.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append("cbDoNotShow.isChecked() :: ").append(doNotShow);
                    // A ticked checkbox turns audio preview off, so later recordings skip review
                    // and are sent directly from finishRecording.
                    if (NceAppSettings.Messaging.isAudioPreviewEnabled() && doNotShow) {
                        NceAppSettings.Messaging.setAudioPreviewEnabled(false);
                    }
                }
            }, "SendMMSAudioMessageThread").start();
        } else {
            // No output file is available, so the user sees an error and the dialog closes.
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.audio_not_generated));
            dismiss();
        }
    }

    /**
     * For a thread whose group id contains letters and has an owner, this shows a blocking
     * progress dialog on the UI thread and asks the service about the room, with ";" replaced by
     * "_" (for example "+111;+222" becomes "+111_+222"). For an all-digit group id it only marks
     * roomState 1 and sends nothing.
     */
    private void requestRoomStatus(final String recipients) {
        MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
        if (messagesManager.smsDetailsView.messageThread.groupId != null && messagesManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*") && messagesManager.smsDetailsView.messageThread.owner != null) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check keeps a second call from stacking another progress dialog and
                    // timer on top of a pending one.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", StringUtils.getString(R.string.you_both_should), true, false);
                        progressDialog.setCancelable(false);
                        // 30 s in total with one-second ticks; on expiry the pending state is
                        // cleared and a timeout notice is shown, and onTick has no visible effect.
                        timeoutTimer = new CountDownTimer(30000, 1000) {
                            @Override
                            public final void onFinish() {
                                cancelPendingSend(recipients);
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.request_timed_out));
                            }

                            @Override
                            public final void onTick(long millisUntilFinished) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("onTick   --->  ").append(millisUntilFinished / 1000);
                            }
                        };
                        timeoutTimer.start();
                    }
                }
            });
            NCESpeedChatServiceImpl.getInstance().checkRoom(recipients.replace(";", "_"));
        } else if (messagesManager.smsDetailsView.messageThread.groupId != null && messagesManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
            messagesManager.smsDetailsView.messageThread.roomState = 1;
        }
    }

    /**
     * Returns the dialog to the state before recording: it clears the flags, restores the labels
     * and title for the mode, hides the info row, re-record button, send item, play button,
     * checkbox and name field, and deletes the recorder's output file.
     */
    private  void resetUi() {
        hasRecording = false;
        recordingDone = false;
        mBtnMic.setText(StringUtils.getString(R.string.mButton_hold_the_mic));
        mBtnMic.setVisibility(View.VISIBLE);
        mBtnMic.setClickable(true);
        mButtonContainer.setVisibility(View.VISIBLE);
        tvTitle.setText(StringUtils.getString(R.string.mButton_tap_to_record));
        tvSeconds.setVisibility(View.INVISIBLE);
        tvSeconds.setText(R.string.mButton_tap_seconds);
        if (mode == modeGreetings)
            mDialogTitle.setText(StringUtils.getString(R.string.mRecord_record_greetings));
        else
            mDialogTitle.setText(StringUtils.getString(R.string.send_audio));
        infoLL.setVisibility(View.INVISIBLE);
        tvInfoLength.setText("");
        tvInfoSize.setText("");
        tvPreDescription.setVisibility(View.VISIBLE);
        mBtnRerecord.setVisibility(View.GONE);
        if (sendMenuItem != null)
            sendMenuItem.setVisible(false);
        else {
            if (toolbar.getMenu() != null) {
                sendMenuItem = toolbar.getMenu().findItem(R.id.action_this_conversation_send);
                if (sendMenuItem != null)
                    sendMenuItem.setVisible(false);
            }

        }
        recorder.deleteOutputFile();
        tvSlide.setVisibility(View.GONE);
        tvSlide.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.black_color));

        btnPlay.setVisibility(View.GONE);
        visualizer.setVisibility(View.VISIBLE);
        cbDoNotShow.setVisibility(View.GONE);
        mRecordName.setVisibility(View.GONE);
    }

    public final void finishRecording(final boolean playNow) {
        // The previous tone is released and replaced by the release tone; when that tone
        // completes, it abandons the audio focus taken on ACTION_DOWN.
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(HalfPriceAndroidClientActivity.getInstance().getApplicationContext(), R.raw.technology_button_rel);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);

            }
        });
        // Both loops stop at once, so the clock keeps the value of its last tick and the duration
        // strings use that value.
        timerHandler.removeCallbacks(timerTask);
        visualizerHandler.removeCallbacks(visualizerTask);
        // The recorder is stopped 200 ms later on uiHandler. deleteRecording posts its cleanup
        // with the same delay, which makes that cleanup run after this block.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.stopRecording();
                // The release tone plays only when asked for and only while the dialog is still
                // visible; otherwise focus is abandoned right away, because no tone completion
                // will do it.
                if (playNow && player != null && isShowing2()) {
                    player.start();
                } else {
                    audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                }
                audioFile = recorder.getOutputFile();
                mediaPlayer = new NCEMediaPlayer(btnPlay, audioFile);
                visualizer.setAmplitude(0);
                StringBuilder builder = new StringBuilder();
                builder.append("Bytes :: ").append(SmsMmsUtils.formatFileLength(audioFile));
                // Nothing in this block runs while the main activity's currentPage is 4.
                if ((HalfPriceAndroidClientActivity.getInstance().currentPage != 4)) {
                    // A file whose formatted length is "0 B" counts as a failed recording and
                    // takes the reset branch below.
                    if (recorder.getOutputFile() != null && !SmsMmsUtils.formatFileLength(audioFile).equals("0 B")) {
                        // The review state is shown when preview is on, in greetings mode, or when
                        // playNow is false (an incoming call or deleteRecording). For example, a
                        // message clip finished by the user with preview off skips review and is
                        // sent at once.
                        if (NceAppSettings.Messaging.isAudioPreviewEnabled() || mode == modeGreetings || !playNow) {
                            hasRecording = true;
                            recordingDone = true;
                            btnPlay.setVisibility(View.VISIBLE);
                            visualizer.setVisibility(View.GONE);
                            tvSlide.setVisibility(View.GONE);
                            tvSeconds.setVisibility(View.INVISIBLE);
                            tvSeconds.setText(R.string.mButton_tap_seconds);
                            cbDoNotShow.setVisibility(View.VISIBLE);
                            if (mode == modeGreetings)
                                tvTitle.setText(StringUtils.getString(R.string.mRecord_record_greetings));
                            else
                                tvTitle.setText(StringUtils.getString(R.string.send_audio));
                            mDialogTitle.setText(StringUtils.getString(R.string.mButton_recording_complete));
                            tvPreDescription.setVisibility(View.GONE);
                            mBtnRerecord.setVisibility(View.VISIBLE);
                            if (sendMenuItem != null)
                                sendMenuItem.setVisible(true);
                            else {
                                if (toolbar.getMenu() != null) {
                                    sendMenuItem = toolbar.getMenu().findItem(R.id.action_this_conversation_send);
                                    if (sendMenuItem != null)
                                        sendMenuItem.setVisible(true);
                                }

                            }
                            mBtnMic.setVisibility(View.GONE);
                            // The same 01:00 cap as the live clock.
                            if (seconds == 60 || minutes == 1) {
                                tvInfoLength.setText("01:00");


                            } else {
                                tvInfoLength.setText(Common.getInstance().formatTwoDigits(minutes) + ":"
                                        + Common.getInstance().formatTwoDigits(seconds));
                            }

                            tvInfoSize.setText(" " + SmsMmsUtils.formatFileLength(audioFile));
                            infoLL.setVisibility(View.VISIBLE);
                            // Greetings need a name, so the name field is shown, the send icon
                            // becomes a save icon, and the preview checkbox is hidden again.
                            if (mode == modeGreetings) {
                                mRecordName.setText("");
                                mRecordName.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                                if (sendMenuItem != null) {
                                    sendMenuItem.setIcon(AppCompatDrawableManager.get().getDrawable(VoopeeApplication.getAppContext(), R.drawable.ic_action_save));
                                }
                                cbDoNotShow.setVisibility(View.GONE);
                            }

                        } else {
                            // Sends straight away. The dialog is also dismissed here unless the
                            // recipient picker is showing, in which case sendAudio's own paths
                            // close it.
                            sendAudio();
                            if (!isRecipientSelectionShown()) {
                                dismiss();
                            }

                        }
                    } else {
                        if ((HalfPriceAndroidClientActivity.getInstance().currentPage != 4)) {
                            // An empty clip puts the dialog back to the ready state; the retry
                            // notice is shown only if the dialog is still visible.
                            resetUi();
                            if (isShowing2())
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.try_again));
                        }
                    }
                }

                // In moods mode inside the mood post screen, the clip is attached to the post
                // instead of being sent, and the dialog then closes even when no file exists.
                if ((getActivity() instanceof MoodsPostActivity) && mode == modeMoods) {

                    if (recorder != null && recorder.getOutputFile() != null && recorder.getOutputFile().getPath() != null) {

                        String audioPath = recorder.getOutputFile().getPath();
                        File audioFile = recorder.getOutputFile();
                        StringBuilder durationBuilder = new StringBuilder();
                        durationBuilder.append(Common.getInstance().formatTwoDigits(minutes)).append(":").append(Common.getInstance().formatTwoDigits(minutes == 1 ? 0 : seconds));

                        StringBuilder builder1 = new StringBuilder();
                        builder1.append("Audiopath ::").append(recorder.getOutputFile().getPath()).append(" duration :: ").append(durationBuilder.toString());
                        String duration = durationBuilder.toString();
                        MoodsPostActivity activity = (MoodsPostActivity) getActivity();
                        String path = MoodsFileUtils.getFilePath(audioFile);
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append("path :: ").append(path).append(" duration: ").append(duration);

                        // Hides any rich link preview and clears its source, so the post carries
                        // only the audio.
                        if (activity.moodsRichLinkParent.getVisibility() == View.VISIBLE) {
                            activity.moodsRichLinkParent.setVisibility(View.GONE);
                            activity.sourceContent = null;
                        }
                        MoodsMediaModel audioMediaModel = new MoodsMediaModel();
                        audioMediaModel.setFid(path);
                        audioMediaModel.setCt("audio");
                        // The list is cleared first, so the audio replaces any media already
                        // chosen.
                        activity.mediaList.clear();
                        activity.mediaList.add(audioMediaModel);
                        activity.stickerRecyclerView.setVisibility(View.GONE);
                        activity.mediaRecyclerview.setVisibility(View.GONE);
                        if (activity.postMenuItem != null) {
                            activity.postMenuItem.setEnabled(true);
                            activity.postMenuItem.setVisible(true);
                        }
                        activity.stickerParent.setVisibility(View.GONE);
                        activity.audioParent.setVisibility(View.VISIBLE);
                        activity.audioParent.bringToFront();
                        activity.audioDuration.setText(duration);
                        // setBackground exists only from API 16; older devices use the deprecated
                        // setter.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            activity.audioPlay.setBackground(activity.audioPlayDrawable);
                        else
                            activity.audioPlay.setBackgroundDrawable(activity.audioPlayDrawable);

                        // Tapping the play control in the post screen plays this file through the
                        // activity's inner click handler.
                        activity.audioPlay.setOnClickListener(activity.new AudioClickEvent(audioFile));

                    }
                    dismiss();
                }
            }
        }, 200);
    }

    /**
     * POSTING mode runs this on the thread that posts the event, which EventBus requires for
     * cancelEventDelivery. The finish itself is posted to uiHandler.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(CallEvent event) {
        // An incoming call during recording ends the clip without the release tone; playNow false
        // keeps it for review instead of sending. The event is then cancelled so lower-priority
        // subscribers do not receive it.
        if (event.type == CallEvent.TYPE_INCOMING && recording) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishRecording(false);
                }
            });
            eventBus.cancelEventDelivery(event);
        }
    }

    /** Stops the recording and throws away what was recorded. */
    public final void deleteRecording() {
        finishRecording(false);
        // Runs after the deferred finish posted above, which sets the file and the flags.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioFile != null) {
                    audioFile.delete();
                }
                // The flags are cleared after finishRecording has set them, so a deleted clip is
                // no longer reported as waiting to be sent.
                hasRecording = false;
                recordingDone = false;
            }
        }, 200);
    }

    public final void stopPlayback() {
        // The preview is stopped only while it is playing; otherwise this does nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stopPlayback();
            }
        }
    }

    /**
     * Despite its name, this resets the dialog to the ready state rather than capturing audio: it
     * plays the press tone, stops both loops and the recorder, zeroes the level meter, deletes the
     * output file and restores the pre-recording labels. releasePlayer acts on the old tone only
     * when preview is off outside greetings mode.
     */
    public final synchronized void startRecording() {
        releasePlayer();
        player = MediaPlayer.create(HalfPriceAndroidClientActivity.getInstance().getApplicationContext(), R.raw.technology_button_pres);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
            }
        });
        player.start();
        timerHandler.removeCallbacks(timerTask);

        visualizerHandler.removeCallbacks(visualizerTask);
        recorder.stopRecording();
        visualizer.setAmplitude(0);
        recorder.deleteOutputFile();
        tvSeconds.setVisibility(View.GONE);
        tvSeconds.setText(R.string.mButton_tap_seconds);
        tvTitle.setText(StringUtils.getString(R.string.mButton_tap_to_record));
        tvPreDescription.setVisibility(View.VISIBLE);
        infoLL.setVisibility(View.INVISIBLE);
        mBtnMic.setText(StringUtils.getString(R.string.mButton_hold_the_mic));
        mBtnMic.setClickable(true);
    }

    public final boolean isDurationZero() {
        // Stays true until a clock tick rounds to at least one second, which takes about 500 ms
        // after the first tick stamps startTime; ACTION_UP treats such a press as too short.
        return (seconds == 0 && minutes == 0);
    }

    public final void releasePlayer() {
        // The tone player is stopped and released only when preview is off and the mode is not
        // greetings; in other cases it is left as is.
        if (!NceAppSettings.Messaging.isAudioPreviewEnabled() && mode != modeGreetings) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onStop() {
        // Stops the preview, releases the recorder's audio record and the tone, and clears
        // dialogShowing, so leaving the screen frees the audio resources.
        super.onStop();
        stopPlayback();
        if (recorder.audioRecord != null) {
            recorder.audioRecord.release();
        }
        releasePlayer();
        dialogShowing = false;
    }

    @Override
    public void onClick(View v) {
        // In greetings mode the keyboard is hidden first, because the name field may hold focus.
        if (mode == modeGreetings) {
            View currentFocus = getDialog().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) VoopeeApplication.getAppContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        // Any click stops a playing preview before acting.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stopPlayback();
            }
        }
        if (v.getId() == R.id.mButton_Rerecord) {
            resetUi();
        } else if (v.getId() == R.id.layout_save_this_recording) {
            // The button drawable follows the new checked state, because the default check mark is
            // replaced by the tinted pair.
            if (cbDoNotShow.isChecked()) {
                cbDoNotShow.setButtonDrawable(checkedDrawable);
            } else {
                cbDoNotShow.setButtonDrawable(uncheckedDrawable);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference and unregisters from EventBus; eventBus is set only in
        // onActivityCreated, so onDestroy relies on that having run.
        instance = null;
        eventBus.unregister(this);

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        Rect outRect = new Rect();
        view.getHitRect(outRect);
        int x = (int) motionEvent.getX() + outRect.left;
        int y = (int) motionEvent.getY() + outRect.top;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                maxReached = false;
                // No recording can start while the call screen is active or a call resume is
                // pending; a failure notice is shown instead.
                if (CallScreenActivity.isActive || NCEPhoneCallReceiver.resumePending) {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.audio_recording_failiure));

                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append("on action down ").append(recording);
                    // A new press starts only when not already recording and transient audio focus
                    // is granted on the service's audio route. The recorder starts after the
                    // mic-ready tone completes, and the loops start only if the recording flag
                    // reads true after recorder.startRecording returns.
                    if (!recording && audioManager.requestAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener, SipManager.getInstance().getHalfPriceService().audioRouteType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        player = MediaPlayer.create(HalfPriceAndroidClientActivity.getInstance().getApplicationContext(), R.raw.mic_ready);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.start();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer player) {
                                recorder.startRecording();
                                if (recording) {
                                    visualizerHandler.postDelayed(visualizerTask, 50);
                                    timerHandler.postDelayed(timerTask, 200);
                                }
                            }
                        });
                        // Keeps the screen on while the mic is held and zeroes the clock so the
                        // first tick starts from now.
                        mBtnMic.setKeepScreenOn(true);
                        startTime = 0;
                        seconds = 0;
                        minutes = 0;
                        tvSeconds.setVisibility(View.VISIBLE);
                        tvPreDescription.setVisibility(View.INVISIBLE);
                        infoLL.setVisibility(View.INVISIBLE);
                        mBtnMic.setText(StringUtils.getString(R.string.mButton_recording).toUpperCase());
                        tvTitle.setText(StringUtils.getString(R.string.mButton_recording));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The mic label doubles as a state marker: if it shows the uppercase recording
                // text, the button is made unclickable.
                if (mBtnMic.getText().toString().equals(StringUtils.getString(R.string.mButton_recording).toUpperCase())) {
                    mBtnMic.setClickable(false);
                }
                // When the limit has already finished the clip but the flag still reads recording,
                // the dialog goes back to the ready state and the slide hint is reset.
                if (maxReached && recording) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startRecording();
                            tvSlide.setText(StringUtils.getString(R.string.mslide_up_to_cancel));
                            tvSlide.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.black_color));
                        }
                    });
                } else {
                    // Posted with no delay so it runs after work already queued on uiHandler. A
                    // press with zero duration is treated as too short: seconds is bumped so the
                    // zero check no longer holds, and the dialog resets. Otherwise an active
                    // recording is finished with the release tone.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder builder = new StringBuilder();
                            builder.append("action up is recording ").append(recording);
                            mBtnMic.setKeepScreenOn(false);
                            if (isDurationZero()) {
                                seconds++;
                                if (seconds == 60) {
                                    minutes = 1;
                                    seconds = 0;
                                }
                                startRecording();
                            } else if (recording) {
                                finishRecording(true);
                            }
                        }
                    }, 0);

                }

                break;
            }
            default: {
                break;
            }
        }
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views bound in onCreateView are released here; they must not be used after this
        // point.
        if (unbinder != null) {
            unbinder.unbind();
        }

    }

    /**
     * True only when the recipient picker activity and its contact panel both exist and the panel
     * is shown; any exception while checking counts as not shown.
     */
    public static boolean isRecipientSelectionShown() {
        try {
            if (MessageRecipientSelectionActivity.getInstance() != null && MessageRecipientSelectionActivity.getInstance().contactPanel != null) {
                if (MessageRecipientSelectionActivity.getInstance().contactPanel.isShown()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void sendToRecipients(final String recipients) {
        // The requesting flag makes repeated calls do nothing until cancelPendingSend clears it,
        // so only one room request and one progress dialog are live at a time.
        if (!requesting) {
            requesting = true;
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", StringUtils.getString(R.string.you_both_should), true, false);
                    progressDialog.setCancelable(false);
                    NCESpeedChatServiceImpl.getInstance().responseReceived = false;
                    // The room key joins addresses with "_" and drops every "+"; for example,
                    // "+111;+222" becomes "111_222".
                    String recipients2 = recipients.replaceAll(";", "_").replaceAll("\\+", "");
                    // The group id is captured now, so the response handler and the timer use the
                    // thread that was current when the request was made.
                    String groupId = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null ? HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId() : null;
                    NCESpeedChatServiceImpl.getInstance().requestRoom(recipients2, new SipManager.RoomResponseListener() {
                        @Override
                        public void handleResponse(Room room) {
                            if (room != null) {
                                // A missing status counts as 0 and falls through to the default
                                // branch, which is the fallback send.
                                int result = (TextUtils.isEmpty(room.status) ? 0 : Integer.valueOf(room.status));
                                MessageThread messageThread = new MessageThread();
                                switch (result) {
                                    // Status 200: when a message thread with a letter-containing
                                    // group id is open, stored threads and sms rows are rewritten
                                    // from the old group id to the room's id and name on a
                                    // background thread. The view then gets a rebuilt room thread
                                    // (roomState 1, speedSend 0), and the clip is sent through the
                                    // room.
                                    case 200:
                                        cancelPendingSend(recipients);
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("Utils.isMessageThread() :: ").append(Utils.isMessageThread());
                                        StringBuilder builder1 = new StringBuilder();
                                        builder1.append("HalfPriceAndroidClientActivity.getInstance().getMessagesManager().getState() :: ").append(HalfPriceAndroidClientActivity.getInstance().messagesManager.state);
                                        if (Utils.isMessageThread() && !TextUtils.isEmpty(groupId) && groupId.matches(".*[a-zA-Z]+.*")) {

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String whereClause = "group_id=?";
                                                    String[] whereArgs = new String[]{groupId};
                                                    ContentValues values = new ContentValues();
                                                    values.put("group_id", room.groupId);
                                                    values.put("group_name", room.groupName);
                                                    NCEDatabase.getDatabase().update("threads_table", values, whereClause, whereArgs);
                                                    NCEDatabase.getDatabase().update("sms", values, whereClause, whereArgs);
                                                }
                                            }).start();


                                            messageThread.address = recipients;
                                            messageThread.groupId = room.groupId;
                                            messageThread.groupName = room.groupName;
                                            messageThread.owner = room.owner;
                                            messageThread.memberCount = TextUtils.isEmpty(room.memberCount) ? 0 : Integer.valueOf(room.memberCount);
                                            messageThread.roomState = 1;
                                            // createdByOther is 1 only when the room reports a
                                            // creator number and SmsMmsUtils judges it to be
                                            // another number.
                                            messageThread.createdByOther = ((room.creatorNumber != null && SmsMmsUtils.isOtherNumber(room.creatorNumber))) ? 1 : 0;
                                            messageThread.roomId = room.roomId;
                                            messageThread.isGroup = true;
                                            messageThread.speedSend = 0;
                                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.setMessageThread(messageThread);

                                            }
                                            sendRoomMessage(room, room.groupId, recipients, false);

                                        }
                                        break;
                                    // Status 404: when a thread is open, it is marked in the
                                    // database as a speed send, the view gets a thread with
                                    // speedSend 1 under the same group id, and the clip is sent
                                    // with that id.
                                    case 404://Speed Send
                                        cancelPendingSend(recipients);
                                        if (Utils.isMessageThread() && !TextUtils.isEmpty(groupId)) {

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String whereClause = "group_id=?";
                                                    String[] whereArgs = new String[]{groupId};
                                                    ContentValues values = new ContentValues();
                                                    values.put("group_name", "Speed Send");
                                                    values.put("is_speed_send", "PaidSmsLocal");
                                                    NCEDatabase.getDatabase().update("threads_table", values, whereClause, whereArgs);
                                                }
                                            }).start();
                                            MessageThread mThread = new MessageThread();
                                            mThread.groupId = groupId;
                                            mThread.groupName = StringUtils.getString(R.string.speed_send);
                                            mThread.address = recipients;
                                            mThread.isGroup = true;
                                            mThread.speedSend = 1;
                                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.setMessageThread(mThread);

                                            }
                                            sendRoomMessage(room, groupId, recipients, false);
                                        }
                                        break;
                                    // Any other status, or no room at all, clears the pending
                                    // state and sends with fallback true and no room, then shows
                                    // an error notice.
                                    default:
                                        cancelPendingSend(recipients);
                                        sendRoomMessage(null, groupId, recipients, true);
                                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.error_creating_speed_send));
                                        break;
                                }
                            } else {
                                cancelPendingSend(recipients);
                                sendRoomMessage(null, groupId, recipients, true);
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.error_creating_speed_send));
                            }
                        }
                    });
                    // If no response arrives within 30 s, the same fallback send and notice
                    // happen. A response that arrives first cancels this timer through
                    // cancelPendingSend.
                    timeoutTimer = new CountDownTimer(30000, 1000) {
                        @Override
                        public final void onFinish() {
                            cancelPendingSend(recipients);
                            sendRoomMessage(null, groupId, recipients, true);
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.error_creating_speed_send));
                        }

                        @Override
                        public final void onTick(long millisUntilFinished) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("onTick   --->  ").append(millisUntilFinished / 1000);
                        }
                    };
                    timeoutTimer.start();
                }
            });
        }
    }

    public final void cancelPendingSend(String recipients) {
        // Every step checks its own state first, so calling this more than once does no harm. The
        // room transaction is removed under the normalized address list.
        requesting = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (SipManager.getInstance() != null && HalfPriceService.localProfile != null) {
            HalfPriceService.localProfile.getRoomTransactionMap().remove(SmsMmsUtils.normalizeAddressList(recipients));
        }
    }

    public final void sendRoomMessage(Room room, String groupId, String recipients, boolean fallback) {
        // The duration label is built as in sendAudio, with seconds forced to 00 at one minute.
        StringBuilder durationBuilder = new StringBuilder();
        durationBuilder.append(Common.getInstance().formatTwoDigits(minutes)).append(":").append(Common.getInstance().formatTwoDigits(minutes == 1 ? 0 : seconds));
        // The room, group id and fallback flag are passed to the details view; fallback is true
        // when no room could be obtained. The file path comes from the recorder, which must still
        // hold an output file.
        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(durationBuilder.toString(), recipients, false, recorder.getOutputFile().getPath(), null, "", "", true, false, room, groupId, fallback, "");
        HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
        dismiss();
    }

    /** True while the dialog is up. */
    public final boolean isRecording() {
        return isShowing2();
    }

    /** Stops what the dialog is playing, and a recording under way, which is kept for review. */
    public final void stopRecording() {
        stopPlayback();
        if (recording) {
            // The clip is finished only while the recording flag is set; otherwise the recording
            // state is left as it is.
            finishRecording(false);
        }
    }

    /** Stops the recording clock. */
    public final void stopTimer() {
        // The level meter loop keeps running; only the clock is removed.
        timerHandler.removeCallbacks(timerTask);
    }

    public final boolean hasRecorder() {
        return recorder != null;
    }

    /** A new recorder takes the place of a missing one; finishRecording(playNow) then ends the recording. */
    public final void resetRecorder(boolean playNow) {
        recorder = new NCEMediaRecorder(MMSAudioDialog.this);
        finishRecording(playNow);
    }

    /** Closes the dialog toolbar's open menu. */
    public final void hideActionBar() {
        toolbar.hideOverflowMenu();
    }

    /** Whether a finished recording waits for review: the audio preview setting. */
    public final boolean isPreviewChecked() {
        return NceAppSettings.Messaging.isAudioPreviewEnabled();
    }

    /** Sends the finished recording as the toolbar's send item does, whatever the flag. */
    public final void send(boolean dismiss) {
        sendAudio();
    }
}
