/*
 * Previews a photo or video attachment before it goes out as a media message, lets the user add a
 * caption and choose a view timer, and then hands the send to the thread details view.
 * onCreateView reads the arguments and resolves a URI for the media. loadMedia turns that URI into
 * a file path, and generateThumbnail builds the preview on a worker thread, posting results back
 * through the static handler. The send button either sends at once or first shows a details
 * dialog, depending on the confirmation setting. Group sends may first fetch or create a room
 * under a 30-second CountDownTimer that cancelRoomRequest tears down. The static mmsTime and the
 * shared MessagesCache compressedPaths map carry state from loading to sendMessage.
 */
package ph.privivex.nce.messages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * The fragment is its own listener for the timer RadioGroup. onCreateView registers it only after
 * setting the initial checked button, so that first setChecked call does not reach
 * onCheckedChanged, and mmsTime is assigned directly there instead.
 */
public class MMSPreviewFragment extends OptimizedFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * 0 while resumed and 1 after onPause. removeFragment does nothing while the value is 1, so no
     * fragment transaction is attempted while the fragment is paused.
     */
    public int pauseState = 0;
    /**
     * Group identifier taken from the arguments. The send routing treats a value containing a
     * letter (matching ".*[a-zA-Z]+.*") as a room id. prepareGroupSend marks an all-digit value as
     * selected instead of requesting a room.
     */
    public String groupId;
    /**
     * Recipients from the arguments; a ";" in the value marks a group send. An empty string makes
     * sendMessage use the current thread's address and makes onCreateView read the group id and
     * send mode from the details view.
     */
    public String addresses;
    /**
     * Path of the media being shown. For videos onCreateView points it at the thumbnail while
     * videoPath holds the video. loadMedia may replace it with a resolved path, and sendMessage
     * clears it after the send.
     */
    public String filePath;
    /** The media shown, of those picked. */
    public int currentIndex = 0;
    /** 1 while the preview is shown full size; back returns it to 0. */
    public int displayMode = 0;
    private CoolBarDialog coolBarDialog;
    public Button confirmButton;
    public AlertDialog confirmDialog;
    /**
     * One of the four photo/video, camera/gallery tags from Constants. isVideoMedia and
     * isPhotoMedia test it, and finishMediaPreview uses it to reopen the matching source.
     */
    public String mediaType = Constants.photoFromGalleryTag;
    static final String TAG = MMSPreviewFragment.class.getSimpleName();
    /**
     * Static and created on the UI thread in onCreateView, then set to null in onDestroyView.
     * Worker threads post UI updates through it only while it is non-null, so results that arrive
     * after the view is gone are dropped.
     */
    private static Handler handler;

    /**
     * Timer value sent with the message: "0" for off, or "1", "3" or "7" from the radio buttons.
     * It is static, so the last choice outlives the instance, but every onCreateView resets it
     * from the message or to "0".
     */
    public static String mmsTime = "0";
    HalfPriceAndroidClientActivity activity;
    /**
     * Thumbnail image path. It comes from the arguments and is replaced by generateThumbnail when
     * that method builds or saves a thumbnail. deleteTempFiles removes this file for camera
     * videos.
     */
    private String thumbnailPath;
    /**
     * isFromSend is set on send so beforeTextChanged keeps insertedEmojis intact when the text is
     * cleared; typing an emoji resets it. When isOneMusic is set, the compose box is not prefilled
     * and the sent caption appends the original caption.
     */
    private boolean isFromSend, isOneMusic;
    private ProgressDialog loadingDialog;                // ProgressDialog used on both photo & video preview
    private Uri fileUri;
    /**
     * Path of the video file. For camera videos it is derived from filePath in onCreateView; for
     * gallery videos generateThumbnail sets it. sendMessage may rewrite it to the Videos directory
     * copy.
     */
    private String videoPath = "";
    /**
     * originalMessage keeps the raw message argument. Its JSON fields "path", "caption", "timer"
     * and "url" are read later through getJsonValue, after message itself has been replaced by the
     * caption.
     */
    private String originalMessage, groupName, message, shortUrl = "";
    private boolean isFromThread;                        // indicates whether preview was launched from thread
    private View dialogView;
    private TextView detailValue, detailTitle, detailLabel, sizeValue;
    private CheckBox confirmCheckBox;
    private Drawable checkedDrawable, uncheckedDrawable;
    private AlertDialog.Builder dialogBuilder;
    /**
     * 30-second timeout for a room request, started by prepareGroupSend or createRoomAndSend.
     * cancelRoomRequest stops it and clears the field.
     */
    private CountDownTimer sendTimer;
    private ProgressDialog sendProgressDialog;    // ProgressDialog used while creating the group room
    /**
     * Set while createRoomAndSend waits for a response, so a second tap cannot start another room
     * request. cancelRoomRequest clears it on every outcome.
     */
    private boolean sendingInProgress;
    private Unbinder unbinder;

    /**
     * composeHeight is the starting height plus three times the starting height less 5. For a 60
     * px box, temp is 55 and composeHeight is 60 + 3 × 55 = 225. The scroll view takes this cap
     * once the text passes four lines.
     */
    int startingHeight, composeHeight;
    /**
     * Last non-zero line count of the compose box. It keeps its old value while the EditText
     * reports 0 before layout.
     */
    private int lineCount = 0;

    @BindView(R.id.mms_edit_message)
    public EditText mmsComposeMessage;
    @BindView(R.id.mms_scroll)
    ScrollView mmsScroll;
    private LinearLayout.LayoutParams scrollParams;
    ToolbarManager toolbarManager;
    /**
     * Two-char insertions whose first char has Character type 19 or 28 (SURROGATE or
     * OTHER_SYMBOL). On send they are written to the recent emoticons table; deleting one removes
     * its first match from the list.
     */
    List<CharSequence> insertedEmojis = new ArrayList<>();
    @BindView(R.id.iv_preview)
    ImageView imagePreview;
    private FabButtonManager fabManager;
    @BindView(R.id.iv_video_preview)
    ImageView ivVideoPreview;
    @BindView(R.id.description_bar)
    public LinearLayout descriptionBar;
    @BindView(2131296887)
    ImageView emojiBarIcon;
    @BindView(2131296702)
    TextView tvCharCount;

    @BindView(R.id.tv_view_time)
    TextView tvViewTime;
    @BindView(R.id.rbTimerOff)
    RadioButton timerOff;
    @BindView(R.id.rgTimer)
    RadioGroup timerGroup;
    @BindView(R.id.rbTimer3)
    RadioButton timer3;
    @BindView(R.id.rbTimer7)
    RadioButton timer7;
    @BindView(R.id.rbTimer1)
    RadioButton timer1;
    @BindView(R.id.timer_option)
    LinearLayout timerOption;
    @BindView(R.id.send)
    ImageButton btnSend;

    /**
     * Builds the preview in a fixed order. It reads the arguments, derives paths and the URI, sets
     * up the layout and timer, and starts loadMedia. Then it builds the reusable details dialog,
     * attaches the text watcher and the send and checkbox handlers, and finally hides the
     * activity's main views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays 0 unless addresses is empty, in which case the current thread's send mode is read
        // for updateSendButtonState.
        int sendMode = 0;
        View rootView = inflater.inflate(R.layout.x_mms_preview, container, false);
        activity = HalfPriceAndroidClientActivity.getInstance();
        unbinder = ButterKnife.bind(this, rootView);
        fabManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        // Without arguments every field keeps its default except thumbnailPath, which is set to an
        // empty string.
        Bundle arguments = getArguments();
        if (arguments != null) {
            filePath = arguments.getString("path");
            mediaType = arguments.getString("type");
            message = arguments.getString("message");
            groupId = arguments.getString("groupId");
            shortUrl = arguments.getString("shortUrl");
            CharSequence gName = arguments.getCharSequence("groupName");
            groupName = gName != null ? gName.toString() : null;
            isFromThread = arguments.getBoolean("isFromThread");
            isOneMusic = arguments.getBoolean("isOneMusic");
            if (message == null) {
                message = "";
            }
            addresses = arguments.getString("addresses");
            thumbnailPath = arguments.getString("thumbnailPath");
        } else {
            thumbnailPath = "";
        }

        // Saved before message is overwritten with its caption below, so the timer and path can
        // still be read from the full JSON body.
        originalMessage = message;
        if (isVideoMedia()) {
            // the recorded video is kept under the Videos directory; the preview shows its thumbnail
            videoPath = filePath.replace(Constants.videoDir, Constants.videosDir);
            filePath = thumbnailPath;
        }

        new StringBuilder(" :: ").append(addresses);
        // A non-empty message is read as JSON. Its "path" replaces filePath and its "caption"
        // becomes the text prefilled in the compose box.
        if (!message.equals("")) {
            filePath = SmsMmsUtils.getJsonValue(message, "path");
            message = SmsMmsUtils.getJsonValue(message, "caption");

            // The URI points at the video file for videos and at the image for photos. It stays
            // null when the message is empty and filePath is null.
            if (isVideoMedia()) {
                fileUri = Uri.parse(videoPath);
            } else {
                fileUri = Uri.parse(filePath);
            }
        } else if (filePath != null) {
            if (isVideoMedia()) {
                fileUri = Uri.parse(videoPath);
            } else {
                fileUri = Uri.parse(filePath);
            }
        }
        new StringBuilder("path :: ").append(filePath).append(" message:: ").append(message);

        // Created here on the main thread, so runnables posted from the thumbnail worker run on
        // the UI thread.
        handler = new Handler();
        btnSend.setClickable(true);

        imagePreview.setVisibility(View.VISIBLE);
        mmsComposeMessage.setFocusable(true);

        // Held so the text watcher can change the scroll view's height in place as lines are
        // added.
        scrollParams = (LinearLayout.LayoutParams) mmsScroll.getLayoutParams();

        checkedDrawable = Utils.getCheckedDrawable();
        uncheckedDrawable = VoopeeApplication.getInstance().getResources().getDrawable(R.drawable.x_selector_unchecked_green);
        // The first global layout gives the measured height of the compose box. The zero check
        // makes the cap calculation run once, even on older versions where the listener is not
        // removed.
        mmsComposeMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                new StringBuilder("startingHeight :: ").append(startingHeight);
                if (startingHeight == 0) {
                    // maximum compose height: the starting height plus three more lines
                    startingHeight = mmsComposeMessage.getHeight();
                    composeHeight = startingHeight;
                    int temp = composeHeight - 5;
                    for (int x = 0; x < 3; x++) {
                        composeHeight = composeHeight + temp;
                    }
                }
                if (mmsComposeMessage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mmsComposeMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Videos get no timer option; only photos can be sent with a view timer.
        if (isVideoMedia()) {
            timerOption.setVisibility(View.GONE);
            toolbarManager.setToolbarTitle(TAG, StringUtils.getString(R.string.p_dialog_title_video_preview));
        } else if (isPhotoMedia()) // added photos from gallery
        {
            ivVideoPreview.setVisibility(View.GONE);
            // A photo counts as possibly animated when its extension is gif or webp, or when its
            // content type contains gif or webp. checkAnimated then decides in a callback:
            // animated images get the GIF title and hide both the timer and the caption bar, still
            // images show both.
            if (!TextUtils.isEmpty(filePath) && (SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("gif")
                    || SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("webp")
                    || !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)))
                    && (HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)).contains("gif")
                    || HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)).contains("webp")))) {
                SmsMmsUtils.checkAnimated(filePath, new Callback() {
                    @Override
                    public void onResult(Object object) {
                        if ((boolean) object) {
                            toolbarManager.setToolbarTitle(TAG, StringUtils.getString(R.string.p_dialog_title_gif_preview));
                            timerOption.setVisibility(View.GONE);
                            descriptionBar.setVisibility(View.GONE);
                        } else {
                            toolbarManager.setToolbarTitle(TAG, StringUtils.getString(R.string.p_dialog_title_photo_preview));
                            timerOption.setVisibility(View.VISIBLE);
                            descriptionBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                toolbarManager.setToolbarTitle(TAG, StringUtils.getString(R.string.p_dialog_title_photo_preview));
                timerOption.setVisibility(View.VISIBLE);
                descriptionBar.setVisibility(View.VISIBLE);
            }
        }

        // Load MMS timer
        if (!addresses.equals("")) {
            // The timer is restored from the original JSON body only when recipients are given.
            // Any value other than "1", "3" or "7" falls back to off, so "5" or a missing value
            // gives "0".
            String timerValue = SmsMmsUtils.getJsonValue(originalMessage, "timer");
            if (timerValue.equals("3")) {
                timer3.setChecked(true);
                mmsTime = "3";
            } else if (timerValue.equals("7")) {
                timer7.setChecked(true);
                mmsTime = "7";
            } else if (timerValue.equals("1")) {
                timer1.setChecked(true);
                mmsTime = "1";
            } else {
                timerOff.setChecked(true);
                mmsTime = "0";
            }
        } else {
            timerOff.setChecked(true);
            mmsTime = "0";
        }
        // Attached after the initial setChecked, so only later user choices update mmsTime through
        // onCheckedChanged.
        timerGroup.setOnCheckedChangeListener(this);
        timer3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        timer7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        timer1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tvViewTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tvViewTime.setClickable(false);

        // Camera media loads with forceLoadFromFile set. That flag is passed to
        // prepareImageNoBitmap, and it also keeps still-photo bitmaps out of the memory cache;
        // gallery media loads without it.
        if (mediaType.equals(Constants.photoFromCameraTag) || mediaType.equals(Constants.videoFromCameraTag)) {
            loadMedia(true);
        } else {
            loadMedia(false);
        }

        // The details view is inflated once. The send button and showFileInfo fill in its labels
        // before each showing of confirmDialog.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.x_mms_media_info, null);
        detailValue = (TextView) dialogView.findViewById(R.id.tvDetailValue);
        detailLabel = (TextView) dialogView.findViewById(R.id.tvDetailLabel);
        detailTitle = (TextView) dialogView.findViewById(R.id.tvDetailTitle);
        sizeValue = (TextView) dialogView.findViewById(R.id.tvSizeValue);
        confirmButton = (Button) dialogView.findViewById(R.id.confirmSend);
        confirmCheckBox = (CheckBox) dialogView.findViewById(R.id.dntShow);
        // Stays true while the preview is shown; onPause and the end of the send thread set it
        // back to false.
        HalfPriceAndroidClientActivity.mmsPreviewShown = true;

        // The OK button routes the send exactly as the send button does when confirmation is off.
        // Cancel resets goToGroupDetails and makes the send button clickable again.
        dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(StringUtils.getString(R.string.menu_details))
                .setView(dialogView)
                .setPositiveButton(StringUtils.getString(R.string.okay).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new StringBuilder("groupId: ").append(groupId);
                        // Send message
                        dialog.dismiss();
                        // Group routing, checked in order. A lettered groupId on a type 1 thread
                        // sends directly. A type 0 thread that is not selected goes to
                        // prepareGroupSend. A lettered groupId on a type 0 thread creates a room
                        // and then sends. Any other non-empty groupId sends directly, and no
                        // groupId creates a room.
                        if (addresses.contains(";")) {
                            if (!TextUtils.isEmpty(groupId) && groupId.matches(".*[a-zA-Z]+.*") && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 1) {
                                sendMessage(null, groupId, false);
                            } else if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 0
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.selected == 0) {
                                prepareGroupSend();
                            } else if (!TextUtils.isEmpty(groupId) && groupId.matches(".*[a-zA-Z]+.*") &&
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 0) {
                                // Create room and send message
                                createRoomAndSend();
                            } else if (!TextUtils.isEmpty(groupId)) {
                                // send message
                                sendMessage(null, groupId, false);
                            } else {
                                // Create room and Send message
                                createRoomAndSend();
                            }
                        } else {
                            // Just send message to individual thread
                            sendMessage(null, null, false);
                        }
                    }
                })
                .setNegativeButton(StringUtils.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SMSDetailsView.goToGroupDetails = false;
                        dialog.dismiss();
                        // The send button is made unclickable when pressed, so cancelling must
                        // turn it back on or the preview could not send again.
                        btnSend.setClickable(true);
                    }
                });

        // The dialog ignores outside touches and back, so only its two buttons close it.
        confirmDialog = dialogBuilder.create();
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        if (activity.toolbarManager.searchView != null) {
            activity.toolbarManager.searchView.setVisibility(View.GONE);
        }
        emptySync();
        // Reuses the activity's shared dialog. If there is none, a new one is created with the MMS
        // type argument and stored back on the activity.
        coolBarDialog = HalfPriceAndroidClientActivity.getInstance().coolBarDialogRight;
        if (coolBarDialog == null) {
            try {
                coolBarDialog = CoolBarDialog.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("type", HalfPriceAndroidClientActivity.getInstance().getString(R.string.mms));
                coolBarDialog.setArguments(bundle);
                HalfPriceAndroidClientActivity.getInstance().coolBarDialogRight = coolBarDialog;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        mmsComposeMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence character = null;
                // count == 2 marks a two-char insertion such as a surrogate pair. With "hi" plus
                // an emoji at the end, s has length 4, start is 2 and 4 - 2 == 2, so the slice
                // runs from 2 to 4.
                if (count == 2) {
                    character = s.subSequence(start, ((s.length() - count == start) ? s.length() : (start + count)));
                    new StringBuilder("mms preview added char :: ").append(character);
                    if (Character.getType(character.charAt(0)) == 19 || Character.getType(character.charAt(0)) == 28) {
                        // text was added
                        if (insertedEmojis == null) {
                            insertedEmojis = new ArrayList<CharSequence>();
                        }
                        insertedEmojis.add(character);
                        isFromSend = false;
                    }
                }

                // getLineCount returns 0 before the view is laid out; keeping the previous count
                // avoids shrinking the box at that moment.
                if (mmsComposeMessage.getLineCount() != 0) {
                    lineCount = mmsComposeMessage.getLineCount();
                }

                new StringBuilder("Current Lines Detected :: ").append(lineCount);

                // Past four lines the scroll view is fixed at composeHeight so the text scrolls
                // inside it. At four lines or fewer it wraps its content.
                if (lineCount > 4) {
                    new StringBuilder("Setting the height of composeMessage to ").append(composeHeight);
                    scrollParams.height = composeHeight;
                    mmsComposeMessage.requestFocus();
                } else {
                    scrollParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    mmsComposeMessage.requestFocus();
                }

                // The counter shows the length out of 70 and turns red only at exactly 70. "70/70"
                // is red and "69/70" is white.
                tvCharCount.setText(s.length() + "/70");
                if (s.length() == 70) {
                    tvCharCount.setTextColor(Color.RED);
                } else {
                    tvCharCount.setTextColor(Color.WHITE);
                }
                // Posted so the line count is read after the new text has been laid out. The
                // counter is visible only when the text spans more than one line.
                mmsComposeMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        new StringBuilder("onTextChange() :: geLineCount = ").append(mmsComposeMessage.getLineCount());
                        if (mmsComposeMessage.getLineCount() > 1) {
                            tvCharCount.setVisibility(View.VISIBLE);
                        } else {
                            tvCharCount.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                CharSequence character = null;
                new StringBuilder("beforeTextChange() :: geLineCount = ").append(mmsComposeMessage.getLineCount());
                new StringBuilder("mms preview beforeTextChanged isFromSend: ").append(isFromSend);
                // Removal tracking is skipped while isFromSend is set, so clearing the box after a
                // send does not drop emojis that are about to be recorded. Only the first matching
                // entry is removed.
                if (count == 2 && !isFromSend) {
                    character = s.subSequence(start, ((s.length() - count == start) ? s.length() : (start + count)));
                    new StringBuilder("mms preview removed char : ").append(character);
                    if (count == 2 && (Character.getType(character.charAt(0)) == 19 || Character.getType(character.charAt(0)) == 28)) {
                        // text was removed
                        if (insertedEmojis != null && insertedEmojis.size() > 0) {
                            int index = insertedEmojis.indexOf(character);
                            if (index >= 0) {
                                insertedEmojis.remove(index);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                new StringBuilder("afterTextChange() :: geLineCount = ").append(mmsComposeMessage.getLineCount());
            }
        });

        if (!message.equals("") && message != null) {
            // The line count is taken from the message split on CR, LF or CRLF. "a\nb\nc" gives 3.
            lineCount = message.split("\r\n|\r|\n").length;

            // The starting height comes from the details view's default compose height for the
            // current conversation, or from recipientSelection.selectedPosition when the manager
            // is in state 8. The cap is then computed as in the layout listener.
            if (SmsMmsUtils.isCurrentConversation()) {
                startingHeight = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.defaultComposeHeight;
            } else {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8) {
                    startingHeight = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.selectedPosition;
                }
            }

            composeHeight = startingHeight;
            int temp = composeHeight - 5;
            for (int x = 0; x < 3; x++) {
                composeHeight = composeHeight + temp;
            }
            new StringBuilder("Forward :: ").append(startingHeight).append(" - ").append(lineCount);
        }

        if (isOneMusic != true) {
            mmsComposeMessage.setText(message);
        }

        mmsComposeMessage.requestFocus();
        // Places the cursor after any prefilled caption.
        mmsComposeMessage.setSelection(mmsComposeMessage.getText().length());

        // Copied into a final local so the click listener can capture it.
        final String address = addresses;
        String currentGroupId = null;
        if (TextUtils.isEmpty(addresses)) {
            currentGroupId = activity.messagesManager.smsDetailsView.getCurrentGroupId2();
            sendMode = activity.messagesManager.smsDetailsView.getMessageSendMode();
        }

        new StringBuilder("MMS Preview address ::").append(addresses);
        new StringBuilder("MMS Preview groupId ::").append(TextUtils.isEmpty(addresses) ? currentGroupId : this.groupId);

        // Which recipient or group id the send button state is computed from depends on whether
        // addresses is empty. For an empty address the current thread's group id and send mode are
        // used.
        SmsMmsUtils.updateSendButtonState(address, TextUtils.isEmpty(addresses) ? currentGroupId : this.groupId, sendMode, btnSend, confirmButton, null);
        final String selectedGroupId = currentGroupId;
        // One tap records typed emojis off the UI thread, marks the conversation and disables the
        // button. It then either sends or shows the details dialog. The button is re-enabled by
        // sendMessage or by the dialog's Cancel.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSDetailsView.goToGroupDetails = false;
                isFromSend = true;
                // Emojis are written to the recent table on a worker thread, and the details view
                // reloads its recent list when it exists.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (insertedEmojis != null && insertedEmojis.size() > 0) {
                            for (CharSequence e : insertedEmojis) {
                                new StringBuilder("inserting emoji :: ").append(e);
                                RecentEmoticonsTable.addRecentEmoticonText(e);
                            }

                            if (activity != null && activity.messagesManager != null && activity.messagesManager.smsDetailsView != null) {
                                activity.messagesManager.smsDetailsView.loadRecentEmoticons();
                            }
                        }
                    }
                }).start();
                SmsMmsUtils.isConversationMatchAndMark(address, selectedGroupId, !TextUtils.isEmpty(selectedGroupId));

                btnSend.setClickable(false);
                Common.getInstance();
                Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
                // isMessagingEnabled returns the confirmation setting for this media type. When it
                // is off, the send is routed immediately with the same rules as the dialog's OK
                // button.
                if (!isMessagingEnabled(isVideoMedia())) {

                    //Group Conversation
                    if (addresses.contains(";")) {

                        if (!TextUtils.isEmpty(groupId) && groupId.matches(".*[a-zA-Z]+.*") && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 1) {
                            sendMessage(null, groupId, false);
                        } else if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 0
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.selected == 0) {
                            prepareGroupSend();
                        } else if (!TextUtils.isEmpty(groupId) && groupId.matches(".*[a-zA-Z]+.*") &&
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.threadType == 0) {
                            // Create room and send message
                            createRoomAndSend();
                        } else if (!TextUtils.isEmpty(groupId)) {
                            // send message
                            sendMessage(null, groupId, false);
                        } else {
                            // Create room and Send message
                            createRoomAndSend();
                        }
                    } else {

                        //individual conversation
                        sendMessage(null, null, false);
                    }

                } else {
                    // show the media details before sending
                    try {
                        // The size shown is for the video file, or for the compressed copy of the
                        // photo when compressedPaths holds one, otherwise for the original photo.
                        File file = new File(isVideoMedia() ? videoPath : (MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : filePath));
                        if (isPhotoMedia()) {

                            // The label reads normal for timer "0" and timed for any other value.
                            if (mmsTime.equals("0"))
                                detailLabel.setText(StringUtils.getString(R.string.normal));
                            else
                                detailLabel.setText(StringUtils.getString(R.string.timed));

                            detailTitle.setText(StringUtils.getString(R.string.p_dialog_file_size));
                            detailValue.setText("" + SmsMmsUtils.formatByteSize(file.length()));
                            sizeValue.setText("" + BitmapUtils.getLastBitmapSize());
                        }
                        //for videos
                        else if (isVideoMedia()) {
                            detailLabel.setText(StringUtils.getString(R.string.duration));
                            sizeValue.setText(SmsMmsUtils.getVideoDuration(file.getPath()));
                            detailValue.setText("" + SmsMmsUtils.formatFileLength(file));
                        }

                        // The checkbox starts unchecked every time the dialog opens. If it is
                        // checked when the send goes out, sendMessage turns confirmation off for
                        // that media type.
                        confirmCheckBox.setChecked(false);
                        confirmCheckBox.setButtonDrawable(uncheckedDrawable);
                        confirmDialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // The checkbox uses custom drawables, so each click swaps between the checked and
        // unchecked images to match its state.
        confirmCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmCheckBox.isChecked()) {
                    confirmCheckBox.setButtonDrawable(checkedDrawable);
                } else {
                    confirmCheckBox.setButtonDrawable(uncheckedDrawable);
                }
            }
        });

        // Tapping the video opens an external player through a URI from FileUtils with read
        // permission granted. When no player is installed, the ActivityNotFoundException is caught
        // and nothing opens.
        ivVideoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BitmapUtils.isLoading = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileUtils.getUriForFile(videoPath), "video/*")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        HalfPriceAndroidClientActivity.getInstance();
        HalfPriceAndroidClientActivity.refreshState();
        HalfPriceAndroidClientActivity.getInstance().hideMainViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        fabManager.hideFabNow();
        // videoCamFromBack is set by finishMediaPreview when it reopens a video recorder. It is
        // consumed once here, skipping the banner logic for that resume.
        if (!MessagesManager.videoCamFromBack) {
            // The banner is shown only when the details view exists, has no preview fragment
            // attached, and the manager is in neither state 8 nor state 11; otherwise the activity
            // state is refreshed.
            if (activity.messagesManager.smsDetailsView != null && activity.messagesManager.smsDetailsView.mmsPreviewFragment == null && activity.messagesManager.state != 8 && activity.messagesManager.state != 11) {
                activity.showBanner();
            } else {
                HalfPriceAndroidClientActivity.refreshState();
            }
        } else {
            MessagesManager.videoCamFromBack = false;
        }

        activity.hideMainViews();
        if (activity.messagesManager.smsDetailsView != null && activity.messagesManager.smsDetailsView.bottomBar != null) {
            activity.messagesManager.smsDetailsView.bottomBar.setVisibility(View.GONE);
        }
        pauseState = 0;

        if (HalfPriceAndroidClientActivity.getInstance().slidingPanel != null) {
            HalfPriceAndroidClientActivity.getInstance().slidingPanel.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseState = 1;
        HalfPriceAndroidClientActivity.mmsPreviewShown = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
        if (activity.messagesManager.state != 8) {
            activity.showBanner();
        }
        handler = null;

        if (HalfPriceAndroidClientActivity.getInstance().slidingPanel != null) {
            HalfPriceAndroidClientActivity.getInstance().slidingPanel.setEnabled(true);
        }
    }

    private synchronized void emptySync() {
    }

    /**
     * For a lettered group id with participants, shows a wait dialog on the UI thread unless one
     * is showing, starts a 30-second timeout, and requests the room by address. "+1;+2" becomes
     * "+1_+2". The timeout cancels the request and reports failure. An all-digit group id only
     * marks the thread selected, with no request.
     */
    public final void prepareGroupSend() {
        MessagesManager messagesManager = activity.messagesManager;

        if (messagesManager.smsDetailsView.messageThread.groupId != null && messagesManager.smsDetailsView.messageThread.groupId.matches(".*[a-zA-Z]+.*") && messagesManager.smsDetailsView.messageThread.participants != null) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // loadingDialog is the same field the media loader uses, so an already visible
                    // loading dialog suppresses a second dialog and a second timer.
                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                        loadingDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", StringUtils.getString(R.string.pls_wait), true, false);
                        loadingDialog.setCancelable(false);
                        sendTimer = new CountDownTimer(30000, 1000) {

                            @Override
                            public void onFinish() {
                                cancelRoomRequest();
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.group_get_failed_sending));
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                            }
                        };
                        sendTimer.start();
                    }
                }
            });
            NCESpeedChatServiceImpl.getInstance();
            NCESpeedChatServiceImpl.getRoom(addresses.replace(";", "_"));
        } else if (messagesManager.smsDetailsView.messageThread.groupId != null && messagesManager.smsDetailsView.messageThread.groupId.matches("\\d+")) {
            messagesManager.smsDetailsView.messageThread.selected = 1;
        }
    }

    /**
     * Creates a room for the recipients and sends once the response arrives, or sends as failed
     * after 30 seconds. Addresses are normalized by turning ";" into "_" and dropping "+", so
     * "+1;+2" becomes "1_2". Every outcome calls cancelRoomRequest, which clears
     * sendingInProgress.
     */
    public final void createRoomAndSend() {
        if (!sendingInProgress) {
            sendingInProgress = true;
            sendProgressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                    StringUtils.getString(R.string.pls_wait), true, false);
            sendProgressDialog.setCancelable(false);
            // Resets the service's roomReceived flag before the new request.
            NCESpeedChatServiceImpl.getInstance().roomReceived = false;
            String adds = addresses.replaceAll(";", "_").replaceAll("\\+", "");
            NCESpeedChatServiceImpl.getInstance();
            NCESpeedChatServiceImpl.createRoom(adds, new SipManager.RoomResponseListener() {
                @Override
                public void handleResponse(final Room room) {

                    // A null room is handled like a failed request: sendMessage runs with
                    // isFailCreateRoom set, and a snackbar reports the failure.
                    if (room != null) {
                        // an empty response code is treated as an unknown result
                        int result = TextUtils.isEmpty(room.responseCode) ? 0 : Integer.valueOf(room.responseCode);
                        MessageThread messageThread = new MessageThread();
                        switch (result) {

                            // On 200, when the network is up and the old group id contains a
                            // letter, local thread and sms rows move from the old id to the new
                            // room id and name on a worker thread. A group thread built from the
                            // room is set on the details view, and the message is sent with the
                            // room id.
                            case 200:
                                cancelRoomRequest();

                                new StringBuilder("sending from create room 200 :: ").append(groupId);
                                if (Utils.isNetworkAvailable() && (!TextUtils.isEmpty(groupId)) && (groupId.matches(".*[a-zA-Z]+.*"))) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String whereClause = "group_id=?";
                                            ContentValues update = new ContentValues();
                                            update.put("group_id", room.roomId);
                                            update.put("group_name", room.roomName);
                                            NCEDatabase.getDatabase().update("threads_table", update, whereClause, new String[]{groupId});
                                            NCEDatabase.getDatabase().update("sms", update, whereClause, new String[]{groupId});
                                        }
                                    }).start();

                                    messageThread.address = addresses;
                                    messageThread.groupId = room.roomId;
                                    messageThread.groupName = room.roomName;
                                    messageThread.createdBy = room.createdBy;
                                    // An empty member count becomes 0. otherNumber is 1 when
                                    // isOtherNumber reports other numbers among the participants,
                                    // which makes sendMessage show an error instead of sending.
                                    messageThread.memberCount = TextUtils.isEmpty(room.memberCount) ? 0 : Integer.valueOf(room.memberCount);
                                    messageThread.selected = 1;
                                    messageThread.otherNumber = ((room.participants != null) && (SmsMmsUtils.isOtherNumber(room.participants))) ? 1 : 0;
                                    messageThread.imageUrl = room.imageUrl;
                                    messageThread.isGroup = true;
                                    messageThread.threadType = 0;

                                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.setMessageThread(messageThread);
                                    }

                                    sendMessage(room, room.roomId, false);
                                }
                                break;
                            // On 404, with the network up and a group id present, the thread row
                            // is relabelled as a local speed send and a type 1 thread is built.
                            // The message is then sent under the existing group id with the room
                            // passed along.
                            case 404:
                                cancelRoomRequest();

                                new StringBuilder("sending from create room 404 :: ").append(groupId);
                                if (Utils.isNetworkAvailable() && (!TextUtils.isEmpty(groupId))) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String whereClause = "group_id=?";
                                            ContentValues update = new ContentValues();
                                            update.put("group_name", "Speed Send");
                                            update.put("is_speed_send", "PaidSmsLocal");
                                            NCEDatabase.getDatabase().update("threads_table", update, whereClause, new String[]{groupId});
                                        }
                                    }).start();

                                    messageThread.groupId = groupId;
                                    messageThread.groupName = StringUtils.getString(R.string.p_speedsend_header_text);

                                    messageThread.address = addresses;
                                    messageThread.isGroup = true;

                                    messageThread.threadType = 1;

                                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.setMessageThread(messageThread);
                                    }

                                    sendMessage(room, groupId, false);
                                }
                                break;
                            // Any other code, including 0 from an empty response code, sends the
                            // message marked as a failed room creation and shows the failure
                            // snackbar.
                            default:
                                cancelRoomRequest();
                                sendMessage(null, groupId, true);
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.group_get_failed));
                                break;
                        }
                    } else {
                        cancelRoomRequest();
                        sendMessage(null, groupId, true);
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.group_get_failed));
                    }
                }

            });

            // Timeout for the room request. After 30 s it takes the failure path, unless a
            // response has already cancelled it through cancelRoomRequest.
            sendTimer = new CountDownTimer(30000, 1000) {

                @Override
                public void onFinish() {
                    cancelRoomRequest();
                    sendMessage(null, groupId, true);
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.group_get_failed));
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                }

            };
            sendTimer.start();
        }
    }

    /**
     * Ends any room request. It clears the in-progress flag, stops and drops the timer, closes the
     * send progress dialog, and removes the pending room transaction stored on the local profile
     * under the normalized address list.
     */
    public final void cancelRoomRequest() {
        sendingInProgress = false;
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendProgressDialog != null && sendProgressDialog.isShowing()) {
            sendProgressDialog.dismiss();
        }
        if (SipManager.getInstance() != null && HalfPriceService.localProfile != null) {
            HalfPriceService.localProfile.getRoomTransactionMap().remove(SmsMmsUtils.normalizeAddressList(addresses));
        }
    }

    /**
     * Fills the details dialog with the photo's file size and its last bitmap dimensions under a
     * resolution label, then shows it with the checkbox reset.
     */
    public final void showFileInfo() {
        try {
            File file = new File(filePath);

            detailLabel.setText(StringUtils.getString(R.string.p_dialog_resolution));
            detailTitle.setText(StringUtils.getString(R.string.p_dialog_file_size));
            detailValue.setText("" + SmsMmsUtils.formatByteSize(file.length()));
            sizeValue.setText("" + BitmapUtils.getLastBitmapSize());

            confirmCheckBox.setChecked(false);
            confirmCheckBox.setButtonDrawable(uncheckedDrawable);
            confirmDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the current thread's otherNumber is 1, shows an error dialog and sends nothing.
     * Otherwise it dismisses the dialog, restores the compose UI and sends on a worker thread. A
     * room and currentGroupId2 are passed to the details view for group sends, and
     * isFailCreateRoom marks sends after a failed room request.
     */
    public final void sendMessage(final Room room, final String currentGroupId2, final boolean isFailCreateRoom) {

        SMSDetailsView sdv = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
        if (sdv != null && sdv.messageThread != null && sdv.messageThread.otherNumber == 1) {
            GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setDialogType(100);
            GenericMaterialDialog.dialogTitle = "";
            dialog.positiveText = StringUtils.getString(R.string.ok).toUpperCase();
            dialog.negativeText = "";
            dialog.setMessage(StringUtils.getString(R.string.adding_vpv_recipient_error)).show();
        } else {
            SMSDetailsView.goToGroupDetails = false;
            SmsMmsUtils.isConversationMatchAndMark(room != null ? room.participants : null, currentGroupId2, !TextUtils.isEmpty(currentGroupId2));

            //check if we disable confirmation
            if (confirmCheckBox.isChecked()) {
                if (isVideoMedia()) {
                    NceAppSettings.Messaging.setVideoConfirmationEnabled(activity, false);
                } else if (isPhotoMedia()) {
                    NceAppSettings.Messaging.setPhotoConfirmationEnabled(activity, false);
                }
            }

            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }

            btnSend.setClickable(true);
            if (getView() != null) {
                // Without recipients the whole preview view is hidden. With recipients only the
                // caption bar is hidden and two views are swapped, leaving the preview image in
                // place.
                if (addresses.equals("")) {
                    getView().setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.description_bar).setVisibility(View.GONE);
                    getView().findViewById(2131297229).setVisibility(View.GONE);
                    getView().findViewById(2131297228).setVisibility(View.VISIBLE);
                }
            }
            activity.messagesManager.showContainer();
            activity.messagesManager.smsDetailsView.restoreComposeState();
            activity.hideMainViews();
            activity.showBanner();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // State 2 is set at the start of the worker, before the send call; the
                    // recipient path sets it again through setState.
                    activity.messagesManager.state = 2;
                    new StringBuilder("mmsTime :: ").append(mmsTime);
                    new StringBuilder("sending............ ").append(originalMessage);

                    if (HalfPriceAndroidClientActivity.mmsSendPending) {
                        HalfPriceAndroidClientActivity.mmsSendPending = false;
                    }

                    String textCaption = "";
                    new StringBuilder("isOneMusic :: ").append(isOneMusic);
                    if (isOneMusic) {
                        // The typed caption is trimmed and the original caption is appended on a
                        // new line. Typing "hi" with an original caption "song" sends "hi\nsong".
                        textCaption = mmsComposeMessage.getText().toString().trim() + "\n" + SmsMmsUtils.getJsonValue(originalMessage, "caption");
                    } else {
                        textCaption = mmsComposeMessage.getText().toString().trim();
                    }

                    final String recordedPath = videoPath;
                    if (videoPath.contains(Constants.recordVideosDir)) {
                        // copy file to Videos directory
                        SmsMmsUtils.copyFile(Constants.recordVideosDir, videoPath.substring(videoPath.lastIndexOf("/")), Constants.videosDir, false);

                        // the sent message refers to the copy in the Videos directory
                        videoPath = videoPath.replace(Constants.recordVideosDir, Constants.videosDir);
                    }
                    if (!addresses.equals("")) {
                        new StringBuilder("videoPath:: ").append(videoPath);
                        new StringBuilder("Thumbnail for sent Video is :: ").append(MessagesCache.getInstance().compressedPaths.get(filePath));
                        new StringBuilder("using sendSms with address .. ").append(addresses).append(" roomId::").append(currentGroupId2);

                        if (addresses.contains(";") && (currentGroupId2 != null || (room != null && room.responseCode.equals("404")))) {
                            // existing group, or a new group after a 404 from create room
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(textCaption, addresses, false, MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : SmsMmsUtils.getJsonValue(originalMessage, "path"), mmsTime, videoPath, "", true, false, room, currentGroupId2, isFailCreateRoom, shortUrl);

                        } else {
                            //Send message on group send
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(textCaption, addresses, false, MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : SmsMmsUtils.getJsonValue(originalMessage, "path"), mmsTime, videoPath, "", true, false, null, groupId, isFailCreateRoom, shortUrl);
                        }

                        // Drops the recipient screen's reference to this preview before the
                        // manager moves to state 2.
                        activity.messagesManager.recipientSelection.mmsPreviewFragment = null;
                        activity.messagesManager.setState(2);
                    } else {
                        new StringBuilder("videoPath:: ").append(videoPath);
                        new StringBuilder("Thumbnail for sent Video is :: ").append(MessagesCache.getInstance().compressedPaths.get(filePath));

                        // With no recipients, the send goes to the address of the conversation
                        // currently open in the details view.
                        String currentAddress = activity.messagesManager.smsDetailsView.getCurrentAddress2();
                        currentAddress.contains(";");
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendSmsMessage(textCaption, currentAddress, false, MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : SmsMmsUtils.getJsonValue(originalMessage, "path"), mmsTime, videoPath, "", true, false, null, groupId, isFailCreateRoom, shortUrl);
                        activity.messagesManager.setState(2);
                    }

                    // recordedPath was captured before videoPath was rewritten, so the cache entry
                    // is removed under the original recorded path.
                    if (recordedPath.contains(Constants.recordVideosDir)) {
                        // drop the cache entry so the thumbnail is reloaded
                        MessagesCache.getInstance().compressedPaths.remove(recordedPath);
                    }

                    // This cleanup runs after the send call: the fragment is removed on the UI
                    // thread, filePath is cleared and the path cache is persisted.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.messagesManager.showSmsDetails();
                            removeFragment();
                        }
                    });
                    // These steps run on the worker after the send call. filePath is cleared, the
                    // path cache is saved, and the preview flag is reset, while the fragment is
                    // removed on the UI thread.
                    filePath = "";
                    Common.getInstance().saveCompressedPaths(MessagesCache.getInstance().compressedPaths);
                    HalfPriceAndroidClientActivity.mmsPreviewShown = false;
                    SMSDetailsView.isFirstLoad = true;
                }
            }).start();
        }
    }

    /**
     * Back first deletes temporary media unless the preview belongs to a share or forward, then
     * removes the fragment. From the recipient screen (recipient type 1) outside state 2 it clears
     * that screen's reference and goes back through the activity; otherwise it returns to the
     * compose UI.
     */
    public final void handleBack() {
        if (MessageRecipientSelectionActivity.getInstance() != null && !MessageRecipientSelectionActivity.getInstance().isShareOrForwardMessage()) {
            deleteTempFiles();
        }

        removeFragment();

        new StringBuilder("state :: ").append(activity.messagesManager.state);
        if (activity != null && activity.messagesManager != null && activity.messagesManager.recipientSelection.messageRecipientType == 1 && activity.messagesManager.state != 2) {
            activity.messagesManager.recipientSelection.mmsPreviewFragment = null;
            activity.onBackPressed();
        } else {
            returnToThread();
        }

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Used when the user declines the preview. For an MMS send it reopens the camera, recorder or
     * media chooser the media came from, on the recipient screen or in the thread depending on
     * isFromThread. For an SMS reply it deletes the temporary files instead.
     */
    public final void finishMediaPreview() {

        //MMS send
        if (addresses.equals("") || HalfPriceAndroidClientActivity.mmsSendPending || activity.messagesManager == null || activity.messagesManager.recipientSelection.messageRecipientType != 1) {

            // reopen the media source the preview was launched from
            if (!isFromThread) {
                if (mediaType.equals(Constants.photoFromCameraTag)) {
                    activity.messagesManager.recipientSelection.captureImage();
                } else if (mediaType.equals(Constants.videoFromCameraTag)) {
                    activity.messagesManager.recipientSelection.recordVideo();
                    // The flag makes the next onResume skip its banner handling once, while the
                    // recorder takes over.
                    MessagesManager.videoCamFromBack = true;
                } else if (mediaType.equals(Constants.photoFromGalleryTag)) {
                    activity.messagesManager.recipientSelection.pickMedia();
                } else if (mediaType.equals(Constants.videoFromGalleryTag)) {
                    activity.messagesManager.recipientSelection.pickMedia();
                }
            } else {
                if (mediaType.equals(Constants.photoFromCameraTag)) {
                    activity.messagesManager.smsDetailsView.openCamera();
                } else if (mediaType.equals(Constants.videoFromCameraTag)) {
                    activity.messagesManager.smsDetailsView.showVideoRecorder();
                    MessagesManager.videoCamFromBack = true;
                } else if (mediaType.equals(Constants.photoFromGalleryTag)) {
                    activity.messagesManager.smsDetailsView.openMediaChooser();
                } else if (mediaType.equals(Constants.videoFromGalleryTag)) {
                    activity.messagesManager.smsDetailsView.openMediaChooser();
                }
            }

            // Gallery sources make the calling thread sleep for one second after the chooser is
            // opened.
            if (mediaType.equals(Constants.photoFromGalleryTag) || mediaType.equals(Constants.videoFromGalleryTag)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else //SMS reply -> decline is chosen
        {
            // delete the temporary media files unless the preview is for a share or forward
            if (MessageRecipientSelectionActivity.getInstance() != null && !MessageRecipientSelectionActivity.getInstance().isShareOrForwardMessage()) {
                deleteTempFiles();
            }
        }
    }

    /** Shows the picked media again, read from its file. */
    public final void refreshPreview() {
        // Runs only while the view exists and filePath is set, and reloads with forceLoadFromFile
        // so the image is read from its file.
        if (getView() != null && filePath != null) {
            loadMedia(true);
        }
    }

    /**
     * Shows a loading dialog, resolves fileUri to a local path, and starts generateThumbnail. The
     * dialog is dismissed by the thumbnail worker's post or by showLoadError. A URI with an
     * embedded URI is resolved through its path segment. Other URIs are looked up in the content
     * resolver's DATA column, and a raw URI string is used as the path when the query returns no
     * cursor.
     */
    private void loadMedia(boolean forceLoadFromFile) {
        boolean videoMedia = mediaType.equals(Constants.videoFromCameraTag) || mediaType.equals(Constants.videoFromGalleryTag);
        loadingDialog = ProgressDialog.show(activity, "", (videoMedia ? StringUtils.getString(R.string.p_dialog_title_load_video) : StringUtils.getString(R.string.p_dialog_title_load_photo)), true, false);

        new StringBuilder("fileUri:: ").append(fileUri);

        if (Utils.hasEmbeddedUri(fileUri)) {
            List<String> path = fileUri.getPathSegments();
            int index = Utils.getEmbeddedUriIndex(path);

            filePath = Utils.getPathFromUri(getActivity(), Uri.parse(path.get(index)));
            if (filePath == null) {
                // A path that cannot be resolved sets the manager to state 2, except in state 8,
                // and then reports the load error.
                if (activity.messagesManager.state != 8) {
                    activity.messagesManager.state = 2;
                }
                showLoadError();
            } else {
                generateThumbnail(forceLoadFromFile);
            }
        } else {
            // handle local files
            Cursor cursor = null;
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

            Context context = VoopeeApplication.getContext();
            cursor = context.getContentResolver().query(fileUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                if (cursor.getString(column_index) == null || (cursor.getString(column_index).toString().startsWith("https://"))) {
                    // no local path: the media may only be available remotely
                    showLoadError();
                } else {
                    filePath = cursor.getString(column_index);
                    generateThumbnail(forceLoadFromFile);
                }
            }
            if (cursor != null) {
                cursor.close();
            } else if (fileUri != null && fileUri.toString().length() > 0) {
                filePath = fileUri.toString();
                generateThumbnail(forceLoadFromFile);
            }

            // File.length returns 0 for a missing file, so a missing or empty file shows the
            // delete-file snackbar, removes the preview and returns to the thread. This check runs
            // after the thumbnail worker has already been started.
            File tempMediaFile = new File(filePath);
            if (tempMediaFile.length() <= 0) {
                new StringBuilder("fileUri.toString()::").append(filePath);
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.deleteFile));
                removeFragment();
                returnToThread();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Get selected radio button from radioGroup
        if (checkedId == timerOff.getId()) {
            mmsTime = "0";
        } else if (checkedId == timer3.getId()) {
            mmsTime = "3";
        } else if (checkedId == timer7.getId()) {
            mmsTime = "7";
        } else if (checkedId == timer1.getId()) {
            mmsTime = "1";
        }

        new StringBuilder("Timer :: ").append(mmsTime);
    }

    /** True from the send until the room request ends; back keeps such a preview. */
    public final boolean isSending() {
        return sendingInProgress;
    }

    /** Hides the preview's view; removeFragment takes the fragment away. */
    public final void hide() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /** Drops the attachment being composed: its caption and its temporary files. */
    public final void clearAttachment() {
        if (mmsComposeMessage != null) {
            mmsComposeMessage.setText("");
        }
        deleteTempFiles();
    }

    /**
     * Does nothing while paused. Otherwise it removes the fragment with commitAllowingStateLoss,
     * catching IllegalStateException, clears the chooser's selected bucket, and drops the details
     * view's reference. The recipient screen's reference is cleared by the callers.
     */
    public final void removeFragment() {
        new StringBuilder("checker::").append(pauseState);
        if (pauseState != 1) {
            if (activity.messagesManager.smsDetailsView != null || activity.messagesManager.recipientSelection != null) {
                try {
                    activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            HomeScreenMediaChooser.selectedBucket = null;
            if (activity.messagesManager.smsDetailsView != null) {
                activity.messagesManager.smsDetailsView.mmsPreviewFragment = null;
            }
        }
    }

    /**
     * Photos inside photosDir that are not mp4 are first cached as their own compressed path. A
     * worker thread then builds the preview bitmap. Memory cache keys are the file name after the
     * last "/", so "/a/b/clip.jpg" is keyed as "clip.jpg". Results reach the UI through the
     * handler.
     */
    @SuppressLint("NewApi")
    private void generateThumbnail(final boolean forceLoadFromFile) {
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.contains(Constants.photosDir) && !SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("mp4")) {
                MessagesCache.getInstance().compressedPaths.put(filePath, filePath);        //put unprocessed photos in cache
            }
        }
        new StringBuilder("path :: ").append(filePath);
        new StringBuilder("ContactManager.getInstance().getCompressedImgsPaths().get(path):: ").append(MessagesCache.getInstance().compressedPaths.get(filePath));
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (isVideoMedia()) {
                    Bitmap bmp = null;
                    String resultPath = null;
                    if (mediaType.equals(Constants.videoFromGalleryTag)) {
                        // For gallery videos the picked file itself is the video.
                        videoPath = filePath;

                        resultPath = MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : filePath;
                        bmp = VoopeeApplication.bitmapCache.getBitmapFromMemCache(resultPath != null && resultPath.contains("/") ? resultPath.substring(resultPath.lastIndexOf("/") + 1) : resultPath);

                        if (bmp == null) {
                            // On a cache miss the thumbnail is built from the original JSON path
                            // when that file exists. Otherwise the video frame at 1 microsecond is
                            // extracted, with ThumbnailUtils as the fallback when setDataSource
                            // throws IllegalArgumentException.
                            if (new File(SmsMmsUtils.getJsonValue(originalMessage, "path")).exists()) {
                                Object[] returnedImageDetails = BitmapUtils.prepareImageNoBitmap(SmsMmsUtils.getJsonValue(originalMessage, "path"), 1, null, forceLoadFromFile, 1280);
                                if (returnedImageDetails != null) {
                                    bmp = (Bitmap) returnedImageDetails[0];
                                    thumbnailPath = (String) returnedImageDetails[1];
                                }
                            } else {
                                //Get Thumbnail for video from Android API, falling back to the system thumbnail
                                boolean frameLoaded = false;
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                                    try {
                                        media.setDataSource(filePath);
                                        bmp = media.getFrameAtTime(1);
                                        frameLoaded = true;
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            media.release();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (!frameLoaded) {
                                    bmp = ThumbnailUtils.createVideoThumbnail(filePath, 2);
                                }
                                if (bmp != null) {
                                    thumbnailPath = BitmapUtils.saveThumbnailJpeg(bmp, "");
                                } else {
                                    new StringBuilder("state::").append(activity.messagesManager.state);
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            removeFragment();
                                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.deleteFile));
                                            returnToThread();
                                        }
                                    });
                                }
                            }

                            // A built bitmap is recorded in both caches: the video path maps to
                            // the thumbnail path, and the bitmap is stored under the name key.
                            if (bmp != null) {
                                MessagesCache.getInstance().compressedPaths.put(filePath, thumbnailPath);
                                VoopeeApplication.bitmapCache.addBitmapToMemoryCache(resultPath != null && resultPath.contains("/") ? resultPath.substring(resultPath.lastIndexOf("/") + 1) : resultPath, bmp);
                            }
                        }
                    } else if (mediaType.equals(Constants.videoFromCameraTag)) {
                        // Camera videos are looked up through the thumbnail stored for videoPath,
                        // falling back to filePath, which holds the thumbnail here.
                        resultPath = MessagesCache.getInstance().compressedPaths.get(videoPath) != null ? MessagesCache.getInstance().compressedPaths.get(videoPath) : filePath;
                        bmp = VoopeeApplication.bitmapCache.getBitmapFromMemCache(resultPath != null && resultPath.contains("/") ? resultPath.substring(resultPath.lastIndexOf("/") + 1) : resultPath);

                        if (bmp == null) {
                            Object[] returnedImageDetails = BitmapUtils.prepareImageNoBitmap(thumbnailPath, 1, null, forceLoadFromFile, 1280);

                            if (returnedImageDetails != null) {
                                bmp = (Bitmap) returnedImageDetails[0];
                                String tempFilePath = (String) returnedImageDetails[1];
                                MessagesCache.getInstance().compressedPaths.put(videoPath, tempFilePath);
                                if (videoPath.contains(Constants.recordVideosDir)) {
                                    // Also stored under the Videos directory path, because
                                    // sendMessage rewrites videoPath to that copy before sending.
                                    MessagesCache.getInstance().compressedPaths.put(videoPath.replace(Constants.recordVideosDir, Constants.videosDir), tempFilePath);
                                }
                            }
                        }
                    }
                    // The path map is saved after either video branch. The UI post dismisses the
                    // loading dialog, shows any bitmap, and reveals the video overlay even when no
                    // bitmap was produced.
                    Common.getInstance().saveCompressedPaths(MessagesCache.getInstance().compressedPaths);
                    final Bitmap tempBmp = bmp;
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                if (tempBmp != null) {
                                    imagePreview.setImageBitmap(tempBmp);
                                }
                                ivVideoPreview.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // for photos taken by camera or from gallery
                else if (isPhotoMedia()) {
                    // Only files that also pass isAnimated are shown through Glide. Both listener
                    // methods return false, so Glide still places the loaded image or error on the
                    // view, and the loading dialog is dismissed either way.
                    if (!TextUtils.isEmpty(filePath) && (SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("gif")
                            || SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("webp")
                            || !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)))
                            && (HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)).contains("gif")
                            || HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(filePath)).contains("webp")))
                            && SmsMmsUtils.isAnimated(filePath)) {
                        MessagesCache.getInstance().compressedPaths.put(filePath, filePath);        //put unprocessed photos in cache
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    BitmapUtils.updateBitmapSizeAsync(filePath);
                                    GlideApp.with(activity)
                                            .load(filePath)
                                            .listener(new RequestListener() {
                                                @Override
                                                public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                    loadingDialog.dismiss();
                                                    return false;
                                                }

                                                @Override
                                                public final boolean onLoadFailed(@Nullable GlideException exception, Object model, Target target, boolean isFirstResource) {
                                                    loadingDialog.dismiss();
                                                    return false;
                                                }
                                            })
                                            .into(imagePreview);
                                }
                            });
                        }
                    } else {
                        Bitmap bmp = null;
                        // The memory cache is looked up by the file name of the compressed copy,
                        // or of the original when compressedPaths has no entry.
                        String filename = MessagesCache.getInstance().compressedPaths.get(filePath) != null ? MessagesCache.getInstance().compressedPaths.get(filePath) : filePath;

                        try {
                            bmp = VoopeeApplication.bitmapCache.getBitmapFromMemCache(filename != null && filename.contains("/") ? filename.substring(filename.lastIndexOf("/") + 1) : filename);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        new StringBuilder("filename: ").append(filename != null && filename.contains("/") ? filename.substring(filename.lastIndexOf("/") + 1) : filename);
                        if (bmp == null)    //if there's no in-memory copy, then load image
                        {
                            new StringBuilder("Body :: ").append(originalMessage);
                            // When the local file is gone, the JSON "url" of the original message
                            // is loaded instead.
                            if (!new File(filePath).exists()) {
                                filePath = SmsMmsUtils.getJsonValue(originalMessage, "url");
                            }

                            new StringBuilder("Path :: ").append(filePath);
                            Object[] returnedImageDetails = BitmapUtils.prepareImageNoBitmap(filePath, 0, null, forceLoadFromFile, 1280);
                            if (returnedImageDetails != null) {
                                bmp = (Bitmap) returnedImageDetails[0];
                                String tempFilePath = (String) returnedImageDetails[1];
                                // The original and compressed paths are mapped to each other, so
                                // either one finds the other. Forced loads skip the memory cache.
                                MessagesCache.getInstance().compressedPaths.put(filePath, tempFilePath);
                                MessagesCache.getInstance().compressedPaths.put(tempFilePath, filePath);
                                if (!forceLoadFromFile) {
                                    VoopeeApplication.bitmapCache.addBitmapToMemoryCache((filename != null && filename.contains("/")) ? filename.substring(filename.lastIndexOf("/") + 1) : filename, bmp);
                                }
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        removeFragment();
                                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.deleteFile));
                                        returnToThread();
                                    }
                                });
                            }

                        } else {
                            // On a cache hit the dimensions are recorded as width x height, for
                            // example "1280x960", for the details dialog.
                            BitmapUtils.lastBitmapSize = bmp.getWidth() + "x" + bmp.getHeight();
                        }

                        Common.getInstance().saveCompressedPaths(MessagesCache.getInstance().compressedPaths);

                        final Bitmap tempBmp = bmp;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    if (tempBmp != null) {
                                        imagePreview.setImageBitmap(tempBmp);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The dialog dismissal and snackbar are posted only while the handler exists. removeFragment
     * and returnToThread run at once on the calling thread.
     */
    private void showLoadError() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624951));
                }
            });
        }

        removeFragment();
        returnToThread();
    }

    /**
     * Camera videos clear the whole recording folder and the thumbnail file. Photos drop their
     * memory cache entry and delete the copy under sentPhotosDir with the same file name, so
     * "/a/b/p.jpg" maps to sentPhotosDir + "p.jpg". Camera photos also delete the fileUri file,
     * but only when that copy was deleted. Gallery videos delete nothing.
     */
    public final void deleteTempFiles() {
        new StringBuilder("deleteFile type ...").append(mediaType);
        if (mediaType.equals(Constants.videoFromCameraTag)) {
            new StringBuilder("discarding video ").append(videoPath).append("...");
            new StringBuilder("discarding thumbnail ").append(thumbnailPath).append("...");
            File recordVideosFolder = new File(Constants.recordVideosDir);
            if (recordVideosFolder.exists()) {
                SmsMmsUtils.deleteFolder(recordVideosFolder, false);
            }
            if (new File(thumbnailPath).exists()) {
                new File(thumbnailPath).delete();
            }
        } else if (isPhotoMedia()) {
            String sentPhotoPath = Constants.sentPhotosDir + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

            //remove from the in-memory cache
            String tempFilePath = MessagesCache.getInstance().compressedPaths.get(filePath);
            VoopeeApplication.bitmapCache.removeBitmapFromMemCache(tempFilePath != null && tempFilePath.contains("/") ? tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1) : tempFilePath);

            if (new File(sentPhotoPath).exists()) {
                new StringBuilder("exist photo ").append(sentPhotoPath).append("...");
            }
            if (new File(sentPhotoPath).delete()) {
                if (mediaType.equals(Constants.photoFromCameraTag)) {
                    new File(fileUri.toString()).delete();
                }
                new StringBuilder("discarding photo ").append(filePath).append("...");
                new StringBuilder("discarding photo ").append(sentPhotoPath).append("...");
            }
        }
    }

    public final boolean isVideoMedia() {
        return mediaType.equals(Constants.videoFromCameraTag) || mediaType.equals(Constants.videoFromGalleryTag);
    }

    public final boolean isPhotoMedia() {
        return mediaType.equals(Constants.photoFromCameraTag) || mediaType.equals(Constants.photoFromGalleryTag);
    }

    /**
     * Returns the confirmation setting for video or photo. Callers treat true as showing the
     * details dialog before sending and false as sending at once.
     */
    public static boolean isMessagingEnabled(boolean isVideo) {
        boolean enabled;
        if (isVideo) {
            HalfPriceAndroidClientActivity.getInstance();
            enabled = NceAppSettings.Messaging.isVideoConfirmationEnabled();
        } else {
            HalfPriceAndroidClientActivity.getInstance();
            enabled = NceAppSettings.Messaging.isPhotoConfirmationEnabled();
        }
        return enabled;
    }

    /**
     * Without a thread, restores the recipient screen's attachment UI and its adding-recipients
     * header; from a thread, restores the compose box instead.
     */
    public final void returnToThread() {
        new StringBuilder("isFromThread:: ").append(isFromThread);
        // go back to the attachment view if the preview was not launched from a thread
        if (!isFromThread) {
            activity.messagesManager.recipientSelection.restoreAttachmentUi();
            activity.messagesManager.recipientSelection.headerText = StringUtils.getString(R.string.adding_recipients);
            activity.messagesManager.recipientSelection.updateHeader();
        } else {
            activity.messagesManager.smsDetailsView.restoreComposeState();
        }
    }
}
